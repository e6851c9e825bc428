/*
 * Builds a JSON report about the running install, posts it to the current server's /app/check
 * endpoint and caches the returned allow flag and message in static fields that every caller
 * shares. fetchAllowed does the network round trip. checkAsync, ensureChecked and
 * startPeriodicCheck decide when to call it, using lastCheckMillis as a rate limit, and
 * getDenyMessage reads the cached result. The report combines package identity, the
 * signing-certificate digest and the installer with three indicator groups, each with its own flag
 * built from file probes, build properties, /proc files and a loopback socket probe. A failed or
 * non-2xx check leaves the cache untouched, so callers keep the previous decision.
 */
package vip.ifishnow.app;

import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the install (install id, package, signing-certificate SHA-256,
 * installer, root / emulator / debugger indicators) to the server's /app/check
 * and keeps its allow decision.
 */
public final class AppGuard {

    /**
     * Single shared instance; all state lives in static fields, so every reference sees the same
     * cached decision.
     */
    public static final AppGuard INSTANCE = new AppGuard();
    private AppGuard() {}

    /**
     * Tri-state cache: null until a 2xx response has been parsed, then the server's allow value;
     * volatile so writes from background threads are seen by UI callers.
     */
    private static volatile Boolean allowedResult = null;
    /**
     * Server-supplied text for the deny case; empty when the response has no msg.
     */
    private static volatile String message = "";
    /**
     * Start time of the most recent check attempt, whether or not it succeeded; the throttling in
     * checkAsync and ensureChecked compares against it.
     */
    private static long lastCheckMillis = 0;

    /** Check now (network). Returns the last known allow flag, or null while none is known. */
    public Boolean fetchAllowed(Context ctx, int readTimeoutMs) {
        final Context app = ctx.getApplicationContext();
        // Stamped before the request, so a failing or slow server still counts as a recent check
        // for the rate limits.
        lastCheckMillis = System.currentTimeMillis();
        final String base = ServerSelector.instance.getCurrentServer();
        // With no server selected, the cached value is returned without touching the network.
        if (base.length() == 0) {
            return allowedResult;
        }
        HttpURLConnection conn = null;
        try {
            conn = ApiClient.INSTANCE.openConnection(base + "/app/check", "POST", readTimeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The header value is computed for this base URL and the cookies for the same base are
            // attached before the body is written, because request properties cannot be set once
            // getOutputStream has connected.
            conn.setRequestProperty("X-CSRF", ApiClient.INSTANCE.computeSignature(base));
            ApiClient.INSTANCE.attachCookies(conn, base);

            OutputStream out = conn.getOutputStream();
            try {
                // The report is built here, on the calling thread, so its file and socket probes
                // run inside the request; a JSONException from it is caught below and the cached
                // state is kept.
                byte[] payload = buildReport(app).toString().getBytes(StandardCharsets.UTF_8);
                out.write(payload);
            } finally {
                out.close();
            }

            // Only 2xx responses update the cache; any other status falls through and returns the
            // previous value.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                while ((n = reader.read(buf)) != -1) text.append(buf, 0, n);
                String body = text.toString();
                JSONObject json = new JSONObject(body);
                // A missing allow key counts as allowed: a body holding only msg sets
                // allowedResult to true and message to that text.
                allowedResult = json.optBoolean("allow", true);
                message = json.optString("msg", "");
            }
        } catch (Exception ignored) {
            // network error: keep the last known state
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
        return allowedResult;
    }

    /** {@link #fetchAllowed(Context, int)} with the default timeout of 10000. */
    public Boolean fetchAllowed(Context ctx) {
        return fetchAllowed(ctx, 10000);
    }

    /** Run the check on a background thread at most once per 10 min unless forced. */
    public void checkAsync(final Context ctx, boolean force) {
        final long now = System.currentTimeMillis();
        // With force false and the last attempt 4 min ago (240000 < 600000) nothing runs; the
        // stamp is set here as well, so rapid repeated calls do not each start a thread before
        // fetchAllowed stamps it.
        if (!force && now - lastCheckMillis < 600000L) return;
        lastCheckMillis = now;
        // The result is discarded; callers read it later through getDenyMessage or the return
        // value of the next check.
        new Thread(() -> fetchAllowed(ctx)).start();
    }

    /** Message to show when blocked, or null if allowed / unknown. */
    public String getDenyMessage() {
        // Only an explicit false blocks; null (never answered) and true both yield null.
        if (Boolean.FALSE.equals(allowedResult)) {
            return message.length() > 0 ? message : "Please install the app from our site";
        }
        return null;
    }

    private static boolean started = false;

    /** Start (once) a daemon thread that re-checks every 10 min. */
    public void startPeriodicCheck(final Context ctx) {
        // After the first call this returns at once for the life of the process; the loop below
        // has no exit.
        if (started) return;
        started = true;
        final Context app = ctx.getApplicationContext();
        Thread thread = new Thread(() -> {
            while (true) {
                // Sleeps first, so the first periodic check runs 10 min after start; an interrupt
                // only cuts the wait short.
                try { Thread.sleep(600000L); } catch (InterruptedException e) {}
                // Throwable is caught so that an unexpected error does not end the loop.
                try { fetchAllowed(app); } catch (Throwable ignored) {}
            }
        }, "ifn-appcheck");
        // A daemon thread does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Re-check when the last check is older than 5 min or the last result is not an allow. */
    public void ensureChecked(Context ctx, int readTimeoutMs) {
        // Runs synchronously on the caller's thread, blocking for up to the read timeout; a cached
        // deny or unknown result always triggers a request, e.g. allowedResult false with the last
        // check 10 s ago still fetches.
        if (System.currentTimeMillis() - lastCheckMillis > 300000L || allowedResult == null || !allowedResult) {
            fetchAllowed(ctx, readTimeoutMs);
        }
    }

    /** {@link #ensureChecked(Context, int)} with the default timeout of 5000. */
    public void ensureChecked(Context ctx) {
        ensureChecked(ctx, 5000);
    }

    /**
     * Version name and code are fixed literals, not read from the package; each indicator object
     * carries its raw values plus a flag that ORs some of them.
     */
    public JSONObject buildReport(Context ctx) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("install_id", ApiClient.INSTANCE.getInstallId(ctx));
        j.put("package", ctx.getPackageName());
        j.put("version", "2.0.4");
        j.put("version_code", 24);
        j.put("debug_build", false);
        j.put("cert_sha256", certificateSha256(ctx));
        String installer = null;
        try {
            // Android 11 (R) and later use getInstallSourceInfo, older releases
            // getInstallerPackageName; a failure leaves installer null, and JSONObject.put with a
            // null value removes the key, so the report then has no installer field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                installer = ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            }
        } catch (Exception ignored) {}
        j.put("installer", installer);
        j.put("sdk", android.os.Build.VERSION.SDK_INT);
        j.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);

        // Root indicators (Magisk / su binaries / test-keys).
        JSONObject root = new JSONObject();
        List<String> su = new ArrayList<>();
        for (String p : Arrays.asList("/system/bin/su", "/system/xbin/su", "/sbin/su",
                "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/system/app/Superuser.apk")) {
            // Every path that exists is listed, so the server receives which probes matched rather
            // than a count.
            if (new File(p).exists()) su.add(p);
        }
        List<String> magisk = new ArrayList<>();
        for (String p : Arrays.asList("/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules",
                "/system/bin/magisk", "/data/local/tmp/magisk", "/cache/magisk.log")) {
            if (new File(p).exists()) magisk.add(p);
        }
        // Build.TAGS may be null; it is normalised to empty so that contains can run.
        String tags = android.os.Build.TAGS == null ? "" : android.os.Build.TAGS;
        boolean testKeys = tags.contains("test-keys");
        root.put("su_binaries", new JSONArray(su));
        root.put("test_keys", testKeys);
        root.put("magisk_paths", new JSONArray(magisk));
        // Any single indicator sets the flag, e.g. test-keys alone with no listed paths present
        // still gives true.
        root.put("flag", su.size() > 0 || magisk.size() > 0 || testKeys);
        j.put("root", root);

        // Emulator indicators.
        JSONObject emu = new JSONObject();
        // Read by reflection because SystemProperties is a hidden platform class; a failure gives
        // an empty string, which does not equal 1 in the flag test.
        String qemu = getSystemProperty("ro.kernel.qemu");
        String fp = android.os.Build.FINGERPRINT == null ? "" : android.os.Build.FINGERPRINT;
        // Only the hardware name is lowercased, with Locale.ROOT so the match does not depend on
        // the device locale; fingerprint and product are compared case-sensitively.
        String hw = (android.os.Build.HARDWARE == null ? "" : android.os.Build.HARDWARE).toLowerCase(Locale.ROOT);
        boolean generic = fp.startsWith("generic") || fp.contains("emulator");
        boolean goldfish = hw.contains("goldfish") || hw.contains("ranchu");
        boolean sdkProduct = (android.os.Build.PRODUCT == null ? "" : android.os.Build.PRODUCT).contains("sdk")
                || (android.os.Build.PRODUCT == null ? "" : android.os.Build.PRODUCT).contains("emulator");
        emu.put("ro_kernel_qemu", qemu);
        emu.put("generic_fingerprint", generic);
        emu.put("goldfish_ranchu", goldfish);
        emu.put("model", android.os.Build.MODEL);
        emu.put("sdk_product", sdkProduct);
        // The model is reported but takes no part in the flag.
        emu.put("flag", "1".equals(qemu) || generic || goldfish || sdkProduct);
        j.put("emulator", emu);

        // Debugger / instrumentation indicators.
        JSONObject dbg = new JSONObject();
        boolean debuggableApp = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int tracer = getTracerPid();
        // Opens a real TCP connection to loopback with a 200 ms timeout, so buildReport can block
        // for that long.
        boolean fridaPort = isLocalPortOpen(27042);
        boolean fridaMaps = hasFridaMaps();
        dbg.put("debugger_attached", Debug.isDebuggerConnected() || Debug.waitingForDebugger());
        dbg.put("app_debuggable", debuggableApp);
        dbg.put("tracer_pid", tracer);
        dbg.put("frida_port_27042", fridaPort);
        dbg.put("frida_in_maps", fridaMaps);
        // The flag uses isDebuggerConnected, a non-zero tracer pid and the two probes;
        // waitingForDebugger and app_debuggable are reported but never set it.
        dbg.put("flag", Debug.isDebuggerConnected() || tracer > 0 || fridaPort || fridaMaps);
        j.put("debugger", dbg);
        return j;
    }

    /**
     * Returns the property value, or an empty string when the class, method or call fails or
     * returns a non-String.
     */
    private String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = c.getMethod("get", String.class);
            Object v = m.invoke(null, key);
            return v instanceof String ? (String) v : "";
        } catch (Exception e) {
            return "";
        }
    }

    private int getTracerPid() {
        try {
            List<String> lines = new ArrayList<>();
            // The whole status file is read into memory before the scan.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/status")), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            }
            for (String l : lines) {
                if (l.startsWith("TracerPid:")) {
                    // For a line of the form TracerPid: followed by 1234, the text after the colon
                    // trims to 1234; a missing line or a parse failure yields 0, the same as no
                    // tracer.
                    String v = l.substring(l.indexOf(':') + 1).trim();
                    return Integer.parseInt(v);
                }
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private boolean isLocalPortOpen(int port) {
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean hasFridaMaps() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(new java.io.File("/proc/self/maps")), StandardCharsets.UTF_8), 8192)) {
            String l;
            while ((l = r.readLine()) != null) {
                String ll = l.toLowerCase(Locale.ROOT);
                // Each maps line is lowercased and searched for three marker substrings; the first
                // hit ends the scan, and an unreadable file counts as no match.
                if (ll.contains("frida") || ll.contains("gum-js") || ll.contains("linjector")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** SHA-256 hex of the APK signing certificate, or null if unavailable. */
    private String certificateSha256(Context ctx) {
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.Signature sig;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = pi.signingInfo;
                if (si == null) return null;
                // With several signers the current contents signers are used, otherwise the
                // signing certificate history; only element 0 of the chosen array is hashed.
                android.content.pm.Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                sig = sigs != null && sigs.length > 0 ? sigs[0] : null;
            } else {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                sig = pi.signatures != null && pi.signatures.length > 0 ? pi.signatures[0] : null;
            }
            if (sig == null) return null;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Hashes the certificate's encoded bytes; the result is 64 lowercase hex characters.
            byte[] digest = md.digest(sig.toByteArray());
            StringBuilder hex = new StringBuilder();
            // %02x on a byte prints its unsigned value, so -1 becomes ff and 10 becomes 0a.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
