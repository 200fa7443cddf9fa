/*
 * Draws menu, list, form, table, text-page and title screens through one shared Graphics, picking
 * each frame's drawing from GameEngine.stateCode and screenId and handing game states to
 * BoardRenderer. All layout lives in static fields whose meaning changes with the state.
 * resetState clears them, layoutItems fills them for the current state, and paint reads them.
 * layoutItems must run after resetState, because it adds to offsetY, clipHeight and contentHeight
 * instead of setting them. paint translates by the layout offsets and any slide-in anchor, clips,
 * draws the state and a scroll track, then resets translation and clip before an optional reveal
 * wipe; the remaining methods draw tiled bars, marquee text, gradients, bevels and numbers made of
 * digit images.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuView {

    // -- Indices into the `menuImages` array --
    private static final int IMG_TITLE_LOGO        = 0;
    private static final int IMG_SLIDER_LEFT       = 2;
    private static final int IMG_SLIDER_CENTER     = 3;
    private static final int IMG_SLIDER_RIGHT      = 4;
    private static final int IMG_TITLE_PEDESTAL    = 7;  // tiled horizontally along baseY on the title screen
    /**
     * Background tile, drawn in a grid of 115-pixel cells by drawBackground and by paint's menu
     * branch.
     */
    private static final int IMG_BG_TILE           = 8;
    /**
     * Drawn over the background tiles, lower down the screen.
     */
    private static final int IMG_ACCENT_TILE       = 9;

    /**
     * Medium proportional font used for all text metrics here; it is assigned inside marqueeGap's
     * initializer, which runs once when the class loads.
     */
    static final Font font;
    static final int fontHeight;
    /**
     * One chained expression loads the font and copies its height into both fontHeight and
     * marqueeGap, so the blank gap between two marquee copies is one font height in pixels.
     */
    private static int marqueeGap = fontHeight = (font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)).getHeight();

    /**
     * Target of every draw call in this class; it must be set before paint or any helper runs.
     */
    static Graphics graphics = null;
    static int screenWidth;
    /**
     * A negative value marks the screen size as unmeasured; the title branch of paint then reads
     * the size from Engine.instance once.
     */
    static int screenHeight = -1;
    /**
     * Translation in screen pixels that paint applies before drawing a state; layoutItems moves
     * offsetY down by the header height or to centre a short page.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * Width and height of the content area in translated coordinates; resetState sets them to the
     * screen size and layoutItems takes the header out of clipHeight in some states.
     */
    static int clipWidth;
    static int clipHeight;
    /**
     * Vertical scroll of the content, zero or negative; computeScrollOffset clamps it to between
     * clipHeight minus contentHeight and 0.
     */
    static int scrollPos = 0;
    /**
     * Value computeScrollOffset returns when content is taller than the clip, and the position
     * paint uses for the vertical scroll thumb.
     */
    static int scrollOffset = 0;
    /**
     * Total laid-out height, including the header and an overlay allowance in some states; content
     * taller than clipHeight makes paint draw a scroll track.
     */
    static int contentHeight = 0;
    /**
     * Height of the header band; states -33, -18 and -19 draw it above the translated origin,
     * other states inside the content.
     */
    static int headerHeight = 0;
    /**
     * Index into GameEngine.scriptData; the bytes one, two and three entries after it hold anchor
     * flags. Zero or below turns these lookups off.
     */
    static int anchorIndex = -1;
    /**
     * Amount drawn in the header in place of the label when GameEngine.flags has bit 0x10000.
     */
    static long shownBalance = 0L;
    /**
     * Title and menu images, indexed by the IMG_ constants and by the literal slots 1, 5 and 6.
     */
    static Image[] menuImages;
    static Image[] iconImages = null;
    /**
     * Skin images: slots 7 to 16 are digits 0 to 9 for drawNumber and drawIntValue, 17 the group
     * separator, 18 the suffix, and other slots bar caps, fields and option icons.
     */
    static Image[] skinImages = null;
    /**
     * Text for the current screen; in several states labels[0] is the header and the rest are rows
     * or lines.
     */
    static String[] labels = null;
    /**
     * Form widgets drawn and measured in state -65.
     */
    static Widget[] items = null;
    static String[] accountLabels = null;
    /**
     * Shared layout number whose meaning depends on the state: row height in lists and tables,
     * spiral x in -97, label index in -48, bar x in -34, field width in -65; -1 after resetState.
     */
    static int itemSize = -1;
    /**
     * Also per state: pedestal y on the title, spiral y in -97, field margin in -65, slider width
     * in -48, total column width in tables, and an anchor byte in -33.
     */
    static int baseY = 0;
    /**
     * Per state: horizontal scroll of a table, left text margin on text pages, field height in
     * -65, square size in -97.
     */
    static int scrollX = 0;
    /**
     * Per state: left margin of the menu bars in -33, option row height in -65, label y in -48,
     * spiral step count in -97.
     */
    static int animPhase = 0;

    /**
     * Fills the screen with IMG_BG_TILE in 115-pixel cells. The row test comes after drawing, so
     * one row past the bottom is drawn: for screenHeight 320, rows at 0, 115, 230 and 345 are
     * drawn and the loop stops after 345. Columns stop once col*115 reaches the width, so a
     * 240-wide screen gets columns at 0, 115 and 230.
     */
    private static void drawBackground() {
        if(MenuView.menuImages[IMG_BG_TILE] != null) {
            int row = 0;
            while(true) {
                for(int col=0; col*115 < MenuView.screenWidth; col++) {
                    MenuView.graphics.drawImage(MenuView.menuImages[IMG_BG_TILE], col*115, row*115, Graphics.TOP|Graphics.LEFT);
                }
                if(row*115 > MenuView.screenHeight) {
                    break;
                }
                row++;
            }
        }
        // The accent tile is placed so its bottom edge meets the screen bottom.
        if(MenuView.menuImages[IMG_ACCENT_TILE] != null) {
            MenuView.graphics.drawImage(MenuView.menuImages[IMG_ACCENT_TILE], 0, MenuView.screenHeight-MenuView.menuImages[IMG_ACCENT_TILE].getHeight(), Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Draws a track from the three slider images and fills it with menuImages[6] in 3-pixel steps,
     * with value on a 0 to 127 scale. On screen 126 the fill grows from x. Elsewhere the fancy
     * form fills from left of x, while the plain form draws a fixed block whose position follows
     * value.
     */
    private static void drawSlider(int x, int y, int width, int value, boolean fancy) {
        // In state -48 the whole slider sits two font heights lower than requested.
        if(GameEngine.stateCode == -48) {
            y += (MenuView.fontHeight<<1);
        }
        if(GameEngine.screenId != 126) {
            // The fill length scales the track width plus 8, plus 18 more for the plain form, by
            // value/127. With width 120, fancy and value 127 this gives 128; plain with value 64
            // gives 146*64/127 = 73.
            int filledWidth = (width+(!fancy ? 18 : 0)+8)*value/127;
            // On screen 61 the track is drawn half a screen height above y.
            drawTiledBar(x, y-(GameEngine.screenId == 61 ? (MenuView.screenHeight>>1) : 0), width, menuImages[IMG_SLIDER_LEFT], menuImages[IMG_SLIDER_CENTER], menuImages[IMG_SLIDER_RIGHT]);
            if(fancy && filledWidth != 0) {
                // Limits the fill to a 3-pixel strip 6 below the track top, starting at x-5 and
                // width+10 wide, so tiles past the strip are cut off; the strip is placed half a
                // screen height above y.
                MenuView.graphics.setClip(x-11+4+2, y+6-(MenuView.screenHeight>>1), width+22-(8+4), 3);
                if(MenuView.menuImages[6] != null) {
                    for(int i=0; i<=filledWidth; i+=3) {
                        MenuView.graphics.drawImage(MenuView.menuImages[6], x-11+2+i, y+6-(MenuView.screenHeight>>1), Graphics.TOP|Graphics.LEFT);
                    }
                }
                // Restores a full-screen clip, replacing whatever clip the caller had.
                MenuView.graphics.setClip(0, 0, MenuView.screenWidth, MenuView.screenHeight);
            }
            else
            if(!fancy) {
                // Strip from x-9, width+20 wide, at the track's own height.
                MenuView.graphics.setClip(x-11+2, y+6, width+22-2, 3);
                if(MenuView.menuImages[6] != null) {
                    // The plain bar draws a 21-pixel block of seven 3-pixel fills starting
                    // filledWidth into the bar, rather than a fill from the left.
                    for(int i=0; i<=18; i+=3) {
                        MenuView.graphics.drawImage(MenuView.menuImages[6], x-11+2+filledWidth+i, y+6, Graphics.TOP|Graphics.LEFT);
                    }
                }
                MenuView.graphics.setClip(0, 0, MenuView.screenWidth, MenuView.screenHeight);
            }
        }
        else
        if(MenuView.menuImages[IMG_SLIDER_LEFT] != null && MenuView.menuImages[IMG_SLIDER_CENTER] != null && MenuView.menuImages[IMG_SLIDER_RIGHT] != null) {
            drawTiledBar(x, y, width, menuImages[IMG_SLIDER_LEFT], menuImages[IMG_SLIDER_CENTER], menuImages[IMG_SLIDER_RIGHT]);
            // The fill reaches value*(width-1)/127 from x; width 101 and value 127 give 100.
            int filledWidth = value*(width-1)/127;
            if(MenuView.menuImages[6] != null) {
                for(int i=0; i<=filledWidth; i+=3) {
                    MenuView.graphics.drawImage(MenuView.menuImages[6], i+x, y+6, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Bit 8 of style picks skin images 32..34 and a fixed yellow text colour; otherwise images
     * 19..21 are used, with color as the text colour.
     */
    private static void drawLabelBar(String text, int x, int y, int style, int color, boolean selected) {
        // x works as a margin on both sides: the bar spans clipWidth minus 2x.
        drawTiledBar(x, y, MenuView.clipWidth-(x<<1), (style&8) != 0 ? MenuView.skinImages[32] : MenuView.skinImages[19], (style&8) != 0 ? MenuView.skinImages[33] : MenuView.skinImages[20], (style&8) != 0 ? MenuView.skinImages[34] : MenuView.skinImages[21]);
        if(text != null) {
            // The clip is itemSize high so long text stays inside this row.
            MenuView.graphics.setClip(x, y, MenuView.screenWidth-(x<<1), itemSize);
            if((style&8) != 0) {
                MenuView.graphics.setColor(0xfee464);
            }
            else {
                MenuView.graphics.setColor(color);
            }
            // Text is centred on the screen and placed inside a 28-pixel bar plus 3, so fontHeight
            // 16 gives y+9. selected is passed as both active and reset, so only the selected bar
            // scrolls, and it uses the shared marquee start tick.
            drawScrollingText(text, MenuView.screenWidth>>1, y+(((28-MenuView.fontHeight)>>1)+3), Graphics.TOP|Graphics.HCENTER, MenuView.screenWidth-(x<<1), selected, selected);
            // The clip goes back to the content area at the translated origin.
            MenuView.graphics.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Draws the header at y: a bar from skin images 35 to 37 when all three exist, else skin image
     * 2 tiled every 5 pixels, then skin image 3 at the left, then either the balance or labels[0]
     * in yellow.
     */
    private static final void drawHeader(int y) {
        int startX = 0;
        if(MenuView.skinImages[35] != null && MenuView.skinImages[36] != null && MenuView.skinImages[37] != null) {
            // The bar starts one cap width in and stops one cap width before clipWidth.
            drawTiledBar(MenuView.skinImages[35].getWidth(), y, MenuView.clipWidth-(MenuView.skinImages[35].getWidth()<<1), MenuView.skinImages[35], MenuView.skinImages[36], MenuView.skinImages[37]);
        }
        else {
            while(startX < MenuView.clipWidth) {
                MenuView.graphics.drawImage(MenuView.skinImages[2], startX, y, Graphics.TOP|Graphics.LEFT);
                startX += 5;
            }
        }
        MenuView.graphics.drawImage(MenuView.skinImages[3], 0, y, Graphics.TOP|Graphics.LEFT);
        MenuView.graphics.setColor(0xfee464);
        // With flag 0x10000 only shownBalance is drawn, right-aligned, and the label is skipped.
        if((GameEngine.flags&0x10000) != 0) {
            // The balance is right-aligned 2 pixels from the screen edge, with offsetX undone, and
            // centred half a header height above the origin whatever y is; flag 0x10000 adds the
            // currency image.
            drawNumber(MenuView.shownBalance, MenuView.screenWidth-2-MenuView.offsetX, -(MenuView.headerHeight>>1), 0x10000);
            return;
        }
        // The clip starts at the header only in states -33 and -35; elsewhere it starts at 0.
        int labelY = (GameEngine.stateCode != -33 && GameEngine.stateCode != -35) ? 0 : y+((41-MenuView.fontHeight)>>1);
        // The clip begins at x 49 and is clipWidth-45 wide, less half the right cap's width.
        MenuView.graphics.setClip(49, labelY, MenuView.clipWidth-(45+(MenuView.skinImages[37].getWidth()>>1)), MenuView.clipHeight);
        // The label is right-aligned half the right cap's width inside clipWidth, centred in a
        // 41-pixel band, and scrolls within a width 8 narrower than the clip.
        drawScrollingText(MenuView.labels[0], MenuView.clipWidth-(MenuView.skinImages[37].getWidth()>>1), y+((41-MenuView.fontHeight)>>1), Graphics.TOP|Graphics.RIGHT, MenuView.clipWidth-(45+(MenuView.skinImages[37].getWidth()>>1)+8), true, true);
        MenuView.graphics.setClip(0, 0, MenuView.clipWidth, MenuView.clipHeight);
    }

    /**
     * Sets header and title metrics. For pass 0, headerHeight ends equal to skin image 3's height.
     * Any other pass leaves it at that height plus 10, and pass 1, used by state -34, also places
     * the title bar.
     */
    private static final void layoutMetrics(int pass) {
        headerHeight = MenuView.skinImages[3].getHeight()+2*5;
        if(pass == 0) {
            if(GameEngine.stateCode == -18 || GameEngine.stateCode == -19) {
                headerHeight = MenuView.skinImages[2].getHeight();
            }
            else
            if(GameEngine.stateCode == -16 || GameEngine.screenId == 124 || GameEngine.stateCode == -15) {
                headerHeight = MenuView.skinImages[2].getHeight()+MenuView.fontHeight+(MenuView.fontHeight>>1);
            }
            else {
                headerHeight = MenuView.skinImages[2].getHeight();
            }
            headerHeight = MenuView.skinImages[3].getHeight();
        }
        else
        if(pass == 1) {
            animPhase = 97;
            // The bar's centre line sits 48 pixels plus the overlay height above the screen
            // bottom.
            baseY = MenuView.screenHeight-(48+Engine.overlayHeight);
            scrollX = 94;
            // itemSize becomes the bar x: (clipWidth-188)/3+47, so 64 for a 240-wide clip.
            itemSize = (MenuView.clipWidth-(scrollX<<1))/3+scrollX/2;
        }
    }

    /**
     * Draws one frame. State -2 goes entirely to BoardRenderer.drawGame. State -1 is the title
     * screen, which returns early without the final translation reset or wipe. Other states get
     * the offset and anchor translation, a clip, the state's own drawing and a vertical scroll
     * track. Translation and clip are then reset to the screen, and a reveal wipe may follow.
     */
    public static final void paint() {
        if(GameEngine.stateCode == -2) {
            BoardRenderer.drawGame();
        }
        else {
            // After drawBoard, control still continues into the translation and state switch
            // below.
            if(GameEngine.screenId <= 33 && GameEngine.stateCode != -16) {
                BoardRenderer.drawBoard();
            }
            else {
                // Screens 111 and 112 get a black fill instead of tiles.
                if(GameEngine.screenId != 112 && GameEngine.screenId != 111) {
                    // The same 115-pixel tiling as drawBackground, but without its null check on
                    // the tile.
                    int row = 0;
                    while(true) {
                        for(int col=0; col*115 < MenuView.screenWidth; col++) {
                            MenuView.graphics.drawImage(MenuView.menuImages[IMG_BG_TILE], col*115, row*115, Graphics.TOP|Graphics.LEFT);
                        }
                        if(row*115 > MenuView.screenHeight) {
                            break;
                        }
                        row++;
                    }
                    // Here the accent tile goes 174 pixels above the bottom, and only on screens
                    // 110 and 113.
                    if(MenuView.menuImages[IMG_ACCENT_TILE] != null && (GameEngine.screenId == 110 || GameEngine.screenId == 113)) {
                        MenuView.graphics.drawImage(MenuView.menuImages[IMG_ACCENT_TILE], 0, MenuView.screenHeight-174, Graphics.TOP|Graphics.LEFT);
                    }
                }
                else {
                    MenuView.graphics.setColor(0);
                    MenuView.graphics.fillRect(0, 0, MenuView.screenWidth, MenuView.screenHeight);
                }
                // State -1 draws the whole title here and returns.
                if(GameEngine.stateCode == -1) {
                    // The size of Engine.instance is read once and the value is kept.
                    if(MenuView.screenHeight < 0) {
                        MenuView.screenHeight = MenuView.clipHeight = Engine.instance.getHeight();
                        MenuView.screenWidth = MenuView.clipWidth = Engine.instance.getWidth();
                    }
                    // A non-positive itemSize means no layout ran for this screen, so the title
                    // falls back to baseY 174 above the bottom and animPhase at three quarters of
                    // the width.
                    if(MenuView.itemSize < 0 || MenuView.itemSize == 0) {
                        MenuView.baseY = MenuView.screenHeight-174;
                        MenuView.animPhase = (MenuView.screenWidth*6)>>3;
                    }
                    // The clip covers the full screen on every title frame, whatever layout set
                    // before.
                    MenuView.clipHeight = MenuView.screenHeight;
                    MenuView.clipWidth = MenuView.screenWidth;

                    drawBackground();
                    // The slider sits 58 pixels below the pedestal line.
                    int sliderY = MenuView.baseY+58;
                    // transitionStep counts eighths of a transition. At 8 the slider has moved
                    // down by its own y, to double the distance.
                    if(GameEngine.transitionStep > 0) {
                        sliderY += (sliderY*GameEngine.transitionStep)>>3;
                    }
                    // The slider is half the screen wide, starting at a quarter, and filled by
                    // GameEngine.pendingScreen on the 0 to 127 scale.
                    drawSlider(MenuView.screenWidth>>2, sliderY, MenuView.screenWidth>>1, GameEngine.pendingScreen, true);
                    if(MenuView.menuImages[IMG_TITLE_LOGO] != null) {
                        // The logo's bottom sits at 52 plus a sixteenth of the height, so 72 on a
                        // 320-high screen.
                        int logoY = 52+(MenuView.screenHeight>>4);
                        if(GameEngine.transitioning) {
                            // At transitionStep 8 the logo rises by logoY+26, leaving its bottom
                            // at -26.
                            logoY -= ((logoY+26)*GameEngine.transitionStep)>>3;
                        }
                        MenuView.graphics.drawImage(MenuView.menuImages[IMG_TITLE_LOGO], MenuView.screenWidth>>1, logoY, Graphics.BOTTOM|Graphics.HCENTER);
                    }
                    if(MenuView.menuImages[IMG_TITLE_PEDESTAL] != null) {
                        // Tiles are centred every 11 pixels; testing (i-1)*11 lets one more tile
                        // start past the right edge.
                        for(int i=0; (i-1)*11 < MenuView.screenWidth; i++) {
                            MenuView.graphics.drawImage(MenuView.menuImages[IMG_TITLE_PEDESTAL], i*11, MenuView.baseY, Graphics.TOP|Graphics.HCENTER);
                        }
                    }
                    // resetState clears this slot, so the sprite is skipped until it is set again.
                    if(MenuView.menuImages[1] != null) {
                        int spriteX = MenuView.screenWidth>>1;
                        if(GameEngine.transitioning) {
                            int shift = (spriteX*GameEngine.transitionStep)>>3;
                            // During a transition the sprite slides left while idleTicks is below
                            // 16 and right otherwise, by half the width at step 8.
                            if(GameEngine.idleTicks < 16) {
                                spriteX -= shift;
                            }
                            else {
                                spriteX += shift;
                            }
                        }
                        // The sprite's top is 7 pixels below baseY.
                        MenuView.graphics.drawImage(MenuView.menuImages[1], spriteX, MenuView.baseY+29-22, Graphics.TOP|Graphics.HCENTER);
                    }
                    if(MenuView.menuImages[5] != null) {
                        MenuView.graphics.drawImage(MenuView.menuImages[5], MenuView.screenWidth>>1, MenuView.screenHeight, Graphics.BOTTOM|Graphics.HCENTER);
                    }
                    return;
                }
            }
            // Sets the translation to the absolute offsets by first subtracting the current
            // translation.
            if(MenuView.offsetX != 0 || MenuView.offsetY != 0) {
                MenuView.graphics.translate(MenuView.offsetX-MenuView.graphics.getTranslateX(), MenuView.offsetY-MenuView.graphics.getTranslateY());
            }
            if(MenuView.anchorIndex > 0 && GameEngine.transitioning) {
                // The anchor byte is one entry after anchorIndex when the next screen is the
                // current one, else two.
                byte anchor = GameEngine.scriptData[MenuView.anchorIndex+(GameEngine.nextScreenId == GameEngine.screenId ? 1 : 2)];
                // Adds a relative slide on each axis on top of the offset translation.
                MenuView.graphics.translate(computeAnchorOffset(MenuView.offsetX, MenuView.clipWidth, anchor, Graphics.TOP|Graphics.LEFT, true), computeAnchorOffset(MenuView.offsetY, MenuView.clipHeight, anchor, Graphics.TOP|Graphics.LEFT, false));
            }
            // State -15 gets a black panel with a gold frame one pixel outside the content area.
            if(GameEngine.stateCode == -15) {
                MenuView.graphics.setColor(0);
                MenuView.graphics.fillRect(0, 0, MenuView.clipWidth, MenuView.clipHeight);
                MenuView.graphics.setColor(0xf5bf22);
                MenuView.graphics.drawRect(-1, -1, MenuView.clipWidth+1, MenuView.clipHeight+1);
            }
            // Only state -33 with a header extends the clip upward, because its header is drawn at
            // negative y.
            if(MenuView.headerHeight <= 0 || GameEngine.stateCode != -33) {
                MenuView.graphics.setClip(0, 0, MenuView.clipWidth, MenuView.clipHeight);
            }
            else {
                MenuView.graphics.setClip(0, -MenuView.headerHeight, MenuView.clipWidth, MenuView.clipHeight+MenuView.headerHeight);
            }
            switch(GameEngine.stateCode) {
            // Draws a spiral of shrinking squares with quarter arcs, the labels centred, and a
            // progress slider. Each frame eases the square size and the origin, then adds one
            // spiral step for each newly reached selectedIndex.
            case -97: {
                // The target square size is a quarter of the screen width.
                int size = (MenuView.screenWidth<<2)/16;
                // scrollX holds last frame's size and moves halfway to the target: from
                // resetState's -1 toward a target of 60 it becomes 29, then 44.
                if(MenuView.scrollX < size) {
                    size = MenuView.scrollX += (size-MenuView.scrollX)>>1;
                }
                // Dividing itemSize and baseY by 3 pulls the spiral origin back toward the centre
                // each frame.
                if(MenuView.itemSize != 0) {
                    MenuView.itemSize /= 3;
                }
                if(MenuView.baseY != 0) {
                    MenuView.baseY /= 3;
                }
                // advance the spiral origin one step per newly reached index
                while(MenuView.animPhase < GameEngine.selectedIndex) {
                    // Each step shrinks the size to six tenths; along and across are half the sum
                    // and half the difference, so size 60 gives next 36, along 48 and across 12.
                    int next = size*6/10;
                    int along = (size+next)>>1;
                    int across = (size-next)>>1;
                    // The low two bits of the step count choose which way the origin moves.
                    switch(MenuView.animPhase&3) {
                    case 0:
                        MenuView.itemSize -= across;
                        MenuView.baseY += along;
                        break;
                    case 1:
                        MenuView.itemSize -= along;
                        MenuView.baseY += across;
                        break;
                    case 2:
                        MenuView.itemSize += across;
                        MenuView.baseY += along;
                        break;
                    case 3:
                        MenuView.itemSize -= along;
                        MenuView.baseY += across;
                        break;
                    default:
                        break;
                    }
                    size = next;
                    MenuView.animPhase++;
                }
                // From here on the origin is the screen centre.
                MenuView.graphics.translate(MenuView.screenWidth>>1, MenuView.screenHeight>>1);
                int cellX = MenuView.itemSize;
                int cellY = MenuView.baseY;
                MenuView.scrollX = size;
                // Steps are drawn from the newest back to 0, each earlier square 100/60 times
                // larger, so the largest squares are drawn last.
                int step = MenuView.animPhase;
                while(step >= 0) {
                    // Cells whose centre lies beyond half the screen plus half a square are
                    // skipped.
                    if(cellX > -((MenuView.screenWidth+size)>>1) && cellX < ((MenuView.screenWidth+size)>>1) && cellY > -((MenuView.screenHeight+size)>>1) && cellY < ((MenuView.screenHeight+size)>>1)) {
                        int phase = GameEngine.idleTicks&0x1f;
                        // pulse runs from 32 up to 63, then from 64 down to 33, over 64 ticks.
                        int pulse = (GameEngine.idleTicks&0x20) != 0 ? 64-phase : phase+32;
                        // Later steps lean further toward 0xc88f00, by 12.8 per step.
                        setBlendedColor(0, 0xc88f00, pulse+step*128/10);
                        MenuView.graphics.fillRect(cellX-(size>>1), cellY-(size>>1), size, size);
                        // The arc blends again from the colour just set, so it sits closer to
                        // 0xc88f00 than its square.
                        setBlendedColor(MenuView.graphics.getColor(), 0xc88f00, pulse+step*128/10);
                        // A 90-degree arc of diameter twice the square, turned a quarter further
                        // on each step.
                        MenuView.graphics.fillArc(cellX-((size*((step&2) == 0 ? 3 : 1))>>1),
                                cellY-((size*((step&3) != 0 && (step&3) != 3 ? 3 : 1))>>1), size<<1, size<<1,
                                360-90*(step&3), 90);
                    }
                    // Integer inverse of the six-tenths shrink above.
                    int larger = size*100/60;
                    int sign = (step&2) == 0 ? 1 : -1;
                    if((step&1) != 0) {
                        cellX += ((size-larger)>>1)*sign;
                        cellY -= ((size+larger)>>1)*sign;
                    }
                    else {
                        cellX -= ((size+larger)>>1)*sign;
                        cellY -= ((size-larger)>>1)*sign;
                    }
                    step--;
                    size = larger;
                }
                MenuView.graphics.setColor(0xffffff);
                // The labels are centred vertically on the origin.
                int textY = -((MenuView.labels.length*MenuView.fontHeight)>>1);
                for(int i=0; i<MenuView.labels.length; i++, textY += MenuView.fontHeight) {
                    MenuView.graphics.drawString(MenuView.labels[i], 0, textY, Graphics.TOP|Graphics.HCENTER);
                }
                int barWidth = (MenuView.screenWidth*3)>>2;
                // The bar is three quarters of the width and centred, and its value reaches 127 at
                // selectedIndex 11; index 5 gives 57.
                drawSlider(-(barWidth>>1), textY+MenuView.fontHeight+(MenuView.screenHeight>>1), barWidth, 127*GameEngine.selectedIndex/11, true);
                break;
            }
            // Draws a form: the header, then each widget's text blocks and control. rowY is each
            // item's top and grows by values[1], while cursorY walks down inside the item.
            case -65: {
                int i = 0;
                int top = MenuView.scrollOffset;
                // A positive offset counts as 0, so the form never starts below the clip top.
                if(MenuView.scrollOffset > 0) {
                    top = 0;
                }
                // The header is skipped once it has scrolled fully above the clip.
                if(MenuView.headerHeight > 0 && top > -MenuView.headerHeight) {
                    drawHeader(top);
                }
                int rowY = top+MenuView.headerHeight;
                int cursorY = rowY;
                while(i < MenuView.items.length && rowY < MenuView.clipHeight) {
                    Widget item = MenuView.items[i];
                    // The highlight spans the item's height minus 2 and is not shown when the form
                    // has a single item.
                    if(GameEngine.selectedIndex == i && MenuView.items.length > 1) {
                        drawShadedRect(0, cursorY, MenuView.screenWidth, item.values[1]-2, 0xa97a00, 0x594c18);
                    }
                    // The labelled block lets type 4 skip the text lines and control.
                    itemBody: {
                        if(item.texts != null) {
                            if(item.texts[0] != null) {
                                if(item.type == 4) {
                                    // values[3] is the bar's margin; the selected bar is red, the
                                    // others green.
                                    drawLabelBar(item.texts[0][0], item.values[3], cursorY+2, 0, i == GameEngine.selectedIndex ? 0xff0000 : 0x43bd24, i == GameEngine.selectedIndex);
                                    break itemBody;
                                }
                                MenuView.graphics.setColor(0xffffff);
                                // A line past the clip bottom ends the loop and lines above the
                                // top are skipped, but cursorY still advances over skipped lines.
                                for(int j=0; j<item.texts[0].length && cursorY < MenuView.clipHeight; j++, cursorY += MenuView.fontHeight) {
                                    if(cursorY > -MenuView.fontHeight) {
                                        MenuView.graphics.drawString(item.texts[0][j], 2, cursorY, Graphics.TOP|Graphics.LEFT);
                                    }
                                }
                                cursorY += 2;
                            }
                            // A second text block in pink follows the white one.
                            if(item.texts.length > 1 && item.texts[1] != null) {
                                MenuView.graphics.setColor(0xff90f2);
                                for(int j=0; j<item.texts[1].length && cursorY < MenuView.clipHeight; j++, cursorY += MenuView.fontHeight) {
                                    if(cursorY > -MenuView.fontHeight) {
                                        MenuView.graphics.drawString(item.texts[1][j], 2, cursorY, Graphics.TOP|Graphics.LEFT);
                                    }
                                }
                                cursorY += 2;
                            }
                        }
                        // This unlabeled break leaves the item loop, so no later item is drawn
                        // once text runs past the clip.
                        if(cursorY > MenuView.clipHeight) {
                            break;
                        }
                        switch(item.type) {
                        // Type 1 is a text field.
                        case 1: {
                            // Without skin image 26 the field is a beveled box, inset by baseY-2
                            // on each side.
                            if(MenuView.skinImages[26] == null) {
                                // beveled input box drawn without skin images
                                int boxX = MenuView.baseY-2;
                                int boxWidth = MenuView.clipWidth-((MenuView.baseY-2)<<1);
                                int boxHeight = MenuView.fontHeight+4;
                                int boxColor = 0x895f18;
                                int k = 0;
                                MenuView.graphics.setColor(boxColor);
                                MenuView.graphics.fillRect(boxX+2, cursorY+2, boxWidth-4+1, boxHeight-4+1);
                                // The top edge is blended halfway toward black, the bottom edge
                                // halfway toward white.
                                setBlendedColor(boxColor, 0, 127);
                                MenuView.graphics.fillRect(boxX+1, cursorY, boxWidth-1, 2);
                                setBlendedColor(boxColor, 0xffffff, 127);
                                MenuView.graphics.fillRect(boxX+1, cursorY+boxHeight-2+1, boxWidth-1, 2);
                                setBlendedColor(boxColor, 0, 127);
                                // The left edge gets two dark lines at k 0 and 1. The loop leaves
                                // k at 2, so the next loop draws three light lines at boxRight-1,
                                // boxRight and boxRight+1.
                                for(; k<2; k++) {
                                    MenuView.graphics.drawLine(boxX+k, cursorY+k, boxX+k, cursorY+boxHeight-k);
                                }
                                int boxRight = boxX+boxWidth;
                                setBlendedColor(boxColor, 0xffffff, 127);
                                while(k-- > -1) {
                                    MenuView.graphics.drawLine(boxRight-k, cursorY+k, boxRight-k, cursorY+boxHeight-k);
                                }
                            }
                            else {
                                // A skinned field from images 27, 26 and 28, clipWidth minus 93
                                // wide.
                                drawTiledBar(MenuView.baseY+4, cursorY, MenuView.clipWidth-8-69-16, MenuView.skinImages[27], MenuView.skinImages[26], MenuView.skinImages[28]);
                            }
                            if(GameEngine.selectedIndex == i) {
                                // The entry-mode image is right-aligned at clipWidth-8, with its
                                // bottom on the field's top.
                                MenuView.graphics.drawImage(MenuView.skinImages[Widget.entryMode == 1 ? 29 : Widget.entryMode == 2 ? 30 : 31], MenuView.clipWidth-8, cursorY, Graphics.BOTTOM|Graphics.RIGHT);
                            }
                            // Text is centred in the field height held in scrollX, plus 3.
                            int textY = cursorY+(((MenuView.scrollX-MenuView.fontHeight)>>1)+3);
                            int textOffsetX = MenuView.baseY+2;
                            MenuView.graphics.setColor(GameEngine.selectedIndex == i ? 0xffffff : 0xcccccc);
                            // Row 1 of item.data holds the characters; values[5] is the first
                            // visible index and values[4] the cursor index.
                            char[] chars = ((char[][])item.data)[1];
                            MenuView.graphics.drawChars(chars, item.values[5], chars.length-item.values[5], textOffsetX, textY, Graphics.TOP|Graphics.LEFT);
                            if(GameEngine.selectedIndex == i) {
                                if(item.values[4] > item.values[5]) {
                                    // Moves to the cursor by the width of the visible characters
                                    // before it.
                                    textOffsetX += MenuView.font.charsWidth(chars, item.values[5], item.values[4]-item.values[5]);
                                }
                                int textOffsetY = textY+MenuView.fontHeight;
                                // values[2] equal to 64 hides the caret.
                                if(item.values[2] != 64) {
                                    MenuView.graphics.setColor(0xffffff);
                                    // Without a key picker the caret is a vertical line one font
                                    // height tall; with one it underlines the cursor character.
                                    MenuView.graphics.drawLine(textOffsetX, textOffsetY, Widget.keyChars == null ? textOffsetX : textOffsetX+MenuView.font.charWidth(chars[item.values[4]])+1, Widget.keyChars == null ? textOffsetY-MenuView.fontHeight : textOffsetY);
                                }
                                if(Widget.keyChars != null) {
                                    // Draws a box listing keyChars, starting at the character
                                    // under the cursor and wrapping around.
                                    int selectedChar = chars[item.values[4]];
                                    int offset = 0;
                                    int charCase = 0;
                                    int ratio = 90;
                                    textOffsetX += (MenuView.font.charWidth(chars[item.values[4]])+1);
                                    int keyTop = textOffsetY-(Widget.keyHeight>>1);
                                    // Capitals A to Z are looked up as lower case; charCase 32 is
                                    // then subtracted from every listed character when drawing.
                                    if(selectedChar >= 65 && selectedChar <= 90) {
                                        charCase = 32;
                                        selectedChar += 32;
                                    }
                                    // The search has no bound, so the character under the cursor
                                    // must appear in keyChars.
                                    while(Widget.keyChars[offset] != selectedChar) {
                                        offset++;
                                    }
                                    // Both colours are 0, which gives a black box.
                                    drawShadedRect(textOffsetX, keyTop, Widget.keyWidth, Widget.keyHeight-1, 0, 0);
                                    // A gold border, then a lighter inner top-left edge and a
                                    // darker inner bottom-right edge.
                                    MenuView.graphics.setColor(0xf8c21b);
                                    MenuView.graphics.drawLine(textOffsetX, keyTop+1, textOffsetX, keyTop-1+Widget.keyHeight);
                                    MenuView.graphics.drawLine(textOffsetX+Widget.keyWidth, keyTop+1, textOffsetX+Widget.keyWidth, keyTop-1+Widget.keyHeight);
                                    MenuView.graphics.drawLine(textOffsetX+1, keyTop, textOffsetX+Widget.keyWidth-1, keyTop);
                                    MenuView.graphics.drawLine(textOffsetX+1, keyTop+Widget.keyHeight, textOffsetX+Widget.keyWidth-1, keyTop+Widget.keyHeight);
                                    MenuView.graphics.setColor(0xe3bc4b);
                                    MenuView.graphics.drawLine(textOffsetX+1, keyTop+1, textOffsetX+1, keyTop-1+Widget.keyHeight);
                                    MenuView.graphics.drawLine(textOffsetX+1, keyTop+1, textOffsetX+Widget.keyWidth-1, keyTop+1);
                                    MenuView.graphics.setColor(0xb08100);
                                    MenuView.graphics.drawLine(textOffsetX+Widget.keyWidth-1, keyTop+1, textOffsetX+Widget.keyWidth-1, keyTop-1+Widget.keyHeight);
                                    MenuView.graphics.drawLine(textOffsetX+1, keyTop+Widget.keyHeight-1, textOffsetX+Widget.keyWidth-1, keyTop+Widget.keyHeight-1);
                                    MenuView.graphics.setColor(0xffffff);
                                    textOffsetX += 4;
                                    int k = offset;
                                    MenuView.graphics.setFont(Widget.keyFont);
                                    // Each character is drawn once. The first is white and each
                                    // later one is blended further toward black by
                                    // 100/keyChars.length, so 26 keys give ratios 93, 96, 99 and
                                    // so on.
                                    do {
                                        char currentChar = (char)(Widget.keyChars[k]-charCase);
                                        MenuView.graphics.drawChar(currentChar, textOffsetX, keyTop+2, Graphics.TOP|Graphics.LEFT);
                                        textOffsetX += Widget.keyFont.charWidth(currentChar);
                                        setBlendedColor(0xffffff, 0, ratio += 100/Widget.keyChars.length);
                                    }
                                    while((k = (k+1)%Widget.keyChars.length) != offset);
                                    // Restores the main font for later text.
                                    MenuView.graphics.setFont(MenuView.font);
                                }
                            }
                            break;
                        }
                        case 2:
                        // Option lists: type 2 uses images 22 and 23, type 3 images 24 and 25; the
                        // second image of each pair marks a chosen option.
                        case 3: {
                            String[] options = (String[])item.data;
                            int imageIndex = item.type == 2 ? 22 : 24;
                            // Missing images drop the icons and leave text only.
                            if(MenuView.skinImages.length < imageIndex+1 || MenuView.skinImages[imageIndex] == null || MenuView.skinImages[imageIndex+1] == null) {
                                imageIndex = -1;
                            }
                            // Each option row is animPhase high.
                            for(int j=0; j<options.length && cursorY < MenuView.clipHeight; j++, cursorY += MenuView.animPhase) {
                                // maxIndex is the highlighted option inside the selected item.
                                if(GameEngine.selectedIndex == i && j == GameEngine.maxIndex) {
                                    drawShadedRect(0, cursorY, MenuView.clipWidth, MenuView.animPhase, 0xf7c21b, 0x2a1609);
                                }
                                MenuView.graphics.setColor(0xffffff);
                                if(imageIndex > -1) {
                                    int state = item.values[2];
                                    // checkboxes test a bit per option, radio buttons the chosen index
                                    int image = (imageIndex == 24 ? ((1<<j)&state) != 0 : j == state) ? imageIndex+1 : imageIndex;
                                    // The icon is centred in a square animPhase wide at the left.
                                    MenuView.graphics.drawImage(MenuView.skinImages[image], MenuView.animPhase>>1, cursorY+(MenuView.animPhase>>1), Graphics.VCENTER|Graphics.HCENTER);
                                }
                                int labelY = cursorY+((MenuView.animPhase-MenuView.fontHeight)>>1);
                                // Clipping from x animPhase keeps scrolled text off the icon.
                                MenuView.graphics.setClip(MenuView.animPhase, labelY, MenuView.screenWidth, MenuView.screenHeight);
                                drawScrollingText(options[j], MenuView.animPhase, labelY, Graphics.TOP|Graphics.LEFT, MenuView.screenWidth-MenuView.animPhase, GameEngine.selectedIndex == i && j == GameEngine.maxIndex, true);
                                MenuView.graphics.setClip(0, 0, MenuView.screenWidth, MenuView.screenHeight);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    i++;
                    // The next item starts values[1] below this one, however far cursorY went.
                    cursorY = rowY += item.values[1];
                }
                break;
            }
            case -48: {
                // Screens below 32 hand this state to BoardRenderer.drawHud.
                if(GameEngine.screenId < 32) {
                    BoardRenderer.drawHud();
                    break;
                }
                // itemSize holds the index of the label to show; layoutItems sets it to 0.
                int activeId = MenuView.itemSize;
                if(MenuView.menuImages[IMG_TITLE_LOGO] != null) {
                    // The logo is centred at half of animPhase+2.
                    MenuView.graphics.drawImage(MenuView.menuImages[IMG_TITLE_LOGO], MenuView.screenWidth>>1, (MenuView.animPhase+2)>>1, Graphics.VCENTER|Graphics.HCENTER);
                }
                if(MenuView.labels != null && activeId > -1 && MenuView.labels.length > activeId && MenuView.labels[activeId] != null) {
                    int alpha;
                    // alpha rises from 0 to 32 and falls back over 64 ticks. Times 6 it blends up
                    // to 192 toward black, so a tick phase of 40 gives 24 and ratio 144.
                    if((alpha = GameEngine.idleTicks&0x3f) > 32) {
                        alpha = 64-alpha;
                    }
                    setBlendedColor(0xffffff, 0, alpha*6);
                    MenuView.graphics.drawString(MenuView.labels[activeId], MenuView.screenWidth>>1, MenuView.animPhase+12+8, Graphics.TOP|Graphics.HCENTER);
                }
                // A plain slider baseY wide and centred; its value (idleTicks*4)&0x7f sweeps from
                // 0 to 124 every 32 ticks, moving the fixed fill block along the track.
                drawSlider((MenuView.screenWidth-MenuView.baseY)>>1, MenuView.animPhase+2, MenuView.baseY, (GameEngine.idleTicks<<2)&0x7f, false);
                break;
            }
            case -34: {
                // The title bar comes from layoutMetrics(1): baseY is its y and itemSize its x.
                drawBackground();
                int barY = MenuView.baseY;
                int barX = MenuView.itemSize;
                int barBase = MenuView.itemSize;
                if(MenuView.menuImages[IMG_TITLE_LOGO] != null) {
                    // The logo's bottom sits at 52 plus the overlay height and rises as on the
                    // title screen during a transition.
                    int logoY = 52+Engine.overlayHeight;
                    if(GameEngine.transitioning) {
                        logoY -= ((logoY+26)*GameEngine.transitionStep)>>3;
                    }
                    MenuView.graphics.drawImage(MenuView.menuImages[IMG_TITLE_LOGO], MenuView.screenWidth>>1, logoY, Graphics.BOTTOM|Graphics.HCENTER);
                }
                if(!GameEngine.transitioning) {
                    // The knob moves between the bar ends in quarters set by itemOffsets[0]: with
                    // width 240, itemSize 64 and offset 2 it sits at 64+112*2/4 = 120.
                    int knobX = barBase+(((MenuView.screenWidth-(barX<<1))*GameEngine.itemOffsets[0])>>2);
                    MenuView.graphics.drawImage(MenuView.skinImages[4], knobX, barY, Graphics.VCENTER|Graphics.HCENTER);
                }
                if(GameEngine.transitioning) {
                    // The end pieces slide outward, by half the screen width at step 8.
                    barX -= ((MenuView.screenWidth>>1)*GameEngine.transitionStep)>>3;
                }
                // The ends are mirrored at barX and screenWidth-barX.
                MenuView.graphics.drawImage(MenuView.skinImages[0], barX, MenuView.baseY, Graphics.VCENTER|Graphics.HCENTER);
                MenuView.graphics.drawImage(MenuView.skinImages[1], MenuView.screenWidth-barX, MenuView.baseY, Graphics.VCENTER|Graphics.HCENTER);
                break;
            }
            case -33: {
                // Nothing is drawn at the last step of a transition.
                if(GameEngine.transitioning && GameEngine.transitionStep >= 8) {
                    break;
                }
                if(MenuView.contentHeight > MenuView.clipHeight) {
                    // Scroll follows the selection in proportion, so the first item shows the top
                    // and the last shows the bottom. With content 400, clip 300, five items and
                    // selection 2, scrollPos is 100*-2/4 = -50. itemCount must exceed 1 here.
                    MenuView.scrollPos = (MenuView.contentHeight-MenuView.clipHeight)*-GameEngine.selectedIndex/(GameEngine.itemCount-1);
                }
                // computeScrollOffset also clamps scrollPos.
                int y = computeScrollOffset();
                for(int i=0; i<GameEngine.itemCount && y < MenuView.clipHeight; i++, y += MenuView.itemSize) {
                    // Rows wholly above the clip are skipped.
                    if(y >= -MenuView.itemSize) {
                        boolean selected = GameEngine.selectedIndex == i;
                        int color = !selected && i > GameEngine.maxIndex ? 0xaaaaaa : 0x000000;
                        if(i <= GameEngine.maxIndex) {
                            // itemOffsets[i] blends from green at 0 to red at 255.
                            setBlendedColor(0x43bd24, 0xff0000, GameEngine.itemOffsets[i]);
                            color = MenuView.graphics.getColor();
                        }
                        // labels[0] is the header, so item i uses labels[i+1]. Items up to maxIndex
                        // take the blended colour, later ones are grey unless selected, and
                        // selection passes bit 8 to get the highlight images.
                        drawLabelBar(MenuView.labels[i+1], MenuView.animPhase, y, selected ? 8 : 0, color, selected);
                    }
                }
                if(MenuView.headerHeight > 0) {
                    // This clip is the whole screen in screen coordinates, so the header above the
                    // list origin is not cut off.
                    MenuView.graphics.setClip(-MenuView.offsetX, -MenuView.offsetY, MenuView.screenWidth, MenuView.screenHeight);
                    drawHeader(-MenuView.headerHeight);
                }
                break;
            }
            case -19:
            case -18: {
                // State -18 with overflowing content starts at scrollPos directly; otherwise
                // computeScrollOffset gives the start.
                int rowY = MenuView.scrollPos;
                if(GameEngine.stateCode != -18 || MenuView.contentHeight <= MenuView.clipHeight) {
                    rowY = computeScrollOffset();
                }
                // Row 0 holds the column headings drawn further down, so body rows start at 1 with
                // labels from index itemCount. With 3 columns and maxIndex 11, rowCount is 4 and
                // rows 1 to 3 are drawn.
                int row = 1;
                int labelIndex = GameEngine.itemCount;
                int rowCount = GameEngine.maxIndex/GameEngine.itemCount+1;
                while(row < rowCount && rowY < MenuView.clipHeight) {
                    if(rowY >= -MenuView.itemSize) {
                        // The extra slot itemOffsets[itemCount] picks the row background: 0 gives
                        // a gradient baseY wide, red for the selected row; otherwise BoardRenderer
                        // draws the row with column -1.
                        if(GameEngine.itemOffsets[GameEngine.itemCount] == 0) {
                            drawShadedRect(0, rowY, MenuView.baseY, MenuView.itemSize-1, row == GameEngine.selectedIndex ? 0xff0000 : 0xa97a00, row == GameEngine.selectedIndex ? 0x990000 : 0x513a07);
                        }
                        else {
                            BoardRenderer.drawRow(row, -1, MenuView.scrollX, rowY);
                        }
                        int col = 0;
                        int colX = MenuView.scrollX;
                        // Columns start at the horizontal scroll scrollX, and each is
                        // itemOffsets[col] wide.
                        while(col < GameEngine.itemCount && colX < MenuView.clipWidth) {
                            if(colX >= -GameEngine.itemOffsets[col]) {
                                // A missing label lets BoardRenderer draw that cell instead.
                                if(labelIndex < MenuView.labels.length && MenuView.labels[labelIndex] != null) {
                                    MenuView.graphics.setColor(0xffffff);
                                    MenuView.graphics.drawString(MenuView.labels[labelIndex], colX+(GameEngine.itemOffsets[col]>>1), rowY+((MenuView.itemSize-MenuView.fontHeight)>>1), Graphics.TOP|Graphics.HCENTER);
                                }
                                else {
                                    BoardRenderer.drawRow(row, col, colX, rowY);
                                }
                            }
                            colX += GameEngine.itemOffsets[col++];
                            labelIndex++;
                        }
                    }
                    rowY += MenuView.itemSize;
                    row++;
                    // labelIndex is rebuilt from the row, so columns cut off at the right edge do
                    // not shift later rows.
                    labelIndex = row*GameEngine.itemCount;
                }
                // The clip reaches headerHeight above the origin so the heading strip can be drawn
                // there.
                MenuView.graphics.setClip(0, -MenuView.headerHeight, MenuView.clipWidth, MenuView.screenHeight);
                // Skin image 2 is tiled every 5 pixels with its bottom on y 0.
                for(int x=MenuView.scrollX; x < MenuView.clipWidth+3; x += 5) {
                    MenuView.graphics.drawImage(MenuView.skinImages[2], x, 0, Graphics.BOTTOM|Graphics.LEFT);
                }
                MenuView.graphics.setColor(0xffffff);
                int headerLabel = 0;
                int col = 0;
                // Headings use labels[0] to labels[itemCount-1], centred in each column and in the
                // header band.
                for(int x=MenuView.scrollX; col < GameEngine.itemCount && x < MenuView.clipWidth && headerLabel < MenuView.labels.length; x += GameEngine.itemOffsets[col++], headerLabel++) {
                    if(x >= -GameEngine.itemOffsets[col] && MenuView.labels[headerLabel] != null) {
                        MenuView.graphics.drawString(MenuView.labels[headerLabel], x+(GameEngine.itemOffsets[col]>>1), -((MenuView.headerHeight-MenuView.fontHeight)>>1), Graphics.BOTTOM|Graphics.HCENTER);
                    }
                }
                // A horizontal scroll bar appears when the total column width baseY exceeds
                // clipWidth.
                if(MenuView.clipWidth < MenuView.baseY && !GameEngine.transitioning) {
                    int trackWidth = MenuView.clipWidth;
                    int trackX = 0;
                    if(Engine.overlayLeft != null) {
                        trackWidth -= (trackX = Engine.overlayLeft.getWidth());
                    }
                    if(Engine.overlayRight != null) {
                        trackWidth -= Engine.overlayRight.getWidth();
                    }
                    // Thumb position and length are the visible share of the track: with no
                    // overlays, clip 240, baseY 480 and scrollX -120 give x 60 and length 120.
                    drawBeveledRect(trackX+trackWidth*-MenuView.scrollX/MenuView.baseY, MenuView.clipHeight-4, trackWidth*MenuView.clipWidth/MenuView.baseY, 4, 0xf3d25f, -1);
                }
                break;
            }
            case -16:
            case -15:
                if(MenuView.labels != null) {
                    // Text page: the header, then one line for each label after labels[0].
                    int top = computeScrollOffset();
                    if(MenuView.headerHeight > 0) {
                        drawHeader(top);
                    }
                    // Lines are bottom-anchored, so the first line's bottom sits a font height
                    // plus 2 below the header.
                    int lineY = top+(2+MenuView.fontHeight+MenuView.headerHeight);
                    MenuView.graphics.setColor(0xffffff);
                    // Drawing stops one line past the clip bottom.
                    for(int i=1; i<MenuView.labels.length && lineY <= MenuView.clipHeight+MenuView.fontHeight; i++, lineY += MenuView.fontHeight) {
                        // Empty labels and lines whose bottom lies above the clip top are skipped,
                        // but they still take up a line.
                        if(lineY > 0 && MenuView.labels[i] != null && MenuView.labels[i].length() >= 1) {
                            // a line starting with '_' is drawn as a separator
                            if(MenuView.labels[i].charAt(0) == '_') {
                                // A grey line above a black line, at the middle of the text line.
                                setBlendedColor(0xffffff, 0, 140);
                                MenuView.graphics.drawLine(0, lineY-(MenuView.fontHeight>>1)-1, MenuView.clipWidth, lineY-(MenuView.fontHeight>>1)-1);
                                setBlendedColor(0, 0, 180);
                                MenuView.graphics.drawLine(0, lineY-(MenuView.fontHeight>>1), MenuView.clipWidth, lineY-(MenuView.fontHeight>>1));
                                MenuView.graphics.setColor(0xffffff);
                            }
                            else {
                                // scrollX is the 4-pixel left margin set in layoutItems.
                                MenuView.graphics.drawString(MenuView.labels[i], MenuView.scrollX, lineY, Graphics.BOTTOM|Graphics.LEFT);
                            }
                        }
                    }
                }
                break;
            default:
                // Any other state is drawn by BoardRenderer.drawGame.
                BoardRenderer.drawGame();
                break;
            }
            // The thumb is the visible share of the track. For clip 200, content 400 and
            // scrollOffset -100, it starts at 50 and is 100 long, with the right overlay's height
            // excluded from the track.
            if(MenuView.clipHeight < MenuView.contentHeight) {
                int trackHeight = MenuView.clipHeight;
                if(Engine.overlayRight != null) {
                    trackHeight -= Engine.overlayHeight;
                }
                drawBeveledRect(MenuView.clipWidth-3, trackHeight*-MenuView.scrollOffset/MenuView.contentHeight, 3, trackHeight*MenuView.clipHeight/MenuView.contentHeight, 0xf3d25f, -1);
            }
        }
        // Clears translation and clip so the wipe and the next frame start at the screen origin.
        MenuView.graphics.translate(-MenuView.graphics.getTranslateX(), -MenuView.graphics.getTranslateY());
        MenuView.graphics.setClip(0, 0, MenuView.screenWidth, MenuView.screenHeight);
        // Reveal wipe: with flag 0x2000 during a transition on low screen ids, a strip of
        // background grows from the centre.
        if(GameEngine.transitioning && (GameEngine.flags&0x2000) != 0 && GameEngine.screenId <= 32 && GameEngine.stateCode != -16) {
            // The strip is transitionStep eighths of the width and centred; width 240 at step 2
            // gives a strip 60 wide at x 90.
            int revealWidth = (MenuView.screenWidth*GameEngine.transitionStep)>>3;
            int revealX = (MenuView.screenWidth-revealWidth)>>1;
            MenuView.graphics.setColor(0);
            MenuView.graphics.setClip(revealX, 0, revealWidth, MenuView.screenHeight);
            drawBackground();
            MenuView.graphics.setClip(0, 0, MenuView.screenWidth, MenuView.screenHeight);
            // Seven black lines run down the inside of each edge of the strip.
            for(int i=6; i>-1; i--) {
                setBlendedColor(0, 0, 150-i*50/2);
                MenuView.graphics.drawLine(revealX+i, 0, revealX+i, MenuView.screenHeight);
                MenuView.graphics.drawLine(MenuView.screenWidth-revealX-i-1, 0, MenuView.screenWidth-revealX-i-1, MenuView.screenHeight);
            }
        }
    }

    /**
     * Draws text at x. When it is wider than width and active, it scrolls left one pixel per idle
     * tick around a loop of its own width plus marqueeGap. Every marquee called with reset shares
     * GameEngine.scrollOffset as its start tick.
     */
    private static void drawScrollingText(String text, int x, int y, int align, int width, boolean active, boolean reset) {
        int scrollWidth;
        // scrollWidth is the overflow in pixels; text that fits is drawn once as given.
        if((scrollWidth = MenuView.font.stringWidth(text)-width) > 0) {
            // Shifting a centred or right-aligned anchor by the overflow puts the text's left edge
            // at the box's left edge.
            if((align&Graphics.HCENTER) != 0) {
                x += (scrollWidth>>1);
            }
            else
            if((align&8) != 0) {
                x += scrollWidth;
            }
            if(active) {
                int startX = x;
                // The first reset marquee records a start tick half a gap after the current tick.
                if(reset && GameEngine.scrollOffset == 0) {
                    GameEngine.scrollOffset = GameEngine.idleTicks+(marqueeGap>>1);
                }
                // The shift is the ticks since the start tick, modulo the loop length. For
                // example, width 100, text 140 and gap 16 give overflow 40 and a loop of 156; with
                // scrollOffset 58 and idleTicks 108 the text sits 50 pixels left.
                x -= (GameEngine.idleTicks-(reset ? ((GameEngine.scrollOffset > marqueeGap) ? ((GameEngine.scrollOffset)%(width+scrollWidth+marqueeGap)-(width+scrollWidth+marqueeGap)) : GameEngine.scrollOffset) : 0))%(width+scrollWidth+marqueeGap);
                // Once the text has moved past its overflow plus the gap, a second copy follows
                // one loop length to the right.
                if(startX-x >= scrollWidth+marqueeGap) {
                    MenuView.graphics.drawString(text, x+width+scrollWidth+marqueeGap, y, align);
                }
                // Bit 0x40000 of GameEngine.flags is set on every frame a marquee moves.
                GameEngine.flags |= 0x40000;
            }
        }
        MenuView.graphics.drawString(text, x, y, align);
    }

    /**
     * Draws rowHeight+1 lines blending from accentColor at the top to fillColor at the bottom.
     * step is 0xff00/rowHeight, so ratio>>8 reaches 255 on the last line; rowHeight 10 gives 0,
     * 25, 51 and so on up to 255. A height below 1 draws nothing, which also keeps the division
     * defined.
     */
    private static void drawShadedRect(int x, int y, int width, int rowHeight, int accentColor, int fillColor) {
        if(rowHeight < 1) {
            return;
        }
        int step = 0x00ff00/rowHeight;
        int ratio = 0;
        int bottom = rowHeight+y;
        int right = width+x;
        while(y <= bottom) {
            setBlendedColor(accentColor, fillColor, ratio>>8);
            MenuView.graphics.drawLine(x, y, right, y++);
            ratio += step;
        }
    }

    /**
     * Fills the box, then draws a top-left edge halfway toward white and a bottom-right edge a
     * quarter of the way toward black; the edges fall on x+width and y+height, one pixel past the
     * fill.
     */
    static final void drawBeveledRect(int x, int y, int width, int height, int fillColor, int outlineColor) {
        MenuView.graphics.setColor(fillColor);
        MenuView.graphics.fillRect(x, y, width, height);
        setBlendedColor(fillColor, 0xffffff, 127);
        MenuView.graphics.drawLine(x, y, x+width, y);
        MenuView.graphics.drawLine(x, y, x, y+height);
        setBlendedColor(fillColor, 0, 64);
        MenuView.graphics.drawLine(x, y+height, x+width, y+height);
        MenuView.graphics.drawLine(x+width, y+height, x+width, y);
        // A negative outlineColor skips the outline, which is drawn one pixel outside the box.
        if(outlineColor < 0) {
            return;
        }
        MenuView.graphics.setColor(outlineColor);
        MenuView.graphics.drawRect(x-1, y-1, width+2, height+2);
    }

    /**
     * Splits value greedily into the chipValues amounts, largest first, and stacks one image per
     * amount 2 pixels higher each time. chipValues must be ascending. Values below the first entry
     * count as the first entry.
     */
    static final void drawMeter(int value, int x, int y) {
        // After the loop, i is one below the smallest chip used, so the label shows that chip.
        // Chips 1, 5, 25, 100 and value 130 draw 100, 25 and 5, leaving i at 0 and the label 5. A
        // remainder below the first entry runs i down to -1 and labels the first entry.
        int i;
        if(value < GameEngine.chipValues[0]) {
            value = GameEngine.chipValues[0];
        }
        for(i=GameEngine.chipValues.length-1; i > -1 && value > 0; i--) {
            while(value >= GameEngine.chipValues[i]) {
                value -= GameEngine.chipValues[i];
                // Chip images cycle through iconImages 1 to 6 by index.
                MenuView.graphics.drawImage(MenuView.iconImages[1+i%6], x, y, Graphics.VCENTER|Graphics.HCENTER);
                y -= 2;
            }
        }
        // Adding half the measured width to a right-aligned number centres it on x, 2 pixels above
        // the top chip; 0x0e0000 turns on drawNumber's 0x20000, 0x40000 and 0x80000 options.
        drawNumber(GameEngine.chipValues[i+1], x+(measureNumber(GameEngine.chipValues[i+1], 0x0e0000)>>1), y+2, 0x0e0000);
    }

    /**
     * Returns the width drawNumber uses for the same value and flags: 8 per digit, 3 for the
     * separator, 9 for the suffix, the currency image less 1, and the icon plus 2. In the plain
     * case the base 8 plus 19 covers three digits and the separator, and each power of ten from
     * 1000 up to value adds a digit, so 12345 gives 27+8+8 = 43.
     */
    protected static final int measureNumber(long value, int align) {
        int width = 8;
        if((align&0x10000) != 0 && MenuView.skinImages[GameEngine.loggedIn ? 5 : 6] != null) {
            width = 8+(MenuView.skinImages[GameEngine.loggedIn ? 5 : 6].getWidth()-1);
        }
        long base = 1000L;
        // Values scaled by 100 start with one digit and no separator, so the 19 is not added; 500
        // measures 8 and 5000 measures 16.
        if((align&0x80000) != 0 && value%100L == 0L) {
            // A multiple of 100000 with the suffix flag adds the suffix width and counts digits
            // from a million.
            if(value >= 100000L && value%100000L == 0L && (align&0x40000) != 0) {
                width += 9;
                base = 1000000L;
            }
        }
        else {
            width += 19;
        }
        if(value > 0L) {
            for(; base <= value; base *= 10L) {
                width += 8;
            }
        }
        // With 0x20000, values from 1 to 99 lose the third digit, matching drawNumber's early
        // stop.
        if((align&0x20000) != 0 && value < 100L && value > 0L) {
            width -= 8;
        }
        // The low 8 bits pick an icon from iconImages.
        if((align&0xff) != 0) {
            width += (MenuView.iconImages[align&0xff].getWidth()+2);
        }
        return width;
    }

    protected static final void drawNumberAligned(long value, int x, int y, int align, int type) {
        // Bit 0x08 keeps x. Otherwise 0x04 moves x right by the width and 0x01 by half, since
        // drawNumber draws leftward from x: 0x04 makes x the left edge and 0x01 the centre.
        // Without bit 0x02, y moves 6 down with 0x10 and 6 up otherwise.
        if((type&0x08) == 0) {
            int width = measureNumber(value, align);
            if((type&0x04) != 0) {
                x += width;
            }
            if((type&0x01) != 0) {
                x += (width>>1);
            }
        }
        if((type&0x02) == 0) {
            y += ((type&0x10) != 0) ? 6 : -6;
        }
        drawNumber(value, x, y, align);
    }

    protected static final void drawNumber(long value, int x, int y, int align) {
        // Draws value right-aligned at x and centred on y, using digits from skinImages 7 to 16,
        // and draws nothing for a negative value. Without flags at least three digits are drawn,
        // zero-padded, with the separator between the two lowest digits and the rest.
        if(value < 0L) {
            return;
        }
        int n = 1;
        // With 0x80000 a multiple of 100 is divided by 100 and n starts at 3, so no separator is
        // drawn and one digit is enough.
        if(value%100L == 0L) {
            if((align&0x80000) != 0) {
                value /= 100L;
                n = 3;
            }
            // With 0x40000 a further factor of 1000 is removed and the suffix image is drawn at
            // the right: 500000 with both flags becomes 5 plus the suffix.
            if(value > 0L && value%(n == 3 ? 1000 : 100000) == 0L && (align&0x40000) != 0) {
                value /= 1000L;
                MenuView.graphics.drawImage(MenuView.skinImages[18], x, y, Graphics.VCENTER|Graphics.RIGHT);
                x -= 9;
            }
        }
        // digits are drawn right to left, with a separator after the second one
        while(n < 4 || value > 0L) {
            MenuView.graphics.drawImage(MenuView.skinImages[7+(int)(value%10L)], x-4, y, Graphics.VCENTER|Graphics.HCENTER);
            x -= 8;
            value /= 10L;
            // The separator is drawn only after the second digit.
            if(n++ != 2) {
                continue;
            }
            MenuView.graphics.drawImage(MenuView.skinImages[17], x-1, y+6-2, Graphics.VCENTER|Graphics.HCENTER);
            x -= 3;
            // With 0x20000 the third digit is dropped when nothing is left, so 42 shows as two
            // digits and the separator.
            if((align&0x20000) != 0 && value == 0L) {
                break;
            }
        }
        // The currency image sits left of the digits: skin image 5 when logged in, 6 otherwise.
        if((align&0x10000) != 0 && MenuView.skinImages[GameEngine.loggedIn ? 5 : 6] != null) {
            MenuView.graphics.drawImage(MenuView.skinImages[GameEngine.loggedIn ? 5 : 6], x, y, Graphics.VCENTER|Graphics.RIGHT);
            x -= (MenuView.skinImages[GameEngine.loggedIn ? 5 : 6].getWidth()-1);
        }
        int icon;
        // The icon index is bounds-checked before drawing.
        if((icon = align&0xff) != 0 && icon < MenuView.iconImages.length && MenuView.iconImages[icon] != null) {
            MenuView.graphics.drawImage(MenuView.iconImages[icon], x-2, y, Graphics.VCENTER|Graphics.RIGHT);
        }
    }

    static final void drawIntValue(int value, int x, int y, int alignFlags) {
        // Draws value with digit images 8 pixels apart. Alignment bit 4 (Graphics.LEFT) draws left
        // to right from x after finding the largest power of ten not above value, so 305 gives div
        // 100 and draws 3, 0, 5. Otherwise digits go right to left from x. Zero draws a single 0.
        int rem = value, direction = ((alignFlags&4) != 0 ? 1 : -1);
        int div = direction;
        if(direction > 0) {
            for(; (rem /= 10) > 0; div *= 10);
        }
        do {
            MenuView.graphics.drawImage(MenuView.skinImages[7+((div > 0 ? value/div : value)%10)], x, y, alignFlags);
            x += (direction<<3);
            if(direction > 0) {
                if((div /= 10) < 1) {
                    value = 0;
                }
            }
            else {
                value /= 10;
            }
        }
        while(value > 0);
    }

    /**
     * Draws start right-anchored at x so it sits left of x, end at x+width, and segment tiled
     * across the width under a clip. The final clip runs from the screen origin to the far corner
     * of the translated content area and replaces any clip the caller set.
     */
    private static void drawTiledBar(int x, int y, int width, Image start, Image segment, Image end) {
        if(start != null) {
            MenuView.graphics.drawImage(start, x, y, Graphics.TOP|Graphics.RIGHT);
        }
        if(end != null) {
            MenuView.graphics.drawImage(end, x+width, y, Graphics.TOP|Graphics.LEFT);
        }
        if(segment != null) {
            // The clip height is clipHeight, so only the width limits the tiles.
            MenuView.graphics.setClip(x, y, width, MenuView.clipHeight);
            int rightlimit = width+x;
            width = segment.getWidth();
            while(x < rightlimit) {
                MenuView.graphics.drawImage(segment, x, y, Graphics.TOP|Graphics.LEFT);
                x += width;
            }
            MenuView.graphics.setClip(-MenuView.graphics.getTranslateX(), -MenuView.graphics.getTranslateY(), MenuView.clipWidth+MenuView.graphics.getTranslateX(), MenuView.clipHeight+MenuView.graphics.getTranslateY());
        }
    }

    // Sets a color between c0 and c1; ratio 0..255 is how far toward c1 (above 254 gives c1, below 2 gives c0).
    static final void setBlendedColor(int c0, int c1, int ratio) {
        // Each channel moves ratio/255 of the way, truncated toward zero, so blending 0x43bd24 to
        // 0xff0000 at 128 gives red 161, green 95 and blue 18. Colours are read as 0xRRGGBB.
        int newColor;
        if(ratio > 254) {
            newColor = c1;
        }
        else
        if(ratio > 1) {
            int r0 = c0>>16, g0 = (c0>>8)&0xff, b0 = c0&0xff;
            int newR = r0+((c1>>16)-r0)*ratio/255;
            int newG = g0+(((c1>>8)&0xff)-g0)*ratio/255;
            int newB = b0+((c1&0xff)-b0)*ratio/255;
            MenuView.graphics.setColor(newR, newG, newB);
            return;
        }
        else {
            newColor = c0;
        }
        MenuView.graphics.setColor(newColor);
    }

    /**
     * When content fits, returns where it sits in the clip, from the anchor byte at anchorIndex+3:
     * bit 0x10 gives the top, bit 0x20 the bottom, and otherwise it is centred less the overlay
     * height, so clip 300, content 200 and overlay 20 give 40. No anchor gives 0. When content
     * overflows, it clamps scrollPos and returns scrollOffset.
     */
    private static int computeScrollOffset() {
        if(MenuView.contentHeight < MenuView.clipHeight) {
            if(MenuView.anchorIndex <= 0) {
                return 0;
            }
            byte anchor;
            if(((anchor = GameEngine.scriptData[MenuView.anchorIndex+3])&0x10) != 0) {
                return 0;
            }
            if((anchor&0x20) != 0) {
                return MenuView.clipHeight-MenuView.contentHeight;
            }
            return (MenuView.clipHeight-MenuView.contentHeight-Engine.overlayHeight)>>1;
        }
        int minScroll = MenuView.clipHeight-MenuView.contentHeight;
        if(MenuView.scrollPos < minScroll) {
            MenuView.scrollPos = minScroll;
        }
        if(MenuView.scrollPos > 0) {
            MenuView.scrollPos = 0;
        }
        return MenuView.scrollOffset;
    }

    /**
     * Returns the slide-in translation along one axis, scaled by transitionStep in eighths. Bit 1
     * stops horizontal motion and bit 2 vertical motion.
     */
    private static int computeAnchorOffset(int pos, int size, int anchor, int defaultAnchor, boolean horizontal) {
        // The horizontal mode keeps bits 0x1, 0x4 and 0x8, the vertical mode bits 0x2, 0x10, 0x20
        // and 0x40. Mode 8 slides from the right edge and mode 32 from the bottom, with no size
        // added. Other modes slide toward the left or top by pos, plus the full size when the mode
        // has bit 0x4 or 0x10. The result is that offset times transitionStep/8: anchor 8, pos 20
        // and width 240 at step 4 give 110.
        if(anchor == 0) {
            return 0;
        }
        int mode;
        if(horizontal) {
            if((anchor&1) != 0) {
                return 0;
            }
            mode = anchor&0xd;
        }
        else {
            if((anchor&2) != 0) {
                return 0;
            }
            mode = anchor&0x72;
        }
        int offset;
        switch(mode) {
        case 8:
            offset = MenuView.screenWidth-pos;
            break;
        case 32:
            offset = MenuView.screenHeight-pos;
            break;
        default:
            offset = -pos;
            size = -size;
            break;
        }
        if((0x14&(horizontal ? 1 : 2)) != 0) {
            size /= 2;
        }
        else
        if((0x14&mode) == 0) {
            size = 0;
        }
        return ((offset+size)*GameEngine.transitionStep)>>3;
    }

    /**
     * Clears per-screen state before a new screen is laid out. -1 in the layout fields makes the
     * title screen fall back to its defaults, and anchorIndex 0 disables anchor lookups.
     */
    static final void resetState() {
        // Slot 1 is cleared, so paint's title branch skips that sprite until it is set again.
        menuImages[1] = null;
        scrollPos = 0;
        scrollOffset = 0;
        contentHeight = 0;
        headerHeight = 0;
        MenuView.offsetX = 0;
        MenuView.offsetY = 0;
        // The content area returns to the full screen; layoutItems shrinks it again.
        MenuView.clipWidth = MenuView.screenWidth;
        MenuView.clipHeight = MenuView.screenHeight;
        MenuView.anchorIndex = 0;
        // Column widths and per-item animation values are zeroed for layoutItems to rebuild.
        for(int i=0; i<GameEngine.itemOffsets.length; i++) {
            GameEngine.itemOffsets[i] = 0;
        }
        MenuView.animPhase = -1;
        MenuView.scrollX = -1;
        MenuView.baseY = -1;
        MenuView.itemSize = -1;
        Engine.setOverlays(-1, -1);
        MenuView.labels = null;
    }

    static final void layoutItems() {
        // A non-empty labels[0] means a header. State -33 moves it out of the clip and shifts the
        // origin down; other states count it, plus 2, in contentHeight.
        if(MenuView.labels != null && MenuView.labels[0] != null && MenuView.labels[0].length() > 0){
            layoutMetrics(0); // calculate header size
            if(GameEngine.stateCode == -33) {
                MenuView.clipHeight -= MenuView.headerHeight;
                MenuView.offsetY += MenuView.headerHeight;
            }
            else {
                MenuView.contentHeight = MenuView.headerHeight+2;
            }
        }
        if(GameEngine.stateCode == -33){
            MenuView.baseY = GameEngine.maxIndex<<1;
            int widest = 0;
            // Finds the widest bar label, skipping the header in labels[0].
            for(int i=1; i<MenuView.labels.length; i++){
                int labelWidth;
                if((labelWidth = MenuView.font.stringWidth(MenuView.labels[i])) > widest){
                    widest = labelWidth;
                }
            }
            // animPhase is the bar margin: 9 pixels, or enough to centre the widest label when it
            // fits with 18 to spare, so width 240 and widest 100 give 70.
            MenuView.animPhase = 9;
            if(widest+9*2 < MenuView.screenWidth) {
                MenuView.animPhase = (MenuView.screenWidth-widest)>>1;
            }
            // Each bar row is 29 pixels high.
            MenuView.itemSize = 29;
            if(MenuView.labels != null){
                if(GameEngine.maxIndex > MenuView.labels.length){
                    GameEngine.maxIndex = MenuView.labels.length-2;
                }
                // Rows 0 to maxIndex, so maxIndex 5 gives 174.
                MenuView.contentHeight = (GameEngine.maxIndex+1)*MenuView.itemSize;
                // Room for the overlay plus 4 is added when the list overflows or leaves no more
                // than the overlay height free.
                if(MenuView.clipHeight < MenuView.contentHeight || MenuView.clipHeight-MenuView.contentHeight <= Engine.overlayHeight) {
                    MenuView.contentHeight += Engine.overlayHeight+4;
                }
            }
            // baseY takes the anchor byte, or 20 without one; when its vertical bits are exactly 2
            // they become 0x10 and the horizontal bits are kept.
            if(((MenuView.baseY = MenuView.anchorIndex > 0 ? GameEngine.scriptData[MenuView.anchorIndex+3] : 20)&0x72) == 2) {
                MenuView.baseY = MenuView.baseY&0xd|0x10;
            }
            return;
        }
        // State -34 takes its bar layout from layoutMetrics pass 1.
        if(GameEngine.stateCode == -34){
            layoutMetrics(1);
            return;
        }
        if(GameEngine.stateCode == -16 || GameEngine.stateCode == -15){
            // Text pages use a 4-pixel left margin and one font height per line after labels[0],
            // plus 4.
            MenuView.scrollX = 2*2;
            MenuView.contentHeight += (MenuView.fontHeight*(MenuView.labels.length-1))+2*2;
            // State -16 adds the overlay height and stops; state -15 goes on through the later
            // checks and ends in BoardRenderer.initLayout.
            if(GameEngine.stateCode == -16) {
                MenuView.contentHeight += Engine.overlayHeight;
                return;
            }
            // State -15 shrinks the clip to the content and centres it, so clip 300 and content
            // 200 move offsetY down 50.
            if(MenuView.clipHeight > MenuView.contentHeight) {
                MenuView.offsetY += (MenuView.clipHeight-MenuView.contentHeight)>>1;
                MenuView.clipHeight = MenuView.contentHeight;
            }
        }
        if(GameEngine.stateCode == -65){
            // Option rows are one font height, raised to 23 when the font is under 22 pixels.
            MenuView.animPhase = MenuView.fontHeight;
            if(22 > MenuView.animPhase){
                MenuView.animPhase = 23;
            }
            // Skinned fields use a 71-pixel margin and a 35-pixel height; plain ones use 8 and a
            // font height plus 4.
            if(MenuView.skinImages[26] != null) {
                MenuView.baseY = 71;
                MenuView.scrollX = 35;
            }
            else {
                MenuView.baseY = 8;
                MenuView.scrollX = MenuView.fontHeight+2*2;
            }
            MenuView.itemSize = MenuView.clipWidth-(MenuView.baseY<<1);
            MenuView.scrollPos = 0;
            for(int i=0; i<MenuView.items.length; i++){
                // scrollPos takes the selected item's top, which is the height of the items before
                // it plus any header share.
                if(i == GameEngine.selectedIndex) {
                    MenuView.scrollPos = MenuView.contentHeight;
                    if(MenuView.items[i].type == 1) {
                        // values[2] bit 2 gives entry mode 2, bit 1 gives 1, else 4; paint draws
                        // image 31 for any mode other than 1 or 2.
                        Widget.entryMode = (MenuView.items[i].values[2]&2) != 0 ? 2 : ((MenuView.items[i].values[2]&1) != 0 ? 1 : 4);
                    }
                }
                // measure runs before values[1] is read, and each item's height is then added.
                MenuView.items[i].measure();
                MenuView.contentHeight += MenuView.items[i].values[1];
            }
            if(MenuView.headerHeight > 0) {
                MenuView.headerHeight += 2;
            }
            // On screen 124, a short form led by a type-4 item pads that item by half the spare
            // height, so clip 300 and content 180 add 60.
            if(GameEngine.screenId == 124 && MenuView.items[0].type == 4 && MenuView.contentHeight < MenuView.clipHeight-MenuView.headerHeight) {
                int padding = (MenuView.clipHeight-MenuView.contentHeight)/2;
                MenuView.items[0].values[1] += padding;
            }
            // Leaves room for the overlay at the bottom.
            MenuView.contentHeight += Engine.overlayHeight;
            Widget.setFocused(false);
            return;
        }
        if(GameEngine.stateCode != -18 && GameEngine.stateCode != -19){
            // State -48 starts at label 0 with a slider three quarters of the width, and animPhase
            // places the label area, e.g. 172 for height 320 and font 16. BoardRenderer.initLayout
            // runs for every state that reaches this point.
            if(GameEngine.stateCode == -48) {
                MenuView.itemSize = 0;
                MenuView.baseY = (MenuView.screenWidth*3)>>2;
                MenuView.animPhase = (40-MenuView.fontHeight+MenuView.screenHeight)>>1;
            }
            BoardRenderer.initLayout();
            return;
        }
        // Tables need at least one column.
        if(GameEngine.itemCount < 1) {
            GameEngine.itemCount = 1;
        }
        // A maxIndex that lies inside the labels is raised to the last label index.
        if(MenuView.labels != null && GameEngine.maxIndex < MenuView.labels.length) {
            GameEngine.maxIndex = MenuView.labels.length-1;
        }
        // One more slot than columns: itemOffsets[itemCount] is the row-background switch that
        // paint reads, reset to 0 here.
        if(GameEngine.itemOffsets.length < GameEngine.itemCount+1) {
            GameEngine.itemOffsets = new int[GameEngine.itemCount+1];
        }
        GameEngine.itemOffsets[GameEngine.itemCount] = 0;
        // Rows are a font height plus 4.
        MenuView.itemSize = MenuView.fontHeight+2*2;
        // widest label per column
        for(int i=0; i<MenuView.labels.length; i++){
            if(MenuView.labels[i] != null){
                int labelWidth = MenuView.font.stringWidth(MenuView.labels[i]);
                int column = i%GameEngine.itemCount;
                if(labelWidth > GameEngine.itemOffsets[column]){
                    GameEngine.itemOffsets[column] = labelWidth;
                }
            }
        }
        // If any cell up to maxIndex lacks a label, BoardRenderer.measureColumns is called and the
        // check stops.
        for(int i=0; i<GameEngine.maxIndex; i++){
            if((GameEngine.itemCount == 1 ? i+GameEngine.itemCount >= MenuView.labels.length : i>=MenuView.labels.length) || MenuView.labels[i] == null) {
                BoardRenderer.measureColumns();
                break;
            }
        }
        // The heading row moves out of the clip and the origin shifts down by it.
        MenuView.clipHeight -= MenuView.headerHeight;
        MenuView.offsetY += MenuView.headerHeight;
        // Counts body rows only: 3 columns with maxIndex 11 give 3 rows, so 60 pixels with
        // 20-pixel rows.
        MenuView.contentHeight = MenuView.itemSize*(GameEngine.maxIndex/GameEngine.itemCount);
        MenuView.contentHeight += Engine.overlayHeight;
        // Table scroll and total width start at 0.
        MenuView.animPhase = (MenuView.scrollX = (MenuView.baseY = 0));
        for(int i=0; i<GameEngine.itemCount; i++){
            // Each column gains 4 pixels, and baseY sums the widths.
            MenuView.baseY += (GameEngine.itemOffsets[i] += 4);
        }
        // stretch the columns to fill the visible width
        if(MenuView.baseY < MenuView.clipWidth){
            // Scale in 8.8 fixed point: clip 240 over a total of 160 gives 384, so a 60-pixel
            // column becomes 90. Truncation can leave the total a few pixels short of clipWidth.
            int s = (MenuView.clipWidth<<8)/MenuView.baseY;
            MenuView.baseY = 0;
            for(int i=0; i<GameEngine.itemCount; i++){
                MenuView.baseY += (GameEngine.itemOffsets[i] = (GameEngine.itemOffsets[i]*s)>>8);
            }
        }
    }
}
