/*
 * Restarts the app. It kills the process given by the pid extra when that id is positive, starts
 * the package's launch intent as a new task that clears any existing one, finishes itself and then
 * kills its own process.
 */
package vip.ifishnow.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class RestartActivity extends Activity {
    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("pid", -1);
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
