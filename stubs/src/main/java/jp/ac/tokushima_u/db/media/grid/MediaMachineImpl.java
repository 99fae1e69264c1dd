// Replacement for the absent jp.ac.tokushima_u library, written from its callers: a media machine.
// In-process stand-in: a pool of worker threads in this JVM takes the place of a remote machine.
package jp.ac.tokushima_u.db.media.grid;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.ac.tokushima_u.db.media.GnuPlot;
import jp.ac.tokushima_u.db.rmi.RMI;

public class MediaMachineImpl implements MediaMachine {
  /** What a machine runs to become ready; subclasses add their own set-up after super.execute(err). */
  public static class Initializer {
    /** The base set-up checks that the machine can draw (gnuplot runs). */
    public Boolean execute(PrintWriter err) throws Exception {
      String version = GnuPlot.version();
      if(version == null) {
        err.println("MediaMachine: gnuplot can't be run.");
        return false;
      }
      if(RMI.getVerbose()) err.println("MediaMachine: " + version);
      return true;
    }
  }

  private final String name;
  private final Initializer initializer;
  private final ThreadPoolExecutor pool;
  private final AtomicInteger load = new AtomicInteger(), done = new AtomicInteger(), failed = new AtomicInteger();
  private final AtomicLong busyNanos = new AtomicLong();

  public MediaMachineImpl(String name, int workers, Initializer initializer) {
    this.name = name;
    this.initializer = initializer;
    int n = Math.max(1, workers);
    pool = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
      Thread th = new Thread(r, "MediaMachine " + name);
      th.setDaemon(true);
      return th;
    });
    pool.allowCoreThreadTimeOut(true);
  }

  @Override
  public String getName() { return name; }

  @Override
  public boolean standby(PrintWriter err) {
    if(initializer == null) return isAlive();
    try {
      Boolean ok = initializer.execute(err);
      return ok != null && ok && isAlive();
    } catch(Exception ex) {
      err.println("MediaMachine " + name + ": " + ex);
      return false;
    } finally {
      err.flush();
    }
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    load.incrementAndGet();
    return pool.submit(() -> {
      long t0 = System.nanoTime();
      try {
        T result = task.call();
        done.incrementAndGet();
        return result;
      } catch(Exception ex) {
        failed.incrementAndGet();
        throw ex;
      } finally {
        busyNanos.addAndGet(System.nanoTime() - t0);
        load.decrementAndGet();
      }
    });
  }

  @Override
  public int getLoad() { return load.get(); }

  @Override
  public void purge() {
    List<Runnable> queued = new ArrayList<Runnable>();
    pool.getQueue().drainTo(queued);
    for(Runnable r: queued) {
      if(r instanceof Future) ((Future<?>)r).cancel(false);
      load.decrementAndGet();
    }
  }

  @Override
  public void terminate() {
    pool.shutdown();
    try {
      pool.awaitTermination(60, TimeUnit.SECONDS);
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isAlive() { return !pool.isShutdown(); }

  @Override
  public void vacuum() { pool.purge(); }

  @Override
  public String getStatistics() {
    return String.format("%s: %d done, %d failed, %.3f s busy, %d waiting%s", name, done.get(), failed.get(),
                         busyNanos.get() / 1e9, load.get(), isAlive() ? "" : ", terminated");
  }
}
