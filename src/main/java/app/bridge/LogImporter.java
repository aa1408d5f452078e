/*
 * Serves the "wristbox/log_import" method channel and runs log work one task at a time. runTask
 * records the pending result, posts a 35-second delayed runnable to the main thread and gives the
 * work to a single background thread. The delayed runnable and the worker share one AtomicBoolean
 * and one result. findLatestLog walks a granted document tree through the content resolver and
 * returns the newest matching log. cancelled and activeStream are volatile so that a write on one
 * thread is seen by the worker thread.
 */
package app.bridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.result.MethodResult;
import app.util.ByteWriter;
import channels.MethodChannel;
import com.lantelio.linklab.MainActivity;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import messaging.BinaryMessenger;
import tasks.WorkerTask;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LogImporter {
    public final Activity activity;
    public final MethodChannel channel;
    public final ExecutorService executor;
    public final Handler handler;
    public final SharedPreferences prefs;
    /**
     * Non-null while a task is in flight; runTask refuses new work until something clears it.
     */
    public MethodResult pendingResult;
    public volatile boolean cancelled;
    public volatile InputStream activeStream;

    public LogImporter(MainActivity activity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        MethodChannel messageChannel = new MethodChannel(messenger, "wristbox/log_import", 1);

        this.channel = messageChannel;
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        // Mode 0 is private to this app.
        this.prefs = activity.getSharedPreferences("wristbox_log_import", 0);

        messageChannel.setMethodCallHandler(new MethodCallDispatcher(9, this));
    }

    /**
     * Returns the newest file whose name passes ByteWriter's log-name check, whose size is not 0
     * and whose last-modified time is at least notBefore; an unknown size (-1) still qualifies.
     * Either cancel flag stops the walk with CANCELLED. An empty result throws NO_LOG. Every
     * error, checked or not, leaves through rethrow unchanged.
     */
    public final LogSource findLatestLog(Uri uri, long notBefore, AtomicBoolean atomicBoolean) {
        try {
            ArrayDeque queue = new ArrayDeque();
            String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
            // The root has depth 0. A subfolder is queued only from a folder whose depth is below
            // 3, so folders at depth 3 are listed but never entered.
            Integer rootDepth = 0;
            queue.addLast(new Pair(treeDocumentId, rootDepth));
            Set visited = new LinkedHashSet<>();
            LogSource latest = null;
            int scanned = 0;
            // Breadth-first walk of the granted tree, at most three folders deep.
            while (!queue.isEmpty()) {
                if (this.cancelled || atomicBoolean.get()) {
                    throw new LogException("CANCELLED", "\u8bfb\u53d6\u5df2\u53d6\u6d88");
                }
                Pair entry = (Pair) queue.removeFirst();
                String parentId = (String) entry.getFirst();
                int depth = ((Number) entry.getSecond()).intValue();
                // A document id reached twice is listed only once.
                if (!visited.add(parentId)) continue;
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId);
                // The indexes 0 to 4 used below follow this column order.
                String[] arrstring = new String[]{"document_id", "_display_name", "mime_type", "_size", "last_modified"};
                Cursor cursor = this.activity.getContentResolver().query(childrenUri, arrstring, null, null, null);
                if (cursor == null) continue;
                try {
                    while (cursor.moveToNext()) {
                        if (this.cancelled || atomicBoolean.get()) {
                            throw new LogException("CANCELLED", "\u8bfb\u53d6\u5df2\u53d6\u6d88");
                        }
                        // Counts every row across all folders, directories included, and the
                        // 2049th row ends the walk with LIMIT.
                        if (++scanned > 2048) {
                            throw new LogException("LIMIT", "\u65e5\u5fd7\u6587\u4ef6\u8fc7\u591a\uff0c\u8bf7\u6574\u7406\u65e5\u5fd7\u6587\u4ef6\u5939\u540e\u91cd\u8bd5");
                        }
                        String documentId = cursor.getString(0);
                        if (documentId == null) continue;
                        if (Intrinsics.areEqual(cursor.getString(2), "vnd.android.document/directory")) {
                            if (depth >= 3) continue;
                            Integer n2 = depth + 1;
                            queue.addLast(new Pair(documentId, n2));
                            continue;
                        }
                        String displayName = cursor.getString(1);
                        if (displayName == null) continue;
                        // A missing size reads as -1 and a missing date as 0; a date of 0 passes
                        // only when notBefore is 0 or less.
                        long size = cursor.isNull(3) ? -1L : cursor.getLong(3);
                        long longValue = cursor.isNull(4) ? 0L : cursor.getLong(4);
                        if (ByteWriter.isXiaomiFitLogFile(displayName) && size != 0L && longValue >= notBefore) {
                            if (latest != null) {
                                long latestModified = latest.modified;
                                // Example: if the latest file so far is "b" at time 100, a row "c"
                                // at 100 replaces it, while "a" at 100 or any row at 90 is
                                // skipped.
                                if (longValue <= latestModified
                                        && (longValue != latestModified || displayName.compareTo(latest.name) <= 0)) {
                                    continue;
                                }
                            }
                            // defaults 16 drops the null file argument, leaving a source that
                            // holds only the uri.
                            latest = new LogSource(displayName, size, longValue,
                                    DocumentsContract.buildDocumentUriUsingTree(uri, documentId), null, 16);
                        }
                    }
                }
                catch (Throwable throwable) {
                    // On an error the cursor is closed with that error as the primary, then the
                    // error propagates; on success the cursor is closed after its rows.
                    try {
                        throw throwable;
                    } finally {
                        ByteWriter.closeWithSuppressed(cursor, throwable);
                    }
                }
                cursor.close();
            }
            if (latest == null) {
                // The message depends on whether a notBefore bound was given.
                String string = notBefore > 0L ? "\u672a\u53d1\u73b0\u672c\u6b21\u65b0\u5bfc\u51fa\u7684\u65e5\u5fd7\uff0c\u8bf7\u5b8c\u6210\u5bfc\u51fa\u540e\u70b9\u51fb\u201c\u81ea\u52a8\u8bfb\u53d6\u6700\u65b0\u65e5\u5fd7\u201d" : "\u672a\u627e\u5230\u65e5\u5fd7\uff0c\u8bf7\u5148\u5728\u8fd0\u52a8\u5065\u5eb7\u5bfc\u51fa\uff0c\u5e76\u786e\u8ba4\u6388\u6743\u7684\u65e5\u5fd7\u6587\u4ef6\u5939\u662f\u5426\u6b63\u786e";
                throw new LogException("NO_LOG", string);
            }
            return latest;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * A second call while pendingResult is set gets BUSY and queues nothing. Otherwise the timeout
     * runnable and the WorkerTask are built around the same result and a fresh AtomicBoolean.
     */
    public final void runTask(MethodResult result, Function1 work) {
        if (this.pendingResult != null) {
            result.error("BUSY", "\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u65e5\u5fd7\u64cd\u4f5c", null);
            return;
        }

        // The slot is taken before anything is queued, so a call arriving meanwhile sees BUSY.
        this.pendingResult = result;
        AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        TaskRunnable DispatchRunnable2 = new TaskRunnable(this, result, atomicBoolean2, 8);

        this.handler.postDelayed(DispatchRunnable2, 35000L);
        WorkerTask WorkerTask2 = new WorkerTask(work, atomicBoolean2, this, result, 2);

        this.executor.execute(WorkerTask2);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
