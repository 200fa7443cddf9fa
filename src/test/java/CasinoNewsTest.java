/*
 * Logs in at a local CasinoServer and opens the help menu as the game menu's fourth entry. After a
 * login that menu has five entries, with Casino news last. Up wraps from the first entry to it,
 * and its reply shows screen 62 headed Casino news.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a login the help menu offers the casino's news, which the stand-in answers with a message */
public class CasinoNewsTest {

    @Test
    public void helpMenuOpensTheNews() throws Exception {
        int port = new CasinoServer().start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "demo");
        Phone.await(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        for (int i = 0; i < 3; i++) Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(113);

        assertEquals(4, GameEngine.maxIndex);
        assertEquals("Casino news", MenuView.labels[5]);
        Phone.up();
        Phone.press(Phone.SELECT);
        Phone.await(58);
        AccountMenuTest.awaitAfter(58, 62);
        assertEquals("Casino news", MenuView.labels[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
    }
}
