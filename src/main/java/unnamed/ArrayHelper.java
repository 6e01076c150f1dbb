/*
 * Forwards pixels, start index zero, width and the constant 3 to target.fillRow.
 */
package unnamed;

public class ArrayHelper {
    public static void copyBlock(int[] pixels, int offset, RasterSource target, int width, int height) {
        target.fillRow(pixels, 0, width, 3);
    }
}
