import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.microemu.MIDletBridge;

/** Runs a MIDlet in MicroEmulator's headless mode (240x320, in-memory RMS) in the test JVM, loaded by
 *  the system class loader so the test shares its classes and statics; stop() resets no statics, so
 *  start a MIDlet once per test class (Surefire forks a fresh JVM per class). */
public abstract class MidletHarness {
    /** JAD/manifest attributes (MIDlet-Name, MIDlet-Version, ...) that getAppProperty answers. */
    public static String jad = "src/main/jad/MANIFEST.MF";
    /** Uncaught exceptions of any thread, and errors the emulator logged (e.g. startApp threw). */
    public static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    static {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); if (!displayRace(e)) errors.add(e); });
        org.microemu.log.Logger.addAppender(e -> {
            if (e.getLevel() < org.microemu.log.LoggingEvent.ERROR) return;
            System.err.println("microemu: " + e.getMessage());
            if (displayRace(e.getThrowable())) return;
            errors.add(e.getThrowable() != null ? e.getThrowable() : new Exception(e.getMessage()));
        });
    }

    /** The emulator's own race while a MIDlet is relaunched: Display.serviceRepaints() with no screen yet. */
    static boolean displayRace(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            StackTraceElement[] st = c.getStackTrace();
            if (c instanceof NullPointerException && st.length > 0 && st[0].getClassName().equals("javax.microedition.lcdui.Display")
                    && st[0].getMethodName().equals("serviceRepaints")) return true;
        }
        return false;
    }

    /** Starts the MIDlet class from the class path; its startApp() has run when this returns. */
    public static MIDlet start(String midletClass) {
        List<String> args = new ArrayList<String>();
        Collections.addAll(args, "--quiet", "--usesystemclassloader", "--resizableDevice", "240", "320");
        if (new java.io.File(jad).isFile()) Collections.addAll(args, "--propertiesjad", jad);
        args.add(midletClass);
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        waitFor(midletClass + " on screen", 5000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals(midletClass) && current() != null;
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The Displayable on screen, i.e. Display.getCurrent() of the running MIDlet. */
    public static Displayable current() {
        org.microemu.MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
    }

    /** Polls cond every 10 ms; fails on timeout, or as soon as any thread threw. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (!errors.isEmpty()) throw new AssertionError("exception while waiting for " + what, errors.get(0));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** keyPressed then keyReleased on the current Canvas, synchronously on the calling thread. */
    public static void press(int keyCode) {
        invoke(Canvas.class, "keyPressed", int.class, keyCode);
        invoke(Canvas.class, "keyReleased", int.class, keyCode);
    }

    /** Paints the current screen into a new 240x320 offscreen Image on the calling thread. */
    public static Image paint() {
        Image img = Image.createImage(240, 320);
        invoke(Displayable.class, "paint", Graphics.class, img.getGraphics());
        return img;
    }

    /** Calls a protected method of the current screen; what it throws fails the test. */
    private static void invoke(Class<?> owner, String name, Class<?> type, Object arg) {
        Displayable d = current();
        if (!owner.isInstance(d)) throw new AssertionError("current screen is not a " + owner.getSimpleName() + ": " + d);
        try {
            java.lang.reflect.Method m = owner.getDeclaredMethod(name, type);
            m.setAccessible(true);
            m.invoke(d, arg);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(name + "(" + arg + ") threw", e.getCause());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** destroyApp(true) on the running MIDlet; the next start() gets a new, empty in-memory RMS. */
    @AfterClass
    public static void stop() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m != null && !(m instanceof org.microemu.app.launcher.Launcher)) MIDletBridge.getMIDletAccess(m).destroyApp(true);
        if (!errors.isEmpty()) throw new AssertionError("exception during the test", errors.get(0));
    }
}
