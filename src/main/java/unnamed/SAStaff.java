/*
 * Binds staff and staff-book id handlers to the local path "SA/staff" and describes the staff
 * table, from which staff ids can be listed in pronunciation order.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.sa.Staff;
import jp.ac.tokushima_u.db.logistics.sa.StaffBook;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * Handler for staff ids, stored under PATH with directory prefix length 0.
 */
class SAStaff extends LRep.UTLFIdHandlerTemplate_Local {
	static final String PATH = "SA/staff";
	static final int DIRP_length = 0;
	
	SAStaff() {
		super(Staff.idHandler,
				PATH, DIRP_length, false);
	}
	
	static class Book extends LRep.UTLFIdHandlerTemplate_Local {
		Book() {
			super(StaffBook.idHandler,
					PATH, DIRP_length, false);
		}
	}
	
	// database for SA staff
	private static String TN_STAFF="t_sa_staff";
	static PgRDB.Table t_staff=new PgRDB.Table(TN_STAFF);
	static PgRDB.Column C_staffId=new PgRDB.Column(t_staff,"staffid");
	static PgRDB.Column C_name_ja=new PgRDB.Column(t_staff,"name_ja");
	static PgRDB.Column C_name_en=new PgRDB.Column(t_staff,"name_en");
	static PgRDB.Column C_name_pr=new PgRDB.Column(t_staff,"name_pr");
	static PgRDB.Column C_name_pr0=new PgRDB.Column(t_staff,"name_pr0");
	static PgRDB.Column C_sex=new PgRDB.Column(t_staff,"sex");
	
	/**
	 * Returns staff ids ordered by name_pr0; on a database or id error it prints the error and
	 * returns the ids read so far.
	 */
	static List<UTLFId> retrieveStaffIDList(PgRDB.Cluster<RDB> rdb) {
		List<UTLFId> list=new ArrayList<UTLFId>();
		try {
			for (String id : rdb.select1(
				new PgRDB.Fields(C_staffId),
				new PgRDB.From(t_staff),
				new PgRDB.OrderBy(C_name_pr0) )) {
				list.add(new UTLFId(id));
			}
		}
		catch (UTLFException | SQLException ex) {
			System.err.println(ex);
		}
		return list;
	}

}
