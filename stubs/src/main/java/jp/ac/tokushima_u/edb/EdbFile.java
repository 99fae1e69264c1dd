// Replacement for the absent jp.ac.tokushima_u library: opening files of the engine. Written from its
// callers.
package jp.ac.tokushima_u.edb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EdbFile {
  public static InputStream openForRead(File file) throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }
}
