/*
 * Exports a UTLF document to a spreadsheet file as a single table. The table has one column per
 * path given in the arguments, and one row per dictionary found in the document. The source is
 * either a single null-keyed list of items or a nested dictionary whose array leaves hold the
 * items. Items can be inline dictionaries or references. References are loaded through a preloader
 * in two passes: all files are queued, loading is started, and then each is fetched. operate reads
 * the operation name and passes the remaining arguments on as the column paths.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;

public class SpreadSheet implements Operator {

	EDB edb;

	SpreadSheet(EDB ec) {
		edb = ec;
	}

	/**
	 * Empty or missing values become a blank cell, and a one-element array is unwrapped. A longer
	 * array gives one cell with each element's text on its own line. Any UTLF error also yields a
	 * blank cell.
	 */
	private static EdbDoc.Content exportObjectToCell(UObject o) {
		try {
			if (o == null)
				return EdbDoc.BlankCell;
			if (o.isArray()) {
				UArray ua = o.asArray();
				if (ua.size() == 0)
					return exportObjectToCell(null);
				if (ua.size() == 1)
					return exportObjectToCell(ua.getObject(0));
				EdbDoc.Container cell = EdbDoc.createCell();
				for (UObject oo: ua) {
					cell.delimit(EdbDoc.Text.NewLine).add(new EdbDoc.Text(oo.getText()));
				}
				return cell;
			} else if (o.isReference()) {
				return EdbDoc.createCell(o.getText());
			} else if (o.isInteger()) {
				return EdbDoc.createCell(new EdbDoc.IntegerText(o.asInteger().getInteger()));
			} else if (o.isReal()) {
				return EdbDoc.createCell(new EdbDoc.RealText(3, o.asReal().getReal()));
			} else {
				return EdbDoc.createCell(o.getText());
			}
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		return EdbDoc.BlankCell;
	}

	private static EdbDoc.Container exportDictToSpreadSheet(UDict dict, List<UPath> pathList) {
		EdbDoc.Container container = new EdbDoc.Container();
		// A dictionary holding only a null-keyed list is flattened: each nested dictionary under
		// "" is exported recursively. Any other dictionary becomes exactly one row.
		if (dict.isSingleAndNullKeyed()) {
			for (UDict duo: dict.getObjectList(UDict.class, "")) {
				container.add(exportDictToSpreadSheet(duo, pathList));
			}
		} else {
			EdbDoc.Container row = EdbDoc.createTableRow();
			for (UPath path: pathList) {
				// All values found at the path are wrapped in one array, so several matches stack
				// in a single cell and no match gives a blank cell.
				row.add(exportObjectToCell(new UArray(dict.getNodeObjectList(UObject.class, path))));
			}
			container.add(row);
		}
		return container;
	}

	private static void exportToSpreadSheet(Config config, EdbPrint uss, UArray list, List<UPath> pathList) {

		// list it!!
		UTLFPreLoader upl = new UTLFPreLoader(config.preloaders);
		// The first pass queues every referenced file so the preloader can fetch them before the
		// rows are built. The key here must be built the same way as in the second pass (cache
		// file or repository file), or get will not find the preloaded entry.
		for (UObject uo: list) {
			if (uo.isReference()) {
				if (config.useCache)
					upl.add(RepIO.ur2CacheFile(uo.asReference()).toString());
				else
					upl.add(LRep.referenceToFile(uo.asReference()));
			}
		}

		// preload
		upl.start();

		// 読み出し
		for (UObject uo: list) {
			if (uo.isReference()) {
				UTLF u = null;
				if (config.useCache)
					u = upl.get(RepIO.ur2CacheFile(uo.asReference()).toString());
				else
					u = upl.get(LRep.referenceToFile(uo.asReference()));
				// References whose file could not be loaded, or that have no content dictionary,
				// produce no row and no message.
				if (u != null) {
					UDict dict = u.getContentDict();
					if (dict != null)
						uss.print(exportDictToSpreadSheet(dict, pathList));
				}
			} else if (uo.isDict()) {
				uss.print(exportDictToSpreadSheet(uo.asDict(), pathList));
			}
		}

	}

	private void exportToSpreadSheet(Config config, EdbPrint uss, int layer, UDict dict, List<UPath> pathList) {
		int no = 0;
		// Keys are visited in sorted order, which sets the order of rows in the output. Values
		// that are neither a dictionary nor an array are reported and skipped.
		for (String kn: dict.getSortedKeyList()) {
			UObject uo = dict.getObject(kn);
			if (uo.isDict()) {
				exportToSpreadSheet(config, uss, layer + 1, uo.asDict(), pathList);
			} else if (uo.isArray()) {
				exportToSpreadSheet(config, uss, uo.asArray(), pathList);
			} else {
				System.err.println("Unknown List.");
			}
		}
	}

	/**
	 * The document calls must stay in order: start, table, title, header, body, then closing in
	 * reverse. The file is written only after printEnd.
	 */
	void exportToSpreadSheet(Config config, String dst, Reader src, List<String> rargs) throws UTLFException, IOException {
		List<UPath> pathList = config.parsePathList(rargs);
		UTLF utlf = new UTLF(src);
		UDict dict = utlf.getContentDict();
		File uss_file = new File(dst);
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));

		uss.printStart(utlf.getTitle());
		uss.tableStart(0, 0);
		uss.print(EdbDoc.createTableTitle(utlf.getTitle()));
		EdbDoc.Container row = EdbDoc.createTableRow();
		for (UPath path: pathList) {
			row.add(EdbDoc.createCell(path.getString("/")));
		}
		uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
		uss.tableBodyStart();
		if (dict.isSingleAndNullKeyed()) {
			exportToSpreadSheet(config, uss, new UArray(dict.getObjectList(UObject.class, "")), pathList);
		} else {
			exportToSpreadSheet(config, uss, 1, dict, pathList);
		}
		uss.tableBodyEnd();
		uss.tableEnd();
		uss.printEnd();

		((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, -1);
	}

	@Override
	public void operate(Config config, List<String> args) throws Exception {
		// The operation name is removed from args, so whatever remains is parsed as the column
		// paths. With no arguments or an invalid name the method returns without output.
		String op = null;
		if (args.size() > 0)
			op = args.remove(0);
		if (!TextUtility.textIsValid(op))
			return;
		if (!config.quiet)
			System.err.print("\t" + op + ":");
		switch (op) {
			case "export":
				// The reader is closed by try-with-resources even when the export throws.
				try (Reader reader = config.createReader(config.src)) {
					exportToSpreadSheet(config, config.dst, reader, args);
				}
				break;
			default:
				System.err.println("ERROR: Unknown Op: " + op);
				break;
		}
	}

}
