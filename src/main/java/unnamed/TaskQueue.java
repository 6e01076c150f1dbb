/*
 * Keeps a static queue of DownloadTasks with at most one task per mode. enqueue cancels and
 * replaces a queued task of the same mode or appends, startNext runs the head on a new thread
 * unless it has finished, and remove drops the entry of a matching mode, clearing currentTask when
 * it shares that mode.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue {
    private static Vector tasks = new Vector();

    protected static DownloadTask currentTask;

    public static void startNext() {
        if (!tasks.isEmpty()) {
            DownloadTask first = (DownloadTask) tasks.firstElement();
            // A finished head stays in place, so startNext does nothing more until remove takes it
            // out.
            if (first.isFinished()) return;
            currentTask = first;
            (new Thread(first)).start();
        }
    }

    public static void enqueue(DownloadTask task) {
        if (!tasks.isEmpty()) {
            for (int i = 0; i < tasks.size(); ++i) {
                DownloadTask queued;
                if ((queued = (DownloadTask) tasks.elementAt(i)).mode == task.mode) {
                    queued.cancel();
                    tasks.setElementAt(task, i);
                    return;
                }
            }

            tasks.addElement(task);
        } else {
            tasks.addElement(task);
        }
    }

    public static void remove(DownloadTask task) {
        if (!tasks.isEmpty()) {
            for (int i = 0; i < tasks.size(); ++i) {
                if (((DownloadTask) tasks.elementAt(i)).mode == task.mode) {
                    if (currentTask != null && currentTask.mode == task.mode) currentTask = null;

                    tasks.removeElementAt(i);
                    return;
                }
            }
        }
    }
}
