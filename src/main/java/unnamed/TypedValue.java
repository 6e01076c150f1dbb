/*
 * Holds one parsed value with a type tag: 0 String, 1 Integer, 2 JsonObject, 3 EntryList, 4
 * Boolean, 5 Double, 6 Long, 7 null. The getters check the tag before casting, and describe
 * renders the value as text.
 */
package unnamed;

public final class TypedValue
{
  private byte type;
  private Object value;

  public TypedValue(Object value, byte type)
  {
    this.value = value;
    this.type = type;
  }

  /**
   * Each typed getter throws a plain Exception, undeclared, when the tag differs, quoting the
   * value in the message.
   */
  public final String getString()
  {
    if (this.type == 0) {
      return (String)this.value;
    }

    throw sneakyThrow(new Exception("DataType is Error." + describe()));
  }

  public final int getInt()
  {
    if (this.type == 1) {
      return ((Integer)this.value).intValue();
    }

    throw sneakyThrow(new Exception("DataType is Error." + describe()));
  }

  public final JsonObject getConfig()
  {
    if (this.type == 2) {
      return (JsonObject)this.value;
    }

    throw sneakyThrow(new Exception("DataType is Error." + describe()));
  }

  public final EntryList getRecord()
  {
    if (this.type == 3) {
      return (EntryList)this.value;
    }

    throw sneakyThrow(new Exception("DataType is Error." + describe()));
  }

  /**
   * Strings are quoted, and each backslash, quote, apostrophe or listed control character gets a
   * backslash before it while the character itself is kept: a"b becomes "a\"b", and a newline
   * becomes a backslash followed by the raw newline. An unknown tag gives an empty string.
   */
  public final String describe()
  {
    String str = "";

    switch (this.type) {
    case 0:
      String value = (String)this.value;
      StringBuffer sb = new StringBuffer();
      sb.append('"');
      if ((value != null) && (value.length() > 0)) {
        for (int i = 0; i < value.length(); i++) {
          char ch = value.charAt(i);
          switch (ch) {
          case '\\':
          case '"':
          case '\'':
          case '\b':
          case '\f':
          case '\n':
          case '\r':
          case '\t':
            sb.append('\\');
          }

          sb.append(ch);
        }
      }
      sb.append('"');
      str = sb.toString();
      break;
    case 1:
      str = ((Integer)this.value).toString();
      break;
    case 4:
      str = ((Boolean)this.value).booleanValue() ? "true" : "false";
      break;
    case 5:
      str = ((Double)this.value).toString();
      break;
    case 6:
      str = ((Long)this.value).toString();
      break;
    case 7:
      str = "null";
      break;
    case 2:
      str = ((JsonObject)this.value).toJson();
      break;
    case 3:
      str = ((EntryList)this.value).toText();
      break;
    }

    return str;
  }

  /**
   * The unchecked cast lets a checked Exception escape callers that declare no throws clause, and
   * the RuntimeException return type lets them write throw sneakyThrow(...).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
