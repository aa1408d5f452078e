package app.bridge;

import java.io.IOException;

public final class GattException extends IOException {
    public final String errorCode;
    public final boolean retryable;
    public final boolean fatal;
    public final boolean disconnected;

    /**
     * Stores message, cause, code and three independent flags as given; no combination is
     * rejected.
     */
    public GattException(String str, Exception exc, String str2, boolean z, boolean z2, boolean z3) {
        super(str, exc);
        this.errorCode = str2;
        this.retryable = z;
        this.fatal = z2;
        this.disconnected = z3;
    }
}
