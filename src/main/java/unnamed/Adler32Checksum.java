/*
 * Computes an Adler-32 checksum over len bytes of a ChunkedByteArray starting at offset,
 * continuing from a previous checksum value and reading bytes one at a time through getByte.
 */
package unnamed;

// Adler32校验值类
final class Adler32Checksum {

    //计算校验
    static long checksum(long adler, ChunkedByteArray buf, int offset, int len) {
        // A null buffer yields 1, the Adler-32 starting value, whatever adler was passed in.
        if (buf == null) { return 1L; }

        long s2;//高16位
        long s1;//低16位

        // 低16位,高16位
        s1 = adler & 0xffff;
        // The running value packs s2 in the upper 16 bits and s1 in the lower, so both are
        // unpacked before summing.
        s2 = (adler >> 16) & 0xffff;
        int c;
        while (len > 0) {
            // Up to 5552 bytes, the standard Adler-32 block bound, are summed before reducing
            // modulo 65521; unrolled 16-byte steps and a byte-by-byte tail cover each block.
            c = len < 5552 ? len : 5552;//取小值为内层循环次数
            len -= c;
            while (c >= 16) {
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                c -= 16;
            }
            if (c != 0) {
                do {
                    s1 += (buf.getByte(offset++) & 0xff); s2 += s1;
                } while (--c != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16| s1);

    }

}
