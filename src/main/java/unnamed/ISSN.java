/*
 * Builds and enriches ISSN-keyed journal records in a local repository from per-publisher source
 * lists, and adds Scopus subject and metric data. Each nested subclass handles one source format:
 * getPISSN/getEISSN pull ISSNs from a source dictionary, and propagate fills the record's title,
 * publisher and ISSN nodes only while they are empty and adds extra IDs. The static opModifyISSN
 * runs input files through those subclasses in numbered stages. It works against an in-memory copy
 * of the t_issn table (issnSet, eIssn2pIssnMap) that rdbOpen loads and insertISSN keeps in step,
 * so rdbOpen has to run before the stage work and rdbClose after it. Common.operate dispatches the
 * command-line operation, which may also be eISSN duplication, category–journal cross links, or
 * the Scopus source and subject builders that parse XML through a shared DTD cache.
 */
package unnamed;

import com.elsevier.scopus.Serial;
import com.elsevier.scopus.SerialCiteScore;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.Fields;
import jp.ac.tokushima_u.db.common.PgRDB.From;
import jp.ac.tokushima_u.db.common.PgRDB.Table;
import jp.ac.tokushima_u.db.common.PgRDB.Value;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLElement;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.JCR;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Miscellaneous;
import jp.ac.tokushima_u.db.logistics.issn.ID;
import jp.ac.tokushima_u.db.logistics.scopus.Source;
import jp.ac.tokushima_u.db.logistics.scopus.Subject;
import jp.ac.tokushima_u.db.logistics.scopus.SubjectArea;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.cache.DTDCache;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.content.UTrue;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * ISSN.java: 書誌情報にISSNを追加するModifier
 * 
 */
public abstract class ISSN {
    /**
     * Node key under which issnExtraIDAppend stores identifiers created by a source's id handler.
     */
    private final String EXTRA_ID = "ExtraID";

    /**
     * Database context shared by every instance; it stays null until rdbOpen, and insertISSN does
     * nothing while it is null.
     */
    protected static RdbContext rdbCtxt = null;
    /**
     * Table with one row per registered ISSN; c_eissn optionally holds an alias ISSN that points
     * to the row's c_issn value.
     */
    protected static Table issnTable = new Table("t_issn");
    protected static Column c_ISSN = new Column("c_issn");
    protected static Column c_EISSN = new Column("c_eissn");
    /**
     * Copy of every non-empty c_issn value. Once it is non-null, issnFileExists answers from it
     * instead of the file pool, so an ISSN counts as present as soon as it is registered, even
     * before its file is written.
     */
    protected static Set<String> issnSet = null;
    /**
     * Maps an eISSN to the ISSN it was first registered with; later rows for the same eISSN are
     * ignored, both here on loading and in insertISSN.
     */
    protected static Map<String, String> eIssn2pIssnMap = null;

    /**
     * Opens the database with twice the configured connection count, then rebuilds both caches
     * from t_issn. insertISSN, eissn2pissn and the stage logic all read these static fields, so
     * this must run first.
     */
    protected static void rdbOpen(Config config) throws java.sql.SQLException, UTLFException
    {
	rdbCtxt = config.createRdbContext();
	rdbCtxt.open(config.rdbConnections * 2, config.newDatabase);
	issnSet = new HashSet<String>();
	// A HashSet ignores duplicates anyway; the contains check only skips a redundant add.
	for (String issn : rdbCtxt.rdb.select1(new Fields(c_ISSN), new From(issnTable), new Where(c_ISSN.neq("")))) {
	    if (!issnSet.contains(issn))
		issnSet.add(issn);
	}
	eIssn2pIssnMap = new HashMap<String, String>();
	for (List<String> fields : rdbCtxt.rdb.select(new Fields(c_EISSN, c_ISSN), new From(issnTable),
							  new Where(c_EISSN.neq("")))) {
	    // Rows that do not have exactly two fields are skipped so that get(1) cannot fail.
	    if (fields.size() != 2)
		continue;
	    String eIssn = fields.get(0);
	    String pIssn = fields.get(1);
	    // Keeps the first pISSN seen for an eISSN: if the table holds (A, X) and then (B, X), X
	    // maps to A.
	    if (!eIssn2pIssnMap.containsKey(eIssn))
		eIssn2pIssnMap.put(eIssn, pIssn);
	}
	System.err.println("\tpISSN: "+issnSet.size()+", eISSN: "+eIssn2pIssnMap.size()+" are found.");
    }

    /**
     * Closes only when rdbOpen created a context; the flag asks for index building unless
     * rdbNoMakeIndex is set.
     */
    protected static void rdbClose(Config config) throws java.sql.SQLException, UTLFException
    {
	if (rdbCtxt != null)
	    rdbCtxt.close(!config.rdbNoMakeIndex);
    }

    /**
     * Repository file of the record for one ISSN, located by turning a reference to the ISSN id
     * into a path through LRep.
     */
    static class ISSNFile extends java.io.File {
	ISSNFile(String issn) throws UTLFException { super(LRep.referenceToFile0(new UReference(LRep.createISSN(issn)))); }
    }

    /**
     * Invalid ISSN text gives false at once. With the caches loaded, the answer comes from
     * issnSet. Without them, the file pool is asked; a failure to build the path is printed and
     * treated as absent.
     */
    protected boolean issnFileExists(String issn)
    {
	if (!TextUtility.textIsISSN(issn))
	    return false;
	if (issnSet != null)
	    return issnSet.contains(issn);
	try {
	    return LRep.upool.exists(new ISSNFile(issn));
	} catch (UTLFException ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * True only for a valid ISSN that is a key of eIssn2pIssnMap; before rdbOpen the map is null
     * and the answer is false.
     */
    protected boolean eIssnExists(String issn)
    {
	if (!TextUtility.textIsISSN(issn))
	    return false;
	if (eIssn2pIssnMap != null)
	    return eIssn2pIssnMap.containsKey(issn);
	return false;
    }

    /**
     * Returns group 1 of the pattern, the text after ISSN= in the id's local part, or null for a
     * null id.
     */
    protected static String issnId2issn(final UTLFId id)
    {
	if (id == null)
	    return null;
	return id.getLocalId("^ISSN=(.*)$", 1);
    }

    /**
     * Returns the ISSN an eISSN was registered against, or null for an unknown key; needs rdbOpen
     * to have created the map.
     */
    protected static String eissn2pissn(String issn)
    {
	return eIssn2pIssnMap.get(issn);
    }

    /**
     * Registers issn, and eissn as an alias pointing to it, in both the caches and t_issn. The
     * caches are updated before the insert so that repeated calls see the values and insert
     * nothing. Example: with A already in issnSet and B unknown, insertISSN(A, B) inserts the row
     * (A, B) and maps B to A; a second identical call inserts nothing. A null or invalid eissn
     * gives a row with c_issn only. SQL errors are printed, and the caches keep the values already
     * added.
     */
    protected void insertISSN(final String issn, final String eissn)
    {
	if (rdbCtxt == null)
	    return;
	if (!TextUtility.textIsISSN(issn))
	    return;
	try {
	    boolean needToInsert = false;
	    List<Value> cvs = new ArrayList<Value>();
	    cvs.add(c_ISSN.createValue(issn));
	    if (!issnSet.contains(issn)) {
		issnSet.add(issn);
		needToInsert = true;
	    }
	    // An eISSN already mapped keeps its first target, so a later call with a different issn
	    // cannot re-point it.
	    if (TextUtility.textIsISSN(eissn) && !eIssn2pIssnMap.containsKey(eissn)) {
		cvs.add(c_EISSN.createValue(eissn));
		eIssn2pIssnMap.put(eissn, issn);
		needToInsert = true;
	    }
	    if (needToInsert)
		rdbCtxt.rdb.insertInto(issnTable, cvs);
	} catch (java.sql.SQLException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Adds text under issnNode only when that node is absent and the text is valid, tagging the
     * value with the source's basis URI. The first source that supplies a value wins, and later
     * sources never replace it. Returns whether the dictionary changed.
     */
    protected boolean issnNodeAppend(UDict issnDict, String issnNode, String text, URI basis)
    {
	if (issnDict.getNodeObject(issnNode) != null)
	    return false;
	if (!TextUtility.textIsValid(text))
	    return false;
	UObject uo = new UString(text);
	if (basis != null)
	    uo.setBasis(basis);
	return issnDict.addNodeObject(issnNode, uo, true);
    }

    /**
     * Turns the text into an id with the given handler and adds its string form under ExtraID.
     * Unlike issnNodeAppend, it does not check for an existing ExtraID node, so each source can
     * add its own id.
     */
    protected boolean issnExtraIDAppend(UDict issnDict, Logistics.IdHandler hdr, String text, URI basis)
    {
	if (!TextUtility.textIsValid(text))
	    return false;
	UString ur = new UString(hdr.createId(text).toString());
	if (basis != null)
	    ur.setBasis(basis);
	return issnDict.addNodeObject(EXTRA_ID, ur, true);
    }

    /**
     * Gives every eISSN that has no record, but whose mapped pISSN has one, a record of its own:
     * the pISSN record's content is saved under a new id and title for the eISSN, and the eISSN is
     * then registered. The database is opened and closed inside this method.
     */
    public void duplicateISSN(Config config)
	throws UTLFException, java.io.IOException
    {
	try {
	    rdbOpen(config);
	    // pIssn に eIssn と同一のファイルが存在する場合、その内容を
	    // eIssn の名称でコピーし、DBに登録する。
	    TextProgress tprog = new TextProgress(System.err, 256, 1024);
	    tprog.begin();
	    // First pass only demands the files of every eISSN and its pISSN from the pool, so the
	    // second pass finds them requested in advance.
	    for (String eissn : new ArrayList<String>(eIssn2pIssnMap.keySet())) {
		if (!TextUtility.textIsISSN(eissn))
		    continue;
		LRep.upool.demand(new ISSNFile(eissn)); // プリフェッチ(eIssn)
		String pissn = eissn2pissn(eissn);
		if (!TextUtility.textIsISSN(pissn))
		    continue;
		LRep.upool.demand(new ISSNFile(pissn)); // プリフェッチ(pIssn)
	    }
	    // Iterating over a snapshot of the keys keeps the loop independent of any change made to
	    // the map during it.
	    for (String eissn : new ArrayList<String>(eIssn2pIssnMap.keySet())) {
		if (!TextUtility.textIsISSN(eissn))
		    continue;
		// Skips eISSNs that already have a record, so a second run copies nothing new.
		if (issnFileExists(eissn))
		    continue;
		String pissn = eissn2pissn(eissn);
		if (!TextUtility.textIsISSN(pissn))
		    continue;
		if (!issnFileExists(pissn))
		    continue;
		File file = new ISSNFile(pissn);
		UTLF issn = LRep.upool.load(file);
		UDict issnDict = issn.getContentDict();
		File fn = new ISSNFile(eissn);
		UTLF u = new UTLF();
		u.setID(LRep.createISSN(eissn));
		u.setTitle(eissn);
		if (config.scope != null)
		    u.setScope(config.scope);
		u.setDateNow();
		u.setContentDict(issnDict);
		LRep.upool.save(fn, u);
		// Registering the eISSN puts it in issnSet, so issnFileExists reports it from now on.
		insertISSN(eissn, null);
		tprog.incrementAndGet();
	    }
	    LRep.upool.terminate(false);
	    rdbClose(config);
	    tprog.end();
	} catch (UTLFException | java.sql.SQLException | java.io.IOException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Merges the source's pISSN and eISSN into the record's pISSN and eISSN nodes. A source eISSN
     * equal to its pISSN is dropped, and so is any source value already present in either record
     * node. If one value remains, its own slot in the record is taken, and the other slot is
     * empty, the value moves to the empty slot. Example: the record has pISSN A and no eISSN, and
     * the source gives pISSN B only; B is new, and the pISSN slot is filled, so B is stored as
     * eISSN. Returns whether a node was added.
     */
    protected boolean propagateISSN(UDict issnDict, UDict srcDict)
    {
	boolean modified = false;

	String pissn = issnDict.getText("pISSN", null);
	String eissn = issnDict.getText("eISSN", null);
	String p = getPISSN(srcDict);
	String e = getEISSN(srcDict);
	if (p != null && e != null && p.equals(e))
	    e = null;
	if (p != null && (p.equals(pissn) || p.equals(eissn)))
	    p = null;
	if (e != null && (e.equals(pissn) || e.equals(eissn)))
	    e = null;
	if (p != null && pissn != null && e == null && eissn == null) {
	    e = p;
	    p = null;
	}
	if (e != null && eissn != null && p == null && pissn == null) {
	    p = e;
	    e = null;
	}

	if (p != null && issnNodeAppend(issnDict, "pISSN", p, getBasis()))
	    modified = true;
	if (e != null && issnNodeAppend(issnDict, "eISSN", e, getBasis()))
	    modified = true;

	return modified;
    }

    /**
     * Each source subclass supplies the basis URI attached to copied values, its own ISSN
     * extraction, and the field copying done by propagate. The extractors return the textBeISSN
     * form of a valid ISSN, or null.
     */
    public abstract URI getBasis();
    public abstract String getPISSN(UDict dict);
    public abstract String getEISSN(UDict dict);
    public abstract boolean propagate(UDict issnDict, UDict srcDict);

    /**
     * Reads pISSN, eISSN, JournalTitle, IsoAbbr and NlmId keys; the NlmId becomes an ExtraID
     * through the NLM id handler.
     */
    static class NCBI extends ISSN {
	static URI NCBI_URI = URI.create("ftp://ftp.ncbi.nih.gov/");
	public URI getBasis() { return NCBI_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("pISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    String issn = dict.getText("eISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("JournalTitle", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "IsoAbbr", srcDict.getText("IsoAbbr", null), getBasis()))
		modified = true;
	    if (issnExtraIDAppend(issnDict, Miscellaneous.idHandler_NlmId, srcDict.getText("NlmId", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    /**
     * Reads ISSN and E-ISSN, uses the alphabetical journal title when Journal Title is missing or
     * invalid, and records the NCID as an ExtraID.
     */
    static class NII extends ISSN {
	static URI NII_URI = URI.create("https://ci.nii.ac.jp/");
	public URI getBasis() { return NII_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    String issn = dict.getText("E-ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    String s = srcDict.getText("Journal Title", null);
	    if (!TextUtility.textIsValid(s))
		s = srcDict.getText("Journal Title(Alphabetical)", null);
	    if (issnNodeAppend(issnDict, "Title", s, getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Supplier", srcDict.getText("Supplier", null), getBasis()))
		modified = true;
	    if (issnExtraIDAppend(issnDict, CiNii.idHandler_NCID, srcDict.getText("NCID", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class CrossRef extends ISSN {
	static URI CrossRef_URI = URI.create("http://www.crossref.org/");
	public URI getBasis() { return CrossRef_URI; }
	/**
	 * Prefers a valid pissn field; otherwise uses the first part of the combined issn|issn2 field,
	 * split on the bar. A part equal to 00000000, or not sorting below 99990000 as text, is
	 * rejected. Example: 12345678|87654321 gives 12345678 here and 87654321 from getEISSN; a field
	 * with no bar yields no eISSN.
	 */
	public String getPISSN(UDict dict) {
	    String s = dict.getText("pissn", null);
	    if (TextUtility.textIsValid(s) && TextUtility.textIsISSN(s))
		return TextUtility.textBeISSN(s);
	    s = dict.getText("issn|issn2", null);
	    if (s == null)
		return null;
	    String[] ss = s.split("\\|");
	    s = ss.length >= 1 ? ss[0] : null;
	    if (s != null && !s.equals("00000000") && s.compareTo("99990000") < 0 && TextUtility.textIsISSN(s))
		return TextUtility.textBeISSN(s);
	    return null;
	}
	public String getEISSN(UDict dict) {
	    String s = dict.getText("eissn", null);
	    if (TextUtility.textIsValid(s) && TextUtility.textIsISSN(s))
		return TextUtility.textBeISSN(s);
	    s = dict.getText("issn|issn2", null);
	    if (s == null)
		return null;
	    String[] ss = s.split("\\|");
	    s = ss.length >= 2 ? ss[1] : null;
	    if (s != null && !s.equals("00000000") && s.compareTo("99990000") < 0 && TextUtility.textIsISSN(s))
		return TextUtility.textBeISSN(s);
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("JournalTitle", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publisher", null), getBasis()))
		modified = true;
	    // The ExtraID is built from the pISSN when it is valid and from the eISSN otherwise, so
	    // one call adds at most one CrossRef ISSN id.
	    String issn = getPISSN(srcDict);
	    if (!TextUtility.textIsISSN(issn))
		issn = getEISSN(srcDict);
	    if (TextUtility.textIsISSN(issn) && issnExtraIDAppend(issnDict, Miscellaneous.idHandler_CrossRef_ISSN, issn, getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class DOAJ extends ISSN {
	static URI DOAJ_URI = URI.create("http://www.doaj.org/");
	public URI getBasis() { return DOAJ_URI; }
	/**
	 * Returns the first valid value among the keys, in array order, or null.
	 */
	private String getValue(UDict dict, String[] cns) {
	    for (String cn : cns) {
		String s = dict.getText(cn, null);
		if (TextUtility.textIsValid(s))
		    return s;
	    }
	    return null;
	}
	/**
	 * The short column name is tried before the long one, and the first valid ISSN wins; getEISSN
	 * follows the same order.
	 */
	public String getPISSN(UDict dict) {
	    for (String cn : new String[]{
		"ISSN", 
		"Journal ISSN (print version)"
	    }) {
		String s = dict.getText(cn, null);
		if (TextUtility.textIsISSN(s))
		    return TextUtility.textBeISSN(s);
	    }
	    return null;
	}
	public String getEISSN(UDict dict) {
	    for (String cn : new String[]{
		"EISSN", 
		"Journal EISSN (online version)"
	    }) {
		String s = dict.getText(cn, null);
		if (TextUtility.textIsISSN(s))
		    return TextUtility.textBeISSN(s);
	    }
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", getValue(srcDict,  new String[]{
		"Title",
		"Journal title"
	    }), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publisher", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class Springer extends ISSN {
	static URI Springer_URI = URI.create("https://www.springer.com/");
	public URI getBasis() { return Springer_URI; }
	public String getPISSN(UDict dict) {
	    String s = dict.getText("ISSN print", null);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public String getEISSN(UDict dict) {
	    String s = dict.getText("ISSN electronic", null);
	    if (s == null)
		return null;
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    // Publisher falls back to Imprint when the Publisher column is not valid text.
	    String publisher = srcDict.getText("Publisher", null);
	    if (!TextUtility.textIsValid(publisher))
		publisher = srcDict.getText("Imprint", null);
	    if (issnNodeAppend(issnDict, "Publisher", publisher, getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class Wiley extends ISSN {
	static URI Wiley_URI = URI.create("http://onlinelibrary.wiley.com/");
	public URI getBasis() { return Wiley_URI; }
	private static String WOLURL_Prefix = "http://onlinelibrary.wiley.com/journal/";
	/**
	 * Tries the keys in order and stops at the first valid ISSN. If none is valid, s holds the
	 * last key's value, and the final check returns null.
	 */
	public String getPISSN(UDict dict) {
	    String s = null;
	    for (String cn : new String[]{"Print ISSN", "ISSN", "P-ISSN"}) {
		s = dict.getText(cn, null);
		if (TextUtility.textIsISSN(s))
		    break;
	    }
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public String getEISSN(UDict dict) {
	    String s = null;
	    for (String cn : new String[]{"Electronic ISSN", "eISSN", "eSSN", "E-ISSN"}) {
		s = dict.getText(cn, null);
		if (TextUtility.textIsISSN(s))
		    break;
	    }
	    if (s == null)
		return null;
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    // The publisher is a fixed string for this source, so it fills Publisher only in records
	    // that have none yet.
	    if (issnNodeAppend(issnDict, "Publisher", "Wiley Publishing", getBasis()))
		modified = true;
	    if (issnNodeAppend(issnDict, "Supplier", srcDict.getText("Society Name", null), getBasis()))
		modified = true;
	    // Journal DOI is used as the id text when it is valid. Otherwise either URL column is
	    // tried, and only the part after WOLURL_Prefix is kept, so a URL ending in journal/abc
	    // gives abc. A URL without that prefix yields no ExtraID.
	    String s = srcDict.getText("Journal DOI", null);
	    if (!TextUtility.textIsValid(s)) {
		s = srcDict.getText("WOL URL", null);
		if (!TextUtility.textIsValid(s))
		    s = srcDict.getText("Wiley Online Library URL", null);
		if (TextUtility.textIsValid(s) && s.startsWith(WOLURL_Prefix))
		    s = s.substring(WOLURL_Prefix.length());
		else
		    s = null;
	    }
	    if (TextUtility.textIsValid(s) && issnExtraIDAppend(issnDict, Miscellaneous.idHandler_Wiley_DOI, s, getBasis()))
		modified = true;
	    return modified;
	}
    }

    /**
     * This source lists only an online ISSN, so getPISSN always returns null, and the publisher
     * comes from the Wiley-or-Blackwell column.
     */
    static class WileyBF extends ISSN {
	static URI Wiley_URI = URI.create("http://onlinelibrary.wiley.com/");
	public URI getBasis() { return Wiley_URI; }
	private static String WOLURL_Prefix = "http://onlinelibrary.wiley.com/journal/";
	public String getPISSN(UDict dict) {
	    return null;
	}
	public String getEISSN(UDict dict) {
	    String s = dict.getText("Online ISSN", null);
	    if (s == null)
		return null;
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Journal Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Wiley or Blackwell Title?", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    /**
     * Only one ISSN column is read, and it is treated as pISSN; the title comes from Full Title.
     */
    static class SciVerse extends ISSN {
	static URI SciVerse_URI = URI.create("http://www.info.sciverse.com/");
	public URI getBasis() { return SciVerse_URI; }
	public String getPISSN(UDict dict) {
	    String s = dict.getText("ISSN", null);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public String getEISSN(UDict dict) {
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Full Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    return modified;
	}
    }

    static class Oxford extends ISSN {
	static URI Oxford_URI = URI.create("http://www.oxfordjournals.org/");
	public URI getBasis() { return Oxford_URI; }
	/**
	 * Tries print_identifier before Print ISSN and returns the first valid ISSN; getEISSN does the
	 * same with the online keys.
	 */
	public String getPISSN(UDict dict) {
	    for (UPath p : new UPath[]{new UPath("print_identifier"), new UPath("Print ISSN")}) {
		String s = dict.getText(p, null);
		if (TextUtility.textIsISSN(s))
		    return TextUtility.textBeISSN(s);
	    }
	    return null;
	}
	public String getEISSN(UDict dict) {
	    for (UPath p : new UPath[]{new UPath("online_identifier"), new UPath("Online ISSN")}) {
		String s = dict.getText(p, null);
		if (TextUtility.textIsISSN(s))
		    return TextUtility.textBeISSN(s);
	    }
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("publication_title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", "Oxford University Press", getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class Cambridge extends ISSN {
	static URI Cambridge_URI = URI.create("http://journals.cambridge.org/");
	public URI getBasis() { return Cambridge_URI; }
	public String getPISSN(UDict dict) {
	    String s = dict.getText("PRINT_IDENTIFER", null);
	    if (!TextUtility.textIsISSN(s))
		s = dict.getText("print_identifier", null);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	/**
	 * Falls back to the lower-case key only when the upper-case key is absent, not when it holds
	 * an invalid value; getPISSN, by contrast, falls back on any invalid value.
	 */
	public String getEISSN(UDict dict) {
	    String s = dict.getText("ONLINE_IDENTIFIER", null);
	    if (s == null)
		s = dict.getText("online_identifier", null);
	    if (s == null)
		return null;
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    String title = srcDict.getText("PUBLICATION_TITLE", null);
	    if (!TextUtility.textIsValid(title))
		title = srcDict.getText("publication_title", null);
	    if (issnNodeAppend(issnDict, "Title", title, getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    String publisher = srcDict.getText("PUBLISHER_NAME", null);
	    if (!TextUtility.textIsValid(publisher))
		publisher = srcDict.getText("publisher_name", null);
	    if (issnNodeAppend(issnDict, "Publisher", publisher, getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class LOCKSS extends ISSN {
	static URI LOCKSS_URI = URI.create("http://www.lockss.org/");
	public URI getBasis() { return LOCKSS_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    String issn = dict.getText("eISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publisher", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class IEEE extends ISSN {
	static URI IEEE_URI = URI.create("http://ieeexplore.ieee.org/");
	public URI getBasis() { return IEEE_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("print_identifier", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    String issn = dict.getText("online_identifier", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("publication_title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    // title_id becomes an ExtraID through the IEEE punumber handler; the publisher falls back
	    // to the lower-case column, as for Cambridge.
	    if (issnExtraIDAppend(issnDict, Miscellaneous.idHandler_IEEE_punumber, srcDict.getText("title_id", null), getBasis()))
		modified = true;
	    String publisher = srcDict.getText("PUBLISHER_NAME", null);
	    if (!TextUtility.textIsValid(publisher))
		publisher = srcDict.getText("publisher_name", null);
	    if (issnNodeAppend(issnDict, "Publisher", publisher, getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class AMS extends ISSN {
	static URI AMS_URI = URI.create("http://www.ams.org/");
	public URI getBasis() { return AMS_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    // The translated title is preferred, and Full Title is used only when it is missing.
	    String s = srcDict.getText("Trnsl. Title", null);
	    if (!TextUtility.textIsValid(s))
		s = srcDict.getText("Full Title", null);
	    if (issnNodeAppend(issnDict, "Title", s, getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publ.", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class JAMAS extends ISSN {
	static URI JAMAS_URI = URI.create("http://www.jamas.or.jp/");
	public URI getBasis() { return JAMAS_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    // Title and magazine code come from Japanese-named columns; only a print ISSN is read, so
	    // getEISSN is always null.
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("収載誌名", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnExtraIDAppend(issnDict, Miscellaneous.idHandler_JAMAS_magazine_code, srcDict.getText("収載誌コード", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class JSTAGE extends ISSN {
	static URI JSTAGE_URI = URI.create("https://www.jstage.jst.go.jp/");
	public URI getBasis() { return JSTAGE_URI; }
	public String getPISSN(UDict dict) {
	    String issn = dict.getText("PRINT ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public String getEISSN(UDict dict) {
	    String issn = dict.getText("ONLINE ISSN", null);
	    if (!TextUtility.textIsISSN(issn))
		return null;
	    return TextUtility.textBeISSN(issn);
	}
	public boolean propagate(UDict issnDict, UDict srcDict) {
	    boolean modified = false;
	    // Title, issuing body and resource code come from Japanese-named columns; the body fills
	    // Supplier.
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("資料名称", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Supplier", srcDict.getText("発行機関名", null), getBasis()))
		modified = true;
	    if (issnExtraIDAppend(issnDict, Miscellaneous.idHandler_JSTAGE_resource_code, srcDict.getText("資料コード", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    static class Scopus extends ISSN {
	static URI Scopus_URI = URI.create("http://cdn.elsevier.com/");
	public URI getBasis() { return Scopus_URI; }
	/**
	 * Takes the first token of a field that may hold several values: the text is joined into one
	 * line, cut at the first comma, and then cut at the first space. Example: "12345678, 23456789"
	 * becomes 12345678.
	 */
	public String getPISSN(UDict dict)
	{
	    String s = dict.getText("Print-ISSN", null);
	    if (!TextUtility.textIsValid(s))
		return null;
	    s = TextUtility.textToOneLine(s);
	    int idx;
	    if ((idx = s.indexOf(",")) >= 0)
		s = s.substring(0, idx);
	    if ((idx = s.indexOf(" ")) >= 0)
		s = s.substring(0, idx);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public String getEISSN(UDict dict)
	{
	    String s = dict.getText("E-ISSN", null);
	    if (!TextUtility.textIsValid(s))
		return null;
	    s = TextUtility.textToOneLine(s);
	    int idx;
	    if ((idx = s.indexOf(",")) >= 0)
		s = s.substring(0, idx);
	    if ((idx = s.indexOf(" ")) >= 0)
		s = s.substring(0, idx);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict)
	{
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Source Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publisher's Name", null), getBasis()))
		modified = true;
	    // The source record id, under either spelling of the key, is added as a reference under
	    // Scopus and, through the same handler, as an ExtraID. For the ExtraID, the upper-case key
	    // is tried only when the lower-case one added nothing.
	    String source = srcDict.getText("Sourcerecord id", null);
	    if (!TextUtility.textIsValid(source))
		source = srcDict.getText("Sourcerecord ID", null);
	    if (TextUtility.textIsValid(source) && issnDict.addNodeObject("Scopus", new UReference(LRep.idhdr_ScopusSource.createId(source)), true))
		modified = true;
	    if (issnExtraIDAppend(issnDict, LRep.idhdr_ScopusSource, srcDict.getText("Sourcerecord id", null), getBasis()))
		modified = true;
	    else if (issnExtraIDAppend(issnDict, LRep.idhdr_ScopusSource, srcDict.getText("Sourcerecord ID", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    /**
     * Parses and propagates exactly as Scopus; only the type chosen on the command line differs.
     */
    static class ScopusConference extends ISSN {
	static URI Scopus_URI = URI.create("http://cdn.elsevier.com/");
	public URI getBasis() { return Scopus_URI; }
	public String getPISSN(UDict dict)
	{
	    String s = dict.getText("Print-ISSN", null);
	    if (!TextUtility.textIsValid(s))
		return null;
	    s = TextUtility.textToOneLine(s);
	    int idx;
	    if ((idx = s.indexOf(",")) >= 0)
		s = s.substring(0, idx);
	    if ((idx = s.indexOf(" ")) >= 0)
		s = s.substring(0, idx);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public String getEISSN(UDict dict)
	{
	    String s = dict.getText("E-ISSN", null);
	    if (!TextUtility.textIsValid(s))
		return null;
	    s = TextUtility.textToOneLine(s);
	    int idx;
	    if ((idx = s.indexOf(",")) >= 0)
		s = s.substring(0, idx);
	    if ((idx = s.indexOf(" ")) >= 0)
		s = s.substring(0, idx);
	    if (!TextUtility.textIsISSN(s))
		return null;
	    return TextUtility.textBeISSN(s);
	}
	public boolean propagate(UDict issnDict, UDict srcDict)
	{
	    boolean modified = false;
	    if (issnNodeAppend(issnDict, "Title", srcDict.getText("Source Title", null), getBasis()))
		modified = true;
	    if (propagateISSN(issnDict, srcDict))
		modified = true;
	    if (issnNodeAppend(issnDict, "Publisher", srcDict.getText("Publisher's Name", null), getBasis()))
		modified = true;
	    String source = srcDict.getText("Sourcerecord id", null);
	    if (!TextUtility.textIsValid(source))
		source = srcDict.getText("Sourcerecord ID", null);
	    if (TextUtility.textIsValid(source) && issnDict.addNodeObject("Scopus", new UReference(LRep.idhdr_ScopusSource.createId(source)), true))
		modified = true;
	    if (issnExtraIDAppend(issnDict, LRep.idhdr_ScopusSource, srcDict.getText("Sourcerecord id", null), getBasis()))
		modified = true;
	    else if (issnExtraIDAppend(issnDict, LRep.idhdr_ScopusSource, srcDict.getText("Sourcerecord ID", null), getBasis()))
		modified = true;
	    return modified;
	}
    }

    /**
     * Has no source format of its own and only dispatches operations, so its extractors return
     * null and its propagate changes nothing.
     */
    static class Common extends ISSN implements Operator {
	public URI getBasis() { return null; }
	public String getPISSN(UDict dict) {
	    return null;
	}
	public String getEISSN(UDict dict) {
	    return null;
	}
	public boolean propagate(UDict issnDict, UDict cr) {
	    return false;
	}
	/**
	 * Takes the first argument as the operation name and removes it from the list; a missing or
	 * invalid name does nothing. The pool is created and started here and terminated in the
	 * finally block whatever the operation does, including an unknown name, which is only
	 * reported.
	 */
	public void operate(final Config config, List<String> args)
	    throws Exception
	{
	    String op = null;
	    if (args.size() > 0)
		op = args.remove(0);
	    if (!TextUtility.textIsValid(op))
		return;
	    if (!config.quiet)
		System.err.print("\t"+op+":");
	    LRep.makeUPool(config);
	    LRep.upool.start();
	    try {
	    switch (op) {
	    case "modify":
		opModifyISSN(config, config.stage, config.rargs);
		break;
	    case "duplicate":
		duplicateISSN(config);
		break;
	    case "distribute-CategoryJournal":
		opDistributeCategoryJournal(config, config.createReader(config.src), config.rargs);
		break;
	    case "modify-ScopusSource":
		opModifyScopusSource(config, config.createReader(config.src), config.rargs);
		break;
	    case "make-ScopusSubject":
		opMakeScopusSubject(config, config.createReader(config.src), config.rargs);
		break;
	    default:
		System.err.println("ERROR Unknown Op : "+op);
		break;
	    }
	    } finally {
		LRep.upool.terminate(true);
	    }
	}
    }

    /**
     * Updates or creates the record for id. An existing record is loaded only when both the caches
     * and the pool know it. Then propagate runs, and if it changed anything, the record's pISSN
     * and eISSN values that differ from id are registered as aliases of id, and the file is saved.
     * Otherwise, when create is set, a new record holding an ISSN node is filled from the source
     * and saved.
     */
    public void modifyISSN(final Config config, final String id, final UDict srcDict, final boolean create)
	throws UTLFException, java.io.IOException
    {
	if (!TextUtility.textIsISSN(id))
	    return;
	File file = new ISSNFile(id);
	UTLF issn = null;
	UDict issnDict = null;
	// With the caches loaded, an ISSN registered in stage 3 passes the first test but has no file
	// yet, so it reaches the create branch.
	if (issnFileExists(id) && LRep.upool.exists(file)) {
	    issn = LRep.upool.load(file);
	    issnDict = issn.getContentDict();
	    boolean modified = false;
	    if (propagate(issnDict, srcDict))
		modified = true;
	    if (modified) {
		String s;
		if (TextUtility.textIsISSN(s = issnDict.getText("pISSN", null)) && !id.equals(s))
		    insertISSN(id, s);
		if (TextUtility.textIsISSN(s = issnDict.getText("eISSN", null)) && !id.equals(s))
		    insertISSN(id, s);
		System.err.print(".");
		LRep.upool.save(file, issn);
	    }
	} else if (create) {
	    issn = new UTLF();
	    issn.setID(LRep.createISSN(id));
	    issn.setTitle(id);
	    if (config.scope != null)
		issn.setScope(config.scope);
	    issn.setDateNow();
	    issn.setContentDict(issnDict = new UDict());
	    issnDict.addNodeObject("ISSN", new UString(id));
	    propagate(issnDict, srcDict);
	    // id is registered before its aliases, so insertISSN(id, s) finds id already present and
	    // adds only the alias.
	    insertISSN(id, null);
	    String s;
	    if (TextUtility.textIsISSN(s = issnDict.getText("pISSN", null)) && !id.equals(s))
		insertISSN(id, s);
	    if (TextUtility.textIsISSN(s = issnDict.getText("eISSN", null)) && !id.equals(s))
		insertISSN(id, s);
	    System.err.print("+");
	    LRep.upool.save(file, issn);
	}
    }

    /**
     * Runs one stage for one source dictionary. Stage 1 links the two ISSNs of each existing
     * record; stage 2 updates existing records, following an ISSN known only as an eISSN to its
     * mapped ISSN; stage 3 registers pairs of which neither ISSN is known; stage 4 updates or
     * creates records. Any other stage number does nothing.
     */
    public void opModifyISSN(final Config config, final int stage, final UDict dict)
	throws UTLFException, java.io.IOException
    {
	String pissn = getPISSN(dict);
	String eissn = getEISSN(dict);
	// A source that lists the same ISSN twice is treated as having only a pISSN.
	if (TextUtility.textIsISSN(pissn) && pissn.equals(eissn))
	    eissn = null;
	if (pissn == null && eissn == null)
	    return;

	switch (stage) {
	case 1: // Make pIssnTable/eIssnTable
	    if (pissn != null && eissn != null) {
		if (issnFileExists(pissn))
		    insertISSN(pissn, eissn);
		if (issnFileExists(eissn))
		    insertISSN(eissn, pissn);
	    }
	    break;
	case 2: // Propagate Data for old records.
	    if (issnFileExists(pissn))
		modifyISSN(config, pissn, dict, false);
	    else if (eIssnExists(pissn))
		modifyISSN(config, eissn2pissn(pissn), dict, false);
	    if (issnFileExists(eissn))
		modifyISSN(config, eissn, dict, false);
	    else if (eIssnExists(eissn))
		modifyISSN(config, eissn2pissn(eissn), dict, false);
	    break;
	case 3: // Make pIssnTable/eIssnTable (only new records.)
	    if (TextUtility.textIsISSN(pissn) && TextUtility.textIsISSN(eissn) &&
		!issnFileExists(pissn) && !eIssnExists(pissn) &&
		!issnFileExists(eissn) && !eIssnExists(eissn))
		insertISSN(pissn, eissn);
	    break;
	// When an ISSN is unknown in both caches, its record is created only if the other ISSN has no
	// record. Example: pISSN A and eISSN B are both unknown before stage 3, which inserts (A, B),
	// so A is in issnSet and B maps to A. In stage 4 both branches call modifyISSN with A, so both
	// writes go to the same record.
	case 4: // Propagate Data for new records.
	    if (issnFileExists(pissn))
		modifyISSN(config, pissn, dict, true);
	    else if (eIssnExists(pissn))
		modifyISSN(config, eissn2pissn(pissn), dict, true);
	    else if (TextUtility.textIsISSN(pissn))
		modifyISSN(config, pissn, dict, !issnFileExists(eissn));
	    if (issnFileExists(eissn))
		modifyISSN(config, eissn, dict, true);
	    else if (eIssnExists(eissn))
		modifyISSN(config, eissn2pissn(eissn), dict, true);
	    else if (TextUtility.textIsISSN(eissn))
		modifyISSN(config, eissn, dict, !issnFileExists(pissn));
	    break;
	}
    }

    /**
     * One input file queued for the static opModifyISSN, holding the type label and modifier in
     * force when the file was named; demanded records whether its ISSN files were already
     * requested from the pool.
     */
    static private class ModifyFile {
	String type;
	ISSN modifier;
	String file;
	boolean demanded = false;
	ModifyFile(String t, ISSN mo, String f) {
	    type = t;
	    modifier = mo;
	    file = f;
	}
	/**
	 * Demands the record file of every ISSN in the file, plus the ISSN each one maps to, so the
	 * stage work finds them requested; runs at most once per file.
	 */
	void demandFilesToPool(final UTLF utlf)
	    throws UTLFException
	{
	    if (demanded)
		return;
	    for (UDict dict : utlf.getObjectList(UDict.class)) {
		String pissn = modifier.getPISSN(dict);
		String eissn = modifier.getEISSN(dict);
		if (TextUtility.textIsValid(pissn)) {
		    LRep.upool.demand(new ISSNFile(pissn));
		    String issn = ISSN.eissn2pissn(pissn);
		    if (TextUtility.textIsValid(issn))
			LRep.upool.demand(new ISSNFile(issn));
		}
		if (TextUtility.textIsValid(eissn)) {
		    LRep.upool.demand(new ISSNFile(eissn));
		    String issn = ISSN.eissn2pissn(eissn);
		    if (TextUtility.textIsValid(issn))
			LRep.upool.demand(new ISSNFile(issn));
		}
	    }
	    demanded = true;
	}
    }

    /**
     * Processes input files in argument order. An argument beginning with a dash selects the
     * source type for the files that follow; an unknown type is reported and leaves the modifier
     * unchanged. The database is opened here and closed after the pool is terminated.
     */
    public static void opModifyISSN(final Config config, final int stage, List<String> args)
    {
	try {
	    rdbOpen(config);
	    List<String> files = new ArrayList<String>();
	    List<ModifyFile> modifyFileList = new ArrayList<ModifyFile>();
	    ISSN modifier = null;
	    String type = null;
	    for (String arg : args) {
		if (arg.startsWith("-")) {
		    switch (type = arg.substring(1)) {
		    case "NCBI":
			modifier = new NCBI();
			continue;
		    case "NII":
			modifier = new NII();
			continue;
		    case "Springer":
			modifier = new Springer();
			continue;
		    case "WileyBF":
			modifier = new WileyBF();
			continue;
		    case "Scopus":
			modifier = new Scopus();
			continue;
		    case "Scopus-Conference":
			modifier = new ScopusConference();
			continue;
		    case "Wiley":
			modifier = new Wiley();
			continue;
		    case "SciVerse":
			modifier = new SciVerse();
			continue;
		    case "CrossRef":
			modifier = new CrossRef();
			continue;
		    case "DOAJ":
			modifier = new DOAJ();
			continue;
		    case "Oxford":
			modifier = new Oxford();
			continue;
		    case "Cambridge":
			modifier = new Cambridge();
			continue;
		    case "LOCKSS":
			modifier = new LOCKSS();
			continue;
		    case "IEEE":
			modifier = new IEEE();
			continue;
		    case "AMS":
			modifier = new AMS();
			continue;
		    case "JAMAS":
			modifier = new JAMAS();
			continue;
		    case "JSTAGE":
			modifier = new JSTAGE();
			continue;
		    default:
			System.err.println("ERROR: undefined type : "+type);
			continue;
		    }
		}
		modifyFileList.add(new ModifyFile(type, modifier, arg));
		files.add(arg);
	    }
	    // The preloader gets the whole file list up front and reads ahead, with config.preloaders
	    // as its watermark.
	    UTLFPreLoader upl = new UTLFPreLoader(files);
	    upl.setWatermark(config.preloaders);
	    upl.start();
	    while (modifyFileList.size() > 0) {
		ModifyFile mo = modifyFileList.remove(0);
		ModifyFile next_mo = null;
		if (modifyFileList.size() > 0)
		    next_mo = modifyFileList.get(0);
		String fn = mo.file;
		System.err.print(mo.type);
		System.err.print("\tIN: ");
		UTLF utlf = upl.get(fn);
		System.err.print(fn+" (stage: "+stage+") ");
		// Files named before any type option have no modifier; they are reported and skipped.
		if (mo.modifier == null) {
		    System.err.println("ERROR: issnModifier is not defined.");
		    continue;
		}
		// Prefetching helps only stages 2 and 4, which read and write record files; stages 1 and 3
		// work on the caches and the table.
		if (stage == 2 || stage == 4)
		    mo.demandFilesToPool(utlf); // プリフェッチ
		List<UDict> dicts = utlf.getObjectList(UDict.class);
		if (dicts != null) {
		    for (UDict dict : dicts) {
			mo.modifier.opModifyISSN(config, stage, dict);
			// While the current file is processed, the next file is checked after each dictionary.
			// As soon as the preloader has it, its ISSN files are demanded, and next_mo is cleared
			// so this happens only once.
			if ((stage == 2 || stage == 4) && next_mo != null && !next_mo.demanded) {
			    UTLF u = upl.scan(next_mo.file);
			    if (u != null) {
				next_mo.demandFilesToPool(u);
				next_mo = null;
			    }
			}
		    }
		}
		LRep.upool.sync(false);
		System.err.println();
	    }
	    LRep.upool.terminate(false);
	    rdbClose(config);
	} catch (UTLFException | java.sql.SQLException | java.io.IOException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Loads the category record, adds a reference to each journal under year/Journal, or under
     * Journal when year is 0, and saves the record.
     */
    private static void distributeToCategory(int year, String category, List<UReference> journals)
	throws UTLFException, java.io.IOException
    {
	JCRCategory spi = new JCRCategory(); // Category
	File file = new File(spi.getLocalPathBase(spi.createId(category))+".utlf");
	UTLF ucat = LRep.upool.load(file);
	UDict dict = ucat.getContentDict();
	for (UReference ur : journals) {
	    if (year != 0)
		dict.addNodeObject(new UPath(""+year, "Journal"), ur, true);
	    else
		dict.addNodeObject("Journal", ur, true);
	}
	LRep.upool.save(file, ucat);
    }

    /**
     * Mirror of distributeToCategory: adds category references to one journal record under
     * year/Category, or under Category when year is 0.
     */
    private static void distributeToJournal(int year, String journal, List<UReference> categories)
	throws UTLFException, java.io.IOException
    {
	JCRJournal spi = new JCRJournal(); // Journal
	File file = new File(spi.getLocalPathBase(spi.createId(journal))+".utlf");
	UTLF ucat = LRep.upool.load(file);
	UDict dict = ucat.getContentDict();
	for (UReference ur : categories) {
	    if (year != 0)
		dict.addNodeObject(new UPath(""+year, "Category"), ur, true);
	    else
		dict.addNodeObject("Category", ur, true);
	}
	LRep.upool.save(file, ucat);
    }

    /**
     * Reads category–journal pairs and links them in both directions. The first pass demands both
     * files of every pair and builds category-to-journals and journal-to-categories lists. The
     * second pass then writes each category and journal file once with all its links. The year
     * comes from the first argument and is 0 when none is given, which puts the links at the top
     * level.
     */
    public void opDistributeCategoryJournal(Config config, java.io.Reader src, List<String> args)
    {
	int year = 0;
	if (args.size() > 0)
	    year = TextUtility.textToInteger(args.get(0));
	try {
	    JCRJournal spi_journal = new JCRJournal(); // Journal
	    JCRCategory spi_category = new JCRCategory(); // Category
	    Map<String, List<UReference>> c2j = new HashMap<String, List<UReference>>();
	    Map<String, List<UReference>> j2c = new HashMap<String, List<UReference>>();
	    UTLF categoryjournal = new UTLF(src);
	    for (UDict dict : categoryjournal.getObjectList(UDict.class)) {
		String ct = dict.getText("Category", null);
		String jr = dict.getText("Journal", null);
		LRep.upool.demand(new File(spi_category.getLocalPathBase(spi_category.createId(ct))+".utlf"));
		LRep.upool.demand(new File(spi_journal.getLocalPathBase(spi_journal.createId(jr))+".utlf"));
		UReference ur;
		List<UReference> journals;
		ur = new UReference(spi_journal.createId(jr));
		if ((journals = c2j.get(ct)) == null) { c2j.put(ct, journals = new ArrayList<UReference>()); }
		// contains on the list keeps each reference once per key, so a pair listed twice adds
		// nothing new.
		if (!journals.contains(ur)) { journals.add(ur); }
		ur = new UReference(spi_category.createId(ct));
		List<UReference> categories;
		if ((categories = j2c.get(jr)) == null) { j2c.put(jr, categories = new ArrayList<UReference>()); }
		if (!categories.contains(ur)) { categories.add(ur); }
	    }
	    for (String category : c2j.keySet()) {
		distributeToCategory(year, category, c2j.get(category));
	    }
	    for (String journal : j2c.keySet()) {
		distributeToJournal(year, journal, j2c.get(journal));
	    }
	    LRep.upool.sync(false);
	    LRep.upool.terminate(false);
	} catch (UTLFException | java.io.IOException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Both tables are filled by loadScopusSubjectArea and read by analyzeSerialXML, keyed by the
     * code strings of the list and of each subject's area dictionary.
     */
    private static Map<String, UTLF> scopus_code_to_subject = new HashMap<String, UTLF>();
    private static Map<String, UTLF> scopus_code_to_subjectarea = new HashMap<String, UTLF>();
    /**
     * Reads the subject list, whose keys are codes and whose reference values name subject
     * records. Each subject is resolved and stored under its code. Then each reference in its Area
     * dictionary is resolved and stored under the area code. Non-reference values and ids that do
     * not resolve are skipped.
     */
    private void loadScopusSubjectArea(File src, UTLFResolver resolver) throws UTLFException, java.io.IOException
    {
	UTLF utlf = new UTLF(src);
	UDict dict = utlf.getContentDict();
	for (String code0 : dict.getKeyList()) {
	    UObject uo0 = dict.getObject(code0);
	    if (!uo0.isReference())
		continue;
	    UTLF us = resolver.resolve(new UTLFId(uo0.asReference()));
	    if (us == null)
		continue;
	    scopus_code_to_subject.put(code0, us);
	    UDict aDict = us.getContentDict().getDict(Subject.Path_Area, new UDict());
	    for (String code1 : aDict.getKeyList()) {
		UObject uo1 = aDict.getObject(code1);
		if (!uo1.isReference())
		    continue;
		UTLF ua = resolver.resolve(new UTLFId(uo1.asReference()));
		if (ua == null)
		    continue;
		scopus_code_to_subjectarea.put(code1, ua);
	    }
	}
    }
	
    /**
     * Scopus source ids read from the nature index CSV; a source whose Source value is in this set
     * gets the nature-indexed flag.
     */
    private static HashSet<String> s_natureIndexedSources = new HashSet<String>();
    /**
     * Reads the CSV with its first row as the header and keeps the converted Sourcerecord ID of
     * each row when it is valid. Read errors are printed, and the set keeps the ids read before
     * the error.
     */
    private void loadScopusNatureIndex(File src) throws java.io.IOException
    {
	try (CSVParser parser = new CSVParser(IOUtility.openReader(src), CSVFormat.DEFAULT.withFirstRecordAsHeader())) {
	    for (CSVRecord rec : parser) {
		String sourceId = TextUtility.textConversion(rec.get("Sourcerecord ID"), false);
		if (TextUtility.textIsValid(sourceId))
		    s_natureIndexedSources.add(sourceId);
	    }
	} catch (java.io.IOException ex) {
	    System.err.println(ex);
	}
	System.err.println("nature indexed sourceId.size(): "+s_natureIndexedSources.size());
    }

    /**
     * Loads the subject areas and the nature index before any worker starts, because every worker
     * reads those static tables. Each listed source reference is then mapped to its file and
     * handed to a worker; references with no file are skipped. The method returns after all
     * workers finish.
     */
    public void opModifyScopusSource(Config config, java.io.Reader src, List<String> args)
    {
	try {
	    UTLFResolver resolver = config.makeRepositoryResolver(0);
	    config.setWorkerKeepAlive(true);
	    loadScopusSubjectArea(new File("Scopus-Subject/list.utlf"), resolver);
	    loadScopusNatureIndex(new File("nature-index/NatureIndex.csv"));
	    UTLF list = new UTLF(src);
	    List<UReference> sourceList = list.getObjectList(UReference.class);
	    TextProgress tprog = new TextProgress(System.err, 256, 1024, sourceList.size());
	    tprog.begin();
	    for (UReference ur : sourceList) {
		tprog.incrementAndGet();
		String fn = LRep.referenceToFile(ur);
		if (fn == null) continue;
		File file = new File(fn);
		config.startWorker((new ScopusSourceModifier(file, resolver))::execute);
	    }
	    config.waitForWorkers();
	    tprog.end();
	} catch (UTLFException | java.io.IOException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Worker task for one source file: loads it, modifies it, and saves it back only when
     * something changed. Errors are printed, so one bad file does not stop the others.
     */
    private class ScopusSourceModifier {
	File file;
	UTLFResolver resolver;
	ScopusSourceModifier(File f, UTLFResolver r) { file = f; resolver = r; }
	public void execute() {
	    try {
		UTLF source = new UTLF(file);
		if (source == null)
		    return;
		if (modifyScopusSource(source, resolver))
		    source.save(file);
	    } catch (UTLFException | java.io.IOException ex) {
		System.err.println(ex);
	    }
	}
    }

    /**
     * Sets the nature-indexed flag when any Source string is in the CSV set. Then, for each
     * distinct ISSN reference under ISSN or eISSN, it resolves the serial record and the CiteScore
     * record for that ISSN and merges their XML into the source. Each resolution has its own try,
     * so a failure leaves the other resolution and the remaining ISSNs processed.
     */
    private boolean modifyScopusSource(UTLF source, UTLFResolver resolver) throws UTLFException, java.io.IOException
    {
	UDict dict = source.getContentDict();
	if (dict == null)
	    return false;
	boolean modified = false;
	boolean natureIndexed = false;
	for (UString us : dict.getNodeObjectList(UString.class, new UPath("Source"))) {
	    String id = us.getText();
	    if (TextUtility.textIsValid(id) && s_natureIndexedSources.contains(id))
		natureIndexed = true;
	}
	if (natureIndexed)
	    dict.putNodeObject(Source.Path_NatureIndexed, new UTrue());
	// Collecting into a set means an ISSN listed under both keys is merged once.
	Set<UReference> issnSet = new HashSet<UReference>();
	for (String key : new String[]{"ISSN", "eISSN"})
	    issnSet.addAll(dict.getNodeObjectList(UReference.class, key));
	for (UReference ur : issnSet) {
	    String issn = ID.idHandler.getLocalId(ur.toUTLFId(), 1);
	    try {
		// The same ISSN text names both the serial record and the CiteScore record through their
		// id handlers.
		UTLF utlf = resolver.resolve(Serial.idHandler.createId(issn));
		if (utlf != null)
		    if (propagateSourceToDict(utlf, dict))
			modified = true;
	    } catch (UTLFException | java.io.IOException ex) {
		System.err.println(ex);
	    }
	    try {
		UTLF utlf = resolver.resolve(SerialCiteScore.idHandler.createId(issn));
		if (utlf != null)
		    if (propagateSourceToDict(utlf, dict))
			modified = true;
	    } catch (UTLFException | java.io.IOException ex) {
		System.err.println(ex);
	    }
	}
	return modified;
    }

    /**
     * Stores each child named src_en under year/dst_en as a real built by textFromReal with 3; for
     * example, an SJR element with year 2019 and text 1.5 becomes 2019/SJR. Only the exact text 0
     * is skipped, so 0.0 is stored. Names in s_ignore_en are skipped quietly and any other name is
     * printed; the callers here pass an empty set.
     */
    private static boolean analyzeYearlyList(XMLElement parent, UDict dstDict, String src_en, String dst_en, Set<String> s_ignore_en) throws UTLFException
    {
	boolean modified = false;
	for (XMLElement node : parent) {
	    String name = node.name();
	    if (src_en.equals(name)) {
		String year = node.attribute("year");
		String text = node.text();
		if (TextUtility.textIsReal(text) && !"0".equals(text)) {
		    double v = TextUtility.textToReal(text);
		    if (dstDict.putNodeObject(new UPath(year, dst_en), new UReal(TextUtility.textFromReal(3, v))))
			modified = true;
		}
	    } else if (s_ignore_en.contains(name)) {
		continue;
	    } else {
		System.err.println(name);
	    }
	}
	return modified;
    }

    /**
     * Only citeScoreYearInfo children are analysed; the current-metric and tracker elements are
     * skipped quietly, and unknown names are printed.
     */
    private static boolean analyzeCiteScoreYearInfoList(XMLElement parent, UDict dstDict) throws UTLFException 
    {
	boolean modified = false;
	for (XMLElement node : parent) {
	    String name = node.name();
	    if (!TextUtility.textIsValid(name))
		continue;
	    switch (name) {
	    case "citeScoreYearInfo":
		if (analyzeCiteScoreYearInfo(node, dstDict))
		    modified = true;
		break;
	    case "citeScoreCurrentMetric":
		break;
	    case "citeScoreCurrentMetricYear":
		break;
	    case "citeScoreTracker":
		break;
	    case "citeScoreTrackerYear":
		break;	    
	    default:
		System.err.println(name);
		break;
	    }
	}
	return modified;
    }

    /**
     * Uses only years whose status is Complete; In-Progress years are ignored, and any other
     * status is reported.
     */
    private static boolean analyzeCiteScoreYearInfo(XMLElement parent, UDict dstDict) throws UTLFException 
    {
	boolean modified = false;
	String status = parent.attribute("status");
	if ("Complete".equals(status)) {
	    String year = parent.attribute("year");
	    for (XMLElement node : parent) {
		String name = node.name();
		if (!TextUtility.textIsValid(name))
		    continue;
		switch (name) {
		case "citeScoreInformationList":
		    if (analyzeCiteScoreInformationList(node, year, dstDict))
			modified = true;
		    break;
		default:
		    System.err.println(name);
		    break;
		}
	    }
	} else if ("In-Progress".equals(status)) {
	} else {
	    System.err.println("analyzeCiteScoreYearInfoList: unknown status: "+status);
	}
	return modified;
    }

    /**
     * Passes each citeScoreInfo on with the year of the enclosing element; other child names are
     * printed.
     */
    private static boolean analyzeCiteScoreInformationList(XMLElement parent, String year, UDict dstDict) throws UTLFException 
    {
	boolean modified = false;
	for (XMLElement node : parent) {
	    String name = node.name();
	    if (!TextUtility.textIsValid(name))
		continue;
	    switch (name) {
	    case "citeScoreInfo":
		if (analyzeCiteScoreInfo(node, year, dstDict))
		    modified = true;
		break;
	    default:
		System.err.println(name);
		break;
	    }
	}
	return modified;
    }

    /**
     * Chooses the target path from the docType child: docType all writes directly under the year,
     * and any other type writes under year/docType/<type>. Example: year 2020 with docType ar
     * writes 2020/docType/ar/CiteScore. Without a docType child, the type is empty text and still
     * takes the docType branch.
     */
    private static boolean analyzeCiteScoreInfo(XMLElement parent, String year, UDict dstDict) throws UTLFException 
    {
	boolean modified = false;
	boolean all = false;
	String doctype = "";
	XMLElement dt = parent.child("docType");
	if (dt != null)
	    doctype = dt.text();
	all = "all".equals(doctype);
	UPath path = new UPath(year);
	if (!all)
	    path = new UPath(path, "docType", doctype);
	for (XMLElement node : parent) {
	    String name = node.name();
	    if (!TextUtility.textIsValid(name))
		continue;
	    switch (name) {
	    case "citeScore": {
		String text = node.text();
		if (TextUtility.textIsReal(text) && !"0".equals(text)) {
		    double v = TextUtility.textToReal(text);
		    if (dstDict.putNodeObject(new UPath(path, "CiteScore"), new UReal(TextUtility.textFromReal(3, v))))
			modified = true;
		}
		} break;
	    case "docType":
		break;
	    case "scholarlyOutput":
	    case "citationCount":
	    // These counts are stored as integers only when the text is an integer other than 0.
	    case "percentCited": {
		String text = node.text();
		if (TextUtility.textIsInteger(text) && !"0".equals(text)) {
		    int v = TextUtility.textToInteger(text);
		    if (dstDict.putNodeObject(new UPath(path, name), new UInteger(v)))
			modified = true;
		}
		} break;
	    // A non-empty rank dictionary is added under CiteScore/SubjectRank; it does not set
	    // modified.
	    case "citeScoreSubjectRank": {
		UDict rankDict = analyzeCiteScoreSubjectRank(node);
		if (!rankDict.isEmpty())
		    dstDict.addObject(new UPath(path, "CiteScore","SubjectRank"), rankDict);
		} break;
	    default:
		System.err.println(name);
		break;
	    }
	}
	return modified;
    }

    /**
     * Collects subjectCode, rank and percentile into Code, Rank and Percentile; children with
     * invalid text are skipped, so a missing field is simply absent from the result.
     */
    private static UDict analyzeCiteScoreSubjectRank(XMLElement parent) throws UTLFException
    {
	UDict dict = new UDict();
	for (XMLElement node : parent) {
	    String name = node.name();
	    if (!TextUtility.textIsValid(name))
		continue;
	    String text = node.text();
	    if (!TextUtility.textIsValid(text))
		continue;
	    switch (name) {
	    case "subjectCode":
		dict.putNodeObject("Code", new UString(text));
		break;
	    case "rank":
		dict.putNodeObject("Rank", new UInteger(text));
		break;
	    case "percentile":
		dict.putNodeObject("Percentile", new UReal(text));
		break;
	    default:
		System.err.println(name);
		break;
	    }
	}
	return dict;
    }

    /**
     * For each info element, stores the counts as integers and the percentages as reals under
     * year/<element name>; values that fail the parse check are skipped, and unknown names are
     * printed.
     */
    private static boolean analyzeYearlyData(XMLElement parent, UDict dstDict) throws UTLFException
    {
	boolean modified = false;
	for (XMLElement node : parent) {
	    String name = node.name();
	    if ("info".equals(name)) {
		String year = node.attribute("year");
		for (XMLElement node2 : node) {
		    String name2 = node2.name();
		    String text = node2.text();
		    switch (name2) {
		    case "publicationCount":
		    case "citeCountSCE":
		    case "zeroCitesSCE":
			if (TextUtility.textIsInteger(text))
			    if (dstDict.putNodeObject(new UPath(year, name2), new UInteger(text)))
				modified = true;
			break;
		    case "zeroCitesPercentSCE":
		    case "revPercent":
			if (TextUtility.textIsReal(text))
			    if (dstDict.putNodeObject(new UPath(year, name2), new UReal(text)))
				modified = true;
			break;
		    default:
			System.err.println(name2);
			break;
		    }
		}
	    } else {
		System.err.println(name);
	    }
	}
	return modified;
    }

    /**
     * Serial elements that analyzeSerialXML skips without printing.
     */
    private static Set<String> ignoreSerialElementNames = new HashSet<String>
	(Arrays.asList(new String[]{
	    "link",
	    "prism:url",
	    "prism:issn",
	    "prism:eIssn",
	    "prism:aggregationType",
	    "openaccess",
	    "openArchiveArticle",
	    "openaccessArticle",
	    "openaccessSponsorName",
	    "openaccessSponsorType",
	    "openaccessUserLicense",
	    "openaccessFlag",
	    "openaccessType",
	    "openaccessWindow",
	    "openaccessStartDate",
	    "oaAllowsAuthorPaid",
	    "ccLicense",
	    "source-id",
	    "coverageStartYear",
	    "coverageEndYear"
	}));
    /**
     * Created on first use by parseXML and shared by all later parses.
     */
    private static DTDCache dtdHandler;

    /**
     * Maps one serial entry onto the source dictionary. Title and Publisher replace existing
     * values, while Category, SubjectArea and Subject entries are added. A subject-area code is
     * looked up in the table from loadScopusSubjectArea: when it is found, its reference and every
     * subject it lists are added; otherwise the code is printed. Yearly metrics and CiteScore data
     * go through the analyze helpers.
     */
    private static boolean analyzeSerialXML(XMLElement parent, UDict dstDict) throws UTLFException
    {
	boolean modified = false;
	for (XMLElement node : parent) {
	    String name = node.name();
	    if ("dc:title".equals(name)) {
		String text = node.text();
		if (TextUtility.textIsValid(text))
		    if (dstDict.putNodeObject("Title", new UString(text)))
			modified = true;
	    } else if ("dc:publisher".equals(name)) {
		String text = node.text();
		if (TextUtility.textIsValid(text))
		    if (dstDict.putNodeObject("Publisher", new UString(text)))
			modified = true;
	    } else if ("subject-area".equals(name)) {
		String text = node.text();
		if (TextUtility.textIsValid(text))
		    if (dstDict.addNodeObject("Category", new UString(text), true))
			modified = true;
		String code = node.attribute("code");
		if (TextUtility.textIsValid(code)) {
		    UTLF ua = scopus_code_to_subjectarea.get(code);
		    if (ua != null) {
			if (dstDict.addNodeObject("SubjectArea", new UReference(ua.getID()), true)) {
			    modified = true;
			}
			for (UReference ur : ua.getContentDict().getObjectList(UReference.class, SubjectArea.Path_Subject)) {
			    if (dstDict.addNodeObject("Subject", ur, true)) {
				modified = true;
			    }
			}
		    } else {
			System.err.println("analyzeSerialXML: code is not found : "+code);
		    }
		}
	    } else if ("SJRList".equals(name)) {
		if (analyzeYearlyList(node, dstDict, "SJR", "SJR", new HashSet<String>()))
		    modified = true;
	    } else if ("SNIPList".equals(name)) {
		if (analyzeYearlyList(node, dstDict, "SNIP", "SNIP", new HashSet<String>()))
		    modified = true;
	    } else if ("IPPList".equals(name)) {
		if (analyzeYearlyList(node, dstDict, "IPP", "IPP", new HashSet<String>()))
		    modified = true;
	    } else if ("citeScoreYearInfoList".equals(name)) {
		if (analyzeCiteScoreYearInfoList(node, dstDict))
		    modified = true;
	    } else if ("yearly-data".equals(name)) {
		if (analyzeYearlyData(node, dstDict))
		    modified = true;
	    } else if (ignoreSerialElementNames.contains(name)) {
		// ignored element
	    } else {
		System.err.println(name);
	    }
	}
	return modified;
    }

    /**
     * Decodes the record's single data object as UTF-8 XML and analyses each entry child of the
     * root. A null record or missing data throws, and a null parse result gives false.
     */
    private static boolean propagateSourceToDict(UTLF utlf, UDict dstDict) throws UTLFException
    {
	if (utlf == null)
	    throw new UTLFException("Illegal UTLF");
	utlf.getTitle();
	UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
	if (data == null)
	    throw new UTLFException("Data is not found.");
	java.io.StringReader sr = new java.io.StringReader(new String(data.getData(), IOUtility.CS_UTF8));
	XMLElement root = parseXML(sr);
	if (root == null)
	    return false;
	boolean modified = false;
	for (XMLElement node : root) {
	    if ("entry".equals(node.name())) {
		if (analyzeSerialXML(node, dstDict))
		    modified = true;
	    }
	}
	return modified;
    }

    /**
     * Builds a parser that uses the shared DTD cache, creating the cache on the first call.
     */
    private static XMLElement parseXML(java.io.Reader reader)
    {
	if (dtdHandler == null)
	    dtdHandler = new DTDCache();
	return XMLUtility.xmlParse(XMLUtility.xmlCreateBuilder(true,true,false,dtdHandler), reader);
    }

    // ISSNロケータ
    static class ISSN_L extends LRep.UTLFIdHandlerTemplate_Local {
	/**
	 * Locator for ISSN records under ISSN/issn, built on the ISSN id handler; ISSNFile resolves
	 * record paths through LRep.
	 */
	final static String PATH = "ISSN/issn";
	final static int DIRP_length = 2;
	ISSN_L() { super(ID.idHandler, PATH, DIRP_length, false); }
    }

    // Category-Journalロケータ
    static class JCRJournal extends LRep.UTLFIdHandlerTemplate_Local {
	/**
	 * JCR journal records live under ISSN/JCR and categories under ISSN/Category;
	 * distributeToJournal and distributeToCategory build their file paths from these locators.
	 */
	final static String PATH = "ISSN/JCR";
	final static int DIRP_length = 0;
	JCRJournal() { super(JCR.idHandler_Journal, PATH, DIRP_length, true); } // Journal
    }
    static class JCRCategory extends LRep.UTLFIdHandlerTemplate_Local {
	final static String PATH = "ISSN/Category";
	final static int DIRP_length = 0;
	JCRCategory() { super(JCR.idHandler_Category, PATH, DIRP_length, true); } // Category
    }

    //  ScopusSourceロケータ
    static class ScopusSource_L extends LRep.UTLFIdHandlerTemplate_Local {
	/**
	 * Locator for Scopus source records under ISSN/Scopus-Source.
	 */
	final static String PATH = "ISSN/Scopus-Source";
	final static int DIRP_length = 0;
	ScopusSource_L() { super(Source.idHandler, PATH, DIRP_length, true); }
    }

    /**
     * Only a classification whose code ends in 00 starts a subject. Its id comes from the name,
     * and an empty Area dictionary is prepared for makeScopusSubjectArea to fill; any other code
     * gives null. Example: codes 1300 and 1301 with the same name yield one subject, made from the
     * 1300 node.
     */
    private UDict makeScopusSubject(XMLElement node) throws UTLFException
    {
	String name = TextUtility.textToOneLine(node.text());
	String code = TextUtility.textToOneLine(node.attribute("code"));
	TextUtility.textToOneLine(node.attribute("detail"));
	String  abbrev = TextUtility.textToOneLine(node.attribute("abbrev"));
	UDict dict = null;
	if (code.endsWith("00")) {
	    UTLFId id = LRep.idhdr_ScopusSubject.createId(name);
	    dict = new UDict();
	    dict.addNodeObject(Subject.Path_ID, new UReference(id));
	    dict.addNodeObject(Subject.Path_Name, new UString(name));
	    dict.addNodeObject(Subject.Path_Code, new UString(code));
	    dict.addNodeObject(Subject.Path_Abbrev, new UString(abbrev));
	    dict.addObject(Subject.Path_Area, new UDict());
	}
	return dict;
    }

    /**
     * Finds the subject with the same name and records this node's code in its Area dictionary,
     * pointing to a subject-area id built from name and detail. It then saves a public record for
     * that area that links back to the subject. Every node passes through here, including the 00
     * node, which becomes an area of its own subject. A name with no subject is skipped, and null
     * is returned.
     */
    private UDict makeScopusSubjectArea(Map<UTLFId, UDict> subjects, XMLElement node) throws UTLFException
    {
	String name = TextUtility.textToOneLine(node.text());
	String code = TextUtility.textToOneLine(node.attribute("code"));
	String detail = TextUtility.textToOneLine(node.attribute("detail"));
	TextUtility.textToOneLine(node.attribute("abbrev"));
	UTLFId sid = LRep.idhdr_ScopusSubject.createId(name);
	UDict dict = subjects.get(sid);
	if (dict != null) {
	    UDict aDict = dict.getDict(Subject.Path_Area);
	    ScopusSubjectArea_L ssa = new ScopusSubjectArea_L();
	    UTLFId id = ssa.createId(new String[]{name, detail});
	    aDict.putObject(code, new UReference(id));
	    File file = new File(ssa.getLocalPathBase(id)+".utlf");
	    UDict d = new UDict();
	    d.addNodeObject(SubjectArea.Path_ID, new UReference(id));
	    d.addNodeObject(SubjectArea.Path_Name, new UString(detail));
	    d.addNodeObject(SubjectArea.Path_Code, new UString(code));
	    d.addNodeObject(SubjectArea.Path_Subject, new UReference(sid));
	    UTLF u = new UTLF();
	    u.setID(id);
	    u.setTitle(detail);
	    u.setScope("public");
	    u.setDateNow();
	    u.setContentDict(d);
	    LRep.upool.save(file, u);
	}
	return dict;
    }
	
    /**
     * Reads an XML classification list held as data in the input. The first pass creates the
     * subjects and the second adds their areas, so every subject exists before the areas look it
     * up. The list file maps each subject code to its reference. Subject files are saved last,
     * after their Area dictionaries are complete.
     */
    public void opMakeScopusSubject(Config config, java.io.Reader src, List<String> args)
    {
	try {
	    config.makeRepositoryResolver(0);
	    config.setWorkerKeepAlive(true);
	    UTLF utlf = new UTLF(src);
	    UDict dict = utlf.getContentDict();
	    UData uo = dict.getNodeObject(UData.class, "");
	    if (uo == null)
		throw new UTLFException("opMakeScopusSubject: Data is not found.");
	    String type = uo.getDataType();
	    // Only text/xml or application/xml data is accepted.
	    if (!"text/xml".equals(type) && !"application/xml".equals(type))
		throw new UTLFException("opMakeScopusSubject: "+type+" is not accepted.");
	    String content = new String(uo.getData(), IOUtility.CS_UTF8);
	    XMLElement root = parseXML(new java.io.StringReader(content));
	    // The TreeMap orders subjects by id, which fixes the order of the list entries and of the
	    // files written.
	    Map<UTLFId, UDict> subjects = new TreeMap<UTLFId, UDict>();
	    for (XMLElement node : root) {
		String name = node.name();
		if ("subject-classification".equals(name)) {
		    UDict sdict = makeScopusSubject(node);
		    if (sdict != null) {
			subjects.put(new UTLFId(sdict.getNodeObject(Subject.Path_ID).asReference()), sdict);
		    }
		} else {
		    System.err.println("\n\tUnknown: "+name);
		}
	    }
	    for (XMLElement node : root) {
		String name = node.name();
		if ("subject-classification".equals(name)) {
		    makeScopusSubjectArea(subjects, node);
		} else {
		    System.err.println("\n\tUnknown: "+name);
		}
	    }
	    UTLF u = new UTLF();
	    u.setID(new jp.ac.tokushima_u.db.logistics.Scopus().ID_SubjectList);
	    u.setTitle("Scopus Subject List");
	    u.setScope("public");
	    u.setDateNow();
	    UDict ldict = new UDict();
	    for (UTLFId id : subjects.keySet()) {
		UDict d = subjects.get(id);
		ldict.putObject(d.getNodeObject(Subject.Path_Code).getText(), new UReference(id));
	    }
	    u.setContentDict(ldict);
	    LRep.upool.save(new File(new ScopusSubject_L().getLocalPath(), "list.utlf"), u);
	    for (UTLFId id : subjects.keySet()) {
		UDict d = subjects.get(id);
		String name = d.getText(Subject.Path_Name, "");
		ScopusSubject_L ss = new ScopusSubject_L();
		File file = new File(ss.getLocalPathBase(id)+".utlf");
		UTLF u1 = new UTLF();
		u1.setID(id);
		u1.setTitle(name);
		u1.setScope("public");
		u1.setDateNow();
		u1.setContentDict(d);
		LRep.upool.save(file, u1);
	    }
	} catch (UTLFException | java.io.IOException ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Locators for subject and subject-area records: opMakeScopusSubject writes the list and
     * subject files under the first, and makeScopusSubjectArea writes the area files under the
     * second.
     */
    static class ScopusSubject_L extends LRep.UTLFIdHandlerTemplate_Local {
	final static String PATH = "ISSN/Scopus-Subject";
	final static int DIRP_length = 0;
	ScopusSubject_L() { super(Subject.idHandler, PATH, DIRP_length, true); }
    }

    static class ScopusSubjectArea_L extends LRep.UTLFIdHandlerTemplate_Local {
	final static String PATH = "ISSN/Scopus-SubjectArea";
	final static int DIRP_length = 0;
	ScopusSubjectArea_L() { super(SubjectArea.idHandler, PATH, DIRP_length, true); }
    }
}
