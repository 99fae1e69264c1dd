// Replacement for the absent jp.ac.tokushima_u library, written from its callers: the SSL set-up of the grid's
// clients from CA certificates, a PKCS#12 key and CRLs. In-process stand-in: the in-process grid opens no
// connection; initialize only loads and checks the files with the JDK's KeyStore/CertificateFactory.
package jp.ac.tokushima_u.db.rmi.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;

public class RMSSLClientSocketFactory {
  /** Checks that caCerts and crls parse and that the key in pkcs12 opens with the password in the first line of passFile. */
  public static void initialize(File[] caCerts, File pkcs12, File passFile, File[] crls) throws IOException, GeneralSecurityException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for(File f: caCerts) {
      try(InputStream in = new FileInputStream(f)) {
        if(cf.generateCertificates(in).isEmpty()) throw new CertificateException("no certificate in " + f);
      }
    }
    for(File f: crls) {
      try(InputStream in = new FileInputStream(f)) {
        cf.generateCRLs(in);
      }
    }
    char[] pass = new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8).split("\r?\n", 2)[0].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try(InputStream in = new FileInputStream(pkcs12)) {
      keys.load(in, pass);
    }
    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).init(keys, pass);
  }
}
