package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateAsset {
    private final long fileSize;
    private final long compressedSize;
    private String contentType;
    private final int versionCode;
    private final String name;
    private volatile long resolvedOffset = -1;
    private final long lastModified;
    private final long uncompressedSize;

    public UpdateAsset(String name, int versionCode, long fileSize, long lastModified, long compressedSize, long uncompressedSize, String contentType) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(contentType, "ct");
        this.name = name;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        this.contentType = contentType;
    }

    public final String getName() {
        return this.name;
    }

    public final int getVersionCode() {
        return this.versionCode;
    }

    public final long getResolvedOffset() {
        return this.resolvedOffset;
    }

    public final void setResolvedOffset(long resolvedOffset) {
        this.resolvedOffset = resolvedOffset;
    }

    public final long getCompressedSize() {
        return this.compressedSize;
    }

    public final long getUncompressedSize() {
        return this.uncompressedSize;
    }

    public final long getLastModified() {
        return this.lastModified;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final void setContentType(String contentType) {
        Intrinsics.checkNotNullParameter(contentType, "<set-?>");
        this.contentType = contentType;
    }
}
