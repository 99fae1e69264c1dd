/*
 * Runs the birthdate, equivalent-id, admission, spreadsheet and evalsheet commands through main,
 * using a temporary working directory, a per-test Schema database and, where needed, a local
 * repository directory named by UTLF_REPOSITORY_DIR. Inputs come from the shared helpers (dict,
 * save, register, refs, sql) and from book, which writes .xlsx workbooks with Apache POI. Outputs
 * are read back as UTLF content through content, as database rows whose columns rows joins with
 * "|", or as sheet rows of strings through sheet. Several tests build a table by hand instead of
 * running initialize-rdb, so a table must exist before any INSERT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** birthdate, equivalent-id, admission, spreadsheet and evalsheet, run through main. */
public class MiscOpsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A per-test Rule, so each test gets its own database setup.
   */
  @Rule public Schema db = new Schema("miscops");
  /**
   * PA ends in "PID=", so a personnel number is appended directly; SA is a bare base to which each
   * id kind and value is added.
   */
  static final String PA = "utlf://PA.db.example/PID=", SA = "utlf://SA.db.example/";

  // ---- helpers

  /** A workbook: each sheet is {name}, then rows of cells. */
  static File book(File file, String[][]... sheets) throws Exception {
    try (XSSFWorkbook wb = new XSSFWorkbook()) {
      for (String[][] sh : sheets) {
        Sheet s = wb.createSheet(sh[0][0]);
        for (int r = 1; r < sh.length; r++) {
          Row row = s.createRow(r - 1);
          for (int c = 0; c < sh[r].length; c++) row.createCell(c).setCellValue(sh[r][c]);
        }
      }
      // Needed for nested targets such as the committee workbooks under com/.
      file.getParentFile().mkdirs();
      try (OutputStream o = new FileOutputStream(file)) {
        wb.write(o);
      }
    }
    return file;
  }

  static Map<String, String> env(String... kv) {
    Map<String, String> m = new HashMap<>();
    // Reads arguments in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last key.
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  // ---- spreadsheet

  @Test
  public void spreadsheetExportWritesOneRowPerRecord() throws Exception {
    File dir = tmp.getRoot();
    UArray a = new UArray();
    a.addObject(dict("Name", "Alice", "Age", 20));
    UDict bob = dict("Name", "Bob", "Age", 31);
    bob.addObject("Tags", new UString("x"));
    // Bob has two Tags values, and export joins them with a newline into one cell, "x\ny".
    bob.addObject("Tags", new UString("y"));
    a.addObject(bob);
    save(new File(dir, "people.utlf"), null, "People", a);
    // Export fields are separated by ";". The sheet takes its name from the document title,
    // People.
    ok(dir, env(), "spreadsheet", "-in", "people.utlf", "-out", "people.xlsx", "export", "Name", ";", "Age", ";", "Tags");
    List<List<String>> rows = sheet(new File(dir, "people.xlsx"), "People");
    assertEquals(Arrays.asList("Name", "Age", "Tags"), rows.get(0));
    // Alice has no Tags, so only her first two cells are compared.
    assertEquals(Arrays.asList("Alice", "20"), rows.get(1).subList(0, 2));
    assertEquals(Arrays.asList("Bob", "31", "x\ny"), rows.get(2));
    assertEquals(3, rows.size());
  }

  // ---- equivalent-id

  @Test
  public void equivalentIdRdbRegisterPairsKeyWithExistingDestinations() throws Exception {
    File dir = tmp.getRoot(), repo = new File(dir, "repo");
    String url = db.url;
    // Registers A=1 and B=1, each with Self set to its own id and Same pointing to both B=1 and
    // B=2. B=2 is never registered.
    for (String[] d : new String[][] { {"A=1", "Doc One"}, {"B=1", "Bee"} }) {
      UDict c = dict("Self", new UReference("utlf://misc.test/" + d[0]));
      c.addObject("Same", new UReference("utlf://misc.test/B=1"));
      c.addObject("Same", new UReference("utlf://misc.test/B=2"));
      register(repo, "utlf://misc.test/" + d[0], d[1], c);
    }
    refs(new File(dir, "refs.utlf"), "utlf://misc.test/A=1");
    Map<String, String> env = env("UTLF_REPOSITORY_DIR", repo.getPath());
    // initialize-rdb must run first, so that t_equivalent_id exists for rdb-register.
    ok(dir, env, "equivalent-id", "-topdir", ".", "-rdb-url", url, "initialize-rdb");
    // Only A=1 is listed. Self gives the first id and each Same gives a candidate second id, and
    // --check-destination-existence drops B=2. The titles come from the registered documents.
    ok(dir, env, "equivalent-id", "-topdir", ".", "-rdb-url", url, "-in", "refs.utlf", "-key", "Self",
        "rdb-register", "--note", "N1", "--check-destination-existence", "Same");
    // B=2 does not exist and is skipped.
    assertEquals(Arrays.asList("utlf://misc.test/A=1|Doc One|utlf://misc.test/B=1|Bee|N1"),
        rows(url, "SELECT c_id1, c_title1, c_id2, c_title2, c_note FROM t_equivalent_id"));
    // 150 pairs, each of P and Q naming the other, are registered by the default workers at once: one row each.
    String[] ids = new String[300];
    for (int i = 0; i < ids.length; i++) {
      // Even i gives P and odd i gives Q, both with number i/2; for example, i=5 is Q=2, whose
      // Same is P=2. Every pair is therefore named from both sides.
      ids[i] = "utlf://misc.test/" + "PQ".charAt(i % 2) + "=" + i / 2;
      register(repo, ids[i], "t", dict("Self", new UReference(ids[i]),
          "Same", new UReference("utlf://misc.test/" + "QP".charAt(i % 2) + "=" + i / 2)));
    }
    refs(new File(dir, "pairs.utlf"), ids);
    ok(dir, env, "equivalent-id", "-topdir", ".", "-rdb-url", url, "-in", "pairs.utlf", "-key", "Self", "rdb-register", "--note", "N2", "Same");
    // Exactly 150 rows, not 300, although the workers handle both directions of every pair.
    assertEquals(Arrays.asList("150"), rows(url, "SELECT count(*) FROM t_equivalent_id WHERE c_note = 'N2'"));
  }

  void equivalentTable(String url, String... rows) throws Exception {
    sql(url, "CREATE TABLE t_equivalent_id (c_id1 text, c_title1 text, c_id2 text, c_title2 text, c_note text)");
    // Reads rows in id1, id2, note triples, with both titles fixed to 't'; the length must be a
    // multiple of 3.
    for (int i = 0; i < rows.length; i += 3)
      sql(url, "INSERT INTO t_equivalent_id VALUES ('" + rows[i] + "', 't', '" + rows[i + 1] + "', 't', '" + rows[i + 2] + "')");
  }

  @Test
  public void equivalentIdExportRdbListsPairsInOrder() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    // Rows are inserted with B before A, yet the export lists A=1's pair first and numbers the
    // rows from 1.
    equivalentTable(url, "utlf://misc.test/B=1", "utlf://misc.test/C=1", "N2", "utlf://misc.test/A=1", "utlf://misc.test/B=1", "N1");
    ok(dir, env(), "equivalent-id", "-topdir", ".", "-rdb-url", url, "-out", "eq.xlsx", "export-rdb");
    List<List<String>> rows = sheet(new File(dir, "eq.xlsx"), "EquivalentID");
    assertEquals(Arrays.asList("#", "ID1", "Title1", "ID2", "Title2", "Note"), rows.get(0));
    assertEquals(Arrays.asList("1", "utlf://misc.test/A=1", "t", "utlf://misc.test/B=1", "t", "N1"), rows.get(1));
    assertEquals(Arrays.asList("2", "utlf://misc.test/B=1", "t", "utlf://misc.test/C=1", "t", "N2"), rows.get(2));
  }

  @Test
  public void equivalentIdExportRdbSetJoinsChainsIntoOneRow() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    // (A,B), (C,D), (B,C) make one group; (E,F) another.
    equivalentTable(url, "utlf://misc.test/A", "utlf://misc.test/B", "n", "utlf://misc.test/C", PA + "10000001", "n",
        "utlf://misc.test/B", "utlf://misc.test/C", "n", "utlf://misc.test/E", "utlf://misc.test/F", "n");
    ok(dir, env(), "equivalent-id", "-topdir", ".", "-rdb-url", url, "-out", "set.xlsx", "export-rdb-set");
    List<List<String>> rows = sheet(new File(dir, "set.xlsx"), "EquivalentIDSet");
    assertEquals("PA.PID", rows.get(0).get(1));
    assertEquals(3, rows.size());
    // The order of the groups is not fixed, so the test finds the A group by its id list in column
    // 8.
    List<String> group = rows.get(1).get(8).contains("misc.test/A") ? rows.get(1) : rows.get(2);
    assertEquals("10000001", group.get(1));
    assertEquals("utlf://misc.test/A\nutlf://misc.test/B\nutlf://misc.test/C", group.get(8));
  }

  @Test
  public void equivalentIdPropagateAndDeleteWorkByNote() throws Exception {
    File dir = tmp.getRoot(), repo = new File(dir, "repo");
    String url = db.url;
    equivalentTable(url, "utlf://misc.test/A", "utlf://misc.test/B", "N1", "utlf://misc.test/C", "utlf://misc.test/D", "N2");
    Map<String, String> env = env("UTLF_REPOSITORY_DIR", repo.getPath());
    // Only the N1 pairs go to the repository, as eqid/N1.tsv with tab-separated id, title, id,
    // title. The pair can then be retrieved from B back to A.
    ok(dir, env, "equivalent-id", "-topdir", ".", "-rdb-url", url, "rdb-propagate-to-repository", "N1");
    assertEquals(Arrays.asList("utlf://misc.test/A\tt\tutlf://misc.test/B\tt"),
        Files.readAllLines(new File(repo, "eqid/N1.tsv").toPath(), StandardCharsets.UTF_8));
    assertTrue(new UTLFRepositoryClient(repo).retrieveEquivalentIds(new UTLFId("utlf://misc.test/B")).contains(new UTLFId("utlf://misc.test/A")));
    assertFalse(new File(repo, "eqid/N2.tsv").exists());
    // rdb-delete removes only the rows whose note is N1, so the N2 row remains.
    ok(dir, env, "equivalent-id", "-topdir", ".", "-rdb-url", url, "rdb-delete", "N1");
    assertEquals(Arrays.asList("N2"), rows(url, "SELECT c_note FROM t_equivalent_id"));
  }

  // ---- birthdate

  /** 10000001, 2 and 4 share a birthday, 1 and 2 also a name in variant forms; the variant table on a local mirror. */
  Map<String, String> birthdateInputs(File dir) throws Exception {
    // Each row holds a number, a name, an English name, a reading and a birthdate. Three of the
    // four share 1970-05-01.
    String[][] staff = {
        {"10000001", "髙田 太郎", "Takada Taro", "たかだ たろう", "1970-05-01"},
        {"10000002", "高田 太郎", "TARO TAKADA", "タカダ タロウ", "1970-05-01"},
        {"10000003", "鈴木 花子", "SUZUKI HANAKO", "スズキ ハナコ", "1985-03-03"},
        {"10000004", "佐藤 一郎", "SATO ICHIRO", "サトウ イチロウ", "1970-05-01"}};
    for (String[] s : staff)
      save(new File(dir, "PA/personnel/1/" + s[0] + ".utlf"), PA + s[0], null, dict("個人/氏名(日)", s[1], "個人/氏名(英)", s[2],
          "個人/氏名(読)", s[3], "個人/生年月日", new UDate(s[4]), "個人/性別", "男"));
    UArray variants = new UArray();
    // A one-entry variant table with one Code and one Variant. It is saved under the mirror
    // directory at the path the command reads, as later shown by the run without it.
    UDict v = dict("Code", "U+9AD8");
    v.addObject("Variant", new UString("U+9AD9"));
    variants.addObject(v);
    File web = new File(dir, "web");
    save(new File(web, "cms.university.example/dist/Unicode/variant.utlf"), null, null, variants);
    return env("UTLF_REPOSITORY_DIR", new File(dir, "repo").getPath(), "UTLF_URL_MIRROR", web.getPath());
  }

  /**
   * Creates t_equivalent_id and inserts into t_birthdate, which the caller must already have
   * created. Of the four birthdate rows, three share one date.
   */
  void birthdateRows(String url) throws Exception {
    sql(url, "CREATE TABLE t_equivalent_id (c_id1 text, c_title1 text, c_id2 text, c_title2 text, c_note text)");
    for (String[] r : new String[][] { {"1970-05-01", "10000001"}, {"1970-05-01", "10000002"}, {"1970-05-01", "10000004"}, {"1985-03-03", "10000003"} })
      sql(url, "INSERT INTO t_birthdate VALUES ('" + r[0] + "', '" + PA + r[1] + "', '男', '')");
  }

  @Test
  public void birthdateExportMarksNamesThatDifferOnlyInVariantsAndAutoLinks() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    Map<String, String> env = birthdateInputs(dir);
    // initialize-rdb provides t_birthdate, which birthdateRows inserts into.
    ok(dir, env, "birthdate", "-topdir", ".", "-rdb-url", url, "initialize-rdb");
    birthdateRows(url);
    // A link from another source, in the table and in the repository: an automatic equivalence.
    sql(url, "INSERT INTO t_equivalent_id VALUES ('" + PA + "10000002', '', '" + PA + "10000003', '', 'PA')");
    new UTLFRepositoryClient(new File(env.get("UTLF_REPOSITORY_DIR"))).registerEqIdPairs(Arrays.asList(
        new UTLFEqIdPair(new UTLFId(PA + "10000002"), "", new UTLFId(PA + "10000003"), "")), "PA", "test");
    ok(dir, env, "birthdate", "-topdir", ".", "-rdb-url", url, "-out", "bd.xlsx", "export-rdb");
    List<List<String>> rows = sheet(new File(dir, "bd.xlsx"), "誕生日");
    assertEquals(4, rows.size());
    List<String> r1 = rows.get(1), r2 = rows.get(2);
    assertEquals(PA + "10000001", r1.get(4));
    // The English name is shown in upper case, even though the stored form is mixed case.
    assertEquals("TAKADA TARO", r1.get(6));
    // D, S, C (names equal after variants and word order: half), P (pronunciations equal: full)
    assertEquals(Arrays.asList("○", "○", "△", "○"), r1.subList(9, 13));
    assertEquals(PA + "10000002", r2.get(4));
    // against 10000004: the same date and sex, other names
    assertEquals(Arrays.asList("○", "○", "", ""), r2.subList(9, 13));
    // Columns 14, 16 and 17 show the linked id, a count of 1 and the source "Auto".
    assertEquals(PA + "10000003", r2.get(14));
    assertEquals("1", r2.get(16));
    assertEquals("Auto", r2.get(17));
    // A mirror without the variant table: the names are compared as they are, and 高田 太郎 and 佐藤 一郎 still differ.
    env.put("UTLF_URL_MIRROR", tmp.newFolder("empty").getPath());
    ok(dir, env, "birthdate", "-topdir", ".", "-rdb-url", url, "-out", "bd2.xlsx", "export-rdb");
    assertEquals(Arrays.asList("○", "○", "", ""), sheet(new File(dir, "bd2.xlsx"), "誕生日").get(2).subList(9, 13));
  }

  @Test
  public void birthdatePreviousDefinitionRegistersManualLinks() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    Map<String, String> env = birthdateInputs(dir);
    sql(url, "CREATE TABLE t_birthdate (c_date text, c_id text, c_sex text, c_title text)");
    birthdateRows(url);
    // The previous definition declares 10000003 equivalent to 10000001 with the note "checked".
    // The command registers this pair with the note Birthdate.
    book(new File(dir, "prev.xlsx"), new String[][] { {"誕生日"}, {"ID", "Equivalent", "EqIDs", "Note"},
        {PA + "10000003", PA + "10000001", "", "checked"} });
    ok(dir, env, "birthdate", "-topdir", ".", "-rdb-url", url, "-out", "bd.xlsx", "export-rdb", "--previous-definition", "prev.xlsx");
    assertEquals(Arrays.asList(PA + "10000003|" + PA + "10000001|Birthdate"),
        rows(url, "SELECT c_id1, c_id2, c_note FROM t_equivalent_id"));
    List<List<String>> rows = sheet(new File(dir, "bd.xlsx"), "誕生日");
    // 10000003 is merged into 10000001's row, whose dates now include its own.
    assertEquals(4, rows.size());
    assertEquals(PA + "10000001", rows.get(1).get(4));
    // The merged row lists both dates, separated by a newline.
    assertEquals("1970-05-01\n1985-03-03", rows.get(1).get(3));
    assertEquals(PA + "10000003", rows.get(1).get(15));
    assertEquals(PA + "10000002", rows.get(2).get(4));
  }

  // ---- admission

  @Test
  public void admissionAdjustSubjectScoresCenterTestAndSurvivesARerun() throws Exception {
    File dir = tmp.getRoot();
    UDict c = dict("国語", "国語", "国語/素点", 150, "数学1", "数学I・A", "数学1/素点", 80);
    UDict adm = dict("AdmissionID", "2020000001", "合否区分", "合格", "個別試験/面接得点", 30);
    adm.putObject("センター試験", c);
    File f = save(new File(dir, "Admission/admission/202000/2020000001.utlf"), SA + "AdmissionID=2020000001", null, adm);
    // A 公民 answer whose subject could not be identified, and so has no 素点, comes first and stops no later record.
    UDict u = dict("AdmissionID", "2020000003", "合否区分", "合格");
    u.putNodeObject(new UPath("センター試験", "公民"), dict("", "解答科目が特定できない科目"));
    save(new File(dir, "Admission/admission/202000/2020000003.utlf"), SA + "AdmissionID=2020000003", null, u);
    refs(new File(dir, "list.utlf"), SA + "AdmissionID=2020000003", SA + "AdmissionID=2020000001");
    // Worked example for 国語: (150-120)/30*10+50 = 60, and 150/200 gives 75 %得点. 数学I・A has only 配点
    // 200, so the mean defaults to 100 and the deviation to 20, giving (80-100)/20*10+50 = 40.
    save(new File(dir, "all.utlf"), null, null, dict("国語/配点", 200, "国語/平均点", 120, "国語/標準偏差", 30, "数学I・A/配点", 200));
    save(new File(dir, "cs.utlf"), null, null, dict("国語", "国語", "数学I・A", "数学"));
    // The command runs twice on the same files, and the asserted values must hold after the second
    // run.
    for (int i = 0; i < 2; i++)
      ok(dir, env(), "admission", "-topdir", ".", "-in", "list.utlf", "adjust-subject",
          "--center-all-dict", "all.utlf", "--center-subject-dict", "cs.utlf");
    UDict d = content(f);
    assertEquals(60.0, d.getReal(new UPath("センター試験", "科目", "国語", "偏差値"), 0), 1e-9);
    // No average given: half of 配点, and a tenth of it as deviation, for the subject and its 教科 total.
    assertEquals(40.0, d.getReal(new UPath("センター試験", "科目", "数学I・A", "偏差値"), 0), 1e-9);
    assertEquals(40.0, d.getReal(new UPath("センター試験", "教科", "数学", "偏差値"), 0), 1e-9);
    assertEquals(200.0, d.getReal(new UPath("センター試験", "教科", "国語", "配点"), 0), 1e-9);
    assertEquals(75.0, d.getReal(new UPath("センター試験", "教科", "国語", "%得点"), 0), 1e-9);
    // The interview score is carried into 換算点 unchanged, as the text "30".
    assertEquals("30", d.getText(new UPath("個別試験", "科目", "面接", "換算点"), ""));
  }

  @Test
  public void admissionIncludeStudentAddsRecordsResultsAndTests() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    // Creates the tables that include-student reads: the student row links SID=20200001 to
    // admission 2020000002, and the TOEIC row links T1 to that SID.
    sql(url, "CREATE TABLE t_student (sid text, student_code text, name_pr text, sex text, birthdate text, admission_id text)",
        "INSERT INTO t_student VALUES ('" + SA + "SID=20200001', '20200001', 'x', '男', '2001-04-02', '2020000002')",
        "CREATE TABLE t_student_change (sid text, o_sid text, n_sid text, kind text)",
        "CREATE TABLE t_sa_subject (id text, code text, name_ja text, name_en text, credit text)",
        "INSERT INTO t_sa_subject VALUES ('" + SA + "SubjectID=A1', 'A1', '線形代数', '', '2'), ('" + SA + "SubjectID=B2', 'B2', '', 'Physics', '1')",
        "CREATE TABLE t_toeic (c_id text, c_sid text)",
        "INSERT INTO t_toeic VALUES ('" + SA + "TOEIC=T1', '" + SA + "SID=20200001')",
        "CREATE TABLE t_toefl (c_id text, c_sid text)");
    File f = save(new File(dir, "Admission/admission/202000/2020000002.utlf"), SA + "AdmissionID=2020000002", null,
        dict("AdmissionID", "2020000002", "合否区分/入学", "入学者", "個人/性別", "男", "個人/生年月日", "2001-04-02"));
    save(new File(dir, "SA/student/2/20200001.utlf"), SA + "SID=20200001", null, dict("入学/年月日", new UDate("2020-04-01"),
        "出学/区分", "卒業", "出学/年月日", new UDate("2024-03-25"), "休学/累計月数", 3));
    UDict all = new UDict();
    // A1 is worth 2 credits with a score of 85, and B2 is worth 1 credit with a failing 40. Both
    // count in 数, B2 is listed as 不合格, and the second-year count is 1.
    all.addObject("Result", dict("現況", "1", "Subject", new UReference(SA + "SubjectID=A1"), "評価", "優", "点数", 85, "取得時学年", "1"));
    all.addObject("Result", dict("現況", "1", "Subject", new UReference(SA + "SubjectID=B2"), "評価", "不可", "点数", 40, "取得時学年", "2"));
    save(new File(dir, "SA/student-all/2/20200001.utlf"), null, null, all);
    // Reading 300 plus Listening 350 gives a Total of 650.
    save(new File(dir, "TOE/toeic/T/T1.utlf"), SA + "TOEIC=T1", null, dict("年度", 2021, "Reading", 300, "Listening", 350));
    refs(new File(dir, "list.utlf"), SA + "AdmissionID=2020000002");
    ok(dir, env(), "admission", "-topdir", ".", "-rdb-url", url, "-in", "list.utlf", "include-student");
    UDict d = content(f);
    assertEquals(SA + "SID=20200001", d.getText("SID", ""));
    assertEquals("20200001", d.getText("学籍番号", ""));
    assertEquals(3, d.getInteger(new UPath("学籍簿", "休停学", "累計月数"), 0L));
    assertEquals("2024-03-25", d.getText(new UPath("学籍簿", "卒業", "年月日"), ""));
    assertEquals(2, d.getInteger(new UPath("学籍簿", "成績", "数"), 0L));
    assertEquals("Physics", d.getText(new UPath("学籍簿", "成績", "不合格", "科目"), ""));
    // (85-50)/10 over 2 credits and a failure over 1: 7/3
    assertEquals(7.0 / 3, d.getReal(new UPath("学籍簿", "成績", "GPA"), 0), 1e-9);
    assertEquals(1, d.getInteger(new UPath("学籍簿", "成績", "2年", "数"), 0L));
    assertEquals(650.0, d.getReal(new UPath("TOEIC", "1", "Total"), 0), 1e-9);
  }

  // ---- evalsheet

  /** The repository: the EDB entry 100001 whose personnel number is 10000001. */
  static File evalRepository(File dir) throws Exception {
    File repo = new File(dir, "repo");
    // The EDB entry carries the personnel number, and staff.utlf maps that entry to StaffID S1;
    // the fdsd, post and committee tests depend on this link too.
    register(repo, "utlf://edb.example/EID=100001", null, dict("@.personnelnumber", PA + "10000001"));
    UDict src = new UDict();
    src.addObject("utlf://edb.example/EID=100001", new UReference(SA + "StaffID=S1"));
    save(new File(dir, "staff.utlf"), null, null, src);
    return repo;
  }

  @Test
  public void evalsheetMakeJoinsLecturesAndCountsTakers() throws Exception {
    File dir = tmp.getRoot();
    String url = db.url;
    File repo = evalRepository(dir);
    UDict staff = dict("PID", new UReference(PA + "10000001"));
    staff.addObject("指導学生", new UReference(SA + "SID=20200001"));
    staff.addObject("指導学生", new UReference(SA + "SID=20100001"));
    // Three lectures for 2020, all under the path 担当科目/2020.
    for (String l : new String[] {"L1", "L2", "L3"}) staff.addObject(new UPath("担当科目", "2020"), new UReference(SA + "LectureID=" + l));
    Object[][] docs = {
        {"Form=Book/StaffID=S1", staff},
        {"Form=Book/SID=20200001", dict("氏名", "山田 太郎", "入学/年月日", new UDate("2019-04-01"))},
        {"Form=Book/SID=20100001", dict("氏名", "佐藤 次郎", "入学/年月日", new UDate("2010-04-01"), "出学/年月日", new UDate("2014-03-25"))},
        {"SubjectID=A1", dict("NAME", "線形代数", "単位数", 2)},
        {"SubjectID=A2", dict("NAME", "卒業研究", "単位数", 8)}};
    for (Object[] d : docs) register(repo, SA + d[0], null, (UDict)d[1]);
    for (String[] l : new String[][] { {"L1", "A1"}, {"L2", "A1"}, {"L3", "A2"} }) {
      UDict ld = dict("講義ID", l[0], "Subject", new UReference(SA + "SubjectID=" + l[1]), "時間割コード", "T" + l[0], "開講学期", "前期");
      ld.addObject("開講A", dict("曜日", "月", "開始", "1", "終了", "2"));
      register(repo, SA + "LectureID=" + l[0], null, ld);
    }
    register(repo, PA + "10000001", null, dict("個人/生年月日", new UDate("1970-05-01")));
    sql(url, "CREATE TABLE t_sa_registrec (student text, year text, subject text, c_cancel text, timetable text)");
    // Each row is student, year, cancel flag and timetable. TL1 has s1 and s2 in 2020 and s5 in
    // 2019, TL2 has s3 and s4 (cancelled), and TL3 has s6. Counting only uncancelled 2020 rows
    // gives 2 + 1 = 3 for L1 and L2.
    for (String[] r : new String[][] { {"s1", "2020", "", "TL1"}, {"s2", "2020", "", "TL1"}, {"s3", "2020", "", "TL2"},
        {"s4", "2020", "1", "TL2"}, {"s5", "2019", "", "TL1"}, {"s6", "2020", "", "TL3"} })
      sql(url, "INSERT INTO t_sa_registrec VALUES ('" + r[0] + "', '" + r[1] + "', '', '" + r[2] + "', '" + SA + "TimetableID=" + r[3] + "')");
    ok(dir, env("UTLF_REPOSITORY_DIR", repo.getPath()), "evalsheet", "-rdb-url", url, "-in", "staff.utlf", "makeevalsheetsupplement", "2020");
    UDict d = content(new File(dir, "supplement/100001.utlf"));
    assertEquals("1970-05-01", d.getText(new UPath("個人", "生年月日"), ""));
    // The advisee whose record has an exit date is not listed.
    assertEquals(Arrays.asList("山田 太郎"), texts(d.getObjectList(UDict.class, "指導学生"), "氏名"));
    // 担当科目(元) keeps all three source lectures before any merging.
    assertEquals(3, d.getObjectList(UDict.class, "担当科目(元)").size());
    // L1 and L2 (same subject, term and slot) are one lecture with 2+1 takers; 卒業研究 is left out.
    List<UDict> lectures = d.getObjectList(UDict.class, "担当科目");
    assertEquals(Arrays.asList("L1"), texts(lectures, "講義ID"));
    assertEquals(3, lectures.get(0).getInteger("履修登録数", 0L));
    // A second staff record of the same id neither repeats S1's lectures nor adds their takers again.
    register(repo, SA + "Form=Book/StaffID=S2", null, dict("PID", new UReference(PA + "10000001")));
    UDict two = new UDict();
    for (String s : new String[] {"S1", "S2"}) two.addObject("utlf://edb.example/EID=100001", new UReference(SA + "StaffID=" + s));
    save(new File(dir, "staff.utlf"), null, null, two);
    ok(dir, env("UTLF_REPOSITORY_DIR", repo.getPath()), "evalsheet", "-rdb-url", url, "-in", "staff.utlf", "makeevalsheetsupplement", "2020");
    lectures = content(new File(dir, "supplement/100001.utlf")).getObjectList(UDict.class, "担当科目");
    assertEquals(Arrays.asList("L1"), texts(lectures, "講義ID"));
    assertEquals(3, lectures.get(0).getInteger("履修登録数", 0L));
  }

  @Test
  public void evalsheetFdsdAddsMarkedColumnsOfTheIntegratedSheets() throws Exception {
    File dir = tmp.getRoot();
    File repo = evalRepository(dir);
    // An existing supplement whose content must survive the fdsd run.
    save(new File(dir, "supplement/100001.utlf"), null, null, dict("個人/生年月日", "1970-05-01"));
    // The header "a/(1)-report.xls:Q1" becomes the name "report:Q1". A full-width-space cell
    // counts as unmarked, the row for 10000002 belongs to another person, and the メモ sheet adds
    // nothing.
    book(new File(dir, "fdsd.xlsx"),
        new String[][] { {"統合データ2020"}, {"個人番号", "氏名", "a/(1)-report.xls:Q1", "研修.xlsx:XXXXX:B"}, {"10000001", "山田", "○", "　"}, {"10000002", "鈴木", "", "○"} },
        new String[][] { {"メモ"}, {"個人番号", "x:Y"}, {"10000001", "○"} });
    ok(dir, env("UTLF_REPOSITORY_DIR", repo.getPath()), "evalsheet", "-rdb-url", db.url, "-in", "staff.utlf", "fdsd", "fdsd.xlsx", "--dstpath", "FDSD");
    UDict d = content(new File(dir, "supplement/100001.utlf"));
    assertEquals(Arrays.asList("report:Q1"), texts(d.getObjectList(UDict.class, "FDSD"), "Name"));
    assertEquals("1970-05-01", d.getText(new UPath("個人", "生年月日"), ""));
  }

  @Test
  public void evalsheetPostJoinsTitleDepartmentAndTerm() throws Exception {
    File dir = tmp.getRoot();
    File repo = evalRepository(dir);
    save(new File(dir, "supplement/100001.utlf"), null, null, new UDict());
    // The first row joins the title, department and term with brackets. The second row contributes
    // only its summary column. The third row, which has only a department, adds nothing.
    book(new File(dir, "post.xlsx"), new String[][] { {"2020"}, {"個人番号", "役職名", "部局等名", "任期", "役職(まとめ)"},
        {"10000001", "学科長", "工学部", "2020-2021", ""}, {"10000001", "", "", "", "評議員"}, {"10000001", "", "工学部", "", ""} });
    ok(dir, env("UTLF_REPOSITORY_DIR", repo.getPath()), "evalsheet", "-rdb-url", db.url, "-in", "staff.utlf", "post", "post.xlsx", "--dstpath", "役職");
    UDict d = content(new File(dir, "supplement/100001.utlf"));
    assertEquals(Arrays.asList("学科長（工学部）（2020-2021）", "評議員"), texts(d.getObjectList(UDict.class, "役職"), "Name"));
  }

  @Test
  public void evalsheetCommitteeCountsChiefsAndAttendance() throws Exception {
    File dir = tmp.getRoot();
    File repo = evalRepository(dir);
    save(new File(dir, "supplement/100001.utlf"), null, null, new UDict());
    String[] head = {"個人番号", "職名", "氏名", "所属", "係・講座", "委員長", "副委員長", "出席"};
    // Sheets 第1回 and 第2回 count as two meetings, and the 記入例 sheet is not counted, so the count is
    // 2. The committee name shown is derived from the file name, as the assertions show.
    book(new File(dir, "com/01 教育/03 全学12X委員会.xlsx"),
        new String[][] { {"第1回"}, head, {"10000001", "教授", "山田", "工学部", "情報", "", "", "○"} },
        new String[][] { {"第2回"}, head, {"10000001", "教授", "山田", "工学部", "情報", "", "", "○"} },
        new String[][] { {"記入例"}, head, {"10000001", "", "", "", "", "", "", "○"} });
    // Here the vice-chair column is marked and attendance is blank, so this committee appears
    // under 4-4 as "教育 / Z" with Post 副委員長, and not under 4-5.
    book(new File(dir, "com/01 教育/05 Z.xlsx"), new String[][] { {"第1回"}, head, {"10000001", "教授", "山田", "工学部", "情報", "", "○", ""} });
    Run r = ok(dir, env("UTLF_REPOSITORY_DIR", repo.getPath()), "evalsheet", "-rdb-url", db.url, "-in", "staff.utlf", "committee", "com");
    assertTrue(r.out, r.out.contains("委員会名,(全学)X委員会\n役割（所掌等）,\n開催回数,2\n"));
    UDict d = content(new File(dir, "supplement/100001.utlf"));
    List<UDict> members = d.getObjectList(UDict.class, "4-5");
    assertEquals(Arrays.asList("(全学)X委員会"), texts(members, "Name"));
    assertEquals(2, members.get(0).getInteger("Attends", 0L));
    List<UDict> chiefs = d.getObjectList(UDict.class, "4-4");
    assertEquals(Arrays.asList("教育 / Z"), texts(chiefs, "Name"));
    assertEquals("副委員長", chiefs.get(0).getText("Post", ""));
  }
}
