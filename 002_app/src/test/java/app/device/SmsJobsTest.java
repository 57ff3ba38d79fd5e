/*
 * Checks that RecordStorage data outlives a simulated restart on MemoryPhone's in-memory record
 * stores. Each test sets static fields, saves them, clears some, calls MemoryPhone.restart and
 * then asserts what the next start loaded. The received-SMS test reaches a private static handler
 * through reflection.
 */
package app.device;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import app.device.ADR.Address;
import app.device.IO.SmsMessenger;

/** Alarm numbers, a received position SMS and "reset all data", on record stores kept in memory. */
public class SmsJobsTest {

    @Before
    public void freshDevice() {
        // Every test begins from fresh stores followed by a start, so data saved by one test is
        // not there for the next.
        MemoryPhone.fresh();
        MemoryPhone.restart();
    }

    @Test
    public void alarmNumbersSurviveARestartAndANameUnlocksNothing() {
        RecordStorage.primaryNumbers[0] = "0612345678";
        RecordStorage.secondaryNumbers[1] = "+31622223333";
        RecordStorage.licenseKeyA = "Jan";
        RecordStorage.licenseKeyB = "Piet";
        RecordStorage.saveLabels();
        // Only the two numbers are cleared, so these asserts can pass only if saveLabels wrote
        // them and the restart read them back.
        RecordStorage.primaryNumbers[0] = null;
        RecordStorage.secondaryNumbers[1] = null;
        MemoryPhone.restart();

        assertEquals("0612345678", RecordStorage.primaryNumbers[0]);
        assertEquals("+31622223333", RecordStorage.secondaryNumbers[1]);
        assertEquals("Piet", RecordStorage.licenseKeyB);
        // With names in both key fields, hasNotes and vibrate must still be off after the reload.
        assertFalse(RecordStorage.hasNotes);
        assertFalse(RecordStorage.vibrate);
    }

    @Test
    public void aReceivedPositionIsAnSmsHistoryItemNamedByItsText() throws Exception {
        // The handler is private, so it is found by its exact parameter types and made accessible;
        // invoke gets null because the method is static.
        Method received = SmsMessenger.class.getDeclaredMethod("handlePosition", String.class, TokenReader.class);
        received.setAccessible(true);
        // the fields after the message header, as the app's "send to app" writes them
        received.invoke(null, "sms://+31600000002", new TokenReader("598800,5236900,005\u00b059'16.8\" E,052\u00b022'08.4\" N"));

        // The handler is expected to leave the new item in lastDestination and put the same object
        // in the history list.
        Address item = RecordStorage.lastDestination;
        assertTrue(RecordStorage.history().contains(item));
        assertEquals(5, item.kind);
        // the history list shows only items with a city
        assertEquals("005\u00b059'16.8\" E", item.city);
        // The first two fields of the message give the point: 598800 as longitude and 5236900 as
        // latitude.
        assertEquals(598800, item.point.getLongitude());
        assertEquals(5236900, item.point.getLatitude());
    }

    @Test
    public void resetAllDataEmptiesTheSettingsButKeepsTheOwnIdentity() {
        RecordStorage.primaryNumbers[0] = "0612345678";
        RecordStorage.saveLabels();
        RecordStorage.disclaimerAccepted = true;
        RecordStorage.saveSettings();
        Address own = new Address(598648, 5236770);
        own.city = "Kleinhorst";
        RecordStorage.userProfile = own;
        RecordStorage.saveStartItem();

        CMidlet app = CMidlet.instance;
        CMidlet.instance = null; // no MIDlet to close here
        RecordStorage.resetAllStores();
        // The app instance is put back right away, so later tests still find it.
        CMidlet.instance = app;
        // Cleared so that the city assert below can pass only if the restart reloads the saved
        // start item.
        RecordStorage.userProfile = null;
        MemoryPhone.restart();

        assertNull(RecordStorage.primaryNumbers[0]);
        assertFalse(RecordStorage.disclaimerAccepted); // the disclaimer is asked again
        assertEquals("Kleinhorst", RecordStorage.userProfile.city);
    }
}
