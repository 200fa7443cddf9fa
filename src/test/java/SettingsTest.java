import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Settings: a checkbox form whose options are saved in record 2 and read back on the next start */
public class SettingsTest {

    @Test
    public void togglesSavesAndRestoresTheOptions() throws Exception {
        Phone.startFunTable();
        Phone.press(Phone.RIGHT_SOFT);
        // Screen 110 is the menu; the third entry opens the settings form 114.
        Phone.await(110);
        Phone.down();
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(114);

        Widget options = MenuView.items[0];
        assertEquals(3, options.type);
        // Starting options 5 = 1 | 4. Turning fast animation (2) on and sound (4) off leaves 1 | 2
        // = 3.
        assertEquals(5, options.values[2]);
        // Down to fast animation, select turns it on; down to sound, select turns it off
        Phone.down();
        // The cursor's row among the options.
        assertEquals(1, GameEngine.maxIndex);
        Phone.press(Phone.SELECT);
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.up();
        Phone.up();
        assertEquals(0, GameEngine.maxIndex);
        assertEquals(1 | 2, options.values[2]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        assertEquals(1 | 2, GameEngine.flags & 0xFF);
        // Record 2 holds the options as one byte.
        assertArrayEquals(new byte[] { 3 }, RecordStore.openRecordStore("R", false).getRecord(2));

        // Fast animation: the next screen opens without a transition
        Phone.press(Phone.RIGHT_SOFT);
        // With fast animation, two frames are enough for screen 10 with no transition running.
        Phone.ticks(2);
        assertEquals(10, GameEngine.screenId);
        assertEquals(false, GameEngine.transitioning);

        // The next start reads the options back
        GameEngine.flags = 5;
        GameMidlet.loadState();
        assertEquals(1 | 2, GameEngine.flags & 0xFF);
    }
}
