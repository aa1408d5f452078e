/*
 * Routes calls from a platform method channel to one of several native handlers, chosen by the
 * integer kind fixed at construction, and casts target to the type that kind expects. onMethodCall
 * wraps dispatch and rethrows IOException unchecked. dispatch matches the method name and then
 * does one of three things: answers at once, hands the work to an executor through TaskRunnable,
 * or starts a system activity and parks the MethodResult in a pending field on the handler so a
 * later activity result can complete it. The same object also serves as a plain callback:
 * onDeviceResult treats target as a MethodResult, and reply treats it as another dispatcher that
 * wraps a key-event response handler. Several branches answer a second request with BUSY while
 * their pending field is set.
 */
package app.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import login.AccountLoginHolder;
import update.AppUpdater;
import app.channel.MethodCallHandler;
import app.method.MethodCall;
import app.pool.PooledChannelHandler;
import app.result.MethodResult;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.jvm.internal.Ref;

/**
 * Each instance plays one role, and kind and target must agree. Every branch casts target without
 * a check, so a mismatched pair fails with ClassCastException when it is first used.
 */
public final class MethodCallDispatcher implements MethodCallHandler, BasicMessageChannel.Reply {
    /**
     * Selects the branch in dispatch. Values 3 to 9 have their own branches; any other value,
     * negative ones included, takes the pooled-handler default.
     */
    public final int kind;
    /**
     * Its type depends on both kind and the entry point used. It may be a handler, a MethodResult,
     * or another dispatcher.
     */
    public final Object target;

    public MethodCallDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A null error means success with the whole snapshot. Any other error goes to error() under
     * the fixed code DEVICE, with details.
     */
    public final void onDeviceResult(LinkedHashMap snapshot, String error, Map details) {
        // kind plays no part here. Only the target's type matters, so this instance must have been
        // built with a MethodResult target.
        MethodResult methodResult = (MethodResult) this.target;
        if (error == null) {
            methodResult.success(snapshot);
        } else {
            methodResult.error("DEVICE", error, details);
        }
    }

    /**
     * handled stays false when reply is null, or when the JSON lacks a boolean "handled". The inner
     * callback is therefore always invoked exactly once, even on a bad message.
     */
    @Override
    public final void reply(Object reply) {
        // Here target must itself be a MethodCallDispatcher whose own target is an EventResponseHandler.
        MethodCallDispatcher dispatcher = (MethodCallDispatcher) this.target;
        // The default of false is what the framework receives whenever the reply cannot be read.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) dispatcher.target).onFrameworkResponse(handled);
    }

    /**
     * The channel interface method is not declared to throw IOException, so dispatch's checked
     * exception is rethrown as UncheckedIOException. In practice that exception comes from the
     * login branch reading its script asset.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        try {
            dispatch(methodCall, methodResult);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public final void dispatch(MethodCall methodCall, MethodResult methodResult) throws IOException {
        // Kinds 3 to 9 are listed explicitly. Every other kind, including 0 to 2, falls into the
        // default branch and treats target as a PooledChannelHandler.
        switch (this.kind) {
            default:
                // Kinds without an explicit case, including 0, 1 and 2, land here. A target of
                // another type fails at this cast.
                PooledChannelHandler storeSession = (PooledChannelHandler) this.target;
                // The call goes onto the handler's own executor, so dispatch returns before any
                // work or reply happens.
                storeSession.executor.execute(new TaskRunnable(storeSession, methodCall, methodResult, 9));
                return;
            case 9:
                LogImporter logImporter = (LogImporter) this.target;
                Activity logActivity = logImporter.activity;
                String logMethod = methodCall.method;
                // Breaking to this label skips the shared picker code and lands on notImplemented.
                // A null name also reaches notImplemented, because the if is skipped.
                unknownMethod:
                if (logMethod != null) {
                    // The hash codes only narrow the choice. Each case still compares with equals,
                    // and a collision or an unknown name reaches methodResult.notImplemented() below.
                    switch (logMethod.hashCode()) {
                        case -2112224069:
                            if (!logMethod.equals("forgetFolder")) {
                                break unknownMethod;
                            }
                            MethodResult pendingLogResult = logImporter.pendingResult;
                            SharedPreferences logPrefs = logImporter.prefs;
                            // forgetFolder is refused while a picker or access request is still
                            // waiting on pendingResult, so that request's folder is not dropped
                            // under it.
                            if (pendingLogResult != null) {
                                methodResult.error("BUSY", "请先完成当前日志操作", null);
                                return;
                            }
                            // The folder is stored as a URI string. When none is saved, only the
                            // harmless removal and success below run.
                            String folder = logPrefs.getString("folder", null);
                            if (folder != null) {
                                Uri folderUri = Uri.parse(folder);
                                try {
                                    // Releases the persisted grant for the saved tree. Any
                                    // exception, such as a grant that no longer exists, is
                                    // swallowed so the preference is still cleared.
                                    logActivity.getContentResolver().releasePersistableUriPermission(folderUri, 1);
                                } catch (Exception ignored) {
                                }
                            }
                            // apply() commits in memory at once and writes to disk in the
                            // background, so success can be sent right away.
                            logPrefs.edit().remove("folder").apply();
                            methodResult.success(null);
                            return;
                        case -1309560732:
                            if (logMethod.equals("scanLatest")) {
                                // scanLatest does not touch pendingResult here;
                                // LogImporter.runTask receives the result and a LogLoader built
                                // from the call.
                                logImporter.runTask(methodResult, new LogLoader(logImporter, methodCall));
                                return;
                            }
                            break unknownMethod;
                        case -142834518:
                            if (!logMethod.equals("grantFolder")) {
                                break unknownMethod;
                            }
                            // A plain break leaves only the inner switch, so grantFolder continues
                            // into the shared picker code below, as pick does.
                            break;
                        case 3440673:
                            if (!logMethod.equals("pick")) {
                                break unknownMethod;
                            }
                            break;
                        case 19313990:
                            if (logMethod.equals("openHealth")) {
                                try {
                                    Intent healthIntent = null;
                                    // The candidates are tried in list order and the first package
                                    // with a launch intent wins. When neither has one,
                                    // healthIntent stays null and the HEALTH error below is sent.
                                    Iterator it = kotlin.collections.CollectionsKt.listOf(new String[]{"com.mi.health", "com.xiaomi.wearable"}).iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        }
                                        String healthPackage = (String) it.next();
                                        healthIntent = logActivity.getPackageManager().getLaunchIntentForPackage(healthPackage);
                                        if (healthIntent != null) {
                                            break;
                                        }
                                    }
                                    if (healthIntent == null) {
                                        methodResult.error("HEALTH", "未找到小米运动健康，请从手机桌面手动打开", null);
                                        return;
                                    }
                                    logActivity.startActivity(healthIntent);
                                    methodResult.success(null);
                                    return;
                                } catch (Exception ignored) {
                                    methodResult.error("HEALTH", "无法打开运动健康，请从桌面手动打开", null);
                                    return;
                                }
                            }
                            break unknownMethod;
                        case 76111865:
                            if (logMethod.equals("requestLogAccess")) {
                                if (logImporter.pendingResult != null) {
                                    methodResult.error("BUSY", "请先完成当前日志操作", null);
                                    return;
                                }
                                // The all-files access setting only exists from API 30, so older
                                // systems are pointed to the folder grant.
                                if (android.os.Build.VERSION.SDK_INT < 30) {
                                    methodResult.error("SCOPED_ACCESS", "此系统请使用日志文件夹授权", null);
                                    return;
                                }
                                // If access is already granted, the call answers true without
                                // opening settings or touching pendingResult.
                                if (android.os.Environment.isExternalStorageManager()) {
                                    methodResult.success(Boolean.TRUE);
                                    return;
                                }
                                Intent accessIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", android.net.Uri.parse("package:" + logActivity.getPackageName()));
                                try {
                                    // pendingResult is set before the launch so that a result
                                    // arriving early still finds it. onActivityResult receives
                                    // 23095 back as the request code.
                                    logImporter.pendingResult = methodResult;
                                    logActivity.startActivityForResult(accessIntent, 23095);
                                    return;
                                } catch (Exception ignored) {
                                    // Clearing pendingResult on a failed launch keeps later calls
                                    // from being refused as BUSY forever.
                                    logImporter.pendingResult = null;
                                    methodResult.error("SCOPED_ACCESS", "系统无法打开访问授权，请使用日志文件夹授权", null);
                                    return;
                                }
                            }
                            break unknownMethod;
                        default:
                            break unknownMethod;
                    }
                    // "grantFolder" and "pick" both end up here
                    if (logImporter.pendingResult != null) {
                        methodResult.error("BUSY", "请先完成当前日志操作", null);
                        return;
                    }
                    // The shared picker code runs only for grantFolder or pick, because every
                    // other name has already returned or broken to the label.
                    try {
                        logImporter.pendingResult = methodResult;
                        boolean isFolder = logMethod.equals("grantFolder");
                        // A folder grant opens the document-tree picker, while pick opens a
                        // single-document picker.
                        Intent pickIntent = new Intent(isFolder ? "android.intent.action.OPEN_DOCUMENT_TREE" : "android.intent.action.OPEN_DOCUMENT");
                        // LOCAL_ONLY asks the picker to offer on-device documents only.
                        pickIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
                        pickIntent.addFlags(1);
                        if (isFolder) {
                            pickIntent.addFlags(64);
                            // The initial URI is a hint that points the tree picker at a fixed
                            // folder under Download. The picker may ignore it.
                            pickIntent.putExtra("android.provider.extra.INITIAL_URI", android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fwearablelog"));
                        } else {
                            // The single-file pick accepts any MIME type but is limited to
                            // openable documents.
                            pickIntent.setType("*/*");
                            pickIntent.addCategory("android.intent.category.OPENABLE");
                        }
                        // Separate request codes let the activity result tell a folder grant
                        // (23094) from a file pick (23093).
                        int requestCode = isFolder ? 23094 : 23093;
                        logActivity.startActivityForResult(pickIntent, requestCode);
                        return;
                    } catch (Exception ignored) {
                        logImporter.pendingResult = null;
                        methodResult.error("PICK", "无法打开系统文件选择器", null);
                        return;
                    }
                }
                methodResult.notImplemented();
                return;
            case 8:
                LocalFilesPlugin localFilesPlugin = (LocalFilesPlugin) this.target;
                Executor executor = localFilesPlugin.executor;
                Activity filesActivity = localFilesPlugin.activity;
                String filesMethod = methodCall.method;
                if (filesMethod != null) {
                    switch (filesMethod.hashCode()) {
                        case -1054436584:
                            if (filesMethod.equals("forgetFolders")) {
                                // Each stored folder URI has its grant released in turn. A failure
                                // on one is swallowed, so the rest are still released and the
                                // whole set is removed afterwards.
                                for (String folderUriString : (Set<String>) localFilesPlugin.getFolders()) {
                                    try {
                                        filesActivity.getContentResolver().releasePersistableUriPermission(android.net.Uri.parse(folderUriString), 1);
                                    } catch (Exception ignored) {
                                    }
                                }
                                localFilesPlugin.prefs.edit().remove("folders").apply();
                                methodResult.success(null);
                                return;
                            }
                            break;
                        case -892481550:
                            if (filesMethod.equals("status")) {
                                // status is answered synchronously on the calling thread, with no
                                // executor involved.
                                methodResult.success(localFilesPlugin.getStorageInfo());
                                return;
                            }
                            break;
                        case -376126353:
                            if (filesMethod.equals("addFolder")) {
                                // Only one folder selection may be pending. callback holds the
                                // result until the activity result completes it.
                                if (localFilesPlugin.callback != null) {
                                    methodResult.error("BUSY", "请先完成当前文件夹选择", null);
                                    return;
                                }
                                try {
                                    // Set before the launch and cleared again in the catch, so a
                                    // failed launch does not leave the plugin stuck as BUSY.
                                    localFilesPlugin.callback = methodResult;
                                    Intent folderIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    folderIntent.addFlags(65);
                                    filesActivity.startActivityForResult(folderIntent, 23089);
                                    return;
                                } catch (Exception ignored) {
                                    localFilesPlugin.callback = null;
                                    methodResult.error("FOLDER", "无法打开系统文件夹选择器", null);
                                    return;
                                }
                            }
                            break;
                        case -318370553:
                            if (filesMethod.equals("prepare")) {
                                // prepare and scan build the same kind of task. They differ only
                                // in the first FileTask argument (1 here, 0 for scan), and both
                                // run on the plugin's executor.
                                executor.execute(new TaskRunnable(new FileTask(1, localFilesPlugin, methodCall), localFilesPlugin, methodResult, 7));
                                return;
                            }
                            break;
                        case 3524221:
                            if (filesMethod.equals("scan")) {
                                executor.execute(new TaskRunnable(new FileTask(0, localFilesPlugin, methodCall), localFilesPlugin, methodResult, 7));
                                return;
                            }
                            break;
                        case 1655731858:
                            if (filesMethod.equals("grantAllFiles")) {
                                try {
                                    if (android.os.Build.VERSION.SDK_INT < 30) {
                                        // Thrown on purpose so that the outer catch turns systems
                                        // below API 30 into the ACCESS error.
                                        throw new IllegalStateException("请使用添加文件夹授权");
                                    }
                                    try {
                                        filesActivity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", android.net.Uri.parse("package:" + filesActivity.getPackageName())));
                                    } catch (Exception ignored) {
                                        // If the per-app settings screen cannot be opened, this
                                        // falls back to the general all-files access screen.
                                        filesActivity.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                                    }
                                    // Success only means that a settings screen was shown. Whether
                                    // access was granted is not known at this point.
                                    methodResult.success(null);
                                    return;
                                } catch (Exception ignored) {
                                    methodResult.error("ACCESS", "无法打开文件访问设置，请使用添加文件夹或系统选择文件", null);
                                    return;
                                }
                            }
                            break;
                    }
                }
                // Reached for a null method name or for any name whose hash or text did not match
                // a case.
                methodResult.notImplemented();
                return;
            case 7:
                AppUpdater appUpdater = (AppUpdater) this.target;
                // Every failure in the updater, including the deliberate throws below, becomes an
                // update_install error. It carries the exception message, or a fixed text when the
                // message is null.
                try {
                    Activity updaterActivity = (Activity) appUpdater.activity;
                    android.content.pm.PackageManager packageManager = updaterActivity.getPackageManager();
                    int sdkInt = android.os.Build.VERSION.SDK_INT;
                    // The same SDK-dependent flag choice is used again when reading the archive,
                    // so both PackageInfo objects are queried the same way.
                    android.content.pm.PackageInfo packageInfo = packageManager.getPackageInfo(updaterActivity.getPackageName(), sdkInt >= 28 ? 134217728 : 64);
                    String updateMethod = methodCall.method;
                    if (kotlin.jvm.internal.Intrinsics.areEqual(updateMethod, "version")) {
                        // build uses the long version code from API 28 and the int versionCode
                        // below it, boxed as Long in both cases.
                        methodResult.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("version", packageInfo.versionName), new kotlin.Pair("build", Long.valueOf(sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode))}));
                        return;
                    }
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(updateMethod, "install")) {
                        methodResult.notImplemented();
                        return;
                    }
                    String path = (String) methodCall.argument("path");
                    if (path == null) {
                        // A missing path becomes empty. It canonicalises to the working directory,
                        // whose parent is not the update folder, so it ends in the location error.
                        path = "";
                    }
                    // Canonicalising resolves "..", "." and symlinks. For example, a path of the
                    // form update-folder/../x.apk resolves outside the folder and fails the parent
                    // check.
                    java.io.File canonicalFile = new java.io.File(path).getCanonicalFile();
                    java.io.File updateDir = new java.io.File(updaterActivity.getCacheDir(), "wristbox-updates").getCanonicalFile();
                    // Only a file directly inside the update folder passes, because the parent
                    // must equal the folder itself; a file in a subfolder fails.
                    if (kotlin.jvm.internal.Intrinsics.areEqual(canonicalFile.getParentFile(), updateDir)) {
                        String name = canonicalFile.getName();
                        // The extension check is case-sensitive and needs a dot: "a.apk" passes,
                        // while "a.APK" and "apk" without a dot both fail and fall to the location
                        // error.
                        if (kotlin.text.StringsKt.substringAfterLast(name, '.', "").equals("apk") && canonicalFile.isFile()) {
                            android.content.pm.PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(canonicalFile.getPath(), sdkInt >= 28 ? 134217728 : 64);
                            if (packageArchiveInfo == null) {
                                throw new IllegalStateException("无法读取更新包");
                            }
                            // The archive must carry this app's own package name. Any other
                            // package is refused before versions are compared.
                            if (!kotlin.jvm.internal.Intrinsics.areEqual(packageArchiveInfo.packageName, updaterActivity.getPackageName())) {
                                throw new IllegalArgumentException("更新包不属于喵盒");
                            }
                            Number number = (Number) methodCall.argument("build");
                            // A missing build argument becomes 0. The archive's version code must
                            // equal it exactly: with build 42, an archive at 42 passes and one at
                            // 41 fails.
                            long longValue = number != null ? number.longValue() : 0L;
                            if ((sdkInt >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) == longValue) {
                                kotlin.jvm.internal.Intrinsics.checkNotNull(packageInfo);
                                // The expected build must also be strictly newer than the
                                // installed one. With 42 installed, build 42 is refused and 43
                                // continues.
                                if (longValue > (sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)) {
                                    // If the installed app reports no signing info, installation
                                    // is refused outright. Otherwise the archive's signing info
                                    // must equal the installed app's.
                                    if (AppUpdater.getSigningInfo(packageInfo).isEmpty() || !AppUpdater.getSigningInfo(packageArchiveInfo).equals(AppUpdater.getSigningInfo(packageInfo))) {
                                        throw new IllegalArgumentException("更新包签名不一致，已阻止安装");
                                    }
                                    // Without permission to request installs, the per-app
                                    // unknown-sources setting is opened and the caller gets
                                    // permission_required instead of an installer.
                                    if (!packageManager.canRequestPackageInstalls()) {
                                        updaterActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", android.net.Uri.parse("package:" + updaterActivity.getPackageName())));
                                        methodResult.success("permission_required");
                                        return;
                                    }
                                    // The authority is the package name plus ".updateprovider". If
                                    // the provider's paths do not cover this file, getUriForFile
                                    // throws IllegalArgumentException, which becomes
                                    // update_install.
                                    android.net.Uri apkUri = androidx.core.content.FileProvider.getUriForFile(updaterActivity, updaterActivity.getPackageName() + ".updateprovider", canonicalFile);
                                    // The VIEW intent carries the content URI with the
                                    // package-archive MIME type, plus a flag so the installer can
                                    // read that URI.
                                    android.content.Intent installIntent = new android.content.Intent("android.intent.action.VIEW").setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(1);
                                    updaterActivity.startActivity(installIntent);
                                    methodResult.success("installer_opened");
                                    return;
                                }
                            }
                            // Reached when the archive's version differs from build or build is
                            // not newer than the installed version.
                            throw new IllegalArgumentException("更新版本信息不匹配，请重新检查更新");
                        }
                    }
                    // Reached when the file is outside the update folder, lacks the apk extension,
                    // or is not a regular file.
                    throw new IllegalArgumentException("更新包位置无效，请重新下载");
                } catch (Exception e) {
                    String message = e.getMessage();
                    methodResult.error("update_install", message == null ? "无法打开系统安装界面" : message, null);
                    return;
                }
            case 4:
                AccountLoginHolder accountLoginHolder = (AccountLoginHolder) this.target;
                if (!kotlin.jvm.internal.Intrinsics.areEqual(methodCall.method, "verify")) {
                    methodResult.notImplemented();
                    return;
                }
                // Only one verification dialog may exist at a time. The holder's dialog field is
                // set below before any UI is built.
                if ((Dialog) accountLoginHolder.dialog != null) {
                    methodResult.error("BUSY", "请先完成当前小米验证", null);
                    return;
                }
                String url = (String) methodCall.argument("url");
                if (url == null) {
                    url = "";
                }
                android.net.Uri verifyUri = android.net.Uri.parse(url);
                // All three checks must pass: at most 8192 chars, CookieUtil.isTrustedUrl, and an
                // exact host match. A subdomain of the expected host fails the host compare.
                if (url.length() > 8192 || !CookieUtil.isTrustedUrl(url) || !kotlin.jvm.internal.Intrinsics.areEqual(verifyUri.getHost(), "account.xiaomi.com")) {
                    methodResult.error("INVALID_URL", "小米验证地址无效", null);
                    return;
                }
                Map cookies = (Map) methodCall.argument("cookies");
                if (cookies == null) {
                    // Missing cookies become an empty map, so the callbacks below never receive
                    // null.
                    cookies = kotlin.collections.MapsKt.emptyMap();
                }
                String userAgent = (String) methodCall.argument("userAgent");
                android.os.Handler handler = (android.os.Handler) accountLoginHolder.handler;
                Activity loginActivity = (Activity) accountLoginHolder.activity;
                Dialog dialog = new Dialog(loginActivity, android.R.style.Theme_Material_Light_NoActionBar);
                // Stored right away, so a second verify arriving while this one is open gets BUSY.
                accountLoginHolder.dialog = dialog;
                LinearLayout linearLayout = new LinearLayout(loginActivity);
                linearLayout.setOrientation(1);
                linearLayout.setBackgroundColor(-1);
                android.widget.Button button = new android.widget.Button(loginActivity);
                button.setText("返回并继续登录");
                android.webkit.WebView webView = new android.webkit.WebView(loginActivity);
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Cookies are accepted in general, but third-party cookies are turned off for this
                // WebView only.
                cookieManager.setAcceptThirdPartyCookies(webView, false);
                android.webkit.WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                // File and content URLs are turned off, so the page cannot load local files or
                // content providers.
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setMixedContentMode(1);
                settings.setCacheMode(2);
                // The user agent is only applied when it has 1..512 chars and no CR, LF or NUL
                if (userAgent != null && 1 <= userAgent.length() && userAgent.length() < 513) {
                    // Each character is checked in turn. The first CR, LF or NUL breaks out and
                    // keeps the default agent, so "abc\n" is never applied; only a full clean pass
                    // reaches setUserAgentString.
                    int index = 0;
                    while (true) {
                        if (index >= userAgent.length()) {
                            settings.setUserAgentString(userAgent);
                            break;
                        }
                        char ch = userAgent.charAt(index);
                        if (ch == '\r' || ch == '\n' || ch == 0) {
                            break;
                        } else {
                            index++;
                        }
                    }
                }
                // These two mutable flags are shared by reference with every callback built below,
                // so a change made by one callback is seen by the others.
                Ref.BooleanRef resultRef = new Ref.BooleanRef();
                Ref.BooleanRef stepRef = new Ref.BooleanRef();
                // Opening or reading this asset can throw IOException, the checked exception that
                // dispatch declares.
                InputStream inputStream = loginActivity.getAssets().open("mi_account_exchange.js");
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, kotlin.text.Charsets.UTF_8), 8192);
                String exchangeScript;
                // Reads the whole script asset into a string
                try {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[8192];
                    for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        writer.write(buffer, 0, read);
                    }
                    exchangeScript = writer.toString();
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(reader, th);
                    }
                }
                // On the normal path the reader is closed here, after the whole script has been
                // read.
                reader.close();
                CookieHeaderSupplier cookieHeaderSupplier = new CookieHeaderSupplier(cookieManager, cookies);
                // The exchange session ties together the page, the asset script, the cookie-header
                // supplier, and three callbacks for token success, failure and the next step. All
                // of these share resultRef, methodResult and the dialog.
                ExchangeSession exchangeSession = new ExchangeSession(webView, exchangeScript, cookieHeaderSupplier, new CookieTokenExtractor(resultRef, cookieManager, dialog, methodResult, cookies), new ExchangeFailureHandler(resultRef, methodResult, dialog), new NextStepHandler(resultRef, stepRef, button, webView));
                // The page client and the poll task below are given the same flags, cookies,
                // button and session, so either one can drive the exchange.
                webView.setWebViewClient(new LoginWebViewClient(resultRef, stepRef, cookies, button, exchangeSession, cookieManager));
                CookiePollTask cookiePollTask = new CookiePollTask(resultRef, webView, accountLoginHolder, stepRef, cookies, button, exchangeSession, cookieManager);
                button.setOnClickListener(new LoginClickListener(stepRef, resultRef, cookies, button, exchangeSession, cookieManager));
                linearLayout.addView(button, new LinearLayout.LayoutParams(-1, -2));
                linearLayout.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                dialog.setContentView(linearLayout);
                // This runnable is the one posted with the five-minute delay below. It receives
                // resultRef, the result and the dialog.
                TaskRunnable timeoutRunnable = new TaskRunnable(resultRef, methodResult, dialog, 2);
                // Every object created for this session, including both posted runnables, is
                // handed to the dismiss listener.
                dialog.setOnDismissListener(new DismissCleanup(accountLoginHolder, timeoutRunnable, cookiePollTask, exchangeSession, resultRef, stepRef, methodResult, webView, cookieManager));
                dialog.show();
                android.view.Window window = dialog.getWindow();
                if (window != null) {
                    window.addFlags(8192);
                }
                android.view.Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setLayout(-1, -1);
                }
                // 300000 ms is five minutes for the whole verification; the cookie poll first runs
                // 1000 ms after this.
                handler.postDelayed(timeoutRunnable, 300000L);
                handler.postDelayed(cookiePollTask, 1000L);
                // Stored cookies are cleared first. CookieSyncCallback, which holds the url and
                // cookies, runs when the clearing finishes. dispatch returns without replying, so
                // the reply comes later from one of these callbacks.
                cookieManager.removeAllCookies(new CookieSyncCallback(cookies, resultRef, cookieManager, webView, url, methodResult, dialog));
                return;
            case 5:
                CredentialStore credentialStore = (CredentialStore) this.target;
                String credentialMethod = methodCall.method;
                // Only read and write are sent to the executor; any other name goes to
                // methodResult.notImplemented().
                if (kotlin.jvm.internal.Intrinsics.areEqual(credentialMethod, "read") || kotlin.jvm.internal.Intrinsics.areEqual(credentialMethod, "write")) {
                    credentialStore.executor.execute(new TaskRunnable(methodCall, credentialStore, methodResult, 3));
                    return;
                } else {
                    methodResult.notImplemented();
                    return;
                }
            case 6:
                AvatarPicker avatarPicker = (AvatarPicker) this.target;
                if (!kotlin.jvm.internal.Intrinsics.areEqual(methodCall.method, "pick")) {
                    methodResult.notImplemented();
                    return;
                }
                // Only one image pick may be pending. pendingCallback is set before the launch and
                // cleared here only if the launch fails.
                if (avatarPicker.pendingCallback != null) {
                    methodResult.error("BUSY", "请先完成当前图片选择", null);
                    return;
                }
                avatarPicker.pendingCallback = methodResult;
                try {
                    // From API 33 the system photo picker action is used; older systems use
                    // GET_CONTENT, limited to openable items. Both filter to images.
                    Intent imageIntent = android.os.Build.VERSION.SDK_INT >= 33 ? new Intent("android.provider.action.PICK_IMAGES") : new Intent("android.intent.action.GET_CONTENT");
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        imageIntent.setType("image/*");
                    } else {
                        imageIntent.setType("image/*");
                        imageIntent.addCategory("android.intent.category.OPENABLE");
                    }
                    try {
                        avatarPicker.activity.startActivityForResult(imageIntent, 23090);
                        return;
                    } catch (android.content.ActivityNotFoundException ignored) {
                        Intent documentIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        documentIntent.setType("image/*");
                        documentIntent.addCategory("android.intent.category.OPENABLE");
                        avatarPicker.activity.startActivityForResult(documentIntent, 23090);
                        return;
                    }
                } catch (Exception ignored) {
                    avatarPicker.pendingCallback = null;
                    methodResult.error("PICKER", "无法打开相册，请改用从文件选择", null);
                    return;
                }
            case 3:
                ReferralChannel deviceKeyManager = (ReferralChannel) this.target;
                String keyMethod = methodCall.method;
                // Only identity and sign are run, both on the key manager's executor; every other
                // name goes to methodResult.notImplemented().
                if (kotlin.jvm.internal.Intrinsics.areEqual(keyMethod, "identity") || kotlin.jvm.internal.Intrinsics.areEqual(keyMethod, "sign")) {
                    // The task gets the key manager, the call and the result, and replies from the
                    // executor's thread after dispatch has returned.
                    deviceKeyManager.executor.execute(new TaskRunnable(deviceKeyManager, methodCall, methodResult, 1));
                    return;
                } else {
                    methodResult.notImplemented();
                    return;
                }
        }
    }
}
