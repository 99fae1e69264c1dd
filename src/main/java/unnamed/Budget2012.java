/*
 * Builds budget summaries for one fiscal year from UTLF exports found in a directory. load must
 * run first: it reads four code hierarchies (organisation, expense type, purpose, funding source)
 * into parent/child trees, collects the credit and income numbers of each project, and then files
 * every budget record into a BudgetDivision per organisation code and per e-Rad researcher id.
 * Each BudgetDivision sorts its records into expense and project-funding categories through
 * BudgetExp and BudgetPM. saveERad2Budget and saveDivision2Budget then turn those categories into
 * counts and amounts and write them out as a new UTLF dictionary, and checkBudget prints balance
 * checks over the organisation tree.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;

class Budget2012 {

    /**
     * One node of a code hierarchy: its own code, the code of its parent in upper, a display name,
     * and the child nodes linked in by loadHierarchy.
     */
    static class BudgetHierarchy {

        String code, upper, name;
        /**
         * Empty until the second pass of loadHierarchy adds every node whose upper code names this
         * node.
         */
        Set<BudgetHierarchy> children = new HashSet<>();

        BudgetHierarchy(String c, String u, String n) {
            code = c;
            upper = u;
            name = n;
        }

        /**
         * Depth of this node, found by following upper codes through the map: a node whose upper
         * code is not a key in the map is at depth 0, its children at 1, and so on. The chain of
         * upper codes must not loop, because each step recurses.
         */
        int getLayer(Map<String, BudgetHierarchy> map) {

            BudgetHierarchy up = map.get(upper);

            if (up == null) {
                return 0;
            }
            return up.getLayer(map) + 1;
        }
    }

    /**
     * Per-project record of the credit numbers and income numbers seen in the CREDIT and INCOME
     * files; getProjectCount uses these numbers as counting keys for donations.
     */
    class ProjectSet {

        HashSet<String> s_creditNo = new HashSet<String>(), s_incomeNo = new HashSet<String>();
    }
    /**
     * Code-to-node maps for the four hierarchies, rebuilt on every call to load.
     */
    private Map<String, BudgetHierarchy> m_code2class;
    private Map<String, BudgetHierarchy> m_code2division;
    private Map<String, BudgetHierarchy> m_code2purpose;
    private Map<String, BudgetHierarchy> m_code2source;
    /**
     * Project code to its ProjectSet, shared by both loadProject calls so that one project can
     * gather both kinds of number.
     */
    private Map<String, ProjectSet> m_project2set;

    /**
     * Builds a hierarchy in two passes: the first creates one node per dictionary, reading code,
     * upper code and name through the given keys; the second links each node into its parent's
     * children. Linking has to wait until every node exists, because a parent may appear after its
     * child in the file.
     */
    private void loadHierarchy(UTLF u, Map<String, BudgetHierarchy> map, String cn, String un, String nn) throws UTLFException {
        for (UDict dict : u.getObjectList(UDict.class)) {
            String code = dict.getText(cn, "");
            String upper = dict.getText(un, "");
            // A repeated code replaces the earlier node, so only the last dictionary with that
            // code remains in the tree.
            map.put(code, new BudgetHierarchy(code, upper, dict.getText(nn, "")));
        }
        System.err.print(map.size() + " items are found :");
        TextProgress tprog = new TextProgress(System.err, 0x100, 0x400);
        tprog.begin();
        for (BudgetHierarchy bd : map.values()) {
            // Nodes with no valid upper code are roots and stay unlinked; only nodes that do have
            // an upper code advance the progress counter.
            if (!TextUtility.textIsValid(bd.upper)) {
                continue;
            }
            tprog.incrementAndGet();
            BudgetHierarchy upper = map.get(bd.upper);
            if (upper != null) {
                upper.children.add(bd);
            } else {

                // The upper code points at no loaded node, so this node is reported and left out
                // of every parent's children; it is still kept in the map.
                System.err.println("Upper is not found.");

            }
        }
        tprog.end();
    }

    /**
     * Adds one number per qualifying record to the project's credit or income set. The CREDIT file
     * keeps every record except those whose 勘定科目/名称 is 寄附金債務; the INCOME file keeps only records
     * whose 財源/名称 is 寄附金収入.
     */
    private void loadProject(UTLF u, Map<String, ProjectSet> map, UPath p, boolean isCredit) throws UTLFException {
        for (UDict dict : u.getObjectList(UDict.class)) {
            String pro = dict.getText("プロジェクト", "");
            String no = dict.getText(p, "");
            if (isCredit) {
                if ("寄附金債務".equals(dict.getText(new UPath("勘定科目", "名称"), ""))) {
                    continue;
                }
            } else {
                if (!"寄附金収入".equals(dict.getText(new UPath("財源", "名称"), ""))) {
                    continue;
                }
            }
            // Records without a project code or without a number are skipped, so no ProjectSet is
            // ever created empty.
            if (!TextUtility.textIsValid(pro) || !TextUtility.textIsValid(no)) {
                continue;
            }
            ProjectSet ps = map.get(pro);
            if (ps == null) {
                // First record for this project: create its set and store it under the project
                // code.
                map.put(pro, ps = new ProjectSet());
            }
            if (isCredit) {
                ps.s_creditNo.add(no);
            } else {
                ps.s_incomeNo.add(no);
            }
        }
    }
    /**
     * Organisation code, e-Rad id and a third key to BudgetDivision; load replaces all three maps
     * before it fills them.
     */
    Map<String, BudgetDivision> m_budgetDivision = new HashMap<String, BudgetDivision>();
    Map<String, BudgetDivision> m_budgetERad = new HashMap<String, BudgetDivision>();
    Map<String, BudgetDivision> m_databookBudgets = new HashMap<String, BudgetDivision>();
    /**
     * Funding-source code whose records getTotal, getIncome and getOutgo leave out;
     * getProjectCount and getProjectTotal do not check it.
     */
    static final String Ignore_SOURCE = "1130000";

    /**
     * Reads every input file for the year from dir in a fixed order: the four hierarchies, then
     * the project numbers, then the four budget files. A missing or unreadable file surfaces as
     * the thrown exception, so when the method returns it always returns true.
     */
    public boolean load(int year, File dir) throws UTLFException, IOException {
        System.err.println("Loading " + year);

        System.err.print("\t組織: ");
        m_code2division = new HashMap<String, BudgetHierarchy>();
        loadHierarchy(new UTLF(new File(dir, "division" + year + ".utlf")), m_code2division, "組織コード", "上位組織コード", "組織名称");
        System.err.print("\t形態: ");
        m_code2class = new HashMap<String, BudgetHierarchy>();
        // The upper-code key here is なし; when records lack that field the upper code falls back to
        // the empty default, and every expense-type node then becomes a root.
        loadHierarchy(new UTLF(new File(dir, "class" + year + ".utlf")), m_code2class, "形態別科目コード", "なし", "形態別科目名称");
        System.err.print("\t目的: ");
        m_code2purpose = new HashMap<String, BudgetHierarchy>();
        loadHierarchy(new UTLF(new File(dir, "purpose" + year + ".utlf")), m_code2purpose, "目的コード", "上位目的コード", "目的名称");
        System.err.print("\t財源: ");
        m_code2source = new HashMap<String, BudgetHierarchy>();
        loadHierarchy(new UTLF(new File(dir, "source" + year + ".utlf")), m_code2source, "財源コード", "上位財源コード", "財源名称");

        // Must be loaded before the save methods run, because getProjectCount counts only projects
        // present in this map.
        m_project2set = new HashMap<String, ProjectSet>();

        System.err.print("\tCREDIT: ");
        loadProject(new UTLF(new File(dir, "budget" + year + "-CREDIT.utlf")), m_project2set, new UPath("債権", "管理NO"), true);

        System.err.print("\tINCOME: ");
        loadProject(new UTLF(new File(dir, "budget" + year + "-INCOME.utlf")), m_project2set, new UPath("入金", "NO"), false);

        // A project should appear in only one of the two files; any project holding both credit
        // and income numbers is printed as an error, but both sets are kept.
        for (String pro : m_project2set.keySet()) {
            ProjectSet ps = m_project2set.get(pro);
            if (ps.s_creditNo.size() > 0 && ps.s_incomeNo.size() > 0) {
                System.err.println("Project: ERROR : " + pro + " " + ps.s_creditNo + " " + ps.s_incomeNo);
            }
        }

        // Fresh maps, so a second load does not mix records from two years.
        m_budgetDivision = new HashMap<String, BudgetDivision>();
        m_budgetERad = new HashMap<String, BudgetDivision>();
        m_databookBudgets = new HashMap<String, BudgetDivision>();

        System.err.print("\tM: ");
        // The M and J files carry no representative path, so their records go only to organisation
        // divisions, taken from the 所管 field under 予算 or 執行.
        distributeBudget(new UTLF(new File(dir, "budget" + year + "-M.utlf")), m_budgetDivision, m_budgetERad, m_databookBudgets, BT.M, null, new UPath("予算", "所管"));
        System.err.print("\tJ: ");
        distributeBudget(new UTLF(new File(dir, "budget" + year + "-J.utlf")), m_budgetDivision, m_budgetERad, m_databookBudgets, BT.J, null, new UPath("執行", "所管"));

        System.err.print("\tPRJ-M: ");
        // The project files also pass the 代表者 path, so each record can additionally be filed under
        // an e-Rad id by distributeBudget.
        distributeBudget(new UTLF(new File(dir, "budget" + year + "-PRJ-M.utlf")), m_budgetDivision, m_budgetERad, m_databookBudgets, BT.PM, new UPath("代表者"), new UPath("予算", "所管"));

        System.err.print("\tPRJ-J: ");
        distributeBudget(new UTLF(new File(dir, "budget" + year + "-PRJ-J.utlf")), m_budgetDivision, m_budgetERad, m_databookBudgets, BT.PJ, new UPath("代表者"), new UPath("執行", "所管"));

        return true;
    }

    /**
     * Selects which budget file a record came from: M and J for the -M and -J files, PM and PJ for
     * -PRJ-M and -PRJ-J; BudgetDivision uses it to pick both the raw set and the sorting routine.
     */
    enum BT {

        M, J, PM, PJ
    }

    /**
     * Expense categories for one division, filled from J records by addJ and PJ records by addPJ;
     * each add call puts a record in at most one set.
     */
    class BudgetExp {

        Set<UDict> object = new HashSet<UDict>();
        Set<UDict> person = new HashSet<UDict>();
        Set<UDict> gasr1 = new HashSet<UDict>();
        Set<UDict> gasr2 = new HashSet<UDict>();
        Set<UDict> contract1 = new HashSet<UDict>();
        Set<UDict> contract2 = new HashSet<UDict>();
        Set<UDict> collaboration = new HashSet<UDict>();
        Set<UDict> donation = new HashSet<UDict>();
        Set<UDict> facility = new HashSet<UDict>();
        Set<UDict> etc = new HashSet<UDict>();

        /**
         * Sorts an executed (J) record by the name at 執行/目的/名称. Income rows and the ダミー purpose
         * are dropped, and names that match no rule are printed and dropped.
         */
        void addJ(UDict dict) {
            // A record with no 収支区分 defaults to 2 and so is treated as outgo; only an explicit 1
            // is skipped.
            String d = dict.getText(new UPath("収支区分"), "2");
            if ("1".equals(d)) {
                return;
            }
            String aim = dict.getText(new UPath("執行", "目的", "名称"), "");
            if ("ダミー".equals(aim)) {
                return;
            }
            // The tests are checked in order and the first match wins, so, for example, a name
            // starting (支援) goes to object even when it also contains 施設整備.
            if (aim.startsWith("(支援)") || aim.startsWith("(診療)") || aim.startsWith("(償還)")) {
                object.add(dict);
            } else if (aim.startsWith("(常役)") || aim.startsWith("(常教)") || aim.startsWith("(常職)")) {
                person.add(dict);
            } else if (aim.startsWith("(非職)") || aim.startsWith("(非教)")) {
                person.add(dict);
            } else if (aim.indexOf("施設整備") >= 0) {
                facility.add(dict);
            } else if (aim.startsWith("(教育)") || aim.startsWith("(教)")
                    || aim.startsWith("(研究)") || aim.startsWith("(研)")
                    || aim.startsWith("(一般)")) {
                object.add(dict);
            } else if (aim.startsWith("支出予算立替")) {
                etc.add(dict);
            } else if ("".equals(aim) || "業務費等".equals(aim) || "設備整備費補助金".equals(aim)) {
                object.add(dict);
            } else {
                System.err.println("Unknown 執行目的: " + aim);
            }
        }

        /**
         * Sorts a project-executed (PJ) record by its expense-type name at 執行/形態別科目/名称; when no
         * name rule matches, the funding-source name decides between donation and an error
         * message.
         */
        void addPJ(UDict dict) {
            String aim = dict.getText(new UPath("執行", "形態別科目", "名称"), "");
            // The three exact 物品費 names must be tested before the general 科研 prefix, or they would
            // fall into gasr2.
            if ("科研(文科)(物品費)".equals(aim) || "科研(厚労)(物品費)".equals(aim) || "科研(その他)(物品費)".equals(aim)) {
                gasr1.add(dict);
            } else if (aim.startsWith("科研")) {
                gasr2.add(dict);
            } else if (aim.startsWith("(受託研究)")) {
                contract1.add(dict);
            } else if (aim.startsWith("(受託事業)")) {
                contract2.add(dict);
            } else if (aim.startsWith("(共同研究)")) {
                collaboration.add(dict);
            } else if ("物件費".equals(aim)) {
                object.add(dict);
            } else if ("人件費".equals(aim)) {
                person.add(dict);
            } else if ("その他".equals(aim)) {
                etc.add(dict);
            } else if (aim.startsWith("(補助金)")) {
                etc.add(dict);
            } else {
                // Only reached when the expense-type name matched nothing, e.g. an empty name; a
                // 寄附金収入 source then counts as donation.
                String kind = dict.getText(new UPath("財源", "名称"), "");
                if ("寄附金収入".equals(kind)) {
                    donation.add(dict);
                } else {
                    System.err.println("Unknown 財源: " + kind + " 形態別科目: " + aim);
                }
            }
        }

        /**
         * Copies this object's records into the argument, so the argument is the target: after
         * a.accumulate(b), b holds the union of both.
         */
        void accumulate(BudgetExp exp) {
            exp.object.addAll(object);
            exp.person.addAll(person);
            exp.gasr1.addAll(gasr1);
            exp.gasr2.addAll(gasr2);
            exp.contract1.addAll(contract1);
            exp.contract2.addAll(contract2);
            exp.collaboration.addAll(collaboration);
            exp.donation.addAll(donation);
            exp.facility.addAll(facility);
            exp.etc.addAll(etc);
        }
    }

    /**
     * Funding categories for project-budget (PM) records of one division, chosen mainly by
     * funding-source name.
     */
    class BudgetPM {

        Set<UDict> gasr = new HashSet<UDict>();
        Set<UDict> contract = new HashSet<UDict>();
        Set<UDict> collaboration = new HashSet<UDict>();
        Set<UDict> donation = new HashSet<UDict>();
        Set<UDict> etc = new HashSet<UDict>();

        /**
         * Three listed project codes are filed as contract whatever their source; every other
         * record is sorted by 財源/名称.
         */
        void add(UDict dict) {
            if (dict.getText(new UPath("プロジェクト"), "").equals("H271700160")) {
                contract.add(dict);
            } else if (dict.getText(new UPath("プロジェクト"), "").equals("H211700030")) {
                contract.add(dict);
            } else if (dict.getText(new UPath("プロジェクト"), "").equals("H211700040")) {
                contract.add(dict);
            } else {
                String kind = dict.getText(new UPath("財源", "名称"), "");
                switch (kind) {
                    case "科研費補助金(文部科学省)":
                    case "科研費補助金(厚生労働省)":
                    case "科研費補助金(その他)":
                        gasr.add(dict);
                        break;
                    case "受託研究収入(国)":
                    case "受託研究収入(国以外)":
                    case "受託研究収入(間接経費)":
                        contract.add(dict);
                        break;
                    case "共同研究収入(国)":
                    case "共同研究収入(国以外)":
                    case "共同研究収入(間接経費)":
                        collaboration.add(dict);
                        break;
                    case "寄附金収入":
                        donation.add(dict);
                        break;
                    case "受託事業収入(国)":
                    case "受託事業収入(国以外)":
                    case "受託事業収入(自己収入)":
                    case "受託事業収入(間接経費)":
                        etc.add(dict);
                        break;
                    // Internal project funding sources are recognised but deliberately put in no
                    // set, so they appear in no count; only unlisted names are reported.
                    case "運営費交付金(プロジェクト)":
                    case "徳島大学収入(プロジェクト)":
                    case "研究関連収入(プロジェクト)":
                    case "目的積立金(プロジェクト)":
                    case "預り補助金":
                        break;
                    default:
                        System.err.println("Unknown 財源名称: " + kind);
                        break;
                }

            }
        }

        /**
         * Same direction as BudgetExp.accumulate: records flow from this object into pm.
         */
        void accumulate(BudgetPM pm) {
            pm.gasr.addAll(gasr);
            pm.contract.addAll(contract);
            pm.collaboration.addAll(collaboration);
            pm.donation.addAll(donation);
            pm.etc.addAll(etc);

        }
    }

    /**
     * All records filed under one key (organisation code or e-Rad id), kept both raw per BT type
     * and sorted into exp and pm categories.
     */
    class BudgetDivision {

        String code;
        Set<UDict> budget_m = new HashSet<UDict>(), budget_j = new HashSet<UDict>(), budget_pm = new HashSet<UDict>(), budget_pj = new HashSet<UDict>();

        BudgetExp exp = new BudgetExp();
        BudgetPM pm = new BudgetPM();

        BudgetDivision(String c) {
            code = c;
        }

        /**
         * Adds the record to the raw set for its type, then sorts it: J and PJ through exp, PM
         * through pm; M records are only kept raw. The sets are hash sets, so adding the same
         * record again has no effect.
         */
        void add(BT type, UDict dict) {
            switch (type) {
                case M:
                    budget_m.add(dict);
                    break;
                case J:
                    budget_j.add(dict);
                    break;
                case PM:
                    budget_pm.add(dict);
                    break;
                case PJ:
                    budget_pj.add(dict);
                    break;
            }
            if (type == BT.J) {
                exp.addJ(dict);
            }
            if (type == BT.PJ) {
                exp.addPJ(dict);
            }
            if (type == BT.PM) {
                pm.add(dict);
            }

        }

        /**
         * Sums the value at path over all raw records of one type, skipping records whose 財源 text
         * equals Ignore_SOURCE; a record without the value adds 0.
         */
        long getTotal(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;
            switch (type) {
                case M:
                    dicts = budget_m;
                    break;
                case J:
                    dicts = budget_j;
                    break;
                case PM:
                    dicts = budget_pm;
                    break;
                case PJ:
                    dicts = budget_pj;
                    break;
                default:
                    return 0;
            }
            long total = 0;
            for (UDict dict : dicts) {
                if (Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                // getReal is cast to long, so any fraction is cut off per record: 10.7 and 20.6
                // sum to 30, not 31.
                total += (long) dict.getReal(path, 0);
            }
            return total;
        }

        /**
         * Like getTotal, but only records whose 収支区分 is exactly 1 are summed.
         */
        long getIncome(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;
            switch (type) {
                case M:
                    dicts = budget_m;
                    break;
                case J:
                    dicts = budget_j;
                    break;
                case PM:
                    dicts = budget_pm;
                    break;
                case PJ:
                    dicts = budget_pj;
                    break;
                default:
                    return 0;
            }
            long total = 0;
            for (UDict dict : dicts) {
                // A record with no 収支区分 reads as empty here and is skipped.
                if (!("1".equals(dict.getText("収支区分", "")))) {
                    continue;
                }
                if (Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                total += (long) dict.getReal(path, 0);
            }
            return total;
        }

        /**
         * Like getTotal, but only records whose 収支区分 is exactly 2 are summed.
         */
        long getOutgo(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;
            switch (type) {
                case M:
                    dicts = budget_m;
                    break;
                case J:
                    dicts = budget_j;
                    break;
                case PM:
                    dicts = budget_pm;
                    break;
                case PJ:
                    dicts = budget_pj;
                    break;
                default:
                    return 0;
            }
            long total = 0;
            for (UDict dict : dicts) {
                // The default here is empty, so a record lacking 収支区分 is left out of outgo, even
                // though addJ files such a record as an expense.
                if (!("2".equals(dict.getText("収支区分", "")))) {
                    continue;
                }
                if (Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                total += (long) dict.getReal(path, 0);
            }
            return total;
        }
    }

    /**
     * Streams every dictionary of one budget file into the division maps. A record can be filed
     * twice: under an e-Rad id taken from ppath and under an organisation code taken from dpath.
     * Either path may be null to skip that filing. map_dbbook is passed in but not written here.
     */
    private void distributeBudget(UTLF u, Map<String, BudgetDivision> map_division, Map<String, BudgetDivision> map_erad, Map<String, BudgetDivision> map_dbbook, BT type, UPath ppath, UPath dpath) throws UTLFException {
        TextProgress tprog = new TextProgress(System.err, 0x100, 0x400);
        tprog.begin();
        for (UDict dict : u.getObjectList(UDict.class)) {
            tprog.incrementAndGet();
            if (ppath != null) {
                String id = dict.getText(ppath, "");
                // a 10-digit representative id starting with "00" is an e-Rad researcher number
                if (TextUtility.textIsValid(id) && id.length() == 10 && id.startsWith("00")) {
                    // The leading 00 is dropped, so a representative 0012345678 is filed under the
                    // id built from RID=12345678.
                    String erad = new UTLFId("RID=" + id.substring(2), "E-RAD.go.jp").toString();
                    BudgetDivision bd = map_erad.get(erad);
                    if (bd == null) {
                        // A new division is created on first use, with its code set to the same id
                        // string that serves as its key.
                        map_erad.put(erad, bd = new BudgetDivision(erad));
                    }
                    bd.add(type, dict);
                }
            }
            if (dpath != null) {
                String code = dict.getText(dpath, "");
                // Records without an organisation code are skipped here, after any e-Rad filing
                // above has already been done.
                if (!TextUtility.textIsValid(code)) {
                    continue;
                }
                BudgetDivision bd = map_division.get(code);
                if (bd == null) {
                    map_division.put(code, bd = new BudgetDivision(code));
                }
                bd.add(type, dict);
            }
        }
        tprog.end();

    }

    /**
     * Total for a hierarchy node plus its whole subtree: the node's own division total, if the map
     * has one, plus the recursive total of each child. A node's subtree is limited to the children
     * links made by loadHierarchy, so a node whose parent was missing adds to no ancestor.
     */
    private long getHierarchicalTotal(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;
        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getTotal(type, path);
        }
        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalTotal(map, cld, type, path);
        }
        return total;
    }

    /**
     * Same subtree walk as getHierarchicalTotal, summing getIncome.
     */
    private long getHierarchicalIncome(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;
        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getIncome(type, path);
        }
        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalIncome(map, cld, type, path);
        }
        return total;
    }

    /**
     * Same subtree walk as getHierarchicalTotal, summing getOutgo.
     */
    private long getHierarchicalOutgo(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;
        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getOutgo(type, path);
        }
        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalOutgo(map, cld, type, path);
        }
        return total;
    }

    /**
     * Prints a balance report for each organisation node at depth 0, 1 or 2. For each node it
     * shows M income against M outgo from 当初額, then J income against J outgo from 執行額, then the PM
     * total against the PJ total. It also prints a net figure built from the three differences.
     */
    private void checkBudget(Map<String, BudgetDivision> map) throws UTLFException {

        for (BudgetHierarchy div : m_code2division.values()) {
            // getLayer walks up the parents on every call, so deeper nodes cost more to test.
            if (div.getLayer(m_code2division) > 2) {
                continue;
            }
            System.err.println("checkBudget: " + div.name + " (" + div.code + ") ");
            long total = 0;
            long v1 = getHierarchicalIncome(map, div, BT.M, new UPath("予算", "当初額"));
            long v2 = getHierarchicalOutgo(map, div, BT.M, new UPath("予算", "当初額"));
            System.err.print("\t" + TextUtility.textFromLong3g(v1));
            if (v1 != v2) {
                System.err.print(" != " + TextUtility.textFromLong3g(v2) + " (" + TextUtility.textFromLong3g(v1 - v2) + ")");
            }
            System.err.println();
            // Net figure: with M 100 income vs 90 outgo, J 50 vs 45 and PM 30 vs PJ 28, total = 10
            // − 5 − 2 = 3.
            total += v1 - v2;
            long v11 = getHierarchicalIncome(map, div, BT.J, new UPath("予算", "執行額"));
            long v21 = getHierarchicalOutgo(map, div, BT.J, new UPath("予算", "執行額"));
            System.err.print("\t" + TextUtility.textFromLong3g(v11));
            if (v11 != v21) {
                System.err.print(" != " + TextUtility.textFromLong3g(v21) + " (" + TextUtility.textFromLong3g(v11 - v21) + ")");
            }
            System.err.println();
            total -= v11 - v21;
            // The project lines compare grand totals with no income/outgo split: planned 当初額 of PM
            // against executed 執行額 of PJ.
            long v12 = getHierarchicalTotal(map, div, BT.PM, new UPath("予算", "当初額"));
            long v22 = getHierarchicalTotal(map, div, BT.PJ, new UPath("予算", "執行額"));
            System.err.print("\t" + TextUtility.textFromLong3g(v12));
            if (v12 != v22) {
                System.err.print(" != " + TextUtility.textFromLong3g(v22) + " (" + TextUtility.textFromLong3g(v12 - v22) + ")");
            }
            System.err.println();
            total -= v12 - v22;
            System.err.println(TextUtility.textFromLong3g(total));
        }
    }

    /**
     * Exact organisation-code overrides consulted by getDatabookName before any prefix rule; empty
     * until initializeBudgetDivisionTable runs.
     */
    private Map<String, String> code2databookDivision = new HashMap<String, String>();

    /**
     * Fills the override table; codes listed here win over prefix rules, e.g. 1705060 maps to its
     * own centre instead of the 17 branch.
     */
    private void initializeBudgetDivisionTable() {
        code2databookDivision.put("1", "徳島大学");
        code2databookDivision.put("110", "");
        code2databookDivision.put("1705060", "徳島大学|糖尿病臨床・研究開発センター");
        code2databookDivision.put("2301010", "徳島大学|工学部");
        code2databookDivision.put("2310010", "徳島大学|工学部");
        code2databookDivision.put("2310021", "徳島大学|工学部");
        code2databookDivision.put("2310023", "徳島大学|工学部");
        code2databookDivision.put("2310024", "徳島大学|工学部");
        code2databookDivision.put("2310031", "徳島大学|工学部");
        code2databookDivision.put("2310041", "徳島大学|工学部");
        code2databookDivision.put("2310051", "徳島大学|工学部");
        code2databookDivision.put("2310061", "徳島大学|工学部");
        code2databookDivision.put("2310091", "徳島大学|工学部");
        code2databookDivision.put("2311101", "徳島大学|工学部|創成学習開発センター");
        code2databookDivision.put("2311103", "徳島大学|工学部|創成学習開発センター");

    }

    /**
     * Maps an organisation code to a |-separated organisation path. The override table is checked
     * first, then prefix rules from two to four characters. Returns null when neither matches.
     */
    private String getDatabookName(String code, int year) {
        String name = code2databookDivision.get(code);
        if (name != null) {
            return name;
        }
        // Inside each two-character branch the longer prefixes are tested first, and the branch's
        // own name is the fallback: 1305xxx gives a department, 1399xxx only the faculty.
        if (code.startsWith("13")) {
            if (code.startsWith("1302")) {
                return "徳島大学|総合科学部|社会創生学科";
            } else if (code.startsWith("1303")) {
                return "徳島大学|総合科学部|社会創生学科";
            } else if (code.startsWith("1304")) {
                return "徳島大学|総合科学部|社会創生学科";
            } else if (code.startsWith("1305")) {
                return "徳島大学|総合科学部|人間文化学科";
            } else if (code.startsWith("1306")) {
                return "徳島大学|総合科学部|人間文化学科";
            } else if (code.startsWith("1307")) {
                return "徳島大学|総合科学部|総合理数学科";
            } else if (code.startsWith("1308")) {
                return "徳島大学|総合科学部|総合理数学科";
            } else {
                return "徳島大学|総合科学部";
            }
        } else if (code.startsWith("17")) {
            if (code.startsWith("1702")) {
                return "徳島大学|医学部|医学科";
            } else if (code.startsWith("1703")) {
                return "徳島大学|医学部|栄養学科";
            } else if (code.startsWith("1704")) {
                return "徳島大学|医学部|保健学科";
            } else {
                return "徳島大学|医学部";
            }
        } else if (code.startsWith("19")) {
            if (code.startsWith("1902")) {
                return "徳島大学|歯学部|歯学科";
            } else if (code.startsWith("1903")) {
                return "徳島大学|歯学部|口腔保健学科";
            } else {
                return "徳島大学|歯学部";
            }
        } else if (code.startsWith("21")) {
            return "徳島大学|薬学部";
        } else if (code.startsWith("23")) {
            if (code.startsWith("2302")) {
                return "徳島大学|工学部|建設工学科";
            } else if (code.startsWith("2303")) {
                return "徳島大学|工学部|機械工学科";
            } else if (code.startsWith("2304")) {
                return "徳島大学|工学部|化学応用工学科";
            } else if (code.startsWith("2305")) {
                return "徳島大学|工学部|電気電子工学科";
            } else if (code.startsWith("2306")) {
                return "徳島大学|工学部|知能情報工学科";
            } else if (code.startsWith("2307")) {
                return "徳島大学|工学部|生物工学科";
            } else if (code.startsWith("2308")) {
                return "徳島大学|工学部|光応用工学科";
            } else if (code.startsWith("2309")) {
                return "徳島大学|工学部|工学基礎教育センター";
            } else {
                return "徳島大学|工学部";
            }
        } else if (code.startsWith("24")) {
            return "徳島大学|理工学部";
        } else if (code.startsWith("25")) {
            if (code.startsWith("2502")) {
                return "徳島大学|理工学部|理工学科|社会基盤デザインコース";
            } else if (code.startsWith("2503")) {
                return "徳島大学|理工学部|理工学科|機械科学コース";
            } else if (code.startsWith("2504")) {
                return "徳島大学|理工学部|理工学科|応用化学システムコース";
            } else if (code.startsWith("2505")) {
                return "徳島大学|理工学部|理工学科|電気電子システムコース";
            } else if (code.startsWith("2506")) {
                return "徳島大学|理工学部|理工学科|情報光システムコース";
            } else if (code.startsWith("2507")) {
                return "徳島大学|理工学部|理工学科|情報光システムコース";
            } else if (code.startsWith("2508")) {
                return "徳島大学|理工学部|理工学科|応用理数コース";
            } else if (code.startsWith("2509")) {
                return "徳島大学|理工学部|理工学科|応用理数コース";
            } else {
                return "徳島大学|理工学部";
            }
        } else if (code.startsWith("27")) {
            if (code.startsWith("2702")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            } else if (code.startsWith("2703")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            } else if (code.startsWith("2704")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            } else if (code.startsWith("2705")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            } else {
                return "徳島大学|生物資源産業学部";
            }

        } else if (code.startsWith("45")) {
            return "徳島大学|附属図書館";
        } else if (code.startsWith("50")) {
            return "徳島大学|大学開放実践センター";
        } else if (code.startsWith("52")) {
            if (code.startsWith("5202")) {
                return "徳島大学|先端酵素学研究所|次世代酵素学研究領域";
            } else if (code.startsWith("5203")) {
                return "徳島大学|藤井節郎記念医科学センター";
            } else if (code.startsWith("5204")) {
                return "徳島大学|藤井節郎記念医科学センター";
            } else if (code.startsWith("5205")) {
                return "徳島大学|藤井節郎記念医科学センター";
            } else if (code.startsWith("5206")) {
                return "徳島大学|先端酵素学研究所|デザイン酵素・創薬・イノベーション創出領域";
            } else if (code.startsWith("5208")) {
                return "徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域";
            } else if (code.startsWith("529")) {
                return "徳島大学|先端酵素学研究所|オープンイノベーション領域";
            } else {
                // The general 52 name depends on the year passed in: before 2016 the older centre
                // name, from 2016 the institute name.
                if (year < 2016) {
                    return "徳島大学|疾患酵素学研究センター";
                } else {
                    return "徳島大学|先端酵素学研究所";
                }
            }
        } else if (code.startsWith("56")) {
            return "徳島大学|情報化推進センター";
        } else if (code.startsWith("58")) {
            return "徳島大学|疾患プロテオゲノム研究センター";
        } else if (code.startsWith("60")) {
            return "徳島大学|アイソトープ総合センター";
        } else if (code.startsWith("62")) {
            return "徳島大学|国際センター";
        } else if (code.startsWith("64")) {
            return "徳島大学|保健管理センター";
        } else if (code.startsWith("70")) {
            return "徳島大学|埋蔵文化財調査室";
        } else if (code.startsWith("72")) {
            return "徳島大学|全学共通教育センター";
        } else if (code.startsWith("74")) {
            return "徳島大学|教養教育院";
        } else if (code.startsWith("76")) {
            if (code.startsWith("7603")) {
                return "徳島大学|環境防災研究センター";
            } else if (code.startsWith("7604")) {
                return "徳島大学|プロジェクトマネジメント推進室";
            } else {
                return "徳島大学|産学官連携推進部";
            }
        } else if (code.startsWith("81")) {
            return "徳島大学|病院";
        } else if (code.startsWith("94")) {
            return "徳島大学";
        } else if (code.startsWith("95")) {
            return "徳島大学";
        } else if (code.startsWith("96")) {
            return "徳島大学";
        }
        // Codes outside every listed prefix, for example ones starting 99, have no name.
        return null;
    }

    /**
     * Pairs a destination organisation path with the list of source paths gathered under it.
     */
    private static class OrganizationPropagation {

        String dst;
        List<String> srcs;

        OrganizationPropagation(String d, String... s) {
            dst = d;
            srcs = new ArrayList<String>();
            // The destination itself is always the first source, followed by the given names in
            // order.
            srcs.add(dst);
            for (String ss : s) {
                srcs.add(ss);
            }
        }
    }
    /**
     * Each entry lists a destination followed by the organisations gathered under it; one source
     * can feed several destinations, e.g. the engineering faculty appears under two research
     * divisions.
     */
    private static OrganizationPropagation organization_propagations[] = {
        new OrganizationPropagation("徳島大学|総合科学研究部", "徳島大学|総合科学部", "徳島大学|総合科学教育部"),
        new OrganizationPropagation("徳島大学|医学部", "徳島大学|医科学教育部", "徳島大学|栄養生命科学教育部", "徳島大学|保健科学教育部"),
        new OrganizationPropagation("徳島大学|歯学部", "徳島大学|口腔科学教育部"),
        new OrganizationPropagation("徳島大学|薬学部", "徳島大学|薬科学教育部"),
        new OrganizationPropagation("徳島大学|医歯薬学研究部", "徳島大学|医学部", "徳島大学|歯学部", "徳島大学|薬学部", "徳島大学|医科学教育部", "徳島大学|栄養生命科学教育部", "徳島大学|保健科学教育部", "徳島大学|口腔科学教育部", "徳島大学|薬科学教育部"),
        new OrganizationPropagation("徳島大学|理工学研究部", "徳島大学|工学部", "徳島大学|理工学部", "徳島大学|先端技術科学教育部"),
        new OrganizationPropagation("徳島大学|生物資源産業学研究部", "徳島大学|生物資源産業学部"),
        new OrganizationPropagation("徳島大学|社会産業理工学研究部", "徳島大学|総合科学部", "徳島大学|総合科学教育部", "徳島大学|工学部", "徳島大学|理工学部", "徳島大学|先端技術科学教育部", "徳島大学|生物資源産業学部"),
        new OrganizationPropagation("徳島大学|先端酵素学研究所|次世代酵素学研究領域", "徳島大学|疾患酵素学研究センター"),
        new OrganizationPropagation("徳島大学|先端酵素学研究所|プロテオゲノム研究領域", "徳島大学|疾患プロテオゲノム研究センター"),
        new OrganizationPropagation("徳島大学|先端酵素学研究所|オープンイノベーション領域", "徳島大学|藤井節郎記念医科学センター"),
        new OrganizationPropagation("徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域", "徳島大学|糖尿病臨床・研究開発センター"),
        new OrganizationPropagation("徳島大学|先端酵素学研究所", "徳島大学|先端酵素学研究所|次世代酵素学研究領域", "徳島大学|先端酵素学研究所|プロテオゲノム研究領域", "徳島大学|先端酵素学研究所|オープンイノベーション領域", "徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域", "徳島大学|先端酵素学研究所|デザイン酵素・創薬・イノベーション創出領域", "徳島大学|疾患酵素学研究センター", "徳島大学|疾患プロテオゲノム研究センター", "徳島大学|藤井節郎記念医科学センター", "徳島大学|糖尿病臨床・研究開発センター"),
    };

    /**
     * Funding-source codes treated as indirect cost; getProjectCount and getProjectTotal skip them
     * when include_indirect is false.
     */
    private static HashSet<String> s_indirectBudgetCode = new HashSet<String>(
            Arrays.asList(new String[]{"1052500", "1053500", "1053600"}));

    /**
     * Decides whether a project code may be counted. Blank codes are rejected, codes under 10
     * characters are accepted, and longer codes are rejected when character 8 or 9 (zero-based) is
     * K.
     */
    private boolean countableProjectCode(String pcode) {
        if (!TextUtility.textIsValid(pcode)) {
            return false;
        }
        if (pcode.length() < 10) {
            return true;
        }
        // For example H21170003K is rejected by the second test and H211700030 passes both.
        if (pcode.charAt(8) == 'K') {
            return false;
        }
        if (pcode.charAt(9) == 'K') {
            return false;
        }
        return true;
    }

    /**
     * Result of getProjectCount: the number of distinct counting keys, the summed amount and the
     * records that added to it.
     */
    class BudgetTotal {

        int count = 0;
        long amount = 0;
        ArrayList<UDict> l_dicts = new ArrayList<UDict>();

        /**
         * True only when nothing was counted; the save methods write a category only when this is
         * false.
         */
        boolean isEmpty() {
            return count == 0 && amount == 0 && l_dicts.size() == 0;
        }
    }

    /**
     * Counts and sums the records of one category that pass every filter: source not indirect
     * (unless allowed), positive amount at apath, a countable project code at path, and a project
     * code present in m_project2set. The count is the number of distinct keys, not of records. on,
     * year and kn are not read.
     */
    private BudgetTotal getProjectCount(Set<UDict> dicts, UPath path, UPath apath, boolean include_indirect, boolean countIncome, boolean isGASR, String on, int year, String kn) {
        BudgetTotal bt = new BudgetTotal();
        Set<String> set = new HashSet<String>();
        for (UDict dict : dicts) {
            if (!include_indirect) {
                String src = dict.getText(new UPath("財源"), "");
                if (TextUtility.textIsValid(src) && s_indirectBudgetCode.contains(src)) {
                    continue;
                }
            }
            long amount = 0;
            // A read error is printed and the amount stays 0, so that record is then skipped by
            // the positive-amount test.
            try {
                amount = dict.getInteger(apath, 0);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }
            // Zero and negative amounts are never counted or summed.
            if (amount <= 0) {
                continue;
            }
            String project_code = dict.getText(path, "");
            if (!countableProjectCode(project_code)) {
                continue;
            }
            // Records whose project has no credit or income number are skipped entirely, adding
            // neither count nor amount.
            ProjectSet ps = m_project2set.get(project_code);

            if (ps != null) {
                // For donations each credit or income number is its own key: project P with credit
                // {a} and income {b, c} yields P-a, P-b and P-c, a count of 3, however many
                // records P has.
                if (countIncome) {
                    for (String s : ps.s_creditNo) {
                        set.add(project_code + "-" + s);
                    }
                    for (String s : ps.s_incomeNo) {
                        set.add(project_code + "-" + s);
                    }
                } else {
                    // For grants, a 10-character code whose source starts 10611 has its last two
                    // characters replaced by 00, so ABCDEFGH12 and ABCDEFGH34 both count once as
                    // ABCDEFGH00.
                    if (isGASR && project_code.length() == 10) {
                        String src = dict.getText(new UPath("財源"), "");
                        if (TextUtility.textIsValid(src) && src.startsWith("10611")) {
                            set.add(project_code.substring(0, 8) + "00");
                        } else {
                            set.add(project_code);
                        }
                    } else {
                        set.add(project_code);
                    }
                }
                // The amount is summed per record even when the record's key was already counted.
                bt.amount += amount;
                bt.l_dicts.add(dict);
            }

        }
        // Keys are deduplicated across all records, so a project seen in many records counts once.
        bt.count = set.size();
        return bt;
    }

    /**
     * Sums the positive integer values at path over the records, skipping indirect sources when
     * include_indirect is false. Read errors are printed and counted as 0. Only the first three
     * parameters affect the result.
     */
    private long getProjectTotal(Set<UDict> dicts, UPath path, boolean include_indirect, boolean log, String on, int year, String kn) {
        long total = 0;
        for (UDict dict : dicts) {
            if (!include_indirect) {
                String src = dict.getText(new UPath("財源"), "");
                if (TextUtility.textIsValid(src) && s_indirectBudgetCode.contains(src)) {
                    continue;
                }
            }
            long amount = 0;
            try {
                amount = dict.getInteger(path, 0);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }
            if (amount <= 0) {
                continue;
            }
            total += amount;
        }
        return total;
    }

    /**
     * Writes one block per e-Rad id with five funding categories from BudgetPM. Each category gets
     * its count, its amount from 予算/当初額 and the contributing records under budgets. A category
     * whose BudgetTotal is empty is left out.
     */
    void saveERad2Budget(int year, File file) throws UTLFException, IOException {
        UDict dict = new UDict();
        for (Map.Entry<String, BudgetDivision> entry : m_budgetERad.entrySet()) {
            BudgetDivision bd = entry.getValue();
            UPath dstPath = new UPath(entry.getKey());
            // Grants are counted with isGASR true so that the 00 merge applies; indirect sources
            // are excluded for every category here.
            BudgetTotal bt = getProjectCount(bd.pm.gasr, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, true, "", year, "科学研究費補助金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "科学研究費補助金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "科学研究費補助金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "科学研究費補助金", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.contract, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "受託研究");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "受託研究", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "受託研究", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "受託研究", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.collaboration, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "共同研究");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "共同研究", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "共同研究", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "共同研究", "budgets"), d);
                }
            }
            // Donations are the only category counted by credit/income numbers (countIncome true)
            // rather than by project code.
            bt = getProjectCount(bd.pm.donation, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, true, false, "", year, "奨学寄附金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "奨学寄附金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "奨学寄附金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "奨学寄附金", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.etc, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "その他の外部資金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "その他の外部資金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "その他の外部資金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "その他の外部資金", "budgets"), d);
                }
            }
        }
        // The collected dictionary is saved to file as a new UTLF stamped with the current date.
        UTLF u = new UTLF();
        u.setDateNow();
        u.setContentDict(dict);
        u.save(file);
    }

    /**
     * Same five funding categories as saveERad2Budget, written for each organisation code. It then
     * adds expense totals from BudgetExp using 予算/執行額, with indirect sources included. These
     * totals are written for every division, even when they are 0.
     */
    void saveDivision2Budget(int year, File file) throws UTLFException, IOException {
        UDict dict = new UDict();
        for (Map.Entry<String, BudgetDivision> entry : m_budgetDivision.entrySet()) {
            BudgetDivision bd = entry.getValue();
            UPath dstPath = new UPath(entry.getKey());
            BudgetTotal bt = getProjectCount(bd.pm.gasr, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, true, "", year, "科学研究費補助金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "科学研究費補助金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "科学研究費補助金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "科学研究費補助金", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.contract, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "受託研究");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "受託研究", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "受託研究", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "受託研究", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.collaboration, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "共同研究");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "共同研究", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "共同研究", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "共同研究", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.donation, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, true, false, "", year, "奨学寄附金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "奨学寄附金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "奨学寄附金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "奨学寄附金", "budgets"), d);
                }
            }
            bt = getProjectCount(bd.pm.etc, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, "", year, "その他の外部資金");
            if (!bt.isEmpty()) {
                dict.putNodeObject(new UPath(dstPath, "その他の外部資金", "件数"), new UInteger(bt.count));
                dict.putNodeObject(new UPath(dstPath, "その他の外部資金", "金額"), new UInteger(bt.amount));
                for (UDict d : bt.l_dicts) {
                    dict.addNodeObject(new UPath(dstPath, "その他の外部資金", "budgets"), d);
                }
            }
            dict.putNodeObject(new UPath(dstPath, "財務", "物件費"), new UInteger(getProjectTotal(bd.exp.object, new UPath("予算", "執行額"), true, true, "", year, "財務:物件費")));
            dict.putNodeObject(new UPath(dstPath, "財務", "人件費"), new UInteger(getProjectTotal(bd.exp.person, new UPath("予算", "執行額"), true, true, "", year, "財務:人件費")));
            dict.putNodeObject(new UPath(dstPath, "財務", "寄附金"), new UInteger(getProjectTotal(bd.exp.donation, new UPath("予算", "執行額"), true, true, "", year, "財務:寄附金")));
            dict.putNodeObject(new UPath(dstPath, "財務", "受託研究"), new UInteger(getProjectTotal(bd.exp.contract1, new UPath("予算", "執行額"), true, true, "", year, "財務:受託研究")));
            dict.putNodeObject(new UPath(dstPath, "財務", "共同研究"), new UInteger(getProjectTotal(bd.exp.collaboration, new UPath("予算", "執行額"), true, true, "", year, "財務:共同研究")));
            dict.putNodeObject(new UPath(dstPath, "財務", "受託事業"), new UInteger(getProjectTotal(bd.exp.contract2, new UPath("予算", "執行額"), true, true, "", year, "財務:受託事業")));
            dict.putNodeObject(new UPath(dstPath, "財務", "施設整備"), new UInteger(getProjectTotal(bd.exp.facility, new UPath("予算", "執行額"), true, true, "", year, "財務:施設整備")));
            dict.putNodeObject(new UPath(dstPath, "財務", "その他"), new UInteger(getProjectTotal(bd.exp.etc, new UPath("予算", "執行額"), true, true, "", year, "財務:その他")));
            // The union of both grant sets; a record held in both is summed once, so this total
            // matches the sum of the 物品費 and その他 figures written below whenever the two sets share
            // no record.
            Set<UDict> dicts = new HashSet<UDict>();
            dicts.addAll(bd.exp.gasr1);
            dicts.addAll(bd.exp.gasr2);
            dict.putNodeObject(new UPath(dstPath, "外部資金"), new UInteger(getProjectTotal(dicts, new UPath("予算", "執行額"), true, false, "", year, "外部資金")));
            dict.putNodeObject(new UPath(dstPath, "外部資金", "物品費"), new UInteger(getProjectTotal(bd.exp.gasr1, new UPath("予算", "執行額"), true, true, "", year, "外部資金:物品費")));
            dict.putNodeObject(new UPath(dstPath, "外部資金", "その他"), new UInteger(getProjectTotal(bd.exp.gasr2, new UPath("予算", "執行額"), true, true, "", year, "外部資金:その他")));
        }
        UTLF u = new UTLF();
        u.setDateNow();
        u.setContentDict(dict);
        u.save(file);
    }
}
