/*
 * Hands a stored value to a MethodResult's success callback when run. Kind 0 leaves the value
 * alone; every other kind passes a byte-array value to WearChannel.wipe afterwards.
 */
package app.bridge;

import app.result.MethodResult;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final Object value;

    public ResultRunnable(MethodResult callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // No cleanup here, so a byte array stays as it was.
                this.callback.success(this.value);
                break;
            // For any kind but 0, a byte[] value is wiped after the callback, even
            // when the callback throws.
            default:
                MethodResult callback = this.callback;
                Object value = this.value;
                try {
                    callback.success(value);
                } finally {
                    if (value instanceof byte[]) {
                        WearChannel.wipe((byte[]) value);
                    }
                }
                break;
        }
    }
}
