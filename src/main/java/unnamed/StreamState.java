/*
 * Holds buffer, position, chunk and payload fields for one stream. decodeFrame runs a fresh
 * InflateEngine over this object on every call and returns its result.
 */
package unnamed;

public final class StreamState {
    public byte[] buffer;
    public int bufferOffset;
    public int bufferLength;
    public long position;
    public byte[] payload;
    public int chunkCount;
    public int chunkIndex;
    public long duration;
    public String label;
    public InflateEngine decoder;
    public Adler32Checksum header;

    public StreamState() {
        header = new Adler32Checksum();
    }

    public final int decodeFrame(final int n) {
        this.decoder = null;
        this.decoder = new InflateEngine();
        return this.decoder.inflate(this, n);
    }
}
