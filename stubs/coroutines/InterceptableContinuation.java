// Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl: a continuation with its own context and its cached intercepted form.
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class InterceptableContinuation extends BaseContinuationImpl {
    private final CoroutineContext context;
    public Continuation<Object> intercepted;

    public InterceptableContinuation(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
