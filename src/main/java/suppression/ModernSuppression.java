package suppression;

import java.lang.reflect.Field;

import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class ModernSuppression extends LegacySuppression {
   private final boolean isSdkAtLeast(int atLeast) {
      Integer sdkInt = SdkVersion.INSTANCE.getValue();
      return sdkInt == null || sdkInt >= atLeast;
   }

   @Override
   public Random newStrategy() {
      Random strategy;
      if (this.isSdkAtLeast(34)) {
         strategy = new PlatformThreadLocalRandom();
      } else {
         strategy = super.newStrategy();
      }

      return strategy;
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
            Class versionClass = Class.forName("android.os.Build$VERSION");
            Field sdkIntField = versionClass.getField("SDK_INT");
            Object rawValue = sdkIntField.get(null);
            sdkInt = rawValue instanceof Integer ? (Integer)rawValue : null;
         } catch (Throwable e) {
            sdkInt = null;
         }

         value = sdkInt != null && sdkInt > 0 ? sdkInt : null;
      }
   }
}
