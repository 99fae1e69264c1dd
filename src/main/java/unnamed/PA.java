/*
 * Builds personnel-change reports from the relational personnel table and loads birthdates into
 * the database; operate chooses the operation from the first argument. For recent changes,
 * opRdbRecentChange selects distinct (id, pid, begin) rows since a cutoff date and hands each to a
 * RecentChange worker, which resolves the person's record through the shared resolver field. After
 * every worker finishes, the flagged changes are printed into matching HTML and spreadsheet
 * tables. RecentChange compares history entries that start on the change date with those of the
 * preceding start date over the checkPaths fields, and checkColumnChange decides both whether to
 * print a change and how its cells span rows. opRdbBirthdate scans the references in a source file
 * and registers each person's birthdate, sex and title from worker threads before flushing.
 */
package unnamed;

import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.edb.EdbDoc.createCell;
import static jp.ac.tokushima_u.edb.EdbDoc.createHeading;
import static jp.ac.tokushima_u.edb.EdbDoc.createParagraph;
import static jp.ac.tokushima_u.edb.EdbDoc.createTable;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableBody;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableRow;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.PgRDB.Fields;
import jp.ac.tokushima_u.db.common.PgRDB.From;
import jp.ac.tokushima_u.db.common.PgRDB.GroupBy;
import jp.ac.tokushima_u.db.common.PgRDB.OrderBy;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.Attribute;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.CellType;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.IntegerText;
import jp.ac.tokushima_u.edb.EdbDoc.RawText;
import jp.ac.tokushima_u.edb.EdbDoc.Text;
import jp.ac.tokushima_u.edb.EdbDoc.TextAlign;
import jp.ac.tokushima_u.edb.EdbDoc.TextSize;
import jp.ac.tokushima_u.edb.EdbDoc.TextWeight;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * The operation methods write the resolver and days fields before any worker starts, and the
 * RecentChange workers and birthdate lambdas then read them, so an operation must set them first.
 */
public class PA implements Operator {
    EDB edb;
    int days;
    UTLFResolver resolver = null;

    /**
     * Names the personnel table under alias p and the columns it has; the recent-change query
     * reads C_id, C_pid and C_begin.
     */
    static class Personnel_L extends LRep.UTLFIdHandlerTemplate_Local {
        static PgRDB.Table t_personnel = new PgRDB.Table("t_personnel0").as("p");
        static PgRDB.Column C_id = new PgRDB.Column(t_personnel, "id");
        static PgRDB.Column C_pid = new PgRDB.Column(t_personnel, "pid");
        static PgRDB.Column C_begin = new PgRDB.Column(t_personnel, "p_begin");
        static PgRDB.Column C_name_ja = new PgRDB.Column(t_personnel, "name_ja");
        static PgRDB.Column C_name_pr = new PgRDB.Column(t_personnel, "name_pr");
        static PgRDB.Column C_name_pr0 = new PgRDB.Column(t_personnel, "name_pr0");
        static PgRDB.Column C_appdisclass = new PgRDB.Column(t_personnel, "appdisclass");
        static final String PATH = "PA/personnel";
        static final int DIRP_length = 1;

        Personnel_L() {
            super(Personnel.idHandler, PATH, DIRP_length, false);
        }
        /**
         * Passes DIRP_length, the same depth given to the superclass constructor, so both use one
         * path layout.
         */
        public String getCodeFromPID(UTLFId id) {
            return getLocalId(id, DIRP_length);
        }
    }

    /**
     * Uses the same PATH and DIRP_length values as Personnel_L, with the PersonnelBook id handler.
     */
    static class PersonnelBook_L extends LRep.UTLFIdHandlerTemplate_Local {
        static final String PATH = "PA/personnel";
        static final int DIRP_length = 1;

        PersonnelBook_L() {
            super(PersonnelBook.idHandler, PATH, DIRP_length, false);
        }
    }

    /**
     * Only edb is set here; each operation fills resolver and days itself.
     */
    PA(EDB ec) {
        edb = ec;
    }

    static class QueryColumn {
        String name;
        PgRDB.Condition condition;
        String description;
        QueryColumn(String name, PgRDB.Condition condition, String description) {
            this.name = name;
            this.condition = condition;
            this.description = description;
        }
    }

    //
    //    最近の人事異動
    //
    private String[] omitTitles = new String[] {
        "ティーチング・アシスタント",
        "リサーチ・アシスタント",
        "看護師",
        "看護師長",
        "助産師",
        "技術補佐員",
        "事務補佐員",
        "教務補佐員",
        "非常勤講師"
    };
    /**
     * Returns true for missing or invalid text as well as for an exact match in omitTitles, so an
     * empty 職名 or 職種 never makes a change printable on its own; a title with a suffix or extra
     * spacing is not omitted.
     */
    private boolean isOmitTitle(String t) {
        if (!textIsValid(t)) { return true; }
        for (String s : omitTitles) {
            if (s.equals(t)) { return true; }
        }
        return false;
    }

    /**
     * Fields compared between previous and current history entries; their order fixes the header
     * columns after 期間 and the cell order of every body row, so the header and the rows must both
     * be built from this array.
     */
    private UPath[] checkPaths = new UPath[] {
        PersonnelBook.Path_NameJa,
        PersonnelBook.Path_NamePr,
        PersonnelBook.Path_OldName,
        new UPath("職名"),
        new UPath("職種"),
        new UPath("所属", "NAME"),
        new UPath("係・講座", "NAME"),
        new UPath("任免区分")
    };

    /**
     * Builds one header row shared by both tables; the 詳細 cell is limited to HTML, which is why
     * spreadsheet rows have three leading cells (#, date, ID) where HTML rows have four.
     */
    private Content createRecentChange_header() {
        Container row;
        row = createTableRow();
        // No
        row.add(createCell("#"
                           ,CellType.Header
                           ));
        // HTML
        row.add(createCell("詳細"
                           ,CellType.Header
                           ).limitDML("HTML"));
        // Begin
        row.add(createCell("年月日"
                           ,CellType.Header
                           ));
        // ID
        row.add(createCell("職員番号"
                           ,CellType.Header
                           ));
        // Period
        row.add(createCell("期間"
                           ,CellType.Header
                           ));
        // One column per checkPaths entry, titled with its path segments joined by a dot, e.g.
        // 所属.NAME.
        for (UPath p : checkPaths) {
            row.add(createCell(p.getString(".")
                               ,CellType.Header
                               ));
        }
        row.add(createCell("EID"
                           ,CellType.Header
                           ));
        return row;
    }
    /**
     * Writes HTML to dst.html and the spreadsheet to dst; an optional first argument gives the
     * look-back in days. Changes are evaluated concurrently, then printed in query order once all
     * workers finish.
     */
    private void opRdbRecentChange(Config config, String dst, List<String> args)
        throws UTLFException, IOException, SQLException {
        File html_file = new File(dst + ".html");
        System.err.println("\t" + html_file.toString());
        // The HTML goes to a .tmp file first and replaces the final file only once complete, so a
        // failed run leaves the earlier report in place.
        File html_file_tmp = new File(dst + ".html.tmp");
        PrintWriter html_pw = IOUtility.openPrintWriter(html_file_tmp);
        // Tells the finally block whether the temporary file must be deleted.
        boolean html_done = false;
        try {
        EdbPrint html = EdbPrint.getInstance(edb
                                             ,"STANDARD"
                                             ,EdbDoc.getInstance(edb
                                                                 ,new Page.MyHTML()
                                                                 ,html_pw
                                                                 )
                                             );
        File uss_file = new File(dst);
        EdbPrint uss = EdbPrint.getInstance(edb
                                            ,"SPREADSHEET"
                                            ,EdbDoc.getInstance(edb
                                                                ,new EdbDocUSS()
                                                                )
                                            );
        // Must be set before any worker starts, because RecentChange.execute reads this field.
        resolver = config.makeRepositoryResolver(0);
        // The look-back is 30 days when no argument is given.
        if (args.size() > 0) {
            days = TextUtility.textToInteger(args.get(0));
        } else {
            days = 30;
        }
        // before <days> days
        String dateFrom = Page.getBeforeDay(days).toString();
        // Both documents carry the same title, including the cutoff date.
        html.printStart("教職員異動に関する情報 (" + dateFrom + "〜)");
        uss.printStart("教職員異動に関する情報 (" + dateFrom + "〜)");

        config.openRDBCluster();
            
        html.puts("<div id=\"header\">\n");
        html.print(createHeading(1
                                 ,"教職員異動に関する情報 (" + dateFrom + "〜)"
                                 ));
        
        html.puts("</div>\n\n");
        // The links are relative, so they resolve only when the spreadsheet outputs sit beside the
        // HTML file.
        html.print(createParagraph()
                   .add(new Text("XLS version")
                        .linkTo("./"
                                + uss_file.getName()
                                + ".xls"
                                ,TextWeight.Bold
                                )
                        ,new Text(" (for Microsoft Excel), ")
                        ,RawText.NewLine
                        ,new Text("CSV version")
                        .linkTo("./"
                                + uss_file.getName()
                                + ".CSV"
                                ,TextWeight.Bold
                                )
                        ,new Text(" (for Microsoft Excel), ")
                        ,RawText.NewLine
                        ,new Text("CSV version")
                        .linkTo("./"
                                + uss_file.getName()
                                + ".csv"
                                ,TextWeight.Bold
                                )
                        ,new Text(" (for Apple Numbers)")
                        ,RawText.NewLine
                        )
                   .enclosedBy(CT.Division
                               ,HTML.Attr.Class_contents
                               )
                   );
        // Keeps only rows whose p_begin is on or after dateFrom.
        Where where = new Where(Personnel_L.C_begin.geq(dateFrom));
        html.print(createHeading(2
                                 ,"教職員異動"
                                 ));
        html.puts("<div class=\"contents\">\n");
        int no = 0;
        uss.tableStart(0,0);
        Container html_table = createTable(TextSize.p90,HTML.Style.Display_inline);
        Container uss_table = createTable();
        // The same header content is added to both tables.
        Content head = createRecentChange_header().enclosedBy(CT.TableHead);
        Container html_body = createTableBody();
        Container uss_body = createTableBody();
        List<RecentChange> recent_changes = new ArrayList<RecentChange>();
        // Grouping on all three selected columns drops duplicate (id, pid, begin) rows, so a
        // person with two changes in the window yields two RecentChange objects; ordering by
        // p_begin fixes the print order, oldest first.
        for (List<String> fields : config.getRDBCluster()
                 .select(new Fields(Personnel_L.C_id
                                    ,Personnel_L.C_pid
                                    ,Personnel_L.C_begin
                                    )
                         ,new From(Personnel_L.t_personnel)
                         ,where
                         ,new GroupBy(Personnel_L.C_id
                                      ,Personnel_L.C_pid
                                      ,Personnel_L.C_begin
                                      )
                         ,new OrderBy(Personnel_L.C_begin)
                         )) {
            String id = fields.get(0);
            String pid = fields.get(1);
            String b = fields.get(2);
            RecentChange rc = new RecentChange(id,pid,b);
            recent_changes.add(rc);
            // Each record is evaluated on a worker thread; its results are read only after
            // waitForWorkers, so list order, not completion order, decides numbering.
            config.startWorker(rc::execute);
        }

        // Must come before the print loop, or tobePrint and the dict lists could be read while
        // still being filled.
        config.waitForWorkers();

        // Ends the line of + marks written by the workers.
        System.err.println();
        no = 0;
        // Only printed changes are numbered, so # runs 1, 2, 3 without gaps even when skipped
        // records lie between them.
        for (RecentChange rc : recent_changes) {
            if (!rc.tobePrint) { continue; }
            no++;
            rc.print(no,html_body,uss_body);
        }
        html.print(html_table.add(head,html_body));
        uss.print(uss_table.add(head,uss_body));
        html.puts("</div>\n\n");
        config.closeRDBCluster();

        html.puts("<div id=\"footer\">\n");
        html.puts("\t<i>UTLF Working Group. @ "
                  + Page.getPresentDate()
                  + "</i>\n"
                  );
        html.puts("</div>\n\n");

        // Both documents are finished before the HTML writer is closed and its file moved into
        // place.
        html.printEnd();
        uss.printEnd();
        html_pw.close();
        html_done = true;
        // Replaces any earlier report in a single move.
        Files.move(html_file_tmp.toPath(), html_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ((EdbDocUSS)uss.getDoc().getEngine())
            .getUSS().saveSpreadSheets(uss_file,-1);
        } finally {
            // Closing again covers the exception path; on success the writer is already closed and
            // a second close has no effect.
            html_pw.close();
            // Removes the partial temporary file when any step before the move failed.
            if (!html_done) { html_file_tmp.delete(); }
        }
    }

    /**
     * One candidate change for a person starting on bgn; execute fills preDicts and curDicts and
     * sets tobePrint, and print turns them into rows, so print must run only after execute has
     * finished.
     */
    private class RecentChange {
        String id;
        String pid;
        String bgn;
        /**
         * Set only when the record carries an EID text; otherwise stays null.
         */
        String eid;
        /**
         * History entries whose BEGIN equals the start date just before bgn; several entries may
         * share that date.
         */
        List<UDict> preDicts = new ArrayList<UDict>();
        List<UDict> curDicts = new ArrayList<UDict>();
        boolean tobePrint = false;

        RecentChange(String id, String pid, String bgn) {
            this.id = id;
            this.pid = pid;
            this.bgn = bgn;
        }

        /**
         * Returns early with tobePrint still false when the record cannot be resolved, has no
         * dict, or has no history entry beginning on bgn.
         */
        public void execute() {
            try {
                // resolve UTLF
                UTLF utlf = resolver.resolve(new UTLFId(pid),1);
                if (utlf == null) {
                    System.err.println("Cannot get UTLF: " + pid);
                    return; // errors
                }
                UDict dict = utlf.getContentDict();
                if (dict == null) {
                    System.err.println("Cannot get Dict: " + pid);
                    return; // errors
                }
                String pre_date = null;
                String s;
                // First pass finds the previous start date: the last valid BEGIN seen before the
                // first entry equal to bgn. For entries beginning A, B, C with bgn C, pre_date
                // ends as B; if bgn is the first entry, pre_date stays null and preDicts stays
                // empty. The result depends on the history list being in date order.
                for (UDict ud : dict.getObjectList(UDict.class,PersonnelBook.Path_History)) {
                    String b = ud.getText(new UPath("期間","BEGIN"),null);
                    if (!textIsValid(b)) { continue; }
                    if (b.equals(bgn)) { break; }
                    pre_date = b;
                }
                // Second pass collects every entry starting on pre_date or on bgn, so repeated
                // start dates give several rows in each group.
                for (UDict ud : dict.getObjectList(UDict.class,PersonnelBook.Path_History)) {
                    String b = ud.getText(new UPath("期間","BEGIN"),null);
                    if (!textIsValid(b)) { continue; }
                    if (textIsValid(pre_date) && b.equals(pre_date)) {
                        preDicts.add(ud);
                    }
                    if (b.equals(bgn)) {
                        curDicts.add(ud);
                    }
                }
                // Without an entry on bgn there is nothing to show, so the change is dropped.
                if (curDicts.size() == 0) {
                    System.err.println("Cannot find cdict: " + pid + ":" + bgn);
                    return;
                }
                // The EID is the part captured by the pattern EID=(.*) from the record's EID text.
                s = dict.getText("EID","");
                if (textIsValid(s)) {
                    UTLFId uid = new UTLFId(s);
                    if (uid != null) { eid = uid.getLocalId("EID=(.*)",1); }
                }
                // A change qualifies if the person has an EID or any previous or current entry has
                // a 職名 or 職種 outside omitTitles; e.g. a 看護師 becoming 看護師長 with no EID is skipped,
                // since both titles are in the list.
                tobePrint = false;
                if (textIsValid(eid)) { tobePrint = true; } // registered in EDB
                // a title outside omitTitles makes the change printable
                for (UDict d : preDicts) {
                    s = d.getText(new UPath("職名"),"");
                    if (!isOmitTitle(s)) { tobePrint = true; }
                    s = d.getText(new UPath("職種"),"");
                    if (!isOmitTitle(s)) { tobePrint = true; }
                }
                for (UDict d : curDicts) {
                    s = d.getText(new UPath("職名"),"");
                    if (!isOmitTitle(s)) { tobePrint = true; }
                    s = d.getText(new UPath("職種"),"");
                    if (!isOmitTitle(s)) { tobePrint = true; }
                }
                if (!tobePrint) {
                    return;
                }
                // With previous entries, a qualifying change is shown only if at least one
                // checkPaths field varies across previous and current entries; a person with no
                // previous entry is shown once qualified.
                if (preDicts.size() > 0) {
                    tobePrint = false;
                    boolean changed = false;
                    for (UPath p : checkPaths) {
                        if (checkColumnChange(p,preDicts,curDicts)) {
                            changed = true;
                            break;
                        }
                    }
                    if (!changed) {
                        return;
                    }
                }
                tobePrint = true;
                // Progress mark; the main thread ends this line after all workers.
                System.err.print("+");
                return;
            } catch (UTLFException | IOException ex) {
                System.err.println(ex);
            }
        }
        //
        // 戻り値は変化があったなら true
        //
        private boolean checkColumnChange(UPath p, List<UDict> pdicts, List<UDict> cdicts) {
            // An empty previous list counts as a change for every field. Otherwise each value from
            // pdicts, then cdicts, is compared with the first one seen, missing text read as
            // empty; e.g. 教授, 教授, 准教授 returns true, 教授 throughout returns false. Passing null for
            // one list limits the check to variation inside the other list.
            if (pdicts != null && pdicts.size() == 0) { return true; }
            String value = null;
            if (pdicts != null) {
                for (UDict d : pdicts) {
                    String s = d.getText(p,"");
                    if (value != null && !value.equals(s)) { return true; } // changed
                    if (value == null) { value = s; } // first value
                }
            }
            if (cdicts != null) {
                for (UDict d : cdicts) {
                    String s = d.getText(p,"");
                    if (value != null && !value.equals(s)) { return true; } // changed
                    if (value == null) { value = s; } // first value
                }
            }
            // unchanged
            return false;
        }

        /**
         * Emits one block per change: the previous entries, or one grey blank row for a person
         * without them, followed by the current entries. rows counts the block, e.g. 2 previous
         * and 1 current give 3, 0 previous and 2 current give 1 + 2 = 3, and cells that never
         * change use it as their HTML row span.
         */
        private void print(int no, Container html, Container uss) {
            int r = 0;
            int rows = preDicts.size();
            if (rows == 0) { rows++; } // with blank
            rows += curDicts.size();
            // Background alternates with the number; current rows below use a darker shade of the
            // same pair.
            Container html_row = createTableRow(TextSize.p90).bgc(((no % 2) == 0) ? "#f0fff0" : "#f0f0ff");
            Container uss_row = createTableRow();
            // No
            html_row.add(createCell(rows,1,"" + no
                                    ,TextAlign.Right));
            // Spreadsheet rows have no spans, so later rows carry blank cells in these leading
            // columns instead.
            uss_row.add(createCell(new IntegerText(no)));
            // HTML Display/CURRENT
            html_row.add(createCell(rows,1
                                    ,new Text("HTML")
                                    .linkTo("/cgi-bin/rep-print?ID=" + pid)
                                    ,TextAlign.Center));
            // 年月日／異動年月日
            html_row.add(createCell(rows,1,bgn
                                    ,TextAlign.Center
                                    ,Attribute.NoWrap));
            uss_row.add(createCell(bgn));
            // ID
            html_row.add(createCell(rows,1,id
                                    ,TextAlign.Center
                                    ));
            uss_row.add(createCell(id));
            if (preDicts.size() == 0) {
                // One grey cell spans the Period column and every checkPaths column, so this HTML
                // row shows no field values.
                html_row.add(createCell(1,checkPaths.length + 1,"　")
                             .bgc("#e0e0e0"));
                // One empty cell per column keeps the spreadsheet's EID column aligned.
                uss_row.add(createCell()); // Period
                for (UPath p : checkPaths) {
                    uss_row.add(createCell());
                }
                // EID
                if (r == 0) {
                    Content con = new Text(eid);
                    if (textIsValid(eid)) {
                        con = con.linkTo("https://edb.example/cgi-bin/edb_browse?EID=" + eid);
                    }
                    html_row.add(createCell(rows,1
                                            ,con
                                            ,TextAlign.Center));
                    uss_row.add(createCell(eid));
                }
                html.add(html_row);
                uss.add(uss_row);
                r++;
            } else {
                // Counts rows within the previous group, so the period cell is added only once.
                int cr = 0; // pre-records in specified change
                for (UDict d : preDicts) {
                    // Each later previous entry needs a fresh row; the spreadsheet gets three
                    // blanks for #, date and ID.
                    if (r > 0) {
                        html_row = createTableRow(TextSize.p90).bgc(((no % 2) == 0) ? "#f0fff0" : "#f0f0ff");
                        uss_row = createTableRow();
                        for (int i = 0 ; i < 3 ; i++) {
                            uss_row.add(createCell());
                        }
                    }
                    // Period
                    String s = "〜" + d.getText(new UPath("期間","END"),"");
                    // The period cell shows only the END and spans all previous rows.
                    if (cr == 0) {
                        html_row.add(createCell(preDicts.size(),1,s,Attribute.NoWrap));
                    }
                    uss_row.add(createCell(s));
                    for (UPath p : checkPaths) {
                        String ps = d.getText(p,"");
                        // vary compares previous against current values; cvary looks only at
                        // variation among the previous entries.
                        boolean vary = checkColumnChange(p,preDicts,curDicts);
                        boolean cvary = checkColumnChange(p,preDicts,null);
                        // A cell is added on the first row, or on later rows only when previous
                        // values differ among themselves, because otherwise the first row's span
                        // covers it. The span is the whole block if the field never changes, the
                        // previous rows if it changes only from previous to current, and 1
                        // otherwise.
                        if (r == 0 || cvary) {
                            int ros = 1;
                            if (!vary) {
                                ros = rows;
                            } else if (!cvary) {
                                ros = preDicts.size();
                            }
                            html_row.add(createCell(ros,1,ps
                                                    ,TextAlign.Center
                                                    ));
                        }
                        uss_row.add(createCell(ps));
                    }
                    // EID
                    if (r == 0) {
                        // The EID spans the whole block and sits only in the first row.
                        Content con = new Text(eid);
                        if (textIsValid(eid)) {
                            con = con.linkTo("https://edb.example/cgi-bin/edb_browse?EID=" + eid);
                        }
                        html_row.add(createCell(rows,1
                                                ,con
                                                ,TextAlign.Center));
                        uss_row.add(createCell(eid));
                    }
                    html.add(html_row);
                    uss.add(uss_row);
                    r++;
                    cr++;
                }
            }
            // Current entries always follow, each in a new row, with a period showing only BEGIN.
            int cr = 0;
            for (UDict d : curDicts) {
                html_row = createTableRow(TextSize.p90).bgc(((no % 2) == 0) ? "#d0ffd0" : "#d0d0ff");
                uss_row = createTableRow();
                for (int i = 0 ; i < 3 ; i++) {
                    uss_row.add(createCell(""));
                }
                String s = d.getText(new UPath("期間","BEGIN"),"") + "〜";
                if (cr == 0) {
                    html_row.add(createCell(curDicts.size(),1,s));
                }
                uss_row.add(createCell(s));
                for (UPath p : checkPaths) {
                    String cs = d.getText(p,"");
                    // A field unchanged from the previous entries is covered by the span set in
                    // the first previous row, so only changed fields get an HTML cell here; the
                    // spreadsheet still receives every value.
                    if (checkColumnChange(p,preDicts,curDicts)) {
                        // A value shared by all current entries spans the current rows from the
                        // first one.
                        boolean cvary = checkColumnChange(p,null,curDicts);
                        if (cr == 0 || cvary) {
                            html_row.add(createCell(!cvary ? curDicts.size() : 1,1,cs
                                                    ,TextAlign.Center
                                                    ));
                        }
                    }
                    uss_row.add(createCell(cs));
                }
                html.add(html_row);
                uss.add(uss_row);
                r++;
                cr++;
            }
        }
    }

    /**
     * Reads a UTLF file from src and, for each UReference in it, resolves the person's record on a
     * worker and registers the birthdate, sex and display title with Birthdate; flushToRDB is
     * called only after all workers finish.
     */
    private
        void opRdbBirthdate(Config config,
                            String src,
                            List<String> args
                            )
        throws UTLFException, IOException, SQLException {
            UTLF utlf = new UTLF(new File(src));
            config.openRDBCluster();
            // Set before any worker starts, because the lambdas read this field.
            resolver = config.makeUTLFResolverLR(config,0);
            
            // UReferenceノードをすべてスキャンする
            List<UReference> list = utlf.getObjectList(UReference.class);
            TextProgress tprog = new TextProgress(System.err,256,1024,list.size());
            tprog.begin();
            for (UReference ur : list) {
                config.startWorker
                    ((mgr,pid) -> {
                        try {
                            // Referredに貼ってある個人リンクからリポジトリへ
                            UTLF utlf2 = resolver.resolve(pid,1);
                            if (utlf2 == null) {
                                System.err.println("Cannot get UTLF: " + pid);
                                return; // errors
                            }
                            UDict dict = utlf2.getContentDict();
                            // A record without a dict is skipped without a message, unlike an
                            // unresolved one.
                            if (dict == null) { return; }
                            
                            UDate date = dict.getNodeObject(UDate.class,PersonnelBook.Path_Birthdate);
                            // A missing birthdate is replaced by a new UDate, so the person is
                            // still registered.
                            if (date == null) { date = new UDate(); }
                            String title = utlf2.getTitle();
                            String oldname = dict.getText(PersonnelBook.Path_OldName,"");
                            // The old name is appended on a second line unless it equals the title
                            // ignoring case; e.g. title X with old name Y becomes X, newline, Y.
                            if (textIsValid(oldname) && !oldname.equalsIgnoreCase(title)) { title += "\n" + oldname; }
                            Birthdate.registerToRDB
                                (mgr.getRDBCluster()
                                 ,date
                                 ,pid
                                 ,dict.getText(PersonnelBook.Path_Sex,"")
                                 ,title
                                 );
                        } catch (UTLFException | IOException | SQLException ex) {
                            System.err.println(ex);
                        }
                    }
                     ,config
                     ,ur.toUTLFId()
                     );
                // Progress counts submitted workers, not finished ones.
                tprog.incrementAndGet();
            }
            config.waitForWorkers();
            // Called after waitForWorkers, so every registration made by the workers is included.
            Birthdate.flushToRDB(config.getRDBCluster());
            tprog.end();
            config.closeRDBCluster();
        }
        
    @Override
    public void operate(Config config,List<String> args)
        throws Exception {
        // The first argument names the operation and is removed, so each operation sees only its
        // own arguments; this requires a modifiable list.
        String op = null;
        if (args.size() > 0) {
            op = args.remove(0);
        }
        // A missing operation name runs nothing and reports no error.
        if (!textIsValid(op)) { return; }
        if (!config.quiet) { System.err.print("\t" + op + ":"); }
        switch (op) {
        case "rdb-personnel-recent-change":
            opRdbRecentChange(config,config.dst,args);
            break;
        case "rdb-birthdate":
            opRdbBirthdate(config,config.src,args);
            break;
        // The PPSim operations take both src and dst, and each call uses a new PPSim.
        case "create-ppsimbase":
            new PPSim().opCreatePPSimBase(config,config.src,config.dst,args);
            break;
        case "create-ppsim-history":
            new PPSim().opCreatePPSimHistory(config,config.src,config.dst,args);
            break;
        case "ppsimbase-to-spreadsheet":
            new PPSim().opPPSimBaseToSpreadSheet(config,config.src,config.dst,args);
            break;
        case "ppsimulate-to-spreadsheet":
            new PPSim().opPPSimulate(config,config.src,config.dst,args);
            break;
        default:
            // An unknown name is reported but does not throw.
            System.err.println("ERROR: Unknown Op: " + op);
            break;
        }
    }
}
