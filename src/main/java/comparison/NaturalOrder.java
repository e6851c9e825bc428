/*
 * Singleton comparator that orders Comparable values by their own compareTo and rejects null
 * arguments. reversed hands back the ReverseOrder singleton, so reversing twice returns this same
 * instance.
 */
package comparison;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class NaturalOrder implements Comparator {
   public static final NaturalOrder INSTANCE = new NaturalOrder();

   private NaturalOrder() {
   }

   public int compareNatural(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      return a.compareTo(b);
   }

   @Override
   public int compare(Object o, Object o1) {
      return compareNatural((Comparable) o, (Comparable) o1);
   }

   @Override
   public final Comparator reversed() {
      return ReverseOrder.INSTANCE;
   }
}
