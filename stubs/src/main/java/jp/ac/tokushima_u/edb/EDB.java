// Replacement for the absent jp.ac.tokushima_u library: the engine the documents and printers belong
// to; it runs standalone (no server) and can hold a PKCS#12 key store. Written from its callers.
package jp.ac.tokushima_u.edb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

public class EDB {
  private boolean standalone = false;
  private boolean textOperationVerbose = true;
  private KeyStore keyStore;

  /** Works on its own, without an engine server. */
  public void standalone() { standalone = true; }

  public void setTextOperationVerbose(boolean verbose) { textOperationVerbose = verbose; }

  /**
   * Loads the PKCS#12 file with its password. Succeeds when the store opens and holds at least one
   * private key that the password unlocks.
   */
  public boolean pkiInitialize(String file, char[] pass) {
    try(InputStream in = new FileInputStream(file)) {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(in, pass);
      for(String alias : Collections.list(ks.aliases())) {
        if(ks.isKeyEntry(alias) && ks.getKey(alias, pass) != null) {
          keyStore = ks;
          return true;
        }
      }
      System.err.println("pkiInitialize: no private key in " + file);
    }
    catch(IOException | GeneralSecurityException ex) {
      System.err.println("pkiInitialize: " + file + ": " + ex.getMessage());
    }
    return false;
  }
}
