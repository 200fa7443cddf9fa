import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** No server answers: two tries, the connection-failure screen, and the fun table still plays */
public class NoServerTest {

    @Test
    public void failsAfterTwoTriesAndTheFunTablePlays() throws Exception {
        // This socket accepts connections and closes them without answering.
        final ServerSocket silent = new ServerSocket(0);
        // The JDK's HTTP client under the emulator reconnects once at once: a try is a burst of connections
        final long[] tries = { 0, 0 };
        Thread closer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = silent.accept();
                        // A connection counts as a new try only when more than 500 ms have passed
                        // since the last one. The immediate reconnect of a burst is therefore not
                        // counted again.
                        if (System.currentTimeMillis() - tries[1] > 500) tries[0]++;
                        tries[1] = System.currentTimeMillis();
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so the loop blocked in accept never keeps the JVM alive.
        closer.setDaemon(true);
        closer.start();
        Phone.start("M: http://127.0.0.1:" + silent.getLocalPort() + "/p");
        Phone.logIn("demo", "demo");
        Phone.await(118);
        assertEquals(2, tries[0]);
        // Bit 0 stays clear, as after a refused login; RegisterTest sees it set after logging in.
        assertEquals(0, SyncThread.flags & 1);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(125);
        Phone.right();
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(10);
        Phone.up();
        Phone.ticks(10);
        assertEquals(1000, Board.getStake(Board.hands[1]));
        // The fun table's 200000 less the one 1000 chip.
        assertEquals(199000, GameEngine.balance);
    }
}
