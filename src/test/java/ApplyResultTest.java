/*
 * Drives SyncThread.applyResult by reflection with a record holding only a result code, and reads
 * the chosen GameEngine.nextScreenId. Before each test, owner is installed as SyncThread.worker
 * and a wait for login is set up: screen 123 after 120, soft-key targets -123 and -122, flags 2.
 * The tests pin which target each code picks and how flags change.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** SyncThread.applyResult: the result codes, the screens they lead to and the session flags */
public class ApplyResultTest {

    SyncThread owner = new SyncThread();

    @Before
    public void waiting() throws Exception {
        // worker is static, so set takes null as the target.
        Field worker = SyncThread.class.getDeclaredField("worker");
        worker.setAccessible(true);
        worker.set(null, owner);
        GameEngine.stateCode = -48;
        GameEngine.leftSoftKey = -123;
        GameEngine.rightSoftKey = -122;
        GameEngine.previousScreenId = 120;
        GameEngine.screenId = 123;
        GameEngine.pendingScreen = 0;
        SyncThread.flags = 2;
    }

    int apply(int code) throws Exception {
        // applyResult is static and takes the owning thread and the reply record.
        Method apply = SyncThread.class.getDeclaredMethod("applyResult", SyncThread.class, DataRecord.class);
        apply.setAccessible(true);
        apply.invoke(null, owner, DataRecord.ofInt(code));
        return GameEngine.nextScreenId;
    }

    @Test
    public void successAtTheLoginWaitLogsIn() throws Exception {
        // Code 0 from flags 2 picks the left target and sets flags to 7, adding bits 1 and 4.
        assertEquals(-123, apply(0));
        assertEquals(7, SyncThread.flags);
    }

    @Test
    public void minusOneGoesBackAndMinusTwoToTheLeftTarget() throws Exception {
        assertEquals(120, apply(-1));
        assertEquals(-123, apply(-2));
    }

    @Test
    public void otherFailuresGoToTheRightTargetOrTheErrorScreen() throws Exception {
        // Code -69 picks the right target and clears every flag.
        assertEquals(-122, apply(-69));
        assertEquals(0, SyncThread.flags);
        GameEngine.previousScreenId = 124;
        // With 124 as the previous screen, -3 leads to 118.
        assertEquals(118, apply(-3));
        // After a session: errors lead to the error screen, which returns to the login form
        SyncThread.flags = 5;
        GameEngine.screenId = 14;
        // With flags 5 on screen 14, -3 picks the right target and leaves the flags unchanged.
        assertEquals(-122, apply(-3));
        assertEquals(5, SyncThread.flags);
    }

    @Test
    public void fatalResultsEndTheLogin() throws Exception {
        SyncThread.flags = 7;
        GameEngine.screenId = 14;
        // -401 leads to 118 and drops flags 7 to 4, clearing bits 1 and 2.
        assertEquals(118, apply(-401));
        assertEquals(4, SyncThread.flags);
        // A menu request before login fails with its own screen
        SyncThread.flags = 0;
        GameEngine.screenId = 58;
        GameEngine.pendingScreen = -51;
        // With flags 0, screen 58 and pendingScreen -51, -500 leads to 57.
        assertEquals(57, apply(-500));
    }
}
