package commands;

import app.bridge.BandConnection;
import app.bridge.GattException;
import app.bridge.MethodCallDispatcher;
import app.bridge.TaskRunnable;
import app.result.MethodResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs one device method on the connection's executor: connect, install, uninstall (by package) or
 * refresh (the app list). Success answers with the snapshot; a failure posts a TaskRunnable (kind
 * 0) with its message and, for a GattException, the stage and the three flags as details.
 */
public final class BandCommand implements Runnable {
    public final BandConnection connection;
    public final String method;
    public final Map args;
    public final MethodCallDispatcher dispatcher;
    public final int kind;

    public BandCommand(BandConnection connection, String method, Map args,
                       MethodCallDispatcher dispatcher, int kind) {
        this.connection = connection;
        this.method = method;
        this.args = args;
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BandConnection connection = this.connection;
        MethodCallDispatcher dispatcher = this.dispatcher;
        try {
            switch (method) {
                case "connect":
                    connection.connect(args);
                    break;
                case "install":
                    connection.install(args);
                    break;
                case "uninstall":
                    connection.uninstall((String) args.get("package"));
                    connection.loadApps();
                    break;
                case "refresh":
                    connection.loadApps();
                    break;
                default:
                    connection.handler.post(() -> ((MethodResult) dispatcher.target).notImplemented());
                    return;
            }
            // The snapshot is taken on the main thread, where the scanner's device map changes.
            connection.handler.post(() -> dispatcher.onDeviceResult(connection.snapshot(), null, null));
        } catch (Exception error) {
            String message = error.getMessage();
            // An error without its own text takes the one the failed connect recorded.
            if (message == null || message.isEmpty()) {
                message = connection.errorMessage != null ? connection.errorMessage : error.toString();
            }
            // TaskRunnable takes a map, so other errors get empty details.
            LinkedHashMap details = new LinkedHashMap();
            if (error instanceof GattException) {
                GattException gattError = (GattException) error;
                details.put("stage", gattError.errorCode);
                details.put("reset", gattError.retryable);
                details.put("replyUnknown", gattError.fatal);
                details.put("connectionLost", gattError.disconnected);
            }
            connection.handler.post(new TaskRunnable(dispatcher, message, details, 0));
        }
    }
}
