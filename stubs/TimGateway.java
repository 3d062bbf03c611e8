/*
 * Stand-in for the TIM HTTP SMS gateway that SMSTimClient calls: there is no GSM network behind it.
 * It prints each SMS request it gets and answers 200. Started with a notification URL, it then
 * calls that URL as the gateway's delivery report does, and SmsServlet stores the report.
 *
 *   java stubs/TimGateway.java [port [notificationUrl]]     (port 8081 by default)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimGateway {

	public static void main(String[] args) throws IOException {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String notificationUrl = args.length > 1 ? args[1] : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> sms = new LinkedHashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				sms.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.US_ASCII) : "");
			}
			System.out.println("SMS " + sms);
			byte[] body = ("OK " + sms.get("MsgID")).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			if (notificationUrl != null && "Y".equals(sms.get("Notify")))
				report(notificationUrl, sms.get("MsgID"));
		});
		server.start();
		System.out.println("TIM gateway stand-in on port " + port);

	}

	// The delivery report: MsgId, the time of delivery and its status.
	static void report(String notificationUrl, String msgId) {

		String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		URI uri = URI.create(notificationUrl + "?MsgId=" + msgId + "&DateTime=" + dateTime + "&MsgType=DELIVERED");
		try {
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			System.out.println("Report " + uri + ": " + connection.getResponseCode());
			connection.disconnect();
		}
		catch (IOException e) {
			System.out.println("Report " + uri + " failed: " + e);
		}

	}

}
