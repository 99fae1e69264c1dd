// Replacement for the absent jp.ac.tokushima_u library: a CiNii research-output id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.cinii;

import jp.ac.tokushima_u.db.logistics.CiNii;

public class CRID {
  public static final CiNii.CRIDHandler idHandler = new CiNii.CRIDHandler();
}
