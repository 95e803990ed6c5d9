package BelriVel;

import java.util.Vector;

public class KeyPrinter {
    /** Appends each detail line; the fingerprints only when showFingerprint. */
    public static void print(TextBuilder buf, Vector details, boolean showFingerprint) {
        for (Object line : details)
            if (showFingerprint || !((String) line).startsWith("Fingerprint"))
                buf.append("  " + line + "\r\n");
    }
}
