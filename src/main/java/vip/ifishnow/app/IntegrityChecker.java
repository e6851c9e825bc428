/*
 * Obtains a Play Integrity token bound to a nonce issued by the server, and returns it together
 * with that nonce and an error code. The nonce is fetched over HTTP first. The token is then
 * requested, and the calling thread waits on a latch until the success or failure listener counts
 * it down, or until 15 seconds pass. After the argument checks, every failure comes back as an
 * IntegrityResult with an empty token and a short reason. Call it off the main thread: listeners
 * added without an executor run on the main thread, so waiting there could only end in the
 * timeout.
 */
package vip.ifishnow.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class IntegrityChecker {
    public static final IntegrityChecker INSTANCE = new IntegrityChecker();

    private IntegrityChecker() {
    }

    public final IntegrityResult fetchIntegrityToken(Context ctx, String server) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(server, "server");
        String nonce = "";
        try {
            HttpResult httpResult = ApiClient.INSTANCE.request(server, "GET", "/app/nonce", null, false, 8000);
            // Any status other than 200 becomes an error such as nonce_http_503, with empty token
            // and nonce.
            if (httpResult.getStatusCode() != 200) {
                return new IntegrityResult("", "", "nonce_http_" + httpResult.getStatusCode());
            }
            // A body without a nonce field gives an empty string, which the next check reports as
            // nonce_missing.
            nonce = new JSONObject(httpResult.getBody()).optString("nonce", "");
        } catch (Throwable th) {
            // The exception class name is cut to 60 characters, for example
            // nonce_SocketTimeoutException.
            return new IntegrityResult("", "", "nonce_" + StringsKt.take(th.getClass().getSimpleName(), 60));
        }
        Intrinsics.checkNotNull(nonce);
        if (nonce.length() == 0) {
            return new IntegrityResult("", "", "nonce_missing");
        }
        try {
            // A count of one: whichever listener fires first releases the wait.
            CountDownLatch latch = new CountDownLatch(1);
            // These holders let the listener lambdas pass results back to this thread. They start
            // empty, so an untouched value reads as no token or no error.
            Ref.ObjectRef tokenRef = new Ref.ObjectRef();
            tokenRef.element = "";
            Ref.ObjectRef errorRef = new Ref.ObjectRef();
            errorRef.element = "";
            // 0L stands in for the Google Cloud project number
            Task tokenTask = IntegrityManagerFactory.create(ctx.getApplicationContext()).requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).setCloudProjectNumber(0L).build());
            Function1 onSuccess = response -> storeToken(tokenRef, latch, (IntegrityTokenResponse) response);
            tokenTask.addOnSuccessListener(result -> forwardSuccess(onSuccess, result)).addOnFailureListener(e -> recordFailure(errorRef, latch, e));
            // After 15 seconds with no listener call, the fetched nonce is still returned, with
            // the error timeout.
            if (!latch.await(15L, TimeUnit.SECONDS)) {
                return new IntegrityResult("", nonce, "timeout");
            }
            // A non-empty token means success with an empty error. Otherwise the recorded failure
            // text is used, or empty when the task succeeded with a blank token.
            return ((CharSequence) tokenRef.element).length() == 0 ? new IntegrityResult("", nonce, ((CharSequence) errorRef.element).length() == 0 ? "empty" : (String) errorRef.element) : new IntegrityResult((String) tokenRef.element, nonce, "");
        } catch (Throwable t) {
            // From here on the nonce is known, so it is kept in the result even when the token
            // step fails.
            return new IntegrityResult("", nonce, StringsKt.take(t.getClass().getSimpleName(), 60));
        }
    }

    private static Unit storeToken(Ref.ObjectRef tokenRef, CountDownLatch latch, IntegrityTokenResponse response) {
        tokenRef.element = response.token();
        latch.countDown();
        return Unit.INSTANCE;
    }

    private static void forwardSuccess(Function1 callback, Object result) {
        callback.invoke(result);
    }

    // Keeps the failure reason short and limited to plain characters.
    private static void recordFailure(Ref.ObjectRef errorRef, CountDownLatch latch, Exception e) {
        Intrinsics.checkNotNullParameter(e, "it");
        String text = e.getClass().getSimpleName() + ":" + (e.getMessage() == null ? "" : e.getMessage());
        // Characters other than letters, digits, underscore, colon, dot, space and hyphen are
        // dropped before the 80-character cut. For example, IOException with message bad (x)
        // becomes IOException:bad x.
        errorRef.element = StringsKt.take(new Regex("[^A-Za-z0-9_:. -]").replace(text, ""), 80);
        latch.countDown();
    }

    /**
     * Immutable outcome. The error is empty only when the token is set, and the nonce is empty
     * only when the nonce step failed.
     */
    public static final class IntegrityResult {
        private final String error;
        private final String nonce;
        private final String token;

        public IntegrityResult(String token, String nonce, String err) {
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            Intrinsics.checkNotNullParameter(err, "err");
            this.token = token;
            this.nonce = nonce;
            this.error = err;
        }

        public final String getToken() {
            return this.token;
        }

        public final String getNonce() {
            return this.nonce;
        }

        public final String getError() {
            return this.error;
        }
    }
}
