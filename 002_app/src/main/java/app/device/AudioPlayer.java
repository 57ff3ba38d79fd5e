/*
 * Plays spoken announcements from a voice pack: a byte blob with a 48-byte header, a sound index
 * of 7-byte entries, a segment table of one-byte segment numbers, a size table of 9-byte entries,
 * and segment audio held either inline after dataOffset or in separate record-store records.
 * playById, nextTrack and handleCommand turn sound ids into segment numbers through findIndex and
 * queueSegment and push them into a 40-slot ring buffer. startPlayback drains that buffer by
 * building a player (createPlayer) and starting it (startNext), and the end-of-media event
 * schedules onTimer to carry on with the next item. Voice packs are picked in a menu and fetched
 * with HttpTask, whose onReady callback parses and stores the pack while onResult reports the
 * outcome. The buffer is guarded by its own monitor, the player slots by lock, and nothing plays
 * until loadData has set data, because findIndex returns -1 while it is null.
 */
package app.device;

import app.device.NAV.Navigator;
import app.device.NAV.SymbolInfo;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
implements PlayerListener, ConnectionListener, DialogListener, TimerListener, CommandHandler {
    /**
     * Set by the constructor and only read by ensureReady, which refuses all playback while it is
     * false.
     */
    private boolean ready;
    private boolean loaded;
    private boolean playing;
    /**
     * True when the voice prompt or menu opened during startup; dismissing or choosing then calls
     * CMidlet.advanceStartup instead of returning to the menu.
     */
    private boolean atStartup;
    /**
     * Next sound-index entry that nextTrack queues; it wraps to 0 once it reaches trackCount.
     */
    int currentIndex;
    /**
     * Size-table id of the segment in the prepared next slot, moved into playingId by startNext.
     */
    private int nextId;
    /**
     * Size-table id of the segment now playing, or -1; navigate and rewind do nothing while it is
     * 0.
     */
    private int playingId = -1;
    /**
     * Timestamps compared by navigate and rewind so that each is blocked for 2000 units after the
     * other.
     */
    private int lastRewindTime;
    private int lastNavigateTime;
    private Menu menu;
    private Navigator navigator;
    private static AudioPlayer instance;
    /**
     * Bit set filled by detectSupportedTypes: 1 wav, 2 tone sequence, 4 midi, 8 mp3, 64 amr, 128
     * amr-wb.
     */
    private int capabilities;
    private String toneType;
    private String wavType;
    private String mp3Type;
    private String amrType;
    /**
     * Ring buffer of segment numbers: head == tail means empty, and one slot stays unused, so at
     * most 39 items wait.
     */
    private int queueHead;
    private int queueTail;
    private int[] queue = new int[40];
    private Player currentPlayer;
    private InputStream currentStream;
    private Player nextPlayer;
    private InputStream nextStream;
    /**
     * Pack bytes: the whole bundled or stored pack, or after a download only the header and tables
     * up to dataOffset; an empty array marks the "no voice" choice.
     */
    private byte[] data;
    /**
     * Header fields set by parseHeader; the offsets are byte positions within data.
     */
    private int formatFlags;
    private int trackCount;
    private int indexOffset;
    private int tableOffset;
    private int sizeOffset;
    private int segmentCount;
    private int dataOffset;
    /**
     * Name stored in record 0 with the pack; "---" stands for the "no voice" choice.
     */
    private String currentName;
    /**
     * Voice file being chosen or downloaded; while it is non-null, dialog results 22 and 23 act on
     * the download rather than on the menu.
     */
    private String currentTrack;
    /**
     * Per-segment cache, sizes and ids, rebuilt by readSegmentTable each time a header is read.
     */
    private byte[][] segments;
    private int[] segmentIds;
    private int[] segmentSizes;
    /**
     * Segments stored so far and the estimated bytes each, used only for the progress bar.
     */
    private int loadedCount;
    private int bytesPerSegment;
    /**
     * Non-null while a download runs; ensureReady and loadSegment refuse to work during that time.
     */
    private HttpTask loader;
    private Object lock = new Object();
    private Dialog progressDialog;

    /**
     * Supported types are detected before anything else, since capabilities decide which packs
     * parseHeader accepts; stopPlayers then starts with an empty queue and no players.
     */
    public AudioPlayer() {
        this.ready = true;
        this.currentIndex = 0;
        this.detectSupportedTypes();
        this.lastRewindTime = this.lastNavigateTime = Utils.timeStamp();
        this.stopPlayers();
    }

    /**
     * Sound-index entry n holds a 4-byte id, a flag byte at offset 4 and, at offset 5, the start
     * of its run in the segment table; the next entry's start marks its end. For example, starts
     * 10 and 13 queue the three segment numbers at tableOffset+10 to +12. Empty runs and runs
     * longer than 16 queue nothing.
     */
    private void queueSegment(int n) {
        if (n < 0 || n >= this.trackCount) {
            return;
        }
        int dir = this.indexOffset + n * 7;
        int start = HttpTask.readUnsignedShort(this.data, dir + 5);
        // the last entry runs to the end of the segment table
        int end = n + 1 == this.trackCount ? this.dataOffset - this.tableOffset : HttpTask.readUnsignedShort(this.data, dir + 5 + 7);
        int count = end - start;
        if (count <= 0 || count > 16) {
            return;
        }
        int db = start + this.tableOffset;
        for (int seg = 0; seg < count; ++seg) {
            // A full buffer makes enqueue return false, and the remaining segments of this run are
            // dropped silently.
            this.enqueue(HttpTask.readUnsignedByte(this.data, db));
            ++db;
        }
    }

    /**
     * cmd carries a sound id in its low 27 bits, a lead-in kind in bits 27 to 29, and in the sign
     * bit a flag that suppresses the follow-up. It returns false when the id has no index entry or
     * there is no next step, and true otherwise even if nothing was queued.
     */
    private boolean handleCommand(int cmd) {
        int followUpIndex = 0;
        SymbolInfo nextStep = this.navigator.getNextStep();
        int stepIdx = this.findIndex(cmd & 0x7FFFFFF);
        if (stepIdx < 0 || nextStep == null) {
            return false;
        }
        BacklightController.applyLevel(4, 10000);
        // Kind 2 queues sound 993 and kind 3 queues sound 992 ahead of the step's own sound; other
        // kinds add no lead-in.
        switch (cmd >> 27 & 7) {
            case 2: {
                this.queueSegment(this.findIndex(993));
                break;
            }
            case 3: {
                this.queueSegment(this.findIndex(992));
                break;
            }
        }
        // The lead-ins 9191 = 999 | 8 << 10 and 10215 = 999 | 9 << 10 go with the step's flag bits 8
        // and 9 (256, 512), which parseTurns also sets from lane flag 4, as the extra sound 13 below
        // goes with bit 13 (8192).
        if (nextStep.hasBridge) {
            this.queueSegment(this.findIndex(9191));
        }
        if (nextStep.hasTunnel) {
            this.queueSegment(this.findIndex(10215));
        }
        this.queueSegment(stepIdx);
        if (nextStep.hasTone) {
            this.queueSegment(this.findIndex(994 | nextStep.toneIndex << 10));
        }
        int attrs = this.indexOffset + stepIdx * 7;
        // The flag byte at offset 4 of the step's index entry; bit 1 allows a follow-up
        // announcement.
        int entryFlags = this.data[attrs + 4];
        boolean isTransport = nextStep.type == 53 || nextStep.type == 54;
        // At most one extra sound is queued, in the priority order blocked, isTollRoad, isRoundabout;
        // blocked is skipped for kinds 53 and 54. Queuing one ends the announcement without the
        // follow-up.
        int extraSound = -1;
        if (nextStep.blocked && !isTransport) {
            extraSound = 10;
        } else if (nextStep.isTollRoad) {
            extraSound = 13;
        } else if (nextStep.isRoundabout) {
            extraSound = 14;
        }
        if (extraSound != -1) {
            this.queueSegment(this.findIndex(999 | extraSound << 10));
            return true;
        }
        // The follow-up needs both the entry flag and a clear sign bit in cmd.
        if ((entryFlags & 1) != 0 && (cmd & Integer.MIN_VALUE) == 0) {
            SymbolInfo followup = this.navigator.getStepAfter();
            if (followup != null) {
                // The display type is first looked up with bit 0x20000 added and then without it;
                // with no match only the main sound plays.
                int soundIdx = this.findIndex(0x20000 | followup.displayType);
                if (soundIdx < 0) {
                    soundIdx = this.findIndex(followup.displayType);
                }
                if (soundIdx < 0) {
                    return true;
                }
                // Sound 997 is queued as a joining piece between the step and its follow-up.
                this.queueSegment(this.findIndex(997));
                followUpIndex = soundIdx;
            } else {
                if (nextStep.exitNumber < 2) {
                    return true;
                }
                // Without a following step, a count (exitNumber) of 2 or more is announced, e.g. count 3
                // looks up 996 | 3072 = 4068.
                followUpIndex = this.findIndex(996 | nextStep.exitNumber << 10);
            }
            this.queueSegment(followUpIndex);
            return true;
        }
        return true;
    }

    /**
     * Returns false when the buffer is full. For example, with tail 39 the next slot wraps to 0,
     * and if head is 0 the item is refused.
     */
    private boolean enqueue(int item) {
        int next;
        synchronized (this.queue) {
            next = this.queueTail + 1;
            if (next >= 40) {
                next = 0;
            }
            if (next == this.queueHead) {
                return false;
            }
            this.queue[this.queueTail] = item;
            this.queueTail = next;
        }
        return true;
    }

    /**
     * Clearing currentTrack makes result 22 of this dialog open the voice menu rather than start a
     * download.
     */
    private void showDialog() {
        this.atStartup = true;
        this.currentTrack = null;
        Dialog.open(Strings.getLabel(146), Strings.getLabel(145), 65, this);
    }

    public final boolean supportsAudio() {
        // 75 is 1|2|8|64, so only wav, tone, mp3 or amr count; midi or amr-wb alone do not.
        return (this.capabilities & 75) != 0;
    }

    private void detectSupportedTypes() {
        // A null protocol asks the platform for every content type it can play.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; ++i) {
            if (types[i].equals("audio/wav") || types[i].equals("audio/x-wav")) {
                this.wavType = types[i];
                this.capabilities |= 1;
            }
            if (types[i].equals("audio/midi")) {
                this.capabilities |= 4;
            }
            // Device code 101 never gets the tone bit, even if the type is listed.
            if (types[i].equals("audio/x-tone-seq") && Settings.deviceCode != 101) {
                this.toneType = types[i];
                this.capabilities |= 2;
            }
            if (types[i].equals("audio/mpeg3") || types[i].equals("audio/mp3")) {
                this.mp3Type = types[i];
                this.capabilities |= 8;
            }
            if (types[i].equals("audio/amr")) {
                this.amrType = types[i];
                this.capabilities |= 64;
            }
            if (!types[i].equals("audio/amr-wb")) continue;
            this.capabilities |= 128;
        }
        // Device code 401 loses the mp3 bit (8) after the scan.
        if (Settings.deviceCode == 401) {
            this.capabilities &= -9;
        }
    }

    /**
     * Drops all pending items at once by making head and tail equal.
     */
    private void clearQueue() {
        synchronized (this.queue) {
            this.queueTail = 0;
            this.queueHead = 0;
        }
    }

    /**
     * Close errors are swallowed so cleanup paths can go on closing the player.
     */
    private static void closeStream(InputStream s) {
        try {
            s.close();
        }
        catch (Throwable thr) {
        }
    }

    public final void onCommand(MenuCommand cmd) {
        // Items 9000 to 9998 are the voice entries added by showMenu.
        if (cmd.type >= 9000 && cmd.type < 9999) {
            this.loadSelectedTrack(false);
            return;
        }
        switch (cmd.type) {
            // 3 is the back command of the voice list, which is built with Menu.init.
            case 3:
            case 16001: 
            case 21: {
                if (this.atStartup) {
                    CMidlet.advanceStartup();
                }
                return;
            }
            // 148 is the "no voice" item: an empty pack is stored under "---" and the menu marks
            // it.
            case 148: {
                this.setEmptyData();
                this.updateMenuSelection();
                if (this.atStartup) {
                    CMidlet.advanceStartup();
                }
                return;
            }
        }
    }

    /**
     * Size-table entry i starts at sizeOffset + 9*i, with a 24-bit little-endian size at offset 4
     * and a 16-bit id at offset 7. The cache array is recreated empty, so segments are read again
     * on next use.
     */
    private boolean readSegmentTable() {
        int p = this.sizeOffset;
        int count = this.segmentCount;
        this.segments = new byte[count][];
        this.segmentSizes = new int[count];
        this.segmentIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.segmentSizes[i] = HttpTask.readInt24LE(this.data, p + 4);
            this.segmentIds[i] = HttpTask.readUnsignedShort(this.data, p + 7);
            p += 9;
        }
        return true;
    }

    /**
     * Returns -1 when empty; queued items are unsigned bytes, so -1 never clashes with one.
     */
    private int dequeue() {
        int item;
        synchronized (this.queue) {
            if (this.queueTail == this.queueHead) {
                return -1;
            }
            item = this.queue[this.queueHead];
            if (++this.queueHead >= 40) {
                this.queueHead = 0;
            }
        }
        return item;
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private InputStream openStream(int n) {
        byte[] segment;
        if (this.data == null) {
            return null;
        }
        if ((segment = this.loadSegment(n)) == null) {
            return null;
        }
        return new ByteArrayInputStream(segment, 0, segment.length);
    }

    public final int getCapabilities() {
        return this.capabilities;
    }

    /**
     * Linear scan of the 4-byte little-endian ids in the sound index, returning the entry
     * position, not the id.
     */
    private int findIndex(int soundId) {
        if (this.data == null) {
            return -1;
        }
        if (soundId == -1) {
            return -1;
        }
        int p = this.indexOffset;
        for (int i = 0; i < this.trackCount; ++i) {
            if (HttpTask.readIntLE(this.data, p) == soundId) {
                return i;
            }
            p += 7;
        }
        return -1;
    }

    private boolean hasData() {
        if (this.data != null) {
            return true;
        }
        // The "no voice" marker counts as having data, so begin does not prompt again after that
        // choice.
        return this.currentName != null && this.currentName.equals("---");
    }

    public static void reload() {
        AudioPlayer.getInstance().loadData();
    }

    public static void begin() {
        // The download prompt appears only when Settings.promptDownload is set, nothing is stored
        // and deviceCode is non-zero; otherwise startup continues at once.
        if (Settings.promptDownload && !AudioPlayer.getInstance().hasData() && Settings.deviceCode != 0) {
            AudioPlayer.getInstance().showDialog();
        } else {
            CMidlet.advanceStartup();
        }
    }

    private void resetData() {
        this.data = null;
        this.formatFlags = 0;
        this.segmentCount = 0;
        this.trackCount = 0;
        this.segments = null;
        this.segmentSizes = null;
        this.segmentIds = null;
    }

    private boolean loadData() {
        // Record 0 holds the pack name and record 1 the pack bytes written by storeNamed.
        this.currentName = RecordStorage.readString(2, 0);
        this.data = RecordStorage.readRecord(2, 1);
        if (!this.loadHeaderAndTable()) {
            this.resetData();
        }
        // The bundled pack is used only when nothing valid is stored and no wav type is supported,
        // and its name becomes "default".
        if (this.data == null && this.wavType == null) {
            this.data = HttpTask.readResource("/res/audio.aut");
            this.currentName = "default";
            if (!this.loadHeaderAndTable()) {
                this.resetData();
            }
        }
        // True when a usable pack or the "no voice" marker is present.
        return this.currentName != null && this.currentName.equals("---") || this.data != null;
    }

    /**
     * Returns the cached bytes of segment n, loading them on first use, or null when n is out of
     * range, a download runs or no table is read.
     */
    private byte[] loadSegment(int n) {
        if (n < 0 || n >= this.segmentCount) {
            return null;
        }
        if (this.loader != null) {
            return null;
        }
        if (this.segments == null) {
            return null;
        }
        if (this.segments[n] == null) {
            // A downloaded pack keeps only header and tables, so its segments come from record
            // n+3, where storeSegment put them.
            if (this.data == null || this.data.length <= this.dataOffset) {
                this.segments[n] = RecordStorage.readRecord(2, n + 3);
            } else {
                // Inline segments follow one another from dataOffset; for example, sizes 100 and
                // 250 place segment 2 at dataOffset+350.
                int start = this.dataOffset;
                for (int i = 0; i < n; ++i) {
                    start += this.segmentSizes[i];
                }
                if (start < 0 || start + this.segmentSizes[n] > this.data.length) {
                    return null;
                }
                this.segments[n] = Utils.copyBytes(this.data, start, this.segmentSizes[n]);
            }
        }
        return this.segments[n];
    }

    public final void onResult(Dialog d, int action) {
        switch (action) {
            // Without a pending download, 23 falls through into the handling of 20.
            case 23: {
                if (this.currentTrack != null) {
                    return;
                }
            }
            case 20: {
                // At startup the dialog closes the step and continues startup; otherwise the menu
                // only re-marks the stored voice.
                if (this.atStartup) {
                    CMidlet.advanceStartup();
                    return;
                }
                this.updateMenuSelection();
                break;
            }
            case 22: {
                // With a chosen track this confirms the download without asking again; with none
                // it opens the voice menu.
                if (this.currentTrack != null) {
                    this.loadSelectedTrack(true);
                } else {
                    this.showMenu();
                }
                return;
            }
            case 21: {
                // 21 cancels a running download; onResult(HttpTask) then reports it.
                if (this.loader == null) break;
                this.loader.cancel();
                return;
            }
        }
    }

    private boolean ensureReady() {
        if (!this.ready) {
            return false;
        }
        if (!this.supportsAudio()) {
            return false;
        }
        if (this.loader != null) {
            return false;
        }
        if (this.navigator == null) {
            // The navigator is fetched on first use rather than in the constructor.
            this.navigator = Navigator.getInstance();
        }
        return true;
    }

    /**
     * Moves the prepared player into the current slot and starts it at the volume for the current
     * speed. On failure the current slot is closed and cleared and false is returned, so
     * startPlayback tries the next queued item.
     */
    private boolean startNext() {
        boolean started = false;
        try {
            if (this.nextPlayer == null) {
                return false;
            }
            this.currentStream = this.nextStream;
            this.currentPlayer = this.nextPlayer;
            this.playingId = this.nextId;
            this.nextStream = null;
            this.nextPlayer = null;
            this.nextId = -1;
            this.applyVolume();
            this.currentPlayer.start();
            started = true;
            return started;
        }
        catch (Throwable th) {
            if (this.currentStream != null) {
                AudioPlayer.closeStream(this.currentStream);
            }
            if (this.currentPlayer != null) {
                this.currentPlayer.close();
            }
            this.currentStream = null;
            this.currentPlayer = null;
            this.playingId = -1;
            return started;
        }
    }

    public final void playStartSound() {
        this.playById(998);
    }

    public final void playerUpdate(Player p, String evt, Object o) {
        // Events from players already replaced or closed by stopPlayers are ignored.
        if (p != this.currentPlayer) {
            return;
        }
        if (evt == PlayerListener.END_OF_MEDIA || evt == PlayerListener.ERROR) {
            synchronized (this.lock) {
                AudioPlayer.closeStream(this.currentStream);
                this.currentPlayer.close();
                this.playingId = -1;
            }
            // The next segment starts from onTimer after 10 units rather than inside this
            // listener.
            TimerJob.scheduleOnce(this, 10);
        }
    }

    /**
     * Opens the segment as a stream, then realizes and prefetches a player for it in the next
     * slot. The format must be exactly one of wav, tone, mp3 or amr; combined or midi flags create
     * nothing. playingId later holds the segment's id from the size table, not its position.
     */
    private boolean createPlayer(int index) {
        try {
            this.nextStream = this.openStream(index);
            if (this.nextStream == null) {
                return false;
            }
            String type = null;
            switch (this.formatFlags & 79) {
                case 1: {
                    type = this.wavType;
                    break;
                }
                case 2: {
                    type = this.toneType;
                    break;
                }
                case 8: {
                    type = this.mp3Type;
                    break;
                }
                case 64: {
                    type = this.amrType;
                    break;
                }
                default: {
                    return false;
                }
            }
            this.nextId = this.segmentIds[index];
            this.nextPlayer = Manager.createPlayer(this.nextStream, type);
            this.nextPlayer.addPlayerListener(this);
            this.nextPlayer.realize();
            this.nextPlayer.prefetch();
            return true;
        }
        catch (Throwable th) {
            // Whatever was opened before the failure is closed so the next slot is left empty.
            if (this.nextStream != null) {
                AudioPlayer.closeStream(this.nextStream);
            }
            if (this.nextPlayer != null) {
                this.nextPlayer.close();
            }
            this.nextStream = null;
            this.nextPlayer = null;
            return false;
        }
    }

    /**
     * Dequeues until a player is created, dropping segments that fail; false means the buffer ran
     * dry.
     */
    private boolean prepareNext() {
        int item;
        do {
            if ((item = this.dequeue()) >= 0) continue;
            return false;
        } while (!this.createPlayer(item));
        return true;
    }

    /**
     * The empty array passes parseHeader with formatFlags 0 and is written to record 1 under the
     * "---" name.
     */
    private boolean setEmptyData() {
        this.resetData();
        this.data = new byte[0];
        this.formatFlags = 0;
        return this.storeNamed("---");
    }

    /**
     * Ignored while the segment with id 0 is playing, and within 2000 Utils.timeStamp units of the
     * last rewind. This call blocks rewind in the same way.
     */
    public final synchronized void navigate(boolean forward) {
        if (!this.ensureReady()) {
            return;
        }
        if (this.playingId == 0) {
            return;
        }
        if (Utils.timeStamp() - this.lastRewindTime < 2000) {
            return;
        }
        this.lastNavigateTime = Utils.timeStamp();
        // If playback already runs, the queued segments play after the current ones through
        // playerUpdate.
        if (this.handleCommand(this.navigator.getGuide(forward)) && !this.playing) {
            this.startPlayback();
        }
    }

    /**
     * The queue is cleared first so no later startPlayback finds old items; the current player is
     * detached before stop so its events are ignored, and stop errors never keep it from closing.
     */
    private boolean stopPlayers() {
        synchronized (this.lock) {
            this.clearQueue();
            this.playing = false;
            if (this.currentPlayer != null) {
                Player p = this.currentPlayer;
                this.currentPlayer = null;
                this.playingId = -1;
                try {
                    p.stop();
                }
                catch (MediaException mediaException) {
                }
                p.close();
            }
            if (this.nextPlayer != null) {
                this.nextPlayer.close();
                this.nextPlayer = null;
            }
        }
        return true;
    }

    /**
     * Queues all segments of the sound's index entry; an unknown id plays nothing.
     */
    public final synchronized void playById(int soundId) {
        int index;
        if (!this.ensureReady()) {
            return;
        }
        if ((index = this.findIndex(soundId)) < 0) {
            return;
        }
        this.queueSegment(index);
        if (!this.playing) {
            this.startPlayback();
        }
    }

    /**
     * Built once and shared through ScreenManager.voiceMenu. Only voices whose flags share a bit with
     * the capabilities are listed, as items 9000+i that onCommand routes to loadSelectedTrack.
     * Item 148 is the "no voice" choice.
     */
    private void showMenu() {
        this.menu = ScreenManager.voiceMenu;
        if (this.menu == null) {
            this.menu = new Menu(302, this);
            this.menu.setFlag(4194304, true);
            this.menu.setFlag(1, true);
            this.menu.init();
            this.menu.setImages(Strings.flagIcons);
            this.menu.addItem(new MenuCommand(148, 2));
            for (int i = 0; i < Strings.voiceFormats.length; ++i) {
                if ((Strings.voiceFormats[i] & this.capabilities) == 0) continue;
                this.menu.addItem(new MenuCommand(9000 + i, -1, Strings.voiceNotes[i].length() > 0 ? Strings.voiceNames[i] + " (" + Strings.voiceNotes[i] + ")" : Strings.voiceNames[i], Strings.voiceIcons[i], 2));
            }
            ScreenManager.voiceMenu = this.menu;
        }
        // The item texts are cleared once RecordStorage.startupDone is set.
        if (RecordStorage.startupDone) {
            this.menu.clearText();
        }
        this.updateMenuSelection();
        this.menu.setFlag(4, !this.atStartup);
        this.menu.show();
    }

    /**
     * Asks before downloading the voice that is already loaded, unless doNotAsk is set. The file
     * suffix follows the first supported format in the order tone, mp3, wav, amr. A
     * RecordStorage.audioFormat of 1 to 4 overrides it.
     */
    private void loadSelectedTrack(boolean doNotAsk) {
        int baseIndex;
        // The selected item id minus 9000 is the voice's position in the Strings voice arrays.
        if ((baseIndex = this.menu.getSelectedId() - 9000) < 0 || baseIndex >= Strings.voiceFormats.length) {
            return;
        }
        this.currentTrack = Strings.voiceFiles[baseIndex];
        if (!doNotAsk && this.currentName != null && this.currentTrack.equals(this.currentName) && this.data != null) {
            Dialog.open(Strings.getLabel(144), Strings.getLabel(145), 65, this);
            return;
        }
        String suffix = null;
        int formats = Strings.voiceFormats[baseIndex] & this.capabilities;
        if ((formats & 2) != 0) {
            suffix = ".aut";
        } else if ((formats & 8) != 0) {
            suffix = Settings.useLongExt ? ".auq" : ".aum";
        } else if ((formats & 1) != 0) {
            suffix = ".auw";
        } else if ((formats & 64) != 0) {
            suffix = ".aur";
        }
        switch (RecordStorage.audioFormat) {
            case 1: {
                suffix = ".aum";
                break;
            }
            case 2: {
                suffix = ".auq";
                break;
            }
            case 3: {
                suffix = ".aur";
                break;
            }
            case 4: {
                suffix = ".auw";
                break;
            }
        }
        // Progress counters restart for the new download; the HttpTask later calls onReady to read
        // the pack and onResult to report.
        loadedCount = 0;
        bytesPerSegment = 0;
        progressDialog = Dialog.open(Strings.getLabel(150), Strings.getLabel(204), 354, this);
        progressDialog.setTimerRunning(true);
        loader = new HttpTask("/n4adata/" + currentTrack + suffix, null, false, this);
        loader.setSlowMode();
        loader.start();
    }

    /**
     * Tries queued segments until one starts. When RecordStorage.audioPrefetch is set, the following
     * segment is prepared at once so it is ready at end of media. playing stays false once the
     * queue runs dry.
     */
    private boolean startPlayback() {
        boolean started = false;
        synchronized (this.lock) {
            // A player already prepared by prefetch is used before anything new is dequeued.
            while (this.nextPlayer != null || this.prepareNext()) {
                if (!this.startNext()) continue;
                started = true;
                if (RecordStorage.audioPrefetch) {
                    this.prepareNext();
                    break;
                }
                break;
            }
            this.playing = started;
        }
        return started;
    }

    /**
     * The name is written first, but currentName changes only when the pack bytes are stored too.
     */
    private boolean storeNamed(String name) {
        RecordStorage.writeString(2, 0, name);
        if (!RecordStorage.writeRecord(2, 1, this.data)) {
            return false;
        }
        this.currentName = name;
        return true;
    }

    /**
     * Segment index goes to record index+3, the record loadSegment reads for a stored pack.
     */
    private static boolean storeSegment(int index, byte[] data, int offset, int length) {
        if (data == null) {
            return false;
        }
        if (!RecordStorage.writeRecordRange(2, index + 3, data, offset, length)) {
            return false;
        }
        return true;
    }

    /**
     * Steps through the sound-index entries in order, one per call, queuing each entry's segments
     * and wrapping to 0 after the last.
     */
    public final void nextTrack() {
        if (this.currentIndex >= this.trackCount) {
            this.currentIndex = 0;
        }
        this.queueSegment(this.currentIndex);
        ++this.currentIndex;
        if (!this.playing) {
            this.startPlayback();
        }
    }

    /**
     * Shows a message before and after each step so the last one seen tells how far the remote
     * player got; any failure shows the exception and its message.
     */
    public static void testRemotePlayer() {
        try {
            ScreenManager.showMessage("start 1");
            Player p = Manager.createPlayer("http://media.example/test.mp3");
            ScreenManager.showMessage("start 2");
            p.start();
            ScreenManager.showMessage("start 3");
        }
        catch (Throwable x) {
            ScreenManager.showMessage("Exc1 " + x);
            ScreenManager.showMessage("Exc2 " + x.getMessage());
        }
    }

    /**
     * Called after the end of each segment to start the next queued one.
     */
    public final void onTimer(Timer tmr) {
        this.startPlayback();
    }

    private void updateMenuSelection() {
        int cmd = -1;
        if (this.currentName == null || this.currentName.equals("---")) {
            cmd = 148;
        } else {
            // Without a break, the last voice whose file name matches is marked; with none, -1 is
            // passed.
            for (int i = 0; i < Strings.voiceFormats.length; ++i) {
                if (Strings.voiceFiles[i] == null || !this.currentName.equals(Strings.voiceFiles[i])) continue;
                cmd = 9000 + i;
            }
        }
        this.menu.selectItem(cmd, true);
    }

    /**
     * Mirror of navigate: blocked within 2000 Utils.timeStamp units of the last navigate.
     */
    public final synchronized void rewind() {
        if (!this.ensureReady()) {
            return;
        }
        if (this.playingId == 0) {
            return;
        }
        if (Utils.timeStamp() - this.lastNavigateTime < 2000) {
            return;
        }
        this.lastRewindTime = Utils.timeStamp();
        if (this.handleCommand(this.navigator.getCurrentGuide()) && !this.playing) {
            this.startPlayback();
        }
    }

    /**
     * Speed picks a band of 25000 units from 50000 up; the band's star count moves the level by 10
     * per star from 5. For example, maxLevel 60, speed 80000 (band 2) and 7 stars give 60 + 20 =
     * 80. The result is kept in 0 to 100, and at least 10 when maxLevel is above 0.
     */
    private void applyVolume() {
        if (Settings.muteVolume) {
            return;
        }
        if (this.currentPlayer != null) {
            try {
                int spd;
                VolumeControl volumeControl = (VolumeControl)this.currentPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    spd = this.navigator == null ? 0 : this.navigator.speed;
                    // louder at higher speeds
                    int speedBand = spd < 50000 ? 0 : (spd < 75000 ? 1 : (spd < 100000 ? 2 : (spd < 125000 ? 3 : (spd < 150000 ? 4 : 5))));
                    int level = RecordStorage.maxLevel + (RecordStorage.levelStars[speedBand] - 5) * 10;
                    level = level > 100 ? 100 : level;
                    level = level < 0 ? 0 : level;
                    level = level < 10 && RecordStorage.maxLevel > 0 ? 10 : level;
                    volumeControl.setLevel(level);
                }
            }
            catch (Throwable thr) {
            }
        }
    }

    /**
     * During a download the progress dialog is shown again instead of the menu.
     */
    public final void reopenMenu() {
        if (this.loader == null || this.progressDialog == null) {
            this.atStartup = false;
            this.showMenu();
        } else {
            this.progressDialog.show();
        }
    }

    /**
     * parseHeader sets the offsets that readSegmentTable then reads.
     */
    private boolean loadHeaderAndTable() {
        if (!this.parseHeader(this.data)) {
            return false;
        }
        if (!this.readSegmentTable()) {
            return false;
        }
        return true;
    }

    /**
     * Accepts an empty array as the "no voice" pack. Otherwise it needs 48 bytes, a fixed 4-byte
     * tag, two fixed bytes, an 8-character version equal to the AppAudioVersion property, and a
     * format sharing a bit with capabilities. Table ends are computed in long so a large
     * trackCount cannot wrap past the dataOffset check.
     */
    private boolean parseHeader(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length != 0) {
            if (data.length < 48) {
                return false;
            }
            if (data[0] != 71 || data[1] != 65 || data[2] != 85 || data[3] != 68) {
                return false;
            }
            if (data[4] != 12 || data[5] != 1) {
                return false;
            }
            String appVersion = Utils.readString(data, 6, 8);
            if (!appVersion.equals(CMidlet.instance.getAppProperty("AppAudioVersion"))) {
                return false;
            }
            this.formatFlags = data[14];
            this.indexOffset = HttpTask.readIntLE(data, 15);
            this.trackCount = HttpTask.readUnsignedShort(data, 19);
            this.tableOffset = HttpTask.readIntLE(data, 21);
            this.sizeOffset = HttpTask.readIntLE(data, 27);
            this.segmentCount = HttpTask.readUnsignedShort(data, 31);
            this.dataOffset = HttpTask.readIntLE(data, 33);
            if (this.dataOffset < 48 || this.indexOffset < 0 || this.tableOffset < 0 || this.sizeOffset < 0 || this.tableOffset > this.dataOffset) {
                return false;
            }
            if ((long)this.indexOffset + 7L * this.trackCount > this.dataOffset || (long)this.sizeOffset + 9L * this.segmentCount > this.dataOffset) {
                return false;
            }
            return (this.formatFlags & this.capabilities) != 0;
        }
        this.formatFlags = 0;
        return true;
    }

    public final void onResult(HttpTask loader, int error) {
        // Results of a replaced loader are ignored.
        if (loader != this.loader) {
            return;
        }
        this.loader = null;
        this.loaded = error == 0;
        if (this.data == null) {
            this.loaded = false;
        }
        // On failure whatever the download left in data is dropped and the stored pack reloaded;
        // error 10002 and 10011 have their own messages, and the rest show the loader's error and
        // status texts.
        if (!this.loaded) {
            this.resetData();
            this.loadData();
            String msg = error == 10002 ? Strings.getLabel(151) : (error == 10011 ? Strings.getLabel(152) : Strings.getLabel(153) + loader.getErrorText() + loader.getStatusText());
            Dialog.showDialog(msg, this);
        } else {
            // On success the new pack is confirmed and start sound 998 is played from it.
            Dialog.open(Strings.getLabel(154), Strings.getLabel(145), 48, this);
            this.playStartSound();
        }
        this.progressDialog.close();
        this.progressDialog = null;
    }

    /**
     * Reads the 48-byte header and rejects packs this device cannot play (10012), then reads the
     * tables up to dataOffset and checks that tables and segments fit the announced length. The
     * header and tables are stored as record 1, and segments are streamed into records 3 and up;
     * any storage failure sets 10011.
     */
    public final boolean onReady(HttpTask loader) {
        this.data = null;
        byte[] header = loader.readBytes(48);
        if (header == null) {
            return false;
        }
        if (!this.parseHeader(header)) {
            loader.setErrorCode(10012);
            return false;
        }
        int dataSize = this.dataOffset;
        if (loader.contentLength > 0 && dataSize > loader.contentLength) {
            loader.setErrorCode(10012);
            return false;
        }
        this.data = new byte[dataSize];
        System.arraycopy(header, 0, this.data, 0, 48);
        if (!loader.readFully(this.data, 48, dataSize - 48)) {
            return false;
        }
        if (!this.readSegmentTable()) {
            return false;
        }
        if (loader.contentLength > 0) {
            long totalSize = dataSize;
            for (int i = 0; i < this.segmentCount; ++i) {
                totalSize += this.segmentSizes[i];
            }
            if (totalSize > loader.contentLength) {
                loader.setErrorCode(10012);
                return false;
            }
        }
        if (!this.storeNamed(this.currentTrack)) {
            loader.setErrorCode(10011);
            return false;
        }
        // The buffer fits the largest segment and is never smaller than 20000 bytes.
        int maxSize = 0;
        for (int i = 0; i < this.segmentCount; ++i) {
            if (maxSize < this.segmentSizes[i]) {
                maxSize = this.segmentSizes[i];
            }
        }
        if (maxSize < 20000) {
            maxSize = 20000;
        }
        System.gc();
        byte[] segData = new byte[maxSize];
        boolean success = true;
        this.loadedCount = 0;
        this.bytesPerSegment = this.segmentCount > 0 ? loader.contentLength / this.segmentCount : 0;
        int j = 0;
        while (j < this.segmentCount && success) {
            // read as many consecutive segments as fit into the buffer
            int batchBytes = this.segmentSizes[j];
            int end = j + 1;
            while (end < this.segmentCount) {
                if (batchBytes + this.segmentSizes[end] > maxSize) break;
                batchBytes += this.segmentSizes[end];
                ++end;
            }
            if (loader.readFully(segData, 0, batchBytes)) {
                int offset = 0;
                for (int k = j; k < end; ++k) {
                    if (!AudioPlayer.storeSegment(k, segData, offset, this.segmentSizes[k])) {
                        loader.setErrorCode(10011);
                        success = false;
                        break;
                    }
                    loader.markActivity();
                    ++this.loadedCount;
                    // Progress is refreshed after every fourth stored segment.
                    if (this.loadedCount % 4 == 0) {
                        this.onProgress(loader, 0, 0);
                    }
                    offset += this.segmentSizes[k];
                }
            } else {
                success = false;
            }
            j = end;
        }
        if (!success) {
            // Record 1 is cleared so a partial pack is not loaded on the next start.
            RecordStorage.clearRecord(2, 1);
            return false;
        }
        return true;
    }

    /**
     * Progress estimates stored segments at bytesPerSegment each: bytes read plus stored segments,
     * out of the content length plus all segments.
     */
    public final boolean onProgress(HttpTask loader, int bytes, int total) {
        this.progressDialog.setProgress(loader.bytesRead + this.bytesPerSegment * this.loadedCount, loader.contentLength + this.bytesPerSegment * this.segmentCount);
        return true;
    }

}
