/*
 * Checks an update manifest, downloads the APK into the cache and hands it to the system
 * installer. If install permission is missing, downloadAndInstall saves the request in
 * pendingInstall and opens the unknown-sources settings screen. Otherwise it streams the file
 * while reporting percentages, sets installLaunched and starts the install intent.
 * resumePendingInstall consumes that shared state: it reports an install that was launched, or
 * restarts the saved download on a new thread once permission is granted. Download failures are
 * reported as updateProgress events with pct -1 rather than thrown.
 */
package vip.ifishnow.app;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class UpdateInstaller {
    public static final UpdateInstaller INSTANCE = new UpdateInstaller();
    /**
     * Set just before the installer is started. The next resumePendingInstall call treats it as an
     * install that did not finish and clears it.
     */
    private static volatile boolean installLaunched;
    /**
     * URL and progress callback saved while the user grants the install permission.
     * resumePendingInstall reads and clears them.
     */
    private static volatile Pair<String, ? extends Function1<? super Integer, Unit>> pendingInstall;

    private UpdateInstaller() {
    }

    public final String resolveApkUrl(String server, JSONObject manifest) {
        Intrinsics.checkNotNullParameter(server, "server");
        // A null manifest and a missing apk_url both end up as an empty string.
        String apkUrl = manifest != null ? manifest.optString("apk_url", "") : null;
        if (apkUrl == null) {
            apkUrl = "";
        }
        // An empty value uses the default path under server. Values starting with http,
        // case-sensitive, are used as they are. Others are joined to server with trailing slashes
        // removed, so server S/ with apk_url files/a.apk gives S/files/a.apk.
        return apkUrl.length() == 0 ? server + "/app/ifishnow.apk" : StringsKt.startsWith(apkUrl, "http", false) ? apkUrl : StringsKt.trimEnd(server, '/') + (StringsKt.startsWith(apkUrl, "/", false) ? apkUrl : "/" + apkUrl);
    }

    public final void downloadAndInstall(String apkUrl, Function1<? super Integer, Unit> progress) {
        try {
            Intrinsics.checkNotNullParameter(apkUrl, "apkUrl");
            Intrinsics.checkNotNullParameter(progress, "progress");
            Context ctx = ApiClient.INSTANCE.getApp();
            Activity act = EventTracker.INSTANCE.currentActivity();
            // Android 8.0 and later need the user to allow this app to install packages. Earlier
            // versions skip this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
                // Ask for the install permission first; the download resumes afterwards.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                pendingInstall = TuplesKt.to(apkUrl, progress);
                // With no current activity, the settings screen is started from the application
                // context, which the NEW_TASK flag allows.
                if (act == null) {
                    ctx.startActivity(intent);
                    return;
                } else {
                    act.runOnUiThread(() -> launchSettings(act, intent));
                    return;
                }
            }
            HttpURLConnection conn = null;
            try {
                // The APK always lands at cache/apk/ifishnow.apk, and opening the output stream
                // overwrites any earlier download there.
                File dir = new File(ctx.getCacheDir(), "apk");
                dir.mkdirs();
                File dest = new File(dir, "ifishnow.apk");
                conn = ApiClient.INSTANCE.openConnection(apkUrl, "GET", 60000);
                ApiClient.INSTANCE.attachCookies(conn, apkUrl);
                // This is -1 when the server sends no length. In that case no intermediate
                // progress is reported, only the final 100.
                long contentLength = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                Throwable inCause = null;
                try {
                    FileOutputStream out = new FileOutputStream(dest);
                    Throwable outCause = null;
                    try {
                        byte[] buffer = new byte[65536];
                        long copied = 0L;
                        int lastPct = -1;
                        while (true) {
                            int read = in.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                            copied += read;
                            if (contentLength > 0L) {
                                // Multiplying before dividing keeps whole percentages in long
                                // arithmetic, so 300000 of 1200000 bytes gives 25. Each distinct
                                // value is reported once.
                                int pct = (int) (100 * copied / contentLength);
                                if (pct != lastPct) {
                                    progress.invoke(pct);
                                    lastPct = pct;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        outCause = th;
                        throw th;
                    } finally {
                        // closeFinally closes the stream and attaches any close failure to a
                        // pending copy failure as suppressed.
                        CloseableKt.closeFinally(out, outCause);
                    }
                } catch (Throwable th) {
                    inCause = th;
                    throw th;
                } finally {
                    CloseableKt.closeFinally(in, inCause);
                }
                conn.disconnect();
                progress.invoke(100);
                // The authority must match a FileProvider declared with this suffix, otherwise
                // getUriForFile throws and the error is reported below.
                Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", dest);
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Set before launching, so that resumePendingInstall can tell a launched install
                // apart from a pending one.
                installLaunched = true;
                ctx.startActivity(intent2);
            } catch (Exception e) {
                if (conn != null) {
                    conn.disconnect();
                }
                String message = e.getMessage();
                if (message == null) {
                    message = "download failed";
                }
                EventTracker.INSTANCE.emit("updateProgress", new JSONObject().put("pct", -1).put("err", message));
            }
        } catch (Throwable t) {
            // Anything else propagates unchanged through sneakyRethrow.
            throw sneakyRethrow(t);
        }
    }

    public final void resumePendingInstall() {
        try {
            // A set flag is reported once as a not-installed message and cleared. No saved
            // download is resumed in that same call.
            if (installLaunched) {
                installLaunched = false;
                EventTracker.INSTANCE.emit("updateProgress", new JSONObject().put("pct", -1).put("err", "The update was not installed. Tap Update to try again."));
                return;
            }
            Pair<String, ? extends Function1<? super Integer, Unit>> pending = pendingInstall;
            if (pending == null) {
                return;
            }
            // Cleared before use, so a repeated call cannot start the same download twice.
            pendingInstall = null;
            Context ctx = ApiClient.INSTANCE.getApp();
            // If permission is still missing, the saved request is dropped and the user is asked
            // to grant it and tap Update again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
                EventTracker.INSTANCE.emit("updateProgress", new JSONObject().put("pct", -1).put("err", "Allow iFishNow to install apps, then tap Update again."));
                return;
            }
            // The download blocks on network I/O, so it runs on a new thread.
            new Thread(() -> resumeDownload(pending)).start();
        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Returns the update kind paired with a version: forced, soft or none. A null manifest gives
     * none with an empty version.
     */
    public final Pair<String, String> evaluateUpdate(JSONObject m) throws IOException {
        if (m == null) {
            return TuplesKt.to("none", "");
        }
        String version = m.optString("version", "");
        String forced = m.optString("forced_version", "");
        int code = m.optInt("version_code", 0);
        Intrinsics.checkNotNull(forced);
        // the installed app is version 2.0.4, version code 24
        boolean forcedUpdate = forced.length() > 0 && ApiClient.INSTANCE.compareVersions("2.0.4", forced) < 0;
        boolean softUpdate = false;
        // A positive version_code takes precedence. The version string is compared only when the
        // code is missing or zero; for example, code 25 gives soft whatever version says.
        if (code > 0) {
            if (code > 24) {
                softUpdate = true;
            }
        } else {
            Intrinsics.checkNotNull(version);
            if (version.length() > 0 && ApiClient.INSTANCE.compareVersions("2.0.4", version) < 0) {
                softUpdate = true;
            }
        }
        if (forcedUpdate) {
            // A forced result reports version when present and falls back to forced_version, so
            // forced_version 2.1.0 with no version gives forced and 2.1.0.
            return TuplesKt.to("forced", version.length() == 0 ? forced : version);
        } else if (softUpdate) {
            return TuplesKt.to("soft", version);
        } else {
            return TuplesKt.to("none", version);
        }
    }

    private static void launchSettings(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    private static void resumeDownload(Pair<String, ? extends Function1<? super Integer, Unit>> pending) {
        INSTANCE.downloadAndInstall(pending.getFirst(), pending.getSecond());
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable e) throws T {
        // The unchecked cast lets a checked exception escape undeclared. The return type only lets
        // callers write throw sneakyRethrow(...).
        throw (T) e;
    }
}
