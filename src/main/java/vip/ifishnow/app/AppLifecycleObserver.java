package vip.ifishnow.app;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Iterator;
import java.util.LinkedHashSet;

// puts the stored session cookie into the WebView while the app is in the foreground and removes it when it leaves
public final class AppLifecycleObserver implements DefaultLifecycleObserver {
   AppLifecycleObserver() {
   }

   @Override
   public void onStart(LifecycleOwner owner) {
      LinkedHashSet origins = new LinkedHashSet(ServerSelector.instance.getServerList());
      origins.addAll(EncryptedCookieStore.instance.getCookieOrigins());
      Iterator iterator = origins.iterator();

      while(iterator.hasNext()) {
         EncryptedCookieStore.instance.syncCookie((String)iterator.next());
      }

   }

   @Override
   public void onStop(LifecycleOwner owner) {
      EncryptedCookieStore.instance.clearAllCookies();
   }
}
