// Stand-in for kotlin.coroutines.intrinsics' wrapper continuation with a context (ContinuationImpl): passes the block's result on to the completion.
package C0;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class c_2 extends D0.c_2 {
    public c_2(Continuation<Object> completion, CoroutineContext context) {
        super(completion, context);
    }

    @Override
    protected Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }
}
