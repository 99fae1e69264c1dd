// Replacement for the absent jp.ac.tokushima_u library, written from its callers: the media grid's set-up.
// In-process stand-in: the grid's machines are worker pools in this JVM; no server is contacted.
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.media.grid.MediaMachineImpl;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UFalse;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class Media {
  /** A local servers document (system property, or environment variable) used in place of the servers URL. */
  private static final String SERVERS_PROPERTY = "utlf.grid.servers", SERVERS_ENV = "UTLF_GRID_SERVERS";

  private static volatile MediaGrid<MediaMachine> mediaGrid;

  /**
   * The dictionary of grid gridName ("SSL", "Machines": how many, "Workers": threads per machine) from the
   * servers document: the local file that SERVERS_PROPERTY / SERVERS_ENV names, or url when it is a file: URL.
   * Otherwise (the servers URL is never fetched) a grid of one in-process machine.
   */
  public static UDict getRemoteMachineGrid(URL url, String gridName) throws UTLFException, IOException {
    String path = System.getProperty(SERVERS_PROPERTY, System.getenv(SERVERS_ENV));
    File file = path != null && !path.isEmpty() ? new File(path) : "file".equals(url.getProtocol()) ? new File(url.getPath()) : null;
    if(file == null) {
      UDict dict = new UDict();
      dict.putNodeObject("Name", new UString(gridName));
      dict.putNodeObject("SSL", new UFalse());
      dict.putNodeObject("Machines", new UInteger(1));
      return dict;
    }
    UDict servers = new UTLF(file).getContentDict();
    UDict dict = servers != null ? servers.getObject(UDict.class, gridName) : null;
    if(dict == null) throw new UTLFException("No grid \"" + gridName + "\" in " + file);
    if(dict.getObject("Name") == null) dict.putNodeObject("Name", new UString(gridName));
    return dict;
  }

  public static UTLFFactory.RemoteMachineSpec getRemoteMachineSpec(boolean ssl, String name) {
    UTLFFactory.RemoteMachineSpec spec = new UTLFFactory.RemoteMachineSpec(ssl);
    if(name != null) spec.setName(name);
    return spec;
  }

  /** A grid of in-process machines as gridDict describes; each runs initializer when it stands by. */
  public static MediaGrid<MediaMachine> createMediaGrid(UDict gridDict, UTLFFactory.RemoteMachineSpec spec,
                                                        MediaMachineImpl.Initializer initializer) throws UTLFException, NotBoundException {
    String name = gridDict.getText("Name", "grid");
    int machines = (int)gridDict.getInteger("Machines", 1);
    int workers = (int)gridDict.getInteger("Workers", Runtime.getRuntime().availableProcessors());
    if(machines <= 0) throw new NotBoundException("Grid " + name + " has no machines");
    String prefix = spec != null && spec.getName() != null ? spec.getName() : name;
    List<MediaMachine> list = new ArrayList<MediaMachine>();
    for(int i = 0; i < machines; i++) list.add(new MediaMachineImpl(prefix + "#" + i, workers, initializer));
    return new MediaGrid<MediaMachine>(name, list);
  }

  public static void setMediaGrid(MediaGrid<MediaMachine> grid) {
    mediaGrid = grid;
  }

  public static MediaGrid<MediaMachine> getMediaGrid() {
    return mediaGrid;
  }
}
