import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Save at each turn start, Continue at start-up (60) and in the menu (66), load in 69, the
 *  sound setting: across a restart of the MIDlet with the record store kept. */
public class SaveTest extends GameHarness {
    static final String[] GAME_CLASSES = {"CcMain", "GameCanvas", "BoardView", "Player2", "Square", "MoveDeck", "LanguageLoader"};
    /** Static fields of the game as a fresh VM has them, for a restart that a phone does in a new VM. */
    static final Map<Field, Object> freshStatics = new LinkedHashMap<Field, Object>();

    @BeforeClass
    public static void recordFreshStatics() throws Exception {
        for (String name : GAME_CLASSES) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    freshStatics.put(f, copy(f.get(null)));
                }
            }
        }
    }

    static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) return v;
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) Array.set(c, i, copy(Array.get(v, i)));
        return c;
    }

    /** Ends the MIDlet as closing the emulator does: the game thread stops with the VM (here it is
     *  stopped first, since the emulator services no repaint after destroyApp), destroyApp runs,
     *  and the classes' statics start afresh as in a new VM. */
    static void powerOff() throws Exception {
        Thread thread = GameCanvas.gameThread;
        if (CcMain.engine != null) CcMain.engine.running = false;
        if (thread != null) {
            thread.join(30000);
            assertFalse("game thread still running", thread.isAlive());
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m != null) MIDletBridge.getMIDletAccess(m).destroyApp(true);
        for (Map.Entry<Field, Object> e : freshStatics.entrySet()) e.getKey().set(null, copy(e.getValue()));
    }

    /** Starts the MIDlet again in the same emulator, which keeps the record store, and reads the
     *  intro text (59), which leads to 60 or 66. */
    static void relaunch() throws Exception {
        powerOff();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("relaunched MIDlet", 10000, () -> CcMain.engine != null && current() == CcMain.engine);
        readIntro();
        paint();
        repeat("the intro read", () -> GameCanvas.currentState != 59, () -> press(50));
    }

    @Before
    public void freshPhone() throws Exception {
        if (CcMain.engine != null) powerOff();
        toMainMenu();
    }

    /** Dice the test chooses: rolls from advanceState() come from the queue of the player who rolls
     *  (human or computer), and the computer's draw in its turn menu (trade, build or unmortgage
     *  below 81) makes it just roll; all other draws stay random. */
    static class Dice extends Random {
        final Deque<Integer> human = new ArrayDeque<Integer>(), computer = new ArrayDeque<Integer>();
        public int nextInt() {
            // st[1] is nextPositiveRandom(), st[2] its caller.
            StackTraceElement[] st = new Throwable().getStackTrace();
            String caller = st.length > 2 ? st[2].getMethodName() : "";
            if (caller.equals("advanceState") && GameCanvas.currentPlayer != null) {
                Deque<Integer> q = GameCanvas.currentPlayer.isLocal() ? human : computer;
                if (!q.isEmpty()) return q.poll() - 1;
            }
            if (caller.equals("handleEvent") && GameCanvas.currentState == 3) return 99;
            return super.nextInt();
        }
        void rolls(Deque<Integer> q, int... dice) { for (int d : dice) q.add(d); }
    }

    /** Main menu -> timed game of 15 minutes with the human "Ann" (token) and one computer, started. */
    static void newTimedGame(int token) {
        go(54, 61);
        go(52, 62);
        go(0, 51);
        repeat("name box", () -> current() instanceof TextBox, () -> choose(40));
        // The canvas pauses when the box covers it (hideNotify); OK resumes it.
        waitFor("name box", 5000, () -> current() instanceof TextBox && CcMain.engine.paused && listener(current()) == CcMain.engine);
        TextBox box = (TextBox) current();
        box.setString("Ann");
        CcMain.engine.commandAction(new Command("OK", Command.OK, 0), box);
        waitState(52, 5000);
        go(100 + token, 53);
        go(0, 51);
        go(44, 53);
        go(0, 51);
        repeat("game start", () -> GameCanvas.currentState != 51, () -> choose(41));
    }

    /** Confirms choice id (0: only confirms) until the game reaches state. */
    static void go(int id, int state) {
        repeat("state " + state, () -> GameCanvas.currentState == state, () -> { if (id != 0) choose(id); else press(50); });
        paint();
    }

    /** Does action until done; a key press the game thread missed on a slow machine is repeated. */
    static void repeat(String what, BooleanSupplier done, Runnable action) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            action.run();
            long wait = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < wait) {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** Plays the human's side (roll in the turn menu, buy when offered, confirm anything else) until
     *  cond holds; the computer plays by itself. */
    static void playUntil(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (!errors.isEmpty()) throw new AssertionError("exception while playing until " + what, errors.get(0));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out playing until " + what + " (state " + GameCanvas.currentState + ")");
            paint();
            Player2 p = GameCanvas.currentPlayer;
            if (p != null && p.isLocal()) {
                int s = GameCanvas.currentState;
                // A fresh turn start (4 with argument 0) is left alone until its frame has saved.
                if (s == 4 && GameCanvas.stateArg == 0) { }
                else if (s == 3 && hasChoice(0)) choose(0);
                else if (s == 11 && hasChoice(7)) choose(7);
                else press(50);
            }
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** p's turn has started and was saved: the turn message (4, argument 1 once saved) or, when a
     *  key was still held, already the turn menu it leads to. */
    static boolean turnStarted(Player2 p) {
        return p != null && GameCanvas.currentPlayer == p && GameCanvas.stateArg == 1 && (GameCanvas.currentState == 4 || GameCanvas.currentState == 3);
    }

    /** Plays from the main menu to Ann's first turn start, which saves the game. */
    static void playToAnnsTurn(int token) {
        Dice dice = new Dice();
        GameCanvas.board.random = dice;
        // The first roll of each player moves 3 squares, onto Whitechapel Road.
        dice.rolls(dice.human, 1, 2);
        dice.rolls(dice.computer, 1, 2);
        newTimedGame(token);
        playUntil("Ann's turn", 60000, () -> turnStarted(GameCanvas.currentPlayer) && GameCanvas.currentPlayer.isLocal());
        assertTrue(CcMain.recordExists());
    }

    /** The clock of the timed game runs out, so the next turn start ends the game (42); the save
     *  is gone there. Then the standings (71) and the main menu (66). */
    static void finishGame() {
        playUntil("game over", 120000, () -> {
            if (CcMain.engine.timeLeft > 1) CcMain.engine.timeLeft = 1;
            return GameCanvas.currentState == 42 || GameCanvas.currentState == 72 || GameCanvas.currentState == 71;
        });
        assertFalse(CcMain.recordExists());
        if (GameCanvas.currentState != 71) {
            waitState(72, 10000);
            paint();
            go(0, 71);
        }
        go(0, 66);
    }

    static String label(int id) {
        BoardView b = GameCanvas.board;
        for (int i = 0; i < b.messageCount; i++) if (b.messageValues[i] == id) return b.messageLabels[i];
        return null;
    }

    static Object listener(javax.microedition.lcdui.Displayable d) {
        try {
            java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
            m.setAccessible(true);
            return m.invoke(d);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static int seat(Player2 p) {
        for (int i = 0; i < 8; i++) if (p != null && GameCanvas.players[i] == p) return i;
        return p == null ? -1 : -2;
    }

    /** The game as the save is to keep it: seats, squares, decks, the turn and the mode. */
    static String game() {
        GameCanvas g = CcMain.engine;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            Player2 p = GameCanvas.players[i];
            sb.append("seat ").append(i).append(": ");
            if (p == null) sb.append("-");
            else sb.append(p.name).append(" token ").append(p.level).append(p.isComputer ? " computer" : " human")
                    .append(" $").append(p.budget).append(" at ").append(p.getPosition()).append(" heading ").append(p.getHeading())
                    .append(p.inJail ? " in jail" : "").append(" attempts ").append(p.attempts)
                    .append(p.bankrupt ? " bankrupt" : "").append(" owned in group ").append(p.ownedInGroup).append(" owes ").append(p.debt);
            sb.append('\n');
        }
        for (int i = 0; i < 40; i++) {
            Square q = GameCanvas.squares[i];
            if (q.owner != null || q.buildings != 0 || q.mortgaged)
                sb.append("square ").append(i).append(": seat ").append(seat(q.owner)).append(" buildings ").append(q.buildings).append(q.mortgaged ? " mortgaged" : "").append('\n');
        }
        sb.append("chance ").append(java.util.Arrays.toString(GameCanvas.leftDeck.order)).append(" card held by seat ").append(seat(GameCanvas.leftDeck.target)).append('\n');
        sb.append("chest ").append(java.util.Arrays.toString(GameCanvas.rightDeck.order)).append(" card held by seat ").append(seat(GameCanvas.rightDeck.target)).append('\n');
        sb.append("mode ").append(g.gameMode).append(" round ").append(g.roundCount).append(" players ").append(g.playerCount)
                .append(" turn of seat ").append(g.currentIndex).append(" = seat ").append(seat(GameCanvas.currentPlayer));
        return sb.toString();
    }

    @Test
    public void continueRestoresTheGameSavedAtTheTurnStart() throws Exception {
        Dice dice = new Dice();
        GameCanvas.board.random = dice;
        // Ann: 1+2 to Whitechapel Road (3), buys it; 1+3 to Chance (7), sent to jail.
        dice.rolls(dice.human, 1, 2, 1, 3, 2, 3, 2, 3);
        // Computer: 2+4 to The Angel (6), buys it; 5+6 to Community Chest (17), keeps the jail card; 1+2 to 20.
        dice.rolls(dice.computer, 2, 4, 5, 6, 1, 2, 1, 2, 1, 2);
        // The top cards: Chance sends to jail (kind 4), Community Chest frees from jail (kind 5).
        topCard(GameCanvas.leftDeck, 4);
        topCard(GameCanvas.rightDeck, 5);
        newTimedGame(3);
        // At Ann's first turn menu she is given Park Lane and Mayfair with houses, and a mortgaged
        // station; the computer a mortgaged utility.
        playUntil("Ann's turn menu", 120000, () -> GameCanvas.currentState == 3 && GameCanvas.currentPlayer.isLocal());
        Player2 ann = GameCanvas.currentPlayer, computer = null;
        for (Player2 p : GameCanvas.players) if (p != null && p != ann) computer = p;
        own(37, ann, 2, false);
        own(39, ann, 3, false);
        own(15, ann, 0, true);
        own(12, computer, 0, true);
        playUntil("Ann in jail at her turn start", 300000, () -> turnStarted(ann) && ann.inJail);
        paint();
        String saved = game();
        long timeLeft = CcMain.engine.timeLeft;
        assertTrue(saved, saved.contains("Ann token 3 human $1440 at 41 heading 798 in jail"));
        assertTrue(saved, saved.contains("square 3: seat " + seat(ann) + " buildings 0"));
        assertTrue(saved, saved.contains("square 6: seat " + seat(computer) + " buildings 0"));
        assertSame(computer, GameCanvas.rightDeck.target);

        relaunch();
        // Start-up offers Continue (60); declining it leads to the main menu, which offers it too.
        waitState(60, 10000);
        assertTrue(hasChoice(48));
        paint();
        go(49, 66);
        assertTrue(hasChoice(48));
        repeat("Continue", () -> GameCanvas.currentState != 66, () -> choose(48));
        waitFor("the saved turn", 20000, () -> GameCanvas.currentState == 4 && GameCanvas.stateArg == 1);
        paint();
        assertEquals(saved, game());
        assertEquals(52, CcMain.engine.gameMode);
        assertEquals(timeLeft, CcMain.engine.timeLeft, 20000);
        assertTrue(text(), text().contains("Ann"));
        // Ann's turn menu: in jail she may pay the fine (2); the jail card is the computer's (1).
        go(0, 3);
        assertTrue(hasChoice(2));
        assertFalse(hasChoice(1));
    }

    /** The message laid out on the screen. */
    static String text() {
        StringBuilder sb = new StringBuilder();
        for (String l : GameCanvas.board.textLines) if (l != null) sb.append(l).append(' ');
        return sb.toString();
    }

    @Test
    public void finishedGameIsNoLongerOfferedButTheNextGameIs() throws Exception {
        playToAnnsTurn(0);
        finishGame();
        assertFalse(hasChoice(48));
        // A game started in the same session is saved at its turn start and offered after a restart.
        playToAnnsTurn(5);
        String saved = game();
        relaunch();
        waitState(60, 10000);
        repeat("Continue", () -> GameCanvas.currentState != 60, () -> choose(48));
        waitFor("the saved turn", 20000, () -> GameCanvas.currentState == 4 && GameCanvas.stateArg == 1);
        assertEquals(saved, game());
    }

    @Test
    public void soundSettingSurvivesRestart() throws Exception {
        repeat("sound off", () -> !CcMain.soundEnabled, () -> choose(61));
        waitFor("label of sound off", 5000, () -> LanguageLoader.messages[187].equals(label(61)));
        relaunch();
        waitState(66, 10000);
        assertFalse(CcMain.soundEnabled);
        assertEquals(LanguageLoader.messages[187], label(61));
        // Finishing a game deletes the save, not the setting.
        playToAnnsTurn(0);
        finishGame();
        relaunch();
        waitState(66, 10000);
        assertFalse(CcMain.soundEnabled);
    }

    static void own(int square, Player2 owner, int buildings, boolean mortgaged) {
        GameCanvas.squares[square].owner = owner;
        GameCanvas.squares[square].buildings = buildings;
        GameCanvas.squares[square].mortgaged = mortgaged;
    }

    static void topCard(MoveDeck deck, int kind) {
        for (int i = 0; i < 16; i++) {
            if (deck.kinds[deck.order[i]] == kind) {
                int t = deck.order[0]; deck.order[0] = deck.order[i]; deck.order[i] = t;
                return;
            }
        }
        fail("no card of kind " + kind);
    }
}
