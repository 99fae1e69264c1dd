// Replacement for the absent jp.ac.tokushima_u library: a personnel book (the record of a staff member: personal
// data and the employment history). Written from its callers.
package jp.ac.tokushima_u.db.logistics.pa;

import java.net.URI;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.PA;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class PersonnelBook extends Person implements Logistics.UTLFHandler {
  public static final PA.PersonnelBookHandler idHandler = new PA.PersonnelBookHandler();

  /** The employment history: one dict per entry (期間/BEGIN, 期間/END, 職名, 職種, 所属/NAME, ...). */
  public static final UPath Path_History = new UPath("履歴");

  private final UTLF utlf;

  public PersonnelBook(UTLF utlf) { this.utlf = utlf; }

  public UDict getContentDict() { return utlf.getContentDict(); }

  /** The personnel id of this person, from the record's id (a personnel-book or personnel id); null if neither. */
  public Logistics.Id getPID() {
    URI uri = utlf.getID();
    if (!UTLFId.isUTLFId(uri)) return null;
    try {
      UTLFId id = new UTLFId(uri);
      String pn = idHandler.getLocalId(id, 1);
      if (pn == null) pn = Personnel.idHandler.getPersonnelNumber(id);
      return pn == null ? null : Personnel.idHandler.createId(pn);
    } catch (UTLFException ex) {
      return null;
    }
  }
}
