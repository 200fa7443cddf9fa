import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A wrong password: the reply's message on the error screen, then back to the login form */
public class RefusedLoginTest {

    @Test
    public void showsTheRepliesMessageAndReturnsToTheForm() throws Exception {
        int port = new CasinoServer().start(0);
        Phone.start("M: http://127.0.0.1:" + port + "/p");
        Phone.logIn("demo", "nope");
        Phone.await(118);
        // The lines of the LINES record CasinoServer sends with result -3.
        assertEquals("Login refused", MenuView.labels[0]);
        assertEquals("Wrong account or password.", MenuView.labels[1]);
        // Bit 0 stays clear: not logged in.
        assertEquals(0, SyncThread.flags & 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(124);
    }
}
