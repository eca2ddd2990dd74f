/*
 * Queues tracking hits and sends them one by one on a single background thread, pausing while
 * offline. enqueue wraps each HitData in a HitTask and starts the worker on first use. ZmeManager
 * sets the connected flag from connectivity broadcasts, and run takes tasks whose work is to build
 * signed params and post them.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

final class HitDispatcher
  implements Runnable
{
  private static HitDispatcher instance;
  private final Context context;
  private Thread worker;
  private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
  /**
   * Once 1000 hits are waiting, new ones are dropped with a debug log.
   */
  private static int maxQueueSize = 1000;
  /**
   * volatile so the worker thread sees updates made on the broadcast thread; it starts false, so
   * nothing is sent until a connection is reported.
   */
  private volatile boolean connected = false;
  private static String tag = "ZME_MZT_Thread";

  static HitDispatcher getInstance(Context paramContext) {
    if (instance == null) {
      instance = new HitDispatcher(paramContext);
    }
    return instance;
  }

  private HitDispatcher(Context paramContext) {
    // Keeps the application context so the singleton does not hold on to an activity.
    if (paramContext != null) this.context = paramContext.getApplicationContext();
    else
      this.context = paramContext;
  }

  public final void enqueue(HitData paramHitData)
  {
    if (this.queue.size() >= maxQueueSize) {
      Log.d(tag, "exceed max queue");
      return;
    }
    HitTask task = new HitTask(paramHitData);
    this.queue.add(task);
    // The worker is created only once; because run never returns, every later hit reuses it.
    if (this.worker == null) {
      this.worker = new Thread(this);
      this.worker.start();
    }
  }

  public final void setConnected(boolean connected) {
    this.connected = connected;
  }

  // Sends queued hits one at a time while connected.
  @Override
  public final void run() {
    while (true) {
      try {
        if (!this.connected) {
          // While offline the worker checks again every 100 seconds, so sending may resume up to
          // that long after a reconnect.
          Thread.sleep(100000L);
        } else {
          // take blocks while the queue is empty, so a connection change during that wait is
          // noticed only after the next hit arrives.
          Runnable localRunnable = this.queue.take();
          if (localRunnable != null) {
            localRunnable.run();
          }
          // The 5-second pause between hits caps sending at about 12 per minute.
          Thread.sleep(5000L);
        }
      }
      catch (Exception localException) {
        // Any exception, interrupts included, is logged and the loop goes on, so the thread never
        // exits.
        Log.d(tag, new StringBuilder().append("Exception:").append(localException.getMessage()).toString(), localException);
      }
    }
  }

  final class HitTask
    implements Runnable
  {
    private HitData hitData = null;

    public HitTask(HitData paramHitData) {
      this.hitData = paramHitData;
    }

    @Override
    public final void run() {
      try {
        if (this.hitData != null) {
          // appName serves both as a parameter and as the signing secret.
          Map params = HitBuilder.buildParams(this.hitData.appName, this.hitData);

          if (params != null) {
            HitPoster.post(HitBuilder.getUrl(), params);
          }
        }
        // Logged even when hitData or params is null and nothing was posted.
        Log.d(tag, "sendHit");
        return;
      } catch (Exception localException) {
        Log.d(HitDispatcher.tag, new StringBuilder().append("Exception:").append(localException.getMessage()).toString(), localException);
      }
    }
  }
}
