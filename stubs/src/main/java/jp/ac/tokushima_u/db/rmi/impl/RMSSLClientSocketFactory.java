// Replacement for the absent jp.ac.tokushima_u library, written from its callers: the SSL socket factory of the
// grid's clients, set up from CA certificates, a PKCS#12 key and CRLs. In-process stand-in: the in-process grid
// opens no connection; initialize only loads and checks the files with the JDK's KeyStore/CertificateFactory.
package jp.ac.tokushima_u.db.rmi.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.server.RMIClientSocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RMSSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
  private static final long serialVersionUID = 1L;
  private static volatile SSLContext context;

  /** Trusts caCerts, presents the key in pkcs12 (password: the first line of passFile) and rejects what crls revoke. */
  public static void initialize(File[] caCerts, File pkcs12, File passFile, File[] crls) throws IOException, GeneralSecurityException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    int n = 0;
    for(File f: caCerts) {
      try(InputStream in = new FileInputStream(f)) {
        for(Certificate c: cf.generateCertificates(in)) trust.setCertificateEntry("ca" + (n++), c);
      }
    }
    String[] lines = new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8).split("\r?\n", 2);
    char[] pass = lines[0].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try(InputStream in = new FileInputStream(pkcs12)) {
      keys.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pass);
    List<CRL> l_crls = new ArrayList<CRL>();
    for(File f: crls) {
      try(InputStream in = new FileInputStream(f)) {
        l_crls.addAll(cf.generateCRLs(in));
      }
    }
    PKIXBuilderParameters params = new PKIXBuilderParameters(trust, new X509CertSelector());
    params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(l_crls)));
    params.setRevocationEnabled(!l_crls.isEmpty());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(new CertPathTrustManagerParameters(params));
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    context = ctx;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    SSLContext ctx = context;
    if(ctx == null) throw new IOException("RMSSLClientSocketFactory is not initialized");
    return ctx.getSocketFactory().createSocket(host, port);
  }
}
