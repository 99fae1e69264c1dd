// Replacement for the absent jp.ac.tokushima_u library: a pool of worker threads running the
// tasks handed to it, with a bounded task queue. Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.util.Comparator;
import java.util.PriorityQueue;

public class TaskWorkers {
  public interface Task0 { void run() throws Exception; }
  public interface Task1<A> { void run(A a) throws Exception; }
  public interface Task2<A, B> { void run(A a, B b) throws Exception; }
  public interface Task3<A, B, C> { void run(A a, B b, C c) throws Exception; }

  /** A task handed to the pool; waitForTask waits for it. */
  public static class WorkerTask {
    private final Task0 body;
    private final int priority;
    private long seq;
    private boolean done;

    WorkerTask(Task0 body, int priority) {
      this.body = body;
      this.priority = priority;
    }

    /** Runs the body (each task is taken off the queue once); a failure is printed, not thrown. */
    void execute() {
      try {
        body.run();
      } catch (Throwable ex) {
        System.err.println("TaskWorkers: task failed: " + ex);
        ex.printStackTrace();
      } finally {
        synchronized (this) {
          done = true;
          notifyAll();
        }
      }
    }

    synchronized void waitDone() throws InterruptedException {
      while (!done) wait();
    }
  }

  private static final ThreadLocal<TaskWorkers> OWNER = new ThreadLocal<>();
  private static int threadNumber = 0;

  // Higher priority first; equal priorities in the order they were handed in.
  private final PriorityQueue<WorkerTask> queue = new PriorityQueue<>(
    Comparator.comparingInt((WorkerTask t) -> -t.priority).thenComparingLong(t -> t.seq));
  private final Object lock = new Object();
  private int maxWorkers;
  private int queueSize = 256;
  private boolean keepAlive = false;
  private int threads = 0, idle = 0;
  private long unfinished = 0, seq = 0;

  public TaskWorkers() {
    this(Runtime.getRuntime().availableProcessors());
  }

  public TaskWorkers(int workers) {
    setWorkers(workers);
  }

  /** A pool of its own that takes the queue size and keep-alive setting of parent. */
  public TaskWorkers(TaskWorkers parent, int workers) {
    this(workers);
    synchronized (parent.lock) {
      queueSize = parent.queueSize;
      keepAlive = parent.keepAlive;
    }
  }

  public int getWorkers() {
    synchronized (lock) {
      return maxWorkers;
    }
  }

  /** The most threads that run tasks at once (at least 1). */
  public void setWorkers(int workers) {
    synchronized (lock) {
      maxWorkers = Math.max(workers, 1);
    }
  }

  /** The most tasks waiting for a thread; startWorker blocks while the queue is full. */
  public void setTaskQueueSize(int size) {
    synchronized (lock) {
      queueSize = Math.max(size, 1);
      lock.notifyAll();
    }
  }

  /** With keep-alive, idle threads wait for more tasks; without, a thread ends when the queue is empty. */
  public void setWorkerKeepAlive(boolean keep) {
    synchronized (lock) {
      keepAlive = keep;
      lock.notifyAll();
    }
  }

  public WorkerTask startWorker(Task0 task) {
    return startWorker(task, 0);
  }

  /** Runs task on a worker; among waiting tasks those of higher priority are taken first. */
  public WorkerTask startWorker(Task0 task, int priority) {
    return submit(task, priority);
  }

  public <A> WorkerTask startWorker(Task1<A> task, A a) {
    return startWorker(task, a, 0);
  }

  public <A> WorkerTask startWorker(Task1<A> task, A a, int priority) {
    return submit(() -> task.run(a), priority);
  }

  public <A, B> WorkerTask startWorker(Task2<A, B> task, A a, B b) {
    return startWorker(task, a, b, 0);
  }

  public <A, B> WorkerTask startWorker(Task2<A, B> task, A a, B b, int priority) {
    return submit(() -> task.run(a, b), priority);
  }

  public <A, B, C> WorkerTask startWorker(Task3<A, B, C> task, A a, B b, C c) {
    return startWorker(task, a, b, c, 0);
  }

  public <A, B, C> WorkerTask startWorker(Task3<A, B, C> task, A a, B b, C c, int priority) {
    return submit(() -> task.run(a, b, c), priority);
  }

  private WorkerTask submit(Task0 body, int priority) {
    WorkerTask task = new WorkerTask(body, priority);
    boolean inline = false;
    synchronized (lock) {
      ++unfinished;
      // A worker of this pool never blocks on its own full queue: it runs the task itself.
      while (queue.size() >= queueSize && !inline) {
        if (OWNER.get() == this) inline = true;
        else {
          try {
            lock.wait();
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            inline = true;
          }
        }
      }
      if (!inline) {
        task.seq = seq++;
        queue.add(task);
        if (threads < maxWorkers && idle < queue.size()) startThread();
        lock.notifyAll();
      }
    }
    if (inline) runAndCount(task);
    return task;
  }

  private void startThread() {
    ++threads;
    Thread t = new Thread(this::workerLoop, "TaskWorkers-" + nextThreadNumber());
    t.setDaemon(true);
    t.start();
  }

  private static synchronized int nextThreadNumber() {
    return ++threadNumber;
  }

  private void workerLoop() {
    OWNER.set(this);
    try {
      while (true) {
        WorkerTask task;
        synchronized (lock) {
          while (queue.isEmpty() || threads > maxWorkers) {
            if (!keepAlive || threads > maxWorkers) return;
            ++idle;
            try {
              lock.wait();
            } catch (InterruptedException ex) {
              return;
            } finally {
              --idle;
            }
          }
          task = queue.poll();
          lock.notifyAll();
        }
        runAndCount(task);
      }
    } finally {
      synchronized (lock) {
        --threads;
        // Tasks left behind (after setWorkers lowered the limit) still need a thread.
        if (!queue.isEmpty() && threads < maxWorkers && idle == 0) startThread();
        lock.notifyAll();
      }
      OWNER.remove();
    }
  }

  private void runAndCount(WorkerTask task) {
    try {
      task.execute();
    } finally {
      synchronized (lock) {
        --unfinished;
        lock.notifyAll();
      }
    }
  }

  /**
   * Waits until every task handed in so far (and those they hand in) has finished. An interrupt
   * (callers' pools use them as wake-ups) does not end the wait.
   */
  public void waitForWorkers() {
    synchronized (lock) {
      while (unfinished > 0) {
        try {
          lock.wait();
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  /**
   * Waits until task has finished. With runIfQueued, a task that no worker has taken yet is taken
   * off the queue and run by the calling thread instead.
   */
  public void waitForTask(WorkerTask task, boolean runIfQueued) {
    if (task == null) return;
    boolean taken = false;
    if (runIfQueued) {
      synchronized (lock) {
        taken = queue.remove(task);
        if (taken) lock.notifyAll();
      }
    }
    if (taken) {
      runAndCount(task);
      return;
    }
    try {
      task.waitDone();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}
