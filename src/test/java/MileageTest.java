/*
 * Drives the Mileage screens for new, edit and delete records. It checks the form's derived
 * fields, the record lists and the screen that Back, Cancel and No return to. Records are added
 * through Phone.addMileage, whose last three strings fill the start odometer, end odometer and
 * distance fields. List entries read the date as day/month/two-digit year, then the distance. One
 * test restarts the phone on the same record stores to check that clients, mileages and the id
 * counters are read back.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MileageTest
{
	private static String text(Phone phone, String field) throws Exception
	{
		return ((TextField) phone.field(field)).getString();
	}

	@Test
	public void newMileageFillsTheDistanceAndTheNextStart() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		phone.select("Mileage");
		phone.select("New");
		phone.select("Acme Depot");
		// The client has no earlier journey, so the start odometer is blank.
		assertEquals("", text(phone, "odoStartField"));
		// fill fires itemStateChanged on the end field, so a start of 12000 and an end of 12045
		// put 45 in the distance field.
		phone.fill(new Date(), "12000", "12045", "");
		assertEquals("45", text(phone, "distanceField"));
		phone.press("saveCommand");
		assertEquals("Edit Mileage", phone.title());

		phone.select("New");
		phone.select("Acme Depot");
		// The next new journey for the same client starts where the last one ended.
		assertEquals("12045", text(phone, "odoStartField"));
		// The start keeps 12045, so an end of 12000 lies below it and is refused; all blank fields
		// are refused too.
		phone.fill(new Date(), null, "12000", "");
		phone.press("saveCommand");
		phone.dismiss("Input Error");
		phone.fill(new Date(), "", "", "");
		phone.press("saveCommand");
		phone.dismiss("Input Error");
		phone.press("cancelCommand");

		// Another client's readings are not carried over.
		phone.select("beta");
		// beta has no journeys, so Acme Depot's 12045 is not carried over to it.
		assertEquals("", text(phone, "odoStartField"));
	}

	@Test
	public void editMileageListsDateAndDistanceAndResorts() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.MARCH, 5), "", "", "45");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.JUNE, 1), "", "", "7");
		phone.select("Mileage");
		phone.select("Edit");
		phone.select("Acme Depot");
		// Entries are listed newest date first.
		assertEquals("01/06/26 - 7|05/03/26 - 45", phone.entries());
		phone.select("05/03/26 - 45");
		assertEquals("Edit Mileage - Acme Depot", phone.title());
		// A start of 100 and an end of 130, with the distance left alone, give 30, and the July
		// date moves the entry to the top.
		phone.fill(Phone.day(2026, Calendar.JULY, 9), "100", "130", null);
		phone.press("saveCommand");
		assertEquals("09/07/26 - 30|01/06/26 - 7", phone.entries());
	}

	@Test
	public void deleteMileageRemovesTheRecord() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.MARCH, 5), "", "", "45");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.JUNE, 1), "", "", "7");
		phone.select("Mileage");
		phone.select("Delete");
		phone.select("Acme Depot");
		phone.select("05/03/26 - 45");
		phone.press("yesCommand");
		// After a delete the app goes back to the client picker, not to the record list.
		assertEquals("Select Client", phone.title());
		phone.select("Acme Depot");
		assertEquals("01/06/26 - 7", phone.entries());
		phone.press("backCommand");

		phone.select("beta");
		// A client without records gets an alert, and the client picker stays current.
		phone.dismiss("No Mileage Records");
		assertEquals("Select Client", phone.title());
	}

	@Test
	public void dataIsThereAgainAfterARestart() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		phone.addMileage("beta", Phone.day(2026, Calendar.MARCH, 5), "12000", "12045", "");
		phone.select("Clients");
		phone.select("Delete");
		phone.select("Acme Depot");
		phone.press("yesCommand");

		phone = phone.restart();
		// Two clients and one mileage were created, so the counters read back as 2 and 1 even
		// though a client was deleted.
		assertEquals(2, phone.field("nextClientId"));
		assertEquals(1, phone.field("nextMileageId"));
		phone.select("Mileage");
		phone.select("Edit");
		assertEquals("beta", phone.entries());
		phone.select("beta");
		// The distance was left blank when adding, and the entry shows 45, worked out from 12045 -
		// 12000.
		phone.select("05/03/26 - 45");
		assertEquals("12000", text(phone, "odoStartField"));
		assertEquals("12045", text(phone, "odoEndField"));
	}

	@Test
	public void backCancelAndNoReturnToTheScreenBefore() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addMileage("Acme Depot", new Date(), "", "", "45");
		phone.select("Mileage");
		phone.select("Delete");
		phone.select("Acme Depot");
		// Only one record exists, so the joined entries are its single label.
		String record = phone.entries();
		phone.select(record);
		phone.press("noCommand");
		assertEquals("Select Record", phone.title());
		phone.press("backCommand");
		assertEquals("Select Client", phone.title());
		phone.press("backCommand");
		// Back from the client picker returns to the Mileage menu, whose title is Edit Mileage.
		assertEquals("Edit Mileage", phone.title());
		phone.select("Edit");
		phone.select("Acme Depot");
		phone.select(record);
		phone.press("cancelCommand");
		assertEquals("Select Record", phone.title());
		phone.press("backCommand");
		phone.press("backCommand");
		phone.press("backCommand");
		assertEquals("Mileage Tracker", phone.title());
		phone.select("Settings");
		// Cancel on Settings returns to the main menu.
		phone.press("cancelCommand");
		assertEquals("Mileage Tracker", phone.title());
	}
}
