/*
 * Drives the client screens and checks what the client list shows afterwards. New names are
 * refused when they are blank, or when they match another client's name apart from case. An edit
 * moves the name to its sorted place, and a client may change the case of its own name. Deleting
 * asks first and removes the client's mileages with it.
 */
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClientsTest
{
	@Test
	public void newClientIsStoredSortedAndChecked() throws Exception
	{
		Phone phone = Phone.start();
		// Clients are added out of order, so the list asserted later shows sorting, not the order
		// of adding.
		phone.addClient("beta");
		phone.addClient("Acme Depot");

		phone.select("Clients");
		phone.select("New");
		// Only blanks counts as empty, so saving shows Input Error.
		phone.type("clientNameField", "   ");
		phone.press("saveCommand");
		phone.dismiss("Input Error");
		// Differs from an existing name only in case and a trailing blank, and is still refused as
		// a duplicate.
		phone.type("clientNameField", "acme depot ");
		phone.press("saveCommand");
		phone.dismiss("Duplicate Client");
		// Cancel leaves the form for the Clients menu, where Edit is picked next.
		phone.press("cancelCommand");

		phone.select("Edit");
		assertEquals("Acme Depot|beta", phone.entries());
		phone.press("backCommand");
		assertEquals("Clients", phone.title());
	}

	@Test
	public void editClientShowsTheNewNameInItsSortedPlace() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		phone.select("Clients");
		phone.select("Edit");
		phone.select("beta");
		// Another client's name in capitals is refused just like an exact match.
		phone.type("clientNameField", "ACME DEPOT");
		phone.press("saveCommand");
		phone.dismiss("Duplicate Client");
		phone.type("clientNameField", "Aardvark");
		phone.press("saveCommand");
		// Aardvark sorts before Acme Depot, so the renamed entry moves from last place to first.
		assertEquals("Aardvark|Acme Depot", phone.entries());

		// A client's own name in another case is no duplicate.
		phone.select("Acme Depot");
		phone.type("clientNameField", "acme depot");
		phone.press("saveCommand");
		assertEquals("Aardvark|acme depot", phone.entries());
	}

	@Test
	public void deleteClientAsksAndRemovesItsMileages() throws Exception
	{
		Phone phone = Phone.start();
		phone.addClient("Acme Depot");
		phone.addClient("beta");
		phone.addMileage("Acme Depot", new Date(), "", "", "10");
		phone.addMileage("beta", new Date(), "", "", "20");

		phone.select("Clients");
		phone.select("Delete");
		phone.select("Acme Depot");
		// No keeps both clients and goes back to the client list.
		phone.press("noCommand");
		assertEquals("Acme Depot|beta", phone.entries());
		phone.select("Acme Depot");
		phone.press("yesCommand");
		assertEquals("Clients", phone.title());
		phone.select("Edit");
		assertEquals("beta", phone.entries());
		// Only beta's mileage is left in the app's list in memory.
		assertEquals(1, ((java.util.Vector) phone.field("mileageRecords")).size());

		// Deleting the last client removes its stores, so it does not come back at the next start.
		phone.press("backCommand");
		phone.select("Delete");
		phone.select("beta");
		phone.press("yesCommand");
		// A restart reads the stores again, so none of the deleted data may come back.
		phone = phone.restart();
		assertEquals(0, ((java.util.Vector) phone.field("clients")).size());
		assertEquals(0, ((java.util.Vector) phone.field("mileageRecords")).size());
	}
}
