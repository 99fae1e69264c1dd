/*
 * Subclasses PgRDB, passing its one string argument unchanged to the superclass.
 */
package unnamed;

import jp.ac.tokushima_u.db.common.PgRDB;

public class RDB extends PgRDB {
	RDB(String db){ super(db); }
}
