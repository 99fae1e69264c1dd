// Replacement for the absent jp.ac.tokushima_u library: an entity resolver that serves the DTDs (and
// other external entities) XML parsing asks for from memory and a local directory (system property
// "dtdcache.dir", default ~/.dtdcache; file name: the URL-encoded system id), never from the network.
// An entity that is not there resolves to an empty one. Written from its callers.
package jp.ac.tokushima_u.db.utlf.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDCache implements EntityResolver {
  private final Map<String,byte[]> cache = new ConcurrentHashMap<>();
  private final File dir = new File(System.getProperty("dtdcache.dir", System.getProperty("user.home") + "/.dtdcache"));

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
      return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
    } catch (IOException ex) {
      System.err.println("DTDCache: " + systemId + ": " + ex);
      return new byte[0];
    }
  }
}
