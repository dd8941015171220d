package app.comm;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Background synchronization of values with the remote host.
 * It runs a background thread, which wakes up at least every 5 seconds, and invokes
 * all tasks added via {@link #addTask(RefreshTarget)} when the peer is connected and
 * the comm counter has reached the value of the last synchronization.
 * <p/>
 * For already running workers, {@link #requestSync()} will cause another round of execution of all tasks.
 */
public class SyncScheduler {

  /**
   * Each pass waits up to 5 s on the INSTANCE monitor. wait releases the monitor, so addTask,
   * requestSync and stop can notify and wake the worker early.
   */
  private class SyncWorker extends Thread {
    private boolean stopped;

    @Override
    public void run() {
      for (; ; ) {
        // The flag is checked only between passes, so a stopped worker may finish one more pass.
        if (stopped) {
          return;
        }
        try {
          synchronized (INSTANCE) {
            INSTANCE.wait(5000);
            boolean peerConnected = PeerController.isPeerConnected();
            /* updateAll when only the last comm is cleared */
            if (peerConnected && CommHandler.instance.getLastCleared() >= lastSyncCount) {
              for (Iterator<RefreshTarget> it = tasks.iterator(); it.hasNext(); ) {
                RefreshTarget task = it.next();
                // Tasks run while the monitor is held, so addTask, stop and requestSync block
                // until the round ends.
                task.onRefresh();
              }
              // The next round runs only once getLastCleared reaches this count.
              lastSyncCount = CommHandler.instance.getEnqueuedCount();
            }
          }
        } catch (Exception e) {
          // An exception ends only the current pass; the loop continues.
          Log.e("BackgroundSync", e.getMessage(), e);
        }
      }
    }
  }

  public static final SyncScheduler INSTANCE = new SyncScheduler();

  private SyncWorker worker = null;
  private List tasks = new ArrayList();
  /**
   * The counter of comm commands at the last synchronization.
   */
  private long lastSyncCount = 0;

  private SyncScheduler() {
  }

  /**
   * Adds a sync task and wakes up the worker
   *
   * @param task which should be added ant executed during synchronization
   */
  public synchronized void addTask(RefreshTarget task) {
    // Duplicates are detected with equals and are logged with a stack trace instead of being
    // added.
    if (tasks.contains(task)) {
      Log.w("BackgroundSync", "SyncTask to be added already present. st="+task, new Exception().fillInStackTrace());
      return;
    }
    tasks.add(task);
    notify();
  }

  public synchronized void start() {
    // Calling this again does nothing while a worker exists.
    if (worker == null) {
      worker = new SyncWorker();
      worker.start();
    }
  }

  /**
   * Stop the background execution; may be re-started via {@link #start()}
   */
  public synchronized void stop() {
    if (worker != null) {
      worker.stopped = true;
      worker = null;
      lastSyncCount = 0;
      notify();
    }
  }

  public synchronized void requestSync() {
    lastSyncCount = 0;
    notify();
  }
}
