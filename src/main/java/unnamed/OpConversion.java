/*
 * Maps a source value to a replacement through a lookup dictionary. It can also walk a chain of
 * nested lookup tables, each chosen by another field of the same record. createConversion reads
 * the table name and any "cpath" entries from a settings dictionary. doConvert then either looks
 * the value's text up directly in lutDict, or builds a path list from the cpaths plus the current
 * key and descends level by level. lutDict is not set here and must be assigned before doConvert,
 * or every call returns null; misses are reported to the error writer and give null.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class OpConversion implements Serializable {
	String lut;
	UDict lutDict;
	List<String> cpaths;
	UOperation operation;
	protected OpConversion(UOperation op) {
		operation=op;
	}
	static OpConversion createConversion(UOperation op,UDict dict) throws UTLFException {
		OpConversion opc=new OpConversion(op);
		opc.lut=dict.getText("lut","");
		List<UString> ua=dict.getNodeObjectList(UString.class,"cpath");
		if(!ua.isEmpty()) {
			opc.cpaths=new ArrayList<String>();
			for(UString uo : ua) {
				opc.cpaths.add(uo.getText());
			}
		}
		return opc;
	}

	/**
	 * Returns a copy without the first element, so the caller's list is left unchanged; callers
	 * only use it when at least two paths remain.
	 */
	private List<UPath> pathListCdr(List<UPath> strs) {
		strs=new ArrayList<UPath>(strs);
		strs.remove(0);
		return strs;
	}
	/**
	 * Last level of the walk: the record's string at path is used as a node key in the current
	 * table, and a missing field gives null without any message.
	 */
	private UObject lutConversion(UDict dict,UPath path,UDict lut,PrintWriter err) {
		UString o=dict.getNodeObject(UString.class,path);
		if(o==null) return null;//missing-value
		String s=o.getText();
		return lut.getNodeObject(s);
	}
	/**
	 * Each path except the last names a sub-table. For paths [a, b, key] with a="X" and b="y" in
	 * the record, the value of key is looked up in lut["X"]["y"]. Any field or sub-table missing
	 * along the way is reported and gives null.
	 */
	private UObject lutConversion(UDict dict,List<UPath> paths,UDict lut,PrintWriter err) {
		if(paths.size()==1) {
			return lutConversion(dict,paths.get(0),lut,err);
		}
		UPath path=paths.get(0);
		UString o=dict.getNodeObject(UString.class,path);
		if(o==null) {
			err.println("lutConversion: not found (1) : "+path.getString("/"));
		} else {
			String s=o.getText();
			UObject nlut=lut.getObject(s);
			if(nlut!=null && nlut.isDict()) {
				return lutConversion(dict,pathListCdr(paths),nlut.asDict(),err);
			} else {
				err.println("lutConversion: LUT not found : "+path.getString("/")+"=="+s);
			}
		}
		return null;
	}

	UObject doConvert(UObject obj,UDict srcdict,String kn,PrintWriter err) {
		if(lutDict==null) return null;
		String s=obj.getText();
		// obj is cleared so that any miss returns null instead of the unconverted input.
		obj=null;
		if(cpaths!=null && cpaths.size()!=0) {
			List<UPath> paths=new ArrayList<UPath>();
			for(String cp : cpaths) {
				paths.add(operation.getPath(new UString(cp)));
			}
			// The converted field's own key comes last, so the innermost table is searched with
			// that field's value.
			paths.add(new UPath(kn));
			UObject value=lutConversion(srcdict,paths,lutDict,err);
			if(value!=null) {
				obj=value.duplicate();
			} else {
				err.println("OpConversion.doConvert: not found \""+s+"\" in "+lut);
			}
		} else {
			UObject value=lutDict.getObject(s);
			if(value!=null) {
				obj=value.duplicate();
			} else {
				err.println("OpConversion.doConvert: not found \""+s+"\" in "+lut);
			}
		}
		return obj;
	}
}
