package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * 学生成績統計
 */
class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
    Logistics.EqIdRetriever eqIdRetriever;

    /**
     * Base for turning one student's results into a single number. The subclass's filter is
     * applied to each student's results before the number is computed.
     */
    abstract class ResultExtractor {
        Predicate<ResultOne> filter = null;
        ResultExtractor(Predicate<ResultOne> f) {
            filter = f;
        }
        /**
         * Returns one value per student. The histograms bin this value on the GP scale 0.0 to 5.0.
         */
        abstract double extract(OneStudentResults acc);
        OneStudentResults applyFilter(OneStudentResults acc) {
            return acc.getSubset(filter);
        }
    }
    /**
     * Old-scale GPA: gp_old divided by gp_credits, over the results that pass the filter.
     */
    class ResultExtractor_GPA_Old extends ResultExtractor {
        ResultExtractor_GPA_Old(Predicate<ResultOne> f) {
            super(f);
        }
        double extract(OneStudentResults acc){
            OneStudentResults two = applyFilter(acc);
            // A student with no graded credits after filtering yields 0.0 rather than dividing by
            // zero, so such a student counts as GPA 0.0.
            if(two.gp_credits == 0.0) return 0.0;
            return two.gp_old/two.gp_credits;
        }
    }
    /**
     * Matches results by their yearth field against a fixed value. The supported operators are >,
     * >=, <, <=, !=, and either = or == for equality.
     */
    static class RF_Yearth implements Predicate<ResultOne> {
        RF_Yearth(String mode, int yearth){
            this.mode = mode;
            this.yearth = yearth;
        }
        String mode;
        int yearth;
        @Override
        public boolean test(ResultOne r) {
            switch(mode){
                case ">"  : return r.yearth  >   yearth;
                case ">=" : return r.yearth  >=  yearth;
                case "<"  : return r.yearth  <   yearth;
                case "<=" : return r.yearth  <=  yearth;
                case "!=" : return r.yearth  !=  yearth;
                case "="  : /* falldown */
                case "==" : return r.yearth  ==  yearth;
                default :
                    break;
            }
            // An unknown operator rejects every result instead of throwing. A misspelt op
            // therefore yields empty series, and one stderr line is printed per result tested.
            System.err.println("RF_Yearth: Unknown op: "+mode);
            return false;
        }
    }
    /**
     * Same as RF_Yth's sibling RF_Yearth, but compares the yth field instead of yearth.
     */
    static class RF_Yth implements Predicate<ResultOne> {
        RF_Yth(String mode, int yth){
            this.mode = mode;
            this.yth = yth;
        }
        String mode;
        int yth;
        @Override
        public boolean test(ResultOne r) {
            switch(mode){
                case ">"  : return r.yth  >   yth;
                case ">=" : return r.yth  >=  yth;
                case "<"  : return r.yth  <   yth;
                case "<=" : return r.yth  <=  yth;
                case "!=" : return r.yth  !=  yth;
                case "="  : /* falldown */
                case "==" : return r.yth  ==  yth;
                default :
                    break;
            }
            // An unknown operator rejects every result and logs once per test call, as in
            // RF_Yearth.
            System.err.println("RF_Yth: Unknown op: "+mode);
            return false;
        }
    }
    /**
     * Fixed-width histogram over GP 0.0 to 5.0 with GPHistogram_Num bins, each 5.0 /
     * GPHistogram_Num wide. With 50 labels, each bin is 0.1 wide.
     */
    static class GPHistogram {
        double[] hist_points;
        GPHistogram(){
            hist_points = new double[GPHistogram_Num];
            Arrays.fill(hist_points, 0.0);
        }

        // bins span GP 0.0 .. 5.0; out-of-range values go to the first or last bin
        void add(double gp){
            // Truncating cast: gp 3.27 gives (int)(3.27 * 50 / 5.0) = 32, the bin starting at 3.2.
            // A gp of 5.0 or more lands in bin 49, and a negative gp lands in bin 0.
            int n = (int)(gp * GPHistogram_Num / 5.0);
            if(n < 0) n = 0; else if(n >= hist_points.length) n = hist_points.length - 1;
            hist_points[n] += 1;
        }

        void add_smoothing(double gp){
            // Adds a Gaussian centred on gp, sampled at each bin's lower edge i * 0.1, to every
            // bin. Unlike add, nothing is clamped, so a gp near either end adds only part of its
            // curve inside the range.
            for(int i = 0; i < GPHistogram_Num; ++i)    hist_points[i] += Gaussian(gp - i * 5.0 / GPHistogram_Num, RESOLUTION / 2.0);
        }
    }

    /**
     * One label per bin, printed every tenth bin. The array's length sets the bin count, so adding
     * or removing entries changes bin width and every histogram.
     */
    static String[] GPHistogram_Name = {
        "0.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "1.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "2.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "3.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "4.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "≧5.0" };
    /**
     * Must stay declared after GPHistogram_Name. Static fields initialise in textual order, and
     * reading .length earlier would throw.
     */
    static int GPHistogram_Num = GPHistogram_Name.length;
    /**
     * Relative paths of every graph image requested through this object. Repeated names collapse
     * because it is a set.
     */
    private HashSet<String> s_made_graphs = new HashSet<>();
    static class GraphView {
        GraphView(String title, String fn, String title2, Predicate<OneStudentResults> sf, Predicate<ResultOne> rf) {
            this.title = title;
            this.fn = fn;
            this.title2 = title2;
            this.studentFilter = sf;
            this.resultFilter = rf;
        }
        String title;
        String fn;
        String title2;
        Predicate<OneStudentResults> studentFilter;
        Predicate<ResultOne> resultFilter;
    }
    /**
     * Matches a student if any of the student's IDs, or any ID equivalent to one, is in
     * s_student_1st_contributors. When that set is null, no student matches.
     */
    class SF_1stContributor implements Predicate<OneStudentResults> {
        public boolean test(OneStudentResults student) {
            if (s_student_1st_contributors == null) {
                return false;
            }

            // Each ID is expanded through eqIdRetriever, so a student recorded under several IDs
            // is still found.
            for (UTLFId sid : new ArrayList<>(student.s_students)) {
                for (UTLFId id2 : eqIdRetriever.retrieveEqIds(sid, Student.idHandler)) {
                    if(s_student_1st_contributors.contains(id2)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
    /**
     * Matches a student if any ID, or any ID equivalent to one, is in s_graduate_school_students.
     */
    class SF_GradeUpToGraduateSchool implements Predicate<OneStudentResults> {
        public boolean test(OneStudentResults student) {
            for (UTLFId sid : new ArrayList<>(student.s_students)) {
                for (UTLFId id2 : eqIdRetriever.retrieveEqIds(sid, Student.idHandler)) {
                    if(s_graduate_school_students.contains(id2)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
    /**
     * Queues a GPA histogram graph on a worker and returns a linked image for it. rfn is the path
     * relative to graphDir's parent, with .png. fn is the full path without an extension, handed
     * to the plotter.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram(File graphDir, String o1, StudentsResultAccumulator accs0, boolean ythly, int max_yth, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[1];
                // The left series applies gv.resultFilter twice: once through getSubset and again
                // inside the extractor.
                GPHistogram gph = acc.getGPHistogram(extractor, true);

                lefts[0] = new GraphPlotter.Data((ythly ? "全学年" : "全体") + "(" + acc.s_students.size() + ")", GPHistogram_Num);
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    lefts[0].values[x] = gph.hist_points[x];
                    lefts[0].str[x] = "" + gph.hist_points[x];
                    lefts[0].chk[x] = true;
                }

                GraphPlotter.Data[] rights = null;
                // With max_yth of 0 or less, rights stays null and only the left series is drawn.
                if(max_yth > 0) {
                    if(ythly) {
                        rights = new GraphPlotter.Data[max_yth];
                        // yth counts from 0, so it selects grade yth + 1. With max_yth 4 the
                        // series are grades 1 to 4.
                        for(int yth = 0; yth < max_yth; ++yth) {
                            acc = accs.getSubset(new RF_Yth("==", yth + 1).and(gv.resultFilter));
                            rights[yth] = new GraphPlotter.Data((yth + 1) + "学年(" + acc.s_students.size() + ")", GPHistogram_Num);
                            gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                            for(int x = 0; x < GPHistogram_Num; x++) {
                                rights[yth].values[x] = gph.hist_points[x];
                                rights[yth].str[x] = "" + gph.hist_points[x];
                                rights[yth].chk[x] = true;
                            }
                        }
                    }else{
                        // The year-count view gets twice as many series as grades. Every series is
                        // an exact year except the last, which collects that year and all later
                        // ones. For max_yth 4 this gives 1年目 to 7年目 and then ≧8年目.
                        rights = new GraphPlotter.Data[max_yth * 2];
                        for(int yth = 0; yth < max_yth * 2; yth++) {
                            acc = accs.getSubset(new RF_Yearth(yth < max_yth * 2 - 1 ? "==" : ">=", yth + 1).and(gv.resultFilter));
                            rights[yth] = new GraphPlotter.Data((yth < max_yth * 2 - 1 ? "" : "≧") + (yth + 1) + "年目(" + acc.s_students.size() + ")", GPHistogram_Num);
                            gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                            for(int x = 0; x < GPHistogram_Num; x++) {
                                rights[yth].values[x] = gph.hist_points[x];
                                rights[yth].str[x] = "" + gph.hist_points[x];
                                rights[yth].chk[x] = true;
                            }
                        }
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数" + (ythly ? "(全学年)" : "(全体)") + " [密度(人/GPA)]",
                                      lefts,
                                      0.0, "left top inside",
                                      "学生数" + (ythly ? "(学年毎)" : "(年目)") + " [密度(人/GPA)]",
                                      rights,
                                      "right top inside",
                                      false);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    /**
     * Left pair: students passing gv.studentFilter, split by whether they went on to graduate
     * school. Right pair: the same split, taken from accs0, so gv.studentFilter does not apply
     * there.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram_GS1(File graphDir, String o1, StudentsResultAccumulator accs0, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                GraphPlotter.Option_Colors option_colors = new GraphPlotter.Option_Colors("", new String[]{ "#c0c0ff", "#e0e0e0"} );
                GraphPlotter.Option_Linetypes option_linetypes = new GraphPlotter.Option_Linetypes("", new String[]{ "linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"blue\"",
                                                                                           "linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"black\"" });

                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
                // Index 0 holds the graduate-school group and index 1 holds everyone else. Both
                // series labels carry the group size.
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();

                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        acc = accs.getSubStudents(sf);
                        lefts[i] = new GraphPlotter.Data("院進学(" + acc.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        acc = accs.getSubStudents(sf.negate());
                        lefts[i] = new GraphPlotter.Data("他(" + acc.s_students.size() + ")", GPHistogram_Num);
                    }
                    GPHistogram gph = acc.getSubset(gv.resultFilter).getGPHistogram(extractor, true);

                    for (int x = 0; x < GPHistogram_Num; ++x) {
                        lefts[i].values[x] = gph.hist_points[x];
                        lefts[i].str[x] = "" + gph.hist_points[x];
                        lefts[i].chk[x] = true;
                    }
                }

                GraphPlotter.Data[] rights = null;
                rights = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();
                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        // accs is overwritten here, so the left series must already be complete
                        // before this loop runs.
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("院進学(" + accs.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        accs = accs0.getSubStudents(sf.negate());
                        rights[i] = new GraphPlotter.Data("他(" + accs.s_students.size() + ")", GPHistogram_Num);
                    }
                    acc = accs.getSubset(gv.resultFilter);
                    GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                    for(int x = 0; x < GPHistogram_Num; x++) {
                        rights[i].values[x] = gph.hist_points[x];
                        rights[i].str[x] = "" + gph.hist_points[x];
                        rights[i].chk[x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数(全学生) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数 [密度(人/GPA)]",
                                      rights,
                                      false,
                                      option_colors,
                                      option_linetypes);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    /**
     * Same left pair as printResultGraph_GPA_Histogram_GS1. The right pair restricts
     * graduate-school students taken from accs0 to contributors (any) and first contributors.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram_GS(File graphDir, String o1, StudentsResultAccumulator accs0, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                GraphPlotter.Option_Colors option_colors = new GraphPlotter.Option_Colors("", new String[]{ "#c0c0ff", "#e0e0e0"} );
                GraphPlotter.Option_Linetypes option_linetypes = new GraphPlotter.Option_Linetypes("", new String[]{ "linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"blue\"",
                                                                                           "linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" });

                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();

                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        acc = accs.getSubStudents(sf);
                        lefts[i] = new GraphPlotter.Data("院進学(" + acc.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        acc = accs.getSubStudents(sf.negate());
                        lefts[i] = new GraphPlotter.Data("他(" + acc.s_students.size() + ")", GPHistogram_Num);
                    }
                    GPHistogram gph = acc.getSubset(gv.resultFilter).getGPHistogram(extractor, true);

                    for (int x = 0; x < GPHistogram_Num; ++x) {
                        lefts[i].values[x] = gph.hist_points[x];
                        lefts[i].str[x] = "" + gph.hist_points[x];
                        lefts[i].chk[x] = true;
                    }
                }

                GraphPlotter.Data[] rights = null;
                rights = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = null;
                    if (i == 0) {
                        sf = new SF_Contributor().and(new SF_GradeUpToGraduateSchool());
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("貢献(any)(" + accs.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        sf = new SF_1stContributor().and(new SF_GradeUpToGraduateSchool());
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("貢献(1st)(" + accs.s_students.size() + ")", GPHistogram_Num);
                    }
                    StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);
                    GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                    for(int x = 0; x < GPHistogram_Num; x++) {
                        rights[i].values[x] = gph.hist_points[x];
                        rights[i].str[x] = "" + gph.hist_points[x];
                        rights[i].chk[x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数(全学生) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数 [密度(人/GPA)]",
                                      rights,
                                      false,
                                      option_colors,
                                      option_linetypes);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    // true if another ID of the same student was a regular student on May 1st of the given year
    boolean studentIsBelongedAt(UTLFId sid, int year) {
         ArrayList<String> list = new ArrayList<>();
         for (UTLFId id2 : eqIdRetriever.retrieveEqIds(sid, Student.idHandler)) {
             // sid itself is left out, so a student known only under sid always yields false.
             if (!sid.equals(id2)) {
                 list.add(id2.toString());
             }
         }

         // Without any other IDs there is nothing to look up, and no database query is made.
         if (list.isEmpty()) return false;

         PgRDB.Where where = new PgRDB.Where(StudentState.C_regular.eq("正規学生"),
                                 StudentState.C_sid.in(list),
                                 StudentState.C_begin.leq(new UDate(year, 5, 1).getText()),
                                 StudentState.C_end.geq(new UDate(year, 5, 1).getText()));

         Set<UTLFId> set2 = StudentState.getSetOfSIDs(config.getRDBCluster(), where, null, null, null, null, false);
         return !set2.isEmpty();
    }

    /**
     * Left: all admission kinds together. Right: one series per entry of admission_kinds, in array
     * order.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram_Admission(File graphDir, String o1, StudentsResultAccumulator accs0, int max_yth, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for(int x = 0; x < GPHistogram_Num; ++x){
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);

                GraphPlotter.Data[] lefts = new GraphPlotter.Data[1];
                lefts[0] = new GraphPlotter.Data("全区分(" + acc.s_students.size() + ")", GPHistogram_Num);
                GPHistogram gph = acc.getGPHistogram(extractor, true);

                for (int x = 0; x < GPHistogram_Num; ++x) {
                    lefts [0].values[x] = gph.hist_points[x];
                    lefts [0].str   [x] = "" + gph.hist_points[x];
                    lefts [0].chk   [x] = true;
                }

                ArrayList<Predicate<OneStudentResults>> l_sf_kinds = new ArrayList<>();
                Set<String> allset = new HashSet<>();
                for(int k = 0; k < admission_kinds.length; ++k) {
                    // Each series matches the students whose admission kind is one of that entry's
                    // kinds.
                    l_sf_kinds.add(new SF_AdmissionKind(Arrays.asList(admission_kinds[k].kinds)));
                    allset.addAll(Arrays.asList(admission_kinds[k].kinds));
                }

                GraphPlotter.Data[] rights = new GraphPlotter.Data[admission_kinds.length];
                for (int k = 0; k < l_sf_kinds.size(); ++k) {
                    // Right-hand counts are taken before any result filtering. The result filter
                    // reaches these series only through the extractor.
                    acc = accs.getSubStudents(l_sf_kinds.get(k));
                    rights[k] = new GraphPlotter.Data(admission_kinds[k].name + "(" + acc.s_students.size() + ")", GPHistogram_Num);
                    gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(gv.resultFilter), true);
                    for (int x = 0; x < GPHistogram_Num; ++ x) {
                        rights[k].values[x] = gph.hist_points[x];
                        rights[k].str   [x] = "" + gph.hist_points[x];
                        rights[k].chk   [x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績 (GPA)",
                                      xvalues,
                                      "学生数(全入試区分) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数(入試区分毎) [密度(人/GPA)]",
                                      rights,
                                      false);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }
}
