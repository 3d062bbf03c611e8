/*
 * SMS sender contract; the shared patterns accept a phone as an optional plus followed by digits,
 * and a message of 0 to 160 ASCII characters.
 */
package it.etna.server.sms;

import java.io.IOException;

/**
 * Client per l'invio di un SMS.
 * 
 */
public interface SMSClient
{
	public static final String REGEXP_PHONE = "^(\\+)?[0-9]+$";
	public static final String REGEXP_MESSAGE = "^\\p{ASCII}{0,160}$";

	public void send(final String phone, final String message, Long id) throws IOException;
}
