package app.device;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import app.device.ADR.HelpEntry;

/** Settings written by the options menus are the ones the next start loads (RMS kept in memory). */
public class RecordStorageTest {

    @Before
    public void freshDevice() {
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        if (CMidlet.instance == null) {
            CMidlet.instance = new CMidlet();
        }
        Strings.helpEntries = new HelpEntry[0];
        start();
    }

    private static void start() {
        RecordStorage.initStores();
        RecordStorage.loadAll();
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
        start();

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
