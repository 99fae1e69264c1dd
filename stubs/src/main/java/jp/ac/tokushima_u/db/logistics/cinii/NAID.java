// Replacement for the absent jp.ac.tokushima_u library: a CiNii researcher id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.cinii;

import jp.ac.tokushima_u.db.logistics.CiNii;

public class NAID {
  public static final CiNii.NAIDHandler idHandler = new CiNii.NAIDHandler();
}
