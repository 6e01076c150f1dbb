/*
 * Holds a char buffer together with a count.
 */
package unnamed;

public final class TextSpan
{
  public int count;
  public char[] buffer;
}
