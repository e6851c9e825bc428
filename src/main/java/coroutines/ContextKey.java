/*
 * Coroutine context key that can sit under a base key, so that a lookup by the base key can also
 * reach elements stored under this one. The constructor flattens chains down to the topmost key.
 * Callers first test a key with matches, then narrow an element through the supplied cast
 * function.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextKey implements CoroutineContext.Key {
   private final Function1 safeCast;
   private final CoroutineContext.Key topKey;

   public ContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
      Intrinsics.checkNotNullParameter(baseKey, "baseKey");
      Intrinsics.checkNotNullParameter(safeCast, "safeCast");
      this.safeCast = safeCast;
      // a key built on another such key shares that key's topmost key
      this.topKey = baseKey instanceof ContextKey ? ((ContextKey)baseKey).topKey : baseKey;
   }

   public final boolean matches(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      // True for this key itself or for the flattened top key. A key in the middle of a chain does
      // not match.
      return key == this || this.topKey == key;
   }

   public final CoroutineContext.Element castElement(CoroutineContext.Element element) {
      Intrinsics.checkNotNullParameter(element, "element");
      return (CoroutineContext.Element)this.safeCast.invoke(element);
   }
}
