/*
 * Drives the program's pa, fa and e-rad jobs end to end through the shared helpers of
 * UTLFOperateTest. Each test writes UTLF documents to disk or registers them in a repository under
 * the temporary folder, runs main with command-line arguments, and reads back the HTML,
 * spreadsheet, UTLF or database rows the job produced. The builders s, n, dt, d and a produce
 * entry fragments as XML text, and doc and records wrap those fragments into complete documents.
 * The temporary root is the directory each run works in, so relative names such as erad.utlf or
 * ./budget resolve there. The Schema rule supplies the database URL for the jobs that fill tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pa, fa and e-rad jobs (personnel, budgets, e-Rad records), run through main. */
public class PaFaOpsTest {
  /**
   * Id prefixes: appending a number gives a full id, so PID + "10001" and RID + "12345678" are the
   * keys the jobs write and the assertions look up.
   */
  static final String PID = "utlf://PA.db.example/PID=";
  static final String RID = "utlf://E-RAD.go.jp/RID=";

  /**
   * A fresh folder for each test; every run in this class works in its root.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Database rule whose url goes to each -rdb-url option and to the sql, insert and rows helpers,
   * so the jobs and the assertions use the same schema.
   */
  @Rule public Schema db = new Schema("pafa");

  // ---- helpers: the UTLF text form

  static String s(String k, String v) { return "<entry key=\"" + k + "\"><string>" + v + "</string></entry>"; }
  /**
   * Integer entry written in decimal, so n("当初額", 500) yields an entry holding
   * <integer>500</integer>.
   */
  static String n(String k, long v) { return "<entry key=\"" + k + "\"><integer>" + v + "</integer></entry>"; }
  static String dt(String k, String v) { return "<entry key=\"" + k + "\"><date>" + v + "</date></entry>"; }
  /**
   * Nested dict entry; the parts are concatenated as given, so an empty-string part adds nothing
   * to the dict.
   */
  static String d(String k, String... in) { return "<entry key=\"" + k + "\"><dict>" + String.join("", in) + "</dict></entry>"; }
  /**
   * Array entry: each argument is the inner entries of one element and is wrapped in its own dict,
   * so a("在職歴", h1, h2) gives a two-element array.
   */
  static String a(String k, String... dicts) {
    StringBuilder sb = new StringBuilder("<entry key=\"" + k + "\"><array>");
    for (String x : dicts) sb.append("<dict>").append(x).append("</dict>");
    return sb.append("</array></entry>").toString();
  }
  /**
   * Complete document whose content is one dict; id and title go straight to utlf, and the tests
   * pass null for either when a document needs none.
   */
  static String doc(String id, String title, String... in) {
    return utlf(id, title, "<dict>" + String.join("", in) + "</dict>");
  }
  /**
   * Document without id or title whose content is an array of dicts, one per argument; this is the
   * shape every budget file uses.
   */
  static String records(String... dicts) {
    StringBuilder sb = new StringBuilder("<array>");
    for (String x : dicts) sb.append("<dict>").append(x).append("</dict>");
    return utlf(null, null, sb.append("</array>").toString());
  }
  /** One entry of a personnel book's 履歴 (end and section may be null). */
  static String hist(String begin, String end, String title, String aff, String status) {
    // With end null no END entry is written, so the 期間 dict holds only BEGIN and the period stays
    // open, as for a current post or a retirement entry.
    return d("期間", s("BEGIN", begin), end == null ? "" : s("END", end)) + s("職名", title) + s("職種", "教育職")
        + d("所属", s("NAME", aff)) + s("任免区分", status);
  }

  /** Runs main in tmp, with ./repo as the repository (made by the tests that need one). */
  Run run(String... args) throws Exception {
    // The repo folder is only named here and not created; the tests that need a repository make it
    // first with tmp.newFolder.
    File repo = new File(tmp.getRoot(), "repo");
    // The environment map points UTLF_REPOSITORY_DIR at tmp/repo for this one run, and tmp's root
    // is the directory main runs in.
    return ok(tmp.getRoot(), Collections.singletonMap("UTLF_REPOSITORY_DIR", repo.getPath()), args);
  }

  /** An empty t_birthdate in our schema, as the birthdate job makes it. */
  void initBirthdate(File top) throws Exception {
    // The birthdate job's initialize-rdb creates t_birthdate; it has to run before pa or e-rad
    // rdb-birthdate so those jobs have a table to fill.
    run("birthdate", "initialize-rdb", "-topdir", top.getPath(), "-rdb-url", db.url);
  }

  /** Personnel books under -topdir: 10001 (准教授 then 教授, old name), 10002 (no history). */
  File personnelTop() throws Exception {
    // Books are laid out under PA/personnel/1/ below the returned folder, which the tests pass as
    // -topdir.
    File top = tmp.newFolder("top");
    // 10001 has three 履歴 entries: 准教授 from 2010 to 2017, 教授 from 2017 to 2030, then an open 退職者
    // entry from 2030 that carries 退職等. Its 旧姓 supplies the old name.
    write(new File(top, "PA/personnel/1/10001.utlf"), doc(PID + "10001", "山田 太郎",
        d("個人", s("氏名(日)", "山田 太郎"), s("旧姓", "田中 太郎"), s("性別", "男"), dt("生年月日", "1965-05-10")),
        a("履歴", hist("2010-04-01", "2017-03-31", "准教授", "理工学部", "一般在職者"),
            hist("2017-04-01", "2030-03-31", "教授", "理工学部", "一般在職者"),
            hist("2030-04-01", null, "教授", "理工学部", "退職者") + s("退職等", "定年退職"))));
    // 10002 has no 履歴 array, so create-ppsimbase leaves this person out and the history sheet has
    // no row for them.
    write(new File(top, "PA/personnel/1/10002.utlf"), doc(PID + "10002", "鈴木 一郎",
        d("個人", s("氏名(日)", "鈴木 一郎"), s("性別", "男"), dt("生年月日", "1980-01-01"))));
    return top;
  }

  // ---- pa

  @Test
  public void recentChangeListsEachPrintableChange() throws Exception {
    // Dates are counted back from today, so the records are recent on whatever day the test runs;
    // d10, d5 and d3 are the begin dates of the changes.
    LocalDate now = LocalDate.now();
    String d3 = now.minusDays(3).toString(), d5 = now.minusDays(5).toString(), d10 = now.minusDays(10).toString();
    // Created here because run only names the repo folder.
    File repo = tmp.newFolder("repo");
    // promoted (with an EID), newly hired, only an omitted title, and re-issued without any change
    register(repo, doc(PID + "10001", "山田 太郎", s("EID", "utlf://edb.example/EID=100000"),
        a("履歴", hist("2010-04-01", now.minusDays(11).toString(), "准教授", "理工学部", "一般在職者"),
            hist(d10, null, "教授", "理工学部", "一般在職者"))));
    // A new hire whose only post begins on d5 and who has an EID of their own.
    register(repo, doc(PID + "10003", null, s("EID", "utlf://edb.example/EID=100003"),
        a("履歴", hist(d5, null, "助教", "理工学部", "一般在職者"))));
    // The entry has only a begin date, title and affiliation, with no 任免区分 or 職種; the assertions
    // expect no link to PID=10004.
    register(repo, doc(PID + "10004", null,
        a("履歴", d("期間", s("BEGIN", d3)) + s("職名", "非常勤講師") + d("所属", s("NAME", "理工学部")))));
    // The same title and affiliation before and after day 3, so only the period changes; the
    // assertions expect no output for PID=10005.
    register(repo, doc(PID + "10005", null,
        a("履歴", hist("2015-04-01", now.minusDays(4).toString(), "教授", "医学部", "一般在職者"),
            hist(now.minusDays(3).toString(), null, "教授", "医学部", "一般在職者"))));
    // Each row pairs a PID with the begin date of one 履歴 entry; 10001 gets two rows, one for each
    // of its entries.
    sql(db.url, "CREATE TABLE t_personnel0 (id text, pid text, p_begin date)");
    for (String[] r : new String[][]{{"10001", d10}, {"10001", "2010-04-01"}, {"10003", d5}, {"10004", d3}, {"10005", d3}})
      insert(db.url, "t_personnel0", r[0], PID + r[0], java.sql.Date.valueOf(r[1]));
    // -out is a base name: the job writes recent.html and recent.xlsx next to it, in tmp's root.
    File out = new File(tmp.getRoot(), "recent");
    run("pa", "rdb-personnel-recent-change", "-out", out.getPath(), "-rdb-url", db.url);

    String html = read(new File(tmp.getRoot(), "recent.html"));
    // The EID of 10001 appears in the page as an edb_browse link carrying its number.
    assertTrue(html, html.contains("edb_browse?EID=100000"));
    assertFalse(html, html.contains("PID=10004") || html.contains("PID=10005"));
    List<List<String>> rows = sheet(new File(tmp.getRoot(), "recent.xlsx"), null);
    // The first four header columns are the row number, the date, the staff number and the period.
    assertEquals(Arrays.asList("#", "年月日", "職員番号", "期間"), rows.get(0).subList(0, 4));
    // Row 1 is the promotion of 10001 on d10; its 期間 cell is 〜 followed by the end date of the
    // previous post, eleven days before today.
    assertEquals(Arrays.asList("1", d10, "10001", "〜" + now.minusDays(11)), rows.get(1).subList(0, 4));
    // the new hire keeps its own numbered row, above its current record
    List<String> hired = rowOf(rows, "2");
    assertEquals(Arrays.asList("2", d5, "10003"), hired.subList(0, 3));
    // Column 12 is headed EID and holds the hire's number 100003 without the utlf prefix.
    assertEquals(Arrays.asList("EID", "100003"), Arrays.asList(rows.get(0).get(12), hired.get(12)));
    // The header plus the rows for 10001 and 10003 make five; none comes from 10004 or 10005.
    assertEquals(5, rows.size());
  }

  @Test
  public void paBirthdateRegistersEachPerson() throws Exception {
    // -topdir points at the personnel books; 10009 has no file there.
    File top = personnelTop();
    File list = refs(tmp.newFile("list.utlf"), PID + "10001", PID + "10009");
    initBirthdate(top);
    Run r = run("pa", "rdb-birthdate", "-topdir", top.getPath(), "-in", list.getPath(), "-rdb-url", db.url);
    // The missing book is reported on stderr while the job goes on with the rest of the list.
    assertTrue(r.err, r.err.contains("Cannot get UTLF: " + PID + "10009"));
    // Only 10001 gets a row. c_title holds the current name and the old name joined by a newline,
    // and the date and sex come from 個人.
    assertEquals(Arrays.asList("1965-05-10|" + PID + "10001|男|山田 太郎\n田中 太郎"),
        rows(db.url, "SELECT c_date, c_id, c_sex, c_title FROM t_birthdate"));
  }

  @Test
  public void createPPSimBaseWritesPeopleWithHistories() throws Exception {
    File top = personnelTop();
    // Three ids: 10002 has no history and 10009 has no book, so the log counts one person.
    File list = refs(tmp.newFile("list.utlf"), PID + "10001", PID + "10002", PID + "10009");
    File base = new File(tmp.getRoot(), "base.utlf");
    Run r = run("pa", "create-ppsimbase", "-topdir", top.getPath(), "-in", list.getPath(), "-out", base.getPath());
    assertTrue(r.err, r.err.contains("Number of Personnnels = 1"));
    // content reads back the content dict of the written base, which is keyed by PID.
    UDict dict = content(base);
    assertEquals(Collections.singletonList(PID + "10001"), dict.getKeyList());
    UDict p = dict.getDict(new UPath(PID + "10001"));
    assertEquals("10001", p.getText("個人番号", null));
    // Three 在職歴 entries, one for each 履歴 entry of 10001, the retirement entry included.
    assertEquals(3, p.getObjectList(UDict.class, new UPath("在職歴")).size());
  }

  @Test
  public void createPPSimHistoryWritesOneRowPerEntry() throws Exception {
    File top = personnelTop();
    File list = refs(tmp.newFile("list.utlf"), PID + "10001", PID + "10002");
    File xlsx = new File(tmp.getRoot(), "history.xlsx");
    // -out is the workbook itself; the rows are read from its 履歴 sheet.
    run("pa", "create-ppsim-history", "-topdir", top.getPath(), "-in", list.getPath(), "-out", xlsx.getPath());
    List<List<String>> rows = sheet(xlsx, "履歴");
    // The header plus one row for each of the three history entries of 10001; 10002 adds none.
    assertEquals(4, rows.size());
    assertEquals(Arrays.asList("10001", "山田 太郎"), rows.get(1).subList(0, 2));
    // Columns 3 to 7 of a service row are the status, title, job type, begin and end.
    assertEquals(Arrays.asList("在職", "准教授", "教育職", "2010-04-01", "2017-03-31"), rows.get(1).subList(3, 8));
    // a retirement row fills the retirement columns instead of title and job type
    assertEquals(Arrays.asList("退職", "", "", "2030-04-01", "", "定年退職"), rows.get(3).subList(3, 9));
  }

  /** A PPSim base: person 1 准教授 2010 → 教授 2017 at 理工学部, 2 准教授 from 2018 at 理工学部, 3 助教 at 医学部. */
  File ppsimBase() throws Exception {
    // Base histories use their own keys 職名, 所属, 開始 and 終了; an entry without 終了 is a post still
    // held.
    String h1 = s("職名", "准教授") + s("所属", "理工学部") + s("開始", "2010-04-01") + s("終了", "2017-03-31");
    String h2 = s("職名", "教授") + s("所属", "理工学部") + s("開始", "2017-04-01");
    String h3 = s("職名", "准教授") + s("所属", "理工学部") + s("開始", "2018-04-01");
    String h4 = s("職名", "助教") + s("所属", "医学部") + s("開始", "2016-04-01");
    // Written as one dict keyed by PID with 個人番号 and 在職歴, the same shape
    // createPPSimBaseWritesPeopleWithHistories reads back from create-ppsimbase.
    return write(tmp.newFile("base.utlf"), "<utlf><content><dict>"
        + d(PID + "1", s("個人番号", "1"), s("氏名", "A"), dt("生年月日", "1965-05-10"), a("在職歴", h1, h2))
        + d(PID + "2", s("個人番号", "2"), s("氏名", "B"), dt("生年月日", "1975-05-10"), a("在職歴", h3))
        + d(PID + "3", s("個人番号", "3"), s("氏名", "C"), dt("生年月日", "1985-05-10"), a("在職歴", h4))
        + "</dict></content></utlf>");
  }

  @Test
  public void ppsimBaseToSpreadSheetWritesWholeAndPerOrganization() throws Exception {
    File base = ppsimBase();
    // CSV header, then one line that maps 理工学部 to the folder riko with an empty クラスタ cell.
    File conf = write(tmp.newFile("org.csv"), "所属,クラスタ,フォルダ\n理工学部,,riko\n");
    File out = new File(tmp.getRoot(), "out");
    // out is a folder: the job writes 全学.xlsx for the whole university and 部局別/riko.xlsx for the
    // one configured organization.
    run("pa", "ppsimbase-to-spreadsheet", "-in", base.getPath(), "-out", out.getPath(), "--conf", conf.getPath());
    List<List<String>> whole = sheet(new File(out, "全学.xlsx"), "人数");
    assertEquals(53, whole.size()); // 52 dates
    // On 2019-04-01 A is 教授, B 准教授 and C 助教; those three posts account for the three 1s, and the
    // last column is the total of 3.
    assertEquals(Arrays.asList("2019-04-01", "1", "1", "0", "1", "3"), rowOf(whole, "2019-04-01"));
    List<List<String>> riko = sheet(new File(out, "部局別/riko.xlsx"), "人数");
    // The riko book counts only A and B, so C's 1 drops to 0 and the total falls to 2.
    assertEquals(Arrays.asList("2019-04-01", "1", "1", "0", "0", "2"), rowOf(riko, "2019-04-01"));
    // Three rows on the 教員 sheet, consistent with a header plus A and B.
    assertEquals(3, sheet(new File(out, "部局別/riko.xlsx"), "教員").size());
  }

  @Test
  public void ppsimulatePromotesAfterTheObservedYears() throws Exception {
    File base = ppsimBase();
    File conf = write(tmp.newFile("org.csv"), "所属,クラスタ,フォルダ\n理工学部,,riko\n");
    File out = new File(tmp.getRoot(), "sim.xlsx");
    // --affiliation1 names 理工学部 and --promote names the promotion rule PromoteByYears.
    run("pa", "ppsimulate-to-spreadsheet", "-in", base.getPath(), "-out", out.getPath(), "--conf", conf.getPath(),
        "--affiliation1", "理工学部", "--promote", "PromoteByYears");
    List<List<String>> rows = sheet(out, "人数");
    // On 2019-04-01 the first two count columns hold one each, for A and B.
    assertEquals(Arrays.asList("1", "1"), rowOf(rows, "2019-04-01").subList(1, 3));
    // B has held 准教授 as long as A did (7 years) on 2025-04-01
    assertEquals("1", rowOf(rows, "2025-01-01").get(1));
    // The count rises from 1 to 2 between 2025-01-01 and 2025-04-01: B, 准教授 since 2018-04-01, has
    // then served the 7 years A served from 2010 to 2017 and is promoted.
    assertEquals("2", rowOf(rows, "2025-04-01").get(1));
  }

  // ---- e-rad

  @Test
  public void eradBirthdateRegistersEachResearcher() throws Exception {
    File top = tmp.newFolder("top");
    // The researcher's record lies under E-RAD/eradCode/5/ below the folder passed as -topdir.
    write(new File(top, "E-RAD/eradCode/5/50001.utlf"), doc(RID + "50001", null,
        d("個人", s("氏名(日)", "佐藤 花子"), s("通称", "鈴木 花子"), s("性別", "女"), dt("生年月日", "1975-02-03"))));
    File list = refs(tmp.newFile("list.utlf"), RID + "50001");
    initBirthdate(top);
    run("e-rad", "rdb-birthdate", "-topdir", top.getPath(), "-in", list.getPath(), "-rdb-url", db.url);
    // 通称 takes the place the old name has in the pa job: it follows the name after a newline in
    // c_title.
    assertEquals(Arrays.asList("1975-02-03|" + RID + "50001|女|佐藤 花子\n鈴木 花子"),
        rows(db.url, "SELECT c_date, c_id, c_sex, c_title FROM t_birthdate"));
  }

  // ---- fa

  /** The ten files of one year that classify loads from ./budget; prjM are the PRJ-M records. */
  void budget(int y, String... prjM) throws Exception {
    // classify reads the year's files from ./budget below its working directory, each name ending
    // in the year given on the command line.
    File dir = new File(tmp.getRoot(), "budget");
    // Division 23 (工学部) names 1 as its parent; 23 is the division the PRJ-M records and the
    // executed amounts use.
    write(new File(dir, "division" + y + ".utlf"), records(s("組織コード", "1") + s("組織名称", "大学"),
        s("組織コード", "23") + s("上位組織コード", "1") + s("組織名称", "工学部")));
    write(new File(dir, "class" + y + ".utlf"), records(s("形態別科目コード", "C1")));
    write(new File(dir, "purpose" + y + ".utlf"), records(s("目的コード", "P1")));
    write(new File(dir, "source" + y + ".utlf"), records(s("財源コード", "S1")));
    // CREDIT records name projects 1, 2 and K1; PRJ0000009 is absent here, and
    // classifyCountsOnlyKnownCountableProjects relies on that to have it left out.
    write(new File(dir, "budget" + y + "-CREDIT.utlf"), records(
        s("プロジェクト", "PRJ0000001") + d("債権", s("管理NO", "C-1")),
        s("プロジェクト", "PRJ0000002") + d("債権", s("管理NO", "C-2")),
        s("プロジェクト", "PRJ00000K1") + d("債権", s("管理NO", "C-3"))));
    String gift = d("財源", s("名称", "寄附金収入"));
    // Two INCOME receipts for project 3, both from gift income;
    // classifyWritesResearcherAndDivisionBudgets expects them counted as 件数 2.
    write(new File(dir, "budget" + y + "-INCOME.utlf"), records(
        s("プロジェクト", "PRJ0000003") + d("入金", s("NO", "N-1")) + gift,
        s("プロジェクト", "PRJ0000003") + d("入金", s("NO", "N-2")) + gift));
    // One budget record for division 23 with an initial amount of 500.
    write(new File(dir, "budget" + y + "-M.utlf"), records(d("予算", s("所管", "23"), n("当初額", 500)) + s("収支区分", "1")));
    // Two executed amounts for division 23, 300 with a purpose named (教育)消耗品 and 700 with one
    // named (研究)施設整備; the division file is expected to hold them under 物件費 and 施設整備.
    write(new File(dir, "budget" + y + "-J.utlf"), records(
        d("執行", s("所管", "23"), d("目的", s("名称", "(教育)消耗品"))) + d("予算", n("執行額", 300)) + s("収支区分", "2"),
        d("執行", s("所管", "23"), d("目的", s("名称", "(研究)施設整備"))) + d("予算", n("執行額", 700)) + s("収支区分", "2")));
    // The year's PRJ-M records are exactly the strings passed as prjM.
    write(new File(dir, "budget" + y + "-PRJ-M.utlf"), records(prjM));
    // One executed grant expense of 800 by the same researcher in division 23.
    write(new File(dir, "budget" + y + "-PRJ-J.utlf"), records(s("代表者", "0012345678")
        + d("執行", s("所管", "23"), d("形態別科目", s("名称", "科研(文科)(物品費)"))) + d("予算", n("執行額", 800))));
  }

  /** A PRJ-M record of the researcher 0012345678 in division 23. */
  static String prjM(String project, String source, long amount) { return prjM(project, source, null, amount); }
  /**
   * When a code is given it is stored in the 財源 dict under the key "" next to 名称; otherwise 財源
   * holds only 名称.
   */
  static String prjM(String project, String source, String code, long amount) {
    return s("代表者", "0012345678") + s("プロジェクト", project) + d("予算", s("所管", "23"), n("当初額", amount))
        + d("財源", code == null ? "" : s("", code), s("名称", source));
  }

  @Test
  public void classifyWritesResearcherAndDivisionBudgets() throws Exception {
    // Three projects of researcher 0012345678 from three sources: 1000 of grant money, 2000 of
    // contract research and a 400 gift.
    budget(2020, prjM("PRJ0000001", "科研費補助金(文部科学省)", 1000), prjM("PRJ0000002", "受託研究収入(国)", 2000),
        prjM("PRJ0000003", "寄附金収入", 400));
    // Both destinations are relative names, so the files appear in tmp's root.
    run("fa", "classify", "2020", "--dst-erad", "erad.utlf", "--dst-division", "division.utlf");
    // The output is keyed by RID plus the researcher number without its leading zeros, 12345678.
    UDict erad = content(new File(tmp.getRoot(), "erad.utlf")).getDict(new UPath(RID + "12345678"));
    assertEquals(1000, erad.getInteger(new UPath("科学研究費補助金", "金額"), 0));
    assertEquals(2000, erad.getInteger(new UPath("受託研究", "金額"), 0));
    assertEquals(2, erad.getInteger(new UPath("奨学寄附金", "件数"), 0)); // two receipts
    // the division file is keyed by division code and holds the executed (J) totals
    UDict div = content(new File(tmp.getRoot(), "division.utlf"));
    assertEquals(Collections.singletonList("23"), div.getKeyList());
    assertEquals(300, div.getInteger(new UPath("23", "財務", "物件費"), 0));
    assertEquals(700, div.getInteger(new UPath("23", "財務", "施設整備"), 0));
    // The grant total of 1000 also appears under its division, 23.
    assertEquals(1000, div.getInteger(new UPath("23", "科学研究費補助金", "金額"), 0));
  }

  @Test
  public void classifyCountsOnlyKnownCountableProjects() throws Exception {
    String gasr = "科研費補助金(文部科学省)";
    // Six PRJ-M records; the expected count of 1 and the sum 1050 = 1000 + 50 come from the first
    // two only.
    budget(2021, prjM("PRJ0000001", gasr, "1061100", 1000), prjM("PRJ0000002", gasr, "1061100", 50),
        prjM("PRJ0000002", gasr, "1052500", 30), prjM("PRJ00000K1", gasr, 70), prjM("PRJ0000009", gasr, 90),
        prjM("PRJ0000001", gasr, -5));
    run("fa", "classify", "2021", "--dst-erad", "erad.utlf");
    UDict g = content(new File(tmp.getRoot(), "erad.utlf")).getDict(new UPath(RID + "12345678", "科学研究費補助金"));
    // one grant (the two 10611 codes differ in the last two digits only); indirect, K-coded, unregistered
    // (PRJ0000009) and non-positive records are left out
    assertEquals(1, g.getInteger(new UPath("件数"), 0));
    assertEquals(1050, g.getInteger(new UPath("金額"), 0));
    // No record has a contract-research source, so that dict is absent.
    assertNull(content(new File(tmp.getRoot(), "erad.utlf")).getDict(new UPath(RID + "12345678", "受託研究")));
    // without a year the job fails
    assertTrue(UTLFOperateTest.run(tmp.getRoot(), "fa", "classify").code != 0);
  }

  @Test
  public void integrateKeysEachFileByYear() throws Exception {
    // a.utlf holds K1 and K2, while b.utlf holds K1 only.
    File f19 = write(tmp.newFile("a.utlf"), doc(null, null, d("K1", n("件数", 1)), d("K2", n("件数", 2))));
    File f20 = write(tmp.newFile("b.utlf"), doc(null, null, d("K1", n("件数", 3))));
    File out = new File(tmp.getRoot(), "all.utlf");
    // Positional arguments alternate a year and a file, and -title sets the title of the merged
    // document.
    run("fa", "integrate", "2019", f19.getPath(), "2020", f20.getPath(), "--dst", out.getPath(), "-title", "統合");
    UTLF u = new UTLF(out);
    assertEquals("統合", u.getTitle());
    UDict dict = u.getContentDict();
    assertEquals(Arrays.asList("K1", "K2"), dict.getSortedKeyList());
    assertEquals(1, dict.getInteger(new UPath("K1", "2019", "件数"), 0));
    assertEquals(3, dict.getInteger(new UPath("K1", "2020", "件数"), 0));
    // K2 is absent from the 2020 file, so it has no 2020 entry.
    assertNull(dict.getDict(new UPath("K2", "2020")));
  }

  @Test
  public void exportToSpreadSheetAddsPersonAndYearColumns() throws Exception {
    String rid = RID + "12345678";
    // Per-person, per-year totals keyed by RID, the layout integrate produces.
    File in = write(tmp.newFile("all.utlf"), doc(null, "外部資金", d(rid,
        d("2019", d("科学研究費補助金", n("件数", 1), n("金額", 1000))),
        d("2020", d("科学研究費補助金", n("件数", 2), n("金額", 3000))))));
    File repo = tmp.newFolder("repo");
    // The book supplies the name and affiliation shown beside the RID in the sheet.
    register(repo, doc("utlf://PA.db.example/Form=Book/PID=10001", null,
        s("個人", "山田 太郎"), s("所属", "理工学部")));
    // Records that the RID and PID 10001 name the same person; the export is expected to reach the
    // book through this pair.
    new UTLFRepositoryClient(repo).registerEqIdPairs(Collections.singletonList(
        new UTLFEqIdPair(new UTLFId(rid), "", new UTLFId(PID + "10001"), "")), "erad", "test");
    File out = new File(tmp.getRoot(), "out");
    // --person names the path 科学研究費補助金/金額 copied once per year; the --spreadsheet base name gets
    // .xlsx added.
    run("fa", "export-to-spreadsheet", "-in", in.getPath(), "--spreadsheet", out.getPath(), "--year-from", "2019",
        "--year-to", "2021", "--person", "科学研究費補助金", "金額");
    List<List<String>> rows = sheet(new File(tmp.getRoot(), "out.xlsx"), null);
    // One column for each year from 2019 to 2021 inclusive, even though the data stop at 2020.
    assertEquals(Arrays.asList("ID", "氏名", "所属", "2019/科学研究費補助金/金額", "2020/科学研究費補助金/金額",
        "2021/科学研究費補助金/金額"), rowOf(rows, "ID"));
    // Only the first five cells are checked; 2021 has no data.
    assertEquals(Arrays.asList(rid, "山田 太郎", "理工学部", "1000", "3000"), rowOf(rows, rid).subList(0, 5));
  }

  @Test
  public void unknownSubCommandsAreReported() throws Exception {
    // All three job groups report an unknown sub-op with the same message.
    for (String op : new String[]{"pa", "fa", "e-rad"}) {
      Run r = run(op, "no-such-op");
      assertTrue(op + ": " + r.err, r.err.contains("ERROR: Unknown Op: no-such-op"));
    }
  }
}
