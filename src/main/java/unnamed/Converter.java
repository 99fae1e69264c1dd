/*
 * Wraps a file's bytes in a new UTLF record and saves it to a destination file. operate takes the
 * first argument as the operation name and handles only "encapsule", which takes its source and
 * destination paths from the config and passes the rest of the arguments to opEncapsule.
 * opEncapsule turns option flags into an id, title, MIME type and scope, then calls encapsule.
 * encapsule builds the record with the current date and a content dictionary that holds the data
 * under an empty key.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;

////////////////////////////////////////////////////////////////////////////////////////////////////////
///// Operator for Converter
////////////////////////////////////////////////////////////////////////////////////////////////////////

public class Converter
  implements Operator
{
  /**
   * Reads options left to right from a copy of the argument list. A value flag at the end of the
   * list with nothing after it is skipped without an error. When a flag repeats, the last one
   * wins: "-public -private" gives "private".
   */
  private static void opEncapsule(Config config, File src, List<String> args, File dst)
        throws UTLFException, IOException
  {
    UTLFId id = null;
    String title = null;
    String mimetype = null;
    String scope = null;

    List<String> rargs = new ArrayList<>(args);
    while(rargs.size() > 0){
      // An unknown option is only reported; parsing goes on and the file is still saved.
      String opt = rargs.remove(0);
      switch(opt){
      case "-id":
        if(rargs.size() > 0) id = new UTLFId(rargs.remove(0));
        break;
      case "-title":
        if(rargs.size() > 0) title = rargs.remove(0);
        break;
      case "-mimetype":
        if(rargs.size() > 0) mimetype = rargs.remove(0);
        break;
      case "-public":
        scope = "public";
        break;
      case "-private":
        scope = "private";
        break;
      default:
        System.err.println("ERROR: Unknown Option: " + opt);
        break;
      }
    }

    UTLF u = encapsule(src, id, title, mimetype, scope);
    u.save(dst);
    // Ends the stderr status line that operate starts with print calls that add no newline.
    System.err.println();
  }

  /**
   * The title, MIME type and scope are applied only when textIsValid accepts them. The id is
   * applied only when it is non-null; otherwise the record keeps whatever id UTLF gives it by
   * default.
   */
  public static UTLF encapsule(File src, UTLFId id, String title, String mimetype, String scope)
        throws UTLFException, IOException
  {
    UTLF u = new UTLF();
    if(id != null) u.setID(id);
    if(TextUtility.textIsValid(title)) u.setTitle(title);
    u.setDateNow();
    UDict dict = new UDict();
    UData data = new UData(IOUtility.fileToBuffer(src));
    if(TextUtility.textIsValid(mimetype)) data.setDataType(mimetype);
    // The payload is the single dictionary entry, and its key is the empty string.
    dict.addObject("", data);
    u.setContentDict(dict);
    if(TextUtility.textIsValid(scope)) u.setScope(scope);
    return u;
  }

  ////////////////////////////////////////////////////////////////
  @Override
  public void operate(Config config, List<String> args)
        throws Exception
  {
    String op = null;
    // Removes the operation name from the caller's list, so opEncapsule sees only the options that
    // follow it.
    if(args.size() > 0) op = args.remove(0);
    // A missing or invalid operation name returns without doing anything.
    if(!TextUtility.textIsValid(op)) return;
    if(!config.quiet) System.err.print("\t" + op + ":");
    switch(op){
      case "encapsule":
        if(!config.quiet){
          System.err.print("\n\tIN: " + config.src);
          System.err.print("\n\tOUT: " + config.dst);
        }
        opEncapsule(config, new File(config.src), args, new File(config.dst));
        break;
      default:
        System.err.println("ERROR: Unknown Op: " + op);
        break;
    }
  }

}
