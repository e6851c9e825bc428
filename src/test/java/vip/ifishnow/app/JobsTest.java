/*
 * Robolectric tests for update checks and APK install, hot lobby verification and rollback, the
 * on-screen editor, helper packages, restart, and the biometric gate. Each test starts from
 * Host.start, so the stub server serves files placed under Host.data.
 */
package vip.ifishnow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cocos.game.AppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) Host.start();
    }

    @Test
    public void updateIsEvaluatedFromTheManifest() throws Exception {
        UpdateInstaller u = UpdateInstaller.INSTANCE;
        // With a version_code, 25 counts as soft and 24 as none even though its version 9.0 is
        // higher, so the code decides when present; without one, "2.0.10" is still soft.
        assertEquals("forced", u.evaluateUpdate(new JSONObject("{\"forced_version\":\"2.0.5\",\"version\":\"2.0.6\"}")).getFirst());
        assertEquals("soft", u.evaluateUpdate(new JSONObject("{\"version_code\":25}")).getFirst());
        assertEquals("none", u.evaluateUpdate(new JSONObject("{\"version_code\":24,\"version\":\"9.0\"}")).getFirst());
        assertEquals("soft", u.evaluateUpdate(new JSONObject("{\"version\":\"2.0.10\"}")).getFirst());
        // With no apk_url the default path is used; an absolute apk_url is kept as it is, and a
        // relative one is joined to the server without doubling the slash.
        assertEquals("http://s/app/ifishnow.apk", u.resolveApkUrl("http://s", new JSONObject()));
        assertEquals("https://cdn/x.apk", u.resolveApkUrl("http://s", new JSONObject("{\"apk_url\":\"https://cdn/x.apk\"}")));
        assertEquals("http://s/d/x.apk", u.resolveApkUrl("http://s/", new JSONObject("{\"apk_url\":\"d/x.apk\"}")));
    }

    @Test
    public void apkIsDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = new File(Host.data, "app/ifishnow.apk");
        apk.getParentFile().mkdirs();
        // 300000 zero bytes become the APK that the stub server serves.
        Files.write(apk.toPath(), new byte[300000]);
        Robolectric.buildActivity(AppActivity.class).setup();
        List<Integer> pcts = new ArrayList<>();
        String url = UpdateInstaller.INSTANCE.resolveApkUrl(Host.server.url(), null);

        // Without install permission the user is sent to the unknown-sources settings screen, and
        // resuming then shows the script a prompt.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateInstaller.INSTANCE.downloadAndInstall(url, p -> { pcts.add(p); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).getNextStartedActivity().getAction());
        UpdateInstaller.INSTANCE.resumePendingInstall();
        assertTrue(Host.logged("IFNScript", "Allow iFishNow to install apps"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateInstaller.INSTANCE.downloadAndInstall(url, p -> { pcts.add(p); return Unit.INSTANCE; });
        // The last progress report must be 100.
        assertEquals(Integer.valueOf(100), pcts.get(pcts.size() - 1));
        Intent install = shadowOf(app).getNextStartedActivity();
        // The downloaded APK is kept under the cache's apk folder and handed over through a
        // content URI.
        assertEquals("content://vip.ifishnow.app.files/apk/ifishnow.apk", install.getData().toString());
        assertEquals(300000, new File(app.getCacheDir(), "apk/ifishnow.apk").length());
        // Resuming after the install intent, while the app is still the old one, tells the script
        // the update was not installed.
        UpdateInstaller.INSTANCE.resumePendingInstall();
        assertTrue(Host.logged("IFNScript", "The update was not installed"));
    }

    @Test
    public void secondFailedStartRollsTheHotLobbyBack() throws Exception {
        File d = app.getFilesDir();
        new File(d, "ifn_lobby").mkdirs();
        Files.write(new File(d, "ifn_hot_paths.json").toPath(), "[]".getBytes());
        Files.write(new File(d, "ifn_lobby/main.js").toPath(), "x".getBytes());
        Files.write(new File(d, "ifn_lobby/project.manifest").toPath(),
                "{\"version\":\"7\",\"assets\":{\"main.js\":{\"md5\":\"9dd4e461268c8034f5c8564e155c67a6\"},\"seed.js\":{\"md5\":\"abc\"}}}".getBytes());
        Files.write(new File(d, "ifn_lobby_seed.manifest").toPath(), "{\"assets\":{\"seed.js\":{\"md5\":\"abc\"}}}".getBytes());
        // seed.js is absent from ifn_lobby, but its md5 matches the seed manifest, and
        // verification still passes.
        assertNull(HotLobbyGuard.INSTANCE.verifyLobbyFiles(app));
        Files.write(new File(d, "ifn_lobby/main.js").toPath(), "y".getBytes());
        // Changing the content gives "bad file", and deleting it gives "missing file".
        assertTrue(HotLobbyGuard.INSTANCE.verifyLobbyFiles(app).startsWith("bad file main.js"));
        new File(d, "ifn_lobby/main.js").delete();
        assertEquals("missing file main.js", HotLobbyGuard.INSTANCE.verifyLobbyFiles(app));

        AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
        HotLobbyGuard.INSTANCE.markLobbyUp();
        // The second and third launches never call markLobbyUp; the hot files survive the third
        // launch and are gone after the fourth, and version 7 is recorded as bad.
        Robolectric.buildActivity(AppActivity.class).setup();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(new File(d, "ifn_hot_paths.json").exists());
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(!new File(d, "ifn_hot_paths.json").exists() && !new File(d, "ifn_lobby").exists());
        assertEquals("7\n", new String(Files.readAllBytes(new File(d, "ifn_hot_bad.txt").toPath()), StandardCharsets.UTF_8));

        HotLobbyGuard.INSTANCE.restartApp(first);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void editorShowsTypesAndFinishes() throws Exception {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        FrameLayout root = act.findViewById(android.R.id.content);
        // The 1000 by 2000 layout maps the fractions to pixels: x 0.1 gives 100 and y 0.5 gives
        // 1000. The tiny w and h come out as 40 and 24, and the invalid color falls back to white.
        root.layout(0, 0, 1000, 2000);
        ImeEditor.INSTANCE.handleCommand(new JSONObject("{\"op\":\"show\",\"x\":0.1,\"y\":0.5,\"w\":0.01,\"h\":0.001,\"text\":\"hi\",\"color\":\"nope\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        EditText et = null;
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof EditText) et = (EditText) root.getChildAt(i);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) et.getLayoutParams();
        assertEquals(100, lp.leftMargin);
        assertEquals(1000, lp.topMargin);
        assertEquals(40, lp.width);
        assertEquals(24, lp.height);
        assertEquals(android.graphics.Color.WHITE, et.getCurrentTextColor());
        et.setText("hello");
        // Each text change sends editText, and the done action sends editDone with action true.
        assertTrue(Host.logged("IFNScript", "\"editText\",{\"text\":\"hello\"}"));
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.logged("IFNScript", "\"editDone\",{\"action\":true,\"text\":\"hello\"}"));
        ImeEditor.INSTANCE.handleCommand(new JSONObject("{\"op\":\"hide\"}"));
        // The field is expected to be GONE only after 200 ms of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(android.view.View.GONE, et.getVisibility());
    }

    @Test
    public void helperPackagesWork() throws Exception {
        enums.EnumEntries e = enums.EnumEntriesKt.enumEntries(Thread.State.values());
        // BLOCKED is at index 2 because Thread.State declares NEW, RUNNABLE, BLOCKED first.
        assertEquals(2, e.indexOf(Thread.State.BLOCKED));
        assertTrue(e.contains(Thread.State.NEW));
        List<String> done = new ArrayList<>();
        coroutines.CoroutineStarter.startCoroutine((r, c) -> { done.add("ran " + r); return Unit.INSTANCE; }, "x",
                new coroutines.Continuation() {
                    public kotlin.coroutines.CoroutineContext getContext() { return coroutines.EmptyContext.INSTANCE; }
                    public void resumeWith(Object result) { done.add("completed"); }
                });
        // The block has already run with receiver "x" when startCoroutine returns.
        assertEquals("ran x", done.get(0));
        Throwable cause = new Exception();
        new suppression.ModernSuppression().suppress(cause, new RuntimeException());
        assertEquals(1, cause.getSuppressed().length);
        // suppress adds exactly one suppressed exception, and newStrategy gives a
        // PlatformThreadLocalRandom.
        assertTrue(new suppression.ModernSuppression().newStrategy() instanceof kotlin.random.jdk8.PlatformThreadLocalRandom);
    }

    @Test
    public void restartRelaunchesTheLauncher() {
        // Creating RestartActivity is enough for it to start AppActivity.
        Intent next = shadowOf(Robolectric.buildActivity(RestartActivity.class).create().get()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void biometricGateAnswersOkOrCanceled() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        // With authentication available, the prompt shows its title and Cancel button; success
        // finishes with RESULT_OK.
        BioGateActivity ok = Robolectric.buildActivity(BioGateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Confirm it is you", org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        assertEquals("Cancel", org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertTrue(ok.isFinishing());

        BioGateActivity no = Robolectric.buildActivity(BioGateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A user cancel finishes the gate with RESULT_CANCELED.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
        assertTrue(no.isFinishing());
    }
}
