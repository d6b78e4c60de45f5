/*
 * Starts the MIDlet CcMain once and checks that its canvas is shown, that the game thread reaches
 * state 59 initialized, and the reported version.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletHarness {
    @BeforeClass
    public static void boot() {
        start("CcMain");
    }

    @Test
    public void midletStartsAndGameThreadEntersFirstState() {
        assertSame(CcMain.engine, current());
        waitFor("intro text", 15000, () -> GameCanvas.currentState == 59 && CcMain.engine.initialized);
        assertEquals("1.0.0", CcMain.appVersion);
        paint();
    }
}
