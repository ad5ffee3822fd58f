package com.lanrenix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The examples' command file, named by -Dcommands=<path>: one line a call, a name and the rest of
 * the line; empty lines and lines starting with # are skipped. Each line is printed after "> ".
 */
public final class CommandFile {
    public interface Line {
        void run(String name, String rest) throws Exception;
    }

    public static void run(Line line) throws Exception {
        // Throws if -Dcommands is not set, since Paths.get is then given null.
        for (String text : Files.readAllLines(Paths.get(System.getProperty("commands")), StandardCharsets.UTF_8)) {
            text = text.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            // Splits once, on the first run of whitespace: "logEvent c a l {}" gives "logEvent"
            // and "c a l {}". A bare name gets an empty rest.
            String[] nameAndRest = text.split("\\s+", 2);
            line.run(nameAndRest[0], nameAndRest.length > 1 ? nameAndRest[1] : "");
        }
    }
}
