import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A round for money: deal and stand go to the stand-in, and hands, outcome and balance come from its replies */
public class MoneyRoundTest {

    @Test
    public void playsARoundAtTheServer() throws Exception {
        CasinoServer server = new CasinoServer();
        int port = server.start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "demo");
        Phone.await(10);

        // The action cursor starts on the 2500 entry, which is the stake the balance check below
        // takes off.
        assertEquals(2500, Board.actionValues[Board.actionCursor]);
        Phone.up();
        Phone.ticks(10);
        // Entry 0 deals, as in StakeLimitsTest; at most eight moves reach it.
        for (int i = 0; i < 8 && Board.actionCursor > 0; i++) Phone.left();
        Phone.press(Phone.SELECT);
        Phone.await(14);
        FunRoundTest.awaitEither(11, 13);

        // A blackjack settles at once; otherwise the reply offers decisions on two cards against the upcard
        if (GameEngine.screenId == 11) {
            // Byte 9 of a hand is its card count: two player cards, and a single dealer card while
            // the round is open.
            assertEquals(2, Board.hands[1][9]);
            assertEquals(1, Board.hands[0][9]);
            assertEquals(false, Board.actionEnabled[0]);
            assertEquals(false, Board.actionEnabled[4]);
            Phone.standAtServer();
        }
        long balance = server.accounts.get("demo").balance;
        int outcome = Board.hands[1][8];
        // The payouts of CasinoServer.settle on a 2500 stake. Blackjack (1) pays 2500 * 5 / 2 =
        // 6250, a win (2) 5000 and a push (3) 2500. A blackjack gives 100000 - 2500 + 6250 =
        // 103750.
        assertEquals(100000 - 2500 + (outcome == 1 ? 6250 : outcome == 2 ? 5000 : outcome == 3 ? 2500 : 0), balance);
        assertEquals(balance, GameEngine.balance);
        // Settling always draws the dealer a second card, into byte 11.
        assertEquals(true, Board.hands[0][11] != 0);
    }
}
