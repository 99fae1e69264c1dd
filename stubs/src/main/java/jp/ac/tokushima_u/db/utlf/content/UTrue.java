// Replacement for the absent jp.ac.tokushima_u library: the true leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UTrue extends UBoolean {
  @Override
  public boolean getBoolean() {
    return true;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UTrue());
  }
}
