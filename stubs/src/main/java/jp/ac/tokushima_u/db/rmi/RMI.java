// Replacement for the absent jp.ac.tokushima_u library, written from its callers: the grid's verbosity switch.
// In-process stand-in: there is no RMI traffic; the flag makes the in-process media grid report its work.
package jp.ac.tokushima_u.db.rmi;

public class RMI {
  private static volatile boolean verbose;

  public static void setVerbose(boolean v) { verbose = v; }

  public static boolean getVerbose() { return verbose; }
}
