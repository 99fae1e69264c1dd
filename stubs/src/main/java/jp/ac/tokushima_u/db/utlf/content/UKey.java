// Replacement for the absent jp.ac.tokushima_u library: a key text held as a UTLF content leaf.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

public class UKey extends UString {
  public UKey(String key) {
    super(key);
  }

  @Override
  int rank() {
    return 5;
  }

  @Override
  public UObject duplicate() {
    return copyAttributes(new UKey(text));
  }
}
