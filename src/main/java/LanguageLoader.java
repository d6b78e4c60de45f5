/*
 * Loads the game's text tables from the bundled lang.dat asset into three shared static arrays:
 * the message list, then sixteen labels for each card deck. The stream is read strictly in order,
 * so the message count read first decides where the label strings begin. MoveDeck reads the label
 * arrays, so loadLanguage must run before any deck is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// Reads the game's texts from lang.dat.
public final class LanguageLoader {
    public static String[] messages;
    public static String[] advancedLabels;
    public static String[] basicLabels;

    public static void loadLanguage() {
        try {
            InputStream raw = CcMain.byteStream(CcMain.readAsset("/lang.dat"));
            DataInputStream in = new DataInputStream(raw);

            // The leading int, minus 32, gives how many UTF strings are read as messages before
            // the label strings start.
            messages = new String[in.readInt() - 32];
            for (int i = 0; i < messages.length; i++) messages[i] = in.readUTF();

            advancedLabels = new String[16];
            basicLabels = new String[16];
            for (int i = 0; i < 16; i++) advancedLabels[i] = in.readUTF();
            for (int i = 0; i < 16; i++) basicLabels[i] = in.readUTF();

            trimMessages();
            in.close();
            raw.close();
        } catch (Exception ex) {
        }
    }

    private static void trimMessages() {
        // Entries from index 203 onward are set to null, so only indices below 203 stay usable
        // after loading.
        for (int i = 203; i < messages.length; i++) messages[i] = null;
        System.gc();
    }
}
