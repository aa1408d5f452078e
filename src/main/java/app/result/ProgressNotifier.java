package app.result;

import app.bridge.BandConnection;

/**
 * Hands a value back on the main thread. Kinds 3 and 4 send transfer progress to the Dart side
 * through the connection's state sink, 6 and 7 answer the result with the value, and 8 answers it
 * with the failure of a local-files task.
 */
public final class ProgressNotifier implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ProgressNotifier(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override public void run() {
        switch (kind) {
            case 3:
            case 4:
                ((BandConnection) target).onConnected.onConnectionState((java.util.Map) value);
                return;
            case 8:
                String message = ((Exception) value).getMessage();
                ((MethodResult) target).error("FILE", message == null ? "无法读取本地文件，请刷新后重试" : message, null);
                return;
            default:
                ((MethodResult) target).success(value);
        }
    }
}
