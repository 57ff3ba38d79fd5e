/*
 * Keeps the application's settings, counters, favorites and history in MIDP record stores. Static
 * fields hold the live values: loadAll fills them at startup and the save methods write them back.
 * Each instance is a one-shot cursor: openRecord, then readX or writeX calls in a fixed field
 * order, then commit, which writes the buffer or closes the reader. Store 0 holds single records
 * at fixed indexes, and stores 3 and 4 hold favorites and history as free records cached in
 * Vectors that load on first use. initStores must run first, because it opens the stores and
 * creates the lock that writeRecordRange needs.
 */
package app.device;

import app.device.ADR.Address;
import app.device.ADR.HelpEntry;
import app.device.UI.Dialog;
import app.device.UI.ScreenCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	/**
	 * A store's position in this array is the storeId used throughout. purgeForeignStores keeps
	 * any store whose name starts with one of these, so chunk stores named like "stringstore4_3_0"
	 * are kept as well.
	 */
	static private final String[] storeNames = { "storage", "stringstore4", "audiostore4", "favorites2", "history2", "navdata2", "splash" };

	/**
	 * This is the number of empty records created at open, except on the Nokia 6600, where records
	 * are padded on demand. It determines which fixed indexes of each store can be written.
	 */
	static private final int[] storeMinRecords = { 32, 20, 200, 0, 0, 5, 1 };

	public static boolean autoRecenter = true;
	public static String choiceName = null;
	public static String inputArea = null;
	public static String inputStreet = null;
	public static String inputStreetCode = null;
	public static int inputCountry = 0;
	public static int inputAreaType = 0;
	public static String streetQuery = null;
	public static String inputPostcode = null;
	public static String inputHouseNumber = null;
	public static int inputPlaceCountry = 0;
	public static int inputRegion = 0;
	public static int inputMunicipalityType = 0;
	public static String placeQuery = null;
	public static int inputPlaceRegion = 0;
	public static String inputMunicipality = null;
	public static int audioFormat = 0;
	public static String inputPlace = null;
	public static boolean strictMode = false;
	public static boolean blinkPlaces = false;
	public static boolean soundEnabled = true;
	public static boolean autoSaveHistory = true;
	public static int previewLength = 0;
	public static int jumpTolerance = 0;
	public static boolean keyBValid = false;
	public static boolean compassEnabled = true;
	/**
	 * Cursor state for one instance. openRecord sets up only the reader or only the writer, and
	 * commit checks the writer first.
	 */
	ByteArrayInputStream readBuffer;
	ByteArrayOutputStream writeBuffer;
	/**
	 * These are the target that commit writes back to. recordIndex is the zero-based index, not
	 * the RMS id.
	 */
	int recordIndex;
	int storeId;
	public static Vector history = new Vector();
	/**
	 * Cleared whenever a favorites or history cache changes in saveEntry, removeRecord or
	 * clearStore.
	 */
	public static boolean historyValid = false;
	public static boolean helpVisible = true;
	public static boolean firstStart = true;
	public static boolean trafficEnabled;
	public static int mapSizePercent = 0;
	public static Address homeItem = null;
	DataInputStream dataReader;
	DataOutputStream dataWriter;
	public static int recordVersion = 0;
	public static boolean migrated = false;
	public static int followMeInterval = 1;
	public static int coordinateFormat = 2;
	public static boolean progressEnabled = false;
	public static boolean followMeEnabled = false;
	public static boolean vibrate = false;
	public static boolean hasNotes = false;
	/**
	 * Filled once by ensureFavoritesLoaded. The flag is set before loading, so a failed load is
	 * not retried.
	 */
	private static Vector favoriteItems = new Vector();
	private static boolean favoritesLoaded;
	public static boolean showHeadingPointer;
	public static String followMeNumber = null;
	public static String uploadServer = null;
	public static boolean bannerShown = false;
	public static int listCount = 0;
	public static String accountD = null;
	public static String accountC = null;
	public static String accountB = null;
	public static String accountA = null;
	public static boolean hasAccount = false;
	/**
	 * Filled once by ensureHistoryLoaded. Like the favorites cache, the flag is set before
	 * loading.
	 */
	private static Vector historyItems = new Vector();
	private static boolean historyLoaded;
	public static boolean noyield;
	public static int bonusCount = 0;
	public static int bonusLimit = 0;
	public static int coinCount = 0;
	public static int gemCount = 0;
	public static int storedStreetIndex;
	public static int storedCityRef;
	public static boolean storedCityValid;
	public static int storedCityOffset;
	public static Address lastDestination;
	public static Address lastPoint;
	public static boolean alignCells;
	public static int dayBrightness;
	public static int nightBrightness;
	public static int dayStartMinutes;
	public static int dayEndMinutes;
	public static int routePercentAlt = 0;
	public static int recalcDistance = 0;
	public static int maxLevel;
	public static boolean sortPoisByName = false;
	public static boolean trackLogEnabled = true;
	public static int lastServer = 0;
	public static int backlightSetting;
	public static int statusLineMode = 0;
	public static int exitAnnounceDistance;
	public static int exitMinLength;
	public static int chainLength;
	public static int highwayMinLength;
	public static int previewLengthJunction = 0;
	public static int stopdelay = 0;
	public static int previewLengthJunctionSigned = 0;
	public static int previewLengthRoundabout = 0;
	public static int chainLengthJunction = 0;
	public static int longtouch = 0;
	public static int chainDistanceJunction = 0;
	public static int cdoublecdelay = 0;
	public static int avoidFlags = 0;
	public static int chainDistance = 0;
	/**
	 * Six values, stored in index order in record 7. On a fresh record applyDefaultSettings sets
	 * each to 5.
	 */
	public static int[] levelStars = new int[6];
	public static boolean showDialCounts = true;
	public static int cancelledCount;
	public static int bufferSize;
	/**
	 * The stats arrays have five entries each and are stored in record 6 with no length prefix.
	 * loadRouteStats always reads exactly 5, so changing a length shifts every later field.
	 */
	public static int[] cancelledRouteTimes = new int[5];
	public static int[] cancelledTimes = new int[5];
	public static int partTwoFailures;
	public static int headerCount;
	public static int headerBytes;
	public static int[] routeTimes = new int[5];
	public static int[] rerouteTimes = new int[5];
	public static int rerouteHeaderCount;
	public static int rerouteHeaderBytes;
	public static int[] headerTimes = new int[5];
	public static int[] rerouteHeaderTimes = new int[5];
	public static int vehicleType = 1;
	public static int routePercent = 0;
	public static boolean allEmpty = false;
	public static boolean audioPrefetch = false;
	public static boolean settingsLoaded = false;
	public static Address userProfile;
	/**
	 * Six slots, but loadLabels and saveLabels touch only indexes 0 to 4.
	 */
	public static String[] secondaryNumbers = new String[6];
	public static String[] primaryNumbers = new String[6];
	public static int corridorKm;
	public static boolean bannerEnabled;
	public static boolean showSubZones;
	/**
	 * Indexed like storeNames. A slot is null when opening failed or after closeAndDeleteStore,
	 * and most callers catch the resulting exception.
	 */
	private static RecordStore[] openStores = new RecordStore[7];
	/**
	 * Set by loadSecret from record 0. storeRegistration writes registeredImei followed by this
	 * value.
	 */
	public static String cryptSuffix = "";
	public static String registeredImei = "";
	public static boolean showInfo = false;
	public static boolean autoConnect = true;
	/**
	 * Each announcement array has five entries, and loadSettings and saveSettings always move all
	 * five. initDefaultFlags sets only indexes 0 to 3 of some of them.
	 */
	public static boolean[] motorwayAnnouncements = new boolean[5];
	public static boolean[] specialAnnouncements = new boolean[5];
	public static boolean[] signedExitAnnouncements = new boolean[5];
	public static boolean[] turnAnnouncements = new boolean[5];
	public static boolean[] forkAnnouncements = new boolean[5];
	public static boolean[] laneTurnAnnouncements = new boolean[5];
	public static boolean[] exitAnnouncements = new boolean[5];
	public static boolean[] junctionTurnAnnouncements = new boolean[5];
	public static boolean optionsApplied = false;
	public static boolean optionsEdited = false;
	public static boolean tipsEnabled = true;
	public static boolean gradientBg = true;
	public static String followMeUrl = null;
	public static String smsRecipient = null;
	public static int routeType = 0;
	public static int serverChoice = 0;
	public static boolean helpOn = false;
	public static boolean reducedFx = false;
	public static boolean guestHome;
	public static int sideWidthPercent = 0;
	public static boolean extendedMenus = false;
	public static boolean adsDisabled = false;
	public static long startTime;
	/**
	 * Created in initStores. writeRecordRange synchronizes on it, so a write before initStores
	 * throws a NullPointerException there.
	 */
	private static Object storeAccess;
	public static boolean panelVisible = false;
	public static boolean askResume = false;
	public static String licenseKeyB;
	public static String licenseKeyA;
	public static boolean debugFlag = false;
	public static boolean useCompactDisplay = false;
	public static boolean fullPlaceLabels = false;
	public static boolean showCatalogPrompt = true;
	public static int memColor = 0;
	public static boolean lightOnInForms = false;

	public static int badgeMode;
	public static int routeValue;
	public static int routeValueAlt;
	public static int flushInterval;
	public static int zoneSelection;
	public static int standstillMinutes;
	public static int minSignalStrength;
	public static boolean shadowEnabled;
	public static boolean bonusUnlocked;
	public static boolean disclaimerAccepted;
	public static boolean routeEnabled;
	// Set once startup has finished (CMidlet.resumeSession).
	public static boolean startupDone;
	public static int bannerIndex;
	// Flags that nothing in this program sets; they keep their plain defaults.
	public static boolean corridorSet;
	public static boolean demoMode;
	public static boolean lowMemory;
	public static boolean keepCache;
	public static boolean tripLogEnabled = true; // shows source 415 (POI by name), whose job is present
	public static boolean updateInstalled;
	public static boolean fastMode;
	public static boolean helpShown;

	/**
	 * saveEntry refreshes the item's timestamp and puts this same object into the history cache.
	 * false comes back only when the record could be neither updated nor added.
	 */
	public static boolean addToHistory(Address item) {
		ensureHistoryLoaded();
		// An equal item that is already stored (compareFull == 0) is overwritten instead of added a
		// second time. With no match, the id is -1 and a new record is added.
		item.recordId = findRecordId(item);
		boolean ok = saveEntry(4, history(), item);
		if (!ok) return false;

		// A successfully saved entry is also persisted as record 12.
		RecordStorage.rememberAddress(item);

		return true;
	}

	/**
	 * Appends empty records until the store holds minCount. For example, a count of 3 with
	 * minCount 5 adds two. Any failure is swallowed, including a null store slot, so a caller
	 * cannot tell whether padding happened.
	 */
	private static void ensureRecordCount(int storeId, int minCount) {
		try {
			int count = openStores[storeId].getNumRecords();
			if (count >= minCount) {
				return;
			}
			byte[] empty = new byte[0];
			for (int i = count; i < minCount; i++) {
				openStores[storeId].addRecord(empty, 0, 0);
			}
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Deletes every store whose name starts with none of storeNames. Deletion errors are ignored,
	 * but those names are still counted and listed when verbose shows the dialog.
	 */
	public static void purgeForeignStores(boolean verbose) {
		String[] names = RecordStore.listRecordStores();
		int removed = 0;
		StringBuffer sb = new StringBuffer();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				int expected;
				// expected reaches storeNames.length only when no prefix matched, and that is the
				// deletion test below.
				for (expected = 0; expected < storeNames.length; expected++) {
					if (names[i].startsWith(storeNames[expected])) {
						break;
					}
				}
				if (expected >= storeNames.length) {
					removed++;
					sb.append(names[i]).append("\n");
					try {
						RecordStore.deleteRecordStore(names[i]);
					} catch (Throwable e1) {

					}
				}
			}
		}
		if (verbose) {
			sb.insert(0, "Aantal: " + removed + "\n");
			Dialog.showMessage(sb.toString());
		}
	}

	/**
	 * Clears the in-memory cache first, so the cache and the store are both empty afterwards.
	 * Always returns true, even if the delete or reopen failed.
	 */
	static private boolean clearStore(int storeId, Vector cache) {
		cache.removeAllElements();
		// This deletes the whole RMS store and opens it empty, so that later saves can add to it
		// again.
		closeAndDeleteStore(storeId);
		openStore(storeId);
		RecordStorage.historyValid = false;
		return true;
	}

	/**
	 * writeRecordRange turns null into an empty array. Reading the slot afterwards makes
	 * openReader return false, and the loaders then fall back to their read defaults.
	 */
	public static boolean clearRecord(int storeId, int recordId) {
		return RecordStorage.writeRecordRange(storeId, recordId, null, 0, 0);
	}

	public static void clearHistory() {
		ensureHistoryLoaded();
		clearStore(4, history());
	}

	/**
	 * In write mode this stores the buffered bytes and returns the write result. In read mode it
	 * only closes and returns true. With neither open, such as after a failed read open, it
	 * returns false.
	 */
	public final boolean commit() {
		if (writeBuffer != null) {
			byte[] data = closeWriterBytes();
			return writeRecord(storeId, recordIndex, data);
		}
		if (readBuffer != null) {
			return closeReader();
		}
		return false;
	}

	private boolean closeReader() {
		if (readBuffer == null) {
			return false;
		}
		try {
			readBuffer.close();
			dataReader.close();
		} catch (IOException e) {

		}
		return true;
	}

	/**
	 * The bytes are copied out before the streams close. Returns null when this cursor was never
	 * opened for writing.
	 */
	private byte[] closeWriterBytes() {
		if (writeBuffer == null) {
			return null;
		}
		byte[] data = writeBuffer.toByteArray();
		try {
			writeBuffer.close();
			dataWriter.close();
		} catch (IOException e) {

		}
		return data;
	}

	/**
	 * Stepped migration. Each block runs only while recordVersion is below its threshold and
	 * raises it. A fresh record at version 0 runs all three and ends at 5. A stored version of 1
	 * runs the second and third blocks only. The later checks repair individual zero or negative
	 * fields on every load.
	 */
	private static void applyDefaultSettings() {
		// A migrated record still at version 0 counts as version 1, so the first block's junction
		// and chain defaults are not applied.
		if (RecordStorage.migrated && recordVersion == 0) {
			recordVersion++;
		}
		if (recordVersion < 1) {
			recordVersion++;
			RecordStorage.chainDistanceJunction = 300;
			RecordStorage.chainLengthJunction = 300;
			RecordStorage.previewLengthJunction = 50;
			RecordStorage.chainDistance = 2000;
			RecordStorage.exitMinLength = 2000;
			RecordStorage.exitAnnounceDistance = 1000;
			RecordStorage.highwayMinLength = 4500;
			RecordStorage.chainLength = 4000;
			RecordStorage.levelStars[2] = 5;
			RecordStorage.levelStars[1] = 5;
			RecordStorage.levelStars[0] = 5;
			RecordStorage.levelStars[5] = 5;
			RecordStorage.levelStars[4] = 5;
			RecordStorage.levelStars[3] = 5;
			RecordStorage.jumpTolerance = 90;
			RecordStorage.followMeInterval = 1;
			RecordStorage.vehicleType = 1;
		}
		if (recordVersion < 2) {
			recordVersion++;
			RecordStorage.previewLengthJunction = 200;
			RecordStorage.stopdelay = 200;
			RecordStorage.previewLengthJunctionSigned = 700;
			RecordStorage.previewLengthRoundabout = 500;

			RecordStorage.cdoublecdelay = 300;

			RecordStorage.longtouch = 1500;
			// Compact display is turned on for every device except the one whose
			// Settings.deviceCode is 110.
			RecordStorage.useCompactDisplay = (Settings.deviceCode != 110);
		}
		if (recordVersion < 5) {
			recordVersion = 5;
			RecordStorage.dayBrightness = 8;
			RecordStorage.nightBrightness = 4;
			initDefaultFlags();
		}

		if (RecordStorage.memColor <= 0) {
			RecordStorage.memColor = 20;
		}
		if (recalcDistance == 0) {
			recalcDistance = 0;
		}
		if (routePercent == 0) {
			routePercent = 0;
		}
		// Day range in minutes: 7:00 to 20:00
		if (dayStartMinutes + dayEndMinutes == 0) {
			dayStartMinutes = 420;
			dayEndMinutes = 1200;
		}
		// loadSettings subtracts 1 from the stored value, so an empty record reads 0 and yields
		// -1, which becomes 2 here.
		if (lastServer < 0) {
			lastServer = 2;
		}
		if (corridorKm <= 0) {
			corridorKm = 30;
		}
	}

	/**
	 * Resets the options-edited flags and applies the default announcement patterns. Index 4 of
	 * the motorway, fork, exit and signed-exit arrays keeps its current value.
	 */
	public static void initDefaultFlags() {
		optionsEdited = false;
		optionsApplied = false;
		turnAnnouncements[0] = true;
		turnAnnouncements[1] = true;
		turnAnnouncements[2] = true;
		turnAnnouncements[3] = false;
		turnAnnouncements[4] = false;
		laneTurnAnnouncements[0] = true;
		laneTurnAnnouncements[1] = false;
		laneTurnAnnouncements[2] = true;
		laneTurnAnnouncements[3] = false;
		laneTurnAnnouncements[4] = false;
		junctionTurnAnnouncements[0] = true;
		junctionTurnAnnouncements[1] = true;
		junctionTurnAnnouncements[2] = false;
		junctionTurnAnnouncements[3] = true;
		junctionTurnAnnouncements[4] = false;
		motorwayAnnouncements[0] = true;
		motorwayAnnouncements[1] = true;
		motorwayAnnouncements[2] = false;
		motorwayAnnouncements[3] = true;
		forkAnnouncements[0] = true;
		forkAnnouncements[1] = false;
		forkAnnouncements[2] = true;
		forkAnnouncements[3] = false;
		exitAnnouncements[0] = true;
		exitAnnouncements[1] = true;
		exitAnnouncements[2] = false;
		exitAnnouncements[3] = true;
		signedExitAnnouncements[0] = false;
		signedExitAnnouncements[1] = true;
		signedExitAnnouncements[2] = true;
		signedExitAnnouncements[3] = false;
		specialAnnouncements[0] = true;
		specialAnnouncements[1] = true;
		specialAnnouncements[2] = false;
		specialAnnouncements[3] = true;
		specialAnnouncements[4] = false;
	}

	/**
	 * recordId is the raw RMS id stored in Address.recordId, not a zero-based index. The cache
	 * entry is dropped only when the RMS deletion succeeded.
	 */
	private static boolean removeRecord(int storeId, Vector cache, int recordId) {
		RecordStore rs = openStores[storeId];
		boolean ok = true;
		try {
			rs.deleteRecord(recordId);
		} catch (Throwable e) {
			ok = false;
		}
		if (ok) {
			int seek = indexOfRecordId(cache, recordId);
			if (seek >= 0) {
				cache.removeElementAt(seek);
				RecordStorage.historyValid = false;
			}
		}
		return ok;
	}

	public static boolean removeFavorite(int recordId) {
		ensureFavoritesLoaded();
		return removeRecord(3, favorites(), recordId);
	}

	public static boolean removeHistory(int recordId) {
		ensureHistoryLoaded();
		return removeRecord(4, history(), recordId);
	}

	/**
	 * The handle is closed and its slot cleared before deletion, because RMS refuses to delete a
	 * store that is still open. Any failure returns false, and the slot may already be null by
	 * then.
	 */
	private static boolean closeAndDeleteStore(int storeId) {
		try {
			if (openStores[storeId] != null) {
				openStores[storeId].closeRecordStore();
				openStores[storeId] = null;
			}
			RecordStore.deleteRecordStore(storeNames[storeId]);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Writes record 3 and then record 6. Always returns true, whatever the writes did.
	 */
	public static boolean saveCounters() {
		writeCounters();
		saveRouteStats();
		return true;
	}

	// Writes record 6 in the order loadRouteStats reads it.
	private static void saveRouteStats() {
		// Nothing is written until loadSettings has set settingsLoaded.
		if (!settingsLoaded) {
			return;
		}
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 6, true)) {
			rs.writeInt(headerCount);
			rs.writeInt(headerBytes);
			rs.writeInts(rerouteTimes);
			rs.writeInts(routeTimes);
			rs.writeInt(rerouteHeaderCount);
			rs.writeInt(rerouteHeaderBytes);
			rs.writeInts(rerouteHeaderTimes);
			rs.writeInts(headerTimes);
			rs.writeInt(cancelledCount);
			rs.writeInt(bufferSize);
			rs.writeInts(cancelledTimes);
			rs.writeInts(cancelledRouteTimes);
			rs.writeInt(partTwoFailures);
			rs.commit();
		}
	}

	/**
	 * Writes every element with no count. The reader must already know the length.
	 */
	private void writeInts(int[] values) {
		for (int i = 0; i < values.length; i++) {
			writeInt(values[i]);
		}
	}

	/**
	 * Returns the RMS id of the first cached entry that compareFull reports as equal, or -1 when
	 * there is none.
	 */
	private static int findRecordId(Vector cache, Address item) {
		for (int i = 0; i < cache.size(); i++) {
			if (entryAt(cache, i).compareFull(item) == 0) {
				return entryAt(cache, i).recordId;
			}
		}
		return -1;
	}

	/**
	 * Returns the Vector position, not the RMS id, of the entry carrying recordId.
	 */
	private static int indexOfRecordId(Vector cache, int recordId) {
		for (int i = 0; i < cache.size(); i++) {
			if (entryAt(cache, i).recordId == recordId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares case-insensitively by lowercasing both sides. A null name returns -1 at once.
	 */
	private static int findIdByName(Vector cache, String name) {
		if (name == null) {
			return -1;
		}
		name = name.toLowerCase();
		for (int i = 0; i < cache.size(); i++) {
			if (name.equals(entryAt(cache, i).label.toLowerCase())) {
				return entryAt(cache, i).recordId;
			}
		}
		return -1;
	}

	public static int findFavoriteId(String name) {
		ensureFavoritesLoaded();
		return findIdByName(favorites(), name);
	}

	private static int findRecordId(Address item) {
		ensureHistoryLoaded();
		return findRecordId(history(), item);
	}

	// Large records live in separate stores of at most 20000 bytes each;
	// the first chunk starts with the total length (little-endian).
	private static byte[] readChunked(int storeId, int primaryId) {
		// Example: a total of 45000 gives count 3. Chunk 0 carries the 4-byte length and 20000
		// bytes, chunk 1 carries 20000 and chunk 2 carries 5000. A missing chunk store, or a later
		// chunk of the wrong size, makes the whole read return null.
		int chunkIndex = 0;
		int count = 1;
		int copied = 0;
		int total = 0;
		byte[] out = null;
		while (chunkIndex < count) {
			String chunkName = storeNames[storeId] + "_" + primaryId + "_" + chunkIndex;
			RecordStore rs;
			try {
				rs = RecordStore.openRecordStore(chunkName, false);
			} catch (Throwable e) {
				return null;
			}
			byte[] chunk;
			try {
				chunk = rs.getRecord(1);
			} catch (Throwable e) {
				chunk = null;
			}
			try {
				rs.closeRecordStore();
			} catch (Throwable e) {

			}
			if (chunk == null) {
				return null;
			}
			if (chunkIndex == 0) {
				// For example, header bytes 0xC8, 0xAF, 0 and 0 give 200 + 175 × 256 = 45000.
				total = ((chunk[0] & 255) + ((chunk[1] & 255) << 8) + ((chunk[2] & 255) << 16) + ((chunk[3] & 255) << 24));
				out = new byte[total];
				// Rounds up: (45000 + 19999) / 20000 = 3. A total of 0 gives count 0, so the loop
				// ends after chunk 0 with an empty array.
				count = (total + 20000 - 1) / 20000;
				int toCopy = total > 20000 ? 20000 : total;
				System.arraycopy(chunk, 4, out, 0, toCopy);
				copied += toCopy;
			} else {
				int remaining = total - copied;
				int toCopy = remaining > 20000 ? 20000 : remaining;
				if (chunk.length != toCopy) {
					return null;
				}
				System.arraycopy(chunk, 0, out, copied, toCopy);
				copied += toCopy;
			}
			chunkIndex++;
		}
		return out;
	}

	/**
	 * Each chunk lives in record 1 of its own store, named storeName_primaryId_index, and the
	 * store is created if missing. A length of 0 gives a count of 0, so nothing is written and
	 * true is returned. readChunked then finds no chunk store and returns null.
	 */
	private static boolean writeChunked(int storeId, int primaryId, byte[] data, int offset, int length) {
		int total = length;
		int chunkSize = 20000;
		int count = (total + chunkSize - 1) / chunkSize;
		int index = 0;
		int written = 0;
		boolean ok = true;
		while (index < count) {
			String chunkName = storeNames[storeId] + "_" + primaryId + "_" + index;
			RecordStore rs;
			try {
				rs = RecordStore.openRecordStore(chunkName, true);
			} catch (Throwable e) {
				return false;
			}
			try {
				// A new store has no record 1 yet, and setRecord needs one to replace.
				if (rs.getNumRecords() < 1) {
					rs.addRecord(new byte[0], 0, 0);
				}

			} catch (Throwable e) {

			}
			int toCopy;
			if (index == 0) {
				toCopy = total > chunkSize ? chunkSize : total;
				// Only chunk 0 carries the 4-byte total, stored low byte first to match
				// readChunked.
				byte[] chunk = new byte[4 + toCopy];
				chunk[0] = (byte) (total & 255);
				chunk[1] = (byte) ((total >> 8) & 255);
				chunk[2] = (byte) ((total >> 16) & 255);
				chunk[3] = (byte) ((total >> 24) & 255);
				System.arraycopy(data, offset, chunk, 4, toCopy);
				try {
					rs.setRecord(1, chunk, 0, chunk.length);
				} catch (Throwable e) {
					ok = false;
				}
			} else {
				int remaining = total - written;
				toCopy = remaining > chunkSize ? chunkSize : remaining;
				try {
					rs.setRecord(1, data, written, toCopy);
				} catch (Throwable e) {
					ok = false;
				}
			}
			try {
				rs.closeRecordStore();
			} catch (Throwable e) {

			}
			// On failure only the current chunk's store is deleted. Chunks written before it stay
			// in place.
			if (!ok) {
				try {
					RecordStore.deleteRecordStore(chunkName);
				} catch (Throwable e) {

				}
				return false;
			}
			written += toCopy;
			index++;
		}
		return true;
	}

	private static Address entryAt(Vector cache, int index) {
		return (Address) cache.elementAt(index);
	}

	/**
	 * Null comes back only for a missing record. An empty record still gives an Address whose
	 * fields hold the read defaults: 0, "" or null.
	 */
	private static Address loadEntry(int storeId, int recordId, boolean extendedFormat) {
		byte[] data = readRecord(storeId, recordId);
		return deserializeEntry(data, extendedFormat);
	}

	/**
	 * Zero-based index n is read from RMS id n + 1. Returns null when the store is not open or the
	 * record cannot be read.
	 */
	public static byte[] readRecord(int storeId, int recordId) {
		// When Settings.deviceCode is 102, stores 1, 2 and 5 are read from per-record chunk stores
		// instead of the open store. writeRecordRange makes the same switch, so the two must stay
		// in step.
		if (Settings.deviceCode == 102 && (storeId == 1 || storeId == 2 || storeId == 5)) {
			return readChunked(storeId, recordId);
		}
		try {
			// On the Nokia 6600, missing records are created on demand up to the requested index
			// instead of at open time.
			if (Settings.isNokia6600) {
				ensureRecordCount(storeId, recordId + 1);
			}
			if (openStores[storeId] == null) {
				return null;
			}
			return openStores[storeId].getRecord(recordId + 1);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Uses the platform default charset, which is also what writeString encodes with.
	 */
	public static String readString(int storeId, int recordId) {
		byte[] data = readRecord(storeId, recordId);
		if (data == null) {
			return null;
		}
		return new String(data);
	}

	private static Address favoriteAt(int index) {
		ensureFavoritesLoaded();
		return (Address) favoriteItems.elementAt(index);
	}

	public static int favoriteCount() {
		ensureFavoritesLoaded();
		return favorites().size();
	}

	/**
	 * Returns the first favorite whose kind equals key. assignSlot keeps each nonzero slot on at
	 * most one favorite.
	 */
	public static Address findFavoriteByKey(int key) {
		ensureFavoritesLoaded();
		for (int i = 0; i < favorites().size(); i++) {
			Address item = favoriteAt(i);
			if (item.kind == key) {
				return item;
			}
		}
		return null;
	}

	public static Vector favorites() {
		ensureFavoritesLoaded();
		return favoriteItems;
	}

	public static Vector history() {
		ensureHistoryLoaded();
		return historyItems;
	}

	public static int historyCount() {
		ensureHistoryLoaded();
		return history().size();
	}

	private static int recordCountOf(int storeId) {
		try {
			return openStores[storeId].getNumRecords();
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Before the cache is loaded this counts raw records. That count includes extended records
	 * without a label, which loadEntries would skip.
	 */
	public static boolean hasFavorites() {
		if (favoritesLoaded) {
			return favoriteItems.size() > 0;
		}
		return recordCountOf(3) > 0;
	}

	public static boolean hasHistory() {
		if (historyLoaded) {
			return historyItems.size() > 0;
		}
		return recordCountOf(4) > 0;
	}

	/**
	 * Creates the store if it is missing. Returns true even when padding failed, because
	 * ensureRecordCount swallows its errors.
	 */
	private static boolean openStore(int storeId) {
		try {
			openStores[storeId] = RecordStore.openRecordStore(storeNames[storeId], true);
			if (!Settings.isNokia6600) {
				ensureRecordCount(storeId, storeMinRecords[storeId]);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Opens all seven stores and ignores individual failures, then records the start and end times
	 * in CMidlet.startupTimes[0] and [1].
	 */
	public static boolean initStores() {
		startTime = Utils.currentMillis();
		CMidlet.startupTimes[0] = Utils.timeStamp();
		storeAccess = new Object();
		for (int i = 0; i < storeNames.length; i++) {
			openStore(i);
		}
		CMidlet.startupTimes[1] = Utils.timeStamp();
		return true;
	}

	/**
	 * Reads every record in enumeration order and stamps each entry with its RMS id. An
	 * enumeration failure gives count 0, and an unreadable record is skipped. Extended-format
	 * entries without a label are dropped. Always returns true, including when nextRecordId fails
	 * partway.
	 */
	private static boolean loadEntries(int storeId, Vector cache, boolean extendedFormat) {
		RecordStore rs = openStores[storeId];
		int count;
		try {
			count = rs.getNumRecords();
		} catch (Throwable e) {
			count = 0;
		}
		RecordEnumeration en;
		try {
			en = rs.enumerateRecords(null, null, false);
		} catch (Throwable e) {
			count = 0;
			en = null;
		}
		for (int i = 0; i < count; i++) {
			int recordId;
			try {
				recordId = en.nextRecordId();
			} catch (Throwable e) {
				return true;
			}
			byte[] data;
			try {
				data = rs.getRecord(recordId);
			} catch (Throwable e1) {
				continue;
			}
			Address entry = deserializeEntry(data, extendedFormat);
			if (entry != null) {
				if (entry.label != null || !extendedFormat) {
					entry.recordId = recordId;
					cache.addElement(entry);
				}
			}
		}
		return true;
	}

	/**
	 * Reads in the order saveMainSettings writes. The third string is read and discarded, matching
	 * the empty placeholder written there. Fields read with readUtf come back as "" where null was
	 * saved, while readNullableUtf fields come back as null.
	 */
	private static boolean loadMainSettings() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 4, false);
		inputCountry = rs.readInt();
		inputPostcode = rs.readNullableUtf();
		rs.readUtf();
		inputPlace = rs.readUtf();
		inputMunicipality = rs.readUtf();
		inputArea = rs.readUtf();
		inputStreet = rs.readUtf();
		choiceName = rs.readUtf();
		inputRegion = rs.readInt();
		inputHouseNumber = rs.readUtf();
		inputStreetCode = rs.readNullableUtf();
		placeQuery = rs.readUtf();
		inputPlaceCountry = rs.readInt();
		inputPlaceRegion = rs.readInt();
		streetQuery = rs.readNullableUtf();
		audioFormat = rs.readInt();
		inputMunicipalityType = rs.readInt();
		inputAreaType = rs.readInt();
		rs.commit();
		return true;
	}

	/**
	 * readUtfOrNull keeps a saved "" as "", so a missing record gives null for all four values.
	 * Without a license, accountD is the only value kept.
	 */
	private static boolean loadUserInfo() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 1, false);
		accountA = rs.readUtfOrNull();
		accountB = rs.readUtfOrNull();
		accountC = rs.readUtfOrNull();
		accountD = rs.readUtfOrNull();
		rs.commit();
		if (!Settings.hasLicense) {
			accountA = null;
			accountB = null;
			accountC = null;
		}
		updateAccountFlags();
		return true;
	}

	/**
	 * The order matters. loadSettings runs before applyDefaultSettings so the migration sees the
	 * stored recordVersion, and each step's end time goes into CMidlet.storageTimes.
	 */
	public static boolean loadAll() {
		CMidlet.storageTimes[0] = Utils.timeStamp();
		loadSecret();
		CMidlet.storageTimes[1] = Utils.timeStamp();
		loadStartItem();
		CMidlet.storageTimes[2] = Utils.timeStamp();
		loadSettings();
		CMidlet.storageTimes[3] = Utils.timeStamp();
		applyDefaultSettings();
		CMidlet.storageTimes[4] = Utils.timeStamp();
		loadCategoryStates();
		CMidlet.storageTimes[5] = Utils.timeStamp();
		loadUserInfo();
		CMidlet.storageTimes[6] = Utils.timeStamp();
		loadStoredCity();
		CMidlet.storageTimes[7] = Utils.timeStamp();
		loadRouteStats();
		CMidlet.storageTimes[8] = Utils.timeStamp();
		loadCounters();
		CMidlet.storageTimes[9] = Utils.timeStamp();
		loadMainSettings();
		CMidlet.storageTimes[10] = Utils.timeStamp();
		loadLabels();
		CMidlet.storageTimes[11] = Utils.timeStamp();
		loadLastDestination();
		CMidlet.storageTimes[12] = Utils.timeStamp();
		loadLastPoint();
		CMidlet.storageTimes[13] = Utils.timeStamp();
		loadHomeItem();
		CMidlet.storageTimes[14] = Utils.timeStamp();
		// The test-mode overrides are applied after every load but are not stored until
		// saveSettings runs.
		if (Utils.parseInt(CMidlet.instance.getAppProperty("AppTestMode")) == 1) {
			serverChoice = 7;
			showInfo = false;
			helpVisible = true;
			panelVisible = true;
			keyBValid = true;
			dayBrightness = 10;
			nightBrightness = 10;
			noyield = true;
		}
		CMidlet.storageTimes[15] = Utils.timeStamp();

		return true;
	}

	/**
	 * Any nonzero fourth value counts as valid. saveStoredCity writes 1 or 0.
	 */
	private static boolean loadStoredCity() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 2, false);
		storedCityRef = rs.readInt();
		storedStreetIndex = rs.readInt();
		storedCityOffset = rs.readInt();
		storedCityValid = rs.readInt() != 0;
		rs.commit();
		return true;
	}

	/**
	 * The fields are assigned only when record 3 opens. If it does not, they keep their current
	 * values rather than falling to 0.
	 */
	private static boolean loadCounters() {
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 3, false)) {
			coinCount = rs.readInt();
			gemCount = rs.readInt();
			bonusCount = rs.readInt();
			bonusLimit = rs.readInt();
			rs.commit();
		}
		return true;
	}

	private static void loadLastDestination() {
		lastDestination = loadEntry(0, 12, false);
	}

	private static void loadLastPoint() {
		lastPoint = loadEntry(0, 11, false);
	}

	/**
	 * A missing or empty record sets every count and array entry to 0, because readInt returns 0
	 * without a reader.
	 */
	private static boolean loadRouteStats() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 6, false);
		headerCount = rs.readInt();
		headerBytes = rs.readInt();
		rs.readInts(rerouteTimes, 5);
		rs.readInts(routeTimes, 5);
		rerouteHeaderCount = rs.readInt();
		rerouteHeaderBytes = rs.readInt();
		rs.readInts(rerouteHeaderTimes, 5);
		rs.readInts(headerTimes, 5);
		cancelledCount = rs.readInt();
		bufferSize = rs.readInt();
		rs.readInts(cancelledTimes, 5);
		rs.readInts(cancelledRouteTimes, 5);
		partTwoFailures = rs.readInt();
		rs.commit();
		return true;
	}

	private static boolean loadHomeItem() {
		homeItem = loadEntry(0, 5, false);
		return true;
	}

	/**
	 * Reads in exactly saveSettings' order. Many booleans are stored inverted, so an empty record,
	 * which reads 0 everywhere, turns them on. For example, soundEnabled and gradientBg become
	 * true. Fields appended at the end still load from older, shorter records as 0 or false.
	 */
	private static boolean loadSettings() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 7, false);
		badgeMode = rs.readInt();
		adsDisabled = rs.readBool();
		askResume = rs.readBool();
		sideWidthPercent = rs.readInt();
		routeValue = rs.readInt();
		routeValueAlt = rs.readInt();
		flushInterval = rs.readInt();
		followMeUrl = rs.readUtf();
		followMeEnabled = rs.readBool();
		followMeInterval = rs.readInt();
		followMeNumber = rs.readNullableUtf();
		zoneSelection = rs.readInt();
		vehicleType = rs.readInt();
		avoidFlags = rs.readInt();
		debugFlag = rs.readBool();
		progressEnabled = rs.readBool();
		chainDistanceJunction = rs.readInt();
		chainLengthJunction = rs.readInt();
		extendedMenus = rs.readBool();
		chainDistance = rs.readInt();
		// Stored as lastServer + 1. A missing value reads 0, which gives -1, and
		// applyDefaultSettings maps that to 2.
		lastServer = rs.readInt() - 1;
		levelStars[0] = rs.readInt();
		levelStars[1] = rs.readInt();
		levelStars[2] = rs.readInt();
		levelStars[3] = rs.readInt();
		levelStars[4] = rs.readInt();
		levelStars[5] = rs.readInt();
		jumpTolerance = rs.readInt();
		// This is one of the inverted booleans: a stored 0 means the option is on.
		showDialCounts = !rs.readBool();
		exitMinLength = rs.readInt();
		exitAnnounceDistance = rs.readInt();
		highwayMinLength = rs.readInt();
		chainLength = rs.readInt();
		mapSizePercent = rs.readInt();
		backlightSetting = rs.readInt();
		audioPrefetch = rs.readBool();
		panelVisible = rs.readBool();
		shadowEnabled = rs.readBool();
		gradientBg = !rs.readBool();
		showInfo = !rs.readBool();
		smsRecipient = rs.readUtf();
		uploadServer = rs.readNullableUtf();
		migrated = rs.readBool();
		sortPoisByName = rs.readBool();
		memColor = rs.readInt();
		previewLengthJunction = rs.readInt();
		blinkPlaces = rs.readBool();
		previewLengthJunctionSigned = rs.readInt();
		useCompactDisplay = !rs.readBool();
		recordVersion = rs.readInt();
		previewLengthRoundabout = rs.readInt();
		bonusUnlocked = rs.readBool();
		strictMode = rs.readBool();
		coordinateFormat = rs.readInt();
		showCatalogPrompt = !rs.readBool();
		rs.readBools(turnAnnouncements, 5);
		rs.readBools(laneTurnAnnouncements, 5);
		rs.readBools(junctionTurnAnnouncements, 5);
		rs.readBools(motorwayAnnouncements, 5);
		rs.readBools(forkAnnouncements, 5);
		rs.readBools(exitAnnouncements, 5);
		rs.readBools(specialAnnouncements, 5);
		rs.readBools(signedExitAnnouncements, 5);
		dayBrightness = rs.readInt();
		nightBrightness = rs.readInt();
		statusLineMode = rs.readInt();
		lightOnInForms = rs.readBool();
		compassEnabled = !rs.readBool();
		fullPlaceLabels = rs.readBool();
		disclaimerAccepted = rs.readBool();
		dayStartMinutes = rs.readInt();
		dayEndMinutes = rs.readInt();
		alignCells = rs.readBool();
		routeEnabled = rs.readBool();
		maxLevel = rs.readInt();
		tipsEnabled = !rs.readBool();
		helpOn = rs.readBool();
		reducedFx = rs.readBool();
		soundEnabled = !rs.readBool();
		autoRecenter = !rs.readBool();
		keyBValid = rs.readBool();
		corridorKm = rs.readInt();
		showSubZones = rs.readBool();
		autoSaveHistory = !rs.readBool();
		bannerEnabled = !rs.readBool();
		showHeadingPointer = rs.readBool();
		guestHome = rs.readBool();
		bannerShown = rs.readBool();
		trafficEnabled = rs.readBool();
		previewLength = rs.readInt();
		routeType = rs.readInt();
		serverChoice = rs.readInt();
		recalcDistance = rs.readInt();
		routePercent = rs.readInt();
		routePercentAlt = rs.readInt();
		standstillMinutes = rs.readInt();
		minSignalStrength = rs.readInt();
		rs.commit();
		ScreenCanvas.updateTheme();
		settingsLoaded = true;
		return true;
	}

	private static boolean loadStartItem() {
		// Record 10 uses the extended format, matching saveStartItem.
		userProfile = loadEntry(0, 10, true);
		return true;
	}

	private static boolean loadCategoryStates() {
		int withTime = 0;
		int enabledWithTime = 0;
		HelpEntry entries[] = Strings.categories;
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 14, false);
		// The value 256 marks the record format. saveCategoryStates writes the same marker,
		// followed by a count and then triples of id, timestamp and flags.
		if (rs.readInt() == 256) {
			int count = rs.readInt();
			for (int i = 0; i < count; i++) {
				int id = rs.readInt();
				int timestamp = rs.readInt();
				int flags = rs.readInt();
				for (int j = 0; j < entries.length; j++) {
					if (entries[j].id == id) {
						// Flag bit 0 set means shown is false. This inverts what
						// saveCategoryStates writes (shown ? 0 : 1). Ids with no matching entry
						// are skipped.
						entries[j].shown = (flags & 1) == 0;
						entries[j].lastUsed = timestamp;
						if (timestamp != 0) {
							withTime++;
						}
						if (timestamp != 0 && entries[j].shown) {
							enabledWithTime++;
						}
						break;
					}
				}
			}
		}

		// If fewer than seven timed entries were stored, or none of them is shown, every default
		// id whose lastUsed is still 0 gets the current time. On a fresh install withTime is 0, so
		// all seven are stamped. Ids with no matching entry are ignored.
		int defaultIds[] = { 102, 106, 120, 105, 111, 101, 114 };
		if (withTime < defaultIds.length || enabledWithTime == 0) {
			int now = Utils.timeStamp();
			for (int j = 0; j < defaultIds.length; j++) {
				for (int k = 0; k < entries.length; k++) {
					if (entries[k].id == defaultIds[j] && entries[k].lastUsed == 0) {
						entries[k].lastUsed = now;
					}
				}
			}

		}
		rs.commit();
		return true;
	}

	private static boolean loadSecret() {
		int n;
		byte[] data = readRecord(0, 0);
		// An empty or one-byte record leaves cryptSuffix as it was.
		if (data == null || data.length <= 1) {
			return true;
		}
		// Stored with a position-dependent XOR
		for (n = 0; n < data.length; n++) {
			// Byte n is XORed with 0x5A + n. Byte 0 uses 0x5A, byte 1 uses 0x5B, and byte 200 uses
			// the low byte of 290, which is 0x22. Applying it twice restores the input, and
			// storeRegistration uses the same key (90 is 0x5A).
			int n2 = n;
			data[n2] ^= 0x5A + n;
		}
		String s;
		byte[] bytes = Settings.imei.getBytes();
		// If the decoded bytes begin with Settings.imei, the rest becomes the suffix.
		// Otherwise the last 8 bytes are used, so a 12-byte record yields bytes 4 to 11. Records
		// of 8 bytes or less without the prefix leave cryptSuffix unchanged.
		if (data.length > bytes.length && Utils.regionEquals(bytes, data, 0, bytes.length)) {
			s = new String(data, bytes.length, data.length - bytes.length);
		} else {
			if (data.length <= 8) {
				return true;
			}
			s = new String(data, data.length - 8, 8);
		}

		RecordStorage.cryptSuffix = s;
		return true;
	}

	/**
	 * The order is five primary numbers, five secondary numbers, then the two license keys. A
	 * missing record leaves all of them null.
	 */
	private static boolean loadLabels() {
		RecordStorage rs = new RecordStorage();
		rs.openRecord(0, 9, false);
		for (int i = 0; i < 5; i++) {
			primaryNumbers[i] = rs.readNullableUtf();
		}
		for (int i = 0; i < 5; i++) {
			secondaryNumbers[i] = rs.readNullableUtf();
		}
		licenseKeyA = rs.readNullableUtf();
		licenseKeyB = rs.readNullableUtf();
		updateLicenseFlags();
		rs.commit();
		return true;
	}

	/**
	 * Favorites use the extended format.
	 */
	private static boolean ensureFavoritesLoaded() {
		if (favoritesLoaded) {
			return true;
		}
		favoritesLoaded = true;
		return loadEntries(3, favoriteItems, true);
	}

	/**
	 * History uses the base format, unlike favorites.
	 */
	private static boolean ensureHistoryLoaded() {
		if (historyLoaded) {
			return true;
		}
		historyLoaded = true;
		boolean ok = loadEntries(4, historyItems, false);
		if (!ok) {
			return false;
		}
		// Entries are kept sorted after loading. sortHistory only sorts again.
		Address.sort(historyItems);
		Address.dropDuplicates(historyItems);
		return true;
	}

	/**
	 * In read mode this returns false for a missing or empty record. Read calls after that still
	 * work and return 0, "" or null, because the null reader's exception is caught. In write mode
	 * it always returns true, and nothing is stored until commit.
	 */
	public final boolean openRecord(int storeId, int recordId, boolean writeMode) {
		this.storeId = storeId;
		recordIndex = recordId;
		if (writeMode) {
			return openWriter();
		}
		byte[] data = readRecord(storeId, recordId);
		return openReader(data);
	}

	/**
	 * An empty array is rejected, so a record emptied by clearRecord behaves like a missing one.
	 */
	private boolean openReader(byte[] data) {
		if (data == null) {
			return false;
		}
		if (data.length == 0) {
			return false;
		}
		readBuffer = new ByteArrayInputStream(data);
		dataReader = new DataInputStream(readBuffer);
		return true;
	}

	private boolean openWriter() {
		writeBuffer = new ByteArrayOutputStream();
		dataWriter = new DataOutputStream(writeBuffer);
		return true;
	}

	/**
	 * The field order must match deserializeEntry. The extended format adds four strings after
	 * slot. The sixth string is the house number. item.point must be
	 * non-null.
	 */
	private static byte[] serializeEntry(Address item, boolean extendedFormat) {
		if (item == null) {
			return null;
		}
		RecordStorage rs = new RecordStorage();
		rs.openWriter();
		rs.writeInt(item.country);
		rs.writeNullableUtf(item.street);
		rs.writeNullableUtf(item.city);
		rs.writeNullableUtf(item.postcode);
		rs.writeNullableUtf(item.area);
		rs.writeNullableUtf(item.houseNumber);
		rs.writeNullableUtf(item.phone);
		rs.writeInt(item.point.getLongitude());
		rs.writeInt(item.point.getLatitude());
		rs.writeNullableUtf(item.label);
		rs.writeInt(item.kind);
		if (extendedFormat) {
			rs.writeNullableUtf(item.altName);
			rs.writeNullableUtf(item.altCode);
			rs.writeNullableUtf(item.shortName);
			rs.writeNullableUtf(item.sortKey);
		}
		rs.writeNullableUtf(item.memo);
		rs.writeInt(item.typeCode);
		rs.writeInt(item.level);
		rs.writeNullableUtf(item.phoneNumber);
		rs.writeInt(item.priority);
		rs.writeNullableUtf(item.comment);
		rs.writeInt(item.status);
		rs.writeLong(item.timestamp);
		rs.writeNullableUtf(item.tag);
		rs.writeNullableUtf(item.notes);
		return rs.closeWriterBytes();
	}

	/**
	 * Returns "" on any failure, so a missing field cannot be told apart from an empty one.
	 */
	public final String readUtf() {
		try {
			return dataReader.readUTF();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Booleans are stored as ints, and only 1 reads as true. Any other value, including 2, reads
	 * as false.
	 */
	private boolean readBool() {
		return readInt() == 1;
	}

	private void readBools(boolean[] out, int count) {
		for (int i = 0; i < count; i++) {
			out[i] = readInt() == 1;
		}
	}

	public final int readInt() {
		try {
			return dataReader.readInt();
		} catch (Throwable e) {
			return 0;
		}
	}

	private void readInts(int[] out, int count) {
		for (int i = 0; i < count; i++) {
			out[i] = readInt();
		}
	}

	private long readLong() {
		try {
			return dataReader.readLong();
		} catch (Throwable e) {
			return 0L;
		}
	}

	/**
	 * Turns "" into null, undoing writeNullableUtf's mapping of null to "".
	 */
	private String readNullableUtf() {
		try {
			String value = dataReader.readUTF();
			return (value.length() != 0) ? value : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Keeps "" as "". Null comes back only when the read itself fails.
	 */
	private String readUtfOrNull() {
		try {
			return dataReader.readUTF();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Marks the entry shown, stamps it with the current time and rewrites the whole of record 14.
	 * An unknown id changes nothing.
	 */
	public static void countCategoryUse(int id) {
		HelpEntry entry = Strings.getHelpEntry(id);
		if (entry == null) {
			return;
		}
		entry.shown = true;
		entry.lastUsed = Utils.timeStamp();
		RecordStorage.saveCategoryStates();
	}

	/**
	 * Runs after a failed write. Foreign stores are purged first to free space. The loop counts id
	 * 0 and ids above the record count, and it ends when nextRecordId throws once the enumeration
	 * is exhausted. In that catch, any store other than favorites or history is recreated empty
	 * and padded, and all of its records are lost.
	 */
	private static void compactStore(int storeId) {
		int totalRecords = 0;
		int gaps = 0;
		int outOfRange = 0;
		purgeForeignStores(false);
		RecordStore store = openStores[storeId];
		if (store == null) {
			return;
		}
		try {
			totalRecords = store.getNumRecords();
		} catch (Throwable e) {

		}
		try {
			RecordEnumeration idx = store.enumerateRecords(null, null, false);
			while (true) {
				int recordId = idx.nextRecordId();
				if (recordId == 0) {
					gaps++;
				} else if (recordId > totalRecords) {
					outOfRange++;
				}
			}
		} catch (Throwable e) {
			if ((gaps > 0 || outOfRange > 0) && storeId != 3 && storeId != 4) {
				closeAndDeleteStore(storeId);
				openStore(storeId);
			}
		}
	}

	/**
	 * Empties store-0 indexes 1 to 15 except 10, and deletes stores 1 to 6. Index 0 and the start
	 * item at 10 survive. Shutdown is then requested, so the next start reopens and pads the
	 * deleted stores.
	 */
	public static void resetAllStores() {
		for (int i = 0; i < 16; i++) {
			if (i == 0 || i == 10) {
				continue;
			}
			clearRecord(0, i);
		}
		for (int i = 1; i < storeNames.length; i++) {
			closeAndDeleteStore(i);
		}
		CMidlet.requestShutdown();
	}

	public static void resetRouteStats() {
		// After emptying, the load leaves all stats fields and arrays at 0.
		clearRecord(0, 6);
		loadRouteStats();
	}

	/**
	 * The third string is always written empty to keep the field positions that loadMainSettings
	 * expects. Returns true whatever the write did.
	 */
	public static boolean saveMainSettings() {
		RecordStorage rs = new RecordStorage();
		boolean ok = rs.openRecord(0, 4, true);
		if (ok) {
			rs.writeInt(inputCountry);
			rs.writeNullableUtf(inputPostcode);
			rs.writeNullableUtf("");
			rs.writeNullableUtf(inputPlace);
			rs.writeNullableUtf(inputMunicipality);
			rs.writeNullableUtf(inputArea);
			rs.writeNullableUtf(inputStreet);
			rs.writeNullableUtf(choiceName);
			rs.writeInt(inputRegion);
			rs.writeNullableUtf(inputHouseNumber);
			rs.writeNullableUtf(inputStreetCode);
			rs.writeNullableUtf(placeQuery);
			rs.writeInt(inputPlaceCountry);
			rs.writeInt(inputPlaceRegion);
			rs.writeNullableUtf(streetQuery);
			rs.writeInt(audioFormat);
			rs.writeInt(inputMunicipalityType);
			rs.writeInt(inputAreaType);
			rs.commit();
		}
		return true;
	}

	/**
	 * Null accounts are written as "", so after a reload they read back as "", not null. That
	 * changes updateAccountFlags: two null accounts saved and reloaded make allEmpty true.
	 */
	public static boolean saveUserInfo() {
		RecordStorage rs = new RecordStorage();
		boolean ok = rs.openRecord(0, 1, true);
		if (ok) {
			rs.writeNullableUtf(accountA);
			rs.writeNullableUtf(accountB);
			rs.writeNullableUtf(accountC);
			rs.writeNullableUtf(accountD);
			rs.commit();
		}
		updateAccountFlags();
		return true;
	}

	public static boolean saveStoredCity() {
		RecordStorage rs = new RecordStorage();
		boolean ok = rs.openRecord(0, 2, true);
		if (ok) {
			rs.writeInt(storedCityRef);
			rs.writeInt(storedStreetIndex);
			rs.writeInt(storedCityOffset);
			rs.writeInt(storedCityValid ? 1 : 0);
			rs.commit();
		}
		return true;
	}

	private static boolean writeCounters() {
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 3, true)) {
			rs.writeInt(coinCount);
			rs.writeInt(gemCount);
			rs.writeInt(bonusCount);
			rs.writeInt(bonusLimit);
			rs.commit();
		}
		return true;
	}

	public static void saveLastPoint() {
		// This writes lastPoint to record 11, which loadLastPoint reads.
		writeEntry(0, 11, lastPoint, false);
	}

	public static boolean saveHomeItem() {
		// This writes homeItem to record 5, which loadHomeItem reads.
		return writeEntry(0, 5, homeItem, false);
	}

	/**
	 * Refuses to write until loadSettings has run. A new field must take the same position here
	 * and in loadSettings. Appending it at the end keeps older records readable, since missing
	 * trailing values read as 0.
	 */
	public static boolean saveSettings() {
		if (!settingsLoaded) {
			return false;
		}
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 7, true)) {
			rs.writeInt(badgeMode);
			rs.writeBool(adsDisabled);
			rs.writeBool(askResume);
			rs.writeInt(sideWidthPercent);
			rs.writeInt(routeValue);
			rs.writeInt(routeValueAlt);
			rs.writeInt(flushInterval);
			rs.writeNullableUtf(followMeUrl);
			rs.writeBool(followMeEnabled);
			rs.writeInt(followMeInterval);
			rs.writeNullableUtf(followMeNumber);
			rs.writeInt(zoneSelection);
			rs.writeInt(vehicleType);
			rs.writeInt(avoidFlags);
			rs.writeBool(debugFlag);
			rs.writeBool(progressEnabled);
			rs.writeInt(chainDistanceJunction);
			rs.writeInt(chainLengthJunction);
			rs.writeBool(extendedMenus);
			rs.writeInt(chainDistance);
			// This mirrors the subtraction of 1 in loadSettings.
			rs.writeInt(lastServer + 1);
			rs.writeInt(levelStars[0]);
			rs.writeInt(levelStars[1]);
			rs.writeInt(levelStars[2]);
			rs.writeInt(levelStars[3]);
			rs.writeInt(levelStars[4]);
			rs.writeInt(levelStars[5]);
			rs.writeInt(jumpTolerance);
			rs.writeBool(!showDialCounts);
			rs.writeInt(exitMinLength);
			rs.writeInt(exitAnnounceDistance);
			rs.writeInt(highwayMinLength);
			rs.writeInt(chainLength);
			rs.writeInt(mapSizePercent);
			rs.writeInt(backlightSetting);
			rs.writeBool(audioPrefetch);
			rs.writeBool(panelVisible);
			rs.writeBool(shadowEnabled);
			rs.writeBool(!gradientBg);
			rs.writeBool(!showInfo);
			rs.writeNullableUtf(smsRecipient);
			rs.writeNullableUtf(uploadServer);
			rs.writeBool(migrated);
			rs.writeBool(sortPoisByName);
			rs.writeInt(memColor);
			rs.writeInt(previewLengthJunction);
			rs.writeBool(blinkPlaces);
			rs.writeInt(previewLengthJunctionSigned);
			rs.writeBool(!useCompactDisplay);
			rs.writeInt(recordVersion);
			rs.writeInt(previewLengthRoundabout);
			rs.writeBool(bonusUnlocked);
			rs.writeBool(strictMode);
			rs.writeInt(coordinateFormat);
			rs.writeBool(!showCatalogPrompt);
			rs.writeBools(turnAnnouncements, 5);
			rs.writeBools(laneTurnAnnouncements, 5);
			rs.writeBools(junctionTurnAnnouncements, 5);
			rs.writeBools(motorwayAnnouncements, 5);
			rs.writeBools(forkAnnouncements, 5);
			rs.writeBools(exitAnnouncements, 5);
			rs.writeBools(specialAnnouncements, 5);
			rs.writeBools(signedExitAnnouncements, 5);
			rs.writeInt(dayBrightness);
			rs.writeInt(nightBrightness);
			rs.writeInt(statusLineMode);
			rs.writeBool(lightOnInForms);
			rs.writeBool(!compassEnabled);
			rs.writeBool(fullPlaceLabels);
			rs.writeBool(disclaimerAccepted);
			rs.writeInt(dayStartMinutes);
			rs.writeInt(dayEndMinutes);
			rs.writeBool(alignCells);
			rs.writeBool(routeEnabled);
			rs.writeInt(maxLevel);
			rs.writeBool(!tipsEnabled);
			rs.writeBool(helpOn);
			rs.writeBool(reducedFx);
			rs.writeBool(!soundEnabled);
			rs.writeBool(!autoRecenter);
			rs.writeBool(keyBValid);
			rs.writeInt(corridorKm);
			rs.writeBool(showSubZones);
			rs.writeBool(!autoSaveHistory);
			rs.writeBool(!bannerEnabled);
			rs.writeBool(showHeadingPointer);
			rs.writeBool(guestHome);
			rs.writeBool(bannerShown);
			rs.writeBool(trafficEnabled);
			rs.writeInt(previewLength);
			rs.writeInt(routeType);
			rs.writeInt(serverChoice);
			rs.writeInt(recalcDistance);
			rs.writeInt(routePercent);
			rs.writeInt(routePercentAlt);
			rs.writeInt(standstillMinutes);
			rs.writeInt(minSignalStrength);
			rs.commit();
		}
		// The audio format (audioFormat) that the options menu sets is kept in record 4.
		saveMainSettings();
		ScreenCanvas.updateTheme();
		return true;
	}

	public static boolean saveStartItem() {
		// The extended format must match loadStartItem.
		return writeEntry(0, 10, userProfile, true);
	}

	/**
	 * Writes the format marker, the entry count and then one id, timestamp and flags triple per
	 * entry, where flags is 1 when the entry is not shown. Always returns true.
	 */
	public static boolean saveCategoryStates() {
		HelpEntry entries[] = Strings.categories;
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 14, true)) {
			rs.writeInt(256);
			rs.writeInt(entries.length);
			for (int i = 0; i < entries.length; i++) {
				rs.writeInt(entries[i].id);
				rs.writeInt(entries[i].lastUsed);
				rs.writeInt(entries[i].shown ? 0 : 1);
			}
			rs.commit();
			return true;
		}
		return true;
	}

	public static boolean storeRegistration() {
		// The stored value is prefix plus suffix. loadSecret only recovers the suffix, and only
		// when the prefix equals Settings.imei.
		byte[] bytes = (registeredImei + cryptSuffix).getBytes();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte is XORed with (90 + i) narrowed to a byte. The platform default charset
			// produced the bytes.
			bytes[i] ^= 90 + i;
		}
		return writeRecord(0, 0, bytes);
	}

	/**
	 * Uses the same slot order as loadLabels, and recomputes the license flags even when the write
	 * was skipped.
	 */
	public static boolean saveLabels() {
		RecordStorage rs = new RecordStorage();
		if (rs.openRecord(0, 9, true)) {
			for (int i = 0; i < 5; i++) {
				rs.writeNullableUtf(primaryNumbers[i]);
			}
			for (int i = 0; i < 5; i++) {
				rs.writeNullableUtf(secondaryNumbers[i]);
			}
			rs.writeNullableUtf(licenseKeyA);
			rs.writeNullableUtf(licenseKeyB);
			rs.commit();
		}
		updateLicenseFlags();
		return true;
	}

	/**
	 * A null item serializes to null, which writeRecordRange stores as an empty record, so saving
	 * null clears the slot.
	 */
	private static boolean writeEntry(int storeId, int recordId, Address item, boolean extendedFormat) {
		return writeRecord(storeId, recordId, serializeEntry(item, extendedFormat));
	}

	public static boolean writeRecord(int storeId, int recordId, byte[] data) {
		return writeRecordRange(storeId, recordId, data, 0, data != null ? data.length : 0);
	}

	/**
	 * All writes are serialized on storeAccess. Zero-based index n goes to RMS id n + 1. Any
	 * exception runs compactStore for that store while the lock is still held, then returns false.
	 */
	public static boolean writeRecordRange(int storeId, int recordId, byte[] data, int offset, int length) {
		synchronized (storeAccess) {
			if (data == null) {
				data = new byte[0];
			}
			if (Settings.deviceCode == 102 && (storeId == 1 || storeId == 2 || storeId == 5)) {
				return writeChunked(storeId, recordId, data, offset, length);
			}
			try {
				if (Settings.isNokia6600) {
					ensureRecordCount(storeId, recordId + 1);
				}
				if (openStores[storeId] == null) {
					return false;
				}
				// A write past the current record count is refused, not appended. With isNokia6600
				// off, storeMinRecords at open time is what makes indexes 0 to 31 of store 0
				// writable.
				if (recordId >= openStores[storeId].getNumRecords()) {
					return false;
				}
				openStores[storeId].setRecord(recordId + 1, data, offset, length);
				return true;
			} catch (Throwable e) {
				compactStore(storeId);
				return false;
			}
		}
	}

	/**
	 * A null value returns false and leaves the record unchanged.
	 */
	public static boolean writeString(int storeId, int recordId, String value) {
		if (value == null) {
			return false;
		}
		return writeRecord(storeId, recordId, value.getBytes());
	}

	/**
	 * Gives slot to the favorite with recordId and clears it from any other favorite holding it,
	 * saving each changed entry at once. Example: A has kind 2, and assignSlot(7, 2) is called for
	 * B with id 7. B gets kind 2, A gets 0, and both are saved.
	 */
	public static void assignSlot(int recordId, int slot) {
		ensureFavoritesLoaded();
		for (int i = 0; i < favoriteItems.size(); i++) {
			Address item = favoriteAt(i);
			if (item.recordId == recordId) {
				item.kind = slot;
				saveFavorite(item);
			} else if (item.kind == slot) {
				item.kind = 0;
				saveFavorite(item);
			}
		}
	}

	/**
	 * Reorders only the in-memory Vector. RMS ids and stored records are unchanged.
	 */
	public static void sortFavorites() {
		ensureFavoritesLoaded();
		Address.sort(favoriteItems);
	}

	public static void sortHistory() {
		ensureHistoryLoaded();
		Address.sort(historyItems);
	}

	/**
	 * Must read exactly what serializeEntry writes. Some strings use readUtf and come back as ""
	 * where null was saved, such as postcode. Others use readNullableUtf and come back as null.
	 * Empty data gives an Address filled with read defaults.
	 */
	private static Address deserializeEntry(byte[] data, boolean extendedFormat) {
		if (data == null) {
			return null;
		}
		RecordStorage rs = new RecordStorage();
		rs.openReader(data);
		Address item = new Address();
		item.country = rs.readInt();
		item.street = rs.readNullableUtf();
		item.city = rs.readNullableUtf();
		item.postcode = rs.readUtf();
		item.area = rs.readUtf();
		item.houseNumber = rs.readUtf();
		item.phone = rs.readUtf();
		item.point.setLongitude(rs.readInt());
		item.point.setLatitude(rs.readInt());
		item.label = rs.readNullableUtf();
		item.kind = rs.readInt();
		if (extendedFormat) {
			item.altName = rs.readUtf();
			item.altCode = rs.readUtf();
			item.shortName = rs.readUtf();
			item.sortKey = rs.readUtf();
		}
		item.memo = rs.readNullableUtf();
		item.typeCode = rs.readInt();
		item.level = rs.readInt();
		item.phoneNumber = rs.readUtf();
		item.priority = rs.readInt();
		item.comment = rs.readUtf();
		item.status = rs.readInt();
		item.timestamp = rs.readLong();
		item.tag = rs.readUtf();
		item.notes = rs.readNullableUtf();
		rs.closeReader();
		return item;
	}

	/**
	 * Each flag is true only when its key equals the fixed string exactly. A null key gives false.
	 */
	private static void updateLicenseFlags() {
		hasNotes = (licenseKeyA != null && licenseKeyA.equals("8952346"));
		vibrate = (licenseKeyB != null && licenseKeyB.equals("5683453"));
	}

	/**
	 * Stamps the current time, then replaces the record by its raw RMS id, without the +1 offset
	 * that indexed records use. If setRecord fails, a new record is added and the item takes its
	 * new id. The cache entry with that id is replaced, or the item is appended.
	 */
	private static boolean saveEntry(int storeId, Vector cache, Address item) {
		item.timestamp = Utils.currentMillis();
		byte[] data = serializeEntry(item, storeId == 3);
		if (data == null) {
			return false;
		}
		RecordStore rs = openStores[storeId];
		boolean ok = true;
		if (item.recordId >= 0) {
			try {
				rs.setRecord(item.recordId, data, 0, data.length);
			} catch (Throwable e) {
				item.recordId = -1;
			}
		}
		if (item.recordId < 0) {
			try {
				item.recordId = rs.addRecord(data, 0, data.length);
			} catch (Throwable e) {
				ok = false;
			}
		}
		if (ok) {
			int index = indexOfRecordId(cache, item.recordId);
			if (index >= 0) {
				cache.setElementAt(item, index);
			} else {
				cache.addElement(item);
			}
			RecordStorage.historyValid = false;
		}
		return ok;
	}

	/**
	 * hasAccount needs accountA or accountD to be non-empty. allEmpty needs both to be non-null
	 * and empty, so null and "" give different results.
	 */
	private static void updateAccountFlags() {
		hasAccount = (accountA != null && accountA.length() > 0) || (accountD != null && accountD.length() > 0);
		allEmpty = (accountA != null && accountA.length() == 0) && (accountD != null && accountD.length() == 0);
	}

	public static boolean saveFavorite(Address item) {
		ensureFavoritesLoaded();
		return saveEntry(3, favoriteItems, item);
	}

	/**
	 * Updates lastDestination in memory and in record 12, which loadLastDestination reads at
	 * startup.
	 */
	public static void rememberAddress(Address item) {
		lastDestination = item;
		writeEntry(0, 12, lastDestination, false);
	}

	/**
	 * Booleans are stored as the ints 1 and 0, matching readBool.
	 */
	private boolean writeBool(boolean value) {
		return writeInt(value ? 1 : 0);
	}

	private boolean writeBools(boolean[] values, int count) {
		for (int i = 0; i < count; i++) {
			boolean ok = writeInt(values[i] ? 1 : 0);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public final boolean writeInt(int value) {
		try {
			dataWriter.writeInt(value);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	private boolean writeLong(long value) {
		try {
			dataWriter.writeLong(value);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Null is written as "". A string whose encoding exceeds 65535 bytes makes writeUTF throw, and
	 * false is returned.
	 */
	private boolean writeNullableUtf(String value) {
		try {
			dataWriter.writeUTF((value == null) ? "" : value);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike writeNullableUtf, a null value makes writeUTF throw and returns false.
	 */
	public final boolean writeUtf(String value) {
		try {
			dataWriter.writeUTF(value);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}
}
