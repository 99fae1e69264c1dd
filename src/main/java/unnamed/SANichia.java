/*
 * Gathers, for students admitted in a range of years, their profile, admission, career,
 * scholarship and course-grade data, and writes it out as a spreadsheet with one row per student
 * record, plus an HTML page that links to it. opMakeDataForNichia sets the shared resolvers, then
 * for each year and each organization specifier calls getResult, which runs one
 * OneStudentResultsCollectionTask per student on worker threads. Each task resolves a student's
 * records once, caches the resulting OneStudentResults in the synchronized map m_sid_to_accs, and
 * adds it to that call's accumulator. Once all years are done, makeNichiaData walks the cached map
 * in key order. It regroups prefectures and entry kinds into coarser classes, fills GPA and credit
 * columns per grade year and per cumulative range, and turns each SANichiaStudentData into one
 * table row.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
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
 * 日亜奨学金に関連するデータ
 */
class SANichia extends SA.ByOrganizationClassifier<SANichia.StudentsResultAccumulator> {

	// Configuration
	UTLFResolver resolver;
	/**
	 * Both resolver and this retriever stay null until opMakeDataForNichia assigns them, so
	 * collection tasks may only run after that assignment.
	 */
	Logistics.EqIdRetriever eqIdRetriever;

	/**
	 * Inclusive bounds of the year loop in opMakeDataForNichia; both default to 0 when -from/-to
	 * are absent, and the loop then runs once, for year 0.
	 */
	int year_from;	// 対象年度-from
	int year_to;	// 対象年度-to

	/**
	 * The constructor resets this to ENTER after parsing, so the year range always selects
	 * students by admission year.
	 */
	SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;
	/**
	 * Gives the Japanese label for the current mode; any mode outside the four listed cases yields
	 * an empty string.
	 */
	String classifyModeString(){
		switch(classify_mode){
		case ENTER:		return "入学";
		case EVAL:		return "評価";
		case LEAVE:		return "出学";
		case GRAD:		return "卒業，修了";
		default:		return "";
		}
	}
	int surveyDate;	// 調査の基準とする日付の整数値

	/**
	 * Constructor
	 * @param conf
	 *      Configuration
	 * @param ec
	 *      EDB Reporter
	 * @param args
	 *      arguments
	 * @param type
	 *      type: SA document type
	 * @throws UTLFException
	 *      exception
	 * @throws IOException
	 *      exception
	 */
	SANichia(Config conf, EDB ec, List<String> args,String type)throws UTLFException,IOException{
		// The superclass consumes the shared arguments and leaves the rest in rargs, which this
		// loop drains.
		super(conf,ec,args);

	    // Each recognised option takes the next argument as its value. An option that comes last,
	    // with no value after it, falls through to "Unknown option". Plain words are reported and
	    // ignored, so parsing never stops early.
	    while(!rargs.isEmpty()){
	        String arg=rargs.remove(0);
	        if(arg.startsWith("-")){
	        	if("-from".equals(arg) && rargs.size()>0){
	        		year_from=TextUtility.textToInteger(rargs.remove(0));
	        	}else if("-to".equals(arg) && rargs.size()>0){
	        		year_to=TextUtility.textToInteger(rargs.remove(0));
	        	}else if("-survey-date".equals(arg) && rargs.size()>0){
	        		surveyDate=TextUtility.textToInteger(rargs.remove(0));
	        	}else{
	        		System.err.println("Unknown option: "+arg);
	        	}
	        }else{
	            System.err.println("Unknown mode: "+arg);
	        }
	    }
		// Overrides any mode the superclass may have set, so getResult and studentExists are
		// always asked for students by entry year.
		classify_mode=SA.ClassifyMode.ENTER;
	}

	/**
	 * 各成績情報（1科目）
	 */
	static class ResultOne{
		/**
		 * One graded subject of one student. Grade points come from two grading schemes, while
		 * credits, points and pass state come only from the standard one.
		 */
		UTLFId student;
		UTLFId subject;
		double gp_std;
		double gp_old;
		double credits;
		double points;
		boolean successed;
		int yth;			// 0:他分野，1-6:1～6年次
		int yearth;
		/**
		 * コンストラクタ
		 * @param sid
		 *      学生ID
		 * @param sub
		 *      科目ID
		 * @param dict
		 *      成績データ
		 * @param adm_year
		 *      入学年度（開始年）
		 * @throws UTLFException
		 */
		ResultOne(UTLFId sid,UTLFId sub,UDict dict,int adm_year)throws UTLFException{
			student=sid;
			subject=sub;
			// The same result dictionary is read by both grading schemes, so gp_std and gp_old
			// describe one grade and can be summed with the same credit weight.
			GradePoint rgp_std=GradePoint.Standard.parseResult(dict);
			GradePoint rgp_old=GradePoint.Oldies.parseResult(dict);
			gp_std=rgp_std.getGradePoint();
			gp_old=rgp_old.getGradePoint();
			credits=rgp_std.getCredits();
			points=rgp_std.getPoint();
			successed=rgp_std.isSuccessed();
			// Grade year at acquisition; a missing value becomes 0, the "other field" case in the
			// comment above.
			yth=TextUtility.textToInteger(dict.getText(new UPath("取得時学年"),"0"));
			// Years elapsed since admission, counting the admission year as 1. For example,
			// admitted 2015 and evaluated 2017 gives 2017-2015+1 = 3; a missing evaluation year
			// gives 0-2015+1 = -2014.
			yearth=TextUtility.textToInteger(dict.getText(new UPath("評価年度"),"0"))-adm_year+1;
		}
		boolean isSuccessed(){ return successed; }
		boolean isFailured(){ return !successed; }
		boolean isYth(int value){ return yth==value; }
	}

	/**
	 * 結果のフィルタ：全て
	 */
	static class RF_All implements Predicate<ResultOne>{
		@Override
        public boolean test(ResultOne r){ return true; }
	}
	/**
	 * 結果のフィルタ：年次
	 */
	static class RF_Yth implements Predicate<ResultOne>{
		String mode;
		int yth;
		RF_Yth(String op,int value){ mode=op; yth=value; }
		@Override
        public boolean test(ResultOne r){
			switch(mode){
			case ">": return r.yth>yth;
			case ">=": return r.yth>=yth;
			case "<": return r.yth<yth;
			case "<=": return r.yth<=yth;
			case "!=": return r.yth!=yth;
			case "=":
			case "==": return r.yth==yth;
			default:
				System.err.println("RF_Yth: Unknown op: "+mode);
				return false;
			}
		}
	}
	/**
	 * 結果のフィルタ：経過年度
	 */
	static class RF_Yearth implements Predicate<ResultOne>{
		String mode;
		int yearth;
		RF_Yearth(String op,int value){ mode=op; yearth=value; }
		@Override
        public boolean test(ResultOne r){
			switch(mode){
			case ">": return r.yearth>yearth;
			case ">=": return r.yearth>=yearth;
			case "<": return r.yearth<yearth;
			case "<=": return r.yearth<=yearth;
			case "!=": return r.yearth!=yearth;
			case "=":
			case "==": return r.yearth==yearth;
			default:
				System.err.println("RF_Yearth: Unknown op: "+mode);
				return false;
			}
		}
	}
	/**
	 * Exclusive upper bound for the grade years that getYth accepts, so valid arguments are 0 to
	 * 6.
	 */
	private int YEARTHs=7;

	/**
	 * List<ResultOne>に対し，何らかの処理を施し，
	 * 結果を取り出す。
	 */
	abstract class ResultExtractor{
		Predicate<ResultOne> filter=null;
		ResultExtractor(Predicate<ResultOne> rf){
			filter=rf;
		}
		abstract double extract(OneStudentResults acc);
		OneStudentResults applyFilter(OneStudentResults acc){
			return acc.getSubset(filter);
		}
	}
	/**
	 * GPA=standard
	 */
	class ResultExtractor_GPA_Std extends ResultExtractor{
		ResultExtractor_GPA_Std(Predicate<ResultOne> filter){ super(filter); }
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults filtered=applyFilter(acc);
			// Credit-weighted mean: gp_std already holds the sum of grade point × credits. For
			// example, 2 credits at 3.0 and 1 credit at 0.0 give (6+0)/3 = 2.0. With no
			// credit-bearing results the value is 0.0 rather than a division by zero.
			if(filtered.gp_credits==0.0)return 0.0;
			else return filtered.gp_std/filtered.gp_credits;
		}
	}
	/**
	 * GPA=old
	 */
	class ResultExtractor_GPA_Old extends ResultExtractor{
		ResultExtractor_GPA_Old(Predicate<ResultOne> filter){ super(filter); }
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults filtered=applyFilter(acc);
			// Same weighting as the standard extractor, but over the old-scheme grade points.
			if(filtered.gp_credits==0.0)return 0.0;
			else return filtered.gp_old/filtered.gp_credits;
		}
	}
	/**
	 * 単位数
	 */
	class ResultExtractor_Credits extends ResultExtractor{
		ResultExtractor_Credits(Predicate<ResultOne> filter){ super(filter); }
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults filtered=applyFilter(acc);
			// Sum of credits of the filtered results that have positive credits. With
			// ResultOne::isSuccessed as the filter, this is the credits actually earned.
			return filtered.gp_credits;
		}
	}

	/**
	 * OneStudentResultsに対し，何らかの情報の値を取り出す．
	 */
	abstract class ResultRetriever{
		/**
		 * Reads a single stored value from a student's data, with no result filtering.
		 */
		abstract double retrieve(OneStudentResults acc);
	}
	/**
	 * 入学時成績の値（例：「センター試験」）を取り出す．
	 */
	class ResultRetriever_Admission extends ResultRetriever{
		ResultRetriever_Admission(){ super(); }
		/**
		 * Yields -1.0 when no admission record supplied a non-negative score.
		 */
		@Override
		double retrieve(OneStudentResults acc){ return acc.admission_point; }
	}
	
	/**
	 * 1人のStudentの科目毎の成績情報を持つクラス。
	 * ### フィルタ付きのget()（結果も同一クラスのインスタンス）
	 */
	class OneStudentResults{
		ArrayList<ResultOne> l_results=new ArrayList<ResultOne>();
		/**
		 * Summed only over results with credits > 0. gp_std and gp_old are weighted by credits, so
		 * dividing by gp_credits gives a GPA.
		 */
		double gp_std=0.0,gp_old=0.0,gp_credits=0.0;	// '判定0'以外で，単位を取り得た科目について
		double points=0.0;
		/**
		 * Same weighted sums, restricted to passed results.
		 */
		double s_gp_std=0.0; double s_gp_old=0.0; double s_gp_credits=0.0;	// '合格'のみの値集計:
		/**
		 * Row data for this student, filled by the collection task. Subsets made by getSubset get
		 * a fresh, empty one.
		 */
		SANichiaStudentData irc = new SANichiaStudentData();
		/**
		 * -1.0 marks "no admission score found"; the task only overwrites it with values >= 0.
		 */
		double admission_point=-1.0;
		String admission_kind="";
		int admission_year=0;
		/**
		 * Both sets are synchronized, and only the add methods fill them. An empty s_students
		 * therefore means no result with an available status was ever offered.
		 */
		Set<UTLFId> s_students=Collections.synchronizedSet(new HashSet<UTLFId>());
		Set<UTLFId> s_subjects=Collections.synchronizedSet(new HashSet<UTLFId>());
		boolean isRegistered(UTLFId ur){ return s_students.contains(ur); }
		void register(UTLFId ur){ s_students.add(ur); }
		int numberOfResults(){ return l_results.size(); }
		boolean resultsIsEmpty(){ return l_results.isEmpty(); }
		int numberOfSuccesses(){
			return (int)l_results.stream().filter(ResultOne::isSuccessed).count();
		}
		int numberOfFailures(){
			return (int)l_results.stream().filter(ResultOne::isFailured).count();
		}
		/**
		 * Drops results whose status StudentResult rejects, and drops results with no Subject
		 * reference after the student is registered. The admission_year in effect at this call
		 * fixes each result's yearth, so admission data must be loaded before results.
		 */
		synchronized void add(UTLFId sid,UDict dict)throws UTLFException,SQLException{
			if(!StudentResult.isAvailableStatus(dict))return;
			s_students.add(sid);
			UReference ur=dict.getNodeObject(UReference.class,"Subject");
			if(ur==null)return;
			UTLFId subject=new UTLFId(ur);
			s_subjects.add(subject);
			add(new ResultOne(sid,subject,dict,admission_year));
		}
		void add(ResultOne r){
			s_students.add(r.student);
			s_subjects.add(r.subject);
			// A result with zero or negative credits is still stored and counted by
			// numberOfResults, but adds nothing to any total.
			if(r.credits>0.0){
				gp_credits+=r.credits;
				// Unweighted running sum of standard grade points, unlike the credit-weighted
				// gp_std.
				points+=r.gp_std;
				gp_std+=r.gp_std*r.credits;	gp_old+=r.gp_old*r.credits;
				if(r.successed){
					s_gp_credits+=r.credits;
					s_gp_std+=r.gp_std*r.credits; s_gp_old+=r.gp_old*r.credits;
				}
			}
			l_results.add(r);
		}
		/**
		 * 指定年次のみ
		 * @param yth
		 * @return
		 */
		OneStudentResults getYth(int yth){
			// Out-of-range grade years print a message and return the whole, unfiltered instance.
			if(yth<0 || SANichia.this.YEARTHs<=yth){
				System.err.println("OneStudentResults.getYth("+yth+"): yth is invalid.");
				return this;
			}
			// Year 0 returns every result, including those recorded with grade year 0, instead of
			// filtering to them.
			if(yth==0)return this;
			return getSubset(new RF_Yth("==",yth));
		}
		/**
		 * A null predicate returns this same instance, not a copy. Otherwise the admission values
		 * are copied over, and each matching result is re-added so that all totals are recomputed
		 * for the subset.
		 */
		OneStudentResults getSubset(Predicate<ResultOne> rf){
			if(rf==null)return this;
			OneStudentResults acc=new OneStudentResults();
			acc.admission_point=admission_point;
			acc.admission_kind=admission_kind;
			acc.admission_year=admission_year;
			for(ResultOne r:l_results.stream().filter(rf)
					.collect(Collectors.toList()))
				acc.add(r);
			return acc;
		}
	}
	/**
	 * 学生全般についてフィルタ可能な条件定義
	 */
	class SF_All implements Predicate<OneStudentResults>{
		@Override
        public boolean test(OneStudentResults student){
			return true;
		}
	}
	/**
	 * OneStudentResultを集積するクラス。
	 */
	class StudentsResultAccumulator{
		Set<UTLFId> s_students=Collections.synchronizedSet(new HashSet<UTLFId>());
		Set<UTLFId> s_subjects=Collections.synchronizedSet(new HashSet<UTLFId>());
		ArrayList<OneStudentResults> student_accs=new ArrayList<OneStudentResults>();
		synchronized void accumulate(OneStudentResults acc){
			// Students whose data never received an available result have an empty s_students and
			// are left out here. They can still be in m_sid_to_accs and in the spreadsheet.
			if(acc.s_students.size()>0){
				s_students.addAll(acc.s_students);
				s_subjects.addAll(acc.s_subjects);
				student_accs.add(acc);
			}
		}
		/**
		 * The collection task and getResult use this as the "already handled" check for a student
		 * ID.
		 */
		boolean isRegistered(UTLFId ur){ return s_students.contains(ur); }
		void register(UTLFId ur){ s_students.add(ur); }
		/**
		 * IDs of students whose collection task reached the accumulate step for this accumulator.
		 */
		Set<UTLFId> s_sid=Collections.synchronizedSet(new HashSet<UTLFId>());
		/**
		 * 学生の全結果
		 * @return
		 */
		StudentsResultAccumulator getAll(){ return this; }
		/**
		 * 指定年次のみ
		 * @param yth
		 * @return
		 */
		StudentsResultAccumulator getYth(int yth){
			// Unlike OneStudentResults.getYth, grade year 0 here filters to results recorded with
			// year 0.
			if(yth<0 || SANichia.this.YEARTHs<=yth){
				System.err.println("StudentsResultAccumulator.getYth("+yth+"): yth is invalid.");
				return this;
			}
			return getSubset(new RF_Yth("==",yth));
		}
		/**
		 * 成績フィルタ：（ただし，filterの条件が一致した科目成績が1つでもある学生の情報のみ）
		 * @param rf
		 * @return
		 */
		StudentsResultAccumulator getSubset(Predicate<ResultOne> rf){
			// Filters each student's results in parallel, then accumulates them one at a time.
			// Students with nothing left after filtering are dropped.
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			for(OneStudentResults acc:student_accs.stream().parallel()
					.map(a -> a.getSubset(rf))
					.collect(Collectors.toList())){
				if(!acc.resultsIsEmpty())
					accs.accumulate(acc);
			}
			return accs;
		}
		/**
		 * 学生選択フィルタ
		 * @param sf
		 * @return
		 */
		StudentsResultAccumulator getSubStudents(Predicate<OneStudentResults> sf){
			// Keeps whole students that satisfy the predicate, without touching their results.
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			for(OneStudentResults acc:
					student_accs.stream().filter(sf).collect(Collectors.toList()))
				accs.accumulate(acc);
			return accs;
		}
	}
	/**
	 * 個別StudentID=>成績のマップ
	 */
	Map<UTLFId,OneStudentResults> m_sid_to_accs=Collections.synchronizedMap(new HashMap<UTLFId,OneStudentResults>());

	/**
	 * 同一人の学籍IDと在籍期間
	 */
	class EqStudent{
		/**
		 * Dates default so that a missing entry date sorts first and a missing leave date sorts
		 * last.
		 */
		UTLFId sid;
		UDate enter_date=new UDate("0000-00-00");
		UDate leave_date=new UDate("9999-99-99");
	}
	/**
	 * Task to collect a OneStudentResults
	 */
	class OneStudentResultsCollectionTask{
		StudentsResultAccumulator accs;
		UTLFId sid;
		/**
		 * 同一人の学籍ID
		 */
		TreeSet<EqStudent> s_eqStudents=new TreeSet<EqStudent>(new Comparator<EqStudent>(){
			@Override
            public int compare(EqStudent s1,EqStudent s2){
				// Orders enrolments by entry date, then leave date, then ID. The ID tie-break
				// keeps two records with equal dates from collapsing into one TreeSet entry, so
				// first() is the earliest enrolment and last() the latest.
				int v=s1.enter_date.compareTo(s2.enter_date);
				if(v!=0)return v;
				v=s1.leave_date.compareTo(s2.leave_date);
				if(v!=0)return v;
				return s1.sid.compareTo(s2.sid);
			}
		});
		/**
		 * Used only as the fallback entry year when no record gives a valid one.
		 */
		int year;	// classify modeが入学の場合のみ入学年度
		/**
		 * Constructor
		 * @param accumulator
		 *      accumulator
		 * @param studentId
		 *      student Id
		 * @param classYear
		 *      the assignation of year
		 */
		OneStudentResultsCollectionTask(StudentsResultAccumulator accumulator,UTLFId studentId
				,int classYear){
			accs=accumulator;
			sid=studentId;
			year=classYear;
		}
		/**
		 * execute task
		 */
		public void execute(){
			// getResult already skips duplicate IDs before it starts a task, and this check skips
			// students that the accumulator already holds.
			if(accs.getAll().isRegistered(sid)){
				return;
			}
			try{
				accs.getAll().register(sid);
				// A cache hit skips all resolving below and only adds the existing data to this
				// accumulator.
				OneStudentResults student_accs=m_sid_to_accs.get(sid);
				if(student_accs==null){
					student_accs=new OneStudentResults();
					SANichiaStudentData irc=student_accs.irc;
					irc.student_number.value
						=Student.idHandler.getStudentNumber(sid);
					// Every student ID of the same person, from all their enrolments. Dates are
					// read for each ID to order the enrolments.
					irc.s_eqSIDs.addAll(eqIdRetriever.retrieveEqIds(sid,Student.idHandler));
					for(UTLFId id:irc.s_eqSIDs){
						UTLF u=resolver.resolve(id);
						// IDs whose record or content cannot be resolved are left out of the
						// ordered set, so they take no part in any step below.
						if(u==null)continue;
						UDict d_std=u.getContentDict();
						if(d_std==null)continue;
						EqStudent student=new EqStudent();
						student.sid=id;
						student.enter_date=d_std.getDate(new UPath("入学","年月日"),student.enter_date);
						student.leave_date=d_std.getDate(new UPath("出学","年月日"),student.leave_date);
						s_eqStudents.add(student);
					}
					// Student number 1 and 2 are the earliest and latest enrolment under the
					// comparator; both stay empty when no equivalent record resolved.
					if(!s_eqStudents.isEmpty()){
					irc.student_number1.value
						=Student.idHandler.getStudentNumber(s_eqStudents.first().sid);
					irc.student_number2.value
						=Student.idHandler.getStudentNumber(s_eqStudents.last().sid);
					}
					// Base profile and affiliation come from this ID's own record. Fields missing
					// there keep their defaults, and admission data may override them later.
					UTLF u_std=resolver.resolve(sid);
					UDict d_std=null;
					if(u_std!=null)
						d_std=u_std.getContentDict();
					if(d_std!=null){
						irc.sex.value=d_std.getText(new UPath("個人","性別"),"");
						irc.birthdate.value=d_std.getText(new UPath("個人","生年月日"),"");
						irc.enter_year.value
							=(new UDate(d_std.getText(new UPath("入学","年月日"),"0000-00-00"))).year();
						irc.enter_kind.value=d_std.getText(new UPath("入学","区分"),"");
						irc.highschool_graduation_year.value
							=(new UDate(d_std.getText(new UPath("高校","出学日"),"0000-00-00"))).year();
						irc.highschool_place.value
							=d_std.getText(new UPath("高校","都道府県"),"");

						irc.affiliation1.value=d_std.getText(new UPath("所属","FACULTY"),"");
						irc.affiliation2.value=d_std.getText(new UPath("所属","DEPARTMENT"),"");
						irc.affiliation3.value=d_std.getText(new UPath("所属","DIVISION"),"");
						irc.affiliation4.value=d_std.getText(new UPath("所属","LABORATORY"),"");
					}
					// Walks enrolments from the latest. leave_year is taken from the first record
					// that resolves, since its default 9999 is invalid until then.
					for(EqStudent eqs:s_eqStudents.descendingSet()){
						if(!irc.leave_year.isValid()){
							UTLF u_std1=resolver.resolve(eqs.sid);
							UDict d_std1=null;
							if(u_std1!=null){
								d_std1=u_std1.getContentDict();
								if(d_std1!=null){
									irc.leave_year.value
										=(new UDate(d_std1.getText(new UPath("出学","年月日"),"9999-99-99"))).year
												();
								}
							}
						}
						// Enrolments without an all-results record or without "After" entries are
						// skipped by continue, so older enrolments are tried in turn.
						UTLF u_all=resolver.resolve(SA.Student.createStudentAllUTLFId(eqs.sid));
						if(u_all==null)continue;
						List<UDict> list
							=u_all.getObjectList(UDict.class,new UPath("After"));
						if(list==null||list.isEmpty())continue;
						// Later entries in the list overwrite fields set by earlier ones. A field
						// missing from an entry keeps the earlier value.
						for(UDict rdict:list){
							UString us=rdict.getNodeObject(UString.class,"進路区分");
							if(us!=null)irc.after.value=us.getText();
							us=rdict.getNodeObject(UString.class,"業種");
							if(us!=null)irc.emp_kind.value=us.getText();
							us=rdict.getNodeObject(UString.class,"職種");
							if(us!=null)irc.emp_type.value=us.getText();
							us=rdict.getNodeObject(UString.class,"勤務地又は本社");
							if(us!=null)irc.emp_place.value=us.getText();
							us=rdict.getNodeObject(UString.class,"雇用形態");
							if(us!=null)irc.emp_form.value=us.getText();
						}
						// Stops after the latest enrolment that has "After" entries.
						break;	// 最初のデータのみ
					}
					// Builds one line per "year/kind" pair over every enrolment in ascending
					// order, with keys in sorted order, joined by newlines. Entries lacking either
					// part are skipped; for example, two complete entries give "Y1/K1", a newline,
					// then "Y2/K2".
					StringBuilder sb=new StringBuilder();
					for(EqStudent eqs:s_eqStudents){
						UTLF u_all=resolver.resolve(SA.Student.createStudentAllUTLFId(eqs.sid));
						if(u_all==null)continue;
						for(UDict rdict:u_all.getObjectList(UDict.class,new UPath("Scholarship","JASSO"))){
							for(String kn:rdict.getSortedKeyList()){
								UDict rdict1=rdict.getObject(UDict.class,kn);
								if(rdict1==null)continue;
								String year="";
								String kind="";
								UString us;
								if((us=rdict1.getNodeObject(UString.class,new UPath("年度")))!=null)
									year=us.getText();
								if((us=rdict1.getNodeObject(UString.class,new UPath("種別")))!=null)
									kind=us.getText();
								if(TextUtility.textIsValid(year)
										&& TextUtility.textIsValid(kind)){
									if(TextUtility.textIsValid(sb))sb.append("\n");
									sb.append(year+"/"+kind);
								}
							}
						}
					}
					irc.scholarship_jasso.value=sb.toString();
					// Processed in ascending order, so the latest enrolment that has an admission
					// record wins for the fields it sets. Sex and birth date only fill gaps left
					// by the student record.
					for(EqStudent eqs:s_eqStudents){
						UTLFId admid=SA.Student.getAdmissionID(config.getRDBCluster(),eqs.sid);
						if(admid!=null){
							UTLF u_adm=resolver.resolve(admid);
							if(u_adm!=null){
								UDict d_adm=u_adm.getContentDict();
								if(d_adm!=null){
									double v=d_adm.getReal(new UPath("センター試験","素点計"),-1.0);
									// A missing score reads as -1.0 and leaves any earlier score
									// in place.
									if(v>=0.0)student_accs.admission_point=v;
									student_accs.admission_kind
										=d_adm.getText(new UPath("選抜区分"),"");
									irc.enter_kind.value
										=d_adm.getText(new UPath("選抜区分"),irc.enter_kind.value);
									// Set here, before the result loop below, because add uses
									// admission_year to compute each ResultOne's yearth.
									student_accs.admission_year
										=(int)d_adm.getInteger(new UPath("年度"),0L);
									irc.enter_year.value
										=student_accs.admission_year;
									if(!irc.sex.isValid())irc.sex.value
										=d_adm.getText(new UPath("個人","性別"),"");
									if(!irc.birthdate.isValid())irc.birthdate.value
										=d_adm.getText(new UPath("個人","生年月日"),"");
									irc.highschool_graduation_year.value
										=(int)d_adm.getInteger(new UPath("高等学校","卒業","卒業年")
											,irc.highschool_graduation_year.value);
									irc.highschool_place.value
										=d_adm.getText(new UPath("出身都道府県"),irc.highschool_place.value);
								}
							}
						}
					}
					// Results are gathered from the IDs StudentChange reports as equivalent, which
					// is a different source from the enrolment set above. Every result is filed
					// under this task's sid.
					for(UTLFId esid:StudentChange.getEquivalentSID(config.getRDBCluster(),sid)){
						UTLF u_all=resolver.resolve(SA.Student.createStudentAllUTLFId(esid));
						if(u_all==null){
							System.err.println("Failed to load: "+esid);
							continue;
						}
						UDict d_stdall=u_all.getContentDict();
						if(d_stdall==null)continue;
						for(UDict rdict:d_stdall.getObjectList(UDict.class,"Result")){
							UReference ur=rdict.getNodeObject(UReference.class,"Subject");
							if(ur==null)continue;
							double cr=SASubject.getCreditByID(config.getRDBCluster(),ur);
							String name=SASubject.getNameByID(config.getRDBCluster(),ur);
							// Puts the credit count and subject name from SASubject into rdict0,
							// the value from rdict.duplicate(), before passing it to add.
							UDict rdict0=rdict.duplicate();
							rdict0.putNodeObject("単位数",new UReal(cr));
							rdict0.putNodeObject("科目名",new UString(name));
							student_accs.add(sid,rdict0);
						}
					}
					// Takes scholarship fields from the earliest enrolment that has entries.
					// Within its list, later entries overwrite earlier ones.
					for(EqStudent eqs:s_eqStudents){
						UTLF u_all=resolver.resolve(SA.Student.createStudentAllUTLFId(eqs.sid));
						if(u_all==null)continue;
						List<UDict> list
							=u_all.getObjectList(UDict.class,new UPath("Scholarship","Nichia"));
						if(list==null||list.isEmpty())continue;
						for(UDict rdict:list){
							UString us;
							if((us=rdict.getNodeObject(UString.class,new UPath("区分")))!=null)
								irc.scholarship_nichia_class.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("STC区分")))!=null)
								irc.scholarship_nichia_stc.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","B1")))!=null)
								irc.scholarship_nichia_b1.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","B2")))!=null)
								irc.scholarship_nichia_b2.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","B3")))!=null)
								irc.scholarship_nichia_b3.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","B4")))!=null)
								irc.scholarship_nichia_b4.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","M1")))!=null)
								irc.scholarship_nichia_m1.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","M2")))!=null)
								irc.scholarship_nichia_m2.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","D1")))!=null)
								irc.scholarship_nichia_d1.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","D2")))!=null)
								irc.scholarship_nichia_d2.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("給付","D3")))!=null)
								irc.scholarship_nichia_d3.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("出身地")))!=null)
								irc.scholarship_nichia_from.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("勤務地")))!=null)
								irc.scholarship_nichia_to.value=us.getText();
							if((us=rdict.getNodeObject(UString.class,new UPath("企業等名")))!=null)
								irc.scholarship_nichia_emp.value=us.getText();
						}
						break;	// 最初のデータのみ
					}	

					// The cached object is the same one modified just below, so the entry-year
					// fallback also appears in the cache.
					m_sid_to_accs.put(sid,student_accs);
					// Falls back to the classification year when neither the student record nor an
					// admission record gave a year in range (0, 9999).
					if(!irc.enter_year.isValid())
						irc.enter_year.value=this.year;
				}
				// Runs for cache hits too, so one person's data can belong to several
				// accumulators.
				accs.s_sid.add(sid);
				accs.accumulate(student_accs);
			}catch(UTLFException|IOException|SQLException ex){
				System.err.println(ex);
			}
		}
	}

	/**
	 * 学生一覧の取得（classify終了後）
	 * @param os
	 *      organizaion specifier
	 * @param mode
	 *		classification mode（本来は共通で良いが）
	 * @param year
	 * 		classification year（入学年度）
	 * @return list of the students
	 * @throws UTLFException
	 * @throws IOException
	 * @throws SQLException
	 */
	private StudentsResultAccumulator getResult(OrganizationSpecifier<StudentsResultAccumulator> os
			,SA.ClassifyMode mode,int year)
	    		throws UTLFException,IOException,SQLException{
		// Removes duplicate IDs in the organization's list before starting tasks. It then blocks
		// until every worker finishes, so the returned accumulator and the shared cache are
		// complete.
		StudentsResultAccumulator accs=new StudentsResultAccumulator();
		Set<UTLFId> list=os.getSetOfStudents(config.getRDBCluster(),mode,year);
		HashSet<UTLFId> s_processed=new HashSet<UTLFId>();
		TaskWorkers workers=new TaskWorkers(config.workers);
		for(UTLFId sid:list){
	    	if(s_processed.contains(sid))continue;
	    	s_processed.add(sid);
	    	if(accs.getAll().isRegistered(sid)){
	    		continue;
	    	}
			workers.startWorker((new OneStudentResultsCollectionTask(accs,sid,year))::execute,0);
		}
		workers.waitForWorkers();
		return accs;
	}

	/**
	 * Not used by this classifier.
	 * @param fac_id
	 *      faculty ID
	 * @param dept_id
	 *      dept ID
	 * @param dept_ids
	 *      list of department ID of the Faculty（optional）
	 * @return
	 *      always null
	 * @throws UTLFException
	 *      exception
	 * @throws IOException
	 *      exception
	 * @throws SQLException
	 *      exception
	 */
    @Override
	EdbDoc.Container create_dept(String fac_id,String dept_id,Set<String> dept_ids
			,PgRDB.Where state_condition)
			throws UTLFException,IOException,SQLException{
		return null;
	}
	
	/**
	 * Not used by this classifier.
	 * @param fac_id
	 *      faculty ID
	 * @param deptDict
	 *      dept names
	 * @return
	 *      always null
	 * @throws UTLFException
	 *      exception
	 * @throws IOException
	 *      exception
	 * @throws SQLException
	 *      exception
	 */
	@Override
	EdbDoc.Container create_faculty(String fac_id,UDict deptDict,PgRDB.Where state_condition)
			throws UTLFException,IOException,SQLException{
		return null;
	}
	
	/**
	 * 日亜奨学金に関するデータ作成
	 */
	void opMakeDataForNichia(UTLFResolver res,String dst)throws UTLFException,IOException,SQLException{
		// Both resolvers must be set before any collection task runs, because the tasks read these
		// fields.
		resolver=res;
		Logistics.setUTLFResolver(resolver);
		eqIdRetriever=new Logistics.EqIdRetriever(new UTLFRepositoryResolver(Logistics.createRepositoryClient(true,true)),true);
		// EdbPrint
	    EP2 ep2=new EP2(new File(dst).getParentFile()
				,new File(dst+".html").getName()
				,new File(dst).getName()
				,"../css/common.css");
	    // If the HTML output cannot be opened, the method returns before any classification or
	    // spreadsheet work.
	    if(!ep2.open(edb)) return;
		ep2.printOpening("日亜奨学金に関連するデータ");
		EdbDoc.Container container=new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents);
		container.add(new EdbDoc.Text("Excel version").linkTo("dataTable.xlsx"
				,EdbDoc.TextWeight.Bold)
			,new EdbDoc.Text(" (for Microsoft Excel)")
			.enclosedBy(EdbDoc.CT.Block,EdbDoc.TextSize.p90));
		ep2.print(container);
		// Everything from here to restoreMode goes only to the HTML output; the previous mode is
		// restored after closing.
		EP2.Mode oldmode=ep2.setMode(EP2.Mode.HTML_only);
		ep2.print(EP2.createBlockOnOffScript());
	    ep2.print(EdbDoc.createHeading(2,"日亜奨学金に関連するデータ"));
	    // classification
	    for(int y=year_from;y<=year_to;y++){
	    	// Progress goes to stderr, one line per year.
	    	System.err.println("\t"+classify_mode+"\t"+y);
	    	for(OrganizationSpecifier<StudentsResultAccumulator> os
	    			:organizationSpecifiers){
	    		// Skips organization/year pairs without matching students, which avoids an empty
	    		// worker run.
	    		if(!os.studentExists(config.getRDBCluster(),classify_mode,y))continue;
	    		// getResult fills m_sid_to_accs as a side effect, and that shared map is what
	    		// makeNichiaData reads later.
	    		StudentsResultAccumulator accs=os.getUserData();
	    		if(accs==null){
	    			accs=getResult(os,classify_mode,y); // 1回目
	    		}
	    	}
	    	// Clears the per-organization data after each year, so the next year starts without
	    	// stored data.
	    	organizationSpecifiers.stream().forEach(os -> os.setUserData(null));
	    }
	    // The TreeMap copy is taken after every worker has finished. It orders the spreadsheet
	    // rows by student UTLFId.
	    EdbDoc.Container dataTable=makeNichiaData(new TreeMap<UTLFId,OneStudentResults>(m_sid_to_accs));
	    // make xlsx
		File uss_file=new File(new File(dst).getParentFile(),"dataTable");
		// The spreadsheet gets the column-description table first, then the data table, and is
		// saved as "dataTable" in the destination's parent directory.
		EdbPrint uss=EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,new EdbDocUSS()));
		uss.printStart("日亜データ");
		uss.print(makeNichiaDescriptoin());
	    uss.print(dataTable);
		uss.printEnd();
		((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file,64);
		ep2.printEnding();
		ep2.close();
		ep2.restoreMode(oldmode);
	}
	
	/**
	 * 入学区分＝＞日亜での区分
	 */
	static Map<String,String> m_enterKindToSANichia=new HashMap<String,String>();
	/**
	 * 都道府県から日亜での地区区分化
	 */
	static Map<String,String> m_PrefectureToSANichia;
	static {
		m_enterKindToSANichia.put("一般入試(前期日程)","一般入学");
		m_enterKindToSANichia.put("一般入試(後期日程)","一般入学");
		m_enterKindToSANichia.put("一般入学","一般入学");
		m_enterKindToSANichia.put("推薦入学","推薦入学");
		m_enterKindToSANichia.put("推薦入試(センター試験を課す)","推薦入学");
		m_enterKindToSANichia.put("推薦入試(センター試験を課さない)","推薦入学");
		m_enterKindToSANichia.put("再入学","再入学");
		m_enterKindToSANichia.put("編入学","編入学");
		m_enterKindToSANichia.put("編入学(一般入試)","編入学");
		m_enterKindToSANichia.put("編入学(一般入試2次募集)","編入学");
		m_enterKindToSANichia.put("編入学(一般入試3次募集)","編入学");
		m_enterKindToSANichia.put("編入学(推薦入試)","編入学");
		m_enterKindToSANichia.put("編入学(私費外国人留学生入試)","編入学");
		m_enterKindToSANichia.put("編入学2年(一般入試)","編入学");
		m_enterKindToSANichia.put("編入学2年(推薦入試)","編入学");
		m_enterKindToSANichia.put("外国人入学","その他");
		m_enterKindToSANichia.put("私費外国人留学生入試","その他");
		m_enterKindToSANichia.put("交換留学生","その他");
		m_enterKindToSANichia.put("社会人入試","その他");
		m_enterKindToSANichia.put("社会人入学","その他");
		m_enterKindToSANichia.put("帰国子女・社会人・私費外国人留学生(センター試験を課さない)","その他");
		m_enterKindToSANichia.put("帰国子女入学","その他");
		m_enterKindToSANichia.put("AO入試","AO入学");
		m_enterKindToSANichia.put("AO入学","AO入学");
		m_enterKindToSANichia.put("早期卒業入学","飛入学");
		m_enterKindToSANichia.put("転入学","その他");
		m_enterKindToSANichia.put("飛入学","飛入学");
		m_enterKindToSANichia.put("大学院Md.Ph.d.入学","飛入学");
		m_enterKindToSANichia.put("他分野選抜特別入学","その他");
	}
	static {
		m_PrefectureToSANichia=new HashMap<String,String>();
		m_PrefectureToSANichia.put("北海道","北海道");
		m_PrefectureToSANichia.put("青森県","東北");
		m_PrefectureToSANichia.put("岩手県","東北");
		m_PrefectureToSANichia.put("宮城県","東北");
		m_PrefectureToSANichia.put("秋田県","東北");
		m_PrefectureToSANichia.put("山形県","東北");
		m_PrefectureToSANichia.put("福島県","東北");
		m_PrefectureToSANichia.put("茨城県","関東");
		m_PrefectureToSANichia.put("栃木県","関東");
		m_PrefectureToSANichia.put("群馬県","関東");
		m_PrefectureToSANichia.put("埼玉県","関東");
		m_PrefectureToSANichia.put("千葉県","関東");
		m_PrefectureToSANichia.put("東京都","関東");
		m_PrefectureToSANichia.put("神奈川県","関東");
		m_PrefectureToSANichia.put("新潟県","中部");
		m_PrefectureToSANichia.put("富山県","中部");
		m_PrefectureToSANichia.put("石川県","中部");
		m_PrefectureToSANichia.put("福井県","中部");
		m_PrefectureToSANichia.put("山梨県","中部");
		m_PrefectureToSANichia.put("長野県","中部");
		m_PrefectureToSANichia.put("岐阜県","中部");
		m_PrefectureToSANichia.put("静岡県","中部");
		m_PrefectureToSANichia.put("愛知県","中部");
		m_PrefectureToSANichia.put("三重県","近畿");
		m_PrefectureToSANichia.put("滋賀県","近畿");
		m_PrefectureToSANichia.put("京都府","近畿");
		m_PrefectureToSANichia.put("大阪府","近畿");
		m_PrefectureToSANichia.put("兵庫県","近畿");
		m_PrefectureToSANichia.put("奈良県","近畿");
		m_PrefectureToSANichia.put("和歌山県","近畿");
		m_PrefectureToSANichia.put("鳥取県","中国");
		m_PrefectureToSANichia.put("島根県","中国");
		m_PrefectureToSANichia.put("岡山県","中国");
		m_PrefectureToSANichia.put("広島県","中国");
		m_PrefectureToSANichia.put("山口県","中国");
		m_PrefectureToSANichia.put("徳島県","徳島県");
		m_PrefectureToSANichia.put("香川県","四国3県");
		m_PrefectureToSANichia.put("愛媛県","四国3県");
		m_PrefectureToSANichia.put("高知県","四国3県");
		m_PrefectureToSANichia.put("福岡県","九州");
		m_PrefectureToSANichia.put("佐賀県","九州");
		m_PrefectureToSANichia.put("長崎県","九州");
		m_PrefectureToSANichia.put("熊本県","九州");
		m_PrefectureToSANichia.put("大分県","九州");
		m_PrefectureToSANichia.put("宮崎県","九州");
		m_PrefectureToSANichia.put("鹿児島県","九州");
		m_PrefectureToSANichia.put("沖縄県","九州");
		m_PrefectureToSANichia.put("その他","その他");
	}

	/**
	 * SS の項目説明の表
	 * @return
	 */
	EdbDoc.Container makeNichiaDescriptoin(){
		EdbDoc.Container table=EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle("説明"));
		EdbDoc.Container header=EdbDoc.createTableRow();
		for(String cn:new String[]{"項目","型","説明","情報源"}){
			header.add(EdbDoc.createCell(cn));
		}
		table.add(EdbDoc.createTableRow().add(header.enclosedBy(EdbDoc.CT.TableHead)));
		EdbDoc.Container body=EdbDoc.createTableBody();
		table.add(body);
		for(SSColumn ssc:new SANichiaStudentData().columns){
			body.add(EdbDoc.createTableRow()
					.add(EdbDoc.createCell(ssc.cname)
						,EdbDoc.createCell(ssc.getType())
						,EdbDoc.createCell(ssc.description)
						,EdbDoc.createCell(ssc.source)));
		}
		body.add(EdbDoc.createTableRow()
				.add(EdbDoc.BlankCell,EdbDoc.BlankCell
						,EdbDoc.createCell("対象学生：入学"+year_from+"〜"+year_to+"年度の学生データ．")
						,EdbDoc.BlankCell));
		body.add(EdbDoc.createTableRow()
				.add(EdbDoc.BlankCell,EdbDoc.BlankCell
						,EdbDoc.createCell("定位置：情報管理活用システム（情報登録用）：学生情報/Nichia/dataTable.xlsx")
						,EdbDoc.BlankCell));
		return table;
	}

	/**
	 * Nichia data spread sheet
	 * @param m_sid2accs
	 * @return
	 */
	EdbDoc.Container makeNichiaData(Map<UTLFId,OneStudentResults> m_sid2accs){
		EdbDoc.Container table=EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle("DATA"));
		table.add(EdbDoc.createTableRow().add(new SANichiaStudentData().createHeader())
			.enclosedBy(EdbDoc.CT.TableHead));
		// The GPA uses every credit-bearing result (null filter), while the credits column counts
		// only passed results.
		ResultExtractor re_OldGPA=new ResultExtractor_GPA_Old(null);
		ResultExtractor re_credits=new ResultExtractor_Credits(ResultOne::isSuccessed);
		EdbDoc.Container body=EdbDoc.createTableBody();
		table.add(body);
		for(Map.Entry<UTLFId,OneStudentResults> entry:m_sid2accs.entrySet()){
			OneStudentResults accs=entry.getValue();
			SANichiaStudentData irc=accs.irc;
			// Regrouping works only on exact matches of the stored text; anything else leaves the
			// classification column blank.
			if(m_PrefectureToSANichia.containsKey(irc.highschool_place.value))
				irc.highschool_place2.value=m_PrefectureToSANichia.get(irc.highschool_place.value);
			if(m_enterKindToSANichia.containsKey(irc.enter_kind.value))
				irc.enter_kind2.value=m_enterKindToSANichia.get(irc.enter_kind.value);
			else{
				System.err.println("Cannot convert :入学区分: "+irc.enter_kind.value);
			}
			if(m_PrefectureToSANichia.containsKey(irc.emp_place.value))
				irc.emp_place2.value=m_PrefectureToSANichia.get(irc.emp_place.value);
			calcGPAandCredits(accs,re_OldGPA,irc.gpa,re_credits,irc.credits);
			// getYth(n) keeps only results recorded in grade year n.
			calcGPAandCredits(accs.getYth(1),re_OldGPA,irc.gpa1,re_credits,irc.credits1);
			calcGPAandCredits(accs.getYth(2),re_OldGPA,irc.gpa2,re_credits,irc.credits2);
			calcGPAandCredits(accs.getYth(3),re_OldGPA,irc.gpa3,re_credits,irc.credits3);
			calcGPAandCredits(accs.getYth(4),re_OldGPA,irc.gpa4,re_credits,irc.credits4);
			calcGPAandCredits(accs.getYth(5),re_OldGPA,irc.gpa5,re_credits,irc.credits5);
			calcGPAandCredits(accs.getYth(6),re_OldGPA,irc.gpa6,re_credits,irc.credits6);
			// The "<=" filters also keep results with grade year 0, so cumulative columns include
			// other-field results, as do the overall columns above.
			calcGPAandCredits(accs.getSubset(new RF_Yth("<=",2)),re_OldGPA,irc.gpa1_2,re_credits,irc.credits1_2);
			calcGPAandCredits(accs.getSubset(new RF_Yth("<=",3)),re_OldGPA,irc.gpa1_3,re_credits,irc.credits1_3);
			calcGPAandCredits(accs.getSubset(new RF_Yth("<=",4)),re_OldGPA,irc.gpa1_4,re_credits,irc.credits1_4);
			calcGPAandCredits(accs.getSubset(new RF_Yth("<=",5)),re_OldGPA,irc.gpa1_5,re_credits,irc.credits1_5);
			calcGPAandCredits(accs.getSubset(new RF_Yth("<=",6)),re_OldGPA,irc.gpa1_6,re_credits,irc.credits1_6);
			body.add(EdbDoc.createTableRow().add(accs.irc.createCells(accs,re_OldGPA,re_credits)));
		}
		return table;
	}

	/**
	 * Both columns become -1, which renders as a blank cell, when no credits passed. Otherwise,
	 * for example, 2 passed credits at 3.0 plus 2 failed credits at 0.0 give a GPA of 6/4 = 1.5,
	 * while the credits column shows 2.0.
	 */
	void calcGPAandCredits(OneStudentResults accs
			,ResultExtractor re_gpa,SSColumnGPA c_gpa
			,ResultExtractor re_credits,SSColumnCredits c_credits){
		double credits=re_credits.extract(accs);
		c_gpa.value=(credits<=0.0)?-1:re_gpa.extract(accs);
		c_credits.value=(credits<=0)?-1:credits;
	}

	/**
	 * column based item
	 */
	static abstract class SSColumn{
		String cname;
		String description;
		String source;
		SSColumn(String name,String desc,String src){
			cname=name; description=desc; source=src;
		}
		
		abstract String getType();
		abstract boolean isValid();
		
		abstract EdbDoc.Content createCell();
	}
	/**
	 * text column
	 */
	static class SSColumnText extends SSColumn{
		String value="";
		SSColumnText(String name,String desc,String src){ super(name,desc,src); }
		@Override
		String getType(){ return "文字"; }
		@Override
		boolean isValid(){ return TextUtility.textIsValid(value); }
		
		@Override
		EdbDoc.Content createCell(){
			// Empty text gives a blank cell instead of an empty string cell.
			return TextUtility.textIsValid(value)?EdbDoc.createCell(value):EdbDoc.BlankCell;
		}
	}
	/**
	 * int/integer column
	 */
	static class SSColumnInteger extends SSColumn{
		int value;
		SSColumnInteger(String name,String desc,String src,int defaultValue){
			super(name,desc,src);
			value=defaultValue;
		}
		@Override
		String getType(){ return "整数"; }
		@Override
		boolean isValid(){ return 0<value && value<9999; }
		
		@Override
		EdbDoc.Content createCell(){
			return EdbDoc.createCell(new EdbDoc.IntegerText(value)
					,EdbDoc.TextAlign.Right);
		}
	}
	/**
	 * int/year column
	 */
	static class SSColumnYear extends SSColumn{
		int value;
		SSColumnYear(String name,String desc,String src,int defaultValue){
			super(name,desc,src);
			value=defaultValue;
		}
		@Override
		String getType(){ return "整数(年)"; }
		@Override
		boolean isValid(){ return 0<value && value<9999; }
		
		@Override
		EdbDoc.Content createCell(){
			// Values outside (0, 9999) print blank, so the defaults 0 and 9999 both show as empty
			// cells.
			return (value>0 && 9999>value ?
					EdbDoc.createCell(new EdbDoc.IntegerText(value)
					,EdbDoc.TextAlign.Right):EdbDoc.BlankCell);
		}
	}
	/**
	 * real/GPA column
	 */
	static class SSColumnGPA extends SSColumn{
		double value;
		SSColumnGPA(String name,String desc,String src,double defaultValue){
			super(name,desc,src);
			value=defaultValue;
		}
		@Override
		String getType(){ return "実数(GPA)"; }
		@Override
		boolean isValid(){ return value>=0.0; }
		
		@Override
		EdbDoc.Content createCell(){
			// A negative value, the -1 "no data" marker, prints blank; other values show with
			// three decimals.
			return (value<0.0?EdbDoc.BlankCell
					:EdbDoc.createCell(new EdbDoc.RealText(3,value)
							,EdbDoc.TextAlign.Right));
		}
	}
	/**
	 * real/Credit column
	 */
	static class SSColumnCredits extends SSColumn{
		double value;
		SSColumnCredits(String name,String desc,String src,double defaultValue){
			super(name,desc,src);
			value=defaultValue;
		}
		@Override
		String getType(){ return "実数(Credits)"; }
		@Override
		boolean isValid(){ return value>=0.0; }
		
		@Override
		EdbDoc.Content createCell(){
			// Same blank rule as the GPA column, shown with one decimal.
			return (value<0.0?EdbDoc.BlankCell
					:EdbDoc.createCell(new EdbDoc.RealText(1,value)
							,EdbDoc.TextAlign.Right));
		}
	}

	/**
	 * 日亜奨学金関連情報
	 */
	static class SANichiaStudentData{
		SSColumnText student_number=new SSColumnText("学生番号"
				,"キーとなる情報識別子．\nテーブルには同一学生の学部，大学院（博士前期，博士後期）のデータが複数行含まれているため，延べでない処理を行なうためには，次の「学生番号1」又は「学生番号2」と同値なものをフィルタし処理を行なう必要がある．"
				,"教務システム");
		SSColumnText student_number1=new SSColumnText("学生番号1"
				,"学部，大学院を通じて最初の学生番号","教務システム");
		SSColumnText student_number2=new SSColumnText("学生番号2"
				,"学部，大学院を通じて最後の学生番号","教務システム");
		SSColumnText sex=new SSColumnText("性別","","教務システム");
		SSColumnText birthdate=new SSColumnText("生年月日","","教務システム");
		SSColumnText highschool_place=new SSColumnText("高校所在地","都道府県"
				,"入試課，教務システム");
		SSColumnText highschool_place2=new SSColumnText("高校所在地分類"
				,"高校所在地を再分類したもの","入試課，教務システム");
		SSColumnYear highschool_graduation_year=new SSColumnYear("高校卒業年","","入試課，教務システム",0);
		SSColumnYear enter_year=new SSColumnYear("入学年度","","教務システム",0);
		SSColumnText enter_kind=new SSColumnText("入学区分","","教務システム");
		SSColumnText enter_kind2=new SSColumnText("入学区分分類","入学区分を再分類したもの","教務システム");
		SSColumnText affiliation1=new SSColumnText("所属1","学部，大学院等","教務システム");
		SSColumnText affiliation2=new SSColumnText("所属2","学科，専攻等","教務システム");
		SSColumnText affiliation3=new SSColumnText("所属3","コース等","教務システム");
		SSColumnText affiliation4=new SSColumnText("所属4","系等","教務システム");
		SSColumnGPA gpa=new SSColumnGPA("GPA","旧GPAの計算値．","教務システム",-1.0);
		SSColumnCredits credits
			=new SSColumnCredits("GPAc","旧GPAの計算値元の単位数の合計．"
				,"教務システム",-1.0);
		SSColumnGPA gpa1=new SSColumnGPA("GPA1","1年次GPA","教務システム",-1.0);
		SSColumnCredits credits1=new SSColumnCredits("GPA1c","","教務システム",-1.0);
		SSColumnGPA gpa2=new SSColumnGPA("GPA2","2年次GPA","教務システム",-1.0);
		SSColumnCredits credits2=new SSColumnCredits("GPA2c","","教務システム",-1.0);
		SSColumnGPA gpa3=new SSColumnGPA("GPA3","3年次GPA","教務システム",-1.0);
		SSColumnCredits credits3=new SSColumnCredits("GPA3c","","教務システム",-1.0);
		SSColumnGPA gpa4=new SSColumnGPA("GPA4","4年次GPA","教務システム",-1.0);
		SSColumnCredits credits4=new SSColumnCredits("GPA4c","","教務システム",-1.0);
		SSColumnGPA gpa5=new SSColumnGPA("GPA5","5年次GPA","教務システム",-1.0);
		SSColumnCredits credits5=new SSColumnCredits("GPA5c","","教務システム",-1.0);
		SSColumnGPA gpa6=new SSColumnGPA("GPA6","6年次GPA","教務システム",-1.0);
		SSColumnCredits credits6=new SSColumnCredits("GPA6c","","教務システム",-1.0);
		SSColumnGPA gpa1_2=new SSColumnGPA("GPA1-2","1〜2年次GPA","教務システム",-1.0);
		SSColumnCredits credits1_2=new SSColumnCredits("GPA1-2c","","教務システム",-1.0);
		SSColumnGPA gpa1_3=new SSColumnGPA("GPA1-3","1〜3年次GPA","教務システム",-1.0);
		SSColumnCredits credits1_3=new SSColumnCredits("GPA1-3c","","教務システム",-1.0);
		SSColumnGPA gpa1_4=new SSColumnGPA("GPA1-4","1〜4年次GPA","教務システム",-1.0);
		SSColumnCredits credits1_4=new SSColumnCredits("GPA1-4c","","教務システム",-1.0);
		SSColumnGPA gpa1_5=new SSColumnGPA("GPA1-5","1〜5年次GPA","教務システム",-1.0);
		SSColumnCredits credits1_5=new SSColumnCredits("GPA1-5c","","教務システム",-1.0);
		SSColumnGPA gpa1_6=new SSColumnGPA("GPA1-6","1〜6年次GPA","教務システム",-1.0);
		SSColumnCredits credits1_6=new SSColumnCredits("GPA1-6c","","教務システム",-1.0);
		SSColumnYear leave_year=new SSColumnYear("出学年","","教務システム",9999);
		SSColumnText after=new SSColumnText("進路","","学生支援課");
		SSColumnText emp_kind=new SSColumnText("業種","","学生支援課");
		SSColumnText emp_type=new SSColumnText("職種","","学生支援課");
		SSColumnText emp_place=new SSColumnText("勤務地","","学生支援課");
		SSColumnText emp_place2=new SSColumnText("勤務地分類","","学生支援課");
		SSColumnText emp_form=new SSColumnText("雇用形態","","学生支援課");
		SSColumnText scholarship_jasso=new SSColumnText("奨学.JASSO","JASSO貸与情報","学生支援課");
		SSColumnText scholarship_nichia_class=new SSColumnText("奨学.日亜.区分","学科，コース等","理工学部");
		SSColumnText scholarship_nichia_stc=new SSColumnText("奨学.日亜.STC","STC","理工学部");
		SSColumnText scholarship_nichia_b1=new SSColumnText("奨学.日亜.B1","日亜奨学金給付状況(B1)","理工学部");
		SSColumnText scholarship_nichia_b2=new SSColumnText("奨学.日亜.B2","日亜奨学金給付状況(B2)","理工学部");
		SSColumnText scholarship_nichia_b3=new SSColumnText("奨学.日亜.B3","日亜奨学金給付状況(B3)","理工学部");
		SSColumnText scholarship_nichia_b4=new SSColumnText("奨学.日亜.B4","日亜奨学金給付状況(B4)","理工学部");
		SSColumnText scholarship_nichia_m1=new SSColumnText("奨学.日亜.M1","日亜奨学金給付状況(M1)","理工学部");
		SSColumnText scholarship_nichia_m2=new SSColumnText("奨学.日亜.M2","日亜奨学金給付状況(M2)","理工学部");
		SSColumnText scholarship_nichia_d1=new SSColumnText("奨学.日亜.D1","日亜奨学金給付状況(D1)","理工学部");
		SSColumnText scholarship_nichia_d2=new SSColumnText("奨学.日亜.D2","日亜奨学金給付状況(D2)","理工学部");
		SSColumnText scholarship_nichia_d3=new SSColumnText("奨学.日亜.D3","日亜奨学金給付状況(D3)","理工学部");
		SSColumnText scholarship_nichia_from=new SSColumnText("奨学.日亜.出身地","出身地","理工学部");
		SSColumnText scholarship_nichia_to=new SSColumnText("奨学.日亜.勤務地","勤務地","理工学部");
		SSColumnText scholarship_nichia_emp=new SSColumnText("奨学.日亜.企業名","企業名等","理工学部");
		/**
		 * Equivalent student IDs found by the collection task; not a column, and never printed.
		 */
		Set<UTLFId> s_eqSIDs=new HashSet<UTLFId>();
		/**
		 * Order used by the header, the description table and every data row alike.
		 */
		SSColumn[] columns={
			student_number
			,student_number1
			,student_number2
			,sex,birthdate
			,highschool_place,highschool_place2
			,highschool_graduation_year,enter_year
			,enter_kind,enter_kind2
			,affiliation1,affiliation2,affiliation3,affiliation4
			,gpa,credits
			,gpa1,credits1
			,gpa2,credits2
			,gpa3,credits3
			,gpa4,credits4
			,gpa5,credits5
			,gpa6,credits6
			,gpa1_2,credits1_2
			,gpa1_3,credits1_3
			,gpa1_4,credits1_4
			,gpa1_5,credits1_5
			,gpa1_6,credits1_6
			,leave_year
			,after
			,emp_kind,emp_type
			,emp_place,emp_place2
			,emp_form
			,scholarship_jasso
			,scholarship_nichia_class,scholarship_nichia_stc
			,scholarship_nichia_b1,scholarship_nichia_b2
			,scholarship_nichia_b3,scholarship_nichia_b4
			,scholarship_nichia_m1,scholarship_nichia_m2
			,scholarship_nichia_d1,scholarship_nichia_d2
			,scholarship_nichia_d3
			,scholarship_nichia_from
			,scholarship_nichia_to
			,scholarship_nichia_emp
		};
		
		/**
		 * Header cells come from a throwaway instance, so they list the same names whichever
		 * student they head.
		 */
		EdbDoc.Container createHeader(){
			EdbDoc.Container container=new EdbDoc.Container();
			for(SSColumn ssc:columns){
				container.add(EdbDoc.createCell(ssc.cname));
			}
			return container;
		}
		
		/**
		 * Each cell is built from the column's own stored value.
		 */
		EdbDoc.Container createCells(OneStudentResults accs
				,ResultExtractor re_gpa,ResultExtractor re_credits){
			EdbDoc.Container container=new EdbDoc.Container();
			for(SSColumn co:columns){
				container.add(co.createCell());
			}
			return container;
		}
	}
}
