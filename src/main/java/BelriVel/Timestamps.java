package BelriVel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamps {
    /** The time now, in the pattern of SimpleDateFormat. */
    public static String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
