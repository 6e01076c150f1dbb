/*
 * Runs one local-file or HTTP transfer on a background thread and reports the outcome to the
 * MIDlet's screens. A constructor records the file name, text content and URL and takes a task id
 * from the file store. start or startWithAlert then stores a load type and launches the thread,
 * and run dispatches on that type to an upload, a new or resumed download, a local text read or a
 * text save. The transfer routines end by calling finish, which stores an error code and message,
 * closes whichever streams and connections are open, sets the final state and hands the result to
 * the file store or a dialog. Progress is kept in fields (bytesDone, totalBytes, percent,
 * statusText) that the worker updates as it goes, and cancel clears running, which every transfer
 * loop tests.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;

/**
 * Implements Runnable so the same object is handed to a new Thread; finish can hand it to another
 * thread to run the whole transfer again.
 */
public final class FileTransferTask implements Runnable {

    /**
     * Text to save (load types 4 and 32) or to send as the first part of an upload body (type 6);
     * saveFile sets it to null once it is encoded.
     */
    protected String content;
    /**
     * Passed straight to Connector.open, so it must be a file URL that the FileConnection API
     * accepts; uploadFile also takes the upload's extension from it.
     */
    protected String fileName;
    /**
     * Progress label rebuilt during a transfer as a word followed by the percentage, for example a
     * prefix plus "42%".
     */
    public String statusText = "";
    /**
     * Set to 1 by each constructor and 2 when started; finish sets 4 on success and 3 otherwise.
     * The download loops also read 3 as "paused" and wait on the worker thread.
     */
    protected int state;
    /**
     * 0 means success. finish stores the codes used here (10000, 10001, 14, 15, 20, 21, 24, 1000,
     * 1001), and showResult prefixes the MIDlet's error text for every nonzero code except 10000.
     */
    protected int errorCode = 0;
    protected String errorMessage = "";
    /**
     * Drawn from fileStore.nextId in each constructor and passed back to the file store's
     * onTaskEvent when an upload or download finishes.
     */
    protected int taskId;
    /**
     * Integer percentage bytesDone * 100 / totalBytes; the open-ended response loops leave it at 0
     * because no total is known.
     */
    protected int percent = 0;
    /**
     * finish treats the task as complete only when this equals totalBytes and errorCode is 0, so
     * every failure path either sets errorCode or leaves the two unequal.
     */
    protected int bytesDone = 0;
    /**
     * Besides the transfer size, the upload paths briefly reuse this field to hold the HTTP
     * response code and the announced response length.
     */
    protected int totalBytes = 0;
    protected String url;
    /**
     * Cleared by cancel and tested at the top of every transfer loop; finish also delivers results
     * to the UI only while it is still true.
     */
    private boolean running = true;
    /**
     * The download loops synchronize and wait on this Thread object while paused, so the code that
     * resumes them must call notify on this same object.
     */
    private Thread worker;
    private WinduMIDlet midlet;
    private Host textProvider;
    /**
     * The four connection and stream fields below are shared by all transfer routines; finish
     * closes each one that is not null and sets it back to null.
     */
    private HttpConnection httpConnection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private FileConnection fileConnection = null;
    /**
     * Set when an upload's response has a WML content type; finish then starts a fresh thread that
     * runs the same task again instead of reporting.
     */
    private boolean wmlRedirectPending = false;
    /**
     * Chooses the routine in run: 1 upload of provider text plus a file, 2 new download, 3 read a
     * local text file, 4 and 32 save text, 5 resume a download, 6 upload content, extra bytes and
     * a file.
     */
    private int loadType;
    /**
     * Working buffer shared by the routines: the whole file in readFile, a 2048-byte chunk in the
     * downloads, the growing response body in the uploads. Each success path sets it to null
     * before finish.
     */
    private byte[] dataBuffer = null;
    /**
     * Optional bytes that uploadFile sends between the content text and the file header; null or
     * empty means none.
     */
    private byte[] extraBytes = null;
    /**
     * Decoded text produced by readFile or an upload response, handed on by finish and then set to
     * null.
     */
    private String resultText = "";
    /**
     * Text sent ahead of the file by load type 1. It is filled from textProvider only while empty,
     * and finish clears it only when it is not restarting the task.
     */
    private String payload = "";
    /**
     * Set only by the first constructor; readFile uses it to decode data judged to be in the
     * platform charset.
     */
    private String charsetName;
    /**
     * readFile and saveFile write their progress into this alert, and only startWithAlert sets it,
     * so load types 3, 4 and 32 need that start method.
     */
    private Alert alert;
    /**
     * Appended to the command id of the success dialogs in showResult.
     */
    private byte menuCode;

    /**
     * Constructor for local read and save tasks and simple transfers; it is the only one that
     * records the charset that readFile's platform-charset branch needs.
     */
    public FileTransferTask(WinduMIDlet midlet, String fileName, String content, String url) {
        this.midlet = midlet;
        this.fileName = fileName;
        this.taskId = this.midlet.fileStore.nextId();
        this.content = content;
        this.state = 1;
        this.url = url;
        this.charsetName = TextBook.detectEncoding();
    }

    /**
     * Constructor for load type 1: the Host supplies the payload text when the worker runs, and
     * charsetName stays null.
     */
    public FileTransferTask(WinduMIDlet midlet, String fileName, String content, String url, Host textProvider) {
        this.midlet = midlet;
        this.fileName = fileName;
        this.taskId = this.midlet.fileStore.nextId();
        this.content = content;
        this.state = 1;
        this.url = url;
        this.textProvider = textProvider;
    }

    /**
     * Constructor for load type 6 uploads, where extraBytes is sent right after the content text.
     */
    public FileTransferTask(WinduMIDlet midlet, String fileName, String content, String url, byte[] extraBytes) {
        this.midlet = midlet;
        this.fileName = fileName;
        this.taskId = this.midlet.fileStore.nextId();
        this.content = content;
        this.state = 1;
        this.url = url;
        this.extraBytes = extraBytes;
    }

    /**
     * Resets running so a task that was cancelled can start again, then starts the worker at
     * priority 1, the lowest Java thread priority. state is set to 2 only after start, so the
     * worker may already be running when it changes.
     */
    public final void start(int loadType) {
        this.running = true;
        this.loadType = loadType;
        this.worker = new Thread(this);
        this.worker.setPriority(1);
        this.worker.start();
        this.state = 2;
    }

    /**
     * Same launch as start but also records the progress alert and menu code that the local read
     * and save paths need; running is left unchanged here.
     */
    public final void startWithAlert(Alert alert, int loadType, byte menuCode) {
        this.alert = alert;
        this.menuCode = menuCode;
        this.loadType = loadType;
        this.worker = new Thread(this);
        this.worker.setPriority(1);
        this.worker.start();
        this.state = 2;
    }

    /**
     * Drops the references this task holds so they can be collected; midlet is among them, so the
     * task cannot be run afterwards.
     */
    protected final void release() {
        this.midlet = null;
        this.resultText = null;
        this.errorMessage = null;
        this.dataBuffer = null;
        this.worker = null;
    }

    /**
     * Loads the whole file into memory, guesses its text encoding from the leading bytes and
     * decodes it into resultText. The file is read in chunks of at most 1024 bytes with a 100 ms
     * pause each, updating the alert. For a 3000-byte file the reads are 1024, 1024 and 952 bytes,
     * giving 34%, 68% and 100%.
     */
    private void readFile() {
        // A timeout of -2 is Alert.FOREVER, so the alert stays up until another screen replaces
        // it.
        this.alert.setTimeout(-2);
        this.alert.setString("打开文件...");
        this.midlet.setScreen(this.alert);

        try {
            // Mode 1 is Connector.READ; a missing file is reported with code 10000 rather than by
            // an exception.
            this.fileConnection = (FileConnection)Connector.open(this.fileName, 1);
            if (!this.fileConnection.exists()) {
                this.finish(10000, "读取文件不存在。");
                return;
            }

            // The size is cast to int and anything above 262144 bytes (256 KiB) is refused before
            // a buffer is allocated for it.
            this.totalBytes = (int)this.fileConnection.fileSize();
            if (this.totalBytes > 262144) {
                this.finish(10000, "文件太大，拒绝读取。");
                return;
            }

            this.dataBuffer = null;
            this.dataBuffer = new byte[this.totalBytes];
            this.bytesDone = 0;
            this.inputStream = this.fileConnection.openInputStream();

            while(this.running && this.bytesDone < this.totalBytes) {
                int read;
                // When 1024 bytes or fewer remain, only the remainder is requested, so a read
                // never runs past the end of dataBuffer.
                if (this.totalBytes - this.bytesDone <= 1024) {
                    read = this.inputStream.read(this.dataBuffer, this.bytesDone, this.totalBytes - this.bytesDone);
                } else {
                    read = this.inputStream.read(this.dataBuffer, this.bytesDone, 1024);
                }

                // An early end of stream leaves bytesDone below totalBytes, which the size check
                // after the loop reports as code 21.
                if (read == -1) {
                    break;
                }

                this.bytesDone += read;
                this.percent = this.bytesDone * 100 / this.totalBytes;
                this.statusText = (new StringBuffer()).append("读取").append(this.percent).append("%").toString();
                this.alert.setString(this.statusText);
                // The pause throttles the worker so the alert's progress text can be drawn between
                // chunks.
                Thread.sleep(100L);
            }

            // A cancel is checked before the size check, so a cancelled read reports the cancel
            // message rather than a size mismatch.
            if (!this.running) {
                this.dataBuffer = null;
                this.finish(10000, "任务被取消。");
                return;
            }

            if (this.bytesDone != this.totalBytes) {
                this.dataBuffer = null;
                this.finish(21, "文件大小不一致。");
                return;
            }

            this.alert.setString("编辑排版..");
            // 4: platform charset, 8: UTF-8, 15 and 16: UTF-16
            byte encoding = 0;
            // A byte order mark decides first: EF BB BF selects UTF-8, FE FF selects 16 and FF FE
            // selects 15; both 15 and 16 are decoded with the Java UTF-16 decoder, which reads a
            // byte order mark itself.
            if (this.dataBuffer != null) {
                if (this.dataBuffer.length >= 3 && this.dataBuffer[0] == -17 && this.dataBuffer[1] == -69 && this.dataBuffer[2] == -65) {
                    encoding = 8;
                } else if (this.dataBuffer.length >= 2 && this.dataBuffer[0] == -2 && this.dataBuffer[1] == -1) {
                    encoding = 16;
                } else if (this.dataBuffer.length >= 2 && this.dataBuffer[0] == -1 && this.dataBuffer[1] == -2) {
                    encoding = 15;
                } else {
                    // Only the first 20 bytes, or the whole file when it is shorter, decide the
                    // encoding.
                    byte[] head = new byte[Math.min(20, this.dataBuffer.length)];
                    System.arraycopy(this.dataBuffer, 0, head, 0, head.length);
                    // Tried in order: GBK-style double bytes, then UTF-8 lead-byte structure, then
                    // the two UTF-16 tests; an empty file fails the first two and ends up as 16.
                    if (this.isGbk(head, 0, head.length - 1)) {
                        encoding = 4;
                    } else if (isUtf8(head)) {
                        encoding = 8;
                    } else {
                        byte bigEndianResult;
                        // detectUtf16Be returns 1, 0 or -1. The result 1 gives 15 and 0 gives 16.
                        // For -1 the little-endian test decides: 0 gives 15, any other result
                        // gives 16.
                        if ((bigEndianResult = this.detectUtf16Be(head)) != 0) {
                            encoding = (byte)(bigEndianResult == 1 ? 15 : (this.detectUtf16Le(head) != 0 ? 16 : 15));
                        } else {
                            encoding = 16;
                        }
                    }
                }
            }

            this.resultText = "";

            try {
                // With a non-null buffer, encoding is always one of these cases, so resultText is
                // always assigned here unless the decoder throws.
                switch(encoding) {
                    case 4:
                        this.resultText = new String(this.dataBuffer, this.charsetName);
                        break;
                    case 8:
                        this.resultText = new String(this.dataBuffer, "UTF-8");
                        break;
                    case 15:
                    case 16:
                        this.resultText = new String(this.dataBuffer, "UTF-16");
                }
            } catch (Exception decodeError) {
                this.resultText = "";

                try {
                    this.resultText = new String(this.dataBuffer, "UTF-16");
                } catch (Exception fallbackError) {
                    this.finish(24, decodeError.toString());
                    return;
                }
            }

            // bytesDone equals totalBytes at this point, so finish(0) marks the task complete and
            // showResult receives the decoded text.
            this.dataBuffer = null;
            this.finish(0, "");
        } catch (SecurityException e) {
            this.finish(10000, "读取文件操作被禁止。");
        } catch (Exception e) {
            this.finish(10000, "文件不完整。");
        }

    }

    /**
     * Writes content to a new file as UTF-8 behind a byte order mark. The file must not already
     * exist and there must be room for the encoded bytes. Writes go in 1024-byte chunks with a 100
     * ms pause before each, updating the alert.
     */
    private void saveFile() {
        this.alert.setTimeout(-2);
        this.alert.setString("打开文件...");
        this.midlet.setScreen(this.alert);

        try {
            // Mode 3 is Connector.READ_WRITE, which create and openOutputStream need.
            this.fileConnection = (FileConnection)Connector.open(this.fileName, 3);
            if (this.fileConnection.exists()) {
                this.finish(10000, "文件重名。");
                return;
            }

            this.fileConnection.create();
            byte[] bytes = RecordStorage.toUtf8Bytes(this.content);
            // The source text is released once encoded, so the same task cannot save it a second
            // time.
            this.content = null;
            this.totalBytes = bytes.length;
            // Free space must exceed the encoded length strictly; the three byte order mark bytes
            // are not part of totalBytes.
            if (this.fileConnection.totalSize() - this.fileConnection.usedSize() - (long)this.totalBytes <= 0L) {
                this.finish(10000, "剩余空间不足，无法保存文件.");
                return;
            }

            int chunkSize = 1024;
            this.bytesDone = 0;
            // The byte order mark written next is not counted in bytesDone, so progress covers
            // only the encoded text.
            this.outputStream = this.fileConnection.openOutputStream();
            // UTF-8 byte order mark
            this.outputStream.write(new byte[]{-17, -69, -65});

            while(this.running && this.bytesDone < this.totalBytes) {
                Thread.sleep(100L);
                // Shrinks the last chunk to what is left. For 2500 bytes the writes are 1024, 1024
                // and then 452, at 40%, 81% and 100%.
                if (this.bytesDone + chunkSize >= this.totalBytes) {
                    chunkSize = this.totalBytes - this.bytesDone;
                }

                this.outputStream.write(bytes, this.bytesDone, chunkSize);
                this.bytesDone += chunkSize;
                this.percent = this.bytesDone * 100 / this.totalBytes;
                this.statusText = (new StringBuffer()).append("保存").append(this.percent).append("%").toString();
                this.alert.setString(this.statusText);
            }

            // A cancelled save also arrives here with code 0; finish then finds bytesDone below
            // totalBytes and sets state 3. Empty content skips the loop and succeeds with a file
            // holding only the byte order mark.
            this.finish(0, "");
        } catch (SecurityException e) {
            this.finish(10000, "保存文件操作被禁止。");
        } catch (Exception e) {
            this.finish(10000, "保存文件时出错。");
        }

    }

    /**
     * Builds a header pair for DownloadTask.openConnection, using RecordStorage.currentUrl as the
     * Cookie value only when it is longer than 11 characters; otherwise null is passed and no
     * extra header is sent.
     */
    private static String[] cookieHeader() {
        return RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 11 ? new String[]{"Cookie", RecordStorage.currentUrl} : null;
    }

    /**
     * Query suffix for the download URLs: "?byid=", then settings[3], DownloadTask.queryParams and
     * the last search text, joined without extra separators.
     */
    private String buildQueryString() {
        return "?byid=" + RecordStorage.settings[3] + DownloadTask.queryParams + this.midlet.settings.lastSearch;
    }

    /**
     * Continues a download into an existing file by asking the server for the bytes after the
     * file's current length. The file is opened for appending at that offset before any request is
     * made, so an unwritable file fails early with code 10000.
     */
    private void resumeDownload() {
        int existingSize = 0;

        try {
            this.fileConnection = (FileConnection)Connector.open(this.fileName, 3);
            if (!this.fileConnection.exists()) {
                this.fileConnection.create();
            } else {
                // A file that does not exist yet is created and existingSize stays 0, so the Range
                // header then asks for the whole file.
                existingSize = (int)this.fileConnection.fileSize();
            }

            // openOutputStream with an offset positions writes at the end of the data already on
            // disk.
            this.outputStream = this.fileConnection.openOutputStream(existingSize);
        } catch (Exception e) {
            this.finish(10000, (new StringBuffer()).append("文件创建失败,请重命名或删除存在文件后再下载.").append(e.toString()).append(this.fileName).toString());
            return;
        }

        try {
            this.bytesDone = 0;
            this.url = WinduMIDlet.normalizeUrl(this.url);
            String signedUrl = this.midlet.buildSignedUrl(this.url + this.buildQueryString());

            // The Range header names the first missing byte, as in "bytes=5000-" for a 5000-byte
            // partial file. Here the Cookie header is sent whatever the length of currentUrl.
            this.httpConnection = DownloadTask.openConnection(signedUrl, 1, new String[]{"Range", new StringBuffer().append("bytes=").append(existingSize).append("-").toString(), "Cookie", RecordStorage.currentUrl});
            this.httpConnection = DownloadTask.sendRequest(null, this.httpConnection, null);
            // sendRequest returning null is treated as a failed attempt, and the request is built
            // and sent once more before giving up.
            if (this.httpConnection == null) {
                this.httpConnection = DownloadTask.openConnection(signedUrl, 1, new String[]{"Range", new StringBuffer().append("bytes=").append(existingSize).append("-").toString(), "Cookie", RecordStorage.currentUrl});
                this.httpConnection = DownloadTask.sendRequest(null, this.httpConnection, null);
            }

            if (this.httpConnection == null) {
                this.finish(10000, "连接下载文件失败。");
                return;
            }

            // Any answer other than 206 Partial Content is taken as the full file, so writing
            // restarts at offset 0 and the old bytes are overwritten.
            if (existingSize > 0 && this.httpConnection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                // the server sent the whole file: write it over the partial one from the start
                this.outputStream.close();
                this.outputStream = this.fileConnection.openOutputStream(0L);
                existingSize = 0;
            }

            this.totalBytes = -1;
            // The length comes from ContentConnection.getLength, then from the Content-Length
            // header in two spellings; after a 206 it counts only the missing part.
            this.totalBytes = (int)((ContentConnection)this.httpConnection).getLength();
            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("Content-Length", -1);
            }

            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("content-length", -1);
            }

            // Without a positive length the download stops with code 15, because the loop below
            // needs a known total.
            if (this.totalBytes <= 0) {
                this.totalBytes = 0;
                this.finish(15, "获取网络数据长度失败。");
                return;
            }

            // Only the bytes still to come are checked against free space.
            if (this.fileConnection.totalSize() - this.fileConnection.usedSize() - (long)this.totalBytes <= 0L) {
                this.finish(10000, "剩余空间不足，无法保存下载文件。");
                return;
            }

            this.dataBuffer = null;
            this.dataBuffer = new byte[2048];
            // Progress counts the bytes already on disk. With 5000 bytes on disk and 3000
            // announced, totalBytes becomes 8000 and progress starts at 62%.
            this.totalBytes += existingSize;
            this.bytesDone = existingSize;
            this.inputStream = ((InputConnection)this.httpConnection).openInputStream();

            while(this.running && this.bytesDone < this.totalBytes) {
                // paused: wait until the worker is woken up again
                if (this.state == 3) {
                    synchronized(this.worker) {
                        try {
                            this.worker.wait();
                        } catch (Exception e) {
                        }
                        continue;
                    }
                }

                try {
                    int read;
                    // Each read takes up to 2048 bytes, and only the count actually read is
                    // written to the file.
                    if ((read = this.inputStream.read(this.dataBuffer, 0, 2048)) == -1) {
                        break;
                    }

                    this.bytesDone += read;
                    this.percent = this.bytesDone * 100 / this.totalBytes;
                    this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                    this.outputStream.write(this.dataBuffer, 0, read);
                    Thread.sleep(100L);
                } catch (Exception e) {
                    this.errorCode = 21;
                    this.bytesDone = 0;
                    break;
                }
            }

            // A cancelled download is reported with code 10000, and finish then skips the UI
            // handoff because running is false.
            if (!this.running) {
                this.finish(10000, "下载被停止。");
                return;
            }

            if (this.bytesDone != this.totalBytes) {
                this.dataBuffer = null;
                this.finish(21, "读取数据不完整。");
                return;
            }

            this.dataBuffer = null;
            this.finish(0, "");
        } catch (SecurityException e) {
            this.finish(14, (new StringBuffer()).append("文件或网络连接被禁止。").append(e.toString()).toString());
        } catch (Exception e) {
            this.finish(1000, (new StringBuffer()).append("下载出错").append(e.toString()).toString());
        }

    }

    /**
     * Downloads into a file that must not exist yet. The request is sent before the file is
     * created, and broken reads are resumed with a Range request. Missing length, lack of space,
     * an existing name and an incomplete transfer each stop the task with their own code.
     */
    private void downloadToNewFile() {
        this.statusText = "下载0%";

        try {
            this.bytesDone = 0;
            this.url = WinduMIDlet.normalizeUrl(this.url);
            String signedUrl = this.midlet.buildSignedUrl(this.url + this.buildQueryString());

            this.httpConnection = DownloadTask.openConnection(signedUrl, 1, cookieHeader());
            this.httpConnection = DownloadTask.sendRequest(null, this.httpConnection, null);
            // As in resumeDownload, a null result from sendRequest triggers exactly one more
            // attempt.
            if (this.httpConnection == null) {
                this.httpConnection = DownloadTask.openConnection(signedUrl, 1, cookieHeader());
                this.httpConnection = DownloadTask.sendRequest(null, this.httpConnection, null);
            }

            if (this.httpConnection == null) {
                this.finish(10000, "连接下载文件失败。");
                return;
            }

            try {
                this.fileConnection = (FileConnection)Connector.open(this.fileName, 3);
                // An existing file is refused with code 10001 instead of being overwritten.
                if (this.fileConnection.exists()) {
                    this.finish(10001, "文件名已经存在,请重命名或删除存在文件后再下载.");
                    return;
                }

                this.fileConnection.create();
                this.outputStream = this.fileConnection.openOutputStream();
            } catch (Exception e) {
                this.finish(10000, (new StringBuffer()).append("文件创建失败,请重命名或删除存在文件后再下载.").append(e.toString()).append(this.fileName).toString());
                return;
            }

            // The file store's load list is saved once the target file exists, before any data
            // arrives.
            RecordStorage.saveLoadList(this.midlet.fileStore);
            this.totalBytes = -1;
            // Same length fallbacks as resumeDownload; a length of 0 or less ends the task with
            // code 15.
            this.totalBytes = (int)((ContentConnection)this.httpConnection).getLength();
            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("Content-Length", -1);
            }

            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("content-length", -1);
            }

            if (this.totalBytes <= 0) {
                this.totalBytes = 0;
                this.finish(15, "获取数据长度失败。");
                return;
            }

            if (this.fileConnection.totalSize() - this.fileConnection.usedSize() - (long)this.totalBytes <= 0L) {
                this.finish(10000, "剩余空间不足，无法保存下载文件.");
                return;
            }

            this.dataBuffer = null;
            this.dataBuffer = new byte[2048];
            // A new file always starts at 0; partial data is resumed later only through the
            // reconnect below.
            this.bytesDone = 0;
            this.inputStream = ((InputConnection)this.httpConnection).openInputStream();

            while(this.running && this.bytesDone < this.totalBytes) {
                // paused: wait until the worker is woken up again
                if (this.state == 3) {
                    synchronized(this.worker) {
                        try {
                            this.worker.wait();
                        } catch (Exception e) {
                        }
                        continue;
                    }
                }

                try {
                    int read;
                    // A clean end of stream breaks out, and the length check after the loop
                    // decides whether the data is complete.
                    if ((read = this.inputStream.read(this.dataBuffer, 0, 2048)) == -1) {
                        break;
                    }

                    this.bytesDone += read;
                    this.percent = this.bytesDone * 100 / this.totalBytes;
                    this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                    this.outputStream.write(this.dataBuffer, 0, read);
                    Thread.sleep(100L);
                } catch (Exception readError) {
                    // on a broken read, reconnect and continue from the current offset
                    if (this.bytesDone != this.totalBytes) {
                        try {
                            if (this.inputStream != null) {
                                this.inputStream.close();
                            }

                            if (this.httpConnection != null) {
                                ((Connection)this.httpConnection).close();
                            }

                            // The stream reference is cleared before reconnecting so that finish
                            // does not close it again if the new request fails.
                            this.inputStream = null;
                            ((Connection)this.httpConnection).close();
                            this.httpConnection = DownloadTask.openConnection(signedUrl, 1, new String[]{"Range", new StringBuffer().append("bytes=").append(this.bytesDone).append("-").toString(), "Cookie", RecordStorage.currentUrl});
                            this.httpConnection = DownloadTask.sendRequest(null, this.httpConnection, null);
                            // A request that fails on the retry ends the task here with code
                            // 10000.
                            if (this.httpConnection == null) {
                                this.finish(10000, "连接下载文件失败。");
                                return;
                            }

                            // If the server ignores the Range header and sends the whole file,
                            // writing restarts at offset 0 and bytesDone is reset to match, while
                            // totalBytes keeps the original length.
                            if (this.httpConnection.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                                // the server sent the whole file: write it again from the start
                                this.outputStream.close();
                                this.outputStream = this.fileConnection.openOutputStream(0L);
                                this.bytesDone = 0;
                            }

                            this.inputStream = ((InputConnection)this.httpConnection).openInputStream();
                            // continue re-enters the loop with the new input stream; running and
                            // the pause state are tested again first.
                            continue;
                        } catch (Exception reconnectError) {
                        }
                    }

                    // Reached when the reconnect itself throws; bytesDone is forced to 0 so the
                    // length check reports code 21.
                    this.errorCode = 21;
                    this.bytesDone = 0;
                    break;
                }
            }

            if (!this.running) {
                this.finish(10000, "下载被停止。");
                return;
            }

            if (this.bytesDone != this.totalBytes) {
                this.dataBuffer = null;
                this.finish(21, " 下载数据长度不一致。");
                return;
            }

            this.dataBuffer = null;
            this.finish(0, "");
        } catch (SecurityException e) {
            this.finish(14, (new StringBuffer()).append("下载时文件或网络访问被禁止。").append(e.toString()).toString());
        } catch (Exception e) {
            this.finish(1000, (new StringBuffer()).append("下载时出错：").append(e.toString()).toString());
        }

    }

    /**
     * Sends one POST body and reads the server's reply as UTF-8 text into resultText. The body
     * holds, in order, the content text, the optional extraBytes, a small header with the file's
     * extension and size, and the file's bytes. totalBytes is the sum of all four parts, so
     * progress and the loop limit cover the whole body.
     */
    private void uploadFile() {
        this.statusText = "上传";
        this.url = WinduMIDlet.normalizeUrl(this.url);
        // Unlike buildQueryString, settings[3] is appended directly to the URL without a "?byid="
        // prefix.
        String signedUrl = this.midlet.buildSignedUrl(this.url + RecordStorage.settings[3] + DownloadTask.queryParams + this.midlet.settings.lastSearch);

        try {
            this.bytesDone = 0;
            this.totalBytes = 0;

            try {
                this.fileConnection = (FileConnection)Connector.open(this.fileName, 1);
                if (!this.fileConnection.exists()) {
                    this.finish(10000, "上传文件不存在。");
                    return;
                }

                int fileSize = (int)this.fileConnection.fileSize();
                this.totalBytes += fileSize;
                // The file stream is also stored in inputStream, so finish closes it if any step
                // below fails.
                InputStream fileInput = this.inputStream = this.fileConnection.openInputStream();
                byte[] contentBytes = RecordStorage.toUtf8Bytes(this.content);
                this.totalBytes += contentBytes.length;
                if (this.extraBytes != null && this.extraBytes.length > 0) {
                    this.totalBytes += this.extraBytes.length;
                }

                String extension = "txt";
                // The scan runs from the end and stops at index 1, so a dot in the first position
                // is ignored. A name without a dot keeps "txt"; for "a.jpg" the extension is
                // "jpg".
                for (int i = this.fileName.length() - 1; i > 0; i--) {
                    if (this.fileName.charAt(i) == '.') {
                        extension = this.fileName.substring(i + 1);
                        break;
                    }
                }

                // header naming the file extension and size, sent before the file data
                byte[] fileHeader = RecordStorage.toUtf8Bytes("AT2(" + extension.length() + ")" + extension + "(" + fileSize + ")");
                // For a 1500-byte "a.jpg" the header is "AT2(3)jpg(1500)", which is 15 bytes, and
                // those bytes are counted in totalBytes.
                this.totalBytes += fileHeader.length;
                this.httpConnection = DownloadTask.openConnection(signedUrl, 3, cookieHeader());
                // After more than three WML redirects, the fresh connection is opened, read for a
                // response code, closed and opened again before the body is written.
                if (DownloadTask.wmlRedirectCount > 3) {
                    this.httpConnection.getResponseCode();
                    ((Connection)this.httpConnection).close();
                    Thread.sleep(100L);
                    this.httpConnection = null;
                    this.httpConnection = DownloadTask.openConnection(signedUrl, 3, cookieHeader());
                }

                // Lower-case length headers are added only above 2048 bytes, while the capitalised
                // pair below is always set.
                if (this.totalBytes > 2048) {
                    this.httpConnection.setRequestProperty("content-length", "" + this.totalBytes);
                    this.httpConnection.setRequestProperty("length", "" + this.totalBytes);
                }

                this.httpConnection.setRequestProperty("Content-Length", "" + this.totalBytes);
                this.httpConnection.setRequestProperty("Length", "" + this.totalBytes);
                // setRequestMethod and the request properties must precede openOutputStream,
                // because HttpConnection allows setup only before the request is sent.
                this.httpConnection.setRequestMethod("POST");
                this.outputStream = ((OutputConnection)this.httpConnection).openOutputStream();
                this.outputStream.write(contentBytes);
                this.bytesDone += contentBytes.length;
                if (this.extraBytes != null && this.extraBytes.length > 0) {
                    this.outputStream.write(this.extraBytes);
                    this.bytesDone += this.extraBytes.length;
                }

                this.outputStream.write(fileHeader);
                this.bytesDone += fileHeader.length;
                byte[] chunk = new byte[1024];
                this.statusText = "读数据";

                // The file is read 1024 bytes at a time; the loop stops once all parts are
                // counted, at end of file, or on cancel.
                while(this.running && this.bytesDone < this.totalBytes) {
                    try {
                        int read;
                        if ((read = fileInput.read(chunk, 0, 1024)) == -1) {
                            break;
                        }

                        this.bytesDone += read;
                        this.percent = this.bytesDone * 100 / this.totalBytes;
                        this.outputStream.write(chunk, 0, read);
                        this.statusText = (new StringBuffer()).append("读取").append(this.percent).append("%").toString();
                    } catch (Exception e) {
                        // A failed read or write ends the upload with code 10000 at once.
                        this.finish(10000, "发送数据失败。");
                        return;
                    }
                }

                if (!this.running) {
                    this.finish(10000, "上传被取消。");
                    return;
                }

                // Closing the file stream here does not clear inputStream; finish's later close of
                // the same stream is wrapped in its own try.
                fileInput.close();
            } catch (Exception e) {
                this.finish(10000, (new StringBuffer()).append("发送数据失败。").append(e.toString()).toString());
                return;
            }

            this.statusText = "上传中...";
            // getResponseCode sends the request and waits for the reply. The code is stored in
            // totalBytes, and anything other than 200 ends with code 20 and that number.
            this.totalBytes = this.httpConnection.getResponseCode();
            if (this.totalBytes != 200) {
                this.finish(20, (new StringBuffer()).append("连接服务器失败:").append(this.totalBytes).toString());
                return;
            }

            String contentType;
            if ((contentType = this.httpConnection.getHeaderField("Content-Type")) == null) {
                contentType = this.httpConnection.getHeaderField("content-type");
            }

            String lowerType;
            // A WML page in the reply triggers a restart: finish closes everything and then runs
            // the same load type again on a new thread.
            if (contentType != null && (lowerType = contentType.toLowerCase()).indexOf("text/vnd.wap.wml") >= 0) {
                this.wmlRedirectPending = true;
                this.finish(10000, (new StringBuffer()).append("移动跳转页面.").append(lowerType).toString());
                return;
            }

            this.totalBytes = -1;
            // The length is read from getLength, then from "Length" and "length" headers, before
            // the assignment below discards it.
            this.totalBytes = (int)((ContentConnection)this.httpConnection).getLength();
            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("Length", -1);
            }

            if (this.totalBytes < 0) {
                this.totalBytes = this.httpConnection.getHeaderFieldInt("length", -1);
            }

            // the announced length is discarded; the response is read until end of stream
            this.totalBytes = -1;
            if (this.totalBytes >= 262144) {
                this.finish(1001, "网络数据太大.");
                return;
            }

            this.dataBuffer = null;
            this.bytesDone = 0;
            this.inputStream = ((InputConnection)this.httpConnection).openInputStream();
            if (this.totalBytes > 0) {
                this.bytesDone = 0;
                this.dataBuffer = new byte[this.totalBytes];

                while(this.running & this.bytesDone < this.totalBytes) {
                    try {
                        int read;
                        if ((read = this.inputStream.read(this.dataBuffer, this.bytesDone, this.totalBytes - this.bytesDone)) == -1) {
                            break;
                        }

                        this.bytesDone += read;
                        this.percent = this.bytesDone * 100 / this.totalBytes;
                        this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                    } catch (Exception e) {
                        this.errorCode = 21;
                        break;
                    }
                }

                if (this.bytesDone != this.totalBytes) {
                    this.dataBuffer = null;
                    this.finish(21, "数据接受不完整.");
                    return;
                }
            } else {
                // The reply is read until end of stream. The buffer grows by 1024 bytes whenever
                // the next chunk would not fit; since a read returns at most 1024 bytes, one
                // growth step is always enough. Reads of 1024, 1024 and 500 bytes grow it from
                // 1024 to 2048 to 3072.
                this.bytesDone = 0;
                byte[] readChunk = new byte[1024];
                this.dataBuffer = new byte[1024];

                while(this.running) {
                    try {
                        int read;
                        if ((read = this.inputStream.read(readChunk, 0, 1024)) == -1) {
                            break;
                        }

                        if (this.bytesDone + read > this.dataBuffer.length) {
                            byte[] grown = new byte[this.dataBuffer.length + 1024];
                            System.arraycopy(this.dataBuffer, 0, grown, 0, this.bytesDone);
                            this.dataBuffer = null;
                            this.dataBuffer = grown;
                        }

                        System.arraycopy(readChunk, 0, this.dataBuffer, this.bytesDone, read);
                        this.bytesDone += read;
                        this.percent = 0;
                        this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                    } catch (Exception e) {
                        // A read failure ends the loop with the bytes received so far, which are
                        // still trimmed and decoded below.
                        this.errorCode = 21;
                        break;
                    }
                }

                // The buffer is cut to the bytes received; setting totalBytes to bytesDone makes
                // finish see a complete transfer.
                byte[] trimmed = new byte[this.bytesDone];
                System.arraycopy(this.dataBuffer, 0, trimmed, 0, this.bytesDone);
                this.dataBuffer = null;
                this.dataBuffer = trimmed;
                this.totalBytes = this.bytesDone;
            }

            this.resultText = "";

            try {
                // The reply is always decoded as UTF-8; code 24 is reported only if the platform
                // lacks that charset.
                this.resultText = new String(this.dataBuffer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                this.finish(24, "utf-8编码转换出错.");
                return;
            }

            this.dataBuffer = null;
            this.finish(0, "");
        } catch (SecurityException e) {
            this.finish(14, "网络连接被禁止.");
        } catch (Exception e) {
            this.finish(1000, (new StringBuffer()).append("上传过程中出错:").append(e.toString()).toString());
        }

    }

    /**
     * Runs on the worker thread and dispatches on loadType. Type 1 is handled inline, the others
     * call their routine. Types 3, 4 and 32 do not call setState(2) first, and a load type not
     * listed does nothing.
     */
    public final void run() {
        switch(this.loadType) {
            case 1: {
                this.setState(2);
                this.statusText = "上传";
                this.url = WinduMIDlet.normalizeUrl(this.url);
                // For type 1 the settings are joined with "&byid=", so the URL passed in is
                // expected to carry a query already.
                String signedUrl = this.midlet.buildSignedUrl(this.url + "&byid=" + RecordStorage.settings[3] + DownloadTask.queryParams + this.midlet.settings.lastSearch);

                try {
                    this.bytesDone = 0;
                    // The provider is asked for text only while payload is empty. On a WML restart
                    // payload still holds the earlier text, because finish skips clearing it when
                    // restarting, so dropping textProvider afterwards is safe.
                    if (this.payload.length() <= 0) {
                        this.payload = this.textProvider.formatValue(false, "");
                    }

                    this.textProvider = null;
                    // An empty text from the provider ends the task with code 10000 before the
                    // file is opened.
                    if (this.payload.length() <= 0) {
                        this.finish(10000, "输入内容为空。");
                        return;
                    }

                    try {
                        this.fileConnection = (FileConnection)Connector.open(this.fileName, 1);
                        if (!this.fileConnection.exists()) {
                            this.finish(10000, "上传文件不存在。");
                            return;
                        }

                        this.totalBytes = (int)this.fileConnection.fileSize();
                        // Files larger than the store's maxSize are refused, and the message ends
                        // with that limit.
                        if (this.totalBytes > this.midlet.fileStore.maxSize) {
                            this.finish(10000, (new StringBuffer()).append("上传文件太大，超出服务器规定要求。").append(this.midlet.fileStore.maxSize).toString());
                            return;
                        }

                        // the file size is appended to the payload as six hex digits
                        String zeroPad = "000000";
                        String hexSize = Integer.toHexString(this.totalBytes);
                        // The size is left-padded with zeros: 1500 bytes is hex "5dc", so "000" +
                        // "5dc" = "0005dc" is appended. A size needing more than six hex digits
                        // makes substring throw, which the catch below reports as a send failure.
                        String sizedPayload = this.payload + zeroPad.substring(hexSize.length()) + hexSize;
                        InputStream fileInput = this.inputStream = this.fileConnection.openInputStream();
                        byte[] payloadBytes = RecordStorage.toUtf8Bytes(sizedPayload);
                        // The total counts the payload bytes plus the file size; bytesDone starts
                        // at the payload length once that is written.
                        this.totalBytes += payloadBytes.length;
                        this.httpConnection = DownloadTask.openConnection(signedUrl, 3, cookieHeader());
                        // Same reconnect step as uploadFile after more than three WML redirects.
                        if (DownloadTask.wmlRedirectCount > 3) {
                            this.httpConnection.getResponseCode();
                            ((Connection)this.httpConnection).close();
                            Thread.sleep(100L);
                            this.httpConnection = null;
                            this.httpConnection = DownloadTask.openConnection(signedUrl, 3, cookieHeader());
                        }

                        if (this.totalBytes > 2048) {
                            this.httpConnection.setRequestProperty("content-length", "" + this.totalBytes);
                            this.httpConnection.setRequestProperty("length", "" + this.totalBytes);
                        }

                        this.httpConnection.setRequestProperty("Content-Length", "" + this.totalBytes);
                        this.httpConnection.setRequestProperty("Length", "" + this.totalBytes);
                        this.httpConnection.setRequestMethod("POST");
                        this.outputStream = ((OutputConnection)this.httpConnection).openOutputStream();
                        this.outputStream.write(payloadBytes);
                        this.bytesDone = payloadBytes.length;
                        byte[] chunk = new byte[1024];
                        this.statusText = "读数据";

                        // Streams the file in 1024-byte chunks until the combined total is
                        // reached, the file ends, or the task is cancelled.
                        while(this.running && this.bytesDone < this.totalBytes) {
                            try {
                                int read;
                                if ((read = fileInput.read(chunk, 0, 1024)) == -1) {
                                    break;
                                }

                                this.bytesDone += read;
                                this.percent = this.bytesDone * 100 / this.totalBytes;
                                this.outputStream.write(chunk, 0, read);
                                this.statusText = (new StringBuffer()).append("读取").append(this.percent).append("%").toString();
                            } catch (Exception e) {
                                this.finish(10000, "发送数据失败。");
                                return;
                            }
                        }

                        if (!this.running) {
                            this.finish(10000, "上传被取消。");
                            return;
                        }

                        fileInput.close();
                    } catch (Exception e) {
                        this.finish(10000, (new StringBuffer()).append("发送数据失败。").append(e.toString()).toString());
                        return;
                    }

                    this.statusText = "上传中..";
                    this.totalBytes = this.httpConnection.getResponseCode();
                    // The status line shows the HTTP response code before it is checked against
                    // 200.
                    this.statusText = (new StringBuffer()).append("上传").append(this.totalBytes).toString();
                    if (this.totalBytes != 200) {
                        this.finish(20, (new StringBuffer()).append("连接服务器失败:").append(this.totalBytes).toString());
                        return;
                    }

                    String contentType;
                    if ((contentType = this.httpConnection.getHeaderField("Content-Type")) == null) {
                        contentType = this.httpConnection.getHeaderField("content-type");
                    }

                    String lowerType;
                    // As in uploadFile, a WML reply makes finish start the task again on a new
                    // thread.
                    if (contentType != null && (lowerType = contentType.toLowerCase()).indexOf("text/vnd.wap.wml") >= 0) {
                        this.wmlRedirectPending = true;
                        this.finish(10000, (new StringBuffer()).append("移动跳转页面.").append(lowerType).toString());
                        return;
                    }

                    // The announced reply length is looked up as in uploadFile before the
                    // assignment below replaces it with -1.
                    this.totalBytes = -1;
                    this.totalBytes = (int)((ContentConnection)this.httpConnection).getLength();
                    if (this.totalBytes < 0) {
                        this.totalBytes = this.httpConnection.getHeaderFieldInt("Length", -1);
                    }

                    if (this.totalBytes < 0) {
                        this.totalBytes = this.httpConnection.getHeaderFieldInt("length", -1);
                    }

                    // the announced length is discarded; the response is read until end of stream
                    this.totalBytes = -1;
                    if (this.totalBytes >= 262144) {
                        this.finish(1001, "网络数据太大.");
                        return;
                    }

                    this.dataBuffer = null;
                    this.bytesDone = 0;
                    this.inputStream = ((InputConnection)this.httpConnection).openInputStream();
                    if (this.totalBytes > 0) {
                        this.bytesDone = 0;
                        this.dataBuffer = new byte[this.totalBytes];

                        while(this.running & this.bytesDone < this.totalBytes) {
                            try {
                                int read;
                                if ((read = this.inputStream.read(this.dataBuffer, this.bytesDone, this.totalBytes - this.bytesDone)) == -1) {
                                    break;
                                }

                                this.bytesDone += read;
                                this.percent = this.bytesDone * 100 / this.totalBytes;
                                this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                            } catch (Exception e) {
                                this.errorCode = 21;
                                break;
                            }
                        }

                        if (this.bytesDone != this.totalBytes) {
                            this.dataBuffer = null;
                            this.finish(21, "数据接受不完整.");
                            return;
                        }
                    } else {
                        // Reads the reply until end of stream, growing the buffer by 1024 bytes as
                        // needed, then trims it so that totalBytes equals bytesDone.
                        this.bytesDone = 0;
                        byte[] readChunk = new byte[1024];
                        this.dataBuffer = new byte[1024];

                        while(this.running) {
                            try {
                                int read;
                                if ((read = this.inputStream.read(readChunk, 0, 1024)) == -1) {
                                    break;
                                }

                                if (this.bytesDone + read > this.dataBuffer.length) {
                                    byte[] grown = new byte[this.dataBuffer.length + 1024];
                                    System.arraycopy(this.dataBuffer, 0, grown, 0, this.bytesDone);
                                    this.dataBuffer = null;
                                    this.dataBuffer = grown;
                                }

                                System.arraycopy(readChunk, 0, this.dataBuffer, this.bytesDone, read);
                                this.bytesDone += read;
                                this.percent = 0;
                                this.statusText = (new StringBuffer()).append("下载").append(this.percent).append("%").toString();
                            } catch (Exception e) {
                                this.errorCode = 21;
                                break;
                            }
                        }

                        byte[] trimmed = new byte[this.bytesDone];
                        System.arraycopy(this.dataBuffer, 0, trimmed, 0, this.bytesDone);
                        this.dataBuffer = null;
                        this.dataBuffer = trimmed;
                        this.totalBytes = this.bytesDone;
                    }

                    this.resultText = "";

                    try {
                        // The reply is decoded as UTF-8 into resultText, which finish passes to
                        // the file store's onTaskEvent.
                        this.resultText = new String(this.dataBuffer, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        this.finish(24, "utf-8编码转换出错.");
                        return;
                    }

                    this.dataBuffer = null;
                    this.finish(0, "");
                    return;
                } catch (SecurityException e) {
                    this.finish(14, "网络连接被禁止.");
                    return;
                } catch (Exception e) {
                    this.finish(1000, (new StringBuffer()).append("上传过程中出错:").append(e.toString()).toString());
                    return;
                }
            }
            // Downloads and uploads set state 2 through setState so the command bar is refreshed
            // before work starts.
            case 2:
                this.setState(2);
                this.downloadToNewFile();
                break;
            case 3:
                this.readFile();
                break;
            case 4:
            // Both save types run saveFile, and any exception it lets out is discarded; load type
            // 32 differs only in the dialogs finish shows.
            case 32:
                try {
                    this.saveFile();
                } catch (Exception e) {
                }
                break;
            case 5:
                this.setState(2);
                this.resumeDownload();
                break;
            case 6:
                this.setState(2);
                this.uploadFile();
        }

    }

    /**
     * Returns true when every byte from start to end is either a single byte from 10 to 127 or the
     * lead of a pair whose big-endian value lies from 0xA1A0 to 0xFE4F. For example, B0 A1 forms
     * 0xB0A1, which is inside the range. Any pair outside the range returns false at once.
     */
    private boolean isGbk(byte[] data, int start, int end) {
        if (data.length == 0) {
            return false;
        } else {
            // end is clamped to the last index, so a caller's end past the array is tolerated.
            if (end >= data.length) {
                end = data.length - 1;
            }

            boolean matched = false;

            int value;
            char ch;
            try {
                while(start <= end) {
                    if ((value = data[start] & 255) < 10 || value > 127) {
                        if (start > end) {
                            return false;
                        }

                        // A lead byte in the last position makes data[start + 1] throw; the catch
                        // then returns matched as it stands, so a pair cut off by the 20-byte
                        // window does not count against the text.
                        ch = toChar(data[start], data[start + 1]);
                        ++start;
                        if (ch < '\ua1a0' || ch > '\ufe4f') {
                            return false;
                        }
                    }

                    // matched turns true after the first accepted byte or pair, so false is
                    // returned only for empty input or a failed pair.
                    matched = true;
                    ++start;
                }
            } catch (Exception e) {
            }

            return matched;
        }
    }

    /**
     * Walks the bytes by the length each lead byte announces (1 to 6) without checking
     * continuation bytes, and stops before the last byte. E4 B8 AD 41 steps from index 0 to 3 and
     * returns true. A lead byte of the form 10xxxxxx, such as 0x80, returns false, and arrays
     * shorter than two bytes return false.
     */
    private static boolean isUtf8(byte[] data) {
        boolean matched = false;

        int index;
        for(index = 0; index < data.length - 1; matched = true) {
            if ((data[index] & 128) == 0) {
                ++index;
            } else if ((data[index] & 224) == 192) {
                index += 2;
            } else if ((data[index] & 240) == 224) {
                index += 3;
            } else if ((data[index] & 248) == 240) {
                index += 4;
            } else if ((data[index] & 252) == 248) {
                index += 5;
            } else {
                if ((data[index] & 254) != 252) {
                    matched = false;
                    break;
                }

                index += 6;
            }
        }

        return matched;
    }

    /**
     * Reads the bytes as little-endian 16-bit units. It returns -1 for empty or odd-length input,
     * or when any unit is outside 0x0A–0x7F and the CJK ranges 0x4E00–0x9FCF and 0x3000–0x303F. It
     * returns 0 when both kinds occur, or when all units are ASCII with zero high bytes. Otherwise
     * it returns 1.
     */
    private byte detectUtf16Le(byte[] data) {
        int cjkCount = 0;
        int asciiCount = 0;
        int zeroCount = 0;
        if (data.length != 0 && data.length % 2 == 0) {
            try {
                for(int i = 0; i < data.length; i += 2) {
                    byte low = data[i];
                    byte high = data[i + 1];
                    char ch = (char)((high & 255) << 8 | low & 255);
                    if (ch >= '\n' && ch <= '\u007f') {
                        ++asciiCount;
                    } else if (ch >= '\u4e00' && ch <= '\u9fcf' || ch >= '\u3000' && ch <= '\u303f') {
                        ++cjkCount;
                    }
                }

                if ((asciiCount + cjkCount) * 2 != data.length) {
                    return -1;
                }

                if (cjkCount == 0 || asciiCount == 0) {
                    for(int i = 0; i < data.length; ++i) {
                        // (i + 1) % 2 == 0 selects odd indices, which hold the high bytes in
                        // little-endian order; "A\0B\0" has two such zeros, equal to half its
                        // length, and returns 0.
                        if (data[i] == 0 && (i + 1) % 2 == 0) {
                            ++zeroCount;
                        }
                    }

                    if (zeroCount == data.length / 2) {
                        return 0;
                    }

                    return 1;
                }

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Same test as detectUtf16Le with each unit read big-endian through toChar, so the zero count
     * here looks at even indices, which hold the high bytes.
     */
    private byte detectUtf16Be(byte[] data) {
        int cjkCount = 0;
        int asciiCount = 0;
        int zeroCount = 0;
        if (data.length != 0 && data.length % 2 == 0) {
            try {
                for(int i = 0; i < data.length; i += 2) {
                    char ch = toChar(data[i], data[i + 1]);
                    if (ch >= '\n' && ch <= '\u007f') {
                        ++asciiCount;
                    } else if (ch >= '\u4e00' && ch <= '\u9fcf' || ch >= '\u3000' && ch <= '\u303f') {
                        ++cjkCount;
                    }
                }

                if ((asciiCount + cjkCount) * 2 != data.length) {
                    return -1;
                }

                if (cjkCount == 0 || asciiCount == 0) {
                    for(int i = 0; i < data.length; ++i) {
                        if (data[i] == 0 && (i + 1) % 2 != 0) {
                            ++zeroCount;
                        }
                    }

                    if (zeroCount == data.length / 2) {
                        return 0;
                    }

                    return 1;
                }

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Combines two bytes high-first into one char without sign extension; B0 and A1 give 0xB0A1.
     */
    private static char toChar(byte high, byte low) {
        return (char)((high & 255) << 8 | low & 255);
    }

    /**
     * Loops notice the flag only at their next check; a download parked in wait sees it once it is
     * notified.
     */
    public final void cancel() {
        this.running = false;
    }

    /**
     * Runs on the worker thread; after storing the state it passes the current screen's kind to
     * the command bar navigator's onKey.
     */
    private void setState(int state) {
        this.state = state;
        WinduMIDlet.instance.commandBar.navigator.onKey(this.midlet.canvas.currentScreen().getKind());
    }

    /**
     * Single exit for every transfer routine. It records the result, closes resources, then either
     * restarts the task for a WML reply or sets the final state, saves the load list and, while
     * running is true, hands the result to the UI by load type. Each close has its own try, so a
     * failing close does not leave the later resources open.
     */
    private void finish(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;

        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.httpConnection != null) {
                ((Connection)this.httpConnection).close();
                this.httpConnection = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.fileConnection != null) {
                ((Connection)this.fileConnection).close();
                this.fileConnection = null;
            }
        } catch (Exception e) {
        }

        if (this.wmlRedirectPending) {
            // the server answered with a WML redirect page: run the same task again
            this.wmlRedirectPending = false;
            this.worker = new Thread(this);
            this.worker.setPriority(1);
            this.worker.start();
        } else {
            // A code of 0 alone is not enough: the byte counts must match too, so a cancelled save
            // ending with code 0 still gets state 3.
            if (this.bytesDone == this.totalBytes && this.errorCode == 0) {
                this.setState(4);
                RecordStorage.saveLoadList(this.midlet.fileStore);
            } else {
                this.setState(3);
                RecordStorage.saveLoadList(this.midlet.fileStore);
            }

            this.payload = "";
            // A cancelled task gets its state and saved load list but no result dialog or
            // file-store event.
            if (this.running) {
                try {
                    switch(this.loadType) {
                        case 1:
                        case 2:
                        case 5:
                        case 6: {
                            // Uploads and downloads report through the file store whatever their
                            // code; resultText is empty unless an upload decoded a reply.
                            DownloadScreen store = this.midlet.fileStore;

                            try {
                                // Upload and download types hand their result to the file store.
                                // currentTask is cleared whether or not the handler throws.
                                store.onTaskEvent(this.taskId, this.loadType, this.resultText);
                                store.currentTask = null;
                            } catch (Exception e) {
                                // If the handler throws, a warning dialog shows the exception and
                                // the store's stage value.
                                store.currentTask = null;
                                WinduMIDlet.showDialog(store.midlet.canvas, "/bypic/warning.png", null, (new StringBuffer()).append("错误类型:").append(e.toString()).append(e.getMessage()).append("runstep:").append(store.stage).toString(), new String[][]{{"返回", "BNCL"}});
                            }
                            break;
                        }
                        case 3:
                            // A successful read passes the decoded text to showResult; a failed
                            // one passes the error message instead.
                            if (this.errorCode == 0) {
                                this.showResult(this.loadType, this.resultText, this.errorCode);
                                break;
                            }

                            this.showResult(this.loadType, this.errorMessage, this.errorCode);
                            break;
                        case 4:
                            this.showResult(this.loadType, this.errorMessage, this.errorCode);
                            break;
                        case 32: {
                            DownloadScreen store = this.midlet.fileStore;
                            // Code 10000 shows just the message with a back button; other codes
                            // prepend the MIDlet's error text and also offer a return to the main
                            // menu.
                            if (this.errorCode != 0) {
                                if (this.errorCode == 10000) {
                                    WinduMIDlet.showDialog(store.midlet.canvas, "/bypic/warning.png", null, this.errorMessage, new String[][]{{"返回", "BNCL"}});
                                    break;
                                }

                                String text = (new StringBuffer()).append(store.midlet.getErrorText(this.errorCode)).append(this.errorMessage).toString();
                                WinduMIDlet.showDialog(store.midlet.canvas, "/bypic/warning.png", null, text, new String[][]{{"回主选单", "BNOKBACK_GRID"}, {"返回", "BNCL"}});
                                break;
                            }

                            if (this.loadType == 32) {
                                WinduMIDlet.showDialog(store.midlet.canvas, "/bypic/prompt.png", null, "文本保存成功", new String[][]{{"确定", "BNOK"}});
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, (new StringBuffer()).append("错误类型:").append(e.toString()).append(e.getMessage()).append("-loadtype:").append(this.loadType).toString(), new String[][]{{"返回", "BNCL"}});
                }
            }

            // Clearing resultText and alert here means a finished task must be given a new alert
            // before it is started again with startWithAlert.
            this.resultText = null;
            this.alert = null;
            System.gc();
        }
    }

    /**
     * Shows the outcome of a local read or save. A nonzero code shows the message, with the
     * MIDlet's error text in front unless the code is 10000. On success, type 3 first passes the
     * read text to setStatusText. The success commands carry menuCode, so a code of 5 gives
     * "BNOKREMOVE_WIND5".
     */
    private void showResult(int type, String message, int code) {
        if (code != 0) {
            if (code != 10000) {
                message = (new StringBuffer()).append(WinduMIDlet.instance.getErrorText(code)).append(message).toString();
            }

            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, message, new String[][]{{"返回", "BNCL"}});
        } else {
            switch(type) {
                case 3:
                    // A null text is replaced by an empty string before it is passed to
                    // setStatusText.
                    if (message == null) {
                        message = "";
                    }

                    WinduMIDlet.instance.setStatusText(message);
                    WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "文本导入成功!", new String[][]{{"确定", (new StringBuffer()).append("BNOKREMOVE_WIND").append(this.menuCode).toString()}});
                    break;
                case 4:
                    WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "文本保存成功!", new String[][]{{"确定", (new StringBuffer()).append("BNOKREMOVE_WIND").append(this.menuCode).toString()}});
            }
        }

    }
}
