package update;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.lantelio.linklab.MainActivity;

import app.bridge.MethodCallDispatcher;
import channels.MethodChannel;

import java.util.LinkedHashSet;
import java.util.Set;

/** The update plug-in: answers the installed version and opens the system installer for a checked update archive. */
public final class AppUpdater {
    public final MainActivity activity;
    public final MethodChannel channel;

    public AppUpdater(MainActivity activity, messaging.BinaryMessenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "wristbox/update");
        this.channel.setMethodCallHandler(new MethodCallDispatcher(7, this));
    }

    /**
     * The package's signer certificates as strings, so two packages compare with equals. From API
     * 28 the signing info is read, before that the signatures; a package without either gives an
     * empty set.
     */
    public static Set<String> getSigningInfo(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        Set<String> signers = new LinkedHashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                if (signature != null) signers.add(signature.toCharsString());
            }
        }
        return signers;
    }
}
