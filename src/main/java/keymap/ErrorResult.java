package keymap;

import java.util.HashMap;

/**
 * Key code table: long keys to long values.
 */
public final class ErrorResult extends HashMap<Long, Long> {
    public ErrorResult() {
        super();
    }

    public ErrorResult(int initialCapacity) {
        super(initialCapacity);
    }
}
