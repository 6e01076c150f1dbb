package unnamed;

import java.util.Vector;

/**
 * ChunkedByteArray - Flexible byte data structure
 * Provides chunked storage for efficient memory management of large byte sequences.
 * Supports sparse allocation where chunks are only created when needed.
 */
public final class ChunkedByteArray extends BlockCopier
{
	/**
	 * Creates a new ChunkedByteArray with specified length and a chunk size of 500.
	 * @param length Total length of the byte array.
	 * @param name Name (not used).
	 */
	public ChunkedByteArray( int length, String name)
	{
		this( length, 500, name);
	}

	/**
	 * Internal constructor for ChunkedByteArray.
	 * @param length Total length of the byte array.
	 * @param m Requested chunk size (not used; 500 is used, limited to length).
	 * @param name Name (not used).
	 */
	private ChunkedByteArray( int length, int m, String name)
	{
		super ();
		int n;
		// The m argument is ignored. Chunks are 500 bytes, or length when shorter, so 300 bytes
		// make one chunk of 300.
		this.chunkSize = 500;
		this.length = length;
		if( this.chunkSize <= 0)
			this.chunkSize = 100;
		if( length > 0)
			this.chunkSize = Math.min( this.chunkSize, length);
		if( length >= 0)
		{
			// Length 1234 gives two full chunks and a last chunk of 234, three in all. For 1000,
			// lastChunkSize is 0 and both chunks are full size.
			n = this.length / this.chunkSize;
			this.lastChunkSize = this.length - n*this.chunkSize;
			if( this.lastChunkSize > 0)
				n++;
			this.chunkCount = n;
			this.chunks = new byte[ this.chunkCount][];
		}
		else
		{
			this.chunks = null;
			this.chunkCount = 0;
			this.lastChunkSize = 0;
		}
	}

	/**
	 * Sets a byte value at the specified index.
	 * Allocates chunks only when needed.
	 * @param index Index in the array.
	 * @param b Byte value to set.
	 */
	public final void setByte( int index, byte b)
	{
		int i = index / this.chunkSize;
		byte[] tmp1;
		int tmp3;
		// A zero byte never allocates a chunk, since getByte already returns 0 for an unallocated
		// one.
		if(this.chunks[i] == null && b !=0x00)
		{
			// Only the final chunk may be shorter than chunkSize.
			if(i == chunks.length-1 && this.lastChunkSize>0)
				tmp3 = this.lastChunkSize;
			else
				tmp3 = this.chunkSize;
			this.chunks[i] = new byte[ tmp3];
			this.allocatedBytes +=tmp3;
		}

		if(this.chunks[ i] != null)
		{
			int j = index%this.chunkSize;
			tmp1 = this.chunks[ i];
			tmp1[ j] = b;
		}
	}

	/**
	 * Gets a byte value at the specified index.
	 * Returns 0 for unallocated chunks.
	 * @param n Index in the array.
	 * @return Byte value, or 0 if not allocated.
	 */
	public final byte getByte( int n)
	{
		int i = n/this.chunkSize; // chunk index
		int j = n%this.chunkSize;

		if(this.chunks[ i] == null)
		{
			return 0;
		}
		else
		{
			return (byte)this.chunks[ i][ j];
		}
	}

	/**
	 * Copies data from source array to ChunkedByteArray,
	 * split into pieces at chunk boundaries.
	 * @param src Source byte array.
	 * @param srcPos Start position in source.
	 * @param dstPos Destination start position.
	 * @param len Number of bytes to copy.
	 */
	public final void write( byte[] src, int srcPos, int dstPos, int len)
	{
		Vector vector = new Vector();
		// i maps a source index to its destination index.
		int i = dstPos - srcPos;
		int j, m, n;
		byte[] tmp1;
		int tmp2;
		n = srcPos + len;
		// j is the start of the destination chunk holding dstPos, in source coordinates, and m is
		// the next chunk boundary. The vector collects the source indices where the copy must
		// split so that no piece crosses a chunk: srcPos 0, dstPos 450, len 100 give 0, 50, 100,
		// that is, 50 bytes to chunk 0 at offset 450 and 50 bytes to chunk 1 at offset 0.
		j = dstPos / this.chunkSize * this.chunkSize - i;
		m = j+this.chunkSize;
		vector.addElement( new Integer( srcPos));
		while( m < n)
		{
			if( intAt( vector.size()-1, vector) < m)
				vector.addElement( new Integer( m));
			m += this.chunkSize;
		}
 // end: while( m < n)
		vector.addElement( new Integer( n));
		for(n=0; n < (vector.size()-1); ++n)
		{
			j = ((Integer)vector.elementAt( n)).intValue();
			m = ((Integer)vector.elementAt( n+1)).intValue() - 1;
			tmp2 = m - j + 1;
			m = j + i;
			int o = m / this.chunkSize;
			int offset = m % this.chunkSize;
			if(this.chunks[ o] == null)
			{
				// Writing a nonzero byte forces allocation. That byte is the first of the piece
				// and is overwritten by the copy below.
				this.setByte( m, (byte)-1);
			}

			tmp1 = this.chunks[ o];
			System.arraycopy( src, j, tmp1, offset, tmp2);
		}
	} //END: write()

	/**
	 * Clears all bytes from the specified offset to the end of array.
	 * Zeroes out the range using block copying.
	 * @param startOffset Start offset to clear.
	 */
	public final void clearFrom( int startOffset)
	{
		// Zeros go through write, so clearing also allocates every chunk it touches.
		byte[] tmp = new byte[ Math.min( 50, this.length)];
		int n = this.length / tmp.length;
		int i;
		// n+1 blocks of up to 50 bytes always reach the end from any startOffset; blocks past the
		// end are skipped.
		for(i=0; i <= n; ++i)
		{
			int pos = startOffset + i*tmp.length;
			if( pos < this.length)
				this.write( tmp, 0, pos, Math.min( ( tmp.length), (int)((this.length)-pos)));
		}
	} //END: clearFrom()

	/**
	 * Static method to clear a byte array from specified offset.
	 * Zeroes out the array using block copying.
	 * @param array Byte array to clear.
	 * @param off Start offset to clear.
	 */
	static final void clear( byte[] array, int off)
	{
		byte[] tmp = new byte[ Math.min( 50, array.length)];
		int n = array.length / tmp.length;
		int i;
		for(i=0; i <= n; ++i)
		{
			int pos = off + i*tmp.length;
			if( pos < array.length)
				System.arraycopy( tmp, 0, array, pos, Math.min( ( tmp.length), (int)((array.length)-pos)));
		}
	} //END: clear

	/**
	 * Helper method to get integer from Vector at index.
	 * @param idx Index in vector.
	 * @param vector Vector containing Integer objects.
	 * @return Integer value at index.
	 */
	static final int intAt( int idx, Vector vector)
	{
		return ((Integer)vector.elementAt( idx)).intValue();
	}

	/**
	 * Number of chunks in the array.
	 */
	private final int chunkCount;
	/**
	 * Array of byte chunks (null for unallocated chunks).
	 */
	final byte[][] chunks;
	/**
	 * Size of the last chunk.
	 */
	private final int lastChunkSize;
	/**
	 * Total number of allocated bytes across all chunks.
	 */
	private int allocatedBytes;
	/**
	 * Length in bytes.
	 */
	private int length;
	/**
	 * Chunk size.
	 */
	int chunkSize = 500;
}
