// Replacement for the absent jp.ac.tokushima_u library: settings, organizations, promotion tallies
// and head-count spreadsheets of the personnel simulator. Written from its callers.
package jp.ac.tokushima_u.db.ppsim;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

public class PPSimBase {
  final EDB edb;
  // -conf: CSV with a header row naming the columns 所属, クラスタ, フォルダ; '#' starts a comment.
  public File confFile = null;
  public PPSimulator.PromoteMode promoteMode = PPSimulator.PromoteMode.PromoteNothing;
  public String target_affiliation1 = null;
  public String target_cluster = null;
  static final int RetirementAge = 65;
  public final PPSimCommon.Promotion promotion21 = new PPSimCommon.Promotion(2, 1);
  public final PPSimCommon.Promotion promotion32 = new PPSimCommon.Promotion(3, 2);
  public final PPSimCommon.Promotion promotion43 = new PPSimCommon.Promotion(4, 3);
  final List<PPSimOrganization> l_organizations = new ArrayList<>();

  public PPSimBase(EDB edb) { this.edb = edb; }

  // Takes the simulator's own options and returns the remaining arguments.
  public List<String> parseArguments(List<String> args) {
    List<String> rest = new ArrayList<>();
    for(int i = 0; i < args.size(); ++i){
      String a = args.get(i);
      boolean hasValue = i + 1 < args.size();
      if("-conf".equals(a) && hasValue){ confFile = new File(args.get(++i)); }
      else if("-affiliation1".equals(a) && hasValue){ target_affiliation1 = args.get(++i); }
      else if("-cluster".equals(a) && hasValue){ target_cluster = args.get(++i); }
      else if("-promote".equals(a) && hasValue){
        String m = args.get(++i);
        try { promoteMode = PPSimulator.PromoteMode.valueOf(m); }
        catch(IllegalArgumentException ex){ System.err.println("ERROR: Unknown promote mode: " + m); }
      }
      else{ rest.add(a); }
    }
    return rest;
  }

  public void loadConfig(File file) throws IOException {
    CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true)
        .setCommentMarker('#').setIgnoreEmptyLines(true).setTrim(true).setAllowMissingColumnNames(true).get();
    l_organizations.clear();
    try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        CSVParser parser = CSVParser.parse(reader, format)){
      for(CSVRecord rec : parser){
        l_organizations.add(new PPSimOrganization(field(rec, "所属"), field(rec, "クラスタ"), field(rec, "フォルダ")));
      }
    }
  }

  private static String field(CSVRecord rec, String name) {
    return rec.isMapped(name) && rec.isSet(name) ? rec.get(name) : null;
  }

  public List<PPSimOrganization> getOrganizations() {
    return Collections.unmodifiableList(l_organizations);
  }

  public PPSimPerson createPerson(UTLFId id) { return new PPSimPerson(id); }

  // Retirement falls on the 31st of March that ends the fiscal year in which retirementAge is reached.
  LocalDate retirementDateOf(LocalDate birthdate) {
    if(birthdate == null) return null;
    LocalDate reach = birthdate.plusYears(RetirementAge);
    int year = reach.getMonthValue() >= 4 ? reach.getYear() + 1 : reach.getYear();
    return LocalDate.of(year, 3, 31);
  }

  PPSimCommon.Promotion promotionFrom(int rank) {
    switch(rank){
    case 2: return promotion21;
    case 3: return promotion32;
    case 4: return promotion43;
    default: throw new IllegalArgumentException("No promotion from rank " + rank);
    }
  }

  // Queues on saverMgr the spreadsheet at dst (.xlsx): head-counts per rank on each date, and one row per person
  // holding a counted post in the filtered organization on any of the dates.
  public void createPPSimBase(File dst, Map<UTLFId, PPSimPerson> m_persons, Collection<UDate> s_dates,
                              PPSimCommon.PPSimOrganizationFilter filter, USS.SaverMgr saverMgr) {
    List<LocalDate> dates = new ArrayList<>();
    for(UDate ud : new TreeSet<>(s_dates)){
      LocalDate d = PPSimCommon.toDate(ud);
      if(d != null) dates.add(d);
    }
    EdbDoc.Container countHead = EdbDoc.createTableHead();
    EdbDoc.Container row = EdbDoc.createTableRow().add(EdbDoc.createCell("年月日"));
    for(int r = 1; r <= 4; ++r) row.add(EdbDoc.createCell(PPSimCommon.RankTitles[r]));
    countHead.add(row.add(EdbDoc.createCell("計")));

    EdbDoc.Container personHead = EdbDoc.createTableHead();
    row = EdbDoc.createTableRow().add(EdbDoc.createCell("個人番号"), EdbDoc.createCell("氏名"), EdbDoc.createCell("定年退職日"));
    for(LocalDate d : dates) row.add(EdbDoc.createCell(d.toString()));
    personHead.add(row);

    int[][] counts = new int[dates.size()][5];
    EdbDoc.Container personBody = EdbDoc.createTableBody();
    for(PPSimPerson person : m_persons.values()){
      EdbDoc.Container prow = EdbDoc.createTableRow().add(
        EdbDoc.createCell(nz(person.pin)), EdbDoc.createCell(nz(person.name)),
        EdbDoc.createCell(nz(PPSimCommon.toText(person.retirementDate))));
      boolean counted = false;
      for(int i = 0; i < dates.size(); ++i){
        int r = person.rankAt(dates.get(i), filter);
        if(r > 0){
          counts[i][r]++;
          counted = true;
          prow.add(EdbDoc.createCell(PPSimCommon.RankTitles[r]));
        }
        else{ prow.add(EdbDoc.BlankCell); }
      }
      if(counted) personBody.add(prow);
    }
    EdbDoc.Container countBody = EdbDoc.createTableBody();
    for(int i = 0; i < dates.size(); ++i){
      row = EdbDoc.createTableRow().add(EdbDoc.createCell(dates.get(i).toString()));
      int total = 0;
      for(int r = 1; r <= 4; ++r){
        row.add(EdbDoc.createCell(new EdbDoc.IntegerText(counts[i][r])));
        total += counts[i][r];
      }
      countBody.add(row.add(EdbDoc.createCell(new EdbDoc.IntegerText(total))));
    }

    EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
    ep.printStart("PPSim " + filter.describe());
    ep.print(EdbDoc.createTable("人数").add(countHead, countBody));
    ep.print(EdbDoc.createTable("教員").add(personHead, personBody));
    ep.printEnd();
    // 64: XLSX. The save runs on saverMgr's workers; the caller waits for them.
    ((EdbDocUSS)ep.getDoc().getEngine()).getUSS().saveSpreadSheets(dst, 64, saverMgr);
  }

  private static String nz(String s) { return s == null ? "" : s; }
}
