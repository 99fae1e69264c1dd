// Replacement for the absent jp.ac.tokushima_u library: Base64 encoding and decoding (over
// java.util.Base64). Written from its callers.
package jp.ac.tokushima_u.db.common;

public class Base64 {
  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** Line breaks and other non-alphabet characters in the text are ignored. */
  public static byte[] decode(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }
}
