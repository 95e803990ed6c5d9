package BelriVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;

/** An OpenPGP key (Bouncy Castle): its public key ring, and its secret key ring when it has one. */
class PgpKey {
    /**
     * Null until set on a key made with the no-argument constructor; secretRing stays null for a
     * public-only key.
     */
    PGPPublicKeyRing ring;
    PGPSecretKeyRing secretRing;
    private String passphrase = "";
    /**
     * This is the unlocked key cached for the current passphrase; setPassphrase and refresh drop
     * it.
     */
    private PGPPrivateKey privateKey;

    PgpKey() {
    }

    PgpKey(PGPPublicKeyRing ring, PGPSecretKeyRing secretRing) {
        this.ring = ring;
        this.secretRing = secretRing;
    }

    PGPPublicKey key() {
        // The primary key of the ring.
        return ring.getPublicKey();
    }

    static InputStream decode(byte[] data) throws IOException {
        // The decoder stream takes both armored and binary input.
        return PGPUtil.getDecoderStream(new ByteArrayInputStream(data));
    }

    static String armor(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the armor stream writes its trailer, so out is read only after the try block
        // ends.
        try (ArmoredOutputStream a = new ArmoredOutputStream(out)) {
            a.write(data);
        }
        return out.toString("US-ASCII");
    }

    private PGPPrivateKey privateKey() throws PGPException {
        // Unlocked on first use only; a wrong passphrase fails here with a PGPException, and a key
        // without a secret ring throws.
        if (privateKey == null)
            privateKey = secretRing.getSecretKey().extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
        return privateKey;
    }

    private PGPSignatureGenerator signer(int type, int hashAlgorithm) throws PGPException {
        PGPSignatureGenerator g = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(key().getAlgorithm(), hashAlgorithm), key());
        g.init(type, privateKey());
        return g;
    }

    private static ConfigException error(Exception e) {
        // Every PGP failure is reported under code 117.
        return new ConfigException(117, "PGP error: " + ExceptionUtils.getMessage(e));
    }

    public Vector getUserIds() {
        Vector ids = new Vector();
        for (Iterator i = key().getUserIDs(); i.hasNext(); )
            ids.add(i.next());
        return ids;
    }

    private String userId(String search) {
        // "*" takes the first id. Otherwise the first id that holds search in any case is taken,
        // so an empty search matches the first id. With no match, error 114 is thrown.
        for (Object id : getUserIds())
            if (search.equals("*") || ((String) id).toLowerCase().contains(search.toLowerCase()))
                return (String) id;
        throw new ConfigException(114, PgpUtil.getErrorMessage(114));
    }

    public void appendUserIds(TextBuilder buf) {
        buf.append(String.join(",", getUserIds()));
    }

    /** The public key ring, armored or in base64. */
    public void export(TextBuilder buf, boolean armored) {
        try {
            // The same encoded ring is given as armored text or as plain base64 without armor
            // headers.
            buf.append(armored ? armor(ring.getEncoded()) : java.util.Base64.getEncoder().encodeToString(ring.getEncoded()));
        } catch (IOException e) {
            throw error(e);
        }
    }

    public int getAlgorithm() {
        return key().getAlgorithm();
    }

    public int getKeyBits() {
        return key().getBitStrength();
    }

    public int getTrustLevel() {
        byte[] trust = key().getTrustData();
        // The first trust byte as unsigned, 0 to 255, so 0xFF gives 255 rather than -1; no trust
        // data gives 0.
        return trust == null || trust.length == 0 ? 0 : trust[0] & 0xff;
    }

    public int getRevocationCount() {
        int n = 0;
        // The update clause only advances the iterator; each revocation signature counts once.
        for (Iterator i = key().getSignaturesOfType(PGPSignature.KEY_REVOCATION); i.hasNext(); i.next())
            n++;
        return n;
    }

    /** The key flags of the primary key's signatures, with those of the subkeys when withSubkeys. */
    public int getKeyFlags(boolean withSubkeys) {
        int flags = 0;
        for (Iterator<PGPPublicKey> k = ring.getPublicKeys(); k.hasNext(); ) {
            PGPPublicKey key = k.next();
            // The test skips a subkey's signatures altogether unless withSubkeys; flags of all
            // remaining signatures with hashed subpackets are ORed together.
            for (Iterator<PGPSignature> i = key.getSignatures(); (key.isMasterKey() || withSubkeys) && i.hasNext(); ) {
                PGPSignature s = i.next();
                if (s.getHashedSubPackets() != null)
                    flags |= s.getHashedSubPackets().getKeyFlags();
            }
        }
        return flags;
    }

    public String getKeyId() {
        // The 64-bit id as 16 upper-case hex digits, zero-padded; a negative id prints as
        // unsigned, so -1 gives FFFFFFFFFFFFFFFF.
        return String.format("%016X", key().getKeyID());
    }

    public void copyPublicKeyTo(PgpKey target) {
        // The secret ring is handed over too, and both keys then hold the same ring objects.
        target.ring = ring;
        target.secretRing = secretRing;
    }

    public void setPassphrase(String passphrase) {
        // Null counts as an empty passphrase; the cached key is dropped so the next use unlocks
        // with the new one.
        this.passphrase = passphrase == null ? "" : passphrase;
        privateKey = null;
    }

    public boolean containsUserId(String text) {
        for (Object id : getUserIds())
            if (((String) id).toLowerCase().contains(text.toLowerCase()))
                return true;
        return false;
    }

    public boolean containsKeyId(String text) {
        for (Iterator<PGPPublicKey> k = ring.getPublicKeys(); k.hasNext(); )
            if (text.length() > 0 && String.format("%016X", k.next().getKeyID()).endsWith(text.toUpperCase()))
                return true;
        return false;
    }

    /** Forgets the unlocked private key: the next use takes the passphrase anew. */
    public void refresh() {
        privateKey = null;
    }

    /** Unlocks the secret key with the passphrase and gives its armored secret key ring. */
    public void decryptSecretKey(String passphrase, TextBuilder content) {
        if (secretRing == null)
            throw new ConfigException(114, "The key has no secret key data.");
        setPassphrase(passphrase);
        try {
            // Unlocking only checks the passphrase, and the ring is armored as it is stored.
            privateKey();
            content.set(armor(secretRing.getEncoded()));
        } catch (Exception e) {
            throw error(e);
        }
    }

    public void loadSecretKey(PgpKey publicKey, String content, String passphrase) {
        try {
            // On failure the ring and passphrase are left as they were, since they are set only
            // after this succeeds.
            secretRing = new PGPSecretKeyRing(decode(ByteUtils.toBytes(content)), new BcKeyFingerprintCalculator());
        } catch (Exception e) {
            throw error(e);
        }
        ring = publicKey.ring;
        setPassphrase(passphrase);
    }

    /** Makes a signature of the given type over this key (over its user id matching search for a certification) into data. */
    public void applySignature(byte type, SignatureAlgorithm algorithm, String search, int op, RequestBody data) {
        try {
            PGPSignatureGenerator g = signer(type, algorithm.hashAlgorithm);
            (type >= PGPSignature.DEFAULT_CERTIFICATION && type <= PGPSignature.POSITIVE_CERTIFICATION ? g.generateCertification(userId(search), key()) : g.generateCertification(key())).encode(data);
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** Signs the input with this key and, when the options name recipients, encrypts it to them. */
    public void signAndEncrypt(PgpInput input, byte streamType, RequestBody output, String passphrase, PgpOptions options,
                               String search, int op, boolean armor) {
        setPassphrase(passphrase);
        try {
            OutputStream target = armor ? new ArmoredOutputStream(output) : output;
            OutputStream out = target;
            // AES-256 with an integrity packet; a method is added for each recipient that has one.
            PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true));
            for (Object r : options.recipients)
                for (Iterator<PGPPublicKey> k = ((PgpKeyEntry) r).getOrCreatePublicKey().ring.getPublicKeys(); k.hasNext(); ) {
                    PGPPublicKey key = k.next();
                    // Only the first encryption subkey of each recipient is used; a primary key is
                    // never used for encryption.
                    if (key.isEncryptionKey() && !key.isMasterKey()) {
                        encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
                        break;
                    }
                }
            if (!options.recipients.isEmpty())
                out = encryptor.open(target, new byte[4096]);
            PGPSignatureGenerator g = signer(streamType == 't' ? PGPSignature.CANONICAL_TEXT_DOCUMENT : PGPSignature.BINARY_DOCUMENT,
                    options.hashAlgorithm);
            // A one-pass header, then the literal data, then the signature: a reader hashes the
            // data as it goes by in that order.
            g.generateOnePassVersion(false).encode(out);
            PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
            // The literal packet has an empty file name and the current time.
            literal.open(out, (char) streamType, "", input.data.length, new Date()).write(input.data);
            literal.close();
            // The signature covers the same bytes as the literal packet.
            g.update(input.data);
            g.generate().encode(out);
            // The encryptor is closed only when it was opened. The armor stream is closed last so
            // its trailer follows everything; a plain output is left open.
            if (out != target)
                encryptor.close();
            if (armor)
                target.close();
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** Whether the input is a message signed by this key (for userId, unless empty or "*"). */
    public boolean verifySignature(PgpOptions options, String userId, PgpInput input) {
        // A null userId throws. Empty or "*" skips the id check, and an id the key lacks gives
        // false without reading the input.
        if (!userId.isEmpty() && !userId.equals("*") && !containsUserId(userId))
            return false;
        try {
            PGPOnePassSignature ops = null;
            byte[] data = null;
            for (Object o : new BcPGPObjectFactory(decode(input.data))) {
                if (o instanceof PGPCompressedData)
                    return verifySignature(options, userId, new PgpInput(ByteUtils.copy(readAll(((PGPCompressedData) o).getDataStream()))));
                // Only the first one-pass signature and first signature count; they must come
                // after the literal data and be by this primary key, otherwise the result is
                // false.
                if (o instanceof PGPOnePassSignatureList)
                    ops = ((PGPOnePassSignatureList) o).get(0);
                else if (o instanceof PGPLiteralData)
                    data = readAll(((PGPLiteralData) o).getInputStream());
                else if (o instanceof PGPSignatureList && ops != null && data != null && ops.getKeyID() == key().getKeyID()) {
                    ops.init(new BcPGPContentVerifierBuilderProvider(), key());
                    ops.update(data);
                    return ops.verify(((PGPSignatureList) o).get(0));
                }
            }
            return false;
        } catch (Exception e) {
            throw error(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at the first read that returns 0 or -1; the stream is left open.
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }

    /** Certifies the user id of the certification's key with this key. */
    public void certify(Certification certification, String passphrase) {
        setPassphrase(passphrase);
        try {
            PGPPublicKey target = certification.key.key();
            // A SHA-256 certification of the target's user id, made with this key's private key.
            PGPSignature s = signer(PGPSignature.DEFAULT_CERTIFICATION, HashAlgorithmTags.SHA256).generateCertification(certification.userId, target);
            // Rings are immutable, so the certified key is put into a new ring that replaces the
            // old one.
            certification.key.ring = PGPPublicKeyRing.insertPublicKey(certification.key.ring,
                    PGPPublicKey.addCertification(target, certification.userId, s));
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** Fails unless the user id of the certification's key carries a valid certification by this key. */
    public void verifyCertification(Certification certification, String search, int op, int selection) {
        try {
            PGPPublicKey target = certification.key.key();
            // getSignaturesForID gives null when the key lacks the user id; only signatures by
            // this primary key are checked, and any valid one is enough.
            for (Iterator<PGPSignature> i = target.getSignaturesForID(certification.userId); i != null && i.hasNext(); ) {
                PGPSignature s = i.next();
                if (s.getKeyID() == key().getKeyID()) {
                    s.init(new BcPGPContentVerifierBuilderProvider(), key());
                    if (s.verifyCertification(certification.userId, target))
                        return;
                }
            }
        } catch (Exception e) {
            throw error(e);
        }
        throw new ConfigException(117, "The key carries no valid certification by " + getKeyId() + ".");
    }

    private PGPSignatureSubpacketVector selfSignature() {
        // The first signature by the key itself that has hashed subpackets; with none, an empty
        // vector gives empty preference lists.
        for (Iterator<PGPSignature> i = key().getSignatures(); i.hasNext(); ) {
            PGPSignature s = i.next();
            if (s.getKeyID() == key().getKeyID() && s.getHashedSubPackets() != null)
                return s.getHashedSubPackets();
        }
        return new PGPSignatureSubpacketGenerator().generate();
    }

    public void appendPreferences(TextBuilder buf) {
        PGPSignatureSubpacketVector v = selfSignature();
        buf.append("Symmetric=" + join(v.getPreferredSymmetricAlgorithms()) + ";Hash=" + join(v.getPreferredHashAlgorithms())
                + ";Compression=" + join(v.getPreferredCompressionAlgorithms()));
    }

    private static String join(int[] values) {
        String s = "";
        // A null array gives "", and [9, 8, 7] gives "9,8,7".
        for (int i = 0; values != null && i < values.length; i++)
            s += (i > 0 ? "," : "") + values[i];
        return s;
    }

    /** Each user id with the ids of the keys that signed it. */
    public void appendUserData(TextBuilder buf) {
        for (Object id : getUserIds()) {
            buf.append(id + ":");
            for (Iterator<PGPSignature> i = key().getSignaturesForID((String) id); i.hasNext(); )
                buf.append(" " + String.format("%016X", i.next().getKeyID()));
            buf.append("\r\n");
        }
    }

    /** The type, signer and time of each signature on the primary key. */
    public void appendSignatureData(TextBuilder buf) {
        for (Iterator<PGPSignature> i = key().getSignatures(); i.hasNext(); ) {
            PGPSignature s = i.next();
            // The type as two hex digits, the signer as 16 hex digits, and the creation day as
            // yyyy-MM-dd.
            buf.append(String.format("0x%02X %016X %tF\r\n", s.getSignatureType(), s.getKeyID(), s.getCreationTime()));
        }
    }

    /** The ids of the other keys that certified this key. */
    public void appendCertData(TextBuilder buf) {
        for (Iterator<PGPSignature> i = key().getSignatures(); i.hasNext(); ) {
            PGPSignature s = i.next();
            // Only certifications by other keys are listed; self-signatures are left out.
            if (s.isCertification() && s.getKeyID() != key().getKeyID())
                buf.append(String.format("%016X\r\n", s.getKeyID()));
        }
    }

    public void appendSubkeyData(TextBuilder buf) {
        writeSecondaryData(buf);
    }

    public void writePrimaryData(TextBuilder buf) {
        describe(key(), buf);
    }

    public void writeSecondaryData(TextBuilder buf) {
        // Subkeys only; the primary key is written by writePrimaryData.
        for (Iterator<PGPPublicKey> k = ring.getPublicKeys(); k.hasNext(); ) {
            PGPPublicKey key = k.next();
            if (!key.isMasterKey())
                describe(key, buf);
        }
    }

    private static void describe(PGPPublicKey key, TextBuilder buf) {
        // One CRLF-ended line per key: id, algorithm, bit strength and creation day.
        buf.append(String.format("%016X", key.getKeyID()));
        PgpUtil.appendAlgorithm(buf, key.getAlgorithm());
        buf.append(String.format(" %d %tF\r\n", key.getBitStrength(), key.getCreationTime()));
    }

    /** Lines "Name: value" on the key, its subkeys too when withSubkeys. */
    public static void collectDetails(PgpKey key, boolean withSubkeys, Vector details) {
        for (Object id : key.getUserIds())
            details.add("UserId: " + id);
        for (Iterator<PGPPublicKey> k = key.ring.getPublicKeys(); k.hasNext(); ) {
            PGPPublicKey p = k.next();
            if (p.isMasterKey() || withSubkeys) {
                TextBuilder buf = new TextBuilder();
                describe(p, buf);
                // trim drops the CRLF that describe ends the line with.
                details.add((p.isMasterKey() ? "Key: " : "Subkey: ") + buf.getText().trim());
                details.add("Fingerprint: " + ByteUtils.toHex(p.getFingerprint()));
            }
        }
    }
}
