/*
 * Checks how CliApplication picks what to run from its first argument: a class name, a name ending
 * in .groovy, or one ending in .spring that names a bean of the -Dspring context. The remaining
 * arguments are passed on. The nested App and SpringApp print the lines the assertions look for.
 */
package it.etna.common;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CliApplicationTest {

	public static class App extends CliApplication {

		@Override
		public void startup(String... args) {

			super.startup(args);
			System.out.println("cli " + Arrays.toString(args) + " " + getConfig().getString("name"));

		}

	}

	public static class SpringApp extends SpringCliApplication {

		@Override
		public void startup(String... args) {

			System.out.println("spring " + getContext().containsBean("cli"));

		}

	}

	@Test
	public void noArgumentPrintsUsage() throws Exception {

		String out = Child.run("it.etna.common.CliApplication");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Usage: CliApplication <className> [params]"));

	}

	@Test
	public void classNameRunsWithConf() throws Exception {

		// -Dconf names the properties file whose name key supplies the etna printed by App.
		String out = Child.run("-Dconf=src/test/resources/app.properties", "it.etna.common.CliApplication", "it.etna.common.CliApplicationTest$App", "x");
		assertTrue(out, out.startsWith("exit 0") && out.contains("cli [x] etna"));

	}

	@Test
	public void groovyNameLoadsScriptClass() throws Exception {

		String out = Child.run("it.etna.common.CliApplication", "HelloCli.groovy", "y");
		assertTrue(out, out.startsWith("exit 0") && out.contains("groovy [y]"));

	}

	@Test
	public void springNameLoadsBean() throws Exception {

		String out = Child.run("-Dspring=src/test/resources/context.xml", "it.etna.common.CliApplication", "cli.spring");
		assertTrue(out, out.startsWith("exit 0") && out.contains("spring true"));
		// main.spring names a bean that the launcher refuses, so the run ends with status 1.
		out = Child.run("-Dspring=src/test/resources/context.xml", "it.etna.common.CliApplication", "main.spring");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Il bean main non"));

	}

}
