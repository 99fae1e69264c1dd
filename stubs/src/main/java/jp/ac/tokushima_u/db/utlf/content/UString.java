// Replacement for the absent jp.ac.tokushima_u library: a text leaf of UTLF content, with an optional
// see-also URI. Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.net.URI;
import java.util.Objects;

public class UString extends UObject {
  String text;
  URI seeAlso;

  public UString(CharSequence s) {
    text = s == null ? "" : s.toString();
  }

  @Override
  public String getText() {
    return text;
  }

  public void setText(String s) {
    text = s == null ? "" : s;
  }

  public URI getSeeAlso() {
    return seeAlso;
  }

  public void setSeeAlso(URI u) {
    seeAlso = u;
  }

  @Override
  int rank() {
    return 3;
  }

  @Override
  public UObject duplicate() {
    UString s = copyAttributes(new UString(text));
    s.seeAlso = seeAlso;
    return s;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && text.equals(((UString)o).text)
        && Objects.equals(seeAlso, ((UString)o).seeAlso);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() * 31 + text.hashCode();
  }
}
