// Replacement for the absent jp.ac.tokushima_u library, written from its callers: a grid of media machines.
// In-process stand-in: the grid commands MediaMachineImpl worker pools in this JVM instead of remote machines.
package jp.ac.tokushima_u.db.media.grid;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import jp.ac.tokushima_u.db.rmi.RMI;

public class MediaGrid<M extends MediaMachine> {
  private final String name;
  private final List<M> machines = new CopyOnWriteArrayList<M>();

  public MediaGrid(String name, Collection<? extends M> ms) {
    this.name = name;
    machines.addAll(ms);
  }

  public int size() { return machines.size(); }

  /** Makes every machine ready; a machine that can't be is dropped from the grid. */
  public void standby() {
    PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);
    for(M m: machines) {
      boolean ok = m.standby(err);
      if(RMI.getVerbose() || !ok) err.println("MediaGrid " + name + ": " + m.getName() + (ok ? " standing by" : " failed"));
      if(!ok) {
        m.terminate();
        machines.remove(m);
      }
    }
  }

  /** Runs task on machine target (when in range) or on the least busy machine, and waits for its result. */
  public <T> T execute(int target, Callable<T> task) throws Exception {
    List<M> list = new ArrayList<M>(machines);
    if(list.isEmpty()) throw new IllegalStateException("MediaGrid " + name + " has no machines");
    M m = target >= 0 && target < list.size() ? list.get(target) : null;
    if(m == null)
      for(M c: list)
        if(m == null || c.getLoad() < m.getLoad()) m = c;
    if(RMI.getVerbose()) System.err.println("MediaGrid " + name + ": task on " + m.getName());
    try {
      return m.submit(task).get();
    } catch(ExecutionException ex) {
      if(ex.getCause() instanceof Exception) throw (Exception)ex.getCause();
      throw ex;
    }
  }

  /** Cancels the queued tasks and lets the machines go; the grid is empty after. */
  public void purge() {
    for(M m: machines) {
      m.purge();
      if(RMI.getVerbose()) System.err.println("MediaGrid " + name + ": " + m.getName() + " purged");
    }
    machines.clear();
  }

  /** Stops every machine once its work is done; the grid is empty after. */
  public void terminate() {
    for(M m: machines) {
      m.terminate();
      if(RMI.getVerbose()) System.err.println("MediaGrid " + name + ": " + m.getStatistics());
    }
    machines.clear();
  }

  /** Drops stopped machines and the cancelled tasks of the others. */
  public void vacuum() {
    for(M m: machines) {
      if(m.isAlive()) m.vacuum();
      else machines.remove(m);
    }
  }

  public void showStatistics(PrintStream out) {
    out.println("MediaGrid " + name + ": " + machines.size() + " machine(s)");
    for(M m: machines) out.println("\t" + m.getStatistics());
  }
}
