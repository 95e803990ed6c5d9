/*
 * Loads a template's script text from a stream or from its path, rejects spreadsheet paths before
 * reading, and parses the text into a ScriptParser that visit and getSource then delegate to. load
 * must run before visit or getSource, because the parser is created only by parse. Read and parse
 * failures come out as EngineException.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** A template: a script text loaded from a file or a stream and run like a script; spreadsheets are not supported. */
public class TemplateSource implements Operation {
    private final String path;
    private final String directory;
    private ScriptParser parser;

    public TemplateSource(String path, String directory) {
        this.path = path;
        this.directory = directory;
    }

    public void load(InputStream in) throws EngineException {
        checkSupported();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns no more bytes; the text is decoded only after all bytes are
            // collected, so a multibyte character split across buffers stays whole.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            parse(new String(out.toByteArray(), ParserDefaults.defaultEncoding));
        } catch (IOException e) {
            throw new EngineException("rsb:parse", "The template [" + path + "] cannot be read: " + e.getMessage(), e);
        }
    }

    public void load() throws EngineException {
        checkSupported();
        try {
            parse(ScriptFiles.readText(null, path, ParserDefaults.defaultEncoding));
        } catch (EngineException e) {
            throw e;
        } catch (ScriptException e) {
            // Other script errors are rewrapped, keeping their code and message.
            throw new EngineException(e.getCode(), e.getMessage(), e);
        }
    }

    private void checkSupported() throws EngineException {
        String p = path.toLowerCase();
        // The check looks only at the path's extension, ignoring case, and runs even when the text
        // comes from a stream.
        if (p.endsWith(".xlsx") || p.endsWith(".xltx")) {
            throw new EngineException("rsb:parse", "Spreadsheet templates are not supported: [" + path + "].");
        }
    }

    private void parse(String text) throws EngineException {
        parser = new ScriptParser(null);
        // The base handed to the parser is the directory when it exists as a directory, otherwise
        // the template path itself.
        String base = directory != null && new File(directory).isDirectory() ? directory : path;
        // Only the file name of the path is given to the parser as the script's name.
        ScriptUtils.parse(parser, new File(path).getName(), base, text, null, null);
    }

    @Override
    public void visit(ScriptExecutionContext c) throws ProviderException {
        parser.visit(c);
    }

    @Override
    public OperationSource getSource() {
        return parser.getSource();
    }
}
