// Replacement for the absent jp.ac.tokushima_u library: a textual progress indicator (a dot per
// step, the count at the end of each line). Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

public class TextProgress {
  private final PrintStream out;
  private final String label;
  private final long dot, line, total;
  private final AtomicLong count = new AtomicLong();
  private long started;

  /** A dot every `dot` counts, a line with the count every `line` counts; total is unknown. */
  public TextProgress(PrintStream out, int dot, int line) {
    this(out, null, dot, line, -1);
  }

  public TextProgress(PrintStream out, int dot, int line, int total) {
    this(out, null, dot, line, total);
  }

  public TextProgress(PrintStream out, String label, int dot, int line, int total) {
    this.out = out;
    this.label = label;
    this.dot = Math.max(dot, 1);
    this.line = Math.max(line, 1);
    this.total = total;
  }

  public void begin() {
    count.set(0);
    started = System.currentTimeMillis();
    synchronized (out) {
      if (label != null) out.print(label);
      if (total >= 0) out.print("[" + total + "] ");
      out.flush();
    }
  }

  public long incrementAndGet() {
    long n = count.incrementAndGet();
    if (n % dot == 0 || n % line == 0) {
      synchronized (out) {
        out.print('.');
        if (n % line == 0) out.print(" " + countText(n) + "\n");
        out.flush();
      }
    }
    return n;
  }

  public void end() {
    long n = count.get();
    synchronized (out) {
      if (n % line != 0) out.print(" " + countText(n));
      out.println(" (" + (System.currentTimeMillis() - started) / 1000.0 + "s)");
      out.flush();
    }
  }

  private String countText(long n) {
    if (total <= 0) return Long.toString(n);
    return n + "/" + total + " (" + (100 * n / total) + "%)";
  }
}
