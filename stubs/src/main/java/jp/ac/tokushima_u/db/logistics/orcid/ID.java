// Replacement for the absent jp.ac.tokushima_u library: an ORCID researcher id. Written from its callers.
package jp.ac.tokushima_u.db.logistics.orcid;

import jp.ac.tokushima_u.db.logistics.Logistics;

public class ID {
  private static final String SystemId = "ORCID.example";
  public static final Logistics.DefaultIdHandler idHandler
    = new Logistics.DefaultIdHandler("ORCID", SystemId, 1, "ORCID=$1", false);
}
