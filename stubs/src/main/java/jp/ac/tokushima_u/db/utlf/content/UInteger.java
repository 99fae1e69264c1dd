// Replacement for the absent jp.ac.tokushima_u library: an integer leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UInteger extends UObject {
  long value;

  public UInteger(long v) {
    value = v;
  }

  /** Parses the text (surrounding blanks ignored); a text that is no integer throws NumberFormatException. */
  public UInteger(String s) {
    Long l = parse(s);
    if (l == null)
      throw new NumberFormatException("Not an integer: " + s);
    value = l;
  }

  static Long parse(String s) {
    if (s == null)
      return null;
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public long getInteger() {
    return value;
  }

  public void setInteger(long v) {
    value = v;
  }

  @Override
  public String getText() {
    return Long.toString(value);
  }

  @Override
  int rank() {
    return 1;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UInteger(value));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UInteger && ((UInteger)o).value == value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }
}
