package protocol;

/**
 * Transfer limits taken from the band's capability entries: windowLimit is how many data frames
 * may wait for acknowledgement at once (entry 3), windowTimeout the acknowledgement timeout in ms
 * (entry 4).
 */
public final class TransferLimits {
    public final int windowLimit;
    public final int windowTimeout;
    public final int version;

    public TransferLimits(int windowLimit, int windowTimeout, int version) {
        this.windowLimit = windowLimit;
        this.windowTimeout = windowTimeout;
        this.version = version;
    }
}
