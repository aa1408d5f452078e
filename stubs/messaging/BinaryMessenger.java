// Stand-in for the Flutter engine's binary messenger. It routes calls by channel name, and holds the Dart side's half:
// send() delivers a call from the Dart side to the app's handler, setDartHandler() answers the calls that the app invokes.
package messaging;

import android.os.Looper;

import app.channel.MethodCallHandler;
import app.method.MethodCall;
import app.result.MethodResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void setDartHandler(String channel, MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented, as the engine does. */
    public void send(String channel, String method, Object arguments, MethodResult result) {
        checkValue(arguments);
        MethodCallHandler handler = handlers.get(channel);
        MethodResult checked = new MethodResult() {
            @Override public void success(Object value) {
                checkValue(value);
                result.success(value);
            }

            @Override public void error(String code, String message, Object details) {
                checkValue(details);
                result.error(code, message, details);
            }

            @Override public void notImplemented() {
                result.notImplemented();
            }
        };
        if (handler == null) checked.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), checked);
    }

    /** A call from the app; it reaches the Dart side on the main thread, as the engine requires. */
    public void invokeDart(String channel, String method, Object arguments, MethodResult callback) {
        checkValue(arguments);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Methods must be invoked on the main thread");
        }
        MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            if (callback != null) callback.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : new MethodResult() {
            @Override public void success(Object value) {
            }

            @Override public void error(String code, String message, Object details) {
            }

            @Override public void notImplemented() {
            }
        });
    }

    /** The standard codec carries only null, booleans, numbers, strings, byte and number arrays, lists and maps. */
    public static void checkValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[] || value instanceof double[]) {
            return;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) checkValue(item);
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                checkValue(entry.getKey());
                checkValue(entry.getValue());
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }
}
