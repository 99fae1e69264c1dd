// Replacement for the absent jp.ac.tokushima_u library: the Scopus id kinds (authors, sources, subjects, subject
// areas; names are URL-encoded in the id). Written from its callers.
package jp.ac.tokushima_u.db.logistics;

public class Scopus {
  private static final String SystemId = "Scopus.example";

  /** The id of the list of all subjects (code -> subject reference). */
  public final Logistics.Id ID_SubjectList
    = new Logistics.DefaultIdHandler("Scopus/List", SystemId, 1, "List=$1", false).createId("Subject");

  public static class AuthorIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public AuthorIdHandler() { super("Scopus/Author", SystemId, 1, "AUID=$1", false); }
  }

  public static class SourceIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public SourceIdHandler() { super("Scopus/Source", SystemId, 1, "Source=$1", true); }
  }

  public static class SubjectIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public SubjectIdHandler() { super("Scopus/Subject", SystemId, 1, "Subject=$1", true); }
  }

  /** Parts: the subject's name and the area's name. */
  public static class SubjectAreaIdHandler extends Logistics.DefaultIdHandler {
    private static final long serialVersionUID = 1L;
    public SubjectAreaIdHandler() { super("Scopus/SubjectArea", SystemId, 2, "Subject=$1/Area=$2", "[^/]+", true); }
  }
}
