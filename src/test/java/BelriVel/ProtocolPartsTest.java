package BelriVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** The HTTP/2 and HTTP/3 frames, compression, the block cipher and the byte buffers. */
class ProtocolPartsTest {

    @Test
    void hpackHeadersFrameRoundTripAndTableSizeUpdate() {
        assertEquals("F1E3C2E5F23A6BA0AB90F4FF", ByteUtils.toHex(Huffman.encode("www.example.com")));
        Http2Stream sender = new Http2Stream(new Http2Session());
        Http2Stream receiver = new Http2Stream(new Http2Session());
        for (int round = 0; round < 2; round++) {
            sender.headers.clear();
            sender.headers.add(new HeaderField(":method", "GET"));
            sender.headers.add(new HeaderField("x-custom", "Ünïcode-free value " + round));
            sender.headers.add(new HeaderField("cache-control", "no-cache"));
            HeadersFrame out = new HeadersFrame(sender);
            out.setUseHuffman(round == 0);
            out.setStreamId(5);
            byte[] bytes = out.toBytes();
            // 24-bit length, type 1, flags, 31-bit stream id
            assertEquals(bytes.length - 9, (bytes[0] << 16 | (bytes[1] & 0xff) << 8 | bytes[2] & 0xff));
            assertEquals(1, bytes[3]);
            assertEquals(5, bytes[8]);
            HeadersFrame in = new HeadersFrame(receiver);
            in.fromBytes(bytes);
            assertEquals(5, in.getStreamId());
            Vector h = in.getHeaders();
            assertEquals("Ünïcode-free value " + round, ((HeaderField) h.get(1)).getValue());
            assertEquals("no-cache", ((HeaderField) h.get(2)).getValue());
        }
        // a table size update of 4096 (3F E1 1F), then an indexed :method GET
        Vector h = HeadersFrame.decodeHeaders(new byte[]{0x3F, (byte) 0xE1, 0x1F, (byte) 0x82}, 0, 4, receiver);
        assertEquals(1, h.size());
        assertEquals(4096, receiver.getSession().getHeaderTableSize());
        // an update to 8192 (3F E1 3F) is more than the 4096 the receiver allows
        assertThrows(ConfigException.class, () -> HeadersFrame.decodeHeaders(new byte[]{0x3F, (byte) 0xE1, 0x3F, (byte) 0x82}, 0, 4, receiver));
        // never-indexed names go out as never-indexed literals (0001xxxx) and stay out of the table
        Vector never = new Vector();
        never.add(new HeaderField("authorization", "Basic abc"));
        never.add(new HeaderField("x-token", "t1"));
        HeaderTable table = new HeaderTable();
        byte[] b = HeadersFrame.encodeHeaders(false, never, table, "authorization,x-token");
        assertEquals(0x1F, b[0] & 0xff);
        assertEquals(-1, table.indexOfName("x-token"));
        assertEquals("t1", ((HeaderField) HeadersFrame.decodeHeaders(b, 0, b.length, receiver).get(1)).getValue());
        // a peer that allows a 64-byte table: the sender keeps to it, so the second block decodes too
        Http2Stream small = new Http2Stream(new Http2Session());
        Http2Stream peer = new Http2Stream(new Http2Session());
        small.getSession().getEncodeTable().setMaxSize(64);
        peer.getSession().setHeaderTableSize(64);
        for (int round = 0; round < 2; round++) {
            Vector two = new Vector();
            two.add(new HeaderField("x-a", "first value"));
            two.add(new HeaderField("x-b", "second value"));
            b = HeadersFrame.encodeHeaders(false, two, small.getSession().getEncodeTable(), "");
            assertEquals("first value", ((HeaderField) HeadersFrame.decodeHeaders(b, 0, b.length, peer).get(0)).getValue());
        }
        RstStreamFrame v = new RstStreamFrame();
        v.setErrorCode(8);
        RstStreamFrame back = new RstStreamFrame();
        back.fromBytes(v.toBytes());
        assertEquals(8, back.getErrorCode());
        assertEquals(3, back.getType());
    }

    @Test
    void http3FramesWrittenAndReadBack() {
        ProtocolStream stream = new ProtocolStream();
        MaxPushIdFrame max = new MaxPushIdFrame();
        max.setPushId(300);
        max.writeTo(stream);
        stream.write(0x21);
        stream.write(new byte[]{1, 2});
        Http3DataFrame data = new Http3DataFrame();
        data.setData(new byte[]{7, 8, 9});
        data.writeTo(stream);
        assertEquals("[Http3.MaxPushId] Length(2), PushId(300)", TypedPacket.readFrom(stream).toString());
        TypedPacket p = TypedPacket.readFrom(stream);
        assertArrayEquals(new byte[]{7, 8, 9}, ((Http3DataFrame) p).getData());
        assertEquals(0, p.getType());
        assertEquals(null, TypedPacket.readFrom(stream));
    }

    @Test
    void deflateAndLzmaRoundTrips() throws Exception {
        DeflateCodec sender = new DeflateCodec();
        DeflateCodec receiver = new DeflateCodec();
        for (String text : new String[]{"first chunk, first chunk, first chunk", "second"}) {
            byte[] c = sender.compress(text.getBytes(StandardCharsets.UTF_8));
            assertEquals(text, new String(receiver.decompress(c, 0, c.length), StandardCharsets.UTF_8));
        }
        int[] symbols = {5, 0, 255, 77, 5, 5, 130};
        short[] probs = new short[256];
        short[] reverse = new short[8];
        RangeDecoder.initBitModels(probs);
        RangeDecoder.initBitModels(reverse);
        RangeEncoder encoder = new RangeEncoder(64);
        for (int s : symbols) {
            encoder.bitTreeEncode(probs, s);
            encoder.reverseBitTreeEncode(reverse, s & 7);
        }
        encoder.flush();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.writeTo(out);
        RangeDecoder decoder = new RangeDecoder(new ByteArrayInputStream(out.toByteArray()));
        BitTreeDecoder tree = new BitTreeDecoder(8);
        BitTreeDecoder reverseTree = new BitTreeDecoder(3);
        tree.reset();
        reverseTree.reset();
        for (int s : symbols) {
            assertEquals(s, tree.decode(decoder));
            assertEquals(s & 7, reverseTree.decodeReverse(decoder));
        }
    }

    @Test
    void blockCipherIsAesCbc() throws Exception {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "--iv-of-16-bytes--".getBytes(StandardCharsets.US_ASCII);
        byte[] data = "thirty-three bytes of plain text!".getBytes(StandardCharsets.US_ASCII);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 2, 16));
        assertArrayEquals(jdk.doFinal(data), new KeyScheduledCipher(key, iv, 2, 16, 0).encrypt(data));
    }

    @Test
    void buffers() throws Exception {
        byte[] utf16 = "AB\u0000x".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("AB", BinaryUtil.readTerminatedString(new ByteReader(utf16), StandardCharsets.UTF_16LE, 2));
        ByteWriter w = new ByteWriter();
        BinaryUtil.writeNullTerminated(w, "hi", StandardCharsets.US_ASCII);
        assertEquals("hi", BinaryUtil.readTerminatedString(new ByteReader(w.toByteArray()), StandardCharsets.US_ASCII, 1));
        assertEquals(0xFFFFFFFEL, BinaryUtil.readUInt32(new ByteReader(new byte[]{-2, -1, -1, -1})));
    }
}
