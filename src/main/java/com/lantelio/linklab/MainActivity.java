package com.lantelio.linklab;

import kotlin.jvm.functions.Function0;

import app.pool.PooledChannelHandler;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.bridge.ReferralChannel;
import app.bridge.CredentialStore;
import app.bridge.AvatarPicker;
import app.bridge.LocalFilesPlugin;
import app.bridge.LogLoader;
import app.bridge.LogException;
import app.bridge.LogImporter;
import app.bridge.TaskRunnable;
import app.bridge.BandConnection;
import app.bridge.BluetoothMethodHandler;
import app.bridge.MainMethodHandler;
import app.bridge.NoopChannelHandler;

import login.AccountLoginHolder;

import app.result.MethodResult;

import messaging.BinaryMessenger;

import ui.BaseActivity;

import update.AppUpdater;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import channels.StateListener;
import channels.MethodChannel;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Owns the bridge helpers and routes activity and permission results to them by request code.
 * Codes 23089 to 23095 and 401 each belong to one helper.
 */
public final class MainActivity extends BaseActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BandConnection connection;
    public MethodChannel methodChannel;
    public StateListener stateListener;
    public CredentialStore credentialStore;
    public PooledChannelHandler storeSession;

    public LogImporter logReader;
    public LocalFilesPlugin folderPicker;
    public AvatarPicker imagePicker;
    public AccountLoginHolder webDialogHolder;
    public ReferralChannel referralChannel;
    public boolean serviceStarted;
    public Function0 pendingPermissionCallback;
    public MethodResult pendingPermissionResult;

    /**
     * The start: every plug-in gets the engine's messenger, and the device, Bluetooth and no-op
     * channels get their handlers. Snapshots and transfer progress reach the Dart side as "state"
     * calls on the device channel.
     */
    @Override public void configureEngine(BinaryMessenger messenger) {
        credentialStore = new CredentialStore(this, messenger);
        storeSession = new PooledChannelHandler(this, messenger);
        logReader = new LogImporter(this, messenger);
        folderPicker = new LocalFilesPlugin(this, messenger);
        imagePicker = new AvatarPicker(this, messenger);
        webDialogHolder = new AccountLoginHolder(this, messenger);
        referralChannel = new ReferralChannel(this, messenger);
        new AppUpdater(this, messenger);
        MainMethodHandler deviceHandler = new MainMethodHandler(this);
        methodChannel = new MethodChannel(messenger, "wristbox/device");
        methodChannel.setMethodCallHandler(deviceHandler);
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        new MethodChannel(messenger, "wristbox/bluetooth").setMethodCallHandler(new BluetoothMethodHandler(this, adapter));
        connection = new BandConnection(this, adapter, deviceHandler, deviceHandler);
        stateListener = data -> methodChannel.invokeMethod("state", data);
        new MethodChannel(messenger, "wristbox/noop").setMethodCallHandler(new NoopChannelHandler());
    }

    /**
     * Every helper is torn down here so pending callers get a CLOSED error instead of waiting
     * forever. The connection service stops with the activity.
     */
    @Override public void onDestroy() {
        stateListener = null;
        if (connection != null) connection.close();
        stopService(new Intent(this, ConnectionService.class));
        if (credentialStore != null) credentialStore.executor.shutdown();
        // The channel handler is cleared before the final task is queued, so no new calls arrive.
        // Plain shutdown still runs that queued task.
        if (storeSession != null) {
            storeSession.channel.setMethodCallHandler(null);
            ExecutorService executor = storeSession.executor;
            executor.execute(storeSession::close);
            executor.shutdown();
        }
        if (logReader != null) {
            // cancelled is set first, then the stream is closed so a read in progress can end. Close
            // failures are ignored so the rest of the teardown still runs.
            logReader.cancelled = true;
            try {
                InputStream input = logReader.activeStream;
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            if (logReader.pendingResult != null) {
                logReader.pendingResult.error("CLOSED", "日志读取已取消", null);
            }
            logReader.pendingResult = null;
            logReader.channel.setMethodCallHandler(null);
            // shutdownNow also interrupts running tasks, unlike the plain shutdown used for the
            // store session's executor.
            logReader.executor.shutdownNow();
        }
        if (folderPicker != null) {
            folderPicker.channel.setMethodCallHandler(null);
            if (folderPicker.callback != null) {
                folderPicker.callback.error("CLOSED", "页面已关闭，请重新选择", null);
            }
            folderPicker.callback = null;
            folderPicker.executor.shutdownNow();
        }
        if (imagePicker != null) {
            imagePicker.pending = true;
            imagePicker.channel.setMethodCallHandler(null);
            if (imagePicker.pendingCallback != null) {
                imagePicker.pendingCallback.error("CLOSED", "图片选择已取消，请重试", null);
            }
            imagePicker.pendingCallback = null;
            imagePicker.executor.shutdownNow();
        }
        if (webDialogHolder != null) {
            Dialog dialog = (Dialog) webDialogHolder.dialog;
            if (dialog != null) dialog.dismiss();
        }
        if (referralChannel != null) referralChannel.close();
        super.onDestroy();
    }

    /**
     * When logReader exists, its request codes return early and never reach the folder or image
     * branches.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (logReader != null) {
            Context context = logReader.activity;
            SharedPreferences prefs = logReader.prefs;
            // 23095: all-files access settings; 23093/23094: picked log file or log folder.
            if (request == 23095) {
                // The pending result is cleared before it is answered, so it completes at most
                // once. Access counts as granted only on API 30 and above.
                MethodResult pending = logReader.pendingResult;
                logReader.pendingResult = null;
                if (pending != null) {
                    pending.success(Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager());
                }
                return;
            }
            if (request == 23093 || request == 23094) {
                MethodResult pending = logReader.pendingResult;
                // A result with no waiting caller is dropped.
                if (pending == null) {
                    return;
                }
                logReader.pendingResult = null;
                Uri picked = data == null ? null : data.getData();
                if (result == Activity.RESULT_OK && picked != null) {
                    if (request == 23094) {
                        try {
                            String treeDocumentId = DocumentsContract.getTreeDocumentId(picked);
                            // The folder name is the last path segment of the tree id, lowercased
                            // with Locale.ROOT so the comparison ignores case. For example,
                            // "primary:Download/ResearchLog" gives "researchlog".
                            String folderName = StringsKt.substringAfterLast(treeDocumentId, '/', treeDocumentId).toLowerCase(Locale.ROOT);
                            // Only those two folders from the external storage provider are
                            // accepted. The LogException message is passed to the caller
                            // unchanged.
                            if (!"com.android.externalstorage.documents".equals(picked.getAuthority())
                                    || !CollectionsKt.listOf(new String[]{"wearablelog", "researchlog"}).contains(folderName)) {
                                throw new LogException("FOLDER",
                                        "请选择手机 Download 下的 wearablelog 或 ResearchLog 文件夹；先导出一次日志，再授权文件夹");
                            }
                            // The persistable grant is taken before the uri is saved, so a failure
                            // leaves prefs untouched.
                            context.getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String previous = prefs.getString("folder", null);
                            prefs.edit().putString("folder", picked.toString()).apply();
                            // The old grant is released only when it is a different uri. Releasing
                            // the same uri would drop the grant just taken.
                            if (previous != null && !previous.equals(picked.toString())) {
                                Uri previousUri = Uri.parse(previous);
                                try {
                                    context.getContentResolver().releasePersistableUriPermission(previousUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (Exception ignored) {
                                }
                            }
                            pending.success(Boolean.TRUE);
                        } catch (Exception error) {
                            pending.error("FOLDER",
                                    error instanceof LogException ? error.getMessage() : "无法保存日志文件夹权限，请重新授权",
                                    null);
                        }
                        return;
                    }
                    // A picked single file (23093) goes straight to reading with the same pending
                    // result.
                    logReader.runTask(pending, new LogLoader(picked, logReader));
                    return;
                }
                // On cancel or empty data, a folder request answers false and a file request
                // answers null.
                pending.success(request == 23094 ? Boolean.FALSE : null);
                return;
            }
        }
        if (folderPicker != null && request == 23089) {
            MethodResult callback = folderPicker.callback;
            if (callback == null) {
                return;
            }
            // The callback is cleared before use so it fires only once.
            folderPicker.callback = null;
            Uri tree = data == null ? null : data.getData();
            if (result != Activity.RESULT_OK || tree == null) {
                callback.success(Boolean.FALSE);
                return;
            }
            try {
                folderPicker.activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                SharedPreferences.Editor editor = folderPicker.prefs.edit();
                Set folders = folderPicker.getFolders();
                // Saved roots are copied into a new insertion-ordered set sized for one more
                // entry. A uri that is already saved is not added twice.
                LinkedHashSet roots = new LinkedHashSet<>(MapsKt.mapCapacity(folders.size() + 1));
                roots.addAll(folders);
                roots.add(tree.toString());
                editor.putStringSet("folders", roots).apply();
                callback.success(Boolean.TRUE);
            } catch (Exception error) {
                callback.error("ACCESS", "此文件夹无法保持访问权限，请重新选择本地文件夹", null);
            }
            return;
        }
        // The callback stays pending while the executor task handles the image. Only an empty
        // result clears it here, answering null.
        if (imagePicker != null && request == 23090 && imagePicker.pendingCallback != null) {
            MethodResult callback = imagePicker.pendingCallback;
            Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (uri == null) {
                imagePicker.pendingCallback = null;
                callback.success(null);
                return;
            }
            imagePicker.executor.execute(new TaskRunnable(uri, imagePicker, callback, 4));
        }
    }

    /**
     * Both pending fields are cleared before answering so a new request can start. An empty grants
     * array counts as denied.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != 401) return;
        Function0 callback = pendingPermissionCallback;
        MethodResult error = pendingPermissionResult;
        pendingPermissionCallback = null;
        pendingPermissionResult = null;
        boolean granted = grants.length != 0;
        for (int grant : grants) {
            if (grant != android.content.pm.PackageManager.PERMISSION_GRANTED) granted = false;
        }
        // On success the callback is posted to the main handler.
        if (granted) mainHandler.post(callback::invoke);
        else if (error != null) error.error("PERMISSION", "请允许附近设备或蓝牙扫描权限", null);
    }

    /**
     * API 31 and above need connect and scan. Below that, fine location is needed only for
     * background scan; otherwise nothing is needed. With nothing missing the callback runs at
     * once. Only one request may be pending, so a second caller gets BUSY.
     */
    public final void requestBluetoothPermissions(MethodResult result, boolean backgroundScan, Function0 callback) {
        Iterable requested = Build.VERSION.SDK_INT >= 31
            ? CollectionsKt.listOf(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"})
            : backgroundScan
                ? CollectionsKt.listOf("android.permission.ACCESS_FINE_LOCATION")
                : CollectionsKt.emptyList();
        ArrayList<String> missing = new ArrayList<>();
        for (Object permission : requested) if (checkSelfPermission((String) permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add((String) permission);
        if (missing.isEmpty()) {
            callback.invoke();
            return;
        }
        if (pendingPermissionCallback != null) {
            result.error("BUSY", "请先完成当前权限授权", null);
            return;
        }
        pendingPermissionCallback = callback;
        pendingPermissionResult = result;
        requestPermissions(missing.toArray(new String[0]), 401);
    }
}
