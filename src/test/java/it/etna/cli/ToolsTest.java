/*
 * Runs the jms and jmx command-line tools as separate JVMs against the shared message broker, and
 * checks their exit status and printed output. Each tool call starts GSApplication with -Dmain
 * naming the tool class. Child.run returns "exit N" on the first line followed by the output,
 * which is what the assertions inspect. The queue test depends on the order of its calls: send,
 * view, view while dequeuing with -d, then view again.
 */
package it.etna.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.etna.common.Child;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {

	/**
	 * Child.broker starts the broker at most once per JVM, so test classes that also call it share
	 * one broker.
	 */
	@BeforeClass
	public static void broker() throws Exception {

		Child.broker();

	}

	/**
	 * Places the -D option before the main class so the JVM reads it as a system property, and
	 * everything after becomes program arguments; for example tool("jms", "-d") gives
	 * [-Dmain=it.etna.cli.jms, it.etna.common.GSApplication, -d].
	 */
	static String[] tool(String name, String... args) {

		List<String> command = new ArrayList<String>(Arrays.asList("-Dmain=it.etna.cli." + name, "it.etna.common.GSApplication"));
		command.addAll(Arrays.asList(args));
		return command.toArray(new String[0]);

	}

	public static String jms(String... args) throws Exception {

		return Child.run(tool("jms", args));

	}

	@Test
	public void mapSentToQueueIsViewedThenDequeued() throws Exception {

		String out = jms("-t", "queue", "-n", "test.coda", "-s", "[phone:'+39333', message:'ciao']");
		assertTrue(out, out.startsWith("exit 0") && out.contains("phone=+39333") && out.contains("message=ciao"));
		// A plain view leaves the message on the queue, so the -d call below still finds it.
		out = jms("-t", "queue", "-n", "test.coda");
		assertTrue(out, out.startsWith("exit 0") && out.contains("phone=+39333"));
		out = jms("-t", "queue", "-n", "test.coda", "-d");
		assertTrue(out, out.startsWith("exit 0") && out.contains("message=ciao"));
		// After the -d call the message has been taken off, so a plain view no longer shows it.
		out = jms("-t", "queue", "-n", "test.coda");
		assertFalse(out, out.contains("phone=+39333"));

	}

	@Test
	public void topicViewerPrintsWhatArrives() throws Exception {

		// Child.java returns without waiting for the process, so the viewer keeps collecting
		// output until stop.
		Child viewer = Child.java(tool("jms", "-t", "topic", "-n", "test.topic"));
		try {
			// The viewer gets only what is sent after it has subscribed.
			for (int i = 0; i < 30 && !viewer.output().contains("notizia"); i++)
				jms("-n", "test.topic", "-s", "'notizia'");
			assertTrue(viewer.output(), viewer.await("notizia", 5));
		}
		finally {
			viewer.stop();
		}

	}

	@Test
	public void jmsErrorsEndWithStatus1() throws Exception {

		String out = jms("-t", "topic", "-n", "test.topic", "-d");
		assertTrue(out, out.startsWith("exit 1") && out.contains("L'opzione -d puo' essere utilizzata unicamente con le destinazioni di tipo 'queue'"));
		out = jms("-t", "queue");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Devi indicare la destinazione"));
		out = jms("-t", "queue", "-n", "test.coda", "-s", "null");
		assertTrue(out, out.startsWith("exit 1") && out.contains("Lo script non ha restituito nessun valore"));

	}

	@Test
	public void jmxReadsAttributeAndInvokesOperation() throws Exception {

		// A second JVM with remote JMX open on port 18999, without authentication or SSL; the jmx
		// tool reaches it through that port.
		Child jvm = Child.java("-Dcom.sun.management.jmxremote.port=18999", "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false", "-Dmain=it.etna.cli.jms", "it.etna.common.GSApplication", "-n", "test.jmx");
		try {
			String out = null;
			// Retries, up to 30 full JVM runs, until the JMX port of the other JVM accepts the
			// connection.
			for (int i = 0; i < 30 && (out == null || !out.startsWith("exit 0")); i++)
				out = Child.run(tool("jmx", "-p", "18999", "-n", "java.lang:type=Runtime", "-a", "VmVendor"));
			assertTrue(out, out.startsWith("exit 0") && out.contains(System.getProperty("java.vm.vendor")));
			out = Child.run(tool("jmx", "-p", "18999", "-n", "java.lang:type=Memory", "-o", "gc"));
			// The gc operation returns void, so the tool prints null right after the status line.
			assertTrue(out, out.startsWith("exit 0\nnull"));
			out = Child.run(tool("jmx", "-p", "18999", "-n", "java.lang:type=Memory"));
			assertTrue(out, out.startsWith("exit 1") && out.contains("Specificare il nome dell'attributo oppure dell'operazione"));
		}
		finally {
			jvm.stop();
		}

	}

}
