/*
 * Gives read access to the entries of an encrypted ZIP-layout pack file, using a
 * name-to-UpdateAsset map built by PackStore. All reads go through PackCrypto CTR streams over the
 * file, and an entry's data offset is found once from its local header and stored back on the
 * asset. Stored entries (method 0) are opened directly at any offset; other entries are inflated
 * as raw deflate and moved forward by reading. Whole-entry reads check the CRC, either eagerly in
 * readBytes or at end of stream in VerifyingInputStream.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class PackIndex {
    private final File file;
    private final PackCrypto.CtrCipherFactory ctr;
    /**
     * Entry name to UpdateAsset in the order PackStore built it; saveEncryptedIndex writes entries
     * back in this order.
     */
    private final Map entries;

    public PackIndex(File file, PackCrypto.CtrCipherFactory ctr, Map entries) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(ctr, "ctr");
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.file = file;
        this.ctr = ctr;
        this.entries = entries;
    }

    /**
     * When mask has the bit with value 2 set, the offset is replaced by 0, so callers passing mask
     * 2 always open from the start; marker is ignored.
     */
    public static InputStream openStreamDefault(PackIndex pack, UpdateAsset updateAsset, long offset, int mask, Object marker) {
        return pack.openStream(updateAsset, (mask & 2) != 0 ? 0L : offset);
    }

    /**
     * A negative resolvedOffset means not yet resolved. Otherwise the 30-byte local header at
     * headerOffset is read and skipped together with its name and extra fields, whose lengths are
     * little-endian 16-bit values at bytes 26 and 28; for example headerOffset 1000, nameLen 10
     * and extraLen 4 put the data at 1044. The result is stored on the asset, so each asset reads
     * its header once.
     */
    private final long resolveDataOffset(UpdateAsset entry) throws IOException {
        if (entry.getResolvedOffset() >= 0) {
            return entry.getResolvedOffset();
        }
        byte[] header = PackCrypto.INSTANCE.readCtrRange(this.file, this.ctr, entry.getHeaderOffset(), 30);
        int nameLen = (header[26] & 255) | ((header[27] & 255) << 8);
        int extraLen = (header[28] & 255) | ((header[29] & 255) << 8);
        entry.setResolvedOffset(entry.getHeaderOffset() + 30 + nameLen + extraLen);
        return entry.getResolvedOffset();
    }

    public final Map getEntries() {
        return this.entries;
    }

    /**
     * Stored entries get a CTR stream starting at base+offset and limited to size-offset bytes.
     * Compressed data cannot be entered mid-stream, so the inflater starts at base and the first
     * offset bytes are read and dropped in chunks of at most 32768; if the data ends first, the
     * stream is returned already at its end.
     */
    public final InputStream openStream(UpdateAsset e, long offset) {
        InputStream inflated = null;
        try {
            Intrinsics.checkNotNullParameter(e, "e");
            long base = resolveDataOffset(e);
            if (e.getMethod() == 0) {
                return new PackCrypto.CtrInputStream(this.file, this.ctr, base + offset, e.getSize() - offset);
            }
            InputStream raw = new PackCrypto.CtrInputStream(this.file, this.ctr, base, e.getCompressedSize());
            // The true flag selects raw deflate with no zlib header or trailer, which is how the
            // entry data is stored.
            inflated = new InflaterInputStream(raw, new Inflater(true), 32768);
            if (offset > 0) {
                byte[] buffer = new byte[32768];
                long remaining = offset;
                while (remaining > 0) {
                    int n = inflated.read(buffer, 0, (int) Math.min(32768L, remaining));
                    if (n < 0) {
                        return inflated;
                    }
                    remaining -= n;
                }
            }
            return inflated;
        } catch (Throwable th) {
            // On failure, the inflating stream is closed if it was already created, and the
            // original Throwable is then rethrown unchanged.
            kotlin.io.CloseableKt.closeFinally(inflated, th);
            throw sneakyThrow(th);
        }
    }

    /**
     * Always opens from offset 0, because the CRC can only be checked over the whole entry; the
     * check runs when the reader hits end of stream.
     */
    public final InputStream openVerified(UpdateAsset e) {
        Intrinsics.checkNotNullParameter(e, "e");
        return new VerifyingInputStream(openStreamDefault(this, e, 0L, 2, null), e.getCrc(), e.getName());
    }

    /**
     * Returns the entry's stored bytes, decrypted but not inflated, exactly compressedSize long,
     * which is the length PackWriter.copyEntry reads.
     */
    public final InputStream openRaw(UpdateAsset e) throws IOException {
        Intrinsics.checkNotNullParameter(e, "e");
        long off = resolveDataOffset(e);
        return new PackCrypto.CtrInputStream(this.file, this.ctr, off, e.getCompressedSize());
    }

    /**
     * Reads the whole uncompressed entry into memory and closes the stream, then compares a CRC32
     * of all the bytes with the entry's CRC. A mismatch throws an IOException that names the
     * entry, so no bytes are returned unless they pass the check.
     */
    public final byte[] readBytes(UpdateAsset e) {
        try {
            Intrinsics.checkNotNullParameter(e, "e");
            InputStream in = openStreamDefault(this, e, 0L, 2, null);
            byte[] data;
            try {
                data = kotlin.io.ByteStreamsKt.readBytes(in);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(in, th);
                }
            }
            kotlin.io.CloseableKt.closeFinally(in, null);
            CRC32 crc = new CRC32();
            crc.update(data);
            if (crc.getValue() != e.getCrc()) {
                throw new IOException("pack entry " + e.getName() + " failed its check");
            }
            return data;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable propagates as it is;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Feeds every byte read into a CRC32 and compares the total with the expected value at end of
     * stream. Skipping is refused and mark is not offered, because bytes that bypass read would
     * leave the CRC incomplete.
     */
    private static final class VerifyingInputStream extends FilterInputStream {
        private boolean checked;
        private final long expectedCrc;
        private final String entryName;
        private final CRC32 crc;

        public VerifyingInputStream(InputStream inp, long expected, String name) {
            super(inp);
            Intrinsics.checkNotNullParameter(inp, "inp");
            Intrinsics.checkNotNullParameter(name, "name");
            this.expectedCrc = expected;
            this.entryName = name;
            this.crc = new CRC32();
        }

        /**
         * The checked flag makes the comparison run once, so after a mismatch has thrown, further
         * end-of-stream reads just return -1.
         */
        private final void verify() throws IOException {
            if (!this.checked) {
                this.checked = true;
                if (this.crc.getValue() != this.expectedCrc) {
                    throw new IOException("pack entry " + this.entryName + " failed its check");
                }
            }
        }

        @Override // java.io.FilterInputStream, java.io.InputStream
        public boolean markSupported() {
            return false;
        }

        @Override // java.io.FilterInputStream, java.io.InputStream
        public int read() throws IOException {
            int c = super.read();
            if (c < 0) {
                verify();
            } else {
                this.crc.update(c);
            }
            return c;
        }

        @Override // java.io.FilterInputStream, java.io.InputStream
        public long skip(long n) throws IOException {
            throw new IOException("no skip");
        }

        @Override // java.io.FilterInputStream, java.io.InputStream
        public int read(byte[] b, int off, int len) throws IOException {
            Intrinsics.checkNotNullParameter(b, "b");
            int n = super.read(b, off, len);
            if (n < 0) {
                verify();
            } else {
                this.crc.update(b, off, n);
            }
            return n;
        }
    }
}
