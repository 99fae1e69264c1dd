/*
 * Keeps a PostgreSQL table of pairs of equivalent UTLF identifiers, each with both titles and a
 * note that groups pairs by how they were registered, and runs command-line operations over it.
 * operate takes an operation name from the arguments, starts the LRep pool, opens the RDB cluster,
 * dispatches, and closes both in a finally block. Registration resolves the records referenced
 * from a source file and pairs the reference at a key path with the references at further paths,
 * running one worker task per record. Exports write either one spreadsheet row per stored pair or
 * one row per connected group of identifiers to config.dst, and propagation sends the pairs
 * carrying a note to a repository client.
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
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.PgRDB.Cluster;
import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.Condition;
import jp.ac.tokushima_u.db.common.PgRDB.Fields;
import jp.ac.tokushima_u.db.common.PgRDB.From;
import jp.ac.tokushima_u.db.common.PgRDB.Logic;
import jp.ac.tokushima_u.db.common.PgRDB.OrderBy;
import jp.ac.tokushima_u.db.common.PgRDB.Table;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.sa.Staff;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

/**
 * Unnamed Operator for Equivalent ID NxN Relation Table on Postgresql
 *
 */
public class EquivalentID implements Operator {
    /**
     * Used to build the spreadsheet printers in the exports.
     */
    EDB edb;
    /**
     * The v_ fields are set only on temporary instances made per table row in the exports, and
     * read back by createCellsToUSS.
     */
    UTLFId v_id1;
    UTLFId v_id2;
    String v_title1;
    String v_title2;
    String v_note;
    EquivalentID(EDB ec){
        edb = ec;
    }
    /**
     * Identifier columns hold UTLFId.toString() values, so every lookup below compares against
     * id.toString().
     */
    static String TN_EquivalentID = "t_equivalent_id";
    static Table t_equivalent_id = new Table(TN_EquivalentID);
    static Column C_id1 = new Column(t_equivalent_id, "c_id1");
    static Column C_id2 = new Column(t_equivalent_id, "c_id2");
    static Column C_title1 = new Column(t_equivalent_id, "c_title1");
    static Column C_title2 = new Column(t_equivalent_id, "c_title2");
    static Column C_note = new Column(t_equivalent_id, "c_note");
    /**
     * Removes every pair carrying the note; an SQL error is printed rather than thrown, so a
     * caller looping over notes goes on to the next one.
     */
    static void deleteByNote(Cluster<RDB> rdb, String note){
        try {
            rdb.deleteFrom(t_equivalent_id, new Where(C_note.eq(note)));
        }catch(SQLException ex){
            System.err.println(ex);
        }
    }
    /**
     * The pair is unordered: a row for (id1,id2) or for (id2,id1) counts as present, and then
     * nothing is changed, so the first registration's titles and note are kept. For example, after
     * (A,B,"x"), register(B,A,"y") returns without writing.
     */
    static void register(Cluster<RDB> rdb, UTLFId id1, String title1, UTLFId id2, String title2, String note) throws SQLException {

        if (rdb.count(new From(t_equivalent_id), new Where(Logic.OR,
                new Condition(C_id1.eq(id1.toString()), C_id2.eq(id2.toString())),
                        new Condition(C_id1.eq(id2.toString()), C_id2.eq(id1.toString()))
                        ))>0
                )return;
        // The delete side uses the same unordered condition as the count, so whatever it removes
        // is a row for this same pair.
        rdb.deleteAndInsert(t_equivalent_id,
                new Where(Logic.OR,
                        new Condition(C_id1.eq(id1.toString()), C_id2.eq(id2.toString())),
                        new Condition(C_id1.eq(id2.toString()), C_id2.eq(id1.toString()))
                        ),
                C_id1.createValue(id1.toString()),
                C_title1.createValue(title1),
                C_id2.createValue(id2.toString()),
                C_title2.createValue(title2),
                C_note.createValue(note));
    }

    /**
     * Registers one explicitly given pair, taking both titles from the resolved records; if either
     * identifier does not resolve, a message is printed and nothing is written.
     */
    static class RegisterIDTask {
        UTLFResolver resolver;
        UTLFId utlfid1;
        UTLFId utlfid2;
        String note;
        RegisterIDTask(UTLFResolver res,UTLFId id1, UTLFId id2, String n){
            resolver = res;
            utlfid1 = id1;
            utlfid2 = id2;
            note = n;
        }
        /**
         * UTLF, I/O and SQL failures are printed and swallowed, so a caller sees no error.
         */
        public void regist(Config mgr) {
            try {
                UTLF utlf1 = resolver.resolve(utlfid1,1);
                if (utlf1==null){
                    System.err.println("Cannot get UTLF RegisterIDTask 1: " + utlfid1);
                    return;
                }
                UTLF utlf2 = resolver.resolve(utlfid2,1);
                if (utlf2==null){
                    System.err.println("Cannot get UTLF: RegisterIDTask 2: " + utlfid2);
                    return;
                }
                String title1 = utlf1.getTitle();
                String title2 = utlf2.getTitle();
                register(mgr.getRDBCluster(), utlfid1, title1, utlfid2, title2, note);
            }catch(UTLFException|IOException|SQLException ex){
                System.err.println(ex);
            }
        }
    }

    /**
     * Registers the pairs found inside one source record: the reference at keyPath gives the first
     * identifier, and each reference under each of keyPaths gives a second one.
     */
    static class RegisterTask {
        UTLFResolver resolver;
        UTLFId utlfid;
        UPath keyPath;
        List<UPath> keyPaths;
        String note;
        /**
         * When true, targets that do not resolve (null or exception) are skipped silently. When
         * false, a null target is still registered with an empty title, and a target whose
         * resolution throws is reported but not registered.
         */
        boolean dst_existance;

        RegisterTask(UTLFResolver res, UTLFId id, UPath k, List<UPath> kp, String n, boolean de){
            resolver = res;
            utlfid = id;
            keyPath = k;
            keyPaths = kp;
            note = n;
            dst_existance = de;
        }
        public void execute(Config mgr) {
            try {
                UTLF utlf = resolver.resolve(utlfid,1);
                if (utlf==null){
                    System.err.println("Cannot get UTLF: RegisterTask: "+utlfid);
                    return;
                }
                UDict dict = utlf.getContentDict();
                // A record with no content dictionary, or with no reference at keyPath,
                // contributes no pairs.
                if (dict==null)return;
                UReference ur1 = dict.getNodeObject(UReference.class, keyPath);
                if (ur1==null)return;
                // id1 is the identifier referenced at keyPath, not utlfid itself, while title1 is
                // the title of the resolved source record.
                UTLFId id1 = ur1.toUTLFId();
                String title1 = utlf.getTitle();
                for(UPath path:keyPaths){
                    for(UReference ur:dict.getNodeObjectList(UReference.class, path)){
                        UTLFId id2 = ur.toUTLFId();
                        String title2 = "";
                        // The inner try keeps one failing target from aborting the remaining ones.
                        // An SQLException from register is not caught here and ends the whole
                        // record in the outer catch.
                        try {
                            UTLF u = resolver.resolve(id2, 1);
                            if (u!=null){
                                title2 = u.getTitle();
                            }
                            // Comes after the title lookup, so a null target under the existence
                            // check is skipped before anything is written.
                            if (dst_existance && u==null)continue;
                            register(mgr.getRDBCluster(), id1, title1, id2, title2, note);
                        }catch(UTLFException|IOException ex){
                            if (!dst_existance)System.err.println(ex);
                        }
                    }
                }
            }catch(UTLFException|IOException|SQLException ex){
                System.err.println(ex);
            }
        }
    }

    /**
     * Gathers every identifier reachable from a start identifier through stored pairs. When
     * base_condition is set, it is appended to each query's WHERE clause to limit which rows
     * count.
     */
    static class EquivalentCollector {
        Cluster<RDB> rdb;
        Condition base_condition;
        EquivalentCollector(Cluster<RDB> r){
            rdb = r;
        }
        EquivalentCollector(Cluster<RDB> r, Condition bc){
            this(r);
            base_condition = bc;
        }
        /**
         * Depth-first: id is added before its rows are read, so cycles end. Each row yields both
         * columns; the one equal to id and any already gathered are skipped. For rows (A,B) and
         * (B,C), collect(A) gathers A, recurses into B, then C, and returns {A,B,C}. The passed
         * set is filled in place and returned.
         */
        Set<UTLFId> collect(UTLFId id, Set<UTLFId> set){
            set.add(id);
            try {
                Where where = new Where(new Condition(Logic.OR, EquivalentID.C_id1.eq(id.toString()), EquivalentID.C_id2.eq(id.toString())));
                if (base_condition != null)where.append(base_condition);
                for (List<String> l_fields : rdb.select(
                        new Fields(EquivalentID.C_id1, EquivalentID.C_id2),
                        new From(EquivalentID.t_equivalent_id),
                        where)) {
                    for (String field : l_fields) {
                        try {
                            // A column value that is not a valid UTLFId is printed and skipped
                            // without stopping the other rows.
                            UTLFId eqid = new UTLFId(field);
                            if (!id.equals(eqid) && !set.contains(eqid)) {
                                collect(eqid, set);
                            }
                        } catch (UTLFException ex) {
                            System.err.println(ex);
                        }
                    }
                }
            }catch(SQLException ex){
                System.err.println(ex);
            }
        return set;
        }
    }
    /**
     * Drops the table, losing all pairs, then recreates it with indexes on both identifier columns
     * (lookups by either side of a pair) and on the note (delete and propagate by note).
     */
    private void initializeEquivalentID(Config config) throws SQLException {
        Cluster<RDB> rdb = config.getRDBCluster();
        rdb.dropTable(t_equivalent_id);
        rdb.createTable(t_equivalent_id, C_id1, C_title1, C_id2, C_title2, C_note);
        rdb.createIndex(t_equivalent_id,C_id1,false);
        rdb.createIndex(t_equivalent_id,C_id2,false);
        rdb.createIndex(t_equivalent_id,C_note,false);
    }
    /**
     * Five cells in the order of the export header after its "#" column.
     */
    private EdbDoc.Container createCellsToUSS(){
        return
                new EdbDoc.Container(
                EdbDoc.createCell(v_id1.toString()),
                EdbDoc.createCell(v_title1),
                EdbDoc.createCell(v_id2.toString()),
                EdbDoc.createCell(v_title2),
                EdbDoc.createCell(v_note)
                );
    }
    /**
     * Writes one spreadsheet row per stored pair, ordered by id1, id2 and note and numbered from
     * 1. A row whose identifier fails to parse is printed and skipped before num is incremented,
     * so the numbering has no gaps.
     */
    private void exportEquivalentID(Config config) throws SQLException, IOException {
        Cluster<RDB> rdb = config.getRDBCluster();
        File uss_file = new File(config.dst);
        EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        uss.printStart("Equivalent ID");
        uss.tableStart(0, 0);
        uss.print(EdbDoc.createTableTitle("EquivalentID"));
        EdbDoc.Container row = EdbDoc.createTableRow();
        for(String cn:new String[]{"#","ID1","Title1","ID2","Title2","Note"}) {
            row.add(EdbDoc.createCell(cn));
        }
        uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        int num = 1;
        for (List<String> fields:rdb.select(
                new Fields(C_id1, C_title1, C_id2, C_title2, C_note),
                new From(t_equivalent_id),
                new OrderBy(C_id1,C_id2,C_note)
                )
                ){
            try {
                int f = 0;
                // The temporary instance only carries the row's values into createCellsToUSS.
                EquivalentID eqid = new EquivalentID(edb);
                eqid.v_id1 = new UTLFId(fields.get(f++));
                eqid.v_title1 = fields.get(f++);
                eqid.v_id2 = new UTLFId(fields.get(f++));
                eqid.v_title2 = fields.get(f++);
                eqid.v_note = fields.get(f++);
                body.add(
                    EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.IntegerText(num++)),eqid.createCellsToUSS())
                );
            }catch(UTLFException ex){
                System.err.println(ex);
            }
        }
        uss.print(body);
        uss.tableEnd();
        uss.printEnd();
        ((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 0x43);
    }

    /**
     * Names line up by index with eqSetIdHdrs. The ninth name, "Etc", heads the extra column that
     * EqSet.createCellsToUSS fills with set2value(null).
     */
    static String[] eqSetIdHdrNames = {"EDB.EID","PA.PID","SA.SID","SA.Staff","AIT.UID","ORCID","Scopus.Author","E-RAD.RID","Etc"};
    static Logistics.IdHandler[] eqSetIdHdrs = {
        EID.idHandler,
        Personnel.idHandler,
        Student.idHandler,
        Staff.idHandler,
        jp.ac.tokushima_u.db.logistics.ait.UID.idHandler,
        ID.idHandler,
        Author.idHandler,
        RID.idHandler,
    };

    /**
     * As a TreeSet, a group lists its identifiers in UTLFId order inside each cell. Equality is by
     * contents, which the final HashSet in exportEquivalentIDSet relies on to drop repeated
     * groups.
     */
    private class EqSet extends TreeSet<UTLFId> {
        // With a handler: local IDs of that kind; with null: IDs no known handler covers
        CharSequence set2value(Logistics.IdHandler idhdr){
            // Values are joined with newlines; textIsValid(sb) is false only before the first
            // value, so no leading newline appears.
            StringBuilder sb = new StringBuilder();

            for(UTLFId id:this){
                if (idhdr!=null){
                    if (!idhdr.isHandlerOf(id))continue;
                    if (TextUtility.textIsValid(sb))sb.append("\n");
                    sb.append(idhdr.getLocalId(id,1));
                }else{
                    // Only whether some handler in eqSetIdHdrs claims the identifier matters; hh
                    // keeps the last match, but only its null-ness is tested.
                    Logistics.IdHandler hh = null;
                    for(Logistics.IdHandler h:eqSetIdHdrs){
                        if (h.isHandlerOf(id))hh=h;
                    }
                    if (hh!=null)continue;
                    if (TextUtility.textIsValid(sb))sb.append("\n");
                    sb.append(id.toString());
                }
            }
            return sb;
        }
        /**
         * One cell per handler in eqSetIdHdrs order, then the unclaimed-identifier cell, matching
         * eqSetIdHdrNames.
         */
        EdbDoc.Container createCellsToUSS(){
            EdbDoc.Container container = new EdbDoc.Container();
            for(Logistics.IdHandler hdr:eqSetIdHdrs){
                container.add(EdbDoc.createCell(set2value(hdr)));
            }
            container.add(EdbDoc.createCell(set2value(null)));
            return container;
        }
    }
    /**
     * Merges the pairs into connected groups. For each pair, a new set takes both identifiers plus
     * the groups already mapped for either one, and every member is then mapped to that set.
     * Example: (A,B) gives {A,B}; (C,D) gives {C,D}; (B,C) then builds {A,B,C,D} and maps all four
     * identifiers to it.
     */
    private void exportEquivalentIDSet(Config config) throws SQLException, IOException {
        Cluster<RDB> rdb = config.getRDBCluster();
        File uss_file = new File(config.dst);
        EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        uss.printStart("Equivalent ID Set");
        uss.tableStart(0, 0);
        uss.print(EdbDoc.createTableTitle("EquivalentIDSet"));
        EdbDoc.Container row = EdbDoc.createTableRow();
        for(String cn:eqSetIdHdrNames) {
            row.add(EdbDoc.createCell(cn));
        }
        uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
        Map<UTLFId,EqSet> m_sets = new HashMap<>();
        for (List<String> fields:rdb.select(
                new Fields(C_id1, C_title1, C_id2, C_title2, C_note),
                new From(t_equivalent_id),
                new OrderBy(C_id1,C_id2,C_note)
                )
                ){
            try {
                int f = 0;
                EquivalentID eqid = new EquivalentID(edb);
                eqid.v_id1 = new UTLFId(fields.get(f++));
                eqid.v_title1 = fields.get(f++);
                eqid.v_id2 = new UTLFId(fields.get(f++));
                eqid.v_title2 = fields.get(f++);
                eqid.v_note = fields.get(f++);
                EqSet set = new EqSet();
                set.add(eqid.v_id1);
                set.add(eqid.v_id2);
                if (m_sets.containsKey(eqid.v_id1)) set.addAll(m_sets.get(eqid.v_id1));
                if (m_sets.containsKey(eqid.v_id2)) set.addAll(m_sets.get(eqid.v_id2));
                // Iterates over a copy because set.addAll inside the loop would otherwise modify
                // the set being iterated.
                for(UTLFId id:new ArrayList<UTLFId>(set)) {
                    EqSet set1 = m_sets.get(id);
                    if (set1 != null && set!=set1) {
                        set.addAll(set1);
                    }
                    // After the loop, each member maps to the merged set, so the groups it
                    // replaced are no longer reachable from the map.
                    m_sets.put(id,set);
                }
            }catch(UTLFException ex){
                System.err.println(ex);
            }
        }
        EdbDoc.Container body = EdbDoc.createTableBody();
        // The HashSet keeps each group once, since several identifiers map to it. Row order
        // follows hashing, not identifier order.
        for(EqSet set:new HashSet<EqSet>(m_sets.values())) {
            body.add(EdbDoc.createTableRow().add(set.createCellsToUSS()));
        }
        uss.print(body);
        uss.tableEnd();
        uss.printEnd();
        ((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 0x43);
    }

    /**
     * Each non-option argument is a note whose pairs are deleted; any option is reported as
     * unknown and ignored. The args list is consumed.
     */
    private void opRdbDelete(Config config, String src, List<String> args) throws UTLFException, IOException, SQLException {
        Cluster<RDB> rdb = config.getRDBCluster();
        List<UPath> keyPaths = new ArrayList<>();
        ArrayList<String> l_notes = new ArrayList<>();
        while(!args.isEmpty()){
            String a = args.remove(0);
            if (a.startsWith("-")){
                switch(a){
                    default:
                        System.err.println("opRdbDelete: Unknown option: " + a);
                }
            }else{
                l_notes.add(a);
            }
        }
        for(String note:l_notes){
            System.err.print("\n\tDelete: " + note);
            deleteByNote(rdb, note);
        }
        System.err.println();
    }
    /**
     * Options: -check-destination-existence turns on the target check in RegisterTask; -note takes
     * the next argument as the note and leaves it empty if none follows. Every other argument is
     * parsed as a target key path.
     */
    private void opRdbRegister(Config config, String src, List<String> args) throws UTLFException, IOException, SQLException {
        List<UPath> keyPaths = new ArrayList<>();
        boolean check_dst_exist = false;
        String note = "";
        while(!args.isEmpty()){
            String a = args.remove(0);
            if (a.startsWith("-")){
                switch(a){
                    case "-check-destination-existence": check_dst_exist = true;break;
                    case "-note":
                        if (args.size()>0)note = args.remove(0);
                        break;
                    default:
                        System.err.println("opRdbRegister: Unknown option: " + a);
                }
            }else{
                keyPaths.add(config.parsePath(a));
            }
        }
        // The source-side key path comes from config.key, not from the arguments.
        UPath keyPath = config.parsePath(config.key);
        UTLF utlf = new UTLF(new File(src));
        UTLFResolver resolver = config.makeUTLFResolverLR(config,0);
        // Prints the key-path mapping, e.g. " a/b <-> c d", before work starts.
        System.err.print(" " + keyPath.getString("/") + " <->");
        for(UPath kp:keyPaths){
            System.err.print(" " + kp.getString("/"));
        }
        System.err.println();
        // Each reference object in the src file becomes one RegisterTask run on a worker.
        List<UReference> list = utlf.getObjectList(UReference.class);
        TextProgress tprog = new TextProgress(System.err,256,1024,list.size());
        tprog.begin();
        for(UReference ur:list){
            config.startWorker((new RegisterTask(resolver,ur.toUTLFId(),keyPath,keyPaths, note,check_dst_exist))::execute,config);
            // Progress counts submissions, not finished registrations.
            tprog.incrementAndGet();
        }
        // Waits for every task before returning, so the RDB cluster that operate closes in its
        // finally block is not closed while tasks still use it.
        config.waitForWorkers();
        tprog.end();
    }

    /**
     * Passed as the registrant with every pair list sent to the repository.
     */
    final private static String REGISTRANT = "S000001";

    /**
     * All pairs with the note, without the note column, go to the repository in a single
     * registerEqIdPairs call, which is made even when no rows match. An SQL error is printed and
     * swallowed, while a malformed stored identifier throws out of the loop and sends nothing for
     * that note.
     */
    static void propagateToRepository(UTLFRepositoryClient repository, Cluster<RDB> rdb, String note) throws UTLFException, IOException, SQLException{
        try {
            ArrayList<UTLFEqIdPair> l_eqids = new ArrayList<>();
            for(List<String> l_fields:rdb.select(new Fields(C_id1, C_title1, C_id2, C_title2), new From(t_equivalent_id), new Where(C_note.eq(note)))){
                int n = 0;
                UTLFId id1 = new UTLFId(l_fields.get(n++));
                String title1 = l_fields.get(n++);
                UTLFId id2 = new UTLFId(l_fields.get(n++));
                String title2 = l_fields.get(n++);
                l_eqids.add(new UTLFEqIdPair(id1,title1,id2,title2));
            }
            repository.registerEqIdPairs(l_eqids, note, REGISTRANT);
        }catch(SQLException ex){
            System.err.println(ex);
        }
    }

    /**
     * The repository client is created before the arguments are read. Each non-option argument is
     * a note, propagated in the order given; options are reported and ignored.
     */
    private void opRdbPropagateToRepository(Config config, List<String> args) throws UTLFException, IOException, SQLException {
        Cluster<RDB> rdb = config.getRDBCluster();
        ArrayList<String> l_notes = new ArrayList<>();
        UTLFRepositoryClient repository = config.makeRepositoryClient();
        while(!args.isEmpty()){
            String a = args.remove(0);
            if (a.startsWith("-")){
                switch(a){
                    default:
                        System.err.println("opRdbPropagateToRepository: Unknown option: " + a);
                }
            }else{
                l_notes.add(a);
            }
        }
        for(String note:l_notes){
            System.err.print("\n\tPropagate: " + note);
            propagateToRepository(repository, rdb, note);
        }
        System.err.println();
    }

    /**
     * Removes the first argument as the operation name and passes the rest to that operation. A
     * missing or empty name returns before the pool or cluster is touched. An unknown name prints
     * an error, and the finally block still closes the cluster and terminates the pool.
     */
    @Override
    public void operate(Config config, List<String> args) throws Exception {
        String op = null;
        if (args.size()>0)op = args.remove(0);
        if (!TextUtility.textIsValid(op))return;
        if (!config.quiet)System.err.print("\t" + op + ":");
        // The pool starts before the try, so the finally block that terminates it covers only
        // failures after it has started.
        LRep.makeUPool(config);
        LRep.upool.start();
        try {
        config.openRDBCluster();
        switch(op){
            case "initialize-rdb":
                initializeEquivalentID(config);
                System.err.println(" done.");
                break;
            case "export-rdb":
                exportEquivalentID(config);
                System.err.println(" done.");
                break;
            case "export-rdb-set":
                exportEquivalentIDSet(config);
                System.err.println(" done.");
                break;
            case "rdb-delete":
                opRdbDelete(config, config.src, args);
                System.err.println(" done.");
                break;
            case "rdb-register":
                opRdbRegister(config, config.src, args);
                System.err.println(" done.");
                break;
            case "rdb-propagate-to-repository":
                opRdbPropagateToRepository(config, args);
                System.err.println(" done.");
                break;
            default:
                System.err.println("ERROR: Unknown Op: " + op);
        }
        } finally {
            config.closeRDBCluster();
            LRep.upool.terminate(true);
        }
    }
}
