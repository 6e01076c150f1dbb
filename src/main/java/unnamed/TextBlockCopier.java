package unnamed;

import java.util.Vector;

/**
 * Copies byte ranges that may straddle the fixed-size blocks of a TextBuffer by splitting them at
 * block boundaries.
 */
public class TextBlockCopier {

	/**copies bytes from one block buffer into another, block by block
	 * @param len the number of bytes to copy from the source location in the buffer
	 * @param dstpos the new location within the destination buffer
	 * @param srcpos the location within the source buffer
	 */
	public static void copyBlocks(TextBuffer src, int srcpos, TextBuffer dst, int dstpos, int len){
		
		Vector vec = new Vector();
		// A zero length returns before any block is touched.
		if (len == 0)
			return;
		int deltapos = dstpos - srcpos;
		int endpos = srcpos + len;
		// Round srcpos down to its block. With blockSize 256, srcpos 300 and len 400, the
		// boundaries are 300, 512 and 700. That gives block 1 offset 44 for 212 bytes, then block
		// 2 offset 0 for 188 bytes.
		int blockbegin = (srcpos / src.blockSize) * src.blockSize;
		int blockend = blockbegin + src.blockSize;
		int bpos = srcpos;
		vec.addElement(new Integer(bpos));
		// this loop gets the byte positions of all the block boundaries in the
		// specified area
		while (blockend < endpos) {
			int idx = TextBuffer.intAt(vec.size() - 1, vec);
			if (idx < blockend)
				vec.addElement(new Integer(blockend));
			blockend += src.blockSize;
		}
		vec.addElement(new Integer(endpos));
		// now loop through all the copy blocks
		for (int j = 0; j < vec.size() - 1; j++) {
			int s = ((Integer) vec.elementAt(j)).intValue();
			int e = ((Integer) vec.elementAt(j + 1)).intValue() - 1;
			int blocklen = e - s + 1;
			int bidx = s / src.blockSize;
			int bofs = s % src.blockSize;
			int dstbpos = s + deltapos;

			// An unallocated source block clears the destination instead of copying.
			if (src.blocks[bidx] != null)
				dst.writeBytes(src.blocks[bidx], bofs, dstbpos, blocklen);
			else
				dst.clearBlock(dstbpos);
		}


}

	
	/**
	 * There is no early return for k == 0. One zero-length segment still indexes textbuf.blocks[s
	 * / blockSize].
	 */
	public static final void copyBytes(TextBuffer textbuf, int s, byte dst[],
	            int i, int k){
			Vector vec = new Vector();
			int deltapos = i - s;
			int endpos = s + k;
			int blockbegin = (s / textbuf.blockSize) * textbuf.blockSize;
			int blockend = blockbegin + textbuf.blockSize;
			int bpos = s;
			vec.addElement(new Integer(bpos));
			// this loop gets the byte positions of all the block boundaries in the
			// specified area
			while (blockend < endpos) {
				int idx = TextBuffer.intAt(vec.size() - 1, vec);
				if (idx < blockend)
					vec.addElement(new Integer(blockend));
				blockend += textbuf.blockSize;
			}
			vec.addElement(new Integer(endpos));
			// now loop through all the copy blocks
			for (int j = 0; j < vec.size() - 1; j++) {
				int s1 = ((Integer) vec.elementAt(j)).intValue();
				int e = ((Integer) vec.elementAt(j + 1)).intValue() - 1;
				int blocklen = e - s1 + 1;
				int bidx = s1 / textbuf.blockSize;
				int bofs = s1 % textbuf.blockSize;
				int dstbpos = s1 + deltapos;
				if (textbuf.blocks[bidx] != null)
					System.arraycopy(textbuf.blocks[bidx], bofs, dst, dstbpos, blocklen);
				else
					TextBuffer.clearBytes(dst, dstbpos);
			}

		

	}
}
