package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;

/** The text, comparison and printing jobs: normalize, diff, isUnique, variation, maketable, the HTML printers, convert. */
public class PrintOpsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Three records in which Math occurs twice: Name is unique and Dept is not, and listprint shows
   * Bob's repeated Math grayed.
   */
  private static final String STUDENTS = "<title>Students</title><content><array>"
      + "<dict><entry key=\"Name\"><string>Alice</string></entry><entry key=\"Dept\"><string>Math</string></entry>"
      + "<entry key=\"Score\"><integer>80</integer></entry></dict>"
      + "<dict><entry key=\"Name\"><string>Bob</string></entry><entry key=\"Dept\"><string>Math</string></entry>"
      + "<entry key=\"Score\"><integer>70</integer></entry></dict>"
      + "<dict><entry key=\"Name\"><string>Carol</string></entry><entry key=\"Dept\"><string>Physics</string></entry>"
      + "<entry key=\"Score\"><integer>90</integer></entry></dict>"
      + "</array></content>";

  private File utlf(String name, String body) throws IOException {
    // Adds the XML declaration and the utlf root element, so callers pass only the inner elements
    // such as title, topSubject and content.
    return write(new File(tmp.getRoot(), name), "<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n<utlf>" + body + "</utlf>\n");
  }

  /** A person record of the local repository under top (utlf://edb.example/EID=n is EDB/person/n.utlf). */
  private void person(String top, int n, String body) throws IOException {
    // topSubject carries the record's own id, whose number matches the file name under EDB/person.
    utlf(top + "/EDB/person/" + n + ".utlf", "<title>Person " + n + "</title><topSubject>utlf://edb.example/EID=" + n
        + "</topSubject><content>" + body + "</content>");
  }

  private String read(String name) throws IOException {
    // Resolves the name against tmp's root before reading.
    return UTLFOperateTest.read(new File(tmp.getRoot(), name));
  }

  /**
   * Used where a failing exit, error output or a later check of the exit code is expected.
   */
  private Run run(String... args) throws Exception {
    return UTLFOperateTest.run(tmp.getRoot(), args);
  }

  /**
   * Used where the job is expected to succeed.
   */
  private Run ok(String... args) throws Exception {
    return UTLFOperateTest.ok(tmp.getRoot(), args);
  }

  private static String squeeze(String html) {
    // Removes each line break with the indentation after it, so "<tr>\n  <td>" becomes "<tr><td>"
    // and assertions can match tags the printers put on separate lines.
    return html.replaceAll("\n\\s*", "");
  }

  @Test
  public void isUniqueReportsDuplicatedValues() throws Exception {
    utlf("s.utlf", STUDENTS);
    // Alice, Bob and Carol are all different, so Name is reported unique.
    Run r = ok("isUnique", "-key", "Name", "s.utlf");
    assertTrue(r.err, r.err.contains("Name is unique!"));
    // Dept repeats Math, so the run reports the value and the key.
    r = run("isUnique", "-key", "Dept", "s.utlf");
    assertTrue(r.err, r.err.contains("Math is duplicated!"));
    assertTrue(r.err, r.err.contains("Dept is NOT unique!"));
  }

  @Test
  public void variationListsValuesOfReferencedRecords() throws Exception {
    person("top", 100001, "<dict><entry key=\"Dept\"><string>D1</string></entry></dict>");
    person("top", 100002, "<dict><entry key=\"Dept\"><string>D1</string></entry></dict>");
    // The third record has no Dept entry.
    person("top", 100003, "<dict><entry key=\"Name\"><string>NoDept</string></entry></dict>");
    utlf("refs.utlf", "<content><array><reference>utlf://edb.example/EID=100001</reference>"
        + "<reference>utlf://edb.example/EID=100002</reference><reference>utlf://edb.example/EID=100003</reference>"
        + "</array></content>");
    Run r = ok("variation", "-topdir", "top", "-key", "Dept", "refs.utlf");
    // Two records share D1, which is printed once, and the record without Dept adds the line "and
    // null".
    assertEquals("D1\nand null\n", r.out);
  }

  @Test
  public void textNormalizeFoldsWidthAndSpaces() throws Exception {
    // Full-width letters, digits and spaces, edge spaces, and runs of ordinary spaces.
    utlf("m.utlf", "<title>M</title><content><dict><entry key=\"Ｋ\"><string>  ＡＢＣ　１２３  x   y </string></entry></dict></content>");
    // -utlfid sets the id of the written document.
    ok("text-normalize", "-in", "m.utlf", "-out", "t.utlf", "-utlfid", "utlf://edb.example/EID=7");
    UTLF u = new UTLF(new File(tmp.getRoot(), "t.utlf"));
    assertEquals("utlf://edb.example/EID=7", u.getID().toString());
    // The width is folded, the ends trimmed and the inner runs collapsed to one space; the key
    // stays full-width Ｋ without -key-normalize.
    assertEquals("ABC 123 x y", u.getContentDict().getText("Ｋ", null));
    // -text-oneword drops the spaces too, -key-normalize folds the keys as well
    run("text-normalize", "-text-oneword", "-key-normalize", "-in", "m.utlf", "-out", "t2.utlf");
    // With both options the spaces are dropped as well and the key folds to an ASCII K.
    assertEquals("ABC123xy", new UTLF(new File(tmp.getRoot(), "t2.utlf")).getContentDict().getText("K", null));
  }

  @Test
  public void normalizeFoldsKeysAndSortsThem() throws Exception {
    utlf("m.utlf", "<content><dict><entry key=\"Zeta\"><string>z</string></entry>"
        + "<entry key=\"Ａlpha\"><string>a　 b</string></entry></dict></content>");
    ok("normalize", "-in", "m.utlf", "-out", "n.utlf");
    String text = read("n.utlf");
    // Alpha must come before Zeta: the full-width Ａ folds to A and the keys are written in sorted
    // order.
    assertTrue(text, text.indexOf("key=\"Alpha\"") >= 0 && text.indexOf("key=\"Alpha\"") < text.indexOf("key=\"Zeta\""));
    // A full-width space followed by an ordinary one becomes one space.
    assertTrue(text, text.contains("<string>a b</string>"));
    // with file arguments each one is normalized into -dir under its own name
    new File(tmp.getRoot(), "out").mkdir();
    ok("normalize", "-dir", "out", "m.utlf");
    // <date> elements are removed on both sides before comparing, so only the rest of the
    // documents has to match.
    assertEquals(text.replaceAll("<date>.*</date>", ""), read("out/m.utlf").replaceAll("<date>.*</date>", ""));
  }

  @Test
  public void diffExitsOneWhenAFileDiffers() throws Exception {
    utlf("a.utlf", STUDENTS);
    // Differs from a.utlf only by an added <date> element, and is still reported as equivalent.
    utlf("same.utlf", "<date>2001-01-01T00:00:00Z</date>" + STUDENTS);
    utlf("other.utlf", STUDENTS.replace("Carol", "Carl"));
    // The first -in file is the reference; each later file is compared with it and reported on
    // stdout.
    Run r = run("diff", "-in", "a.utlf", "same.utlf", "other.utlf");
    // One differing file makes the exit code 1.
    assertEquals(1, r.code);
    assertEquals("same.utlf is equivalent.\nother.utlf is DIFFERENT!\n", r.out);
    // With every file equivalent the exit code is 0.
    assertEquals(0, run("diff", "-in", "a.utlf", "same.utlf").code);
  }

  @Test
  public void testCommandSplitsIds() throws Exception {
    // The test command prints the local part, the EID and the system id on stdout and four boolean
    // lines on stderr.
    Run r = ok("test", "utlf://edb.example/EID=100000");
    assertTrue(r.out, r.out.contains("LocalPart: EID=100000\nEID: 100000\nSystemId: edb.example\n"));
    assertTrue(r.err, r.err.contains("false\ntrue\nfalse\nfalse"));
  }

  @Test
  public void maketableMapsKeysToValuesPerLevel() throws Exception {
    utlf("s.utlf", STUDENTS);
    // -keyname becomes the title and -value the stored field; Dept and Name are the key levels,
    // outer first, so the table maps Math to Bob to 70.
    ok("maketable", "-in", "s.utlf", "-out", "t.utlf", "-keyname", "Scores", "-value", "Score",
        "Dept", "Name");
    UTLF u = new UTLF(new File(tmp.getRoot(), "t.utlf"));
    assertEquals("Scores", u.getTitle());
    UDict math = u.getContentDict().getDict("Math");
    assertEquals("70", math.getText("Bob", null));
    assertEquals("90", u.getContentDict().getDict("Physics").getText("Carol", null));
    // one key: repeated keys collect their values
    run("maketable", "-in", "s.utlf", "-out", "t2.utlf", "-value", "Name", "Dept");
    assertEquals(2, new UTLF(new File(tmp.getRoot(), "t2.utlf")).getContentDict().getObjectList(
        jp.ac.tokushima_u.db.utlf.content.UObject.class, "Math").size());
    // an option cast is applied to the made table once: 3 years 6 months is 42 months
    utlf("y.utlf", "<content><array><dict><entry key=\"Name\"><string>Bob</string></entry>"
        + "<entry key=\"Stay\"><string>3.06</string></entry></dict></array></content>");
    // 3.06 is read as 3 years and 6 months, so the table holds 3 × 12 + 6 = 42.
    ok("maketable", "-in", "y.utlf", "-out", "t3.utlf", "-value", "Stay", "-cast", "integerYY.MM", "Bob", ";", "Name");
    assertEquals("42", new UTLF(new File(tmp.getRoot(), "t3.utlf")).getContentDict().getText("Bob", null));
  }

  @Test
  public void tableprintWritesSortedCodeValueTable() throws Exception {
    // The string holds the escaped text &lt;b&gt;, and D holds a nested dict.
    utlf("t.utlf", "<title>Codes</title><content><dict><entry key=\"B\"><string>Beta &lt;b&gt;</string></entry>"
        + "<entry key=\"A\"><integer>1</integer></entry>"
        + "<entry key=\"D\"><dict><entry key=\"x\"><string>inner</string></entry></dict></entry></dict></content>");
    ok("tableprint", "-in", "t.utlf", "-out", "tp.html");
    String html = squeeze(read("tp.html"));
    assertTrue(html, html.contains("<h1>Codes</h1>"));
    // Rows are sorted by key, so A comes before B though B is first in the file; the markup stays
    // escaped in the HTML.
    assertTrue(html, html.contains("<tr><td>A</td><td>1</td></tr><tr><td>B</td><td>Beta &lt;b&gt;</td></tr>"));
    // A nested dict is printed as an inner table with its own CODE header.
    assertTrue(html, html.contains("<td>D</td><td><table style=\"width:100%;\"><tr><th width=\"20%\">CODE</th>"));
    // The tableprint run also writes tp.xlsx; index 2 is B's row, holding the plain text "Beta
    // <b>".
    assertEquals(Arrays.asList("B", "Beta <b>"), sheet(new File(tmp.getRoot(), "tp.xlsx"), null).get(2).subList(0, 2));
  }

  @Test
  public void printShowsNestedContentAndLinks() throws Exception {
    utlf("r.utlf", "<title>Record</title><topSubject>utlf://edb.example/EID=1</topSubject><content><dict>"
        + "<entry key=\"Advisor\"><reference>utlf://edb.example/EID=2</reference></entry>"
        + "<entry key=\"Home\"><string seeAlso=\"utlf://edb.example/EID=3\">Town</string></entry>"
        + "<entry key=\"Sub\"><dict><entry key=\"Age\"><string>20</string></entry></dict></entry></dict></content>");
    // The -stylesheet path appears as a link href in the page.
    ok("print", "-in", "r.utlf", "-out", "p.html", "-stylesheet", "/my.css");
    String html = squeeze(read("p.html"));
    assertTrue(html, html.contains("href=\"/my.css\""));
    // topSubject links to rep-get, while references and seeAlso strings link to rep-print, and a
    // reference is bolded.
    assertTrue(html, html.contains("<a href=\"/cgi-bin/rep-get?ID=utlf://edb.example/EID=1\">"));
    assertTrue(html, html.contains("<a href=\"/cgi-bin/rep-print?ID=utlf://edb.example/EID=2\" style=\"font-weight:bold;\">"));
    assertTrue(html, html.contains("<a href=\"/cgi-bin/rep-print?ID=utlf://edb.example/EID=3\">Town</a>"));
    // Rows of a nested dict get a tinted background.
    assertTrue(html, html.contains("<tr style=\"background-color:#e0e0ff;\"><th width=\"20%\">Age</th><td>20</td>"));
  }

  @Test
  public void makehtmlLinksTheSourceAndNoHtmlKeepsOnlyTheSheet() throws Exception {
    utlf("r.utlf", "<title>Rec</title><content><dict><entry key=\"Name\"><string>Alice</string></entry></dict></content>");
    // The trailing r.utlf is the source the page links to as UTLF.
    ok("makehtml", "-in", "r.utlf", "-out", "m.html", "r.utlf");
    String html = squeeze(read("m.html"));
    assertTrue(html, html.contains("<a href=\"r.utlf\"><span style=\"font-weight:bold;\">UTLF</span></a>"));
    assertTrue(html, html.contains("<th width=\"20%\">Name</th><td>Alice</td>"));
    // -no-html writes only the sheet, named after -out with .xlsx in place of .html.
    run("makehtml", "-no-html", "-in", "r.utlf", "-out", "n.html", "r.utlf");
    assertFalse(new File(tmp.getRoot(), "n.html").exists());
    assertTrue(new File(tmp.getRoot(), "n.xlsx").exists());
    // a document without content still gets its page
    utlf("e.utlf", "<title>Empty</title>");
    // A document without content still gets a page with its source link.
    ok("makehtml", "-in", "e.utlf", "-out", "e.html", "e.utlf");
    assertTrue(squeeze(read("e.html")).contains("<a href=\"e.utlf\"><span style=\"font-weight:bold;\">UTLF</span></a>"));
  }

  @Test
  public void listprintGraysRepeatedValues() throws Exception {
    utlf("s.utlf", STUDENTS);
    // ';' ends one column's key path, so Name and Dept become two columns.
    ok("listprint", "-in", "s.utlf", "-out", "l.html", "Name", ";", "Dept");
    String html = squeeze(read("l.html"));
    assertTrue(html, html.contains("<a href=\"l.xlsx\">XLSX</a>"));
    // Bob's Dept equals the Math above it, so it is grayed; his second cell is empty because an
    // inline record has no HTML link.
    assertTrue(html, html.contains("<td>2</td><td></td><td style=\"text-align:left;\"><span id=\"Bob\">Bob</span></td>"
        + "<td style=\"text-align:left;\"><span style=\"color:#c0c000;\">Math</span></td>"));
    // Carol's Physics differs from the row above and is shown plain.
    assertTrue(html, html.contains("<span id=\"Carol\">Carol</span></td><td style=\"text-align:left;\">Physics</td>"));
  }

  @Test
  public void listprintFollowsReferencesAndContinuesListedRecords() throws Exception {
    person("top", 100009, "<array><dict><entry key=\"Name\"><string>M1</string></entry></dict>"
        + "<dict><entry key=\"Name\"><string>M2</string></entry></dict></array>");
    utlf("refs.utlf", "<content><array><reference>utlf://edb.example/EID=100009</reference></array></content>");
    ok("listprint", "-topdir", "top", "-in", "refs.utlf", "-out", "l.html", "Name");
    String html = squeeze(read("l.html"));
    // A referenced record whose content is an array shows its first element on the numbered row
    // with the HTML link, and the rest on rows whose first cell spans the number and link columns.
    assertTrue(html, html.contains("<td>1</td><td><a href=\"/cgi-bin/rep-print?ID=utlf://edb.example/EID=100009\">HTML</a></td>"
        + "<td style=\"text-align:left;\"><span id=\"M1\">M1</span></td></tr>"
        + "<tr><td colspan=\"2\"></td><td style=\"text-align:left;\"><span id=\"M2\">M2</span></td></tr>"));
    // a PubMed record lies at the top of the repository; a long list keeps the program's thread uninterrupted
    utlf("top/12345.utlf", "<title>Article</title><content><dict><entry key=\"Name\"><string>PM1</string></entry></dict></content>");
    StringBuilder list = new StringBuilder();
    // A hundred inline records placed before the reference.
    for (int i = 0; i < 100; i++) list.append("<dict><entry key=\"Name\"><string>D" + i + "</string></entry></dict>");
    utlf("pm.utlf", "<content><array>" + list + "<reference>utlf://PubMed.example/PMID=12345</reference></array></content>");
    Run r = ok("listprint", "-topdir", "top", "-in", "pm.utlf", "-out", "p.html", "Name");
    assertTrue(squeeze(read("p.html")).contains("<span id=\"PM1\">PM1</span>"));
    // Neither output stream may mention an interruption.
    assertFalse(r.out + r.err, (r.out + r.err).contains("Interrupted"));
  }

  @Test
  public void listhtmlPrintsEachReferencedRecordBesideIt() throws Exception {
    person("top", 100001, "<dict><entry key=\"Name\"><string>P1</string></entry></dict>");
    person("top", 100002, "<dict><entry key=\"Name\"><string>P2</string></entry></dict>");
    utlf("refs.utlf", "<content><array><reference>utlf://edb.example/EID=100001</reference>"
        + "<reference>utlf://edb.example/EID=100002</reference></array></content>");
    // -dir is the top under which each referenced record's HTML page is written next to its .utlf
    // file.
    ok("listhtml", "-dir", "top", "-in", "refs.utlf");
    String html = squeeze(read("top/EDB/person/100002.html"));
    assertTrue(html, html.contains("<h1>Person 100002</h1>"));
    assertTrue(html, html.contains("<th width=\"20%\">Name</th><td>P2</td>"));
    assertTrue(new File(tmp.getRoot(), "top/EDB/person/100001.html").exists());
    // a grouped list (as dict or classify write it): each group's references
    person("top", 100003, "<dict><entry key=\"Name\"><string>P3</string></entry></dict>");
    // Here the content is a dict of arrays of references rather than a single array.
    utlf("groups.utlf", "<content><dict><entry key=\"g\"><array><reference>utlf://edb.example/EID=100003</reference>"
        + "</array></entry></dict></content>");
    ok("listhtml", "-dir", "top", "-in", "groups.utlf");
    html = squeeze(read("top/EDB/person/100003.html"));
    assertTrue(html, html.contains("<th width=\"20%\">Name</th><td>P3</td>"));
  }

  @Test
  public void dicthtmlPrintsOneRowPerKey() throws Exception {
    // Keys are written s2, s1, s3 out of order, and s3 holds an array rather than a dict.
    utlf("d.utlf", "<title>Staff</title><content><dict>"
        + "<entry key=\"s2\"><dict><entry key=\"Name\"><string>Bob</string></entry>"
        + "<entry key=\"Phone\"><array><string>111</string><string>222</string></array></entry></dict></entry>"
        + "<entry key=\"s1\"><dict><entry key=\"Name\"><string>Alice</string></entry></dict></entry>"
        + "<entry key=\"s3\"><array><string>x</string></array></entry></dict></content>");
    ok("dicthtml", "-in", "d.utlf", "-out", "d.html", "Name", "Phone");
    String html = squeeze(read("d.html"));
    // Rows are sorted by key; s1 lacks Phone so its cell is empty, array values are joined with
    // <br />, and s3 prints (ARRAY) in a single cell.
    assertTrue(html, html.contains("<tr><th>KEY</th><th>Name</th><th>Phone</th></tr>"
        + "<tr><th>s1</th><td>Alice</td><td></td></tr><tr><th>s2</th><td>Bob</td><td>111<br />222</td></tr>"
        + "<tr><th>s3</th><td>(ARRAY)</td></tr>"));
  }

  @Test
  public void dictprintFiltersAffiliationsByOrganization() throws Exception {
    // Strings with a basis attribute; Eng/D has none.
    String b = "<string basis=\"utlf://edb.example/EID=1\">";
    utlf("o.utlf", "<title>Org</title><content><dict><entry key=\"Eng\"><array>"
        + "<dict><entry key=\"Name\"><string>Alice</string></entry><entry key=\"個人\"><dict><entry key=\"所属\"><dict>"
        + "<entry key=\"EDB\"><array>" + b + "Eng/A</string>" + b + "Sci/B</string>" + b + "Eng/C</string>"
        + "<string>Eng/D</string></array></entry></dict></entry></dict></entry></dict>"
        + "<dict><entry key=\"Name\"><string>Bob</string></entry></dict></array></entry></dict></content>");
    // Columns are Name and the path 個人/所属/EDB, grouped by the top-level key, shown as 組織.
    ok("dictprint", "-in", "o.utlf", "-out", "o.html", "Name", ";", "個人", "所属", "EDB");
    String html = squeeze(read("o.html"));
    assertTrue(html, html.contains("<th>組織</th><th>#</th><th>Name</th><th>個人/所属/EDB</th>"));
    // Only Eng/A and Eng/C remain: Sci/B belongs to another organization and Eng/D has no basis.
    assertTrue(html, html.contains("<td style=\"text-align:left;\">Eng</td><td>1</td>"
        + "<td style=\"text-align:left;\"><span id=\"Alice\">Alice</span></td>"
        + "<td style=\"text-align:left;\">Eng/A<br />Eng/C</td></tr>"));
    // Bob's row starts at its number with no 組織 cell of its own.
    assertTrue(html, html.contains("<td>2</td><td style=\"text-align:left;\"><span id=\"Bob\">Bob</span></td>"));
  }

  @Test
  public void convertEncapsuleWrapsTheFile() throws Exception {
    // A zero byte and 0xff make the content binary rather than text.
    byte[] bytes = {'h', 'i', 0, 1, (byte)0xff};
    Files.write(new File(tmp.getRoot(), "blob.bin").toPath(), bytes);
    // --private is expected to set the document's scope to private.
    Run r = ok("convert", "encapsule", "-in", "blob.bin", "-out", "e.utlf",
        "--id", "utlf://edb.example/EID=5", "--title", "Blob", "--mimetype", "application/octet-stream", "--private");
    UTLF u = new UTLF(new File(tmp.getRoot(), "e.utlf"));
    assertEquals("utlf://edb.example/EID=5", u.getID().toString());
    assertEquals("Blob", u.getTitle());
    assertEquals("private", u.getScope());
    // The wrapped data object sits at key "" of the content dict.
    UData d = (UData)u.getContentDict().getObject("");
    assertEquals("application/octet-stream", d.getDataType());
    // The file holds the bytes Base64-encoded.
    assertTrue(read("e.utlf"), read("e.utlf").contains(Base64.getEncoder().encodeToString(bytes)));
    r = run("convert", "unpack", "-in", "blob.bin");
    // unpack is not among the convert ops, so it is reported as unknown.
    assertTrue(r.err, r.err.contains("ERROR: Unknown Op: unpack"));
  }
}
