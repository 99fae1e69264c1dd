/*
 * Builds one fixture of three students, three subjects and one teacher, then runs six `sa`
 * statistics jobs against it and checks the files they write. makeInputs runs once per class: it
 * creates the SQL tables in the class's own schema and writes UTLF records under `top`. Every test
 * therefore reads the same shared inputs but writes into its own temporary folder. Each job goes
 * through the `sa` helper, which puts the repository directory, database URL, graph settings and
 * output path before the job's own arguments. Two tests insert further students into the shared
 * database, each with an entry year outside the 2020–2021 ranges the other tests ask for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The statistics jobs of `sa` (student-result, make-data-for-IR-consortium, make-data-for-Nichia, teacher-result,
 * make-subject-result-data, subject-result), run through main on a few made-up students in a schema of their own.
 */
public class SAStatsTest {
  /**
   * Class-level folder that holds `top`, the record tree read by all tests.
   */
  @ClassRule public static TemporaryFolder shared = new TemporaryFolder();
  /**
   * Database schema shared by all tests; rows a test inserts stay there for the tests that follow.
   */
  @ClassRule public static Schema db = new Schema("sastats");
  /**
   * Per-test folder: outputs, hierarchy, graph and subject files and the repository directory go
   * here.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  @Rule public Timeout timeout = Timeout.seconds(120);
  static File top;

  /**
   * Prefix of the record ids; each helper below appends a "Key=code" part, e.g. sid("1001") is SA
   * + "SID=1001".
   */
  static final String SA = "utlf://SA.db.example/";
  static String sid(String code) { return SA + "SID=" + code; }
  static String sub(String code) { return SA + "SubjectID=" + code; }
  static String tt(String code) { return SA + "TimetableID=" + code; }
  static String lec(String code) { return SA + "LectureID=" + code; }
  static String staff(String code) { return SA + "StaffID=" + code; }

  // student, subject, evaluation year, grade in that year, score
  static final Object[][] RESULTS = {
    {"1001", "S01", 2020, 1, 95}, {"1001", "S02", 2020, 1, 75}, {"1001", "S03", 2021, 2, 55},
    {"1002", "S01", 2020, 1, 85}, {"1002", "S02", 2020, 1, 65}, {"1002", "S03", 2021, 2, 90},
    {"1003", "S01", 2020, 1, 70}, {"1003", "S02", 2020, 1, 50}, {"1003", "S03", 2021, 2, 80},
  };
  /**
   * Code, Japanese name and credits of each subject: S01 has 2, S02 has 1 and S03 has 2, so a
   * student taking all three has 5 credits.
   */
  static final String[][] SUBJECTS = {{"S01", "数学", "2"}, {"S02", "英語", "1"}, {"S03", "物理", "2"}};

  @BeforeClass
  public static void makeInputs() throws Exception {
    // Assigned first, since store and the result files below resolve their paths against it.
    top = shared.newFolder("top");
    String url = db.url;
    sql(url, "CREATE TABLE t_student (sid text, student_code text, name_ja text, sex text, position text,"
        + " faculty text, department text, admission_id text)",
        "CREATE TABLE t_student_change (sid text, o_sid text, n_sid text, kind text, student_code text,"
        + " chg_bgn text, chg_end text, o_div2 text, o_div text, o_dept text, o_faculty text,"
        + " n_div2 text, n_div text, n_dept text, n_faculty text)",
        "CREATE TABLE t_student_state (c_sid text, c_bgn text, c_end text, c_sex text, c_position text,"
        + " c_regular text, c_abroad text, c_enter text, c_enter_type text, c_leave text, c_leave_type text,"
        + " c_faculty text, c_dept text, c_div text, c_div2 text, c_year integer, c_latest boolean)",
        "CREATE TABLE t_sa_subject (id text, code text, name_ja text, name_en text, credit text,"
        + " year_bgn text, year_end text)",
        "CREATE TABLE t_sa_resultrec (student text, student_code text, subject text, tt_code text,"
        + " eva_year integer)",
        "CREATE TABLE t_sa_lecture (id text, subject_code text, year integer)",
        "CREATE TABLE t_sa_staff (staffid text, name_ja text, name_en text, name_pr text, name_pr0 text,"
        + " sex text)");
    // Code, sex, birth date, high-school prefecture, leave date and leave type; "9999-99-99" with
    // an empty type marks a student still enrolled, and only 1003 has left.
    String[][] students = {
      {"1001", "男性", "2002-05-10", "東京都", "9999-99-99", ""},
      {"1002", "女性", "2001-12-01", "徳島県", "9999-99-99", ""},
      {"1003", "男性", "2002-04-02", "外国", "2024-03-25", "卒業"}};
    for (String[] s : students) {
      String adm = SA + "AdmissionID=A" + s[0];
      insert(url, "t_student", sid(s[0]), s[0], "学生" + s[0], s[1], "学部学生", "工学部", "機械", adm);
      // One state row per year of study, y = 1..4, each starting on April 1 of 2019 + y.
      for (int y = 1; y <= 4; y++) {
        // Years 1–3 end on March 31 of the next year; year 4 ends on 2024-03-31 for a student
        // still enrolled and on the leave date otherwise, e.g. 1003's fourth row runs from
        // 2023-04-01 to 2024-03-25.
        String end = y < 4 ? (2020 + y) + "-03-31" : s[5].isEmpty() ? "2024-03-31" : s[4];
        insert(url, "t_student_state", sid(s[0]), (2019 + y) + "-04-01", end, s[1], "学部学生", "正規学生", "",
            "2020-04-01", "一般入学", s[4], s[5], "工学部", "機械", "", "", y, true);
      }
      UDict d = dict("個人/性別", s[1], "個人/生年月日", s[2], "入学/年月日", "2020-04-01", "入学/区分", "一般入学",
          "高校/都道府県", s[3], "高校/出学日", "2020-03-01", "所属/FACULTY", "工学部", "所属/DEPARTMENT", "機械");
      // Only a student who has left gets an exit date in their record; the Nichia test reads its
      // year back as 2024.
      if (!s[5].isEmpty()) d.putNodeObject(new UPath("出学", "年月日"), new UString(s[4]));
      store("SA/student/1/" + s[0], sid(s[0]), d);
      // The admission score is 600 plus 50 times the code's last digit: 650, 700 and 750 for
      // 1001–1003.
      store("Admission/admission/A" + s[0] + "/A" + s[0], adm, dict("選抜区分", "一般入試(前期日程)", "年度", 2020,
          "センター試験/素点計", new UReal(600 + Integer.parseInt(s[0]) % 10 * 50)));
      UDict all = new UDict();
      // Collects this student's three rows of RESULTS into one all-results record.
      for (Object[] r : RESULTS) {
        if (!r[0].equals(s[0])) continue;
        all.addObject("Result", result(r));
      }
      // Only the leaver gets a career entry, which the Nichia test expects as 進路 for 1003.
      if (!s[5].isEmpty()) all.putNodeObject(new UPath("After", "進路区分"), new UString("就職"));
      // The all-results record takes an id on a different host from SA, in the Form=All/SID= form
      // that the 1004 record in the student-result test repeats.
      store("SA/student-all/1/" + s[0], "utlf://SA.jim.tokushima-u.ac.jp/Form=All/SID=" + s[0], all);
    }
    // One teacher record; the loop below adds each lecture under 担当科目, keyed by its year.
    UDict staffDict = dict("個人/氏名(日)", "教員一");
    for (String[] s : SUBJECTS) {
      insert(url, "t_sa_subject", sub(s[0]), s[0], s[1], "", s[2], "2000", "9999");
      store("SA/subject/" + s[0].substring(0, 2) + "/" + s[0], sub(s[0]),
          dict("Subject", new UReference(sub(s[0])), "CODE", s[0], "NAME", s[1]));
      // S03 is lectured in 2021 and the others in 2020, matching the evaluation years in RESULTS,
      // so the timetable ids built here (e.g. "2021S03") are the same ones result() puts in each
      // record.
      int year = s[0].equals("S03") ? 2021 : 2020;
      UDict l = new UDict();
      l.putObject("Subject", new UString(sub(s[0])));
      l.putObject("Timetable", new UString(tt(year + s[0])));
      // T01 teaches every lecture, so the teacher-result totals take in all nine results.
      l.addObject("担当教員", new UReference(staff("T01")));
      l.addObject("FACULTY", new UString("工学部"));
      store("SA/lecture/" + year + "/" + year + s[0], lec(year + s[0]), l);
      insert(url, "t_sa_lecture", lec(year + s[0]), s[0], year);
      staffDict.addObject(new UPath("担当科目", "" + year), new UReference(lec(year + s[0])));
    }
    insert(url, "t_sa_staff", staff("T01"), "教員一", "", "きょういんいち", "きょういんいち", "");
    store("SA/staff/T01", staff("T01"), staffDict);
    // Each result goes both into the relational table and into a per-student, per-subject file
    // holding a one-element array.
    for (Object[] r : RESULTS) {
      insert(url, "t_sa_resultrec", sid((String)r[0]), r[0], sub((String)r[1]), tt(r[2] + (String)r[1]), r[2]);
      save(new File(top, "SA/result-student-subject/1/" + r[0] + "/" + r[1] + ".utlf"),
          SA + "Form=Result/SID=" + r[0] + "/Subject=" + r[1], null, new UArray(Arrays.asList(result(r))));
    }
  }

  @Test
  public void studentResultCountsResultsByOrganizationAndGrade() throws Exception {
    File dir = tmp.getRoot();
    // hierarchy(dir, false) leaves out the department, so results are broken down by faculty only;
    // "$type" in the output path is replaced per book type, as the four files checked below show.
    sa(dir, "student-result", new File(dir, "sr/$type").getPath(),
        "--hierarchy", hierarchy(dir, false).getPath(), "--from", "2020", "--to", "2020");
    // one book per type; the 2020 sheet of the entry-year book: 全学年, 1年, 2年
    for (String type : new String[]{"enter", "evaluation", "leave", "graduate"})
      assertTrue(type, new File(dir, "sr/" + type + ".html").isFile());
    List<List<String>> rows = sheet(new File(dir, "sr/enter.xlsx"), "2020");
    // Header plus three rows: 全学年, 1年 and 2年.
    assertEquals(4, rows.size());
    // organization, year, grade, students, results, subjects, passed, failed, ..., credits, std GPA μ
    assertEquals(Arrays.asList("工学部", "2020", "全学年", "3", "9", "3", "7", "2"), rows.get(1).subList(0, 8));
    // 15 credits is 3 students times 5 credits.
    assertEquals("15", rows.get(1).get(9));
    assertEquals(7.0 / 3, Double.parseDouble(rows.get(1).get(10)), 1e-6);
    // The 2年 row holds only the three S03 results graded in year 2: one subject, 2 passed (90 and
    // 80) and 1 failed (55).
    assertEquals(Arrays.asList("工学部", "2020", "2年", "3", "3", "1", "2", "1"), rows.get(3).subList(0, 8));
    assertTrue(new File(dir, "sr/enter-2020-eng-graph/number-of-students.png").length() > 0);
    // The "eng" in the file name is the faculty's UniqueID from the hierarchy.
    assertTrue(read(new File(dir, "sr/enter-2020-eng.html")).contains("学生成績 (工学部，入学年度: 2020年度)"));
    // a student of 2022 whose only result is a transferred credit (認定): no graded credits and none passed,
    // yet the row still has a cell under every header
    insert(db.url, "t_student_state", sid("1004"), "2022-04-01", "2023-03-31", "女性", "学部学生", "正規学生", "",
        "2022-04-01", "一般入学", "9999-99-99", "", "工学部", "機械", "", "", 1, true);
    UDict all = new UDict();
    all.addObject("Result", dict("Subject", new UReference(sub("S01")), "現況", "1", "評価", "認定", "取得時学年", "1"));
    store("SA/student-all/1/1004", "utlf://SA.jim.tokushima-u.ac.jp/Form=All/SID=1004", all);
    // 1004's only state row starts in 2022, so asking for 2022 alone gives a sheet with just this
    // student: 1 student, 1 result.
    sa(dir, "student-result", new File(dir, "sr22/$type").getPath(),
        "--hierarchy", hierarchy(dir, false).getPath(), "--from", "2022", "--to", "2022");
    rows = sheet(new File(dir, "sr22/enter.xlsx"), "2022");
    assertEquals(Arrays.asList("工学部", "2022", "全学年", "1", "1"), rows.get(1).subList(0, 5));
    assertEquals(rows.get(0).size(), rows.get(1).size());
  }

  @Test
  public void irConsortiumWritesOneRowPerStudent() throws Exception {
    File dir = tmp.getRoot();
    sa(dir, "make-data-for-IR-consortium", new File(dir, "irc/index").getPath(),
        "--hierarchy", hierarchy(dir).getPath(), "--from", "2020", "--to", "2020", "--survey-date", "20240401");
    List<String> lines = Files.readAllLines(new File(dir, "irc/dataTable.csv").toPath(), StandardCharsets.UTF_8);
    assertEquals(4, lines.size());
    // age on the survey date, prefecture codes (99: not a prefecture), the kind from the admission record,
    // std GPA over all results and the credits passed
    assertEquals("1002,女性,2,2001,12,22,徳島県,36,2020,一般入試(前期日程),2,2020,2020,3.0,5.0", lines.get(2));
    // Ages as of 2024-04-01: 1002, born 2001-12-01, is 22, and 1003, born 2002-04-02, is 21 since
    // the birthday falls a day later. 1002 passed all 5 credits; 1003 lost S02's 1 credit to a
    // score of 50, leaving 4.
    assertEquals("1003,男性,1,2002,4,21,外国,99,2020,一般入試(前期日程),2,2020,2020,2.0,4.0", lines.get(3));
    // without -graph-conf the job writes the same table and still ends
    ok(dir, Collections.singletonMap("UTLF_REPOSITORY_DIR", new File(dir, "repository").getPath()), "sa",
        "make-data-for-IR-consortium", "-quiet", "-topdir", top.getPath(), "-rdb-url", db.url,
        "-out", new File(dir, "irc0/index").getPath(), "--hierarchy", hierarchy(dir).getPath(),
        "--from", "2020", "--to", "2020", "--survey-date", "20240401");
    // The run without -graph-conf must give exactly the lines of the first run.
    assertEquals(lines, Files.readAllLines(new File(dir, "irc0/dataTable.csv").toPath(), StandardCharsets.UTF_8));
    // a student of 2023 with neither a record of their own nor an admission record: sex unknown (9)
    insert(db.url, "t_student_state", sid("1005"), "2023-04-01", "2024-03-31", "", "学部学生", "正規学生", "",
        "2023-04-01", "一般入学", "9999-99-99", "", "工学部", "機械", "", "", 1, true);
    // 1005 starts in 2023, so the 2023 range picks this student alone: header plus one line.
    sa(dir, "make-data-for-IR-consortium", new File(dir, "irc23/index").getPath(),
        "--hierarchy", hierarchy(dir).getPath(), "--from", "2023", "--to", "2023", "--survey-date", "20240401");
    lines = Files.readAllLines(new File(dir, "irc23/dataTable.csv").toPath(), StandardCharsets.UTF_8);
    assertEquals(2, lines.size());
    // The state row's empty sex leaves the second cell empty and gives the sex code 9.
    assertTrue(lines.get(1), lines.get(1).startsWith("1005,,9,"));
  }

  @Test
  public void subjectListKeepsOnlySubjectsMarkedTrue() throws Exception {
    File dir = tmp.getRoot();
    UDict marks = new UDict();
    // The key is the full subject id; the checks below show "○" keeps a subject, while "×" or no
    // entry at all drops it.
    marks.putObject(sub("S01"), new UString("○"));
    marks.putObject(sub("S03"), new UString("×"));
    UTLF u = new UTLF();
    u.setContentDict(marks);
    File subjects = new File(dir, "subjects.utlf");
    u.save(subjects);
    sa(dir, "make-data-for-IR-consortium", new File(dir, "irc/index").getPath(),
        "--hierarchy", hierarchy(dir).getPath(), "--from", "2020", "--to", "2020", "--subject", subjects.getPath());
    List<String> lines = Files.readAllLines(new File(dir, "irc/dataTable.csv").toPath(), StandardCharsets.UTF_8);
    // S02 (no mark) and S03 (×) are left out: only S01's 2 credits count
    assertTrue(lines.get(1), lines.get(1).endsWith(",4.0,2.0"));
    // The third line is 1003, whose 70 in S01 gives 2.0 against 1001's 4.0 for 95, with the same 2
    // credits each.
    assertTrue(lines.get(3), lines.get(3).endsWith(",2.0,2.0"));
  }

  @Test
  public void nichiaDataHasGpaByGradeAndCareer() throws Exception {
    File dir = tmp.getRoot();
    sa(dir, "make-data-for-Nichia", new File(dir, "nichia/index").getPath(),
        "--hierarchy", hierarchy(dir).getPath(), "--from", "2020", "--to", "2020");
    // The sheet is named DATA; header plus one row per student.
    List<List<String>> rows = sheet(new File(dir, "nichia/dataTable.xlsx"), "DATA");
    assertEquals(4, rows.size());
    List<String> head = rows.get(0), s1003 = rows.get(3);
    assertEquals("1003", s1003.get(0));
    // old GPA over all credits, with the credits passed beside it; a grade with no credit passed is left blank
    assertEquals("2", s1003.get(head.indexOf("GPA")));
    assertEquals("4", s1003.get(head.indexOf("GPAc")));
    // Worked from the other cells: GPA 2 over 5 credits is 10 points, GPA2 3 over S03's 2 credits
    // is 6, which leaves 4 points over the 3 first-year credits (S01 and the failed S02), or
    // 1.333.
    assertEquals("1.333", s1003.get(head.indexOf("GPA1")));
    assertEquals("3", s1003.get(head.indexOf("GPA2")));
    // Row 1 is 1001, whose only second-year result, S03, scored 55 and passed nothing, so GPA2 is
    // blank.
    assertEquals("", rows.get(1).get(head.indexOf("GPA2")));
    assertEquals("一般入学", s1003.get(head.indexOf("入学区分分類")));
    assertEquals("2024", s1003.get(head.indexOf("出学年")));
    assertEquals("就職", s1003.get(head.indexOf("進路")));
  }

  @Test
  public void teacherResultSumsTheResultsOfTheTeachersLectures() throws Exception {
    File dir = tmp.getRoot();
    // The job saves one record per year and teacher under this folder, e.g. 2020/T01.utlf.
    File data = tmp.newFolder("data");
    sa(dir, "teacher-result", new File(dir, "t/index").getPath(),
        "--data-dir", data.getPath(), "--from", "2020", "--to", "2021");
    UDict d = new UTLF(new File(data, "2020/T01.utlf")).getContentDict();
    // 2020 holds S01 and S02 for three students: 6 results, 5 passed (only 1003's 50 fails), 9
    // credits = 3 × 2 + 3 × 1.
    assertEquals(6, d.getInteger("履修数", 0));
    assertEquals(5, d.getInteger("合格", 0));
    assertEquals(9.0, d.getReal("単位数", 0), 1e-9);
    // The 2021 sheet holds only S03's three results (55, 90, 80) under T01: 3 results, 1 subject,
    // 2 passed, 1 failed.
    List<List<String>> rows = sheet(new File(dir, "t/index.xlsx"), "2021");
    // name, year, results, subjects, passed, failed, ratio, credits, credits shared out, std GPA
    assertEquals(Arrays.asList("教員一", "2021", "3", "1", "2", "1"), Arrays.asList(rows.get(1).get(2),
        rows.get(1).get(6), rows.get(1).get(7), rows.get(1).get(8), rows.get(1).get(9), rows.get(1).get(10)));
    assertEquals(7.0 / 3, Double.parseDouble(rows.get(1).get(14)), 1e-6);
    // with a subject file only S01 (○) counts: S02 (no mark) and S03 (×, the only 2021 subject) are skipped
    UDict marks = new UDict();
    marks.putObject(sub("S01"), new UString("○"));
    marks.putObject(sub("S03"), new UString("×"));
    // A fresh data folder keeps the records of the first run apart from this one.
    File subjects = save(new File(dir, "subjects.utlf"), null, null, marks), data1 = tmp.newFolder("data1");
    sa(dir, "teacher-result", new File(dir, "t1/index").getPath(), "--data-dir", data1.getPath(),
        "--from", "2020", "--to", "2021", "--subject", subjects.getPath());
    d = new UTLF(new File(data1, "2020/T01.utlf")).getContentDict();
    // Only S01 remains in 2020: 3 results and 6 credits = 3 × 2.
    assertEquals(3, d.getInteger("履修数", 0));
    assertEquals(6.0, d.getReal("単位数", 0), 1e-9);
    // The 2021 sheet is header only, since S03, its only subject, is marked ×.
    assertEquals(1, sheet(new File(dir, "t1/index.xlsx"), "2021").size());
  }

  @Test
  public void makeSubjectResultDataSavesOneFilePerSubjectAndYear() throws Exception {
    File dir = tmp.getRoot();
    File data = tmp.newFolder("data");
    // "evaluation" comes after the options; records are named by subject code in a folder per
    // year.
    sa(dir, "make-subject-result-data", dir.getPath(), "--data-dir", data.getPath(),
        "--from", "2020", "--to", "2020", "evaluation");
    UDict d = new UTLF(new File(data, "2020/S01.utlf")).getContentDict();
    assertEquals(3, d.getInteger("履修数", 0));
    // One reference per student who took S01 in 2020.
    assertEquals(3, d.getObjectList(UReference.class, "Students").size());
    assertEquals("工学部", d.getText("FACULTY", ""));
    // S03 was graded in 2021 only: its 2020 file counts nothing
    assertEquals(0, new UTLF(new File(data, "2020/S03.utlf")).getContentDict().getInteger("履修数", -1));
    // with a subject file only S01 (○) is saved: S02 (no mark) and S03 (×) are skipped
    UDict marks = new UDict();
    marks.putObject(sub("S01"), new UString("○"));
    marks.putObject(sub("S03"), new UString("×"));
    File subjects = save(new File(dir, "subjects.utlf"), null, null, marks), data1 = tmp.newFolder("data1");
    sa(dir, "make-subject-result-data", dir.getPath(), "--data-dir", data1.getPath(),
        "--from", "2020", "--to", "2020", "--subject", subjects.getPath(), "evaluation");
    // With marks, no file is written for S02 or S03 at all, unlike the unfiltered run, which wrote
    // an empty S03 file.
    assertEquals(Collections.singletonList("S01.utlf"), Arrays.asList(new File(data1, "2020").list()));
    assertEquals(3, new UTLF(new File(data1, "2020/S01.utlf")).getContentDict().getInteger("履修数", 0));
  }

  @Test
  public void subjectResultWritesPagesFromTheSavedData() throws Exception {
    File dir = tmp.getRoot();
    File data = tmp.newFolder("data"), out = tmp.newFolder("out");
    // Both jobs take the same options, so subject-result reads the records that
    // make-subject-result-data saved into data; the order of the two calls matters.
    String[] common = {"--hierarchy", hierarchy(dir).getPath(), "--data-dir", data.getPath(), "--from", "2020",
        "--to", "2021", "--show-all"};
    sa(dir, "make-subject-result-data", out.getPath(), common);
    sa(dir, "subject-result", out.getPath(), common);
    assertTrue(read(new File(out, "index.html")).contains("科目別"));
    // each subject has a page of its own under s/, with its graphs under s/g/
    String page = read(new File(out, "s/S01.html")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    // Tags are stripped and whitespace folded so that S01's 2020 row reads as one string: 3
    // results, all 3 passed (95, 85, 70), none failed, ratio 1.0.
    assertTrue(page, page.contains("2020 3 3 0 1.0 1 1 1 0 0 3.0"));
    assertTrue(new File(out, "s/g/S03-pdf.png").length() > 0);
    // mech is the department's UniqueID, which appears because hierarchy(dir) includes the
    // department.
    assertTrue(new File(out, "mech.html").isFile());
  }

  /**
   * Builds the record of one RESULTS row; the timetable reference uses the same year-plus-code id
   * as the lecture records, and year, grade and score become 評価年度, 取得時学年 and 点数.
   */
  static UDict result(Object[] r) {
    UDict d = new UDict();
    d.putObject("Subject", new UReference(sub((String)r[1])));
    d.putObject("Timetable", new UReference(tt(r[2] + (String)r[1])));
    d.putObject("現況", new UString("1"));
    d.putObject("履修フラグ", new UString("1"));
    d.putObject("評価年度", new UString("" + r[2]));
    d.putObject("取得時学年", new UString("" + r[3]));
    d.putObject("点数", new UReal((Integer)r[4]));
    return d;
  }

  /**
   * Saves d under top at rel plus ".utlf", with the given id.
   */
  static void store(String rel, String id, UDict d) throws Exception {
    save(new File(top, rel + ".utlf"), id, null, d);
  }

  /** A hierarchy of one faculty with one department. */
  static File hierarchy(File dir) throws Exception {
    return hierarchy(dir, true);
  }

  /**
   * With department false the faculty has no Children, so outputs are per faculty only;
   * StandardYears is 4.
   */
  static File hierarchy(File dir, boolean department) throws Exception {
    UDict child = new UDict();
    child.putObject("Name", new UString("機械"));
    child.putObject("UniqueID", new UString("mech"));
    child.addObject("DEPARTMENT", new UString("機械"));
    UDict fac = new UDict();
    fac.putObject("Name", new UString("工学部"));
    fac.putObject("UniqueID", new UString("eng"));
    fac.addObject("FACULTY", new UString("工学部"));
    fac.putObject("StandardYears", new UInteger(4));
    if (department) fac.addObject("Children", child);
    UArray a = new UArray();
    a.addObject(fac);
    return save(new File(dir, "hierarchy.utlf"), null, null, a);
  }

  /** Runs `sa OP` with the repository, database and graph settings, then the job's own arguments. */
  static Run sa(File dir, String op, String out, String... args) throws Exception {
    // Written afresh on every call into the test's folder, 480 by 320.
    File graphConf = save(new File(dir, "graph.utlf"), null, null, dict("Width", 480, "Height", 320));
    // The shared options come before the job's own arguments, with -out set to the out given here.
    List<String> l = new ArrayList<>(Arrays.asList("sa", op, "-quiet", "-topdir", top.getPath(), "-rdb-url", db.url,
        "-graph-conf", graphConf.getPath(), "-out", out));
    l.addAll(Arrays.asList(args));
    // The repository directory sits inside dir, so each test gets its own.
    Map<String, String> env = Collections.singletonMap("UTLF_REPOSITORY_DIR", new File(dir, "repository").getPath());
    return ok(dir, env, l.toArray(new String[0]));
  }
}
