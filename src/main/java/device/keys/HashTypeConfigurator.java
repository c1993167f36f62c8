/*
 * Sets the native library's hash type to 1, which CipherParams lists as SHA-256, and turns any
 * non-zero status into a CryptoException that carries that status. twcaLib must be set before
 * applyHashType is called.
 */
package device.keys;

import com.welnotix.crypto.twcalib;

import logging.Logger2;
import logging.LoggerFactory;

import crypto.CryptoException;

public final class HashTypeConfigurator implements HashConfigurator {
   public static final Logger2 logger = LoggerFactory.getLogger(HashTypeConfigurator.class);

   public twcalib twcaLib;

   public final void applyHashType() throws CryptoException {
      int result = this.twcaLib.setHashType(1);
      if (result != 0) {
         throw new CryptoException("twca lib setHashType 失敗", result);
      }
   }
}
