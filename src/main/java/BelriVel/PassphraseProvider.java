package BelriVel;

public interface PassphraseProvider {
    /** Puts the passphrase of the key into passphrase[0]. */
    void getPassphrase(String preferences, String key, String userId, String[] passphrase);
}
