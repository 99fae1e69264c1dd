/*
 * Runs each sa job through main against tables the test creates in a fresh PostgreSQL schema and
 * documents it writes under a per-test top folder. It then checks the job's output documents,
 * spreadsheets or table rows. students() and registrations() build the shared fixture: a 転学部 from
 * 1001 to 1003, a 休学 for 1002, a non-regular 1004, and registrations for subject S01. Student
 * records live under top at SA/student/<first character of the code>/<code>.utlf. Spreadsheet rows
 * are found by their first cell and padded to the widest row, so fixed column indices can be
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The `sa` jobs on student, staff and subject records (all but the statistics ones), run through main on a few
 * made-up students, each test in a PostgreSQL schema of its own.
 */
public class SAOpsTest {
  static final String SA = "utlf://SA.db.example/";
  static String sid(String code) { return SA + "SID=" + code; }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A per-test rule, so each test starts without tables and creates only the ones its job reads.
   */
  @Rule public Schema db = new Schema("saops");
  /**
   * A job that has not returned after 60 seconds fails the test.
   */
  @Rule public Timeout timeout = Timeout.seconds(60);
  /**
   * Made fresh before each test; the jobs read local documents below it through -topdir.
   */
  File top;

  @Before
  public void makeTop() throws Exception {
    top = tmp.newFolder("top");
  }

  void sql(String... statements) throws Exception {
    UTLFOperateTest.sql(db.url, statements);
  }

  void insert(String table, Object... values) throws Exception {
    UTLFOperateTest.insert(db.url, table, values);
  }

  List<String> query(String q) throws Exception {
    return rows(db.url, q);
  }

  /**
   * Four students: 1001 moved to a new number 1003 with its 転学部 on 2021-10-01; 1002 took a 休学 in 2022;
   * 1004 was a non-regular student for 2021.
   */
  void students() throws Exception {
    // Every column is text except t_student_history.idx, so dates are stored as strings such as
    // 2021-10-01. 1003's leave of 9999-12-31 lies after every date the tests ask about.
    sql("CREATE TABLE t_student (student_code text, name_ja text, name_en text, name_pr text, sex text, sid text,"
          + " enter text, leave text, regular text, year text, class text, faculty text, department text,"
          + " division text, division2 text)",
        "CREATE TABLE t_student_change (sid text, o_sid text, n_sid text, kind text, student_code text,"
          + " chg_bgn text, chg_end text, o_div2 text, o_div text, o_dept text, o_faculty text,"
          + " n_div2 text, n_div text, n_dept text, n_faculty text)",
        "CREATE TABLE t_student_history (student text, student_code text, year text, date text, sidx text,"
          + " idx integer)");
    // Each row holds code, three names, sex, enter, leave, regular, year, class, faculty and
    // department. The insert below adds the sid after sex and two empty division columns, which
    // fills the 15 columns of t_student.
    Object[][] rows = {
      {"1001", "徳島太郎", "Taro", "とくしまたろう", "男性", "2020-04-01", "2021-09-30", "正規学生", "2", "A", "理工学部", "理工学部|機械"},
      {"1003", "徳島太郎", "Taro", "とくしまたろう", "男性", "2021-10-01", "9999-12-31", "正規学生", "3", "B", "医学部", "医学部|医学科"},
      {"1002", "阿波花子", "Hanako", "あわはなこ", "女性", "2020-04-01", "2024-03-31", "正規学生", "3", "", "理工学部", "理工学部|電気"},
      {"1004", "", "John", "", "男性", "2021-04-01", "2022-03-31", "非正規学生", "", "", "医学部", ""}};
    for (Object[] r : rows)
      insert("t_student", r[0], r[1], r[2], r[3], r[4], sid((String)r[0]), r[5], r[6], r[7], r[8], r[9], r[10], r[11], "", "");
    // The 転学部 is stored once under each sid, and both rows name old 1001, new 1003, the old
    // faculty and department, and the new ones.
    for (String code : new String[]{"1001", "1003"})
      insert("t_student_change", sid(code), sid("1001"), sid("1003"), "転学部", code, "2021-10-01", "",
          "", "", "理工学部|機械", "理工学部", "", "", "医学部|医学科", "医学部");
    insert("t_student_change", sid("1002"), "", "", "休学", "1002", "2022-04-01", "2022-09-30",
        "", "", "", "", "", "", "", "");
    // Rows hold code, year and date, and sidx and idx take a running counter from 0 to 5. 1001's
    // years 1 and 2 continue as 1003's year 3.
    Object[][] history = {{"1001", "1", "2020-04-01"}, {"1001", "2", "2021-04-01"}, {"1003", "3", "2022-04-01"},
      {"1002", "1", "2020-04-01"}, {"1002", "2", "2021-04-01"}, {"1002", "3", "2022-04-01"}};
    int i = 0;
    for (Object[] h : history) insert("t_student_history", sid((String)h[0]), h[0], h[1], h[2], "" + i, i++);
  }

  /** Registrations of subject S01 (timetable T01): one cancelled, one by the non-regular student. */
  void registrations() throws Exception {
    sql("CREATE TABLE t_sa_registrec (student text, year text, subject text, c_cancel text, timetable text)");
    // Rows hold student, year and cancel mark. The X marks 1002's 2021 registration as cancelled.
    Object[][] rows = {{"1001", "2020", ""}, {"1002", "2020", ""}, {"1004", "2021", ""}, {"1002", "2021", "X"}};
    for (Object[] r : rows)
      insert("t_sa_registrec", sid((String)r[0]), r[1], SA + "SubjectID=S01", r[2], SA + "TimetableID=T01");
  }

  /** Writes a UTLF document with the given id and title; the rest are pairs of a path ("a/b") and a value. */
  static File doc(File f, String id, String title, Object... pathValues) throws Exception {
    return save(f, id, title, dict(pathValues));
  }

  /** Writes a list of references. */
  File list(String name, String... ids) throws Exception {
    return refs(new File(tmp.getRoot(), name), ids);
  }

  /** A student's record in the local repository. */
  void studentRecord(String code, String enter, String leave, String leaveType, String faculty, String dept, String sex)
      throws Exception {
    // The birth date is built from the entry year and January 15, so an entry of 2001-04-01 gives
    // 2001-01-15, the date rdb-birthdate is expected to write.
    List<Object> pv = new ArrayList<>(Arrays.asList("入学/年月日", enter, "入学/区分", "一般入試", "所属/FACULTY", faculty,
        "所属/DEPARTMENT", dept, "所属/正規生", "正規学生", "個人/性別", sex, "個人/生年月日", new UDate(enter.substring(0, 4) + "-01-15")));
    // Only a student with a leave date gets 離籍 entries.
    if (leave != null) pv.addAll(Arrays.asList("離籍/年月日", leave, "離籍/区分", leaveType));
    doc(new File(top, "SA/student/1/" + code + ".utlf"), sid(code), "学生 " + code, pv.toArray());
  }

  Run sa(String op, String... args) throws Exception {
    return sa(Collections.emptyMap(), op, args);
  }

  Run sa(Map<String, String> env, String op, String... args) throws Exception {
    // -topdir and -rdb-url come before the caller's arguments, so a test passes only job options
    // and positional values.
    List<String> l = new ArrayList<>(Arrays.asList("sa", op, "-topdir", top.getPath(), "-rdb-url", db.url));
    l.addAll(Arrays.asList(args));
    return ok(tmp.getRoot(), env, l.toArray(new String[0]));
  }

  /** The texts of the row whose first cell is name, by column, as wide as the widest row (a blank cell is ""). */
  static List<String> row(File xlsx, String sheet, String name) throws Exception {
    List<List<String>> rows = sheet(xlsx, sheet);
    // A missing row fails the test at once instead of surfacing later as a null.
    List<String> l = rowOf(rows, name);
    if (l == null) throw new AssertionError("no row " + name + " in " + sheet);
    // Copied before padding so the parsed sheet is left unchanged. Padding makes an index past a
    // row's last written cell read "" instead of throwing.
    l = new ArrayList<>(l);
    for (List<String> r : rows) while (l.size() < r.size()) l.add("");
    return l;
  }

  @Test
  public void studentStatusFollowsNumberGroupsAndPeriodChanges() throws Exception {
    students();
    File in = list("sids.utlf", sid("1001"), sid("1002"), sid("1004"));
    File out = new File(tmp.getRoot(), "status.utlf");
    // The trailing argument is the day the status is taken for.
    sa("rdb-student-status", "-in", in.getPath(), "-out", out.getPath(), "2022-05-01");
    List<UDict> l = new UTLF(out).getObjectList(UDict.class);
    assertEquals(3, l.size());
    // 1001 left on 2021-09-30, but its new number 1003 is enrolled: ○, with 1003's affiliation from the change.
    assertEquals("○", l.get(0).getText("状態", ""));
    assertEquals("1003", l.get(0).getText("同値学籍番号", ""));
    assertEquals("医学部|医学科", l.get(0).getText("所属", ""));
    assertEquals(3, l.get(0).getInteger("年次", 0));
    // 1002's 休学 runs from 2022-04-01 to 2022-09-30 and covers the day. 1004's stay ended on
    // 2022-03-31, so it is ×.
    assertEquals("休学", l.get(1).getText("状態", ""));
    assertEquals("×", l.get(2).getText("状態", ""));
    assertEquals("John", l.get(2).getText("名前", ""));

    // A 退学 on 2023-01-10 for 1002 lets the next two runs check days on either side of it.
    insert("t_student_change", sid("1002"), "", "", "退学", "1002", "2023-01-10", "", "", "", "", "", "", "", "", "");
    in = list("sid.utlf", sid("1002"));
    File[] outs = {new File(tmp.getRoot(), "a.utlf"), new File(tmp.getRoot(), "b.utlf")};
    sa("rdb-student-status", "-in", in.getPath(), "-out", outs[0].getPath(), "2022-10-15");
    sa("rdb-student-status", "-in", in.getPath(), "-out", outs[1].getPath(), "2023-02-01");
    // The 休学 ended on 2022-09-30, and the 退学 of 2023 makes the student not registered.
    assertEquals("○", new UTLF(outs[0]).getObjectList(UDict.class).get(0).getText("状態", ""));
    assertEquals("×", new UTLF(outs[1]).getObjectList(UDict.class).get(0).getText("状態", ""));
  }

  @Test
  public void subjectTakerListsRegistrationsByYear() throws Exception {
    students();
    registrations();
    File out = tmp.newFolder("out");
    // No -topdir: the working folder is the top.
    Run r = ok(top, "sa", "rdb-subject-taker", "-rdb-url", db.url, "-in", list("s.utlf", SA + "SubjectID=S01").getPath(), "-dir", out.getPath());
    // 3 takers: the four registrations less the cancelled one.
    assertTrue(r.err, r.err.contains("Total Number of Taker: 3"));
    UDict d = new UTLF(new File(out, "S01.utlf")).getContentDict();
    // Under each year, the "" key lists every taker and 正規学生 lists only the regular ones. In 2020
    // both 1001 and 1002 are regular.
    assertEquals(Arrays.asList(sid("1001"), sid("1002")), texts(d.getObjectList(UReference.class, new UPath("2020", "")), null));
    assertEquals(Arrays.asList(sid("1001"), sid("1002")), texts(d.getObjectList(UReference.class, new UPath("2020", "正規学生")), null));
    // The cancelled registration of 1002 in 2021 is left out.
    assertEquals(Arrays.asList(sid("1004")), texts(d.getObjectList(UReference.class, new UPath("2021", "非正規学生")), null));
    assertTrue(d.getObjectList(UReference.class, new UPath("2021", "正規学生")).isEmpty());
  }

  @Test
  public void timetableTakerAddsTheSubject() throws Exception {
    students();
    registrations();
    File out = tmp.newFolder("out");
    // The same registrations keyed by timetable, where each year also carries a Subject list
    // naming S01.
    sa("rdb-timetable-taker", "-in", list("t.utlf", SA + "TimetableID=T01").getPath(), "-dir", out.getPath());
    UDict d = new UTLF(new File(out, "T01.utlf")).getContentDict();
    assertEquals(Arrays.asList(SA + "SubjectID=S01"), texts(d.getObjectList(UReference.class, new UPath("2020", "Subject")), null));
    assertEquals(Arrays.asList(sid("1004")), texts(d.getObjectList(UReference.class, new UPath("2021", "")), null));
  }

  @Test
  public void classifyStudentPutsOldNumbersAfterTheNewOne() throws Exception {
    students();
    File out = tmp.newFolder("out");
    Run r = sa("rdb-student-classify", "-dir", out.getPath());
    // Ordered by entry; 1001 is not under its own faculty but follows its new number 1003.
    assertEquals(Arrays.asList(sid("1004"), sid("1003"), sid("1001")),
        texts(new UTLF(new File(out, "faculty/医学部.utlf")).getObjectList(UReference.class), null));
    assertEquals(Arrays.asList(sid("1002")),
        texts(new UTLF(new File(out, "faculty/理工学部.utlf")).getObjectList(UReference.class), null));
    // Department file names join faculty and department with "-". 1004, whose department is empty,
    // goes to noname.
    assertTrue(new File(out, "department/理工学部-電気.utlf").isFile());
    assertTrue(new File(out, "department/noname.utlf").isFile());
    // The summary on the error stream shows that no student number was left unclassified.
    assertTrue(r.err, r.err.contains("Total - Classified = 0"));
  }

  @Test
  public void classifyResultGroupsOrganizations() throws Exception {
    students();
    sql("CREATE TABLE t_sa_resultrec (student text, student_code text, subject text, tt_code text, eva_year text)");
    for (String code : new String[]{"1001", "1002", "1003", "1004"})
      insert("t_sa_resultrec", sid(code), code, SA + "SubjectID=S01", "T01", "2021");
    // Group names map to a faculty or to an array of departments. Each group is written to
    // result/<kind>/<name>.utlf as references of the form Form=Result/SID=<code>.
    File in = save(new File(tmp.getRoot(), "orgs.utlf"), null, null, dict("faculty/sci", "理工学部", "faculty/med", "医学部",
        "department/dep", new UArray(Arrays.asList(new UString("理工学部|機械"), new UString("医学部|医学科")))));
    File out = tmp.newFolder("out");
    Run r = sa("rdb-student-classify-result", "-in", in.getPath(), "-dir", out.getPath());
    // med lists students in the same order as rdb-student-classify: 1004, then 1003 with 1001
    // after it.
    assertEquals(Arrays.asList(SA + "Form=Result/SID=1004", SA + "Form=Result/SID=1003", SA + "Form=Result/SID=1001"),
        texts(new UTLF(new File(out, "result/faculty/med.utlf")).getObjectList(UReference.class), null));
    // dep covers the departments of 1001 and 1003 but not 1002's 理工学部|電気, which is reported as
    // remained.
    assertEquals(Arrays.asList(SA + "Form=Result/SID=1003", SA + "Form=Result/SID=1001"),
        texts(new UTLF(new File(out, "result/department/dep.utlf")).getObjectList(UReference.class), null));
    assertTrue(r.err, r.err.contains("classifyResult: 理工学部|電気 is remained."));
  }

  @Test
  public void staffNameListJoinsTheRecords() throws Exception {
    // t_aitusers ties pin 5001 to uid u5001, whose repository document supplies the NAME that
    // appears in the sheet.
    sql("CREATE TABLE t_aitusers (pin text, uid text, pass text, name text, name_en text)");
    insert("t_aitusers", "5001", "u5001", "", "", "");
    doc(new File(top, "SA/staff/T01.utlf"), SA + "StaffID=T01", null, "StaffID", "T01", "教員ID", "K01",
        "個人/氏名(日)", "新町一郎", "PID", new UReference("utlf://PA.db.example/PID=5001"),
        "EID", new UReference("utlf://edb.example/EID=100000"));
    doc(new File(top, "PA/personnel/5/5001.utlf"), "utlf://PA.db.example/PID=5001", null,
        "PID", "utlf://PA.db.example/PID=5001", "職員番号", "5001", "個人/氏名(日)", "新町 一郎");
    File repo = new File(tmp.getRoot(), "repo");
    register(repo, "utlf://AIT.example/UID=u5001", null, dict("NAME", "新町(情)"));
    register(repo, "utlf://edb.example/EID=100000", null,
        dict("@.EID", "100000", "@.CAPTION/Japanese", "新町 一郎(EDB)", "@.surname/Japanese", "新町"));
    File out = new File(tmp.getRoot(), "names.xlsx");
    // The repository folder reaches the job through UTLF_REPOSITORY_DIR, which holds the AIT and
    // EDB documents.
    sa(Collections.singletonMap("UTLF_REPOSITORY_DIR", repo.getPath()), "make-staff-name-list",
        "-in", list("staff.utlf", SA + "StaffID=T01").getPath(), "-out", out.getPath());
    // The fixed indices read the joined values: 1 is K01 from the staff record, 6 and 7 come from
    // the personnel record, 10, 11 and 14 from the EDB document, and 24 and 25 from the AIT
    // document.
    List<String> row = row(out, "名前リスト", "T01");
    assertEquals("K01", row.get(1));
    assertEquals("5001", row.get(6));
    assertEquals("新町 一郎", row.get(7));
    assertEquals("100000", row.get(10));
    assertEquals("新町 一郎(EDB)", row.get(11));
    assertEquals("新町", row.get(14));
    assertEquals("u5001", row.get(24));
    assertEquals("新町(情)", row.get(25));
    // A list that is no UTLF document ends the job with an error; its file pool does not keep the process alive.
    File bad = write(new File(tmp.getRoot(), "bad.utlf"), "not a document");
    // run returns the exit code without requiring success, so the error exit of 1 can be checked.
    assertEquals(1, run(tmp.getRoot(), "sa", "make-staff-name-list", "-topdir", top.getPath(), "-rdb-url", db.url,
        "-in", bad.getPath(), "-out", out.getPath()).code);
  }

  @Test
  public void studentStateSplitsPeriodsByHistoryAndTransfer() throws Exception {
    students();
    // A local record is written for each student number, next to the SQL rows that students()
    // made.
    studentRecord("1001", "2020-04-01", "2021-09-30", "転出(転学部)", "理工学部", "理工学部|機械", "男性");
    studentRecord("1003", "2021-10-01", null, null, "医学部", "医学部|医学科", "男性");
    studentRecord("1002", "2020-04-01", "2024-03-31", "卒業", "理工学部", "理工学部|電気", "女性");
    studentRecord("1004", "2021-04-01", "2022-03-31", "修了", "医学部", "", "男性");
    // 1005 moved to the number 1006 and later back again, a loop of changes; 1006 left on 2022-09-30,
    // the date of its last history row.
    insert("t_student", "1005", "", "", "", "女性", sid("1005"), "2020-04-01", "9999-12-31", "正規学生", "3", "",
        "理工学部", "理工学部|電気", "", "");
    insert("t_student_change", sid("1005"), sid("1005"), sid("1006"), "転学部", "1005", "2021-10-01", "",
        "", "", "理工学部|電気", "理工学部", "", "", "医学部|医学科", "医学部");
    insert("t_student_change", sid("1006"), sid("1006"), sid("1005"), "転学部", "1006", "2022-10-01", "",
        "", "", "医学部|医学科", "医学部", "", "", "理工学部|電気", "理工学部");
    insert("t_student_history", sid("1006"), "1006", "3", "2022-09-30", "6", 6);
    studentRecord("1005", "2020-04-01", null, null, "理工学部", "理工学部|電気", "女性");
    studentRecord("1006", "2021-10-01", "2022-09-30", "転出(転学部)", "医学部", "医学部|医学科", "女性");
    sa("make-student-state");
    // Each row read back is one period of t_student_state, a table the job creates, bounded by
    // c_bgn and c_end, with c_faculty, the year c_year and the c_latest flag.
    String cols = "c_bgn, c_end, c_faculty, c_year, c_latest FROM t_student_state WHERE c_sid = ";
    // 1002's three history rows split its stay at each April into years 1, 2 and 3, and the last
    // period ends on the leave date 2024-03-31.
    assertEquals(Arrays.asList("2020-04-01|2021-03-31|理工学部|1|t", "2021-04-01|2022-03-31|理工学部|2|t",
        "2022-04-01|2024-03-31|理工学部|3|t"), query("SELECT " + cols + "'" + sid("1002") + "' ORDER BY c_bgn"));
    // Before its 転学部 the merged number keeps the old faculty; 1001 is not its own latest number.
    assertEquals(Arrays.asList("2020-04-01|2021-03-31|理工学部|1|f", "2021-04-01|2022-03-31|理工学部|2|f",
        "2022-04-01|9999-99-99|医学部|3|f"), query("SELECT " + cols + "'" + sid("1001") + "' ORDER BY c_bgn"));
    // Without a history the whole stay is one period.
    assertEquals(Arrays.asList("2021-04-01|2022-03-31|医学部|0|t"), query("SELECT " + cols + "'" + sid("1004") + "'"));
    // The loop of changes does not stop the job: 1005 has its periods too.
    List<String> begins = query("SELECT c_bgn FROM t_student_state WHERE c_sid = '" + sid("1005") + "'");
    assertFalse(begins.isEmpty());
    // 1005's own leave date is open, but none of its periods begins on the day 1006 left.
    assertFalse(begins.toString(), begins.contains("2022-09-30"));
  }

  @Test
  public void gatherSubjectClassMergesColumns() throws Exception {
    UArray a = new UArray();
    for (String[] s : new String[][]{{"S01", "数学"}, {"S02", "解剖学"}})
      a.addObject(dict("Subject", new UReference(SA + "SubjectID=" + s[0]), "CODE", s[0], "NAME", s[1], "単位数", 2));
    File in = save(new File(tmp.getRoot(), "subjects.utlf"), null, null, a);
    // The class file maps subject ids to a class. S09 names no input subject, so it adds no entry
    // to the output.
    UDict c = new UDict();
    c.putObject(SA + "SubjectID=S01", new UString("基礎"));
    c.putObject(SA + "SubjectID=S09", new UString("不明"));
    File cls = save(new File(tmp.getRoot(), "class.utlf"), null, null, c);
    File out = new File(tmp.getRoot(), "out.utlf"), xlsx = new File(tmp.getRoot(), "class.xlsx");
    // Each subject's class is written to 分類 in the output document and to a sheet named 分類 in the
    // xlsx. S02 has no class and gets "".
    sa("gather-subject-class", "-in", in.getPath(), "-out", out.getPath(), "-dstpath", "分類", ";",
        "--out-file", xlsx.getPath(), "--out-column", "分類", cls.getPath());
    List<UDict> l = new UTLF(out).getObjectList(UDict.class);
    assertEquals(2, l.size());
    assertEquals("基礎", l.get(0).getText("分類", ""));
    assertEquals("", l.get(1).getText("分類", ""));
    // The sheet row holds id, CODE, NAME, three empty cells, 単位数 as "2", and then the class.
    assertEquals(Arrays.asList(SA + "SubjectID=S01", "S01", "数学", "", "", "", "2", "基礎"), row(xlsx, "分類", SA + "SubjectID=S01"));
  }

  @Test
  public void birthdateRegistersTheResolvedRecords() throws Exception {
    // The query coalesces c_title because a record without a title leaves the column null.
    sql("CREATE TABLE t_birthdate (c_date text, c_id text, c_sex text, c_title text)");
    studentRecord("1001", "2001-04-01", null, null, "理工学部", "", "男性");
    // 1002's record holds only a sex, so its date comes out as 0000-00-00 with an empty title.
    // 1009 has no record and is reported on the error stream.
    doc(new File(top, "SA/student/1/1002.utlf"), sid("1002"), null, "個人/性別", "女性");
    Run r = sa("rdb-birthdate", "-in", list("bd.utlf", sid("1001"), sid("1002"), sid("1009")).getPath());
    assertEquals(Arrays.asList("2001-01-15|" + sid("1001") + "|男性|学生 1001", "0000-00-00|" + sid("1002") + "|女性|"),
        query("SELECT c_date, c_id, c_sex, coalesce(c_title, '') FROM t_birthdate ORDER BY c_id"));
    assertTrue(r.err, r.err.contains("Cannot get UTLF: " + sid("1009")));
  }

  @Test
  public void studentChangeBecomesEquivalentIds() throws Exception {
    students();
    sql("CREATE TABLE t_equivalent_id (c_id1 text, c_title1 text, c_id2 text, c_title2 text, c_note text)");
    // The old SA:StudentChange row is replaced by the job, while the row with another note is
    // kept, as the final query shows.
    insert("t_equivalent_id", "x", "", "y", "", "SA:StudentChange");
    insert("t_equivalent_id", "a", "", "b", "", "other");
    // A change recorded the other way round names the same pair.
    insert("t_student_change", sid("1003"), sid("1003"), sid("1001"), "転学部", "1003", "2021-10-01", "",
        "", "", "", "", "", "", "", "");
    for (String code : new String[]{"1001", "1003"})
      doc(new File(top, "SA/student/1/" + code + ".utlf"), sid(code), "学生 " + code);
    sa("student-change-to-equivalent-id", "-workers", "1");
    assertEquals(Arrays.asList("a|b|other||", sid("1001") + "|" + sid("1003") + "|SA:StudentChange|学生 1001|学生 1003"),
        query("SELECT c_id1, c_id2, c_note, c_title1, c_title2 FROM t_equivalent_id ORDER BY c_id1"));
    // 150 more transfers, each recorded under both numbers, registered by the default workers at once: one row each.
    for (int i = 2000; i < 2150; i++)
      for (String code : new String[]{"" + i, "" + (i + 1000)}) {
        insert("t_student_change", sid(code), sid("" + i), sid("" + (i + 1000)), "転学部", code, "2021-10-01", "",
            "", "", "", "", "", "", "", "");
        doc(new File(top, "SA/student/" + code.charAt(0) + "/" + code + ".utlf"), sid(code), "学生 " + code);
      }
    sa("student-change-to-equivalent-id");
    assertEquals(Arrays.asList("151"), query("SELECT count(*) FROM t_equivalent_id WHERE c_note = 'SA:StudentChange'"));
  }

  @Test
  public void resultStudentSubjectSplitsBySubject() throws Exception {
    UArray a = new UArray();
    // Three result rows, two for S01 and one for S02, stored as 1001's result document.
    for (String[] s : new String[][]{{"S01", "優"}, {"S01", "不可"}, {"S02", "良"}}) a.addObject(dict("科目コード", s[0], "評価", s[1]));
    save(new File(top, "SA/result/1/1001.utlf"), SA + "Form=Result/SID=1001", null, a);
    sa("make-result-student-subject", "-in", list("r.utlf", SA + "Form=Result/SID=1001").getPath());
    File dir = new File(top, "SA/result-student-subject/1/1001");
    UTLF s01 = new UTLF(new File(dir, "S01.utlf"));
    // A per-subject file's id appends /Subject=<code> to the result id, and S01 keeps both of its
    // rows.
    assertEquals(SA + "Form=Result/SID=1001/Subject=S01", s01.getID().toString());
    assertEquals(2, s01.getObjectList(UDict.class).size());
    assertEquals("良", new UTLF(new File(dir, "S02.utlf")).getContentDict().getText("評価", ""));
  }

  void states() throws Exception {
    sql("CREATE TABLE t_student_state (c_sid text, c_bgn text, c_end text, c_sex text, c_position text,"
        + " c_regular text, c_abroad text, c_enter text, c_enter_type text, c_leave text, c_leave_type text,"
        + " c_faculty text, c_dept text, c_div text, c_div2 text, c_year integer, c_latest boolean)");
  }

  void state(String code, String bgn, String end, String sex, String regular, String abroad, String leave,
      String faculty, String dept, int year, boolean latest) throws Exception {
    // c_position, c_enter_type, c_leave_type, c_div and c_div2 are left empty, and c_enter is
    // always 2020-04-01.
    insert("t_student_state", sid(code), bgn, end, sex, "", regular, abroad, "2020-04-01", "", leave, "",
        faculty, dept, "", "", year, latest);
  }

  @Test
  public void studentNumberCountsByYearSexAndKind() throws Exception {
    states();
    // On 2022-05-01 three students count: 2001 (male, regular, year 3), 2002 (female, regular,
    // 国費留学生, year 1) and 2003 (male, non-regular, year 0).
    state("2001", "2022-04-01", "2023-03-31", "男性", "正規学生", "", "9999-99-99", "理工学部", "理工学部|機械", 3, true);
    state("2002", "2022-04-01", "2023-03-31", "女性", "正規学生", "国費留学生", "9999-99-99", "理工学部", "理工学部|電気", 1, true);
    state("2003", "2022-04-01", "2023-03-31", "男性", "非正規学生", "", "9999-99-99", "医学部", "", 0, true);
    // Not counted: a number that is not the latest, and a student who left before the date.
    state("2004", "2022-04-01", "2023-03-31", "男性", "正規学生", "", "9999-99-99", "理工学部", "理工学部|機械", 3, false);
    state("2005", "2022-04-01", "2023-03-31", "女性", "正規学生", "", "2022-04-30", "理工学部", "理工学部|機械", 2, true);
    File out = new File(tmp.newFolder("out"), "number");
    sa("rdb-student-number", "-out", out.getPath(), "2022-05");
    File xlsx = new File(out.getPath() + ".xlsx");
    // Sheets are named by date and rows by organization, with 徳島大学 as the row for the whole.
    List<String> all = row(xlsx, "2022-05-01", "徳島大学");
    // total (all, male, female), 1年, 3年, regular total, non-regular, 留:国費, 留:合計
    assertEquals(Arrays.asList("3", "2", "1"), all.subList(1, 4));
    // Each group of three reads all, male, female: 3, 2, 1 overall; year 1 is only 2002; year 3 is
    // only 2001; regular is 2001 and 2002; non-regular is 2003.
    assertEquals(Arrays.asList("1", "", "1"), all.subList(4, 7));
    assertEquals(Arrays.asList("1", "1", ""), all.subList(10, 13));
    assertEquals(Arrays.asList("2", "1", "1"), all.subList(22, 25));
    assertEquals(Arrays.asList("1", "1", ""), all.subList(25, 28));
    // Index 28 is 留:国費 and 43 is 留:合計, both 1 from 2002.
    assertEquals("1", all.get(28));
    assertEquals("1", all.get(43));
    // A second sheet, for 2022-05-16, is also written, and there 医学部 counts 2003 alone.
    assertEquals("1", row(xlsx, "2022-05-16", "医学部").get(1));
    assertTrue(new File(out.getPath() + ".html").isFile());
  }

  @Test
  public void studentNumberWithoutMonthCountsToday() throws Exception {
    states();
    // 2001 has no end date and 2002 ends on 2023-03-31, so once today is past that date only the
    // female 2001 counts, giving 1, "", 1.
    state("2001", "2022-04-01", "9999-99-99", "女性", "正規学生", "", "9999-99-99", "理工学部", "理工学部|機械", 1, true);
    state("2002", "2022-04-01", "2023-03-31", "男性", "正規学生", "", "9999-99-99", "理工学部", "理工学部|機械", 1, true);
    File out = new File(tmp.newFolder("out"), "number");
    sa("rdb-student-number", "-out", out.getPath());
    assertEquals(Arrays.asList("1", "", "1"), row(new File(out.getPath() + ".xlsx"), LocalDate.now().toString(), "徳島大学").subList(1, 4));
  }

  @Test
  public void studentChangeCountsTheYearsChanges() throws Exception {
    students();
    states();
    // 1001's period ends at its 転学部 and 1003's begins with it, which gives one transfer out and
    // one in within 2021.
    state("1001", "2021-04-01", "2021-09-30", "男性", "正規学生", "", "9999-99-99", "理工学部", "理工学部|機械", 2, false);
    state("1003", "2021-10-01", "2022-03-31", "男性", "正規学生", "", "9999-99-99", "医学部", "医学部|医学科", 2, true);
    state("1002", "2021-04-01", "2022-03-31", "女性", "正規学生", "", "2024-03-31", "理工学部", "理工学部|電気", 2, true);
    insert("t_student_change", sid("1002"), "", "", "単位取得退学", "1002", "2022-03-31", "", "", "", "", "", "", "", "", "");
    File out = new File(tmp.newFolder("out"), "change");
    sa("rdb-student-change", "-out", out.getPath(), "2021");
    File xlsx = new File(out.getPath() + ".xlsx");
    // 異動件数, 転学部 (出), (入); 退学 (column 13). The 休学 of 2022-04-01 belongs to the next year.
    List<String> all = row(xlsx, "2021", "徳島大学");
    // Three changes fall in 2021: the 転学部 out, the 転学部 in, and the 単位取得退学 of 2022-03-31, which
    // still belongs to 2021 and lands in column 13.
    assertEquals(Arrays.asList("3", "1", "1"), all.subList(1, 4));
    assertEquals("", all.get(11));
    assertEquals("1", all.get(13));
    // 医学部 has one change, the incoming 転学部, and none outgoing.
    assertEquals(Arrays.asList("1", "", "1"), row(xlsx, "2021", "医学部").subList(1, 4));
    assertEquals("1", row(xlsx, "2021", "理工学部|電気").get(13));
  }
}
