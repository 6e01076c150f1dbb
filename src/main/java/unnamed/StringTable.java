/*
 * Reads indexed strings from a binary table: a little-endian count, then count+1 little-endian
 * byte offsets from the start of the data, then two-byte little-endian characters. A path starting
 * with RMS takes the whole table from Storage.loadBytes and slices it. Any other path reads a
 * class resource through one forward-moving stream, which is reopened when a read goes back. The
 * constructor reads the header, getString reads strings on demand, and close drops both sources so
 * the next read loads them again.
 */
package unnamed;

import java.io.InputStream;

public final class StringTable {
	private String path;
    private int count;
    private int[] offsets;
    /**
     * Byte position of stream, which readStream uses to decide how far to skip or whether to
     * reopen.
     */
    private long streamPos = 0;
    private byte[] data;
    private InputStream stream;
    
    public StringTable(String path) {
    	this.path = path;
    	
        count = StringTable.readInt(readBytes(0, 4));
        // For count 2 this reads 12 bytes from position 4, giving three offsets; string i spans
        // offsets[i] to offsets[i+1].
        offsets = StringTable.toIntArray(readBytes(4, 4 * (count + 1)));
    }
    
    public final String getString(int index) {
        // Indexes at or past count give an empty string.
        if (index < count) {
            return StringTable.bytesToString(readBytes(offsets[index], offsets[index + 1] - offsets[index]));
        }
        return "";
    }
    
    private byte[] readBytes(long pos, int len) {
    	if (path != null) {
	    	// Only the path prefix is checked; the path itself is not passed to Storage.loadBytes.
	    	if (path.startsWith("RMS"))
	    		return readCached((int)pos, len);
	    	else
	    		return readStream(pos, len);
    	}
    	
    	return null;
    }
    
    private byte[] readCached(int offset, int length) {
    	if (data == null) {
    		data = Storage.loadBytes();
    	}
    	
    	if (data != null) {
    		byte[] bytes = new byte[length];
    		try {
    			// arraycopy checks bounds before copying, so a range past the end of data returns
    			// the new array still all zeros.
    			System.arraycopy(data, offset, bytes, 0, length);
    		} catch (Exception ex) {
    		}
    		return bytes;
    	}
    	return null;
    }

    private byte[] readStream(long pos, int len) {
    	byte[] bytes = null;
        if (path != null) {
        	if (stream == null) {
        		try {
        			stream = (this.getClass()).getResourceAsStream(path);
        			streamPos = 0;
        		} catch (Exception ex) {
        		}
        	}
        	
        	//if trying to read to a position that has been passed; open a new stream for it
        	if (pos < streamPos) {
        		try {
        			stream.close();
        			stream = null;
        		} catch (Exception ex) {
        		}
        		try {
        			stream = (this.getClass()).getResourceAsStream(path);
        			streamPos = 0;
        		} catch (Exception ex) {
        		}
        	}
        	
        	try {
        		while (streamPos < pos) {
        			// skip may move fewer bytes or none. On none, a single read advances one byte,
        			// and end of stream stops the loop with streamPos short of pos.
        			long skipped = stream.skip(pos-streamPos);
        			if (skipped <= 0) {
        				if (stream.read() == -1)
        					break;
        				skipped = 1;
        			}
        			streamPos += skipped;
        		}
        	
        		int bufferLen = 1024;
        		int read = 0;
        		bytes = new byte[len];
	            while (read < len) {
	            	// Reads in chunks of at most 1024 bytes. If the stream ends early, the tail of
	            	// bytes stays zero and streamPos advances only by what was read.
	            	int toBeRead = (len - read <= bufferLen) ? (len - read) : bufferLen;
	                int actualRead = stream.read(bytes, read, toBeRead);
	                if (actualRead == -1)
	                	break;
	                read += actualRead;
	            }
	            streamPos += read;
        	}  catch (Exception ex) {
        	}
        }
    	return bytes;
    }
    
    public final void close() {
    	data = null;
    	if (stream != null) {
    		try {
    			stream.close();
    			stream = null;
    		} catch (Exception ex) {
    		}
    	}
    }

    public static int[] toIntArray(byte[] source) {
        // Bytes beyond a multiple of four are ignored, and fewer than four bytes give null.
        if (source == null || source.length < 4)
        	return null;
        int pos = 0;
        byte[] intBytes = new byte[4];
        int[] sarray = new int[source.length / 4];
        for (int i = 0; i < sarray.length; i++) {
            System.arraycopy(source, pos, intBytes, 0, 4);
            pos += 4;
            sarray[i] = readInt(intBytes);
        }
        return sarray;
    }

    public static int readInt(byte[] v) {
        // Little-endian, so bytes {0x10, 0x01, 0, 0} give 0x0110 = 272. Only v[3] is left
        // unmasked, so it alone sets the sign.
        int i = (v[3] << 24);
        i |= (v[2] & 0xff) << 16;
        i |= (v[1] & 0xff) << 8;
        i |= (v[0] & 0xff);
        return i;
    }
    
    public static byte[] intToBytes(int x) {
        // Inverse of readInt: the low byte goes first.
        byte[] v = new byte[4];
        v[0] = (byte)x;
        v[1] = (byte)((x >> 8) & 0xff);
        v[2] = (byte)((x >> 16) & 0xff);
        v[3] = (byte)(x >> 24);
        return v;
    }

    public static String bytesToString(final byte[] bytes) {
        return new String(bytesToChars(bytes));
    }

    public static char[] bytesToChars(final byte[] bytes) {
        // Each byte pair is one character, low byte first, so {0x41, 0x00} gives 'A'. An odd last
        // byte is dropped, and U+2029 becomes '\n'.
        final char[] ca = new char[bytes.length / 2];
        for (int it = 0, i = 0; i < ca.length; it += 2, ++i) {
            ca[i] = (char)(((bytes[it + 1] & 0xff) << 8) + (bytes[it] & 0xff));
            if (ca[i] == '\u2029') {
                ca[i] = '\n';
            }
        }
        return ca;
    }
}
