/*
 * CliApplication subclass whose startup override ignores its arguments and does nothing.
 */
package it.etna.common;

public class SpringCliApplication extends CliApplication {

	@Override
	public void startup(String... args) {

	}

}
