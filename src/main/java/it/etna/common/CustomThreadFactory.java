/*
 * ThreadFactory that puts every thread it creates into one ThreadGroup owned by the factory and
 * gives each thread a numbered name, the configured daemon flag and the configured priority. The
 * group and its maximum priority are fixed in the constructor. Name, daemon flag and priority are
 * read again on each newThread call, so the setters affect only threads created later.
 */
package it.etna.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class CustomThreadFactory implements ThreadFactory {

	private static final String DEFAULT_GROUPNAME = "threadgroup";

	private static final String DEFAULT_THREADNAME = "thread";

	private static final int DEFAULT_PRIORITY = Thread.NORM_PRIORITY;

	private static final boolean DEFAULT_ISDAEMON = false;

	private ThreadGroup group = null;

	private String groupName = DEFAULT_GROUPNAME;

	private String threadName = DEFAULT_THREADNAME;

	private boolean daemon = DEFAULT_ISDAEMON;

	private int priority = DEFAULT_PRIORITY;

	/**
	 * Atomic, so concurrent newThread calls get distinct numbers: the first thread is thread#1,
	 * the next thread#2.
	 */
	private AtomicLong id = new AtomicLong(1);

	public CustomThreadFactory() {
		this(DEFAULT_GROUPNAME, DEFAULT_THREADNAME, DEFAULT_ISDAEMON, DEFAULT_PRIORITY);
	}

	public CustomThreadFactory(String groupName, String threadName, boolean daemon,
			int priority) {
		super();
		this.groupName = groupName;
		this.threadName = threadName;
		this.daemon = daemon;
		this.priority = priority;
		group = new ThreadGroup(groupName);
		// A daemon group is destroyed when its last thread ends, so only the threads get the flag.
		group.setDaemon(false);
		// Priorities of threads in the group are capped at this value, so raising priority later
		// through setPriority still yields the constructor's priority: constructed with 5 and then
		// set to 8, threads get 5.
		group.setMaxPriority(priority);
	}

	@Override
	public Thread newThread(Runnable r) {

		long nextId = id.getAndIncrement();

		Thread t = new Thread(group, r);
		t.setName(threadName + "#" + nextId);
		t.setDaemon(daemon);
		t.setPriority(priority);
		return t;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public String getGroupName() {
		return groupName;
	}

	/**
	 * Only updates the stored name; the group built in the constructor keeps its original name.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
}
