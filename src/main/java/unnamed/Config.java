/*
 * Parses the command line into one shared settings object, which is also the inherited worker
 * pool, and then builds readers, writers, database contexts and clusters, repository clients and
 * resolvers, and the graph plotter from those settings. The constructor reads the arguments in one
 * pass: flags mostly toggle, value options take the next argument, and path options go through
 * getPath. Several options change the shared UTLFOperate.utlfOperation object, including the node
 * delimiter that getPath and parsePathList read, so -node-delimiter only affects path options that
 * come after it. openRDBCluster must run before getRDBCluster returns a cluster, and grapherStart
 * must run before grapherTerminate has anything to release.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;

/** ジョブ全体の共通設定を保持するクラス */
public class Config extends TaskWorkers {
    /**
     * Default worker count, 32*3/2 = 48, used until -workers or -registers overrides it.
     */
    static final int THREADs = 32*3/2;
    static final String REGISTRANT = "S000001";

    /**
     * Each -quiet flips this flag, so giving it twice restores false; most boolean options below
     * toggle the same way.
     */
    boolean quiet = false;
    
    /** 新しくデータベースを生成するかどうかの指定 */
    boolean newDatabase = false;
    
    /** データベースサーバのURL */
    String rdbURL;
    
    /** データベースの最大同時接続数 */
    int rdbConnections = 2;
    
    /** アイドリングコネクションを再利用する時間(ミリ秒) */
    long rdbTimeToPreserveIdlingConnection = 600*1000;
    
    /** データベースを利用しないかどうかの指定 */
    boolean noRdb = false;
    
    /** データベース登録後のインデックス作成を抑止する */
    boolean rdbNoMakeIndex = false;
    
    /** 独自オプションなどで受け取った引数 */
    String op = "", title = "", scope = ""; 
    
    /** 読み書きパスの基準ディレクトリ */
    String dir = null;
    
    /** 作成ファイルのトップディレクトリ */
    String topDir = ".";
    
    /** ミラーファイル作成先ディレクトリ */
    String dstDir = null;
    
    /** ミラーファイル作成フラグ */
    boolean createFile;
    
    /** キーファイルを保存したディレクトリ */
    String dictDir = null;
    
    /** 参照キャッシュを保存するディレクトリ */
    String cacheDir = null;
    
    /** ミラーファイル パス設定などのための書き出し先プレフィクス */
    String dst = null;
    
    /** ミラーファイル パス設定などのための読み込み先プレフィクス */
    String src = null;
    
    /** ユニークNIIキー */
    String key = "";
    /** ユニークNIIキーリスト */
    List<String> keyList = new ArrayList<>();
    /** データベースにおける同一性判定のためのユニークキーリスト */
    List<String> rdbUniqueKeyList = new ArrayList<>();
    
    /** ミラーファイル作成時のキーの接頭語 */
    String keypattern = "";
    
    /** ミラーファイル作成時の系列ID目次の場所 */
    UPath dstpath = new UPath();
    
    /** 書き出し先ファイル名のプレフィクス */
    String keybase = "";
    
    /** 系列ID順ファイル名の基準ディレクトリ */
    String referenceBase = null;
    
    /** 内容ファイル作成時の系列名の先頭に付加する文字列 */
    String titlebase = "";
    
    /** ミラーファイル作成時のファイル整形形式 */
    String format = "";
    
    /** 定型文字列置換え指示 */
    String replaces = "";
    
    /** ミラーファイル作成時に内容要素から制作者名をキーとして抽出し書名に付加する指示 */
    UPath maketitle;
    
    /** キーと値ペアの指定 */
    String value = "";
    
    /** 整形したキー名の表記 */
    String keyname = "";
    
    /** 各種PKI(電子証明書の取得と検証) */
    Set<File> pkiCACerts = new HashSet<>();
    /**
     * Each -pki-crl-url value is stored as a File; the set drops repeated values.
     */
    Set<File> pkiCRLURLs = new HashSet<>();
    /**
     * PKCS#12 file and its password come from -pkcs12 and -pass and stay null when those options
     * are absent.
     */
    String pkcs12file = null;
    String pkcs12pass = null;
    
    /** UTLFフォーマット標準化処理指示 */
    boolean normalize = false;
    
    /** 目次IDと最終更新日のサポート */
    UTLFId utlfid = null;
    /**
     * Filled by -lastmodified; stays null when the UTLFId constructor rejects the argument.
     */
    UTLFId lastmodified = null;
    
    /** ドキュメントリポジトリ・サポート */
    boolean useRepository = false;
    
    /** キャッシングの指示 */
    boolean useCache = false;
    
    /** ファイル名に URLエンコードを適用するかどうかの指定 */
    boolean useURLEncodeFileName = false;
    
    /** コレクションファイル作成指示 */
    boolean pile = false;
    
    /** ファイル上書き指示 */
    boolean overwrite = false;
    
    /** 内容から系列ID項目を除去する指示 */
    boolean removeKey = false;
    
    /** 独自オプションの設定内容辞書 */
    UDict operation = null;
    
    /** データベース共通設定の設定内容辞書 */
    UDict rdb_config = null;
    
    /** グラフ生成の設定内容辞書 */
    UDict graph_config = null;
    
    /** ワーカースレッドの上限設定 */
    int workers = THREADs;
    
    /** 不適切なcell()の無視を指示する */
    boolean ignore_novalue;

    /** 内容HTML表現の際のスタイルシートファイル名 */
    String styleSheet = null;
    
    /** grid処理の宛先先頭グループ名の指定 */
    String gridName = null;
    
    /** RMI verbose修飾子の指定 */
    boolean rmiVerbose = false;
    
    /** RMI SSL(TLS)接続の指定 */
    boolean rmiSSL = false;
    
    /** 登録(Regist)を阻害する指定 */
    boolean notregist = false;

    /** HTML出力の抑制 */
    boolean noHTML = false; 
    
    /** Stage */
    int stage;
    
    /** Pool Synchronizerのサイズ：デフォルト値：1024 */
    int poolSize = 1024;
    
    /** Pool Synchronizerの全件同期に携わるSynchronizerと実行するThreadの数 */
    int poolSynchronizers = 48;
    
    /** Pool GovernorのPID file保存ディレクトリ */
    String poolGovernDir;
    
    /**
     * POOL作成時にPOOLの同期を順番に一回だけおこなう
     * を指示する。
     */
    boolean poolOnceAround = false;
    
    /** ロード時のPreloaderの数 */
    int preloaders = 4;
    
    /** 処理対象項目名リスト */
    List<String> rargs = new ArrayList<>();
    
    /** ソート指定リスト */
    List<UTLFOperate.SortArg> sortargs = new ArrayList<>();
    
    /** 内容値操作リスト */
    List<UTLFOperate.Op> ops = new ArrayList<>();
    
    /** 内容値選択条件リスト */
    List<UTLFOperate.Condition> conditions = new ArrayList<>();
    
    /** GraphPlotter 設定データ */
    GraphPlotter.Config grapher;

    /**
     * isTrueCharacter accepts any text found in this string, and getTrueCharacter returns its
     * first character as the standard mark; FalseCharacters below works the same way.
     */
    private static final String TrueCharacters = "○◯〇";
    private static final String FalseCharacters = "╳×";
    
    /**
     * The "Repository" sub-dictionary of the -conf file; whether it is null picks the branch in
     * makeRepositoryClient.
     */
    UDict repository_dict;
    
    /**
     * Resolves fn against dir when dir is valid, otherwise relative to the working directory; for
     * example dir "out" and fn "a.utlf" give out/a.utlf. -dst-dir also sets dir when dir is still
     * null.
     */
    File makePathedFile(String fn) {
        if (TextUtility.textIsValid(dir))
            return new File(dir, fn);
        return new File(fn);
    }
    
    /**
     * Same rule as makePathedFile, but based on dstDir only.
     */
    File makePathedDestFile(String fn) {
        if (TextUtility.textIsValid(dstDir))
            return new File(dstDir,fn);
        return new File(fn);
    }
    
    /**
     * Returns the name unchanged unless -use-urlencode-file-name was toggled on.
     */
    String makeDestinationFN(String name) {
        String fn = name;
        if (useURLEncodeFileName)
            fn = TextUtility.textURLEncode(fn);
        return fn;
    }
    
    /**
     * Turns arguments into paths in one of two modes. With a node delimiter, each argument becomes
     * one path. Without one, arguments build up a single path until ";" closes it:
     * ["a","b",";","c"] gives a/b and c. A ";" that arrives when no path is open adds an empty
     * path.
     */
    List<UPath> parsePathList(List<String> args) {
        List<UPath> pathList = new ArrayList<>();
        UPath path = null;
        String delim = UTLFOperate.utlfOperation.getNodeDelimiter();
        if (delim != null) {
            for (String pn : args) {
                // String.split treats the delimiter as a regular expression, so characters such as
                // '.' or '|' have their regex meaning here.
                String[] pl = pn.split(delim);
                pathList.add(new UPath(pl));
            }
        } else {
            for (String kn : args) {
                if (path == null)
                    path = new UPath();
                if (";".equals(kn)) {
                    pathList.add(path);
                    path = null;
                    continue;
                }
                // Builds a new path from the one so far plus kn, so each ";" starts over from
                // null.
                path = new UPath(path, kn);  
            }
            if (path != null)
                pathList.add(path);
        }
        return pathList;
    }
    
    UPath parsePath(String path) {
        return UTLFOperate.utlfOperation.parsePath(path);
    }
    
    /**
     * Reads one path for the option at index i and returns the index of the last argument it used,
     * which the caller's loop then steps past. Without a delimiter it takes arguments up to ";"
     * and returns the index of that ";", or stops at the end of args: ["-sort","a","b",";","-x"]
     * with i=0 gives [a,b] and returns 3. With a delimiter it takes exactly one argument and
     * splits it.
     */
    int getPath(List<String> path, String[] args, int i) {
        String delim = UTLFOperate.utlfOperation.getNodeDelimiter();
        if (delim == null) {
            while (i + 1 < args.length) {
                i++;
                String arg = args[i];
                if (";".equals(arg)) return i;
                path.add(arg);
            }
        } else {
            // This branch reads args[i] after incrementing with no bounds check, so the caller
            // must make sure an argument follows index i.
            i++;
            for (String s : parsePath(args[i]))
                path.add(s);
        }
        return i;
    }
    
    /**
     * Returns null unless an -operation file was loaded and -no-rdb is off. If the operation file
     * defined a column list, both RDB/url (which defaults to rdbURL) and RDB/tablename must be
     * valid text. Otherwise the context is built from a "database" dictionary.
     */
    RdbContext makeRdbContext() throws UTLFException {
        RdbContext ctxt = null;
        if (operation != null && !noRdb) {
            List<OpColumn> columnList = UTLFOperate.utlfOperation.getColumnList();
            if (columnList != null) {
                String url = operation.getText(new UPath("RDB","url"), rdbURL);
                String tn = operation.getText(new UPath("RDB","tablename"), null);
                if (TextUtility.textIsValid(url)
                    && TextUtility.textIsValid(tn))
                    ctxt = new RdbContext(this, url, tn, columnList, rdbConnections, rdbTimeToPreserveIdlingConnection);
            } else {
                UDict db = getRdbConfigDict();
                if (db != null)
                    ctxt = new RdbContext(this, db, rdbConnections, rdbTimeToPreserveIdlingConnection);
            }
        }
        return ctxt;
    }
    
    /**
     * Looks in rdb_config first and then in the operation file, taking "database" only when it is
     * a dictionary; a value of any other type is skipped as if it were missing.
     */
    private UDict getRdbConfigDict() {
        if (rdb_config != null) {
            UObject db = rdb_config.getObject("database");
            if (db != null && db.isDict()) return db.asDict();
        }
        if (operation != null) {
            UObject db = operation.getObject("database");
            if (db != null && db.isDict()) return db.asDict();
        }
        return null;
    }
    
    private UDict getGraphConfigDict() {
        return graph_config;
    }
    
    /**
     * An option that needs a value but appears last does not match its branch and falls through to
     * the final startsWith("-") test; for example a trailing "-out" prints "no such option :
     * -out".
     */
    Config(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Tested first, so "--" arguments never match an option; one dash is removed and the
            // result joins the plain arguments, for example "--foo" becomes "-foo".
            if (args[i].startsWith("--"))
                rargs.add(args[i].substring(1));
            else if ("-quiet".equals(args[i]))
                quiet = !quiet;
            else if ("-new-database".equals(args[i]))
                newDatabase = !newDatabase;
            else if ("-rdb-url".equals(args[i]) && i+1 < args.length)
                rdbURL = args[++i];
            else if ("-rdb-connections".equals(args[i]) && i+1 < args.length)
                rdbConnections = TextUtility.textToInteger(args[++i]);
            else if ("-no-rdb".equals(args[i]))
                noRdb = !noRdb;
            else if ("-rdb-nomakeindex".equals(args[i]))
                rdbNoMakeIndex = !rdbNoMakeIndex;
            else if ("-utlfid".equals(args[i]) && i+1 < args.length) {
                // A malformed id is printed to stderr, utlfid stays null, and parsing goes on.
                try {
                    utlfid = new UTLFId(args[++i]);
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            else if ("-lastmodified".equals(args[i]) && i+1 < args.length) {
                try {
                    lastmodified = new UTLFId(args[++i]);
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            else if ("-out".equals(args[i]) && i+1 < args.length)
                dst = args[++i];
            else if ("-node-delimiter".equals(args[i]) && i+1 < args.length)
                UTLFOperate.utlfOperation.setNodeDelimiter(args[++i]);
            else if ("-title".equals(args[i]) && i+1 < args.length)
                title = args[++i];
            else if ("-scope".equals(args[i]) && i+1 < args.length)
                scope = args[++i];
            else if ("-in".equals(args[i]) && i+1 < args.length)
                src = args[++i];
            else if ("-dir".equals(args[i]) && i+1 < args.length)
                dir = args[++i];
            else if ("-topdir".equals(args[i]) && i+1 < args.length)
                topDir = args[++i];
            else if ("-dst-dir".equals(args[i]) && i+1 < args.length) {
                // Setting dir here only when it is null means an earlier -dir wins, and a later
                // -dir overwrites it anyway.
                dstDir = args[++i];
                if (dir == null) dir = args[i];
            } else if ("-create-file".equals(args[i]))
                createFile = !createFile;
            else if ("-cachedir".equals(args[i]) && i+1 < args.length)
                cacheDir = args[++i];
            else if ("-dictdir".equals(args[i]) && i+1 < args.length)
                dictDir = args[++i];
            else if ("-pki-ca-crt".equals(args[i]) && i+1 < args.length)
                pkiCACerts.add(new File(args[++i]));
            else if ("-pki-crl-url".equals(args[i]) && i+1 < args.length)
                pkiCRLURLs.add(new File(args[++i]));
            else if ("-pkcs12".equals(args[i]) && i+1 < args.length)
                pkcs12file = args[++i];
            else if ("-pass".equals(args[i]) && i+1 < args.length)
                pkcs12pass = args[++i];
            else if ("-workers".equals(args[i]) && i+1 < args.length)
                workers = TextUtility.textToInteger(args[++i]);
            else if ("-preloaders".equals(args[i]) && i+1 < args.length)
                preloaders = TextUtility.textToInteger(args[++i]);
            else if ("-registers".equals(args[i]) && i+1 < args.length) {
                // Legacy alias that sets the same field as -workers and prints a warning.
                workers = TextUtility.textToInteger(args[++i]);
                System.err.println("WARNING: -registers was replaced with -workers.");
            } else if ("-stage".equals(args[i]) && i+1 < args.length)
                stage = TextUtility.textToInteger(args[++i]);
            else if ("-pool-size".equals(args[i]) && i+1 < args.length)
                poolSize = TextUtility.textToInteger(args[++i]);
            else if ("-pool-synchronizers".equals(args[i]) && i+1 < args.length)
                poolSynchronizers = TextUtility.textToInteger(args[++i]);
            else if ("-pool-govern-dir".equals(args[i]) && i+1 < args.length)
                poolGovernDir = args[++i];
            else if ("-pool-once-around".equals(args[i]))
                poolOnceAround = !poolOnceAround;
            else if ("-operation".equals(args[i]) && i+1 < args.length) {
                // The operation file is parsed into the shared utlfOperation, which supplies the
                // column list that makeRdbContext checks. If it fails to load, operation stays
                // null and the database context is never built.
                try {
                    UTLF u = new UTLF(new File(args[++i]));
                    if (u != null) {
                        operation = u.getContentDict();
                        UTLFOperate.utlfOperation.parse(operation);
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            } else if ("-rdb-conf".equals(args[i]) && i+1 < args.length) {
                try {
                    UTLF u = new UTLF(new File(args[++i]));
                    if (u != null) {
                        rdb_config = u.getContentDict();
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            } else if ("-graph-conf".equals(args[i]) && i+1 < args.length) {
                // Without this file grapherStart reports an error, and the grapher stays null.
                try {
                    UTLF u = new UTLF(new File(args[++i]));
                    if (u != null) {
                        graph_config = u.getContentDict();
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            } else if ("-rdb-unique-key".equals(args[i]) && i+1 < args.length)
                rdbUniqueKeyList.add(args[++i]);
            else if ("-conf".equals(args[i]) && i+1 < args.length) {
                /* Config Object */
                try {
                    // Only the "Repository" dictionary of this file is kept; the rest of its
                    // content is discarded.
                    UTLF u = new UTLF(new File(args[++i]));
                    if (u != null) {
                        repository_dict = u.getContentDict().getDict(new UPath("Repository"));
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            } else if ("-stylesheet".equals(args[i]) && i+1 < args.length)
                styleSheet = args[++i];
            else if ("-key".equals(args[i]) && i+1 < args.length) {
                // key keeps the last -key given, while keyList keeps all of them in command-line
                // order.
                key = args[++i];
                keyList.add(args[i]);
            } else if ("-keypattern".equals(args[i]) && i+1 < args.length)
                keypattern = args[++i];
            else if ("-dstpath".equals(args[i]) && i+1 < args.length) {
                ArrayList<String> p;
                // getPath returns the last index it used, so the loop's i++ continues at the next
                // option.
                i = getPath(p = new ArrayList<>(), args, i);
                dstpath = new UPath(p);
            } else if ("-keybase".equals(args[i]) && i+1 < args.length)
                keybase = args[++i];
            else if ("-referencebase".equals(args[i]) && i+1 < args.length)
                referenceBase = args[++i];
            else if ("-titlebase".equals(args[i]) && i+1 < args.length)
                titlebase = args[++i];
            else if ("-format".equals(args[i]) && i+1 < args.length)
                format = args[++i];
            else if ("-replaces".equals(args[i]) && i+1 < args.length)
                replaces = args[++i];
            else if ("-maketitle".equals(args[i]) && i+1 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                maketitle = new UPath(p);
            } else if ("-value".equals(args[i]) && i+1 < args.length)
                value = args[++i];
            else if ("-keyname".equals(args[i]) && i+1 < args.length)
                keyname = args[++i];
            else if ("-delete".equals(args[i]) && i+1 < args.length) {
                // Gathers keys until ";" or the end of args; the set merges duplicates, and an
                // immediate ";" leaves it empty so that no op is added.
                Set<String> keys = new HashSet<>();
                while (i + 1 < args.length) {
                    String arg = args[++i];
                    if (arg.equals(";")) break;
                    keys.add(arg);
                }
                if (keys.size() > 0 ) {
                    ops.add(new UTLFOperate.DeleteKey(keys));
                }
            } else if ("-extract".equals(args[i]) && i+1 < args.length) {
                // Same collection rule as -delete, but it builds an ExtractKey op.
                Set<String> keys = new HashSet<>();
                while (i + 1 < args.length) {
                    String arg = args[++i];
                    if (arg.equals(";")) break;
                    keys.add(arg);
                }
                if (keys.size() > 0 ) {
                    ops.add(new UTLFOperate.ExtractKey(keys));
                }
            } else if ("-sort".equals(args[i]) && i+1 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath path = new UPath(p);
                // The false flag is the only difference from -sort-by-pronounce, which passes
                // true.
                sortargs.add(new UTLFOperate.SortArg(path, false));
            } else if ("-sort-by-pronounce".equals(args[i]) && i+1 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath path = new UPath(p);
                sortargs.add(new UTLFOperate.SortArg(path, true));
            } else if ("-conversion".equals(args[i]) && i+2 < args.length) {
                // Expects a path, then a conversion file name, then keys up to ";". Any exception,
                // including running out of arguments, is printed and no op is added.
                try {
                    ArrayList<String> p;
                    i = getPath(p = new ArrayList<>(), args, i);
                    UPath dstpath = new UPath(p);
                    String fn = args[++i];
                    List<String> keys = new ArrayList<>();
                    while (i + 1 < args.length) {
                        String arg = args[++i];
                        if (arg.equals(";")) break;
                        keys.add(arg);
                    }
                    // The file is read only after the key list has been used, so a file that fails
                    // to load still leaves i past the keys.
                    UTLF u = new UTLF(new File(fn));
                    if (u != null && keys.size() > 0) {
                        ops.add(new UTLFOperate.ValueConversion(dstpath, u, keys));
                    }
                } catch (Exception ex) {
                    System.err.println(ex);
                }
            } else if ("-put".equals(args[i]) && i+2 < args.length) {
                try {
                    ArrayList<String> p;
                    i = getPath(p = new ArrayList<>(), args, i);
                    UPath dstpath = new UPath(p);
                    // This local variable hides the value field, so -put never changes the field;
                    // likewise op below hides the op field.
                    String value = args[++i];
                    // The value goes into the shared utlfOperation rather than the ops list.
                    UTLFOperate.utlfOperation.addPutObject(dstpath, new UString(value));
                } catch (Exception ex) {
                    System.err.println(ex);
                }
            } else if ("-condition-value".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath path = new UPath(p);
                // After the path is read, fewer than two remaining arguments drop the condition;
                // continue still runs the loop's i++.
                if (i + 2 >= args.length) continue;
                String op = args[++i];
                String value = args[++i];
                // Passes true just as -condition-value-default-true does, so these two options
                // build identical conditions.
                conditions.add(new UTLFOperate.Condition(path, op, value, true));
            } else if ("-condition-value-default-true".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath path = new UPath(p);
                if (i + 2 >= args.length) continue;
                String op = args[++i];
                String value = args[++i];
                conditions.add(new UTLFOperate.Condition(path, op, value, true));
            } else if ("-condition-value-default-false".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath path = new UPath(p);
                if (i + 2 >= args.length) continue;
                String op = args[++i];
                String value = args[++i];
                // Only this variant passes false as the final argument.
                conditions.add(new UTLFOperate.Condition(path, op, value, false));
            } else if ("-move".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath srcpath = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath dstpath = new UPath(p);
                // An empty destination path, as when ";" directly follows the source in
                // non-delimiter mode, drops the Move.
                if (dstpath.size() > 0) {
                    ops.add(new UTLFOperate.Move(srcpath, dstpath));
                }
            } else if ("-name-magic".equals(args[i]) && i+3 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath en = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath ja = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath pr = new UPath(p);
                // The op is added only when the third path is non-empty; the first two may be
                // empty.
                if (pr.size() > 0) {
                    ops.add(new UTLFOperate.NameMagic(en,ja,pr));
                }
            } else if ("-duplicate".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath srcpath = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath dstpath = new UPath(p);
                if (dstpath.size() > 0) {
                    ops.add(new UTLFOperate.Duplicate(srcpath, dstpath));
                }
            } else if ("-if-eq-remove".equals(args[i]) && i+2 < args.length) {
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath srcpath = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath dstpath = new UPath(p);
                // Unlike -move and -duplicate, this op is added even when either path is empty.
                ops.add(new UTLFOperate.IfEQRemove(srcpath, dstpath));
            } else if ("-check-eq".equals(args[i]) && i+2 < args.length) {
                // Both arguments are taken as plain keys, not paths, so the node delimiter is not
                // applied.
                String k1 = args[++i];
                String k2 = args[++i];
                ops.add(new UTLFOperate.CheckEQ(k1, k2));
            } else if ("-cast".equals(args[i]) && i+2 < args.length) {
                // The type name comes before the path here, unlike the path-first options above.
                String t = args[++i];
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath srckey = new UPath(p);
                // Passing the same path as source and destination casts in place; -cast-and-move
                // reads a separate destination path.
                ops.add(new UTLFOperate.ValueCast(t, srckey, srckey));
            } else if ("-cast-and-move".equals(args[i]) && i+3 < args.length) {
                String t = args[++i];
                ArrayList<String> p;
                i = getPath(p = new ArrayList<>(), args, i);
                UPath srckey = new UPath(p);
                i = getPath(p = new ArrayList<>(), args, i);
                UPath dstkey = new UPath(p);
                ops.add(new UTLFOperate.ValueCast(t, srckey, dstkey));
            } else if ("-rename".equals(args[i]) && i+2 < args.length) {
                String o = args[++i];
                String n = args[++i];
                ops.add(new UTLFOperate.RenameKey(o, n));
            } else if ("-text-normalize".equals(args[i])) {
                ops.add(new UTLFOperate.Op(UTLFOperate.OpCode.OP_TEXT_NORMALIZE));
            } else if ("-key-normalize".equals(args[i])) {
                // Flips the shared flag, so giving the option twice turns it back off.
                UTLFOperate.utlfOperation.setNormalizeWithKey(!UTLFOperate.utlfOperation.getNormalizeWithKey());
            } else if ("-text-oneword".equals(args[i])) {
                UTLFOperate.utlfOperation.setTextOneWord(!UTLFOperate.utlfOperation.getTextOneWord());
            } else if ("-normalize".equals(args[i]))
                normalize = !normalize;
            else if ("-pile".equals(args[i]))
                pile = !pile;
            else if ("-overwrite".equals(args[i]))
                overwrite = !overwrite;
            else if ("-use-repository".equals(args[i]))
                useRepository = !useRepository;
            else if ("-use-cache".equals(args[i]))
                useCache = !useCache;
            else if ("-use-urlencode-file-name".equals(args[i]))
                useURLEncodeFileName = !useURLEncodeFileName;
            else if ("-remove-key".equals(args[i]))
                removeKey = !removeKey;
            else if ((args[i].equals("-utlfgrid") || args[i].equals("-grid"))
                    && i + 1 < args.length)
                gridName = args[++i];
            else if (args[i].equals("-no-utlfgrid") || args[i].equals("-no-grid"))
                gridName = null;
            else if (args[i].equals("-rmi-verbose"))
                rmiVerbose = true;
            else if (args[i].equals("-rmi-ssl"))
                rmiSSL = true;
            else if (args[i].equals("-not-regist"))
                notregist = true;
            else if (args[i].equals("-no-xls")) {
                // ignore this option
            }
            else if (args[i].equals("-no-html"))
                noHTML = true;
            else if (args[i].equals("-ignore-novalue"))
                ignore_novalue = true;
            else if (args[i].startsWith("-"))
                System.err.println("no such option : "+args[i]);
            else
                rargs.add(args[i]);
        }
        
        // The first plain argument, in command-line order, becomes op; with no plain argument
        // rargs is empty and remove(0) throws IndexOutOfBoundsException.
        op = rargs.remove(0);
        
        // Runs after every option has been read, so the last -workers or -registers decides the
        // pool size.
        setWorkers(workers);
    }

/**
 * Null, empty or "-" means standard output encoded as UTF-8; a real file name is echoed to stderr
 * before the file is opened.
 */
Writer createWriter(String fn) throws UnsupportedEncodingException, FileNotFoundException {
        if (TextUtility.textIsValid(fn) && !"-".equals(fn)) {
            System.err.println("\tOUT: "+fn);
            return IOUtility.openWriter(new File(fn));
        } else
            return new OutputStreamWriter(System.out, "UTF-8");
    }
    
    /**
     * Mirrors createWriter: "-" or no name reads standard input as UTF-8, and a file name is
     * logged before opening.
     */
    Reader createReader(String fn) throws UnsupportedEncodingException, FileNotFoundException {
        if (TextUtility.textIsValid(fn) && !"-".equals(fn)) {
            System.err.println("\tIN: "+fn);
            return IOUtility.openReader(new File(fn));
        } else
            return new InputStreamReader(System.in, "UTF-8");
    }
    
    /**
     * Unlike the String overload, there is no "-" handling or logging here.
     */
    Writer createWriter(File file) throws FileNotFoundException {
        return IOUtility.openWriter(file);
    }

    Reader createReader(File file) throws FileNotFoundException {
        return IOUtility.openReader(file);
    }

    /**
     * Uses rdbURL directly and ignores the operation and rdb_config dictionaries that
     * makeRdbContext reads.
     */
    RdbContext createRdbContext() {
        return new RdbContext(this, rdbURL, rdbConnections, rdbTimeToPreserveIdlingConnection);
    }
    
    /** grapher初期化 */
    void grapherStart() {
        // With no -graph-conf file this only reports the error, so grapher stays null.
        if (graph_config == null) {
            System.err.println("ERROR: GraphPlotter configuration file must be specified.");
        } else {
            grapher = new GraphPlotter.Config(graph_config);
            grapher.target = -1;
            grapher.initialize();
        }
    }
    
    /** grapher後始末 */
    void grapherTerminate() {
        // Can be called more than once, or without grapherStart; grapher is always null
        // afterwards.
        if (grapher != null) grapher.terminate();
        grapher = null;
    }

    /**
     * Null or empty input gives false. Because indexOf searches the whole string, a run of
     * adjacent characters from the set also counts as true.
     */
    static boolean isTrueCharacter(String c) {
        return TextUtility.textIsValid(c) && (Config.TrueCharacters.indexOf(c) >= 0);
    }

    static boolean isFalseCharacter(String c) {
        return TextUtility.textIsValid(c) && (Config.FalseCharacters.indexOf(c) >= 0);
    }

    /**
     * Returns the first character of the set as the standard mark for writing a true value.
     */
    static String getTrueCharacter() {
        return Config.TrueCharacters.substring(0, 1);
    }

    static String getFalseCharacter() {
        return Config.FalseCharacters.substring(0, 1);
    }

    /**
     * With a -conf repository dictionary the client is built from it, and a UTLFException yields
     * null. Otherwise a client is built from fixed arguments plus the -rmi-ssl setting.
     */
    UTLFRepositoryClient makeRepositoryClient() {
        if (repository_dict != null) {
            try {
                return Logistics.createRepositoryClient(repository_dict, rmiSSL);
            } catch (UTLFException ex) {
                System.err.println(ex);
                return null;
            }
        } else
            return Logistics.createRepositoryClient(true, rmiSSL);
    }
    
    /**
     * A null client from makeRepositoryClient is passed straight into the resolver.
     */
    UTLFResolver makeRepositoryResolver(int opt) {
        return new UTLFRepositoryResolver(makeRepositoryClient(), opt);
    }
    
    UTLFResolver makeRepositoryResolver() {
        return makeRepositoryResolver(0);
    }

    /**
     * Wraps a repository resolver built from this object's settings in a local resolver made from
     * the config argument.
     */
    UTLFResolverImpl makeUTLFResolverLR(Config config, int opt) {
        return LRep.makeLocalResolver(config, makeRepositoryResolver(opt));
    }
    
    /**
     * Holds the cluster from openRDBCluster until closeRDBCluster clears it.
     */
    PgRDB.Cluster<RDB> _rdb_cluster = null;

    /**
     * Returns null and prints a message when no -rdb-url was given. Otherwise it creates a cluster
     * with the connection limit and idle-reuse time, starts it, and stores it in _rdb_cluster.
     */
    PgRDB.Cluster<RDB> openRDBCluster() {
        if (rdbURL == null) {
            System.err.println("Config.openRDBCluster: rdbURL is not defined!");
            return null;
        }
        _rdb_cluster = RDB.createCluster(
            RDB::new,
            rdbURL,
            rdbConnections,
            rdbTimeToPreserveIdlingConnection
        );
        _rdb_cluster.start();
        return _rdb_cluster;
    }
    
    /**
     * Does nothing when no cluster is open, and always leaves the field null.
     */
    void closeRDBCluster() {
        if (_rdb_cluster != null)
            _rdb_cluster.terminate();
        _rdb_cluster = null;
    }
    
    /**
     * Returns null before openRDBCluster and after closeRDBCluster.
     */
    PgRDB.Cluster<RDB> getRDBCluster() {
        return _rdb_cluster;
    }

}
