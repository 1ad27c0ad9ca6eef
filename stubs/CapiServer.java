// A stand-in for the CAPI server and its telephone lines, for trying and testing caiviarclient
// without ISDN hardware: no real call is made. It speaks the line protocol that ixrilia.SimpleCapi
// sends, keeps its lines, calls and jobs in memory and its files in its spool folder, and prints one
// line for each command it handles.
// Start from the project's root: java stubs/CapiServer.java [--port 7474] [--lines 2]
//   [--spool capi-spool] [--talk 10]
// A number that a line has set and accepts calls on rings there; any other number is an outside
// party that answers after one second and hangs up after --talk seconds.

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CapiServer {

  static final int HANGUP = 1, INCOMING = 2, DONE = 3, DIALTONE = 4, CONNECTED = 5;
  static final int BUSY = 2, WRONGNUMBER = 3, REJECTED = 4, NOANSWER = 5;

  /** One telephone line; all fields are guarded by the lines array. */
  static class Line {
    final int no;
    boolean open, accepting;
    String msisdn = "";
    String party;      // the number at the other end of this line's call, null when it has none
    Line peer;         // the line at the other end, null for an outside party
    Future<?> outsideHangup;
    final Map<Integer, Future<?>> jobs = new HashMap<>();
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    Line(int no) {
      this.no = no;
    }
  }

  /** A call ringing on a line that accepts calls, until it is answered, rejected or times out. */
  static class Ring {
    final Line callee;
    final BlockingQueue<Integer> result = new LinkedBlockingQueue<>();

    Ring(Line callee) {
      this.callee = callee;
    }
  }

  static Line[] lines;
  static Path spool = Path.of("capi-spool");
  static int talk = 10;
  static int nextId = 1; // ids of ringing calls and of jobs
  static final Map<Integer, Ring> rings = new HashMap<>();
  static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);

  public static void main(String[] args) throws IOException {
    int port = 7474;
    lines = new Line[2];
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--lines": lines = new Line[Integer.parseInt(args[i + 1])]; break;
        case "--spool": spool = Path.of(args[i + 1]); break;
        case "--talk": talk = Integer.parseInt(args[i + 1]); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    for (int i = 0; i < lines.length; i++)
      lines[i] = new Line(i + 1);
    Files.createDirectories(spool);
    ServerSocket server = new ServerSocket(port);
    System.out.println("CAPI stand-in on port " + port + " with " + lines.length + " lines, files in "
        + spool.toAbsolutePath());
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static void serve(Socket socket) {
    Line line = null;
    try (socket) {
      InputStream in = socket.getInputStream();
      OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      synchronized (lines) {
        for (Line l : lines)
          if (line == null && !l.open) line = l;
        if (line != null) line.open = true;
      }
      if (line == null) {
        System.out.println("connection refused: no line free");
        send(out, "error: no line free\n");
        return;
      }
      System.out.println("line " + line.no + ": opened");
      send(out, "open=" + line.no + "\n");
      String command;
      while ((command = readLine(in)) != null) {
        if (command.equals("close")) {
          free(line); // before the answer, so that a new connection finds the line free
          line = null;
          send(out, "ok\n");
          return;
        }
        String answer;
        try {
          answer = handle(line, command, in);
        } catch (Exception e) {
          answer = "error: " + e + "\n";
        }
        send(out, answer);
        String shown = command.startsWith("get ") ? answer.substring(0, answer.indexOf('\n')) : answer;
        System.out.println("line " + line.no + ": " + command + " -> " + shown.trim().replace('\n', ' '));
      }
    } catch (IOException e) {
      System.out.println("line " + (line == null ? "-" : line.no) + ": " + e);
    } finally {
      if (line != null) free(line);
    }
  }

  /** Carries out one command and returns its answer lines. */
  static String handle(Line line, String command, InputStream in) throws Exception {
    String[] words = command.split(" ");
    String rest = command.substring(words[0].length()).trim();
    String last = words[words.length - 1];
    String head = rest.substring(0, Math.max(0, rest.length() - last.length())).trim();
    switch (words[0]) {
      case "set":
        synchronized (lines) {
          line.msisdn = command.substring("set msisdn ".length());
        }
        return "ok=" + line.no + "\n";
      case "accept":
        synchronized (lines) {
          line.accepting = true;
        }
        return "ok\n";
      case "call":
        return "ok=" + call(line, head, Integer.parseInt(last)) + "\n";
      case "call_nonblock": {
        int jobid = newId();
        new Thread(() -> {
          int reason = call(line, rest, 60);
          post(line, reason == 0 ? CONNECTED : HANGUP, rest, 0, jobid, 0, reason);
        }).start();
        return "ok=" + jobid + "\n";
      }
      case "put":
        Files.write(spool.resolve(words[1]), in.readNBytes(Integer.parseInt(words[2])));
        return "ok\n";
      case "get": {
        byte[] data = Files.readAllBytes(spool.resolve(rest));
        return "ok=" + data.length + "\n" + new String(data, StandardCharsets.ISO_8859_1);
      }
      case "del":
        Files.delete(spool.resolve(rest));
        return "ok\n";
      case "play":
        return job(line, Files.size(spool.resolve(rest)) / 8, null, 0);
      case "speak":
        return job(line, rest.length() * 100L, null, 0);
      case "record":
        return job(line, Integer.parseInt(last) * 1000L, spool.resolve(head.replace("\"", "")),
            Integer.parseInt(last) * 8000);
      case "stop": {
        Future<?> job;
        synchronized (lines) {
          job = line.jobs.remove(Integer.parseInt(rest));
        }
        if (job == null) return "error: no job " + rest + "\n";
        job.cancel(false);
        return "ok\n";
      }
      case "fax": {
        Path document = spool.resolve(last);
        if (!Files.isRegularFile(document) || !inCall(line)) return "ok=0\n";
        Path copy = spool.resolve("fax").resolve(head).resolve(last);
        Files.createDirectories(copy.getParent());
        Files.copy(document, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return "ok=1\n";
      }
      case "beep":
        synchronized (lines) {
          if (line.peer != null)
            for (char tone : rest.toCharArray())
              post(line.peer, DIALTONE, line.msisdn, 0, 0, tone, 0);
        }
        return "ok\n";
      case "listen": {
        String event = line.events.poll(Integer.parseInt(rest), TimeUnit.SECONDS);
        return (event == null ? event("", line.msisdn, 0, 0, 0, 0, 0) : event) + "ok\n";
      }
      case "answer":
      case "reject":
      case "ignore": {
        Ring ring;
        synchronized (lines) {
          ring = rings.get(Integer.parseInt(rest));
          if (ring == null || ring.callee != line) return "error: no call " + rest + " ringing\n";
          if (words[0].equals("ignore")) return "ok\n";
          rings.remove(Integer.parseInt(rest));
          ring.result.add(words[0].equals("answer") ? 0 : REJECTED);
        }
        return words[0].equals("answer") ? "ok=1\n" : "ok\n";
      }
      case "hold":
      case "retrieve":
      case "supplemental":
      case "forward":
        return "ok=" + (inCall(line) ? 1 : 0) + "\n";
      case "hangup":
        synchronized (lines) {
          if (line.peer != null) hungUp(line.peer, 0);
          clear(line);
        }
        return "ok\n";
      case "connect":
        synchronized (lines) {
          Line a = lines[Integer.parseInt(words[1]) - 1], b = lines[Integer.parseInt(words[2]) - 1];
          if (a.party == null || b.party == null) return "error: line without a call\n";
          a.peer = b;
          b.peer = a;
        }
        return "ok\n";
      default:
        return "error: unknown command\n";
    }
  }

  /**
   * Calls number from line and waits up to timeout seconds; returns 0 when answered, else the
   * reason.
   */
  static int call(Line line, String number, int timeout) {
    try {
      if (!number.matches("[+]?[\\d ]+")) return WRONGNUMBER;
      Ring ring = null;
      synchronized (lines) {
        for (Line l : lines) {
          if (l != line && l.open && l.accepting && l.msisdn.equals(number)) {
            if (l.party != null) return BUSY;
            ring = new Ring(l);
            int id = newId();
            rings.put(id, ring);
            post(l, INCOMING, line.msisdn, id, 0, 0, 0);
          }
        }
      }
      if (ring == null) {
        if (timeout < 1) {
          Thread.sleep(timeout * 1000L);
          return NOANSWER;
        }
        Thread.sleep(1000);
        synchronized (lines) {
          clear(line); // a call still on the line ends, and so does its outside party's timer
          line.party = number;
          line.outsideHangup = timer.schedule(() -> {
            synchronized (lines) {
              System.out.println("line " + line.no + ": " + number + " hangs up");
              hungUp(line, 0);
            }
          }, talk, TimeUnit.SECONDS);
        }
        return 0;
      }
      Integer result = ring.result.poll(timeout, TimeUnit.SECONDS);
      synchronized (lines) {
        rings.values().remove(ring);
        if (result == null) result = ring.result.poll();
        if (result == null) return NOANSWER;
        if (result == 0) {
          line.party = number;
          line.peer = ring.callee;
          ring.callee.party = line.msisdn;
          ring.callee.peer = line;
        }
      }
      return result;
    } catch (InterruptedException e) {
      return NOANSWER;
    }
  }

  /** Starts a job that ends after millis; then it writes size silent bytes to file, if given. */
  static String job(Line line, long millis, Path file, int size) throws IOException {
    synchronized (lines) {
      if (!inCall(line)) return "error: no call on line " + line.no + "\n";
      int jobid = newId();
      line.jobs.put(jobid, timer.schedule(() -> {
        if (file != null) Files.write(file, new byte[size]);
        synchronized (lines) {
          line.jobs.remove(jobid);
          System.out.println("line " + line.no + ": job " + jobid + " done");
          post(line, DONE, line.party, 0, jobid, 0, 0);
        }
        return null;
      }, millis, TimeUnit.MILLISECONDS));
      return "ok=" + jobid + "\n";
    }
  }

  static boolean inCall(Line line) {
    synchronized (lines) {
      return line.party != null;
    }
  }

  /** The other end of line's call hung up. */
  static void hungUp(Line line, int reason) {
    if (line.party == null) return;
    post(line, HANGUP, line.party, 0, 0, 0, reason);
    clear(line);
  }

  static void clear(Line line) {
    line.party = null;
    line.peer = null;
    if (line.outsideHangup != null) line.outsideHangup.cancel(false);
  }

  /** The connection of line closed: its call ends and the line is free again. */
  static void free(Line line) {
    synchronized (lines) {
      if (line.peer != null) hungUp(line.peer, 0);
      clear(line);
      line.jobs.values().forEach(job -> job.cancel(false));
      line.jobs.clear();
      line.events.clear();
      line.open = line.accepting = false;
      line.msisdn = "";
    }
    System.out.println("line " + line.no + ": closed");
  }

  static int newId() {
    synchronized (lines) {
      return nextId++;
    }
  }

  static void post(Line line, int type, String msisdn, int id, int jobid, int tone, int reason) {
    line.events.add(event(msisdn, line.msisdn, id, type, jobid, tone, reason));
  }

  static String event(String msisdn, String called, int id, int type, int jobid, int tone, int reason) {
    return "msisdn=" + msisdn + "\ncalled_msisdn=" + called + "\nid=" + id + "\ntype=" + type
        + "\njobid=" + jobid + "\ntone=" + tone + "\nreason=" + reason + "\n";
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
      if (b != '\r') line.write(b);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  static void send(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }
}
