package it.etna.common;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A program started as a child process, the way a user starts it from the README, with its output
 * collected as it comes.
 */
public class Child {

	public static final String CLASSPATH = "target/classes:target/test-classes:target/lib/*";

	private static boolean broker = false;

	private final Process process;
	private final StringBuffer output = new StringBuffer();
	private final Thread reader;

	public Child(String... command) throws IOException {

		this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
		this.reader = ThreadUtil.fork(() -> {
			try (InputStream in = this.process.getInputStream()) {
				int c;
				while ((c = in.read()) != -1)
					this.output.append((char) c);
			}
			catch (IOException e) {
				this.output.append(e);
			}
		});

	}

	/**
	 * java -cp CLASSPATH followed by the options, the main class and its arguments.
	 */
	public static Child java(String... args) throws IOException {

		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", CLASSPATH));
		command.addAll(Arrays.asList(args));
		return new Child(command.toArray(new String[0]));

	}

	/**
	 * A launcher run to its end: its exit status, then its output.
	 */
	public static String run(String... args) throws Exception {

		Child child = java(args);
		int status = child.exit();
		return "exit " + status + "\n" + child.output();

	}

	/**
	 * The OpenMQ broker that the build unpacks under target/, started once (unless one already
	 * listens on 7676) and stopped when the tests end.
	 */
	public static synchronized void broker() throws Exception {

		if (broker)
			return;
		broker = true;
		try (Socket socket = new Socket("localhost", 7676)) {
			return;
		}
		catch (IOException e) {
			// Nessun broker in ascolto: lo avvio.
		}
		Child child = new Child("bash", "target/mq/bin/imqbrokerd", "-javahome", System.getProperty("java.home"),
				"-vmargs", "--add-exports java.base/sun.security.action=ALL-UNNAMED", "-port", "7676", "-reset", "store");
		Runtime.getRuntime().addShutdownHook(new Thread(child::stop));
		assertTrue(child.output(), child.await("ready", 120));

	}

	public boolean await(String text, int seconds) {

		for (int i = 0; i < seconds * 10 && !this.output.toString().contains(text); i++)
			ThreadUtil.sleep(100);
		return this.output.toString().contains(text);

	}

	public int exit() throws InterruptedException {

		if (!this.process.waitFor(60, TimeUnit.SECONDS))
			this.stop();
		else
			this.reader.join();
		return this.process.exitValue();

	}

	/**
	 * Ends the process and what it started, as Ctrl-C does.
	 */
	public void stop() {

		this.process.descendants().forEach(ProcessHandle::destroy);
		this.process.toHandle().destroy();
		try {
			if (!this.process.waitFor(30, TimeUnit.SECONDS))
				this.process.destroyForcibly().waitFor();
			this.reader.join();
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

	}

	public String output() {

		return this.output.toString();

	}

}
