/*
 * Reads a student's grade history rows from the t_student_history table as FValues records, each
 * holding the SID, the date and the grade year. The caller supplies the filter, and the order is
 * fixed.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;

class StudentHistory extends LRep.UTLFIdHandlerTemplate_Local {
    static final String PATH = "SA/history";
    static final int    DIRP_length = 1;

    StudentHistory(){
	super(jp.ac.tokushima_u.db.logistics.SA.idHandler_StudentHistory, PATH, DIRP_length, false);
    }

    static PgRDB.Table		t_history = new PgRDB.Table("t_student_history").as("h");
    static PgRDB.Column		H_sid = new PgRDB.Column(t_history, "student");
    static PgRDB.Column		H_code = new PgRDB.Column(t_history, "student_code");
    static PgRDB.Column		H_year = new PgRDB.Column(t_history, "year");
    static PgRDB.Column		H_date = new PgRDB.Column(t_history, "date");
    static PgRDB.Column		H_idx = new PgRDB.Column(t_history, "sidx");
    /**
     * The idx column is declared with an integer type and is used only as the last sort key.
     */
    static private PgRDB.Column	H_idx0 = new PgRDB.Column(t_history, "idx", "integer");

    public static class FValues {
	String	v_sid; // student SID
	String	v_date; // the latest date of entering the grade(対象の学年に在籍した最後の日付)
	int	v_year; // grade
    }
    /**
     * Results are sorted by date, then sidx, then idx, so one student's rows come out in order
     * even when dates are the same.
     */
    public static ArrayList<FValues> select(PgRDB.Cluster<RDB> rdb, PgRDB.Where where)
	throws SQLException {
	List<List<String>> l_histories = rdb.select
	    (new PgRDB.Fields(H_sid, H_date, H_year),
	     new PgRDB.From(t_history), where,
	     new PgRDB.OrderBy(H_date, H_idx, H_idx0) );
	ArrayList<FValues> list = new ArrayList<FValues>();
	for(List<String> hi : l_histories){
	    // Rows without exactly three columns are skipped.
	    if(hi.size()!=3) continue;
	    FValues values = new FValues();
	    int fn = 0;
	    values.v_sid = hi.get(fn++);
	    values.v_date = hi.get(fn++);
	    // The grade text is converted with TextUtility.textToInteger.
	    values.v_year = TextUtility.textToInteger(hi.get(fn++));
	    list.add(values);
	}
	return list;
    }
}
