// Replacement for the absent jp.ac.tokushima_u library: the ids of the information-technology centre's users.
// Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class AIT {
  private static final String SystemId = "AIT.example";

  public static class UIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public UIDHandler() { super("AIT/UID", SystemId, 1, "UID=$1", false); }
  }
}
