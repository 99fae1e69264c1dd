// Replacement for the absent jp.ac.tokushima_u library: the e-Rad researcher id kind. Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class ERAD {
  private static final String SystemId = "E-RAD.go.jp";

  public static class RIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public RIDHandler() { super("e-Rad/研究者番号", SystemId, 1, "RID=$1", false); }
  }
}
