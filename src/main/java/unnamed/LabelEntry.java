/*
 * Groups an id, a label and a count as public, mutable fields.
 */
package unnamed;

public final class LabelEntry {
   public int id;
   public String label;
   public int count = 0;

   public LabelEntry(int id, String label, int count) {
      this.id = id;
      this.label = label;
      this.count = count;
   }
}
