// Replacement for the absent jp.ac.tokushima_u library: runs a gnuplot script through the system's gnuplot
// (on the media grid when one is set) to write an image file. Written from its callers.
package jp.ac.tokushima_u.db.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import jp.ac.tokushima_u.db.utlf.content.UDict;

public class GnuPlot {
  private static volatile String command = "gnuplot";
  private static volatile String fontDir = "/usr/share/fonts";

  /** Settings from the graph configuration: "GnuPlot" (the command) and "FontDir" (what $GnuPlotFontDir stands for). */
  public static void initialize(UDict conf) {
    if(conf == null) return;
    String s = conf.getText("GnuPlot", "");
    if(!s.isEmpty()) command = s;
    s = conf.getText("FontDir", "");
    if(!s.isEmpty()) fontDir = s;
  }

  /** Writes file with terminal (a "set terminal ..." command) and script. */
  public static void plot(File file, String terminal, CharSequence script) throws IOException {
    plot(file, terminal, script, -1);
  }

  /** As plot(file, terminal, script), run on grid machine target (-1: the least busy) when a media grid is set. */
  static void plot(File file, String terminal, CharSequence script, int target) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append(terminal.replace("$GnuPlotFontDir", fontDir)).append('\n');
    sb.append("set output '").append(file.getPath().replace("'", "''")).append("'\n");
    sb.append(script.toString().replace("$GnuPlotFontDir", fontDir)).append('\n');
    sb.append("unset output\n");
    final String text = sb.toString();
    Callable<Void> task = () -> { run(text); return null; };
    jp.ac.tokushima_u.db.media.grid.MediaGrid<?> grid = Media.getMediaGrid();
    try {
      if(grid != null && grid.size() > 0) grid.execute(target, task);
      else task.call();
    } catch(IOException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new IOException(ex);
    }
    if(!file.isFile()) throw new IOException("gnuplot wrote no " + file);
  }

  private static void run(String script) throws IOException {
    Process proc = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> {
      try(InputStream in = proc.getInputStream()) {
        in.transferTo(output);
      } catch(IOException ex) {
        // The process is gone; its exit code tells the rest.
      }
    });
    reader.start();
    try(OutputStream out = proc.getOutputStream()) {
      out.write(script.getBytes(StandardCharsets.UTF_8));
    }
    try {
      int code = proc.waitFor();
      reader.join();
      if(code != 0)
        throw new IOException("gnuplot exited with " + code + ": " + output.toString(StandardCharsets.UTF_8).trim());
    } catch(InterruptedException ex) {
      proc.destroy();
      Thread.currentThread().interrupt();
      throw new IOException("gnuplot interrupted");
    }
  }

  /** The first line gnuplot prints for --version, or null when it can't be run. */
  public static String version() {
    try {
      Process proc = new ProcessBuilder(command, "--version").redirectErrorStream(true).start();
      String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      return proc.waitFor() == 0 ? out : null;
    } catch(IOException ex) {
      return null;
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
