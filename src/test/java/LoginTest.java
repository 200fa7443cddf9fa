/*
 * Logs in as demo at a local CasinoServer and waits up to 15 seconds for table screen 10. While
 * waiting it keeps the largest MenuView.itemSize seen on status screen 123. It then checks session
 * flag bit 1, loggedIn, and the balance, chip values, stake limits and player name taken from the
 * reply.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logging in at the stand-in server opens the money table with the reply's balance, chips and limits */
public class LoginTest {

    @Test
    public void logsInAndOpensTheMoneyTable() throws Exception {
        int port = new CasinoServer().start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "demo");
        int status = 0;
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.screenId != 10 && System.currentTimeMillis() < end) {
            // A value of at least 2 shows that the status line moved on during the connection.
            if (GameEngine.screenId == 123) status = Math.max(status, MenuView.itemSize);
            Phone.sleep(1);
        }
        Phone.await(10);
        assertTrue("the status line followed the connection", status >= 2);
        assertEquals(1, SyncThread.flags & 1);
        assertTrue(GameEngine.loggedIn);
        assertEquals(100000, GameEngine.balance);
        assertArrayEquals(CasinoServer.CHIP_VALUES, GameEngine.chipValues);
        assertEquals(CasinoServer.MIN_STAKE, GameEngine.minStake);
        assertEquals(CasinoServer.MAX_STAKE, GameEngine.maxStake);
        // Demo is capitalised, unlike the typed name demo.
        assertEquals("Demo", GameMidlet.playerName);
    }
}
