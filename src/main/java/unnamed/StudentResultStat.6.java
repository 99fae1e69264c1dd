package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> 
{
    UTLFResolver resolver;
    Logistics.EqIdRetriever eqIdRetriever;
    int year_from,year_to;
    UDict subjectDict;
    String subTitle;
    Set<UTLFId> s_graduate_school_students;

    SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;
    /**
     * This map is shared by the collection tasks, so it is wrapped as a synchronized map.
     */
    Map<UTLFId,OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());

    GraphView[] gv_group3 = {GV_Student_OldGPADistribution_All,GV_Student_OldGPADistribution_GE,GV_Student_OldGPADistribution_NGE};
    GraphView gv_group1_le2[] = {
	GV_Student_OldGPADistribution_Admission_All_le2,
	GV_Student_OldGPADistribution_Admission_GE_le2,
	GV_Student_OldGPADistribution_Admission_NGE_le2
    };

    private HashSet<String> s_made_graphs = new HashSet<String>();

    class ResultExtractor_GPA_Old extends ResultExtractor {
	ResultExtractor_GPA_Old(Predicate<ResultOne> filter){
	    super(filter);
	}

	@Override
	double extract(OneStudentResults acc){
	    OneStudentResults a0 = applyFilter(acc);
	    // A student with no graded credits yields 0.0 instead of dividing by zero. For example,
	    // gp_old 33.0 over gp_credits 12.0 gives 2.75.
	    if(a0.gp_credits == 0.0)
		return 0.0;
	    return a0.gp_old / a0.gp_credits;
	}
    }

    class ResultExtractor_GPA_Std extends ResultExtractor {
	ResultExtractor_GPA_Std(Predicate<ResultOne> filter){
	    super(filter);
	}

	@Override
	double extract(OneStudentResults acc){
	    OneStudentResults a0 = applyFilter(acc);
	    // This returns 0.0 when there are no graded credits, which is the same rule as the old
	    // GPA. For example, gp_std 30.0 over 12.0 gives 2.5.
	    if(a0.gp_credits == 0.0)
		return 0.0;
	    return a0.gp_std / a0.gp_credits;
	}
    }

    // Extracts one value from a student's results, restricted to the results passing the filter.
    abstract class ResultExtractor {
	Predicate<ResultOne> filter = null;

	ResultExtractor(Predicate<ResultOne> f){
	    filter = f;
	}

	abstract double extract(OneStudentResults acc);

	OneStudentResults applyFilter(OneStudentResults acc){
	    return acc.getSubset(filter);
	}
    }

    void opRdbStudentResult(UTLFResolver res,String dst)throws UTLFException,IOException,SQLException
    {
	resolver = res;
	Logistics.setUTLFResolver(resolver);
	eqIdRetriever = new Logistics.EqIdRetriever(new UTLFRepositoryResolver(Logistics.createRepositoryClient(true,true)),true);

	s_graduate_school_students = new HashSet<>();
	// Students whose position is 大学院学生 are collected into this set by sid.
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

        // HTML_only mode stays in effect until the document is closed, and only then is the
        // previous mode restored.
        EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);

	ep2.print(EdbDoc.createHeading(2,"学生成績に関する情報（"+classifyModeString()+"年度による分類）-年度別"+(TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
	EdbDoc.Container ul = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
	for(int y = year_from;y <= year_to;++y){
	    String dest = dst+"-"+y;
	    ul.add((new EdbDoc.Text(""+y+"年度").linkTo(new File(dest).getName()+".html",EdbDoc.TextWeight.Bold)).enclosedBy(EdbDoc.CT.ListItem));
	    // The cache is keyed by sid only, so results from the previous year must not leak into
	    // this one.
	    m_sid_to_accs.clear();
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
	// The summary block starts hidden, and the button added to the heading above toggles it. Both
	// use the same blockId.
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
		// Only the children of top-level organizations get a toggle and start hidden. Deeper lists
		// are nested inside them and stay visible.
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

    EdbDoc.Container createOrganizationBodies(String base_dst,List<OrganizationSpecifier<StudentsResultAccumulator>> list){
	EdbDoc.Container container = new EdbDoc.Container();
	for(OrganizationSpecifier<StudentsResultAccumulator> os:list){
	    // Each organization gets two graph sets, each on its own page, and its children follow
	    // recursively with the same sets.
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

    private void printOldGpaResultGraph(int max_yth,StudentsResultAccumulator accs,String fn, OrganizationSpecifier os, Config cfg)throws Exception
    {
	String xvalues[] = new String[max_yth];
	for(int yth = 0;yth < max_yth;++yth)
	    xvalues[yth] = ""+(1+yth)+"学年";

	GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
	lefts[0] = new GraphPlotter.Data("合格",max_yth);
	lefts[1] = new GraphPlotter.Data("不合格",max_yth);
	for(int yth = 0;yth < max_yth;++yth){
	    // Grades are 1-based in the accumulator, while the arrays are 0-based, so index yth holds
	    // grade 1+yth.
	    StudentsResultAccumulator acc = accs.getYth(1+yth);
	    // With no registrations, both pass and fail are plotted as 0 rather than left unmarked.
	    // For example, success 45 of regists 60 gives 0.75 pass and 0.25 fail.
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
	// The first extractor passes null to getSubset, and the second keeps only
	// ResultOne::isSuccessed. A grade with no registrations is marked unchecked on this axis.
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
    private void printStdGpaResultGraph(int max_yth,StudentsResultAccumulator accs,String fn, OrganizationSpecifier os, Config cfg)throws Exception
    {
	String xvalues[] = new String[max_yth];
	for(int yth = 0;yth < max_yth;++yth)
	    xvalues[yth] = ""+(1+yth)+"学年";

	GraphPlotter.Data[] lefts = new GraphPlotter.Data[2];
	lefts[0] = new GraphPlotter.Data("合格",max_yth);
	lefts[1] = new GraphPlotter.Data("不合格",max_yth);
	// The pass and fail rates follow the same rules as in the old-GPA graph.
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

    static class AdmissionKind {
	String name;
	String[] kinds;
	HashSet<String> s_kinds;

	AdmissionKind(String n,String[] k){
	    name = n;
	    kinds = k;
	    // Duplicate kinds collapse in the set, while kinds keeps the original order.
	    s_kinds = new HashSet<String>(Arrays.asList(kinds));
	};
    }

    static class GraphView {
      String title;
      String fn;
      String title2;
      Predicate<OneStudentResults> studentFilter;
      Predicate<ResultOne> resultFilter;

      GraphView(String t,String f,String t2, Predicate<OneStudentResults> sf, Predicate<ResultOne> rf){
	title = t;
	fn = f;
	title2 = t2;
	studentFilter = sf;
	resultFilter = rf;
      }
    }

    class HeaderCell {
	String title1;
	String title2;

	HeaderCell(String t1,String t2){
	    title1 = t1;
	    title2 = t2;
	}
	HeaderCell(String t1){
	    // A cell with a single title leaves title2 null.
	    this(t1,null);
	}
    }

    class OneStudentResultsCollectionTask {
	StudentsResultAccumulator accs;
	UTLFId sid;
	int year;

	OneStudentResultsCollectionTask(StudentsResultAccumulator a, UTLFId id,int y) {
	    accs = a;
	    sid = id;
	    year = y;
	}

	/**
	 * A sid already registered in this accumulator returns at once, so a student reached more than
	 * once through the organization tree is counted only once per accumulator. A failure after
	 * register leaves the sid registered but not accumulated, so a later task for it also returns
	 * here.
	 */
	public void execute(){
	    if(accs.getAll().isRegistered(sid))
		return;
	    try{
		accs.getAll().register(sid);

		// The per-student results are cached by sid alone and reused by every accumulator in the
		// same year. The caller clears the cache before each year because in EVAL mode the
		// collected results depend on the year.
		OneStudentResults student_accs = m_sid_to_accs.get(sid);
		if(student_accs == null){
		    student_accs = new OneStudentResults();
		    // Results from every equivalent SID are merged under the original sid. Admission
		    // fields are overwritten by each equivalent SID that has an admission record, so the
		    // last one found wins.
		    for(UTLFId esid:StudentChange.getEquivalentSID(config.getRDBCluster(),sid)){

			UTLFId admid = SA.Student.getAdmissionID(config.getRDBCluster(), esid);
			if(admid != null){
			    UTLF u_adm = resolver.resolve(admid);
			    if(u_adm != null){
				UDict d_adm = u_adm.getContentDict();
				if(d_adm != null){
				    {
					// The default of -1 marks a missing score. Only a value of 0 or more replaces
					// admission_point.
					double v = d_adm.getReal(new UPath("センター試験","素点計"), -1d);
					if(v >= 0)
					    student_accs.admission_point = v;
				    }
				    student_accs.admission_kind = d_adm.getText(new UPath("選抜区分"),"");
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
				if(classify_mode == SA.ClassifyMode.EVAL){
				    // A result without 評価年度 reads as 0, so it is kept only when year is 0.
				    if(TextUtility.textToInteger(rdict.getText(new UPath("評価年度"),"0")) != year)
					continue;
				}
				    
				UReference ur = rdict.getNodeObject(UReference.class,"Subject");
				if(ur == null)
				    continue;

				// When a subject dictionary is set, it acts as a whitelist. Only subjects whose
				// mark is a true character are kept, and a false, empty or missing mark skips the
				// result.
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
				// Credit count and subject name are attached to rdict0, and that dictionary, not
				// rdict, is what gets added under sid.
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

		    m_sid_to_accs.put(sid,student_accs);
		}

		accs.s_sid.add(sid);
		accs.accumulate(student_accs);
	    }
	    catch(UTLFException|IOException|SQLException ex){
		System.err.println(ex);
	    }
	}
    }
}
