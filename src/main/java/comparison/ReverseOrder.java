/*
 * Singleton comparator that swaps the operands before calling compareTo, so comparing 1 with 2
 * gives a positive result. reversed returns the NaturalOrder singleton, which pairs the two.
 */
package comparison;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class ReverseOrder implements Comparator {
   public static final ReverseOrder INSTANCE = new ReverseOrder();

   private ReverseOrder() {
   }

   public int compareReversed(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      return b.compareTo(a);
   }

   @Override
   public int compare(Object o, Object o1) {
      return compareReversed((Comparable) o, (Comparable) o1);
   }

   @Override
   public final Comparator reversed() {
      return NaturalOrder.INSTANCE;
   }
}
