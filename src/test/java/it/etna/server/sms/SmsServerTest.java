/*
 * Runs the SMS service end to end as a child JVM, together with a local HTTP gateway process
 * started once for the class and the broker from Child.broker. Each service gets its own copy of
 * conf/smsserv.xml with its own queue name, H2 file under target and opening hours, so tests share
 * no messages or rows. Messages go in through the jms tool. The gateway's printed output shows
 * what was sent, and the database shows the stored delivery report. Other tests call the servlet
 * and the SMS clients directly in this JVM.
 */
package it.etna.server.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.etna.cli.ToolsTest;
import it.etna.common.Child;
import it.etna.common.Persistence;
import it.etna.common.ThreadUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmsServerTest {

	/**
	 * Gateway process shared by every test; its output accumulates each request it receives.
	 */
	private static Child tim;

	@BeforeClass
	public static void gateway() throws Exception {

		Child.broker();
		// The gateway listens on 8081 and calls the second argument back with a delivery report
		// for each request that asks for notification.
		tim = new Child(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/TimGateway.java", "8081", "http://localhost:8080/");
		assertTrue(tim.output(), tim.await("TIM gateway stand-in on port 8081", 60));

	}

	@AfterClass
	public static void stopGateway() {

		tim.stop();

	}

	/**
	 * The service as the README starts it, from a copy of conf/smsserv.xml with its own queue,
	 * database and hours.
	 */
	static Child service(String queue, String oraInizio, String oraFine) throws Exception {

		// Three text replacements on the XML: the queue constructor argument, the database path,
		// and the self-closing SmsServer bean, reopened to add oraInizio and oraFine. If the
		// shipped file's text differs, a replace matches nothing and the shipped value stays in
		// effect.
		String conf = new String(Files.readAllBytes(Paths.get("conf/smsserv.xml")), "UTF-8")
				.replace("<constructor-arg value=\"sms\"/>", "<constructor-arg value=\"" + queue + "\"/>")
				.replace("./data/sms", "./target/" + queue)
				.replace("class=\"it.etna.server.sms.SmsServer\"/>", "class=\"it.etna.server.sms.SmsServer\">"
						+ "<property name=\"oraInizio\" value=\"" + oraInizio + "\"/><property name=\"oraFine\" value=\"" + oraFine + "\"/></bean>");
		Path file = Paths.get("target", queue + ".xml");
		Files.write(file, conf.getBytes("UTF-8"));
		// Deletes the H2 file of an earlier run, so id 1 is this run's message; queue sms.giorno
		// maps to target/sms.giorno.mv.db.
		Files.deleteIfExists(Paths.get("target", queue + ".mv.db"));
		Child service = Child.java("-Dspring=" + file, "-Dlog4j=conf/log4j.properties", "it.etna.common.CliApplication", "smsServer.spring");
		// The service counts as ready only once it prints smsserv avviato, within 60 seconds.
		assertTrue(service.output(), service.await("smsserv avviato", 60));
		return service;

	}

	@Test
	public void requestIsStoredSentAndReported() throws Exception {

		// Hours covering the whole day, so the message is sent as soon as it arrives.
		Child service = service("sms.giorno", "00:00:00", "23:59:59");
		try {
			ToolsTest.jms("-t", "queue", "-n", "sms.giorno", "-s", "[phone:'+39333', message:'ciao']");
			assertTrue(tim.output(), tim.await("Message=ciao, Type=SMS, Address=+39333, MsgID=1", 30));
			JdbcDataSource ds = new JdbcDataSource();
			// AUTO_SERVER=TRUE lets the test open the same database file that the running service
			// holds open.
			ds.setURL("jdbc:h2:./target/sms.giorno;AUTO_SERVER=TRUE");
			Persistence db = new Persistence(ds);
			List<Map<String, Object>> rows = null;
			// Polls every 100 ms, for about 10 seconds at most, until the delivery report has
			// filled ESITO.
			for (int i = 0; i < 100 && (rows == null || rows.get(0).get("ESITO") == null); i++) {
				ThreadUtil.sleep(100);
				rows = db.sqlDetachedQuery("select * from sms where id = ?", 1);
			}
			assertEquals("+39333", rows.get(0).get("PHONE"));
			assertEquals("ciao", rows.get(0).get("TEXT"));
			assertEquals("DELIVERED", rows.get(0).get("ESITO"));
			assertNotNull(rows.get(0).get("TS_RESP"));
		}
		finally {
			service.stop();
		}
		// Checked after stop: the shutdown must log that the servlet container stopped.
		assertTrue(service.output(), service.output().contains("Arresto Servlet container riuscito"));

	}

	@Test
	public void failedNotificationReleasesConnection() throws Exception {

		// an empty database: the update fails for want of the sms table
		JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:", "", "");
		SmsServlet servlet = new SmsServlet();
		// A pool rather than a plain data source, so the test can count connections still checked
		// out after doGet.
		servlet.dataSource = pool;
		Map<String, String> params = Map.of("MsgId", "1", "DateTime", "20261217120000", "MsgType", "DELIVERED");
		// The dynamic proxy answers getParameterNames with the keys of params and treats every
		// other call as a lookup of the parameter named by its first argument; the response
		// argument is null.
		servlet.doGet((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet()) : params.get(args[0])), null);
		// Zero active connections means the servlet gave its connection back even though the
		// update failed.
		assertEquals(0, pool.getActiveConnections());
		pool.dispose();

	}

	@Test
	public void outOfHoursOnlyUrgentIsSent() throws Exception {

		// Start and end both at midnight leave no opening hours, so only the message carrying the
		// urgente selector is expected out.
		Child service = service("sms.notte", "00:00:00", "00:00:00");
		try {
			ToolsTest.jms("-t", "queue", "-n", "sms.notte", "-s", "[phone:'+39111', message:'domani']");
			ToolsTest.jms("-t", "queue", "-n", "sms.notte", "-s", "[phone:'+39222', message:'subito', selector:'urgente']");
			assertTrue(tim.output(), tim.await("Message=subito, Type=SMS, Address=+39222", 30));
			// Viewing the queue must show the ordinary message still waiting and the urgent one
			// gone.
			String queue = ToolsTest.jms("-t", "queue", "-n", "sms.notte");
			assertTrue(queue, queue.contains("phone=+39111") && !queue.contains("phone=+39222"));
			assertTrue(!tim.output().contains("+39111"));
		}
		finally {
			service.stop();
		}

	}

	@Test
	public void clientsSendThroughTheirGateway() throws Exception {

		// This gateway listens on 6701 by default, the port passed to SMSLinkClient below.
		Child link = new Child(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SmsLinkGateway.java");
		try {
			assertTrue(link.output(), link.await("SMSLink gateway stand-in on port 6701", 60));
			String out = Child.run("it.etna.server.sms.SMSLinkClient", "localhost", "6701", "+39444", "via telnet");
			assertTrue(out, out.startsWith("exit 0"));
			assertTrue(link.output(), link.await("SMS user=smsserv-awg dest=+39444 text=via telnet", 10));
		}
		finally {
			link.stop();
		}
		// Sent through the shared HTTP gateway; with no id the request carries MsgID=null.
		String out = Child.run("it.etna.server.sms.SMSTimClient", "http://localhost:8081/", "+39555", "via http");
		assertTrue(out, out.startsWith("exit 0") && tim.output().contains("Message=via http, Type=SMS, Address=+39555, MsgID=null"));
		// The log client only prints the SMS, so its own output is checked.
		out = Child.run("it.etna.server.sms.SMSLogClient", "+39666", "sul log");
		assertTrue(out, out.startsWith("exit 0") && out.contains("SMS: sul log, tel:+39666, id:null"));

	}

	@Test
	public void clientsRefuseInvalidInput() throws Exception {

		// A phone number containing a space must be refused by all three clients with the same
		// message.
		for (SMSClient client : new SMSClient[] { new SMSLinkClient(), new SMSTimClient(), new SMSLogClient() }) {
			try {
				client.send("+39 333", "ciao", 1L);
				fail(client.getClass().getName());
			}
			catch (IllegalArgumentException e) {
				assertEquals("invalid phone number (+39 333)", e.getMessage());
			}
		}
		// a quote and a line break would end the telnet command that carries the text
		try {
			new SMSLinkClient().send("+39333", "ciao\"\nsend", 1L);
			fail();
		}
		catch (IllegalArgumentException e) {
			assertEquals("invalid message", e.getMessage());
		}

	}

	@Test
	public void linkClientFailsWhenGatewayCloses() throws Exception {

		// a gateway that prompts for each command and hangs up on send
		try (ServerSocket gateway = new ServerSocket(0)) {
			// Sends the prompt before every line it reads and closes the socket once it reads
			// send, without answering it.
			ThreadUtil.fork(() -> {
				try (Socket s = gateway.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					do {
						s.getOutputStream().write("SMS> ".getBytes());
					} while (!in.readLine().equals("send"));
				}
				catch (IOException e) {
				}
			});
			SMSLinkClient client = new SMSLinkClient();
			// Port 0 let the system pick a free port, which is handed to the client here.
			client.setPort(gateway.getLocalPort());
			client.send("+39333", "ciao", 1L);
			fail();
		}
		catch (IOException e) {
			// The client's IOException must include the gateway text it had received, which here
			// is only the prompt.
			assertTrue(e.getMessage(), e.getMessage().contains("SMS> "));
		}

	}

}
