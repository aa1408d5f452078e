// Stand-in for kotlinx.coroutines.internal.ScopeCoroutine's completion (JobSupport.makeCompletingOnce as G); it has no children to wait for.
package U0;

import java.util.concurrent.atomic.AtomicReference;

public class r_2 {
    private static final Object ACTIVE = new Object();
    private final AtomicReference<Object> state = new AtomicReference<>(ACTIVE);

    // Completes once with the proposed state and returns it as the final state.
    public Object G(Object proposedUpdate) {
        if (!state.compareAndSet(ACTIVE, proposedUpdate)) {
            Throwable cause = proposedUpdate instanceof P0.o_2 failed ? failed.a : null;
            throw new IllegalStateException("Job " + this + " is already complete or completing, but is being completed with " + proposedUpdate, cause);
        }
        return proposedUpdate;
    }
}
