// Replacement for the absent jp.ac.tokushima_u library: an in-memory spreadsheet (sheets of named columns
// and rows of UObjects) saved through Apache POI (.xlsx, .xls) and commons-csv. Written from its callers.
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import jp.ac.tokushima_u.db.utlf.content.UBoolean;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class USS {
  /** Output formats of saveSpreadSheets (bits; -1 = all): base+".xls", base+".CSV" (Shift_JIS), base+".csv" (UTF-8), base+".xlsx". */
  public static final int XLS = 0x01, CSV_SJIS = 0x02, CSV_UTF8 = 0x04, XLSX = 0x40;

  static {
    quietPOILogging();
  }

  /** POI logs through log4j-api; with no provider on the class path its simple logger (errors only) is used. */
  static void quietPOILogging() {
    if(System.getProperty("log4j2.loggerContextFactory") == null)
      System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
  }

  private final List<USheet> sheets = new ArrayList<USheet>();

  public synchronized USheet createSheet(String name) {
    USheet sheet = new USheet(name);
    sheets.add(sheet);
    return sheet;
  }

  public synchronized List<USheet> getSheetList() {
    return new ArrayList<USheet>(sheets);
  }

  /** Writes every format asked by formats (see XLS ...), or, when base ends with .xlsx/.xls/.csv, that file only. */
  public void saveSpreadSheets(File base, int formats) throws IOException {
    for(Saver saver: createSavers(base, formats)) {
      saver.run();
      if(saver.error != null) throw saver.error;
    }
  }

  /** Like saveSpreadSheets(base, formats), but each file is written by its own thread unless wait is true. */
  public List<Saver> saveSpreadSheets(File base, int formats, boolean wait) {
    List<Saver> savers = createSavers(base, formats);
    for(Saver saver: savers) {
      if(wait) saver.run();
      else saver.start();
    }
    return savers;
  }

  /** Like saveSpreadSheets(base, formats, false), but the files are written by mgr's workers. */
  public List<Saver> saveSpreadSheets(File base, int formats, SaverMgr mgr) {
    List<Saver> savers = createSavers(base, formats);
    for(Saver saver: savers) mgr.submit(saver);
    return savers;
  }

  /** Waits for the savers; failures are reported on stderr. */
  public static void waitForSpreadSheetSavers(List<Saver> savers) {
    if(savers == null) return;
    for(Saver saver: savers) {
      saver.waitFor();
      if(saver.error != null) System.err.println("USS: " + saver.file + ": " + saver.error);
    }
  }

  private List<Saver> createSavers(File base, int formats) {
    List<Saver> savers = new ArrayList<Saver>();
    String path = base.getPath();
    String lower = path.toLowerCase();
    for(int fmt: new int[]{XLSX, XLS}) {
      if(lower.endsWith(extension(fmt))) {
        savers.add(new Saver(this, base, fmt));
        return savers;
      }
    }
    if(lower.endsWith(".csv")) {
      savers.add(new Saver(this, base, path.endsWith(".CSV") ? CSV_SJIS : CSV_UTF8));
      return savers;
    }
    for(int fmt: new int[]{XLSX, XLS, CSV_SJIS, CSV_UTF8}) {
      if((formats & fmt) != 0) savers.add(new Saver(this, new File(path + extension(fmt)), fmt));
    }
    return savers;
  }

  private static String extension(int fmt) {
    switch(fmt) {
    case XLSX: return ".xlsx";
    case XLS: return ".xls";
    case CSV_SJIS: return ".CSV";
    default: return ".csv";
    }
  }

  //======================================
  // Sheets, columns, rows
  //======================================
  public static class USheet {
    private final String name;
    private final List<UColumn> columns = new ArrayList<UColumn>();
    private final Map<String, UColumn> m_columns = new HashMap<String, UColumn>();
    private final List<URow> rows = new ArrayList<URow>();

    public USheet(String name) {
      this.name = name != null ? name : "";
    }

    public String getName() { return name; }

    public synchronized UColumn createColumn(String cn) {
      UColumn col = new UColumn(cn, columns.size());
      columns.add(col);
      if(!m_columns.containsKey(col.name)) m_columns.put(col.name, col);
      return col;
    }

    public synchronized List<UColumn> getColumns() { return new ArrayList<UColumn>(columns); }

    /** The first column of that name, or null. */
    public synchronized UColumn getColumn(String cn) { return m_columns.get(cn); }

    public synchronized URow createRow() {
      URow row = new URow();
      rows.add(row);
      return row;
    }

    public synchronized List<URow> getRows() { return new ArrayList<URow>(rows); }

    public synchronized int getRowCount() { return rows.size(); }
  }

  public static class UColumn {
    private final String name;
    private final int index;

    UColumn(String name, int index) {
      this.name = name != null ? name : "";
      this.index = index;
    }

    public String getName() { return name; }
  }

  public static class URow {
    private final List<UObject> values = new ArrayList<UObject>();

    public synchronized URow addValue(UObject value) {
      values.add(value);
      return this;
    }

    /** The value in the column of that name: null when the sheet has no such column, an empty cell otherwise. */
    public synchronized UObject getValue(USheet sheet, String cn) {
      UColumn col = sheet.getColumn(cn);
      if(col == null) return null;
      UObject uo = col.index < values.size() ? values.get(col.index) : null;
      return uo != null ? uo : new UString("");
    }

    synchronized List<UObject> getValues() { return new ArrayList<UObject>(values); }
  }

  //======================================
  // Saving
  //======================================
  /** Writes one file of one format. */
  public static class Saver implements Runnable {
    private final USS uss;
    final File file;
    private final int format;
    private boolean done;
    IOException error;

    Saver(USS uss, File file, int format) {
      this.uss = uss;
      this.file = file;
      this.format = format;
    }

    void start() {
      new Thread(this, "USS.Saver " + file.getName()).start();
    }

    @Override
    public void run() {
      try {
        File dir = file.getAbsoluteFile().getParentFile();
        if(dir != null) dir.mkdirs();
        if(format == XLSX || format == XLS) {
          try(OutputStream out = new FileOutputStream(file)) {
            uss.writeWorkbook(out, format == XLS);
          }
        }
        else uss.writeCSV(file, format == CSV_SJIS ? Charset.forName("windows-31j") : StandardCharsets.UTF_8);
      } catch(IOException ex) {
        error = ex;
      } catch(RuntimeException ex) {
        error = new IOException(ex);
      } finally {
        synchronized(this) {
          done = true;
          notifyAll();
        }
      }
    }

    public synchronized void waitFor() {
      while(!done) {
        try { wait(); } catch(InterruptedException ex) { Thread.currentThread().interrupt(); return; }
      }
    }
  }

  /** A pool of n workers that run savers; waitForWorkers waits for all that were handed to it. */
  public static class SaverMgr {
    private final ExecutorService pool;
    private final List<Saver> savers = new ArrayList<Saver>();

    public SaverMgr(int n) {
      pool = Executors.newFixedThreadPool(Math.max(1, n), r -> {
        Thread th = new Thread(r, "USS.SaverMgr");
        th.setDaemon(true);
        return th;
      });
    }

    public synchronized void submit(Saver saver) {
      savers.add(saver);
      pool.execute(saver);
    }

    public void waitForWorkers() {
      List<Saver> list;
      synchronized(this) {
        list = new ArrayList<Saver>(savers);
        savers.clear();
      }
      waitForSpreadSheetSavers(list);
    }
  }

  private static final int MAX_TEXT = 32767;

  /** Writes the sheets to out as an .xls (xls) or .xlsx workbook; out stays open. */
  void writeWorkbook(OutputStream out, boolean xls) throws IOException {
    Workbook wb = xls ? new HSSFWorkbook() : new SXSSFWorkbook(200);
    try {
      Font bold = wb.createFont();
      bold.setBold(true);
      CellStyle st_head = wb.createCellStyle();
      st_head.setFont(bold);
      CellStyle st_wrap = wb.createCellStyle();
      st_wrap.setWrapText(true);
      CellStyle st_date = wb.createCellStyle();
      st_date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
      int maxRows = xls ? 65536 : 1048576, maxCols = xls ? 256 : 16384;
      Set<String> names = new HashSet<String>();
      for(USheet us: getSheetList()) {
        Sheet sheet = wb.createSheet(uniqueSheetName(us.getName(), names));
        Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
        int r = 0;
        List<UColumn> cols = us.getColumns();
        if(!cols.isEmpty()) {
          Row row = sheet.createRow(r++);
          for(UColumn col: cols) {
            if(col.index >= maxCols) break;
            Cell cell = row.createCell(col.index);
            cell.setCellValue(clip(col.name));
            cell.setCellStyle(st_head);
            widen(widths, col.index, col.name);
          }
        }
        List<URow> rows = us.getRows();
        if(r + rows.size() > maxRows)
          System.err.println("USS: sheet \"" + us.getName() + "\" cut at " + maxRows + " rows");
        for(URow ur: rows) {
          if(r >= maxRows) break;
          Row row = sheet.createRow(r++);
          List<UObject> values = ur.getValues();
          for(int c = 0; c < values.size() && c < maxCols; c++) {
            UObject uo = values.get(c);
            if(uo == null || uo instanceof UNull) continue;
            Cell cell = row.createCell(c);
            if(uo instanceof UInteger) cell.setCellValue((double)((UInteger)uo).getInteger());
            else if(uo instanceof UReal) cell.setCellValue(((UReal)uo).getReal());
            else if(uo instanceof UBoolean) cell.setCellValue(((UBoolean)uo).getBoolean());
            else {
              String text = uo.getText();
              if(text == null) text = "";
              java.time.LocalDate date = uo instanceof UDate ? toDate((UDate)uo) : null;
              if(date != null) {
                cell.setCellValue(date);
                cell.setCellStyle(st_date);
              } else {
                cell.setCellValue(clip(text));
                if(text.indexOf('\n') >= 0) cell.setCellStyle(st_wrap);
              }
              widen(widths, c, text);
              continue;
            }
            widen(widths, c, uo.getText());
          }
        }
        for(Map.Entry<Integer, Integer> e: widths.entrySet())
          sheet.setColumnWidth(e.getKey(), Math.min(Math.max(e.getValue(), 6), 60) * 256 + 512);
      }
      wb.write(out);
    } finally {
      if(wb instanceof SXSSFWorkbook) ((SXSSFWorkbook)wb).dispose();
      wb.close();
    }
  }

  private void writeCSV(File file, Charset cs) throws IOException {
    List<USheet> list = getSheetList();
    for(int i = 0; i < list.size(); i++) {
      // One sheet per CSV file: the first sheet in file, the others beside it named after the sheet.
      USheet us = list.get(i);
      File f = file;
      if(i > 0) {
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        f = new File(file.getParentFile(), n.substring(0, dot) + "-" + WorkbookUtil.createSafeSheetName(us.getName(), '_') + n.substring(dot));
      }
      try(Writer wr = new OutputStreamWriter(new FileOutputStream(f), cs);
          CSVPrinter csv = new CSVPrinter(wr, CSVFormat.EXCEL)) {
        List<UColumn> cols = us.getColumns();
        if(!cols.isEmpty()) {
          List<String> names = new ArrayList<String>();
          for(UColumn col: cols) names.add(col.name);
          csv.printRecord(names);
        }
        for(URow ur: us.getRows()) {
          List<String> cells = new ArrayList<String>();
          for(UObject uo: ur.getValues()) {
            String text = uo == null || uo instanceof UNull ? "" : uo.getText();
            cells.add(text != null ? text : "");
          }
          csv.printRecord(cells);
        }
      }
    }
  }

  private static String uniqueSheetName(String name, Set<String> used) {
    String base = WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? "Sheet" : name, '_');
    String n = base;
    for(int i = 2; used.contains(n.toLowerCase()); i++) {
      String suffix = "(" + i + ")";
      n = (base.length() + suffix.length() > 31 ? base.substring(0, 31 - suffix.length()) : base) + suffix;
    }
    used.add(n.toLowerCase());
    return n;
  }

  /** A date cell for a full date (partial dates, e.g. day 0 or 99, stay text). */
  private static java.time.LocalDate toDate(UDate d) {
    try {
      return java.time.LocalDate.of(d.year(), d.month(), d.day());
    } catch(java.time.DateTimeException ex) {
      return null;
    }
  }

  private static String clip(String text) {
    return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
  }

  private static void widen(Map<Integer, Integer> widths, int c, String text) {
    if(text == null) return;
    int w = 0, max = 0;
    for(int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if(ch == '\n') { w = 0; continue; }
      w += ch < 0x2000 ? 1 : 2;
      max = Math.max(max, w);
    }
    Integer old = widths.get(c);
    if(old == null || old < max) widths.put(c, max);
  }
}
