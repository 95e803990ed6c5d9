/*
 * Builds rows across successive parseLine calls, so lines must arrive in feed order; a row that no
 * blank line follows stays unpushed, and the error code and message are read after the last line.
 */
package BelriVel;

/**
 * Reads a remote feed given as "name: value" lines; a blank line ends a row, which is pushed to the context.
 * The lines rsb:ecode and rsb:emessage report the feed's error instead of adding to the row.
 */
public class FeedLineParser {
    private final ScriptExecutionContext context;
    private DataMap row = new DataMap();
    private boolean rowEmpty = true;
    private String errorCode;
    private String errorMessage;

    public FeedLineParser(ScriptExecutionContext context) {
        this.context = context;
    }

    public void parseLine(String line) throws ExceptionUtils {
        // A whitespace-only line closes the row; when nothing was added since the last close, as
        // with two blank lines in a row, nothing is pushed.
        if (line.trim().length() == 0) {
            if (!rowEmpty) {
                // The row is swapped out before pushItem, so a failing push still leaves an empty
                // row for the lines that follow.
                DataMap full = row;
                row = new DataMap();
                rowEmpty = true;
                try {
                    context.pushItem(full);
                } catch (EngineException e) {
                    throw wrap(e);
                }
            }
            return;
        }
        int sep = line.indexOf(": ");
        if (sep < 0 && !line.trim().endsWith(":")) {
            throw new ExceptionUtils("rsb:parse", "The feed line [" + line + "] is not of the form name: value.");
        }
        // Only the first ": " splits, so "k: a: b" gives name k and value "a: b"; "Title:" has no
        // ": " and gives name Title with value "".
        String name = (sep < 0 ? line.trim().substring(0, line.trim().length() - 1) : line.substring(0, sep)).trim();
        String value = sep < 0 ? "" : line.substring(sep + 2).trim();
        if (name.equalsIgnoreCase("rsb:ecode")) {
            errorCode = value;
        } else if (name.equalsIgnoreCase("rsb:emessage")) {
            errorMessage = value;
        } else {
            try {
                row.add(name, value);
            } catch (ServiceException e) {
                throw wrap(e);
            }
            rowEmpty = false;
        }
    }

    private static ExceptionUtils wrap(CodedException e) {
        ExceptionUtils error = new ExceptionUtils(e.getCode(), e.getMessage());
        error.initCause(e);
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
