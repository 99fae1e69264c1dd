/*
 * Runs the file commands of UTLFOperate from start to finish. Each test writes small UTLF
 * documents into a temporary folder, runs one command through the shared ok helper with that
 * folder as the working directory, and reads the outputs back through UTLF to check the resulting
 * objects. The three person records are built as raw XML by person and reused across tests, so the
 * names, departments and nested Info entries that the assertions expect all follow from those
 * constants. A class-wide Schema rule supplies the database URL for the one slice test that
 * registers rows in a table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file jobs of UTLFOperate: concatenate, countObjects, extract(2), select, collect, delete, slice, distribute, ... */
public class FileOpsTest {
  /**
   * A new folder for each test, so outputs such as out.utlf never carry over from one test to the
   * next.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A ClassRule, so it is created once and shared by every test in the class; only the slice
   * registration test reads its url.
   */
  @ClassRule public static Schema db = new Schema("fileops");

  /**
   * The info argument is spliced in raw just before the closing tag, so it must be whole entry
   * elements or empty. No value is escaped, so names and departments must not contain markup
   * characters.
   */
  static String person(String name, String dept, int year, String info) {
    return "<dict><entry key=\"Name\"><string>" + name + "</string></entry>"
        + "<entry key=\"Dept\"><string>" + dept + "</string></entry>"
        + "<entry key=\"Year\"><integer>" + year + "</integer></entry>" + info + "</dict>";
  }

  /**
   * Info has both Mail and Tel; BOB's Info has only Mail and CAROL has no Info at all. The
   * extract, extract2 and countObjects assertions depend on exactly this difference.
   */
  static final String ALICE = person("Alice", "Math", 2,
      "<entry key=\"Info\"><dict><entry key=\"Mail\"><string>a@x</string></entry>"
      + "<entry key=\"Tel\"><string>111</string></entry></dict></entry>");
  static final String BOB = person("Bob", "Physics", 3,
      "<entry key=\"Info\"><dict><entry key=\"Mail\"><string>b@x</string></entry></dict></entry>");
  /**
   * Same Dept and Year as ALICE, so slice, distribute, dict and classify put these two records in
   * one group, Math / 2.
   */
  static final String CAROL = person("Carol", "Math", 2, "");

  /** Writes a UTLF document with this content (and title, when given) to dir/name. */
  static File doc(File dir, String name, String title, String content) throws Exception {
    // Wraps the content with the shared utlf helper, passing null as its first argument, and
    // returns the file that write produced, so callers can pass its path straight to a command.
    return write(new File(dir, name), utlf(null, title, content));
  }

  File doc(String name, String content) throws Exception {
    return doc(tmp.getRoot(), name, null, content);
  }

  /** The three people in one list. */
  File people() throws Exception {
    // The order ALICE, BOB, CAROL fixes the output order that most assertions compare against.
    return doc("people.utlf", "<array>" + ALICE + BOB + CAROL + "</array>");
  }

  Run ok(String... args) throws Exception {
    return ok(Collections.emptyMap(), args);
  }

  Run ok(Map<String, String> env, String... args) throws Exception {
    // Runs the command in the temporary root and returns the Run, whose err text some tests
    // inspect.
    return UTLFOperateTest.ok(tmp.getRoot(), env, args);
  }

  static List<UDict> dicts(File f) throws Exception {
    // Reads the output's object list as dicts so that results can be compared through their Name
    // texts.
    return new UTLF(f).getObjectList(UDict.class);
  }

  @Test(timeout = 60000)
  public void concatenateJoinsTheListsAndAppliesTheOptionOps() throws Exception {
    File a = doc("a.utlf", "<array>" + ALICE + BOB + "</array>");
    File b = doc("b.utlf", "<array>" + CAROL + "</array>");
    File out = new File(tmp.getRoot(), "out.utlf");
    // -rename acts on records from both inputs, so the third record, which comes from b, has
    // Department and no Dept.
    ok("concatenate", "-rename", "Dept", "Department", "-out", out.getPath(), a.getPath(), b.getPath());
    List<UDict> l = dicts(out);
    assertEquals(List.of("Alice", "Bob", "Carol"), texts(l, "Name"));
    assertEquals("Math", l.get(2).getText("Department", null));
    assertNull(l.get(2).getObject("Dept"));
    // a file given twice is read twice
    ok("concatenate", "-out", out.getPath(), b.getPath(), b.getPath());
    assertEquals(List.of("Carol", "Carol"), texts(dicts(out), "Name"));
  }

  @Test
  public void countObjectsCountsKeysAndValuesOverAllFiles() throws Exception {
    File a = doc("a.utlf", "<array>" + ALICE + BOB + "</array>");
    File b = doc("b.utlf", "<array>" + CAROL + "</array>");
    File out = new File(tmp.getRoot(), "count.utlf");
    // Worked counts over both files: "#" is 3 objects; Dept/# is 3 records with Dept;
    // Dept/@/[Math] is 2 (the first and third records); Info/Tel/# is 1, because only ALICE has
    // Tel.
    ok("countObjects", "-out", out.getPath(), a.getPath(), b.getPath());
    UDict d = new UTLF(out).getContentDict();
    assertEquals(3, d.getInteger("#", 0L));
    assertEquals(3, d.getInteger(new UPath("Dept", "#"), 0L));
    assertEquals(2, d.getInteger(new UPath("Dept", "@", "[Math]"), 0L));
    assertEquals(1, d.getInteger(new UPath("Info", "Tel", "#"), 0L));
  }

  @Test
  public void extractKeepsOnlyTheNamedKeysAtAnyDepth() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // Names match at any depth: Mail survives inside Info while Tel and Dept are dropped.
    ok("extract", "-in", people().getPath(), "-out", out.getPath(), "Name", "Mail");
    List<UDict> l = dicts(out);
    assertEquals(3, l.size());
    assertEquals("Alice", l.get(0).getText("Name", null));
    assertEquals("a@x", l.get(0).getText(new UPath("Info", "Mail"), null));
    assertNull(l.get(0).getObject(new UPath("Info", "Tel")));
    assertNull(l.get(0).getObject("Dept"));
    assertNull(l.get(2).getObject("Info"));
  }

  @Test
  public void extract2KeepsOnlyTheGivenPaths() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // "Mail" alone is no path of the documents, so Bob's Info/Mail goes; Tel is kept.
    ok("extract2", "-in", people().getPath(), "-out", out.getPath(), "Name", ";", "Info", "Tel", ";", "Mail");
    List<UDict> l = dicts(out);
    assertEquals("111", l.get(0).getText(new UPath("Info", "Tel"), null));
    assertNull(l.get(0).getObject(new UPath("Info", "Mail")));
    // BOB's Info held only Mail, so once Mail is removed no Info is left. Year was not named, so
    // it goes too. The ";" arguments separate one path from the next.
    assertNull(l.get(1).getObject("Info"));
    assertNull(l.get(1).getObject("Year"));
    assertEquals("Bob", l.get(1).getText("Name", null));
  }

  @Test
  public void selectKeepsTheObjectsThatMeetEveryCondition() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // Both conditions must hold: Name >= "B" keeps Bob and Carol, and Dept != Physics then removes
    // Bob, leaving only Carol.
    ok("select", "-in", people().getPath(), "-out", out.getPath(),
        "-condition-value", "Name", ";", ">=", "B", "-condition-value", "Dept", ";", "!=", "Physics");
    assertEquals(List.of("Carol"), texts(dicts(out), "Name"));
  }

  @Test
  public void collectReplacesReferencesByTheirLocalDocuments() throws Exception {
    File top = tmp.newFolder("top");
    // The EID=100000 reference resolves to this file under -topdir. The assertion shows that the
    // reference with no local file (EID=100001) is dropped, and that the inline record passes
    // through unchanged and keeps its place.
    doc(top, "EDB/person/100000.utlf", null, person("Dave", "Math", 1, ""));
    File in = doc("refs.utlf", "<array><reference>utlf://edb.example/EID=100000</reference>"
        + "<reference>utlf://edb.example/EID=100001</reference>" + CAROL + "</array>");
    File out = new File(tmp.getRoot(), "out.utlf");
    ok("collect", "-in", in.getPath(), "-topdir", top.getPath(), "-out", out.getPath());
    assertEquals(List.of("Dave", "Carol"), texts(dicts(out), "Name"));
  }

  @Test
  public void deleteRemovesTheNamedKeys() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    ok("delete", "-in", people().getPath(), "-out", out.getPath(), "Year", "Dept");
    List<UDict> l = dicts(out);
    assertEquals(List.of("Alice", "Bob", "Carol"), texts(l, "Name"));
    for (UDict d : l) {
      assertNull(d.getObject("Year"));
      assertNull(d.getObject("Dept"));
    }
  }

  @Test
  public void sliceWritesOneFilePerKeyAcrossInputFiles() throws Exception {
    File a = doc("a.utlf", "<array>" + ALICE + BOB + "</array>");
    File b = doc("b.utlf", "<array>" + CAROL + "</array>");
    File dir = new File(tmp.getRoot(), "out");
    // $key; in -titlebase is replaced by each key value, which gives the title "Dept Math".
    // Records from both input files land in the same Math.utlf, in input order.
    ok("slice", "-key", "Dept", "-dir", dir.getPath(), "-titlebase", "Dept $key;", a.getPath(), b.getPath());
    UTLF math = new UTLF(new File(dir, "Math.utlf"));
    assertEquals("Dept Math", math.getTitle());
    assertEquals(List.of("Alice", "Carol"), texts(math.getObjectList(UDict.class), "Name"));
    assertEquals(List.of("Bob"), texts(dicts(new File(dir, "Physics.utlf")), "Name"));
    // a keybase of an id system no handler knows keeps one file per key in -dir
    File dir2 = new File(tmp.getRoot(), "out2");
    ok("slice", "-key", "Dept", "-dir", dir2.getPath(), "-keybase", "utlf://dept.example/DEPT=$key;", a.getPath(), b.getPath());
    assertEquals(List.of("Bob"), texts(dicts(new File(dir2, "Physics.utlf")), "Name"));
    // Also checks that no null.utlf appears in the temporary root.
    assertFalse(new File(tmp.getRoot(), "null.utlf").exists());
  }

  @Test
  public void sliceRegistersEachObjectInTheDatabaseTable() throws Exception {
    // The operation document names the table fileops_slice and maps the column name to each
    // record's Name and the column dept to its Dept.
    File op = doc("op.utlf", "<dict><entry key=\"database\"><dict>"
        + "<entry key=\"tablename\"><string>fileops_slice</string></entry><entry key=\"columns\"><array>"
        + "<dict><entry key=\"name\"><string>name</string></entry><entry key=\"value\"><string>Name</string></entry></dict>"
        + "<dict><entry key=\"name\"><string>dept</string></entry><entry key=\"value\"><string>Dept</string></entry></dict>"
        + "</array></entry></dict></entry></dict>");
    File dir = new File(tmp.getRoot(), "out");
    // slice still writes the key files, and it also inserts one row per record. Ordering the query
    // by name keeps the comparison stable.
    ok("slice", "-in", people().getPath(), "-key", "Dept", "-dir", dir.getPath(),
        "-operation", op.getPath(), "-rdb-url", db.url, "-new-database");
    assertTrue(new File(dir, "Physics.utlf").isFile());
    assertEquals(List.of("Alice|Math", "Bob|Physics", "Carol|Math"), rows(db.url, "SELECT name, dept FROM fileops_slice ORDER BY name"));
  }

  @Test
  public void distributeAddsTheObjectsToTheExistingKeyFiles() throws Exception {
    File dir = tmp.newFolder("dd");
    // The existing Math.utlf has its own title and an Owner entry. distribute must keep both and
    // add the matching records under the -keyname key, Members.
    doc(dir, "Math.utlf", "Math dept", "<dict><entry key=\"Owner\"><string>Univ</string></entry></dict>");
    // The Run is kept so that the missing-file message can be found in its err text.
    Run r = ok("distribute", "-in", people().getPath(), "-key", "Dept", "-keyname", "Members",
        "-dir", dir.getPath());
    UTLF math = new UTLF(new File(dir, "Math.utlf"));
    assertEquals("Univ", math.getContentDict().getText("Owner", null));
    assertEquals(List.of("Alice", "Carol"), texts(math.getContentDict().getObjectList(UDict.class, "Members"), "Name"));
    // Without -create-file a missing key file is reported, not made.
    assertFalse(new File(dir, "Physics.utlf").exists());
    assertTrue(r.err, r.err.contains("Physics.utlf is not found"));
    // -create-file makes it, titled from the record's path given by -maketitle
    ok("distribute", "-in", people().getPath(), "-key", "Dept", "-keyname", "Members", "-dir", dir.getPath(),
        "-create-file", "-maketitle", "Dept", ";");
    assertEquals("Physics", new UTLF(new File(dir, "Physics.utlf")).getTitle());
  }

  @Test
  public void referenceAddsBackLinksToTheReferencedDocuments() throws Exception {
    File top = tmp.newFolder("top");
    File adv = doc(top, "EDB/person/100000.utlf", null, person("Dave", "Math", 1, ""));
    // Both records point their Advisor at EID=100000. reference appends each record's ID value to
    // Students in that referenced document, in input order.
    File in = doc("rel.utlf", "<array>"
        + "<dict><entry key=\"ID\"><string>utlf://edb.example/EID=1</string></entry>"
        + "<entry key=\"Advisor\"><reference>utlf://edb.example/EID=100000</reference></entry></dict>"
        + "<dict><entry key=\"ID\"><string>utlf://edb.example/EID=2</string></entry>"
        + "<entry key=\"Advisor\"><reference>utlf://edb.example/EID=100000</reference></entry></dict></array>");
    // The final argument, Advisor, is the path that holds the reference; -dstpath ends with ";" so
    // it is not read together with it.
    ok("reference", "-in", in.getPath(), "-key", "ID", "-dstpath", "Students", ";", "-dir", top.getPath(), "Advisor");
    assertEquals(List.of("utlf://edb.example/EID=1", "utlf://edb.example/EID=2"),
        texts(new UTLF(adv).getContentDict().getObjectList(UReference.class, "Students"), null));
  }

  @Test
  public void propagateCopiesTheReferencedContentIntoTheDestinationFiles() throws Exception {
    File top = tmp.newFolder("top");
    doc(top, "EDB/person/100000.utlf", null, person("Dave", "Math", 1, ""));
    File dst = tmp.newFolder("pd");
    // The destination file is named by the reference's number. propagate copies the referenced
    // record under the -keyname key, Person, and leaves Owner in place.
    File target = doc(dst, "100000.utlf", null, "<dict><entry key=\"Owner\"><string>Univ</string></entry></dict>");
    File in = doc("list.utlf", "<array><reference>utlf://edb.example/EID=100000</reference></array>");
    ok("propagate", "-in", in.getPath(), "-topdir", top.getPath(), "-dst-dir", dst.getPath(), "-keyname", "Person");
    UDict d = new UTLF(target).getContentDict();
    assertEquals("Univ", d.getText("Owner", null));
    assertEquals("Dave", d.getText(new UPath("Person", "Name"), null));
  }

  /** With -use-repository the lists' references are read from the repository (here a local directory). */
  @Test(timeout = 30000)
  public void referenceAndPropagateResolveThroughTheRepository() throws Exception {
    File repo = tmp.newFolder("repo");
    Map<String, String> env = Map.of("UTLF_REPOSITORY_DIR", repo.getPath());
    // The list file holds only a reference to EID=7, so the record with ID and Advisor can only
    // come from this repository entry.
    register(repo, utlf("utlf://edb.example/EID=7", null, "<dict>"
        + "<entry key=\"ID\"><string>utlf://edb.example/EID=7</string></entry>"
        + "<entry key=\"Advisor\"><reference>utlf://edb.example/EID=100000</reference></entry></dict>"));
    File top = tmp.newFolder("top");
    File adv = doc(top, "EDB/person/100000.utlf", null, person("Dave", "Math", 1, ""));
    File in = doc("list.utlf", "<array><reference>utlf://edb.example/EID=7</reference></array>");

    ok(env, "reference", "-in", in.getPath(), "-use-repository", "-key", "ID", "-dstpath", "Students", ";",
        "-dir", top.getPath(), "Advisor");
    // With a single student, Students holds one value, and getText reads it directly.
    assertEquals("utlf://edb.example/EID=7", new UTLF(adv).getContentDict().getText("Students", null));

    File dst = tmp.newFolder("pd");
    File target = doc(dst, "7.utlf", null, "<dict><entry key=\"Owner\"><string>Univ</string></entry></dict>");
    ok(env, "propagate", "-in", in.getPath(), "-use-repository", "-dst-dir", dst.getPath(), "-keyname", "Rec");
    // The copied content keeps Advisor as a reference, and its text is the referenced id.
    assertEquals("utlf://edb.example/EID=100000", new UTLF(target).getContentDict().getText(new UPath("Rec", "Advisor"), null));
  }

  @Test
  public void dictAddItemPutsTheOtherFilesDictUnderTheKey() throws Exception {
    File base = doc(tmp.getRoot(), "base.utlf", "Base", "<dict><entry key=\"Owner\"><string>Univ</string></entry></dict>");
    File item = doc("item.utlf", "<dict><entry key=\"Code\"><string>X1</string></entry></dict>");
    File out = new File(tmp.getRoot(), "out.utlf");
    // The item file's dict is placed under Item, while the base's title and Owner carry over to
    // the output.
    ok("dict-add-item", "-in", base.getPath(), "-out", out.getPath(), "-key", "Item", item.getPath());
    UTLF u = new UTLF(out);
    assertEquals("Base", u.getTitle());
    assertEquals("Univ", u.getContentDict().getText("Owner", null));
    assertEquals("X1", u.getContentDict().getText(new UPath("Item", "Code"), null));
  }

  @Test
  public void dictKeysTheObjectsByTheKeyValueAndFiltersByKeypattern() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // -keypattern is a regular expression matched against each key value, so M.* keeps Math and
    // drops Physics.
    ok("dict", "-in", people().getPath(), "-out", out.getPath(), "-key", "Dept", "-keypattern", "M.*");
    UDict d = new UTLF(out).getContentDict();
    assertEquals(List.of("Math"), d.getKeyList());
    assertEquals(List.of("Alice", "Carol"), texts(d.getObjectList(UDict.class, "Math"), "Name"));
  }

  @Test
  public void listGivesTheKeyValuesInSortOrder() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // Sorting by Dept and then by Name gives Math (Alice, Carol) before Physics (Bob). The output
    // is a list of the -key values only.
    ok("list", "-in", people().getPath(), "-out", out.getPath(), "-key", "Name", "-sort", "Dept", ";", "-sort", "Name");
    assertEquals(List.of("Alice", "Carol", "Bob"), texts(new UTLF(out).getObjectList(), null));
  }

  @Test
  public void classifyNestsTheKeyValuesByEachPath() throws Exception {
    File out = new File(tmp.getRoot(), "out.utlf");
    // "Name" is the value that is collected. The paths after it, Dept and then Year (separated by
    // ";"), become nested keys, so Year 2 shows up as the string key "2".
    ok("classify", "-in", people().getPath(), "-out", out.getPath(), "-key", "Name", "Dept", ";", "Year");
    UDict d = new UTLF(out).getContentDict();
    assertEquals(List.of("Alice", "Carol"), texts(d.getObjectList(UObject.class, new UPath("Math", "2")), null));
    assertEquals(List.of("Bob"), texts(d.getObjectList(UObject.class, new UPath("Physics", "3")), null));
  }
}
