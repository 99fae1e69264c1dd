/*
 * Looks up subject records in table t_sa_subject through a PgRDB cluster: all subject ids in code
 * order, and the credit or display name for one id. The credit and name lookups keep per-id
 * results in synchronized maps, so each id is queried at most once per map entry. Lookup failures
 * are cached too, as 0 or an empty string. The UReference overloads convert to UTLFId first and
 * return 0.0 or "" when conversion fails.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.sa.Subject;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UReference;

class SASubject extends LRep.UTLFIdHandlerTemplate_Local {
	
	static final String PATH = "SA/subject";
	static final int DIRP_length = 2;

	SASubject() {
		super(Subject.idHandler,PATH,DIRP_length,false);
	}
	
	static PgRDB.Table t_subject = new PgRDB.Table("t_sa_subject").as("s");
	static PgRDB.Column C_subject_id = new PgRDB.Column(t_subject,"id");
	static PgRDB.Column C_code = new PgRDB.Column(t_subject,"code");
	static PgRDB.Column C_name_ja = new PgRDB.Column(t_subject,"name_ja");
	static PgRDB.Column C_name_en = new PgRDB.Column(t_subject,"name_en");
	static PgRDB.Column C_credit = new PgRDB.Column(t_subject,"credit");
	static PgRDB.Column C_begin = new PgRDB.Column(t_subject,"year_bgn");
	static PgRDB.Column C_end = new PgRDB.Column(t_subject,"year_end");

	static List<UTLFId> retrieveSubjectIDList(PgRDB.Cluster<RDB> rdb) {
		List<UTLFId> list = new ArrayList<>();
		try {
			// Ids come back sorted by subject code; on a database or id-parse error the error is
			// printed, and ids already added are still returned.
			for (String id: rdb.select1(new PgRDB.Fields(C_subject_id),new PgRDB.From(t_subject),new PgRDB.OrderBy(C_code))) {
				list.add(new UTLFId(id));
			}
		} catch(UTLFException|SQLException ex) {
			System.err.println(ex);
		}
		return list;
	}
	
	public static String getCode(UTLFId id) {
		return Subject.idHandler.getLocalId(id,1);
	}

	static Map<UTLFId,Double> m_id2credit = Collections.synchronizedMap(new HashMap<>());
	static double getCreditByID(PgRDB.Cluster<RDB> rdb,UTLFId id) throws SQLException {
		// A cached entry is returned without a query, including a 0 stored after an earlier failed
		// lookup.
		if (m_id2credit.containsKey(id)) return m_id2credit.get(id);
		List<String> l_credit = rdb.select1(new PgRDB.Fields(C_credit),new PgRDB.From(t_subject),new PgRDB.Where(C_subject_id.eq(id.toString())));
		double credit = 0;
		// Both zero rows and more than one row leave the credit at 0, and that 0 is cached, so
		// later calls do not retry.
		if (l_credit.size() == 0) {
			System.err.println("ERROR: Subject.getCreditByID: no credit was found : " + id);
		} else if (l_credit.size() == 1) {
			credit = TextUtility.textToReal(l_credit.get(0));
		} else {
			System.err.println("ERROR: Subject.getCreditByID: multiple credits were found : " + id);
		}
		m_id2credit.put(id,credit);
		return credit;
	}
	static double getCreditByID(PgRDB.Cluster<RDB> rdb,UReference id) throws SQLException {
		try {
			return getCreditByID(rdb,id.toUTLFId());
		} catch (UTLFException ex) {
			System.err.println(ex);
			return 0.0;
		}
	}

	static Map<UTLFId,String> m_id2name = Collections.synchronizedMap(new HashMap<>());
	static String getNameByID(PgRDB.Cluster<RDB> rdb,UTLFId id) throws SQLException {
		if (m_id2name.containsKey(id)) return m_id2name.get(id);
		// For each row the Japanese name is tried first and the English one is used only when it
		// is not valid. For example, a row ("", "Math") yields "Math". The first row giving a
		// valid name stops the loop.
		List<List<String>> l_names = rdb.select(new PgRDB.Fields(C_name_ja,C_name_en),new PgRDB.From(t_subject),new PgRDB.Where(C_subject_id.eq(id.toString())));
		String name = "";
		for (List<String> ln: l_names) {
			name = ln.get(0);
			if (!TextUtility.textIsValid(name)) name = ln.get(1);
			if (TextUtility.textIsValid(name)) break;
		}
		// When no row gave a valid name, the last candidate is replaced by "" before caching.
		if (!TextUtility.textIsValid(name)) name = "";
		m_id2name.put(id,name);
		return name;
	}
	static String getNameByID(PgRDB.Cluster<RDB> rdb,UReference id) throws SQLException {
		try {
			return getNameByID(rdb,id.toUTLFId());
		} catch (UTLFException ex) {
			System.err.println(ex);
			return "";
		}
	}

}
