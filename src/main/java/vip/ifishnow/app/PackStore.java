/*
 * Reads and writes the ZIP-layout pack files that PackIndex serves, along with a compact AES-GCM
 * encrypted copy of their index. loadIndex finds the end record in the decrypted tail of the pack,
 * walks the central directory into UpdateAsset entries and applies content types from a _pack.json
 * entry. loadEncryptedIndex and saveEncryptedIndex store and restore the same entry fields without
 * parsing the pack. PackWriter builds a new pack through a PackCrypto CTR output stream: entries
 * are added with copyEntry or addBytes, and finish then appends the central directory and end
 * record.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;

import org.json.JSONObject;

public final class PackStore {
    public static final PackStore INSTANCE = new PackStore();
    /**
     * Supplies a fresh 12-byte GCM nonce for each save, since a nonce must not repeat under the
     * same key.
     */
    private static final SecureRandom random = new SecureRandom();

    private PackStore() {
    }

    /**
     * Little-endian unsigned 16-bit read: bytes 0x34 then 0x12 give 0x1234; masking with 0xFF
     * keeps negative bytes from sign-extending.
     */
    private static final int readUShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Joins two little-endian halves into an unsigned 32-bit value held in a long, so values at or
     * above 2^31 stay positive.
     */
    private static final long readUInt(byte[] data, int offset) {
        return readUShort(data, offset) | ((long) readUShort(data, offset + 2) << 16);
    }

    /**
     * Builds a PackIndex from the pack's own directory. A missing end record throws PackException,
     * and a missing or unreadable _pack.json leaves every content type as
     * application/octet-stream.
     */
    public final PackIndex loadIndex(File file, PackCrypto.CtrCipherFactory ctr) throws IOException, PackException {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(ctr, "ctr");
        long len = file.length();
        // The end record is 22 bytes plus a comment of at most 65535 bytes, so it must lie in the
        // last 70000 bytes; a shorter file is read whole.
        int tailSize = (int) Math.min(len, 70000L);
        byte[] tail = PackCrypto.INSTANCE.readCtrRange(file, ctr, len - tailSize, tailSize);
        // The scan starts at the last position where a 22-byte record fits and moves backwards, so
        // the match nearest the end wins.
        int pos = tail.length - 22;
        while (pos >= 0 && !(tail[pos] == 80 && tail[pos + 1] == 75 && tail[pos + 2] == 5 && tail[pos + 3] == 6)) {
            pos--;
        }
        if (pos < 0) {
            throw new PackException("The pack file is damaged");
        }
        // The end record gives the entry count at byte 10, the directory size at 12 and the
        // directory's start offset at 16; the whole directory is then read and decrypted in one
        // call.
        int count = readUShort(tail, pos + 10);
        long cdSize = readUInt(tail, pos + 12);
        long cdStart = readUInt(tail, pos + 16);
        byte[] cd = PackCrypto.INSTANCE.readCtrRange(file, ctr, cdStart, (int) cdSize);
        LinkedHashMap entries = new LinkedHashMap(count * 2);
        int off = 0;
        // Each central directory record is a fixed 46-byte part followed by its name, extra and
        // comment fields, so off advances by their sum; a record with a 12-byte name and no extra
        // or comment advances it by 58. Fields used: method at 10, CRC at 16, compressed size at
        // 20, size at 24 and local header offset at 42. A duplicate name replaces the earlier
        // value but keeps the earlier position in the map.
        for (int i = 0; i < count; i++) {
            int nameLen = readUShort(cd, off + 28);
            int extraLen = readUShort(cd, off + 30);
            int commentLen = readUShort(cd, off + 32);
            String name = new String(cd, off + 46, nameLen, kotlin.text.Charsets.UTF_8);
            entries.put(name, new UpdateAsset(name, readUShort(cd, off + 10), readUInt(cd, off + 20), readUInt(cd, off + 24), readUInt(cd, off + 16), readUInt(cd, off + 42), "application/octet-stream"));
            off += nameLen + 46 + extraLen + commentLen;
        }
        PackIndex index = new PackIndex(file, ctr, entries);
        // _pack.json maps paths to objects whose ct field is a content type; leading slashes are
        // trimmed before lookup, paths with no entry are ignored, and any parse or CRC failure is
        // caught so the defaults stay.
        UpdateAsset meta = (UpdateAsset) entries.get("_pack.json");
        if (meta != null) {
            try {
                JSONObject files = new JSONObject(new String(index.readBytes(meta), kotlin.text.Charsets.UTF_8)).optJSONObject("files");
                if (files != null) {
                    Iterator keys = files.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Intrinsics.checkNotNull(key);
                        UpdateAsset asset = (UpdateAsset) entries.get(kotlin.text.StringsKt.trimStart(key, '/'));
                        if (asset != null) {
                            asset.setContentType(files.getJSONObject(key).optString("ct", "application/octet-stream"));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return index;
    }

    /**
     * Reads a blob made of a 12-byte nonce followed by the GCM ciphertext and tag, as
     * saveEncryptedIndex writes it, and rebuilds the entries in the saved order against the pack
     * file. Any failure, such as a wrong key, an altered blob or truncated data, returns null
     * instead of throwing, so callers must check for null.
     */
    public final PackIndex loadEncryptedIndex(File from, byte[] key, File file, PackCrypto.CtrCipherFactory ctr) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(ctr, "ctr");
        try {
            byte[] blob = kotlin.io.FilesKt.readBytes(from);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, blob, 0, 12));
            byte[] data = cipher.doFinal(blob, 12, blob.length - 12);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The read order must match saveEncryptedIndex exactly: the count, then for each entry
            // its name, method, compressed size, size, CRC, header offset and content type.
            int count = in.readInt();
            Map entries = new LinkedHashMap(count * 2);
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                Intrinsics.checkNotNull(name);
                short method = in.readShort();
                long compressedSize = in.readLong();
                long size = in.readLong();
                long crc = in.readLong();
                long headerOffset = in.readLong();
                String ct = in.readUTF();
                Intrinsics.checkNotNullExpressionValue(ct, "readUTF(...)");
                entries.put(name, new UpdateAsset(name, method, compressedSize, size, crc, headerOffset, ct));
            }
            return new PackIndex(file, ctr, entries);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serialises the entries in map order and encrypts them with AES-GCM under a new random nonce.
     * Nonce plus ciphertext go to a .new file next to the target, which is then renamed over it,
     * so an interrupted write does not touch the previous file.
     */
    public final void saveEncryptedIndex(PackIndex idx, File to, byte[] key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(idx, "idx");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(key, "key");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeInt(idx.getEntries().size());
            for (UpdateAsset asset : (Collection<UpdateAsset>) idx.getEntries().values()) {
                out.writeUTF(asset.getName());
                // writeShort keeps the low 16 bits, matching the readShort in loadEncryptedIndex.
                out.writeShort(asset.getMethod());
                out.writeLong(asset.getCompressedSize());
                out.writeLong(asset.getSize());
                out.writeLong(asset.getCrc());
                out.writeLong(asset.getHeaderOffset());
                out.writeUTF(asset.getContentType());
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                kotlin.io.CloseableKt.closeFinally(out, th);
            }
        }
        kotlin.io.CloseableKt.closeFinally(out, null);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(buf.toByteArray());
        Intrinsics.checkNotNullExpressionValue(data, "doFinal(...)");
        byte[] payload = ArraysKt.plus(iv, data);
        File tmp = new File(to.getPath() + ".new");
        kotlin.io.FilesKt.writeBytes(tmp, payload);
        // A rename onto an existing file can fail, so the old file is deleted and the rename tried
        // once more.
        if (!tmp.renameTo(to)) {
            to.delete();
            tmp.renameTo(to);
        }
    }

    /**
     * Writes a pack sequentially. Each entry's local header and data go at the current output
     * position, and an Entry recording that start offset is kept. finish writes the central
     * directory only from entries recorded before it runs, so all entries must be added first.
     */
    public static final class PackWriter {
        /**
         * Its position is the running file offset, used both for local header offsets and for the
         * directory start.
         */
        private final PackCrypto.CtrOutputStream writer;
        private final ArrayList entries;

        public PackWriter(PackCrypto.CtrOutputStream out) {
            Intrinsics.checkNotNullParameter(out, "w");
            this.writer = out;
            this.entries = new ArrayList();
        }

        /**
         * Builds the fixed 30-byte local header followed by the name. Byte 26 holds the name
         * length and byte 28 an extra length of 0, which PackIndex.resolveDataOffset reads to find
         * the data. CRC and sizes take 4 bytes, so only their low 32 bits are kept.
         */
        private final byte[] localHeader(byte[] nameBytes, int method, long crc, long compressedSize, long size) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(toLittleEndian(67324752L, 4));
            buf.write(toLittleEndian(20L, 2));
            buf.write(toLittleEndian(2048L, 2));
            buf.write(toLittleEndian(method, 2));
            buf.write(toLittleEndian(0L, 2));
            buf.write(toLittleEndian(33L, 2));
            buf.write(toLittleEndian(crc, 4));
            buf.write(toLittleEndian(compressedSize, 4));
            buf.write(toLittleEndian(size, 4));
            buf.write(toLittleEndian(nameBytes.length, 2));
            buf.write(toLittleEndian(0L, 2));
            buf.write(nameBytes);
            return buf.toByteArray();
        }

        /**
         * Emits the low bytes of value, least significant first: toLittleEndian(0x1234, 2) gives
         * 0x34, 0x12, and any higher bytes are dropped.
         */
        private final byte[] toLittleEndian(long value, int bytes) {
            byte[] output = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                output[i] = (byte) (value >> (i * 8));
            }
            return output;
        }

        /**
         * Copies exactly compressedSize bytes from raw after the header, in chunks of at most
         * 65536, so raw must already hold the entry's stored form. The CRC and sizes are taken
         * from e, not recomputed. If raw ends early, PackException is thrown after a partial entry
         * has been written, and no Entry is recorded for it.
         */
        public final void copyEntry(UpdateAsset e, InputStream raw) throws IOException, ShortBufferException, PackException {
            Intrinsics.checkNotNullParameter(e, "e");
            Intrinsics.checkNotNullParameter(raw, "raw");
            byte[] nameBytes = e.getName().getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(nameBytes, "getBytes(...)");
            // The position before the header is the offset the central directory record will point
            // to.
            long off = this.writer.getPosition();
            this.writer.write(localHeader(nameBytes, e.getMethod(), e.getCrc(), e.getCompressedSize(), e.getSize()));
            byte[] buffer = new byte[65536];
            long remaining = e.getCompressedSize();
            while (remaining > 0) {
                int n = raw.read(buffer, 0, (int) Math.min(65536L, remaining));
                if (n < 0) {
                    throw new PackException("The patch is damaged");
                }
                this.writer.writeRange(buffer, 0, n);
                remaining -= n;
            }
            this.entries.add(new Entry(e.getName(), e.getMethod(), e.getCrc(), e.getCompressedSize(), e.getSize(), off));
        }

        /**
         * Writes one 46-byte central directory record per recorded entry in the order added, with
         * the local header offset at byte 42, then the 22-byte end record. The end record's count
         * at byte 10, size at 12 and start at 16 are what loadIndex reads back. Counts keep only
         * their low 16 bits.
         */
        public final void finish() throws IOException, ShortBufferException {
            long cdStart = this.writer.getPosition();
            Iterator it = this.entries.iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                byte[] nameBytes = entry.getName().getBytes(kotlin.text.Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(nameBytes, "getBytes(...)");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                buf.write(toLittleEndian(33639248L, 4));
                buf.write(toLittleEndian(20L, 2));
                buf.write(toLittleEndian(20L, 2));
                buf.write(toLittleEndian(2048L, 2));
                buf.write(toLittleEndian(entry.getMethod(), 2));
                buf.write(toLittleEndian(0L, 2));
                buf.write(toLittleEndian(33L, 2));
                buf.write(toLittleEndian(entry.getCrc(), 4));
                buf.write(toLittleEndian(entry.getCompressedSize(), 4));
                buf.write(toLittleEndian(entry.getSize(), 4));
                buf.write(toLittleEndian(nameBytes.length, 2));
                buf.write(toLittleEndian(0L, 2));
                buf.write(toLittleEndian(0L, 2));
                buf.write(toLittleEndian(0L, 2));
                buf.write(toLittleEndian(0L, 2));
                buf.write(toLittleEndian(0L, 4));
                buf.write(toLittleEndian(entry.getOffset(), 4));
                buf.write(nameBytes);
                this.writer.write(buf.toByteArray());
            }
            // The directory size is the distance the writer advanced while emitting the records.
            long cdSize = this.writer.getPosition() - cdStart;
            ByteArrayOutputStream eocd = new ByteArrayOutputStream();
            eocd.write(toLittleEndian(101010256L, 4));
            eocd.write(toLittleEndian(0L, 2));
            eocd.write(toLittleEndian(0L, 2));
            eocd.write(toLittleEndian(this.entries.size(), 2));
            eocd.write(toLittleEndian(this.entries.size(), 2));
            eocd.write(toLittleEndian(cdSize, 4));
            eocd.write(toLittleEndian(cdStart, 4));
            eocd.write(toLittleEndian(0L, 2));
            this.writer.write(eocd.toByteArray());
        }

        /**
         * Stores data uncompressed (method 0) with its CRC computed here, so both sizes equal
         * data.length; a 10-byte array adds a 30-byte header, the name, and then the 10 bytes.
         */
        public final void addBytes(String name, byte[] data) throws IOException, ShortBufferException {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(data, "data");
            byte[] nameBytes = name.getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(nameBytes, "getBytes(...)");
            long off = this.writer.getPosition();
            CRC32 crc = new CRC32();
            crc.update(data);
            long value = crc.getValue();
            this.writer.write(localHeader(nameBytes, 0, value, data.length, data.length));
            this.writer.write(data);
            this.entries.add(new Entry(name, 0, value, data.length, data.length, off));
        }

        /**
         * Immutable record of what finish needs for one directory record; offset is the position
         * of the entry's local header.
         */
        public static final class Entry {
            private final String name;
            private final int method;
            private final long crc;
            private final long compressedSize;
            private final long size;
            private final long offset;

            public Entry(String name, int method, long crc, long compressedSize, long size, long offset) {
                Intrinsics.checkNotNullParameter(name, "name");
                this.name = name;
                this.method = method;
                this.crc = crc;
                this.compressedSize = compressedSize;
                this.size = size;
                this.offset = offset;
            }

            public final long getCrc() {
                return this.crc;
            }

            public final long getCompressedSize() {
                return this.compressedSize;
            }

            public final int getMethod() {
                return this.method;
            }

            public final String getName() {
                return this.name;
            }

            public final long getOffset() {
                return this.offset;
            }

            public final long getSize() {
                return this.size;
            }
        }
    }
}
