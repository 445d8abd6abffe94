// Stand-in for Brigadier's CommandSyntaxException: a parse or command error with its message and, when known, where in the input it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Never records a stack trace, while Brigadier does by default.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return rawMessage + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
