/*
 * Replaces the loaded UTLF content with a statistics dictionary that mirrors the structure of all
 * its top-level dictionaries. doOperation feeds each one into countObjects2, which merges its keys
 * into one shared counting tree. In that tree "#" holds occurrence counts and "@" holds per-value
 * tallies keyed "[text]". Once a node's "@" holds max_variation entries, further values go under
 * "[…]". The root "#" records how many dictionaries were counted.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.operation.UOp;

public class OpCountObjects extends UOp implements Serializable {
	/**
	 * Caps the number of distinct value tallies kept per node; the constructor overrides the
	 * default.
	 */
	int max_variation=16;
	public OpCountObjects(int mv) {
		max_variation=mv;
	}
	@Override
	public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
		long utlfObjects=0;
		UDict dict=new UDict();
		for(UDict dict2 : var.getUTLF().getObjectList(UDict.class)) {
			countObjects2(dict2,dict);
			utlfObjects++;
		}
		dict.putNodeObject("#",new UInteger(utlfObjects));
		UTLF u=new UTLF();
		u.setContentDict(dict);
		var.setUTLF(u);
		return true;
	}
	/**
	 * Adds inc to the integer at path, or creates it with inc when absent.
	 */
	private void increment(UDict cdict,UPath path,long inc) throws UTLFException {
		UInteger uo=cdict.getNodeObject(UInteger.class,path);
		if(uo!=null) {
			uo.setInteger(uo.getInteger()+inc);
		} else {
			cdict.putNodeObject(path,new UInteger(inc));
		}
	}
	public UDict countObjects2(UDict dict,UDict cdict) throws UTLFException {
		if(dict.hasNodeObject()) {
			increment(cdict,new UPath("#"),1);
			UDict d=cdict.getDict("@");
			// The size is checked before adding. With a cap of 16 and 16 entries already present,
			// every further value, even one already tallied, is counted under "[…]".
			if(d!=null && d.size()>=max_variation) {
				increment(cdict,new UPath("@","[…]"),1);
			} else {
				increment(cdict,new UPath("@","["+dict.getNodeObject().getText()+"]"),1);
			}
		}
		for(String kn : dict.getKeySet()) {
			UObject uo=dict.getObject(kn);
			if(UDict.isNullKey(kn) || uo==null) continue;
			UObject cc=cdict.getObject(kn);
			UDict ccdict=null;
			if(cc!=null && cc.isDict()) {
				ccdict=cc.asDict();
			}
			// Sub-trees are shared per key name, so the same key across all records accumulates in
			// one place; a non-dictionary entry there is replaced by a fresh dictionary.
			if(ccdict==null) {
				cdict.putObject(kn,ccdict=new UDict());
			}
			long inc=0;
			// Nested dictionaries and dictionary elements of arrays recurse into the same
			// sub-tree. Scalar array elements only raise "#" and get no value tally.
			if(uo.isDict()) {
				countObjects2(uo.asDict(),ccdict);
			} else if(uo.isArray()) {
				for(UObject uoo : uo.asArray()) {
					if(uoo.isDict()) {
						countObjects2(uoo.asDict(),ccdict);
					} else {
						inc++;
					}
				}
			} else {
				UDict d=ccdict.getDict("@");
				if(d!=null && d.size()>=max_variation) {
					increment(ccdict,new UPath("@","[…]"),1);
				} else {
					increment(ccdict,new UPath("@","["+uo.getText()+"]"),1);
				}
				inc++;
			}
			if(inc>0) {
				increment(ccdict,new UPath("#"),inc);
			}
		}
		return cdict;
	}
}
