import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/** Test helper: runs GameMidlet in MicroEmulator headless in this JVM and presses its keys through Engine */
class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, CLEAR = -8;

    /** Starts the MIDlet and waits for the choice screen 125 */
    static void start(String... properties) throws Exception {
        boot(properties);
        await(125);
    }

    /** Starts the MIDlet and chooses the fun table */
    static void startFunTable() throws Exception {
        start();
        right();
        press(LEFT_SOFT);
        await(10);
    }

    /** Starts the MIDlet with game.jad's properties, the given "Key: value" lines replacing them */
    static void boot(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : Files.readAllLines(Paths.get("game.jad"))) {
                boolean replaced = false;
                for (String p : properties) replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
                if (!replaced) out.write(line + "\n");
            }
            for (String p : properties) out.write(p + "\n");
        }
        // The tests read the MIDlet's static fields directly. That only works while both are
        // loaded by the same class loader.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
            "org/microemu/device/large/device.xml", "--propertiesjad", jad.getPath(), "GameMidlet" });
    }

    /** Waits until screen id is shown and its transition is over */
    static void await(int id) {
        // Gives up after 15 seconds and names the screen shown instead.
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.screenId != id || GameEngine.transitioning) {
            if (System.currentTimeMillis() > end) fail("screen " + GameEngine.screenId + " is shown, not " + id);
            sleep(10);
        }
        // One more frame passes, so the new screen has run once before keys are pressed.
        ticks(1);
    }

    /** Waits for n frames of the game loop */
    static void ticks(int n) {
        int start = GameEngine.idleTicks;
        // Stops after n frames or 15 seconds, without failing. It also stops if the counter falls
        // below its start.
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.idleTicks - start < n && GameEngine.idleTicks >= start && System.currentTimeMillis() < end) sleep(5);
    }

    /** Presses and releases a key (a key code, or a Canvas game action when action is true), then lets two frames pass */
    static void press(int key) {
        Engine.instance.keyPressed(key);
        Engine.instance.keyReleased(key);
        ticks(2);
    }

    static void action(int gameAction) {
        press(Engine.instance.getKeyCode(gameAction));
    }

    static void up() { action(Canvas.UP); }
    static void down() { action(Canvas.DOWN); }
    static void left() { action(Canvas.LEFT); }
    static void right() { action(Canvas.RIGHT); }

    /** Types lower case letters and digits with the phone keys into the selected text field */
    static void type(String text) {
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int key = 0; key < 10; key++) {
                // The letter is at index at on this key, so the key is pressed at + 1 times to
                // cycle to it. A character found on no key is skipped.
                int at = new String(Widget.keyTable[key]).indexOf(c);
                if (at < 0) continue;
                // The same key twice in a row (the "nn" of "ann") needs a pause first. Otherwise
                // the new presses keep cycling the previous letter.
                if (key == last) ticks(30);
                for (int i = 0; i <= at; i++) press('0' + key);
                last = key;
                break;
            }
        }
        // The pause lets the last letter be taken.
        ticks(30);
    }

    /** From the choice screen: seeds the pool if asked, fills the login form and logs in */
    static void logIn(String account, String password) {
        press(LEFT_SOFT);
        while (GameEngine.screenId != 124 || GameEngine.transitioning) {
            // Screen 61 asks for key presses; '7' is pressed until it moves on.
            if (GameEngine.screenId == 61 && !GameEngine.transitioning) press('7');
            else ticks(1);
        }
        // Up until the selection is the third item from the end, the account field. Password and
        // the login entry follow it.
        ticks(1);
        while (GameEngine.selectedIndex > MenuView.items.length - 3) up();
        // The account field may start with the saved link, as RegisterTest shows; twenty clears
        // empty it.
        for (int i = 0; i < 20; i++) press(CLEAR);
        type(account);
        down();
        type(password);
        down();
        press(SELECT);
    }

    /** On the decision screen of a money round: stands, confirms a stand below 12, and waits for the settled round */
    static void standAtServer() {
        // Entry 1 is stand; at most four moves reach it.
        for (int i = 0; i < 4 && Board.actionCursor > 1; i++) left();
        press(SELECT);
        FunRoundTest.awaitEither(14, 19);
        // Screen 19 asks to confirm the stand; the left soft key accepts.
        if (GameEngine.screenId == 19) {
            press(LEFT_SOFT);
            await(14);
        }
        await(13);
    }

    static void sleep(long ms) {
        // An interrupt is rethrown unchecked, so the waiting test fails instead of going on.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
