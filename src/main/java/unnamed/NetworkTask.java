/*
 * Runs one download at a time for a popup card: request queues a DownloadTask built with this
 * object, and render is handed a DownloadTask with a phase number. Phase 8 parses config text into
 * a PopupCard, while phases 2 and 1 attach a downloaded image or audio player to that card and
 * call show() again; currentJob carries the card between phases. A new request, a render call or
 * reset cancels the request in flight.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class NetworkTask implements ItemInfo {

    /**
     * True once the constructor starts the shared QueueTicker; reset clears it.
     */
    public boolean pending;
    public int type;
    public int retries;
    public int remaining;
    public String text;
    /**
     * Card being assembled across render phases; null when no card is waiting.
     */
    public PopupCard currentJob;
    private DownloadTask currentRequest;

    public NetworkTask(int i, int j, String s) {
        currentJob = null;
        pending = false;
        type = i;
        retries = j;
        remaining = retries;
        text = s;
        // Only a positive retries count with non-empty text creates, if needed, and starts the
        // midlet's shared QueueTicker.
        if (retries > 0 && text.length() > 0) {
            if (WinduMIDlet.instance.queueTicker == null) {
                WinduMIDlet.instance.queueTicker = new QueueTicker();
            }
            WinduMIDlet.instance.queueTicker.start();
            pending = true;
        }
    }

    public final void render(DownloadTask task, int i, int j) {
        String s = task.takeMimeType();
        // Clears currentRequest, so the request in flight is dropped before the result is handled.
        cancelRequest();
        switch (j) {
            // Phase 8, only when i is 0: text after the tab-W marker configures a new card. A
            // failed parse drops the card; if show() returns true the card is finished and
            // cleared, otherwise it stays for later phases.
            case 8:
                if (i != 0) {
                    break;
                }
                if (s == null || s.length() <= 0) {
                    return;
                }
                if (s.indexOf("\tW") >= 0) {
                    currentJob = new PopupCard(this);
                    if (currentJob.parseConfig(s.substring(s.indexOf("\tW") + 2))) {
                        if (currentJob.show()) {
                            currentJob = null;
                            return;
                        }
                    } else {
                        currentJob = null;
                        return;
                    }
                }
                break;

            // Phases 2 and 1 need a card left by phase 8. Nonzero i or unusable data leaves
            // imageUrl empty before show() runs again.
            case 2:
                if (i != 0) {
                    currentJob.imageUrl = "";
                } else {
                    byte data[] = task.takeResponseData();
                    if (data != null && data.length > 0) {
                        try {
                            // An empty image is discarded, and exceptions are handled like missing
                            // data.
                            currentJob.image = new ImageItem(data, currentJob.imageMime, "");
                            if (currentJob.image.isEmpty()) {
                                currentJob.image = null;
                            }
                        } catch (Exception exception) {
                        }
                    }
                    if (currentJob.image == null) {
                        currentJob.imageUrl = "";
                    }
                }
                if (currentJob.show()) {
                    currentJob = null;
                }
                break;

            case 1:
                if (i != 0) {
                    currentJob.musicUrl = "";
                } else {
                    byte data[] = task.takeResponseData();
                    if (data != null && data.length > 0) {
                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);
                            // Builds a player from the bytes with the card's musicMime; any
                            // failure leaves musicPlayer null and blanks musicUrl.
                            currentJob.musicPlayer = Manager.createPlayer(stream, currentJob.musicMime);
                        } catch (Exception exception) {
                        }
                    }
                    if (currentJob.musicPlayer == null) {
                        currentJob.musicUrl = "";
                    }
                }
                if (currentJob.show()) {
                    currentJob = null;
                }
                break;
        }
    }

    /**
     * Cancels the earlier request, so one per task is in flight. When flag is set, appends &byid=
     * and settings[3] unless the URL starts with the login command prefix, then queues and starts
     * the task; always returns true.
     */
    public final boolean request(String s, int i, boolean flag) {
        cancelRequest();
        if (flag && !s.startsWith("http://wap.service.example/rssServlet?cmd=login")) {
            s = (new StringBuffer()).append(s).append("&byid=").append(RecordStorage.settings[3]).toString();
        }
        currentRequest = new DownloadTask(s, this, i, flag);
        TaskQueue.enqueue(currentRequest);
        TaskQueue.startNext();
        return true;
    }

    /**
     * Removes the request from the queue, cancels it and starts the next queued task so the queue
     * keeps moving.
     */
    private void cancelRequest() {
        if (currentRequest != null) {
            TaskQueue.remove(currentRequest);
            currentRequest.cancel();
            currentRequest = null;
            TaskQueue.startNext();
        }
    }

    /**
     * Also clears the midlet's keyHandler.
     */
    public final void reset() {
        pending = false;
        cancelRequest();
        WinduMIDlet.instance.keyHandler = null;
    }

    /**
     * ItemInfo answers here are fixed: empty title, no options, kind -1.
     */
    public final String getTitle2() {
        return "";
    }

    public final String[] getOptions2() {
        return null;
    }

    public final byte getKind2() {
        return -1;
    }
}
