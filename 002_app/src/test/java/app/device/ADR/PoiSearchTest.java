package app.device.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;
import app.device.RecordStorage;
import app.device.Strings;

import org.junit.Test;

/** POI search: the J2MEPoi.asp reply as AddressService reads it, and the categories the search lists. */
public class PoiSearchTest {

    @Test
    public void poiReplyGivesDistancesForTheResultList() throws Exception {
        // the body after the status line, as the stand-in server answers mc=105 near the town centre
        String reply = "2\n1\n"
                + "Restaurant De Molen\n\n105\n1350\n0\n1\n2\nKleinhorst\nS06\nMolenweg\n48\n0123-450107\n599880\n5237380\n\nDinner from 17:00\n"
                + "Cafe De Markt\n\n105\n40\n0\n1\n2\nKleinhorst\nS02\nMarktplein\n12\n\n598700\n5236790\n\nTerrace on the square\n";
        AddressService service = new AddressService();
        service.pendingKind = 92;
        AddressSearchTest.answer(service, reply);
        assertTrue(service.hasPois);
        assertEquals(1350, service.results[0].distanceM);
        Address.sortByDistance(service.results); // the list's distance order
        Address nearest = service.results[0];
        assertEquals("Cafe De Markt", nearest.label);
        assertEquals("Marktplein 12, Kleinhorst", nearest.subtitle());
        assertTrue(nearest.poiDetail().endsWith("Terrace on the square"));
        // the Call item, the list's phone icon and dialog 528 read the phone; detail 527 the title and info lines
        assertEquals("", nearest.phone);
        Address molen = service.results[1];
        assertEquals("0123-450107", molen.phone);
        assertEquals("Restaurant De Molen", molen.title);
        assertEquals("Dinner from 17:00", molen.infoLines[0]);
        // the box that "POI results on the map" fits
        assertEquals(598700, service.southWest.getLongitude());
        assertEquals(5237380, service.northEast.getLatitude());
    }

    @Test
    public void categoriesStartShownAndAHiddenOneStaysHidden() {
        MemoryPhone.fresh();
        Strings.categories = new HelpEntry[] { entry(101), entry(102), entry(7) };
        MemoryPhone.restart();
        assertTrue(Strings.categories[2].shown);
        assertTrue(Strings.categories[0].lastUsed != 0); // a default category counts as used
        assertEquals(0, Strings.categories[2].lastUsed);

        Strings.categories[1].shown = false; // unticked in "POI categories"
        RecordStorage.saveCategoryStates();
        Strings.categories = new HelpEntry[] { entry(101), entry(102), entry(7) };
        RecordStorage.loadAll();
        assertFalse(Strings.categories[1].shown);
        assertTrue(Strings.categories[0].shown);
    }

    private static HelpEntry entry(int id) {
        HelpEntry e = new HelpEntry();
        e.id = id;
        e.title = "c" + id;
        return e;
    }
}
