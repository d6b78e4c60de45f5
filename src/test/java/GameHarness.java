import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/** Drives the game as a player would: keys on the canvas, choices picked from the popup by id. */
public abstract class GameHarness extends MidletHarness {
    /** Starts the MIDlet, reads the intro text and reaches the main menu (66). */
    public static void toMainMenu() {
        start("CcMain");
        readIntro();
        hold(50, "main menu", () -> GameCanvas.currentState == 66);
    }

    /** Waits until the intro text (59) is laid out; a key ends each splash wait, as on the phone. */
    public static void readIntro() {
        waitFor("intro text", 20000, () -> {
            if (CcMain.engine.waitingForKey) CcMain.engine.keyPressed(50);
            return GameCanvas.currentState == 59 && CcMain.engine.initialized;
        });
    }

    public static void waitState(int state, long ms) {
        waitFor("state " + state + " (now " + GameCanvas.currentState + ")", ms, () -> GameCanvas.currentState == state);
        waitFor("the end of the frame", 10000, GameHarness::betweenFrames);
    }

    public static boolean hasChoice(int id) {
        BoardView b = GameCanvas.board;
        for (int i = 0; i < b.messageCount; i++) if (b.messageValues[i] == id && b.messageLabels[i] != null) return true;
        return false;
    }

    /** Waits for choice id in the popup, moves the cursor onto it and confirms it. */
    public static void choose(int id) {
        waitFor("choice " + id + " in state " + GameCanvas.currentState, 5000, () -> hasChoice(id));
        GameCanvas.board.selectChoice(id);
        press(50);
    }

    /** The laid-out message (GameCanvas.board.textLines) as one line, whitespace collapsed. */
    public static String shownText() {
        StringBuilder sb = new StringBuilder();
        for (String line : GameCanvas.board.textLines) if (line != null) sb.append(line).append(' ');
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /** Waits until the laid-out text is the expected one (the game thread may still be laying it out). */
    public static void assertShown(String expected) {
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(shownText()) && System.currentTimeMillis() < end) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        org.junit.Assert.assertEquals(expected, shownText());
    }

    /** Message id as shownText() shows it: arguments %1, %2, ... filled in, '#' breaks as spaces. */
    public static String message(int id, String... args) {
        String m = LanguageLoader.messages[id];
        for (int i = args.length; i > 0; i--) m = m.replace("%" + Integer.toHexString(i), args[i - 1]);
        return m.replace('#', ' ').replaceAll("\\s+", " ").trim();
    }

    /** True while the game thread sleeps between two frames of run(), so a new key reaches the next frame whole. */
    public static boolean betweenFrames() {
        if (!GameCanvas.gameThread.isAlive()) return true;
        StackTraceElement[] st = GameCanvas.gameThread.getStackTrace();
        int i = 0;
        while (i < st.length && st[i].getClassName().equals("java.lang.Thread")) i++;
        return i > 0 && st[0].getMethodName().startsWith("sleep") && i < st.length
            && st[i].getClassName().equals("GameCanvas") && st[i].getMethodName().equals("run");
    }

    /** Presses the key between two frames and holds it down until cond holds (the game has acted on it,
     *  however slow the frame), then releases it. */
    public static void hold(int keyCode, String what, java.util.function.BooleanSupplier cond) {
        Canvas canvas = CcMain.engine;
        waitFor("the game thread between frames", 10000, GameHarness::betweenFrames);
        call(canvas, "keyPressed", keyCode);
        try { waitFor(what, 10000, cond); } finally { call(canvas, "keyReleased", keyCode); }
        waitFor("the end of the frame", 10000, GameHarness::betweenFrames);
    }

    /** Waits for choice id in the popup, moves the cursor onto it and holds confirm until cond holds. */
    public static void select(int id, String what, BooleanSupplier cond) {
        waitFor("choice " + id + " in state " + GameCanvas.currentState, 5000, () -> hasChoice(id));
        GameCanvas.board.selectChoice(id);
        hold(50, what, cond);
    }

    /** Holds the key for a few frames so the game thread reads it, then releases it. */
    public static void press(int keyCode) {
        Canvas canvas = CcMain.engine;
        call(canvas, "keyPressed", keyCode);
        try { Thread.sleep(150); } catch (InterruptedException e) { throw new AssertionError(e); }
        call(canvas, "keyReleased", keyCode);
    }

    private static void call(Canvas canvas, String name, int keyCode) {
        try {
            java.lang.reflect.Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(name + "(" + keyCode + ") threw", e.getCause());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    // A local player's key stays set until a frame ends after its release, and a frame that enters a
    // state may reset it; a timed hold can therefore be read twice or not at all on a slow machine.
    // tap() presses between two frames and checks that the game acted.

    /** Waits for the end of a frame: the frame clears the mark that a key release leaves on the current player. */
    public static void settle() {
        Player2 p = GameCanvas.currentPlayer;
        if (p == null) return;
        CcMain.engine.keyReleased(0);
        waitFor("end of a frame", 20000, () -> !p.resetPending || GameCanvas.currentPlayer != p);
    }

    /** Presses and releases key between frames until done (at most 5 tries), then lets the frame
     *  end; without a current player the menus read the key while it is down, so it is held until done. */
    public static void tap(int key, String what, BooleanSupplier done) {
        tapChoice(key, -1, what, done);
    }

    /** Moves the cursor onto choice id and confirms it with a tap. */
    public static void pick(int id, String what, BooleanSupplier done) {
        tapChoice(50, id, what, done);
    }

    /** pick() that waits for the given state. */
    public static void pick(int id, int state) {
        pick(id, "state " + state + " after choice " + id, () -> GameCanvas.currentState == state);
    }

    /** Select resumes a paused game. */
    private static void unpause() {
        while (GameCanvas.instance.paused) { CcMain.engine.keyPressed(50); CcMain.engine.keyReleased(50); }
    }

    private static void tapChoice(int key, int id, String what, BooleanSupplier done) {
        for (int i = 0; ; i++) {
            unpause();
            settle();
            if (id != -1) {
                waitFor("choice " + id + " in state " + GameCanvas.currentState, 20000, () -> hasChoice(id));
                GameCanvas.board.selectChoice(id);
            }
            CcMain.engine.keyPressed(key);
            if (GameCanvas.currentPlayer == null) {
                try {
                    waitFor(what, 20000, () -> {
                        // A pause that comes late (the canvas hidden by the name box) eats the press.
                        if (GameCanvas.instance.paused) { unpause(); CcMain.engine.keyPressed(key); }
                        return done.getAsBoolean();
                    });
                    return;
                } finally { CcMain.engine.keyReleased(key); }
            }
            CcMain.engine.keyReleased(key);
            try { waitFor(what, 5000, done); } catch (AssertionError e) { if (i == 4 || !errors.isEmpty()) throw e; continue; }
            settle();
            return;
        }
    }

    /** From the main menu: new normal game with two human players, up to the first turn message (4). */
    public static void newGameWithTwoHumans() {
        pick(54, 61);
        pick(50, 51);
        for (int t = 0; t < 2; t++) {
            pick(40, "name box", () -> current() instanceof TextBox);
            TextBox box = (TextBox) current();
            box.setString(t == 0 ? "Ann" : "Bob");
            CcMain.engine.commandAction(new Command("OK", Command.OK, 0), box);
            waitFor("canvas", 20000, () -> current() == CcMain.engine);
            pick(100 + t, 53);
            tap(50, "setup menu", () -> GameCanvas.currentState == 51);
        }
        pick(41, "first turn", () -> GameCanvas.currentState == 4 && GameCanvas.currentPlayer != null);
    }
}
