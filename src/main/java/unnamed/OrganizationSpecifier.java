/*
 * Builds a tree of organization units from UDict configuration and turns each unit into student-ID
 * queries. The constructor reads a unit's name, ID, standard years and its
 * faculty/department/division filter lists, then recursively builds its buddies and children. The
 * list getters fall back to the nearest ancestor that has a list, and the query methods pass the
 * result into StudentState.getSetOfSIDs. Buddy results are merged into the unit's own result. The
 * tree is fixed once constructed; only userData and the per-instance name counter change
 * afterwards.
 */
package unnamed;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

class OrganizationSpecifier<T>
{
	OrganizationSpecifier<T> parent;
	String name;
	String uniqueID;
	T userData;

	T getUserData() {
		return userData;
	}

	void setUserData(T data) {
		this.userData = data;
	}

	/**
	 * Zero means not configured; getStandardYearsToGraduate then looks to ancestors and
	 * descendants.
	 */
	int stdYearsToGraduate = 0;
	List<String> l_faculties = null;
	List<String> l_departments = null;
	List<String> l_divisions = null;
	List<String> l_division2s = null;
	List<OrganizationSpecifier<T>> l_buddies = null;
	List<OrganizationSpecifier<T>> l_children = null;

	/**
	 * Each filter list is set to null when its path yields no entries, so the getters can tell
	 * "not set here" from a real list and inherit from the parent. Buddies are built with a null
	 * parent, so they never inherit this unit's filters. Children get this unit as parent. If
	 * StandardYears cannot be read as an integer, the error is printed and the value stays 0.
	 */
	@SuppressWarnings("unchecked")
	OrganizationSpecifier(OrganizationSpecifier<T> parent, UDict dict) {
		this.parent = parent;
		this.name = dict.getText(new UPath("Name"), "");
		this.uniqueID = dict.getText(new UPath("UniqueID"), "");
		try {
			this.stdYearsToGraduate = (int) dict.getInteger(new UPath("StandardYears"), 0L);
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		
		this.l_faculties = new ArrayList<String>();
		for (UString o : dict.getNodeObjectList(UString.class, new UPath("FACULTY"))) {
			this.l_faculties.add(o.getText());
		}
		if (this.l_faculties.isEmpty())
			this.l_faculties = null;
		this.l_departments = new ArrayList<String>();
		for (UString o : dict.getNodeObjectList(UString.class, new UPath("DEPARTMENT"))) {
			this.l_departments.add(o.getText());
		}
		if (this.l_departments.isEmpty())
			this.l_departments = null;
		this.l_divisions = new ArrayList<String>();
		for (UString o : dict.getNodeObjectList(UString.class, new UPath("DIVISION"))) {
			this.l_divisions.add(o.getText());
		}
		if (this.l_divisions.isEmpty())
			this.l_divisions = null;
		this.l_division2s = new ArrayList<String>();
		for (UString o : dict.getNodeObjectList(UString.class, new UPath("DIVISION2"))) {
			this.l_division2s.add(o.getText());
		}
		if (this.l_division2s.isEmpty())
			this.l_division2s = null;
		
		this.l_buddies = new ArrayList<OrganizationSpecifier<T>>();
		for (UDict cdict : dict.getObjectList(UDict.class, new UPath("Buddies"))) {
			this.l_buddies.add(new OrganizationSpecifier(null, cdict));
		}
		if (this.l_buddies.isEmpty())
			this.l_buddies = null;
		
		this.l_children = new ArrayList<OrganizationSpecifier<T>>();
		for (UDict cdict : dict.getObjectList(UDict.class, new UPath("Children"))) {
			this.l_children.add(new OrganizationSpecifier(this, cdict));
		}
		if (this.l_children.isEmpty())
			this.l_children = null;
	}

	/**
	 * A positive own value wins. Otherwise the result is the largest value among all ancestors
	 * and, recursively, all descendants. For example, a parent with 4, this unit with 0 and a
	 * child with 6 gives 6.
	 */
	int getStandardYearsToGraduate() {
		int years = stdYearsToGraduate;
		if (years > 0)
			return years;
		for (OrganizationSpecifier<T> ancestor = this.parent;
				ancestor != null;
				ancestor = ancestor.parent) {
			int y = ancestor.stdYearsToGraduate;
			if (y > years)
				years = y;
		}
		if (l_children != null) {
			for (OrganizationSpecifier<T> os : l_children) {
				int y = os.getStandardYearsToGraduate();
				if (y > years)
					years = y;
			}
		}
		return years;
	}

	/**
	 * Returns this unit's own list object, not a copy, so a caller that changes it changes the
	 * unit. Only the root of an unset chain returns a fresh empty list. The three getters below
	 * follow the same rule.
	 */
	List<String> getFaculties() {
		if (l_faculties == null) {
			if (parent != null)
				return parent.getFaculties();
			return new ArrayList<String>();
		} else {
			return l_faculties;
		}
	}

	List<String> getDepartments() {
		if (l_departments == null) {
			if (parent != null)
				return parent.getDepartments();
			return new ArrayList<String>();
		} else {
			return l_departments;
		}
	}

	List<String> getDivisions() {
		if (l_divisions == null) {
			if (parent != null)
				return parent.getDivisions();
			return new ArrayList<String>();
		} else {
			return l_divisions;
		}
	}

	List<String> getDivision2s() {
		if (l_division2s == null) {
			if (parent != null)
				return parent.getDivision2s();
			return new ArrayList<String>();
		} else {
			return l_division2s;
		}
	}

	/**
	 * Returns an empty list for a leaf, so callers can iterate without a null check.
	 */
	List<OrganizationSpecifier<T>> getChildren() {
		if (l_children == null) {
			return new ArrayList<OrganizationSpecifier<T>>();
		} else {
			return l_children;
		}
	}

	/**
	 * Prints the effective lists, including inherited ones, so a child repeats its parent's
	 * filters. Each level of children is indented by four more spaces.
	 */
	void print(String prefix, PrintStream ps) {
		ps.print(prefix + "Name: " + name);
		if (TextUtility.textIsValid(uniqueID)) {
			ps.print(" (" + uniqueID + ")");
		}
		ps.println();
		for (String s : getFaculties()) {
			ps.println(prefix + " Faculty: " + s);
		}
		for (String s : getDepartments()) {
			ps.println(prefix + " Department: " + s);
		}
		for (String s : getDivisions()) {
			ps.println(prefix + " Division: " + s);
		}
		for (String s : getDivision2s()) {
			ps.println(prefix + " Division2: " + s);
		}
		for (OrganizationSpecifier<T> child : getChildren()) {
			child.print(prefix + "    ", ps);
		}
	}
	
	/**
	 * Per-instance counter, so generated suffixes are numbered separately for each unit.
	 */
	private AtomicInteger graph_index = new AtomicInteger(0);

	/**
	 * An empty or invalid postfix is replaced by the next counter value, giving prefix-ID-1, then
	 * prefix-ID-2, and so on.
	 */
	String makeUniqueName(String prefix, String postfix)
	{
		if (!TextUtility.textIsValid(postfix))
			postfix = "" + graph_index.incrementAndGet();
		return prefix + "-" + this.uniqueID + "-" + postfix;
	}
	
	Set<UTLFId> getSetOfStudents(PgRDB.Cluster<RDB> rdb, int year) {
		// period from April of the given year to March of the next year
		UDate from = new UDate(year, 4, 0);
		UDate to = new UDate(year+1, 3, 99);
		// Selects states whose begin..end period overlaps the year window. Unlike the mode-based
		// overloads, this one adds no C_regular filter and does not merge buddies.
		return StudentState.getSetOfSIDs(rdb,
				(new PgRDB.Where(StudentState.C_begin.leq(to.getText()),
						StudentState.C_end.geq(from.getText()))),
				getFaculties(), getDepartments(),
				getDivisions(), getDivision2s(), true);
	}

	boolean studentExists(PgRDB.Cluster<RDB> rdb, int year) {
		return !getSetOfStudents(rdb, year).isEmpty();
	}

	/**
	 * The mode picks which date must fall in the April..March window: entry date for ENTER, leave
	 * date for LEAVE, and leave date with a graduation leave type for GRAD. Any other mode uses
	 * period overlap.
	 */
	Set<UTLFId> getSetOfStudents(PgRDB.Cluster<RDB> rdb, SA.ClassifyMode mode, int year) {
		UDate from = new UDate(year, 4, 0);
		UDate to = new UDate(year+1, 3, 99);
		PgRDB.Where where = null;
		switch (mode) {
		case ENTER:
			where = (new PgRDB.Where(StudentState.C_enter.leq(to.getText()),
					StudentState.C_enter.geq(from.getText())));
			break;
		case LEAVE:
			where = (new PgRDB.Where(StudentState.C_leave.leq(to.getText()),
					StudentState.C_leave.geq(from.getText())));
			break;
		case GRAD:
			where = (new PgRDB.Where(StudentState.C_leave.leq(to.getText()),
					StudentState.C_leave.geq(from.getText()),
					StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)));
			break;
		default:
			where = (new PgRDB.Where(StudentState.C_begin.leq(to.getText()),
					StudentState.C_end.geq(from.getText())));
			break;
		}
		where.append(StudentState.C_regular.eq("正規学生"));
		Set<UTLFId> set = StudentState.getSetOfSIDs(rdb, where,
				getFaculties(), getDepartments(),
				getDivisions(), getDivision2s(), true);
		// Each buddy runs the same query against its own lists, and the IDs are added to the set
		// returned by getSetOfSIDs. That set must therefore accept addAll.
		if (l_buddies != null) {
			for (OrganizationSpecifier<T> os : l_buddies) {
				set.addAll(os.getSetOfStudents(rdb, mode, year));
			}
		}
		return set;
	}

	boolean studentExists(PgRDB.Cluster<RDB> rdb, SA.ClassifyMode mode, int year) {
		return !getSetOfStudents(rdb, mode, year).isEmpty();
	}

	/**
	 * Restricts the mode query to a point in time. A null s_adm skips the entry-type filter.
	 */
	Set<UTLFId> getSetOfStudentsAt(PgRDB.Cluster<RDB> rdb, SA.ClassifyMode mode, int year, Set<String> s_adm, UDate date, int yth) {
		UDate from = new UDate(year, 4, 0);
		UDate to = new UDate(year+1, 3, 99);
		PgRDB.Where where = null;
		switch (mode) {
		case ENTER:
			where = (new PgRDB.Where(StudentState.C_enter.leq(to.getText()),
					StudentState.C_enter.geq(from.getText())));
			break;
		case LEAVE:
			where = (new PgRDB.Where(StudentState.C_leave.leq(to.getText()),
					StudentState.C_leave.geq(from.getText())));
			break;
		case GRAD:
			where = (new PgRDB.Where(StudentState.C_leave.leq(to.getText()),
					StudentState.C_leave.geq(from.getText()),
					StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)));
			break;
		default:
			where = (new PgRDB.Where(StudentState.C_begin.leq(to.getText()),
					StudentState.C_end.geq(from.getText())));
			break;
		}
		where.append(StudentState.C_regular.eq("正規学生"));
		if (s_adm != null) {
			where.append(StudentState.C_enter_type.in(s_adm));
		}
		// yth greater than 0 selects students enrolled on date in that year of study. yth equal to
		// 0 selects students who graduated by date. A negative yth selects students who left by
		// date with a leave type counted as a real leave but not as graduation.
		if (yth > 0) {
			where
			.append(StudentState.C_begin.leq(date.getText()))
			.append(StudentState.C_end.geq(date.getText()))
			.append(StudentState.C_year.eq(yth));
		} else if (yth == 0) {
			where
			.append(StudentState.C_leave.leq(date.getText()))
			.append(StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation));
		} else {
			where
			.append(StudentState.C_leave.leq(date.getText()))
			.append(StudentState.C_leave_type.in(StudentBook.s_LeaveType_reallyLeave))
			.append(StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation).negate());
		}
		Set<UTLFId> set = StudentState.getSetOfSIDs(rdb, where,
				getFaculties(), getDepartments(),
				getDivisions(), getDivision2s(), true);
		if (l_buddies != null) {
			for (OrganizationSpecifier<T> os : l_buddies) {
				set.addAll(os.getSetOfStudentsAt(rdb, mode, year, s_adm, date, yth));
			}
		}
		return set;
	}
	
	/**
	 * Counts after the buddy merge, so an ID found by both a unit and its buddy is counted once.
	 */
	int getNumberOfStudentsAt(PgRDB.Cluster<RDB> rdb, SA.ClassifyMode mode, int year, Set<String> s_adm, UDate date, int yth) {
		return getSetOfStudentsAt(rdb, mode, year, s_adm, date, yth).size();
	}
	
	/**
	 * Skips the year and mode logic entirely. A null condition leaves only the C_regular filter
	 * and the optional entry-type filter.
	 */
	Set<UTLFId> getSetOfStudentsAt(PgRDB.Cluster<RDB> rdb, Set<String> s_adm, PgRDB.Condition condition, boolean expand) {
		PgRDB.Where where = (new PgRDB.Where(StudentState.C_regular.eq("正規学生")));
		if (condition != null) {
			where.append(condition);
		}
		if (s_adm != null) {
			where.append(StudentState.C_enter_type.in(s_adm));
		}
		Set<UTLFId> set = StudentState.getSetOfSIDs(rdb, where,
				getFaculties(), getDepartments(),
				getDivisions(), getDivision2s(), true);
		if (l_buddies != null) {
			for (OrganizationSpecifier<T> os : l_buddies) {
				set.addAll(os.getSetOfStudentsAt(rdb, s_adm, condition, expand));
			}
		}
		return set;
	}
		
}
