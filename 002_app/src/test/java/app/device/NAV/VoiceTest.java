package app.device.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.AudioPlayer;
import app.device.CMidlet;
import app.device.MemoryPhone;
import app.device.RecordStorage;
import app.device.Settings;
import app.device.GPS.GpsFix;
import app.device.GPS.GpsTracker;
import app.device.IO.HttpTask;
import app.device.UI.Dialog;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Voice guidance on the emulated phone's media API (the stand-in javax.microedition.media.Manager):
 * the API found, a voice pack from the stand-in server stored and its start sound played to the end,
 * and the announcement of the route's next step queued and played segment by segment.
 */
public class VoiceTest {

    /** A screen device for the download's progress dialog. */
    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    /** Settings at start-up, on a phone whose device file reports MMAPI (stubs' phone.xml). */
    static void phoneWithMedia() throws Exception {
        System.setProperty("microedition.media.version", "1.1");
        MemoryPhone.fresh();
        MemoryPhone.restart(); // the guidance settings' defaults
        Method m = Settings.class.getDeclaredMethod("detectMedia");
        m.setAccessible(true);
        m.invoke(null);
    }

    /** The voice en_f downloaded: the pack as the stand-in server sends it for /n4adata/en_f.auw. */
    static AudioPlayer download() throws Exception {
        AudioPlayer voice = AudioPlayer.getInstance();
        byte[] pack;
        try (InputStream in = VoiceTest.class.getResourceAsStream("/navserver/voices/en_f.auw")) {
            pack = in.readAllBytes();
        }
        HttpTask task = new HttpTask();
        RouteTest.set(task, "input", new ByteArrayInputStream(pack));
        RouteTest.set(task, "contentLength", Integer.valueOf(pack.length));
        RouteTest.set(voice, "loader", task);
        RouteTest.set(voice, "currentTrack", "en_f");
        RouteTest.set(voice, "progressDialog", new Dialog());
        assertTrue(voice.onReady(task));
        RouteTest.set(voice, "loader", null); // as onResult leaves it
        return voice;
    }

    /** The ids (size table) of the segments the player plays, until it has played the last to its end. */
    static List<Integer> played(AudioPlayer voice) throws Exception {
        Field index = AudioPlayer.class.getDeclaredField("playingId"), playing = AudioPlayer.class.getDeclaredField("playing");
        index.setAccessible(true);
        playing.setAccessible(true);
        List<Integer> ids = new ArrayList<Integer>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && playing.getBoolean(voice); Thread.sleep(5)) {
            int id = index.getInt(voice);
            if (id >= 0 && (ids.isEmpty() || ids.get(ids.size() - 1) != id)) ids.add(id);
        }
        return ids;
    }

    @Test
    public void mediaApiOffersVoiceForWavAndMidi() throws Exception {
        phoneWithMedia();
        assertTrue(Settings.hasMediaApi); // the Voice item and start-up step 3
        assertEquals(1 | 4, Settings.mediaCapabilities); // Device info: "Audio: WAVE MIDI"
    }

    @Test
    public void downloadedVoiceIsStoredAndItsStartSoundPlaysToTheEnd() throws Exception {
        phoneWithMedia();
        download();
        AudioPlayer.reload(); // the next start reads it from the record store
        AudioPlayer.getInstance().playStartSound();
        assertEquals(List.of(1), played(AudioPlayer.getInstance())); // sound 998: the first segment of voices.txt
    }

    /** A navigator on one of RouteTest's routes, with the voice en_f, at the given point of its drive. */
    static Navigator driveTo(String text, String route, int x, int y) throws Exception {
        GpsFix fix = GpsTracker.getInstance().gpsState;
        fix.ready = false; // no fix of an earlier drive while the route's summary shows
        Navigator nav = RouteTest.navigate(text, route);
        RouteTest.set(download(), "navigator", nav);
        Thread.sleep(2000); // the route's summary stays two seconds
        fix.ready = true;
        fix.status = 2;
        fix.fixQuality = 2;
        fix.speed = 30000;
        fix.position.setLatLon(x, y);
        nav.updatePosition(true);
        return nav;
    }

    @Test
    public void nextStepIsAnnouncedSegmentBySegment() throws Exception {
        phoneWithMedia();
        Navigator nav = driveTo(RouteTest.TEXT, RouteTest.ROUTE, 600300, 5236820); // 222 m before the turn into the Hoeveweg (type 16)
        assertEquals(16 | 200 << 15, nav.getRoute().currentGuide & 0x7FFFFFF);
        // in voices.txt, the segment of announcement 200 is the 66th, that of step 16 the 27th
        assertEquals(List.of(66, 27), played(AudioPlayer.getInstance()));
    }

    @Test
    public void roundaboutIsAnnouncedWithItsExit() throws Exception {
        phoneWithMedia();
        Navigator nav = driveTo(RouteTest.TEXT2, RouteTest.ROUTE2, 599000, 5236765); // on the Oosterstraat, 205 m before the roundabout
        assertEquals(33 | 400 << 15 | 2 << 10, nav.getRoute().currentGuide & 0x7FFFFFF); // its second exit
        // announcement 400 (the 68th segment), step 33 (the 43rd), exit 2 (the 75th), then sound 15335 (the
        // 22nd), as the step is a roundabout
        assertEquals(List.of(68, 43, 75, 22), played(AudioPlayer.getInstance()));
    }

    @Test
    public void noVoiceChosenAfterAVoiceLeavesPromptsSilent() throws Exception {
        phoneWithMedia();
        AudioPlayer voice = download();
        RouteTest.set(voice, "menu", new Menu(302, voice)); // Settings, Downloads, Voice
        voice.onCommand(new MenuCommand(148, 2)); // No voice
        voice.playStartSound(); // Sound, Test sound
        assertEquals(List.of(), played(voice));
    }

    /** A navigator on RouteTest's first route on a phone without the media API (no Voice item, no voice service). */
    static Navigator withoutMedia() throws Exception {
        GpsTracker.getInstance().gpsState.ready = false;
        Settings.hasMediaApi = false;
        return RouteTest.navigate(RouteTest.TEXT, RouteTest.ROUTE);
    }

    /** A reliable fix at the given point and speed (m/h). */
    static void fix(int x, int y, int speed) {
        GpsFix fix = GpsTracker.getInstance().gpsState;
        fix.ready = true;
        fix.status = 2;
        fix.fixQuality = 2;
        fix.speed = speed;
        fix.position.setLatLon(x, y);
    }

    @Test
    public void withoutMediaApiResumingTheRouteAtItsDestinationSaysSo() throws Exception {
        withoutMedia(); // the route, kept for "Resume route"
        Navigator nav = new Navigator(); // the next start
        RecordStorage.hasAccount = true; // a GPS receiver is chosen
        CMidlet.display = Display.getDisplay(CMidlet.instance); // for the summary's dialog
        try {
            fix(600700, 5237300, 0); // at the destination
            nav.updatePosition(true);
            nav.onRouteButton(); // Resume route
            assertEquals(10, nav.state); // already there: no route is requested
        } finally {
            RecordStorage.hasAccount = false;
        }
    }
}
