package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.sa.StudentBook;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * 学生の成績の統計
 */
class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {

	/**
	 * 統計の開始年度
	 */
	int year_from;
	/**
	 * 統計の終了年度
	 */
	int year_to;

	SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;

	private int YEARTHs = 7;

	/**
	 * Worker lambdas read this map, so it is wrapped in a synchronized map.
	 */
	Map<UTLFId, OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());

	private GraphView GV_Student_GPAChanges = new GraphView("GPAの変化(学生平均)",
			"gpa-changes", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_All = new GraphView("旧GPA分布(全科目, 選抜区分別)",
			"old-gpa-dist-adm", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_Admission_GE = new GraphView("旧GPA分布(教養科目, 選抜区分別)",
			"old-gpa-dist-adm-gen", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_NumberGrade = new GraphView("学年別学生数",
			"number-of-students", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPAChanges2 = new GraphView("旧GPAの変化(学生毎)",
			"old-gpa-changes2", null, new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_All = new GraphView("旧GPA分布(全科目, ○学年)",
			"old-gpa-dist", "全科目", new SF_EnterToFirstYear(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE = new GraphView("旧GPA分布(教養科目, ○学年)",
			"old-gpa-dist-gen", "教養科目", new SF_EnterToFirstYear(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_All_Ys = new GraphView("旧GPA分布(全科目, ○年目)",
			"old-gpa-dist-ys", "全科目", new SF_EnterToFirstYear(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_All_GS1 = new GraphView("旧GPA分布(全科目)",
			"old-gpa-dist-gs1", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE_GS1 = new GraphView("旧GPA分布(教養科目)",
			"old-gpa-dist-gen-gs1", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE_GS1 = new GraphView("旧GPA分布(専門科目)",
			"old-gpa-dist-not-gen-gs1", "専門科目", new SF_All(), new RF_IsGeneral().negate());
	private GraphView GV_Student_OldGPADistribution_All_GS = new GraphView("旧GPA分布(全科目)",
			"old-gpa-dist-gs", "全科目", new SF_All(), new RF_All());
	private GraphView GV_Student_OldGPADistribution_GE_GS = new GraphView("旧GPA分布(教養科目)",
			"old-gpa-dist-gen-gs", "教養科目", new SF_All(), new RF_IsGeneral());
	private GraphView GV_Student_OldGPADistribution_NGE_GS = new GraphView("旧GPA分布(専門科目)",
			"old-gpa-dist-not-gen-gs", "専門科目", new SF_All(), new RF_IsGeneral().negate());

	/**
	 * 作成済みのグラフ(相対パス)
	 */
	private HashSet<String> s_made_graphs = new HashSet<>();

	/**
	 * 1学年に入学する選抜区分の学生のみを選ぶ
	 */
	class SF_EnterToFirstYear implements Predicate<OneStudentResults> {
		@Override
		public boolean test(OneStudentResults student) {
			return StudentResultStat.s_admissionKinds_enterTo1stYear.contains(student.admission_kind);
		}
	}

	/**
	 * 部局ごとの成績グラフと相関グラフの表を作成する.
	 */
	private EdbDoc.Container printResultGraph(
			File graphDir, int layer, OrganizationSpecifier<StudentsResultAccumulator> os, String o2, int year,
			StudentsResultAccumulator accs)
					throws UTLFException, IOException, SQLException {
		EdbDoc.Container container = new EdbDoc.Container();

		//
		// グラフ用に積み上げグラフを構成
		//
		int max_yth;
		{
			int max_yth0 = 0;
			// 1学年に入学した学生に限って最大学年を求める
			{
				StudentsResultAccumulator accs0 = accs.getSubStudents(new SF_EnterToFirstYear());
				// Only years 1 to YEARTHs-1 are scanned, so with YEARTHs at 7 the highest year
				// found is 6. The result is the last year that has any student admitted into the
				// first year. For example, if years 1 to 4 have students and years 5 and 6 are
				// empty, max_yth is 4 and the graphs get four columns.
				for (int yth=1; yth < YEARTHs; yth++) {
					// まず年次ごとの集計を取る
					StudentsResultAccumulator acc = accs0.getYth(yth);
					if (acc.s_students.size() != 0) {
						if (max_yth0 < yth) { max_yth0 = yth; }
					}
				}
			}
			// The worker lambdas below capture max_yth. Java only lets a lambda capture a local
			// that is effectively final, and max_yth0 is reassigned inside the loop, so the value
			// is copied once into max_yth.
			max_yth = max_yth0;
		}

		EdbDoc.Container table = EdbDoc.createTable();
		EdbDoc.Container tr1 = EdbDoc.createTableRow();
		EdbDoc.Container tr2 = EdbDoc.createTableRow();

		GraphView gv;

		//
		// [GPAの変化(学生平均)]
		//

		EdbDoc.Container con = null;
		gv = GV_Student_GPAChanges;
		// When max_yth is 0 no graph is made, and the cell gets a null container. The header and
		// body rows still gain one cell each, so the columns stay aligned.
		if (max_yth > 0) {
			// rfn is relative to the page and names the png file. fn is the full path without an
			// extension and is handed to the plotter. Both must use the same gv.fn, or the image
			// link will not match the file written.
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			// The image cell below refers only to the png path, so the page is built without
			// waiting for this plot.
			config.startWorker((cfg) -> {
				// 積み上げグラフのデータを集める。

				String[] xvalues = new String[max_yth];
				for (int yth = 0; yth < max_yth; yth++) {
					xvalues[yth] = (yth+1) + "学年";
				}

				GraphPlotter.Data[] lefts;
				{
					lefts = new GraphPlotter.Data[2];
					lefts[0] = new GraphPlotter.Data("合格", max_yth);
					lefts[1] = new GraphPlotter.Data("不合格", max_yth);
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						{
							// With no registrations both bars are set to 0 but still marked
							// present. The year then shows as an empty column, not as a gap.
							boolean chk = acc.regists > 0;
							if (chk) {
								// The pass rate is a fraction, not a percentage. For example, 30
								// passes out of 40 registrations gives 0.75 for 合格 and 0.25 for
								// 不合格, which matches the left axis maximum of 1.0.
								lefts[0].values[yth] = (double)acc.success / (double)acc.regists;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 1.0 - lefts[0].values[yth];
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							} else {
								lefts[0].values[yth] = 0.0;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 0.0;
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							}
						}
					}
				}

				GraphPlotter.Data[] rights;
				{
					rights = new GraphPlotter.Data[4];
					rights[0] = new GraphPlotter.Data("標準GPA", max_yth);
					rights[1] = new GraphPlotter.Data("標準GPA(合)", max_yth);
					rights[2] = new GraphPlotter.Data("旧GPA", max_yth);
					rights[3] = new GraphPlotter.Data("旧GPA(合)", max_yth);
					// The order of the extractors must match the order of the series labels in
					// rights, indexes 0 to 3.
					ResultExtractor[] extractors = new ResultExtractor[] {
							new ResultExtractor_GPA_Std(null),
							new ResultExtractor_GPA_Std(ResultOne::isSuccessed),
							new ResultExtractor_GPA_Old(null),
							new ResultExtractor_GPA_Old(ResultOne::isSuccessed)
					};
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						for (int i = 0; i < 4; i++) {
							rights[i].values[yth] = acc.getAverage(extractors[i]);
							rights[i].sd[yth] = acc.getStandardDeviation(extractors[i]);
							rights[i].str[yth] = rights[i].values[yth]+"";
							// An average taken over zero registrations is hidden by marking it not
							// present.
							rights[i].chk[yth] = acc.regists > 0;
						}
					}
				}

				SA.makeResultGraphOne(config,
						fn, "GPA（" + os.name + "）", "成績", xvalues, "合格率", lefts, 1.0,
						"GPA", rights, true);
			}, config, 0);

			con = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			// The relative path of every graph made is recorded here.
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con));

		//
		// [旧GPAの変化(学生毎)]
		//

		EdbDoc.Container con1 = null;
		gv = GV_Student_OldGPAChanges2;
		if (max_yth > 0) {
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			config.startWorker((cfg) -> {
				// 積み上げグラフのデータを集める。

				String[] xvalues = new String[max_yth];
				for (int yth = 0; yth < max_yth; yth++) {
					xvalues[yth] = (yth+1) + "学年";
				}

				GraphPlotter.Data[] lefts;
				{
					lefts = new GraphPlotter.Data[2];
					lefts[0] = new GraphPlotter.Data("合格", max_yth);
					lefts[1] = new GraphPlotter.Data("不合格", max_yth);
					for (int yth = 0; yth < max_yth; yth++) {
						StudentsResultAccumulator acc = accs.getYth(yth+1);
						{
							boolean chk = acc.regists > 0;
							if (chk) {
								lefts[0].values[yth] = (double)acc.success / (double)acc.regists;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 1.0 - lefts[0].values[yth];
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							} else {
								lefts[0].values[yth] = 0.0;
								lefts[0].str[yth] = lefts[0].values[yth]+"";
								lefts[0].chk[yth] = true;
								lefts[1].values[yth] = 0.0;
								lefts[1].str[yth] = lefts[1].values[yth]+"";
								lefts[1].chk[yth] = true;
							}
						}
					}
				}

				GraphPlotter.Data[] rights;
				{
					// 成績のある学生を数える
					int n = 0;
					// The first pass only counts students, to size the array. The second pass must
					// use exactly the same test, so each student's series index lines up. Students
					// with no entry in m_sid_to_accs are skipped in both passes.
					for (UTLFId sid : accs.s_sid) {
						OneStudentResults student_accs = m_sid_to_accs.get(sid);
						if (student_accs == null) { continue; }
						boolean ex = false;
						for (int yth = 0; yth < max_yth; yth++) {
							OneStudentResults acc = student_accs.getYth(yth+1);
							if ( ! acc.resultsIsEmpty()) {
								ex = true;
								break;
							}
						}
						if (ex) {
							++n;
						}
					}
					// rights stays null when no student has any result in the shown years.
					rights = null;
					if (n > 0) {
						rights = new GraphPlotter.Data[n];
						for (int i = 0; i < n; i++) {
							rights[i] = new GraphPlotter.Data("", max_yth);
						}
						ResultExtractor extractor = new ResultExtractor_GPA_Old(null);
						// n is reset here and reused as the write index into rights.
						n = 0;
						for (UTLFId sid : accs.s_sid) {
							OneStudentResults student_accs = m_sid_to_accs.get(sid);
							if (student_accs == null) { continue; }
							boolean ex = false;
							for (int yth = 0; yth < max_yth; yth++) {
								OneStudentResults acc = student_accs.getYth(yth+1);
								if ( ! acc.resultsIsEmpty()) {
									ex = true;
									break;
								}
							}
							if (ex) {
								for (int yth = 0; yth < max_yth; yth++) {
									OneStudentResults acc = student_accs.getYth(yth+1);
									rights[n].values[yth] = extractor.extract(acc);
									rights[n].str[yth] = rights[n].values[yth]+"";
									// Years in which this student has no results are not drawn, so
									// each line skips them instead of dropping to 0.
									rights[n].chk[yth] = ! acc.resultsIsEmpty();
								}
								++n;
							}
						}
					}
				}

				SA.makeResultGraphOne(config,
						fn, "旧GPA（" + os.name + "）", "成績", xvalues, "合格率", lefts, 1.0,
						"GPA", rights, true);
			}, config, 0);

			con1 = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con1));

		//
		// [学年別学生数]
		//

		EdbDoc.Container con2 = null;
		gv = GV_Student_NumberGrade;
		if (max_yth > 0) {
			String rfn = graphDir.getName() + "/" + gv.fn + ".png";
			String fn = graphDir + "/" + gv.fn;

			// tgt_year receives the Integer.valueOf(year) passed as the argument after config.
			config.startWorker((cfg, tgt_year) -> {
				//
				HashSet<String> s_enterTo1stYear = new HashSet<String>(Arrays.asList(
						new String[] {
								"AO入学",
								"専攻生",
								"転入学",
								"飛入学",
								"一般入学",
								"推薦入学",
								"補欠入学",
								"外国人入学",
								"社会人入学",
								"帰国子女入学",
								"早期卒業入学",
								"他分野選抜特別入学",
								"専門高校・総合学科選"
						}));

				GraphPlotter.Option_Colors option_colors = null;
				GraphPlotter.Option_Linetypes option_linetypes = null;

				// When the standard years to graduate is unknown (0), six years are assumed.
				int MAX_YTH = os.getStandardYearsToGraduate();
				if (MAX_YTH == 0) { MAX_YTH = 6; /* if unknown */ }
				String xname = "入学からの年数";

				String   rname  = "";
				// In the by-year modes there are 2*MAX_YTH columns. There are MAX_YTH+2 series:
				// index 0 is その他, indexes 1..MAX_YTH are the grades, and the last is 卒業(修了). For
				// example, MAX_YTH 4 gives 8 columns and 6 series.
				String[] xvalues = new String[MAX_YTH * 2];
				GraphPlotter.Data[] lefts = new GraphPlotter.Data[MAX_YTH + 2];
				GraphPlotter.Data[] rights = null;

				switch (classify_mode) {
				case ENTER:
					xname = "入学からの年数";
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth + 1) + "年目";
					}
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							// Each column is a head count on May 1 of a year counted forward from
							// tgt_year. Dates that are not before today are left blank and marked
							// not present.
							UDate d = new UDate(tgt_year + y, 5, 1);
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				case EVAL:
					// EVAL draws the grade-transition chart only when the target year is the last
					// year. Any other year falls through to the GRAD layout.
					if (tgt_year == year_to) {
						// There are three colors per grade, in the same 退, 留, 進 order as the
						// stacked series built below.
						option_colors = new GraphPlotter.Option_Colors("",
								new String[] {
										"#408040", "#80c080", "#c0ffc0",
										"#808040", "#c0c080", "#ffffc0",
										"#404080", "#8080c0", "#c0c0ff",
										"#804040", "#c08080", "#ffc0c0",
										"#804080", "#c080c0", "#ffc0ff",
										"#808080", "#c0c0c0", "#ffffff"
								});
						// Entry i styles the right-hand series i. Indexes below MAX_YTH are the
						// per-grade rates, and index MAX_YTH is the overall rate, drawn thick and
						// red. For example, with MAX_YTH 4, entries 4 and up are red, and entry 4
						// is 留年率.
						option_linetypes = new GraphPlotter.Option_Linetypes("",
								new String[] {
										(MAX_YTH < 1) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 1 linecolor rgb \"#408040\"",
										(MAX_YTH < 2) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 2 linecolor rgb \"#808040\"",
										(MAX_YTH < 3) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 3 linecolor rgb \"#404080\"",
										(MAX_YTH < 4) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 4 linecolor rgb \"#804040\"",
										(MAX_YTH < 5) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 5 linecolor rgb \"#804080\"",
										(MAX_YTH < 6) ?
												"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"" :
												"linewidth 2 pointsize 2 pointtype 6 linecolor rgb \"#808080\"",
										"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\""
								});
						xname = "年度";
						// Column y compares May 1 of year_from+y with May 1 of the next year. For
						// example, from 2015 to 2020 this gives 5 columns, 2015 to 2019.
						int years = year_to - year_from;
						xvalues = new String[years];
						for (int y = 0; y < years; y++) {
							xvalues[y] = "" + (year_from + y);
						}
						lefts = new GraphPlotter.Data[MAX_YTH * 3];
						for (int yth = 0; yth < MAX_YTH; yth++) {
							lefts[yth * 3 + 0] = new GraphPlotter.Data((yth+1) + "年(退)", years);
							lefts[yth * 3 + 1] = new GraphPlotter.Data((yth+1) + "年(留)", years);
							lefts[yth * 3 + 2] = new GraphPlotter.Data((yth+1) + "年(進)", years);
						}
						for (int y = 0; y < years; y++) {
							UDate base = new UDate(year_from + y, 5, 1);
							UDate next = new UDate(year_from + y + 1, 5, 1);
							//
							for (int yth = 0; yth < MAX_YTH; yth++) {
								// set holds the students in grade yth+1 whose record spans May 1
								// of the base year.
								Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
										s_enterTo1stYear,
										new PgRDB.Condition(PgRDB.Logic.AND,
												StudentState.C_year.eq(yth + 1),
												// 年度自体の開始にまたがっている
												StudentState.C_begin.leq(base.getText()),
												StudentState.C_end.geq(base.getText())
												),
										false);
								if (set.isEmpty()) {
									for (int i = 0; i <= 2; i++) {
										lefts[yth * 3 + i].values[y] = 0.0;
										lefts[yth * 3 + i].str[y] = "";
										lefts[yth * 3 + i].chk[y] = false;
									}
								} else {
									// 来年度も同じ学年か？(留年)
									PgRDB.Where where = new PgRDB.Where(
											StudentState.C_regular.eq("正規学生"),
											StudentState.C_year.eq(yth + 1),
											StudentState.C_enter_type.in(s_enterTo1stYear),
											// 来年度の開始にまたがっている
											StudentState.C_begin.leq(next.getText()),
											StudentState.C_end.geq(next.getText())
											);
									// Students still in the same grade on May 1 of the next year
									// count as repeating the year.
									Set<UTLFId> set_pass = StudentState.getSetOfSIDs(config.getRDBCluster(),
											where, null, null, null, null, true);
									// 年度内に卒業以外で出学したか？(退学等)
									where = new PgRDB.Where(
											StudentState.C_regular.eq("正規学生"),
											StudentState.C_enter_type.in(s_enterTo1stYear),
											StudentState.C_leave.gt(base.getText()),
											StudentState.C_leave.leq(next.getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_reallyLeave), // 本当に(復帰が)消える
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation).negate()
											);
									// Leaving within the base year is counted only for leave types
									// that really remove the student, and graduation is excluded.
									Set<UTLFId> set_fail = StudentState.getSetOfSIDs(config.getRDBCluster(),
											where, null, null, null, null, true);
									// The loop walks a copy because entries are removed from
									// set_fail while it runs.
									for (UTLFId sid : new ArrayList<>(set_fail)) {
										if (studentIsBelongedAt(sid, year_from + y + 1)) {
											set_fail.remove(sid);
										}
									}
									// Both sets are narrowed to this grade's students at the base
									// date. A student found in both counts as repeating, not as
									// leaving.
									set_pass.retainAll(set);
									set_fail.retainAll(set);
									set_fail.removeAll(set_pass);
									lefts[yth * 3 + 0].values[y] = set_fail.size();
									lefts[yth * 3 + 1].values[y] = set_pass.size();
									// Students who are neither repeating nor leaving count as
									// promoted. For example, 100 in the grade with 5 repeating and
									// 3 leaving gives 92 promoted.
									lefts[yth * 3 + 2].values[y] = set.size() - set_pass.size() - set_fail.size();
									for (int i = 0; i <= 2; i++) {
										lefts[yth * 3 + i].str[y] = lefts[yth * 3 + i].values[y]+"";
										lefts[yth * 3 + i].chk[y] = true;
									}
								}
							}
						}
						rname = "留年率 [%]";
						rights = new GraphPlotter.Data[MAX_YTH + 1];
						for (int yth = 0; yth < MAX_YTH; yth++) {
							rights[yth] = new GraphPlotter.Data((yth+1) + "年留年率", years);
						}
						rights[MAX_YTH] = new GraphPlotter.Data("留年率", years);
						GraphPlotter.Data rights_all = rights[MAX_YTH];
						for (int y = 0; y < years; y++) {
							double sum_retire = 0;
							double sum_fail = 0;
							double sum_suc = 0;
							//
							for (int yth = 0; yth < MAX_YTH; yth++) {
								double retire = lefts[yth * 3 + 0].values[y];
								double fail = lefts[yth * 3 + 1].values[y];
								double suc = lefts[yth * 3 + 2].values[y];
								sum_retire += retire;
								sum_fail += fail;
								sum_suc += suc;
								double all = retire + fail + suc;
								// The variable fail here holds the 留 count. For example, 5
								// repeating out of 100 gives 5.0 percent, and an empty grade gives
								// 0.
								rights[yth].values[y] = (all > 0)?(fail/all*100):0;
							}
							double all = sum_suc + sum_fail + sum_retire;
							// The overall rate pools the head counts of all grades, so it is
							// weighted by grade size, not a plain mean of the per-grade rates.
							rights_all.values[y] = (all > 0)?(sum_fail/all*100):0;
							//
							for (int i = 0; i < rights.length; i++) {
								rights[i].str[y] = ""+rights[i].values[y];
								rights[i].chk[y] = true;
							}
						}
						break;
					}
					// 最終年度以外は GRAD と同じ扱い (fall through)
				case GRAD:
					xname = "卒業(修了)までの年数";
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth + 1) + "年前";
					}
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							// GRAD counts backward: column y is May 1 of tgt_year minus y.
							UDate d = new UDate(tgt_year - y, 5, 1);
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				case LEAVE:
					if (tgt_year == year_to) {
						option_colors = new GraphPlotter.Option_Colors("",
								new String[] {
										"#808080",
										"#80c080", "#c0ffc0",
										"#c0c080", "#ffffc0",
										"#8080c0", "#c0c0ff",
										"#c08080", "#ffc0c0",
										"#c080c0", "#ffc0ff",
										"#c0c0c0", "#ffffff"
								});
						option_linetypes = new GraphPlotter.Option_Linetypes("",
								new String[] {
										"linewidth 4 pointsize 2 pointtype 7 linecolor rgb \"red\"",
										"linewidth 4 pointsize 2 pointtype 1 linecolor rgb \"green\"",
										"linewidth 4 pointsize 2 pointtype 2 linecolor rgb \"orange\""
								});
						xname = "出学年度";
						// This range includes the last year, unlike EVAL. For example, 2015 to
						// 2020 gives 6 columns.
						int years = year_to - year_from + 1;
						xvalues = new String[years];
						for (int y = 0; y < years; y++) {
							xvalues[y] = "" + (year_from + y);
						}
						// There are 2*MAX_YTH series. Index 0 is 退学等, indexes 1 to 2*MAX_YTH-2 are
						// 'N年間', and the last index is the open-ended '以上' bucket. For example,
						// MAX_YTH 4 gives 1年間 to 6年間 and then 7年以上.
						lefts = new GraphPlotter.Data[MAX_YTH * 2];
						lefts[0] = new GraphPlotter.Data("退学等", years);
						for (int yth = 1; yth < MAX_YTH * 2 - 1; yth++) {
							lefts[yth] = new GraphPlotter.Data(yth + "年間", years);
						}
						lefts[MAX_YTH * 2 - 1] = new GraphPlotter.Data((MAX_YTH * 2 - 1) + "年以上", years);
						for (int y = 0; y < years; y++) {
							int yth;
							yth = 0;
							Set<UTLFId> retireds = os.getSetOfStudentsAt(config.getRDBCluster(),
									s_enterTo1stYear,
									new PgRDB.Condition(PgRDB.Logic.AND,
											StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
											StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_reallyLeave), // 本当に(復帰が)消える
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation).negate()
											),
									false);
							// The loop walks a copy because students still enrolled in the next
							// year are removed from retireds.
							for (UTLFId sid : new ArrayList<>(retireds)) {
								if (studentIsBelongedAt(sid, year_from+y+1)) {
									retireds.remove(sid);
								}
							}
							lefts[yth].values[y] = retireds.size();
							lefts[yth].str[y] = lefts[yth].values[y]+"";
							lefts[yth].chk[y] = true;
							for (yth = 1; yth < MAX_YTH * 2 - 1; yth++) {
								// Bucket yth holds graduates who entered in academic year Y-yth+1
								// and left in academic year Y. For example, with Y 2020 and yth 4,
								// they entered between 2017-04-01 and 2018-03-31 and left between
								// 2020-04-01 and 2021-03-31.
								Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
										s_enterTo1stYear,
										new PgRDB.Condition(PgRDB.Logic.AND,
												StudentState.C_enter.geq(new UDate(year_from+y-yth+1, 4, 1).getText()),
												StudentState.C_enter.leq(new UDate(year_from+y+1-yth+1, 3, 31).getText()),
												StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
												StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
												StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)
												),
										false);
								lefts[yth].values[y] = set.size();
								lefts[yth].str[y] = lefts[yth].values[y]+"";
								lefts[yth].chk[y] = true;
							}
							yth = MAX_YTH * 2 - 1;
							// The last bucket has only an upper bound on the entry date, so it
							// takes every earlier entry year.
							Set<UTLFId> set = os.getSetOfStudentsAt(config.getRDBCluster(),
									s_enterTo1stYear,
									new PgRDB.Condition(PgRDB.Logic.AND,
											StudentState.C_enter.leq(new UDate(year_from+y+1-yth+1, 3, 31).getText()),
											StudentState.C_leave.geq(new UDate(year_from+y, 4, 1).getText()),
											StudentState.C_leave.leq(new UDate(year_from+y+1, 3, 31).getText()),
											StudentState.C_leave_type.in(StudentBook.s_LeaveType_graduation)
											),
									false);
							lefts[yth].values[y] = set.size();
							lefts[yth].str[y] = lefts[yth].values[y]+"";
							lefts[yth].chk[y] = true;
						}
						//
						rname = "○年卒業率 [%]";
						rights = new GraphPlotter.Data[3];
						rights[0] = new GraphPlotter.Data("退学率", years);
						rights[1] = new GraphPlotter.Data("卒業率(" + MAX_YTH + "年)", years);
						rights[2] = new GraphPlotter.Data("卒業率(" + (MAX_YTH+2) + "年)", years);
						for (int y = 0; y < years; y++) {
							double sum;
							double sum10;
							double sum_p2;
							double retire;
							retire = lefts[0].values[y];
							sum = retire; sum10 = 0; sum_p2 = 0;
							// sum counts all leavers, including 退学等. sum10 adds buckets 1..MAX_YTH
							// and sum_p2 adds buckets 1..MAX_YTH+2. For example, with MAX_YTH 4
							// these are 1 to 4 years and 1 to 6 years.
							for (int i = 1; i < MAX_YTH * 2; i++) {
								sum += lefts[i].values[y];
								if (i <= MAX_YTH)
									sum10 += lefts[i].values[y];
								if (i <= MAX_YTH + 2)
									sum_p2 += lefts[i].values[y];
							}
							// A year with no leavers shows all three rates as 0, but they are
							// still marked present.
							if (sum > 0) {
								rights[0].values[y] = retire / sum*100;
								rights[0].str[y] = ""+rights[0].values[y];
								rights[0].chk[y] = true;
								rights[1].values[y] = sum10 / sum*100;
								rights[1].str[y] = ""+rights[1].values[y];
								rights[1].chk[y] = true;
								rights[2].values[y] = sum_p2 / sum*100;
								rights[2].str[y] = ""+rights[2].values[y];
								rights[2].chk[y] = true;
							} else {
								for (int i = 0; i < 3; i++) {
									rights[i].values[y] = 0;
									rights[i].str[y] = ""+rights[i].values[y];
									rights[i].chk[y] = true;
								}
							}
						}
						break;
					}
					xname = "出学までの年数";
					for (int yth = 0; yth < MAX_YTH * 2; yth++) {
						xvalues[yth] = (yth == 0) ? "当年" : yth + "年前";
					}
					//
					lefts[0] = new GraphPlotter.Data("その他", MAX_YTH * 2);
					for (int yth = 1; yth <= MAX_YTH; yth++) {
						lefts[yth] = new GraphPlotter.Data(yth + "年生", MAX_YTH * 2);
					}
					lefts[MAX_YTH + 1] = new GraphPlotter.Data("卒業(修了)", MAX_YTH * 2);
					//
					{
						for (int y = 0; y < MAX_YTH * 2; y++) {
							// Outside the last year, column y is May 1 of tgt_year-y+1, so the 当年
							// column falls in the year after tgt_year.
							UDate d = new UDate(tgt_year - y + 1, 5, 1);
							if (d.compareTo(UDate.today()) < 0) {
								int num;
								// その他
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										-1
										);
								lefts[0].values[y] = num;
								lefts[0].str[y] = lefts[0].values[y]+"";
								lefts[0].chk[y] = true;
								//
								for (int yth = 1; yth <= MAX_YTH; yth++) {
									num = os.getNumberOfStudentsAt(config.getRDBCluster(),
											classify_mode, tgt_year, s_enterTo1stYear, d,
											yth
											);
									lefts[yth].values[y] = num;
									lefts[yth].str[y] = lefts[yth].values[y]+"";
									lefts[yth].chk[y] = true;
								}
								// 卒業
								num = os.getNumberOfStudentsAt(config.getRDBCluster(),
										classify_mode, tgt_year, s_enterTo1stYear, d,
										0
										);
								lefts[MAX_YTH + 1].values[y] = num;
								lefts[MAX_YTH + 1].str[y] = lefts[MAX_YTH + 1].values[y]+"";
								lefts[MAX_YTH + 1].chk[y] = true;
							} else {
								for (int yth = 0; yth < MAX_YTH + 2; yth++) {
									lefts[yth].values[y] = 0;
									lefts[yth].str[y] = "";
									lefts[yth].chk[y] = false;
								}
							}
						}
					}
					break;
				default:
					break;
				}

				SA.makeResultGraphOne(config,
						fn, "学年別学生数（" + os.name + "）", xname, xvalues, "学生数", lefts, 0.0,
						"right top inside", rname, rights, "right bottom inside", true,
						option_colors, option_linetypes
						);
			}, config, Integer.valueOf(year), 0);

			con2 = EdbDoc.createImage(rfn, HTML.Attr.v_height("256"))
					.linkTo(rfn, HTML.Attr.Target_blank);
			s_made_graphs.add(rfn);
		}

		tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv.title));
		tr2.add(EdbDoc.createCell().add(con2));

		// Each block adds one header row and one body row. Every loop must add the same number of
		// cells to tr1 and tr2.
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [入試 GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All,
				GV_Student_OldGPADistribution_Admission_GE,
				GV_Student_OldGPADistribution_Admission_NGE,
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_le1,
				GV_Student_OldGPADistribution_Admission_GE_le1,
				GV_Student_OldGPADistribution_Admission_NGE_le1
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_le2,
				GV_Student_OldGPADistribution_Admission_GE_le2,
				GV_Student_OldGPADistribution_Admission_NGE_le2
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}
		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();
		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_Admission_All_ge2,
				GV_Student_OldGPADistribution_Admission_GE_ge2,
				GV_Student_OldGPADistribution_Admission_NGE_ge2
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_Admission(graphDir, os.name, accs, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [○学年 旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All,
				GV_Student_OldGPADistribution_GE,
				GV_Student_OldGPADistribution_NGE,
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram(graphDir, os.name, accs, true, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [○年目 旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_Ys,
				GV_Student_OldGPADistribution_GE_Ys,
				GV_Student_OldGPADistribution_NGE_Ys,
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram(graphDir, os.name, accs, false, max_yth, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));

		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_GS1,
				GV_Student_OldGPADistribution_GE_GS1,
				GV_Student_OldGPADistribution_NGE_GS1,
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_GS1(graphDir, os.name, accs, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		//
		// [旧GPA]
		//

		for (GraphView gv3 : new GraphView[] {
				GV_Student_OldGPADistribution_All_GS,
				GV_Student_OldGPADistribution_GE_GS,
				GV_Student_OldGPADistribution_NGE_GS,
		}) {

			EdbDoc.Container con3 = printResultGraph_GPA_Histogram_GS(graphDir, os.name, accs, gv3);
			tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(gv3.title));
			tr2.add(EdbDoc.createCell().add(con3));
		}

		table.add(tr1.enclosedBy(EdbDoc.CT.TableHead), tr2.enclosedBy(EdbDoc.CT.TableBody));

		tr1 = EdbDoc.createTableRow();
		tr2 = EdbDoc.createTableRow();

		container.add(table);

		//
		// 入学・卒業・出学のみ
		//
		if (classify_mode == SA.ClassifyMode.ENTER || classify_mode == SA.ClassifyMode.GRAD || classify_mode == SA.ClassifyMode.LEAVE) {

			//
			// [[入試] 各〜年 vs. 各〜年]
			//
			EdbDoc.Container tr = EdbDoc.createTableRow();
			// There is one column per grade and then four comparison columns. Every body row must
			// add max_yth+4 cells after its header cell.
			tr.add(EdbDoc.createCell().addText("○年 vs. ○年"));
			for (int yth = 0; yth < max_yth; yth++) {
				tr.add(EdbDoc.createCell().addText((yth+1) + "年"));
			}
			tr.add(EdbDoc.createCell().addText("<○年"));
			tr.add(EdbDoc.createCell().addText("≠○年"));
			tr.add(EdbDoc.createCell().addText("＞○年"));
			tr.add(EdbDoc.createCell().addText("≦○年 vs. ＞○年"));

			EdbDoc.Container head = tr.enclosedBy(EdbDoc.CT.TableHead);

			// A negative admission_point means the student has no score. The rows that use the
			// センター score are built only if at least one student has one.
			boolean hasAdmission = false;
			for (OneStudentResults acc : accs.getAll().student_accs)
				if (acc.admission_point >= 0) { hasAdmission = true; break; }

			EdbDoc.Container body = EdbDoc.createTableBody();

			if (hasAdmission) {

			tr = EdbDoc.createTableRow();
			tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター(素点計)"));
			for (int yth = 0; yth < max_yth; yth++) {
				EdbDoc.Container con3 = null;
				// A grade with no students gets an empty cell, not a graph, which keeps the column
				// aligned.
				if (accs.getYth(yth+1).s_students.size() > 0) {
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-y" + (yth+1),
								accs, "入試と学年の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								(yth+1) + "年 旧GPA", new RF_Yth("==", (yth+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			}
			body.add(tr);

			}

			for (int yth0 = 0; yth0 < max_yth; yth0++) {
				tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText((yth0+1) + "年"));
				for (int yth = 0; yth < max_yth; yth++) {
					EdbDoc.Container con3 = null;
					// Only pairs where the row grade is below the column grade are plotted. The
					// other cells stay empty, so each pair appears once.
					if (yth0 < yth) {
						if (accs.getYth(yth+1).s_students.size() > 0) {
							if (accs.s_sid.size() > 0) {
								con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-y" + (yth+1),
										accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
										(yth+1) + "年 旧GPA", new RF_Yth("==", (yth+1)), new ResultExtractor_GPA_Old(null));
							}
						}
					}
					tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				}
				//
				EdbDoc.Container con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-yle" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"＜" + (yth0+1) + "年 旧GPA", new RF_Yth("<", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-not-y" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"≠" + (yth0+1) + "年 旧GPA", new RF_Yth("!=", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-y" + (yth0+1) + "-vs-ygt" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", (yth0+1) + "年 旧GPA", new RF_Yth("==", (yth0+1)),
								"＞" + (yth0+1) + "年 旧GPA", new RF_Yth(">", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-yle" + (yth0+1) + "-vs-ygt" + (yth0+1),
								accs, "学年間の成績の相関（" + os.name + "）", "≦" + (yth0+1) + "年 旧GPA", new RF_Yth("<=", (yth0+1)),
								"＞" + (yth0+1) + "年 旧GPA", new RF_Yth(">", (yth0+1)), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				body.add(tr);
			}

			if (hasAdmission) {
			//
			tr = EdbDoc.createTableRow();
			// The three センター comparisons are added only in ENTER mode. The 教養 vs. 専門 cell is added
			// in every mode.
			if (classify_mode == SA.ClassifyMode.ENTER) {
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 教養"));
				EdbDoc.Container con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-general",
								accs, "入試と教養の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"教養科目 旧GPA", new RF_IsGeneral(), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 専門"));
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-not-general",
								accs, "入試と専門の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"専門科目 旧GPA", new RF_IsGeneral().negate(), new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
				//
				tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("センター vs. 全科目"));
				con3 = null;
				{
					if (accs.s_sid.size() > 0) {
						con3 = plotCorrelationGraph(graphDir, "corr-center-vs-all",
								accs, "入試と全科目の成績の相関（" + os.name + "）", "センター(素点計)", new ResultRetriever_Admission(),
								"全科目 旧GPA", null, new ResultExtractor_GPA_Old(null));
					}
				}
				tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			}

			tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("教養 vs. 専門"));
			EdbDoc.Container con3 = null;
			{
				if (accs.s_sid.size() > 0) {
					con3 = plotCorrelationGraph(graphDir, "corr-general-vs-not-general",
							accs, "教養と専門の成績の相関（" + os.name + "）", "教養科目 旧GPA", new RF_IsGeneral(),
							"専門科目 旧GPA", new RF_IsGeneral().negate(), new ResultExtractor_GPA_Old(null));
				}
			}
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(con3));
			body.add(tr);

			}

			//
			String blockId = "correlation-plot";
			// The correlation table starts hidden (display none), and this button shows or hides
			// it by its id.
			container.add(EP2.createBlockOnOffButton(blockId));
			container.add(EdbDoc.createTable().add(head, body).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id(blockId), HTML.Style.Display_none));

		} // enter, grad, leave only

		return container;
	}

}
