/*
 * Tests the SimpleCapi client against the stub server, which is started in a fresh process before
 * each test and destroyed after it. startServer finds a free port and stores it in the static port
 * field that open() and MainTest use. It then blocks until the server has printed its first line,
 * which comes only after the server socket exists. Two-party tests open two clients on the
 * server's default two lines. ring runs B's blocking call on another thread, so that A can
 * meanwhile listen for the incoming event and act on it.
 */
package ixrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Runs SimpleCapi against the stand-in CAPI server of stubs/, started for each test.
 */
class SimpleCapiTest {

  /**
   * Shared with MainTest and overwritten by each startServer, so only the latest server is
   * reachable through it.
   */
  static int port;

  @TempDir
  Path dir;
  Process server;

  /** Starts the stand-in on a free port with its files and its output in dir. */
  static Process startServer(Path dir, String... options) throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "stubs/CapiServer.java", "--port", "" + port, "--spool", dir.resolve("spool").toString()));
    command.addAll(List.of(options));
    Path log = dir.resolve("server.log");
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // The loop also stops if the process dies, for example on a failed start, so it cannot wait
    // forever.
    while (p.isAlive() && Files.size(log) == 0)
      Thread.sleep(100);
    return p;
  }

  @BeforeEach
  void start() throws Exception {
    server = startServer(dir);
  }

  @AfterEach
  void stop() {
    server.destroy();
  }

  static SimpleCapi open() throws Exception {
    return new SimpleCapi("localhost", port);
  }

  /** B calls A's number; returns B's call as it runs on. */
  static CompletableFuture<Integer> ring(SimpleCapi b, int timeout) {
    // The call runs on the common pool; checked exceptions are wrapped, so get() reports them as
    // an ExecutionException.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return b.call("100", timeout);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  static CapiEvent listen(SimpleCapi capi, int type) throws Exception {
    // Waits at most 5 seconds; a wrong type fails the test with the whole event as the message.
    CapiEvent event = capi.listen(5);
    assertEquals(type, event.type, event.toString());
    return event;
  }

  @Test
  void fileRoundTripKeepsEveryByte() throws Exception {
    // All 256 byte values; the server sends file bodies as ISO-8859-1, one character per byte, so
    // the round trip shows any encoding damage.
    byte[] bytes = new byte[256];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) i;
    Path file = Files.write(dir.resolve("all.la"), bytes);
    SimpleCapi capi = open();
    capi.put(file.toString(), "all.la");
    capi.get("all.la", dir.resolve("back.la").toString());
    assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("back.la")));
    capi.del("all.la");
    // Deleting again has to fail, with the server's exception name in the message.
    assertTrue(assertThrows(CommandFailedException.class, () -> capi.del("all.la")).getMessage()
        .contains("NoSuchFileException"));
  }

  @Test
  void takingACall() throws Exception {
    SimpleCapi a = open(), b = open();
    a.setMSISDN("100");
    a.acceptCalls();
    b.setMSISDN("200");
    CompletableFuture<Integer> call = ring(b, 10);
    CapiEvent incoming = listen(a, SimpleCapi.CAPI_EVENT_INCOMING);
    assertEquals("200", incoming.msisdn);
    assertEquals("100", incoming.called_msisdn);
    assertTrue(a.answer(incoming));
    // B's blocking call returns 0 once A has answered.
    assertEquals(0, call.get());
    a.hangup();

    call = ring(b, 10);
    a.reject(listen(a, SimpleCapi.CAPI_EVENT_INCOMING));
    assertEquals(SimpleCapi.CAPI_REASON_REJECTED, call.get());
    // Ignoring leaves the call ringing, so B's 1-second wait ends in NOANSWER.
    call = ring(b, 1);
    a.ignore(listen(a, SimpleCapi.CAPI_EVENT_INCOMING));
    assertEquals(SimpleCapi.CAPI_REASON_NOANSWER, call.get());
  }

  @Test
  void eventsAcrossACall() throws Exception {
    SimpleCapi a = open(), b = open();
    a.setMSISDN("100");
    a.acceptCalls();
    CompletableFuture<Integer> call = ring(b, 10);
    a.answer(listen(a, SimpleCapi.CAPI_EVENT_INCOMING));
    assertEquals(0, call.get());
    b.beep("5#");
    // The server posts one DIALTONE event to the peer for each beeped character, in order.
    assertEquals('5', listen(a, SimpleCapi.CAPI_EVENT_DIALTONE).tone);
    assertEquals('#', listen(a, SimpleCapi.CAPI_EVENT_DIALTONE).tone);
    b.hangup();
    listen(a, SimpleCapi.CAPI_EVENT_HANGUP);
    // After the hangup no event is left, so a 1-second listen ends in TIMEOUT.
    assertEquals(SimpleCapi.TIMEOUT, a.listen(1).type);
  }

  @Test
  void callThatDoesNotBlock() throws Exception {
    SimpleCapi capi = open();
    // The job id comes back at once; the CONNECTED event carrying it follows about one second
    // later, when the outside party answers.
    int jobid = capi.call_nonblock("123");
    assertEquals(jobid, listen(capi, SimpleCapi.CAPI_EVENT_CONNECTED).jobid);
  }

  @Test
  void mediaJobsOnACall() throws Exception {
    SimpleCapi capi = open();
    assertEquals(0, capi.call("123", 5));
    capi.put(Files.write(dir.resolve("hi.wav"), new byte[800]).toString(), "hi.wav");
    // A play job lasts size/8 ms: 800 bytes give 100 ms.
    assertEquals(capi.play("hi.wav"), listen(capi, SimpleCapi.CAPI_EVENT_DONE).jobid);
    assertEquals(capi.speak("hello"), listen(capi, SimpleCapi.CAPI_EVENT_DONE).jobid);
    // Recording for 1 second writes 1 * 8000 silent bytes, which the size check below expects.
    assertEquals(capi.record("rec.la", 1), listen(capi, SimpleCapi.CAPI_EVENT_DONE).jobid);
    capi.get("rec.la", dir.resolve("rec.la").toString());
    assertEquals(8000, Files.size(dir.resolve("rec.la")));

    // A 60-second recording is stopped long before it would end; stopping an unknown id fails.
    capi.stop(capi.record("long.la", 60));
    assertThrows(CommandFailedException.class, () -> capi.stop(9999));
  }

  @Test
  void callControl() throws Exception {
    SimpleCapi a = open(), b = open();
    // Without a call, each of these answers false.
    assertFalse(a.hold() || a.retrieve() || a.supplemental("ect") || a.forward("456"));
    assertEquals(0, a.call("123", 5));
    assertTrue(a.hold() && a.retrieve() && a.supplemental("ect") && a.forward("456"));
    // Connecting fails while line b has no call yet.
    assertThrows(CommandFailedException.class, () -> a.connect(a, b));
    assertEquals(0, b.call("456", 5));
    // The two lines become peers, so a beep from a reaches b.
    a.connect(a, b);
    a.beep("7");
    assertEquals('7', listen(b, SimpleCapi.CAPI_EVENT_DIALTONE).tone);
  }

  @Test
  void openingAndClosing() throws Exception {
    SimpleCapi first = open();
    open();
    // The server has two lines by default, so a third open is refused.
    assertEquals("no line free", assertThrows(NoLineFreeException.class, () -> open()).getMessage());
    first.close();
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long files = os.getOpenFileDescriptorCount();
    SimpleCapi capi = open();
    capi.put(Files.write(dir.resolve("a.la"), new byte[1]).toString(), "a.la");
    capi.close();
    // After close, the count of open descriptors is no higher than before the connection was
    // opened.
    assertTrue(os.getOpenFileDescriptorCount() <= files, "put or close left a file or the socket open");
  }

  @Test
  void shortAnswerIsAProtocolError() throws Exception {
    // This fake server answers with a plain "ok" instead of "open=<n>" and then closes, which the
    // constructor has to reject with an IOException.
    try (ServerSocket fake = new ServerSocket(0)) {
      CompletableFuture.runAsync(() -> {
        try (Socket s = fake.accept()) {
          s.getOutputStream().write("ok\n".getBytes());
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      });
      assertThrows(IOException.class, () -> new SimpleCapi("localhost", fake.getLocalPort()));
    }
  }
}
