/*
 * Boots the MIDlet without waiting and samples GameEngine.pendingScreen while the title loads,
 * requiring it only to rise until it reaches 127 while screen 126 is still shown. It then opens
 * the choice screen, moves the selection right and back, and checks that the left soft key and the
 * first item offset follow. Last, it writes a two-image bank file and loads it through
 * GameMidlet.loadImages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start: the title's loading bar fills, then the choice screen opens and moves between its entries */
public class StartTest {

    @Test
    public void loadsThenOpensTheChoiceScreen() throws Exception {
        Phone.boot();
        int last = 0;
        long end = System.currentTimeMillis() + 15000;
        // Sampling every millisecond can skip values, so each positive reading need only be no
        // lower than the last; a reading of zero or less is not compared.
        while (GameEngine.pendingScreen != 127 && System.currentTimeMillis() < end) {
            if (GameEngine.pendingScreen > 0) {
                assertTrue("the bar only fills up", GameEngine.pendingScreen >= last);
                last = GameEngine.pendingScreen;
            }
            Phone.sleep(1);
        }
        assertEquals(127, GameEngine.pendingScreen);
        assertEquals(126, GameEngine.screenId);
        Phone.ticks(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(125);

        assertEquals(0, GameEngine.selectedIndex);
        assertEquals(-62, GameEngine.leftSoftKey);
        Phone.right();
        assertEquals(1, GameEngine.selectedIndex);
        assertEquals(-48, GameEngine.leftSoftKey);
        Phone.ticks(6);
        assertEquals(4, GameEngine.itemOffsets[0]);
        Phone.left();
        assertEquals(0, GameEngine.selectedIndex);

        // An image bank whose second image is larger than its first loads both
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bank);
        // The bank holds a short image count, then for each image a byte, two shorts of i + 1, a
        // byte and an int colour. It is written into target/test-classes so that "/bank" resolves
        // on the class path, and the second image's width of 2 is the value checked.
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.write(i);
            out.writeShort(i + 1);
            out.writeShort(i + 1);
            out.write(i * 3);
            out.writeInt(0xFF102030);
        }
        Files.write(Paths.get("target/test-classes/bank"), bank.toByteArray());
        Image[] images = GameMidlet.loadImages("/bank", 127);
        assertEquals(2, images[1].getWidth());
    }
}
