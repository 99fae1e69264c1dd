/*
 * Carries out the budget-related operations that operate selects by its first argument: classify
 * loads a Budget2012 for one year and writes its mappings, integrate merges per-year UTLF files
 * into one dictionary keyed as key/year, and export-to-spreadsheet turns such a dictionary into a
 * spreadsheet table. The export path shares state through the fields: operate sets resolver and
 * eqIdRetriever first, and exportToSpreadSheet then reads them, together with pidHandler, to look
 * up names and affiliations for each key. Worker threads from Config fill a synchronized map that
 * the table-building loop reads only after waitForWorkers.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

/**
 * FAクラス
 */
public class FA implements Operator {

    /**
     * コンストラクタ
     */
    FA(EDB ec) {
        // Only the EDB handle is set here; resolver and eqIdRetriever stay unset until the
        // export-to-spreadsheet operation assigns them.
        edb = ec;
    }

    EDB edb;
    PgRDB.Cluster<RDB> rdb;
    int days;
    /**
     * Stays null until export-to-spreadsheet runs; exportToSpreadSheet dereferences it in worker
     * threads when isPerson is true.
     */
    UTLFResolver resolver = null;
    /**
     * Looks up the personnel IDs that are equivalent to a key; assigned at the same time as
     * resolver.
     */
    Logistics.EqIdRetriever eqIdRetriever;
    /**
     * Used both to find equivalent IDs and to turn each into a book ID that the resolver can load.
     */
    jp.ac.tokushima_u.db.logistics.PA.PersonnelCodeHandler pidHandler = Personnel.idHandler;

    /**
     * Binds the budget ID handler to the local path "FA/budget" with a directory prefix length of
     * 4.
     */
    static class Budget extends LRep.UTLFIdHandlerTemplate_Local {

        Budget() {
            super(jp.ac.tokushima_u.db.logistics.fa.Budget.idHandler, PATH, DIRP_length, false);
        }
        static final String PATH = "FA/budget";
        static final int DIRP_length = 4;
    }


    /**
     * Same path and prefix length as Budget, but uses the budget-book ID handler.
     */
    static class BudgetBook extends LRep.UTLFIdHandlerTemplate_Local {

        BudgetBook() {
            super(jp.ac.tokushima_u.db.logistics.FA.idHandler_BudgetBook, PATH, DIRP_length, false);
        }

        static final String PATH = "FA/budget";
        static final int DIRP_length = 4;
    }

    /**
     * Maps one UTLF value to one spreadsheet cell. Null and empty arrays give a blank cell, and a
     * one-element array is unwrapped recursively. A longer array becomes one cell with the element
     * texts separated by newlines, so [a, b] gives a cell holding a and b on two lines. Integers
     * and reals keep numeric cells, reals with the argument 3, and anything else becomes text. A
     * UTLFException is printed and yields a blank cell, so one bad value never aborts the export.
     */
    static EdbDoc.Content exportObjectToCell(UObject o) {
        try {
            if (o == null) {
                return EdbDoc.BlankCell;
            } else if (o.isArray()) {
                UArray ua = o.asArray();
                if (ua.size() == 0) {
                    return exportObjectToCell(null);
                } else if (ua.size() == 1) {
                    return exportObjectToCell(ua.getObject(0));
                } else {
                    EdbDoc.Container cell = EdbDoc.createCell();
                    for (UObject oo : ua) {
                        cell.delimit(EdbDoc.Text.NewLine).add(new EdbDoc.Text(oo.getText()));
                    }
                    return cell;
                }
            } else if (o.isReference()) {
                return EdbDoc.createCell(o.getText());
            } else if (o.isInteger()) {
                return EdbDoc.createCell(new EdbDoc.IntegerText(o.asInteger().getInteger()));
            } else if (o.isReal()) {
                return EdbDoc.createCell(new EdbDoc.RealText(3, o.asReal().getReal()));
            } else {
                return EdbDoc.createCell(o.getText());
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
            return EdbDoc.BlankCell;
        }
    }

    /**
     * Writes a table with an ID column, then name and affiliation columns when isPerson is set,
     * then one column per year and path, with the year in the outer loop. For yFrom 2019, yTo 2020
     * and paths a/b and c, the headers are 2019/a/b, 2019/c, 2020/a/b, 2020/c. If yFrom is greater
     * than yTo, no year columns appear.
     */
    void exportToSpreadSheet(Config config, UTLF utlf, File dst, int yFrom, int yTo, boolean isPerson, List<String> paths) throws UTLFException, IOException {
        List<UPath> pathList = config.parsePathList(paths);

        UDict dict = utlf.getContentDict();

        File uss_file = dst;
        EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        uss.printStart(utlf.getTitle());
        uss.tableStart(0, 0);
        uss.print(EdbDoc.createTableTitle(utlf.getTitle()));
        EdbDoc.Container row = EdbDoc.createTableRow();
        row.add(EdbDoc.createCell("ID"));

        if (isPerson) {
            row.add(EdbDoc.createCell("氏名"));
            row.add(EdbDoc.createCell("所属"));
        }
        for (int y = yFrom; y <= yTo; y++) {
            for (UPath path : pathList) {
                row.add(EdbDoc.createCell(y + "/" + path.getString("/")));
            }
        }
        uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = new EdbDoc.Container(EdbDoc.CT.TableBody);
        TextProgress tprog = new TextProgress(System.out, 32, 256);
        /* 氏名と所属を取得する */
        tprog.begin();
        // Synchronized because the worker lambdas below write to it concurrently.
        Map<UTLFId, UDict> m_erd2personnel = Collections.synchronizedMap(new HashMap<>());
        if (isPerson) {
            for (String kn : dict.getSortedKeyList()) {
                // Starts one worker per key; each one captures its own kn.
                config.startWorker(() -> {
                    UTLFId erd = new UTLFId(kn);
                    // When several equivalent IDs resolve, each put replaces the previous one, so
                    // the entry from the last resolved ID is kept.
                    for (UTLFId utlfId : eqIdRetriever.retrieveEqIds(erd, pidHandler)) {
                        UTLF pu = resolver.resolve(pidHandler.createBookId(utlfId));
                        if (pu != null) {
                            m_erd2personnel.put(erd, pu.getContentDict());
                        }
                    }
                });
                // Counts submitted workers, not finished ones.
                tprog.incrementAndGet();
            }
            // Must finish before the loop below reads m_erd2personnel, or rows could miss names
            // that are still being fetched.
            config.waitForWorkers();
            tprog.end();
        }
        // Rows follow the dictionary's sorted key order, the same order used to start the workers.
        for (String kn : dict.getSortedKeyList()) {
            EdbDoc.Container row1 = EdbDoc.createTableRow();
            row1.add(exportObjectToCell(new UString(kn)));
            if (isPerson) {
                // Keys with no resolved personnel record get empty name and affiliation cells, so
                // the columns stay aligned.
                String name = "", aff = "";
                UDict d = m_erd2personnel.get(new UTLFId(kn));
                if (d != null) {
                    // Takes the first non-null string under the path "個人" as the name.
                    for (UString us : d.getNodeObjectList(UString.class, new UPath("個人"))) {
                        if (us != null) {
                            name = us.getText();
                            break;
                        }
                    }
                    // Takes the first non-null string under the path "所属" as the affiliation.
                    for (UString us : d.getNodeObjectList(UString.class, new UPath("所属"))) {
                        if (us != null) {
                            aff = us.getText();
                            break;
                        }
                    }
                }
                row1.add(exportObjectToCell(new UString(name)));
                row1.add(exportObjectToCell(new UString(aff)));
            }
            for (int y = yFrom; y <= yTo; y++) {
                // Reads the subdictionary at key/year, which is the layout that integrate
                // produces.
                UDict d = dict.getDict(new UPath(kn, "" + y));
                for (UPath path : pathList) {
                    // A missing year still adds one cell per path, so every row matches the
                    // header's column count.
                    if (d != null) {
                        row1.add(exportObjectToCell(d.getNodeObject(UObject.class, path)));
                    } else {
                        row1.add(exportObjectToCell(new UNull()));
                    }
                }
            }
            body.add(row1);
        }
        uss.print(body);
        uss.tableEnd();
        uss.printEnd();
        ((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, -1);
    }

    /**
     * Removes the operation name from args. Each case then consumes its own options, and what is
     * left stays positional.
     */
    public void operate(Config config, List<String> args) throws Exception {
        String op = null;

        /* Operation */
        if (args.size() > 0) {
            op = args.remove(0);
        }
        // A missing or invalid operation name returns silently.
        if (!TextUtility.textIsValid(op)) {
            return;
        }
        if (!config.quiet) {
            System.err.print("\t" + op + ": ");
        }
        switch (op) {
            /* 配賦案の展開 */
            case "classify": {
                ArrayList<String> rargs = new ArrayList<String>();
                File outErad = null, outDivision = null;
                // In each option loop, an option whose value is missing is skipped. Unknown
                // dash-prefixed options are reported but still kept as positional arguments.
                while (args.size() > 0) {
                    String opt = args.remove(0);
                    switch (opt) {
                        case "-dst-erad":
                            if (args.size() > 0) {
                                outErad = new File(args.remove(0));
                            }
                            break;
                        case "-dst-division":
                            if (args.size() > 0) {
                                outDivision = new File(args.remove(0));
                            }
                            break;
                        default:
                            if (opt.startsWith("-")) {
                                System.err.println("Unknown option: " + opt);
                            }
                            rargs.add(opt);
                            break;
                    }
                }
                args = rargs;

                // The first positional argument is the year; with no positional arguments,
                // remove(0) throws IndexOutOfBoundsException.
                int year = TextUtility.textToInteger(args.remove(0));
                Budget2012 budget = new Budget2012();
                // Reads from the directory "budget", which is resolved against the working
                // directory.
                budget.load(year, new File("budget"));
                // Each output is written only if its option was given, so with neither option the
                // budget is loaded but nothing is saved.
                if (outErad != null) {
                    budget.saveERad2Budget(year, outErad);
                }
                if (outDivision != null) {
                    budget.saveDivision2Budget(year, outDivision);
                }
                break;
            }
            /* 整理済みの配賦案ファイルをマージする */
            case "integrate": {
                ArrayList<String> rargs = new ArrayList<String>();
                File dst = null;
                while (args.size() > 0) {
                    String opt = args.remove(0);
                    switch (opt) {
                        case "-dst":
                            if (args.size() > 0) {
                                dst = new File(args.remove(0));
                            }
                            break;
                        default:
                            if (opt.startsWith("-")) {
                                System.err.println("Unknown option: " + opt);
                            }
                            rargs.add(opt);
                            break;
                    }
                }
                args = rargs;
                // Without -dst nothing is merged; the error is printed and the operation ends.
                if (dst == null) {
                    System.err.println("ERROR: -dst is not specified");
                    break;
                }

                UDict dict = new UDict();
                // Consumes the arguments as (year, file) pairs; a trailing unpaired argument is
                // ignored.
                while (args.size() >= 2) {
                    String year = args.remove(0);
                    File src = new File(args.remove(0));
                    System.out.println("\t" + year + " : " + src);
                    UTLF u = new UTLF(src);
                    if (u != null) {
                        UDict d = u.getContentDict();
                        for (String key : d.getKeySet()) {
                            // Every dictionary under a key is added at key/year. Key K in the file
                            // given for 2020 lands at K/2020, and several dictionaries under K all
                            // stay there.
                            for (UDict dd : d.getObjectList(UDict.class, new UPath(key))) {
                                dict.addObject(new UPath(key, year), dd);
                            }
                        }
                    }
                }
                UTLF utlf = new UTLF();
                // The title comes from the configuration and the date is set to the time of
                // saving.
                utlf.setTitle(config.title);
                utlf.setDateNow();
                utlf.setContentDict(dict);
                utlf.save(dst);
                break;
            }
            /* SpreadSheet形式へのエクスポート */
            case "export-to-spreadsheet": {
                /* エレメントへのIDを解決 */
                resolver = config.makeRepositoryResolver(0);
                // Needed by exportToSpreadSheet only when -person is given, but always built here.
                eqIdRetriever = new Logistics.EqIdRetriever(resolver, true);

                /* 個別オプション */
                ArrayList<String> rargs = new ArrayList<String>();
                File spreadsheet = null;
                // Without -year-from or -year-to, the export covers only the single year 2001.
                int yearFrom = 2001, yearTo = 2001;
                boolean person = false;
                while (args.size() > 0) {
                    String opt = args.remove(0);
                    switch (opt) {
                        case "-spreadsheet":
                            if (args.size() > 0) {
                                spreadsheet = new File(args.remove(0));
                            }
                            break;
                        case "-year-from":
                            if (args.size() > 0) {
                                yearFrom = TextUtility.textToInteger(args.remove(0));
                            }
                            break;
                        case "-year-to":
                            if (args.size() > 0) {
                                yearTo = TextUtility.textToInteger(args.remove(0));
                            }
                            break;
                        case "-person":
                            person = true;
                            break;
                        default:
                            if (opt.startsWith("-")) {
                                System.err.println("Unknown option: " + opt);
                            }
                            rargs.add(opt);
                            break;
                    }
                }
                // The remaining positional arguments are the column paths, which parsePathList
                // turns into UPath values.
                args = rargs;

                /* UTLF, SpreadSheetの確認 */
                UTLF utlf = new UTLF(new File(config.src));
                // Without -spreadsheet the operation ends without output or message.
                if (utlf == null || spreadsheet == null) {
                    break;
                }
                exportToSpreadSheet(config, utlf, spreadsheet, yearFrom, yearTo, person, args);
                break;
            }
            default:
                // Unknown operation names are reported; args are left unconsumed.
                System.err.println("ERROR: Unknown Op: " + op);
                break;
        }
    }

    static final String UTLF_SystemID = "FA.office.example";

}
