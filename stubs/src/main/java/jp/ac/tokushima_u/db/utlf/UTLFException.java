// Replacement for the absent jp.ac.tokushima_u library: the error of UTLF reading, parsing and handling.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
  private static final long serialVersionUID = 1L;

  public UTLFException(String message) {
    super(message);
  }

  public UTLFException(String message, Throwable cause) {
    super(message, cause);
  }
}
