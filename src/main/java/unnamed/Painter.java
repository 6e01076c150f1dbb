/*
 * Forwards rgb to the filter with offset 0, width w and a fixed 3.
 */
package unnamed;

public class Painter {   
	public static void draw(int[] rgb, int pOff, BufferFilter f, int w, int h)
	{
		f.process(rgb, 0, w, 3);
	}
}
