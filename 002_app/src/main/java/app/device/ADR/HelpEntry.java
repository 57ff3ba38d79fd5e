package app.device.ADR;

/**
 * A point-of-interest category from the string resource (Strings.categories). The sub-category
 * arrays are loaded on first use. shown is the shown/hidden choice (shown until the user hides it) and lastUsed the time of
 * last use (Utils.timeStamp), both kept by RecordStorage.
 */
public final class HelpEntry {
	public int id;
	public String title;
	public int count;
	// the icon index, stored plus one so -1 means none
	public int iconIndex;
	public int offset;
	public String[] titles;
	public int[] altIds;
	public int[] altFlags;
	public boolean shown = true;
	public int lastUsed;

	/** The title of the sub-category with the given id, or "??". */
	public String subcategoryTitle(int altId) {
		for (int i = 0; altIds != null && i < altIds.length; i++)
			if (altIds[i] == altId) return titles[i];
		return "??";
	}

	/** Sorts by title. */
	public static void sortByTitle(HelpEntry[] list) {
		sort(list, true);
	}

	/** Sorts the most recently used first. */
	public static void sortByLastUse(HelpEntry[] list) {
		sort(list, false);
	}

	private static void sort(HelpEntry[] list, boolean byTitle) {
		for (int i = 1; i < list.length; i++) {
			HelpEntry e = list[i];
			int j = i;
			while (j > 0 && (byTitle ? list[j - 1].title.compareTo(e.title) > 0 : list[j - 1].lastUsed < e.lastUsed)) {
				list[j] = list[j - 1];
				j--;
			}
			list[j] = e;
		}
	}
}
