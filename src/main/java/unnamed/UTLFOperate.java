/*
 * Runs one command-line command, chosen by Config from the arguments, over UTLF documents:
 * reading, rewriting, selecting, counting, slicing into per-key files, registering with a
 * repository, or inserting into a relational database. Most commands read a UTLF, walk the objects
 * under the null key of its content dictionary, optionally rewrite each dictionary, then write a
 * new UTLF whose header comes from opConfig. Every operation reads the static opConfig and
 * utlfOperation, so main must build them (and hand opConfig to RepIO and LRep) before dispatching.
 * Parallel work goes through opConfig.startWorker and is joined by opConfig.waitForWorkers.
 * File-producing commands go through a UPool that is asked to demand files ahead of use, then
 * saves them and is terminated.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.Base64;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.GnuPlot;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.media.grid.MediaMachineImpl;
import jp.ac.tokushima_u.db.rmi.RMI;
import jp.ac.tokushima_u.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UFalse;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.content.UTrue;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbFile;

import static jp.ac.tokushima_u.db.common.ChronoUtility.nowAsUTCDateTime;
import static jp.ac.tokushima_u.db.common.IOUtility.fileToBuffer;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsPronounce;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.db.common.TextUtility.textPronounceCompare;
import static jp.ac.tokushima_u.db.common.TextUtility.textURLEncode;
import static jp.ac.tokushima_u.db.common.XMLUtility.xmlCreateBuilder;
import static jp.ac.tokushima_u.db.common.XMLUtility.xmlCreateTransformer;

public class UTLFOperate {
  
  /**
   * Distribution locations; the Codebase value is passed by setupGrid to the remote machine spec
   * as the implementation codebase.
   */
  static final String UTLFOperate_dist_DIR = "https://cms.example/dist/EDB/Java/UTLFOperate";
  static final String UTLFOperate_dist_URL = UTLFOperate_dist_DIR + "/UTLFOperate.jar";
  static final String UTLFOperate_dist_VER = UTLFOperate_dist_DIR + "/UTLFOperate.version";
  static final String UTLFOperate_dist_Codebase = UTLFOperate_dist_DIR + "/UTLFOperate.jar"; 
  /**
   * Printed by the -version option in main, which then exits with status 0.
   */
  static final double UTLFOperate_VERSION = 1.0;
  
  /**
   * Prints the usage lines to standard error and exits with status 0, so a missing or unknown
   * command does not give a failing exit code.
   */
  private static void usage_and_exit() {
    final String[] usages = {
      "Usage: UTLFOperate [-version]",
      "Usage: UTLFOperate <command> <args>|<options>",
      "More details is shown in",
      "\thttp://cms.example/dist/EDB/Java/UTLFOperate/usage.html"
    };
    for(String s: usages)
      System.err.println(s);
    System.exit(0);
  }
  
  /** 操作コード */
  enum OpCode {
    /** 外部リストを参照して変換 */
    OP_CONVERSION,
    /** 値の型変換を行う */
    OP_CAST,
    /** キーの名前を変更する */
    OP_RENAME,
    /** 指定のキーだけ抜き出す */
    OP_EXTRACT,
    /** 指定のキーを削除する */
    OP_DELETE,
    /** テキストの正規化 */
    OP_TEXT_NORMALIZE,
    /** キーを移動する */
    OP_MOVE,
    /** 二つの要素が比較してマッチする場合のみ削除 */
    OP_IFEQREMOVE,
    /** 二つの要素が比較してアンマッチの場合のみ警告 */
    OP_CHECKEQ,
    /** キーを複製する */
    OP_DUPLICATE,
    /** 読みが無い場合に日本語名から読みを補う */
    OP_NAME_MAGIC
  }
  
  /**
   * リストの先頭要素を除いた残りのリストを返す
   * @param strs リスト
   * @return strsの先頭要素を除いたリスト
   */
  private static List<String> stringListCdr(List<String> strs) {
    // Copies before removing so the caller's list is never changed; remove(0) throws on an empty
    // list, so callers must pass at least one element. Example: [a, b, c] gives [b, c] and the
    // argument still holds [a, b, c].
    strs = new ArrayList<String>(strs);
    strs.remove(0);
    return strs;
  }
  
  /**
   * リストの先頭要素を除いた残りのリストを返す
   * @param strs リスト
   * @return strsの先頭要素を除いたリスト
   */
  private static List<UPath> pathListCdr(List<UPath> strs) {
    // Same copy-then-drop-head as stringListCdr, for paths; opClassify uses it to peel off one
    // classification level per recursion.
    strs = new ArrayList<UPath>(strs);
    strs.remove(0);
    return strs;
  }
  
  /**
   * 値変換操作を行う
   * @param dict 辞書
   * @param dstpath 書き込み先
   * @param srckey 変換元の辞書キー
   * @param lut 変換テーブル
   */
  private static void operate_conversion(UDict dict, UPath dstpath, String srckey, UDict lut) {
    // Only String values are looked up: the text is a key into the lookup table. On a miss a
    // message is printed and the dictionary is left as it was. Example: srckey "dept" holding "A"
    // with lut {A: "Alpha"} puts "Alpha" at dstpath and drops "dept".
    UObject o = dict.getObject(srckey);
    if(o==null || !o.isString())
      return;
    String s = ((UString)o).getText();
    UObject value = lut.getObject(s);
    if(value==null) {
      System.err.println("conversion: not found : "+srckey+" : "+s);
    } else {
      // The source is removed before the value is put, so when dstpath names the same key the
      // converted value replaces the original instead of being lost.
      dict.removeNodeObject(srckey);
      dict.putNodeObject(dstpath, value);
    }
  }
  
  /**
   * 値変換操作を行う(複数キー版)
   * @param dict 辞書
   * @param dstpath 書き込み先
   * @param srckeys 変換元の辞書キー(複数)
   * @param lut 変換テーブル
   */
  private static void operate_conversion(UDict dict, UPath dstpath, List<String> srckeys, UDict lut) {
    // Each key but the last selects a nested table, and the last key does the final lookup.
    // Example: srckeys [faculty, dept], dict faculty="F", dept="D", lut {F: {D: "X"}} recurses
    // with [dept] and table {D: "X"}, so "X" lands at dstpath. The list must not be empty.
    if(srckeys.size()==1) {
      operate_conversion(dict, dstpath, srckeys.get(0), lut);
    } else {
      String srckey = srckeys.get(0);
      UObject o = dict.getObject(srckey);
      if(o==null) {
        System.err.println("conversion: not found (1) : "+srckey+" -> "+dstpath.getString("/"));
      } else if(o.isString()) {
        String s = ((UString)o).getText();
        UObject nlut = lut.getObject(s);
        if(nlut==null || !nlut.isDict())
          System.err.println("conversion: LUT not found : "+srckey+"=="+s);
        else
          operate_conversion(dict, dstpath, stringListCdr(srckeys), nlut.asDict());
      }
    }
  }
  
  /**
   * 文字列のキャスト（ゼロ埋め文字列）
   * @param o オブジェクト
   * @param x 出力する桁数
   * @return キャスト後のオブジェクト
   */
  private static UObject castString0x(UObject o, int x) {
    // Pads with zeros on the left to exactly x characters by prefixing ten zeros and keeping the
    // last x characters; text already x or longer is kept as is. Example: "42" with x=4 gives
    // "000000000042", and the last four characters give "0042". Empty or invalid text returns
    // null, which makes the caller keep the source value.
    String s = o.getText();
    if(textIsValid(s)) { 
      if(s.length()<x) {
          s = "0000000000"+s;
          return new UString(s.substring(s.length()-x));
      } else {
          return new UString(s);
      }
    } else {
      return null;
    }
  }
  
  /**
   * キャストされた値の生成
   * @param type キャストの種類
   * @param o オブジェクト
   * @return キャスト後のオブジェクト
   */
  private static UObject makeCastedObject(String type, UObject o) throws UTLFException {
    // Chooses the conversion by comparing the type name against each known name in turn. A null
    // return tells the OP_CAST caller to leave the source untouched, UNull replaces the value with
    // null, and an unknown type name prints a message and returns the object itself.
    if ("integer".equals(type)) {
      return new UInteger(o.getText().trim());
    }
    // Commas are removed before parsing, so "1,234" becomes 1234; empty text gives UNull instead
    // of failing.
    if ("cinteger".equals(type)) {
      String s = o.getText().trim();
      if(!textIsValid(s)) {
        return new UNull();
      } else {
        return new UInteger(s.replaceAll(",", ""));
      }
    }
    // Converts a years.months text to a total month count as years*12 plus the fraction digits.
    // Example: "3.06" splits into "3" and "06", giving 36+6=42; "5" with no dot gives 60. More
    // than one dot, or empty text, prints a message and returns null.
    if ("integerYY.MM".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        System.err.println("makeCastedObject: not YY.MM is null string : "+s);
        return null;
      }
      String [] ss = s.split("\\.");
      if(ss.length==2) {
        if(ss[1].length() == 1) {
        return new UInteger(TextUtility.textToInteger(ss[0])*12+
                    TextUtility.textToInteger(ss[1]+"0"));
        } else {
        return new UInteger(TextUtility.textToInteger(ss[0])*12+
                    TextUtility.textToInteger(ss[1]));
        }
      } else if(ss.length==1) {
        return new UInteger(TextUtility.textToInteger(ss[0])*12);
      } else {
        System.err.println("makeCastedObject: not YY.MM is invalid string : "+s);
        return null;
      }
    }
    // The stringNN types zero-pad to NN characters through castString0x, from 2 up to 8.
    if( "string02".equals(type) ) {
      return castString0x(o, 2);  
    }
    if( "string03".equals(type) ) {
      return castString0x(o, 3);  
    }
    if( "string04".equals(type) ) {
      return castString0x(o, 4);  
    }
    if( "string05".equals(type) ) {
      return castString0x(o, 5);  
    }
    if( "string06".equals(type) ) {
      return castString0x(o, 6);  
    }
    if( "string07".equals(type) ) {
      return castString0x(o, 7);  
    }
    if( "string08".equals(type) ) {
      return castString0x(o, 8);  
    }
    if ("real".equals(type)) {
      return o.castReal();
    }
    // Commas and surrounding spaces are stripped before parsing, then the value is divided by
    // 1000. Example: "12,500" gives 12500 and then 12.5.
    if ("real/1000".equals(type)) {
      String s = o.getText();
        if(!textIsValid(s)) {
          return new UNull();
        }
        UReal r = new UReal(s.replaceAll(",","").trim());
        return new UReal(r.getReal() / 1000);
    }
    if ("creal".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        return new UNull();
      } else {
        return new UReal(s.replaceAll(",","").trim());
      }
    }
    if ("dateYMD".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        return new UNull();
      }
      UDate d = new UDate();
      d.setDateYMD(s);
      return d;
    }
    // Splits on dots; any missing part is passed as "0", so a text with only year and month gives
    // day 0.
    if ("dateY.M.D".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        return new UNull();
      }
      String[] sa = s.split("\\.");
      UDate d = new UDate();
      d.setDateYMD(TextUtility.textToInteger(sa.length >= 1 ? sa[0] : "0"),
  		       TextUtility.textToInteger(sa.length >= 2 ? sa[1] : "0"),
                     TextUtility.textToInteger(sa.length >= 3 ? sa[2] : "0"));
      return d;
    }
    // Reads fixed positions: characters 0-4 are the year, 4-6 the month and 6-8 the day. A shorter
    // text gives 0 for every part it does not reach.
    if ("dateYYYYMMDD".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        return new UNull();
      }
      UDate d = new UDate();
      d.setDateYMD(TextUtility.textToInteger(s.length() >= 4 ? s.substring(0,4) : "0"),
  		       TextUtility.textToInteger(s.length() >= 6 ? s.substring(4,6) : "0"),
                     TextUtility.textToInteger(s.length() >= 8 ? s.substring(6,8) : "0"));
      return d;
    }
    // Same fixed-position scheme extended to hours, minutes and seconds at positions 8-10, 10-12
    // and 12-14; missing parts become 0.
    if ("dateYYYYMMDDhhmmss".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
        return new UNull();
      }
      UDate d = new UDate();
      d.setDateYMDhms(TextUtility.textToInteger(s.length() >= 4 ? s.substring(0,4) : "0"),
  		       TextUtility.textToInteger(s.length() >= 6 ? s.substring(4,6) : "0"),
                     TextUtility.textToInteger(s.length() >= 8 ? s.substring(6,8) : "0"),
                     TextUtility.textToInteger(s.length() >= 10 ? s.substring(8,10) : "0"),
                     TextUtility.textToInteger(s.length() >= 12 ? s.substring(10,12) : "0"),
                     TextUtility.textToInteger(s.length() >= 14 ? s.substring(12,14) : "0")
      );
      return d;
    }
    // Rewrites the space to T and every slash to a hyphen before handing the text to the UDate
    // constructor, so "Y/M/D h:m:s" reaches it as "Y-M-DTh:m:s".
    if ("dateYYYY/MM/DD_hh:mm:ss".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
	    return new UNull();
      }
      return new UDate(s.replace(" ","T").replaceAll("/","-"));
    }      
    if ("dateMDY".equals(type)) {
      String s = o.getText();
      if(!textIsValid(s)) {
  	    return new UNull();
	  }
  	  UDate d = new UDate();
	  d.setDateMDY(s);
	  return d;
    }      
    if ("dateDMY".equals(type)) {
	  String s = o.getText();
	  if(!textIsValid(s)) {
	    return new UNull();
	  }
	  UDate d = new UDate();
	  d.setDateDMY(s);
	  return d;
    }      
    // Only the exact texts "0" and "1" are accepted; anything else, including " 1" or "true",
    // prints a message and yields UNull.
    if ("boolean01".equals(type)) {
	  String s = o.getText();
	  if ("0".equals(s)) {
	    return new UFalse();
	  }
	  if ("1".equals(s)) {
	    return new UTrue();
      }
      System.err.println("makeCastedObject: not boolean value : " + s);        
      return new UNull();
    }      
    if ("boolean".equals(type)) {
	  String s = o.getText();
	  if ("false".equals(s)) {
	    return new UFalse();
	  }
	  if ("true".equals(s)) {
	    return new UTrue();
	  }
      System.err.println("makeCastedObject: not boolean value : "+s);        
	  return new UNull();
    }
    // An all-digit text of 6 or 7 characters is left-padded to 8. Example: "123456" gives
    // "00000000123456", and dropping its first six characters leaves "00123456". Other lengths
    // pass through unpadded.
    if("PID".equals(type)) {
      String s = o.getText();
      if(textIsValid(s) &&
         TextUtility.textIsInteger(s) &&
         6<=s.length() && s.length()<8) {
        s = ("00000000"+s).substring(s.length());
      }
      UReference d = new UReference(LRep.createPID(s));
	    return d;
    }      
    if("BID".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createBID(s));
	    return d;
    }      
    if("SID".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createSID(s));
	    return d;
    }      
    if("ERAD".equals(type)) {
      String s = o.getText();
      UReference d = new UReference(LRep.createERAD(s));
      return d;
    }
    // Builds the key reference from opConfig.keybase, so this cast depends on opConfig having been
    // set up by main.
    if("KEY".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createKeyID(opConfig.keybase, s));
	    return d;
    }      
    // Uses the same 6-or-7-digit padding to eight characters as the PID cast.
    if("StaffID".equals(type)) {
	    String s = o.getText();
      if(textIsValid(s) &&
         TextUtility.textIsInteger(s) &&
         6<=s.length() && s.length()<8) {
        s = ("00000000"+s).substring(s.length());
      }
      UReference d = new UReference(LRep.createStaffID(s));
	    return d;
    }      
    if("SubjectID".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createSubjectID(s));
	    return d;
    }      
    if("TimetableID".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createTimetableID(s));
	    return d;
    }
    if("LectureID".equals(type)) {
      String s = o.getText();
      UReference d = new UReference(LRep.createLectureID(s));
      return d;
    }
    if("ISSN".equals(type)) {
      String s = o.getText();
      UReference d = new UReference(LRep.createISSN(s));
      return d;
    }
    if("JCR".equals(type)) {
	    String s = o.getText();
      UReference d = new UReference(LRep.createJCRJournal(s));
	    return d;
    }      
    // Decodes Base64 as UTF-8 and runs the shared text conversion on any non-empty result. An
    // encoding failure prints the exception and returns null, which keeps the original value.
    if("Base64Decode".equals(type)) {
      String s = o.getText();
      try {
        String ss = new String(Base64.decode(s),"UTF-8");
        if(textIsValid(ss))
          ss = utlfOperation.opTextConversion(ss);
        return new UString(ss);
      } catch (UnsupportedEncodingException ex) {
        System.err.println(ex);
      }        
      return null;
    }
    // Hashes the decoded bytes with SHA-1 and stores "{SHA}" followed by the Base64 of the digest.
    if("Base64toSHAPassword".equals(type)) {
      String s = o.getText();
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(Base64.decode(s));
        UString d = new UString("{SHA}"+Base64.encode(md.digest()));
        return d;
      } catch (NoSuchAlgorithmException ex) {
        System.err.println(ex);
        return null;
      }        
    }
    if("SHAPassword".equals(type)) {
      String s = o.getText();
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes() without a charset uses the platform default encoding, so the digest of
        // non-ASCII text depends on the platform.
        md.update(s.getBytes());
        UString d = new UString("{SHA}"+Base64.encode(md.digest()));
        return d;
      } catch (NoSuchAlgorithmException ex) {
        System.err.println(ex);
        return null;
      }        
    }
      
    // An unknown type keeps the original object, so the OP_CAST caller still moves it to dstpath.
    System.err.println("makeCastedObject: no such type : "+type);
    return o;
  }
  
  /**
   * 辞書に対する書き換えを行う
   * @param dict 辞書
   * @return 加工後辞書
   */
  private static UDict operateDict(UDict dict) {
    // Collects the messages of the script run in a buffer and writes them to standard error in one
    // print call. A UTLFException is printed, and the dictionary object is returned either way.
    try {
      StringWriter errsw = new StringWriter();
      PrintWriter err = new PrintWriter(errsw);
      utlfOperation.doOperate(dict, err);
      err.close();
      System.err.print(errsw.getBuffer());
    } catch (UTLFException ex) {
      System.err.println(ex);
    }
    return dict;
  }
  
  /**
   * 配列中の辞書に対する書き換えを行う
   * @param array 配列
   * @return 加工後配列
   */
  private static UArray operate(UArray array) {
    // Builds a new array: dictionary elements are rewritten through operate(UDict), which returns
    // the same dictionary it changed, and every other element is copied across unchanged.
    UArray ua = new UArray();
    for(UObject o: array)
      if(o.isDict())
        ua.addObject(operate(o.asDict()));
      else
        ua.addObject(o);
    return ua;
  }
  
  /**
   * 辞書に対する書き換えを行う
   * @param dict 辞書
   * @return 加工後辞書
   */
  private static UDict operate(UDict dict) {
    
    // When a UOperation script is configured it replaces the whole Op list, and the put-objects
    // step at the end is not reached from here.
    if(opConfig.operation!=null)
      return operateDict(dict);
    
    // Ops run in their configured order and each one sees the changes made by the ones before it,
    // so a rename followed by a cast must name the new key in the cast.
    for(Op op: opConfig.ops) {
      switch(op.code) {
      case OP_EXTRACT: {
        ExtractKey ek = (ExtractKey)op;
        opExtract(dict, ek.keys);
      } break;
      case OP_DELETE: {
        DeleteKey dk = (DeleteKey)op;
        opDelete(dict, dk.keys);
      } break;
      // The value is taken from srcpath, cast, and re-added at dstpath. A missing source, a cast
      // exception or a null result leaves the dictionary unchanged.
      case OP_CAST: {
        ValueCast vc = (ValueCast)op;
        UObject o = dict.getObject(vc.srcpath);
        if(o!=null) {
          UObject no = null;
          try {
            no = makeCastedObject(vc.type, o);
          } catch (UTLFException ex) {
            System.err.println(ex);
          }
          if(no!=null) {
            dict.removeNodeObject(vc.srcpath);
            dict.addNodeObject(vc.dstpath, no);
          }
        }
      }       break;
      case OP_RENAME: {
        RenameKey rk = (RenameKey)op;
        UObject o = dict.getObject(rk.oldkey);
        if(o!=null) {
          dict.removeNodeObject(rk.oldkey);
          dict.addNodeObject(rk.newkey, o);
        }
      }       break;
      // Only the last source key is checked here; missing earlier keys are reported from inside
      // operate_conversion.
      case OP_CONVERSION: {
        ValueConversion vc = (ValueConversion)op;
        String srckey = vc.srckeys.get(vc.srckeys.size()-1);
        if(dict.getObject(srckey)!=null)
          operate_conversion(dict, vc.dstpath, vc.srckeys, vc.lut);
      }       break;
      case OP_MOVE: {
        Move mv = (Move)op;
        UObject uo = dict.getObject(mv.srcpath);
        if(uo != null) {
          dict.removeNodeObject(mv.srcpath);
          dict.addNodeObject(mv.dstpath, uo);
        }
      }       break;
      // Unlike OP_MOVE the source is kept, and the same object instance is added at dstpath
      // without a duplicate() call.
      case OP_DUPLICATE: {
        Duplicate dup = (Duplicate)op;
        UObject uo = dict.getObject(dup.srcpath);
        if(uo != null) {
          dict.addNodeObject(dup.dstpath, uo);
        }
      }       break;
      case OP_TEXT_NORMALIZE: {
        utlfOperation.opNormalizeText(dict);
      }       break;
      // Both values must be strings; when their texts are equal key1 is removed and key2 stays.
      // Example: key1 "title_en"="X" and key2 "title"="X" drops title_en.
      case OP_IFEQREMOVE: {
        IfEQRemove eqr = (IfEQRemove)op;
        UObject uo1 = dict.getObject(eqr.key1);
        UObject uo2 = dict.getObject(eqr.key2);
        if( uo1==null ||
            !uo1.isString() ||
            uo2==null ||
            !uo2.isString())
          break;
        String s1 = uo1.getText(), s2 = uo2.getText();
        if(s1 != null && s1.equals(s2)) {
          dict.removeNodeObject(eqr.key1);
        }
      }       break;
      // Only reports differences and never changes the dictionary. It is skipped when the first
      // value is missing or not a string. A missing second value gets a generic message, and
      // otherwise compareTo decides, so a non-string second value is compared as well.
      case OP_CHECKEQ: {
        CheckEQ ceq = (CheckEQ)op;
        UObject uo1 = dict.getObject(ceq.key1);
        UObject uo2 = dict.getObject(ceq.key2);
        if( uo1==null ||
            !uo1.isString() ||
              (uo1.isNull() && uo2==null))
          break;
        if(uo2!=null) {
          if(uo1.compareTo(uo2)!=0)
            System.err.println("CheckEQ: "+ceq.key1+"("+uo1+")!="+ceq.key2+"("+uo2+").");
        } else {
          System.err.println("CheckEQ: Object2 is null or not string");
        }
      }       break;
      // Copies the Japanese name's text to the reading path only when no reading exists and
      // textIsPronounce accepts that text.
      case OP_NAME_MAGIC: {
        NameMagic nm = (NameMagic)op;
        UObject en = dict.getObject(nm.path_en);
        UObject ja = dict.getObject(nm.path_ja);
        UObject pr = dict.getObject(nm.path_pr);
        if(pr == null && ja!=null && textIsPronounce(ja.getText()))
          dict.addNodeObject(nm.path_pr, new UString(ja.getText()));
      }       break;
      default: break;
      }
    }
    
    // Values queued in the shared UOperation are written last with putNodeObject at their parsed
    // paths, after every Op has run.
    UDict putObjects = utlfOperation.getPutObjects();
    for(String k: putObjects.getKeyList())
      dict.putNodeObject(utlfOperation.parsePath(k), putObjects.getObject(k));
    
    return dict;
  }
  
  /**
   * Builds a header-only UTLF for a sliced or distributed key kn. Without a keybase the top
   * subject falls back to an SID made from kn. The title is chosen in this order: titlebase with
   * kn, then the text at maketitle in dict, then the top subject text. When maketitle is given but
   * absent from dict, no title is set.
   */
  private static UTLF createEmptyUTLF(String kn, 
                                      String keybase, String format, String replaces,
                                      String titlebase, UPath maketitle, UDict dict)
    throws UTLFException, URISyntaxException {
    UTLF utlf = new UTLF();
    String tkey = "";
    if(textIsValid(keybase)) {
      tkey = LRep.createKeyID(keybase, kn);
    } else {
      System.err.println("ERROR: keybase is not defined.");
      tkey = LRep.createSID(kn).toString();
    }
    utlf.setTopSubject(new URI(tkey));
    if(textIsValid(format)) {
      utlf.setFormat(new URI(format));
    }
    if(textIsValid(replaces)) {
      utlf.setReplaces(new URI(LRep.createKeyID(replaces, kn)));
    }
    if(textIsValid(titlebase)) {
      utlf.setTitle(LRep.createKeyID(titlebase, kn));
    } else if(maketitle != null) {
      UObject uoo = dict.getNodeObject(maketitle);
      if(uoo != null)
        utlf.setTitle(uoo.getText());
    } else {
      utlf.setTitle(tkey);
    }
    return utlf;
  }
    
  /**
   * Same as createEmptyUTLF but with a composite key: the text at each path in keys is read from
   * dict, a missing path contributing "". The SID fallback uses only the first of those texts.
   */
  private static UTLF createEmptyUTLF2(List<UPath> keys, 
                                      String keybase, String format, String replaces,
                                      String titlebase, UPath maketitle, UDict dict)
    throws UTLFException, URISyntaxException {
    UTLF utlf = new UTLF();
    String tkey = "";
    String[] kn = new String[keys.size()];
    for(int i=0; i<keys.size(); i++)
      kn[i]=dict.getText(keys.get(i), "");
    
    if(textIsValid(keybase)) {
      tkey = LRep.createKeyID2(keybase, kn);
    } else {
      System.err.println("ERROR: keybase is not defined.");
      tkey = LRep.createSID(kn[0]).toString();
    }
    utlf.setTopSubject(new URI(tkey));
    if(textIsValid(format)) {
      utlf.setFormat(new URI(format));
    }
    if(textIsValid(replaces)) {
      utlf.setReplaces(new URI(LRep.createKeyID2(replaces, kn)));
    }
    if(textIsValid(titlebase)) {
      utlf.setTitle(LRep.createKeyID2(titlebase, kn));
    } else if(maketitle != null) {
      UObject uoo = dict.getNodeObject(maketitle);
      if(uoo != null)
        utlf.setTitle(uoo.getText());
    } else {
      utlf.setTitle(tkey);
    }
    return utlf;
  }
    
  /**
   * Parses one UTLF from the reader and registers it; registration errors are printed and the
   * method returns normally.
   */
  static void opRegist(Reader src)
    throws UTLFException, IOException, URISyntaxException {
    UTLFRepositoryClient repository = opConfig.makeRepositoryClient();
    
    try {
      repository.register(new UTLF(src),"S100000");
    } catch(UTLFException|IOException ex) {
      System.err.println(ex);
    }
  }
  
  static void opRegist(List<String> srcs)
    throws UTLFException, IOException, URISyntaxException {
    
    // Repositoryへの接続
    UTLFRepositoryClient repository = opConfig.makeRepositoryClient();
    
    // The preloader is started on the same file list before the loop below.
    UTLFPreLoader upl = new UTLFPreLoader(srcs);
    upl.setWatermark(opConfig.preloaders);
    upl.start();
    
    // Files are parsed from disk and registered one at a time in list order; a failing file is
    // printed and the loop goes on with the next.
    for(String src: srcs) {
      System.err.println("\tIN: "+src);
      try {
        repository.register(new UTLF(new File(src)),"S100000");
      } catch(UTLFException|IOException ex) {
        System.err.println(ex);
      }
    }
  }
  
  /**
   * Opens twice rdbConnections database connections, reads a UTLF whose objects are references,
   * turns each into a local file name (a cache file, or a file under the configured directory),
   * and registers the content dictionary of each loaded file.
   */
  static void opRdbListRegist(Reader src)
    throws UTLFException, IOException, URISyntaxException, SQLException {
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
    
    UTLF utlf = new UTLF(src);
    final List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    
    final List<String> srcs = new ArrayList<String>();
    for(final UReference ur: list) {
      if(opConfig.useCache) {
        srcs.add(RepIO.ur2CacheFile(ur).toString());
      } else {
        final String fnbase = LRep.referenceToFnbase(ur);
        srcs.add(opConfig.makePathedFile(fnbase+".utlf").toString());
      }
    }
    final UTLFPreLoader upl = new UTLFPreLoader(srcs);
    upl.setWatermark(opConfig.preloaders);
    upl.start();
    
    tprog.begin();
    for(String fn: srcs) {
      UTLF u = upl.get(fn);
      // Files the preloader could not load are skipped and do not advance the progress count.
      if(u==null)
        continue;
      rdbCtxt.regist(u.getContentDict());
      tprog.incrementAndGet();
    }
    tprog.end();
    
    // Indexes are built on close unless rdbNoMakeIndex is set.
    rdbCtxt.close(!opConfig.rdbNoMakeIndex);
  }
  
  static void opListRegist(Reader src)
    throws UTLFException, IOException, URISyntaxException {
    
    // Repositoryへの接続
    UTLFRepositoryClient repository = opConfig.makeRepositoryClient();
    
    // Workers are kept alive because several rounds of registration work are started below.
    opConfig.setWorkerKeepAlive(true);
    
    // Synchronized because every UTLFRegister worker may record its identifier and date in this
    // map concurrently.
    Map<UTLFId,UDate> map = Collections.synchronizedMap(new HashMap<UTLFId,UDate>());
    UTLF utlf = new UTLF(src);
    final List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    
    tprog.begin();
    for(final UReference ur: list) {
      opConfig.startWorker((new RepIO.UTLFRegister(repository, ur.toUTLFId(), map))::execute,opConfig);
      tprog.incrementAndGet();
    }
    // All registrations must finish before the map is read for the last-modified UTLF.
    opConfig.waitForWorkers();
    tprog.end();
    
    // A list UTLF that is not a container is registered too; this worker is joined by the final
    // wait.
    if(!utlf.isContainer())
      opConfig.startWorker((new RepIO.UTLFRegister(repository, utlf.duplicate()))::execute,opConfig);
    
    // Builds a companion UTLF whose content maps each registered identifier to its date, skipping
    // entries whose date is null; title and description get a suffix and the scope comes from the
    // list.
    if(opConfig.lastmodified!=null) {
      UTLF lastmodified_utlf = new UTLF();
      lastmodified_utlf.setID(opConfig.lastmodified);
      lastmodified_utlf.setCreator(utlf.getCreator());
      lastmodified_utlf.setTitle(utlf.getTitle()+"の最終更新情報");
      String s = utlf.getDescription();
      if(s!=null)
        lastmodified_utlf.setDescription(utlf.getDescription()+"の最終更新情報");
      lastmodified_utlf.setDateNow();
      
      UDict timedDict = new UDict();
      for (Map.Entry<UTLFId,UDate> e : map.entrySet()) {
        UTLFId id = e.getKey();
        UDate date = e.getValue();
        if(date != null)
          timedDict.putObject(id.toString(), date);
      }
      timedDict.setScope(utlf.getScope());
      lastmodified_utlf.setContentDict(timedDict);
      
      opConfig.startWorker((new RepIO.UTLFRegister(repository, lastmodified_utlf.duplicate()))::execute,opConfig);
    }
    opConfig.waitForWorkers();
    System.err.println();
  }
  
  /**
   * Runs the SQL text in args[0] and turns each value of the first result column into a reference.
   * Without an rdbURL no query is made and the list is empty.
   */
  private static List<UReference> rdbSelectList(List<String> args)
    throws UTLFException, IOException, URISyntaxException, SQLException {
    final List<UReference> list = new ArrayList<UReference>();
    if(opConfig.rdbURL != null) { 
      final RdbContext rdbCtxt = opConfig.createRdbContext();
      rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
      for(final String r: rdbCtxt.rdb.select1(args.get(0)))
        list.add(new UReference(r));
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    return list;
  }
  
  static void opRdbSelectListRegist(List<String> args)
    throws UTLFException, IOException, SQLException, URISyntaxException {
  
    // Repositoryへの接続
    final UTLFRepositoryClient repository = opConfig.makeRepositoryClient();
    
    final List<UReference> list = rdbSelectList(args);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    
    tprog.begin();
    // Removes from the front, so the list is drained in query order while workers are started; a
    // null map means no dates are collected.
    while(!list.isEmpty()) {
      final UReference ur = list.remove(0);
      opConfig.startWorker((new RepIO.UTLFRegister(repository, ur.toUTLFId(), null))::execute,opConfig);
      tprog.incrementAndGet();
    }
    
    opConfig.waitForWorkers();
    tprog.end();
    System.err.println();
  }
  
  /**
   * Each reference is resolved through the repository by a worker and written to a file named from
   * its URL-encoded identifier plus ".utlf". A reference that cannot be turned into an identifier
   * is printed, and the progress count still advances.
   */
  static void opRetrieveList(Reader src)
    throws UTLFException, IOException, URISyntaxException {
    
    UTLFResolver resolver = opConfig.makeRepositoryResolver(0);
    
    UTLF utlf = new UTLF(src);
    final List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    
    tprog.begin();
    for(final UReference ur: list) {
      try {
        final UTLFId id = ur.toUTLFId();
        opConfig.startWorker(RepIO::retrieveToFile, resolver, id, opConfig.makePathedFile(textURLEncode(id.toString())+".utlf"));
      } catch(UTLFException ex) {
        System.err.println(ex);
      }
      tprog.incrementAndGet();
    }
    opConfig.waitForWorkers();
    tprog.end();
  }
  
  /**
   * Resolves a single identifier and writes it to dst; resolution failures are printed instead of
   * thrown.
   */
  static void opRetrieve(Writer dst, UTLFId id)
    throws UTLFException, IOException, URISyntaxException {
    
    UTLFResolver resolver = opConfig.makeRepositoryResolver(0);
    
    try {
      UTLF utlf = resolver.resolve(id);
      utlf.write(dst);
    } catch(UTLFException ex) {
      System.err.println(ex);
    }
  }
  
  /**
   * Like opRetrieveList, but each worker stores the resolved UTLF in the local cache instead of a
   * named file.
   */
  static void opRetrieveListToCache(Reader src)
    throws UTLFException, IOException, URISyntaxException {
    
    UTLFResolver resolver = opConfig.makeRepositoryResolver(0);
    
    UTLF utlf = new UTLF(src);
    final List<UReference> list = utlf.getObjectList(UReference.class);
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    
    tprog.begin();
    for(final UReference ur: list) {
      try {
        opConfig.startWorker(RepIO::retrieveToCache, resolver, ur.toUTLFId());
      } catch(UTLFException ex) {
        System.err.println(ex);
      }
      tprog.incrementAndGet();
    }
    opConfig.waitForWorkers();
    tprog.end();
  }
    
  
  /**
   * Retrieves the given identifier texts into the cache, one worker each, and waits for all of
   * them.
   */
  static void opRetrieveToCache(List<String> ids)
    throws UTLFException, IOException, URISyntaxException {
    
    UTLFResolver resolver = opConfig.makeRepositoryResolver(0);
    
    for(final String id: ids) {
      System.err.println("\tRetrieving: "+id);
      try {
        opConfig.startWorker(RepIO::retrieveToCache, resolver, new UTLFId(id));
      } catch(UTLFException ex) {
        System.err.println(ex);
      }
    }
    opConfig.waitForWorkers();
  }
  
  /**
   * Holds one dictionary for a worker; execute replaces uo with the rewritten result, so callers
   * must read uo only after waitForWorkers.
   */
  private static class WorkerOperate {
    UDict uo;
    WorkerOperate(UDict o) { uo = o; }
    public void execute() {
      if(opConfig.operation!=null)
        try {
          uo = (UDict)UTLFFactory.executeOperation(utlfOperation, uo);
        } catch (UTLFException ex) {
          System.err.println(ex);
        }
      else
        uo = operate(uo);
    }
  }
  
  /**
   * Rewrites every dictionary of every source in parallel and gathers them under the null key of
   * one content dictionary. The header of the first source is reused, the result is registered in
   * the database when one is configured, and the UTLF is written to dst.
   */
  private static void opConcatenate(Writer dst, List<String> srcs)
    throws UTLFException, IOException, URISyntaxException, SQLException {
    
    UTLF utlf = null;
    final UTLFPreLoader upl = new UTLFPreLoader(srcs);
    upl.start();
    
    final List<WorkerOperate> operateWorkers = new ArrayList<WorkerOperate>();
    for(final String src: srcs) {
      System.err.print("\tIN:");
      final UTLF u = upl.get(src);
      System.err.println(" "+src);
      
      // Only the first source's UTLF is kept as the template for the output header.
      if(utlf==null)
        utlf = u;
      
      for(final UDict o: u.getObjectList(UDict.class)) {
        final WorkerOperate wo = new WorkerOperate(o);
        opConfig.startWorker(wo::execute);
        operateWorkers.add(wo);
      }
    }
    
    opConfig.waitForWorkers();
    
    UDict ndict = new UDict();
    // Results are gathered in the order the workers were created, which is input order, not
    // completion order.
    for(WorkerOperate wo: operateWorkers)
      ndict.addObject("", wo.uo);
    
    final RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null) {
      rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
      for(UDict d: ndict.getObjectList(UDict.class, ""))
        rdbCtxt.regist(d);
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    
    // With no sources at all there is no template, so an empty UTLF is used.
    if(utlf==null)
      utlf = new UTLF();
    if(opConfig.utlfid!=null)
      utlf.setID(opConfig.utlfid);
    utlf.setContentDict(ndict);
    utlf.setDateNow();
    
    utlf.write(dst);
  }
  
  /**
   * UTLFのコンテンツ辞書に一つ分の辞書を追加する。
   * srcfnで与えられたUTLFのコンテンツ辞書を読み込み、
   * これをkeyの名前でsrcのコンテンツ辞書に追加して、dstに書き出す。
   * @param dst 出力先
   * @param src 入力元
   * @param key 追加するキー
   * @param srcfn 追加する辞書を含むUTLFファイル
   * @throws UTLFException
   * @throws IOException
   * @throws URISyntaxException
   * @throws SQLException 
   */
  private static void opDictAddItem(Writer dst,
                                    Reader src,
                                    String key, String srcfn)
  throws UTLFException, IOException, URISyntaxException, SQLException {
    
    // The content dictionary of srcfn is added under key to the content dictionary read from src.
    // An empty source content starts from a new dictionary.
    UTLF utlf = new UTLF(src);
    UDict dict = utlf.getContentDict();
    if(dict == null)
      dict = new UDict();
    UTLF utlf1 = new UTLF(new File(srcfn));
    UDict dict1 = utlf1.getContentDict();
    dict.addObject(key, dict1);
    
    if(opConfig.utlfid!=null)
      utlf.setID(opConfig.utlfid);
    if(utlf==null)
      utlf = new UTLF();
    utlf.setContentDict(dict);
    utlf.setDateNow();
    
    utlf.write(dst);
  }
  
  
  /**
   * Prints the number of top-level objects of the parsed UTLF to standard output.
   */
  private static void opCount(Reader src) throws UTLFException, IOException, URISyntaxException {
    UDict ndict = new UDict();
    UTLF utlf = null;
    UTLF u = new UTLF(src);
    if(utlf==null)
      utlf = u;
    
    List<UObject> ua = u.getObjectList();
    System.out.println("Number of Objects: "+ua.size());
  }
  
  /**
   * Threshold for adjust_summation: an "@" dictionary with at least this many keys is collapsed;
   * it is also given to the per-file counting operation.
   */
  private static int MAX_VARIATION = 64;
  
  /**
   * Adds the integer counts of dict into cdict at the same path, descending through nested
   * dictionaries. Example: cdict a/b=3 plus dict a/b=2 gives a/b=5. Zero counts are skipped so
   * they never create entries, and other value types are reported.
   */
  private static void summation(UDict cdict, UPath path, UDict dict) throws UTLFException {
    for(String kn: dict.getKeySet()) {
      UPath p = new UPath(path, kn);
      UObject uo = dict.getObject(kn);
      if(uo==null)
        continue;
      
      if(uo.isInteger()) {
        long cnt = dict.getInteger(kn, 0L);
        if(cnt==0)
          continue;
        cdict.putNodeObject(p, new UInteger(cnt+cdict.getInteger(p, 0L)));
      } else if(uo.isDict()) {
        summation(cdict, p, uo.asDict());
      } else {
        System.err.println("Illegal Count Object: "+p);
      }
    }
  }
  
  /**
   * Replaces any "@" dictionary with MAX_VARIATION or more keys by a single "[…]" entry holding
   * the total of its counts. Example: 70 keys counting 1 each become "[…]"=70. Every other
   * dictionary, including smaller "@" ones, is descended into.
   */
  private static void adjust_summation(UDict cdict) throws UTLFException {
    for(String kn: cdict.getKeySet()) {
      UDict dict = cdict.getDict(kn);
      if(dict==null)
        continue;
      
      if("@".equals(kn) && dict.size()>=MAX_VARIATION) {
        long n = 0;
        for(String kn2: dict.getKeySet())
          n += dict.getInteger(kn2, 0L);
        dict.removeAllObjects();
        dict.putNodeObject("[…]", new UInteger(n));
      } else {
        adjust_summation(dict);
      }
    }
  }
  
  /**
   * The preloader applies the counting operation to each file, so each content dictionary already
   * holds counts; these are summed across files, large variations are collapsed, and null-keyed
   * wrappers are shrunk before writing.
   */
  private static void opCountObjects(Writer dst, List<String> srcs)
    throws UTLFException, IOException, URISyntaxException {
    
    final UTLFPreLoader upl = new UTLFPreLoader(srcs);
    upl.utlfOperation = new OpCountObjects(MAX_VARIATION);
    upl.setWatermark(opConfig.preloaders);
    upl.start();
    
    UDict cdict = new UDict();
    for(final String src: srcs) {
      System.err.print("\tIN:");
      final UTLF u = upl.get(src);
      System.err.println(" "+src);
      summation(cdict, new UPath(), u.getContentDict());
    }
    adjust_summation(cdict);
    cdict.shrinkNullKeyedDict();
    
    UTLF utlf = new UTLF();
    if(opConfig.utlfid!=null)
      utlf.setID(opConfig.utlfid);
    if(textIsValid(opConfig.title))
      utlf.setTitle(opConfig.title);
    utlf.setDateNow();
    utlf.setContentDict(cdict);
    utlf.write(dst);
  }
  
  /**
   * Keeps only keys in the set, at every depth. Iteration runs over a copy so removing from dict
   * does not disturb it. A kept dictionary is filtered recursively and dropped if that leaves it
   * empty. Example with keys {name, id}: {name: {id: 1, x: 2}, y: 3} becomes {name: {id: 1}}, and
   * {name: {x: 2}} loses name entirely.
   */
  private static void opExtract(UDict dict, Set<String> keys) {
    UDict nd = dict.duplicate();
    for(String kn: nd.getKeySet()) {
      if(!keys.contains(kn))
        dict.removeNodeObject(kn);
      UObject o = dict.getObject(kn);
      if(o!=null && o.isDict()) {
        opExtract(o.asDict(), keys);
          if(o.asDict().isEmpty()) {
            dict.removeObject(kn);
        }
      }
    }
  }
  
  /**
   * Every top-level object must be a dictionary, or a UTLFException stops the command. The output
   * is written with only the lowest bit of the normalize option.
   */
  private static void opExtract(Writer dst, Reader src, List<String> keys)
      throws UTLFException, IOException, URISyntaxException {
    
    final UDict dict = new UTLF(src).getContentDict();
    final Set<String> ekeySet = new HashSet<String>(keys);
    for(UObject o: dict.getObjectList(UObject.class, ""))
      if(o.isDict())
        opExtract((UDict)o, ekeySet);
      else
        throw new UTLFException("Not Dict.");
    
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst,utlfOperation.getNormalizeOption() & 1);
  }
  
  /**
   * Path-based filtering: a key survives when its full path is listed, or when it is the null key
   * under a listed path, which keeps array elements. Every ancestor must be listed too: keeping
   * a/b needs both "a" and "a/b", since otherwise "a" is removed at the top level before
   * recursion.
   */
  private static void opExtract2(UDict dict, UPath cpath, Set<UPath> paths) {
    UDict nd = dict.duplicate();
    for(String kn: nd.getKeySet()) {
      UPath cp = new UPath(cpath,kn);
      if(!(UDict.isNullKey(kn) && paths.contains(cpath))
        && !paths.contains(cp))
        dict.removeNodeObject(kn);
      
      UObject o = dict.getObject(kn);
      if(o!=null && o.isDict()) {
        opExtract2(o.asDict(), cp, paths);
        if(o.asDict().isEmpty()) {
          dict.removeObject(kn);
        }
      }
    }
  }
  
  /**
   * Prints the source title, then reuses it for the output unless a valid title is configured.
   */
  private static void opExtract2(Writer dst, Reader src, List<UPath> paths)
      throws UTLFException, IOException, URISyntaxException {
    
    final UTLF src_utlf = new UTLF(src);
    String title = src_utlf.getTitle();
    if(title!=null)
      System.err.println("\t"+title);
    final UDict dict = src_utlf.getContentDict();
    final Set<UPath> pathSet = new HashSet<UPath>(paths);
    for(UObject o: dict.getObjectList(UObject.class, ""))
      if(o.isDict())
        opExtract2((UDict)o, new UPath(), pathSet);
      else
        throw new UTLFException("Not Dict.");
    
    UTLF utlf = new UTLF();
    if(textIsValid(opConfig.title))
      title = opConfig.title;
    if(title != null)
      utlf.setTitle(title);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst,utlfOperation.getNormalizeOption() & 1);
  }
  
  /**
   * Decides for one object whether it matches the conditions; a reference is resolved to its UTLF
   * first. Matches are recorded in the shared synchronized set.
   */
  private static class WorkerSelect {
    UObject o;
    List<Condition> conditions;
    Set<UObject> set;
    
    WorkerSelect(UObject uo, List<Condition> cons, Set<UObject> s) { o = uo; conditions = cons; set = s; }
    
    public void select() {
      if(o.isDict()) {
        if(select((UDict)o, conditions))
          set.add(o);
      } else if(o.isReference()) {
        final UTLF utlf = LRep.referenceToUTLF(o.asReference());
        if(utlf != null) {
          final UDict d = utlf.getContentDict();
          if(d != null && select(d, conditions))
            set.add(o);
        }
      } else {
        System.err.println("Not Dict.");
      }
    }
    
    /**
     * All conditions must hold. A missing value passes only when dresult is true. String values
     * are compared with String.compareTo, so "10" sorts before "9". Non-string values and unknown
     * operators let the condition pass.
     */
    private boolean select(UDict dict, List<Condition> conditions) {
      if(conditions==null || conditions.size()==0)
        return true;
      UObject o;
      for(Condition c: conditions) {
        o = dict.getNodeObject(c.path);
        if(o==null) {
          if(!c.dresult)
            return false;
        } else if(o.isString()) {
          if("<=".equals(c.op)) {
            if(o.getText().compareTo(c.value)>0)
              return false;
          } else if("<".equals(c.op)) {
            if(o.getText().compareTo(c.value)>=0)
              return false;
          } else if(">=".equals(c.op)) {
            if(o.getText().compareTo(c.value)<0)
              return false;
          } else if(">".equals(c.op)) {
            if(o.getText().compareTo(c.value)<=0)
              return false;
          } else if("=".equals(c.op)) {
            if(o.getText().compareTo(c.value)!=0)
              return false;
          } else if("!=".equals(c.op)) {
            if(o.getText().compareTo(c.value)==0)
              return false;
          }
        }
      }
      return true;
    }
  }
  
  private static void opSelect(Writer dst, Reader src)
      throws UTLFException, IOException, URISyntaxException {
    
    final UDict dict = new UTLF(src).getContentDict();
    final UArray ua = new UArray();
    Set<UObject> selected = Collections.synchronizedSet(new HashSet<UObject>());
    
    // Fixes the worker count at 48 for this command.
    opConfig.setWorkers(48);
    for(final UObject o: dict.getObjectList(UObject.class, ""))
      opConfig.startWorker((new WorkerSelect(o, opConfig.conditions, selected))::select);
    opConfig.waitForWorkers();
    
    // A second pass over the input keeps the selected objects in input order; the set is tested
    // with equals and hashCode, so equal objects are kept or dropped together.
    for(final UObject o: dict.getObjectList(UObject.class, ""))
      if(selected.contains(o))
        ua.addObject(o);
    selected = null;
    
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(ua);
    utlf.write(dst,utlfOperation.getNormalizeOption() & 1);
  }
  
  /**
   * The LinkedHashSet removes duplicate references while keeping the order the query returned them
   * in.
   */
  private static void opRdbSelect(Writer dst, List<String> args)
      throws UTLFException, IOException, URISyntaxException, SQLException{
    LinkedHashSet<UReference> ua = new LinkedHashSet<UReference>();
    if(opConfig.rdbURL != null) { 
      RdbContext rdbCtxt = opConfig.createRdbContext();
      rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
      for(String r: rdbCtxt.rdb.select1(args.get(0)))
        ua.add(new UReference(r));
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(new UArray(new ArrayList<UObject>(ua)));
    utlf.write(dst);
  }
  
  /**
   * Maps one input object to its dictionary: dictionaries map to themselves and references to the
   * content of their resolved UTLF. Unresolvable references add nothing.
   */
  private static class WorkerCollect {
    UObject o;
    Map<UObject,UDict> map;
    WorkerCollect(UObject uo, Map<UObject,UDict> m) { o = uo; map = m; }
    public void collect() {
      if(this.o.isDict()) {
        map.put(this.o, this.o.asDict());
      } else if(this.o.isReference()) {
        final UTLF utlf = LRep.referenceToUTLF(this.o.asReference());
        if(utlf != null) {
          map.put(this.o, utlf.getContentDict());
        }
      } else {
        System.err.println("Not Dict.");
      }
    }
  }
  
  /**
   * Resolves every object in parallel (48 workers), then emits the dictionaries in input order,
   * skipping those that could not be resolved.
   */
  private static void opCollect(Writer dst, Reader src)
      throws UTLFException, IOException, URISyntaxException {
    
    final UDict dict = new UTLF(src).getContentDict();
    final UArray ua = new UArray();
    Map<UObject,UDict> map = Collections.synchronizedMap(new HashMap<UObject,UDict>());
    
    opConfig.setWorkers(48);
    TextProgress tprog = new TextProgress(System.err, 256, 1024);
    tprog.begin();
    for(final UObject o: dict.getObjectList(UObject.class, "")) {
      opConfig.startWorker((new WorkerCollect(o, map))::collect);
      tprog.incrementAndGet();
    }
    opConfig.waitForWorkers();
    
    for(final UObject o: dict.getObjectList(UObject.class, "")) {
      final UDict d = map.get(o);
      if(d != null)
        ua.addObject(d);
    }
    map = null;
    
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(ua);
    utlf.write(dst,utlfOperation.getNormalizeOption() & 1);
    tprog.end();
  }
  
  /**
   * Reads the sources one after another and checks that the text at key is present and distinct
   * across all dictionaries, including referenced ones. Every null or repeated value is reported,
   * and the verdict goes to standard error. References that do not resolve are skipped without a
   * message.
   */
  private static void opIsUnique(List<String> srcs, 
                                 UPath key)
      throws UTLFException, IOException, URISyntaxException {
    
    Set<String> ua = new HashSet<String>();
    boolean isUnique = true;
    for(final String src: srcs) {
      Reader rd = opConfig.createReader(src);
      final UTLF u = new UTLF(rd);
      rd.close();
      
      final UDict dict = u.getContentDict();
      for(final UObject o: dict.getObjectList(UObject.class, "")) {
        if(o.isDict()) {
          String s = null;
          UObject oo = o.asDict().getNodeObject(key); 
          if(oo != null)
            s = oo.getText();
          if(s==null) {
              System.err.println("null object!");
              isUnique = false;
          } else if(ua.contains(s)) {
              System.err.println(s+" is duplicated!");
              isUnique = false;
          } else {
              ua.add(s);
          }
        } else if(o.isReference()) {
          final UTLF utlf = LRep.referenceToUTLF(o.asReference());
          if(utlf != null) {
            final UDict d = utlf.getContentDict();
            if(d==null) {
              System.err.println("null object!");
              isUnique = false;
            } else {
              String s = null;
              UObject oo = d.getNodeObject(key); 
              if(oo != null)
                s = oo.getText();
              if(s==null) {
                  System.err.println("null object!");
                  isUnique = false;
              } else if(ua.contains(s)) {
                  System.err.println(s+" is duplicated!");
                  isUnique = false;
              } else {
                  ua.add(s);
              }
            }
          }
        } else {
          throw new UTLFException("Not Dict.");
        }
      }
    }
    if(isUnique)
      System.err.println(key.getString(".")+" is unique!");
    else
      System.err.println(key.getString(".")+" is NOT unique!");
  }
  
  /**
   * Collects the distinct texts at key across all sources and prints them to standard output in
   * HashSet order, which is unordered. "and null" follows when any dictionary lacked the value.
   */
  private static void opVariation(List<String> srcs, 
                                 UPath key)
      throws UTLFException, IOException, URISyntaxException {
    
    final UTLFPreLoader upl = new UTLFPreLoader(srcs);
    upl.setWatermark(opConfig.preloaders);
    upl.start();
    
    Set<String> ua = new HashSet<String>();
    boolean hasNull = false;
    for(final String src: srcs) {
      System.err.print("\tIN:");
      final UTLF u = upl.get(src);
      System.err.println(" "+src);
      
      final UDict dict = u.getContentDict();
      for(final UObject o: dict.getObjectList(UObject.class, "")) {
        if(o.isDict()) {
          String s = null;
          UObject oo = o.asDict().getNodeObject(key); 
          if(oo != null)
            s = oo.getText();
          if(s==null) {
            hasNull = true;
          } else if(!ua.contains(s)) {
            ua.add(s);
          }
        } else if(o.isReference()) {
          final UTLF utlf = LRep.referenceToUTLF(o.asReference());
          if(utlf != null) {
            final UDict d = utlf.getContentDict();
            if(d==null) {
              hasNull = true;
            } else {
              String s = null;
              UObject oo = d.getNodeObject(key); 
              if(oo != null)
                s = oo.getText();
              if(s==null) {
                hasNull = true;
              } else if(!ua.contains(s)) {
                  ua.add(s);
              }
            }
          }
        } else {
          throw new UTLFException("Not Dict.");
        }
      }
    }
    for(String s: ua) {
      System.out.println(s);
    }
    if(hasNull) {
      System.out.println("and null");
    }
  }
  
  /**
   * Returns the first column of each row of the SQL in args[0] as strings; without an rdbURL the
   * output array is empty.
   */
  private static void opRdbQuery(Writer dst, List<String> args) 
      throws UTLFException, IOException, URISyntaxException, SQLException{
    UArray ua = new UArray();
    if(opConfig.rdbURL != null) { 
      RdbContext rdbCtxt = opConfig.createRdbContext();
      rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
      for(String r: rdbCtxt.rdb.select1(args.get(0)))
        ua.addObject(new UString(r));
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(ua);
    utlf.write(dst);
  }

  /**
   * Each row must have at least two columns, the second holding integer text; each row becomes a
   * Name/Count dictionary.
   */
  private static void opRdbCount(Writer dst, List<String> args) 
      throws UTLFException, IOException, URISyntaxException, SQLException {
    UArray ua = new UArray();
    if(opConfig.rdbURL != null) { 
      RdbContext rdbCtxt = opConfig.createRdbContext();
      rdbCtxt.open(opConfig.rdbConnections*2, opConfig.newDatabase);
      for(List<String> row: rdbCtxt.rdb.select(args.get(0))) {
        UDict dict = new UDict();
        dict.addNodeObject("Name", new UString(row.get(0)));
        dict.addNodeObject("Count", new UInteger(row.get(1)));
        ua.addObject(dict);
      }
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    UTLF utlf = new UTLF();
    if(opConfig.title!=null)
      utlf.setTitle(opConfig.title);
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(ua);
    utlf.write(dst);
  }
  
  /**
   * Removes the listed keys only at the top level of dict; nested dictionaries are not searched.
   * Iterates over a copy so removal does not disturb iteration.
   */
  private static void opDelete(UDict dict, Set<String> keys) {
    UDict nd = dict.duplicate();
    for(String kn: nd.getKeySet()) {
      if(keys.contains(kn))
        dict.removeNodeObject(kn);
    }
  }
  
  private static void opDelete(Writer dst, Reader src, List<String> keys)
      throws UTLFException, IOException, URISyntaxException {
    
    final UDict dict = new UTLF(src).getContentDict();
    final Set<String> dkeySet = new HashSet<String>(keys);
    for(UObject o: dict.getObjectList(UObject.class, ""))
      if(o.isDict())
        opDelete((UDict)o, dkeySet);
      else
        throw new UTLFException("Not Dict.");
    
    UTLF utlf = new UTLF();
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst,utlfOperation.getNormalizeOption() & 1);
  }

  /**
   * Slices one input into per-key files. With overwrite a single database connection is used,
   * otherwise twice rdbConnections. The script runs first, then the content is re-keyed by key.
   * Target files are demanded before slicing. On success the pool is terminated with false and
   * then again with true in finally.
   */
  private static void opSlice(Reader src, String key)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);
    
    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {
    
    UTLF utlf = new UTLF(src);
    if(utlfOperation!=null)
      utlf = UTLFFactory.executeOperation(utlfOperation, utlf);
    if(textIsValid(key))
      utlf = UTLFFactory.enDict(utlf, new ArrayList<UPath>(Arrays.asList(new UPath(key))),false);
    opSlice_demand(utlf, upool);
    opSlice(rdbCtxt, utlf, new UPath(key), upool);
    
    upool.terminate(false);
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    } finally {
    upool.terminate(true);
    }
    
  }
  
  /**
   * Per-file state for the file-list slicer; demanded stops the target files of one input from
   * being demanded twice when it was already prefetched as the next job.
   */
  private static class SliceJob {
    String fn;
    UTLF utlf;
    boolean demanded;
    SliceJob(String f) { fn=f; utlf=null; demanded=false; }
  }
  
  /**
   * Works through the files as a pipeline: while one file is sliced, the target files of the next
   * are demanded if the preloader already returns it from scan. The pool is synchronized after
   * each file. The preloader applies the script and re-keys by key.
   */
  private static void opSlice(List<String> files, String key)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);
    
    UTLFPreLoader upl = new UTLFPreLoader(files);
    upl.setWatermark(opConfig.preloaders);
    upl.utlfOperation = utlfOperation;
    if(textIsValid(key))
      upl.enDictKeys.add(new UPath(key));
    upl.start();
    
    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {
    
    List<SliceJob> jobs = new ArrayList<SliceJob>();
    for(String fn: files)
      jobs.add(new SliceJob(fn));
    
    while(!jobs.isEmpty()) {
      SliceJob job = jobs.remove(0);
      SliceJob next_job = null;
      if(!jobs.isEmpty())
        next_job = jobs.get(0);
      
      System.err.print("\tIN:");
      job.utlf = upl.get(job.fn);
      System.err.println(" "+job.fn);
      if(!job.demanded) {
        opSlice_demand(job.utlf, upool);
        job.demanded = true;
      }
      
      if(next_job != null && next_job.utlf==null) {
        next_job.utlf = upl.scan(next_job.fn);
        if(next_job.utlf != null && !next_job.demanded) {
          opSlice_demand(next_job.utlf, upool);
          next_job.demanded = true;
        }
      }
      
      opSlice(rdbCtxt, job.utlf, new UPath(key), upool);
      
      upool.sync(false);
    }
    
    upool.terminate(false);
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    } finally {
    upool.terminate(true);
    }
  }

  /**
   * Every target file written by opSlice in this run; a later key mapping to a listed file loads
   * and extends it instead of starting a new file.
   */
  private static Set<String> slicedFiles = new HashSet<String>();
  
  /**
   * Computes the same target file name as opSlice for each key, and demands only files already
   * written in this run, since only those will be loaded.
   */
  private static void opSlice_demand(UTLF utlf, UPool upool) throws UTLFException, IOException, URISyntaxException, SQLException {
    
    final UDict dict0 = utlf.getContentDict();
    if(dict0 == null)
      return;
    
    for(final String kn: dict0.getSortedKeyList()) {
      if(!textIsValid(kn)) {
        System.err.println("opSlice: key is not valid!");
        continue;
      }

      String fn = null;
      // The keybase mapping through LRep comes first; when it yields nothing, the name is built
      // under opConfig.dir from makeDestinationFN.
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, kn)));
      if(fn == null)
        fn = opConfig.dir+"/"+opConfig.makeDestinationFN(kn)+".utlf";
      
      if(slicedFiles.contains(fn))
        upool.demand(new File(fn));
    }
  }

  /**
   * For each valid key, gathers all dictionaries under it into one target UTLF, registers each in
   * the database when one is configured, then saves the file and records it in slicedFiles.
   */
  private static void opSlice(
      RdbContext rdbCtxt, UTLF utlf, UPath key, UPool upool)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    final UDict dict0 = utlf.getContentDict();
    if(dict0 == null)
      return;
    
    for(final String kn: dict0.getSortedKeyList()) {
      if(!textIsValid(kn)) {
        System.err.println("opSlice: key is not valid!");
        continue;
      }

      String fn = null;
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, kn)));
      if(fn == null)
        fn = opConfig.dir+"/"+opConfig.makeDestinationFN(kn)+".utlf";
      
      UTLF u = null;
      // An existing target is loaded only when this run already wrote it; files from earlier runs
      // are replaced by new ones.
      if(slicedFiles.contains(fn) && !opConfig.overwrite)
        u = upool.load(new File(fn));
      
      for(UDict dict: dict0.getObjectList(UDict.class, kn)) {
        // With overwrite every dictionary builds a fresh UTLF, so only the last dictionary under
        // the key is saved.
        if(u==null || opConfig.overwrite) {
          u = createEmptyUTLF(kn, opConfig.keybase, opConfig.format, opConfig.replaces, opConfig.titlebase, opConfig.maketitle, dict);
          if(opConfig.scope!=null)
            u.setScope(opConfig.scope);
          u.setDateNow();
          u.setContentDict(dict.duplicate());
        } else {
          UDict d = u.getContentDict();
          // Appending: a single null-keyed content gets the new dictionary as another null-key
          // entry. Otherwise pile merges the dictionaries, and without pile the content becomes
          // the array [old, new].
          if(d.isSingleAndNullKeyed()) {
            d.addObject("", dict);
            u.setContentDict(d);
          } else {
            if(opConfig.pile) {
              d.merge(dict, true);
              u.setContentDict(d);
            } else {
              UArray ua = new UArray();
              ua.addObject(d);
              ua.addObject(dict);
              u.setContentArray(ua);
            }
          }
        }
        
        if(rdbCtxt!=null)
          rdbCtxt.regist(dict, opConfig.overwrite, key);
        
      }
      
      if(u!=null) {
        upool.save(new File(fn), u);
        slicedFiles.add(fn);
      }
    }
  }
  
  /**
   * Opens a single connection with the new-database flag set, then closes, indexing unless
   * rdbNoMakeIndex is set.
   */
  private static void opRdbMakeDatabase() throws UTLFException, SQLException {
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null) {
      rdbCtxt.open(1, true);
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
  }
  
  /**
   * Builds indexes through one connection, then closes.
   */
  private static void opRdbMakeIndex() throws UTLFException, SQLException {
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null) {
      rdbCtxt.open(1, opConfig.newDatabase);
      rdbCtxt.makeindex();
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
    }
    System.err.println(" done.");
  }
  
  private static void opRdbInsert(Reader src, String key)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);
    
    UTLF utlf = new UTLF(src);
    if(utlfOperation!=null)
      utlf = UTLFFactory.executeOperation(utlfOperation, utlf);
    // Unique key paths switch registration to the delete mode with those paths.
    if(opConfig.rdbUniqueKeyList.size()>0) {
      List<UPath> keyList = new ArrayList<UPath>();
      for(String s: opConfig.rdbUniqueKeyList)
        keyList.add(utlfOperation.parsePath(s));
      opRdbInsert(rdbCtxt, utlf, key, true, keyList);
    } else {
      opRdbInsert(rdbCtxt, utlf, key, false, null);
    }
    
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
  }
  
  /**
   * Same as the reader variant for several files, which the preloader loads with the script
   * applied; delete mode is on only when at least one unique key path was given.
   */
  private static void opRdbInsert(List<String> files, String key)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);
    
    final UTLFPreLoader upl = new UTLFPreLoader(files);
    upl.setWatermark(opConfig.preloaders);
    upl.utlfOperation = utlfOperation;
    upl.start();
    
    List<UPath> keyList = null;
    boolean delete = false;
    if(opConfig.rdbUniqueKeyList.size()>0) {
      keyList = new ArrayList<UPath>();
      for(String s: opConfig.rdbUniqueKeyList)
        keyList.add(utlfOperation.parsePath(s));
      if(keyList.size()>0)
        delete = true;
    }
    
    for(final String fn: files) {
      System.err.print("\tIN:");
      final UTLF u = upl.get(fn);
      System.err.println(" "+fn);
      opRdbInsert(rdbCtxt, u, key, delete, keyList);
    }
    
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);
  }
  
  /**
   * Optionally re-keys the content by key, then registers each dictionary: the null-keyed objects
   * when the content is a single null-keyed entry, otherwise each key's value. With pile an array
   * of dictionaries is merged into one first. Other values are skipped, and nothing is registered
   * without a database context.
   */
  private static void opRdbInsert(RdbContext rdbCtxt, UTLF utlf, String key,
                                  boolean delete, List<UPath> delKeys)
    throws UTLFException, IOException, URISyntaxException, SQLException {
    
    UDict dict = utlf.getContentDict();
    if(dict == null)
      return;
    
    if(textIsValid(key))
      dict = new UArray(dict.getObjectList(UObject.class, "")).enDict(new UPath(key), false);
    
    if(dict.isSingleAndNullKeyed()) {
      for(UObject o: dict.getObjectList(UObject.class, "")) {
        if(o.isArray() && opConfig.pile) {
          UDict d = new UDict();
          for(UObject oo: o.asArray())
            if(oo.isDict())
              d.merge(oo.asDict(), true);
            else
              System.err.println("Not dict.");
          o = d;
        }
        if(o.isDict()){
          UDict d = o.asDict();
          if(rdbCtxt!=null)
            rdbCtxt.regist(d, delete, delKeys);
        } else if(o.isArray())
          System.err.println("Not dict.");
      }
    } else {
      for(String kn: dict.getKeySet()) {
        UObject o = dict.getObject(kn);
        if(o.isArray() && opConfig.pile) {
          UDict d = new UDict();
          for(UObject oo: o.asArray())
            if(oo.isDict())
              d.merge(oo.asDict(), true);
            else
              System.err.println("Not dict.");
          o = d;
        }
        if(o.isDict()){
          UDict d = o.asDict();
          if(rdbCtxt!=null)
            rdbCtxt.regist(d, delete, delKeys);
        } else if(o.isArray())
          System.err.println("Not dict.");
      }
    }
  }

  /**
   * Distributes one input into per-key files, each value going under kname in its target.
   * opConfig.key, when valid, re-keys the content after the script runs.
   */
  private static void opDistribute(Reader src, UPath kname)
      throws UTLFException, IOException, URISyntaxException, SQLException {

    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);

    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {

    UTLF utlf = new UTLF(src);
    if(utlfOperation!=null)
      utlf = UTLFFactory.executeOperation(utlfOperation, utlf);
    if(textIsValid(opConfig.key))
      utlf = UTLFFactory.enDict(utlf, new ArrayList<UPath>(Arrays.asList(new UPath(opConfig.key))),false);
    opDistribute(rdbCtxt, utlf, kname, upool);
  
    upool.terminate(false);
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);

    } finally {
    upool.terminate(true);
    }
  }

  /**
   * File-list version of opDistribute; the pool is synchronized after each input so its writes
   * keep pace.
   */
  private static void opDistribute(List<String> files, UPath kname)
      throws UTLFException, IOException, URISyntaxException, SQLException {

    RdbContext rdbCtxt = opConfig.makeRdbContext();
    if(rdbCtxt!=null)
      rdbCtxt.open(opConfig.overwrite?1:opConfig.rdbConnections*2, opConfig.newDatabase);
    
    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {
    
    final UTLFPreLoader upl = new UTLFPreLoader(files);
    upl.utlfOperation = utlfOperation;
    if(textIsValid(opConfig.key))
        upl.enDictKeys.add(new UPath(opConfig.key));
    upl.start();
    
    for(final String fn: files) {
        System.err.print("\tIN:");
        final UTLF utlf = upl.get(fn);
        System.err.println(" "+fn);
        opDistribute(rdbCtxt, utlf, kname, upool);

        upool.sync(false);
    }
  
    upool.terminate(false);
    if(rdbCtxt!=null)
      rdbCtxt.close(!opConfig.rdbNoMakeIndex);

    } finally {
    upool.terminate(true);
    }
  }
    
  /**
   * Two passes over the sorted keys: the first only demands every target file from the pool, and
   * the second loads each target, appends the values under kname, optionally sorts them, and
   * saves. With normalize, empty values are removed first.
   */
  private static void opDistribute(RdbContext rdbCtxt, UTLF utlf, UPath kname, UPool upool)
      throws UTLFException, IOException, URISyntaxException, SQLException {
    
    final UDict dict = utlf.getContentDict();
    if(dict == null)
      return;
    
    if(opConfig.normalize)
      removeEmpty(dict);
    
    final List<String> keyList0 = dict.getSortedKeyList();
    for(final String kn: keyList0) {
      if(!textIsValid(kn))
        continue;
      
      final List<UObject> olist = dict.getObjectList(UObject.class, kn);
      if(olist.isEmpty())
        continue;
      
      String fn = null;
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, kn)));
      if(fn == null) {
        fn = kn;
        if(opConfig.useURLEncodeFileName)
          fn = textURLEncode(fn);
        fn = opConfig.dir+"/"+fn+".utlf";
      }
      upool.demand(new File(fn));
    }
    
    for(final String kn: keyList0) {
      if(!textIsValid(kn))
        continue;
      
      final List<UObject> olist = dict.getObjectList(UObject.class, kn);
      if(olist.isEmpty())
        continue;
      
      // Database registration happens before the target file is loaded, so values are registered
      // even when their file is missing and skipped.
      if(rdbCtxt!=null)
        for(UObject o: olist)
          if(!o.isDict())
            continue;
          else
            rdbCtxt.regist(o.asDict());
      
      String fn = null;
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, kn)));
      if(fn == null) {
        fn = kn;
        if(opConfig.useURLEncodeFileName) {
          fn = textURLEncode(fn);
        }
        fn = opConfig.dir+"/"+fn+".utlf";
      }
      final File file = new File(fn);
      try {
        UTLF n = upool.load(file);
        if(n==null) {
          // Without createFile a missing target is an error and the key is skipped; otherwise a
          // header is built from the first value if it is a dictionary, else from the whole input
          // dictionary.
          if(!opConfig.createFile) {
            System.err.println("ERROR: "+file+" is not found");
            continue;
          }
          n = createEmptyUTLF(kn, opConfig.keybase, opConfig.format, opConfig.replaces, opConfig.titlebase, opConfig.maketitle,
                              olist.get(0).isDict() ? olist.get(0).asDict() : dict);
          if(opConfig.scope!=null)
            n.setScope(opConfig.scope);
        }
        n.setDateNow();
      
        UDict ndict = n.getContentDict();
        if(ndict==null)
          ndict = new UDict();
        for(UObject uo: olist) {
          // With a referenceBase, each dictionary is stored as a reference built from it instead
          // of its contents; otherwise removeKey strips the distribution key path from it before
          // it is added.
          if(textIsValid(opConfig.referenceBase) && uo.isDict()) {
            UReference ur = LRep.createReferenceFromDict(opConfig, opConfig.referenceBase, uo.asDict());
            ndict.addNodeObject(kname, ur, true);
          } else {
            if(opConfig.removeKey && uo.isDict()) {
              uo.asDict().removeNodeObject(new UPath(opConfig.key));
            }
            ndict.addObject(kname, uo);
          }
        }
        // Sorting applies only when the value under kname is an array, ordered by DictComparator
        // with the configured sort arguments.
        if(opConfig.sortargs.size()>0) {
            final UObject uo = ndict.getObject(kname);
           if(uo.isArray())
             uo.asArray().sort(new DictComparator<>(opConfig.sortargs));
        }
        n.setContentDict(ndict);
  
        upool.save(file,n);
      } catch(UTLFException|IOException ex) {
        System.err.println(ex);
        System.err.println("file: "+file);
      }
    }
  }
  
  /**
   * Adds a reference to id at dstpath inside the UTLF that ur points to. Without a pool the UTLF
   * is read and stored through LRep. With a pool it is loaded and saved through the pool. A
   * missing target is reported on standard output.
   */
  private static void opReferenceAddLink(UReference ur, UPath dstpath, String id, UPool upool) throws UTLFException {
    
    if(upool==null) {
      final UTLF dst = LRep.referenceToUTLF(ur);
      if(dst==null) {
        System.out.println("Not found : "+ur.getText()+" . "+dstpath.getString("/")+" <= "+id);
        return;
      }
      UDict ndict = dst.getContentDict();
      ndict.addNodeObject(dstpath, new UReference(id), true);
      dst.setContentDict(ndict);
      LRep.storeReferenceToUTLF(ur, dst);
    } else {
      final String dstfn = LRep.referenceToFile0(ur);
      UTLF dst = null;
      try {
        dst = upool.load(new File(dstfn));
      } catch (IOException|UTLFException ex) {
        System.err.println(ex);
      }
      if(dst==null) {
        System.out.println("Not found : "+ur.getText()+" . "+dstpath.getString("/")+" <= "+id);
        return;
      }
      UDict ndict = dst.getContentDict();
      ndict.addNodeObject(dstpath, new UReference(id), true);
      dst.setContentDict(ndict);
      upool.save(new File(dstfn), dst);
    }
  }
  
  /**
   * With a pool, a first pass demands target files of the referenced links; up to half the pool's
   * capacity are demanded at once and the rest are queued. A second pass adds a link from each
   * target back to the source's key value and demands one queued file per link added.
   */
  static void opReference(UTLFResolver resolver, UArray list, UPath path, UPool upool)
    throws UTLFException, IOException {
    TextProgress tprog = new TextProgress(System.err, 256, 1024);
    UTLFPreLoader upl = UTLFPreLoader.createPreLoader(list.getObjectList(UReference.class), resolver);
    upl.setWatermark(64);
    upl.start();
    UTLF u;
    
    List<String> demands = new ArrayList<String>();
    if(upool != null) {
      tprog.begin();
      // ndemands-- > 0 tests before decrementing: with capacity 10, ndemands is 5 and exactly the
      // first five file names are demanded right away.
      int ndemands = upool.capacity()/2;
      for(UObject uo: list) {
        UDict ndict = null;
        if(uo.isReference()) {
          u = upl.get(UTLFPreLoader.referenceToIdentifier(uo.asReference(), resolver==null));
          if(u==null)
            continue;
          ndict = u.getContentDict();
        } else if(uo.isDict()) {
          ndict = uo.asDict();
        } else {
          continue;
        }
        tprog.incrementAndGet();
        UObject id = ndict.getObject(opConfig.key);
        if(id==null)
          continue;
        for(UReference ur: ndict.getObjectList(UReference.class, path)) {
          final String fn = LRep.referenceToFile0(ur);
          if(ndemands-->0)
            upool.demand(new File(fn));
          else
            demands.add(fn);
        }
      }
      tprog.end();
      // The first pass drained the preloader, so a new one is created for the second pass over the
      // same references.
      upl = UTLFPreLoader.createPreLoader(list.getObjectList(UReference.class), resolver);
      upl.setWatermark(64);
      upl.start();
    }
    
    tprog.begin();
    for(UObject uo: list) {
      UDict ndict = null;
      if(uo.isReference()) {
        u = upl.get(UTLFPreLoader.referenceToIdentifier(uo.asReference(), resolver==null));
        if(u==null)
          continue;
        ndict = u.getContentDict();
      } else if(uo.isDict()) {
        ndict = uo.asDict();
      } else {
        continue;
      }
      tprog.incrementAndGet();
      
      // Each string under opConfig.key is linked from every reference at path, so two ids and
      // three references give six links.
      for(UString id: ndict.getNodeObjectList(UString.class, opConfig.key)) {
        for(UReference ur: ndict.getObjectList(UReference.class, path)) {
          if(upool!=null && !demands.isEmpty())
            upool.demand(new File(demands.remove(0)));
          opReferenceAddLink(ur, opConfig.dstpath, id.getText(), upool);
        }
      }
    }
    tprog.end();
  }
  
  /**
   * Runs only when the content is a single null-keyed entry, whose objects form the list; the
   * reference path comes from the remaining arguments. A repository resolver is used only when
   * useRepository is set.
   */
  private static void opReference(Reader src, List<String> rargs)
    throws UTLFException, SQLException, IOException, URISyntaxException {
    
    UTLFResolver resolver = null;
    if(opConfig.useRepository)
      resolver = opConfig.makeRepositoryResolver(1);
    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    if(textIsValid(opConfig.dir))
      upool.setDirectory(new File(opConfig.dir));
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {
    
    UPath path = new UPath(rargs);
    
    UTLF utlf = new UTLF(src);
    UDict dict = utlf.getContentDict();
    if(dict.isSingleAndNullKeyed())
      opReference(resolver, new UArray(dict.getObjectList(UObject.class, "")), path, upool);
    
    } finally {
    upool.terminate(true);
    }
  }
  
  /**
   * For each reference, appends every top-level object of the referenced UTLF under destPath in
   * that id's target file, found through keybase or as dstDir/id.utlf. Demands start at half the
   * pool's capacity and one queued file is demanded per processed reference. A missing target is
   * reported and skipped.
   */
  static void opPropagate(UTLFResolver resolver, List<UReference> list, UPath destPath, UPool upool)
    throws UTLFException, IOException {
    
    TextProgress tprog = new TextProgress(System.err, 256, 1024, list.size());
    UTLFPreLoader upl = UTLFPreLoader.createPreLoader(list, resolver);
    upl.setWatermark(opConfig.preloaders);
    upl.start();
    
    List<String> demands = new ArrayList<String>();
    int ndemands = upool.capacity()/2;
    for(UReference ur: list) {
      final String id = LRep.referenceToID(ur);
      String fn = null;
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, id)));
      if(fn == null) {
        fn = opConfig.dstDir+"/"+id+".utlf";
      }
      if(ndemands-->0) {
        upool.demand(new File(fn));
      } else {
        demands.add(fn);
      }
    }
      
    tprog.begin();
    for(UReference ur: list) {
      UTLF u = upl.get(UTLFPreLoader.referenceToIdentifier(ur, resolver==null));
      if(u==null)
        continue;
      List<UObject> array = u.getObjectList();
      
      tprog.incrementAndGet();
      if(!demands.isEmpty()) {
        String newfn = demands.remove(0);
        upool.demand(new File(newfn));
      }
      
      String id = LRep.referenceToID(ur);
      String fn = null;
      if(textIsValid(opConfig.keybase))
        fn = LRep.referenceToFile(new UReference(LRep.createKeyID(opConfig.keybase, id)));
      if(fn == null) {
        fn = opConfig.dstDir+"/"+id+".utlf";
      }
      File file = new File(fn);
      u = upool.load(file);
      if(u==null) {
        System.err.println("opPropagate: "+file+" is not found.");
        continue;
      }
      UDict dict = u.getContentDict();
      if(dict==null)
        continue;
      for(UObject o: array) {
        dict.addObject(destPath, o);
      }
      u.setContentDict(dict);
      upool.save(file, u);
    }
    tprog.end();
  }
  
  /**
   * Runs only when the content is a single null-keyed entry, whose references form the list.
   */
  private static void opPropagate(Reader src, UPath destPath)
    throws UTLFException, IOException, URISyntaxException {
    
    UTLFResolver resolver = null;
    if(opConfig.useRepository)
      resolver = opConfig.makeRepositoryResolver(1);
    UPool upool = new UPool(opConfig.poolSize, opConfig.poolSynchronizers);
    upool.setOnceAround(opConfig.poolOnceAround);
    upool.start();
    try {
    
    UTLF utlf = new UTLF(src);
    UDict dict = utlf.getContentDict();
    if(dict.isSingleAndNullKeyed())
      opPropagate(resolver, dict.getObjectList(UReference.class, ""), destPath, upool);
    
    } finally {
    upool.terminate(true);
    }
  }
  
  /**
   * UTLFとファイルの比較
   */
  private static int opDiff(Reader src, List<String> rargs)
   throws UTLFException, IOException
  {
    // Compares src with each file and returns 1 when any differs, 0 otherwise; main uses it as the
    // exit status.
    boolean diff = false;
    final UTLFPreLoader upl = new UTLFPreLoader(rargs);
    upl.start();
    final UTLF utlf = new UTLF(src);
    for(final String file: rargs) {
      System.out.print(file); System.out.flush();
      final UTLF u = upl.get(file);
      if(utlf.equivalentTo(u))
        System.out.println(" is equivalent.");
      else {
        System.out.println(" is DIFFERENT!");
        diff = true;
      }
    }
    return diff ? 1 : 0;
  }
  
  /**
   * Rewrites every dictionary with operate, then groups the array into a dictionary keyed by the
   * value at path; unique is passed on to enDict.
   */
  private static UDict opDict(UArray array, UPath path, boolean unique)
    throws UTLFException {
    array = operate(array);
    return array.enDict(new UPath(path), unique);
  }
  
  private static UDict opDict(UDict dict, UPath path, boolean unique)
    throws UTLFException {
    return opDict(new UArray(dict.getObjectList(UObject.class, "")), path, unique);
  }
  
  private static UDict opDict(UDict dict, UPath path)
    throws UTLFException {
    return opDict(new UArray(dict.getObjectList(UObject.class, "")), path, false);
  }
  
  /**
   * Groups the content by key; with keypattern, keys that do not match the whole pattern
   * (Matcher.matches) are removed.
   */
  private static void opDict(Writer dst, Reader src, String key)
      throws UTLFException, IOException, URISyntaxException {
    
    UDict dict = new UTLF(src).getContentDict();
    dict = opDict(dict, new UPath(key));
    if(textIsValid(opConfig.keypattern)) {
      Pattern kp = Pattern.compile(opConfig.keypattern);
      for(String kn: dict.getKeyList()) {
        Matcher m = kp.matcher(kn);
        if(m != null && !m.matches())
          dict.removeObject(kn);
      }
    }
    UTLF utlf = new UTLF();
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst);
  }
  
  /**
   * Orders dictionaries by each sort argument in turn and stops at the first that differs;
   * pronounce sorting compares the texts with textPronounceCompare and the rest use compareTo.
   * Pairs that are not both dictionaries compare as equal.
   */
  static class DictComparator<T> implements Comparator<T> {
    
    List<SortArg> sortargs;
    public DictComparator(List<SortArg> ks) {
      super();
      sortargs = ks;
    }
    @Override
    public int compare(T o1, T o2) {
      if(o1 instanceof UDict && o2 instanceof UDict) {
        for(SortArg sa: sortargs) {
          UObject uo1 = ((UDict)o1).getNodeObject(sa.path);
          UObject uo2 = ((UDict)o2).getNodeObject(sa.path);
          if(uo1==null && uo2==null)
            continue;
          // A missing value sorts before a present one: with sort key "year", a dictionary lacking
          // year comes before one holding any year.
          if(uo1 == null)
            return -1;
          if(uo2 == null)
            return 1;
          
          int st = 0;
          if(sa.isPronounce) {
            String s1 = uo1.getText();
            String s2 = uo2.getText();
            st = textPronounceCompare(s1, s2);
          } else {
            st = uo1.compareTo(uo2);
          }
          if(st!=0)
            return st;
        }
        return 0;
      } else {
        return 0;
      }
    }
    /**
     * Returns false for every argument, so no comparator is ever equal to another.
     */
    @Override
    public boolean equals(Object o) {
      return false;
    }
  }
  
  /**
   * Sorts the dictionaries when sort arguments exist, rewrites each with operate, and collects the
   * value at key. A missing value becomes the string "unknown". A non-dictionary element throws.
   */
  private static UArray opList(UArray array, String key)
    throws UTLFException {
    
    if(opConfig.sortargs.size()>0 && array.size()>0)
      array.sort(new DictComparator<>(opConfig.sortargs));
    
    UArray ua = new UArray();
    for(UObject o: array) {
      if(o.isDict()) {
        UDict d = (UDict)o;
        d = operate(d);
        UObject k = d.getObject(key);
        if(k!=null && k.isDict())
          k = d.getNodeObject(key);
        if(k!=null) {
          ua.addObject(k,true);
        } else {
          System.err.println("No Key. (use \"unknown\")");
          String kn = "unknown";
          ua.addObject(new UString(kn));
        }
      } else {
        throw new UTLFException("Not Dict.");
      }
    }
    return ua;
  }
  
  private static void opList(Writer dst, Reader src, String key)
      throws UTLFException, IOException, URISyntaxException {
    
    final UArray array = new UArray(new UTLF(src).getObjectList());
    final UArray ua = opList(array, key);
    
    UTLF utlf = new UTLF();
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.title != null)
      utlf.setTitle(opConfig.title);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentArray(ua);
    utlf.write(dst);
  }
  
  /**
   * Groups recursively: the first path splits the array into a dictionary, each group is
   * classified by the remaining paths, and at the last level each group becomes the list of its
   * key values when key is valid. Example: paths [dept, year] with key name give {dept value:
   * {year value: [names]}}. An empty path list gives an empty dictionary.
   */
  private static UDict opClassify(UArray array, List<UPath> pathList, String key)
    throws UTLFException {
    
    UDict dict = new UDict();
    if(pathList.size()>1) {
      dict = opDict(array, pathList.get(0), false);
      for(String kn: dict.getKeySet()) {
        dict.putObject(kn, opClassify(new UArray(dict.getObjectList(UObject.class, kn)),
                                      pathListCdr(pathList), key));
      }
    } else if(pathList.size()==1) {
      dict = opDict(array, pathList.get(0), false);
      for(String kn: dict.getKeySet())
        if(textIsValid(key))
          dict.putObject(kn, opList(new UArray(dict.getObjectList(UObject.class, kn)), key));
    }
    return dict;
  }
  
  private static void opClassify(Writer dst, Reader src, List<String> ckeys, String key)
      throws UTLFException, IOException, URISyntaxException {
    
    final UArray array = new UArray(new UTLF(src).getObjectList());
    final List<UPath> pathList = opConfig.parsePathList(ckeys);
    
    final UDict dict = opClassify(array, pathList, key);
    
    UTLF utlf = new UTLF();
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    if(opConfig.title != null)
      utlf.setTitle(opConfig.title);
    if(opConfig.scope!=null)
      utlf.setScope(opConfig.scope);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst);
  }
  
  /**
   * Builds a lookup table: each string at key becomes a table key mapped to the value at the value
   * path, or to UNull when absent. Example: {id: "a", v: 1} with key id and value v gives {a: 1};
   * several strings at key give several entries.
   */
  private static UDict opMakeTable(UDict dict, String key, String value) throws UTLFException {
    UDict ndict = new UDict();
    for(UObject o: dict.getObjectList(UObject.class, "")) {
      if(o.isDict()) {
        UDict d = (UDict)o;
        
        String kv = null, vv = null;
        UObject v = d.getNodeObject(value); 
        if(v==null) {
          if(!opConfig.ignore_novalue)
            System.err.println("No Value. (using UNull)");
          v = new UNull();
        }
        
        for(UString k: d.getObjectList(UString.class, key)) {
          kv = k.getText();
          ndict.addNodeObject(kv, v, true);
        }
      } else {
        throw new UTLFException("Not Dict.");
      }
    }
    
    return ndict;
  }
  
  /**
   * With more than one key, groups by the first and builds a nested table of each group from the
   * remaining keys; every level is passed through operate before it is returned.
   */
  private static UDict opMakeTable(UDict dict, List<String> keys, String value) throws UTLFException {
    if(keys.size()>1) {
      dict = opDict(dict, new UPath(keys.get(0)));
      for(String k1: dict.getKeySet()) {
        final UObject o = dict.getObject(k1);
        UDict ndict = new UDict();
        ndict.putObject("", o);
        ndict = opMakeTable(ndict, stringListCdr(keys), value);
        dict.putObject(k1, ndict);
      }
    } else {
      dict = opMakeTable(dict, keys.get(0), value);
    }
    dict = operate(dict);
    return dict;
  }
  
  /**
   * The title comes from the keyname option and is set even when null.
   */
  private static void opMakeTable(Writer dst, Reader src,
                                  String title, List<String> keys, String value)
      throws UTLFException, IOException, URISyntaxException {
    
    UDict dict = new UTLF(src).getContentDict();
    dict = opMakeTable(dict, keys, value);
    
    UTLF utlf = new UTLF();
    if(opConfig.utlfid != null)
      utlf.setID(opConfig.utlfid);
    utlf.setTitle(title);
    utlf.setDateNow();
    utlf.setContentDict(dict);
    utlf.write(dst);
  }
  
  /**
   * 辞書中の空の定義を削除する
   * @param dict 辞書
   */
  private static void removeEmpty(UDict dict) {
    // Removes nulls, empty strings, and dictionaries or arrays left empty after cleaning their own
    // contents. Keys are collected first and removed after the loop so the key set is not changed
    // while iterated. Example: {a: "", b: {c: null}} becomes {}.
    if(dict==null)
      return;
    List<String> removeList = new ArrayList<String>();
    for(String kn: dict.getKeySet()) {
      UObject o = dict.getObject(kn);
      if(o.isNull()) {
        removeList.add(kn);
      } else if(o.isString()) {
        if(!textIsValid(o.asString().getText()))
          removeList.add(kn);
      } else if(o.isDict()) {
        UDict d = o.asDict();
        removeEmpty(d);
        if(d.isEmpty())
          removeList.add(kn);
      } else if(o.isArray()) {
        UArray a = o.asArray();
        removeEmpty(a);
        if(a.isEmpty())
          removeList.add(kn);
      }
    }
    for(String kn: removeList)
      dict.removeObject(kn);
  }
  
  /**
   * 配列中の空の定義を削除する
   * @param array 配列
   */
  private static void removeEmpty(UArray array) {
    // Array counterpart of removeEmpty(UDict), with the same rules and the same
    // collect-then-remove order.
    List<UObject> removeList = new ArrayList<UObject>();
    for(UObject o: array) {
      if(o.isNull()) {
        removeList.add(o);
      } else if(o.isString()) {
        if(!textIsValid(o.asString().getText()))
          removeList.add(o);
      } else if(o.isDict()) {
        UDict d = o.asDict();
        removeEmpty(d);
        if(d.isEmpty())
          removeList.add(o);
      } else if(o.isArray()) {
        UArray a = o.asArray();
        removeEmpty(a);
        if(a.isEmpty())
          removeList.add(o);
      }
    }
    for(UObject o: removeList)
      array.removeObject(o);
  }
  
  /**
   * The option is bit 1 plus only bits 2 and 4 of the configured normalize option.
   */
  private static void opTextNormalize(Writer dst, Reader src) throws UTLFException, IOException {
    UTLFFactory.normalizeRDF(dst, src, 
                             1 | (utlfOperation.getNormalizeOption() & 6),
                             opConfig.utlfid, nowAsUTCDateTime());
  }
  
  /**
   * Normalizes one file, making up to ten attempts; a false result or an exception leads to a
   * retry, and before each retry the source text is printed. After ten failures a final message is
   * printed.
   */
  private static class WorkerNormalize {
    File dfn, sfn;
    WorkerNormalize(File d, File s) { dfn=d; sfn=s; }
    public void normalize() {
      boolean ret = false;
      for(int tries=1;tries<=10;tries++) {
        try {
          ret = UTLFFactory.normalizeRDF(dfn, sfn,
                                    1 |
                                    (utlfOperation.getNormalizeOption() & 6) |
                                    8,
                                    opConfig.utlfid, nowAsUTCDateTime());
          if(ret)
            break;
        } catch (UTLFException|IOException ex) {
          System.err.println("WorkerNormalize("+tries+").execute: src="+sfn+": "+ex);
        }
        System.err.println("WorkerNormalize("+tries+"): Retrying : src="+sfn);
        try { System.err.println(fileToBuffer(sfn).toString()); } catch(IOException e) { }
      }
      if(!ret)
        System.err.println("WorkerNormalize: Failed to normalize : src="+sfn);
    }
  }
  
  private static void opNormalize(Writer dst, Reader src) throws UTLFException, IOException {
    // Same option as opTextNormalize with bit 8 added.
    UTLFFactory.normalizeRDF(dst, src,
                             1 |
                               (utlfOperation.getNormalizeOption() & 6) |
                               8,
                             opConfig.utlfid, nowAsUTCDateTime());
  }
  
  /**
   * Each output file keeps the source's base name and is placed by makePathedFile; workers are
   * only started here and are joined by the wait at the end of main.
   */
  private static void opNormalize(List<String> files) throws UTLFException, IOException {
    for(String fn: files) {
      File src = new File(fn);
      File dst = opConfig.makePathedFile(src.getName().toString());
      System.err.println("\tIN: "+src+" -> OUT: "+dst);
      opConfig.startWorker((new WorkerNormalize(dst,src))::normalize);
    }
  }
  
  /**
   * Base of the rewrite steps run by operate(UDict); code selects the subclass to cast to.
   */
  static class Op {
    OpCode code;
    Op(OpCode op) { code = op; }
  }
  
  /**
   * The lookup table is the content dictionary of the given UTLF; srckeys must hold at least one
   * key.
   */
  static class ValueConversion extends Op {
    List<String> srckeys;
    UPath dstpath = null;
    UTLF utlf = null;
    UDict lut = null;
    ValueConversion(UPath dp, UTLF u, List<String> sk) throws UTLFException {
      super(OpCode.OP_CONVERSION);
      srckeys = sk; dstpath = dp; lut = u.getContentDict();
    }
  }
  
  static class Move extends Op {
    UPath srcpath;
    UPath dstpath;
    String srckey = null;
    Move(UPath sk, UPath dk) {
      super(OpCode.OP_MOVE);
      srcpath = sk;
      dstpath = dk;
    }
  }
  
  static class Duplicate extends Op {
    UPath srcpath;
    UPath dstpath;
    Duplicate(UPath sk, UPath dk) {
      super(OpCode.OP_DUPLICATE);
      srcpath = sk;
      dstpath = dk;
    }
  }
  
  /**
   * type is one of the names matched in makeCastedObject.
   */
  static class ValueCast extends Op {
    String type = "";
    UPath srcpath = null;
    UPath dstpath = null;
    ValueCast(String t, UPath sk, UPath dk) {
      super(OpCode.OP_CAST);
      type = t;
      srcpath = sk; dstpath = dk;
    }
  }
  
  static class RenameKey extends Op {
    String oldkey = "";
    String newkey = "";
    RenameKey(String o, String n) {
      super(OpCode.OP_RENAME);
      oldkey = o; newkey = n;
    }
  }
  
  static class ExtractKey extends Op {
    Set<String> keys;
    ExtractKey(Set<String> k) {
      super(OpCode.OP_EXTRACT);
      keys = k;
    }
  }
  
  static class DeleteKey extends Op {
    Set<String> keys;
    DeleteKey(Set<String> k) {
      super(OpCode.OP_DELETE);
      keys = k;
    }
  }
  
  static class IfEQRemove extends Op {
    UPath key1, key2;
    IfEQRemove(UPath k1, UPath k2) {
      super(OpCode.OP_IFEQREMOVE);
      key1 = k1; key2 = k2;
    }
  }
  
  /**
   * Keys are plain top-level names, not paths.
   */
  static class CheckEQ extends Op {
    String key1, key2;
    CheckEQ(String k1, String k2) {
      super(OpCode.OP_CHECKEQ);
      key1 = k1; key2 = k2;
    }
  }
  
  static class NameMagic extends Op {
    UPath path_en, path_ja, path_pr;
    NameMagic(UPath en, UPath ja, UPath pr) {
      super(OpCode.OP_NAME_MAGIC);
      path_en = en; path_ja = ja; path_pr = pr;
    }
  }
  
  /**
   * One select test: op is one of <=, <, >=, >, = or !=, value is compared as text, and dresult is
   * the result used when path is missing.
   */
  static class Condition {
    UPath path;
    String op, value;
    boolean dresult;
    Condition(UPath p, String o, String v, boolean dv) {
      path   = p;
      op     = o;
      value  = v;
      dresult = dv;
    }
  }
  
  /**
   * isPronounce selects reading-order comparison of the texts for this sort key.
   */
  static class SortArg {
    UPath path;
    boolean isPronounce;
    SortArg(UPath p, boolean isP) {
      path = p;
      isPronounce = isP;
    }
  }

  /**
   * Shared by all operations and workers; main registers the key handlers, and the normalize
   * command turns on its flags before running.
   */
  static UOperation utlfOperation = new UOperation();
  
  /**
   * Set once in main from the arguments before any operation runs; nearly every operation reads
   * it.
   */
  private static Config opConfig;
  
  /**
   * Replaced by GridInitializer when this class runs as a grid machine.
   */
  static EDB edb;
  
  public static void main(String[] args) throws Exception {
    
    try {
      // Both streams are rewrapped as UTF-8 with auto-flush, so output is encoded and flushed the
      // same way on every platform.
      System.setOut(new PrintStream(System.out, true, "UTF-8"));
      System.setErr(new PrintStream(System.err, true, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
    System.err.println(ex);
    }
    
    if(args.length>=1 && args[0].equals("-version")) {
      System.out.println(Double.toString(UTLFOperate_VERSION));
      System.exit(0);
    }
    
    if(args.length==0)
      usage_and_exit();
    
    edb = new EDB();
    edb.standalone();
    edb.setTextOperationVerbose(false);
    
    // Key handlers from LRep are registered before the configuration is parsed.
    for(LRep.KeyHandler hdr: LRep.keyHandlers)
      utlfOperation.addKeyHandler(hdr.type, hdr.idHdr);
    
    opConfig = new Config(args);
    
    // RepIO and LRep read these static settings, so they must be set before any repository or file
    // operation.
    RepIO.opConfig = opConfig;
    LRep.localRepositoryTopDir = opConfig.topDir;
    
    // The key store password is the first line of the pkcs12pass file when one is given; otherwise
    // it is read from standard input after a prompt. Initialization failure exits with status 1.
    if(textIsValid(opConfig.pkcs12file)) {
      String s = null;
      if(textIsValid(opConfig.pkcs12pass)) {
        final BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(opConfig.pkcs12pass))));
        s = sin.readLine();
        sin.close();
      }
      if(s==null) {
        final BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        System.err.print("pkcs12 decryption password: ");
        s = sin.readLine();
      }
      if(!edb.pkiInitialize(opConfig.pkcs12file, s.toCharArray())) {
        System.err.println("Failed to initialize EdbPKI.");
        System.exit(1);
      }
    }
    
    // The SSL socket factory is set up only when CA certificates, the key store file, its password
    // file and CRL locations are all given.
    if(opConfig.pkiCACerts.size()>0 &&
        textIsValid(opConfig.pkcs12file) && textIsValid(opConfig.pkcs12pass) &&
        opConfig.pkiCRLURLs.size()>0) {
      RMSSLClientSocketFactory.initialize(opConfig.pkiCACerts.toArray(new File[0]),
                                          new File(opConfig.pkcs12file), new File(opConfig.pkcs12pass),
                                          opConfig.pkiCRLURLs.toArray(new File[0]));
    }
    
    if(opConfig.gridName != null) {
      setupGrid(opConfig, opConfig.gridName);
    }
    
    if(!opConfig.quiet)
      System.err.print(opConfig.op+":");
    
    if(opConfig.dictDir != null)
      utlfOperation.setup(new File(opConfig.dictDir));
    
    int status = 0;
    
    // Puts the grid on standby, then parses and serializes a one-entry UTLF once per configured
    // worker, waits ten seconds and exits without the common shutdown below.
    if("rmi-standby".equals(opConfig.op)) {
      if(mediaGrid!=null) {
        System.err.println("\tGridName: "+opConfig.gridName);
        mediaGrid.standby();
        
        try { Thread.sleep(1000); } catch(InterruptedException ex) { }
        
        UDict dict = new UDict();
        dict.putNodeObject("Standby", new UString("Standby"));
        UTLF utlf = new UTLF();
        utlf.setContentDict(dict);
        
        final CharSequence rdf = utlf.getRDF();
        for(int i=0; i<opConfig.workers; i++) {
          try (
            StringReader rdr = new StringReader(rdf.toString());
          ) {
            new UTLF(rdr).getRDF();
          }
        }
        
        try { Thread.sleep(10000); } catch(InterruptedException ex) { }
      }
      System.exit(0);
    } else if("standby-resolver".equals(opConfig.op)) {
      
      System.err.println();
      final UTLFResolver resolver = opConfig.makeRepositoryResolver(0);
      if(resolver != null)
        for(int i=0; i<opConfig.workers; i++)
          resolver.resolve(new UTLFId("EID=100000","edb.example"));
        
      try { Thread.sleep(10000); } catch(InterruptedException ex) { }
      System.exit(0);
    } else if("rmi-purge".equals(opConfig.op)) {
      if(mediaGrid!=null) {
        mediaGrid.purge();
        mediaGrid = null;
      }
    } else if("rmi-terminate".equals(opConfig.op)) {
      if(mediaGrid!=null) {
        mediaGrid.terminate();
        mediaGrid = null;
      }
      
    } else if("concatenate".equals(opConfig.op)) {
      opConcatenate(opConfig.createWriter(opConfig.dst), opConfig.rargs);
      
    } else if("count".equals(opConfig.op)) {
      opCount(opConfig.createReader(opConfig.src));
    } else if("countObjects".equals(opConfig.op)) {
      opCountObjects(opConfig.createWriter(opConfig.dst), opConfig.rargs);
    } else if("rdb-count".equals(opConfig.op)) {
      opRdbCount(opConfig.createWriter(opConfig.dst), opConfig.rargs);
    } else if("birthdate".equals(opConfig.op)) {
      (new Birthdate(edb)).operate(opConfig, opConfig.rargs);
    } else if("equivalent-id".equals(opConfig.op)) {
      (new EquivalentID(edb)).operate(opConfig, opConfig.rargs);
    } else if("sa".equals(opConfig.op)) {
      (new SA(edb)).operate(opConfig, opConfig.rargs);
    } else if("admission".equals(opConfig.op)) {
      (new Admission()).operate(opConfig, opConfig.rargs);
    } else if("spreadsheet".equals(opConfig.op)) {
      (new SpreadSheet(edb)).operate(opConfig, opConfig.rargs);
    } else if("pa".equals(opConfig.op)) {
      (new PA(edb)).operate(opConfig, opConfig.rargs);
    } else if("fa".equals(opConfig.op)) {
      (new FA(edb)).operate(opConfig, opConfig.rargs);
    } else if("e-rad".equals(opConfig.op)) {
      (new ERAD(edb)).operate(opConfig, opConfig.rargs);
    } else if("isUnique".equals(opConfig.op)) {
      opIsUnique(opConfig.rargs, new UPath(opConfig.key));
    } else if("variation".equals(opConfig.op)) {
      opVariation(opConfig.rargs, new UPath(opConfig.key));
    } else if("rdb-query".equals(opConfig.op)) {
      opRdbQuery(opConfig.createWriter(opConfig.dst), opConfig.rargs);
    } else if("extract".equals(opConfig.op)) {
      opExtract(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.rargs);
    } else if("extract2".equals(opConfig.op)) {
      opExtract2(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.parsePathList(opConfig.rargs));
    } else if("select".equals(opConfig.op)) {
      opSelect(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src));
    } else if("rdb-select".equals(opConfig.op)) {
      opRdbSelect(opConfig.createWriter(opConfig.dst), opConfig.rargs);
    } else if("collect".equals(opConfig.op)) {
      opCollect(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src));
    } else if("delete".equals(opConfig.op)) {
      opDelete(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.rargs);
      
    } else if("slice".equals(opConfig.op)) {
      // Several commands take either a list of files (no src and at least one argument) or a
      // single reader on src.
      if(opConfig.src == null && opConfig.rargs.size()>0)
        opSlice(opConfig.rargs, opConfig.key);
      else
        opSlice(opConfig.createReader(opConfig.src), opConfig.key);
    } else if("rdb-insert".equals(opConfig.op)) {
      if(opConfig.src == null && opConfig.rargs.size()>0)
        opRdbInsert(opConfig.rargs, opConfig.key);
      else
        opRdbInsert(opConfig.createReader(opConfig.src), opConfig.key);
    } else if("rdb-make-database".equals(opConfig.op)) {
      opRdbMakeDatabase();
    } else if("rdb-makeindex".equals(opConfig.op)) {
      opRdbMakeIndex();
    } else if("distribute".equals(opConfig.op)) {
      UPath destPath = opConfig.parsePath(opConfig.keyname);
      if(opConfig.src == null && opConfig.rargs.size()>0)
        opDistribute(opConfig.rargs, destPath);
      else
        opDistribute(opConfig.createReader(opConfig.src), destPath);
    } else if("reference".equals(opConfig.op)) {
      opReference(opConfig.createReader(opConfig.src), opConfig.rargs);
    } else if("propagate".equals(opConfig.op)) {
      opPropagate(opConfig.createReader(opConfig.src), opConfig.parsePath(opConfig.keyname));
      
    } else if("dict-add-item".equals(opConfig.op)) {
      opDictAddItem(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src),
                        opConfig.key, opConfig.rargs.get(0));
    } else if("dict".equals(opConfig.op)) {
      opDict(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.key);
    } else if("list".equals(opConfig.op)) {
      opList(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.key);
    } else if("classify".equals(opConfig.op)) {
      opClassify(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src), opConfig.rargs, opConfig.key);
      
    } else if("text-normalize".equals(opConfig.op)) {
      opTextNormalize(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src));
    } else if("normalize".equals(opConfig.op)) {
      // Both flags are set before either normalize variant runs, and workers read them from the
      // shared utlfOperation.
      utlfOperation.setNormalizeWithKey(true);
      utlfOperation.setTextNormalize(true);
      if(opConfig.src == null && opConfig.rargs.size()>0)
        opNormalize(opConfig.rargs);
      else
        opNormalize(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src));
    } else if("diff".equals(opConfig.op)) {
      status = opDiff(opConfig.createReader(opConfig.src), opConfig.rargs);
      
    } else if("maketable".equals(opConfig.op)) {
      opMakeTable(opConfig.createWriter(opConfig.dst), opConfig.createReader(opConfig.src),
                      opConfig.keyname, opConfig.rargs, opConfig.value);
      
    } else if("listprint".equals(opConfig.op)) {
      HTMLPrint.opListPrint(opConfig, opConfig.dst, opConfig.createReader(opConfig.src), opConfig.rargs);
    } else if("print".equals(opConfig.op)) {
      HTMLPrint.opPrint(opConfig, opConfig.dst, opConfig.createReader(opConfig.src), opConfig.src);
    } else if("makehtml".equals(opConfig.op)) {
      HTMLPrint.opMakeHTML(opConfig, opConfig.dst, opConfig.createReader(opConfig.src), opConfig.rargs.get(0));
    } else if("listhtml".equals(opConfig.op)) {
      HTMLPrint.opListHTML(opConfig, opConfig.createReader(opConfig.src));
    } else if("rdb-listregist".equals(opConfig.op)) {
      opRdbListRegist(opConfig.createReader(opConfig.src));
    } else if("listregist".equals(opConfig.op)) {
      opListRegist(opConfig.createReader(opConfig.src));
    } else if("rdb-select-listregist".equals(opConfig.op)) {
      opRdbSelectListRegist(opConfig.rargs);
    } else if("regist".equals(opConfig.op)) {
      if(opConfig.src == null && opConfig.rargs.size()>0)
        opRegist(opConfig.rargs);
      else
        opRegist(opConfig.createReader(opConfig.src));
    } else if("retrieve".equals(opConfig.op)) {
      opRetrieve(opConfig.createWriter(opConfig.dst), new UTLFId(opConfig.rargs.get(0)));
    } else if("retrieve-list".equals(opConfig.op)) {
      opRetrieveList(opConfig.createReader(opConfig.src));
    } else if("retrieve-to-cache".equals(opConfig.op)) {
      opRetrieveToCache(opConfig.rargs);
    } else if("retrieve-list-to-cache".equals(opConfig.op)) {
      opRetrieveListToCache(opConfig.createReader(opConfig.src));
      
    } else if("dicthtml".equals(opConfig.op)) {
      HTMLPrint.opDictHTML(opConfig, opConfig.dst, opConfig.createReader(opConfig.src), opConfig.rargs);
    } else if("dictprint".equals(opConfig.op)) {
      HTMLPrint.opDictPrint(opConfig, opConfig.dst, opConfig.createReader(opConfig.src), opConfig.rargs);
    } else if("tableprint".equals(opConfig.op)) {
      HTMLPrint.opTablePrint(opConfig, opConfig.dst, opConfig.createReader(opConfig.src));
      
    } else if("convert".equals(opConfig.op)) {
      (new Converter()).operate(opConfig, opConfig.rargs);
    } else if("evalsheet".equals(opConfig.op)) {
      (new EvalSheet()).operate(opConfig, opConfig.rargs);
    } else if("issn".equals(opConfig.op)) {
      (new ISSN.Common()).operate(opConfig, opConfig.rargs);
    } else if("uid".equals(opConfig.op)) {
      (new UID()).operate(opConfig, opConfig.rargs);
    } else if("elsevier".equals(opConfig.op)) {
      (new Elsevier()).operate(opConfig, opConfig.rargs);
    } else if("test".equals(opConfig.op)) {
      // Prints whether UPath sets find exact and partial paths, then splits each argument
      // identifier into its parts.
      HashSet<UPath> set = new HashSet<UPath>();
      set.add(new UPath("1","2","3"));
      set.add(new UPath("4","5","6"));
      set.add(new UPath("7","8","9"));
      System.err.println(set.contains(new UPath("4","5")));
      System.err.println(set.contains(new UPath("4","5","6")));
      System.err.println(set.contains(new UPath("4","5","7")));
      System.err.println(set.contains(new UPath("1","5","6")));
      
      for(String id: opConfig.rargs) {
        UTLFId uid = new UTLFId(id);
        System.out.println("Src: "+id);
        System.out.println("LocalPart: "+uid.getLocalPart());
        System.out.println("EID: "+uid.getLocalId(Pattern.compile("^EID=(.*)$"),1));
        System.out.println("SystemId: "+uid.getSystemId());
        System.out.println("UTLFId: "+uid.toString());
      }
    } else if("test-gnuplot".equals(opConfig.op)) {
      // Starts 256 threads that each plot to their own PNG file, then joins them all.
      if(opConfig.graph_config!=null)
        GnuPlot.initialize(opConfig.graph_config);
      StringBuffer sb = new StringBuffer();
      sb.append("plot sin(x)");
      
      ArrayList<Thread> list = new ArrayList<Thread>();
      for(int i=0; i<256; i++) {
        final int idx = i;
        Thread th = new Thread() {
          @Override
          public void run() {
            try {
              GnuPlot.plot(new File("xxx"+idx+".png"), "set terminal png size 1024,768 font '$GnuPlotFontDir/OTF/HiraginoMaruGoProN-W4.otf' 12", sb);
            } catch (IOException ex) {
              System.err.println(ex);
            }
          }
        };
        list.add(th);
        th.start();
      }
      for(Thread th: list) {
        try {
          th.join();
        } catch (InterruptedException ex) {
          System.err.println(ex);
        }
      }
    } else if("rdbtest".equals(opConfig.op)) {
      UTLFOperate.rdbtest(opConfig);
    } else {
      usage_and_exit();
    }
    
    // Waits for any workers still running, such as file normalization, before vacuuming the grid
    // and exiting with the status.
    opConfig.waitForWorkers();
    if(mediaGrid!=null) {
      mediaGrid.vacuum();
      if(RMI.getVerbose())
        mediaGrid.showStatistics(System.err);
    }
    
    System.exit(status);
  }
  
  /**
   * Drops and recreates a two-column table and inserts two rows through a connection cluster sized
   * by rdbConnections; SQL errors are printed.
   */
  static void rdbtest(Config config) {
    try {
      final PgRDB.Cluster<RDB> rdb = RDB.createCluster(RDB::new,
          "jdbc:postgresql://db.example:5432/logistics?user=utlf&password=",
          config.rdbConnections, config.rdbTimeToPreserveIdlingConnection);
      rdb.start();
      
      final PgRDB.Table table = new PgRDB.Table("t_student");
      final PgRDB.Column CT_sid = new PgRDB.Column("sid");
      final PgRDB.Column CT_name = new PgRDB.Column("name");
      
      rdb.dropTable(table);
      
      final List<PgRDB.Column> columns = new ArrayList<PgRDB.Column>();
      columns.add(CT_sid);
      columns.add(CT_name);
      rdb.createTable(table, columns);
      
      final List<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
      cvs.add(CT_sid.createValue("1"));
      cvs.add(CT_name.createValue("aaaa"));
      rdb.insertInto(table, cvs);
      
      cvs.clear();
      cvs.add(CT_sid.createValue("2"));
      cvs.add(CT_name.createValue("bbbb"));
      rdb.insertInto(table, cvs);
      
      rdb.vacuum();
      rdb.terminate();
      
    } catch(SQLException ex) {
      System.err.println(ex);
    }
  }
  
  /**
   * Null when no grid is named, when setup fails, or when the grid has no machines.
   */
  private static MediaGrid<MediaMachine> mediaGrid = null;
  
  private static void setupGrid(Config config, String gridName) {
    try {
      RMI.setVerbose(config.rmiVerbose);
      
      // The grid description is read from a remote server list by grid name; SSL defaults to false
      // when the description does not set it.
      final UDict gridDict = Media.getRemoteMachineGrid(new URL("https://cms.example/dist/EDB/Java/lib/rmi/config/servers.utlf"), gridName);
      UTLFFactory.RemoteMachineSpec spec = Media.getRemoteMachineSpec(gridDict.getBoolean("SSL", false), null);
      spec.setName(UTLFOperate.class.getName());
      spec.setImplCodebase(UTLFOperate_dist_Codebase);
      mediaGrid = Media.createMediaGrid(gridDict, spec, new GridInitializer());
      
      // The grid is installed globally only when it has at least one machine.
      if(mediaGrid!=null && mediaGrid.size()>0)
        Media.setMediaGrid(mediaGrid);
      else
        mediaGrid = null;
    } catch (UTLFException|IOException|NotBoundException ex) {
      System.err.println(ex);
    }
  }
  
  /**
   * Set after the first successful grid initialization in this JVM, so later calls return at once.
   */
  private static AtomicBoolean gridInitialized = new AtomicBoolean();
  
  /**
   * Runs on grid machines; the lock on gridInitialized makes the setup happen once. It creates a
   * standalone EDB and the XML builder and transformer. If the superclass setup fails it returns
   * false and the next call tries again.
   */
  public static class GridInitializer extends MediaMachineImpl.Initializer {
    @Override
    public Boolean execute(PrintWriter err) throws Exception {
      synchronized(gridInitialized) {
        if(gridInitialized.get())
          return true;
        if(!super.execute(err))
          return false;
        edb = new EDB();
        edb.standalone();
        edb.setTextOperationVerbose(false);
        xmlCreateBuilder(true, true, true, null);
        xmlCreateTransformer();
        gridInitialized.set(true);
        return true;
      }
    }
  }
}
