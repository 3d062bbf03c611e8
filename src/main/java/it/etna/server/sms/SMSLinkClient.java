/*
 * Sends one SMS per call through a telnet session to a line-oriented SMS gateway, which by default
 * is on localhost port 6701. send validates its input and connects. It then alternates expect,
 * which blocks until the SMS> prompt has been read, with send, which writes one command line. The
 * commands set the user, destination and text, then issue send and bye. Host, port, timeout and
 * user are plain fields to set before calling send, and each call opens and closes its own
 * connection.
 */
package it.etna.server.sms;

import it.etna.common.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Client per l'invio di un SMS tramite sessione telnet.
 * 
 */
public class SMSLinkClient implements SMSClient
{
	private static Logger logger = Logger.getLogger(SMSLinkClient.class);

	/**
	 * Milliseconds, so one minute; handed to the telnet client as its default timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 60 * 1000;
	public static final String DEFAULT_USER = "smsserv-awg";
	public static final int DEFAULT_PORT = 6701;

	private InetAddress host = null;
	private int timeout = DEFAULT_TIMEOUT;
	private int port = DEFAULT_PORT;
	private String username = DEFAULT_USER;

	public SMSLinkClient() throws UnknownHostException
	{
		host = InetAddress.getByName("localhost");
	}

	@Override
	public void send(final String phone, final String message, Long id) throws IOException
	{
		// Controlla che i parametri siano validi
		if (!phone.matches(REGEXP_PHONE))
		{
			// A phone such as +391234567 passes; one containing spaces or dashes is rejected here.
			throw new IllegalArgumentException("invalid phone number (" + phone + ")");
		}
		// Le virgolette e gli a capo chiuderebbero il comando telnet che porta il testo
		if (message != null && (!message.matches(REGEXP_MESSAGE) || message.matches("(?s).*[\"\r\n].*")))
		{
			// Reached for text over 160 characters, for any non-ASCII character, and for a quote,
			// CR or LF; a null message skips this check.
			throw new IllegalArgumentException("invalid message");
		}

		logger.debug("Opening telnet session with " + host);
		TelnetClient telnet = new TelnetClient();
		telnet.setDefaultTimeout(timeout);
		telnet.connect(host, port);
		logger.debug("Opened telnet session with " + host);

		try
		{
			InputStream is = telnet.getInputStream();
			PrintStream os = new PrintStream(telnet.getOutputStream());
			// Each command goes out only after the prompt is seen. If the gateway closes first,
			// expect throws IOException and finally still disconnects.
			expect(is, "SMS> ");
			send(os, "set user = \"" + username + "\"");
			expect(is, "SMS> ");
			send(os, "set dest = " + phone);
			expect(is, "SMS> ");
			send(os, "set message = \"" + message + "\"");
			expect(is, "SMS> ");
			send(os, "send");
			expect(is, "SMS> ");
			send(os, "bye");
			ThreadUtil.sleep(250);
		}
		finally
		{
			telnet.disconnect();
		}
		logger.debug("Closed telnet session with " + host);

		logger.debug("Sent message to " + phone + " TEXT=" + message);
	}

	/**
	 * Reads one byte at a time, cast to a char, until the accumulated text ends with pattern, so
	 * any output before the prompt is consumed. End of stream throws IOException.
	 */
	private static void expect(final InputStream is, final String pattern) throws IOException
	{
		// endsWith is tested only when the byte just read equals the pattern's last character,
		// which is a space for "SMS> ".
		char lastChar = pattern.charAt(pattern.length() - 1);
		StringBuffer sb = new StringBuffer();
		int ch;
		while ((ch = is.read()) != -1)
		{
			sb.append((char) ch);
			if (ch == lastChar)
			{
				logger.debug("Telnet(<) " + sb.toString());
				if (sb.toString().endsWith(pattern))
				{
					return;
				}
			}
		}
		throw new IOException("connection closed while waiting for \"" + pattern + "\"");
	}

	/**
	 * Ends each command with a single LF and flushes at once, so the whole line reaches the
	 * gateway before expect reads.
	 */
	private static void send(final PrintStream os, final String command) throws IOException
	{
		String cmd = command + "\n";
		logger.debug("Telnet(>) " + cmd);
		os.print(cmd);
		os.flush();
	}

	public InetAddress getHost()
	{
		return host;
	}

	public void setHost(final InetAddress hostname)
	{
		this.host = hostname;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(final int timeout)
	{
		this.timeout = timeout;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(final int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(final String username)
	{
		this.username = username;
	}

	/**
	 * Takes host, port, phone and message; a non-numeric port throws NumberFormatException before
	 * any connection is made.
	 */
	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);

		if (args.length < 4)
		{
			System.out.println("Usage: SMSClient host port phone message");
			System.exit(1);
		}

		final InetAddress host = InetAddress.getByName(args[0]);
		final int port = Integer.parseInt(args[1]);
		final String phone = args[2];
		final String message = args[3];

		SMSLinkClient client = new SMSLinkClient();
		client.setHost(host);
		client.setPort(port);
		client.send(phone, message, null);
	}

}
