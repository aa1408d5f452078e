/*
 * A Function1 with two modes; each is invoked with an AtomicBoolean and returns a LogSource. Kind
 * 0 checks a picked content Uri by its display name. Kind 1 reads notBefore from the call and
 * finds the newest log. It uses the saved "folder" tree Uri through LogImporter.findLatestLog when
 * one is stored. Otherwise it walks two fixed folders under public Downloads, which requires
 * all-files access on API 30 and later. Every error leaves through rethrow unchanged.
 */
package app.bridge;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.method.MethodCall;
import app.util.ByteWriter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LogLoader implements Function1 {
    public final int kind;
    public final Object input;
    public final LogImporter importer;

    public LogLoader(Uri uri, LogImporter importer) {
        this.kind = 0;
        this.input = uri;
        this.importer = importer;
    }

    public LogLoader(LogImporter importer, MethodCall methodCall) {
        this.kind = 1;
        this.importer = importer;
        this.input = methodCall;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            switch (this.kind) {
                case 0: {
                    Uri uri = (Uri) this.input;
                    // Kind 0 uses the flag only for the null check.
                    AtomicBoolean cancelled2 = (AtomicBoolean) argument;
                    Intrinsics.checkNotNullParameter(cancelled2, "<unused var>");
                    // Only content Uris are accepted; any other scheme fails with FILE.
                    if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                        throw new LogException("FILE", "\u8bf7\u9009\u62e9\u672c\u5730\u65e5\u5fd7\u6587\u4ef6");
                    }
                    Cursor cursor = this.importer.activity.getContentResolver()
                            .query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                    // If the query returns null or no row, the name stays empty and the size -1,
                    // and those values go on to the name check below.
                    String name = "";
                    long size = -1L;
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String stringValue = cursor.getString(0);
                                if (stringValue == null) {
                                    stringValue = "";
                                }
                                name = stringValue;
                                size = cursor.isNull(1) ? -1L : cursor.getLong(1);
                            }
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                ByteWriter.closeWithSuppressed(cursor, th);
                            }
                        }
                        cursor.close();
                    }
                    // A name passes if it ends in .zip, .log or .txt in any case, or if it passes
                    // ByteWriter's log-name check; for example "trace.LOG" passes.
                    if (!StringsKt.endsWith(name, ".zip", true) && !StringsKt.endsWith(name, ".log", true)
                            && !StringsKt.endsWith(name, ".txt", true) && !ByteWriter.isXiaomiFitLogFile(name)) {
                        throw new LogException("FILE", "\u8bf7\u9009\u62e9\u8fd0\u52a8\u5065\u5eb7\u65e5\u5fd7 ZIP\u3001LOG \u6216 TXT \u6587\u4ef6");
                    }
                    // defaults 16 keeps the uri and drops the file; modified is left at 0.
                    LogSource logSource = new LogSource(name, size, 0L, uri, null, 16);
                    return logSource;
                }
                default: {
                    MethodCall methodCall2 = (MethodCall) this.input;
                    AtomicBoolean cancelled = (AtomicBoolean) argument;
                    Intrinsics.checkNotNullParameter(cancelled, "cancelled");
                    Number number = (Number) methodCall2.argument("notBefore");
                    // A missing notBefore means 0, so any file time qualifies.
                    long notBefore = number != null ? number.longValue() : 0L;
                    LogImporter logImporter = this.importer;
                    // A stored tree Uri is used instead of the direct file walk whenever it is
                    // present.
                    String folder = logImporter.prefs.getString("folder", null);
                    LogSource logSource;
                    if (folder != null) {
                        try {
                            Uri it = Uri.parse(folder);
                            Intrinsics.checkNotNullExpressionValue(it, "parse(...)");
                            logSource = logImporter.findLatestLog(it, notBefore, cancelled);
                        } catch (SecurityException e) {
                            throw new LogException("LOG_FOLDER_REQUIRED", "\u65e5\u5fd7\u6587\u4ef6\u5939\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6388\u6743");
                        }
                    } else {
                        // With no stored folder, direct access needs API 30 or later plus
                        // all-files access; otherwise the caller is told to grant a folder.
                        if (Build.VERSION.SDK_INT < 30 || !Environment.isExternalStorageManager()) {
                            throw new LogException("LOG_FOLDER_REQUIRED", "\u9996\u6b21\u81ea\u52a8\u8bfb\u53d6\u9700\u8981\u6388\u6743\u65e5\u5fd7\u6587\u4ef6\u5939\uff0c\u6388\u6743\u540e\u65e0\u9700\u9010\u4e2a\u9009\u62e9\u65e5\u5fd7");
                        }
                        File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File[] roots = new File[]{new File(publicDirectory, "wearablelog"), new File(publicDirectory, "ResearchLog")};
                        int scanned = 0;
                        File latest = null;
                        for (File root : roots) {
                            // A root that is itself a symbolic link is skipped entirely.
                            if (root.isDirectory() && !Files.isSymbolicLink(root.toPath())) {
                                // Every entry below is compared against this canonical base.
                                Path basePath = root.getCanonicalFile().toPath();
                                ArrayDeque dirs = new ArrayDeque();
                                dirs.add(basePath);
                                // Breadth-first walk that never leaves the root and stays within three levels.
                                while (!dirs.isEmpty()) {
                                    DirectoryStream<Path> stream = Files.newDirectoryStream((Path) dirs.removeFirst());
                                    try {
                                        for (Path p : stream) {
                                            // This walk stops on thread interruption; it does not
                                            // read the cancelled flag.
                                            if (Thread.currentThread().isInterrupted()) {
                                                // These are plain IOExceptions rather than
                                                // LogException, so they carry no code.
                                                throw new IOException("\u8bfb\u53d6\u5df2\u53d6\u6d88");
                                            }
                                            // The count is shared by both roots and is never reset
                                            // between them.
                                            if (++scanned > 2048) {
                                                throw new IOException("\u65e5\u5fd7\u6587\u4ef6\u6570\u91cf\u8fc7\u591a");
                                            }
                                            // The link test runs on the entry itself, then the
                                            // canonical path is checked again below.
                                            if (Files.isSymbolicLink(p)) {
                                                continue;
                                            }
                                            Path realPath = p.toFile().getCanonicalFile().toPath();
                                            // Example: with base /x/wearablelog, an entry that
                                            // resolves to /x/other/a.log fails startsWith and is
                                            // skipped.
                                            if (!realPath.startsWith(basePath)) {
                                                continue;
                                            }
                                            if (Files.isDirectory(realPath)) {
                                                // Example: base/a/b/c has 3 name parts and is
                                                // queued, while base/a/b/c/d has 4 and is not, so
                                                // files are found at most four names below the base.
                                                if (basePath.relativize(realPath).getNameCount() <= 3) {
                                                    dirs.add(realPath);
                                                }
                                                continue;
                                            }
                                            File candidate = realPath.toFile();
                                            // Uses the same rule as the tree walk: non-empty, not
                                            // older than notBefore, the newest time wins and equal
                                            // times go to the larger name.
                                            if (candidate.isFile() && ByteWriter.isXiaomiFitLogFile(candidate.getName())
                                                    && candidate.length() > 0L && candidate.lastModified() >= notBefore
                                                    && (latest == null
                                                    || candidate.lastModified() > latest.lastModified()
                                                    || candidate.lastModified() == latest.lastModified()
                                                    && candidate.getName().compareTo(latest.getName()) > 0)) {
                                                latest = candidate;
                                            }
                                        }
                                    } catch (Throwable th3) {
                                        // On an error the stream is closed and any close failure
                                        // is added as suppressed; on success it is closed after
                                        // its entries.
                                        if (stream != null) {
                                            try {
                                                stream.close();
                                            } catch (Throwable th2) {
                                                th3.addSuppressed(th2);
                                            }
                                        }
                                        throw th3;
                                    }
                                    stream.close();
                                }
                            }
                        }
                        if (latest == null) {
                            String str = notBefore > 0L ? "\u672a\u53d1\u73b0\u672c\u6b21\u65b0\u5bfc\u51fa\u7684\u65e5\u5fd7\uff0c\u8bf7\u5b8c\u6210\u5bfc\u51fa\u540e\u70b9\u51fb\u201c\u81ea\u52a8\u8bfb\u53d6\u6700\u65b0\u65e5\u5fd7\u201d" : "\u672a\u627e\u5230\u65e5\u5fd7\uff0c\u8bf7\u5148\u5728\u8fd0\u52a8\u5065\u5eb7\u5bfc\u51fa\uff0c\u5e76\u786e\u8ba4\u6388\u6743\u7684\u65e5\u5fd7\u6587\u4ef6\u5939\u662f\u5426\u6b63\u786e";
                            throw new LogException("NO_LOG", str);
                        }
                        String name2 = latest.getName();
                        Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                        // defaults 8 keeps the File and drops the uri.
                        logSource = new LogSource(name2, latest.length(), latest.lastModified(), null, latest, 8);
                    }
                    return logSource;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
