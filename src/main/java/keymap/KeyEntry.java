package keymap;

/**
 * One modifier key: its physical key code and the logical key it produces.
 */
public final class KeyEntry {
    public final long physicalKey;
    public final long logicalKey;

    public KeyEntry(long physicalKey, long logicalKey) {
        this.physicalKey = physicalKey;
        this.logicalKey = logicalKey;
    }
}
