/*
 * Caches UTLF objects keyed by file name in an access-ordered map and runs as a background thread
 * that moves them to and from disk. load blocks until the item is read, and save either queues a
 * write at once or leaves the item dirty for later, depending on setOnceAround. Each Item passes
 * through IState values, and setState keeps tobeLoadedItems and tobeSavedItems in step with them.
 * The run loop admits names queued by demand, hands ToBe* items to Synchronizer threads through
 * sync_item_queue, and evicts or writes back items as the map nears capacity. Loads only complete
 * while the thread's run loop is running, and terminate makes it flush dirty items and join the
 * workers.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;

/**
 * UTLF pool.
 */

public class UPool extends Thread {

	// -- Directory (optional root directory)
	
	private File   poolDir = null;
	/**
	 * Load counts read attempts by synchronizers, including failed reads; Save counts only writes
	 * that returned without exception.
	 */
	private AtomicLong pool_numberOfLoad = new AtomicLong();
	private AtomicLong pool_numberOfSave = new AtomicLong();
	/**
	 * On a load, a pooled name counts as a hit; a miss counts as demanded if demand queued the
	 * name first, otherwise as a fail.
	 */
	private AtomicLong pool_hitCount = new AtomicLong();
	private AtomicLong pool_demandedCount = new AtomicLong();
	private AtomicLong pool_failCount = new AtomicLong();
	
	/**
	 * Reads the map size and each counter separately without the pool lock, so the printed line is
	 * a snapshot, not an atomic view.
	 */
	public void printStatistics(PrintStream ps) {
		ps.print("Pool Statistics :");
		ps.print(" Size = " + pool.size());
		ps.print(", Load = " + pool_numberOfLoad.get());
		ps.print(" (Hit= " + pool_hitCount.get() + ", Demanded=" + pool_demandedCount.get() + ", Fail=" + pool_failCount.get() + ")");
		ps.print(", Save = " + pool_numberOfSave.get());
		ps.println();
		ps.flush();
	}
	
	public void resetStatistics() {
		pool_numberOfLoad.set(0);
		pool_hitCount.set(0);
		pool_demandedCount.set(0);
		pool_failCount.set(0);
		pool_numberOfSave.set(0);
	}
	
	public void setDirectory(File dir){
		poolDir = dir;
	}
	/**
	 * Without a directory the name is resolved against the process working directory.
	 */
	private File getAbsolutePath(String name){
		return poolDir != null ? new File(poolDir, name) : new File(name);
	}
	
	/**
	 * When true, put and save queue the item as ToBeSaved at once; when false, items stay IDLE and
	 * dirty until eviction, sync() or termination queues them.
	 */
	private boolean syncImmediately = false;

	/**
	 * Save (put) an object at once.
	 * @param b true:immediate false:lazy
	 */
	public void setOnceAround(boolean b){
		syncImmediately = b;
	}
	
	private boolean debug = false;
	
	private AtomicBoolean terminateFlag = new AtomicBoolean(false);
	/**
	 * Fair reentrant lock guarding compound changes to pool and demandFiles; movetoTail relies on
	 * reentrancy to succeed when its caller already holds it.
	 */
	private ReentrantLock poolLocker = new ReentrantLock(true);
	private void lockPool() {poolLocker.lock();}
	private boolean tryLockPool() {return poolLocker.tryLock();}
	private void unlockPool() {poolLocker.unlock();}

	/**
	 * ToBe* states mean the item waits in tobeLoadedItems or tobeSavedItems; Is* states mean a
	 * Synchronizer owns it, and setState refuses to leave them.
	 */
	private static enum IState {
		IDLE,
		ToBeLoaded,
		ToBeSaved,
		IsLoading,
		IsSaving,
	};
	
	/**
	 * Version stamps: every put and every completed load takes a new id, so a synchronizer that
	 * released the item lock can tell whether the item changed meanwhile.
	 */
	private AtomicLong idseq = new AtomicLong();
	
	/**
	 * UTLF-pool item
	 * NOTE: ONLY blocking-get is provided.
	 */
	private class Item implements Comparable<Item> {
		IState state;
		String fname;
		UTLF   utlf;
		long id = 0;
		/**
		 * True only while utlf matches the file on disk; syncIsNeeded tests this with utlf
		 * non-null.
		 */
		boolean synced;
		/**
		 * Interest counter: request() raises it, each completed get() lowers it, and the eviction
		 * pass lowers it as an aging step, so it can drop below zero; requested() treats only
		 * values above zero as interest.
		 */
		AtomicInteger requests = new AtomicInteger();
		ReentrantLock itemLocker = new ReentrantLock(true);

		Item(IState s, String fn, UTLF u) {
			state = s;
			fname = fn;
			utlf = u;
			id = idseq.getAndIncrement();
			synced = false;
		}
		void lock() {itemLocker.lock();}
		boolean tryLock() {return itemLocker.tryLock();}
		void unlock() {itemLocker.unlock();}
		/**
		 * Retries every 100 ms, or sooner when interrupted, until the state leaves ToBeLoaded and
		 * IsLoading, then returns utlf.duplicate(), or null if nothing was loaded or duplication
		 * threw.
		 */
		UTLF get() {
			for (;;) {
				lock();
				try {
					switch(state) {
					case IsLoading:
					case ToBeLoaded:
						break;
					default:
						UTLF u = null;
						if (utlf != null) {
							try {
								u = utlf.duplicate();
							} catch(UTLFException ex) {
								System.err.println(ex);
							}
						}
						requests.decrementAndGet();
						return u;
					}
				} finally {
					unlock();
				}
				// still loading: wake the pool thread and wait without holding the item lock
				try {
					if (debug) System.err.print("L");
					awake();
					Thread.sleep(100);
					if (debug) System.err.println("Get: pool.size(): " + pool.size() + ", L: " + tobeLoadedItems.size() + ", S: " + tobeSavedItems.size());
				} catch(InterruptedException e) {
				}
			}
		}
		/**
		 * Replaces the value, takes a new id and marks it unsynced, then picks the next state; Is*
		 * states are assigned directly because setState refuses to leave them.
		 */
		void put(UTLF u) {
			boolean doAwake = false;
			lock();
			try {
				utlf = u;
				id = idseq.getAndIncrement();
				synced = false;
				switch(state) {
				case ToBeSaved:
					if (syncImmediately) {
						// NO NEED to change the state
					} else {
						setState(IState.IDLE);
					}
					break;
				// A load in flight will see the changed id and discard its read; doSync keeps
				// looping while the state is syncing, so IsSaving here makes it write the new
				// value next.
				case IsLoading:
					state = syncImmediately ? IState.IsSaving : IState.IDLE;
					break;
				// The running save wrote the old value; the changed id keeps synced false, and
				// doSync loops to write again.
				case IsSaving:
					break;
				// Covers IDLE and ToBeLoaded; leaving ToBeLoaded through setState also drops the
				// item from tobeLoadedItems.
				default:
					if (syncImmediately) {
						doAwake = setState(IState.ToBeSaved);
					} else {
						setState(IState.IDLE);
					}
					break;
				}
			} finally {
				unlock();
				// Woken after unlocking so the pool thread can lock the item straight away.
				if (doAwake) awake();
			}
		}
		void request() {
			requests.incrementAndGet();
		}
		boolean requested() {
			return requests.get() > 0 ? true : false;
		}
		/**
		 * In lazy mode a dirty item that is wanted again is pulled back to IDLE, out of the save
		 * queue; tryLock keeps this non-blocking, and true is returned only if the state changed.
		 */
		boolean checkSync() {
			if (!tryLock()) return false; // lock-failure is a normal situation
			try {
				if (syncIsNeeded() && requested() && syncImmediately == false && setState(IState.IDLE)) return true;
			} finally {
				unlock();
			}
			return false;
		}
		/**
		 * Dispatches one item to a synchronizer: ToBeLoaded with no value goes to IsLoading, and
		 * ToBeSaved with dirty data goes to IsSaving; force waits for the item lock instead of
		 * giving up.
		 */
		boolean startSynchronizer(boolean force) {
			if (force) {
				lock();
			} else {
				if (!tryLock()) return false; // lock-failure is a normal situation
			}
			try {
				// During termination, items without dirty data are dropped to IDLE and never
				// dispatched.
				if (terminateFlag.get() && !syncIsNeeded()) {
					setState(IState.IDLE);
					return false;
				}
				if (state == IState.ToBeLoaded) { // Blocking get() uses IsLoading 
					if (utlf == null) {
						prepareSynchronizer();
						loadingItems.add(this);
						// The state becomes IsLoading before the item is queued, so a synchronizer
						// taking it sees isSyncing() true.
						setState(IState.IsLoading);
						addSyncItem(this);
						return true;
					} else {
						setState(IState.IDLE);
					}
				} else if (state == IState.ToBeSaved) {
					if (syncIsNeeded()) {
						prepareSynchronizer();
						savingItems.add(this);
						setState(IState.IsSaving);
						addSyncItem(this);
						return true;
					} else {
						setState(IState.IDLE);
					}
				} else {
					// IDLE or in-flight items left over in either list are pruned here.
					tobeLoadedItems.remove(this);
					tobeSavedItems.remove(this);
				}
			} finally {
				unlock();
			}
			return false;
		}
		boolean isSyncing() {
			return state == IState.IsLoading || state == IState.IsSaving;
		}
		boolean syncIsNeeded() {
			return utlf != null && !synced;
		}
		/**
		 * Moves the item between lists as its state changes; returns true only when the state
		 * actually became nst, false if it already was nst or the item is in flight.
		 */
		boolean setState(IState nst) {
			lock();
			try {
				if (state == nst) return false;
				if (isSyncing()) return false;
				switch(state) {
				case ToBeLoaded: tobeLoadedItems.remove(this); break;
				case ToBeSaved:  tobeSavedItems.remove(this);  break;
				}
				state = nst;
				switch(state) {
				case ToBeLoaded: tobeLoadedItems.add(this); break;
				case ToBeSaved:  tobeSavedItems.add(this);  break;
				}
			} finally {
				unlock();
			}
			return state == nst ? true : false;
		}
		/**
		 * Ordering by file name is what Arrays.sort uses to write queued saves in path order.
		 */
		@Override
		public int compareTo(Item it) {
			return fname.compareTo(it.fname);
		}
	}
	
	/**
	 * Worker that takes items from sync_item_queue until told to terminate and the queue is empty;
	 * the 1 s poll timeout lets it notice the flag.
	 */
	class Synchronizer extends Thread {
		boolean terminate = false;
		@Override
		public void run() {
			try {
				while(!terminate || !sync_item_queue.isEmpty()) {
					Item item0 = null;
					try {
						item0 = sync_item_queue.poll(1000, TimeUnit.MILLISECONDS);
					} catch(InterruptedException e) {
					}
					if (item0 == null) continue;
					doSync(item0);
					// Interrupting listeners and the pool thread cuts their 100 ms sleeps short,
					// so a blocked get() rechecks its item promptly.
					for (Thread listener : poolListeners.toArray(new Thread[0])) listener.interrupt();
					awake();
				}
			} catch(Exception ex) {
				System.err.println(ex);
			} finally {
				// Leaving the set lets prepareSynchronizer count this thread as gone and start
				// replacements.
				synchronizers.remove(this);
			}
		}
		/**
		 * Loops until the item is no longer in flight; the item lock is released during file I/O,
		 * and results are kept only if the id is unchanged when it is re-locked.
		 */
		private void doSync(Item item0) {
			for (;;) {
				Item item = item0;
	    		item.lock();
	    		if (!item.isSyncing()) {
	    			item.unlock();
	    			loadingItems.remove(item);
	    			savingItems.remove(item);
	    			return;
	    		}
		    	long id = item.id;
				// Once terminating, a pending load is turned into the save path, which writes only
				// if dirty, so no new reads start.
				if (terminateFlag.get()) {
					item.state = IState.IsSaving;
				}
		    	switch(item.state) {
		    	case IsLoading:
					if (!terminateFlag.get()) {
						UTLF u = null;
			    		item.unlock();
						try {
							u = new UTLF(getAbsolutePath(item.fname));
						} catch(UTLFException ex) {
							System.err.println(ex);
						} catch(IOException ex) {
						}
						pool_numberOfLoad.incrementAndGet();
			    		item.lock();
	    				if (item.id == id) {
	    					item.utlf = u;
	    					item.id = idseq.getAndIncrement();
	    					// A failed read leaves utlf null and synced false, so get() returns
	    					// null for this name.
	    					item.synced = (item.utlf != null) ? true : false;
	    					item.state = IState.IDLE;
	    				}
					} else {
						item.state = IState.IDLE;
					}
		    		break;
		    	case IsSaving:
		    		if (item.syncIsNeeded()) {
		    			UTLF src = item.utlf;
		    			boolean saved = false;
			    		item.unlock();
						try {
							File file = getAbsolutePath(item.fname);
							// Parent directories are created only for names containing "/".
							if (item.fname.indexOf("/") >= 0) {
								File dir = file.getParentFile();
								if (dir != null && !dir.exists()) {
									dir.mkdirs();
								}
							}
							UTLFFactory.save(file, src);
							pool_numberOfSave.incrementAndGet();
							saved = true;
						} catch(UTLFException | IOException ex) {
							System.err.println(ex);
						}
			    		item.lock();
	    				if (item.id == id) {
	    					// A failed write leaves the item dirty, so a later eviction or
	    					// epilogue pass queues it again.
	    					item.synced = saved;
	    					item.state = IState.IDLE;
	    				}
		    		} else {
		    			item.state = IState.IDLE;
		    		}
		    		break;
		    	}
		    	item.unlock();
			}
		}
	}

	/**
	 * Access order is kept by movetoTail, so iterating values() starts at the least recently used
	 * item, which eviction visits first.
	 */
	private Map<String,Item> pool = Collections.synchronizedMap(new LinkedHashMap<String,Item>());
	/**
	 * load inserts at the front and demanded names at the back, so executeSynchronizer starts
	 * foreground loads before prefetches.
	 */
	private Vector<Item> tobeLoadedItems = new Vector<Item>(); // thread-safe
	private Set<Item> tobeSavedItems = Collections.synchronizedSet(new LinkedHashSet<Item>()); // to be sorted by its fname to sequentialize the writings to enhance the lazy-saving performance.
	/**
	 * Names announced by demand that have no item yet; load also uses them to classify misses.
	 */
	private Vector<String> demandFiles = new Vector<String>();
	/**
	 * Items now owned by a synchronizer; their sizes throttle dispatch and thread creation.
	 */
	private Set<Item> loadingItems = Collections.synchronizedSet(new HashSet<Item>());
	private Set<Item> savingItems = Collections.synchronizedSet(new HashSet<Item>());

	/**
	 * If another thread holds the pool lock, the reorder is skipped rather than waited for.
	 */
	private void movetoTail(Item item) {
		if (!tryLockPool()) return;
		try {
			Item it = pool.remove(item.fname);
			if (it != null && it != item) {
				System.err.println("movetoTail: SOMETHING went WRONG!!!!!");
				pool.put(item.fname, item);
			} else {
				pool.put(item.fname, item); // NOTE: Linked-Map : remove->put = moveToTail
			}
		} finally {
			unlockPool();
		}
	}
	/**
	 * Non-blocking prefetch hint: a pooled item is refreshed and counted as requested; otherwise
	 * the name waits for the run loop to create a ToBeLoaded item.
	 */
	void demand(File file){
		String fn = file.toString();
		lockPool();
		try {
			Item item = pool.get(fn);
			if (item != null) {
				movetoTail(item);
				item.request();
				item.checkSync();
			} else {
				demandFiles.add(fn);
			}
		} finally {
			unlockPool();
		}
		awake();
	}

	private int capacity = 256;
	public int capacity(){
		return capacity;
	}
	
	/**
	 * Caps synchronizer threads; dispatch also stops at three quarters of it, e.g. 48 loads in
	 * flight for 64.
	 */
	private int maxSynchronizers = 64;
	public void setWatermark(int wm) {
		maxSynchronizers = wm;
	}
	
	/**
	 * Unbounded, so put only waits on interruption; addSyncItem retries so an item is never
	 * dropped.
	 */
	BlockingQueue<Item> sync_item_queue = new LinkedBlockingQueue<Item>();
	
	void addSyncItem(Item it) {
		for (;;) {
			try {
				sync_item_queue.put(it);
				break;
			} catch(InterruptedException ex) {
			}
		}
	}
	
	private Set<Thread> poolListeners = Collections.synchronizedSet(new HashSet<Thread>());

	UPool(int cap,int th) {
		capacity = cap;
		setWatermark(th);
		// The creating thread is woken after each item a synchronizer finishes.
		poolListeners.add(Thread.currentThread()); // the creating thread is interrupted after each synchronization
	}
	
	/**
	 * The pool lock is released before the blocking get() so the run loop and other callers can
	 * proceed during the read.
	 */
	UTLF load(File file) throws UTLFException, IOException {
		String fn = file.toString();
		Item item;
		lockPool();
		try {
			getAbsolutePath(fn);
			item = pool.get(fn);
			if (item == null) {
				if (debug) System.err.print("C");
				item = new Item(IState.ToBeLoaded, fn, null);
				pool.put(fn, item);
				tobeLoadedItems.add(0, item); // <-- LIFO (for foreground)
				if (demandFiles.contains(fn)) {
					pool_demandedCount.getAndIncrement();
				} else {
					pool_failCount.getAndIncrement();
				}
			} else {
				movetoTail(item);
				pool_hitCount.getAndIncrement();
			}
		} finally {
			unlockPool();
		}
		// A demanded name is consumed here and counted as one request.
		if (demandFiles.remove(fn)) {
			item.request(); // just remove and demand it
			item.checkSync();
		}
		return item.get(); // thread-is-blocked here until the item is loaded
	}
	
	/**
	 * New items are constructed directly in their state, so in immediate mode the save-list entry
	 * is added by hand rather than through setState.
	 */
	void save(File file, UTLF u) {
		if (u == null) {
			System.err.println("UPool: ERROR : null UTLF will be saved!");
			return;
		}
		String fn = file.toString();
		getAbsolutePath(fn);
		lockPool();
		Item item = pool.get(fn);
		if (item == null) {
			if (syncImmediately) {
				item = new Item(IState.ToBeSaved, fn, u);
				pool.put(fn, item);
				tobeSavedItems.add(item);
			} else {
				item = new Item(IState.IDLE, fn, u);
				pool.put(fn, item);
			}
			unlockPool();
		} else {
			movetoTail(item);
			// The pool lock is released before put() takes the item lock.
			unlockPool();
			item.put(u);
		}
		
		awake();
		// wait until the pool has shrunk
		while (pool.size() > capacity * 5 / 4) yield();
	}
	
	/**
	 * A pooled item that is not loading answers from memory, so a failed read reports false;
	 * otherwise the file on disk is checked.
	 */
	boolean exists(File file) {
		lockPool();
		try {
			String fn = file.toString();
			Item item = pool.get(fn);
			if (item != null) {
				item.lock();
				try {
					if (item.state != IState.ToBeLoaded && item.state != IState.IsLoading) return item.utlf != null ? true : false;
				} finally {
					item.unlock();
				}
			}
			File afile = getAbsolutePath(fn);
			return afile.exists();
		} finally {
			unlockPool();
		}
	}

	private Set<Synchronizer> synchronizers = Collections.synchronizedSet(new HashSet<Synchronizer>());
	/**
	 * Starts a thread while under the cap and while in-flight work times 1.5 reaches the thread
	 * count, e.g. 4 threads with 3 items in flight gives 4.5 >= 4, so a fifth starts; with no
	 * threads the first always starts.
	 */
	private void prepareSynchronizer() {
		if (synchronizers.size() < maxSynchronizers && (loadingItems.size() + savingItems.size()) * 1.5 >= synchronizers.size()) {
			Synchronizer syncer = new Synchronizer();
			synchronizers.add(syncer);
			syncer.start();
		}
	}
	
	/**
	 * With wait set, joins the pool thread, ignoring interrupts, until its run loop has flushed
	 * and stopped all workers.
	 */
	public void terminate(boolean wait) {
		terminateFlag.set(true);
		awake();
		if (!wait) return; // background-termination
		poolListeners.remove(Thread.currentThread()); // no more needed to interrupt
		while (this.isAlive()) {
			try {
				join();
			} catch(InterruptedException e) {
			}
		}
	}
	
	/**
	 * Interrupts the pool thread to cut its 100 ms sleep short.
	 */
	private void awake() {
		interrupt();
	}
	
	/**
	 * Queues every dirty item that is neither in flight nor queued; without force, requested items
	 * are skipped, and items whose lock is busy are passed over.
	 */
	public void sync(boolean force) {
		for (Item item : pool.values().toArray(new Item[0])) {
			if (!item.isSyncing() && !tobeSavedItems.contains(item) && (force || !item.requested())) {
				if (item != null && item.tryLock()) {
					try {
						if (item.syncIsNeeded()) item.setState(IState.ToBeSaved);
					} finally {
						item.unlock();
					}
				}
			}
		}
		awake();
	}

	/**
	 * Dispatches at most one item per call, trying the list in order; force ignores the in-flight
	 * cap.
	 */
	private boolean executeSynchronizer(Collection<Item> tobeList, boolean force) {
		if ((force || loadingItems.size() + savingItems.size() < maxSynchronizers) && !tobeList.isEmpty()) {
			for (Item it : tobeList.toArray(new Item[0])) {
				if (it.startSynchronizer(force)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Termination pass: clean idle items leave the map, dirty ones are queued and leave it, then
	 * every queued save is forced, sorted by name when more than maxSynchronizers wait.
	 */
	private boolean epilogue() {
		boolean changed = false;
		for (Item item : pool.values().toArray(new Item[0])) {
			if (!item.isSyncing()) {
				if (!tobeSavedItems.contains(item)) {
					lockPool();
					try {
						if (item != null && item.tryLock()) {
							try {
								if (item.syncIsNeeded()) {
									if (item.setState(IState.ToBeSaved)) {
										pool.remove(item.fname);
										changed = true;
									}
								} else {
									pool.remove(item.fname);
								}
							} finally {
								item.unlock();
							}
						}
					} finally {
						unlockPool();
					}
				}
			}
		}
		int size = tobeSavedItems.size();
		if (size > 0) {
			Item[] items = tobeSavedItems.toArray(new Item[size]);
			if (items != null) {
				if (size > maxSynchronizers) {
					Arrays.sort(items); // sorting to enhance the lazy-saving performance
				}
				tobeSavedItems.clear();
				for (Item it : items) {
					it.startSynchronizer(true);
				}
			}
		}
		return changed;
	} 

	/**
	 * Runs until terminating with the map, save queue and in-flight saves all empty; the inner
	 * for(;;) is a block left by break, and continue restarts it to admit another demand without
	 * sleeping.
	 */
	@Override
	public void run() {
		boolean ending = false;
		while(!terminateFlag.get() || !pool.isEmpty() || !tobeSavedItems.isEmpty() || !savingItems.isEmpty()) {
			boolean changed = false;
			boolean terminate = terminateFlag.get();
			if (terminate) {
				demandFiles.clear();
				// Pending loads and demands are discarded once termination starts.
				tobeLoadedItems.clear(); // CAUTION: clear() here might be problematic.
			}
			
			for (;;) {
			
			// Demands are admitted only below seven eighths of capacity, e.g. under 224 of 256.
			if (pool.size() < capacity * 7 / 8) {
				if (!demandFiles.isEmpty()) {
					Item item = null;
					lockPool();
					try {
						String fn = null;
						try { fn = demandFiles.remove(0); } catch(ArrayIndexOutOfBoundsException e) {}
						if (fn != null) {
							item = pool.get(fn);
							if (item == null) {
								item = new Item(IState.ToBeLoaded, fn, null);
								pool.put(fn, item);
								tobeLoadedItems.add(item);
								changed = true;
							}
							movetoTail(item);
						}
					} finally {
						unlockPool();
					}
					if (item != null) {
						item.request();
						item.checkSync();
						if (!changed) continue;
					}
				}
			}
			if (loadingItems.size() < maxSynchronizers * 3 / 4) {
				if (executeSynchronizer(tobeLoadedItems, false)) {
					changed = true;
				}
			}
			if (terminate || savingItems.size() < maxSynchronizers * 3 / 4) {
				if (executeSynchronizer(tobeSavedItems, terminate)) {
					changed = true;
				}
			}
			// The epilogue runs once as termination starts, then again whenever the save queue is
			// empty but items remain.
			if (terminate && !ending) {
				if (epilogue()) changed = true;
				ending = true;
			}
			
			if (changed) break;
			
			if (terminate) {
				if (tobeSavedItems.isEmpty() && !pool.isEmpty()) {
					if (epilogue()) changed = true;
				}
				if (!changed) {
					try {sleep(100);} catch(InterruptedException e){}
				}
				break;
			} else if (pool.size() >= capacity || (!demandFiles.isEmpty() && pool.size() >= capacity * 7 / 8)) {
				for (Item item : pool.values().toArray(new Item[0])) {
					if (!item.isSyncing() && !tobeSavedItems.contains(item)) {
						lockPool();
						try {
							if (item != null && item.tryLock()) {
								try {
									if (item.syncIsNeeded()) {
										if (item.setState(IState.ToBeSaved)) {
											changed = true;
										}
									} else {
										if (!item.requested() && item.state == IState.IDLE) {
											pool.remove(item.fname);
											changed = true;
										}
									}
								} finally {
									item.unlock();
								}
							}
						} finally {
							unlockPool();
						}
						if (!syncImmediately && (pool.size() < capacity * 3 / 4 || pool.size() + demandFiles.size() < capacity * 7 / 8)) {
							break;
						}
					}
				}
				// Second pass when nothing changed: each clean item loses one request, requested
				// ones move to the tail, and unrequested IDLE ones are removed.
				if (!changed) {
					for (Item item : pool.values().toArray(new Item[0])) {
						if (!item.isSyncing()) {
							lockPool();
							try {
								if (item != null && item.tryLock()) {
									try {
										if (!item.syncIsNeeded()) {
											if (item.requests.getAndDecrement() > 0) {
												movetoTail(item);
											} else {
												if (item.state == IState.IDLE) {
													pool.remove(item.fname);
													changed = true;
												}
											}
										}
									} finally {
										item.unlock();
									}
								}
							} finally {
								unlockPool();
							}
							if (pool.size() < capacity * 3 / 4 || pool.size() + demandFiles.size() < capacity * 7 / 8) {
								break;
							}
						}
					}
				}
			} else if (pool.size() >= capacity / 2 && loadingItems.size() + savingItems.size() < maxSynchronizers && tobeSavedItems.size() <= maxSynchronizers * 2) {
				int count = 0;
				for (Item item : pool.values().toArray(new Item[0])) {
					if (!item.isSyncing() && !tobeSavedItems.contains(item) && !item.requested()) {
						if (item != null && item.tryLock()) {
							try {
								if (item.syncIsNeeded() && item.setState(IState.ToBeSaved)) {
									changed = true;
									count++;
								}
							} finally {
								item.unlock();
							}
						}
					}
				}
				// With many queued, e.g. over 512 for 64, items are re-added in name order so the
				// set iterates in path order.
				if (tobeSavedItems.size() > maxSynchronizers && count > maxSynchronizers) {
					Item[] items = tobeSavedItems.toArray(new Item[0]);
					if (items != null && items.length > maxSynchronizers * 8) {
						Arrays.sort(items); // rearranging to enhance the lazy-saving performance
						for (Item it : items) {
							if (it != null && tobeSavedItems.remove(it)) {
								tobeSavedItems.add(it);
							}
						}
					}
				}
			}
			if (!changed && !terminate) {
				try {
					sleep(100);
					if (!pool.isEmpty()) if (debug) System.err.println("Thread: pool.size(): " + pool.size() + ", L: " + tobeLoadedItems.size() + ", S: " + tobeSavedItems.size());
				} catch(InterruptedException e) {
				}
			}
			break;
			
			}
			
		}
		
		// Workers are told to finish their queue and stop, then each is joined.
		for (Synchronizer syncer : synchronizers.toArray(new Synchronizer[0])) {
			syncer.terminate = true;
			syncer.interrupt();
		}
		for (Synchronizer syncer : synchronizers.toArray(new Synchronizer[0])) {
			while(syncer.isAlive()) {
				try {
					syncer.join();
				} catch(InterruptedException e) {
				}
			}
		}
	}
	
}
