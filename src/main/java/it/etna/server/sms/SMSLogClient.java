/*
 * Validates an SMS with the shared phone and message patterns, then only logs it at INFO with its
 * phone and id; nothing leaves the process.
 */
package it.etna.server.sms;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Client che si limita a scrivere sul log gli SMS da inviare.
 * 
 */
public class SMSLogClient implements SMSClient
{
	private static Logger logger = Logger.getLogger(SMSLogClient.class);

	@Override
	public void send(final String phone, final String message, Long id) throws IOException
	{
		// Controlla che i parametri siano validi
		if (!phone.matches(REGEXP_PHONE))
		{
			throw new IllegalArgumentException("invalid phone number (" + phone + ")");
		}
		// Unlike the telnet sender, quotes and line breaks are accepted here; only length and
		// ASCII are checked.
		if (message != null && !message.matches(REGEXP_MESSAGE))
		{
			throw new IllegalArgumentException("invalid message");
		}

		logger.info("SMS: " + message + ", tel:" + phone + ", id:" + id);
	}

	/**
	 * args[0] is the phone and args[1] the message; the id is logged as null.
	 */
	public static void main(final String[] args) throws Exception
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);

		if (args.length < 2)
		{
			System.out.println("Usage: SMSLogClient url phone message");
			System.exit(1);
		}

		final String phone = args[0];
		final String message = args[1];

		SMSLogClient client = new SMSLogClient();
		client.send(phone, message, null);
	}

}
