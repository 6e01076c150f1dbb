/*
 * Reads a text file for paging. handleEvent opens the file, picks an encoding from a byte-order
 * mark or by sniffing the first bytes, and decodes the first 20480-byte block. getItemAt then
 * serves pages by byte offset from a two-slot cache of decoded chunks, refilled through
 * loadChunkSafe, loadChunk and decodeChunk. Chunk offsets are file byte positions, so indexOfChars
 * and appendPageText convert chars back to bytes using the sizes the decoder implies. Bookmarks
 * are kept in one record as tab-delimited text, and setPosition scans the whole file for headings
 * while the writing flag holds off chunk loads.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

/**
 * 文本内容浏览器
 *
 */
public final class TextBook implements PageView
{

	/** 欲显示的txt文件的大小 **/
	private int fileSize;

	/** 保存起来的分批解码的char[]字符串 **/
	private TextBuffer[] chunks;

	/** 读取txt文件内容的文件流 **/
	private FileStore reader;

	/** 章节或者书签数据 **/
	private LabelEntry[] chapters;

	/**
	 * LabelEntry bookmarks in insertion order, rebuilt from the saved record by loadBookmarks;
	 * null until a record is loaded or a bookmark is added.
	 */
	private Vector bookmarks;

	/**
	 * Encoding code shared by every instance: 8 is UTF-8, 16 and 15 are the two UTF-16 byte orders
	 * chosen in handleEvent, and 4 is GB text decoded through encodingName; indexOfChars and
	 * appendPageText size chars from it.
	 */
	public static int encoding;

	/**
	 * Supplies the file path in label and the bookmark record id in start, which saveBookmarks
	 * updates.
	 */
	private BookmarkEntry bookInfo;

	/** 显示在页脚的，当前文本的名称 **/
	private String bookName;

	/** 忙碌状态标识 **/
	private volatile boolean loading, writing;

	/** 自动找章节的时候涉及到的相关配置 **/
	private byte chapterScanState = 0;

	/**
	 * Hit counts parallel to chapterMarkers; findChapters fixes on a marker once its count passes
	 * 8.
	 */
	private int[] chapterHits = {0,0,0,0,0,0};
	private char[] chapterMarkers = {'章','回','卷','节','集','部'};

	private int markerIndex;

	public TextBook()
	{
		// Runs charset detection so encodingName is set before any GB block is decoded.
		detectEncoding();

		chunks = new TextBuffer[2];
		chunks[0] = new TextBuffer();
		chunks[1] = new TextBuffer();

	}

	private static String cachedEncoding = null;

	private static String encodingName = "";

	/**
	 * Tries the candidate charset names in order and keeps the first under which the check string
	 * encodes to the expected bytes; if none matches, the last candidate, the platform encoding
	 * property, stays set. The result is cached, so later calls only copy it back into
	 * encodingName.
	 */
	public static String detectEncoding() {
		String check = "掌富";
		if (cachedEncoding == null && encodingName.length() <= 1) {
			String[] encodings = {"GB2312", "GBK", "gb2312", "gbk", "Big5", "BIG5",
	                System.getProperty("microedition.encoding")};


			byte[] expected = {(byte)0xd5, (byte)0xc6, (byte)0xb8, (byte)0xbb};
			for (int i = 0; i < encodings.length; ++i) {
				encodingName = encodings[i];
				if (matchesEncoding(check, expected)) {
					break;
				}
			}
			cachedEncoding = encodingName;
			return cachedEncoding;
		}
		encodingName = cachedEncoding;
		return encodingName;
	}

	/**
	 * Encodes the reference with the current encodingName and compares it byte by byte; an
	 * unsupported charset or any other exception counts as no match.
	 */
	private static boolean matchesEncoding(String ref, byte[] expected) {
		try {
			byte[] bytes = ref.getBytes(encodingName);
			boolean output = true;
			for (int j = 0; j < bytes.length; ++j) {
				if (bytes[j] != expected[j]) {
					output = false;
					break;
				}
			}

			return output;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/** 初始化文件大小，章节信息，打开文件流 **/
	public final boolean handleEvent(BookmarkEntry item) throws Exception
	{
		bookInfo = item;
		reader = new FileStore(bookInfo.label, 1);
		// The display name is the part of the path after its last '/'.
		bookName = bookInfo.label.substring(bookInfo.label.lastIndexOf("/".charAt(0)) + 1);
		fileSize = (int)reader.fileSize;

		loadBookmarks();

		// The first block is 20480 bytes, the size every later chunk load uses; it feeds both
		// encoding sniffing and the first cached chunk.
		byte[] bytes = reader.readBytes(0, 20480),
				tmp = null;

		// UTF-8 BOM
		if (bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf) {
			encoding = 8;
		}

		// UTF-16 2 Byte Unicode (Big Endian)
		else if (bytes[0] == (byte)0xfe && bytes[1] == (byte)0xff) {
			encoding = 16;
		}

		// UTF-16 2 Byte Unicode   (Little Endian)
		else if (bytes[0] == (byte)0xff && bytes[1] == (byte)0xfe) {
			encoding = 15;
		} else {
			// Without a byte-order mark only the first 20 bytes are examined: first as GB text,
			// then as UTF-8 lead bytes, then as UTF-16 in either byte order.
			tmp = new byte[20];
			System.arraycopy(bytes, 0, tmp, 0, tmp.length);
			if (isReadable(tmp, 0, tmp.length - 1))
			{
				// GBK
				encoding = 4;
			}
			else
			{
				// 0xxx xxxx
		        // 110x xxxx 10xx xxxx
		        // 1110 xxxx 10xx xxxx 10xx xxxx
		        // 1111 0xxx 10xx xxxx 10xx xxxx 10xx xxxx
		        // 1111 10xx 10xx xxxx 10xx xxxx 10xx xxxx 10xx xxxx
		        // 1111 110x 10xx xxxx 10xx xxxx 10xx xxxx 10xx xxxx 10xx xxxx

				boolean isUTF8 = false;
				// Only lead bytes are inspected; each jumps over the length of its sequence, and
				// the skipped bytes are not looked at. Example: 41 E4 B8 AD passes as one ASCII
				// byte and one three-byte lead, while a leading 80 fails at once.
				for (int i = 0; i < tmp.length - 1;)
				{
					if ((tmp[i] & 0x80) == 0x00)
					{
						isUTF8 = true;
						i ++;
					}
					else if ((tmp[i] & 0xE0) == 0xC0)
					{
						i += 2;
						isUTF8 = true;
					}
					else if ((tmp[i] & 0xF0) == 0xE0)
					{
						i += 3;
						isUTF8 = true;
					}
					else if ((tmp[i] & 0xF8) == 0xF0)
					{
						i += 4;
						isUTF8 = true;
					}
					else if ((tmp[i] & 0xFC) == 0xF8)
					{
						i += 5;
						isUTF8 = true;
					}
					else if ((tmp[i] & 0xFE) == 0xFC)
					{
						i += 6;
						isUTF8 = true;
					}
					else
					{
						isUTF8 = false;
						break;
					}
				}

				if (isUTF8)
				{
					encoding = 8;
				}
				else
				{
					// guessLittleEndian reads pairs high byte first, so its 0 selects 16 and its 1
					// selects 15; -1 defers to guessBigEndian, whose 0 selects 15 and anything
					// else 16.
					byte u16 = guessLittleEndian(tmp);

					if (u16 == 0)
					{
						encoding = 16;
					}
					else if (u16 == 1)
					{
						encoding = 15;
					}
					else
					{
						u16 = guessBigEndian(tmp);

						if (u16 == 0)
						{
							encoding = 15;
						}
						else
						{
							encoding = 16;
						}
					}
				}
			}

		}

		// Decodes the block already read as the chunk starting at byte 0.
		chunks[0] = decodeChunk(bytes, encoding, 0);


		chapters = new LabelEntry[1];
		// A single placeholder chapter at offset 0 stands until setPosition finds headings.
		chapters[0] = new LabelEntry(0, "第一章", 0);



		return false;
	}

	private void loadBookmarks()
	{
		// BookmarkEntry layout per bookmark: a tab, two chars for each of the two ints (high 16 bits
		// first), the label, then a tab. For example, 70000 is stored as chars 0x0001 and 0x1170.
		// Text before the first tab is ignored.
		String record = RecordStorage.readRecord("bookmark", bookInfo.start);

		// A missing record leaves bookmarks as they were; otherwise the list is rebuilt from
		// scratch.
		if (record != null)
		{
			char[] content = record.toCharArray();

			bookmarks = new Vector();

			for (int i = 0; i < content.length; i++)
			{
				if (content[i] == '\t')
				{
					int random = ((content[i + 1] & 0xffff) << 16) + content[i + 2];
					int index = ((content[i + 3] & 0xffff) << 16) + content[i + 4];
					int s = i + 5;

					// Skips the four number chars; the loop stops on the closing tab, which the
					// for-loop increment steps over.
					i += 5;
					while (content[i] != '\t')
					{
						i++;
					}

					LabelEntry e = new LabelEntry(random, new String(content, s, i - s), index);

					bookmarks.addElement(e);
				}
			}
		}
	}

	private void saveBookmarks(String content)
	{
		// writeRecord returns the record id, which may change, so it is stored for the next read.
		bookInfo.start = RecordStorage.writeRecord("bookmark", content, bookInfo.start);
	}

	public final LabelEntry[] getColumns()
	{
		if (bookmarks != null && bookmarks.size() > 0)
		{
			LabelEntry[] documents = new LabelEntry[bookmarks.size()];
			for (int i = 0; i < documents.length; i++)
			{
				// Filled in reverse, so the latest bookmark comes first; null is returned when
				// there are none.
				documents[i] = (LabelEntry)bookmarks.elementAt(documents.length - i - 1);
			}


			return documents;
		}

		return null;
	}

	/** 按照编码把读取的字节解码成为字符块 **/
	private TextBuffer decodeChunk(byte[] bytes, int encoding, int pos)
	{
		// The returned chunk's start is the file offset of its first decoded byte and its length
		// is the offset just past the last byte consumed, which can pass pos plus the block size
		// when a split char is finished from the file.
		int start = 0, end = bytes.length - 1;

		StringBuffer sb = new StringBuffer();

		TextBuffer chunk = new TextBuffer();


		String result = null;

		if (encoding == 15)
		{
			// Ignore the last single tailing byte
			for (int i = 0 ; i < end; i += 2)
			{
				sb.append((char) ((bytes[i + 1] & 0xff) << 8 | (bytes[i ] & 0xff)));
			}

			// The odd trailing byte that produced no char is still counted; example: 5 bytes at
			// pos 0 give 2 chars and length 5.
			chunk.length = pos + bytes.length;
			chunk.start = pos;
		}
		else if (encoding == 16)
		{
			// Ignore the last single tailing byte
			for (int i = 0 ; i < end; i += 2)
			{
				sb.append((char) ((bytes[i ] & 0xff) << 8 | (bytes[i + 1] & 0xff)));
			}

			chunk.length = pos + bytes.length;
			chunk.start = pos;
		}
		else if (encoding != 8)
		{
			byte[] addition;

			// A GB block can be cut inside a two-byte char at either edge; each edge up to its
			// nearest line break is checked with isReadable, and an edge that fails loses one
			// byte.
			int headOffset = 0 , tailOffset = 0;
			int counter;
			// Looks for a '\n' byte directly followed by '\r'; without one counter ends at the
			// last index and the whole block is checked.
			for (counter = 0; counter < end; counter ++)
			{
				if (bytes[counter] == '\n' && bytes[counter + 1] == '\r')
				{
					break;
				}
			}
			// 判断开头到第一个换行回车符号之前的GBK编码是否正确
			if (!isReadable(bytes, 0, counter - 1))
			{
				headOffset = 1;
			}
			for (counter = end; counter > 0; counter --)
			{
				if (bytes[counter] == '\r' && bytes[counter - 1] == '\n')
				{
					break;
				}
			}

			// 判断结尾最后一个回车换行符之后的GBK编码是否正确
			if (!isReadable(bytes, counter, end))
			{
				tailOffset = 1;
			}

			try
			{
				result = new String(bytes, headOffset, bytes.length - headOffset - tailOffset, encodingName);
				// The dropped last byte is joined with the next file byte and decoded as one char.
				// Example: a 20480-byte block at pos 0 decodes bytes 0 to 20478, then byte 20479
				// with file byte 20480, and the chunk ends at 20481.
				if (tailOffset > 0)
				{
					addition = new byte[2];

					addition[0] = bytes[bytes.length - 1];
					addition[1] = reader.readBytes(pos + bytes.length, tailOffset)[0];

					result += new String(addition, encodingName);
				}
			}
			catch (NullPointerException err)
			{
			}
			catch (Exception err)
			{
				// rethrow throws the checked exception without a throws clause on decodeChunk.
				throw rethrow(new Exception("抱歉，暂时不支持GB编码的txt文件读取。请转换为utf-8或utf-16编码的txt文本。" +  err.toString()));

			}
			// This branch fills chars from the String and returns early, skipping the StringBuffer
			// copy at the end.
			chunk.chars = result.toCharArray();

			chunk.length = pos + bytes.length + tailOffset;
			chunk.start = pos;

			return chunk;
		}
		// utf-8
		else
		{
			// Skip the starting bytes from previews loading that belongs to 2 or 3 bytes unicode
			for (; start < bytes.length; start++)
			{
				// Leading 10xxxxxx bytes finish a char the previous chunk already completed, so
				// they are skipped and chunk.start moves past them.
				if ((bytes[start] & 0xC0) == 0xC0 || (bytes[start] & 0x80) == 0x00)
				{
					break;
				}
			}

			// Rewind from the ending, And add the incomplete bytes into next turn ( 2 , or 3 bytes unicode ) !
			for (; end >= 0 ; end --)
			{
				// Finds the last lead or ASCII byte; the char it starts is decoded separately so a
				// char cut by the block end can be finished.
				if ((bytes[end] & 0xC0) == 0xC0 || (bytes[end] & 0x80) == 0x00)
				{
					break;
				}
			}

			// Length in bytes of the last char, from its lead byte
			int tailing = 1;

			if ((bytes[end] & 0x80) == 0x00)
			{
				tailing = 1;
			}
			else if ((bytes[end] & 0xE0) == 0xC0)
			{
				tailing = 2;
			}
			else if ((bytes[end] & 0xF0) == 0xE0)
			{
				tailing = 3;
			}
			else if ((bytes[end] & 0xF8) == 0xF0)
			{
				tailing = 4;
			}
			else if ((bytes[end] & 0xFC) == 0xF8)
			{
				tailing = 5;
			}
			else
			{
				tailing = 6;
			}

			decodeBytes(bytes, start, end - start, sb);

			// Decode the last char, reading its missing bytes from the file
			if (tailing > 0)
			{

				byte[] buffer = new byte[tailing];

				// Count of the last char's bytes that are not in this block
				tailing -= bytes.length - end;
				// tailing is now the count of bytes still missing. Example: a 20480-byte block
				// whose last lead byte at index 20479 starts a three-byte char leaves 2 missing,
				// read from pos+20480, and the chunk ends at pos+20482.
				int j = 0;

				for (int k =  end; k < bytes.length; k ++)
				{
					buffer[j++] = bytes[k];
				}

				// Read it from file should be the last minute choice .
				if (tailing > 0)
				{
					byte[] fetch = reader.readBytes(pos + bytes.length, tailing);
					System.arraycopy(fetch, 0, buffer, j, tailing);
				}
				decodeBytes(buffer, 0, buffer.length, sb);
			}

			chunk.length = pos + bytes.length + tailing;
			// Excluding the skipped head bytes keeps appendPageText's byte count aligned with the
			// first decoded char.
			chunk.start = pos + start;
		}


		chunk.chars = new char[sb.length()];

		sb.getChars(0, chunk.chars.length, chunk.chars, 0);

		return chunk;
	}

	/**
	 * One- to three-byte sequences become one char, longer ones two placeholder chars, any other
	 * byte '?'. The placeholders make indexOfChars re-count the original length: four bytes give
	 * 2+2, five give 2+3, six give 3+3, and '?' counts as its single byte.
	 */
	private static void decodeBytes(byte[] bytes, int start, int length, StringBuffer out)
	{
		for (int count = start, end = start + length; count < end ; count ++)
		{
			char temp = '?';
			if ((bytes[count] & 0x80) == 0x00)
			{
				temp = (char) bytes[count];

			}
			// From 0x80 to 0x07FF
			else if ((bytes[count] & 0xE0) == 0xC0)
			{
				// Example: C3 A9 gives 3<<6 | 0x29 = 0xE9.
				temp = (char) ((bytes[count] & 0x1F) << 6 | (bytes[count + 1] & 0x3F));
				count += 1;
			}
			// Form 0x0800 to higher
			else if ((bytes[count] & 0xF0) == 0xE0)
			{
				// Example: E4 B8 AD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
				temp = (char) ((bytes[count] & 0x0F) << 12 | ((bytes[count + 1] & 0x3F) << 6) | (bytes[count + 2] & 0x3F));
				count += 2;
			}
			// From 0x10000 to higher, written as two placeholder chars
			else if ((bytes[count] & 0xF8) == 0xF0)
			{
				temp = '\u07b4';
				out.append(temp);

				count += 3;

				temp = '\u07b4';
			}
			// from h200000 to higher
			else if ((bytes[count] & 0xFC) == 0xF8)
			{
				int code = 0;

				temp = '\u07b4';
				out.append(temp);

				count += 4;
				temp = '\u0808';
			}
			// from 4000000 to higher
			else if ((bytes[count] & 0xFE) == 0xFC)
			{
				temp = '\u0808';
				out.append(temp);

				count += 5;
				temp = '\u0808';
			}

			out.append(temp);
		}
	}

	public final int getLength()
	{
		return fileSize;
	}


	// 第一级页码对应获取到的目录信息
	public final LabelEntry[] getLines()
	{
		return chapters;
	}


	// 依据给出的char[] , 和开始offset ,  截止offset， 一口气计算出字节数总和来
	public final int indexOfChars(char[] current, int start, int end)
	{

		// Byte length of chars start to end-1 under the current encoding, using the same sizes
		// appendPageText steps by. Example: "a中" is 4 bytes in UTF-8, 3 in GB and 4 in UTF-16.
		int sum = 0;

		switch (encoding)
		{
			default : sum =  2 * (end - start);
			break;

			case 8 :
				for (int i = start; i < end; i ++)
				{
					if (current[i] <= 0x007F)
					{

						sum += 1;
					}
					else if (current[i] <= 0x07FF)
					{
						sum += 2;
					}
					else
					{
						sum += 3;
					}
				}
			break;

			case 4 :
				for (int i = start; i < end; i ++)
				{
					if (current[i] > 127)
					{
						// Two bytes in GBK
						sum += 2;
					}
					else
					{
						sum += 1;
					}
				}
			break;
		}
		return sum;
	}

	// 基于当前的目录信息来获取给定的index之下的char[]部分到缓冲数组去
	public final TextBuffer2 getItemAt(final int requested, int count)
	{
		// requested and count are file byte offsets. Slot 0 normally holds the lower chunk and
		// slot 1 the higher; a page crossing a chunk edge is built from another, supplying the
		// earlier bytes, and target, the later ones.
		loading = true;


		TextBuffer target = null, another = null;

		TextBuffer2 page = null;

		if (requested < fileSize)
		{
			try
			{
				page = new TextBuffer2();

				// 两边同时读， 两边同时缓存起来加快翻页速度，return始终取同时读入的字部分
				if (requested < chunks[0].start)
				{
					chunks[1] = chunks[0];

					if (requested + count <= chunks[0].start)
					{
						if (requested >= chunks[0].start - 20480)
						{
							chunks[0] = loadChunkSafe(chunks[0].start - 20480, 20480);
						}
						else
						{
							chunks[0] = loadChunkSafe(requested, 20480);
						}

						target = chunks[0];
					}
					// 读2次合并起来
					else
					{
						target = chunks[0];
						chunks[0] = loadChunkSafe(chunks[0].start - 20480, 20480);
						another = chunks[0];
					}
				}
				else if (requested < chunks[0].length)
				{
					if (requested + count <= (chunks[0].length))
					{
						target = chunks[0];
					}
					// 读左右2块
					else
					{
						another = chunks[0];


						// When slot 1 already begins where slot 0 ends it is reused instead of
						// read again.
						if (chunks[0].length != chunks[1].start)
						{
							chunks[1] = loadChunkSafe(chunks[0].length, 20480);
						}
						target = chunks[1];
					}
				}
				else if (requested < chunks[1].start)
				{
					// Page in the gap between the two cached chunks; only slot 0 is replaced.
					if (requested + count <= chunks[1].start)
					{
						if (requested >= chunks[1].start - 20480)
						{
							chunks[0] = loadChunkSafe(chunks[1].start - 20480, 20480);
						}
						else
						{
							chunks[0] = loadChunkSafe(requested, 20480);
						}

						target = chunks[0];
					}
					else
					{
						target = chunks[1];
						chunks[0] = loadChunkSafe(chunks[1].start - 20480, 20480);
						another = chunks[0];
					}
				}
				else
				{
					// Page at or past the upper chunk's start: slot 1 slides forward when the page
					// spills past its end or lies beyond it.
					if (requested < chunks[1].length)
					{
						if (requested + count > chunks[1].length)
						{
							chunks[0] = chunks[1];
							another = chunks[0];

							chunks[1] = loadChunkSafe(chunks[0].length, 20480);
						}
					}

					else
					{
						chunks[0] = chunks[1];
						if (requested + count <= chunks[1].length + 20480)
						{
							chunks[1] = loadChunkSafe(chunks[1].length, 20480);
						}
						else
						{
							chunks[1] = loadChunkSafe(requested, 20480);
						}

					}

					target = chunks[1];
				}


				StringBuffer buffer = new StringBuffer();

				if (another != null)
				{
					// page.count is the byte offset where the text really starts, rounded up to a
					// char boundary by appendPageText.
					page.count = appendPageText(requested, another.length - requested, another , buffer);

					appendPageText(target.start, requested + count - target.start, target, buffer);

				}
				else
				{
					page.count = appendPageText(requested, count, target, buffer);
				}

				page.chars = new char[buffer.length()];
				buffer.getChars(0, buffer.length(), page.chars, 0);

			}
			catch (Exception err)
			{
				// Errors are printed and no page is returned.
				System.out.println("getnewpage error:" + err.toString());
				page = null;
			}
		}

		// Cleared on every path, including errors; setPosition checks it before prompting.
		loading = false;

		return page;
	}

	// 确认电子书不再处于写入状态后去读取数据
	private TextBuffer loadChunkSafe(int start, int count)
		throws InterruptedException
	{
		// Holds the monitor while polling every 300 ms, so a load waits for a running chapter
		// scan; every caller here passes 20480, the size loaded.
		synchronized (this)
		{
			while (writing)
			{
				Thread.sleep(300);
			}

			return loadChunk(start, 20480);
		}
	}
	// 读取对应range的字节数据，然后按当前编码解码成为char[]
	private TextBuffer loadChunk(int start, int count)
	{
		// Offsets under 2048 snap to 0 with the count extended to the same end. Example: start
		// 1000, count 20480 becomes start 0, count 21480. The read is then clamped to the file
		// end.
		if (start < 2048)
		{
			count += start;
			start = 0;
		}

		return ((start + count) > (fileSize))
		   ? decodeChunk(reader.readBytes(start, fileSize - start), encoding, start)
		   : decodeChunk(reader.readBytes(start, count), encoding, start);

	}

	// 把字符块中从offset开始的字符追加到buffer，返回实际开始的字节位置
	private static int appendPageText(final int offset,final int requestedCount, final TextBuffer textChunk, final StringBuffer buffer)
	{
		// Tracks each char's file offset from chunk.start and appends chars whose offset lies in
		// [offset, offset+requestedCount). Example: UTF-8 chunk at 100 holding "a中b", offset 101,
		// count 3: 'a' at 100 is skipped, '中' at 101 appended, 'b' at 104 stops the walk, and 101
		// is returned.
		int requested = offset;
		int reached = textChunk.start;
		int pending = requestedCount+offset ;
		boolean first = true;

		switch (encoding)
		{
			default :
				for (int k = 0; k < textChunk.chars.length; k ++)
				{
					if (reached >= requested)
					{
						if (first)
						{
							first = false;
							requested = reached;
						}
						if (reached>= pending)
						{
							break;
						}
						buffer.append(textChunk.chars[k]);
					}

					reached  += 2;
				}
				break;
			case 8 :
				for (int k = 0; k < textChunk.chars.length; k ++)
				{
					if (reached >= requested)
					{
						if (first)
						{
							first = false;
							requested = reached;
						}
						if (reached>= pending)
						{
							break;
						}
						buffer.append(textChunk.chars[k]);
					}
					if (textChunk.chars[k] <= 0x007F)
					{
						reached  += 1;
					}
					else if (textChunk.chars[k] <= 0x07FF)
					{
						reached += 2;
					}
					else
					{
						reached += 3;
					}

				}
				break;
			case 4 :
				for (int k = 0; k < textChunk.chars.length; k++)
				{
					if (reached >= requested)
					{
						if (first)
						{
							first = false;
							requested = reached;
						}
						if (reached>= pending)
						{
							break;
						}
						buffer.append(textChunk.chars[k]);
					}
					if (textChunk.chars[k] > 127)
					{
						// Two bytes in GBK
						reached += 2;
					}
					else
					{
						// One bytes in GBK
						reached += 1;
					}
				}
				break;
		}

		return requested;
	}

	/** 删除与给定标识(位置和行数)一致的书签，并保存其余的书签 **/
	public final int findText(String last)
	{
		// Removes the bookmark whose id followed by count, as decimal text, equals last, then
		// saves the rest in the layout loadBookmarks reads; the leading "a" falls before the first
		// tab and is ignored on load.
		if (bookmarks != null && bookmarks.size() > 0)
		{
			int dup = -1;
			String signature = "a";

			for (int i = 0; i < bookmarks.size(); i++)
			{
				LabelEntry e = (LabelEntry)bookmarks.elementAt(i);


				if (last.equals("" + e.id + e.count))
				{
					dup = i;
				}
				else
				{
					// The char casts split each int into high and low 16 bits.
					signature = signature + '\t' + (char)(e.id >> 16) + (char)e.id;
					signature = signature + (char)(e.count >> 16) + (char)e.count;
					signature = signature + e.label + '\t';
				}
			}

			if (dup >= 0)
			{
				bookmarks.removeElementAt(dup);
			}

			saveBookmarks(signature);
		}

		return bookInfo.start;
	}

	/** 增加一条该行内容的记录 **/
	public final int indexOfText(String text, int id, int count)
	{
		// Appends the bookmark, rewrites the whole record and reloads it so the in-memory list
		// matches the stored form; returns the record id.
		LabelEntry e = new LabelEntry(id, text, count);

		if (bookmarks == null)
		{
			bookmarks = new Vector();
		}
		bookmarks.addElement(e);

		String signature = "";
		for (int i = 0; i < bookmarks.size(); i++)
		{
			e = (LabelEntry)bookmarks.elementAt(i);

			signature = signature + '\t' + (char)(e.id >> 16) + (char)e.id;
			signature = signature + (char)(e.count >> 16) + (char)e.count;
			signature = signature + e.label + '\t';
		}

		saveBookmarks(signature);
		loadBookmarks();

		return bookInfo.start;
	}
	public final byte[] getPageBytes(int pageId)
	{
		return null;
	}
	public final int getPageCount()
	{
		return 0;
	}

	public final int[][] getLayoutMatrix()
	{
		return null;
	}

	// 文本浏览项目获得开头部分的简介
	public final String getTitle()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("简介：\n");
		// Reads a 50-byte page from offset 1 through the normal cache; a null page leaves just the
		// heading.
		TextBuffer2 intro = getItemAt(1, 50);
		if (intro != null && intro.chars != null)
		{
			sb.append(intro.chars);
		}
		return sb.toString();
	}
	public final void clearSelection()
	{
		chunks[0] = null;
		chunks[1] = null;

		chunks[0] = new TextBuffer();
		chunks[1] = new TextBuffer();
	}
	// 清空该txt的内存信息
	public final void refresh()
	{
		// Zeroing the size first makes getItemAt return null for any non-negative offset during
		// teardown.
		fileSize = 0;
		try
		{
			// Waits for a running chapter scan before closing the stream it reads; an interruption
			// just ends the wait.
			while (writing)
			{
				Thread.sleep(100);
			}
		}
		catch (Exception err)
		{
		}

		if (reader != null)
		{
			reader.close2();
			reader = null;
		}
		chunks = null;
		reader = null;
		chapters = null;
		bookmarks = null;

		chapterScanState = 0;
	}

	public final int getStyle(int index, boolean selected)
	{
		return -1;
	}

	public final String getFooter()
	{
		return bookName;
	}


	public final String getName()
	{
		return " ";
	}

	/** 从GB编码资料检测确定一个新的字节数组是不是可以无误读的GB编码规格 **/
	private boolean isReadable(byte[] bytes, int start, int end)
	{
		// Bytes 10 to 127 are single text bytes; any other byte is joined with the next into a
		// high-first value that must lie in 0xA1A0..0xFE4F. True needs at least one passing unit
		// and no failing pair; running past the array returns the result so far. Example: 00 41
		// gives 0x0041 and fails.
		if (bytes.length == 0)
		{
			return false;
		}

		int current;

		if (end >= bytes.length)
		{
			end = bytes.length - 1;
		}
		boolean hasText = false;

		try
		{
			for (int i = start; i <= end; i ++)
			{
				if ((current = (bytes[i] & 0xff)) >= 10 && current <= 127)
				{
					hasText = true;
				}
				else
				{
					if (i > end)
					{
						return false;
					}

					// 从GB编码判断是否读取无误
					char next = toChar(bytes[i],bytes[i + 1]);

					i ++;
					// A1A0..FE4F
					if (next >= 0xA1A0 && next <= 0xFE4F)
					{
						hasText = true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		catch(Exception e){}

		return hasText;
	}

	/** 提取电子书的章节目录，或者询问是否在后台提取 **/
	public final void setPosition(int c)
	{
		synchronized (this)
		{
			// Makes loadChunkSafe and refresh wait until this method finishes.
			writing = true;
		}

		// c of 0, or debug mode, scans now; with c of 2 and the showFps setting the user is only
		// asked about a background scan.
		if (WinduMIDlet.instance.settings.debugMode || c == 0)
		{
			long t = System.currentTimeMillis();
			int i = 0;
			boolean complete = true;

			Vector temp = new Vector(),
					result = new Vector();

			LinkInfo current;


			// Reuses the cached first chunk when it starts at byte 0, then loads each next block
			// from the previous chunk's end offset until the file size is reached.
			TextBuffer first = chunks[0];
			if (first.start == 0 && first.length > 0)
			{
				i = first.length;

				findChapters(first.chars, first.start, first.chars.length, temp);
			}


			try
			{
				while (i < fileSize)
				{
					TextBuffer content = loadChunk(i, 20480);
					i = content.length;

					findChapters(content.chars, content.start, content.chars.length, temp);
				}
			}
			catch (Exception err)
			{
				// A read error discards every heading found, so a partial list never replaces
				// chapters.
				complete = false;
				temp.removeAllElements();
			}


			// 当前的信息和相邻的下一个项目的大小关系在150都是无意义或者重复的
			for (int j = 0; j < temp.size(); j++)
			{
				// An entry is dropped when its size plus title length is within 150 of the next
				// entry's size; the last entry is always kept.
				if (j != temp.size() - 1)
				{
					current = (LinkInfo)temp.elementAt(j);
					if (Math.abs(current.size + current.name.length() - ((LinkInfo)temp.elementAt(j + 1)).size) <= 150)
					{
						continue;
					}
				}

				result.addElement((LinkInfo)temp.elementAt(j));
			}

			if (result.size() > 0)
			{
				chapters = new LabelEntry[result.size()];

				for (i = 0; i < chapters.length; i ++)
				{
					chapters[i] = new LabelEntry(((LinkInfo)result.elementAt(i)).count, ((LinkInfo)result.elementAt(i)).name, 0);
				}

				chapters[0].id = 0;
			}

			// Prompts only after a complete scan, with no page load running and the media player
			// screen showing.
			if (complete && !loading && WinduMIDlet.instance.canvas.currentScreen() == WinduMIDlet.instance.mediaPlayer)
			{
				WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null,
									   "目录提取完成，是否查看？(可选择“是”或者“选项-操作-查看目录”查看)",
									   new String[][]{ {"是", "BNOKLBKC_SHOW"}, {"否", "BNCL"}  });
			}

			result.removeAllElements();
			temp.removeAllElements();

		}
		else
		{
			if (WinduMIDlet.instance.settings.showFps && c == 2)
			{
				WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null,
									   "是否在后台提取该书的目录？（目录方便您概览和定位，可选择“选项-设置-系统设置-电子书目录提取设置-不提取”可关闭该提示。）",
									   new String[][]{ {"是", "BNOKLBKC_OK"}, {"否", "BNCL"}  });
			}
		}

		// Cleared on both branches, so waiting loads resume even when only the prompt was shown.
		writing = false;
	}

	/**
	 * Reads pairs low byte first, counting ASCII from '\n' up and CJK ideographs or punctuation.
	 * Returns -1 for an empty or odd length or an unrecognized pair, 0 when both kinds occur,
	 * otherwise 0 only if every odd-index byte is zero. Example: 41 00 42 00 gives 0.
	 */
	private byte guessBigEndian(byte[] bytes)
	{
		byte english = 0,
			 chinese =0, friendly = 0;
		int matches;

		char next;
		if (bytes.length != 0 && bytes.length % 2 == 0)
		{
			try
			{
				for (int i = 0; i < bytes.length; i += 2)
				{
					next = (char) (bytes[i] & 0xff);
					next = (char) (next | 		((bytes[i + 1] & 0xff) << 8));

					if (next >= '\n' && next <= 0x007F)
					{
						english ++;
					}
					else if ((next >= 0x4E00 && next <= 0x9FCF)
								|| (next >= 0x3000 && next <= 0x303F))
					{
						chinese ++;
					}
				}

				// Doubled, the recognized pair count must equal the byte count.
				matches = english + chinese;

				if ((matches << 1) != bytes.length)
				{
					return -1;
				}

				if (chinese == 0 || english == 0)
				{
					for (int i = 0; i < bytes.length; i ++)
					{
						if (bytes[i] == 0)
						{
							if (((i + 1) % 2 == 0))
							{
								friendly ++;
							}
						}
					}

					return (friendly == bytes.length / 2) ? 0: (byte)1;
				}
				return 0;
			}
			catch (Exception err)
			{
				err.printStackTrace();
				return -1;
			}
		}
		return -1;
	}


	/**
	 * Same test with pairs read high byte first through toChar, so zeros must sit at even indexes.
	 * Example: 00 41 00 42 gives 0.
	 */
	private byte guessLittleEndian(byte[] bytes)
	{
		byte english = 0,
			 chinese =0, friendly = 0;
		int matches;

		char next;
		if (bytes.length != 0 && bytes.length % 2 == 0)
		{
			try
			{
				for (int i = 0; i < bytes.length; i += 2)
				{
					next = toChar(bytes[i], bytes[i + 1]) ;

					if (next >= '\n' && next <= 0x007F)
					{
						english ++;
					}
					else if ((next >= 0x4E00 && next <= 0x9FCF)
								|| (next >= 0x3000 && next <= 0x303F))
					{
						chinese ++;
					}
				}

				matches = english + chinese;

				if ((matches << 1) != bytes.length)
				{
					return -1;
				}

				if (chinese == 0 || english == 0)
				{
					for (int i = 0; i < bytes.length; i ++)
					{
						if (bytes[i] == 0)
						{
							if ((i + 1) % 2 != 0)
							{
								friendly ++;
							}
						}
					}

					return (friendly == bytes.length / 2) ? 0: (byte)1;
				}
				return 0;
			}
			catch (Exception err)
			{
				err.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	private static char toChar(byte high, byte low)
	{
        return (char) ((high & 0xff) << 8 | (low & 0xff));
	}


	/**
	 * 找到回目对应的大小范围和信息
	 */
	private int  findChapters(char[] bytes, int size, int end, Vector result)
	{
		// size is the chunk's starting byte offset; length adds indexOfChars byte counts between
		// headings, so each hit carries its file offset. Example: a UTF-8 chunk at 20480 with a
		// heading after ten ASCII chars records 20490. Both return paths give -1.
		int length = size, last = 0;

		try
		{
			char prediction;

			for (int i = 0; i < end; i ++)
			{
				if (bytes[i] ==  '第')
				{
					// If the line begins with a space or new line or full-width space, or the block
					// begins with it
					if (i == 0 || bytes[i - 1] == '\n' || bytes[i - 1] == '　' || bytes[i - 1] == '\ua1a1'
						|| bytes[i - 1] == ' ')
					{
						int pos = i;

						// Checks the chars up to six past '第' for a marker before giving up.
						scan:
						while (i < end - 1)
						{
							prediction = bytes[++i];

							boolean shot = false;

							// Until a marker has been seen more than 8 times any of the six is
							// accepted and counted; then only that one is, across chunks and
							// calls.
							if (chapterScanState == 0)
							{


								for(int curLabel = 0; curLabel < chapterMarkers.length; curLabel++)
								{
									if (prediction == chapterMarkers[curLabel])
									{
										chapterHits[curLabel]++;

										if (chapterHits[curLabel] > 8)
										{
											markerIndex = curLabel;
											chapterScanState = 1;

										}
										shot = true;
										break;

									}
								}

							}
							else
							{
								shot = prediction == chapterMarkers[markerIndex];
							}

							if (shot)
							{
								// 没有找到行尾就放弃这一项
								while (true)
								{
									// A heading with no newline before the last two chars of the
									// block is abandoned.
									if (i >= end - 2)
									{
										break scan;
									}
									if (bytes[++i] == '\n')
									{
										break;
									}
								}

								if ((i - pos) > 50)
								{
									break;
								}
								length += indexOfChars(bytes, last, pos);
								last = pos;


								result.addElement(new LinkInfo(this, new String(bytes, pos, i - pos), length, last));

								break;
							}
							// The Length is A limit !
							if (5 < i - pos )
							{
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			return -1;
		}

		return -1;
	}

	// 不声明受检异常而直接抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the original Throwable propagates; T is inferred as
		// RuntimeException, and callers write throw rethrow(...) only for flow analysis.
		throw (T) thrown;
	}
}
