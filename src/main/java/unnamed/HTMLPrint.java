/*
 * Renders a UTLF document read from a Reader into output pages built with Page, in several shapes:
 * a code/value table, a list table with one column per requested path, a nested colour-banded
 * dump, a key-by-column dictionary table and a table grouped by organisation. Each entry point
 * parses the UTLF, opens a Page, prints start and header, writes one or more
 * contentsStart/contentsEnd blocks, then prints footer and end and closes the page, in that order.
 * The list and organisation printers fill two outputs, page.html and page.uss, through their
 * shared current-row fields and print to whichever are marked available. opListHTML instead hands
 * each referenced item to Config's workers and waits for them.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Person;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.CellType;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.IntegerText;
import jp.ac.tokushima_u.edb.EdbDoc.RawText;
import jp.ac.tokushima_u.edb.EdbDoc.Text;
import jp.ac.tokushima_u.edb.EdbDoc.TextAlign;
import jp.ac.tokushima_u.edb.EdbDoc.TextWeight;
import jp.ac.tokushima_u.edb.doc.HTML.Attr;
import jp.ac.tokushima_u.edb.doc.HTML.Style;

/*----------------------------------------------------------------------------------------------------------------*/
public class HTMLPrint {

	/*----------------------------------------------------------------------------------------------------------------*/
	private static Container opTableContent(UDict dict) {
		// Builds a full-width table whose header row is CODE (20%) and VALUE (80%). Each key of
		// the dictionary adds one row, taken in sorted order so the output does not depend on
		// insertion order.
		Container table = EdbDoc.createTable(Style.Width_p100);
		Container row = EdbDoc.createTableRow();
		row.add(EdbDoc.createCell("CODE", CellType.Header, Attr.v_width("20%")));
		row.add(EdbDoc.createCell("VALUE", CellType.Header, Attr.v_width("80%")));
		table.add(row);

		for (String kn : dict.getSortedKeyList()) {
			row = EdbDoc.createTableRow();

			row.add(EdbDoc.createCell(kn));

			Container cell = EdbDoc.createCell();
			UObject uo = dict.getObject(kn);
			// Nested dictionaries become nested tables through recursion. Each array element is
			// followed by a newline, including the last, so an array [a, b] fills its cell with a,
			// newline, b, newline.
			if (uo.isDict()) {
				cell.add(opTableContent((UDict)uo));
			} else if (uo.isArray()) {
				for (UObject oo : uo.asArray()) {
					if (oo.isDict()) {
						cell.add(opTableContent((UDict)oo));
					} else {
						cell.addText(oo.getText());
					}
					cell.add(Text.NewLine);
				}
			} else {
				cell.addText(uo.getText());
			}
			row.add(cell);

			table.add(row);
		}
		return table;
	}

	/**
	 * The whole document becomes one code/value table, printed inside a single contents block
	 * between header and footer.
	 */
	static void opTablePrint(Config config, String dst, Reader src) throws UTLFException, IOException {
		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		page.contentsStart();
		page.print(opTableContent(dict));
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();
	}

	/*----------------------------------------------------------------------------------------------------------------*/
	/* UTLF List Printing                                                                                             */
	/*----------------------------------------------------------------------------------------------------------------*/
	private static Container opListObjectContent(UObject o, boolean anc, boolean gray) {
		// Arrays recurse with anc and gray both false, so only the outermost value can carry the
		// anchor id and the highlight colour. A reference shows its ID and links only when a valid
		// link text is returned for it.
		Container container = new Container();
		if (o.isArray()) {
			boolean first = true;
			for (UObject oo : o.asArray()) {
				// The first flag puts newlines only between elements, so [a, b, c] gives a,
				// newline, b, newline, c with no trailing break.
				if (!first) container.add(Text.NewLine);
				container.add(opListObjectContent(oo, false, false));
				first = false;
			}
		} else if (o.isReference()) {
			Content text = new Text(LRep.referenceToID(o.asReference()));
			String l = LRep.referenceToLink(o.asReference());
			if (TextUtility.textIsValid(l)) {
				text = text.linkTo(l);
			}
			// The anchor id is the object's raw text, not the displayed ID, so the first column of
			// a row can be reached as a fragment target.
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		} else {
			Content text = new Text(o.getText());
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		}
		// The colour #c0c000 is applied to the finished container; callers pass gray when the
		// value equals the one in the same column of the previous row.
		if (gray) {
			container = container.fgc("#c0c000");
		}
		return container;
	}

	/**
	 * Appends one cell per path to page.html.row and page.uss.row, which the caller has already
	 * started with the index cell and, for HTML, the link cell. pathObject holds each column's
	 * value from the previous row, and a value equivalent to it is drawn with the highlight
	 * colour.
	 */
	private static void opListPrintDictPrint(Config config, Page page, UDict dict, List<UPath> pathList, UObject[] pathObject) {
		if (dict.isSingleAndNullKeyed()) {
			boolean first = true;
			for (UObject duo : dict.getObjectList(UObject.class, "")) {
				if (!first) {
					// For a dictionary keyed only by the null key, every element after the first
					// gets its own row, so the row built so far is flushed here; the last row is
					// left for the caller to print after this method returns.
					if (page.html.row != null && page.html.available) page.html.ep.print(page.html.row);
					if (page.uss.row != null && page.uss.available) page.uss.ep.print(page.uss.row);
					page.html.row = EdbDoc.createTableRow();
					page.uss.row = EdbDoc.createTableRow();
					// The new HTML row gets a cell built by createCell(1, 2) for its two leading
					// columns, index and link, while the spreadsheet row gets one empty cell for
					// its single index column.
					page.html.row.add(EdbDoc.createCell(1, 2));
					page.uss.row.add(EdbDoc.createCell());
				}
				first = false;
				if (duo.isDict()) {
					UDict d = duo.asDict();
					boolean cfirst = true;
					int idx = 0;
					for (UPath path : pathList) {
						UObject o = d.getNodeObject(path);
						Container cell = EdbDoc.createCell();
						if (o != null) {
							UObject po = o;
							// The actual birthdate is never written: the cell shows the fixed text
							// YYYY-MM-DD, while the repeat check and pathObject still use the real
							// value o.
							if (path.compareTo(Person.Path_Birthdate) == 0) {
								po = new UString("YYYY-MM-DD");
							}
							// idx == 0 makes only the first path column an anchor. If two
							// consecutive rows hold the same value in a column, the second row's
							// cell is drawn in the highlight colour.
							cell.add(opListObjectContent(po, (idx == 0), o.equivalentTo(pathObject[idx])));
							// Real numbers are right-aligned; every other value, including the
							// birthdate placeholder, is left-aligned.
							cell.add(po.isReal() ? TextAlign.Right : TextAlign.Left);
						}
						// The same cell object goes into both rows, so both outputs show identical
						// content for the path columns.
						page.html.row.add(cell);
						page.uss.row.add(cell);
						// The value is stored even when it is null, so a missing value in one row
						// becomes the comparison value for the next row.
						pathObject[idx] = o;
						idx++;
					}
				} else {
					// A non-dictionary element adds one HTML cell built from the number of
					// config.rargs; the spreadsheet row gets nothing for it.
					if (page.html.available) page.html.row.add(EdbDoc.createCell(1, config.rargs.size()));
				}
			}
			// Clearing pathObject after a group means the next list item's first row is compared
			// against null, not against this group's last row.
			for (int i = 0; i < pathObject.length; i++) {
				pathObject[i] = null;
			}
		} else {
			// A plain dictionary yields one row. pathObject is not cleared, so equal values across
			// consecutive list items are highlighted.
			int idx = 0;
			for (UPath path : pathList) {
				UObject o = dict.getNodeObject(path);
				Container cell = EdbDoc.createCell();
				if (o != null) {
					UObject po = o;
					if (path.compareTo(Person.Path_Birthdate) == 0) {
						po = new UString("YYYY-MM-DD");
					}
					cell.add(opListObjectContent(po, (idx == 0), o.equivalentTo(pathObject[idx])));
					cell.add(po.isReal() ? TextAlign.Right : TextAlign.Left);
				}
				page.html.row.add(cell);
				page.uss.row.add(cell);
				pathObject[idx] = o;
				idx++;
			}
		}
	}

	/**
	 * Prints one table: a header with #, an HTML-only link column and one column per path, then
	 * one row per list item. The spreadsheet table is started without checking availability, while
	 * the HTML table is started only when HTML is available.
	 */
	private static void opListPrint(Config config, Page page, List<UObject> list, List<UPath> pathList) {
		if (page.html.available) page.html.ep.tableStart(0, 0);
		page.uss.ep.tableStart(0, 0);

		Container row = EdbDoc.createTableRow();

		row.add(EdbDoc.createCell("#", CellType.Header));
		if (page.html.available) row.add(EdbDoc.createCell("HTML", CellType.Header).limitDML("HTML"));

		for (UPath path : pathList) {
			row.add(EdbDoc.createCell(path.getString("/")));
		}

		page.print(row);

		int no = 0;
		UObject[] pathObject = new UObject[pathList.size()];

		// All references are queued before any row is built. The key, a cache file path or a
		// repository file depending on config.useCache, must be derived exactly as in the lookup
		// below, or the get returns nothing for that item.
		UTLFPreLoader upl = new UTLFPreLoader(config.preloaders);
		for (UObject uo : list) {
			if (uo.isReference()) {
				if (config.useCache) {
					upl.add(RepIO.ur2CacheFile(uo.asReference()).toString());
				} else {
					upl.add(LRep.referenceToFile(uo.asReference()));
				}
			}
		}
		// start() must come before the loop that calls get.
		upl.start();

		for (UObject uo : list) {

			page.html.row = EdbDoc.createTableRow();
			page.uss.row = EdbDoc.createTableRow();

			// List索引
			Content con = EdbDoc.createCell(new IntegerText(++no));
			page.html.row.add(con);
			page.uss.row.add(con);

			if (uo.isReference()) {
				if (page.html.available) {
					String l = LRep.referenceToLink(uo.asReference());
					if (TextUtility.textIsValid(l)) {
						// The link text is HTML when a valid link exists; otherwise the cell shows
						// the reference's own text without a link.
						con = EdbDoc.createCell(new Text("HTML").linkTo(l));
					} else {
						con = EdbDoc.createCell(uo.getText());
					}
					page.html.row.add(con);
				}

				// リファレンスの場合をまず処理する。
				UTLF u = null;
				if (config.useCache) {
					u = upl.get(RepIO.ur2CacheFile(uo.asReference()).toString());
				} else {
					u = upl.get(LRep.referenceToFile(uo.asReference()));
				}
				// If nothing was loaded or the content is empty, the row keeps only its index and
				// link cells.
				if (u != null) {
					UDict dict = u.getContentDict();

					if (dict != null) {
						opListPrintDictPrint(config, page, dict, pathList, pathObject);
					}
				}
			} else if (uo.isDict()) {
				if (page.html.available) {
					// An inline dictionary gets an HTML-only cell holding its text, limited to the
					// HTML output's DML.
					page.html.row.add(EdbDoc.createCell(uo.getText()).limitDML(page.html.ep.getDML()));
				}
				opListPrintDictPrint(config, page, uo.asDict(), pathList, pathObject);
			}
			// The row printed here is the last one built; for a grouped dictionary the earlier
			// rows were flushed inside opListPrintDictPrint.
			if (page.html.available) page.html.ep.print(page.html.row);
			if (page.uss.available) page.uss.ep.print(page.uss.row);
		}

		if (page.html.available) page.html.ep.tableEnd();
		if (page.uss.available) page.uss.ep.tableEnd();
	}

	/**
	 * Splits a keyed list into sections. At layer 1 it first prints an index of sorted keys
	 * linking to #1, #2 and so on. Both loops walk the same sorted key list, so link #3 reaches
	 * the third heading, whose id is 3.
	 */
	private static void opListPrint(Config config, Page page, int layer, UDict dict, List<UPath> pathList) {

		if (layer == 1 && page.html.available) {
			int no = 0;
			Container con = new Container();
			for (String kn : dict.getSortedKeyList()) {
				con.add(new Text(kn).linkTo("#" + (++no)).enclosedBy(CT.ListItem));
			}
			if (page.html.available) page.html.ep.print(con.enclosedBy(CT.UnorderedList));
		}

		int no = 0;
		for (String kn : dict.getSortedKeyList()) {
			if (page.html.available) {
				Content header = EdbDoc.createHeading(layer, kn);
				// Only layer-1 headings get numeric ids; deeper headings, printed with their layer
				// number, have no anchor.
				if (layer == 1) header = header.add(Attr.v_id("" + (++no)));
				page.html.ep.print(header);
			}
			UObject uo = dict.getObject(kn);

			// The section body is wrapped in a centred div written as raw HTML.
			if (page.html.available) page.html.ep.puts("<div align=\"center\">\n");
			if (uo.isDict()) {
				// A dictionary value opens deeper headings, while an array value becomes a list
				// table.
				opListPrint(config, page, layer + 1, uo.asDict(), pathList);
			} else if (uo.isArray()) {
				opListPrint(config, page, uo.asArray().getObjectList(UObject.class), pathList);
			} else {
				// Other values are reported on standard error, leaving the heading with an empty
				// centred block.
				System.err.println("Unknown List.");
			}
			if (page.html.available) page.html.ep.puts("</div>\n");
		}
	}

	/**
	 * pathList fixes the columns of every list table. A dictionary keyed only by the null key is
	 * printed as one flat table; otherwise each key becomes a section.
	 */
	static void opListPrint(Config config, String dst, Reader src, List<String> rargs) throws UTLFException, IOException {
		List<UPath> pathList = config.parsePathList(rargs);
		UTLF utlf = new UTLF(src);

		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		page.contentsStart();
		// The XLSX link, named after the spreadsheet file plus .xlsx, is offered only when both
		// outputs are available.
		if (page.html.available && page.uss.available) page.html.ep.print(new Text("XLSX").linkTo(page.uss.fn.getName() + ".xlsx"), RawText.NewLine);
		page.contentsEnd();

		page.contentsStart();
		if (dict.isSingleAndNullKeyed()) {
			opListPrint(config, page, dict.getObjectList(UObject.class, ""), pathList);
		} else {
			opListPrint(config, page, 1, dict, pathList);
		}
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();
	}

	/*----------------------------------------------------------------------------------------------------------------*/
	/* UTLF Printing                                                                                                  */
	/*----------------------------------------------------------------------------------------------------------------*/
	private static String makeBGC(int layer) {
		// Cycles through six colours by nesting depth, so layer 7 gives 7 % 6 = 1, which is
		// #e0e0ff. Only a negative layer, whose remainder is negative, reaches the white fallback.
		switch (layer % 6) {
			case 0: return "#e0ffe0";
			case 1: return "#e0e0ff";
			case 2: return "#ffe0e0";
			case 3: return "#c0ffff";
			case 4: return "#ffc0ff";
			case 5: return "#ffffc0";
		}
		return "#ffffff";
	}

	/**
	 * A reference string links in bold to rep-print with its ID. A string carrying a seeAlso URI
	 * links without bold to the ID of that URI's reference. Any other string is plain text.
	 */
	private static Content opCreateStringContent(UString us) throws UTLFException {
		Content text = new Text(us.getText());
		if (us.isReference()) {
			UReference ur = us.asReference();
			return text.linkTo("/cgi-bin/rep-print?ID=" + ur.getText(), TextWeight.Bold);
		} else {
			URI seeAlso = us.getSeeAlso();
			if (seeAlso != null) {
				UReference ur = new UReference(seeAlso);
				return text.linkTo("/cgi-bin/rep-print?ID=" + ur.getText());
			} else {
				return text;
			}
		}
	}

	/**
	 * Dumps a dictionary as nested full-width tables. Every row is coloured by its layer, so each
	 * level of nesting gets a different background.
	 */
	private static Container opCreateContent(UDict dict, int layer) throws UTLFException {
		Container table = EdbDoc.createTable(Style.Width_p100);
		for (String kn : dict.getSortedKeyList()) {
			Container row = EdbDoc.createTableRow().bgc(makeBGC(layer));

			// A null key gets an empty cell instead of a header, so anonymous entries show only
			// their value.
			if (UDict.isNullKey(kn)) {
				row.add(EdbDoc.createCell());
			} else {
				row.add(EdbDoc.createCell(kn, CellType.Header, Attr.v_width("20%")));
			}

			Container cell = EdbDoc.createCell();
			UObject uo = dict.getObject(kn);
			if (uo.isDict()) {
				// Nested dictionaries and dictionaries inside arrays render one layer deeper.
				cell.add(opCreateContent((UDict)uo, layer + 1));
			} else if (uo.isArray()) {
				for (UObject oo : uo.asArray()) {
					if (oo.isDict()) {
						cell.add(opCreateContent((UDict)oo, layer + 1));
					} else if (oo.isString()) {
						cell.add(opCreateStringContent(oo.asString()));
					} else {
						// Array elements that are neither dictionaries nor strings are reported on
						// standard error and add only the newline that follows each element.
						System.err.println("opPrint: unexpected data array.\n");
					}
					cell.add(Text.NewLine);
				}
			} else if (uo.isString()) {
				cell.add(opCreateStringContent(uo.asString()));
			} else {
				System.err.println("opPrint: unexpected data array.\n");
			}
			row.add(cell);

			table.add(row);
		}
		return table;
	}

	/**
	 * A configured stylesheet is stored in a static field of Page.MyHTML, so it also applies to
	 * every page produced later.
	 */
	static void opPrint(Config config, String dst, Reader src, String sfn) throws UTLFException, IOException {
		if (TextUtility.textIsValid(config.styleSheet)) Page.MyHTML.StyleSheet = config.styleSheet;

		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		// For a document that is not a container, a "-> UTLF" link to rep-get with the top subject
		// is printed in its own contents block before the dump.
		if (!utlf.isContainer()) {
			page.contentsStart();
			if (page.html.available) {
				page.html.ep.print(new RawText("-&gt; "), new Text("UTLF").linkTo("/cgi-bin/rep-get?ID=" + utlf.getTopSubject()).add(TextWeight.Bold));
			}
			page.contentsEnd();
		}

		page.contentsStart();
		// A document without content produces an empty contents block between header and footer.
		if (dict != null) {
			page.print(opCreateContent(dict, 0));
		}
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();
	}

	/**
	 * Same layout as opPrint, except that the "-> UTLF" link is printed whenever HTML is available
	 * and points to sfn.
	 */
	static void opMakeHTML(Config config, String dst, Reader src, String sfn) throws UTLFException, IOException {
		if (TextUtility.textIsValid(config.styleSheet)) Page.MyHTML.StyleSheet = config.styleSheet;

		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		page.contentsStart();
		if (page.html.available) {
			page.html.ep.print(new RawText("-&gt; "), new Text("UTLF").linkTo(sfn).add(TextWeight.Bold));
		}
		page.contentsEnd();

		page.contentsStart();
		if (dict != null) {
			page.print(opCreateContent(dict, 0));
		}
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();
	}

	/*----------------------------------------------------------------------------------------------------------------*/
	/* UTLF Making HTML                                                                                               */
	/*----------------------------------------------------------------------------------------------------------------*/
	private static class HTMLMaker {
		/**
		 * Holds one reference so that execute can be passed as a method reference to a worker.
		 */
		UReference ur;

		HTMLMaker(UReference r) {
			ur = r;
		}

		public void execute(Config conf) {
			LRep.referenceMakeHTML(conf, ur);
		}
	}

	/**
	 * Starts one worker per reference and skips other items, then blocks until the workers finish,
	 * so each array is completed before the caller moves on.
	 */
	private static void opListHTML(Config config, List<UObject> list) {
		for (UObject uo : list) {
			if (uo.isReference()) {
				config.startWorker(new HTMLMaker(uo.asReference())::execute, config);
			}
		}
		config.waitForWorkers();
	}

	/**
	 * Walks the key tree recursively; each array found is processed as a batch of workers.
	 */
	private static void opListHTML(Config config, UDict dict) {
		for (String kn : dict.getSortedKeyList()) {
			UObject uo = dict.getObject(kn);
			if (uo.isDict()) {
				opListHTML(config, uo.asDict());
			} else if (uo.isArray()) {
				opListHTML(config, uo.asArray().getObjectList(UObject.class));
			} else {
				System.err.println("Unknown List.");
			}
		}
	}

	/**
	 * A dictionary keyed only by the null key is treated as one flat list; otherwise the key tree
	 * is walked.
	 */
	static void opListHTML(Config config, Reader src) throws UTLFException, IOException {
		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();
		if (dict == null) return; // 空ファイルは無視して終了。

		if (dict.isSingleAndNullKeyed()) {
			opListHTML(config, dict.getObjectList(UObject.class, ""));
		} else {
			opListHTML(config, dict);
		}
	}

	/*----------------------------------------------------------------------------------------------------------------*/
	/* UTLF Dictionary Printing                                                                                       */
	/*----------------------------------------------------------------------------------------------------------------*/
	private static Container opDictHTMLObject(UObject o) {
		// A null object gives an empty container, so a missing key leaves its cell blank. Array
		// elements are joined by newlines, recursively.
		Container container = new Container();

		if (o == null) return container;

		if (o.isArray()) {
			boolean first = true;
			for (UObject oo : o.asArray()) {
				if (!first) container.add(Text.NewLine);
				container.add(opDictHTMLObject(oo));
				first = false;
			}
		} else {
			container.addText(o.getText());
		}
		return container;
	}

	/**
	 * Produces one row per sorted key: an HTML-only header cell with the key, then one cell per
	 * requested key looked up as a node path in the nested dictionary.
	 */
	private static Content opDictHTML(UDict dict, List<String> keys) {
		Container container = new Container();
		for (String kn : dict.getSortedKeyList()) {
			UObject udict = dict.getObject(kn);

			Container row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(kn, CellType.Header).limitDML("HTML"));

			if (udict.isDict()) {
				for (String k : keys) {
					row.add(EdbDoc.createCell(opDictHTMLObject(udict.asDict().getNodeObject(k))));
				}
			} else {
				// A value that is not a dictionary gets a single HTML-only (ARRAY) cell instead of
				// the per-key cells.
				row.add(EdbDoc.createCell("(ARRAY)").limitDML("HTML"));
			}
			container.add(row);
		}
		return container;
	}

	static void opDictHTML(Config config, String dst, Reader src, List<String> keys) throws UTLFException, IOException {
		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		page.contentsStart();
		if (page.html.available) {
			page.html.ep.tableStart(0, 0);
		}
		// The header cells are added only for HTML, so the spreadsheet side receives an empty
		// header row.
		Container row = EdbDoc.createTableRow();
		if (page.html.available) {
			row.add(EdbDoc.createCell("KEY", CellType.Header));

			for (String k : keys) {
				row.add(EdbDoc.createCell(k, CellType.Header));
			}
		}
		page.print(row);

		page.print(opDictHTML(dict, keys));

		if (page.html.available) {
			page.html.ep.tableEnd();
		}
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();

	}

	/*----------------------------------------------------------------------------------------------------------------*/
	/* Personal DIR printing                                                                                          */
	/*----------------------------------------------------------------------------------------------------------------*/
	private static Container opDictObjectContent(UObject o, boolean anc) {
		// Builds the same output as opListObjectContent without the repeat highlight: arrays
		// joined by newlines, references linked by ID, and an anchor id on the outermost value
		// when anc is set.
		Container container = new Container();
		if (o.isArray()) {
			boolean first = true;
			String delim = "";
			for (UObject oo : o.asArray()) {
				if (!first) container.add(Text.NewLine);
				container.add(opDictObjectContent(oo, false));
				first = false;
			}
		} else if (o.isReference()) {
			String l = LRep.referenceToLink(o.asReference());
			Content text = new Text(LRep.referenceToID(o.asReference()));
			if (TextUtility.textIsValid(l)) {
				text = text.linkTo(l);
			}
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		} else {
			Content text = new Text(o.getText());
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		}
		return container;
	}

	/**
	 * A filtering variant used for the affiliation column. A scalar is kept only if it has a
	 * basis, its text is valid and the text starts with keyname; otherwise null is returned.
	 */
	private static Container opDictObjectContent(String keyname, String prefix, UObject o, boolean anc) {
		Container container = new Container();
		if (o.isArray()) {
			String delim = "";
			// delim becomes a newline only after an element is kept. With keyname A and [A/x, B/y,
			// A/z] the result is A/x, newline, A/z; an empty keyname keeps every valid string.
			for (UObject oo : o.asArray()) {
				Content con = opDictObjectContent(keyname, delim, oo, false);
				if (con != null) {
					container.add(con);
					delim = "\n";
				}
			}
		} else if (o.isReference()) {
			Content text = new Text(LRep.referenceToID(o.asReference()));
			String l = LRep.referenceToLink(o.asReference());
			if (TextUtility.textIsValid(l)) {
				text = text.linkTo(l);
			}
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		} else {
			if (o.getBasis() == null) return null;
			String s = o.getText();
			if (!TextUtility.textIsValid(s)) return null;
			if (!s.startsWith(keyname)) return null;
			container.add(new Text(prefix));
			Content text = new Text(o.getText());
			if (anc) {
				text = text.add(Attr.v_id(o.getText()));
			}
			container.add(text);
		}
		return container;
	}

	/**
	 * The values in this column are filtered by the group's organisation name through the keyname
	 * variant of opDictObjectContent.
	 */
	private static UPath edbAffiliatePath = new UPath("個人", "所属", "EDB");

	/**
	 * Each item row starts with the organisation name and the item's 1-based index within that
	 * group, followed by one left-aligned cell per path. Unlike the list printer, repeated values
	 * are not highlighted.
	 */
	private static void opDictPrint(Config config, Page page, String keyname, List<UObject> list, List<UPath> pathList) {

		int no = 0;
		for (UObject uo : list) {
			page.html.row = EdbDoc.createTableRow();
			page.uss.row = EdbDoc.createTableRow();

			// 組織名
			Content con = EdbDoc.createCell(keyname, TextAlign.Left);
			page.html.row.add(con);
			page.uss.row.add(con);

			// List索引
			con = EdbDoc.createCell(new IntegerText(++no));
			page.html.row.add(con);
			page.uss.row.add(con);

			if (uo.isDict()) {
				UDict dict = uo.asDict();
				if (dict != null) {
					if (dict.isSingleAndNullKeyed()) {
						boolean first = true;
						for (UObject duo : dict.getObjectList(UObject.class, "")) {
							// Later elements of a grouped dictionary flush the HTML row and start
							// a new centred HTML row with a createCell(1, 2) placeholder under the
							// organisation and index columns; the spreadsheet row is not restarted
							// here.
							if (!first) {
								if (page.html.available) {
									page.html.ep.print(page.html.row);
									page.html.row = EdbDoc.createTableRow(TextAlign.Center);
									page.html.row.add(EdbDoc.createCell(1, 2));
								}
							}
							first = false;
							if (duo.isDict()) {
								UDict d = duo.asDict();
								boolean cfirst = true;
								int idx = 0;
								for (UPath path : pathList) {
									UObject o = d.getNodeObject(path);

									Container cell = EdbDoc.createCell(TextAlign.Left);
									if (path.compareTo(edbAffiliatePath) == 0) {
										if (o != null) cell.add(opDictObjectContent(keyname, "", o, (idx == 0)));
									} else {
										if (o != null) cell.add(opDictObjectContent(o, (idx == 0)));
									}
									page.html.row.add(cell);
									page.uss.row.add(cell);
									idx++;
								}
							} else {
								if (page.html.available) page.html.row.add(EdbDoc.createCell(1, config.rargs.size()));
							}
						}
					} else {
						int idx = 0;
						for (UPath path : pathList) {
							UObject o = dict.getNodeObject(path);
							Container cell = EdbDoc.createCell(TextAlign.Left);
							if (path.compareTo(edbAffiliatePath) == 0) {
								if (o != null) cell.add(opDictObjectContent(keyname, "", o, (idx == 0)));
							} else {
								if (o != null) cell.add(opDictObjectContent(o, (idx == 0)));
							}
							page.html.row.add(cell);
							page.uss.row.add(cell);
							idx++;
						}
					}
				}
			} else {
				// A non-dictionary item shows its text in a single HTML-only cell.
				if (page.html.available) page.html.row.add(EdbDoc.createCell(uo.getText()));
			}
			if (page.html.available) page.html.ep.print(page.html.row);
			if (page.uss.available) page.uss.ep.print(page.uss.row);
		}
	}

	/**
	 * Starts a table with header 組織, # and one column per path, then walks the sorted keys: arrays
	 * become groups named by their key, and dictionaries recurse, each recursion starting its own
	 * table.
	 */
	private static void opDictPrint(Config config, Page page, int layer, UDict dict, List<UPath> pathList) {

		if (page.html.available) page.html.ep.tableStart(0, 0);
		page.uss.ep.tableStart(0, 0);

		Container row = EdbDoc.createTableRow();

		row.add(EdbDoc.createCell("組織", CellType.Header));
		row.add(EdbDoc.createCell("#", CellType.Header));

		for (UPath path : pathList) {
			row.add(EdbDoc.createCell(path.getString("/"), CellType.Header));
		}

		page.print(row);

		int no = 0;

		for (String kn : dict.getSortedKeyList()) {
			UObject uo = dict.getObject(kn);
			if (uo.isDict()) {
				opDictPrint(config, page, layer + 1, uo.asDict(), pathList);
			} else if (uo.isArray()) {
				opDictPrint(config, page, kn, uo.asArray().getObjectList(UObject.class), pathList);
			} else {
				// Values that are neither dictionary nor array are reported on standard error and
				// produce no row.
				System.err.println("Unknown List.");
			}
		}

		if (page.html.available) {
			page.html.ep.tableEnd();
		}
		page.uss.ep.tableEnd();
	}

	/**
	 * The columns come from rargs parsed into paths. In the first contents block, HTML gets links
	 * to the spreadsheet exports: .xls, .CSV for Shift_JIS and .csv for UTF-8, all named after the
	 * spreadsheet file.
	 */
	static void opDictPrint(Config config, String dst, Reader src, List<String> rargs) throws UTLFException, IOException {
		List<UPath> pathList = config.parsePathList(rargs);
		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();

		Page page = new Page(config, UTLFOperate.edb, dst);
		page.open();
		page.printStart(utlf.getTitle());
		page.printHeader(utlf.getTitle());

		page.contentsStart();
		// Excel Link
		if (page.html.available) {
			page.html.ep.print(new Text("XLS").linkTo(page.uss.fn.getName() + ".xls"), new Text(", "), RawText.NewLine,
					new Text("CSV (SJIS)").linkTo(page.uss.fn.getName() + ".CSV"), new Text(", "), RawText.NewLine,
					new Text("CSV (UTF-8)").linkTo(page.uss.fn.getName() + ".csv"), RawText.NewLine);
		}
		page.contentsEnd();

		page.contentsStart();
		// A dictionary keyed only by the null key is printed as one group with an empty
		// organisation name inside the page's own table calls; otherwise each key becomes a group
		// or a nested table.
		if (dict.isSingleAndNullKeyed()) {
			page.tableStart(0, 0);
			opDictPrint(config, page, "", dict.getObjectList(UObject.class, ""), pathList);
			page.tableEnd();
		} else {
			opDictPrint(config, page, 1, dict, pathList);
		}
		page.contentsEnd();
		page.printFooter();
		page.printEnd();
		page.close();
	}

}
