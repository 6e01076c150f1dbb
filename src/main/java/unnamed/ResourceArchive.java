/*
 * Reads numbered strings from an indexed archive, either a classpath resource or, when the path
 * starts with "RMS", a byte array from RecordStorage. The archive opens with a little-endian
 * count, then count+1 little-endian offsets. String n spans the bytes between offsets n and n+1
 * and is decoded as 16-bit little-endian chars. Stream reads move forward by skipping. A request
 * behind the tracked position reopens the resource from the start.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceArchive
{
	private InputStream stream;
	private String resourcePath;
	private byte[] cachedData;
	private int[] offsets;
	private int count;
	// 连接流偏移量
	private long position = 0L;

	public ResourceArchive(String path) {
		resourcePath = path;
		count = readInt(readBytes(0L, 4));
		// + binds tighter than <<, so this reads (count+1)*4 bytes. Example: count 3 reads 16
		// bytes, giving 4 offsets.
		offsets = toIntArray(readBytes(4L, count + 1 << 2));
	}

	public final String getString(int num) {
		if (num >= count) {
			return "";
		}

		// The offsets are absolute positions in the archive, including the header bytes.
		return bytesToString(readBytes(offsets[num], offsets[(num + 1)] - offsets[num]));
	}

	private byte[] readBytes(long index, int length) {
		// 路径以RMS开头则数据存放在RMS
		if (resourcePath != null)
		{
			if (resourcePath.startsWith("RMS"))
				return readRmsBytes((int) index, length);
			else
				return readStreamBytes(index, length);
		}

		return null;
	}

	private byte[] readRmsBytes(int index, int length) {
		if (cachedData == null) {
			cachedData = RecordStorage.loadGridUrls();
		}

		if (cachedData != null) {
			byte[] buff = new byte[length];
			try
			{
				// A copy that fails is swallowed, and the zero-filled buffer of the requested
				// length is returned.
				System.arraycopy(cachedData, index, buff, 0, length);
			} catch (Exception e) {
			}
			return buff;
		}

		return null;
	}

	// 位置在当前流位置之前时重新打开资源流
	private byte[] readStreamBytes(long position, int lenght) {
		byte[] data = null;
		if (resourcePath != null) {
			if (stream == null) {
				try {
					stream = getClass().getResourceAsStream(this.resourcePath);
					this.position = 0L;
				}
				catch (Exception e) {
				}
			}
			if (position < this.position) {
				try {
					stream.close();
					stream = null;
				}
				catch (Exception e) {
				}
				try {
					stream = getClass().getResourceAsStream(this.resourcePath);
					this.position = 0L;
				}
				catch (Exception e) {
				}
			}try {
				// Example: tracked position 40 and target 100 skip 60 bytes. When skip returns 0,
				// one byte is read instead, and end of stream stops the loop.
				long left = position - this.position;
				while (left > 0) {
					long n = stream.skip(left);
					if (n <= 0) {
						if (stream.read() < 0) {
							break;
						}
						n = 1;
					}
					left -= n;
				}
				// If the stream ended early, only the bytes actually skipped are recorded.
				this.position = position - (left > 0 ? left : 0);
				int offset = 0;
				data = new byte[lenght];
				int read;
				for (; offset < lenght; offset += read) {
					// Reads in chunks of at most 1024 bytes. A short stream leaves the rest of
					// data zero.
					if (lenght - offset <= 1024)
						read = stream.read(data, offset, lenght - offset);
					else
						read = stream.read(data, offset, 1024);
					if (read == -1) {
						break;
					}
				}
				this.position += offset;
			} catch (Exception e) {
			}
		}
		return data;
	}

	public final void close() {
		if (cachedData != null) {
			cachedData = null;
		}
		if (stream != null)
			try {
				stream.close();
				stream = null;
			}
			catch (Exception e) {
			}
	}

	public static int[] toIntArray(byte[] data) {
		if (data == null) {
			return null;
		}

		if (data.length < 4) {
			return null;
		}

		// 将data值每4个字节拼成32位整数
		byte[] buff = new byte[4];
		int[] values = new int[data.length / 4];

		int pos = 0;
		for (int index = 0; index < values.length; index++)
		{
			System.arraycopy(data, pos, buff, 0, 4);
			pos += 4;
			values[index] = readInt(buff);
		}

		return values;
	}

	/**
	 * Little-endian. Example: bytes 0x10,0,0,0 give 16. The unmasked top byte keeps the sign.
	 */
	public static int readInt(byte[] data) {
		int num = (data[3] << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0]
				& 0xFF);

		return num;
	}

	public static byte[] writeInt(int num) {
		byte[] bytes = { (byte) num, (byte) (num >> 8 & 0xFF),
				(byte) (num >> 16 & 0xFF), (byte) (num >> 24) };

		return bytes;
	}

	public static String bytesToString(byte[] dateBytes) {
		String str = new String(bytesToChars(dateBytes));
		return str;
	}

	// 将data里的byte值同时与0xff，
	// 提取为2个长度的buff的char值
	// 组成char值
	public static char[] bytesToChars(byte[] data) {
		char[] buff = new char[data.length / 2];
		int index = 0;
		for (int i = 0; i < buff.length; i++)
		{
			// The low byte comes first. An odd trailing byte is ignored.
			buff[i] = (char) ((data[(index + 1)] & 0xFF) * 256 + (data[index] & 0xFF));
			// 段落分隔符转换为换行符
			if (buff[i] == 8233) {
				buff[i] = '\n';
			}
			index += 2;
		}
		return buff;
	}
}
