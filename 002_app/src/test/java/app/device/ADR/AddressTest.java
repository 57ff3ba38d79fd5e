/*
 * Checks that an Address survives serialize and parse through TokenReader, that address lists sort
 * by city and then street, and that phone and URL inputs are told apart. place builds every test
 * address at the same coordinates, so comparePosition between any two of them is 0 and only the
 * text fields differ.
 */
package app.device.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.TokenReader;

import java.util.Vector;

import org.junit.Test;

public class AddressTest {
    public static Address place(String city, String street, String label) {
        Address a = new Address(512140, 5209070);
        a.city = city;
        a.street = street;
        a.label = label;
        return a;
    }

    @Test
    public void smsAddressSurvivesTheTrip() {
        Address sent = place("Utrecht", "Oudegracht, west", "Home");
        sent.houseNumber = "12";
        Address got = new Address();
        assertTrue(got.parse(new TokenReader(sent.serialize())));
        assertEquals("Home", got.label);
        // The comma in the street, which separates fields in the serialized text, comes back as a
        // space, so "Oudegracht, west" reads back with two spaces.
        assertEquals("Oudegracht  west", got.street);
        assertEquals("12", got.houseNumber);
        assertEquals(0, got.comparePosition(sent));
        // Text of the right field shape but with a non-numeric field is refused: parse returns
        // false.
        assertFalse(new Address().parse(new TokenReader("0,0,0,x")));
    }

    @Test
    public void listsSortByCityThenStreet() {
        Vector v = new Vector();
        v.addElement(place("utrecht", "B", null));
        v.addElement(place("Amsterdam", "Z", null));
        v.addElement(place("Utrecht", "A", null));
        Address.sort(v);
        assertEquals("Amsterdam", ((Address) v.elementAt(0)).city);
        assertEquals("A", ((Address) v.elementAt(1)).street);
        // compareTo treats the two Utrecht entries as equal despite their case and streets, while
        // sort still puts street A before street B.
        assertEquals(0, ((Address) v.elementAt(1)).compareTo((Address) v.elementAt(2)));
    }

    @Test
    public void phoneAndUrlChecks() {
        assertTrue(Address.isValidPhone("+31612345678"));
        // A lone "+" with no digits is not a phone number, and neither is a short number
        // containing a dash.
        assertFalse(Address.isValidPhone("+"));
        assertFalse(Address.isValidPhone("06-1234"));
        assertTrue(Address.isValidUrl(Address.normalizeUrl("example.org")));
        assertFalse(Address.isValidUrl("http://"));
    }
}
