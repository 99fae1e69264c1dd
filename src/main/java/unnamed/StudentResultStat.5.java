package unnamed;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.GraphPlotter;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

// 学生成績
class StudentResultStat extends SA.ByOrganizationClassifier<StudentResultStat.StudentsResultAccumulator> {
	int year_from;
	int year_to;
	String subTitle;
	SA.ClassifyMode classify_mode = SA.ClassifyMode.ENTER;
	/**
	 * This map is wrapped as synchronized because the plotting lambdas read it.
	 */
	Map<UTLFId,OneStudentResults> m_sid_to_accs = Collections.synchronizedMap(new HashMap<>());
	GraphView[] gv_group1 = {
		GV_Student_OldGPADistribution_Admission_All,
		GV_Student_OldGPADistribution_Admission_GE,
		GV_Student_OldGPADistribution_Admission_NGE
	};
	GraphView[] gv_group_le1 = {
		GV_Student_OldGPADistribution_Admission_All_le1,
		GV_Student_OldGPADistribution_Admission_GE_le1,
		GV_Student_OldGPADistribution_Admission_NGE_le1
	};
	GraphView[] gv_group_le2 = {
		GV_Student_OldGPADistribution_Admission_All_le2,
		GV_Student_OldGPADistribution_Admission_GE_le2,
		GV_Student_OldGPADistribution_Admission_NGE_le2
	};
	GraphView[] gv_group_ge2 = {
		GV_Student_OldGPADistribution_Admission_All_ge2,
		GV_Student_OldGPADistribution_Admission_GE_ge2,
		GV_Student_OldGPADistribution_Admission_NGE_ge2
	};
	GraphView[] gv_group3 = {
		GV_Student_OldGPADistribution_All,
		GV_Student_OldGPADistribution_GE,
		GV_Student_OldGPADistribution_NGE
	};
	// 作成済みグラフの相対パス
	private HashSet<String> s_made_graphs = new HashSet<>();

	static class GraphView {
		String title;
		String fn;
		String title2;
		Predicate<OneStudentResults> studentFilter;
		Predicate<ResultOne> resultFilter;
		GraphView(String t, String f, String t2, Predicate<OneStudentResults> sf, Predicate<ResultOne> rf){
			title = t;
			fn = f;
			title2 = t2;
			studentFilter = sf;
			resultFilter = rf;
		}
	}
	
	abstract class ResultRetriever {
		abstract double retrieve(OneStudentResults student);
	}
	/**
	 * The filter is given to getSubset as it stands, including null.
	 */
	abstract class ResultExtractor {
		Predicate<ResultOne> filter = null;
		ResultExtractor(Predicate<ResultOne> f){
			filter = f;
		}
		abstract double extract(OneStudentResults student);
		OneStudentResults applyFilter(OneStudentResults acc){
			return acc.getSubset(filter);
		}
	}
	private EdbDoc.Container plotCorrelationGraph(
		File graphDir, String gindex, StudentsResultAccumulator accs,
		String title,
		String xname, Predicate<ResultOne> filter_x,
		String yname, Predicate<ResultOne> filter_y,
		ResultExtractor extractor
	){
		String rfn = graphDir.getName()+"/"+gindex+".png";
		String fn = graphDir+"/"+gindex;
		config.startWorker(cfg -> {
			accs.getAll();
			// The arrays are sized for every student id, but only the first n entries are filled.
			// Missing students and empty subsets are skipped, so n must be passed along with data.
			GraphPlotter.DataXY data = new GraphPlotter.DataXY("学生", xname, yname, accs.s_sid.size());
			int n = 0;
			for (UTLFId sid:accs.s_sid){
				OneStudentResults student_accs = m_sid_to_accs.get(sid);
				if (student_accs==null)
					continue;
				OneStudentResults acc_x = student_accs.getSubset(filter_x);
				if (acc_x.resultsIsEmpty())
					continue;
				OneStudentResults acc_y = student_accs.getSubset(filter_y);
				if (acc_y.resultsIsEmpty())
					continue;
				data.xvalues[n] = extractor.extract(acc_x);
				data.yvalues[n] = extractor.extract(acc_y);
				n++;
			}
			SA.makeResultScatterGraphOne(config, fn, title, data, n,
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Option_Back("set label 1 'r = "+
					(n>1?TextUtility.textFromReal3g(3, calcCorrelationCoefficient(data, n)):"")+"' at 0,5 left"));
		}, config, 0);
		// The link is built from rfn alone; rfn is relative to graphDir's parent, and fn is the
		// full path without ".png".
		return
			EdbDoc.createImage(rfn, HTML.Attr.v_height("128")).linkTo(rfn, HTML.Attr.Target_blank);
	}
	private EdbDoc.Container plotCorrelationGraph(
		File graphDir, String gindex, StudentsResultAccumulator accs,
		String title,
		String xname, ResultRetriever retriever_x,
		String yname, Predicate<ResultOne> filter_y,
		ResultExtractor extractor
	){
		String rfn = graphDir.getName()+"/"+gindex+".png";
		String fn = graphDir+"/"+gindex;
		config.startWorker(cfg -> {
			accs.getAll();
			GraphPlotter.DataXY data = new GraphPlotter.DataXY("学生", xname, yname, accs.s_sid.size());
			int n = 0;
			double x_min = 10000;
			double x_max = 0;
			for (UTLFId sid:accs.s_sid){
				OneStudentResults student_accs = m_sid_to_accs.get(sid);
				if (student_accs==null)
					continue;
				double xv = retriever_x.retrieve(student_accs);
				// A negative retrieved value marks a student with no usable x value, who is
				// skipped.
				if (xv<0)
					continue;
				OneStudentResults acc_y = student_accs.getSubset(filter_y);
				if (acc_y.resultsIsEmpty())
					continue;
				if (xv<x_min)
					x_min = xv;
				if (x_max<xv)
					x_max = xv;
				data.xvalues[n] = xv;
				data.yvalues[n] = extractor.extract(acc_y);
				n++;
			}
			// A span under 10 is widened by 5 on each side so a narrow spread still plots
			// readably. For x from 20 to 25 the axis becomes 15 to 30.
			if (x_max-x_min<10){
				x_min -= 5;
				x_max += 5;
			}
			SA.makeResultScatterGraphOne(config, fn, title, data, n,
				new GraphPlotter.Range(x_min, x_max),
				new GraphPlotter.Range(-.4, 5.6),
				new GraphPlotter.Option_Back("set label 1 'r = "+
					(n>1?TextUtility.textFromReal3g(3, calcCorrelationCoefficient(data, n)):"")+"' at "+
					(x_min+(x_max-x_min)/10.)+",5 left"));
		}, config, 0);
		return
			EdbDoc.createImage(rfn, HTML.Attr.v_height("128")).linkTo(rfn, HTML.Attr.Target_blank);
	}
	/**
	 * Pearson correlation over the first num points. It returns 0 when num is 0 or either variance
	 * is 0, so a constant column never divides by zero. Points (1,2),(2,4),(3,6) give 1.
	 */
	private double calcCorrelationCoefficient(GraphPlotter.DataXY data, int num){
		if (num==0)
			return 0;
		double x_sum = 0.;
		double y_sum = 0.;
		for (int i=0; i<num; i++){
			x_sum += data.xvalues[i];
			y_sum += data.yvalues[i];
		}
		double x_ave = x_sum/num;
		double y_ave = y_sum/num;
		double x2_sum = 0.;
		double y2_sum = 0.;
		double xy_sum = 0.;
		for (int i=0; i<num; i++){
			double x = data.xvalues[i] - x_ave;
			double y = data.yvalues[i] - y_ave;
			x2_sum += x*x;
			y2_sum += y*y;
			xy_sum += x*y;
		}
		// Both sums must be positive; a product of zero would make the square root zero.
		if (x2_sum>0 && y2_sum>0)
			return xy_sum/Math.sqrt(x2_sum*y2_sum);
		else
			return 0.;
	}
	@Override
	EdbDoc.Container create_dept(String fac_id, String dept_id, Set<String> dept_ids, PgRDB.Where state_condition)
	throws UTLFException, IOException, SQLException {
		return null;
	}
	@Override
	EdbDoc.Container create_faculty(String fac_id, UDict deptDict, PgRDB.Where state_condition)
	throws UTLFException, IOException, SQLException {
		return null;
	}
	private void opRdbStudentResult_Organization(
		File dest, OrganizationSpecifier<StudentsResultAccumulator> os,
		int y, EdbPrint ep_uss, File mediaFile
	)
	throws UTLFException, IOException, SQLException {
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.makeGraphDir(dest.getName()+"-graph");
		ep2.printOpening("学生成績に関する情報（"+os.name+"，"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.print(EP2.createBlockOnOffScript());
		EdbPrint ep = ep2.getHTML();
		ep.print(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度: "+y+"年度)"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		ep.puts("<div id=\""+y+"\" class=\"contents\">\n");
		StudentsResultAccumulator accs = os.getUserData();
		// Without cached user data, the results are computed for this mode and year.
		if (accs==null)
			accs = getResult(os, classify_mode, y);
		// The table is written only when the organization has students; otherwise the page keeps
		// just its heading.
		if (accs.getAll().s_students.size()>0){
			EdbDoc.Container table = EdbDoc.createTable(EdbDoc.TextSize.p90, HTML.Style.Display_inline);
			table.add(EdbDoc.createTableTitle(y+""));
			table.add(create_header(ep2.getHTML(), ep_uss, "組織名").enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container body = EdbDoc.createTableBody();
			EdbDoc.Container result = createResult(1, os, null, y, accs);
			body.add(result);
			// Rows go to ep_uss only when it is given; the hierarchy caller may pass it through
			// unchecked.
			if (ep_uss!=null)
				ep_uss.print(result);
			body.add(EdbDoc.createCell(1, headerCells.length+1)
				.add(printResultGraph(ep2.getGraphDir(), 1, os, null, y, accs))
				.enclosedBy(EdbDoc.CT.TableRow));
			table.add(body);
			ep2.print(table);
		}
		ep2.puts("</div>\n\n");
		ep2.printEnding();
		ep2.close();
	}
	private EdbDoc.Container createOrganizationBodyForIndex(
		File base_dest, OrganizationSpecifier<StudentsResultAccumulator> os,
		GraphView[][] graphViewGroups, String height, boolean yearPageBreak
	){
		EdbDoc.Container container = new EdbDoc.Container();
		if (!yearPageBreak)
			container.add(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度)"+
				(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		EdbDoc.Container tcon = new EdbDoc.Container();
		for (int year=year_from; year<=year_to; year++){
			boolean something_was_made = false;
			for (GraphView[] group : graphViewGroups){
				for (GraphView gv : group){
					if (gv==null)
						continue;
					String rfn = base_dest.getName()+"-"+year+"-"+os.uniqueID+"-graph/"+gv.fn+".png";
					// This path must match the relative graph path format exactly, or the year's
					// graphs are treated as absent.
					if (s_made_graphs.contains(rfn)){
						something_was_made = true;
						break;
					}
				}
				if (something_was_made)
					break;
			}
			// A year is shown only if at least one graph from any group exists.
			if (something_was_made){
				if (yearPageBreak){
					container.add(EdbDoc.createHeading(2, "学生成績 ("+os.name+"，"+classifyModeString()+"年度="+year+"年度)"+
						(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
					tcon = new EdbDoc.Container();
				}
				for (GraphView[] group : graphViewGroups){
					EdbDoc.Container tr1 = EdbDoc.createTableRow();
					EdbDoc.Container tr2 = EdbDoc.createTableRow();
					// With one page per year, the year appears in the heading, so the extra year
					// column is left out.
					if (!yearPageBreak){
						tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(classifyModeString()+"年度"));
						tr2.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(year+""));
					}
					for (GraphView gv : group){
						// A null view still gets an empty header and cell, so the columns of every
						// group stay aligned.
						String title = gv==null?"":gv.title;
						tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							.addText(title));
						EdbDoc.Container con = null;
						if (gv!=null){
							String rfn = base_dest.getName()+"-"+year+"-"+os.uniqueID+"-graph/"+gv.fn+".png";
							if (s_made_graphs.contains(rfn))
								con = EdbDoc.createImage(rfn, HTML.Attr.v_height(height))
									.linkTo(rfn, HTML.Attr.Target_blank);
						}
						tr2.add(EdbDoc.createCell().add(con));
					}
					tcon.add(tr1, tr2);
				}
				if (yearPageBreak){
					container.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
						.add(tcon.enclosedBy(EdbDoc.CT.Table, HTML.Style.Display_block)));
					// No page break after the last year of the range.
					if (year<year_to)
						container.add(EP2.createPageBreak());
				}
			}
		}
		// Without page breaks, the rows of all years collect in one table that is added once at
		// the end.
		if (!yearPageBreak)
			container.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
				.add(tcon.enclosedBy(EdbDoc.CT.Table, HTML.Style.Display_block)));
		return container;
	}
	private void makeOrganizationForIndex(
		File dest, File base_dest, OrganizationSpecifier<StudentsResultAccumulator> os, File mediaFile
	)
	throws IOException {
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.printOpening("学生成績に関する情報（"+os.name+"，"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.print(EP2.createBlockOnOffScript());
		ep2.print(EP2.limitHTML(
			createOrganizationBodyForIndex(base_dest, os, new GraphView[][]{
					gv_group1, gv_group_le1, gv_group_le2, gv_group_ge2,
					gv_group3
				}, "164", true)
		));
		ep2.printEnding();
		ep2.close();
	}
	private EdbDoc.Container opRdbStudentResult_Hierarchy(
		File base_dest, List<OrganizationSpecifier<StudentsResultAccumulator>> list,
		int y, EdbPrint ep_uss, File mediaFile, int layer
	)
	throws UTLFException, IOException, SQLException {
		EdbDoc.Container container = new EdbDoc.Container();
		for (OrganizationSpecifier<StudentsResultAccumulator> os:list){
			// Organizations with no students for this mode and year get no list item and no page.
			if (!os.studentExists(config.getRDBCluster(), classify_mode, y))
				continue;
			String dest = base_dest+"-"+os.uniqueID;
			EdbDoc.Container li = new EdbDoc.Container(EdbDoc.CT.ListItem)
				.add(
					EdbDoc.createBlock(os.name, EdbDoc.TextWeight.Bold)
						.linkTo(new File(dest).getName()+".html"),
					EdbDoc.createBlock("（"+y+"年度）", EdbDoc.TextSize.p95)
				);
			opRdbStudentResult_Organization(new File(dest), os, y, ep_uss, mediaFile);
			List<OrganizationSpecifier<StudentsResultAccumulator>> children = os.getChildren();
			if (!children.isEmpty()){
				EdbDoc.Container ul = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
				// Only the first layer's child lists are collapsible, and they start hidden.
				// Deeper layers are always shown inside them.
				if (layer==1){
					String blockId = "block-"+os.uniqueID;
					li.add(EP2.createBlockOnOffButton(blockId));
					ul.add(HTML.Attr.v_id(blockId), HTML.Style.Display_none);
				}
				ul.add(opRdbStudentResult_Hierarchy(base_dest, children, y, ep_uss, mediaFile, layer+1));
				li.add(ul);
			}
			container.add(li);
		}
		// Cached accumulators are cleared once the list is done, so a later call recomputes them
		// instead of reusing data from another year.
		list.stream().forEach(os->os.setUserData(null));
		return container;
	}
	private void opRdbStudentResult(File dest, List<OrganizationSpecifier<StudentsResultAccumulator>> list, int y, EdbPrint ep_uss, File mediaFile)
	throws UTLFException, IOException, SQLException {
		// These bounds cover April of y through March of y+1; day 00 and 99 bracket any day. They
		// are only logged.
		String dateBegin = y+"-04-00", dateEnd = (y+1)+"-03-99";
		System.err.println("\t"+dest.getName()+"\t"+classify_mode+"\t"+dateBegin+" - "+dateEnd);
		EP2 ep2 = new EP2(dest.getParentFile(), new File(dest+".html").getName(),
			null, "../../../css/common.css");
		if (!ep2.open(edb))
			return;
		ep2.makeGraphDir(dest.getName()+"-graph");
		ep2.printOpening("学生成績に関する情報（"+classifyModeString()+"年度による分類）"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":""));
		ep2.print(ep2.createLinkToMedias(mediaFile.getName()));
		ep2.setUSS(ep_uss);
		ep2.print(EP2.createBlockOnOffScript());
		// The opening list and division tags go to the HTML only and must not reach the USS
		// output.
		EP2.Mode oldmode = ep2.setMode(EP2.Mode.HTML_only);
		ep2.print(EdbDoc.createHeading(2, "学生成績 ("+classifyModeString()+"年度: "+y+"年度)"+
			(TextUtility.textIsValid(subTitle)?"（"+subTitle+"）":"")));
		ep2.puts("<div id=\""+y+"\" class=\"contents\">\n");
		ep2.puts("<ul>\n");
		ep2.restoreMode(oldmode);
		// ep_uss is used without a null check here, so this method needs it.
		ep_uss.tableStart(0,0);
		ep_uss.print(EdbDoc.createTableTitle(y+""));
		ep_uss.print(create_header(ep2.getHTML(), ep_uss, "組織名").enclosedBy(EdbDoc.CT.TableHead));
		oldmode = ep2.setMode(EP2.Mode.HTML_only);
		// Rows reach ep_uss inside the hierarchy walk, between tableStart and tableEnd.
		ep2.print(opRdbStudentResult_Hierarchy(dest, list, y, ep_uss, mediaFile, 1).enclosedBy(EdbDoc.CT.TableBody));
		ep2.restoreMode(oldmode);
		ep_uss.tableEnd();
		oldmode = ep2.setMode(EP2.Mode.HTML_only);
		ep2.puts("</ul>\n");
		ep2.puts("</div>\n\n");
		ep2.restoreMode(oldmode);
		// USS output is detached before the ending, so the closing parts go to the HTML only.
		ep2.setUSS(null);
		ep2.printEnding();
		ep2.close();
	}
}
