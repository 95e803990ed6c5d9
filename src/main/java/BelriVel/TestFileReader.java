package BelriVel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The test file of recorded exchanges that offline requests play back: its path, its text and lines, and the line of
 * the directives of the next exchange.
 */
public class TestFileReader {
    public String path;
    public String contents = "";
    public String[] lines = new String[0];
    public int currentLine;

    /** Reads the file at that path unless it is the one read; an error when it has no text. */
    public void load(String path, HttpRequest request) throws TestException {
        // The path must not be null. The same path keeps the lines and position; only a new path
        // rereads and restarts at the first exchange.
        if (!path.equals(this.path)) {
            this.path = path;
            reload();
        }
        if (contents.length() == 0)
            ErrorReporter.getInstance().report("The test file [" + path + "] is missing or empty.");
    }

    /** Reads the file again; the next exchange is its first. */
    public void reload() {
        try {
            contents = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable file reads as empty, which load then reports.
            contents = "";
        }
        // Splits on LF or CRLF; empty text gives one empty line.
        lines = contents.split("\r?\n");
        currentLine = 0;
    }

    public void clear() {
        path = null;
        contents = "";
        lines = new String[0];
        currentLine = 0;
    }
}
