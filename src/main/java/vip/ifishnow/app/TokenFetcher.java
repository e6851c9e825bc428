package vip.ifishnow.app;

import A.m_2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import m.s_2;

import z.l_2;

public final class TokenFetcher {
    public static final TokenFetcher INSTANCE = new TokenFetcher();

    private TokenFetcher() {
    }

    private static final s_2 invokeCallback(l_2 callback, String token) {
        m_2.b(token);
        callback.invoke(token);
        return s_2.a;
    }

    private static final void dispatch(l_2 callback, Object value) {
        callback.invoke(value);
    }

    /**
     * Calls cb later, and only when the token task succeeds. A failed task or an exception here
     * means cb is never called.
     */
    public final void fetchToken(l_2 cb) {
        m_2.e(cb, "cb");
        try {
            Task task = FirebaseMessaging.getInstance().getToken();
            l_2 listener = (token) -> {
                return invokeCallback(cb, (String) token);
            };
            // Only success is handled, with no listener for failure.
            task.addOnSuccessListener((value) -> {
                dispatch(listener, value);
            });
        } catch (Exception e) {
        }
    }
}
