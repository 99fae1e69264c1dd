/*
 * Builds yearly statistics of student course results per organization and writes them as HTML
 * pages, a USS table and graph images. The entry method opRdbStudentResult(UTLFResolver, String)
 * loops over year_from..year_to; for each year it walks the organization tree. For each
 * organization, getResult runs one OneStudentResultsCollectionTask per student, and each task
 * turns that student's records into a OneStudentResults. The tasks add these into a
 * StudentsResultAccumulator, and createResult and printResultGraph turn it into table rows and
 * graphs. Graph images are drawn later on config workers, while their paths are recorded in
 * s_made_graphs at once; the organization index and summary pages are built only after all years,
 * from that set. m_sid_to_accs caches each student's results across organizations and is replaced
 * at the start of every year.
 */
package unnamed;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * 学生の成績の統計
 */
class StudentResultStat
		extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
	/**
	 * Set only by the entry method opRdbStudentResult(UTLFResolver, String). Collection tasks use
	 * it to load admission records and all-results records, so no task may start before that
	 * method runs.
	 */
	UTLFResolver resolver;
	/**
	 * Maps one student ID to all IDs that denote the same person. The contributor and
	 * graduate-school filters and studentIsBelongedAt use it. It is created in the entry method,
	 * so those filters fail with a null reference if called earlier.
	 */
	Logistics.EqIdRetriever eqIdRetriever;

	/**
	 * Inclusive year range from the -from and -to options; both stay 0 when the option is absent.
	 * The page loops run from year_from through year_to, so year_to below year_from produces no
	 * year pages.
	 */
	int year_from;
	int year_to;

	/**
	 * From -subject. When present, a result is kept only if its subject's mark is a true
	 * character; a false mark or no mark drops the result.
	 */
	UDict subjectDict;
	/**
	 * From -subject-general. The constructor reads it once to build s_general_subjects and does
	 * not use it afterwards.
	 */
	UDict subjectGeneralDict;
	/**
	 * Subject IDs marked as general. When null, RF_IsGeneral accepts every result, so its negated
	 * form accepts none and every specialist-subject graph comes out empty.
	 */
	Set<UTLFId> s_general_subjects;
	String subTitle;

	/**
	 * IDs whose position is graduate school student, loaded from the database at the start of the
	 * entry method; SF_GradeUpToGraduateSchool compares equivalent IDs against it.
	 */
	Set<UTLFId> s_graduate_school_students;
	/**
	 * Filled from -student-contributors. Both sets stay null without that option, and the
	 * contributor filters then reject every student.
	 */
	Set<UTLFId> s_student_contributors;
	Set<UTLFId> s_student_1st_contributors;

	/**
	 * Overwritten in the constructor from the type argument; an unknown type keeps ENTER. It
	 * steers which students are selected, whether results are limited to one evaluation year
	 * (EVAL), and which graph variants are built.
	 */
	SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;

	/**
	 * Accepts a student whose admission kind is one of the names collected from admission_kinds. A
	 * student with no admission record has the empty kind and is rejected.
	 */
	class SF_EnterToFirstYear implements Predicate<OneStudentResults> {
		@Override
		public boolean test(OneStudentResults student) {
			return s_admissionKinds_enterTo1stYear.contains(student.admission_kind);
		}
	}

	/**
	 * Student filter that accepts everyone; used where a GraphView must not narrow the population.
	 */
	class SF_All implements Predicate<OneStudentResults> {
		@Override
		public boolean test(OneStudentResults student) {
			return true;
		}
	}

	/**
	 * Result filter for general (教養) subjects, based on s_general_subjects; negated views use it
	 * for specialist subjects.
	 */
	class RF_IsGeneral implements Predicate<ResultOne> {
		@Override
		public boolean test(ResultOne r) {
			// Without a list of general subjects every subject counts as general
			return s_general_subjects != null ? s_general_subjects.contains(r.subject) : true;
		}
	}

	/**
	 * Tests a result's yearth (evaluation year minus admission year plus one) against a fixed
	 * number with the given operator string. An unknown operator rejects every result and prints a
	 * message on every test call.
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
			default: {
				System.err.println("RF_Yearth: Unknown op: " + mode);
				return false;
			}
			}
		}
	}

	/**
	 * Same comparison as RF_Yearth, but on yth, the grade recorded when the result was earned.
	 * RF_Yth("==", 2) keeps only second-grade results.
	 */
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
			default: {
				System.err.println("RF_Yth: Unknown op: " + mode);
				return false;
			}
			}
		}
	}

	/**
	 * Result filter that accepts every result; combined with and() so that view definitions keep
	 * one shape.
	 */
	static class RF_All implements Predicate<ResultOne> {
		@Override
		public boolean test(ResultOne r) {
			return true;
		}
	}

    /**
     * X-axis labels for the 50 histogram bins, one bin per 0.1 GP. Only every tenth bin gets a
     * label, so the axis reads 0.0, 1.0, ... 4.0, and the last bin is marked as 5.0 and above.
     */
    static String[] GPHistogram_Name = {
        "0.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "1.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "2.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "3.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "",
        "4.0",  "",     "",     "",     "",
        "",     "",     "",     "",     "≧5.0" };
    /**
     * 50, the number of bins. GPHistogram.add maps GP 0..5 onto it, so changing the label array
     * also changes the bin width (5.0 / count).
     */
    static int GPHistogram_Num = GPHistogram_Name.length;
	/**
	 * Smoothing width. add_smoothing uses sigma = RESOLUTION / 2, about 0.167 GP, which is roughly
	 * 1.7 bins.
	 */
	static double RESOLUTION = 0.333333333333333333;

	/**
	 * Grade slots 0..6. Slot 0 means all grades in createResult, and getYth rejects any value
	 * outside [0, 7) by returning the unfiltered accumulator.
	 */
	private int YEARTHs = 7;

	/**
	 * Cache of each student's full OneStudentResults keyed by SID, so a student shared by several
	 * organizations in the same year is loaded only once. It is synchronized because collection
	 * tasks fill it in parallel. The entry method replaces it per year, because in EVAL mode a
	 * student's kept results depend on the year.
	 */
	Map<UTLFId, OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Column headers for the table rows. The order and count must match exactly the cells
	 * createResult appends after the organization cell: 9 single columns, 15 statistics columns in
	 * five groups of three, then 50 histogram columns, one per GPHistogram bin. Consecutive
	 * entries with the same title1 are merged into one spanning header by create_header.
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
	 * One header column. title1 is the group caption; title2 is the sub-caption. A null title2
	 * makes the title1 cell span both HTML header rows.
	 */
	class HeaderCell {
		String title1;
		String title2;

		HeaderCell(String t1, String t2) {
			title1 = t1;
			title2 = t2;
		}

		HeaderCell(String t1) {
			this(t1, null);
		}
	}

	/**
	 * Each view ties a graph title, its file base name (also used in index-page paths), a
	 * sub-title and the student and result filters. Not every view defined here is drawn by
	 * printResultGraph.
	 */
	private GraphView GV_Student_StdGPAChanges = new GraphView("標準GPAの変化(学生平均)", "std-gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPAChanges = new GraphView("旧GPAの変化(学生平均)", "old-gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_GPAChanges = new GraphView("GPAの変化(学生平均)", "gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_All = new GraphView("旧GPA分布(全科目, 選抜区分別)", "old-gpa-dist-adm", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_GE = new GraphView("旧GPA分布(教養科目, 選抜区分別)", "old-gpa-dist-adm-gen", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_Admission_NGE = new GraphView("旧GPA分布(専門科目, 選抜区分別)", "old-gpa-dist-adm-not-gen", "専門科目", new SF_All(), new RF_IsGeneral().negate());
	/**
	 * A group of views is one row of graphs on the index pages. A row appears for a year only if
	 * at least one of its graphs was recorded in s_made_graphs.
	 */
	GraphView[] gv_group1 = { GV_Student_OldGPADistribution_Admission_All, GV_Student_OldGPADistribution_Admission_GE, GV_Student_OldGPADistribution_Admission_NGE };

	/**
	 * Admitted-to-first-year students only; results earned in grade 1 or lower and evaluated in
	 * their first year or earlier. A student with admission year 0 gets a huge yearth and drops
	 * out of these views.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_All_le1 = new GraphView("旧GPA分布(全科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-le1", "全科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_All())));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_le1 = new GraphView("旧GPA分布(教養科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-gen-le1", "教養科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_IsGeneral())));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_le1 = new GraphView("旧GPA分布(専門科目(≦1年目), 選抜区分別)", "old-gpa-dist-adm-not-gen-le1", "専門科目(≦1年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 1)).and(new RF_Yearth("<=", 1).and(new RF_IsGeneral().negate())));
	GraphView[] gv_group_le1 = { GV_Student_OldGPADistribution_Admission_All_le1, GV_Student_OldGPADistribution_Admission_GE_le1, GV_Student_OldGPADistribution_Admission_NGE_le1 };

	/**
	 * Same as the ≦1 views with the limit raised to grade 2 and second year.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_All_le2 = new GraphView("旧GPA分布(全科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-le2", "全科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_All())));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_le2 = new GraphView("旧GPA分布(教養科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-gen-le2", "教養科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_IsGeneral())));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_le2 = new GraphView("旧GPA分布(専門科目(≦2年目), 選抜区分別)", "old-gpa-dist-adm-not-gen-le2", "専門科目(≦2年目)", new SF_EnterToFirstYear(), (new RF_Yth("<=", 2)).and(new RF_Yearth("<=", 2).and(new RF_IsGeneral().negate())));
	GraphView[] gv_group_le2 = { GV_Student_OldGPADistribution_Admission_All_le2, GV_Student_OldGPADistribution_Admission_GE_le2, GV_Student_OldGPADistribution_Admission_NGE_le2 };

	/**
	 * Results earned in grade 2 or later, with no limit on the years since admission.
	 */
	private GraphView GV_Student_OldGPADistribution_Admission_All_ge2 = new GraphView("旧GPA分布(全科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-ge2", "全科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_All()));
	private GraphView GV_Student_OldGPADistribution_Admission_GE_ge2 = new GraphView("旧GPA分布(教養科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-gen-ge2", "教養科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_IsGeneral()));
	private GraphView GV_Student_OldGPADistribution_Admission_NGE_ge2 = new GraphView("旧GPA分布(専門科目(≧2年次), 選抜区分別)", "old-gpa-dist-adm-not-gen-ge2", "専門科目(≧2年次)", new SF_EnterToFirstYear(), (new RF_Yth(">=", 2)).and(new RF_IsGeneral().negate()));
	GraphView[] gv_group_ge2 = { GV_Student_OldGPADistribution_Admission_All_ge2, GV_Student_OldGPADistribution_Admission_GE_ge2, GV_Student_OldGPADistribution_Admission_NGE_ge2 };

	/**
	 * Views drawn per organization on the year pages. The ○学年 set splits histograms by grade, the
	 * ○年目 set by years since admission, and the GS1 and GS sets split students by graduate-school
	 * progression and publication contribution.
	 */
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
	 * Immutable description of one graph: title, file base name fn, sub-title for the plot
	 * caption, and the filters applied before plotting.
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

  /**
   * Groups used only by the index and summary pages; gv_group1_le1 puts the per-student GPA change
   * graph in front of the ≦1 admission histograms.
   */
  GraphView[] gv_group1_le1 = { GV_Student_OldGPAChanges2, GV_Student_OldGPADistribution_Admission_All_le1, GV_Student_OldGPADistribution_Admission_GE_le1, GV_Student_OldGPADistribution_Admission_NGE_le1 };
  GraphView[] gv_group1_le2 = { GV_Student_OldGPADistribution_Admission_All_le2, GV_Student_OldGPADistribution_Admission_GE_le2, GV_Student_OldGPADistribution_Admission_NGE_le2 };

  /**
   * Admission categories, each with a display name and the admission-kind strings it covers. The
   * array order fixes the order of the right-hand series in the admission histograms, and the
   * union of all kinds defines SF_EnterToFirstYear.
   */
  static AdmissionKind[] admission_kinds = {
    new AdmissionKind("その他", new String[]{
      "専門高校総合学科卒業生選抜",
      "欠員補充第2次選抜",
      "欠員補充第2次選抜(4月1日以降に出願受付)",
      "社会人入試",
      "私費外国人留学生入試",
      "帰国子女・社会人・私費外国人留学生(センター試験を課す)",
      "帰国子女・社会人・私費外国人留学生(センター試験を課さない)" }),
    new AdmissionKind("後期", new String[]{ "一般入試(後期日程)" }),
    new AdmissionKind("前期", new String[]{ "一般入試(前期日程)" }),
    new AdmissionKind("推薦II", new String[]{ "推薦入試(センター試験を課す)" }),
    new AdmissionKind("推薦I", new String[]{ "推薦入試(センター試験を課さない)", "AO入試" }),
  };
  // 全入試区分の名称の集合
  static HashSet<String> s_admissionKinds_enterTo1stYear = new HashSet<>();

  static {
    // Runs once at class load, after admission_kinds is built, because each AdmissionKind fills
    // its own s_kinds in its constructor.
    for (AdmissionKind ak : admission_kinds) {
      s_admissionKinds_enterTo1stYear.addAll(ak.s_kinds);
    }
  }

  /**
   * Caption for the current mode (admission, evaluation, leaving, graduation), used in page
   * titles. The empty string is returned only if a mode is not one of the four cases.
   */
  String classifyModeString() {
    switch (classify_mode) {
    case ENTER:
      return "入学";
    case EVAL:
      return "評価";
    case LEAVE:
      return "出学";
    case GRAD:
      return "卒業，修了";
    }
    return "";
  }

  /**
   * Consumes the options left in rargs by the superclass constructor, two at a time. An option
   * that needs a value is accepted only if a value follows; otherwise it falls to the Unknown
   * option message, e.g. a trailing "-from". Non-option words are reported and ignored, and a bad
   * year text goes through TextUtility.textToInteger.
   */
  StudentResultStat(Config conf, EDB ec, List<String> args, String type) throws UTLFException,IOException {
    super(conf,ec,args);
    String arg;
    while (!rargs.isEmpty()) {
      arg = rargs.remove(0);
      if (arg.startsWith("-")) {
        if ("-from".equals(arg) && rargs.size() > 0) {
          year_from = TextUtility.textToInteger(rargs.remove(0));
        } else if ("-to".equals(arg) && rargs.size() > 0) {
          year_to = TextUtility.textToInteger(rargs.remove(0));
        } else if ("-subject".equals(arg) && rargs.size() > 0) {
          // Loads a UTLF file and keeps its content dictionary; an unreadable file surfaces as
          // UTLFException or IOException from the constructor.
          subjectDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        } else if ("-subject-general".equals(arg) && rargs.size() > 0) {
          subjectGeneralDict = new UTLF(new File(rargs.remove(0))).getContentDict();
        } else if ("-student-contributors".equals(arg) && rargs.size() > 0) {
          // Builds both contributor sets from the same file. References under each of three
          // publication categories count as contributors, and references under the "1st" child of
          // a category count as first contributors.
          UTLF u = new UTLF(new File(rargs.remove(0)));
          if (u != null) {
            UDict dict = u.getContentDict();
            if (dict != null) {
              s_student_contributors = new HashSet<>();
              s_student_1st_contributors = new HashSet<>();
              // The three publication paths are scanned in turn; a student listed in several
              // categories is stored once, because the targets are sets.
              for (UPath p : new UPath[]{ new UPath("著作", "学術論文 (審査論文)"), new UPath("著作","学術レター"), new UPath("著作","国際会議") }) {
                for (UReference r : dict.getNodeObjectList(UReference.class, p)) {
                  s_student_contributors.add(r.toUTLFId());
                }
                for (UReference r : dict.getNodeObjectList(UReference.class, new UPath(p, "1st"))) {
                  s_student_1st_contributors.add(r.toUTLFId());
                }
              }
            }
          }  
        } else if ("-subtitle".equals(arg) && rargs.size() > 0) {
          subTitle = rargs.remove(0);
        } else {
          System.err.println("Unknown option: "+arg);
        }
      } else {
        System.err.println("Unknown mode: "+arg);
      }
    }
    // The type argument picks the classification mode; an unknown value leaves the default ENTER
    // and only prints a message.
    switch (type) {
    case "enter":
      classify_mode = SA.ClassifyMode.ENTER;
      break;
    case "evaluation":
      classify_mode = SA.ClassifyMode.EVAL;
      break;
    case "leave":
      classify_mode = SA.ClassifyMode.LEAVE;
      break;
    case "graduate":
      classify_mode = SA.ClassifyMode.GRAD;
      break;
    default:
      System.err.println("Unknown mode: "+type);
    }

    // Keeps every key of the general-subject dictionary whose mark is a true character. With the
    // option absent, s_general_subjects stays null and RF_IsGeneral treats all subjects as
    // general.
    if (subjectGeneralDict != null) {
      s_general_subjects = new HashSet<>();
      for (String kn : subjectGeneralDict.getKeySet()) {
        String mark = subjectGeneralDict.getText(new UPath(kn), "");
        if (Config.isTrueCharacter(mark)) {
          s_general_subjects.add(new UTLFId(kn));
        }
      }
    }

  }

  // 正規分布の確率密度
  static double Gaussian(double x, double sigma) {
    // Normal probability density at x for mean 0. With sigma = 1/6, x = 0 gives 1 / (2.5066 ×
    // 0.1667) ≈ 2.39, and x = 0.1 gives about 2.0.
    return 1.0/(Math.sqrt(2*Math.PI)*sigma) * Math.exp(-x*x/(2.0*sigma*sigma));
  }

  /**
   * Builds the column header for both outputs: two HTML rows with merged group captions, and one
   * flat USS row with "title1/title2" names. Either part is skipped when its printer is null.
   */
  private EdbDoc.Container create_header(EdbPrint ep_html, EdbPrint ep_uss, String name1) {
    EdbDoc.Container container = new EdbDoc.Container();

    if (ep_html != null) {
      EdbDoc.Container con = new EdbDoc.Container();

      EdbDoc.Container tr;
      tr = EdbDoc.createTableRow();
      // The first cell names the row label column and spans both header rows.
      tr.add(EdbDoc.createCell(2,1,EdbDoc.CellType.Header).addText(name1));

      // cols counts the columns still covered by the last group cell. When it reaches 0, a new
      // group cell is emitted spanning all following entries with the same title1. At the first
      // 標準GPA entry the scan finds 3 equal captions, so one cell spans 3 columns and the next two
      // entries emit nothing.
      int cols = 0;
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        int rows = TextUtility.textIsValid(h.title2) ? 1 : 2;
        if (--cols <= 0) {
          cols = 1;
          for (int c2 = c+1; c2 < headerCells.length; c2++) {
            if (h.title1.equals(headerCells[c2].title1)) cols++;
            else break;
          }
          tr.add(EdbDoc.createCell(rows,cols,EdbDoc.CellType.Header).addText(h.title1));
        }
      }
      con.add(tr);

      tr = EdbDoc.createTableRow();
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        if (TextUtility.textIsValid(h.title2)) {
          tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(h.title2));
        }
      }
      con.add(tr);
      container.add(EP2.limitHTML(con));
    }

    // The USS header has no merged cells, so each column carries its full name, e.g. "標準GPA/μ".
    if (ep_uss != null) {
      EdbDoc.Container tr = EdbDoc.createTableRow();
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(name1));
      for (int c = 0; c < headerCells.length; c++) {
        HeaderCell h = headerCells[c];
        String name = h.title1;
        if (TextUtility.textIsValid(h.title2)) {
          name += "/" + h.title2;
        }
        tr.add(EdbDoc.createCell().addText(name));
      }
      container.add(EP2.limitUSS(tr));
    }

    return container;
  }

  /**
   * Collects every student of the organization for the mode and year in parallel and returns the
   * filled accumulator. The tasks register students and add their results into accs, so it is
   * complete only after waitForWorkers returns.
   */
  private StudentsResultAccumulator getResult(OrganizationSpecifier<StudentsResultAccumulator> os, SA.ClassifyMode mode, int year) throws UTLFException,IOException,SQLException {
		StudentsResultAccumulator accs = new StudentsResultAccumulator();

		Set<UTLFId> list = os.getSetOfStudents(config.getRDBCluster(),mode,year);
		HashSet<UTLFId> s_processed = new HashSet<>();

    TaskWorkers workers = new TaskWorkers(config.workers);
		// The isRegistered check skips students already registered by a running task; the task
		// repeats the check because it may start later.
		for (UTLFId sid : list) {
			if (s_processed.contains(sid))
				continue;
			s_processed.add(sid);
			if (accs.getAll().isRegistered(sid))
				continue;
			workers.startWorker((new OneStudentResultsCollectionTask(accs, sid, year))::execute, 0);
		}
    // Blocks until every collection task has finished; returning earlier would hand out a partly
    // filled accumulator.
    workers.waitForWorkers();

		return accs;
  }

  /**
   * Produces one table row for all grades and one per grade 1..6, skipping rows without students.
   * Each row appends cells in exactly the headerCells order and fills skipped statistics with
   * blank cells, so columns stay aligned.
   */
  private EdbDoc.Container createResult(int layer, OrganizationSpecifier<StudentsResultAccumulator> os, String o2, int year, StudentsResultAccumulator accs) throws UTLFException,IOException,SQLException {
    EdbDoc.Container container = new EdbDoc.Container();
    for (int yth = 0; yth < YEARTHs; yth++) {
      // Slot 0 uses the whole accumulator. getYth(0) would instead select only results whose
      // recorded grade is 0.
      StudentsResultAccumulator acc = yth == 0 ? accs.getAll() : accs.getYth(yth);
      if (acc.s_students.size() == 0) continue;
      EdbDoc.Container tr = EdbDoc.createTableRow();

      tr.add(createOrganizationCell(layer, os.name, o2));

      // 年度
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(year)));
      // 学年
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Right).addText(yth == 0 ? "全学年" : yth+"年"));

      // 学生数
      int num = acc.s_students.size();
      tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(num)));

      // 登録数
      tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.regists)));
      // Without registrations, the subject, pass and fail counts are replaced by 3 blanks to keep
      // the column count.
      if (acc.regists > 0) {
        // 科目数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.s_subjects.size()))); 
        // 合格数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.success)));
        // 不合格数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.failure)));
      } else {
        tr.repeatAdd(3, EdbDoc.BlankCell);
      }

      // gp_credits > 0 implies at least one result, so regists is non-zero for the pass-rate
      // division. Otherwise 8 blanks cover pass rate, credits and the two GPA triples.
      if (acc.gp_credits > 0) {
        // 合格率
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText((double)acc.success/acc.regists)));

        // 登録単位数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(1, acc.gp_credits)));
        // 全科目での Std 成績の平均
        ResultExtractor re_gpa_std = new ResultExtractor_GPA_Std(null);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_std))));
        // 全科目での Std 成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_std))));
        // 全科目での Std 成績の中央値
        OneStudentResults ac_std= acc.getMedian(re_gpa_std);
        if (ac_std != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_std.extract(ac_std))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 全科目での旧成績の平均
        ResultExtractor re_gpa_old = new ResultExtractor_GPA_Old(null);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_old))));
        // 全科目での旧成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_old))));
        // 全科目での旧成績の中央値
        OneStudentResults ac_old = acc.getMedian(re_gpa_old);
        if (ac_old != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_old.extract(ac_old))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);
      } else {
        tr.repeatAdd(8, EdbDoc.BlankCell);
      }

      // Passed-credits statistics; when no credits were passed, 9 blanks keep the layout.
      if (acc.s_gp_credits > 0) {
        // s_gp_credits の総数
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(1, acc.s_gp_credits)));
        // s_gp_credits の学生あたりの平均
        if (num > 0)
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(2, acc.s_gp_credits/num)));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 合格科目の単位数の中央値
        {
          // Median of passed credits per student; the extractor sums only passed results of each
          // student.
          ResultExtractor re_scredits = new ResultExtractor_Credits(ResultOne::isSuccessed);
          OneStudentResults ac = acc.getMedian(re_scredits);
          if (ac != null) {
            double v = re_scredits.extract(ac);
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(2, v)));
          } else {
            tr.repeatAdd(1, EdbDoc.BlankCell);
          }
        }

        // 合格科目での Std 成績の平均
        ResultExtractor re_gpa_std = new ResultExtractor_GPA_Std(ResultOne::isSuccessed);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_std))));
        // 合格科目での Std 成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_std))));
        // 合格科目での Std 成績の中央値
        OneStudentResults ac_std = acc.getMedian(re_gpa_std);
        if (ac_std != null)
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_std.extract(ac_std))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);

        // 合格科目での旧成績の平均
        ResultExtractor re_gpa_old = new ResultExtractor_GPA_Old(ResultOne::isSuccessed);
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getAverage(re_gpa_old))));
      
        // 合格科目での旧成績の標準偏差
        tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(acc.getStandardDeviation(re_gpa_old))));
      
        // 合格科目での旧成績の中央値
        OneStudentResults ac_old = acc.getMedian(re_gpa_old);
        if (ac_old != null) 
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(re_gpa_old.extract(ac_old))));
        else
          tr.repeatAdd(1, EdbDoc.BlankCell);
      } else {
        tr.repeatAdd(9, EdbDoc.BlankCell);
      }

      // 旧成績のヒストグラム
      if (acc.s_students.size() > 0) {
        // Unsmoothed counts per 0.1-GP bin. A student at GPA 2.37 falls in bin (int)(2.37 × 50 /
        // 5) = 23, the "2.3" column. Students without credits are not counted.
        GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), false);
        for (int i = 0; i < gph.hist_points.length; i++) {
          tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText((int)gph.hist_points[i])));
        }
      } else {
        tr.repeatAdd(GPHistogram_Num, EdbDoc.BlankCell);
      }
      container.add(tr);
    }
    return container;
  }

	/**
	 * 部局ごとの成績グラフと相関グラフの表を作成する.
	 */
	private EdbDoc.Container printResultGraph(
			File graphDir, int layer, OrganizationSpecifier<StudentsResultAccumulator> os, String o2, int year,
			StudentsResultAccumulator accs)
					throws UTLFException, IOException, SQLException {
		// Builds the graph table for one organization and year. Each graph is scheduled on a
		// config worker and drawn later, while its image link and its s_made_graphs entry are
		// added immediately. The correlation block at the end is produced only in ENTER, GRAD and
		// LEAVE modes.
		EdbDoc.Container container = new EdbDoc.Container();

		//
		// グラフ用に積み上げグラフを構成
		//
		int max_yth;
		{
			// max_yth is the highest grade 1..6 in which admitted-to-first-year students have any
			// result. If such students have results only in grades 1 to 4, it is 4; if none do, it
			// is 0 and the first three graphs get empty cells.
			int max_yth0 = 0;
			// 1学年に入学した学生に限って最大学年を求める
			{
				StudentsResultAccumulator accs0 = accs.getSubStudents(new SF_EnterToFirstYear());
				for (int yth=1; yth < YEARTHs; yth++) {
					// まず年次ごとの集計を取る
					StudentsResultAccumulator acc = accs0.getYth(yth);
					if (acc.s_students.size() != 0) {
						if (max_yth0 < yth) { max_yth0 = yth; }
					}
				}
			}
			max_yth = max_yth0;
		}

		EdbDoc.Container table = EdbDoc.createTable();
		EdbDoc.Container tr1 = EdbDoc.createTableRow();
		EdbDoc.Container tr2 = EdbDoc.createTableRow();

		GraphView gv;

		//
		// [GPAの変化(学生平均)]
		//

		EdbDoc.Container con = null;
		gv = GV_Student_GPAChanges;
		if (max_yth > 0) {
			// rfn is the image path relative to the HTML page and is what s_made_graphs stores; fn
			// is the output path without the ".png" suffix, handed to the plotter.
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			// The lambda reads accs and max_yth when the worker runs, so accs must not be changed
			// after this method returns.
			config.startWorker((cfg) -> {
				// 積み上げグラフのデータを集める。

				String[] xvalues = new String[max_yth];
				for (int yth = 0; yth < max_yth; yth++) {
					xvalues[yth] = (yth+1) + "学年";
				}

				GraphPlotter.Data[] lefts;
				{
					lefts = new GraphPlotter.Data[2];
					lefts[0] = new GraphPlotter.Data("合格", max_yth);
					lefts[1] = new GraphPlotter.Data("不合格", max_yth);
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						{
							// Left axis: pass and fail shares of registrations per grade. 45
							// passes in 50 registrations give 0.9 and 0.1. A grade without
							// registrations plots 0 for both, still marked present.
							boolean chk = acc.regists > 0;
							if (chk) {
								lefts[0].values[yth] = (double)acc.success / (double)acc.regists;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 1.0 - lefts[0].values[yth];
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							} else {
								lefts[0].values[yth] = 0.0;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 0.0;
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							}
						}
					}
				}

				GraphPlotter.Data[] rights;
				{
					rights = new GraphPlotter.Data[4];
					rights[0] = new GraphPlotter.Data("標準GPA", max_yth);
					rights[1] = new GraphPlotter.Data("標準GPA(合)", max_yth);
					rights[2] = new GraphPlotter.Data("旧GPA", max_yth);
					rights[3] = new GraphPlotter.Data("旧GPA(合)", max_yth);
					ResultExtractor[] extractors = new ResultExtractor[] {
							new ResultExtractor_GPA_Std(null),
							new ResultExtractor_GPA_Std(ResultOne::isSuccessed),
							new ResultExtractor_GPA_Old(null),
							new ResultExtractor_GPA_Old(ResultOne::isSuccessed)
					};
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						for (int i = 0; i < 4; i++) {
							// Right axis: mean and standard deviation across students for each GPA
							// variant. A point is marked absent when the grade has no
							// registrations, so the plotter can leave it out.
							rights[i].values[yth] = acc.getAverage(extractors[i]);
							rights[i].sd[yth] = acc.getStandardDeviation(extractors[i]);
							rights[i].str[yth] = rights[i].values[yth]+"";
							rights[i].chk[yth] = acc.regists > 0;
						}
					}
				}

				SA.makeResultGraphOne(config,
						fn, "GPA（" + os.name + "）", "成績", xvalues, "合格率", lefts, 1.0,
						"GPA", rights, true);
			}, config, 0);

			con = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con));

		//
		// [旧GPAの変化(学生毎)]
		//

		EdbDoc.Container con1 = null;
		gv = GV_Student_OldGPAChanges2;
		if (max_yth > 0) {
			// The map reference is captured before the worker starts. The entry method assigns a
			// new map for the next year, and the worker must keep reading the map of the year it
			// was created for.
			Map<UTLFId, OneStudentResults> sid_to_accs = m_sid_to_accs;
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			config.startWorker((cfg) -> {
				// 積み上げグラフのデータを集める。

				String[] xvalues = new String[max_yth];
				for (int yth = 0; yth < max_yth; yth++) {
					xvalues[yth] = (yth+1) + "学年";
				}

				GraphPlotter.Data[] lefts;
				{
					lefts = new GraphPlotter.Data[2];
					lefts[0] = new GraphPlotter.Data("合格", max_yth);
					lefts[1] = new GraphPlotter.Data("不合格", max_yth);
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						{
							boolean chk = acc.regists > 0;
							if (chk) {
								lefts[0].values[yth] = (double)acc.success / (double)acc.regists;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 1.0 - lefts[0].values[yth];
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							} else {
								lefts[0].values[yth] = 0.0;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 0.0;
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							}
						}
					}
				}

				GraphPlotter.Data[] rights;
				{
					// 成績のある学生を数える
					int n = 0;
					for (UTLFId sid : accs.s_sid) {
						OneStudentResults student_accs = sid_to_accs.get(sid);
						if (student_accs == null) { continue; }
						boolean ex = false;
						for (int yth = 0; yth < max_yth; yth++) {
							OneStudentResults acc = student_accs.getYth(yth+1);
							if ( ! acc.resultsIsEmpty()) {
								ex = true;
								break;
							}
						}
						if (ex) {
							++n;
						}
					}
					// rights stays null when no student has results, and the plot then has only
					// the left-axis bars.
					rights = null;
					if (n > 0) {
						rights = new GraphPlotter.Data[n];
						for (int i = 0; i < n; i++) {
							rights[i] = new GraphPlotter.Data("", max_yth);
						}
						ResultExtractor extractor = new ResultExtractor_GPA_Old(null);
						n = 0;
						for (UTLFId sid : accs.s_sid) {
							OneStudentResults student_accs = sid_to_accs.get(sid);
							if (student_accs == null) { continue; }
							boolean ex = false;
							for (int yth = 0; yth < max_yth; yth++) {
								OneStudentResults acc = student_accs.getYth(yth+1);
								if ( ! acc.resultsIsEmpty()) {
									ex = true;
									break;
								}
							}
							if (ex) {
								for (int yth = 0; yth < max_yth; yth++) {
									OneStudentResults acc = student_accs.getYth(yth+1);
									// One line per student across grades. extract gives 0 for a
									// grade without credits, and chk marks grades without results
									// as absent so they are not drawn as 0.
									rights[n].values[yth] = extractor.extract(acc);
									rights[n].str[yth] = rights[n].values[yth]+"";
									rights[n].chk[yth] = ! acc.resultsIsEmpty();
								}
								++n;
							}
						}
					}
				}

				SA.makeResultGraphOne(config,
						fn, "旧GPA（" + os.name + "）", "成績", xvalues, "合格率", lefts, 1.0,
						"GPA", rights, true);
			}, config, 0);

			con1 = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con1));

		//
		// [学年別学生数]
		//

		EdbDoc.Container con2 = null;
		gv = GV_Student_NumberGrade;
		if (max_yth > 0) {
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			// This worker form takes the target year as an argument (year below), used for the
			// date arithmetic of the count queries.
			config.startWorker((cfg, tgt_year) -> {
				//
				HashSet<String> s_enterTo1stYear = new HashSet<String>(Arrays.asList(
						new String[] {
								"AO入学",
								"専攻生",
								"転入学",
								"飛入学",
								"一般入学",
								"推薦入学",
								"補欠入学",
								"外国人入学",
								"社会人入学",
								"帰国子女入学",
								"早期卒業入学",
								"他分野選抜特別入学",
								"専門高校・総合学科選"
						}));

				GraphPlotter.Option_Colors option_colors = null;
				GraphPlotter.Option_Linetypes option_linetypes = null;

				// Standard study length of the organization; 0 (unknown) is treated as 6.
				int MAX_YTH = os.getStandardYearsToGraduate();
				if (MAX_YTH == 0) { MAX_YTH = 6; /* if unknown */ }
				String xname = "入学からの年数";

				String   rname  = "";
				// Defaults shared by ENTER, GRAD and the non-final LEAVE case: 2 × MAX_YTH points
				// on x and MAX_YTH + 2 series (その他, one per grade, and 卒業(修了)). The final-year
				// EVAL and LEAVE cases replace both arrays.
				String[] xvalues = new String[MAX_YTH * 2];
				GraphPlotter.Data[] lefts = new GraphPlotter.Data[MAX_YTH + 2];
				GraphPlotter.Data[] rights = null;

				switch (classify_mode) {
				case ENTER:
					xname = "入学からの年数";
					// ENTER: the point for year offset y counts students on May 1 of tgt_year + y.
					// For 2018 entrants and MAX_YTH 4, the 8 points run from May 2018 to May 2025.
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth + 1) + "年目";
					}
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							UDate d = new UDate(tgt_year + y, 5, 1);
							// Dates not yet reached are marked absent with empty labels instead of
							// being queried.
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				case EVAL:
					// Only the page for the final year of the range gets the year-over-year
					// progression chart; other years fall through to the GRAD layout.
					if (tgt_year == year_to) {
						// Three shades per grade for the withdrawn, repeating and advancing stacks
						// of that grade.
						option_colors = new GraphPlotter.Option_Colors("",
								new String[] {
										"#408040", "#80c080", "#c0ffc0",
										"#808040", "#c0c080", "#ffffc0",
										"#404080", "#8080c0", "#c0c0ff",
										"#804040", "#c08080", "#ffc0c0",
										"#804080", "#c080c0", "#ffc0ff",
										"#808080", "#c0c0c0", "#ffffff"
								});
						// Entry k styles right-hand series k; entries past the last grade use the
						// thick red style. With MAX_YTH 4, series 0..3 are the grade rates in
						// colour, and series 4, the overall rate, lands on a red entry.
						option_linetypes = new GraphPlotter.Option_Linetypes("",
								new String[] {
										(MAX_YTH < 1) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 1 linecolor rgb \"#408040\"",
										(MAX_YTH < 2) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 2 linecolor rgb \"#808040\"",
										(MAX_YTH < 3) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 3 linecolor rgb \"#404080\"",
										(MAX_YTH < 4) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 4 linecolor rgb \"#804040\"",
										(MAX_YTH < 5) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 5 linecolor rgb \"#804080\"",
										(MAX_YTH < 6) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 6 linecolor rgb \"#808080\"",
										"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\""
								});
						xname = "年度";
						// Each point compares one May 1 with the next year's May 1, so the last
						// year of the range has no pair. For 2015 to 2020 there are 5 points,
						// 2015..2019.
						int years = year_to - year_from;
						xvalues = new String[years];
						for (int y = 0; y < years; y++) {
							xvalues[y] = "" + (year_from + y);
						}
						lefts = new GraphPlotter.Data[MAX_YTH * 3];
						for (int yth = 0; yth < MAX_YTH; yth++) {
							lefts[yth * 3 + 0] = new GraphPlotter.Data((yth+1) + "年(退)", years);
							lefts[yth * 3 + 1] = new GraphPlotter.Data((yth+1) + "年(留)", years);
							lefts[yth * 3 + 2] = new GraphPlotter.Data((yth+1) + "年(進)", years);
						}
						for (int y = 0; y < years; y++) {
							UDate base = new UDate(year_from + y, 5, 1);
							UDate next = new UDate(year_from + y + 1, 5, 1);
							//
							for (int yth = 0; yth < MAX_YTH; yth++) {
								// Students in grade yth + 1 whose enrolment period spans May 1 of
								// the base year; this set is the denominator for that grade and
								// year.
								Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
										s_enterTo1stYear,
										new PgRDB.Condition(PgRDB.Logic.AND,
												StudentState.C_year.eq(yth + 1),
												// 年度自体の開始にまたがっている
												StudentState.C_begin.leq(base.getText()),
												StudentState.C_end.geq(base.getText())
												),
										false);
								if (set.isEmpty()) {
									for (int i = 0; i <= 2; i++) {
										lefts[yth * 3 + i].values[y] = 0.0;
										lefts[yth * 3 + i].str[y] = "";
										lefts[yth * 3 + i].chk[y] = false;
									}
								} else {
									// 来年度も同じ学年か？(留年)
									PgRDB.Where where = new PgRDB.Where(
											StudentState.C_regular.eq("正規学生"),
											StudentState.C_year.eq(yth + 1),
											StudentState.C_enter_type.in(s_enterTo1stYear),
											// 来年度の開始にまたがっている
											StudentState.C_begin.leq(next.getText()),
											StudentState.C_end.geq(next.getText())
											);
									Set<UTLFId> set_pass = StudentState.getSetOfSIDs(config.getRDBCluster(),
											where, null, null, null, null, true);
									// 年度内に卒業以外で出学したか？(退学等)
									where = new PgRDB.Where(
											StudentState.C_regular.eq("正規学生"),
											StudentState.C_enter_type.in(s_enterTo1stYear),
											StudentState.C_leave.gt(base.getText()),
											StudentState.C_leave.leq(next.getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_reallyLeave), // 本当に(復帰が)消える
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation).negate()
											);
									Set<UTLFId> set_fail = StudentState.getSetOfSIDs(config.getRDBCluster(),
											where, null, null, null, null, true);
									// A student who left under one ID but is a regular student
									// under an equivalent ID on the next May 1 is not counted as
									// withdrawn. The loop walks a copy so that removal is allowed.
									for (UTLFId sid : new ArrayList<>(set_fail)) {
										if (studentIsBelongedAt(sid, year_from + y + 1)) {
											set_fail.remove(sid);
										}
									}
									// Both groups are limited to the grade's population, and a
									// student who is both repeating and withdrawing counts only as
									// repeating. Everyone else advanced: 100 in grade, 5 repeating
									// and 3 withdrawn give 92 advanced.
									set_pass.retainAll(set);
									set_fail.retainAll(set);
									set_fail.removeAll(set_pass);
									lefts[yth * 3 + 0].values[y] = set_fail.size();
									lefts[yth * 3 + 1].values[y] = set_pass.size();
									lefts[yth * 3 + 2].values[y] = set.size() - set_pass.size() - set_fail.size();
									for (int i = 0; i <= 2; i++) {
										lefts[yth * 3 + i].str[y] = lefts[yth * 3 + i].values[y]+"";
										lefts[yth * 3 + i].chk[y] = true;
									}
								}
							}
						}
						rname = "留年率 [%]";
						// Right axis: repeat rate in percent per grade, plus one overall rate. In
						// the loop, retire reads the withdrawn stack and fail reads the repeat
						// stack: 3 withdrawn, 5 repeating and 92 advanced give 5%.
						rights = new GraphPlotter.Data[MAX_YTH + 1];
						for (int yth = 0; yth < MAX_YTH; yth++) {
							rights[yth] = new GraphPlotter.Data((yth+1) + "年留年率", years);
						}
						rights[MAX_YTH] = new GraphPlotter.Data("留年率", years);
						GraphPlotter.Data rights_all = rights[MAX_YTH];
						for (int y = 0; y < years; y++) {
							double sum_retire = 0;
							double sum_fail = 0;
							double sum_suc = 0;
							//
							for (int yth = 0; yth < MAX_YTH; yth++) {
								double retire = lefts[yth * 3 + 0].values[y];
								double fail = lefts[yth * 3 + 1].values[y];
								double suc = lefts[yth * 3 + 2].values[y];
								sum_retire += retire;
								sum_fail += fail;
								sum_suc += suc;
								double all = retire + fail + suc;
								rights[yth].values[y] = (all > 0)?(fail/all*100):0;
							}
							double all = sum_suc + sum_fail + sum_retire;
							// The overall rate pools the counts of all grades, so large grades
							// weigh more than small ones.
							rights_all.values[y] = (all > 0)?(sum_fail/all*100):0;
							//
							for (int i = 0; i < rights.length; i++) {
								rights[i].str[y] = ""+rights[i].values[y];
								rights[i].chk[y] = true;
							}
						}
						// The break sits inside the final-year branch; any other year continues
						// into GRAD.
						break;
					}
					// 最終年度以外は GRAD と同じ扱い (fall through)
				case GRAD:
					// GRAD: the point for offset y counts students on May 1 of tgt_year - y, i.e.
					// y + 1 years before the graduation year.
					xname = "卒業(修了)までの年数";
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth + 1) + "年前";
					}
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							UDate d = new UDate(tgt_year - y, 5, 1);
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				case LEAVE:
					// For the final year, the chart shows how many students left in each academic
					// year of the range and after how long.
					if (tgt_year == year_to) {
						option_colors = new GraphPlotter.Option_Colors("",
								new String[] {
										"#808080",
										"#80c080", "#c0ffc0",
										"#c0c080", "#ffffc0",
										"#8080c0", "#c0c0ff",
										"#c08080", "#ffc0c0",
										"#c080c0", "#ffc0ff",
										"#c0c0c0", "#ffffff"
								});
						option_linetypes = new GraphPlotter.Option_Linetypes("",
								new String[] {
										"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"",
										"linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"green\"",
										"linewidth 4 pointsize 2 pointtype 2 linecolor rgb \"orange\""
								});
						xname = "出学年度";
						// Unlike the EVAL chart, the leaving chart includes the final year: 2015
						// to 2020 gives 6 points.
						int years = year_to - year_from + 1;
						xvalues = new String[years];
						for (int y = 0; y < years; y++) {
							xvalues[y] = "" + (year_from + y);
						}
						// Series 0 is withdrawals, series 1..2 × MAX_YTH - 2 are graduates after
						// exactly that many years, and the last series collects longer stays.
						lefts = new GraphPlotter.Data[MAX_YTH * 2];
						lefts[0] = new GraphPlotter.Data("退学等", years);
						for (int yth = 1; yth < MAX_YTH * 2 - 1; yth++) {
							lefts[yth] = new GraphPlotter.Data(yth + "年間", years);
						}
						lefts[MAX_YTH * 2 - 1] = new GraphPlotter.Data((MAX_YTH * 2 - 1) + "年以上", years);
						for (int y = 0; y < years; y++) {
							int yth;
							yth = 0;
							// An academic year runs from April 1 to March 31 of the next calendar
							// year; both leave bounds use it.
							Set<UTLFId> retireds = os.getSetOfStudentsAt(config.getRDBCluster(),
									s_enterTo1stYear,
									new PgRDB.Condition(PgRDB.Logic.AND,
											StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
											StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_reallyLeave), // 本当に(復帰が)消える
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation).negate()
											),
									false);
							// As in the EVAL chart, leavers who are still regular students under
							// another ID in the next year are not counted as withdrawn.
							for (UTLFId sid : new ArrayList<>(retireds)) {
								if (studentIsBelongedAt(sid, year_from+y+1)) {
									retireds.remove(sid);
								}
							}
							lefts[yth].values[y] = retireds.size();
							lefts[yth].str[y] = lefts[yth].values[y]+"";
							lefts[yth].chk[y] = true;
							for (yth = 1; yth < MAX_YTH * 2 - 1; yth++) {
								// The entry window for yth years is the academic year yth - 1
								// years before the leaving year. Graduates leaving in academic
								// 2020 with yth 4 entered between April 2017 and March 2018,
								// covering 2017..2020.
								Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
										s_enterTo1stYear,
										new PgRDB.Condition(PgRDB.Logic.AND,
												StudentState.C_enter.geq(new UDate(year_from+y-yth+1, 4, 1).getText()),
												StudentState.C_enter.leq(new UDate(year_from+y+1-yth+1, 3, 31).getText()),
												StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
												StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
												StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)
												),
										false);
								lefts[yth].values[y] = set.size();
								lefts[yth].str[y] = lefts[yth].values[y]+"";
								lefts[yth].chk[y] = true;
							}
							// The last bucket has no lower entry bound. With MAX_YTH 4, yth is 7,
							// and leaving in 2020 requires entry on or before March 31, 2015, i.e.
							// 7 or more academic years.
							yth = MAX_YTH * 2 - 1;
							Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
									s_enterTo1stYear,
									new PgRDB.Condition(PgRDB.Logic.AND,
											StudentState.C_enter.leq(new UDate(year_from+y+1-yth+1, 3, 31).getText()),
											StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
											StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)
											),
									false);
							lefts[yth].values[y] = set.size();
							lefts[yth].str[y] = lefts[yth].values[y]+"";
							lefts[yth].chk[y] = true;
						}
						//
						rname = "○年卒業率 [%]";
						// Rates over all leavers: withdrawals, graduates within MAX_YTH years and
						// graduates within MAX_YTH + 2 years. With MAX_YTH 4, 5 withdrawn and 80,
						// 10 and 5 graduates after 4, 5 and 6 years give 5%, 80% and 95%.
						rights = new GraphPlotter.Data[3];
						rights[0] = new GraphPlotter.Data("退学率", years);
						rights[1] = new GraphPlotter.Data("卒業率(" + MAX_YTH + "年)", years);
						rights[2] = new GraphPlotter.Data("卒業率(" + (MAX_YTH+2) + "年)", years);
						for (int y = 0; y < years; y++) {
							double sum;
							double sum10;
							double sum_p2;
							double retire;
							retire = lefts[0].values[y];
							sum = retire; sum10 = 0; sum_p2 = 0;
							for (int i = 1; i < MAX_YTH * 2; i++) {
								sum += lefts[i].values[y];
								if (i <= MAX_YTH)
									sum10 += lefts[i].values[y];
								if (i <= MAX_YTH + 2)
									sum_p2 += lefts[i].values[y];
							}
							if (sum > 0) {
								rights[0].values[y] = retire / sum*100;
								rights[0].str[y] = ""+rights[0].values[y];
								rights[0].chk[y] = true;
								rights[1].values[y] = sum10 / sum*100;
								rights[1].str[y] = ""+rights[1].values[y];
								rights[1].chk[y] = true;
								rights[2].values[y] = sum_p2 / sum*100;
								rights[2].str[y] = ""+rights[2].values[y];
								rights[2].chk[y] = true;
							} else {
								for (int i = 0; i < 3; i++) {
									rights[i].values[y] = 0;
									rights[i].str[y] = ""+rights[i].values[y];
									rights[i].chk[y] = true;
								}
							}
						}
						break;
					}
					// Non-final LEAVE years count students back from the leaving year; the point
					// for offset y uses May 1 of tgt_year - y + 1.
					xname = "出学までの年数";
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth == 0) ? "当年" : yth + "年前";
					}
					//
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							UDate d = new UDate(tgt_year - y + 1, 5, 1);
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				default:
					break;
				}

				// Left axis is stacked student counts. The right series is filled only by the
				// final-year EVAL and LEAVE branches and is null otherwise.
				SA.makeResultGraphOne(config,
						fn, "学年別学生数（" + os.name + "）", xname, xvalues, "学生数", lefts, 0.0,
						"right top inside", rname, rights, "right bottom inside", true,
						option_colors, option_linetypes
						);
			}, config, Integer.valueOf(year), 0);

			con2 = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con2));

		// The three overview graphs form the first head/body row pair of the table; each later
		// loop adds another pair of three graphs.
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [入試 GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All,
				GV_Student_OldGPADistribution_Admission_GE,
				GV_Student_OldGPADistribution_Admission_NGE,
		}) {

			// Admission histograms for all, general and specialist results; each is scheduled on a
			// worker and returns its image link at once.
			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_le1,
				GV_Student_OldGPADistribution_Admission_GE_le1,
				GV_Student_OldGPADistribution_Admission_NGE_le1
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_le2,
				GV_Student_OldGPADistribution_Admission_GE_le2,
				GV_Student_OldGPADistribution_Admission_NGE_le2
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_ge2,
				GV_Student_OldGPADistribution_Admission_GE_ge2,
				GV_Student_OldGPADistribution_Admission_NGE_ge2
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [○学年 旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All,
				GV_Student_OldGPADistribution_GE,
				GV_Student_OldGPADistribution_NGE,
		}) {

			// Grade-split histograms (ythly true): the right series holds one curve per grade up
			// to max_yth.
			EdbDoc.Container con3 = printResultGraph_GPA_Histogram(graphDir, os.name, accs, true, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [○年目 旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_Ys,
				GV_Student_OldGPADistribution_GE_Ys,
				GV_Student_OldGPADistribution_NGE_Ys,
		}) {

			// Year-split histograms (ythly false): the right series holds one curve per year since
			// admission, up to twice max_yth.
			EdbDoc.Container con3 = printResultGraph_GPA_Histogram(graphDir, os.name, accs, false, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_GS1,
				GV_Student_OldGPADistribution_GE_GS1,
				GV_Student_OldGPADistribution_NGE_GS1,
		}) {

			// Histograms split by whether a student has an equivalent ID among the graduate school
			// students.
			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_GS1(graphDir, os.name, accs, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_GS,
				GV_Student_OldGPADistribution_GE_GS,
				GV_Student_OldGPADistribution_NGE_GS,
		}) {

			// Same split, with the right axis showing publication contributors who moved on to
			// graduate school.
			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_GS(graphDir, os.name, accs, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		container.add(table);

		//
		// 入学・卒業・出学のみ
		//
		if (classify_mode == SA.ClassifyMode.ENTER || classify_mode == SA.ClassifyMode.GRAD || classify_mode == SA.ClassifyMode.LEAVE) {

			//
			// [[入試] 各〜年 vs. 各〜年]
			//
			EdbDoc.Container tr = EdbDoc.createTableRow();
			tr.add(EdbDoc.createCell().addText("○年 vs. ○年"));
			for (int yth = 0; yth < max_yth; yth++) {
				tr.add(EdbDoc.createCell().addText((yth+1) + "年"));
			}
			tr.add(EdbDoc.createCell().addText("<○年"));
			tr.add(EdbDoc.createCell().addText("≠○年"));
			tr.add(EdbDoc.createCell().addText("＞○年"));
			tr.add(EdbDoc.createCell().addText("≦○年 vs. ＞○年"));

			EdbDoc.Container head = tr.enclosedBy(EdbDoc.CT.TableHead);

			// admission_point stays -1 unless a non-negative exam score was loaded, so this
			// detects whether any student has a score to plot.
			boolean hasAdmission = false;
			for (OneStudentResults acc : accs.getAll().student_accs)
				if (acc.admission_point >= 0) { hasAdmission = true; break; }

			EdbDoc.Container body = EdbDoc.createTableBody();

			if (hasAdmission) {

			tr = EdbDoc.createTableRow();
			tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター(素点計)"));
			for (int yth = 0; yth < max_yth; yth++) {
				EdbDoc.Container con3 = null;
				// The score-vs-grade plot is scheduled only for grades that have students in this
				// organization; other cells stay empty.
				if (accs.getYth(yth+1).s_students.size() > 0) {
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-y" + (yth+1),
								accs, "入試と学年の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								(yth+1) + "年 旧GPA", new RF_Yth("==", (yth+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			}
			body.add(tr);

			}

			// Grade-vs-grade plots fill only the upper triangle (earlier grade on x), so each pair
			// is drawn once.
			for (int yth0 = 0; yth0 < max_yth; yth0++) {
				tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText((yth0+1) + "年"));
				for (int yth = 0; yth < max_yth; yth++) {
					EdbDoc.Container con3 = null;
					if (yth0 < yth) {
						if (accs.getYth(yth+1).s_students.size() > 0) {
							if (accs.s_sid.size() > 0) {
								con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-y" + (yth+1),
										accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
										(yth+1) + "年 旧GPA", new RF_Yth("==", (yth+1)), new ResultExtractor_GPA_Old(null));
							}
						}
					}
					tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				}
				//
				EdbDoc.Container con3 = null;
				{
					// The extra columns compare grade yth0 with all earlier grades, all other
					// grades, all later grades, and finally grades up to yth0 against later ones.
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-yle" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"＜" + (yth0+1) + "年 旧GPA", new RF_Yth("<", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-not-y" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"≠" + (yth0+1) + "年 旧GPA", new RF_Yth("!=", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-ygt" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"＞" + (yth0+1) + "年 旧GPA", new RF_Yth(">", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-yle" + (yth0+1) + "-vs-ygt" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", "≦" + (yth0+1) + "年 旧GPA", new RF_Yth("<=", (yth0+1)),
								"＞" + (yth0+1) + "年 旧GPA", new RF_Yth(">", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				body.add(tr);
			}

			if (hasAdmission) {
			//
			tr = EdbDoc.createTableRow();
			// Admission score against general, specialist and all results is drawn only in ENTER
			// mode. A null filter selects all of a student's results, because getSubset(null)
			// returns the record itself.
			if (classify_mode == SA.ClassifyMode.ENTER) {
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 教養"));
				EdbDoc.Container con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-general",
								accs, "入試と教養の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"教養科目 旧GPA", new RF_IsGeneral(), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 専門"));
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-not-general",
								accs, "入試と専門の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"専門科目 旧GPA", new RF_IsGeneral().negate(), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 全科目"));
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-all",
								accs, "入試と全科目の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"全科目 旧GPA", null, new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			}

			tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("教養 vs. 専門"));
			EdbDoc.Container con3 = null;
			{
				if (accs.s_sid.size() > 0) {
					con3 = plotCorrelationGraph(graphDir, "corr-general-vs-not-general",
							accs, "教養と専門の成績の相関（" + os.name + "）", "教養科目 旧GPA", new RF_IsGeneral(),
							"専門科目 旧GPA", new RF_IsGeneral().negate(), new ResultExtractor_GPA_Old(null));
				}
			}
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			body.add(tr);

			}

			//
			String blockId = "correlation-plot";
			// The button toggles the division with id correlation-plot, which starts hidden
			// through Display_none.
			container.add(EP2.createBlockOnOffButton(blockId));
			container.add(EdbDoc.createTable().add(head, body).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id(blockId), HTML.Style.Display_none));

		} // enter, grad, leave only

		return container;
	}

    /**
     * Base of the per-student value extractors. applyFilter narrows a student's results to filter
     * first, and a null filter leaves the record whole, so extract sees all results.
     */
    abstract class ResultExtractor {
        Predicate<ResultOne> filter = null;
        ResultExtractor(Predicate<ResultOne> f) {
            filter = f;
        }
        abstract double extract(OneStudentResults acc);
        OneStudentResults applyFilter(OneStudentResults acc) {
            return acc.getSubset(filter);
        }
    }
    /**
     * Credit-weighted mean old-scale GP of the filtered results. 2 credits at 4.0 and 1 credit at
     * 1.0 give 9 / 3 = 3.0. A student without credited results gets 0.0, not a missing value.
     */
    class ResultExtractor_GPA_Old extends ResultExtractor {
        ResultExtractor_GPA_Old(Predicate<ResultOne> f) {
            super(f);
        }
        double extract(OneStudentResults acc){
            OneStudentResults two = applyFilter(acc);
            if(two.gp_credits == 0.0) return 0.0;
            return two.gp_old/two.gp_credits;
        }
    }
    /**
     * Holds one value per bin; add builds a plain count histogram, add_smoothing a kernel density
     * estimate.
     */
    static class GPHistogram {
        double[] hist_points;
        GPHistogram(){
            hist_points = new double[GPHistogram_Num];
            Arrays.fill(hist_points, 0.0);
        }

        // bins span GP 0.0 .. 5.0; out-of-range values go to the first or last bin
        void add(double gp){
            // 0.1 GP per bin. GP 4.96 gives (int)49.6 = 49, the last bin; GP 5.2 gives 52, which
            // is clamped to 49; negative values go to bin 0.
            int n = (int)(gp * GPHistogram_Num / 5.0);
            if(n < 0) n = 0; else if(n >= hist_points.length) n = hist_points.length - 1;
            hist_points[n] += 1;
        }

        void add_smoothing(double gp){
            // Each student adds a Gaussian centred on their GP, sampled at every bin's left edge,
            // so values are a density in students per GP unit. GP 3.0 adds about 2.39 to bin 30
            // and 2.0 to bins 29 and 31; one student's values sum to about 10 over the bins.
            for(int i = 0; i < GPHistogram_Num; ++i)    hist_points[i] += Gaussian(gp - i * 5.0 / GPHistogram_Num, RESOLUTION / 2.0);
        }
    }
    /**
     * Relative image paths of every graph scheduled during the current run. The index pages built
     * after the year loop link only the paths found here, and the entry method clears the set at
     * the end.
     */
    private HashSet<String> s_made_graphs = new HashSet<>();
    /**
     * True when any student ID in the record has an equivalent ID in the graduate-school set. The
     * IDs are copied into a list first so that iteration does not run over the synchronized set
     * directly.
     */
    class SF_GradeUpToGraduateSchool implements Predicate<OneStudentResults> {
        public boolean test(OneStudentResults student) {
            for (UTLFId sid : new ArrayList<>(student.s_students)) {
                for (UTLFId id2 : eqIdRetriever.retrieveEqIds(sid, Student.idHandler)) {
                    if(s_graduate_school_students.contains(id2)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
    /**
     * Old-GPA density histogram for one view. The left series shows all selected students; the
     * right series is split by grade (ythly) or by years since admission. The worker reads accs0
     * when it runs, and the link is returned at once.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram(File graphDir, String o1, StudentsResultAccumulator accs0, boolean ythly, int max_yth, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                // The student filter is applied first, then the view's result filter; the left
                // series is drawn from the narrowed accumulator.
                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[1];
                GPHistogram gph = acc.getGPHistogram(extractor, true);

                lefts[0] = new GraphPlotter.Data((ythly ? "全学年" : "全体") + "(" + acc.s_students.size() + ")", GPHistogram_Num);
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    lefts[0].values[x] = gph.hist_points[x];
                    lefts[0].str[x] = "" + gph.hist_points[x];
                    lefts[0].chk[x] = true;
                }

                GraphPlotter.Data[] rights = null;
                if(max_yth > 0) {
                    if(ythly) {
                        rights = new GraphPlotter.Data[max_yth];
                        for(int yth = 0; yth < max_yth; ++yth) {
                            // The subset already applies the view's result filter, so the
                            // right-series histogram uses an unfiltered extractor.
                            acc = accs.getSubset(new RF_Yth("==", yth + 1).and(gv.resultFilter));
                            rights[yth] = new GraphPlotter.Data((yth + 1) + "学年(" + acc.s_students.size() + ")", GPHistogram_Num);
                            gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                            for(int x = 0; x < GPHistogram_Num; x++) {
                                rights[yth].values[x] = gph.hist_points[x];
                                rights[yth].str[x] = "" + gph.hist_points[x];
                                rights[yth].chk[x] = true;
                            }
                        }
                    }else{
                        rights = new GraphPlotter.Data[max_yth * 2];
                        for(int yth = 0; yth < max_yth * 2; yth++) {
                            // Year buckets are exact except the last, which collects everything
                            // from that year on. With max_yth 4 there are buckets 1..7 and a "≧8"
                            // bucket.
                            acc = accs.getSubset(new RF_Yearth(yth < max_yth * 2 - 1 ? "==" : ">=", yth + 1).and(gv.resultFilter));
                            rights[yth] = new GraphPlotter.Data((yth < max_yth * 2 - 1 ? "" : "≧") + (yth + 1) + "年目(" + acc.s_students.size() + ")", GPHistogram_Num);
                            gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                            for(int x = 0; x < GPHistogram_Num; x++) {
                                rights[yth].values[x] = gph.hist_points[x];
                                rights[yth].str[x] = "" + gph.hist_points[x];
                                rights[yth].chk[x] = true;
                            }
                        }
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数" + (ythly ? "(全学年)" : "(全体)") + " [密度(人/GPA)]",
                                      lefts,
                                      0.0, "left top inside",
                                      "学生数" + (ythly ? "(学年毎)" : "(年目)") + " [密度(人/GPA)]",
                                      rights,
                                      "right top inside",
                                      false);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    EdbDoc.Container printResultGraph_GPA_Histogram_GS1(File graphDir, String o1, StudentsResultAccumulator accs0, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                GraphPlotter.Option_Colors option_colors = new GraphPlotter.Option_Colors("", new String[]{ "#c0c0ff", "#e0e0e0"} );
                GraphPlotter.Option_Linetypes option_linetypes = new GraphPlotter.Option_Linetypes("", new String[]{ "linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"blue\"",
                                                                                           "linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"black\"" });

                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    // A new filter object is built each pass; the "others" series uses its
                    // negation, so the two series of a pair partition the students.
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();

                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        acc = accs.getSubStudents(sf);
                        lefts[i] = new GraphPlotter.Data("院進学(" + acc.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        acc = accs.getSubStudents(sf.negate());
                        lefts[i] = new GraphPlotter.Data("他(" + acc.s_students.size() + ")", GPHistogram_Num);
                    }
                    GPHistogram gph = acc.getSubset(gv.resultFilter).getGPHistogram(extractor, true);

                    for (int x = 0; x < GPHistogram_Num; ++x) {
                        lefts[i].values[x] = gph.hist_points[x];
                        lefts[i].str[x] = "" + gph.hist_points[x];
                        lefts[i].chk[x] = true;
                    }
                }

                GraphPlotter.Data[] rights = null;
                rights = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();
                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("院進学(" + accs.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        accs = accs0.getSubStudents(sf.negate());
                        rights[i] = new GraphPlotter.Data("他(" + accs.s_students.size() + ")", GPHistogram_Num);
                    }
                    acc = accs.getSubset(gv.resultFilter);
                    GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                    for(int x = 0; x < GPHistogram_Num; x++) {
                        rights[i].values[x] = gph.hist_points[x];
                        rights[i].str[x] = "" + gph.hist_points[x];
                        rights[i].chk[x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数(全学生) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数 [密度(人/GPA)]",
                                      rights,
                                      false,
                                      option_colors,
                                      option_linetypes);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    /**
     * Like the GS1 version on the left. On the right, the students who moved on to graduate school
     * are split into any contributors and first contributors, so a first contributor appears in
     * both series.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram_GS(File graphDir, String o1, StudentsResultAccumulator accs0, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                GraphPlotter.Option_Colors option_colors = new GraphPlotter.Option_Colors("", new String[]{ "#c0c0ff", "#e0e0e0"} );
                GraphPlotter.Option_Linetypes option_linetypes = new GraphPlotter.Option_Linetypes("", new String[]{ "linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"blue\"",
                                                                                           "linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" });

                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for (int x = 0; x < GPHistogram_Num; ++x) {
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = new SF_GradeUpToGraduateSchool();

                    StudentsResultAccumulator acc = null;
                    if (i == 0) {
                        acc = accs.getSubStudents(sf);
                        lefts[i] = new GraphPlotter.Data("院進学(" + acc.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        acc = accs.getSubStudents(sf.negate());
                        lefts[i] = new GraphPlotter.Data("他(" + acc.s_students.size() + ")", GPHistogram_Num);
                    }
                    GPHistogram gph = acc.getSubset(gv.resultFilter).getGPHistogram(extractor, true);

                    for (int x = 0; x < GPHistogram_Num; ++x) {
                        lefts[i].values[x] = gph.hist_points[x];
                        lefts[i].str[x] = "" + gph.hist_points[x];
                        lefts[i].chk[x] = true;
                    }
                }

                GraphPlotter.Data[] rights = null;
                rights = new GraphPlotter.Data[2];
                for(int i = 0; i < 2; i++) {
                    Predicate<OneStudentResults> sf = null;
                    if (i == 0) {
                        sf = new SF_Contributor().and(new SF_GradeUpToGraduateSchool());
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("貢献(any)(" + accs.s_students.size() + ")", GPHistogram_Num);
                    } else {
                        sf = new SF_1stContributor().and(new SF_GradeUpToGraduateSchool());
                        accs = accs0.getSubStudents(sf);
                        rights[i] = new GraphPlotter.Data("貢献(1st)(" + accs.s_students.size() + ")", GPHistogram_Num);
                    }
                    StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);
                    GPHistogram gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(null), true);

                    for(int x = 0; x < GPHistogram_Num; x++) {
                        rights[i].values[x] = gph.hist_points[x];
                        rights[i].str[x] = "" + gph.hist_points[x];
                        rights[i].chk[x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績(GPA)",
                                      xvalues,
                                      "学生数(全学生) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数 [密度(人/GPA)]",
                                      rights,
                                      false,
                                      option_colors,
                                      option_linetypes);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }

    // true if another ID of the same student was a regular student on May 1st of the given year
    boolean studentIsBelongedAt(UTLFId sid, int year) {
         ArrayList<String> list = new ArrayList<>();
         for (UTLFId id2 : eqIdRetriever.retrieveEqIds(sid, Student.idHandler)) {
             if (!sid.equals(id2)) {
                 list.add(id2.toString());
             }
         }

         // A student with no other ID cannot be enrolled elsewhere, so no query is run.
         if (list.isEmpty()) return false;

         // A match needs one of the other IDs to be a regular student whose enrolment period spans
         // May 1 of the given year.
         PgRDB.Where where = new PgRDB.Where(StudentState.C_regular.eq("正規学生"),
                                 StudentState.C_sid.in(list),
                                 StudentState.C_begin.leq(new UDate(year, 5, 1).getText()),
                                 StudentState.C_end.geq(new UDate(year, 5, 1).getText()));

         Set<UTLFId> set2 = StudentState.getSetOfSIDs(config.getRDBCluster(), where, null, null, null, null, false);
         return !set2.isEmpty();
    }

    /**
     * Old-GPA density histogram, split by admission category. The right series take the students
     * of each category from the student-filtered set. For them the view's result filter is applied
     * inside the extractor, and GPHistogram also uses it for its credit check.
     */
    EdbDoc.Container printResultGraph_GPA_Histogram_Admission(File graphDir, String o1, StudentsResultAccumulator accs0, int max_yth, GraphView gv)
        throws UTLFException, IOException, SQLException {
        String rfn = graphDir.getName() + "/" + gv.fn + ".png", fn = graphDir + "/" + gv.fn;
        config.startWorker(cfg->{
                ResultExtractor extractor = new ResultExtractor_GPA_Old(gv.resultFilter);

                String[] xvalues = new String[GPHistogram_Num];
                for(int x = 0; x < GPHistogram_Num; ++x){
                    xvalues[x] = GPHistogram_Name[x];
                }

                StudentsResultAccumulator accs = accs0.getSubStudents(gv.studentFilter);
                StudentsResultAccumulator acc = accs.getSubset(gv.resultFilter);

                GraphPlotter.Data[] lefts = new GraphPlotter.Data[1];
                // The left series counts the students of the subset that still have matching
                // results, and its label shows that count.
                lefts[0] = new GraphPlotter.Data("全区分(" + acc.s_students.size() + ")", GPHistogram_Num);
                GPHistogram gph = acc.getGPHistogram(extractor, true);

                for (int x = 0; x < GPHistogram_Num; ++x) {
                    lefts [0].values[x] = gph.hist_points[x];
                    lefts [0].str   [x] = "" + gph.hist_points[x];
                    lefts [0].chk   [x] = true;
                }

                ArrayList<Predicate<OneStudentResults>> l_sf_kinds = new ArrayList<>();
                Set<String> allset = new HashSet<>();
                for(int k = 0; k < admission_kinds.length; ++k) {
                    l_sf_kinds.add(new SF_AdmissionKind(Arrays.asList(admission_kinds[k].kinds)));
                    allset.addAll(Arrays.asList(admission_kinds[k].kinds));
                }

                GraphPlotter.Data[] rights = new GraphPlotter.Data[admission_kinds.length];
                for (int k = 0; k < l_sf_kinds.size(); ++k) {
                    acc = accs.getSubStudents(l_sf_kinds.get(k));
                    rights[k] = new GraphPlotter.Data(admission_kinds[k].name + "(" + acc.s_students.size() + ")", GPHistogram_Num);
                    gph = acc.getGPHistogram(new ResultExtractor_GPA_Old(gv.resultFilter), true);
                    for (int x = 0; x < GPHistogram_Num; ++ x) {
                        rights[k].values[x] = gph.hist_points[x];
                        rights[k].str   [x] = "" + gph.hist_points[x];
                        rights[k].chk   [x] = true;
                    }
                }

                SA.makeResultGraphOne(config,
                                      fn,
                                      "旧GPA分布（" + gv.title2 + "）（" + o1 + "）",
                                      "成績 (GPA)",
                                      xvalues,
                                      "学生数(全入試区分) [密度(人/GPA)]",
                                      lefts,
                                      0.0,
                                      "学生数(入試区分毎) [密度(人/GPA)]",
                                      rights,
                                      false);
            },
            config, 0);
        s_made_graphs.add(rfn);
        return EdbDoc.createImage(rfn, HTML.Attr.v_height("256")).linkTo(rfn, HTML.Attr.Target_blank);
    }
	/**
	 * Scatter plot of two filtered views of each student's results: one point per student in
	 * accs.s_sid whose cached record has results under both filters. Both axes are fixed to GP
	 * -0.4..5.6. The correlation label appears only with at least two points.
	 */
	private EdbDoc.Container plotCorrelationGraph(
		File graphDir, String gindex, StudentsResultAccumulator accs,
		String title,
		String xname, Predicate<ResultOne> filter_x,
		String yname, Predicate<ResultOne> filter_y,
		ResultExtractor extractor
	){
		String rfn = graphDir.getName()+"/"+gindex+".png";
		String fn = graphDir+"/"+gindex;
		Map<UTLFId, OneStudentResults> sid_to_accs = m_sid_to_accs;
		config.startWorker(cfg -> {
			accs.getAll();
			// Sized for every student; only the first n entries are filled and passed on, so
			// skipped students leave unused slots.
			GraphPlotter.DataXY data = new GraphPlotter.DataXY("学生", xname, yname, accs.s_sid.size());
			int n = 0;
			for (UTLFId sid:accs.s_sid){
				OneStudentResults student_accs = sid_to_accs.get(sid);
				if (student_accs==null)
					continue;
				OneStudentResults acc_x = student_accs.getSubset(filter_x);
				if (acc_x.resultsIsEmpty())
					continue;
				OneStudentResults acc_y = student_accs.getSubset(filter_y);
				if (acc_y.resultsIsEmpty())
					continue;
				data.xvalues[n] = extractor.extract(acc_x);
				data.yvalues[n] = extractor.extract(acc_y);
				n++;
			}
			SA.makeResultScatterGraphOne(config, fn, title, data, n,
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Option_Back("set label 1 'r = "+
					(n>1?TextUtility.textFromReal3g(3, calcCorrelationCoefficient(data, n)):"")+"' at 0,5 left"));
		}, config, 0);
		return
			EdbDoc.createImage(rfn, HTML.Attr.v_height("128")).linkTo(rfn, HTML.Attr.Target_blank);
	}
	/**
	 * Scatter plot with a raw per-student value on x, in practice the admission exam score.
	 * Negative x values (no score) are skipped.
	 */
	private EdbDoc.Container plotCorrelationGraph(
		File graphDir, String gindex, StudentsResultAccumulator accs,
		String title,
		String xname, ResultRetriever retriever_x,
		String yname, Predicate<ResultOne> filter_y,
		ResultExtractor extractor
	){
		String rfn = graphDir.getName()+"/"+gindex+".png";
		String fn = graphDir+"/"+gindex;
		Map<UTLFId, OneStudentResults> sid_to_accs = m_sid_to_accs;
		config.startWorker(cfg -> {
			accs.getAll();
			GraphPlotter.DataXY data = new GraphPlotter.DataXY("学生", xname, yname, accs.s_sid.size());
			int n = 0;
			double x_min = 10000;
			double x_max = 0;
			for (UTLFId sid:accs.s_sid){
				OneStudentResults student_accs = sid_to_accs.get(sid);
				if (student_accs==null)
					continue;
				double xv = retriever_x.retrieve(student_accs);
				if (xv<0)
					continue;
				OneStudentResults acc_y = student_accs.getSubset(filter_y);
				if (acc_y.resultsIsEmpty())
					continue;
				if (xv<x_min)
					x_min = xv;
				if (x_max<xv)
					x_max = xv;
				data.xvalues[n] = xv;
				data.yvalues[n] = extractor.extract(acc_y);
				n++;
			}
			// A narrow spread is widened by 5 on each side so the plot keeps a visible range:
			// scores 600..605 give 595..610. The correlation label sits a tenth of the way across.
			if (x_max-x_min<10){
				x_min -= 5;
				x_max += 5;
			}
			SA.makeResultScatterGraphOne(config, fn, title, data, n,
				new GraphPlotter.Range(x_min, x_max),
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Option_Back("set label 1 'r = "+
					(n>1?TextUtility.textFromReal3g(3, calcCorrelationCoefficient(data, n)):"")+"' at "+
					(x_min+(x_max-x_min)/10.)+",5 left"));
		}, config, 0);
		return
			EdbDoc.createImage(rfn, HTML.Attr.v_height("128")).linkTo(rfn, HTML.Attr.Target_blank);
	}
	/**
	 * Pearson correlation over the first num points. Points (1,2), (2,4), (3,6) give 1.0. If
	 * either coordinate is constant, or num is 0, the result is 0.
	 */
	private double calcCorrelationCoefficient(GraphPlotter.DataXY data, int num){
		if (num==0)
			return 0;
		double x_sum = 0.;
		double y_sum = 0.;
		for (int i=0; i<num; i++){
			x_sum += data.xvalues[i];
			y_sum += data.yvalues[i];
		}
		double x_ave = x_sum/num;
		double y_ave = y_sum/num;
		double x2_sum = 0.;
		double y2_sum = 0.;
		double xy_sum = 0.;
		for (int i=0; i<num; i++){
			double x = data.xvalues[i] - x_ave;
			double y = data.yvalues[i] - y_ave;
			x2_sum += x*x;
			y2_sum += y*y;
			xy_sum += x*y;
		}
		if (x2_sum>0 && y2_sum>0)
			return xy_sum/Math.sqrt(x2_sum*y2_sum);
		else
			return 0.;
	}
	/**
	 * Returns null; pages for this class are written by the opRdbStudentResult methods.
	 */
	@Override
	EdbDoc.Container create_dept(String fac_id, String dept_id, Set<String> dept_ids, PgRDB.Where state_condition)
	throws UTLFException, IOException, SQLException {
		return null;
	}
	@Override
	EdbDoc.Container create_faculty(String fac_id, UDict deptDict, PgRDB.Where state_condition)
	throws UTLFException, IOException, SQLException {
		return null;
	}
	/**
	 * Writes one organization's page for one year: a statistics table followed by a full-width row
	 * of graphs. The graph folder is named after dest, e.g. "stat-2019-A1-graph", matching the
	 * paths the index pages rebuild.
	 */
	private void opRdbStudentResult_Organization(
		File dest, OrganizationSpecifier<StudentsResultAccumulator> os,
		int y, EdbPrint ep_uss, File mediaFile
	)
	throws UTLFException, IOException, SQLException {
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.makeGraphDir(dest.getName()+"-graph");
		ep2.printOpening("学生成績に関する情報（"+os.name+"，"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.print(EP2.createBlockOnOffScript());
		EdbPrint ep = ep2.getHTML();
		ep.print(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度: "+y+"年度)"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		ep.puts("<div id=\""+y+"\" class=\"contents\">\n");
		// An accumulator already attached to the organization is reused; otherwise the results are
		// collected now. The hierarchy method detaches these after each level.
		StudentsResultAccumulator accs = os.getUserData();
		if (accs==null)
			accs = getResult(os, classify_mode, y);
		if (accs.getAll().s_students.size()>0){
			EdbDoc.Container table = EdbDoc.createTable(EdbDoc.TextSize.p90, HTML.Style.Display_inline);
			table.add(EdbDoc.createTableTitle(y+""));
			table.add(create_header(ep2.getHTML(), ep_uss, "組織名").enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container body = EdbDoc.createTableBody();
			EdbDoc.Container result = createResult(1, os, null, y, accs);
			body.add(result);
			if (ep_uss!=null)
				ep_uss.print(result);
			// The graph row spans the organization column plus every header column.
			body.add(EdbDoc.createCell(1, headerCells.length+1)
				.add(printResultGraph(ep2.getGraphDir(), 1, os, null, y, accs))
				.enclosedBy(EdbDoc.CT.TableRow));
			table.add(body);
			ep2.print(table);
		}
		ep2.puts("</div>\n\n");
		ep2.printEnding();
		ep2.close();
	}
	/**
	 * Lays out index graphs for one organization. A year is shown only if at least one of its
	 * graphs in the given groups was scheduled. With yearPageBreak, each year gets its own
	 * heading, table and page break; without it, all years share one table with a leading year
	 * column.
	 */
	private EdbDoc.Container createOrganizationBodyForIndex(
		File base_dest, OrganizationSpecifier<StudentsResultAccumulator> os,
		GraphView[][] graphViewGroups, String height, boolean yearPageBreak
	){
		EdbDoc.Container container = new EdbDoc.Container();
		if (!yearPageBreak)
			container.add(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度)"+
				(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		EdbDoc.Container tcon = new EdbDoc.Container();
		for (int year=year_from; year<=year_to; year++){
			boolean something_was_made = false;
			for (GraphView[] group : graphViewGroups){
				for (GraphView gv : group){
					if (gv==null)
						continue;
					// Rebuilds the path recorded by the year pages. Base "stat", year 2019 and
					// organization ID A1 give "stat-2019-A1-graph/old-gpa-dist.png".
					String rfn = base_dest.getName()+"-"+year+"-"+os.uniqueID+"-graph/"+gv.fn+".png";
					if (s_made_graphs.contains(rfn)){
						something_was_made = true;
						break;
					}
				}
				if (something_was_made)
					break;
			}
			if (something_was_made){
				if (yearPageBreak){
					container.add(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度="+year+"年度)"+
						(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
					// Each year starts a fresh table when it has its own page section.
					tcon = new EdbDoc.Container();
				}
				for (GraphView[] group : graphViewGroups){
					EdbDoc.Container tr1 = EdbDoc.createTableRow();
					EdbDoc.Container tr2 = EdbDoc.createTableRow();
					if (!yearPageBreak){
						tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(classifyModeString()+"年度"));
						tr2.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(year+""));
					}
					for (GraphView gv : group){
						String title = gv==null?"":gv.title;
						tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(title));
						EdbDoc.Container con = null;
						if (gv!=null){
							String rfn = base_dest.getName()+"-"+year+"-"+os.uniqueID+"-graph/"+gv.fn+".png";
							if (s_made_graphs.contains(rfn))
								con = EdbDoc.createImage(rfn, HTML.Attr.v_height(height))
									.linkTo(rfn, HTML.Attr.Target_blank);
						}
						tr2.add(EdbDoc.createCell().add(con));
					}
					tcon.add(tr1, tr2);
				}
				if (yearPageBreak){
					container.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
						.add(tcon.enclosedBy(EdbDoc.CT.Table, HTML.Style.Display_block)));
					if (year<year_to)
						container.add(EP2.createPageBreak());
				}
			}
		}
		if (!yearPageBreak)
			container.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
				.add(tcon.enclosedBy(EdbDoc.CT.Table, HTML.Style.Display_block)));
		return container;
	}
	/**
	 * Writes one organization's cross-year index page at 164-pixel graph height. It must run after
	 * all year pages, because it only links graphs already in s_made_graphs.
	 */
	private void makeOrganizationForIndex(
		File dest, File base_dest, OrganizationSpecifier<StudentsResultAccumulator> os, File mediaFile
	)
	throws IOException {
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.printOpening("学生成績に関する情報（"+os.name+"，"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.print(EP2.createBlockOnOffScript());
		ep2.print(EP2.limitHTML(
			createOrganizationBodyForIndex(base_dest, os, new GraphView[][]{
					gv_group1, gv_group_le1, gv_group_le2, gv_group_ge2,
					gv_group3
				}, "164", true)
		));
		ep2.printEnding();
		ep2.close();
	}
	/**
	 * Walks the organization tree for one year. Organizations without students in that year are
	 * skipped. Each gets its own page and a list item linking to it; first-level children are
	 * placed in a collapsed list.
	 */
	private EdbDoc.Container opRdbStudentResult_Hierarchy(
		File base_dest, List<OrganizationSpecifier<StudentsResultAccumulator>> list,
		int y, EdbPrint ep_uss, File mediaFile, int layer
	)
	throws UTLFException, IOException, SQLException {
		EdbDoc.Container container = new EdbDoc.Container();
		for (OrganizationSpecifier<StudentsResultAccumulator> os:list){
			if (!os.studentExists(config.getRDBCluster(), classify_mode, y))
				continue;
			String dest = base_dest+"-"+os.uniqueID;
			EdbDoc.Container li = new EdbDoc.Container(EdbDoc.CT.ListItem)
				.add(
					EdbDoc.createBlock(os.name, EdbDoc.TextWeight.Bold)
						.linkTo(new File(dest).getName()+".html"),
					EdbDoc.createBlock("（"+y+"年度）", EdbDoc.TextSize.p95)
				);
			opRdbStudentResult_Organization(new File(dest), os, y, ep_uss, mediaFile);
			List<OrganizationSpecifier<StudentsResultAccumulator>> children = os.getChildren();
			if (!children.isEmpty()){
				EdbDoc.Container ul = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
				if (layer==1){
					String blockId = "block-"+os.uniqueID;
					li.add(EP2.createBlockOnOffButton(blockId));
					ul.add(HTML.Attr.v_id(blockId), HTML.Style.Display_none);
				}
				ul.add(opRdbStudentResult_Hierarchy(base_dest, children, y, ep_uss, mediaFile, layer+1));
				li.add(ul);
			}
			container.add(li);
		}
		// Detaches the cached accumulators of this level so they are not kept after use.
		list.stream().forEach(os->os.setUserData(null));
		return container;
	}
	/**
	 * Writes the year page. Heading and list markup go out in HTML-only mode so that only the
	 * statistics rows reach the USS table opened here; rows are added per organization inside
	 * opRdbStudentResult_Organization. ep_uss must be non-null, as it is dereferenced directly.
	 */
	private void opRdbStudentResult(File dest, List<OrganizationSpecifier<StudentsResultAccumulator>> list, int y, EdbPrint ep_uss, File mediaFile)
	throws UTLFException, IOException, SQLException {
		// These bounds appear only in the progress line on standard error.
		String dateBegin = y+"-04-00", dateEnd = (y+1)+"-03-99";
		System.err.println("\t"+dest.getName()+"\t"+classify_mode+"\t"+dateBegin+" - "+dateEnd);
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.makeGraphDir(dest.getName()+"-graph");
		ep2.printOpening("学生成績に関する情報（"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.setUSS(ep_uss);
		ep2.print(EP2.createBlockOnOffScript());
		EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
		ep2.print(EdbDoc.createHeading(2, "学生成績 ("+classifyModeString()+"年度: "+y+"年度)"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		ep2.puts("<div id=\""+y+"\" class=\"contents\">\n");
		ep2.puts("<ul>\n");
		ep2.restoreMode(oldmode);
		ep_uss.tableStart(0,0);
		ep_uss.print(EdbDoc.createTableTitle(y+""));
		ep_uss.print(create_header(ep2.getHTML(), ep_uss, "組織名").enclosedBy(EdbDoc.CT.TableHead));
		oldmode = ep2.setMode(EP2.Mode.HTML_only);
		ep2.print(opRdbStudentResult_Hierarchy(dest, list, y, ep_uss, mediaFile, 1).enclosedBy(EdbDoc.CT.TableBody));
		ep2.restoreMode(oldmode);
		ep_uss.tableEnd();
		oldmode = ep2.setMode(EP2.Mode.HTML_only);
		ep2.puts("</ul>\n");
		ep2.puts("</div>\n\n");
		ep2.restoreMode(oldmode);
		ep2.setUSS(null);
		ep2.printEnding();
		ep2.close();
	}

    /**
     * Credit-weighted mean standard-scale GP of the filtered results; 0.0 when the filtered
     * results carry no credits.
     */
    class ResultExtractor_GPA_Std extends ResultExtractor {
	ResultExtractor_GPA_Std(Predicate<ResultOne> filter){
	    super(filter);
	}

	@Override
	double extract(OneStudentResults acc){
	    OneStudentResults a0 = applyFilter(acc);
	    if(a0.gp_credits == 0.0)
		return 0.0;
	    return a0.gp_std / a0.gp_credits;
	}
    }

    /**
     * Entry point. Setting the resolver and ID retriever and loading the graduate-school set must
     * come first, because collection tasks and filters use them. The year loop then writes every
     * year page and fills s_made_graphs. Only after that can the organization index and summary
     * pages link the scheduled graphs, and the set is cleared at the end.
     */
    void opRdbStudentResult(UTLFResolver res,String dst)throws UTLFException,IOException,SQLException
    {
	resolver = res;
	Logistics.setUTLFResolver(resolver);
	eqIdRetriever = new Logistics.EqIdRetriever(new UTLFRepositoryResolver(Logistics.createRepositoryClient(true,true)),true);

	s_graduate_school_students = new HashSet<>();
	for(String sid:config.getRDBCluster().select1(new PgRDB.Fields(SA.Student.S_sid),new PgRDB.From(SA.Student.t_student),new PgRDB.Where(SA.Student.S_position.eq("大学院学生"))))
	    s_graduate_school_students.add(new UTLFId(sid));
	System.err.println("# of Graduate School Students ="+s_graduate_school_students.size());

	EP2 ep2 = new EP2(new File(dst).getParentFile(),
			  new File(dst+".html").getName(),
			  new File(dst).getName(),
			  "../../../css/common.css");
	if (!ep2.open(edb)) {
	    return;
	}
	ep2.makeGraphDir(new File(dst).getName()+"-graph");
	ep2.printOpening("学生成績に関する情報（"+classifyModeString()+"年度による分類）"+(TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""));
	ep2.print(ep2.createLinkToMedias(ep2.uss_file.getName()));
	ep2.print(EP2.createBlockOnOffScript());

        EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);

	ep2.print(EdbDoc.createHeading(2,"学生成績に関する情報（"+classifyModeString()+"年度による分類）-年度別"+(TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
	EdbDoc.Container ul = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
	for(int y = year_from;y <= year_to;++y){
	    String dest = dst+"-"+y;
	    ul.add((new EdbDoc.Text(""+y+"年度").linkTo(new File(dest).getName()+".html",EdbDoc.TextWeight.Bold)).enclosedBy(EdbDoc.CT.ListItem));
	    // Fresh cache per year: EVAL-mode records depend on the year, and graph workers of earlier
	    // years keep their own map reference.
	    m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());
	    opRdbStudentResult(new File(dest),organizationSpecifiers,y,ep2.getUSS(),ep2.uss_file);
	}
	ep2.print(ul.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

	ep2.print(EdbDoc.createHeading(2,"学生成績に関する情報（"+classifyModeString()+"年度による分類）-組織別"+(TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
	ep2.print(createOrganizationIndex(dst,organizationSpecifiers,1,ep2.uss_file)
		  .enclosedBy(EdbDoc.CT.UnorderedList)
		  .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

	String blockId = "summary-graphs";
	ep2.print(EdbDoc.createHeading(2,"学生成績に関する情報"    
				       +"（"+classifyModeString()+"年度による分類）"
				       + "-概況" 
				       + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""))
		  .add(EP2.createBlockOnOffButton(blockId)));
	// The summary block starts hidden and is toggled by the button added to the heading above.
	ep2.print(createOrganizationBodies(dst, organizationSpecifiers)
		  .enclosedBy(EdbDoc.CT.UnorderedList)
		  .enclosedBy(EdbDoc.CT.Division,
			      HTML.Attr.Class_contents,
			      HTML.Attr.v_id(blockId),
			      HTML.Style.Display_none));

	ep2.printEnding();
	ep2.close();
        ep2.restoreMode(oldmode);

	s_made_graphs.clear();
    }

    /**
     * Recursively writes one cross-year index page per organization and returns nested list items
     * linking to them; first-level children start collapsed.
     */
    EdbDoc.Container createOrganizationIndex(String base_dst,List<OrganizationSpecifier<StudentsResultAccumulator>> list,int layer,File mediaFile)throws IOException{
	EdbDoc.Container container = new EdbDoc.Container();
	for(OrganizationSpecifier<StudentsResultAccumulator> os:list){
	    String dest = base_dst+"-"+os.uniqueID;
	    EdbDoc.Container con = (new EdbDoc.Container())
		.add((new EdbDoc.Text(os.name))
		     .linkTo(new File(dest).getName()+".html",EdbDoc.TextWeight.Bold));
	    makeOrganizationForIndex(new File(dest),new File(base_dst),os,mediaFile);
	    List<OrganizationSpecifier<StudentsResultAccumulator>> children = os.getChildren();
	    if(!children.isEmpty()){
		EdbDoc.Container ul = createOrganizationIndex(base_dst,children,layer+1,mediaFile).enclosedBy(EdbDoc.CT.UnorderedList);
		if(layer == 1){
		    String blockId = "block-"+os.uniqueID;
		    con.add(EP2.createBlockOnOffButton(blockId));
		    ul.add(HTML.Attr.v_id(blockId),HTML.Style.Display_none);
		}
		con.add(ul);
	    }
	    container.add(con.enclosedBy(EdbDoc.CT.ListItem));
	}
	return container;
    }

    /**
     * Builds the summary section: for each organization, recursively, a grade-split histogram row
     * and a ≦2 admission histogram row, each on its own page at 384-pixel height.
     */
    EdbDoc.Container createOrganizationBodies(String base_dst,List<OrganizationSpecifier<StudentsResultAccumulator>> list){
	EdbDoc.Container container = new EdbDoc.Container();
	for(OrganizationSpecifier<StudentsResultAccumulator> os:list){
	    container.add(EP2.createPageBreak());
	    container.add(createOrganizationBodyForIndex(new File(base_dst),os,new GraphView[][]{gv_group3},"384",true));
	    container.add(EP2.createPageBreak());
	    container.add(createOrganizationBodyForIndex(new File(base_dst),os,new GraphView[][]{gv_group1_le2},"384",true));

	    List<OrganizationSpecifier<StudentsResultAccumulator>> children = os.getChildren();
	    if(!children.isEmpty()){
		container.add(createOrganizationBodies(base_dst,children));
	    }
	}
	return container;
    }

    /**
     * Draws the old-GPA version of the per-grade pass-share and GPA chart on the calling thread;
     * its data preparation matches the first graph of printResultGraph.
     */
    private void printOldGpaResultGraph(int max_yth,StudentsResultAccumulator accs,String fn, OrganizationSpecifier os, Config cfg)throws Exception
    {
	String xvalues[] = new String[max_yth];
	for(int yth = 0;yth < max_yth;++yth)
	    xvalues[yth] = ""+(1+yth)+"学年";

	GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
	lefts[0] = new GraphPlotter.Data("合格",max_yth);
	lefts[1] = new GraphPlotter.Data("不合格",max_yth);
	for(int yth = 0;yth < max_yth;++yth){
	    StudentsResultAccumulator acc = accs.getYth(1+yth);
	    boolean chk = acc.regists > 0;
	    if(chk){
		lefts[0].values[yth] =  ((double)acc.success) / acc.regists;
		lefts[0].str[yth] = ""+(lefts[0].values[yth]);
		lefts[0].chk[yth] = true;
		lefts[1].values[yth] = 1-lefts[0].values[yth];
		lefts[1].str[yth] = ""+(lefts[1].values[yth]);
		lefts[1].chk[yth] = true;
	    }
	    else{
		lefts[0].values[yth] = 0;
		lefts[0].str[yth] = ""+(lefts[0].values[yth]);
		lefts[0].chk[yth] = true;
		lefts[1].values[yth] = 0;
		lefts[1].str[yth] = ""+(lefts[1].values[yth]);
		lefts[1].chk[yth] = true;
	    }
	}

	GraphPlotter.Data[] rights = new GraphPlotter.Data[2];
	rights[0] = new GraphPlotter.Data("旧GPA",max_yth);
	rights[1] = new GraphPlotter.Data("旧GPA(合)",max_yth);

	ResultExtractor[] extractors = {
	    new ResultExtractor_GPA_Old(null),
	    new ResultExtractor_GPA_Old(ResultOne::isSuccessed)
	};
	for(int yth = 0;yth < max_yth;++yth){
	    StudentsResultAccumulator acc = accs.getYth(1+yth);
	    for(int i = 0;i < 2;++i){
		rights[i].values[yth] = acc.getAverage(extractors[i]);
		rights[i].sd[yth] = acc.getStandardDeviation(extractors[i]);
		rights[i].str[yth] = ""+(rights[i].values[yth]);
		rights[i].chk[yth] = acc.regists > 0;
	    }
	}
	SA.makeResultGraphOne(config,
				 fn,
				 "旧GPA（"+os.name+"）",
				 "成績",
				 xvalues,
				 "合格率",
				 lefts,
				 1.0,
				 "GPA",
				 rights,
				 true);
    }
    /**
     * Same chart as printOldGpaResultGraph, using standard-scale GPA.
     */
    private void printStdGpaResultGraph(int max_yth,StudentsResultAccumulator accs,String fn, OrganizationSpecifier os, Config cfg)throws Exception
    {
	String xvalues[] = new String[max_yth];
	for(int yth = 0;yth < max_yth;++yth)
	    xvalues[yth] = ""+(1+yth)+"学年";

	GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
	lefts[0] = new GraphPlotter.Data("合格",max_yth);
	lefts[1] = new GraphPlotter.Data("不合格",max_yth);
	for(int yth = 0;yth < max_yth;++yth){
	    StudentsResultAccumulator acc = accs.getYth(1+yth);
	    boolean chk = acc.regists > 0;
	    if(chk){
		lefts[0].values[yth] =  ((double)acc.success) / acc.regists;
		lefts[0].str[yth] = ""+(lefts[0].values[yth]);
		lefts[0].chk[yth] = true;
		lefts[1].values[yth] = 1-lefts[0].values[yth];
		lefts[1].str[yth] = ""+(lefts[1].values[yth]);
		lefts[1].chk[yth] = true;
	    }
	    else{
		lefts[0].values[yth] = 0;
		lefts[0].str[yth] = ""+(lefts[0].values[yth]);
		lefts[0].chk[yth] = true;
		lefts[1].values[yth] = 0;
		lefts[1].str[yth] = ""+(lefts[1].values[yth]);
		lefts[1].chk[yth] = true;
	    }
	}

	GraphPlotter.Data[] rights = new GraphPlotter.Data[2];
	rights[0] = new GraphPlotter.Data("標準GPA",max_yth);
	rights[1] = new GraphPlotter.Data("標準GPA(合)",max_yth);

	ResultExtractor[] extractors = {
	    new ResultExtractor_GPA_Std(null),
	    new ResultExtractor_GPA_Std(ResultOne::isSuccessed)
	};
	for(int yth = 0;yth < max_yth;++yth){
	    StudentsResultAccumulator acc = accs.getYth(1+yth);
	    for(int i = 0;i < 2;++i){
		rights[i].values[yth] = acc.getAverage(extractors[i]);
		rights[i].sd[yth] = acc.getStandardDeviation(extractors[i]);
		rights[i].str[yth] = ""+(rights[i].values[yth]);
		rights[i].chk[yth] = acc.regists > 0;
	    }
	}
	SA.makeResultGraphOne(config,
				 fn,
				 "標準GPA（"+os.name+"）",
				 "成績",
				 xvalues,
				 "合格率",
				 lefts,
				 1.0,
				 "GPA",
				 rights,
				 true);
    }

    /**
     * One admission category. s_kinds is the same list as kinds, held as a set for quick
     * membership tests.
     */
    static class AdmissionKind {
	String name;
	String[] kinds;
	HashSet<String> s_kinds;

	AdmissionKind(String n,String[] k){
	    name = n;
	    kinds = k;
	    s_kinds = new HashSet<String>(Arrays.asList(kinds));
	};
    }

    /**
     * Collects one student's results for the given year and adds them to the shared accumulator.
     * The student is registered first, so a later task for the same student returns at once. The
     * student's record is taken from m_sid_to_accs when another organization already loaded it.
     */
    class OneStudentResultsCollectionTask {
	StudentsResultAccumulator accs;
	UTLFId sid;
	int year;

	OneStudentResultsCollectionTask(StudentsResultAccumulator a, UTLFId id,int y) {
	    accs = a;
	    sid = id;
	    year = y;
	}

	public void execute(){
	    if(accs.getAll().isRegistered(sid))
		return;
	    try{
		accs.getAll().register(sid);

		OneStudentResults student_accs = m_sid_to_accs.get(sid);
		if(student_accs == null){
		    student_accs = new OneStudentResults();
		    // Every equivalent ID is scanned, so results stored under older or newer IDs of the
		    // same person are gathered under the one SID.
		    for(UTLFId esid:StudentChange.getEquivalentSID(config.getRDBCluster(),sid)){

			UTLFId admid = SA.Student.getAdmissionID(config.getRDBCluster(), esid);
			if(admid != null){
			    UTLF u_adm = resolver.resolve(admid);
			    if(u_adm != null){
				UDict d_adm = u_adm.getContentDict();
				if(d_adm != null){
				    {
					// The exam score defaults to -1 when absent, and only a non-negative value is
					// stored; a later equivalent ID with a score overwrites an earlier one.
					double v = d_adm.getReal(new UPath("センター試験","素点計"), -1d);
					if(v >= 0)
					    student_accs.admission_point = v;
				    }
				    student_accs.admission_kind = d_adm.getText(new UPath("選抜区分"),"");
				    // The admission year must be set before this ID's results are added, because
				    // ResultOne computes yearth from it.
				    student_accs.admission_year = (int)d_adm.getInteger(new UPath("年度"),0L);
				}
			    }
			}

			UTLF u_all = resolver.resolve(SA.Student.createStudentAllUTLFId(esid));
			if(u_all != null){
			    UDict d_stdall = u_all.getContentDict();
			    if(d_stdall == null)
				continue;
			    for(UDict rdict:d_stdall.getObjectList(UDict.class,"Result")){
				// In EVAL mode, only results evaluated in the page's year are kept; a missing
				// evaluation year reads as "0" and is dropped.
				if(classify_mode == SA.ClassifyMode.EVAL){
				    if(TextUtility.textToInteger(rdict.getText(new UPath("評価年度"),"0")) != year)
					continue;
				}
				    
				UReference ur = rdict.getNodeObject(UReference.class,"Subject");
				if(ur == null)
				    continue;

				// With a subject list given, only subjects marked true pass; both the false and
				// the unmarked case skip the result.
				if(subjectDict != null){
				    String mark = subjectDict.getText(new UPath(ur.getText()),"");
				    if(Config.isTrueCharacter(mark)){
				    }
				    else if(Config.isFalseCharacter(mark)){
					continue;
				    }
				    else{
					continue;
				    }
				}
				    
				double cr = SASubject.getCreditByID(config.getRDBCluster(),ur);
				String name = SASubject.getNameByID(config.getRDBCluster(),ur);
				// rdict0, made by rdict.duplicate(), receives the credit count and subject name
				// looked up for the subject, and that copy is handed to the student record.
				UDict rdict0 = rdict.duplicate();
				rdict0.putNodeObject("単位数",new UReal(cr));
				rdict0.putNodeObject("科目名",new UString(name));
				student_accs.add(sid,rdict0);
			    }
			}
			else{
			    System.err.println("Failed to load: "+esid);
			}
		    }

		    // The record is cached even when it holds no results, so the loading is not repeated
		    // for this year.
		    m_sid_to_accs.put(sid,student_accs);
		}

		// Every processed student enters s_sid, the list the scatter plots iterate. accumulate
		// adds the record only if it has results.
		accs.s_sid.add(sid);
		accs.accumulate(student_accs);
	    }
	    catch(UTLFException|IOException|SQLException ex){
		System.err.println(ex);
	    }
	}
    }
	/**
	 * Aggregate over many students: counts and credit-weighted GP sums, the students and subjects
	 * seen, and the list of per-student records used for averages, medians and histograms.
	 * accumulate is synchronized because collection tasks call it concurrently.
	 */
	class StudentsResultAccumulator{
		// regists: number of accumulated results (course registrations)
		int regists=0;
		int success=0;
		int failure=0;
		double points=0;
		double gp_std=0.0;
		double gp_old=0.0;
		double gp_credits=0;
		double s_gp_std=0.0;
		double s_gp_old=0.0;
		double s_gp_credits=0;

		Set<UTLFId> s_students=Collections.synchronizedSet(new HashSet<UTLFId>());
		Set<UTLFId> s_subjects=Collections.synchronizedSet(new HashSet<UTLFId>());

		ArrayList<OneStudentResults> student_accs=new ArrayList<OneStudentResults>();

		synchronized void accumulate(OneStudentResults acc){
			// A record with no students (no usable results) adds nothing.
			if(acc.s_students.size()>0){
				regists+=acc.numberOfResults();
				success+=acc.numberOfSuccesses();
				failure+=acc.numberOfFailures();
				points+=acc.points;
				gp_std+=acc.gp_std;
				gp_old+=acc.gp_old;
				gp_credits+=acc.gp_credits;
				s_gp_std+=acc.s_gp_std;
				s_gp_old+=acc.s_gp_old;
				s_gp_credits+=acc.s_gp_credits;
				s_students.addAll(acc.s_students);
				s_subjects.addAll(acc.s_subjects);
				student_accs.add(acc);
			}
		}

		/**
		 * Unweighted mean over students that have results; 0 when none do.
		 */
		double getAverage(ResultExtractor extractor){
			double v=0;
			int n=0;
			for(OneStudentResults acc:student_accs){
				if(acc.resultsIsEmpty()) continue;
				v+=extractor.extract(acc);
				n++;
			}
			return n>0 ? v/n : 0;
		}

		/**
		 * Population standard deviation as sqrt(E[v²] - E[v]²). Values 2 and 4 give E[v²] = 10 and
		 * E[v]² = 9, so 1.0.
		 */
		double getStandardDeviation(ResultExtractor extractor){
			double v1=0;
			double v2=0;
			int n=0;
			for(OneStudentResults acc:student_accs){
				if(acc.resultsIsEmpty()) continue;
				double v=extractor.extract(acc);
				v1+=v;
				v2+=v*v;
				n++;
			}
			if(n==0) return 0.0;
			return Math.sqrt(v2/n-(v1/n)*(v1/n));
		}

		/**
		 * Unlike getAverage, students without results are included here, with extractor value 0.
		 * The element at index size/2 of the sorted copy is returned, the upper middle for an even
		 * count; null when empty.
		 */
		OneStudentResults getMedian(ResultExtractor extractor){
			OneStudentResults acc=null;
			if(student_accs.size()!=0){
				if(student_accs.size()==1){
					acc=student_accs.get(0);
				}else{
					OneStudentResults[] accs
					  =student_accs.toArray(new OneStudentResults[0]);
					if(accs!=null){
						Arrays.sort(accs,new Comparator<OneStudentResults>(){
							@Override
							public int compare(OneStudentResults o1,OneStudentResults o2){
								double v=extractor.extract(o1)-extractor.extract(o2);
								if(v<0.0) return -1;
								if(v>0.0) return 1;
								return 0;
							}
							@Override
							public boolean equals(Object o){return false;}
						});
						acc=accs[accs.length/2];
					}
				}
			}
			return acc;
		}

		//
		//Returning GradePoint Histogram
		//
		GPHistogram getGPHistogram(ResultExtractor extractor,boolean smoothing){
			GPHistogram gph=new GPHistogram();
			for(OneStudentResults acc:student_accs){
				if(acc.resultsIsEmpty()) continue;
				if((new ResultExtractor_Credits(extractor.filter)).extract(acc)<=0.0) continue;
				if(smoothing) gph.add_smoothing(extractor.extract(acc));
				else gph.add(extractor.extract(acc));
			}
			return gph;
		}
		//
		//Registration
		//
		
		boolean isRegistered(UTLFId ur){
			// Registration uses s_students, so a registered student counts toward the top-level
			// student number even without usable results.
			return s_students.contains(ur);
		}
		void register(UTLFId ur){
			s_students.add(ur);
		}

		/**
		 * SIDs processed by collection tasks. getSubset and getSubStudents do not copy it, so
		 * derived accumulators have an empty s_sid.
		 */
		Set<UTLFId> s_sid=Collections.synchronizedSet(new HashSet<UTLFId>());
		StudentsResultAccumulator getAll(){
			return this;
		}
		/**
		 * Returns results earned in grade yth. Unlike OneStudentResults.getYth, 0 selects results
		 * with recorded grade 0 rather than everything.
		 */
		StudentsResultAccumulator getYth(int yth){
			if(yth<0||YEARTHs<=yth){
				System.err.println("StudentsResultAccumulator.getYth("+yth+"): yth is invalid.");
				return this;
			}
			return getSubset(new RF_Yth("==",yth));
		}
		/**
		 * Filters every student's results in parallel, then accumulates the non-empty ones one by
		 * one in stream order.
		 */
		StudentsResultAccumulator getSubset(Predicate<ResultOne> rf){
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			for(OneStudentResults acc:student_accs.stream().parallel()
					.map((a)->{return a.getSubset(rf);})
					.collect(Collectors.toList())){
				if(acc.resultsIsEmpty()) continue;
				accs.accumulate(acc);
			}
			return accs;
		}
		/**
		 * Keeps whole student records that pass sf; unlike getSubset, the results themselves are
		 * not filtered.
		 */
		StudentsResultAccumulator getSubStudents(Predicate<OneStudentResults> sf){
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			for(OneStudentResults acc:student_accs.stream().filter(sf)
					.collect(Collectors.toList())){
				accs.accumulate(acc);
			}
			return accs;
		}
	}
	
	/**
	 * True when any equivalent ID of the record's students is listed as a first contributor;
	 * always false without the contributor option.
	 */
	class SF_1stContributor implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			if(s_student_1st_contributors==null) return false;
			for(UTLFId sid:new ArrayList<UTLFId>(student.s_students)){

				for(UTLFId id2:eqIdRetriever.retrieveEqIds(sid,Student.idHandler)){
					if(s_student_1st_contributors.contains(id2)) return true;
				}
			}
			return false;
		}
	}
	/**
	 * Same as SF_1stContributor, but checks the set of contributors in any author position.
	 */
	class SF_Contributor implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			if(s_student_contributors==null) return false;
			for(UTLFId sid:new ArrayList<UTLFId>(student.s_students)){

				for(UTLFId id2:eqIdRetriever.retrieveEqIds(sid,Student.idHandler)){
					if(s_student_contributors.contains(id2)) return true;
				}
			}
			return false;
		}
	}
	/**
	 * Accepts a student whose admission kind is in the given collection; the collection is copied
	 * into a set at construction.
	 */
	class SF_AdmissionKind implements Predicate<OneStudentResults>{
		Set<String> set=new HashSet<String>();
		SF_AdmissionKind(Collection<String> ss){ set.addAll(ss);}
		@Override
		public boolean test(OneStudentResults student){
			return set.contains(student.admission_kind);
		}
	}
	/**
	 * One student's results with running sums. gp_std, gp_old and gp_credits are credit-weighted
	 * sums over credited results, and the s_ fields repeat them for passed results only. Admission
	 * fields default to -1, "" and 0 when no admission record was found.
	 */
	class OneStudentResults{
		ArrayList<ResultOne> l_results=new ArrayList<ResultOne>();
		double points=0.0;
		double gp_std=0.0;
		double gp_old=0.0;
		double gp_credits=0.0;
		double s_gp_std=0.0;
		double s_gp_old=0.0;
		double s_gp_credits=0.0;
		double admission_point=-1.0;
		String admission_kind="";
		int admission_year=0;

		Set<UTLFId> s_students=Collections.synchronizedSet(new HashSet<UTLFId>());
		Set<UTLFId> s_subjects=Collections.synchronizedSet(new HashSet<UTLFId>());

		//
		//registration
		//
		boolean isRegistered(UTLFId ur){
			return s_students.contains(ur);
		}
		void register(UTLFId ur){
			s_students.add(ur);
		}

		int numberOfResults(){
			return l_results.size();
		}

		boolean resultsIsEmpty(){
			return l_results.isEmpty();
		}

		int numberOfSuccesses(){
			return (int)l_results.stream().filter(ResultOne::isSuccessed).count();
		}

		int numberOfFailures(){
			return (int)l_results.stream().filter(ResultOne::isFailured).count();
		}

		/**
		 * Results with an unavailable status are dropped before anything is recorded. A result
		 * without a subject reference still registers the student, but adds no result.
		 */
		synchronized void add(UTLFId sid,UDict dict) throws UTLFException,SQLException{
			if(!StudentResult.isAvailableStatus(dict)) return;
			s_students.add(sid);
			UReference ur=dict.getNodeObject(UReference.class,"Subject");
			if(ur==null) return;
			UTLFId subject=new UTLFId(ur);
			s_subjects.add(subject);
			add(new ResultOne(sid,subject,dict,admission_year));
		}

		void add(ResultOne r){
			s_students.add(r.student);
			s_subjects.add(r.subject);
			// Only results with positive credits enter the sums; every result goes into l_results,
			// so counts include zero-credit results. A 2-credit pass at standard GP 3.0 adds 2 to
			// gp_credits and 6 to gp_std.
			if(0.0<r.credits){
				gp_credits+=r.credits;
				points+=r.gp_std;
				gp_std+=r.gp_std*r.credits;
				gp_old+=r.gp_old*r.credits;
				if(r.successed){
					s_gp_credits+=r.credits;
					s_gp_std+=r.gp_std*r.credits;
					s_gp_old+=r.gp_old*r.credits;
				}
			}
			l_results.add(r);
		}
		
		/**
		 * 0 means all results and returns this record itself; 1..6 select that grade.
		 */
		OneStudentResults getYth(int yth){
			if(yth<0||YEARTHs<=yth){
				System.err.println("OneStudentResults.getYth("+yth+"): yth is invalid.");
				return this;
			}
			if(yth==0) return this;
			return getSubset(new RF_Yth("==",yth));
		}
		/**
		 * A null filter returns this record itself, not a copy. Otherwise the admission fields are
		 * copied and the sums are rebuilt by re-adding each matching result.
		 */
		OneStudentResults getSubset(Predicate<ResultOne> rf){
			if(rf==null) return this;
			OneStudentResults acc=new OneStudentResults();
			acc.admission_point=admission_point;
			acc.admission_kind=admission_kind;
			acc.admission_year=admission_year;
			for(ResultOne r:l_results.stream().filter(rf).collect(Collectors.toList())) acc.add(r);
			return acc;
		}
	}
	
	/**
	 * Gives the admission exam score, -1 when none was loaded; the scatter plot skips negative
	 * values.
	 */
	class ResultRetriever_Admission extends ResultRetriever{
		@Override
		double retrieve(OneStudentResults acc){
			
			return acc.admission_point;
		}
	}
	/**
	 * Base for per-student raw values that do not depend on result filtering.
	 */
	abstract class ResultRetriever{
		abstract double retrieve(OneStudentResults acc);
	}
	/**
	 * Total credits of the filtered results. getGPHistogram uses it to skip students with nothing
	 * credited under a view's filter.
	 */
	class ResultExtractor_Credits extends ResultExtractor{
		ResultExtractor_Credits(Predicate<ResultOne> filter){super(filter);}
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults a0=applyFilter(acc);
			return a0.gp_credits;
		}
	};
	/**
	 * One graded result with both GP scales, read from the record by GradePoint. Credits, the
	 * point score and pass status come from the standard scale. yth is the recorded grade, 0 when
	 * missing. yearth is evaluation year minus admission year plus one: evaluated 2019 after
	 * admission in 2017 gives 3; with admission year 0 it becomes 2020.
	 */
	static class ResultOne{
		UTLFId student;
		UTLFId subject;
		double gp_std;
		double gp_old;
		double credits;
		double points;
		boolean successed;
		int yth;
		int yearth;
		ResultOne(UTLFId sid,UTLFId sub,UDict dict,int adm_year) throws UTLFException{
			student=sid;
			subject=sub;
			GradePoint rgp_std=GradePoint.Standard.parseResult(dict);
			GradePoint rgp_old=GradePoint.Oldies.parseResult(dict);
			gp_std=rgp_std.getGradePoint();
			gp_old=rgp_old.getGradePoint();
			credits=rgp_std.getCredits();
			points=rgp_std.getPoint();
			successed=rgp_std.isSuccessed();
			yth=TextUtility.textToInteger(dict.getText(new UPath("取得時学年"),"0"));
			yearth=TextUtility.textToInteger(dict.getText(new UPath("評価年度"),"0"))-adm_year+1;
		}
		boolean isSuccessed(){ return successed;}
		boolean isFailured(){ return !successed;}
		boolean isYth(int y){return (yth==y);}
	}
}
