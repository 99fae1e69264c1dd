// Replacement for the absent Scopus record library: the Scopus serial (journal) record of an ISSN,
// held as XML data in a UTLF document. Written from its callers.
package com.elsevier.scopus;

import jp.ac.tokushima_u.db.logistics.Logistics;

public class Serial {
  public static final Logistics.DefaultIdHandler idHandler =
    new Logistics.DefaultIdHandler("Scopus/Serial", CustomData.SystemId, 1, "Serial=ISSN=$1", false);
}
