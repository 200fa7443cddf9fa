/*
 * Opens the fun table and checks that record 3 of store R holds one byte. It then chooses Exit,
 * the game menu's fifth entry, and waits up to 5 seconds for screen 127. After that, record 3 must
 * hold the 20 bytes of SyncThread.digestBlock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit in the game menu ends the MIDlet, and the random pool is saved in record 3 */
public class ExitTest {

    @Test
    public void exitDestroysTheMidletAndSavesRecord3() throws Exception {
        Phone.startFunTable();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        assertEquals(1, RecordStore.openRecordStore("R", false).getRecord(3).length);
        for (int i = 0; i < 4; i++) Phone.down();
        assertEquals("Exit", MenuView.labels[GameEngine.selectedIndex + 1]);
        Phone.press(Phone.SELECT);

        long end = System.currentTimeMillis() + 5000;
        while (GameEngine.screenId != 127 && System.currentTimeMillis() < end) Phone.sleep(10);
        // An extra half second after the screen change lets the record be written before it is
        // read.
        Phone.sleep(500);
        byte[] record = RecordStore.openRecordStore("R", false).getRecord(3);
        assertEquals(20, record.length);
        assertArrayEquals(SyncThread.digestBlock, record);
    }
}
