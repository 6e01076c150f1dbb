/*
 * Holds a single package-visible static int counter and nothing else.
 */
package unnamed;

public final class Counter {
    static int counter;

}
