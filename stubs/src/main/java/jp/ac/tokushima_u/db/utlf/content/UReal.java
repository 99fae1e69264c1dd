// Replacement for the absent jp.ac.tokushima_u library: a real-number leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UReal extends UObject {
  double value;

  public UReal(double v) {
    value = v;
  }

  /** Parses the text (surrounding blanks ignored); a text that is no number throws NumberFormatException. */
  public UReal(String s) {
    Double d = parse(s);
    if (d == null)
      throw new NumberFormatException("Not a real: " + s);
    value = d;
  }

  static Double parse(String s) {
    if (s == null)
      return null;
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public double getReal() {
    return value;
  }

  @Override
  public String getText() {
    return Double.toString(value);
  }

  @Override
  int rank() {
    return 1;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UReal(value));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UReal && Double.compare(((UReal)o).value, value) == 0;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(value);
  }
}
