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
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
            "org/microemu/device/large/device.xml", "--propertiesjad", jad.getPath(), "GameMidlet" });
    }

    /** Waits until screen id is shown and its transition is over */
    static void await(int id) {
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.screenId != id || GameEngine.running) {
            if (System.currentTimeMillis() > end) fail("screen " + GameEngine.screenId + " is shown, not " + id);
            sleep(10);
        }
        ticks(1);
    }

    /** Waits for n frames of the game loop */
    static void ticks(int n) {
        int start = GameEngine.idleTicks;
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

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
