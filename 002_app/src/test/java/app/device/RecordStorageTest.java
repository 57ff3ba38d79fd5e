package app.device;

import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.Test;


/** Settings written by the options menus are the ones the next start loads (RMS kept in memory). */
public class RecordStorageTest {

    @Before
    public void freshDevice() {
        MemoryPhone.fresh();
        MemoryPhone.restart();
    }

    @Test
    public void optionsMenuSettingsSurviveARestart() {
        RecordStorage.listOptions[4] = true; // announcement menu 1024 ("last"), read by RouteGuide
        RecordStorage.pendingCount = 2;        // backlight mode 451
        RecordStorage.rowsPerPage = 2;         // recalculation badge 458
        RecordStorage.cursorPos = 3;           // audio format AMR (record 4)
        RecordStorage.bonusUnlocked = true;    // debug "Test GPS"
        RecordStorage.strictMode = true;       // theme 471
        RecordStorage.saveSettings();

        RecordStorage.listOptions[4] = false;
        RecordStorage.pendingCount = 0;
        RecordStorage.rowsPerPage = 0;
        RecordStorage.cursorPos = 0;
        RecordStorage.bonusUnlocked = false;
        RecordStorage.strictMode = false;
        MemoryPhone.restart();

        assertTrue(RecordStorage.listOptions[4]);
        assertEquals(2, RecordStorage.pendingCount);
        assertEquals(2, RecordStorage.rowsPerPage);
        assertEquals(3, RecordStorage.cursorPos);
        assertTrue(RecordStorage.bonusUnlocked);
        assertTrue(RecordStorage.strictMode);
        // the recalculation mode no longer overwrites the day brightness
        assertEquals(8, RecordStorage.dayBrightness);
    }

    @Test
    public void freshInstallGetsTheDefaults() {
        assertEquals(8, RecordStorage.dayBrightness);
        assertEquals(4, RecordStorage.colsPerPage);
        assertEquals(0, RecordStorage.rowsPerPage);
        assertTrue(RecordStorage.routeOptions[0]);
        assertFalse(RecordStorage.favoriteOptions[0]);
        assertEquals(30, RecordStorage.refreshSeconds);
        assertEquals(2, RecordStorage.lastVersion);
        assertEquals(4500, RecordStorage.timelimit);
        assertTrue(RecordStorage.showInfo);
    }
}
