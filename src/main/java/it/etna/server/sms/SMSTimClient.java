/*
 * Sends an SMS as a single HTTP GET to the configured url, putting the text, destination and id in
 * the query and requesting a delivery notification. send validates its input, builds the query,
 * runs the request with an optional timeout, and reads up to 4096 characters of the reply only to
 * log it. Each call creates its own HttpClient and shuts it down, and setUrl must be called before
 * send.
 */
package it.etna.server.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.CharBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Client per l'invio di un SMS tramite richiesta HTTP, con richiesta di
 * notifica della consegna.
 * 
 */
public class SMSTimClient implements SMSClient
{
	private static Logger logger = Logger.getLogger(SMSTimClient.class);

	public static final int MESSAGE_MAXLEN = 4096;
	public static final String ENCODING = "ASCII";

	private String url = null;
	/**
	 * Null keeps HttpClient's default timeouts; otherwise the same millisecond value serves as
	 * both the connect and the socket timeout.
	 */
	private Integer timeout;

	@Override
	public void send(final String phone, final String message, Long id) throws IOException
	{
		// Controlla che i parametri siano validi
		if (!phone.matches(REGEXP_PHONE))
		{
			throw new IllegalArgumentException("invalid phone number (" + phone + ")");
		}
		if (message != null && !message.matches(REGEXP_MESSAGE))
		{
			throw new IllegalArgumentException("invalid message");
		}

		// For message "Hi there", phone +3912345 and id 7, the query is
		// ?Message=Hi+there&Type=SMS&Address=%2B3912345&MsgID=7&Notify=Y&Validity=48:00. A null
		// message becomes empty, and a null id becomes the text null.
		String request = this.url + "?Message=" + URLEncoder.encode(message == null ? "" : message, ENCODING) + "&Type=SMS"
				+ "&Address=" + URLEncoder.encode(phone, ENCODING) + "&MsgID=" + id
				+ "&Notify=Y" + "&Validity=48:00";
		logger.debug("Request: " + request);

		DefaultHttpClient httpClient = new DefaultHttpClient();
        if (timeout != null)
        {
        		httpClient.getParams().setParameter("http.connection.timeout", timeout);
        		httpClient.getParams().setParameter("http.socket.timeout", timeout);
        }

		// Prepare a request object
		HttpGet httpGet = new HttpGet(request);

		// Execute the request
		HttpResponse httpResp = httpClient.execute(httpGet);

		// Esamina l'esito della chiamata
		int status = httpResp.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes, becomes an IOException carrying
		// the status line. The manager is shut down here because the finally below has not been
		// reached yet.
		if (status != 200)
		{
			httpClient.getConnectionManager().shutdown();
			throw new IOException(httpResp.getStatusLine().toString());
		}

		// Legge il messaggio di risposta
		String response = null;
		InputStream is = httpResp.getEntity().getContent();
		try
		{
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			// The buffer size is the declared content length clamped to 0..4096. An unknown length
			// of -1 gives 0, so nothing is read, and 10000 gives 4096.
			int size = (int) Math.min(Math.max(0, httpResp.getEntity().getContentLength()),
					MESSAGE_MAXLEN);
			CharBuffer cb = CharBuffer.allocate(size);
			// A single read may return fewer characters than the buffer holds; the unfilled
			// positions stay as zero characters in the logged text.
			br.read(cb);
			isr.close();
			is.close();
			cb.rewind();
			response = cb.toString();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			is.close();
			httpClient.getConnectionManager().shutdown();
		}

		logger.debug("Sent message to " + phone + " TEXT=" + message + ", tim resp=" + response);
	}

	public Integer getTimeout()
	{
		return timeout;
	}

	public void setTimeout(final Integer timeout)
	{
		this.timeout = timeout;
	}

	public static void main(final String[] args) throws Exception
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);

		if (args.length < 3)
		{
			System.out.println("Usage: SMSClient url phone message");
			System.exit(1);
		}

		final String url = args[0];
		final String phone = args[1];
		final String message = args[2];

		SMSTimClient client = new SMSTimClient();
		client.setUrl(url);
		client.send(phone, message, null);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

}
