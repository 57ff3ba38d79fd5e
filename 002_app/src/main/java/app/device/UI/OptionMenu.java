/*
 * Builds a selectable list whose entries are type-4 MenuCommands and whose value field carries an
 * id or list position. It adds a text-entry mode on top of that, using the typedText buffer,
 * caretPos and flags of Menu. Each text change moves the caret before calling applyTextFilter. The
 * selection getters return null or -1 when no item is selected.
 */
package app.device.UI;

import app.device.Strings;

public final class OptionMenu extends Menu {
	/**
	 * init runs after Menu's constructor has stored the title and owner.
	 */
	private OptionMenu(String title, CommandHandler owner) {
		super(title, owner);
		init();
	}
	
	public OptionMenu(int stringId, CommandHandler owner) {
		this(Strings.getLabel(stringId), owner);
	}

	public final MenuCommand addItem(String string, int id) {
		// value becomes id and icon stays -1.
		return addItem(new MenuCommand(4, string, null, id));
	}
	
	public final MenuCommand addEntry(String string, int value, int icon) {
		return addItem(new MenuCommand(4, string, icon, null, value));
	}
	
	/**
	 * Values are positions 0..n-1. Existing items are kept, so a second call appends after them.
	 */
	public final void setItems(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			this.addItem(new MenuCommand(4, strings[i], null, i));
		}
	}

	public final String getText() {
		return typedText.toString();
	}

	public final MenuCommand getSelected() {
		return getSelectedItem();
	}
	
	public final String getSelectedText() {
		MenuCommand item = getSelectedItem();
		if (item == null)
			return null;
		return item.label;
	}

	public final int getSelectedValue() {
		MenuCommand item = getSelectedItem();
		if (item == null)
			return -1;
		return item.value;
	}

	public final void setupInput()
	{
		// ORs in one bit and leaves every other flag as it was.
		flags |= 0x20000;
	}

	public final void clear(boolean clear) {
		removeAll();
		if (clear)
			clearText();
	}

	public final void setInput(String string, boolean digitsOnly) {
		if (string != null) {
			subtitle = string;
			// 0x60 sets bits 0x20 and 0x40, and digitsOnly adds 0x80. Bits are only ever added
			// here, so a later call with false does not clear 0x80. A null string changes nothing.
			flags |= 0x60 | ( digitsOnly ? 128 : 0);
			refreshView();
		}
	}

	public final void appendText(String string) {
		typedText.append(string);
		caretPos = typedText.length();
		applyTextFilter();
	}

	public final void insertText(String string) {
		// Inserts at the caret and moves past the new text: "abcd" with caret 2 and "XY" gives
		// "abXYcd" with caret 4.
		typedText.insert(caretPos, string);
		caretPos += string.length();
		applyTextFilter();
	}
	
	public final void setCaret(int position) {
		// moveCaret takes a relative offset, so position 5 with the caret at 2 passes 3.
		moveCaret(position - caretPos);
	}

	public final void setText(String string) {
		typedText.setLength(0);
		if (string != null)
			typedText.append(string);
		// caretPos must match the buffer before applyTextFilter runs; null gives empty text.
		caretPos = typedText.length();
		applyTextFilter();
	}

	public final void setPrompt(String string)
	{
		header = string;
		refresh();
	}

	public final void setHint(String string)
	{
		footer = string;
		refresh();
	}

	public final void setTextInput(boolean on)
	{
		if (on) {
			// Clears only 0x20, the same bit that setInput sets.
			flags |= 0x20;
		} else {
			// Bits 0x40 and 0x80 set by setInput stay on.
			flags &= ~0x20;
		}
		refreshView();
	}
	
	/**
	 * Marks the view dirty before refresh, so the next paint redraws it fully.
	 */
	private void refreshView() {
		needsRepaint = true;
		refresh();
	}
}
