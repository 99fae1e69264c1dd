/*
 * Stores documents in a repository and mirrors them into a local cache directory. Cache paths come
 * from the document id: ids get a two-level hex subdirectory under their system id, anything else
 * goes under "ETC". UTLFRegister takes a document as a file, an id or an object; both register
 * routes first compare it with the cached copy, stop when unchanged, otherwise compare with the
 * repository copy and register with retries under a shared cap on concurrent registrations. Dates
 * go into an optional shared map, and stderr gets "!" for failures and "+" for documents passed
 * on. The static opConfig must be set before use.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.grid.PPForRegister;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class RepIO {
	
	/**
	 * Supplies cacheDir, notregist and makePathedFile to every method here.
	 */
	static Config opConfig;
	static final int NumberOfRegisterRetries = 4;
	
	/**
	 * Pads the hex hash with "0000" and splits its last four digits into two levels: hash 0x1A2B3C
	 * gives "00001A2B3C", so directory "2B/3C"; hash 5 gives "00/05". Returns null if the id
	 * cannot be parsed.
	 */
	static File uri2CacheFile(URI uri) {
		File cFile = null;
		try {
			if (UTLFId.isUTLFId(uri)) {
				final UTLFId id=new UTLFId(uri);
				final String subdir="0000"+Integer.toHexString(id.hashCode()).toUpperCase();
				cFile = new File(new File(new File(opConfig.cacheDir,id.getSystemId()),subdir.substring(subdir.length()-4,subdir.length()-2)+"/"+subdir.substring(subdir.length()-2)),
    			TextUtility.textURLEncode(id.toString())+".utlf");
			}
    			else cFile = new File(new File(opConfig.cacheDir,"ETC"),TextUtility.textURLEncode(uri.toString())+".utlf");
		}
		catch (UTLFException ex) {}
		return cFile;
	};
	
	/**
	 * Same layout as uri2CacheFile, but a reference that cannot become an id falls back to "ETC"
	 * named by its text.
	 */
	static File ur2CacheFile(UReference ur) {
		File cFile = null;
    		try {
    			final UTLFId id = ur.toUTLFId();
    			final String subdir="0000"+Integer.toHexString(id.hashCode()).toUpperCase();
    			cFile = new File(new File(new File(opConfig.cacheDir,id.getSystemId()),subdir.substring(subdir.length()-4,subdir.length()-2)+"/"+subdir.substring(subdir.length()-2)),
    					TextUtility.textURLEncode(id.toString())+".utlf");
    		}
	    	catch (UTLFException ex) {
			cFile = new File(new File(opConfig.cacheDir,"ETC"),
				TextUtility.textURLEncode(ur.getText())+".utlf");
    		}
    		return cFile;
	};
		

    static int NumberOfRegisterExecuters = 8;
    /**
     * Registrations in progress across all threads; compared against NumberOfRegisterExecuters
     * before each registration.
     */
    static AtomicInteger currentRegisters = new AtomicInteger();
    static class UTLFRegister {

        UTLFRepositoryClient repository;
        UTLFId utlfId;
        File file;
        UTLF utlf;
        Map<UTLFId,UDate> map;
        UTLFRegister(UTLFRepositoryClient repdb, File f, Map<UTLFId,UDate> m) {
            repository = repdb;
            file = f;
            map = m;
        }
        UTLFRegister(UTLFRepositoryClient repdb, UTLFId id, Map<UTLFId,UDate> m) {
            repository = repdb;
            utlfId = id;
            map = m;
        }
        UTLFRegister(UTLFRepositoryClient repdb, UTLF u) {
            repository = repdb;
            utlf = u;
        }

        /**
         * Creates missing parent directories before saving.
         */
        private void saveToCache(File file, UTLF utlf) throws UTLFException, IOException {
        	final File parent = file.getParentFile();
        	if (parent != null && !parent.exists()) parent.mkdirs();
        	utlf.save(file);
        }
        
        /**
         * The id route needs a cache directory; otherwise the document is loaded from a file.
         */
        public void execute(Config config) {
        		if (utlfId != null && opConfig.cacheDir != null) checkAndRegistByID();
        		else checkAndRegist();
        }

        /**
         * Loads the document, from the file derived from the id when one is held; a load failure
         * prints "!" with the file and stops. An unchanged result against the cache records the
         * date and stops, and registration only runs once an id is known.
         */
        public void checkAndRegist() {
        	File cacheFile = null;
        	if (utlf == null) try {
        		if (utlfId != null) {
            			String fnbase = LRep.referenceToFnbase(new UReference(utlfId));
            			file = opConfig.makePathedFile(fnbase+".utlf");
        		}
        		utlf = new UTLF(file);
        	}
        	catch (UTLFException ex) {}   
        	catch (IOException ex) {}   
        	if (utlf == null) {
        		System.err.print("!");
        		System.err.print("("+file+")");
            		return;
        	}
        	try {
        		final URI uri = utlf.getID();
        		if (UTLFId.isUTLFId(uri)) utlfId = new UTLFId(uri);
        	}
        	catch (UTLFException ex) {}
       		if (opConfig.cacheDir != null) {
			cacheFile = uri2CacheFile(utlf.getID());
       		}
			PPForRegister.Result r = null;        		
       		try {
				r = UTLFFactory.preprocessForRegister(utlf,cacheFile);
				if (r != null) {
					if (r.dateTime != null && map != null) map.put(utlfId,new UDate(r.dateTime));
					if (!r.changed) {
						return;
					}
				}
       		}
       		catch (UTLFException ex) {
       		}
       		catch (IOException ex) {
       		}
       		if (utlfId != null) checkAndRegist2(utlfId,utlf,cacheFile);
        }
        
        /**
         * Preprocesses the file derived from the id directly against its cache file; a null
         * result, including one left by an exception, prints "!" and stops.
         */
        public void checkAndRegistByID() {
        		File cacheFile = null;
       		File file = null;

            		final String fnbase = LRep.referenceToFnbase(new UReference(utlfId));
       			file = opConfig.makePathedFile(fnbase+".utlf");      			

           		cacheFile = uri2CacheFile(utlfId.toURI());

           		PPForRegister.Result r = null;
        		try {
    				r = UTLFFactory.preprocessForRegister(file,cacheFile);
    				if (r != null) {
    					if (r.dateTime != null && map != null) map.put(utlfId,new UDate(r.dateTime));
    					if (!r.changed) {
    						return;
    					}
    				}
        		}
        		catch (UTLFException ex) {
        		}
        		catch (IOException ex) {
        		}
        		if (r == null) {
	        		System.err.print("!");
	        		System.err.print("("+file+")");
	            		return;
        		}
        		checkAndRegist2(utlfId,r.utlf,cacheFile);
        }

        private void checkAndRegist2(UTLFId id, UTLF u, File cacheFile) {
			// Dry run: nothing is registered; a changed document has its cache path printed, and
			// then "+" is printed.
			if (opConfig.notregist) {
				if (u != null) try {
					final File cfile = uri2CacheFile(u.getID());
					PPForRegister.Result rr = UTLFFactory.preprocessForRegister(u,cfile);
					if (rr != null && !rr.changed) return;
					System.err.println(cfile.toString());
				}
				catch (UTLFException ex) {}
				catch (IOException ex) {}
				System.err.print("+");
				return;
			}

			PPForRegister.Result r = null;
       		try {
				// When the repository copy is unchanged, it is saved to the cache so the next run
				// stops at the cache check.
				final UTLF old = repository.retrieve(id);
           		r = UTLFFactory.preprocessForRegister(u,old);
				if (r != null) {
					if (r.dateTime != null && map != null) map.put(id,new UDate(r.dateTime));
					if (!r.changed) {
						if (cacheFile != null && old != null) saveToCache(cacheFile,old);
						return;
					}
				}
       		}
       		catch (UTLFException ex) {}
       		catch (IOException ex) {}
       		if (r == null || r.utlf == null) {
				System.err.print("("+cacheFile+")");
	       			System.err.print("!");
       			return;
       		}
			System.err.print("+");
			// wait for a free register slot
 			for (;;) {
				int n = currentRegisters.get();
				if (n < NumberOfRegisterExecuters && currentRegisters.compareAndSet(n, n+1)) break;
        	    		try { Thread.sleep(10); } catch (InterruptedException e) {}
			}
       		// Up to four attempts; success records the date and updates the cache, and each failed
       		// attempt prints a failure line.
       		for (int re = 0; re < NumberOfRegisterRetries; re++) {
       			try {
    				if (repository.register(r.utlf,"S100001",true)) {
    					try {
    						if (map != null) map.put(id,new UDate(r.utlf.getDate()));
    						if (cacheFile != null) saveToCache(cacheFile,r.utlf);
    					}
    					catch (UTLFException ex) { System.err.println(ex); }
    					catch (IOException ex) { System.err.println(ex); }
    					break;
    				}
       			}
       			catch (UTLFException ex) { System.err.println(ex); }
       			catch (IOException ex) { System.err.println(ex); }
       			System.err.println("Failed to register: "+id.toString());
       		}
       		// Releases the slot whether or not any attempt succeeded.
       		currentRegisters.decrementAndGet();
        }

    }

	
	/**
	 * Saves the resolved document to the given file, printing "!" on failure.
	 */
	public static void retrieveToFile(UTLFResolver resolver, UTLFId id, File file){
		boolean status=false;
		try {
			final UTLF utlf=resolver.resolve(id);
			UTLFFactory.save(file,utlf);
			status=true;
		}
		catch (UTLFException ex) {
		}
		catch (IOException ex) {
		}
		if (!status) System.err.print("!");
	}

	/**
	 * Saves the resolved document under its cache path, creating directories; a null result also
	 * prints "!".
	 */
	public static void retrieveToCache(UTLFResolver resolver, UTLFId id){
		boolean status=false;
		try {
			final UTLF utlf=resolver.resolve(id);
			if (utlf!=null){
				File file = uri2CacheFile(utlf.getID());
				File pdir = file.getParentFile();
				if (pdir != null && !pdir.exists()) pdir.mkdirs();
				utlf.save(file);
				status=true;
			}
		}
		catch (UTLFException ex) {
		}
		catch (IOException ex) {
		}
		if (!status) System.err.print("!");
	}
}
