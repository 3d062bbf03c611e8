/*
 * Starts GSApplication in child JVMs and checks its launch options through their output: -Dmain
 * naming a class or a bean, -Dspring for a context file, -Dprops for configuration and -Dlog4j for
 * logging. The nested App logs and prints its arguments and configuration, closes the context when
 * there is one, and prints every context event it receives. Its output therefore shows both the
 * refresh and the close.
 */
package it.etna.common;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

public class GSApplicationTest {

	public static class App extends GSApplication {

		@Override
		public void startup(String... args) {

			Logger.getLogger(App.class).info("startup " + Arrays.toString(args));
			System.out.println("config " + (getConfig() == null ? null : getConfig().getString("name")));
			// Closing the context here is what delivers the ContextClosedEvent to
			// onApplicationEvent, as the second test expects.
			if (getContext() != null)
				((ConfigurableApplicationContext) getContext()).close();

		}

		@Override
		public void onApplicationEvent(ApplicationEvent event) {

			System.out.println("event " + event.getClass().getSimpleName());

		}

	}

	private static final String MAIN = "-Dmain=it.etna.common.GSApplicationTest$App";

	@Test
	public void mainRunsStartupWithArguments() throws Exception {

		String out = Child.run(MAIN, "it.etna.common.GSApplication", "a", "b");
		// With no -Dprops, getConfig is null, so App prints config null.
		assertTrue(out, out.startsWith("exit 0") && out.contains("INFO it.etna.common.GSApplicationTest$App  - startup [a, b]") && out.contains("config null"));

	}

	@Test
	public void springBeanReceivesContextEvents() throws Exception {

		String out = Child.run("-Dspring=src/test/resources/context.xml", "it.etna.common.GSApplication");
		// Without -Dmain the launcher falls back to the bean named main and logs that it did so.
		assertTrue(out, out.startsWith("exit 0") && out.contains("Using default main bean 'main'"));
		assertTrue(out, out.contains("event ContextRefreshedEvent") && out.contains("event ContextClosedEvent"));
		out = Child.run("-Dspring=src/test/resources/context.xml", "-Dmain=app", "it.etna.common.GSApplication", "c");
		assertTrue(out, out.startsWith("exit 0") && !out.contains("Using default main bean") && out.contains("startup [c]"));
		out = Child.run("-Dspring=src/test/resources/context.xml", "-Dmain=cli", "it.etna.common.GSApplication");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Il bean cli non e' un'applicazione valida"));

	}

	@Test
	public void propsAndLog4jConfigureTheApplication() throws Exception {

		String out = Child.run(MAIN, "-Dprops=src/test/resources/app.properties", "-Dlog4j=src/test/resources/log4j-test.properties",
				"-Dlog4j.delay=1000", "it.etna.common.GSApplication");
		assertTrue(out, out.startsWith("exit 0") && out.contains("LOG4J startup []") && out.contains("config etna"));
		// A delay that is not a number makes the Log4J setup fail, so the run ends with status 1.
		out = Child.run(MAIN, "-Dlog4j.delay=presto", "it.etna.common.GSApplication");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Can't configure Log4J"));

	}

}
