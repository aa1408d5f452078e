/*
 * Backs the "wristbox/local_files" method channel for one activity, storing remembered folder
 * paths in private shared preferences. Scans add matching .rpk/.bin files through addFileEntry,
 * which deduplicates by id into a shared index and result list, and shouldStopScan ends a scan
 * early. getStorageInfo reports all-files access and how many folders are stored.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import messaging.BinaryMessenger;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import app.result.MethodResult;
import com.lantelio.linklab.MainActivity;
import channels.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 本机文件：记录已授权的文件夹，扫描其中的 rpk/bin 文件。 */
public final class LocalFilesPlugin {
    /**
     * With shouldStopScan, a scan stops once 100,000 directories are counted or 2,000 entries are
     * collected.
     */
    private static final int MAX_SCAN_DIR = 100_000;
    private static final int MAX_SCAN_FILES = 2_000;
    public final Activity activity;
    public final MethodChannel channel;
    /**
     * A single worker thread runs submitted tasks one at a time, in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public final LinkedHashMap files = new LinkedHashMap<>();
    public MethodResult callback;

    public LocalFilesPlugin(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "wristbox/local_files", 1);
        prefs = activity.getSharedPreferences("wristbox_local_files", Context.MODE_PRIVATE);
        // Calls on the channel are dispatched by the shared handler (case 8 handles this plugin).
        channel.setMethodCallHandler(new MethodCallDispatcher(8, this));
    }

    public static void addFileEntry(LinkedHashMap index, java.util.ArrayList output, String id, FileSource file, String directory, long size, long modified) {
        String name = file.name;
        // The extension check ignores case, so "FW.BIN" is kept and "a.txt" is skipped.
        if (!StringsKt.endsWith(name, ".rpk", true) && !StringsKt.endsWith(name, ".bin", true)) return;
        // The first file seen with an id wins; a later duplicate changes neither the index nor the
        // output.
        if (index.containsKey(id)) return;
        index.put(id, file);
        // Negative size or modified values are reported as 0, so a size of -1 becomes 0.
        output.add(MapsKt.mapOf(new Pair("id", id), new Pair("name", name), new Pair("directory", directory), new Pair("size", size < 0 ? 0 : size), new Pair("modified", modified < 0 ? 0 : modified)));
    }

    /** Marks the scan as stopped once it is interrupted, hits a limit or passes the deadline. */
    public static boolean shouldStopScan(Ref.IntRef directories, java.util.ArrayList output, long deadline, Ref.BooleanRef stopped) {
        // The limits use >=, so collecting the 2,000th entry stops the scan; the stopped flag lets
        // the caller know the results are partial.
        if (Thread.currentThread().isInterrupted() || directories.element >= MAX_SCAN_DIR || output.size() >= MAX_SCAN_FILES || System.currentTimeMillis() > deadline) {
            stopped.element = true;
            return true;
        }
        return false;
    }

    public final Set getFolders() {
        // Copies the stored set into a new mutable set and returns an empty one when no folders
        // are saved.
        return CollectionsKt.toMutableSet(prefs.getStringSet("folders", SetsKt.emptySet()));
    }

    public final Map getStorageInfo() {
        // The SDK check runs first, so isExternalStorageManager, which exists only from Android
        // 11, is never called on older versions.
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
        return MapsKt.mapOf(new Pair("allFiles", allFiles), new Pair("canAllFiles", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R), new Pair("folders", getFolders().size()));
    }
}
