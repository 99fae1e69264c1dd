// Replacement for the absent jp.ac.tokushima_u library: the personnel-administration id kinds (personnel, their
// books and histories). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

public class PA {
  private static final String SystemId = "PA.db.example";

  /** Ids whose only part is a personnel number. */
  public static class PersonnelCodeHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public PersonnelCodeHandler(String name, String format) { super(name, SystemId, 1, format, false); }
    public String getPersonnelNumber(UTLFId id) { return getLocalId(id, 1); }
    /** The personnel-book id of the same person. */
    public Logistics.Id createBookId(UTLFId id) {
      String pn = getPersonnelNumber(id);
      return pn == null ? null : PersonnelBook.idHandler.createId(pn);
    }
  }

  public static class PersonnelBookHandler extends Logistics.IdHandlerSpi<PersonnelBook> {
    private static final long serialVersionUID = 1L;
    public PersonnelBookHandler() { super("人事/人事簿", SystemId, 1, "Form=Book/PID=$1", false); }
    /** The record of the document (the resolver is for records that look up others; this one needs none). */
    public PersonnelBook createUTLFHandler(UTLF utlf, UTLFResolver resolver) {
      return new PersonnelBook(utlf);
    }
  }

  public static final PersonnelCodeHandler idHandler_History = new PersonnelCodeHandler("人事/履歴", "Form=History/PID=$1");
}
