package unnamed;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;

class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
	
	Logistics.EqIdRetriever eqIdRetriever;

	Set<UTLFId> s_general_subjects;
	
	Set<UTLFId> s_graduate_school_students;
	
	Set<UTLFId> s_student_contributors,s_student_1st_contributors;
	
	static int GPHistogram_Num=GPHistogram_Name.length;
	/**
	 * One third, halved as the width in add_smoothing.
	 */
	static double RESOLUTION=0.3333333333333333;
	private int YEARTHs=7;
	static HashSet<String> s_admissionKinds_enterTo1stYear=new HashSet<String>();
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
			// A student with an empty s_students contributes nothing. The same OneStudentResults
			// object is shared, not copied.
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

		double getAverage(ResultExtractor extractor){
			double v=0;
			int n=0;
			for(OneStudentResults acc:student_accs){
				// Students without results are excluded from both the sum and n. With no students
				// left, 0 is returned.
				if(acc.resultsIsEmpty()) continue;
				v+=extractor.extract(acc);
				n++;
			}
			return n>0 ? v/n : 0;
		}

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
			// This is the population deviation (divides by n) via E[x²]-E[x]². For the values 2
			// and 4: 20/2-(6/2)² = 1, so the result is 1.
			return Math.sqrt(v2/n-(v1/n)*(v1/n));
		}

		/**
		 * Returns null when no students were accumulated.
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
						// For an even count this takes the upper middle element. With 4 entries it
						// returns the third smallest. Unlike getAverage, students with empty
						// results are not skipped here.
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
				// Students with no credit-bearing results under the filter are skipped. Their GPA
				// extracts as 0 and would otherwise be counted as a real 0.0.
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
			return s_students.contains(ur);
		}
		void register(UTLFId ur){
			s_students.add(ur);
		}

		Set<UTLFId> s_sid=Collections.synchronizedSet(new HashSet<UTLFId>());
		StudentsResultAccumulator getAll(){
			return this;
		}
		StudentsResultAccumulator getYth(int yth){
			// Valid years are 0 to YEARTHs-1. Outside that range the error is logged and the
			// unfiltered accumulator is returned.
			if(yth<0||YEARTHs<=yth){
				System.err.println("StudentsResultAccumulator.getYth("+yth+"): yth is invalid.");
				return this;
			}
			return getSubset(new RF_Yth("==",yth));
		}
		StudentsResultAccumulator getSubset(Predicate<ResultOne> rf){
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			// Subsets are built in parallel, but accumulated one by one on this thread. Students
			// left with no results are dropped.
			for(OneStudentResults acc:student_accs.stream().parallel()
					.map((a)->{return a.getSubset(rf);})
					.collect(Collectors.toList())){
				if(acc.resultsIsEmpty()) continue;
				accs.accumulate(acc);
			}
			return accs;
		}
		StudentsResultAccumulator getSubStudents(Predicate<OneStudentResults> sf){
			StudentsResultAccumulator accs=new StudentsResultAccumulator();
			// Unlike getSubset, students are kept even when their results are empty.
			for(OneStudentResults acc:student_accs.stream().filter(sf)
					.collect(Collectors.toList())){
				accs.accumulate(acc);
			}
			return accs;
		}
	}
	
	class SF_1stContributor implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			// With no contributor set loaded, no student matches.
			if(s_student_1st_contributors==null) return false;
			// The synchronized set is copied before iterating, so concurrent adds cannot break the
			// loop. Any equivalent ID of the student counts.
			for(UTLFId sid:new ArrayList<UTLFId>(student.s_students)){

				for(UTLFId id2:eqIdRetriever.retrieveEqIds(sid,Student.idHandler)){
					if(s_student_1st_contributors.contains(id2)) return true;
				}
			}
			return false;
		}
	}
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
	class SF_GradeUpToGraduateSchool implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			for(UTLFId sid:new ArrayList<UTLFId>(student.s_students)){

				for(UTLFId id2:eqIdRetriever.retrieveEqIds(sid,Student.idHandler)){
					if(s_graduate_school_students.contains(id2)) return true;
				}
			}
			return false;
		}
	}
	class SF_AdmissionKind implements Predicate<OneStudentResults>{
		Set<String> set=new HashSet<String>();
		SF_AdmissionKind(Collection<String> ss){ set.addAll(ss);}
		@Override
		public boolean test(OneStudentResults student){
			return set.contains(student.admission_kind);
		}
	}
	class SF_EnterToFirstYear implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			return s_admissionKinds_enterTo1stYear.contains(student.admission_kind);
		}
	}
	class SF_All implements Predicate<OneStudentResults>{
		@Override
		public boolean test(OneStudentResults student){
			return true;
		}
	}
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

		synchronized void add(UTLFId sid,UDict dict) throws UTLFException,SQLException{
			if(!StudentResult.isAvailableStatus(dict)) return;
			// The student is recorded before the subject check, so a record without a Subject
			// still yields a student with no results.
			s_students.add(sid);
			UReference ur=dict.getNodeObject(UReference.class,"Subject");
			if(ur==null) return;
			UTLFId subject=new UTLFId(ur);
			s_subjects.add(subject);
			// admission_year is read here for each result, so it must be set before records are
			// added, or yearth is computed against 0.
			add(new ResultOne(sid,subject,dict,admission_year));
		}

		void add(ResultOne r){
			s_students.add(r.student);
			s_subjects.add(r.subject);
			// Results with no credits still go into l_results and count as successes or failures,
			// but never into the GP sums. points adds gp_std unweighted.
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
		
		OneStudentResults getYth(int yth){
			if(yth<0||YEARTHs<=yth){
				System.err.println("OneStudentResults.getYth("+yth+"): yth is invalid.");
				return this;
			}
			// Year 0 means all results here. StudentsResultAccumulator.getYth(0) instead keeps
			// only results whose yth is 0.
			if(yth==0) return this;
			return getSubset(new RF_Yth("==",yth));
		}
		OneStudentResults getSubset(Predicate<ResultOne> rf){
			// A null filter returns this same object, not a copy.
			if(rf==null) return this;
			OneStudentResults acc=new OneStudentResults();
			acc.admission_point=admission_point;
			acc.admission_kind=admission_kind;
			acc.admission_year=admission_year;
			// s_students is rebuilt only from the kept results. A student with no matching result
			// ends up with an empty set, and accumulate then ignores it.
			for(ResultOne r:l_results.stream().filter(rf).collect(Collectors.toList())) acc.add(r);
			return acc;
		}
	}
	
	class ResultRetriever_Admission extends ResultRetriever{
		@Override
		double retrieve(OneStudentResults acc){
			
			// Stays -1.0 unless set elsewhere.
			return acc.admission_point;
		}
	}
	abstract class ResultRetriever{
		abstract double retrieve(OneStudentResults acc);
	}
	class ResultExtractor_Credits extends ResultExtractor{
		ResultExtractor_Credits(Predicate<ResultOne> filter){super(filter);}
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults a0=applyFilter(acc);
			return a0.gp_credits;
		}
	};
	class ResultExtractor_GPA_Old extends ResultExtractor{
		ResultExtractor_GPA_Old(Predicate<ResultOne> filter){super(filter);}
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults a0=applyFilter(acc);
			if(a0.gp_credits==0) return 0.0;
			// Credit-weighted average. A 2-credit 4.0 and a 1-credit 1.0 give (8+1)/3 = 3.0.
			return a0.gp_old/a0.gp_credits;
		}
	};
	class ResultExtractor_GPA_Std extends ResultExtractor{
		ResultExtractor_GPA_Std(Predicate<ResultOne> filter){super(filter);}
		@Override
		double extract(OneStudentResults acc){
			OneStudentResults a0=applyFilter(acc);
			if(a0.gp_credits==0) return 0.0;
			return a0.gp_std/a0.gp_credits;
		}
	};
	abstract class ResultExtractor{
		Predicate<ResultOne> filter=null;
		ResultExtractor(Predicate<ResultOne> f){filter=f;}
		
		abstract double extract(OneStudentResults acc);
		OneStudentResults applyFilter(OneStudentResults acc){
			return acc.getSubset(filter);
		}
	}
	class RF_IsGeneral implements Predicate<ResultOne>{
		@Override
		public boolean test(ResultOne r){
			// With no general-subject set loaded, every result passes.
			return (s_general_subjects!=null)
					? s_general_subjects.contains(r.subject)
				    : true;
		}
	}
	static class RF_Yearth implements Predicate<ResultOne>{
		String mode;
		int yearth;
		RF_Yearth(String m,int y){ mode=m; yearth=y;}
		@Override
		public boolean test(ResultOne r){
			switch(mode){
			case ">":  return (r.yearth> yearth);
			case ">=": return (r.yearth>=yearth);
			case "<":  return (r.yearth< yearth);
			case "<=": return (r.yearth<=yearth);
			case "!=": return (r.yearth!=yearth);
			case "=":
			case "==": return (r.yearth==yearth);
			}
			// An unknown operator logs the error and excludes the result.
			System.err.println("RF_Yearth: Unknown op: "+mode);
			return false;
		}
	}
	static class RF_Yth implements Predicate<ResultOne>{
		String mode;
		int yth;
		RF_Yth(String m,int y){ mode=m; yth=y;}
		@Override
		public boolean test(ResultOne r){
			switch(mode){
			case ">":  return (r.yth> yth);
			case ">=": return (r.yth>=yth);
			case "<":  return (r.yth< yth);
			case "<=": return (r.yth<=yth);
			case "!=": return (r.yth!=yth);
			case "=":
			case "==": return (r.yth==yth);
			}
			System.err.println("RF_Yth: Unknown op: "+mode);
			return false;
		}
	}
	static class RF_All implements Predicate<ResultOne>{
		@Override
		public boolean test(ResultOne r){
			return true;
		}
	}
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
			// Counted from 1 in the admission year: a result graded the year after admission gets
			// 2. A missing 評価年度 defaults to "0".
			yearth=TextUtility.textToInteger(dict.getText(new UPath("評価年度"),"0"))-adm_year+1;
		}
		boolean isSuccessed(){ return successed;}
		boolean isFailured(){ return !successed;}
		boolean isYth(int y){return (yth==y);}
	}
	static class GPHistogram{
		double[] hist_points=new double[GPHistogram_Num];
		GPHistogram(){
			Arrays.fill(hist_points,0.0);
		}
		void add(double gp){
			// The bin is gp*N/5 truncated, so GPs from 0 to 5 map onto the N bins. With 10 bins,
			// 3.2 gives 6.4, which is bin 6. 5.0 gives 10, which is clamped into the last bin, 9.
			// Negative values fall into bin 0.
			int n=(int)(gp*GPHistogram_Num/5.0);
			if(n<0) n=0;
			else if(n>=hist_points.length) n=hist_points.length-1;
			hist_points[n]+=1.0;
		}
		void add_smoothing(double gp){
			// Every bin gets a share, weighted by the distance from gp to that bin's lower edge
			// i*5/N, with width RESOLUTION/2. The bins then hold weights, not counts.
			for(int i=0; i<GPHistogram_Num; i++)
				hist_points[i]+=Gaussian(gp-i*5.0/GPHistogram_Num,RESOLUTION/2.0);
		}
	}
}
