/*
 * Adapts a Groovy Closure to Runnable, calling it with no arguments on each run.
 */
package it.etna.common;

import groovy.lang.Closure;

public class GRunnable implements Runnable {

	private Closure closure;

	public GRunnable(Closure closure) {
		super();
		this.closure = closure;
	}

	@Override
	public void run() {
		closure.call();
	}

}
