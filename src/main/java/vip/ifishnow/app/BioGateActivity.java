/*
 * Activity that shows a weak-biometric prompt as soon as it is created and reports the outcome to
 * its caller as the activity result, then finishes. Success gives RESULT_OK. Any authentication
 * error gives RESULT_CANCELED, and that includes the user pressing the negative button. Failed
 * attempts are left to the prompt's default handling, which keeps it open for another try.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

public final class BioGateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance does not start a new prompt; only a fresh launch does.
        if (savedInstanceState != null) {
            return;
        }
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Intrinsics.checkNotNullParameter(errString, "errString");
                BioGateActivity.this.setResult(RESULT_CANCELED);
                BioGateActivity.this.finish();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                BioGateActivity.this.setResult(RESULT_OK);
                BioGateActivity.this.finish();
            }
        });
        // Builder.build rejects the prompt info without negative button text when only biometric
        // authenticators are allowed, so both strings are required here.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(ResIds.biometricTitle)).setNegativeButtonText(getString(ResIds.biometricCancel)).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build();
        biometricPrompt.authenticate(promptInfo);
    }
}
