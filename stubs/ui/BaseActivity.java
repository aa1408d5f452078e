// Stand-in for the Flutter engine's activity: it creates the engine's messenger and hands it to the app's start.
package ui;

import android.app.Activity;
import android.os.Bundle;

import messaging.AppUpdater;

public class BaseActivity extends Activity {
    private AppUpdater messenger;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keystore.AndroidKeyStoreProvider.install();
        messenger = new AppUpdater();
        configureEngine(messenger);
    }

    /** Called once with the engine's messenger, before any call arrives. */
    public void configureEngine(AppUpdater messenger) {
    }

    public final AppUpdater getMessenger() {
        return messenger;
    }
}
