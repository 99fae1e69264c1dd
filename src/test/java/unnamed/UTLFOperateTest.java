package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs UTLFOperate's jobs as the program itself joins them: main, in a process of its own. Its static members are the
 * helpers that the other tests share.
 */
public class UTLFOperateTest {
  static final String PG = "jdbc:postgresql://localhost:5432/utlf?user=utlf&password=utlf";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The exit code, standard output and standard error of one run. */
  static class Run {
    int code; String out; String err;
  }

  static Run run(File dir, String... args) throws IOException, InterruptedException {
    return run(dir, Collections.emptyMap(), args);
  }

  /** Runs main in dir with these environment variables added. */
  static Run run(File dir, Map<String, String> env, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "unnamed.UTLFOperate"));
    cmd.addAll(Arrays.asList(args));
    File out = new File(dir, "stdout.txt"), err = new File(dir, "stderr.txt");
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
    pb.environment().putAll(env);
    Process p = pb
        .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
        .redirectOutput(out).redirectError(err).start();
    Run r = new Run();
    r.code = p.waitFor();
    r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    return r;
  }

  /** Runs main like run, and asserts that it ended with 0. */
  static Run ok(File dir, Map<String, String> env, String... args) throws IOException, InterruptedException {
    Run r = run(dir, env, args);
    assertEquals(r.err, 0, r.code);
    return r;
  }

  static Run ok(File dir, String... args) throws IOException, InterruptedException {
    return ok(dir, Collections.emptyMap(), args);
  }

  // ---- PostgreSQL

  /** A PostgreSQL schema of the test's own, made before and dropped after it; url makes it the current schema. */
  static class Schema extends ExternalResource {
    final String name, url;

    Schema(String prefix) {
      name = prefix + "_" + Long.toString(System.nanoTime(), 36);
      url = PG + "&currentSchema=" + name;
    }

    @Override protected void before() throws Exception {
      sql(PG, "CREATE SCHEMA " + name);
    }

    @Override protected void after() {
      try {
        sql(PG, "DROP SCHEMA IF EXISTS " + name + " CASCADE");
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  static void sql(String url, String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
      for (String s : statements) st.execute(s);
    }
  }

  /** Inserts one row of these values into the table. */
  static void insert(String url, String table, Object... values) throws Exception {
    String q = String.join(", ", Collections.nCopies(values.length, "?"));
    try (Connection c = DriverManager.getConnection(url);
         PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + q + ")")) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** Every row of the query, its fields joined by "|". */
  static List<String> rows(String url, String query) throws Exception {
    List<String> l = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery(query)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<String> f = new ArrayList<>();
        for (int i = 1; i <= n; i++) f.add(rs.getString(i));
        l.add(String.join("|", f));
      }
    }
    return l;
  }

  // ---- files

  static File write(File f, String text) throws IOException {
    f.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /** A UTLF document in its text form (id and title left out when null). */
  static String utlf(String id, String title, String content) {
    return "<utlf>" + (id == null ? "" : "<id>" + id + "</id>") + (title == null ? "" : "<title>" + title + "</title>")
        + "<content>" + content + "</content></utlf>";
  }

  /** A dict of pairs of a path ("a/b") and a value (a UObject, an Integer or a String). */
  static UDict dict(Object... pathValues) {
    UDict d = new UDict();
    for (int i = 0; i < pathValues.length; i += 2) {
      Object v = pathValues[i + 1];
      UObject o = v instanceof UObject ? (UObject)v : v instanceof Integer ? new UInteger((Integer)v) : new UString((String)v);
      d.putNodeObject(new UPath(((String)pathValues[i]).split("/")), o);
    }
    return d;
  }

  /** A document of this content (a dict or an array), with the id and title when not null. */
  static UTLF build(String id, String title, UObject content) throws Exception {
    UTLF u = new UTLF();
    if (id != null) u.setID(new UTLFId(id));
    if (title != null) u.setTitle(title);
    if (content.isDict()) u.setContentDict(content.asDict());
    else u.setContentArray((UArray)content);
    return u;
  }

  static File save(File f, String id, String title, UObject content) throws Exception {
    f.getAbsoluteFile().getParentFile().mkdirs();
    build(id, title, content).save(f);
    return f;
  }

  /** Stores the document in the local repository stand-in at repo. */
  static void register(File repo, String id, String title, UObject content) throws Exception {
    new UTLFRepositoryClient(repo).register(build(id, title, content), "test");
  }

  /** Stores the document given in its text form. */
  static void register(File repo, String utlf) throws Exception {
    new UTLFRepositoryClient(repo).register(new UTLF(new StringReader(utlf)), "test");
  }

  static UDict content(File f) throws Exception {
    return new UTLF(f).getContentDict();
  }

  /** Saves a list of references to these ids. */
  static File refs(File f, String... ids) throws Exception {
    UArray a = new UArray();
    for (String id : ids) a.addObject(new UReference(id));
    return save(f, null, null, a);
  }

  /** The texts of the objects, or of their dicts' key. */
  static List<String> texts(List<? extends UObject> l, String key) {
    List<String> r = new ArrayList<>();
    for (UObject o : l)
      r.add(o.isDict() ? o.asDict().getText(key, null) : o.getText());
    return r;
  }

  /** The cells of a sheet (the first when name is null) as text, row by row, a missing cell as "". */
  static List<List<String>> sheet(File xlsx, String name) throws Exception {
    List<List<String>> rows = new ArrayList<>();
    DataFormatter f = new DataFormatter();
    try (Workbook wb = WorkbookFactory.create(xlsx)) {
      Sheet sh = name == null ? wb.getSheetAt(0) : wb.getSheet(name);
      if (sh == null) throw new AssertionError("no sheet " + name + " in " + xlsx);
      for (Row r : sh) {
        List<String> row = new ArrayList<>();
        for (int i = 0; i < r.getLastCellNum(); i++) {
          Cell c = r.getCell(i);
          row.add(c == null ? "" : f.formatCellValue(c));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  /** The row whose first cell is first, or null. */
  static List<String> rowOf(List<List<String>> rows, String first) {
    for (List<String> r : rows) if (!r.isEmpty() && first.equals(r.get(0))) return r;
    return null;
  }

  @Test
  public void countPrintsTheNumberOfObjects() throws Exception {
    UArray a = new UArray();
    for (String name : new String[]{"Alice", "Bob", "Carol"}) a.addObject(dict("Name", name));
    File in = save(tmp.newFile("students.utlf"), null, null, a);
    Run r = ok(tmp.getRoot(), "count", "-in", in.getPath());
    assertTrue(r.out, r.out.contains("Number of Objects: 3"));
  }
}
