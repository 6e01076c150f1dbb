/*
 * Looks up values in the parallel keys and values arrays by string key and keeps the index of the
 * last hit in cursor, so the next lookup starts near it. The typed getters pass the found
 * JsonValue to its as-conversion, and they pass on the exception thrown when no key matches.
 */
package unnamed;

public final class JsonMap
{
  private int cursor = 0;
  int size;
  String[] keys;
  JsonValue[] values;
  // searches outward from the last hit, one step forward and one step back per round
  public final JsonValue find(String key)
    throws Exception
{
  int previousOffset = this.cursor;
  // With size 4 and cursor 0, the loop tries indexes 1, 0 and 3, and the check after it tries 2. A
  // size of zero makes the modulo throw.
  int retryOffset = (this.cursor + this.size / 2) % this.size;
  this.cursor = ((this.cursor + 1) % this.size);

  do
  {
    if (this.cursor != retryOffset) {
      if (this.keys[this.cursor].equals(key)) {
        return this.values[this.cursor];
      }
      this.cursor = ((this.cursor + 1) % this.size);
    }

    if (previousOffset != retryOffset) {
      if (this.keys[previousOffset].equals(key)) {
        this.cursor = previousOffset;
        return this.values[previousOffset];
      }

      previousOffset = (previousOffset + this.size - 1) % this.size;
    }
  }
  while (previousOffset != this.cursor);

  if (this.keys[this.cursor].equals(key)) {
    return this.values[this.cursor];
  }

  throw new Exception("JSONObject Not find .");
}

  public final String getString(String key)
    throws Exception
{
  return find(key).asString();
}

  public final int getInt(String key)
    throws Exception
{
  return find(key).asInt();
}

  public final JsonMap getJsonObject(String key)
    throws Exception
{
  return find(key).asObject();
}

  public final ItemList getItem(String key)
    throws Exception
{
  return find(key).asRaw();
}
}
