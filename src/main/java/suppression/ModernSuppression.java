/*
 * Hands out a random source backed by the platform's thread-local generator when the SDK level is
 * 34 or higher, or unknown. Otherwise it uses the parent's choice.
 */
package suppression;

import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class ModernSuppression extends LegacySuppression {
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
}
