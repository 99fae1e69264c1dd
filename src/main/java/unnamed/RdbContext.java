/*
 * Loads records into a relational table through a pool of background writer threads. A context is
 * built from a dictionary of column settings, from a list of column operations, or from a URL
 * alone with no table. open can drop and recreate the table, seeds the row counter from the
 * table's current maximum index, then starts the writers. Each regist call numbers one record and
 * puts it on a shared bounded queue, which the writers drain into batched delete-and-insert calls.
 * close comes last: it sets the shared terminate flag, waits for the writers, optionally builds
 * indexes and shuts the cluster down.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

class RdbContext {
  /**
   * Name of the integer column that holds each row's sequence number; it is always the first
   * column created and the first value inserted.
   */
  static final String DATABASE_INDEX="idx";

  PgRDB.Cluster<RDB> rdb;
  PgRDB.Table table;
  List<UDict> columns;
  List<OpRdbColumn> opRdbColumns;
  PgRDB.Column CT_index=new PgRDB.Column(DATABASE_INDEX,"integer");
  /**
   * Last sequence number handed out: open sets it to the table's maximum and each regist takes the
   * next one, so a table whose max is 41 gets 42 for its first new row.
   */
  AtomicInteger index=new AtomicInteger();
  /**
   * Set only when open recreated the table; close(true) builds indexes only in that case.
   */
  boolean tableCreated=false;
  boolean indexCreated=false;
  Config config;

  RdbContext(Config cfg, UDict dict, int num, long ttp) throws UTLFException {
    config=cfg;
    // The "url" key falls back to config.rdbURL; the cluster is started before any table work in
    // open.
    rdb=RDB.createCluster(RDB::new,dict.getText("url",config.rdbURL),num,ttp);
    rdb.start();
    String tn=dict.getText("tablename","table");
    if (tn!=null) table=new PgRDB.Table(tn);
    columns=dict.getNodeObjectList(UDict.class, "columns");
  }

  RdbContext(Config cfg, String url, String tn, List<OpColumn> opcs, int num, long ttp) throws UTLFException {
    config=cfg;
    rdb=RDB.createCluster(RDB::new,url,num,ttp);
    rdb.start();
    table=new PgRDB.Table(tn);
    // Flattens every operation's database columns into one list; whenever this list is non-null it
    // is used instead of the dictionary columns.
    opRdbColumns=new ArrayList<OpRdbColumn>();
    for (OpColumn opc : opcs) {
      for (OpRdbColumn opr : opc.getRdbColumns()) {
        opRdbColumns.add(opr);
      }
    }
  }

  /**
   * Leaves table null, so open starts no writers and makeindex and close skip all table work.
   */
  RdbContext(Config cfg, String url, int num, long ttp) {
    config=cfg;
    rdb=RDB.createCluster(RDB::new,url,num,ttp);
    rdb.start();
  }

  private Vector<RdbRegister> rdbRegisters=new Vector<RdbRegister>();

  /**
   * With newDB the table is dropped and rebuilt with the index column followed by each configured
   * column, with dictionary columns defaulting to type "text".
   */
  void open(int threads,boolean newDB) throws UTLFException, SQLException {
    if (newDB) {
      rdb.dropTable(table);

      List<PgRDB.Column> cts=new ArrayList<PgRDB.Column>();
      cts.add(CT_index);
      if (opRdbColumns!=null) {
        for (OpRdbColumn c : opRdbColumns) {
          cts.add(new PgRDB.Column(c.getSQLName(),c.getSQLType()));
        }
      }
      else {
        for (UDict c : columns) {
          String cn=c.getNodeObject("name").getText();
          cts.add(new PgRDB.Column(cn,c.getText(new UPath("type"),"text")));
        }
      }
      rdb.createTable(table,cts);
      tableCreated=true;
      indexCreated=false;
      // When rdbNoMakeIndex is set, indexes are left for close(true) so bulk loading runs without
      // them.
      if (!config.rdbNoMakeIndex) makeindex();
    }

    // Reads the maximum after any rebuild so numbering resumes after the rows already stored.
    if (table!=null) index.set(TextUtility.textToInteger(rdb.max(CT_index,table)));

    // Writers start only after the table exists, so no queued insert can run before creation.
    if (table!=null) for (int i=0;i<threads;i++) {
      RdbRegister register=new RdbRegister(config);
      rdbRegisters.add(register);
      register.start();
    }
  }
  
  /**
   * Builds a unique index on the sequence column, then one per column marked for indexing; the
   * indexCreated guard makes repeat calls no-ops until open rebuilds the table.
   */
  void makeindex() throws UTLFException,SQLException {
    if (table==null) return;
    if (indexCreated) return;
    rdb.createIndex(table,CT_index,true);
    if (opRdbColumns!=null) {
      for (OpRdbColumn c : opRdbColumns) {
        if (c.makeIndex()) rdb.createIndex(table,new PgRDB.Column(c.getSQLName(),c.getSQLType()),c.isUnique());
      }
    }
    else {
      for (UDict columnDict : columns) {
        if (columnDict.getBoolean("index", false)) {
          final String cn=columnDict.getNodeObject("name").getText();
          rdb.createIndex(table,new PgRDB.Column(cn),false);
        }
      }
    }
    indexCreated=true;
  }

  void close(boolean makeIdx) throws UTLFException, SQLException {
    terminate=true;
    // Joins a copy of the list and retries join after each interrupt until the thread has ended,
    // so indexes are only built once writing is done.
    for (RdbRegister r : new ArrayList<RdbRegister>(rdbRegisters)) {
      while (r.isAlive()) {
        try { r.join(); } catch (InterruptedException e) {}
      }
    }
    try {
      if (table!=null&&makeIdx&&tableCreated) makeindex();
    }
    finally {
      // In finally so the cluster is shut down even when index creation throws.
      rdb.terminate();
    }
  }

  /**
   * Set by close; writers keep looping until it is set and the queue is empty.
   */
  private boolean terminate=false;

  /**
   * One record to write, with its sequence number and the record paths whose values pick the old
   * rows to delete before inserting.
   */
  class RdbJob {
    int myIndex;
    UDict dict;
    boolean delete;
    Set<UPath> deleteKeys=new HashSet<UPath>();

    RdbJob(int idx, UDict d) {
      myIndex=idx;
      dict=d;
      delete=false;
    }

    RdbJob(int idx, UDict d, boolean del, UPath k) {
      myIndex=idx;
      dict=d;
      delete=del;
      deleteKeys.add(k);
    }

    RdbJob(int idx, UDict d, boolean del, List<UPath> k) {
      myIndex=idx;
      dict=d;
      delete=del;
      if (k!=null) deleteKeys.addAll(k);
    }

    /**
     * Adds one equality term per column whose source path is among deleteKeys, using the record's
     * value or the column default; returns null for a plain insert, but an empty condition when no
     * column matches any key.
     */
    PgRDB.Condition createDeleteCondition(Config cfg) {
      if (delete&&!deleteKeys.isEmpty()) {
        PgRDB.Condition condition=new PgRDB.Condition();
        if (opRdbColumns!=null) {
          for (OpRdbColumn c : opRdbColumns) {
            if (!deleteKeys.contains(c.getColumn().getPath())) continue;
            String v=dict.getText(c.getColumn().getPath(), c.getDefaultValue());
            condition.append(new PgRDB.Column(c.getSQLName(),c.getSQLType()).eq(v));
          }
        }
        else {
          for (UDict c : columns) {
            // The column's "value" text is parsed into the path read from the record.
            final UPath path=cfg.parsePath(c.getText("value", ""));
            if (!deleteKeys.contains(path)) continue;
            String v=dict.getText(path,c.getText("default-value", ""));
            condition.append(new PgRDB.Column(c.getText("name", ""), c.getText("type", "text")).eq(v));
          }
        }
        return condition;
      }
      return null;
    }

    /**
     * Produces the sequence value first, then one value per column, converting text to
     * pronunciation order where the column asks for it.
     */
    List<PgRDB.Value> createInsertValue(Config cfg) {
      List<PgRDB.Value> cvs=new ArrayList<PgRDB.Value>();
      cvs.add(CT_index.createValue(""+myIndex));
      if (opRdbColumns!=null) {
        for (OpRdbColumn c : opRdbColumns) {
          String v=dict.getText(c.getColumn().getPath(), c.getDefaultValue());
          if (c.isPronounce()) v=TextUtility.textToPronounceOrder(v);
          cvs.add(new PgRDB.Column(c.getSQLName(),c.getSQLType()).createValue(v));
        }
      }
      else {
        for (UDict c : columns) {
          final UPath path=cfg.parsePath(c.getText("value", ""));
          String v=dict.getText(path,c.getText("default-value", ""));
          try {
            if (c.getBoolean("pronounce", false)) v=TextUtility.textToPronounceOrder(v);
          }
          catch (UTLFException ex) {
            // A failing "pronounce" lookup is printed and the unconverted value is kept.
            System.err.println(ex);
          }
          cvs.add(new PgRDB.Column(c.getText("name", ""), c.getText("type", "text")).createValue(v));
        }
      }
      return cvs;
    }
  }

  /**
   * Fair queue of 8192 jobs; put in regist blocks while it is full, which throttles producers to
   * the writers' pace.
   */
  private BlockingQueue<RdbJob> regist_queue=new ArrayBlockingQueue<RdbJob>(8 * 1024, true);
  private int max_queue_length=8 * 1024;
  
  /**
   * Writer thread that gathers jobs into batches and sends each batch with one
   * multipleDeleteAndInsert call.
   */
  class RdbRegister extends Thread {
    Config config;

    RdbRegister(Config con) {
      config = con;
    }

    @Override
    public void run() {
      ArrayList<PgRDB.DeleteInsert> l_delins=new ArrayList<PgRDB.DeleteInsert>();
      // Continues after terminate is set until the queue is empty, so jobs queued before close are
      // still written.
      while (!terminate||!regist_queue.isEmpty()) {
        RdbJob job=null;
        // The one-second timeout lets an idle writer recheck terminate.
        try { job=regist_queue.poll(1000, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
        if (job!=null) {
          final PgRDB.Condition deleteConditions=job.createDeleteCondition(config);
          final List<PgRDB.Value> cvs=job.createInsertValue(config);
          if (deleteConditions!=null) l_delins.add(new PgRDB.DeleteInsert(new PgRDB.Where(deleteConditions),cvs));
          else l_delins.add(new PgRDB.DeleteInsert(null,cvs));
        }
        // flush the batch when the queue is drained or the batch is full
        if ((regist_queue.isEmpty() || l_delins.size() >= 256) && l_delins.size() > 0) {
          // A failed batch is printed and then dropped by clear.
          try { rdb.multipleDeleteAndInsert(table,l_delins); } catch (SQLException ex) { System.err.println(ex); }
          l_delins.clear();
        }
      }
      // Writes any batch still held when the loop ends.
      if (l_delins.size() > 0) {
        try { rdb.multipleDeleteAndInsert(table,l_delins); } catch (SQLException ex) { System.err.println(ex); }
      }
    }
  }

  /**
   * The number is taken before queuing, and put is retried after every interrupt, so the record is
   * never dropped.
   */
  void regist(UDict dict) {
    final RdbJob rj=new RdbJob(index.incrementAndGet(),dict);
    for (;;) {
      try {
        regist_queue.put(rj);
        break;
      }
      catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Same as regist(UDict), with one path whose value selects old rows to delete.
   */
  void regist(UDict dict, boolean del, UPath delKey) {
    final RdbJob rj=new RdbJob(index.incrementAndGet(),dict,del,delKey);
    for (;;) {
      try {
        regist_queue.put(rj);
        break;
      }
      catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Same with several delete paths; a null list gives no keys and so a plain insert.
   */
  void regist(UDict dict, boolean del, List<UPath> delKeys) {
    final RdbJob rj=new RdbJob(index.incrementAndGet(),dict,del,delKeys);
    for (;;) {
      try {
        regist_queue.put(rj);
        break;
      }
      catch (InterruptedException ex) {
      }
    }
  }

}
