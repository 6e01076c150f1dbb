/*
 * Checks ZipInflater on a zlib stream that mixes stored and compressed blocks, and on a corrupt
 * stream. inflate gives it all the input at once and reads one 0x8000-byte output buffer, the way
 * UmdBookDecoder uses it, so the expected size must stay within 32768 bytes; the mixed test's
 * 23000 bytes fit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

public class ZipInflaterTest {

    /** Inflates as UmdBookDecoder does: one setInput, one inflate into a 0x8000 buffer. */
    private static byte[] inflate(byte[] packed, int expected) throws IOException {
        ZipInflater zlib = new ZipInflater();
        zlib.setInput(packed, 0, packed.length);
        byte[] out = new byte[0x8000];
        int n = zlib.inflate(out, 0, out.length);
        zlib.close();
        assertEquals(expected, n);
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    @Test
    public void storedAndCompressedBlocksComeBackWhole() throws IOException {
        byte[] text = new byte[20000];
        for (int i = 0; i < text.length; i++) {
            // Byte i is char i % 18 of the phrase for its hundred; for example, i = 250 gives char
            // 16 of "chapter one, page 2", which is 'e'.
            text[i] = (byte) ("chapter one, page " + (i / 100)).charAt(i % 18);
        }
        byte[] noise = new byte[3000];
        new Random(7).nextBytes(noise);
        // NO_COMPRESSION with SYNC_FLUSH writes the random bytes as stored blocks before the level
        // is raised.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        deflater.setInput(noise);
        while (!deflater.needsInput()) {
            packed.write(buf, 0, deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
        }
        // The new level applies from the next deflate call, so the text goes into compressed
        // blocks of the same stream.
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(text);
        deflater.finish();
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        byte[] all = new byte[noise.length + text.length];
        System.arraycopy(noise, 0, all, 0, noise.length);
        System.arraycopy(text, 0, all, noise.length, text.length);
        assertArrayEquals(all, inflate(packed.toByteArray(), all.length));
    }

    @Test
    public void corruptStreamIsAnIOException() {
        // A zlib header followed by data the inflater has to reject.
        byte[] packed = new byte[] {0x78, (byte) 0x9c, (byte) 0xff, (byte) 0xff, 0x12, 0x34};
        try {
            inflate(packed, 0);
            fail("corrupt data inflated");
        } catch (IOException e) {
            // -3 is zlib's data error code, reported in the IOException message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("zip error: -3"));
        }
    }
}
