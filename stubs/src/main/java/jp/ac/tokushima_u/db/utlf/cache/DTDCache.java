// Replacement for the absent jp.ac.tokushima_u library: an entity resolver that keeps the DTDs (and
// other external entities) XML parsing asks for, in memory and in a local directory (system property
// "dtdcache.dir", default ~/.dtdcache). An entity that cannot be had resolves to an empty one.
// Written from its callers.
package jp.ac.tokushima_u.db.utlf.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDCache implements EntityResolver {
  private final Map<String,byte[]> cache = new ConcurrentHashMap<>();
  private final File dir;

  public DTDCache() {
    this(new File(System.getProperty("dtdcache.dir", System.getProperty("user.home") + "/.dtdcache")));
  }

  public DTDCache(File dir) {
    this.dir = dir;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    if (systemId == null)
      return null;
    byte[] b = cache.computeIfAbsent(systemId, this::load);
    InputSource src = new InputSource(new ByteArrayInputStream(b));
    src.setPublicId(publicId);
    src.setSystemId(systemId);
    return src;
  }

  private byte[] load(String systemId) {
    File f = new File(dir, URLEncoder.encode(systemId, StandardCharsets.UTF_8));
    try {
      if (f.isFile())
        return Files.readAllBytes(f.toPath());
      URLConnection c = new URL(systemId).openConnection();
      c.setConnectTimeout(5000);
      c.setReadTimeout(10000);
      byte[] b;
      try (InputStream in = c.getInputStream()) {
        b = in.readAllBytes();
      }
      dir.mkdirs();
      Files.write(f.toPath(), b);
      return b;
    } catch (IOException | RuntimeException ex) {
      System.err.println("DTDCache: " + systemId + ": " + ex);
      return new byte[0];
    }
  }
}
