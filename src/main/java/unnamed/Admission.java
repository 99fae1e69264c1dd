/*
 * Adds computed data to admission records stored as UTLF files, choosing the work from the
 * operation name handed to operate. The adjust-subject operation reads a list of record references
 * and rewrites each record's common-test and individual-test scores into per-subject copies and
 * per-group totals with percentages and deviation scores, then saves the record. The
 * include-student operation looks up the enrolled student for each record in the relational
 * database and copies enrolment history, grade summaries and external test scores into the record,
 * running one worker per record. Both operations demand every referenced file through the shared
 * pool before processing, and operate starts that pool before the operation and terminates it
 * afterwards.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Subject;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.operation.UOp;

/**
 * 入試管理クラス．
 *
 */
public class Admission extends LRep.UTLFIdHandlerTemplate_Local implements Operator {
    boolean	isPresent = false;

    /**
     * Key under which warnings about a record are appended as notices; addNodeObject is used, so
     * several notices can build up on one record.
     */
    static String	KN_NOTICE = "備考(IR)";
    
    /*DB set*/
    static PgRDB.Table			t_admission = new PgRDB.Table(		"t_admission")		.as(	"a");
    static PgRDB.Column			A_id		= new PgRDB.Column(t_admission, 		"admission_id");
    static PgRDB.Column			A_adid		= new PgRDB.Column(t_admission, 		"adid");
    static PgRDB.Column			A_name_ja	= new PgRDB.Column(t_admission, 		"name_ja");
    static PgRDB.Column			A_name_pr	= new PgRDB.Column(t_admission, 		"name_pr");
    static PgRDB.Column			A_sex		= new PgRDB.Column(t_admission, 		"sex");
    static PgRDB.Column			A_year		= new PgRDB.Column(t_admission, 		"year");

    /*UTLF set*/
    static final String		PATH = "Admission/admission";
    static final int		DIRP_length = 6;

    /**
     * Maps the identifier to its file path and asks the shared pool to load that file; both
     * operations call this for every reference before their processing loop starts.
     */
    public void prefetchUTLF(UTLFId id) throws UTLFException,IOException{
		String fn=LRep.referenceToFile0(new UReference(id));
		LRep.upool.demand(new File(fn));
    }

    /**
     * Writes the updated record back through the same pool, to the same file path that
     * prefetchUTLF demands.
     */
    public void storeUTLF(UTLFId id, UTLF u) throws UTLFException,IOException{
		String fn=LRep.referenceToFile0(new UReference(id));
		LRep.upool.save(new File(fn),u);
    }

    Admission(){
		// Registers this handler with the admission id handler, the storage path and DIRP_length,
		// passing false as the last flag.
		super(jp.ac.tokushima_u.db.logistics.SA.idHandler_AdmissionID,PATH,DIRP_length,false);
    }

    /**
     * Center Test Subject Table.
     */
    private static Set<String> non_center_subjects = new HashSet<String>(Arrays.asList("受験番号","試験場","素点計","換算点計"));
    /**
     * Keys of the common-test dictionary that each hold a per-subject slot dictionary; keys in
     * non_center_subjects are skipped silently and any other key is reported as unknown.
     */
    private static Set<String> center_subjects = new HashSet<String>(Arrays.asList("国語","公民","地歴","地公1","地公2","数学1","数学2","理科1","理科2","理科3","理科4","外国語","リスニング"));
    /**
     * Subject names accepted from a slot's own text; a name in neither this set nor the ignore set
     * is reported and not stored.
     */
    private static Set<String> center_subject_names = new HashSet<String>(Arrays.asList(
            "国語","国語I","国語I・II","世界史A","日本史A","地理A","世界史B","日本史B","地理B",
            "倫理","政治・経済","倫理，政治・経済","現代社会",
            "数学I","数学I・A","数学II・A","数学II","数学II・B",
            "工業数理基礎","情報関係基礎",
            "簿記・会計","旧数学I","旧数学I・A","旧数学II・B",
            "物理I","化学I","生物I","地学I","物理IA","化学IA","生物IA","地学IA","物理IB","化学IB","生物IB","地学IB",
            "総合理科","理科総合A","理科総合B",
            "物理基礎","化学基礎","生物基礎","地学基礎","物理","化学","生物","地学",
            "英語","ドイツ語","フランス語","中国語","韓国語","英語リスニング"
            ));

    /**
     * University Test Subject Table.
     */
    private static Set<String> non_university_subjects = new HashSet<String>(Arrays.asList("受験番号","素点計","換算点計","面接評価"));
    /**
     * Slot keys of the individual-test dictionary; each holds a subject dictionary whose text is
     * the subject name.
     */
    private static Set<String> university_subjects = new HashSet<String>(Arrays.asList("科目1","科目2","科目3","科目4","面接"));
    private static Set<String> university_subject_names = new HashSet<String>(Arrays.asList(
            "国語","外国語","数学","物理","化学","生物","地学",
            "小論文","総合問題","面接",
            "学力検査(看護に関する教科)","集団討論","個人面接","面接(先導)","面接(創薬)","論述"
            ));

    /**
     * Slot texts meaning no score applies; such slots are skipped in both passes without any
     * message.
     */
    private static Set<String> ignore_center_subject_names = new HashSet<String>(Arrays.asList(
            "受験していない科目","成績請求のなかった科目","大学から請求された科目以外の科目を受験","新教育課程履修者が旧教育課程科目をマーク","英語リスニング免除"
            ));

    /**
     * Key of the per-group totals built by accumulateSubject0; it is removed before each rebuild.
     */
    private static String SUBJECT0 = "教科";
    /**
     * Key of the per-subject copies; it is removed first in both test dictionaries so a rerun
     * starts from empty.
     */
    private static String SUBJECT1 = "科目";

    /**
     * Number of DP columns examined, DP1 through DP9, both for per-DP summaries and for deciding
     * that a subject lies outside every DP.
     */
    static final int		DPs = 9;
    /**
     * DP summaries are produced only when some entrance date of the student falls in this year or
     * later.
     */
    static final int		DP_begin = 2007;
    /**
     * Marks for a weak link between a subject and a DP; a subject with one of these counts with
     * DP_Single_Weight.
     */
    static final String		DP_Single_Mark = "○◯〇";
    static final String		DP_Double_Mark = "◎";
    /**
     * Credit multiplier: a 2-credit subject with a single mark adds 0.2 weighted credits, and with
     * a double mark it adds 2.
     */
    static final double		DP_Single_Weight = 0.1;
    static final double		DP_Double_Weight = 1.0;

    /**
     * 科目テーブルの計算を行う．
     * @param dict 試験結果辞書
     * @param path パス
     * @param name 科目名
     * @param p 素点
     * @param point 配点
     * @param ave 平均点
     * @param sd 標準偏差
     */
    private static void accumulateSubject0(UDict dict,UPath path,String name,double p,double point,double ave,double sd)
    throws UTLFException
    {
		// Appends the subject name to the group's list; the sums below are read back from the same
		// path, so each call adds one subject to running totals.
		dict.addNodeObject(	new UPath(path,"科目"),		new UString(name));
		/* point */
		double point_sum=dict.getReal(								new UPath(path,"配点"),0.0);
		// Example: two subjects of 100 and 200 points leave 配点 at 300 after the second call.
		point_sum+=point;
		dict.putNodeObject(		new UPath(path,"配点"),	new UReal(point_sum));
		/* point0 */
		double psum=dict.getReal(									new UPath(path,"素点"),0.0);
		psum+=p;
		dict.putNodeObject(		new UPath(path,"素点"),	new UReal(psum));
		// Guards against dividing by zero; a 素点 of 150 out of a 配点 of 300 gives 50.
		if(point_sum>0.0){
	    	dict.putNodeObject(	new UPath(path,"%得点"),	new UReal(100.0*psum/point_sum));
		}

		/* ave */
		double asum=dict.getReal(									new UPath(path,"平均点"),0.0);
		// Averages are summed like the scores, so the deviation score written below compares the
		// summed score with the summed average: score 140, average 120 and combined deviation 20
		// give 50+10*20/20 = 60.
		asum+=ave;
		dict.putNodeObject(		new UPath(path,"平均点"),	new UReal(asum));
		/* sd2 */
		double sd2sum=dict.getReal(									new UPath(path,"標準偏差"),0.0);
		// Deviations are combined as the root of the sum of squares, so 3 and 4 give 5.
		sd2sum=Math.sqrt(sd2sum*sd2sum+sd*sd);
		dict.putNodeObject(		new UPath(path,"標準偏差"),	new UReal(sd2sum));
		/* hen */
		dict.putNodeObject(		new UPath(path,"偏差値"),	new UReal(50.0+10.0*(psum-asum)/sd2sum));
    }

    /**
     * センター試験と個別試験の科目を正規化する．
     */
    private static boolean adjustSubject(UDict dict,UDict all_dict,UDict cs_dict,UTLFId admission_id)
    throws UTLFException
    {
		// Every path that gets past the qualification check returns true, so every qualified
		// record is saved.
		boolean	modified=true;

		String s=dict.getText(new UPath("合否区分"),"");
		// Records of applicants classed as 無資格者 are left untouched and are not stored.
		if("無資格者".equals(s)){
	    	return false;
		}
		
		// A missing dictionary means no common-test data; the individual test is still handled
		// below.
		UDict center_dict=dict.getDict("センター試験");
		if(center_dict!=null){								/* センター試験データがある */
	    	// Removing the aggregates first matters because accumulateSubject0 adds to existing
	    	// values; a second run would otherwise double every total.
	    	center_dict.removeObject(SUBJECT0);
	    	center_dict.removeObject(SUBJECT1);
	    	// Iterates over a copy of the keys because the loop puts the 科目 and 教科 entries into
	    	// the same dictionary.
	    	for(String kn: new ArrayList<String>(center_dict.getKeySet())){
				if(non_center_subjects.contains(kn)){
		    	}else if(center_subjects.contains(kn)){
		    	    // Each slot is processed in two passes: the first copies per-subject scores,
		    	    // the second adds them into group totals.
		    	    UDict sdict=center_dict.getDict(kn);							/* 科目辞書 */
		    	    if(sdict!=null){
		    			// The subject name is the slot's own text value; a null name matches no
		    			// set and falls through to the unknown-name message.
		    			String name=sdict.getText("",null);							/* 科目名 */
		    			UObject point1=sdict.getNodeObject("素点");					/* 素点 */
		    			UObject point2=sdict.getNodeObject("換算点");				/* 換算点 */
		    			if(ignore_center_subject_names.contains(name)){
		    	    	}else if("解答科目が特定できない科目".equals(name)){
		    				System.err.println("Unknown Subject Name (解答科目が特定できない科目): "+kn+" : "+name);
		    				// The notice keeps the slot key next to the name, so the slot stays
		    				// identifiable.
		    				dict.addNodeObject(new UPath(KN_NOTICE),new UString(name+"("+kn+")"));
		    	    	}else if(center_subject_names.contains(name)){
		    				// Without a raw score, only the converted score is copied.
		    				if(point1!=null){								/* 素点がある */
		    				    center_dict.putNodeObject(new UPath(SUBJECT1,name,"素点"),point1);
		    					if(all_dict!=null){
				    				// Full marks, average and deviation come from the
				    				// whole-population dictionary; a missing average defaults to
				    				// half the full marks and a missing deviation to a tenth, so
				    				// 200 points give 100 and 20.
				    				double p=TextUtility.textToReal(point1.getText());
				    				double point=TextUtility.textToReal(all_dict.getText(new UPath(name,"配点"),"0"));
				    				double ave=TextUtility.textToReal(all_dict.getText(new UPath(name,"平均点"),""+point/2.0));
				    				double sd=TextUtility.textToReal(all_dict.getText(new UPath(name,"標準偏差"),""+point/10.0));
				    				// A subject whose full marks are unknown keeps only its raw
				    				// score and is reported.
				    				if(point>0.0){
				    				    center_dict.putNodeObject(new UPath(SUBJECT1,name,"%得点"),new UReal(100.0*p/point));
				    				    center_dict.putNodeObject(new UPath(SUBJECT1,name,"平均点"),new UReal(ave));
				    				    center_dict.putNodeObject(new UPath(SUBJECT1,name,"標準偏差"),new UReal(sd));
				    				    // Deviation score: raw 130, average 100 and deviation 20
				    				    // give 50+10*30/20 = 65.
				    				    center_dict.putNodeObject(new UPath(SUBJECT1,name,"偏差値"),new UReal(50.0+10.0*(p-ave)/sd));
				    		    		// The same figures are also written into the slot
				    		    		// dictionary itself.
				    		    		sdict.putNodeObject(new UPath("%得点"),new UReal(100.0*p/point));
				    		    		sdict.putNodeObject(new UPath("平均点"),new UReal(ave));
				    		    		sdict.putNodeObject(new UPath("標準偏差"),new UReal(sd));
				    		    		sdict.putNodeObject(new UPath("偏差値"),new UReal(50.0+10.0*(p-ave)/sd));
				    				}else{
				    					System.err.println("Cannot resolve point of Subject Name: "+name+" : "+admission_id);
				    				}
				    			}
		    				}
		    				if(point2!=null){									/* 換算点がある */
		    	    			center_dict.putNodeObject(new UPath(SUBJECT1,name,"換算点"),point2);
		    				}
		    	    	}else{
		    				System.err.println("Unknown Subject Name (センター試験)(1): "+kn+" : "+name+" : "+admission_id);
		    	    	}
		    	    }
		    	    // Second pass: builds group totals, and needs the raw score and both external
		    	    // dictionaries.
		    	    if(sdict!=null){
		    			String name=sdict.getText("",null);				/* 科目名 */
		    			UObject point1=sdict.getNodeObject("素点");	/* 素点 */
		    			if(ignore_center_subject_names.contains(name)){
		    	    	}else if(center_subject_names.contains(name)){
		    				if(point1!=null && all_dict!=null && cs_dict!=null){
				   				double p=TextUtility.textToReal(point1.getText());
			    				double point=TextUtility.textToReal(all_dict.getText(new UPath(name,"配点"),"0"));
			    				double ave=TextUtility.textToReal(all_dict.getText(new UPath(name,"平均点"),""+point/2.0));
			    				double sd=TextUtility.textToReal(all_dict.getText(new UPath(name,"標準偏差"),""+point/10.0));
			    				// The group name comes from the subject-to-group map; an unmapped
			    				// subject accumulates under an empty group name.
			    				String sname=cs_dict.getText(name,"");
			    				if(point>0.0){
			    					// Adds this subject to its group's running totals under 教科.
			    					accumulateSubject0(center_dict,new UPath(SUBJECT0,sname),name,p,point,ave,sd);
			    				}else{
			    					System.err.println("Cannot resolve point of Subject Name: "+name+" : "+admission_id);
			    				}
		    				}
		    	    	}else if("解答科目が特定できない科目".equals(name)
		    	    			&& ("公民".equals(kn) || "地公2".equals(kn))){
		    				if(point1!=null){
		    				double p=TextUtility.textToReal(point1.getText());
		    				accumulateSubject0(center_dict,new UPath(SUBJECT0,"社会"),name,p,100.0,50.0,10.0);
		    				}
		    	    	}else{
		    				System.err.println("Unknown Subject Name (センター試験)(1): "+name+" : "+admission_id);
		    	    	}
		    	    }
		    	}else{
		    	    System.err.println("Unknown Subject (センター試験): "+kn+" : "+admission_id);
		    	}
	    	}
		}
		// Individual-test scores are only copied, with no percentages or deviation scores.
		UDict university_dict=dict.getDict("個別試験");
		if(university_dict!=null){							/* 個別試験データがある */
	    	// Only 科目 is cleared here because this side builds no group totals.
	    	university_dict.removeObject(SUBJECT1);
	    	for(String kn: new ArrayList<String>(university_dict.getKeySet())){
				if(non_university_subjects.contains(kn)){
		    	}else if("面接得点".equals(kn)){
			   		UObject point1=university_dict.getNodeObject(kn);	/* 得点 */
			   		university_dict.putNodeObject(new UPath(SUBJECT1,"面接","素点"),point1);
			   		university_dict.putNodeObject(new UPath(SUBJECT1,"面接","換算点"),point1);
		    	}else if(university_subjects.contains(kn)){
		    	    UDict sdict=university_dict.getDict(kn);							/* 科目辞書 */
		    	    if(sdict!=null){
		    			String name=sdict.getText("",null);							/* 科目名 */
		    			UObject point1=sdict.getNodeObject("素点");					/* 素点 */
		    			UObject point2=sdict.getNodeObject("換算点");				/* 換算点 */
		    			if(university_subject_names.contains(name)){
		    				if(point1!=null){								/* 素点がある */
		    	   			    university_dict.putNodeObject(new UPath(SUBJECT1,name,"素点"),point1);
		    				}
		    				if(point2!=null){									/* 換算点がある */
		    	    			university_dict.putNodeObject(new UPath(SUBJECT1,name,"換算点"),point2);
		    				}
		    	    	}else if(kn.equals("面接")){
		    				if(point1!=null){
		    				    university_dict.putNodeObject(new UPath(SUBJECT1,"面接","素点"),point1);
		    				}
		    	   			if(point2!=null){
		    	    			university_dict.putNodeObject(new UPath(SUBJECT1,"面接","換算点"),point2);
		    				}
		    	    	}else{
		    				System.err.println("Unknown Subject Name (個別試験): "+kn+" : "+name+" : "+admission_id);
		    	    	}
		    	    }
		    	}else{
		    	    System.err.println("Unknown Subject (個別試験): "+kn+" : "+admission_id);
		    	}
	    	}
		}
		
		return modified;
    }

    /**
     * Each option takes the next argument as a file; unrecognised words are consumed and ignored,
     * and a failed load leaves that dictionary null, which disables the figures that need it.
     */
    public void opAdjustSubject(Config config,Reader src,List<String> args){
		UDict center_all_dict=null;
		UDict center_subject_dict=null;
		while(args.size()>0){
	    	String s=args.remove(0);
	    	if("-center-all-dict".equals(s) && args.size()>0){
	    	    try{
	    	    	center_all_dict=new UTLF(new File(args.remove(0))).getContentDict();
	    	    }catch(UTLFException|IOException ex){
	    	    	System.err.println(ex);
	    	    }
	    	}else if("-center-subject-dict".equals(s) && args.size()>0){
	    	    try{
	    	    	center_subject_dict=new UTLF(new File(args.remove(0))).getContentDict();
	    	    }catch(UTLFException|IOException ex){
	    	    	System.err.println(ex);
	    	    }
	    	}
		}
		try{
	    	// The source lists references to the records to adjust.
	    	UTLF u=new UTLF(src);
	    	List<UReference> list=u.getObjectList(UReference.class);
	    	// Every file is demanded before any record is processed.
	    	for(UReference ur: list){
				prefetchUTLF(ur.toUTLFId());
	    	}
	    	for(UReference ur: list){
				UTLFId id=ur.toUTLFId();
				UTLF utlf=retrieveUTLF(id);
				// A missing record is reported and skipped; the remaining records continue.
				if(utlf==null){
		    		System.err.println("ERROR: not found : "+id);
		    		continue;
				}
				// Changes are made in the loaded content dictionary, so storing utlf saves them.
				boolean modified=adjustSubject(utlf.getContentDict(),center_all_dict,center_subject_dict,id);
				if(modified){
		    		storeUTLF(id,utlf);
				}
	    	}
		}catch(UTLFException|IOException ex){
	    	// Any read or write failure ends the whole run after printing the exception.
	    	System.err.println(ex);
		}
    }

    /**
     * include student
     */
    private boolean includeStudent(PgRDB.Cluster<RDB> rdb,UDict dict)
    throws UTLFException,SQLException
    {
	// Set when old links are dropped or new ones are added; it decides whether the record is saved
	// and extended.
	boolean	modified=false;

	// Existing student links are removed so they are rebuilt from the current database state.
	if(dict.removeObject("SID")!=null){
	    modified=true;
	}
	if(dict.removeObject("学籍番号")!=null){
	    modified=true;
	}

	UObject uo=dict.getNodeObject("AdmissionID");
	// Without an admission id nothing can be looked up, but removed links still count as a change.
	if(uo==null){
	    return modified;
	}

	String s=dict.getText(new UPath("合否区分","入学"),null);
	String name_pr=TextUtility.textToPronounceOrder(dict.getText(Person.Path_NamePr,""));
	String sex=dict.getText(Person.Path_Sex,"");
	String birthdate=dict.getText(Person.Path_Birthdate,"");
	// Only records whose 合否区分/入学 value is 入学者 are linked.
	if(TextUtility.textIsValid(s) && s.equals("入学者")){
	    String admission_id=uo.getText();
	    // Columns come back in the listed order (sid, code, pronunciation, sex, birth date), which
	    // fixes the indexes used below.
	    List<List<String>>	l_student=rdb.select(
				new PgRDB.Fields(SA.Student.S_sid,SA.Student.S_code,SA.Student.S_name_pr,SA.Student.S_sex,SA.Student.S_birthdate),
				new PgRDB.From(SA.Student.t_student),
				new PgRDB.Where(SA.Student.S_admission_id.eq(admission_id)));
	    if(l_student.size()==0){
				System.err.println("SID is not found: "+admission_id);
	    }
	    // A sorted set, so equivalent ids reached from several rows appear once and in a fixed
	    // order.
	    Set<UTLFId> sids=new TreeSet<UTLFId>();
	    for(List<String> l_sid: l_student){
		UTLFId sid=new UTLFId(l_sid.get(0));
		sids.addAll(StudentChange.getEquivalentSID(rdb,sid));
		// Sex and birth date from the admission record are compared with each student row; a
		// mismatch adds a notice but does not stop the linking.
		if(!sex.equals(l_sid.get(3))){
		    System.err.println("\nWARNING: "+admission_id+" : transsexual.");
					dict.addNodeObject(new UPath(KN_NOTICE),new UString("性転換"));
				}
				if(!birthdate.equals(l_sid.get(4))){
					System.err.println("\nWARNING: "+admission_id
							+" : birthdate is changed ("+birthdate+"!="+l_sid.get(4)+").");
					dict.addNodeObject(new UPath(KN_NOTICE),new UString("誕生日変化"),true);
	    }
		// Set once per returned row, so a lookup that returns no rows leaves the flag as it was.
		modified=true;
	    }
	    // Each id is added as a reference together with its derived student code, in the set's
	    // order.
	    for(UTLFId sid: sids){
				dict.addNodeObject("SID",new UReference(sid.toString()));
				dict.addNodeObject("学籍番号",new UString(SA.Student.getCodeFromSID(sid)));
	    }
	}

	return modified;
    }

    /**
     * include student-all
     */
    private boolean includeStudentAll(PgRDB.Cluster<RDB> rdb,UDict dict,UDict english_dict,UDict dp_map_dict,Map<String,UDict> m_subject_dpdict)
    throws UTLFException,IOException,SQLException
    {
	// Becomes true when the old 学籍簿 subtree is removed or any new history is added.
	boolean	modified=false;

	// SA: student-all
	if(dict.removeObject("学籍簿")!=null){
	    modified=true;
	}

	// DP name, DP dictionary and the flag enabling DP summaries; the first qualifying student
	// record sets them.
	String	dp_name="";
	UDict	dp_dict=null;
	boolean do_dp=false;

	// Result entries from every linked student, gathered for the grade summary below.
	ArrayList<UDict>	l_results=new ArrayList<UDict>();
	// Each student code goes through two stages, the student record and the full record, each in
	// its own try, so a missing file in the first stage still lets the second run.
	for(UString uo: dict.getNodeObjectList(UString.class,"学籍番号")){
	    /* student*/
	    UTLFIdHandler	ss;
	    try{
		ss=new SA.Student();
		UTLFId utlfid_sid=ss.createId(uo.getText());
		UTLF	u=ss.retrieveUTLF(utlfid_sid);
		if(u!=null){
		UDict dict1=u.getContentDict();
		if(dict1==null){
		    // A record without content skips this student code entirely, including the full-record
		    // stage.
		    continue;
		}
		// Leave and suspension months are summed over all entries; 6 and 3 give 9, and a zero
		// total adds nothing.
		int	monthes=0;
		for(UInteger uo1: dict1.getNodeObjectList(UInteger.class,new UPath("休学","累計月数"))){
		    monthes+=uo1.asInteger().getInteger();
		}
		for(UInteger uo1: dict1.getNodeObjectList(UInteger.class,new UPath("停学","累計月数"))){
		    monthes+=uo1.asInteger().getInteger();
		}
		if(monthes>0){
		    dict.addNodeObject(new UPath("学籍簿","休停学","累計月数"),new UInteger(monthes));
		}
		for(UDict cdict: dict1.getObjectList(UDict.class,"入学")){
		    UObject uo2=cdict.getNodeObject(new UPath("年月日"));
			if(uo2!=null && uo2.isDate()){
			    int y=uo2.asDate().year();
			    // Any entrance date in or after DP_begin enables the DP summaries.
			    if(DP_begin<=y){
					do_dp=true;
				}
			}
			if(uo2!=null){
		    	dict.addNodeObject(		new UPath("学籍簿","入学","年月日"),	uo2,true);
			}
		    modified=true;
		}
		String s;
		for(UDict cdict: dict1.getObjectList(UDict.class,"出学")){
		    s=cdict.getText("区分","");
		    if(!TextUtility.textIsValid(s)){
				continue;
		    }
		    dict.addNodeObject(		new UPath("学籍簿","出学","区分"),		new UString(s),true);
		    // Leaving without graduating records only the category; graduation also copies its
		    // date, and any other category is reported as unknown.
		    if(s.equals("退学")
		       || s.equals("懲戒退学")
		       || s.equals("除籍")
		       || s.equals("死亡")
		       || s.equals("転出(転学部)")
		       || s.equals("転出(転学科)")
		    ){
			continue;
 		    }else if(s.equals("卒業") || s.equals("早期卒業・短縮修了")){
				UObject uo2=cdict.getNodeObject(new UPath("年月日"));
				if(uo2!=null){
		   	    dict.addNodeObject(		new UPath("学籍簿","卒業","年月日"),	uo2,true);
				}
		    	modified=true;
			}else{
				System.err.println("Unknown: "+s);
				continue;
			}
		}

		/* get DivisionDict */
		if(dp_map_dict!=null && dp_dict==null && StudentChange.isLatestSID(rdb,utlfid_sid)){
		    String a2=dict1.getText(new UPath("所属","DEPARTMENT") ,null);
		    String a3=dict1.getText(new UPath("所属","DIVISION") ,null);
		    // The division is tried before the department; each is mapped through the DP map,
		    // defaulting to itself, and the first mapped name with a loaded DP dictionary is kept.
		    for(String a: new String[]{ a3, a2 }){
				if(TextUtility.textIsValid(a)){
		    		a=dp_map_dict.getText(a,a);
		    		if(TextUtility.textIsValid(a)){
						dp_name=a;
		   	    		dp_dict=m_subject_dpdict.get(a);
			    	}
				}
		    	if(dp_dict!=null){
					break;
				}
		    }
		    if(dp_dict==null){
				// Reports only when neither name appears in the map at all.
				if(dp_map_dict.getObject(a2)==null && dp_map_dict.getObject(a3)==null){
			    System.err.println("DP dict is not found: "+a2+" "+a3);
					}
	    	}
		}
		}
		
	    }catch(FileNotFoundException ex){
		// A missing student file is reported together with every student code of the record.
		System.err.println(ex);
		for(UString usid: dict.getNodeObjectList(UString.class,"学籍番号")){
		    System.err.println(usid.getText());
		}
	    }
	    /* student-all*/
	    ss=new SA.StudentAll();
	    // Change entries become text lines of the form begin date / category.
	    try{
		UTLF	u_all=ss.retrieveUTLF(ss.createId(uo.getText()));
		if(u_all==null){
		    continue;
		}
		UDict dict1=u_all.getContentDict();
		if(dict1==null){
		    continue;
		}
		for(UDict cdict: dict1.getObjectList(UDict.class,"Change")){
		    dict.addNodeObject(new UPath("学籍簿","異動"),
							   new UString(
								cdict.getText(new UPath("異動","BGN"),"")
								+" / "
								+cdict.getText("区分","")));
		    modified=true;
		}
		// Result entries are collected rather than processed here, because the summary needs those
		// of every linked student.
		for(UDict cdict: dict1.getObjectList(UDict.class,"Result")){
		    l_results.add(cdict);
		}
	    }catch(FileNotFoundException ex){
		System.err.println(ex);
		for(UString usid: dict.getNodeObjectList(UString.class,"学籍番号")){
		    System.err.println(usid.getText());
		}
	    }
	}
	/* resolve subject-name */
	for(UDict rdict: l_results){
	    // Each usable result with a subject reference gets its credits and subject name from the
	    // database.
	    if(!StudentResult.isAvailableStatus(rdict)){
			continue;
		}
		UReference	ur=rdict.getNodeObject(UReference.class,"Subject");
		if(ur==null){
			continue;
		}
		double cr=0.0;
		String name="";
		cr=SASubject.getCreditByID(rdb,ur);
		name=SASubject.getNameByID(rdb,ur);
		rdict.putNodeObject("単位数",new UReal(cr));
		rdict.putNodeObject("科目名",new UString(name));
	}
	
	/* resolve grade point */
	if(l_results.size()>0){
	    // The adjuster runs on the record and returns a changed dictionary, of which only the
	    // 学籍簿/成績 subtree is copied back; DP data is passed only when do_dp is set.
	    UDict ndict=UTLFFactory.executeOperation(new StudentResultAdjuster(l_results,english_dict,do_dp ? dp_name : "",do_dp ? dp_dict : null),dict);
	    UPath base_path=new UPath("学籍簿","成績");
	    dict.putObject(base_path,ndict.getObject(base_path));
	}

	/* collect Test */
	TreeSet<UDict> l_toeic=new TreeSet<UDict>(new Comparator<UDict>(){
		@Override public int compare(UDict d1,UDict d2){
	    		try{
		    			return (int)Math.signum(d1.getInteger("年度",0L)-d2.getInteger("年度",0L));
						}catch(UTLFException ex){System.err.println(ex);return 0;}
					}
			});
	TreeSet<UDict> l_toefl=new TreeSet<UDict>(new Comparator<UDict>(){
			@Override public int compare(UDict d1, UDict d2){
				try{
					return (int)Math.signum(d1.getInteger("年度",0L)-d2.getInteger("年度",0L));
				}catch(UTLFException ex){System.err.println(ex);return 0;}
			}
		});
	// Scores are gathered for every linked student id.
	for(UReference uo: dict.getNodeObjectList(UReference.class,"SID")){
	    /* TOEIC */
	    TOE.TOEIC toeic=new TOE.TOEIC();
	    for(UTLFId uid: TOE.TOEIC.getListBySID(rdb,new UTLFId(uo))){
		l_toeic.add(toeic.retrieveUTLF(uid).getContentDict());
	    }
	    /* TOEFL */
	    TOE.TOEFL toefl=new TOE.TOEFL();
	    for(UTLFId uid: TOE.TOEFL.getListBySID(rdb,new UTLFId(uo))){
		l_toefl.add(toefl.retrieveUTLF(uid).getContentDict());
	    }
	}
	// Entries are numbered from 1 in year order; an entry without 年度 is skipped and takes no
	// number.
	int idx=1;
	UObject uo;
	for(UDict d: l_toeic){
	    uo=d.getNodeObject("年度");
	    if(uo==null){
		continue;
	    }
	    dict.putNodeObject(new UPath("TOEIC",""+idx,"年度"),uo);
	    uo=d.getNodeObject("Total");
	    if(uo!=null){
		dict.putNodeObject(new UPath("TOEIC",""+idx,"Total"),uo);
	    }else{
		// When no total is stored, it is the sum of the two section scores, with a missing section
		// counting as 0.
		double total=d.getReal("Reading",0.0)+d.getReal("Listening",0.0);
		dict.putNodeObject(new UPath("TOEIC",""+idx,"Total"),new UReal(total));
	    }
	    idx++;
	}
	idx=1;
	for(UDict d: l_toefl){
	    uo=d.getNodeObject("年度");
	    if(uo==null){
		continue;
	    }
	    dict.putNodeObject(new UPath("TOEFL",""+idx,"年度"),uo);
	    // Copies whichever of these score fields are present.
	    for(String cn: new String[]{"Score1","Score2","Score3","Total"}){
		uo=d.getNodeObject(cn);
		if(uo!=null){
		    dict.putNodeObject(new UPath("TOEFL",""+idx,cn),uo);
		}
	    }
	    idx++;
	}

	return modified;
    }

    /**
     * 成績データを得点データに変換するクラス．
     * いわゆる， UTLF Operationの一種．
     */
    static class StudentResultAdjuster extends UOp {
		/**
		 * Result list shared by every summary pass, which only reads it.
		 */
		List<UDict>		l_results;
		UDict			englishDict;
		String			dpName;
		UDict			dpDict;

		/**
		 * 成績リスト，英語科目辞書，DP名，DP辞書を入力に取る．
		 */
		StudentResultAdjuster(List<UDict> list,UDict eng,String dpn,UDict dp){
		    l_results=list;
		    englishDict=eng;
		    dpName=dpn;
		    dpDict=dp;
		}
		
		/**
		 * Builds summaries in a fixed order: all years together, each year from 1 to 6, then each
		 * DP and the outside-DP set when a DP dictionary is given, then English when its subject
		 * dictionary is given. Any exception is printed, and the operation still returns true.
		 */
		@Override public boolean doOperation(Variable var,PrintWriter err){
		    try{
			UDict dict=var.getUTLF().getContentDict();
				/* 全体 */
				adjustStudentResult(dict,0,null,new UPath("学籍簿","成績"),null,err);
			/* 年次ごと */
			for(int yth=1;yth<=6;yth++){
			    // Years beyond 6 appear only in the overall summary.
			    adjustStudentResult(dict,yth,null,new UPath("学籍簿","成績",yth+"年"),null,err);
			}
			/* DP */
			if(dpDict!=null){
			    for(int dp=1;dp<=DPs;dp++){
						adjustStudentResult(dict,0,"DP"+dp,new UPath("学籍簿","成績","DP"+dp),null,err);
					}
					// An empty DP name selects the subjects marked for no DP.
					adjustStudentResult(dict,0,"",new UPath("学籍簿","成績","DP外"),null,err);
			}
			/* English */
			if(englishDict!=null){
			    adjustStudentResult(dict,0,null,new UPath("学籍簿","成績","英語"),englishDict,err);
			}
			// The updated dictionary is put back into the operated document.
			var.getUTLF().setContentDict(dict);
		    }catch(Exception ex){
			err.println(ex);
		    }
		    return true;
		}

		/**
		 * 選択して得点辞書に追加する．
		 * @param dict 学籍簿データ
		 * @param yth 学年（０は全て）
		 * @param dp DP（nullはDPで選別しない，空文字はDP外，DP1などの値はそのDP）
		 * @param base_path ベースパス
		 * @param subjectDict 科目辞書（指定科目のみ）
		 */
		private void adjustStudentResult(UDict dict,int yth,String dp,UPath base_path,UDict subjectDict,PrintWriter err)
			throws UTLFException
		{
		    // Counters for one summary; each pass starts from zero, so passes do not affect each
		    // other.
		    int	count=0;			/* 科目数 */
		    int	success=0,failure=0,unknown=0;	/* 成否別数値 */
		    double gpa_credit=0.0;	/* 累計単位数 */
		    double gpa=0.0;			/* GPA（Standard） */
		    double gpa_old=0.0;		/* GPA（Oldies） */
		    List<String> subject_list=new ArrayList<String>();		/* 科目名リスト */
		    List<String> success_list=new ArrayList<String>();		/* 合格科目名リスト */
		    List<String> failure_list=new ArrayList<String>();		/* 不合格科目名リスト */
		    for(UDict rdict: l_results){
				// The weight stays 1.0 unless a DP mark lowers it for this subject.
				double gpa_weight=1.0;				/* DPの中の「○」の時に０．１の係数を掛ける */
				if(!StudentResult.isAvailableStatus(rdict)){
				    continue;
				}
				// With a subject dictionary, only subjects whose mark there is a true character
				// are counted.
				if(subjectDict!=null){
				    UReference ur=rdict.getNodeObject(UReference.class,"Subject");
				    if(ur==null){
						continue;
				    }
				    String mark=subjectDict.getText(new UPath(ur.getText()),"");
				    if(!Config.isTrueCharacter(mark)){
						if(Config.isFalseCharacter(mark)){
						    }
						continue;
					}
				}
				/* 年度チェック*/
				if(yth>0 && TextUtility.textToInteger(rdict.getText(new UPath("取得時学年"),"0"))!=yth){
				    continue;
				}
				/* DPチェック */
				if(dp!=null && dpDict!=null){
				    UReference ur=rdict.getNodeObject(UReference.class,"Subject");
				    if(ur==null){
						continue;
				    }
				    String subjectid=ur.getText();
				    if(TextUtility.textIsValid(subjectid)){
						String lid=Subject.idHandler.getLocalId(new UTLFId(subjectid),1);
						if(TextUtility.textIsValid(lid) && lid.startsWith("0")){
							continue;
					    }
						UDict dict_dp=dpDict.getObject(UDict.class,new UPath(subjectid));
						if(dict_dp==null){
							err.println("\nNot found SubjectID: "+dpName+" : "+lid);
							continue;
						}
						// For a named DP, the subject's mark decides the weight; an unknown mark
						// is reported and keeps the weight at 1.0.
						if(!dp.equals("")){
						    String m=dict_dp.getText(new UPath(dp),null);
						    if(!TextUtility.textIsValid(m)){
							    continue;
							}
							if(DP_Single_Mark.indexOf(m)>=0){
							    gpa_weight=DP_Single_Weight;
							}else if(DP_Double_Mark.indexOf(m)>=0){
							    gpa_weight=DP_Double_Weight;
							}else{
							    System.err.println("\nUnknown DP Mark : "+dpName+" : "+dict_dp.getText(new UPath("NAME"),"")+" : "+m);
							}
						}else{
						    // The outside-DP pass keeps only subjects with no mark in any of DP1
						    // to DP9.
						    boolean exists=false;
						    for(int d=1;d<=DPs;d++){
							String m=dict_dp.getText(new UPath("DP"+d),null);
							if(TextUtility.textIsValid(m)){
								exists=true;
							}
						    }
							if(exists){
								continue;
							}
							if(!TextUtility.textIsValid(dict_dp.getText("check",""))){
							    err.println("\nNot found DP: "+dpName+" : "+lid+" "+dict_dp.getText(new UPath("NAME"),""));
							}
						}
					}
				}
				/* count */
				count++;
				// Both scales parse the same result; the standard one decides pass or fail and the
				// credits that gate the averages.
				GradePoint rgp=GradePoint.Standard.parseResult(rdict);
				GradePoint	rgp_old=GradePoint.Oldies.parseResult(rdict);
				subject_list.add(rgp.getName());
				if(rgp.isSuccessed()){
				    success++;
				    success_list.add(rgp.getName());
				}else{
				    failure++;
				    failure_list.add(rgp.getName());
				}
				// Zero-credit subjects are counted but leave the averages unchanged.
				if(rgp.getCredits()>0.0){
				    gpa+=rgp.getGradePoint()*rgp.getCredits()*gpa_weight;
				    gpa_old+=rgp_old.getGradePoint()*rgp_old.getCredits()*gpa_weight;
				    gpa_credit+=rgp.getCredits()*gpa_weight;
				}
		    }
		    if(count>0){			/* 得点データが１件以上ある場合だけ収録する */
				if(gpa_credit>0.0){
				    // Example: grade points 4 and 2 on 2 credits each with weight 1 give (8+4)/4 =
				    // 3.0.
				    gpa/=gpa_credit;
				    gpa_old/=gpa_credit;
					}
				dict.addNodeObject(		new UPath(base_path,"数"),		new UInteger(count));
				for(String n: subject_list){
				    dict.addNodeObject(		new UPath(base_path,"科目"),	new UString(n));
				}
				dict.addNodeObject(		new UPath(base_path,"合格","数"),		new UInteger(success));
				for(String n: success_list){
				    dict.addNodeObject(		new UPath(base_path,"合格","科目"),	new UString(n));
				}
				dict.addNodeObject(		new UPath(base_path,"不合格","数"),		new UInteger(failure));
				for(String n: failure_list){
				    dict.addNodeObject(		new UPath(base_path,"不合格","科目"),	new UString(n));
				}
				// Only the older-scale average and the weighted credit total are stored.
				dict.addNodeObject(		new UPath(base_path,"GPA"),	new UReal(gpa_old));
				dict.addNodeObject(		new UPath(base_path,"GPA","単位数"),	new UReal(gpa_credit));
		    }
		}
    }
    /**
     * include-student 処理のワーカー（マルチスレッド用）
     */
    class StudentIncluder {
		/**
		 * Input for one record; the dictionaries and the map are the same objects for every
		 * worker.
		 */
		UTLFId	admissionId;
		UDict	englishDict;
		UDict	dpmapDict;
		Map<String,UDict> m_dpDict;

		StudentIncluder(UTLFId id,UDict eng,UDict dpmap,Map<String,UDict> dp){
	    	admissionId=id;
	    	englishDict=eng;
		dpmapDict=dpmap;
	    	m_dpDict=dp;
		}

		/**
		 * Links student ids first; the full history is gathered, and the record saved, only when
		 * linking changed it. Any exception is printed and ends only this record.
		 */
		public void execute(Config mgr){
	   		PgRDB.Cluster<RDB> rdb=mgr.getRDBCluster();
	   		try{
				UTLF utlf=retrieveUTLF(admissionId);
				if(utlf==null){
				    System.err.println("ERROR: not found : "+admissionId);
				    return;
				}
				boolean modified=includeStudent(rdb,utlf.getContentDict());
	    		if(modified){
				    includeStudentAll(rdb,utlf.getContentDict(),englishDict,dpmapDict,m_dpDict);
				}
				if(modified){
				    storeUTLF(admissionId,utlf);
				}
	    	}catch(Exception ex){
				System.err.println(ex);
	    	}
		}
    }

    /**
     * Loads a subject-to-DP dictionary and drops entries with neither a nonzero 確認 nor a nonempty
     * check, so those subjects are later reported as not found.
     */
    private static UDict loadSubjectDPandShapeup(File file)
	throws UTLFException,IOException
    {
	UDict dict=new UTLF(file).getContentDict();
	ArrayList<String>	remove_keys=new ArrayList<String>();
	for(String kn: dict.getKeyList()){
	    UDict d=dict.getObject(UDict.class,new UPath(kn));
	    if(TextUtility.textToReal(d.getText(new UPath("確認"),"0"))==0.0
	       && !TextUtility.textIsValid(d.getText(new UPath("check"),""))){
		remove_keys.add(kn);
	    }
	}
	// Keys are collected first and removed afterwards, so the scan does not change the dictionary
	// it walks.
	for(String kn: remove_keys){
	    dict.removeObject(kn);
	}
	return dict;
    }

    /**
     * Options are -subject-english file, -dp-map file, and -subject-dp name file; the last may
     * repeat, each time adding one DP dictionary under its name.
     */
    public void opIncludeStudent(Config config,Reader src,List<String> args){
		UDict subject_english_dict=null;
		UDict dp_map_dict=null;
		Map<String,UDict> m_subject_dpDict=new HashMap<String,UDict>();
		while(args.size()>0){
	    	String s=args.remove(0);
	    	if("-subject-english".equals(s) && args.size()>0){
	    	    try{
					String fname=args.remove(0);
					System.err.print("subject-english: "+fname);
					subject_english_dict=new UTLF(new File(fname)).getContentDict();
					System.err.println();
	    	    }catch(UTLFException|IOException ex){
	    	    	System.err.println(ex);
	    	    }
	    	}else if("-dp-map".equals(s) && args.size()>0){
	    	    try{
					String fname=args.remove(0);
					System.err.print("DP-map: "+fname);
					dp_map_dict=new UTLF(new File(fname)).getContentDict();
					System.err.println();
	    	    }catch(UTLFException|IOException ex){
	    	    	System.err.println(ex);
	    	    }
	    	}else if("-subject-dp".equals(s) && args.size()>1){
				try{
				    String name=args.remove(0);
				    String fname=args.remove(0);
				    System.err.print("subject-DP: "+name+" ("+fname+")");
				    m_subject_dpDict.put(name,loadSubjectDPandShapeup(new File(fname)));
				    System.err.println();
				}catch(UTLFException|IOException ex){
				    System.err.println(ex);
				}
	    	}
		}
		try{
			// The database cluster is opened before any worker starts and is closed in finally,
			// after all workers finish.
			config.openRDBCluster();
			try{
	    	UTLF u=new UTLF(src);
	    	List<UReference> list=u.getObjectList(UReference.class);
	    	for(UReference ur: list){
				prefetchUTLF(ur.toUTLFId());
	    	}
	    	TextProgress tprog=new TextProgress(	System.err,256,1024,list.size());
			tprog.begin();
			// One worker per record; the progress counter counts started workers, not finished
			// ones.
			for(UReference ur: list){
				config.startWorker(
					(new StudentIncluder(								ur.toUTLFId(),subject_english_dict,dp_map_dict,m_subject_dpDict))
								::execute
								,
					config);
				tprog.incrementAndGet();
			}
			// Waiting here keeps the cluster open until every worker is done.
			config.waitForWorkers();
			tprog.end();
			}finally{
	      	config.closeRDBCluster();
			}
		}catch(UTLFException|IOException ex){
	    	System.err.println(ex);
		}
    }

    @Override public void	operate(Config config,List<String> args)
	throws Exception
    {
		// The first argument names the operation; without one, nothing is done and the pool is
		// never created.
		String	op=null;
		if(args.size()>0){
	    	op=args.remove(0);
		}
		if(!TextUtility.textIsValid(op)){
	    	return;
		}
		if(!config.quiet) System.err.print("\t"+op+":");
	
		/* create uPool */
		LRep.makeUPool(config);
		// The pool must run before any prefetch or retrieval; terminating it in finally stops it
		// even when an operation throws.
		LRep.upool.start();
	
		try {
		switch(op){
		case "adjust-subject":
		    opAdjustSubject(				config,config.createReader(config.src),					args);
		    break;
		case "include-student":
		    opIncludeStudent(				config,config.createReader(config.src),					args);
		    break;
		// An unknown name is reported, and the pool is still shut down.
		default:
		    System.err.println("ERROR: Unknown Op: "+op);
		    break;
		}		
		} finally {
			LRep.upool.terminate(true);
		}
    }

}
