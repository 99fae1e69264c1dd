// Replacement for the absent jp.ac.tokushima_u library: the false leaf of UTLF content.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UFalse extends UBoolean {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean getBoolean() {
    return false;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UFalse());
  }
}
