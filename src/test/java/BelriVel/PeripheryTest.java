/*
 * Tests a group of small helpers. These are the split of operation text into a name and
 * URL-decoded parameters, the error for an absent script resource, and the turning of name: value
 * feed lines into rows. They also cover BlockCipher output checked both with the JDK's AES
 * decryption and with EncryptingInputStream, failing writes through SecureFile, and path selection
 * over a small PathNode tree.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PeripheryTest {

    @Test
    void parseTextSplitsNameAndDecodedParameters() throws Exception {
        DataMap vars = new DataMap();
        // The text before ? is the name, and each parameter lands in vars with %20 decoded to a
        // space. Text that starts with ? has no name and throws OperationException.
        assertEquals("ewsFindItems", ScriptUtils.parseText("ewsFindItems?folder=inbox&q=a%20b", vars));
        assertEquals("inbox", vars.getValue("folder"));
        assertEquals("a b", vars.getValue("q"));
        assertThrows(OperationException.class, () -> ScriptUtils.parseText("?a=b", new DataMap()));
    }

    @Test
    void readResourceOfAMissingScriptIsAParseError() {
        // A script resource that cannot be found is reported as a parse error and not as an I/O
        // error.
        ScriptException e = assertThrows(ScriptException.class, () -> ScriptUtils.readResource("NoSuchTable.rsd"));
        assertEquals("rsb:parse", e.getCode());
        assertEquals("The script [NoSuchTable.rsd] does not exist.", e.getMessage());
    }

    @Test
    void feedLinesBecomeRowsAtBlankLines() throws Exception {
        Vector<DataMap> rows = new Vector<DataMap>();
        // The override captures each completed row here instead of routing it onward.
        ScriptExecutionContext ctx = new ScriptExecutionContext(null, null, null, null, null, 8) {
            @Override
            public void pushItem(DataMap row) {
                rows.add(row);
            }
        };
        FeedLineParser parser = new FeedLineParser(ctx);
        // A blank line ends a row, and a key may itself contain a colon (rss:link) while the value
        // keeps its own. The trailing rsb:ecode and rsb:emessage lines form no third row and are
        // read back as the error code and message.
        for (String line : new String[] {"title: First", "rss:link: http://x/1", "", "title: Second", "",
                "rsb:ecode: feed_error", "rsb:emessage: It failed."}) {
            parser.parseLine(line);
        }
        assertEquals(2, rows.size());
        assertEquals("First", rows.get(0).getValue("title"));
        assertEquals("http://x/1", rows.get(0).getValue("rss:link"));
        assertEquals("Second", rows.get(1).getValue("title"));
        assertEquals("feed_error", parser.getErrorCode());
        assertEquals("It failed.", parser.getErrorMessage());
        assertThrows(ExceptionUtils.class, () -> parser.parseLine("no separator"));
    }

    @Test
    void encryptingInputStreamDecryptsWhatBlockCipherEncrypts() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        // The sizes cover empty input, less than one 16-byte block, exactly one block and larger
        // data. Seeding Random with the size makes each run's bytes the same.
        for (int size : new int[] {0, 5, 16, 8160, 20000}) {
            byte[] plain = new byte[size];
            new Random(size).nextBytes(plain);
            // The plaintext goes through in two halves, with true passed only on the second call.
            // The combined output must be the IV in its first 16 bytes followed by the ciphertext,
            // as the JCE check below reads it.
            BlockCipher cipher = new BlockCipher(true);
            cipher.setCipherMode("CBC");
            cipher.setPaddingMode("PKCS7");
            cipher.setKey(key);
            cipher.config("IncludeIV=true");
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            encrypted.write(cipher.transform(Arrays.copyOfRange(plain, 0, size / 2), false));
            encrypted.write(cipher.transform(Arrays.copyOfRange(plain, size / 2, size), true));
            byte[] data = encrypted.toByteArray();

            // PKCS5Padding is the JDK's name for the same padding on AES's 16-byte blocks, so it
            // must recover the plaintext from the bytes after the IV.
            Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
            jce.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            assertArrayEquals(plain, jce.doFinal(data, 16, data.length - 16));

            // Given the same key, EncryptingInputStream must yield the original plaintext, read
            // here in chunks of up to 1000 bytes until -1.
            InputStream in = new EncryptingInputStream(new ByteArrayInputStream(data), key);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[1000];
            for (int n; (n = in.read(buffer)) != -1;) {
                read.write(buffer, 0, n);
            }
            in.close();
            assertArrayEquals(plain, read.toByteArray());
        }
        // a file whose last bytes cannot be written when it is closed (a full disk) is not written
        ByteArrayOutputStream full = new ByteArrayOutputStream() {
            @Override
            public void close() throws java.io.IOException {
                throw new java.io.IOException("No space left on device");
            }
        };
        // Because close throws, writeBytes and writeText must both end in ServiceException.
        assertThrows(ServiceException.class, () -> SecureFile.writeBytes(full, new byte[] {1, 2}, 0, 2));
        assertThrows(ServiceException.class, () -> SecureFile.writeText(full, "text", "utf-8"));
    }

    @Test
    void pathNodeSelectsChildrenByNameAndPosition() {
        // root has children a, b and A, and b has child c; the third constructor arguments are
        // left as given. The expected results show that names match regardless of case, so a finds
        // both a and A.
        PathNode root = new PathNode(null, "root", 0);
        PathNode a1 = new PathNode(null, "a", 1);
        a1.setText("first a");
        PathNode b = new PathNode(null, "b", 2);
        b.setText("b");
        PathNode a2 = new PathNode(null, "A", 3);
        a2.setText("second a");
        PathNode c = new PathNode(null, "c", 4);
        c.setText("c under b");
        root.addChild(a1);
        root.addChild(b);
        root.addChild(a2);
        b.addChild(c);

        // a gives the first match, a[1] the second, last() the final one and last()-1 the one
        // before it. *[1] picks b, the second child of any name, and a missing name gives null.
        assertEquals("first a", root.select(new PathTokenizer("a")).getText());
        assertEquals("second a", root.select(new PathTokenizer("a[1]")).getText());
        assertEquals("second a", root.select(new PathTokenizer("a[last()]")).getText());
        assertEquals("first a", root.select(new PathTokenizer("a[last()-1]")).getText());
        assertEquals("c under b", root.select(new PathTokenizer("b/c")).getText());
        assertEquals("b", root.select(new PathTokenizer("*[1]")).getText());
        assertNull(root.select(new PathTokenizer("d")));
        // selectTokens reaches the second a with a[2] and both flags false, or with a[1] and the
        // last flag true. A .. step returns to the parent, so b/c/.. yields b.
        assertEquals("second a", root.selectTokens(new StringTokenizer("a[2]", "/"), false, false).getText());
        assertEquals("second a", root.selectTokens(new StringTokenizer("a[1]", "/"), false, true).getText());
        assertEquals(b, root.selectTokens(new StringTokenizer("b/c/..", "/"), false, false));
    }
}
