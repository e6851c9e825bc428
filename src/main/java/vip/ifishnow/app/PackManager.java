/*
 * Keeps encrypted content packs for game folders on the device, using a server manifest that lists
 * games, the packs each game needs and each pack's current version. getFolderDeps orders a game's
 * packs with dependencies first. getFolderStatus and downloadFolder compare that list with
 * installedVersions. Out-of-date packs go through downloadPack, which calls fetchToFile (a
 * resumable HTTP download whose bytes are hashed and encrypted on a writer thread), checks the
 * SHA-256, then either merges a patch with applyPatch or renames the full file into place.
 * Installed versions and the manifest are saved together in index.json. Per-pack lock objects and
 * one shared download permit keep installs from running over each other, and openPacks and
 * folderCache hold opened indexes and file maps until the installed set changes.
 */
package vip.ifishnow.app;

import android.content.Context;
import android.util.Log;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.ShortBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackManager {

    /**
     * Byte-array cache that caps its total size at 8 MiB and drops least recently used entries
     * first. Its map and byte counter are the outer class's static byteCache and totalBytes. Every
     * method is synchronized on the single memoryCache instance, since the constructor is private.
     */
    public static final class MemoryCache {
        /**
         * The map and the counter are reset together so the counter keeps matching the map.
         */
        public final synchronized void clear() {
            byteCache.clear();
            totalBytes = 0L;
        }

        /**
         * Because byteCache is access-ordered, a hit also moves the key to the most recently used
         * end.
         */
        public final synchronized byte[] get(String k) {
            return (byte[])byteCache.get(k);
        }

        /**
         * totalBytes grows only when the key was not already present; a put that replaces an
         * existing value leaves the counter as it was.
         */
        public final synchronized void put(String k, byte[] v) {
            if (byteCache.put(k, v) == null) {
                totalBytes += v.length;
            }
            // evict least recently used entries while the cache holds more than 8 MiB
            Iterator it = byteCache.entrySet().iterator();
            // The new entry sits at the tail, so it is evicted only after every older entry has
            // gone. For example, 7 MiB cached plus a 2 MiB put gives 9 MiB, and the oldest entries
            // are dropped until the total is at most 8388608 bytes; one value larger than that
            // evicts itself as well.
            while(totalBytes > 8388608L && it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                totalBytes -= ((byte[])entry.getValue()).length;
                it.remove();
            }
        }

        private MemoryCache() {
        }
    }

    /**
     * Sum of the lengths of the values in byteCache, changed only under memoryCache's monitor.
     */
    private static long totalBytes;
    public static final MemoryCache memoryCache = new MemoryCache();
    /**
     * Pause between download attempts in downloadPack, 30 s by default.
     */
    private static volatile long retryDelayMs = 30000L;
    /**
     * A value of zero or more is reported by freeSpace in place of the real usable space; -1 means
     * use the filesystem figure.
     */
    private static volatile long freeSpaceOverride = -1L;
    /**
     * One permit shared by every PackManager, so only one downloadPack call from downloadFolder
     * runs at a time in the process.
     */
    private static volatile Semaphore downloadSlots = new Semaphore(1);
    // access-ordered, so iteration starts with the least recently used entry
    private static final LinkedHashMap byteCache = new LinkedHashMap(256, 0.75F, true);

    /**
     * Holds <pack>-<ver>.pack and .idx files, index.json, the tmp folder and a keys folder that
     * the cleanup code keeps.
     */
    private final File packsDir;
    /**
     * Holds resumable .part downloads and .new patch outputs.
     */
    private final File tmpDir;
    /**
     * Persisted JSON with "fmt", "manifest" and "installed" (pack name to version id).
     */
    private final File indexFile;
    /**
     * Pack name to the lock object that guards installing, replacing or deleting that pack;
     * entries are created lazily and never removed.
     */
    private final ConcurrentHashMap installLocks;
    /**
     * Folder name to the path-to-CachedEntry map built by getFolderPacks; cleared whenever
     * installed packs change.
     */
    private final ConcurrentHashMap folderCache;
    /**
     * Key "<pack>/<ver>" to an opened PackIndex, so each pack is scanned or read from its idx file
     * once.
     */
    private final ConcurrentHashMap openPacks;
    /**
     * Pack name to installed version id, the source for index.json's "installed" object.
     */
    private final ConcurrentHashMap installedVersions;
    /**
     * Last manifest loaded or fetched; readers copy it into a local before use because fetchIndex
     * may replace it at any time.
     */
    private volatile JSONObject manifest;
    /**
     * Format read from index.json, 0 when the file is missing or has no "fmt"; 2 is the layout
     * this class writes.
     */
    private int indexFormat;

    /**
     * Order matters: loadIndex must fill indexFormat and installedVersions before clearOldLayout
     * reads the format. It must also run before cleanupFiles, which would otherwise treat every
     * pack file as not installed and delete it. The key warm-up runs on its own thread so the
     * constructor does not wait for it.
     */
    public PackManager(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "packs");
        dir.mkdirs();
        this.packsDir = dir;
        dir = new File(this.packsDir, "tmp");
        dir.mkdirs();
        this.tmpDir = dir;
        this.indexFile = new File(this.packsDir, "index.json");
        this.installLocks = new ConcurrentHashMap();
        this.folderCache = new ConcurrentHashMap();
        this.openPacks = new ConcurrentHashMap();
        this.installedVersions = new ConcurrentHashMap();
        PackCrypto.INSTANCE.setPackDir(this.packsDir);
        this.loadIndex();
        this.clearOldLayout();
        this.cleanupFiles();
        (new Thread(PackManager::warmUpKey)).start();
    }

    /**
     * These names must match the pattern in cleanupFiles, or it deletes the files.
     */
    private final File idxFile(String v, String id) {
        return new File(this.packsDir, v + "-" + id + ".idx");
    }

    private final File packFile(String v, String id) {
        return new File(this.packsDir, v + "-" + id + ".pack");
    }

    /**
     * Opens an installed pack without network access. It needs a key already cached for the pack
     * and the pack file on disk. It tries the encrypted idx side file first and, when that gives
     * null, scans the whole pack and writes a fresh idx file. It returns null when the key or file
     * is missing or the scan throws; null results are not cached, so a later call tries again.
     */
    private final PackIndex openPack(String v, String id) {
        PackIndex cached = (PackIndex)this.openPacks.get(v + "/" + id);
        if (cached != null) {
            return cached;
        } else {
            PackCrypto.DerivedKeys keys = PackCrypto.INSTANCE.getCachedPackKey(v);
            if (keys == null) {
                return null;
            } else {
                File pack = this.packFile(v, id);
                if (!pack.isFile()) {
                    return null;
                } else {
                    PackCrypto.CtrCipherFactory factory = keys.cipherFor(id);
                    PackStore store = PackStore.INSTANCE;
                    PackIndex index = store.loadEncryptedIndex(this.idxFile(v, id), keys.indexKey(), pack, factory);
                    if (index == null) {
                        try {
                            index = store.loadIndex(pack, factory);
                            store.saveEncryptedIndex(index, this.idxFile(v, id), keys.indexKey());
                        } catch (Exception ex) {
                            Log.w("IFNShell", "pack " + v + " index: " + ex.getMessage());
                            return null;
                        }
                    }

                    this.openPacks.put(v + "/" + id, index);
                    return index;
                }
            }
        }
    }

    /**
     * File.length gives 0 for a missing file, so a half-deleted install still counts only what is
     * left; 0 when the pack is not installed.
     */
    private final long diskUsage(String v) {
        String id = (String)this.installedVersions.get(v);
        return id == null ? 0L : this.packFile(v, id).length() + this.idxFile(v, id).length();
    }

    private final long freeSpace() {
        return freeSpaceOverride >= 0L ? freeSpaceOverride : this.packsDir.getUsableSpace();
    }

    /**
     * Hashes the decrypted content of an encrypted part file, which is the same plaintext that
     * fetchToFile hashes on the fly. That makes the result comparable with the manifest's sha256
     * for a download that was resumed or already complete. The file is read in 64 KiB blocks, and
     * the stream is closed on every path by closeFinally.
     */
    private final String sha256Of(File f, PackCrypto.CtrCipherFactory factory) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream input = new PackCrypto.CtrInputStream(f, factory, 0L, f.length());
        Throwable failure = null;

        try {
            byte[] buffer = new byte[65536];

            while(true) {
                int n = input.read(buffer);
                if (n < 0) {
                    break;
                }

                md.update(buffer, 0, n);
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(input, failure);
        }

        byte[] digest = md.digest();
        // A limit of -1 means no truncation. Each byte becomes two lowercase hex digits, for
        // example byte -1 becomes "ff", which matches the lower-cased expectedHash.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> hashHex(b));
    }

    /**
     * Installs one pack version for v. It either downloads the full file or downloads a patch and
     * merges it with the installed version, then verifies, stores, indexes and records it. Up to
     * three attempts are made. A partly downloaded part file is kept between attempts so a later
     * attempt or call resumes it. On success the previous version's files are deleted. Every
     * failure ends as a PackException carrying the last error text.
     */
    private final void downloadPack(String primary, String v, JSONObject fp, String installed, boolean usePatch, Function1 progress) throws JSONException, PackException {
        try {
            // With usePatch the file name, size and hash come from the "patch" object, while id is
            // always the full pack's "ver".
            JSONObject src = fp;
            if (usePatch) {
                src = fp.getJSONObject("patch");
            }

            String file = src.getString("file");
            long size = src.getLong("size");
            String expectedHash = src.getString("sha256").toLowerCase(Locale.ROOT);
            String id = fp.getString("ver");
            // Needs three times the download size plus 50 MiB free; for example a 200 MiB download
            // needs 650 MiB.
            if (this.freeSpace() < 3L * size + 52428800L) {
                throw new PackException("Not enough free space on the phone");
            }

            // Any failure of this check is swallowed and the download goes ahead.
            try {
                AppGuard.INSTANCE.ensureChecked(ApiClient.INSTANCE.getApp());
            } catch (Throwable ignored) {
            }

            // The fetched key must then be in the cache, because everything below reads keys only
            // from there.
            PackCrypto.INSTANCE.fetchPackKey(primary, v);
            PackCrypto.DerivedKeys keys = PackCrypto.INSTANCE.getCachedPackKey(v);
            if (keys == null) {
                throw new PackException("Could not get the game key");
            }

            String packId = id;
            if (usePatch) {
                packId = id + "|patch|" + file;
            }

            PackCrypto.CtrCipherFactory writeFactory = keys.cipherFor(packId);
            // The part name depends only on the server file name, which lets a later attempt or a
            // later call continue the same file.
            File part = new File(this.tmpDir, file + ".part");
            String lastError = "download failed";

            // Attempts 1 to 3, with a sleep only after attempts 1 and 2. An interrupt during the
            // sleep ends the loop and the last error is thrown.
            for(int attempt = 1; attempt < 4; ++attempt) {
                try {
                    String got = this.fetchToFile(primary, "/app/packs/" + file, part, size, writeFactory, progress);
                    if (got == null) {
                        // A null result means fetchToFile did not hash the data itself (a resume
                        // or an already-complete part), so the whole file is hashed here.
                        got = this.sha256Of(part, writeFactory);
                    }

                    if (Intrinsics.areEqual(got, expectedHash)) {
                        String kind = usePatch ? "patch" : "full";
                        Log.i("IFNShell", "pack " + file + " hash ok (" + kind + ")");
                        File target = this.packFile(v, id);
                        // usePatch only comes from patchOrFullSize when an installed version
                        // exists. Without one, the else branch would store the downloaded file as
                        // a full pack.
                        if (usePatch && installed != null) {
                            File tmpPatched = new File(this.tmpDir, v + "-" + id + ".new");

                            // If the merge fails, the part is kept, so the next attempt finds it
                            // complete, re-hashes it without downloading and tries the merge
                            // again.
                            try {
                                this.applyPatch(v, installed, keys, part, writeFactory, tmpPatched, keys.cipherFor(id), id);
                            } catch (PackException packEx) {
                                tmpPatched.delete();
                                throw packEx;
                            } catch (Exception ex) {
                                tmpPatched.delete();
                                throw new PackException("The patch could not be applied");
                            }

                            // The target is removed first because File.renameTo onto an existing
                            // file is not guaranteed on every platform.
                            target.delete();
                            if (!tmpPatched.renameTo(target)) {
                                throw new PackException("Could not store the pack");
                            }

                            part.delete();
                        } else {
                            target.delete();
                            if (!part.renameTo(target)) {
                                throw new PackException("Could not store the pack");
                            }
                        }

                        PackStore store;
                        PackIndex pidx;
                        try {
                            store = PackStore.INSTANCE;
                            // Reading the index back from the final file checks that it decrypts
                            // and parses with the version's own cipher; a file that fails is
                            // deleted.
                            pidx = store.loadIndex(target, keys.cipherFor(id));
                        } catch (Exception ex) {
                            target.delete();
                            throw new PackException("The pack file is damaged");
                        }

                        // The new version is recorded before the old files are deleted. If the
                        // process stops in between, cleanupFiles at the next start removes the
                        // files of whichever version index.json does not name.
                        store.saveEncryptedIndex(pidx, this.idxFile(v, id), keys.indexKey());
                        this.openPacks.put(v + "/" + id, pidx);
                        this.installedVersions.put(v, id);
                        this.saveIndex();
                        // When installed equals id the pack was rewritten in place, so nothing is
                        // deleted.
                        if (installed != null && !Intrinsics.areEqual(installed, id)) {
                            this.packFile(v, installed).delete();
                            this.idxFile(v, installed).delete();
                            this.openPacks.remove(v + "/" + installed);
                        }

                        return;
                    }

                    // The bad part is deleted so the next attempt downloads from the start instead
                    // of resuming corrupt bytes.
                    Log.w("IFNShell", "pack " + file + " hash MISMATCH, fetching again");
                    part.delete();
                    throw new PackException("The download was damaged");
                } catch (PackException packEx) {
                    // Messages starting with "Not enough" or "Please log in" end the download at
                    // once; other PackExceptions are kept as lastError and retried.
                    String message = packEx.getMessage();
                    if (message != null) {
                        lastError = message;
                    }

                    if (message != null && StringsKt.startsWith(message, "Not enough", false)) {
                        throw packEx;
                    }

                    if (message != null && StringsKt.startsWith(message, "Please log in", false)) {
                        throw packEx;
                    }
                } catch (Exception ex) {
                    String message = ex.getMessage();
                    // Other failures are recorded as "SimpleName: message", or just the class name
                    // when the message is null.
                    lastError = ex.getClass().getSimpleName() + (message != null ? ": " + message : "");
                }

                if (attempt < 3) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }

            throw new PackException(lastError);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds the new pack by merging the installed version with a patch pack. Old entries are
     * copied unless the patch removes or replaces them, then every patch entry is added. A new
     * _pack.json is written whose "files" map is the old map with the patch's changes merged in
     * and its removals taken out. The output is encrypted from offset 0 with outFactory, the new
     * version's cipher.
     */
    private final void applyPatch(String v, String installed, PackCrypto.DerivedKeys keys, File patchFile, PackCrypto.CtrCipherFactory patchFactory, File outFile, PackCrypto.CtrCipherFactory outFactory, String id) throws IOException, ShortBufferException, JSONException, PackException {
        try {
            // The old pack's index comes from openPack when possible; otherwise it is scanned
            // directly with the installed version's cipher.
            PackIndex oldIndex = this.openPack(v, installed);
            if (oldIndex == null) {
                oldIndex = PackStore.INSTANCE.loadIndex(this.packFile(v, installed), keys.cipherFor(installed));
            }

            PackIndex patchIndex = PackStore.INSTANCE.loadIndex(patchFile, patchFactory);
            UpdateAsset patchMeta = (UpdateAsset)patchIndex.getEntries().get("_pack.json");
            JSONObject patchJson = patchMeta != null ? new JSONObject(new String(patchIndex.readBytes(patchMeta), Charsets.UTF_8)) : new JSONObject();
            UpdateAsset oldMeta = (UpdateAsset)oldIndex.getEntries().get("_pack.json");
            // A missing old _pack.json or a missing "files" object gives an empty map to start
            // from.
            JSONObject files = (oldMeta != null ? new JSONObject(new String(oldIndex.readBytes(oldMeta), Charsets.UTF_8)) : new JSONObject()).optJSONObject("files");
            if (files == null) {
                files = new JSONObject();
            }

            JSONObject changed = patchJson.optJSONObject("files");
            if (changed != null) {
                Iterator<String> names = changed.keys();
                while(names.hasNext()) {
                    String name = names.next();
                    // Leading slashes are trimmed, so a patch key "/img/a.png" overwrites the old
                    // "img/a.png" metadata.
                    files.put(StringsKt.trimStart(name, '/'), changed.get(name));
                }
            }

            HashSet removed = new HashSet();
            JSONArray removedNames = patchJson.optJSONArray("removed");
            if (removedNames != null) {
                int count = removedNames.length();
                for(int i = 0; i < count; ++i) {
                    // Both the trimmed name and the "/"-prefixed form are removed, because the old
                    // map may hold either spelling.
                    String name = StringsKt.trimStart(removedNames.getString(i), '/');
                    removed.add(name);
                    files.remove(name);
                    files.remove("/" + name);
                }
            }

            // The output file is removed so the new pack starts from an empty file.
            outFile.delete();
            PackCrypto.CtrOutputStream out = new PackCrypto.CtrOutputStream(outFile, outFactory, 0L);
            Throwable outFailure = null;

            try {
                PackStore.PackWriter writer = new PackStore.PackWriter(out);
                // entries kept from the installed pack
                for (UpdateAsset entry : (Collection<UpdateAsset>)oldIndex.getEntries().values()) {
                    // The old _pack.json is skipped because a merged one is written at the end,
                    // and patch entries take the place of old entries with the same name.
                    if (Intrinsics.areEqual(entry.getName(), "_pack.json") || removed.contains(entry.getName()) || patchIndex.getEntries().containsKey(entry.getName())) {
                        continue;
                    }

                    InputStream input = oldIndex.openRaw(entry);
                    Throwable inFailure = null;
                    try {
                        writer.copyEntry(entry, input);
                    } catch (Throwable t) {
                        inFailure = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(input, inFailure);
                    }
                }

                // entries added or replaced by the patch
                for (UpdateAsset entry : (Collection<UpdateAsset>)patchIndex.getEntries().values()) {
                    if (Intrinsics.areEqual(entry.getName(), "_pack.json")) {
                        continue;
                    }

                    InputStream input = patchIndex.openRaw(entry);
                    Throwable inFailure = null;
                    try {
                        writer.copyEntry(entry, input);
                    } catch (Throwable t) {
                        inFailure = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(input, inFailure);
                    }
                }

                // The merged metadata records v as "id" and the new version as "ver", then finish
                // is called before closeFinally closes the encrypted stream.
                String meta = new JSONObject().put("id", v).put("ver", id).put("files", files).toString();
                writer.addBytes("_pack.json", meta.getBytes(Charsets.UTF_8));
                writer.finish();
            } catch (Throwable t) {
                outFailure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(out, outFailure);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Downloads the file at primary+path into the encrypted part file, resuming from the part's
     * current length with an HTTP Range request. It returns the lowercase hex SHA-256 of the
     * plaintext only when the whole file was downloaded in this call. It returns null when it
     * resumed or the part was already complete, leaving the caller to hash the file.
     */
    private final String fetchToFile(String primary, String path, File part, long size, PackCrypto.CtrCipherFactory factory, Function1 progress) {
        try {
            long have = part.exists() ? part.length() : 0L;
            // A part longer than the expected size cannot be a prefix of this file, so it is
            // discarded.
            if (have > size) {
                part.delete();
                have = 0L;
            }

            // An already complete part reports full progress and makes no request.
            if (have == size) {
                progress.invoke(size);
                return null;
            }

            String url = StringsKt.trimEnd(primary, '/') + path;
            ApiClient api = ApiClient.INSTANCE;
            HttpURLConnection conn = api.openConnection(url, "GET", 120000);
            api.attachCookies(conn, url);
            if (have > 0L) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }

            try {
                int code = conn.getResponseCode();
                String range = have > 0L ? "bytes=" + have + "-" : "none";
                Log.i("IFNShell", "pack GET " + path + " Range=" + range + " -> " + code);
                // Redirect and auth answers mean the session is no longer valid, which
                // downloadPack treats as a reason to stop retrying.
                if (code == 302 || code == 303 || code == 401 || code == 403) {
                    throw new PackException("Please log in again");
                }

                // A 200 answer to a Range request means the server sent the whole file, so the
                // existing part is dropped and writing starts at 0.
                if (code == 200 && have > 0L) {
                    part.delete();
                    have = 0L;
                } else if (code != 200 && code != 206) {
                    throw new PackException("Server answered " + code);
                }

                api.logPinCheck(conn, url, null);
                api.storeCookies(conn, url);
                // only a download from the start can be hashed on the fly
                MessageDigest digest = have == 0L ? MessageDigest.getInstance("SHA-256") : null;
                // The stream starts at offset have, so resumed bytes are encrypted at their real
                // position in the file.
                PackCrypto.CtrOutputStream out = new PackCrypto.CtrOutputStream(part, factory, have);
                Throwable outFailure = null;

                try {
                    // At most 24 chunks of 256 KiB (6 MiB) wait for the writer. The sentinel is an
                    // empty array that the writer compares by reference, so no data chunk can be
                    // taken for it.
                    ArrayBlockingQueue queue = new ArrayBlockingQueue(24);
                    byte[] sentinel = new byte[0];
                    Ref.ObjectRef writeError = new Ref.ObjectRef();
                    Ref.LongRef workNanos = new Ref.LongRef();
                    // hashing and encrypted writing run on a separate thread while the network is read
                    Thread writer = new Thread(() -> writePackBytes(queue, sentinel, digest, out, workNanos, writeError));
                    writer.setName("pack-writer");
                    writer.start();
                    long startNanos = System.nanoTime();
                    int reads = 0;

                    try {
                        InputStream input = conn.getInputStream();
                        Throwable inFailure = null;
                        try {
                            byte[] chunk = new byte[262144];
                            long received = have;
                            int filled = 0;
                            // The loop also stops once the writer has failed. Only full 256 KiB
                            // chunks are queued, and each queued array is handed to the writer, so
                            // a new one is allocated. Progress reports the absolute byte count,
                            // including bytes already present before this call.
                            while (writeError.element == null) {
                                int read = input.read(chunk, filled, 262144 - filled);
                                if (read < 0) {
                                    break;
                                }

                                filled += read;
                                received += read;
                                reads++;
                                if (filled == 262144) {
                                    enqueueChunk(writeError, queue, chunk);
                                    chunk = new byte[262144];
                                    filled = 0;
                                }

                                progress.invoke(received);
                            }

                            // The last partial chunk is trimmed to its real length because the
                            // writer writes buf.length bytes.
                            if (filled > 0) {
                                enqueueChunk(writeError, queue, Arrays.copyOf(chunk, filled));
                            }
                        } catch (Throwable t) {
                            inFailure = t;
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(input, inFailure);
                        }
                    } catch (Throwable t) {
                        // On a read failure, waiting chunks are dropped so the sentinel fits at
                        // once. The writer is joined so it can no longer touch the stream when
                        // closeFinally closes it.
                        queue.clear();
                        enqueueChunk(writeError, queue, sentinel);
                        writer.join();
                        throw t;
                    }

                    // The sentinel goes after all data, and after the join every write has
                    // finished, so any writer error is thrown here.
                    enqueueChunk(writeError, queue, sentinel);
                    writer.join();
                    Throwable error = (Throwable)writeError.element;
                    if (error != null) {
                        throw error;
                    }

                    long written = out.getPosition();
                    long elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
                    long fetched = written - have;
                    // Example: 10485760 bytes in 2000 ms gives 10 MiB / 2.0 s = 5.0. The elapsed
                    // time is at least 1 ms so the division never uses zero.
                    double mbps = fetched / 1.048576E06 / (RangesKt.coerceAtLeast(elapsedMs, 1L) / 1000.0);
                    String rate = String.format("%.1f", mbps);
                    Log.i("IFNShell", "IFNDL " + path + " bytes=" + fetched + " ms=" + elapsedMs + " MBps=" + rate + " reads=" + reads + " workMs=" + workNanos.element / 1000000L + " (writer thread)");
                    // The short part is kept, so the next attempt resumes from its length.
                    if (written < size) {
                        throw new PackException("The download stopped early");
                    }
                } catch (Throwable t) {
                    outFailure = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(out, outFailure);
                }

                // The digest is finished only after the writer has been joined, because the writer
                // thread updates it.
                return digest != null ? ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", b -> hashHex(b)) : null;
            } finally {
                conn.disconnect();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns manifest.games[folder], or null when there is no manifest, no "games" object or no
     * entry.
     */
    public final JSONObject getGameInfo(String folder) {
        JSONObject current = this.manifest;
        if (current != null) {
            JSONObject games = current.optJSONObject("games");
            if (games != null) {
                return games.optJSONObject(folder);
            }
        }

        return null;
    }

    /**
     * optString gives "" for a missing key, so a game without "orient" yields null.
     */
    public final String getOrientation(String folder) {
        JSONObject info = this.getGameInfo(folder);
        String result = null;
        if (info != null) {
            String orient = info.optString("orient");
            if (orient != null && orient.length() > 0) {
                result = orient;
            }
        }

        return result;
    }

    /**
     * Lists the packs a game needs, dependencies before the packs that use them. For example, game
     * packs ["b"] with b.deps ["a"] gives [a, b]. Names missing from the manifest's "packs" map
     * are left out. The list is empty when there is no manifest, game or packs map.
     */
    public final List getFolderDeps(String folder) {
        try {
            JSONObject current = this.manifest;
            if (current == null) {
                return CollectionsKt.emptyList();
            }

            JSONObject gameObj = this.getGameInfo(folder);
            if (gameObj == null) {
                return CollectionsKt.emptyList();
            }

            LinkedHashSet out = new LinkedHashSet();
            JSONObject packMap = current.optJSONObject("packs");
            if (packMap == null) {
                return CollectionsKt.emptyList();
            }

            JSONArray deps = gameObj.optJSONArray("packs");
            if (deps != null) {
                int count = deps.length();
                for(int i = 0; i < count; ++i) {
                    collectDeps(out, packMap, deps.getString(i), 0);
                }
            }

            return CollectionsKt.toList(out);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private final boolean isUpToDate(String installed, JSONObject p) {
        // A null installed version is never up to date, even when the manifest has no "ver".
        return installed != null && Intrinsics.areEqual(installed, p.optString("ver"));
    }

    /**
     * The patch is chosen only when its "from" equals the installed version. For example,
     * installed "3f" and patch {from:"3f", size:1200} gives (true, 1200); anything else gives
     * (false, full size).
     */
    private final Pair patchOrFullSize(JSONObject pack, String sinceVer) {
        JSONObject patch = pack.optJSONObject("patch");
        if (patch != null && sinceVer != null && Intrinsics.areEqual(patch.optString("from"), sinceVer)) {
            return TuplesKt.to(Boolean.TRUE, patch.optLong("size"));
        } else {
            return TuplesKt.to(Boolean.FALSE, pack.optLong("size"));
        }
    }

    /**
     * Returns the installed version id when it opens. That is true if it is already in openPacks
     * or its file exists and openPack succeeds. Otherwise the record and its files are removed
     * under the pack's lock, index.json is saved and folderCache is cleared. openPack also fails
     * when no key is cached for the pack, and such an install is dropped in the same way.
     */
    private final String dropIfBroken(String v) {
        String id = (String)this.installedVersions.get(v);
        if (id == null) {
            return null;
        } else if (this.openPacks.containsKey(v + "/" + id)) {
            return id;
        } else if (this.packFile(v, id).exists() && this.openPack(v, id) != null) {
            return id;
        } else {
            Log.w("IFNShell", "pack " + v + " " + id + " does not open with this key: dropped");
            ConcurrentHashMap locks = this.installLocks;
            // get and then putIfAbsent means callers racing to create the lock all end up on the
            // first stored object.
            Object lock = locks.get(v);
            if (lock == null) {
                lock = new Object();
                Object previous = locks.putIfAbsent(v, lock);
                if (previous != null) {
                    lock = previous;
                }
            }

            synchronized(lock) {
                this.installedVersions.remove(v);
                this.packFile(v, id).delete();
                this.idxFile(v, id).delete();
                this.saveIndex();
            }

            this.folderCache.clear();
            return null;
        }
    }

    /**
     * With an empty folder name it counts every installed pack plus the tmp files; only the tmp
     * folder's direct entries are measured. Otherwise it sums the game's dependencies, so a pack
     * shared by two games counts toward both.
     */
    public final long folderSize(String folder) {
        long sum = 0L;
        if (folder.length() == 0) {
            long packs = 0L;
            for (String pv : (Iterable<String>)this.installedVersions.keySet()) {
                packs += this.diskUsage(pv);
            }

            File[] files = this.tmpDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    sum += f.length();
                }
            }

            sum = packs + sum;
        } else {
            Iterator deps = this.getFolderDeps(folder).iterator();

            while(deps.hasNext()) {
                String pv = (String)deps.next();
                sum += this.diskUsage(pv);
            }
        }

        return sum;
    }

    /**
     * Returns the status and the bytes needed to bring the game up to date, using patch sizes
     * where a patch applies. "missing" means some dependency is absent and none opens. "update"
     * means something is absent or outdated while at least one dependency opens. For example, dep
     * a absent and dep b current gives "update" with a's full size. Like dropIfBroken, this may
     * delete installs that fail to open.
     */
    public final Pair getFolderStatus(String folder) throws JSONException {
        JSONObject current = this.manifest;
        long total = 0L;
        if (current == null) {
            return TuplesKt.to("ready", 0L);
        }

        if (this.getGameInfo(folder) == null) {
            return TuplesKt.to("ready", 0L);
        }

        JSONObject packs = current.optJSONObject("packs");
        if (packs == null) {
            return TuplesKt.to("ready", 0L);
        }

        boolean want = false;
        boolean have = false;
        for (String pv : (List<String>)this.getFolderDeps(folder)) {
            // getFolderDeps only returns names present in "packs", so this lookup finds each one.
            JSONObject info = packs.getJSONObject(pv);
            String installed = this.dropIfBroken(pv);
            if (!this.isUpToDate(installed, info)) {
                if (installed == null) {
                    want = true;
                } else {
                    have = true;
                }

                total += ((Number)this.patchOrFullSize(info, installed).getSecond()).longValue();
            }
        }

        String status;
        if (want || have) {
            if (want && !this.hasInstalledPack(folder)) {
                status = "missing";
            } else {
                status = "update";
            }
        } else {
            status = "ready";
        }

        return TuplesKt.to(status, total);
    }

    /**
     * True when any dependency opens; failing dependencies are dropped along the way.
     */
    private final boolean hasInstalledPack(String folder) {
        Iterable deps = this.getFolderDeps(folder);
        if (!((deps instanceof Collection) && ((Collection)deps).isEmpty())) {
            Iterator it = deps.iterator();

            while(it.hasNext()) {
                String pv = (String)it.next();
                if (this.dropIfBroken(pv) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fills the format, manifest and installed map from index.json. A read or parse failure is
     * ignored, leaving whatever was set before it.
     */
    private final synchronized void loadIndex() {
        try {
            if (!this.indexFile.exists()) {
                return;
            }

            JSONObject j = new JSONObject(FilesKt.readText(this.indexFile, Charsets.UTF_8));
            this.indexFormat = j.optInt("fmt", 0);
            this.manifest = j.optJSONObject("manifest");
            JSONObject insObj = j.optJSONObject("installed");
            if (insObj != null) {
                Iterator<String> keys = insObj.keys();
                if (keys != null) {
                    while(keys.hasNext()) {
                        String name = keys.next();
                        this.installedVersions.put(name, insObj.getString(name));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the whole state to index.json.new and renames it over index.json. If the rename
     * fails, the old file is deleted and the rename tried once more. fmt is always written as 2,
     * and errors are rethrown unchanged.
     */
    private final synchronized void saveIndex() {
        try {
            JSONObject j = new JSONObject();
            j.put("fmt", 2);
            JSONObject current = this.manifest;
            if (current != null) {
                j.put("manifest", current);
            }

            JSONObject ins = new JSONObject();
            for (Object element : this.installedVersions.entrySet()) {
                Map.Entry it = (Map.Entry)element;
                ins.put((String)it.getKey(), (String)it.getValue());
            }

            j.put("installed", ins);
            File tmp = new File(this.packsDir, "index.json.new");
            FilesKt.writeText(tmp, j.toString(), Charsets.UTF_8);
            if (!tmp.renameTo(this.indexFile)) {
                this.indexFile.delete();
                tmp.renameTo(this.indexFile);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Runs when index.json was missing or older than format 2, which includes the very first
     * start. It deletes every subfolder except "keys", empties tmp, forgets all installed packs,
     * then saves format 2 so it does not run again.
     */
    private final synchronized void clearOldLayout() {
        if (this.indexFormat == 2) {
            return;
        }

        try {
            File[] files = this.packsDir.listFiles();
            if (files != null) {
                for (File it : files) {
                    if (it.isDirectory() && !Intrinsics.areEqual(it.getName(), "keys")) {
                        if (Intrinsics.areEqual(it.getName(), "tmp")) {
                            File[] inner = it.listFiles();
                            if (inner != null) {
                                for (File f : inner) {
                                    FilesKt.deleteRecursively(f);
                                }
                            }
                        } else {
                            FilesKt.deleteRecursively(it);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (!this.installedVersions.isEmpty()) {
            Log.i("IFNShell", "packs: old plain folders deleted (" + this.installedVersions.size() + " packs), games download again");
        }

        this.installedVersions.clear();
        this.indexFormat = 2;
        this.saveIndex();
    }

    /**
     * Removes stray folders other than tmp and keys. Pack files named "<pack>-<hex ver>.pack" or
     * ".idx" are deleted when they are not the installed version or end in ".new". For example,
     * with base installed at "1a2b", base-1a2b.pack stays while base-09.pack and base-1a2b.idx.new
     * go. Names that do not match, such as index.json or non-lowercase-hex versions, are kept.
     */
    public final synchronized void cleanupFiles() {
        try {
            File[] files = this.packsDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (!Intrinsics.areEqual(f.getName(), "tmp") && !Intrinsics.areEqual(f.getName(), "keys")) {
                            FilesKt.deleteRecursively(f);
                        }
                    } else {
                        Regex pattern = new Regex("(.+)-([0-9a-f]+)\\.(pack|idx)(\\.new)?");
                        String name = f.getName();
                        MatchResult m = pattern.matchEntire(name);
                        if (m != null && (!Intrinsics.areEqual(this.installedVersions.get(m.getGroupValues().get(1)), m.getGroupValues().get(2)) || m.getGroupValues().get(4).length() > 0)) {
                            Log.i("IFNShell", "pack cleanup: delete " + f.getName());
                            f.delete();
                        }
                    }
                }
            }

            File[] tmpFiles = this.tmpDir.listFiles();
            if (tmpFiles != null) {
                for (File f : tmpFiles) {
                    String name = f.getName();
                    // In tmp only names containing ".new" go; .part files stay so downloads can
                    // resume.
                    if (StringsKt.contains(name, ".new", false)) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Brings every dependency of a game up to date. The first pass sums the bytes to fetch for the
     * progress total, and the call returns at once with 100 when nothing is needed. The second
     * pass takes each pack's lock, checks again because another caller may have installed it
     * meanwhile, and downloads with the shared permit held. Progress arrives as (percent, bytes,
     * total) and stays at 99 or below until the final call.
     */
    public final void downloadFolder(String server, String folder, Function3 progress) throws InterruptedException, JSONException, PackException {
        JSONObject current = this.manifest;
        if (current == null) {
            return;
        }

        JSONObject packs = current.optJSONObject("packs");
        if (packs == null) {
            return;
        }

        List deps = this.getFolderDeps(folder);
        Ref.LongRef totalBytes = new Ref.LongRef();
        for (String pv : (List<String>)deps) {
            JSONObject info = packs.getJSONObject(pv);
            String installed = this.dropIfBroken(pv);
            if (!this.isUpToDate(installed, info)) {
                totalBytes.element += ((Number)this.patchOrFullSize(info, installed).getSecond()).longValue();
            }
        }

        if (totalBytes.element == 0L) {
            progress.invoke(100, 0L, 0L);
            return;
        }

        progress.invoke(0, 0L, totalBytes.element);
        long done = 0L;
        for (String pv : (List<String>)deps) {
            JSONObject info = packs.getJSONObject(pv);
            ConcurrentHashMap locks = this.installLocks;
            Object lock = locks.get(pv);
            if (lock == null) {
                lock = new Object();
                Object previous = locks.putIfAbsent(pv, lock);
                if (previous != null) {
                    lock = previous;
                }
            }

            synchronized(lock) {
                String installed = this.dropIfBroken(pv);
                if (!this.isUpToDate(installed, info)) {
                    Pair sizeInfo = this.patchOrFullSize(info, installed);
                    boolean usePatch = (Boolean)sizeInfo.getFirst();
                    long needed = ((Number)sizeInfo.getSecond()).longValue();
                    downloadSlots.acquire();

                    try {
                        // done is the planned size of packs already finished. A pack that became
                        // current meanwhile adds nothing, so the final 100 call may follow a lower
                        // count.
                        long based = done;
                        this.downloadPack(server, pv, info, installed, usePatch, (p) -> {
                            return reportProgress(progress, based, totalBytes, ((Number)p).longValue());
                        });
                    } finally {
                        downloadSlots.release();
                    }

                    done += needed;
                }
            }
        }

        this.folderCache.clear();
        progress.invoke(100, totalBytes.element, totalBytes.element);
    }

    /**
     * Deletes installed packs and returns the bytes freed, based on folderSize("") before and
     * after and never below 0. An empty folder name removes every pack and all tmp files.
     * Otherwise it removes the game's installed dependencies except those used by another game
     * whose dependencies are all installed. Caches are cleared and index.json saved afterwards.
     */
    public final long clearFolder(String folder) {
        long before = this.folderSize("");
        Set targets;
        if (folder.length() == 0) {
            targets = CollectionsKt.toSet(this.installedVersions.keySet());
        } else {
            HashSet keep = new HashSet();
            JSONObject current = this.manifest;
            if (current != null) {
                JSONObject games = current.optJSONObject("games");
                if (games != null) {
                    Iterator<String> names = games.keys();
                    if (names != null) {
                        // keep packs that another fully installed game still needs
                        outer:
                        while(names.hasNext()) {
                            String other = names.next();
                            if (!Intrinsics.areEqual(other, folder)) {
                                List deps = this.getFolderDeps(other);
                                if (!deps.isEmpty()) {
                                    for (String pv : (List<String>)deps) {
                                        if (!this.installedVersions.containsKey(pv)) {
                                            continue outer;
                                        }
                                    }

                                    // A game with no dependencies, or with any dependency absent,
                                    // protects nothing.
                                    keep.addAll(this.getFolderDeps(other));
                                }
                            }
                        }
                    }
                }
            }

            Collection candidates = new ArrayList();
            for (Object element : this.getFolderDeps(folder)) {
                String pv = (String)element;
                if (!keep.contains(pv) && this.installedVersions.containsKey(pv)) {
                    candidates.add(element);
                }
            }

            targets = CollectionsKt.toSet(candidates);
        }

        for (String pv : (Set<String>)targets) {
            ConcurrentHashMap locks = this.installLocks;
            Object lock = locks.get(pv);
            if (lock == null) {
                lock = new Object();
                Object previous = locks.putIfAbsent(pv, lock);
                if (previous != null) {
                    lock = previous;
                }
            }

            synchronized(lock) {
                String old = (String)this.installedVersions.remove(pv);
                if (old != null) {
                    this.packFile(pv, old).delete();
                    this.idxFile(pv, old).delete();
                    this.openPacks.remove(pv + "/" + old);
                }
            }
        }

        if (folder.length() == 0) {
            File[] files = this.tmpDir.listFiles();
            if (files != null) {
                for (File it : files) {
                    FilesKt.deleteRecursively(it);
                }
            }
        }

        this.folderCache.clear();
        memoryCache.clear();
        this.saveIndex();
        return Math.max(0L, before - this.folderSize(""));
    }

    /**
     * Adds name after its dependencies, giving a post-order walk. Names already collected or
     * missing from the map are skipped, and the walk goes no deeper than 6 levels below the game's
     * own pack. That limit also ends cycles: for a→b→a the walk gives up at depth 7, and the
     * result is [a, b].
     */
    private static final void collectDeps(LinkedHashSet out, JSONObject map, String name, int depth) throws JSONException {
        if (!out.contains(name) && depth <= 6) {
            JSONObject p = map.optJSONObject(name);
            if (p == null) {
                return;
            }

            JSONArray deps = p.optJSONArray("deps");
            if (deps != null) {
                int count = deps.length();

                for(int i = 0; i < count; ++i) {
                    collectDeps(out, map, deps.getString(i), depth + 1);
                }
            }

            out.add(name);
        }
    }

    /**
     * On a 200 answer with valid JSON it replaces the manifest and saves index.json. Any other
     * status or bad JSON returns null and keeps the old manifest; folderCache is not cleared.
     */
    public final JSONObject fetchIndex(String server, String path) {
        HttpResult result = ApiClient.INSTANCE.request(server, "GET", path, null, false, 15000);
        JSONObject fetched = null;
        if (result.getStatusCode() != 200) {
            return null;
        }

        try {
            JSONObject j = new JSONObject(result.getBody());
            this.manifest = j;
            this.saveIndex();
            fetched = j;
        } catch (Exception ignored) {
        }

        return fetched;
    }

    /**
     * Runs on the thread started by the constructor.
     */
    private static final void warmUpKey() {
        PackCrypto.INSTANCE.warmUpDeviceKey();
    }

    private static final CharSequence hashHex(byte it) {
        return String.format("%02x", it);
    }

    /**
     * Writer thread loop. It takes chunks until it sees the sentinel by reference, hashing each
     * chunk when a digest is given and then writing it encrypted. Time spent on that work goes
     * into workNanos, which is read only after the join. Any failure is stored in writeError and
     * ends the thread, which the reader loop checks to stop.
     */
    private static final void writePackBytes(ArrayBlockingQueue queue, byte[] sentinel, MessageDigest hasher, PackCrypto.CtrOutputStream file, Ref.LongRef workNanos, Ref.ObjectRef writeError) {
        try {
            while(true) {
                byte[] buf = (byte[])queue.take();
                if (buf == sentinel) {
                    return;
                }

                long t0 = System.nanoTime();
                if (hasher != null) {
                    hasher.update(buf);
                }

                file.writeRange(buf, 0, buf.length);
                workNanos.element += System.nanoTime() - t0;
            }
        } catch (Throwable ex) {
            writeError.element = ex;
        }
    }

    // waits for room in the queue unless the writer thread has failed
    private static final void enqueueChunk(Ref.ObjectRef writeError, ArrayBlockingQueue queue, byte[] chunk) throws InterruptedException {
        // Once the writer has failed the chunk is simply dropped, so the reader never blocks on a
        // queue nobody drains. The 200 ms timeout makes it check for that failure again while the
        // queue stays full.
        while(true) {
            if (writeError.element == null && !queue.offer(chunk, 200L, TimeUnit.MILLISECONDS)) {
                continue;
            }

            return;
        }
    }

    private static final Unit reportProgress(Function3 onProgress, long done, Ref.LongRef totalBytes, long got) {
        // Example: done 100 MB of a 150 MB total and 20 MB received gives 100×120/150 = 80. The
        // clamp keeps it at 99 or below; only downloadFolder sends 100. The total is non-zero here
        // because downloadFolder returns earlier when it is zero.
        long sum = done + got;
        onProgress.invoke(RangesKt.coerceIn((int)(100L * sum / totalBytes.element), 0, 99), sum, totalBytes.element);
        return Unit.INSTANCE;
    }

    /**
     * Keys are "/name" for every file, not folders. Deps come first, so a later pack overrides an
     * earlier entry with the same name. Packs that fail to open are left out until folderCache is
     * cleared.
     */
    public final Map getFolderPacks(String folder) {
        // Maps may be built by two callers at once; putIfAbsent keeps the first one stored and
        // both callers return it. Entries carry the id "<pack>/<ver>/<name>". Names ending in "/"
        // and _pack.json are left out.
        ConcurrentHashMap cache = this.folderCache;
        Object cached = cache.get(folder);
        if (cached == null) {
            HashMap map = new HashMap();
            cached = map;
            for (String pv : (List<String>)this.getFolderDeps(folder)) {
                String id = (String)this.installedVersions.get(pv);
                if (id == null) {
                    continue;
                }

                PackIndex pkg = this.openPack(pv, id);
                if (pkg == null) {
                    continue;
                }

                for (UpdateAsset a : (Collection<UpdateAsset>)pkg.getEntries().values()) {
                    if (!Intrinsics.areEqual(a.getName(), "_pack.json") && !StringsKt.endsWith(a.getName(), "/", false)) {
                        CachedEntry entry = new CachedEntry(a.getContentType(), a.getSize(), pkg, a, pv + "/" + id + "/" + a.getName());
                        map.put("/" + a.getName(), entry);
                    }
                }
            }

            Object previous = cache.putIfAbsent(folder, cached);
            if (previous != null) {
                cached = previous;
            }
        }

        return (Map)cached;
    }

    /**
     * Throws the given throwable unchanged, checked or not, without wrapping it. The
     * RuntimeException return type lets callers write throw rethrow(t), although the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
