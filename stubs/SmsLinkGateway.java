/*
 * Stand-in for the SMSLink telnet gateway that SMSLinkClient talks to: there is no GSM network
 * behind it. It prompts "SMS> ", takes the set user/dest/message, send and bye lines, and on send
 * prints the SMS it got.
 *
 *   java stubs/SmsLinkGateway.java [port]     (port 6701 by default)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmsLinkGateway {

	public static void main(String[] args) throws IOException {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6701;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("SMSLink gateway stand-in on port " + port);
			while (true) {
				try (Socket socket = server.accept()) {
					session(socket);
				}
			}
		}

	}

	static void session(Socket socket) throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintStream out = new PrintStream(socket.getOutputStream(), true);
		Map<String, String> sms = new LinkedHashMap<>();
		out.print("SMS> ");
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("bye"))
				return;
			if (line.equals("send"))
				System.out.println("SMS user=" + sms.get("user") + " dest=" + sms.get("dest") + " text=" + sms.get("message"));
			else if (line.startsWith("set ") && line.contains("=")) {
				String value = line.substring(line.indexOf('=') + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				sms.put(line.substring(4, line.indexOf('=')).trim(), value);
			}
			else
				out.println("unknown command: " + line);
			out.print("SMS> ");
		}

	}

}
