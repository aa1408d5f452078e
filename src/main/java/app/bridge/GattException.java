/*
 * IOException that carries an error code string plus three flags, retryable, fatal and
 * disconnected, each fixed at construction.
 */
package app.bridge;

import java.io.IOException;

public final class GattException extends IOException {
    public final String errorCode;
    public final boolean retryable;
    public final boolean fatal;
    public final boolean disconnected;

    public GattException(String message, Exception cause, String errorCode, boolean retryable, boolean fatal, boolean disconnected) {
        super(message, cause);
        this.errorCode = errorCode;
        this.retryable = retryable;
        this.fatal = fatal;
        this.disconnected = disconnected;
    }
}
