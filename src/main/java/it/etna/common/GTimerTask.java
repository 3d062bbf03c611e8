/*
 * Adapts a Groovy closure to a java.util.Timer task: each run calls the closure with no arguments.
 */
package it.etna.common;

import groovy.lang.Closure;

import java.util.TimerTask;

public class GTimerTask extends TimerTask {

	private Closure closure;
	
	public GTimerTask(Closure closure) {
		
		this.closure = closure;
		
	}
	
	@Override
	public void run() {
		
		this.closure.call();
		
	}

}
