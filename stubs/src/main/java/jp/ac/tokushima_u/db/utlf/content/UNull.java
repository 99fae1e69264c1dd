// Replacement for the absent jp.ac.tokushima_u library: the explicit null leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UNull extends UObject {
  @Override
  public String getText() {
    return "";
  }

  @Override
  int rank() {
    return -1;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UNull());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UNull;
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
