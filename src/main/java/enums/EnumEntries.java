/*
 * List type for an enum's constants that carries the Kotlin marker for read-only mapped
 * collections.
 */
package enums;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface EnumEntries extends List, KMappedMarker {
}
