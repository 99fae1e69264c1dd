/*
 * Runs the grid commands and test-gnuplot through main against a servers file that describes grid
 * G2 with two machines, and judges each run by its standard error text. standby and purge report
 * each machine by index, terminate reports its waiting step once per machine, and an unknown grid
 * name is reported while the command still completes. The gnuplot tests check each PNG by its
 * signature and header size. On the grid they use a wrapper script to confirm that -graph-conf's
 * command and font directory are used, and that the per-machine done counts add up to 256.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UTLFOperateTest.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.content.UFalse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The grid commands (rmi-standby, rmi-purge, rmi-terminate) and test-gnuplot, run through main. */
public class GridOpsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Compared against the first eight bytes of every image file.
   */
  private static final byte[] PNG_MAGIC = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  /** A servers file with grid "G2" of two machines, named for the run by UTLF_GRID_SERVERS. */
  private Map<String, String> servers() throws Exception {
    // G2 has SSL off, 2 Machines and 2 Workers. The file reaches the command only through the
    // UTLF_GRID_SERVERS variable in the returned map.
    File f = save(tmp.newFile("servers.utlf"), null, null, dict("G2", dict("SSL", new UFalse(), "Machines", 2, "Workers", 2)));
    return Collections.singletonMap("UTLF_GRID_SERVERS", f.getPath());
  }

  @Test
  public void rmiStandbyReadiesEveryMachineAndExitsZero() throws Exception {
    // The command itself sleeps 11 s between its steps.
    Run r = ok(tmp.getRoot(), servers(), "rmi-standby", "-grid", "G2", "-rmi-verbose");
    assertTrue(r.err, r.err.contains("GridName: G2"));
    assertTrue(r.err, r.err.contains("#0 standing by") && r.err.contains("#1 standing by"));
    assertFalse(r.err, r.err.contains("Exception"));
  }

  @Test
  public void rmiPurgeLetsEveryMachineGo() throws Exception {
    Run r = ok(tmp.getRoot(), servers(), "rmi-purge", "-grid", "G2", "-rmi-verbose");
    assertTrue(r.err, r.err.contains("#0 purged") && r.err.contains("#1 purged"));
    // The grid is dropped: no statistics of a grid at the end.
    assertFalse(r.err, r.err.contains("machine(s)"));
  }

  @Test
  public void rmiTerminateStopsEveryMachine() throws Exception {
    Run r = ok(tmp.getRoot(), servers(), "rmi-terminate", "-grid", "G2", "-rmi-verbose");
    // A split limit of -1 keeps trailing empty strings, so the number of pieces minus one equals
    // the number of occurrences, even when the text ends with the phrase; here that count must be
    // 2.
    assertEquals(r.err, 2, r.err.split("waiting, terminated", -1).length - 1);
    assertFalse(r.err, r.err.contains("machine(s)"));
  }

  @Test
  public void gridErrorsAreReportedAndTheCommandGoesOnWithoutAGrid() throws Exception {
    // ok still succeeds: the bad grid name is reported, and the command runs without any grid.
    Run r = ok(tmp.getRoot(), servers(), "rmi-standby", "-grid", "NOPE");
    assertTrue(r.err, r.err.contains("No grid \"NOPE\""));
    assertFalse(r.err, r.err.contains("GridName"));
  }

  @Test
  public void testGnuplotWrites256PngFiles() throws Exception {
    ok(tmp.getRoot(), "test-gnuplot");
    for(int i = 0; i < 256; i++) {
      byte[] b = Files.readAllBytes(new File(tmp.getRoot(), "xxx" + i + ".png").toPath());
      assertArrayEquals("xxx" + i + ".png", PNG_MAGIC, Arrays.copyOf(b, 8));
      // In PNG the IHDR width and height are the big-endian ints at byte offsets 16 and 20, which
      // ByteBuffer reads in its default order; they must be 1024 by 768.
      ByteBuffer ihdr = ByteBuffer.wrap(b, 16, 8);
      assertEquals(1024, ihdr.getInt());
      assertEquals(768, ihdr.getInt());
    }
  }

  @Test
  public void testGnuplotOnTheGridUsesTheGraphConf() throws Exception {
    // -graph-conf names the gnuplot command (a wrapper that keeps each script) and the font directory.
    File dir = tmp.getRoot(), log = new File(dir, "scripts");
    File gp = new File(dir, "gp.sh");
    // The wrapper saves each script from stdin to scripts.<pid> and then runs gnuplot on it. Each
    // plot therefore leaves one script file, and 256 such files prove that every plot went through
    // the configured command.
    write(gp, "#!/bin/sh\nf=" + log + ".$$\ncat > $f\nexec gnuplot $f\n");
    gp.setExecutable(true);
    File cf = save(new File(dir, "graph.utlf"), null, null, dict("GnuPlot", gp.getPath(), "FontDir", "/no/such/fonts"));

    Run r = ok(dir, servers(), "test-gnuplot", "-grid", "G2", "-rmi-verbose", "-graph-conf", cf.getPath());
    File[] scripts = dir.listFiles((d, n) -> n.startsWith("scripts."));
    assertEquals(256, scripts.length);
    List<String> s = Files.readAllLines(scripts[0].toPath());
    // The font path is built from FontDir, so the nonexistent directory still appears verbatim in
    // the script.
    assertTrue(s.toString(), s.get(0).contains("font '/no/such/fonts/OTF/"));
    assertTrue(s.toString(), s.contains("plot sin(x)"));
    assertEquals(256, dir.listFiles((d, n) -> n.matches("xxx\\d+\\.png")).length);
    // Both machines of the grid drew, 256 in all.
    assertTrue(r.err, r.err.contains("MediaGrid G2: 2 machine(s)"));
    int done = 0;
    // Each machine's summary line holds "N done,". The regex keeps only N, and the sum over both
    // machines must equal 256.
    for(String line: r.err.split("\n"))
      if(line.contains(" done, ")) done += Integer.parseInt(line.replaceAll(".*: (\\d+) done, .*", "$1").trim());
    assertEquals(r.err, 256, done);
  }
}
