package unnamed;

import com.jcraft.jzlib.Inflater;

/**
 * The zlib inflate core behind StreamState. The work is handed on to jzlib's Inflater; the
 * stream's fields are copied into it before each step and back after.
 */
public final class InflateEngine {
    private final Inflater inflater = new Inflater();

    /** Starts a stream with the window bits w (negative: raw deflate data without zlib header). */
    public final int inflate(StreamState z, int w) {
        int err = this.inflater.init(w);
        z.label = this.inflater.msg;
        return err;
    }

    public static int inflateStep(StreamState z, int flush) {
        Inflater in = z.decoder.inflater;
        in.next_in = z.buffer;
        in.next_in_index = z.bufferOffset;
        in.avail_in = z.bufferLength;
        in.total_in = z.position;
        in.next_out = z.payload;
        in.next_out_index = z.chunkCount;
        in.avail_out = z.chunkIndex;
        in.total_out = z.duration;
        int err = in.inflate(flush);
        z.bufferOffset = in.next_in_index;
        z.bufferLength = in.avail_in;
        z.position = in.total_in;
        z.chunkCount = in.next_out_index;
        z.chunkIndex = in.avail_out;
        z.duration = in.total_out;
        z.label = in.msg;
        return err;
    }
}
