package ixrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main as the program is run, in a child JVM, since it calls System.exit.
 */
class MainTest {

  @TempDir
  Path dir;

  /** Runs Main with the given arguments; returns the exit status followed by all it printed. */
  static String run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "ixrilia.Main"));
    command.addAll(List.of(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    return p.waitFor() + " " + output;
  }

  static void assertRun(String expected, String status, String... args) throws Exception {
    String result = run(args);
    assertTrue(result.startsWith(status + " ") && result.contains(expected), result);
  }

  @Test
  void usage() throws Exception {
    assertRun("usage: caiviarclient", "0");
    assertRun("usage: caiviarclient", "0", "-h");
  }

  @Test
  void inputErrorsExitBeforeConnecting() throws Exception {
    Path text = Files.writeString(dir.resolve("note.txt"), "x");
    String missing = dir.resolve("missing.sff").toString();
    assertRun("action \"walk\" not valid", "255", "-a", "walk", "-n", "1");
    assertRun("number 12a has wrong format", "255", "-a", "call", "-n", "12a");
    assertRun("invalid file missing.sff to fax", "255", "-a", "fax", "-n", "1", "-f", missing);
    assertRun("invalid file note.txt to play", "255", "-a", "play", "-n", "1", "-f", text.toString());
    assertRun("DTMF 12a has invalid format", "255", "-a", "dtmf", "-n", "1", "12a");
    assertRun("You have to specify text to speak", "255", "-a", "speak", "-n", "1");
  }
}
