/*
 * Client for a line-based text protocol with a capi server over one TCP socket. Each public
 * command writes one line through sendCommand and reads its reply through readAnswer, which checks
 * the expected prefix and returns the rest. Replies starting with "ok=" carry a number that is
 * parsed into the result. Command methods are synchronized, so an instance runs one command and
 * its reply at a time. The constructor opens the line whose number connect later sends, and close
 * or finalize ends the session.
 */
package ixrilia;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SimpleCapi {

  /**
   * Event type and reason codes with the same values as in CapiEvent; Main compares event.type
   * against these.
   */
  static final int TIMEOUT = 0;
  static final int CAPI_EVENT_HANGUP = 1;
  static final int CAPI_EVENT_INCOMING = 2;
  static final int CAPI_EVENT_DONE = 3;
  static final int CAPI_EVENT_DIALTONE = 4;
  static final int CAPI_EVENT_CONNECTED = 5;
  
  static final int CAPI_REASON_TECHNICAL = 1;
  static final int CAPI_REASON_BUSY = 2;
  static final int CAPI_REASON_WRONGNUMBER = 3;
  static final int CAPI_REASON_REJECTED = 4;
  static final int CAPI_REASON_NOANSWER = 5;

  private Socket socket;
  private BufferedReader in;
  private PrintWriter out = null;
  /**
   * Line number from the server's "open=" greeting. setMSISDN replaces it with its answer, and
   * connect sends it for two instances.
   */
  private int line;

/**
 * The server must greet with "open=<n>". An "error: " greeting closes the socket and is rethrown
 * as NoLineFreeException.
 */
public SimpleCapi(String server, int port) throws IOException, NoLineFreeException {

    socket = new Socket(server, port);
    
    // ISO-8859-1 maps each byte to one char and back, so put and get pass raw file bytes unchanged.
    this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
    this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
    
    try {
      
      line = Integer.parseInt(readAnswer("open="));
    
    } catch (CommandFailedException e) {
      socket.close();
      throw new NoLineFreeException(e.getMessage());
    }
  }

  public synchronized void setMSISDN(String msisdn) throws IOException, CommandFailedException {
    // set msisdn %s
    sendCommand("set msisdn " + msisdn);
    line = Integer.parseInt(readAnswer("ok="));
  }

  public synchronized void acceptCalls() throws IOException, CommandFailedException {
    sendCommand("accept");
    readAnswer("ok");
  }

  /**
   * Sends the timeout and blocks until the server replies. Main treats a returned 0 as connected.
   */
  public synchronized int call(String msisdn, int timeout) throws IOException, CommandFailedException {
    sendCommand("call " + msisdn + " " + timeout);
    return Integer.parseInt(readAnswer("ok="));
 }
 
  public synchronized int call_nonblock(String msisdn) throws IOException, CommandFailedException {
    sendCommand("call_nonblock " + msisdn);
    return Integer.parseInt(readAnswer("ok="));
    // returns immediately with a job id, call the listen() method after this
    // to find the event
  }

  /**
   * Sends "put <destname> <size>" and then the raw bytes. The announced size and the number of
   * bytes written both come from available(), and each byte goes out as one ISO-8859-1 char, so
   * they match.
   */
  public synchronized void put(String filename, String destname) throws IOException, CommandFailedException {
    FileInputStream file = new FileInputStream(filename);
    try {
      sendCommand("put " + destname + " " + file.available());
      byte[] array = new byte[file.available()];
      file.read(array);
      // Masking with 0xff turns a negative byte such as -1 into 255, the char that the ISO-8859-1
      // writer encodes back to that same byte.
      for (int t=0; t<array.length; t++)
        out.write(array[t] & 0xff);
      out.flush();
      // The reply is read only after the whole file has been flushed.
      readAnswer("ok");
    } finally {
      file.close();
    }
  }

  /**
   * Sends "get <filename>", reads "ok=<size>" and then that many raw bytes into the local file
   * destname.
   */
  public synchronized void get(String filename, String destname) throws IOException, CommandFailedException {
    sendCommand("get " + filename);
    // An "error: " reply throws before the local file is created.
    int size = Integer.parseInt(readAnswer("ok="));
    OutputStream file = new BufferedOutputStream(new FileOutputStream(destname));
    try {
      for (int t=0; t<size; t++) {
        // Reads from the same buffered reader as the reply lines, so bytes already buffered after
        // the "ok=" line are not lost.
        int b = in.read();
        if (b < 0) throw new IOException("Got EOF while reading file " + filename + " from socket");
        file.write(b);
      }
    } finally {
      file.close();
    }
  }

  public synchronized void del(String filename) throws IOException, CommandFailedException {
    sendCommand("del " + filename);
    readAnswer("ok");
  }

  public synchronized void beep(String notes) throws IOException, CommandFailedException {
    sendCommand("beep " + notes);
    readAnswer("ok");
  }

  public synchronized boolean hold() throws IOException, CommandFailedException {
    sendCommand("hold");
    // Any nonzero number counts as success here, as in retrieve, supplemental, answer and forward.
    return (Integer.parseInt(readAnswer("ok=")) != 0);
  }

  public synchronized boolean retrieve() throws IOException, CommandFailedException {
    sendCommand("retrieve");
    return (Integer.parseInt(readAnswer("ok=")) != 0);
  }

  public synchronized boolean supplemental(String command) throws IOException, CommandFailedException {
    // supplemental %s
    sendCommand("supplemental " + command);
    return (Integer.parseInt(readAnswer("ok=")) != 0);
  }

  public synchronized int play(String filename) throws IOException, CommandFailedException {
    sendCommand("play " + filename);
    return Integer.parseInt(readAnswer("ok="));
  }

  public synchronized int speak(String text) throws IOException, CommandFailedException {
    sendCommand("speak \"" + text + "\"");
    return Integer.parseInt(readAnswer("ok="));
  }

  public synchronized int record(String filename, int seconds) throws IOException, CommandFailedException {
    sendCommand("record \"" + filename + "\" " + seconds);
    return Integer.parseInt(readAnswer("ok="));
  }
  
  public synchronized boolean fax(String msisdn, String filename) throws IOException, CommandFailedException {
    // fax %s %s: returns true if the server answers 1
    sendCommand("fax " + msisdn + " " + filename);
    return (Integer.parseInt(readAnswer("ok=")) == 1);
  }

  public synchronized void stop(int jobid) throws IOException, CommandFailedException {
    sendCommand("stop " + jobid);
    readAnswer("ok");
  }

  /**
   * Reads the event as a fixed series of reply lines in this exact order, ending with "ok". A line
   * out of order raises an exception and leaves the rest of the lines unread.
   */
  public synchronized CapiEvent listen(int timeout) throws IOException, CommandFailedException {
    sendCommand("listen " + timeout);
    CapiEvent event = new CapiEvent(); 

    event.msisdn = readAnswer("msisdn=");
    event.called_msisdn = readAnswer("called_msisdn=");
    event.id = Integer.parseInt(readAnswer("id="));
    event.type = Integer.parseInt(readAnswer("type="));
    event.jobid = Integer.parseInt(readAnswer("jobid="));
    // the tone is sent as its character code
    switch(Integer.parseInt(readAnswer("tone="))) {
      case 48:  
        event.tone = '0';
        break;
      case 49:  
        event.tone = '1';
        break;
      case 50:  
        event.tone = '2';
        break;
      case 51:  
        event.tone = '3';
        break;
      case 52:  
        event.tone = '4';
        break;
      case 53:  
        event.tone = '5';
        break;
      case 54:  
        event.tone = '6';
        break;
      case 55:  
        event.tone = '7';
        break;
      case 56:  
        event.tone = '8';
        break;
      case 57:  
        event.tone = '9';
        break;
      case 42: 
        event.tone = '*';
        break;
      case 35: 
        event.tone = '#';
        break;
      default:
        break;
    }
    event.reason = Integer.parseInt(readAnswer("reason="));
    readAnswer("ok");
    return event;
  }
  
  /**
   * Refers to the incoming call by the id taken from a listen event.
   */
  public synchronized boolean answer(CapiEvent event) throws IOException, CommandFailedException {
    sendCommand("answer " + event.id);
    return (Integer.parseInt(readAnswer("ok=")) != 0);
  }
  
  public synchronized void reject(CapiEvent event) throws IOException, CommandFailedException {
    sendCommand("reject " + event.id);
    readAnswer("ok");
  }

  public synchronized void ignore(CapiEvent event) throws IOException, CommandFailedException {
    sendCommand("ignore " + event.id);
    readAnswer("ok");
  }

  public synchronized boolean forward(String msisdn) throws IOException, CommandFailedException {
    sendCommand("forward " + msisdn);
    return (Integer.parseInt(readAnswer("ok=")) != 0);
  }
  
  public synchronized void hangup() throws IOException, CommandFailedException {
    sendCommand("hangup");
    readAnswer("ok");
  }


  /**
   * Runs on this instance's connection but sends the line numbers of the two given instances.
   */
  public synchronized void connect(SimpleCapi capi1, SimpleCapi capi2) throws IOException, CommandFailedException {
    sendCommand("connect " + capi1.line + " " + capi2.line);
    readAnswer("ok");
  }

  /**
   * Writes directly instead of through sendCommand. Any failure while reading the answer is
   * ignored, so the socket close below is still reached.
   */
  public synchronized void close() {
    out.println("close");
    out.flush();

    try {
      readAnswer("ok");
    } catch (Exception e) {
      // the answer to close is ignored
    }
    try {
      socket.close();
    } catch (IOException e) {
      // close never throws
    }
  }

  private void sendCommand(String s) throws IOException {
    out.println(s);
    out.flush();
  }

  /**
   * Example: header "ok=" with the line "OK=3" matches case-insensitively and returns "3". "error:
   * busy" throws CommandFailedException("busy"). Any other line, such as "hello", or the end of
   * the stream throws IOException.
   */
  private String readAnswer(String header) throws IOException, CommandFailedException {
    String s = in.readLine();
    if (s == null) throw new IOException("Got NULL while reading from socket");
    if (!s.regionMatches(true, 0, header, 0, header.length())) {
      if (s.startsWith("error: "))
        throw new CommandFailedException(s.substring("error: ".length()));
      else
        throw new IOException("while reading from socket: got, \"" + s + "\" but expected \"" + header + "*\"");
    }
    return s.substring(header.length());
  }

  /**
   * Ends the session when the object is garbage collected, which also sends "close" over the
   * socket.
   */
  public void finalize() {
    close();
  }

}
