package app.device;

import static org.junit.Assert.assertEquals;

import app.device.ADR.Address;

import org.junit.Test;

/** Preset places (Strings.positions, from strings.dat): the list's phone icon and the Call item read a place's phone. */
public class PresetPlacesTest {

    @Test
    public void aPresetsFourthTextIsItsPhone() {
        MemoryPhone.fresh();
        Strings.initialize(); // start-up step 1: the bundled strings.dat
        Address[] presets = Strings.positions();
        assertEquals("Central Station", presets[0].label);
        assertEquals("0123-450201", presets[0].phone);
        assertEquals("", presets[2].phone); // the town centre has none
    }
}
