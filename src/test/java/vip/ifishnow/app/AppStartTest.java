/*
 * Robolectric tests of app start: launching AppActivity against the stub server, falling back to a
 * saved server, pushes reaching the script, integrity failure reporting, and the guard's report
 * fields. Each test first calls Host.start, so statics and preferences look as they would in a new
 * process.
 */
package vip.ifishnow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.cocos.game.AppActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        ctx = Host.start();
    }

    @Test
    public void startSelectsStubServerAndKeepsItsCookieEncrypted() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // onCreate selects the server on another thread, so the test polls up to 200 times 50 ms,
        // about 10 s, for a stored cookie.
        for (int i = 0; i < 200 && EncryptedCookieStore.instance.getStoredCookie(Host.server.url()).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Host.server.url(), ServerSelector.instance.getCurrentServer());
        String cookie = EncryptedCookieStore.instance.getStoredCookie(Host.server.url());
        assertFalse(cookie.isEmpty());
        System.out.println("Start: server selected " + ServerSelector.instance.getCurrentServer() + ", session cookie stored encrypted " + cookie);
        // The cookie text must not appear in plain form in the "c" preference of "ifn_secure".
        assertFalse(ctx.getSharedPreferences("ifn_secure", 0).getString("c", "").contains(cookie));
        assertTrue(CookieManager.getInstance().getCookie(Host.server.url()).contains("ifn_s=" + cookie));
        assertNotNull(AppActivity.packManager);

        app.pause().stop();
        // ProcessLifecycleOwner posts its stop with a delay, so the main looper idles one second
        // before the cookie is expected to be gone from the cookie manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // String.valueOf handles the null that getCookie returns once the jar is empty.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(Host.server.url())).contains("ifn_s="));
    }

    @Test
    public void noAnsweringServerFallsBackToSavedWinner() throws Exception {
        // The only listed server is expected not to answer, so selection should return the saved
        // "winner".
        ApiClient.INSTANCE.getPreferences().edit().putString("servers", "[\"http://127.0.0.1:1\"]")
                .putString("winner", "http://127.0.0.1:9").commit();
        assertEquals("http://127.0.0.1:9", ServerSelector.instance.selectServer(true));
    }

    @Test
    public void pushPostsNotificationThatOpensAppAndReachesScript() throws Exception {
        Bundle b = new Bundle();
        b.putString("title", "Catch");
        b.putString("body", "A big fish");
        b.putString("url", "/lobby");
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent must open AppActivity, whose sendPush sees the push
        // extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

        ShadowLog.clear();
        Robolectric.buildActivity(AppActivity.class, open).setup();
        // The IFNScript log shows the evaluated call; org.json escapes the url's slash as \/.
        assertTrue(Host.logged("IFNScript", "\"push\",{\"title\":\"Catch\",\"body\":\"A big fish\",\"url\":\"\\/lobby\"}"));

        // a later push gets its own notification; the older one still opens its own content
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same bundle is reused with only the body changed.
        b.putString("body", "Another fish");
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(b));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // The first notification's intent still carries the old body after the second push.
        assertEquals("A big fish", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("push_body"));
    }

    @Test
    public void integrityGetsNonceAndReportsPlayFailure() throws Exception {
        java.util.concurrent.atomic.AtomicReference<IntegrityChecker.IntegrityResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // The fetch runs on its own thread while the main looper is idled in 50 ms steps, up to
        // 300 rounds.
        new Thread(() -> result.set(IntegrityChecker.INSTANCE.fetchIntegrityToken(ctx, Host.server.url()))).start();
        for (int i = 0; i < 300 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        IntegrityChecker.IntegrityResult r = result.get();
        assertFalse(r.getNonce().isEmpty());
        assertEquals("", r.getToken());
        // A nonce is still obtained from the stub server, but the token stays empty and the error
        // names IntegrityServiceException.
        assertTrue(r.getError(), r.getError().startsWith("IntegrityServiceException"));
    }

    @Test
    public void reportCarriesInstallIdPackageAndIndicators() throws Exception {
        JSONObject report = AppGuard.INSTANCE.buildReport(ctx);
        assertEquals(ApiClient.INSTANCE.getInstallId(ctx), report.getString("install_id"));
        assertEquals("vip.ifishnow.app", report.getString("package"));
        assertTrue(report.getJSONObject("root").has("flag"));
        assertTrue(report.getJSONObject("emulator").has("flag"));
        assertTrue(report.getJSONObject("debugger").has("flag"));
    }
}
