/*
 * Adds a suppressed exception with the direct Throwable call when the Android SDK level is 19 or
 * higher, or when not running on Android. Otherwise it falls back to the reflective path in the
 * parent. The SDK level is read once, by reflection, when SdkVersion is first used.
 */
package suppression;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

public abstract class LegacySuppression extends ReflectiveSuppression {
   // ModernSuppression checks its level through this one too
   final boolean isSdkAtLeast(int atLeast) {
      Integer sdkInt = SdkVersion.INSTANCE.getValue();
      // An unknown level passes every check. For example, level 18 fails isSdkAtLeast(19), while a
      // null level passes it.
      return sdkInt == null || sdkInt >= atLeast;
   }

   @Override
   public void suppress(Throwable cause, Throwable exception) {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      if (this.isSdkAtLeast(19)) {
         cause.addSuppressed(exception);
      } else {
         super.suppress(cause, exception);
      }
   }

   // Android SDK level, or null when not running on Android
   private static final class SdkVersion {
      public static final SdkVersion INSTANCE;
      private static final Integer value;

      private SdkVersion() {
      }

      public final Integer getValue() {
         return value;
      }

      static {
         INSTANCE = new SdkVersion();

         Integer sdkInt;
         try {
            // Looked up by name so the class also loads off Android. Any failure, such as the
            // class not existing, leaves the level unknown.
            Class versionClass = Class.forName("android.os.Build$VERSION");
            Field sdkIntField = versionClass.getField("SDK_INT");
            Object rawValue = sdkIntField.get(null);
            sdkInt = rawValue instanceof Integer ? (Integer)rawValue : null;
         } catch (Throwable e) {
            sdkInt = null;
         }

         // Readings of zero or below are also treated as unknown.
         value = sdkInt != null && sdkInt > 0 ? sdkInt : null;
      }
   }
}
