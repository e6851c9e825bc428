/*
 * Chooses the backend origin by probing candidate servers in order for a config document, and
 * keeps the winner and its config in volatile static fields. Candidates are the built-in origins
 * followed by those the last successful config advertised and saved to preferences. The winning
 * result is reused until a forced refresh. getServerList also defines the origins that
 * EncryptedCookieStore treats as sharing one session cookie.
 */
package vip.ifishnow.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerSelector {
   public static final ServerSelector instance = new ServerSelector();
   /**
    * Config from the last successful probe, or null if none has succeeded in this process.
    */
   private static volatile JSONObject cachedConfig;
   /**
    * Empty until selectServer has picked or fallen back to a server.
    */
   private static volatile String currentServer = "";

   private ServerSelector() {
   }

   // default-argument bridge: bit 0 of mask means forceRefresh was omitted
   public static String selectServer$default(ServerSelector selector, boolean forceRefresh, int mask, Object unused) {
      return selector.selectServer((mask & 1) != 0 ? false : forceRefresh);
   }

   public final List getServerList() {
      ArrayList<String> servers = new ArrayList<>();
      // built-in servers, comma separated
      String builtIn = "https://app-server.example";
      List<String> configured = StringsKt.split(builtIn, new char[]{','}, false, 0);
      List<String> normalized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(configured, 10));
      Iterator<String> iterator = configured.iterator();

      while(iterator.hasNext()) {
         String entry = iterator.next();
         normalized.add(StringsKt.trimEnd(StringsKt.trim(entry).toString(), '/'));
      }

      List<String> nonEmpty = new ArrayList<>();
      Iterator<String> normalizedIterator = normalized.iterator();

      while(normalizedIterator.hasNext()) {
         String entry = normalizedIterator.next();
         if (entry.length() > 0) {
            nonEmpty.add(entry);
         }
      }

      iterator = nonEmpty.iterator();

      while(iterator.hasNext()) {
         String entry = iterator.next();
         if (!servers.contains(entry)) {
            servers.add(entry);
         }
      }

      // Malformed saved JSON stops the merge but keeps the entries gathered so far.
      try {
         String saved = ApiClient.INSTANCE.getPreferences().getString("servers", null);
         if (saved != null) {
            JSONArray array = new JSONArray(saved);
            int length = array.length();

            for(int i = 0; i < length; ++i) {
               String entry = array.getString(i);
               String server = StringsKt.trimEnd(StringsKt.trim(entry).toString(), '/');
               if (server.length() > 0 && !servers.contains(server)) {
                  servers.add(server);
               }
            }
         }
      } catch (Exception e) {
      }

      return servers;
   }

   public final JSONObject getCachedConfig() {
      return cachedConfig;
   }

   public final String getCurrentServer() {
      return currentServer;
   }

   /**
    * The cached answer is used only when both a server and a config are held.
    */
   public final synchronized String selectServer(boolean forceRefresh) {
      if (!forceRefresh && currentServer.length() > 0 && cachedConfig != null) {
         return currentServer;
      }

      // the first server that serves a config wins
      Iterator iterator = this.getServerList().iterator();

      while(iterator.hasNext()) {
         String server = (String)iterator.next();
         ApiClient client = ApiClient.INSTANCE;
         // 5000 is passed to ApiClient as the timeout for each probe, so an unreachable list is
         // tried one server after another.
         JSONObject config = client.getJsonObject(server + "/app/config.json", 5000);
         if (config == null) {
            continue;
         }

         currentServer = server;
         cachedConfig = config;
         // Remembers the winner as a fallback for later launches where every probe fails.
         SharedPreferences.Editor editor = client.getPreferences().edit().putString("winner", server);
         JSONArray advertised = config.optJSONArray("servers");
         if (advertised != null) {
            JSONArray cleaned = new JSONArray();
            int length = advertised.length();

            for(int i = 0; i < length; ++i) {
               String entry = advertised.optString(i);
               String trimmed = StringsKt.trimEnd(StringsKt.trim(entry).toString(), '/');
               if (trimmed.length() > 0) {
                  cleaned.put(trimmed);
               }
            }

            // Replaces the saved list only when the config has a "servers" array. Otherwise the
            // previous saved list is kept.
            editor.putString("servers", cleaned.toString());
         }

         editor.apply();
         return server;
      }

      // When every probe fails, an already chosen server is kept along with any older config.
      // Otherwise the saved winner is used, then the first candidate, then "".
      if (currentServer.length() == 0) {
         String winner = ApiClient.INSTANCE.getPreferences().getString("winner", null);
         if (winner == null) {
            winner = (String)CollectionsKt.firstOrNull(this.getServerList());
            if (winner == null) {
               winner = "";
            }
         }

         currentServer = winner;
      }

      return currentServer;
   }
}
