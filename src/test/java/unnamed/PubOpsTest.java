/*
 * Runs the issn, uid and elsevier commands end to end through main, each against a fresh
 * repository folder and this test's database schema, then checks the files, repository records and
 * table rows they leave. setUp points UTLF_REPOSITORY_DIR at the new folder, and run hands that
 * environment to every command it starts, so records stored with register are visible to the
 * commands. Small builders (dict, s, ref, data, item) write UTLF XML content by hand, and the
 * scopusData and affiliations fixtures prepare input that several elsevier tests reuse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the issn, uid and elsevier commands, run through main. */
public class PubOpsTest {
  /**
   * JUnit creates a new temporary folder for each test and deletes it afterwards, so every path
   * built from tmp belongs to one test only.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Provides db.url, which the commands receive through -rdb-url and which sql and rows use for
   * their statements.
   */
  @Rule public Schema db = new Schema("pubops");
  /**
   * Repository root that register stores into and that the commands find through env; setUp makes
   * a new one for each test.
   */
  File repo;
  /**
   * Holds a single entry; Collections.singletonMap gives an immutable map, so a test needing more
   * variables has to build a new map.
   */
  Map<String, String> env;

  @Before
  public void setUp() throws Exception {
    repo = tmp.newFolder("repo");
    env = Collections.singletonMap("UTLF_REPOSITORY_DIR", repo.getPath());
  }

  /**
   * Tests create the tables a command writes to through this method before running the command,
   * and can seed rows in the same call.
   */
  void sql(String... statements) throws Exception {
    UTLFOperateTest.sql(db.url, statements);
  }

  /**
   * Gives one string per result row; the assertions show the columns joined with '|', as in
   * 'F1|Org One'.
   */
  List<String> rows(String query) throws Exception {
    return UTLFOperateTest.rows(db.url, query);
  }

  /**
   * Takes keys and values alternately, for example dict("a", s("b")) gives <dict><entry
   * key="a"><string>b</string></entry></dict>; an odd count of arguments throws on the last key,
   * and no arguments give an empty dict. Keys go in exactly as given, including the empty key used
   * for the subject data.
   */
  static String dict(String... kv) {
    StringBuilder sb = new StringBuilder("<dict>");
    for (int i = 0; i < kv.length; i += 2) sb.append("<entry key=\"").append(kv[i]).append("\">").append(kv[i + 1]).append("</entry>");
    return sb.append("</dict>").toString();
  }

  /**
   * Text goes in unescaped, so the tests only pass plain values without '<' or '&'.
   */
  static String s(String t) { return "<string>" + t + "</string>"; }
  /**
   * Commands and tests read these nodes back as UReference objects, as the Category list and the
   * list.utlf checks do.
   */
  static String ref(String t) { return "<reference>" + t + "</reference>"; }
  /**
   * Embeds a whole XML document as base64 of its UTF-8 bytes in a text/xml data node, the form in
   * which subject and serial metadata are given to the commands.
   */
  static String data(String xml) {
    return "<data type=\"text/xml\">" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "</data>";
  }

  /**
   * The id becomes the record's key, so a command that resolves that id, or a reference to it,
   * finds this content.
   */
  void register(String id, String content) throws Exception {
    UTLFOperateTest.register(repo, utlf(id, null, content));
  }

  /**
   * Every caller ignores the returned Run and checks only what the command leaves behind.
   */
  Run run(File dir, String... args) throws Exception {
    return ok(dir, env, args);
  }

  //////////////////////////////////////////////////////////////////// issn

  File issnFile(File top, String issn) {
    // Records are grouped by the first two characters of the ISSN, so 0028-0836 is expected at
    // ISSN/issn/00/0028-0836.utlf; an argument shorter than two characters makes substring throw.
    return new File(top, "ISSN/issn/" + issn.substring(0, 2) + "/" + issn + ".utlf");
  }

  /**
   * Stage 3 and then stage 4 run over the same input and top folder; the first entry has a print
   * ISSN, an eISSN and an NlmId, the second only a print ISSN, so exactly two record files are
   * expected.
   */
  @Test
  public void issnModifyStages3And4MakeOneRecordPerSerial() throws Exception {
    // The table starts empty and must afterwards hold the pairing of 0028-0836 with 1476-4687 that
    // the last assertion reads.
    sql("CREATE TABLE t_issn (c_issn text, c_eissn text)");
    File in = write(new File(tmp.getRoot(), "ncbi.utlf"), utlf(null, null, "<array>"
        + dict("JournalTitle", s("Journal of Tests"), "pISSN", s("0028-0836"), "eISSN", s("1476-4687"), "NlmId", s("0410462"))
        + dict("JournalTitle", s("Other"), "pISSN", s("0036-8075"))
        + "</array>"));
    File top = tmp.newFolder("top");
    for (String stage : new String[]{"3", "4"})
      run(tmp.getRoot(), "issn", "modify", "-stage", stage, "-topdir", top.getPath(), "-rdb-url", db.url, "--NCBI", in.getPath());
    UDict d = content(issnFile(top, "0028-0836"));
    assertEquals("Journal of Tests", d.getText("Title", null));
    assertEquals("1476-4687", d.getText("eISSN", null));
    assertEquals("utlf://NLM.example/NlmId=0410462", d.getText("ExtraID", null));
    // stage 3 made the eISSN an alias, so stage 4 built no record of its own for it
    assertFalse(issnFile(top, "1476-4687").exists());
    assertTrue(issnFile(top, "0036-8075").exists());
    // Rows whose c_eissn is NULL or empty fail the <> '' test, so only a row that really holds an
    // eISSN is counted.
    assertEquals(Collections.singletonList("1476-4687"),
        rows("SELECT c_eissn FROM t_issn WHERE c_issn = '0028-0836' AND c_eissn <> ''"));
  }

  /** Stage 2 touches only known records; a lone new print ISSN from CrossRef fills the free eISSN slot. */
  @Test
  public void issnModifyStage2UpdatesOnlyExistingRecords() throws Exception {
    // Seeds one known serial with no eISSN, matching the single record file written below.
    sql("CREATE TABLE t_issn (c_issn text, c_eissn text)", "INSERT INTO t_issn VALUES ('0036-8075', NULL)");
    File top = tmp.newFolder("top");
    write(issnFile(top, "0036-8075"), utlf("utlf://ISSN.example/ISSN=0036-8075", null,
        dict("ISSN", s("0036-8075"), "pISSN", s("0036-8075"))));
    // The first entry uses the combined key 'issn|issn2' whose value lists both numbers; the
    // second names a serial with no record, which stage 2 must leave without a file.
    File in = write(new File(tmp.getRoot(), "cr.utlf"), utlf(null, null, "<array>"
        + dict("issn|issn2", s("0036-8075|1095-9203"), "Publisher", s("AAAS"))
        + dict("pissn", s("0028-0836"), "Publisher", s("NPG"))
        + "</array>"));
    File in2 = write(new File(tmp.getRoot(), "crossref2.utlf"), utlf(null, null, "<array>"
        + dict("pissn", s("1095-9203"), "eissn", s("2375-2548"))
        + "</array>"));
    // Both files follow --CrossRef and are read in the order given.
    run(tmp.getRoot(), "issn", "modify", "-stage", "2", "-topdir", top.getPath(), "-rdb-url", db.url,
        "--CrossRef", in.getPath(), in2.getPath());
    UDict d = content(issnFile(top, "0036-8075"));
    assertEquals("AAAS", d.getText("Publisher", null));
    assertEquals("1095-9203", d.getText("eISSN", null));
    assertFalse(issnFile(top, "0028-0836").exists());
    // After both files exactly one row pairs a serial with 1095-9203.
    assertEquals(1, rows("SELECT * FROM t_issn WHERE c_eissn = '1095-9203'").size());
    // the second file reaches the record through the alias 1095-9203 registered by the first;
    // its eISSN slot is taken, so only its extra id is added
    List<String> extra = new ArrayList<>();
    for (UString u : d.getNodeObjectList(UString.class, "ExtraID")) extra.add(u.getText());
    // The list comparison is order-sensitive, so the ExtraID entries must come out in exactly this
    // order.
    assertEquals(Arrays.asList("utlf://CrossRef.example/ISSN=0036-8075", "utlf://CrossRef.example/ISSN=1095-9203"), extra);
  }

  @Test
  public void issnDuplicateCopiesThePrintRecordToItsEIssn() throws Exception {
    // 0028-0836 appears twice, once without and once with its eISSN 1476-4687; the second row is
    // what tells duplicate where to copy the record.
    sql("CREATE TABLE t_issn (c_issn text, c_eissn text)",
        "INSERT INTO t_issn VALUES ('0028-0836', NULL), ('0028-0836', '1476-4687')");
    File top = tmp.newFolder("top");
    write(issnFile(top, "0028-0836"), utlf("utlf://ISSN.example/ISSN=0028-0836", null,
        dict("ISSN", s("0028-0836"), "Title", s("Nature"))));
    run(tmp.getRoot(), "issn", "duplicate", "-topdir", top.getPath(), "-rdb-url", db.url);
    // Read as a whole UTLF, not through content, so the rewritten id can be checked as well as the
    // copied title.
    UTLF u = new UTLF(issnFile(top, "1476-4687"));
    assertEquals("utlf://ISSN.example/ISSN=1476-4687", u.getID().toString());
    assertEquals("Nature", u.getContentDict().getText("Title", null));
    // The copy is also entered into the table under its own ISSN, once.
    assertEquals(1, rows("SELECT * FROM t_issn WHERE c_issn = '1476-4687'").size());
  }

  @Test
  public void issnDistributeCategoryJournalLinksBothWays() throws Exception {
    File top = tmp.newFolder("top");
    // The target files are created empty beforehand; a name with a space appears in its file name
    // with '+', so 'NAT MED' is JCR/NAT+MED.utlf.
    for (String f : new String[]{"Category/ONCOLOGY", "Category/MEDICINE", "JCR/NAT+MED"})
      write(new File(top, "ISSN/" + f + ".utlf"), utlf(null, null, dict()));
    File in = write(new File(tmp.getRoot(), "cj.utlf"), utlf(null, null, "<array>"
        + dict("Category", s("ONCOLOGY"), "Journal", s("NAT MED"))
        + dict("Category", s("MEDICINE"), "Journal", s("NAT MED"))
        + "</array>"));
    // The trailing 2019 becomes the top key under which the links are written on both sides, as
    // the UPath lookups below show.
    run(tmp.getRoot(), "issn", "distribute-CategoryJournal", "-topdir", top.getPath(), "-in", in.getPath(), "2019");
    // Both input rows name the same journal, so its 2019/Category list gathers two references, one
    // per category.
    List<UReference> cats = content(new File(top, "ISSN/JCR/NAT+MED.utlf")).getNodeObjectList(UReference.class, new UPath("2019", "Category"));
    assertEquals(2, cats.size());
    // Each category points back with a 2019/Journal link whose id keeps the '+' form of the name.
    assertEquals("utlf://JCR.example/Journal=NAT+MED",
        content(new File(top, "ISSN/Category/ONCOLOGY.utlf")).getText(new UPath("2019", "Journal"), null));
  }

  @Test
  public void issnMakeScopusSubjectWritesSubjectsAreasAndList() throws Exception {
    // Each classification carries code, abbrev and detail attributes and the subject name as text;
    // Medicine has codes 2700 and 2730, Computer Science only 1702.
    String xml = "<subject-classifications>"
        + "<subject-classification code=\"2700\" abbrev=\"MEDI\" detail=\"Medicine (all)\">Medicine</subject-classification>"
        + "<subject-classification code=\"2730\" abbrev=\"MEDI\" detail=\"Oncology\">Medicine</subject-classification>"
        + "<subject-classification code=\"1702\" abbrev=\"COMP\" detail=\"Artificial Intelligence\">Computer Science</subject-classification>"
        + "</subject-classifications>";
    // The XML is passed base64-encoded under an empty key through data.
    File in = write(new File(tmp.getRoot(), "subj.utlf"), utlf(null, null, dict("", data(xml))));
    File top = tmp.newFolder("top");
    run(tmp.getRoot(), "issn", "make-ScopusSubject", "-topdir", top.getPath(), "-in", in.getPath());
    UDict list = content(new File(top, "ISSN/Scopus-Subject/list.utlf"));
    // only codes ending in 00 make subjects; an area whose subject is unknown writes nothing
    assertEquals(Collections.singletonList("2700"), list.getKeyList());
    UDict medi = content(new File(top, "ISSN/Scopus-Subject/Medicine.utlf"));
    // Area holds both Medicine codes, 2700 and 2730, so the subject's own 00 code is listed among
    // its areas too.
    assertEquals(2, medi.getDict(new UPath("Area")).getKeyList().size());
    // Area files sit in a folder named after the subject and are named by the detail attribute.
    assertEquals("2730", content(new File(top, "ISSN/Scopus-SubjectArea/Medicine/Oncology.utlf")).getText("Code", null));
    // A space in a subject name becomes '+' in the file name, hence the absent path
    // Computer+Science.utlf.
    assertFalse(new File(top, "ISSN/Scopus-Subject/Computer+Science.utlf").exists());
  }

  @Test
  public void issnModifyScopusSourceTakesSerialAndCiteScoreData() throws Exception {
    // Here top is the temporary root itself, so the command reads tmp/ISSN and, below, also runs
    // inside that folder.
    File top = tmp.getRoot(), issn = new File(top, "ISSN");
    // The subject maps area code 2730 to the Oncology area, which points back to the subject, and
    // list.utlf maps 2700 to Medicine; together they let the serial's subject-area 2730 resolve to
    // the Medicine subject asserted below.
    register("utlf://Scopus.example/Subject=Medicine",
        dict("Area", dict("2730", ref("utlf://Scopus.example/Subject=Medicine/Area=Oncology"))));
    register("utlf://Scopus.example/Subject=Medicine/Area=Oncology",
        dict("Subject", ref("utlf://Scopus.example/Subject=Medicine")));
    write(new File(issn, "Scopus-Subject/list.utlf"), utlf(null, null, dict("2700", ref("utlf://Scopus.example/Subject=Medicine"))));
    // The CSV pairs the title Nature with Sourcerecord ID 111; only the first source has that
    // Source value and title, and only it ends up NatureIndexed.
    write(new File(issn, "nature-index/NatureIndex.csv"), "Title,Sourcerecord ID\nNature,111\n");
    // Each dc element declares its prefix itself, which the embedded XML needs to be namespace
    // well formed.
    String dc = "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"";
    // Two SJR values are given: 15.9934 for 2019 is kept as 15.993, rounded to three decimals, and
    // the 0 for 2020 leaves no 2020/SJR entry at all.
    register("utlf://Scopus.com/Serial=ISSN=0028-0836", dict("x", data("<serial-metadata-response><entry>"
        + "<dc:title " + dc + ">Nature</dc:title><dc:publisher " + dc + ">NPG</dc:publisher>"
        + "<subject-area code=\"2730\">Oncology</subject-area>"
        + "<SJRList><SJR year=\"2019\">15.9934</SJR><SJR year=\"2020\">0</SJR></SJRList>"
        + "</entry></serial-metadata-response>")));
    // Only the Complete 2019 year carries a citeScoreInfo with docType all; the In-Progress 2020
    // year has no list. The same XML is registered under both ISSNs.
    String cs = "<serial-metadata-response><entry><citeScoreYearInfoList>"
        + "<citeScoreYearInfo year=\"2019\" status=\"Complete\"><citeScoreInformationList><citeScoreInfo>"
        + "<docType>all</docType><citeScore>40.5</citeScore><scholarlyOutput>2000</scholarlyOutput></citeScoreInfo>"
        + "</citeScoreInformationList></citeScoreYearInfo><citeScoreYearInfo year=\"2020\" status=\"In-Progress\"/>"
        + "</citeScoreYearInfoList></entry></serial-metadata-response>";
    register("utlf://Scopus.com/CiteScore=ISSN=0028-0836", dict("x", data(cs)));
    register("utlf://Scopus.com/CiteScore=ISSN=0036-8075", dict("x", data(cs)));
    // The first source reaches its serial through an ISSN link and the second through an eISSN
    // link, and both links lead to the records keyed by that ISSN, as the CiteScore values of the
    // second show.
    File src1 = write(new File(issn, "Scopus-Source/111.utlf"), utlf("utlf://Scopus.example/Source=111", null,
        dict("Source", s("111"), "ISSN", ref("utlf://ISSN.example/ISSN=0028-0836"))));
    // this one has only a CiteScore record, which must still get saved
    File src2 = write(new File(issn, "Scopus-Source/222.utlf"), utlf("utlf://Scopus.example/Source=222", null,
        dict("Source", s("222"), "eISSN", ref("utlf://ISSN.example/ISSN=0036-8075"))));
    // The input is an array of references to the two source records, which the command updates in
    // place.
    File in = write(new File(tmp.getRoot(), "sources.utlf"), utlf(null, null,
        "<array>" + ref("utlf://Scopus.example/Source=111") + ref("utlf://Scopus.example/Source=222") + "</array>"));
    run(issn, "issn", "modify-ScopusSource", "-topdir", top.getPath(), "-in", in.getPath());
    UDict d = content(src1);
    assertEquals("Nature", d.getText("Title", null));
    assertEquals("NPG", d.getText("Publisher", null));
    assertTrue(d.getBoolean("NatureIndexed", false));
    assertEquals("utlf://Scopus.example/Subject=Medicine", d.getText("Subject", null));
    assertEquals(15.993, Double.parseDouble(d.getText(new UPath("2019", "SJR"), null)), 1e-9);
    assertNull(d.getText(new UPath("2020", "SJR"), null));
    UDict d2 = content(src2);
    assertEquals("40.5", d2.getText(new UPath("2019", "CiteScore"), null));
    assertEquals("2000", d2.getText(new UPath("2019", "scholarlyOutput"), null));
    assertFalse(d2.getBoolean("NatureIndexed", false));
  }

  //////////////////////////////////////////////////////////////////// uid

  static final String EDB_LISTS = "EDB.db.tokushima-u.ac.jp";

  /**
   * Three AIT users: pins 0001 and 0002 have 'c' UIDs, pin 0003 an 's' UID. The pass value is what
   * follows the colon in passwd lines and digest is what htdigest lines hold.
   */
  void aitUsers() throws Exception {
    sql("CREATE TABLE t_aitusers (pin text, uid text, pass text, name text, name_en text, digest text)",
        "INSERT INTO t_aitusers VALUES ('0001','c001','sha1','Alice','','dg1'), ('0002','c002','sha2','Bob','','dg2'),"
            + " ('0003','s003','sha3','Carol','','dg3')");
  }

  /** AIT UIDs link first; personnel numbers only reach 'c' UIDs; only EDB users get passwd lines. */
  @Test
  public void uidUnionWritesPasswdGroupAndMaps() throws Exception {
    aitUsers();
    // Four people: EID 1 links by AIT UID, EIDs 2 and 3 by personnel number, and EID 4 has no UID
    // but names the same AIT UID as EID 1.
    register("utlf://" + EDB_LISTS + "/List=person", "<array>" + ref("utlf://edb.example/Form=person/EID=1")
        + ref("utlf://edb.example/Form=person/EID=2") + ref("utlf://edb.example/Form=person/EID=3")
        + ref("utlf://edb.example/Form=person/EID=4") + "</array>");
    register("utlf://edb.example/Form=person/EID=1", dict("UID", s("u1"), "@.aituid", ref("utlf://AIT.example/UID=c001")));
    register("utlf://edb.example/Form=person/EID=2", dict("UID", s("u2"), "@.personnelnumber", ref("utlf://PA.db.example/PID=0002")));
    register("utlf://edb.example/Form=person/EID=3", dict("UID", s("u3"), "@.personnelnumber", ref("utlf://PA.db.example/PID=0003")));
    register("utlf://edb.example/Form=person/EID=4", dict("@.aituid", ref("utlf://AIT.example/UID=c001")));
    File out = tmp.newFolder("out");
    run(tmp.getRoot(), "uid", "union", "-dir", out.getPath(), "-rdb-url", db.url);
    // s003 is reached from EID 3 by personnel number, yet gets no passwd line because its UID does
    // not start with 'c'.
    assertEquals("c001:sha1\nc002:sha2\n", read(new File(out, "passwd")));
    // Group names are S followed by the EID, so EID 1 gives S1.
    assertEquals("S1:\"c001\"\nS2:\"c002\"\n", read(new File(out, "group")));
    assertEquals("c001:S1:sha1\nc002:S2:sha2\n", read(new File(out, "ait-edb-sha")));
    // Three lines, as many as there are AIT users.
    assertEquals(3, Files.readAllLines(new File(out, "digest").toPath()).size());
    UDict ea = content(new File(out, "edb-ait.utlf"));
    // EID 4 still appears with the AIT UID it names although it has no UID, while EID 3, whose
    // personnel number leads to the 's' user, has no entry.
    assertEquals("c001", ea.getText(new UPath("S4", "AIT"), null));
    assertNull(ea.getObject("S3"));
    // The reverse map keeps S1 for c001 although EID 4 names c001 as well.
    assertEquals("S1", content(new File(out, "ait-edb.utlf")).getText("c001", null));
  }

  @Test
  public void uidType73WritesNewPasswdGroupAndUserList() throws Exception {
    aitUsers();
    // Pin 0001 matches AIT user c001; pin 0009 has no AIT user.
    sql("CREATE TABLE t_type73user (pin text, uid text, name text, title text, affiliation text)",
        "INSERT INTO t_type73user VALUES ('0001','c001','A73','Prof','Dept'), ('0009','c009','Zed','T','D')");
    register("utlf://" + EDB_LISTS + "/List=person", "<array>" + ref("utlf://edb.example/Form=person/EID=1") + "</array>");
    register("utlf://edb.example/Form=person/EID=1", dict("UID", s("u1"), "X509DN", s("CN=Alice"),
        "@.personnelnumber", ref("utlf://PA.db.example/PID=0001")));
    register("utlf://" + EDB_LISTS + "/List=personification", "<array>" + ref("utlf://edb.example/Form=personification/EID=7") + "</array>");
    // A second X509 DN for c001, reached through its AIT UID rather than a personnel number.
    register("utlf://edb.example/Form=personification/EID=7", dict("X509DN", s("CN=Alice,O=U"),
        "@.aituid", ref("utlf://AIT.example/UID=c001")));
    File out = tmp.newFolder("out");
    run(tmp.getRoot(), "uid", "type73", "-dir", out.getPath(), "-rdb-url", db.url);
    List<String> passwd = Files.readAllLines(new File(out, "passwd.new").toPath());
    assertEquals("c001:sha1", passwd.get(0));
    assertEquals(3, passwd.size());
    // The line quotes the UID itself, then the DN from the person record, then the DN from the
    // personification record.
    assertEquals(Collections.singletonList("c001: \"c001\" \"CN=Alice\" \"CN=Alice,O=U\""),
        Files.readAllLines(new File(out, "group.new").toPath()));
    // Only dg1, the digest of c001, the single user with a group line here.
    assertEquals(Collections.singletonList("dg1"), Files.readAllLines(new File(out, "htdigest.new").toPath()));
    List<UDict> users = new UTLF(new File(out, "user.utlf.new")).getObjectList(UDict.class);
    assertEquals(2, users.size());
    // NAME comes from the AIT users table when the pin is found there, so Alice and not A73, and
    // from the type73 row otherwise, as with Zed.
    assertEquals("Alice", users.get(0).getText("NAME", null));
    assertEquals("Zed", users.get(1).getText("NAME", null));
  }

  @Test
  public void uidToEquivalentIdRegistersStudentsAndStaff() throws Exception {
    sql("CREATE TABLE t_equivalent_id (c_id1 text, c_title1 text, c_id2 text, c_title2 text, c_note text)");
    // Each row is uid, TYPE and PIN; students' PINs name SA records and staff and teachers' PINs
    // PA records. c001 and s003 share PIN S100.
    String[][] users = {{"c001", "students", "S100"}, {"c002", "staffs", "0002"}, {"c006", "teachers", "0006"}, {"s003", "students", "S100"}};
    StringBuilder list = new StringBuilder("<array>");
    for (String[] u : users) {
      list.append(ref("utlf://AIT.example/UID=" + u[0]));
      register("utlf://AIT.example/UID=" + u[0], dict("UID", s(u[0]), "TYPE", s(u[1]), "PIN", s(u[2]), "NAME", s("N" + u[0])));
    }
    register("utlf://AIT.tokushima-u.ac.jp/List=user", list + "</array>");
    // Both SA and PA records carry this name under 個人/氏名(日), which turns up as c_title2.
    String name = dict("氏名(日)", s("名前"));
    register("utlf://SA.db.example/SID=S100", dict("個人", name));
    register("utlf://PA.db.example/PID=0002", dict("個人", name));
    // staff 0006 is already linked to another AIT user, so c006 is not registered
    register("utlf://PA.db.example/PID=0006", dict("個人", name, "EID", ref("utlf://edb.example/Form=person/EID=5")));
    register("utlf://edb.example/Form=person/EID=5", dict("@.aituid", ref("utlf://AIT.example/UID=c005")));
    run(tmp.getRoot(), "uid", "uid-to-equivalent-id", "-rdb-url", db.url);
    // Only c001 and c002 produce rows; s003 adds none although its PIN S100 is the same as c001's.
    assertEquals(2, rows("SELECT * FROM t_equivalent_id").size());
    assertEquals(Collections.singletonList("utlf://PA.db.example/PID=0002|名前|AIT:uid.staff"),
        rows("SELECT c_id2, c_title2, c_note FROM t_equivalent_id WHERE c_id1 = 'utlf://AIT.example/UID=c002'"));
    assertEquals(1, rows("SELECT * FROM t_equivalent_id WHERE c_id1 = 'utlf://AIT.example/UID=c001'"
        + " AND c_id2 = 'utlf://SA.db.example/SID=S100' AND c_note = 'AIT:uid.student'").size());
  }

  //////////////////////////////////////////////////////////////////// elsevier

  /** eid, datesort, subject, doctype, then (auid, afid, country) per author group. */
  static String item(String... v) {
    // Each group of three values after the fourth makes one author-group with one affiliation and
    // one author, so the count beyond four must be a multiple of three or v[i + 1] runs past the
    // end; for example item("e", "d", "S", "ar", "A1", "F1", "jpn") gives author A1 at F1 in jpn.
    StringBuilder sb = new StringBuilder("<abstracts-retrieval-response><coredata><eid>" + v[0] + "</eid>"
        + "<citation-type code=\"" + v[3] + "\"/></coredata><item><bibrecord><head>");
    for (int i = 4; i < v.length; i += 3)
      sb.append("<author-group><affiliation afid=\"" + v[i + 1] + "\" country=\"" + v[i + 2] + "\"><organization>Org "
          + v[i + 1] + "</organization></affiliation><author auid=\"" + v[i] + "\"><indexed-name>Au " + v[i]
          + "</indexed-name></author></author-group>");
    return sb + "</head></bibrecord><datesort>" + v[1] + "</datesort><classifications type=\"SUBJABBR\"><classification>"
        + v[2] + "</classification></classifications></item></abstracts-retrieval-response>";
  }

  File scopusData() throws Exception {
    File dir = tmp.newFolder("scopus");
    // Items: 2-s2.0-1 (MEDI, ar) by A1 at F1 and A2 at F2; 2-s2.0-2 (MEDI, ar) by A1 at F2 and A3
    // at F1; 2-s2.0-3 (BIOC, re) by A2 at F1 and A3 at F3. The files sit at different depths, and
    // all three still end up in list.utlf.
    write(new File(dir, "item/a/2-s2.0-1.xml"), item("2-s2.0-1", "20100101", "MEDI", "ar", "A1", "F1", "jpn", "A2", "F2", "usa"));
    write(new File(dir, "item/b/2-s2.0-2.xml"), item("2-s2.0-2", "20120101", "MEDI", "ar", "A1", "F2", "usa", "A3", "F1", "jpn"));
    write(new File(dir, "item/2-s2.0-3.xml"), item("2-s2.0-3", "20150101", "BIOC", "re", "A2", "F1", "jpn", "A3", "F3", "jpn"));
    // 2-s2.0-1 is cited twice and 2-s2.0-2 once; 2-s2.0-3 lists 2-s2.0-9 and itself, and only the
    // first counts.
    write(new File(dir, "citedby/2-s2.0-1-citedby.xml"), "<r><eid>2-s2.0-9</eid><eid>2-s2.0-8</eid></r>");
    write(new File(dir, "citedby/2-s2.0-2-citedby.xml"), "<r><eid>2-s2.0-9</eid></r>");
    write(new File(dir, "citedby/2-s2.0-3-citedby.xml"), "<r><eid>2-s2.0-9</eid><eid>2-s2.0-3</eid></r>");
    // $eid$ in the --title template is replaced with each item's eid, giving titles such as 'Item
    // 2-s2.0-2'; the command runs inside dir, where the relative folder names resolve and
    // list.utlf is written.
    run(dir, "elsevier", "regist-scopus-custom-data", "--item", "item", "--citedby", "citedby", "--title", "Item $eid$");
    return dir;
  }

  /** Row 0 a title, row 1 the header; AF1 merges F1 and F3. */
  File affiliations() throws Exception {
    File f = new File(tmp.getRoot(), "aff.xlsx");
    try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream o = new FileOutputStream(f)) {
      XSSFSheet sh = wb.createSheet("AF");
      sh.createRow(0).createCell(0).setCellValue("Affiliations");
      // Org One lists F3 and F1, Org Two only F2; empty strings create no cell, so those cells are
      // absent rather than empty text.
      String[][] rows = {{"No", "Name", "NameJa", "Kind", "AFID1", "AFID2"}, {"1", "Org One", "", "Univ", "F3", "F1"}, {"2", "Org Two", "二", "Inst", "F2", ""}};
      for (int r = 0; r < rows.length; r++) {
        // r + 1 leaves row 0 for the title written above.
        XSSFRow row = sh.createRow(r + 1);
        for (int c = 0; c < rows[r].length; c++)
          if (!rows[r][c].isEmpty()) row.createCell(c).setCellValue(rows[r][c]);
      }
      // Both the stream and the workbook are closed when the block ends, before any test opens the
      // file.
      wb.write(o);
    }
    return f;
  }

  @Test
  public void elsevierRegistStoresItemsAndList() throws Exception {
    File dir = scopusData();
    // Stored records use the id Scopus.com/CustomData=EID= followed by the eid.
    UTLF u = new UTLFRepositoryClient(repo).retrieve(new jp.ac.tokushima_u.db.utlf.UTLFId("utlf://Scopus.com/CustomData=EID=2-s2.0-2"));
    assertEquals("Item 2-s2.0-2", u.getTitle());
    assertEquals(2, u.getContentDict().getKeyList().size());
    assertEquals(3, new UTLF(new File(dir, "list.utlf")).getObjectList(UReference.class).size());
    // an item without a citedby file is stored all the same
    write(new File(dir, "item/2-s2.0-4.xml"), item("2-s2.0-4", "20160101", "MEDI", "ar", "A1", "F1", "jpn"));
    run(dir, "elsevier", "regist-scopus-custom-data", "--item", "item", "--citedby", "citedby", "--title", "Item $eid$");
    u = new UTLFRepositoryClient(repo).retrieve(new jp.ac.tokushima_u.db.utlf.UTLFId("utlf://Scopus.com/CustomData=EID=2-s2.0-4"));
    assertEquals("Item 2-s2.0-4", u.getTitle());
  }

  /** Alias AFIDs become the canonical one (the smallest of the row); citations exclude the item itself. */
  @Test
  public void elsevierRetrieveFillsTables() throws Exception {
    File dir = scopusData();
    File aff = affiliations();
    run(dir, "elsevier", "retrieve-scopus-custom-data", "-rdb-url", db.url, "--affiliation-name", aff.getPath());
    // Six rows, one per author group: two in each of the three items.
    assertEquals(6, rows("SELECT * FROM t_scopus_cd_article").size());
    // F3 is rewritten to F1, the smallest AFID in its sheet row.
    assertEquals(0, rows("SELECT * FROM t_scopus_cd_article WHERE afid = 'F3'").size());
    assertEquals(Collections.singletonList("F1|Org One"),
        rows("SELECT DISTINCT afid, name FROM t_scopus_cd_affiliation"));
    // MEDI/ar counts items 1 and 2, with 2 + 1 = 3 citations.
    assertEquals(Collections.singletonList("2|3"),
        rows("SELECT articles, timescited FROM t_scopus_cd_subject WHERE name = 'MEDI' AND doctype = 'ar'"));
    // Of the two ids listed for 2-s2.0-3 only the citation by 2-s2.0-9 is kept.
    assertEquals(1, rows("SELECT * FROM t_scopus_cd_citedby WHERE cited = '2-s2.0-3'").size());
  }

  @Test
  public void elsevierAnalyzeWritesAffiliationWorkbooks() throws Exception {
    File dir = scopusData();
    File aff = affiliations();
    // retrieve is run here without --affiliation-name; only analyze is given the sheet.
    run(dir, "elsevier", "retrieve-scopus-custom-data", "-rdb-url", db.url);
    run(dir, "elsevier", "analyze-scopus-custom-data", "-rdb-url", db.url, "--affiliation-name", aff.getPath());
    assertTrue(new File(dir, "affiliation2-asjc/MEDI.xlsx").exists());
    DataFormatter fmt = new DataFormatter();
    try (Workbook wb = WorkbookFactory.create(new File(dir, "affiliation2-documents.xlsx"))) {
      Sheet moved = wb.getSheet("異動ARTs"), impact = wb.getSheet("共通Impact");
      // rows: head, two summary rows, then AF1 and AF2; columns ..., ALL(8), AF1(9), AF2(10)
      Row af1 = moved.getRow(3), af2 = moved.getRow(4);
      // Column 1 holds the canonical AFID of the row.
      assertEquals("F1", fmt.formatCellValue(af1.getCell(1)));
      assertEquals("2", fmt.formatCellValue(af1.getCell(10)));
      assertEquals("1", fmt.formatCellValue(af2.getCell(9)));
      // formatCellValue returns an empty string for a missing cell, so a blank or absent cell both
      // pass.
      assertEquals("", fmt.formatCellValue(af2.getCell(10)));
      // MEDI/ar: 2 articles cited 3 times; 2-s2.0-1 (cited 2) weighs 2*2/3, 2-s2.0-2 (cited 1) 2/3
      assertEquals("2", fmt.formatCellValue(impact.getRow(3).getCell(6)));
      // DataFormatter gives the value as displayed, so the weight 2*2/3 is compared as 1.333
      // rather than its full decimal expansion.
      assertEquals("1.333", fmt.formatCellValue(wb.getSheet("異動Impact").getRow(4).getCell(9)));
    }
  }
}
