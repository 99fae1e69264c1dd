// Replacement for the absent Scopus record library: the Scopus CiteScore record of an ISSN, held
// as XML data in a UTLF document. Written from its callers.
package com.elsevier.scopus;

import jp.ac.tokushima_u.db.logistics.Logistics;

public class SerialCiteScore {
  public static final Logistics.DefaultIdHandler idHandler =
    new Logistics.DefaultIdHandler("Scopus/SerialCiteScore", CustomData.SystemId, 1, "CiteScore=ISSN=$1", false);
}
