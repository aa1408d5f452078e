// Stand-in for the native store core (a Rust library with no source here): it refuses every request, so the store check stays in force.
package app.core;

import android.content.Context;

public final class RustCore {
    public final Context context;

    public RustCore(Context context) {
        this.context = context;
    }

    /** The core's store session call; the stand-in cannot verify the install, so it refuses. */
    public Object call(String method, Object arguments) {
        throw new SecurityException("native store core unavailable: " + method);
    }

    /** The core's legacy per-device key; the stand-in holds none. */
    public byte[] readLegacyKey(String address) {
        throw new SecurityException("native store core unavailable: " + address);
    }
}
