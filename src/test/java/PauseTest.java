/*
 * Checks that the game pauses in two cases: when the canvas is hidden behind a Form and when the
 * MIDlet's pauseApp() runs. While paused, the turn clock (timeLeft) stands still, and only certain
 * keys resume play without the key itself being acted on. Also checks that '*' shows the player's
 * money and '#' shows their debt as a note for about two seconds. Games are started and steered
 * through EndTest's static helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause (hidden canvas, paused MIDlet) and the '*' and '#' money notes. Uses EndTest's helpers. */
public class PauseTest extends GameHarness {
    @BeforeClass
    public static void boot() {
        toMainMenu();
        // Sound is switched off once for the class through the main-menu toggle.
        EndTest.chooseUntil(61, "sound off", () -> !CcMain.soundEnabled);
    }

    @Test
    public void hidingTheCanvasOrPausingTheMidletStopsGameAndClockUntilFire() throws Exception {
        waitState(66, 5000);
        EndTest.newGame(52, "Ann", "Bob");
        EndTest.turnMenu();
        GameCanvas g = CcMain.engine;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Covering the canvas with another screen hides it, which sets paused.
        display.setCurrent(new Form("call"));
        waitFor("paused", 5000, () -> g.paused);
        display.setCurrent(g);
        waitFor("canvas back", 5000, () -> current() == g && g.isShown());
        // Showing the canvas again does not by itself end the pause.
        assertTrue(g.paused);
        // The pause box: a white band from y 80 to 240 framed in black.
        Image img = paint();
        int[] px = new int[2];
        // Reads pixels x 0 and 1 on row 160: the first is the black frame, the second the white
        // band inside it.
        img.getRGB(px, 0, 2, 0, 160, 2, 1);
        assertEquals(0x000000, px[0] & 0xffffff);
        assertEquals(0xffffff, px[1] & 0xffffff);
        long left = g.timeLeft;
        // If the clock kept running, timeLeft would drop within this half second.
        Thread.sleep(500);
        assertEquals("the clock stands still", left, g.timeLeft);
        press(-2);
        assertTrue("only select resumes", g.paused);
        press(50);
        waitFor("resumed", 5000, () -> !g.paused);
        waitFor("the clock runs", 5000, () -> g.timeLeft < left);
        // State 3 is still shown, so the key that resumed play was consumed.
        assertEquals("the select that resumes is not acted on", 3, GameCanvas.currentState);

        // Second route: the pause comes from the MIDlet's pauseApp() rather than from hiding the
        // canvas.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        waitFor("paused by pauseApp", 5000, () -> g.paused);
        long left2 = g.timeLeft;
        Thread.sleep(300);
        assertEquals(left2, g.timeLeft);
        paint();
        press(-5);
        waitFor("resumed", 5000, () -> !g.paused);
        assertEquals(3, GameCanvas.currentState);
        EndTest.quitToMenu();
    }

    @Test
    public void starShowsTheMoneyAndHashTheDebtForTwoSeconds() {
        waitState(66, 5000);
        EndTest.newGame(50, "Ann", "Bob");
        Player2 p = EndTest.turnMenu();
        BoardView b = GameCanvas.board;
        long t0 = System.currentTimeMillis();
        // 42 is the key code of '*'.
        EndTest.pressUntil(42, "money note", () -> b.flashText != null);
        long t1 = System.currentTimeMillis();
        assertEquals(LanguageLoader.messages[79] + " " + Square.formatMoney(1500), b.flashText);
        // The note's end time must lie two seconds after some moment between the two clock
        // readings.
        assertTrue("shown for two seconds", b.flashUntil >= t0 + 2000 && b.flashUntil <= t1 + 2000);
        int[] bar = new int[96 * 12];
        // Any black pixel in this 96x12 strip at x 40, y 188 counts as drawn note text.
        paint().getRGB(bar, 0, 96, 40, 188, 96, 12);
        boolean drawn = false;
        for (int px : bar) drawn |= (px & 0xffffff) == 0;
        assertTrue("the note is drawn in the bottom bar", drawn);
        waitFor("note gone", 5000, () -> b.flashText == null);
        // 35 is '#'; with no debt it sets no note.
        press(35);
        assertNull("no debt, no note", b.flashText);

        Player2 c = EndTest.nextAfter(p);
        // With only 10 in cash, landing on the other player's square 39 leaves a debt, shown below
        // as 50.
        p.budget = 10;
        GameCanvas.squares[1].owner = p;
        GameCanvas.squares[39].owner = c;
        EndTest.rollOnto(39);
        waitState(20, 15000);
        EndTest.pressUntil(50, "short of cash", () -> EndTest.in(64));
        EndTest.pressUntil(50, "debt menu", () -> EndTest.in(12));
        EndTest.pressUntil(35, "debt note", () -> b.flashText != null);
        assertEquals(LanguageLoader.messages[80] + " " + Square.formatMoney(50), b.flashText);
        paint();
        waitFor("note gone", 5000, () -> b.flashText == null);
        EndTest.quitToMenu();
    }
}
