package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.lantelio.linklab.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testing.Answer;
import testing.FolderDocuments;

/** The local-files channel as the Dart side drives it: folder grants, scans and prepared copies. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    static final String AUTHORITY = "test.documents";
    final Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Downloads");
    MainActivity activity;

    @Before public void setUp() throws Exception {
        activity = FolderDocuments.start(AUTHORITY);
    }

    Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        activity.getMessenger().send("wristbox/local_files", method, arguments, answer);
        return answer;
    }

    static void write(File file, String text, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(modified);
    }

    /** Picks the tree in the system picker, as the user would. */
    Answer grant() {
        Answer answer = send("addFolder", null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        return answer.await();
    }

    List<Map> files(Answer scan) {
        return (List<Map>) ((Map) scan.value).get("files");
    }

    List<Object> column(List<Map> files, String key) {
        List<Object> values = new ArrayList<>();
        for (Map file : files) values.add(file.get(key));
        return values;
    }

    @Test public void addFolderSavesTheGrantedTree() {
        assertEquals(0, ((Map) send("status", null).await().value).get("folders"));
        assertEquals(Boolean.TRUE, grant().value);
        assertEquals(1, ((Map) send("status", null).await().value).get("folders"));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test public void secondAddFolderWhilePendingIsBusy() {
        send("addFolder", null);
        assertEquals("BUSY", send("addFolder", null).await().code);
    }

    @Test public void scanListsPackagesOfGrantedTreesInOrder() throws Exception {
        write(new File(FolderDocuments.base, "Downloads/sub/c.rpk"), "c", 3000);
        write(new File(FolderDocuments.base, "Downloads/b.RPK"), "bb", 2000);
        write(new File(FolderDocuments.base, "Downloads/A.bin"), "aaa", 1000);
        write(new File(FolderDocuments.base, "Downloads/notes.txt"), "n", 1000);
        grant();
        List<Map> files = files(send("scan", null).await());
        assertEquals(List.of("A.bin", "b.RPK", "c.rpk"), column(files, "name"));
        assertEquals(List.of("Downloads", "Downloads", "Downloads/sub"), column(files, "directory"));
        assertEquals(List.of(3L, 2L, 1L), column(files, "size"));
        assertEquals(List.of(1000L, 2000L, 3000L), column(files, "modified"));
    }

    @Test public void scanWithAllFilesAccessWalksStorageButAndroidDataAndObb() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "Download/x.rpk"), "x", 1000);
        write(new File(storage, "Android/media/m.bin"), "m", 1000);
        write(new File(storage, "Android/data/app/y.rpk"), "y", 1000);
        write(new File(storage, "Android/obb/app/z.bin"), "z", 1000);
        FolderDocuments.allFiles(activity, true);
        List<Map> files = files(send("scan", null).await());
        assertEquals(List.of("m.bin", "x.rpk"), column(files, "name"));
        assertEquals(List.of("Android/media", "Download"), column(files, "directory"));
    }

    @Test public void prepareCopiesIntoTheCacheUnderACleanedName() throws Exception {
        write(new File(FolderDocuments.base, "Downloads/my app(1).rpk"), "package", 1000);
        grant();
        Object id = files(send("scan", null).await()).get(0).get("id");
        String path = (String) send("prepare", Collections.singletonMap("id", id)).await().value;
        File copy = new File(path);
        assertEquals("my app_1_.rpk", copy.getName());
        assertTrue(path.startsWith(new File(activity.getCacheDir(), "local-install").getPath()));
        assertEquals("package", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test public void prepareFailsForAStaleIdAndAnEmptyFile() throws Exception {
        write(new File(FolderDocuments.base, "Downloads/empty.bin"), "", 1000);
        grant();
        Object id = files(send("scan", null).await()).get(0).get("id");
        Answer stale = send("prepare", Collections.singletonMap("id", "file:/sdcard/gone.rpk")).await();
        assertEquals("FILE", stale.code);
        assertEquals("\u6587\u4ef6\u5217\u8868\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u9009\u62e9", stale.message);
        Answer empty = send("prepare", Collections.singletonMap("id", id)).await();
        assertEquals("\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5b8c\u6574\u5b89\u88c5\u5305", empty.message);
    }

    @Test public void forgetFoldersReleasesAndForgetsAll() {
        grant();
        send("forgetFolders", null).await();
        assertEquals(0, ((Map) send("status", null).await().value).get("folders"));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test public void grantAllFilesOpensTheSettingsScreen() {
        assertNull(send("grantAllFiles", null).await().code);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
