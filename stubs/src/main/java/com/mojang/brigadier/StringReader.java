// Stand-in for Brigadier's StringReader: a cursor over a typed command line that the argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString();
        char quote = peek();
        int start = cursor++;
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        // On an unclosed quote the cursor goes back to the opening quote here, whereas Brigadier
        // leaves it at the end of the input when it reports the missing closing quote.
        cursor = start;
        throw error("Unclosed quoted string");
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected " + kind);
        cursor = start;
        return number;
    }

    public int readInt() throws CommandSyntaxException {
        String number = readNumber("integer");
        try {
            int value = Integer.parseInt(number);
            cursor += number.length();
            return value;
        } catch (NumberFormatException e) {
            throw error("Invalid integer '" + number + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        String number = readNumber("float");
        try {
            float value = Float.parseFloat(number);
            cursor += number.length();
            return value;
        } catch (NumberFormatException e) {
            throw error("Invalid float '" + number + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String number = readNumber("double");
        try {
            double value = Double.parseDouble(number);
            cursor += number.length();
            return value;
        } catch (NumberFormatException e) {
            throw error("Invalid double '" + number + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw error("Expected bool");
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }
}
