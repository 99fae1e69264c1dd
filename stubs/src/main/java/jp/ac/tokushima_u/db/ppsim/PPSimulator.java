// Replacement for the absent jp.ac.tokushima_u library: the personnel simulator. From the observed
// histories of one organization it measures yearly move-in/move-out rates per rank, then projects
// the staff over the given dates with mandatory retirement, moves and promotions. Written from its callers.
package jp.ac.tokushima_u.db.ppsim;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;

public class PPSimulator {
  public enum PromoteMode {
    PromoteNothing,   // no simulation
    PromoteByYears,   // promote once the observed average years in rank have passed
    PromoteToVacancy  // keep each upper rank at its starting head-count by promoting from below
  }

  public static class SimParams {
    public final TreeSet<UDate> s_dates = new TreeSet<>();
    // Measured moves per year; suffix 1..4 = 教授, 准教授, 講師, 助教.
    public double moveIn1, moveIn2, moveIn3, moveIn4;
    public double moveOut1, moveOut2, moveOut3, moveOut4;

    double moveIn(int r) { return r == 1 ? moveIn1 : r == 2 ? moveIn2 : r == 3 ? moveIn3 : moveIn4; }
    double moveOut(int r) { return r == 1 ? moveOut1 : r == 2 ? moveOut2 : r == 3 ? moveOut3 : moveOut4; }

    void setMoves(double[] in, double[] out) {
      moveIn1 = in[1]; moveIn2 = in[2]; moveIn3 = in[3]; moveIn4 = in[4];
      moveOut1 = out[1]; moveOut2 = out[2]; moveOut3 = out[3]; moveOut4 = out[4];
    }
  }

  static final String SystemId = "PPSim";
  // The moves are measured over the years before the simulation starts.
  static final int ObservationYears = 5;
  final PPSimBase base;
  final PPSimOrganization org;
  final Map<UTLFId, PPSimPerson> m_persons;
  final PPSimCommon.PPSimOrganizationFilter filter;
  final List<PPSimPerson> l_members = new ArrayList<>();
  int serial = 0;

  public PPSimulator(PPSimBase base, PPSimOrganization org, Map<UTLFId, PPSimPerson> m_persons) {
    this.base = base;
    this.org = org;
    this.m_persons = m_persons;
    this.filter = new PPSimCommon.PPSimOrganizationFilter(org);
    for(PPSimPerson p : m_persons.values()){
      if(p.simulated) continue;
      for(PPSimPerson.History h : p.l_histories){
        if(filter.accepts(h.affiliation, h.section)){ l_members.add(p); break; }
      }
    }
  }

  public void execute(PromoteMode mode, SimParams params) throws UTLFException {
    // The simulation starts at the latest recorded (not simulated) personnel event.
    LocalDate start = null;
    for(PPSimPerson p : m_persons.values()){
      for(PPSimPerson.History h : p.l_histories){
        if(!h.simulated && (start == null || h.begin.isAfter(start))) start = h.begin;
      }
    }
    if(start == null) return;
    measureMoves(start, params);
    if(mode == PromoteMode.PromoteNothing) return;

    int[] quota = counts(start);
    double[] avgAge = averageAges(start);
    double[] accIn = new double[5], accOut = new double[5];
    LocalDate prev = start;
    for(UDate ud : params.s_dates){
      LocalDate d = PPSimCommon.toDate(ud);
      if(d == null || !d.isAfter(start)) continue;
      double years = PPSimCommon.yearsBetween(prev, d);
      prev = d;
      for(int r = 1; r <= 4; ++r){
        accOut[r] += params.moveOut(r) * years;
        while(accOut[r] >= 1){
          accOut[r] -= 1;
          // The latest to arrive in the rank leaves first.
          PPSimPerson p = pick(members(d, r), Comparator.comparing((PPSimPerson m) -> m.rankSince(d), Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder())).reversed());
          if(p == null) break;
          p.leave(d, "転出");
        }
      }
      if(mode == PromoteMode.PromoteByYears){
        for(int r = 2; r <= 4; ++r){
          PPSimCommon.Promotion pr = base.promotionFrom(r);
          if(pr.getCount() == 0) continue;
          for(PPSimPerson p : members(d, r)){
            LocalDate since = p.rankSince(d);
            if(since != null && !since.equals(d) && PPSimCommon.yearsBetween(since, d) >= pr.getAverageYears()) p.promote(d, r - 1);
          }
        }
      }
      else if(mode == PromoteMode.PromoteToVacancy){
        for(int r = 1; r <= 3; ++r){
          while(counts(d)[r] < quota[r]){
            // The longest in the rank below is promoted.
            PPSimPerson p = pick(members(d, r + 1), Comparator.comparing((PPSimPerson m) -> m.rankSince(d), Comparator.nullsLast(Comparator.<LocalDate>naturalOrder())));
            if(p == null) break;
            p.promote(d, r);
          }
        }
      }
      for(int r = 1; r <= 4; ++r){
        accIn[r] += params.moveIn(r) * years;
        while(accIn[r] >= 1){
          accIn[r] -= 1;
          moveIn(d, r, avgAge[r] > 0 ? avgAge[r] : avgAge[0]);
        }
      }
    }
  }

  // Counts arrivals to and departures from each rank of the organization in the observation window.
  void measureMoves(LocalDate start, SimParams params) {
    LocalDate from = start.minusYears(ObservationYears);
    double[] in = new double[5], out = new double[5];
    for(PPSimPerson p : l_members){
      PPSimPerson.History prev = null;
      for(PPSimPerson.History h : p.l_histories){
        int rp = rankIn(prev), rh = rankIn(h);
        boolean inWindow = h.begin.isAfter(from) && !h.begin.isAfter(start);
        if(inWindow && rh > 0 && rp == 0) in[rh]++;
        if(inWindow && rp > 0 && rh == 0 && !mandatory(p, h.begin)) out[rp]++;
        prev = h;
      }
      int rp = rankIn(prev);
      if(rp > 0 && prev.end != null){
        LocalDate gone = prev.end.plusDays(1);
        if(gone.isAfter(from) && !gone.isAfter(start) && !mandatory(p, gone)) out[rp]++;
      }
    }
    for(int r = 1; r <= 4; ++r){
      in[r] = Math.round(in[r] / ObservationYears * 100) / 100.0;
      out[r] = Math.round(out[r] / ObservationYears * 100) / 100.0;
    }
    params.setMoves(in, out);
  }

  private int rankIn(PPSimPerson.History h) {
    return h != null && filter.accepts(h.affiliation, h.section) ? h.rank() : 0;
  }

  // A departure from a month before the retirement date on is the mandatory retirement, not a move.
  private static boolean mandatory(PPSimPerson p, LocalDate d) {
    return p.retirementDate != null && !d.isBefore(p.retirementDate.minusMonths(1));
  }

  List<PPSimPerson> members(LocalDate d, int rank) {
    List<PPSimPerson> list = new ArrayList<>();
    for(PPSimPerson p : l_members){
      if(p.rankAt(d, filter) == rank) list.add(p);
    }
    return list;
  }

  int[] counts(LocalDate d) {
    int[] c = new int[5];
    for(PPSimPerson p : l_members) c[p.rankAt(d, filter)]++;
    return c;
  }

  // avg[r]: average age of rank r on d; avg[0]: over all ranks (0 when unknown).
  double[] averageAges(LocalDate d) {
    double[] sum = new double[5];
    int[] n = new int[5];
    for(PPSimPerson p : l_members){
      int r = p.rankAt(d, filter);
      Double age = p.ageAt(d);
      if(r == 0 || age == null) continue;
      sum[r] += age; n[r]++;
      sum[0] += age; n[0]++;
    }
    double[] avg = new double[5];
    for(int r = 0; r <= 4; ++r) avg[r] = n[r] > 0 ? sum[r] / n[r] : 0;
    return avg;
  }

  private static PPSimPerson pick(List<PPSimPerson> list, Comparator<PPSimPerson> order) {
    if(list.isEmpty()) return null;
    list.sort(order.thenComparing(PPSimPerson::getID));
    return list.get(0);
  }

  // A newcomer of the average age of the rank joins the organization on d.
  void moveIn(LocalDate d, int rank, double age) throws UTLFException {
    UTLFId id = new UTLFId("Simulated=" + (org.getFolder() != null ? org.getFolder() : "") + "/" + (++serial), SystemId);
    PPSimPerson p = base.createPerson(id);
    p.simulated = true;
    p.pin = id.getLocalPart();
    p.name = "(転入 " + PPSimCommon.RankTitles[rank] + ")";
    if(age > 0){
      p.birthdate = d.minusDays(Math.round(age * 365.25));
      p.retirementDate = base.retirementDateOf(p.birthdate);
    }
    PPSimPerson.History h = new PPSimPerson.History();
    h.status = PPSimCommon.Status_Active;
    h.title = PPSimCommon.RankTitles[rank];
    h.affiliation = org.getAffiliation1();
    h.section = org.getCluster();
    h.begin = d;
    h.simulated = true;
    p.l_histories.add(h);
    l_members.add(p);
    m_persons.put(id, p);
  }
}
