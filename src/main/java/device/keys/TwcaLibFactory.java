/*
 * A shared singleton that serves two roles: it supplies a newly loaded TwcaLibHolder, and it acts
 * as the CMS finder of the signature encryption algorithm. Each get() builds a separate holder and
 * library instance.
 */
package device.keys;

import com.welnotix.TWCANamingMembers;

import inject.Supplier;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;

public final class TwcaLibFactory implements Supplier, CMSSignatureEncryptionAlgorithmFinder {
   public static final TwcaLibFactory instance = new TwcaLibFactory();

   @Override
   public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier identifier) {
      // Ignores the requested identifier and always reports RSA encryption with NULL parameters.
      return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
   }

   @Override
   public Object get() {
      TwcaLibHolder holder = new TwcaLibHolder();
      TWCANamingMembers members = new TWCANamingMembers();
      holder.lib = members;
      // load runs after the holder already references members; if load throws, no holder is
      // returned.
      members.load();
      return holder;
   }
}
