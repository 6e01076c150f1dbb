/*
 * Stores only the title and value arguments, as public fields.
 */
package unnamed;

public final class TitledPair {

    public String title;
    public String value;

    public TitledPair(BookMenuPanel owner, String title, String label, String value, String detail, String extra, int index) {
        this.title = title;
        this.value = value;
    }
}
