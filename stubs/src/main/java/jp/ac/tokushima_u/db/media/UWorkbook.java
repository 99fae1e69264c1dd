// Replacement for the absent jp.ac.tokushima_u library: reads an .xlsx/.xls workbook through Apache POI into
// a USS (one named column per header cell). Written from its callers.
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import jp.ac.tokushima_u.db.utlf.content.UBoolean;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class UWorkbook {
  static {
    USS.quietPOILogging();
  }

  /**
   * Loads every sheet (or only the one named sheetName when it is not null). Row headerRow (0-based) holds
   * the column names, the rows below it the data; columns start at firstColumn. maxRows &gt; 0 limits the
   * data rows per sheet. Blank rows are skipped.
   */
  public static USS loadAsUSS(File file, int headerRow, int firstColumn, String sheetName, int maxRows) throws IOException {
    try(Workbook wb = WorkbookFactory.create(file, null, true)) {
      return toUSS(wb, headerRow, firstColumn, sheetName, maxRows);
    }
  }

  public static USS loadAsUSS(InputStream in, int headerRow, int firstColumn, String sheetName, int maxRows) throws IOException {
    try(Workbook wb = WorkbookFactory.create(in)) {
      return toUSS(wb, headerRow, firstColumn, sheetName, maxRows);
    }
  }

  private static USS toUSS(Workbook wb, int headerRow, int firstColumn, String sheetName, int maxRows) {
    USS uss = new USS();
    DataFormatter fmt = new DataFormatter();
    for(Sheet sheet: wb) {
      if(sheetName != null && !sheetName.equals(sheet.getSheetName())) continue;
      USS.USheet us = uss.createSheet(sheet.getSheetName());
      Row head = sheet.getRow(headerRow);
      if(head != null) {
        for(int c = firstColumn; c < head.getLastCellNum(); c++) {
          Cell cell = head.getCell(c);
          us.createColumn(cell != null ? fmt.formatCellValue(cell).trim() : "");
        }
      }
      int n = 0;
      for(int r = headerRow + 1; r <= sheet.getLastRowNum(); r++) {
        Row row = sheet.getRow(r);
        if(row == null || row.getLastCellNum() <= firstColumn) continue;
        List<UObject> values = new ArrayList<UObject>();
        boolean blank = true;
        for(int c = firstColumn; c < row.getLastCellNum(); c++) {
          UObject uo = toUObject(row.getCell(c));
          if(uo != null) blank = false;
          values.add(uo);
        }
        if(blank) continue;
        USS.URow ur = us.createRow();
        for(UObject uo: values) ur.addValue(uo);
        if(maxRows > 0 && ++n >= maxRows) break;
      }
    }
    return uss;
  }

  /** A cell as a UObject (a formula as its cached result); null for a blank cell. */
  private static UObject toUObject(Cell cell) {
    if(cell == null) return null;
    CellType type = cell.getCellType();
    if(type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
    switch(type) {
    case STRING:
      String s = cell.getStringCellValue();
      return s.isEmpty() ? null : new UString(s);
    case BOOLEAN:
      return UBoolean.create(cell.getBooleanCellValue());
    case NUMERIC:
      if(DateUtil.isCellDateFormatted(cell)) {
        LocalDateTime dt = cell.getLocalDateTimeCellValue();
        return new UDate(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth());
      }
      double v = cell.getNumericCellValue();
      if(v == Math.rint(v) && Math.abs(v) < 1e15) return new UInteger((long)v);
      return new UReal(v);
    case ERROR:
      return new UString(new DataFormatter().formatCellValue(cell));
    default:
      return null;
    }
  }
}
