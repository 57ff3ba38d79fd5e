// Stand-in for the phone's media part (MMAPI's Manager), where MicroEmulator 2.0.4 lacks it: its own
// Manager reports no content types and its players need a sound device. This one comes before
// MicroEmulator's on the class path (the parts list stubs first) and reports the audio types its
// players play. A player goes through its states, plays the clip where the machine has a sound
// device, and reports the end of the clip after the clip's length either way; each step is logged
// ("media: ..."). The phone's microedition.media.version comes from its device file (phone.xml).
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class Manager {
    private static final String[] TYPES = { "audio/x-wav", "audio/basic", "audio/midi" };
    private static final Timer ENDS = new Timer("media ends", true);
    private static int players;

    public static String[] getSupportedContentTypes(String protocol) {
        return TYPES.clone();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!Arrays.asList(TYPES).contains(type)) {
            throw new MediaException("no player for " + type);
        }
        return new ClipPlayer(stream.readAllBytes(), type);
    }

    public static Player createPlayer(String locator) throws MediaException {
        throw new MediaException("no player for " + locator);
    }

    /** A sine tone of the MIDI note (69 = 440 Hz), as 8 kHz 8-bit samples played like a wav clip. */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        byte[] pcm = new byte[8 * duration];
        double hz = 440 * Math.pow(2, (note - 69) / 12.0);
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (1.27 * volume * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                    AudioFileFormat.Type.WAVE, wav);
            new ClipPlayer(wav.toByteArray(), TYPES[0]).start();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static final class ClipPlayer implements Player {
        private final byte[] data;
        private final String type;
        private final int id = ++players;
        private final Vector<PlayerListener> listeners = new Vector<>();
        private int state = UNREALIZED;
        private long duration = TIME_UNKNOWN;
        private long mediaTime;
        private long startedAt;
        private TimerTask end;
        private AutoCloseable sound;

        ClipPlayer(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        /** The clip's length in microseconds, read from its header. */
        public synchronized void realize() throws MediaException {
            check();
            if (state != UNREALIZED) {
                return;
            }
            try {
                if (type.equals("audio/midi")) {
                    duration = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
                } else {
                    AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                    duration = (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
                }
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }

        public synchronized void prefetch() throws MediaException {
            realize();
            state = Math.max(state, PREFETCHED);
        }

        public void start() throws MediaException {
            synchronized (this) {
                prefetch();
                if (state == STARTED) {
                    return;
                }
                state = STARTED;
                startedAt = System.currentTimeMillis();
                sound = play();
                final TimerTask task = new TimerTask() {
                    public void run() {
                        synchronized (ClipPlayer.this) {
                            if (end != this) {
                                return;
                            }
                            halt();
                            mediaTime = duration;
                        }
                        send(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                    }
                };
                end = task;
                ENDS.schedule(task, Math.max(0, (duration - mediaTime) / 1000));
            }
            send(PlayerListener.STARTED, Long.valueOf(mediaTime));
        }

        /** Plays from the media time where there is a sound device; null where there is none. */
        private AutoCloseable play() {
            try {
                if (type.equals("audio/midi")) {
                    Sequencer seq = MidiSystem.getSequencer();
                    seq.open();
                    seq.setSequence(new ByteArrayInputStream(data));
                    seq.setMicrosecondPosition(mediaTime);
                    seq.start();
                    return seq;
                }
                Clip clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
                clip.setMicrosecondPosition(mediaTime);
                clip.start();
                return clip;
            } catch (Exception e) {
                return null;
            }
        }

        /** Leaves STARTED: the end is called off and the sound stopped; the media time is kept. */
        private void halt() {
            end.cancel();
            end = null;
            mediaTime = getMediaTime();
            try {
                if (sound != null) {
                    sound.close();
                }
            } catch (Exception e) {
                // the sound device went away
            }
            sound = null;
            state = PREFETCHED;
        }

        public void stop() throws MediaException {
            synchronized (this) {
                check();
                if (state != STARTED) {
                    return;
                }
                halt();
            }
            send(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }

        public synchronized void deallocate() {
            if (state == STARTED) {
                halt();
            }
            state = Math.min(state, REALIZED);
        }

        public void close() {
            synchronized (this) {
                if (state == CLOSED) {
                    return;
                }
                deallocate();
                state = CLOSED;
            }
            send(PlayerListener.CLOSED, null);
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("a clip plays from where it stopped");
        }

        public synchronized long getMediaTime() {
            return state == STARTED ? Math.min(duration, mediaTime + 1000 * (System.currentTimeMillis() - startedAt)) : mediaTime;
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
            // each clip plays once
        }

        public void addPlayerListener(PlayerListener l) {
            listeners.addElement(l);
        }

        public void removePlayerListener(PlayerListener l) {
            listeners.removeElement(l);
        }

        public Control getControl(String name) {
            return null;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        /** Tells the listeners outside the player's lock, so that they may call it back. */
        private void send(String event, Object value) {
            System.out.println("media: player " + id + " (" + type + ", " + duration / 1000 + " ms) " + event
                    + (sound == null && event == PlayerListener.STARTED ? " (no sound device)" : ""));
            for (PlayerListener l : new Vector<>(listeners)) {
                try {
                    l.playerUpdate(this, event, value);
                } catch (RuntimeException e) {
                    e.printStackTrace(); // as a phone does, the player carries on
                }
            }
        }
    }
}
