/*
 * Re-declares the platform continuation contract: the context it runs in and its single resume
 * entry point.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface Continuation extends kotlin.coroutines.Continuation {
   CoroutineContext getContext();

   void resumeWith(Object result);
}
