/*
 * Mutable pair of an integer code and its display name, both public.
 */
package unnamed;

public final class IdLabel {

    public int    code;
    public String name;

    public IdLabel(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
