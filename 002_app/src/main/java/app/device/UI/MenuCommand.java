package app.device.UI;

import app.device.Strings;

import javax.microedition.lcdui.Command;

/**
 * Command that also carries a menu item's display and layout state.
 */
public final class MenuCommand extends Command
{
	public int imageIndex;
	public int type, sortKey, priority, level = -1, value, slot, weight, offset, anchorX, anchorY, marginLeft, marginTop, marginRight;
	public String label, hint;
	public String[] options;
	public String description;
	public String caption;
	public Object data;
	public boolean checked, active = true, dimmed = false, locked = false;
	public int spacing, selectedIndex;
	public Menu owner = null;
	
	public MenuCommand(Menu menu) {
		this(menu, menu.tag, menu.tag, menu.subtitle);
	}
	
	private MenuCommand(Menu menu, int type, int slot, String string) {
		// Type 0 gives an ITEM command with priority 10.
		super(string, anchorFor(0), priority(0));
		this.type = type;
		this.slot = slot;
		this.label = string;
		this.owner = menu;
	}
	
	/**
	 * imageIndex ends up in level, and the slot argument ends up in value; the slot field is 0.
	 */
	public MenuCommand(int type, String label, int imageIndex, Object data, int slot) {
		this(type, 0, label, imageIndex, 0, data, slot);
	}

	public MenuCommand(int type, String label, Object data, int slot) {
		this(type, 0, label, -1, 0, data, slot);
	}
	
	public MenuCommand(int type, String label, Object data) {
		this(type, 0, label, -1, 0, data, 0);
	}

	public MenuCommand(int type, int slot, String label, int imageIndex, int weight) {
		this(type, slot, label, imageIndex, weight, null, 0);
	}

	public MenuCommand(int type, int slot, String label, int weight) {
		this(type, slot, label, -1, weight, null, 0);
	}

	public MenuCommand(int type, String label, int weight) {
		this(type, typeOf(type), label, -1, weight, null, 0);
	}

	public MenuCommand(int type, String label) {
		this(type, typeOf(type), label, -1, 0, null, 0);
	}

	public MenuCommand(int type, int weight) {
		this(type, typeOf(type), labelForId(type), -1, weight, null, 0);
	}
	
	public MenuCommand(int type) {
		this(type, typeOf(type), labelForId(type), -1, 0, null, 0);
	}
	
	/**
	 * Parameters are mapped to different fields: value goes to level, weight to imageIndex and
	 * offset to value. Command gets "" for a null label, but this.label stays null.
	 */
	private MenuCommand(int type, int slot, String label, int value, int weight,
			Object data, int offset) {
		super((label != null) ? label : "", anchorFor(type), priority(type));
		this.type = type;
		this.slot = slot;
		this.label = label;
		this.level = value;
		this.imageIndex = weight;
		this.data = data;
		this.value = offset;
	}

	public final boolean isEnabled()
	{
		return !dimmed && !locked;
	}

	/**
	 * In Command a lower number means higher priority, so type 4 ranks first and type 21 last.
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
	 * Types 3, 4, 15 and 21 become BACK commands; all others are ITEM.
	 */
	private static int anchorFor(int cmdType)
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

	private static int typeOf(int id) {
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
	 * Selects the entry equal to second, or index 0 when none matches or second is null. The array
	 * must be non-empty with no null entries before the match.
	 */
	public final void setOptions(String[] first, String second)
	{
		options = first;
		selectedIndex = 0;
		while (selectedIndex < options.length && !options[selectedIndex].equals(second))
			selectedIndex++;
		if (selectedIndex >= options.length)
			selectedIndex = 0;
		label = options[selectedIndex];
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void setMargins(int left, int top, int right) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
	}

	/**
	 * May return null when the item was built with a null label.
	 */
	public final String toString() {
		return label;
	}
}
