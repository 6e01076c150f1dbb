/*
 * Computes an MD5 digest of the string given at construction. compute() pads the UTF-8 bytes into
 * 64-byte blocks and runs four rounds of sixteen steps over each block, adding each block's result
 * into the running state. It then stores the state as 32 hex digits, low byte of each word first,
 * which getResult() returns; before compute() runs, getResult() gives null.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A one-way digest of a string (MD5 over its UTF-8 bytes), given as 32 lowercase hex digits.
 * Used for the password sent at login and registration and for the URL signature.
 */
public final class Credentials {
    /**
     * Rotation per step: i >> 4 picks the round's row of four and i & 3 the column, so step 21
     * reads index 4 + 1 = 5, which is 9.
     */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    private final String input;
    private String result;

    public Credentials(String input) {
        this.input = input;
    }

    public final void compute() throws UnsupportedEncodingException {
        byte[] data = this.input.getBytes("UTF-8");
        // Room for the data, the 0x80 marker and the 8 length bytes: 55 bytes give 63 / 64 + 1 = 1
        // block, and 56 bytes give 64 / 64 + 1 = 2.
        int blocks = (data.length + 8) / 64 + 1;
        byte[] msg = new byte[blocks * 64];
        System.arraycopy(data, 0, msg, 0, data.length);
        msg[data.length] = (byte) 0x80;
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++) {
            // The bit length goes little-endian into the block's last 8 bytes; the bytes between
            // the marker and the length stay zero.
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] w = new int[16];
        for (int block = 0; block < blocks; block++) {
            for (int i = 0; i < 16; i++) {
                int p = block * 64 + i * 4;
                // Each block is read as sixteen little-endian 32-bit words.
                w[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                // the sine table: floor(abs(sin(i + 1)) * 2^32)
                int k = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
                int s = SHIFTS[(i >> 4) * 4 + (i & 3)];
                int t = a + f + k + w[g];
                a = d;
                d = c;
                c = b;
                // A left rotation of t by s bits; the unsigned shift keeps the sign bit from
                // filling in.
                b = b + (t << s | t >>> (32 - s));
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        // Each word is written low byte first, two hex digits per byte, which gives 32 characters.
        StringBuffer hex = new StringBuffer(32);
        int[] words = {a0, b0, c0, d0};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int v = (words[i] >>> (8 * j)) & 0xff;
                hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
            }
        }
        this.result = hex.toString();
    }

    public final String getResult() {
        return this.result;
    }
}
