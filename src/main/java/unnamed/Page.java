/*
 * Writes one page to two outputs at once: an XHTML file through MyHTML and a spreadsheet through
 * EdbDocUSS. Callers construct it, then call open, printStart, the content calls, printEnd and
 * finally close. Print-style methods forward to every writer still marked available, while the
 * header, footer and contents wrappers go to HTML only. HTML streams to a .tmp file that is
 * renamed into place on close; the spreadsheet is built in memory and saved at close, and
 * config.noHTML stops HTML printing and deletes its file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

class Page {
	PageWriter html;
	PageWriter uss;
	
	/**
	 * Both writers in a fixed order, html first; every loop over this array reaches both.
	 */
	PageWriter[] pageWriters;

	EDB edb;
	
	/**
	 * Base name shared by both writers, with a trailing .html removed.
	 */
	String fnbase;
	
	static final int LEFT   = 1;
	static final int CENTER = 2;
	static final int RIGHT  = 3;
	
	// html専用
	public static class MyHTML extends HTML {
		/**
		 * Default used when the instance stylesheet is null or empty.
		 */
		static String StyleSheet = "/css/common.css";
		String stylesheet = null;

		@Override
		public void enginePutDocumentHeader(CharSequence title) {
			enginePuts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
			enginePuts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
			enginePuts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
			enginePuts("\t<head>\n");
			enginePuts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
			enginePuts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");

			// Falls back to the static default and stores it, so later headers reuse it.
			if(!TextUtility.textIsValid(stylesheet)){ stylesheet = StyleSheet; }
			enginePuts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheet + "\" />\n");
			
			engineTextPuts3("\t\t<title>", "UTLF : " + title, "</title>\n");
			enginePuts("<style type=\"text/css\">\n");
			enginePuts("<!--\n");
			enginePuts(".caution { color:#e00000; }\n");
			enginePuts(".notice { color:#c04040; }\n");
			enginePuts(".variable { color:#0000ff; }\n");
			enginePuts(".comment { color:green; font-size:small; }\n");
			enginePuts(".description { font-size:small; }\n");
			enginePuts("-->\n");
			enginePuts("</style>\n");
			enginePuts("</head>\n");
			enginePuts("\t<body>\n");
			enginePuts("\t\t<div id=\"container\">\n");
		}

		@Override
		public void enginePutDocumentTrailer() {
			enginePuts("\t\t</div>\n");
			enginePuts("\t</body>\n");
			enginePuts("</html>\n");
		}		
	}
	
	// ページ出力
	class PageWriter {
		/**
		 * fn_tmp is set only when a charset is given; the spreadsheet writer has none, so it never
		 * opens a PrintWriter or renames a file.
		 */
		File fn;
		File fn_tmp;
		EdbPrint ep;
		PrintWriter pw;
		String name;
		String extension;
		Charset encode;
		/**
		 * Cleared for the HTML writer when config.noHTML is set; every print-style call checks it.
		 */
		boolean available = true;
		
		EdbDoc.Container row;
		
		PageWriter(String fileName, String ext, Charset charset){
			this.name = fileName;
			this.extension = ext;
			this.encode = charset;
			
			this.fn = new File(name + ext);
			if(encode != null){
				this.fn_tmp = new File(fn + ".tmp");
			}
		}
		
		/**
		 * A writer without a charset opens nothing, and pw stays null.
		 */
		void open() throws IOException {
			if(encode != null){
				pw = IOUtility.openPrintWriter(fn_tmp, encode);
			}
		}
		
		/**
		 * Flushes and closes the stream before the rename so the moved file is complete; a failed
		 * rename is only logged.
		 */
		void close() {
			if(pw != null){
				pw.flush();
				pw.close();
			}
			if(fn_tmp != null){
				try { Files.move(fn_tmp.toPath(), fn.toPath(), StandardCopyOption.REPLACE_EXISTING); }
				catch(IOException ex){ System.err.println("Cannot rename " + fn_tmp + ": " + ex); }
			}
		}
	};

	Page(Config config, EDB edb, String fn){
		this.edb = edb;
		// For example "list.html" gives fnbase "list", so HTML goes to list.html and the
		// spreadsheet to list; only one trailing .html is removed.
		this.fnbase = fn.replaceAll("\\.html$", "");
		this.html = new PageWriter(fnbase, ".html", IOUtility.CS_UTF8);
		if(config.noHTML){
			this.html.available = false;
		}
		this.uss = new PageWriter(fnbase, "", null);

		pageWriters = new PageWriter[] { html, uss };
	}

	void open() throws IOException {
		for(PageWriter wr : pageWriters){
			wr.open();
		}

		// The HTML printer is built even when HTML is disabled and writes into html.pw. The
		// spreadsheet printer has no stream and collects its output into the EdbDocUSS held by its
		// doc engine.
		html.ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, MyHTML.class, html.pw));
		uss.ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
	}
	
	/**
	 * Closes both writers first, so the HTML file is renamed into place and then deleted if
	 * disabled. The spreadsheet is saved after that, from the EdbDocUSS engine created in open.
	 */
	void close() {
		for(PageWriter wr : pageWriters){
			wr.close();
			if(!wr.available){ wr.fn.delete(); }
		}
		
		if(uss.available){
			// The cast relies on open having built uss.ep with an EdbDocUSS engine.
			try { ((EdbDocUSS)uss.ep.getDoc().getEngine()).getUSS().saveSpreadSheets(uss.fn, 64); }
			catch(IOException ex){ System.err.println("Cannot save spreadsheet " + uss.fn + ": " + ex); }
		}
	}

	void print(EdbDoc.Content content){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.print(content);
			}
		}
	}

	void tableStart(int rows, int cols){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.tableStart(rows, cols);
			}
		}
	}
	
	void tableEnd(){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.tableEnd();
			}
		}
	}
	
	/**
	 * HTML-only wrapper; pair it with contentsEnd to close the div.
	 */
	void contentsStart(){
		if(html.available){
			html.ep.puts("<div class=\"contents\">\n");
		}		
	}
	
	void contentsEnd(){
		if(html.available){
			html.ep.puts("</div>\n\n");
		}				
	}
	
	void printHeader(CharSequence title){
		if(html.available){
			html.ep.print(
					EdbDoc.createHeading(1, title)
						.enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
			);
		}
	}

	/**
	 * Puts a footer div holding the current local date and time.
	 */
	void printFooter(){
		if(html.available){
			html.ep.puts("<div id=\"footer\">\n");
		}
		if(html.available){
			html.ep.puts("\t<i>UTLF Working Group. @ " + getPresentDate() + "</i>\n");
		}
		if(html.available){
			html.ep.puts("</div>\n\n");
		}
	}

	void printStart(CharSequence title){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.printStart(title);
			}
		}
	}
	
	void printEnd(){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.printEnd();
			}
		}
	}
	
	static CharSequence getPresentDate(){
		return ChronoUtility.toDateTimeText(ChronoUtility.nowAsLocalDateTime());
	}

	static CharSequence getPresentDay(){
		return ChronoUtility.toDateText(ChronoUtility.nowAsLocalDateTime());
	}
	
	/**
	 * Counts back from the current local time; for example, 1 gives yesterday's date text.
	 */
	static CharSequence getBeforeDay(int days){
		return ChronoUtility.toDateText(ChronoUtility.nowAsLocalDateTime().minusDays(days));
	}

	/**
	 * Raw text goes to the spreadsheet printer as well as to HTML.
	 */
	void puts(CharSequence text){
		for(PageWriter wr : pageWriters){
			if(wr.available){
				wr.ep.puts(text);
			}
		}
	}
}
