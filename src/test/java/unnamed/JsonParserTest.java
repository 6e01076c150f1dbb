package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The JSON reader behind newgridset.rul and the search answers: comments, both quotes, escapes, number forms. */
public class JsonParserTest {
    private static JsonObject parse(String text) {
        return new JsonParser(text).parse().getConfig();
    }

    @Test
    public void skipsCommentsAndReadsBothQuotesWithEscapes() {
        JsonObject o = parse("/* block */ {// line\n 'a' : 'it\\'s \"x\"', # hash\n"
                + " \"b\":\"tab\\tnew\\nline \\u4e2d\\x41\", \"c\":{\"d\":[\"e\",'f']}}");
        assertEquals("it's \"x\"", o.getString("a"));
        assertEquals("tab\tnew\nline 中A", o.getString("b"));
        assertEquals("f", o.getObject("c").getArray("d").getEntryName(1));
        // what the record stores write with toJson / toText reads back the same
        JsonObject again = parse(o.toJson());
        assertEquals(o.getString("a"), again.getString("a"));
        assertEquals(o.getString("b"), again.getString("b"));
    }

    @Test
    public void readsNumbersInTheirForms() {
        EntryList l = new JsonParser("[12, 0x1F, 010, -3, 0, 4294967296, 2.5, true, null]").parse().getRecord();
        assertEquals(12, l.getEntryId(0));
        assertEquals(31, l.getEntryId(1));
        assertEquals(8, l.getEntryId(2));
        assertEquals(-3, l.getEntryId(3));
        assertEquals(0, l.getEntryId(4));
        assertEquals("[12,31,8,-3,0,4294967296,2.5,true,null]", l.toText());
    }

    @Test
    public void wrongInputAndWrongTypesThrow() {
        String[] bad = {"{\"a\":\"open", "{\"a\" 1}", "{\"a\":1;}", "[1 2]", "{\"a\":word}", "{\"a\":/* open"};
        for (String text : bad) {
            try {
                new JsonParser(text).parse();
                fail(text);
            } catch (Exception expected) {
                // as the screens' catch blocks expect
            }
        }
        JsonObject o = parse("{\"count\":\"2\",\"page\":1}");
        for (String key : new String[] {"missing", "count"}) {
            try {
                o.getInt(key);
                fail(key);
            } catch (Exception expected) {
                // a missing key or a string where a number is read
            }
        }
        assertEquals(1, o.getInt("page"));
    }
}
