/*
 * Builds per-staff supplement files for evaluation sheets and then adds data taken from
 * spreadsheets to them. The op named in operate runs one of four passes. Each pass reads a UTLF
 * dictionary whose keys name target entries and starts one worker per key. The make pass resolves
 * each listed staff reference and writes "<id>.utlf" under the "supplement" directory. The fdsd,
 * committee and post passes first load workbooks into a map keyed by personnel number, then reopen
 * those same files and append matching entries. The make pass must therefore run before the
 * others.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.UWorkbook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;

/**
 * Dispatches by op name through operate and holds the workers and helpers each pass uses.
 */
public class EvalSheet implements Operator {

	/**
	 * Worker for the make pass: one instance per key of the input dictionary, holding that key's
	 * staff references.
	 */
	static class SupplementMaker {
		UTLFResolver resolver;
		String id;
		List<UReference> staffids;
		int year;
		File dstdir;
		SupplementMaker(UTLFResolver resolver, String id, List<UReference> staffids, int year, File dstdir) {
			this.resolver = resolver;
			this.id = id;
			this.staffids = staffids;
			this.year = year;
			this.dstdir = dstdir;
		}
		/**
		 * Merges the data of every staff reference into one fresh dictionary, so later references
		 * append to lists that earlier ones began. The result is saved as "<id>.utlf" in dstdir.
		 * On a UTLF or I/O error the exception is printed and no file is written.
		 */
		public void execute(Config config) {
			try {
				UDict ndict = new UDict();
				for (UReference o : staffids) {
					importEvalSheetSupplement(config.getRDBCluster(), resolver, ndict, o, year);
				}
				// output
				UTLF utlf = new UTLF();
				// The id serves both as the UTLF title and as the file name, which is how the
				// accumulator passes find this file again.
				utlf.setTitle(id);
				utlf.setDateNow();
				utlf.setContentDict(ndict);
				utlf.save(new File(dstdir, id + ".utlf"));
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
			}
		}
	}

	// SA の教員情報から評価シート補足データを作成
	private static void importEvalSheetSupplement(PgRDB.Cluster<RDB> cluster, UTLFResolver resolver, UDict dst, UReference r, int year) throws UTLFException {
		// staff
		UTLF utlf = null;
		// importEvalSheetSupplement copies a birthdate, filtered students and per-year lectures
		// from an SA staff entry into dst. Resolve failures are printed and the affected item is
		// skipped, so one bad reference never aborts the whole staff entry. The staff id is
		// rebuilt from the reference's local id in the SA staff book.
		try {
			utlf = resolver.resolve(new SAStaff.Book().createId(new SAStaff().getLocalId(r.toUTLFId())));
		} catch (IOException ex) {
			System.err.println(ex);
		}
		// With no staff entry there is nothing to copy, so dst is left unchanged for this
		// reference.
		if (utlf == null) {
			System.err.println("Not found : " + r.getText());
			return;
		}
		UDict dict = utlf.getContentDict();
		// 生年月日
		UObject birthdate = null;
		// The birthdate is taken from the personnel entry that "PID" points to, not from the staff
		// entry itself.
		UReference pid = dict.getNodeObject(UReference.class, "PID");
		if (pid != null) {
			try {
				UTLF putlf = resolver.resolve(pid.toUTLFId(), 1);
				if (putlf != null) {
					UDict pdict = putlf.getContentDict();
					if (pdict != null) {
						birthdate = pdict.getNodeObject(PersonnelBook.Path_Birthdate);
					}
				}
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
		// A missing birthdate is only reported and does not stop the other sections.
		if (birthdate != null) {
			dst.putNodeObject(PersonnelBook.Path_Birthdate, birthdate);
		} else {
			System.err.println("Birthdate is not found! : " + r);
		}
		// 指導学生
		UDate dateFrom = new UDate(year, 4, 0);
		// Academic-year window, for year Y from month 4 of Y to month 3 of Y+1. The day values 0
		// and 99 are the bounds the comparisons below use.
		UDate dateTo = new UDate(year+1, 3, 99);
		// Each student reference is resolved in the SA student book. Unresolvable entries, or
		// entries with no content, are skipped.
		for (UReference o : dict.getNodeObjectList(UReference.class, new UPath("指導学生"))) {
			UTLF student = null;
			try {
				student = resolver.resolve(new SA.StudentBook().createId(new SA.Student().getLocalId(o.toUTLFId())));
			} catch (IOException ex) {
				System.err.println(ex);
			}
			if (student == null) continue;
			UDict sdict = student.getContentDict();
			if (sdict == null) continue;
			// 年度チェック
			UDate date = sdict.getNodeObject(UDate.class, new UPath("入学","年月日"));
			// A student is dropped if enrolment falls after the window or departure falls before
			// it. A missing date does not exclude the student.
			if (date != null && date.compareTo(dateTo) > 0) continue;
			date = sdict.getNodeObject(UDate.class, new UPath("出学","年月日"));
			if (date != null && date.compareTo(dateFrom) < 0) continue;
			// 指導学生へ追加
			UDict ndict = new UDict();
			// Only these five paths are copied. Every value at a path is added, so multi-valued
			// fields keep all their entries.
			for (UPath p : new UPath[] { new UPath("氏名"), new UPath("研究題目"), new UPath("学位", "論文題目"), new UPath("所属", "学生等区分"), new UPath("所属", "FACULTY") }) {
				for (UObject uo : sdict.getNodeObjectList(UObject.class, p)) {
					ndict.addNodeObject(p, uo);
				}
			}
			// Each student becomes one more "指導学生" element in dst.
			dst.addObject("指導学生", ndict);
		}
		// 担当科目
		int l_base = dst.getObjectList(UDict.class, new UPath("担当科目(元)")).size();
		// The subjects set is filled but not read later in this method.
		Set<String> subjects = new HashSet<String>();
		// Only lectures listed under the year key, for example "担当科目"/"Y", are processed.
		for (UReference o : dict.getNodeObjectList(UReference.class, new UPath("担当科目", "" + year))) {
			UTLF lecture = null;
			try {
				lecture = resolver.resolve(new UTLFId(o.getText()));
			} catch (IOException ex) {
				System.err.println(ex);
			}
			if (lecture == null) continue;
			UDict ldict = lecture.getContentDict();
			// 代表科目
			UObject so = ldict.getNodeObject(new UPath("Subject"));
			// A lecture without a "Subject" reference cannot be named or given credits, so it is
			// skipped.
			if (so == null) continue;
			subjects.add(so.getText());
			UTLF subject = null;
			try {
				subject = resolver.resolve(new UTLFId(so.getText()));
			} catch (IOException ex) {
				System.err.println(ex);
			}
			if (subject == null) continue;
			// 集計
			int taker = -1;
			// taker stays at -1 unless a valid timetable code gives a count. That value means "not
			// counted", and then no "履修登録数" is written, which SubjectLecture later reads as 0.
			String timetable = ldict.getText("時間割コード", "");
			if (TextUtility.textIsValid(timetable)) {
				try {
					taker = SA.countTimetableTaker(cluster, new SA.Timetable().createId(timetable), year);
				} catch (SQLException ex) {
					System.err.println(ex);
				}
			}
			if (taker >= 0) {
				ldict.putNodeObject("履修登録数", new UInteger(taker));
			} else {
				System.err.println("Taker is not counted. : " + so.getText());
			}
			// 結合
			ldict.putObject("Subject", subject.getContentDict());
			// 追加
			dst.addNodeObject(new UPath("担当科目(元)"), ldict);
		}
		// 調整
		List<UDict> lecture_list = dst.getObjectList(UDict.class, new UPath("担当科目(元)"));
		// l_base was the list size before this reference's lectures were added. This view
		// therefore holds only lectures added by this call, not those of earlier staff references
		// merged into the same dst. Each added lecture dictionary has had its "Subject" reference
		// replaced by the resolved subject dictionary, which is where SubjectLecture reads name
		// and credits.
		lecture_list = lecture_list.subList(l_base, lecture_list.size());
		// The TreeSet orders lectures by SubjectLecture.compareTo. Two lectures that compare as 0
		// keep only the first one added.
		TreeSet<SubjectLecture> l_lectures = new TreeSet<SubjectLecture>();
		for (UDict ldict : lecture_list) {
			SubjectLecture sl = new SubjectLecture(ldict);
			// Lectures with no enrolment, no credits or no name are excluded, as are names
			// containing any of the three research keywords below.
			if (sl.takers <= 0 || sl.credits <= 0 || !TextUtility.textIsValid(sl.name)) continue;
			if (sl.name.indexOf("卒業研究") >= 0) continue;
			if (sl.name.indexOf("特別研究") >= 0) continue;
			if (sl.name.indexOf("特別演習") >= 0) continue;
			l_lectures.add(sl);
		}
		// Collapses duplicates. A lecture matching one already kept on name, term and credits has
		// its takers added to the kept one instead of being kept itself.
		TreeSet<SubjectLecture> l_lectures2 = new TreeSet<SubjectLecture>();
		for (SubjectLecture sl : l_lectures) {
			boolean match = false;
			for (SubjectLecture sl2 : l_lectures2) {
				if (sl.name.equals(sl2.name) && sl.term.equals(sl2.term) && sl.credits == sl2.credits) {
					// When the lecture has regular time slots it must share at least one slot with
					// the kept one. For example {"月:1:2"} against {"火:3:4"} does not match. A
					// lecture with no slots matches on name, term and credits alone.
					if (!sl.s_kbe.isEmpty()) {
						Set<String> s_kbe = new HashSet<String>(sl.s_kbe);
						s_kbe.retainAll(sl2.s_kbe);
						if (s_kbe.isEmpty()) {
							continue;
						}
					}
					match = true;
					sl2.takers += sl.takers;
					break;
				}
			}
			// Because the TreeSet is iterated in order, the kept one is the first in compareTo
			// order, which is the one with the latest start year.
			if (!match) l_lectures2.add(sl);
		}
		l_lectures = l_lectures2;
		for (SubjectLecture sl : l_lectures) {
			// adjust writes the summed takers back into the dictionary before it is appended to
			// "担当科目". The source list "担当科目(元)" keeps the per-lecture counts.
			sl.adjust();
			sl.print(System.err);
			dst.addNodeObject(new UPath("担当科目"), sl.ldict);
		}
	}

	/**
	 * Wraps one lecture dictionary with the fields used to filter, order and merge lectures.
	 * Values are read once in the constructor, and only takers changes afterwards.
	 */
	static class SubjectLecture implements Comparable<SubjectLecture> {
		UDict ldict;
		String lectureId;
		String name;
		int takers;
		double credits;
		int yBgn;
		int yEnd;
		String term;
		/**
		 * Holds "曜日:開始:終了" strings of regular slots. It decides whether two same-named lectures
		 * are the same class.
		 */
		Set<String> s_kbe = new HashSet<String>();
		/**
		 * Missing values fall back to "", 0 or the given defaults. This is why the filter in
		 * importEvalSheetSupplement tests for 0 and empty names.
		 */
		SubjectLecture(UDict dict) throws UTLFException {
			ldict = dict;
			lectureId = ldict.getText(new UPath("講義ID"), "");
			name = ldict.getText(new UPath("Subject","NAME"), "");
			yBgn = (int)ldict.getInteger(new UPath("Subject","YEAR_bgn"), 0);
			yEnd = (int)ldict.getInteger(new UPath("Subject","YEAR_end"), 9999);
			takers = (int)ldict.getInteger(new UPath("履修登録数"), 0);
			credits = ldict.getReal(new UPath("Subject","単位数"), 0);
			term = ldict.getText(new UPath("開講学期"), "");
			// Slots come from both "開講A" and "開講B", merged into one set, so a slot listed under
			// both counts once.
			for (String ab : new String[] { "開講A" , "開講B" }) {
				for (UDict tt : ldict.getObjectList(UDict.class, ab)) {
					String kind = tt.getText(new UPath("曜日"), "");
					String bgn = tt.getText(new UPath("開始"), "");
					String end = tt.getText(new UPath("終了"), "");
					// Entries whose kind is "集中" or "変則", and entries with kind, start and end all
					// blank, are not treated as regular slots.
					if (!"集中".equals(kind) && !"変則".equals(kind) && (TextUtility.textIsValid(kind) || TextUtility.textIsValid(bgn) || TextUtility.textIsValid(end))) {
						s_kbe.add(kind + ":" + bgn + ":" + end);
					}
					
				}
			}
		}
		/**
		 * Writes the possibly merged takers back to "履修登録数" in the wrapped dictionary.
		 */
		void adjust() {
			ldict.putNodeObject("履修登録数", new UInteger(takers));
		}
		/**
		 * Prints one stderr line: name, subject code, comma-joined slots, [credits] and (takers).
		 */
		void print(PrintStream out) {
			StringBuilder sb = new StringBuilder();
			for (String kbe : s_kbe) {
				if (TextUtility.textIsValid(sb)) sb.append(",");
				sb.append(kbe);
			}
			out.println(
				"Subject : " + name
				+ " : " + ldict.getText(new UPath("科目コード"), "")
				+ " : " + sb
				+ " : [" + credits + "]"
				+ " (" + takers + ") "
			);
		}
		/**
		 * Orders by name, then term, then yBgn and yEnd descending, then more slots first, then
		 * lecture id. For example yBgn 2 sorts before yBgn 1.
		 */
		@Override
		public int compareTo(SubjectLecture other) {
			int v = name.compareTo(other.name);
			if (v != 0) return v;
			v = term.compareTo(other.term);
			if (v != 0) return v;
			v = yBgn - other.yBgn;
			if (v != 0) return -v;
			v = yEnd - other.yEnd;
			if (v != 0) return -v;
			v = s_kbe.size() - other.s_kbe.size();
			if (v != 0) return -v;
			// The lecture id is the final tie-break, so distinct lectures with equal earlier keys
			// are only treated as equal if their ids also match.
			return lectureId.compareTo(other.lectureId);
		}
	}

	/**
	 * Runs the make pass. It reads the key dictionary from src and starts one SupplementMaker per
	 * key, with the year taken from the first argument when one is given.
	 */
	private static void opMake(Config config, Reader src, List<String> args, File dstdir) throws UTLFException, IOException {
		UTLFResolver resolver = config.makeRepositoryResolver(0);
		int year = 2009;
		if (args != null && args.size() > 0) {
			year = TextUtility.textToInteger(args.get(0));
		}
		System.err.println("opMake: Making for " + year);
		UTLF u = new UTLF(src);
		UDict dict = u.getContentDict();
		int n = 0;
		// Each key is a reference. Its id names the output file, and its value list is the staff
		// references merged into that file.
		for (String eid : dict.getKeySet()) {
			String id = LRep.referenceToID(new UReference(eid));
			n += 1;
			// Progress output: a dot for every 256th key, and the running count instead of a dot
			// every 1024th. For example 256, 512 and 768 print dots and 1024 prints "1024".
			if (n % 256 == 0) System.err.print((n % 1024 == 0) ? ("" + n) : ".");
			config.startWorker((new SupplementMaker(resolver, id, dict.getObjectList(UReference.class, eid), year, dstdir))::execute, config);
		}
		// Blocks until all started workers finish, so the method returns only after every file is
		// written.
		config.waitForWorkers();
		System.err.println();
	}
	
	/**
	 * Base of the workers for the fdsd, committee and post passes. Each one adds data to an
	 * existing supplement file, keyed by the person's personnel numbers.
	 */
	static abstract class SupplementAccumulator {
		UTLFResolver resolver;
		String id;
		File dstdir;
		SupplementAccumulator(UTLFResolver resolver, String id, File dstdir) {
			this.resolver = resolver;
			this.id = id;
			this.dstdir = dstdir;
		}
		/**
		 * Adds whatever the map holds for pid into dict. It returns true if the map has an entry
		 * for pid, which marks the file for saving.
		 */
		abstract boolean accumulateByPID(final UDict dict, final String pid);
		/**
		 * Loads "<id>.utlf" from dstdir, which is the name the make pass writes. It then runs
		 * accumulateByPID once for each personnel number on the person's EDB entry and saves only
		 * if some call reported a change.
		 */
		public void execute() {
			try {
				// An empty content dictionary is replaced by a new one, so accumulateByPID always
				// gets a non-null dict.
				File file = new File(dstdir, id + ".utlf");
				UTLF utlf = new UTLF(file);
				UDict supple_dict = utlf.getContentDict();
				if (supple_dict == null) {
					utlf.setContentDict(supple_dict = new UDict());
				}
				boolean changed = false;
				// 教員エントリ
				LRep.EDBHandler edbhandler = new LRep.EDBHandler(resolver, true);
				// The person is looked up through the EDB handler with the same id. A person can
				// carry several personnel numbers, and each is tried.
				UTLF person = edbhandler.retrieveUTLF(edbhandler.createId(id));
				UDict dict = person.getContentDict();
				// 個人番号で検索
				for (UString uo : dict.getNodeObjectList(UString.class, "@.personnelnumber")) {
					String pid = LRep.referenceToID(new UReference(uo.getText()));
					if (accumulateByPID(supple_dict, pid)) {
						changed = true;
					}
				}
				if (changed) {
					// 補足エントリ更新
					utlf.setContentDict(supple_dict);
					utlf.save(file);
				}
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
			}
		}
	}
	
	/**
	 * Appends one {"Name": work} dictionary under dstpath for each FD/SD work string recorded for
	 * the personnel number.
	 */
	static class SupplementFDSD extends SupplementAccumulator {
		Map<String,List<String>> pid2works;
		UPath dstpath;
		SupplementFDSD(UTLFResolver resolver, String id, Map<String,List<String>> pid2works, UPath dstpath, File dstdir) {
			super(resolver, id, dstdir);
			this.pid2works = pid2works;
			this.dstpath = dstpath;
		}
		/**
		 * The shared map is only read here. It is filled completely before any worker starts.
		 */
		@Override
		boolean accumulateByPID(final UDict dict, final String pid) {
			List<String> works = pid2works.get(pid);
			if (works == null) return false;
			for (String w : works) {
				UDict d = new UDict();
				d.addNodeObject("Name", new UString(w));
				dict.addObject(dstpath, d);
			}
			return true;
		}
	}
	
	/**
	 * The two maps record the first name seen for each personnel number and the first number seen
	 * for each name. They are shared across every file loaded in one run.
	 */
	private static HashMap<String,String> m_pid2name = new HashMap<String, String>();
	private static HashMap<String,String> m_name2pid = new HashMap<String, String>();
	
	/**
	 * Checks a personnel number from a spreadsheet and reports problems on stderr. It prints ERROR
	 * for a bad format and WARNING when a number or name conflicts with one seen earlier.
	 */
	private static void checkPersonnelNumber(String pid, File file, String sn, String pname) {
		// A number is flagged when it contains "E", has fewer than 8 characters or does not parse
		// as a long.
		if (pid.indexOf("E") >= 0 || pid.length() < 8 || !TextUtility.textIsLong(pid)) {
			System.err.println("ERROR:" + file + ":" + sn + ":" + pid);
		}
		// Name checks run only with a non-blank name. makePostMap passes "", so for it only the
		// format check applies.
		if (TextUtility.textIsValid(pname)) {
			if (m_pid2name.containsKey(pid)) {
				String name0 = m_pid2name.get(pid);
				if (!pname.equals(name0)) {
					System.err.println("WARNING:" + file + ":" + sn + ":" + pid + ":" + pname + "<>" + name0);
				}
			} else {
				m_pid2name.put(pid, pname);
			}
			if (m_name2pid.containsKey(pname)) {
				String pid0 = m_name2pid.get(pname);
				if (!pid.equals(pid0)) {
					System.err.println("WARNING:" + file + ":" + sn + ":" + pid + ":" + pname + "<>" + pid0);
				}
			} else {
				m_name2pid.put(pname, pid);
			}
		}
	}
	
	/**
	 * Identity and affiliation columns of the FD/SD sheets. Every other column is treated as a
	 * work item.
	 */
	private static Set<String> ignorePASheetColumns = new HashSet<String>(Arrays.asList(new String[] {
		"個人番号",
		"職名",
		"氏名",
		"漢字氏名",
		"旧氏名",
		"カナ氏名",
		"ヨミガナ",
		"所属",
		"係・講座名称",
		"係・講座",
		"現員区分",
		"職種名称",
		"分野・部門名称",
		"担当名称",
		"所属名称",
		"職名名称",
		"現職区分",
		"職位名称",
		"俸給表名称",
		"旧姓（漢字）1",
		"旧姓（カナ）1",
		"集積値"
	}));

	/**
	 * Adds the FD/SD work names of each person to map, keyed by personnel number and read from
	 * sheets whose name starts with "統合データ". The map accumulates across calls, one per source
	 * file.
	 */
	private static void makeFDSDMap(Map<String,List<String>> map, File file) throws IOException {
		USS uss = UWorkbook.loadAsUSS(file, 0, 0, null, 0);
		for (USS.USheet sheet : uss.getSheetList()) {
			String sn = sheet.getName();
			// Sheets with a blank or different name are ignored.
			if (!TextUtility.textIsValid(sn) || !sn.startsWith("統合データ")) continue;
			List<USS.UColumn> columns = sheet.getColumns();
			for (USS.URow row : sheet.getRows()) {
				// Rows without a personnel number cannot be linked to a person and are skipped.
				String pid = row.getValue(sheet, "個人番号").getText();
				if (!TextUtility.textIsValid(pid)) continue;
				for (USS.UColumn col : columns) {
					String cn = col.getName();
					if (ignorePASheetColumns.contains(cn)) continue;
					String value = row.getValue(sheet, cn).getText();
					// Any non-blank cell other than a single ideographic space counts as
					// participation. The column name, not the cell value, becomes the recorded
					// work.
					if (TextUtility.textIsValid(value) && !"　".equals(value)) {
						List<String> list = map.get(pid);
						if (list == null) {
							map.put(pid, list = new ArrayList<String>());
						}
						// Normalises the column name. For example "d/(2)-file.xlsx:s" becomes
						// "(2)-file.xlsx:s", then "file.xlsx:s", then "file:s", if textConversion
						// leaves it unchanged.
						int idx = cn.indexOf("/(");
						if (idx >= 0 && cn.length() > idx) {
							cn = cn.substring(idx + 1);
						}
						cn = TextUtility.textConversion(cn, false);
						// The cut at ")-" only happens when the converted name starts with "(".
						if (cn.startsWith("(")) {
							int idx1 = cn.indexOf(")-");
							if (idx1 >= 0) {
								cn = cn.substring(idx1  + 2);
							}
						}
						// The file extension and the literal ":XXXXX:" segment are each collapsed
						// to a single ":".
						cn = cn.replaceAll(Pattern.quote(".xls:"), Matcher.quoteReplacement(":"));
						cn = cn.replaceAll(Pattern.quote(".xlsx:"), Matcher.quoteReplacement(":"));
						cn = cn.replaceAll(Pattern.quote(":XXXXX:"), Matcher.quoteReplacement(":"));
						list.add(cn);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the fdsd pass: "-dstpath P" sets the path to append under, and other arguments are
	 * workbook files. It builds the whole map first and then starts one SupplementFDSD per key of
	 * src.
	 */
	private static void opFDSD(Config config, Reader src, List<String> args, File dstdir) throws UTLFException, IOException {
		UTLFResolver resolver = config.makeRepositoryResolver(0);
		ArrayList<String> srcs = new ArrayList<String>();
		String dstpath = null;
		// Arguments are consumed from args itself. Unknown options, and a trailing "-dstpath" with
		// no value, are reported and ignored.
		while (!args.isEmpty()) {
			String arg = args.remove(0);
			if (arg.startsWith("-")) {
				if ("-dstpath".equals(arg) && args.size() > 0) {
					dstpath = args.remove(0);
					continue;
				} else {
					System.err.println("opFDSD: ERROR : Unknown argment: " + arg);
					continue;
				}
			} else {
				srcs.add(arg);
			}
		}
		// At least one source and a non-blank dstpath are required. Without them nothing runs.
		if (srcs.size() == 0 || !TextUtility.textIsValid(dstpath)) {
			System.err.println("opFDSD: ERROR : Insufficient argments.");
			return;
		}
		// One map is filled from all sources before any worker starts, so the workers only ever
		// read it.
		HashMap<String, List<String>> map = new HashMap<String,List<String>>();
		for (String fn : srcs) {
			System.err.println("opFDSD: Importing " + fn + " to " + dstpath);
			makeFDSDMap(map, new File(fn));
		}
		UTLF u = new UTLF(src);
		UDict dict = u.getContentDict();
		int n = 0;
		for (String eid : dict.getKeySet()) {
			String id = LRep.referenceToID(new UReference(eid));
			n += 1;
			if (n % 256 == 0) System.err.print((n % 1024 == 0) ? ("" + n) : ".");
			// Every worker gets the same map and path. Each one edits only its own "<id>.utlf".
			config.startWorker((new SupplementFDSD(resolver, id, map, new UPath(dstpath), dstdir))::execute);
		}
		config.waitForWorkers();
		System.err.println();
	}

	/**
	 * Holds one committee file: its display name, the number of meeting sheets counted and the
	 * people found, in first-seen order.
	 */
	static class CommitteeInfo {
		String name = "";
		int count = 0;
		Map<String,CommitteePerson> map = new LinkedHashMap<String, CommitteePerson>();
	}

	/**
	 * Holds one person's record in one committee: identity text taken from the first non-blank
	 * cells, the role flags and the number of meetings attended.
	 */
	static class CommitteePerson {
		String name = "";
		String personname = "";
		String title = "";
		String affiliate = "";
		String affiliate2 = "";
		boolean chief = false;
		boolean subchief = false;
		int attends = 0;
		CommitteePerson(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Appends committee records for a personnel number. Chairs and vice-chairs go under "4-4" with
	 * their "Post" values, others with at least one attendance go under "4-5" with "Attends".
	 */
	static class SupplementCommittee extends SupplementAccumulator {
		Map<String,List<CommitteePerson>> pid2works;
		SupplementCommittee(UTLFResolver resolver, String id, Map<String,List<CommitteePerson>> pid2works, File dstdir) {
			super(resolver, id, dstdir);
			this.pid2works = pid2works;
		}
		@Override
		boolean accumulateByPID(final UDict dict, final String pid) {
			List<CommitteePerson> works = pid2works.get(pid);
			if (works == null) return false;
			for (CommitteePerson w : works) {
				UDict d = new UDict();
				d.addNodeObject("Name", new UString(w.name));
				// A person who is both chief and subchief gets both "Post" values in a single
				// entry.
				if (w.chief || w.subchief) {
					if (w.chief) {
						d.addNodeObject("Post", new UString("委員長"));
					}
					if (w.subchief) {
						d.addNodeObject("Post", new UString("副委員長"));
					}
					dict.addObject(new UPath("4-4"), d);
				} else {
					// A member with no role and no attendance adds nothing.
					if (w.attends > 0) {
						d.addNodeObject("Attends", new UInteger(w.attends));
						dict.addObject(new UPath("4-5"), d);
					}
				}
			}
			// It returns true whenever pid has records, even if none were added, so the file is
			// saved anyway.
			return true;
		}
	}

	/**
	 * Identity columns of the committee sheets. Every remaining column is read as a role or
	 * attendance flag.
	 */
	private static Set<String> ignoreEDBSheetColumns = new HashSet<String>(Arrays.asList(new String[] {
		"個人番号",
		"職名",
		"氏名",
		"ヨミガナ",
		"フリガナ",
		"旧氏名",
		"所属",
		"係・講座",
	}));
	
	/**
	 * Reads one committee workbook in which each sheet but the two named instruction sheets is one
	 * meeting. It collects per-person roles and attendance counts.
	 */
	private static CommitteeInfo makeCommitteeInfo(File file, String name) throws IOException {
		CommitteeInfo comInfo = new CommitteeInfo();
		System.err.print("Committee: " + name + " :");
		comInfo.name = name;
		USS uss = UWorkbook.loadAsUSS(file, 0, 0, null, 0);
		for (USS.USheet sheet : uss.getSheetList()) {
			// These two sheet names are excluded from both parsing and the meeting count.
			if ("記入例".equals(sheet.getName()) || "←開催毎にシートを分けてください".equals(sheet.getName())) continue;
			// count is the number of meeting sheets, which is printed as the number of meetings
			// held.
			comInfo.count += 1;
			System.err.print(" " + sheet.getName());
			List<USS.UColumn> columns = sheet.getColumns();
			for (USS.URow row : sheet.getRows()) {
				// A row without a personnel-number cell means the sheet layout is wrong, and the
				// row is reported and skipped.
				if (row.getValue(sheet, "個人番号") == null) {
					System.err.println("ERROR: Unknown value: illegal format");
					continue;
				}
				String pid = row.getValue(sheet, "個人番号").getText();
				String title = row.getValue(sheet, "職名").getText();
				String pname = row.getValue(sheet, "氏名").getText();
				String affiliate = row.getValue(sheet, "所属").getText();
				String affiliate2 = row.getValue(sheet, "係・講座").getText();
				// The identity cells are read before this check, but rows with a blank number are
				// skipped here.
				if (!TextUtility.textIsValid(pid)) continue;
				for (USS.UColumn col : columns) {
					String cn = col.getName();
					if (ignoreEDBSheetColumns.contains(cn)) continue;
					// The person is created on the first non-ignored column, so a person appears
					// even if every flag is blank.
					CommitteePerson com = comInfo.map.get(pid);
					if (com == null) {
						comInfo.map.put(pid, com = new CommitteePerson(name));
					}
					// Each identity field keeps the first non-blank value seen across rows and
					// sheets.
					if (!TextUtility.textIsValid(com.personname)) com.personname = pname;
					if (!TextUtility.textIsValid(com.title)) com.title = title;
					if (!TextUtility.textIsValid(com.affiliate)) com.affiliate = affiliate;
					if (!TextUtility.textIsValid(com.affiliate2)) com.affiliate2 = affiliate2;
					String value = row.getValue(sheet, cn).getText();
					if (!TextUtility.textIsValid(value) || "　".equals(value) || " ".equals(value)) continue;
					// Config decides what counts as a true or false mark. Any other non-blank
					// value is reported as unknown.
					if (Config.isTrueCharacter(value)) {
						checkPersonnelNumber(pid, file, sheet.getName(), pname);
						if ("委員長".equals(cn)) com.chief = true;
						if ("副委員長".equals(cn)) com.subchief = true;
						// Attendance goes up by one per sheet marked true. For example, marks on 3
						// of 5 meeting sheets give attends 3.
						if ("出席".equals(cn)) com.attends += 1;
						if (!"委員長".equals(cn) && !"副委員長".equals(cn) && !"出席".equals(cn)) {
							System.err.println("ERROR: Unknown column: " + cn);
						}
					} else if (Config.isFalseCharacter(value)) {
						// nothing to do
					} else {
						System.err.println("ERROR: Unknown value: \"" + value + "\"");
					}
				}
			}
		}
		System.err.println();
		return comInfo;
	}

	/**
	 * Walks dir recursively, parses each committee workbook and adds every person's record to map
	 * under their personnel number. It also prints a CSV block for each committee on stdout.
	 */
	private static void makeCommitteeMap(Map<String,List<CommitteePerson>> map, File dir, String prefix) throws IOException {
		File[] list = dir.listFiles();
		if (list == null) return;
		// The TreeSet sorts entries by path, so the output order is the same on every run.
		TreeSet<File> tlist = new TreeSet<File>(Arrays.asList(list));
		String pre = prefix;
		// A non-blank prefix gets " / " appended, giving names such as "X / Z".
		if (TextUtility.textIsValid(pre)) pre += " / ";
		for (File f : tlist) {
			String fn = f.getName();
			String ext = fn;
			int idx = ext.lastIndexOf(".");
			if (idx > 0) {
				ext = fn.substring(idx);
			}
			// A subdirectory name, with any leading circles, digits and spaces removed, becomes
			// the prefix for its files. "事務局" gives no prefix.
			if (f.isDirectory()) {
				// The recursive call passes only the subdirectory's own name, so outer directory
				// names do not carry into deeper prefixes.
				fn = fn.replaceAll("^[○〇\\d ]+", "");
				if ("事務局".equals(fn)) fn = "";
				makeCommitteeMap(map, f, fn);
				continue;
			} else if (!(".xls".equalsIgnoreCase(ext) || ".xlsx".equalsIgnoreCase(ext))) {
				continue;
			} else {
				// Workbooks whose names start with "×" are skipped, as are non-Excel files.
				if (fn.startsWith("×")) continue;
				if (idx > 0) fn = fn.substring(0, idx);
				fn = fn.replaceAll("^[\\d ]+", "");
				String pre0 = pre;
				// A file named "全学" followed by digits becomes "(全学)..." and drops the directory
				// prefix. For example "12 全学5Y.xlsx" becomes "(全学)Y".
				String fn0 = fn.replaceAll("^全学[\\d]+", Matcher.quoteReplacement("(全学)"));
				if (!fn0.equals(fn)) pre0 = "";
				CommitteeInfo comInfo = makeCommitteeInfo(f, pre0 + fn0);
				// Each committee adds one record to the person's list, so a person on three
				// committees has three entries.
				for (String pid : comInfo.map.keySet()) {
					List<CommitteePerson> coms = map.get(pid);
					if (coms == null) {
						map.put(pid, coms = new ArrayList<CommitteePerson>());
					}
					coms.add(comInfo.map.get(pid));
				}
				// CSV output: committee name, an empty role line, meeting count, header and one
				// quoted row per person.
				System.out.println("委員会名," + comInfo.name);
				System.out.println("役割（所掌等）,");
				System.out.println("開催回数," + comInfo.count);
				System.out.println("委員名,肩書,所属,係・講座,委員長,副委員長,出席回数");
				for (CommitteePerson cp : comInfo.map.values()) {
					// People with no role and no attendance are left out of the CSV.
					if (!(cp.chief || cp.subchief || cp.attends > 0)) continue;
					System.out.print("\"" + cp.personname + "\",");
					System.out.print("\"" + cp.title + "\",");
					System.out.print("\"" + cp.affiliate + "\",");
					System.out.print("\"" + cp.affiliate2 + "\",");
					System.out.print("\"" + (cp.chief ? "○" : "") + "\",");
					System.out.print("\"" + (cp.subchief ? "○" : "") + "\",");
					System.out.println("\"" + cp.attends + "\"");
				}
				System.out.println();
				System.out.println();
			}
		}
	}
	
	/**
	 * Runs the committee pass. Each argument is a directory tree, and option arguments are
	 * reported and ignored. After the map is built, one SupplementCommittee per key of src runs.
	 */
	private static void opCommittee(Config config, Reader src, List<String> args, File dstdir) throws UTLFException, IOException {
		UTLFResolver resolver = config.makeRepositoryResolver(0);
		ArrayList<String> srcs = new ArrayList<String>();
		// Arguments are consumed from args.
		while (!args.isEmpty()) {
			String arg = args.remove(0);
			if (arg.startsWith("-")) {
				System.err.println("opCommittee: ERROR : Unknown argment: " + arg);
				continue;
			} else {
				srcs.add(arg);
			}
		}
		// Built completely before any worker starts. checkPersonnelNumber's shared maps are
		// therefore only touched from this thread.
		HashMap<String,List<CommitteePerson>> map = new HashMap<String, List<CommitteePerson>>();
		for (String dir : srcs) {
			makeCommitteeMap(map, new File(dir), "");
		}
		UTLF u = new UTLF(src);
		UDict dict = u.getContentDict();
		int n = 0;
		for (String eid : dict.getKeySet()) {
			String id = LRep.referenceToID(new UReference(eid));
			n += 1;
			if (n % 256 == 0) System.err.print((n % 1024 == 0) ? ("" + n) : ".");
			// All workers read the same map and write under the fixed "4-4" and "4-5" paths.
			config.startWorker((new SupplementCommittee(resolver, id, map, dstdir))::execute);
		}
		config.waitForWorkers();
		System.err.println();
	}
	
	/**
	 * Appends one {"Name": post} dictionary under dstpath for each post text recorded for the
	 * personnel number.
	 */
	static class SupplementPost extends SupplementAccumulator {
		Map<String,List<String>> pid2works;
		UPath dstpath;
		SupplementPost(UTLFResolver resolver, String id, Map<String,List<String>> pid2works, UPath dstpath, File dstdir) {
			super(resolver, id, dstdir);
			this.pid2works = pid2works;
			this.dstpath = dstpath;
		}
		@Override
		boolean accumulateByPID(final UDict dict, final String pid) {
			List<String> works = pid2works.get(pid);
			if (works == null) return false;
			for (String w : works) {
				UDict d = new UDict();
				d.addNodeObject("Name", new UString(w));
				dict.addObject(dstpath, d);
			}
			return true;
		}
	}

	/**
	 * Adds each person's post descriptions to map, keyed by personnel number, from every sheet
	 * except "記入例".
	 */
	private static void makePostMap(Map<String,List<String>> map, File file) throws IOException {
		USS uss = UWorkbook.loadAsUSS(file, 0, 0, null, 0);
		for (USS.USheet sheet : uss.getSheetList()) {
			if ("記入例".equals(sheet.getName())) continue;
			sheet.getColumns();
			for (USS.URow row : sheet.getRows()) {
				String pid = row.getValue(sheet, "個人番号").getText();
				if (!TextUtility.textIsValid(pid)) continue;
				StringBuilder sb = new StringBuilder();
				// A non-blank "役職(まとめ)" cell is used as is. Otherwise the post is built from
				// separate cells, and a row with no "役職名" is skipped.
				UObject uo = row.getValue(sheet, "役職(まとめ)");
				String s1 = (uo != null) ? uo.getText() : "";
				if (TextUtility.textIsValid(s1)) {
					sb.append(s1);
				} else {
					// The built form is name, then full-width bracketed department, then term,
					// each bracket only if present. For example A, B, C gives "A（B）（C）".
					uo = row.getValue(sheet, "役職名");
					s1 = (uo != null) ? uo.getText() : "";
					if (!TextUtility.textIsValid(s1)) continue;
					sb.append(s1);
					uo = row.getValue(sheet, "部局等名");
					String s2 = (uo != null) ? uo.getText() : "";
					if (TextUtility.textIsValid(s2)) sb.append("（" + s2 + "）");
					uo = row.getValue(sheet, "任期");
					String s3 = (uo != null) ? uo.getText() : "";
					if (TextUtility.textIsValid(s3)) sb.append("（" + s3 + "）");
				}
				// Runs only the format check, because no name is passed.
				checkPersonnelNumber(pid, file, sheet.getName(), "");
				List<String> list = map.get(pid);
				if (list == null) {
					map.put(pid, list = new ArrayList<String>());
				}
				list.add(sb.toString());
			}
		}
	}

	/**
	 * Runs the post pass. Its argument handling and checks work like those of opFDSD.
	 */
	private static void opPost(Config config, Reader src, List<String> args, File dstdir) throws UTLFException, IOException {
		UTLFResolver resolver = config.makeRepositoryResolver(0);
		ArrayList<String> srcs = new ArrayList<String>();
		String dstpath = null;
		while (!args.isEmpty()) {
			String arg = args.remove(0);
			if (arg.startsWith("-")) {
				if ("-dstpath".equals(arg) && args.size() > 0) {
					dstpath = args.remove(0);
					continue;
				} else {
					System.err.println("opPost: ERROR : Unknown argment: " + arg);
					continue;
				}
			} else {
				srcs.add(arg);
			}
		}
		// At least one source and a non-blank dstpath are required.
		if (srcs.size() == 0 || !TextUtility.textIsValid(dstpath)) {
			System.err.println("opPost: ERROR : Insufficient argments.");
			return;
		}
		HashMap<String, List<String>> map = new HashMap<String,List<String>>();
		for (String fn : srcs) {
			System.err.println("opPost: Importing " + fn + " to " + dstpath);
			makePostMap(map, new File(fn));
		}
		UTLF u = new UTLF(src);
		UDict dict = u.getContentDict();
		int n = 0;
		for (String eid : dict.getKeySet()) {
			String id = LRep.referenceToID(new UReference(eid));
			n += 1;
			if (n % 256 == 0) System.err.print((n % 1024 == 0) ? ("" + n) : ".");
			// Each worker gets the same map and path and edits only its own "<id>.utlf".
			config.startWorker((new SupplementPost(resolver, id, map, new UPath(dstpath), dstdir))::execute);
		}
		config.waitForWorkers();
		System.err.println();
	}

	/**
	 * Takes the op name from the front of args and passes the rest to that op. A blank or missing
	 * op returns without doing anything.
	 */
	@Override
	public void operate(Config config, List<String> args) throws Exception {
		String op = null;
		if (args.size() > 0) op = args.remove(0);
		if (!TextUtility.textIsValid(op)) {
			return;
		}
		if (!config.quiet) System.err.print("\t" + op + ":");
		// The RDB cluster is opened for every op and is closed in finally even if the op throws.
		// Only the make pass queries it, to count takers.
		config.openRDBCluster();
		try {
		// Every op writes under the "supplement" directory and reads its key dictionary from
		// config.src. An unknown op name is reported.
		switch (op) {
		case "makeevalsheetsupplement":
			opMake(config, config.createReader(config.src), args, new File("supplement"));
			break;
		case "fdsd":
			opFDSD(config, config.createReader(config.src), args, new File("supplement"));
			break;
		case "committee":
			opCommittee(config, config.createReader(config.src), args, new File("supplement"));
			break;
		case "post":
			opPost(config, config.createReader(config.src), args, new File("supplement"));
			break;
		default:
			System.err.println("ERROR: Unknown Op: " + op);
		}
		} finally {
		config.closeRDBCluster();
		}
	}
}
