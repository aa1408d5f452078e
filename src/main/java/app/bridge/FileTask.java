/*
 * Runs one of three jobs chosen by kind when invoke() is called: scanning storage for files,
 * copying one scanned file into the app cache, or answering whether Bluetooth is on. The scan
 * replaces the owning plugin's files map, keyed by entry id, and returns the entries together with
 * storage details. The copy looks its id up in that same map, so it needs an earlier scan and
 * fails once a rescan has dropped the id. Both scan paths share one counter, deadline and limit
 * flag, checked through LocalFilesPlugin.shouldStopScan, and exceptions leave invoke() as thrown,
 * checked ones included.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import app.method.MethodCall;
import app.result.MethodResult;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

// Background work for the file picker and the Bluetooth check; kind selects the task.
public final class FileTask implements Function0<Object> {
    /**
     * 0 scans, 1 copies, and every other value runs the Bluetooth check.
     */
    public final int kind;
    public final Object owner;
    public final Object params;

    /**
     * owner and params are cast by kind in invoke(). Kinds 0 and 1 need a LocalFilesPlugin and a
     * MethodCall. Any other kind needs a BluetoothAdapter, which may be null, and a MethodResult.
     */
    public FileTask(int kind, Object owner, Object params) {
        this.kind = kind;
        this.owner = owner;
        this.params = params;
    }

    /**
     * Kind 0 returns the scan result map, kind 1 returns the copied file's absolute path, and any
     * other kind returns Unit.
     */
    @Override
    public final Object invoke() {
        // One try around every kind lets the catch below rethrow checked exceptions, such as an
        // IOException from getCanonicalFile, without declaring them.
        try {
            switch (this.kind) {
                case 0: {
                    LocalFilesPlugin folderPickerHolder = (LocalFilesPlugin) this.owner;
                    // Only an explicit true counts; a missing or null argument leaves foldersOnly
                    // false.
                    boolean foldersOnly = Intrinsics.areEqual(((MethodCall) this.params).argument("foldersOnly"), Boolean.TRUE);
                    LinkedHashMap<String, FileSource> files = folderPickerHolder.files;
                    Context context = folderPickerHolder.activity;
                    // entries collects the per-file maps returned to the caller and entryMap maps
                    // each entry id to its FileSource; LocalFilesPlugin.addFileEntry fills both
                    // together.
                    ArrayList entries = new ArrayList();
                    LinkedHashMap entryMap = new LinkedHashMap();
                    // scanCounter counts every child seen, hidden ones and directories included,
                    // and limited is passed by reference to shouldStopScan; its final value is
                    // reported under the limited key.
                    Ref.IntRef scanCounter = new Ref.IntRef();
                    Ref.BooleanRef limited = new Ref.BooleanRef();
                    // The deadline is 30 000 ms, that is 30 seconds, after the scan starts.
                    long deadline = System.currentTimeMillis() + 30000;
                    // Counts directories or granted trees that could not be listed or queried; it
                    // is reported in the result, not thrown.
                    int inaccessible = 0;
                    // The direct walk needs API 30 or later, all-files access and foldersOnly
                    // false; every other case, older devices included, scans the granted trees
                    // instead.
                    if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager() && !foldersOnly) {
                        // With full storage access, walk the external storage tree directly.
                        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
                        // Adding and removing at the end makes the queue a stack, so the walk is
                        // depth-first; the root starts at depth 0.
                        ArrayDeque queue = new ArrayDeque();
                        queue.addLast(new Pair(root, 0));
                        while (!queue.isEmpty()
                                && !LocalFilesPlugin.shouldStopScan(scanCounter, entries, deadline, limited)) {
                            Pair entry = (Pair) queue.removeLast();
                            File directory = (File) entry.getFirst();
                            int depth = ((Number) entry.getSecond()).intValue();
                            // listFiles gives null when the directory cannot be read, which is
                            // counted and skipped.
                            File[] children = directory.listFiles();
                            if (children == null) {
                                inaccessible++;
                                continue;
                            }
                            Comparator<File> fileComparator = Comparator.comparing(File::getName);
                            // Children are handled in name order; since subdirectories are pushed
                            // in that order and popped last-first, sibling directories are walked
                            // in reverse name order.
                            if (children.length != 0) {
                                children = Arrays.copyOf(children, children.length);
                                if (children.length > 1) {
                                    Arrays.sort(children, fileComparator);
                                }
                            }
                            List<File> childList = Arrays.asList(children);
                            for (File child : childList) {
                                // Counted before the stop check, so the child that trips the limit
                                // is included in the count.
                                scanCounter.element++;
                                if (LocalFilesPlugin.shouldStopScan(scanCounter, entries, deadline, limited)) {
                                    break;
                                }
                                String name = child.getName();
                                // Names starting with a dot are skipped, and a hidden directory is
                                // never pushed, so nothing inside it is scanned.
                                if (!StringsKt.startsWith(name, ".", false)) {
                                    File canonicalFile;
                                    try {
                                        canonicalFile = child.getCanonicalFile();
                                    } catch (Exception e) {
                                        // A child whose canonical path cannot be resolved is
                                        // skipped without counting it as inaccessible.
                                        continue;
                                    }
                                    // Skip symbolic links and anything outside the storage root.
                                    if (Intrinsics.areEqual(canonicalFile.getPath(), child.getAbsolutePath())) {
                                        String path = canonicalFile.getPath();
                                        // The separator in the prefix matters: with root
                                        // /storage/emulated/0, a path /storage/emulated/01/x would
                                        // pass a bare prefix test but fails this one.
                                        if (StringsKt.startsWith(path, root.getPath() + File.separator, false)) {
                                            File relative = FilesKt.relativeTo(canonicalFile, root);
                                            char separatorChar = File.separatorChar;
                                            String relativePath = relative.getPath();
                                            // Separators become '/' so the exclusions below match
                                            // on any platform.
                                            if (separatorChar != '/') {
                                                relativePath = relativePath.replace(separatorChar, '/');
                                            }
                                            // Only the top-level Android/data and Android/obb
                                            // folders are excluded, and since they are never
                                            // pushed, nothing beneath them is listed.
                                            if (!relativePath.equals("Android/data")
                                                    && !relativePath.equals("Android/obb")) {
                                                // A directory reached at depth 32 is still listed,
                                                // but its subdirectories are neither pushed nor
                                                // added as files. Example: the root is depth 0, so
                                                // folders 33 levels down are the first to be dropped
                                                // while files at that level still appear.
                                                if (canonicalFile.isDirectory() && depth < 32) {
                                                    queue.addLast(new Pair(canonicalFile, depth + 1));
                                                } else if (canonicalFile.isFile()) {
                                                    // Direct-walk ids are file: plus the canonical path;
                                                    // kind 1 later looks them up by this exact string.
                                                    String fileId = "file:" + canonicalFile.getPath();
                                                    String fileName = child.getName();
                                                    // defaults 4 drops the uri, so kind 1 reads this
                                                    // entry from the File.
                                                    FileSource fileSource = new FileSource(fileName, canonicalFile, null, 4);
                                                    File parentFile = canonicalFile.getParentFile();
                                                    // The folder is the parent's path relative to the
                                                    // root; a file directly in the root gets an empty
                                                    // path, which is replaced by a fixed label.
                                                    String folder = FilesKt.relativeTo(parentFile, root).getPath();
                                                    if (folder.length() == 0) {
                                                        folder = "\u624b\u673a\u5b58\u50a8";
                                                    }
                                                    // Size and modification time come straight from the
                                                    // File at scan time.
                                                    LocalFilesPlugin.addFileEntry(entryMap, entries, fileId, fileSource,
                                                            folder, canonicalFile.length(), canonicalFile.lastModified());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Otherwise scan the folders granted through the document tree picker.
                        for (String folder : (Set<String>) folderPickerHolder.getFolders()) {
                            Uri treeUri = Uri.parse(folder);
                            ArrayDeque queue = new ArrayDeque();
                            try {
                                // Any exception while resolving the root, such as a non-tree URI
                                // or a refused query, counts the tree as inaccessible and moves on
                                // to the next one.
                                String rootId = DocumentsContract.getTreeDocumentId(treeUri);
                                // Fixed label kept when the root's display name cannot be read.
                                String rootName = "\u5df2\u6388\u6743\u6587\u4ef6\u5939";
                                Cursor cursor = context.getContentResolver().query(
                                        DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId),
                                        new String[]{"_display_name"}, null, null, null);
                                if (cursor != null) {
                                    try {
                                        // The root's display name becomes the first part of every
                                        // folder path from this tree.
                                        if (cursor.moveToFirst()) {
                                            String displayName = cursor.getString(0);
                                            if (displayName != null) {
                                                rootName = displayName;
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // closeFinally closes the cursor, adding any close failure
                                        // as suppressed, before the original throwable is
                                        // rethrown; the normal path closes it below.
                                        CloseableKt.closeFinally(cursor, t);
                                        throw t;
                                    }
                                    cursor.close();
                                }
                                queue.addLast(new Triple(rootId, rootName, 0));
                            } catch (Exception e) {
                                inaccessible++;
                                continue;
                            }
                            // Tracks document ids per tree so one reached twice is listed only
                            // once.
                            Set visited = new LinkedHashSet();
                            while (!queue.isEmpty()
                                    && !LocalFilesPlugin.shouldStopScan(scanCounter, entries, deadline, limited)) {
                                Triple node = (Triple) queue.removeLast();
                                String documentId = (String) node.getFirst();
                                String path = (String) node.getSecond();
                                int depth = ((Number) node.getThird()).intValue();
                                if (visited.add(documentId)) {
                                    try {
                                        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
                                        // The column order is what the getString and getLong
                                        // indexes below rely on: 0 id, 1 name, 2 MIME type, 3
                                        // size, 4 last modified.
                                        String[] projection = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
                                        ContentResolver contentResolver = context.getContentResolver();
                                        // A null cursor yields nothing for this node and is not
                                        // counted as inaccessible.
                                        Cursor children = contentResolver.query(childrenUri, projection, null, null, null);
                                        if (children != null) {
                                            try {
                                                while (children.moveToNext()
                                                        && !LocalFilesPlugin.shouldStopScan(scanCounter, entries, deadline, limited)) {
                                                    // Each row, directory or file, adds one to the
                                                    // shared counter.
                                                    scanCounter.element++;
                                                    String childId = children.getString(0);
                                                    String childName = children.getString(1);
                                                    // Rows without a display name are skipped.
                                                    if (childName == null) {
                                                        continue;
                                                    }
                                                    // Directories are recognised only by the
                                                    // DocumentsContract directory MIME type; every other
                                                    // row is treated as a file.
                                                    if (Intrinsics.areEqual(children.getString(2), "vnd.android.document/directory")) {
                                                        if (depth < 32) {
                                                            // Child paths extend the parent's, for example
                                                            // Downloads then Downloads/apks, and become the
                                                            // entry's folder; the depth limit of 32 matches the
                                                            // direct walk.
                                                            queue.addLast(new Triple(childId, path + "/" + childName, depth + 1));
                                                        }
                                                    } else {
                                                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId);
                                                        // Tree-scan ids are the document URI string itself.
                                                        String fileId = documentUri.toString();
                                                        // defaults 2 drops the file, so kind 1 opens this
                                                        // entry through the content resolver.
                                                        LocalFilesPlugin.addFileEntry(entryMap, entries, fileId,
                                                                new FileSource(childName, null, documentUri, 2), path,
                                                                children.getLong(3), children.getLong(4));
                                                    }
                                                }
                                            } catch (Throwable t) {
                                                CloseableKt.closeFinally(children, t);
                                                throw t;
                                            }
                                            children.close();
                                        }
                                    } catch (Exception e) {
                                        // A node whose children cannot be queried is counted, and
                                        // the walk continues with the rest of the queue.
                                        inaccessible++;
                                    }
                                }
                            }
                        }
                    }
                    // The shared map is replaced only here, after scanning ends, so a scan that
                    // throws earlier leaves the previous entries; ids missing from the new scan
                    // stop working for kind 1.
                    files.clear();
                    files.putAll(entryMap);
                    // Storage info is copied into the result first, so the files, limited and
                    // inaccessible keys added after it override any keys of the same name.
                    Map storageInfo = folderPickerHolder.getStorageInfo();
                    // Entries are listed by folder, then by name, ignoring letter case.
                    Comparator<Object> entryComparator = Comparator.comparing((Object entry) -> (String) ((Map) entry).get("directory"), String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(entry -> (String) ((Map) entry).get("name"), String.CASE_INSENSITIVE_ORDER);
                    List sortedEntries;
                    // Zero or one entry needs no sorting and is only copied.
                    if (entries.size() <= 1) {
                        sortedEntries = CollectionsKt.toList(entries);
                    } else {
                        // Arrays.sort on objects is stable, so entries with equal directory and
                        // name keep their scan order.
                        Object[] array = entries.toArray(new Object[0]);
                        if (array.length > 1) {
                            Arrays.sort(array, entryComparator);
                        }
                        sortedEntries = Arrays.asList(array);
                    }
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("files", sortedEntries);
                    Boolean limitedFlag = limited.element;
                    pairs[1] = new Pair("limited", limitedFlag);
                    pairs[2] = new Pair("inaccessible", inaccessible);
                    Map scanResult = MapsKt.mapOf(pairs);
                    // A LinkedHashMap keeps the storage keys before the scan keys in iteration
                    // order.
                    LinkedHashMap result = new LinkedHashMap();
                    result.putAll(storageInfo);
                    result.putAll(scanResult);
                    return result;
                }
                case 1: {
                    LocalFilesPlugin folderPickerHolder = (LocalFilesPlugin) this.owner;
                    // A missing id is looked up as an empty string rather than null.
                    String id = (String) ((MethodCall) this.params).argument("id");
                    if (id == null) {
                        id = "";
                    }
                    Context context = folderPickerHolder.activity;
                    // The id must come from the most recent scan; if it is absent, the copy stops
                    // with a fixed IllegalStateException message.
                    FileSource fileSource = (FileSource) folderPickerHolder.files.get(id);
                    if (fileSource == null) {
                        throw new IllegalStateException("\u6587\u4ef6\u5217\u8868\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u9009\u62e9");
                    }
                    String name = fileSource.name;
                    File file = fileSource.file;
                    // The check ignores case, so APP.RPK passes; every other name fails before
                    // anything is written.
                    if (!StringsKt.endsWith(name, ".rpk", true) && !StringsKt.endsWith(name, ".bin", true)) {
                        throw new IllegalStateException("\u4ec5\u652f\u6301 RPK \u548c BIN \u6587\u4ef6");
                    }
                    // Copies go under cache/local-install, each in a fresh UUID-named
                    // subdirectory, so two copies of the same name never overwrite each other.
                    File installDir = new File(context.getCacheDir(), "local-install");
                    installDir.mkdirs();
                    File[] existing = installDir.listFiles();
                    if (existing != null) {
                        // Remove earlier copies older than a week.
                        ArrayList<File> stale = new ArrayList<>();
                        for (File old : existing) {
                            // Age is judged by each top-level entry's lastModified; matches are
                            // collected first and then deleted recursively, subdirectory and all.
                            if (old.lastModified() < System.currentTimeMillis() - 604800000L) {
                                stale.add(old);
                            }
                        }
                        for (File old : stale) {
                            FilesKt.deleteRecursively(old);
                        }
                    }
                    File workDir = new File(installDir, UUID.randomUUID().toString());
                    workDir.mkdirs();
                    // getName drops any directory part of the name before sanitising.
                    String baseName = new File(name).getName();
                    // Every character that is not a letter, digit, dot, underscore, space or
                    // hyphen becomes an underscore.
                    Pattern pattern = Pattern.compile("[^\\p{L}\\p{N}._ -]");
                    String safeName = pattern.matcher(baseName).replaceAll("_");
                    // Worked example: My App (v2).RPK becomes My App _v2_.RPK, with extension rpk
                    // and stem My App _v2_, giving the target My App _v2_.rpk. Because the name
                    // ended in .rpk or .bin and dots survive sanitising, the extension is always
                    // rpk or bin.
                    String extension = StringsKt.substringAfterLast(safeName, '.', safeName).toLowerCase(Locale.ROOT);
                    int dotIndex = safeName.lastIndexOf('.');
                    if (dotIndex != -1) {
                        safeName = safeName.substring(0, dotIndex);
                    }
                    // The stem is cut to 120 characters before the extension is added back.
                    String targetName = StringsKt.take(safeName, 120) + "." + extension;
                    File target = new File(workDir, targetName);
                    try {
                        InputStream input;
                        if (file != null) {
                            // A local File is read only while all-files access is still held at
                            // copy time.
                            boolean granted = Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager();
                            if (!granted) {
                                throw new IllegalStateException("\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u6388\u6743");
                            }
                            // The same canonical-equals-absolute test the scan used rejects a path
                            // that now runs through a symbolic link.
                            if (!Intrinsics.areEqual(file.getCanonicalPath(), file.getAbsolutePath())) {
                                throw new IllegalStateException("\u6587\u4ef6\u4f4d\u7f6e\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0");
                            }
                            input = new FileInputStream(file);
                        } else {
                            ContentResolver contentResolver = context.getContentResolver();
                            Uri uri = fileSource.uri;
                            // A null stream is rejected here; a document that is gone surfaces as
                            // FileNotFoundException, handled below.
                            input = contentResolver.openInputStream(uri);
                            if (input == null) {
                                throw new IllegalStateException("\u6587\u4ef6\u5df2\u79fb\u52a8\u6216\u65e0\u6cd5\u8bfb\u53d6");
                            }
                        }
                        try {
                            FileOutputStream output = new FileOutputStream(target);
                            try {
                                // Copies in 64 KiB chunks; the total is checked before each write,
                                // so at most 67108864 bytes (64 MiB) ever reach the target.
                                // Example: a 67108865-byte source fails on its last chunk, before
                                // that chunk is written.
                                byte[] buffer = new byte[65536];
                                long total = 0L;
                                while (true) {
                                    int read = input.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    total += read;
                                    if (total > 67108864L) {
                                        throw new IllegalStateException("\u5b89\u88c5\u5305\u4e0d\u80fd\u8d85\u8fc7 64 MB");
                                    }
                                    output.write(buffer, 0, read);
                                }
                                // An empty source is rejected only after the loop has read to the
                                // end.
                                if (total == 0L) {
                                    throw new IllegalStateException("\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5b8c\u6574\u5b89\u88c5\u5305");
                                }
                            } catch (Throwable t) {
                                // closeFinally closes output, keeping any close failure as
                                // suppressed, then rethrows; the outer catch does the same for
                                // input.
                                CloseableKt.closeFinally(output, t);
                                throw t;
                            }
                            output.close();
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(input, t);
                            throw t;
                        }
                        input.close();
                        // The path is returned only after both streams closed without error.
                        return target.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        FilesKt.deleteRecursively(workDir);
                        throw new IllegalStateException("\u6587\u4ef6\u5df2\u79fb\u52a8\u3001\u5220\u9664\u6216\u65e0\u8bbf\u95ee\u6743\u9650\uff0c\u8bf7\u5237\u65b0\u5217\u8868");
                    } catch (Exception e) {
                        FilesKt.deleteRecursively(workDir);
                        throw e;
                    }
                }
                default: {
                    BluetoothAdapter bluetoothAdapter = (BluetoothAdapter) this.owner;
                    MethodResult result = (MethodResult) this.params;
                    // A null adapter is reported the same way as a disabled one.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        result.success(null);
                    } else {
                        // Error code BLUETOOTH_OFF with a fixed message and no details; the
                        // outcome goes to result, and invoke() itself only returns Unit.
                        result.error("BLUETOOTH_OFF", "\u8bf7\u5148\u6253\u5f00\u624b\u673a\u84dd\u7259", null);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original Throwable unchanged, because invoke() declares no checked
            // exceptions.
            throw sneakyThrow(t);
        }
    }

    // Lets checked exceptions pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
