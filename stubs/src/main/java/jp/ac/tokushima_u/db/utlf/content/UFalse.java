// Replacement for the absent jp.ac.tokushima_u library: the false leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UFalse extends UBoolean {
  @Override
  public boolean getBoolean() {
    return false;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UFalse());
  }
}
