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
        RecordStorage.junctionTurnAnnouncements[4] = true; // announcement menu 1024 ("last"), read by RouteGuide
        RecordStorage.backlightSetting = 2;    // backlight mode 451
        RecordStorage.badgeMode = 2;           // recalculation badge 458
        RecordStorage.audioFormat = 3;         // audio format AMR (record 4)
        RecordStorage.bonusUnlocked = true;    // debug "Test GPS"
        RecordStorage.strictMode = true;       // theme 471
        RecordStorage.saveSettings();

        RecordStorage.junctionTurnAnnouncements[4] = false;
        RecordStorage.backlightSetting = 0;
        RecordStorage.badgeMode = 0;
        RecordStorage.audioFormat = 0;
        RecordStorage.bonusUnlocked = false;
        RecordStorage.strictMode = false;
        MemoryPhone.restart();

        assertTrue(RecordStorage.junctionTurnAnnouncements[4]);
        assertEquals(2, RecordStorage.backlightSetting);
        assertEquals(2, RecordStorage.badgeMode);
        assertEquals(3, RecordStorage.audioFormat);
        assertTrue(RecordStorage.bonusUnlocked);
        assertTrue(RecordStorage.strictMode);
        // the recalculation mode no longer overwrites the day brightness
        assertEquals(8, RecordStorage.dayBrightness);
    }

    @Test
    public void freshInstallGetsTheDefaults() {
        assertEquals(8, RecordStorage.dayBrightness);
        assertEquals(4, RecordStorage.nightBrightness);
        assertEquals(0, RecordStorage.badgeMode);
        assertTrue(RecordStorage.turnAnnouncements[0]);
        assertFalse(RecordStorage.signedExitAnnouncements[0]);
        assertEquals(30, RecordStorage.corridorKm);
        assertEquals(2, RecordStorage.lastServer);
        assertEquals(4500, RecordStorage.highwayMinLength);
        assertTrue(RecordStorage.showInfo);
    }
}
