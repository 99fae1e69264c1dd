// Replacement for the absent jp.ac.tokushima_u library, written from its callers: a machine of a media grid.
// In-process stand-in: the grid's machines are MediaMachineImpl worker pools inside this JVM, not remote servers.
package jp.ac.tokushima_u.db.media.grid;

import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface MediaMachine {
  String getName();

  /** Makes the machine ready (runs its initializer); false when it can't be. */
  boolean standby(PrintWriter err);

  <T> Future<T> submit(Callable<T> task);

  /** Tasks queued or running. */
  int getLoad();

  /** Cancels the queued tasks. */
  void purge();

  /** Lets the running and queued tasks end, then stops. */
  void terminate();

  boolean isAlive();

  /** Drops cancelled tasks from the queue. */
  void vacuum();

  String getStatistics();
}
