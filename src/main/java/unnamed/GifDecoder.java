/*
 * Decodes a GIF stream into a list of full-canvas MIDP images, each paired with its delay. read
 * resets the decoder state and calls readHeader for the logical screen size and global palette. It
 * then calls readContents, which walks the blocks in order: a graphic control extension sets the
 * disposal, transparency and delay for the next image descriptor. Each image is LZW-decoded into
 * pixelIndices, drawn over a base chosen by the previous frame's disposal, and stored in frames.
 * All helpers share the input stream and the status field, and status 1 stops the block loop.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {
	private InputStream input;
	private int status;
	protected int width;
	protected int height;
	private boolean globalColorTable;
	private int globalColorTableSize;
	private int[] globalColorTableData;
	private int[] localColorTable;
	private int[] activeColorTable;
	private int backgroundColorIndex;
	private int backgroundColor;
	private int savedBackground;
	private boolean localColorTableFlag;
	private boolean interlaced;
	private int localColorTableSize;
	private int frameLeft;
	private int frameTop;
	private int frameWidth;
	private int frameHeight;
	private int previousLeft;
	private int previousTop;
	private int previousWidth;
	private int previousHeight;
	private Image frameImage;
	private Image previousImage;
	/**
	 * Sized for the largest sub-block, since a sub-block's length is a single byte of at most 255.
	 */
	private byte[] blockBuffer = (new byte[256]);
	private int blockSize = 0;
	private int disposal = 0;
	private int previousDisposal = 0;
	private boolean transparencyFlag = false;
	private int delay = 0;
	private int transparentIndex;
	/**
	 * LZW codes are at most 12 bits wide, so 4096 entries. pixelStack has one more slot because a
	 * code not yet in the table pushes an extra first byte.
	 */
	private short[] prefixTable;
	private byte[] suffixTable;
	private byte[] pixelStack;
	/**
	 * Reused across frames and only reallocated when a frame has more pixels than the array holds.
	 */
	private byte[] pixelIndices;
	private Vector frames;
	private int frameCount;

	/**
	 * Returns -1 outside 0..frameCount-1, otherwise the stored entry's index field. It also
	 * overwrites the shared delay field.
	 */
	public final int getDelay(int index) {
		delay = -1;
		if(index >= 0 && index < frameCount) {
		delay = ((ImageEntry) frames.elementAt(index)).index;
		}
		return delay;
	}

	public final int getFrameCount() {
		return frameCount;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Image getFrame(int index) {
		Image image = null;
		if(index >= 0 && index < frameCount) {
		image = ((ImageEntry) frames.elementAt(index)).image;
		}
		return image;
	}

	/**
	 * Returns 0 on success or 1 on any format or read error; the stream is closed in both cases.
	 */
	public final int read(InputStream input) {
		status = 0;
		frameCount = 0;
		frames = new Vector();
		previousDisposal = 0;
		previousImage = null;
		globalColorTableData = null;
		localColorTable = null;
		this.input = input;
		readHeader();
		if(! hasError()) {
		readContents();
		if(frameCount < 0) {
		status = 1;
		}
		}
		try {
		input.close();
		} catch(Exception exe) {
		exe.printStackTrace();
		}
		return status;
	}

	private boolean hasError() {
		if(status != 0) {
		return true;
		}
		return false;
	}

	private int readByte() {
		int value = 0;
		try {
		value = input.read();
		} catch(Exception exe) {
		status = 1;
		}
		return value;
	}

	/**
	 * Reads a length byte, then loops because a single read may return fewer bytes than asked. A
	 * short block sets status 1. A zero-length terminator returns 0 and leaves blockSize 0, which
	 * ends the skip loops.
	 */
	private int readBlock() {
		blockSize = readByte();
		int n = 0;
		try {
		for(int count = 0; n < blockSize
		&& (count = input.read(blockBuffer, n, blockSize - n)) != -1;) {
		n += count;
		}
		} catch(Exception exe) {
		exe.printStackTrace();
		}
		if(n < blockSize) {
		status = 1;
		}
		return n;
	}

	/**
	 * Builds a 256-entry table of opaque ARGB colors, e.g. bytes 255,128,0 give 0xFFFF8000.
	 * Entries past size stay 0, and the compositing loop treats 0 as "draw nothing".
	 */
	private int[] readColorTable(int size) {
		int byteCount = size * 3;
		int[] colors = null;
		byte[] data = new byte[byteCount];
		int bytesRead = 0;
		try {
		bytesRead = input.read(data);
		} catch(Exception exe) {
		exe.printStackTrace();
		}
		if(bytesRead < byteCount) {
		status = 1;
		} else {
		colors = new int[256];
		for(int i = 0, index = 0; i < size;) {
		int r = (int) (data[index++] & 255);
		int g = (int) (data[index++] & 255);
		final int b = (int) (data[index++] & 255);
		colors[i++] = -16777216 | (r << 16) | (g << 8) | b;
		}
		}
		return colors;
	}

	private void readContents() {
		boolean done = false;
		while(! done && ! hasError()) {
		int code = readByte();
		switch(code) {
		// 0x21 starts an extension, and label 249 is the graphic control extension.
		case 0x21:
		switch(code = readByte()) {
		case 249:
		readByte();
		final int flags = readByte();
		// Disposal is bits 2–4, with 0 treated as 1. The delay is stored in hundredths of a
		// second, so a stored 10 becomes 100 ms.
		disposal = (flags & 0x1C) >> 2;
		if(disposal == 0) {
		disposal = 1;
		}
		transparencyFlag = (flags & 1) != 0;
		delay = readShort() * 10;
		transparentIndex = readByte();
		readByte();
		break;
		case 255:
		readBlock();
		String app = "";
		for(int i = 0; i < 11; ++i) {
		app = app + (char) blockBuffer[i];
		}
		// Only the first 11 bytes of the first sub-block are compared; both branches then skip the
		// remaining sub-blocks up to the terminator.
		if(app.equals("NETSCAPE2.0")) {
		skipNetscapeBlocks();
		} else {
		skipBlocks();
		}
		break;
		default:
		skipBlocks();
		}
		break;
		case 0:
		break;
		// 44 is an image descriptor.
		case 44:
		frameLeft = readShort();
		frameTop = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		final int flags = readByte();
		localColorTableFlag = (flags & 128) != 0;
		interlaced = ((flags & 64) != 0);
		// Table size is 2 << n, e.g. n=3 gives 16 colors.
		localColorTableSize = 2 << (flags & 7);
		if(localColorTableFlag) {
		activeColorTable = localColorTable = readColorTable(localColorTableSize);
		} else {
		activeColorTable = globalColorTableData;
		if(backgroundColorIndex == transparentIndex) {
		backgroundColor = 0;
		}
		}
		int save = 0;
		if(activeColorTable == null || width <= 0 || height <= 0
		|| frameLeft < 0 || frameTop < 0
		|| frameWidth < 0 || frameHeight < 0
		|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
		status = 1;
		} else if(transparencyFlag) {
		if(transparentIndex < 0
		|| transparentIndex >= activeColorTable.length) {
		status = 1;
		} else {
		// Zeroing this entry makes its pixels skipped at draw time, so the base shows through. The
		// saved color is put back after the frame is stored.
		save = activeColorTable[transparentIndex];
		activeColorTable[transparentIndex] = 0;
		}
		}
		if(! hasError()) {
		int npix = frameWidth * frameHeight;
		if(pixelIndices == null
		|| pixelIndices.length < npix) {
		pixelIndices = new byte[npix];
		}
		if(prefixTable == null) {
		prefixTable = new short[4096];
		}
		if(suffixTable == null) {
		suffixTable = new byte[4096];
		}
		if(pixelStack == null) {
		pixelStack = new byte[4097];
		}
		// LZW decompression of the frame's pixel indices
		final int dsize = readByte();
		if(dsize < 0 || dsize > 11) {
		status = 1;
		break;
		}
		// Example: dsize 8 gives clear 256, end 257, first free code 258, 9-bit codes and mask
		// 511.
		final int clearcode = 1 << dsize;
		int endcode = clearcode + 1;
		int availablecode = clearcode + 2;
		int oldcode = -1;
		int codesize = dsize + 1;
		int codemask = (1 << codesize) - 1;
		for(int i = 0; i < clearcode; ++i) {
		prefixTable[i] = 0;
		suffixTable[i] = (byte) i;
		}
		int address = 0;
		int stackAddress = 0;
		int oldcodefc = 0;
		int pixf = 0;
		int buffer = 0;
		int bufferLen = 0;
		int n = 0;
		while(n < npix) {
		if(stackAddress == 0) {
		// Bits are read LSB first: each new byte is shifted above the bufferLen bits already held
		// in oldcodefc, and codes are taken from the low end. buffer counts the bytes left in the
		// current sub-block; a zero or short sub-block ends decoding.
		if(bufferLen < codesize) {
		if(buffer == 0) {
		buffer = readBlock();
		if(buffer <= 0) {
		break;
		}
		address = 0;
		}
		oldcodefc += ((int) blockBuffer[address] & 255)
		<< bufferLen;
		bufferLen += 8;
		address++;
		buffer--;
		continue;
		} else {
		code = oldcodefc & codemask;
		oldcodefc >>= codesize;
		bufferLen -= codesize;
		if(code > availablecode || code == endcode) {
		break;
		}
		if(code == clearcode) {
		codesize = dsize + 1;
		codemask = (1 << codesize) - 1;
		availablecode = clearcode + 2;
		oldcode = -1;
		continue;
		}
		// The first code after a clear is emitted as its literal byte and only becomes oldcode.
		if(oldcode == -1) {
		pixelStack[stackAddress++] = suffixTable[code];
		oldcode = code;
		pixf = code;
		continue;
		}
		final int incode = code;
		// A code equal to the next free code is the previous string followed by that string's
		// first byte, held in pixf.
		if(code == availablecode) {
		pixelStack[stackAddress++] = (byte) pixf;
		code = oldcode;
		}
		// Walks the prefix chain, pushing suffixes so that popping the stack yields the string in
		// order.
		while(code > clearcode) {
		pixelStack[stackAddress++] = suffixTable[code];
		code = prefixTable[code];
		}
		pixf = ((int) suffixTable[code] & 255);
		if(availablecode >= 4096  ){
		break;
		}
		pixelStack[stackAddress++] = (byte) pixf;
		prefixTable[availablecode] = (short) oldcode;
		suffixTable[availablecode] = (byte) pixf;
		availablecode++;
		// Widens codes when the table fills the current width, e.g. at availablecode 512 with mask
		// 511 the width becomes 10 bits and the mask 1023. The width stops growing at 12 bits.
		if((availablecode & codemask) == 0
		&& availablecode < 4096) {
		codesize++;
		codemask += availablecode;
		}
		oldcode = incode;
		}
		}
		// One pixel is popped per outer iteration; decoding resumes only once the stack is empty.
		--stackAddress;
		pixelIndices[n++] = pixelStack[stackAddress];
		}
		// clear pixels left over by truncated data
		for(int i = n; i < npix; ++i) {
		pixelIndices[i] = 0;
		}
		skipBlocks();
		if(! hasError()) {
		++frameCount;
		frameImage = Image.createImage(width, height);
		final int pct[] = new int[width * height];
		// The base canvas follows the previous frame's disposal. Disposal 1 keeps the previous
		// image. Disposal 3 uses the frame before the previous one, or a blank canvas for the
		// first three frames. Disposal 2 additionally clears the previous rectangle, clipped to
		// the canvas.
		if(previousDisposal > 0) {
		if(previousDisposal == 3) {
		final int n2 = frameCount - 2;
		if(n2 > 0) {
		previousImage = getFrame(n2 - 1);
		} else {
		previousImage = null;
		}
		}
		if(previousImage != null) {
		previousImage.getRGB(pct, 0, width, 0, 0, width, height);
		if(previousDisposal == 2) {
		final int c = (transparencyFlag ? 0
		: savedBackground);
		for(int i = 0; i < previousHeight; ++i) {
		final int row = previousTop + i;
		if(row >= height) {
		break;
		}
		final int k = row * width + previousLeft;
		int dlim = k + previousWidth;
		if(row * width + width < dlim) {
		dlim = row * width + width;
		}
		for(int d = k; d < dlim;) {
		pct[d++] = c;
		}
		}
		}
		}
		}
		// interlaced frames are stored in four passes
		int pass = 1;
		int inc = 8;
		int iline = 0;
		// With interlacing, a 10-row frame is written in the row order 0,8,4,2,6,1,3,5,7,9.
		for(int i = 0; i < frameHeight; ++i) {
		int line = i;
		if(interlaced) {
		if(iline >= frameHeight) {
		++pass;
		switch(pass) {
		case 2:
		iline = 4;
		break;
		case 3:
		iline = 2;
		inc = 4;
		break;
		case 4:
		iline = 1;
		inc = 2;
		break;
		}
		}
		line = iline;
		iline += inc;
		}
		// Rows below the canvas are dropped and columns are clipped at its right edge. sx still
		// starts at the frame's own row i, so the clipping never shifts later rows.
		if(line + frameTop < height) {
		final int k = (line + frameTop) * width;
		int dx = k + frameLeft;
		int dlim = dx + frameWidth;
		if(k + width < dlim) {
		dlim = k + width;
		}
		int sx = i * frameWidth;
		while(dx < dlim) {
		final int index = ((int) pixelIndices[sx++] & 255);
		final int c = activeColorTable[index];
		if(c != 0) {
		pct[dx] = c;
		}
		++dx;
		}
		}
		}
		frameImage = Image.createRGBImage(pct, width,
		height, false);
		frames.addElement(new ImageEntry(frameImage, delay));
		if(transparencyFlag) {
		activeColorTable[transparentIndex] = save;
		}
		// Carries this frame's disposal and rectangle forward for the next frame's base. The
		// graphic control state is reset so that it applies to one image only.
		previousDisposal = disposal;
		previousLeft = frameLeft;
		previousTop = frameTop;
		previousWidth = frameWidth;
		previousHeight = frameHeight;
		previousImage = frameImage;
		savedBackground = backgroundColor;
		disposal = 0;
		transparencyFlag = false;
		delay = 0;
		localColorTable = null;
		}
		}
		break;
		case 59:
		done = true;
		break;
		default:
		status = 1;
		}
		}
	}

	/**
	 * Only the "GIF" prefix of the six signature bytes is checked. The pixel aspect byte is read
	 * and ignored.
	 */
	private void readHeader() {
		String id = "";
		for(int i = 0; i < 6; ++i) {
		id = id + (char) readByte();
		}
		if(! id.startsWith("GIF")) {
		status = 1;
		return;
		}
		width = readShort();
		height = readShort();
		if(width < 0 || height < 0
		|| (long) width * height > Integer.MAX_VALUE) {
		status = 1;
		return;
		}
		final int packed = readByte();
		globalColorTable = (packed & 128) != 0;
		globalColorTableSize = 2 << (packed & 7);
		backgroundColorIndex = readByte();
		readByte();
		if(globalColorTable && ! hasError()) {
		globalColorTableData = readColorTable(globalColorTableSize);
		if(globalColorTableData != null && backgroundColorIndex >= 0
		&& backgroundColorIndex < globalColorTableData.length) {
		backgroundColor = globalColorTableData[backgroundColorIndex];
		}
		}
	}

	private void skipNetscapeBlocks() {
		do {
		readBlock();
		} while(blockSize > 0 && ! hasError());
	}

	/**
	 * Little-endian: bytes 0x40,0x01 give 320.
	 */
	private int readShort() {
		return readByte() | (readByte() << 8);
	}

	private void skipBlocks() {
		do {
		readBlock();
		} while(blockSize > 0 && ! hasError());
	}
}
