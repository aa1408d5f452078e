// Stand-in for kotlinx.coroutines.CompletedExceptionally: the final state of a coroutine that failed with cause a.
package P0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class o_2 {
    public final Throwable a;
    private final AtomicBoolean handled;

    public o_2(Throwable cause, boolean handled) {
        this.a = cause;
        this.handled = new AtomicBoolean(handled);
    }
}
