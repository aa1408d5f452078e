// Stand-in for the wrapper continuation with a context that kotlin.coroutines.intrinsics builds around a block: passes the block's result on to the completion.
package coroutines;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class BlockContinuation extends InterceptableContinuation {
    public BlockContinuation(Continuation<Object> completion, CoroutineContext context) {
        super(completion, context);
    }

    @Override
    protected Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }
}
