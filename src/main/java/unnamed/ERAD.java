/*
 * Loads a UTLF file listing references to researcher records, resolves each record, and registers
 * its birthdate, id, sex and names into a relational database through Birthdate. operate handles
 * only the "rdb-birthdate" operation. opRdbBirthdate follows a fixed order: open the RDB cluster,
 * build the resolver, start one worker per reference, wait for all workers, flush, then close the
 * cluster. RID_L binds the RID id handler to the local path "E-RAD/eradCode" and declares the
 * columns of table t_eradcode.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;

////////////////////////////////////////////////////////////////////////////////////////////////////////
///// Operator for E-RAD
////////////////////////////////////////////////////////////////////////////////////////////////////////

public class ERAD
  implements Operator
{
  EDB edb;
  int days;
  
  ERAD(EDB ec){
    edb = ec;
  }
  
  static
  class RID_L
    extends LRep.UTLFIdHandlerTemplate_Local
  {
    static PgRDB.Table t_personnel = new PgRDB.Table("t_eradcode");
    static PgRDB.Column C_id = new PgRDB.Column(t_personnel, "c_eradcode");
    static PgRDB.Column C_pid = new PgRDB.Column(t_personnel, "c_rid");
    static PgRDB.Column C_name_ja = new PgRDB.Column(t_personnel, "c_name_ja");
    static PgRDB.Column C_name_pr = new PgRDB.Column(t_personnel, "c_name_pr");
    static PgRDB.Column C_name_pr0 = new PgRDB.Column(t_personnel, "c_name_pr0");
    
    static final String PATH = "E-RAD/eradCode";
    static final int DIRP_length = 1;
    
    RID_L(){ super(RID.idHandler, PATH, DIRP_length, false); }
  }

  //// RESOLVER
  UTLFResolver resolver = null;
  
  private void opRdbBirthdate(Config config, String src, List<String> args)
        throws UTLFException, IOException, SQLException
  {
    UTLF utlf = new UTLF(new File(src));
    config.openRDBCluster();
    // Kept in a field so that every worker lambda uses this one resolver.
    resolver = config.makeUTLFResolverLR(config, 0);
    List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    tprog.begin();
    for(UReference ur: list){
      // Each worker receives a manager and the reference's UTLFId. A failure in one record is
      // printed and does not stop the other workers.
      config.startWorker((mgr,rid)->{
          try {
            UTLF utlf2 = resolver.resolve(rid, 1);
            if(utlf2 == null){
              System.err.println("Cannot get UTLF: " + rid);
              return;
            }
            UDict dict = utlf2.getContentDict();
            // A record without a content dictionary is skipped without any message.
            if(dict == null) return;
            UDate date = dict.getNodeObject(UDate.class, RID.Path_Birthdate);
            if(date == null){
              // A missing birthdate still gets registered, using a freshly created UDate.
              date = new UDate();
            }
            String name_ja = dict.getText(RID.Path_NameJa, "");
            String oldname = dict.getText(RID.Path_Nickname, "");
            // The nickname is appended on a new line only when it is valid and differs from the
            // name ignoring case. Name "A" with nickname "a" stays "A"; with nickname "B" it
            // becomes "A\nB".
            if(TextUtility.textIsValid(oldname)
               && !oldname.equalsIgnoreCase(name_ja)){
              name_ja += "\n" + oldname;
            }
            Birthdate.registerToRDB(mgr.getRDBCluster(),
                                    date, rid,
                                    dict.getText(RID.Path_Sex, ""),
                                   name_ja);
          }catch(UTLFException|IOException|SQLException ex){
            System.err.println(ex);
          }
        }, config, ur.toUTLFId());
      // Counts workers started, not workers finished.
      tprog.incrementAndGet();
    }
    // Waiting first means the flush runs only after every worker's registerToRDB call has
    // returned.
    config.waitForWorkers();
    Birthdate.flushToRDB(config.getRDBCluster());
    tprog.end();
    config.closeRDBCluster();
  }

  ////////////////////////////////////////////////////////////////
  @Override
  public void operate(Config config, List<String> args)
        throws Exception
  {
    String op = null;
    // Removes the operation name from the caller's list; a missing or invalid name returns without
    // doing anything.
    if(args.size() > 0) op = args.remove(0);
    if(!TextUtility.textIsValid(op)) return;
    if(!config.quiet) System.err.print("\t" + op + ":");
    switch(op){
      case "rdb-birthdate":
        opRdbBirthdate(config, config.src, args);
        break;
      default:
        System.err.println("ERROR: Unknown Op: " + op);
        break;
    }
  }

}
