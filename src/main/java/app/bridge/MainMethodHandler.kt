/*
 * Routes channel method calls to a ConnectTask and ties a foreground ConnectionService to the
 * reported connection state. onMethodCall turns the call's arguments into a map and builds the
 * task, and sends "connect" and "scan" through the activity's Bluetooth permission request.
 * onConnectionState passes each state to the activity's listener. It also uses the activity's
 * shared serviceStarted flag so the service is started once and stopped only if it was started.
 */
package app.bridge

import android.content.Intent
import app.channel.MethodCallHandler
import app.method.MethodCall
import app.result.MethodResult
import com.lantelio.linklab.ConnectionService
import com.lantelio.linklab.MainActivity
import java.util.Collections

class MainMethodHandler(
    @JvmField val activity: MainActivity
) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // The cast throws if the call carries no method name.
        val method = call.method as String
        @Suppress("UNCHECKED_CAST")
        val data: Map<String, Any> = when (val argument = call.arguments) {
            is Map<*, *> -> argument as Map<String, Any>
            else -> if (method == "pausePolling") {
                // Here a non-map argument becomes a "paused" entry that is true only when the
                // argument is exactly true; null or any other value gives false.
                Collections.singletonMap("paused", argument == true)
            } else {
                emptyMap()
            }
        }
        val task = ConnectTask(activity, call, data, result)
        if (method == "connect" || method == "scan") {
            // For these two methods the task is handed to the permission request instead of being
            // invoked here; the boolean tells the request whether this is a scan.
            activity.requestBluetoothPermissions(result, method == "scan", task)
        } else {
            task.invoke()
        }
    }

    fun onConnectionState(data: Map<String, Any?>) {
        val activity = activity
        activity.stateListener?.onConnectionState(data)
        when (data["state"]) {
            "connecting", "authenticating", "ready" -> {
                // Repeated states do not start a started service again.
                if (activity.serviceStarted) {
                    return
                }
                try {
                    activity.startForegroundService(Intent(activity, ConnectionService::class.java))
                    // The flag is set only after a successful start, so a start that throws leaves
                    // it false and the next active state tries again.
                    activity.serviceStarted = true
                } catch (e: RuntimeException) {
                    // the service could not be started; try again on the next state change
                }
            }
            "disconnected" -> {
                if (activity.serviceStarted) {
                    activity.stopService(Intent(activity, ConnectionService::class.java))
                    activity.serviceStarted = false
                }
            }
        }
    }
}
