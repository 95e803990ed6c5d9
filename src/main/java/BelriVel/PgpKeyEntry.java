/*
 * Holds one keyring entry as a secret key, a public key, or both. It finds the entry by search
 * text in a PgpKeyring loaded from a file or from byte arrays, then copies that entry's keys,
 * state and passphrase into itself. Read accessors go through pickKey, which prefers the secret
 * key when allowed, and return neutral values when both keys are missing. Once setPassphrase sets
 * keyState to 1, the next getSecretKey decrypts the secret key from the public key and records the
 * outcome in keyState. Signing, encryption, certification and verification first refresh both keys
 * and check for the key they need. Secret-key operations take the passphrase from the signer or
 * from the stored user passphrase.
 */
package BelriVel;

import java.util.Vector;

/**
 * A class that holds data for one entry from a PGP keyring file.
 */
public class PgpKeyEntry extends BaseBinary {
    /**
     * Null until resetKeyring runs. Loading and finding then throw ConfigException 508, while
     * lookupKey returns null.
     */
    private PgpKeyring keyRing;
    private PgpKey secretKey;
    private PgpKey publicKey;
    private KeyCallback callback;
    private PassphraseProvider signer;
    /**
     * Reused by describe, which clears it on every call.
     */
    private TextBuilder outputBuffer = new TextBuilder();
    /**
     * Passphrase set on the secret key for signing and certifying. It is separate from
     * passphraseBuffer, which decrypts the secret key during lazy loading.
     */
    private TextBuilder userPassphraseBuffer = new TextBuilder();
    private TextBuilder passphraseBuffer = new TextBuilder();
    /**
     * Holds the last search text, which getSearchPatternFor returns for operation 99.
     */
    private TextBuilder searchBuffer = new TextBuilder();
    // 0: no passphrase, 1: passphrase set, 2: secret key loaded,
    // 4: no valid secret key data, 8: loading the secret key failed
    private int keyState;

    /**
     * Leaves keyRing null. Until a keyring is loaded, selectKey does nothing without a callback
     * and lookupKey returns null.
     */
    public PgpKeyEntry() {
        this.secretKey = this.publicKey = null;
        this.keyRing = null;
        this.signer = null;
        this.callback = null;
        this.keyState = 0;
    }

    /**
     * The argument is passed to loadFromKeyring as the keyring file path, with "*" as the text to
     * match.
     */
    public PgpKeyEntry(String searchText) {
        this(searchText, "*");
    }

    /**
     * The first argument is the keyring file path, loaded with no charset or callback name; the
     * second chooses the entry.
     */
    public PgpKeyEntry(String searchText, String textToMatch) {
        loadFromKeyring(searchText, null, null, textToMatch);
    }

    public PgpKeyEntry(byte[] publicKeyBytes, byte[] secretKeyBytes, String searchText) {
        // A null byte array is passed with size 0.
        loadFromKeyringBytes(
                publicKeyBytes, (publicKeyBytes == null ? 0 : publicKeyBytes.length),
                secretKeyBytes, (secretKeyBytes == null ? 0 : secretKeyBytes.length),
                searchText);
    }

    public void loadFromKeyring(String filePath, String charSet,
                                String callbackName, String textToMatch) {
        // The search text is stored before loading, so getSearchText returns it even when no entry
        // matches.
        searchBuffer.set(textToMatch);
        // Starts a new keyring, dropping any earlier one, before loading the file.
        resetKeyring();
        addToKeyring(filePath, charSet, callbackName);
        PgpKeyEntry entry = findInKeyring(textToMatch);
        // No match throws ConfigException 114; a match has its keys, state and passphrase copied
        // into this entry.
        if (entry == null)
            throw new ConfigException(114, PgpUtil.getErrorMessage(114));
        else
            copyFrom(entry);
    }

    public void loadFromKeyringBytes(byte[] publicKeyBytes, int publicSize,
                                     byte[] secretKeyBytes, int secretSize,
                                     String textToMatch) {
        searchBuffer.set(textToMatch);
        resetKeyring();
        addToKeyringBytes(publicKeyBytes, publicSize, secretKeyBytes, secretSize);
        PgpKeyEntry entry = findInKeyring(textToMatch);
        if (entry == null)
            throw new ConfigException(114, PgpUtil.getErrorMessage(114));
        else
            copyFrom(entry);
    }

    public String getSearchText() {
        return searchBuffer.getText();
    }

    public Vector getUserIds() {
        // An empty entry returns a new empty Vector instead of letting pickKey throw.
        if (isEmpty())
            return new Vector();
        else
            return pickKey(true).getUserIds();
    }

    public void appendUserIds(TextBuilder buff) {
        if (isEmpty())
            return;
        else
            pickKey(true).appendUserIds(buff);
    }

    public void exportArmoredKey(TextBuilder outputBuf) {
        if (isEmpty())
            return;
        else {
            // The armored key and its algorithm are written to a scratch buffer first, then
            // appended to outputBuf as one part.
            TextBuilder buf = new TextBuilder();
            PgpKey key = pickKey(true);
            key.export(buf, true);
            PgpUtil.appendAlgorithm(buf, key.getAlgorithm());
            outputBuf.appendPart(buf.getText(), buf.length());
        }
    }

    public String getUserPassphrase() {
        return userPassphraseBuffer.getText();
    }

    public void setUserPassphrase(String passphrase) {
        this.userPassphraseBuffer.set(passphrase);
    }

    public String getKeyId() {
        if (isEmpty())
            return "";
        else
            return pickKey(true).getKeyId();
    }

    public int getKeyBits() {
        if (isEmpty())
            return 0;
        else
            return pickKey(true).getKeyBits();
    }

    public boolean hasSecretKey() {
        // This goes through getSecretKey, so the check can trigger the lazy secret-key load.
        return (getSecretKey() != null);
    }

    public boolean hasPublicKey() {
        return (publicKey != null);
    }

    public int getAlgorithm() {
        // An entry with no keys reports algorithm 4.
        if (isEmpty())
            return 4;
        else
            return pickKey(true).getAlgorithm();
    }

    public int getKeyFlags() {
        if (isEmpty())
            return 0;
        else
            return pickKey(true).getKeyFlags(false);
    }

    public int getTrustLevel() {
        // This method and the primary, secondary and revocation readers call pickKey(false), so
        // they prefer the public key when both keys are present.
        if (isEmpty())
            return 0;
        else
            return pickKey(false).getTrustLevel();
    }

    public void appendPreferences(TextBuilder buf) {
        if (isEmpty())
            return;
        else
            pickKey(true).appendPreferences(buf);
    }

    public void selectKey(String param) {
        doSelectKey(param);
    }

    public void appendUserData(TextBuilder buff) {
        // These four methods check for no keys, so an entry with no keys throws ConfigException
        // 508 from pickKey.
        pickKey(true).appendUserData(buff);
    }

    public void appendSignatureData(TextBuilder buff) {
        pickKey(true).appendSignatureData(buff);
    }

    public void appendCertData(TextBuilder buff) {
        pickKey(true).appendCertData(buff);
    }

    public void appendSubkeyData(TextBuilder buff) {
        pickKey(true).appendSubkeyData(buff);
    }

    public String getPrimaryText() {
        TextBuilder buf = new TextBuilder();
        writePrimaryData(buf);
        return buf.getText();
    }

    public void writePrimaryData(TextBuilder buff) {
        if (isEmpty())
            return;
        else
            pickKey(false).writePrimaryData(buff);
    }

    public int getRevocationCount() {
        if (!isEmpty())
            return pickKey(false).getRevocationCount();
        else
            return 0;
    }

    public String getSecondaryText() {
        TextBuilder buf = new TextBuilder();
        writeSecondaryData(buf);
        return buf.getText();
    }

    public void writeSecondaryData(TextBuilder buff) {
        if (isEmpty())
            return;
        else
            pickKey(false).writeSecondaryData(buff);
    }

    public boolean isEmpty() {
        // Goes through getSecretKey, so testing for emptiness may load the secret key first.
        return (getSecretKey() == null && publicKey == null);
    }

    PgpKey getOrCreatePublicKey() {
        // The public key is derived from the secret key if it has not yet been set.
        if (publicKey == null && hasSecretKey()) {
            publicKey = new PgpKey();
            getSecretKey().copyPublicKeyTo(publicKey);
        }

        return publicKey;
    }

    public void applyKeySignature(byte keyType, SignatureAlgorithm algorithm, int op, RequestBody data) {
        // Refreshing first means both keys are current before the secret key is checked.
        refreshKeys();

        if (!hasSecretKey())
            throw new ConfigException(114,
                    "The secret key is not available in the current key.");

        // For op 99 the search text is passed as the pattern; every other op passes "*".
        getSecretKey().applySignature(keyType, algorithm, getSearchPatternFor(op), op, data);
    }

    public void signAndEncrypt(PgpInput input, byte streamType,
                               RequestBody outputData, PgpOptions opt, int op, boolean armor) {
        refreshKeys();

        // A null input does nothing after the refresh; no exception is raised.
        if (input != null) {
            if (!hasSecretKey())
                throw new ConfigException(114,
                        "The secret key is not available in the current key.");

            TextBuilder passphrase = new TextBuilder();
            // Fetching the passphrase also sets it on the secret key before signing.
            fetchPassphrase(passphrase);
            getSecretKey().signAndEncrypt(input, streamType, outputData, passphrase.getText(),
                    opt, getSearchPatternFor(op), op, armor);
        }
    }

    public boolean verifySignature(PgpOptions opt, String userId, PgpInput input) {
        refreshKeys();

        // Missing options or input return false before the key check, so no exception is raised.
        if (opt == null || input == null)
            return false;

        if (!hasPublicKey() && !hasSecretKey())
            throw new ConfigException(114,
                    "The public key is not available in the current key.");

        // A secret key alone is enough, because getOrCreatePublicKey derives the public key from
        // it.
        return getOrCreatePublicKey().verifySignature(opt, userId, input);
    }

    PgpKeyEntry lookupKey(String id) {
        // Without a keyring this returns null instead of throwing as findInKeyring does.
        if (keyRing == null)
            return null;
        else
            return findInKeyring(id);
    }

    void certifyWith(Certification cfo) {
        refreshKeys();

        // A null certification is ignored before the secret key is checked.
        if (cfo == null)
            return;

        if (!hasSecretKey())
            throw new ConfigException(114,
                    "The secret key is not available in the current key.");

        TextBuilder passphrase = new TextBuilder();
        fetchPassphrase(passphrase);
        getSecretKey().certify(cfo, passphrase.getText());
    }

    // Validate the key against a certification.
    void verifyCertification(Certification cfo, int op, int selection) {
        refreshKeys();

        if (cfo == null)
            return;

        if (!hasPublicKey() && !hasSecretKey())
            throw new ConfigException(114,
                    "The public key is not available in the current key.");

        getOrCreatePublicKey().verifyCertification(cfo, getSearchPatternFor(op), op, selection);
    }

    void fetchPassphrase(TextBuilder buf) throws ConfigException {
        refreshKeys();

        if (signer != null) {
            // Let the signer supply the passphrase.
            buf.set(this.getUserPassphrase());
            // The stored user passphrase is the starting value in a one-element array. The signer
            // gets the preferences, the armored key with its algorithm and the user ids, and
            // whatever it leaves in the array becomes the secret key's passphrase and the buffer
            // content.
            String[] passPhrase = new String[]{buf.getText()};
            TextBuilder prefs = new TextBuilder();
            TextBuilder key = new TextBuilder();
            TextBuilder uid = new TextBuilder();

            appendUserIds(uid);
            appendPreferences(prefs);
            exportArmoredKey(key);
            PgpUtil.appendAlgorithm(key, this.getAlgorithm());

            signer.getPassphrase(prefs.getText(), key.getText(), uid.getText(), passPhrase);

            getSecretKey().setPassphrase(passPhrase[0]);

            // Set the returned passPhrase in the TextBuilder.
            buf.set(passPhrase[0]);
        } else {
            // Without a signer, the stored user passphrase is used unchanged.
            getSecretKey().setPassphrase(this.getUserPassphrase());
            buf.set(getUserPassphrase());
        }
    }

    void setPublicKey(PgpKey key) {
        publicKey = key;
    }

    void setPassphrase(String s) {
        passphraseBuffer.set(s);
        // A non-empty passphrase sets keyState 1 so the next getSecretKey tries to decrypt; an
        // empty one sets 0, which prevents any attempt. Calling it again after a load or a failure
        // sets the state back to 1 or 0.
        if (passphraseBuffer.length() > 0)
            this.keyState = 1;
        else
            this.keyState = 0;
    }

    PgpKey getSecretKey() {
        // Each call tries the lazy load first, and that load does work only while keyState is 1.
        loadSecretKey();
        return secretKey;
    }

    void setSecretKey(PgpKey key) {
        secretKey = key;
    }

    void setCallback(KeyCallback callback) {
        this.callback = callback;
    }

    void setSigner(PassphraseProvider signer) {
        this.signer = signer;
    }

    boolean containsUserId(String text) {
        // Reads the fields directly, so unlike getSecretKey this never triggers loading.
        if (secretKey != null && secretKey.containsUserId(text))
            return true;
        if (publicKey != null && publicKey.containsUserId(text))
            return true;
        return false;
    }

    boolean containsKeyId(String text) {
        if (secretKey != null && secretKey.containsKeyId(text))
            return true;
        if (publicKey != null && publicKey.containsKeyId(text))
            return true;
        return false;
    }

    private PgpKey pickKey(boolean secretOk) throws ConfigException {
        // With both keys, pickKey(true) gives the secret key and pickKey(false) the public key.
        // With one key, either call returns it. With none, both throw ConfigException 508.
        if (secretOk && secretKey != null)
            return secretKey;
        if (publicKey != null)
            return publicKey;
        if (secretKey != null)
            return secretKey;
        throw new ConfigException(508, "No PGPKey.");
    }

    // Operation 99 matches against the search text, all others match everything.
    private String getSearchPatternFor(int op) {
        if (op == 99)
            return this.getSearchText();
        else
            return "*";
    }

    private void copyFrom(PgpKeyEntry entry) {
        // Key objects are shared with the source entry rather than copied. Taking its keyState and
        // passphrase as well carries a pending lazy load over.
        this.setSecretKey(entry.secretKey);
        this.setPublicKey(entry.publicKey);
        this.keyState = entry.keyState;
        this.passphraseBuffer.assign(entry.passphraseBuffer);
    }

    private void refreshKeys() {
        if (publicKey != null)
            publicKey.refresh();
        if (secretKey != null)
            secretKey.refresh();
    }

    private void doSelectKey(String text) {
        // A callback takes over selection completely. Otherwise a keyring is searched and no match
        // throws 114. With neither, nothing changes.
        if (callback != null)
            callback.select(text);
        else if (keyRing != null) {
            searchBuffer.set(text);
            PgpKeyEntry entry = findInKeyring(text);
            if (entry == null)
                throw new ConfigException(114, PgpUtil.getErrorMessage(114));
            else
                copyFrom(entry);
        }
    }

    private void loadSecretKey() {
        // Only state 1 loads: valid decrypted content builds a new secret key and sets state 2,
        // invalid content sets 4, and a ConfigException sets 8. States 4 and 8 stay final until
        // setPassphrase runs again.
        if (keyState != 1)
            return;

        TextBuilder content = new TextBuilder();
        try {
            publicKey.decryptSecretKey(passphraseBuffer.getText(), content);
            if (PgpUtil.isValidSecretKey(content.getText())) {
                secretKey = new PgpKey();
                secretKey.loadSecretKey(publicKey,
                        content.getText(),
                        passphraseBuffer.getText());
                keyState = 2;
            } else
                keyState = 4;
        } catch (ConfigException x) {
            // The callback, if any, gets error code 117 with the key id and the exception details;
            // without one the failure only shows in keyState.
            if (callback != null) {
                TextBuilder buf = new TextBuilder();
                buf.set("Failed to load GPG2 private key \"");
                buf.append(publicKey.getKeyId());
                buf.append("\". Error: ");
                buf.append(ConfigException.getDetails(x));
                callback.onError(117, buf.getText());
            }
            keyState = 8;
        }
    }

    void resetKeyring() {
        // The new keyring gets the callback current at this moment; a callback set later does not
        // reach it.
        keyRing = new PgpKeyring();
        keyRing.setCallback(callback);
    }

    void addToKeyring(String filePath, String charSet, String callbackName) {
        if (keyRing == null)
            throw new ConfigException(508, "keyring is null.");
        keyRing.load(filePath, charSet, callbackName);
    }

    void addToKeyringBytes(byte[] publicKeyBytes, int publicSize,
                           byte[] secretKeyBytes, int secretSize) {
        if (keyRing == null)
            throw new ConfigException(508, "keyring is null.");
        keyRing.loadBytes(publicKeyBytes, publicSize,
                secretKeyBytes, secretSize);
    }

    PgpKeyEntry findInKeyring(String searchText) {
        if (keyRing == null)
            throw new ConfigException(508, "keyring is null.");
        else
            return keyRing.find(searchText);
    }

    public String describe(boolean showFp, boolean showPublic, boolean showSecret) {
        // The output starts with the key id line, followed by optional secret and public sections.
        // Each section holds either the details printed by KeyPrinter, with showFp passed through,
        // or a "No ... Key" line.
        outputBuffer.clear();
        outputBuffer.append("[KeyId: ");
        outputBuffer.append(this.getKeyId());
        outputBuffer.append("]\r\n");

        if (showSecret) {
            // By this point getKeyId has gone through getSecretKey, so any pending lazy load has
            // already been tried.
            if (secretKey != null) {
                outputBuffer.append(">Secret Key:\r\n");
                Vector v = new Vector();
                PgpKey.collectDetails(secretKey, false, v);
                KeyPrinter.print(outputBuffer, v, showFp);
            } else {
                outputBuffer.append(">No Secret Key\r\n");
            }
        }
        if (showPublic) {
            if (publicKey != null && showPublic) {
                outputBuffer.append(">Public Key:\r\n");
                Vector v = new Vector();
                PgpKey.collectDetails(publicKey, false, v);
                KeyPrinter.print(outputBuffer, v, showFp);
            } else {
                outputBuffer.append(">No Public Key\r\n");
            }
        }

        return outputBuffer.getText();
    }

    @Override
    public String toString() {
        return describe(true, true, true);
    }
}
