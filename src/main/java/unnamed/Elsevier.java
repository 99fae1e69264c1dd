/*
 * Moves Scopus custom data through three stages selected by operate. Registration stores each item
 * XML file with its cited-by XML file as a UTLF record in a repository, and adds a list record
 * that references them. The retrieve stage resolves that list, parses each record with CustomData,
 * and inserts article, author, affiliation, citation, impact and subject rows into six relational
 * tables. The analysis stage queries those rows through CD_Article, weights citation counts by
 * per-subject ratios in CD_Impact, accumulates results in AAASet unions, and prints them as
 * spreadsheets with EdbPrint. The repository and resolver fields are set by operate before a stage
 * runs, and m_afid2affiliation, filled by load_affiliation, groups AFIDs for both later stages.
 */
package unnamed;

import static jp.ac.tokushima_u.db.common.TextUtility.textIsInteger;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.db.common.TextUtility.textToInteger;
import static unnamed.UTLFOperate.edb;

import com.elsevier.scopus.CustomData;
import com.elsevier.scopus.CustomData.AffiliationInfo;
import com.elsevier.scopus.CustomData.AuthorInfo;
import com.elsevier.scopus.CustomData.ItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.PgRDB.Cluster;
import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.From;
import jp.ac.tokushima_u.db.common.PgRDB.GroupBy;
import jp.ac.tokushima_u.db.common.PgRDB.OrderBy;
import jp.ac.tokushima_u.db.common.PgRDB.Table;
import jp.ac.tokushima_u.db.common.PgRDB.Value;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.USS.Saver;
import jp.ac.tokushima_u.db.media.USS.UColumn;
import jp.ac.tokushima_u.db.media.USS.URow;
import jp.ac.tokushima_u.db.media.USS.USheet;
import jp.ac.tokushima_u.db.media.UWorkbook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbPrint;

/**
 * Operator entry point. All work starts in operate, which sets the repository client for
 * registration, or the resolver for the other stages, before calling the matching op method. The
 * op methods therefore assume those fields are ready.
 */
public class Elsevier implements Operator {
	
	//////////////////////////////////////////////////////////////////////
	
	private UTLFRepositoryClient repository;
	
	/**
	 * Resolves UTLF ids to records for the retrieve stage; operate assigns it before calling
	 * opRetrieveScopusCustomData, which reads the list record and every referenced record through
	 * it.
	 */
	private UTLFResolver resolver;
	
	//////////////////////////////////////////////////////////////////////
	
	private Map<String, File> makeMap(Map<String, File> map, File dir, String ext) {
		// Recursive walk: the top call passes null and gets a fresh map, and each subdirectory
		// call fills that same map, so files from every depth land in one map keyed by name
		// prefix. dir must be a readable directory, since File.list gives null otherwise.
		if (map == null) {
			map = new HashMap<String, File>();
		}
		for (String fn : dir.list()) {
			File file = new File(dir, fn);
			if (file.isDirectory()) {
				makeMap(map, file, ext);
			} else if (file.isFile() && fn.endsWith(ext)) {
				// The key is the text before the first occurrence of ext: "E1.xml" with ".xml"
				// gives "E1", and "E1-citedby.xml" with "-citedby.xml" also gives "E1", which is
				// how items and their cited-by files pair up. idx > 0 drops a file named exactly
				// ext, and a prefix seen again in another directory replaces the earlier file.
				int idx = fn.indexOf(ext);
				if (idx > 0) {
					String prefix = fn.substring(0, idx);
					map.put(prefix, file);
				}
			}
		}
		return map;
	}
	
	/**
	 * Registers each item XML together with its cited-by XML as one UTLF record, then a list
	 * record referencing them all. Options are -item and -citedby directories (both required),
	 * -date in ISO 8601 for every record, and -title, a template in which "$eid$" is replaced per
	 * record.
	 */
	private void opRegistScopusCustomData(Config config, List<String> args) throws UTLFException, IOException {
		//::
		File dir_Item = null;
		File dir_Citedby = null;
		String u_date = null;
		String u_title = null;
		//::
		List<String> rargs = new ArrayList<String>(args);
		while (rargs.size() > 0) {
			String opt = rargs.remove(0);
			switch (opt) {
			case "-item":
				if (rargs.size() > 0) {
					dir_Item = new File(rargs.remove(0));
				}
				break;
			case "-citedby":
				if (rargs.size() > 0) {
					dir_Citedby = new File(rargs.remove(0));
				}
				break;
			case "-date":
				if (rargs.size() > 0) {
					u_date = rargs.remove(0);
				}
				break;
			case "-title":
				if (rargs.size() > 0) {
					u_title = rargs.remove(0);
				}
				break;
			default:
				System.err.println("ERROR: Unknown Option: " + opt);
				break;
			}
		}
		// Without both directories the method only prints an error and registers nothing.
		if (dir_Item == null) {
			System.err.println("ERROR: -item must be defined!");
		} else if (dir_Citedby == null) {
			System.err.println("ERROR: -citedby must be defined!");
		} else {
			System.err.println();
			//------
			ZonedDateTime dt = null;
			// With no -date, dt stays null and encapsule stamps each record with the current time
			// instead.
			if (textIsValid(u_date)) {
				dt = ChronoUtility.ISO8601toDateTime(u_date);
			}
			// Effectively final copies so the worker lambdas below can capture them.
			final ZonedDateTime utlf_date = dt;
			final String utlf_title = u_title;
			//------
			Logistics.IdHandler idhdr_CustomData = CustomData.idHandler;
			//::
			System.out.print("Making list of item... ");
			// Items are keyed by the name before ".xml" and cited-by files by the name before
			// "-citedby.xml", so item "E1.xml" pairs with "E1-citedby.xml" under key "E1".
			Map<String, File> m_Item = makeMap(null, dir_Item, ".xml");
			System.out.println(TextUtility.textFromLong3g(m_Item.size()));
			//::
			System.out.print("Making list of citedby... ");
			Map<String, File> m_Citedby = makeMap(null, dir_Citedby, "-citedby.xml");
			System.out.println(TextUtility.textFromLong3g(m_Citedby.size()));
			//::
			TextProgress tprog = new TextProgress(System.out, 4096, 16384, m_Item.size());
			tprog.begin();
			// Sorted, deduplicated ids for the list record, which is built after the workers
			// finish.
			TreeSet<UTLFId> s_list = new TreeSet<UTLFId>();
			for (String eid : m_Item.keySet()) {
				// A missing cited-by file is only reported; the id is still added and a worker is
				// still started for it.
				if (!m_Citedby.containsKey(eid)) {
					System.err.println("ERROR: not found in citedby : " + eid);
				}
				UTLFId id = idhdr_CustomData.createId(eid);
				s_list.add(id);
				//::
				config.startWorker(cfg -> {
					try {
						UTLF u = encapsule(
							id,
							textIsValid(utlf_title) ? utlf_title.replaceAll(Pattern.quote("$eid$"), Matcher.quoteReplacement(eid)) : null,
							utlf_date,
							"text/xml",
							"public",
							CustomData.Path_ITEM, m_Item.get(eid),
							CustomData.Path_CITEDBY, m_Citedby.get(eid));
						cfg.startWorker(new RepIO.UTLFRegister(repository, u)::execute, cfg, 0);
					} catch (UTLFException | IOException ex) {
						System.err.println(ex);
					}
				}, config);
				tprog.incrementAndGet();
			}
			// Waits for the item workers before the list record is built and registered.
			config.waitForWorkers();
			tprog.end();
			//------
			UTLF u = new UTLF();
			u.setID(CustomData.ID_CustomDataList);
			// The raw -title value is used here without $eid$ substitution. The list gets the
			// current time when no -date was given.
			u.setTitle(u_title);
			if (utlf_date != null) {
				u.setDate(utlf_date);
			} else {
				u.setDateNow();
			}
			UArray array = new UArray();
			for (UTLFId id : s_list) {
				array.addObject(new UReference(id));
			}
			u.setContentArray(array);
			u.setScope("public");
			config.startWorker(new RepIO.UTLFRegister(repository, u)::execute, config, 0);
			// A local copy of the list goes to list.utlf in the working directory while its
			// registration runs in a worker; the following wait holds the method until that worker
			// is done.
			u.save(new File("list.utlf"));
			config.waitForWorkers();
		}
		System.err.println();
	}
	
	/**
	 * Builds one UTLF record whose content is a dictionary of two data entries: the whole item
	 * file under ipath and the whole cited-by file under cpath. Each entry is tagged with mimetype
	 * when that is non-empty. A null id, empty title or empty scope leaves that attribute unset,
	 * while a null date falls back to the current time. Reading either file can throw IOException,
	 * which propagates to the caller.
	 */
	public static UTLF encapsule(
		UTLFId id, String title, ZonedDateTime date, String mimetype, String scope,
		UPath ipath, File item,
		UPath cpath, File citedby
	) throws UTLFException, IOException {
		UTLF u = new UTLF();
		if (id != null) {
			u.setID(id);
		}
		if (textIsValid(title)) {
			u.setTitle(title);
		}
		if (date != null) {
			u.setDate(date);
		} else {
			u.setDateNow();
		}
		//------
		UDict dict = new UDict();
		UData data = new UData(IOUtility.fileToBuffer(item));
		if (textIsValid(mimetype)) {
			data.setDataType(mimetype);
		}
		dict.addObject(ipath, data);
		UData data1 = new UData(IOUtility.fileToBuffer(citedby));
		if (textIsValid(mimetype)) {
			data1.setDataType(mimetype);
		}
		dict.addObject(cpath, data1);
		u.setContentDict(dict);
		//------
		if (textIsValid(scope)) {
			u.setScope(scope);
		}
		//------
		return u;
	}
	
	/**
	 * One row of the affiliation sheet: a named organization that may own several AFIDs. afid
	 * holds the row's first AFID in sorted order and serves as the group's canonical id, while
	 * s_afids holds all of them.
	 */
	static class Affiliation {
		int no;
		String afid;
		String kind;
		String nameEn;
		String nameJa;
		
		/**
		 * Prefers the Japanese name whenever it is non-empty, otherwise the English one.
		 */
		String getName() {
			if (textIsValid(nameJa)) {
				return nameJa;
			} else {
				return nameEn;
			}
		}
		
		TreeSet<String> s_afids = new TreeSet<String>();
		
		Affiliation(String id, String ne, String nj, int nn, String k) {
			afid = id;
			nameEn = ne;
			nameJa = nj;
			no = nn;
			kind = k;
		}
	}
	
	/**
	 * Maps every AFID listed on a sheet row to that row's Affiliation, so any AFID of a group
	 * leads to the same object and its canonical afid. It is filled by load_affiliation and read
	 * by the retrieve and analyze stages. Loading again adds entries and replaces those with the
	 * same AFID.
	 */
	HashMap<String, Affiliation> m_afid2affiliation = new HashMap<String, Affiliation>();
	
	/**
	 * Reads the affiliation spreadsheet and returns one Affiliation per row that has at least one
	 * AFID column value. A missing file is printed and yields an empty list; other read errors
	 * propagate as IOException.
	 */
	List<Affiliation> load_affiliation(File file) throws IOException {
		List<Affiliation> l_affiliations = new ArrayList<Affiliation>();
		//------
		USS uss = null;
		try (
			FileInputStream fin = new FileInputStream(file);
		) {
			uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		}
		if (uss != null) {
			for (USheet sheet : uss.getSheetList()) {
				// Only columns with a non-empty header take part, and cells that are absent or
				// empty are skipped row by row.
				List<String> l_columns = new ArrayList<String>();
				for (UColumn col : sheet.getColumns()) {
					String cn = col.getName();
					if (textIsValid(cn)) {
						l_columns.add(cn);
					}
				}
				for (URow row : sheet.getRows()) {
					String name = "";
					String nameJa = "";
					int no = 0;
					String kind = "";
					TreeSet<String> s_afids = new TreeSet<String>();
					for (String cn : l_columns) {
						UObject uo = row.getValue(sheet, cn);
						if (uo == null) {
							continue;
						}
						String val = uo.getText();
						if (!textIsValid(val)) {
							continue;
						}
						switch (cn) {
						case "Name":
							name = val;
							break;
						case "NameJa":
							nameJa = val;
							break;
						case "No":
							// No is parsed as a real and truncated, so a cell reading "3.0" gives
							// 3.
							no = (int)TextUtility.textToReal(val);
							break;
						case "Kind":
							kind = val;
							break;
						default:
							// Any header starting with AFID adds a value, so AFID1, AFID2 and so
							// on all collect into s_afids. Other unknown headers are reported and
							// ignored.
							if (cn.startsWith("AFID")) {
								s_afids.add(val);
							} else {
								System.err.println("Unknown column: " + cn);
							}
							break;
						}
					}
					Affiliation affiliation = null;
					// The TreeSet iterates in sorted order, so for AFIDs {"60002", "60001"} the
					// Affiliation is created with afid "60001", and both AFIDs then map to that
					// one object. A row with no AFIDs creates nothing and is left out of the
					// result.
					for (String id : s_afids) {
						if (affiliation == null) {
							affiliation = new Affiliation(id, name, nameJa, no, kind);
						}
						affiliation.s_afids.add(id);
						m_afid2affiliation.put(id, affiliation);
					}
					if (affiliation != null) {
						l_affiliations.add(affiliation);
					}
				}
			}
		} else {
			System.err.println("Failed to Load: " + file);
		}
		return l_affiliations;
	}
	
	/**
	 * Running totals for one subject area and document type. The counters are atomic because many
	 * retrieve workers add to the same instance.
	 */
	static class SubjectInfo {
		String name;
		String docType;
		
		SubjectInfo(String n, String d) {
			name = n;
			docType = d;
		}
		
		AtomicInteger articles = new AtomicInteger(0);
		AtomicInteger timesCited = new AtomicInteger(0);
	}
	
	/**
	 * Rebuilds the six tables from the repository: every table is dropped and created, the list
	 * record is resolved, and a worker parses and inserts each referenced record. Subject totals
	 * are accumulated in memory during that pass and written only after all workers finish; then
	 * the indexes are built.
	 */
	private void opRetrieveScopusCustomData(Config config, List<String> args) throws UTLFException, IOException, SQLException {
		//::
		List<String> rargs = new ArrayList<String>(args);
		while (rargs.size() > 0) {
			String opt = rargs.remove(0);
			switch (opt) {
			// Optional. Without the sheet, AFIDs are stored as they appear in the data instead of
			// being mapped to their group's canonical afid.
			case "-affiliation-name": {
				if (rargs.size() > 0) {
					File file = new File(rargs.remove(0));
					load_affiliation(file);
				}
				}break;
			default:
				System.err.println("ERROR: Unknown Option: " + opt);
				break;
			}
		}
		//::
		PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
		// createTable drops before creating, so each run replaces all data from earlier runs.
		CD_Article.createTable(rdb);
		CD_Author.createTable(rdb);
		CD_Affiliation.createTable(rdb);
		CD_CitedBy.createTable(rdb);
		CD_Subject.createTable(rdb);
		CD_Impact.createTable(rdb);
		//::
		UTLF utlf_list = resolver.resolve(CustomData.ID_CustomDataList);
		// The list record is the one written by the registration stage, holding one reference per
		// item record.
		List<UReference> list = utlf_list.getObjectList(UReference.class);
		TextProgress tprog = new TextProgress(System.err, 4096, 16384, list.size());
		tprog.begin();
		// Keyed by "subject:docType". The map is synchronized because workers read and insert
		// concurrently.
		Map<String, SubjectInfo> m_name2subj = Collections.synchronizedMap(new TreeMap<String, SubjectInfo>());
		for (UReference ur : list) {
			UTLFId utlfid = ur.toUTLFId();
			config.startWorker((cfg, id) -> {
				try {
					UTLF u = resolver.resolve(id);
					if (u == null) {
						System.err.println("Cannot resolve " + id);
						return;
					}
					CustomData customData = new CustomData(u, null);
					ItemInfo itemInfo = customData.retrieveItemInfo();
					//------
					String docType = "";
					// Records without item info or without an eid add no article, author or
					// affiliation rows. An empty or missing docType is stored as "".
					if (itemInfo != null && textIsValid(itemInfo.eid)) {
						//------
						docType = itemInfo.docType;
						if (!textIsValid(docType)) {
							docType = "";
						}
						//::
						ArrayList<Collection<PgRDB.Value>> art_cvss = new ArrayList<Collection<PgRDB.Value>>();
						ArrayList<Collection<PgRDB.Value>> auth_cvss = new ArrayList<Collection<PgRDB.Value>>();
						for (AuthorInfo au : itemInfo.l_authors) {
							// Authors with no id or no affiliation are skipped. A known AFID is
							// replaced by its group's canonical afid, so an author at "60002" in a
							// group led by "60001" is stored under "60001".
							if (!textIsValid(au.id) || au.affiliation == null) {
								continue;
							}
							String afid = au.affiliation.id;
							Affiliation aff = m_afid2affiliation.get(afid);
							if (aff != null) {
								afid = aff.afid;
							}
							// One article row is written per qualifying author, so an article with
							// three such authors gives three rows sharing the eid. Subject areas
							// are stored as a comma-joined string. Author rows are likewise one
							// per article, which is why the id queries group by auid.
							art_cvss.add(CD_Article.createValue(itemInfo.eid, itemInfo.datesort, itemInfo.s_subjareas, docType, au.id, afid));
							if (textIsValid(au.name)) {
								auth_cvss.add(CD_Author.createValue(au.id, au.name, itemInfo.s_subjareas, docType, afid));
							}
						}
						CD_Article.insert(rdb, art_cvss);
						CD_Author.insert(rdb, auth_cvss);
						//::
						ArrayList<Collection<PgRDB.Value>> cvss = new ArrayList<Collection<PgRDB.Value>>();
						// Only affiliations flagged as in Japan and having an id are stored. An
						// AFID that belongs to a group but is not its canonical afid is skipped,
						// so each group is stored under one id with the sheet's name.
						for (AffiliationInfo af : itemInfo.l_affiliations) {
							if (!af.inJapan || !textIsValid(af.id)) {
								continue;
							}
							String name = af.name;
							Affiliation aff = m_afid2affiliation.get(af.id);
							if (aff != null) {
								if (!af.id.equals(aff.afid)) {
									continue;
								}
								name = aff.getName();
							}
							cvss.add(CD_Affiliation.createValue(af.id, name, af.inJapan));
						}
						CD_Affiliation.insert(rdb, cvss);
					}
					//::
					if (itemInfo == null) {
						return;
					}
					// Reached by any non-null item info, including one whose eid was invalid; that
					// eid is then used for the citation and impact inserts.
					Set<String> s_citingDocs = customData.retrieveCitingDocs();
					// The cited-by count is the number of distinct citing documents, since they
					// come as a set.
					int timesCited = s_citingDocs.size();
					CD_CitedBy.insert(rdb, itemInfo.eid, s_citingDocs);
					//------
					for (String name : itemInfo.s_subjareas) {
						// One impact row per subject area of the article, each carrying the same
						// citation count.
						CD_Impact.insert(rdb, itemInfo.eid, name, docType, timesCited);
						//------
						SubjectInfo subject = m_name2subj.get(name + ":" + docType);
						if (subject == null) {
							synchronized(m_name2subj) {
								subject = m_name2subj.get(name + ":" + docType);
								if (subject == null) {
									m_name2subj.put(name + ":" + docType, subject = new SubjectInfo(name, docType));
								}
							}
						}
						subject.articles.incrementAndGet();
						subject.timesCited.addAndGet(timesCited);
					}
				} catch (UTLFException | IOException ex) {
					System.err.println(ex);
				}
			}, config, utlfid);
			tprog.incrementAndGet();
		}
		config.waitForWorkers();
		tprog.end();
		//------
		for (SubjectInfo subj : m_name2subj.values()) {
			CD_Subject.insert(rdb, subj.name, subj.docType, subj.articles.get(), subj.timesCited.get());
		}
		//------
		System.err.print("Creating indexes and vacuum...");
		// Indexes are built after the bulk inserts, one table per worker, and the wait holds the
		// method until all are done.
		config.startWorker(cfg -> CD_Article.createIndex(rdb), config);
		config.startWorker(cfg -> CD_Author.createIndex(rdb), config);
		config.startWorker(cfg -> CD_Affiliation.createIndex(rdb), config);
		config.startWorker(cfg -> CD_CitedBy.createIndex(rdb), config);
		config.startWorker(cfg -> CD_Subject.createIndex(rdb), config);
		config.startWorker(cfg -> CD_Impact.createIndex(rdb), config);
		config.waitForWorkers();
		System.err.println("done.");
	}
	
	/**
	 * Splits on commas and keeps the non-empty pieces in sorted order: "MEDI,,BIOC" gives {BIOC,
	 * MEDI}, and null or empty input gives an empty set.
	 */
	static Set<String> csv2set(String csv) {
		TreeSet<String> set = new TreeSet<String>();
		if (textIsValid(csv)) {
			String[] ss = csv.split(",");
			if (ss != null) {
				for (String s : ss) {
					if (textIsValid(s)) {
						set.add(s);
					}
				}
			}
		}
		return set;
	}
	
	/**
	 * Joins the non-empty elements with commas in the set's iteration order, so the TreeSet {BIOC,
	 * MEDI} gives "BIOC,MEDI". A comma is added only once the builder already holds text.
	 */
	static String set2csv(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set) {
			if (!textIsValid(s)) {
				continue;
			}
			if (textIsValid(sb)) {
				sb.append(",");
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	//////////////////////////////////////////////////////////////////////
	
	static interface IdName {
		public String getId();
		public String getName();
	}
	
	/**
	 * Joins the distinct non-empty names with newlines, in HashSet order. The length check runs
	 * before each append, so the result can pass limit by one name. For example, with limit 1000
	 * and 990 characters already built, a 50-character name is still added, giving 1041 with its
	 * newline, and the loop stops at the next name.
	 */
	static String idNameCollection2Name(Collection<? extends IdName> list, int limit) {
		HashSet<String> s_names = new HashSet<String>();
		for (IdName idname : list) {
			String n = idname.getName();
			if (!textIsValid(n)) {
				continue;
			}
			s_names.add(n);
		}
		StringBuilder sb = new StringBuilder();
		for (String n : s_names) {
			if (sb.length() > limit) {
				break;
			}
			if (textIsValid(sb)) {
				sb.append("\n");
			}
			sb.append(n);
		}
		return sb.toString();
	}
	
	/**
	 * Filters applied by CD_Article.retrieve; each null field means no filter on that aspect.
	 * s_subjareas is set after construction when needed.
	 */
	static class CD_Condition {
		EdbDate2 period = null;
		Collection<String> s_docTypes = null;
		Collection<String> s_subjareas = null;
		
		CD_Condition(EdbDate2 p, Collection<String> d) {
			period = p;
			s_docTypes = d;
		}
	}
	
	/**
	 * One row per article and author pair, holding the date key, comma-joined subject areas,
	 * document type and the author's affiliation id. Queries return rows ordered by datesort,
	 * which the before and after lookups below depend on.
	 */
	static class CD_Article {
		//------
		String v_eid;
		int v_datesort;
		String v_auid;
		String v_afid;
		Set<String> s_subjareas = new TreeSet<>();
		String v_docType;
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_article");
		protected static final Column C_eid = new Column(TBL, "eid");
		protected static final Column C_datesort = new Column(TBL, "datesort", "integer");
		protected static final Column C_subjareas = new Column(TBL, "subjareas");
		protected static final Column C_docType = new Column(TBL, "docType");
		protected static final Column C_auid = new Column(TBL, "auid");
		protected static final Column C_afid = new Column(TBL, "afid");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			// Drops any existing table first, so its previous rows are lost.
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_eid,
				C_datesort,
				C_subjareas,
				C_docType,
				C_auid,
				C_afid);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_eid, false);
			rdb.createIndex(TBL, C_auid, false);
			rdb.createIndex(TBL, C_afid, false);
		}
		//------
		static List<Value> createValue(String eid, int datesort, Set<String> s_subjareas, String docType, String auid, String afid) {
			// Values must follow the column order used by createTable and rdbFields.
			ArrayList<Value> cvs = new ArrayList<Value>();
			cvs.add(C_eid.createValue(eid));
			cvs.add(C_datesort.createValue(datesort));
			cvs.add(C_subjareas.createValue(set2csv(s_subjareas)));
			cvs.add(C_docType.createValue(docType));
			cvs.add(C_auid.createValue(auid));
			cvs.add(C_afid.createValue(afid));
			return cvs;
		}
		static void insert(Cluster<RDB> rdb, Collection<Collection<Value>> cvss) throws SQLException {
			rdb.multipleInsertInto(TBL, cvss);
		}
		//------
		static PgRDB.Fields rdbFields = new PgRDB.Fields(
			C_eid,
			C_datesort,
			C_subjareas,
			C_docType,
			C_auid,
			C_afid);
		/**
		 * Reads the row positionally in rdbFields order, so reordering rdbFields needs the same
		 * change here.
		 */
		static CD_Article resultToArticle(List<String> fields) {
			CD_Article article = new CD_Article();
			int idx = 0;
			article.v_eid = fields.get(idx++);
			article.v_datesort = textToInteger(fields.get(idx++));
			article.s_subjareas.addAll(csv2set(fields.get(idx++)));
			article.v_docType = fields.get(idx++);
			article.v_auid = fields.get(idx++);
			article.v_afid = fields.get(idx++);
			return article;
		}
		/**
		 * Runs the query with optional period and document type filters appended to the caller's
		 * where, which is changed in place. The period bounds compare inclusively against
		 * datesort, and rows come back in ascending datesort order. Subject areas are filtered
		 * afterwards in memory because they are stored as a comma-joined string: a row with
		 * "BIOC,MEDI" is kept when the condition holds {MEDI} and dropped when it holds {PHYS}.
		 */
		static AAAList retrieve(Cluster<RDB> rdb, CD_Condition condition, PgRDB.Where where) throws SQLException {
			AAAList list = new AAAList();
			if (condition != null && condition.period != null) {
				where.append(C_datesort.geq(condition.period.getDateFrom().intValue()))
				.append(C_datesort.leq(condition.period.getDateTo().intValue()));
			}
			if (condition != null && condition.s_docTypes != null) {
				where.append(C_docType.in(condition.s_docTypes));
			}
			for (List<String> fields : rdb.select(rdbFields, new From(TBL), where, new OrderBy(C_datesort))) {
				list.add(resultToArticle(fields));
			}
			//------
			if (condition != null && condition.s_subjareas != null) {
				AAAList filtered = new AAAList();
				for (CD_Article article : list) {
					HashSet<String> set = new HashSet<String>(article.s_subjareas);
					set.retainAll(condition.s_subjareas);
					if (set.isEmpty()) {
						continue;
					}
					filtered.add(article);
				}
				list = filtered;
			}
			//------
			return list;
		}
		static AAAList retrieveByAffiliation(Cluster<RDB> rdb, CD_Condition condition, Collection<String> afids) throws SQLException {
			return retrieve(rdb, condition, new Where(C_afid.in(afids)));
		}
		static AAAList retrieveByAuthor(Cluster<RDB> rdb, CD_Condition condition, String auid) throws SQLException {
			return retrieve(rdb, condition, new Where(C_auid.eq(auid)));
		}
		/**
		 * Decides whether an author moved with respect to the AFIDs in s_afids1. First, if some
		 * afid appears on every article of the author, the author stayed: articles e1 {A, B} and
		 * e2 {A} share A and give false, while e1 {A} and e2 {C} share nothing and go on. Next the
		 * exterior rows are fetched, meaning those at s_afids2 or, when it is null, outside
		 * s_afids1; none gives false. Finally the answer is true only if some exterior article has
		 * no interior row for the same author.
		 */
		static boolean authorHasBeenMoved(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_afids1, Collection<String> s_afids2) throws SQLException {
			AAAList l_all = retrieve(rdb, condition, new Where(C_auid.eq(auid)));
			HashMap<String, HashSet<String>> m_eid2afids = new HashMap<String, HashSet<String>>();
			HashSet<String> set = new HashSet<>();
			for (CD_Article article : l_all) {
				HashSet<String> s_afids = m_eid2afids.get(article.v_eid);
				if (s_afids == null) {
					m_eid2afids.put(article.v_eid, s_afids = new HashSet<String>());
				}
				s_afids.add(article.v_afid);
				set.add(article.v_afid);
			}
			for (HashSet<String> s : m_eid2afids.values()) {
				set.retainAll(s);
			}
			if (!set.isEmpty()) {
				return false;
			}
			//------
			AAASet aa_exterior = retrieve(rdb, condition, new Where(C_auid.eq(auid),
				s_afids2 != null ? C_afid.in(s_afids2) : C_afid.in(s_afids1).negate())).toSet();
			if (aa_exterior.isEmpty()) {
				return false;
			}
			AAASet aa_interior = retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_afids1))).toSet();
			aa_exterior.s_eids.removeAll(aa_interior.s_eids);
			return !aa_exterior.s_eids.isEmpty();
		}
		/**
		 * Like authorHasBeenMoved, returns null for an author who shares one afid across all
		 * articles. Otherwise it takes the latest datesort under s_before (the last ascending row,
		 * 0 if none) and keeps the s_after rows strictly later, returning null when there are
		 * none. It then takes the earliest s_after datesort and needs an s_before row strictly
		 * earlier. For example, before rows at 10 and 30 and after rows at 20 and 40 keep {40};
		 * the earliest after date 20 has the before row 10, so the row at 40 is returned.
		 */
		static AAAList authorHasBeenMovedAfter(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_before, Collection<String> s_after) throws SQLException {
			AAAList l_all = retrieve(rdb, condition, new Where(C_auid.eq(auid)));
			HashMap<String, HashSet<String>> m_eid2afids = new HashMap<String, HashSet<String>>();
			HashSet<String> set = new HashSet<>();
			for (CD_Article article : l_all) {
				HashSet<String> s_afids = m_eid2afids.get(article.v_eid);
				if (s_afids == null) {
					m_eid2afids.put(article.v_eid, s_afids = new HashSet<String>());
				}
				s_afids.add(article.v_afid);
				set.add(article.v_afid);
			}
			for (HashSet<String> s : m_eid2afids.values()) {
				set.retainAll(s);
			}
			if (!set.isEmpty()) {
				return null;
			}
			//------
			int datesort = 0;
			for (CD_Article article : retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_before)))) {
				datesort = article.v_datesort;
			}
			AAAList l_after = retrieve(rdb, condition, new Where(C_auid.eq(auid), C_datesort.gt(datesort), C_afid.in(s_after)));
			if (l_after.toSet().s_eids.isEmpty()) {
				return null;
			}
			//------
			datesort = 30000101;
			for (Iterator<CD_Article> iterator = retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_after))).iterator(); iterator.hasNext(); ) {
				CD_Article article = iterator.next();
				datesort = article.v_datesort;
				break;
			}
			AAAList l_before = retrieve(rdb, condition, new Where(C_auid.eq(auid), C_datesort.lt(datesort), C_afid.in(s_before)));
			if (l_before.toSet().s_eids.isEmpty()) {
				return null;
			}
			return l_after;
		}
		/**
		 * Returns the author's rows at s_afids2, or outside s_afids1 when that is null. It keeps
		 * only rows whose eid also has an interior row for this author and whose afid is
		 * non-empty. An article listed under both the organization and another affiliation is thus
		 * kept, while an article with only exterior rows is dropped.
		 */
		static AAAList retrieveByAuthorExterior(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_afids1, Collection<String> s_afids2) throws SQLException {
			AAASet aa_interior = retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_afids1))).toSet();
			AAAList l_articles_exterior = retrieve(rdb, condition, new Where(C_auid.eq(auid),
				s_afids2 != null ? C_afid.in(s_afids2) : C_afid.in(s_afids1).negate()));
			//------
			AAAList list = new AAAList();
			for (CD_Article article : l_articles_exterior) {
				if (!aa_interior.s_eids.contains(article.v_eid)) {
					continue; //NOTE: pickup articles as it were co-authored
				}
				if (!textIsValid(article.v_afid)) {
					continue;
				}
				list.add(article);
			}
			return list;
		}
		static AAAList retrieveByAuthorInterior(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_afids) throws SQLException {
			return retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_afids)));
		}
		/**
		 * Finds the author's earliest interior datesort, which is the first of the ascending rows,
		 * and returns the exterior rows strictly before it. The start value 30000101 applies when
		 * there is no interior row, letting exterior rows below it through.
		 */
		static AAAList retrieveByAuthorBefore(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_afids1, Collection<String> s_afids2) throws SQLException {
			int datesort = 30000101;
			for (CD_Article article : retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_afids1)))) {
				datesort = article.v_datesort;
				break;
			}
			return retrieve(rdb, condition, new Where(C_auid.eq(auid),
				s_afids2 != null ? C_afid.in(s_afids2) : C_afid.in(s_afids1).negate(),
				C_datesort.lt(datesort)));
		}
		/**
		 * Finds the author's latest interior datesort, which is the last of the ascending rows,
		 * and returns the exterior rows strictly after it. With no interior row the bound stays 0,
		 * so exterior rows with datesort above 0 pass.
		 */
		static AAAList retrieveByAuthorAfter(Cluster<RDB> rdb, CD_Condition condition, String auid, Collection<String> s_afids1, Collection<String> s_afids2) throws SQLException {
			int datesort = 0;
			for (CD_Article article : retrieve(rdb, condition, new Where(C_auid.eq(auid), C_afid.in(s_afids1)))) {
				datesort = article.v_datesort;
			}
			return retrieve(rdb, condition, new Where(C_auid.eq(auid),
				s_afids2 != null ? C_afid.in(s_afids2) : C_afid.in(s_afids1).negate(),
				C_datesort.gt(datesort)));
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	static class CD_Author implements IdName {
		//------
		@Override
		public String getId() {
			return v_auid;
		}
		@Override
		public String getName() {
			return v_name;
		}
		//------
		String v_auid;
		String v_name;
		Set<String> s_subjareas = new TreeSet<>();
		String v_docType;
		String v_afid;
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_author");
		/**
		 * The retrieve stage writes one author row per article the author appears on, so an author
		 * has many rows with possibly repeated names.
		 */
		protected static final Column C_auid = new Column(TBL, "auid");
		protected static final Column C_name = new Column(TBL, "name");
		protected static final Column C_subjareas = new Column(TBL, "subjareas");
		protected static final Column C_docType = new Column(TBL, "doctype");
		protected static final Column C_afid = new Column(TBL, "afid");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_auid,
				C_name,
				C_subjareas,
				C_docType,
				C_afid);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_auid, false);
			rdb.createIndex(TBL, C_afid, false);
		}
		//------
		static List<Value> createValue(String auid, String name, Set<String> s_subjareas, String docType, String afid) {
			ArrayList<Value> cvs = new ArrayList<Value>();
			cvs.add(C_auid.createValue(auid));
			cvs.add(C_name.createValue(name));
			cvs.add(C_subjareas.createValue(set2csv(s_subjareas)));
			cvs.add(C_docType.createValue(docType));
			cvs.add(C_afid.createValue(afid));
			return cvs;
		}
		static void insert(Cluster<RDB> rdb, Collection<Collection<Value>> cvss) throws SQLException {
			rdb.multipleInsertInto(TBL, cvss);
		}
		//------
		static List<String> retrieveIds(Cluster<RDB> rdb) throws SQLException {
			// Grouping by auid yields each author id once despite the per-article rows.
			return rdb.select1(new PgRDB.Fields(C_auid), new From(TBL),
				new GroupBy(C_auid));
		}
		/**
		 * Distinct authors with at least one row under any of the given AFIDs.
		 */
		static List<String> retrieveIdsByAffiliation(Cluster<RDB> rdb, Collection<String> afids) throws SQLException {
			return rdb.select1(new PgRDB.Fields(C_auid), new From(TBL), new Where(C_afid.in(afids)),
				new GroupBy(C_auid));
		}
		/**
		 * Returns every row for the author, one per article, so the same name can repeat; callers
		 * dedupe with idNameCollection2Name.
		 */
		static List<CD_Author> retrieveById(Cluster<RDB> rdb, String auid) throws SQLException {
			ArrayList<CD_Author> list = new ArrayList<CD_Author>();
			for (List<String> fields : rdb.select(new PgRDB.Fields(
				C_auid,
				C_name,
				C_subjareas,
				C_docType,
				C_afid),
			new From(TBL), new Where(C_auid.eq(auid)))) {
				int idx = 0;
				CD_Author auth = new CD_Author();
				auth.v_auid = fields.get(idx++);
				auth.v_name = fields.get(idx++);
				auth.s_subjareas.addAll(csv2set(fields.get(idx++)));
				auth.v_docType = fields.get(idx++);
				auth.v_afid = fields.get(idx++);
				list.add(auth);
			}
			return list;
		}
	}
	
	/**
	 * One row per Japan-flagged affiliation per article, so an afid repeats across articles;
	 * retrieveIds groups them.
	 */
	static class CD_Affiliation implements IdName {
		//------
		@Override
		public String getId() {
			return v_afid;
		}
		@Override
		public String getName() {
			return v_name;
		}
		//------
		String v_afid;
		String v_name;
		boolean v_inJapan;
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_affiliation");
		protected static final Column C_afid = new Column(TBL, "afid");
		protected static final Column C_name = new Column(TBL, "name");
		protected static final Column C_inJapan = new Column(TBL, "injapan", "boolean");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_afid,
				C_name,
				C_inJapan);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_afid, false);
		}
		//------
		static List<Value> createValue(String afid, String name, boolean inJapan) {
			ArrayList<Value> cvs = new ArrayList<Value>();
			cvs.add(C_afid.createValue(afid));
			cvs.add(C_name.createValue(name));
			cvs.add(C_inJapan.createValue(inJapan));
			return cvs;
		}
		static void insert(Cluster<RDB> rdb, Collection<Collection<Value>> cvss) throws SQLException {
			rdb.multipleInsertInto(TBL, cvss);
		}
		//------
		static List<String> retrieveIds(Cluster<RDB> rdb) throws SQLException {
			return rdb.select1(new PgRDB.Fields(C_afid), new From(TBL),
				new GroupBy(C_afid));
		}
		static List<CD_Affiliation> retrieveById(Cluster<RDB> rdb, String afid) throws SQLException {
			ArrayList<CD_Affiliation> list = new ArrayList<CD_Affiliation>();
			for (List<String> fields : rdb.select(new PgRDB.Fields(
				C_afid,
				C_name,
				C_inJapan),
			new From(TBL), new Where(C_afid.eq(afid)))) {
				CD_Affiliation aff = new CD_Affiliation();
				int idx = 0;
				aff.v_afid = fields.get(idx++);
				aff.v_name = fields.get(idx++);
				// Booleans come back as text with "t" for true; any other value reads as false.
				aff.v_inJapan = "t".equals(fields.get(idx++));
				list.add(aff);
			}
			return list;
		}
	}
	
	static Map<String, CD_CitedBy> m_cited2citedby = Collections.synchronizedMap(new HashMap<String, CD_CitedBy>());
	
	/**
	 * One row per cited and citing pair, indexed by the cited eid.
	 */
	static class CD_CitedBy {
		String v_eid;
		HashSet<String> s_citing = new HashSet<>();
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_citedby");
		protected static final Column C_cited = new Column(TBL, "cited");
		protected static final Column C_citing = new Column(TBL, "citing");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_cited,
				C_citing);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_cited, false);
		}
		//------
		static void insert(Cluster<RDB> rdb, String cited, Set<String> citings) throws SQLException {
			ArrayList<Collection<Value>> cvss = new ArrayList<Collection<Value>>();
			for (String citing : citings) {
				ArrayList<Value> cvs = new ArrayList<Value>();
				cvs.add(C_cited.createValue(cited));
				cvs.add(C_citing.createValue(citing));
				cvss.add(cvs);
			}
			// An article with no citing documents inserts nothing, which keeps an empty batch away
			// from multipleInsertInto.
			if (cvss.isEmpty()) {
				return;
			}
			rdb.multipleInsertInto(TBL, cvss);
		}
	}
	
	/**
	 * Caches subject rows for retrieveByName under "name:docType". It is static, so entries last
	 * for the life of the class, and nothing here removes them.
	 */
	static Map<String, CD_Subject> m_name2subject = Collections.synchronizedMap(new HashMap<String, CD_Subject>());
	
	static class CD_Subject {
		//------
		String v_name;
		String v_docType;
		int v_articles;
		int v_timesCited;
		//------
		double getImpactWeight() {
			// Articles per citation in the subject, or 0 with no citations. With 50 articles and
			// 200 citations the weight is 0.25, so an article there cited 8 times gets a weighted
			// impact of 2.0, which is twice the subject's average of 4 citations per article.
			if (v_timesCited == 0) {
				return 0.0;
			}
			return (double)v_articles / v_timesCited;
		}
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_subject");
		protected static final Column C_name = new Column(TBL, "name");
		protected static final Column C_docType = new Column(TBL, "doctype");
		protected static final Column C_articles = new Column(TBL, "articles", "integer");
		protected static final Column C_timesCited = new Column(TBL, "timescited", "integer");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_name,
				C_docType,
				C_articles,
				C_timesCited);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_name, false);
			rdb.createIndex(TBL, C_docType, false);
		}
		//------
		static void insert(Cluster<RDB> rdb, String name, String docType, int articles, int timesCited) throws SQLException {
			ArrayList<Value> cvs = new ArrayList<Value>();
			cvs.add(C_name.createValue(name));
			cvs.add(C_docType.createValue(docType));
			cvs.add(C_articles.createValue(articles));
			cvs.add(C_timesCited.createValue(timesCited));
			rdb.insertInto(TBL, cvs);
		}
		//------
		static CD_Subject retrieveByName(Cluster<RDB> rdb, String name, String docType) throws SQLException {
			// On a cache miss the first matching row is read. With no row, the object keeps zero
			// counts and a null docType but is still cached, so its weight is 0. If two workers
			// miss at once both query, and the later put replaces the earlier one with the same
			// values.
			CD_Subject subject = m_name2subject.get(name + ":" + docType);
			if (subject == null) {
				subject = new CD_Subject();
				subject.v_name = name;
				for (Iterator<List<String>> iterator = rdb.select(new PgRDB.Fields(C_name, C_docType, C_articles, C_timesCited),
					new From(TBL), new Where(C_name.eq(name), C_docType.eq(docType))).iterator(); iterator.hasNext(); ) {
					List<String> fields = iterator.next();
					int idx = 0;
					subject.v_name = fields.get(idx++);
					subject.v_docType = fields.get(idx++);
					subject.v_articles = textToInteger(fields.get(idx++));
					subject.v_timesCited = textToInteger(fields.get(idx++));
					break;
				}
				m_name2subject.put(name + ":" + docType, subject);
			}
			return subject;
		}
	}
	
	/**
	 * Caches the per-article weighted impact computed by retrieveWeightedImpact, keyed by eid.
	 */
	static Map<String, Double> m_eid2impact = Collections.synchronizedMap(new HashMap<String, Double>());
	
	/**
	 * An affiliation needs at least this many distinct articles in a period to get rows in
	 * analyzeScopusCustomData_Affiliation.
	 */
	private static final int Threshold_ARTs = 200;
	/**
	 * Minimum article count for the pair rows that compare an affiliation with a second one in
	 * analyzeScopusCustomData_Affiliation.
	 */
	private static final int Threshold_ARTs2 = 10;
	
	/**
	 * One row per article and subject area with the article's citation count. Retrieval adds the
	 * weighted impact derived from the subject's totals.
	 */
	static class CD_Impact {
		//------
		String v_eid;
		String v_subjarea;
		String v_docType;
		int v_timesCited;
		//------
		protected static Table TBL = new Table("t_scopus_" + "cd_impact");
		protected static final Column C_eid = new Column(TBL, "eid");
		protected static final Column C_subjarea = new Column(TBL, "subjarea");
		protected static final Column C_docType = new Column(TBL, "doctype");
		protected static final Column C_timesCited = new Column(TBL, "timescited", "integer");
		//------
		static void createTable(Cluster<RDB> rdb) throws SQLException {
			rdb.dropTable(TBL);
			rdb.createTable(TBL,
				C_eid,
				C_subjarea,
				C_docType,
				C_timesCited);
		}
		static void createIndex(Cluster<RDB> rdb) throws SQLException {
			rdb.createIndex(TBL, C_eid, false);
			rdb.createIndex(TBL, C_subjarea, false);
		}
		//------
		static void insert(Cluster<RDB> rdb, String eid, String subjarea, String docType, int timesCited) throws SQLException {
			ArrayList<Value> cvs = new ArrayList<Value>();
			cvs.add(C_eid.createValue(eid));
			cvs.add(C_subjarea.createValue(subjarea));
			cvs.add(C_docType.createValue(docType));
			cvs.add(C_timesCited.createValue(timesCited));
			rdb.insertInto(TBL, cvs);
		}
		//------
		static List<CD_Impact> retrieve(Cluster<RDB> rdb, String eid) throws SQLException {
			// Each row's weighted impact is its citation count times the weight of the subject
			// with the same area and document type.
			List<CD_Impact> list = new ArrayList<CD_Impact>();
			for (List<String> fields : rdb.select(new PgRDB.Fields(C_eid, C_subjarea, C_docType, C_timesCited),
				new From(TBL), new Where(C_eid.eq(eid)))) {
				CD_Impact impact = new CD_Impact();
				int idx = 0;
				impact.v_eid = fields.get(idx++);
				impact.v_subjarea = fields.get(idx++);
				impact.v_docType = fields.get(idx++);
				impact.v_timesCited = textToInteger(fields.get(idx++));
				//------
				CD_Subject subject = CD_Subject.retrieveByName(rdb, impact.v_subjarea, impact.v_docType);
				if (subject != null) {
					impact.v_weightedImpact = impact.v_timesCited * subject.getImpactWeight();
				}
				//------
				list.add(impact);
			}
			return list;
		}
		//------
		double v_weightedImpact = 0.0;
		//------
		static double retrieveWeightedImpact(Cluster<RDB> rdb, String eid) throws SQLException {
			// Averages the weighted impacts over the article's numeric subject codes; only if it
			// has none does it average over the other areas, and num is still 0 at that point.
			// Areas "2700" at 2.0, "2705" at 1.0 and "MEDI" at 3.0 give 1.5, while only "MEDI" at
			// 3.0 and "BIOC" at 1.0 give 2.0. An article with no rows returns 0.0 without being
			// cached, so it is queried again next time.
			Double im = m_eid2impact.get(eid);
			if (im != null) {
				return im;
			}
			int num = 0;
			List<CD_Impact> list = retrieve(rdb, eid);
			double value = 0.0;
			for (CD_Impact impact : list) {
				if (!textIsInteger(impact.v_subjarea)) {
					continue;
				}
				value += impact.v_weightedImpact;
				num += 1;
			}
			if (num > 0) {
				m_eid2impact.put(eid, value / num);
				return value / num;
			}
			double value1 = 0.0;
			for (CD_Impact impact : list) {
				if (textIsInteger(impact.v_subjarea)) {
					continue;
				}
				value1 += impact.v_weightedImpact;
				num += 1;
			}
			if (num > 0) {
				m_eid2impact.put(eid, value1 / num);
				return value1 / num;
			}
			return 0.0;
		}
		//------
		static double retrieveTotalWeightedImpact(Cluster<RDB> rdb, Collection<String> articles) throws SQLException {
			double impact = 0.0;
			// Duplicate eids count once and empty ones are skipped. The result is the sum of
			// per-article weighted impacts, which is 0.0 for an empty collection.
			for (String eid : new HashSet<String>(articles)) {
				if (!textIsValid(eid)) {
					continue;
				}
				impact += retrieveWeightedImpact(rdb, eid);
			}
			return impact;
		}
		static double retrieveMaximumWeightedImpact(Cluster<RDB> rdb, Collection<String> articles) throws SQLException {
			double impact = 0.0;
			// Largest per-article weighted impact, or 0.0 when the collection has no valid eid.
			for (String eid : new HashSet<String>(articles)) {
				if (!textIsValid(eid)) {
					continue;
				}
				double imp = retrieveWeightedImpact(rdb, eid);
				if (impact < imp) {
					impact = imp;
				}
			}
			return impact;
		}
	}
	
	/**
	 * List of article rows in query order, with conversion to the id sets used for set arithmetic.
	 */
	static class AAAList extends ArrayList<CD_Article> {
		AAASet toSet() {
			AAASet set = new AAASet();
			for (CD_Article article : this) {
				set.add(article);
			}
			return set;
		}
		/**
		 * True when some row pairs this author with this afid; auid and afid must not be null.
		 */
		boolean hasAA(String auid, String afid) {
			for (CD_Article article : this) {
				if (auid.equals(article.v_auid) && afid.equals(article.v_afid)) {
					return true;
				}
			}
			return false;
		}
		AAAList extractAA(String auid, String afid) {
			AAAList list = new AAAList();
			for (CD_Article article : this) {
				if (auid.equals(article.v_auid) && afid.equals(article.v_afid)) {
					list.add(article);
				}
			}
			return list;
		}
	}
	
	/**
	 * Three independent id sets gathered from article rows. merge, retain and remove act on each
	 * set separately, so the pairing between an article, its authors and its afids is lost. For
	 * example, after retain an author stays if present on both sides, regardless of which articles
	 * remain. isEmpty looks only at the article ids.
	 */
	static class AAASet {
		Set<String> s_eids = new HashSet<String>();
		Set<String> s_auids = new HashSet<String>();
		Set<String> s_afids = new HashSet<String>();
		
		AAASet() {}
		/**
		 * Copy constructor. The new sets are filled from other's but are separate objects, so
		 * later changes to either side do not affect the other.
		 */
		AAASet(AAASet other) {
			merge(other);
		}
		
		void merge(AAASet other) {
			s_eids.addAll(other.s_eids);
			s_auids.addAll(other.s_auids);
			s_afids.addAll(other.s_afids);
		}
		void merge(AAAList other) {
			for (CD_Article article : other) {
				add(article);
			}
		}
		
		void addList(AAAList list) {
			merge(list.toSet());
		}
		void add(CD_Article article) {
			s_eids.add(article.v_eid);
			s_auids.add(article.v_auid);
			s_afids.add(article.v_afid);
		}
		void retain(AAASet other) {
			s_eids.retainAll(other.s_eids);
			s_auids.retainAll(other.s_auids);
			s_afids.retainAll(other.s_afids);
		}
		void remove(AAASet other) {
			s_eids.removeAll(other.s_eids);
			s_auids.removeAll(other.s_auids);
			s_afids.removeAll(other.s_afids);
		}
		//------
		boolean isEmpty() {
			return s_eids.isEmpty();
		}
	}
	
	/**
	 * Spreadsheet column: the header name and its explanation shown on the explanation sheet.
	 */
	static class SSColumn1 {
		String name;
		String description1;
		SSColumn1(String n, String d1) {
			name = n;
			description1 = d1;
		}
	}

	/**
	 * Headers for the author sheet. The order must match the cells analyzeScopusCustomData_Author
	 * adds: id, name and year, then article count and impact for the all, interior, exterior and
	 * outside sets.
	 */
	static SSColumn1[] ssColumns_author = {
		new SSColumn1("AUID", "著者のID"),
		new SSColumn1("Name", "著者名"),
		new SSColumn1("YEAR", "対象年"),
		new SSColumn1("ARTs", "著者(AUID)に紐づいているArticle数"),
		new SSColumn1("Impact", "ARTsの対象となったArticleのインパクトの和．"),
		new SSColumn1("IN.ARTs", "著者(AUID)に紐づいているArticle数"),
		new SSColumn1("IN.Impact", "ARTsの対象となったArticleのインパクトの和．"),
		new SSColumn1("EX.ARTs", "著者(AUID)に紐づいているArticle数（組織(AFID)の所属Articleを排除）"),
		new SSColumn1("EX.Impact", "ARTsの対象となったArticleのインパクトの和．"),
		new SSColumn1("OUT.ARTs", "著者(AUID)に紐づいているArticle数（共著がある場合を含む）"),
		new SSColumn1("OUT.Impact", "ARTsの対象となったArticleのインパクトの和．"),
	};
	
	/**
	 * Requires -affiliation-name. Writes one workbook over all subject areas, then one per subject
	 * code in the list, each limited to articles carrying that code. The single-code set
	 * round-trips through csv2set and set2csv, so MEDI yields the file name
	 * "affiliation2-asjc/MEDI".
	 */
	private void opAnalyzeScopusCustomData(Config config, List<String> args) throws UTLFException, IOException, SQLException {
		//::
		List<String> rargs = new ArrayList<String>(args);
		List<Affiliation> l_affiliations = null;
		while (rargs.size() > 0) {
			String opt = rargs.remove(0);
			switch (opt) {
			case "-affiliation-name": {
				if (rargs.size() > 0) {
					File file = new File(rargs.remove(0));
					l_affiliations = load_affiliation(file);
				}
				}break;
			default:
				System.err.println("ERROR: Unknown Option: " + opt);
				break;
			}
		}
		if (l_affiliations == null) {
			System.err.println("ERROR: -affiliation-name must be defined!");
			return;
		}
		//------
		opAnalyzeScopusCustomData_Affiliation2(config, l_affiliations, "affiliation2-documents", null);
		for (String subjareas : new String[] {"AGRI", "ARTS", "BIOC", "BUSI", "CENG", "CHEM", "COMP", "DECI", "DENT", "EART",
					"ECON", "ENER", "ENGI", "ENVI", "HEAL", "IMMU", "MATE", "MATH", "MEDI", "MULT", "NEUR",
					"NURS", "PHAR", "PHYS", "PSYC", "SOCI", "VETE"}) {
			Set<String> s_subjareas = new TreeSet<String>(csv2set(subjareas));
			opAnalyzeScopusCustomData_Affiliation2(config, l_affiliations, "affiliation2-asjc/" + set2csv(s_subjareas), s_subjareas);
		}
		//------
		config.waitForWorkers();
	}
	
	/**
	 * Writes an author workbook: an explanation sheet from ssColumns_author and one data sheet for
	 * the fixed years 2007 through 2016, covering authors under s_myAFIDs. Saving runs in a
	 * worker, so the file is complete only after the caller waits for the configuration's workers.
	 */
	private void opAnalyzeScopusCustomData_Author(Config config, File file, Set<String> s_myAFIDs) throws UTLFException, IOException, SQLException {
		System.err.println("Target: " + file);
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET",
			EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart("author-documents");
		{
			EdbDoc.Container table = EdbDoc.createTable().add(EdbDoc.createTableTitle("説明"));
			EdbDoc.Container head = EdbDoc.createTableRow().add(
				EdbDoc.createCell("項目名"),
				EdbDoc.createCell("説明")
				).enclosedBy(CT.TableHead);
			EdbDoc.Container body = EdbDoc.createTableBody();
			for (SSColumn1 c : ssColumns_author) {
				EdbDoc.Container row = EdbDoc.createTableRow().add(
					EdbDoc.createCell(c.name),
					EdbDoc.createCell(c.description1));
				body.add(row);
			}
			uss.print(table.add(head, body));
		}
		int FROM = 2007;
		int TO = 2016;
		analyzeScopusCustomData_Author(config, uss, "DATA", s_myAFIDs, FROM, TO);
		uss.printEnd();
		config.startWorker(cfg -> {
			List<Saver> savers = ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(file, 64, false);
			USS.waitForSpreadSheetSavers(savers);
		}, config);
	}
	
	/**
	 * Writes one row per author and year for every author with a row under s_AFIDs. All is the
	 * author's articles of the target types in that year, In is those under s_AFIDs, Out is All
	 * minus In, and Ex is Out minus every article of the organization in any year. For example,
	 * All {e1, e2, e3} and In {e1}, with the organization also listing e2 through a co-author,
	 * give Out {e2, e3} and Ex {e3}.
	 */
	private void analyzeScopusCustomData_Author(Config config, EdbPrint uss, String sheetName, Set<String> s_AFIDs, int from, int to) throws SQLException {
		Cluster<RDB> rdb = config.getRDBCluster();
		uss.tableStart(0, 0);
		uss.print(EdbDoc.createTableTitle(sheetName));
		EdbDoc.Container row = EdbDoc.createTableRow();
		for (SSColumn1 c : ssColumns_author) {
			row.add(EdbDoc.createCell(c.name));
		}
		uss.print(row.enclosedBy(CT.TableHead));
		//------
		List<String> l_auids = CD_Author.retrieveIdsByAffiliation(rdb, s_AFIDs);
		// Null condition: the organization's articles of every year and document type, used to
		// drop co-authored articles from Ex.
		AAASet mySet = CD_Article.retrieveByAffiliation(rdb, null, s_AFIDs).toSet();
		TextProgress tprog = new TextProgress(System.err, 256, 1024, l_auids.size());
		tprog.begin();
		List<EdbDoc.Container> rows = Collections.synchronizedList(new ArrayList<EdbDoc.Container>());
		// A separate pool, so the waitForWorkers below waits for these author tasks.
		TaskWorkers taskWorkers = new TaskWorkers(config, config.getWorkers());
		for (String id : l_auids) {
			taskWorkers.startWorker((cfg, auid) -> {
				//------
				String name = idNameCollection2Name(CD_Author.retrieveById(rdb, auid), 1000);
				//------
				for (int year = from; year <= to; ++year) {
					EdbDate2 targetPeriod = new EdbDate2(new EdbDate(year, 0, 0), new EdbDate(year, 99, 99));
					CD_Condition condition = new CD_Condition(targetPeriod, s_target_docTypes);
					AAASet authorSetAll = CD_Article.retrieveByAuthor(rdb, condition, auid).toSet();
					AAASet authorSetIn = CD_Article.retrieveByAuthorInterior(rdb, condition, auid, s_AFIDs).toSet();
					AAASet authorSetOut = new AAASet(authorSetAll);
					authorSetOut.remove(authorSetIn);
					AAASet authorSetEx = new AAASet(authorSetOut);
					authorSetEx.remove(mySet);
					//------
					EdbDoc.Container row1 = EdbDoc.createTableRow();
					row1.add(
						EdbDoc.createCell(auid),
						EdbDoc.createCell(name),
						EdbDoc.createCell(new EdbDoc.IntegerText(year))
					);
					//------
					row1.add(createCellARTsImpact(rdb, authorSetAll.s_eids));
					row1.add(createCellARTsImpact(rdb, authorSetIn.s_eids));
					row1.add(createCellARTsImpact(rdb, authorSetEx.s_eids));
					row1.add(createCellARTsImpact(rdb, authorSetOut.s_eids));
					//------
					rows.add(row1);
				}
			}, config, id);
			tprog.incrementAndGet();
		}
		tprog.end();
		taskWorkers.waitForWorkers();
		//------
		System.err.print("Generate sheet (auids: " + l_auids.size() + ", rows=" + rows.size() + ")...");
		// Rows were added in completion order, so the sheet is not sorted by author or year.
		uss.print(EdbDoc.createTableBody().add(rows));
		uss.tableEnd();
		System.err.println("done.");
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private void opAnalyzeScopusCustomData_Affiliation(Config config) throws UTLFException, IOException, SQLException {
		// Writes the affiliation workbook: an explanation sheet, one sheet over 2007 to 2016, then
		// one sheet per five-year window moving by one year, from 2007-2011 through 2012-2016, six
		// in all.
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET",
			EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart("affiliation-documents");
		{
			EdbDoc.Container table = EdbDoc.createTable().add(EdbDoc.createTableTitle("説明"));
			EdbDoc.Container head = EdbDoc.createTableRow().add(
				EdbDoc.createCell("項目名"),
				EdbDoc.createCell("説明（SRC/DST=ALLの場合）"),
				EdbDoc.createCell("説明（SRC/DST!=ALLの場合）")
				).enclosedBy(CT.TableHead);
			EdbDoc.Container body = EdbDoc.createTableBody();
			for (SSColumn2 c : ssColumns_affiliation) {
				EdbDoc.Container row = EdbDoc.createTableRow().add(
					EdbDoc.createCell(c.name));
				// Every entry in ssColumns_affiliation has a second description, so rows here get
				// two description cells; the other branch serves entries without one.
				if (c.description2 == null) {
					row.add(EdbDoc.createCell(1, 2, c.description1));
				} else {
					row.add(
						EdbDoc.createCell(c.description1),
						EdbDoc.createCell(c.description2)
					);
				}
				body.add(row);
			}
			uss.print(table.add(head, body));
		}
		int FROM = 2007;
		int TO = 2016;
		analyzeScopusCustomData_Affiliation(config, uss, FROM + "-" + TO, null);
		int YEARs = 5;
		for (int from = FROM; from + YEARs - 1 <= TO; ++from) {
			int to = from + YEARs - 1;
			analyzeScopusCustomData_Affiliation(config, uss, from + "-" + to,
				new EdbDate2(new EdbDate(from, 0, 0), new EdbDate(to, 99, 99)));
		}
		uss.printEnd();
		System.err.print("Generate spreadsheets...");
		List<Saver> savers = ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File("affiliation-documents"), 64, false);
		USS.waitForSpreadSheetSavers(savers);
		System.err.println("done.");
	}
	
	/**
	 * Makes two passes over the affiliation ids. First, each afid's articles of the target types
	 * in the period are collected, and only afids with at least Threshold_ARTs distinct articles
	 * are kept. Then each kept afid gets a row for its moved, incoming and outgoing authors,
	 * followed by pair rows for other kept afids those authors reached.
	 */
	private void analyzeScopusCustomData_Affiliation(Config config, EdbPrint uss, String sheetName, EdbDate2 targetPeriod) throws SQLException {
		Cluster<RDB> rdb = config.getRDBCluster();
		System.err.println("Target: " + sheetName);
		uss.tableStart(0, 0);
		uss.print(EdbDoc.createTableTitle(sheetName));
		EdbDoc.Container row = EdbDoc.createTableRow();
		for (SSColumn2 c : ssColumns_affiliation) {
			row.add(EdbDoc.createCell(c.name));
		}
		uss.print(row.enclosedBy(CT.TableHead));
		//------
		List<String> l_afids = CD_Affiliation.retrieveIds(rdb);
		Map<String, AAASet> m_afid2aaaSet = Collections.synchronizedMap(new HashMap<String, AAASet>());
		System.err.print("Collecting affiliations...");
		for (String id : l_afids) {
			config.startWorker((cfg, afid) -> {
				if (!textIsValid(afid)) {
					return;
				}
				Set<String> s_afids = new HashSet<String>(Arrays.asList(afid));
				AAASet set = CD_Article.retrieveByAffiliation(rdb,
					new CD_Condition(targetPeriod, s_target_docTypes), s_afids).toSet();
				if (set.s_eids.size() < Threshold_ARTs) {
					return;
				}
				m_afid2aaaSet.put(afid, set);
			}, config, id);
		}
		config.waitForWorkers();
		System.err.println("done.");
		TextProgress tprog = new TextProgress(System.err, 256, 1024, l_afids.size());
		tprog.begin();
		List<EdbDoc.Container> rows = Collections.synchronizedList(new ArrayList<EdbDoc.Container>());
		for (String id : l_afids) {
			config.startWorker((cfg, afid) -> {
				if (!m_afid2aaaSet.containsKey(afid)) {
					return;
				}
				//------
				Affiliation affiliation = m_afid2affiliation.get(afid);
				// Uses the sheet's group name when the afid is known there; otherwise the distinct
				// names stored for it, joined by newlines.
				String name = (affiliation != null) ? affiliation.getName() : idNameCollection2Name(CD_Affiliation.retrieveById(rdb, afid), 2000);
				AAASet mine = m_afid2aaaSet.get(afid);
				AAASet aa_moved_all = new AAASet();
				HashMap<String, AAASet> m_auid2exteriorSet = new HashMap<String, AAASet>();
				AAASet aa_moved_exterior = new AAASet();
				AAASet aa_incoming_all = new AAASet();
				AAASet aa_incoming_before = new AAASet();
				AAASet aa_outgoing_all = new AAASet();
				AAASet aa_outgoing_after = new AAASet();
				//------
				Set<String> s_afids = new HashSet<String>(Arrays.asList(afid));
				// With s_afids2 null, moving means having articles at any affiliation outside
				// afid. A moved author counts as incoming when exterior articles precede the first
				// interior one, and as outgoing when some follow the last one; the same author can
				// be both.
				for (String auid : mine.s_auids) {
					if (!CD_Article.authorHasBeenMoved(rdb, new CD_Condition(targetPeriod, null), auid, s_afids, null)) {
						continue;
					}
					//------
					AAASet authorSet = CD_Article.retrieveByAuthor(rdb, new CD_Condition(targetPeriod, null), auid).toSet();
					aa_moved_all.merge(authorSet);
					AAAList l_exterior = CD_Article.retrieveByAuthorExterior(rdb, new CD_Condition(targetPeriod, null), auid, s_afids, null);
					// Kept per author so the pair rows below can test which other affiliations
					// each author reached.
					m_auid2exteriorSet.put(auid, l_exterior.toSet());
					aa_moved_exterior.merge(l_exterior);
					//------
					AAASet before = CD_Article.retrieveByAuthorBefore(rdb, new CD_Condition(targetPeriod, null), auid, s_afids, null).toSet();
					if (!before.isEmpty()) {
						aa_incoming_before.merge(before);
						aa_incoming_all.merge(authorSet);
					}
					//------
					AAASet after = CD_Article.retrieveByAuthorAfter(rdb, new CD_Condition(targetPeriod, null), auid, s_afids, null).toSet();
					if (!after.isEmpty()) {
						aa_outgoing_after.merge(after);
						aa_outgoing_all.merge(authorSet);
					}
					//------
				}
				//------
				EdbDoc.Container row1 = EdbDoc.createTableRow();
				row1.add(
					EdbDoc.createCell(sheetName),
					EdbDoc.createCell(afid),
					EdbDoc.createCell(name),
					EdbDoc.createCell(new EdbDoc.IntegerText(mine.s_auids.size())),
					createCellARTsImpact(rdb, mine.s_eids)
				);
				//------
				row1.add(EdbDoc.createCell("ALL"));
				row1.add(createMovingColumns(rdb, mine, aa_moved_all, aa_moved_exterior));
				row1.add(createMovingColumns(rdb, mine, aa_incoming_all, aa_incoming_before));
				//------
				row1.add(createMovingColumns(rdb, mine, aa_outgoing_all, aa_outgoing_after));
				//------
				rows.add(row1);
				//------
				if (aa_moved_exterior.s_eids.size() >= Threshold_ARTs2) {
					for (String id2 : aa_moved_exterior.s_afids) {
						//------
						if (!m_afid2aaaSet.containsKey(id2) || id2.equals(afid)) {
							continue;
						}
						// Copy so that retain does not shrink aa_moved_all for the next
						// destination.
						AAASet aaa = new AAASet(aa_moved_all);
						if (!aaa.s_afids.contains(id2)) {
							continue;
						}
						AAASet other = m_afid2aaaSet.get(id2);
						aaa.retain(other);
						if (aaa.s_eids.size() < Threshold_ARTs2 || aaa.s_auids.isEmpty()) {
							continue;
						}
						//------
						cfg.startWorker((cfg2, id1, afid2) -> {
							//------
							AAASet aa_moved2_all = new AAASet();
							// This task is started after the author loop, so the captured sets and
							// m_auid2exteriorSet are no longer changed while it runs.
							AAASet aa_moved2_exterior = new AAASet();
							AAASet aa_incoming2_all = new AAASet();
							AAASet aa_incoming2_before = new AAASet();
							AAASet aa_outgoing2_all = new AAASet();
							AAASet aa_outgoing2_after = new AAASet();
							Set<String> s_afids2 = new HashSet<String>(Arrays.asList(afid2));
							// Repeats the per-author analysis with movement limited to afid2,
							// skipping authors whose kept exterior rows never reached it.
							for (String auid1 : aa_moved_exterior.s_auids) {
								AAASet exteriorSet = m_auid2exteriorSet.get(auid1);
								if (exteriorSet == null || !exteriorSet.s_afids.contains(afid2)) {
									continue;
								}
								if (!CD_Article.authorHasBeenMoved(rdb, new CD_Condition(targetPeriod, null), auid1, s_afids, s_afids2)) {
									continue;
								}
								//::
								AAASet authorSet1 = CD_Article.retrieveByAuthor(rdb, new CD_Condition(targetPeriod, null), auid1).toSet();
								aa_moved2_all.merge(authorSet1);
								//------
								aa_moved2_exterior.merge(CD_Article.retrieveByAuthorExterior(rdb, new CD_Condition(targetPeriod, null), auid1, s_afids, s_afids2));
								//------
								AAASet before = CD_Article.retrieveByAuthorBefore(rdb, new CD_Condition(targetPeriod, null), auid1, s_afids, s_afids2).toSet();
								if (!before.isEmpty()) {
									aa_incoming2_before.merge(before);
									aa_incoming2_all.merge(authorSet1);
								}
								AAASet after = CD_Article.retrieveByAuthorAfter(rdb, new CD_Condition(targetPeriod, null), auid1, s_afids, s_afids2).toSet();
								if (!after.isEmpty()) {
									aa_outgoing2_after.merge(after);
									aa_outgoing2_all.merge(authorSet1);
								}
								//------
							}
							//::
							AAASet intersection = new AAASet(mine);
							intersection.retain(other);
							//------
							if (intersection.s_eids.size() < Threshold_ARTs2 && aa_moved2_exterior.s_eids.size() < Threshold_ARTs2) {
								return;
							}
							//------
							EdbDoc.Container row2 = EdbDoc.createTableRow();
							row2.add(
								EdbDoc.createCell(sheetName),
								EdbDoc.createCell(afid),
								EdbDoc.createCell(""),
								EdbDoc.createCell(new EdbDoc.IntegerText(intersection.s_auids.size())),
								createCellARTsImpact(rdb, intersection.s_eids)
							);
							row2.add(EdbDoc.createCell(afid2));
							row2.add(createMovingColumns(rdb, mine, aa_moved2_all, aa_moved2_exterior));
							//------
							row2.add(createMovingColumns(rdb, mine, aa_incoming2_all, aa_incoming2_before));
							//------
							row2.add(createMovingColumns(rdb, mine, aa_outgoing2_all, aa_outgoing2_after));
							//------
							rows.add(row2);
							//------
						}, cfg, afid, id2, 0);
					}
				}
				//------
			}, config, id);
			tprog.incrementAndGet();
		}
		tprog.end();
		config.waitForWorkers();
		System.err.print("Generate sheet (afids: " + m_afid2aaaSet.size() + ", rows=" + rows.size() + ")...");
		uss.print(EdbDoc.createTableBody().add(rows));
		uss.tableEnd();
		System.err.println("done.");
	}
	
	/**
	 * Fixed leading columns of the affiliation2 sheets. Each data sheet adds one "AF<no>" column
	 * per affiliation after them, and the explanation sheet lists those codes with their names.
	 */
	static SSColumn1[] ssColumns_affiliation2 = {
		new SSColumn1("No", "番号（ソート用）"),
		new SSColumn1("AFID", "組織のID"),
		new SSColumn1("Name", "組織の名称"),
		new SSColumn1("Classification", "組織の属性"),
		new SSColumn1("AUIDs", "組織(AFID)に紐づいている著者(AUID)の数（Articleの著者，論文著者の所属欄から抽出）．"),
		new SSColumn1("ARTs", "組織(AFID)に紐づいているArticleの総数．"),
		new SSColumn1("Impact", "ARTsの対象となったArticleのインパクトの和．"),
		new SSColumn1("Impact/ARTs", "平均インパクト"),
		new SSColumn1("ALL", "組織(AF＊)の総合値"),
	};
	
	/**
	 * Builds one workbook: an explanation sheet, then eight data sheets. Each group's articles are
	 * collected twice: mine with the target document types and optional subject areas, and
	 * mine_all with no filter. The cross analysis then fills the per-destination results that the
	 * sheets print.
	 */
	private void opAnalyzeScopusCustomData_Affiliation2(Config config, List<Affiliation> l_affiliations, String filename, Collection<String> s_subjareas) throws UTLFException, IOException, SQLException {
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET",
			EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart(filename);
		{
			EdbDoc.Container table = EdbDoc.createTable().add(EdbDoc.createTableTitle("説明"));
			EdbDoc.Container head = EdbDoc.createTableRow().add(
				EdbDoc.createCell("項目名"),
				EdbDoc.createCell("説明")
				).enclosedBy(CT.TableHead);
			EdbDoc.Container body = EdbDoc.createTableBody();
			for (SSColumn1 c : ssColumns_affiliation2) {
				EdbDoc.Container row = EdbDoc.createTableRow().add(
					EdbDoc.createCell(c.name),
					EdbDoc.createCell(c.description1));
				body.add(row);
			}
			for (Affiliation aff : l_affiliations) {
				EdbDoc.Container row = EdbDoc.createTableRow().add(
					EdbDoc.createCell("AF" + aff.no),
					EdbDoc.createCell(aff.getName() + "（" + aff.kind + "）"));
				body.add(row);
			}
			uss.print(table.add(head, body));
		}
		Cluster<RDB> rdb = config.getRDBCluster();
		Map<String, Affiliation2Info> m_afid2info = Collections.synchronizedMap(new HashMap<String, Affiliation2Info>());
		//------
		CD_Condition condition_for_impact = new CD_Condition(null, s_target_docTypes);
		if (s_subjareas != null) {
			condition_for_impact.s_subjareas = s_subjareas;
		}
		//------
		System.err.print("Collecting affiliations...");
		for (Affiliation aff : l_affiliations) {
			config.startWorker((cfg, affiliation) -> {
				Affiliation2Info info = new Affiliation2Info(affiliation.afid);
				info.mine = CD_Article.retrieveByAffiliation(rdb, condition_for_impact, affiliation.s_afids).toSet();
				info.mine_all = CD_Article.retrieveByAffiliation(rdb, null, affiliation.s_afids).toSet();
				// Keyed by the group's canonical afid, which is how the later passes look groups
				// up.
				m_afid2info.put(affiliation.afid, info);
			}, config, aff);
		}
		// Collection must finish before the cross analysis below. That analysis passes a null
		// move-check condition, so movement is judged on every row of an author, in any year or
		// document type.
		config.waitForWorkers();
		System.err.println("done.");
		//------
		int FROM = 2007;
		int TO = 2016;
		//------
		analyzeScopusCustomData_Affiliation2(config, condition_for_impact, null, l_affiliations, m_afid2info);
		// The TreeMap keys fix the sheet order, 2 through 9, whatever order the workers finish in.
		Map<Integer, Container> m_sheets = Collections.synchronizedMap(new TreeMap<Integer, Container>());
		// The first two characters of each sheet name pick shared articles or movers, and the rest
		// picks the measure; see printScopusCustomData_Affiliation2.
		config.startWorker(cfg -> m_sheets.put(2,
			printScopusCustomData_Affiliation2(cfg, "異動ARTs", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(3,
			printScopusCustomData_Affiliation2(cfg, "異動Impact", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(4,
			printScopusCustomData_Affiliation2(cfg, "異動Impact(AVG)", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(5,
			printScopusCustomData_Affiliation2(cfg, "異動Impact(MAX)", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(6,
			printScopusCustomData_Affiliation2(cfg, "共通ARTs", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(7,
			printScopusCustomData_Affiliation2(cfg, "共通Impact", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(8,
			printScopusCustomData_Affiliation2(cfg, "共通Impact(AVG)", l_affiliations, m_afid2info)), config);
		config.startWorker(cfg -> m_sheets.put(9,
			printScopusCustomData_Affiliation2(cfg, "共通Impact(MAX)", l_affiliations, m_afid2info)), config);
		config.waitForWorkers();
		System.err.println();
		for (Container sheets : m_sheets.values()) {
			uss.print(sheets);
		}
		uss.printEnd();
		System.err.print("Generate spreadsheets (" + filename + ")...");
		List<Saver> savers = ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(filename), 64, false);
		USS.waitForSpreadSheetSavers(savers);
		System.err.println("done.");
	}
	
	/**
	 * Per-group results of the cross analysis. mine and mine_all come from the collection pass.
	 * intersection_total, outgoing_total and both maps are written only by the group's own source
	 * task. dest_intersection_total and incoming_total are written by other groups' tasks, so they
	 * are locked when merged.
	 */
	static class Affiliation2Info {
		String afid;
		AAASet mine;
		AAASet mine_all;
		AAASet outgoing_total = new AAASet();
		AAASet intersection_total = new AAASet();
		AAASet dest_intersection_total = new AAASet();
		AAASet incoming_total = new AAASet();
		//------
		Map<String, AAASet> m_dest2intersection = Collections.synchronizedMap(new HashMap<String, AAASet>());
		Map<String, AAASet> m_dest2intersection_all = Collections.synchronizedMap(new HashMap<String, AAASet>());
		//------
		Affiliation2Info(String id) {
			afid = id;
		}
	}
	
	/**
	 * For every source and destination group, including a group paired with itself, records the
	 * shared articles and the articles of authors who moved from source to destination. Candidates
	 * are authors present in both groups' unfiltered sets. Each candidate is tested by
	 * authorHasBeenMovedAfter in a nested pool, and a mover's articles under condition_for_impact
	 * are added to aa_author.
	 */
	private void analyzeScopusCustomData_Affiliation2(
		Config config, CD_Condition condition_for_impact, CD_Condition condition_for_moveCheck,
		List<Affiliation> l_affiliations, Map<String, Affiliation2Info> m_afid2info
		) throws SQLException {
		Cluster<RDB> rdb = config.getRDBCluster();
		//------
		TaskWorkers taskWorkers = new TaskWorkers(config, config.getWorkers());
		for (Affiliation src : l_affiliations) {
			taskWorkers.startWorker((mgr, source) -> {
				Affiliation2Info info = m_afid2info.get(source.afid);
				if (info == null) {
					return;
				}
				AAASet mine = info.mine;
				AAASet mine_all = info.mine_all;
				//------
				for (Affiliation destination : l_affiliations) {
					Affiliation2Info other = m_afid2info.get(destination.afid);
					//------
					AAASet intersection = new AAASet(mine);
					// retain intersects each id set separately, so the shared authors are not tied
					// to the shared articles.
					intersection.retain(other.mine);
					//------
					info.m_dest2intersection.put(destination.afid, intersection);
					info.intersection_total.merge(intersection);
					//------
					AAASet intersection_all = new AAASet(mine_all);
					intersection_all.retain(other.mine_all);
					//------
					{
						AAASet aa_author = new AAASet();
						//------
						//+++++++++++++++++
						TaskWorkers mgr2 = new TaskWorkers(mgr, mgr.getWorkers());
						// Only authors in both unfiltered sets can have moved between the two
						// groups, so the check runs on this smaller set.
						for (String auid : intersection_all.s_auids) {
							mgr2.startWorker((m) -> {
								AAAList l_after = CD_Article.authorHasBeenMovedAfter(rdb, condition_for_moveCheck, auid, source.s_afids, destination.s_afids);
								if (l_after == null) {
									return;
								}
								//------
								AAAList l_author = CD_Article.retrieveByAuthor(rdb, condition_for_impact, auid);
								//------
								synchronized(aa_author) {
									// aa_author is shared by the nested tasks, hence the lock.
									aa_author.merge(l_author);
								}
							}, mgr2);
						}
						// All nested checks must finish before aa_author is merged into the
						// totals.
						mgr2.waitForWorkers();
						//+++++++++++++++++
						//------
						info.outgoing_total.merge(aa_author);
						info.m_dest2intersection_all.put(destination.afid, aa_author);
						//------
						synchronized(other.incoming_total) {
							other.incoming_total.merge(aa_author);
						}
						//------
						synchronized(other.dest_intersection_total) {
							other.dest_intersection_total.merge(intersection);
						}
						//------
					}
					//------
				}
				//------
			}, taskWorkers, src);
		}
		taskWorkers.waitForWorkers();
	}
	
	/**
	 * Builds one sheet, whose name is also its mode. The first two characters choose the data,
	 * "共通" for shared articles or "異動" for movers, and the rest names the measure for
	 * createModeCell; "異動Impact(AVG)", for example, uses the movers' maps with measure
	 * "Impact(AVG)". There is one row per source group, preceded by two summary rows.
	 */
	private EdbDoc.Container printScopusCustomData_Affiliation2(
		Config config, String sheetName, List<Affiliation> l_affiliations, Map<String, Affiliation2Info> m_afid2info
		) throws SQLException {
		Cluster<RDB> rdb = config.getRDBCluster();
		//------
		String mode = sheetName;
		System.err.print("[" + sheetName + "]");
		//------
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(sheetName));
		EdbDoc.Container row = EdbDoc.createTableRow();
		for (SSColumn1 c : ssColumns_affiliation2) {
			row.add(EdbDoc.createCell(c.name));
		}
		for (Affiliation aff : l_affiliations) {
			row.add(EdbDoc.createCell("AF" + aff.no));
		}
		table.add(row.enclosedBy(CT.TableHead));
		//------
		Map<Integer, EdbDoc.Container> rows = Collections.synchronizedMap(new TreeMap<Integer, EdbDoc.Container>());
		TaskWorkers taskWorkers = new TaskWorkers(config, config.getWorkers());
		for (Affiliation src : l_affiliations) {
			taskWorkers.startWorker((cfg, source) -> {
				Affiliation2Info info1 = m_afid2info.get(source.afid);
				if (info1 == null) {
					return;
				}
				EdbDoc.Container row4 = EdbDoc.createTableRow();
				// Counts only articles of the target types with any subject filter, as collected
				// into mine.
				int arts = info1.mine.s_eids.size();
				double impact = CD_Impact.retrieveTotalWeightedImpact(rdb, info1.mine.s_eids);
				row4.add(
					EdbDoc.createCell(new EdbDoc.IntegerText(source.no)),
					EdbDoc.createCell(source.afid),
					EdbDoc.createCell(source.getName()),
					EdbDoc.createCell(source.kind),
					EdbDoc.createCell(new EdbDoc.IntegerText(info1.mine.s_auids.size())),
					EdbDoc.createCell(new EdbDoc.IntegerText(arts)),
					EdbDoc.createCell(new EdbDoc.RealText(3, impact))
				);
				// Average impact per article, left blank when there are no articles so there is no
				// division by zero.
				row4.add(arts > 0 ? EdbDoc.createCell(new EdbDoc.RealText(3, impact / arts)) : EdbDoc.BlankCell);
				//------
				EdbDoc.Container row2k1 = new EdbDoc.Container();
				for (Affiliation destination : l_affiliations) {
					// The diagonal cell stays blank.
					if (source == destination) {
						row2k1.add(EdbDoc.BlankCell);
						continue;
					}
					Affiliation2Info other = m_afid2info.get(destination.afid);
					if (other == null) {
						row2k1.add(EdbDoc.BlankCell);
						continue;
					}
					//------
					switch (mode.substring(0, 2)) {
					case "共通":
						row2k1.add(createModeCell(rdb, info1.m_dest2intersection.get(destination.afid), mode.substring(2)));
						break;
					case "異動":
						row2k1.add(createModeCell(rdb, info1.m_dest2intersection_all.get(destination.afid), mode.substring(2)));
						break;
					default:
						System.err.println("Unknown mode: " + mode);
						break;
					}
					//------
				}
				// The ALL column: shared articles with every destination together, or the movers'
				// articles to every destination together.
				switch (mode.substring(0, 2)) {
				case "共通":
					row4.add(createModeCell(rdb, info1.intersection_total, mode.substring(2)));
					break;
				case "異動":
					row4.add(createModeCell(rdb, info1.outgoing_total, mode.substring(2)));
					break;
				default:
					row4.add(EdbDoc.BlankCell);
					break;
				}
				//------
				row4.add(row2k1);
				//------
				rows.put(source.no, row4);
			}, config, src);
		}
		taskWorkers.waitForWorkers();
		//------
		EdbDoc.Container body = EdbDoc.createTableBody();
		// First summary row: each destination's own articles under the chosen measure, the same in
		// both modes. Six blanks fill the leading columns after the label cells, so three plus six
		// cells match the nine in ssColumns_affiliation2.
		EdbDoc.Container row1 = EdbDoc.createTableRow();
		row1.add(
			EdbDoc.BlankCell,
			EdbDoc.createCell("ALL"),
			EdbDoc.createCell("組織全体"),
			EdbDoc.repeat(6, EdbDoc.BlankCell)
		);
		for (Affiliation dst : l_affiliations) {
			Affiliation2Info info = m_afid2info.get(dst.afid);
			if (info == null) {
				row1.add(EdbDoc.BlankCell);
				continue;
			}
			//------
			switch (mode.substring(0, 2)) {
			case "共通":
				row1.add(createModeCell(rdb, info.mine, mode.substring(2)));
				break;
			case "異動":
				row1.add(createModeCell(rdb, info.mine, mode.substring(2)));
				break;
			default:
				row1.add(EdbDoc.BlankCell);
				break;
			}
			//------
		}
		body.add(row1);
		// Second summary row: what each destination received from all sources, either shared
		// articles or incoming movers' articles.
		EdbDoc.Container row2 = EdbDoc.createTableRow();
		row2.add(
			EdbDoc.BlankCell,
			EdbDoc.createCell("ALL"),
			EdbDoc.createCell(mode),
			EdbDoc.repeat(6, EdbDoc.BlankCell)
		);
		for (Affiliation dst : l_affiliations) {
			Affiliation2Info info = m_afid2info.get(dst.afid);
			if (info == null) {
				row2.add(EdbDoc.BlankCell);
				continue;
			}
			//------
			switch (mode.substring(0, 2)) {
			case "共通":
				row2.add(createModeCell(rdb, info.dest_intersection_total, mode.substring(2)));
				break;
			case "異動":
				row2.add(createModeCell(rdb, info.incoming_total, mode.substring(2)));
				break;
			default:
				row2.add(EdbDoc.BlankCell);
				break;
			}
			//------
		}
		body.add(row2);
		//------
		for (EdbDoc.Container row3 : rows.values()) {
			// Source rows follow the summaries in No order.
			body.add(row3);
		}
		//------
		table.add(body);
		//------
		return table;
	}
	
	/**
	 * Turns a set into the cell for one measure: author count, article count, summed weighted
	 * impact, that sum divided by the article count, or the largest per-article impact. A zero
	 * count or an unknown measure gives a blank cell. So a total of 6.0 over 4 articles reads 1.5
	 * under "Impact(AVG)", while an empty set stays blank.
	 */
	EdbDoc.Content createModeCell(Cluster<RDB> rdb, AAASet set, String mode) throws SQLException {
		int auids = set.s_auids.size();
		int arts = set.s_eids.size();
		switch (mode) {
		case "AUIDs":
			if (auids > 0) {
				return EdbDoc.createCell(new EdbDoc.IntegerText(auids));
			}
			break;
		case "ARTs":
			if (arts > 0) {
				return EdbDoc.createCell(new EdbDoc.IntegerText(arts));
			}
			break;
		case "Impact":
			if (arts > 0) {
				return EdbDoc.createCell(new EdbDoc.RealText(3, CD_Impact.retrieveTotalWeightedImpact(rdb, set.s_eids)));
			}
			break;
		case "Impact(AVG)":
			if (arts > 0) {
				return EdbDoc.createCell(new EdbDoc.RealText(3, CD_Impact.retrieveTotalWeightedImpact(rdb, set.s_eids) / arts));
			}
			break;
		case "Impact(MAX)":
			if (arts > 0) {
				return EdbDoc.createCell(new EdbDoc.RealText(3, CD_Impact.retrieveMaximumWeightedImpact(rdb, set.s_eids)));
			}
			break;
		}
		return EdbDoc.BlankCell;
	}
	
	/**
	 * Headers for the affiliation sheets. The order must match the cells of
	 * analyzeScopusCustomData_Affiliation: seven leading columns, then nine each for moved,
	 * incoming and outgoing, 34 in all.
	 */
	static SSColumn2[] ssColumns_affiliation = {
		new SSColumn2("PERIOD", "対象期間", "（同左）"),
		new SSColumn2("AFID", "組織のID（Article数≧200）", "（同左）"),
		new SSColumn2("Name", "組織の名称", "（同左）"),
		new SSColumn2("AUIDs", "組織(AFID)に紐づいている著者(AUID)の数（Articleの著者，論文著者の所属欄から抽出）．", "組織(AFID)と組織(SRC/DST)の各々から抽出したAUIDsの共通要素の数．"),
		new SSColumn2("ARTs", "組織(AFID)に紐づいているArticleの総数．", "組織(AFID)と組織(SRC/DST)の各々から抽出したArticleの共通要素の数．\n共著だけでなく一人の著者が複数の所属を持つ場合も含まれる．"),
		new SSColumn2("Impact", "ARTsの対象となったArticleのインパクトの和．", "（同左）"),
		new SSColumn2("SRC/DST", "異動対象の組織のID（AFIDとSRC/DSTの共通Article数≧10，または，異動AUIDのAFID外かつSRC/DSTでのArticle数≧10）", "（同左）"),
		new SSColumn2("Moved.AUIDs", "異動（組織(AFID)への転入/組織(AFID)からの転出）のあるAUIDの数(参考値)．\nAUIDsの対処となった著者(AUID)について，「組織(AFID)以外の所属のみの論文」を持つとき，異動があったとみなした．", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.ARTs", "Moved.AUIDsの対象となった著者(AUID)のArticleの総数．（組織(AFID)の所属に依らない）\n（Moved.IN.ARTs+Moved.EX.ARTs）", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.Impact", "Moved.ARTsの対象となったArticleのインパクトの和．\n（Moved.IN.Impact+Moved.EX.Impact）", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.IN.ARTs", "Moved.AUIDsの対象となった著者(AUID)の組織内Articleの総数．（組織(AFID)の所属に限定）", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.IN.Impact", "Moved.IN.ARTsの対象となったArticleのインパクトの和．", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.EX.ARTs", "Moved.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（組織(AFID)の所属Articleを排除）", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.EX.Impact", "Moved.EX.ARTsの対象となったArticleのインパクトの和．", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.OUT.ARTs", "Moved.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（共著がある場合を含む）", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Moved.OUT.Impact", "Moved.OUT.ARTsの対象となったArticleのインパクトの和．", "異動先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.AUIDs", "転入（組織(AFID)への転入）のあるAUIDの数(参考値)．\nAUIDsの対象となった著者(AUID)を時系列で並べ，最古の「組織(AFID)を含む所属の論文」より前に「組織(AFID)以外の所属のみの論文」があるとき，転入とみなした．", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.ARTs", "Incoming.AUIDsの対象となった著者(AUID)のArticleの総数．（組織(AFID)の所属に依らない）\n（Incoming.IN.ARTs+Incoming.EX.ARTs）", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.Impact", "Incoming.ARTsの対象となったArticleのインパクトの和．（Incoming.IN.Impact+Incoming.EX.Impact）", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.IN.ARTs", "Incoming.AUIDsの対象となった著者(AUID)の組織内Articleの総数．（組織(AFID)の所属に限定）", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.IN.Impact", "Incoming.IN.ARTsの対象となったArticleのインパクトの和．", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.EX.ARTs", "Incoming.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（組織(AFID)の所属Articleを排除）", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.EX.Impact", "Incoming.EX.ARTsの対象となったArticleのインパクトの和．", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.BF.ARTs", "Incoming.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（共著がある場合を含む）", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Incoming.BF.Impact", "Incoming.BF.ARTsの対象となったArticleのインパクトの和．", "転入元としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.AUIDs", "転出（組織(AFID)からの転出）のあるAUIDの数(参考値)．\nAUIDsの対象となった著者(AUID)を時系列で並べ，最新の「組織(AFID)を含む所属の論文」より後に「組織(AFID)以外の所属のみの論文」を持つとき，転出とみなした．", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.ARTs", "Outgoing.AUIDsの対象となった著者(AUID)のArticleの総数．（組織(AFID)の所属に依らない）\n（Outgoing.IN.ARTs+Outgoing.EX.ARTs）", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.Impact", "Outgoing.ARTsの対象となったArticleのインパクトの和．（Outgoing.IN.Impact+Outgoing.EX.Impact）", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.IN.ARTs", "Outgoing.AUIDsの対象となった著者(AUID)の組織内Articleの総数．（組織(AFID)の所属に限定）", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.IN.Impact", "Outgoing.IN.ARTsの対象となったArticleのインパクトの和．", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.EX.ARTs", "Outgoing.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（組織(AFID)の所属Articleを排除）", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.EX.Impact", "Outgoing.EX.ARTsの対象となったArticleのインパクトの和．", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.AF.ARTs", "Outgoing.AUIDsの対象となった著者(AUID)の組織外Articleの総数．（共著がある場合を含む）", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
		new SSColumn2("Outgoing.AF.Impact", "Outgoing.AF.ARTsの対象となったArticleのインパクトの和．", "転出先としてSRC/DSTに限定した以外は同左．ただし，直接の異動だけでなく，間に他の組織が入る場合も含む．"),
	};
	
	/**
	 * Document types counted by the analyses. It is a static mutable set, so a change here affects
	 * every analysis that passes it.
	 */
	static HashSet<String> s_target_docTypes = new HashSet<String>(Arrays.asList("ar"));
	
	/**
	 * Adds the explanation used when SRC/DST names a specific affiliation rather than ALL.
	 */
	static class SSColumn2 extends SSColumn1 {
		String description2;
		SSColumn2(String n, String d1, String d2) {
			super(n, d1);
			description2 = d2;
		}
	}
	
	/**
	 * Nine cells for one movement group: the author count, then article count and impact for all
	 * their articles, for the part inside mine, for the part outside it, and for moving2. For
	 * example, moving {e1, e2, e3} with mine {e1} gives 3 in all, 1 interior and 2 exterior, so
	 * interior and exterior always add up to the total.
	 */
	EdbDoc.Container createMovingColumns(Cluster<RDB> rdb, AAASet mine, AAASet moving, AAASet moving2) throws SQLException {
		Set<String> s_eids_interior = new HashSet<String>(moving.s_eids);
		s_eids_interior.retainAll(mine.s_eids);
		Set<String> s_eids_exterior = new HashSet<String>(moving.s_eids);
		s_eids_exterior.removeAll(mine.s_eids);
		return new EdbDoc.Container(
			EdbDoc.createCell(new EdbDoc.IntegerText(moving.s_auids.size())),
			createCellARTsImpact(rdb, moving.s_eids),
			createCellARTsImpact(rdb, s_eids_interior),
			createCellARTsImpact(rdb, s_eids_exterior),
			createCellARTsImpact(rdb, moving2.s_eids)
		);
	}
	/**
	 * Two cells: the number of articles and their summed weighted impact, which are 0 and 0.0 for
	 * an empty set.
	 */
	EdbDoc.Container createCellARTsImpact(Cluster<RDB> rdb, Set<String> s_eids) throws SQLException {
		return new EdbDoc.Container(
			EdbDoc.createCell(new EdbDoc.IntegerText(s_eids.size())),
			EdbDoc.createCell(new EdbDoc.RealText(3, CD_Impact.retrieveTotalWeightedImpact(rdb, s_eids)))
		);
	}

	/**
	 * Takes the op name off the front of args, changing the caller's list, and passes the rest to
	 * the op. A missing or empty name returns silently. The retrieve and analyze stages open the
	 * database cluster first and close it in finally, so it is closed even when the op throws.
	 */
	@Override
	public void operate(Config config, List<String> args) throws Exception {
		String op = null;
		if (args.size() > 0) {
			op = args.remove(0);
		}
		if (!textIsValid(op)) {
			return;
		}
		if (!config.quiet) {
			System.err.print("\t" + op + ":");
		}
		switch (op) {
		case "regist-scopus-custom-data": {
			repository = config.makeRepositoryClient();
			opRegistScopusCustomData(config, args);
			}break;
		case "retrieve-scopus-custom-data": { //HINT: retrieve(utlfs from repository) --> insert(rdb)
			// A null cluster ends the op here without a message.
			if (config.openRDBCluster() == null) {
				return;
			}
			try {
				resolver = config.makeRepositoryResolver(0);
				opRetrieveScopusCustomData(config, args);
			} finally {
				config.closeRDBCluster();
			}
			}break;
		case "analyze-scopus-custom-data": {
			if (config.openRDBCluster() == null) {
				return;
			}
			try {
				resolver = config.makeRepositoryResolver(0);
				opAnalyzeScopusCustomData(config, args);
			} finally {
				config.closeRDBCluster();
			}
			}break;
		default:
			System.err.println("ERROR: Unknown Op: " + op);
			break;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
}
