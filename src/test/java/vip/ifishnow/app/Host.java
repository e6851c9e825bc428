/*
 * Shared setup for both Robolectric test classes. It adds a key store provider, starts one stub
 * server per JVM with a temporary data directory, and resets statics that would otherwise carry
 * over between tests. It then points the "servers" preference at the stub, starts androidx.startup
 * and initializes ApiClient. WebViewCookies replaces Robolectric's cookie manager so that expired
 * cookies are deleted.
 */
package vip.ifishnow.app;

import android.content.Context;
import android.webkit.RoboCookieManager;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;

import vip.ifishnow.stub.KeyStoreStandIn;
import vip.ifishnow.stub.StubServer;

/** The host's part: key store stand-in, androidx.startup, a WebView-like cookie manager, and the stub server in the "servers" setting. */
final class Host {
    static File data;
    static StubServer server;

    static Context start() throws Exception {
        // KeyStoreStandIn is added only when no provider named AndroidKeyStore is registered,
        // because JVM security providers persist across tests.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new KeyStoreStandIn());
        }
        // The server and its data directory are made once and shared by every later test in the
        // JVM.
        if (server == null) {
            data = Files.createTempDirectory("ifn-data").toFile();
            server = new StubServer(data);
        }
        // statics outlive a test's fresh preferences: start each test as a new process would
        reset(ServerSelector.class, "currentServer", "");
        reset(ServerSelector.class, "cachedConfig", null);
        reset(EncryptedCookieStore.class, "cachedJson", null);
        reset(ShadowCookieManager.class, "cookieManager", new WebViewCookies());
        // androidx.startup and ProcessLifecycleOwner keep the first test's application and counts: attach them to this one
        reset(AppInitializer.class, "sInstance", null);
        Object process = ProcessLifecycleOwner.get();
        set(process, "startedCounter", 0);
        set(process, "resumedCounter", 0);
        set(process, "pauseSent", true);
        set(process, "stopSent", true);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("ifishnow", 0).edit().putString("servers", "[\"" + server.url() + "\"]").commit();
        Robolectric.setupContentProvider(InitializationProvider.class, "vip.ifishnow.app.androidx-startup");
        ApiClient.INSTANCE.initialize(ctx);
        return ctx;
    }

    static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
    }

    /**
     * Sets a static field, so the target passed to Field.set is null.
     */
    static void reset(Class<?> owner, String field, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Uses the runtime class's own declared fields; a field declared in a superclass is not found.
     */
    static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Robolectric's CookieManager ignores an already expired Set-Cookie; a WebView deletes that cookie instead. */
    static final class WebViewCookies extends RoboCookieManager {
        private final Map<String, Map<String, String>> hosts = new HashMap<>();

        @Override
        public synchronized void setCookie(String url, String header) {
            // The first segment is name=value, and the name runs to the first '='; for "ifn_s=abc;
            // Max-Age=0" the name is ifn_s and the cookie is removed.
            String pair = header.split(";")[0].trim();
            String name = pair.substring(0, pair.indexOf('='));
            // Jars are keyed by host only, so different ports of one host share a jar.
            Map<String, String> jar = hosts.computeIfAbsent(URI.create(url).getHost(), h -> new LinkedHashMap<>());
            if (header.matches("(?i).*;\\s*max-age=(0|-).*")) {
                jar.remove(name);
            } else {
                jar.put(name, pair.substring(name.length() + 1));
            }
        }

        @Override
        public synchronized String getCookie(String url) {
            Map<String, String> jar = hosts.getOrDefault(URI.create(url).getHost(), Map.of());
            StringBuilder sb = new StringBuilder();
            jar.forEach((name, value) -> sb.append(sb.length() == 0 ? "" : "; ").append(name).append('=').append(value));
            // Cookies are joined in insertion order with "; ", and null is returned when none are
            // stored.
            return jar.isEmpty() ? null : sb.toString();
        }
    }
}
