/*
 * Computes an Adler-32 checksum over a range of bytes read one at a time from a TextBuffer,
 * carrying on from an earlier result. The running value packs two sums: the low 16 bits hold s1, a
 * running byte total, and the next 16 bits hold s2, a running total of s1. Bytes are taken in
 * blocks of at most 5552, summed sixteen per pass, and each block ends with both sums reduced
 * modulo 65521.
 */
package unnamed;

final class Adler32 {

    /**
     * Pass 1 as pre to start a new checksum, or an earlier return value to extend one. A null buf
     * gives 1, and a length of 0 or less returns pre's two sums unchanged. Example: pre 1 and the
     * single byte 0x61 give s1 = 98 and s2 = 98, so the result is 0x00620062.
     */
    static long update(long pre, TextBuffer buf, int offset, int length) {
        if (buf == null) {
            return 1L;
        } else {
            long s1 = pre & 65535L;
            long s2 = pre >> 16 & 65535L;
            while (length > 0) {
                int chunk = length < 5552 ? length : 5552;
                for (length -= chunk; chunk >= 16; chunk -= 16) {
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                    s1 += ((long) buf.byteAt(offset++) & 255L);
                    s2 += s1;
                }
                if (chunk != 0) {
                    do {
                        s1 += ((long) buf.byteAt(offset++) & 255L);
                        s2 += s1;
                    } while (--chunk != 0);
                }
                s1 %= 65521L;
                s2 %= 65521L;
            }
            return s2 << 16 | s1;
        }
    }
}
