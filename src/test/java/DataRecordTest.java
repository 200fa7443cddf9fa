/*
 * Round-trips a DataRecord chain through serialize and deserialize, reads a hand-built byte
 * stream, and checks containsGroup. In that stream each element is a type byte, a 16-bit id and a
 * value sized by the type, and it is found again as tag type << 16 | id: bytes 0x1C, 0x0100 become
 * 0x1C0100. The chain ends at type 0 with id 0x7F.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** DataRecord's format both ways: what SyncThread sends and what replies carry */
public class DataRecordTest {

    @Test
    public void aChainIsSerialisedAndReadBack() {
        DataRecord chain = new DataRecord(0x10000, 0x4C, null);
        chain.appendLong(0x20005, -2);
        chain.appendLong(0x40001, 123456789);
        chain.appendLong(0x80105, 1L << 40);
        // The surrounding spaces are gone after the round trip; the test reads back "Ann".
        chain.appendObject(0xC0104, "  Ann ");
        chain.appendObject(0x110200, new byte[] { 1, 2, 3 });
        chain.appendObject(0x1C0100, new String[] { "one", "two" });
        // 300 bytes is longer than one byte can count.
        chain.appendObject(0x110201, new byte[300]);
        chain.appendLong(0x40002, 7);
        chain.appendLong(0x7F, 0);
        // This entry comes after the end tag 0x7F, so it is not read back.
        chain.appendLong(0x40009, 9);

        // serialize(16, 16) yields a length that is a multiple of 16.
        byte[] bytes = chain.serialize(16, 16);
        assertEquals(0, bytes.length % 16);
        DataRecord back = DataRecord.deserialize(bytes);

        assertEquals(0x4C, back.numValue);
        assertEquals(-2, back.findTag(0x20005).numValue);
        assertEquals(123456789, back.findTag(0x40001).getInt());
        assertEquals(1L << 40, back.findTag(0x80105).numValue);
        assertEquals("Ann", back.findTag(0xC0104).value);
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.findTag(0x110200).getBytes());
        assertArrayEquals(new String[] { "one", "two" }, (String[]) back.findTag(0x1C0100).value);
        assertEquals(300, back.findTag(0x110201).getBytes().length);
        assertEquals(7, back.findTag(0x40002).getInt());
        // Nothing is linked after the end tag
        assertNull(back.findTag(0x40009));
    }

    @Test
    public void readsStringArraysAndAppliesSessionRecordsOnArrival() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The head element: type 4, id 0, a 4-byte int -3.
        out.write(0x04);
        out.writeShort(0);
        out.writeInt(-3);
        out.write(0x08);
        out.writeShort(0x0022);
        out.writeLong(123400);
        out.write(0x1C);
        out.writeShort(0x0100);
        // A string array: a 16-bit count, then each string in writeUTF form.
        out.writeShort(2);
        out.writeUTF("one");
        out.writeUTF("two");
        out.write(0);
        // Type 0 with id 0x7F ends the chain.
        out.writeShort(0x7F);

        DataRecord back = DataRecord.deserialize(bytes.toByteArray());
        assertEquals(-3, back.getInt());
        assertArrayEquals(new String[] { "one", "two" }, (String[]) back.findTag(0x1C0100).value);
        // The balance is taken on arrival and leaves the chain
        assertEquals(123400, GameEngine.balance);
        assertNull(back.findTag(0x80022));
    }

    @Test
    public void onlyIdsF0ToFFForceTheRsaPacket() {
        DataRecord chain = new DataRecord(0x10000, 1, null);
        // The id 0x1EF lies outside F0..FF, while 0xFF from tag 0x1100FF lies inside.
        chain.appendLong(0x401EF, 0);
        assertEquals(false, chain.containsGroup());
        chain.appendObject(0x1100FF, new byte[32]);
        assertEquals(true, chain.containsGroup());
    }
}
