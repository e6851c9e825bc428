/*
 * Factory that wraps an enum constant array in an EnumEntriesList, which keeps the array itself
 * rather than a copy.
 */
package enums;

import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesKt {
   public static final EnumEntries enumEntries(final Enum[] entries) {
      Intrinsics.checkNotNullParameter(entries, "entries");
      return new EnumEntriesList(entries);
   }
}
