/*
 * Builds account and mapping files from a relational table of AIT users and from UTLF person
 * records resolved through a repository. operate picks one of three operations from its first
 * argument. "union" links each EDB person to AIT user ids and writes passwd, group, a uid-key-sha
 * list, a spreadsheet and two UTLF maps. "type73" joins the Type73 table with the AIT user table
 * and persons' X509DN entries to write htdigest, passwd, group and a user list.
 * "uid-to-equivalent-id" registers equivalences between AIT user records and student or personnel
 * records; each operation sets the shared resolver, returns early if the RDB cluster does not
 * open, and runs per-record work on Config workers.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.AIT;
import jp.ac.tokushima_u.db.logistics.EDB;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.sa.StaffBook;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UBoolean;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UKey;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

/**
 * UID管理＆変換Utility
 */
public class UID implements Operator {

	/**
	 * Shared by all operations and reassigned at the start of each; makeIDtoPerson reads it
	 * directly, so opType73 must set it before calling that method, while the worker classes keep
	 * their own copy passed in at construction.
	 */
	static UTLFResolver resolver;

	//////////////////////////////////////////////////////////////////////////////////////// AIT//user

	static class AITUser extends LRep.UTLFIdHandlerTemplate_Local {

		static final String PATH = "AIT/user";
		static final int DIRP_length = 0;

		AITUser() {
			super(jp.ac.tokushima_u.db.logistics.ait.UID.idHandler, PATH, DIRP_length, false);
		}

		/**
		 * Columns of t_aitusers used by every query in this class; c_SHA reads the "pass" column
		 * and c_DIGEST the "digest" column.
		 */
		protected static PgRDB.Table TBL = new PgRDB.Table("t_aitusers");

		protected static final PgRDB.Column c_PIN = new PgRDB.Column(TBL, "pin");
		protected static final PgRDB.Column c_UID = new PgRDB.Column(TBL, "uid");
		protected static final PgRDB.Column c_SHA = new PgRDB.Column(TBL, "pass");
		protected static final PgRDB.Column c_NAME = new PgRDB.Column(TBL, "name");
		protected static final PgRDB.Column c_NAME_en = new PgRDB.Column(TBL, "name_en");
		protected static final PgRDB.Column c_DIGEST = new PgRDB.Column(TBL, "digest");
	}

	//////////////////////////////////////////////////////////////////////////////////////// Type73

	static class Type73 {
		/**
		 * Columns of t_type73user, read only by makeType73Info.
		 */
		protected static PgRDB.Table TBL = new PgRDB.Table("t_type73user");
		protected static final PgRDB.Column c_PIN = new PgRDB.Column(TBL, "pin");
		protected static final PgRDB.Column c_UID = new PgRDB.Column(TBL, "uid");
		protected static final PgRDB.Column c_NAME = new PgRDB.Column(TBL, "name");
		protected static final PgRDB.Column c_TITLE = new PgRDB.Column(TBL, "title");
		protected static final PgRDB.Column c_AFF = new PgRDB.Column(TBL, "affiliation");
	}

	//////////////////////////////////////////////////////////////////////////////////////// AIT//Digest

	private void createAITDigest(Config config, File file) {
		// Writes only the third selected field, the digest, one per line; uid and pin are fetched
		// but not written, and rows without exactly three fields are skipped. An SQL or IO failure
		// is only printed to stderr.
		try {
			PrintWriter wr = IOUtility.openPrintWriter(file);
			// Null where and order arguments select every row in the order the database returns
			// them.
			for (List<String> fields : config.getRDBCluster().select(new PgRDB.Fields(AITUser.c_UID, AITUser.c_PIN, AITUser.c_DIGEST), new PgRDB.From(AITUser.TBL), null, null)) {
				if (fields.size() != 3) continue;
				wr.println(fields.get(2));
			}
			wr.close();
		} catch (SQLException | IOException ex) {
			System.err.println(ex);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////// AIT//Users

	private void createAITUsers(Config config, File tfile, File ufile) {

		// Writes the same rows twice: a tab-separated file with a header, where PIN is included,
		// and a UTLF array of dicts holding only UID and NAME.
		try {
			PrintWriter uwr = IOUtility.openPrintWriter(tfile);
			uwr.println("UID\tPIN\tNAME");
			UArray array = new UArray();

			for (List<String> fields : config.getRDBCluster().select(new PgRDB.Fields(AITUser.c_UID, AITUser.c_PIN, AITUser.c_NAME), new PgRDB.From(AITUser.TBL), null, null)) {
				if (fields.size() != 3) continue;
				uwr.println(fields.get(0) + "\t" + fields.get(1) + "\t" + fields.get(2));
				UDict dict = new UDict();
				dict.putNodeObject("UID", new UString(fields.get(0)));
				dict.putNodeObject("NAME", new UString(fields.get(2)));
				array.addObject(dict);
			}

			uwr.close();
			// The UTLF is built and saved only after every row has been read, so a failing query
			// leaves no UTLF file.
			UTLF utlf = new UTLF();
			utlf.setDateNow();
			utlf.setTitle("AIT Users");
			utlf.setContentArray(array);
			utlf.save(ufile);

		} catch (SQLException | UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////// UID//Union

	EDB.FormedEIDHandler idhdr_PersonEID = new EDB.FormedEIDHandler("person");
	EDB.FormedEIDHandler idhdr_PersonificationEID = new EDB.FormedEIDHandler("personification");

	jp.ac.tokushima_u.db.logistics.PA.PersonnelCodeHandler idhdr_PAPersonnel = Personnel.idHandler;

	AIT.UIDHandler idhdr_AITUID = jp.ac.tokushima_u.db.logistics.ait.UID.idHandler;

	/**
	 * Work for one person in two phases: execute runs on a worker and only queries and stores
	 * rows; makeGroup is called later, one maker at a time, in the loop of opUIDUnion after
	 * waiting on the task, so the shared dicts and writers are written from that one loop.
	 */
	class GroupMaker {
		UTLFResolver resolver;
		UTLFId utlfid;
		UTLF person;
		TaskWorkers.WorkerTask task;
		UDict dict;
		String uid;
		UKey key;
		boolean isEdbUser;

		/**
		 * Rows of (uid, sha, name): the first list holds rows found through the person's AIT uid
		 * references, the second those found by personnel number, filled only when the first
		 * search matched nothing.
		 */
		List<List<String>> l_fields_by_uid;
		List<List<String>> l_fields_by_pin;

		GroupMaker(UTLFResolver res, UTLFId id) {
			resolver = res;
			utlfid = id;
		}

		public void execute(Config cfg) {
			try {
				try {
					person = resolver.resolve(utlfid);
				} catch (UTLFException | IOException ex) {
					System.err.println(ex);
				}
				// person stays null when resolving fails; dict then stays null too and makeGroup
				// returns false.
				if (person == null) return;
				dict = person.getContentDict();
				if (dict == null) return;

				// For a person whose local id is "123" the key is "S123".
				uid = idhdr_PersonEID.getLocalId(new UTLFId(person.getID()), 1);
				key = new UKey("S" + uid);
				// A person counts as an EDB user only when its dict has non-empty UID text;
				// non-users still get their AIT uid recorded but produce no passwd or group lines.
				isEdbUser = TextUtility.textIsValid(dict.getText("UID", null));

				l_fields_by_uid = new ArrayList<>();
				l_fields_by_pin = new ArrayList<>();

				boolean found = false;

				search_aitids:
				{
					// Only referenced AIT uids beginning with 'c' are queried; every returned row
					// with three fields is kept and marks a match.
					for (UReference ur : dict.getNodeObjectList(UReference.class, "@.aituid")) {
						String aituid = idhdr_AITUID.createId(ur).getLocalId(1);
						if (!TextUtility.textIsValid(aituid)) continue;
						if (aituid.charAt(0) == 'c') {
							try {
								for (List<String> fields : cfg.getRDBCluster().select(new PgRDB.Fields(AITUser.c_UID, AITUser.c_SHA, AITUser.c_NAME), new PgRDB.From(AITUser.TBL), new PgRDB.Where(AITUser.c_UID.eq(aituid)))) {
									if (fields.size() != 3) continue;
									l_fields_by_uid.add(fields);
									found = true;
								}
							} catch (SQLException ex) {
								System.err.println(ex);
							}
						}
					}
				}

				// A match by uid skips the personnel search, so l_fields_by_pin stays empty.
				if (found) return;

				search_personnels:
				{
					// Rows found by personnel number are not filtered here; makeGroup drops those
					// whose uid is empty or does not begin with 'c'.
					for (UReference uo : dict.getNodeObjectList(UReference.class, "@.personnelnumber")) {
						String pin = idhdr_PAPersonnel.getPersonnelNumber(uo.toUTLFId());
						try {
							for (List<String> fields : cfg.getRDBCluster().select(new PgRDB.Fields(AITUser.c_UID, AITUser.c_SHA, AITUser.c_NAME), new PgRDB.From(AITUser.TBL), new PgRDB.Where(AITUser.c_PIN.eq(pin)))) {
								if (fields.size() != 3) continue;
								l_fields_by_pin.add(fields);
							}
						} catch (SQLException ex) {
							System.err.println(ex);
						}
					}
				}

			} catch (UTLFException ex) {
				System.err.println(ex);
			}
		}

		/**
		 * Appends this person's rows to the shared outputs and returns true if at least one row
		 * was used; uid matches take precedence and pin matches are used only when there were
		 * none.
		 */
		boolean makeGroup(UDict eaDict, UDict aeDict, PrintWriter pwr, PrintWriter gwr, PrintWriter aepwr, EdbDoc.Container aeuss_body) throws UTLFException {

			if (dict == null) return false;

			boolean found = false;

			for (List<String> fields : l_fields_by_uid) {
				String aituid = fields.get(0);
				String sha = fields.get(1);
				String name = fields.get(2);
				// Every row adds its AIT uid under key/AIT; isUser is added once, with the first
				// row, and only for EDB users, as is the reverse uid-to-key entry.
				eaDict.addNodeObject(new UPath(key.getText(), "AIT"), new UString(aituid), true);
				if (!found && isEdbUser) eaDict.addNodeObject(new UPath(key.getText(), "isUser"), UBoolean.create(isEdbUser));
				if (isEdbUser) aeDict.addNodeObject(aituid, new UString(key.getText()), true);
				// A row with empty sha still enters the dicts but writes no file lines. For uid
				// c001, key S123 and sha H the lines are "c001:H", S123:"c001" and "c001:S123:H",
				// plus a spreadsheet row.
				if (isEdbUser && TextUtility.textIsValid(sha)) {
					pwr.println(aituid + ":" + sha);
					gwr.println(key.getText() + ":\"" + aituid + "\"");
					aepwr.println(aituid + ":" + key.getText() + ":" + sha);
					aeuss_body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(aituid), EdbDoc.createCell(key.getText()), EdbDoc.createCell(name)));
				}
				found = true;
			}
			if (found) return found;

			for (List<String> fields : l_fields_by_pin) {
				String aituid = fields.get(0);
				// Pin matches must have a non-empty uid beginning with 'c', the same rule the uid
				// search applied before querying.
				if (!TextUtility.textIsValid(aituid)) continue;
				if (aituid.charAt(0) != 'c') continue;
				String sha = fields.get(1);
				String name = fields.get(2);
				eaDict.addNodeObject(new UPath(key.getText(), "AIT"), new UString(aituid), true);
				if (!found && isEdbUser) eaDict.addNodeObject(new UPath(key.getText(), "isUser"), UBoolean.create(isEdbUser));
				if (isEdbUser) aeDict.addNodeObject(aituid, new UString(key.getText()), true);
				if (isEdbUser && TextUtility.textIsValid(sha)) {
					pwr.println(aituid + ":" + sha);
					gwr.println(key.getText() + ":\"" + aituid + "\"");
					aepwr.println(aituid + ":" + key.getText() + ":" + sha);
					aeuss_body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(aituid), EdbDoc.createCell(key.getText()), EdbDoc.createCell(name)));
				}
				found = true;
			}

			return found;
		}
	}

	/**
	 * Order matters: workers gather rows in parallel, then makeGroup writes results in person-list
	 * order, then files are closed, the spreadsheet and maps saved, and all workers awaited before
	 * the cluster is closed.
	 */
	private void opUIDUnion(Config config, File dir) throws UTLFException, IOException, SQLException {
		resolver = config.makeRepositoryResolver(0);

		UTLF persons = resolver.resolve(new UTLFId("List=person", "EDB.db.tokushima-u.ac.jp"));

		// Returns before any file is opened when the cluster is unavailable; the person list has
		// already been resolved.
		if (config.openRDBCluster() == null) return;

		// Digest and user listings run on their own workers alongside the rest and are awaited by
		// waitForWorkers at the end.
		config.startWorker(this::createAITDigest, config, new File(dir, "digest"));
		config.startWorker(this::createAITUsers, config, new File(dir, "aitusers.tsv"), new File(dir, "aitusers.utlf"));

		UDict edbaitDict = new UDict();
		UDict aitedbDict = new UDict();

		PrintWriter pwr = IOUtility.openPrintWriter(new File(dir, "passwd"));
		PrintWriter gwr = IOUtility.openPrintWriter(new File(dir, "group"));
		PrintWriter aepwr = IOUtility.openPrintWriter(new File(dir, "ait-edb-sha"));

		// Spreadsheet with header row AIT, EDB, Name; its body rows come from makeGroup.
		EdbPrint aeuss = EdbPrint.getInstance(UTLFOperate.edb, "SPREADSHEET", EdbDoc.getInstance(UTLFOperate.edb, new EdbDocUSS()));
		aeuss.printStart("AIT→EDB");
		aeuss.tableStart(0, 0);
		aeuss.print(EdbDoc.createTableRow().add(EdbDoc.createCell("AIT"), EdbDoc.createCell("EDB"), EdbDoc.createCell("Name")).enclosedBy(EdbDoc.CT.TableHead));

		TextProgress tprog = new TextProgress(System.err, 256, 1024);

		//
		// S 並列化
		//

		List<GroupMaker> group_makers = new ArrayList<>();

		// One worker per referenced person; the progress counter counts started tasks, not
		// finished ones.
		tprog.begin();
		for (UReference ur : persons.getObjectList(UReference.class)) {
			GroupMaker gm = new GroupMaker(resolver, ur.toUTLFId());
			group_makers.add(gm);
			gm.task = config.startWorker(gm::execute, config);
			tprog.incrementAndGet();
		}
		tprog.end();

		//
		// E 並列化
		//

		EdbDoc.Container aeuss_body = EdbDoc.createTableBody();

		// Waiting on each task in list order makes the output order follow the person list,
		// whatever order the workers finish in.
		for (GroupMaker gm : group_makers) {
			config.waitForTask(gm.task, true);
			gm.makeGroup(edbaitDict, aitedbDict, pwr, gwr, aepwr, aeuss_body);
		}

		// The body is printed only after every maker has added its rows, then the table is closed.
		aeuss.print(aeuss_body);
		aeuss.tableEnd();

		/////

		aepwr.close();
		gwr.close();
		pwr.close();

		aeuss.printEnd();
		// Spreadsheet saving returns savers that are awaited further down before the method
		// returns.
		List<USS.Saver> savers = ((EdbDocUSS) aeuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(dir, "ait-to-edb"), -1, false);

		UTLF utlf = new UTLF();
		utlf.setDateNow();
		utlf.setTitle("EDB→AIT Map");
		utlf.setContentDict(edbaitDict);
		// Both maps are saved on workers; waitForWorkers below ensures they finish before the
		// cluster closes.
		config.startWorker(UTLFSaver::save, new File(dir, "edb-ait.utlf"), utlf);

		////

		UTLF utlf1 = new UTLF();
		utlf1.setDateNow();
		utlf1.setTitle("AIT→EDB Map");
		utlf1.setContentDict(aitedbDict);
		config.startWorker(UTLFSaver::save, new File(dir, "ait-edb.utlf"), utlf1);

		USS.waitForSpreadSheetSavers(savers);

		config.waitForWorkers();
		config.closeRDBCluster();
	}

	//////////////////////////////////////////////////////////////////////////////////////// UID//Type73

	class AITUserInfo {
		/**
		 * Holds one AIT user row, keyed by uid in makeType73Info.
		 */
		String uid, name, sha, digest, pin;

		AITUserInfo(String u) {
			uid = u;
		}
	}

	/**
	 * Three phases: load AIT users by uid, build one dict per distinct Type73 uid with name,
	 * title, affiliation and X509DNs of linked persons, then write passwd, digest and group lines
	 * for AIT users that also appear in Type73, followed by one line per distinct X509DN.
	 */
	private UTLF makeType73Info(PgRDB.Cluster<RDB> rdb, PrintWriter pwr, PrintWriter dwr, PrintWriter gwr, Map<UTLFId, List<UTLF>> id2person) throws UTLFException {

		UArray array = new UArray();
		try {
			// The insertion-ordered map keeps the uid order of the query, so passwd, digest and
			// group lines come out sorted by uid; a repeated uid keeps the last row.
			Map<String, AITUserInfo> ait_uid2userInfo = new LinkedHashMap<>();

			for (List<String> fields : rdb.select(new PgRDB.Fields(AITUser.c_UID, AITUser.c_NAME, AITUser.c_SHA, AITUser.c_DIGEST, AITUser.c_PIN), new PgRDB.From(AITUser.TBL), null, new PgRDB.OrderBy(AITUser.c_UID))) {
				if (fields.size() != 5) continue;
				String uid = fields.get(0);
				if (!TextUtility.textIsValid(uid)) continue;
				AITUserInfo user = new AITUserInfo(uid);
				user.name = fields.get(1);
				user.sha = fields.get(2);
				user.digest = fields.get(3);
				user.pin = fields.get(4);
				ait_uid2userInfo.put(uid, user);
			}

			// Records Type73 uids already handled, so repeated Type73 rows yield only the first
			// dict; the later phase also uses it to choose which AIT users to write.
			Set<String> users = new HashSet<>();

			for (List<String> fields : rdb.select(new PgRDB.Fields(Type73.c_UID, Type73.c_NAME, Type73.c_TITLE, Type73.c_AFF, Type73.c_PIN), new PgRDB.From(Type73.TBL), null, new PgRDB.OrderBy(Type73.c_UID))) {
				if (fields.size() != 5) continue;

				String uid = fields.get(0);

				if (!users.contains(uid)) {

					UDict dict = new UDict();
					dict.putNodeObject("UID", new UString(uid));
					String name = null;
					AITUserInfo user = ait_uid2userInfo.get(uid);
					if (user != null) name = user.name;
					// The AIT name is preferred; the Type73 name is used when there is no AIT row
					// or its name is empty.
					if (!TextUtility.textIsValid(name)) name = fields.get(1);
					dict.putNodeObject("NAME", new UString(name));
					dict.putNodeObject("TITLE", new UString(fields.get(2)));
					dict.putNodeObject("AFFILIATION", new UString(fields.get(3)));

					List<UTLF> list = new ArrayList<>();
					// Linked persons are found both by the Type73 row's personnel number and by
					// the uid as an AIT id, using the index from makeIDtoPerson.
					for (UTLFId id : new UTLFId[]{idhdr_PAPersonnel.createId(fields.get(4)), idhdr_AITUID.createId(uid)}) {
						List<UTLF> personList = id2person.get(id);
						if (personList != null) list.addAll(personList);
					}
					for (UTLF u : list) {
						UDict pindict = u.getContentDict();
						if (pindict == null) continue;
						for (UString uo : pindict.getNodeObjectList(UString.class, "X509DN")) {
							String dn = uo.getText();
							if (!TextUtility.textIsValid(dn)) continue;
							dict.putNodeObject("X509DN", new UString(dn));
						}
					}

					array.addObject(dict);
				}
				users.add(uid);
			}

			Set<String> x509dnSet = new HashSet<>();

			for (AITUserInfo ui : ait_uid2userInfo.values()) {

				// Only AIT users that also occur in Type73 get lines. A uid u1 with one DN D
				// yields the group line u1: "u1" "D".
				if (!users.contains(ui.uid)) continue;

				pwr.println(ui.uid + ":" + ui.sha);
				dwr.println(ui.digest);

				gwr.print(ui.uid + ": \"" + ui.uid + "\"");

				List<UTLF> list = new ArrayList<>();
				// Here the pin comes from the AIT table, while the dict phase used the pin from
				// the Type73 row.
				for (UTLFId id : new UTLFId[]{idhdr_PAPersonnel.createId(ui.pin), idhdr_AITUID.createId(ui.uid)}) {
					List<UTLF> personList = id2person.get(id);
					if (personList != null) list.addAll(personList);
				}
				for (UTLF u : list) {
					UDict dict = u.getContentDict();
					if (dict == null) continue;
					for (UString uo : dict.getNodeObjectList(UString.class, "X509DN")) {
						String dn = uo.getText();
						if (!TextUtility.textIsValid(dn)) continue;
						gwr.print(" \"" + dn + "\"");
						x509dnSet.add(dn);
					}
				}

				gwr.println();
			}

			// every X509DN gets the same fixed password entry
			for (String dn : x509dnSet) {
				pwr.println(dn + ":" + APRPasswd);
			}

		} catch (SQLException ex) {
			// An SQL failure is rethrown unchecked, so no user list is returned.
			throw new RuntimeException(ex);
		}

		UTLF u = new UTLF();
		u.setDateNow();
		u.setTitle("Type73ユーザリスト");
		u.setContentArray(array);

		return u;
	}

	/**
	 * Builds an index from personnel ids to EDB persons that have UID text, and from AIT uid ids
	 * to personifications that carry an X509DN; one id may map to several records.
	 */
	private Map<UTLFId, List<UTLF>> makeIDtoPerson() throws UTLFException, IOException {
		Map<UTLFId, List<UTLF>> id2person = new HashMap<>();
		List<String> ids = new ArrayList<>();

		UTLF persons = resolver.resolve(new UTLFId("List=person", "EDB.db.tokushima-u.ac.jp"));
		List<String> person_ids = new ArrayList<>();
		for (UReference p : persons.getObjectList(UReference.class)) person_ids.add(p.getText());
		ids.addAll(person_ids);

		UTLF personifications = resolver.resolve(new UTLFId("List=personification", "EDB.db.tokushima-u.ac.jp"));
		List<String> personification_ids = new ArrayList<>();
		for (UReference p : personifications.getObjectList(UReference.class)) personification_ids.add(p.getText());
		ids.addAll(personification_ids);

		// All person and personification ids are preloaded in the background and read back by get
		// in the loops below.
		UTLFPreLoader upl = new UTLFPreLoader(resolver, ids);
		upl.setWatermark(256);
		upl.start();

		for (String id : person_ids) {
			UTLF person = upl.get(id);
			if (person == null) continue;
			UDict dict = person.getContentDict();
			if (dict == null) continue;
			String uid = idhdr_PersonEID.getLocalId(new UTLFId(person.getID()), 1);
			boolean isEdbUser = TextUtility.textIsValid(dict.getText("UID", null));

			if (!isEdbUser) continue;

			for (UReference uo : dict.getNodeObjectList(UReference.class, "@.personnelnumber")) {
				UTLFId pin = uo.toUTLFId();
				// References the personnel handler does not recognise are not indexed.
				if (!idhdr_PAPersonnel.isHandlerOf(pin)) continue;
				List<UTLF> list = id2person.get(pin);
				if (list == null) id2person.put(pin, list = new ArrayList<>());
				list.add(person);
			}
		}

		for (String id : personification_ids) {
			UTLF personification = upl.get(id);
			if (personification == null) continue;
			UDict dict = personification.getContentDict();
			if (dict == null) continue;
			String x509dn = dict.getText("X509DN", null);
			// Personifications without X509DN text are skipped, since the index exists to supply
			// DNs.
			if (!TextUtility.textIsValid(x509dn)) continue;
			for (UReference uait : dict.getNodeObjectList(UReference.class, "@.aituid")) {
				UTLFId aituid = uait.toUTLFId();
				if (!idhdr_AITUID.isHandlerOf(aituid)) continue;
				List<UTLF> list = id2person.get(aituid);
				if (list == null) id2person.put(aituid, list = new ArrayList<>());
				list.add(personification);
			}
		}

		return id2person;
	}

	/**
	 * Writes to .new files; the three writers are closed before the user list is saved, and the
	 * list is saved even if some lines were empty.
	 */
	private void opType73(Config config, File dir) throws UTLFException, IOException, SQLException {

		resolver = config.makeRepositoryResolver(0);

		if (config.openRDBCluster() == null) return;

		Map<UTLFId, List<UTLF>> id2person = makeIDtoPerson();

		PrintWriter dwr = IOUtility.openPrintWriter(new File(dir, "htdigest.new"));
		PrintWriter pwr = IOUtility.openPrintWriter(new File(dir, "passwd.new"));
		PrintWriter gwr = IOUtility.openPrintWriter(new File(dir, "group.new"));

		UTLF u = makeType73Info(config.getRDBCluster(), pwr, dwr, gwr, id2person);

		gwr.close();
		pwr.close();
		dwr.close();

		u.save(new File(dir, "user.utlf.new"));

		config.closeRDBCluster();
	}

	private final static String APRPasswd = "APR1_PASSWORD_HASH_PLACEHOLDER";

	////////////////////////////////////////////////////////////////////////////////////////
	//
	// Aス ↔ Eス

	private final static String EQ_TAG_UID_student = "AIT:uid.student";
	/**
	 * Tags passed to EquivalentID.register, also used to choose the student or staff branch.
	 */
	private final static String EQ_TAG_UID_staff = "AIT:uid.staff";

	/**
	 * Work for one AIT user record, run on its own worker; it registers an equivalence with a
	 * student or personnel record depending on TYPE.
	 */
	private class EquivalentToRDB {
		UTLFResolver resolver;
		UTLFId utlfid;

		EquivalentToRDB(UTLFResolver res, UTLFId u) {
			resolver = res;
			utlfid = u;
		}

		public void execute(Config cfg) {
			try {
				UTLF user = resolver.resolve(utlfid);
				if (user == null) return;

				UDict udict = user.getContentDict();
				if (udict == null) return;

				// A missing UID gives the empty default, which fails the validity check and ends
				// this record.
				String uid = udict.getText(new UPath("UID"), "");
				if (!TextUtility.textIsValid(uid)) return;
				if (!uid.startsWith("c")) return; // only UIDs starting with 'c' are handled

				String type = udict.getText("TYPE", "");
				if (!TextUtility.textIsValid(type)) return;

				String tag;

				// "students" maps to the student tag; "staffs", "teachers" and "parttime" map to
				// the staff tag; any other type is reported and skipped.
				switch (type) {
					case "students":
						tag = EQ_TAG_UID_student;
						break;
					case "staffs":
					case "teachers":
					case "parttime":
						tag = EQ_TAG_UID_staff;
						break;
					default:
						System.err.println("Unknown type: " + type);
						return;
				}

				switch (tag) {
					case EQ_TAG_UID_student:
						eqId_student(cfg, uid, udict);
						break;
					case EQ_TAG_UID_staff:
						eqId_staff(cfg, uid, udict);
						break;
				}
			} catch (Exception ex) {
				// Any exception is printed and only this record is skipped.
				System.err.println(ex);
			}
		}

		/**
		 * Looks up the student by PIN, resolving at level 1, and registers the AIT user's id and
		 * NAME against the student id and Japanese name.
		 */
		private void eqId_student(Config cfg, String uid, UDict udict) throws Exception {

			String pin = udict.getText(new UPath("PIN"), "");

			if (!TextUtility.textIsValid(pin)) return;

			UTLFId std_id = Student.idHandler.createId(pin);
			UTLF u_std = resolver.resolve(std_id, 1);
			if (u_std == null) {
				System.err.println("Student is not found: " + std_id);
				return;
			}
			UDict std_dict = u_std.getContentDict();
			if (std_dict == null) return;

			EquivalentID.register(
					cfg.getRDBCluster(),
					utlfid, udict.getText(new UPath("NAME"), ""),
					std_id, std_dict.getText(StudentBook.Path_NameJa, ""),
					EQ_TAG_UID_student
			);
		}

		private void eqId_staff(Config cfg, String uid, UDict udict) throws Exception {

			String pin = udict.getText(new UPath("PIN"), "");

			if (!TextUtility.textIsValid(pin)) return;

			// Staff PINs must be all digits; others are skipped silently.
			if (!TextUtility.textIsDigit(pin)) return;

			UTLFId staff_id = Personnel.idHandler.createId(pin);
			UTLF u_staff = resolver.resolve(staff_id, 1);
			if (u_staff == null) {
				System.err.println("Personnel is not found: " + staff_id);
				return;
			}
			UDict staff_dict = u_staff.getContentDict();
			if (staff_dict == null) return;

			//準備
			HashSet<UTLFId> s_uid = new HashSet<UTLFId>();
			// Collects AIT uid references beginning with 'c' reachable from the personnel record's
			// EID references, following getIsExpressedBy once when set; unresolvable references
			// are skipped.
			for (UReference ur : staff_dict.getNodeObjectList(UReference.class,new UPath("EID"))) {
				UTLF edb_user = resolver.resolve(ur.toUTLFId(),1);
				if(edb_user == null){
					continue;
				}
				URI express = edb_user.getIsExpressedBy();
				if (express != null){
					edb_user = resolver.resolve( new UTLFId(express) ,1);
				}
				if(edb_user == null){
					continue;
				}

				for (UReference ur2 : edb_user.getNodeObjectList(UReference.class, "@.aituid")) {
					String aituid = idhdr_AITUID.createId(ur2).getLocalId(1);
					if (TextUtility.textIsValid(aituid) && aituid.charAt(0) == 'c') {
						s_uid.add(ur2.toUTLFId());
					}
				}
			}
			// Registers when no such uid is linked or when this user is one of them. If the
			// personnel record links only c002, the user c001 is not registered.
			if(s_uid.isEmpty() || s_uid.contains(utlfid)){
				EquivalentID.register(
						cfg.getRDBCluster(),
						utlfid, udict.getText(new UPath("NAME"), ""),
						staff_id, staff_dict.getText(StaffBook.Path_NameJa, ""),
						EQ_TAG_UID_staff
				);
				}

		}
	}

	/**
	 * Starts one worker per user in the AIT user list and waits for all of them before ending
	 * progress and closing the cluster.
	 */
	private void opUIDToEquivalentID(Config config) throws UTLFException, IOException, SQLException {
		resolver = config.makeRepositoryResolver(0);

		if (config.openRDBCluster() == null) return;

		UTLF u_users = resolver.resolve(new UTLFId("List=user", "AIT.tokushima-u.ac.jp"));

		TextProgress tprog = new TextProgress(System.err, 256, 1024);

		tprog.begin();

		for (UReference ur : u_users.getObjectList(UReference.class)) {
			config.startWorker((new EquivalentToRDB(resolver, ur.toUTLFId()))::execute, config);
			tprog.incrementAndGet();
		}

		config.waitForWorkers();
		tprog.end();

		config.closeRDBCluster();
	}

	//////////////////////////////////////////////////////////////////////////////////////// Operators

	static List<String> getUIDbyPID(PgRDB.Cluster<RDB> rdb, String pid) throws SQLException {
		// Returns the uid column of AIT user rows whose pin equals pid, via select1.
		return rdb.select1(new PgRDB.Fields(AITUser.c_UID), new PgRDB.From(AITUser.TBL), new PgRDB.Where(AITUser.c_PIN.eq(pid)));
	}

	@Override
	public void operate(Config config, List<String> args) throws Exception {
		// The first argument is removed from the caller's list; an empty or missing one returns
		// without output, and only type73 and uid-to-equivalent-id print " done." afterwards.
		String op = null;
		if (args.size() > 0) {
			op = args.remove(0);
		}
		if (!TextUtility.textIsValid(op)) {
			return;
		}

		if (!config.quiet) {
			System.err.print("\t" + op + ":");
		}

		switch (op) {
			case "union":
				opUIDUnion(config, new File(config.dir));
				break;
			case "type73":
				opType73(config, new File(config.dir));
				if (!config.quiet) {
					System.err.println(" done.");
				}
				break;
			case "uid-to-equivalent-id":
				opUIDToEquivalentID(config);
				if (!config.quiet) {
					System.err.println(" done.");
				}
				break;
			default:
				System.err.println("ERROR: Unknown Op: " + op);
				break;
		}
	}
}
