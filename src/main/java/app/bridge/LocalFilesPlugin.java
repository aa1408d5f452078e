package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import messaging.AppUpdater;
import runtime.IntRef;
import runtime.ObjectRef;
import text.Strings;
import results.MethodResult;
import com.lantelio.linklab.MainActivity;
import channels.MethodChannel;
import tuples.KeyValue;
import collections.CollectionUtils;
import collections.EmptyStringSet;
import collections.MapBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 本机文件：记录已授权的文件夹，扫描其中的 rpk/bin 文件。 */
public final class LocalFilesPlugin {
    private static final int MAX_SCAN_DIR = 100_000;
    private static final int MAX_SCAN_FILES = 2_000;
    public final Activity activity;
    public final MethodChannel channel;
    /**
     * A single worker thread runs scans one at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public final LinkedHashMap files = new LinkedHashMap<>();
    public MethodResult callback;

    public LocalFilesPlugin(MainActivity activity, AppUpdater messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "wristbox/local_files", 1);
        prefs = activity.getSharedPreferences("wristbox_local_files", Context.MODE_PRIVATE);
        // Calls on the channel are dispatched by the shared handler (case 8 handles this plugin).
        channel.setMethodCallHandler(new AuthContext(8, this));
    }

    /**
     * Accepts only names ending in .rpk or .bin, in any letter case. The first file seen for an id
     * is kept, and later duplicates are dropped. Negative size or modified values are stored as 0.
     */
    public static void addFileEntry(LinkedHashMap index, java.util.ArrayList output, String id, FileSource file, String directory, long size, long modified) {
        String name = file.name;
        if (!Strings.endsWith(name, ".rpk", true) && !Strings.endsWith(name, ".bin", true)) return;
        if (index.containsKey(id)) return;
        index.put(id, file);
        output.add(MapBuilder.of(new KeyValue("id", id), new KeyValue("name", name), new KeyValue("directory", directory), new KeyValue("size", size < 0 ? 0 : size), new KeyValue("modified", modified < 0 ? 0 : modified)));
    }

    /** Marks the scan as stopped once it is interrupted, hits a limit or passes the deadline. */
    public static boolean shouldStopScan(IntRef directories, java.util.ArrayList output, long deadline, ObjectRef stopped) {
        // The limits are 100,000 directories or 2,000 matched files. Every stop reason sets the
        // same flag.
        if (Thread.currentThread().isInterrupted() || directories.value >= MAX_SCAN_DIR || output.size() >= MAX_SCAN_FILES || System.currentTimeMillis() > deadline) {
            stopped.value = true;
            return true;
        }
        return false;
    }

    public final Set getFolders() {
        // A missing key yields an empty set.
        return CollectionUtils.toMutableSet(prefs.getStringSet("folders", EmptyStringSet.INSTANCE));
    }

    public final Map getStorageInfo() {
        // isExternalStorageManager exists only from API 30 (R). The SDK check runs first, so it is
        // never called on older devices. canAllFiles reports whether the grant is possible, not
        // whether it was given.
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
        return MapBuilder.of(new KeyValue("allFiles", allFiles), new KeyValue("canAllFiles", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R), new KeyValue("folders", getFolders().size()));
    }
}
