package vip.ifishnow.app;

import android.content.Context;

import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.robolectric.Robolectric;

import vip.ifishnow.stub.KeyStoreStandIn;
import vip.ifishnow.stub.StubServer;

/** The host's part: key store stand-in, androidx.startup, and the stub server in the "servers" setting. */
final class Host {
    static File data;
    static StubServer server;

    static Context start() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new KeyStoreStandIn());
        }
        if (server == null) {
            data = Files.createTempDirectory("ifn-data").toFile();
            server = new StubServer(data);
        }
        // statics outlive a test's fresh preferences: start each test as a new process would
        reset(ServerSelector.class, "currentServer", "");
        reset(ServerSelector.class, "cachedConfig", null);
        reset(EncryptedCookieStore.class, "cachedJson", null);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("ifishnow", 0).edit().putString("servers", "[\"" + server.url() + "\"]").commit();
        Robolectric.setupContentProvider(InitializationProvider.class, "vip.ifishnow.app.androidx-startup");
        ApiClient.INSTANCE.initialize(ctx);
        return ctx;
    }

    static void reset(Class<?> owner, String field, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
