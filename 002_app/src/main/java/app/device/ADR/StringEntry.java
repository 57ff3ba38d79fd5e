package app.device.ADR;

/**
 * One entry of the string table (a zone, as listed by MainScreen), read by Strings. The alt
 * arrays hold its sub-entries and are loaded on first use.
 */
public final class StringEntry {
	public int id;
	public int value;
	public int altOffset;
	public int altCount;
	// stored plus one, so -1 means none
	public int iconIndex;
	public String key;
	public String alias;
	public String[] altTexts;
	public int[] altIds;
	public int[] altFlags;
}
