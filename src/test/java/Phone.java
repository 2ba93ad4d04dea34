import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives the MIDlet in MicroEmulator the way a user does: each start is a fresh phone VM on the
 * given record stores, and each key press is delivered on the emulator's event thread.
 */
final class Phone
{
	final MileageTracker app;
	final Display display;

	private Phone(MileageTracker app)
	{
		this.app = app;
		this.display = Display.getDisplay(app);
	}

	/** Starts the suite as the phone does and waits for the main menu. */
	static Phone start() throws Exception
	{
		return start(null);
	}

	/** Starts the suite again on the same record stores, as a fresh phone VM would. */
	Phone restart() throws Exception
	{
		return start(MIDletBridge.getRecordStoreManager());
	}

	private static Phone start(RecordStoreManager stores) throws Exception
	{
		VservManager.startMainApp = false;
		MileageTracker.isStartInstanceRunning = false;
		Headless.main(new String[] {"--appclassloader", "system", "MileageTracker"});
		// The MIDlet reads its stores only after the splash screen.
		if(stores != null)
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
		Phone phone = new Phone((MileageTracker) MIDletBridge.getCurrentMIDlet());
		phone.waitFor("Mileage Tracker");
		return phone;
	}

	Object field(String name) throws Exception
	{
		return read(this.app, name);
	}

	private static Field declared(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object read(Object owner, String name) throws Exception
	{
		return declared(owner, name).get(owner);
	}

	void set(String name, Object value) throws Exception
	{
		declared(this.app, name).set(this.app, value);
	}

	static Calendar at(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar;
	}

	/** Midnight of the day, as a date picker gives it. */
	static Date day(int year, int month, int day)
	{
		return at(year, month, day, 0, 0).getTime();
	}

	void type(String textField, String text) throws Exception
	{
		((TextField) field(textField)).setString(text);
	}

	/** The report on screen: its title, then a line a row with the cells joined by |. */
	String report() throws Exception
	{
		ReportScreen screen = (ReportScreen) current();
		StringBuffer text = new StringBuffer(screen.title);
		Vector rows = (Vector) read(screen, "rows");
		for(int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector) rows.elementAt(i);
			text.append('\n').append(row.elementAt(0)).append('|').append(row.elementAt(1));
		}
		return text.toString();
	}

	/** The entries of the list on screen, trimmed, joined by |. */
	String entries()
	{
		List list = (List) current();
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < list.size(); i++)
			text.append(i == 0 ? "" : "|").append(list.getString(i).trim());
		return text.toString();
	}

	void addClient(String name) throws Exception
	{
		select("Clients");
		select("New");
		type("clientNameField", name);
		press("saveCommand");
		press("backCommand");
	}

	/** Mileage > New for the client: date, odometer start and end as typed (null leaves a field as the form has it). */
	void addMileage(String client, Date date, String odoStart, String odoEnd, String distance) throws Exception
	{
		select("Mileage");
		select("New");
		select(client);
		fill(date, odoStart, odoEnd, distance);
		press("saveCommand");
		press("backCommand");
	}

	void fill(Date date, String odoStart, String odoEnd, String distance) throws Exception
	{
		((DateField) field("dateField")).setDate(date);
		if(odoStart != null)
			type("odoStartField", odoStart);
		if(odoEnd != null)
			type("odoEndField", odoEnd);
		if(distance != null)
			type("distanceField", distance);
		this.app.itemStateChanged((TextField) field("odoEndField"));
	}

	Command command(String name) throws Exception
	{
		return (Command) field(name);
	}

	Displayable current()
	{
		return this.display.getCurrent();
	}

	String title()
	{
		return current().getTitle();
	}

	void waitFor(String title) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(current() == null || !title.equals(current().getTitle()))
		{
			if(System.currentTimeMillis() > end)
				fail("waited for " + title + ", saw " + (current() == null ? null : current().getTitle()));
			Thread.sleep(50);
		}
	}

	/** Presses a command that the current screen shows, as its soft key would. */
	void press(final Command command) throws Exception
	{
		final Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		if(!(screen instanceof Alert) && command != List.SELECT_COMMAND)
			assertTrue(command.getLabel() + " on " + screen.getTitle(), ((Vector) commands.invoke(screen)).contains(command));
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		final CommandListener target = (CommandListener) listener.invoke(screen);
		onEventThread(new Runnable()
		{
			public void run()
			{
				target.commandAction(command, screen);
			}
		});
		// The screen that the command shows is put on the same queue behind it.
		onEventThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	private void onEventThread(final Runnable task) throws Exception
	{
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		this.display.callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch(Throwable t)
				{
					thrown[0] = t;
				}
				synchronized(done)
				{
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		long end = System.currentTimeMillis() + 20000;
		synchronized(done)
		{
			// An ended MIDlet's event thread runs nothing more.
			while(!done[0] && MIDletBridge.getCurrentMIDlet() == this.app)
			{
				if(System.currentTimeMillis() > end)
					fail("the event thread did not answer");
				done.wait(50);
			}
		}
		if(thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	void press(String commandField) throws Exception
	{
		press(command(commandField));
	}

	/** Picks the entry of the current list that reads label. */
	void select(String label) throws Exception
	{
		List list = (List) current();
		for(int i = 0; i < list.size(); i++)
		{
			if(list.getString(i).trim().equals(label))
			{
				list.setSelectedIndex(i, true);
				press(List.SELECT_COMMAND);
				return;
			}
		}
		fail(label + " is not in " + list.getTitle());
	}

	void dismiss(String alertTitle) throws Exception
	{
		assertEquals(alertTitle, title());
		press(Alert.DISMISS_COMMAND);
	}
}
