package BelriVel;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A point in time read from ISO-8601 text and written with a date pattern, in UTC unless told otherwise.
 * Patterns are those of DateTimeFormatter, plus "f" for a fraction digit, "zzz" for the offset and a bare "Z" for
 * the letter Z.
 */
public class DateFormatter {
    private Instant instant;
    private final boolean utc;
    private int sign;

    /** The current time. */
    public DateFormatter() {
        this(Instant.now(), true);
    }

    private DateFormatter(Instant instant, boolean utc) {
        this.instant = instant;
        this.utc = utc;
    }

    public static DateFormatter now() {
        return new DateFormatter();
    }

    public static DateFormatter parse(String text) throws ServiceException {
        return parse(text, false, true);
    }

    public static DateFormatter fromString(String text) throws ServiceException {
        return parse(text);
    }

    /**
     * Reads an ISO-8601 date or date-time ("T" or a space between the two, optional fraction, "Z" or an offset).
     * Text without an offset is local time when local is true, else UTC; utc tells format(pattern) to write in
     * UTC rather than in local time.
     */
    public static DateFormatter parse(String text, boolean local, boolean utc) throws ServiceException {
        String t = text.trim().replace(' ', 'T');
        ZoneId zone = local ? ZoneId.systemDefault() : ZoneOffset.UTC;
        try {
            if (t.indexOf('T') < 0) {
                return new DateFormatter(LocalDate.parse(t).atStartOfDay(zone).toInstant(), utc);
            }
            try {
                return new DateFormatter(OffsetDateTime.parse(t).toInstant(), utc);
            } catch (DateTimeParseException e) {
                return new DateFormatter(LocalDateTime.parse(t).atZone(zone).toInstant(), utc);
            }
        } catch (DateTimeParseException e) {
            throw new ValidationException("The value [" + text + "] is not an ISO-8601 date.");
        }
    }

    public void addDays(int days) {
        instant = instant.plus(Duration.ofDays(days));
    }

    public void addMinutes(int minutes) {
        instant = instant.plus(Duration.ofMinutes(minutes));
    }

    public String format(String pattern) {
        return format(pattern, utc);
    }

    /**
     * The time written with the pattern, in UTC when utc is true, else in local time.
     */
    public String format(String pattern, boolean utc) {
        ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
        return DateTimeFormatter.ofPattern(toJavaPattern(pattern)).format(instant.atZone(zone));
    }

    private static String toJavaPattern(String pattern) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
                out.append(c);
            } else if (quoted) {
                out.append(c);
            } else if (c == 'f') {
                out.append('S');
            } else if (c == 'z') {
                while (i + 1 < pattern.length() && pattern.charAt(i + 1) == 'z') {
                    i++;
                }
                out.append("XXX");
            } else if (c == 'Z') {
                out.append("'Z'");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The time in ISO-8601 UTC, with milliseconds. */
    @Override
    public String toString() {
        return format("yyyy-MM-dd'T'HH:mm:ss.fffZ", true);
    }

    /** The sign of the last offset set: 1 later, -1 earlier, 0 none. */
    public int getSign() {
        return sign;
    }

    public void setOffset(int days) {
        sign = Integer.signum(days);
        addDays(days);
    }

    /** Moves the time forward by that many days (1: the next day). */
    public void setCalendarField(int days) {
        addDays(days);
    }

    /** The id of a time zone name, as java.time knows it. */
    public static String toTimezoneId(String name) {
        return ZoneId.of(name).getId();
    }
}
