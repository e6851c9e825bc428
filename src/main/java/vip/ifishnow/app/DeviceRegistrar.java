package vip.ifishnow.app;

import A.m_2;

import android.content.Context;

import m.s_2;

import org.json.JSONObject;

public final class DeviceRegistrar {
    public static final DeviceRegistrar INSTANCE = new DeviceRegistrar();

    private DeviceRegistrar() {
    }

    private static final void postDeviceInfo(String token) {
        try {
            ApiClient apiClient = ApiClient.instance;
            JSONObject put = new JSONObject().put("install_id", ApiClient.getInstallId(apiClient, null, 1, null)).put("token", token).put("platform", "android").put("version", "2.0.4");
            ServerSelector serverSelector = ServerSelector.instance;
            CharSequence server = serverSelector.getCurrentServer();
            // When the current server is empty, a new one is selected before the URL is built.
            String url = String.valueOf(server.length() == 0 ? ServerSelector.selectServer(serverSelector, false, 1, null) : server) + "/app/device";
            m_2.b(put);
            apiClient.postJson(url, put);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static final s_2 onTokenReceived(String it) {
        m_2.e(it, "it");
        INSTANCE.register(it);
        return s_2.a;
    }

    /**
     * Posts on a new thread so the network call never runs on the caller's thread. Failures end
     * that thread.
     */
    public final void register(String token) {
        m_2.e(token, "token");
        new Thread(() -> postDeviceInfo(token)).start();
    }

    public final void initialize(Context context) {
        m_2.e(context, "ctx");
        // Registration happens only if a token arrives, because TokenFetcher drops failures.
        TokenFetcher.INSTANCE.fetchToken(given -> onTokenReceived((String) given));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
