// Replacement for the absent jp.ac.tokushima_u library: prepares a document for registering by
// comparing it with the copy already held (cache or repository). Written from its callers.
package jp.ac.tokushima_u.db.utlf.grid;

import java.time.ZonedDateTime;

import jp.ac.tokushima_u.db.utlf.UTLF;

public class PPForRegister {
  public static class Result {
    /** The document to register. */
    public UTLF utlf;
    /** Whether it differs (the date aside) from the held copy; true when there is none. */
    public boolean changed;
    /** Its last-modified date: the held copy's date when unchanged, else the document's own. */
    public ZonedDateTime dateTime;
  }

  /** Compares u with old (null when nothing is held); a document without a date is dated now. */
  public static Result preprocess(UTLF u, UTLF old) {
    if (u.getDate() == null)
      u.setDateNow();
    Result r = new Result();
    r.utlf = u;
    r.changed = old == null || !u.equivalentTo(old);
    r.dateTime = !r.changed && old.getDate() != null ? old.getDate() : u.getDate();
    return r;
  }
}
