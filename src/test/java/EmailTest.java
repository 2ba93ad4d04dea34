/*
 * Sends a report through the Email Data screens and checks the message the user sees for each
 * outcome. The app's HTTP request follows the JVM proxy settings. Pointing those at a local port
 * lets each test pick what answers: TrackerService writing mails to a folder, a handler that
 * replies with text, a port with nothing listening, or a slow handler. phoneWithMileage fixes the
 * app's today in December and gives a client whose name holds a comma one journey of 45.
 */
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EmailTest
{
	/**
	 * Each test gets its own empty folder, so the outbox holds only the mail that test caused.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The JVM's proxy setting points the app's request for the tracker service at this port. */
	private static void proxyTo(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** A service on this machine that answers every request with the handler, with the app pointed at it. */
	private static HttpServer serve(HttpHandler handler) throws Exception
	{
		// Port 0 lets the system choose a free port, and that port is read back for the proxy.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		proxyTo(server.getAddress().getPort());
		return server;
	}

	private static Phone phoneWithMileage() throws Exception
	{
		Phone phone = Phone.start();
		// Replacing the app's calendar field makes This Month and the report titles count from
		// this December.
		Calendar today = Phone.at(2026, Calendar.DECEMBER, 17, 15, 30);
		phone.set("calendar", today);
		phone.addClient("Smith, Jones");
		phone.addMileage("Smith, Jones", today.getTime(), "", "", "45");
		return phone;
	}

	private static void send(Phone phone, String email, String report) throws Exception
	{
		phone.select("Email Data");
		phone.type("emailField", email);
		phone.press("continueCommand");
		assertEquals("Send Mileage", phone.title());
		phone.select(report);
	}

	private static String shown(Phone phone, String title) throws Exception
	{
		// The result screen appears after the press has returned, so it is polled for by title
		// before its first item is read.
		phone.waitFor(title);
		return ((StringItem) ((Form) phone.current()).get(0)).getText();
	}

	@Test
	public void reportArrivesAsCsvAtTheService() throws Exception
	{
		File outbox = folder.newFolder();
		HttpServer service = TrackerService.start(0, outbox);
		proxyTo(service.getAddress().getPort());
		try
		{
			Phone phone = phoneWithMileage();
			phone.addClient("Caf\u00e9 \u20ac");
			// An all-clients report lists every client, so this client without journeys appears
			// with 0.
			send(phone, "me@example.com", "This Month (all)");
			assertEquals("Your data has been sent successfully", shown(phone, "Data Sent"));
			phone.press("continueCommand");
			assertEquals("Mileage Tracker", phone.title());

			File[] mails = outbox.listFiles();
			assertEquals(1, mails.length);
			// The mail holds the report as CSV lines ending in CRLF. The name with a comma is
			// quoted, the client without journeys shows 0, and the last character of the added
			// client's name arrives as ?.
			assertEquals("To: me@example.com\r\nSubject: Mileage data\r\n\r\n"
				+ "All clients - Dec 2026,\r\nClient,Total Distance\r\nCaf\u00e9 ?,0\r\n\"Smith, Jones\",45\r\nTotal,45 miles\r\n",
				new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8));

			phone = phone.restart();
			// The address typed before sending is still in the field after a restart.
			assertEquals("me@example.com", ((TextField) phone.field("emailField")).getString());
		}
		finally
		{
			service.stop(0);
		}
	}

	@Test
	public void serviceRefusalIsShown() throws Exception
	{
		HttpServer service = TrackerService.start(0, folder.newFolder());
		proxyTo(service.getAddress().getPort());
		try
		{
			Phone phone = phoneWithMileage();
			// This Month is a one-client report, so the client is picked next; the service refuses
			// this address, and its message is shown under Error.
			send(phone, "nobody", "This Month");
			phone.select("Smith, Jones");
			assertEquals("Invalid email address specified.", shown(phone, "Error"));
		}
		finally
		{
			service.stop(0);
		}
	}

	@Test
	public void replyThatIsNoNumberIsShownAsAnEmailError() throws Exception
	{
		// A 200 reply whose body is no number is shown as an email error, not as a connection
		// error.
		HttpServer broken = serve(exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("Service unavailable".getBytes(StandardCharsets.US_ASCII));
			exchange.close();
		});
		try
		{
			Phone phone = phoneWithMileage();
			send(phone, "me@example.com", "This Month (all)");
			assertEquals("Sorry, an error occurred while trying to send your email.", shown(phone, "Email Error"));
		}
		finally
		{
			broken.stop(0);
		}
	}

	@Test
	public void noServiceGivesConnectionError() throws Exception
	{
		// Opening and then closing a socket gives a port with nothing listening, so the connection
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxyTo(closed.getLocalPort());
		Phone phone = phoneWithMileage();
		send(phone, "me@example.com", "Last Year (all)");
		assertEquals("An error occurred connecting to the network", shown(phone, "Connection Error"));
	}

	@Test
	public void backWhileSendingWaitsThenShowsTheMainMenu() throws Exception
	{
		HttpServer slow = serve(exchange -> {
			try
			{
				// The delay keeps the request open long enough for Back to be pressed while the
				// loading screen shows.
				Thread.sleep(1500);
			}
			catch(InterruptedException e)
			{
			}
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write('0');
			exchange.close();
		});
		try
		{
			Phone phone = Phone.start();
			phone.select("Email Data");
			phone.press("continueCommand");
			// With no clients, Continue leads only to a No Clients alert.
			phone.dismiss("No Clients");
			phone.press("backCommand");

			phone = phoneWithMileage();
			send(phone, "me@example.com", "This Month (all)");
			assertEquals(phone.field("loadingScreen"), phone.current());
			phone.press("backCommand");
			// Once Back has been handled, the report thread field is cleared and the main menu is
			// current.
			assertNull(phone.field("reportThread"));
			assertEquals("Mileage Tracker", phone.title());
		}
		finally
		{
			slow.stop(0);
		}
	}
}
