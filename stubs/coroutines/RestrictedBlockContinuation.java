// Stand-in for the restricted wrapper continuation that kotlin.coroutines.intrinsics builds around a block: passes the block's result on to the completion.
package coroutines;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class RestrictedBlockContinuation extends RestrictedContinuationImpl {
    public RestrictedBlockContinuation(Continuation<Object> completion) {
        super(completion);
    }

    @Override
    protected Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }
}
