/*
 * Describes the TOEIC and TOEFL score tables as column definitions, each paired with a local id
 * handler that has its own storage path. The two nested classes share one shape: static table and
 * column descriptors, a constructor that hands the SA handler, path and prefix length to the
 * template superclass, and a getListBySID lookup. That lookup selects the c_id of every row whose
 * c_sid matches a given id, sorted by c_id, and converts each into a UTLFId.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.SA;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class TOE {

    /**
     * Same cluster type that both getListBySID methods take as their rdb argument.
     */
    PgRDB.Cluster<RDB> rdb;

    public static class TOEIC extends LRep.UTLFIdHandlerTemplate_Local {

        static String TN_TOEIC = "toeic";

        static PgRDB.Table t_toeic = new PgRDB.Table("t_toeic");

        static PgRDB.Column C_id = new PgRDB.Column(t_toeic, "c_id");

        static PgRDB.Column C_type = new PgRDB.Column(t_toeic, "c_type");

        static PgRDB.Column C_sid = new PgRDB.Column(t_toeic, "c_sid");

        static PgRDB.Column C_name_ja = new PgRDB.Column(t_toeic, "c_name_ja");

        static PgRDB.Column C_name_en = new PgRDB.Column(t_toeic, "c_name_en");

        static PgRDB.Column C_name_pr = new PgRDB.Column(t_toeic, "c_name_pr");

        static PgRDB.Column C_sex = new PgRDB.Column(t_toeic, "c_sex");

        /**
         * Only year (integer) and the score columns (real) give an SQL type; the two-argument
         * columns above leave it to the Column default.
         */
        static PgRDB.Column C_year = new PgRDB.Column(t_toeic, "c_year", "integer");

        static PgRDB.Column C_reading = new PgRDB.Column(t_toeic, "c_reading", "real");

        static PgRDB.Column C_listening = new PgRDB.Column(t_toeic, "c_listening", "real");

        static PgRDB.Column C_total = new PgRDB.Column(t_toeic, "c_total", "real");

        final static String PATH = "TOE/toeic";
        /**
         * Passed to the superclass with PATH, so TOEIC records live under TOE/toeic with a
         * one-level directory prefix.
         */
        final static int DIRP_length = 1;

        /**
         * Package-private, so only classes in package unnamed can build this handler.
         */
        TOEIC() {
            super(SA.idHandler_TOEIC, TOEIC.PATH, TOEIC.DIRP_length, false);
        }

        static List<jp.ac.tokushima_u.db.utlf.UTLFId> getListBySID
                (
                        PgRDB.Cluster<RDB> rdb,
                        jp.ac.tokushima_u.db.utlf.UTLFId sid
                ) throws SQLException {
            List<jp.ac.tokushima_u.db.utlf.UTLFId> list = new ArrayList<>();
            // The sid is compared in its toString form against c_sid, and each returned c_id
            // string is parsed in the loop below.
            for (String id : rdb.select1
                    (
                            new PgRDB.Fields(C_id),
                            new PgRDB.From(t_toeic),
                            new PgRDB.Where(C_sid.eq(sid.toString())),
                            new PgRDB.OrderBy(C_id)
                    )
                    ) {
                // A c_id that UTLFId rejects is printed to stderr and skipped, so the result can
                // be shorter than the matched rows; for example, three matches with one bad id
                // give a list of two, and no matches give an empty list.
                try {
                    list.add(new jp.ac.tokushima_u.db.utlf.UTLFId(id));
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            return list;
        }
    }

    public static class TOEFL extends LRep.UTLFIdHandlerTemplate_Local {

        static String TN_TOEFL = "toefl";

        static PgRDB.Table t_toefl = new PgRDB.Table("t_toefl");

        static PgRDB.Column C_id = new PgRDB.Column(t_toefl, "c_id");

        static PgRDB.Column C_type = new PgRDB.Column(t_toefl, "c_type");

        static PgRDB.Column C_sid = new PgRDB.Column(t_toefl, "c_sid");

        static PgRDB.Column C_name_ja = new PgRDB.Column(t_toefl, "c_name_ja");

        static PgRDB.Column C_name_en = new PgRDB.Column(t_toefl, "c_name_en");

        static PgRDB.Column C_name_pr = new PgRDB.Column(t_toefl, "c_name_pr");

        static PgRDB.Column C_sex = new PgRDB.Column(t_toefl, "c_sex");

        static PgRDB.Column C_year = new PgRDB.Column(t_toefl, "c_year", "integer");

        /**
         * TOEFL keeps three generic score columns where TOEIC has reading and listening.
         */
        static PgRDB.Column C_score1 = new PgRDB.Column(t_toefl, "c_score1", "real");

        static PgRDB.Column C_score2 = new PgRDB.Column(t_toefl, "c_score2", "real");

        static PgRDB.Column C_score3 = new PgRDB.Column(t_toefl, "c_score3", "real");

        static PgRDB.Column C_total = new PgRDB.Column(t_toefl, "c_total", "real");

        final static String PATH = "TOE/toefl";
        /**
         * Same one-level prefix as TOEIC, but under TOE/toefl.
         */
        final static int DIRP_length = 1;

        TOEFL() {
            // Registers with the TOEFL handler from SA rather than the TOEIC one.
            super(SA.idHandler_TOEFL, TOEFL.PATH, TOEFL.DIRP_length, false);
        }

        static List<jp.ac.tokushima_u.db.utlf.UTLFId> getListBySID
                (
                        PgRDB.Cluster<RDB> rdb,
                        jp.ac.tokushima_u.db.utlf.UTLFId sid
                ) throws SQLException {
            List<jp.ac.tokushima_u.db.utlf.UTLFId> list = new ArrayList<>();
            // Same query as TOEIC.getListBySID, but run against t_toefl.
            for (String id : rdb.select1
                    (
                            new PgRDB.Fields(C_id),
                            new PgRDB.From(t_toefl),
                            new PgRDB.Where(C_sid.eq(sid.toString())),
                            new PgRDB.OrderBy(C_id)
                    )
                    ) {
                try {
                    // As in TOEIC, an unparsable id is logged and left out instead of ending the
                    // loop.
                    list.add(new jp.ac.tokushima_u.db.utlf.UTLFId(id));
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            return list;
        }
    }

}
