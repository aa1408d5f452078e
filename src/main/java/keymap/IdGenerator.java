/*
 * A single shared atomic counter, starting at zero and reached through the static field.
 */
package keymap;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {
    public static final AtomicLong nextId = new AtomicLong(0);
}
