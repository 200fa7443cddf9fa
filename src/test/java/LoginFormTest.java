import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** The login form's text fields: typing with the phone keys */
public class LoginFormTest {

    /**
     * Item data is two char arrays: [0] is the typed text and [1] what is shown, which is the mask
     * for the password.
     */
    static String text(int item) {
        return new String(((char[][]) MenuView.items[item].data)[0]);
    }

    static String shown(int item) {
        return new String(((char[][]) MenuView.items[item].data)[1]).trim();
    }

    /** Whether a pixel of the screen has the colour rgb */
    static boolean shows(int rgb) throws Exception {
        // Reads GameCanvas's private buffer by reflection, so this depends on that field's name.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image screen = (Image) buffer.get(Engine.instance);
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // Alpha is masked off; only the RGB part is compared.
        for (int pixel : pixels) if ((pixel & 0xFFFFFF) == rgb) return true;
        return false;
    }

    @Test
    public void typesByRepeatedPressesModesClearAndHeldDigits() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(61);
        // Presses '7' until screen 61 is left, at most 12 times.
        for (int i = 0; i < 12 && GameEngine.screenId == 61; i++) Phone.press('7');
        Phone.await(124);
        assertEquals(1, GameEngine.selectedIndex);
        assertEquals(2, Widget.entryMode);
        // Buttons not selected have green labels, none red
        assertTrue(shows(0x43BD24));
        assertFalse(shows(0xFF0000));

        // b: key 2 twice; o: key 6 three times; another key ends a press
        Phone.press('2');
        Phone.press('2');
        // keyChars stays set while a press can still cycle letters.
        assertNotNull(Widget.keyChars);
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        assertEquals("bo", text(1));
        // A pause ends the press; '#' steps to digits, then to upper case
        Phone.ticks(30);
        assertNull(Widget.keyChars);
        // '#' steps modes 2 → 4 → 1 → 2: lower case, digits, upper case, then lower case again.
        Phone.press('#');
        assertEquals(4, Widget.entryMode);
        Phone.press('4');
        Phone.press('2');
        Phone.press('#');
        assertEquals(1, Widget.entryMode);
        Phone.press('2');
        Phone.press('2');
        assertEquals("bo42B", text(1));
        // Left moves the caret back, clear deletes the character before it
        Phone.left();
        Phone.press(Phone.CLEAR);
        assertEquals("bo4B", text(1));

        // Down to the password: it shows its mask once a press ends
        Phone.down();
        assertEquals(2, GameEngine.selectedIndex);
        // The password starts in mode 1, so two '#' reach digits. Two more return it to lower case
        // for "kd".
        Phone.press('#');
        Phone.press('#');
        assertEquals(4, Widget.entryMode);
        Phone.press('5');
        assertEquals("5", text(2));
        Phone.press('#');
        Phone.press('#');
        Phone.press('5');
        Phone.press('5');
        Phone.press('3');
        Phone.ticks(30);
        assertEquals("5kd", text(2));
        // The mask has one '*' per character.
        assertEquals("***", shown(2));

        // A digit key held down in a letter mode types its digit
        Engine.instance.keyPressed('3');
        Phone.ticks(20);
        Engine.instance.keyReleased('3');
        Phone.ticks(2);
        assertEquals("5kd3", text(2));
        assertNull(Widget.keyChars);

        // The selected button's label is red
        Phone.down();
        assertTrue(shows(0xFF0000));
    }
}
