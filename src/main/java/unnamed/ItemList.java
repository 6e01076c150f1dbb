/*
 * Growable list of JsonValue items kept in an array that is enlarged 20 slots at a time, with
 * per-index typed getters and a JSON-array rendering.
 */
package unnamed;

public final class ItemList {
   public int count;
   private JsonValue[] items;

   public final void add(JsonValue value) {
      // The first add allocates 20 slots; a full array is copied into one 20 slots larger, so the
      // 21st add grows it to 40.
      if (this.items == null) {
         this.count = 0;
         this.items = new JsonValue[this.count + 20];
      } else if (this.count == this.items.length) {
         JsonValue[] grown = new JsonValue[this.count + 20];
         System.arraycopy(this.items, 0, grown, 0, this.count);
         this.items = grown;
      }

      this.items[this.count++] = value;
   }

   public final int getItemValue(int index) {
      return this.items[index].asInt();
   }

   public final ItemList getSubList(int index) {
      return this.items[index].asRaw();
   }

   public final JsonMap getItemData(int index) {
      return this.items[index].asObject();
   }

   public final String getItemName(int index) {
      return this.items[index].asString();
   }

   public final String describe() {
      // Items are joined with bare commas, e.g. [x,y]; an empty list gives [].
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');

      for(int i = 0; i < this.count; ++i) {
         if (i > 0) {
            buffer.append(',');
         }

         buffer.append(this.items[i].toJson());
      }

      buffer.append(']');
      return buffer.toString();
   }
}
