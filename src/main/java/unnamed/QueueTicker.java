/*
 * Runs a background thread that wakes every 10 seconds and drives timed work held by the MIDlet:
 * the queued download countdown on helpOverlay, starting dialog, and retrying keyHandler requests.
 * Each tick acts on the first of these that applies, and the thread stops itself once none is left
 * and no task is queued. Each tick runs while holding this object's monitor. start() can be called
 * again after the thread stops, since stopping clears running.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

public final class QueueTicker implements Runnable {

    public volatile boolean running;
    private int interval = 10000;

    /**
     * Synchronized so that two callers cannot start two threads; running is volatile so that the
     * loop sees it cleared.
     */
    public final synchronized void start() {
        if (!running) {
            (new Thread(this)).start();
            running = true;
        }
    }

    public final void run() {
        try {
            Thread.sleep(5000L);
            while (running) {
                synchronized (this) {
                    // while the current task reports finished, only wait without ticking
                    if (TaskQueue.currentTask != null && TaskQueue.currentTask.isFinished()) {
                        try {
                            Thread.sleep(5000L);
                            continue;
                        } catch (Exception exception) { }
                    }
                    // wait() releases the monitor for up to interval ms, so a notify on this
                    // object would end it early.
                    wait(interval);
                    if (WinduMIDlet.instance.helpOverlay != null) {
                        SyncTask syncTask = WinduMIDlet.instance.helpOverlay;
                        boolean fired;
                        if (syncTask.finished) {
                            // Countdown in ms: with chunkSize 30000 and an interval of 10000, the
                            // branch below fires on every third tick, and the rest of that tick is
                            // skipped.
                            syncTask.savedChunk -= interval;
                            if (syncTask.savedChunk <= 0) {
                                syncTask.savedChunk = syncTask.chunkSize;
                                if (syncTask.queue.size() > 0) {
                                    // send the next queued url
                                    syncTask.adjustRate(1);
                                    // The url is the normalized head of the queue, then "&byid=",
                                    // settings[3], queryParams and lastSearch; the head is removed
                                    // only after download() returns.
                                    SyncTask.download(syncTask.midlet.buildSignedUrl(new StringBuffer()
                                            .append(WinduMIDlet.normalizeUrl((String) syncTask.queue.elementAt(0))).append("&byid=")
                                            .append(RecordStorage.settings[3]).append(DownloadTask.queryParams).append(syncTask.midlet.settings.lastSearch).toString()));
                                    syncTask.queue.removeElementAt(0);
                                } else {
                                    // With the queue empty, each expiry lowers savedGroup, and
                                    // adjustRate(-1) runs once it drops below 0.
                                    syncTask.refreshCount();
                                    syncTask.savedGroup--;
                                    if (syncTask.savedGroup < 0) {
                                        syncTask.adjustRate(-1);
                                    }
                                }
                                fired = true;
                            } else {
                                fired = false;
                            }
                        } else {
                            fired = false;
                        }
                        if (fired) {
                            continue;
                        }
                    }
                    // While a dialog exists the tick ends here, so keyHandler is not served; the
                    // dialog is started only when the canvas is the current screen.
                    if (WinduMIDlet.instance.dialog != null) {
                        if (WinduMIDlet.instance.canvas.equals(WinduMIDlet.instance.getCurrentScreen())) {
                            WinduMIDlet.instance.dialog.start();
                        }
                        continue;
                    }
                    if (WinduMIDlet.instance.keyHandler != null) {
                        NetworkTask keyHandler = WinduMIDlet.instance.keyHandler;
                        if (keyHandler.pending) {
                            // Same countdown for keyHandler, resent only when no job is running;
                            // type 2 requests are sent once and then stop pending.
                            keyHandler.remaining -= interval;
                            if (keyHandler.currentJob == null && keyHandler.remaining <= 0) {
                                keyHandler.remaining = keyHandler.retries;
                                if (keyHandler.text.length() > 0) {
                                    WinduMIDlet.instance.keyHandler.request(keyHandler.text, 8, true);
                                    if (keyHandler.type == 2) {
                                        keyHandler.pending = false;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    // nothing left to watch (no mailbox poll, no key handler, no task): stop the ticker
                    if ((WinduMIDlet.instance.helpOverlay == null || !WinduMIDlet.instance.helpOverlay.finished)
                            && WinduMIDlet.instance.keyHandler == null && TaskQueue.currentTask == null) {
                        running = false;
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception ends the thread and clears running, so start() can launch a new one.
            synchronized (this) {
                running = false;
            }
        }
    }
}
