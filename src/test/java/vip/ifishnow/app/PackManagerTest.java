/*
 * Tests PackManager end to end against Host.server. Each test writes zip packs and an
 * app/index.json into Host.data. It then has a PackManager fetch that index and download game "g",
 * and checks the folder status, the files under packs/ and the entries served from getFolderPacks.
 * serve turns each zip into the pack record the manifest needs, and download chains fetchIndex
 * then downloadFolder. Zip texts are encoded as ISO-8859-1, which maps each char 0-255 to one
 * byte, so the binary array big goes into a zip entry unchanged.
 */
package vip.ifishnow.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackManagerTest {
    private Context ctx;
    private final byte[] big = new byte[200000];

    @Before
    public void setUp() throws Exception {
        ctx = Host.start();
        // Fills big with varied bytes so that a wrong offset or a mix-up shows in comparisons: for
        // example i = 100 gives 3100 / 7 = 442, which the byte cast turns into -70.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31 / 7);
    }

    /**
     * Takes names and texts in alternating pairs, so an odd count fails at nameThenText[i + 1]. A
     * name ending in "/" with empty text, such as "lobby/", becomes a folder entry.
     */
    private static byte[] zip(String... nameThenText) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(buf)) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameThenText[i]));
                z.write(nameThenText[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return buf.toByteArray();
    }

    /**
     * Puts the bytes under app/packs of Host.data and returns the record a manifest lists for the
     * pack: file name, byte length and lowercase hex SHA-256. %02x prints a negative byte as two
     * digits (-1 gives "ff"), so the hex is always 64 chars; callers then add "ver" and an
     * optional "patch".
     */
    private static JSONObject serve(String file, byte[] bytes) throws Exception {
        File f = new File(Host.data, "app/packs/" + file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return new JSONObject().put("file", file).put("size", bytes.length).put("sha256", hex);
    }

    /**
     * Reads PackManager's private openPacks map and returns the value under "base/1a", the pack
     * name and version joined by a slash; callers cast it to PackIndex.
     */
    private static Object pmIndex(PackManager pm) throws Exception {
        java.lang.reflect.Field f = PackManager.class.getDeclaredField("openPacks");
        f.setAccessible(true);
        return ((Map) f.get(pm)).get("base/1a");
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void fullDownloadIsStoredEncryptedAndServed() throws Exception {
        String bigText = new String(big, StandardCharsets.ISO_8859_1);
        // _pack.json gives content types for two paths only; big.bin is listed without any.
        byte[] pack = zip("a.txt", "hello", "lobby/", "", "lobby/index.html", "<p>", "big.bin", bigText,
                "_pack.json", "{\"files\":{\"/a.txt\":{\"ct\":\"text/plain\"},\"/lobby/index.html\":{\"ct\":\"text/html\"}}}");
        JSONObject p = serve("base-1a.zip", pack).put("ver", "1a");
        JSONObject manifest = new JSONObject().put("games", new JSONObject().put("g", new JSONObject().put("packs", new org.json.JSONArray().put("base")).put("orient", "landscape")))
                .put("packs", new JSONObject().put("base", p));
        Files.write(new File(Host.data, "app/index.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));

        PackManager pm = new PackManager(ctx);
        assertNotNull(pm.fetchIndex(Host.server.url(), "/app/index.json"));
        assertEquals("landscape", pm.getOrientation("g"));
        // getFolderStatus gives a pair: the first part is the status word ("missing", "update" or
        // "ready" in these tests) and the second is a size.
        assertEquals("missing", pm.getFolderStatus("g").getFirst());

        List<Integer> pcts = new ArrayList<>();
        // The progress callback is a Kotlin function, so the Java lambda must return
        // Unit.INSTANCE.
        pm.downloadFolder(Host.server.url(), "g", (pct, done, total) -> {
            pcts.add((Integer) pct);
            return Unit.INSTANCE;
        });
        assertEquals(Integer.valueOf(0), pcts.get(0));
        assertEquals(Integer.valueOf(100), pcts.get(pcts.size() - 1));
        // Every report before the last stays at or below 99, so 100 is seen only once the pack is
        // in place.
        assertTrue(pcts.subList(0, pcts.size() - 1).stream().allMatch(v -> v <= 99));
        assertEquals("ready", pm.getFolderStatus("g").getFirst());
        // The stored pack is named <pack>-<ver>.pack. It has the zip's length but not its bytes,
        // as with a length-preserving cipher.
        File stored = new File(ctx.getFilesDir(), "packs/base-1a.pack");
        assertEquals(pack.length, stored.length());
        assertFalse(java.util.Arrays.equals(pack, Files.readAllBytes(stored.toPath())));

        new File(Host.data, "app/index.json").delete();
        // With the index gone, fetchIndex returns null; the new PackManager below must still
        // resolve g's packs without a fresh index.
        assertNull(pm.fetchIndex(Host.server.url(), "/app/index.json"));
        File orphan = new File(ctx.getFilesDir(), "packs/base-99.pack");
        // base-99.pack is a version nothing names; getFolderPacks is expected to delete it.
        Files.write(orphan.toPath(), new byte[1]);
        Map packs = new PackManager(ctx).getFolderPacks("g");
        assertFalse(orphan.exists());
        CachedEntry a = (CachedEntry) packs.get("/a.txt");
        assertEquals("text/plain", a.getContentType());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), read(a.openStream(0)));
        // a file in a folder is served under its path; the folder entry itself is not
        CachedEntry nested = (CachedEntry) packs.get("/lobby/index.html");
        assertEquals("text/html", nested.getContentType());
        assertArrayEquals("<p>".getBytes(StandardCharsets.UTF_8), read(nested.openStream(0)));
        assertNull(packs.get("/lobby/"));
        CachedEntry b = (CachedEntry) packs.get("/big.bin");
        assertArrayEquals(big, read(b.openStream(0)));
        // openStream(1000) yields the entry from byte 1000 on, here the last 199000 bytes of big.
        assertArrayEquals(java.util.Arrays.copyOfRange(big, 1000, big.length), read(b.openStream(1000)));
        // a CRC mismatch throws: the entry's recorded CRC no longer fits its bytes
        java.lang.reflect.Field crc = UpdateAsset.class.getDeclaredField("crc");
        crc.setAccessible(true);
        // The CRC is changed on the PackIndex that pm already holds open, so the next
        // getFolderPacks call on the same pm reads the altered value.
        UpdateAsset bigAsset = (UpdateAsset) ((PackIndex) pmIndex(pm)).getEntries().get("big.bin");
        // Adding 1 makes the recorded CRC differ from the real one for any value.
        crc.set(bigAsset, bigAsset.getCrc() + 1);
        try {
            read(((CachedEntry) pm.getFolderPacks("g").get("/big.bin")).openStream(0));
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
        assertTrue(pm.folderSize("g") > 0);
        // clearFolder returns a positive count once g's pack files are removed, and g then reads
        // as missing again.
        assertTrue(pm.clearFolder("g") > 0);
        assertEquals("missing", pm.getFolderStatus("g").getFirst());
    }

    /**
     * Writes a manifest where game g needs only pack "base", described by basePack.
     */
    private static void publish(JSONObject basePack) throws Exception {
        JSONObject manifest = new JSONObject().put("games", new JSONObject().put("g", new JSONObject().put("packs", new org.json.JSONArray().put("base"))))
                .put("packs", new JSONObject().put("base", basePack));
        Files.write(new File(Host.data, "app/index.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fetches the index and downloads g's packs, ignoring progress; failures surface as
     * exceptions.
     */
    private static void download(PackManager pm) throws Exception {
        pm.fetchIndex(Host.server.url(), "/app/index.json");
        pm.downloadFolder(Host.server.url(), "g", (pct, done, total) -> Unit.INSTANCE);
    }

    @Test
    public void patchReplacesAddsAndRemovesEntriesKeepingContentTypes() throws Exception {
        publish(serve("p-b1.zip", zip("keep.txt", "old", "swap.txt", "v1", "gone.txt", "x", "_pack.json", "{\"files\":{\"/keep.txt\":{\"ct\":\"text/plain\"}}}")).put("ver", "b1"));
        PackManager pm = new PackManager(ctx);
        download(pm);
        // The full b2 zip has no _pack.json, so content types after the update come from b1's
        // metadata and the patch's.
        JSONObject full = serve("p-b2.zip", zip("keep.txt", "old", "swap.txt", "v2", "new.txt", "n")).put("ver", "b2");
        // The patch applies only to an installed b1. It carries the changed and added entries,
        // gives new.txt its content type, and lists gone.txt as removed.
        full.put("patch", serve("p-b1-b2.zip", zip("swap.txt", "v2", "new.txt", "n", "_pack.json", "{\"files\":{\"/new.txt\":{\"ct\":\"text/html\"}},\"removed\":[\"gone.txt\"]}")).put("from", "b1"));
        publish(full);
        pm.fetchIndex(Host.server.url(), "/app/index.json");
        assertEquals("update", pm.getFolderStatus("g").getFirst());
        // With b1 installed, the size reported for the update equals the patch's size, not the
        // full zip's.
        assertEquals(full.getJSONObject("patch").getLong("size"), pm.getFolderStatus("g").getSecond());
        download(pm);

        Map packs = pm.getFolderPacks("g");
        assertEquals(null, packs.get("/gone.txt"));
        assertArrayEquals("v2".getBytes(StandardCharsets.UTF_8), read(((CachedEntry) packs.get("/swap.txt")).openStream(0)));
        // keep.txt is absent from the patch, yet keeps the text/plain type it had from b1.
        assertEquals("text/plain", ((CachedEntry) packs.get("/keep.txt")).getContentType());
        assertEquals("text/html", ((CachedEntry) packs.get("/new.txt")).getContentType());
        // Once patched to b2, the b1 pack file is deleted.
        assertFalse(new File(ctx.getFilesDir(), "packs/base-b1.pack").exists());
    }

    @Test
    public void wrongHashFailsAsDamagedAndPartFileIsResumed() throws Exception {
        Host.reset(PackManager.class, "retryDelayMs", 1L);
        byte[] pack = zip("a.txt", new String(big, StandardCharsets.ISO_8859_1));
        JSONObject p = serve("r-c1.zip", pack).put("ver", "c1");
        // The copy of p has sha256 "00", which no download can match, so downloadFolder ends in a
        // PackException with this message.
        publish(new JSONObject(p.toString()).put("sha256", "00"));
        PackManager pm = new PackManager(ctx);
        try {
            download(pm);
            org.junit.Assert.fail();
        } catch (PackException e) {
            assertEquals("The download was damaged", e.getMessage());
        }

        // an earlier attempt left the first half: only the rest is fetched, with Range
        PackCrypto.INSTANCE.fetchPackKey(Host.server.url(), "base");
        File part = new File(ctx.getFilesDir(), "packs/tmp/r-c1.zip.part");
        try (PackCrypto.CtrOutputStream out = new PackCrypto.CtrOutputStream(part, PackCrypto.INSTANCE.getCachedPackKey("base").cipherFor("c1"), 0L)) {
            // Writes only the first half, pack.length / 2 bytes, so the resumed request must start
            // at that offset.
            out.writeRange(pack, 0, pack.length / 2);
        }
        publish(p);
        // Clears the log so the Range check below sees only this download.
        org.robolectric.shadows.ShadowLog.clear();
        download(pm);
        assertEquals("ready", pm.getFolderStatus("g").getFirst());
        // The resumed request's log line under "IFNShell" must show the Range from the half-way
        // byte and a 206 answer.
        assertTrue(Host.logged("IFNShell", "Range=bytes=" + pack.length / 2 + "- -> 206"));
    }

    @Test
    public void sealedIndexRefusesWrongKeyOrAlteredBytes() throws Exception {
        publish(serve("s-d1.zip", zip("a.txt", "hi")).put("ver", "d1"));
        PackManager pm = new PackManager(ctx);
        download(pm);
        PackCrypto.DerivedKeys keys = PackCrypto.INSTANCE.getCachedPackKey("base");
        File idx = new File(ctx.getFilesDir(), "packs/base-d1.idx");
        File pack = new File(ctx.getFilesDir(), "packs/base-d1.pack");
        // The .idx opens with the pack's index key, together with the pack file and the version's
        // cipher.
        assertNotNull(PackStore.INSTANCE.loadEncryptedIndex(idx, keys.indexKey(), pack, keys.cipherFor("d1")));
        // Any other 32-byte key makes the load return null rather than throw.
        assertEquals(null, PackStore.INSTANCE.loadEncryptedIndex(idx, new byte[32], pack, keys.cipherFor("d1")));
        byte[] bytes = Files.readAllBytes(idx.toPath());
        // Flipping one bit of the last byte must also make the load return null.
        bytes[bytes.length - 1] ^= 1;
        Files.write(idx.toPath(), bytes);
        assertEquals(null, PackStore.INSTANCE.loadEncryptedIndex(idx, keys.indexKey(), pack, keys.cipherFor("d1")));
        // Even with the .idx damaged, a new PackManager still serves /a.txt.
        assertNotNull(new PackManager(ctx).getFolderPacks("g").get("/a.txt"));
    }

    @Test
    public void clearKeepsAPackAnotherInstalledGameNeeds() throws Exception {
        JSONObject packs = new JSONObject().put("base", serve("k-e1.zip", zip("a.txt", "a")).put("ver", "e1"))
                .put("extra", serve("k-e2.zip", zip("b.txt", "b")).put("ver", "e2"));
        // g needs "extra" and "base"; h needs only "base".
        JSONObject games = new JSONObject().put("g", new JSONObject().put("packs", new org.json.JSONArray().put("extra").put("base")))
                .put("h", new JSONObject().put("packs", new org.json.JSONArray().put("base")));
        Files.write(new File(Host.data, "app/index.json").toPath(), new JSONObject().put("games", games).put("packs", packs).toString().getBytes(StandardCharsets.UTF_8));
        PackManager pm = new PackManager(ctx);
        download(pm);
        assertTrue(pm.clearFolder("g") > 0);
        // base stays on disk for h, so h is still ready after g is cleared.
        assertEquals("ready", pm.getFolderStatus("h").getFirst());
        // With only extra removed, g reads as "update" rather than "missing".
        assertEquals("update", pm.getFolderStatus("g").getFirst());
    }
}
