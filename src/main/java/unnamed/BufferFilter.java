/*
 * Declares a filter over a range of an int buffer, plus a mapping of single int values.
 */
package unnamed;

public interface BufferFilter {
    void process(int[] buf, int off, int len, int len2);

    int mapValue(int value);
}
