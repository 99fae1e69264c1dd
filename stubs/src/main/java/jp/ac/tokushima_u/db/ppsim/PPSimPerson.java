// Replacement for the absent jp.ac.tokushima_u library: one person of the personnel simulator, with
// the employment history read from a personnel book or a PPSim base dict. Written from its callers.
package jp.ac.tokushima_u.db.ppsim;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.ac.tokushima_u.db.logistics.pa.Personnel;
import jp.ac.tokushima_u.db.logistics.pa.PersonnelBook;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class PPSimPerson {
  // One employment-history entry; end == null means open-ended.
  static class History {
    String status, title, jobType, affiliation, section, leave, after;
    LocalDate begin, end;
    boolean simulated = false;

    History copy() {
      History h = new History();
      h.status = status; h.title = title; h.jobType = jobType; h.affiliation = affiliation; h.section = section;
      h.leave = leave; h.after = after; h.begin = begin; h.end = end; h.simulated = simulated;
      return h;
    }
    boolean isActive() { return !PPSimCommon.Status_Retired.equals(status); }
    int rank() { return isActive() ? PPSimCommon.rankOf(title) : 0; }
    boolean covers(LocalDate d) { return begin != null && !begin.isAfter(d) && (end == null || !end.isBefore(d)); }
  }

  final UTLFId id;
  String pin;
  String name;
  LocalDate birthdate;
  LocalDate retirementDate;
  boolean simulated = false;
  final List<History> l_histories = new ArrayList<>();

  PPSimPerson(UTLFId id) { this.id = id; }

  public UTLFId getID() { return id; }

  public boolean hasHistories() { return !l_histories.isEmpty(); }

  public void retrieveFromPersonnelBook(PPSimBase base, PersonnelBook book) {
    UDict dict = book.getContentDict();
    if(dict == null) return;
    pin = Personnel.idHandler.getPersonnelNumber(id);
    if(!PPSimCommon.valid(pin)) pin = id.getLocalPart();
    name = dict.getText(PersonnelBook.Path_NameJa, "");
    UDate bd = dict.getNodeObject(UDate.class, PersonnelBook.Path_Birthdate);
    birthdate = PPSimCommon.toDate(bd);
    retirementDate = base.retirementDateOf(birthdate);
    for(UDict ud : dict.getObjectList(UDict.class, PersonnelBook.Path_History)){
      History h = new History();
      h.begin = PPSimCommon.toDate(ud.getText(new UPath("期間", "BEGIN"), null));
      if(h.begin == null) continue;
      h.end = PPSimCommon.toDate(ud.getText(new UPath("期間", "END"), null));
      h.status = text(ud, new UPath("任免区分"));
      h.title = text(ud, new UPath("職名"));
      h.jobType = text(ud, new UPath("職種"));
      h.affiliation = text(ud, new UPath("所属", "NAME"));
      h.section = text(ud, new UPath("係・講座", "NAME"));
      h.leave = text(ud, new UPath("退職等"));
      h.after = text(ud, new UPath("退職等後"));
      l_histories.add(h);
    }
    sortHistories();
    tallyPromotions(base);
  }

  public void retrieveFromPPSimBase(PPSimBase base, UDict dict) {
    pin = text(dict, new UPath("個人番号"));
    name = text(dict, new UPath("氏名"));
    birthdate = PPSimCommon.toDate(text(dict, new UPath("生年月日")));
    retirementDate = PPSimCommon.toDate(text(dict, new UPath("定年退職日")));
    if(retirementDate == null) retirementDate = base.retirementDateOf(birthdate);
    for(UDict ud : dict.getObjectList(UDict.class, new UPath("在職歴"))){
      History h = new History();
      h.begin = PPSimCommon.toDate(text(ud, new UPath("開始")));
      if(h.begin == null) continue;
      h.end = PPSimCommon.toDate(text(ud, new UPath("終了")));
      h.status = text(ud, new UPath("任免区分"));
      h.title = text(ud, new UPath("職名"));
      h.jobType = text(ud, new UPath("職種"));
      h.affiliation = text(ud, new UPath("所属"));
      h.section = text(ud, new UPath("係・講座"));
      h.leave = text(ud, new UPath("退職等"));
      h.after = text(ud, new UPath("退職等後"));
      l_histories.add(h);
    }
    sortHistories();
    tallyPromotions(base);
  }

  // withHistories adds the 在職歴 list; the person fields are always written.
  public UDict makeDict(boolean withHistories) {
    UDict dict = new UDict();
    put(dict, "個人番号", pin);
    put(dict, "氏名", name);
    if(birthdate != null) dict.putObject("生年月日", PPSimCommon.toUDate(birthdate));
    put(dict, "定年退職日", PPSimCommon.toText(retirementDate));
    if(withHistories){
      UArray array = new UArray();
      for(History h : l_histories){
        UDict hd = new UDict();
        put(hd, "任免区分", h.status);
        put(hd, "職名", h.title);
        put(hd, "職種", h.jobType);
        put(hd, "所属", h.affiliation);
        put(hd, "係・講座", h.section);
        put(hd, "開始", PPSimCommon.toText(h.begin));
        put(hd, "終了", PPSimCommon.toText(h.end));
        put(hd, "退職等", h.leave);
        put(hd, "退職等後", h.after);
        array.addObject(hd);
      }
      dict.putObject("在職歴", array);
    }
    return dict;
  }

  private static void put(UDict dict, String key, String value) {
    if(PPSimCommon.valid(value)) dict.putObject(key, new UString(value));
  }

  private static String text(UDict dict, UPath path) {
    String s = dict.getText(path, null);
    return PPSimCommon.valid(s) ? s.trim() : null;
  }

  void sortHistories() {
    l_histories.sort(Comparator.comparing((History h) -> h.begin));
  }

  // The entry in force on d (the latest begun one covering d), or null.
  History historyAt(LocalDate d) {
    History found = null;
    for(History h : l_histories){
      if(h.covers(d)) found = h;
    }
    return found;
  }

  // The counted rank (1..4) held on d, or 0 when retired, past the retirement date or not faculty.
  int rankAt(LocalDate d) {
    if(retirementDate != null && d.isAfter(retirementDate)) return 0;
    History h = historyAt(d);
    return h == null ? 0 : h.rank();
  }

  // The rank held on d inside the filtered organization, or 0.
  int rankAt(LocalDate d, PPSimCommon.PPSimOrganizationFilter filter) {
    int r = rankAt(d);
    if(r == 0) return 0;
    History h = historyAt(d);
    return filter.accepts(h.affiliation, h.section) ? r : 0;
  }

  // The date since which the rank held on d has been held without a break.
  LocalDate rankSince(LocalDate d) {
    LocalDate since = null;
    int rank = 0;
    for(History h : l_histories){
      if(h.begin.isAfter(d)) break;
      int r = h.rank();
      if(r != rank){ rank = r; since = h.begin; }
    }
    return rank == rankAt(d) ? since : null;
  }

  Double ageAt(LocalDate d) { return birthdate == null ? null : PPSimCommon.yearsBetween(birthdate, d); }

  // Each step from rank r to r-1 in the history is one observed promotion.
  private void tallyPromotions(PPSimBase base) {
    LocalDate since = null;
    int rank = 0;
    for(History h : l_histories){
      int r = h.rank();
      if(r == rank) continue;
      if(rank > 1 && r == rank - 1 && since != null){
        base.promotionFrom(rank).add(PPSimCommon.yearsBetween(since, h.begin), ageAt(h.begin));
      }
      rank = r;
      since = h.begin;
    }
  }

  // Closes the entry in force on d the day before and appends a copy of it changed by the caller.
  History changeAt(LocalDate d) {
    History cur = historyAt(d);
    if(cur == null) return null;
    if(cur.begin.equals(d)) return cur;
    History next = cur.copy();
    next.begin = d;
    next.simulated = true;
    cur.end = d.minusDays(1);
    l_histories.add(next);
    sortHistories();
    return next;
  }

  void promote(LocalDate d, int rank) {
    History h = changeAt(d);
    if(h == null) return;
    h.title = PPSimCommon.RankTitles[rank];
    h.status = PPSimCommon.Status_Active;
  }

  void leave(LocalDate d, String reason) {
    History h = changeAt(d);
    if(h == null) return;
    h.status = PPSimCommon.Status_Retired;
    h.leave = reason;
    h.end = null;
  }
}
