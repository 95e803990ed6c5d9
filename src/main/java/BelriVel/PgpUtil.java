/*
 * Turns PGP error codes and public key algorithm numbers into text, and tests whether key text
 * holds an armored private key block.
 */
package BelriVel;

public class PgpUtil {
    public static String getErrorMessage(int code) {
        return code == 114 ? "No matching key was found in the keyring." : "PGP error " + code + ".";
    }

    /** Appends " " and the name of the public key algorithm (RFC 4880, 9.1). */
    public static void appendAlgorithm(TextBuilder buf, int algorithm) {
        String[] names = {"", "RSA", "RSA", "RSA", "", "", "", "", "", "", "", "", "", "", "", "", "ElGamal", "DSA", "ECDH", "ECDSA", "ElGamal", "", "EdDSA"};
        // Numbers past the table get an empty name: 17 gives " DSA(17)", 30 gives " (30)".
        buf.append(" " + (algorithm < names.length ? names[algorithm] : "") + "(" + algorithm + ")");
    }

    public static boolean isValidSecretKey(String content) {
        return content.contains("BEGIN PGP PRIVATE KEY BLOCK");
    }
}
