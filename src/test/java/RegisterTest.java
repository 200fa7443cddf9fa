import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Registering: the reply's form, sent back, logs in and saves the account link and player name */
public class RegisterTest {

    @Test
    public void registersThroughTheRepliesForm() throws Exception {
        int port = new CasinoServer().start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(61);
        // At most twelve presses while screen 61 is still asking.
        for (int i = 0; i < 12 && GameEngine.screenId == 61; i++) Phone.press('7');
        Phone.await(124);
        assertEquals(4, MenuView.items.length);
        Phone.up();
        assertEquals(4, MenuView.items[0].type);
        // Selecting opens the form from the reply to REGISTER_FORM, with its three fields and the
        // Register entry.
        Phone.press(Phone.SELECT);
        Phone.await(120);

        // The field with a note is selected first
        assertEquals(4, MenuView.items.length);
        assertEquals(0, GameEngine.selectedIndex);
        // CasinoServer refuses an empty account, a taken one, and a password shorter than four
        // characters.
        Phone.type("ann");
        Phone.down();
        Phone.type("pass");
        Phone.down();
        Phone.type("annie");
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(10);
        assertEquals(1, SyncThread.flags & 1);

        // Record 1 holds the account, which is the link; record 6 holds the name at the table.
        RecordStore records = RecordStore.openRecordStore("R", false);
        assertEquals("ann", new String(records.getRecord(1)));
        assertEquals("annie", new String(records.getRecord(6)));
        // The next login form starts with the link
        GameEngine.linkUrl = null;
        // Both are cleared, so the values checked below can only come from the record store.
        GameEngine.flags &= ~0x80000;
        GameMidlet.loadState();
        assertEquals("ann", GameEngine.linkUrl);
        assertEquals(0x80000, GameEngine.flags & 0x80000);
    }
}
