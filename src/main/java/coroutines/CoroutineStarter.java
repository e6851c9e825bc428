/*
 * Starts a suspend block with a receiver at once. The coroutine is created without interception,
 * then wrapped by the context's interceptor and resumed a single time with Unit. After that,
 * completion receives the block's outcome.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineStarter {
   public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
      Intrinsics.checkNotNullParameter(block, "<this>");
      Intrinsics.checkNotNullParameter(completion, "completion");
      Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
      // a successful result is passed on as the bare value
      continuation.resumeWith(Unit.INSTANCE);
   }
}
