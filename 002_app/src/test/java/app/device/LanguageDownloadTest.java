package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import app.device.IO.HttpTask;

/** Options, Language: a downloaded language is kept in store 1 (record 0 its code, record 1 its data). */
public class LanguageDownloadTest {

    @After
    public void bundledStringsAgain() {
        Strings.initialize();
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoLanguageNamedAsLoaded() throws Exception {
        MemoryPhone.fresh();
        MemoryPhone.restart();
        Strings.initialize(); // the bundled strings.dat
        byte[] dat = HttpTask.readResource("/res/strings.dat");
        HttpTask task = new HttpTask();
        Field input = HttpTask.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(task, new ByteArrayInputStream(dat, 0, 6000)); // the connection drops among the sections
        Field pending = Strings.class.getDeclaredField("pendingLang");
        pending.setAccessible(true);
        pending.set(Strings.getInstance(), "en");

        assertFalse(Strings.getInstance().onReady(task));
        assertNull(RecordStorage.readString(1, 0)); // the list and the start prompt read this code
    }
}
