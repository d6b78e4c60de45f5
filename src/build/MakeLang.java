// Build tool: turns lang.txt ("<id>=<text>" lines, ids 0.., A0..A15, B0..B15) into lang.dat for LanguageLoader.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeLang {
    public static void main(String[] args) throws IOException {
        // Numbered messages go into a map, so ids may appear in any order or leave gaps.
        Map<Integer, String> messages = new HashMap<>();
        String[] advanced = new String[16], basic = new String[16];
        int count = 0;
        // args[0] is the UTF-8 source and args[1] the output path.
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq < 0) continue; // blank line
            String key = line.substring(0, eq), text = line.substring(eq + 1);
            // Keys starting with A or B fill the 16-entry label arrays by their numeric suffix, so
            // a suffix above 15 throws; every other key must parse as a plain integer.
            if (key.startsWith("A")) advanced[Integer.parseInt(key.substring(1))] = text;
            else if (key.startsWith("B")) basic[Integer.parseInt(key.substring(1))] = text;
            else {
                int id = Integer.parseInt(key);
                messages.put(id, text);
                // count ends as the highest id plus one, so ids 0 and 3 give count 4 and ids 1 and
                // 2 are written as empty strings.
                count = Math.max(count, id + 1);
            }
        }
        Path out = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(out.getParent());
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
            // The 32 added here equals the two 16-entry label blocks written after the messages.
            data.writeInt(count + 32); // LanguageLoader reads messages = new String[readInt() - 32]
            for (int i = 0; i < count; i++) data.writeUTF(messages.getOrDefault(i, ""));
            // Unset labels are written as empty strings, since writeUTF needs a non-null string.
            for (String label : advanced) data.writeUTF(label == null ? "" : label);
            for (String label : basic) data.writeUTF(label == null ? "" : label);
        }
    }
}
