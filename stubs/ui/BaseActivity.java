// Stand-in for the Flutter engine's activity: it creates the engine's messenger and hands it to the app's start.
package ui;

import android.app.Activity;
import android.os.Bundle;

import messaging.BinaryMessenger;

public class BaseActivity extends Activity {
    private BinaryMessenger messenger;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keystore.AndroidKeyStoreProvider.install();
        messenger = new BinaryMessenger();
        configureEngine(messenger);
    }

    /** Called once with the engine's messenger, before any call arrives. */
    public void configureEngine(BinaryMessenger messenger) {
    }

    public final BinaryMessenger getMessenger() {
        return messenger;
    }
}
