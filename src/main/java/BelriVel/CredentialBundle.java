/*
 * Immutable holder grouping a primary key description with a secondary key entry and a signer key
 * entry, all set once in the constructor.
 */
package BelriVel;

public final class CredentialBundle {
   private final KeyInfo primaryKey;
   private final KeyEntry secondaryKey;
   private final KeyEntry signerKey;

   public CredentialBundle(KeyInfo primaryKey, KeyEntry secondaryKey, KeyEntry signerKey) {
      this.primaryKey = primaryKey;
      this.secondaryKey = secondaryKey;
      this.signerKey = signerKey;
   }

   public KeyEntry getSecondaryKey() {
      return this.secondaryKey;
   }

   public KeyEntry getSignerKey() {
      return this.signerKey;
   }

   public KeyInfo getPrimaryKey() {
      return this.primaryKey;
   }
}
