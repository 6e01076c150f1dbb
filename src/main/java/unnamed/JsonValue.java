/*
 * Wraps one JSON value with a byte tag that drives both the typed accessors and serialisation: 0
 * String, 1 Integer, 2 JsonMap, 3 ItemList, 4 Boolean, 5 Double, 6 Long, 7 null. Each asX accessor
 * returns the value only when the tag matches. On a mismatch it throws an Exception whose message
 * carries the value's JSON text, passed through sneakyThrow so no throws clause is needed. toJson
 * turns strings and map keys into escaped quoted text through quote.
 */
package unnamed;

/** 基本JSON数据类型 */
public final class JsonValue {
    /** 值 */
    private Object value;

    /**
     * Tag read by every accessor and by toJson; a tag outside 0 to 7 serialises as an empty
     * string.
     */
    private byte type;

    public JsonValue(Object value, byte type) {
        this.value = value;
        this.type = type;
    }

    public final String asString() {
        if(this.type == 0) {
            return (String)this.value;
        }

        // The Exception is checked, and sneakyThrow lets it escape anyway; the leading throw tells
        // the compiler this path never returns normally.
        throw JsonValue.<RuntimeException>sneakyThrow(new Exception(new StringBuffer().append("DataType is Error.").append(this.toJson()).toString()));
    }

    public final int asInt() {
        if(this.type == 1) {
            return ((Integer) this.value).intValue();
        }

        throw JsonValue.<RuntimeException>sneakyThrow(new Exception(new StringBuffer().append("DataType is Error.").append(this.toJson()).toString()));
    }

    public final JsonMap asObject() {
        if(this.type == 2) {
            return (JsonMap)this.value;
        }

        throw JsonValue.<RuntimeException>sneakyThrow(new Exception(new StringBuffer().append("DataType is Error.").append(this.toJson()).toString()));
    }

    public final ItemList asRaw() {
        if(this.type == 3) {
            return (ItemList)this.value;
        }

        throw JsonValue.<RuntimeException>sneakyThrow(new Exception(new StringBuffer().append("DataType is Error.").append(this.toJson()).toString()));
    }

    public final String toJson(){
        String json = "";
        switch(this.type) {
            case 0:
                json = quote((String)this.value);
                return json;
            case 1:
                json = ((Integer) this.value).toString();
                return json;
            case 2: {
                JsonMap obj = (JsonMap)this.value;
                StringBuffer sb = new StringBuffer();
                sb.append('{');

                // Keys are quoted and escaped like string values. Values serialise recursively.
                for(int i = 0; i < obj.size; ++i) {
                    if(i > 0) {
                        sb.append(',');
                    }
                    // Entries are read from parallel keys and values arrays, using only the first
                    // size slots.
                    sb.append(quote(String.valueOf(obj.keys[i])));
                    sb.append(':');
                    sb.append(obj.values[i].toJson());
                }

                sb.append('}');
                json = sb.toString();
                return json;
            }
            case 3: {
                // The text comes straight from ItemList.describe, with no quoting or escaping
                // here.
                json = ((ItemList)this.value).describe();
                return json;
            }
            case 4:
                json = ((Boolean) this.value).booleanValue() ? "true" : "false";
                return json;
            case 5:
                json = ((Double) this.value).toString();
                return json;
            case 6:
                json = ((Long) this.value).toString();
                return json;
            case 7:
                json = "null";
                return json;
            // Unknown tags fall back to the initial empty string.
            default:
                return json;
        }
    }

    // 转义
    private static String quote(String source) {
        // A null or empty source yields just two quote characters.
        StringBuffer sb = new StringBuffer();
        sb.append('"');
        if(source != null && source.length() > 0) {
            for(int i = 0; i < source.length(); ++i) {
                char ch = source.charAt(i);
                switch(ch){
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\\':
                    // These cases fall through to default, so a backslash is appended and then the
                    // character itself, e.g. a double quote becomes backslash plus quote.
                    case '\"':
                    case '\'':
                        sb.append('\\');
                    default:
                        sb.append(ch);
                        break;
                }
            }
        }

        sb.append('"');
        return sb.toString();
    }

    // 抛出未声明的受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the Throwable is rethrown unchanged; callers
        // choose RuntimeException for T, which needs no declaration.
        throw (T) thrown;
    }
}
