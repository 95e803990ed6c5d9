package BelriVel;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over javax.crypto that transforms data chunk by chunk; BlockCipher() decrypts, BlockCipher(true) encrypts.
 * With IncludeIV=true the IV is the first block of the encrypted data (random when encrypting), else it is zero.
 */
public class BlockCipher {
    private static final int BLOCK = 16;

    private final boolean encrypt;
    private String cipherMode = "CBC";
    private String paddingMode = "PKCS7";
    private byte[] key;
    private boolean includeIV;
    private Cipher cipher;
    private final byte[] iv = new byte[BLOCK];
    private int ivCount;

    public BlockCipher() {
        this(false);
    }

    public BlockCipher(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setCipherMode(String mode) {
        cipherMode = mode;
    }

    /**
     * "PKCS7" (or "PKCS5") pads with PKCS#7; another value is passed to javax.crypto as it is, e.g. "NoPadding".
     */
    public void setPaddingMode(String mode) {
        paddingMode = mode;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * "IncludeIV=true|false" sets the setting and returns ""; "IncludeIV" returns its value. Other names are
     * not known and give "".
     */
    public String config(String setting) {
        int eq = setting.indexOf('=');
        String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        if (!name.equalsIgnoreCase("IncludeIV")) {
            return "";
        }
        if (eq < 0) {
            return String.valueOf(includeIV);
        }
        includeIV = Boolean.parseBoolean(setting.substring(eq + 1).trim());
        return "";
    }

    /**
     * Transforms the next chunk; last finishes the data (padding) and makes the cipher ready for new data.
     */
    public byte[] transform(byte[] data, boolean last) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int off = 0;
            if (cipher == null) {
                if (encrypt && includeIV) {
                    new SecureRandom().nextBytes(iv);
                    out.write(iv, 0, BLOCK);
                    start();
                } else if (!includeIV) {
                    start();
                } else {
                    off = Math.min(BLOCK - ivCount, data.length);
                    System.arraycopy(data, 0, iv, ivCount, off);
                    ivCount += off;
                    if (ivCount < BLOCK) {
                        if (last) {
                            throw new IllegalStateException("The encrypted data is shorter than its IV.");
                        }
                        return new byte[0];
                    }
                    start();
                }
            }
            byte[] result = last ? cipher.doFinal(data, off, data.length - off) : cipher.update(data, off, data.length - off);
            if (result != null) {
                out.write(result, 0, result.length);
            }
            if (last) {
                cipher = null;
                ivCount = 0;
                java.util.Arrays.fill(iv, (byte) 0);
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void start() throws GeneralSecurityException {
        String padding = paddingMode.toUpperCase().startsWith("PKCS") ? "PKCS5Padding" : paddingMode;
        cipher = Cipher.getInstance("AES/" + cipherMode + "/" + padding);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
    }
}
