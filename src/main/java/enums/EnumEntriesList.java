/*
 * List view over an enum constant array, laid out in ordinal order. Membership and index lookups
 * do not scan. They take the element's ordinal, read that slot and accept it only if the same
 * constant is there, so a constant from another enum whose ordinal is in range is still rejected.
 * Non-enum arguments to the Object overloads return false or -1 at once.
 */
package enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
   private final Enum[] entries;

   public EnumEntriesList(Enum[] entries) {
      Intrinsics.checkNotNullParameter(entries, "entries");
      this.entries = entries;
   }

   public boolean containsElement(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      // getOrNull guards ordinals past the end of the array: ordinal 7 in a 3-entry list yields
      // null and so false.
      return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
   }

   public int getSize() {
      return this.entries.length;
   }

   public Enum get(int index) {
      // Throws for an index outside 0 until size before the array is read.
      Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
      return this.entries[index];
   }

   public int ordinalIndexOf(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      int ordinal = element.ordinal();
      // Returns the ordinal itself as the index. For example, the constant with ordinal 2 found in
      // slot 2 gives 2, while a foreign constant gives -1.
      return ArraysKt.getOrNull(this.entries, ordinal) == element ? ordinal : -1;
   }

   @Override
   public final boolean contains(Object element) {
      if (!(element instanceof Enum)) {
         return false;
      }
      return containsElement((Enum)element);
   }

   // entries are unique, so the last index is the first one
   public int lastOrdinalIndexOf(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      return indexOf(element);
   }

   @Override
   public final int indexOf(Object element) {
      if (!(element instanceof Enum)) {
         return -1;
      }
      return ordinalIndexOf((Enum)element);
   }

   @Override
   public final int lastIndexOf(Object element) {
      if (!(element instanceof Enum)) {
         return -1;
      }
      return lastOrdinalIndexOf((Enum)element);
   }
}
