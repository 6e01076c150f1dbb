/*
 * Receives the ListItem reported as selected; BookCityScreen implements this to open URLs.
 */
package unnamed;

public interface ItemListener {
    void handleSelection(ListItem item);
}
