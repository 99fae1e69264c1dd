// Replacement for the absent jp.ac.tokushima_u library: the CiNii id kinds (research outputs, researchers, books).
// Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class CiNii {
  private static final String SystemId = "CiNii.example";

  public static class CRIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public CRIDHandler() { super("CiNii/CRID", SystemId, 1, "CRID=$1", false); }
  }

  public static class NAIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public NAIDHandler() { super("CiNii/NAID", SystemId, 1, "NAID=$1", false); }
  }

  public static final Logistics.DefaultIdHandler idHandler_NCID
    = new Logistics.DefaultIdHandler("CiNii/NCID", SystemId, 1, "NCID=$1", false);
}
