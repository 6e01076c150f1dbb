/*
 * Copies a run of bytes out of a ChunkedByteArray by cutting the source range at the source's
 * chunk boundaries so that each piece sits inside one chunk. Each piece lands at its source
 * position shifted by destStart - sourceStart. A present chunk is copied, while a null chunk
 * triggers clearFrom or ChunkedByteArray.clear at the piece's destination start.
 */
package unnamed;

import java.util.Vector;

/**
 * Copies blocks of bytes out of chunked byte arrays.
 */
public class BlockCopier {

	/**
	 * Copy a block of bytes from one ChunkedByteArray to another.
	 */
	public static void copyBetween(ChunkedByteArray source, int sourceStart, ChunkedByteArray dest, int destStart, int length) {
		if (length == 0)
			return;

		ChunkedByteArray src = source;
		int srcStart = sourceStart;
		ChunkedByteArray dst = dest;
		int dstStart = destStart;
		int size = length;

		Vector transfer = new Vector();
		// Constant shift from a source position to its destination position, added to every piece
		// start.
		int adj = dstStart - srcStart;
		int endPos = srcStart + size;
		// With chunkSize 10, srcStart 7 and length 15, endPos is 22 and firstC is 0, so the first
		// inner boundary is 10; the loop adds 10 and 20, giving boundaries [7, 10, 20, 22].
		int firstC = (srcStart / src.chunkSize) * src.chunkSize;
		int nextStart = firstC + src.chunkSize;
		transfer.addElement(new Integer(srcStart));

		// split the range at chunk boundaries
		while (nextStart < endPos) {
			int lastStartPos = ChunkedByteArray.intAt(transfer.size() - 1, transfer);
			if (lastStartPos < nextStart)
				transfer.addElement(new Integer(nextStart));
			nextStart += src.chunkSize;
		}

		transfer.addElement(new Integer(endPos));

		// Consecutive boundaries give 7..9 in chunk 0 at offset 7, 10..19 in chunk 1 and 20..21 in
		// chunk 2, sizes 3, 10 and 2.
		for (int i = 0; i < transfer.size() - 1; i++) {
			int sstart = ((Integer) transfer.elementAt(i)).intValue();
			int send = ((Integer) transfer.elementAt(i + 1)).intValue() - 1;
			int blockSize = send - sstart + 1;
			int rsid = sstart / src.chunkSize;
			int rchunkPos = sstart % src.chunkSize;
			int rblockStart = sstart + adj;

			if (src.chunks[rsid] != null)
				dst.write(src.chunks[rsid], rchunkPos, rblockStart, blockSize);
			else
				dst.clearFrom(rblockStart);
		}
	}

	/**
	 * Copy a block of bytes from a ChunkedByteArray to a plain byte array.
	 */
	public static final void copyToBytes(ChunkedByteArray source, int sourceStart, byte[] dest, int destStart, int length) {
		ChunkedByteArray src = source;
		int srcStart = sourceStart;
		byte[] dst = dest;
		int dstStart = destStart;
		int size = length;

		Vector transfer = new Vector();
		int adj = dstStart - srcStart;
		int endPos = srcStart + size;
		int firstC = (srcStart / src.chunkSize) * src.chunkSize;
		int nextStart = (firstC + src.chunkSize);
		transfer.addElement(new Integer(srcStart));

		// split the range at chunk boundaries
		while (nextStart < endPos) {
			int lastStartPos = ChunkedByteArray.intAt(transfer.size() - 1, transfer);
			if (lastStartPos < nextStart)
				transfer.addElement(new Integer(nextStart));
			nextStart += src.chunkSize;
		}

		transfer.addElement(new Integer(endPos));

		// Same piece loop as copyBetween, but each piece goes to a plain array at sstart + adj.
		for (int i = 0; i < transfer.size() - 1; i++) {
			int sstart = ((Integer) transfer.elementAt(i)).intValue();
			int send = ((Integer) transfer.elementAt(i + 1)).intValue() - 1;
			int blockSize = send - sstart + 1;
			int rsid = sstart / src.chunkSize;
			int rchunkPos = sstart % src.chunkSize;
			int rblockStart = sstart + adj;

			if (src.chunks[rsid] != null)
				System.arraycopy(src.chunks[rsid], rchunkPos, dst, rblockStart, blockSize);
			else
				ChunkedByteArray.clear(dst, rblockStart);
		}
	}
}
