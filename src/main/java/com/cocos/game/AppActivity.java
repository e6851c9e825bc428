/*
 * Starts the shell's services when the launcher activity is created, keeps one PackManager per
 * process in a static field, and forwards push data to the script. onCreate runs its setup calls
 * in order on the main thread, except server selection, which runs on a new thread so onCreate
 * does not wait for it. onCreate and onNewIntent both pass their intent to sendPush, so a push
 * reaches the script whether it starts the activity or arrives while it is running. onResume runs
 * a pending-install step and an async check each time the activity comes back to the front.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import vip.ifishnow.app.ApiClient;
import vip.ifishnow.app.AppGuard;
import vip.ifishnow.app.DeviceRegistrar;
import vip.ifishnow.app.EncryptedCookieStore;
import vip.ifishnow.app.EventTracker;
import vip.ifishnow.app.HotLobbyGuard;
import vip.ifishnow.app.PackManager;
import vip.ifishnow.app.ServerSelector;
import vip.ifishnow.app.UpdateInstaller;

/** The launcher: starts the shell's parts; the engine and its script run inside it. */
public class AppActivity extends Activity {
    /** The one PackManager, where the script's calls reach it. */
    public static volatile PackManager packManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.INSTANCE.initialize(this);
        // Registered on the Application, the tracker gets lifecycle callbacks for every activity
        // in the process, not just this one.
        getApplication().registerActivityLifecycleCallbacks(EventTracker.INSTANCE);
        EncryptedCookieStore.instance.migrateLegacyCookies();
        EncryptedCookieStore.instance.registerLifecycleObserver();
        new Thread(() -> ServerSelector.instance.selectServer(false)).start();
        AppGuard.INSTANCE.startPeriodicCheck(this);
        DeviceRegistrar.INSTANCE.initialize(this);
        HotLobbyGuard.INSTANCE.startTrial(this);
        // The static survives activity recreation, so later instances reuse the first PackManager;
        // it gets the application context rather than this activity.
        if (packManager == null) {
            packManager = new PackManager(getApplicationContext());
        }
        sendPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent);
        sendPush(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateInstaller.INSTANCE.resumePendingInstall();
        AppGuard.INSTANCE.checkAsync(this, false);
    }

    private void sendPush(Intent intent) {
        // Only an intent with a "push_body" extra counts as a push; a missing title or url is
        // null, and org.json's put removes a key given null, so those keys are left out of the
        // event.
        if (intent == null || !intent.hasExtra("push_body")) {
            return;
        }
        try {
            EventTracker.INSTANCE.emit("push", new JSONObject().put("title", intent.getStringExtra("push_title"))
                    .put("body", intent.getStringExtra("push_body")).put("url", intent.getStringExtra("push_url")));
        } catch (JSONException ignored) {
        }
    }
}
