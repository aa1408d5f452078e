// Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl: a continuation with its own context and its cached intercepted form (i).
package D0;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public abstract class c_2 extends a_2 {
    private final CoroutineContext context;
    public Continuation<Object> i;

    public c_2(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
