/*
 * Holds per-pack keys and provides the AES-CTR streams that encrypt and decrypt pack files at any
 * byte offset. fetchPackKey downloads a pack key, seals it with an AES-GCM device key kept in the
 * Android key store, writes it under keysDir and caches it. getCachedPackKey returns the key from
 * memory, or else unseals the file. DerivedKeys turns one pack key into per-id CTR keys and an
 * index key. CtrCipherFactory positions a CTR cipher at any byte, and CtrInputStream and
 * CtrOutputStream use it for ranged reads and for writes. setPackDir must run first, because
 * keysDir is null until then.
 */
package vip.ifishnow.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Pack keys and the seekable AES-CTR cipher every pack byte on disk passes through. Each pack key
 * comes from the server, is kept in memory and sealed in packs/keys with the device key.
 */
public final class PackCrypto {
    public static final PackCrypto INSTANCE = new PackCrypto();
    private static final String DEVICE_KEY = "ifn_pack_v1";
    /**
     * Keyed by pack version v and shared across threads; setPackDir empties it.
     */
    private static final ConcurrentHashMap<String, DerivedKeys> keys = new ConcurrentHashMap<>();
    private static volatile File keysDir;

    private PackCrypto() {
    }

    public final void setPackDir(File dir) {
        File d = new File(dir, "keys");
        d.mkdirs();
        keysDir = d;
        // Clearing the cache means keys loaded for an earlier directory are not served for the new
        // one.
        keys.clear();
    }

    private static SecretKey deviceKey() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded before it can be queried; the device key is
        // generated only when the alias holds no secret key yet.
        ks.load(null);
        Key existing = ks.getKey(DEVICE_KEY, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key material stays inside the key store, so the sealed key files can be opened only
        // through this key store entry.
        generator.init(new KeyGenParameterSpec.Builder(DEVICE_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Creates the device key ahead of time if it is absent; any failure is ignored, and deviceKey
     * simply tries again on its next call.
     */
    public final void warmUpDeviceKey() {
        try {
            deviceKey();
        } catch (Exception ignored) {
        }
    }

    /** Gets pack v's key from the server; on any failure nothing is cached. */
    public final void fetchPackKey(String server, String v) {
        try {
            HttpResult r = ApiClient.INSTANCE.request(server, "GET", "/app/packkey/" + v, null, false, 15000);
            // Any status other than 200 leaves both the key file and the cache untouched.
            if (r.getStatusCode() != 200) {
                return;
            }
            // The body must be JSON with a base64 "key" field; a missing field or bad base64
            // throws, and the catch swallows it.
            byte[] raw = Base64.decode(new JSONObject(r.getBody()).getString("key"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher chooses one; the IV is prepended to the ciphertext
            // and tag, and getCachedPackKey reads the first 12 bytes back as that IV.
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
            byte[] sealed = kotlin.collections.ArraysKt.plus(cipher.getIV(), cipher.doFinal(raw));
            // The file is written before the key is cached, so a failed write leaves nothing
            // cached.
            kotlin.io.FilesKt.writeBytes(new File(keysDir, v + ".key"), sealed);
            keys.put(v, new DerivedKeys(raw));
        } catch (Exception ignored) {
        }
    }

    /**
     * Lookup order is memory, then keys/v.key; returns null when the file is missing or unsealing
     * fails, for example on a corrupt blob, whose GCM tag check throws.
     */
    public final DerivedKeys getCachedPackKey(String v) {
        DerivedKeys cached = keys.get(v);
        if (cached != null) {
            return cached;
        }
        try {
            File f = new File(keysDir, v + ".key");
            if (!f.isFile()) {
                return null;
            }
            byte[] blob = kotlin.io.FilesKt.readBytes(f);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag and bytes 0 to 11 as the IV; the ciphertext starts at byte 12.
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(128, blob, 0, 12));
            DerivedKeys k = new DerivedKeys(cipher.doFinal(blob, 12, blob.length - 12));
            keys.put(v, k);
            return k;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * readFully throws EOFException when fewer than len bytes follow offset, because
     * CtrInputStream stops at the end of the file.
     */
    public final byte[] readCtrRange(File file, CtrCipherFactory factory, long offset, int len) throws IOException {
        byte[] out = new byte[len];
        try (DataInputStream in = new DataInputStream(new CtrInputStream(file, factory, offset, len))) {
            in.readFully(out);
        }
        return out;
    }

    /** Keys derived from one pack key: a CTR key per id, and the index key. */
    public static final class DerivedKeys {
        private final byte[] packKey;

        DerivedKeys(byte[] packKey) {
            this.packKey = packKey;
        }

        /**
         * HMAC-SHA256, keyed by the pack key, over the UTF-8 label gives 32 bytes, so each derived
         * CTR key is AES-256 and each label gets its own key.
         */
        private byte[] derive(String label) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(packKey, "HmacSHA256"));
                return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public final CtrCipherFactory cipherFor(String id) {
            // The "ctr:" prefix keeps any id, even "index", from reproducing the index key.
            return new CtrCipherFactory(derive("ctr:" + id));
        }

        public final byte[] indexKey() {
            return derive("index");
        }
    }

    /** Makes AES/CTR ciphers positioned at any file offset: byte n always gets the same key stream byte. */
    public static final class CtrCipherFactory {
        private final SecretKeySpec key;

        CtrCipherFactory(byte[] key) {
            this.key = new SecretKeySpec(key, "AES");
        }

        final Cipher at(long pos) throws IOException {
            try {
                byte[] iv = new byte[16];
                // The block number fills the low 8 bytes of the counter, big-endian, so block 0
                // starts at file offset 0. For pos 37, block is 2 and iv[15] is 2.
                long block = pos / 16;
                for (int i = 0; i < 8; i++) {
                    iv[15 - i] = (byte) (block >>> (8 * i));
                }
                Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                // Encrypting pos % 16 zero bytes throws away that much of the block's key stream;
                // for pos 37 that is 5 bytes, so the next byte uses stream byte 37, just as a
                // cipher started at 0 would.
                c.update(new byte[(int) (pos % 16)]);
                return c;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** Reads length bytes from offset, decrypted. */
    public static final class CtrInputStream extends InputStream {
        private final RandomAccessFile file;
        private final Cipher cipher;
        private long remaining;

        public CtrInputStream(File file, CtrCipherFactory factory, long offset, long length) throws IOException {
            this.file = new RandomAccessFile(file, "r");
            this.file.seek(offset);
            this.cipher = factory.at(offset);
            // Capped at the file's end and never negative; an offset past the end makes the first
            // read return -1.
            this.remaining = Math.max(0L, Math.min(length, this.file.length() - offset));
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xFF returns the byte as 0 to 255, keeping -1 for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // The cast is safe because the value is at most len, an int.
            int n = file.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                return -1;
            }
            remaining -= n;
            // The cipher advances by exactly the bytes read, staying in step with the file
            // position; the plaintext overwrites the ciphertext in b.
            byte[] plain = cipher.update(b, off, n);
            System.arraycopy(plain, 0, b, off, n);
            return n;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /** Writes encrypted bytes from startPos on, truncating anything after it. */
    public static final class CtrOutputStream implements java.io.Closeable {
        private final RandomAccessFile file;
        private final Cipher cipher;
        private long position;

        public CtrOutputStream(File file, CtrCipherFactory factory, long startPos) throws IOException {
            this.file = new RandomAccessFile(file, "rw");
            // Everything after startPos is cut off; the cipher starts at startPos, so writing
            // continues the key stream where an earlier writer stopped, for example resuming a
            // download at byte 1000.
            this.file.setLength(startPos);
            this.file.seek(startPos);
            this.cipher = factory.at(startPos);
            this.position = startPos;
        }

        public final long getPosition() {
            return position;
        }

        public final void write(byte[] data) throws IOException {
            writeRange(data, 0, data.length);
        }

        public final void writeRange(byte[] data, int off, int len) throws IOException {
            file.write(cipher.update(data, off, len));
            // Counts input bytes, so getPosition is the next file offset.
            position += len;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
