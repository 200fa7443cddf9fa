import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menus and help: the game menu and the help menu, a help page that scrolls and a table page */
public class MenusTest {

    @Test
    public void menusMoveOpenAndGoBack() throws Exception {
        Phone.startFunTable();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);

        // Six entries, and up and down wrap
        assertEquals(5, GameEngine.maxIndex);
        assertEquals("Log in", MenuView.labels[1]);
        Phone.up();
        assertEquals(5, GameEngine.selectedIndex);
        Phone.down();
        assertEquals(0, GameEngine.selectedIndex);
        // Three downs from entry 0 reach entry 3, help.
        Phone.down();
        Phone.down();
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(113);

        // The help menu's last entry waits for a reply's flag
        assertEquals(3, GameEngine.maxIndex);
        // Up from 0 wraps to 3, and down wraps back to 0, the first help page.
        Phone.up();
        assertEquals(3, GameEngine.selectedIndex);
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(90);

        // The help page scrolls down and back up
        assertEquals(-16, GameEngine.stateCode);
        // The text is taller than the clip, so it can scroll.
        assertTrue(MenuView.contentHeight > MenuView.clipHeight);
        Phone.down();
        // Ticks let scrollOffset catch up with scrollPos.
        Phone.ticks(30);
        assertTrue(MenuView.scrollPos < 0);
        assertEquals(MenuView.scrollPos, MenuView.scrollOffset);
        Phone.up();
        Phone.ticks(30);
        assertEquals(0, MenuView.scrollOffset);

        // The digit keys jump through the text in eighths: 9 the end, 5 the middle, 1 the top
        int end = MenuView.clipHeight - MenuView.contentHeight;
        Phone.press('9');
        assertEquals(end, MenuView.scrollPos);
        Phone.press('5');
        assertEquals(end / 2, MenuView.scrollPos);
        Phone.press('1');
        assertEquals(0, MenuView.scrollPos);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);

        // The payout table: a header row and five rows of two columns
        Phone.down();
        Phone.down();
        Phone.press(Phone.SELECT);
        Phone.await(112);
        assertEquals(2, GameEngine.itemCount);
        assertEquals(5, GameEngine.maxIndex / GameEngine.itemCount);
        // Five rows plus overlayHeight for the header row.
        assertEquals(5 * MenuView.itemSize + Engine.overlayHeight, MenuView.contentHeight);
        // The two columns fill the clip width to within 2 pixels.
        assertTrue(GameEngine.itemOffsets[0] + GameEngine.itemOffsets[1] >= MenuView.clipWidth - 2);

        // Backs out through the help menu and the game menu to the table.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(113);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(110);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(10);
    }
}
