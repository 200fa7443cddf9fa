import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules a fun round rests on: Board deals from a stacked shoe and settles locally */
public class BoardRulesTest {

    /**
     * Bits of the action field (tag 0x40203) in requests and replies.
     */
    static final int STAND = 2, HIT = 4, DOUBLE = 8, SPLIT = 16, INSURE = 1;

    /** Puts the ranks (1 ace .. 13 king) on top of the shoe: player, dealer up, player, then the draws */
    static void shoe(int... ranks) throws Exception {
        Field deck = Board.class.getDeclaredField("deck");
        deck.setAccessible(true);
        byte[] cards = (byte[]) deck.get(null);
        // Rank in bits 2 and up, and the low bit alternates with position. For example, king at
        // position 2 is 13 << 2 | 0 = 52.
        for (int i = 0; i < ranks.length; i++) cards[i] = (byte) (ranks[i] << 2 | i & 1);
        Field pos = Board.class.getDeclaredField("deckPos");
        pos.setAccessible(true);
        // The next deal draws from index 0, the stacked cards.
        pos.setInt(null, 0);
    }

    /**
     * Sends a command byte and the action bits to the private applyAction and returns its reply.
     */
    static DataRecord play(int command, int actions) throws Exception {
        DataRecord request = DataRecord.ofByte((byte) command);
        request.appendLong(0x40203, actions);
        Method apply = Board.class.getDeclaredMethod("applyAction", DataRecord.class);
        apply.setAccessible(true);
        return (DataRecord) apply.invoke(null, request);
    }

    /** Deals with a stake of 1000 taken from a balance of 10000 */
    static DataRecord deal(int... ranks) throws Exception {
        shoe(ranks);
        // Fresh hands each time, so no state from the previous round carries over.
        Board.hands = new byte[3][21];
        // The stake is stored high byte first in hand 1, bytes 4 and 5: 1000 = 0x03E8, so 3 and
        // (byte) 0xE8.
        Board.hands[1][4] = 1000 >> 8;
        Board.hands[1][5] = (byte) 1000;
        GameEngine.balance = 9000;
        return play(1, 0);
    }

    @Before
    public void fun() {
        // Not logged in: Board settles the round itself.
        GameEngine.loggedIn = false;
    }

    @Test
    public void settlesEachOutcome() throws Exception {
        // Blackjack pays 3 to 2, and the dealer draws only the hole card
        deal(1, 9, 13, 7);
        // hands[1][8] is the outcome: 1 blackjack, 2 win, 3 push, 4 loss, 5 bust. 3 to 2 on 1000
        // returns 1000 + 1500.
        assertEquals(1, Board.hands[1][8]);
        assertEquals(9000 + 2500, GameEngine.balance);
        // Byte 9 counts cards, so the dealer holds just its up card and hole card.
        assertEquals(2, Board.hands[0][9]);

        // A bust loses at once
        deal(10, 9, 6, 8, 5);
        play(2, HIT);
        assertEquals(5, Board.hands[1][8]);
        assertEquals(9000, GameEngine.balance);

        // The dealer draws to 16 and busts: a win pays double
        deal(10, 10, 8, 6, 9);
        play(2, STAND);
        // Dealer 10 up plus 6 in the hole is 16, so it draws the 9: 25.
        assertEquals(25, Board.hands[0][6]);
        assertEquals(2, Board.hands[1][8]);
        assertEquals(9000 + 2000, GameEngine.balance);

        // The dealer stands on soft 17; a push returns the stake
        deal(10, 1, 7, 6);
        play(2, STAND);
        assertEquals(3, Board.hands[1][8]);
        assertEquals(9000 + 1000, GameEngine.balance);

        // Higher total wins, lower loses
        deal(10, 10, 9, 8);
        play(2, STAND);
        assertEquals(2, Board.hands[1][8]);
        deal(10, 10, 7, 8);
        play(2, STAND);
        assertEquals(4, Board.hands[1][8]);
        assertEquals(9000, GameEngine.balance);
    }

    @Test
    public void insuranceAgainstADealerBlackjackPaysTwoToOne() throws Exception {
        DataRecord reply = deal(10, 1, 9, 13);
        assertTrue((reply.findTag(0x40203).getInt() & INSURE) != 0);
        GameEngine.balance -= 500;
        // Insurance is half the stake, 500, taken off by the test. The dealer's ace and king pay
        // it 2 to 1, giving 1500 back, while the main bet loses.
        play(2, INSURE | STAND);
        assertEquals(6, Board.hands[0][8]);
        assertEquals(4, Board.hands[1][8]);
        assertEquals(8500 + 1500, GameEngine.balance);

        // Lost insurance when the dealer has no blackjack
        deal(10, 1, 9, 6);
        GameEngine.balance -= 500;
        // The 500 is lost. Player 19 beats the dealer's soft 17 (ace + 6) and gets 2000.
        play(2, INSURE | STAND);
        assertEquals(7, Board.hands[0][8]);
        assertEquals(2, Board.hands[1][8]);
        assertEquals(8500 + 2000, GameEngine.balance);
    }

    @Test
    public void doubleAndSplit() throws Exception {
        // Double: one more card at twice the stake, and the round ends
        DataRecord reply = deal(5, 10, 6, 10, 8);
        assertTrue((reply.findTag(0x40203).getInt() & DOUBLE) != 0);
        GameEngine.balance -= 1000;
        // 5 + 6 = 11, and the double draws the 10 for 21. The dealer's 10 + 8 is 18, so the
        // doubled 2000 pays 4000.
        play(2, DOUBLE);
        assertEquals(3, Board.hands[1][9]);
        assertEquals(21, Board.hands[1][6]);
        assertEquals(2, Board.hands[1][8]);
        assertEquals(8000 + 4000, GameEngine.balance);

        // A doubled hand against a ten up and an ace in the hole gets half its stake back
        deal(5, 10, 6, 2, 1);
        GameEngine.balance -= 1000;
        // The double draws the 2 for 13 and the dealer's hole ace makes blackjack. Half of 2000
        // comes back: 1000.
        play(2, DOUBLE);
        assertEquals(4, Board.hands[1][8]);
        assertEquals(8000 + 1000, GameEngine.balance);

        // Split: the second card moves to hand 2 (as the table does), each hand gets a card, hand 2 plays first
        reply = deal(8, 6, 8, 3, 2, 10, 10);
        assertTrue((reply.findTag(0x40203).getInt() & SPLIT) != 0);
        // Hand 2 takes its first card at byte 10, and hand 1's second card at byte 11 is cleared.
        Board.hands[2][10] = Board.hands[1][11];
        Board.hands[1][11] = 0;
        GameEngine.balance -= 1000;
        reply = play(2, SPLIT);
        assertEquals(2, reply.findTag(0x10200).numValue);
        assertEquals(1000, Board.getStake(Board.hands[2]));
        assertEquals(11, Board.hands[1][6]);
        assertEquals(10, Board.hands[2][6]);
        play(2, STAND);
        play(2, STAND);
        // The dealer draws 10 and 10 on its 6 and busts: both hands win
        assertEquals(2, Board.hands[1][8]);
        assertEquals(2, Board.hands[2][8]);
        assertEquals(8000 + 4000, GameEngine.balance);
    }

    @Test
    public void totalsCountAcesAsOneOrEleven() throws Exception {
        deal(1, 10, 6);
        // Byte 6 counts aces as 1, and byte 7 is the total with one ace as 11, or 0 when there is
        // none: ace + 6 gives 7 and 17.
        assertEquals(7, Board.hands[1][6]);
        assertEquals(17, Board.hands[1][7]);
        play(2, HIT);
        deal(1, 10, 6, 9);
        play(2, HIT);
        assertEquals(16, Board.hands[1][6]);
        // 1 + 6 + 9 = 16. With an ace as 11 it would be 26, over 21, so byte 7 is 0.
        assertEquals(0, Board.hands[1][7]);
        deal(1, 10, 1);
        assertEquals(2, Board.hands[1][6]);
        assertEquals(12, Board.hands[1][7]);
        deal(12, 10, 13);
        assertEquals(20, Board.hands[1][6]);
        assertEquals(0, Board.hands[1][7]);
    }
}
