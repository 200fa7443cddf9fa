/*
 * Logs in at a local CasinoServer through the Phone helper, then opens the five entries of the
 * account menu in turn and checks the screen each reply leads to. choose walks from table screen
 * 10 through the game menu into the account submenu and selects one entry. awaitAfter gets past
 * the screen shown while a request runs. Each block ends back on screen 10, because choose starts
 * there with the right soft key. The last step deserializes a 256-entry record and checks that
 * MenuView.accountLabels takes every entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The account menu from the login reply: each entry's reply opens one kind of screen */
public class AccountMenuTest {

    static void choose(int entry) {
        // Precondition: screen 10 is showing, and entry counts down from the submenu's top entry
        // (0 to 4). The up loop below moves the game menu's selection to its first entry, whatever
        // it was left at, so that SELECT opens the entry whose label is labels[1].
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        while (GameEngine.selectedIndex != 0) Phone.up();
        assertEquals("Account", MenuView.labels[1]);
        Phone.press(Phone.SELECT);
        Phone.await(55);
        // labels[i + 1] belongs to entry i, so Table news is entry 4, the one opened by choose(4).
        assertEquals("Table news", MenuView.labels[5]);
        for (int i = 0; i < entry; i++) Phone.down();
        Phone.press(Phone.SELECT);
        // Every entry first shows screen 58 while its request is under way.
        Phone.await(58);
    }

    /**
     * Polls every 10 ms while the screen stays on wait, for at most 15 seconds, then hands the
     * expected screen to Phone.await.
     */
    static void awaitAfter(int wait, int screen) {
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.screenId == wait && System.currentTimeMillis() < end) Phone.sleep(10);
        Phone.await(screen);
    }

    @Test
    public void eachEntryOpensTheScreenOfItsReply() throws Exception {
        // start(0) returns the port in use, and the URL below is built from it.
        int port = new CasinoServer().start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "demo");
        Phone.await(10);

        // A message
        choose(0);
        awaitAfter(58, 62);
        // Entry 0 ends on screen 62 with the message text in labels[1].
        assertEquals("Your balance is 1000.00", MenuView.labels[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);

        // A question; yes is sent back and the reply opens a lobby screen
        choose(1);
        // Entry 1 shows a question on 115. The left soft key sends yes, which shows 66 until the
        // lobby reply opens screen 56.
        awaitAfter(58, 115);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(66);
        awaitAfter(66, 56);
        assertEquals("Welcome to the lobby, Demo.", MenuView.labels[1]);
        // The lobby screen offers no right soft key.
        assertEquals(0, GameEngine.rightSoftKey);
        Phone.press(Phone.LEFT_SOFT);
        // From the lobby the left soft key leads to the game menu (110), and its right soft key
        // returns to the table.
        Phone.await(110);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(10);

        // The list with links
        choose(2);
        awaitAfter(58, 115);
        Phone.press(Phone.LEFT_SOFT);
        // Entry 2 also asks on 115 first, then opens list screen 54.
        awaitAfter(66, 54);
        // Two items: each name in labels is followed by its link two places on, as with Support at
        // 2 and its URL at 4.
        assertEquals(2, GameEngine.itemCount);
        assertEquals("Support", MenuView.labels[2]);
        assertEquals("http://127.0.0.1/support", MenuView.labels[4]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(10);

        // A link offer
        choose(3);
        awaitAfter(58, 33);
        // Entry 3 keeps the offered URL in GameEngine.linkUrl. The right soft key declines it and
        // goes back to the table.
        assertEquals("http://127.0.0.1/update", GameEngine.linkUrl);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(10);

        // Table news: the next deal's reply carries an in-game message
        choose(4);
        awaitAfter(58, 62);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
        // Up stakes the selected chip, and the ten ticks give the stake time to land. The left
        // presses then move the cursor to action 0 so that SELECT deals.
        Phone.up();
        Phone.ticks(10);
        for (int i = 0; i < 8 && Board.actionCursor > 0; i++) Phone.left();
        Phone.press(Phone.SELECT);
        Phone.await(14);
        // The deal waits on 14. Its reply opens 32 with the in-game message headed Table news, and
        // the left soft key goes on with the round.
        awaitAfter(14, 32);
        assertEquals("Table news", MenuView.labels[0]);
        Phone.press(Phone.LEFT_SOFT);
        FunRoundTest.awaitEither(11, 13);

        // A menu of 256 entries is taken on arrival too
        String[] entries = new String[256];
        Arrays.fill(entries, "Entry");
        // 256 does not fit in one byte, so this checks that the entry count survives serialize and
        // deserialize whole. The tag is taken on arrival, so findTag no longer finds it.
        assertNull(DataRecord.deserialize(new DataRecord(0x1C0003, 0, entries).serialize(16, 16)).findTag(0x1C0003));
        assertEquals(256, MenuView.accountLabels.length);
    }
}
