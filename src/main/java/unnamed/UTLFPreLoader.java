package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.operation.UOp;

/**
 * Starts one Loader thread per queued identifier, keeping at most watermark loads running or
 * waiting to be claimed, unless get() waits for one not yet started; results are handed out
 * through get().
 */
public class UTLFPreLoader extends Thread {
    private UTLFResolver resolver;
    int repositoryOption;
    List<String> files;
    UOp utlfOperation = null;
    List<UPath> enDictKeys = new ArrayList<>();

    UTLFPreLoader(int cap) {
	files = new ArrayList<>();
	setWatermark(cap);
    }

    UTLFPreLoader(List<String> fs) {
	files = new ArrayList<>(fs);
    }

    UTLFPreLoader(int cap, UTLFResolver res) {
	resolver = res;
	files = new ArrayList<>();
	setWatermark(cap);
    }

    UTLFPreLoader(UTLFResolver res,List<String> fs) {
	resolver = res;
	files=new ArrayList<>(fs);
    }

    void add(String fn) {
	files.add(fn);
    }

    Map<String,UTLF> map=Collections.synchronizedMap(new HashMap<>());
    UTLF scan(String fn) {
	// Returns null both before fn is loaded and after its load failed; unlike get(), it leaves the
	// result in the map.
	if (!map.containsKey(fn)) return null;
	return map.get(fn);
    }
    // The identifier that get() waits for; while it is neither loaded nor loading, the run loop
    // goes past the watermark.
    volatile String wanted = null;
    // Blocks until the loader for fn has stored its result, then takes it out of the map.
    UTLF get(String fn) {
	wanted = fn;
	while (!map.containsKey(fn)) {
	    try {
		synchronized (map) { map.wait(10); }
	    } catch(InterruptedException ex) {}
	}
	wanted = null;
	UTLF u=map.remove(fn);
	// Taking a result frees a slot, so this wakes the run loop if it is sleeping in waitForReady.
	interrupt();
	return u;
    }

    public class Loader extends Thread {
	Thread parent;
	String fn;
	public Loader(String f) {
	    fn=f;
	    parent=Thread.currentThread();
	}
	// Tries up to five times; a null result is still stored so that get() returns.
	@Override
	public void run() {
	    UTLF u = null;
	    for (int tries = 0; tries < 5; ++tries) {
		try {
		    // A resolver takes precedence over loading fn as a local file.
		    if (resolver != null) {
			u = resolver.resolve(new UTLFId(fn));
			if (u != null && utlfOperation != null) u = UTLFFactory.executeOperation(utlfOperation,u);
			if (u != null && enDictKeys.size() > 0) u = UTLFFactory.enDict(u, enDictKeys, false);
		    } else if (utlfOperation != null) {
			u = UTLFFactory.loadWithOperation(new File(fn), utlfOperation, enDictKeys);
		    } else {
			u = new UTLF(new File(fn));
			if (u != null && enDictKeys.size() > 0) u = UTLFFactory.enDict(u, enDictKeys, false);
		    }
		    if (u != null) break;
		} catch(Exception ex) {
		    System.err.println(ex);
		}
		System.err.println("UTLFPreLoader.Loader: Retry (" + tries + ") : " + fn);
	    }
	    // The result is stored before this loader leaves the list, so the running-plus-unclaimed
	    // count never dips and waitForUTLFPreLoaders cannot return before the result is in the
	    // map. A result of the same identifier that is not yet claimed is not overwritten: this one
	    // is stored after get() takes that one. Storing wakes get() without interrupting its thread.
	    synchronized (map) {
		while (map.containsKey(fn)) {
		    try {
			map.wait(10);
		    } catch(InterruptedException ex) {}
		}
		map.put(fn,u);
		map.notifyAll();
	    }
	    loaders.remove(this);
	    // This interrupt cuts short the 10 ms sleep of the run loop in waitForReady().
	    parent.interrupt();
	}
    }
    private Vector<Loader> loaders=new Vector<>();
    private int watermark=16;
    public void setWatermark(int wm) {
	watermark=wm;
    }
    @Override
    public void run() {
	while (!files.isEmpty()) {
	    String fn=files.remove(0);
	    // With watermark 16, ten running loads plus six unclaimed results stall here until get()
	    // takes one.
	    waitForReady(watermark);
	    Loader loader=new Loader(fn);
	    loaders.add(loader);
	    loader.start();
	}
    }

    // Waits until no load runs and none can start before get() frees a slot.
    public void waitForUTLFPreLoaders() {
	while (!loaders.isEmpty() || (isAlive() && loaders.size()+map.size() < watermark)) Thread.yield();
    }
    // Waits while running loaders plus unclaimed results reach n, unless get() waits for a
    // result that no running loader can bring.
    public void waitForReady(int n) {
	while ((loaders.size()+map.size())>=n && !(loaders.isEmpty() && wanted != null && !map.containsKey(wanted))) {
	    try {
		Thread.sleep(10);
	    } catch(InterruptedException ex) {}
	}
    }

    static public UTLFPreLoader createPreLoader(List<UReference> list, UTLFResolver res) {
	List<String> files = new ArrayList<>();
	// Without a resolver, references become local file names; otherwise their text is used as a
	// UTLF id.
	for (UReference ur:list) files.add(referenceToIdentifier(ur, res == null));
	return new UTLFPreLoader(res, files);
    }

    static public String referenceToIdentifier(UReference ur, boolean local) {
	if (local) return LRep.referenceToFile(ur);
	return ur.getText();
    }
}
