/*
 * A checked exception carrying a short code such as "CANCELLED", "LIMIT" or "NO_LOG" in getCode2,
 * next to its message.
 */
package app.bridge;

public final class LogException extends Exception {
    public final String getCode2;

    public LogException(String code, String message) {
        super(message);
        this.getCode2 = code;
    }
}
