/*
 * Unit tests, run in the test JVM itself, for small helpers in it.etna.common: encoding, strings
 * and sets, threads and timers driven by Groovy closures, locking and the application's critical
 * area, the named thread factory, JDBC persistence on in-memory H2, and beans built from the
 * Spring XML context. The shared counter closure increments an AtomicInteger, so tests that run
 * work on other threads can count how many times it ran.
 */
package it.etna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import groovy.lang.Closure;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class UtilTest {

	private final AtomicInteger count = new AtomicInteger();

	/**
	 * Closure whose doCall increments count and returns the new value; the atomic counter makes it
	 * usable from forked and timer threads.
	 */
	private final Closure<Object> counter = new Closure<Object>(this) {

		public Object doCall() {

			return count.incrementAndGet();

		}

	};

	@Test
	public void base64() {

		assertEquals("Y2lhbw==", Base64Util.encode("ciao"));
		assertEquals("ciao", Base64Util.decode(Base64Util.encode("ciao".getBytes())));

	}

	@Test
	public void strings() {

		assertEquals("a*b", StringUtil.printable("a\n\tb"));
		// Splits the text into pieces of 2 characters and ends every piece, the last one included,
		// with the separator: abcde gives ab, cd and e, each followed by a newline.
		assertEquals("ab\ncd\ne\n", StringUtil.wrap("abcde", 2, "\n"));
		// 255 is ff in hex, padded on the left with zeros to width 4.
		assertEquals("00ff", StringUtil.formatHex(255, 4));

	}

	@Test
	public void sets() {

		Set<Integer> a = new HashSet<Integer>(Arrays.asList(1, 2, 3));
		Set<Integer> b = new HashSet<Integer>(Arrays.asList(2, 3, 4));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4)), SetUtil.union(a, b));
		assertEquals(new HashSet<Integer>(Arrays.asList(1)), SetUtil.difference(a, b));
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), SetUtil.intersection(a, b));
		try {
			// With no sets there is nothing to intersect, so an IllegalArgumentException with this
			// message is expected.
			SetUtil.intersection();
			fail();
		}
		catch (IllegalArgumentException e) {
			assertEquals("Devi specificare almeno un insieme", e.getMessage());
		}

	}

	@Test
	public void forkAndTimerRunTheirWork() throws Exception {

		// The bare closure and its GRunnable wrapper each run once and join waits for both, so the
		// count is exactly 2.
		ThreadUtil.fork(counter).join();
		ThreadUtil.fork(new GRunnable(counter)).join();
		assertEquals(2, count.get());
		Timer timer = new Timer(true);
		// Runs at once and then every 10 ms on a daemon timer; in 200 ms that is well over the 3
		// extra runs needed to push the count past 4.
		timer.schedule(new GTimerTask(counter), 0, 10);
		long start = System.currentTimeMillis();
		ThreadUtil.sleep(200);
		timer.cancel();
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertTrue(count.get() > 4);

	}

	@Test
	public void atomicHoldsTheMutexAndReleasesItOnError() {

		final ReentrantLock mutex = new ReentrantLock();
		try {
			// The closure checks that it holds the lock and then throws; the lock must be free
			// once the exception has passed out of atomic.
			ThreadUtil.atomic(mutex, new Closure<Object>(this) {

				public Object doCall() {

					assertTrue(mutex.isHeldByCurrentThread());
					throw new IllegalStateException("errore");

				}

			});
			fail();
		}
		catch (IllegalStateException e) {
			assertFalse(mutex.isLocked());
		}

	}

	@Test
	public void criticalAreaKeepsShutdownWaiting() throws Exception {

		final GSApplication application = new GSApplication();
		final Thread[] shutdown = new Thread[1];
		// While this closure runs, shutdown started on another thread must not set halt yet; only
		// after the closure returns does joining that thread show halt set.
		application.criticalArea(new Closure<Object>(this) {

			public Object doCall() {

				// The one-slot array lets the anonymous closure hand the forked thread back to the
				// test for the join below.
				shutdown[0] = ThreadUtil.fork(application::shutdown);
				ThreadUtil.sleep(200);
				assertFalse(application.isHalt());
				return null;

			}

		});
		shutdown[0].join();
		assertTrue(application.isHalt());

	}

	@Test
	public void threadFactoryNamesItsThreads() throws InterruptedException {

		// Threads are named with the prefix worker, a # and a count that starts at 1, and are made
		// as daemons.
		CustomThreadFactory factory = new CustomThreadFactory("gruppo", "worker", true, 5);
		Thread first = factory.newThread(counter::call);
		assertEquals("worker#1", first.getName());
		assertTrue(first.isDaemon());
		first.start();
		first.join();
		// a daemon factory still makes threads once all of its threads have ended
		assertEquals("worker#2", factory.newThread(counter::call).getName());

	}

	@Test
	public void persistence() {

		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// created by one call is still there for the next.
		ds.setURL("jdbc:h2:mem:persistence;DB_CLOSE_DELAY=-1");
		Persistence persistence = new Persistence(ds);
		persistence.sqlExec("create table prova (id int auto_increment primary key, nome varchar(20))");
		assertEquals("1", persistence.sqlExec("insert into prova (nome) values (?)", "uno"));
		try {
			// Both actions run as one unit. The second fails on a missing table, and the single
			// row found below shows the insert of due was rolled back as well.
			persistence.execute(persistence.actionSqlExec("insert into prova (nome) values (?)", "due"),
					persistence.actionSqlExec("insert into assente (nome) values (?)", "tre"));
			fail();
		}
		catch (RuntimeException e) {
			assertEquals("Exception in JDBC persistence operation", e.getMessage());
		}
		List<Map<String, Object>> rows = persistence.sqlDetachedQuery("select id, nome from prova where id > ?", 0);
		assertEquals(1, rows.size());
		// H2 returns unquoted column names in upper case, hence the NOME and ID keys.
		assertEquals("uno", rows.get(0).get("NOME"));
		assertEquals(1, rows.get(0).get("ID"));
		// The connection handed to the closure must have auto-commit turned off.
		assertEquals(Boolean.FALSE, persistence.exec(new Closure<Object>(this) {

			public Object doCall(Connection connection) throws Exception {

				return connection.getAutoCommit();

			}

		}));

	}

	@Test
	public void springXmlUsesSpringUtilAndNullFactory() throws Exception {

		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("src/test/resources/context.xml");
		// Each getBean checks a value set in the XML: the broker address of the JMS factory, the
		// name in props, and two Persistence beans whose data source ends up null.
		assertEquals("localhost:7676", context.getBean("jmsFactory", com.sun.messaging.ConnectionFactory.class).getProperty("imqAddressList"));
		assertEquals("etna", context.getBean("props", Properties.class).getProperty("name"));
		assertEquals(null, context.getBean("fromNull", Persistence.class).getDataSource());
		assertEquals(null, context.getBean("fromNullFactory", Persistence.class).getDataSource());
		context.close();

	}

}
