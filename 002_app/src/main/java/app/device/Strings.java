package app.device;

import app.device.ADR.Address;
import app.device.ADR.HelpEntry;
import app.device.ADR.StringEntry;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.UI.CommandHandler;
import app.device.UI.Dialog;
import app.device.UI.DialogListener;
import app.device.UI.Menu;
import app.device.UI.MenuCommand;

/**
 * String resource manager and UI handler for the application.
 * Manages localized strings, labels, alt texts, help entries,
 * preset place data, and handles language selection/loading UI.
 */
public final class Strings implements ConnectionListener, DialogListener, CommandHandler {

	private static Strings instance;
	private boolean loadPending;
	private String pendingLang;
	private boolean atStartup;
	private HttpTask loader;
	private Dialog progressDialog;
	private Dialog disclaimerDialog;
	private Menu languageMenu;
	private boolean unavailable;
	private String currentLang;
	private String dataVersion;
	private String[] helpTexts;
	private byte[] indexBytes;
	private String[] labelCache;
	private byte[] resourceData;
	private int[] sectionOffsets;
	private int[] sectionLengths = new int[16];
	private boolean rightToLeft;
	private Address[] places;
	private String[] languageCodes;
	private String[] languageNames;
	private int[] languageFlags;
	private int entryCount;
	private int voiceCount;
	private int labelCount;
	private int helpTextCount;
	public static int flagIconWidth;
	public static int flagIconHeight;
	public static int categoryIconWidth;
	public static int categoryIconHeight;
	public static int subCategoryIconWidth;
	public static int subCategoryIconHeight;
	private int categoryCount;
	private int languageCount;
	private int placeCount;
	public static LazyImage categoryIcons;
	public static LazyImage subCategoryIcons;
	public static LazyImage flagIcons;
	public static String[] voiceNames;
	public static String[] voiceFiles;
	public static String[] voiceNotes;
	public static int[] voiceIcons;
	public static int[] voiceFormats;
	public static HelpEntry[] categories;
	private StringEntry[] stringEntries;
	private boolean bundled;
	private boolean remote;

	public Strings() {
		sectionOffsets = new int[16];
		languageCodes = new String[0];
		languageNames = new String[0];
		languageFlags = new int[0];
	}

	/**
	 * Stores the disclaimer-accepted setting; when opened during the startup, continues startup or shuts down
	 * @param accepted new disclaimer-accepted setting
	 */
	private void answerDisclaimer(boolean accepted) {
		RecordStorage.disclaimerAccepted = accepted;
		RecordStorage.saveSettings();
		// Only a dialog opened during startup continues or ends the startup; a menu-opened one
		// just stores the setting.
		if (atStartup) {
			if (accepted) {
				CMidlet.advanceStartup();
				return;
			}
			CMidlet.requestShutdown();
		}
	}

	/**
	 * Shows prompt asking if the user wants to download a language pack
	 */
	private void showSwitchPrompt() {
		atStartup = true;
		pendingLang = null;
		Dialog.open(getLabel(0x00A1), getLabel(0x00A3), 65, this);
	}

	/**
	 * Back: shows the disclaimer screen if present and not yet shown, else continues startup
	 */
	public final void onCancel() {
		// The disclaimer dialog is offered once, until the disclaimer setting is stored as accepted.
		if (hasDisclaimer() && !RecordStorage.disclaimerAccepted) openDisclaimer(true);
		else CMidlet.advanceStartup();
	}

	/**
	 * menu command: language entry, back/exit or bundled language
	 * @param command selected command
	 */
	public final void onCommand(MenuCommand command) {
		// Ids 9000 to 9998 are the language entries built as 9000 + index in showLanguageList.
		if (command.type >= 9000 && command.type < 9999) {
			selectLanguage(false);
			return;
		}
		switch (command.type) {
		// 3 is the back command of a list built with Menu.init, as this one is.
		case 3:
		case 21:
		case 16001:
			if (atStartup) CMidlet.advanceStartup();
			break;
		// 160 is the bundled-language entry added first to the language menu.
		case 160:
			reloadLanguage();
			return;
		default:
			break;
		}
	}

	/** after a language change: reset screens and continue, or refresh selection */
	private void finishSelection() {
		// loadPending marks that new data was loaded, so screens are rebuilt. Otherwise only the
		// menu selection is refreshed.
		if (loadPending) {
			ScreenManager.reset(false);
			if (atStartup) {
				CMidlet.advanceStartup();
				return;
			}
			ScreenManager.updateOverview();
			return;
		}
		updateSelection();
	}

	/**
	 * decode UTF-8 safely, or an empty string
	 */
	private static String decodeUtf8(byte[] data, int offset, int length) {
		try {
			// Bad offsets, lengths or encoding all yield "" instead of an exception.
			return new String(data, offset, length, "UTF-8");
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * all string entries
	 * @return all string entries 
	 */
	public static StringEntry[] getEntries() {
		return getInstance().stringEntries;
	}

	/**
	 * get string by id
	 * @param id string identifier
	 * @param keyOrAlias true if key, false if alias
	 * @return resolved string
	 */
	public static String getStringByIndex(int id, boolean keyOrAlias) {
		return getInstance().lookupText(id, keyOrAlias);
	}

	/**
	 * returns entry value for given string id
	 * @param id string identifier
	 * @return entry value, or 0 if unavailable
	 */
	public static int getEntryValue(int id) {
		return getInstance().readEntryValue(id);
	}

	/**
	 * string table key to string ID int
	 * @param key string table key
	 * @param flag true to match keys, false to match aliases
	 * @return matching string ID or -1
	 */
	public static int getIdByKey(String key, boolean flag) {
		return getInstance().findIdByKey(key, flag);
	}

	/**
	 * read entry value by string id
	 * @param id string identifier to look up
	 * @return entry value or 0 if not found
	 */
	private int readEntryValue(int id) {
		if (unavailable) return 0;
		int index = findEntryIndex(id);
		if (index < 0) return 0;
		return stringEntries[index].value;
	}

	/**
	 * find string ID matching key or alias
	 * @param needle key or alias to look for
	 * @param keyOrAlias true to match keys, false to match aliases
	 * @return string ID or -1
	 */
	private int findIdByKey(String needle, boolean keyOrAlias) {
		if (unavailable || needle == null) return -1;
		// The needle is upper-cased before matching, so only stored keys and aliases in upper case
		// can match.
		String key = needle.toUpperCase();
		if (keyOrAlias) {
			for (int i = 0; i < stringEntries.length; i++)
				if (stringEntries[i].key.equals(key)) return stringEntries[i].id;
		} else {
			for (int i = 0; i < stringEntries.length; i++)
				if (stringEntries[i].alias.equals(key)) return stringEntries[i].id;
		}
		return -1;
	}

	/**
	 * find index of string entry by ID
	 * @param id string identifier
	 * @return entry index or -1
	 */
	private int findEntryIndex(int id) {
		if (unavailable) return -1;
		for (int i = 0; i < stringEntries.length; i++)
			if (stringEntries[i].id == id) return i;
		return -1;
	}

	/**
	 * get string entry by ID
	 * @param id string identifier
	 * @return StringEntry or null
	 */
	public static StringEntry getEntry(int id) {
		return getInstance().loadEntry(id);
	}

	/**
	 * resolve text for string id
	 * @param id string identifier
	 * @param keyOrAlias true=key, false=alias
	 * @return resolved text or "??"
	 */
	private String lookupText(int id, boolean keyOrAlias) {
		if (unavailable) return "??";
		int idx = findEntryIndex(id);
		if (idx < 0) return "??";
		return keyOrAlias ? stringEntries[idx].key : stringEntries[idx].alias;
	}

	/**
	 * read disclaimer string from resource blob
	 * @return disclaimer string or ""
	 */
	private String readDisclaimer() {
		byte[] block = readSection(11);
		if (block == null) return "";
		return decodeUtf8(block, 0, block.length);
	}

	/**
	 * get help text by id
	 * @param helpId help text identifier
	 * @return help text or null
	 */
	public static String getHelpText(int helpId) {
		return getInstance().loadHelpText(helpId);
	}

	/**
	 * lazy load, cache, return help text
	 * @param helpId help text identifier
	 * @return help text string or null
	 */
	private String loadHelpText(int helpId) {
		if (unavailable) return null;
		// Help ids are 1-based; out-of-range ids give "".
		if (helpId < 1 || helpId > helpTextCount) return "";
		int idx = helpId - 1;
		if (helpTexts[idx] == null) {
			byte[] offsetTable = readSection(1);
			if (offsetTable == null) return "";
			int pos = 0;
			int len = 0;
			// an empty text falls back to help text 14 once
			for (int attempt = 0; attempt < 2; attempt++) {
				len = 0;
				if (idx >= 0 && idx < helpTextCount && 2 * idx + 1 < offsetTable.length) {
					// Section 1 starts with a ushort offset per help text, relative to the end of
					// that 2 * helpTextCount table. Each text runs to a zero byte or the end of
					// the block.
					pos = HttpTask.readUnsignedShort(offsetTable, 2 * idx) + 2 * helpTextCount;
					while (pos + len < offsetTable.length && offsetTable[pos + len] != 0) len++;
				}
				if (len == 0) {
					// An empty text is replaced once by help text 14 (slot 13). Text 14 itself, or
					// an empty fallback, yields "HelpID: " plus the id.
					if (attempt == 0 && helpId != 0x000E) idx = 13;
					else return "HelpID: " + helpId;
				}
			}
			// After a fallback, idx is 13, so the text is cached in the slot of help text 14.
			helpTexts[idx] = decodeUtf8(offsetTable, pos, len);
		}
		return helpTexts[idx];
	}

	/**
	 * get help entry by id
	 * @param id help entry identifier
	 * @return HelpEntry or null
	 */
	public static HelpEntry getHelpEntry(int id) {
		return getInstance().findHelpEntry(id);
	}

	/**
	 * find index of help entry by id
	 * @param id help entry identifier
	 * @return index or -1
	 */
	private int indexOfCategory(int id) {
		for (int i = 0; i < categoryCount; i++)
			if (categories[i].id == id) return i;
		return -1;
	}

	/** find help entry by id **/
	private HelpEntry findHelpEntry(int id) {
		int idx = indexOfCategory(id);
		if (idx < 0) return null;
		return categories[idx];
	}

	/**
	 * get alt text for string/alt id pair
	 * @param strId string identifier
	 * @param altId alt text identifier
	 * @param flag unused flag
	 * @return alt text or "??"
	 */
	public static String getAltText(int strId, int altId, boolean flag) {
		return getInstance().findAltText(strId, altId);
	}

	/**
	 * linear search alt id in entry, return text
	 * @param strId string identifier
	 * @param altId alt text identifier
	 * @return alt text or "??"
	 */
	private String findAltText(int strId, int altId) {
		if (unavailable) return "??";
		StringEntry entry = loadEntry(strId);
		if (entry == null) return "??";
		for (int i = 0; i < entry.altIds.length; i++)
			if (entry.altIds[i] == altId) return entry.altTexts[i];
		return "??";
	}

	/**
	 * load entry, lazy alt texts, cache
	 * @param id string identifier
	 * @return StringEntry or null
	 */
	private StringEntry loadEntry(int id) {
		int idx = findEntryIndex(id);
		if (idx < 0) return null;
		StringEntry entry = stringEntries[idx];
		if (entry.altTexts == null) {
			int offset = entry.altOffset;
			int count = entry.altCount;
			entry.altTexts = new String[count];
			entry.altIds = new int[count];
			entry.altFlags = new int[count];
			if (count > 0) {
				byte[] block = readSection(2);
				if (block == null) { entry.altTexts = null; return null; }
				// A truncated block leaves altTexts null, so the next call tries to decode again
				// rather than caching a partial entry.
				try {
					for (int i = 0; i < count; i++) {
						int altId = block[offset++] & 0xFF;
						int tlen = block[offset++] & 0xFF;
						String txt = decodeUtf8(block, offset, tlen);
						offset += tlen;
						entry.altTexts[i] = txt;
						entry.altIds[i] = altId;
						entry.altFlags[i] = -1;
					}
				} catch (IndexOutOfBoundsException e) {
					entry.altTexts = null;
					return null;
				}
			}
		}
		return entry;
	}

	/**
	 * read language code from record storage
	 * @return language code or null
	 */
	private static String readLangCode() {
		return RecordStorage.readString(1, 0);
	}

	/**
	 * get label string by id
	 * @param id label identifier
	 * @return label string
	 */
	public static String getLabel(int id) {
		return getInstance().loadLabel(id);
	}

	/**
	 * data version string from loaded resource
	 * @return version string
	 */
	public static String getDataVersion() {
		return getInstance().dataVersion;
	}

	/**
	 * singleton instance getter
	 * @return singleton instance
	 */
	public synchronized static Strings getInstance() {
		// The instance is created lazily, and the lock keeps two threads from creating separate
		// ones.
		if (instance == null) instance = new Strings();
		return instance;
	}

	/** 
	 * load label text for id with caching 
	 * @param id label identifier
	 * @return label string or ""
	 */
	private String loadLabel(int id) {
		if (unavailable) return "";
		// Label ids are 1-based; 0 and ids above labelCount give "".
		if (id < 1 || id > labelCount) return "";
		id--;
		if (labelCache[id] == null) {
			// Section 0 holds a 3-byte index per label (ushort offset, byte length), then the
			// texts. Offsets count from the end of that index: with 100 labels, offset 5 reads
			// from byte 305.
			if (indexBytes == null || 3 * id + 2 >= indexBytes.length) return "";
			int offset = HttpTask.readUnsignedShort(indexBytes, 3 * id);
			int length = HttpTask.readUnsignedByte(indexBytes, 3 * id + 2);
			labelCache[id] = decodeUtf8(indexBytes, offset + 3 * labelCount, length);
		}
		return labelCache[id];
	}

	/**
	 * get help entry by id with its sub-records loaded
	 * @param id help entry identifier
	 * @return HelpEntry or null
	 */
	public static HelpEntry getCategory(int id) {
		return getInstance().loadHelpEntry(id);
	}

	/** 
	 * lazy load and cache sub-records 
	 * @param id help entry identifier
	 * @return HelpEntry or null
	 */
	private HelpEntry loadHelpEntry(int id) {
		int idx = indexOfCategory(id);
		if (idx < 0) return null;
		HelpEntry entry = categories[idx];
		if (entry.titles == null) {
			entry.titles = new String[entry.count];
			entry.altIds = new int[entry.count];
			entry.altFlags = new int[entry.count];
			int offset = entry.offset;
			if (entry.count > 0) {
				byte[] block = readSection(6);
				if (block == null) { entry.titles = null; return null; }
				try {
					for (int i = 0; i < entry.count; i++) {
						// Sub-record layout is ushort alt id, text length, flag stored plus one,
						// then the text. This must match the skip in loadCategories.
						entry.altIds[i] = HttpTask.readUnsignedShort(block, offset);
						offset += 2;
						int tlen = block[offset++] & 0xFF;
						entry.altFlags[i] = (block[offset++] & 0xFF) - 1;
						entry.titles[i] = decodeUtf8(block, offset, tlen);
						offset += tlen;
					}
				} catch (IndexOutOfBoundsException e) {
					entry.titles = null;
					return null;
				}
			}
		}
		return entry;
	}

	/** get all preset places 
	 * @return Address array or null
	 */
	public static Address[] positions() { return getInstance().loadPlaces(); }

	/** load and parse preset places from resource 
	 * @return Address array or null
	 */
	private Address[] loadPlaces() {
		if (places == null) {
			byte[] data = readSection(10);
			if (data == null) return null;
			places = new Address[placeCount];
			int offset = 0;
			try {
				for (int i = 0; i < placeCount; i++) {
					// Fixed 13-byte record: type, little-endian lon and lat ints, then four length
					// bytes for the texts that follow. The texts use the platform default charset,
					// not UTF-8.
					places[i] = new Address();
					places[i].kind = data[offset++] & 0xFF;
					int lon = HttpTask.readIntLE(data, offset); offset += 4;
					int lat = HttpTask.readIntLE(data, offset); offset += 4;
					int nameLen = data[offset++] & 0xFF;
					int cityLen = data[offset++] & 0xFF;
					int streetLen = data[offset++] & 0xFF;
					int noteLen = data[offset++] & 0xFF;
					places[i].point.setCoordinates(lon, lat);
					places[i].label = new String(data, offset, nameLen); offset += nameLen;
					places[i].city = new String(data, offset, cityLen); offset += cityLen;
					places[i].street = new String(data, offset, streetLen); offset += streetLen;
					places[i].phone = new String(data, offset, noteLen); offset += noteLen;
				}
			} catch (IndexOutOfBoundsException e) {
				// Nothing partial is cached, and a later call parses again.
				places = null;
				return null;
			}
		}
		return places;
	}

	/** has a disclaimer section? */
	private boolean hasDisclaimer() { return sectionLengths[11] > 0; }

	public static boolean hasPositions() { return getInstance().placeCount > 0; }

	/** static init hook */
	public static void initialize() {
		CMidlet.initTimes[0] = Utils.timeStamp();
		if (!getInstance().loadData()) CMidlet.requestShutdown();
		CMidlet.initTimes[1] = Utils.timeStamp();
	}

	/** continue startup, or offer a language switch when only bundled data was loaded */
	public final void checkStart() {
		String lang = readLangCode();
		// The switch prompt appears only when bundled data was loaded and no language, or a
		// non-"default" code, is stored.
		if (remote || !bundled || lang != null && lang.equals("default")) CMidlet.advanceStartup();
		else showSwitchPrompt();
	}

	/** clear resource data blob */
	private void clearData() { resourceData = null; }

	public static boolean isRightToLeft() { return getInstance().rightToLeft; }

	/**
	 * Loads data: remote, stored, bundled, or unavailable
	 * @return true if data loaded
	 */
	private boolean loadData() {
		unavailable = false;
		bundled = false;
		remote = false;
		// Sources are tried in order: the AppStringURL property, then stored records, then the
		// bundled resource. Only the last one sets bundled, which checkStart uses.
		if (!loadRemote()) {
			if (!loadStored()) {
				if (!loadBundled()) unavailable = true;
				else bundled = true;
			}
		} else remote = true;
		return !unavailable;
	}

	/** load bundled data */
	private boolean loadBundled() {
		resourceData = HttpTask.readResource("/res/strings.dat");
		currentLang = "default";
		if (!loadAll()) clearData();
		return resourceData != null;
	}

	/** load recordstore data */
	private boolean loadStored() {
		currentLang = RecordStorage.readString(1, 0);
		resourceData = RecordStorage.readRecord(1, 1);
		// A stored code of "default" means the bundled data was chosen, so any stored blob is
		// ignored and loading falls through to loadBundled.
		if (currentLang != null && currentLang.equals("default")) resourceData = null;
		if (!loadAll()) clearData();
		return resourceData != null;
	}

	/** read section bytes from resource or storage 
	 * @param sectionId section number (0-15)
	 * @return section byte array or null
	 */
	private byte[] readSection(int sectionId) {
		// A buffer of at most 76 bytes is a header only, as stored after a download, so each
		// section is read from its own record, 3 + sectionId, instead of being sliced from the
		// blob.
		if (resourceData == null || resourceData.length <= 76)
			return RecordStorage.readRecord(1, 3 + sectionId);
		return Utils.copyBytes(resourceData, sectionOffsets[sectionId], sectionLengths[sectionId]);
	}

	/** load strings remote URL */
	private boolean loadRemote() {
		String url = CMidlet.instance.getAppProperty("AppStringURL");
		if (url == null || url.length() == 0 || url.equals("null")) return false;
		System.out.println("Get " + url);
		HttpTask task = new HttpTask(url, null, false, null);
		// A failed fetch from a configured URL requests shutdown, yet the other sources are still
		// tried.
		if (!task.fetch()) { System.out.println("err"); CMidlet.requestShutdown(); return false; }
		System.out.println("Gotten");
		resourceData = task.data;
		currentLang = "default";
		if (!loadAll()) clearData();
		return resourceData != null;
	}

	/**
	 * action: open/switch/cancel
	 * @param d Dialog object
	 * @param result button id
	 */
	public final void onResult(Dialog d, int result) {
		switch (result) {
		case 8:
			answerDisclaimer(true);
			return;
		case 23:
			// While a language is pending, this result is ignored.
			if (pendingLang != null) return;
			loadPending = true;
			// falls through
		case 20:
			finishSelection();
			break;
		case 21:
			// The disclaimer dialog's cancel turns the disclaimer setting off; for any other dialog it
			// aborts a running download.
			if (d == disclaimerDialog) { answerDisclaimer(false); return; }
			if (loader != null) { loader.cancel(); return; }
			break;
		case 22:
			// A pending language here means the "already current" prompt was confirmed, so the
			// download is forced.
			if (pendingLang != null) {
				selectLanguage(true);
				return;
			}
			showLanguageList();
			return;
		default:
			break;
		}
	}

	/** read voice text arrays for each voice */
	private boolean loadVoices() {
		voiceFiles = new String[voiceCount];
		voiceNames = new String[voiceCount];
		voiceNotes = new String[voiceCount];
		voiceFormats = new int[voiceCount];
		voiceIcons = new int[voiceCount];
		byte[] block = readSection(5);
		if (block == null) return false;
		int offset = 0;
		for (int i = 0; i < voiceCount; i++) {
			int fileLen = block[offset++] & 0xFF;
			int nameLen = block[offset++] & 0xFF;
			int noteLen = block[offset++] & 0xFF;
			voiceFormats[i] = block[offset++] & 0xFF;
			voiceIcons[i] = (block[offset++] & 0xFF) - 1;
			voiceFiles[i] = decodeUtf8(block, offset, fileLen);
			voiceNames[i] = decodeUtf8(block, offset + fileLen, nameLen);
			voiceNotes[i] = decodeUtf8(block, offset + fileLen + nameLen, noteLen);
			offset += fileLen + nameLen + noteLen;
		}
		return true;
	}

	/** read string entry records */
	private boolean loadEntries() {
		CMidlet.entryTimes[0] = Utils.timeStamp();
		stringEntries = new StringEntry[entryCount];
		CMidlet.entryTimes[1] = Utils.timeStamp();
		byte[] block = readSection(3);
		if (block == null) return false;
		CMidlet.entryTimes[2] = Utils.timeStamp();
		int offset = 0;
		for (int i = 0; i < entryCount; i++) {
			stringEntries[i] = new StringEntry();
			// Fixed 8-byte record: id, value, ushort alt offset, alt count, two text lengths and
			// help id stored plus one. The two texts follow in the order of those lengths.
			stringEntries[i].id = block[offset++] & 0xFF;
			stringEntries[i].value = block[offset++] & 0xFF;
			stringEntries[i].altOffset = HttpTask.readUnsignedShort(block, offset);
			offset += 2;
			stringEntries[i].altCount = block[offset++] & 0xFF;
			int aliasLen = block[offset++] & 0xFF;
			int keyLen = block[offset++] & 0xFF;
			// Single bytes stored plus one decode 0 to -1; the same convention applies to parent
			// ids, language flags and alt flags.
			stringEntries[i].iconIndex = (block[offset++] & 0xFF) - 1;
			stringEntries[i].alias = decodeUtf8(block, offset, aliasLen);
			stringEntries[i].key = decodeUtf8(block, offset + aliasLen, keyLen);
			offset += aliasLen + keyLen;
		}
		CMidlet.entryTimes[3] = Utils.timeStamp();
		return true;
	}

	/** load help, label, hint tables */
	private boolean loadHelpTables() {
		// A missing section passes null to LazyImage; this step never fails the load.
		flagIcons = new LazyImage(flagIconWidth, flagIconHeight, readSection(7), sectionLengths[7]);
		categoryIcons = new LazyImage(categoryIconWidth, categoryIconHeight, readSection(8), sectionLengths[8]);
		subCategoryIcons = new LazyImage(subCategoryIconWidth, subCategoryIconHeight, readSection(9), sectionLengths[9]);
		return true;
	}

	/** read language code/name arrays */
	private boolean loadLanguages() {
		languageCodes = new String[languageCount];
		languageNames = new String[languageCount];
		languageFlags = new int[languageCount];
		byte[] data = readSection(4);
		if (data == null) return false;
		int offset = 0;
		for (int i = 0; i < languageCount; i++) {
			int codeLen = data[offset++] & 0xFF;
			int nameLen = data[offset++] & 0xFF;
			languageFlags[i] = (data[offset++] & 0xFF) - 1;
			languageCodes[i] = decodeUtf8(data, offset, codeLen);
			languageNames[i] = decodeUtf8(data, offset + codeLen, nameLen);
			offset += codeLen + nameLen;
		}
		return true;
	}

	/** read help entry records */
	private boolean loadCategories() {
		categories = new HelpEntry[categoryCount];
		byte[] block = readSection(6);
		if (block == null) return false;
		int offset = 0;
		for (int i = 0; i < categoryCount; i++) {
			HelpEntry entry = categories[i] = new HelpEntry();
			entry.id = block[offset++] & 0xFF;
			int titleLen = block[offset++] & 0xFF;
			entry.count = HttpTask.readUnsignedShort(block, offset);
			offset += 2;
			entry.iconIndex = (block[offset++] & 0xFF) - 1;
			entry.title = decodeUtf8(block, offset, titleLen);
			offset += titleLen;
			entry.offset = offset;
			// Skips the sub-records that loadHelpEntry reads later. Each is 4 fixed bytes plus a
			// text whose length is its third byte, so the next entry's start is found without
			// decoding.
			for (int j = 0; j < entry.count; j++) offset += 4 + (block[offset + 2] & 0xFF);
		}
		return true;
	}

	/** restores the bundled language and refreshes */
	private void reloadLanguage() {
		if (!loadBundled()) return;
		applyLanguage(currentLang);
		loadPending = true;
		finishSelection();
	}

	/** entry: shows disclaimer dialog */
	public static void showDisclaimer() { getInstance().openDisclaimer(false); }

	/**
	 * Creates the disclaimer dialog
	 * @param atStartup if opened by the startup steps
	 */
	private void openDisclaimer(boolean atStartup) {
		this.atStartup = atStartup;
		disclaimerDialog = Dialog.open(readDisclaimer(), "", 17421, this);
	}

	/** build lang radio list, select cur */
	private void showLanguageList() {
		languageMenu = ScreenManager.languageMenu;
		// The menu is built once and kept in ScreenManager.languageMenu, so its language entries
		// reflect the list loaded at that time.
		if (languageMenu == null) {
			languageMenu = new Menu(0x0000012d, this);
			languageMenu.setFlag(4194304, true);
			languageMenu.setFlag(1, true);
			languageMenu.init();
			languageMenu.setImages(flagIcons);
			languageMenu.addCommand(new MenuCommand(0x000000a0, 2));
			for (int i = 0; i < languageNames.length; i++)
				languageMenu.addCommand(new MenuCommand(9000 + i, -1, languageNames[i], languageFlags[i], 2));
			ScreenManager.languageMenu = languageMenu;
		}
		if (RecordStorage.startupDone) languageMenu.clearText();
		updateSelection();
		languageMenu.setFlag(4, !atStartup);
		languageMenu.show();
	}

	/** 
	 * validate command, set pending language, confirm 
	 * @param forceConfirm download even if the language is already current
	 */
	private void selectLanguage(boolean forceConfirm) {
		// Selected ids outside the language range, such as the bundled entry, fall outside the
		// bounds and are ignored.
		int idx = languageMenu.getSelectedId() - 9000;
		if (idx < 0 || idx >= languageCodes.length) return;
		pendingLang = languageCodes[idx];
		if (!forceConfirm && currentLang != null && pendingLang.equals(currentLang))
			Dialog.open(getLabel(147), getLabel(0x00A3), 65, this);
		else {
			progressDialog = Dialog.open(getLabel(0x00A4), getLabel(0x00CC), 354, this);
			progressDialog.setTimerRunning(true);
			loader = new HttpTask("/n4adata/" + pendingLang + ".dat", null, false, this);
			loader.start();
		}
	}

	/** persist language code and data record */
	private boolean applyLanguage(String lang) {
		RecordStorage.writeString(1, 0, lang);
		// For "default" the data record is removed, so loadStored fails and the bundled resource
		// is used on the next start.
		if (lang.equals("default")) RecordStorage.clearRecord(1, 1);
		else if (!RecordStorage.writeRecord(1, 1, resourceData)) return false;
		currentLang = lang;
		return true;
	}

	/** write section data to RecordStorage */
	private static boolean writeSection(int sectionId, byte[] data, int length) {
		if (data == null) return false;
		return RecordStorage.writeRecordRange(1, 3 + sectionId, data, 0, length);
	}

	/**
	 * Sets active menu entry to what's currently loaded
	 */
	private void updateSelection() {
		int selected = -1;
		String lang;
		// No stored code, or "default", selects the bundled entry 160. Otherwise the entry whose
		// code matches the stored one is selected.
		if ((lang = readLangCode()) == null || lang.equals("default")) selected = 160;
		else for (int i = 0; i < languageNames.length; i++)
			if (lang.equals(languageCodes[i])) selected = 9000 + i;
		languageMenu.selectItem(selected, true);
	}

	/** listener: re-show progress dialog or the language list */
	public final void onRetry() {
		if (loader == null || progressDialog == null) {
			atStartup = false;
			showLanguageList();
		} else progressDialog.show();
	}

	/** parse and validate resource header */
	private boolean parseHeader(byte[] data) {
		if (data == null) return false;
		if (data.length == 0) return false;
		if (data.length < 76) return false;
		if (data[0] != 71 || data[1] != 83 || data[2] != 84 || data[3] != 82) return false;
		if (data[4] != 21 || data[5] != 1) return false;
		String appVer = Utils.readString(data, 6, 8);
		if (!appVer.equals(CMidlet.instance.getAppProperty("AppStringsVersion"))) return false;
		dataVersion = Utils.readString(data, 14, 8);
		rightToLeft = (data[22] & 128) != 0;
		labelCount = HttpTask.readUnsignedShort(data, 23);
		helpTextCount = HttpTask.readUnsignedShort(data, 25);
		entryCount = HttpTask.readUnsignedShort(data, 29);
		languageCount = data[31] & 255;
		voiceCount = data[32] & 255;
		categoryCount = data[33] & 255;
		flagIconWidth = data[34] & 255;
		flagIconHeight = data[35] & 255;
		categoryIconWidth = data[36] & 255;
		categoryIconHeight = data[37] & 255;
		subCategoryIconWidth = data[38] & 255;
		subCategoryIconHeight = data[39] & 255;
		placeCount = data[40] & 255;
		// Sections follow the 76-byte header back to back in id order, each length a ushort at 44
		// + 2 * i. For example, lengths 10 and 20 give offsets 76, 86 and 106.
		int offset = 76;
		for (int i = 0; i < 16; i++) {
			sectionOffsets[i] = offset;
			sectionLengths[i] = HttpTask.readUnsignedShort(data, 44 + 2 * i);
			offset += sectionLengths[i];
		}
		return true;
	}

	/** load all sections and parse entries */
	private boolean loadAll() {
		if (resourceData == null) return false;
		if (!parseHeader(resourceData)) return false;
		labelCache = new String[labelCount];
		helpTexts = new String[helpTextCount];
		// A section shorter than its counts claim throws here and fails the whole load.
		try {
			if ((indexBytes = readSection(0)) == null) return false;
			if (!loadEntries()) return false;
			if (!loadLanguages()) return false;
			if (!loadVoices()) return false;
			if (!loadCategories()) return false;
			if (!loadHelpTables()) return false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		// The cached places belong to the old data and are parsed again from the new sections on
		// demand. Label and help caches are reallocated above for the same reason.
		places = null;
		return true;
	}

	/** download finished; reload on error and report the result */
	public final void onResult(HttpTask task, int status) {
		// Callbacks from any task other than the current loader are ignored.
		if (task != loader) return;
		loadPending = status == 0;
		// A success status without loaded data is still treated as a failure.
		if (resourceData == null) loadPending = false;
		if (!loadPending) {
			clearData();
			// parseHeader has already overwritten counts and offsets with the failed download's
			// header, so the previous data is loaded again to bring them back in line.
			loadData();
			String msg = status == 10002 ? getLabel(165)
					: status == 10011 ? getLabel(166)
							: getLabel(167) + task.getErrorText() + task.getStatusText();
			Dialog.showDialog(msg, this);
		} else Dialog.open(getLabel(168), getLabel(0x00A3), 48, this);
		progressDialog.close();
		progressDialog = null;
	}

	/** read header and sections from the stream and store them; clear the record on failure */
	public final boolean onReady(HttpTask task) {
		// The header is parsed before any section arrives, so the counts and section lengths are
		// known in time to size the buffer and the reads below.
		byte[] header = task.readBytes(76);
		if (header == null) return false;
		if (!parseHeader(header)) { task.setErrorCode(10012); return false; }
		resourceData = header;
		// This persists the language code and the 76-byte header as record 1/1. Later reads then
		// see a header-only blob and take sections from records 3 to 18.
		if (!applyLanguage(pendingLang)) { task.setErrorCode(10011); return false; }
		int maxSize = 0;
		// One buffer sized to the largest section is reused for all 16 sections, and the collector
		// is run before it is allocated.
		for (int i = 0; i < 16; i++) if (maxSize < sectionLengths[i]) maxSize = sectionLengths[i];
		System.gc();
		byte[] buf = new byte[maxSize];
		boolean ok = true;
		for (int i = 0; i < 16; i++) {
			if (!task.readFully(buf, 0, sectionLengths[i])) { ok = false; break; }
			if (!writeSection(i, buf, sectionLengths[i])) { task.setErrorCode(10011); ok = false; break; }
		}
		if (ok) ok = loadAll();
		// The header record is dropped on any failure, so the next start never finds a header
		// whose section records are incomplete.
		// The language code goes too, so no failed language is shown as the one loaded.
		if (!ok) { RecordStorage.clearRecord(1, 1); RecordStorage.clearRecord(1, 0); return false; }
		return true;
	}

	/** update progress percentage */
	public final boolean onProgress(HttpTask task, int current, int total) {
		progressDialog.setProgress(task.bytesRead, task.contentLength);
		return true;
	}
} /* end Strings */
