// Replacement for the absent jp.ac.tokushima_u library: a budget id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.fa;

import jp.ac.tokushima_u.db.logistics.FA;

public class Budget {
  public static final FA.BIDHandler idHandler = new FA.BIDHandler();
}
