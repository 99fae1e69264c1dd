/*
 * Builds a spreadsheet of person records listed by birth date and marks records that seem to
 * belong to the same person. operate either recreates the date/id table or runs the export. The
 * export first loads earlier manual equivalences from a workbook and registers them. It then reads
 * every date/id row, and a CollectorTask for each row, run on worker threads, gathers dates,
 * sexes, normalized names and pronunciations from the resolved record and its equivalents. Entries
 * are then reordered and filtered, and each is written as one row marked against the entry that
 * follows it. Name comparison uses a code-point variant map that is loaded once and shared by all
 * instances.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.EDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.UWorkbook;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

/**
 * Each instance collects what is known about one date/id row: the row's own date and id, plus sets
 * filled from that record and its equivalent records.
 */
public class Birthdate implements Operator {

	/**
	 * Passed on to every Birthdate created here and used to build the spreadsheet printer.
	 */
	jp.ac.tokushima_u.edb.EDB edb;
	
	/**
	 * These handlers decide which kind of record an id names; collect tests them in a fixed order
	 * to choose which fields to read.
	 */
	static EDB.EIDHandler idhdr_edb_eid = EID.idHandler;
	static EDB.FormedEIDHandler idhdr_edb_person_eid = new EDB.FormedEIDHandler("person");
	static jp.ac.tokushima_u.db.logistics.PA.PersonnelCodeHandler idhdr_personnel = Personnel.idHandler;
	static jp.ac.tokushima_u.db.logistics.SA.StudentCodeHandler idhdr_student = Student.idHandler;
	static jp.ac.tokushima_u.db.logistics.SA.StudentCodeHandler idhdr_student_change = jp.ac.tokushima_u.db.logistics.SA.idHandler_StudentChange;
	static jp.ac.tokushima_u.db.logistics.ERAD.RIDHandler idhdr_eradCode = RID.idHandler;
	
	//	referenced idhandlers
	static HashSet<Logistics.IdHandler> s_idhdr_subject = new HashSet<Logistics.IdHandler>(Arrays.asList(
			new Logistics.IdHandlerSpi[] {
					idhdr_personnel
					,idhdr_student
					,idhdr_eradCode
			}
	));

	/**
	 * Date taken from the table row; merging and the row marks compare entries by it and expect it
	 * to be non-null.
	 */
	UDate v_date;
	/**
	 * Every usable date found across the record and its equivalents; more than one means the
	 * sources disagree.
	 */
	Set<UDate> s_dates = new HashSet<UDate>();
	void addDate(UDate date) {
		// Only years after 1900 are kept, so a missing date or one with year 0 or 1900 is dropped.
		if ( date != null && date.year() > 1900 ) {
			s_dates.add(date);
		}
	}
	Set<String> s_sex = new HashSet<String>();
	void addSex(String sex) {
		// Text that TextUtility.textIsValid rejects is skipped, so the set never gains it.
		if ( ! TextUtility.textIsValid(sex)) return;
		s_sex.add(sex);
	}
	Set<String> s_titles = new HashSet<String>();
	Set<String> s_titles_variant = new HashSet<String>();
	/**
	 * Full-width periods and commas become ASCII ones plus a space, then all periods and commas
	 * become spaces, then the text is upper-cased and converted; for example "ab.cd" becomes "ab
	 * cd" and then "AB CD".
	 */
	void addTitle(String title) {
		if ( ! TextUtility.textIsValid(title)) return;
		title = title.replaceAll(Pattern.quote("．"), Matcher.quoteReplacement(". "));
		title = title.replaceAll(Pattern.quote("，"), Matcher.quoteReplacement(", "));
		title = title.replaceAll(Pattern.quote("."), Matcher.quoteReplacement(" "));
		title = title.replaceAll(Pattern.quote(","), Matcher.quoteReplacement(" "));
		title = title.toUpperCase();
		title = TextUtility.textConversion(title, false);
		s_titles.add(title);
		// The variant-normalized form is stored as well, so isVariantEquivalentTo can match names
		// written with different character variants.
		s_titles_variant.add(textToVariant(title));
	}
	Set<String> s_pronounces = new HashSet<String>();
	/**
	 * Pronunciations lose periods and commas and have hiragana turned into katakana, so readings
	 * typed in either script compare equal; unlike titles they are not upper-cased.
	 */
	void addPronounce(String pronounce) {
		if ( ! TextUtility.textIsValid(pronounce)) return;
		pronounce = pronounce.replaceAll(Pattern.quote("."), Matcher.quoteReplacement(" "));
		pronounce = pronounce.replaceAll(Pattern.quote(","), Matcher.quoteReplacement(" "));
		pronounce = TextUtility.textConversion(pronounce, false);
		pronounce = TextUtility.textHiraganaToKatakana(pronounce).toString();
		s_pronounces.add(pronounce);
	}

	/**
	 * Free-text notes printed in the Note column: "Auto" when an equivalent was found
	 * automatically, plus any note read from a previous workbook.
	 */
	Set<String> s_notes = new HashSet<String>();

	/**
	 * Equivalent ids split by how they were found: s_eqIDs_auto holds those the automatic
	 * retriever links, and s_eqIDs holds the rest together with those read from a previous
	 * workbook.
	 */
	Set<UTLFId> s_eqIDs_auto = new HashSet<UTLFId>();
	Set<UTLFId> s_eqIDs = new HashSet<UTLFId>();
	
	/**
	 * Takes the union of the other entry's sets and records the other entry's master id as a
	 * manual equivalent of this one.
	 */
	void merge(Birthdate bd) {
		s_dates.addAll(bd.s_dates);
		s_eqIDs.add(bd.v_id);
		s_sex.addAll(bd.s_sex);
		s_titles.addAll(bd.s_titles);
		s_titles_variant.addAll(bd.s_titles_variant);
		s_eqIDs_auto.addAll(bd.s_eqIDs_auto);
		s_eqIDs.addAll(bd.s_eqIDs);
		s_notes.addAll(bd.s_notes);
	}

	Birthdate(jp.ac.tokushima_u.edb.EDB ec) {
		edb = ec;
	}
	
	/**
	 * Key of the table row, of the previous-definition map and of the ID column.
	 */
	UTLFId v_id;	// master id
	UTLFId v_eqid;
	/**
	 * A name with no space and fewer than 6 characters is too weak to match on: "ABCDE" is
	 * skipped, while "AB CD" is used because it holds a space.
	 */
	static final int TooShortName = 6;
	/**
	 * True when both dates are equal and some long-enough title of this entry equals one of the
	 * other's, ignoring case; only this entry's titles face the length test.
	 */
	boolean isEquivalentTo(Birthdate bd) {
		if ( ! v_date.equals(bd.v_date) ) return false;
		for (String s1 : s_titles) {
			if ( TextUtility.textIsValid(s1)
					&& ( s1.indexOf(" ") >= 0 || s1.length() >= TooShortName ) ) {
				for (String s2 : bd.s_titles) {
					if ( ! TextUtility.textIsValid(s2)) continue;
					if ( s1.equalsIgnoreCase(s2) ) return true;
				}
			}
		}
		return false;
	}
	/**
	 * Same test as isEquivalentTo, but over the variant-normalized titles.
	 */
	boolean isVariantEquivalentTo(Birthdate bd) {
		if ( ! v_date.equals(bd.v_date) ) return false;
		for (String s1 : s_titles_variant) {
			if ( TextUtility.textIsValid(s1)
					&& ( s1.indexOf(" ") >= 0 || s1.length() >= TooShortName ) ) {
				for (String s2 : bd.s_titles_variant) {
					if ( ! TextUtility.textIsValid(s2)) continue;
					if ( s1.equalsIgnoreCase(s2) ) return true;
				}
			}
		}
		return false;
	}
	
	//	RDB
	
	static String TN_Birthdate = "t_birthdate";
	/**
	 * Table of one row per date/id pair; dates are stored as their year-month-day text.
	 */
	static PgRDB.Table t_birthdate = new PgRDB.Table(TN_Birthdate);
	static PgRDB.Column C_date = new PgRDB.Column(t_birthdate, "c_date");
	static PgRDB.Column C_id = new PgRDB.Column(t_birthdate, "c_id");
	static PgRDB.Column C_sex = new PgRDB.Column(t_birthdate, "c_sex");
	static PgRDB.Column C_title = new PgRDB.Column(t_birthdate, "c_title");

	/**
	 * Number of queued delete-insert pairs at which registerToRDB writes the batch.
	 */
	private static final int SQL_BUFSIZE = 512;
	
	/**
	 * Returns the ids stored for one date, ordered by id; an id that fails to parse is logged and
	 * left out.
	 */
	static List<UTLFId> getListByDate(PgRDB.Cluster<RDB> rdb, UDate date) throws SQLException {
		List<UTLFId> list = new ArrayList<UTLFId>();
		for ( String id : rdb.select1(
				new PgRDB.Fields(C_id)
				,new PgRDB.From(t_birthdate)
				,new PgRDB.Where(C_date.eq(date.getYMDText()))
				,new PgRDB.OrderBy(C_id)
				) ) {
			try { list.add(new UTLFId(id)); } catch (UTLFException ex) { System.err.println(ex); }
		}
		return list;
	}

	/**
	 * Shared by every caller and every thread, so each access is made while holding its lock.
	 */
	private static ArrayList<PgRDB.DeleteInsert> birthdate_l_deleteInserts = new ArrayList<PgRDB.DeleteInsert>();
	/**
	 * Each call queues a delete of any row with the same date and id followed by an insert, so
	 * registering a pair again replaces it rather than duplicating it. The batch is written when
	 * the 512th entry is queued; callers must end with flushToRDB, or up to 511 rows stay
	 * unwritten.
	 */
	static void registerToRDB(PgRDB.Cluster<RDB> rdb, UDate date, UTLFId id, String sex, String title) throws SQLException {
		synchronized (birthdate_l_deleteInserts) {
			ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
			cvs.add(C_date.createValue(date.getYMDText()));
			cvs.add(C_id.createValue(id.toString()));
			cvs.add(C_sex.createValue(sex));
			cvs.add(C_title.createValue(title));
			birthdate_l_deleteInserts.add(new PgRDB.DeleteInsert(
					new PgRDB.Where(C_date.eq(date.getYMDText()), C_id.eq(id.toString()))
					,cvs
					));
			if ( birthdate_l_deleteInserts.size() >= SQL_BUFSIZE ) {
				rdb.multipleDeleteAndInsert(t_birthdate, birthdate_l_deleteInserts);
				birthdate_l_deleteInserts.clear();
			}
		}
	}
	/**
	 * Writes whatever registerToRDB left queued; does nothing when the queue is empty.
	 */
	static void flushToRDB(PgRDB.Cluster<RDB> rdb) throws SQLException {
		synchronized (birthdate_l_deleteInserts) {
			if ( birthdate_l_deleteInserts.isEmpty() ) return;
			rdb.multipleDeleteAndInsert(t_birthdate, birthdate_l_deleteInserts);
			birthdate_l_deleteInserts.clear();
		}
	}

	//	EXPORT

	private void initializeBirthdate(Config config) throws SQLException {
		PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
		// Dropping the table first discards every stored row before the empty table is recreated.
		rdb.dropTable(t_birthdate);
		rdb.createTable(t_birthdate
				,C_date
				,C_id
				,C_sex
				,C_title
				);
		rdb.createIndex(t_birthdate, C_date, false);
	}

	/**
	 * Names match when their variant forms are equal ignoring case, or when they hold the same
	 * words in any order: "AB CD" and "CD AB" both sort to ["AB", "CD"] and match.
	 */
	private boolean compareNames(String name1, String name2) {
		String vn1 = textToVariant(name1);
		String vn2 = textToVariant(name2);
		if ( vn1.equalsIgnoreCase(vn2) ) return true;
		String[] an1 = vn1.split(" ");
		String[] an2 = vn2.split(" ");
		// A different word count never matches, so "AB CD" does not match "AB CD EF".
		if ( an1.length != an2.length ) return false;
		Arrays.sort(an1);
		Arrays.sort(an2);
		for ( int i = 0; i < an1.length; ++ i ) {
			if ( ! an1[i].equalsIgnoreCase(an2[i]) ) return false;
		}
		return true;
	}
	/**
	 * True when any long-enough name of the first set matches any name of the second under the
	 * word-order-free test; the second set is not length-filtered.
	 */
	private boolean compareNames(Set<String> names1, Set<String> names2) {
		for ( String n1 : names1 ) {
			if ( ( n1.indexOf(" ") < 0 ) && ( n1.length() < TooShortName ) ) continue; 
			for ( String n2 : names2 ) {
				if ( compareNames(n1, n2) ) return true;
			}
		}
		return false;
	}

	/**
	 * Exact case-insensitive comparison of any pair; isName turns the short-name filter on, and
	 * sex values pass false because they are short by nature.
	 */
	private boolean equalsNames(Set<String> names1, Set<String> names2, boolean isName) {
		for ( String n1 : names1 ) {
			if ( isName ) {
				if ( ( n1.indexOf(" ") < 0 ) && ( n1.length() < TooShortName ) ) continue; 
			}
			for ( String n2 : names2 ) {
				if ( TextUtility.textIsValid(n1) && n1.equalsIgnoreCase(n2) ) return true;
			}
		}
		return false;
	}
	
	/**
	 * Sorted through a TreeSet and joined by newlines into one cell; an empty set gives empty
	 * text.
	 */
	private CharSequence concatenateString(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : new TreeSet<String>(set) ) {
			if ( sb.length() > 0 ) sb.append("\n");
			sb.append(s);
		}
		return sb;
	}
	private CharSequence concatenateDate(Set<UDate> set) {
		StringBuilder sb = new StringBuilder();
		// Dates sort in UDate order and are printed as year-month-day text.
		for (UDate d : new TreeSet<UDate>(set) ) {
			if ( sb.length() > 0 ) sb.append("\n");
			sb.append(d.getYMDText());
		}
		return sb;
	}
	private CharSequence concatenateID(Set<UTLFId> set) {
		StringBuilder sb = new StringBuilder();
		// Ids are joined in UTLFId order, which is the form loadPreviousDefinition splits back on
		// newlines.
		for (UTLFId id : new TreeSet<UTLFId>(set) ) {
			if ( sb.length() > 0 ) sb.append("\n");
			sb.append(id.toString());
		}
		return sb;
	}

	/**
	 * One task per entry, run on a worker thread; it writes only into its own Birthdate, so
	 * different tasks do not share entry state.
	 */
	static class CollectorTask {

		UTLFResolver resolver;
		/**
		 * eqidRetriever sees every stored equivalence, while eqidRetriever_auto uses the resolver
		 * whose collector skips links noted as Birthdate, so it reports only links found by other
		 * means.
		 */
		Logistics.EqIdRetriever eqidRetriever;
		Logistics.EqIdRetriever eqidRetriever_auto;
		Birthdate birthdate;

		CollectorTask(UTLFResolver res, Logistics.EqIdRetriever chk, Logistics.EqIdRetriever chk_auto, Birthdate bd) {
			resolver = res;
			eqidRetriever = chk;
			eqidRetriever_auto = chk_auto;
			birthdate = bd;
		}

		/**
		 * Resolves one id and picks the fields to read by its kind, adding them to the entry; a
		 * missing record of the RID kind is skipped without a message, other missing records are
		 * logged.
		 */
		private void collect(Config mgr, UTLFId utlfid) {
			try {
				UTLF utlf = resolver.resolve(utlfid, 1);
				if ( utlf == null ) {
					if ( idhdr_eradCode.isHandlerOf(utlfid) ) return;
					System.err.println("Cannot get UTLF: " + utlfid);
					return;
				}
				UDict dict = utlf.getContentDict();
				if ( dict == null ) return;
				// For personnel, the current names and every name held in the history list are
				// gathered, so former names can still match.
				if ( idhdr_personnel.isHandlerOf(utlfid) ) {
					//	Personnel::addDate()
					birthdate.addDate(dict.getNodeObject(
							UDate.class
							,PersonnelBook.Path_Birthdate
							));
					//	Personnel::addSex()
					birthdate.addSex(dict.getText(
							PersonnelBook.Path_Sex
							,""
							));
					//	Personnel::addTitle()
					for ( UPath p : new UPath[] {
							PersonnelBook.Path_NameJa
							,PersonnelBook.Path_NameEn
							,PersonnelBook.Path_OldName
							} ) {
						birthdate.addTitle(dict.getText(
								p
								,""
								));
					}
					//	Personnel::addPronounce()
					birthdate.addPronounce(dict.getText(
							PersonnelBook.Path_NamePr
							,""
							));
					//	Personnel :: History
					for ( UDict hdict : dict.getObjectList(
							UDict.class
							,PersonnelBook.Path_History
							) ) {
						//	Personnel::addTitle()
						for ( UPath p : new UPath[] {
								PersonnelBook.Path_NameJa
								,PersonnelBook.Path_NameEn
								,PersonnelBook.Path_OldName
								} ) {
							birthdate.addTitle(hdict.getText(
									p
									,""
									));
						}
						//	Personnel::addPronounce()
						birthdate.addPronounce(hdict.getText(
								PersonnelBook.Path_NamePr
								,""
								));
					}
				} else if ( idhdr_eradCode.isHandlerOf(utlfid) ) {
					//	RID::addDate()
					birthdate.addDate(dict.getNodeObject(
							UDate.class
							,RID.Path_Birthdate
							));
					//	RID::addSex()
					birthdate.addSex(dict.getText(
							RID.Path_Sex
							,""
							));
					//	RID::addTitle()
					for ( UPath p : new UPath[] {
							RID.Path_NameJa
							,RID.Path_NameEn
							,RID.Path_Nickname
							} ) {
						birthdate.addTitle(dict.getText(
								p
								,""
								));
					}
					//	RID::addPronounce()
					birthdate.addPronounce(dict.getText(
							RID.Path_NamePr
							,""
							));
				} else if ( idhdr_student.isHandlerOf(utlfid) ) {
					//	Student::addDate()
					birthdate.addDate(dict.getNodeObject(
							UDate.class
							,StudentBook.Path_Birthdate
							));
					//	Student::addSex()
					birthdate.addSex(dict.getText(
							StudentBook.Path_Sex
							,""
							));
					//	Student::addTitle()
					for ( UPath p : new UPath[] {
							StudentBook.Path_NameJa
							,StudentBook.Path_NameEn
							} ) {
						birthdate.addTitle(dict.getText(
								p
								,""
								));
					}
					//	Student::addPronounce()
					birthdate.addPronounce(dict.getText(
							StudentBook.Path_NamePr
							,""
							));
					// For students, the change table is searched for records of the "改姓名" kind,
					// and both the new and the old personal names of each are added.
					try {
						for ( String s : mgr.getRDBCluster().select1(
								new PgRDB.Fields(StudentChange.C_sid)
								,new PgRDB.From(StudentChange.t_change)
								,new PgRDB.Where(
										StudentChange.C_sid.eq(utlfid.toString())
										,StudentChange.C_kind.eq("改姓名")
										)
								) ) {
							if ( ! TextUtility.textIsValid(s) ) continue;
							// The change record's id is derived from the student id found in the
							// row.
							UTLFId cid = idhdr_student.createChangeId(new UTLFId(s));
							UTLF cutlf = resolver.resolve(cid);
							if ( cutlf != null ) {
								UDict cdict = cutlf.getContentDict();
								if ( cdict != null ) {
									for (UPath p : new UPath[] {
											new UPath("新","個人")
											,new UPath("旧","個人")
									} ) {
										//	addTitle
										birthdate.addTitle(cdict.getText(
												new UPath(p,"氏名(日)")
												,""
												));
										birthdate.addTitle(cdict.getText(
												new UPath(p,"氏名(英)")
												,""
												));
										//	addPronounce
										birthdate.addPronounce(cdict.getText(
												new UPath(p,"氏名(読)")
												,""
												));
									}
								}
							} else {
								System.err.println("cannot find " + cid);
							}
						}
					} catch (SQLException ex) {
						// A database error is only logged, so fields already gathered from the
						// student record remain.
						System.err.println(ex);
					}
				} else if ( idhdr_edb_eid.isHandlerOf(utlfid) ) {
					// An EDB id is followed to the record that expresses it and read only when
					// that target is a person id; the person branch does not recurse, so this goes
					// at most one step deep.
					URI uri = utlf.getIsExpressedBy();
					if ( uri != null ) {
						UTLFId id = new UTLFId(uri);
						if ( idhdr_edb_person_eid.isHandlerOf(id) ) {
							collect(mgr, id);
						}
					}
				} else if ( idhdr_edb_person_eid.isHandlerOf(utlfid) ) {
					// Person records give their Japanese and English captions as titles and their
					// Pronounce caption as the reading.
					for ( UPath p : new UPath[] {
							new UPath("@.CAPTION","Japanese")
							,new UPath("@.CAPTION","English")
							} ) {
						birthdate.addTitle(dict.getText(
								p
								,""
								));
					}
					birthdate.addPronounce(dict.getText(
							new UPath("@.CAPTION","Pronounce")
							,""
							));
				}
			} catch (UTLFException|IOException ex) {
				// Failures are logged, and fields added before the failure stay in the entry.
				System.err.println(ex);
			}
		}

		/**
		 * Collects the master record, then each equivalent of a subject kind, sorting it into
		 * automatic or manual, then each equivalent EDB id.
		 */
		public void execute(Config mgr) {
			//	resolve
			collect(mgr, birthdate.v_id);
			//	get equivalents
			Set<UTLFId> s_ids = eqidRetriever.retrieveEqIds(birthdate.v_id);
			// Without any equivalents the task stops after the master record, and EDB ids are not
			// collected either.
			if(s_ids == null) return;
			s_ids.remove(birthdate.v_id);
			// Sorting makes the order fixed, which matters because the auto test checks against
			// ids already sorted in.
			Set<UTLFId> ids = new TreeSet<UTLFId>(s_ids);
			for ( UTLFId id : ids ) {
				// Only ids of the personnel, student or RID kinds are handled here; the break
				// after the first matching handler collects each id once.
				for ( Logistics.IdHandler idhdr : s_idhdr_subject ) {
					if ( idhdr.isHandlerOf(id) ) {
						Set<UTLFId> set = new HashSet<UTLFId>();
						set.add(birthdate.v_id);
						set.addAll(birthdate.s_eqIDs_auto);
						set.addAll(birthdate.s_eqIDs);
						//	check whether the equivalence was found automatically
						boolean isAuto = false;
						// An id counts as auto if the auto retriever links it to the entry's own
						// id or to an id already found.
						for ( UTLFId id2 : set ) {
							// An id counts as automatic when the auto retriever links it to the
							// master id or to any equivalent id already recorded.
							if ( eqidRetriever_auto.isEquivalent(id2, id) ) {
								isAuto = true;
								break;
							}
						}
						if ( isAuto ) {
							birthdate.s_eqIDs_auto.add(id);
							birthdate.s_notes.add("Auto");
						} else {
							birthdate.s_eqIDs.add(id);
						}
						//	resolve
						collect(mgr, id);
						//	next::id
						break;
					}
				}
			}
			// EDB ids are fetched in a separate filtered call and collected without being sorted
			// into either equivalence set.
			for ( UTLFId id : new TreeSet<UTLFId>(
					eqidRetriever.retrieveEqIds(
							birthdate.v_id
							,idhdr_edb_eid
					)
			) ) {
				collect(mgr, id);
			}
		}
	}
	
	/**
	 * Reads the sheet titled "誕生日", the title the export writes, and turns each row with a valid
	 * ID into an entry keyed by that id; a later row with the same id replaces the earlier one,
	 * and an id that fails to parse drops only its own row.
	 */
	void loadPreviousDefinition(File file, Map<UTLFId, Birthdate> m_eqs) throws IOException {
		USS uss = UWorkbook.loadAsUSS(file, 0, 0, null, 0);
		for ( USS.USheet sheet : uss.getSheetList() ) {
			if ( ! "誕生日".equals(sheet.getName()) ) continue;
			sheet.getColumns();
			for (USS.URow row : sheet.getRows()) {
				String id = row.getValue(sheet,CN_ID).getText();
				String eqid = row.getValue(sheet,CN_EqID).getText();
				if ( ! TextUtility.textIsValid(id) ) continue;
				try {
					Birthdate bd = new Birthdate(edb);
					bd.v_id = new UTLFId(id);
					UObject uo = row.getValue(sheet,CN_EqIDs);
					if ( uo != null ) {
						String eqids = uo.getText();
						if ( TextUtility.textIsValid(eqids) ) {
							// The EqIDs cell holds ids separated by newlines, as concatenateID
							// writes them.
							for (String s : eqids.split("\n") ) {
								bd.s_eqIDs.add(new UTLFId(s));
							}
						}
					}
					if ( TextUtility.textIsValid(eqid) ) {
						bd.s_eqIDs.add(new UTLFId(eqid));
					}
					String note = row.getValue(sheet,CN_Note).getText();
					if ( TextUtility.textIsValid(note) ) {
						bd.s_notes.add(note);
					}
					m_eqs.put(bd.v_id, bd);
				} catch (UTLFException ex) {
					System.err.println(ex);
				}
			}
		}
	}
	
	private void exportBirthdate(Config config, List<String> args) throws SQLException, IOException {
		PgRDB.Cluster<RDB> rdb = config.getRDBCluster();
		//	load previous equivalent table
		Map<UTLFId, Birthdate> m_previous_equivalents = new HashMap<UTLFId, Birthdate>();
		while ( ! args.isEmpty() ) {
			String arg = args.remove(0);
			if ( arg.equals("-previous-definition") && args.size() > 0 ) {
				loadPreviousDefinition(new File(args.remove(0)), m_previous_equivalents);
			}
		}
		//	create resolver
		UTLFResolverImpl resolver = config.makeUTLFResolverLR(config, 0);
		UTLFResolverImpl resolver_auto = config.makeUTLFResolverLR(config, 0);
		// This resolver ignores links noted as Birthdate, so anything it finds was linked
		// independently of this tool's manual entries.
		resolver_auto.setEqIdCollector(new EquivalentID.EquivalentCollector(
				rdb
				,new PgRDB.Condition(EquivalentID.C_note.neq(EQ_Birthdate))
				));
		UTLFRepositoryClient repository = config.makeRepositoryClient();
		
		// All earlier Birthdate-noted links are deleted, so after the loop below the stored set
		// matches the previous workbook exactly.
		EquivalentID.deleteByNote(rdb, EQ_Birthdate);

		Logistics.EqIdRetriever eqChecker_auto = new Logistics.EqIdRetriever(resolver_auto, true);

		//	register previous equivalences to RDB
		TextProgress tprog = new TextProgress(System.err, "Register to RDB... ", 256, 1024, m_previous_equivalents.size());
		tprog.begin();
		for ( Birthdate bd : m_previous_equivalents.values() ) {
			if ( bd.v_id != null ) {
				for ( UTLFId id : bd.s_eqIDs ) {
					// Only links the automatic checker does not already know are stored as manual
					// ones.
					if ( ! eqChecker_auto.isEquivalent(bd.v_id, id) ) {
						EquivalentID.register(rdb, bd.v_id, "", id, "", EQ_Birthdate);
					}
				}
			}
			tprog.incrementAndGet();
		}
		tprog.end();
		
		try {
			System.err.print("Propagate to repository... ");
			// A propagation failure is logged and the export still goes on.
			EquivalentID.propagateToRepository(repository, rdb, EQ_Birthdate);
			System.err.println("done.");
		} catch (UTLFException ex) {
			System.err.println(ex);
		}

		//	SELECT FROM RDB
		List<List<String>> l_records = rdb.select(
				new PgRDB.Fields(C_date, C_id)
				,new PgRDB.From(t_birthdate)
				,new PgRDB.OrderBy(C_date, C_id)
				);
		
		// Built after the manual links are registered, so this retriever sees them too.
		Logistics.EqIdRetriever eqChecker = new Logistics.EqIdRetriever(resolver, true);
		
		//	setup list related resolving, creating objects
		List<Birthdate> l_birthdates = new ArrayList<Birthdate>();
		tprog = new TextProgress(System.err, "Loading from RDB... ", 256, 1024, l_records.size());
		tprog.begin();
		for ( List<String> fields : l_records ) {
			try {
				Birthdate bd = new Birthdate(edb);
				bd.v_date = new UDate(fields.get(0));
				bd.v_id = new UTLFId(fields.get(1));
				bd.s_dates.add(bd.v_date);
				l_birthdates.add(bd);
				// One worker per row; waitForWorkers must return before any entry's sets are read.
				config.startWorker(new CollectorTask(resolver, eqChecker, eqChecker_auto, bd)::execute, config);
			} catch (UTLFException ex) {
				System.err.println(ex);
			}
			tprog.incrementAndGet();
		}
		config.waitForWorkers();
		tprog.end();
		
		//	Merge Equivalence
		List<Birthdate> l_birthdates_result = new ArrayList<Birthdate>();
		tprog = new TextProgress(System.err, "Merging... ", 256, 1024, l_birthdates.size());
		tprog.begin();
		Set<UTLFId> s_merged = new HashSet<UTLFId>();
		// Entries leave from the front; one whose id is already an equivalent of a kept entry is
		// dropped. For entries with dates D, D, D named A, B, C where C matches A, C is moved to
		// the front after A is kept, giving the output order A, C, B.
		while ( ! l_birthdates.isEmpty() ) {
			tprog.incrementAndGet();
			Birthdate bd = l_birthdates.remove(0);
			if ( s_merged.contains(bd.v_id) ) continue;
			//	move entries of the same date with matching names to the front
			if ( bd.v_date.year() != 0 ) {
				UDate date = bd.v_date;
				for ( Birthdate bd2 : new ArrayList<Birthdate>(l_birthdates) ) {
					// The scan stops at the first different date, which relies on the date
					// ordering of the select.
					if ( ! date.equals(bd2.v_date)) break;
					if ( 	compareNames(bd.s_titles, bd2.s_titles)
						|| 	compareNames(bd.s_pronounces, bd2.s_pronounces)
					) {
						l_birthdates.remove(bd2);
						l_birthdates.add(0, bd2);
					}
				}
			}
			// Marking the kept entry's equivalents removes their own rows when they reach the
			// front.
			s_merged.addAll(bd.s_eqIDs_auto);
			s_merged.addAll(bd.s_eqIDs);
			l_birthdates_result.add(bd);
		}
		l_birthdates = l_birthdates_result;
		tprog.end();
		
		//	EXPORT

		File uss_file = new File(config.dst);
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart("誕生日");

		uss.tableStart(0, 0);
		uss.print(EdbDoc.createTableTitle("誕生日"));
		EdbDoc.Container row = EdbDoc.createTableRow();
		// This header order must match the order in which createToUSS adds cells.
		for (String cn : new String[] { 
				CN_No
				,CN_Date
				,CN_DateN
				,CN_DateSet
				,CN_ID
				,CN_Sex
				,CN_TitleEN
				,CN_TitleJA
				,CN_TitlePR
				,CN_D
				,CN_S
				,CN_C
				,CN_P
				,CN_EqID
				,CN_EqIDs_auto
				,CN_EqIDs
				,CN_EqIDsN
				,CN_Note
		}) {
			row.add(EdbDoc.createCell(cn));
		}
		uss.print(row.enclosedBy(EdbDoc.CT.TableHead));

		EdbDoc.Container body = EdbDoc.createTableBody();
		tprog = new TextProgress(System.err, "Writing... ", 256, 1024, l_birthdates.size());
		Birthdate prev = null;
		int num = 1;
		tprog.begin();
		// Each entry is written once the next one is known and is marked against it; the last
		// entry is written with null.
		for ( Birthdate bd : l_birthdates ) {
			if ( prev != null ) {
				body.add(prev.createToUSS(num ++, bd, eqChecker_auto));
			}
			prev = bd;
			tprog.incrementAndGet();
		}
		//	last row
		if ( prev != null ) {
			body.add(prev.createToUSS(num ++, null, eqChecker_auto));
		}
		tprog.end();
		uss.print(body);
		uss.tableEnd();

		uss.printEnd();

		// Counts are incremented by createToUSS while rows are built.
		if ( export_name_full_matches > 0 )
			System.err.println("Notify: Name Match : FULL... " + export_name_full_matches);
		if ( export_name_half_matches > 0 )
			System.err.println("Notify: Name Match : Half... " + export_name_half_matches);
		if ( export_pronounce_full_matches > 0 )
			System.err.println("Notify: Pronounce Match : FULL... " + export_pronounce_full_matches);
		if ( export_pronounce_half_matches > 0 )
			System.err.println("Notify: Pronounce Match : Half... " + export_pronounce_half_matches);
		
		((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 67);
	}
	
	private static int export_name_full_matches = 0;
	private static int export_name_half_matches = 0;
	private static int export_pronounce_full_matches = 0;
	private static int export_pronounce_half_matches = 0;
	
	/**
	 * CN_ID, CN_EqID, CN_EqIDs and CN_Note are also read back by loadPreviousDefinition, so
	 * renaming them stops earlier workbooks from loading.
	 */
	static final String CN_No = "#";
	static final String CN_Date = "Date";
	static final String CN_DateN = "#D";
	static final String CN_DateSet = "Date2";
	static final String CN_ID = "ID";
	static final String CN_Sex = "Sex";
	static final String CN_TitleEN = "TitleEN";
	static final String CN_TitleJA = "TitleJA";
	static final String CN_TitlePR = "TitlePR";
	static final String CN_D = "D";
	static final String CN_S = "S";
	static final String CN_C = "C";
	static final String CN_P = "P";
	static final String CN_EqID = "Equivalent";
	static final String CN_EqIDs_auto = "EqIDs(Auto)";
	static final String CN_EqIDs = "EqIDs";
	static final String CN_EqIDsN = "#IDs";
	static final String CN_Note = "Note";
	/**
	 * Note attached to every equivalence this tool registers, used to delete, propagate and
	 * exclude them.
	 */
	static final String EQ_Birthdate = "Birthdate";
	
	/**
	 * The parameter named prev is the entry that follows in the output; its marks compare this
	 * entry with that neighbour, and null leaves them blank.
	 */
	private EdbDoc.Container createToUSS(int no, Birthdate prev, Logistics.EqIdRetriever chk_auto) {
		EdbDoc.Container row = EdbDoc.createTableRow();
		//	No
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(no)));
		//	Date
		row.add(EdbDoc.createCell(v_date.getYMDText()));
		//	Number of dates
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(s_dates.size())));
		//	Date Set
		row.add(EdbDoc.createCell(concatenateDate(s_dates)));
		//	ID
		row.add(EdbDoc.createCell(v_id.toString()));
		//	Sex
		row.add(EdbDoc.createCell(concatenateString(s_sex)));
		//	Title >>>
		Set<String> s_en = new HashSet<String>();
		// Titles that TextUtility.textIsEnglish accepts go to TitleEN and all others to TitleJA.
		Set<String> s_ja = new HashSet<String>();
		for ( String s : s_titles ) {
			if ( TextUtility.textIsEnglish(s) ) {
				s_en.add(s);
			} else {
				s_ja.add(s);
			}
		}
		//		EN
		row.add(EdbDoc.createCell(concatenateString(s_en)));
		//		JA
		row.add(EdbDoc.createCell(concatenateString(s_ja)));
		//	Pronounce
		row.add(EdbDoc.createCell(concatenateString(s_pronounces)));
		//	Marks >>>
		row.add(EdbDoc.createCell((prev != null && prev.v_date.equals(v_date))
				? "○"
				: ""
				));
		//		Sex
		row.add(EdbDoc.createCell((prev != null && equalsNames(prev.s_sex, s_sex, false))
				? "○"
				: ""
				));
		//		Name
		if ( prev != null ) {
			// ○ when the dates are equal and a long-enough title matches exactly; △ when only a
			// variant or word-order match exists; each mark adds to its counter.
			if ( prev.v_date.equals(v_date)
					&& equalsNames(prev.s_titles, s_titles, true)						
			) {
				row.add(EdbDoc.createCell("○"));
				++ export_name_full_matches;
			} else if ( prev.v_date.equals(v_date)
					&& compareNames(prev.s_titles, s_titles)						
				) {
				row.add(EdbDoc.createCell("△"));
				++ export_name_half_matches;
			} else {
				row.add(EdbDoc.BlankCell);
			}
			//		Pronounce
			if ( prev.v_date.equals(v_date)
					&& equalsNames(prev.s_pronounces, s_pronounces, true)						
					) {
				row.add(EdbDoc.createCell("○"));
				++ export_pronounce_full_matches;
			} else if ( prev.v_date.equals(v_date)
					&& compareNames(prev.s_pronounces, s_pronounces)						
					) {
				row.add(EdbDoc.createCell("△"));
				++ export_pronounce_half_matches;
			} else {
				row.add(EdbDoc.BlankCell);
			}
		} else {
			// Without a following entry, two blank cells keep the name and pronunciation columns
			// aligned.
			row.add(EdbDoc.BlankCell);
			row.add(EdbDoc.BlankCell);
		}
		//	Equivalent
		row.add(EdbDoc.BlankCell);
		//	EqID(auto)
		Set<UTLFId> s_auto0 = chk_auto.retrieveEqIds(v_id);
		Set<UTLFId> s_auto = new HashSet<UTLFId>();
		for ( UTLFId id : s_auto0 ) {
			for ( Logistics.IdHandler idhdr : s_idhdr_subject ) {
				if ( idhdr.isHandlerOf(id) ) {
					s_auto.add(id);
					break;
				}
			}
		}
		//	EqID(manual)
		Set<UTLFId> s_ids = new HashSet<UTLFId>();
		// A stored manual id counts as automatic when the auto checker links it to an id already
		// in s_auto; each id is then added to s_auto, so later ids linked through it count as
		// automatic as well.
		for ( UTLFId id : new TreeSet<UTLFId>(s_eqIDs) ) {
			boolean isAuto = false;
			for ( UTLFId id2 : s_auto ) {
				if ( chk_auto.isEquivalent(id, id2) ) {
					isAuto = true;
					break;
				}
			}
			s_auto.add(id);
			if ( ! isAuto ) s_ids.add(id);
		}
		//	up & tidy
		s_auto.removeAll(s_ids);
		s_auto.remove(v_id);
		//	EqID(auto)
		row.add(EdbDoc.createCell(concatenateID(s_auto)));
		//	EqIDs(manual)
		s_ids.remove(v_id);
		row.add(EdbDoc.createCell(concatenateID(s_ids)));
		//	#IDs
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(s_auto.size() + s_ids.size())));
		//	Note
		row.add(EdbDoc.createCell(concatenateString(s_notes)));
		return row;
	}
	
	@Override
	public void operate(Config config, List<String> args) throws Exception {
		String op = null;
		// The first argument selects the operation; the rest go to the export.
		if ( args.size() > 0 ) op = args.remove(0);
		if ( ! TextUtility.textIsValid(op) ) return;
		if ( ! config.quiet ) System.err.print("\t" + op + ":");
		// The pool and cluster are opened before the switch, and the finally block closes both
		// even when the operation throws.
		LRep.makeUPool(config);	LRep.upool.start();
		config.openRDBCluster();		
		try {
		switch (op) {
		case "initialize-rdb":
			initializeBirthdate(config);
			System.err.println(" done.");
			break;
		case "export-rdb":
			exportBirthdate(config, args);
			System.err.println(" done.");
			break;
		default:
			System.err.println("ERROR: Unknown Op: " + op);
			break;
		}
		} finally {
			config.closeRDBCluster();
			LRep.upool.terminate(true);
		}
	}

	/**
	 * return code point for "U+XXXX" notation, or 0 if not parsable
	 */
	private static int UCodeToInt(final String code) {
		// Text that TextUtility.textIsValid rejects, or text without the "U+" prefix, gives 0.
		if ( ! TextUtility.textIsValid(code) ) return 0;
		if ( ! code.startsWith("U+") ) return 0;
		try {
			// The digits after "U+" are read as hexadecimal, so "U+0041" gives 65; anything else
			// that fails to parse is logged and gives 0.
			return  Integer.parseInt(code.substring(2), 16);
		} catch (NumberFormatException ex) {
			System.err.println(ex);
			return 0;
		}
	}

	// TextVariant
	private static String unicodeVariant_URL = "http://cms.university.example/dist/Unicode/variant.utlf";
	/**
	 * Maps each variant code point to the base code point it is normalized to.
	 */
	private static Map<Integer, Integer> variantMap = null;
	private static boolean variantInitialized = false;
	/**
	 * Loads the map once under the class lock; after a failure the flag stays false, so each later
	 * call fetches again and textToVariant returns its input unchanged.
	 */
	public static synchronized boolean initializeTextVariant() {
		if ( variantInitialized ) return true;
		variantMap = new HashMap<Integer, Integer>();
		try {
			UTLF u = new UTLF(new URL(unicodeVariant_URL));
			for ( UDict dict : u.getObjectList(UDict.class) ) {
				Integer code = new Integer(UCodeToInt(dict.getText("Code", "")));
				// A zero code means the Code text did not parse, so the whole entry is skipped.
				if ( code == 0 ) continue;
				for ( UString uov : dict.getNodeObjectList(
						UString.class
						,new UPath("Variant")
						) ) {
					int variant = UCodeToInt(uov.asString().getText());
					if ( variant == 0 ) continue;
					// A variant listed under two codes keeps whichever code is read last.
					variantMap.put(new Integer(variant), code);
				}
			}
			variantInitialized = true;
		} catch (UTLFException | IOException ex) {
			System.err.println(ex);
		}
		return variantInitialized;
	}
	
	/**
	 * repair text for variants to normalize
	 * @param src source text to be repaired
	 * @return repaired CharSequence converted [src]
	 */
	private static String textToVariant(CharSequence src) {
		// Each code point is replaced by its base form when the map has one, and combining sound
		// marks are dropped, so two spellings that differ only in variants become equal.
		if ( ! initializeTextVariant() ) return src.toString(); 
		StringBuilder sb = new StringBuilder();
		try {
			for ( int length = src.length(), idx = 0; idx < length; ) {
				char c = src.charAt(idx ++);
				int code = c;
				// A high surrogate followed by another char is joined with it into one code point
				// before the lookup.
				if ( Character.isHighSurrogate(c) && idx < length ) {
					code = Character.toCodePoint(c, src.charAt(idx ++));
				}
				Integer variant = variantMap.get(new Integer(code));
				if ( variant != null ) {
					code = variant.intValue();
				}
				//	drop combining (semi-)voiced sound marks
				if ( code == 0x3099 || code == 0x309a ) continue;
				for ( char v : Character.toChars(code) ) {
					sb.append(v);
				}
			}
		}catch(IllegalArgumentException ex) {
			System.err.println(ex);
		}
		return sb.toString();
	}
}
