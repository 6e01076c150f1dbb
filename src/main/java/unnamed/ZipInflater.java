/*
 * Gives a set-input / inflate / close interface over a StreamState driven by InflateEngine. The
 * constructor prepares the stream and turns a non-zero result into a printed message and an
 * IOException. setInput records the compressed slice, and each inflate call points the stream at
 * an output slice and runs one engine step. All three public methods are synchronized on the
 * instance. After close the stream is null, so any later call fails.
 */
package unnamed;

import java.io.IOException;

public final class ZipInflater {
    private StreamState stream;

    private ZipInflater(boolean nowrap) throws IOException {
        // the constructor argument is not consulted; the raw mode is never selected
        boolean rawMode = false;
        this.stream = new StreamState();
        int err = rawMode ? this.stream.decodeFrame(-1) : this.stream.decodeFrame(15);
        if (err != 0) {
            System.out.println(errorMessage(this.stream, err));
            throw new IOException(errorMessage(this.stream, err));
        }
    }

    public ZipInflater() throws IOException {
        this(false);
    }

    public final synchronized void setInput(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            this.stream.buffer = b;
            this.stream.bufferOffset = off;
            this.stream.bufferLength = len;
        }
    }

    public final synchronized int inflate(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            // The stream's running total is read before the step, so the difference is the number
            // of bytes this call produced; for example 1200 before and 1712 after returns 512.
            long total = this.stream.duration;
            this.stream.payload = b;
            this.stream.chunkCount = off;
            this.stream.chunkIndex = len;
            // With no decoder the engine is not called at all; -2 is reported as an error.
            int err = this.stream.decoder == null ? -2 : InflateEngine.inflateStep(this.stream, 0);
            // Both 0 and 1 count as success; any other code is printed and thrown.
            if (err == 0 || err == 1) {
                return (int) (this.stream.duration - total);
            } else {
                System.out.println(errorMessage(this.stream, err));
                throw new IOException(errorMessage(this.stream, err));
            }
        }
    }

    public final synchronized void close() {
        if (this.stream != null) {
            this.stream.buffer = null;
            this.stream.payload = null;
            this.stream.label = null;
            this.stream.header = null;
            this.stream = null;
        }
    }

    /**
     * Returns null for 0; otherwise it builds "zip error: " plus the code, followed by the
     * stream's label in parentheses when one is set, such as "zip error: -3 (bad)".
     */
    private static final String errorMessage(StreamState z, int result) {
        if (result != 0) {
            String msg = "zip error: " + result;
            if (z.label != null) {
                msg = msg + " (" + z.label + ")";
            }
            return msg;
        }
        return null;
    }
}
