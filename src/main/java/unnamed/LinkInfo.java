/*
 * Keeps the name, count and size passed to the constructor, but not the TextBook.
 */
package unnamed;

public final class LinkInfo
{

    String name;
    int count;
    int size;

    public LinkInfo(final TextBook decoder, final String name, final int count,
            final int size) {
        this.name = name;
        this.count = count;
        this.size = size;
    }
}
