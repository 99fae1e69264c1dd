/*
 * Maps UTLF ids to `.utlf` files in a local repository tree and builds the resolvers that find
 * them. Named id handlers are collected in `keyHandlers`, and the `create*` methods wrap their
 * `createId`. The local handlers in `localHandlers` are registered at class load into the shared
 * `utlfResolver`, which the `referenceTo*` methods use to turn a reference into an id, a path
 * base, a file or a loaded UTLF. A handler builds a file path as its directory, then a short
 * prefix directory, then the id parts, under `localRepositoryTopDir`. An optional object pool is
 * shared state: `makeUPool` must run before the `demandLocalPool` methods do anything, and
 * `retrieveUTLF` also needs `usePool` set.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.DOI;
import jp.ac.tokushima_u.db.logistics.EDB;
import jp.ac.tokushima_u.db.logistics.JCR;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.PubMed;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.cinii.CRID;
import jp.ac.tokushima_u.db.logistics.cinii.NAID;
import jp.ac.tokushima_u.db.logistics.doi.ID;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.fa.Budget;
import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.pubmed.PMID;
import jp.ac.tokushima_u.db.logistics.sa.Staff;
import jp.ac.tokushima_u.db.logistics.sa.Student;
import jp.ac.tokushima_u.db.logistics.sa.Subject;
import jp.ac.tokushima_u.db.logistics.scopus.Source;
import jp.ac.tokushima_u.db.logistics.scopus.SubjectArea;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;

public class LRep {
    // オブジェクトプール
    static UPool upool = null;
    // オブジェクトプールの使用可否
    static boolean usePool = false;

    /**
     * Replaces any existing pool, with its directory at the repository top; it does not set
     * usePool, so retrieveUTLF keeps reading files directly until that flag is turned on.
     */
    static void makeUPool(Config config) {
	upool = new UPool(config.poolSize, config.poolSynchronizers);
	upool.setOnceAround(config.poolOnceAround);
	upool.setDirectory(new File(config.topDir));
    }

    /**
     * Pairs a type label with the id handler that builds and recognises ids of that type.
     */
    static class KeyHandler {
	String type;
	Logistics.IdHandler idHdr;
	KeyHandler(String t, Logistics.IdHandler hdr) {
	    type = t;
	    idHdr = hdr;
	}
    }
    /**
     * Filled once by the static block below, in the order of its add calls; labels are not checked
     * for duplicates.
     */
    static List<KeyHandler> keyHandlers = new ArrayList<KeyHandler>();

    /** 学籍番号IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.SA.StudentCodeHandler idhdr_SID = Student.idHandler;

    /** 教職員IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.SA.StaffCodeHandler idhdr_StaffID = Staff.idHandler;

    /** 教科科目IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.SA.SubjectIdHandler idhdr_SubjectID = Subject.idHandler;

    /** 時間割IDハンドラ */
    static Logistics.DefaultIdHandler idhdr_TimetableID = jp.ac.tokushima_u.db.logistics.SA.idHandler_Timetable;

    /** 講義IDハンドラ */
    static Logistics.DefaultIdHandler idhdr_LectureID = jp.ac.tokushima_u.db.logistics.SA.idHandler_Lecture;

    /** 入試IDハンドラ */
    static Logistics.DefaultIdHandler idhdr_AdmissionID = jp.ac.tokushima_u.db.logistics.SA.idHandler_AdmissionID;

    /**
     * TOEIC and TOEFL score id handlers, registered under the labels "TOEIC" and "TOEFL".
     */
    static Logistics.DefaultIdHandler idhdr_TOEIC = jp.ac.tokushima_u.db.logistics.SA.idHandler_TOEIC;
    static Logistics.DefaultIdHandler idhdr_TOEFL = jp.ac.tokushima_u.db.logistics.SA.idHandler_TOEFL;

    /** 人事番号IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.PA.PersonnelCodeHandler idhdr_PID = Personnel.idHandler;

    /**
     * Personnel history handler; it has no key label, but both local handler arrays use it with
     * directory "PA/history" and a one-character prefix directory.
     */
    static jp.ac.tokushima_u.db.logistics.PA.PersonnelCodeHandler idhdr_PersonnelHistory = jp.ac.tokushima_u.db.logistics.PA.idHandler_History;

    /** 財務予算IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.FA.BIDHandler idhdr_BID = Budget.idHandler;

     /** 研究IDハンドラ */
    static jp.ac.tokushima_u.db.logistics.ERAD.RIDHandler idhdr_ERAD = RID.idHandler;

    /** DOIハンドラ */
    static DOI.IDHandler idhdr_DOI = ID.idHandler;

    /**
     * PubMed article id handler, registered under "PMID".
     */
    static PubMed.ArticleIdHandler idhdr_PMID = PMID.idHandler;

    /** CiNii論文IDハンドラ */
    static CiNii.CRIDHandler idhdr_CRID = CRID.idHandler;

    /** CiNii国立情報学研究所研究者IDハンドラ */
    static CiNii.NAIDHandler idhdr_NAID = NAID.idHandler;

    /** ISSNハンドラ */
    static jp.ac.tokushima_u.db.logistics.ISSN.IDHandler idhdr_ISSN = jp.ac.tokushima_u.db.logistics.issn.ID.idHandler;

    /** JCRジャーナルハンドラ */
    static Logistics.DefaultIdHandler idhdr_JCRJournal = JCR.idHandler_Journal;

    /** Scopusソースハンドラ */
    static Scopus.SourceIdHandler idhdr_ScopusSource = Source.idHandler;
    /**
     * The Scopus subject and subject area handlers get no key label; only the source handler is
     * registered, under "Scopus".
     */
    static Scopus.SubjectIdHandler idhdr_ScopusSubject = jp.ac.tokushima_u.db.logistics.scopus.Subject.idHandler;
    static Scopus.SubjectAreaIdHandler idhdr_ScopusSubjectArea = SubjectArea.idHandler;

    static {
	// キーハンドラの登録
	keyHandlers.add(new KeyHandler("SID", idhdr_SID));
	keyHandlers.add(new KeyHandler("PID", idhdr_PID));
	keyHandlers.add(new KeyHandler("BID", idhdr_BID));

	keyHandlers.add(new KeyHandler("StaffID", idhdr_StaffID));
	keyHandlers.add(new KeyHandler("SubjectID", idhdr_SubjectID));
	keyHandlers.add(new KeyHandler("TimetableID", idhdr_TimetableID));
	keyHandlers.add(new KeyHandler("LectureID", idhdr_LectureID));
	keyHandlers.add(new KeyHandler("AdmissionID", idhdr_AdmissionID));

	keyHandlers.add(new KeyHandler("TOEIC", idhdr_TOEIC));
	keyHandlers.add(new KeyHandler("TOEFL", idhdr_TOEFL));

	keyHandlers.add(new KeyHandler("ERAD", idhdr_ERAD));

	keyHandlers.add(new KeyHandler("DOI", idhdr_DOI));
	keyHandlers.add(new KeyHandler("PMID", idhdr_PMID));
	keyHandlers.add(new KeyHandler("CRID", idhdr_CRID));
	keyHandlers.add(new KeyHandler("NAID", idhdr_NAID));

	keyHandlers.add(new KeyHandler("ISSN", idhdr_ISSN));
	keyHandlers.add(new KeyHandler("JCR", idhdr_JCRJournal));

	// "Scopus" maps to the source handler alone.
	keyHandlers.add(new KeyHandler("Scopus", idhdr_ScopusSource));
    };

    /**
     * ローカルUTLF解決体生成
     *
     * @param config 設定
     * @return UTLF解決体
     */
    static UTLFResolverImpl makeLocalResolver(Config config) {
	// Each call returns a new resolver holding the full localHandlers set; these are the same
	// handler instances that the static utlfResolver holds.
	UTLFResolverImpl resolver = new UTLFResolverImpl();
	for(UTLFIdHandlerTemplate_Local hdr : localHandlers)
	    resolver.addUTLFIdHandler(hdr);
	return resolver;
    }

    /**
     * ローカルUTLF解決体生成 - リポジトリ解決体付き
     *
     * @param config 設定
     * @return UTLF解決体
     */
    static UTLFResolverImpl makeLocalResolver(Config config, UTLFResolver res) {
	// The given resolver goes to the UTLFResolverImpl constructor, and only the smaller
	// localHandlers2 set is registered. That set has no EDB, PubMed, CiNii, ISSN, JCR, Scopus or
	// AIT user handlers.
	UTLFResolverImpl resolver = new UTLFResolverImpl(res);
	for(UTLFIdHandlerTemplate_Local hdr : localHandlers2)
	    resolver.addUTLFIdHandler(hdr);
	return resolver;
    }

    /**
     * 学籍番号ID生成
     *
     * @param id 基本ID
     * @return 学籍番号ID
     */
    static UTLFId createSID(String id) { return idhdr_SID.createId(id); }

    /**
     * 人事ID生成
     *
     * @param id 基本ID
     * @return 人事ID
     */
    static UTLFId createPID(String id) { return idhdr_PID.createId(id); }

    /**
     * 財務予算ID生成
     *
     * @param id 基本ID
     * @return 財務予算ID
     */
    static UTLFId
	createBID(String id) { return idhdr_BID.createId(id); }

    /**
     * 教職員ID生成
     *
     * @param id 基本ID
     * @return 教職員ID
     */
    static UTLFId createStaffID(String id) { return idhdr_StaffID.createId(id); }

    /**
     * 教科科目ID生成
     *
     * @param id 基本ID
     * @return 教科科目ID
     */
    static UTLFId createSubjectID(String id) { return idhdr_SubjectID.createId(id); }

    /**
     * 時間割ID生成
     *
     * @param id 基本ID
     * @return 時間割ID
     */
    static UTLFId createTimetableID(String id) { return idhdr_TimetableID.createId(id); }

    /**
     * 講義ID生成
     *
     * @param id 基本ID
     * @return 講義ID
     */
    static UTLFId createLectureID(String id) { return idhdr_LectureID.createId(id); }

    /**
     * 入試ID生成
     *
     * @param id 基本ID
     * @return 入試ID
     */
    static UTLFId createAdmissionID(String id) { return idhdr_AdmissionID.createId(id); }

    /**
     * Wrap the TOEIC and TOEFL handlers the same way as the other create methods.
     */
    static UTLFId createTOEIC(String id) { return idhdr_TOEIC.createId(id); }
    static UTLFId createTOEFL(String id) { return idhdr_TOEFL.createId(id); }

    /**
     * 研究ID生成
     *
     * @param id 基本ID
     * @return 研究ID
     */
    static UTLFId
	createERAD(String id) { return idhdr_ERAD.createId(id); }

    /**
     * PubMed article id from its base id.
     */
    static UTLFId
	createPMID(String id) { return idhdr_PMID.createId(id); }

    /**
     * CiNii CRID生成
     *
     * @param id 基本ID
     * @return CRID
     */
    static UTLFId
	createCRID(String id) { return idhdr_CRID.createId(id); }

    /**
     * CiNii 国立情報学研究所研究者ID (NAID)生成
     *
     * @param id 基本ID
     * @return NAID
     */
    static UTLFId
	createNAID(String id) { return idhdr_NAID.createId(id); }

    /**
     * ISSN生成
     *
     * @param id 基本ID
     * @return ISSN
     */
    static UTLFId
	createISSN(String id) { return idhdr_ISSN.createId(id); }

    /**
     * JCRジャーナル生成
     *
     * @param id 基本ID
     * @return JCRジャーナルID
     */
    static UTLFId
	createJCRJournal(String id) { return idhdr_JCRJournal.createId(id); }

    /**
     * キーIDの作成
     *
     * @param keybase キーベース文字列
     * @param id キー要素文字列
     * @return (キー文字列からなる)キーID
     */
    static String
	createKeyID(String keybase, String id) { return keybase.replaceAll(Pattern.quote("$key;"), Matcher.quoteReplacement(id)); }

    /**
     * 複合キーIDの作成
     *
     * @param keybase キーベース文字列
     * @param id キー要素文字列列
     * @return (キー文字列からなる)キーID
     */
    static String
	createKeyID2(String keybase, String[] id) {
	// Placeholders are filled from the highest index down, and plain "$key;" is an alias for the
	// first element. Example: "$key1;-$key2;/$key;" with {"A","B"} gives "A-B/A". With an empty
	// array the loop does not run and the base is returned unchanged.
	String keyID = keybase;
	for(int i = id.length; i > 0; i--) {
	    // Pattern.quote and quoteReplacement make "$" and "\" in both the placeholder and the id
	    // literal rather than regex syntax.
	    keyID = keyID.replaceAll(Pattern.quote("$key"+i+";"), Matcher.quoteReplacement(id[i-1]));
	    if(i == 1) {
		keyID = keyID.replaceAll(Pattern.quote("$key;"), Matcher.quoteReplacement(id[i-1]));
	    }
	}
	return keyID;
    }

    /** ローカルリポジトリ保存用の最上位ディレクトリへのPATH */
    static String localRepositoryTopDir = ".";

    /**
     * 辞書から展開付きで被参照体リファレンスの生成
     *
     * @param config 設定
     * @param rbase 基本リファレンス
     * @param dict 辞書
     * @return 展開後の被参照体リファレンス
     */
    static UReference createReferenceFromDict(Config config, String rbase, UDict dict) throws UTLFException {
	// Expands each "$path;" token with the dictionary text at that path. Example: "pre$a/b;post"
	// appends "pre", parses "a/b", skips past ";", appends the text found (or "" if absent), then
	// appends "post".
	StringBuilder dst = new StringBuilder();
	int idx;
	while(rbase.indexOf('$') >= 0) {
	    idx = rbase.indexOf('$');
	    dst.append(rbase.substring(0, idx));
	    rbase = rbase.substring(idx);
	    // 終端の';'がなければ残りをそのまま出力する
	    if((idx = rbase.indexOf(';')) <= 0) break;
	    UPath path = config.parsePath(rbase.substring(1, idx));
	    if(rbase.length() >= idx) {
		// Drops the token up to and including its ';' so the next loop turn searches only what
		// follows.
		rbase = rbase.substring(idx + 1);
	    } else {
		rbase = "";
	    }
	    // A path missing from the dictionary expands to the empty string rather than failing.
	    dst.append(dict.getText(path, ""));
	}
	dst.append(rbase);
	return new UReference(dst.toString());
    }

    /**
     * Joins the DefaultIdHandler id logic with the UTLFIdHandler contract; the string constructor
     * always passes false as the final superclass flag.
     */
    private static abstract class UTLFIdHandlerTemplate extends Logistics.DefaultIdHandler implements UTLFIdHandler<Logistics.DefaultUTLFHandler> {
	UTLFIdHandlerTemplate(String na, String s, int n, String t, String r) { super(na, s, n, t, r, false); }
	UTLFIdHandlerTemplate(Logistics.IdHandlerSpi spi) { super(spi); }
    }

    /**
     * Local handler that maps an id to a file under its own directory; both constructors overwrite
     * the default prefix length with the caller's value.
     */
    static class UTLFIdHandlerTemplate_Local extends UTLFIdHandlerTemplate {
	String path;
	int dirprefix_length = 2;
	boolean encodeFilename;
	UTLFIdHandlerTemplate_Local(String na, String pa, int plen, String s, int n, String t, String p, boolean enc) {
	    super(na, s, n, t, p);
	    path = pa;
	    dirprefix_length = plen;
	    encodeFilename = enc;
	}
	UTLFIdHandlerTemplate_Local(Logistics.IdHandlerSpi spi, String pa, int plen, boolean enc) {
	    super(spi);
	    path = pa;
	    dirprefix_length = plen;
	    encodeFilename = enc;
	}

	/**
	 * Joins the local id parts with "/", adding the separator only once fnbase already has text;
	 * with encodeFilename each part is URL-encoded first, so a "/" inside a part does not create a
	 * directory.
	 */
	protected String makeFilename(String lid[]) {
	    String fnbase = "";
	    for(String fn : lid) {
		if(TextUtility.textIsValid(fnbase)) fnbase += "/";
		if(encodeFilename) {
		    fnbase += TextUtility.textURLEncode(fn);
		} else {
		    fnbase += fn;
		}
	    }
	    return fnbase;
	}

	public File getLocalPath() { return new File(path); }

	/**
	 * Example: directory "PA/history", prefix length 1, parts {"12345"} gives
	 * "PA/history/1/12345". A name no longer than the prefix becomes its own directory ("ab" with
	 * length 2 gives "ab/ab"). Returns null when the id has no local form.
	 */
	public String getLocalPathBase(UTLFId id) {
	    String lid[] = getLocalId(id);
	    if(lid == null) return null;
	    String fnbase = makeFilename(lid);
	    if(dirprefix_length > 0)
		fnbase = (fnbase.length() > dirprefix_length ? fnbase.substring(0, dirprefix_length) : fnbase) + "/" + fnbase;
	    return (path != null ? path + "/" : "") + fnbase;
	}

	/**
	 * Absolute to the repository top, e.g. "./PA/history/1/12345.utlf" with the default top ".".
	 */
	public File getLocalFile(UTLFId id) {
	    String fn = getLocalPathBase(id);
	    return new File(localRepositoryTopDir + "/" + fn + ".utlf");
	}

	/**
	 * Same path without the top directory; this is the form the object pool is keyed by.
	 */
	public File getLocalFileRelativeTop(UTLFId id) {
	    String fn = getLocalPathBase(id);
	    return new File(fn + ".utlf");
	}

	/**
	 * With the pool enabled, the top-relative path is loaded through the pool, whose directory is
	 * the repository top. Otherwise the file is read directly, and an I/O failure such as a
	 * missing file yields null; UTLFException still propagates.
	 */
	public final UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException {
	    if(usePool && upool != null) {
		return upool.load(new File(getLocalPathBase(id)+".utlf"));
	    }
	    try {
		return new UTLF(getLocalFile(id));
	    } catch (IOException e) {}
	    return null;
	}

    }

    /**
     * Handler that keeps no files and resolves ids through another resolver, so its path base is
     * empty and its file is null.
     */
    static abstract class UTLFIdHandlerTemplate_Repository extends UTLFIdHandlerTemplate {
	UTLFResolver resolver;
	boolean trace_isExpressedBy = false;
	UTLFIdHandlerTemplate_Repository(Logistics.IdHandlerSpi spi, UTLFResolver res, boolean ex) {
	    super(spi);
	    resolver = res;
	    trace_isExpressedBy = ex;
	}
	public String getLocalPathBase(UTLFId id) { return ""; }
	public File getLocalFile(UTLFId id) { return null; }
	/**
	 * Returns null without a resolver. When tracing is on and the result names an isExpressedBy
	 * target, that target is resolved and returned instead; only one hop is followed, and that
	 * result may be null.
	 */
	public UTLF retrieveUTLF(UTLFId id) throws UTLFException, IOException {
	    if(resolver == null) return null;
	    UTLF u = resolver.resolve(id);
	    if(trace_isExpressedBy &&
	       u != null && u.getIsExpressedBy() != null)
		u = resolver.resolve(new UTLFId(u.getIsExpressedBy()));
		return u;
	}
    }

    /**
     * The single-argument form has no directory, prefix or encoding, so the file is the top
     * directory plus the joined id parts.
     */
    static class UTLFIdHandler_Local extends UTLFIdHandlerTemplate_Local {
	UTLFIdHandler_Local(Logistics.IdHandlerSpi spi) {
	    super(spi, null, 0, false);
	}
	UTLFIdHandler_Local(Logistics.IdHandlerSpi spi, String p, int plen, boolean enc) {
	    super(spi, p, plen, enc);
	}
    }

    /**
     * EDB handlers with no prefix directory; the person-subset and plain EID handlers share
     * "EDB/person", so both map the same id text to the same file.
     */
    private static UTLFIdHandler_Local EDBHandler_Local
	= new UTLFIdHandler_Local(new EDB.FormedEIDHandler(), "EDB", 0, false);
    private static UTLFIdHandler_Local EDBPersonHandler_Local
	= new UTLFIdHandler_Local(new EDB.FormedEIDHandler("person"), "EDB/person", 0, false);
    private static UTLFIdHandler_Local EDBEIDHandler_Local
	= new UTLFIdHandler_Local(EID.idHandler, "EDB/person", 0, false);
    /**
     * Resolves EID ids through the supplied resolver; the flag decides whether isExpressedBy is
     * followed.
     */
    static class EDBHandler extends UTLFIdHandlerTemplate_Repository {
	EDBHandler(UTLFResolver res, boolean express) { super(EID.idHandler, res, express); }
    }

    /**
     * Same repository lookup for AIT user ids.
     */
    static class AITUserHandler extends UTLFIdHandlerTemplate_Repository {
	AITUserHandler(UTLFResolver res, boolean express) { super(jp.ac.tokushima_u.db.logistics.ait.UID.idHandler, res, express); }
    }

    /**
     * Local handlers for external ids with no directory, so their files sit at the repository top.
     */
    private static UTLFIdHandler_Local RIDHandler_Local
	= new UTLFIdHandler_Local(jp.ac.tokushima_u.db.logistics.erad.RID.idHandler);
    private static UTLFIdHandler_Local PMIDHandler_Local
	= new UTLFIdHandler_Local(jp.ac.tokushima_u.db.logistics.pubmed.PMID.idHandler);
    private static UTLFIdHandler_Local CRIDHandler_Local
	= new UTLFIdHandler_Local(jp.ac.tokushima_u.db.logistics.cinii.CRID.idHandler);
    private static UTLFIdHandler_Local NAIDHandler_Local
	= new UTLFIdHandler_Local(jp.ac.tokushima_u.db.logistics.cinii.NAID.idHandler);

    /* LOCALリポジトリが対応するID */
    private static UTLFIdHandlerTemplate_Local[] localHandlers = {
	EDBHandler_Local,
	EDBPersonHandler_Local,
	EDBEIDHandler_Local,
	RIDHandler_Local,
	new UID.AITUser(),
	new PA.Personnel_L(),
	new PA.PersonnelBook_L(),
	new UTLFIdHandlerTemplate_Local(idhdr_PersonnelHistory, "PA/history", 1, false),
	new FA.Budget(),
	new FA.BudgetBook(),
	new SA.Student(),
	new SA.StudentBook(),
	new SA.StudentAll(),
	new StudentResult.StudentSubject(),
	new StudentResult(),
	new StudentResult.Subject(),
	new SA.GPA(),
	new StudentHistory(),
	new StudentChange(),
	new SAStaff(),
	new SAStaff.Book(),
	new SASubject(),
	new SA.Timetable(),
	new SA.Lecture(),
	new Admission(),
	new TOE.TOEIC(),
	new TOE.TOEFL(),
	PMIDHandler_Local,
	CRIDHandler_Local,
	NAIDHandler_Local,
	new ERAD.RID_L(),
	new ISSN.ISSN_L(),
	new ISSN.JCRJournal(),
	new ISSN.JCRCategory(),
	new ISSN.ScopusSource_L(),
	new ISSN.ScopusSubject_L(),
	new ISSN.ScopusSubjectArea_L(),
    };
    /**
     * A second list with its own handler instances, so handlers in the two arrays do not share
     * state.
     */
    static private UTLFIdHandlerTemplate_Local[] localHandlers2 = {
	new PA.Personnel_L(),
	new PA.PersonnelBook_L(),
	new UTLFIdHandlerTemplate_Local(idhdr_PersonnelHistory, "PA/history", 1, false),
	new FA.Budget(),
	new FA.BudgetBook(),
	new SA.Student(),
	new SA.StudentBook(),
	new SA.StudentAll(),
	new StudentResult.StudentSubject(),
	new StudentResult(),
	new StudentResult.Subject(),
	new SA.GPA(),
	new StudentHistory(),
	new StudentChange(),
	new SAStaff(),
	new SAStaff.Book(),
	new SASubject(),
	new SA.Timetable(),
	new SA.Lecture(),
	new Admission(),
	new TOE.TOEIC(),
	new TOE.TOEFL(),
	new ERAD.RID_L(),
    };

    /**
     * Shared resolver behind getUTLFIdHandler and the referenceTo* methods.
     */
    private static UTLFResolverImpl utlfResolver = new UTLFResolverImpl();

    static {
	// Static initialisers run in source order, so this loop must stay below the localHandlers
	// array or it would iterate over null.
	for(UTLFIdHandlerTemplate_Local rid : localHandlers) {
	    utlfResolver.addUTLFIdHandler(rid);
	}
    }

    /**
     * UTLF ID Handlerの取得
     *
     * @param id UTLF ID
     * @return UTLF ID Handler
     */
    static UTLFIdHandler getUTLFIdHandler(UTLFId id) { return utlfResolver.getUTLFIdHandler(id); }

    /**
     * Linear scan in array order where the first match wins, so array order decides between
     * overlapping handlers such as the EDB ones; null if none matches.
     */
    static UTLFIdHandlerTemplate_Local getLocalHandler(UTLFId id) {
	for(UTLFIdHandlerTemplate_Local hdr : localHandlers) {
	    if(hdr.isHandlerOf(id)) return hdr;
	}
	return null;
    }

    /**
     * ローカルリポジトリからのトップからの相対PATHの取得
     *
     * @param id UTLF ID
     * @return 相対PATHのファイル
     */
    static File getLocalFileRelativeTop(UTLFId id) {
	// Null when no local handler accepts the id.
	UTLFIdHandlerTemplate_Local hdr = getLocalHandler(id);
	if(hdr != null)
	    return hdr.getLocalFileRelativeTop(id);
	return null;
    }

    /**
     * オブジェクトプールへの要求
     *
     * @param id UTLF ID
     */
    static void demandLocalPool(UTLFId id) {
	// Without a pool nothing happens; the file is top-relative to match what retrieveUTLF loads
	// through the pool.
	if(upool == null) return;
	File file = getLocalFileRelativeTop(id);
	if(file != null)
	    upool.demand(file);
    }

    /**
     * オブジェクトプールへの要求
     *
     * @param ur 被参照体リファレンス
     */
    static void demandLocalPool(UReference ur) {
	// A reference that cannot become an id is ignored silently.
	try {
	    demandLocalPool(ur.toUTLFId());
	} catch (UTLFException e) {}
    }

    /**
     * オブジェクトプールへの要求
     *
     * @param ids UTLF IDの集合
     */
    static void demandLocalPool(Collection<UTLFId> ids) {
	// Checked once here so no stream is built without a pool; each id then goes through the
	// single-id overload.
	if(upool == null) return;
	ids.stream().forEach(LRep::demandLocalPool);
    }

    /**
     * 被参照体リファレンスからID解決
     *
     * @param ur 被参照体リファレンス
     * @return IDの文字列
     */
    static String referenceToID(UReference ur) {
	// One local id part is returned as is, two give the second part (e.g. {"person","123"} gives
	// "123"), and any other count, an unknown handler or a conversion error gives "".
	try {
	    UTLFId uid = ur.toUTLFId();
	    UTLFIdHandler handler = getUTLFIdHandler(uid);
	    if(handler == null) return "";
	    String[] lid = handler.getLocalId(uid);
	    if(lid == null) return "";
	    if(lid.length == 1) return lid[0];
	    if(lid.length != 2) return "";
	    return lid[1];
	} catch (UTLFException ex) {
	    System.err.println(ex + ":" + ur.getText());
	}
	return "";
    }
    /**
     * 被参照体リファレンスからファイル名解決
     *
     * @param ur 被参照体リファレンス
     * @return ファイル名
     */
    static String referenceToFnbase(UReference ur) {
	// Null when no handler matches or the reference fails to convert; otherwise the handler's path
	// base without extension.
	String fnbase = null;
	try {
	    UTLFId uid = ur.toUTLFId();
	    UTLFIdHandler handler = getUTLFIdHandler(uid);
	    if(handler == null) return fnbase;
	    return handler.getLocalPathBase(uid);
	} catch (UTLFException ex) {
	    System.err.println(ex);
	}
	return fnbase;
    }
    /**
     * 被参照体リファレンスからファイル名解決 
     *
     * @param ur 被参照体リファレンス
     * @return ファイル名(UTLF拡張子形式)
     */
    static String referenceToFile0(UReference ur) {
	// Relative to the repository top; unlike referenceToFile it does not check for a null base.
	String fn = referenceToFnbase(ur);
	return fn + ".utlf";
    }
    /**
     * 被参照体リファレンスからファイル名解決 - ローカルリポジトリトップPATH付き
     *
     * @param ur 被参照体リファレンス
     * @return ファイル名
     */
    static String referenceToFile(UReference ur) {
	// Null when the reference has no path base.
	String fn = referenceToFnbase(ur);
	if(fn == null) return null;
	return localRepositoryTopDir + "/" + fn + ".utlf";
    }
    /**
     * 被参照体リファレンスからUTLF取得
     *
     * @param ur 被参照体リファレンス
     * @return UTLF
     */
    static UTLF referenceToUTLF(UReference ur) {
	// A missing file returns null quietly, and other read or parse errors are printed before
	// returning null.
	String fn = referenceToFile(ur);
	if(fn != null)
	try {
	    return new UTLF(new File(fn));
	} catch (FileNotFoundException e) {
	    return null;
	} catch (UTLFException | IOException ex) {
	    System.err.println(ex);
	}
	return null;
    }
    /**
     * UTLFを被参照体リファレンスに保存
     *
     * @param ur 被参照体リファレンス
     * @param u UTLF
     */
    static void storeReferenceToUTLF(UReference ur, UTLF u) {
	// Writer is closed by try-with-resources; errors are printed, not rethrown, so callers cannot
	// tell whether the write happened.
	String fn = LRep.referenceToFile(ur);
	if(fn != null)
	try {
	    try (Writer wr = IOUtility.openWriter(new File(fn))) {
		u.write(wr);
	    }
	} catch (UTLFException | IOException ex) {
	    System.err.println(ex);
	}
    }
        /**
     * 被参照体リファレンスからHTMLリンク生成 - CGIリンク
     *
     * @param ur 被参照体リファレンス
     * @return CGIへのリンク
     */
    static String referenceToLink(UReference ur) {
	// UTLFのリファレンスを受けるCGIを仮定
	return "/cgi-bin/rep-print?ID="+ur.getText();
    }

    /**
     * Reads "<base>.utlf" and writes "<base>.html", both resolved through the config; the .utlf
     * name is passed on as the source label.
     */
    static void referenceMakeHTML(Config config, UReference ur) {
	String fnbase = LRep.referenceToFnbase(ur);
	if(fnbase == null) return;
	try {
	    String wr = config.makePathedFile(fnbase+".html").toString();
	    try (Reader rd = config.createReader(config.makePathedFile(fnbase+".utlf"))) {
		HTMLPrint.opPrint(config, wr, rd, fnbase+".utlf");
	    }
	} catch (UTLFException | IOException ex) {
	    System.err.println(ex);
	}
    }
}
