package app.device.UI;

import app.device.Strings;

/**
 * Every item is a type 4 command; getSelectedValue reads the item's value field.
 */
public final class OptionMenu extends Menu {
	private OptionMenu(String stringId, CommandHandler owner) {
		super(stringId, owner);
		setup();
	}
	
	public OptionMenu(int stringId, CommandHandler owner) {
		this(Strings.getLabel(stringId), owner);
	}

	public final MenuCommand addOption(String string, int id) {
		// value becomes id and level stays -1.
		return addItem(new MenuCommand(4, string, null, id));
	}
	
	public final MenuCommand addValueOption(String string, int value, int id) {
		// value becomes the value argument and level becomes id.
		return addItem(new MenuCommand(4, string, id, null, value));
	}
	
	public final void addOptions(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			// Each item's value is its array index.
			this.addItem(new MenuCommand(4, strings[i], null, i));
		}
	}

	public final void reset() {
		rebuild();
	}

	public final String getText() {
		return textBuffer.toString();
	}

	public final MenuCommand getSelected() {
		return currentItem();
	}
	
	public final String getSelectedLabel() {
		MenuCommand item = currentItem();
		if (item == null)
			return null;
		return item.label;
	}

	public final int getSelectedValue() {
		MenuCommand item = currentItem();
		if (item == null)
			return -1;
		return item.value;
	}

	public final void lockInput()
	{
		flags |= 0x20000;
	}

	public final void updateView(boolean clear) {
		prepareView();
		if (clear)
			rebuild();
	}

	public final void setSubtitle(String string, boolean wrap) {
		if (string != null) {
			subtitle = string;
			// Always sets bits 0x20 and 0x40, plus 0x80 when wrapping; 0x80 is never cleared here.
			// A null string changes nothing.
			flags |= 0x60 | ( wrap ? 128 : 0);
			refreshView();
		}
	}

	public final void setSelectedIndex(int i) {
		select(i);
	}

	public final void appendText(String string) {
		append(string);
	}

	public final void insertText(String string) {
		insert(string);
	}
	
	public final void setCaret(int position) {
		moveCaret(position);
	}

	public final void setText(String string) {
		textBuffer.setLength(0);
		if (string != null)
			textBuffer.append(string);
		// textLength must match the buffer before updateText runs; null gives empty text.
		textLength = textBuffer.length();
		updateText();
	}

	public final void setPrompt(String string)
	{
		prompt = string;
		refresh();
	}

	public final void setSuffix(String string)
	{
		suffix = string;
		refresh();
	}

	public final void setWrapped(boolean wrap)
	{
		if (wrap) {
			// Clears only 0x20, the same bit that setSubtitle sets.
			flags |= 0x20;
		} else {
			flags &= ~0x20;
		}
		refreshView();
	}
	
	public final void validate() {
		commitItems();
	}
}
