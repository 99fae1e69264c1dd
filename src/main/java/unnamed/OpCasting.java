/*
 * Converts a raw UObject value into a typed one according to a configured cast type name.
 * createCasting reads the type from a string or a dict config, picks a key-building subclass for
 * the reference types and the base class for every other name, and also gathers IgnoreValue
 * strings and a default-base. Callers then invoke doCast per value; the base doCast switches on
 * the type name to parse integers, reals, padded strings, dates, era-based years, booleans and
 * digests, reporting bad input to the given PrintWriter. Era letters and kanji prefixes resolve to
 * the base years held in the JEra constants.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.Base64;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UFalse;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UNull;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.content.UTrue;
import jp.ac.tokushima_u.edb.EdbDate;

public class OpCasting implements Serializable {
	UOperation operation;
	String type;
	/**
	 * Base year text used when a date or year value has no recognised era prefix; set only in the
	 * default branch of createCasting, from "default-base".
	 */
	String defaultBase;
	/**
	 * Exact text values for which the base doCast returns null before any conversion; filled from
	 * the IgnoreValue entries of a dict config.
	 */
	HashSet<String> s_ignore_values = new HashSet<String>();

	// constructor
	protected OpCasting(UOperation op, String t) {
		operation = op;
		type = t;
	}
	
	// OpCasting :: KEY
	protected static class OpCasting_KEY extends OpCasting {
		/**
		 * Template in which every "$key;" is replaced by the input text, e.g. keybase "x/$key;"
		 * with input "42" gives reference "x/42".
		 */
		String keybase;
		OpCasting_KEY(UOperation op, String t, String kb) {
			super(op, t);
			keybase = kb;
			// An invalid keybase is only reported on stderr; the object is still built.
			if (!TextUtility.textIsValid(kb)) {
				System.err.println("ERROR: OpCasting_KEY: ("+type+", keybase is null)");
			}
		}
		@Override UReference doCast(UObject s, PrintWriter err) throws UTLFException {
			// quoteReplacement keeps a "$" or "\" in the input text from being read as a group
			// reference by replaceAll.
			return new UReference(
				keybase.replaceAll("\\$key;", Matcher.quoteReplacement(s.getText())));
		}
	}
	// OpCasting :: KEYHDR
	protected static class OpCasting_KEYHDR extends OpCasting {
		/**
		 * Builds the reference id from the input text; createCasting looks it up by type name in
		 * the operation's keytype2keyhandler map.
		 */
		Logistics.IdHandler idHdr;
		OpCasting_KEYHDR(UOperation op, String t, Logistics.IdHandler hdr) {
			super(op, t);
			idHdr = hdr;
			// A null handler is only logged; the object is still created.
			if (idHdr == null) {
				System.err.println("ERROR: OpCasting_KEY: ("+type+", Handler is null)");
			}
		}
		/**
		 * Overrides of doCast replace the base one entirely, so ignore values and the type switch
		 * are not applied to keyed types.
		 */
		@Override UReference doCast(UObject s, PrintWriter err) throws UTLFException {
			return new UReference(idHdr.createId(s.getText()));
		}
	}
	
	// OpCasting :: KEYHDR_id08INT6
	protected static class OpCasting_KEYHDR_id08INT6 extends OpCasting_KEYHDR {
		OpCasting_KEYHDR_id08INT6(UOperation op, String t, Logistics.IdHandler hdr) {
			super(op, t, hdr);
		}
		@Override UReference doCast(UObject s, PrintWriter err) throws UTLFException {
			String id = s.getText();
			// Only all-digit ids of 6 or 7 characters are padded; any other text goes to the
			// handler unchanged.
			if (TextUtility.textIsValid(id) && TextUtility.textIsInteger(id)
				&& 6<=id.length() && id.length()<8) {
				// Prefixing eight zeros and then dropping as many leading characters as the id has
				// leaves exactly eight: "123456" becomes "00123456".
				id = ("00000000"+id).substring(id.length());
			}
			return new UReference(idHdr.createId(id));
		}
	}

	// OpCasting :: KEYHDR_ISSN
	protected static class OpCasting_KEYHDR_ISSN extends OpCasting_KEYHDR {
		OpCasting_KEYHDR_ISSN(UOperation op, String t, Logistics.IdHandler hdr) {
			super(op, t, hdr);
		}
		@Override UReference doCast(UObject s, PrintWriter err) throws UTLFException {
			String issn = s.getText();
			issn = TextUtility.textBeISSN(issn);
			return new UReference(idHdr.createId(issn));
		}
	}

	// OpCasting :: factory
	static OpCasting createCasting(UOperation op, UObject uo) throws UTLFException {
		OpCasting opc = null;
		// Returns null for a null config, for a config that is neither dict nor string, and when
		// no valid type name results.
		if (uo == null) return opc;

		String type = null;
		UDict dict = null;
		if (uo.isDict()) {
			dict = uo.asDict();
			// For a dict config the type name is the dict's text under the empty key; other keys
			// carry options.
			type = dict.getText("", null);
		}
		else if (uo.isString()) {
			type = uo.getText();
		}
		if (!TextUtility.textIsValid(type)) return null;
		switch (type) {
		// KEY takes its template from "keybase"; a string config leaves it null, which the
		// constructor reports.
		case "KEY": opc = new OpCasting_KEY(op, type, uo.isDict() ? uo.asDict().getText("keybase", null) : null); break;
		case "BID": case "SID":
		case "AdmissionID":
		case "TOEIC": case "TOEFL": case "ERAD":
		case "SubjectID": case "TimetableID": case "LectureID":
		case "JCR":
			// These types share the plain handler cast; each type name doubles as the key into
			// keytype2keyhandler.
			opc = new OpCasting_KEYHDR(op, type, op.keytype2keyhandler.get(type));
			break;
		case "PID":
			// PID and StaffID both get eight-digit zero padding of 6 or 7 digit ids.
			opc = new OpCasting_KEYHDR_id08INT6(op, type, op.keytype2keyhandler.get(type));
			break;
		case "StaffID":
			opc = new OpCasting_KEYHDR_id08INT6(op, type, op.keytype2keyhandler.get(type));
			break;
		case "ISSN":
			opc = new OpCasting_KEYHDR_ISSN(op, type, op.keytype2keyhandler.get(type));
			break;
		default:
			// Any other name, unknown ones included, becomes a base OpCasting; an unknown name is
			// only reported when doCast runs.
			opc = new OpCasting(op, type);
			if (opc != null && uo.isDict()) {
				// default-base is read only in this branch, so keyed types never carry one.
				opc.defaultBase = uo.asDict().getText("default-base", "");
			}
			break;
		}
		// IgnoreValue strings are added for every type, keyed ones included, though only the base
		// doCast consults them.
		if (dict != null)
		for (UString uoo: dict.getNodeObjectList(UString.class, new UPath("IgnoreValue"))) {
			opc.s_ignore_values.add(uoo.getText());
		}
		return opc;
	}

	/**
	 * Returns null rather than a string when textIsValid rejects the text.
	 */
	private static UObject castString(UObject o) {
		String s = o.getText();
		if (TextUtility.textIsValid(s)) {
			return new UString(s);
		}
		else {
			return null;
		}
	}
	/**
	 * Left-pads with zeros to width x when shorter: "7" with x 3 becomes "00000000007" cut to its
	 * last 3, "007". Longer text is kept whole, not truncated.
	 */
	private static UObject castString0x(UObject o, int x) {
		String s = o.getText();
		if (TextUtility.textIsValid(s)) {
			if (s.length() < x) {
				s = "0000000000" + s;
				return new UString(s.substring(s.length()-x));
			}
			else {
				return new UString(s);
			}
		}
		else {
			return null;
		}
	}
	/**
	 * Base years for the era prefixes; only year() of each is used.
	 */
	private static final EdbDate JEraMeiji = new EdbDate(1868, 9, 8);
	private static final EdbDate JEraTaisho = new EdbDate(1912, 7, 30);
	private static final EdbDate JEraShowa = new EdbDate(1926, 12, 25);
	private static final EdbDate JEraHeisei = new EdbDate(1989, 1, 8);
	private static final EdbDate JEraReiwa = new EdbDate(2019, 5, 1);

	/**
	 * Applies the configured type to one value. Ignore values are checked first, so they give null
	 * even for types that would otherwise return UNull. Most date and real types return UNull for
	 * invalid text, string types return null, and unknown types return the input unchanged.
	 */
	UObject doCast(UObject o, PrintWriter err) throws UTLFException {
		String text = o.getText();
		if (s_ignore_values.contains(text)) return null;

		if (!TextUtility.textIsValid(type)) {
			err.println("OpCasting.doCast: no such type : "+type);
			return o;
		}
		switch (type) {
		// Text is trimmed before parsing; unlike cinteger, commas are not stripped.
		case "integer": return new UInteger(TextUtility.textToInteger(text.trim()));
		case "cinteger": {
			String s = text.trim();
			if (!TextUtility.textIsValid(s)) return new UNull();
			return new UInteger(s.replaceAll(",",""));
		}
		case "integerYY.MM": {
			String s = text;
			if (!TextUtility.textIsValid(s)) {
				err.println("OpCasting.doCast: not YY.MM is null string : "+s);
				return null;
			}
			// Counts months: "3.05" gives 3*12+5 = 41, and a value with no dot counts years only,
			// so "3" gives 36.
			String[] ss = s.split("\\.");
			if (ss.length==2) {
				if (ss[1].length()==1) {
					return new UInteger(TextUtility.textToInteger(ss[0])*12 + TextUtility.textToInteger(ss[1]+"0"));
				}
				else {
					return new UInteger(TextUtility.textToInteger(ss[0])*12 + TextUtility.textToInteger(ss[1]));
				}
			} else if (ss.length==1) {
				return new UInteger(TextUtility.textToInteger(ss[0])*12);
			} else {
				err.println("OpCasting.doCast: not YY.MM is invalid string : "+s);
				return null;
			}
		}
		case "string":		return castString(o);
		case "string02":	return castString0x(o, 2);
		case "string03":	return castString0x(o, 3);
		case "string04":	return castString0x(o, 4);
		case "string05":	return castString0x(o, 5);
		case "string06":	return castString0x(o, 6);
		case "string07":	return castString0x(o, 7);
		case "string08":	return castString0x(o, 8);
		case "id08int":
			// Only all-digit text of at least six characters is padded to eight; anything else is
			// returned as the original object, not as a new string.
			if (TextUtility.textIsValid(text) && TextUtility.textIsInteger(text)
				&& text.length()>=6) {
					return castString0x(o, 8);
			} else {
				return o;
			}
		case "real":
			return o.castReal();
		case "real/1000": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UReal r = new UReal(text.replaceAll(",","").trim());
			return new UReal(r.getReal()/1000.0);
		}
		case "creal":
			if (!TextUtility.textIsValid(text)) return new UNull();
			return new UReal(text.replaceAll(",","").trim());
		case "dateISO8601":
			if (!TextUtility.textIsValid(text)) return new UNull();
			return new UDate(text);
		case "dateYMD": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UDate d = new UDate();
			d.setDateYMD(text);
			return d;
		}
		case "dateY.M.D": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			String[] sa = text.split("\\.");
			UDate d = new UDate();
			// Missing parts default to "0", so "2020.4" yields year 2020, month 4, day 0.
			d.setDateYMD(TextUtility.textToInteger(sa.length>=1?sa[0]:"0"),
					 	 TextUtility.textToInteger(sa.length>=2?sa[1]:"0"),
					 	 TextUtility.textToInteger(sa.length>=3?sa[2]:"0"));
			return d;
		}
		case "dateYYYYMMDD": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UDate d = new UDate();
			// Fixed positions: "20200401" gives 2020, 04, 01; shorter text leaves the later fields
			// at 0.
			d.setDateYMD(TextUtility.textToInteger(text.length()>=4?text.substring(0,4):"0"),
					 	 TextUtility.textToInteger(text.length()>=6?text.substring(4,6):"0"),
					 	 TextUtility.textToInteger(text.length()>=8?text.substring(6,8):"0"));
			return d;
		}
		case "dateYYYYMMDDhhmmss": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UDate d = new UDate();
			d.setDateYMDhms(TextUtility.textToInteger(text.length()>=4?text.substring(0,4):"0"),
                            TextUtility.textToInteger(text.length()>=6?text.substring(4,6):"0"),
                            TextUtility.textToInteger(text.length()>=8?text.substring(6,8):"0"),
                            TextUtility.textToInteger(text.length()>=10?text.substring(8,10):"0"),
                            TextUtility.textToInteger(text.length()>=12?text.substring(10,12):"0"),
                            TextUtility.textToInteger(text.length()>=14?text.substring(12,14):"0"));
			return d;
		}
		case "dateYYYY/MM/DD_hh:mm:ss":
			if (!TextUtility.textIsValid(text)) return new UNull();
			// Turns "2020/04/01 12:00:00" into "2020-04-01T12:00:00" for the UDate parser.
			return new UDate(text.replace(" ","T").replaceAll("/","-"));
		case "dateYYYY/MM/DD":
			if (!TextUtility.textIsValid(text)) return new UNull();
			return new UDate(text.replaceAll("/","-"));
		case "dateMDY": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UDate d = new UDate();
			d.setDateMDY(text);
			return d;
		}
		case "dateDMY": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			UDate d = new UDate();
			d.setDateDMY(text);
			return d;
		}
		case "dateMTSHYYMMDD": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			int y = 0;
			// A leading era letter, in either case, selects the base year; a leading digit falls
			// back to defaultBase when it is set, otherwise the value is rejected.
			switch (TextUtility.textToUpper(text.charAt(0))) {
				case 'M': y = JEraMeiji.year(); break;
				case 'T': y = JEraTaisho.year(); break;
				case 'S': y = JEraShowa.year(); break;
				case 'H': y = JEraHeisei.year(); break;
				case 'R': y = JEraReiwa.year(); break;
				default:
					if (TextUtility.textIsDigit(text.charAt(0))
						&& TextUtility.textIsValid(defaultBase)) {
						y = TextUtility.textToInteger(defaultBase);
						break;
					}
					err.println("OpCasting.doCast: not MTSHYYMMDD value : "+text);
					return new UNull();
			}
			UDate d = new UDate();
			if (TextUtility.textIsAlpha(text.charAt(0))) {
				text = text.substring(1);
			}
			// After any letter is stripped the rest is left-padded to six characters and cut to
			// its last six, so year, month and day take two characters each.
			text = "000000" + text;
			text = text.substring(text.length()-6);
			// Era years count from 1, hence the -1: "H310501" gives 1989+31-1 = 2019, month 5, day
			// 1.
			d.setDateYMD(y+TextUtility.textToInteger(text.length()>=2?text.substring(0,2):"0")-1,
				TextUtility.textToInteger(text.length()>=4?text.substring(2,4):"0"),
				TextUtility.textToInteger(text.length()>=6?text.substring(4,6):"0"));
			return d;
		}
		case "yearMTSHYY": {
			if (!TextUtility.textIsValid(text)) return new UNull();
			int y = 0;
			switch (TextUtility.textToUpper(text.charAt(0))) {
				case 'M': y = JEraMeiji.year(); break;
				case 'T': y = JEraTaisho.year(); break;
				case 'S': y = JEraShowa.year(); break;
				case 'H': y = JEraHeisei.year(); break;
				case 'R': y = JEraReiwa.year(); break;
				default:
					if (TextUtility.textIsDigit(text.charAt(0))
						&& TextUtility.textIsValid(defaultBase)) {
						y = TextUtility.textToInteger(defaultBase);
						break;
					}
					err.println("OpCasting.doCast: not MTSHYY value : "+text);
					return new UNull();
			}
			// only an era letter is stripped; a plain number is kept whole
			if (TextUtility.textIsAlpha(text.charAt(0))) {
				// A lone letter such as "R" counts as year 0 of the era.
				text = text.length()>=2?text.substring(1):"0";
			}
			// "R2" gives 2019+2-1 = 2020; "31" with defaultBase "1989" gives 2019.
			y += TextUtility.textToInteger(text)-1;
			return new UInteger(y);
		}
		case "year":
			if (!TextUtility.textIsValid(text)) return new UNull();
			return castToYear(text, err);
		case "boolean01":
			// Any text other than exactly "0" or "1" is logged and becomes UNull.
			if ("0".equals(text)) return new UFalse();
			if ("1".equals(text)) return new UTrue();
			err.println("OpCasting.doCast: not boolean value : "+text);
			return new UNull();
		case "boolean":
			if ("false".equals(text)) return new UFalse();
			if ("true".equals(text)) return new UTrue();
			err.println("OpCasting.doCast: not boolean value : "+text);
			return new UNull();
		case "SHAPassword": {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(text.getBytes());
				// Result is "{SHA}" followed by the Base64 form of the SHA-1 digest of the text's
				// bytes.
				UString d = new UString("{SHA}"+Base64.encode(md.digest()));
				return d;
				}
				catch (NoSuchAlgorithmException ex) {
					err.println(ex);
					return null;
				}
		}
		case "HTDigest": {
			try {
				// Needs at least three colon-separated parts, else null; the MD5 covers the first
				// two parts with their colons followed by the Base64-decoded third part, and the
				// output keeps those first two parts in front of the hex digest.
				String[] ss = text.split(":");
				if (ss.length < 3) return null;
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update((ss[0]+":"+ss[1]+":").getBytes());
				md.update(Base64.decode(ss[2]));
				String digest = ss[0]+":"+ss[1]+":";
				for (byte b: md.digest()) {
					// toHexString gives eight hex digits for a negative byte and one for a small
					// one; prefixing "00" and keeping the last two yields two lowercase digits
					// either way, e.g. -1 gives "ff" and 10 gives "0a".
					String bs = "00"+Integer.toHexString((int)b);
					if (bs.length()>2) bs = bs.substring(bs.length()-2);
					digest += bs;
				}
				UString d = new UString(digest);
				return d;
				}
				catch (NoSuchAlgorithmException ex) {
					err.println(ex);
					return null;
				}
		}
		default:
			err.println("OpCasting.doCast: no such type : "+type);
			return o;
		}
	}
	
	/**
	 * The lazy first group takes the shortest prefix, so all trailing digits go to the year:
	 * "平成31" splits into "平成" and "31".
	 */
	private static Pattern p_JERA_YEAR = Pattern.compile("^(.+?)(\\d+)$");
	
	private UObject castToYear(String s, PrintWriter err) {
		// A trailing "年" or "年度" is dropped before parsing.
		if (s.endsWith("年")) s = s.substring(0, s.length()-1);
		else if (s.endsWith("年度")) s = s.substring(0, s.length()-2);
		
		String ys = "1";
		int y = 0;
		// A bare number counts from defaultBase when one is set (base-1+n), otherwise it is the
		// year itself.
		if (TextUtility.textIsInteger(s)) {
			ys = s;
			if (TextUtility.textIsValid(defaultBase)) {
				y = TextUtility.textToInteger(defaultBase)-1;
			}
		}
		else {
			Matcher m = p_JERA_YEAR.matcher(s);
			if (!m.matches()) {
				err.println("OpCasting.castToYear: not MTSHYY value : "+s);
				return new UNull();
			}
			ys = m.group(2);
			// Full era names, single kanji and letters map to the same base; any other prefix uses
			// defaultBase when it is set.
			switch (m.group(1)) {
				case "明治":		case "明":		case "M": y = JEraMeiji.year(); break;
				case "大正":		case "大":		case "T": y = JEraTaisho.year(); break;
				case "昭和":		case "昭":		case "S": y = JEraShowa.year(); break;
				case "平成":		case "平":		case "H": y = JEraHeisei.year(); break;
				case "令和":		case "令":		case "R": y = JEraReiwa.year(); break;
				default:
					if (TextUtility.textIsValid(defaultBase)) {
						y = TextUtility.textToInteger(defaultBase);
						break;
					}
					err.println("OpCasting.castToYear: unknown base : "+m.group(1));
					return new UNull();
			}
			// The decrement makes era years count from 1: "平成31" gives 1989-1+31 = 2019.
			y--;
		}
		y += TextUtility.textToInteger(ys);
		return new UInteger(y);
	}
}
