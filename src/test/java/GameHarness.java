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
        press(50);
        waitState(66, 5000);
    }

    public static void waitState(int state, long ms) {
        waitFor("state " + state + " (now " + GameCanvas.currentState + ")", ms, () -> GameCanvas.currentState == state);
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
