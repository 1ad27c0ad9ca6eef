/*
 * Raised when the server answers a command with an "error: " line.
 */
package ixrilia;

public class CommandFailedException extends Exception {

  public CommandFailedException(String msg) {
    super(msg);
  }

}
