/*
 * Runs four batch operations over personnel data, and they share one resolver field. Two of them
 * read a list of references and resolve each one on a worker started through Config. Each worker
 * turns the person's book into a PPSimPerson and keeps one dictionary for each person who has
 * histories; one op saves these as a UTLF dictionary and the other as an XLSX history table. The
 * other two load such a dictionary back into persons, may run PPSimulator for each organization,
 * and hand everything to PPSimBase.createPPSimBase with a set of sample dates. Each op first lets
 * PPSimBase parse its argument list and load the config file it names, if any.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.ppsim.PPSimBase;
import jp.ac.tokushima_u.db.ppsim.PPSimCommon;
import jp.ac.tokushima_u.db.ppsim.PPSimOrganization;
import jp.ac.tokushima_u.db.ppsim.PPSimPerson;
import jp.ac.tokushima_u.db.ppsim.PPSimulator;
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
import jp.ac.tokushima_u.edb.EdbPrint;

public class PPSim {
	/**
	 * Set at the start of the two list-reading ops and read by their worker lambdas through this,
	 * so it must be assigned before any worker starts; each of those ops replaces it.
	 */
	UTLFResolver resolver = null;

	void opCreatePPSimBase(Config config, String src, String dst, List<String> args) throws UTLFException, IOException {
		PPSimBase ppsimbase = new PPSimBase(UTLFOperate.edb);
		UTLF utlf = new UTLF(new File(src));

		args = ppsimbase.parseArguments(args);
		if(ppsimbase.confFile != null){ ppsimbase.loadConfig(ppsimbase.confFile); }

		// Assigned before the loop because each worker reads this.resolver when it runs, not when
		// the lambda is created.
		this.resolver = config.makeUTLFResolverLR(config, 0);
		
		List<UReference> list = utlf.getObjectList(UReference.class);

		// The progress total is the number of references in src.
		TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
		tprog.begin();
		
		// Workers add entries concurrently, hence the synchronized wrapper. Keys are built from
		// each person's PID, so if two references give equal keys, the last put wins.
		Map<UReference, UDict> m_personDicts = Collections.synchronizedMap(new HashMap<>());
		
		for(UReference ur : list){
			// Each reference becomes its own task, started with ur.toUTLFId() as its argument. A
			// failure affects only this person: a missing UTLF is logged, a book without a PID is
			// skipped silently, a person without histories is left out, and UTLF or IO errors are
			// printed and swallowed.
			config.startWorker((mgr, pid) -> {
				try {
					// この人の人事履歴・発令等をチェック
					UTLF personUtlf = resolver.resolve(pid, 1);
					if(personUtlf == null){ System.err.println("Cannot get UTLF: " + pid); return; }
					
					PersonnelBook book = PersonnelBook.idHandler.createUTLFHandler(personUtlf, null);
					Logistics.Id personId = book.getPID();
					if(personId == null){ return; }
					
					PPSimPerson person = ppsimbase.createPerson(personId);
					person.retrieveFromPersonnelBook(ppsimbase, book);
					if(person.hasHistories()){
						m_personDicts.put(new UReference(personId), person.makeDict(true));
					}
				}
				catch(UTLFException | IOException ex){ System.err.println(ex); }
				
			}, config, ur.toUTLFId());

			// Counts tasks started, not finished, so the bar can reach the total while workers are
			// still running.
			tprog.incrementAndGet();
		}
		
		// Must come before m_personDicts is read, because the workers are what fill it.
		config.waitForWorkers();
		tprog.end();
		
		ppsimbase.promotion43.print(System.err);
		ppsimbase.promotion32.print(System.err);
		ppsimbase.promotion21.print(System.err);
		
		UDict dstDict = new UDict();

		int persons = 0;
		// Iterates a HashMap, so persons in the saved dictionary are in no sorted order; each key
		// is the reference text of a PID.
		for(Map.Entry<UReference, UDict> entry : m_personDicts.entrySet()){
			dstDict.putObject(entry.getKey().getText(), entry.getValue());
			++persons;
		}
		System.err.println("Number of Personnnels = " + persons);
		
		UTLF outUtlf = new UTLF();
		outUtlf.setDateNow();
		outUtlf.setTitle("PPSim Base");
		outUtlf.setContentDict(dstDict);

		// Saving to a .tmp file and then moving it means a failed save leaves any existing dst
		// untouched; dst is replaced only once the whole file is written.
		File tempfile = new File(dst + ".tmp");
		outUtlf.save(tempfile);
		Files.move(tempfile.toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Gathers persons exactly as opCreatePPSimBase does, then writes an XLSX sheet with one row
	 * per valid employment-history entry instead of a UTLF file.
	 */
	void opCreatePPSimHistory(Config config, String src, String dst, List<String> args) throws UTLFException, IOException {
		PPSimBase ppsimbase = new PPSimBase(UTLFOperate.edb);
		UTLF utlf = new UTLF(new File(src));

		args = ppsimbase.parseArguments(args);
		if(ppsimbase.confFile != null){ ppsimbase.loadConfig(ppsimbase.confFile); }

		this.resolver = config.makeUTLFResolverLR(config, 0);

		List<UReference> list = utlf.getObjectList(UReference.class);

		TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
		tprog.begin();

		Map<UReference, UDict> m_personDicts = Collections.synchronizedMap(new HashMap<>());
		
		for(UReference ur : list){
			config.startWorker((mgr, pid) -> {
				try {
					// この人の人事履歴・発令等をチェック
					UTLF personUtlf = resolver.resolve(pid, 1);
					if(personUtlf == null){ System.err.println("Cannot get UTLF: " + pid); return; }
					
					PersonnelBook book = PersonnelBook.idHandler.createUTLFHandler(personUtlf, null);
					Logistics.Id personId = book.getPID();
					if(personId == null){ return; }
					
					PPSimPerson person = ppsimbase.createPerson(personId);
					person.retrieveFromPersonnelBook(ppsimbase, book);
					if(person.hasHistories()){
						m_personDicts.put(new UReference(personId), person.makeDict(true));
					}
				}
				catch(UTLFException | IOException ex){ System.err.println(ex); }
				
			}, config, ur.toUTLFId());

			tprog.incrementAndGet();
		}

		config.waitForWorkers();
		tprog.end();

		EdbDoc.Container head = EdbDoc.createTableHead();
		EdbDoc.Container row = EdbDoc.createTableRow();
		// Ten header columns; each body row below must also add exactly ten cells to line up.
		for(String cn : new String[] {"個人番号","氏名","定年退職日","状態","職名","職種","開始","終了","退職等","退職等後"}){
			row.add(EdbDoc.createCell(cn));
		}
		head.add(row);
		
		EdbDoc.Container body = EdbDoc.createTableBody();

		int persons = 0;
		// A person whose 在職歴 list has no entry with a valid 任免区分 adds no rows but is still counted
		// in persons.
		for(Map.Entry<UReference, UDict> entry : m_personDicts.entrySet()){
			UDict dict = entry.getValue();
			
			// Holds the three person columns; each history entry copies it with duplicate(), so
			// these cells repeat on every row for that person.
			EdbDoc.Container personRow = EdbDoc.createTableRow();
			personRow.add(EdbDoc.createCell(dict.getText(new UPath("個人番号"), "")));
			personRow.add(EdbDoc.createCell(dict.getText(new UPath("氏名"), "")));
			personRow.add(EdbDoc.createCell(dict.getText(new UPath("定年退職日"), "")));
			
			for(UDict hist : dict.getObjectList(UDict.class, new UPath("在職歴"))){
				String appDis = hist.getText(new UPath("任免区分"), null);
				if(!TextUtility.textIsValid(appDis)){ continue; }
					
				// Folds the source categories into a few labels: for example 休職者(研究), 休職者(病気) and
				// 休職者(その他) all become 休職, while 俸給半減者 becomes 在職. Unknown values are logged and
				// written unchanged rather than dropped.
				switch(appDis){
				case "退職者":
					appDis = "退職";
					break;
				case "-":
					appDis = "(不明)";
					break;
				case "一般在職者":
					appDis = "在職";
					break;
				case "育児休業者":
					appDis = "休職";
					break;
				case "代替採用者":
					appDis = "代替";
					break;
				case "休職者(研究)":
					appDis = "休職";
					break;
				case "休職者(病気)":
					appDis = "休職";
					break;
				case "休職者(その他)":
					appDis = "休職";
					break;
				case "俸給半減者":
					appDis = "在職";
					break;
				case "在籍出向者":
					appDis = "在職";
					break;
				case "再雇用(月給)":
					appDis = "在職";
					break;
				case "育児短時間勤務者":
					appDis = "在職";
					break;

				default:
					System.err.println("Unknown AppDis: " + appDis);
				}
		
				EdbDoc.Container histRow = personRow.duplicate();
				histRow.add(EdbDoc.createCell(appDis));
			
				// Retirement rows leave 職名 and 職種 blank and fill the two retirement columns; other
				// rows do the reverse, so either branch gives 3 + 1 + 6 = 10 cells.
				if("退職".equals(appDis)){
					histRow.add(EdbDoc.BlankCell);
					histRow.add(EdbDoc.BlankCell);
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("開始"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("終了"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("退職等"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("退職等後"), "")));
				}
				else{
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("職名"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("職種"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("開始"), "")));
					histRow.add(EdbDoc.createCell(hist.getText(new UPath("終了"), "")));
					histRow.add(EdbDoc.BlankCell);
					histRow.add(EdbDoc.BlankCell);
				}
				
				body.add(histRow);
			}
			++persons;
		}
		System.err.println("Number of Personnnels = " + persons);
		
		EdbDoc.Container table = EdbDoc.createTable("履歴").add(head, body);

		File tempfile = new File(dst + ".tmp");
		
		try(PrintStream ps = new PrintStream(new FileOutputStream(tempfile))){
			EDB edb = new EDB();
			EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
			
			ep.printStart("履歴");
			ep.print(table);
			ep.printEnd();
			// PrintStream swallows write errors, so checkError is the only way to notice them;
			// throwing here skips the move and keeps the old dst.
			if(ps.checkError()){ throw new IOException("Cannot write: " + tempfile); }
		}

		Files.move(tempfile.toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
}

	/**
	 * Reads a dictionary in the layout opCreatePPSimBase writes and produces spreadsheets for the
	 * whole scope and for each organization with a folder, without simulating.
	 */
	void opPPSimBaseToSpreadSheet(Config config, String src, String dst, List<String> args) throws UTLFException, IOException {
		PPSimBase ppsimbase = new PPSimBase(UTLFOperate.edb);

		args = ppsimbase.parseArguments(args);
		if(ppsimbase.confFile != null){ ppsimbase.loadConfig(ppsimbase.confFile); }
		
		// Sample dates are quarterly across the outer range plus monthly across an inner range.
		// The inner start is a whole number of quarters after the outer start, so shared dates
		// collapse in the TreeSet: 36 + 24 - 8 = 52 dates.
		TreeSet<UDate> s_dates = new TreeSet<>();

		UDate fromDate = new UDate("2019-04-01");
		UDate toDate = new UDate("2028-03-31");
		// compareTo <= 0 makes toDate inclusive, but the last date added is the last step that
		// does not pass it.
		for(UDate date = fromDate; date.compareTo(toDate) <= 0; date = date.plusMonths(3)){
			s_dates.add(date);
		}
		
		UDate fromMonthly = new UDate("2021-04-01");
		UDate toMonthly = new UDate("2023-03-31");
		for(UDate date = fromMonthly; date.compareTo(toMonthly) <= 0; date = date.plusMonths(1)){
			s_dates.add(date);
		}
		
		UTLF utlf = new UTLF(new File(src));
		
		// The TreeMap keeps persons ordered by UTLFId for every later pass.
		Map<UTLFId, PPSimPerson> m_persons = new TreeMap<>();
		
		// 教員データ領域の構築 m_persons
		UDict contentDict = utlf.getContentDict();
		if(contentDict != null){
			// Each key is a person id as text; entries whose value is not a UDict are skipped.
			for(String key : contentDict.getKeyList()){
				UDict dict = contentDict.getObject(UDict.class, key);
				if(dict == null){ continue; }
				
				EdbDoc.createTableRow();
				
				PPSimPerson person = ppsimbase.createPerson(new UTLFId(key));
				person.retrieveFromPPSimBase(ppsimbase, dict);
				m_persons.put(person.getID(), person);
			}
		}
		
		// 全学
		USS.SaverMgr ussSaverMgr = new USS.SaverMgr(8);
		// Whole-scope output goes under dst/全学, filtered by ppsimbase.target_affiliation1 and
		// target_cluster.
		ppsimbase.createPPSimBase(
			new File(dst, "全学"),
			m_persons, 
			s_dates, 
			new PPSimCommon.PPSimOrganizationFilter(ppsimbase.target_affiliation1, ppsimbase.target_cluster),
			ussSaverMgr);

		// 部局別
		for(PPSimOrganization org : ppsimbase.getOrganizations()){
			// Organizations without a folder name get no per-department output; the rest are
			// written under dst/部局別/ plus their folder.
			if(!TextUtility.textIsValid(org.getFolder())){ continue; }
			
			ppsimbase.createPPSimBase(
				new File(dst, "部局別/" + org.getFolder()),
				m_persons, 
				s_dates, 
				new PPSimCommon.PPSimOrganizationFilter(org),
				ussSaverMgr);
		}

		// All the createPPSimBase calls above share this one manager, so waiting here lets the
		// method return only after their work finishes.
		ussSaverMgr.waitForWorkers();
	}

	/**
	 * Loads persons the same way as opPPSimBaseToSpreadSheet, but may run PPSimulator before
	 * writing a single output set directly into dst.
	 */
	void opPPSimulate(Config config, String src, String dst, List<String> args) throws UTLFException, IOException {
		PPSimBase ppsimbase = new PPSimBase(UTLFOperate.edb);

		args = ppsimbase.parseArguments(args);
		if(ppsimbase.confFile != null){ ppsimbase.loadConfig(ppsimbase.confFile); }
		
		TreeSet<UDate> s_dates = new TreeSet<>();

		UDate fromDate = new UDate("2019-04-01");
		UDate toDate = new UDate("2028-03-31");
		for(UDate date = fromDate; date.compareTo(toDate) <= 0; date = date.plusMonths(3)){
			s_dates.add(date);
		}
		
		UDate fromMonthly = new UDate("2021-04-01");
		UDate toMonthly = new UDate("2023-03-31");
		for(UDate date = fromMonthly; date.compareTo(toMonthly) <= 0; date = date.plusMonths(1)){
			s_dates.add(date);
		}
		
		UTLF utlf = new UTLF(new File(src));
		
		Map<UTLFId, PPSimPerson> m_persons = new TreeMap<>();
		
		// 教員データ領域の構築 m_persons
		UDict contentDict = utlf.getContentDict();
		if(contentDict != null){
			for(String key : contentDict.getKeyList()){
				UDict dict = contentDict.getObject(UDict.class, key);
				if(dict == null){ continue; }
				
				EdbDoc.createTableRow();
				
				PPSimPerson person = ppsimbase.createPerson(new UTLFId(key));
				person.retrieveFromPPSimBase(ppsimbase, dict);
				m_persons.put(person.getID(), person);
			}
		}
		
		// 人事シミュレータ実行
		if(ppsimbase.promoteMode != PPSimulator.PromoteMode.PromoteNothing){
			// Skipped entirely when promoteMode is PromoteNothing. Each simulated organization
			// gets its own SimParams holding the sample dates, and its move counts are read back
			// from those params after execute.
			for(PPSimOrganization org : ppsimbase.getOrganizations()){
				// 部局指定のない行は無視
				if(!TextUtility.textIsValid(org.getFolder())){ continue; }
				
				// クラスタ指定がある行はシミュレーションしない
				if(org.hasCluster()){ continue; }
				
				// New params for each organization, so the counts printed below belong to this
				// organization only.
				PPSimulator.SimParams params = new PPSimulator.SimParams();
				params.s_dates.addAll(s_dates);
				(new PPSimulator(ppsimbase, org, m_persons)).execute(ppsimbase.promoteMode, params);
				
				// One line per rank, pairing moveInN with moveOutN for N from 1 to 4.
				System.err.println(org.getAffiliation1() + " " + org.getCluster() + " 教授　(転入: "  + params.moveIn1 + ", 転出: " + params.moveOut1 + ")");
				System.err.println(org.getAffiliation1() + " " + org.getCluster() + " 准教授(転入: "  + params.moveIn2 + ", 転出: " + params.moveOut2 + ")");
				System.err.println(org.getAffiliation1() + " " + org.getCluster() + " 講師　(転入: "  + params.moveIn3 + ", 転出: " + params.moveOut3 + ")");
				System.err.println(org.getAffiliation1() + " " + org.getCluster() + " 助教　(転入: "  + params.moveIn4 + ", 転出: " + params.moveOut4 + ")");
			}
		}
		
		// The simulator was given the same m_persons map that is passed to createPPSimBase here.
		USS.SaverMgr ussSaverMgr = new USS.SaverMgr(8);

		// create
		ppsimbase.createPPSimBase(
			new File(dst),
			m_persons, 
			s_dates, 
			new PPSimCommon.PPSimOrganizationFilter(ppsimbase.target_affiliation1, ppsimbase.target_cluster),
			ussSaverMgr
			);
		
		ussSaverMgr.waitForWorkers();
	}
}
