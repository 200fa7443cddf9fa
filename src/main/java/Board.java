/*
 * Runs one card-game table with three hands: slot 0 draws until it reaches 17 (the dealer), slot 1
 * is the player and slot 2 a split hand. updateState moves between screens through negative pseudo
 * screen ids. When loggedIn it queues requests on SyncThread; otherwise applyAction and endRound
 * play the round locally from the static deck, and restoreHands loads the reply and sends control
 * to screen 12. processInput, enterState and leaveState drive screens 10, 11, 12 and 13, where
 * savedHands is a displayed copy that trails hands while cards are revealed one at a time. All
 * state is static, including the loop variables index and counter, so methods sharing them must
 * not call each other inside those loops.
 */
import javax.microedition.lcdui.Canvas;

final class Board extends GameEngine {

    /**
     * Holds 312 card bytes, each encoded as rank << 2 | suit. nextCard reads it from deckPos
     * upward; it is reshuffled and deckPos reset at -18 only when not logged in.
     */
    private static byte[] deck 	   = new byte[312];
    private static int deckPos 	   = 0;
    /**
     * Chip value waiting to be added to the player's stake on screen 10 once delay passes 99 or a
     * key confirms it; 0 means nothing is pending.
     */
    static int bet				   = 0;
    /**
     * Bit set shared between the offered actions (from applyAction or restoreHands) and the
     * player's choice (collected in processInput). Bit 1 puts a side stake of half the player's
     * stake on hands[0], 2 ends the current hand, 4 draws one card, 8 doubles the stake and draws
     * once, 16 splits.
     */
    private static int actionFlags;
    /**
     * Hand now acting: 2 for the split hand, 1 for the player, 0 once play has passed to hands[0].
     * It only counts down during a round.
     */
    static byte handIndex = 1;
    /**
     * Byte timer whose use depends on the screen: it paces a pending chip on 10, card reveals on
     * 12 and a pulse on 11.
     */
    static byte delay 	= 0;
    /**
     * On screen 12 this is the hand whose next card is revealed. In applyAction it keeps the hand
     * that just ended.
     */
    static int prevHand 	   = 1;
    /**
     * Each hand has 21 bytes. Bytes 0 and 1 sum to the slot number, 2..5 hold the stake as a
     * big-endian int and 6 the hard total. Byte 7 holds the total with an ace as 11 (0 if none or
     * over 21), 8 an outcome code, 9 the card count and 10..20 the cards.
     */
    static byte[][] hands 	   = new byte[3][21];
    /**
     * Holds the first ten bytes of each hand as shown on screen. Screen 12 advances the count and
     * totals here one card at a time while hands already holds the full result.
     */
    static byte[][] savedHands = new byte[3][10];
    /**
     * Holds the stake of the last dealt round. -18 offers it again as entry 30 when balance and
     * the stake limits still allow it.
     */
    static int initialBet 	   = 0;
    /**
     * Set after a confirmation screen (-15, -16, -17). The next screen-11 pass then replays the
     * chosen action and skips the total checks.
     */
    private static boolean confirmed;
    /**
     * actionEnabled, actionCodes and actionValues are parallel arrays indexed by actionCursor;
     * enterState and updateState rebuild all three together.
     */
    static boolean[] actionEnabled  = new boolean[1];
    static int[] actionCodes;
    static int[] actionValues;
    static int actionCursor;
    /**
     * Slide offset for the action bar. Each cursor move adds or subtracts animStep, and it decays
     * toward zero on later calls.
     */
    static int animOffset;
    static int animStep = 4;
    /**
     * Set when screen 11 opens a message screen. enterState then keeps the current action list
     * instead of rebuilding it from actionFlags, which has been cleared by then.
     */
    private static boolean busy;
    /**
     * Set once the face-down placeholder in hands[0] has been turned over on screen 12, so
     * enterState does not place it again.
     */
    static boolean faceDownShown;
    /**
     * Holds ten rounds of three arrays each (player, split, dealer), newest first. payoutHistory
     * keeps the balance after each of those rounds.
     */
    static byte[][] handHistory = new byte[30][21];
    static long[] payoutHistory = new long[10];
    private static boolean soundPlayed = false;
    /**
     * Shared loop variables. endRound ends its draw loop by setting index to 100, and restoreHands
     * resets index to 0.
     */
    private static int index;
    private static int counter;

    /**
     * Plays a request locally the way a remote table would, and returns a reply built the way
     * restoreHands reads one. numValue 1 deals and numValue 2 applies the action bits under tag
     * 0x40203.
     */
    private static DataRecord applyAction(DataRecord record) {
        if (record.numValue == 1L) {
            // These header bytes make restoreHands compute slots 0, 1 and 2. Hand 1 sums to 1,
            // hand 2 to 1 + 1 = 2, and hands[0] stays 0 + 0.
            hands[2][0] = 1;
            hands[1][0] = 1;
            hands[2][1] = 1;
            // Deal order is player card, dealer card, player card; the dealer shows one card, so
            // its count is 1.
            hands[1][10] = nextCard();
            hands[0][10] = nextCard();
            hands[1][11] = nextCard();
            hands[1][9] += 2;
            hands[0][9]++;
            recomputeTotals();
            // A two-card total of 21 is marked outcome 1. It settles at once unless the dealer's
            // single card has hard total 1, because then the side-stake choice must still be
            // offered.
            if (hands[1][7] == 21) {
                hands[1][8] = 1;
                if (hands[0][6] != 1) {
                    endRound();
                }
            }

            handIndex = 1;
        }

        if (record.numValue == 2L) {
            actionFlags = record.findTag(0x40203).getInt();
            if ((actionFlags & 1) != 0) {
                // The side stake goes on hands[0], so endRound can pay it against the dealer's
                // hand. For example, a player stake of 100 gives a side stake of 50.
                setStake(hands[0], getStake(hands[1]) / 2);
            }

            if ((actionFlags & 2) != 0) {
                // Ending hand 2 moves play to hand 1 and returns to screen 11. Ending hand 1, or
                // any hand when no split exists or hand 1 already has 21, settles the round.
                prevHand = handIndex--;
                if (handIndex != 0 && hands[2][10] != 0 && hands[1][7] != 21) {
                    nextScreenId = 11;
                } else {
                    endRound();
                }
            }

            if ((actionFlags & 16) != 0) {
                // This relies on processInput's split case having already moved the second card
                // into hands[2][10] and cleared hands[1][11]. Only the stake and totals are set up
                // here.
                setStake(hands[2], getStake(hands[1]));
                handIndex = 2;
                prevHand = 2;
                // Both hard totals restart from the shared first card's rank, with ranks 10..13
                // counted as 10.
                hands[1][6] = hands[2][6] = (byte)(hands[1][10] >> 2);
                if (hands[1][6] / 10 == 1) {
                    hands[2][6] = 10;
                    hands[1][6] = 10;
                }

                hands[2][9] = 2;
                hands[1][9] = 2;
                hands[1][11] = nextCard();
                hands[2][11] = nextCard();
                recomputeTotals();
                // Splitting a rank-1 pair ends the round after one extra card each.
                if (hands[2][10] >> 2 == 1) {
                    endRound();
                } else if (hands[2][7] == 21) {
                    handIndex--;
                    if (hands[1][7] == 21) {
                        endRound();
                    }
                }
            }

            if ((actionFlags & 8) != 0) {
                // The stake doubles before the card is drawn, so a stake of 100 becomes 200.
                setStake(hands[handIndex], getStake(hands[handIndex]) << 1);
                // The next free slot is 9 + count + 1. With two cards that is slot 12.
                hands[handIndex][9 + hands[handIndex][9] + 1] = nextCard();
                recomputeTotals();
                // The value -8 marks a doubled hand. endRound looks for it to refund half against
                // a dealer ten-value-then-ace pair.
                hands[handIndex][8] = -8;
                if (hands[handIndex][7] == 21) {
                    hands[handIndex][8] = 1;
                }

                if (hands[handIndex][6] > 21) {
                    hands[handIndex][8] = 5;
                }

                // The count is raised after recomputeTotals. That is fine because recomputeTotals
                // sums every slot from 10 to 20, whatever the count.
                hands[handIndex][9]++;
                handIndex--;
                if (handIndex == 0 || hands[1][7] == 21) {
                    endRound();
                }
            }

            if ((actionFlags & 4) != 0) {
                // Same free-slot rule as the double above, but here the count is raised before the
                // totals are recomputed.
                hands[handIndex][hands[handIndex][9] + 1 + 9] = nextCard();
                hands[handIndex][9]++;
                recomputeTotals();
                // The turn ends at ten cards, at a hard total of 21 or more, or at 21 with an ace
                // as 11. The non-short-circuit | evaluates all three tests.
                if (hands[handIndex][9] == 10 | hands[handIndex][6] > 20 | hands[handIndex][7] == 21) {
                    if (hands[handIndex][7] == 21 && hands[handIndex][9] == 2 && (hands[2][9] == 0)) {
                        hands[handIndex][8] = 1;
                    }

                    if (hands[handIndex][6] > 21) {
                        hands[handIndex][8] = 5;
                    }

                    if (handIndex != 1 && hands[1][7] != 21) {
                        handIndex--;
                    } else {
                        endRound();
                    }
                }
            }
        }

        // Rebuilds the offered actions for the next decision. Bit 2 is offered in every case.
        recomputeTotals();
        actionFlags = 2;
        if (handIndex != 0 && hands[handIndex][7] != 21) {
            actionFlags |= 4;
        }

        // The side stake is offered only on hand 1's first two cards with no split, and only while
        // the dealer's single card totals 1.
        if (handIndex == 1 && hands[0][6] == 1 && hands[2][10] == 0 && (hands[1][9] == 2)) {
            actionFlags |= 1;
        }

        // A split needs two cards of equal rank or a hard total of 20. For example, 10 and K have
        // different ranks but 10 + 10 = 20, so they qualify.
        if (hands[1][9] == 2 && hands[2][9] == 0 && (hands[1][10] >> 2 == hands[1][11] >> 2 || hands[1][6] == 20)) {
            actionFlags |= 16;
        }

        // An empty slot 12 means the hand has at most two cards, which is when doubling is
        // offered.
        if (hands[handIndex][12] == 0 && hands[handIndex][7] != 21) {
            actionFlags |= 8;
        }

        if (handIndex == 2 && hands[1][7] != 21) {
            actionFlags |= 0x380;
        }

        DataRecord result = DataRecord.ofInt(0);
        // Field order matches restoreHands: the acting hand under 0x10200, the flags under
        // 0x40203, then the three hand arrays under 0x110200.
        result.appendLong(0x10200, handIndex);
        result.appendLong(0x40203, actionFlags);

        for(index = 0; index < 3; ++index) {
            result.appendObject(0x110200, hands[index]);
        }

        return result;
    }

    /**
     * The dealer draws, then each hand with a stake is settled. Returns are credited to balance,
     * and the stake bytes are left holding the amount paid back.
     */
    private static void endRound() {
        // Setting handIndex to 0 marks the round as over for applyAction and for the screens that
        // read handIndex.
        handIndex = 0;
        recomputeTotals();
        // With the count at 1, the draw loop fills slot 11 first and adds one to the count per
        // card.
        hands[0][9] = 1;

        for(index = 11; index <= 20; ++index) {
            hands[0][index] = nextCard();
            hands[0][9]++;
            recomputeTotals();
            // The dealer stops at 17 on either total. It also stops once the player hands need no
            // more dealer cards: a ten-card hand, an unsplit two-card 21, or hand 1 bust while
            // hand 2 is bust, absent or a two-card 21. Setting index to 100 exits after at most
            // ten draws.
            if (hands[0][6] > 16 || hands[0][7] > 16 || hands[1][9] == 10 || hands[1][7] == 21 && (hands[1][9] == 2) && (hands[2][9] == 0) && (hands[2][9] == 0 || hands[2][6] > 21) || hands[2][9] == 10 && (hands[1][6] > 21 || hands[1][7] == 21 && (hands[1][9] == 2)) || hands[1][6] > 21 && (hands[2][7] == 21 && (hands[2][9] == 2) || hands[2][6] > 21 || hands[2][6] == 0)) {
                index = 100;
            }
        }

        for(index = 1; index < 3; ++index) {
            // Hands with no stake are skipped, such as hand 2 when nothing was split.
            if (getStake(hands[index]) != 0) {
                // When the dealer has a two-card 21, only the side stake and an unsplit two-card
                // 21 get anything back. All other hands lose, apart from the doubled-hand refund.
                if (hands[0][7] == 21 & hands[0][9] == 2) {
                    if (getStake(hands[0]) != 0 && index == 1) {
                        hands[0][8] = 6;
                        // The side stake is returned three times over, e.g. 50 becomes 150
                        // credited. The index == 1 test credits it only once.
                        setStake(hands[0], getStake(hands[0]) * 3);
                        balance += getStake(hands[0]);
                    }

                    if (hands[index][7] == 21 && (hands[index][9] == 2) && (hands[2][9] == 0)) {
                        hands[index][8] = 3;
                        balance += getStake(hands[index]);
                    } else {
                        // A doubled hand facing a dealer first card of rank above 9 and a second
                        // of rank 1 gets half of its doubled stake back, e.g. 200 returns 100.
                        if (hands[index][8] == -8 && hands[0][10] >> 2 > 9 && (hands[0][11] >> 2 == 1)) {
                            setStake(hands[index], getStake(hands[index]) / 2);
                            balance += getStake(hands[index]);
                        } else {
                            setStake(hands[index], 0);
                        }

                        hands[index][8] = 4;
                    }
                } else if (hands[index][6] > 21) {
                    hands[index][8] = 5;
                    if (!loggedIn) {
                        setStake(hands[index], 0);
                    }
                } else if (hands[index][7] == 21 && (hands[index][9] == 2) && (hands[2][9] == 0)) {
                    hands[index][8] = 1;
                    setStake(hands[index], getStake(hands[index]) * 5 / 2);
                    balance += getStake(hands[index]);
                } else if (hands[index][9] == 10 & hands[index][6] < 22) {
                    hands[index][8] = 2;
                    setStake(hands[index], getStake(hands[index]) << 1);
                    balance += getStake(hands[index]);
                } else if (hands[0][6] > 21 & hands[index][6] < 22) {
                    hands[index][8] = 2;
                    setStake(hands[index], getStake(hands[index]) << 1);
                    balance += getStake(hands[index]);
                } else if (hands[index][6] < 22 & (hands[index][6] > hands[0][6] & (hands[index][6] > hands[0][7]) | hands[index][7] > hands[0][7] & (hands[index][7] > hands[0][6]))) {
                    hands[index][8] = 2;
                    setStake(hands[index], getStake(hands[index]) << 1);
                    balance += getStake(hands[index]);
                } else if ((hands[0][7] == hands[index][6] | hands[0][6] == hands[index][7] | hands[0][6] == hands[index][6])) {
                    hands[index][8] = 3;
                    balance += getStake(hands[index]);
                } else {
                    hands[index][8] = 4;
                    setStake(hands[index], 0);
                }
            }
        }

        // A side stake that was not paid is lost and marked 7.
        if (hands[0][8] != 6 && getStake(hands[0]) != 0) {
            hands[0][8] = 7;
            setStake(hands[0], 0);
        }

    }

    /**
     * Totals are rebuilt from scratch from slots 10..20 for all three hands; empty slots add 0.
     * For example, A then K gives hard 1 and soft 11, then hard 11 and soft 21.
     */
    private static void recomputeTotals() {
        for(int hand = 0; hand < 3; ++hand) {
            hands[hand][7] = 0;
            hands[hand][6] = 0;

            for(counter = 10; counter < hands[0].length; ++counter) {
                // Ranks 10 through 13 each count 10.
                if ((hands[hand][counter] >> 2) / 10 == 1) {
                    hands[hand][6] += 10;
                } else {
                    hands[hand][6] += hands[hand][counter] >> 2;
                }

                // Once an ace appears, the second total stays hard + 10 card after card. If it
                // ever reaches 22 it drops to 0 and stays there until another ace comes.
                if (hands[hand][7] != 0 | hands[hand][counter] >> 2 == 1) {
                    hands[hand][7] = (byte)(hands[hand][6] + 10);
                }

                if (hands[hand][7] >= 22) {
                    hands[hand][7] = 0;
                }
            }
        }

    }

    /**
     * Reads bytes 2..5 as a big-endian int. For example, bytes 0, 0, 1, 44 give 300.
     */
    static int getStake(byte[] hand) {
        return hand[5] & 255 | (hand[4] & 255) << 8 | (hand[3] & 255) << 16 | (hand[2] & 255) << 24;
    }

    private static void setStake(byte[] hand, int stake) {
        hand[2] = (byte)(stake >>> 24);
        hand[3] = (byte)(stake >>> 16);
        hand[4] = (byte)(stake >>> 8);
        hand[5] = (byte)stake;
    }

    /**
     * Combines bytes 0, 1 and 9 into a 24-bit value, which leaveState fills from the stake. A
     * stake of 300 is stored as 0, 1, 44.
     */
    static final int getBet(byte[] hand) {
        return hand[9] & 255 | (hand[1] & 255) << 8 | (hand[0] & 255) << 16;
    }

    private static byte nextCard() {
        return deck[deckPos++];
    }

    /**
     * Maps digit keys onto keyPressed, then runs the handler for screen 10, 12, 11 or 13 once per
     * call. Several branches return early.
     */
    static final void processInput() {
        // The digit key code is converted in place, so lastKeyCode stays shifted by KEY_NUM0 afterwards.
        if ((lastKeyCode -= Canvas.KEY_NUM0) >= 0 && lastKeyCode <= 9) {
            // Key 2 maps to slot 0, 8 to 1, 4 to 2, 6 to 3 and 5 to 6. The left and right handlers
            // below read slots 2 and 3.
            switch(lastKeyCode) {
            case 2:
                keyPressed[0] = true;
                break;
            case 4:
                keyPressed[2] = true;
                break;
            case 5:
                keyPressed[6] = true;
                break;
            case 6:
                keyPressed[3] = true;
                break;
            case 8:
                keyPressed[1] = true;
            }
        }

        if (screenId == 10) {
            // A pending chip reaches delay 100 after seven calls (1, 16, … 91, 106), or at once
            // when flags bit 2 is set.
            if (delay > 0) {
                if ((flags & 2) == 0) {
                    delay += 15;
                } else {
                    delay = 100;
                }

                Engine.needsRedraw = true;
            }

            // Commits the pending chip to the stake and takes it from balance. A snapshot of bytes
            // 0..9 then becomes the displayed state.
            if (bet != 0 && (delay > 99 || keyPressed[4] || keyPressed[0] || keyPressed[1] || keyPressed[6])) {
                setStake(hands[1], getStake(hands[1]) + bet);
                balance -= bet;

                for(index = 0; index < 3; ++index) {
                    for(int col = 0; col < 10; ++col) {
                        savedHands[index][col] = hands[index][col];
                    }
                }

                delay = 0;
                bet = 0;
                // When entry 0 offers the repeat stake and the cursor is on it, committing that
                // stake deals straight away.
                if (actionCodes[0] == 30 && actionCursor == 0) {
                    Engine.needsRedraw = true;
                    GameEngine.requestScreen(-13);
                    return;
                }
            }

            if (keyPressed[4] || keyPressed[6] || (keyPressed[0] || keyPressed[1]) && actionCursor != 0 && actionCursor != 1 + chipValues.length) {
                if (!keyPressed[4] && actionCursor != 0) {
                    // The last entry clears the whole stake back to balance and turns entry 0 back
                    // into 26.
                    if (actionCursor == 1 + chipValues.length) {
                        if (Engine.playingSound == Integer.MIN_VALUE) {
                            Engine.stopMusic();
                            Engine.playEffect(0, false);
                        }

                        actionCodes[0] = 26;
                        balance += getStake(hands[1]);
                        setStake(hands[1], 0);
                        Engine.needsRedraw = true;
                        --actionCursor;
                        animOffset -= animStep;
                    } else {
                        if (!keyPressed[0] && !keyPressed[6]) {
                            if (keyPressed[1]) {
                                // Removing a chip works only while the stake is at least that
                                // chip's value; otherwise effect 2 plays.
                                if (chipValues[actionCursor - 1] <= getStake(hands[1])) {
                                    setStake(hands[1], getStake(hands[1]) - chipValues[actionCursor - 1]);
                                    balance += chipValues[actionCursor - 1];
                                    if (Engine.playingSound == Integer.MIN_VALUE) {
                                        Engine.stopMusic();
                                        Engine.playEffect(4, false);
                                    }
                                } else if (Engine.playingSound == Integer.MIN_VALUE) {
                                    Engine.playEffect(2, false);
                                }
                            }
                        } else {
                            actionCodes[0] = 26;
                            // A stake above maxStake shows message 16 carrying that limit.
                            if (getStake(hands[1]) + chipValues[actionCursor - 1] > maxStake) {
                                GameEngine.requestScreen(16);
                                return;
                            }

                            // The chip is not added at once. It becomes the pending bet, and the
                            // timer above commits it.
                            if (chipValues[actionCursor - 1] <= balance) {
                                delay = 1;
                                bet = chipValues[actionCursor - 1];
                                if (Engine.playingSound == Integer.MIN_VALUE) {
                                    Engine.stopMusic();
                                    Engine.playEffect(4, false);
                                }
                            } else {
                                GameEngine.requestScreen(17);
                            }
                        }

                        Engine.needsRedraw = true;
                    }
                } else if (!transitioning) {
                    actionCursor = 0;
                    Engine.needsRedraw = true;
                    // Entry 26 deals the current stake if it meets the minimum and records it as
                    // initialBet. Entry 30 queues initialBet as a pending bet.
                    if (actionCodes[0] == 26) {
                        // minStake is the minimum stake for dealing, with a floor of 1 when it
                        // is 0.
                        if (getStake(hands[1]) < (minStake == 0 ? 1 : minStake)) {
                            GameEngine.requestScreen(21);
                            return;
                        }

                        initialBet = getStake(hands[1]);
                        GameEngine.requestScreen(-13);
                    } else {
                        delay = 1;
                        bet = initialBet;
                        if (actionCursor != 0 && Engine.playingSound == Integer.MIN_VALUE) {
                            Engine.stopMusic();
                            Engine.playEffect(4, false);
                        }
                    }
                }

                // The stake bytes 2..5 are copied so the displayed stake follows each change made
                // in this block.
                for(index = 2; index < 6; ++index) {
                    savedHands[1][index] = hands[1][index];
                }
            }

            if (keyPressed[2] && actionCursor > 0) {
                // A disabled entry to the left ends the whole call, so the decay below is skipped
                // for that frame.
                if (!actionEnabled[actionCursor - 1]) {
                    return;
                }

                --actionCursor;
                animOffset -= animStep;
                Engine.needsRedraw = true;
            }

            if (keyPressed[3] && actionCursor < actionEnabled.length - 1 && actionEnabled[actionCursor + 1]) {
                ++actionCursor;
                animOffset += animStep;
                Engine.needsRedraw = true;
            }

            if (keyPressed[5]) {
                GameEngine.requestScreen(110);
            }

            // Scaling by 81/100 with integer division reaches 0, e.g. 60, 48, 38, 30 … 1, 0.
            if (animOffset != 0) {
                Engine.needsRedraw = true;
                animOffset *= 81;
                animOffset /= 100;
            }

            if ((flags & 2) != 0) {
                animOffset = 0;
            }
        }

        // The reveal loop on screen 12: each time delay passes 99, the next card of prevHand is
        // added to savedHands and counted the same way recomputeTotals counts it.
        if (screenId == 12) {
            if (delay > 99) {
                // The saved count is capped at ten. The revealed card then sits at slot count + 9,
                // e.g. slot 10 for the first card.
                if (savedHands[prevHand][9] < 10) {
                    savedHands[prevHand][9]++;
                }

                // Rank 14 is the face-down placeholder set by enterState. It is cleared from the
                // hand and adds nothing to the shown totals.
                if (hands[prevHand][savedHands[prevHand][9] + 9] >> 2 == 14) {
                    faceDownShown = true;
                    hands[prevHand][savedHands[prevHand][9] + 9] = 0;
                } else if ((hands[prevHand][savedHands[prevHand][9] + 9] >> 2) / 10 == 1) {
                    savedHands[prevHand][6] += 10;
                } else {
                    savedHands[prevHand][6] += hands[prevHand][savedHands[prevHand][9] + 9] >> 2;
                }

                if (savedHands[prevHand][7] != 0 | hands[prevHand][savedHands[prevHand][9] + 9] >> 2 == 1) {
                    savedHands[prevHand][7] = (byte)(savedHands[prevHand][6] + 10);
                }

                if (savedHands[prevHand][7] >= 22) {
                    savedHands[prevHand][7] = 0;
                }

                // Setting -5 here plus the 10 added below gives 5, so the next reveal comes about
                // ten calls later (5, 15 … 105).
                delay = -5;
                if (savedHands[prevHand][6] > 21 && prevHand != 0) {
                    savedHands[prevHand][8] = 5;
                    Engine.playEffect(8, false);
                }

                boolean blackjack = false;
                // The hands[2][9] test uses the final split state, so a split hand never shows
                // outcome 1 here. The dealer gets no marker or effect.
                if (savedHands[prevHand][7] == 21 && (savedHands[prevHand][9] == 2) && (hands[2][9] == 0)) {
                    if (prevHand != 0) {
                        savedHands[prevHand][8] = 1;
                    }

                    if (prevHand != 0) {
                        blackjack = true;
                        Engine.playEffect(12, false);
                    }
                }

                boolean wrapped = false;
                // The search goes downward from the hand before prevHand, wrapping from 0 to 2,
                // for a hand with an unrevealed card. If it reaches -1 a second time without
                // finding one, dealing is done and control goes to -14.
                int hand = prevHand;
                if (--hand < 0) {
                    hand = 2;
                }

                // look backwards (wrapping around) for the next hand with an undealt card
                while (hand >= -1) {
                    if (hands[hand][savedHands[hand][9] + 1 + 9] != 0) {
                        prevHand = hand;
                        if (!blackjack && Engine.playingSound == Integer.MIN_VALUE) {
                            Engine.stopMusic();
                            Engine.playEffect(6, false);
                        }

                        // Setting -2 ends the search: the decrement below makes it -3, which fails
                        // the loop test.
                        hand = -2;
                    }

                    if (--hand == -1) {
                        if (wrapped) {
                            GameEngine.requestScreen(-14);
                            Engine.needsRedraw = true;
                            return;
                        }

                        hand = 2;
                        wrapped = true;
                    }
                }
            }

            // Right after the face-down card, the timer jumps to 85. With the 10 added below that
            // gives 95, so the next reveal comes within one more call.
            if (faceDownShown && prevHand == 0 && savedHands[0][9] == 1) {
                faceDownShown = false;
                delay = 85;
            }

            delay += 10;
            if ((flags & 2) != 0) {
                delay = 100;
            }

            Engine.needsRedraw = true;
        }

        if (screenId == 11) {
            if ((actionFlags & 1) != 0 && hands[1][7] == 21 && !soundPlayed) {
                soundPlayed = true;
                Engine.playEffect(9, false);
            }

            // After a confirmation screen, the action chosen earlier is replayed as if select were
            // pressed again.
            if (confirmed) {
                keyPressed[4] = true;
            }

            if (keyPressed[2] && actionCursor > 0 && actionEnabled[actionCursor - 1]) {
                --actionCursor;
                animOffset -= animStep;
                Engine.needsRedraw = true;
            }

            if (keyPressed[3] && actionCursor < actionEnabled.length - 1 && actionEnabled[actionCursor + 1]) {
                ++actionCursor;
                animOffset += animStep;
                Engine.needsRedraw = true;
            }

            // While a split hand is in play, delay cycles 100, 95 … 0, then back to 100, and the
            // screen keeps redrawing.
            if (handIndex > 0 && hands[2][6] != 0) {
                if (delay > 0) {
                    delay -= 5;
                } else {
                    delay = 100;
                }

                Engine.needsRedraw = true;
            }

            // Multiplying by 4 and dividing by 5 decays the offset, e.g. 60, 48, 38.
            if (animOffset != 0) {
                animOffset <<= 2;
                animOffset /= 5;
                Engine.needsRedraw = true;
            }

            if (keyPressed[5]) {
                busy = true;
                GameEngine.requestScreen(110);
            }

            // Each action entry runs only if it is enabled. Choices add bits to actionFlags and go
            // to -13, which sends them. Refusals open a message screen and set busy.
            if ((keyPressed[4] || keyPressed[6]) && actionCursor < actionCodes.length && actionCursor >= 0 && actionEnabled[actionCursor]) {
                switch(actionCursor) {
                case 0:
                    if (Engine.playingSound == Integer.MIN_VALUE) {
                        Engine.stopMusic();
                        Engine.playEffect(4, false);
                    }

                    // The side stake costs half of the current hand's stake and is taken from
                    // balance at once. The cursor then jumps to entry 2.
                    if (getStake(hands[handIndex]) / 2 > balance) {
                        busy = true;
                        GameEngine.requestScreen(17);
                    } else {
                        actionFlags |= 1;
                        setStake(hands[0], getStake(hands[1]) / 2);

                        for(index = 2; index < 6; ++index) {
                            savedHands[0][index] = hands[0][index];
                        }

                        balance -= getStake(hands[0]);
                        actionEnabled[0] = false;
                        actionCursor = 2;
                        animOffset = animOffset + animStep;
                        animOffset += animStep;
                        Engine.needsRedraw = true;
                        // If drawing is not offered, the side stake is sent together with bit 2,
                        // since no further decision remains.
                        if (!actionEnabled[2]) {
                            actionFlags |= 2;
                            GameEngine.requestScreen(-13);
                        }
                    }
                    break;
                case 1:
                    // When flags bit 1 is set, ending on totals below 12 first asks for
                    // confirmation through screen 19.
                    if (confirmed || hands[handIndex][6] >= 12 || hands[handIndex][7] >= 12 || (flags & 1) == 0) {
                        // Ending hand 2 is handled locally: play moves to hand 1 and doubling is
                        // enabled for it. Bit 32 rides along with the next request.
                        if (handIndex == 2 && hands[1][10] != 0 && hands[1][7] != 21) {
                            if (Engine.playingSound == Integer.MIN_VALUE) {
                                Engine.stopMusic();
                                Engine.playEffect(0, false);
                            }

                            actionFlags |= 32;
                            --handIndex;
                            actionEnabled[3] = true;
                            Engine.needsRedraw = true;
                            ++actionCursor;
                            animOffset += animStep;
                        } else {
                            actionFlags |= 2;
                            GameEngine.requestScreen(-13);
                        }
                    } else {
                        GameEngine.requestScreen(19);
                        busy = true;
                        return;
                    }
                    break;
                case 2:
                    // With flags bit 1 set, drawing on a hard total above 16 asks for confirmation
                    // through screen 18. Doubling below uses screen 20 the same way.
                    if (confirmed || hands[handIndex][6] <= 16 || (flags & 1) == 0) {
                        actionFlags |= 4;
                        GameEngine.requestScreen(-13);
                        Engine.needsRedraw = true;
                    } else {
                        GameEngine.requestScreen(18);
                        busy = true;
                    }
                    break;
                case 3:
                    if (getStake(hands[handIndex]) > balance) {
                        busy = true;
                        GameEngine.requestScreen(17);
                    } else if (confirmed || hands[handIndex][6] <= 16 || (flags & 1) == 0) {
                        actionFlags |= 8;
                        // The displayed stake doubles at once; applyAction or the remote reply
                        // doubles the real one.
                        balance -= getStake(savedHands[handIndex]);
                        setStake(savedHands[handIndex], getStake(savedHands[handIndex]) << 1);
                        Engine.needsRedraw = true;
                        GameEngine.requestScreen(-13);
                    } else {
                        GameEngine.requestScreen(20);
                        busy = true;
                    }
                    break;
                case 4:
                    if (getStake(hands[handIndex]) > balance) {
                        GameEngine.requestScreen(17);
                        busy = true;
                    } else {
                        actionFlags |= 16;
                        setStake(savedHands[2], getStake(savedHands[1]));
                        balance -= getStake(savedHands[2]);
                        // The second card moves to slot 10 of hand 2 before the request goes out,
                        // and applyAction depends on that. Both saved counts drop to 1, so screen
                        // 12 reveals from slot 11 onward.
                        hands[2][10] = hands[1][11];
                        hands[1][11] = 0;
                        savedHands[1][6] = savedHands[2][6] = (byte)(hands[1][10] >> 2);
                        if (savedHands[1][6] / 10 == 1) {
                            savedHands[2][6] = 10;
                            savedHands[1][6] = 10;
                        }

                        savedHands[2][9] = 1;
                        savedHands[1][9] = 1;
                        Engine.needsRedraw = true;
                        GameEngine.requestScreen(-13);
                    }
                }
            }

            // The flag lasts for a single pass of this screen.
            confirmed = false;
        }

        if (screenId == 13) {
            if (keyPressed[6]) {
                GameEngine.requestScreen(leftSoftKey);
            }

            if (animOffset != 0) {
                Engine.needsRedraw = true;
                animOffset *= 81;
                animOffset /= 100;
            }

            handleSoftKeys();
            // Plays one outcome effect per visit, only when no sound is playing and not coming
            // back from screen 110. It walks handIndex down over the hands the same way enterState
            // does.
            if (Engine.playingSound == Integer.MIN_VALUE && !soundPlayed && previousScreenId != 110) {
                soundPlayed = true;
                if (handIndex > 0) {
                    if (hands[handIndex][8] == 0) {
                        --handIndex;
                    }

                    if (hands[handIndex][8] == 1) {
                        if (handIndex > 0) {
                            --handIndex;
                        }

                        Engine.playEffect(12, false);
                    }

                    if (hands[handIndex][8] == 2) {
                        Engine.playEffect(5, false);
                    }

                    if (hands[handIndex][8] == 3) {
                        Engine.playEffect(7, false);
                    }

                    --handIndex;
                }
            }
        }

        // With flags bit 2 set, animations are skipped by zeroing the offset on each call.
        if ((flags & 2) != 0) {
            animOffset = 0;
        }

    }

    /**
     * Resumes a round from a stored record. This marks the session as logged in, clears the
     * history, loads the hands and makes the display match them.
     */
    static final void restoreState(DataRecord record) {
        flags |= 0x400;
        flags &= ~0x800;
        loggedIn = true;
        faceDownShown = false;
        handHistory = new byte[30][21];
        payoutHistory = new long[10];
        restoreHands(record);
        initialBet = 0;

        for(int hand = 0; hand < 3; ++hand) {
            for(index = 0; index < savedHands[0].length; ++index) {
                savedHands[hand][index] = hands[hand][index];
            }
        }

    }

    /**
     * Prepares per-screen state on entry: the action lists, the starting hand for reveals, final
     * totals and message arguments.
     */
    static final void enterState() {
        Engine.preparePlayer(6);
        Engine.preparePlayer(4);
        Engine.preparePlayer(0);
        // A confirmed return skips the slide-in; otherwise the bar starts 60 units off and decays.
        animOffset = confirmed ? 0 : 60;
        if (screenId == 10) {
            delay = 0;
            if (getStake(hands[1]) == 0) {
                Engine.playEffect(10, false);
            }
        }

        if (screenId == 12) {
            soundPlayed = false;
            delay = 0;
            prevHand = 2;
            // Reveals start at hand 2 and step down past up to two hands that have no card beyond
            // their shown count.
            if (hands[prevHand][savedHands[prevHand][9] + 9 + 1] == 0) {
                prevHand = prevHand == 0 ? 2 : prevHand - 1;
            }

            if (hands[prevHand][savedHands[prevHand][9] + 9 + 1] == 0) {
                prevHand = prevHand == 0 ? 2 : prevHand - 1;
            }

            // 56 is rank 14 with suit 0 in the card encoding, which screen 12 treats as the
            // face-down card.
            if (!faceDownShown && hands[0][11] == 0) {
                hands[0][11] = 56;
            }

            if (Engine.playingSound == Integer.MIN_VALUE) {
                Engine.playEffect(6, false);
            }
        }

        if (screenId == 11) {
            leftSoftKey = -13;
            rightSoftKey = 110;
            if (!busy) {
                actionCodes = new int[]{29, 22, 23, 24, 25};
                actionValues = new int[]{0, 0, 0, 0, 0};
                // The five entries follow bits 1, 2, 4, 8 and 16 in order. The cursor starts on
                // entry 2, or on entry 1 if drawing is not offered.
                actionEnabled = new boolean[]{(actionFlags & 1) != 0, (actionFlags & 2) != 0, (actionFlags & 4) != 0, (actionFlags & 8) != 0, (actionFlags & 16) != 0};
                actionCursor = 2;
                if ((actionFlags & 4) == 0) {
                    actionCursor = 1;
                }

                if ((actionFlags & 1) != 0 && hands[1][7] != 21 && !soundPlayed) {
                    soundPlayed = true;
                    Engine.playEffect(9, false);
                }

                // The offered bits have been copied into actionEnabled, so actionFlags is cleared
                // to collect the player's choice.
                actionFlags = 0;
            }

            busy = false;
        }

        if (screenId == 13) {
            flags &= ~0x400;

            for(index = 0; index < 3; ++index) {
                // For the result screen, the ace-high total replaces the hard total wherever one
                // exists.
                if (hands[index][7] != 0) {
                    hands[index][6] = hands[index][7];
                    hands[index][7] = 0;
                }
            }

            for(index = 0; index < 3; ++index) {
                for(int col = 6; col <= 7; ++col) {
                    savedHands[index][col] = hands[index][col];
                }
            }

            actionCodes = new int[]{28};
            actionValues = new int[]{0};
            actionEnabled = new boolean[]{true};
            actionCursor = 0;
            leftSoftKey = -18;
            rightSoftKey = 110;
            // Starts from hand 2 and steps over a hand with outcome 0. The effect then reflects
            // the first hand that has a result, and handIndex ends one below it.
            handIndex = 2;
            if (hands[handIndex][8] == 0) {
                --handIndex;
            }

            if (hands[handIndex][8] == 1 && !soundPlayed && previousScreenId != 110) {
                if (handIndex > 0) {
                    --handIndex;
                }

                Engine.stopMusic();
            }

            if (hands[handIndex][8] == 2 && !soundPlayed && previousScreenId != 110) {
                Engine.playEffect(5, false);
            }

            if (hands[handIndex][8] == 3 && !soundPlayed && previousScreenId != 110) {
                Engine.playEffect(7, false);
            }

            --handIndex;
        }

        if (screenId == 14) {
            MenuView.shownBalance = balance;
            flags |= 0x800;
        }

        if (screenId == 111) {
            itemCount = 5;
            counter = 0;

            for(index = 0; index < 30; ++index) {
                if (getBet(handHistory[index]) > 0) {
                    ++counter;
                }
            }

            // The history list has five items per round plus one header group. Three stored rounds
            // give maxIndex (1 + 3) * 5 - 1 = 19.
            maxIndex = (1 + counter) * 5 - 1;
        }

        if (screenId >= 16 && screenId < 30) {
            // Message index is screenId - 16. Screen 16 carries maxStake, 21 carries minStake, 17
            // carries 0, and the others carry the current hand's hard total × 100, e.g. 1100 for a
            // total of 11.
            GameMidlet.showMessage(screenId - 16, screenId == 16 ? maxStake : (screenId == 17 ? 0L : (screenId == 21 ? minStake : hands[handIndex][6] * 100)));
        }

    }

    static final void leaveState() {
        if (screenId == 10) {
            MenuView.shownBalance = balance;
        }

        if (screenId == 12) {
            // A real card in dealer slot 11 means the round was settled, so it is recorded in the
            // history. Otherwise only the display snapshot is refreshed.
            if (hands[0][11] != 0 && hands[0][11] >> 2 != 14) {
                for(index = 0; index < 3; ++index) {
                    int stake = getStake(savedHands[index]);
                    // The displayed stake goes into bytes 0, 1 and 9 so that getBet can read it
                    // from the history; this replaces the slot header and card count.
                    hands[index][0] = (byte)(stake >>> 16);
                    hands[index][1] = (byte)(stake >>> 8);
                    hands[index][9] = (byte)stake;
                }

                // The history shifts by three arrays and one balance, dropping the oldest round.
                for(index = 29; index > 2; --index) {
                    handHistory[index] = handHistory[index - 3];
                }

                for(index = 9; index > 0; --index) {
                    payoutHistory[index] = payoutHistory[index - 1];
                }

                // These are the live arrays, not copies. -18 allocates new ones for the next
                // round, while screen 13's total rewrite still reaches them.
                handHistory[0] = hands[1];
                handHistory[1] = hands[2];
                handHistory[2] = hands[0];
                payoutHistory[0] = balance;

                for(index = 0; index < 3; ++index) {
                    for(int col = 0; col < 9; ++col) {
                        savedHands[index][col] = hands[index][col];
                    }
                }
            } else {
                for(index = 0; index < 3; ++index) {
                    for(int col = 0; col < 10; ++col) {
                        savedHands[index][col] = hands[index][col];
                    }
                }
            }

            flags &= ~0x800;
        }

    }

    /**
     * Resolves pseudo screen ids in nextScreenId one after another. -13 sends the choice, -11
     * loads a reply, -14 picks decision or result, -18 starts a round and -48 a session.
     */
    static final void updateState(DataRecord record) {
        DataRecord request;
        if (nextScreenId == -13) {
            if (screenId == 10) {
                // A request with byte 1 deals using the player's hand; a request with byte 2 below
                // carries the action bits.
                request = DataRecord.ofByte((byte)1);
                request.appendObject(0x110200, hands[1]);
                if (loggedIn) {
                    SyncThread.enqueue(request);
                    flags |= 0x400;
                    nextScreenId = 14;
                    return;
                }

                nextScreenId = -11;
                // When not logged in the round runs locally. The reply from applyAction falls
                // through to the -11 branch below in this same call. When logged in the request
                // is queued and screen 14 waits.
                record = applyAction(request);
            } else {
                request = DataRecord.ofByte((byte)2);
                request.appendLong(0x40203, actionFlags);
                if (loggedIn) {
                    flags |= 0x400;
                    SyncThread.enqueue(request);
                    nextScreenId = 14;
                    return;
                }

                nextScreenId = -11;
                record = applyAction(request);
            }
        }

        // A new session clears the history. Without a login it also sets local limits of 10 to
        // 30000, then falls into round setup.
        if (nextScreenId == -48) {
            initialBet = 0;
            handHistory = new byte[30][21];
            payoutHistory = new long[10];
            if (!loggedIn) {
                maxStake = 30000;
                minStake = 10;
            }

            nextScreenId = -18;
        }

        if (nextScreenId == -18) {
            byte tmp;
            int pos;
            if (!loggedIn) {
                // Swaps each position with a random later one, a Fisher–Yates shuffle over all 312
                // cards.
                for(pos = 0; pos < deck.length; ++pos) {
                    // Each position is swapped with pos + offset, so offset must stay within
                    // 0..deck.length - pos - 1.
                    int offset = GameEngine.nextRandom(0, deck.length - pos);
                    tmp = deck[pos];
                    deck[pos] = deck[pos + offset];
                    deck[pos + offset] = tmp;
                }

                deckPos = 0;
            }

            flags &= ~0x800;
            busy = false;
            faceDownShown = false;
            nextScreenId = 10;
            handIndex = 1;
            hands = new byte[3][21];
            savedHands = new byte[3][10];
            prevHand = 1;
            // Entry 0 deals (26) or rebets (30), entries 1..chipValues.length are chips whose
            // values go into actionValues, and the last entry (27) clears the stake.
            actionCodes = new int[1 + (1 + chipValues.length)];
            actionCodes[1 + chipValues.length] = 27;
            // The cursor starts in the middle, e.g. 5 chips give 7 entries and cursor 3.
            actionCursor = actionCodes.length >> 1;
            actionEnabled = new boolean[1 + (1 + chipValues.length)];

            for(index = 0; index < chipValues.length + 2; ++index) {
                actionEnabled[index] = true;
            }

            // Entry 30 repeats initialBet only when it is non-zero, within minStake..maxStake and
            // covered by balance.
            if (getStake(hands[1]) != 0 || initialBet > balance || initialBet == 0 || initialBet > maxStake || initialBet < minStake) {
                actionCodes[0] = 26;
            } else {
                actionCodes[0] = 30;
                actionCursor = 0;
            }

            actionValues = new int[1 + (1 + chipValues.length)];

            for(index = 0; index < chipValues.length; ++index) {
                actionValues[index + 1] = chipValues[index];
            }

            return;
        }

        // Resuming goes to the betting screen if no dealer card exists yet, otherwise to -14. With
        // an empty stake it also moves the cursor off the deal entry.
        if (nextScreenId == -49) {
            nextScreenId = -14;
            if (hands[0][10] == 0) {
                nextScreenId = 10;
            }

            if (getStake(hands[1]) == 0 && actionCodes[0] == 26 && actionCursor == 0) {
                actionCursor = 3;
            }

            return;
        }

        if (nextScreenId == -11) {
            flags |= 0x800;
            // restoreHands sets nextScreenId to 12, so a loaded reply always goes on to the reveal
            // screen.
            restoreHands(record);
            return;
        }

        if (nextScreenId == -14) {
            // Any non-zero rank in dealer slot 11 sends control to the result screen; otherwise
            // another decision is needed.
            if (hands[0][11] >> 2 != 0) {
                nextScreenId = 13;
            } else {
                nextScreenId = 11;
            }

            return;
        }

        if (nextScreenId == -15 || nextScreenId == -17 || nextScreenId == -16) {
            confirmed = true;
            nextScreenId = 11;
        }

    }

    /**
     * Loads every hand array from the record, then the acting hand and the flags. It accepts only
     * a valid slot and an array of exactly 21 bytes, and sets nextScreenId to 12.
     */
    private static void restoreHands(DataRecord record) {
        nextScreenId = 12;
        index = 0;

        while (record.findTag(0x110200) != null) {
            byte[] header = record.findTag(0x110200).getBytes();
            // The slot is the sum of the first two bytes, as applyAction's deal writes them; fewer
            // than two bytes gives -1 and the array is ignored.
            int slot = header.length > 1 ? header[0] + header[1] : -1;

            // unlink the first following record carrying the hand tag
            DataRecord prev;
            // Each pass unlinks the first hand-tagged entry after record, so the while loop ends
            // once findTag finds no more.
            for(prev = record; prev.next != null && prev.next.tag != 0x110200; prev = prev.next) {
            }

            DataRecord removed;
            if (prev == null) {
                removed = null;
            } else {
                removed = prev.next;
                prev.next = prev.next == null ? null : prev.next.next;
            }

            byte[] handBytes = removed.getBytes();
            if (slot >= 0 && slot < hands.length && handBytes != null && handBytes.length == hands[slot].length) {
                hands[slot] = handBytes;
            }
        }

        if (record.findTag(0x10200) != null) {
            DataRecord handRecord = record.findTag(0x10200);
            // The hand index is taken only when the tag's upper half is 1 and the value lies in
            // 0..2.
            byte receivedIndex = handRecord.tag >> 16 == 1 ? (byte)handRecord.numValue : 0;
            if (receivedIndex >= 0 && receivedIndex < hands.length) {
                handIndex = receivedIndex;
            }
        }

        if (record.findTag(0x40203) != null) {
            actionFlags = record.findTag(0x40203).getInt();
        }

    }

    static {
        // six decks: rank in the upper bits, suit in the lowest two
        for(index = 0; index < 312; ++index) {
            // For example, index 14 gives rank 14 % 13 + 1 = 2 and suit 14 % 52 / 13 = 1, so the
            // byte is 2 << 2 | 1 = 9.
            deck[index] = (byte)(index % 13 + 1 << 2 | index % 52 / 13);
        }
    }
}
