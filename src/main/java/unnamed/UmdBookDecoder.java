/*
 * Opens a book file through FileStore, checks a 4-byte signature, then scans '#' header records
 * and '$' data blocks to collect metadata, section block ids and chunk positions. handleEvent must
 * run first: it fills sectionTable, chunks and the text layout that the other methods read. In
 * layout mode 0, text chunks are inflated on demand by loadWindow into a two-slot cache that
 * getItemAt copies from; in modes 1 and 2, parseText builds the whole text in memory with "\tp"
 * markers that getStyle searches. Bookmarks are kept as one tab-separated string in the "bookmark"
 * record store, and refresh drops the file handle and all cached data.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class UmdBookDecoder implements PageView {

	/**
	 * Built once by getLines; later calls return the same array.
	 */
	private LabelEntry[] chapters;

	private String infoText = " ";

	/**
	 * One record per '$' block in file order: line is the block id, column the block length
	 * including its 9-byte header, position the file offset of its '$' byte, mark the text
	 * position of a text chunk.
	 */
	private ReadRecord[] chunks;

	/**
	 * Slot 0 is the window being read and slot 1 the one it replaced, so stepping back across a
	 * chunk boundary swaps slots instead of inflating again.
	 */
	private TextBuffer[] windows;

	private LabelEntry[] bookmarks;

	/**
	 * Text length in characters: half the byte count from header 0x0b in mode 0, the length of the
	 * built text in modes 1 and 2.
	 */
	private int pageCount;

	/**
	 * List of text chunk ids; released at the end of parseText.
	 */
	private byte[] textBlock;

	private String[] chapterTitles;

	private int[] chapterOffsets;

	private FileStore source;

	/**
	 * label holds the file path and start the bookmark record number, which saveBookmarks updates.
	 */
	private BookmarkEntry bookInfo;

	/**
	 * Set to 1 or 2 by header 0x0e or 0x0f with a non-zero first byte; if both appear, the later
	 * one wins.
	 */
	private int layoutMode = 0;

	/**
	 * Rows of [section kind, block id]; a block id stays 0 until a header record names it.
	 */
	private int[][] sectionTable;

	private String title;

	private String author = " ";

	/**
	 * Modes 1 and 2 only: for each text block entry, its id and the end position of its
	 * placeholder in the built text.
	 */
	private int[][] lineIndex;

	/**
	 * Both slots start as empty buffers so getItemAt and loadWindow can read their fields before
	 * any chunk is loaded.
	 */
	public UmdBookDecoder() {
		this.windows = new TextBuffer[2];
		this.windows[0] = new TextBuffer();
		this.windows[1] = new TextBuffer();
	}

	/**
	 * @param bookmark
	 * @return false
	 * @throws java.lang.Exception
	 */
	public final boolean handleEvent(BookmarkEntry bookmark) {
		// Returns false on success; any failure closes the stream and is rethrown unchecked
		// through sneakyThrow.
		DataInputStream dis = null;
		try {
			this.sectionTable = new int[6][2];
			// 数据块索引表--区块编号、在索引表里的索引号
			this.sectionTable[0][0] = 0x81;// 文本块
			this.sectionTable[1][0] = 0x82;// 封面图片块
			this.sectionTable[2][0] = 0x83;// 章节偏移块
			this.sectionTable[3][0] = 0x84;// 章节标题块
			this.sectionTable[4][0] = 0x85;
			this.sectionTable[5][0] = 0x86;
			this.bookInfo = bookmark;

			// The title defaults to the file name after the last '/', replaced if a 0x02 record
			// follows.
			this.source = new FileStore(this.bookInfo.label, 0x01);
			this.title = this.bookInfo.label.substring(this.bookInfo.label.lastIndexOf("/".charAt(0)) + 1);

			dis = this.source.openDataInput();
			if (dis == null) {
				throw new Exception("初始化读取数据失败。");
			}

			// 文件识别
			int signature = readInt(dis);
			// A stream that ends early leaves zero bytes here, so it fails this check too.
			if (signature != 0xde9a9b89) {
				throw new Exception("文件不识别。");
			}

			// 文件偏移量
			int offset = 4;

			// 索引列表
			int size = 0;
			// offset tracks the file position of the current marker byte, so a '$' block's payload
			// starts at its position plus 9.
			Vector buffer = new Vector();
			while (true) {
				// A '#' record is the marker, a 2-byte code, one ignored byte, a length byte
				// covering the whole record, then length - 5 data bytes; e.g. length 9 carries 4
				// data bytes.
				if ((size = dis.read()) == 0x23) { // 代码号“#”的开始
					// 读取两个字节确定位编号，然后以位编号命名数据区
					byte[] temp = readBytes(dis, 2);
					// Little-endian: bytes 0x0b 0x00 give code 0x0b.
					short code = (short) (((temp[1] & 0xff) << 8) | (temp[0] & 0xff));
					dis.readByte();
					int length = dis.readUnsignedByte();
					// A length byte under 5 makes readBytes throw, aborting the whole load.
					byte[] data = readBytes(dis, length - 5);

					switch (code) {
					case 0x05:
						this.infoText = this.infoText + "-" + ResourceArchive.bytesToString(data);
						break;

					case 0x06:
						this.infoText = this.infoText + "-" + ResourceArchive.bytesToString(data);
						break;

					case 0x07:
						this.infoText = this.infoText + "\n类别：" + ResourceArchive.bytesToString(data);

						break;

					case 0x02:
						// 区块2,实际上是书名
						this.title = ResourceArchive.bytesToString(data);
						break;

					case 0x04:
						// 日期
						this.infoText = this.infoText + "\n日期：" + ResourceArchive.bytesToString(data);

						break;

					case 0x03:

						// 区块3,实际上是作者
						this.author = ResourceArchive.bytesToString(data);
						this.infoText = this.infoText + "\n作者：" + this.author;
						break;

					case 0x0b:

						// 正文的字节长度，每字符2个字节
						this.pageCount = ResourceArchive.readInt(data) / 2;

						break;

					case 0x0e:
						if (data[0] != 0) {
							this.layoutMode = 1;
						}
						break;
					case 0x0f:
						if (data[0] != 0) {
							this.layoutMode = 2;
						}
						break;
					case 0x81:// 文本块

						this.sectionTable[0][1] = ResourceArchive.readInt(data);
						break;

					case 0x82:// 封面图片块

						// Unlike the other block ids, the cover id starts at the second data byte.
						byte[] int_data = new byte[4];
						System.arraycopy(data, 1, int_data, 0, int_data.length);
						this.sectionTable[1][1] = ResourceArchive.readInt(int_data);
						break;

					case 0x83:// 章节偏移块

						this.sectionTable[2][1] = ResourceArchive.readInt(data);
						break;

					case 0x84:// 章节标题块

						this.sectionTable[3][1] = ResourceArchive.readInt(data);
						break;

					case 0x85:

						this.sectionTable[4][1] = ResourceArchive.readInt(data);
						break;

					case 0x86:

						this.sectionTable[5][1] = ResourceArchive.readInt(data);
						break;

					}

					// The length covers the whole record, so offset lands on the next marker.
					offset += length;
				} else if (size == 0x24) {
					// 数据区
					// 数据块索引表--位编号、文件偏移量、数据块长度
					ReadRecord record = new ReadRecord();
					record.line = readInt(dis); // 索引编号
					record.column = readInt(dis); // 数据块长度
					record.position = offset; // 文件偏移量

					// Blocks whose id an earlier '#' record named are captured now; any other
					// block is only skipped, and the text, offset and title blocks can still be
					// loaded later from chunks by id.
					int section = findSectionId(record.line);
					if (section > 0) {
						// The 9 header bytes are the marker and two 4-byte ints.
						byte[] data = readBytes(dis, record.column - 9);
						switch (section) {
						case 0x81: // 文本块
							this.textBlock = data;
							break;
						case 0x83: // 章节偏移块
							this.setChapterOffsets(data);
							break;
						case 0x84: // 章节标题块
							this.setChapterTitles(data);
							break;
						default:
							break;
						}
					} else {
						readBytes(dis, record.column - 9);
					}
					// 在数据块索引表后面按顺序依次排列压缩过后的数据内容。
					offset += record.column;
					buffer.addElement(record);
				} else if (size == -1) {
					break;
				} else {
					// Any other byte starts a 22-byte record; offset grows by the bytes actually
					// skipped.
					offset += 1 + (int) dis.skip(21);
				}
			}
			try {
				dis.close();
			} catch (Exception e) {
			}

			// parseText needs chunks filled, since it looks up text and chapter blocks by id.
			this.chunks = new ReadRecord[buffer.size()];
			for (int i = buffer.size() - 1; i >= 0; i--) {
				this.chunks[i] = (ReadRecord) buffer.elementAt(i);
			}
			this.parseText();

			// 写封面信息
			this.infoText = this.infoText + "\n ";

			if (this.sectionTable[1][1] != 0) {
				this.infoText = this.infoText + "\tp" + "FF0140" + this.sectionTable[1][1];
			}

			return false;
		} catch (Throwable t) {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
			// sneakyThrow lets checked exceptions from parsing leave a method that declares none.
			throw UmdBookDecoder.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * 正文长度
	 */
	public final int getLength() {

		return this.pageCount;
	}

	/**
	 * 章节目录
	 */
	public final LabelEntry[] getLines() {

		// A single default chapter at position 0 is kept unless both chapter block ids are known
		// and their data loads.
		if (this.chapters != null)
			return this.chapters;
		// 防止两次运行
		this.chapters = new LabelEntry[1];
		this.chapters[0] = new LabelEntry(0, "第一章", 0);
		if (this.sectionTable[2][1] != 0 && this.sectionTable[3][1] != 0) {
			if (this.chapterOffsets == null) {
				loadChapterOffsets();
			}
			if (this.chapterTitles == null) {// 没有设置标题
				loadChapterTitles();
			}
			if (this.chapterOffsets != null && this.chapterTitles != null) {
				// Uses the shorter list, e.g. 5 titles and 4 offsets give 4 chapters; if either is
				// empty the default entry stays.
				int n = this.chapterTitles.length;
				if (n > this.chapterOffsets.length)
					n = this.chapterOffsets.length;
				if (n > 0) {
					this.chapters = new LabelEntry[n];
					for (int i = n - 1; i >= 0; i--) {
						this.chapters[i] = new LabelEntry(this.chapterOffsets[i], this.chapterTitles[i], 0);
					}
				}
			}
		}
		return this.chapters;

	}

	/**
	 * 书籍信息
	 */
	public final String getTitle() {
		return this.infoText;
	}

	/**
	 * 书签
	 */
	public final LabelEntry[] getColumns() {
		// 处理防回流
		if (this.bookmarks != null) {
			return this.bookmarks;
		}
		// 取得记录
		String record = RecordStorage.readRecord("bookmark", this.bookInfo.start);
		// Layout written by saveBookmarks: a leading 'a', then per bookmark a tab, two chars
		// holding the high and low 16 bits of the position, the name and a closing tab; position
		// 0x12345 is stored as chars 0x0001 and 0x2345.
		if (record != null) {
			char[] array = record.toCharArray();
			this.bookmarks = null;
			// After the inner loop stops on a closing tab, the outer i++ steps onto the next
			// opening tab.
			for (int i = 0; i < array.length; i++) {
				if (array[i] == '\t') {// 0x09
					// id高位
					int pos = (array[i + 1] & 0xffff) << 16;
					// id低位
					pos += (int) array[i + 2];
					// 指针指到字符位置
					int nameStart = i + 3;
					// 循环找到制表符\t
					for (i = i + 3; array[i] != '\t'; i++) {
					}
					// 创建数组
					if (this.bookmarks == null) {
						// 分配长度
						this.bookmarks = new LabelEntry[1];
						this.bookmarks[0] = new LabelEntry(pos, new String(array, nameStart, i - nameStart), 0);
					} else {
						// 分配新的书签
						LabelEntry[] bms = new LabelEntry[this.bookmarks.length + 1];
						// 数组复制
						System.arraycopy(this.bookmarks, 0, bms, 0, this.bookmarks.length);
						// 添加书签
						bms[this.bookmarks.length] = new LabelEntry(pos, new String(array, nameStart, i - nameStart), 0);
						this.bookmarks = null;
						this.bookmarks = bms;
					}
				}
			}
		}
		// With no record or no tab, bookmarks stays null and the record is read again on the next
		// call.
		return this.bookmarks;
	}

	/**
	 * 通用的取得文本方法
	 * 
	 * @param posPage
	 * @return
	 */
	private boolean loadWindow(int posPage) {
		// length is an exclusive end position, not a size; a hit in slot 1 just swaps the slots.
		if (this.windows[1].index >= 0 && posPage >= this.windows[1].start && posPage < this.windows[1].length) {
			// 文本缓存索引，+ 文本起始位置
			TextBuffer tb = this.windows[0];
			// 切换
			this.windows[0] = this.windows[1];
			this.windows[1] = tb;
			return true;
		}
		// 列数组
		int index = -1;
		// Each text chunk covers 0x4000 characters from its mark; e.g. position 40000 falls in the
		// chunk marked 32768, covering 32768 to 49151.
		for (int i = this.chunks.length - 1; i >= 0; i--) {
			// 行 && 文本起始位置
			if (this.chunks[i].mark >= 0 && posPage >= this.chunks[i].mark && posPage < this.chunks[i].mark + 0x4000) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			byte[] buff = this.source.readBytes(this.chunks[index].position + 9, this.chunks[index].column - 9);
			if (buff == null)
				return false;
			// The current window moves to slot 1 before decoding, so it stays cached.
			this.windows[1] = this.windows[0];
			this.windows[0] = null;
			this.windows[0] = new TextBuffer();
			this.windows[0].index = index;
			this.windows[0].start = this.chunks[index].mark;
			try {
				// ZLIB解压...
				ZipInflater zlib = new ZipInflater();
				zlib.setInput(buff, 0, buff.length);
				// The output buffer holds 0x8000 bytes, twice the 0x4000-character span each mark
				// covers.
				buff = new byte[0x8000];
				zlib.inflate(buff, 0, buff.length);
				zlib.close();
				// 提取文本
				this.windows[0].chars = ResourceArchive.bytesToChars(buff);
			} catch (Exception ex) {
				// On failure the previous window goes back into slot 0 before rethrowing.
				this.windows[0] = this.windows[1];
				throw UmdBookDecoder.<RuntimeException>sneakyThrow(ex);
			}
			System.gc();
			// A window starting at 16384 with 16384 chars ends at 32768.
			this.windows[0].length = this.windows[0].start + this.windows[0].chars.length;
			return true;
		}
		return false;
	}

	/**
	 * 添加书签
	 * 
	 * @param str
	 * @param bookMark
	 * @param anchor
	 * @return 记录号
	 */
	public final int indexOfText(String str, int bookMark, int anchor) {
		// getColumns first loads stored bookmarks; the new one goes first, so the list runs newest
		// first.
		if (this.getColumns() != null && this.bookmarks.length != 0) {
			LabelEntry[] bms = new LabelEntry[this.bookmarks.length + 1];
			bms[0] = new LabelEntry(bookMark, str, anchor);
			System.arraycopy(this.bookmarks, 0, bms, 1, this.bookmarks.length);
			this.bookmarks = null;
			this.bookmarks = bms;
		} else {
			this.bookmarks = new LabelEntry[1];
			this.bookmarks[0] = new LabelEntry(bookMark, str, anchor);
		}
		this.saveBookmarks();
		return this.bookInfo.start;
	}

	/**
	 * 删除书签
	 * 
	 * @param str
	 * @return
	 */
	public final int findText(String str) {
		// A bookmark matches when str equals its id followed by its count in decimal; the last
		// match is removed, and the list is saved even when nothing matched.
		if (this.getColumns() != null && this.bookmarks.length > 0) {
			int index = -1;
			for (int i = 0; i < this.bookmarks.length; i++) {
				if (str.equals(new StringBuffer().append("").append(this.bookmarks[i].id).append(this.bookmarks[i].count)
						.toString()))
					index = i;
			}
			if (index >= 0) {
				if (this.bookmarks.length == 1) {
					this.bookmarks = null;
				} else {
					LabelEntry[] bms = new LabelEntry[this.bookmarks.length - 1];
					System.arraycopy(this.bookmarks, 0, bms, 0, index);
					// Removing index 1 of three keeps entry 0 and copies entry 2 into slot 1.
					System.arraycopy(this.bookmarks, index + 1, bms, index, bms.length - index);
					this.bookmarks = null;
					this.bookmarks = bms;
				}
			}
			this.saveBookmarks();
		}
		return this.bookInfo.start;
	}

	/**
	 * 保存书签
	 */
	private void saveBookmarks() {
		// With no bookmarks the record is just "a", which getColumns reads back as none.
		String data = "a";
		if (this.bookmarks != null && this.bookmarks.length > 0) {
			for (int i = 0; i < this.bookmarks.length; i++) {
				// Casting to char keeps the low 16 bits, so id >> 16 and id store the two halves
				// getColumns rejoins.
				data = new StringBuffer().append(data).append('\t')
						.append(new StringBuffer().append((char) (this.bookmarks[i].id >> 16))
								.append((char) this.bookmarks[i].id).toString())
						.append(this.bookmarks[i].label).append('\t').toString();
			}
		}
		// Keeping the returned number makes later reads and writes use the same record.
		this.bookInfo.start = RecordStorage.writeRecord("bookmark", data, this.bookInfo.start);
	}

	/**
	 * 通用匹配从数据块索引拿数据
	 * 
	 * @param block
	 * @return
	 */
	public final byte[] getPageBytes(int block) {
		// Returns the payload of the block with this id without its 9-byte header, or null if none
		// has it.
		int index = -1;
		for (int i = 0; i < this.chunks.length; i++) {
			if (this.chunks[i].line == block) {
				index = i;
				break;
			}
		}

		if (index >= 0)
			return this.source.readBytes(this.chunks[index].position + 9, this.chunks[index].column - 9);
		return null;
	}

	public final int[][] getLayoutMatrix() {
		// Null in layout mode 0.
		return this.lineIndex;
	}

	public final void clearSelection() {
		// In mode 0 this forces getItemAt to load text again on the next read.
		this.windows[0] = null;
		this.windows[1] = null;
		this.windows[0] = new TextBuffer();
		this.windows[1] = new TextBuffer();
	}

	/**
	 * Closes the file and drops every cached array, including both text windows.
	 */
	public final void refresh() {
		// 清空内存
		if (this.source != null) {
			this.source.close2();
			this.source = null;
		}
		// 解除对象引用

		this.chunks = null;
		this.windows = null;
		this.chapters = null;
		this.chapterTitles = null;
		this.chapterOffsets = null;
		this.bookmarks = null;
		this.sectionTable = null;
		this.lineIndex = null;

	}

	/**
	 * list 辅助方法
	 * 
	 * @param line
	 * @return
	 */
	private int findSectionId(int line) {
		// Maps a block id to its section kind, or -1; the first matching row wins.
		int section = -1;
		for (int i = 0; i < this.sectionTable.length; i++)
			if (this.sectionTable[i][1] == line) {
				section = this.sectionTable[i][0];
				break;
			}
		return section;
	}

	private int findChunkIndex(int line) {
		int line_bok = -1;
		for (int i = 0; i < this.chunks.length; i++) {
			if (this.chunks[i].line == line) {
				line_bok = i;
				break;
			}
		}
		return line_bok;
	}

	/**
	 * 读取指定长度的byte
	 * 
	 * @param len
	 * @return
	 */
	private static byte[] readBytes(DataInputStream reader, int len) {
		// A zero length returns an empty array without reading.
		if (len < 0) {
			throw new IllegalArgumentException("数据长度错误。");
		}
		// 按实际读到的数据逐步扩充缓冲区
		byte[] bytes = new byte[len < 0x1000 ? len : 0x1000];
		int offset = 0;
		int len2 = -1;
		while (offset < len) {
			if (offset == bytes.length) {
				int cap = bytes.length > len / 2 ? len : bytes.length * 2;
				byte[] grown = new byte[cap];
				System.arraycopy(bytes, 0, grown, 0, offset);
				bytes = grown;
			}
			len2 = -1;
			try {
				len2 = reader.read(bytes, offset, bytes.length - offset);
			} catch (Exception ex) {
				throw UmdBookDecoder.<RuntimeException>sneakyThrow(ex);
			}
			if (len2 == -1)
				break;
			offset += len2;
		}
		// A short read is trimmed only when the buffer grew to len above 4096; otherwise the array
		// keeps len bytes with zeros after the data, e.g. 60 of 100 bytes read still returns 100
		// bytes.
		if (offset < bytes.length && bytes.length == len && offset < len && bytes.length > 0x1000) {
			byte[] part = new byte[offset];
			System.arraycopy(bytes, 0, part, 0, offset);
			bytes = part;
		}
		return bytes;
	}

	/**
	 * 读取4字节整数
	 * 
	 * @return
	 */
	private int readInt(DataInputStream reader) {
		byte[] bytes = readBytes(reader, 4);
		if (bytes.length < 4) {
			byte[] full = new byte[4];
			System.arraycopy(bytes, 0, full, 0, bytes.length);
			bytes = full;
		}
		return ResourceArchive.readInt(bytes);
	}

	/**
	 * 解析文本块索引，建立文本布局
	 */
	private void parseText() {
		try {
			int block;
			String line;
			// The block may already be set during scanning; otherwise it is read by id now, and a
			// missing block aborts loading.
			if (this.textBlock == null) {
				int index = this.findChunkIndex(this.sectionTable[0][1]);
				if (index >= 0) {
					this.textBlock = this.source.readBytes(this.chunks[index].position + 9, this.chunks[index].column - 9);
				} else {
					this.textBlock = null;
				}

				if (textBlock == null) {
					throw new Exception("获取文本块信息失败。");
				}
			}
			int[] lines = ResourceArchive.toIntArray(textBlock);

			int mark = 0;
			String str = "";
			switch (this.layoutMode) {
			case 0:
				// Each listed chunk gets the next 0x4000-character start in list order, so three
				// chunks get marks 0, 16384 and 32768.
				for (int k = 0; k < lines.length; k++) {
					for (int i = 0; i < this.chunks.length; i++) {
						if (lines[k] == this.chunks[i].line) {
							this.chunks[i].mark = mark;// 文本数据块位置标记
							mark += 0x4000;// 16k

							break;
						}
					}
				}
				if (this.chapterOffsets == null) {// 自动加载
					loadChapterOffsets();
				}
				if (this.chapterOffsets != null) {
					// Halving turns byte offsets into character offsets, e.g. 2048 becomes 1024.
					for (int i = this.chapterOffsets.length - 1; i >= 0; i--) {
						this.chapterOffsets[i] = this.chapterOffsets[i] / 2;
					}
				}
				break;
			case 1:

				// 反初始化原优先
				this.windows[0] = null;
				this.windows[0] = new TextBuffer();
				this.windows[0].index = this.sectionTable[0][1];
				this.windows[0].start = 0;

				// Mode 1 builds the whole text in slot 0: each entry becomes four spaces, followed
				// by a "\tp" marker after every fourth entry and two spaces otherwise.
				this.lineIndex = new int[lines.length][2];
				if (this.chapterOffsets == null) {// 自动加载
					loadChapterOffsets();
				}

				int chNum = 0;
				for (block = 0; block < lines.length; block++) {
					// An offset equal to the entry number becomes the position where that entry
					// starts; chNum advances only on a match, so offsets must ascend.
					if (this.chapterOffsets != null && chNum < chapterOffsets.length
							&& block == this.chapterOffsets[chNum]) {
						this.chapterOffsets[chNum] = str.length();

						chNum++;
					}

					line = str + "    ";
					this.lineIndex[block][0] = lines[block];
					// The first four entries end at 4, 10, 16 and 22, and the text is 24 chars
					// long after the fourth marker.
					this.lineIndex[block][1] = line.length();

					if (block % 4 == 3) {
						str = line + "\tp";
					} else {
						str = line + "  ";
					}

				}
				this.windows[0].length = str.length();
				this.windows[0].chars = str.toCharArray();
				// Reads inside the text copy straight from slot 0, since start is 0 and length
				// equals pageCount.
				this.pageCount = this.windows[0].chars.length;
				break;
			case 2:

				// 反初始化原优先
				this.windows[0] = null;
				this.windows[0] = new TextBuffer();
				this.windows[0].index = this.sectionTable[0][1];
				this.windows[0].start = 0;

				// Mode 2 puts a "\tp" marker after every entry and writes each chapter title into
				// the text just before its entry.
				this.lineIndex = new int[lines.length][2];

				if (this.chapterTitles == null) {
					loadChapterTitles();
				}
				if (this.chapterOffsets == null) {// 自动加载
					loadChapterOffsets();
				}

				chNum = 0;
				for (block = 0; block < lines.length; block++) {

					if (this.chapterTitles != null && this.chapterOffsets != null && chNum < this.chapterTitles.length
							&& chNum < this.chapterOffsets.length && block == this.chapterOffsets[chNum]) {
						// The offset is taken before the title is added, so the chapter begins at
						// its title.
						this.chapterOffsets[chNum] = str.length();
						str = str + this.chapterTitles[chNum];
						chNum++;
					}
					line = str + "    ";
					this.lineIndex[block][0] = lines[block];
					this.lineIndex[block][1] = line.length();

					str = line + "\tp";

				}
				this.windows[0].length = str.length();
				this.windows[0].chars = str.toCharArray();
				this.pageCount = this.windows[0].chars.length;

				break;
			default:
				break;
			}
			this.textBlock = null;
		} catch (Throwable t) {
			throw UmdBookDecoder.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Returns -1 in mode 0 or when no "\tp" marker is found.
	 */
	public final int getStyle(int pos, boolean isStart) {
		int result = -1;
		switch (this.layoutMode) {
		case 0:
			break;
		case 1:
		case 2:
			if (this.windows[0] != null & this.windows[0].chars != null) {
				// Forward: distance from pos to the char after the next marker, e.g. pos 10 with a
				// marker at 22 gives 14.
				if (isStart) {
					for (int i = pos; i < windows[0].chars.length; i++) {
						if (this.windows[0].chars[i] == '\t' && this.windows[0].chars[i + 1] == 'p') {
							result = i + 2 - pos;
							break;
						}
					}
				} else {
					// Backward: starts at pos - 3, skipping a marker in the two chars just before
					// pos, and returns the chars between the earlier marker and pos.
					for (int i = pos - 3; i >= 0; i--) {
						if (this.windows[0].chars[i] == '\t' && this.windows[0].chars[i + 1] == 'p') {
							result = pos - i - 2;
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 预读章节数据
	 */
	private void loadChapterOffsets() {
		// Leaves chapterOffsets unchanged when no chunk has the offset block id.
		int line = this.sectionTable[2][1];
		for (int i = 0; i < this.chunks.length; i++) {
			if (this.chunks[i].line == line) {
				setChapterOffsets(this.source.readBytes(this.chunks[i].position + 9, this.chunks[i].column - 9));
				break;
			}
		}

	}

	private void loadChapterTitles() {
		int line = this.sectionTable[3][1];
		for (int i = 0; i < this.chunks.length; i++) {
			if (this.chunks[i].line == line) {
				setChapterTitles(this.source.readBytes(this.chunks[i].position + 9, this.chunks[i].column - 9));
				break;
			}
		}
	}

	private void setChapterOffsets(byte[] buff) {
		this.chapterOffsets = ResourceArchive.toIntArray(buff);
	}

	private void setChapterTitles(byte[] buff) {
		if (buff == null || buff.length < 2) {
			this.chapterTitles = null;
			return;
		}
		int i = 0, pos1 = 0, pos2 = 0;
		char[] cs = null;
		Vector arr = new Vector();
		// 每个标题：1字节长度，后跟UTF-16LE字符
		while (pos1 < buff.length) {
			// Example: bytes 04 41 00 42 00 give "AB" and advance pos1 by 5.
			pos2 = buff[pos1] & 0xff;
			int avail = (buff.length - pos1 - 1) / 2;
			// The char count is clamped to the bytes left, so a length past the end yields a
			// shorter final title; an odd length drops its last byte.
			cs = new char[pos2 / 2 < avail ? pos2 / 2 : avail];
			int pos = pos1 + 1;
			for (i = 0; i < cs.length; i++) {
				cs[i] = (char) (((buff[pos + 1] & 0xff) << 8) + (buff[pos] & 0xff));
				pos += 2;
			}
			arr.addElement(new String(cs));
			pos1 += pos2 + 1;
		}
		String[] bs = new String[arr.size()];
		for (i = arr.size() - 1; i >= 0; i--) {
			bs[i] = (String) arr.elementAt(i);
		}
		this.chapterTitles = bs;
	}

	public final String getFooter() {
		return this.title;
	}

	public final String getName() {
		return this.author;
	}

	/**
	 * Returns index chars from text position pageNum, with count set to pageNum; from pageCount
	 * on, the chars stay zero.
	 */
	public final TextBuffer2 getItemAt(int pageNum, int index) {
		TextBuffer2 item = new TextBuffer2();
		item.chars = new char[index];
		item.count = pageNum;

		if (pageNum < this.pageCount) {
			if (pageNum < this.windows[0].start) {
				// Start before the window but end inside it: with start 16384, pageNum 16380 and
				// index 10, 6 chars are copied to offset 4, then the earlier window fills the
				// first 4.
				if (pageNum + index > this.windows[0].start) {
					int i = pageNum + index - this.windows[0].start;
					int j = index - i;
					System.arraycopy(this.windows[0].chars, 0, item.chars, j, i);

					index = j;
					this.loadWindow(pageNum);
					System.arraycopy(this.windows[0].chars, pageNum - this.windows[0].start, item.chars, 0, index);
					return item;
				} else {
					loadWindow(pageNum);
				}
			} else if (pageNum >= this.windows[0].length) {
				loadWindow(pageNum);
			}
			// Only a loaded window (index not negative) beginning at or before pageNum is read.
			if (this.windows[0].index >= 0 && pageNum >= this.windows[0].start) {
				if (pageNum + index < this.windows[0].length) {
					System.arraycopy(this.windows[0].chars, pageNum - this.windows[0].start, item.chars, 0, index);
				} else {
					// Past the window's end: copy to that end, then load the window starting at
					// the old end and fill the rest from its first char.
					int iStart = this.windows[0].length - pageNum;
					System.arraycopy(this.windows[0].chars, pageNum - this.windows[0].start, item.chars, 0, iStart);
					int jStart = iStart;
					int jEnd = index - iStart;
					if (this.loadWindow(this.windows[0].length)) {
						System.arraycopy(this.windows[0].chars, 0, item.chars, jStart, jEnd);
					}
				}
			}
		}
		return item;
	}

	public final void setPosition(int pos) {
	}

	public final int getPageCount() {
		// Returns the layout mode (0, 1 or 2).
		return this.layoutMode;
	}

	public final int indexOfChars(char[] keywords, int start, int pageNum) {
		// Ignores keywords and returns pageNum minus start.
		return pageNum - start;
	}

	// 不声明受检异常而直接抛出
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the Throwable is thrown unchanged without a checked
		// declaration; the return type only lets callers write throw.
		throw (T) thrown;
	}

}
