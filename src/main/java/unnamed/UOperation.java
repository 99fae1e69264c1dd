/*
 * Builds a record transformation from an operation dictionary and applies it to UTLF content.
 * parse turns the dictionary's sections into lists of column, combination, modification, removal,
 * aggregation and requirement objects, plus an index from source key name to the sources that read
 * it. doOperate0 then rebuilds each record dict in a fixed order: it maps source keys into columns
 * through casting, conditions and conversion, then applies put objects, combinations,
 * modifications, removals, optional text normalization, aggregation and requirement checks. The
 * node delimiter and the normalize option bits are shared state read by path parsing and text
 * conversion. setup attaches lookup dictionaries, cached by file name, to column conversions.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.operation.UOp;

/** Class of a UTLF Operation (UTLF DDL).
 *
 */
public class UOperation extends UOp implements Serializable {
	/** Delimiter for node paths **/
	private String nodeDelimiter = null;

	/** Set node delimiter */
	public void setNodeDelimiter(String d) {
		// A null delimiter makes parsePath and getPath treat each text as a single path node; a
		// non-null value is used as a regular expression by String.split.
		nodeDelimiter = d;
	}

	/** Get node delimiter */
	public String getNodeDelimiter() {
		return nodeDelimiter;
	}

	/** Option for normalization of text (UString).
	 * <ul>
	 * <li>0001 (0x0001): execute TextNormalize</li>
	 * <li>0002 (0x0002): execute normalizeWithKey</li>
	 * <li>0004 (0x0004): execute toOneWord</li>
	 * </ul>
	 */
	int normalizeOption = 0;

	/** Setting option for normalization of text.
	 * @param o option
	 * @see #normalizeOption
	 */
	public void setNormalizeOption(int o) {
		// Replaces all three bits at once; parse later overwrites bit 1 from "text-normalize", so
		// only bits 2 and 4 of a value set before parse survive it.
		normalizeOption = o;
	}

	/** Get option for normalization of text.
	 * @return option
	 * @see #normalizeOption
	 */
	public int getNormalizeOption() {
		return normalizeOption;
	}
	
	/** set option (NORMALIZE_ONEWORD)
	 * @param b boolean value
	 */
	public final void setTextOneWord(boolean b) {
		// Clears bit 4 before setting it so the other bits stay as they were; e.g. option 3 with
		// true becomes 7, and option 7 with false becomes 3.
		normalizeOption &= ~4;
		normalizeOption |= b ? 4 : 0;
	}

	/** get option (NORMALIZE_ONEWORD)
	 * @return boolean value
	 */
	public final boolean getTextOneWord() {
		// Read by opTextConversion to decide whether textToOneWord runs.
		return (normalizeOption & 4) != 0;
	}

	/** set option (NORMALIZE_WORD)
	 * @param b boolean value
	 */
	public final void setTextNormalize(boolean b) {
		// Bit 1 decides whether doOperate0 calls opNormalizeText on the finished record.
		normalizeOption &= ~1;
		normalizeOption |= b ? 1 : 0;
	}

	/** get option (NORMALIZE_WORD)
	 * @return boolean value
	 */
	public final boolean getTextNormalize() {
		return (normalizeOption & 1) != 0;
	}
	
	/** set option (NORMALIZE_WITH_KEY)
	 * @param b boolean value
	 */
	public final void setNormalizeWithKey(boolean b) {
		// Bit 2 makes opNormalizeText convert dictionary keys as well as string values.
		normalizeOption &= ~2;
		normalizeOption |= b ? 2 : 0;
	}

	/** get option (NORMALIZE_WITH_KEY)
	 * @return boolean value
	 */
	public final boolean getNormalizeWithKey() {
		return (normalizeOption & 2) != 0;
	}

	/** List of OpColumn */
	private List<OpColumn> opColumns;

	/** List of OpColumn
	 * @return opColumnList
	 * @see #opColumns
	 */
	public List<OpColumn> getColumnList() {
		// Stays null until parse finds a Column or Combination section.
		return opColumns;
	}
	
	/** List of OpRdbColumn
	 * @return opRdbColumnList
	 * @see #opColumns
	 */
	public List<OpRdbColumn> getRdbColumnList() {
		// Flattens the rdb columns of every column in list order; opColumns must already exist, or
		// iterating it throws NullPointerException.
		List<OpRdbColumn> opRdbColumns = new ArrayList<OpRdbColumn>();
		for (OpColumn opc : opColumns) {
			for (OpRdbColumn opr : opc.getRdbColumns()) {
				opRdbColumns.add(opr);
			}
		}
		return opRdbColumns;
	}

	/** UTLF/DDL content dictionary. */
	private UDict putObjects = new UDict();
	
	/** put UObject
	 * @param path UPath
	 * @param uo UObject
	 */
	public void addPutObject(UPath path, UObject uo) {
		// The key is the path joined with the current nodeDelimiter, and doOperate0 splits it back
		// with parsePath, so both steps depend on the same delimiter.
		putObjects.putObject(path.getString(nodeDelimiter), uo);
	}
	
	/** return put UObjects
	 * @return put UObjects
	 */
	public UDict getPutObjects() {
		return putObjects;
	}

	/** Key ID Text Generator Map */
	Map<String,Logistics.IdHandler> keytype2keyhandler = new HashMap<String,Logistics.IdHandler>();
	/** Adding a Generated ID handler
	 * @param kt Keytype
	 * @param spi IdHandler
	 */
	public void addKeyHandler(String kt, Logistics.IdHandler spi) {
		// A second handler for the same key type replaces the first.
		keytype2keyhandler.put(kt, spi);
	}

	/** get UPath from UString
	 * @param uo UString
	 * @return UPath
	 */
	public UPath getPath(UObject uo) {
		// With a delimiter, the text is split into nodes, e.g. "a/b" with "/" gives nodes a and b;
		// without one, an array adds one node per element text and any other object adds a single
		// node.
		UPath path = new UPath();
		if (nodeDelimiter != null) {
			String[] pl = uo.getText().split(nodeDelimiter);
			path = new UPath(path, pl);
		}
		else {
			if (uo.isArray()) {
				for (UObject o : uo.asArray()) {
					path = new UPath(path, o.getText());
				}
			} else {
				path = new UPath(path, uo.getText());
			}
		}
		return path;
	}
	/** Parse UPath from a String
	 * @param path String of UPath
	 * @return UPath
	 */
	public UPath parsePath(String path) {
		// A null string gives a null path; e.g. with delimiter "/", "a/b" becomes two nodes, while
		// with no delimiter "a/b" stays one node.
		if (path == null) {
			return null;
		}
		else if (nodeDelimiter != null) {
			String[] pl = path.split(nodeDelimiter);
			return new UPath(pl);
		}
		else {
			return new UPath(path);
		}
	}

	/** Map of a column name to a OpSource */
	private Map<String,List<OpSource>> src2OpSources;
	/** Add a column name to a map src2OpSource.
	 * @param name column name
	 * @param ops a OpSource object
	 */
	private void registSrc2OpSource(String name, OpSource ops) {
		// Groups sources by name so one source key can feed several columns; each list is created
		// on the first add for its name.
		List<OpSource> opss = src2OpSources.get(name);
		if (opss == null) {
			src2OpSources.put(name, opss =  new ArrayList<OpSource>());
		}
		opss.add(ops);
	}

	/** List of OpModification */
	private List<OpModification> opModifications;

	/** List of OpPath */
	private List<OpPath> opPostRemoveNodes;

	/** List of OpPath */
	private List<OpPath> opPostRemoves;

	/** List of OpPostAggregate */
	private List<OpAggregate> opPostAggregates;

	/** List of OpRequirement */
	private List<OpRequirement> opRequirements;
	
	/** Parse a UDict for operation-DDL.
	 * @param dict UDict content
	 * @throws UTLFException if get error
	 */
	public void parse(UDict dict) throws UTLFException {
		// Read first so every parsePath call below splits section keys with it.
		UObject uo = dict.getNodeObject("node-delimiter");
		if (uo != null) {
			nodeDelimiter = uo.getText();
		}
		uo = dict.getObject("Column");
		if (uo != null && uo.isDict()) {
			UDict cDict = uo.asDict();
			opColumns = new ArrayList<OpColumn>();
			// Without a Column section this index keeps its previous value, null on a fresh
			// instance, and doOperate0 then returns records unchanged.
			src2OpSources = new HashMap<String,List<OpSource>>();
			for (String column : cDict.getKeySet()) {
				OpColumn opc = null;
				if (TextUtility.textIsValid(column)) {
					// An invalid column name gets no OpColumn, but its sources are still
					// registered with a null column; doOperate0 reads such sources and produces
					// nothing for them.
					opc = OpColumn.createColumn(this, parsePath(column), cDict.getObject(column));
				}
				if (opc != null) {
					opColumns.add(opc);
				}
				/* OpSourcesを登録 */
				UObject cuo = cDict.getObject(column);
				if (cuo != null && cuo.isDict()) {
					UDict columnDict = cuo.asDict();
					// Each "src" entry becomes one source, added both to its column and to the
					// name index.
					List<UObject> srcs = columnDict.getObjectList(UObject.class, "src");
					if ((srcs != null) && (!srcs.isEmpty())) {
						for (UObject src : srcs) {
							OpSource ops = OpSource.createSource(opc, src);
							if (ops != null) {
								if (opc != null) {
									opc.opSources.add(ops);
								}
								registSrc2OpSource(ops.name, ops);
							}
						}
					} else {
						// no "src" given: the column name itself is the source
						OpSource ops = OpSource.createSource(opc, new UString(column));
						if (ops != null) {
							if (opc != null) {
								opc.opSources.add(ops);
							}
							registSrc2OpSource(ops.name, ops);
						}
					}
				}
			}
		}
		uo = dict.getObject("Combination");
		if (uo != null && uo.isDict()) {
			UDict cDict = uo.asDict();
			for (String column : cDict.getKeySet()) {
				if (!TextUtility.textIsValid(column)) continue;
				// Combinations are appended to the list created by the Column section, or to a new
				// list when that section is absent.
				if (opColumns == null) {
					opColumns = new ArrayList<OpColumn>();
				}
				// Created after the Column section, so combinations always follow plain columns in
				// opColumns and run after mapping.
				OpColumn opcc = OpCombination.createCombination(this, parsePath(column), cDict.getObject(column));
				if (opcc != null) {
					opColumns.add(opcc);
				}
			}
		}
		uo = dict.getObject("Modification");
		if (uo != null && uo.isDict()) {
			opModifications = new ArrayList<OpModification>();
			UDict cDict = uo.asDict();
			for (String column : cDict.getKeySet()) {
				if (!TextUtility.textIsValid(column)) continue;
				// Each key names the path that is tested and then substituted or removed.
				OpModification opm = OpModification.createModification(this, parsePath(column), cDict.getObject(column));
				if (opm != null) {
					opModifications.add(opm);
				}
			}
		}
		// Both removal lists hold plain path strings; invalid or empty entries are skipped.
		List<UString> uos = dict.getObjectList(UString.class, "PostRemoveNode");
		if (uos != null) {
			opPostRemoveNodes = new ArrayList<OpPath>();
			for (UString uo1 : uos) {
				String column = uo1.getText();
				if (!TextUtility.textIsValid(column)) continue;
				OpPath opr = OpPath.createPath(this, parsePath(column));
				if (opr != null) {
					opPostRemoveNodes.add(opr);
				}
			}
		}
		uos = dict.getObjectList(UString.class, "PostRemove");
		if (uos != null) {
			opPostRemoves = new ArrayList<OpPath>();
			for (UString uo1 : uos) {
				String column = uo1.getText();
				if (!TextUtility.textIsValid(column)) continue;
				OpPath opr = OpPath.createPath(this, parsePath(column));
				if (opr != null) {
					opPostRemoves.add(opr);
				}
			}
		}
		// Each key is a destination path whose value names the source paths collected into it.
		uo = dict.getObject("PostAggregate");
		if (uo != null && uo.isDict()) {
			opPostAggregates = new ArrayList<OpAggregate>();
			UDict cDict = uo.asDict();
			for (String column : cDict.getKeySet()) {
				if (!TextUtility.textIsValid(column)) continue;
				OpAggregate opa = OpAggregate.createAggregate(this, parsePath(column), cDict.getObject(column));
				if (opa != null) {
					opPostAggregates.add(opa);
				}
			}
		}
		// Requirements are kept in key order, which is the order doOperate0 checks them.
		uo = dict.getObject("Requirement");
		if (uo != null && uo.isDict()) {
			opRequirements = new ArrayList<OpRequirement>();
			UDict cDict = uo.asDict();
			for (String column : cDict.getKeySet()) {
				if (!TextUtility.textIsValid(column)) continue;
				OpRequirement opr = OpRequirement.createRequirement(this, parsePath(column), cDict.getObject(column));
				if (opr != null) {
					opRequirements.add(opr);
				}
			}
		}

		// Sets only bit 1, defaulting to false, so each parse resets text normalization from the
		// dictionary.
		setTextNormalize(dict.getBoolean("text-normalize", false));
	}
	
	/** Text Normalize
	 *  <ol>
	 *  <li>改行を一時的に(\L)に置き換え、前後の空白と連続を整理する
	 *  <li>(。)は変換の対象外として保持する
	 *  <li>(・ ) => ・
	 *  <li>数字の間の全角カンマ・ピリオド => 半角
	 *  </ol>
	 * @param s text for converting.
	 * @return converted text.
	 * @see #getNormalizeWithKey
	 */
	public String opTextConversion(String s) {
		// Newlines become the two-character marker \L and the ideographic full stop becomes a
		// backslash plus fullwidth full stop, so both pass through textConversion as markers and
		// are restored afterwards.
		s = s.replaceAll("\n", "\\\\L");
		s = s.replaceAll("\u3002", "\\\\\uff0e");
		if (getTextOneWord()) s = TextUtility.textToOneWord(s);
		s = TextUtility.textConversion(s, false);
		s = s.replaceAll("\\\\\uff0e", "\u3002");
		// Drops one whitespace after a middle dot, e.g. "・ A" becomes "・A".
		s = s.replaceAll("(\u30fb\\s)", "\u30fb");
		// For the marker steps alone, "a \L\L b" loses the space after a marker, then the one
		// before, then the run collapses, giving "a\Lb" and finally "a\nb".
		s = s.replaceAll("(\\\\L\\s)", "\\\\L");
		s = s.replaceAll("(\\s\\\\L)", "\\\\L");
		s = s.replaceAll("(\\\\L)+", "\\\\L");
		// Line breaks at the very start or end of the text are removed.
		s = s.replaceAll("^(\\\\L)*", "");
		s = s.replaceAll("(\\\\L)*$", "");
		// Fullwidth comma or period between digits becomes ASCII, e.g. "1，000" gives "1,000".
		s = s.replaceAll("([0-9])\uff0c([0-9])", "$1,$2");
		s = s.replaceAll("([0-9])\uff0e([0-9])", "$1.$2");
		// A line break directly before a colon is removed, joining the colon to the previous line.
		s = s.replaceAll("\\\\L:", ":");
		s = s.replaceAll("\\\\L", "\n");
		return s;
	}
	
	/** DictのOperate
	 * @param dict 元ノードに対するUDict
	 * @return 変換後のUDict
	 * @throws jp.ac.tokushima_u.db.utlf.UTLFException エラーの場合
	 */
	public UDict doOperate(UDict dict, PrintWriter err) throws UTLFException {
		return doOperate0(dict, err);
	}
	private UDict doOperate0(UDict dict, PrintWriter err) throws UTLFException {
		// Without a parsed Column section nothing runs at all, including put objects, removals and
		// requirements.
		if (src2OpSources == null) {
			return dict;
		}
		// The record is copied and then emptied in place, so the caller's dict object is rebuilt
		// from the copy; keys with no registered source are dropped and reported to err.
		UDict srcdict = dict.duplicate();
		dict.removeAllObjects();
		if (src2OpSources != null) {
			for (String kn : srcdict.getKeySet()) {
				List<OpSource> opss = src2OpSources.get(kn);
				if (opss == null || opss.size() == 0) {
					err.println("operateDict: Not found source column ("+kn+")");
				} else {
					// Every value under the key goes through every source with that name, so one
					// source key can fill several columns.
					for (UObject so : srcdict.getNodeObjectList(UObject.class, kn)) {
						for (OpSource ops : opss) {
							UObject nobj = ops.getObject(so, err);
							OpColumn opc = ops.opColumn;
							if (opc != null && opc.use) {
								if (opc.casting != null) {
									try {
										nobj = opc.casting.doCast(nobj, err);
									}
									catch (UTLFException ex) {
										err.println(ex);
										nobj = null;
										// A cast failure is reported and ends the sources loop for
										// this value, so later sources of the same name are
										// skipped for it.
										break;
									}
								}
								if (nobj != null && opc.conditions != null) {
									for (OpCondition condition : opc.conditions) {
										// Conditions run in list order, each receiving the
										// previous one's result.
										nobj = condition.applyCondition(nobj, err);
									}
								}
								if (opc.conversion != null) {
									// Conversion runs even when nobj is null, and it can read the
									// whole source record and the key.
									nobj = opc.conversion.doConvert(nobj, srcdict, kn, err);
								}
								if (nobj != null) {
									dict.addNodeObject(opc.path, nobj);
								}
							}
						}
					}
				}
			}
		}
		// Fixed objects are placed after column mapping, so the combinations below can read them.
		for (String kn : putObjects.getKeyList()) {
			dict.putNodeObject(parsePath(kn), putObjects.getObject(kn));
		}
		if (opColumns != null) {
			for (OpColumn opc : opColumns) {
				if (opc instanceof OpCombination) {
					OpCombination opcc = (OpCombination)opc;
					StringBuilder sb = new StringBuilder();
					int n = 0;
					// Joins the texts in path order; a missing path adds no text but still gets
					// its delimiter, e.g. paths a, b, c with "-" and b missing give "A--C".
					for (UPath path : opcc.paths) {
						if (n > 0) {
							sb.append(opcc.delimiter);
						}
						UObject uo1 = dict.getNodeObject(path);
						if (uo1 != null) {
							sb.append(uo1.getText());
						}
						n++;
					}
					// Even with every path missing, two or more paths leave delimiters, so a
					// non-empty string is still added.
					if (sb != null && sb.length() > 0) {
						String s = sb.toString();
						if (TextUtility.textIsValid(opcc.prefix)) s = opcc.prefix + s;
						if (TextUtility.textIsValid(opcc.postfix)) s = s + opcc.postfix;
						UObject obj = new UString(s);
						if (opcc.casting != null) {
							// Unlike column mapping, a cast failure here is not caught and
							// propagates out of doOperate0.
							obj = opc.casting.doCast(obj, err);
						}
						if ( obj != null) {
							dict.addNodeObject(opcc.path, obj);
						}
					}
				}
			}
		}
		if (opModifications != null) {
			for (OpModification opm : opModifications) {
				// Both the tested path and the "with" path must exist and the operator must be
				// valid; e.g. operator "<" acts when compareTo is negative, and an unknown
				// operator or action does nothing.
				UObject uo1 = dict.getNodeObject(opm.path);
				if (uo1 == null) continue;
				UObject uo2 = dict.getNodeObject(opm.with);
				if (uo2 == null) continue;
				if (!TextUtility.textIsValid(opm.operator)) continue;
				boolean doAction = false;
				if (opm.operator.equals("=")) {
					if (uo1.compareTo(uo2) == 0) {
						doAction = true;
					}
				} else
				if (opm.operator.equals("<=")) {
					if (uo1.compareTo(uo2) <= 0) {
						doAction = true;
					}
				} else
				if (opm.operator.equals("<")) {
					if (uo1.compareTo(uo2) < 0) {
						doAction = true;
					}
				} else
				if (opm.operator.equals(">=")) {
					if (uo1.compareTo(uo2) >= 0) {
						doAction = true;
					}
				} else
				if (opm.operator.equals(">")) {
					if (uo1.compareTo(uo2) > 0) {
						doAction = true;
					}
				}
				if (doAction) {
					if ("substitute".equals(opm.action)) {
						dict.putNodeObject(opm.path, opm.value);
					}
					else if ("remove".equals(opm.action)) {
						dict.removeNodeObject(opm.path);
					}
				}
			}
		}
		// Removals run after modifications, so modifications can still compare against values that
		// are removed here.
		if (opPostRemoveNodes != null) {
			for (OpPath opr : opPostRemoveNodes) {
				dict.removeNodeObject(opr.path);
			}
		}
		if (opPostRemoves != null) {
			for (OpPath opr : opPostRemoves) {
				dict.removeObject(opr.path);
			}
		}

		// Normalization runs after removals, so removed values are never converted, and before
		// aggregation reads the record.
		if (getTextNormalize()) {
			opNormalizeText(dict);
		}
		dict.shrinkNullKeyedDict();
		if (opPostAggregates != null) {
			for (OpAggregate opa : opPostAggregates) {
				// Each source path that exists is added under the destination in list order;
				// missing ones are skipped.
				for (UPath src : opa.srcs) {
					UObject uo1 = dict.getObject(src);
					if (uo1 == null) continue;
					dict.addObject(opa.dst, uo1);
				}
			}
		}
		if (opRequirements != null) {
			for (OpRequirement opr : opRequirements) {
				if (!opr.checkRequirement(dict, err)) {
					/* 一番最初のrequirementに弾かれたらnullでreturn */
					return null;
				}
			}
		}
		return dict;
	}

	/** UTLFのOperate
	 * @param utlf 元ノードに対するUTLF
	 * @return 変換後のUTLF
	 * @throws UTLFException UTLFExceptionを返す
	 */
	public UTLF doOperate(UTLF utlf, PrintWriter err) throws UTLFException {
		// A dict holding only a null-keyed array is treated as a list of records: dict elements
		// are operated on and dropped when a requirement rejects them, and other elements pass
		// unchanged. A null-keyed single non-array leaves the UTLF unchanged; otherwise a rejected
		// record becomes null content.
		UDict dict = utlf.getContentDict();
		if (dict == null) return utlf;
		if (dict.isSingleAndNullKeyed()) {
			UObject uo =dict.getObject("");
			if (uo.isArray()) {
				UArray ua = new UArray();
				for (UObject o : uo.asArray()) {
					if (o.isDict()) {
						UDict d = doOperate0(o.asDict(), err);
						if (d != null) ua.addObject(d);
					} else {
						ua.addObject(o);
					}
				}
				utlf.setContentArray(ua);
			}
		} else {
			dict = doOperate0(dict, err);
			utlf.setContentDict(dict);
		}
		return utlf;
	}

	/** do Operation
		 * @param var Variable
		 * @param err PrintWriter
		 * @return true if success
		 * @throws jp.ac.tokushima_u.db.utlf.UTLFException when error
		 */
		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Same handling as the UTLF overload, applied to the variable's UTLF; it returns false
			// only when there is no content dict.
			UDict dict = var.getUTLF().getContentDict();
			if (dict == null) return false;
			if (dict.isSingleAndNullKeyed()) {
				UObject uo =dict.getObject("");
				if (uo.isArray()) {
					UArray ua = new UArray();
					for (UObject o : uo.asArray()) {
						if (o.isDict()) {
							UDict d = doOperate0(o.asDict(), err);
							if (d != null) ua.addObject(d);
						} else {
							ua.addObject(o);
						}
					}
					var.getUTLF().setContentArray(ua);
				}
			} else {
				dict = doOperate0(dict, err);
				var.getUTLF().setContentDict(dict);
			}
			return true;
		}

	
	/** UDictのNormalize
	 * <ul>
	 * <li>UStringのテキストをopTextConversionで変換する(UDict, UArrayは再帰的に処理)
	 * <li>normalizeWithKeyが有効ならキーも変換する
	 * </ul>
	 * @param uo 元ノードに対するUDict(UArray含む)
	 */
	public void opNormalizeText(UObject uo) {
		if (uo == null) return;
		if (uo.isDict()) {
			UDict dict = (UDict)uo;
			// Iterates a copy of the key set because renaming removes and adds keys on the dict
			// itself.
			for (String kn : new ArrayList<String>(dict.getKeySet())) {
				if (getNormalizeWithKey() && TextUtility.textIsValid(kn)) {
					String nkn  = opTextConversion(kn);
					if (!nkn.equals(kn)) {
						UObject o = dict.getObject(kn);
						dict.removeObject(kn);
						dict.addObject(nkn, o);
					}
				}
			}
			// Values are converted after all keys are renamed, recursing through dicts and arrays.
			for (String kn : dict.getKeySet()) {
				opNormalizeText(dict.getObject(kn));
			}
		} else if (uo.isArray()) {
			for (UObject o : uo.asArray()) {
				opNormalizeText(o);
			}
		} else if (uo.isString()) {
			UString us = (UString)uo;
			String s = us.getText();
			if (TextUtility.textIsValid(s)) {
				String ss = opTextConversion(s);
				// Text is set only when the conversion changed it; invalid strings are left alone.
				if (!s.equals(ss)) us.setText(ss);
			}
		}
	}

	/** Map of dictionalries for converting  */
	private Map<String,UDict> dictLUTs = Collections.synchronizedMap(new HashMap<String,UDict>());
	/** Get dictionaly reader for LUT */
	public synchronized UDict getDictLUT(File dictDir, String fn) throws UTLFException, IOException {
		// Cached by file name only, so the same name under a different directory returns the first
		// dictionary loaded.
		UDict d = dictLUTs.get(fn);
		if (d != null) return d;
		UTLF u = new UTLF(new File(dictDir, "/" + fn));
		if (u != null) {
			d = u.getContentDict();
			dictLUTs.put(fn, d);
		}
		return d;
	}
	/**
	 * Each column with a conversion gets the lookup dictionary named by its lut field; without
	 * columns nothing is loaded.
	 */
	public void setup(File dictDir) throws UTLFException, IOException {
		if (opColumns != null) {
			for (OpColumn opc : opColumns) {
				if (opc.conversion == null) continue;
				opc.conversion.lutDict = getDictLUT(dictDir, opc.conversion.lut);
			}
		}
	}
}
