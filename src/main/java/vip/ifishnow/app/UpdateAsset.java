/*
 * Holds the metadata of one named update asset: a method code, compressed and full sizes, a CRC, a
 * header offset and a content type. Everything is fixed at construction except the content type
 * and resolvedOffset. resolvedOffset starts at -1 until a caller records a computed value.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateAsset {
    private final long compressedSize;
    private final long crc;
    private String contentType;
    private final int method;
    private final String name;
    /**
     * -1 marks an offset not yet resolved. The field is volatile, so a value set on one thread is
     * seen by readers on other threads.
     */
    private volatile long resolvedOffset = -1;
    private final long size;
    private final long headerOffset;

    public UpdateAsset(String name, int method, long compressedSize, long size, long crc, long headerOffset, String contentType) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(contentType, "ct");
        this.name = name;
        this.method = method;
        this.compressedSize = compressedSize;
        this.size = size;
        this.crc = crc;
        this.headerOffset = headerOffset;
        this.contentType = contentType;
    }

    public final String getName() {
        return this.name;
    }

    public final int getMethod() {
        return this.method;
    }

    public final long getResolvedOffset() {
        return this.resolvedOffset;
    }

    public final void setResolvedOffset(long resolvedOffset) {
        this.resolvedOffset = resolvedOffset;
    }

    public final long getCrc() {
        return this.crc;
    }

    public final long getHeaderOffset() {
        return this.headerOffset;
    }

    public final long getSize() {
        return this.size;
    }

    public final long getCompressedSize() {
        return this.compressedSize;
    }

    public final String getContentType() {
        return this.contentType;
    }

    /**
     * The content type can be replaced later but must stay non-null.
     */
    public final void setContentType(String contentType) {
        Intrinsics.checkNotNullParameter(contentType, "<set-?>");
        this.contentType = contentType;
    }
}
