// Replacement for the absent jp.ac.tokushima_u library: an SQL builder and a pool of PostgreSQL
// connections over JDBC. Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * One database connection, opened on first use. A Cluster holds several of them and runs every
 * statement on one it borrows.
 */
public class PgRDB {
  private final String url;
  Connection connection;
  long lastUsed;

  public PgRDB(String db) {
    url=db;
  }

  /**
   * The URL's own parameters (user, password, ...) are kept. Parameters are sent untyped
   * (stringtype=unspecified), so the server gives a text value the type of the column it meets.
   */
  Connection connection() throws SQLException {
    if (connection==null||connection.isClosed()) {
      Properties props=new Properties();
      if (!url.contains("stringtype=")) props.setProperty("stringtype","unspecified");
      connection=DriverManager.getConnection(url,props);
    }
    lastUsed=System.currentTimeMillis();
    return connection;
  }

  void close() {
    if (connection!=null) {
      try { connection.close(); } catch (SQLException ex) {}
      connection=null;
    }
  }

  public static void printSQLError(PrintStream out, String where, SQLException ex) {
    out.println(where+": "+ex.getMessage()+" (SQLState "+ex.getSQLState()+")");
    for (SQLException next=ex.getNextException();next!=null;next=next.getNextException())
      out.println("  "+next.getMessage());
  }

  /**
   * Every cluster connects to the URL its caller names, unless the setting rdb.url (system
   * property) or RDB_URL (environment) names another one for the whole run.
   */
  public static <T extends PgRDB> Cluster<T> createCluster(Function<String,T> factory, String url, int connections, long idleMillis) {
    String override=System.getProperty("rdb.url",System.getenv("RDB_URL"));
    return new Cluster<T>(factory,override!=null&&!override.isEmpty()?override:url,connections,idleMillis);
  }

  // ---- the SQL pieces -------------------------------------------------------------------------

  /** SQL text with '?' placeholders and the values that fill them, in order. */
  static class Sql {
    final StringBuilder text=new StringBuilder();
    final List<Object> params=new ArrayList<Object>();

    Sql add(String s) { text.append(s); return this; }

    Sql param(Object v) { text.append('?'); params.add(v); return this; }

    PreparedStatement prepare(Connection c) throws SQLException {
      PreparedStatement ps=c.prepareStatement(text.toString());
      bind(ps);
      return ps;
    }

    void bind(PreparedStatement ps) throws SQLException {
      for (int i=0;i<params.size();i++) {
        Object v=params.get(i);
        if (v instanceof Value) v=((Value)v).bindable();
        if (v==null) ps.setNull(i+1,java.sql.Types.VARCHAR);
        else ps.setString(i+1,v.toString());
      }
    }
  }

  public static class Table {
    final String name;
    final String alias;

    public Table(String name) { this(name,null); }

    private Table(String name, String alias) {
      this.name=name;
      this.alias=alias;
    }

    /** The same table, known in a query by the short name a. */
    public Table as(String a) { return new Table(name,a); }

    String reference() { return alias!=null?alias:name; }

    String declaration() { return alias!=null?name+" AS "+alias:name; }
  }

  public static class Column {
    final Table table;
    final String name;
    final String type;

    public Column(String name) { this(null,name,"text"); }

    public Column(String name, String type) { this(null,name,type); }

    public Column(Table table, String name) { this(table,name,"text"); }

    public Column(Table table, String name, String type) {
      this.table=table;
      this.name=name;
      this.type=type!=null&&!type.isEmpty()?type:"text";
    }

    public String getName() { return name; }

    /** The name as a query refers to it: qualified by its table's alias or name when it has one. */
    String reference() { return table!=null?table.reference()+"."+name:name; }

    public Value createValue(String v) { return new Value(this,v); }

    public Value createValue(long v) { return new Value(this,Long.toString(v)); }

    public Value createValue(boolean v) { return new Value(this,Boolean.toString(v)); }

    public Condition eq(Object v) { return compare("=",v); }

    public Condition neq(Object v) { return compare("<>",v); }

    public Condition lt(Object v) { return compare("<",v); }

    public Condition leq(Object v) { return compare("<=",v); }

    public Condition gt(Object v) { return compare(">",v); }

    public Condition geq(Object v) { return compare(">=",v); }

    /** A POSIX regular expression match. */
    public Condition matches(String regex) { return compare("~",regex); }

    public Condition isTrue() { return new Condition(sql -> sql.add(reference()+" IS TRUE")); }

    public Condition in(Collection<?> vs) {
      final List<Object> l=new ArrayList<Object>(vs);
      return new Condition(sql -> {
        // An empty set holds nothing, so the condition is false.
        if (l.isEmpty()) { sql.add("FALSE"); return; }
        sql.add(reference()+" IN (");
        for (int i=0;i<l.size();i++) {
          if (i>0) sql.add(", ");
          sql.param(l.get(i)==null?null:l.get(i).toString());
        }
        sql.add(")");
      });
    }

    public Condition in(String... vs) { return in(Arrays.asList(vs)); }

    private Condition compare(final String op, final Object v) {
      if (v instanceof Column) return new Condition(sql -> sql.add(reference()+" "+op+" "+((Column)v).reference()));
      if (v==null) {
        if ("=".equals(op)) return new Condition(sql -> sql.add(reference()+" IS NULL"));
        if ("<>".equals(op)) return new Condition(sql -> sql.add(reference()+" IS NOT NULL"));
      }
      // Sent as text, the value takes the type of the column (a number compares with an integer or a text column alike).
      return new Condition(sql -> sql.add(reference()+" "+op+" ").param(v==null?null:v.toString()));
    }
  }

  /** A text for one column, on its way into a row. */
  public static class Value {
    final Column column;
    final String value;

    public Value(Column column, String value) {
      this.column=column;
      this.value=value;
    }

    /** An empty text fills a non-text column with NULL, as it has no other meaning there. */
    Object bindable() {
      if (value==null) return null;
      if (value.isEmpty()&&!isTextType(column.type)) return null;
      return value;
    }

    private static boolean isTextType(String t) {
      String s=t.toLowerCase();
      return s.equals("text")||s.startsWith("varchar")||s.startsWith("character")||s.startsWith("char");
    }
  }

  public enum Logic {
    AND, OR;
  }

  interface Part {
    void render(Sql sql);
  }

  /**
   * A boolean expression: a single test made by a Column, or a list of conditions joined by AND
   * (the default) or OR. An empty list is true.
   */
  public static class Condition {
    final Part leaf;
    final Logic logic;
    final List<Condition> members=new ArrayList<Condition>();
    boolean negated;

    Condition(Part p) {
      leaf=p;
      logic=Logic.AND;
    }

    public Condition(Condition... cs) { this(Logic.AND,cs); }

    public Condition(Logic l, Condition... cs) {
      leaf=null;
      logic=l!=null?l:Logic.AND;
      append(cs);
    }

    /** Adds conditions to this list; null ones are skipped. */
    public Condition append(Condition... cs) {
      if (leaf!=null) throw new IllegalStateException("a single test takes no members");
      for (Condition c : cs) if (c!=null) members.add(c);
      return this;
    }

    /** The opposite condition. This one is unchanged. */
    public Condition negate() {
      Condition c=duplicate();
      c.negated=!negated;
      return c;
    }

    Condition duplicate() {
      Condition c=leaf!=null?new Condition(leaf):new Condition(logic);
      for (Condition m : members) c.members.add(m.duplicate());
      c.negated=negated;
      return c;
    }

    boolean isEmpty() { return leaf==null&&members.isEmpty(); }

    void render(Sql sql) {
      if (negated) sql.add("NOT (");
      if (leaf!=null) leaf.render(sql);
      else if (members.isEmpty()) sql.add("TRUE");
      else {
        for (int i=0;i<members.size();i++) {
          if (i>0) sql.add(" "+logic+" ");
          sql.add("(");
          members.get(i).render(sql);
          sql.add(")");
        }
      }
      if (negated) sql.add(")");
    }
  }

  /** EXISTS (SELECT 1 FROM from WHERE where). */
  public static class Exists extends Condition {
    public Exists(From from, Where where) {
      super(sql -> {
        sql.add("EXISTS (SELECT 1 FROM ");
        from.render(sql);
        if (where!=null) where.render(sql);
        sql.add(")");
      });
    }
  }

  /** The pieces that may follow FROM in a select; they are written in SQL's order whatever order they come in. */
  public abstract static class Clause {
    abstract int rank();

    abstract void render(Sql sql);
  }

  public static class Where extends Clause {
    Condition condition;

    public Where(Condition... cs) { condition=new Condition(cs); }

    public Where(Logic l, Condition... cs) { condition=new Condition(l,cs); }

    public Where append(Condition... cs) {
      condition.append(cs);
      return this;
    }

    /** Puts c at position index of the top-level list (0 is first). */
    public Where insert(int index, Condition c) {
      condition.members.add(index,c);
      return this;
    }

    public Where duplicate() {
      Where w=new Where();
      w.condition=condition.duplicate();
      return w;
    }

    @Override
    int rank() { return 0; }

    @Override
    void render(Sql sql) {
      if (condition.isEmpty()) return;
      sql.add(" WHERE ");
      condition.render(sql);
    }
  }

  public static class GroupBy extends Clause {
    final List<Column> columns=new ArrayList<Column>();

    public GroupBy(Column... cs) { columns.addAll(Arrays.asList(cs)); }

    @Override
    int rank() { return 1; }

    @Override
    void render(Sql sql) {
      if (columns.isEmpty()) return;
      sql.add(" GROUP BY ");
      for (int i=0;i<columns.size();i++) sql.add((i>0?", ":"")+columns.get(i).reference());
    }
  }

  public static class OrderBy extends Clause {
    final List<Column> columns=new ArrayList<Column>();
    final List<Boolean> ascending=new ArrayList<Boolean>();

    public OrderBy(Column... cs) {
      for (Column c : cs) append(c,true);
    }

    public OrderBy append(Column c, boolean asc) {
      columns.add(c);
      ascending.add(asc);
      return this;
    }

    @Override
    int rank() { return 2; }

    @Override
    void render(Sql sql) {
      if (columns.isEmpty()) return;
      sql.add(" ORDER BY ");
      for (int i=0;i<columns.size();i++)
        sql.add((i>0?", ":"")+columns.get(i).reference()+(ascending.get(i)?"":" DESC"));
    }
  }

  /** The list of what a select returns. */
  public static class Fields {
    final List<String> expressions=new ArrayList<String>();

    public Fields(Column... cs) {
      for (Column c : cs) expressions.add(c.reference());
    }

    public Fields(String... names) { expressions.addAll(Arrays.asList(names)); }

    void render(Sql sql) { sql.add(String.join(", ",expressions)); }
  }

  public static class From {
    final List<Table> tables=new ArrayList<Table>();

    public From(Table... ts) { tables.addAll(Arrays.asList(ts)); }

    void render(Sql sql) {
      for (int i=0;i<tables.size();i++) sql.add((i>0?", ":"")+tables.get(i).declaration());
    }
  }

  /** One row to insert, after the rows that where matches are deleted (no delete when where is null). */
  public static class DeleteInsert {
    final Where where;
    final List<Value> values;

    public DeleteInsert(Where where, Collection<Value> values) {
      this.where=where;
      this.values=new ArrayList<Value>(values);
    }
  }

  static Sql insertSql(Table table, Collection<Value> values) {
    Sql sql=new Sql().add("INSERT INTO "+table.name+" (");
    int i=0;
    for (Value v : values) sql.add((i++>0?", ":"")+v.column.name);
    sql.add(") VALUES (");
    i=0;
    for (Value v : values) {
      if (i++>0) sql.add(", ");
      sql.param(v);
    }
    return sql.add(")");
  }

  static Sql deleteSql(Table table, Where where) {
    Sql sql=new Sql().add("DELETE FROM "+table.declaration());
    if (where!=null) where.render(sql);
    return sql;
  }

  static Sql selectSql(Fields fields, From from, Clause... clauses) {
    Sql sql=new Sql().add("SELECT ");
    fields.render(sql);
    sql.add(" FROM ");
    from.render(sql);
    List<Clause> l=new ArrayList<Clause>();
    if (clauses!=null) for (Clause c : clauses) if (c!=null) l.add(c);
    l.sort((a,b) -> a.rank()-b.rank());
    for (Clause c : l) c.render(sql);
    return sql;
  }

  // ---- statements on this connection -----------------------------------------------------------

  int update(Sql sql) throws SQLException {
    try (PreparedStatement ps=sql.prepare(connection())) {
      return ps.executeUpdate();
    }
  }

  void execute(String text) throws SQLException {
    try (Statement st=connection().createStatement()) {
      st.execute(text);
    }
  }

  List<List<String>> query(Sql sql) throws SQLException {
    List<List<String>> rows=new ArrayList<List<String>>();
    try (PreparedStatement ps=sql.prepare(connection()); ResultSet rs=ps.executeQuery()) {
      int n=rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<String> row=new ArrayList<String>(n);
        for (int i=1;i<=n;i++) row.add(rs.getString(i));
        rows.add(row);
      }
    }
    return rows;
  }

  interface Work<R> {
    R run(PgRDB db) throws SQLException;
  }

  /** Runs work in one transaction: all of it is kept, or none. */
  <R> R transaction(Work<R> work) throws SQLException {
    Connection c=connection();
    c.setAutoCommit(false);
    try {
      R r=work.run(this);
      c.commit();
      return r;
    }
    catch (SQLException|RuntimeException ex) {
      try { c.rollback(); } catch (SQLException ex2) {}
      throw ex;
    }
    finally {
      try { c.setAutoCommit(true); } catch (SQLException ex) {}
    }
  }

  // ---- the pool ---------------------------------------------------------------------------------

  /**
   * A pool of connections to one database. Each call borrows one member (waiting while all are
   * busy), runs its statements, and gives it back. A connection left idle longer than the given
   * time is closed, and reopened when next needed.
   */
  public static class Cluster<T extends PgRDB> {
    private final Function<String,T> factory;
    private final String url;
    private final int size;
    private final long idleMillis;
    private final Deque<T> free=new ArrayDeque<T>();
    private final List<T> members=new ArrayList<T>();
    private volatile boolean running=false;
    private Thread closer;

    Cluster(Function<String,T> factory, String url, int connections, long idleMillis) {
      this.factory=factory;
      this.url=url;
      this.size=Math.max(1,connections);
      this.idleMillis=idleMillis;
    }

    public synchronized void start() {
      if (running) return;
      for (int i=members.size();i<size;i++) {
        T db=factory.apply(url);
        members.add(db);
        free.add(db);
      }
      running=true;
      if (idleMillis>0) {
        closer=new Thread(this::closeIdle,"PgRDB.Cluster idle closer");
        closer.setDaemon(true);
        closer.start();
      }
    }

    private void closeIdle() {
      while (running) {
        try { Thread.sleep(Math.min(idleMillis,1000)); } catch (InterruptedException ex) { return; }
        synchronized (this) {
          long now=System.currentTimeMillis();
          for (T db : free) if (db.connection!=null&&now-db.lastUsed>idleMillis) db.close();
        }
      }
    }

    /** Waits for the statements in progress to end, then closes every connection. */
    public void terminate() {
      synchronized (this) {
        if (!running) return;
        running=false;
        notifyAll();
        while (free.size()<members.size()) {
          try { wait(); } catch (InterruptedException ex) { break; }
        }
        for (T db : members) db.close();
      }
      if (closer!=null) closer.interrupt();
    }

    private synchronized T acquire() throws SQLException {
      while (running&&free.isEmpty()) {
        try { wait(); } catch (InterruptedException ex) { throw new SQLException("interrupted while waiting for a connection"); }
      }
      if (!running) throw new SQLException("PgRDB.Cluster is not running: "+url);
      return free.pop();
    }

    private synchronized void release(T db) {
      free.push(db);
      notifyAll();
    }

    private <R> R with(Work<R> work) throws SQLException {
      T db=acquire();
      try {
        return work.run(db);
      }
      finally {
        release(db);
      }
    }

    private void execute(String text) throws SQLException {
      with(db -> { db.execute(text); return null; });
    }

    public void dropTable(Table table) throws SQLException {
      execute("DROP TABLE IF EXISTS "+table.name);
    }

    public void createTable(Table table, Column... columns) throws SQLException {
      createTable(table,Arrays.asList(columns));
    }

    public void createTable(Table table, List<Column> columns) throws SQLException {
      StringBuilder sb=new StringBuilder("CREATE TABLE "+table.name+" (");
      for (int i=0;i<columns.size();i++) sb.append(i>0?", ":"").append(columns.get(i).name).append(' ').append(columns.get(i).type);
      execute(sb.append(")").toString());
    }

    public void createIndex(Table table, Column column, boolean unique) throws SQLException {
      execute("CREATE "+(unique?"UNIQUE ":"")+"INDEX IF NOT EXISTS "+table.name+"_"+column.name+"_idx ON "+table.name+" ("+column.name+")");
    }

    public void vacuum() throws SQLException {
      execute("VACUUM ANALYZE");
    }

    public void insertInto(Table table, Collection<Value> values) throws SQLException {
      with(db -> db.update(insertSql(table,values)));
    }

    /** Inserts all rows in one transaction, batching the rows that name the same columns. */
    public void multipleInsertInto(Table table, Collection<? extends Collection<Value>> rows) throws SQLException {
      if (rows.isEmpty()) return;
      with(db -> db.transaction(d -> {
        Map<String,List<Sql>> byText=new LinkedHashMap<String,List<Sql>>();
        for (Collection<Value> row : rows) {
          Sql sql=insertSql(table,row);
          byText.computeIfAbsent(sql.text.toString(),k -> new ArrayList<Sql>()).add(sql);
        }
        for (Map.Entry<String,List<Sql>> e : byText.entrySet()) {
          try (PreparedStatement ps=d.connection().prepareStatement(e.getKey())) {
            for (Sql sql : e.getValue()) {
              sql.bind(ps);
              ps.addBatch();
            }
            ps.executeBatch();
          }
        }
        return null;
      }));
    }

    public int deleteFrom(Table table, Where where) throws SQLException {
      return with(db -> db.update(deleteSql(table,where)));
    }

    /** Deletes the rows where matches and inserts the new one, in one transaction. */
    public void deleteAndInsert(Table table, Where where, Value... values) throws SQLException {
      multipleDeleteAndInsert(table,Arrays.asList(new DeleteInsert(where,Arrays.asList(values))));
    }

    /**
     * Runs each delete (when it has a condition) and its insert in list order, all in one transaction that holds
     * the table's lock against other writers.
     */
    public void multipleDeleteAndInsert(Table table, List<DeleteInsert> list) throws SQLException {
      if (list.isEmpty()) return;
      with(db -> db.transaction(d -> {
        d.execute("LOCK TABLE "+table.name+" IN SHARE ROW EXCLUSIVE MODE");
        for (DeleteInsert di : list) {
          if (di.where!=null) d.update(deleteSql(table,di.where));
          d.update(insertSql(table,di.values));
        }
        return null;
      }));
    }

    /** The rows, each a list of the fields' texts in the order of fields (SQL NULL is null). */
    public List<List<String>> select(Fields fields, From from, Clause... clauses) throws SQLException {
      Sql sql=selectSql(fields,from,clauses);
      return with(db -> db.query(sql));
    }

    /** The first field of every row. */
    public List<String> select1(Fields fields, From from, Clause... clauses) throws SQLException {
      return firstFields(select(fields,from,clauses));
    }

    /** The rows of a query given as SQL text, as select(Fields, ...) returns them. */
    public List<List<String>> select(String query) throws SQLException {
      return with(db -> db.query(new Sql().add(query)));
    }

    public List<String> select1(String query) throws SQLException {
      return firstFields(select(query));
    }

    private static List<String> firstFields(List<List<String>> rows) {
      List<String> l=new ArrayList<String>(rows.size());
      for (List<String> row : rows) l.add(row.get(0));
      return l;
    }

    public int count(Table table) throws SQLException {
      return count(new From(table));
    }

    public int count(From from, Where... wheres) throws SQLException {
      List<String> l=select1(new Fields("count(*)"),from,wheres);
      return Integer.parseInt(l.get(0));
    }

    /** The largest value in the column, or null for an empty table. */
    public String max(Column column, Table table) throws SQLException {
      return select1(new Fields("max("+column.name+")"),new From(table)).get(0);
    }
  }
}
