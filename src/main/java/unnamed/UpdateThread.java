/*
 * Background poller that waits 5 s and then wakes every intervalMs (10 s) to drive the MIDlet's
 * timed work: notice fetching for the tip panel, dismissing the alert box, or reloading the book
 * reader's media. It waits on its own monitor, so notify on this object ends a wait early. The
 * loop sets running to false when there is no alert box, book reader or current TaskQueue, and
 * start2 can start it again.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

public final class UpdateThread implements Runnable {
   public volatile boolean running;
   private int intervalMs = 10000;

   public final synchronized void start2() {
      // Synchronized, so concurrent callers start at most one thread.
      if (!this.running) {
         Thread thread;
         (thread = new Thread(this)).start();
         this.running = true;
      }
   }

   // Every interval, serves the notice queue first, then the alert box or the pending media reload
   public final void run() {
      try {
         Thread.sleep(5000L);

         while(this.running) {
            synchronized(this) {
               // While a task queue is running, the round is skipped after a 5 s sleep taken while
               // still holding this object's lock.
               if (TaskQueue.current != null && TaskQueue.current.isRunning()) {
                  try {
                     Thread.sleep(5000L);
                     continue;
                  } catch (Exception e) {
                  }
               }

               this.wait((long)this.intervalMs);
               if (WinduMIDlet.instance.tipPanel != null) {
                  Notice notice = WinduMIDlet.instance.tipPanel;
                  int interval = this.intervalMs;
                  boolean handled = false;
                  if (notice.active) {
                     // The notice timer loses intervalMs each round. On expiry it resets to period
                     // and either fetches and removes the head of the queue or uses up a retry,
                     // entering state -1 once retries fall below zero. A round that handles a
                     // notice skips the alert and media checks.
                     notice.countdown -= interval;
                     if (notice.countdown <= 0) {
                        notice.countdown = notice.period;
                        if (notice.queue.size() > 0) {
                           notice.setState(1);
                           Notice.fetch(notice.midlet.buildRequestUrl(new StringBuffer().append(WinduMIDlet.ensureHttpPrefix((String)notice.queue.elementAt(0))).append("&byid=").append(PageLoader.urlParams[3]).append(QueryParts.idPrefix).append(notice.midlet.config.sessionId).toString()));
                           notice.queue.removeElementAt(0);
                        } else {
                           notice.reset();
                           --notice.retries;
                           if (notice.retries < 0) {
                              notice.setState(-1);
                           }
                        }

                        handled = true;
                     }
                  }

                  if (handled) {
                     continue;
                  }
               }

               if (WinduMIDlet.instance.alertBox != null) {
                  // The alert box is dismissed only while the screen manager is the displayable
                  // being shown.
                  if (WinduMIDlet.instance.screenManager.equals(WinduMIDlet.instance.getCurrentDisplayable())) {
                     WinduMIDlet.instance.alertBox.dismiss();
                  }
               } else if (WinduMIDlet.instance.bookReader != null) {
                  MediaTask task = WinduMIDlet.instance.bookReader;
                  int interval = this.intervalMs;
                  if (task.active) {
                     task.remaining -= interval;
                     // Reloads only when no item is loaded and the timer has run out; e.g. a
                     // duration of 30000 gives a reload on every third 10 s round. Type 2 turns
                     // the task off after one reload.
                     if (task.item == null && task.remaining <= 0) {
                        task.remaining = task.duration;
                        if (task.sourceUrl.length() > 0) {
                           WinduMIDlet.instance.bookReader.load(task.sourceUrl, (byte)8, true);
                           if (task.type == 2) {
                              task.active = false;
                           }
                        }
                     }
                  }
               } else if (WinduMIDlet.instance.bookReader == null && TaskQueue.current == null) {
                  this.running = false;
               }
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop and clears running under the lock, so a later start2 starts
         // a fresh thread.
         synchronized(this) {
            this.running = false;
         }
      }
   }
}
