// Replacement for the absent jp.ac.tokushima_u library: a personnel book (the record of a staff member: personal
// data and the employment history). Written from its callers.
package jp.ac.tokushima_u.db.logistics.pa;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.PA;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class PersonnelBook extends Person {
  public static final PA.PersonnelBookHandler idHandler = new PA.PersonnelBookHandler();

  /** The employment history: one dict per entry (期間/BEGIN, 期間/END, 職名, 職種, 所属/NAME, ...). */
  public static final UPath Path_History = new UPath("履歴");
  /** The personnel number, when the record's own id does not give it. */
  static final UPath Path_PersonnelNumber = new UPath("個人番号");

  public PersonnelBook(UTLF utlf, UTLFResolver resolver) { super(utlf, resolver); }

  /** The personnel id of this person, from the record's id or its personnel number; null if neither. */
  public Logistics.Id getPID() {
    UTLFId id = getId();
    String pn = null;
    if (id != null) {
      pn = idHandler.getLocalId(id, 1);
      if (pn == null) pn = Personnel.idHandler.getPersonnelNumber(id);
      if (pn == null) pn = PA.idHandler_History.getPersonnelNumber(id);
    }
    if (pn == null) pn = getText(Path_PersonnelNumber, null);
    if (pn == null || pn.trim().isEmpty()) return null;
    return Personnel.idHandler.createId(pn.trim());
  }
}
