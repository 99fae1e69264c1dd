// Replacement for the absent jp.ac.tokushima_u library: a reference to another UTLF document by its
// id; its text is the id's text form. Written from its callers.
package jp.ac.tokushima_u.db.utlf.content;

import java.net.URI;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UReference extends UString {
  public UReference(String id) {
    super(id == null ? "" : id.trim());
  }

  public UReference(UTLFId id) {
    super(id.toString());
  }

  public UReference(URI uri) {
    super(uri.toString());
  }

  public UTLFId toUTLFId() throws UTLFException {
    return new UTLFId(text);
  }

  @Override
  int rank() {
    return 4;
  }

  @Override
  public UObject duplicate() {
    UReference r = copyAttributes(new UReference(text));
    r.seeAlso = seeAlso;
    return r;
  }
}
