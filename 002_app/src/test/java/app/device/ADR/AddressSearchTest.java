package app.device.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.IO.HttpTask;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Find an address: the J2MEAdres.asp replies as AddressService reads them for the address entry. */
public class AddressSearchTest {

    static AddressService answer(AddressService service, String reply) throws Exception {
        HttpTask task = new HttpTask();
        Field f = HttpTask.class.getDeclaredField("input");
        f.setAccessible(true);
        f.set(task, new ByteArrayInputStream(reply.getBytes("ISO-8859-1")));
        f = AddressService.class.getDeclaredField("connection");
        f.setAccessible(true);
        f.set(service, task);
        assertTrue(service.onReady(task));
        return service;
    }

    @Test
    public void cityThenStreetAndNumberGiveThePlaceShownOnTheMap() throws Exception {
        AddressService service = new AddressService();
        service.pendingKind = 12;
        // c=12 "klein": one city, not spelled as typed (flag 1), in country 1
        answer(service, "11\n1\n1\n1\nKleinhorst\nKleinhorst\n0\n\n0\n598648\n5236770\n");
        assertTrue(service.placeFlag1);
        assertEquals("Kleinhorst", service.placeNames[0]);
        assertEquals(1, service.placeCountries[0]); // the country the prompt names

        // c=30 Marktplein 12: the resolved address (no map data asked)
        service.pendingKind = 30;
        service.savePrompted = true; // the previous address was offered already
        answer(service, "30\n0\n1\n1\n2\nKleinhorst\nMarktplein\nS02\n12\nKleinhorst\n7231AB\n598639\n5236770\n500\n0\n0\n0\n0\n0\n0\n0\n");
        assertEquals(30, service.resultKind);
        assertEquals("7231AB", service.postcode);
        assertEquals("Marktplein 12, Kleinhorst", service.summary());
        assertEquals(598639, service.point.getLongitude());
        assertFalse(service.savePrompted); // a new address is offered for the history again
    }
}
