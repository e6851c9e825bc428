/*
 * Stores per-origin session cookie values, a token and a user name in private SharedPreferences,
 * encrypted with an AES-GCM key held in the Android Keystore, and mirrors the cookies into the
 * WebView CookieManager. All cookie values live in one JSON object that maps origin to value. That
 * object is stored under a single preference name and cached in memory as its decrypted text.
 * putCookie and removeCookie rewrite the whole object through writeEncryptedPref, which drops that
 * cache. handleSetCookieHeader takes a server's Set-Cookie header, stores or deletes the value,
 * then pushes it to or clears it from the WebView. A once-registered process lifecycle observer
 * syncs cookies into the WebView on foreground and clears them on background.
 */
package vip.ifishnow.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptedCookieStore {
   public static final EncryptedCookieStore instance = new EncryptedCookieStore();
   /**
    * Decrypted JSON text of the cookie map, or null until the first read and after each write.
    * Keeping text rather than a JSONObject lets every getCookieJson call parse a fresh object that
    * its caller can mutate.
    */
   private static volatile String cachedJson;
   /**
    * Guards registerLifecycleObserver so that only one observer is added per process.
    */
   private static boolean observerRegistered;

   private EncryptedCookieStore() {
   }

   /**
    * A missing preference or a failed decryption makes readEncryptedPref return null, so the map
    * starts as "{}". Unparsable text yields an empty object but stays cached.
    */
   private final synchronized JSONObject getCookieJson() {
      JSONObject json;
      try {
         String cached = cachedJson;
         if (cached == null) {
            cached = this.readEncryptedPref("c");
            if (cached == null) {
               cached = "{}";
            }

            cachedJson = cached;
         }

         json = new JSONObject(cached);
      } catch (Exception e) {
         json = new JSONObject();
      }

      return json;
   }

   /**
    * Expects the Base64 of a 12-byte IV followed by ciphertext with a 128-bit tag. Any failure
    * returns null, which callers treat as no stored value: bad Base64, a regenerated key, altered
    * bytes, or input shorter than the IV.
    */
   private final String decrypt(String encoded) {
      String result;
      try {
         byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // the first 12 bytes hold the GCM IV
         cipher.init(Cipher.DECRYPT_MODE, this.getOrCreateKey(), new GCMParameterSpec(128, data, 0, 12));
         byte[] plain = cipher.doFinal(data, 12, data.length - 12);
         result = new String(plain, StandardCharsets.UTF_8);
      } catch (Throwable e) {
         result = null;
      }

      return result;
   }

   /**
    * Initialising without parameters lets the Keystore provider choose a fresh IV for each call,
    * read back through getIV, so identical values never encrypt to identical output.
    */
   private final String encrypt(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, this.getOrCreateKey());
      byte[] iv = cipher.getIV();
      byte[] plain = value.getBytes(StandardCharsets.UTF_8);
      byte[] sealed = cipher.doFinal(plain);
      // stored as IV followed by ciphertext
      return Base64.encodeToString(ArraysKt.plus(iv, sealed), Base64.NO_WRAP);
   }

   /**
    * Reads the preference file through ApiClient's application object, so ApiClient must be
    * initialised before any read or write here.
    */
   private final SharedPreferences getPrefs() {
      return ApiClient.INSTANCE.getApp().getSharedPreferences("ifn_secure", Context.MODE_PRIVATE);
   }

   /**
    * Opens the Keystore on every call and reuses the key under the fixed alias, or else generates
    * a 256-bit AES key limited to GCM without padding. If the key is ever recreated, earlier
    * stored values no longer decrypt and read as null.
    */
   private final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      Key existing = keyStore.getKey("ifn_secure_v1", null);
      SecretKey key = existing instanceof SecretKey ? (SecretKey)existing : null;
      if (key != null) {
         return key;
      } else {
         KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder("ifn_secure_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build();
         generator.init(spec);
         return generator.generateKey();
      }
   }

   /**
    * Overwrites the cookie with an empty value and an expiry in the past so the WebView drops it,
    * then flushes to persistent storage. The encrypted map is left unchanged, and errors such as
    * an unavailable WebView are ignored.
    */
   public final void clearCookies(String origin) {
      try {
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setCookie(origin, "ifn_s=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
         cookieManager.flush();
      } catch (Throwable e) {
      }

   }

   public final void clearAllCookies() {
      // The union of stored origins and known servers, deduplicated and in order, so cookies under
      // either kind of origin are expired.
      LinkedHashSet origins = new LinkedHashSet(this.getCookieOrigins());
      origins.addAll(ServerSelector.instance.getServerList());
      Iterator iterator = origins.iterator();

      while(iterator.hasNext()) {
         String origin = (String)iterator.next();
         this.clearCookies(origin);
      }

   }

   public final void clearToken() {
      // A null value makes writeEncryptedPref remove the preference.
      this.writeEncryptedPref("p", null);
   }

   public final String getCookieValue(String origin) {
      JSONObject json = this.getCookieJson();
      String value = json.optString(origin, "");
      if (value.length() > 0) {
         return value;
      } else {
         ServerSelector selector = ServerSelector.instance;
         if (!StringsKt.startsWith(origin, "https://", true) || !selector.getServerList().contains(origin)) {
            return "";
         } else {
            // a known https server may reuse the cookie stored for any other known server
            Iterator iterator = selector.getServerList().iterator();

            while(iterator.hasNext()) {
               String other = json.optString((String)iterator.next(), "");
               if (other.length() > 0) {
                  return other;
               }
            }

            return "";
         }
      }
   }

   /**
    * Exact lookup only, without the shared-server fallback, so migration can tell whether this
    * origin has its own entry.
    */
   public final String getStoredCookie(String origin) {
      return this.getCookieJson().optString(origin, "");
   }

   public final void removeCookie(String origin) {
      JSONObject json = this.getCookieJson();
      json.remove(origin);
      String serialized = null;
      // A map emptied by the removal is written as null, which deletes the preference instead of
      // storing "{}".
      if (json.length() != 0) {
         serialized = json.toString();
      }

      this.writeEncryptedPref("c", serialized);
   }

   /**
    * Synchronized on the instance, the same monitor used by getCookieJson and writeEncryptedPref.
    */
   public final synchronized String readEncryptedPref(String name) {
      String stored = this.getPrefs().getString(name, null);
      String plain;
      if (stored != null) {
         plain = instance.decrypt(stored);
      } else {
         plain = null;
      }

      return plain;
   }

   public final String getToken() {
      String token = this.readEncryptedPref("p");
      if (token == null) {
         token = "";
      }

      return token;
   }

   public final String getUser() {
      String user = this.readEncryptedPref("u");
      if (user == null) {
         user = "";
      }

      return user;
   }

   /**
    * One-time migration of plain-text state. For each known server that has no stored entry of its
    * own, the ifn_s value ApiClient reports is copied into the encrypted map and synced. A plain
    * "user" preference is moved to the encrypted one when that one is empty.
    */
   public final void migrateLegacyCookies() {
      SharedPreferences preferences = ApiClient.INSTANCE.getPreferences();
      if (!preferences.getBoolean("sec_migrated", false)) {
         try {
            ServerSelector selector = ServerSelector.instance;
            Iterator iterator = selector.getServerList().iterator();

            while(iterator.hasNext()) {
               String server = (String)iterator.next();
               String legacy = ApiClient.INSTANCE.getCookie(server, "ifn_s");
               if (legacy.length() > 0 && this.getStoredCookie(server).length() == 0) {
                  this.putCookie(server, legacy);
                  this.syncCookie(server);
               }
            }

            String user = preferences.getString("user", null);
            if (user != null && user.length() > 0 && instance.getUser().length() == 0) {
               instance.setUser(user);
            }
         } catch (Throwable e) {
         }

         // Set even when the copy loop threw, so a failing migration is not retried on the next
         // launch.
         preferences.edit().remove("user").putBoolean("sec_migrated", true).apply();
      }

      // Runs on every call and removes a plain user name written after migration finished.
      if (preferences.contains("user")) {
         preferences.edit().remove("user").apply();
      }

   }

   /**
    * Origins come in the map's key iteration order and are read from a fresh parse, so later
    * writes do not change the returned list.
    */
   public final List getCookieOrigins() {
      Iterator<String> keys = this.getCookieJson().keys();
      return SequencesKt.toList(SequencesKt.asSequence(keys));
   }

   /**
    * A null or empty value removes the entry. If encryption fails, nothing is written and the
    * previous stored value remains. Because SharedPreferences apply updates its in-memory copy at
    * once, the next read sees the change before the disk write finishes.
    */
   public final synchronized void writeEncryptedPref(String name, String value) {
      // the cookie map is cached in memory; drop the cache when it is rewritten
      if ("c".equals(name)) {
         cachedJson = null;
      }

      try {
         SharedPreferences.Editor editor;
         if (value == null || value.length() == 0) {
            editor = this.getPrefs().edit().remove(name);
         } else {
            editor = this.getPrefs().edit().putString(name, this.encrypt(value));
         }

         editor.apply();
      } catch (Throwable e) {
      }

   }

   public final void syncCookie(String origin) {
      String value = this.getCookieValue(origin);
      // With no value, any cookie already in the WebView for this origin is left as it is.
      if (value.length() == 0) {
         return;
      }

      try {
         CookieManager cookieManager = CookieManager.getInstance();
         // HttpOnly is always set. Secure is added only for origins starting with lowercase
         // "https".
         cookieManager.setCookie(origin, !StringsKt.startsWith(origin, "https", false) ? "ifn_s=" + value + "; Path=/; HttpOnly" : "ifn_s=" + value + "; Path=/; Secure; HttpOnly");
      } catch (Throwable e) {
      }

   }

   /**
    * Rewrites and re-encrypts the whole map on every call. A duplicate origin replaces the earlier
    * value.
    */
   public final void putCookie(String origin, String value) throws JSONException {
      JSONObject json = this.getCookieJson();
      json.put(origin, value);
      this.writeEncryptedPref("c", json.toString());
   }

   public final void setToken(String token) {
      this.writeEncryptedPref("p", token);
   }

   public final void setUser(String user) {
      this.writeEncryptedPref("u", user);
   }

   /**
    * Returns false when the header does not set ifn_s and true when it was handled. Example:
    * "ifn_s=abc; Path=/; Max-Age=3600" stores "abc" for the origin and syncs it, while "ifn_s=;
    * Max-Age=0" removes it. Expires is not read.
    */
   public final boolean handleSetCookieHeader(String origin, String header) throws JSONException {
      List<String> parts = StringsKt.split(header, new char[]{';'}, false, 0);
      List<String> attributes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
      Iterator<String> partIterator = parts.iterator();

      while(partIterator.hasNext()) {
         attributes.add(StringsKt.trim(partIterator.next()).toString());
      }

      String first = CollectionsKt.firstOrNull(attributes);
      if (first == null) {
         return false;
      }

      Long maxAge = null;
      if (!StringsKt.startsWith(first, "ifn_s=", false)) {
         return false;
      }

      // Drops the six characters of "ifn_s=". The value is kept exactly as sent.
      String value = first.substring(6);
      Iterator<String> iterator = attributes.iterator();

      String maxAgeAttribute;
      while(true) {
         if (!iterator.hasNext()) {
            maxAgeAttribute = null;
            break;
         }

         maxAgeAttribute = iterator.next();
         // Matched without regard to case, and the first Max-Age attribute wins. A non-numeric
         // value leaves maxAge null, which counts as no Max-Age.
         if (StringsKt.startsWith(maxAgeAttribute, "Max-Age=", true)) {
            break;
         }
      }

      if (maxAgeAttribute != null) {
         String rawMaxAge = StringsKt.substringAfter(maxAgeAttribute, '=', maxAgeAttribute);
         if (rawMaxAge != null) {
            String trimmed = StringsKt.trim(rawMaxAge).toString();
            if (trimmed != null) {
               maxAge = StringsKt.toLongOrNull(trimmed);
            }
         }
      }

      // an empty value or a non-positive Max-Age deletes the cookie
      if (value.length() == 0 || maxAge != null && maxAge <= 0L) {
         this.removeCookie(origin);
         this.clearCookies(origin);
         return true;
      }

      this.putCookie(origin, value);
      this.syncCookie(origin);
      return true;
   }

   /**
    * Adds the observer to the process-wide lifecycle, whose onStart and onStop follow the whole
    * app entering and leaving the foreground.
    */
   public final void registerLifecycleObserver() {
      if (!observerRegistered) {
         observerRegistered = true;
         ProcessLifecycleOwner.Companion.get().getLifecycle().addObserver(new AppLifecycleObserver());
      }

   }
}
