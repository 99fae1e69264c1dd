/*
 * Drives the command-line program through its main entry with a job name and options, then checks
 * what each job leaves behind. The results are read from three places: documents in a temporary
 * repository folder, read back with UTLFRepositoryClient; files written under the temporary
 * folder; and rows in a PostgreSQL schema shared by the whole class. Helpers build the inputs as
 * UTLF text: single-record documents, arrays of name/age records, an -operation file describing
 * two columns, and pre-filled tables. Repository jobs find their folder through the
 * UTLF_REPOSITORY_DIR environment entry, and database jobs find the schema through -rdb-url. Since
 * the schema outlives each test, the tests use distinct table names and table() drops before it
 * creates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The repository jobs (regist, retrieve, ...) and the database jobs (rdb-*, rdbtest), run through main. */
public class RepoRdbTest {
  /**
   * Ids whose local files localDocs places under EDB/person by their EID number; several tests
   * register, list and retrieve them.
   */
  static final String ID1 = "utlf://edb.example/EID=100001", ID2 = "utlf://edb.example/EID=100002";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A class rule, so one schema serves every test in the class and a table made by one test is
   * still there in the next.
   */
  @ClassRule public static Schema db = new Schema("reporeb");

  // ---- helpers

  /** A one-record document with this id (none when null). */
  static String doc(String id, String name, String age) {
    // name is passed both as utlf's second argument, which the regist tests read back through
    // getTitle(), and as the Name entry. A null age leaves out the Age entry, so doc(ID1, "Alice",
    // null) gives a dict holding Name only.
    return utlf(id, name, "<dict><entry key=\"Name\"><string>" + name + "</string></entry>"
        + (age == null ? "" : "<entry key=\"Age\"><integer>" + age + "</integer></entry>") + "</dict>");
  }

  /** A container of records given as name/age pairs. */
  static String records(String... nameAge) {
    // nameAge is read two at a time, so records("Alice", "30", "Bob", "25") gives an array of two
    // dicts in that order. An odd count fails on the missing age with
    // ArrayIndexOutOfBoundsException.
    StringBuilder sb = new StringBuilder("<array>");
    for (int i = 0; i < nameAge.length; i += 2)
      sb.append("<dict><entry key=\"Name\"><string>").append(nameAge[i]).append("</string></entry>")
        .append("<entry key=\"Age\"><integer>").append(nameAge[i + 1]).append("</integer></entry></dict>");
    // Null id and title give a container document with no id, the form the rdb-insert inputs take.
    return utlf(null, null, sb.append("</array>").toString());
  }

  /** An -operation file: columns Name (text, indexed) and Age (integer) into table tn. */
  File operation(String tn) throws Exception {
    // TemporaryFolder.newFile refuses a name that already exists, so this can be called at most
    // once per test. Name maps to column name with index true, and Age maps to column age with
    // type integer. rdbMakeDatabase checks that the job also adds an idx column in front and
    // indexes idx and name.
    return write(tmp.newFile("op.utlf"), "<utlf><content><dict>"
        + "<entry key=\"RDB\"><dict><entry key=\"tablename\"><string>" + tn + "</string></entry></dict></entry>"
        + "<entry key=\"Column\"><dict>"
        + "<entry key=\"Name\"><dict><entry key=\"rdb\"><dict><entry key=\"\"><string>name</string></entry>"
        + "<entry key=\"index\"><true/></entry></dict></entry></dict></entry>"
        + "<entry key=\"Age\"><dict><entry key=\"rdb\"><dict><entry key=\"\"><string>age</string></entry>"
        + "<entry key=\"type\"><string>integer</string></entry></dict></entry></dict></entry>"
        + "</dict></entry></dict></content></utlf>");
  }

  Map<String, String> repo(File dir) {
    // The environment given to ok for a repository job, so the job stores and reads documents in
    // dir.
    return Collections.singletonMap("UTLF_REPOSITORY_DIR", dir.getPath());
  }

  /** Fills table tn (name text, age integer) with name/age pairs. */
  static void table(String tn, Object... nameAge) throws Exception {
    // Dropping first lets a table of the same name left in the class-wide schema be replaced
    // rather than collide.
    sql(db.url, "DROP TABLE IF EXISTS " + tn, "CREATE TABLE " + tn + " (name text, age integer)");
    for (int i = 0; i < nameAge.length; i += 2) insert(db.url, tn, nameAge[i], nameAge[i + 1]);
  }

  static List<String> rows(String query) throws Exception {
    return UTLFOperateTest.rows(db.url, query);
  }

  static UTLF stored(File repoDir, String id) throws Exception {
    // Yields null for an id that was never stored, and the tests use that to show a job wrote
    // nothing under the id.
    return new UTLFRepositoryClient(repoDir).retrieve(new UTLFId(id));
  }

  File repoWith(String... idNames) throws Exception {
    // The folder name is fixed, so a test that calls repoWith cannot also create
    // tmp.newFolder("rep").
    File dir = tmp.newFolder("rep");
    UTLFRepositoryClient client = new UTLFRepositoryClient(dir);
    // Registers straight through the client instead of through main, so the retrieve tests depend
    // only on the job under test. Arguments are id/name pairs, each stored as a document with no
    // age.
    for (int i = 0; i < idNames.length; i += 2)
      client.register(new UTLF(write(tmp.newFile(), doc(idNames[i], idNames[i + 1], null))), "T");
    return dir;
  }

  /** The local documents of EID=100001 and 100002, where the EDB id handler puts them under dir. */
  File localDocs() throws Exception {
    // The fixed folder name limits this to one call per test. Alice is 30 and Bob 25, the values
    // rdbListregist reads back as rows.
    File loc = tmp.newFolder("loc");
    write(new File(loc, "EDB/person/100001.utlf"), doc(ID1, "Alice", "30"));
    write(new File(loc, "EDB/person/100002.utlf"), doc(ID2, "Bob", "25"));
    return loc;
  }

  // ---- repository jobs

  @Test
  public void registStoresEachFileUnderItsId() throws Exception {
    File rep = tmp.newFolder("rep");
    File a = write(tmp.newFile("a.utlf"), doc(ID1, "Alice", null));
    File b = write(tmp.newFile("b.utlf"), doc(ID2, "Bob", null));
    // Both files are plain arguments, and each one is stored under the id written inside it, not
    // under its file name.
    ok(tmp.getRoot(), repo(rep), "regist", a.getPath(), b.getPath());
    assertEquals("Alice", stored(rep, ID1).getTitle());
    assertEquals("Bob", stored(rep, ID2).getTitle());
  }

  @Test
  public void confRepositoryDirectoryIsUsedAndADocumentWithoutIdIsRefused() throws Exception {
    File envRep = tmp.newFolder("env"), confRep = tmp.newFolder("conf");
    // The -conf document names a Repository Directory that the job prefers over
    // UTLF_REPOSITORY_DIR: the document lands in confRep and envRep stays empty.
    File conf = write(tmp.newFile("conf.utlf"), "<utlf><content><dict><entry key=\"Repository\"><dict>"
        + "<entry key=\"Directory\"><string>" + confRep.getPath() + "</string></entry></dict></entry></dict></content></utlf>");
    File a = write(tmp.newFile("a.utlf"), doc(ID1, "Alice", null));
    ok(tmp.getRoot(), repo(envRep), "regist", "-conf", conf.getPath(), "-in", a.getPath());
    assertNotNull(stored(confRep, ID1));
    assertNull(stored(envRep, ID1));

    File noId = write(tmp.newFile("noid.utlf"), doc(null, "Nobody", null));
    // A document without an id is reported on the error stream, yet the run still passes ok, and
    // no utlf folder appears in envRep.
    Run r = ok(tmp.getRoot(), repo(envRep), "regist", noId.getPath());
    assertTrue(r.err, r.err.contains("not a UTLF id"));
    assertFalse(new File(envRep, "utlf").exists());
  }

  @Test
  public void retrieveWritesTheStoredDocument() throws Exception {
    File rep = repoWith(ID1, "Alice");
    File out = new File(tmp.getRoot(), "out.utlf");
    ok(tmp.getRoot(), repo(rep), "retrieve", ID1, "-out", out.getPath());
    // The -out file is a whole document: both its id and its Name content survive the round trip.
    UTLF u = new UTLF(out);
    assertEquals(ID1, u.getID().toString());
    assertEquals("Alice", u.getContentDict().getText("Name", null));
  }

  @Test
  public void retrieveListWritesOneFilePerReference() throws Exception {
    File rep = repoWith(ID1, "Alice", ID2, "Bob");
    // refs writes a list of references. The job writes each one into dir under the percent-encoded
    // id plus .utlf, so ID2 becomes utlf%3A%2F%2Fedb.example%2FEID%3D100002.utlf, and dir ends up
    // with two files.
    File in = refs(tmp.newFile("list.utlf"), ID1, ID2);
    File dir = tmp.newFolder("out");
    ok(tmp.getRoot(), repo(rep), "retrieve-list", "-in", in.getPath(), "-dir", dir.getPath());
    assertEquals("Bob", new UTLF(new File(dir, "utlf%3A%2F%2Fedb.example%2FEID%3D100002.utlf")).getTitle());
    assertEquals(2, dir.list().length);
  }

  static List<File> cached(File dir) throws Exception {
    // Collects every .utlf file at any depth under dir. Files.walk promises no order, so callers
    // that compare several files sort what they read.
    return Files.walk(dir.toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".utlf")).collect(Collectors.toList());
  }

  @Test
  public void retrieveToCacheFilesTheDocumentInTheCacheTree() throws Exception {
    File rep = repoWith(ID1, "Alice", ID2, "Bob");
    File cache = tmp.newFolder("cache");
    // Only ID2 is named, so the cache must hold one file even though the repository holds two.
    ok(tmp.getRoot(), repo(rep), "retrieve-to-cache", "-cachedir", cache.getPath(), ID2);
    List<File> l = cached(cache);
    assertEquals(1, l.size());
    assertEquals("Bob", new UTLF(l.get(0)).getTitle());
    // cachedir/SYSTEM/XX/YY/<encoded id>.utlf
    assertEquals("edb.example", l.get(0).getParentFile().getParentFile().getParentFile().getName());
  }

  @Test
  public void retrieveListToCacheFetchesEveryReference() throws Exception {
    File rep = repoWith(ID1, "Alice", ID2, "Bob");
    File in = refs(tmp.newFile("list.utlf"), ID1, ID2);
    File cache = tmp.newFolder("cache");
    ok(tmp.getRoot(), repo(rep), "retrieve-list-to-cache", "-cachedir", cache.getPath(), "-in", in.getPath());
    List<String> titles = new ArrayList<>();
    for (File f : cached(cache)) titles.add(new UTLF(f).getTitle());
    // Sorting removes the dependence on the order of the walk.
    Collections.sort(titles);
    assertEquals(Arrays.asList("Alice", "Bob"), titles);
  }

  @Test
  public void listregistRegistersLocalDocumentsOnceAndRecordsTheirDates() throws Exception {
    File rep = tmp.newFolder("rep");
    File loc = localDocs();
    File in = refs(tmp.newFile("list.utlf"), ID1, ID2);
    // lm is the id under which the job stores a dict keyed by each registered id, and the first
    // run must create it with entries for both ids.
    String lm = "utlf://edb.example/LM=1";
    ok(tmp.getRoot(), repo(rep), "listregist", "-in", in.getPath(), "-dir", loc.getPath(), "-lastmodified", lm);
    assertEquals("Bob", stored(rep, ID2).getTitle());
    UDict dates = stored(rep, lm).getContentDict();
    assertNotNull(dates.getObject(ID1));
    assertNotNull(dates.getObject(ID2));

    // an unchanged document is not registered again
    File log = new File(rep, "register.log");
    // The second run omits -lastmodified and must add no line to register.log in the repository
    // folder, because neither local file changed.
    long lines = Files.lines(log.toPath()).count();
    ok(tmp.getRoot(), repo(rep), "listregist", "-in", in.getPath(), "-dir", loc.getPath());
    assertEquals(lines, Files.lines(log.toPath()).count());
  }

  @Test
  public void standbyResolverResolvesFromTheRepository() throws Exception {
    String id = "utlf://edb.example/EID=100000";
    File rep = repoWith(id, "Standby");
    // -workers 2 starts the resolver with two workers. Success is judged only by the absence of
    // "Exception" on the error stream.
    Run r = ok(tmp.getRoot(), repo(rep), "standby-resolver", "-workers", "2");
    assertFalse(r.err, r.err.contains("Exception"));
    // a broken stored document shows that the repository was read
    write(cached(rep).get(0), "<utlf>");
    // run replaces ok here because this call must end with a nonzero code. cached(rep).get(0)
    // found the stored document's file, which now holds only an unterminated "<utlf>".
    r = run(tmp.getRoot(), repo(rep), "standby-resolver", "-workers", "1");
    assertTrue(r.err, r.code != 0 && r.err.contains("UTLF"));
  }

  // ---- database jobs

  @Test
  public void rdbtestLeavesItsTwoRows() throws Exception {
    // rdbtest takes its database from the RDB_URL environment entry rather than -rdb-url, and
    // leaves t_student holding sids 1 and 2.
    ok(tmp.getRoot(), Collections.singletonMap("RDB_URL", db.url), "rdbtest");
    assertEquals(Arrays.asList("1|aaaa", "2|bbbb"), rows("SELECT sid, name FROM t_student ORDER BY sid"));
  }

  @Test
  public void rdbMakeDatabaseCreatesTheTableWithItsIndexes() throws Exception {
    // The table starts with one row, so the empty result afterwards shows the job recreated the
    // table rather than reusing it.
    table("reporeb_mk", "old", 1);
    File op = operation("reporeb_mk");
    ok(tmp.getRoot(), "rdb-make-database", "-rdb-url", db.url, "-operation", op.getPath());
    // The job puts an idx integer column before the two configured columns, and names each index
    // table_column_idx, one for idx and one for name.
    assertEquals(Arrays.asList("idx|integer", "name|text", "age|integer"), rows(
        "SELECT column_name, data_type FROM information_schema.columns WHERE table_schema=current_schema()"
        + " AND table_name='reporeb_mk' ORDER BY ordinal_position"));
    assertEquals(Collections.emptyList(), rows("SELECT * FROM reporeb_mk"));
    assertEquals(Arrays.asList("reporeb_mk_idx_idx", "reporeb_mk_name_idx"),
        rows("SELECT indexname FROM pg_indexes WHERE schemaname=current_schema() AND tablename='reporeb_mk' ORDER BY indexname"));
  }

  @Test
  public void rdbMakeindexIndexesTheColumnsOfTheRdbConfDatabase() throws Exception {
    // An empty -operation dict, so the columns come from the database dict of the -rdb-conf file,
    // whose name column carries index true.
    File op = write(tmp.newFile("op.utlf"), "<utlf><content><dict/></content></utlf>");
    File conf = write(tmp.newFile("rdb.utlf"), "<utlf><content><dict><entry key=\"database\"><dict>"
        + "<entry key=\"tablename\"><string>reporeb_ix</string></entry><entry key=\"columns\"><array>"
        + "<dict><entry key=\"name\"><string>name</string></entry><entry key=\"value\"><string>Name</string></entry>"
        + "<entry key=\"index\"><true/></entry></dict>"
        + "<dict><entry key=\"name\"><string>age</string></entry><entry key=\"type\"><string>integer</string></entry>"
        + "<entry key=\"value\"><string>Age</string></entry></dict></array></entry></dict></entry></dict></content></utlf>");
    String ix = "SELECT indexname FROM pg_indexes WHERE schemaname=current_schema() AND tablename='reporeb_ix' ORDER BY indexname";
    // -rdb-nomakeindex keeps both make-database and insert from creating indexes, so none exist
    // until rdb-makeindex runs.
    ok(tmp.getRoot(), "rdb-make-database", "-rdb-url", db.url, "-operation", op.getPath(), "-rdb-conf", conf.getPath(),
        "-rdb-nomakeindex");
    assertEquals(Collections.emptyList(), rows(ix));
    File in = write(tmp.newFile("in.utlf"), records("Alice", "30", "Bob", "25"));
    ok(tmp.getRoot(), "rdb-insert", "-rdb-url", db.url, "-operation", op.getPath(), "-rdb-conf", conf.getPath(),
        "-rdb-nomakeindex", "-in", in.getPath());
    // idx numbers the rows from 1 in input order.
    assertEquals(Arrays.asList("1|Alice|30", "2|Bob|25"), rows("SELECT idx, name, age FROM reporeb_ix ORDER BY idx"));
    ok(tmp.getRoot(), "rdb-makeindex", "-rdb-url", db.url, "-operation", op.getPath(), "-rdb-conf", conf.getPath());
    assertEquals(Arrays.asList("reporeb_ix_idx_idx", "reporeb_ix_name_idx"), rows(ix));
  }

  @Test
  public void rdbInsertLoadsTheRecordsAndWithAUniqueKeyReplacesTheRowNumberingOnFromTheMaximum() throws Exception {
    File op = operation("reporeb_uni");
    File in = write(tmp.newFile("in.utlf"), records("Alice", "30", "Bob", "25"));
    // -new-database makes the table from the operation file before the first insert.
    ok(tmp.getRoot(), "rdb-insert", "-rdb-url", db.url, "-operation", op.getPath(), "-new-database", "-rdb-connections", "1",
        "-in", in.getPath());
    assertEquals(Arrays.asList("1|Alice|30", "2|Bob|25"), rows("SELECT idx, name, age FROM reporeb_uni ORDER BY idx"));
    File upd = write(tmp.newFile("upd.utlf"), records("Bob", "26", "Dave", "40"));
    // the files given as arguments
    ok(tmp.getRoot(), "rdb-insert", "-rdb-url", db.url, "-operation", op.getPath(), "-rdb-unique-key", "Name",
        "-rdb-connections", "1", upd.getPath());
    // With Name as the unique key, Bob's row 2 is removed and the new rows are numbered on from
    // the remaining maximum of 2: Bob 26 gets 3, Dave 40 gets 4, and Alice keeps 1.
    assertEquals(Arrays.asList("1|Alice|30", "3|Bob|26", "4|Dave|40"), rows("SELECT idx, name, age FROM reporeb_uni ORDER BY idx"));
    // without -operation there is no database context: nothing is written
    File more = write(tmp.newFile("more.utlf"), records("Eve", "22"));
    ok(tmp.getRoot(), "rdb-insert", "-rdb-url", db.url, more.getPath());
    assertEquals(3, rows("SELECT * FROM reporeb_uni").size());
    // the columns of an -rdb-conf database dictionary give the unique key's column
    File none = write(tmp.newFile("none.utlf"), "<utlf><content><dict/></content></utlf>");
    File conf = write(tmp.newFile("rdb.utlf"), "<utlf><content><dict><entry key=\"database\"><dict>"
        + "<entry key=\"tablename\"><string>reporeb_uni</string></entry><entry key=\"columns\"><array>"
        + "<dict><entry key=\"name\"><string>name</string></entry><entry key=\"value\"><string>Name</string></entry></dict>"
        + "<dict><entry key=\"name\"><string>age</string></entry><entry key=\"type\"><string>integer</string></entry>"
        + "<entry key=\"value\"><string>Age</string></entry></dict></array></entry></dict></entry></dict></content></utlf>");
    // The first input again: Alice's row 1 and Bob's row 3 are replaced, and numbering from the
    // maximum 4 gives Alice 5 and Bob 6, while Dave stays at 4.
    ok(tmp.getRoot(), "rdb-insert", "-rdb-url", db.url, "-operation", none.getPath(), "-rdb-conf", conf.getPath(),
        "-rdb-unique-key", "Name", in.getPath());
    assertEquals(Arrays.asList("4|Dave|40", "5|Alice|30", "6|Bob|25"),
        rows("SELECT idx, name, age FROM reporeb_uni ORDER BY idx"));
  }

  @Test
  public void rdbCountWritesNameAndCountOfEachRow() throws Exception {
    // Ages 30, 25 and 30 group to 25 with 1 and 30 with 2. After ORDER BY age the second entry
    // therefore has Name "30" and an integer Count of 2: the first field of a row becomes Name and
    // the second becomes Count.
    table("reporeb_cnt", "Alice", 30, "Bob", 25, "Carol", 30);
    File out = new File(tmp.getRoot(), "out.utlf");
    ok(tmp.getRoot(), "rdb-count", "-rdb-url", db.url, "-out", out.getPath(),
        "SELECT age, count(*) FROM reporeb_cnt GROUP BY age ORDER BY age");
    List<UObject> l = new UTLF(out).getObjectList();
    assertEquals(2, l.size());
    assertEquals("30", l.get(1).asDict().getText("Name", null));
    assertTrue(l.get(1).asDict().getObject("Count").isInteger());
    assertEquals("2", l.get(1).asDict().getText("Count", null));
  }

  @Test
  public void rdbQueryWritesTheFirstFieldOfEachRow() throws Exception {
    table("reporeb_q", "Alice", 30, "Bob", 25);
    File out = new File(tmp.getRoot(), "out.utlf");
    // -title sets the output document's title, and each list entry is the one selected field of a
    // row.
    ok(tmp.getRoot(), "rdb-query", "-rdb-url", db.url, "-out", out.getPath(), "-title", "Names",
        "SELECT name FROM reporeb_q ORDER BY name");
    assertEquals(Arrays.asList("Alice", "Bob"), texts(new UTLF(out).getObjectList(), null));
    assertEquals("Names", new UTLF(out).getTitle());
  }

  @Test
  public void rdbSelectWritesDistinctReferences() throws Exception {
    // Ordered by age, the names read EID=2, EID=1, EID=2. The output drops the repeated EID=2 and
    // keeps first-seen order, so it holds two references with EID=2 first.
    table("reporeb_sel", "utlf://edb.example/EID=2", 1, "utlf://edb.example/EID=1", 2, "utlf://edb.example/EID=2", 3);
    File out = new File(tmp.getRoot(), "out.utlf");
    ok(tmp.getRoot(), "rdb-select", "-rdb-url", db.url, "-out", out.getPath(), "SELECT name FROM reporeb_sel ORDER BY age");
    List<UObject> l = new UTLF(out).getObjectList();
    assertEquals(2, l.size());
    assertTrue(l.get(0).isReference());
    assertEquals("utlf://edb.example/EID=2", l.get(0).getText());
  }

  @Test
  public void rdbListregistLoadsTheListedLocalDocuments() throws Exception {
    File op = operation("reporeb_lr");
    File loc = localDocs();
    File in = refs(tmp.newFile("list.utlf"), ID1, ID2);
    // Reads the local files of the listed ids under -dir and loads their Name and Age into the
    // table that -new-database makes.
    ok(tmp.getRoot(), "rdb-listregist", "-rdb-url", db.url, "-operation", op.getPath(), "-new-database", "-in", in.getPath(),
        "-dir", loc.getPath());
    assertEquals(Arrays.asList("Alice|30", "Bob|25"), rows("SELECT name, age FROM reporeb_lr ORDER BY name"));
  }

  @Test
  public void rdbSelectListregistRegistersTheSelectedDocuments() throws Exception {
    // The table holds only ID2, so the query yields one id. Only that id's local file is
    // registered, and ID1 stays absent from the repository.
    table("reporeb_slr", ID2, 1);
    File rep = tmp.newFolder("rep");
    File loc = localDocs();
    ok(tmp.getRoot(), repo(rep), "rdb-select-listregist", "-rdb-url", db.url, "-dir", loc.getPath(),
        "SELECT name FROM reporeb_slr");
    assertEquals("Bob", stored(rep, ID2).getTitle());
    assertNull(stored(rep, ID1));
  }
}
