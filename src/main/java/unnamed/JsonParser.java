package unnamed;

public final class JsonParser {
    private String source;
    private int position;

    public JsonParser(String string) {
        this.source = string;
        this.position = 0;
    }

    public final TypedValue parse() {
        TypedValue result;
        try {
            result = this.parseValue();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        this.source = "";
        this.position = 0;


        return result;
    }

    private JsonObject parseObject() throws Exception {

        char ch;
        if ((ch = this.nextSignificantChar()) == 123) {
            JsonObject obj = new JsonObject();
            if (this.nextSignificantChar() == 125) {
                return obj;
            } else {
                this.unreadChar();

                String key = null;
                while (true) {
                    key = this.parseValue().getString();
                    if (this.nextSignificantChar() != 58) {
                        throw new Exception("Separator \":\" error:" + ch);
                    }

                    obj.put(key, this.parseValue());
                    if ((ch = this.nextSignificantChar()) != 44) {
                        if (ch != 125) {
                            throw new Exception("Separator \",\" error:" + ch);
                        }
                        break;
                    }
                }

                return obj;
            }
        } else {
            throw new Exception("BJSONObject Dataformation Error.");
        }
    }

    private EntryList parseArray() throws Exception {

        char separator;
        if ((separator = this.nextSignificantChar()) == 91) {
            EntryList list = new EntryList();
            if (this.nextSignificantChar() == 93) {
                return list;
            } else {
                this.unreadChar();
                while (true) {
                    list.add(this.parseValue());
                    if ((separator = this.nextSignificantChar()) != 44) {
                        if (separator != 93) {
                            throw new Exception("Separator \",\" error:" + separator);
                        }
                        break;
                    }
                }

                return list;
            }
        } else {
            throw new Exception("BJSONObject Dataformation Error.");
        }
    }

    private TypedValue parseValue() throws Exception {

        char cChar;
        switch (cChar = this.nextSignificantChar()) {
            case 34:
            case 39:
                return new TypedValue(this.parseString(cChar), (byte) 0);
            case 91:
                this.unreadChar();
                return new TypedValue(this.parseArray(), (byte) 3);
            case 123:
                this.unreadChar();
                return new TypedValue(this.parseObject(), (byte) 2);
            default:
                StringBuffer sBuffer = new StringBuffer();
                char cCurrentChar = cChar;
                while (cChar >= 32 && ",:]}/\\\"[{;=#".indexOf(cChar) < 0) {
                    sBuffer.append(cChar);
                    cChar = this.readChar();
                }

                this.unreadChar();
                String text = sBuffer.toString().trim();
                if (text.equals("")) {
                    throw new Exception("Missing value.");
                } else if (text.equalsIgnoreCase("true")) {
                    return new TypedValue(Boolean.TRUE, (byte) 4);
                } else if (text.equalsIgnoreCase("false")) {
                    return new TypedValue(Boolean.FALSE, (byte) 4);
                } else if (text.equalsIgnoreCase("null")) {
                    return new TypedValue(null, (byte) 7);
                } else {
                    if ((cCurrentChar < '0' || cCurrentChar > '9') && cCurrentChar != '.' && cCurrentChar != '-' && cCurrentChar != '+') {
                        throw new Exception("Error value:" + text);
                    }
                    if (cCurrentChar == '0') {
                        if (text.length() > 2 && (text.charAt(1) == 'x' || text.charAt(1) == 'X')) {
                            try {
                                return new TypedValue(new Integer(Integer.parseInt(text.substring(2), 16)), (byte) 1);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                return new TypedValue(new Integer(Integer.parseInt(text, 8)), (byte) 1);
                            } catch (Exception e) {

                            }
                        }
                    }
                    try {
                        return new TypedValue(Integer.valueOf(text), (byte) 1);
                    } catch (Exception e) {
                        try {
                            return new TypedValue(new Long(Long.parseLong(text)), (byte) 6);
                        } catch (Exception e1) {
                            try {
                                return new TypedValue(Double.valueOf(text), (byte) 5);
                            } catch (Exception e2) {
                                throw e2;
                            }
                        }
                    }
                }
        }
    }

    // skips whitespace, /* */, // and # comments
    private char nextSignificantChar() throws Exception {
        char cChar;
        while (true) {
            cChar = this.readChar();
            if (cChar == 47) {
                switch (this.readChar()) {
                    case 42:
                        while (true) {
                            char cCurrentChar;
                            if ((cCurrentChar = this.readChar()) == 0) {
                                throw new Exception("Unclosed comment.");
                            }

                            if (cCurrentChar == 42) {
                                if (this.readChar() == 47) {
                                    break;
                                }
                                this.unreadChar();
                            }
                        }
                        continue;
                    case 47:
                        while ((cChar = this.readChar()) != 10 && cChar != 13 && cChar != 0) {

                        }
                        continue;
                    default:
                        this.unreadChar();
                        return '/';
                }
            }
            if (cChar == 35) {
                while ((cChar = this.readChar()) != 10 && cChar != 13 && cChar != 0) {

                }
                continue;
            }
            if (cChar == 0 || cChar > 32) {
                return cChar;
            }
        }
    }

    private char readChar() {
        return this.position < this.source.length() ? this.source.charAt(this.position++) : '\u0000';
    }

    private void unreadChar() {
        if (this.position > 0) {
            this.position--;
        }
    }

    private String parseString(char cBox) throws Exception {
        StringBuffer sBuffer = new StringBuffer();

        while (true) {
            char cChar = this.readChar();
            if (cChar == 0 || cChar == 10 || cChar == 13) {
                throw new Exception("Unterminated string");
            }

            if (cChar == 92) {
                char cEscaped = this.readChar();
                switch (cEscaped) {
                    case 98:
                        sBuffer.append('\b');
                        continue;
                    case 102:
                        sBuffer.append('\f');
                        continue;
                    case 110:
                        sBuffer.append('\n');
                        continue;
                    case 114:
                        sBuffer.append('\r');
                        continue;
                    case 116:
                        sBuffer.append('\t');
                        continue;
                    case 117:
                        sBuffer.append((char) Integer.parseInt(this.readChars(4), 16));
                        continue;
                    case 120:
                        sBuffer.append((char) Integer.parseInt(this.readChars(2), 16));
                        continue;
                    default:
                        sBuffer.append(cEscaped);
                        continue;
                }
            }
            if (cChar == cBox) {
                return sBuffer.toString();
            }
            sBuffer.append(cChar);
        }
    }

    private String readChars(int count) throws Exception {
        int end;
        if ((end = this.position + count) >= this.source.length()) {
            throw new Exception("out of bounding.");
        } else {
            this.position += count;
            return this.source.substring(this.position - count, end);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
