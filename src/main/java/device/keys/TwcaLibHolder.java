/*
 * Wraps the loaded library; getNamingM2 returns its M2 value and throws IllegalStateException
 * while lib is unset.
 */
package device.keys;

import com.welnotix.TWCANamingMembers;

public final class TwcaLibHolder {
   public TWCANamingMembers lib;

   public final String getNamingM2() {
      TWCANamingMembers lib = this.lib;
      if (lib != null) {
         return lib.getM2();
      } else {
         throw new IllegalStateException("lib 未初始化");
      }
   }
}
