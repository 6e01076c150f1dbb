/*
 * Polls a server for a count and manages related screen, queue, rate and music state. refreshCount
 * fetches through download, reads the count, plays background music when the count rises and posts
 * a status message. enqueue appends strings to a queue and wakes a thread waiting on this object.
 * adjustRate steps group, multiplier and chunkSize and copies the results into savedGroup and
 * savedChunk. schedule pushes a NoteScreen that is built lazily.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SyncTask {
    public String baseUrl;
    public String path;
    int unit;
    int maxChunk;
    int chunkSize;
    int savedChunk;
    private NoteScreen task;
    WinduMIDlet midlet;
    public int count;
    public boolean finished;
    Vector queue;
    private int group;
    int savedGroup;
    private int multiplier;
    private Player player;

    public SyncTask(final WinduMIDlet midlet) {
        this.finished = false;
        this.path = "";
        this.midlet = midlet;
        this.queue = new Vector();
    }

    /**
     * The NoteScreen is built once and reused until clearTask runs; refreshCount posts the count
     * message only while it is null.
     */
    public final void schedule() {
        if (this.task == null) {
            this.task = new NoteScreen(this.midlet, 0);
        }
        this.task.showMailboxMenu();
        this.task.dismiss();
        this.midlet.canvas.pushScreen(this.task);
    }

    public final void clearTask() {
        this.task = null;
    }

    /**
     * The request is tried twice before giving up with null. The body length is the larger of the
     * "Length" and "Content-Length" headers, and the lowercase names are tried when that result is
     * negative. A negative length returns null, and zero returns an empty array.
     */
    static byte[] download(final String s) {
        try {
            HttpConnection httpConnection;
            if ((httpConnection = DownloadTask.sendRequest(null, DownloadTask.openConnection(s, 1, null), null)) == null && (httpConnection = DownloadTask.sendRequest(null, DownloadTask.openConnection(s, 1, null), null)) == null) {
                return null;
            }
            final int headerFieldInt = httpConnection.getHeaderFieldInt("Length", -1);
            int headerFieldInt2;
            if ((headerFieldInt2 = httpConnection.getHeaderFieldInt("Content-Length", -1)) < headerFieldInt) {
                headerFieldInt2 = headerFieldInt;
            }
            if (headerFieldInt2 < 0) {
                final int headerFieldInt3 = httpConnection.getHeaderFieldInt("length", -1);
                if ((headerFieldInt2 = httpConnection.getHeaderFieldInt("content-length", -1)) < headerFieldInt3) {
                    headerFieldInt2 = headerFieldInt3;
                }
            }
            if (headerFieldInt2 < 0) {
                httpConnection.close();
                return null;
            }
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            if (headerFieldInt2 > 0) {
                final InputStream openInputStream;
                try {
                    openInputStream = httpConnection.openInputStream();
                } catch (Exception ex) {
                    httpConnection.close();
                    return null;
                }
                // Reading stops at the declared length or at end of stream, in pieces of at most
                // 1024 bytes, e.g. 2500 bytes arrive as 1024, 1024 and 452. A read error ends the
                // loop and returns whatever has been received.
                final byte[] chunk = new byte[Math.min(headerFieldInt2, 1024)];
                int n = 0;
                int read;
                while (true) {
                    try {
                        if (n >= headerFieldInt2 || (read = openInputStream.read(chunk, 0, Math.min(chunk.length, headerFieldInt2 - n))) == -1) {
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                    received.write(chunk, 0, read);
                    n += read;
                }
                openInputStream.close();
            }
            httpConnection.close();
            return received.toByteArray();
        } catch (Exception ex2) {
            return null;
        }
    }

    void refreshCount() {
        final byte[] download;
        // The count is four hex characters starting at index 2 of the response, e.g. "xx000A"
        // gives 10. A missing, short or non-hex response leaves count unchanged.
        if ((download = download(this.midlet.buildSignedUrl(this.baseUrl + "&byid=" + RecordStorage.settings[3] + DownloadTask.queryParams + this.midlet.settings.lastSearch))) == null) {
            return;
        }
        final int int1;
        try {
            int1 = Integer.parseInt(new String(download, 2, 4), 16);
        } catch (Exception ex) {
            return;
        }
        // Music plays only when the count has grown since the last poll and a background music
        // path is set.
        if (this.count < int1 && this.midlet.settings.bgmPath.length() > 0) {
            this.playMusic(this.midlet.settings.bgmPath);
        }
        this.count = int1;
        if (this.count > 0 && this.task == null) {
            // The message shows the count with a prompt to press key 3; otherwise the message slot
            // is cleared.
            this.midlet.commandBar.postMessage(103, this.count + "条," + '\"' + '3' + '\"' + "键查看", 2);
        } else {
            this.midlet.commandBar.postMessage(103, "", 2);
        }
    }

    /**
     * synchronized is required because notify must be called while holding this object's monitor;
     * it wakes one thread waiting on it.
     */
    public final synchronized void enqueue(final String s) {
        this.queue.addElement(s);
        try {
            this.notify();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * -1 halves group and doubles multiplier, then sets chunkSize to multiplier * unit capped at
     * maxChunk. Once group is below 2, -1 pins group at 1 and uses twice multiplier * unit without
     * changing multiplier. 1 and 2 reset (group, multiplier) to (8, 1) and (4, 2), and other codes
     * only re-save. With unit 512 and maxChunk 2048, 1 gives 512, then -1 gives 1024, then 2048,
     * and further -1 steps stay capped at 2048.
     */
    public final void adjustRate(final int n) {
        switch (n) {
            case -1: {
                if (this.group >= 2) {
                    this.group /= 2;
                    this.multiplier <<= 1;
                    this.chunkSize = this.multiplier * this.unit;
                    if (this.chunkSize > this.maxChunk) {
                        this.chunkSize = this.maxChunk;
                    }
                    break;
                }
                this.group = 1;
                this.chunkSize = this.multiplier * this.unit << 1;
                if (this.chunkSize > this.maxChunk) {
                    this.chunkSize = this.maxChunk;
                    break;
                }
                break;
            }
            case 1: {
                this.group = 8;
                this.multiplier = 1;
                this.chunkSize = this.multiplier * this.unit;
                break;
            }
            case 2: {
                this.group = 4;
                this.multiplier = 2;
                this.chunkSize = this.multiplier * this.unit;
                break;
            }
        }
        this.savedGroup = this.group;
        this.savedChunk = this.chunkSize;
    }

    protected final void playMusic(final String s) {
        this.stopMusic();
        // quitPending stays true until stopMusic runs, even if creating or starting the player
        // fails.
        WinduMIDlet.instance.canvas.quitPending = true;
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
            this.player.start();
        } catch (Exception ex) {
        }
    }

    protected final void stopMusic() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception ex) {
            }
            this.player = null;
            System.gc();
        }
        WinduMIDlet.instance.canvas.quitPending = false;
    }
}
