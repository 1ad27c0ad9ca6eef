/*
 * Tests the command-line program end to end by starting it as a separate java process and checking
 * its exit status and its combined output. assertRun builds that process from this JVM's java.home
 * and class path, so the child runs the same compiled classes. Input-error cases run with no
 * server at all. Each action case goes through runAction, which starts a fresh stub server, points
 * Main at it with -v, -s and -p, and afterwards returns the server's log so the test can check
 * which commands the server handled.
 */
package ixrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main as the program is run, in a child JVM, since it calls System.exit; the actions run
 * against the stand-in CAPI server of stubs/.
 */
class MainTest {

  /**
   * A fresh folder for each test; it holds the input files, the server's spool and server.log.
   */
  @TempDir
  Path dir;

  /** Runs Main with the given arguments; it must exit with status and print expected. */
  static void assertRun(String expected, String status, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "ixrilia.Main"));
    command.addAll(List.of(args));
    // Standard error is merged into standard output, so the expected text may come from either
    // stream.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so a child that fills the pipe is never left
    // blocked.
    String output = new String(p.getInputStream().readAllBytes());
    // The trailing space makes the status check exact: status "2" does not match an exit code of
    // 255, because "255 " does not start with "2 ".
    String result = p.waitFor() + " " + output;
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
    // No server runs in this test, so each of these runs has to end with status 255 on its own
    // input check.
    assertRun("action \"walk\" not valid", "255", "-a", "walk", "-n", "1");
    assertRun("number 12a has wrong format", "255", "-a", "call", "-n", "12a");
    assertRun("invalid file missing.sff to fax", "255", "-a", "fax", "-n", "1", "-f", missing);
    assertRun("invalid file note.txt to play", "255", "-a", "play", "-n", "1", "-f", text.toString());
    assertRun("DTMF 12a has invalid format", "255", "-a", "dtmf", "-n", "1", "12a");
    assertRun("You have to specify text to speak", "255", "-a", "speak", "-n", "1");
  }

  /** Runs an action against a new stand-in and returns what the stand-in printed. */
  String runAction(String expected, String... args) throws Exception {
    // With --talk 9, an outside party hangs up 9 seconds after it answers.
    Process server = SimpleCapiTest.startServer(dir, "--talk", "9");
    try {
      // The port is the static field set by startServer, so startServer has to run first.
      List<String> command = new ArrayList<>(List.of("-v", "-s", "localhost", "-p", "" + SimpleCapiTest.port));
      command.addAll(List.of(args));
      assertRun(expected, "0", command.toArray(new String[0]));
    } finally {
      server.destroy();
      server.waitFor(); // ended before the next stand-in's output starts in the same server.log
    }
    // The log is read only after the server has ended, so all of its lines have been written.
    return Files.readString(dir.resolve("server.log"));
  }

  @Test
  void call() throws Exception {
    assertTrue(runAction("Call to +49 111 12341 ended", "-a", "call", "-n", "+49 111 12341")
        .contains("+49 111 12341 hangs up"));
    // With -t 0 the server gives up at once on a timeout below 1 second and answers NOANSWER.
    runAction("Couldn't connect to 123 within 0 sec!", "-a", "call", "-n", "123", "-t", "0");
  }

  @Test
  void fax() throws Exception {
    // The values i*7 wrap modulo 256, so the file holds many different byte values and any change
    // in transfer shows.
    byte[] letter = new byte[3000];
    for (int i = 0; i < letter.length; i++)
      letter[i] = (byte) (i * 7);
    Path file = Files.write(dir.resolve("letter.sff"), letter);
    String log = runAction("Event: TIMEOUT", "-a", "fax", "-n", "123", "-f", file.toString());
    // The server copies a faxed document to spool/fax/<number>/<name>; the next line checks that
    // the uploaded spool copy was removed.
    assertArrayEquals(letter, Files.readAllBytes(dir.resolve("spool/fax/123/letter.sff")));
    assertFalse(Files.exists(dir.resolve("spool/letter.sff")));
    assertTrue(log.contains("hangup -> ok"), log);
  }

  @Test
  void play() throws Exception {
    // A play job on the server lasts size/8 ms, so 4000 bytes give DONE after 500 ms.
    Path file = Files.write(dir.resolve("hello.wav"), new byte[4000]);
    String log = runAction("Event: DONE", "-a", "play", "-n", "123", "-f", file.toString());
    assertTrue(log.contains("del hello.wav -> ok") && log.contains("hangup -> ok"), log);
  }

  @Test
  void dtmf() throws Exception {
    // An outside party has no peer line, so the beep posts no events and the client's wait ends in
    // TIMEOUT.
    String log = runAction("Event: TIMEOUT", "-a", "dtmf", "-n", "123", "12*#");
    assertTrue(log.contains("beep 12*# -> ok") && log.contains("hangup -> ok"), log);
  }

  @Test
  void speak() throws Exception {
    // A speak job lasts 100 ms per character of the quoted text: 14 characters with the quotes
    // give 1400 ms.
    String log = runAction("Event: DONE", "-a", "speak", "-n", "123", "good morning");
    assertTrue(log.contains("speak \"good morning\" -> ok") && log.contains("hangup -> ok"), log);
  }
}
