/*
 * Saves a UTLF to a file through UTLFFactory, printing any UTLFException or IOException to
 * standard error rather than passing it to the caller.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;

public class UTLFSaver {
    static void save(File file, UTLF utlf) {
        try {
            UTLFFactory.save(file, utlf);
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
    }
}
