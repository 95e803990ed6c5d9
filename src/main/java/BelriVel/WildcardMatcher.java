/*
 * Walks text and pattern in one pass, remembering the last '*' seen; null text or pattern never
 * matches.
 */
package BelriVel;

/** Matches text against a glob pattern where '*' stands for any run of characters and '?' for one character. */
public class WildcardMatcher {

    public static boolean matches(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        int t = 0;
        int p = 0;
        int star = -1;
        int mark = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                t++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // Records the star and the text position where it began, first letting it match
                // nothing.
                star = p++;
                mark = t;
            } else if (star != -1) {
                // On a mismatch the last star takes one more text character and matching resumes
                // after it: 'a*c' against 'abbc' retries at each 'b' until 'c' matches.
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        // Trailing stars match empty text.
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
