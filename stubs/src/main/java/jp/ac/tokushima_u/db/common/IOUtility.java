// Replacement for the absent jp.ac.tokushima_u library: UTF-8 readers and writers, whole-file
// reading. Written from its callers.
package jp.ac.tokushima_u.db.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOUtility {
  public static final Charset CS_UTF8 = StandardCharsets.UTF_8;

  public static BufferedReader openReader(File file) throws FileNotFoundException {
    return new BufferedReader(new InputStreamReader(new FileInputStream(file), CS_UTF8));
  }

  public static Writer openWriter(File file) throws FileNotFoundException {
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), CS_UTF8));
  }

  /** A UTF-8 print writer on the file (its missing folders are made); with a null file, a writer that discards everything. */
  public static PrintWriter openPrintWriter(File file) throws FileNotFoundException {
    return openPrintWriter(file, CS_UTF8);
  }

  public static PrintWriter openPrintWriter(File file, Charset charset) throws FileNotFoundException {
    if (file != null && file.getParentFile() != null) file.getParentFile().mkdirs();
    OutputStream os = file == null ? OutputStream.nullOutputStream() : new FileOutputStream(file);
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, charset)));
  }

  /** The whole content of the file; null for no file. */
  public static byte[] fileToBuffer(File file) throws IOException {
    if (file == null) return null;
    try (InputStream in = new FileInputStream(file)) {
      return in.readAllBytes();
    }
  }
}
