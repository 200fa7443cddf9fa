/*
 * Phone.start() runs a first start. Store R then holds six records: record 1 empty (getRecord
 * returns null), record 2 the byte 5, records 3 to 6 a zero byte. The low byte of GameEngine.flags
 * equals record 2's 5, and bit 0x1000 is clear.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A first start on an empty record store writes the placeholders and the default options */
public class FirstStartTest {

    @Test
    public void writesPlaceholdersAndDefaultFlags() throws Exception {
        Phone.start();
        RecordStore records = RecordStore.openRecordStore("R", false);
        assertEquals(6, records.getNumRecords());
        assertEquals(null, records.getRecord(1));
        assertArrayEquals(new byte[] { 5 }, records.getRecord(2));
        for (int i = 3; i <= 6; i++) assertArrayEquals(new byte[] { 0 }, records.getRecord(i));
        assertEquals(5, GameEngine.flags & 0xFF);
        assertEquals(0, GameEngine.flags & 0x1000);
    }
}
