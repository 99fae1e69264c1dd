// Replacement for the absent jp.ac.tokushima_u library: the ids of the education and research database: objects
// by EID, and EIDs in a form (e.g. "person"). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class EDB {
  private static final String SystemId = "edb.example";

  public static class EIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public EIDHandler() { super("EDB/EID", SystemId, 1, "EID=$1", false); }
  }

  /** With a form, ids "Form=<form>/EID=n" (part: n); without, any form (parts: form, n). */
  public static class FormedEIDHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public FormedEIDHandler() { super("EDB/Form/EID", SystemId, 2, "Form=$1/EID=$2", "[^/]+", false); }
    public FormedEIDHandler(String form) { super("EDB/" + form + "/EID", SystemId, 1, "Form=" + form + "/EID=$1", false); }
  }
}
