/*
 * Keeps a downloaded hot lobby in the app's files directory only while it proves it can start.
 * startTrial counts starts in a trial file that markLobbyUp clears; a third start after two
 * unconfirmed ones, or the 45 s timer firing while the activity has focus, calls rollbackLobby.
 * That deletes the hot paths file, trial file, both lobby trees and the seed manifest, then
 * appends the version to a list of rejected versions. verifyLobbyFiles checks each manifest
 * entry's MD5 against the downloaded file or the seed manifest. The static active and lobbyDir
 * fields carry state from startTrial to the delayed main-thread check and to markLobbyUp.
 */
package vip.ifishnow.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Guards a hot lobby update: verifies the downloaded files against the
 * manifest, tracks start trials, rolls the hot lobby back when it never
 * reaches the lobby and restarts the app.
 */
public final class HotLobbyGuard {

    /**
     * Single instance; the delayed check reaches methods through it and the static state.
     */
    public static final HotLobbyGuard INSTANCE = new HotLobbyGuard();
    private HotLobbyGuard() {}

    private static final String TAG = "IFNHOT";
    private static final String TRIAL_FILE = "ifn_hot_trial.txt";
    /**
     * Delay before the focus check, reused for each re-post while the activity lacks focus.
     */
    private static final long LOBBY_TIMEOUT_MS = 45000;

    /**
     * True from a recorded trial until rollback or markLobbyUp; the delayed check does nothing
     * once it is false.
     */
    private static volatile boolean active = false;
    /**
     * Set by startTrial even when no hot lobby is installed; while null, markLobbyUp and the
     * delayed check return without acting.
     */
    private static File lobbyDir = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns an empty string when the manifest is missing, unparsable or has no version, in which
     * case rollbackLobby records nothing.
     */
    private String readLobbyVersion(File d) {
        try {
            StringBuilder text = new StringBuilder();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(d, "ifn_lobby/project.manifest")), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) != -1) text.append(buf, 0, n);
            }
            return new JSONObject(text.toString()).optString("version", "");
        } catch (Throwable t) {
            return "";
        }
    }

    /** Starts a trial while a hot lobby is installed; rolls it back after two starts that never reached the lobby. */
    public void startTrial(Activity act) {
        try {
            File d = act.getFilesDir();
            lobbyDir = d;
            File trialFile = new File(d, TRIAL_FILE);
            // Without the hot paths file no hot lobby is installed: a leftover trial file is
            // removed and no trial starts.
            if (!new File(d, "ifn_hot_paths.json").exists()) {
                trialFile.delete();
                return;
            }
            String ver = readLobbyVersion(d);
            int fails = 0;
            if (trialFile.exists()) {
                StringBuilder text = new StringBuilder();
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(trialFile), StandardCharsets.UTF_8)) {
                    char[] buf = new char[8192];
                    int n;
                    while ((n = r.read(buf)) != -1) text.append(buf, 0, n);
                }
                // the trial file holds "version|count"
                int bar = text.indexOf("|");
                // The count follows the bar, e.g. v|1 gives 1; with no bar the count is 0, and an
                // unparsable count is also taken as 0.
                String t = (bar < 0 ? "0" : text.substring(bar + 1)).trim();
                Integer fi;
                try {
                    fi = Integer.parseInt(t);
                } catch (NumberFormatException e) {
                    fi = null;
                }
                // A first start with no trial file leaves fails at 0; each later start without
                // markLobbyUp adds one, so the third start reads 1 and reaches 2.
                fails = (fi != null ? fi : 0) + 1;
            }
            // Rolls back without setting active or scheduling the delayed check.
            if (fails >= 2) {
                rollbackLobby(d, "the last " + fails + " starts with hot lobby " + ver + " never reached the lobby", "");
                return;
            }
            // Overwrites the trial file with the current version and count.
            try (FileOutputStream out = new FileOutputStream(trialFile)) {
                out.write((ver + "|" + fails).getBytes(StandardCharsets.UTF_8));
            }
            active = true;
            Log.i(TAG, "IFNHOT guard trial start ver=" + ver);
            scheduleRestartCheck(act);
        } catch (Throwable t) {
            Log.w(TAG, "guard: " + t);
        }
    }

    private void scheduleRestartCheck(Activity act) {
        // Each firing re-checks active, so markLobbyUp or a rollback during the wait cancels the
        // action, as does a finishing activity.
        handler.postDelayed(() -> {
            if (active && !act.isFinishing()) {
                // Without focus the same delay starts again, so the timeout ends in a rollback
                // only when a timer fires while the activity has focus.
                if (!act.hasWindowFocus()) {
                    // no window focus right now: look again later
                    scheduleRestartCheck(act);
                } else {
                    File d = lobbyDir;
                    if (d == null) return;
                    String ver = INSTANCE.readLobbyVersion(d);
                    INSTANCE.rollbackLobby(d, "no lobby 45 s after the start with hot lobby " + ver, "");
                    // The rollback runs before the restart, so the restarted process finds no hot
                    // paths file and starts no trial.
                    INSTANCE.restartApp(act);
                }
            }
        }, LOBBY_TIMEOUT_MS);
    }

    /** Reset internal state and delete all hot update traces and trial files. */
    public void rollback(Context ctx, String ver, String why) {
        // Argument order changes here: ver becomes the third argument, and an empty ver makes
        // rollbackLobby read the version itself.
        File d = ctx.getFilesDir();
        rollbackLobby(d, why, ver);
    }

    /** Roll back on a dir alone (an empty ver is read from the hot lobby itself). */
    public void rollbackLobby(File d, String why, String verArg) {
        // The version is read before anything is deleted, because the manifest it comes from sits
        // in the tree removed below.
        String ver = verArg.length() == 0 ? readLobbyVersion(d) : verArg;
        Log.w(TAG, "IFNHOT guard rollback: " + why);
        active = false;
        new File(d, "ifn_hot_paths.json").delete();
        new File(d, TRIAL_FILE).delete();
        // delete the tree, children before their parents
        List<File> lobbyTree = new ArrayList<>();
        // The list grows while it is walked, so each directory's children land after it; deleting
        // in reverse removes children first, e.g. [ifn_lobby, a, a/b] deletes a/b, then a, then
        // ifn_lobby. A missing root lists null and only its own delete runs.
        lobbyTree.add(new File(d, "ifn_lobby"));
        for (int i = 0; i < lobbyTree.size(); i++) {
            File[] children = lobbyTree.get(i).listFiles();
            if (children != null) lobbyTree.addAll(Arrays.asList(children));
        }
        for (int i = lobbyTree.size() - 1; i >= 0; i--) lobbyTree.get(i).delete();
        // Same walk and reverse delete for the temporary tree.
        List<File> tempTree = new ArrayList<>();
        tempTree.add(new File(d, "ifn_lobby_temp"));
        for (int i = 0; i < tempTree.size(); i++) {
            File[] children = tempTree.get(i).listFiles();
            if (children != null) tempTree.addAll(Arrays.asList(children));
        }
        for (int i = tempTree.size() - 1; i >= 0; i--) tempTree.get(i).delete();
        new File(d, "ifn_lobby_seed.manifest").delete();
        // record the rejected version
        if (ver.length() > 0) try (FileOutputStream out = new FileOutputStream(new File(d, "ifn_hot_bad.txt"), true)) {
            out.write((ver + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    /** {@link #rollbackLobby(File, String, String)} with the version read from the hot lobby. */
    public void rollbackLobby(File d, String why) {
        rollbackLobby(d, why, "");
    }

    /** MD5 check of every file in the lobby manifest; null when all match, else the reason. */
    public String verifyLobbyFiles(Context ctx) throws IOException, NoSuchAlgorithmException {
        File d = ctx.getFilesDir();
        JSONObject manifest, seed = null;
        try {
            StringBuilder text = new StringBuilder();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(d, "ifn_lobby/project.manifest")), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) != -1) text.append(buf, 0, n);
            }
            manifest = new JSONObject(text.toString());
        } catch (Throwable t) {
            // A missing or unparsable manifest gives a reason string instead of an exception.
            return "no manifest";
        }
        try {
            StringBuilder text = new StringBuilder();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(d, "ifn_lobby_seed.manifest")), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) != -1) text.append(buf, 0, n);
            }
            // The seed manifest is optional; when unreadable, seed stays null and every missing
            // file fails.
            seed = new JSONObject(text.toString()).optJSONObject("assets");
        } catch (Throwable ignored) {}
        JSONObject assets = manifest.optJSONObject("assets");
        if (assets == null) return "manifest has no files";
        int checked = 0, seeded = 0;
        Iterator<String> keys = assets.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object e = assets.optJSONObject(name);
            // A non-object entry gives an empty expected MD5, which a computed hash never matches.
            String md5 = e instanceof JSONObject ? ((JSONObject) e).optString("md5", "") : "";
            File f = new File(d, "ifn_lobby/" + name);
            if (f.exists()) {
                String got = computeMd5(f);
                // Compared case-insensitively against the lowercase hex from computeMd5; the first
                // mismatch ends the scan with its reason.
                if (!got.equalsIgnoreCase(md5)) return "bad file " + name + " (" + got + ", manifest " + md5 + ")";
                checked++;
            } else {
                String built = "";
                if (seed != null) {
                    Object se = seed.optJSONObject(name);
                    built = se instanceof JSONObject ? ((JSONObject) se).optString("md5", "") : "";
                }
                // A file absent from the download passes only when the seed lists the same
                // non-empty MD5, e.g. manifest abc with seed ABC passes, a blank or missing seed
                // entry fails.
                if ((built.length() == 0 || !built.equalsIgnoreCase(md5))) return "missing file " + name;
                seeded++;
            }
        }
        Log.i(TAG, "IFNHOT verify ok: " + checked + " downloaded, " + seeded + " built-in");
        return null;
    }

    private String computeMd5(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Called once the lobby is reached: the lobby works, keep the hot lobby. */
    public void markLobbyUp() {
        // Clearing active cancels the pending delayed check, and deleting the trial file makes the
        // next start count from 0 again.
        File d = lobbyDir;
        if (d == null) return;
        if (active) Log.i(TAG, "IFNHOT guard lobby up, hot lobby " + readLobbyVersion(d) + " kept");
        active = false;
        new File(d, TRIAL_FILE).delete();
    }

    /** Hand the restart to RestartActivity, passing this process's pid. */
    public void restartApp(Activity act) {
        Log.i(TAG, "IFNHOT restart");
        try {
            // FLAG_ACTIVITY_NEW_TASK and the pid extra go with the intent; a failure to start the
            // activity is only logged.
            act.startActivity(new Intent(act, RestartActivity.class).putExtra("pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Log.w(TAG, "restart: " + t);
        }
    }
}
