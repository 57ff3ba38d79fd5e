/*
 * Checks favourites and history in RecordStorage as they read back after MemoryPhone.restart, so
 * each assertion sees what storage holds rather than the objects the test made. Writes go through
 * saveFavorite, assignSlot, addToHistory, removeFavorite, removeHistory and clearHistory; reads
 * through findFavoriteByKey, favoriteCount, history and historyCount.
 */
package app.device;

import static app.device.ADR.AddressTest.place;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.device.ADR.Address;

/** Favourites (store 3) and history (store 4) as the address lists read them back after a restart. */
public class FavouritesTest {

    /**
     * fresh then restart gives each test empty stores loaded as at start-up.
     */
    @Before
    public void freshDevice() throws Exception {
        MemoryPhone.fresh();
        MemoryPhone.restart();
    }

    @Test
    public void slotsStayUniqueAndFavouritesReadBackWhole() throws Exception {
        Address cafe = place("Kleinhorst", "Marktplein", "Cafe");
        cafe.houseNumber = "12";
        Address station = place("Kleinhorst", "Stationsweg", "Station");
        RecordStorage.saveFavorite(cafe);
        RecordStorage.saveFavorite(station);
        // Slot key 1 goes to the station first and then to the cafe; after the restart the cafe
        // holds key 1 and the station is back on key 0, so a key is held by one favourite at a
        // time.
        RecordStorage.assignSlot(station.recordId, 1);
        RecordStorage.assignSlot(cafe.recordId, 1); // home moves to the cafe
        MemoryPhone.restart();

        Address home = RecordStorage.findFavoriteByKey(1);
        assertEquals("Cafe", home.label);
        // detailLine joins the street and the house number with a space.
        assertEquals("Marktplein 12", home.detailLine());
        assertEquals("Station", RecordStorage.findFavoriteByKey(0).label);
        // no phone and no area were stored: the list and the search read them as empty text
        assertEquals("", home.phone);
        assertEquals("", home.area);

        // removeFavorite returns true for a stored record; after a restart one favourite is left
        // and key 1 finds nothing.
        assertTrue(RecordStorage.removeFavorite(home.recordId));
        MemoryPhone.restart();
        assertEquals(1, RecordStorage.favoriteCount());
        assertNull(RecordStorage.findFavoriteByKey(1));
    }

    /**
     * The memo and the type code are stored with a favourite and come back after a restart.
     */
    @Test
    public void aFavouritesNoteAndTypeReadBackAfterARestart() throws Exception {
        Address cafe = place("Kleinhorst", "Marktplein", "Cafe");
        cafe.memo = "Ring twice";
        cafe.typeCode = 7;
        RecordStorage.saveFavorite(cafe);
        MemoryPhone.restart();
        Address got = RecordStorage.findFavoriteByKey(0);
        assertEquals("Ring twice", got.memo);
        assertEquals(7, got.typeCode);
    }

    @Test
    public void historyTakesNewAddressesAfterDeleteAll() throws Exception {
        RecordStorage.addToHistory(place("Kleinhorst", "Marktplein", null));
        RecordStorage.clearHistory();
        assertTrue(RecordStorage.addToHistory(place("Kleinhorst", "Zuidweg", null)));
        MemoryPhone.restart();
        assertEquals(1, RecordStorage.historyCount());
    }

    @Test
    public void aCitySearchIsNotTakenForAPostcodeAfterARestart() throws Exception {
        RecordStorage.inputPostcode = null; // the address entry's postcode: the last search was by city
        RecordStorage.inputPlace = "Kleinhorst";
        RecordStorage.saveMainSettings();
        MemoryPhone.restart();
        assertNull(RecordStorage.inputPostcode);
        assertEquals("Kleinhorst", RecordStorage.inputPlace);
    }

    /**
     * The second Zuidweg entry repeats the first, so history holds two addresses; they are then
     * removed one by one and all at once, each change checked after a restart.
     */
    @Test
    public void historyKeepsEachAddressOnceAndDeletesOneByOneOrAllAtOnce() throws Exception {
        RecordStorage.addToHistory(place("Kleinhorst", "Marktplein", null));
        RecordStorage.addToHistory(place("Kleinhorst", "Zuidweg", null)); // another address in the same city is kept too
        RecordStorage.addToHistory(place("Kleinhorst", "Zuidweg", null)); // the same address is kept once
        MemoryPhone.restart();
        assertEquals(2, RecordStorage.historyCount());
        // history() returns a Vector of Address records; the first one's phone and area read back
        // as empty text, not null.
        Address first = (Address) RecordStorage.history().elementAt(0);
        assertEquals("", first.phone);
        assertEquals("", first.area);

        assertTrue(RecordStorage.removeHistory(first.recordId));
        MemoryPhone.restart();
        assertEquals(1, RecordStorage.historyCount());

        RecordStorage.clearHistory();
        MemoryPhone.restart();
        assertEquals(0, RecordStorage.historyCount());
    }
}
