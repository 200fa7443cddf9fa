import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** A money round left open at the stand-in comes back at the next login, and settles with the stake taken once */
public class RoundRestoredTest {

    @Test
    public void loginRestoresTheOpenRound() throws Exception {
        CasinoServer server = new CasinoServer();
        int port = server.start(0);
        // A round dealt in an earlier session and left on the decision screen
        CasinoServer.Account demo = server.accounts.get("demo");
        CasinoServer.Session earlier = new CasinoServer.Session();
        earlier.account = demo;
        // A hand in CasinoServer's 21-byte layout; its stake goes in bytes 2 to 5.
        byte[] hand = new byte[21];
        CasinoServer.stake(hand, 2500);
        // Deals again until the dealer holds one card, that is, until a round did not settle at
        // once on a blackjack. Every deal takes a new stake, so the balance is read only
        // afterwards.
        while (demo.hands == null || demo.hands[0][9] != 1) {
            server.play(earlier, 1, Arrays.asList(new CasinoServer.Record(CasinoServer.HAND, 0, hand)), new ArrayList<CasinoServer.Record>());
        }
        long dealt = demo.balance;

        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "demo");
        // Screen 109 offers the open round, and the left soft key takes it to the table.
        Phone.await(109);
        assertEquals(dealt, GameEngine.balance);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(11);
        assertArrayEquals(demo.hands[0], Board.hands[0]);
        assertArrayEquals(demo.hands[1], Board.hands[1]);

        // Stand: the round goes on at the stand-in and settles
        Phone.standAtServer();
        int outcome = Board.hands[1][8];
        // dealt already lacks the stake, so standing adds only the payout: 5000 on a win, 2500 on
        // a push. Blackjack cannot occur here, since it would have settled at the deal.
        assertEquals(dealt + (outcome == 2 ? 5000 : outcome == 3 ? 2500 : 0), demo.balance);
        assertEquals(demo.balance, GameEngine.balance);
    }
}
