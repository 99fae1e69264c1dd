package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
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
import jp.ac.tokushima_u.db.utlf.content.UString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs UTLFOperate's jobs as the program itself joins them: main, in a process of its own. */
public class UTLFOperateTest {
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

  @Test
  public void countPrintsTheNumberOfObjects() throws Exception {
    UArray a = new UArray();
    for (String name : new String[]{"Alice", "Bob", "Carol"}) {
      UDict d = new UDict();
      d.putObject("Name", new UString(name));
      a.addObject(d);
    }
    UTLF u = new UTLF();
    u.setContentArray(a);
    File in = tmp.newFile("students.utlf");
    u.save(in);

    Run r = run(tmp.getRoot(), "count", "-in", in.getPath());
    assertEquals(r.err, 0, r.code);
    assertTrue(r.out, r.out.contains("Number of Objects: 3"));
  }
}
