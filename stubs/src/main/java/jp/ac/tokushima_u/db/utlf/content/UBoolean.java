// Replacement for the absent jp.ac.tokushima_u library: a boolean leaf of UTLF content (UTrue or UFalse).
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public abstract class UBoolean extends UObject {
  public static UBoolean create(boolean b) {
    return b ? new UTrue() : new UFalse();
  }

  public abstract boolean getBoolean();

  @Override
  public String getText() {
    return Boolean.toString(getBoolean());
  }

  @Override
  int rank() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UBoolean && ((UBoolean)o).getBoolean() == getBoolean();
  }

  @Override
  public int hashCode() {
    return Boolean.hashCode(getBoolean());
  }
}
