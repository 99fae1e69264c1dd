/*
 * Builds the IR Consortium data table of one row per student, with personal, admission and grade
 * figures. For each year in the configured range it takes every organization's students, loads
 * their student, admission and course-result records on a pool of TaskWorkers, and keeps one
 * OneStudentResults per student ID in the shared cache m_sid_to_accs. The cache is then sorted by
 * student ID and rendered as a table that puts raw fields next to IRC numeric codes, a
 * credit-weighted grade-point average and the credits earned. That table is saved as a spreadsheet
 * and also printed into an HTML page. The constructor must parse the options first, because the
 * year range, subject filter and survey date drive both collection and output. Filters,
 * extractors, histograms and accumulator statistics support per-year, per-subset and per-student
 * summaries of the same data.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

class IRConsortium extends SA.ByOrganizationClassifier<IRConsortium.StudentsResultAccumulator>{
  /**
   * Null until opMakeDataForIRConsortium assigns it; collection tasks resolve student, admission
   * and result records through it, so no task may start before that assignment.
   */
  UTLFResolver resolver;
  Logistics.EqIdRetriever eqIdRetriever;
  /**
   * Inclusive bounds of the year loop, set by -from and -to; both stay 0 without those options,
   * which gives a single pass for year 0.
   */
  int year_from,year_to;
  SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;
  /**
   * Set by -survey-date and 0 otherwise; the age column subtracts birth dates from it.
   */
  int surveyDate; // Pivot date for birth date

  // Result Filtering
  UDict subjectDict; // Filter: only this subject is successed if subjectDict[subject_id]==true.
  /**
   * Read only by the constructor, which turns its true-marked keys into s_general_subjects.
   */
  UDict subjectGeneralDict; // Filter: only general education if subjectGeneralDict[subject_id]==true.

  /**
   * Stays null without -subject-general, and then RF_IsGeneral accepts every subject.
   */
  Set<UTLFId> s_general_subjects;
  /**
   * Gives the Japanese label of the current mode, or an empty string for a mode without a case.
   */
  String classifyModeString(){
    switch(classify_mode){
    case ENTER: return "入学";
    case EVAL:  return "評価";
    case LEAVE: return "出学";
    case GRAD:  return "卒業，修了";
    }
    return "";
  }


  IRConsortium(Config conf,EDB ec,List<String> args,String type) throws UTLFException,IOException{
    super(conf,ec,args);
    // Consumes rargs from the front, and each known option also takes the next argument as its
    // value. An option at the end with no value fails the size check and is reported as unknown.
    // Parsing goes on past every error.
    while(!rargs.isEmpty()){
      String arg = rargs.remove(0);
      if(arg.startsWith("-")){
        if("-from".equals(arg) && rargs.size()>0){
          year_from = TextUtility.textToInteger(rargs.remove(0));
        }else
        if("-to".equals(arg) && rargs.size()>0){
          year_to = TextUtility.textToInteger(rargs.remove(0));
        }else
        if("-subject".equals(arg) && rargs.size()>0){
          // The file is loaded as a UTLF dictionary keyed by subject ID text; collection later
          // keeps only subjects whose entry is a true character.
          subjectDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        }else
        if("-subject-general".equals(arg) && rargs.size()>0){
          subjectGeneralDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        }else
        if("-survey-date".equals(arg) && rargs.size()>0){
          surveyDate = TextUtility.textToInteger(rargs.remove(0));
        }else{
          System.err.println("Unknown option: "+arg);
        }
      }else{
        System.err.println("Unknown mode: "+arg);
      }
    }
    // Set after parsing, so no option can change it; students are therefore selected by the ENTER
    // mode.
    classify_mode = SA.ClassifyMode.ENTER;
    if(subjectGeneralDict!=null){
      s_general_subjects = new HashSet<>();
      // A key joins the general-subject set only when Config.isTrueCharacter accepts its value;
      // any other value, empty included, leaves it out.
      for(String kn: subjectGeneralDict.getKeySet()){
        String mark = subjectGeneralDict.getText(new UPath(kn),"");
        if(Config.isTrueCharacter(mark)){
          s_general_subjects.add(new UTLFId(kn));
        }
      }
    }
  }

  /**
   * Holds 51 bin labels: a label on every tenth bin from 0.0 to 4.0, and a last bin that also
   * collects everything beyond the range.
   */
  static String[] GPHistogram_Name = {
    "0.0","","","","","","","","","",
    "1.0","","","","","","","","","",
    "2.0","","","","","","","","","",
    "3.0","","","","","","","","","",
    "4.0","","","","","","","","","",
    "\u22665.0",
  };

  /**
   * Has the value 51. Bin i covers grade points from i*5/51 upward, so bins are slightly narrower
   * than 0.1.
   */
  static int GPHistogram_Num = GPHistogram_Name.length;
  /**
   * Smoothing uses half of this value, a sigma of 1/6 grade point.
   */
  static double RESOLUTION = 1.0/3.0;

  /**
   * Gives the normal probability density with mean zero and standard deviation sigma, evaluated at
   * x.
   */
  static double Gaussian(double x,double sigma){
    return 1.0/(Math.sqrt(2.0*Math.PI)*sigma)*Math.exp(-x*x/(2.0*sigma*sigma));
  }


  // Histgram for grade-point values
  // 0.0,1.0,2.0,3.0,4.0,≦5.0
  static class GPHistogram {
    /**
     * One weight per bin, all starting at 0. add adds exactly 1 per sample, while add_smoothing
     * spreads each sample over every bin.
     */
    double [] hist_points = new double[GPHistogram_Num];
    GPHistogram(){
      Arrays.fill(hist_points,0.0);
    }

    // Simple histogram.
    void add(double gp){
      // The bin is computed as (int)(gp*51/5) and clamped. For example gp 3.0 gives 30.6, so bin
      // 30 with label "3.0"; gp 5.0 gives 51, clamped to the last bin 50; negative values land in
      // bin 0.
      int n = (int)(gp*GPHistogram_Num/5.0);
      if(n<0) n = 0; else if(n>=hist_points.length) n=hist_points.length-1;
      hist_points[n] += 1.0;
    }

    // Gaussian smoothing histogram.
    void add_smoothing(double gp){
      // Bin i sits at i*5/51 grade points. Each sample adds a Gaussian centred on gp to all bins,
      // so one sample's total weight is not 1, and samples near 0 or 5 lose part of their tail
      // past the ends.
      for(int i=0;i<GPHistogram_Num;i++){
        hist_points[i] += Gaussian(gp-i*5.0/GPHistogram_Num, RESOLUTION/2.0);
      }
    }
  }

  /**
   * Holds one graded course result. The standard and the older grade-point scale are both parsed
   * from the same record, while credits, points and the pass flag come from the standard scale
   * only.
   */
  static class ResultOne { // Result for one subject
    UTLFId student;
    UTLFId subject;
    double gp_std;
    double gp_old;
    double credits;
    double points;
    boolean successed;
    int yth;
    int yearth;
    ResultOne(UTLFId sid,UTLFId sub,UDict dict,int adm_year)throws UTLFException{
      student = sid;
      subject = sub;
      GradePoint rgp_std = GradePoint.Standard.parseResult(dict);
      GradePoint rgp_old = GradePoint.Oldies.parseResult(dict);
      gp_std = rgp_std.getGradePoint();
      gp_old = rgp_old.getGradePoint();
      credits = rgp_std.getCredits();
      points = rgp_std.getPoint();
      successed = rgp_std.isSuccessed();
      yth = TextUtility.textToInteger(dict.getText(new UPath("取得時学年"),"0"));
      // Gives the year of study counted from admission. Evaluation year 2021 with admission year
      // 2020 gives 2. With adm_year 0 the value is the evaluation year plus 1, so admission_year
      // has to be set before results are added.
      yearth = TextUtility.textToInteger(dict.getText(new UPath("評価年度"),"0"))-adm_year+1;
    }
    boolean isSuccessed(){ return successed; }
    boolean isFailured(){ return !successed; }
    boolean isYth(int y){ return this.yth == y; }
  }

  static class RF_All implements Predicate<ResultOne>{
    public boolean test(ResultOne r){ return true; }
  }
  /**
   * Compares a result's yth with the bound using the operator string; "==" and "=" are the same
   * test. An unknown operator logs a message and rejects every result.
   */
  static class RF_Yth implements Predicate<ResultOne>{
    String mode;
    int yth;
    RF_Yth(String m,int y){ mode = m; yth = y;}
    public boolean test(ResultOne r){
      switch(mode){
        case ">": return r.yth> yth;
        case ">=":return r.yth>= yth;
        case "<": return r.yth< yth;
        case "<=":return r.yth<= yth;
        case "!=":return r.yth!= yth;
        case "==":
        case "=": return r.yth== yth;
        default: System.err.println("RF_Yth: Unknown op: "+mode);
      }
      return false;
    }
  }
  /**
   * Works the same way as RF_Yth, but tests the admission-relative year yearth instead.
   */
  static class RF_Yearth implements Predicate<ResultOne>{
    String mode;
    int yearth;
    RF_Yearth(String m,int y){ mode = m; yearth = y;}
    public boolean test(ResultOne r){
      switch(mode){
        case ">": return r.yearth> yearth;
        case ">=":return r.yearth>= yearth;
        case "<": return r.yearth< yearth;
        case "<=":return r.yearth<= yearth;
        case "!=":return r.yearth!= yearth;
        case "==":
        case "=": return r.yearth== yearth;
        default: System.err.println("RF_Yearth: Unknown op: "+mode);
      }
      return false;
    }
  }
  /**
   * Declared as an inner class so that it reads the instance's s_general_subjects.
   */
  class RF_IsGeneral implements Predicate<ResultOne>{
    public boolean test(ResultOne r){
      return (s_general_subjects!=null) ? s_general_subjects.contains(r.subject) : true;
    }
  }


  // One student's results
  private int YEARTHs = 7;
  /**
   * Turns one student's results into a single number after narrowing them with filter, where a
   * null filter keeps them all. The getYth methods accept years 0 to 6, bounded by YEARTHs.
   */
  abstract class ResultExtractor {
    Predicate<ResultOne> filter = null;
    ResultExtractor(Predicate<ResultOne> f){ filter = f; }
    abstract double extract(OneStudentResults acc);
    OneStudentResults applyFilter(OneStudentResults acc){
      return acc.getSubset(filter);
    }
  }
  class ResultExtractor_GPA_Std extends ResultExtractor {
    ResultExtractor_GPA_Std(Predicate<ResultOne> filter){
      super(filter);
    }
    double extract(OneStudentResults acc){
      OneStudentResults a0 = applyFilter(acc);
      // A student with no credit-bearing results in the subset gets 0.0 rather than a division by
      // zero.
      if(a0.gp_credits==0.0) return 0.0;
      // Credit-weighted mean over passed and failed results alike. For example, 2 credits at 4.0
      // and 1 credit at 1.0 give (8+1)/3 = 3.0.
      return a0.gp_std/a0.gp_credits;
    }
  }
  class ResultExtractor_GPA_Old extends ResultExtractor {
    ResultExtractor_GPA_Old(Predicate<ResultOne> filter){
      super(filter);
    }
    double extract(OneStudentResults acc){
      OneStudentResults a0 = applyFilter(acc);
      if(a0.gp_credits==0.0) return 0.0;
      return a0.gp_old/a0.gp_credits;
    }
  }
  class ResultExtractor_Credits extends ResultExtractor {
    ResultExtractor_Credits(Predicate<ResultOne> filter){
      super(filter);
    }
    double extract(OneStudentResults acc){
      OneStudentResults a0 = applyFilter(acc);
      // Counts only results with positive credits that pass the filter.
      return a0.gp_credits;
    }
  }
  abstract class ResultRetriever {
    abstract double retrieve(OneStudentResults acc);
  }
  /**
   * Returns -1 for students whose admission record has no non-negative exam total.
   */
  class ResultRetriever_Admission extends ResultRetriever {
    ResultRetriever_Admission(){}
    double retrieve(OneStudentResults acc){
      return acc.admission_point;
    }
  }
  /**
   * Holds one student's result list together with running totals. The totals change only in
   * add(ResultOne), which keeps them in step with l_results.
   */
  class OneStudentResults {
    ArrayList<ResultOne> l_results=new ArrayList<>();
    double points=0.0;
    /**
     * gp_std and gp_old hold sums of grade point times credits, and gp_credits the credits, all
     * over results with positive credits; points sums unweighted standard grade points.
     */
    double gp_std=0,gp_old=0,gp_credits=0;
    /**
     * These are the same three sums, restricted to passed results.
     */
    double s_gp_std=0,s_gp_old=0,s_gp_credits=0;
    /**
     * The collection task fills these personal fields. getSubset does not copy them, so subsets
     * carry an empty record.
     */
    IRConsortiumStudentData irc = new IRConsortiumStudentData();
    double admission_point = -1;
    String admission_kind = "";
    int admission_year = 0;
    /**
     * Synchronized so that concurrent adds do not corrupt the sets; they hold every student and
     * subject ID seen.
     */
    Set<UTLFId> s_students = Collections.synchronizedSet(new HashSet<>());
    Set<UTLFId> s_subjects = Collections.synchronizedSet(new HashSet<>());
    boolean isRegistered(UTLFId ur){
      return s_students.contains(ur);
    }
    void register(UTLFId ur){
      s_students.add(ur);
    }
    int numberOfResults(){ return l_results.size(); }
    boolean resultsIsEmpty(){ return l_results.isEmpty(); }
    int numberOfSuccesses(){
      return (int)l_results.stream().filter(ResultOne::isSuccessed).count();
    }
    int numberOfFailures(){
      return (int)l_results.stream().filter(ResultOne::isFailured).count();
    }
    /**
     * Synchronized for concurrent callers. Results whose status StudentResult rejects are dropped
     * before anything is recorded. A result without a Subject reference still registers the
     * student but adds no result.
     */
    synchronized void add(UTLFId sid,UDict dict)throws UTLFException,SQLException{
      if(!StudentResult.isAvailableStatus(dict)) return;
      s_students.add(sid);
      UReference ur = dict.getNodeObject(UReference.class,"Subject");
      if(ur==null) return;
      UTLFId subject = new UTLFId(ur);
      s_subjects.add(subject);
      add(new ResultOne(sid,subject,dict,admission_year));
    }
    void add(ResultOne r){
      s_students.add(r.student);
      s_subjects.add(r.subject);
      // Results with zero or negative credits stay in l_results and count as successes or
      // failures, but they add nothing to any sum or GPA.
      if(r.credits>0){
        gp_credits += r.credits;
        points += r.gp_std;
        gp_std += r.gp_std*r.credits;
        gp_old += r.gp_old*r.credits;
        if(r.successed){
          s_gp_credits += r.credits;
          s_gp_std += r.gp_std*r.credits;
          s_gp_old += r.gp_old*r.credits;
        }
      }
      l_results.add(r);
    }
    OneStudentResults getYth(int yth){
      // Valid years are 0 to 6; anything else logs a message and returns the whole record.
      if(!(yth>=0 && YEARTHs>yth)){
        System.err.println("OneStudentResults.getYth("+yth+"): yth is invalid.");
        return this;
      }
      // Year 0 means all years, so the record itself is returned.
      if(yth==0) return this;
      return getSubset(new RF_Yth("==",yth));
    }
    /**
     * Builds the subset by re-adding the matching results, so its sums match its list; admission
     * fields are copied over. A null predicate returns this same object, not a copy.
     */
    OneStudentResults getSubset(Predicate<ResultOne> rf){
      if(rf==null) return this;
      OneStudentResults acc = new OneStudentResults();
      acc.admission_point = admission_point;
      acc.admission_kind = admission_kind;
      acc.admission_year = admission_year;
      for(ResultOne r: l_results.stream().filter(rf).collect(Collectors.toList())){
        acc.add(r);
      }
      return acc;
    }
  }

  class SF_All implements Predicate<OneStudentResults>{
    public boolean test(OneStudentResults student){ return true; }
  }
  /**
   * Aggregates many students: the totals add up each student's sums, and student_accs keeps the
   * individual records for per-student statistics.
   */
  class StudentsResultAccumulator {
    int regists=0,success=0,failure=0;
    double points=0;
    double gp_std=0,gp_old=0,gp_credits=0;
    double s_gp_std=0,s_gp_old=0,s_gp_credits=0;
    Set<UTLFId> s_students = Collections.synchronizedSet(new HashSet<>());
    Set<UTLFId> s_subjects = Collections.synchronizedSet(new HashSet<>());
    ArrayList<OneStudentResults> student_accs = new ArrayList<>();
    /**
     * Synchronized because collection tasks call it concurrently on one accumulator. A student
     * with no registered ID, for example one with no available results, is skipped entirely.
     */
    synchronized void accumulate(OneStudentResults acc){
      if(acc.s_students.size()>0){
        regists += acc.numberOfResults();
        success += acc.numberOfSuccesses();
        failure += acc.numberOfFailures();
        points += acc.points;
        gp_std += acc.gp_std;
        gp_old += acc.gp_old;
        gp_credits += acc.gp_credits;
        s_gp_std += acc.s_gp_std;
        s_gp_old += acc.s_gp_old;
        s_gp_credits += acc.s_gp_credits;
        s_students.addAll(acc.s_students);
        s_subjects.addAll(acc.s_subjects);
        student_accs.add(acc);
      }
    }
    /**
     * Gives the mean of per-student values, not a credit-weighted mean across students. Students
     * with no results are skipped, and an empty set gives 0.0.
     */
    double getAverage(final ResultExtractor extractor){
      double v=0.0;
      int n=0;
      for(OneStudentResults acc: student_accs){
        if(acc.resultsIsEmpty()) continue;
        v += extractor.extract(acc);
        n++;
      }
      return (n>0)? (v/n) : 0.0;
    }
    double getStandardDeviation(final ResultExtractor extractor){
      double v1=0.0,v2=0.0;
      int n=0;
      for(OneStudentResults acc: student_accs){
        if(acc.resultsIsEmpty()) continue;
        double v = extractor.extract(acc);
        v1 += v;
        v2 += v*v;
        n++;
      }
      if(n==0) return 0.0;
      // Population deviation computed as sqrt(E[v²]−E[v]²). Values 2 and 4 give v1=6, v2=20, n=2,
      // so sqrt(10−9) = 1.
      return Math.sqrt(v2/n-(v1/n)*(v1/n));
    }
    /**
     * Returns null when there are no students. Sorting works on an array copy, and for an even
     * count the upper middle is chosen: with 4 students it returns index 2, the third smallest.
     */
    OneStudentResults getMedian(final ResultExtractor extractor){
      OneStudentResults acc = null;
      if(student_accs.size()==0){

      }else if(student_accs.size()==1){
        acc = student_accs.get(0);
      }else{
        OneStudentResults[] accs = student_accs.toArray(new OneStudentResults[0]);
        if(accs!=null){
          Arrays.sort(accs,new Comparator<OneStudentResults>(){
            public int compare(OneStudentResults s1,OneStudentResults s2){
              // Each comparison runs the extractor on both students, which re-applies the filter
              // each time.
              double v = extractor.extract(s1)-extractor.extract(s2);
              if(v<0) return -1;
              if(v>0) return 1;
              return 0;
            }
            public boolean equals(Object that){ return false; }
          });
          acc = accs[accs.length/2];
        }
      }
      return acc;
    }
    GPHistogram getGPHistogram(final ResultExtractor extractor,boolean smoothing){
      GPHistogram gph = new GPHistogram();
      for(OneStudentResults acc: student_accs){
        if(acc.resultsIsEmpty()) continue;
        // Credits are taken under the same filter as the extractor, so students with no credited
        // results in that subset are left out instead of being counted at 0.
        double credits = (new ResultExtractor_Credits(extractor.filter)).extract(acc);
        if(credits<=0.0) continue;
        if(smoothing){
          gph.add_smoothing(extractor.extract(acc));
        }else{
          gph.add(extractor.extract(acc));
        }
      }
      return gph;
    }
    /**
     * s_students is both the registry used by collection tasks and the union of accumulated
     * student IDs.
     */
    boolean isRegistered(UTLFId ur){
      return s_students.contains(ur);
    }
    void register(UTLFId ur){
      s_students.add(ur);
    }
    /**
     * Records the IDs that collection tasks accumulated into this accumulator.
     */
    Set<UTLFId> s_sid = Collections.synchronizedSet(new HashSet<>());
    /**
     * Returns this same object, so registration checks and accumulation share one state.
     */
    StudentsResultAccumulator getAll(){
      return this;
    }
    StudentsResultAccumulator getYth(int yth){
      if(!(yth>=0 && YEARTHs>yth)){
        System.err.println("StudentsResultAccumulator.getYth("+yth+"): yth is invalid.");
        return this;
      }
      // Unlike OneStudentResults.getYth, year 0 gets no special case here: it keeps results whose
      // yth is 0.
      return getSubset(new RF_Yth("==",yth));
    }
    StudentsResultAccumulator getSubset(final Predicate<ResultOne> rf){
      StudentsResultAccumulator accs = new StudentsResultAccumulator();
      // Per-student subsets are computed in a parallel stream and collected into a list, then
      // accumulated one by one; students left with no results are dropped.
      for(OneStudentResults acc: student_accs.stream().parallel().map((OneStudentResults a)->a.getSubset(rf)).collect(Collectors.toList())){
        if(acc.resultsIsEmpty()) continue;
        accs.accumulate(acc);
      }
      return accs;
    }
    /**
     * Keeps or drops whole students without touching their results; accumulate still skips
     * students with no registered ID.
     */
    StudentsResultAccumulator getSubStudents(final Predicate<OneStudentResults> sf){
      StudentsResultAccumulator accs = new StudentsResultAccumulator();
      for(OneStudentResults acc: student_accs.stream().filter(sf).collect(Collectors.toList())){
        accs.accumulate(acc);
      }
      return accs;
    }
  }

  /**
   * Shared by all years and organizations. Each student ID is built once here, and the final table
   * is made from this map.
   */
  Map<UTLFId,OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());
  class OneStudentResultsCollectionTask {
    StudentsResultAccumulator accs;
    UTLFId sid;
    int year;
    OneStudentResultsCollectionTask(StudentsResultAccumulator a,UTLFId id, int y){
      accs = a; sid = id; year = y;
    }

    /**
     * Returns at once if this accumulator already registered the student. A student already in the
     * cache is only accumulated again. On an exception the student stays registered and may be
     * left out of the totals.
     */
    public void execute(){
      if(accs.getAll().isRegistered(sid)) return;
      try{
        accs.getAll().register(sid);
        OneStudentResults student_accs = m_sid_to_accs.get(sid);
        if(student_accs==null){
          student_accs = new OneStudentResults();
          // The student record supplies the first values, and admission records fill gaps or
          // override some of them below.
          student_accs.irc.student_number = Student.idHandler.getStudentNumber(sid);
          UTLF u_std = resolver.resolve(sid);
          UDict d_std = null;
          if(u_std!=null) d_std = u_std.getContentDict();
          if(d_std!=null){
            student_accs.irc.sex = d_std.getText(new UPath("個人","性別"),"");
            student_accs.irc.birthdate = d_std.getText(new UPath("個人","生年月日"),"");
            // A missing date falls back to "0000-00-00"; later steps treat an entry year of 0 as
            // unknown.
            student_accs.irc.enter_year = new UDate(d_std.getText(new UPath("入学","年月日"),"0000-00-00")).year();
            student_accs.irc.enter_kind = d_std.getText(new UPath("入学","区分"),"");
            student_accs.irc.highschool_graduation_year = new UDate(d_std.getText(new UPath("高校","出学日"),"0000-00-00")).year();
            student_accs.irc.highschoolplace = d_std.getText(new UPath("高校","都道府県"),"");
          }
          // Each equivalent ID contributes its admission data and its results, all merged under
          // sid.
          for(UTLFId esid: StudentChange.getEquivalentSID(config.getRDBCluster(),sid)){
            UTLFId admid = SA.Student.getAdmissionID(config.getRDBCluster(),esid);
            if(admid!=null){
              UTLF u_adm = resolver.resolve(admid);
              if(u_adm!=null){
                UDict d_adm = u_adm.getContentDict();
                if(d_adm!=null){
                  // The exam total is kept only when it is non-negative, so -1 keeps meaning no
                  // score.
                  double v = d_adm.getReal(new UPath("センター試験","素点計"),-1);
                  if(v>=0){ student_accs.admission_point = v; }
                  student_accs.admission_kind = d_adm.getText(new UPath("選抜区分"),"");
                  // The admission category replaces the student record's entry kind when present,
                  // and the old value serves as the default.
                  student_accs.irc.enter_kind = d_adm.getText(new UPath("選抜区分"),student_accs.irc.enter_kind);
                  student_accs.admission_year = (int)d_adm.getInteger(new UPath("年度"),0);
                  // Entry year comes from the student record first, then from the admission year,
                  // and finally from the loop year below.
                  if(student_accs.irc.enter_year==0) student_accs.irc.enter_year = student_accs.admission_year;
                  if(!TextUtility.textIsValid(student_accs.irc.sex)) student_accs.irc.sex = d_adm.getText(new UPath("個人","性別"),"");
                  if(!TextUtility.textIsValid(student_accs.irc.birthdate)) student_accs.irc.birthdate = d_adm.getText(new UPath("個人","生年月日"),"");
                  // The admission record's graduation year replaces the high-school value when
                  // present, because the current value is passed as the default.
                  student_accs.irc.highschool_graduation_year = (int)d_adm.getInteger(new UPath("高等学校","卒業","卒業年"),student_accs.irc.highschool_graduation_year);
                  if(!TextUtility.textIsValid(student_accs.irc.highschoolplace)) student_accs.irc.highschoolplace = d_adm.getText(new UPath("出身都道府県"),"");
                }
              }
            }
            if(student_accs.irc.enter_year==0) student_accs.irc.enter_year = year;
            UTLF u_all = resolver.resolve(SA.Student.createStudentAllUTLFId(esid));
            if(u_all!=null){
              UDict d_stdall = u_all.getContentDict();
              // Skips to the next equivalent ID when the results record has no content.
              if(d_stdall==null) continue;
              for(UDict rdict: d_stdall.getObjectList(UDict.class,"Result")){
                UReference ur = rdict.getNodeObject(UReference.class,"Subject");
                if(ur==null) continue;
                // With -subject, only subjects marked true are kept; false marks and missing
                // entries are skipped alike.
                if(subjectDict!=null){
                  String mark = subjectDict.getText(new UPath(ur.getText()),"");
                  if(!Config.isTrueCharacter(mark)){
                    if(Config.isFalseCharacter(mark)) continue;
                    // If not found, then skip.
                    continue;
                  }
                }
                double cr = SASubject.getCreditByID(config.getRDBCluster(),ur);
                String name = SASubject.getNameByID(config.getRDBCluster(),ur);
                // Works on a duplicate so that inserting the master credits and subject name
                // leaves the resolved record unchanged.
                UDict rdict0 = rdict.duplicate();
                rdict0.putNodeObject("単位数",new UReal(cr));
                rdict0.putNodeObject("科目名",new UString(name));
                // Added under sid rather than esid, so results from every equivalent ID land in
                // one record.
                student_accs.add(sid,rdict0);
              }
            }else{
              System.err.println("Failed to load: "+esid);
            }
          }
          // Cached only after all equivalent IDs are processed, so later lookups get the merged
          // record.
          m_sid_to_accs.put(sid,student_accs);
        }
        accs.s_sid.add(sid);
        accs.accumulate(student_accs);
      }catch(UTLFException|IOException|SQLException ex){
        System.err.println(ex);
      }
    }
  }

  /**
   * Starts one collection task per distinct student and waits for all of them, so the returned
   * accumulator is complete.
   */
  private StudentsResultAccumulator getResult(OrganizationSpecifier<StudentsResultAccumulator> os, SA.ClassifyMode mode, int year) throws UTLFException,IOException,SQLException {
    StudentsResultAccumulator accs = new StudentsResultAccumulator();
    Set<UTLFId> list = os.getSetOfStudents(config.getRDBCluster(),mode,year);
    HashSet<UTLFId> s_processed = new HashSet<>();
    TaskWorkers workers = new TaskWorkers(config.workers);
    for(UTLFId sid: list){
      // s_processed skips repeated IDs, and the registration check skips students this accumulator
      // already holds.
      if(s_processed.contains(sid)) continue;
      s_processed.add(sid);
      if(accs.getAll().isRegistered(sid)) continue;
      // Hands the task's execute to a worker.
      workers.startWorker((new OneStudentResultsCollectionTask(accs,sid,year))::execute,0);
    }
    workers.waitForWorkers();
    return accs;
  }

  EdbDoc.Container create_dept(final String fac_id,final String dept_id,final Set<String> dept_ids,PgRDB.Where state_condition) throws UTLFException,IOException,SQLException {
    return null;
  }
  EdbDoc.Container create_faculty(final String fac_id,final UDict deptDict,PgRDB.Where state_condition) throws UTLFException,IOException,SQLException {
    return null;
  }

  /**
   * Order matters: the resolvers must be set before any task runs, the page is opened before
   * printing, and data are collected before the table is built.
   */
  void opMakeDataForIRConsortium(UTLFResolver res, String dst)throws UTLFException,IOException,SQLException{
    resolver = res;
    Logistics.setUTLFResolver(resolver);
    eqIdRetriever = new Logistics.EqIdRetriever(new UTLFRepositoryResolver(Logistics.createRepositoryClient(true,true)),true);
    EP2 ep2 = new EP2(new File(dst).getParentFile(),new File(dst+".html").getName(),new File(dst).getName(),"../css/common.css");
    // If the page cannot be opened, nothing is collected or written.
    if(!ep2.open(edb)) return;
    // 標題
    ep2.printOpening("IR Consortium に提供するデータ");
    // エクセル
    EdbDoc.Container container = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
    // The links name dataTable files in the page's directory; the two CSV links differ only in
    // letter case and label.
    container.add(new EdbDoc.Text("Excel version").linkTo("dataTable.xlsx",EdbDoc.TextWeight.Bold),new EdbDoc.Text(" (for Microsoft Excel)").enclosedBy(EdbDoc.CT.Block, EdbDoc.TextSize.p90));
    container.add(new EdbDoc.Text(", "));
    container.add(new EdbDoc.Text("CSV version").linkTo("dataTable.CSV",EdbDoc.TextWeight.Bold),new EdbDoc.Text(" (for Microsoft Excel)").enclosedBy(EdbDoc.CT.Block, EdbDoc.TextSize.p90));
    container.add(new EdbDoc.Text(", "));
    container.add(new EdbDoc.Text("CSV version").linkTo("dataTable.csv",EdbDoc.TextWeight.Bold),new EdbDoc.Text(" (for Apple Numbers)").enclosedBy(EdbDoc.CT.Block, EdbDoc.TextSize.p90));
    ep2.print(container);
    // 各種データ
    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EP2.createBlockOnOffScript());
    ep2.print(EdbDoc.createHeading(2,"IR Consortium に提供するデータ"));
    // 各学生について集計するループ
    for(int y=year_from;y<=year_to;y++){
      System.err.println("\t"+classify_mode+"\t"+y);
      // 各学生について集計するループ
      for(OrganizationSpecifier<StudentsResultAccumulator> os: organizationSpecifiers){
        // Organizations with no students for this year and mode are skipped.
        if(!os.studentExists(config.getRDBCluster(),classify_mode,y)) continue;
        StudentsResultAccumulator accs = os.getUserData();
        if(accs==null){
          // The returned accumulator is not stored; what lasts is each student's entry in
          // m_sid_to_accs.
          accs = getResult(os,classify_mode,y);
        }
      }
      // User Date 解放
      organizationSpecifiers.stream().forEach(os->{
        os.setUserData(null);
      });
    }
    // Excel Spreadsheet
    EdbDoc.Container dataTable = make_data_for_IR_consortium(new TreeMap<UTLFId,OneStudentResults>(m_sid_to_accs));
    // The spreadsheet is saved next to dst under the base name dataTable.
    File uss_file = new File(new File(dst).getParentFile(),"dataTable");
    EdbPrint uss = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,new EdbDocUSS()));
    uss.printStart("IRコンソーシアム");
    uss.print(dataTable);
    uss.printEnd();
    ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file,-1);
    // add table
    EdbDoc.Container container6 = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
    container6.add(dataTable);
    ep2.print(container6);
    ep2.printEnding();
    ep2.close();
    // The mode is restored after the page is closed.
    ep2.restoreMode(oldmode);
  }

  // IR Consortium データ（単一ファイル用）
  static final String[] IRConsortium_columns = {
    /*A*/"学生番号",
    /*B*/"性別","性別(IRC)","生年","月","年齢(調査年度4/1現在)","出身地","出身地(IRC)",
    /*I*/"入学年","入学区分","入学区分(IRC)","高校卒業年","高校卒業年(IRC)",
    /*O*/"累積評価値","累積単位数"
  };

  /**
   * All fields except student_number start as null or 0 until the collection task fills them; the
   * table guards a null sex.
   */
  static class IRConsortiumStudentData {
    String  student_number = "";
    String  sex;
    String  birthdate;
    String  highschoolplace;
    int     enter_year;
    String  enter_kind;
    int     highschool_graduation_year;
  }

  // 入学区分 IRコンソーシアム対応
  static Map<String,Integer> m_enterKindToIRConsortium = new HashMap<>();
  static {
    // Maps the selection category text to its IRC code. Categories not listed give a blank IRC
    // cell and a logged message.
    m_enterKindToIRConsortium.put("一般入試(前期日程)",2);
    m_enterKindToIRConsortium.put("一般入試(後期日程)",2);
    m_enterKindToIRConsortium.put("一般入学",2);
    m_enterKindToIRConsortium.put("推薦入学",3);
    m_enterKindToIRConsortium.put("推薦入試(センター試験を課す)",3);
    m_enterKindToIRConsortium.put("推薦入試(センター試験を課さない)",7);
    m_enterKindToIRConsortium.put("再入学",12);
    m_enterKindToIRConsortium.put("編入学",11);
    m_enterKindToIRConsortium.put("編入学(一般入試)",11);
    m_enterKindToIRConsortium.put("編入学(一般入試2次募集)",11);
    m_enterKindToIRConsortium.put("編入学(一般入試3次募集)",11);
    m_enterKindToIRConsortium.put("編入学(推薦入試)",11);
    m_enterKindToIRConsortium.put("編入学(私費外国人留学生入試)",11);
    m_enterKindToIRConsortium.put("編入学2年(一般入試)",11);
    m_enterKindToIRConsortium.put("編入学2年(推薦入試)",11);
    m_enterKindToIRConsortium.put("外国人入学",9);
    m_enterKindToIRConsortium.put("私費外国人留学生入試",9);
    m_enterKindToIRConsortium.put("社会人入試",10);
    m_enterKindToIRConsortium.put("社会人入学",10);
    m_enterKindToIRConsortium.put("帰国子女・社会人・私費外国人留学生(センター試験を課さない)",12);
    m_enterKindToIRConsortium.put("AO入試",8);
    m_enterKindToIRConsortium.put("総合型選抜",8);
  }
  // 出身都道府県 IRコンソーシアム対応
  static Map<String,Integer> m_PrefectureToIRConsortium = new HashMap<>();
  static {
    // Maps the prefecture name to IRC codes 1 to 47, with 99 for other places.
    m_PrefectureToIRConsortium.put("北海道" , 1);
    m_PrefectureToIRConsortium.put("青森県" , 2);
    m_PrefectureToIRConsortium.put("岩手県" , 3);
    m_PrefectureToIRConsortium.put("宮城県" , 4);
    m_PrefectureToIRConsortium.put("秋田県" , 5);
    m_PrefectureToIRConsortium.put("山形県" , 6);
    m_PrefectureToIRConsortium.put("福島県" , 7);
    m_PrefectureToIRConsortium.put("茨城県" , 8);
    m_PrefectureToIRConsortium.put("栃木県" , 9);
    m_PrefectureToIRConsortium.put("群馬県" ,10);
    m_PrefectureToIRConsortium.put("埼玉県" ,11);
    m_PrefectureToIRConsortium.put("千葉県" ,12);
    m_PrefectureToIRConsortium.put("東京都" ,13);
    m_PrefectureToIRConsortium.put("神奈川県",14);
    m_PrefectureToIRConsortium.put("新潟県" ,15);
    m_PrefectureToIRConsortium.put("富山県" ,16);
    m_PrefectureToIRConsortium.put("石川県" ,17);
    m_PrefectureToIRConsortium.put("福井県" ,18);
    m_PrefectureToIRConsortium.put("山梨県" ,19);
    m_PrefectureToIRConsortium.put("長野県" ,20);
    m_PrefectureToIRConsortium.put("岐阜県" ,21);
    m_PrefectureToIRConsortium.put("静岡県" ,22);
    m_PrefectureToIRConsortium.put("愛知県" ,23);
    m_PrefectureToIRConsortium.put("三重県" ,24);
    m_PrefectureToIRConsortium.put("滋賀県" ,25);
    m_PrefectureToIRConsortium.put("京都府" ,26);
    m_PrefectureToIRConsortium.put("大阪府" ,27);
    m_PrefectureToIRConsortium.put("兵庫県" ,28);
    m_PrefectureToIRConsortium.put("奈良県" ,29);
    m_PrefectureToIRConsortium.put("和歌山県",30);
    m_PrefectureToIRConsortium.put("鳥取県" ,31);
    m_PrefectureToIRConsortium.put("島根県" ,32);
    m_PrefectureToIRConsortium.put("岡山県" ,33);
    m_PrefectureToIRConsortium.put("広島県" ,34);
    m_PrefectureToIRConsortium.put("山口県" ,35);
    m_PrefectureToIRConsortium.put("徳島県" ,36);
    m_PrefectureToIRConsortium.put("香川県" ,37);
    m_PrefectureToIRConsortium.put("愛媛県" ,38);
    m_PrefectureToIRConsortium.put("高知県" ,39);
    m_PrefectureToIRConsortium.put("福岡県" ,40);
    m_PrefectureToIRConsortium.put("佐賀県" ,41);
    m_PrefectureToIRConsortium.put("長崎県" ,42);
    m_PrefectureToIRConsortium.put("熊本県" ,43);
    m_PrefectureToIRConsortium.put("大分県" ,44);
    m_PrefectureToIRConsortium.put("宮崎県" ,45);
    m_PrefectureToIRConsortium.put("鹿児島県",46);
    m_PrefectureToIRConsortium.put("沖縄県" ,47);
    m_PrefectureToIRConsortium.put("その他" ,99);

  }


  // IRコンソーシアム対応データの作成
  EdbDoc.Container make_data_for_IR_consortium(Map<UTLFId,OneStudentResults> m_sid2accs){
    // 表をつくる
    EdbDoc.Container table = EdbDoc.createTable();
    // 最初の表行
    EdbDoc.Container tr = EdbDoc.createTableRow();
    // The header comes from IRConsortium_columns; each body row must add its 15 cells in the same
    // order.
    for(String cn: IRConsortium_columns){
      tr.add(EdbDoc.createCell(cn));
    }
    table.add(tr.enclosedBy(EdbDoc.CT.TableHead));

    // 結果抽出機の準備
    ResultExtractor re_StdGPA = new ResultExtractor_GPA_Std(null);
    // The GPA extractor has a null filter, so failed results count too; the credits extractor
    // keeps passed results only, giving credits earned.
    ResultExtractor re_credits = new ResultExtractor_Credits(ResultOne::isSuccessed);
    // データ
    EdbDoc.Container body = EdbDoc.createTableBody();
    table.add(body);
    for(Map.Entry<UTLFId,OneStudentResults> entry: m_sid2accs.entrySet()){
      OneStudentResults accs = entry.getValue();
      IRConsortiumStudentData irc = accs.irc;
      EdbDoc.Container tr1 = EdbDoc.createTableRow(); // １行
      tr1.add(EdbDoc.createCell(irc.student_number));
      tr1.add(EdbDoc.createCell(irc.sex));
      // Sex code is 1 for 男性, 2 for 女性, and 9 for anything else, including a missing value.
      int code = 9;
      switch(irc.sex==null ? "" : irc.sex){
      case "男性": code = 1; break;
      case "女性": code = 2; break;
      default: code = 9; break;
      }
      tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(code), EdbDoc.TextAlign.Right));   // 性別(IRC)
      UDate ubirthdate = new UDate(irc.birthdate);
      tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(ubirthdate.year()), EdbDoc.TextAlign.Right)); // 生年
      tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(ubirthdate.month()), EdbDoc.TextAlign.Right)); // 月
      // Age in whole years, if both dates are eight-digit year-month-day integers. For example
      // 20230401 − 20040515 = 189886, and dividing by 10000 gives 18.
      tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText((surveyDate-(new EdbDate(ubirthdate)).intValue())/10000), EdbDoc.TextAlign.Right)); // 年齢(調査年度4/1現在)
      tr1.add(EdbDoc.createCell(irc.highschoolplace)); // 出身地
      int code1 = 0;
      if(m_PrefectureToIRConsortium.containsKey(irc.highschoolplace)){
        code1 = m_PrefectureToIRConsortium.get(irc.highschoolplace);
      }
      // An unknown or missing prefecture shows 99 in the IRC column while the raw text is still
      // shown.
      if(code1!=0){
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(code1),EdbDoc.TextAlign.Right));
      }else{
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(99),EdbDoc.TextAlign.Right)); // IRC用では99がその他
      }
      tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(irc.enter_year),EdbDoc.TextAlign.Right));
      tr1.add(EdbDoc.createCell(irc.enter_kind)); // 入学区分
      int code2 = 0;
      if(m_enterKindToIRConsortium.containsKey(irc.enter_kind)){
        code2 = m_enterKindToIRConsortium.get(irc.enter_kind);
      }
      // An unmapped entry kind gets a blank cell and a message on stderr.
      if(code2!=0){
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(code2),EdbDoc.TextAlign.Right));
      }else{
        tr1.add(EdbDoc.BlankCell);
        System.err.println("Cannot convert :入学区分: "+irc.enter_kind);
      }
      // A graduation year of 0 means unknown: the raw cell is left blank and the IRC cell gets
      // 9999; otherwise both cells show the year.
      if(irc.highschool_graduation_year == 0){
        tr1.add(EdbDoc.BlankCell);
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(9999),EdbDoc.TextAlign.Right));
      }else{
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(irc.highschool_graduation_year),EdbDoc.TextAlign.Right));
        tr1.add(EdbDoc.createCell(new EdbDoc.IntegerText(irc.highschool_graduation_year),EdbDoc.TextAlign.Right));
      }
      // 累積評価値，累積単位数
      tr1.add(EdbDoc.createCell(new EdbDoc.RealText(3,re_StdGPA.extract(accs)),EdbDoc.TextAlign.Right));
      // The GPA is printed with 3 decimals and the earned credits with none.
      tr1.add(EdbDoc.createCell(new EdbDoc.RealText(0,re_credits.extract(accs)),EdbDoc.TextAlign.Right));
      body.add(tr1);
    }
    return table;
  }

}
