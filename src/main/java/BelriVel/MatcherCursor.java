package BelriVel;

import java.util.regex.Matcher;

/**
 * Steps a matcher through its input and remembers the positions of the
 * current and the previous match.
 */
class MatcherCursor {
    private Matcher matcher = null;
    private int start = 0;
    private int end = 0;
    private int previousEnd = 0;
    private boolean matched = false;
    private String input = "";

    /**
     * Constructor
     *
     * @param hayStack - the input text
     * @param m        - the matcher itself
     */
    public MatcherCursor(String hayStack, Matcher m) {
        input = hayStack;
        matcher = m;
        // The first match is searched at once, so isMatched tells whether the input matches
        // anywhere.
        reset();
    }

    /**
     * @return boolean: true if the first match after the last reset was successful
     */
    public boolean isMatched() {
        return matched;
    }

    /**
     * Finds the next subsequence of the input sequence that matches the pattern
     * and records its start and end positions.
     *
     * @return boolean: true if and only if a subsequence of the
     * input sequence matches this matcher's pattern.
     */
    public boolean find() {
        boolean result = false;
        if (matcher != null) {
            result = matcher.find();
            if (result) {
                // Keeps the end of the prior match. Matches at 2-5 and then 9-12 leave previousEnd
                // at 5, start at 9 and end at 12.
                previousEnd = end;
                start = matcher.start();
                end = matcher.end();
            }
        }
        return result;
    }

    /**
     * Get the given group of the current match.
     */
    public String group(int i) {
        // Valid only after a successful find; Matcher.group throws when the last match attempt
        // failed.
        return matcher.group(i);
    }

    /**
     * Reset the matcher cursor and look for the first match.
     */
    public void reset() {
        if (matcher != null)
            matcher.reset();
        start = 0;
        end = 0;
        previousEnd = 0;
        matched = find();
    }
}
