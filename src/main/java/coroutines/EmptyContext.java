/*
 * Singleton coroutine context that holds no elements. Lookups find nothing and removing a key
 * leaves the empty context. Adding a context yields that context itself, so this one is the
 * identity for plus.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
   public static final EmptyContext INSTANCE = new EmptyContext();

   private EmptyContext() {
   }

   public CoroutineContext.Element get(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return null;
   }

   /**
    * With no elements the operation never runs: fold(0, sum) returns 0 unchanged.
    */
   public Object fold(Object initial, Function2 operation) {
      Intrinsics.checkNotNullParameter(operation, "operation");
      return initial;
   }

   public CoroutineContext plus(CoroutineContext context) {
      Intrinsics.checkNotNullParameter(context, "context");
      return context;
   }

   public CoroutineContext minusKey(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return this;
   }

   /**
    * The type is a singleton, so a constant hash is used.
    */
   public int hashCode() {
      return 0;
   }

   public String toString() {
      return "EmptyCoroutineContext";
   }
}
