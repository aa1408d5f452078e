package app.bridge;

import java.io.IOException;

/**
 * A transfer frame could not be sent or acknowledged, so the link counts as lost. Keeps the
 * cause's message.
 */
public final class ConnectionLostException extends IOException {
    public ConnectionLostException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
