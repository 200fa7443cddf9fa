import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round for fun: bet, deal, stand, the round settles; then history and leaving the table */
public class FunRoundTest {

    /**
     * Waits up to 15 s for screen a or b with no transition running. The && binds before ||, so a
     * running transition keeps it waiting on either screen. One tick follows.
     */
    static void awaitEither(int a, int b) {
        long end = System.currentTimeMillis() + 15000;
        while ((GameEngine.screenId != a && GameEngine.screenId != b || GameEngine.transitioning) && System.currentTimeMillis() < end) Phone.sleep(10);
        Phone.ticks(1);
    }

    @Test
    public void playsARoundForFun() throws Exception {
        Phone.startFunTable();
        // Amounts are in hundredths: 200000 is 2000.00, and the 10.00 chip is 1000.
        assertEquals(200000, GameEngine.balance);

        // Up on the 10.00 chip stakes it after a short delay
        assertEquals(1000, Board.actionValues[Board.actionCursor]);
        Phone.up();
        Phone.ticks(10);
        assertEquals(1000, Board.getStake(Board.hands[1]));
        assertEquals(199000, GameEngine.balance);
        // At most 8 presses to the first action, the deal.
        for (int i = 0; i < 8 && Board.actionCursor > 0; i++) Phone.left();
        Phone.press(Phone.SELECT);
        awaitEither(11, 13);

        // The deal may settle at once (13) or leave the hand to play (11).
        if (GameEngine.screenId == 11) {
            // Stops at the second action, and never makes more than 4 presses.
            for (int i = 0; i < 4 && Board.actionCursor > 1; i++) Phone.left();
            Phone.press(Phone.SELECT);
            if (GameEngine.screenId != 13) awaitEither(13, 19);
            if (GameEngine.screenId == 19) {
                Phone.press(Phone.LEFT_SOFT);
                Phone.await(13);
            }
        }
        assertEquals(13, GameEngine.screenId);
        int outcome = Board.hands[1][8];
        int paid = Board.getStake(Board.hands[1]);
        // After settling, the stake field holds what was paid on 1000: 2500 for a blackjack, 2000
        // for a win, 1000 for a push, else 0.
        assertEquals(outcome == 1 ? 2500 : outcome == 2 ? 2000 : outcome == 3 ? 1000 : 0, paid);
        assertEquals(199000 + paid, GameEngine.balance);

        // The next round offers the last stake again
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
        assertEquals(30, Board.actionCodes[0]);

        // History lists the round with the balance after it
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(111);
        assertEquals(9, GameEngine.maxIndex);
        // Entry 0 of the history is the latest round.
        assertEquals(GameEngine.balance, Board.payoutHistory[0]);
        assertTrue(MenuView.contentHeight > 0);

        // Leaving the table resets the fun balance
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        // At most 6 presses to reach entry 5.
        for (int i = 0; i < 6 && GameEngine.selectedIndex != 5; i++) Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(105);
        assertEquals(200000, GameEngine.balance);
    }
}
