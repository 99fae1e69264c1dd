// Replacement for the absent jp.ac.tokushima_u library: the ISSN id kind. Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class ISSN {
  private static final String SystemId = "ISSN.example";

  public static class IDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public IDHandler() { super("ISSN", SystemId, 1, "ISSN=$1", false); }
  }
}
