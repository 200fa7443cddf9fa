import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Linked list of tagged values. Bits 16 and up of a tag hold the type (0x01 byte, 0x02 short, 0x04
 * int, 0x08 long, 0x0c string, 0x11 byte array, 0x1c string array) and the low 16 bits hold the
 * id. Tag 0x7f marks a node that ends the chain.
 */
public final class DataRecord {

    /** Tag of the current field */
    int tag = -1;

    /** Object payload (string, byte array or string array) */
    Object value = null;

    /** Represents data of integer or byte type */
    long numValue = 0;

    /** Next data element */
    DataRecord next = null;

    /** Empty record, filled in while deserializing */
    private DataRecord() {
    }

    public DataRecord(int tag, long numValue, Object value) {
        this.tag = tag;
        this.numValue = numValue;
        this.value = value;
    }

    public static final DataRecord ofInt(int value) {
        // Type 0x04 with id 0.
        return new DataRecord(0x40000, value, null);
    }

    public static final DataRecord ofByte(byte value) {
        // Type 0x01 with id 0x0200.
        return new DataRecord(0x10200, value, null);
    }

    public final void appendLong(int tag, long value) {
        appendNode(new DataRecord(tag, value, null));
    }

    public final void appendObject(int tag, Object value) {
        if (value instanceof String) {
            // Strings are stored trimmed.
            value = ((String) value).trim();
        }

        appendNode(new DataRecord(tag, 0, value));
    }

    /**
     * Append another data object to the current one
     */
    public final void appendNode(DataRecord nextNode) {
        DataRecord node = this;

        while (node.next != null) {
            node = node.next;
        }

        // Nothing is linked after a 0x7f node, so the append is silently dropped.
        if (node.tag != 0x7f) {
            node.next = nextNode;
        }
    }

    /**
     * Search current data record and following records for specified tag. Return
     * data object if the specified tag is found, or return null otherwise.
     */
    public final DataRecord findTag(int tag) {
        DataRecord current = this;
        // Returns the first match in chain order, or null when the end is reached.
        while (current != null && current.tag != tag) {
            current = current.next;
        }
        return current;
    }

    /**
     * Check whether the current data record or any following one has a tag
     * with (tag & 0xfff0) == 0xf0
     */
    public final boolean containsGroup() {
        DataRecord current = this;
        while (current != null) {
            // The type byte is masked out, so any node whose id is 0xf0 to 0xff matches.
            if ((current.tag & 0xfff0) == 0x00f0) {
                return true;
            }

            current = current.next;
        }
        return false;
    }

    /**
     * Get 32-bit integer value of current data object
     */
    public final int getInt() {
        // Any other type yields 0, not an error.
        return this.tag >> 16 == 0x04 ? (int) this.numValue : 0;
    }

    /**
     * Get byte array value of current data object
     */
    public final byte[] getBytes() {
        return this.tag >> 16 == 0x11 && this.value instanceof byte[]
                ? (byte[]) this.value
                : null;
    }

    /**
     * Serialize this record chain. The output is padded to a multiple of
     * blockSize and every block is extended to chunkSize bytes.
     * Padding is random when blockSize is 16, zeros otherwise.
     */
    final byte[] serialize(int blockSize, int chunkSize) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            DataOutputStream os = new DataOutputStream(bytes);
            DataRecord current = this;

            do {
                // Each tag takes three bytes: the type byte, then the id as a short. deserialize
                // reads the same layout.
                os.write(current.tag >> 16);
                os.writeShort(current.tag);

                switch (current.tag >> 16) {
                    case 0x01:
                        os.write((byte) current.numValue);
                        break;

                    case 0x02:
                        os.writeShort((short) current.numValue);
                        break;

                    case 0x04:
                        os.writeInt((int) current.numValue);
                        break;

                    case 0x08:
                        os.writeLong(current.numValue);
                        break;

                    case 0x0c:
                        os.writeUTF(current.value == null ? "" : (String) current.value);
                        break;

                    case 0x11:
                        if (current.value == null) {
                            os.writeShort(0);
                        } else {
                            os.writeShort(((byte[]) current.value).length);
                            os.write((byte[]) current.value);
                        }
                        break;

                    case 0x1c:
                        os.writeShort(((String[]) current.value).length);
                        for (int i = 0; i < ((String[]) current.value).length; ++i) {
                            os.writeUTF(((String[]) current.value)[i]);
                        }
                        break;
                }

                current = current.next;
            } while (current != null);

            int size = bytes.size();
            if (size % blockSize != 0) {
                size += blockSize - size % blockSize;
            }

            // Each blockSize block is grown to chunkSize. For 37 bytes with sizes 16 and
            // 20: 37 rounds up to 48, which is 3 blocks; 48 + 3 * 4 = 60, so 23 bytes are added.
            int missing = (size + size / blockSize * (chunkSize - blockSize)) - bytes.size();

            if (missing > 0) {
                if (blockSize != 16) {
                    while (missing-- > 0) {
                        os.write(0);
                    }
                } else {
                    byte[] padding = new byte[missing];
                    SyncThread.fillRandom(padding);
                    os.write(padding);
                }
            }
            os.close();
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    public static final DataRecord deserialize(byte[] bytes) {
        DataRecord node = null;
        DataRecord root = new DataRecord();
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));

        try {
            for (;;) {
                // If any of the three reads hits end of stream, its -1 makes rawTag negative,
                // which ends the loop.
                int rawTag = is.read() << 16 | is.read() << 8 | is.read();

                if (rawTag == 0x7f || rawTag <= -1) {
                    break;
                }

                if (node != null) {
                    // A node that was turned into 0x7f is reused for the next record instead of
                    // linking a new one.
                    if (node.tag != 0x7f) {
                        node.next = new DataRecord();
                        node = node.next;
                    }
                } else {
                    node = root;
                }

                node.tag = rawTag;

                int type = node.tag >> 16;

                if (type == 0x01) {
                    node.numValue = is.readByte();
                }
                if (type == 0x02) {
                    node.numValue = is.readShort();
                }
                if (type == 0x04) {
                    node.numValue = is.readInt();
                }
                if (type == 0x08) {
                    node.numValue = is.readLong();
                }
                if (type == 0x0c) {
                    node.value = is.readUTF();
                }
                if (type == 0x11) {
                    int count = is.readShort() & 0xffff;
                    node.value = new byte[count];
                    is.readFully((byte[]) node.value);
                }

                if (type == 0x1c) {
                    int count = is.readShort();
                    node.value = new String[count];
                    for (int i = 0; i < count; ++i) {
                        ((String[]) node.value)[i] = is.readUTF();
                    }
                }

                // Only records whose id high byte is zero are passed to
                // SyncThread.handleMessage. If it returns true, the node becomes a 0x7f slot for
                // reuse.
                if ((rawTag >> 8 & 0xff) == 0 && SyncThread.handleMessage(node)) {
                    node.tag = 0x7f;
                    node.value = null;
                }
            }
        } catch (Exception e) {
        }
        return root;
    }

    /**
     * Write the low size bytes of a 64-bit value to buff at offset, big-endian
     */
    public static final void writeBigEndian(int offset, long value, int size, byte[] buff) {
        // With value 0x1234 and size 2, buff[offset] gets 0x12 and buff[offset + 1] gets 0x34.
        // Higher bytes of value are dropped.
        while (--size >= 0) {
            buff[offset + size] = (byte) value;
            value >>>= 8;
        }
    }
}
