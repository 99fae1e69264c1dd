/*
 * Describes how a column maps to a relational database column: SQL name, type, default value and
 * the index, unique and pronounce flags, each read through a getter. createRdbColumn accepts a
 * plain string, which sets only the name and keeps the defaults, or a dictionary whose other keys
 * override the defaults. Any other kind of object yields null.
 */
package unnamed;

import java.io.Serializable;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

public class OpRdbColumn implements Serializable {
	String sqlName;
	public String getSQLName() {
		return sqlName;
	}
	String sqlType="text";
	public String getSQLType() {
		return sqlType;
	}
	String defaultValue="";
	public String getDefaultValue() {
		return defaultValue;
	}
	boolean makeIndex=false;
	OpColumn opColumn;
	public boolean makeIndex() {
		return makeIndex;
	}
	public OpColumn getColumn() {
		return opColumn;
	}
	boolean isUnique=false;
	public boolean isUnique() {
		return isUnique;
	}
	boolean isPronounce=false;
	public boolean isPronounce() {
		return isPronounce;
	}
	protected OpRdbColumn(OpColumn c,String n) {
		opColumn=c;
		sqlName=n;
	}
	static OpRdbColumn createRdbColumn(OpColumn opc,UObject uo) throws UTLFException {
		OpRdbColumn opr=null;
		if(uo.isString()) {
			opr=new OpRdbColumn(opc,uo.asString().getText());
		} else if(uo.isDict()) {
			UDict dict=uo.asDict();
			// The name comes from the dictionary's empty key and is null when that key is absent.
			opr=new OpRdbColumn(opc,dict.getText("",null));
			opr.sqlType=dict.getText("type","text");
			opr.defaultValue=dict.getText("default-value","");
			opr.makeIndex=dict.getBoolean("index",false);
			opr.isUnique=dict.getBoolean("unique",false);
			opr.isPronounce=dict.getBoolean("pronounce",false);
		}
		return opr;
	}
}
