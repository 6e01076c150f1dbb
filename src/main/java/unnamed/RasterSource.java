/*
 * Contract for mapping a value and filling a row of pixel ints.
 */
package unnamed;

public interface RasterSource {
    int mapValue(int value);

    void fillRow(int[] row, int offset, int y, int length);
}
