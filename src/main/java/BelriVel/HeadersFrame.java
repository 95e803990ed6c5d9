/*
 * Builds and parses HTTP/2 HEADERS frames, packing the header list with HPACK-style prefix
 * integers, literals and a shared dynamic table. toBytes writes the optional pad length and
 * priority fields, then the header block encoded from the stream's own headers with the session
 * encode table, then zero padding, and passes the payload to the parent for framing. fromBytes
 * reverses this and decodes the block with the session decode table into this frame's headers
 * vector. Both tables live on the session and change as fields are indexed, so frames must be
 * encoded and decoded in the order they travel on the connection.
 */
package BelriVel;

import java.util.Vector;

class HeadersFrame extends MessageFrame {
    /**
     * Names that isConnectionSpecific matches case-insensitively; the "te" rule is handled
     * separately inside the same loop.
     */
    private static final String[] HOP_BY_HOP_HEADERS = {"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};
    private boolean useHuffman = true;
    private int padLength = 0;
    private int weight = 0;
    private int streamDependency = 0;
    /**
     * Filled only by fromBytes; toBytes encodes stream.headers, not this vector.
     */
    private Vector headers = new Vector();
    private Http2Stream stream = null;

    public void setUseHuffman(boolean useHuffman) {
        this.useHuffman = useHuffman;
    }

    public Vector getHeaders() {
        return this.headers;
    }

    public boolean isEndStream() {
        // Flag bits follow HTTP/2: 0x1 END_STREAM, 0x4 END_HEADERS, 0x8 PADDED, 0x20 PRIORITY.
        return (getFlags() & 0x1) == 0x1;
    }

    public boolean isEndHeaders() {
        return (getFlags() & 0x4) == 0x4;
    }

    public boolean isPriority() {
        return (getFlags() & 0x20) == 0x20;
    }

    public void setEndStream() {
        setFlags(getFlags() | 0x1);
    }

    public void setEndHeaders() {
        setFlags(getFlags() | 0x4);
    }

    public HeadersFrame(Http2Stream stream) {
        this.stream = stream;
    }

    /**
     * "te" counts as connection-specific unless its value is "trailers", e.g. "TE: gzip" gives
     * true and "te: trailers" gives false; headerName must be non-null, and for "te" so must
     * headerValue.
     */
    public static boolean isConnectionSpecific(String headerName, String headerValue) {
        for (int i = 0; i < HOP_BY_HOP_HEADERS.length; i++) {
            if (headerName.equalsIgnoreCase(HOP_BY_HOP_HEADERS[i])) {
                return true;
            } else if (headerName.equalsIgnoreCase("te") && !headerValue.equalsIgnoreCase("trailers")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] toBytes() {
        FrameBuffer frame = new FrameBuffer();

        // The pad-length byte comes first and the PADDED flag is set so the receiver knows to
        // strip the trailing padding.
        if (padLength > 0) {
            frame.writeUnsignedByte(padLength);
            setFlags(getFlags() | 0x8);
        }
        // Dependency and weight are written only when the caller has already set the PRIORITY
        // flag; nothing in this class sets it.
        if (isPriority()) {
            frame.writeInt(streamDependency);
            frame.writeUnsignedByte(weight);
        }
        // Encoding mutates the session encode table, so this must run in the same order the frames
        // are sent.
        frame.write(encodeHeaders(useHuffman, stream.headers, stream.getSession().getEncodeTable(), stream.getSession().getNeverIndexed()));
        if (padLength > 0) {
            // A new byte array is all zeros, which is what the padding consists of.
            byte[] padding = new byte[padLength];

            frame.write(padding);
        }
        // Type 1 is HEADERS; type and payload must be set before the parent builds the frame
        // bytes.
        setType(1);
        setPayload(frame.toByteArray());
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);
        byte[] headerBlock = null;
        FrameBuffer in = new FrameBuffer(getPayload());

        // The pad length is read only when PADDED is set and must be smaller than the payload,
        // otherwise error code 1 (PROTOCOL_ERROR) is thrown.
        if ((getFlags() & 0x8) == 0x8) {
            padLength = in.readUnsignedByte() & 0xFF;
            if (padLength >= getPayloadLength()) {
                throw new ConfigException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
            }
        }
        if (isPriority()) {
            streamDependency = in.readInt();
            weight = in.readUnsignedByte() & 0xFF;
        }
        headerBlock = in.readRemaining();
        // The decode range ends padLength bytes early, so trailing padding is never parsed as
        // header data.
        headers = decodeHeaders(headerBlock, 0, headerBlock.length - padLength, stream);
    }

    /**
     * Prefix integer encoding: values below 2^bits-1 fit in the first byte; otherwise the first
     * byte holds the limit and the rest goes out 7 bits at a time, low bits first, with 0x80
     * marking continuation. Example value 1337, bits 5: limit 31, remainder 1306, writes 31, then
     * 1306%128+128=154, then 10. The first byte's high bits are left zero for callers to OR in
     * their pattern.
     */
    public static byte[] encodeInteger(int value, int bits) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int limit = (1 << bits) - 1;

        if (value < limit) {
            out.write((byte) (value & 0xFF));
        } else {
            out.write((byte) (limit & 0xFF));
            value -= limit;
            while (value >= 128) {
                out.write((byte) ((value % 128) + 128 & 0xFF));
                value /= 128;
            }
            out.write((byte) (value & 0xFF));
        }
        return out.toByteArray();
    }

    /**
     * Masking with limit drops the pattern bits above the prefix. Example bytes 31,154,10 with
     * bits 5: 31 reaches the limit, 154 adds 26 giving 57, then 10 adds 10*128 giving 1337 and
     * stops because its 0x80 bit is clear.
     */
    public static int decodeInteger(FrameBuffer in, int bits) {
        int limit = (1 << bits) - 1;
        int multiplier = 0;
        int value = (in.readUnsignedByte() & 0xFF) & limit;

        if (value < limit) {
            return value;
        }
        do {
            int octet = in.readUnsignedByte() & 0xFF;

            value += (octet & 0x7F) * (1 << multiplier);
            multiplier += 7;
            if ((octet & 0x80) != 0x80) {
                break;
            }
        } while (true);
        return value;
    }

    /**
     * Each field becomes one of: indexed (0x80 plus 7-bit index) when name and value are both in
     * the table; literal with indexed name (0x40 and 6 bits, or 0x10 and 4 bits when
     * never-indexed) when only the name matches; or a 0x40/0x10 byte followed by a literal name.
     * Names are lowercased, and neverIndexed is a comma list matched case-insensitively, with an
     * empty string meaning none.
     */
    public static byte[] encodeHeaders(boolean useHuffman, Vector headers, HeaderTable encodeTable, String neverIndexed) {
        String[] headerNames = (neverIndexed.length() > 0) ? ByteUtils.split(neverIndexed, ",", true) : new String[0];
        FrameBuffer out = new FrameBuffer();

        for (int i = 0; i < headers.size(); i++) {
            boolean neverIdx = false;
            String name = ((HeaderField) headers.get(i)).getName().toLowerCase();
            String value = ((HeaderField) headers.get(i)).getValue();

            for (int k = 0; k < headerNames.length; k++)
                if (name.equalsIgnoreCase(headerNames[k])) {
                    neverIdx = true;
                    break;
                }
            int index = encodeTable.indexOf(new HeaderField(name, value));
            byte[] encoded;

            if (index != -1) {
                encoded = encodeInteger(index, 7);
                // Setting the high bit marks an indexed header field.
                encoded[0] = (byte) (encoded[0] | 0x80);
                out.write(encoded);
            } else {
                index = encodeTable.indexOfName(name);
                if (index != -1) {
                    if (neverIdx) {
                        encoded = encodeInteger(index, 4);
                        encoded[0] = (byte) (encoded[0] | 0x10);
                    } else {
                        encoded = encodeInteger(index, 6);
                        encoded[0] = (byte) (encoded[0] | 0x40);
                    }
                    out.write(encoded);
                } else {
                    if (neverIdx) {
                        // 16 (0x10) and 64 (0x40) with index 0 tell the decoder that a literal
                        // name string follows.
                        out.writeByte(16);
                    } else {
                        out.writeByte(64);
                    }
                    if (useHuffman) {
                        byte[] nameBytes = Huffman.encode(name);
                        int nameLength = nameBytes.length;
                        byte[] lengthBytes = encodeInteger(nameLength, 7);
                        // A high bit on the length byte marks a Huffman-coded string; the length
                        // counts the encoded bytes.
                        lengthBytes[0] = (byte) (lengthBytes[0] | 0x80);
                        out.write(lengthBytes);
                        out.write(nameBytes, 0, nameLength);
                    } else {
                        // Without Huffman the length is name.length() and the bytes are ASCII, so
                        // each character must map to one byte.
                        out.write(encodeInteger(name.length(), 7));
                        out.write(ByteUtils.toAsciiBytes(name));
                    }
                }
                if (useHuffman) {
                    byte[] valueBytes = Huffman.encode(value);
                    int valueLength = valueBytes.length;
                    byte[] lengthBytes = encodeInteger(valueLength, 7);
                    lengthBytes[0] = (byte) (lengthBytes[0] | 0x80);
                    out.write(lengthBytes);
                    out.write(valueBytes, 0, valueLength);
                } else {
                    out.write(encodeInteger(value.length(), 7));
                    out.write(ByteUtils.toAsciiBytes(value));
                }
                // Only incrementally indexed literals are added, matching what the peer's decoder
                // adds; the max size is then capped at 4096 and never raised here.
                if (!neverIdx) {
                    encodeTable.add(name, value);
                    encodeTable.setMaxSize(Math.min(4096, encodeTable.getMaxSize()));
                }
            }
        }
        return out.toByteArray();
    }

    private static String decodeString(FrameBuffer in) {
        // The Huffman bit is peeked before decodeInteger consumes the byte, because decodeInteger
        // masks that bit away.
        boolean huffman = (in.peek(in.position()) & 0x80) == 128;
        int valueLength = decodeInteger(in, 7);

        if (huffman) {
            byte[] value = in.readBytes(valueLength);

            return Huffman.decode(value);
        }
        return ByteUtils.toAsciiString(in.readBytes(valueLength));
    }

    /**
     * Dispatch on the first byte of each field: 0x80 set is indexed; 0x40 set is literal with
     * incremental indexing; 0x10-0x1F is never indexed; 0x00-0x0F is without indexing; 0x20-0x3F
     * is a table size update. The tests must stay in this order, since later masks also match
     * earlier patterns. Parsing stops once position plus start reaches end.
     */
    public static Vector decodeHeaders(byte[] data, int start, int end, Http2Stream stream) {
        HeaderTable decodeTable = stream.getSession().getDecodeTable();
        Vector decodedHeaders = new Vector();
        FrameBuffer in = new FrameBuffer(data);

        while (in.position() + start < end) {
            String fieldName = "";
            String fieldValue = "";
            byte prefix = in.peek(in.position());

            if ((prefix & 0x80) == 128) {
                int index = decodeInteger(in, 7);

                fieldName = decodeTable.get(index).getName();
                fieldValue = decodeTable.get(index).getValue();
            } else if ((prefix & 0x40) == 64) {
                int index = 0;

                // A byte of exactly 64 means index 0, so the prefix byte is skipped and the name
                // is read as a string.
                if (prefix == 64) {
                    in.readUnsignedByte();
                    fieldName = decodeString(in);
                } else {
                    index = decodeInteger(in, 6);
                    fieldName = decodeTable.get(index).getName();
                }
                fieldValue = decodeString(in);
                // Only this branch adds to the decode table, whose limit is then reset to the
                // session header table size.
                decodeTable.add(fieldName, fieldValue);
                decodeTable.setMaxSize(stream.getSession().getHeaderTableSize());
            } else if ((prefix & 0xF0) == 16) {
                int index = 0;

                if (prefix == 16) {
                    in.readUnsignedByte();
                    fieldName = decodeString(in);
                } else {
                    index = decodeInteger(in, 4);
                    fieldName = decodeTable.get(index).getName();
                }
                fieldValue = decodeString(in);
            } else if ((prefix & 0xF) == prefix) {
                int index = 0;

                if (prefix == 0) {
                    in.readUnsignedByte();
                    fieldName = decodeString(in);
                } else {
                    index = decodeInteger(in, 4);
                    fieldName = decodeTable.get(index).getName();
                }
                fieldValue = decodeString(in);
            } else if ((prefix & 0x20) == 32) {
                int encodeTableSize = decodeInteger(in, 5);

                // Sizes above 4096 raise error code 1 (COMPRESSION_ERROR); otherwise the new size
                // is stored on the session and applied to the table, and continue skips adding a
                // header.
                if (encodeTableSize > 4096) {
                    throw new ConfigException(1, "COMPRESSION_ERROR: Received table size update greater than SETTINGS_HEADER_TABLE_SIZE 4096");
                }
                stream.getSession().setHeaderTableSize(encodeTableSize);
                decodeTable.setMaxSize(encodeTableSize);
                stream.getSession().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + encodeTableSize + ".", "Info");
                continue;
            }
            decodedHeaders.add(new HeaderField(fieldName, fieldValue));
        }
        return decodedHeaders;
    }
}
