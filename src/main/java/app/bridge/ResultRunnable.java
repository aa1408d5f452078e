package app.bridge;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final c0.m_2 callback;
    public final Object value;

    public ResultRunnable(c0.m_2 callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.c(this.value);
                break;
            // For any kind but 0, a byte[] value is passed to z0.f_2.R after the callback, even
            // when the callback throws.
            default:
                c0.m_2 callback = this.callback;
                Object value = this.value;
                try {
                    callback.c(value);
                } finally {
                    if (value instanceof byte[]) {
                        z0.f_2.R((byte[]) value);
                    }
                }
                break;
        }
    }
}
