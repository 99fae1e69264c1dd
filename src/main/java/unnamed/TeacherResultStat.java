/*
 * Builds a per-teacher table of student grade statistics for each year from year_from to year_to
 * and writes it as HTML plus a USS table through EP2. opRdbTeacherResult(String) opens the RDB
 * cluster, installs the local resolver and then runs opRdbTeacherResult(EP2,int) once per year.
 * Each year, getResult starts one TeacherResultAccumulationTask per resolvable staff record on a
 * worker. Each task collects that teacher's lectures and matching student results into its own
 * TeacherResultAccumulator and saves it under dataDir. After all workers finish, every accumulator
 * becomes one row under the header from create_header, so the constructor's options and the
 * resolver must be set before any year is processed.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.logistics.sa.GradePoint;
import jp.ac.tokushima_u.db.logistics.sa.Staff;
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

// 教員ごとの成績調査
class TeacherResultStat extends SA.ByTeacherClassifier {

    /**
     * Inclusive bounds of the year loop in opRdbTeacherResult(String); each year in the range gets
     * its own heading and table.
     */
    int year_from;
    int year_to;
    /**
     * Set by -subject; when non-null, a lecture is counted only if its subject text, used as a key
     * here, maps to a value Config.isTrueCharacter accepts, and null means no subject filter.
     */
    UDict subjectDict; // subject fileter.
    String subTitle; // Subtitle text.
    /**
     * In this class only EVAL changes which results are counted (see execute); every mode also
     * selects the label from classifyModeString used in headings.
     */
    SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;

    /**
     * Japanese label for the current mode, inserted into the page opening and each year heading;
     * an unmatched value yields an empty label.
     */
    String classifyModeString() {
        switch( classify_mode ){
        case ENTER: return "入学";
        case EVAL: return "評価";
        case LEAVE: return "出学";
        case GRAD: return "卒業，修了";
        default: return "";
        }
    }

    // Configure.
    TeacherResultStat( Config conf, EDB ec, List<String>args ) throws UTLFException, IOException {
        // The superclass builds rargs; this loop consumes it one argument at a time, and an option
        // that takes a value removes that value as well, so a later duplicate option overrides an
        // earlier one.
        super( conf, ec, args );
        while( !rargs.isEmpty() ){
            String arg = rargs.remove(0);
            if( arg.startsWith("-") ){
                // An option given as the last argument with no value fails the size check and
                // falls through to the unknown-option message.
                if( "-from".equals(arg) && rargs.size() > 0 ){
                    year_from = TextUtility.textToInteger( rargs.remove(0) );
                    continue;
                }
                if( "-to".equals(arg) && rargs.size() > 0 ){
                    year_to = TextUtility.textToInteger( rargs.remove(0) );
                    continue;
                }
                if( "-subject".equals(arg) && rargs.size() > 0 ){
                    // The subject file is read here at once, so an unreadable file makes the
                    // constructor throw instead of being reported later.
                    subjectDict = new UTLF( new File(rargs.remove(0)) ).getContentDict();
                    continue;
                }
                if( "-subtitle".equals(arg) && rargs.size() > 0 ){
                    subTitle = rargs.remove(0);
                    continue;
                }
            }
            else {
                switch( arg ){
                case "enter":
                    classify_mode = SA.ClassifyMode.ENTER;
                    continue;
                case "evaluation":
                    classify_mode = SA.ClassifyMode.EVAL;
                    continue;
                case "leave":
                    classify_mode = SA.ClassifyMode.LEAVE;
                    continue;
                case "graduate":
                    classify_mode = SA.ClassifyMode.GRAD;
                    continue;
                }
            }
            // Reached only when no branch continued; the argument is reported on stderr and
            // skipped, and parsing goes on.
            System.err.println( "Unknown " + (arg.startsWith("-") ? "option" : "mode") + ": " + arg );
        }
    }

    /// Student Result
    class TeacherResultAccumulator extends StudentResult.Accumulator {

	/**
	 * Credits divided by the lecture's teacher count, e.g. a 2-credit result in a lecture with 4
	 * teachers adds 0.5; the s_ variant adds only passed results, and s_subjects holds the
	 * distinct subjects shown as 科目数.
	 */
	double gp_creditsD = 0.0;
	double s_gp_creditsD = 0.0;
	HashSet<UTLFId> s_subjects = new HashSet<UTLFId>();

	/**
	 * Filled by execute from the first PID that resolves; stays null when none does.
	 */
	UDict personnel_dict;
	UDict teacher_dict;
	/**
	 * Lecture references for the task's year and the distinct timetables seen among the lectures
	 * that pass the checks in execute.
	 */
	List<UReference> l_lecture = new ArrayList<UReference>();
	Set<UReference> s_timetable = new HashSet<UReference>();

	TeacherResultAccumulator( UDict dict ){
	    this.teacher_dict = dict;
	}

	/**
	 * Drops results whose status StudentResult.isAvailableStatus rejects and those with no Subject
	 * before anything is counted; gp_accumulate updates the undivided base totals, and the divided
	 * totals are skipped when numTeachers is 0 or less, which avoids dividing by zero.
	 */
	synchronized void add( final UDict dict, final int numTeachers ) throws UTLFException, SQLException {

	    if( ! StudentResult.isAvailableStatus(dict) ) return;

	    final UReference ur = dict.getNodeObject(UReference.class,"Subject");
	    if( ur == null ) return;

	    s_subjects.add( new UTLFId(ur) );

	    final GradePoint rgp_std= GradePoint.Standard.parseResult( dict );
	    final GradePoint rgp_old= GradePoint.Oldies.parseResult( dict );

	    gp_accumulate( dict, rgp_std, rgp_old );
	    if( numTeachers > 0 ){
		if( rgp_std.getCredits() > 0.0 ){
		    gp_creditsD += (rgp_std.getCredits() / numTeachers);
		    if( rgp_std.isSuccessed() ){
			s_gp_creditsD += (rgp_std.getCredits() / numTeachers);
		    }
		}
	    }
	}

	/**
	 * Writes the base dict from makeDict, plus Staff and 評価年度, to dir/<year>/<first local
	 * id>.utlf, creating the year directory if needed; errors are only printed, so one failed save
	 * does not stop other teachers.
	 */
	public void save( File dir, UTLFId staff_id, int year ){
	    try {
		UDict dict = makeDict();
		dict.putNodeObject( new UPath("Staff"), new UReference(staff_id) );
		dict.putNodeObject( new UPath("評価年度"), new UInteger(year) );
		UTLF u = new UTLF();
		u.setContentDict( dict );
		File sdir = new File( dir, "" + year );
		if( !sdir.exists() ) sdir.mkdirs() ;
		u.save( new File(sdir,(new SAStaff()).getLocalId(staff_id)[0] + ".utlf") );
		restoreDict( dict );
	    }
	    catch( UTLFException | IOException ex ){
		System.err.println(ex);
	    }
	}
    }

    /**
     * One unit of work per teacher and year; getResult hands execute to a worker thread, and the
     * task only writes into its own accumulator.
     */
    class TeacherResultAccumulationTask {
	TeacherResultAccumulator accs;
	UTLFId teacher_id;
	int year;
	TeacherResultAccumulationTask( final TeacherResultAccumulator acc, final UTLFId id, final int year ){
	    accs = acc;
	    teacher_id = id;
	    this.year = year;
	}
	public void execute(){
	    try {
		// Prefetches each PID and its personnel book ID into the local pool before the resolving
		// loop below; a reference that cannot be converted contributes an empty set.
		accs.teacher_dict.getObjectList( UReference.class, new UPath("PID")).stream().map( ur -> {
			HashSet<UTLFId> ids = new HashSet<UTLFId>();
			try {
			    UTLFId utlfid = ur.toUTLFId();
			    ids.add(utlfid);
			    ids.add(Personnel.idHandler.createBookId(utlfid));
			}
			catch( UTLFException e ) {}
			return ids;
		    }
		    ).forEach ( LRep :: demandLocalPool );
		// The first PID whose UTLF has a content dict wins; a resolved file without a dict sets
		// null and the loop keeps looking.
		for( final UReference ur : accs.teacher_dict.getObjectList( UReference.class, new UPath("PID")) ){
		    final UTLF u = resolver.resolve( ur.toUTLFId() );
		    if( u == null ) continue;
		    accs.personnel_dict = u.getContentDict();
		    if( accs.personnel_dict != null ) break;
		}
	    }
	    catch( UTLFException | IOException ex ){
		System.err.println(ex);
	    }
	    // Lecture references are read from 担当科目/<year>, copied into l_lecture and prefetched as a
	    // batch before any is resolved.
	    for( final UReference ur : accs.teacher_dict.getObjectList(UReference.class, new UPath("担当科目", ""+year)) ){
		accs.l_lecture.add( ur );
	    }
	    accs.teacher_dict.getObjectList(UReference.class, new UPath("担当科目", ""+year)).stream().forEach(LRep::demandLocalPool);
	    for( final UReference ur : accs.l_lecture ){
		try {
		    final UTLF u = resolver.resolve( ur.toUTLFId() );
		    if( u == null ) continue;
		    final UDict lecture_dict = u.getContentDict();
		    if( lecture_dict == null ) continue;
		    // The teacher count of the lecture is passed on to add to divide its credits.
		    final int nTeachers = SA.Lecture.getNumberOfTeachers(lecture_dict);
		    final UReference subject = new UReference( lecture_dict.getText(new UPath("Subject"),"") );
		    if( subjectDict != null && ! Config.isTrueCharacter( subjectDict.getText(new UPath(subject.getText()),"") ) ) continue;
		    final UTLFId sub_id = subject.toUTLFId();
		    // Credit and subject name are looked up once per lecture and stamped onto every
		    // matching result copy below.
		    final double cr = SASubject.getCreditByID( config.getRDBCluster(), subject );
		    final String name = SASubject.getNameByID( config.getRDBCluster(), subject );

		    final UReference timetable = new UReference( lecture_dict.getText(new UPath("Timetable"),"") );
		    accs.s_timetable.add( timetable );

		    // Batch read.
		    if( LRep.upool != null ){
			// With a pool present, all result IDs for the lecture's students are prefetched first;
			// the same student query then runs again for the loop that reads them.
			StudentResult.retrieveStudents(config.getRDBCluster(), subject, timetable, year).stream().map( sid -> {
				return SA.Student.createStudentSubjectResultId( sid, sub_id );
			    } ).forEach(LRep::demandLocalPool);
		    }
			
		    for( final UTLFId sid : StudentResult.retrieveStudents(config.getRDBCluster(), subject, timetable, year) ){
			final UTLF u_result = resolver.resolve( SA.Student.createStudentSubjectResultId(sid,sub_id) );
			if( u_result == null ) continue;
			// A result file can hold several record dicts; each is kept only if its Subject equals
			// the lecture's subject, 履修フラグ is present and its Timetable equals the lecture's
			// timetable.
			for( final UDict rdict : u_result.getObjectList(UDict.class) ){

			    // In EVAL mode a missing 評価年度 defaults to "0", so that record is skipped unless
			    // the year is 0.
			    if( classify_mode == SA.ClassifyMode.EVAL && TextUtility.textToInteger(rdict.getText(new UPath("評価年度"),"0")) != year ) continue;

			    final UReference sub = rdict.getNodeObject( UReference.class, "Subject" );
			    if( sub != null && sub.equals(subject) ){

				final UString taken = rdict.getNodeObject( UString.class, "履修フラグ" );
				if( taken == null ) continue;

				final UReference tt = rdict.getNodeObject( UReference.class, "Timetable" );
				if( tt == null || !tt.equals(timetable) ) continue;

				// Works on a copy so adding 単位数 and 科目名 does not change the dict held by the
				// resolved UTLF.
				final UDict rdict0 = rdict.duplicate();
				rdict0.putNodeObject( "単位数", new UReal(cr) );
				rdict0.putNodeObject( "科目名", new UString(name) );
				accs.add( rdict0, nTeachers );
			    }
			}
		    }
		}
		catch( UTLFException | IOException | SQLException ex ){
		    // A failure is printed per lecture, and the loop moves on to the next lecture.
		    System.err.println( ex );
		}
	    }
	    // Reached even after errors above, so every task writes a file, possibly with partial
	    // totals.
	    accs.save( dataDir, teacher_id, year );
	}
    }

    //
    // Layout
    //

    class HeaderCell {
	/**
	 * A null or invalid title2 makes the cell span both header rows; cells whose title1 match,
	 * side by side, share one spanning title1 cell.
	 */
	String title1;
	String title2;
	HeaderCell( String t1, String t2 ){ title1 = t1; title2 = t2; }
	HeaderCell( String t1 ){ this(t1,null); }
    }
    /**
     * The order must match the cells createResult emits after the teacher cells: year, then a
     * group of 3, a group of 5 (合格率 with the credits/GPA columns) and a group of 4.
     */
    HeaderCell headerCells[] = {
	new HeaderCell( "年度" ),
	new HeaderCell( "履修数" ),
	new HeaderCell( "科目数" ),

	new HeaderCell( "合格" ),
	new HeaderCell( "不合格" ),
	new HeaderCell( "合格率" ),

	new HeaderCell( "単位数", "合計" ),
	new HeaderCell( "単位数", "按分" ),
	new HeaderCell( "GPA", "標準" ),
	new HeaderCell( "GPA", "旧" ),	
	new HeaderCell( "単位数(合)", "合計" ),
	new HeaderCell( "単位数(合)", "按分" ),
	new HeaderCell( "GPA(合)", "標準" ),
	new HeaderCell( "GPA(合)", "旧" )
    };

    /**
     * Produces the two-row HTML header (limitHTML) and a flat one-row header (limitUSS), each
     * inside the same container.
     */
    private EdbDoc.Container create_header(){

	EdbDoc.Container container = new EdbDoc.Container();
	EdbDoc.Container tr1 = EdbDoc.createTableRow();

	tr1.add( EdbDoc.createCell(2,1).addText("個人番号") );
	tr1.add( EdbDoc.createCell(2,1).addText("職名") );
	tr1.add( EdbDoc.createCell(2,1).addText("教員名") );
	tr1.add( EdbDoc.createCell(2,1).addText("教員名読") );
	tr1.add( EdbDoc.createCell(2,1).addText("所属1") );
	tr1.add( EdbDoc.createCell(2,1).addText("所属2") );

	// Header cells sharing the same title1 are merged into one column span.
	int cols = 0;
	// cols counts the columns left in the current title1 group. At index 6 (単位数) it becomes 2
	// because index 7 shares the title, so index 7 only decrements it to 1 and emits nothing, and
	// index 8 starts the GPA group.
	for( int c = 0; c < headerCells.length; c++ ){
	    final HeaderCell h = headerCells[c];
	    final int rows = TextUtility.textIsValid(h.title2) ? 1 : 2;
	    if( --cols <=  0 ){
		cols = 1;
		for( int c2 = c+1; c2 < headerCells.length && h.title1.equals(headerCells[c2].title1); c2++ ){ cols++; }
		tr1.add( EdbDoc.createCell( rows, cols ).addText(h.title1) );
	    }
	}
	EdbDoc.Container tr2 = EdbDoc.createTableRow();
	// The second row holds only subtitles, which fall under the spanning title1 cells of the first
	// row.
	for( int c = 0; c < headerCells.length; c++ ){
	    final HeaderCell h = headerCells[c];
	    if( TextUtility.textIsValid(h.title2) ){
		tr2.add( EdbDoc.createCell().addText(h.title2) );
	    }
	}
	container.add( EP2.limitHTML( new EdbDoc.Container( tr1, tr2 ) ) );

	EdbDoc.Container tr = EdbDoc.createTableRow();
	tr.add( EdbDoc.createCell().addText("個人番号") );
	tr.add( EdbDoc.createCell().addText("職名") );
	tr.add( EdbDoc.createCell().addText("教員名") );
	tr.add( EdbDoc.createCell().addText("教員名読") );
	tr.add( EdbDoc.createCell().addText("所属1") );
	tr.add( EdbDoc.createCell().addText("所属2") );
	// The flat header joins the two titles, e.g. "GPA/標準", so there is one name per column.
	for( int c = 0; c < headerCells.length; c++ ){
	    final HeaderCell h = headerCells[c];
	    String name = h.title1;
	    if( TextUtility.textIsValid(h.title2) ){
		name += "/" + h.title2;
	    }
	    tr.add( EdbDoc.createCell().addText(name) );
	}
	container.add( EP2.limitUSS( new EdbDoc.Container( tr ) ) );

	return container;
    }

    private EdbDoc.Container create_trailer(){ return new EdbDoc.Container(); }

    /**
     * Prefetches every staff ID with its book ID, then starts one worker per staff record that
     * resolves; unresolved IDs are reported and skipped. Progress counts started tasks, and
     * accumulators are read only after waitForWorkers, in staff-list order.
     */
    private List<TeacherResultAccumulator> getResult( final int year ) throws UTLFException, IOException, SQLException {
	final List<TeacherResultAccumulator> l_accs = new ArrayList<TeacherResultAccumulator>() ;
	final List<UTLFId> l_staff = SAStaff.retrieveStaffIDList( config.getRDBCluster() );
	l_staff.stream().map (staffid -> new HashSet<UTLFId>(Arrays.asList(new UTLFId[]{staffid, Staff.idHandler.createBookId(staffid)})) ).forEach (LRep :: demandLocalPool);
	TextProgress tprog = new TextProgress( System.err, 256, 1024, l_staff.size() );
	tprog.begin();
	for( final UTLFId id : l_staff ){
	    final UTLF u = resolver.resolve( id );
	    if( u == null ){
		System.err.println ( "Not resolve : " + id );
		continue;
	    }
	    TeacherResultAccumulator tra = new TeacherResultAccumulator( u.getContentDict() );
	    config.startWorker( (new TeacherResultAccumulationTask( tra, id, year ))::execute );
	    l_accs.add( tra );
	    tprog.incrementAndGet();
	}
	config.waitForWorkers();
	tprog.end();
	// Pool statistics are printed and reset per year, so each year's figures stand alone.
	if( LRep.usePool ){
	    LRep.upool.printStatistics( System.err );
	    LRep.upool.resetStatistics();
	}
	return l_accs;
    }

    /**
     * Emits one table row's cells; when a group has no data, blank cells of the same count keep
     * the columns aligned with headerCells.
     */
    private EdbDoc.Container createResult( final TeacherResultAccumulator tra, final int year ) throws UTLFException, IOException, SQLException {

	final EdbDoc.Container con = new EdbDoc.Container();
	
	con.add( createTeacherCell( tra.teacher_dict.getText( PersonnelBook.Path_NameJa,""), tra.personnel_dict ) );
	con.add( EdbDoc.createCell(EdbDoc.CellType.Header).add(new EdbDoc.IntegerText(year)) );
	{

	    final TeacherResultAccumulator acc = tra;
	
	    con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.IntegerText( new StudentResult.Counter_Registers().count(acc) )) );
	    // 科目数, 合格 and 不合格 appear only when there are registrations; otherwise 3 blanks.
	    if( acc.regists > 0 ){
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.IntegerText(acc.s_subjects.size())) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.IntegerText( new StudentResult.Counter_Successes().count(acc) )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.IntegerText( new StudentResult.Counter_Failures().count(acc) )) );
	    }
	    else {
		con.repeatAdd( 3, EdbDoc.BlankCell );
	    }
	    // The ratio, the credit totals and both GPAs need positive credits; otherwise 5 blanks.
	    // The passed-only group below follows the same rule with 4 blanks.
	    if( acc.gp_credits > 0.0 ){
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( new StudentResult.Extractor_SuccessRatio().extract(acc) )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( 1, acc.gp_credits )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( 1, acc.gp_creditsD )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( new StudentResult.Extractor_GPA_Std(false).extract(acc) )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( new StudentResult.Extractor_GPA_Old(false).extract(acc) )) );
	    }
	    else {
		con.repeatAdd( 5, EdbDoc.BlankCell );
	    }

	    if( acc.s_gp_credits > 0.0 ){
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( 1, acc.s_gp_credits )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( 1, acc.s_gp_creditsD )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( new StudentResult.Extractor_GPA_Std(true).extract(acc) )) );
		con.add( EdbDoc.createCell( EdbDoc.TextAlign.Right ).add(new EdbDoc.RealText( new StudentResult.Extractor_GPA_Old(true).extract(acc) )) );
	    }
	    else {
		con.repeatAdd( 4, EdbDoc.BlankCell );
	    }
	}
	return con;
    }

    EdbDoc.Container print_subject( TeacherResultAccumulator tra, int year ) throws UTLFException, IOException, SQLException {
	// A teacher with no lectures that year, no registrations or no graded credits gets no row.
	if( tra.l_lecture.size() == 0
	    || tra.regists == 0
	    || tra.gp_credits == 0.0
	    )return null;
	return createResult( tra, year ).enclosedBy(EdbDoc.CT.TableRow);
    }

    private void opRdbTeacherResult( EP2 ep2, int y ) throws UTLFException, IOException, SQLException {

	// The academic year runs from April of y to March of y+1; these strings are only printed to
	// stderr as progress.
	final String dateBegin = "" + y + "-04-00";
	final String dateEnd = "" + (y+1) + "-03-99";

	System.err.println( "\t" + dateBegin + " - " + dateEnd );

	EP2.Mode oldmode;

	// The heading and opening div go to HTML only; the previous mode is restored so the table
	// itself goes to every output EP2 writes.
	oldmode = ep2.setMode( EP2.Mode.HTML_only );
	ep2.print( EdbDoc.createHeading( 2, "教員による成績授与 ("+ classifyModeString() + "年度: " + y + "年度)" + (TextUtility.textIsValid(subTitle) ? ("（" + subTitle + "）"): "") ) );
	ep2.puts( "<div class=\"contents\">\n" );
	ep2.restoreMode( oldmode );

	EdbDoc.Container head = create_header().enclosedBy(EdbDoc.CT.TableHead);
	EdbDoc.Container body = EdbDoc.createTableBody();

	//
	// Results.
	//
	final List< TeacherResultAccumulator > list = getResult(y);

	for( TeacherResultAccumulator tra : list ){
	    body.add( print_subject( tra, y ) );
	}
	ep2.print( EdbDoc.createTable( EdbDoc.TextSize.p90, HTML.Style.Display_inline )
		   .add(EdbDoc.createTableTitle( "" + y ),head,body) );
	// create_trailer returns an empty container, and its result is not added to the output.
	create_trailer();

	oldmode = ep2.setMode( EP2.Mode.HTML_only );
	ep2.puts( "</div>\n\n" );
	ep2.restoreMode( oldmode );
    }

    void opRdbTeacherResult( final String dst ) throws UTLFException, IOException, SQLException {

	// The cluster is closed in finally, also on the early return when ep2.open fails.
	config.openRDBCluster();
	try {

	System.err.println( "\t" + new File(dst).getName() );

	EP2 ep2 = new EP2( new File(dst).getParentFile(), new File(dst+".html").getName(),new File(dst).getName(),"../../css/common.css" );
	if( !ep2.open( edb ) ) return;
	ep2.makeGraphDir( "g" );
	// The resolver is built and registered with Logistics before any year runs, because the worker
	// tasks resolve through it.
	resolver = LRep.makeLocalResolver(config);
	Logistics.setUTLFResolver( resolver );

	ep2.printOpening( "教員による成績授与に関する情報（" + classifyModeString() + "年度による分類）" + (TextUtility.textIsValid(subTitle) ? ("（" + subTitle + "）"): "") );
	// Adds a link to the USS file that EP2 writes next to the HTML.
	ep2.print( ep2.createLinkToMedias( ep2.uss_file.getName() ) );

	for( int y = year_from; y <= year_to; y++ ){
	    opRdbTeacherResult( ep2, y );
	}

	ep2.printEnding();
	ep2.close();

	}
	finally {
	config.closeRDBCluster();
	}
    }
}
