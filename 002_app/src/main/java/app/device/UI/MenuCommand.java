/*
 * Represents one menu entry as an LCDUI Command and carries the display state that menus read and
 * write: label, icon, option list, text limits and numeric range. Every constructor that takes a
 * numeric type passes through the seven-argument private constructor, which turns the type into an
 * LCDUI command type and priority. When no label is given, it comes from Strings.getLabel for the
 * type, and the help id is set to the type. Submenu entries use the menu's tag and subtitle
 * instead.
 */
package app.device.UI;

import app.device.Strings;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command
{
	public int flags;
	/**
	 * icon starts at -1, and the constructors without an icon argument also pass -1.
	 */
	public int type, height, matchIndex, icon = -1, value, helpId, matchStart, width, boxChars, maxChars, min, max, step;
	public String label, hint;
	public String[] options;
	public String fittedLabel;
	public String caption;
	public Object data;
	/**
	 * isEnabled and isActive read only dimmed and locked; the active field does not affect either
	 * of them.
	 */
	public boolean checked, active = true, dimmed = false, locked = false;
	public int fittedWidth, selectedIndex;
	public Menu submenu = null;
	
	public MenuCommand(Menu menu) {
		// The menu's tag serves as both type and help id, and its subtitle serves as the label.
		this(menu, menu.tag, menu.tag, menu.subtitle);
	}
	
	private MenuCommand(Menu menu, int type, int helpId, String label) {
		// Passes 0 to the mappers rather than the tag, so a submenu entry is always Command.ITEM
		// with priority 10.
		super(label, commandTypeFor(0), priority(0));
		this.type = type;
		this.helpId = helpId;
		this.label = label;
		this.submenu = menu;
	}
	
	/**
	 * The helpId field is 0.
	 */
	public MenuCommand(int type, String label, int icon, Object data, int value) {
		this(type, 0, label, icon, 0, data, value);
	}

	public MenuCommand(int type, String label, Object data, int value) {
		this(type, 0, label, -1, 0, data, value);
	}
	
	public MenuCommand(int type, String label, Object data) {
		this(type, 0, label, -1, 0, data, 0);
	}

	public MenuCommand(int type, int helpId, String label, int icon, int flags) {
		this(type, helpId, label, icon, flags, null, 0);
	}

	public MenuCommand(int type, int helpId, String label, int flags) {
		this(type, helpId, label, -1, flags, null, 0);
	}

	public MenuCommand(int type, String label, int flags) {
		this(type, helpIdFor(type), label, -1, flags, null, 0);
	}

	public MenuCommand(int type, String label) {
		this(type, helpIdFor(type), label, -1, 0, null, 0);
	}

	public MenuCommand(int type, int flags) {
		this(type, helpIdFor(type), labelForId(type), -1, flags, null, 0);
	}
	
	public MenuCommand(int type) {
		this(type, helpIdFor(type), labelForId(type), -1, 0, null, 0);
	}
	
	/**
	 * Command gets "" for a null label, but this.label stays null.
	 */
	private MenuCommand(int type, int helpId, String label, int icon, int flags,
			Object data, int value) {
		super((label != null) ? label : "", commandTypeFor(type), priority(type));
		this.type = type;
		this.helpId = helpId;
		this.label = label;
		this.icon = icon;
		this.flags = flags;
		this.data = data;
		this.value = value;
	}

	public final boolean isEnabled()
	{
		return !dimmed && !locked;
	}

	/**
	 * In MIDP a lower priority value ranks higher, so type 4 comes before ordinary entries (10)
	 * and type 21 comes after them.
	 */
	private static int priority(int cmdType)
	{
		switch (cmdType)
		{
			default:
				return 10;
			case 4:
				return 1;
			case 21:
				return 20;
		}
	}

	/**
	 * Only types 3, 4, 15 and 21 become BACK commands; every other type is ITEM.
	 */
	private static int commandTypeFor(int cmdType)
	{
		switch (cmdType)
		{
			default:
				return Command.ITEM;
			case 4:
			case 3:
			case 15:
			case 21:
				return Command.BACK;
		}
	}

	/**
	 * Identity mapping, so the constructors without a help id use the type itself.
	 */
	private static int helpIdFor(int id) {
		return id;
	}

	/**
	 * Obtain a user-friendly name for the MenuCommand constant specified here.
	 */
	public static String labelForId(int cmd) {
		return Strings.getLabel(cmd);
	}
	
	public final boolean isActive() {
		return !dimmed && !locked;
	}
	
	/**
	 * Selects the entry equal to current, or index 0 when none matches or current is null. The array
	 * must be non-empty with no null entries before the match.
	 */
	public final void setOptions(String[] choices, String current)
	{
		options = choices;
		selectedIndex = 0;
		// Stops at the first equal entry. For {"A","B","C"}, current "B" gives index 1; "D" runs
		// to 3 and is reset to 0.
		while (selectedIndex < options.length && !options[selectedIndex].equals(current))
			selectedIndex++;
		if (selectedIndex >= options.length)
			selectedIndex = 0;
		// label is replaced by the chosen option, so toString shows the current choice.
		label = options[selectedIndex];
	}

	public final void setChars(int box, int limit) {
		boxChars = box;
		maxChars = limit;
	}

	public final void setRange(int lowest, int highest, int increment) {
		min = lowest;
		max = highest;
		step = increment;
	}

	/**
	 * Returns null for an entry built with a null label, even though the Command text is "".
	 */
	public final String toString() {
		return label;
	}
}
