/*
 * Tracks the scan of one named JSON value for a LogScanner, using a stack of JsonFrame objects
 * plus flags for quotes, literals and numbers. push always starts over by calling reset, and then
 * opens a frame only for '{' or '['.
 */
package app.bridge;

import java.util.ArrayDeque;

public final class JsonState {
    public final LogScanner owner;
    public final ArrayDeque stack;
    public boolean inLiteral;
    public boolean inQuotes;
    public int count;
    public int index;
    public int depth;
    public StringBuilder buffer;
    public String text;
    public boolean complete;
    public boolean inNumber;
    public final String name;

    public JsonState(LogScanner owner, String name) {
        this.owner = owner;
        this.stack = new ArrayDeque();
        this.index = -1;
        this.name = name;
    }

    /**
     * Clears only the per-value scan state; index, text, inNumber and name keep their values.
     */
    public final void reset() {
        this.stack.clear();
        this.inQuotes = false;
        this.inLiteral = false;
        this.depth = 0;
        this.count = 0;
        this.buffer = null;
        this.complete = false;
    }

    public final void push(char c, int n) {
        this.reset();

        // Any other character leaves the stack empty after the reset.
        if (c != '{' && c != '[') {
            return;
        }

        JsonFrame JsonFrame2 = new JsonFrame(c, n);

        this.stack.push(JsonFrame2);
    }
}
