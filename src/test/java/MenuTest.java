/*
 * Drives one CcMain MIDlet from start-up through the scrolling intro, the resume prompt, the main
 * menu, About, the sound toggle and Exit, reading the static GameCanvas.currentState and
 * GameCanvas.board after each key. The tests share that one running game, so each begins where the
 * one before it stopped: a_ leaves the main menu on screen, and e_ destroys the MIDlet.
 * assertChoices checks the menu's choice ids in order, with their labels taken from
 * LanguageLoader.messages.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the main menu, on one running MIDlet in name order: the last test ends it through Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void boot() {
        // Started once for the whole class, because MidletHarness.stop() resets no statics.
        start("CcMain");
    }

    static int state() {
        return GameCanvas.currentState;
    }

    static void assertChoices(int[] ids, int[] texts) {
        BoardView b = GameCanvas.board;
        // The count is checked first, so the loop below never reads past the shown choices.
        assertEquals("number of choices", ids.length, b.messageCount);
        for (int i = 0; i < ids.length; i++) {
            assertEquals("choice " + i, ids[i], b.messageValues[i]);
            // Labels come from the loaded message table, so the check holds in any language.
            assertEquals("label of choice " + ids[i], LanguageLoader.messages[texts[i]], b.messageLabels[i]);
        }
    }

    @Test
    public void a_startUpShowsScrollingIntroThenResumePromptWhenSaved() {
        readIntro();
        paint();
        assertShown(message(198));
        BoardView b = GameCanvas.board;
        // A positive height means there is something to scroll; with zero, both scroll checks
        // below would pass at once.
        assertTrue("the intro is longer than its box", b.listHeight > 0);
        hold(48, "intro scrolled to its end", () -> b.listScroll == b.listHeight);
        hold(53, "intro scrolled back", () -> b.listScroll == 0);
        // A saved game, as every turn start leaves one.
        CcMain.saveState(CcMain.engine);
        hold(50, "resume prompt", () -> state() == 60);
        paint();
        assertShown(message(153));
        assertChoices(new int[] {48, 49}, new int[] {154, 155});
        select(49, "main menu", () -> state() == 66);
    }

    @Test
    public void b_mainMenuShowsItsEntriesLabelledAndContinueOnlyWithASave() {
        waitState(66, 5000);
        paint();
        // With a save present the menu has five entries, 48 (shown on the resume prompt with label
        // 154) among them.
        assertChoices(new int[] {54, 48, 53, 61, 55}, new int[] {167, 154, 165, 188, 168});
        // The menu builds its entries on entry, so the deleted save only shows after a trip
        // through About and back.
        CcMain.deleteSave();
        select(53, "about", () -> state() == 65);
        hold(50, "main menu again", () -> state() == 66);
        assertChoices(new int[] {54, 53, 61, 55}, new int[] {167, 165, 188, 168});
    }

    @Test
    public void c_aboutShowsTheVersionAndReturnsToTheMenu() {
        select(53, "about", () -> state() == 65);
        paint();
        assertEquals("1.0.0", CcMain.appVersion);
        assertShown(message(166, CcMain.appVersion));
        hold(50, "main menu", () -> state() == 66);
        assertTrue(hasChoice(54));
    }

    @Test
    public void d_soundToggleRelabelsAndIsKeptWithSaveFlag() {
        BoardView b = GameCanvas.board;
        assertTrue(CcMain.soundEnabled);
        // The toggle keeps id 61 and only changes its label: 187 while sound is off, 188 while it
        // is on.
        select(61, "sound off", () -> !CcMain.soundEnabled && hasChoice(61));
        assertEquals(LanguageLoader.messages[187], b.messageLabels[b.messageIndex]);
        assertEquals("cursor stays on the toggle", 61, b.getSelectedId());
        paint();
        // The field is set to the opposite value first, so loadFlag() can only pass by reading the
        // stored flag.
        CcMain.soundEnabled = true;
        assertTrue(CcMain.loadFlag());
        assertFalse("saveFlag kept 'off'", CcMain.soundEnabled);
        select(61, "sound on", () -> CcMain.soundEnabled && hasChoice(61));
        assertEquals(LanguageLoader.messages[188], b.messageLabels[b.messageIndex]);
        CcMain.soundEnabled = false;
        assertTrue(CcMain.loadFlag());
        assertTrue("saveFlag kept 'on'", CcMain.soundEnabled);
    }

    @Test
    public void e_exitAsksFirstAndEndsTheMidletThroughQuit() {
        waitState(66, 5000);
        select(55, "exit question", () -> state() == 67);
        paint();
        // stateArg holds the state that No returns to.
        assertEquals(66, GameCanvas.stateArg);
        assertShown(message(170));
        // drawDialog centres each line at x 87 inside its clip from x 7 to 166.
        for (String line : GameCanvas.board.textLines) {
            if (line == null) continue;
            // For a 100 px line, left = 87 - 50 = 37 and the right edge is 137, inside 7..166.
            int width = BoardView.plainFont.stringWidth(line), left = 87 - width / 2;
            assertTrue("'" + line + "' (" + width + " px) fits the box", left >= 7 && left + width <= 166);
        }
        assertChoices(new int[] {58, 57}, new int[] {11, 10});
        select(58, "main menu after No", () -> state() == 66);
        select(55, "exit question", () -> state() == 67);
        // The engine is held in a local because the checks after Exit still need it once
        // CcMain.instance is null.
        GameCanvas engine = CcMain.engine;
        select(57, "MIDlet destroyed", () -> CcMain.instance == null);
        assertFalse(engine.running);
        waitFor("game thread ended", 5000, () -> !GameCanvas.gameThread.isAlive());
        // The emulator no longer runs CcMain after the quit.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CcMain);
    }
}
