/*
 * Thread helpers built on Groovy closures: a sleep that logs interruption instead of throwing,
 * starting a runnable or closure on a new thread, and running a closure while holding a given
 * lock.
 */
package it.etna.common;

import groovy.lang.Closure;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadUtil {

	private static Logger logger;
	
	static {
		
        logger = Logger.getLogger(ThreadUtil.class.getName());
		
	}
	
	public static void sleep(final long millis) {
		
		try {

			Thread.sleep(millis);
			
		}
		catch (InterruptedException e) {

			// The interruption is logged and not rethrown, and the sleep returns early.
			logger.log(Level.WARNING, "Eccezione mentre faccio un Thread.sleep()", e);
			
		}
		
	}
	
	public static Thread fork(final Runnable runnable) {

		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
		
	}
	
	public static Thread fork(final Closure closure) {

		// The closure runs through a GRunnable on a newly started thread, which is returned.
		return fork(new GRunnable(closure));
		
	}
	
	public static void atomic(ReentrantLock mutex, Closure c) {
		
		// The lock is taken before the try, so the finally block unlocks only a lock this thread
		// holds.
		mutex.lock();
		try {
			
			c.call();
			
		}
		catch (RuntimeException e) {
			
			throw e;
			
		}
		finally {
			
			// Unlocking in finally releases the lock even when the closure throws.
			mutex.unlock();
			
		}
		
	}

}
