/*
 * Describes where a column's input comes from and how to clean it. createSource reads a name, and
 * from the dictionary form also a transfer encoding, a charset and a normalization flag. getObject
 * applies the steps in a fixed order: Base64 decoding to UTF-8 text, then charset filtering, then
 * text normalization through the owning operation. Each step that runs replaces obj with a new
 * string.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import jp.ac.tokushima_u.db.common.Base64;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class OpSource implements Serializable {
	String name;
	String transferEncoding;
	String charset;
	boolean textNormalize;
	OpColumn opColumn;
	protected OpSource(OpColumn opc,String n) {
		opColumn=opc;
		name=n;
	}
	static OpSource createSource(OpColumn opc,UObject uo) throws UTLFException {
		OpSource ops=null;
		if(uo.isString()) {
			ops=new OpSource(opc,uo.asString().getText());
		} else if(uo.isDict()) {
			UDict dict=uo.asDict();
			ops=new OpSource(opc,dict.getText("",null));
			ops.transferEncoding=dict.getText("transfer-encoding",null);
			ops.charset=dict.getText("charset",null);
			ops.textNormalize=dict.getBoolean("text-normalize",false);
		}
		return ops;
	}

	UObject getObject(UObject obj,PrintWriter err) {
		if("base64".equals(transferEncoding)) {
			try {
				String s=obj.getText();
				String ss=new String(Base64.decode(s),"UTF-8");
				obj=new UString(ss);
			} catch(UnsupportedEncodingException ex) {
				err.println(ex);
			}
		}
		if(TextUtility.textIsValid(charset)) {
			String s=obj.getText();
			if(TextUtility.textIsValid(s)) {
				StringBuilder ss=new StringBuilder();
				// Only "ASCII" is handled, keeping the code points that TextUtility.textIsAscii
				// accepts. With any other valid charset the builder stays empty, so the value
				// becomes an empty string.
				switch (charset) {
					case "ASCII":
						ss=s.codePoints().filter(TextUtility::textIsAscii)
							.collect(StringBuilder::new,StringBuilder::appendCodePoint,StringBuilder::append);
						break;
				}
				obj=new UString(ss);
			}
		}
		if(textNormalize) {
			String ss=obj.getText();
			if(TextUtility.textIsValid(ss)) {
				ss=opColumn.operation.opTextConversion(ss);
			}
			// The object is replaced even when its text is invalid, so normalization always yields
			// a UString.
			obj=new UString(ss);
		}
		return obj;
	}
}
