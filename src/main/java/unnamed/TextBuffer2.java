/*
 * Plain holder of a public char array and an int count.
 */
package unnamed;

public final class TextBuffer2 {

    public int count;
    public char chars[];
}
