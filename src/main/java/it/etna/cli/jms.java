/*
 * Command-line JMS client for a broker reached through the com.sun.messaging client classes.
 * startup parses the options and, when -s is given, evaluates a Groovy script to build the
 * payload. It then opens one connection and session and runs exactly one mode: dequeue for -d
 * (queues only), send when a payload exists, otherwise browse a queue or listen on a topic. Every
 * mode prints messages through printMessage. send, viewQueue and dequeue close the connection
 * themselves, while viewTopic leaves it open so its listener keeps receiving.
 */
package it.etna.cli;

import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Queue;
import com.sun.messaging.Topic;

import it.etna.common.GSApplication;
import it.etna.common.StringUtil;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory;

public class jms extends GSApplication {

	@Override
	public void startup(String... args) {

		Options options = new Options();
		options.addOption(new Option("h", "address", true, "indirizzo del broker jms"));
		options.addOption(new Option("p", "port", true, "porta del broker jms"));
		options.addOption(new Option("t", "type", true, "tipo: queue/topic (default=topic)"));
		options.addOption(new Option("n", "name", true, "nome della destinazione jms"));
		options.addOption(new Option("s", "send", true, "jms message"));
		options.addOption(new Option("d", "dequeue", false, "elimina il primo elemento di una coda (valido solo con -t queue)"));

		CommandLine cmdLine = commandLine("jms", options, args);

		// Defaults give localhost:7676 and a topic; the type is upper-cased so "queue", "Queue"
		// and "QUEUE" all match the comparisons below.
		String address = cmdLine.getOptionValue('h', "localhost");
		int port = Integer.parseInt(cmdLine.getOptionValue('p', "7676"));
		String destinationName = cmdLine.getOptionValue('n');
		String destinationType = cmdLine.getOptionValue('t', "topic").toUpperCase();

		if (destinationName == null) {
			System.out.println("Devi indicare la destinazione");
			System.exit(1);
		}

		if (destinationType == null) {
			System.out.println("Devi indicare il tipo di destinazione");
			System.exit(1);
		}

		// Stays null unless -s is given; null later selects the read modes (browse or listen)
		// instead of send.
		Object toSend = null;

		if (cmdLine.hasOption('s')) {
			try {
				ScriptEngineManager m = new ScriptEngineManager();
				m.registerEngineName("groovy", new GroovyScriptEngineFactory());
				ScriptEngine e = m.getEngineByName("groovy");

				String script = cmdLine.getOptionValue('s');

				// The -s value is evaluated as Groovy source and its result becomes the payload:
				// -s "[id: 7]" yields a Groovy map (a HashMap subclass), sent as a MapMessage,
				// while -s "'hello'" yields a String, sent as an ObjectMessage.
				toSend = e.eval(script);

				// A script whose last expression evaluates to null, such as a println, leaves
				// nothing to send, so the command stops here.
				if (toSend == null) {
					System.out.println("Lo script non ha restituito nessun valore");
					System.exit(1);
				}

			} catch (Exception e) {
				System.out.println("Errore nell'elaborazione dello script");
				e.printStackTrace();
				System.exit(1);
			}

		}

		try {
			ConnectionFactory factory = new ConnectionFactory();

			// The broker address list takes host:port, e.g. localhost:7676 with the defaults;
			// reconnect lets the client re-establish a dropped link.
			factory.setProperty("imqAddressList", address + ":" + port);
			factory.setProperty("imqReconnectEnabled", "true");

			Connection connection = factory.createConnection();
			// Non-transacted with AUTO_ACKNOWLEDGE, so a message taken by dequeue is acknowledged
			// as soon as receive returns it and leaves the queue.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// Dequeue is checked before send, so -d together with -s removes one message and exits
			// without sending the script result.
			if (cmdLine.hasOption('d')) {
				if (!"QUEUE".equals(destinationType)) {
					System.out.print("L'opzione -d puo' essere utilizzata unicamente con le destinazioni di tipo 'queue'");
					System.exit(1);
				}

				dequeue(destinationName, session, connection);
				System.exit(0);
			}

			if (toSend == null) {
				if ("TOPIC".equals(destinationType)) {
					viewTopic(destinationName, session, connection);
				} else if ("QUEUE".equals(destinationType)) {
					viewQueue(destinationName, session, connection);
				} else {
					System.out.println("Destination type not valid. Must be 'queue' or 'topic'");
					System.exit(1);
				}
			} else {
				if ("TOPIC".equals(destinationType)) {
					send(new Topic(destinationName), session, connection, toSend);
				} else if ("QUEUE".equals(destinationType)) {
					send(new Queue(destinationName), session, connection, toSend);
				} else {
					System.out.println("Destination type not valid. Must be 'queue' or 'topic'");
					System.exit(1);
				}
			}
		} catch (JMSException e) {
			System.out.println("Errore nella connessione a JMS ");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Builds one message from the payload, prints it, sends it through a producer bound to
	 * destination and closes the connection, so the session and connection can't be reused
	 * afterwards. A HashMap's entries become message properties rather than map body entries. Any
	 * other Serializable becomes an ObjectMessage, and anything else throws
	 * IllegalArgumentException before anything is sent.
	 */
	public static void send(Destination destination, Session session, Connection connection, Object toSend) throws JMSException {
		MessageProducer producer = session.createProducer(destination);

		Message message = null;

		if (toSend instanceof HashMap) {
			MapMessage mapMsg = session.createMapMessage();
			for (Map.Entry<?, ?> entry : (((HashMap<?, ?>) toSend).entrySet())) {
				// Each key must be a String or the cast throws ClassCastException;
				// setObjectProperty accepts only primitive wrappers and String as values.
				mapMsg.setObjectProperty((String) entry.getKey(), entry.getValue());
			}
			message = mapMsg;
		} else if (toSend instanceof Serializable) {
			message = session.createObjectMessage((Serializable) toSend);
		} else {
			throw new IllegalArgumentException("il messaggio deve essere una Collection, oppure un Serializable");
		}

		printMessage(message);

		producer.send(message);
		connection.close();

	}

	/**
	 * Registers an asynchronous listener that prints each message published to the topic from now
	 * on, then starts delivery and returns at once. The connection stays open, so printing
	 * continues on the provider's delivery thread. The consumer is non-durable, so messages
	 * published before it was created are not seen.
	 */
	public static void viewTopic(String destinationName, Session session, Connection connection) throws JMSException {
		MessageConsumer consumer = session.createConsumer(new Topic(destinationName));

		consumer.setMessageListener(new MessageListener() {

			public void onMessage(Message message) {
				printMessage(message);
			}

		});

		// Registering the listener before start() means delivery begins with a handler already in
		// place.
		connection.start();
	}

	/**
	 * Lists the messages currently in the queue through a QueueBrowser without consuming them,
	 * prints each in browse order, then closes the connection; an empty queue prints nothing.
	 */
	public static void viewQueue(String destinationName, Session session, Connection connection) throws JMSException {
		javax.jms.Queue queue = new Queue(destinationName);
		QueueBrowser browser = session.createBrowser(queue);

		connection.start();

		Enumeration<Message> enumeration = browser.getEnumeration();
		while (enumeration.hasMoreElements()) {
			Message message = enumeration.nextElement();
			printMessage(message);
		}

		connection.close();

	}

	public static void dequeue(String destinationName, Session session, Connection connection) throws JMSException {
		javax.jms.Queue queue = new Queue(destinationName);
		MessageConsumer consumer = session.createConsumer(queue);

		connection.start();

		// A timeout of 0 waits with no limit, so on an empty queue the command blocks until a
		// message arrives.
		Message message = consumer.receive(0);
		printMessage(message);

		connection.close();
	}

	/**
	 * Prints an ObjectMessage as its object's toString and a MapMessage as a list of name=value
	 * strings built from its properties, which are the ones send fills from a map. Any other
	 * message, and null, goes through string conversion as is.
	 */
	public static void printMessage(Message message) {

		if (message instanceof ObjectMessage) {
			ObjectMessage objMsg = (ObjectMessage) message;
			try {
				System.out.println(objMsg.getObject());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		} else if (message instanceof MapMessage) {
			MapMessage mapMsg = (MapMessage) message;
			try {
				LinkedList<String> list = new LinkedList<String>();
				Enumeration<?> e = mapMsg.getPropertyNames();
				while (e.hasMoreElements()) {
					String param = (String) e.nextElement();
					Object o = mapMsg.getObjectProperty(param);
					// A null property value is handed on as null rather than "null", so
					// StringUtil.printable decides how to show it.
					String value = o == null ? null : o.toString();
					list.add(param + "=" + StringUtil.printable(value));
				}
				System.out.println(list);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println(message);
		}

	}
}
