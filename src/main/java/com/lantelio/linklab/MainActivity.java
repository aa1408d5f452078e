package com.lantelio.linklab;

import functions.DataSource;

import pairing.ExecutorHolder;

import text.Strings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.lifecycle.p_2;

import app.bridge.ReferralChannel;
import bridge.CredentialStore;
import app.bridge.AvatarPicker;
import app.bridge.LocalFilesPlugin;
import app.bridge.LogLoader;
import app.bridge.LogException;
import app.bridge.LogImporter;
import app.bridge.DispatchRunnable;
import app.bridge.BandConnection;

import login.AccountLoginHolder;

import results.MethodResult;

import ui.BaseActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import channels.StateListener;
import channels.MessageChannel;
import channels.ImageResultSink;

import collections.EmptyList;
import collections.MapBuilder;
import collections.ListUtil;

import lists.ListFactory;

/**
 * Owns the bridge helpers and routes activity and permission results to them by request code.
 * Codes 23089 to 23095 and 401 each belong to one helper.
 */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BandConnection connection;
    public MessageChannel methodChannel;
    public StateListener logSession;
    public CredentialStore backgroundTask;
    public ExecutorHolder pairingSession;

    public LogImporter logReader;
    public LocalFilesPlugin folderPicker;
    public AvatarPicker imagePicker;
    public AccountLoginHolder webDialogHolder;
    public ReferralChannel referralChannel;
    public boolean pendingFlag;
    public DataSource pendingPermissionCallback;
    public MethodResult pendingPermissionResult;

    /**
     * Every helper is torn down here so pending callers get a CLOSED error instead of waiting
     * forever. The connection service stops with the activity.
     */
    @Override public void onDestroy() {
        logSession = null;
        if (connection != null) connection.close();
        stopService(new Intent(this, ConnectionService.class));
        if (backgroundTask != null) backgroundTask.executor.shutdown();
        // The channel handler is cleared before the final task is queued, so no new calls arrive.
        // Plain shutdown still runs that queued task.
        if (pairingSession != null) {
            ((MessageChannel) pairingSession.channel).setHandler(null);
            ExecutorService executor = (ExecutorService) pairingSession.executor;
            executor.execute(new p_2(6, pairingSession));
            executor.shutdown();
        }
        if (logReader != null) {
            // closed is set first, then the stream is closed so a read in progress can end. Close
            // failures are ignored so the rest of the teardown still runs.
            logReader.closed = true;
            try {
                InputStream input = logReader.input;
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            if (logReader.pendingResult != null) {
                logReader.pendingResult.error("CLOSED", "日志读取已取消", null);
            }
            logReader.pendingResult = null;
            logReader.channel.setHandler(null);
            // shutdownNow also interrupts running tasks, unlike the plain shutdown used for the
            // pairing executor.
            logReader.executor.shutdownNow();
        }
        if (folderPicker != null) {
            folderPicker.channel.setHandler(null);
            if (folderPicker.callback != null) {
                folderPicker.callback.error("CLOSED", "页面已关闭，请重新选择", null);
            }
            folderPicker.callback = null;
            folderPicker.executor.shutdownNow();
        }
        if (imagePicker != null) {
            imagePicker.closed = true;
            imagePicker.channel.setHandler(null);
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
            Context context = logReader.context;
            SharedPreferences prefs = logReader.prefs;
            // 23095: all-files access settings; 23093/23094: picked log file or log folder.
            if (request == 23095) {
                // The pending result is cleared before it is answered, so it completes at most
                // once. Access counts as granted only on API 30 and above.
                ImageResultSink pending = logReader.pendingResult;
                logReader.pendingResult = null;
                if (pending != null) {
                    pending.success(Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager());
                }
                return;
            }
            if (request == 23093 || request == 23094) {
                ImageResultSink pending = logReader.pendingResult;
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
                            String folderName = Strings.substringAfterLast(treeDocumentId, '/', treeDocumentId).toLowerCase(Locale.ROOT);
                            // Only those two folders from the external storage provider are
                            // accepted. The LogException message is passed to the caller
                            // unchanged.
                            if (!"com.android.externalstorage.documents".equals(picked.getAuthority())
                                    || !ListUtil.listOf(new String[]{"wearablelog", "researchlog"}).contains(folderName)) {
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
                    logReader.startRead(pending, new LogLoader(picked, logReader));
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
                folderPicker.context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                SharedPreferences.Editor editor = folderPicker.prefs.edit();
                Set folders = folderPicker.getFolders();
                // Saved roots are copied into a new insertion-ordered set sized for one more
                // entry. A uri that is already saved is not added twice.
                LinkedHashSet roots = new LinkedHashSet<>(MapBuilder.mapCapacity(folders.size() + 1));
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
            imagePicker.executor.execute(new DispatchRunnable(uri, imagePicker, callback, 4));
        }
    }

    /**
     * Both pending fields are cleared before answering so a new request can start. An empty grants
     * array counts as denied.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != 401) return;
        DataSource callback = pendingPermissionCallback;
        MethodResult error = pendingPermissionResult;
        pendingPermissionCallback = null;
        pendingPermissionResult = null;
        boolean granted = grants.length != 0;
        for (int grant : grants) {
            if (grant != android.content.pm.PackageManager.PERMISSION_GRANTED) granted = false;
        }
        // On success the callback is posted to the main handler.
        if (granted) mainHandler.post(new p_2(5, callback));
        else if (error != null) error.error("PERMISSION", "请允许附近设备或蓝牙扫描权限", null);
    }

    /**
     * API 31 and above need connect and scan. Below that, fine location is needed only for
     * background scan; otherwise nothing is needed. With nothing missing the callback runs at
     * once. Only one request may be pending, so a second caller gets BUSY.
     */
    public final void requestBluetoothPermissions(MethodResult result, boolean backgroundScan, DataSource callback) {
        Iterable requested = Build.VERSION.SDK_INT >= 31
            ? ListUtil.listOf(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"})
            : backgroundScan
                ? ListFactory.single("android.permission.ACCESS_FINE_LOCATION")
                : EmptyList.INSTANCE;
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
