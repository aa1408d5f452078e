/*
 * Creates a new IOException with a fixed message on every get, for callers that need a Supplier of
 * an exception.
 */
package app.bridge;

import java.io.IOException;
import java.util.function.Supplier;

public final class IoErrorSupplier implements Supplier<IOException> {
    public IoErrorSupplier() {
    }

    @Override
    public final IOException get() {

        return new IOException("请先刷新手环应用列表");
    }
}
