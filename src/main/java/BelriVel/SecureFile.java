/*
 * Reads and writes files at a protection level chosen per call. Levels 0 and 1 put MAGIC_HEADER in
 * front of a stream wrapped with one of the config's keys; level 2 is plain. The open methods
 * choose the effective level, open the file through the context's FileOp or by resolved path, and
 * wrap the stream. The read and write helpers drain or fill that stream and close it. File errors
 * surface as ServiceException built by ExceptionFactory under ErrorCategory.RSB.
 */
package BelriVel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SecureFile {

    public static final byte[] MAGIC_HEADER = new byte[]{
            0x00, 0x52, 0x53, 0x42, 0x45, 0x4E, 0x43, 0x00
    };
    private static final Object LOCK = new Object();

    /**
     * Returns true only when the file's first eight bytes equal MAGIC_HEADER. A file shorter than
     * the header returns false. A file that cannot be opened throws instead of returning false.
     */
    public static boolean isProtectedFile(String filename) throws ServiceException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(filename);
            byte[] header = new byte[MAGIC_HEADER.length];
            // A read may return fewer bytes than requested, so the loop keeps filling the
            // remaining slots. A result of zero or less means the file ended before the header was
            // complete.
            for (int i = 0; i < MAGIC_HEADER.length; ) {
                int r = 0;
                try {
                    r = is.read(header, i, MAGIC_HEADER.length - i);
                } catch (Exception e) {
                    throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
                }
                if (r <= 0) return false;
                i += r;
            }
            for (int i = 0; i < header.length; i++) {
                if (MAGIC_HEADER[i] != header[i]) return false;
            }
            return true;
        } catch (Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    // Protection levels: 0 uses the primary key, 1 the secondary key, 2 leaves the data plain
    private static InputStream wrapInput(
            InputStream inputStream, FileProtectionConfig conf, int protectionLevel) throws ServiceException {
        // Consume the header
        if (protectionLevel != 2) {
            // For levels 0 and 1, the header that wrapOutput wrote is skipped, so the key-wrapped
            // stream starts at the payload. An out-of-range level also skips here before the
            // switch rejects it.
            try {
                inputStream.skip(MAGIC_HEADER.length);
            } catch (java.lang.Exception e) {
                throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
            }
        }
        switch (protectionLevel) {
            case 0:
                return new EncryptingInputStream(inputStream, conf.primaryKey);
            case 1:
                return new EncryptingInputStream(inputStream, conf.secondaryKey);
            case 2:
                return new BufferedInputStream(inputStream);
            default:
                throw ExceptionFactory.create(ErrorCategory.RSB, "Invalid file protection level");
        }
    }

    private static OutputStream wrapOutput(
            OutputStream outputStream, FileProtectionConfig conf, int protectionLevel) throws ServiceException {
        // For levels 0 and 1, the eight header bytes are written unwrapped, ahead of the
        // key-wrapped data, so isProtectedFile can detect the file later. Level 2 writes no
        // header.
        if (protectionLevel != 2) {
            try {
                outputStream.write(MAGIC_HEADER, 0, MAGIC_HEADER.length);
            } catch (java.lang.Exception e) {
                throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
            }
        }
        switch (protectionLevel) {
            case 0:
                return new EncryptingOutputStream(outputStream, conf.primaryKey);
            case 1:
                return new EncryptingOutputStream(outputStream, conf.secondaryKey);
            case 2:
                return new BufferedOutputStream(outputStream);
            default:
                throw ExceptionFactory.create(ErrorCategory.RSB, "Invalid file protection level");
        }
    }

    public static String readText(
            InputStream in, String encoding) throws ServiceException {
        // Decodes the whole stream using the named charset, or the platform default when encoding
        // is null, 8192 chars at a time. Closing the reader also closes the stream, and a close
        // failure is ignored.
        StringBuilder result = new StringBuilder();
        char buf[] = new char[8192];
        InputStreamReader is = null;
        try {
            if (encoding == null) {
                is = new InputStreamReader(in);
            } else {
                is = new InputStreamReader(in, encoding);
            }
            int r;
            while ((r = is.read(buf, 0, buf.length)) != -1) {
                result.append(buf, 0, r);
            }
            return result.toString();
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void writeBytes(
            OutputStream out, byte[] bytes, int offset, int length) throws ServiceException {
        // out is closed even when the write fails, which flushes any buffering wrapper. An
        // exception from close replaces one thrown by the write.
        try {
            out.write(bytes, offset, length);
        } catch (Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
            }
        }
    }

    public static void writeText(
            OutputStream out, String text, String encoding) throws ServiceException {
        // A null encoding means the platform default charset. As in writeBytes, the stream is
        // closed in every case, and a close error replaces an earlier one.
        OutputStreamWriter os = null;
        try {
            if (encoding == null) {
                os = new OutputStreamWriter(out);
            } else {
                os = new OutputStreamWriter(out, encoding);
            }
            os.write(text);
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
            }
        }
    }

    public static InputStream openInput(
            ActionContext context, String filename, int protection) throws ServiceException {
        try {
            FileProtectionConfig conf = ColumnMapper.getFileProtection(context);
            // Worked cases: protection 0 on a file without the header becomes 2, and the file is
            // read plain. Protection 2 on a file with the header throws. Disabling protection in
            // the config forces 2 before the check, so a protected file then always throws.
            if (!conf.enabled) {
                protection = 2;
            }
            if (isProtectedFile(filename)) {
                if (protection == 2) {
                    throw ExceptionFactory.create(ErrorCategory.RSB, "Cannot read protected file in public mode");
                }
            } else {
                protection = 2;
            }
            FileOp fileOp = OsUtils.getFileOp(context);
            InputStream inputStream = fileOp.openRead(filename, "r", false);
            return wrapInput(inputStream, conf, protection);
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        }
    }

    public static InputStream openInputFile(
            FileProtectionConfig conf, String filename, int protection) throws ServiceException {
        try {
            // Uses the same level rules as openInput, but opens the resolved path directly with
            // FileInputStream instead of through a FileOp.
            if (!conf.enabled) {
                protection = 2;
            }
            if (isProtectedFile(filename)) {
                if (protection == 2) {
                    throw ExceptionFactory.create(ErrorCategory.RSB, "Cannot read protected file in public mode");
                }
            } else {
                protection = 2;
            }
            filename = OsUtils.resolvePath(filename);
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(filename);
            } catch (java.lang.Exception e) {
                throw ExceptionFactory.create(ErrorCategory.RSB, "Unable to open file for read: " + OsUtils.getMessage(e));
            }
            return wrapInput(inputStream, conf, protection);
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        }
    }

    public static OutputStream openOutput(
            ActionContext context, String filename, int protection, boolean append) throws ServiceException {
        try {
            // Appending is refused for levels 0 and 1 before the config is read. So append with
            // protection 1 throws even when protection is disabled.
            if (append && protection != 2) {
                throw ExceptionFactory.create(ErrorCategory.RSB, "Cannot append to protected files");
            }
            FileProtectionConfig conf = ColumnMapper.getFileProtection(context);
            if (!conf.enabled) {
                protection = 2;
            }
            FileOp fileOp = OsUtils.getFileOp(context);
            // Mode "fw+" is used for appending and "fw" otherwise, with the third argument set to
            // the opposite of append.
            OutputStream outputStream = fileOp.openWrite(filename, append ? "fw+" : "fw", !append);
            return wrapOutput(outputStream, conf, protection);
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        }
    }

    public static OutputStream openOutputFile(
            FileProtectionConfig conf, String filename, int protection, boolean append) throws ServiceException {
        try {
            // Same append rule as openOutput. Without append, FileOutputStream truncates the
            // resolved file.
            if (append && protection != 2) {
                throw ExceptionFactory.create(ErrorCategory.RSB, "Cannot append to protected files");
            }
            if (!conf.enabled) {
                protection = 2;
            }
            filename = OsUtils.resolvePath(filename);
            OutputStream os = new FileOutputStream(filename, append);
            return wrapOutput(os, conf, protection);
        } catch (java.lang.Exception e) {
            throw ExceptionFactory.wrap(e, ErrorCategory.RSB);
        }
    }

    public static byte[] readBytes(
            ActionContext context, String filename, int protection) throws ServiceException {
        return OsUtils.readAll(
                openInput(context, filename, protection));
    }

    public static String readText(
            FileProtectionConfig conf, String filename, int protection, String encoding) throws ServiceException {
        return readText(
                openInputFile(conf, filename, protection), encoding);
    }

    public static void writeBytesTo(
            ActionContext context,
            byte[] bytes,
            String filename,
            int protection,
            boolean append,
            int offset,
            int length) throws ServiceException {
        writeBytes(
                openOutput(context, filename, protection, append), bytes, offset, length);
    }

    public static void writeTextTo(
            ActionContext context,
            String text,
            String filename,
            int protection,
            boolean append,
            String encoding,
            boolean useNewLine) throws ServiceException {
        // A line separator is added only when appending with useNewLine set; a fresh write keeps
        // the text exactly. The separator comes from the line.separator property, with "\r\n"
        // passed as the fallback.
        if (useNewLine && append) {
            text += OsUtils.getProperty("line.separator", "\r\n");
        }
        writeText(
                openOutput(context, filename, protection, append), text, encoding);
    }

    public static void writeTextFile(
            FileProtectionConfig conf,
            String text,
            String filename,
            int protection,
            boolean append,
            String encoding,
            boolean useNewLine) throws ServiceException {
        if (useNewLine && append) {
            text += OsUtils.getProperty("line.separator", "\r\n");
        }
        writeText(
                openOutputFile(conf, filename, protection, append), text, encoding);
    }

    public static String readFileText(
            FileProtectionConfig conf, String filename, int protection) throws ServiceException {
        return SecureFile.readText(conf, filename, protection, null);
    }

    /**
     * Writes the whole array from offset 0 and replaces the file rather than appending.
     */
    public static void writeBytesTo(
            ActionContext context,
            byte[] bytes,
            String filename,
            int protection) throws ServiceException {
        writeBytesTo(
                context, bytes, filename, protection, false, 0, bytes.length);
    }

    /**
     * Uses UTF-8 and useNewLine true, so each append ends with a line separator.
     */
    public static void writeTextTo(
            ActionContext context,
            String text,
            String filename,
            int protection,
            boolean append) throws ServiceException {
        writeTextTo(
                context, text, filename, protection, append, "utf-8", true);
    }

    public static void writeTextFile(
            FileProtectionConfig conf, String text, String filename, int protection, boolean append)
            throws ServiceException {
        writeTextFile(
                conf, text, filename, protection, append, "utf-8", true);
    }

    /**
     * Keeps the caller's encoding and forces useNewLine to true.
     */
    public static void writeTextFile(
            FileProtectionConfig conf, String text, String filename, int protection, boolean append, String encoding)
            throws ServiceException {
        SecureFile.writeTextFile(
                conf, text, filename, protection, append, encoding, true);
    }

    public static void writeTextFileDefault(
            FileProtectionConfig conf, String text, String filename, int protection, boolean append)
            throws ServiceException {
        writeTextFile(
                conf, text, filename, protection, append, "utf-8");
    }

    /**
     * Unlike wrapOutput, adds no MAGIC_HEADER and takes the key from the caller instead of the
     * config.
     */
    public static OutputStream wrapOutputWithKey(final OutputStream outputStream, final byte[] key) {
        return new EncryptingOutputStream(outputStream, key);
    }

    public static InputStream wrapInputWithKey(final InputStream inputStream, final byte[] key) {
        return new EncryptingInputStream(inputStream, key);
    }
}
