/*
 * Records student ID changes from the StudentChange table so that an old ID can be resolved to its
 * newest successor or to every linked ID. makeSIDMap fills two static maps shared by all
 * instances, and must run before getLatest or getGroup can find any links. sidMap keeps one
 * old-to-new link per old ID. sidMap2 keeps links in both directions, so walking it yields the
 * whole connected set of IDs.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UReference;

public class SID {

	private static Map<UReference, UReference> sidMap = new HashMap<>();
	private static Map<UReference, Set<UReference>> sidMap2 = new HashMap<>();

	private static void addSIDGroup(UReference s1, UReference s2) {
		Set<UReference> set = sidMap2.get(s1);
		if (set == null)
			set = new HashSet<>();
		// A link that is already present is not added again, which keeps each adjacency set free
		// of duplicates.
		if (set.contains(s2))
			return;
		set.add(s2);
		sidMap2.put(s1, set);
	}

	private static void getGroup(Set<UReference> set, UReference ur) {
		Set<UReference> s = sidMap2.get(ur);
		if (s == null)
			return;
		for (UReference r: s) {
			// Visited IDs are skipped; otherwise the two-way links would make the recursion bounce
			// back and forth forever.
			if (set.contains(r))
				continue;
			set.add(r);
			getGroup(set, r);
		}
	}

	private static UReference getLatest(UReference ur, int recurses) {
		// The counter is decremented before the test, so a call with 16 follows at most 15 links.
		// A call with 1 returns its argument at once. The limit also ends any cycle of changes.
		if (--recurses <= 0)
			return ur;
		UReference r = sidMap.get(ur);
		if (r == null)
			return ur;
		return getLatest(r, recurses);
	}

	static void makeSIDMap(PgRDB.Cluster<RDB> rdb) throws SQLException, UTLFException {
		// The query keeps rows where either side is non-empty, but the check below skips any row
		// unless both IDs are valid and different.
		for (List<String> res: rdb.select(new PgRDB.Fields(StudentChange.C_o_sid, StudentChange.C_n_sid), new PgRDB.From(StudentChange.t_change), new PgRDB.Where(PgRDB.Logic.OR, StudentChange.C_o_sid.neq(""), StudentChange.C_n_sid.neq("")))) {
			String o = res.get(0);
			String n = res.get(1);
			if ((!TextUtility.textIsValid(o))||(!TextUtility.textIsValid(n)))
				continue;
			if (o.equals(n))
				continue;
			UReference uro = new UReference(o);
			UReference urn = new UReference(n);
			addSIDGroup(uro, urn);
			addSIDGroup(urn, uro);
			// If one old ID appears in several rows, the last row read sets its successor.
			sidMap.put(uro, urn);
		}
	}

	//
	// instance
	//

	private UReference sid;

	SID(UReference ur) {
		sid = ur;
	}

	String getID() {
		return LRep.referenceToID(sid);
	}

	UReference getLatest() {
		return getLatest(sid,16);
	}

	Set<UReference> getGroup() {
		Set<UReference> set = new HashSet<>();
		// The starting ID is always part of the result, even when it has no recorded change.
		set.add(sid);
		getGroup(set, sid);
		return set;
	}

}
