package app.device;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import app.device.ADR.HelpEntry;

/** For the tests: a new phone whose record stores are kept in memory, with the MIDlet created and no POI categories. */
public final class MemoryPhone {
    public static void fresh() {
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MemoryPhone.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? rms
                                : m.getName().equals("getAppProperty") ? appProperty((String) a[0]) : null;
                    }
                }));
        if (CMidlet.instance == null) {
            CMidlet.instance = new CMidlet();
        }
        Strings.helpEntries = new HelpEntry[0];
    }

    /** The MIDlet's property as the emulator reads it from Navigation.jad. */
    static String appProperty(String key) {
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("Navigation.jad"))) {
                if (line.startsWith(key + ":")) return line.substring(key.length() + 1).trim();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /** A start of the MIDlet: the address lists are empty, the record stores are opened and read. */
    public static void restart() {
        try {
            for (String name : new String[] { "ownedItems", "historyItems" }) {
                Field f = RecordStorage.class.getDeclaredField(name);
                f.setAccessible(true);
                ((Vector) f.get(null)).removeAllElements();
            }
            for (String name : new String[] { "ownedLoaded", "favoritesLoaded" }) {
                Field f = RecordStorage.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        RecordStorage.initStores();
        RecordStorage.loadAll();
    }
}
