/*
 * Describes one pack entry to be served, with its content type and length, and opens its bytes
 * from a chosen offset. Entries of up to 65536 bytes are read whole through the PackIndex, kept in
 * the shared PackManager memory cache under cacheKey and sliced from there; larger ones are
 * streamed from the pack file on each call.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class CachedEntry {
    public static final Companion COMPANION = new Companion(null);
    private final String contentType;
    private final long length;
    private final PackIndex index;
    private final UpdateAsset entry;
    private final String cacheKey;

    public CachedEntry(String ct, long length, PackIndex idx, UpdateAsset e, String cacheKey) {
        Intrinsics.checkNotNullParameter(ct, "ct");
        Intrinsics.checkNotNullParameter(idx, "idx");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(cacheKey, "cacheKey");
        this.contentType = ct;
        this.length = length;
        this.index = idx;
        this.entry = e;
        this.cacheKey = cacheKey;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final long getLength() {
        return this.length;
    }

    /**
     * The first call for a small entry reads and CRC-checks it in full via readBytes; later calls
     * with the same cacheKey reuse the cached array while the cache still holds it.
     */
    public final InputStream openStream(long offset) {
        if (this.length <= 65536) {
            PackManager.MemoryCache memoryCache = PackManager.memoryCache;
            byte[] bytes = memoryCache.get(this.cacheKey);
            if (bytes == null) {
                bytes = this.index.readBytes(this.entry);
                memoryCache.put(this.cacheKey, bytes);
            }
            // The offset is clamped to the array: for a 40-byte entry, offset 100 gives start 40
            // and an empty stream, and a negative offset starts at 0.
            int start = kotlin.ranges.RangesKt.coerceIn((int) offset, 0, bytes.length);
            return new ByteArrayInputStream(bytes, start, bytes.length - start);
        }
        // The entry CRC covers the whole content, so only a read from offset 0 can be verified;
        // any other offset uses the unchecked stream.
        return offset == 0 ? this.index.openVerified(this.entry) : this.index.openStream(this.entry, offset);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
