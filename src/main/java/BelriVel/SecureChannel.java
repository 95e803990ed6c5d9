/*
 * Contract for a keyed cryptographic channel: it is initialised with key material, can be reset or
 * set to an integer mode, and transforms data, checks signatures, wraps and unwraps data, and
 * derives keys from material plus byte inputs or a name.
 */
package BelriVel;

public interface SecureChannel {
   public void init(KeyMaterial keyMaterial) throws CryptoException;

   public void reset();

   public KeyMaterial getKeyMaterial();

   public void setMode(int mode);

   public byte[] processData(byte[] data) throws CryptoException;

   public boolean verifySignature(byte[] data, byte[] signature) throws CryptoException;

   public byte[] wrapData(byte[] data, boolean flag, byte[] extra) throws CryptoException;

   public boolean unwrapData(byte[] data, byte[] expected, boolean flag, byte[] extra) throws CryptoException;

   public byte[] deriveKey(KeyMaterial keyMaterial, int length, byte[] first, byte[] second, byte[] third) throws CryptoException;

   public byte[] deriveNamedKey(KeyMaterial keyMaterial, String name, byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] fifth) throws CryptoException;
}
