/*
 * Derives keys from the secret returned by TwcaLibHolder.getNamingM2 and uses them to encrypt
 * strings into Base64 without line breaks. create sets the device-independent encKey and
 * fallbackIdV1 at once. The version 1 and version 2 feature keys are filled lazily by
 * initDeviceKey, which either restores a stored seed from shared preferences through
 * DeviceKeyStore or builds a new seed, then derives the key from that seed. The encrypt methods
 * call initDeviceKey first whenever that version's feature is still null. A null value returns the
 * Base64 key id for that version instead of ciphertext.
 */
package device.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.security.DeviceKeyStore;

import text.FormatUtils;

import logging.Logger2;
import logging.LoggerFactory;

import failures.ErrorReporter;

import crypto.CryptoException;
import crypto.CryptoUtils;

import java.util.UUID;

public final class DeviceFeatureKeyProvider implements CertKeyHolder {
   public static final Logger2 logger = LoggerFactory.getLogger(DeviceFeatureKeyProvider.class);

   /**
    * Base64 of featureV1, returned by encryptWithDeviceFeature(1, null).
    */
   public String idV1;

   /**
    * Base64 of featureV2, returned by encryptWithDeviceFeature(2, null).
    */
   public String idV2;
   /**
    * Returned by encryptWithKey(null).
    */
   public String fallbackIdV1;

   /**
    * Key derived from the version 1 seed; it stays null until initDeviceKey(1) runs.
    */
   public byte[] featureV1;

   public byte[] featureV2;

   /**
    * Device-independent key used by encryptWithKey, set once in create.
    */
   public byte[] encKey;

   public TwcaLibHolder twcaLib;

   public Context context;

   /**
    * Builds the provider for a context: encKey (the key for passwords not bound to the device) and
    * fallbackIdV1 (the key password of certs without a password) are derived from the TWCA
    * library's secret; the device feature keys are made on first use.
    */
   public static DeviceFeatureKeyProvider create(Context context, TwcaLibHolder twcaLib) {
      DeviceFeatureKeyProvider provider = new DeviceFeatureKeyProvider();
      provider.context = context;
      provider.twcaLib = twcaLib;
      try {
         // Both values come only from the library secret and a fixed label, with no device data in
         // them.
         provider.encKey = CryptoUtils.deriveKey(twcaLib.getNamingM2(), "TwidKeyProvider.encKey");
         provider.fallbackIdV1 = Base64.encodeToString(CryptoUtils.deriveKey(twcaLib.getNamingM2(), "TwidKeyProvider.defaultId"), Base64.NO_WRAP);
      } catch (CryptoException e) {
         ErrorReporter.rethrowUnchecked(e);
      }
      return provider;
   }

   // The method name is assembled at runtime and invoked reflectively.
   public static void saveDeviceFeature(SharedPreferences.Editor editor, String value) {
      try {
         String methodName = new String(new char[]{'p', 'u', 't', 'S', 't', 'r', 'i', 'n', 'g'});
         editor.getClass().getMethod(methodName, String.class, String.class).invoke(editor, "deviceFeatureV23", value);
         editor.apply();
      } catch (Exception e) {
         throw new SecurityException("save sharePreferences error.");
      }
   }

   /**
    * Returns the raw key bytes for version 1 or 2 and creates them on first use; any other version
    * throws SecurityException.
    */
   public final byte[] getDeviceFeatureBytes(int version) {
      if (version != 1) {
         if (version == 2) {
            if (this.featureV2 == null) {
               this.initDeviceKey(version);
            }

            return this.featureV2;
         } else {
            throw new SecurityException(FormatUtils.concat(version, "invalid deviceFeature version: "));
         }
      } else {
         if (this.featureV1 == null) {
            this.initDeviceKey(version);
         }

         return this.featureV1;
      }
   }

   /**
    * For example, encryptWithDeviceFeature(2, null) returns idV2 and encrypts nothing, while a
    * non-null value is encrypted with featureV2 and then Base64-encoded.
    */
   public final String encryptWithDeviceFeature(int version, String value) {
      if (version != 1) {
         if (version == 2) {
            if (this.featureV2 == null) {
               this.initDeviceKey(version);
            }

            if (value == null) {
               return this.idV2;
            } else {
               try {
                  return Base64.encodeToString(CryptoUtils.encrypt(value, this.featureV2), Base64.NO_WRAP);
               } catch (CryptoException e) {
                  ErrorReporter.rethrowUnchecked(e);
                  // throw null lets the branch end without a return value; if it is ever reached,
                  // it throws NullPointerException.
                  throw null;
               }
            }
         } else {
            throw new SecurityException(FormatUtils.concat(version, "invalid deviceFeature version: "));
         }
      } else {
         if (this.featureV1 == null) {
            this.initDeviceKey(version);
         }

         if (value == null) {
            return this.idV1;
         } else {
            try {
               return Base64.encodeToString(CryptoUtils.encrypt(value, this.featureV1), Base64.NO_WRAP);
            } catch (CryptoException e) {
               ErrorReporter.rethrowUnchecked(e);
               throw null;
            }
         }
      }
   }

   /**
    * Works like encryptWithDeviceFeature but uses the device-independent encKey, and a null value
    * gives fallbackIdV1.
    */
   public final String encryptWithKey(String value) {
      if (value == null) {
         return this.fallbackIdV1;
      } else {
         try {
            return Base64.encodeToString(CryptoUtils.encrypt(value, this.encKey), Base64.NO_WRAP);
         } catch (CryptoException e) {
            ErrorReporter.rethrowUnchecked(e);
            throw null;
         }
      }
   }

   // Returns true when the device feature had to be built anew instead of being restored.
   public final boolean initDeviceKey(int version) {
      // Version 1 and version 2 use separate preference keys in one private preferences file, and
      // the seed text is gathered in builder.
      logger.debug(version, "initDeviceKey. version: {}");
      StringBuilder builder = new StringBuilder();
      Context context = this.context;
      boolean failed = false;
      SharedPreferences sharedPreferences = context.getSharedPreferences("com.welnotix.twid.crypto.TwidKeyProviderImpl", Context.MODE_PRIVATE);
      TwcaLibHolder twcaLib = this.twcaLib;
      // regenerate starts as true, so a missing stored entry leads to a fresh seed.
      boolean regenerate = true;
      if (version == 1) {
         if (sharedPreferences.contains("deviceFeatureV1")) {
            String encString = sharedPreferences.getString("deviceFeatureV1", null);
            try {
               String decString = DeviceKeyStore.getInstance().decryptByLegacyDeviceKey(context, encString);
               // A decrypted seed is accepted only if it ends with the library secret, which every
               // seed built below appends last.
               if (decString == null || !decString.endsWith(twcaLib.getNamingM2())) {
                  throw new Exception("decString not valid.");
               }
               builder.append(decString);
            } catch (Exception e) {
               logger.warn("", e);
               failed = true;
            }
            // A valid stored seed skips regeneration. A seed that fails to decrypt or is invalid
            // is never appended, so regeneration starts from an empty builder.
            regenerate = failed;
         }

         if (regenerate) {
            String deviceId;
            // The telephony device id is used only below Android 10 (Q) and only on devices that
            // have telephony; from Q on it is left out.
            if (context.getPackageManager().hasSystemFeature("android.hardware.telephony") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
               deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } else {
               deviceId = null;
            }

            if (deviceId != null) {
               builder.append(deviceId);
            }

            String serial = Build.SERIAL;
            if (serial != null) {
               builder.append(serial);
            }

            // The version 1 seed is device id, then serial, then secret. It is never saved, so it
            // is rebuilt from hardware data on every run that has no valid stored V1 seed.
            builder.append(twcaLib.getNamingM2());
         }

         try {
            // The key is deriveKey(secret, seed) and idV1 is its Base64; this runs for both the
            // restored seed and the rebuilt one.
            byte[] feature = this.featureV1 = CryptoUtils.deriveKey(twcaLib.getNamingM2(), builder.toString());
            this.idV1 = Base64.encodeToString(feature, Base64.NO_WRAP);
         } catch (CryptoException e) {
            ErrorReporter.rethrowUnchecked(e);
            throw null;
         }
      } else {
         if (version != 2) {
            throw new SecurityException(FormatUtils.concat(version, "invalid deviceFeature version: "));
         }

         // V23 is read first, and V2 is read only when no V23 entry exists at all.
         if (sharedPreferences.contains("deviceFeatureV23")) {
            String encString = sharedPreferences.getString("deviceFeatureV23", null);
            try {
               logger.debug(encString, "dec encStringV3: {}");
               String decString = DeviceKeyStore.getInstance().decryptByDeviceKey(context, encString);
               if (decString == null || !decString.endsWith(twcaLib.getNamingM2())) {
                  throw new Exception("decString not valid.");
               }
               builder.append(decString);
            } catch (Exception e) {
               logger.warn("", e);
               failed = true;
            }
            // A V23 entry that fails does not fall back to V2; it leads to a fresh random seed
            // that overwrites V23.
            regenerate = failed;
         } else if (sharedPreferences.contains("deviceFeatureV2")) {
            String encString = sharedPreferences.getString("deviceFeatureV2", null);
            try {
               logger.debug(encString, "dec encStringV2: {}");
               // V2 entries use the legacy device key and are re-encrypted under V23 with the
               // current device key; the V2 entry itself is not removed.
               String decString = DeviceKeyStore.getInstance().decryptByLegacyDeviceKey(context, encString);
               if (decString == null || !decString.endsWith(twcaLib.getNamingM2())) {
                  throw new Exception("decString not valid.");
               }
               builder.append(decString);
               // Migrate the stored value to the device key format.
               String migrated = DeviceKeyStore.getInstance().encryptByDeviceKey(context, decString);
               saveDeviceFeature(sharedPreferences.edit(), migrated);
            } catch (Exception e) {
               logger.warn("", e);
               // A seed already restored is kept when only its rewrite into V23 fails; V2 is read
               // again on the next run.
               failed = builder.length() == 0;
            }
            regenerate = failed;
         }

         if (regenerate) {
            // A fresh version 2 seed is a random UUID followed by the secret, so it cannot be
            // rebuilt and must be saved. If saving fails, SecurityException is thrown before
            // featureV2 is set.
            builder.append(UUID.randomUUID());
            builder.append(twcaLib.getNamingM2());
            try {
               String encString = DeviceKeyStore.getInstance().encryptByDeviceKey(context, builder.toString());
               saveDeviceFeature(sharedPreferences.edit(), encString);
            } catch (Exception e) {
               logger.warn("", e);
               throw new SecurityException();
            }
         }

         try {
            // featureV2 and idV2 come from the final seed in the same way as for version 1.
            byte[] feature = this.featureV2 = CryptoUtils.deriveKey(twcaLib.getNamingM2(), builder.toString());
            this.idV2 = Base64.encodeToString(feature, Base64.NO_WRAP);
         } catch (CryptoException e) {
            ErrorReporter.rethrowUnchecked(e);
            throw null;
         }
      }

      // true means a new seed was built rather than restored.
      return regenerate;
   }
}
