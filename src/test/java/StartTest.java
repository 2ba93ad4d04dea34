/*
 * Drives the mileage MIDlet end to end through the Phone helper: each test starts a fresh app,
 * selects list entries or presses named commands, then checks the title, list entries or shown
 * content. AppConfig.emailEnabled and the menuItems array are static, so the test that changes
 * them restores both in its finally block, keeping other tests independent of run order.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void startShowsTheSplashThenTheMainMenu() throws Exception
	{
		long started = System.currentTimeMillis();
		Phone phone = Phone.start();
		// The splash holds startup for at least four seconds, so at least 4000 ms of wall time
		// must pass before the main menu exists.
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertEquals("Clients|Mileage|View Mileage|Email Data|Settings|Help|About|Exit", phone.entries());
	}

	@Test
	public void helpShowsTheTopicAndBackReturns() throws Exception
	{
		Phone phone = Phone.start();
		phone.select("Help");
		phone.select("Viewing Mileage");
		assertEquals("Viewing Mileage", phone.title());
		String text = ((StringItem) ((Form) phone.current()).get(0)).getText();
		assertTrue(text, text.startsWith("There are a number of different ways"));
		phone.press("backCommand");
		assertEquals("Help", phone.title());
		phone.press("backCommand");
		assertEquals("Mileage Tracker", phone.title());
	}

	@Test
	public void helpWithoutEmailShowsTheChosenTopic() throws Exception
	{
		AppConfig.emailEnabled = false;
		// Looked up before the try so the finally block can write the entry back even when an
		// assertion fails.
		Field menuItems = MileageTracker.class.getDeclaredField("menuItems");
		menuItems.setAccessible(true);
		try
		{
			Phone phone = Phone.start();
			phone.select("Help");
			// With email off, the help list drops its email topic and shows four entries.
			assertEquals("Clients|Mileage|Viewing Mileage|Settings", phone.entries());
			phone.select("Settings");
			assertEquals("Settings", phone.title());
		}
		finally
		{
			AppConfig.emailEnabled = true;
			// The blanked entry lasts for the life of the class, as on the phone.
			((String[]) menuItems.get(null))[3] = "Email Data";
		}
	}

	@Test
	public void aboutShowsTheAboutAlert() throws Exception
	{
		Phone phone = Phone.start();
		phone.select("About");
		assertTrue(((Alert) phone.current()).getString().startsWith("This application is brought to you"));
		phone.dismiss("About MyMileage");
		assertEquals("Mileage Tracker", phone.title());
	}

	@Test
	public void exitEntryAndExitCommandEndTheMidlet() throws Exception
	{
		Phone phone = Phone.start();
		phone.select("Exit");
		// Both the list entry and the command must end the MIDlet, after which the bridge no
		// longer reports this instance as current.
		assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());

		phone = Phone.start();
		phone.press("exitCommand");
		assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
	}
}
