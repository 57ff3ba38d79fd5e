package app.device;

import static org.junit.Assert.*;

import org.junit.Test;

/** The test-mode "Route parameters" form (MainScreen.showRouteForm): its captions as Strings reads them from strings.dat. */
public class RouteParametersTest {

    @Test
    public void everyFieldHasACaptionAndTheSwitchShowsItsState() {
        MemoryPhone.fresh();
        MemoryPhone.restart();
        Strings.initialize(); // start-up step 1: the bundled strings.dat
        assertEquals("Route parameters", Strings.getLabel(560));
        for (int id = 561; id <= 565; id++) {
            assertTrue("label " + id, Strings.getLabel(id).length() > 0);
        }
        // EntryForm.drawToggleItem: 214 for a switch that is off, 215 for on
        assertEquals("Off", Strings.getLabel(214));
        assertEquals("On", Strings.getLabel(215));
    }
}
