/*
 * Reads records of student SID changes from the t_student_change table and follows the links
 * between old and new SIDs to find a student's other SIDs, the earliest one and the latest one.
 * prepareEquivalentSID can load every link into two static maps first. When those maps are null,
 * either because they were never prepared or because loading failed, each lookup queries the table
 * instead. The file also has checks that classify a change by its kind label and a select that
 * turns change rows into FValues records.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

class StudentChange extends LRep.UTLFIdHandlerTemplate_Local {
    static final String PATH = "SA/change";
    static final int    DIRP_length = 0;

    StudentChange(){
	super(jp.ac.tokushima_u.db.logistics.SA.idHandler_StudentChange, PATH, DIRP_length, false);
    }

    /**
     * Table and column handles for t_student_change under the alias "c", used by the queries
     * below.
     */
    static PgRDB.Table	t_change = new PgRDB.Table("t_student_change").as("c");
    static PgRDB.Column	C_sid = new PgRDB.Column(t_change, "sid");
    static PgRDB.Column	C_o_sid = new PgRDB.Column(t_change, "o_sid");
    static PgRDB.Column	C_n_sid = new PgRDB.Column(t_change, "n_sid");
    static PgRDB.Column	C_kind = new PgRDB.Column(t_change, "kind");
    static PgRDB.Column	C_code = new PgRDB.Column(t_change, "student_code");
    static PgRDB.Column	C_begin = new PgRDB.Column(t_change, "chg_bgn");
    static PgRDB.Column	C_end = new PgRDB.Column(t_change, "chg_end");
    static PgRDB.Column	C_o_div2 = new PgRDB.Column(t_change, "o_div2");
    static PgRDB.Column	C_o_div = new PgRDB.Column(t_change, "o_div");
    static PgRDB.Column	C_o_dept = new PgRDB.Column(t_change, "o_dept");//department
    static PgRDB.Column	C_o_faculty = new PgRDB.Column(t_change, "o_faculty");//faculty
    static PgRDB.Column	C_n_div2 = new PgRDB.Column(t_change, "n_div2");
    static PgRDB.Column	C_n_div = new PgRDB.Column(t_change, "n_div");
    static PgRDB.Column	C_n_dept = new PgRDB.Column(t_change, "n_dept");//department
    static PgRDB.Column	C_n_faculty = new PgRDB.Column(t_change, "n_faculty");//faculty

    private static PgRDB.Table		t_change2 = new PgRDB.Table("change").as("c2");
    static PgRDB.Column	C2_sid = new PgRDB.Column(t_change2, "sid");
    static PgRDB.Column	C2_o_sid = new PgRDB.Column(t_change2, "o_sid");
    static PgRDB.Column	C2_n_sid = new PgRDB.Column(t_change2, "n_sid");
    static PgRDB.Column	C2_kind = new PgRDB.Column(t_change2, "kind");
    static PgRDB.Column	C2_code = new PgRDB.Column(t_change2, "student_code");
    static PgRDB.Column	C2_begin = new PgRDB.Column(t_change2, "chg_bgn");
    static PgRDB.Column	C2_end = new PgRDB.Column(t_change2, "chg_end");
    static PgRDB.Column	C2_o_div2 = new PgRDB.Column(t_change2, "o_div2");
    static PgRDB.Column	C2_o_div = new PgRDB.Column(t_change2, "o_div");
    static PgRDB.Column	C2_o_dept = new PgRDB.Column(t_change2, "o_dept");//department
    static PgRDB.Column	C2_o_faculty = new PgRDB.Column(t_change2, "o_faculty");//faculty
    static PgRDB.Column	C2_n_div2 = new PgRDB.Column(t_change2, "n_div2");
    static PgRDB.Column	C2_n_div = new PgRDB.Column(t_change2, "n_div");
    static PgRDB.Column	C2_n_dept = new PgRDB.Column(t_change2, "n_dept");//department
    static PgRDB.Column	C2_n_faculty = new PgRDB.Column(t_change2, "n_faculty");//faculty

    /**
     * Maps from an old SID to its new SIDs and back. They are null until prepareEquivalentSID
     * succeeds and are shared by all lookups in the class.
     */
    private static HashMap<UTLFId, Set<UTLFId>> m_equiv_o2n = null;
    private static HashMap<UTLFId, Set<UTLFId>> m_equiv_n2o = null;
    public static void prepareEquivalentSID(PgRDB.Cluster<RDB> rdb){
	m_equiv_o2n = new HashMap<UTLFId, Set<UTLFId>>();
	m_equiv_n2o = new HashMap<UTLFId, Set<UTLFId>>();
	try {
	    // Only rows where both SIDs are non-empty are loaded, so each map entry is a real link.
	    for(List<String> res : rdb.select(new PgRDB.Fields(C_o_sid, C_n_sid),
					      new PgRDB.From(t_change),
					      new PgRDB.Where(C_o_sid.neq(""),
							      C_n_sid.neq("")))){
		UTLFId o = new UTLFId(res.get(0));
		UTLFId n = new UTLFId(res.get(1));
		// A row linking an SID to itself is skipped, so no SID maps to itself.
		if(o.equals(n)) continue;
		Set<UTLFId> sets;
		sets = m_equiv_o2n.get(o);
		if(sets==null) m_equiv_o2n.put(o, sets = new HashSet<UTLFId>());
		sets.add(n);
		sets = m_equiv_n2o.get(n);
		if(sets==null) m_equiv_n2o.put(n, sets = new HashSet<UTLFId>());
		sets.add(o);
	    }
	} catch (UTLFException |SQLException ex){
	    System.err.println(ex);
	    // Partial maps would hide links, so the lookups go back to querying the table.
	    m_equiv_o2n = null;
	    m_equiv_n2o = null;
	}
    }
    /**
     * Depth-first walk of links in both directions; sets is both the result and the visited set.
     * Adding sid before recursing is what stops cycles. Example: rows A→B and B→C, starting at C,
     * give B, then A, so the result is {A, B, C}.
     */
    public static void getEquivalentSID(PgRDB.Cluster<RDB> rdb, Set<UTLFId> sets, UTLFId sid)
	throws UTLFException, SQLException {
	sets.add(sid);
	// Both maps are required here. If either is null, the walk falls back to querying the table.
	if(m_equiv_n2o!=null && m_equiv_o2n!=null){
	    Set<UTLFId> set = new HashSet<UTLFId>();
	    Set<UTLFId> s;
	    if( (s = m_equiv_o2n.get(sid))!=null ) set.addAll(s);
	    if( (s = m_equiv_n2o.get(sid))!=null ) set.addAll(s);
	    for(UTLFId id : set){
		if(!sets.contains(id)) getEquivalentSID(rdb, sets, id);
	    }
	    return;
	}
	// Without maps, there is one query per visited SID, matching rows where it is either the old
	// or the new SID.
	for(List<String> res : rdb.select(new PgRDB.Fields(C_o_sid, C_n_sid),
				      new PgRDB.From(t_change),
				      new PgRDB.Where(PgRDB.Logic.OR,
						      C_o_sid.eq(sid.toString()),
						      C_n_sid.eq(sid.toString())))){
	    String o = res.get(0);
	    String n = res.get(1);
	    for(String id : new String[]{o, n}){
		// Empty column values are ignored rather than turned into ids.
		if(TextUtility.textIsValid(id)){
		    UTLFId ur = new UTLFId(id);
		    if(!sets.contains(ur)) getEquivalentSID(rdb, sets, ur);
		}
	    }
	}
    }
    /**
     * Returns a new set that always includes sid itself, even when sid has no links.
     */
    public static Set<UTLFId> getEquivalentSID(PgRDB.Cluster<RDB> rdb, UTLFId sid)
	throws UTLFException, SQLException {
	Set<UTLFId> sets = new HashSet<UTLFId>();
	getEquivalentSID(rdb, sets, sid);
	return sets;
    }
    public static UTLFId getEarliestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid)
	throws UTLFException, SQLException {
	return getEarliestSID(rdb, sid, new HashSet<UTLFId>());
    }
    /**
     * Follows new-to-old links back to an SID that has no older link; seen guards the walk across
     * recursive calls.
     */
    private static UTLFId getEarliestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid, Set<UTLFId> seen)
	throws UTLFException, SQLException {
	// An SID met again closes a loop of links and ends the walk there.
	if(!seen.add(sid)) return sid;
	if(m_equiv_n2o!=null){
	    Set<UTLFId> sets = m_equiv_n2o.get(sid);
	    if(sets!=null){
		// Only the first element the HashSet iterator gives is followed, so when an SID has
		// several older SIDs the one picked depends on set order.
		for(UTLFId id : sets){
		    return getEarliestSID(rdb, id, seen);
		}
	    }
	    return sid;
	}
	// In query mode, the first row with a non-empty old SID that differs from sid decides the
	// step.
	for(String res : rdb.select1(new PgRDB.Fields(C_o_sid),
					new PgRDB.From(t_change),
					new PgRDB.Where(C_n_sid.eq(sid.toString())))){
	    if(!TextUtility.textIsValid(res)) continue;
	    UTLFId id = new UTLFId(res);
	    if(!id.equals(sid)){
		return getEarliestSID(rdb, id, seen);
	    }
	}
	return sid;
    }
    public static UTLFId getLatestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid)
	throws UTLFException, SQLException {
	return getLatestSID(rdb, sid, new HashSet<UTLFId>());
    }
    /**
     * Mirrors getEarliestSID, following old-to-new links forward instead.
     */
    private static UTLFId getLatestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid, Set<UTLFId> seen)
	throws UTLFException, SQLException {
	// An SID met again closes a loop of links and ends the walk there.
	if(!seen.add(sid)) return sid;
	if(m_equiv_o2n!=null){
	    Set<UTLFId> sets = m_equiv_o2n.get(sid);
	    if(sets!=null){
		for(UTLFId id : sets){
		    return getLatestSID(rdb, id, seen);
		}
	    }
	    return sid;
	}
	for(String res : rdb.select1(new PgRDB.Fields(C_n_sid),
					new PgRDB.From(t_change),
					new PgRDB.Where(C_o_sid.eq(sid.toString())))){
	    if(!TextUtility.textIsValid(res)) continue;
	    UTLFId id = new UTLFId(res);
	    if(!id.equals(sid)){
		return getLatestSID(rdb, id, seen);
	    }
	}
	return sid;
    }
    /**
     * True when sid has no older SID to move to, or when it is part of a loop.
     */
    public static boolean isEarliestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid)
	throws UTLFException, SQLException {
	return sid.equals(getEarliestSID(rdb, sid));
    }
    public static boolean isLatestSID(PgRDB.Cluster<RDB> rdb, UTLFId sid)
	throws UTLFException, SQLException {
	return sid.equals(getLatestSID(rdb, sid));
    }

    /**
     * Each of these kind tests matches exactly two fixed labels. kind must be non-null, or equals
     * throws.
     */
    public static boolean kindIsTransFaculty(String kind){
	return kind.equals("転学部")||kind.equals("転研究科");
    }
    public static boolean kindIsTransDepartment(String kind){
	return kind.equals("転学科")||kind.equals("転専攻");
    }
    public static boolean kindIsTransDivision(String kind){
	return kind.equals("転コース")||kind.equals("転専修");
    }
    /**
     * Always false, so FValues.kindIsTransDivision2 depends only on comparing the old and new
     * division2.
     */
    public static boolean kindIsTransDivision2(String kind){
	return false;
    }

    /**
     * Lower bound for isReliable, compared as a string.
     */
    private static String	ReliableDateFrom = "2008-04-00";

    public static class FValues {
	String	v_sid; // universal SID of the student having changed SID
	String	v_o_sid; // old SID
	String	v_n_sid; // new SID
	String	v_begin; // beginning date
	String	v_end;   // ending date
	String	v_kind;  // kind of SID change/student affiliation change
	String	v_o_faculty; // old faculty ID
	String	v_n_faculty; // new faculty ID
	String	v_o_department; // old department ID
	String	v_n_department; // new department ID
	String	v_o_division; // old division ID
	String	v_n_division; // new division ID
	String	v_o_division2; // old division2 ID
	String	v_n_division2; // new division2 ID

	/**
	 * Plain string comparison, which orders values the same way as dates only when v_begin uses
	 * the same year-month-day layout; a value equal to the bound counts as reliable.
	 */
	public boolean isReliable(){
	    return v_begin.compareTo(ReliableDateFrom)>=0;
	}
	/**
	 * True if the kind label says so or the old and new IDs differ. v_kind and v_o_faculty must be
	 * non-null.
	 */
	public boolean kindIsTransFaculty(){
	    return StudentChange.kindIsTransFaculty(v_kind)||!v_o_faculty.equals(v_n_faculty);
	}
	public boolean kindIsTransDepartment(){
	    return StudentChange.kindIsTransDepartment(v_kind)||!v_o_department.equals(v_n_department);
	}
	public boolean kindIsTransDivision(){
	    return StudentChange.kindIsTransDivision(v_kind)||!v_o_division.equals(v_n_division);
	}
	public boolean kindIsTransDivision2(){
	    return StudentChange.kindIsTransDivision2(v_kind)||!v_o_division2.equals(v_n_division2);
	}
    }
    /**
     * The where and order arguments go straight into the query; field positions in the row follow
     * the Fields list.
     */
    public static ArrayList<FValues> select(PgRDB.Cluster<RDB> rdb, PgRDB.Where where, PgRDB.OrderBy order)
	throws SQLException {
	List<List<String>> l_changes = rdb.select
	    (new PgRDB.Fields(C_sid, C_o_sid, C_n_sid, C_begin, C_end, C_kind,
			      C_o_faculty, C_n_faculty, C_o_dept, C_n_dept,
			      C_o_div, C_n_div, C_o_div2, C_n_div2),
	     new PgRDB.From(t_change), where, order );
	ArrayList<FValues> list = new ArrayList<FValues>();
	for(List<String> ch : l_changes){
	    // Rows that do not have all 14 columns are dropped rather than partly filled.
	    if(ch.size()!=14) continue;
	    FValues values = new FValues();
	    int fn = 0;
	    // fn advances once per field, so these assignments must stay in the same order as the
	    // Fields list.
	    values.v_sid = ch.get(fn++);
	    values.v_o_sid = ch.get(fn++);
	    values.v_n_sid = ch.get(fn++);
	    values.v_begin = ch.get(fn++);
	    values.v_end = ch.get(fn++);
	    values.v_kind = ch.get(fn++);
	    values.v_o_faculty = ch.get(fn++);
	    values.v_n_faculty = ch.get(fn++);
	    values.v_o_department = ch.get(fn++);
	    values.v_n_department = ch.get(fn++);
	    values.v_o_division = ch.get(fn++);
	    values.v_n_division = ch.get(fn++);
	    values.v_o_division2 = ch.get(fn++);
	    values.v_n_division2 = ch.get(fn++);
	    list.add(values);
	}
	return list;
    }
}
