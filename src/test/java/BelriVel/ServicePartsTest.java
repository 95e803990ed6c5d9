/*
 * Exercises four independent service pieces against real inputs: a PGP key loaded from a keyring
 * resource that signs, verifies and encrypts; the file logger writing into a temporary directory;
 * the WebHDFS client querying an HTTP stub on a free port; and the decoding of binary directory
 * values into readable text. The tests share no state, so they can run in any order.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PGP key entry, the file logger, the WebHDFS client and binary values. */
class ServicePartsTest {

    @Test
    void pgpKeyringLoadedKeyFoundSignedAndVerified() throws Exception {
        // The resource is turned into a file system path because the key entry takes a path, and
        // File over a URI only works while the keyring sits on disk rather than inside a jar.
        String keyring = new File(getClass().getResource("/alice.asc").toURI()).getPath();
        // The lookup text is only part of the user id, yet it finds the key; "bob" matches no user
        // id and fails with ConfigException.
        PgpKeyEntry alice = new PgpKeyEntry(keyring, "alice@example");
        assertEquals("5FDF7E630978B2A0", alice.getKeyId());
        assertEquals("[Alice <alice@example.com>]", alice.getUserIds().toString());
        assertTrue(alice.hasSecretKey());
        assertTrue(alice.describe(false, true, false).startsWith("[KeyId: 5FDF7E630978B2A0]"));
        assertThrows(ConfigException.class, () -> new PgpKeyEntry(keyring, "bob"));

        // The passphrase is set before any signing call; the last block shows that a wrong one
        // makes signing fail.
        alice.setUserPassphrase("secret");
        RequestBody signed = new RequestBody();
        // (byte) 'b' is the OpenPGP literal-data format for binary content. The first output, made
        // with true as the last argument, verifies under the user filter "alice"; the second, made
        // with false, is damaged below.
        alice.signAndEncrypt(new PgpInput("pay 10".getBytes(StandardCharsets.UTF_8)), (byte) 'b', signed, new PgpOptions(), 0, true);
        assertTrue(alice.verifySignature(new PgpOptions(), "alice", new PgpInput(signed.toByteArray())));
        // clear() empties the shared buffer, so each call's output is read on its own.
        signed.clear();
        alice.signAndEncrypt(new PgpInput("pay 10".getBytes(StandardCharsets.UTF_8)), (byte) 'b', signed, new PgpOptions(), 0, false);
        byte[] binary = signed.toByteArray();
        // Flipping the low bit of the middle byte is enough for verification to answer false
        // rather than throw.
        binary[binary.length / 2] ^= 1;
        assertFalse(alice.verifySignature(new PgpOptions(), "*", new PgpInput(binary)));

        PgpOptions toAlice = new PgpOptions();
        // With the entry as its own recipient, the output starts with an encrypted-data list,
        // which is parsed here with Bouncy Castle directly.
        toAlice.recipients.add(alice);
        signed.clear();
        alice.signAndEncrypt(new PgpInput(new byte[]{1}), (byte) 'b', signed, toAlice, 0, false);
        PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(signed.toByteArray()).nextObject();
        // The session key is addressed to a key id that differs from the one getKeyId reports, so
        // encryption goes to a key other than the reported one.
        assertEquals(0x2BC3823672775F1DL, ((PGPPublicKeyEncryptedData) list.get(0)).getKeyID());
        alice.setUserPassphrase("wrong");
        // No recipients are given, so the call only signs, and signing with the wrong passphrase
        // fails with ConfigException.
        assertThrows(ConfigException.class, () -> alice.signAndEncrypt(new PgpInput(new byte[]{1}), (byte) 'b', new RequestBody(), new PgpOptions(), 0, false));
    }

    @Test
    void fileLoggerWritesItsFile(@TempDir Path dir) throws Exception {
        LoggingSettings settings = new LoggingSettings(null, null);
        // %Date% in the directory template is expanded when the file opens, so the test finds the
        // file through getCurrentFile rather than building the path itself.
        settings.setLogDirectoryTemplate(dir.toString() + "/%Date%");
        // The file name goes through the generic setting handler; its %TransactionId% is filled
        // from the log suffix, which is set before the file opens, giving run-42.
        settings.processSetting(new SettingRequest("LogFilename", "run-%TransactionId%"));
        settings.setLogSuffix("42");
        settings.fileLogger.openLogFile();
        settings.logMessage("connected");
        // With the "errors" option plain messages are dropped, so only "connected" reaches the
        // file, and each line ends in CRLF.
        settings.setLogOptions("errors");
        settings.logMessage("not written");
        // getCurrentFile gives the path without its .log extension.
        Path file = java.nio.file.Paths.get(settings.fileLogger.getCurrentFile() + ".log");
        assertEquals("run-42.log", file.getFileName().toString());
        assertEquals("connected\r\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // A setting request with a null value reads the current value back, and the name comes
        // back as the unexpanded template.
        assertEquals("run-%TransactionId%", settings.processSetting(new SettingRequest("LogFilename", null)));
        settings.setTimeCFormat("HH:mm");
        assertEquals("HH:mm", settings.processSetting(new SettingRequest("TimeCFormat", null)));

        // The same log opened again with delete-existing starts the file anew
        settings.fileLogger.setDeleteExisting(true);
        // Opening the same name again after setDeleteExisting(true) truncates the file, so
        // "connected" is gone; the "status" option then lets ordinary messages through again.
        settings.fileLogger.openLogFile();
        settings.setLogOptions("status");
        settings.logMessage("again");
        assertEquals(file.toString(), settings.fileLogger.getCurrentFile() + ".log");
        assertEquals("again\r\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    @Test
    void webHdfsHomeDirectoryAndRemoteErrors() throws Exception {
        // The stub class is in the unnamed package, which a named package cannot import, so it is
        // found and started by reflection; port 0 asks for any free port.
        HttpServer server = (HttpServer) Class.forName("WebHdfsStub").getMethod("start", int.class).invoke(null, 0);
        try {
            WebHdfsClient client = new WebHdfsClient(null, null);
            client.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // Mechanisms 1 and 2 each yield /user/ followed by whichever user is set at the time.
            client.setAuthMechanism(1);
            client.setUser("alice");
            assertEquals("/user/alice", client.applyConfig("HomeDir"));
            client.setAuthMechanism(2);
            client.setUser("bob");
            assertEquals("/user/bob", client.applyConfig("HomeDir"));
            client.setAuthMechanism(0);
            // With mechanism 0 the stub replies with a remote exception, which surfaces as a
            // ConfigException whose details carry the code 603 and the server's message.
            ConfigException e = assertThrows(ConfigException.class, () -> client.applyConfig("HomeDir"));
            assertEquals("[603] Server Error [SecurityException]: Failed to obtain user group information.", ConfigException.getDetails(e));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void binaryValuesShowGuidsAndSids() {
        BinaryFormat format = new BinaryFormat(3, true, true);
        byte[] sid = {1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0, 32, 2, 0, 0};
        // The decoded text is chosen by the attribute name: objectSid gives the S-1-... string
        // form.
        assertEquals("S-1-5-32-544", new String(new BinaryValue(format, "objectSid", sid, 0).getDecodedData(), StandardCharsets.UTF_8));
        // The first three groups come out byte-reversed against the input (33 22 11 00 becomes
        // 00112233), and the last two keep input order.
        byte[] guid = {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, 0, 1, 2, 3, 4, 5};
        assertEquals("00112233-4455-6677-8899-000102030405",
                new String(new BinaryValue(format, "objectGUID", guid, 0).getDecodedData(), StandardCharsets.UTF_8));
        // The same bytes under an attribute that is neither objectSid nor objectGUID get the UTF8
        // encoding, so the special forms are picked by name, not by content.
        assertEquals("UTF8", new BinaryValue(format, "cn", sid, 0).getEncoding());
    }
}
