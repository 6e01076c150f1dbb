/*
 * Lets an int array serve Painter as a value source and act as a BufferFilter target: mapValue
 * reads data[offset + index], and process copies length ints from buffer into data at offset +
 * destPos.
 */
package unnamed;

public final class IntArraySlice extends Painter
  implements BufferFilter
{
  private final int[] data;
  private final int offset;

  public IntArraySlice(int[] array)
  {
    this(array, 0, array.length);
  }

  private IntArraySlice(int[] array, int offset, int length)
  {
    this.data = array;
    this.offset = 0;
  }

  public final int mapValue(int index)
  {
    return this.data[(this.offset + index)];
  }

  public final void process(int[] buffer, int srcOffset, int destPos, int length)
  {
    System.arraycopy(buffer, srcOffset, this.data, this.offset + destPos, length);
  }
}
