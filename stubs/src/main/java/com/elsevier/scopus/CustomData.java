// Replacement for the absent Scopus record library: a Scopus custom-data record (the item XML and
// its cited-by XML, held as data in one UTLF document) and what the callers read from it. Written from its callers.
package com.elsevier.scopus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class CustomData {
  static final String SystemId = "Scopus.com";
  public static final Logistics.DefaultIdHandler idHandler =
    new Logistics.DefaultIdHandler("Scopus/CustomData", SystemId, 1, "CustomData=EID=$1", false);
  public static final UTLFId ID_CustomDataList = listId();
  public static final UPath Path_ITEM = new UPath("item");
  public static final UPath Path_CITEDBY = new UPath("citedby");

  private static UTLFId listId() {
    try { return new UTLFId("List=CustomData", SystemId); }
    catch(UTLFException ex){ throw new ExceptionInInitializerError(ex); }
  }

  public static class AffiliationInfo {
    public String id;
    public String name;
    public boolean inJapan;
  }

  public static class AuthorInfo {
    public String id;
    public String name;
    public AffiliationInfo affiliation;
  }

  public static class ItemInfo {
    public String eid;
    public int datesort;
    public String docType;
    public final Set<String> s_subjareas = new TreeSet<>();
    // One entry per author and author-group, so an author with two affiliations appears twice.
    public final List<AuthorInfo> l_authors = new ArrayList<>();
    // Distinct affiliations in order of appearance.
    public final List<AffiliationInfo> l_affiliations = new ArrayList<>();
  }

  final UTLF utlf;
  final EntityResolver entityResolver;

  // entityResolver resolves external DTDs and entities; null resolves every one to empty text, so
  // nothing is fetched.
  public CustomData(UTLF utlf, EntityResolver entityResolver) {
    this.utlf = utlf;
    this.entityResolver = entityResolver;
  }

  public ItemInfo retrieveItemInfo() throws UTLFException {
    Element root = parse(Path_ITEM);
    if(root == null) throw new UTLFException("Item data is not found: " + utlf.getID());
    ItemInfo info = new ItemInfo();
    info.eid = text(first(root, "eid"));
    String ds = text(first(root, "datesort"));
    if(ds != null && ds.matches("\\d{1,8}")) info.datesort = Integer.parseInt(ds);
    else{
      Element pd = first(root, "publicationdate");
      if(pd != null) info.datesort = number(first(pd, "year")) * 10000 + number(first(pd, "month")) * 100 + number(first(pd, "day"));
    }
    Element ct = first(root, "citation-type");
    info.docType = ct != null && !ct.getAttribute("code").isEmpty() ? ct.getAttribute("code") : text(first(root, "doctype"));
    for(Element e : all(root, "subjarea")) add(info.s_subjareas, text(e));
    for(Element cs : all(root, "classifications")){
      if(!"SUBJABBR".equals(cs.getAttribute("type"))) continue;
      for(Element c : all(cs, "classification")) add(info.s_subjareas, text(c));
    }
    Map<String, AffiliationInfo> m_affiliations = new LinkedHashMap<>();
    for(Element group : all(root, "author-group")){
      AffiliationInfo af = null;
      Element ae = child(group, "affiliation");
      if(ae != null){
        String afid = attr(ae, "afid");
        String key = afid != null ? afid : "#" + m_affiliations.size();
        af = m_affiliations.get(key);
        if(af == null){
          af = new AffiliationInfo();
          af.id = afid;
          af.name = affiliationName(ae);
          String country = attr(ae, "country");
          af.inJapan = "jpn".equalsIgnoreCase(country) || "Japan".equalsIgnoreCase(text(child(ae, "country")));
          m_affiliations.put(key, af);
        }
      }
      for(Node n = group.getFirstChild(); n != null; n = n.getNextSibling()){
        if(!(n instanceof Element) || !"author".equals(localName(n))) continue;
        Element ae2 = (Element)n;
        AuthorInfo au = new AuthorInfo();
        au.id = attr(ae2, "auid");
        au.name = text(child(ae2, "indexed-name"));
        if(au.name == null){
          String sn = text(child(ae2, "surname")), in = text(child(ae2, "initials"));
          au.name = sn == null ? null : in == null ? sn : sn + " " + in;
        }
        au.affiliation = af;
        info.l_authors.add(au);
      }
    }
    info.l_affiliations.addAll(m_affiliations.values());
    return info;
  }

  // The EIDs of the documents citing this one (distinct, the item's own EID excluded).
  public Set<String> retrieveCitingDocs() throws UTLFException {
    Set<String> set = new TreeSet<>();
    Element root = parse(Path_CITEDBY);
    if(root == null) return set;
    Element item = parse(Path_ITEM);
    String own = item == null ? null : text(first(item, "eid"));
    for(Element e : all(root, "eid")) add(set, text(e));
    if(own != null) set.remove(own);
    return set;
  }

  private Element parse(UPath path) throws UTLFException {
    UDict dict = utlf.getContentDict();
    UData data = dict == null ? null : dict.getNodeObject(UData.class, path);
    if(data == null || data.getData() == null) return null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      factory.setExpandEntityReferences(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(entityResolver != null ? entityResolver
        : (publicId, systemId) -> new InputSource(new StringReader("")));
      Document doc = builder.parse(new ByteArrayInputStream(data.getData()));
      return doc.getDocumentElement();
    }
    catch(ParserConfigurationException | SAXException | IOException ex){
      throw new UTLFException("Illegal XML in " + path + ": " + ex.getMessage(), ex);
    }
  }

  private static String affiliationName(Element ae) {
    StringBuilder sb = new StringBuilder();
    for(Node n = ae.getFirstChild(); n != null; n = n.getNextSibling()){
      if(n instanceof Element && "organization".equals(localName(n))){
        String s = text((Element)n);
        if(s == null) continue;
        if(sb.length() > 0) sb.append(", ");
        sb.append(s);
      }
    }
    if(sb.length() > 0) return sb.toString();
    String s = text(child(ae, "source-text"));
    return s != null ? s : text(child(ae, "affilname"));
  }

  private static String localName(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName(); }

  private static List<Element> all(Element root, String name) {
    List<Element> list = new ArrayList<>();
    collect(root, name, list);
    return list;
  }

  private static void collect(Element e, String name, List<Element> list) {
    for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()){
      if(!(n instanceof Element)) continue;
      if(name.equals(localName(n))) list.add((Element)n);
      collect((Element)n, name, list);
    }
  }

  private static Element first(Element root, String name) {
    List<Element> list = all(root, name);
    return list.isEmpty() ? null : list.get(0);
  }

  private static Element child(Element e, String name) {
    for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()){
      if(n instanceof Element && name.equals(localName(n))) return (Element)n;
    }
    return null;
  }

  private static String text(Element e) {
    if(e == null) return null;
    String s = e.getTextContent().replaceAll("\\s+", " ").trim();
    return s.isEmpty() ? null : s;
  }

  private static String attr(Element e, String name) {
    String s = e.getAttribute(name).trim();
    return s.isEmpty() ? null : s;
  }

  private static int number(Element e) {
    String s = text(e);
    return s != null && s.matches("\\d+") ? Integer.parseInt(s) : 0;
  }

  private static void add(Set<String> set, String s) { if(s != null) set.add(s); }
}
