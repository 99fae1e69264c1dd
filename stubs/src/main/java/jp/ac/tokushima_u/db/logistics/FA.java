// Replacement for the absent jp.ac.tokushima_u library: the finance-administration id kinds (budgets and budget books).
// Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class FA {
  private static final String SystemId = "FA.office.example";

  public static class BIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public BIDHandler() { super("財務/予算", SystemId, 1, "BID=$1", false); }
  }

  public static final Logistics.DefaultIdHandler idHandler_BudgetBook
    = new Logistics.DefaultIdHandler("財務/予算簿", SystemId, 1, "Form=Book/BID=$1", false);
}
