/*
 * Tests the update channel's version and install calls against a shadow package manager. The
 * shadow reports this app as signed by OURS and allowed to request installs. archive writes a
 * small file into the wristbox-updates cache folder and registers the archive info the platform
 * will report for it: package, build and signer. install sends that path with an expected build.
 * Each refusal test changes one of those facts and checks the update_install message, and the last
 * two check the installer intent and the permission detour.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.lantelio.linklab.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import testing.Answer;

/** The update channel as the Dart side drives it: the installed version, and the checks before the installer opens. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Signatures compare by their bytes, so these two fixed arrays stand for the app's own signer
     * and a foreign one.
     */
    static final Signature OURS = new Signature(new byte[]{1, 2, 3});
    static final Signature OTHER = new Signature(new byte[]{4, 5, 6});
    MainActivity activity;
    ShadowPackageManager packages;
    File updates;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
        // The installed package is given signing info so the signer comparison has the app's own
        // signer to match against.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(OURS);
        packages.setCanRequestPackageInstalls(true);
        // The folder install accepts files from; a file directly in the cache folder is refused.
        updates = new File(activity.getCacheDir(), "wristbox-updates");
        updates.mkdirs();
    }

    static SigningInfo signedBy(Signature signer) {
        // SigningInfo has no public constructor, so the shadow creates one and sets its single
        // signer.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /** An update file in the cache folder whose archive info the platform reports as given. */
    String archive(String name, String packageName, long build, Signature signer) throws Exception {
        File file = new File(updates, name);
        // The content is never parsed in these tests; what install sees comes from the archive
        // info registered below.
        Files.write(file.toPath(), new byte[]{0x50, 0x4b});
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(build);
        info.signingInfo = signedBy(signer);
        // The shadow answers archive-info lookups by this path string, so it is registered in
        // canonical form.
        packages.setPackageArchiveInfo(file.getCanonicalPath(), info);
        return file.getPath();
    }

    Answer call(String method, Map<String, Object> args) {
        Answer answer = new Answer();
        activity.getMessenger().send("wristbox/update", method, args, answer);
        return answer.await();
    }

    Answer install(String path, long build) {
        return call("install", Map.of("path", path, "build", build));
    }

    @Test public void versionAnswersTheInstalledNameAndBuild() {
        // The installed build is 1, so the build-2 archives below count as newer.
        assertEquals(Map.of("version", "1.0.0", "build", 1L), call("version", null).value);
    }

    @Test public void installRefusesFilesOutsideTheUpdateFolderOrNotApk() throws Exception {
        File outside = new File(activity.getCacheDir(), "update.apk");
        Files.write(outside.toPath(), new byte[]{1});
        // This archive is otherwise valid (own package, newer build, own signer), so only its .zip
        // name gets it refused; the other file is refused for lying outside the update folder.
        String wrongType = archive("update.zip", activity.getPackageName(), 2, OURS);
        for (String path : new String[]{outside.getPath(), wrongType}) {
            Answer answer = install(path, 2);
            assertEquals("update_install", answer.code);
            assertEquals("更新包位置无效，请重新下载", answer.message);
        }
    }

    @Test public void installRefusesAnArchiveOfAnotherPackage() throws Exception {
        assertEquals("更新包不属于喵盒", install(archive("other.apk", "com.example.other", 2, OURS), 2).message);
    }

    @Test public void installRefusesABuildThatDoesNotMatchOrIsNotNewer() throws Exception {
        String path = archive("update.apk", activity.getPackageName(), 2, OURS);
        // Two cases share one message: the caller's build 3 differs from the archive's 2, and an
        // archive of build 1 matches the call but is not newer than the installed build 1.
        assertEquals("更新版本信息不匹配，请重新检查更新", install(path, 3).message);
        String same = archive("same.apk", activity.getPackageName(), 1, OURS);
        assertEquals("更新版本信息不匹配，请重新检查更新", install(same, 1).message);
    }

    @Test public void installRefusesAnArchiveWithOtherSigners() throws Exception {
        assertEquals("更新包签名不一致，已阻止安装", install(archive("update.apk", activity.getPackageName(), 2, OTHER), 2).message);
    }

    @Test public void installOpensTheInstallerWithAProviderUri() throws Exception {
        // A valid archive gives installer_opened and an ACTION_VIEW intent with the
        // package-archive MIME type. Its data is a content uri on the update provider, and the
        // read grant is set so the installer can open it.
        Answer answer = install(archive("update.apk", activity.getPackageName(), 2, OURS), 2);
        assertNull(answer.message);
        assertEquals("installer_opened", answer.value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.lantelio.linklab.updateprovider", intent.getData().getAuthority());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test public void installAsksForPermissionWhenInstallsAreNotAllowed() throws Exception {
        // With installs not allowed, the call still succeeds, with permission_required instead of
        // an error, and opens the unknown-sources settings screen rather than the installer.
        packages.setCanRequestPackageInstalls(false);
        assertEquals("permission_required", install(archive("update.apk", activity.getPackageName(), 2, OURS), 2).value);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
