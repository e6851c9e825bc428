/*
 * Base for a coroutine context element that acts as its own one-element context under a fixed key.
 * Each context operation is passed to the standard Element default implementations, which answer
 * get and minusKey by comparing the requested key with the stored one.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextElement implements CoroutineContext.Element {
   private final CoroutineContext.Key key;

   /**
    * The key must not be null and stays fixed for the element's life. It decides which lookups
    * find this element.
    */
   public ContextElement(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
   }

   public CoroutineContext.Key getKey() {
      return this.key;
   }

   public CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.Element.DefaultImpls.plus(this, context);
   }

   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.get(this, key);
   }

   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
   }

   public Object fold(Object initial, Function2 operation) {
      return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
   }
}
