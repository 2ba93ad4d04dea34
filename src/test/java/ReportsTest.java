/*
 * Checks the View Mileage reports by reading the rows a ReportScreen holds, through Phone.report,
 * with the app's calendar fixed to a December afternoon. A one-client month report lists each
 * journey's date and distance, newest first, then a total; an all-clients report gives one total
 * for every client, 0 included. A year report covers twelve months from the month chosen in
 * Settings. Settings also switch miles to km and the date order, and both last over a restart. The
 * last test sends key presses straight to the screen to check where scrolling stops.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportsTest
{
	/** Starts with two clients and makes the app's today 17 Dec 2026 in the afternoon. */
	private static Phone phoneWithClients() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		// Replacing the calendar field after startup makes every report below count from this
		// December.
		phone.set("calendar", Phone.at(2026, Calendar.DECEMBER, 17, 15, 30));
		return phone;
	}

	private static String view(Phone phone, String report, String client) throws Exception
	{
		// Opens a report and captures its text, then presses Back until the main menu shows, so
		// the next view starts from the same place whatever the report's depth.
		phone.select("View Mileage");
		phone.select(report);
		if(client != null)
			phone.select(client);
		String text = phone.report();
		while(!"Mileage Tracker".equals(phone.title()))
			phone.press("backCommand");
		return text;
	}

	private static String rows(String report)
	{
		// Drops the title line so that only the rows are compared.
		return report.substring(report.indexOf('\n') + 1);
	}

	@Test
	public void clientMonthReportsListDatesAndTotal() throws Exception
	{
		Phone phone = phoneWithClients();
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 3), "", "", "7");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 17), "", "", "45");
		// November and the December of the year before lie outside this month, and beta's 99
		// belongs to another client.
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.NOVEMBER, 20), "", "", "10");
		phone.addMileage("beta", Phone.day(2026, Calendar.DECEMBER, 17), "", "", "99");
		phone.addMileage("Acme Depot", Phone.day(2025, Calendar.DECEMBER, 17), "", "", "500");

		// 45 + 7 = 52 in total; the 17th comes before the 3rd, and report dates carry the full
		// year.
		assertEquals("Acme Depot - Dec 2026\n*Date|*Distance\n17/12/2026|45\n03/12/2026|7\n*Total|*52 miles",
			view(phone, "This Month", "Acme Depot"));
		assertEquals("Acme Depot - Nov 2026\n*Date|*Distance\n20/11/2026|10\n*Total|*10 miles",
			view(phone, "Last Month", "Acme Depot"));
	}

	@Test
	public void allClientsMonthReportsListEveryClient() throws Exception
	{
		Phone phone = phoneWithClients();
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 3), "", "", "7");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 17), "", "", "45");
		// beta's journey falls on the last day of November, so it counts only in the Last Month
		// report.
		phone.addMileage("beta", Phone.day(2026, Calendar.NOVEMBER, 30), "", "", "12");

		assertEquals("All clients - Dec 2026\n*Client|*Total Distance\nAcme Depot|52\nbeta|0\n*Total|*52 miles",
			view(phone, "This Month (all)", null));
		assertEquals("All clients - Nov 2026\n*Client|*Total Distance\nAcme Depot|0\nbeta|12\n*Total|*12 miles",
			view(phone, "Last Month (all)", null));
	}

	@Test
	public void allClientsYearReportsSumTheYearWindow() throws Exception
	{
		Phone phone = phoneWithClients();
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.JANUARY, 1), "", "", "10");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 31), "", "", "5");
		phone.addMileage("beta", Phone.day(2025, Calendar.DECEMBER, 31), "", "", "100");
		phone.addMileage("beta", Phone.day(2027, Calendar.JANUARY, 1), "", "", "1000");

		// Both ends of the calendar year count (10 + 5 = 15); beta's journeys lie one day outside
		// it on each side, and only the earlier one falls in Last Year.
		assertEquals("*Client|*Total Distance\nAcme Depot|15\nbeta|0\n*Total|*15 miles",
			rows(view(phone, "This Year (all)", null)));
		assertEquals("*Client|*Total Distance\nAcme Depot|0\nbeta|100\n*Total|*100 miles",
			rows(view(phone, "Last Year (all)", null)));
	}

	@Test
	public void yearWindowOpensAtTheStartingMonthWithBothEndsIncluded() throws Exception
	{
		Phone phone = phoneWithClients();
		phone.select("Settings");
		((ChoiceGroup) phone.field("yearMonthGroup")).setSelectedIndex(Calendar.APRIL, true);
		phone.press("saveCommand");
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.APRIL, 1), "", "", "1");
		// The last minute of March in the next year is still inside the window, so Acme Depot
		// totals 1 + 2 = 3; beta's journeys lie just before and just after the window.
		phone.addMileage("Acme Depot", Phone.at(2027, Calendar.MARCH, 31, 23, 59).getTime(), "", "", "2");
		phone.addMileage("beta", Phone.at(2026, Calendar.MARCH, 31, 23, 59).getTime(), "", "", "40");
		phone.addMileage("beta", Phone.day(2027, Calendar.APRIL, 1), "", "", "80");

		// A window that spans two years is titled with both of them.
		assertEquals("All clients 2026-2027\n*Client|*Total Distance\nAcme Depot|3\nbeta|0\n*Total|*3 miles",
			view(phone, "This Year (all)", null));

		// Before April the window is the one that opened in April of the year before.
		phone.set("calendar", Phone.at(2027, Calendar.MARCH, 2, 9, 0));
		// In March the current window is still the one opened the April before, and Last Year is
		// the window before it, where beta's 40 falls.
		assertEquals("*Client|*Total Distance\nAcme Depot|3\nbeta|0\n*Total|*3 miles",
			rows(view(phone, "This Year (all)", null)));
		assertEquals("*Client|*Total Distance\nAcme Depot|0\nbeta|40\n*Total|*40 miles",
			rows(view(phone, "Last Year (all)", null)));
	}

	@Test
	public void januaryLastMonthIsDecemberOfTheYearBefore() throws Exception
	{
		Phone phone = phoneWithClients();
		// In January, Last Month must reach back to December of the year before; the 9 dated in
		// the next December must not count.
		phone.set("calendar", Phone.at(2027, Calendar.JANUARY, 10, 9, 0));
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 17), "", "", "45");
		phone.addMileage("Acme Depot", Phone.day(2027, Calendar.DECEMBER, 17), "", "", "9");

		assertEquals("Acme Depot - Dec 2026\n*Date|*Distance\n17/12/2026|45\n*Total|*45 miles",
			view(phone, "Last Month", "Acme Depot"));
		assertEquals("All clients - Dec 2026\n*Client|*Total Distance\nAcme Depot|45\nbeta|0\n*Total|*45 miles",
			view(phone, "Last Month (all)", null));
	}

	@Test
	public void settingsChangeReportsAndListsAndSurviveARestart() throws Exception
	{
		Phone phone = phoneWithClients();
		phone.addMileage("Acme Depot", Phone.day(2026, Calendar.DECEMBER, 3), "", "", "7");
		phone.select("Settings");
		((ChoiceGroup) phone.field("distanceUnitGroup")).setSelectedIndex(1, true);
		((ChoiceGroup) phone.field("dateFormatGroup")).setSelectedIndex(1, true);
		phone.press("saveCommand");
		assertEquals("Mileage Tracker", phone.title());
		// Index 1 of each group gives km, and month before day, so the 3rd of December reads
		// 12/03/2026.
		assertEquals("Acme Depot - Dec 2026\n*Date|*Distance\n12/03/2026|7\n*Total|*7 km",
			view(phone, "This Month", "Acme Depot"));

		phone = phone.restart();
		phone.set("calendar", Phone.at(2026, Calendar.DECEMBER, 17, 15, 30));
		phone.select("Settings");
		((ChoiceGroup) phone.field("distanceUnitGroup")).setSelectedIndex(0, true);
		// Cancel drops the change back to miles, so km stays in force.
		phone.press("cancelCommand");
		assertEquals("All clients - Dec 2026\n*Client|*Total Distance\nAcme Depot|7\nbeta|0\n*Total|*7 km",
			view(phone, "This Month (all)", null));
		phone.select("Mileage");
		phone.select("Edit");
		phone.select("Acme Depot");
		// The record list follows the saved date order too.
		assertEquals("12/03/26 - 7", phone.entries());
	}

	@Test
	public void reportScrollsWhenItsRowsDoNotFit() throws Exception
	{
		Phone phone = phoneWithClients();
		// Twenty more clients give twenty-two client rows plus the heading and total rows, more
		// than the screen shows.
		for(int i = 10; i < 30; i++)
			phone.addClient("Client " + i);
		phone.select("View Mileage");
		phone.select("This Month (all)");
		ReportScreen screen = (ReportScreen) phone.current();
		int down = screen.getKeyCode(Canvas.DOWN), up = screen.getKeyCode(Canvas.UP);

		// Forty presses are more than enough, so firstRow stops at its last value, the row count
		// minus the visible rows.
		for(int i = 0; i < 40; i++)
			screen.keyPressed(down);
		int lastFirstRow = (Integer) Phone.read(screen, "firstRow");
		assertTrue(lastFirstRow > 0 && lastFirstRow < 25);
		// One press of Up moves back by exactly one row.
		screen.keyPressed(up);
		assertEquals(lastFirstRow - 1, Phone.read(screen, "firstRow"));
	}
}
