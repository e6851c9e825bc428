package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import kotlin.Unit;

import org.json.JSONObject;

public final class DeviceRegistrar {
    public static final DeviceRegistrar INSTANCE = new DeviceRegistrar();

    private DeviceRegistrar() {
    }

    private static final void postDeviceInfo(String token) {
        try {
            ApiClient apiClient = ApiClient.INSTANCE;
            JSONObject info = new JSONObject().put("install_id", apiClient.getInstallId(apiClient.getApp())).put("token", token).put("platform", "android").put("version", "2.0.4");
            ServerSelector serverSelector = ServerSelector.instance;
            CharSequence server = serverSelector.getCurrentServer();
            // When the current server is empty, a new one is selected before the URL is built.
            String url = String.valueOf(server.length() == 0 ? ServerSelector.selectServer$default(serverSelector, false, 1, null) : server) + "/app/device";
            Intrinsics.checkNotNull(info);
            apiClient.postJson(url, info);
        } catch (Throwable th) {
            // dropped: rethrown here it would end the whole app, not only this thread
        }
    }

    private static final Unit onTokenReceived(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        INSTANCE.register(it);
        return Unit.INSTANCE;
    }

    /**
     * Posts on a new thread so the network call never runs on the caller's thread. Failures end
     * that thread quietly.
     */
    public final void register(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        new Thread(() -> postDeviceInfo(token)).start();
    }

    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Registration happens only if a token arrives, because TokenFetcher drops failures.
        TokenFetcher.INSTANCE.fetchToken(given -> onTokenReceived((String) given));
    }
}
