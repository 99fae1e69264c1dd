package unnamed;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;

class StudentResultStat
		extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
	UTLFResolver resolver;
	Logistics.EqIdRetriever eqIdRetriever;

	int year_from;
	int year_to;

	UDict subjectDict;
	UDict subjectGeneralDict;
	Set<UTLFId> s_general_subjects;
	String subTitle;

	Set<UTLFId> s_graduate_school_students;
	Set<UTLFId> s_student_contributors;
	Set<UTLFId> s_student_1st_contributors;

	/**
	 * ENTER is the default until it is reassigned.
	 */
	SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;

	/**
	 * Keeps only students whose admission_kind is in s_admissionKinds_enterTo1stYear; the set is
	 * read on each test, not when the filter is built.
	 */
	class SF_EnterToFirstYear implements Predicate<OneStudentResults> {
		@Override
		public boolean test(OneStudentResults student) {
			return s_admissionKinds_enterTo1stYear.contains(student.admission_kind);
		}
	}

	class SF_All implements Predicate<OneStudentResults> {
		@Override
		public boolean test(OneStudentResults student) {
			return true;
		}
	}

	/**
	 * Non-static because it reads s_general_subjects from the enclosing instance at test time, so
	 * assigning that set after construction still takes effect.
	 */
	class RF_IsGeneral implements Predicate<ResultOne> {
		@Override
		public boolean test(ResultOne r) {
			// Without a list of general subjects every subject counts as general
			return s_general_subjects != null ? s_general_subjects.contains(r.subject) : true;
		}
	}

	/**
	 * The operator string is fixed at construction; "=" and "==" are treated the same.
	 */
	static class RF_Yearth implements Predicate<ResultOne> {
		String mode;
		int yearth;

		RF_Yearth(String m, int y) {
			mode = m;
			yearth = y;
		}

		@Override
		public boolean test(ResultOne r) {
			// A null mode throws NullPointerException here, because switch on a String calls
			// hashCode.
			switch (mode) {
			case ">":
				return r.yearth > yearth;
			case ">=":
				return r.yearth >= yearth;
			case "<":
				return r.yearth < yearth;
			case "<=":
				return r.yearth <= yearth;
			case "!=":
				return r.yearth != yearth;
			case "=":
			case "==":
				return r.yearth == yearth;
			// An unrecognized operator only logs and rejects every result, so a mistyped mode
			// quietly leaves a view empty.
			default: {
				System.err.println("RF_Yearth: Unknown op: " + mode);
				return false;
			}
			}
		}
	}

	static class RF_Yth implements Predicate<ResultOne> {
		String mode;
		int yth;

		RF_Yth(String m, int y) {
			mode = m;
			yth = y;
		}

		@Override
		public boolean test(ResultOne r) {
			switch (mode) {
			case ">":
				return r.yth > yth;
			case ">=":
				return r.yth >= yth;
			case "<":
				return r.yth < yth;
			case "<=":
				return r.yth <= yth;
			case "!=":
				return r.yth != yth;
			case "=":
			case "==":
				return r.yth == yth;
			// As in RF_Yearth, an unknown operator logs and rejects every result rather than
			// failing.
			default: {
				System.err.println("RF_Yth: Unknown op: " + mode);
				return false;
			}
			}
		}
	}

	static class RF_All implements Predicate<ResultOne> {
		@Override
		public boolean test(ResultOne r) {
			return true;
		}
	}

	/**
	 * Labels only every tenth bin and leaves the others blank, giving 5 × 10 + 1 = 51 names.
	 */
	static String GPHistogram_Name[] = {
			"0.0", "", "", "", "", "", "", "", "", "",
			"1.0", "", "", "", "", "", "", "", "", "",
			"2.0", "", "", "", "", "", "", "", "", "",
			"3.0", "", "", "", "", "", "", "", "", "",
			"4.0", "", "", "", "", "", "", "", "", "",
			"≦5.0"
	};
	/**
	 * Derived from the name table, so it is 51 and follows any change to that table.
	 */
	static int GPHistogram_Num = GPHistogram_Name.length;
	static double RESOLUTION = 0.333333333333333333;

	private int YEARTHs = 7;

	/**
	 * Wrapped so concurrent puts and gets are serialized; iterating over it still needs a
	 * synchronized block on the map itself.
	 */
	Map<UTLFId, OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());

	/**
	 * The distribution columns here run from 0.0 to 4.8 plus ≦5.0, which is 50 cells.
	 */
	HeaderCell[] headerCells = new HeaderCell[] {
			new HeaderCell("年度"),
			new HeaderCell("学年"),
			new HeaderCell("学生数"), new HeaderCell("履修数"), new HeaderCell("科目数"),
			new HeaderCell("合格"), new HeaderCell("不合格"), new HeaderCell("合格率"),
			new HeaderCell("単位数"),
			new HeaderCell("標準GPA", "μ"), new HeaderCell("標準GPA", "σ"), new HeaderCell("標準GPA", "med"),
			new HeaderCell("旧GPA", "μ"), new HeaderCell("旧GPA", "σ"), new HeaderCell("旧GPA", "med"),
			new HeaderCell("単位数(合)", "合計"), new HeaderCell("単位数(合)", "μ"), new HeaderCell("単位数(合)", "med"),
			new HeaderCell("標準GPA(合)", "μ"), new HeaderCell("標準GPA(合)", "σ"), new HeaderCell("標準GPA(合)", "med"),
			new HeaderCell("旧GPA(合)", "μ"), new HeaderCell("旧GPA(合)", "σ"), new HeaderCell("旧GPA(合)", "med"),

			new HeaderCell("旧GPA分布", "0.0"), new HeaderCell("旧GPA分布", "0.1"),
			new HeaderCell("旧GPA分布", "0.2"), new HeaderCell("旧GPA分布", "0.3"),
			new HeaderCell("旧GPA分布", "0.4"), new HeaderCell("旧GPA分布", "0.5"),
			new HeaderCell("旧GPA分布", "0.6"), new HeaderCell("旧GPA分布", "0.7"),
			new HeaderCell("旧GPA分布", "0.8"), new HeaderCell("旧GPA分布", "0.9"),
			new HeaderCell("旧GPA分布", "1.0"), new HeaderCell("旧GPA分布", "1.1"),
			new HeaderCell("旧GPA分布", "1.2"), new HeaderCell("旧GPA分布", "1.3"),
			new HeaderCell("旧GPA分布", "1.4"), new HeaderCell("旧GPA分布", "1.5"),
			new HeaderCell("旧GPA分布", "1.6"), new HeaderCell("旧GPA分布", "1.7"),
			new HeaderCell("旧GPA分布", "1.8"), new HeaderCell("旧GPA分布", "1.9"),
			new HeaderCell("旧GPA分布", "2.0"), new HeaderCell("旧GPA分布", "2.1"),
			new HeaderCell("旧GPA分布", "2.2"), new HeaderCell("旧GPA分布", "2.3"),
			new HeaderCell("旧GPA分布", "2.4"), new HeaderCell("旧GPA分布", "2.5"),
			new HeaderCell("旧GPA分布", "2.6"), new HeaderCell("旧GPA分布", "2.7"),
			new HeaderCell("旧GPA分布", "2.8"), new HeaderCell("旧GPA分布", "2.9"),
			new HeaderCell("旧GPA分布", "3.0"), new HeaderCell("旧GPA分布", "3.1"),
			new HeaderCell("旧GPA分布", "3.2"), new HeaderCell("旧GPA分布", "3.3"),
			new HeaderCell("旧GPA分布", "3.4"), new HeaderCell("旧GPA分布", "3.5"),
			new HeaderCell("旧GPA分布", "3.6"), new HeaderCell("旧GPA分布", "3.7"),
			new HeaderCell("旧GPA分布", "3.8"), new HeaderCell("旧GPA分布", "3.9"),
			new HeaderCell("旧GPA分布", "4.0"), new HeaderCell("旧GPA分布", "4.1"),
			new HeaderCell("旧GPA分布", "4.2"), new HeaderCell("旧GPA分布", "4.3"),
			new HeaderCell("旧GPA分布", "4.4"), new HeaderCell("旧GPA分布", "4.5"),
			new HeaderCell("旧GPA分布", "4.6"), new HeaderCell("旧GPA分布", "4.7"),
			new HeaderCell("旧GPA分布", "4.8"), new HeaderCell("旧GPA分布", "≦5.0"),
	};

	/**
	 * Non-static, so it can only be created from an instance of the enclosing class, as in the
	 * headerCells initializer.
	 */
	class HeaderCell {
		String title1;
		String title2;

		HeaderCell(String t1, String t2) {
			title1 = t1;
			title2 = t2;
		}

		/**
		 * Leaves title2 null for a column that has only one title.
		 */
		HeaderCell(String t1) {
			this(t1, null);
		}
	}

	private GraphView GV_Student_StdGPAChanges = new GraphView("標準GPAの変化(学生平均)", "std-gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPAChanges = new GraphView("旧GPAの変化(学生平均)", "old-gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_GPAChanges = new GraphView("GPAの変化(学生平均)", "gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_All = new GraphView("旧GPA分布(全科目, 選抜区分別)", "old-gpa-dist-adm", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_GE = new GraphView("旧GPA分布(教養科目, 選抜区分別)", "old-gpa-dist-adm-gen", "教養科目", new SF_All(), new RF_IsGeneral());
	/**
	 * negate() also inverts the fallback in RF_IsGeneral, so with no general-subject list this
	 * view accepts no results.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_NGE = new GraphView("旧GPA分布(専門科目, 選抜区分別)", "old-gpa-dist-adm-not-gen", "専門科目", new SF_All(), new RF_IsGeneral().negate());
	/**
	 * Field initializers run in textual order, so each group array must stay below the views it
	 * lists; moving it above them would fill it with nulls.
	 */
	GraphView[] gv_group1 = { GV_Student_OldGPADistribution_Admission_All, GV_Student_OldGPADistribution_Admission_GE, GV_Student_OldGPADistribution_Admission_NGE };

	/**
	 * The ≦N views require both yth and yearth to be at most N, combined with short-circuit and.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_All_le1 = new GraphView("旧GPA分布(全科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-le1", "全科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_All())));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_le1 = new GraphView("旧GPA分布(教養科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-gen-le1", "教養科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_IsGeneral())));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_le1 = new GraphView("旧GPA分布(専門科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-not-gen-le1", "専門科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_IsGeneral().negate())));
	GraphView[] gv_group_le1 = { GV_Student_OldGPADistribution_Admission_All_le1, GV_Student_OldGPADistribution_Admission_GE_le1, GV_Student_OldGPADistribution_Admission_NGE_le1 };

	private GraphView GV_Student_OldGPADistribution_Admission_All_le2 = new GraphView("旧GPA分布(全科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-le2", "全科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_All())));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_le2 = new GraphView("旧GPA分布(教養科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-gen-le2", "教養科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_IsGeneral())));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_le2 = new GraphView("旧GPA分布(専門科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-not-gen-le2", "専門科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_IsGeneral().negate())));
	GraphView[] gv_group_le2 = { GV_Student_OldGPADistribution_Admission_All_le2, GV_Student_OldGPADistribution_Admission_GE_le2, GV_Student_OldGPADistribution_Admission_NGE_le2 };

	/**
	 * The ≧2 views bound only yth; yearth is not checked.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_All_ge2 = new GraphView("旧GPA分布(全科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-ge2", "全科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_All()));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_ge2 = new GraphView("旧GPA分布(教養科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-gen-ge2", "教養科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_IsGeneral()));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_ge2 = new GraphView("旧GPA分布(専門科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-not-gen-ge2", "専門科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_IsGeneral().negate()));
	GraphView[] gv_group_ge2 = { GV_Student_OldGPADistribution_Admission_All_ge2, GV_Student_OldGPADistribution_Admission_GE_ge2, GV_Student_OldGPADistribution_Admission_NGE_ge2 };

	private GraphView GV_Student_NumberGrade = new GraphView("学年別学生数", "number-of-students", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPAChanges2 = new GraphView("旧GPAの変化(学生毎)", "old-gpa-changes2", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_All = new GraphView("旧GPA分布(全科目, ○学年)", "old-gpa-dist", "全科目", new SF_EnterToFirstYear(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE = new GraphView("旧GPA分布(教養科目, ○学年)", "old-gpa-dist-gen", "教養科目", new SF_EnterToFirstYear(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE = new GraphView("旧GPA分布(専門科目, ○学年)", "old-gpa-dist-not-gen", "専門科目", new SF_EnterToFirstYear(), new RF_IsGeneral().negate());
	private GraphView GV_Student_OldGPADistribution_All_Ys = new GraphView("旧GPA分布(全科目, ○年目)", "old-gpa-dist-ys", "全科目", new SF_EnterToFirstYear(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE_Ys = new GraphView("旧GPA分布(教養科目, ○年目)", "old-gpa-dist-gen-ys", "教養科目", new SF_EnterToFirstYear(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE_Ys = new GraphView("旧GPA分布(専門科目, ○年目)", "old-gpa-dist-not-gen-ys", "専門科目", new SF_EnterToFirstYear(), new RF_IsGeneral().negate());
	private GraphView GV_Student_OldGPADistribution_All_GS1 = new GraphView("旧GPA分布(全科目)", "old-gpa-dist-gs1", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE_GS1 = new GraphView("旧GPA分布(教養科目)", "old-gpa-dist-gen-gs1", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE_GS1 = new GraphView("旧GPA分布(専門科目)", "old-gpa-dist-not-gen-gs1", "専門科目", new SF_All(), new RF_IsGeneral().negate());
	private GraphView GV_Student_OldGPADistribution_All_GS = new GraphView("旧GPA分布(全科目)", "old-gpa-dist-gs", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE_GS = new GraphView("旧GPA分布(教養科目)", "old-gpa-dist-gen-gs", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE_GS = new GraphView("旧GPA分布(専門科目)", "old-gpa-dist-not-gen-gs", "専門科目", new SF_All(), new RF_IsGeneral().negate());
	GraphView[] gv_group3 = { GV_Student_OldGPADistribution_All,  GV_Student_OldGPADistribution_GE, GV_Student_OldGPADistribution_NGE };
	GraphView[] gv_group3gs = { GV_Student_OldGPADistribution_All_GS, GV_Student_OldGPADistribution_GE_GS, GV_Student_OldGPADistribution_NGE_GS };

	/**
	 * title2 is null for the views that are not per-subject-group distributions. studentFilter
	 * picks students, and resultFilter picks which of their results count.
	 */
	static class GraphView {
		String title;
		String fn;
		String title2;
		Predicate<OneStudentResults> studentFilter;
		Predicate<ResultOne> resultFilter;

		GraphView(String t, String f, String t2, Predicate<OneStudentResults> sf, Predicate<ResultOne> rf) {
			title = t;
			fn = f;
			title2 = t2;
			studentFilter = sf;
			resultFilter = rf;
		}
	}
}
