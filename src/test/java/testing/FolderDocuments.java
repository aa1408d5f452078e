package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import com.lantelio.linklab.MainActivity;

/**
 * A document provider over a temporary folder, a document id being its path below the folder.
 * Robolectric queries a provider in the pre-O form, which DocumentsProvider refuses, so this
 * answers the document and children uris itself.
 */
public final class FolderDocuments extends ContentProvider {
    public static File base;

    /** Serves a new empty folder under authority, then starts MainActivity without all-files access. */
    public static MainActivity start(String authority) throws Exception {
        base = Files.createTempDirectory("documents").toFile();
        Robolectric.setupContentProvider(FolderDocuments.class, authority);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric lists no external directory, which Environment.isExternalStorageManager() reads.
        ShadowEnvironment.addExternalDir("storage");
        allFiles(activity, false);
        return activity;
    }

    public static void allFiles(Activity activity, boolean granted) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                activity.getApplicationInfo().uid, activity.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Writes the document id with its last-modified time, and returns the id. */
    public static String write(String id, byte[] data, long modified) throws Exception {
        File file = new File(base, id);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return id;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        if (!uri.getLastPathSegment().equals("children")) row(cursor, id);
        else for (String name : new File(base, id).list()) row(cursor, id + "/" + name);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static void row(MatrixCursor cursor, String id) {
        File file = new File(base, id);
        cursor.newRow().add("document_id", id).add("_display_name", file.getName())
                .add("mime_type", file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream")
                .add("_size", file.length()).add("last_modified", file.lastModified());
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
