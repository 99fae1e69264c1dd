// Replacement for the absent jp.ac.tokushima_u library: the DOI id kind. Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class DOI {
  private static final String SystemId = "DOI.example";

  public static class IDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public IDHandler() { super("DOI", SystemId, 1, "DOI=$1", false); }
  }
}
