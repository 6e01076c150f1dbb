/*
 * Insertion-ordered map from keys to TypedValue entries, which toJson writes back in that order.
 * Every typed getter goes through findEntry, which keeps its last hit in cursor and starts the
 * next search there. A missing key throws an undeclared Exception instead of returning null.
 */
package unnamed;

public final class JsonObject
{
  private int cursor = 0;
  private int size;
  private String[] keys;
  private TypedValue[] values;
  
  public final void put(String key, TypedValue value) {
    if (this.keys == null) {
      this.size = 0;
      // The arrays are created on the first put and grow by 20 slots when full, so the 21st put
      // copies into 40-slot arrays. A duplicate key is appended, not replaced.
      this.keys = new String[this.size + 20];
      this.values = new TypedValue[this.size + 20];
    } else if (this.size == this.keys.length) {
      String[] k = this.keys;
      TypedValue[] v = this.values;
      this.keys = new String[this.size + 20];
      this.values = new TypedValue[this.size + 20];
      System.arraycopy(k, 0, this.keys, 0, this.size);
      System.arraycopy(v, 0, this.values, 0, this.size);
    }
    this.keys[this.size] = key;
    this.values[this.size] = value;
    ++this.size;
  }
  
  // 从上次命中的位置起向前后两个方向同时查找
  public final TypedValue findEntry(String key) {
    try {
      int cursor = this.cursor;
      // The backward scan starts at the last hit and the forward scan just after it, and both stop
      // at the slot half the size away. With size 6 and cursor 0 the order is 1, 0, 2, 5, 4, 3. An
      // empty object throws ArithmeticException from the modulo.
      int backward = this.cursor + this.size / 2;
      backward %= this.size;
      this.cursor = ++this.cursor % this.size;
      do {
        if (this.cursor != backward) {
          if (this.keys[this.cursor].equals(key)) {
            return this.values[this.cursor];
          }
          this.cursor = ++this.cursor % this.size;
        }
        if (cursor != backward) {
          if (this.keys[cursor].equals(key)) {
            this.cursor = cursor;
            return this.values[cursor];
          }
          cursor = (cursor + this.size - 1) % this.size;
        }
      } while (cursor != this.cursor);
      
      if (this.keys[this.cursor].equals(key)) {
        return this.values[this.cursor];
      }
      throw new Exception("JSONObject Not find .");
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  public final String getString(String key) {
    return findEntry(key).getString();
  }
  
  public final int getInt(String key) {
    return findEntry(key).getInt();
  }
  
  public final JsonObject getObject(String key) {
    return findEntry(key).getConfig();
  }
  
  public final EntryList getArray(String key) {
    return findEntry(key).getRecord();
  }
  
  public final String toJson() {
    StringBuffer sbf = new StringBuffer();
    sbf.append('{');
    for (int i = 0; i < this.size; i++) {
      if (i > 0) {
        sbf.append(',');
      }
      sbf.append('"');
      sbf.append(this.keys[i]);
      sbf.append('"');
      
      sbf.append(':');
      sbf.append(this.values[i].describe());
    }
    sbf.append('}');
    return sbf.toString();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
