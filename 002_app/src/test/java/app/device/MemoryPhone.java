/*
 * Sets up an emulated phone for tests, with record stores in memory. fresh() installs a proxy
 * MicroEmulator that answers getAppProperty from the Navigation.jad properties and
 * getRecordStoreManager with a new in-memory manager, creates the MIDlet if none exists and
 * empties the POI categories. noNetwork() registers an http connector whose calls fail. restart()
 * resets RecordStorage's address lists and loaded flags by reflection, then opens and reads the
 * stores; the tests call it after fresh().
 */
package app.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.util.MemoryRecordStoreManager;

import app.device.ADR.HelpEntry;

/**
 * For the tests: a new phone whose record stores are kept in memory, with the MIDlet created (its properties those of
 * Navigation.jad) and no POI categories.
 */
public final class MemoryPhone {
    /**
     * Loaded on the first fresh() call and kept, so the file is read only once while each call
     * still gets a new record store manager.
     */
    private static final Properties jad = new Properties();

    public static void fresh() {
        // A new manager on each call, so records written by an earlier test are gone.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        if (jad.isEmpty()) {
            try (FileInputStream in = new FileInputStream("Navigation.jad")) {
                jad.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MemoryPhone.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("getAppProperty")) {
                            return jad.getProperty((String) a[0]);
                        }
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        // An existing instance is kept, so one MIDlet serves every test in the run.
        if (CMidlet.instance == null) {
            CMidlet.instance = new CMidlet();
        }
        Strings.categories = new HelpEntry[0];
    }

    /** The phone's http:// requests (the map's tiles) find no network. */
    public static void noNetwork() {
        ImplFactory.registerGCF("http", Proxy.newProxyInstance(MemoryPhone.class.getClassLoader(),
                new Class[] { ConnectorDelegate.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws IOException {
                        // Every method of the delegate, not only opening, throws this exception.
                        throw new IOException("no network");
                    }
                }));
    }

    /** A start of the MIDlet: the address lists are empty, the record stores are opened and read. */
    public static void restart() {
        try {
            // Emptying the lists and clearing the flags stops entries from an earlier start from
            // surviving into the next load.
            for (String name : new String[] { "favoriteItems", "historyItems" }) {
                Field f = RecordStorage.class.getDeclaredField(name);
                f.setAccessible(true);
                ((Vector) f.get(null)).removeAllElements();
            }
            for (String name : new String[] { "favoritesLoaded", "historyLoaded" }) {
                Field f = RecordStorage.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (Exception e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        RecordStorage.initStores();
        RecordStorage.loadAll();
    }
}
