import javax.microedition.lcdui.Canvas;

/** Drives the game as a player would: keys on the canvas, choices picked from the popup by id. */
public abstract class GameHarness extends MidletHarness {
    /** Starts the MIDlet, reads the intro text and reaches the main menu (66). */
    public static void toMainMenu() {
        start("CcMain");
        // A key ends each splash wait, as on the phone.
        waitFor("intro text", 20000, () -> {
            if (CcMain.engine.waitingForKey) CcMain.engine.keyPressed(50);
            return GameCanvas.currentState == 59 && CcMain.engine.initialized;
        });
        hold(50, "main menu", () -> GameCanvas.currentState == 66);
    }

    public static void waitState(int state, long ms) {
        waitFor("state " + state + " (now " + GameCanvas.currentState + ")", ms, () -> GameCanvas.currentState == state);
        waitFor("the end of the frame", 10000, GameHarness::betweenFrames);
    }

    public static boolean hasChoice(int id) {
        BoardView b = GameCanvas.board;
        for (int i = 0; i < b.messageCount; i++) if (b.messageValues[i] == id && b.messageLog[i] != null) return true;
        return false;
    }

    /** Waits for choice id in the popup, moves the cursor onto it and confirms it. */
    public static void choose(int id) {
        waitFor("choice " + id + " in state " + GameCanvas.currentState, 5000, () -> hasChoice(id));
        GameCanvas.board.selectChoice(id);
        press(50);
    }

    /** The laid-out message (GameCanvas.board.itemLabels) as one line, whitespace collapsed. */
    public static String shownText() {
        StringBuilder sb = new StringBuilder();
        for (String line : GameCanvas.board.itemLabels) if (line != null) sb.append(line).append(' ');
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
    public static void pick(int id, String what, java.util.function.BooleanSupplier cond) {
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
}
