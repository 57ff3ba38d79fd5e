/*
 * Builds a settings form from MenuCommand entries, draws them in rows and edits the selected one
 * from key presses. Entries are added in label/value pairs, and `cursor` marks the selected entry;
 * labels are never selected. `handleKey` routes each key either to the handler (actions 21, 15 and
 * 4) or to the editor for the selected entry's kind. It then moves the cursor on UP/DOWN.
 * `paintContent` measures every entry as it draws it, so entry sizes are valid only after a paint.
 * `updateKeyMap` reassigns the soft keys whenever the cursor moves, because their actions depend
 * on the selected kind.
 */
package app.device.UI;

import app.device.BacklightController;
import app.device.Settings;
import app.device.Strings;
import app.device.Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Form of MenuCommand entries laid out in rows. The kind of an entry is flags & 32783. Flag
 * 128 ends a row, 512 right-aligns the value box, and 1024 marks a time value held in value rather
 * than label.
 */
public final class EntryForm extends ScreenCanvas {
    private CommandHandler handler;

    protected Font labelFont;
    protected Font valueFont;

    /**
     * Fixed room for 32 entries; a 33rd `addItem` throws `ArrayIndexOutOfBoundsException`.
     */
    protected MenuCommand[] items;
    protected int count;
    /**
     * -1 means no entry is selected yet; `ensureSelection` sets it once a selectable entry exists.
     */
    protected int cursor;
    private boolean canBack;

    private EntryForm(String title, boolean canBack, CommandHandler handler) {
        this.handler = handler;
        subtitle = title;
        items = new MenuCommand[32];
        count = 0;
        cursor = -1;
        this.canBack = canBack;
        // With `cursor` still -1 this only sets the default soft keys: 21 on the left, and 15 or 4
        // on the right depending on `canBack`.
        updateKeyMap();
    }

    public EntryForm(int title, boolean canBack, CommandHandler handler) {
        this(Strings.getLabel(title), canBack, handler);
    }

    /**
     * Flags 5 make an unselectable label. Flags 643 (512 + 128 + 3) make a kind 3 text box that is
     * right-aligned and ends the row, so each pair fills one row.
     */
    public final void addLabeledItem(int type, String label) {
        addItem(new MenuCommand(-1, label, 5));
        addItem(new MenuCommand(type, "", 643));
    }

    public final void addNumber(int type) {
        addLabeledItem(type, Strings.getLabel(type));
    }

    /**
     * Every addition retries selection, so the first selectable entry added takes the cursor.
     */
    public final void addItem(MenuCommand command) {
        items[count++] = command;
        ensureSelection();
    }

    /**
     * 646 is 512 + 128 + 6: a right-aligned on/off box of kind 6 that ends the row.
     */
    private void addLabeledToggle(int type, String label) {
        addItem(new MenuCommand(-1, label, 5));
        addItem(new MenuCommand(type, "", 646));
    }

    public final void addCheckbox(int type) {
        addLabeledToggle(type, Strings.getLabel(type));
    }

    private void ensureSelection() {
        if (cursor < 0 && count > 0) {
            moveCursor(1, false);
        }
    }

    /**
     * Any `Throwable` from the handler is swallowed, so a failing command cannot break key
     * handling.
     */
    private void notifyListener(int type) {
        try {
            if (handler != null) {
                handler.onCommand(new MenuCommand(type));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Non-positive codes flip only on LEFT/RIGHT; positive codes flip only when the action is 13.
     * setCheckbox stores only 0 or 1, and 1 - value swaps them.
     */
    private void toggleItem(MenuCommand command, int code, int action) {
        boolean triggered;
        if (code <= 0) {
            switch (getGameAction(code)) {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    triggered = true;
                    break;
                default:
                    triggered = false;
            }
        } else {
            triggered = action == 13;
        }
        if (triggered) {
            command.value = 1 - command.value;
            needsRepaint = true;
            refresh();
        }
    }

    /**
     * Only action 13 advances the option; after the last option it wraps to index 0. The chosen
     * text replaces `label`, which is what `getString` returns.
     */
    private void cycleOption(MenuCommand command, int action) {
        if (action == 13 && command.options != null) {
            command.selectedIndex++;
            if (command.selectedIndex >= command.options.length) {
                command.selectedIndex = 0;
            }
            command.label = command.options[command.selectedIndex];
            needsRepaint = true;
            refresh();
        }
    }

    /**
     * `v` keeps the old label so a repaint happens only when the text changed.
     */
    private void editText(MenuCommand command, int code, int action) {
        int i = 1;
        String v = command.label;
        // Action 5 (the clear key, or the left soft key when `updateKeyMap` gives it 5) deletes
        // the last character; an empty label stays empty.
        if (action == 5) {
            if (command.label.length() > 0) {
                command.label = command.label.substring(0, command.label.length() - 1);
            }
        } else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // A non-zero maxChars caps the digit count, e.g. 3 allows "999" but not a fourth digit.
            if (command.maxChars != 0 && command.label.length() >= command.maxChars) {
            } else {
                // In MIDP, `KEY_NUM0..KEY_NUM9` are the character codes of '0'..'9', so the cast
                // appends that digit.
                command.label = new StringBuffer().append(command.label).append((char) code).toString();
            }
        } else {
            switch (getGameAction(code)) {
                case Canvas.LEFT:
                    // LEFT sets `i` to -1 and falls into the RIGHT case, so both share the
                    // stepping code. For example, with label "12", step 5 and range 0..100, RIGHT
                    // gives "17" and LEFT gives "7". A non-numeric label counts as 0.
                    i = -1;
                case Canvas.RIGHT:
                    if (command.step > 0) {
                        i = Utils.parseIntOr(command.label, 0) + i * command.step;
                        if (i < command.min) {
                            i = command.min;
                        }
                        if (i > command.max) {
                            i = command.max;
                        }
                        command.label = new StringBuffer().append("").append(i).toString();
                        break;
                    }
            }
        }
        if (!v.equals(command.label)) {
            needsRepaint = true;
            refresh();
        }
    }

    /**
     * Used for time entries: digits and action 5 are ignored and only LEFT/RIGHT change `value`.
     * For example, 1435 with step 15 goes to 1450, which is clamped to 1439.
     */
    private void adjustValue(MenuCommand command, int code, int action) {
        int i = 1;
        int v = command.value;
        if (!(action == 5
                || code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)) {
            // The same LEFT-into-RIGHT fall-through as in `editText`. With `step` 0 or less,
            // nothing changes.
            switch (getGameAction(code)) {
                case Canvas.LEFT:
                    i = -1;
                case Canvas.RIGHT:
                    if (command.step > 0) {
                        i = command.value + i * command.step;
                        if (i < command.min) {
                            i = command.min;
                        }
                        if (i > command.max) {
                            i = command.max;
                        }
                        command.value = i;
                    }
            }
        }
        if (v != command.value) {
            needsRepaint = true;
            refresh();
        }
    }

    private void drawItem(Graphics graphics, int x, int y, int i) {
        String displayValue;
        MenuCommand command = items[i];
        if ((command.flags & 1024) != 0) {
            // Example: 754 shows as "12:34". the 3-argument setNumber's upper bound of 1439 shows as "23:59".
            int h = command.value / 60;
            int s = command.value % 60;
            displayValue = new StringBuffer().append(Utils.formatPadded(h, 2, 0)).append(":").append(Utils.formatPadded(s, 2, 0)).toString();
        } else {
            displayValue = command.label;
        }

        drawTextBox(graphics, x, y, i, displayValue);
    }

    private void drawToggleItem(Graphics graphics, int x, int y, int i) {
        // A value of 0 shows string 214 and any other value shows 215.
        int stringID = items[i].value == 0 ? 214 : 215;
        drawTextBox(graphics, x, y, i, Strings.getLabel(stringID));
    }

    private void drawLabelItem(Graphics graphics, int x, int y, int i) {
        int w, h;
        MenuCommand menuCommand = items[i];
        // The 4 and 6 pixels of padding match the 2 and 3 pixel text offset used when drawing.
        w = labelFont.stringWidth(menuCommand.label) + 4;
        h = labelFont.getHeight() + 6;
        // Drawing also measures: paintContent reads width and height right after this call.
        items[i].width = w;
        items[i].height = h;
        graphics.setFont(labelFont);
        graphics.setColor(0);
        graphics.drawString(menuCommand.label, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTextBox(Graphics graphics, int x, int y, int i, String text) {
        MenuCommand command = items[i];
        // Like `drawLabelItem`, this stores the box size that `paintContent` uses to advance `x`
        // and grow the row height.
        int w = valueFont.stringWidth(text) + 8;
        int h = valueFont.getHeight() + 6;
        // boxChars sets a minimum width in "0" digits, so a value box keeps its width as its text
        // shrinks.
        int mw = valueFont.stringWidth("0") * command.boxChars + 8;
        if (w < mw) {
            w = mw;
        }
        items[i].width = w;
        items[i].height = h;
        graphics.setFont(valueFont);
        int screenRight = contentX + contentWidth;
        // right-align boxes that overflow or are flagged to the right edge
        if (!(x + w <= screenRight) || (command.flags & 512) != 0) {
            x = screenRight - w;
        }
        graphics.setColor(16777215);
        // The white fill is drawn inset by 2 pixels so the selection frame at `x + 1` stays
        // outside it.
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        // The selected box is framed twice in blue (0x0000FF), the others once in black.
        if (cursor == i) {
            graphics.setColor(255);
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        } else {
            graphics.setColor(0);
        }
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(0);
        graphics.drawString(text, x + 4, y + 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A missing entry reads as false, and any non-zero value as true.
     */
    public final boolean getBoolean(int itemID) {
        MenuCommand c;
        if ((c = findItem(itemID)) == null) {
            return false;
        }
        if (c.value != 0) {
            return true;
        }
        return false;
    }

    /**
     * A missing entry reads as "". For option entries this is the chosen option text.
     */
    public final String getString(int itemID) {
        MenuCommand cmd = findItem(itemID);
        if (cmd == null) {
            return "";
        }
        return cmd.label;
    }

    /**
     * Time entries read value, the others parse the label (non-numeric gives 0). Both are clamped
     * to min..max.
     */
    public final int getInt(int itemID) {
        // A missing entry returns 0 without clamping.
        MenuCommand cmd = findItem(itemID);
        if (cmd == null) {
            return 0;
        }
        int value;
        if ((cmd.flags & 1024) != 0) {
            value = cmd.value;
        } else {
            value = Utils.parseIntOr(cmd.label, 0);
        }
        if (value < cmd.min) {
            value = cmd.min;
        }
        if (value > cmd.max) {
            value = cmd.max;
        }
        return value;
    }

    /**
     * Returns the first entry with that type; label entries all share type -1.
     */
    public final MenuCommand findItem(int type) {
        for (int i = 0; i < count; i++) {
            if (items[i].type == type) {
                return items[i];
            }
        }
        return null;
    }

    protected final void handleKey(int code, boolean repeat) {
        // Auto-repeat is ignored, so holding a key edits or moves only once.
        if (repeat) {
            return;
        }
        // soft keys map to their current commands, the clear key to 5
        int act = 0;
        if (code == Settings.leftSoftKey && leftCmd != 0) {
            act = leftCmd;
        } else if (code == Settings.rightSoftKey && rightCmd != 0) {
            act = rightCmd;
        } else if (code == Settings.middleSoftKey && middleCmd != 0) {
            act = middleCmd;
        } else if (code == Settings.clearKey) {
            act = 5;
        }
        // Actions 21, 15 and 4 (the default soft-key commands) go only to the handler. Every other
        // key goes to the selected entry's editor first and may then move the cursor.
        if (!(act == 21 || act == 15 || act == 4)) {
            if (cursor >= 0) {
                // Kind 3 is split by flag 1024: time entries step `value`, and the others edit the
                // label text. Kinds 1 and 6 toggle.
                switch (items[cursor].flags & 32783) {
                    case 4:
                        cycleOption(items[cursor], act);
                        break;
                    case 3:
                        if ((items[cursor].flags & 1024) != 0) {
                            adjustValue(items[cursor], code, act);
                            break;
                        }
                        editText(items[cursor], code, act);
                        break;
                    case 1:
                    case 6:
                        toggleItem(items[cursor], code, act);
                        break;
                    default:
                }
            }
            // Only non-positive codes are checked for UP/DOWN, so digit keys never move the
            // cursor.
            if (code <= 0) {
                switch (getGameAction(code)) {
                    case Canvas.UP:
                        moveCursor(-1, false);
                        break;
                    case Canvas.DOWN:
                        moveCursor(1, false);
                        break;
                    default:
                }
            }
        } else {
            notifyListener(act);
        }


    }

    /**
     * Takes at most count steps, wrapping at both ends and skipping kind 5 labels. If nothing
     * qualifies the cursor stays put. With byRow set, going down skips to the first entry after
     * the current row's end (flag 128). Going up skips back past the previous row end.
     */
    private void moveCursor(int direction, boolean byRow) {
        boolean skipRow;
        if (count <= 0) {
            return;
        }
        // Starting from -1 with direction 1, the first candidate is entry 0.
        int pos = cursor;
        skipRow = byRow;
        for (int i = 0; i < count; i++) {
            // Going down, the row-end test uses the entry being left. Going up, it uses the entry
            // just reached, after the wrap.
            if (skipRow && direction > 0) {
                skipRow &= (items[pos].flags & 128) == 0;
            }
            pos += direction;
            if (pos < 0) {
                pos = count - 1;
            }
            if (pos >= count) {
                pos = 0;
            }
            if (skipRow && direction < 0) {
                skipRow &= (items[pos].flags & 128) == 0;
            }
            // For example, with a label and its value box, starting at -1: position 0 is kind 5
            // and is skipped, and position 1 becomes the cursor.
            if (skipRow || (items[pos].flags & 32783) == 5) {
            } else {
                cursor = pos;
                break;
            }
        }
        // Runs even when the cursor did not move, so the soft keys always match the selection.
        updateKeyMap();
        needsRepaint = true;
        refresh();
    }

    protected final void paintContent(Graphics graphics) {
        paintScreen(graphics);
        // Fonts are fetched before any entry is drawn, because every draw method measures with
        // them.
        valueFont = BitmapFont.getSmallPlainFont();
        labelFont = BitmapFont.getSmallBoldFont();

        int rowH = 0;
        // Starting 2 pixels left cancels the `x + 2` inset of boxes and labels, so their contents
        // line up with `contentX`.
        int x = contentX - 2;
        int y = contentY;

        for (int i = 0; i < count; i++) {
            MenuCommand menuCommand = items[i];

            switch (menuCommand.flags & 32783) {
                case 3:
                case 4:
                    drawItem(graphics, x, y, i);
                    break;

                case 5:
                    drawLabelItem(graphics, x, y, i);
                    break;

                case 6:
                    drawToggleItem(graphics, x, y, i);
                    break;

                default:
                    break;
            }

            // A row is as tall as its tallest entry. For example, a 12-pixel label and a 15-pixel
            // box give a 15-pixel row.
            if (rowH < items[i].height) {
                rowH = items[i].height;
            }
            // flag 128 ends the current row
            if ((items[i].flags & 128) != 0) {
                x = contentX - 2;
                y += rowH;
                rowH = 0;
            } else {
                x += items[i].width;
            }
        }

    }

    /**
     * Every key press is handled as a non-repeat and is then followed by a backlight query with
     * -1.
     */
    protected final void dispatchKey(int keyCode) {
        handleKey(keyCode, false);
        BacklightController.queryState(-1);
    }

    /**
     * Stores only 0 or 1, which `toggleItem` relies on when it flips with `1 - value`.
     */
    public final void setCheckbox(int itemId, boolean state) {
        MenuCommand c = findItem(itemId);
        if (c == null) {
            return;
        }
        c.value = state ? 1 : 0;
    }

    /**
     * Null becomes "" so the label can always be measured and edited.
     */
    public final void setTextField(int itemId, String value, int boxChars, int maxChars) {
        MenuCommand cmd = findItem(itemId);
        if (cmd == null) {
            return;
        }
        if (value == null) {
            value = "";
        }
        cmd.label = value;
        cmd.setChars(boxChars, maxChars);
    }

    /**
     * Turns a text box into a time entry: `value` holds minutes since midnight, stepped by `step`.
     * The box is five characters wide, the width of "HH:MM".
     */
    public final void setNumber(int itemId, int minutes, int step) {
        MenuCommand cmd = findItem(itemId);
        if (cmd == null) {
            return;
        }
        cmd.flags |= 1024;
        cmd.value = minutes;
        cmd.setRange(0, 1439, step);
        cmd.setChars(5, 5);
    }

    /**
     * The value is kept as label text, which `getInt` parses and clamps.
     */
    public final void setNumber(int itemId, int value, int min, int max, int step) {
        MenuCommand cmd = findItem(itemId);
        if (cmd == null) {
            return;
        }
        cmd.label = new StringBuffer().append("").append(value).toString();
        cmd.setRange(min, max, step);
        // Counts the digits of `max`: 999 gives 3 and 1000 gives 4. A `max` below 10 gives 1.
        int digits = 1;
        for (int p = 10; max >= p; p *= 10) {
            digits++;
        }
        cmd.setChars(digits, digits);
    }

    private void updateKeyMap() {
        leftCmd = 21;
        middleCmd = 0;
        if (canBack) {
            rightCmd = 15;
        } else {
            rightCmd = 4;
        }
        // Soft keys start from the defaults and change only for kinds 4 and 3.
        if (cursor >= 0) {
            switch (items[cursor].flags & 32783) {
                case 4:
                    // With clearKey equal to -99999 the entry's action takes the left soft
                    // key, and 21 moves to the middle below.
                    if (Settings.clearKey == -99999) {
                        leftCmd = 13;
                        break;
                    }
                    middleCmd = 13;
                    break;
                case 3:
                    if (Settings.clearKey == -99999) {
                        leftCmd = 5;
                        break;
                    }
                    break;
            }
        }
        // When the left key was given the entry's action, command 21 moves to the middle key so it
        // stays reachable.
        if (leftCmd != 21) {
            middleCmd = 21;
        }
    }
}
