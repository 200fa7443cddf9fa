/*
 * Draws the card-game screens onto the shared MenuView graphics context from Board and GameEngine
 * state. initLayout must run first, with stateCode -2, because it fills layout, spacing and
 * Board.animStep; slotX and slotY turn a hand and card index into pixels from those. drawGame
 * calls drawBoard and then draws either the dealt-card flight on screen 12 or the ring of action
 * columns. drawHud draws the bottom strip. measureColumns and drawRow serve the history table on
 * screen 111 and share the static counters i and p. Ring and swing positions come from a 180-step
 * table sine.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardRenderer extends MenuView {
	/**
	 * Half a sine period in 90 steps, scaled to 127
	 */
	private static byte[] sinTable					= {
			0x00, 0x04, 0x09, 0x0D, 0x12, 0x16, 0x1A, 0x1F,
			0x23, 0x27, 0x2B, 0x30, 0x34, 0x38, 0x3C, 0x3F,
			0x43, 0x47, 0x4B, 0x4E, 0x52, 0x55, 0x58, 0x5B,
			0x5E, 0x61, 0x64, 0x67, 0x69, 0x6C, 0x6E, 0x70,
			0x72, 0x74, 0x76, 0x77, 0x79, 0x7A, 0x7B, 0x7C,
			0x7D, 0x7E, 0x7E, 0x7F, 0x7F, 0x7F, 0x7F, 0x7F,
			0x7E, 0x7E, 0x7D, 0x7C, 0x7B, 0x7A, 0x79, 0x77,
			0x76, 0x74, 0x72, 0x70, 0x6E, 0x6C, 0x69, 0x67,
			0x64, 0x61, 0x5E, 0x5B, 0x58, 0x55, 0x52, 0x4E,
			0x4B, 0x47, 0x43, 0x3F, 0x3C, 0x38, 0x34, 0x30,
			0x2B, 0x27, 0x23, 0x1F, 0x1A, 0x16, 0x12, 0x0D, 0x09, 0x04,
	};
	
	/** Length of full sinTable cycle */
	private static int sinPeriod				= sinTable.length << 1;
	
	/** Quarter period, turns the sine into a cosine */
	private static int quarterPeriod				= sinTable.length / 2;
	
	/**
	 * Set by drawRow to the number of history rows with a zero column 8 that it stepped over
	 * before the requested row.
	 */
	private static int skipCount				= 0;
	/**
	 * initLayout replaces this with sixteen values. Pairs 0-1, 2-3 and 4-5 are the x,y bases of
	 * hands 0, 1 and 2, and 6-7 is the other base for hand 1. Pair 8-9 is where a dealt card
	 * starts, and 10-11 is where hand 0's stake meter sits.
	 */
	private static int[] layout					= new int[10];
	/**
	 * Stays null until initLayout runs, so slotX and slotY cannot be used before it. It holds the
	 * x step between the three columns, the y step per card, and the extra y gap per row of three.
	 */
	private static int[] spacing				= null;
	/**
	 * Static loop counters shared by drawRow and measureColumns, so neither may be called from
	 * inside a loop of the other.
	 */
	private static int i, p;
	
	
	/** Draw the board, then either the dealt card or the rotating column selector */
	static final void drawGame () {
		drawBoard();
		
		if (GameEngine.screenId == 12) {
			// The slot one past the hand's last card is the card being dealt. It moves linearly
			// from (layout[8], layout[9]) to its slot as delay goes from 0 to 100; at delay 50 it
			// is halfway. Past 79 it switches from image 8 to image 9.
			if (Board.hands[Board.prevHand][9 + 1 + Board.savedHands[Board.prevHand][9]] != 0)
				graphics.drawImage(iconImages[Board.delay > 79 ? 9 : 8],
						layout[8] - (layout[8] - slotX(Board.prevHand, Board.savedHands[Board.prevHand][9])) * Board.delay / 100,
						layout[9] + (slotY(Board.prevHand, Board.savedHands[Board.prevHand][9]) - layout[9]) * Board.delay / 100, Graphics.TOP | Graphics.LEFT);
			
			// The ternary is 0 for any screen at least 8 pixels wide, so the balance is anchored
			// at the right edge, screenWidth.
			drawNumber(shownBalance, screenWidth - (4 > (screenWidth >> 1) ? (screenWidth - 4 + 2) : 0), iconImages[51].getHeight() / 2, 0x10000);
			
			return;
		}

		// Draw main screen
		graphics.setColor(0xF0F0F0);
		
		// The bet meter slides the same way, from the bottom centre at seven eighths of the height
		// toward the first slot of hand 1.
		if (Board.bet != 0)
			drawMeter(Board.bet, (screenWidth / 2) - (Board.delay * ((screenWidth / 2) - slotX(1, 0)) / 100), ((7 * screenHeight) / 8) - (Board.delay * (((7 * screenHeight) / 8) - slotY(1, 0)) / 100));
		
		int		x				= 0;
		int		y				= 0;
		int		t				= 0;
		for (int i = 0; i < Board.actionCodes.length; i++) {
			if (i < Board.actionCodes.length && (Board.actionEnabled[i] || GameEngine.screenId == 10)) {
				// Columns lie on an ellipse. x is the sine and y the cosine (shifted by
				// quarterPeriod) of the column's angle relative to the selected one.
				x			= (screenWidth / 2) + sin(180 + ((i - Board.actionCursor) * Board.animStep) + Board.animOffset, screenHeight);
				// The added 180 is a whole period, so it keeps the angle non-negative for columns
				// left of the cursor. Example: the selected column at animOffset 0 has angle 180,
				// so x is the centre. With a 320-pixel height, y is sin(225) = 320*127>>7 = 317,
				// minus 26, which gives 291: bottom centre.
				y			= sin(180 + ((i - Board.actionCursor) * Board.animStep) + Board.animOffset + quarterPeriod, screenHeight) - (screenHeight / 12);
				// Only the selected column gets the highlight image, drawn beneath the frame image
				// 48.
				if (Board.actionCursor == i)
					graphics.drawImage(iconImages[49], x, y, Graphics.HCENTER | Graphics.VCENTER);
				
				graphics.drawImage(iconImages[48], x, y, Graphics.HCENTER | Graphics.VCENTER);
				
				// A column with a value shows a chip meter; chipValues is indexed one below the
				// column index.
				if (Board.actionValues[i] != 0)
					drawMeter(GameEngine.chipValues[i - 1], x, y);
				else graphics.drawImage(iconImages[Board.actionCodes[i]], x, y, Graphics.HCENTER | Graphics.VCENTER);
				
				graphics.setColor(0);
			}
		}
		
		if (GameEngine.screenId == 10) {
			// t is 23 for screens at least 44 pixels wide, shifting the stake limits right;
			// otherwise they start at the left edge.
			t	= 21 < (screenWidth >> 1) ? 23 : 0;
			graphics.drawImage(iconImages[51], t, 0, Graphics.TOP | Graphics.LEFT);
			drawNumberAligned(GameEngine.maxStake, t + 33, 5, 0x90000, Graphics.VCENTER | Graphics.LEFT);
			graphics.drawImage(iconImages[52], t, 15, Graphics.TOP | Graphics.LEFT);
			drawNumberAligned(GameEngine.minStake, t + 29, 20, 0x90000, Graphics.VCENTER | Graphics.LEFT);

			// The initial bet is only shown while column 0 is selected, holds code 30, and the
			// ring is at rest.
			if (Board.actionCursor == 0 && Board.actionCodes[0] == 30 && Board.animOffset == 0)
				drawNumberAligned(Board.initialBet, screenWidth >> 1, ((7 * screenHeight) / 8) - 11, 0xD0000, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	
	
	/** Draw score and status bar */
	static final void drawHud () {
		// Six copies of image 8 swinging along the bottom
		for (int i = 0; i < 6; i++) {
			int r		= screenWidth / 3;
			// idleTicks*10 % 360 lies in 0..359, so adding 360 keeps the angle positive. Ten steps
			// per tick repeat the 180-step period every 18 ticks, and each copy trails the
			// previous one by 5 steps.
			int x		= screenWidth / 2 + sin(360 + (180 - GameEngine.idleTicks * 10 % 360) + i * 5, r);
			int y		= screenHeight - fontHeight * 3 / 2 - 2;
			graphics.drawImage(iconImages[8], x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		{
			if (labels != null && itemSize > -1 && labels.length > itemSize && labels[itemSize] != null) {
				drawBeveledRect(screenWidth / 6, screenHeight - fontHeight * 3 / 2, screenWidth * 2 / 3, fontHeight, 0, 0);
				graphics.setFont(font);

				// grad is a triangle wave: it rises from 0 to 32 and falls back over every 64
				// ticks. For example, tick 40 gives 24, so the blend amount is 144, peaking at
				// 192.
				int grad 						= GameEngine.idleTicks % 64;
				if (grad > 32) grad				= 64 - grad;
				
				// Draw the current labels message
				setBlendedColor(0x0F0F0F, 0xFFFFFF, grad * 6);
				graphics.drawString(labels[itemSize], screenWidth / 2, screenHeight - fontHeight * 3 / 2, Graphics.TOP | Graphics.HCENTER);
			}

			// Shift the origin back by half the canvas size
			graphics.translate(-clipWidth / 2, -clipHeight / 2);
		}
	}
	
	
	/**
	 * Card slot i is placed at column i % 3. Hand 1 moves to the layout[6] base while
	 * hands[2][6] is set.
	 */
	private static int slotX (int hand, int card) {
		// While hands[2][6] is set, hand 1 is drawn from the alternate base in layout[6] and
		// layout[7].
		if (hand == 1 && Board.hands[2][6] != 0)
			return layout[6] + spacing[0] * (card % 3);

		return layout[hand << 1] + spacing[0] * (card % 3);
	}
	
	
	private static int slotY (int hand, int card) {
		if (hand == 1 && Board.hands[2][6] != 0)
			return layout[7] + spacing[1] * card + (card / 3) * spacing[2];

		// Example: card 4 sits 11*(4%3) = 11 right and 1*4 + (4/3)*6 = 10 down from the hand base.
		// Each card drops one pixel, and each new row of three drops six more.
		return layout[(hand << 1) + 1] + spacing[1] * card + (card / 3) * spacing[2];
	}
	

	private static void drawCard (byte v, int x, int y, boolean rotate) {
		// A value whose rank part (v >> 2) is 14, such as the face-down card 56, draws image 8
		// instead of a face.
		if (v >> 2 == 14) {
			graphics.drawImage(iconImages[8], x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		// The rotated form is a 19x24 white card. Two offset black rectangles give it a border
		// with notched corners.
		if (rotate) {
			graphics.setColor(0);
			graphics.fillRect(x + 1, y, 17, 24);
			graphics.fillRect(x, y + 1, 19, 22);
			
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(x + 1, y + 1, 17, 22);
		}
		else graphics.drawImage(iconImages[7], x, y, Graphics.TOP | Graphics.LEFT);

		// The low two bits are the suit; suits 1 and 3 are red. The fill is sized to the rank
		// image 30+rank, which is drawn over it. Example: v=29 gives rank 7, suit 1, red, rank
		// image 37 and suit image 11.
		graphics.setColor((v & 3) % 2 == 1 ? 0xFF0000 : 0);
		graphics.fillRect(x + 2, y + 2, iconImages[30 + (v >> 2)].getWidth(), iconImages[30 + (v >> 2)].getHeight());
		
		graphics.drawImage(iconImages[30 + (v >> 2)], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		
		// The suit image 10+suit sits below the rank; the rotated table card uses a smaller inset.
		if (rotate)
			graphics.drawImage(iconImages[10 + (v & 3)], x + 1 + 8, y + 1 + 7, Graphics.TOP | Graphics.HCENTER);
		else
			graphics.drawImage(iconImages[10 + (v & 3)], x + 1 + 15, y + 2 + 22, Graphics.HCENTER | Graphics.VCENTER);
	}

	
	static final void drawBoard () {
		graphics.drawImage(iconImages[14], (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
		
		// Draw cards
		for (int i = 0; i < 3; i++) {
			// A hand's cards start at index 10, and savedHands[i][9] holds their count.
			for (int j = 9 + 1; j <= 9 + Board.savedHands[i][9]; j++)
				if (GameEngine.screenId != 13)
					drawCard(Board.hands[i][j],
							slotX(i, j - 9 - 1), slotY(i, j - 9 - 1), false);
				else
					drawCard(Board.hands[i][j],
							(slotX(i, j - 9 - 1) * (8 - GameEngine.transitionStep)) >> 3, (slotY(i, j - 9 - 1) * (8 - GameEngine.transitionStep)) >> 3, false);
			
			// Card 56 has rank part 14, so it draws image 8 over hand 0's second slot.
			if (i == 0 && Board.faceDownShown)
				drawCard((byte) 56, slotX(0, 1), slotY(0, 1), false);

			// Draw row markers
			if (!GameEngine.transitioning || GameEngine.screenId != 13) {
				// Columns 6 and 7 of a saved hand are printed right-aligned just left of its first
				// slot, the second 8 pixels lower. They are hidden during the screen 13
				// transition.
				if (Board.savedHands[i][6] != 0)
					drawIntValue(Board.savedHands[i][6], slotX(i, 0) - 1, slotY(i, 0), Graphics.TOP | Graphics.RIGHT);
				
				if (Board.savedHands[i][7] != 0)
					drawIntValue(Board.savedHands[i][7], slotX(i, 0) - 1, slotY(i, 0) + 7 + 1, Graphics.TOP | Graphics.RIGHT);
			}
			
			// Draw icon
			if (Board.getStake(Board.savedHands[i]) != 0) {
				// During screen 13 the meter sinks 10 pixels per transition step while the cards
				// shrink toward the origin by (8 - step)/8.
				drawMeter(Board.getStake(Board.savedHands[i]),
						i == 0 ? layout[10] : slotX(i, 0),
						(i == 0 ? layout[11] : slotY(i, 0)) - (iconImages[1].getHeight() / 2)
						+ (GameEngine.screenId == 13 ? GameEngine.transitionStep * 10 : 0));
				
				if (!GameEngine.transitioning || GameEngine.screenId != 13)
					drawNumberAligned(Board.getStake(Board.savedHands[i]),
							(i == 0 ? layout[10] : slotX(i, 0)) + 12 + 1,
							(i == 0 ? layout[11] : slotY(i, 0)) - 12 - 1, 0xD0000, Graphics.VCENTER | Graphics.LEFT);
				
				if (i == 0) graphics.drawImage(iconImages[29], layout[10] - 12, layout[11] - 7, Graphics.TOP | Graphics.LEFT);
			}
			
			if ((!GameEngine.transitioning || GameEngine.screenId != 13)
					&& Board.savedHands[i][8] > 0) {
				// Status image 14+value; for hands other than 0 it is raised 25 pixels above the
				// first slot when a stake meter is there, and 1 pixel when not.
				graphics.drawImage(iconImages[14 + Board.savedHands[i][8]],
						i == 0 ? layout[10] - 12 : slotX(i, 0) + 12 + 5,
						i == 0 ? layout[11] - 7 : slotY(i, 0) - (Board.getStake(Board.savedHands[i]) == 0 ? 1 : 25),
						i == 0 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.HCENTER);

				if (i == 0) graphics.drawImage(iconImages[29], layout[10] - 12, layout[11] - 7, Graphics.TOP | Graphics.LEFT);
			}
			
			// The marker over the active hand bounces: (50-delay)^2/500 lifts it 5 pixels at delay
			// 0 and 0 at delay 50.
			if (Board.handIndex == i && GameEngine.screenId != 13 && Board.hands[2][6] != 0) 
				graphics.drawImage(iconImages[50], slotX(i, 0) + 32, slotY(i, 0) - 25 - (50 - Board.delay) * (50 - Board.delay) / 500, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		drawNumber(shownBalance, screenWidth - (4 > (screenWidth >> 1) ? (screenWidth - 4 + 2) : 0), iconImages[51].getHeight() / 2, 0x10000);
	}
	

	static final void drawRow(int j, int column, int x, int y) {
		// Only the history table, screen 111, has rows to draw.
		if (GameEngine.screenId != 111) return;
		
		int		s					= j - 1;
		
		// Count the rows to skip before row j
		skipCount					= 0;
		// Each step can skip up to two rows whose column 8 is zero. The method returns if the
		// skipping runs past the end of handHistory.
		for (i = 0; i < j; i++) {
			// Each visible row may step over up to two history rows with a zero column 8. Example:
			// j=2 with only row 0 empty gives skipCount 1, so history row 2 is drawn.
			if (Board.handHistory.length <= i + skipCount) return;
			
			if (Board.handHistory[i + skipCount][8] == 0)
				skipCount++;
			
			if (Board.handHistory.length <= i + skipCount) return;
			
			if (Board.handHistory[i + skipCount][8] == 0)
				skipCount++;
		}

		// j becomes the history row index; from here rows are grouped in threes, one payout per
		// group.
		j							= s + skipCount;
		
		graphics.setColor(0);
		// A black line with a white line above it separates each group of three.
		if (j % 3 == 0)
			graphics.drawLine(0, y, 400, y);
		
		graphics.setColor(0xFFFFFF);
		if (j % 3 == 0)
			graphics.drawLine(0, y - 1, 400, y - 1);

		
		if (column == 0) {
			if (j % 3 == 2)
				graphics.drawImage(iconImages[29], x, y + 1, Graphics.TOP | Graphics.LEFT);
			
			// A zero bet prints a blank instead of a number.
			if (Board.getBet(Board.handHistory[j]) == 0)
				graphics.drawString(" ", x, y, Graphics.TOP | Graphics.LEFT);
			else
				drawNumberAligned(Board.getBet(Board.handHistory[j]), x + GameEngine.itemOffsets[0] / 2, y + (itemSize / 2) + (j % 3 == 2 ? 3 : 0), 0x90000, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		if (column == 1) {
			drawNumberAligned(Board.getStake(Board.handHistory[j]), x + GameEngine.itemOffsets[1] / 2, y + (itemSize / 2) + (j % 3 == 2 ? 3 : 0), 0x90000, Graphics.VCENTER | Graphics.HCENTER);			
		}
		
		if (column == 4) {
			// Column 4 shows the group's single payout, payoutHistory[j/3].
			drawNumberAligned(Board.payoutHistory[j / 3], x + GameEngine.itemOffsets[4] / 2, y + (itemSize / 2), 0x90000, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		if (column == 2) {
			if (Board.handHistory[j][6] != 0) {
				// The third row of each group of three draws no cards in column 2.
				if (j % 3 == 2) return;
				drawIntValue(Board.handHistory[j][7] == 0 ? Board.handHistory[j][6] : Board.handHistory[j][7], x, y + 1, Graphics.TOP | Graphics.LEFT);
				for (i = 9 + 1; i < Board.hands[0].length; i++)
					if (Board.handHistory[j][i] != 0)
						drawCard(Board.handHistory[j][i], x + 2 + (i - 9) * 13, y + 2, true);
			}
		}
		
		if (column == 3) {
			if (Board.handHistory[j][6] != 0) {
				// Column 3 always shows the third row of the group, (j/3)*3+2. Example: j=4 reads
				// row 5.
				drawIntValue(Board.handHistory[(j / 3) * 3 + 2][7] == 0 ? Board.handHistory[(j / 3) * 3 + 2][6] : Board.handHistory[(j / 3) * 3 + 2][7], x, y + 1, Graphics.TOP | Graphics.LEFT);
				for (i = 9 + 1; i < Board.hands[0].length; i++)
					if (Board.handHistory[(j / 3) * 3 + 2][i] != 0)
						drawCard(Board.handHistory[(j / 3) * 3 + 2][i], x + 2 + (i - 9) * 13, y + 2, true);
			}
		}
	}

	
	/** Measure the widths of the table columns */
	static final void measureColumns () {
		if (GameEngine.screenId != 111) return;
		
		// 27 is the row height that drawRow centres its numbers on.
		itemSize				= 27;

		// Each column starts at its header label width and then widens to its widest entry in the
		// first ten history rows.
		for (i = 0; i < 5; i++)
			GameEngine.itemOffsets[i] 		= font.stringWidth(labels[i]);
		
		for (i = 0; i < 10; i++) {
			GameEngine.itemOffsets[0] 		= Math.max(GameEngine.itemOffsets[0], measureNumber(Board.getBet(Board.handHistory[i]), 0x90000));
			GameEngine.itemOffsets[1] 		= Math.max(GameEngine.itemOffsets[1], measureNumber(Board.getStake(Board.handHistory[i]), 0x90000));

			// p stops at the first empty card slot. Three cards at 10..12 give p=13, so the width
			// is 2 + 4*13 + 17 = 71.
			for (p = 9 + 1; p < Board.hands[0].length && Board.handHistory[i][p] != 0; p++) ;
			GameEngine.itemOffsets[2]		= Math.max(GameEngine.itemOffsets[2], 2 + (p - 9) * 13 + 17);
			
			for (p = 9 + 1; p < Board.hands[0].length && Board.handHistory[(i / 3) * 3 + 2][p] != 0; p++) ;
			GameEngine.itemOffsets[3]		= Math.max(GameEngine.itemOffsets[3], 2 + (p - 9) * 13 + 17);
			
			GameEngine.itemOffsets[4]		= Math.max(GameEngine.itemOffsets[4], measureNumber(Board.payoutHistory[i], 0x90000));
		}
	}
	
	
	/** Compute the column step and the slot positions */
	static final void initLayout () {
		// Layout is only computed while stateCode is -2.
		if (GameEngine.stateCode == -2) {
			int widest				= 0;
			
			// Get the widest column image
			for (int i = 0; i < Board.actionCodes.length; i++)
				if (Board.actionCodes[i] != 0 && iconImages[Board.actionCodes[i]].getWidth() > widest)
					widest				= iconImages[Board.actionCodes[i]].getWidth();
			
			// Angle step at which the columns' sine offset exceeds the limit
			for (int i = 1; sin(i, screenHeight) <= (GameEngine.screenId == 11 ? ((widest >> 2) * 3) : GameEngine.screenId == 10 ? Math.max((widest >> 2) * 3, 37) : 37); i++)
				Board.animStep		= i + 1;
			
			// Set interface positions
			spacing					= new int[] { 10 + 1, 1, 6 };
			
			// The values are paired x,y, as described for layout; spacing gives 11 pixels between
			// columns, 1 per card and 6 per row of three.
			layout				= new int[] {
					screenWidth / 2 - 32, 15 * screenHeight / 100,
					screenWidth / 2 - 32, 60 * screenHeight / 100, 
					70 * screenWidth / 100, 60 * screenHeight / 100, 
					10 * screenWidth / 100, 60 * screenHeight / 100, 
					screenWidth - 10 - 32, 5, 8 * screenWidth / 100, 35 * screenHeight / 100,
					screenWidth - 10 - 32, 5,
					0, screenHeight
			};
		}
	}
	
	
	/**
	 * Table-based sine, one step per table entry
	 * 
	 * @return amplitude * sin(j) / 128
	 */
	private static int sin(int j, int amplitude) {
		// The index is taken modulo 180, and the second half negates the first. Example: sin(100,
		// 256) is -table[10] = -43, and 256*-43 >> 7 = -86. Above, the column step for a 320-pixel
		// height and limit 37 ends as 4, since table[4]=18 gives 45.
		return (amplitude * ((j = j % sinPeriod) < sinTable.length
				? sinTable[j] : -sinTable[j - sinTable.length])) >> 7;
	}
}
