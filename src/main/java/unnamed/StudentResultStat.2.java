package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
  int year_from;
  int year_to;
  UDict subjectDict;
  UDict subjectGeneralDict;
  Set<UTLFId> s_general_subjects;
  String subTitle;
  Set<UTLFId> s_student_contributors;
  Set<UTLFId> s_student_1st_contributors;
  SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;
  static int GPHistogram_Num = StudentResultStat.GPHistogram_Name.length;
  private int YEARTHs = 7;
  private GraphView GV_Student_OldGPAChanges2 = new GraphView("旧GPAの変化(学生毎)", "old-gpa-changes2", null, new SF_All(), new RF_All());

  static class AdmissionKind {
      String name;
      String[] kinds;
      HashSet<String> s_kinds;
      AdmissionKind(String kindName, String[] kindList) {
        this.name = kindName;
        this.kinds = kindList;
        this.s_kinds = new HashSet<>(Arrays.asList(this.kinds));
      } 
  }

  static class GraphView {
    String title;
    String fn;
    String title2;
    Predicate<OneStudentResults> studentFilter;
    Predicate<ResultOne> resultFilter;

    GraphView(String t, String f, String t2, Predicate<OneStudentResults> sf, Predicate<ResultOne> rf) {
      title = t;
      fn = f;
      title2 = t2;
      studentFilter = sf;
      resultFilter = rf;
    }
  }

  class HeaderCell {
    String title1;
    String title2;

    HeaderCell(String t1, String t2) {
      this.title1 = t1;
      this.title2 = t2;
    }

    HeaderCell(String t1) {
      this(t1, null);
    }
  }

  class ResultExtractor_Credits extends ResultExtractor {
    ResultExtractor_Credits(Predicate<ResultOne> filter) {
      super(filter);
    }
    double extract(OneStudentResults acc) {
      OneStudentResults sub = applyFilter(acc);
      return sub.gp_credits;
    }
  }

  class ResultExtractor_GPA_Old extends ResultExtractor {
    ResultExtractor_GPA_Old(Predicate<ResultOne> filter) {
      super(filter);
    }
    double extract(OneStudentResults acc) {
      OneStudentResults sub = applyFilter(acc);
      // No credits gives 0 rather than dividing by zero, so students without graded credits count
      // as GPA 0.
      if (sub.gp_credits == 0) return 0;
      else                     return sub.gp_old/sub.gp_credits; 
    }
  }

  class ResultExtractor_GPA_Std extends ResultExtractor {
    ResultExtractor_GPA_Std(Predicate<ResultOne> filter) {
      super(filter);
    }
    double extract(OneStudentResults acc) {
      OneStudentResults sub = applyFilter(acc);
      // Same zero-credit rule as the old GPA.
      if (sub.gp_credits == 0) return 0;
      else                     return sub.gp_std/sub.gp_credits; 
    }
  }

  abstract class ResultExtractor {
    Predicate<ResultOne> filter = null;

    ResultExtractor(Predicate<ResultOne> f) {
      filter = f;
    }

    abstract double extract(OneStudentResults acc);

    OneStudentResults applyFilter(OneStudentResults acc) {
      return acc.getSubset(this.filter);
    }
  }

  static class GPHistogram {
    double[] hist_points = new double[StudentResultStat.GPHistogram_Num];

    GPHistogram() {
      Arrays.fill(hist_points, 0);
    }

    void add(double gp) {
      // Maps a grade point in 0..5 onto the buckets. With 10 buckets, gp 3.7 gives 7.4, so bucket
      // 7. gp 5.0 gives 10, which is clamped to the last bucket 9. Negative values land in bucket
      // 0.
      int n = (int)(gp*StudentResultStat.GPHistogram_Num/5.0);
      if (n < 0) n = 0;
      else if (n >= hist_points.length) n = hist_points.length - 1;
      hist_points[n]++;
    }

    void add_smoothing(double gp) {
      for (int i = 0; i < StudentResultStat.GPHistogram_Num; i++) {
        // Adds a normal density centred on each bucket's lower edge i*5/Num. The values are
        // densities, so one call does not add exactly 1 to the total.
        hist_points[i] += StudentResultStat.Gaussian(gp - i*5.0/StudentResultStat.GPHistogram_Num, StudentResultStat.RESOLUTION/2.0);
      }
    }
  }

  GraphView[] gv_group1_le1 = { GV_Student_OldGPAChanges2, GV_Student_OldGPADistribution_Admission_All_le1, GV_Student_OldGPADistribution_Admission_GE_le1, GV_Student_OldGPADistribution_Admission_NGE_le1 };
  GraphView[] gv_group1_le2 = { GV_Student_OldGPADistribution_Admission_All_le2, GV_Student_OldGPADistribution_Admission_GE_le2, GV_Student_OldGPADistribution_Admission_NGE_le2 };
  private HashSet<String> s_made_graphs = new HashSet<>();

  static AdmissionKind[] admission_kinds = {
    new AdmissionKind("その他", new String[]{
      "専門高校総合学科卒業生選抜",
      "欠員補充第2次選抜",
      "欠員補充第2次選抜(4月1日以降に出願受付)",
      "社会人入試",
      "私費外国人留学生入試",
      "帰国子女・社会人・私費外国人留学生(センター試験を課す)",
      "帰国子女・社会人・私費外国人留学生(センター試験を課さない)" }),
    new AdmissionKind("後期", new String[]{ "一般入試(後期日程)" }),
    new AdmissionKind("前期", new String[]{ "一般入試(前期日程)" }),
    new AdmissionKind("推薦II", new String[]{ "推薦入試(センター試験を課す)" }),
    new AdmissionKind("推薦I", new String[]{ "推薦入試(センター試験を課さない)", "AO入試" }),
  };
  // 全入試区分の名称の集合
  static HashSet<String> s_admissionKinds_enterTo1stYear = new HashSet<>();

  static {
    // Union of every admission kind's names. It relies on admission_kinds being initialised above
    // this block.
    for (AdmissionKind ak : admission_kinds) {
      s_admissionKinds_enterTo1stYear.addAll(ak.s_kinds);
    }
  }

  String classifyModeString() {
    switch (classify_mode) {
    case ENTER:
      return "入学";
    case EVAL:
      return "評価";
    case LEAVE:
      return "出学";
    case GRAD:
      return "卒業，修了";
    }
    // Fallback when classify_mode matches no case.
    return "";
  }

  StudentResultStat(Config conf, EDB ec, List<String> args, String type) throws UTLFException,IOException {
    super(conf,ec,args);
    String arg;
    // An option takes its value only if one follows. A trailing "-from" with no value is reported
    // as an unknown option, and the field keeps its default.
    while (!rargs.isEmpty()) {
      arg = rargs.remove(0);
      if (arg.startsWith("-")) {
        if ("-from".equals(arg) && rargs.size() > 0) {
          year_from = TextUtility.textToInteger(rargs.remove(0));
        } else if ("-to".equals(arg) && rargs.size() > 0) {
          year_to = TextUtility.textToInteger(rargs.remove(0));
        } else if ("-subject".equals(arg) && rargs.size() > 0) {
          subjectDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        } else if ("-subject-general".equals(arg) && rargs.size() > 0) {
          subjectGeneralDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        } else if ("-student-contributors".equals(arg) && rargs.size() > 0) {
          UTLF u = new UTLF(new File(rargs.remove(0)));
          if (u != null) {
            UDict dict = u.getContentDict();
            if (dict != null) {
              s_student_contributors = new HashSet<>();
              s_student_1st_contributors = new HashSet<>();
              // The three publication categories are merged into one set. Their "1st" sub-paths
              // feed the first-author set. If the file has no dict, both sets stay null.
              for (UPath p : new UPath[]{ new UPath("著作", "学術論文 (審査論文)"), new UPath("著作","学術レター"), new UPath("著作","国際会議") }) {
                for (UReference r : dict.getNodeObjectList(UReference.class, p)) {
                  s_student_contributors.add(r.toUTLFId());
                }
                for (UReference r : dict.getNodeObjectList(UReference.class, new UPath(p, "1st"))) {
                  s_student_1st_contributors.add(r.toUTLFId());
                }
              }
            }
          }  
        } else if ("-subtitle".equals(arg) && rargs.size() > 0) {
          subTitle = rargs.remove(0);
        } else {
          System.err.println("Unknown option: "+arg);
        }
      } else {
        System.err.println("Unknown mode: "+arg);
      }
    }
    // An unrecognised type is only reported, and classify_mode keeps its default ENTER.
    switch (type) {
    case "enter":
      classify_mode = SA.ClassifyMode.ENTER;
      break;
    case "evaluation":
      classify_mode = SA.ClassifyMode.EVAL;
      break;
    case "leave":
      classify_mode = SA.ClassifyMode.LEAVE;
      break;
    case "graduate":
      classify_mode = SA.ClassifyMode.GRAD;
      break;
    default:
      System.err.println("Unknown mode: "+type);
    }

    // Runs after all options are parsed, so the position of -subject-general on the command line
    // does not matter. A key counts as general only if its text passes Config.isTrueCharacter. A
    // missing text defaults to "".
    if (subjectGeneralDict != null) {
      s_general_subjects = new HashSet<>();
      for (String kn : subjectGeneralDict.getKeySet()) {
        String mark = subjectGeneralDict.getText(new UPath(kn), "");
        if (Config.isTrueCharacter(mark)) {
          s_general_subjects.add(new UTLFId(kn));
        }
      }
    }

  }

  // 正規分布の確率密度
  static double Gaussian(double x, double sigma) {
    // Probability density of N(0, sigma²) at x, e.g. Gaussian(0, 1) ≈ 0.3989. sigma must be
    // non-zero.
    return 1.0/(Math.sqrt(2*Math.PI)*sigma) * Math.exp(-x*x/(2.0*sigma*sigma));
  }

  private EdbDoc.Container create_header(EdbPrint ep_html, EdbPrint ep_uss, String name1) {
    EdbDoc.Container container = new EdbDoc.Container();

    if (ep_html != null) {
      EdbDoc.Container con = new EdbDoc.Container();

      EdbDoc.Container tr;
      tr = EdbDoc.createTableRow();
      // The first column spans both header rows (2 rows, 1 column), matching the two-row layout
      // built below.
      tr.add(EdbDoc.createCell(2,1,EdbDoc.CellType.Header).addText(name1));

      int cols = 0;
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        // A cell without title2 spans both header rows. For a merged group, only the first entry's
        // title2 decides the row span.
        int rows = TextUtility.textIsValid(h.title2) ? 1 : 2;
        // cols counts the columns still covered by the last merged title1 cell, so a new cell is
        // emitted only when it drops to zero. Only consecutive entries with equal title1 merge:
        // titles A, A, B give A spanning 2 columns and B spanning 1. title1 must be non-null,
        // because equals is called on it.
        if (--cols <= 0) {
          cols = 1;
          for (int c2 = c+1; c2 < headerCells.length; c2++) {
            if (h.title1.equals(headerCells[c2].title1)) cols++;
            else break;
          }
          tr.add(EdbDoc.createCell(rows,cols,EdbDoc.CellType.Header).addText(h.title1));
        }
      }
      con.add(tr);

      // The second row holds only the title2 texts, which fill the slots left under the two-row
      // cells of the first row.
      tr = EdbDoc.createTableRow();
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        if (TextUtility.textIsValid(h.title2)) {
          tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(h.title2));
        }
      }
      con.add(tr);
      container.add(EP2.limitHTML(con));
    }

    if (ep_uss != null) {
      // USS output is a single row with "title1/title2" per column, so it has one more cell than
      // headerCells.
      EdbDoc.Container tr = EdbDoc.createTableRow();
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(name1));
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        String name = h.title1;
        if (TextUtility.textIsValid(h.title2)) {
          name += "/" + h.title2;
        }
        tr.add(EdbDoc.createCell().addText(name));
      }
      container.add(EP2.limitUSS(tr));
    }

    return container;
  }

  private StudentsResultAccumulator getResult(OrganizationSpecifier<StudentsResultAccumulator> os, SA.ClassifyMode mode, int year) throws UTLFException,IOException,SQLException {
		StudentsResultAccumulator accs = new StudentsResultAccumulator();

		Set<UTLFId> list = os.getSetOfStudents(config.getRDBCluster(),mode,year);
		HashSet<UTLFId> s_processed = new HashSet<>();

    TaskWorkers workers = new TaskWorkers(config.workers);
		for (UTLFId sid : list) {
			if (s_processed.contains(sid))
				continue;
			s_processed.add(sid);
			if (accs.getAll().isRegistered(sid))
				continue;
			// Tasks run concurrently on the shared accs. The ids are skipped only if already
			// registered when the loop reaches them.
			workers.startWorker((new OneStudentResultsCollectionTask(accs, sid, year))::execute, 0);
		}
    // Must finish before accs is returned, or callers would see partial totals.
    workers.waitForWorkers();

		return accs;
  }

  private EdbDoc.Container createResult(int layer, OrganizationSpecifier<StudentsResultAccumulator> os, String o2, int year, StudentsResultAccumulator accs) throws UTLFException,IOException,SQLException {
    EdbDoc.Container container = new EdbDoc.Container();
    // yth 0 is the all-years total; 1..YEARTHs-1 are the individual years. Years without students
    // produce no row.
    for (int yth = 0; yth < YEARTHs; yth++) {
      StudentsResultAccumulator acc = yth == 0 ? accs.getAll() : accs.getYth(yth);
      // Empty groups are skipped, so every printed row has at least one student.
      if (acc.s_students.size() == 0) continue;
      EdbDoc.Container tr = EdbDoc.createTableRow();

      tr.add(createOrganizationCell(layer, os.name, o2));

      // 年度
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(year)));
      // 学年
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Right).addText(yth == 0 ? "全学年" : yth+"年"));

      // 学生数
      int num = acc.s_students.size();
      tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(num)));

      // 登録数
      tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.regists)));
      if (acc.regists > 0) {
        // 科目数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.s_subjects.size()))); 
        // 合格数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.success)));
        // 不合格数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.failure)));
      } else {
        // Blank cells keep the three columns aligned when nothing is registered.
        tr.repeatAdd(3, EdbDoc.BlankCell);
      }

      if (acc.gp_credits > 0) {
        // 合格率
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText((double)acc.success/acc.regists)));

        // 登録単位数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(1, acc.gp_credits)));
        // 全科目での Std 成績の平均
        ResultExtractor re_gpa_std = new ResultExtractor_GPA_Std(null);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_std))));
        // 全科目での Std 成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_std))));
        // 全科目での Std 成績の中央値
        OneStudentResults ac_std= acc.getMedian(re_gpa_std);
        // getMedian may return null, and then a blank cell takes the median's place.
        if (ac_std != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_std.extract(ac_std))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 全科目での旧成績の平均
        ResultExtractor re_gpa_old = new ResultExtractor_GPA_Old(null);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_old))));
        // 全科目での旧成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_old))));
        // 全科目での旧成績の中央値
        OneStudentResults ac_old = acc.getMedian(re_gpa_old);
        if (ac_old != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_old.extract(ac_old))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);
      } else {
        tr.repeatAdd(6, EdbDoc.BlankCell);
      }

      if (acc.s_gp_credits > 0) {
        // s_gp_credits の総数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(1, acc.s_gp_credits)));
        // s_gp_credits の学生あたりの平均
        if (num > 0)
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(2, acc.s_gp_credits/num)));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 合格科目の単位数の中央値
        {
          // Median of the credits each student earned in passed subjects only.
          ResultExtractor re_scredits = new ResultExtractor_Credits(ResultOne::isSuccessed);
          OneStudentResults ac = acc.getMedian(re_scredits);
          if (ac != null) {
            double v = re_scredits.extract(ac);
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(2, v)));
          } else {
            tr.repeatAdd(1, EdbDoc.BlankCell);
          }
        }

        // 合格科目での Std 成績の平均
        ResultExtractor re_gpa_std = new ResultExtractor_GPA_Std(ResultOne::isSuccessed);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_std))));
        // 合格科目での Std 成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_std))));
        // 合格科目での Std 成績の中央値
        OneStudentResults ac_std = acc.getMedian(re_gpa_std);
        if (ac_std != null)
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_std.extract(ac_std))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 合格科目での旧成績の平均
        ResultExtractor re_gpa_old = new ResultExtractor_GPA_Old(ResultOne::isSuccessed);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_old))));
      
        // 合格科目での旧成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_old))));
      
        // 合格科目での旧成績の中央値
        OneStudentResults ac_old = acc.getMedian(re_gpa_old);
        if (ac_old != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_old.extract(ac_old))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);
      } else {
        tr.repeatAdd(7, EdbDoc.BlankCell);
      }

      // 旧成績のヒストグラム
      if (acc.s_students.size() > 0) {
        GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), false);
        for (int i = 0; i < gph.hist_points.length; i++) {
          // Bucket values are truncated to int for display.
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText((int)gph.hist_points[i])));
        }
      } else {
        tr.repeatAdd(GPHistogram_Num, EdbDoc.BlankCell);
      }
      container.add(tr);
    }
    return container;
  }

}
