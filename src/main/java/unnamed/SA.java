/*
 * Runs student-administration jobs chosen by the first argument. Each job queries the student,
 * registration, change and state tables through a PgRDB cluster and writes UTLF records,
 * spreadsheets or HTML reports. operate() starts the shared UTLF pool, runs one op, and terminates
 * the pool in a finally block. Most ops open the RDB cluster, hand per-item work to config
 * workers, wait for them, then close the cluster. The nested handler classes map ids to local
 * repository paths under SA/. ByOrganizationClassifier walks faculty, department and course and
 * calls NumberOfStudents or StudentChanges to build one table row per organisation.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.SQLException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.logistics.sa.StaffBook;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

//======================================
// 教務 (Student Administration)
//======================================
public class SA implements Operator {
  /**
   * Passed to the EdbPrint and EdbDoc factories whenever a report or spreadsheet is printed.
   */
  EDB        edb;
  /**
   * Set to true by rdb-student-status when no date argument is given. NumberOfStudents also sets
   * it, clearing it again when a positional argument is given; opRdbStudentNumber then chooses
   * between one table for today and tables for the 1st and 16th of a month.
   */
  boolean    isPresent = false;

  /**
   * System id handed to the StudentAll id handler, so StudentAll ids carry this system name.
   */
  static final String UTLF_SystemID = "SA.jim.tokushima-u.ac.jp";
  EdbPrint ep_null;// make ep2 null

  //======================================
// CLASS Student
//======================================
static class Student extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * Student binds the logistics Student id handler to local files under PATH and names the
     * t_student columns used in queries across this class. Its getters load the stored UTLF. They
     * return the caller's default dv when the record is missing, when it has no content dict, or
     * when the path is absent.
     */
    static final String PATH = "SA/student";
    static final int DIRP_length = 1;

    Student() {
      super(jp.ac.tokushima_u.db.logistics.sa.Student.idHandler, PATH, DIRP_length, false);
    }
    /**
     * Turns a student UTLFId into its student number through the logistics handler. The create*Id
     * helpers below key the derived StudentAll and StudentResult records by this same number.
     */
    public static String getCodeFromSID(UTLFId id) {
      return jp.ac.tokushima_u.db.logistics.sa.Student.idHandler.getStudentNumber(id);
    }
    /**
     * The table gets the alias "s", and every column below is built against this aliased table, so
     * queries refer to them as s.<name>.
     */
    static PgRDB.Table t_student = new PgRDB.Table("t_student").as("s");
    static PgRDB.Column S_code = new PgRDB.Column(t_student,"student_code");
    static PgRDB.Column S_name_ja = new PgRDB.Column(t_student,"name_ja");
    static PgRDB.Column S_name_en = new PgRDB.Column(t_student,"name_en");
    static PgRDB.Column S_name_pr = new PgRDB.Column(t_student,"name_pr");
    static PgRDB.Column S_sex = new PgRDB.Column(t_student,"sex");
    static PgRDB.Column S_birthdate = new PgRDB.Column(t_student,"birthdate");
    static PgRDB.Column S_sid = new PgRDB.Column(t_student,"sid");
    static PgRDB.Column S_enter = new PgRDB.Column(t_student,"enter");
    static PgRDB.Column S_leave = new PgRDB.Column(t_student,"leave");
    static PgRDB.Column S_position = new PgRDB.Column(t_student,"position");
    static PgRDB.Column S_regular = new PgRDB.Column(t_student,"regular");
    static PgRDB.Column S_abroad = new PgRDB.Column(t_student,"abroad");
    static PgRDB.Column S_year = new PgRDB.Column(t_student,"year");
    static PgRDB.Column S_class = new PgRDB.Column(t_student,"class");
    static PgRDB.Column S_faculty = new PgRDB.Column(t_student,"faculty");
    static PgRDB.Column S_dept = new PgRDB.Column(t_student,"department");
    static PgRDB.Column S_division = new PgRDB.Column(t_student,"division");
    static PgRDB.Column S_division2 = new PgRDB.Column(t_student,"division2");
    /**
     * Read only by getAdmissionID in the shown code.
     */
    static PgRDB.Column S_admission_id = new PgRDB.Column(t_student,"admission_id");

    /**
     * Generic path lookup. The dv fallback covers three cases in turn: no stored record, no
     * content dict, and a path missing from the dict.
     */
    public String getText(UTLFId sid,UPath path,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(path,dv);
    }
    /**
     * Reads the enter date from the student record, or dv when the record, its dict or the value
     * is missing.
     */
    public String getEnterDate(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_EnterDate,dv);
    }
    /**
     * Reads the same Path_EnterDate value as getEnterDate, with the same dv fallbacks.
     */
    public String getRealEnterDate(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_EnterDate,dv);
    }
    /**
     * Reads the kind of entry at the StudentBook enter-type path, or dv.
     */
    public String getEnterType(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_EnterType,dv);
    }
    /**
     * Reads the raw leave date, whatever the leave type; getRealLeaveDate applies the leave-type
     * filter.
     */
    public String getLeaveDate(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_LeaveDate,dv);
    }
    public String getLeaveType(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_LeaveType,dv);
    }
    /**
     * Returns the leave date only when the leave counts as a real departure. A real departure is a
     * leave type in s_LeaveType_reallyLeave, or no leave type at all.
     */
    public String getRealLeaveDate(UTLFId sid,String dv) throws UTLFException, IOException {
      UTLF u_std = retrieveUTLF(sid);
      if(u_std == null) return dv;
      UDict dict = u_std.getContentDict();
      if(dict == null) return dv;
      // The default "" makes a missing leave type fail textIsValid, so that record takes the empty
      // first branch and reaches the date lookup at the end.
      String reason = dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_LeaveType,"");
      // The empty statement sends real departures and records with no type straight on to return
      // the leave date.
      if(jp.ac.tokushima_u.db.logistics.sa.StudentBook.s_LeaveType_reallyLeave.contains(reason)
         || !TextUtility.textIsValid(reason)){;}
      else {
        // The listed 転出 kinds return dv, so callers see no leave date for those students. Any
        // other non-empty reason is reported on stderr and still falls through to the leave date
        // below.
        if("転出(転学部)".equals(reason)) return dv;
        else if("転出(転研究科・教育".equals(reason)) return dv;
        else if("転出(転学科)".equals(reason)) return dv;
        else if("転出(転専攻)".equals(reason)) return dv;
        else if("転出(転コース)".equals(reason)) return dv;
        else System.err.println("ERROR: Unknown Leave Reason: " + reason);
      }
      return dict.getText(jp.ac.tokushima_u.db.logistics.sa.StudentBook.Path_LeaveDate,dv);
    }
    /**
     * Builds the StudentAll id from the same student number, so both ids of one student refer to
     * the same student code.
     */
    public static UTLFId createStudentAllUTLFId(UTLFId id) {
      return new StudentAll().createId(getCodeFromSID(id));
    }
    /**
     * Builds the StudentResult id from the student number, matching the ids that makeRSS and
     * classifyResult later read.
     */
    public static UTLFId createStudentResultId(UTLFId id) {
      return new StudentResult().createId(getCodeFromSID(id));
    }
    public static UTLFId createStudentSubjectResultId(UTLFId id, UTLFId sub_id) {
      // Takes the first local-id component of the subject id as the subject code. The resulting id
      // combines student number and subject code.
      return new StudentResult.StudentSubject().createId(getCodeFromSID(id),new SASubject().getLocalId(sub_id)[0]);
    }
    /**
     * Looks up admission_id for the row whose sid equals this id. Only the first returned row is
     * used, and the method returns null when no row matches.
     */
    public static UTLFId getAdmissionID(PgRDB.Cluster<RDB> rdb,UTLFId sid) throws UTLFException,SQLException {
      Iterator<String> iterator = rdb.select1(new PgRDB.Fields(S_admission_id),new PgRDB.From(t_student),new PgRDB.Where(S_sid.eq(sid.toString()))).iterator();
      if(iterator.hasNext()) {
        String s = iterator.next(); return new UTLFId(s);
      }
      return null;
    }
  }
  //======================================
// CLASS StudentBook
//======================================
static class StudentBook extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * Shares PATH "SA/student" with Student but is built on the StudentBook id handler.
     * getCodeFromSID still resolves through the Student handler.
     */
    static final String PATH = "SA/student";
    static final int DIRP_length = 1;

    StudentBook() {
      super(jp.ac.tokushima_u.db.logistics.sa.StudentBook.idHandler, PATH, DIRP_length, false);
    }
    public static String getCodeFromSID(UTLFId id) {
      return jp.ac.tokushima_u.db.logistics.sa.Student.idHandler.getStudentNumber(id);
    }
  }

  // Student All
  private static class id_StudentAll extends Logistics.DefaultIdHandler implements Serializable {
    /**
     * The "Form=All/SID=$1" template places the student code in the SID part. It is registered
     * under the local UTLF_SystemID.
     */
    public id_StudentAll() {
      super("学務/学籍簿(ALL)", UTLF_SystemID, 1, "Form=All/SID=$1",false);
    }
  }
  static class StudentAll extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * StudentAll files are kept apart from plain student files under SA/student-all.
     */
    static final String PATH = "SA/student-all";
    static final int DIRP_length = 1;
    StudentAll() {      super(new id_StudentAll(),PATH, DIRP_length, false);    }
  }

  //======================================
// CLASS Regist
//======================================
static class Regist {
    /**
     * Registration records. Every query in this class keeps only rows whose c_cancel is empty, so
     * those rows count as live registrations.
     */
    static PgRDB.Table t_regist = new PgRDB.Table("t_sa_registrec").as("rr");
    static PgRDB.Column RR_student = new PgRDB.Column(t_regist, "student");
    static PgRDB.Column RR_year = new PgRDB.Column(t_regist, "year");
    static PgRDB.Column RR_subject = new PgRDB.Column(t_regist, "subject");
    static PgRDB.Column RR_cancel = new PgRDB.Column(t_regist, "c_cancel");
    static PgRDB.Column RR_timetable = new PgRDB.Column(t_regist, "timetable");
  }

  //======================================
// CLASS GPA
//======================================
static class GPA extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * GPA records stored under SA/gpa, using the logistics SA student-GPA id handler.
     */
    static final String PATH = "SA/gpa";
    static final int DIRP_length = 1;
    GPA() {
      super(jp.ac.tokushima_u.db.logistics.SA.idHandler_StudentGPA, PATH, DIRP_length, false);
    }
  }
  //======================================
  SA(EDB ec) {
    // Stores the EDB used for all HTML and spreadsheet output.
    edb = ec;
  }

  /**
   * Summed by concurrent taker workers through addAndGet. The two taker ops replace it with a new
   * counter before starting workers, so the printed total covers one run only.
   */
  AtomicInteger totalNumberOfTaker = new AtomicInteger();

  /**
   * Static handlers and resolvers shared with worker tasks. opMakeStaffNameList sets edbHandler,
   * aitUserHandler and resolver before NameCollector workers read them. The report ops in
   * operate() replace resolver. The birthdate, result-split and equivalent-id ops set
   * utlf_resolver before starting their workers.
   */
  static UTLFIdHandler edbHandler;
  static UTLFIdHandler aitUserHandler;
  static UTLFResolverImpl resolver;
  static UTLFResolver utlf_resolver;
  /**
   * Note attached to every equivalent-id pair made from student changes.
   * opRdbStudentChangeToEquivalentID deletes all pairs with this note first, so each run rebuilds
   * the set.
   */
  static final String EQ_Note_StudentChange = "SA:StudentChange";

  //======================================
  // SubjectTaker
  //======================================
  class SubjectTakerMaker {
    /**
     * One maker per subject: it keeps the output file and subject id until a worker calls execute.
     */
    File dst;
    UTLFId subject;
    SubjectTakerMaker(File d,UTLFId id) {
      dst = d; subject = id;
    }
    /**
     * Runs on a worker thread and prints any exception instead of throwing it, so one failing
     * subject does not stop the other workers.
     */
    public void execute(Config config) {
      try {
        makeSubjectTaker(config,dst,subject);
      }
      catch(Exception ex) {
        System.err.println(ex);
      }
    }
    private void makeSubjectTaker(Config config, File dst, UTLFId id)
      throws UTLFException, IOException, SQLException {
      // Uses the cluster that opRdbSubjectTaker opened before it started any worker.
      PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
      UDict ud = new UDict();
      // Fetches all live registrations for the subject as (year, student) rows, ordered by
      // student.
      List<List<String>> takers
        = rdb.select(new PgRDB.Fields(Regist.RR_year,Regist.RR_student),
                     new PgRDB.From(Regist.t_regist),
                     new PgRDB.Where(Regist.RR_subject.eq(id.toString()),
                                     Regist.RR_cancel.eq("")),
                     new PgRDB.OrderBy(Regist.RR_student));
      int total = 0;
      for(List<String> taker: takers) {
        // Rows are keyed by their year, so for example rows (2020, A) and (2020, B) both go under
        // key 2020. total counts every row, duplicates included.
        ud.addNodeObject(taker.get(0),new UReference(taker.get(1)),true); total++;
      }
      totalNumberOfTaker.addAndGet(total);
      // The per-category breakdown runs only when the subject has any taker, which spares two
      // EXISTS queries for empty subjects.
      if(total > 0) {
        // Two passes, one for each regular value, each adding a year/category branch such as
        // 2020/正規学生.
        for(String regular: new String[]{"正規学生","非正規学生"}) {
          List<List<String>> takers_r
            = rdb.select(new PgRDB.Fields(Regist.RR_year,Regist.RR_student),
                         new PgRDB.From(Regist.t_regist),
                         new PgRDB.Where(Regist.RR_subject.eq(id.toString()),
                                         Regist.RR_cancel.eq(""),
                                         new PgRDB.Condition(new PgRDB.Exists(new PgRDB.From(Student.t_student),new PgRDB.Where(Student.S_sid.eq(Regist.RR_student),Student.S_regular.eq(regular))))),
                         new PgRDB.OrderBy(Regist.RR_student));
          for(List<String> taker: takers_r) {
            ud.addNodeObject(new UPath(taker.get(0),regular),new UReference(taker.get(1)),true);
          }
        }
      }
      UTLF utlf = new UTLF();
      utlf.setDateNow();
      utlf.setTitle("科目: " + id.toString() + "の履修登録者のリスト");
      utlf.setContentDict(ud);
      // The built UTLF is handed to a separate worker task, which writes it to dst.
      config.startWorker(UTLFSaver::save, dst,utlf);
    }
  }
  /**
   * Reads a UTLF whose content dict lists subject references at the root path. It starts one maker
   * worker per subject, then prints the summed taker count.
   */
  private void opRdbSubjectTaker(Config config, Reader src) {
    try {
      UTLF utlf = new UTLF(src);
      UDict dict = utlf.getContentDict();
      config.openRDBCluster();
      // A fresh counter per run, set before any worker can add to it.
      totalNumberOfTaker = new AtomicInteger();
      for(UReference o: dict.getObjectList(UReference.class,"")) {
        // Each output file is named from the reference id plus ".utlf", resolved under the
        // config's output path.
        config.startWorker((new SubjectTakerMaker(config.makePathedFile(LRep.referenceToID(o) + ".utlf"),o.toUTLFId()))::execute,config);
      }
      // Waits for all workers before printing the total and closing the cluster, because every
      // worker queries through that cluster.
      config.waitForWorkers();
      System.err.println("Total Number of Taker: " + totalNumberOfTaker.get());
      config.closeRDBCluster();
    }
    catch(UTLFException|IOException ex) {
      System.err.println(ex);
    }
  }
  /**
   * Counts distinct students with a live registration for the timetable in the given year. The
   * HashSet removes repeats, so a student with two rows, for example two subjects on one
   * timetable, counts once.
   */
  public static int countTimetableTaker(PgRDB.Cluster<RDB>  rdb,UTLFId tt,int year) throws SQLException {
    List<String> takers
      = rdb.select1(new PgRDB.Fields(Regist.RR_student),
                    new PgRDB.From(Regist.t_regist),
                    new PgRDB.Where(Regist.RR_timetable.eq(tt.toString()),
                                    Regist.RR_year.eq(year),
                                    Regist.RR_cancel.eq("")),
                    new PgRDB.OrderBy(Regist.RR_student));
    HashSet<String> set = new HashSet();
    for(String taker: takers) set.add(taker);
    return set.size();
  }
  /**
   * Same flow as SubjectTakerMaker, but keyed by timetable id. Each categorised row also records
   * its subject under year/Subject.
   */
  class TimetableTakerMaker {
    File dst;
    UTLFId timetable;
    TimetableTakerMaker(File d,UTLFId id) {
      dst = d; timetable = id;
    }
    public void execute(Config config) {
      try {
        makeLectureTaker(config,dst,timetable);
      }
      catch(Exception ex) {
        System.err.println(ex);
      }
    }
    private void makeLectureTaker(Config config, File dst, UTLFId id)
      throws UTLFException, IOException, SQLException {
      PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
      UDict ud = new UDict();
      // All live registrations on this timetable, as (year, student) rows.
      List<List<String>> takers
        = rdb.select(new PgRDB.Fields(Regist.RR_year,Regist.RR_student),
                     new PgRDB.From(Regist.t_regist),
                     new PgRDB.Where(Regist.RR_timetable.eq(id.toString()),Regist.RR_cancel.eq("")),
                     new PgRDB.OrderBy(Regist.RR_student));
      int total = 0;
      for(List<String> taker: takers) {
        ud.addNodeObject(taker.get(0),new UReference(taker.get(1)),true);  total++;
      }
      totalNumberOfTaker.addAndGet(total);
      if(total > 0) {
        for(String regular: new String[]{"正規学生","非正規学生"}) {
          // The third field, subject, is fetched here so each categorised row can also list which
          // subject it came from.
          List<List<String>> takers_r
            = rdb.select(new PgRDB.Fields(Regist.RR_year,Regist.RR_student,Regist.RR_subject),
                         new PgRDB.From(Regist.t_regist),
                         new PgRDB.Where(Regist.RR_timetable.eq(id.toString()),
                                         Regist.RR_cancel.eq(""),
                                         new PgRDB.Condition(new PgRDB.Exists(new PgRDB.From(Student.t_student),new PgRDB.Where(Student.S_sid.eq(Regist.RR_student),Student.S_regular.eq(regular))))),
                         new PgRDB.OrderBy(Regist.RR_student));
          for(List<String> taker: takers_r) {
            ud.addNodeObject(new UPath(taker.get(0),regular),new UReference(taker.get(1)),true);
            String s = taker.get(2);
            // Adds a subject reference for every categorised row, once per student, under the
            // row's year/Subject.
            ud.addNodeObject(new UPath(taker.get(0),"Subject"),new UReference(taker.get(2)),true);
          }
        }
      }
      UTLF utlf = new UTLF();
      utlf.setDateNow();
      utlf.setTitle("授業: " + id.toString() + "の履修登録者のリスト");
      utlf.setContentDict(ud);
      config.startWorker(UTLFSaver::save, dst,utlf);
    }
  }
  /**
   * Same driver as opRdbSubjectTaker, except that each listed reference is a timetable and output
   * titles say 授業.
   */
  private void opRdbTimetableTaker(Config config, Reader src) {
    try {
      UTLF utlf = new UTLF(src);
      UDict dict = utlf.getContentDict();
      config.openRDBCluster();
      totalNumberOfTaker = new AtomicInteger();
      for(UReference o: dict.getObjectList(UReference.class,"")) {
        config.startWorker((new TimetableTakerMaker(config.makePathedFile(LRep.referenceToID(o) + ".utlf"),o.toUTLFId()))::execute,config);
      }
      config.waitForWorkers();
      System.err.println("Total Number of Taker: " + totalNumberOfTaker.get());
      config.closeRDBCluster();
    }
    catch(UTLFException|IOException ex) {
      System.err.println(ex);
    }
  }

  //======================================
// Classify
//======================================
private int classifyStudent(Config config, File dst, PgRDB.Column column,
                              String org)
    throws UTLFException, IOException, SQLException {
    // Collects students whose column equals org, ordered by enter date then sid, into a reference
    // array saved to dst. A current sid is followed by the older sids that changed into it.
    // Returns the number of references, predecessors included.
    PgRDB.Cluster<RDB>  rdb = config.getRDBCluster();
    System.err.print("\tclassifyStudent("+ column.getName() +"): " + org + " ");
    LinkedHashSet<UReference> ua = new LinkedHashSet();
    List<String> students = rdb.select1(new PgRDB.Fields(Student.S_sid),
                                        new PgRDB.From(Student.t_student),
                                        new PgRDB.Where(column.eq(org)),
                                        new PgRDB.OrderBy(Student.S_enter,Student.S_sid));
    TextProgress tprog = new TextProgress(System.err,256,1024,students.size());
    tprog.begin();
    for(String sid: students) {
      // Skips empty sids, and sids that appear as the old sid of a change to a different,
      // non-empty new sid. Such superseded students are listed after their newer sid instead.
      if(!TextUtility.textIsValid(sid)
         || rdb.count(new PgRDB.From(StudentChange.t_change),
                      new PgRDB.Where(StudentChange.C_o_sid.neq(StudentChange.C_n_sid),
                                      StudentChange.C_n_sid.neq(""),
                                      StudentChange.C_o_sid.neq(""),
                                      StudentChange.C_o_sid.eq(sid)))
         > 0) continue; // skip
      ua.add(new UReference(sid));
      // Finds each distinct old sid that was changed into this sid, so one student's history stays
      // together.
      List<String> oldsids
        = rdb.select1(new PgRDB.Fields(StudentChange.C_o_sid),
                      new PgRDB.From(StudentChange.t_change),
                      new PgRDB.Where(StudentChange.C_o_sid.neq(StudentChange.C_n_sid),
                                      StudentChange.C_n_sid.neq(""),
                                      StudentChange.C_o_sid.neq(""),
                                      StudentChange.C_n_sid.eq(sid)),
                      new PgRDB.GroupBy(StudentChange.C_o_sid));
      // The LinkedHashSet drops a sid already listed and keeps insertion order. A current sid
      // followed by sids B and C gives the order current, B, C.
      for(String osid: oldsids) {
        if(TextUtility.textIsValid(osid) && !osid.equals(sid))
          ua.add(new UReference(osid));
      }
      tprog.incrementAndGet();
    }
    tprog.end();
    int size = ua.size();
    UTLF utlf = new UTLF();
    utlf.setDateNow();
    utlf.setTitle(org + "の学生リスト");
    // The set is copied into a list because UArray is built from a list here; order is the
    // insertion order above.
    utlf.setContentArray(new UArray(new ArrayList(ua)));
    config.startWorker(UTLFSaver::save, dst,utlf);
    return size;
  }
/**
 * Writes one file per distinct value of column, under column-name/<value>.utlf. It prints the
 * t_student row count and that count minus all group sizes.
 */
private void classifyStudent(Config config, PgRDB.Column column)
    throws UTLFException, IOException, SQLException {
    PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
    int total = rdb.count(Student.t_student);
    System.err.println("Total = " + total);
    List<String> orgs = rdb.select1(new PgRDB.Fields(column),
                               new PgRDB.From(Student.t_student),
                               new PgRDB.GroupBy(column));
    for(String org: orgs) {
      // "|" in the value becomes "-" in the file name, so "A|B" is written as A-B.utlf. An empty
      // value falls back to "noname".
      String fn = org.replaceAll("[|]","-");
      if(!TextUtility.textIsValid(fn)) fn =  "noname";
      int size = classifyStudent(config,
                                 config.makePathedFile(column.getName() + "/" + fn + ".utlf"),
                                 column,
                                 org);
      // Each group's size, predecessor sids included, is subtracted from the starting row count.
      total -= size;
    }
    System.err.println("Total - Classified = " + total);
  }

  /**
   * Runs the classification by faculty and then by department, on one opened cluster.
   */
  private void opRdbClassifyStudent(Config config, List<String> args) {
    try {
      config.openRDBCluster();
      classifyStudent(config,Student.S_faculty);
      classifyStudent(config,Student.S_dept);
      config.closeRDBCluster();
    }
    catch(UTLFException|IOException|SQLException ex) {
      System.err.println(ex);
    }
  }

/**
 * Collects the students of any organisation in orgList, plus their predecessor sids, and saves
 * their student-result ids as one array to dst. Each result code it finds is removed from the
 * shared allStudents set. Returns the total t_result row count of those students, or 0 without
 * saving when no result id was found.
 */
private int classifyResult(Config config, Set<String> allStudents, File dst, PgRDB.Column column,
                             String title, List<String> orgList)
    throws UTLFException, IOException, SQLException {
    PgRDB.Cluster<RDB>  rdb = config.getRDBCluster();
    System.err.print("\tclassifyResult("+ column.getName() +"): " + title + " ");
    List<UReference> student_list = new ArrayList();
    // An OR-joined condition, so orgList [X, Y] selects rows where column = X or column = Y.
    PgRDB.Where orgCondition = new PgRDB.Where(PgRDB.Logic.OR);
    for(String o: orgList) {
      orgCondition.append(column.eq(o));
    }
    {
      List<String> students = rdb.select1(new PgRDB.Fields("sid"),
                                          new PgRDB.From(Student.t_student),
                                          orgCondition,
                                          new PgRDB.OrderBy(Student.S_enter,Student.S_sid));
      for(String sid: students) {
        // Same superseded-sid skip as in classifyStudent, so a student appears only under their
        // latest sid.
        if(!TextUtility.textIsValid(sid)
           || rdb.count(new PgRDB.From(StudentChange.t_change),
                        new PgRDB.Where(StudentChange.C_o_sid.neq(StudentChange.C_n_sid),
                                        StudentChange.C_n_sid.neq(""),
                                        StudentChange.C_o_sid.neq(""),
                                        StudentChange.C_o_sid.eq(sid)))
           > 0) continue; // skip
        UReference ur = new UReference(sid);
        // The list check keeps first-seen order and removes duplicates, at the cost of a linear
        // scan per add.
        if(!student_list.contains(ur)) student_list.add(ur);
        List<String> oldsids
          = rdb.select1(new PgRDB.Fields(StudentChange.C_o_sid),
                        new PgRDB.From(StudentChange.t_change),
                        new PgRDB.Where(StudentChange.C_o_sid.neq(StudentChange.C_n_sid),
                                        StudentChange.C_n_sid.neq(""),
                                        StudentChange.C_o_sid.neq(""),
                                        StudentChange.C_n_sid.eq(sid)),
                        new PgRDB.GroupBy(StudentChange.C_o_sid));
        for(String osid: oldsids) {
          if(TextUtility.textIsValid(osid) && !osid.equals(sid)) {
            ur = new UReference(osid);
            if(!student_list.contains(ur)) student_list.add(ur);
          }
        }
      }
    }
    TextProgress tprog = new TextProgress(System.err,256,1024,student_list.size());
    tprog.begin();
    Set<UReference> ssSet = new LinkedHashSet();
    int size = 0;
    for(UReference sid: student_list) {
      // siz counts all result rows of this sid, and these counts make up the method's return
      // value.
      int siz = rdb.count(new PgRDB.From(StudentResult.t_result),
                          new PgRDB.Where(StudentResult.C_sid.eq(sid.getText())));
      // The distinct result codes stored for this sid; empty codes are skipped below.
      List<String> sss = rdb.select1(new PgRDB.Fields(StudentResult.C_code),
                                     new PgRDB.From(StudentResult.t_result),
                                     new PgRDB.Where(StudentResult.C_sid.eq(sid.getText())),
                                     new PgRDB.GroupBy(StudentResult.C_code));
      for(String ss: sss) {
        if(!TextUtility.textIsValid(ss)) continue;
        {
          UReference ur = new UReference(new StudentResult().createId(ss));
          ssSet.add(ur);
          // A code is removed the first time any group claims it. A code claimed again by a later
          // group, or never present, is reported as not found.
          if(allStudents.contains(ss)) {
            allStudents.remove(ss);
          } else {
            System.err.println("Student " + ss + " is not found.");
          }
        }
      }
      tprog.incrementAndGet();
      size += siz;
    }
    tprog.end();
    // When no result id was collected, nothing is saved and 0 is returned, so no empty file
    // appears.
    if(ssSet.size() == 0) return 0;
    UArray ua = new UArray();
    for(UReference ur: ssSet) {
      ua.addObject(ur);
    }
    UTLF utlf = new UTLF();
    utlf.setDateNow();
    utlf.setTitle(title + "の成績リスト");
    utlf.setContentArray(ua);
    config.startWorker(UTLFSaver::save, dst,utlf);
    return size;
  }
/**
 * orgDict maps an output name to a list of column values. The method first cross-checks those
 * values against the distinct values in t_student, then writes one result list per name under
 * result/<column>/<name>.utlf and prints leftovers.
 */
private void classifyResult(Config config, PgRDB.Column column, UDict orgDict)
    throws UTLFException, IOException, SQLException {
    PgRDB.Cluster<RDB>  rdb = config.getRDBCluster();
    // t_result row count, from which each group's returned row count is subtracted.
    int total = rdb.count(StudentResult.t_result);
    System.err.println("Total = " + total);
    // Every distinct result code in t_result. Groups remove the codes they claim, so what is left
    // at the end was not reached by any group.
    Set<String> allStudents = new HashSet(rdb.select1(new PgRDB.Fields(StudentResult.C_code),
                                                          new PgRDB.From(StudentResult.t_result),
                                                          new PgRDB.GroupBy(StudentResult.C_code)));
    List<String> orgs = rdb.select1(new PgRDB.Fields(column),
                                    new PgRDB.From(Student.t_student),
                                    new PgRDB.GroupBy(column));
    for(String org: orgDict.getSortedKeyList()) {
      for(UString uo: orgDict.getNodeObjectList(UString.class,org)) {
        String s = uo.getText();
        if(orgs.contains(s)) {
          // Removing matched values leaves orgs holding only the database values that the
          // dictionary never mentions; they are printed next.
          orgs.remove(s);
        } else {
          System.err.println("classifyResult: " + s + " is not found!");
        }
      }
    }
    for(String name: orgs) {
      System.err.println("classifyResult: " + name + " is remained.");
    }
    for(String fn: orgDict.getSortedKeyList()) {
      List<String> orgList = new ArrayList();
      for(UString uo: orgDict.getNodeObjectList(UString.class,fn)) {
        orgList.add(uo.getText());
      }
      // The key is used both as the file name and as the title; an empty key becomes "noname".
      if(!TextUtility.textIsValid(fn)) fn =  "noname";
      int size = classifyResult(config, allStudents,
                                config.makePathedFile("result/" + column.getName() + "/" + fn + ".utlf"),
                                column,
                                fn, orgList);
      total -= size;
    }
    System.err.println("Total - Classified = " + total);
    for(String s: allStudents) {
      System.err.println("\t" + s);// remained
    }
  }
/**
 * The src UTLF holds two sub-dictionaries, "faculty" and "department", each mapping names to
 * column values.
 */
private void opRdbClassifyResult(Config config, Reader src, List<String> args) {
    try {
      UTLF utlf = new UTLF(src);
      UDict dict = utlf.getContentDict();
      config.openRDBCluster();
      classifyResult(config,Student.S_faculty,dict.getDict("faculty"));
      classifyResult(config,Student.S_dept, dict.getDict("department"));
      config.closeRDBCluster();
    }
    catch(UTLFException|IOException|SQLException ex) {
      System.err.println(ex);
    }
  }
  //======================================
  // rdb-student-status
  //======================================
  private void opRdbStudentStatus(Config config, Reader src, Writer dst, List<String> args)
    throws UTLFException, IOException, SQLException {
    // Reads an array of student references and writes an array with one dict per student. Each
    // dict holds ids, names, sex, status, affiliation, year and class, plus a 状態 mark as of a
    // date. Dates are compared as strings, so all of them must use the same ISO form, for example
    // 2023-04-01.
    UTLF utlf = new UTLF(src);
    List<UReference> array = utlf.getObjectList(UReference.class);

    // Kinds that never change 状態. Their new faculty or department is still applied to 所属 further
    // down.
    Set<String> ignoreStatus =
      new HashSet(Arrays.asList(new String[]{
            "表彰等","改姓名","本籍変更","留学生区分変更","国籍変更",
            "住所変更","保証人変更","保証人住所変更",
            "父母等変更","父母等住所変更", "性別変更",
            "転学","転学部","転学科","転コース",
            "転研究科","転専攻","転専修","配属決定",
            "訓告","暫定","名称変更"
          }));
    // Kinds that put a student back into normal status ○.
    Set<String> toNormalStatus =
      new HashSet(Arrays.asList(new String[]{
            "復学","長期履修(新規)","長期履修(延長)","長期履修(短縮)",
            "期間延長(非正規生)","期間延長(１年間)", "懲戒解除","期間延長(再入学)"
          }));
    // Kinds that mark a student as no longer registered ×.
    Set<String> toNotRegistered =
      new HashSet(Arrays.asList(new String[]{
            "除籍","死亡","退学","懲戒退学","単位取得退学"
          }));

    // The first argument is the reference date. Without it, today is used and isPresent is set.
    String date;
    if(args.size() > 0) date = args.get(0);
    else { date = Page.getPresentDay().toString(); isPresent = true; }
    UArray rarray = new UArray();

    PgRDB.Cluster<RDB>  rdb = config.openRDBCluster();
    // Built once before the loop so that SID.getGroup can find the equivalent sids of each
    // student.
    SID.makeSIDMap(rdb);

    for(UReference ur: array) {
      UDict dict = new UDict();
      dict.putNodeObject("SID",ur);
      SID sid = new SID(ur);
      String id = sid.getID();
      dict.putNodeObject("学籍番号",new UString(id));
      // The equivalence group yields every student number of this person. Numbers other than the
      // main id are listed under 同値学籍番号, and the whole set is used in the queries below.
      Set<UReference> set = sid.getGroup();
      Set<String> idset  = new HashSet();
      for(UReference r: set) {
        String  code = new SID(r).getID();
        idset.add(code);
        if(!id.equals(code)) {
          dict.addNodeObject("同値学籍番号",new UString(code));
        }
      }
      rarray.addObject(dict);

      boolean registered = false;
      PgRDB.Column[] fields = {
        Student.S_enter,Student.S_leave,
        Student.S_name_ja,Student.S_name_en,Student.S_name_pr,Student.S_sex,
        Student.S_regular,
        Student.S_faculty,Student.S_dept,Student.S_division,Student.S_division2,
        Student.S_year,
        Student.S_class
      };

      // One query covers all numbers in the group, so registered becomes true if any of the
      // student's rows covers the date.
      for(List<String> res: rdb.select(new PgRDB.Fields(fields),
                                       new PgRDB.From(Student.t_student),
                                       new PgRDB.Where(Student.S_code.in(idset)))) {
        // Rows of unexpected width are skipped so that the r++ reads below stay aligned with the
        // order of fields.
        if(res.size() != fields.length) continue;
        int r = 0;
        String enter = res.get(r++);
        String leave = res.get(r++);
        String name_ja = res.get(r++);
        String name_en = res.get(r++);
        String name_pr = res.get(r++);
        String sex = res.get(r++);
        String regular = res.get(r++);
        String faculty = res.get(r++);
        String department = res.get(r++);
        String division = res.get(r++);
        String division2 = res.get(r++);
        String year = res.get(r++);
        String clas = res.get(r++);

        // Inclusive string range test. With enter "2020-04-01", leave "2024-03-31" and date
        // "2023-05-10", the student counts as registered.
        if(enter.compareTo(date)<=0 && leave.compareTo(date)>=0) {
          registered = true;
        }

        // Falls back to the English name when no Japanese name is stored; the reading is added
        // only when present.
        if(TextUtility.textIsValid(name_ja))
          dict.putNodeObject("名前",new UString(name_ja));
        else dict.putNodeObject("名前",new UString(name_en));
        if(TextUtility.textIsValid(name_pr)) {
          dict.putNodeObject("名前(読)",new UString(name_pr));
        }
        dict.putNodeObject("性別",new UString(sex));
        dict.putNodeObject("身分",new UString(regular));
        // A department is preferred over the faculty, and division2 over division, for 所属 and 所属2.
        if(TextUtility.textIsValid(department))
          dict.putNodeObject("所属",new UString(department));
        else dict.putNodeObject("所属",new UString(faculty));
        if(TextUtility.textIsValid(division2))
          dict.putNodeObject("所属2",new UString(division2));
        else dict.putNodeObject("所属2",new UString(division));
        // 年次 is set only when the year text is a valid integer; history rows below may replace it.
        if(TextUtility.textIsValid(year) && TextUtility.textIsInteger(year))
          dict.putNodeObject("年次",new UInteger(TextUtility.textToInteger(year)));
        if(TextUtility.textIsValid(clas))
          dict.putNodeObject("クラス",new UString(clas));

      }

      // History rows dated on or before the date with a positive year replace 年次.
      for(StudentHistory.FValues hi: StudentHistory.select(rdb,new PgRDB.Where(
                                                               StudentHistory.H_code.in(idset),
                                                               StudentHistory.H_date.leq(date)))) {
        if(hi.v_year > 0)
          dict.putNodeObject("年次",new UInteger(hi.v_year));
      }

      // A student not registered on the date is ×. Otherwise the changes that began by the date
      // are applied in begin order, and each applicable one overwrites st, so the latest one
      // decides.
      String st = "○";
      if(!registered) {
        st = "×";
      } else {
        for(StudentChange.FValues ch: StudentChange.select(rdb,
                                                           new PgRDB.Where(StudentChange.C_code.in(idset),StudentChange.C_begin.leq(date)),
                                                           new PgRDB.OrderBy(StudentChange.C_begin))) {
          String r = ch.v_kind;
          String d = ch.v_end;
          String faculty = ch.v_n_faculty;
          String department = ch.v_n_department;
          if(!ignoreStatus.contains(r)) {
            if(toNormalStatus.contains(r)) {
              st = "○";
            } else if(toNotRegistered.contains(r)) {
              st = "×";
            } else if("休学".equals(r)) {
              // Period kinds apply only while still running: end is empty, or end is on or after
              // the date. A 休学 ending 2023-03-31 is ignored when the date is 2023-05-10.
              if(!TextUtility.textIsValid(d) || d.compareTo(date) >= 0)
                st = "休学";
            } else if("有期停学".equals(r)) {
              if(!TextUtility.textIsValid(d) || d.compareTo(date) >= 0)
                st = "停学";
            } else if("無期停学".equals(r)) {
              if(!TextUtility.textIsValid(d) || d.compareTo(date) >= 0)
                st = "停学";
            } else if("留学".equals(r)) {
              if(!TextUtility.textIsValid(d) || d.compareTo(date) >= 0)
                st = "留学";
            } else {
              // Unknown kinds are printed and leave st unchanged.
              System.err.println(r);
            }
          }
          // Any change carrying a new department or faculty updates 所属, including ignored kinds
          // such as 転学部.
          if(TextUtility.textIsValid(department))
            dict.putNodeObject("所属",new UString(department));
          else if(TextUtility.textIsValid(faculty))
            dict.putNodeObject("所属",new UString(faculty));
        }
        // Puts back ○ if st ever ends up empty.
        if(!TextUtility.textIsValid(st)) st = "○";
      }
      dict.addNodeObject("状態",new UString(st));
    }
    // Closed before writing, since the rest only serialises the gathered dicts.
    config.closeRDBCluster();
    UTLF result = new UTLF();
    result.setContentArray(rarray);
    // The title embeds the reference date, so output for different dates can be told apart.
    result.setTitle("学生の在籍状況 (" + date + ")");
    result.setDateNow();
    result.write(dst);
  }

  //======================================
  // CLASS Lecture
  //======================================
static class Lecture extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * Lecture records under SA/lecture, built on the logistics SA lecture id handler.
     */
    static final String PATH      = "SA/lecture";
    static final int    DIRP_length = 4;
    Lecture() { super(jp.ac.tokushima_u.db.logistics.SA.idHandler_Lecture, PATH,DIRP_length,false); }

    /**
     * Counts the references listed under 担当教員; it returns 0 when there are none.
     */
    static int getNumberOfTeachers(UDict dict) {
      int n = 0;
      for(UReference d: dict.getObjectList(UReference.class,"担当教員")) n++;
      return n;
    }
    static PgRDB.Table t_lecture = new PgRDB.Table("t_sa_lecture").as("l");
    static PgRDB.Column C_subject_code = new PgRDB.Column(t_lecture, "subject_code");
    static PgRDB.Column C_lecture_id = new PgRDB.Column(t_lecture, "id");
    static PgRDB.Column C_year = new PgRDB.Column(t_lecture, "year");

    /**
     * Takes the subject code from the first local-id part, then returns the lecture ids recorded
     * for that code and year. A UTLFException is printed, and the ids gathered so far are
     * returned.
     */
    static List<UTLFId> retrieveBySubject(PgRDB.Cluster<RDB>  rdb, UTLFId subject_id, int year)
      throws SQLException {
      ArrayList<UTLFId> l_ids = new ArrayList<UTLFId>();
      try {
        String id = new SASubject().getLocalId(subject_id)[0];
        List<String> l_id = rdb.select1(new PgRDB.Fields(C_lecture_id),
                                        new PgRDB.From(t_lecture),
                                        new PgRDB.Where(C_subject_code.eq(id),C_year.eq(year)));
        for(String l: l_id) {
          l_ids.add(new UTLFId(l));
        }
      }
      catch(UTLFException ex) {
        System.err.println(ex);
      }
      return l_ids;
    }
  }
  //======================================
  // CLASS Timetable
  //======================================
 static class Timetable extends LRep.UTLFIdHandlerTemplate_Local {
    /**
     * Timetable records under SA/timetable, built on the logistics SA timetable id handler.
     */
    static final String PATH      = "SA/timetable";
    static final int    DIRP_length = 0;
    Timetable() { super(jp.ac.tokushima_u.db.logistics.SA.idHandler_Timetable, PATH,DIRP_length,false); }
  }

  //======================================
  // StaffNameList
  //======================================
  private static class NameCollector {
    /**
     * Fills result with name data about one staff member, taken from the 教務 dict and from linked
     * 人事, EDB and 情セ records, each under its own top-level key. collectedIDs belongs to this one
     * collector, so it stops repeated visits only within one staff member, for example an EDB id
     * reached through both PA and the staff dict.
     */
    UDict result;
    UDict dict;
    NameCollector(UDict r, UDict d) {
      result=r; dict=d;
    }
    Set<UTLFId> collectedIDs = new HashSet<UTLFId>();
    /**
     * Resolves the id through the shared static resolver. Resolve failures are swallowed and leave
     * dst unchanged. Missing name parts are written as empty strings, so every column still gets a
     * value.
     */
    private void collectFromEDB(Config mgr, UDict dst, UTLFId id)
      throws UTLFException {
      if(id == null) return;
      if(collectedIDs.contains(id)) return;
      collectedIDs.add(id);
      // The EID is taken from local-id part 1 through the shared edbHandler.
      String eid = edbHandler.getLocalId(id,1);
      UTLF utlf = null;
      try { utlf = resolver.resolve(id); } catch(Exception ex){}
      if(utlf == null) {
        return;
      }
      UDict src = utlf.getContentDict();
      dst.addNodeObject(new UPath("EDB","ID"),new UString(src.getText("@.EID","")));
      dst.addNodeObject(new UPath("EDB","EID"),new UString(eid));
      dst.addNodeObject(new UPath("EDB","氏名","ja"),new UString(src.getText(new UPath("@.CAPTION","Japanese"),"")));
      dst.addNodeObject(new UPath("EDB","氏名","en"),new UString(src.getText(new UPath("@.CAPTION","English"),"")));
      dst.addNodeObject(new UPath("EDB","氏名","pr"),new UString(src.getText(new UPath("@.CAPTION","Pronounce"),"")));
      dst.addNodeObject(new UPath("EDB","姓","ja"),new UString(src.getText(new UPath("@.surname","Japanese"),"")));
      dst.addNodeObject(new UPath("EDB","姓","en"),new UString(src.getText(new UPath("@.surname","English"),"")));
      dst.addNodeObject(new UPath("EDB","姓","pr"),new UString(src.getText(new UPath("@.surname","Pronounce"),"")));
      dst.addNodeObject(new UPath("EDB","名","ja"),new UString(src.getText(new UPath("@.givenname","Japanese"),"")));
      dst.addNodeObject(new UPath("EDB","名","en"),new UString(src.getText(new UPath("@.givenname","English"),"")));
      dst.addNodeObject(new UPath("EDB","名","pr"),new UString(src.getText(new UPath("@.givenname","Pronounce"),"")));
      dst.addNodeObject(new UPath("EDB","ミ","ja"),new UString(src.getText(new UPath("@.middlename","Japanese"),"")));
      dst.addNodeObject(new UPath("EDB","ミ","en"),new UString(src.getText(new UPath("@.middlename","English"),"")));
      dst.addNodeObject(new UPath("EDB","ミ","pr"),new UString(src.getText(new UPath("@.middlename","Pronounce"),"")));
    }
    /**
     * Adds the 情セ id, local UID and Japanese and English names. Like collectFromEDB, it adds
     * nothing when the id cannot be resolved.
     */
    private void collectFromAIT(Config mgr, UDict dst, UTLFId id) {
      if(id == null) return;
      if(collectedIDs.contains(id)) return;
      collectedIDs.add(id);
      String uid = aitUserHandler.getLocalId(id,1);
      UTLF utlf = null;
      try { utlf = resolver.resolve(id); } catch(Exception ex){}
      if(utlf == null) {
        return;
      }
      UDict src = utlf.getContentDict();
      dst.addNodeObject(new UPath("情セ","ID"),new UString(id.toString()));
      dst.addNodeObject(new UPath("情セ","UID"),new UString(uid));
      dst.addNodeObject(new UPath("情セ","氏名","ja"),new UString(src.getText(new UPath("NAME"),"")));
      dst.addNodeObject(new UPath("情セ","氏名","en"),new UString(src.getText(new UPath("NAME_en"),"")));
    }
    /**
     * Reads the personnel file mapped from the reference directly, not through the resolver. It
     * then follows UIDs found by staff number into collectFromAIT, and EID references into
     * collectFromEDB.
     */
    private void collectFromPA(Config mgr, UDict dst, UTLFId id)
      throws UTLFException, IOException, SQLException {
      if(id == null) return;
      if(collectedIDs.contains(id)) return;
      collectedIDs.add(id);
      String fn = LRep.referenceToFile(new UReference(id));
      UTLF utlf = new UTLF(new File(fn));
      if(utlf == null) return;
      UDict src = utlf.getContentDict();
      String pid = src.getText("職員番号","");
      dst.addNodeObject(new UPath("人事","ID"),new UString(src.getText("PID","")));
      dst.addNodeObject(new UPath("人事","職員番号"),new UString(pid));
      dst.addNodeObject(new UPath("人事","氏名","ja"),new UString(src.getText(PersonnelBook.Path_NameJa,"")));
      dst.addNodeObject(new UPath("人事","氏名","pr"),new UString(src.getText(PersonnelBook.Path_NamePr,"")));
      if(TextUtility.textIsValid(pid)) {
        // Needs the RDB cluster, which opMakeStaffNameList opens before starting any collector.
        List<String> uids = UID.getUIDbyPID(mgr.getRDBCluster(),pid);
        if(uids != null) {
          for(String uid: uids) {
            collectFromAIT(mgr,dst,aitUserHandler.createId(uid));
          }
        }
      }
      for(UReference o: src.getNodeObjectList(UReference.class,"EID")) {
        collectFromEDB(mgr,dst,new UTLFId(o.asReference()));
      }
    }
    /**
     * Any exception ends collection silently, so the row is still printed with whatever was
     * gathered up to that point.
     */
    public void execute(Config mgr) {
      if(dict == null) return;
      try {
        result.addNodeObject(new UPath("教務","ID"),new UString(dict.getText("StaffID","")));
        result.addNodeObject(new UPath("教務","教員ID"),new UString(dict.getText("教員ID","")));
        result.addNodeObject(new UPath("教務","氏名","ja"),new UString(dict.getText(StaffBook.Path_NameJa,"")));
        result.addNodeObject(new UPath("教務","氏名","en"),new UString(dict.getText(StaffBook.Path_NameEn,"")));
        result.addNodeObject(new UPath("教務","氏名","pr"),new UString(dict.getText(StaffBook.Path_NamePr,"")));
        for(UReference uo: dict.getNodeObjectList(UReference.class,"PID")) {
          collectFromPA(mgr,result,new UTLFId(uo.asReference()));
        }
        for(UReference uo: dict.getNodeObjectList(UReference.class,"EID")) {
          collectFromEDB(mgr,result,new UTLFId(uo.asReference()));
        }
      } catch(Exception ex) {   }
    }
  }
  /**
   * Builds the resolver and handlers into static fields before starting workers. It then preloads
   * the staff files, collects one name dict per staff reference in parallel, and prints all dicts
   * as a spreadsheet to config.dst.
   */
  private void opMakeStaffNameList(Config config, Reader src, List<String> args)
    throws UTLFException, IOException, SQLException {
    UTLF u = new UTLF(src);
    List<UReference> array = u.getObjectList(UReference.class);

    UTLFResolver res = config.makeRepositoryResolver(0);
    resolver = new UTLFResolverImpl(res);
    edbHandler = new LRep.EDBHandler(res,true);
    aitUserHandler = new LRep.AITUserHandler(res,true);
    resolver.addUTLFIdHandler(edbHandler);
    resolver.addUTLFIdHandler(aitUserHandler);

    config.openRDBCluster();

    // PRERESOLVE
    for(UReference ur: array) {
      // Asks the pool for every file first; the loads happen in the second pass below.
      String fn = LRep.referenceToFile0(ur);
      LRep.upool.demand(new File(fn));
    }

    // COLLECT
    TextProgress tprog = new TextProgress(System.err, 256,1024,array.size());
    tprog.begin();

    // nameDicts keeps input order. Each dict is filled by its own worker and read only after
    // waitForWorkers.
    List<UDict> nameDicts = new ArrayList();
    for(UReference ur: array) {
      UDict result = new UDict(); nameDicts.add(result);
      String fn = LRep.referenceToFile0(ur);
      UTLF utlf = LRep.upool.load(new File(fn));
      NameCollector nc = new NameCollector(result, utlf.getContentDict());
      config.startWorker(nc::execute,config);
      tprog.incrementAndGet();
    }
    config.waitForWorkers();
    tprog.end();

    // PRINT
    File uss_file = new File(config.dst);
    EdbPrint uss = EdbPrint.getInstance(edb,"SPREADSHEET",
                                        EdbDoc.getInstance(edb, new EdbDocUSS()));
    uss.printStart("教員の名前リスト");
    uss.tableStart(0,0);
    uss.print(EdbDoc.createTableTitle("名前リスト"));
    // One column per path. The header text joins the path parts with "/", for example 教務/氏名/ja.
    UPath[] pathList = {
      new UPath("教務", "ID"),
      new UPath("教務", "教員ID"),
      new UPath("教務", "氏名", "ja"),
      new UPath("教務", "氏名", "en"),
      new UPath("教務", "氏名", "pr"),
      new UPath("人事", "ID"),
      new UPath("人事", "職員番号"),
      new UPath("人事", "氏名", "ja"),
      new UPath("人事", "氏名", "pr"),
      new UPath("EDB", "ID"),
      new UPath("EDB", "EID"),
      new UPath("EDB", "氏名", "ja"),
      new UPath("EDB", "氏名", "en"),
      new UPath("EDB", "氏名", "pr"),
      new UPath("EDB", "姓", "ja"),
      new UPath("EDB", "姓", "en"),
      new UPath("EDB", "姓", "pr"),
      new UPath("EDB", "名", "ja"),
      new UPath("EDB", "名", "en"),
      new UPath("EDB", "名", "pr"),
      new UPath("EDB", "ミ", "ja"),
      new UPath("EDB", "ミ", "en"),
      new UPath("EDB", "ミ", "pr"),
      new UPath("情セ", "ID"),
      new UPath("情セ", "UID"),
      new UPath("情セ", "氏名", "ja"),
      new UPath("情セ", "氏名", "en"),
    };


    EdbDoc.Container row = EdbDoc.createTableRow();
    for(UPath path: pathList) row.add(EdbDoc.createCell(path.getString("/")));
    uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
    EdbDoc.Container body = new EdbDoc.Container(EdbDoc.CT.TableBody);
    for(UDict dict: nameDicts) {
      EdbDoc.Container row1 = EdbDoc.createTableRow();
      for (UPath path : pathList) {
        EdbDoc.Container cell = EdbDoc.createCell();
        // A path with several values puts them all in one cell, separated by NewLine, for example
        // two EDB names from two EIDs.
        for (UString uo : dict.getNodeObjectList(UString.class, path)) {
          cell.delimit(EdbDoc.Text.NewLine)
              .add(new EdbDoc.Text(uo.getText()));
        }
        row1.add(cell);
      }
      body.add(row1);
    }
    uss.print(body);
    uss.tableEnd();
    uss.printEnd();
    ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file,-1);
    config.closeRDBCluster();
  }

  //======================================
  @Override
  public void operate(Config config,List<String> args) throws Exception {
    // Removes the op name from args, so each op receives only its own arguments. A missing or
    // empty op returns without doing anything.
    String op = null;
    if(args.size() > 0) op = args.remove(0);
    if(!TextUtility.textIsValid(op)) {
      return;
    }
    if(!config.quiet) System.err.print("\t" + op + ":");

    // The pool is created and started before any op runs. The finally block below terminates it
    // even when the op throws.
    LRep.makeUPool(config);LRep.upool.start();
    try {
    switch(op) {
    case "rdb-student-number": 
      (new NumberOfStudents( config, edb, args)).opRdbStudentNumber(config.dst);
      break;
      case "rdb-student-change":
        (new StudentChanges( config, edb, args)).opRdbStudentChange(config.dst);
        break;
    case "student-result": {
      LRep.usePool = true;
      config.grapherStart();
      resolver = LRep.makeLocalResolver(config);
      config.openRDBCluster();
      // The four report types run in parallel. Each gets its own copy of args, because
      // constructors consume their argument list. "$type" in dst is replaced literally, so
      // "r/$type.html" becomes "r/leave.html" for that type.
      Arrays.asList(new String[]{"graduate","leave","evaluation","enter"}).stream().parallel().forEach((String type)-> {
        try {
          (new StudentResultStat( config, edb, new ArrayList(args), type)).opRdbStudentResult(resolver,config.dst.replaceAll(Pattern.quote("$type"),Matcher.quoteReplacement(type)));
        }
        catch(Exception ex) {
          System.err.println(ex);
        }
      });
      // Waits for the worker tasks before stopping the grapher and closing the cluster they use.
      config.waitForWorkers();
      config.grapherTerminate();
      config.closeRDBCluster();
      break;
    }
      // Same setup as student-result, with a single "enter" run and the plain dst path.
      case "make-data-for-IR-consortium": {
        LRep.usePool = true;
        config.grapherStart();
        resolver = LRep.makeLocalResolver(config);
        config.openRDBCluster();
        try {
          (new IRConsortium(config,edb,new ArrayList(args), "enter")).opMakeDataForIRConsortium(resolver, config.dst);
        } catch(Exception ex) {
          System.err.println(ex);
        }
        config.waitForWorkers();
        config.grapherTerminate();
        config.closeRDBCluster();
        break;
      }
      // Same setup again, for the SANichia export, also in "enter" mode.
      case "make-data-for-Nichia": {
        LRep.usePool = true;
        config.grapherStart();
        resolver = LRep.makeLocalResolver(config);
        config.openRDBCluster();
        try {
          SANichia ds =  new SANichia( config, edb, new ArrayList(args), "enter");
          ds.opMakeDataForNichia(resolver, config.dst);
        } catch(Exception ex) {
          System.err.println(ex);
        }
        config.waitForWorkers();
        config.grapherTerminate();
        config.closeRDBCluster();
        break;
      }
      // The remaining ops are single calls. Only subject-result starts and stops the grapher
      // around its work.
      case "teacher-result": LRep.usePool = true; (new TeacherResultStat( config, edb, args)).opRdbTeacherResult(config.dst); break;
      case "subject-result": LRep.usePool = true; config.grapherStart(); (new SubjectResultStat( config, edb, args)).opRdbSubjectResult(config.dst); config.grapherTerminate(); break;
      case "make-subject-result-data": LRep.usePool = true; (new SubjectResultStat( config, edb, args)).opMakeSubjectResultData(config.dst);  break;
      case "make-result-student-subject": opMakeResultStudentSubject(config,config.createReader(config.src), args); break;
      case "rdb-student-status":opRdbStudentStatus(config, config.createReader(config.src), config.createWriter(config.dst), args); break;
      case "rdb-subject-taker":opRdbSubjectTaker(config, config.createReader(config.src)); break;
      case "rdb-timetable-taker":opRdbTimetableTaker(config, config.createReader(config.src)); break;
      case "rdb-student-classify": opRdbClassifyStudent(config, args); break;
      case "rdb-student-classify-result": opRdbClassifyResult(config, config.createReader(config.src), args); break;
      case "make-staff-name-list": opMakeStaffNameList(config, config.createReader(config.src),args); break;
      case "make-student-state": LRep.usePool = true;
        StudentState.makeRdbTable(config, args);
        break;
      case "gather-subject-class":
        // A writer is created only when dst is set; gatherSubjectClass skips writing the merged
        // array when it gets null.
        gatherSubjectClass(config,config.createReader(config.src),
                           config.dst != null ? config.createWriter(config.dst) : null,
                           args);
        break;
      case "rdb-birthdate":opRdbBirthdate(config, config.src, args); break;
      case "student-change-to-equivalent-id":opRdbStudentChangeToEquivalentID(config,args); break;
      default:
        System.err.println("ERROR: Unknown Op: " + op);
        break;
    }
    } finally {
      LRep.upool.terminate(true);
    }
  }
  /**
   * src is a file path, not a reader. One worker per listed person registers a birthdate, and all
   * registrations are flushed to the database after every worker has finished.
   */
  private void opRdbBirthdate(Config config, String src, List<String> args)
    throws UTLFException, IOException, SQLException {
    UTLF utlf = new UTLF(new File(src));
    // Returns at once when the cluster cannot be opened.
    if(config.openRDBCluster() == null) return;
    utlf_resolver = config.makeUTLFResolverLR(config,0);
    List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err,256,1024,list.size());
    tprog.begin();
    for(UReference ur: list) {
      config.startWorker((new BirthdateRegister(ur.toUTLFId()))::execute,config);
      tprog.incrementAndGet();
    }
    config.waitForWorkers();
    Birthdate.flushToRDB(config.getRDBCluster());
    tprog.end();
    config.closeRDBCluster();
  }
  /**
   * One task per person id; it reads birthdate, sex and title from the resolved record.
   */
  private class BirthdateRegister {
    UTLFId pid;
    BirthdateRegister(UTLFId id) {
      pid = id;
    }
    public void execute(Config mgr) {
      try {
        UTLF utlf = utlf_resolver.resolve(pid,1);
        if(utlf == null) {
          System.err.println("Cannot get UTLF: " + pid);
          return;
        }
        UDict dict = utlf.getContentDict();
        if(dict == null) return;
        UDate date = dict.getNodeObject(UDate.class, Person.Path_Birthdate);
        // A missing birthdate, or one in year 1900, is replaced by a freshly constructed UDate
        // before registration.
        if(date == null || date.year() == 1900) date = new UDate();
        Birthdate.registerToRDB(mgr.getRDBCluster(),date,pid,
                                dict.getText(Person.Path_Sex,""),
                                utlf.getTitle());
      }
      catch(UTLFException|IOException|SQLException ex) {
        System.err.println(ex);
      }
    }
  }

  /**
   * Splits one student's result record into one UTLF per subject. The student code comes from the
   * first local-id part. enDict groups the result objects by 科目コード, and each group is saved under
   * topDir at the path derived from its new id.
   */
  private void makeRSS(Config cfg,UTLFId resultid, TaskWorkers saver) {
    try {
      StudentResult.StudentSubject rss = new StudentResult.StudentSubject();
      String student_code = new StudentResult().getLocalId(resultid)[0];
      UTLF u_result = utlf_resolver.resolve(resultid);
      if(u_result == null) return;
      UDict dict = (new UArray(u_result.getObjectList())).enDict(new UPath("科目コード"));
      for(String subject_code: dict.getKeySet()) {
        UTLFId rssid = rss.createId(student_code,subject_code);
        UTLF u = new UTLF();
        u.setID(rssid);
        UObject uo = dict.getObject(subject_code);
        // A dict group becomes the content dict and an array group the content array. Any other
        // object type is reported, and the UTLF is then saved with no content.
        if(uo.isDict()) u.setContentDict(uo.asDict());
        else if(uo.isArray()) u.setContentArray(uo.asArray());
        else System.err.println("Unexpected Object Class : " + uo.getClass());
        // The save task creates missing parent directories first, since subject files land in
        // per-student directories.
        saver.startWorker((file, utlf)->{
            File parent = file.getParentFile();
            if(parent != null && !parent.exists()) parent.mkdirs();
            UTLFFactory.save(file,utlf);
          },
          new File(cfg.topDir,rss.getLocalFileRelativeTop(rssid).toString()),u);
      }
    }
    catch(UTLFException|IOException ex) {
      System.err.println(ex);
    }
  }
  /**
   * Splits every listed result record with its own 32-thread save pool. Config workers are awaited
   * first, because they are the ones queuing saves; only then is the saver awaited.
   */
  private void opMakeResultStudentSubject(Config config, Reader reader, List<String> args)
    throws UTLFException, IOException {
    UTLF u_list = new UTLF(reader);
    List<UReference> list = u_list.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err,256,1024,list.size());
    utlf_resolver = config.makeUTLFResolverLR(config,0);
    TaskWorkers saver = new TaskWorkers(32);
    saver.setTaskQueueSize(8192);
    tprog.begin();
    for(UReference ur: list) {
      config.startWorker(this::makeRSS,config,ur.toUTLFId(),saver);
      tprog.incrementAndGet();
    }
    config.waitForWorkers();
    saver.waitForWorkers();
    tprog.end();
  }
  /**
   * Rebuilds the equivalent-id pairs from every change record that has both an old and a new sid.
   * Entries with this op's note are deleted first, then one registration task runs per pair.
   */
  private void opRdbStudentChangeToEquivalentID(Config config, List<String> args)
    throws UTLFException, IOException, SQLException {
    if(config.openRDBCluster() == null) return;
    utlf_resolver = config.makeUTLFResolverLR(config,0);
    EquivalentID.deleteByNote(config.getRDBCluster(),EQ_Note_StudentChange);
    List<List<String>> l_records
      = config.getRDBCluster()
      .select(new PgRDB.Fields(StudentChange.C_o_sid, StudentChange.C_n_sid),
              new PgRDB.From(StudentChange.t_change),
              new PgRDB.Where(StudentChange.C_o_sid.neq(""),StudentChange.C_n_sid.neq("")));
    TextProgress tprog = new TextProgress(System.err,256,1024,l_records.size());
    tprog.begin();
    for(List<String> res: l_records) {
      UTLFId o = new UTLFId(res.get(0));
      UTLFId n = new UTLFId(res.get(1));
      // A change that keeps the same sid gives no pair.
      if(o.equals(n)) continue; // IGNORE SAME ID
      UTLFId id1 = o, id2 = n;
      // Orders each pair so that (B, A) registers the same way as (A, B): o = B and n = A becomes
      // id1 = A, id2 = B.
      if(id1.compareTo(id2) > 0) { id1 = n; id2 = o; }
      config.startWorker((new EquivalentID.RegisterIDTask(utlf_resolver,id1,id2,EQ_Note_StudentChange))::regist,config);
      tprog.incrementAndGet();

    }
    config.waitForWorkers();
    tprog.end();
    config.closeRDBCluster();
  }

  //======================================
  // ByOrganizationClassifier
  //======================================
  abstract static class ByOrganizationClassifier<T> {
    /**
     * Base for organisation-tree reports. create_faculties calls the subclass's create_faculty,
     * which can use create_departments, then create_dept, then create_courses and create_course.
     * Each level duplicates the incoming condition before narrowing it, so sibling calls never
     * share added terms.
     */
    Config config;
    List<String> rargs = new ArrayList();
    EDB         edb;
    EdbPrint ep_null;// make ep2 null

    /**
     * Filled from the -hierarchy file, one specifier per listed dict.
     */
    List<OrganizationSpecifier<T>> organizationSpecifiers = new ArrayList();
    List<UDict> hierarchyDict = null;
    UDict facultyDict = null;
    UDict facultyClassDict = null;
    UDict departmentDict = null;
    UDict divisionDict = null;
    /**
     * Faculty id to faculty class, built from keys present in both the -faculty and -faculty-class
     * dicts.
     */
    HashMap<String,String> m_org_id2class = new HashMap();

    AtomicInteger graph_index = new AtomicInteger(0);

    /**
     * Consumes args. Known options take the next argument as a file. Unknown options, and options
     * given last with no value, are passed to rargs with the other positional arguments. For
     * example ["-faculty", "f.utlf", "2023-04"] loads facultyDict and leaves rargs = ["2023-04"].
     */
    ByOrganizationClassifier(Config conf, EDB ec, List<String> args) throws UTLFException, IOException {
      config = conf; edb = ec;
      while(!args.isEmpty()) {
        String arg = args.remove(0);
        if(arg.startsWith("-")) {
          if("-hierarchy".equals(arg) && args.size()>0) {
            hierarchyDict = (new UTLF(new File(args.remove(0)))).getObjectList(UDict.class);
            for(UDict dict: hierarchyDict) {
              organizationSpecifiers.add(new OrganizationSpecifier(null,dict));
            }
          }
          else if("-faculty".equals(arg) && args.size()>0) {
            facultyDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-faculty-class".equals(arg) && args.size()>0) {
            facultyClassDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-department".equals(arg) && args.size()>0) {
            departmentDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-division".equals(arg) && args.size()>0) {
            divisionDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          } else rargs.add(arg);
        } else rargs.add(arg);
      }
      // Only keys with a non-empty class are mapped. Faculty ids come from facultyDict values, not
      // from its keys.
      if(facultyDict != null && facultyClassDict != null) {
        for(String kn: facultyDict.getSortedKeyList()) {
          String fac_id = facultyDict.getText(new UPath(kn),"");
          String fac_class = facultyClassDict.getText(new UPath(kn),"");
          if(TextUtility.textIsValid(fac_class))
            m_org_id2class.put(fac_id,fac_class);
        }
      }
      ep_null = EdbPrint.getInstance(edb,"STANDARD",
        EdbDoc.getInstance(edb, new Page.MyHTML(), IOUtility.openPrintWriter(null)));
    }
    /**
     * Shortens a "|"-joined name against a parent name. With name "A|B|C" and uname "A", the
     * prefix is cut off to give "B|C". With uname "X|B", the parts of uname are removed to give
     * "A|C". A name without "|" is returned unchanged.
     */
    String shrinkOrganizationName(String name, String uname) {
      if(TextUtility.textIsValid(uname) && name.startsWith(uname + "|"))
        return name.substring((uname + "|").length());
      String[] names = name.split(Pattern.quote("|"));
      if(names != null && names.length > 1) {
        ArrayList<String> list = new ArrayList(Arrays.asList(names));
        if(TextUtility.textIsValid(uname)) {
          String[] unames = uname.split(Pattern.quote("|"));
          if(unames != null) for(String un: unames) list.remove(un);
        }
        StringBuilder sb = new StringBuilder();
        for(String n: list) {
          if(sb.length()>0) sb.append("|");  sb.append(n);
        }
        name = sb.toString();
      }
      return name;
    }
    /**
     * The HTML cell shows the shortened name indented by layer steps. The spreadsheet cell keeps
     * the full name, so spreadsheet rows stay unambiguous.
     */
    EdbDoc.Container createOrganizationCell(int layer, String name, String uname) {
      EdbDoc.Container cons = new EdbDoc.Container();
      String orgn = shrinkOrganizationName(name,uname);
      EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Left);
      for(int l=0; l<layer; l++) th.add(new HTML.RawText("&nbsp;&nbsp;&nbsp;"));
      th.addText(orgn);
      cons.add(EP2.limitHTML(th));
      cons.add(EP2.limitUSS(EdbDoc.createCell(EdbDoc.CellType.Header).addText(name)));
      return cons;
    }

    abstract EdbDoc.Container create_faculty(String fac_id, UDict deptDict,PgRDB.Where condition)
      throws UTLFException, IOException, SQLException;
    /**
     * Lists faculties in facultyDict key order first, each with the department dict stored under
     * the same key. Faculties found in the database but missing from the dict follow in database
     * order with no department dict.
     */
    EdbDoc.Container create_faculties(PgRDB.Where condition)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container  = new EdbDoc.Container();
      List<String> faculties
        = config.getRDBCluster().select1(new PgRDB.Fields(StudentState.C_faculty),
                                         new PgRDB.From(StudentState.t_state),
                                         condition,
                                         new PgRDB.GroupBy(StudentState.C_faculty),
                                         new PgRDB.OrderBy(StudentState.C_faculty));
      if(facultyDict != null) {
        for(String kn: facultyDict.getSortedKeyList()) {
          String fac_id = facultyDict.getText(new UPath(kn),"");
          if(faculties.contains(fac_id)) {
            container.add(create_faculty(fac_id, departmentDict.getDict(new UPath(kn)), condition));
            faculties.remove(fac_id);
          }
        }
      }
      for(String fac_id: faculties) {
        container.add(create_faculty(fac_id, null, condition));
      }
      return container;
    }
    abstract EdbDoc.Container create_dept(String fac_id, String dept_id, Set<String> dept_ids,PgRDB.Where condition)
      throws UTLFException, IOException, SQLException;
    EdbDoc.Container create_departments(String fac_id, UDict deptDict,PgRDB.Where condition)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container  = new EdbDoc.Container();
      // Duplicated so that the faculty filter does not leak into the caller's condition.
      condition = condition.duplicate().append(StudentState.C_faculty.eq(fac_id));
      List<String> depts
        = config.getRDBCluster().select1(new PgRDB.Fields(StudentState.C_dept),
                                         new PgRDB.From(StudentState.t_state),
                                         condition,
                                         new PgRDB.GroupBy(StudentState.C_dept),
                                         new PgRDB.OrderBy(StudentState.C_dept));
      if(deptDict != null) {
        ArrayList<String> l_printed = new ArrayList();
        for(String kn: deptDict.getSortedKeyList()) {
          UObject uo = deptDict.getObject(new UPath(kn));
          // A dict entry groups several department ids into one row named by Name. Only members
          // present in the database are included, and the row is skipped when none is present.
          if(uo.isDict()) {
            UDict dDict = uo.asDict();
            String dept_id = dDict.getText(new UPath("Name"),"");
            HashSet<String> s_id = new HashSet();
            for(UString ids: dDict.getObjectList(UString.class,new UPath("Member"))) {
              String id = ids.getText();
              if(depts.contains(ids.getText())) s_id.add(id);
            }
            if(!s_id.isEmpty()) {
              container.add(create_dept(fac_id, dept_id, s_id, condition));
              l_printed.addAll(s_id);
            }
          } else {
            String dept_id = uo.getText();
            if(depts.contains(dept_id)) {
              container.add(create_dept(fac_id, dept_id, new HashSet(Arrays.asList(new String[]{dept_id})), condition));
              l_printed.add(dept_id);
            }
          }
        }
        // Removing the printed ids leaves the unlisted departments, which are printed afterwards
        // in database order.
        depts.removeAll(l_printed);
      }
      for(String dept_id: depts) {
        container.add(create_dept(fac_id, dept_id, new HashSet(Arrays.asList(new String[]{dept_id})), condition));
      }
      return container;
    }
    /**
     * The base version returns null; NumberOfStudents overrides it to build course rows.
     */
    EdbDoc.Container create_course(String dept_id, String course_id, Set<String> course_ids, PgRDB.Where condition)
      throws UTLFException, IOException, SQLException {
      return null;
    }
    /**
     * Same grouping as create_departments, applied to the division column.
     */
    EdbDoc.Container create_courses(String fac_id, String dept_id, UDict courseDict, PgRDB.Where condition)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container  = new EdbDoc.Container();
      condition = condition.duplicate().append(StudentState.C_faculty.eq(fac_id));
      List<String> courses
        = config.getRDBCluster().select1(new PgRDB.Fields(StudentState.C_div),
                                         new PgRDB.From(StudentState.t_state),
                                         condition,
                                         new PgRDB.GroupBy(StudentState.C_div),
                                         new PgRDB.OrderBy(StudentState.C_div));
      // Nothing is printed when there are no divisions, or only a single blank one, so departments
      // without courses get no empty sub-rows.
      if(courses.isEmpty()) return container;
      else if(courses.size() == 1  && !TextUtility.textIsValid(courses.get(0))) return container;
      if(courseDict != null) {
        ArrayList<String> l_printed = new ArrayList();
        for(String kn: courseDict.getSortedKeyList()) {
          UObject uo = courseDict.getObject(new UPath(kn));
          if(uo.isDict()) {
            UDict dDict = uo.asDict();
            String course_id = dDict.getText(new UPath("Name"),"");
            HashSet<String> s_id = new HashSet();
            for(UString ids: dDict.getObjectList(UString.class,new UPath("Member"))) {
              String id = ids.getText();
              if(courses.contains(ids.getText())) s_id.add(id);
            }
            if(!s_id.isEmpty()) {
              container.add(create_course(dept_id, course_id, s_id, condition));
              l_printed.addAll(s_id);
            }
          } else {
            String course_id = uo.getText();
            if(courses.contains(course_id)) {
              container.add(create_course(dept_id, course_id, new HashSet(Arrays.asList(new String[]{course_id})), condition));
              l_printed.add(course_id);
            }
          }
        }
        courses.removeAll(l_printed);
      }
      for(String course_id: courses) {
        container.add(create_course(dept_id, course_id, new HashSet(Arrays.asList(new String[]{course_id})), condition));
      }
      return container;
    }
    /**
     * Selects state rows valid on the date, inclusive at both ends.
     */
    PgRDB.Where makeStateCondition(String date) {
      return new PgRDB.Where(
                             StudentState.C_begin.leq(date),
                             StudentState.C_end.geq(date)
                             );
    }
    /**
     * Overlap test. A state from 2023-01-01 to 2023-05-31 matches the range 2023-04-00 to
     * 2024-03-99.
     */
    PgRDB.Where makeStateCondition(String from, String to) {
      return new PgRDB.Where(
                             StudentState.C_begin.leq(to),
                             StudentState.C_end.geq(from)
                             );
    }
  }

  //======================================
  // CLASS NumberOfStudents
  //======================================
  class NumberOfStudents extends ByOrganizationClassifier<Object> {
    /**
     * targetDate is set by printTable_NumberOfStudents before any row is built, and
     * createNoS_value and the create_* overrides read it. dateYM is the year-month argument.
     */
    String targetDate;
    String presentDate = Page.getPresentDay().toString();
    String dateYM;
    /**
     * Any non-option argument becomes dateYM and clears isPresent; if several are given, the last
     * one wins.
     */
    NumberOfStudents(Config conf, EDB ec, List<String> args) throws UTLFException, IOException {
      super(conf,ec,args);
      isPresent = true;
      while(!rargs.isEmpty()) {
        String arg = rargs.remove(0);
        if(arg.startsWith("-")) {
          System.err.println("Unknown option: " + arg);
        } else {
          dateYM = arg;
          isPresent = false;
        }
      }
    }
    /**
     * Appends to the given Where itself, so callers pass a duplicate. The student must also be
     * enrolled on the date: enter on or before it and leave on or after it.
     */
    PgRDB.Where addStateCondition(PgRDB.Where where,String date) {
      return where.append(StudentState.C_begin.leq(date))
                  .append(StudentState.C_end.geq(date))
                  .append(StudentState.C_enter.leq(date))
                  .append(StudentState.C_leave.geq(date));
    }

    /**
     * The HTML cell shows the total with the female count in parentheses below, and stays blank
     * when num is 0. The spreadsheet gets three cells (total, male, female), each blank when zero.
     */
    private EdbDoc.Container createNoS_withSex(NoS nos) {
      EdbDoc.Container container  = new EdbDoc.Container();
      EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
      if(nos.num > 0) {
        cell.add(nos.num > 0 ? new EdbDoc.IntegerText(nos.num) : null);
        cell.add(EdbDoc.Text.NewLine);
        cell.add(EdbDoc.createBlock(EdbDoc.TextSize.p90).fgc("#800000")
                 .add(new EdbDoc.Text("("),
                      new EdbDoc.IntegerText(nos.female),
                      new EdbDoc.Text(")")));
      }
      container.add(EP2.limitHTML(cell));
      container.add(EP2.limitUSS(new EdbDoc.Container(
                                                          EdbDoc.createCell(EdbDoc.TextAlign.Right).add(nos.num > 0 ? new EdbDoc.IntegerText(nos.num) : null),
                                                          EdbDoc.createCell(EdbDoc.TextAlign.Right).add(nos.male > 0 ? new EdbDoc.IntegerText(nos.male) : null),
                                                          EdbDoc.createCell(EdbDoc.TextAlign.Right).add(nos.female > 0 ? new EdbDoc.IntegerText(nos.female) : null)
                                                          )));
      return container;
    }
    /**
     * Head counts for one condition: num is the total, and male and female come from the two sex
     * labels.
     */
    class NoS {
      int num = 0;
      int male = 0;
      int female = 0;
      boolean isNobody() { return num == 0; }
    }
    /**
     * Counts per sex with one grouped query. num sums every group, so rows with another or an
     * empty sex add to num only.
     */
    private NoS countNoS(PgRDB.Where state_condition)
      throws UTLFException, IOException, SQLException  {
      NoS nos = new NoS();
      List<List<String>> l_values
        = config.getRDBCluster().select(
                                        new PgRDB.Fields(StudentState.C_sex,new PgRDB.Column("count(*)")),
                                        new PgRDB.From(StudentState.t_state),
                                        state_condition,
                                        new PgRDB.GroupBy(StudentState.C_sex));
      for(List<String> res: l_values) {
        String sex = res.get(0);
        int n = TextUtility.textToInteger(res.get(1));
        nos.num += n;
        switch(sex) {
        case "男性": nos.male = n; break;
        case "女性": nos.female = n; break;
        }
      }
      return nos;
    }
    private EdbDoc.Container createNoS(NoS nos) {
      return createNoS_withSex(nos);
    }
    private EdbDoc.Container createNoS(PgRDB.Where state_condition)
      throws UTLFException, IOException, SQLException {
      NoS nos = countNoS(state_condition);
      return createNoS(nos);
    }
    /**
     * Footnote saying that the parenthesised figure is the female count, included in the total.
     */
    private EdbDoc.Content create_notice() {
      return EP2.limitHTML(EdbDoc.createDefinitionDescription()
                           .add(new EdbDoc.RawText("(&nbsp;&nbsp;)"),
                                new EdbDoc.Text("は女子学生数で内数．"))
                           .enclosedBy(EdbDoc.CT.DefinitionList));
    }
    /**
     * One HTML header cell, but three spreadsheet header cells (u, u:男, u:女), matching the three
     * spreadsheet cells of each count.
     */
    private EdbDoc.Content createNoS_header_withSex(String h, String u) {
      EdbDoc.Container container = new EdbDoc.Container();
      container.add(EP2.limitHTML(EP2.create_cell(h)));
      container.add(EP2.limitUSS(new EdbDoc.Container(
                                                          EP2.create_cell(u),
                                                          EP2.create_cell(u+":男"),
                                                          EP2.create_cell(u+":女")
                                                          )));
      return container;
    }
    /**
     * The two HTML header rows have 組織名, 学生数 and 非正規 spanning both rows. 正規学生 spans 7 columns and
     * 留学生 spans 6.
     */
    private EdbDoc.Container createNoS_header() {
      EdbDoc.Container container = new EdbDoc.Container();
      container.add(EP2.limitHTML(EdbDoc.createTableRow()
                                  .add(EdbDoc.createCell(2,1,"組織名",EdbDoc.CellType.Header),
                                       EdbDoc.createCell(2,1,"学生数",EdbDoc.CellType.Header),
                                       EdbDoc.createCell(1,7,EdbDoc.CellType.Header).addText("正規学生"),
                                       EdbDoc.createCell(2,1,EdbDoc.CellType.Header).addText("非正規\n学生"),
                                       EdbDoc.createCell(1,6,EdbDoc.CellType.Header).addText("留学生")
                                       )));
      EdbDoc.Container row = EdbDoc.createTableRow();
      // The second HTML row fills those spans: 6 years and 合計 under 正規学生, then 6 abroad cells
      // under 留学生.
      for(int y=1; y<=6; y++) {
        row.add(createNoS_header_withSex(y+"年",y+"年"));
      }
      row.add(createNoS_header_withSex("合計","合計"));
      row.add(createNoS_header_withSex("国費","留:国費"));
      row.add(createNoS_header_withSex("政府","留:政府"));
      row.add(createNoS_header_withSex("私費","留:私費"));
      row.add(createNoS_header_withSex("短期","留:短期"));
      row.add(createNoS_header_withSex("その他","留:その他"));
      row.add(createNoS_header_withSex("合計","留:合計"));
      container.add(EP2.limitHTML(row));
      // The spreadsheet uses one header row in value order, with 非正規学生 placed between 合計 and the
      // abroad columns.
      row = EdbDoc.createTableRow();
      row.add(EP2.create_cell("組織名"),
              createNoS_header_withSex("学生数","学生数"));
      for(int y=1; y<=6; y++) {
        row.add(createNoS_header_withSex(y+"年",y+"年"));
      }
      row.add(createNoS_header_withSex("合計","合計"));
      row.add(createNoS_header_withSex("非正規学生","非正規学生"));
      row.add(createNoS_header_withSex("国費","留:国費"));
      row.add(createNoS_header_withSex("政府","留:政府"));
      row.add(createNoS_header_withSex("私費","留:私費"));
      row.add(createNoS_header_withSex("短期","留:短期"));
      row.add(createNoS_header_withSex("その他","留:その他"));
      row.add(createNoS_header_withSex("合計","留:合計"));
      container.add(EP2.limitUSS(row));
      return container;
    }
    /**
     * Emits 14 count groups in header order: years 1 to 6, the regular total, non-regular, five
     * abroad categories and the abroad total. Empty NoS cells take the place of skipped queries,
     * so every row has the same width.
     */
    private EdbDoc.Container createNoS_value(PgRDB.Where state_condition, NoS nos_all)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container = new EdbDoc.Container();
      PgRDB.Where regular_condition
        = addStateCondition(state_condition.duplicate(),targetDate)
        .append(StudentState.C_regular.eq("正規学生"));
      NoS regular_nos = countNoS(regular_condition);
      // With no regular students, six blank cells replace six year queries.
      if(!regular_nos.isNobody()) {
        for(int y=1; y<=6; y++) {
          container.add(createNoS(regular_condition.duplicate().append(StudentState.C_year.eq(y))));
        }
      } else {
        for(int y=1; y<=6; y++) {
          container.add(createNoS_withSex(new NoS()));
        }
      }
      container.add(createNoS(regular_nos));
      PgRDB.Where condition = addStateCondition(state_condition.duplicate(),targetDate);
      // The non-regular count is queried only when the totals differ. Equal totals leave nobody
      // outside 正規学生.
      if(nos_all.num != regular_nos.num) {
        container.add(createNoS(condition.duplicate().append(StudentState.C_regular.eq("非正規学生"))));
      } else {
        container.add(createNoS_withSex(new NoS()));
      }

      // Foreign students are those with a non-empty abroad field. The categories are chosen by
      // prefix match, for example ^私費.* for 私費.
      NoS abroad_nos = countNoS(condition.duplicate().append(StudentState.C_abroad.neq("")));
      if(!abroad_nos.isNobody()) {
        container.add(createNoS(condition.duplicate().append(StudentState.C_abroad.matches("^国費.*$"))));
        container.add(createNoS(condition.duplicate().append(StudentState.C_abroad.matches("^政府派遣.*$"))));
        container.add(createNoS(condition.duplicate().append(StudentState.C_abroad.matches("^私費.*$"))));
        container.add(createNoS(condition.duplicate().append(StudentState.C_abroad.matches("^短期.*$"))));
        container.add(createNoS(condition.duplicate().append(StudentState.C_abroad.matches("^その他.*$"))));
      } else {
        container.add(createNoS_withSex(new NoS()));
        container.add(createNoS_withSex(new NoS()));
        container.add(createNoS_withSex(new NoS()));
        container.add(createNoS_withSex(new NoS()));
        container.add(createNoS_withSex(new NoS()));
      }
      container.add(createNoS(abroad_nos));
      return container;
    }
    @Override
    EdbDoc.Container create_course(String dept_id, String course_id, Set<String> course_ids, PgRDB.Where state_condition)
      throws UTLFException, IOException, SQLException {
      // Narrows to the course's division ids. The row is indented three levels and shortened
      // against the department name.
      PgRDB.Where state_condition2
        = state_condition.duplicate().append(StudentState.C_div.in(course_ids));
      NoS nos = countNoS(addStateCondition(state_condition2.duplicate(),targetDate));
      EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p90,new HTML.Attr("padding","1px"));
      row.add(createOrganizationCell(3, course_id, dept_id));
      row.add(createNoS(nos));
      row.add(createNoS_value(state_condition2,nos));
      return row;
    }
    /**
     * Adds a department row indented two levels, followed by its course rows. No course dict is
     * passed, so courses appear in database order.
     */
    @Override
    EdbDoc.Container create_dept(String fac_id, String dept_id, Set<String> dept_ids,PgRDB.Where state_condition)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container  = new EdbDoc.Container();
      PgRDB.Where state_condition2
        = state_condition.duplicate().append(StudentState.C_dept.in(dept_ids));
      NoS nos = countNoS(addStateCondition(state_condition2.duplicate(),targetDate));
      EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p90,new HTML.Attr("padding","1px"));
      row.add(createOrganizationCell(2, dept_id, fac_id));
      row.add(createNoS(nos));
      row.add(createNoS_value(state_condition2,nos));
      container.add(row);
      container.add(create_courses(fac_id,dept_id,null,state_condition2));
      return container;
    }
    /**
     * Adds a grey faculty row, followed by its departments, both narrowed to this faculty.
     */
    @Override
    EdbDoc.Container create_faculty(String fac_id, UDict deptDict, PgRDB.Where condition)
      throws UTLFException, IOException, SQLException {
      EdbDoc.Container container  = new EdbDoc.Container();
      PgRDB.Where state_condition2 = condition.duplicate().append(StudentState.C_faculty.eq(fac_id));
      NoS nos = countNoS(addStateCondition(state_condition2.duplicate(),targetDate));
      EdbDoc.Container row = EdbDoc.createTableRow().bgc("#f0f0f0");
      row.add(createOrganizationCell(1, fac_id, null));
      row.add(createNoS(nos));
      row.add(createNoS_value(state_condition2,nos));
      container.add(row);
      container.add(create_departments(fac_id, deptDict, state_condition2));
      return container;
    }

    /**
     * Sets targetDate before building anything, because every count below reads it.
     */
    private void printTable_NumberOfStudents(EP2 ep2, String date)
      throws UTLFException, IOException, SQLException {
      targetDate = date;
      // Restricts to the rows flagged as latest and valid on the date, so superseded rows are not
      // counted.
      PgRDB.Where state_condition
        = makeStateCondition(targetDate)
        .append(StudentState.C_latest.isTrue());
      // The heading and caution box go to HTML only. The previous mode is restored so that the
      // table goes to both outputs.
      EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.print(EdbDoc.createHeading(2,"学生数 (" + targetDate + ")"));
      ep2.puts("<div class=\"contents\">\n");
      ep2.print(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_cautionBox)
                .add(EdbDoc.createParagraph("現在数値のチェック中です．表中の数値は細かい点で間違っている可能性があります．")));
      ep2.restoreMode(oldmode);
      EdbDoc.Container table = EdbDoc.createTable(targetDate,EdbDoc.TextSize.p90,HTML.Style.Display_inline);
      table.add(createNoS_header().enclosedBy(EdbDoc.CT.TableHead));
      EdbDoc.Container body = EdbDoc.createTableBody();
      // Top row with totals for the whole organisation, built from the unnarrowed condition.
      NoS nos = countNoS(addStateCondition(state_condition.duplicate(),targetDate));
      EdbDoc.Container row  = EdbDoc.createTableRow().bgc("#f0f0f0");
      row.add(createOrganizationCell(0, "徳島大学", null));
      row.add(createNoS(nos));
      row.add(createNoS_value(state_condition,nos));
      body.add(row);
      body.add(create_faculties(state_condition));
      table.add(body);
      ep2.print(table);
      ep2.print(create_notice());
      oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.puts("</div>\n\n"); // contents
      ep2.restoreMode(oldmode);
    }

    /**
     * Writes the report through EP2 with a spreadsheet link. It prints one table for today when
     * isPresent is set, and otherwise tables for the 1st and 16th of dateYM.
     */
    private void opRdbStudentNumber(String dst)
      throws UTLFException, IOException, SQLException {
      config.openRDBCluster();
      System.err.println("\t" + new File(dst).getName());
      EP2 ep2 = new EP2(new File(dst).getParentFile(),new File(dst+".html").getName(),new File(dst).getName(),"../../../css/common.css");
      if(!ep2.open(edb)) return;
      ep2.makeGraphDir(new File(dst).getName() + "-graph");
      if(isPresent) {
        ep2.printOpening("在籍学生に関する情報 (" + presentDate + ")");
        ep2.print(ep2.createLinkToMedias(ep2.uss_file.getName()));
        printTable_NumberOfStudents(ep2, presentDate);
      } else {
        ep2.printOpening("在籍学生に関する情報 (" + dateYM + ")");
        ep2.print(ep2.createLinkToMedias(ep2.uss_file.getName()));
        int days = (int)ChronoUtility.ISO8601toDateTime(dateYM + "-01").toLocalDateTime()
          .range(ChronoField.DAY_OF_MONTH).getMaximum();
        // tables for the 1st and 16th of the month, up to today
        for(int d: new int[]{1,16}) {
          // Pads the day to two digits: 1 becomes "001" and then "01", and 16 becomes "0016" and
          // then "16".
          String dstr = "00" + d;
          if(dstr.length() > 2) dstr = dstr.substring(dstr.length()-2);
          String datestr = dateYM + "-" + dstr;
          // Dates after today are skipped, so early in the current month only the table for the
          // 1st is printed.
          if(datestr.compareTo(presentDate) <= 0)
            printTable_NumberOfStudents(ep2, datestr);
        }
      }
      ep2.printEnding();
      ep2.close();
      config.closeRDBCluster();
    }
  }

  //======================================
  // 異動
  //======================================
class StudentChanges extends ByOrganizationClassifier<Object> {
  /**
   * dateBegin and dateEnd are set by opRdbStudentChange before any row is built, and the create_*
   * overrides read them.
   */
  String dateBegin;
  String dateEnd;
  int year;

  /**
   * The year defaults to the first four characters of today's date; a positional argument replaces
   * it.
   */
  StudentChanges(Config conf, EDB ec, List<String> args) throws UTLFException, IOException {
    super(conf,ec,args);
    year = TextUtility.textToInteger(Page.getPresentDay().toString().substring(0,4));
    while(!rargs.isEmpty()) {
      String arg = rargs.remove(0);
      if(arg.startsWith("-")) {
        System.err.println("Unknown option: " + arg);
      } else {
        year = TextUtility.textToInteger(arg);
      }
    }
  }
  /**
   * Matches changes whose begin date falls within the range, inclusive at both ends.
   */
  PgRDB.Where makeChangeCondition(String from, String to) {
    return new PgRDB.Where(
                           StudentChange.C_begin.leq(to),
                           StudentChange.C_begin.geq(from)
                           );
  }

  /**
   * One report column: header text, an extra filter on change rows (null adds none), and an
   * optional footnote text.
   */
  class QueryColumn {
    String name;
    PgRDB.Condition condition;
    String description;
    QueryColumn(String n, PgRDB.Condition c, String d) {
      name = n; condition=c; description=d;
    }
  }
  /**
   * The first column counts all changes. The 出 and 入 columns tell the two sides of a transfer
   * apart by whether the record's sid equals the old or the new sid. 退学 matches any kind ending in
   * 退学.
   */
  private QueryColumn[] change_columns = {
    new QueryColumn("異動件数", null, ""),
    new QueryColumn("転学部\n(出)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_o_sid),
                                        StudentChange.C_kind.eq("転学部")),
                    "転出を計数．"),
    new QueryColumn("転学部\n(入)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_n_sid),
                                        StudentChange.C_kind.eq("転学部")),
                    "転入を計数．"),
    new QueryColumn("転学科\n(出)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_o_sid),
                                        StudentChange.C_kind.eq("転学科")),
                    "転出を計数"),
    new QueryColumn("転学科\n(入)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_n_sid),
                                        StudentChange.C_kind.eq("転学科")),
                    "転入を計数"),

    new QueryColumn("転研究科\n(出)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_o_sid),
                                        StudentChange.C_kind.eq("転研究科")),
                    "転出を計数"),
    new QueryColumn("転研究科\n(入)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_n_sid),
                                        StudentChange.C_kind.eq("転研究科")),
                    "転入を計数"),
    new QueryColumn("転専攻\n(出)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_o_sid),
                                        StudentChange.C_kind.eq("転専攻")),
                    "転出を計数"),
    new QueryColumn("転専攻\n(入)",
                    new PgRDB.Condition(StudentChange.C_sid.eq(StudentChange.C_n_sid),
                                        StudentChange.C_kind.eq("転専攻")),
                    "転入を計数"),

    new QueryColumn("転学", StudentChange.C_kind.eq("転学"), ""),
    new QueryColumn("休学", StudentChange.C_kind.eq("休学"), "休学延長等の件数も計数．"),
    new QueryColumn("復学", StudentChange.C_kind.eq("復学"), ""),
    new QueryColumn("退学", StudentChange.C_kind.matches("^.*退学$"), "「単位取得退学」を含む．"),
    new QueryColumn("除籍", StudentChange.C_kind.in(new String[]{"除籍","死亡"}), "「死亡」も含む．")
  };
  /**
   * Footnote markers are numbered only for columns with a description, in column order, so they
   * line up with create_tailer's list.
   */
  private EdbDoc.Content create_header() {
    EdbDoc.Container container = new EdbDoc.Container();
    EdbDoc.Container row = EdbDoc.createTableRow();
    row.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("組織名"));
    int n = 0;
    for(QueryColumn qc: change_columns) {
      EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.CellType.Header);
      cell.addText(qc.name);
      if(TextUtility.textIsValid(qc.description)) {
        cell.add(new HTML.Tag("sup").fgc("#0000c0").addText("(*" + ++n +")"));
      }
      row.add(cell);
    }
    container.add(EP2.limitHTML(row));
    EdbDoc.Container row1 = EdbDoc.createTableRow();
    row1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("組織名"));
    for(QueryColumn qc: change_columns) {
      row1.add(EP2.create_cell(qc.name));
    }
    container.add(EP2.limitUSS(row1));
    return container;
  }
  /**
   * Numbers the footnotes in the same order as create_header, so (*1) refers to the same column in
   * both.
   */
  private EdbDoc.Content create_tailer() {
    int n = 0;
    EdbDoc.Container ul = new EdbDoc.Container(EdbDoc.CT.UnorderedList,EdbDoc.TextSize.p90);
    for(QueryColumn qc: change_columns) {
      if(TextUtility.textIsValid(qc.description)) {
        ul.add(new EdbDoc.Container(EdbDoc.CT.ListItem)
               .add(new HTML.Tag("sup").fgc("#0000c0").addText("(*" + ++n +")"),
                    new EdbDoc.Text(qc.name.replaceAll("\\n","")),
                    new EdbDoc.Text(" … "),
                    new EdbDoc.Text(qc.description)
                    ));
      }
    }
    return EP2.limitHTML(ul);
  }
  /**
   * Runs the same per-column counts as createStudentChange and returns the first non-zero one in
   * column order, which is the all-changes count whenever that is non-zero. create_faculty uses it
   * to skip faculties with no changes.
   */
  private int countStudentChange(PgRDB.Where change_condition, PgRDB.Where state_condition)
    throws UTLFException, IOException, SQLException  {
    PgRDB.From from = new PgRDB.From(StudentChange.t_change);
    // The EXISTS clause ties each change to a state row with the same sid that meets the
    // organisation and period condition.
    state_condition = state_condition.duplicate().insert(0,StudentState.C_sid.eq(StudentChange.C_sid));
    change_condition = change_condition.duplicate().append(new PgRDB.Condition(
                                                                               new PgRDB.Exists(new PgRDB.From(StudentState.t_state),state_condition)
                                                                               ));
    int num = 0;
    for(QueryColumn qc: change_columns) {
      PgRDB.Where cond = change_condition.duplicate();
      if(qc.condition != null) cond.append(qc.condition);
      int n = config.getRDBCluster().count(from,cond);
      if(num== 0) num = n;
    }
    return num;
  }
  /**
   * Builds one right-aligned cell per column, blank when the count is 0.
   */
  private EdbDoc.Container createStudentChange(PgRDB.Where change_condition, PgRDB.Where state_condition)
    throws UTLFException, IOException, SQLException  {
    EdbDoc.Container container  = new EdbDoc.Container();
    PgRDB.From from = new PgRDB.From(StudentChange.t_change);
    state_condition = state_condition.duplicate().insert(0,StudentState.C_sid.eq(StudentChange.C_sid));
    change_condition = change_condition.duplicate().append(new PgRDB.Condition(
                                                                               new PgRDB.Exists(new PgRDB.From(StudentState.t_state),state_condition)
                                                                               ));
    int num = 0;
    for(QueryColumn qc: change_columns) {
      PgRDB.Where cond = change_condition.duplicate();
      if(qc.condition != null) cond.append(qc.condition);
      int n = config.getRDBCluster().count(from,cond);
      if(num== 0) num = n;
      container.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(n > 0 ? new EdbDoc.IntegerText(n) : null));
    }
    return container;
  }

  /**
   * A department row with no course rows beneath it.
   */
  @Override
  EdbDoc.Container create_dept(String fac_id, String dept_id, Set<String> dept_ids,PgRDB.Where state_condition)
    throws UTLFException, IOException, SQLException {
    PgRDB.Where state_condition2
      = state_condition.duplicate().append(StudentState.C_dept.in(dept_ids));
    EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p90,new HTML.Attr("padding","1px"));
    row.add(createOrganizationCell(2, dept_id, fac_id));
    row.add(createStudentChange(makeChangeCondition(dateBegin,dateEnd),state_condition2));
    return row;
  }
  /**
   * Faculties with no change in the year are left out entirely, departments included.
   */
  @Override
  EdbDoc.Container create_faculty(String fac_id, UDict deptDict, PgRDB.Where state_condition)
    throws UTLFException, IOException, SQLException {
    EdbDoc.Container container  = new EdbDoc.Container();
    PgRDB.Where state_condition2 = state_condition.duplicate().append(StudentState.C_faculty.eq(fac_id));
    int n = countStudentChange(makeChangeCondition(dateBegin,dateEnd),state_condition2);
    if(n == 0) return container;
    EdbDoc.Container row = EdbDoc.createTableRow().bgc("#f0f0f0");
    row.add(createOrganizationCell(1, fac_id, null));
    row.add(createStudentChange(makeChangeCondition(dateBegin,dateEnd),state_condition2));
    container.add(row);
    container.add(create_departments(fac_id, deptDict, state_condition2));
    return container;
  }

  private void opRdbStudentChange(String dst)
    throws UTLFException, IOException, SQLException {
    config.openRDBCluster();
    System.err.println("\t" + new File(dst).getName());
    EP2 ep2 = new EP2(new File(dst).getParentFile(),new File(dst+".html").getName(),new File(dst).getName(),"../../../css/common.css");
    if(!ep2.open(edb)) return;
    ep2.makeGraphDir(new File(dst).getName() + "-graph");
    ep2.printOpening("学生異動に関する情報 (" + year + "年度)");
    ep2.print(ep2.createLinkToMedias(ep2.uss_file.getName()));

    // Fiscal-year bounds compared as strings: "-04-00" sorts before any April day and "-03-99"
    // after any March day. Year 2023 therefore covers 2023-04-01 to 2024-03-31.
    dateBegin    = year + "-04-00";
    dateEnd      = (year + 1) + "-03-99";
    PgRDB.Where state_condition = makeStateCondition(dateBegin,dateEnd);
    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(2,"学生異動件数 (" + year + "年度)"));
    ep2.puts("<div class=\"contents\">\n");
    ep2.print(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_cautionBox)
                 .add(EdbDoc.createParagraph("現在作成中です．表中の数値は細かい点で間違っている可能性があります．")));
    ep2.print(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_infoBox)
              .add(EdbDoc.createParagraph("異動の発生年月日による計数を行っています．「休学」などの期間で示されるものも，開始年月日による計数です．")));
    ep2.restoreMode(oldmode);
    EdbDoc.Container table = EdbDoc.createTable(""+year,EdbDoc.TextSize.p90,HTML.Style.Display_inline);
    table.add(create_header().enclosedBy(EdbDoc.CT.TableHead));
    EdbDoc.Container body = EdbDoc.createTableBody();
    EdbDoc.Container row  = EdbDoc.createTableRow().bgc("#f0f0f0");
    row.add(createOrganizationCell(0, "徳島大学", null));
    row.add(createStudentChange(makeChangeCondition(dateBegin,dateEnd),state_condition));
    body.add(row);
    body.add(create_faculties(state_condition));
    table.add(body);
    ep2.print(table);
    ep2.print(create_tailer());

    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.puts("</div>\n\n"); // contents
    ep2.restoreMode(oldmode);

    ep2.printEnding();
    ep2.close();
    config.closeRDBCluster();
  }
}

  enum ClassifyMode { ENTER, EVAL, LEAVE, GRAD }

  //======================================
  // ByTeacherClassifier
  //======================================
  abstract static class ByTeacherClassifier {
    /**
     * Base for per-teacher reports. The constructor consumes -hierarchy, -faculty, -department and
     * -data-dir, and the rest goes to rargs.
     */
    Config config;
    List<String> rargs = new ArrayList();
    UTLFResolver resolver;
    EDB edb;
    EdbPrint ep_null;// make ep2 null
    
    class OSData {}
    List<OrganizationSpecifier<OSData>> organizationSpecifiers = new ArrayList();
    List<UDict> hierarchyDict = null;
    UDict facultyDict = null;
    UDict departmentDict = null;

    File dataDir; static final String GRAPH_DIR = "g";

    ByTeacherClassifier(Config conf, EDB ec, List<String> args) throws UTLFException, IOException {
      config = conf; edb = ec;
      while(!args.isEmpty()) {
        String arg = args.remove(0);
        if(arg.startsWith("-")) {
          if("-hierarchy".equals(arg) && args.size()>0) {
            hierarchyDict = (new UTLF(new File(args.remove(0)))).getObjectList(UDict.class);
            for(UDict dict: hierarchyDict) {
              organizationSpecifiers.add(new OrganizationSpecifier(null,dict));
            }
          }
          else if("-faculty".equals(arg) && args.size()>0) {
            facultyDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-department".equals(arg) && args.size()>0) {
            departmentDict = (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-data-dir".equals(arg) && args.size()>0) {
            dataDir = new File(args.remove(0));
          }
          else rargs.add(arg);
        } else rargs.add(arg);
      }
      ep_null = EdbPrint.getInstance(edb, "STANDARD",
        EdbDoc.getInstance(edb, new Page.MyHTML(), IOUtility.openPrintWriter(null)));
    }
    /**
     * Same shortening as shrinkOrganizationName: cut off a "uname|" prefix, or else remove uname's
     * parts from name's parts.
     */
    String shrinkTeacherName(String name, String uname) {
      if(TextUtility.textIsValid(uname) && name.startsWith(uname + "|"))
        return name.substring((uname + "|").length());
      String[] names = name.split(Pattern.quote("|"));
      if(names != null && names.length > 1) {
        ArrayList<String> list = new ArrayList(Arrays.asList(names));
        if(TextUtility.textIsValid(uname)) {
          String[] unames = uname.split(Pattern.quote("|"));
          if(unames != null) for(String un: unames) list.remove(un);
        }
        StringBuilder sb = new StringBuilder();
        for(String n: list) {
          if(sb.length()>0) sb.append("|");  sb.append(n);
        }
        name = sb.toString();
      }
      return name;
    }
    /**
     * Six header cells: 職員番号, 職名, the given name, reading, 所属 and 係・講座. With a null pdict, every
     * cell except the name gets null text.
     */
    EdbDoc.Container createTeacherCell(String name, UDict pdict) {
      EdbDoc.Container con = new EdbDoc.Container();
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(pdict == null ? null : pdict.getText(new UPath("職員番号"),"")));
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(pdict == null ? null : pdict.getText(new UPath("職名"),"")));
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(name));
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(pdict == null ? null : pdict.getText(PersonnelBook.Path_NamePr,"")));
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(pdict == null ? null : pdict.getText(new UPath("所属"),"")));
      con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(pdict == null ? null : pdict.getText(new UPath("係・講座"),"")));
      return con;
    }

    /**
     * Selects state rows valid on the date, inclusive at both ends.
     */
    PgRDB.Where makeStateCondition(String date) {
      return new PgRDB.Where(
                             StudentState.C_begin.leq(date),
                             StudentState.C_end.geq(date)
                             );
    }
    PgRDB.Where makeStateCondition(String from, String to) {
      return new PgRDB.Where(
                             StudentState.C_begin.leq(to),
                             StudentState.C_end.geq(from)
                             );
    }
  }
  abstract static class BySubjectClassifier {
    /**
     * Base for per-subject reports, sharing the option parsing pattern of the other classifiers.
     */
    Config config;
    List<String> rargs = new ArrayList();
    UTLFResolver resolver;
    EDB edb;
    
    class OSData {}
    List<OrganizationSpecifier<OSData>> organizationSpecifiers = new ArrayList();
    List<UDict> hierarchyDict = null;

    File dataDir; static final String GRAPH_DIR = "g";

    /**
     * -faculty and -department read their file but keep no content, so only the option value is
     * consumed and kept out of rargs.
     */
    BySubjectClassifier(Config conf, EDB ec, List<String> args) throws UTLFException, IOException {
      config = conf; edb = ec;
      while(!args.isEmpty()) {
        String arg = args.remove(0);
        if(arg.startsWith("-")) {
          if("-hierarchy".equals(arg) && args.size()>0) {
            hierarchyDict = (new UTLF(new File(args.remove(0)))).getObjectList(UDict.class);
            for(UDict dict: hierarchyDict) {
              organizationSpecifiers.add(new OrganizationSpecifier(null,dict));
            }
          }
          else if("-faculty".equals(arg) && args.size()>0) {
            (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-department".equals(arg) && args.size()>0) {
            (new UTLF(new File(args.remove(0)))).getContentDict();
          }
          else if("-data-dir".equals(arg) && args.size()>0) {
            dataDir = new File(args.remove(0));
          }
          else rargs.add(arg);
        } else rargs.add(arg);
      }
    }
    /**
     * The subject cell links to s/<name>.html unless nolink is set. The second cell shows the
     * dict's NAME.
     */
    EdbDoc.Container createSubjectCell(String name, UDict dict, boolean nolink) {
      EdbDoc.Container con = new EdbDoc.Container();
      if(nolink) {
        con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(name));
      } else {
        con.add(EdbDoc.createCell(EdbDoc.CellType.Header).
                         add(new EdbDoc.Text(name).linkTo("s/" + name + ".html")));
      }
      con.add(EdbDoc.createCell().addText(dict.getText(new UPath("NAME"),"")));
      return con;
    }
  }
  /**
   * Merges values from positional dict files into an input array of subject dicts. It then writes
   * the merged array, and optionally a spreadsheet sheet named 分類.
   */
  void gatherSubjectClass(Config config, Reader reader, Writer writer, List<String> args)
    throws UTLFException, IOException {
    UTLF utlf = new UTLF(reader);
    // Keyed by Subject so that the entries of other files can be matched by key.
    UDict dict = (new UArray(utlf.getObjectList())).enDict(new UPath("Subject"));
    File out_file = null;
    List<String> rargs = new ArrayList();
    List<String> out_columns = new ArrayList();

    while(!args.isEmpty()) {
      String arg = args.remove(0);
      if(arg.startsWith("-")) {
        if("-out-file".equals(arg) && args.size()>0) {
          out_file = new File(args.remove(0));
        }
        else if("-out-column".equals(arg) && args.size()>0) {
          out_columns.add(args.remove(0));
        }
        else {
          rargs.add(arg);
        }
      } else rargs.add(arg);
    }

    // Each file maps subjects to values. A value is stored under <subject>/<config.dstpath> only
    // for subjects already in the input.
    for(String fn: rargs) {
      UDict subjectDict = new UTLF(new File(fn)).getContentDict();
      for(String kn: subjectDict.getKeySet()) {
        UObject uo = subjectDict.getObject(new UPath(kn));
        if(uo == null || dict.getObject(new UPath(kn)) == null) continue;
        dict.putObject(new UPath(kn,config.dstpath),uo);
      }
    }
    if(writer != null) {
      // Written back as an array in the input's form.
      utlf.setContentArray(dict.unDict());
      utlf.write(writer);
    }
    if(out_file != null) {
      USS uss = new USS();
      USS.USheet sheet = uss.createSheet("分類");
      // Header labels and the keys read at 2104 correspond by position, so 年度始 is filled from
      // YEAR_bgn and 学部 from FACULTY.
      for(String cn: new String[]{"Subject","CODE","NAME","年度始","年度終","学部","単位数"}) {
        sheet.createColumn(cn);
      }
      for(String cn: out_columns) {
        sheet.createColumn(cn);
      }
      for(UObject uo: dict.unDict()) {
        if(!uo.isDict()) continue;
        UDict d = uo.asDict();
        USS.URow row = sheet.createRow();
        for(String cn: new String[]{"Subject","CODE","NAME","YEAR_bgn","YEAR_end","FACULTY","単位数"}) {
          UObject o = d.getNodeObject(new UPath(cn));
          // A missing value becomes UNull, so the later cells of the row stay aligned.
          row.addValue(o != null ? o : new UNull());
        }
        for(String cn: out_columns) {
          // Extra columns from -out-column are written as text, with an empty string when missing.
          row.addValue(new UString(d.getText(new UPath(cn),"")));
        }
      }
      uss.saveSpreadSheets(out_file,-1);
    }
  }

  //======================================
  // Utils
  //======================================
  static void makeResultGraphOne(Config config, String fn, String title,
                                 String xname, String[] xvalues,
                                 String ltitle, GraphPlotter.Data[] lefts, double l_yMax, String left_key_location,
                                 String rtitle, GraphPlotter.Data[] rights, String right_key_location,
                                 boolean errorbars,
                                 GraphPlotter.Option... opts) {
    // Copies the x labels, builds a histogram with the left series, and copies their values,
    // labels and check flags point by point. Each series must have at least xvalues.length points.
    int n_xvalues = xvalues.length;
    String[] xv = new String[n_xvalues];
    for(int x=0; x<n_xvalues; x++) xv[x] = xvalues[x];

    String[] left_yk = new String[lefts.length];
    for(int k=0; k<lefts.length; k++) {
      left_yk[k] = lefts[k].name;
    }
    GraphPlotter gp = new GraphPlotter.GP_Histogram(config.grapher,title,xname,xv,ltitle,left_yk);
    // A non-positive l_yMax leaves the y maximum to the plotter.
    if(l_yMax > 0.) gp.setYMax(l_yMax);
    if(TextUtility.textIsValid(left_key_location))
      gp.opt_keylocation = new GraphPlotter.Option_KeyLocation(left_key_location);
    gp.legend_margin = 3.5;
    for(int k=0; k<lefts.length; k++) {
      for(int x=0; x<n_xvalues; x++) {
        gp.data[k].values[x] = lefts[k].values[x];
        gp.data[k].str[x] = lefts[k].str[x];
        gp.data[k].chk[x] = lefts[k].chk[x];
      }
    }
    // The right-side histogram is built only for a non-empty rights array, and it also copies the
    // standard deviations.
    if(rights != null && rights.length > 0) {
      String[] right_yk = new String[rights.length];
      for(int i=0; i<rights.length; i++) {
        right_yk[i] = rights[i].name;
      }
      gp.rightside = new GraphPlotter.GP_Histogram(config.grapher,title,xname,xv,rtitle,right_yk);
      if(TextUtility.textIsValid(right_key_location))
        gp.rightside.opt_keylocation= new GraphPlotter.Option_KeyLocation(right_key_location);
      for(int k=0; k<rights.length; k++) {
        for(int x=0; x<n_xvalues; x++) {
          gp.rightside.data[k].values[x] = rights[k].values[x];
          gp.rightside.data[k].sd[x] = rights[k].sd[x];
          gp.rightside.data[k].str[x] = rights[k].str[x];
          gp.rightside.data[k].chk[x] = rights[k].chk[x];
        }
      }
    }
    gp.makeOnPNG(new File(fn),opts);
  }
  /**
   * Same graph, with default key locations of right top for the left side and right center for the
   * right side.
   */
  static void makeResultGraphOne(Config config, String fn, String title,
                                 String xname, String[] xvalues,
                                 String ltitle, GraphPlotter.Data[] lefts, double l_yMax,
                                 String rtitle, GraphPlotter.Data[] rights,
                                 boolean errorbars,
                                 GraphPlotter.Option... opts) {
    makeResultGraphOne(config, fn, title,
                       xname, xvalues,
                       ltitle, lefts, l_yMax, "right top inside",
                       rtitle, rights, "right center inside",
                       errorbars,
                       opts);
  }
  static void makeResultPDGraphOne(Config config, String fn, String title,
                                   String[] xvalues,
                                   String ltitle, GraphPlotter.Data[] lefts, GraphPlotter.Range yrange,
                                   GraphPlotter.Option... opts) {
    // Line graph of the left series only, with x-axis name "GP"; a null yrange leaves the range to
    // the plotter.
    int n_xvalues = xvalues.length;
    String[] xv = new String[n_xvalues];
    for(int x=0; x<n_xvalues; x++) xv[x] = xvalues[x];

    String[] left_yk = new String[lefts.length];
    for(int k=0; k<lefts.length; k++) {
      left_yk[k] = lefts[k].name;
    }
    GraphPlotter gp = new GraphPlotter.GP_Lines(config.grapher,title,"GP",xv,ltitle,left_yk);
    if(yrange != null)gp.setYRange(yrange);
    gp.legend_margin = 3.5;
    for(int k=0; k<lefts.length; k++) {
      for(int x=0; x<n_xvalues; x++) {
        gp.data[k].values[x] = lefts[k].values[x];
        gp.data[k].str[x] = lefts[k].str[x];
        gp.data[k].chk[x] = lefts[k].chk[x];
      }
    }
    gp.makeOnPNG(new File(fn),opts);
  }
  static void makeResultPDGraphXYOne(Config config, String fn, String title,
                                   String[] xvalues,
                                   String ltitle, GraphPlotter.Data[] lefts, GraphPlotter.Range yrange,
                                   GraphPlotter.Option... opts) {
    // Same as makeResultPDGraphOne, but drawn with the XY line plotter.
    int n_xvalues = xvalues.length;
    String[] xv = new String[n_xvalues];
    for(int x=0; x<n_xvalues; x++) xv[x] = xvalues[x];

    String[] left_yk = new String[lefts.length];
    for(int k=0; k<lefts.length; k++) {
      left_yk[k] = lefts[k].name;
    }
    GraphPlotter gp = new GraphPlotter.GP_LinesXY(config.grapher,title,"GP",xv,ltitle,left_yk);
    if(yrange != null)gp.setYRange(yrange);
    gp.legend_margin = 3.5;
    for(int k=0; k<lefts.length; k++) {
      for(int x=0; x<n_xvalues; x++) {
        gp.data[k].values[x] = lefts[k].values[x];
        gp.data[k].str[x] = lefts[k].str[x];
        gp.data[k].chk[x] = lefts[k].chk[x];
      }
    }
    gp.makeOnPNG(new File(fn),opts);
  }
  static void makeResultScatterGraphOne(Config config, String fn,
                                        String title,
                                        GraphPlotter.DataXY data,int n,
                                        GraphPlotter.Range xr, GraphPlotter.Range yr,
                                        GraphPlotter.Option... opts) {
    // Scatter plot of the first n points of data within the given ranges, written as a PNG to fn.
    GraphPlotter gp = new GraphPlotter.GP_Scatter(config.grapher,title,data,n,xr,yr);
    gp.legend_margin = 3.5;
    gp.makeOnPNG(new File(fn),opts);
  }

}
