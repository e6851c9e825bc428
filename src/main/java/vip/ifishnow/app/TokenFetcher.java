/*
 * Requests the Firebase Messaging registration token and passes it to a caller's callback once the
 * task succeeds. The success listener wraps the callback and asserts that the token is non-null
 * before invoking it.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class TokenFetcher {
    public static final TokenFetcher INSTANCE = new TokenFetcher();

    private TokenFetcher() {
    }

    private static final Unit invokeCallback(Function1 callback, String token) {
        Intrinsics.checkNotNull(token);
        callback.invoke(token);
        return Unit.INSTANCE;
    }

    private static final void dispatch(Function1 callback, Object value) {
        callback.invoke(value);
    }

    /**
     * If starting the request throws, the exception is swallowed. No failure listener is attached,
     * so the callback runs only on success and may never run at all.
     */
    public final void fetchToken(Function1 cb) {
        Intrinsics.checkNotNullParameter(cb, "cb");
        try {
            Task task = FirebaseMessaging.getInstance().getToken();
            Function1 listener = (token) -> {
                return invokeCallback(cb, (String) token);
            };
            task.addOnSuccessListener((value) -> {
                dispatch(listener, value);
            });
        } catch (Exception e) {
        }
    }
}
