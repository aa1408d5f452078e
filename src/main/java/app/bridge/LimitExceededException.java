/*
 * An IOException subtype that marks a read stopped for size, so callers can tell it apart from
 * other I/O failures.
 */
package app.bridge;

import java.io.IOException;

public final class LimitExceededException extends IOException {
    public LimitExceededException(String message) {
        super(message);
    }
}
