/*
 * Base strategy for recording a suppressed exception and for creating a random source. suppress
 * uses the Throwable.addSuppressed method found once in SuppressMethods' static initializer and
 * does nothing when that method was not found. Any exception from the checks or the reflective
 * call is rethrown unchanged, without wrapping. newStrategy returns the library's fallback
 * thread-local random source; subclasses override it.
 */
package suppression;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public abstract class ReflectiveSuppression {
   public void suppress(Throwable cause, Throwable exception) {
      try {
         Intrinsics.checkNotNullParameter(cause, "cause");
         Intrinsics.checkNotNullParameter(exception, "exception");
         Method addSuppressed = SuppressMethods.INSTANCE.getAddSuppressedMethod();
         if (addSuppressed != null) {
            // Called with cause as the receiver and exception as the single argument. An exception
            // thrown inside addSuppressed arrives wrapped in InvocationTargetException.
            addSuppressed.invoke(cause, exception);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public Random newStrategy() {
      return new FallbackThreadLocalRandom();
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets the original throwable escape with its own type. The
      // RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   // Throwable's suppression methods, looked up by reflection
   private static final class SuppressMethods {
      public static final SuppressMethods INSTANCE;
      private static final Method addSuppressedMethod;
      private static final Method getSuppressedMethod;

      private SuppressMethods() {
      }

      public final Method getAddSuppressedMethod() {
         return addSuppressedMethod;
      }

      public final Method getGetSuppressedMethod() {
         return getSuppressedMethod;
      }

      static {
         INSTANCE = new SuppressMethods();
         Method[] methods = Throwable.class.getMethods();
         Intrinsics.checkNotNull(methods);

         Method addSuppressed = null;
         // Keeps the first public addSuppressed whose sole parameter is Throwable. If none is
         // found the field stays null and suppress becomes a no-op.
         for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
               Class[] parameterTypes = method.getParameterTypes();
               Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
               if (Intrinsics.areEqual(ArraysKt.single((Object[])parameterTypes), Throwable.class)) {
                  addSuppressed = method;
                  break;
               }
            }
         }

         addSuppressedMethod = addSuppressed;

         Method getSuppressed = null;
         // getSuppressed is matched by name alone, with no check on its parameters.
         for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
               getSuppressed = method;
               break;
            }
         }

         getSuppressedMethod = getSuppressed;
      }
   }
}
