package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.lantelio.linklab.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Answer;
import testing.FolderDocuments;

/** The log-import channel as the Dart side drives it: picked logs, the granted log folder, access. */
@RunWith(RobolectricTestRunner.class)
public class LogImportTest {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String FOLDER = "primary:Download/wearablelog";
    // The file name the importer takes for the fitness app's log.
    static final String LOG = "xiaomifit.main.log";
    static final String KEY_A = "00112233445566778899AABBCCDDEEFF";
    static final String KEY_B = "ffeeddccbbaa99887766554433221100";
    // A record stored as a JSON string inside paired_devices, one plain object, and text that is no JSON.
    static final String TEXT = "10:00:00 [main] I/Sync: start {broken\n"
            + "10:00:01 [main] I/Device: {\"paired_devices\":[\"{\\\"name\\\":\\\"Band A\\\",\\\"addr\\\":\\\"aa:bb:cc:dd:ee:01\\\",\\\"authkey\\\":\\\"" + KEY_A + "\\\"}\"]}\n"
            + "10:00:02 [main] I/Device: bound {\"name\":\"Band B\",\"addr\":\"AA:BB:CC:DD:EE:02\",\"authkey\":\"" + KEY_B + "\",\"extra\":[1,true,null]}\n";
    static final List<Map<String, String>> BOTH = List.of(
            Map.of("name", "Band A", "addr", "AA:BB:CC:DD:EE:01", "authkey", KEY_A.toLowerCase()),
            Map.of("name", "Band B", "addr", "AA:BB:CC:DD:EE:02", "authkey", KEY_B));
    MainActivity activity;

    @Before public void setUp() throws Exception {
        activity = FolderDocuments.start(AUTHORITY);
    }

    Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        activity.getMessenger().send("wristbox/log_import", method, arguments, answer);
        return answer;
    }

    /** Answers the picker that method opened with the document (or tree) uri, as the user would. */
    Answer pick(String method, int request, Uri picked) {
        Answer answer = send(method, null);
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return answer.await();
    }

    Answer pickFile(String id) {
        return pick("pick", 23093, DocumentsContract.buildDocumentUri(AUTHORITY, id));
    }

    Answer grantFolder(String id) {
        return pick("grantFolder", 23094, DocumentsContract.buildTreeDocumentUri(AUTHORITY, id));
    }

    String folder() {
        return activity.getSharedPreferences("wristbox_log_import", 0).getString("folder", null);
    }

    @Test public void pickReadsBothDevicesOfATextLog() throws Exception {
        assertEquals(BOTH, pickFile(FolderDocuments.write("export.log", TEXT.getBytes("UTF-8"), 1000)).value);
    }

    @Test public void pickReadsOnlyTheLogEntriesOfAZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("logs/" + LOG));
            out.write(TEXT.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("{\"addr\":\"AA:BB:CC:DD:EE:03\",\"authkey\":\"00000000000000000000000000000003\"}".getBytes("UTF-8"));
        }
        assertEquals(BOTH, pickFile(FolderDocuments.write("export.zip", zip.toByteArray(), 1000)).value);
    }

    @Test public void pickOfAnotherExtensionGetsFILE() throws Exception {
        assertEquals("FILE", pickFile(FolderDocuments.write("export.pdf", TEXT.getBytes("UTF-8"), 1000)).code);
        assertNull(activity.logReader.pendingResult);
    }

    @Test public void grantFolderSavesItAndScanLatestReadsItsNewestLog() throws Exception {
        FolderDocuments.write(FOLDER + "/" + LOG, ("{\"addr\":\"AA:BB:CC:DD:EE:04\",\"authkey\":\"" + KEY_B + "\"}").getBytes("UTF-8"), 1000);
        FolderDocuments.write(FOLDER + "/sub/" + LOG + ".1", TEXT.getBytes("UTF-8"), 2000);
        assertEquals(Boolean.TRUE, grantFolder(FOLDER).value);
        assertEquals(DocumentsContract.buildTreeDocumentUri(AUTHORITY, FOLDER).toString(), folder());
        assertEquals(BOTH, send("scanLatest", null).await().value);
    }

    @Test public void grantFolderOfAnotherFolderGetsFOLDER() {
        assertEquals("FOLDER", grantFolder("primary:Download/other").code);
        assertNull(folder());
    }

    @Test public void scanLatestWithoutFolderOrAllFilesAccessGetsLOG_FOLDER_REQUIRED() {
        assertEquals("LOG_FOLDER_REQUIRED", send("scanLatest", Collections.singletonMap("notBefore", 0L)).await().code);
    }

    @Test public void secondCallWhilePendingGetsBUSY() {
        send("pick", null);
        assertEquals("BUSY", send("scanLatest", null).await().code);
    }

    @Test public void forgetFolderReleasesAndForgetsIt() throws Exception {
        grantFolder(FOLDER);
        assertNull(send("forgetFolder", null).await().value);
        assertNull(folder());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test public void openHealthWithoutTheFitnessAppGetsHEALTH() {
        assertEquals("HEALTH", send("openHealth", null).await().code);
    }

    @Test public void requestLogAccessIsTrueWhenAlreadyGranted() {
        FolderDocuments.allFiles(activity, true);
        assertEquals(Boolean.TRUE, send("requestLogAccess", null).await().value);
    }
}
