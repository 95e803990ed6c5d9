/*
 * Gathers OpenPGP key rings into entries, one per primary key, so a public ring and a secret ring
 * of the same key share an entry. load reads a file into loadBytes, which passes the public bytes
 * and then the secret bytes to add. add decodes each ring, finds or creates its entry, and stores
 * the keys. Set the callback before loading, since each entry takes it only when it is created.
 */
package BelriVel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Vector;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

/** The keys of OpenPGP keyring files or bytes (armored or binary), one entry a primary key. */
class PgpKeyring {
    private KeyCallback callback;
    private Vector entries = new Vector();

    public void setCallback(KeyCallback callback) {
        this.callback = callback;
    }

    public void load(String path, String charset, String callbackName) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (java.io.IOException e) {
            throw new ConfigException(114, "Cannot read the keyring " + path + ": " + ExceptionUtils.getMessage(e));
        }
        // The file goes in as public bytes, yet add still sorts each ring it finds, so secret
        // rings in the file fill secret keys.
        loadBytes(data, data.length, null, 0);
    }

    public void loadBytes(byte[] publicBytes, int publicSize, byte[] secretBytes, int secretSize) {
        add(publicBytes, publicSize);
        add(secretBytes, secretSize);
    }

    private void add(byte[] data, int size) {
        if (size == 0)
            return;
        try {
            for (Object o : new BcPGPObjectFactory(PgpKey.decode(ByteUtils.copyRange(data, 0, size)))) {
                PGPSecretKeyRing secret = o instanceof PGPSecretKeyRing ? (PGPSecretKeyRing) o : null;
                PGPPublicKeyRing ring = secret != null ? secret.toCertificate() : (PGPPublicKeyRing) o;
                // The id is 16 uppercase hex digits, e.g. key id 0xAB12 gives 000000000000AB12,
                // which find matches as a key id suffix.
                PgpKeyEntry entry = find(String.format("%016X", ring.getPublicKey().getKeyID()));
                if (entry == null) {
                    entry = new PgpKeyEntry();
                    entry.setCallback(callback);
                    entries.add(entry);
                }
                if (secret != null)
                    entry.setSecretKey(new PgpKey(ring, secret));
                // The public key is built with the secret ring from this pass or one stored
                // earlier, so either order of public and secret bytes ends the same.
                entry.setPublicKey(new PgpKey(ring, secret != null ? secret : entry.hasSecretKey() ? entry.getSecretKey().secretRing : null));
            }
        } catch (Exception e) {
            if (callback != null)
                callback.onError(114, ExceptionUtils.getMessage(e));
            throw new ConfigException(114, "Cannot read the keyring: " + ExceptionUtils.getMessage(e));
        }
    }

    /** The first entry whose user id contains the text or whose key id ends with it; "*" takes the first. */
    public PgpKeyEntry find(String text) {
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            PgpKeyEntry entry = (PgpKeyEntry) i.next();
            if (text.equals("*") || entry.containsUserId(text) || entry.containsKeyId(text))
                return entry;
        }
        return null;
    }
}
