import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the tracker web service (mtrack.php) that MileageSender posts reports to, which
 * can't be had here. It takes the URL-encoded form fields email and data and answers with the bare
 * number that MileageSender reads: 1 for an invalid address, 2 for empty data, 3 when the mail
 * can't be delivered, 0 once mailed. No mail server is here, so mailing writes one message file
 * (To: the address, the CSV as the body) into the outbox folder.
 *
 * Run: java stubs/service/TrackerService.java PORT OUTBOX, then start the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that its request comes here.
 */
public final class TrackerService
{
	public static void main(String[] args) throws IOException
	{
		File outbox = new File(args[1]);
		outbox.mkdirs();
		start(Integer.parseInt(args[0]), outbox);
	}

	static HttpServer start(int port, File outbox) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mtrack.php", exchange -> {
			Map<String, String> form = decode(readAll(exchange.getRequestBody()));
			byte[] reply = Integer.toString(mail(form.get("email"), form.get("data"), outbox)).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	static int mail(String email, String data, File outbox)
	{
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return 1;
		if (data == null || data.trim().isEmpty())
			return 2;
		try
		{
			Files.write(Files.createTempFile(outbox.toPath(), "message-", ".eml"), ("To: " + email + "\r\nSubject: Mileage data\r\n\r\n" + data).getBytes(StandardCharsets.UTF_8));
			return 0;
		}
		catch (IOException e)
		{
			return 3;
		}
	}

	private static Map<String, String> decode(String body) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.US_ASCII);
	}
}
