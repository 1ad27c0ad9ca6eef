/*
 * Raised when the server refuses to open a line on connect.
 */
package ixrilia;

public class NoLineFreeException extends Exception {

  public NoLineFreeException(String msg) {
    super(msg);
  }

}
