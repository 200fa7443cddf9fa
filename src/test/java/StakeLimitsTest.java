/*
 * Three stake limits are hit on the fun table: selecting with no stake, a chip worth more than a
 * balance of 50, and a chip past the table limit; each refused step leaves the stake as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stake limits and their messages, each leading back to the table */
public class StakeLimitsTest {

    /**
     * Joins every label with a trailing space, so one contains check finds the amount on any line
     * and the joined text shows if the assertion fails.
     */
    static String message() {
        StringBuilder text = new StringBuilder();
        for (String line : MenuView.labels) text.append(line).append(' ');
        return text.toString();
    }

    /**
     * Steps the action cursor one press at a time toward the entry; ten presses bound the walk,
     * and the assert catches a cursor that stopped short.
     */
    static void cursor(int entry) {
        for (int i = 0; i < 10 && Board.actionCursor != entry; i++) {
            if (Board.actionCursor < entry) Phone.right();
            else Phone.left();
        }
        assertEquals(entry, Board.actionCursor);
    }

    @Test
    public void limitsShowTheirMessages() throws Exception {
        Phone.startFunTable();

        // No stake: under the minimum of 0.10
        cursor(0);
        Phone.press(Phone.SELECT);
        Phone.await(21);
        assertTrue(message(), message().contains("0.10"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);

        // A chip above the balance
        GameEngine.balance = 50;
        cursor(2);
        Phone.up();
        Phone.await(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
        assertEquals(0, Board.getStake(Board.hands[1]));

        // Over the table limit of 300
        GameEngine.balance = 200000;
        cursor(6);
        // Starting from a stake of 0, three chips of entry 6 give 30000, the 300 limit counted in
        // hundredths; a fourth would make 40000.
        for (int i = 0; i < 3; i++) Phone.up();
        Phone.ticks(10);
        assertEquals(30000, Board.getStake(Board.hands[1]));
        Phone.up();
        Phone.await(16);
        assertTrue(message(), message().contains("300"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
        assertEquals(30000, Board.getStake(Board.hands[1]));
    }
}
