// Replacement for the absent jp.ac.tokushima_u library: id kinds of other journal and serial registries.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class Miscellaneous {
  static Logistics.DefaultIdHandler handler(String name, String system, String format) {
    return new Logistics.DefaultIdHandler(name, system, 1, format, true);
  }

  public static final Logistics.DefaultIdHandler idHandler_CrossRef_ISSN = handler("CrossRef/ISSN", "CrossRef.example", "ISSN=$1");
  public static final Logistics.DefaultIdHandler idHandler_IEEE_punumber = handler("IEEE/punumber", "IEEE.example", "punumber=$1");
  public static final Logistics.DefaultIdHandler idHandler_JAMAS_magazine_code = handler("JAMAS/magazine", "JAMAS.example", "magazine=$1");
  public static final Logistics.DefaultIdHandler idHandler_JSTAGE_resource_code = handler("J-STAGE/resource", "J-STAGE.example", "resource=$1");
  public static final Logistics.DefaultIdHandler idHandler_NlmId = handler("NLM/NlmId", "NLM.example", "NlmId=$1");
  public static final Logistics.DefaultIdHandler idHandler_Wiley_DOI = handler("Wiley/DOI", "Wiley.example", "DOI=$1");
}
