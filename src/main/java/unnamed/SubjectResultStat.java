/*
 * Collects one grade-point accumulator per subject and year, saves each to a UTLF file, and later
 * restores those files to build the HTML report pages. opMakeSubjectResultData runs the collection
 * phase: makeResult starts one SubjectResultAccumulationTask per selected subject, and each task
 * fills its accumulator from the RDB and the resolver, then saves it under dataDir/<year>.
 * opRdbSubjectResult runs the report phase: loadResult restores the saved accumulators for every
 * year, then writes an index page, one page per year, one page per organization (recursing through
 * the organization tree) and one page per subject, the last ones on worker threads. The files
 * saved in the first phase must exist before the second phase runs. The set s_made_graphs is
 * shared across pages so that each graph file name is plotted at most once per run.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * Holds the command-line settings read by every phase: year_from and year_to bound each per-year
 * loop inclusively, and subjectDict, when set, narrows the subject list in both makeResult and
 * loadResult.
 */
class SubjectResultStat extends SA.BySubjectClassifier {
  /**
   * Set only by -from and -to; when neither is given both stay at the int default 0, so every
   * per-year loop runs once, for year 0.
   */
  int year_from;
  int year_to;
  /**
   * Content of the UTLF file named by -subject; a subject is processed only when its id string's
   * entry here passes Config.isTrueCharacter.
   */
  UDict subjectDict;
  /**
   * When valid, appended in full-width parentheses to every page title and level-2 heading.
   */
  String subTitle;
  /**
   * Set by -show-all; disables the concealment of subjects whose registrations are at or below
   * NeedToBeConcealed, both in tables and in the superimposed yearly graphs.
   */
  boolean showAll = false;

  /**
   * Chosen by a bare mode word on the command line; only EVAL changes which records are
   * accumulated (see execute), while the other modes only change the labels built by
   * classifyModeString.
   */
  SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;

  /**
   * Maps the mode to the Japanese label used in page titles; the trailing empty-string return is
   * reached only for a constant the switch does not list.
   */
  String classifyModeString()
  {
    switch( classify_mode ){
    case ENTER: return "入学";
    case EVAL:  return "評価";
    case LEAVE: return "出学";
    case GRAD:  return "卒業，修了";
    }
    return "";
  }

  /**
   * The superclass constructor runs first and leaves the unconsumed arguments in rargs, which this
   * loop then consumes from the front, one or two entries per pass, until none remain.
   */
  SubjectResultStat( Config conf, EDB ec, List<String> args )
    throws UTLFException,IOException
  {
    super(conf,ec,args);

    while( ! rargs.isEmpty() ){
      String arg = rargs.remove(0);
      if( arg.startsWith("-") ){
        // An option that takes a value is accepted only when a value follows it; a trailing
        // "-from" with nothing after it fails this test and falls through to the "Unknown option"
        // message.
        if( "-from".equals(arg) && rargs.size() > 0 )
          year_from = TextUtility.textToInteger(rargs.remove(0));
        else
        if( "-to".equals(arg) && rargs.size() > 0 )
          year_to = TextUtility.textToInteger(rargs.remove(0));
        else
        if( "-subject".equals(arg) && rargs.size() > 0 )
        {
          // A read or parse failure of the subject file propagates out of the constructor as
          // UTLFException or IOException.
          UTLF u = new UTLF(new File(rargs.remove(0)));
          subjectDict = u.getContentDict();
        }
        else
        if( "-subtitle".equals(arg) && rargs.size() > 0 )
          subTitle = rargs.remove(0);
        else
        if( "-show-all".equals(arg) )
          showAll = true;
        else
          System.err.println("Unknown option: "+arg);
      }
      else
      {
        // Words without a leading dash select the classification mode; when several are given the
        // last one wins, and an unknown word is reported while the mode stays as it was.
        switch( arg ){
        case "enter":       classify_mode = SA.ClassifyMode.ENTER; break;
        case "evaluation":  classify_mode = SA.ClassifyMode.EVAL;  break;
        case "leave":       classify_mode = SA.ClassifyMode.LEAVE; break;
        case "graduate":    classify_mode = SA.ClassifyMode.GRAD;  break;
        default:        System.err.println("Unknown mode: "+arg);
        }
      }
    }
  }

  /**
   * One subject's grade data for one year: the inherited grade-point sums plus the students and
   * faculties that contributed. An accumulator is filled either by SubjectResultAccumulationTask
   * through add, or by restore from a saved file.
   */
  class SubjectResultAccumulator extends StudentResult.Accumulator {
    /**
     * Ids of students with at least one accepted record; makeResult and loadResult keep an
     * accumulator only when this set is non-empty.
     */
    HashSet<UTLFId> s_students = new HashSet<UTLFId>();
    /**
     * Subject record resolved from the subject id; it stays null when resolution fails, and such
     * accumulators are dropped from the results, so later code reads it without a null check.
     */
    UDict subject_dict;
    /**
     * FACULTY strings collected from the subject's lecture records, compared by matchFaculty
     * against organization faculties.
     */
    HashSet<String> s_faculties = new HashSet<String>();

    /**
     * Reads the Subject reference from subject_dict and returns null when either the dictionary or
     * the reference is missing, so callers skip such accumulators.
     */
    UTLFId getSubjectId() throws UTLFException
    {
      if( subject_dict == null )
        return null;
      UReference ur = subject_dict.getNodeObject(UReference.class,new UPath("Subject"));
      if( ur != null )
        return ur.toUTLFId();
      return null;
    }

    /**
     * Synchronized, so concurrent callers on the same accumulator update s_students and the
     * grade-point sums one at a time. It returns false for a record whose status is not available,
     * and the caller then skips the lecture lookup.
     */
    synchronized boolean add(UDict dict,UTLFId sid)
        throws UTLFException,SQLException
    {
      if( ! StudentResult.isAvailableStatus(dict) )
        return false;

      s_students.add(sid);
      // Parses the standard grade point and the old grade point from the same record and feeds
      // both into the inherited sums.
      gp_accumulate(dict, GradePoint.Standard.parseResult(dict), GradePoint.Oldies.parseResult(dict));
      return true;
    }

    /**
     * True when any faculty of the organization equals a stored faculty or is a "|"-separated
     * prefix of one. For example, faculty X matches stored "X" and "X|Y" but not "XY", because the
     * preamble includes the separator.
     */
    boolean matchFaculty(OrganizationSpecifier<SA.BySubjectClassifier.OSData> os)
    {
      for( String fname : os.getFaculties() )
      {
        if( s_faculties.contains(fname) )
          return true;
        String preamble = fname + "|";
        for( String s : s_faculties )
          if( s.startsWith(preamble) )
            return true;
      }
      return false;
    }

    /**
     * True when at least one of this subject's students is in the given set; an empty s_students
     * always yields false.
     */
    boolean matchStudents(Set<UTLFId> s_sids)
    {
      for( UTLFId sid : s_students )
        if( s_sids.contains(sid) )
          return true;
      return false;
    }

    /**
     * Writes makeDict's grade data plus Subject, 評価年度, Students and FACULTY to dir/<year>/<local
     * id>.utlf, creating the year directory when needed. restore reads the same path and keys, so
     * the two methods must change together. Failures are only printed, which leaves no file for
     * that subject and year.
     */
    public void save( File dir, UTLFId subject_id, int year )
    {
      try {
        UDict dict = makeDict();
        dict.putNodeObject(new UPath("Subject"),new UReference(subject_id));
        dict.putNodeObject(new UPath("評価年度"),new UInteger(year));
        for( UTLFId sid : s_students )
          dict.addNodeObject(new UPath("Students"),new UReference(sid),true);
        for( String s : s_faculties )
          dict.addNodeObject(new UPath("FACULTY"),new UString(s),true);

        UTLF u = new UTLF();
        u.setContentDict(dict);

        // The directory is named by the year's decimal digits, so each year's subjects sit in
        // their own folder.
        File sdir = new File(dir,""+year);
        if( ! sdir.exists() )
          sdir.mkdirs();
        // The file name is the first element of the subject's local id, the same expression
        // restore uses to find it.
        u.save(new File(sdir,new SASubject().getLocalId(subject_id)[0]+".utlf"));
      }
      catch( UTLFException|IOException ex ){
        System.err.println(ex);
      }
    }

    /**
     * Reloads what save wrote and then resolves subject_dict afresh, since the subject record
     * itself is not stored in the file. A subject id or year that does not match only prints a
     * warning; the data is loaded anyway.
     */
    public void restore( File dir, UTLFId subject_id, int year )
    {
      try {
        File sdir = new File(dir,""+year);
        UTLF u = new UTLF(new File(sdir,new SASubject().getLocalId(subject_id)[0]+".utlf"));
        UDict dict = u.getContentDict();
        // Any exception in reading jumps to the catch below and also skips the subject resolution,
        // so subject_dict stays null and loadResult drops this accumulator.
        if( dict != null ){
          UTLFId id = dict.getNodeObject(UReference.class,new UPath("Subject")).toUTLFId();
          if( id == null || ! id.equals(subject_id) )
            System.err.println("SubjectResultAccumulator.restore: Not match subject_id. ");

          // A missing 評価年度 reads as 0, which triggers the year-mismatch warning for any real year.
          int y = (int)dict.getInteger(new UPath("評価年度"),0);
          if( year != y )
            System.err.println("SubjectResultAccumulator.restore: Not match year.");

          for( UReference ur : dict.getNodeObjectList(UReference.class,new UPath("Students")) )
            s_students.add(ur.toUTLFId());
          for( UString us : dict.getNodeObjectList(UString.class,new UPath("FACULTY")) )
            s_faculties.add(us.getText());

          // Restores the grade-point sums that makeDict wrote in save.
          restoreDict(dict);
        }

        UTLF subjectUtlf = resolver.resolve(subject_id);
        if( subjectUtlf != null )
          subject_dict = subjectUtlf.getContentDict();
      }
      catch( UTLFException|IOException ex ){
        System.err.println(ex);
      }
    }
  }

  /**
   * One worker job for makeResult: it fills one subject's accumulator for one year and then saves
   * it.
   */
  class SubjectResultAccumulationTask
  {
    SubjectResultAccumulator accs;
    UTLFId subject_id;
    int year;

    SubjectResultAccumulationTask( SubjectResultAccumulator accumulator, UTLFId id, int y )
    {
      accs = accumulator;
      subject_id = id;
      year = y;
    }

    /**
     * Resolves the subject, reads the subject's credit and name, then walks every student result
     * of the subject for the year, accepting matching records and collecting lecture faculties.
     * The steps run in this order because subject_dict must be set before the save.
     */
    public void execute()
    {
      //  科目辞書
      try {
        UTLF u = resolver.resolve(subject_id);
        // An unresolvable subject returns here without saving, so no file is written, and
        // makeResult drops the accumulator because subject_dict is null.
        if( u == null ){
          System.err.println("Not resolve : "+subject_id);
          return;
        }
        accs.subject_dict = u.getContentDict();
      }
      catch( UTLFException|IOException ex ){
        // An exception in resolution is only printed; collection continues with subject_dict left
        // null.
        System.err.println(ex);
      }

      try {
        // Credit and name are read once per subject and stamped onto every accepted record copy,
        // so all of a subject's records carry the same values regardless of what the student
        // records hold.
        double cr = SASubject.getCreditByID(config.getRDBCluster(),subject_id);
        String name = SASubject.getNameByID(config.getRDBCluster(),subject_id);
        // 成績報告辞書
        if( LRep.upool != null ){
          // When a local pool exists, demands every student-subject result id up front so that the
          // resolver calls in the loop below find them; the student list is queried again for that
          // loop.
          StudentResult.retrieveStudentsBySubjectAndEYear(config.getRDBCluster(),subject_id,year).stream()
            .map( sid -> SA.Student.createStudentSubjectResultId(sid,subject_id) ).forEach(LRep::demandLocalPool);
        }
        // Each student has its own try block, so a failure for one student skips only that
        // student's records.
        for( UTLFId sid : StudentResult.retrieveStudentsBySubjectAndEYear(config.getRDBCluster(),subject_id,year) ){
          try {
            UTLF u = resolver.resolve(SA.Student.createStudentSubjectResultId(sid,subject_id));
            if( u == null )
              System.err.println("Failed to load: "+sid);
            else {
              // A result file may hold several record dictionaries; each one is filtered on its
              // own.
              for( UDict rdict : u.getObjectList(UDict.class) ){
                // In EVAL mode a record counts only for the year in its 評価年度; a record with no
                // 評価年度 reads as "0" and never matches a real year.
                if( classify_mode == SA.ClassifyMode.EVAL ){
                  if( TextUtility.textToInteger(rdict.getText(new UPath("評価年度"),"0")) != year )
                    continue;
                }
                UReference sub = rdict.getNodeObject(UReference.class,"Subject");
                // Records in the same file that reference a different subject are ignored.
                if( sub != null && subject_id.equals(sub.toUTLFId()) ){
                  // Only records that carry a 履修フラグ value are accumulated.
                  UString taken = rdict.getNodeObject(UString.class,"履修フラグ");
                  if( taken != null ){
                    // Works on a duplicate so that overwriting 単位数 and 科目名 does not alter the
                    // dictionary the resolver returned.
                    UDict rdictCopy = rdict.duplicate();
                    // 単位数やsubject_nameを上書きする
                    rdictCopy.putNodeObject("単位数", new UReal(cr));
                    rdictCopy.putNodeObject("科目名", new UString(name));
                    // 追加
                    if( accs.add(rdictCopy,sid) ){
                      // 開講辞書
                      SA.Lecture.retrieveBySubject(config.getRDBCluster(),subject_id,year).stream().forEach(LRep::demandLocalPool);
                      // Runs once for every accepted record, not once per subject; repeated
                      // faculties collapse because s_faculties is a set.
                      for( UTLFId lid : SA.Lecture.retrieveBySubject(config.getRDBCluster(),subject_id,year) ){
                        UTLF u_lecture = resolver.resolve(lid);
                        if( u_lecture == null )
                          System.err.println("Failed to load: "+sid);
                        else {
                          for( UString us : u_lecture.getNodeObjectList(UString.class,new UPath("FACULTY")) ){
                            String fac = us.getText();
                            // Only valid faculty strings are kept, so blank FACULTY entries never
                            // take part in matchFaculty.
                            if( TextUtility.textIsValid(fac) )
                              accs.s_faculties.add(fac);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          catch( UTLFException|IOException|SQLException ex ){
            // Per-student failures are printed and the loop moves on to the next student.
            System.err.println(ex);
          }
        }
      }
      catch( UTLFException|SQLException ex ){
        // A query failure ends the collection early, but the save below still runs, so a partial
        // accumulator can be written.
        System.err.println(ex);
      }

      // Reached unless the subject could not be resolved, including after caught exceptions above.
      accs.save(dataDir,subject_id,year);
    }
  }

  /**
   * Worker job for loadResult: it restores one subject's accumulator for one year from dataDir.
   */
  class SubjectResultAccumulationLoadTask
  {
    SubjectResultAccumulator accs;
    UTLFId subject_id;
    int year;

    SubjectResultAccumulationLoadTask( SubjectResultAccumulator a, UTLFId id, int y )
    {
      accs = a;
      subject_id = id;
      year = y;
    }

    public void execute() 
    {
      accs.restore(dataDir,subject_id,year);
    }
  }

  /**
   * One column heading: title1 forms the top row, and title2, when set, is a sub-heading under it.
   * Without title2 the cell spans both header rows.
   */
  class HeaderCell {
    String title1;
    String title2;

    HeaderCell( String t1, String t2 )
    {
      title1 = t1;
      title2 = t2;
    }

    HeaderCell( String t1 )
    {
      this(t1,null);
    }   
  }

  /**
   * The 17 data columns, whose order must match the cells createResult appends: 年度, 履修数, then 15
   * more (合格, 不合格, 合格率, five GP counts, GPC, three GP statistics, three GP(合) statistics). The
   * concealed row uses that span of 15.
   */
  HeaderCell[] headerCells = new HeaderCell[]{
      new HeaderCell("年度"),
      new HeaderCell("履修数"),
      new HeaderCell("合格"),
      new HeaderCell("不合格"),
      new HeaderCell("合格率"),
      new HeaderCell("標準GP","GP=4"),
      new HeaderCell("標準GP","GP=3"),
      new HeaderCell("標準GP","GP=2"),
      new HeaderCell("標準GP","GP=1"),
      new HeaderCell("標準GP","GP=0"),
      new HeaderCell("標準GP","GPC"),
      new HeaderCell("GP","平均値"),
      new HeaderCell("GP","中央値"),
      new HeaderCell("GP","標準偏差"),
      new HeaderCell("GP(合)","平均値"),
      new HeaderCell("GP(合)","中央値"),
      new HeaderCell("GP(合)","標準偏差"),
  };

  /**
   * Column explanations shown in the collapsible "項目の説明" box; they list CODE and 科目名 first, then
   * the headerCells columns in the same order.
   */
  private String SubjectDataExplanations[] = new String[]{
      "CODE … 教務システムにおける科目コード．",
      "科目名 … 科目の名称．",
      "年度 … 成績年度．",
      "履修数 … 成績データの数．",
      "合格 … 履修数のうち合格（GP≧1.0）の成績数．",
      "不合格 … 履修者のうち不合格（GP＜1.0）の成績数．",
      "合格率 … 合格／履修数．",
      "標準GP/GP=4 … 標準GP=4の成績数．",
      "標準GP/GP=3 … 標準GP=3の成績数．",
      "標準GP/GP=2 … 標準GP=2の成績数．",
      "標準GP/GP=1 … 標準GP=1の成績数．",
      "標準GP/GP=0 … 標準GP=0の成績数．",
      "標準GP/GPC … 標準GPによる科目成績の平均値．",
      "GP/平均値 … 旧GPによる科目成績の平均値（旧GPによるGPC）．",
      "GP/中央値 … 旧GPによる科目成績の中央値．",
      "GP/標準偏差 … 旧GPによる科目成績の標準偏差．",
      "GP(合)/平均値 … 旧GPによる（合格のみの）科目成績の平均値．",
      "GP(合)/中央値 … 旧GPによる（合格のみの）科目成績の中央値．",
      "GP(合)/標準偏差 … 旧GPによる（合格のみの）科目成績の標準偏差．",
  };

  /**
   * Subjects with this many registrations or fewer are shown as "Concealed" unless showAll is set;
   * the same number is the minimum pass count for the pass-only graphs.
   */
  static final int NeedToBeConcealed = 10;

  /**
   * Builds two header forms: a two-row HTML header wrapped by EP2.limitHTML, in which adjacent
   * columns with an equal title1 share one spanning cell, and a single flattened row wrapped by
   * EP2.limitUSS. The nolink flag omits the CODE and 科目名 cells only from the HTML form.
   */
  private EdbDoc.Container create_header( boolean nolink )
  {
    EdbDoc.Container container = new EdbDoc.Container();

    EdbDoc.Container con = new EdbDoc.Container();
    EdbDoc.Container tr = EdbDoc.createTableRow();
    //  科目コードと科目名
    if( ! nolink ){
      tr.add(EdbDoc.createCell(2,1).addText("CODE"));
      tr.add(EdbDoc.createCell(2,1).addText("科目名"));
    }
    //  ヘッダ共通部分
    int cols = 0;
    // cols counts down the columns already covered by the last spanning cell. At index 5 (標準GP) it
    // finds five following 標準GP columns and emits one cell spanning 6. Indexes 6 to 10 then
    // decrement cols from 5 to 1 and emit nothing, and index 11 starts the 3-wide GP cell.
    for( int c = 0; c < headerCells.length; c ++ ){
      HeaderCell h = headerCells[c];
      // A column without a sub-heading takes both rows; one with a sub-heading takes only the top
      // row.
      int rows = TextUtility.textIsValid(h.title2) ? 1 : 2;
      if( -- cols <= 0 ){
        cols = 1;
        // Only adjacent equal title1 values merge; an equal title further along would start a new
        // group.
        for( int c2 = c+1; c2 < headerCells.length && h.title1.equals(headerCells[c2].title1); c2++ )
          cols ++;
        tr.add(EdbDoc.createCell(rows,cols).addText(h.title1));
      }
    }
    con.add(tr);

    tr = EdbDoc.createTableRow();
    // The second row holds only the sub-headings, which fall under the spanning cells of the first
    // row in order.
    for( int c = 0; c < headerCells.length; c ++ ){
      HeaderCell h = headerCells[c];
      if( TextUtility.textIsValid(h.title2) )
        tr.add(EP2.create_cell(h.title2));
    }
    con.add(tr);

    container.add(EP2.limitHTML(con));

    // Flattened names join the two titles with "/", for example "標準GP/GP=4", so this single row
    // carries all 17 columns after CODE and 科目名.
    EdbDoc.Container tr1 = EdbDoc.createTableRow();
    tr1.add(EP2.create_cell("CODE"));
    tr1.add(EP2.create_cell("科目名"));
    for( int c = 0; c < headerCells.length; c ++ ){
      HeaderCell h = headerCells[c];
      String name = h.title1;
      if( TextUtility.textIsValid(h.title2) )
        name += "/"+h.title2;
      tr1.add(EP2.create_cell(name));
    }
    container.add(EP2.limitUSS(tr1));

    return container;
  }

  private EdbDoc.Container create_trailer()
  {
    return null;
  }

  /**
   * Starts one collection task per selected subject, waits for all workers, and only then filters,
   * so the filter sees finished accumulators. Each task also saves its accumulator to dataDir.
   * Only accumulators with a resolved subject and at least one student are returned.
   */
  private List<SubjectResultAccumulator> makeResult( int year )
    throws UTLFException,IOException,SQLException
  {
    List<SubjectResultAccumulator> accs = new ArrayList<SubjectResultAccumulator>();

    //  データ採取
    List<UTLFId> l_subjects = SASubject.retrieveSubjectIDList(config.getRDBCluster());
    TextProgress tprog = new TextProgress(System.err,256,1024,l_subjects.size());
    // Demands every subject id in the local pool before the tasks resolve them.
    LRep.demandLocalPool(l_subjects);
    tprog.begin();
    for( UTLFId id : l_subjects ){
      // Without -subject every subject is processed; with it, a subject is kept only if its entry
      // passes Config.isTrueCharacter.
      if( subjectDict != null && ! Config.isTrueCharacter(subjectDict.getText(new UPath(id.toString()),"")) )
        continue;
      SubjectResultAccumulator sra = new SubjectResultAccumulator();
      // The accumulator is listed before its task finishes; the list follows the order of the
      // subject id list.
      config.startWorker((new SubjectResultAccumulationTask(sra,id,year))::execute);
      accs.add(sra);
      // The progress count advances per task started, not per task finished.
      tprog.incrementAndGet();
    }
    config.waitForWorkers();
    tprog.end();

    //  学生・集計結果の情報の付加
    if( LRep.usePool ){
      // Pool statistics are printed and then reset, so each year's figures start from zero.
      LRep.upool.printStatistics(System.err);
      LRep.upool.resetStatistics();
    }

    List<SubjectResultAccumulator> accs2 = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : accs )
      if( ra.subject_dict != null && ra.s_students.size() > 0 )
        accs2.add(ra);
    System.err.println(accs2.size()+" subjects were found.");
    return accs2;
  }

  /**
   * The restore-side twin of makeResult: the same subject selection and the same final filter, but
   * each worker reads the saved file instead of querying student results.
   */
  private List<SubjectResultAccumulator> loadResult( int year )
    throws UTLFException,IOException,SQLException
  {
    List<SubjectResultAccumulator> accs = new ArrayList<SubjectResultAccumulator>();

    //  データ採取
    List<UTLFId> l_subjects = SASubject.retrieveSubjectIDList(config.getRDBCluster());
    TextProgress tprog = new TextProgress(System.err,256,1024,l_subjects.size());
    tprog.begin();
    for( UTLFId id : l_subjects ){
      if( subjectDict != null && ! Config.isTrueCharacter(subjectDict.getText(new UPath(id.toString()),"")) )
        continue;
      SubjectResultAccumulator sra = new SubjectResultAccumulator();
      config.startWorker((new SubjectResultAccumulationLoadTask(sra,id,year))::execute);
      accs.add(sra);
      tprog.incrementAndGet();
    }
    config.waitForWorkers();
    tprog.end();

    //  学生・集計結果の情報の付加
    List<SubjectResultAccumulator> accs2 = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : accs )
      if( ra.subject_dict != null && ra.s_students.size() > 0 )
        accs2.add(ra);
    System.err.println(accs2.size()+" subjects were found.");
    return accs2;
  }

  /**
   * Appends the data cells of one row in the order of headerCells, with CODE and 科目名 first unless
   * nolink is set. Each group of statistics is guarded by the total it divides by, and the guard's
   * blank cells keep the column count at 17.
   */
  private EdbDoc.Container createResult( SubjectResultAccumulator sra, int year, boolean nolink  )
      throws UTLFException,IOException,SQLException
  {
    SubjectResultAccumulator acc = sra;
    EdbDoc.Container con = new EdbDoc.Container();
    //  科目コードと科目名（セル）
    if( ! nolink )
      con.add(createSubjectCell(
          sra.subject_dict.getText(new UPath("CODE"),""),
          sra.subject_dict,
          nolink));
    //  共通部分
    con.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(year)));
    con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(acc.regists)));

    // With eight registrations and showAll off, the row becomes year, 8, then one grey "Concealed"
    // cell spanning the remaining 15 columns.
    if( acc.regists <= NeedToBeConcealed && ! showAll ){
      // The span of 15 equals the 17 headerCells columns minus 年度 and 履修数.
      con.add(EdbDoc.createCell(1,15,EdbDoc.TextAlign.Center).bgc("#f0f0f0").addText("Concealed"));
    }
    else {
      //  通常
      if( acc.regists > 0 ){
        //  合格数・不合格数
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(
            new StudentResult.Counter_Successes().count(acc))));
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(
            new StudentResult.Counter_Failures().count(acc))));
      }
      else
        con.repeatAdd(2,EdbDoc.BlankCell);

      // gp_credits greater than zero guards the pass ratio, the five standard GP counts from 4
      // down to 0 (matching header order GP=4 to GP=0) and GPC; the 7 blanks cover those same
      // cells.
      if( acc.gp_credits > 0.0 ){
        //  合格率
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_SuccessRatio().extract(acc))));
        //  標準GP=4, 3, 2, 1, 0 の成績数
        for( int gp = 4; gp >= 0; gp -- )
          con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.IntegerText(
              new StudentResult.Counter_GP_Std(gp).count(acc))));
        //  標準GPC
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_GPA_Std(false).extract(acc))));
      }
      else
        con.repeatAdd(7,EdbDoc.BlankCell);
      //  旧GPの統計量
      if( acc.gp_credits > 0.0 ){
        // The false extractors fill the GP columns over all results; the true variants below fill
        // the GP(合) columns and are guarded by s_gp_credits instead.
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_Average(false).extract(acc))));
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_Median(false).extract(acc))));
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_StandardDeviation(false).extract(acc))));
      }
      else
        con.repeatAdd(3,EdbDoc.BlankCell);
      //  旧GPによる（合格のみの）科目成績の平均値，中央値，標準偏差
      if( acc.s_gp_credits > 0.0 ){
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_Average(true).extract(acc))));
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_Median(true).extract(acc))));
        con.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(
            new StudentResult.Extractor_StandardDeviation(true).extract(acc))));
      }
      else
        con.repeatAdd(3,EdbDoc.BlankCell);
    }

    return con;
  }
  
  
  
  
  /**
   * Image heights in pixels: GHeight for organization graphs, GHeight2 for per-subject graphs.
   */
  String GHeight = "200";
  String GHeight2 = "400";

  /**
   * A graph kind used by put_organization_tables and create_yearly_tables: plotGraph writes a
   * graph named gn under graphDir and returns false when there is nothing to plot, in which case
   * the caller leaves the cell without an image.
   */
  abstract class Grapher {
    abstract String getTitle();
    abstract boolean plotGraph( File graphDir, String gn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title );
  }

  /**
   * Overlays one curve per accumulator, each curve being the extractor's distribution sampled at
   * steps of 0.1.
   */
  class StatisticsGrapher extends Grapher {
    String title;
    String xname;
    StudentResult.StatisticsExtractor extractor;

    StatisticsGrapher( StudentResult.StatisticsExtractor ex )
    {
      xname = ex.getName();
      title = xname;
      extractor = ex;
    }

    String getTitle()
    {
      return title;
    }

    boolean plotGraph( File graphDir, String gn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title )
    {
      return plotStatisticsGraph(graphDir,gn,os,year,accs,title,xname,extractor);
    }

    private boolean plotStatisticsGraph( File graphDir, String gfn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title,
        String xname,
        StudentResult.StatisticsExtractor extractor
      )
    {
      // The path is passed without an extension; callers link to the same name with ".png"
      // appended.
      String fn = (new File(graphDir,gfn)).toString();
      int n = accs.size();
      // An empty list plots nothing and returns false.
      if( n == 0 )
        return false;
      double step = 0.1;
      double data[][] = new double[n][];
      int idx = 0;
      for( StudentResult.Accumulator ra : accs )
        data[idx++] = extractor.extract(ra,step);
      // The point count comes from the first accumulator, so every extracted array must be at
      // least this long or the copy below throws.
      int steps = data[0].length;

      GraphPlotter.Data lefts[] = new GraphPlotter.Data[n];
      idx = 0;
      for( int i = 0; i < n; i ++ ){
        lefts[i] = new GraphPlotter.Data("",steps);
        for( int x = 0; x < steps; x ++ ){
          lefts[i].values[x] = data[i][x];
          lefts[i].str[x] = ""+lefts[i].values[x];
          lefts[i].chk[x] = true;
        }
      }

      String xvalues[] = new String[steps];
      for( int i = 0; i < xvalues.length; i ++ )
        xvalues[i] = i % 10 == 0 ? TextUtility.textFromReal(1,i*step) : "";
      SA.makeResultPDGraphOne(config,fn,title,xvalues,xname,lefts,new GraphPlotter.Range(0.0,1.05));

      return true;
    }
  }

  /**
   * Counts how many accumulators fall into each bin of the extracted value, producing a histogram
   * of subjects.
   */
  class HistogramGrapher extends Grapher {
    String title;
    String xname;
    double min;
    double max;
    double step;
    String yname;
    StudentResult.Extractor extractor;

    HistogramGrapher( double mi, double ma, double st, String yn, StudentResult.Extractor ex )
    {
      xname = ex.getName();
      title = xname;
      min = mi;
      max = ma;
      step = st;
      yname = yn;
      extractor = ex;
    }

    String getTitle()
    {
      return title;
    }

    boolean plotGraph( File graphDir, String gn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title )
    {
      return plotHistogramGraph(graphDir,gn,os,year,accs,title,xname,min,max,step,yname,extractor);
    }

    private boolean plotHistogramGraph( File graphDir, String gfn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title,
        String xname,
        double min, double max, double step, String yname,
        StudentResult.Extractor extractor
        )
    {
      String fn = (new File(graphDir,gfn)).toString();
      int n = accs.size();
      if( n == 0 )
        return false;
      // Number of bins including both ends; for min 0, max 200 and step 5 this gives 41 bins.
      int steps = (int)((max-min)/step+1.0);
      int idx = 0;
      GraphPlotter.Data lefts[] = new GraphPlotter.Data[1];
      idx = 0;
      lefts[idx] = new GraphPlotter.Data("",steps);
      for( int x = 0; x < steps; x ++ )
        lefts[0].values[x] = 0.0;
      for( StudentResult.Accumulator ra : accs ){
        // The bin is the value divided by step, rounded to nearest, counted from zero, which
        // matches the min of 0.0 every caller here passes. For 37 registrations at step 5: 37/5 +
        // 0.5 = 7.9, which becomes bin 7.
        int v = (int)(extractor.extract(ra)/step+0.5);
        // Values whose index falls below zero are not counted.
        if( v < 0 )
          continue;
        // Values past the last bin are clamped into it: 250 registrations give index 50, which is
        // clamped to 40, the bin labelled 200, as the "200名以上は200にまとめる" headings state.
        if( v >= steps )
          v = steps - 1;
        lefts[0].values[v] += 1.0;
      }
      for( int x = 0; x < steps; x ++ ){
        lefts[0].str[x] = ""+lefts[0].values[x];
        lefts[0].chk[x] = true;
      }

      String xvalues[] = new String[steps];
      for( int i = 0; i < xvalues.length; i ++ )
        xvalues[i] = i % 10 == 0 ? TextUtility.textFromReal(1,i*step) : "";
      // The x labels are again set on every tenth bin, so for step 5 they read 0, 50, 100, 150 and
      // 200.
      SA.makeResultGraphOne(config, fn, title, xname, xvalues, yname, lefts, 0.0, null, null, false);

      return true;
    }
  }

  /**
   * Scatter plot with one point per accumulator: x from extractor1 and y from extractor2, drawn
   * within fixed ranges, with extra plotter options passed through.
   */
  class StatisticsXYGrapher extends Grapher {
    String title;
    String xname;
    StudentResult.Extractor extractor1;
    GraphPlotter.Range xrange;
    String yname;
    StudentResult.Extractor extractor2;
    GraphPlotter.Range yrange;
    GraphPlotter.Option opts[];

    StatisticsXYGrapher( String ti,
        String xn, StudentResult.Extractor ex1, GraphPlotter.Range xr,
        String yn, StudentResult.Extractor ex2, GraphPlotter.Range yr,
        GraphPlotter.Option ... op )
    {
      title = ti;
      xname = xn;
      extractor1 = ex1;
      xrange = xr;
      yname = yn;
      extractor2 = ex2;
      yrange = yr;
      opts = op;
    }

    String getTitle()
    {
      return title;
    }

    boolean plotGraph( File graphDir, String gn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title )
    {
      return plotStatisticsGraphXY(graphDir,gn,os,year,accs,title,xname,extractor1,xrange,yname,extractor2,yrange,opts);
    }

    private boolean plotStatisticsGraphXY( File graphDir, String gfn,
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, int year,
        List<? extends StudentResult.Accumulator> accs,
        String title,
        String xn, StudentResult.Extractor extractor1, GraphPlotter.Range xr,
        String yn, StudentResult.Extractor extractor2, GraphPlotter.Range yr,
        GraphPlotter.Option ... opts
        )
    {
      String fn = (new File(graphDir,gfn)).toString();
      int n = accs.size();
      if( n == 0 )
        return false;
      // The two arrays are filled in list order, so point i pairs both statistics of the same
      // accumulator.
      GraphPlotter.DataXY data = new GraphPlotter.DataXY("",xn,yn,n);
      int idx = 0;
      for( StudentResult.Accumulator ra : accs ){
        data.xvalues[idx] = extractor1.extract(ra);
        data.yvalues[idx] = extractor2.extract(ra);
        idx ++;
      }
      SA.makeResultScatterGraphOne(config,fn,title,data,n,xr,yr,opts);

      return true;
    }
  }

  /**
   * Returns null for a subject with no students, no registrations or zero GP credits, and
   * otherwise one table row built by createResult.
   */
  EdbDoc.Container create_subject( SubjectResultAccumulator sra, int year, boolean nolink )
      throws UTLFException,IOException,SQLException
  {
    if( sra.s_students.size() == 0 || sra.regists == 0 || sra.gp_credits == 0.0 )
      return null;

    return createResult(sra,year,nolink).enclosedBy(EdbDoc.CT.TableRow);
  }  

  /**
   * Keeps accumulators whose faculties match the organization and drops any subject whose NAME
   * contains 認定, logging each dropped name. It relies on subject_dict being non-null, which
   * makeResult and loadResult guarantee.
   */
  ArrayList<SubjectResultAccumulator> collectFacultySubjects( List<SubjectResultAccumulator> l_src, OrganizationSpecifier<SA.BySubjectClassifier.OSData> os )
  {
    ArrayList<SubjectResultAccumulator> l_fac = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : l_src ){
      if( ! ra.matchFaculty(os) )
        continue;
      //  認定科目を除外
      String name = ra.subject_dict.getText(new UPath("NAME"),"");
      if( TextUtility.textIsValid(name) && name.indexOf("認定") >= 0 ){
        System.err.println("Ignore Subject: \""+name+"\"");
        continue;
      }

      l_fac.add(ra);
    }
    return l_fac;
  }

  /**
   * Same as the two-argument form, but a subject must also have at least one student from s_sids;
   * the hierarchy uses it for child organizations, with s_sids set to that organization's students
   * for the year.
   */
  ArrayList<SubjectResultAccumulator> collectFacultySubjects( List<SubjectResultAccumulator> l_src,
      OrganizationSpecifier<SA.BySubjectClassifier.OSData> os, Set<UTLFId> s_sids )
  {
    ArrayList<SubjectResultAccumulator> l_fac = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : l_src ){
      if( ! ra.matchFaculty(os) )
        continue;
      if( ! ra.matchStudents(s_sids) )
        continue;
      //  認定科目を除外
      String name = ra.subject_dict.getText(new UPath("NAME"),"");
      if( TextUtility.textIsValid(name) && name.indexOf("認定") >= 0 ){
        System.err.println("Ignore Subject: \""+name+"\"");
        continue;
      }

      l_fac.add(ra);
    }
    return l_fac;
  }

  /**
   * Selects the accumulators whose Subject reference equals subject_id; an id that fails to
   * convert is printed and its accumulator skipped.
   */
  ArrayList<SubjectResultAccumulator> retrieveSubject( List<SubjectResultAccumulator> l_src, UTLFId subject_id )
  {
    ArrayList<SubjectResultAccumulator> l_fac = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : l_src ){
      UReference ur = ra.subject_dict.getNodeObject(UReference.class,new UPath("Subject"));
      try {
        if( ur != null && subject_id.equals(ur.toUTLFId()) )
          l_fac.add(ra);
      }
      catch( UTLFException ex ){
        System.err.println(ex);
      }
    }
    return l_fac;
  }

  /**
   * Keeps accumulators with at least regists registrations and at least successes passes; the
   * arguments (1, 0) mean "registered at least once".
   */
  ArrayList<SubjectResultAccumulator> collectRegistsAndSuccesses( List<SubjectResultAccumulator> l_src, int regists, int successes )
  {
    ArrayList<SubjectResultAccumulator> s_list = new ArrayList<SubjectResultAccumulator>();
    for( SubjectResultAccumulator ra : l_src ){
      if( new StudentResult.Counter_Registers().count(ra) >= regists &&
          new StudentResult.Counter_Successes().count(ra) >= successes )
        s_list.add(ra);
    }
    return s_list;
  }

  //  組織集計用
  private EdbDoc.Container create_hcell( List<SubjectResultAccumulator> s_list,
      OrganizationSpecifier<SA.BySubjectClassifier.OSData> os )
  {
    // The count shown in the header is of subjects in s_list with a faculty match.
    int n = 0;
    for( SubjectResultAccumulator ra : s_list )
      if( ra.matchFaculty(os) )
        n ++;
    return EdbDoc.createCell(EdbDoc.CellType.Header).addText(os.name+"（科目数="+n+"）");
  }

  /**
   * Number of organizations placed side by side in one row of the organization graph tables.
   */
  int GCols = 4;

  /**
   * A left-aligned heading cell spanning cols columns, followed by a closable box holding the
   * graph's title and explanations.
   */
  private EdbDoc.Container create_graph_header( EP2 ep2, String header, GraphInfo gi, int cols )
  {
    EdbDoc.Container cell = EdbDoc.createCell(1,cols,EdbDoc.TextAlign.Left);
    cell.addText(header);
    cell.add(ep2.createClosableExplanationBox(gi.title,gi.explanations));
    return cell;
  }

  /**
   * Lays out one graph per organization in chunks of GCols, each chunk being a header row of names
   * and counts followed by a row of images. With 10 organizations and GCols 4, the chunks hold 4,
   * 4 and 2. A page break follows the table.
   */
  private void put_organization_tables( EP2 ep2,
      int year, GraphInfo gi, String header,
      List<SubjectResultAccumulator> s_list,
      List<OrganizationSpecifier<SA.BySubjectClassifier.OSData>> oss,
      Grapher grapher )
  {
    //  表
    EdbDoc.Container table = EdbDoc.createTable(EdbDoc.TextSize.p90,HTML.Style.Display_inline);

    //  ヘッダ共通部分
    table.add(create_graph_header(ep2,header,gi,GCols).enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableHead));

    int length = oss.size();
    for( int n = 0; n < length; n += GCols ){
      EdbDoc.Container tr = EdbDoc.createTableRow();
      //  ヘッダ部分
      for( int i = 0; i < GCols && n+i < length; i++ )
        tr.add(create_hcell(s_list,oss.get(n+i)));
      table.add(tr.enclosedBy(EdbDoc.CT.TableHead));
      //  グラフ部分
      tr = EdbDoc.createTableRow();
      for( int i = 0; i < GCols && n+i < length; i++ ){
        OrganizationSpecifier<SA.BySubjectClassifier.OSData> os = oss.get(n+i);
        EdbDoc.Container cell = EdbDoc.createCell();
        // The graph file name is made from the organization, the year and the GraphInfo postfix.
        String gfn = os.makeUniqueName(""+year,gi.fnpostfix);
        // A name already in s_made_graphs is linked without replotting, so the first plot made
        // under a name is the one every later page shows.
        boolean st = s_made_graphs.contains(gfn);
        if( ! st ){
          st = grapher.plotGraph(ep2.getGraphDir(),gfn,os,year,
              collectFacultySubjects(s_list, os),
              grapher.getTitle()+"（"+os.name+"）--- "+year+"年度");
          if( st )
            s_made_graphs.add(gfn);
        }
        if( st ){
          // The relative path matches the "g" graph directory each page creates beside its HTML
          // file.
          String rfn = "g/"+gfn+".png";
          cell.add(EdbDoc.createImage(rfn,HTML.Attr.v_height(GHeight))
              .linkTo(rfn,HTML.Attr.Target_blank));
        }
        tr.add(cell);
      }

      table.add(tr.enclosedBy(EdbDoc.CT.TableBody));
    }
    ep2.print(table);
    //  ページブレーク
    ep2.print(EP2.createPageBreak());
  }

  /**
   * File-name postfixes for the graph kinds; GraphInfo.modifyFN appends a threshold to them for
   * the variants.
   */
  String GN_Subjects_Regists = "sub2reg";
  String GN_Subjects_Successes = "sub2suc";
  String GN_Subjects_SuccessRatio = "sub2sratio";
  String GN_Subjects_Average = "sub2ave";
  String GN_Subjects_Median = "sub2med";
  String GN_Average_Median = "ave2med";
  String GN_Subjects_StandardDeviation = "sub2sd";
  String GN_PDF = "pdf";
  String GN_CDF = "cdf";

  /**
   * Title, file-name postfix and explanation lines for one graph kind, used both for the closable
   * explanation box and for naming graph files.
   */
  class GraphInfo {
    String title;
    String fnpostfix;
    String[] explanations;

    GraphInfo( String t, String f, String[] e )
    {
      title = t;
      fnpostfix = f;
      explanations = e;
    }

    /**
     * Returns a copy whose postfix has gn appended, for example "sub2sratio" with "10" gives
     * "sub2sratio10", so each threshold variant gets its own file.
     */
    GraphInfo modifyFN( String gn )
    {
      return new GraphInfo(title,fnpostfix+gn,explanations);
    }
  }

  /**
   * The explanation lines are shown to readers as they stand; the 200 cap they mention is the last
   * bin of the histogram set up in opRdbSubjectResult.
   */
  GraphInfo GI_Subjects_Regists = new GraphInfo(
      "科目数 vs. 履修数",
      GN_Subjects_Regists,
      new String[]{
          "履修数（成績レコード数）に対する科目数の度数をプロットしたもの．",
          "履修数≧200名の場合には，200にプロットしている．",
      }
      );
  GraphInfo GI_Subjects_Successes = new GraphInfo(
      "科目数 vs. 合格数",
      GN_Subjects_Successes,
      new String[]{
          "合格数（単位取得者数）に対する科目数の度数をプロットしたもの．",
          "合格数≧200名の場合には，200にプロットしている．",
      }
  );
  GraphInfo GI_Subjects_SuccessRatio = new GraphInfo(
      "科目数 vs. 合格率",
      GN_Subjects_SuccessRatio,
      new String[]{
          "合格率（＝合格数／履修数）に対する科目数の度数をプロットしたもの．",
          "合格率は0〜1の範囲．（全員合格の場合には1にカウントされる．）",
      }
  );
  GraphInfo GI_Subjects_Average = new GraphInfo(
      "科目数 vs. 平均値",
      GN_Subjects_Average,
      new String[]{
          "各科目においてGPの平均値を計算し，平均値に対する科目の度数をプロットしたもの．",
          "合格のGPのみを対象としているので，GPの範囲は1.0〜5.0．",
      }
  );
  GraphInfo GI_Subjects_Median = new GraphInfo(
      "科目数 vs. 中央値",
      GN_Subjects_Median,
      new String[]{
          "各科目においてGPの中央値を計算し，中央値に対する科目の度数をプロットしたもの．",
          "合格のGPのみを対象としているので，GPの範囲は1.0〜5.0．",
      }
  );
  GraphInfo GI_Average_Median = new GraphInfo(
      "平均値 vs. 中央値",
      GN_Average_Median,
      new String[]{
          "各科目について平均値と中央値の散布図をプロットしたもの．",
          "グラフの各点は一つの科目を示している．",
          "赤い線の下側にプロットされている場合には平均値に対して低い成績に分布が偏っていることを示し，上側の場合には高い成績に偏っていることを示す．",
      }
  );
  GraphInfo GI_Subjects_StandardDeviation = new GraphInfo(
      "科目数 vs. 標準偏差",
      GN_Subjects_StandardDeviation,
      new String[]{
          "各科目においてGPの標準偏差を計算し，標準偏差に対する科目の度数をプロットしたもの．",
          "標準偏差＝0の場合，全履修学生（合格者）に対し同一の成績をつけていること意味する．",
          "GPの分布が正規分布に近似できる場合，±標準偏差の間にほぼ7割が分布していることとなる．",
      }
  );
  GraphInfo GI_PDF = new GraphInfo(
      "GPの確率分布",
      GN_PDF,
      new String[]{
          "各科目のGPの確率分布を重ねてプロットしたもの．",
          "一本のグラフが一つの科目に対応している．",
          "（年度が異なる場合には各々の年度でプロット）",
          "一つ一つのグラフの各点の値（縦軸）合計は1になるため，グラフが1に近いことはほぼ全学生（合格者）にそのGPが付けられていることを示す．",
      }
      );
  GraphInfo GI_CDF = new GraphInfo(
      "GPの累積分布",
      GN_CDF,
      new String[]{
          "各科目のGPの累積分布を重ねてプロットしたもの．",
          "一本のグラフが一つの科目に対応している．",
          "（年度が異なる場合には各々の年度でプロット）",
          "グラフが急に増加する場合，そのGPが多数あることを示している．",
      }
      );

  /**
   * Graph file names already plotted in this run; checked and filled by put_organization_tables
   * and create_yearly_tables.
   */
  HashSet<String> s_made_graphs = new HashSet<String>();

  /**
   * Writes one year's page beside dest: notices, graphs by organization, then a hidden data table
   * per organization. The parent page's USS setting is copied in for the duration and cleared
   * before closing. Every raw div opened through puts is closed later in the same method.
   */
  private void opRdbSubjectResult( File dest,
      int year, List<SubjectResultAccumulator> list, EP2 pep2 )
      throws UTLFException,IOException,SQLException
  {
    // These bounds are only printed to the error stream as a progress line.
    String dateBegin = ""+year+"-04-00";
    String dateEnd = ""+(year+1)+"-03-99";
    EP2 ep2;

    ep2 = new EP2(dest.getParentFile(),(new File(dest+".html")).getName(),
        null,
        "../../../css/common.css");
    // If the page cannot be opened nothing is written for this year, but the index still links to
    // it.
    if( ! ep2.open(edb) )
      return;
    ep2.makeGraphDir("g");
    ep2.printOpening("科目のGPに関する情報（"+classifyModeString()+"年度による分類）"
        + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""));
    ep2.print(ep2.createLinkToMedias("./index"));
    ep2.print(EP2.createBlockOnOffScript());

    ep2.setUSS(pep2.getUSS());

    System.err.println("\t"+dateBegin+" - "+dateEnd);
    // Raw markup is emitted in HTML_only mode and the previous mode restored afterwards, so each
    // such block stays out of the other outputs.
    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(2,
        classifyModeString()+"年度: "+year+"年度"
          + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
    // Opens the contents division that the second-to-last closing puts at the end of this method
    // closes.
    ep2.puts("<div class=\"contents\">\n");
    ep2.restoreMode(oldmode);
    ep2.print(EP2.limitHTML(createNotice(ep2)));
    ep2.print(EP2.createPageBreak());

    //  グラフ出力
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    String header_prefix = "評価年度="+year+"年度：";
    // The registration and pass-count histograms use every subject with at least one registration.
    ArrayList<SubjectResultAccumulator> s_list = collectRegistsAndSuccesses(list,1,0);
    //  基礎データ
    put_organization_tables(ep2,year,GI_Subjects_Regists,
        header_prefix+"基礎データ（科目数 vs. 履修数）（200名以上は200にまとめる）",
        s_list,organizationSpecifiers,
        new HistogramGrapher(0.0,200.0,5.0,"科目数",
            new StudentResult.Extractor_Registers()));
    put_organization_tables(ep2,year,GI_Subjects_Successes,
        header_prefix+"基礎データ（科目数 vs. 合格数）（200名以上は200にまとめる）",
        s_list,organizationSpecifiers,
        new HistogramGrapher(0.0,200.0,5.0,"科目数",
            new StudentResult.Extractor_Successes()));
    // 合格率
    for( int successes : new int[]{ 1, 10, 20 } ){
      // Pass-ratio histograms are drawn for minimum pass counts of 1, 10 and 20, each requiring
      // the same number of registrations; modifyFN keeps the three graph files apart.
      ArrayList<SubjectResultAccumulator> l_success = collectRegistsAndSuccesses(list,successes,successes);
      put_organization_tables(ep2,year,GI_Subjects_SuccessRatio.modifyFN(""+successes),
          header_prefix+"基礎データ（科目数 vs. 合格率）（合格数≧"+successes+"）",
          l_success,organizationSpecifiers,
          new HistogramGrapher(0.0,1.0,0.02,"科目数",
              new StudentResult.Extractor_SuccessRatio()));
    }
    int successes = NeedToBeConcealed;
    // The pass-only statistics below use subjects with at least 10 registrations and 10 passes.
    ArrayList<SubjectResultAccumulator> l_success10 = collectRegistsAndSuccesses(list,successes,successes);
    ep2.print(EdbDoc.createTable(""+year,EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add(EP2.create_cell("以下は，合格数≧"+successes+"の科目について，合格者のGPのみを対象としたデータ．")
            .enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableHead)));
    ep2.print(EP2.createLineBreak());
    String note = "（合格数≧"+successes+"）";
    // 平均値・中央値・標準偏差
    put_organization_tables(ep2,year,GI_Subjects_Average,
        header_prefix+"科目数 vs. 平均値"+note,
        l_success10,organizationSpecifiers,
        new HistogramGrapher(0.0,5.0,0.1,"科目数",
            new StudentResult.Extractor_Average(true)));
    put_organization_tables(ep2,year,GI_Subjects_Median,
        header_prefix+"科目数 vs. 中央値"+note,
        l_success10,organizationSpecifiers,
        new HistogramGrapher(0.0,5.0,0.1,"科目数",
            new StudentResult.Extractor_Median(true)));
    put_organization_tables(ep2,year,GI_Average_Median,
        header_prefix+"平均値 vs. 中央値"+note,
        l_success10,organizationSpecifiers,
        new StatisticsXYGrapher(GI_Average_Median.title,
            "平均値",new StudentResult.Extractor_Average(true), new GraphPlotter.Range(-0.1,5.1),
            "中央値",new StudentResult.Extractor_Median(true), new GraphPlotter.Range(-0.1,5.1),
            new GraphPlotter.Option_Front("plot x lw 2 lc \"red\"")
            ));
    put_organization_tables(ep2,year,GI_Subjects_StandardDeviation,
        header_prefix+"科目数 vs. 標準偏差"+note,
        l_success10,organizationSpecifiers,
        new HistogramGrapher(0.0,2.0,0.05,"科目数",
            new StudentResult.Extractor_StandardDeviation(true)));
    // GP度数分布
    put_organization_tables(ep2,year,GI_PDF,
        header_prefix+"GPの確率分布"+note,
        l_success10,organizationSpecifiers,
        new StatisticsGrapher(new StudentResult.StatisticsExtractor_ProbabilityDensity(true)));
    // GP累積度数分布
    put_organization_tables(ep2,year,GI_CDF,
        header_prefix+"GPの累積分布"+note,
        l_success10,organizationSpecifiers,
        new StatisticsGrapher(new StudentResult.StatisticsExtractor_CumulativeDistribution(true)));
    // 標準偏差によるふるい分け
    double sd_p = -1.0;
    // Sorts the pass-only subjects into the standard-deviation bands (−1, 0], (0, 0.5], (0.5, 1]
    // and (1, 2] by moving sd_p up each pass. A deviation of 0.7 lands in (0.5, 1], exactly 0
    // lands in the first band, and anything above 2 appears in none.
    for( double sd : new double[]{ 0.0, 0.5, 1.0, 2.0 } ){
      ArrayList<SubjectResultAccumulator> l_success10_sd = new ArrayList<SubjectResultAccumulator>();
      StudentResult.Extractor sd_re = new StudentResult.Extractor_StandardDeviation(true);
      for( SubjectResultAccumulator ra : l_success10 ){
        double d = sd_re.extract(ra);
        if( sd_p < d && d <= sd )
          l_success10_sd.add(ra);
      }

      String note2 = "（";
      // The first band is labelled as "標準偏差＝0", since no deviation is negative.
      if( sd == 0.0 )
        note2 += "標準偏差＝0";
      else
        note2 += TextUtility.textFromReal(1, sd_p)+"＜標準偏差≦"+TextUtility.textFromReal(1, sd);
      note2 += "）";
      // GP度数分布
      put_organization_tables(ep2,year,GI_PDF.modifyFN(TextUtility.textFromReal(1, sd)),
          header_prefix+"GPの確率分布"+note2+note,
          l_success10_sd,organizationSpecifiers,
          new StatisticsGrapher(new StudentResult.StatisticsExtractor_ProbabilityDensity(true)));
      // GP累積度数分布
      put_organization_tables(ep2,year,GI_CDF.modifyFN(TextUtility.textFromReal(1, sd)),
          header_prefix+"GPの累積分布"+note2+note,
          l_success10_sd,organizationSpecifiers,
          new StatisticsGrapher(new StudentResult.StatisticsExtractor_CumulativeDistribution(true)));

      // The upper bound of this band becomes the exclusive lower bound of the next.
      sd_p = sd;
    }

    ep2.restoreMode(oldmode);

    //  科目毎の詳細データ状況
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(3,"データ")
        .add(EP2.createBlockOnOffButton("data-"+year),
            ep2.createClosableExplanationBox("項目の説明",SubjectDataExplanations)));
    // The data block starts hidden; the button created above with the id "data-<year>" toggles it.
    ep2.puts("<div id=\"data-"+year+"\" class=\"contents\" style=\"display:none;\">\n");
    ep2.restoreMode(oldmode);

    // One hidden block per organization, toggled by the id "<name>-<year>", holding the full data
    // table for that organization's subjects.
    for( OrganizationSpecifier<SA.BySubjectClassifier.OSData> os : organizationSpecifiers ){
      oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.print(EdbDoc.createHeading(4,os.name).add(EP2.createBlockOnOffButton(os.name+"-"+year)));
      ep2.puts("<div id=\""+os.name+"-"+year+"\" class=\"contents\" style=\"display:none; border:none; font-size:100%;\">\n");
      ep2.restoreMode(oldmode);

      EdbDoc.Container table = EdbDoc.createTable(os.name+"-"+year,EdbDoc.TextSize.p90,HTML.Style.Display_inline);
      table.add(create_header(false).enclosedBy(EdbDoc.CT.TableHead));

      EdbDoc.Container body = EdbDoc.createTableBody();
      // Uses the whole year list rather than s_list; create_subject returns null for the empty
      // subjects.
      for( SubjectResultAccumulator sra : collectFacultySubjects(list,os) )
        body.add(create_subject(sra,year,false));

      table.add(body);

      ep2.print(table);

      oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.puts("</div>\n\n");
      ep2.restoreMode(oldmode);
    }
    ep2.print(create_trailer());

    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    // The first closing tag ends the data block and the second ends the contents division opened
    // near the top.
    ep2.puts("</div>\n\n");

    ep2.puts("</div>\n\n");
    ep2.restoreMode(oldmode);

    ep2.setUSS(null);
    ep2.printEnding();
    ep2.close();
  }

  //  組織別・科目別
  private EdbDoc.Container create_yearly_tables( EP2 ep2,
      String title, // ヘッダの見出し文字列
      OrganizationSpecifier<SA.BySubjectClassifier.OSData> os,
      GraphInfo gi, // ヘッダ部分のコンテンツを作成するために使用
      int year_from, int year_to,
      Map<Integer,List<SubjectResultAccumulator>> m_year_list,
      Grapher grapher )
  {
    //  テーブル
    EdbDoc.Container head = EdbDoc.createTableHead();
    // Builds a header (title and explanations across one column per year, then a per-year subject
    // count) and a single row of graphs, one per year, each plotted from that year's
    // faculty-matched subjects. m_year_list must hold a list for every year in the range, or the
    // size call throws.
    head.add(create_graph_header(ep2,title,gi,year_to-year_from+1).enclosedBy(EdbDoc.CT.TableRow));

    EdbDoc.Container tr = EdbDoc.createTableRow();
    for( int y = year_from; y <= year_to; y ++ )
      tr.add(EP2.create_cell(y+"年度（科目数"+m_year_list.get(y).size()+"）"));
    head.add(tr);

    EdbDoc.Container body = EdbDoc.createTableBody();
    tr = EdbDoc.createTableRow();
    for( int y = year_from; y <= year_to; y ++ ){
      EdbDoc.Container cell = EdbDoc.createCell();
      // The file name carries the year, so each year's graph is cached separately in
      // s_made_graphs.
      String gfn = os.makeUniqueName(""+y,gi.fnpostfix);
      boolean st = s_made_graphs.contains(gfn);
      if( ! st ){
        st = grapher.plotGraph(ep2.getGraphDir(),gfn,os,y,
            collectFacultySubjects(m_year_list.get(y), os),
            grapher.getTitle()+"（"+os.name+"）--- "+y+"年度");
        if( st )
          s_made_graphs.add(gfn);
      }

      if( st ){
        String rfn = "g/"+gfn+".png";
        cell.add(EdbDoc.createImage(rfn,HTML.Attr.v_height(GHeight))
            .linkTo(rfn,HTML.Attr.Target_blank));
      }
      tr.add(cell);
    }
    body.add(tr);

    return new EdbDoc.Container(head,body);
  }

  /**
   * Draws one curve per year for a single subject, each curve being the sum of that year's
   * distributions, and writes it under g/ of the page's base directory. It returns a cell linking
   * to the image. Years without data, and years at or below NeedToBeConcealed registrations while
   * showAll is off, are drawn as all-zero curves so that each year keeps its line.
   */
  private EdbDoc.Content create_superimposed_yearly_table( EP2 ep2,
      String title,
      UTLFId subject_id,
      GraphInfo gi, // グラフのファイル名に使用
      int year_from, int year_to,
      Map<Integer,List<SubjectResultAccumulator>> m_year_list,
      StudentResult.StatisticsExtractor re,
      GraphPlotter.Option ... opts
      )
  {
    // The code string from getLocalId names the graph file and appears in the graph title.
    String code = LRep.idhdr_SubjectID.getLocalId(subject_id,1);

    EdbDoc.Container cell = EdbDoc.createCell();
    String gfn = "g/"+code+"-"+gi.fnpostfix;
    String rfn = gfn+".png";
    int years = year_to - year_from + 1;
    GraphPlotter.Data lefts[] = new GraphPlotter.Data[years];
    double step = 0.1;
    // Years without accumulators get a zero curve of this many points, which is 100 until a year
    // with data resets it to that data's length.
    int steps = 100;
    for( int y = year_from; y <= year_to; y ++ ){
      List<SubjectResultAccumulator> y_list = retrieveSubject(m_year_list.get(y), subject_id);
      int n = y_list.size();
      if( n == 0 ){
        int iy = y - year_from;
        lefts[iy] = new GraphPlotter.Data(""+y,steps);
        for( int x = 0; x < steps; x ++ ){
          lefts[iy].values[x] = 0.0;
          lefts[iy].str[x] = ""+lefts[iy].values[x];
          lefts[iy].chk[x] = true;
        }
      }
      else {
        double data[][] = new double[n][];
        int idx = 0;
        int regists = 0;
        for( StudentResult.Accumulator ra : y_list ){
          data[idx++] = re.extract(ra,step);
          regists += ra.regists;
        }
        steps = data[0].length;

        int iy = y - year_from;
        lefts[iy] = new GraphPlotter.Data(""+y,steps);
        // Concealment is decided on the total registrations of the year's accumulators, the same
        // threshold createResult applies to table rows.
        if( regists <= NeedToBeConcealed && ! showAll ){
          for( int x = 0; x < steps; x ++ ){
            lefts[iy].values[x] = 0.0;
            lefts[iy].str[x] = ""+lefts[iy].values[x];
            lefts[iy].chk[x] = true;
          }
        }
        else {
          // Curves are summed point by point over the year's accumulators; with one accumulator
          // per subject and year this is that accumulator's own distribution.
          for( int i = 0; i < n; i ++ ){
            for( int x = 0; x < steps; x ++ ){
              lefts[iy].values[x] += data[i][x];
              lefts[iy].str[x] = ""+lefts[iy].values[x];
              lefts[iy].chk[x] = true;
            }
          }
        }
      }
    }

    // Unlike the organization graphs, every point is labelled here, and the label count follows
    // the last value of steps.
    String xvalues[] = new String[steps];
    for( int i = 0; i < xvalues.length; i ++ )
      xvalues[i] = TextUtility.textFromReal(1,i*step);
    String fn = ep2.base_dir+"/"+gfn;
    ArrayList<GraphPlotter.Option> options = new ArrayList<GraphPlotter.Option>();
    for( GraphPlotter.Option op : opts )
      options.add(op);

    // The fixed ticks and the x range from −0.5 to 5.5 frame the GP values from 0 to 5; caller
    // options come first and these are appended after them.
    options.add(new GraphPlotter.Option_Config("set xtics 1"));
    options.add(new GraphPlotter.Option_Config("set ytics 0.1"));
    options.add(new GraphPlotter.Option_Config("set grid xtics ytics"));
    options.add(new GraphPlotter.Option_Config("set xrange[-.5 : 5.5]"));
    options.add(new GraphPlotter.Option_Linetypes("",new String[]{
        "lc rgb \"yellow\" lw 6",
        "lc rgb \"purple\" lw 6",
        "lc rgb \"blue\" lw 6",
        "lc rgb \"cyan\" lw 6",
        "lc rgb \"green\" lw 6",
        "lc rgb \"orange\" lw 6",
        "lc rgb \"red\" lw 6"
        }));
    // The y range is fixed at 0 to 1.05, the same range the organization distribution graphs use.
    SA.makeResultPDGraphXYOne(config,fn,re.getName()+"（"+code+"）",
        xvalues,
        re.getName(),
        lefts,
        new GraphPlotter.Range(0.0,1.05),
        options.toArray(new GraphPlotter.Option[]{})
        );
    cell.add(EdbDoc.createImage(rfn,HTML.Attr.v_height(GHeight2))
        .linkTo(rfn,HTML.Attr.Target_blank));

    return cell;
  }

  /**
   * Writes one organization's page for the years yfrom to yto that the hierarchy kept: statistics
   * graphs per year (hidden block), data tables per year (hidden block), then a hidden block with
   * one section per subject. m_year_list holds only the accumulators of subjects linked to this
   * organization.
   */
  private void opRdbSubjectResult_Organization( File dest,
      OrganizationSpecifier<SA.BySubjectClassifier.OSData> os,
      int year_from, int year_to,
      HashMap<Integer,List<SubjectResultAccumulator>> m_year_list,
      int layer
      )
      throws UTLFException,IOException,SQLException
  {
    int years = year_to - year_from + 1;
    EP2 ep2;

    ep2 = new EP2(dest.getParentFile(),(new File(dest+".html")).getName(),
        dest.getName(),
        "../../../css/common.css");
    if( ! ep2.open(edb) )
      return;
    ep2.makeGraphDir("g");
    ep2.printOpening("科目のGPに関する情報（"+classifyModeString()+"年度による分類）"
        + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""));
    ep2.print(ep2.createLinkToMedias(dest.getName()));
    ep2.print(EP2.createBlockOnOffScript());

    // Indents the progress line two spaces per hierarchy level.
    System.err.print("\t");
    for( int i = 0; i < layer; i ++ )
      System.err.print("  ");
    System.err.println(os.name+" "+year_from+" - "+year_to);
    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(2,
        os.name+" ("+classifyModeString()+"年度: "+year_from+"〜"+year_to+"年度)"
          + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
    ep2.puts("<div class=\"contents\">\n");
    ep2.restoreMode(oldmode);
    ep2.print(EP2.limitHTML(createNotice(ep2)));
    ep2.print(EP2.createPageBreak());

    //  グラフ出力
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    // m_my_list is overwritten before each group of tables, and each group is built immediately,
    // so the order of the refills below decides what every graph shows.
    HashMap<Integer,List<SubjectResultAccumulator>> m_my_list = new HashMap<Integer,List<SubjectResultAccumulator>>();
    for( int y = year_from; y <= year_to; y ++ )
      m_my_list.put(y, collectRegistsAndSuccesses(m_year_list.get(y),1,0));

    ep2.print(EdbDoc.createHeading(3,"基本統計（科目群全体の履修数，合確率，点数分布の統計）")
        .add(EP2.createBlockOnOffButton("base-statistics")));
    ep2.puts("<div id=\"base-statistics\" class=\"contents\" style=\"display:none;\">\n");
    ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        // 履修数=1, successes=0
        .add(create_yearly_tables(ep2,
                "基礎データ（科目数 vs. 履修数）（200名以上は200にまとめる）",
                os,GI_Subjects_Regists,year_from,year_to,m_my_list,
                new HistogramGrapher(0.0,200.0,5.0,"科目数",
                    new StudentResult.Extractor_Registers())),
             create_yearly_tables(ep2,
                 "基礎データ（科目数 vs. 合格数）（200名以上は200にまとめる）",
                 os,GI_Subjects_Successes,year_from,year_to,m_my_list,
                 new HistogramGrapher(0.0,200.0,5.0,"科目数",
                     new StudentResult.Extractor_Successes()))
             ));
    ep2.print(EP2.createPageBreak());
    EdbDoc.Container table = EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline);
    // The three pass-ratio thresholds share one table, one year-row group per threshold.
    for( int successes : new int[]{ 1, 10, 20 } ){
      for( int y = year_from; y <= year_to; y ++ )
        m_my_list.put(y, collectRegistsAndSuccesses(m_year_list.get(y),successes,successes));

      table.add(create_yearly_tables(ep2,
          "基礎データ（科目数 vs. 合格率）（合格数≧"+successes+"）",
          os,GI_Subjects_SuccessRatio.modifyFN(""+successes),year_from,year_to,m_my_list,
          new HistogramGrapher(0.0,1.0,0.02,"科目数",
              new StudentResult.Extractor_SuccessRatio())
          ));
    }
    ep2.print(table);

    ep2.print(EP2.createLineBreak());
    ep2.print(EP2.createPageBreak());

    // This refill, at least 10 registrations and 10 passes, is also what the standard-deviation
    // bands below read from m_my_list.
    int successes = NeedToBeConcealed;
    for( int y = year_from; y <= year_to; y ++ )
      m_my_list.put(y, collectRegistsAndSuccesses(m_year_list.get(y),successes,successes));
    ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add(EP2.create_cell("以下は，合格数≧"+successes+"の科目について，合格者のGPのみを対象としたデータ．")
            .enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableHead)));
    ep2.print(EP2.createLineBreak());
    String note = "（合格数≧"+successes+"）";
    // 平均値・中央値・標準偏差
    ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add( create_yearly_tables(ep2,
                  "科目数 vs. 平均値"+note,
                  os,GI_Subjects_Average,year_from,year_to,m_my_list,
                  new HistogramGrapher(0.0,5.0,0.1,"科目数",
                      new StudentResult.Extractor_Average(true))),
              create_yearly_tables(ep2,
                  "科目数 vs. 中央値"+note,
                  os,GI_Subjects_Median,year_from,year_to,m_my_list,
                  new HistogramGrapher(0.0,5.0,0.1,"科目数",
                      new StudentResult.Extractor_Median(true)))
              ));
    ep2.print(EP2.createPageBreak());
    ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add( create_yearly_tables(ep2,
                  "平均値 vs. 中央値"+note,
                  os,GI_Average_Median,year_from,year_to,m_my_list,
                  new StatisticsXYGrapher(GI_Average_Median.title,
                      "平均値",new StudentResult.Extractor_Average(true), new GraphPlotter.Range(-0.1,5.1),
                      "中央値",new StudentResult.Extractor_Median(true), new GraphPlotter.Range(-0.1,5.1),
                      new GraphPlotter.Option_Front("plot x lw 2 lc \"red\"")
                      )),
              create_yearly_tables(ep2,
                  "科目数 vs. 標準偏差"+note,
                  os,GI_Subjects_StandardDeviation,year_from,year_to,m_my_list,
                  new HistogramGrapher(0.0,2.0,0.05,"科目数",
                      new StudentResult.Extractor_StandardDeviation(true)))
              ));
    // GP度数分布・累積度数分布
    ep2.print(EP2.createPageBreak());
    ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add( create_yearly_tables(ep2,
                  "GPの確率分布"+note,
                  os,GI_PDF,year_from,year_to,m_my_list,
                  new StatisticsGrapher(new StudentResult.StatisticsExtractor_ProbabilityDensity(true))),
              create_yearly_tables(ep2,
                  "GPの累積分布"+note,
                  os,GI_CDF,year_from,year_to,m_my_list,
                  new StatisticsGrapher(new StudentResult.StatisticsExtractor_CumulativeDistribution(true)))
              ));
    // 標準偏差によるふるい分け
    ep2.print(EP2.createPageBreak());
    // Same bands as on the year page, (−1, 0], (0, 0.5], (0.5, 1] and (1, 2], applied year by
    // year.
    double sd_p = -1.0;
    for( double sd : new double[]{ 0.0, 0.5, 1.0, 2.0 } ){
      HashMap<Integer,List<SubjectResultAccumulator>> m_my_list_sd = new HashMap<Integer,List<SubjectResultAccumulator>>();
      for( int y = year_from; y <= year_to; y ++ ){
        ArrayList<SubjectResultAccumulator> l_success10_sd = new ArrayList<SubjectResultAccumulator>();
        StudentResult.Extractor sd_re = new StudentResult.Extractor_StandardDeviation(true);
        for( SubjectResultAccumulator ra : m_my_list.get(y) ){
          double d = sd_re.extract(ra);
          if( sd_p < d && d <= sd )
            l_success10_sd.add(ra);
        }
        m_my_list_sd.put(y, l_success10_sd);
      }
      String note2 = "（";
      if( sd == 0.0 )
        note2 += "標準偏差＝0";
      else
        note2 += TextUtility.textFromReal(1, sd_p)+"＜標準偏差≦"+TextUtility.textFromReal(1, sd);
      note2 += "）";
      // GP度数分布
      ep2.print(EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline)
        .add( create_yearly_tables(ep2,
                  "GPの確率分布"+note2+note,
                  os,GI_PDF.modifyFN(TextUtility.textFromReal(1,sd)),year_from,year_to,m_my_list_sd,
                  new StatisticsGrapher(new StudentResult.StatisticsExtractor_ProbabilityDensity(true))),
              create_yearly_tables(ep2,
                  "GPの累積分布"+note2+note,
                  os,GI_CDF.modifyFN(TextUtility.textFromReal(1,sd)),year_from,year_to,m_my_list_sd,
                  new StatisticsGrapher(new StudentResult.StatisticsExtractor_CumulativeDistribution(true)))
              ));

      sd_p = sd;
      ep2.print(EP2.createPageBreak());
    }

    // Closes the base-statistics block opened after the first heading.
    ep2.puts("</div>\n\n");
    ep2.restoreMode(oldmode);

    //  科目毎の詳細データ状況
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(3,"データ（年度，科目毎の数値）")
        .add(EP2.createBlockOnOffButton("data-all"),
            ep2.createClosableExplanationBox("項目の説明",SubjectDataExplanations)));
    ep2.puts("<div id=\"data-all\" class=\"contents\" style=\"display:none;\">\n");
    ep2.restoreMode(oldmode);

    // Data tables per year show the organization's full list, not the threshold-filtered ones, and
    // create_subject drops empty rows.
    for( int y = year_from; y <= year_to; y ++ ){
      oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.print(EdbDoc.createHeading(4,y+"年度").add(EP2.createBlockOnOffButton("data-"+y)));
      ep2.puts("<div id=\"data-"+y+"\" class=\"contents\" style=\"display:none; border:none; font-size:100%;\">\n");
      ep2.restoreMode(oldmode);

      EdbDoc.Container table1 = EdbDoc.createTable(os.name+"-"+y,EdbDoc.TextSize.p90,HTML.Style.Display_inline);
      table1.add(create_header(false).enclosedBy(EdbDoc.CT.TableHead));

      EdbDoc.Container body = EdbDoc.createTableBody();
      for( SubjectResultAccumulator sra : m_year_list.get(y) )
        body.add(create_subject(sra,y,false));

      ep2.print(table1.add(body));

      oldmode = ep2.setMode(EP2.Mode.HTML_only);
      ep2.puts("</div>\n\n");
      ep2.restoreMode(oldmode);
      ep2.print(EP2.createPageBreak());
    }
    ep2.print(create_trailer());

    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    // Closes the data-all block.
    ep2.puts("</div>\n\n");
    ep2.restoreMode(oldmode);

    //  科目の成績分布全科目
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(3,"科目毎の成績分布のグラフおよび統計分布（全科目）")
        .add(EP2.createBlockOnOffButton("subject-all")));
    ep2.print(create_trailer());
    // Closes the contents division opened after the page heading, so the subject-all block below
    // sits outside it.
    ep2.puts("</div>\n\n");
    ep2.print(EP2.createPageBreak());

    ep2.puts("<div id=\"subject-all\" style=\"display:none;\">\n");
    // Groups the accumulators of all years by subject id; the tree map orders the sections by id.
    TreeMap<UTLFId,SubjectYearlyInfo> m_subject_all = new TreeMap<UTLFId,SubjectYearlyInfo>();
    for( int y = year_from; y <= year_to; y ++ ){
      for( SubjectResultAccumulator sra : m_year_list.get(y) ){
        // Accumulators with no Subject reference are left out of the per-subject sections.
        UReference ur = sra.subject_dict.getNodeObject(UReference.class,new UPath("Subject"));
        if( ur == null )
          continue;
        UTLFId id = ur.toUTLFId();
        SubjectYearlyInfo syi = m_subject_all.get(id);
        if( syi == null )
          m_subject_all.put(id,syi = new SubjectYearlyInfo(id));
        syi.addYearSRA(y,sra);
      }
    }    
    for( SubjectYearlyInfo syi : m_subject_all.values() ){
      syi.print(ep2);
      ep2.print(EP2.createPageBreak());
    }
    ep2.puts("</div>\n\n");
    ep2.restoreMode(oldmode);

    ep2.printEnding();
    ep2.close();
  }

  /**
   * One subject's accumulators keyed by year, with the name and code used in its section heading.
   */
  class SubjectYearlyInfo implements Comparable<SubjectYearlyInfo> {
    UTLFId subject_id;
    String name;
    String code;
    HashMap<Integer,SubjectResultAccumulator> m_y2sra = new HashMap<Integer,SubjectResultAccumulator>();

    SubjectYearlyInfo( UTLFId id )
    {
      subject_id = id;
    }

    /**
     * The name and code come from the first accumulator that has valid values; later ones do not
     * replace them. A second accumulator for the same year replaces the first, and the replaced
     * one is returned.
     */
    SubjectResultAccumulator addYearSRA( int y, SubjectResultAccumulator sra )
    {
      if( ! TextUtility.textIsValid(name) )
        name = sra.subject_dict.getText(new UPath("NAME"),name);
      if( ! TextUtility.textIsValid(code) )
        code = sra.subject_dict.getText(new UPath("CODE"),code);
      return m_y2sra.put(y,sra);
    }

    public int compareTo( SubjectYearlyInfo other )
    {
      return subject_id.compareTo(other.subject_id);
    }

    /**
     * Sums student counts over the years in range, counting only years that pass the same
     * non-empty test create_subject applies.
     */
    public int numberOfTakers()
    {
      int num = 0;
      for( int y = year_from; y <= year_to; y ++ ){
        SubjectResultAccumulator sra = m_y2sra.get(y);
        if( sra != null && sra.s_students.size() != 0 && sra.regists != 0 && sra.gp_credits != 0.0 )
          num += sra.s_students.size();
      }
      return num;
    }

    /**
     * Prints the subject's heading, two images, and a data table with one row per year that has an
     * accumulator. The images point at s/g/<code>-pdf.png and -cdf.png relative to the
     * organization page; they are not plotted here, and this section only links to them.
     */
    void print( EP2 ep2 ) 
        throws UTLFException,IOException,SQLException
    {
      ep2.print(EdbDoc.createHeading(3,
          "科目名:"
          +" 『"+name+"』"
          +" (科目コード: "+code+")"
          +" ("+classifyModeString()+"年度: "+year_from+"〜"+year_to+"年度)"
          +(TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
      ep2.puts("<div class=\"contents\">\n");
      EdbDoc.Container table = EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline);
      table.add(EdbDoc.createTableRow().add(
                create_graph_header(ep2,"GPの確率分布",GI_PDF,1),
                create_graph_header(ep2,"GPの累積分布",GI_CDF,1)
                ).enclosedBy(EdbDoc.CT.TableHead));
      EdbDoc.Container tr = EdbDoc.createTableRow();
      //  外部ファイルへの参照を持つGPの確率分布・累積分布
      String rfn_pdf = "s/g/"+code+"-pdf.png";
      String rfn_cdf = "s/g/"+code+"-cdf.png";
      tr.add(EdbDoc.createCell().add(
          EdbDoc.createImage(rfn_pdf,HTML.Attr.v_height(GHeight2))
            .linkTo(rfn_pdf,HTML.Attr.Target_blank)));
      tr.add(EdbDoc.createCell().add(
          EdbDoc.createImage(rfn_cdf,HTML.Attr.v_height(GHeight2))
            .linkTo(rfn_cdf,HTML.Attr.Target_blank)));

      ep2.print(table.add(tr.enclosedBy(EdbDoc.CT.TableBody)));

      ep2.print(EP2.createLineBreak());
      ep2.print(EdbDoc.createHeading(3,"データ")
          .add(ep2.createClosableExplanationBox("項目の説明",SubjectDataExplanations)));
      table = EdbDoc.createTable(name+" ("+code+")",EdbDoc.TextSize.p90,HTML.Style.Display_inline);
      table.add(create_header(true).enclosedBy(EdbDoc.CT.TableHead));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for( int y = year_from; y <= year_to; y ++ ){
        SubjectResultAccumulator sra = m_y2sra.get(y);
        if( sra != null )
          body.add(create_subject(sra,y,true));
      }

      ep2.print(table.add(body));
      ep2.puts("</div>\n\n");
    }
  }

  /**
   * Writes one subject's page, with superimposed yearly PDF and CDF graphs and one data row per
   * year. It runs on a worker started by opRdbSubjectResult. The stylesheet path has one more
   * "../" because these pages sit in the s/ subdirectory.
   */
  private void opRdbSubjectResult_Subject( File dest,
      UTLFId subject_id,
      int year_from, int year_to,
      HashMap<Integer,List<SubjectResultAccumulator>> m_year_list
      )
      throws UTLFException,IOException,SQLException
  {
    int years = year_to - year_from + 1;
    EP2 ep2;

    ep2 = new EP2(dest.getParentFile(),(new File(dest+".html")).getName(),
        null,
        "../../../../css/common.css");
    if( ! ep2.open(edb) )
      return;
    ep2.makeGraphDir("g");
    ep2.printOpening("科目のGPに関する情報（"+classifyModeString()+"年度による分類）"
        + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""));
    ep2.print(ep2.createLinkToMedias("../index"));
    ep2.print(EP2.createBlockOnOffScript());

    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    // The heading name is read from the RDB, not from the accumulators.
    ep2.print(EdbDoc.createHeading(2,
        SASubject.getNameByID(config.getRDBCluster(),subject_id)
        +" ("+classifyModeString()+"年度: "+year_from+"〜"+year_to+"年度)"
        + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : "")));
    ep2.puts("<div class=\"contents\">\n");
    ep2.print(EP2.limitHTML(createNotice(ep2)));
    ep2.restoreMode(oldmode);

    //  グラフ出力
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    HashMap<Integer,List<SubjectResultAccumulator>> m_my_list = new HashMap<Integer,List<SubjectResultAccumulator>>();
    // m_my_list holds only this subject's accumulators per year, which is what the superimposed
    // graphs expect.
    for( int y = year_from; y <= year_to; y ++ )
      m_my_list.put(y, retrieveSubject(m_year_list.get(y),subject_id));

    EdbDoc.Container table = EdbDoc.createTable(EdbDoc.TextSize.p90,HTML.Style.Display_inline);
    table.add(EdbDoc.createTableRow()
        .add(create_graph_header(ep2,"GPの確率分布",GI_PDF,1),
            create_graph_header(ep2,"GPの累積分布",GI_CDF,1))
            .enclosedBy(EdbDoc.CT.TableHead));
    EdbDoc.Container row = EdbDoc.createTableRow();
    row.add( create_superimposed_yearly_table(ep2,
        "GPの確率分布",subject_id,GI_PDF,year_from,year_to,m_my_list,
        new StudentResult.StatisticsExtractor_ProbabilityDensity(true)
        ));
    // The CDF graph moves the legend to the bottom right and adds a red reference line over the
    // same axis ranges.
    row.add( create_superimposed_yearly_table(ep2,
        "GPの累積分布",subject_id,GI_CDF,year_from,year_to,m_my_list,
        new StudentResult.StatisticsExtractor_CumulativeDistribution(true),
        new GraphPlotter.Option_KeyLocation("right bottom inside"),
        new GraphPlotter.Option_Back("plot [-.5 : 5.5] [0 : 1.05] (x-0.9)/4.1 lw 1 lc rgb \"red\"")
        ));
    table.add(row.enclosedBy(EdbDoc.CT.TableBody));
    ep2.print(table);

    ep2.print(EP2.createLineBreak());
    ep2.restoreMode(oldmode);

    //  科目毎の詳細データ状況
    oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(3,"データ")
        .add(ep2.createClosableExplanationBox("項目の説明",SubjectDataExplanations)));
    ep2.puts("<div class=\"contents\">\n");
    EdbDoc.Container table1 = EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline);
    table1.add(create_header(true).enclosedBy(EdbDoc.CT.TableHead));

    EdbDoc.Container body = EdbDoc.createTableBody();
    for( int y = year_from; y <= year_to; y ++ ){
      for( SubjectResultAccumulator sra : retrieveSubject(m_year_list.get(y), subject_id) )
        body.add(create_subject(sra,y,true));
    }

    ep2.print(table1.add(body));

    ep2.print(create_trailer());
    ep2.puts("</div>\n\n");
    ep2.puts("</div>\n\n");
    ep2.restoreMode(oldmode);

    ep2.printEnding();
    ep2.close();
  }  
  
  
  
  
  //  年度別・組織別・科目別
  private EdbDoc.Container createNotice( EP2 ep2 )
  {
    // The notice lines are shown as they stand; the concealment note matches NeedToBeConcealed.
    return ep2.createNoticeBox(null,
        new String[]{
            "教務システムにおいて登録されている科目（科目コード）毎に成績をまとめる．（時間割上で複数の開講でも科目コードが同じであれば一つにまとめる）",
            "評価年度で分類．",
            "実際に開講されている科目のみを対象とする（認定科目は除外）．",
            "グラフの作成，統計量の算出においては旧GP（0.1刻み）を利用．",
            "履修数≦10の科目については，科目個別のデータは非表示．",
            "",
            "組織別分類では所属学生の成績の有無により科目リストを作成．（ただし，科目の成績情報は組織に限定せず全学生の成績を反映している．）",
    });
  }

  /**
   * Walks one level of the organization tree. For each organization it finds the subject ids
   * linked to it, narrows every year's list to those subjects, trims empty years at both ends,
   * writes the organization's page and recurses into its children with the narrowed lists. It
   * returns the nested list items that link to the pages.
   */
  @SuppressWarnings("unchecked")
  private  EdbDoc.Container opRdbSubjectResult_Hierarchy( String base_dst,
      List<OrganizationSpecifier<SA.BySubjectClassifier.OSData>> list,
      HashMap<Integer,List<SubjectResultAccumulator>> m_year_list, // year to list of accumulators
      int layer
      )
      throws UTLFException,IOException,SQLException
  {
    EdbDoc.Container container = new EdbDoc.Container();
    for( OrganizationSpecifier<SA.BySubjectClassifier.OSData> os : list ){
      HashMap<Integer, List<SubjectResultAccumulator>> m_year_list2
        = new HashMap<Integer, List<SubjectResultAccumulator>>();
      //  その組織に関する subject_id の集合
      Set<UTLFId> s_subjectIds = new HashSet<UTLFId>();
      // A top-level organization takes subjects by faculty match alone.
      if( os.parent == null ){
        for( int y = year_from; y <= year_to; y ++ ){
          for( SubjectResultAccumulator sra : collectFacultySubjects(m_year_list.get(y),os) ){
            UTLFId id = sra.getSubjectId();
            if( id == null )
              continue;
            s_subjectIds.add(id);
          }
        }
      }
      else {
        // A child organization also requires the subject to have a student from that organization
        // in the same year.
        for( int y = year_from; y <= year_to; y ++ ){
          for( SubjectResultAccumulator sra
                : collectFacultySubjects(m_year_list.get(y),os,os.getSetOfStudents(config.getRDBCluster(),y)) ){
            UTLFId id = sra.getSubjectId();
            if( id == null )
              continue;
            s_subjectIds.add(id);
          }
        }
      }
      //  科目フィルタを実施
      for( int y = year_from; y <= year_to; y ++ ){
        ArrayList<SubjectResultAccumulator> list2
          = new ArrayList<SubjectResultAccumulator>();
        m_year_list2.put(y, list2 = new ArrayList<SubjectResultAccumulator>());
        // The narrowed lists keep every accumulator whose subject is in the set, regardless of
        // faculty, so a subject linked in one year is shown in all years.
        for( SubjectResultAccumulator sra : m_year_list.get(y) ){
          UTLFId id = sra.getSubjectId();
          if( id == null )
            continue;
          if( s_subjectIds.contains(id) )
            list2.add(sra);
        }
      }

      //  年度の真実
      int yfrom = year_from;
      int yto = year_to;
      // Except for the organization named 教養教育, leading and trailing years are dropped while their
      // list is empty or the organization has no students; if the first two years are empty, yfrom
      // advances by two and stops at the first year with both.
      if( ! "教養教育".equals(os.name) ){
        for( int y = yfrom; y <= yto; y ++ ){
          if( m_year_list2.get(y).isEmpty() || ! os.studentExists(config.getRDBCluster(),y) )
            yfrom = y+1;
          else
            break;
        }
        for( int y = yto; y >= yfrom; y -- ){
          if( m_year_list2.get(y).isEmpty() || ! os.studentExists(config.getRDBCluster(),y) )
            yto = y-1;
          else
            break;
        }
        // When no year is left, the organization gets no list item and no page, and its children
        // are not visited.
        if( yfrom > yto )
          continue;
      }

      //  表示
      String dest = base_dst+"/"+os.uniqueID;
      container.add(new EdbDoc.Container(
          new EdbDoc.Text(os.name).linkTo((new File(dest)).getName()+".html",EdbDoc.TextWeight.Bold),
          EdbDoc.createBlock("（"+yfrom+"〜"+yto+"年度）",EdbDoc.TextSize.p95))    
          .enclosedBy(EdbDoc.CT.ListItem));

      // The page file name comes from uniqueID, the same name the list item links to.
      opRdbSubjectResult_Organization(new File(dest),os,yfrom,yto,m_year_list2,layer);

      List<OrganizationSpecifier<SA.BySubjectClassifier.OSData>> children = os.getChildren();
      if( ! children.isEmpty() ){
        // Children receive the narrowed lists, so a child can only contain subjects its parent
        // kept.
        container.add(opRdbSubjectResult_Hierarchy(base_dst,children,m_year_list2,layer+1)
            .enclosedBy(EdbDoc.CT.UnorderedList));
      }
    }
    return container;
  }
  /**
   * Top-level report: sets the resolver, loads the saved accumulators for all years, writes the
   * index with links to the year pages, the organization hierarchy and a subject table, and starts
   * one worker per subject page. The finally block waits for those workers before closing the RDB,
   * which also covers the early return.
   */
  void opRdbSubjectResult( String base_dst )
      throws UTLFException,IOException,SQLException
  {
    String dst = base_dst+"/index";
    config.openRDBCluster();
    try {
    EP2 ep2 = new EP2(
        (new File(dst)).getParentFile(),
        (new File(dst+".html")).getName(),
        (new File(dst)).getName(),
        "../../../css/common.css");
    if( ! ep2.open(edb) )
      return;
    ep2.makeGraphDir("g");
    // The resolver must be set before loadResult, because restore resolves each subject through
    // it.
    resolver = LRep.makeLocalResolver(config);
    Logistics.setUTLFResolver(resolver);
    ep2.printOpening("科目のGPに関する情報（"+classifyModeString()+"年度による分類）"
        + (TextUtility.textIsValid(subTitle) ? "（"+subTitle+"）" : ""));
    ep2.print(ep2.createLinkToMedias("./index"));
    ep2.print(EP2.createBlockOnOffScript());

    ep2.print(EP2.limitHTML(createNotice(ep2)));
    ep2.print(EP2.createPageBreak());

    HashMap<Integer,List<SubjectResultAccumulator>> m_year_list = new HashMap<Integer,List<SubjectResultAccumulator>>();
    // Reads the files opMakeSubjectResultData saved; a year that was never collected yields an
    // empty list.
    for( int y = year_from; y <= year_to; y ++ )
      m_year_list.put(y,loadResult(y));

    ep2.print(EdbDoc.createHeading(2,"年度別"));
    EdbDoc.Container ul = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
    for( int y = year_from; y <= year_to; y ++ ){
      String dest = base_dst+"/"+y;
      ul.add(
          new EdbDoc.Text(y+"年度").linkTo((new File(dest)).getName()+".html",EdbDoc.TextWeight.Bold)
              .enclosedBy(EdbDoc.CT.ListItem));
      // Year pages are written one after another on this thread, each reusing the index page's USS
      // setting.
      opRdbSubjectResult(new File(dest),y,m_year_list.get(y),ep2);
    }
    ep2.print(ul.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

    ep2.print(EdbDoc.createHeading(2,"学部・教育部 / 学科・専攻 / コース別"));
    ep2.print(opRdbSubjectResult_Hierarchy(base_dst,organizationSpecifiers,m_year_list,0)
                .enclosedBy(EdbDoc.CT.UnorderedList)
                .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

    //  科目一覧
    EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
    ep2.print(EdbDoc.createHeading(2,"科目別")
        .add(EP2.createBlockOnOffButton("classified-subject")));
    ep2.puts("<div id=\"classified-subject\" class=\"contents\" style=\"display:none;\">\n");

    // The tree set gives unique subject ids in sorted order, taken from the faculty-matched
    // subjects of every top-level organization in every year.
    TreeSet<UTLFId> s_subjectIds = new TreeSet<UTLFId>();
    for( int y = year_from; y <= year_to; y ++ ){
      for( OrganizationSpecifier<SA.BySubjectClassifier.OSData> os : organizationSpecifiers ){
        for( SubjectResultAccumulator sra : collectFacultySubjects(m_year_list.get(y), os) ){
          UReference ur = sra.subject_dict.getNodeObject(UReference.class,new UPath("Subject"));
          if( ur != null )
            s_subjectIds.add(ur.toUTLFId());
        }
      }
    }
    TextProgress tprog = new TextProgress(System.err,256,1024,s_subjectIds.size());
    tprog.begin();
    EdbDoc.Container table = EdbDoc.createTable("",EdbDoc.TextSize.p90,HTML.Style.Display_inline);
    EdbDoc.Container head = EdbDoc.createTableHead();
    EdbDoc.Container tr = EdbDoc.createTableRow();
    for( String s : new String[]{"CODE","科目名"} )
      tr.add(EdbDoc.createCell(2,1).addText(s));
    tr.add(EdbDoc.createCell(1,year_to-year_from+1).addText("履修者数"));
    head.add(tr);

    tr = EdbDoc.createTableRow();
    for( int y = year_from; y <= year_to; y ++ )
      tr.add(EP2.create_cell(y+"年度"));
    head.add(tr);

    table.add(head);

    EdbDoc.Container body = EdbDoc.createTableBody();
    for( UTLFId id : s_subjectIds ){
      tr = EdbDoc.createTableRow();
      String code = SASubject.getCode(id);
      String dest = base_dst+"/s/"+code;
      tr.add(EdbDoc.createCell(EdbDoc.CellType.Header)
          .add(new EdbDoc.Text(code).linkTo("s/"+(new File(dest)).getName()+".html")));
      tr.add(EP2.create_cell(SASubject.getNameByID(config.getRDBCluster(),id)));
      for( int y = year_from; y <= year_to; y ++ ){
        int n = 0;
        // Registrations are summed over the year's accumulators for the subject; zero gives a grey
        // empty cell.
        for( SubjectResultAccumulator sra : retrieveSubject(m_year_list.get(y), id) )
          n += sra.regists;
        if( n == 0 )
          tr.add(EdbDoc.createCell().bgc("#f0f0f0"));
        else
          tr.add(EP2.create_cell(n));
      }
      // Each subject page is written on a worker while this loop continues; all workers read the
      // same m_year_list.
      config.startWorker((new SubjectResultPageTask(new File(dest),id,year_from,year_to,m_year_list))::execute);
      tprog.incrementAndGet();
      body.add(tr);
    }

    table.add(body);

    ep2.print(table);
    tprog.end();

    ep2.puts("</div>\n");
    ep2.restoreMode(oldmode);

    ep2.printEnding();
    ep2.close();
    }
    finally {
      config.waitForWorkers();
      config.closeRDBCluster();
    }
  }

  /**
   * Worker wrapper for one subject page; exceptions are printed so that one failed page does not
   * stop the others.
   */
  class SubjectResultPageTask
  {
    File dest;
    UTLFId subject_id;
    int year_from, year_to;
    HashMap<Integer,List<SubjectResultAccumulator>> m_year_list;

    SubjectResultPageTask( File f, UTLFId id, int yf, int yt,
        HashMap<Integer,List<SubjectResultAccumulator>> myl )
    {
      dest = f;
      subject_id = id;
      year_from = yf;
      year_to = yt;
      m_year_list = myl;
    }

    public void execute()
    {
      try {
        opRdbSubjectResult_Subject(dest,subject_id,year_from,year_to,m_year_list);
      }
      catch( UTLFException|IOException|SQLException ex ){
        System.err.println(ex);
      }
    }
  }
  
  
  //  構成的集計
  void opMakeSubjectResultData( String dst )
      throws UTLFException,IOException,SQLException
  {
    // The resolver must be installed before makeResult, whose tasks resolve subjects, student
    // results and lectures through it.
    resolver = LRep.makeLocalResolver(config);
    Logistics.setUTLFResolver(resolver);

    config.openRDBCluster();

    // Prepared once, before any year is collected.
    StudentChange.prepareEquivalentSID(config.getRDBCluster());

    for( int y = year_from; y <= year_to; y ++ ){
      System.err.println("\t"+y+"-04-00 - "+(y+1)+"-03-99");
      // The returned list is not used here; what this phase keeps is the files each task saves to
      // dataDir.
      makeResult(y);
    }
    config.closeRDBCluster();
  }

}
