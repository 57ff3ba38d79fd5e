package app.device.UI;

import app.device.LazyImage;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Settings;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic list / menu screen.
 *
 * Displays a scrollable list of {@link MenuCommand}s. In text-input mode
 * the digit keys type a multi-tap query that filters and selects items
 * like a quick-search box.
 */
public class Menu extends ScreenCanvas implements TimerListener {

    public int flags;

    public int tag;

    /**
     * Multi-tap letter layout.  Index N contains the characters reachable
     * with the digit N; index 1 holds the punctuation.
     */
    String[] keyLetters = {
        "0", " @/.:;,-_?!'\"()1", "abc2", "def3",
        "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };

    /** One-character strings used by the digit-only input mode. */
    String[] digitLabels = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    /* ---- internal state ---- */

    private Vector items;
    /**
     * Index of the first item drawn, kept between 0 and computeScrollRange() by scrolling.
     */
    private int topIndex;
    /**
     * -1 when nothing is selected.
     */
    private int selectedIndex;
    /**
     * Selection at the last paint; rows are repainted only where it changed.
     */
    private int prevSelected;
    private int visibleRows;
    /**
     * Valid only while itemsValid is true.
     */
    private int firstVisible;
    private int highlightId;
    private boolean itemsValid;

    private CommandHandler listener;
    private Menu parentMenu;
    private Menu nextMenu;
    private LazyImage icons;
    private Displayable previousDisplayable;

    protected String header;
    protected String footer;
    protected StringBuffer typedText;
    protected int caretPos;

    /**
     * In numbered mode it holds the last position picked, possibly two digits.
     */
    private int pendingKey;       // last digit pressed, -1 if none
    private int tapCount;         // how many times the current digit was tapped
    private boolean multiTapPending;

    private Timer typeTimer;      // resets pendingKey after inactivity
    private Timer blinkTimer;
    private boolean blinkTick;
    private int blinkPhase;

    private int[] rowTops;        // y of each visible row in pixels
    private int[] rowItemIndexes; // item index for each visible row
    private boolean scrollReset;
    private int lastKeyTime;

    private boolean keepOpen;
    private boolean returningToParent;
    private int scrollPositions; // Shown items from the last scroll position up to the top

    /**
     * Construct a Menu with explicit title / tag / listener.
     */
    public Menu(String title, int tag, CommandHandler listener) {
        // 0x10 numbers the rows, and 0x4 puts command 3 on the left soft key even without a
        // parent.
        this.flags = 0x14;
        this.items = new Vector();
        this.caretPos = 0;
        this.topIndex = 0;
        this.selectedIndex = -1;
        this.prevSelected = -1;
        this.visibleRows = 0;
        this.highlightId = -1;
        this.pendingKey = -1;
        this.tapCount = 0;
        this.typedText = new StringBuffer();

        this.keyLetters = new String[]{
            "0", " @/.:;,-_?!'\"()1", "abc2", "def3",
            "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        };
        this.digitLabels = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
        };

        this.subtitle = title;
        this.tag = tag;
        this.listener = listener;
        setCommandListener(null);
    }

    public Menu(int labelId, CommandHandler listener) {
        this(Strings.getLabel(labelId), labelId, listener);
    }

    public Menu(String title, CommandHandler listener) {
        this(title, -1, listener);
    }

    public Menu(String title) {
        this(title, 0, null);
    }

    public Menu(int labelId) {
        this(Strings.getLabel(labelId), labelId, null);
    }

    /** Creates an untitled menu. */
    public Menu() {
        this.flags = 0x14;
        this.items = new Vector();
        this.caretPos = 0;
        this.topIndex = 0;
        this.selectedIndex = -1;
        this.prevSelected = -1;
        this.visibleRows = 0;
        this.highlightId = -1;
        this.pendingKey = -1;
        this.tapCount = 0;
        this.typedText = new StringBuffer();

        this.keyLetters = new String[]{
            "0", " @/.:;,-_?!'\"()1", "abc2", "def3",
            "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        };
        this.digitLabels = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
        };
    }

    /** Add an item to the menu.  Updates soft-key configuration too. */
    public final MenuCommand addItem(MenuCommand item) {
        this.items.addElement(item);
        // Checkbox and radio items need the 20-pixel tick column (0x400), which replaces the row
        // numbers (0x10).
        if ((item.flags & 3) != 0) {
            this.flags &= ~0x10;
            this.flags |= 0x400;
        }
        this.itemsValid = false;
        ensureSelection();
        refresh();
        return item;
    }

    /** The menus' callers add items as commands: they go to the list, not to the platform's soft keys. */
    public void addCommand(javax.microedition.lcdui.Command item) {
        addItem((MenuCommand) item);
    }

    private void ensureSelection() {
        // selectNext picks the first active item. When there is none, it has also moved topIndex,
        // which is put back to 0 here.
        if (this.selectedIndex < 0) {
            selectNext();
            if (this.selectedIndex < 0) {
                this.topIndex = 0;
                this.needsRepaint = true;
            }
        }
    }

    private void resetSelectionAt(int idx) {
        // The selection moves to the first active item only when the removed, deactivated or
        // dimmed item was the selected one.
        if (idx == this.selectedIndex) {
            this.selectedIndex = -1;
            this.topIndex = 0;
            ensureSelection();
        }
    }

    /**
     * Soft-key dispatcher.
     */
    protected final void buttonPressed(int cmd) {
        switch (cmd) {
            case 3:
                handleSelect(1);
                break;
            case 4:
            case 6:
            case 15:
                handleSelect(0);
                break;
            case 5:
                deleteChar();
                break;
            case 11:
                openNextMenu();
                break;
            case 21:
                handleSelect(2);
                break;
        }
    }

    /**
     * Listener exceptions do not propagate into key handling or painting.
     */
    private void dispatchEvent(MenuCommand cmd) {
        try {
            if (this.listener != null) {
                this.listener.onCommand(cmd);
            }
        } catch (Throwable t) {
            // listener failures are ignored
        }
    }

    /**
     * Called when the typed text changes — either reports event 16003 to
     * the listener or filters the items by the current query.
     */
    private void onTextChanged() {
        // Resetting the phase keeps the caret visible right after an edit.
        this.blinkPhase = 0;
        // With 0x40 the text is reported to the listener as event 16003 and the list is not
        // filtered.
        if ((this.flags & 0x40) != 0) {
            this.needsRepaint = true;
            refresh();
            dispatchEvent(new MenuCommand(16003));
            return;
        }
        applyTextFilter();
    }

    /**
     * Mark or unmark item {@code index} as ticked.  Used by check-list
     * style menus.
     */
    public final void setChecked(int index, boolean checked) {
        itemAt(index).checked = checked;
    }

    /**
     * Update the {@code checked} state of the item with the given id.
     */
    public final void updateChecked(int itemId, boolean checked) {
        updateItem(itemId, null, null, checked, 4, 0);
    }

    /**
     * Tick the item with the given id and untick the other items of its
     * radio group; optionally select it as well.
     */
    public final boolean selectItem(int itemId, boolean dispatch) {
        Menu target;
        // Searches this menu first, then its sub-menus; returns false when no menu in the tree
        // holds the id.
        int idx = indexOfId(itemId);
        if (idx < 0) {
            target = findMenuContaining(itemId);
            if (target == null) {
                return false;
            }
            idx = target.indexOfId(itemId);
        } else {
            target = this;
        }

        // Find the group of radio items around the target
        int groupEnd = idx;
        while (groupEnd < target.items.size()) {
            // The group runs forward to and including the first item carrying both 0x10 and 0x2,
            // or to the end of the list if none does. Every item in that span is unticked except
            // the target.
            if ((target.itemAt(groupEnd).flags & 0x12) == 18) {
                groupEnd++; // the closing item belongs to the group
                break;
            }
            groupEnd++;
        }
        int groupStart = idx - 1;
        while (groupStart >= 0) {
            // Backward, the group extends only over items with 0x2 and without 0x10, so a
            // preceding group's closing item bounds it. Example: radio items 3 to 6 with item 6
            // closing; ticking 4 spans 3 to 6.
            if ((target.itemAt(groupStart).flags & 0x12) != 2) {
                break;
            }
            groupStart--;
        }
        groupStart++;

        for (int i = groupStart; i < groupEnd; i++) {
            target.itemAt(i).checked = (i == idx);
        }

        // This only moves the selection; no listener event is sent from here.
        if (dispatch) {
            target.selectById(itemId);
        }

        // Repaint if visible
        if (target.isShown()) {
            target.needsRepaint = true;
            target.repaint();
        }
        return true;
    }

    /**
     * Clear the text-input buffer and re-apply the filter.
     */
    public final void clearText() {
        this.typedText.setLength(0);
        this.caretPos = 0;
        this.pendingKey = -1;
        applyTextFilter();
    }

    private void deleteChar() {
        // Deletes left of the caret; at position 0 it deletes the first character instead.
        if (this.typedText.length() <= 0) {
            return;
        }
        if (this.caretPos > 0) {
            this.typedText.deleteCharAt(--this.caretPos);
        } else {
            this.typedText.deleteCharAt(0);
        }
        this.pendingKey = -1;
        // A timer already running then no longer matches in onTimer.
        this.typeTimer = null;
        onTextChanged();
    }

    /**
     * Show the previous screen, or this menu again when it has to stay
     * open.
     */
    public final void restoreDisplay() {
        // This menu stays up when flag 1 is set, after openNextMenu, or after an item with bit
        // 256; otherwise the screen it was opened from returns. Both one-shot flags are cleared
        // for the next time.
        boolean show = (this.flags & 1) == 0
                && !this.returningToParent
                && !this.keepOpen;
        ScreenManager.show(show ? this.previousDisplayable : this);
        this.returningToParent = false;
        this.keepOpen = false;
    }

    /**
     * Returns where the query matches in the lowercased label, searching only from item.matchStart on,
     * or -1. A match exactly at matchStart always counts. A later one counts only when
     * RecordStorage.bannerShown is set and the character before it is neither a digit nor a
     * lowercase letter. Example with matchStart 0 and label "New mail": "ne" gives 0, "ma" gives 4
     * after the space, and "ai" gives -1 because 'm' precedes it.
     */
    private static int indexOfMatch(MenuCommand item, String query) {
        String lower = item.label.toLowerCase();
        int idx = lower.indexOf(query, item.matchStart);

        // indexOf from matchStart never returns a value below matchStart, so this passes only an exact
        // match at matchStart or -1.
        if (idx <= item.matchStart) {
            return idx;
        }
        if (!RecordStorage.bannerShown) {
            return -1;
        }

        // When an opt-in flag is set, allow the match to start after a non-alphanumeric character
        while (idx > item.matchStart) {
            char prev = lower.charAt(idx - 1);
            if (!Character.isDigit(prev) && !Character.isLowerCase(prev)) {
                return idx;
            }
            // A hit inside a word moves the search one character on; indexOf returning -1 ends the
            // loop.
            idx = lower.indexOf(query, idx + 1);
        }
        return -1;
    }

    /**
     * Enable or disable the item with the given id.
     */
    public final void setItemEnabled(int itemId, boolean enabled) {
        updateItem(itemId, null, null, enabled, 5, 0);
    }

    /**
     * Set the dimmed state of the item with the given id.
     */
    public final void setHidden(int itemId, boolean hidden) {
        updateItem(itemId, null, null, hidden, 6, 0);
    }

    /**
     * Perform a selection activation when the user issues a soft-key
     * command.  {@code which} is 0 or less to activate the selected item,
     * 1 or more to leave the menu.
     */
    public final void handleSelect(int which) {
        // Flag 2 blocks command 21 always, and blocks the back command when there is no parent
        // menu.
        if ((this.flags & 2) != 0
                && (which == 2 || (which == 1 && this.parentMenu == null))) {
            return;
        }

        boolean showPrev = false;
        if (which <= 0) {
            // With 0x8, the fire key (which == -1) still activates the selected item while the
            // soft key sends command 15.
            boolean firePress = (this.flags & 8) != 0 && which < 0;
            // With 0x40 or 0x8 the soft key sends a synthetic command instead of the selected
            // item.
            if ((this.flags & 0x48) != 0 && !firePress) {
                if ((this.flags & 8) != 0) {
                    dispatchEvent(new MenuCommand(15));
                } else {
                    dispatchEvent(new MenuCommand(4));
                }
            } else {
                MenuCommand selected = getSelectedItem();
                if (selected != null) {
                    if (selected.submenu != null) {
                        selected.submenu.attachParent(this);
                    } else {
                        // Items that are neither checkbox nor radio are dispatched between
                        // setDisabled(true) and setDisabled(false).
                        if (!applyItemAction(selected)) {
                            setDisabled(true);
                        }
                        // Item bit 256 keeps this menu on screen after activation and makes the
                        // next restoreDisplay show this menu again.
                        this.keepOpen = (selected.flags & 256) != 0;
                        dispatchEvent(selected);
                        setDisabled(false);
                        if ((this.flags & 1) == 0 && !this.keepOpen) {
                            showPrev = true;
                        }
                    }
                }
            }
        } else if ((this.flags & 0x4000) != 0) {
            if ((this.flags & 8) != 0) {
                dispatchEvent(new MenuCommand(21));
            } else {
                dispatchEvent(new MenuCommand(3));
            }
        } else {
            dispatchEvent(new MenuCommand(16001));
            if (which <= 1 && this.parentMenu != null) {
                // The listener may already have switched screens; only a menu still on screen
                // hands over to its parent.
                if (ScreenManager.getCurrent() == this) {
                    ScreenManager.show(this.parentMenu);
                }
            } else {
                showPrev = true;
            }
        }

        if (showPrev && ScreenManager.getCurrent() == this) {
            // A Menu decides through restoreDisplay whether it or its own previous screen comes
            // up, so nested menus close back along the chain.
            if (this.previousDisplayable instanceof Menu) {
                ((Menu) this.previousDisplayable).restoreDisplay();
            } else {
                ScreenManager.show(this.previousDisplayable);
            }
        }
    }

    private int indexOfId(int id) {
        for (int i = 0; i < this.items.size(); i++) {
            if (itemAt(i).type == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walk this menu and its sub-menus looking for the item with the
     * given id.  Returns the menu that contains it, or {@code null}.
     */
    public final Menu findMenuContaining(int itemId) {
        // A match directly in this menu wins over any in sub-menus. This recursion has no depth
        // cap, so the submenu graph has to be free of cycles.
        for (int i = 0; i < this.items.size(); i++) {
            if (itemAt(i).type == itemId) {
                return this;
            }
        }
        for (int i = 0; i < this.items.size(); i++) {
            Menu submenu = itemAt(i).submenu;
            if (submenu != null) {
                Menu found = submenu.findMenuContaining(itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void commitPendingKey() {
        if (this.pendingKey < 0) {
            return;
        }
        // In digit-only mode the typed character is already the digit.
        if ((this.flags & 0x80) != 0) {
            return;
        }
        // Only once per typed letter; typeLetter resets multiTapPending.
        if (this.multiTapPending) {
            return;
        }
        this.multiTapPending = true;
        // Replaces the letter from the pending multi-tap with the digit of the same key, e.g. "a"
        // from key 2 becomes "2". This relies on the caret sitting just after that letter, which
        // holds because moving the caret or deleting clears pendingKey.
        this.typedText.setCharAt(this.caretPos - 1, digitLabels[this.pendingKey].charAt(0));
        this.pendingKey = -1;
        this.needsRepaint = true;
        refresh();
    }

    /**
     * Get the MenuCommand at the given index.
     */
    public final MenuCommand itemAt(int index) {
        return (MenuCommand) this.items.elementAt(index);
    }

    /**
     * Total items in the menu.
     */
    public final int size() {
        return this.items.size();
    }

    /**
     * Caches the largest useful topIndex by walking back from the end until visibleRows enabled
     * items have been seen. Example: 10 enabled items and 4 rows give 6, with scrollPositions 7. With
     * fewer enabled items than rows the result is 0 and scrollPositions is 0. While visibleRows is
     * still 0, the walk stops at the last enabled item.
     */
    private int computeScrollRange() {
        // Any change to the items, their enabled state or the flags must clear itemsValid, or the
        // old range is used.
        if (!this.itemsValid) {
            trimItems();

            // Find the first item that should be visible at the top when
            // the list is scrolled to its end
            int visible = 0;
            int firstIdx = this.items.size() - 1;
            while (firstIdx >= 0) {
                if (itemAt(firstIdx).isEnabled()) {
                    visible++;
                    if (visible >= this.visibleRows) break;
                }
                firstIdx--;
            }
            this.firstVisible = firstIdx < 0 ? 0 : firstIdx;

            // Count the shown items from there up to the top
            int total = 0;
            for (int i = firstIdx; i >= 0; i--) {
                if (itemAt(i).isEnabled()) {
                    total++;
                }
            }
            this.scrollPositions = total;

            this.itemsValid = true;
        }
        return this.firstVisible;
    }

    /**
     * Get the id of the currently selected item.
     */
    public final int getSelectedId() {
        MenuCommand item = getSelectedItem();
        return item == null ? -1 : item.type;
    }

    /**
     * Get the currently selected index.
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Get the currently selected MenuCommand, or null.
     */
    public final MenuCommand getSelectedItem() {
        // Also null when the selected item is inactive, which filtering and setSelectedIndex
        // allow.
        if (this.selectedIndex < 0) {
            return null;
        }
        if (!itemAt(this.selectedIndex).active) {
            return null;
        }
        return itemAt(this.selectedIndex);
    }

    /**
     * Get the data object attached to the selected item.
     */
    public final Object getSelectedData() {
        MenuCommand item = getSelectedItem();
        return item == null ? null : item.data;
    }

    /**
     * Enable text-input mode and start the caret blink.
     */
    public final void enableTextInput() {
        // 0x20 turns on the input field; numbering (0x10) is switched off because digits now type
        // letters.
        this.flags |= 0x2020;
        this.flags &= ~0x10;
        startBlinkTimer();
    }

    /**
     * Check if the given item is checked.
     */
    public final boolean isChecked(int index) {
        return itemAt(index).checked;
    }

    /**
     * Configure this menu as a plain list.
     */
    public final void init() {
        // 0x4000 turns leaving into a listener command, 0x4 puts command 3 on the left key, and
        // 0x1 keeps the menu open after activation.
        this.flags |= 0x4005;
        this.flags &= ~0x10;
    }

    /**
     * @return {@code true} when this menu or one of its parents is
     * modal.
     */
    public final boolean keepsScreen() {
        // Bit 0x400000 anywhere up the parent chain makes the menu modal.
        if ((this.flags & 0x400000) != 0) {
            return true;
        }
        return this.parentMenu != null && this.parentMenu.keepsScreen();
    }

    /**
     * Enter numeric-input mode.
     */
    public final void enableNumericInput() {
        // Same as text input but with 0x1000; digit-only typing is the separate 0x80 bit.
        this.flags |= 0x1020;
        this.flags &= ~0x10;
        startBlinkTimer();
    }

    /**
     * Process a key event.
     *
     * Routes the event to the appropriate handler:
     * <ul>
     *   <li>navigation — {@link #selectNext} / {@link #selectPrevious}</li>
     *   <li>text input — multi-tap letters on the digit keys</li>
     *   <li>numeric — digit navigation</li>
     * </ul>
     */
    protected final void handleKey(int keyCode, boolean repeat) {
        // Key codes 35, 42 and 48 to 57 are the MIDP codes for '#', '*' and '0' to '9'; negative
        // codes go through game actions.
        if (keyCode == Settings.leftSoftKey) {
            return;
        }
        if (keyCode == Settings.callKey) {
            dispatchEvent(new MenuCommand(19));
            return;
        }

        // In repeat mode digit keys only fix the pending multi-tap letter, and fire is not
        // handled.
        if (repeat) {
            if (keyCode > 0) {
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    commitPendingKey();
                }
            } else {
                switch (getGameAction(keyCode)) {
                    case UP:       selectPrevious(); break;
                    case LEFT:     navigateLeft();   break;
                    case RIGHT:    navigateRight();  break;
                    case DOWN:     selectNext();      break;
                }
            }
            return;
        }

        if (keyCode == Settings.clearKey && (this.flags & 0x20) != 0) {
            deleteChar();
        }

        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_POUND: showItemHelp(); break;
                case KEY_STAR:  sendHelp();     break;
                case KEY_NUM0:  handleDigit(0); break;
                case KEY_NUM1:  handleDigit(1); break;
                case KEY_NUM2:  handleDigit(2); break;
                case KEY_NUM3:  handleDigit(3); break;
                case KEY_NUM4:  handleDigit(4); break;
                case KEY_NUM5:  handleDigit(5); break;
                case KEY_NUM6:  handleDigit(6); break;
                case KEY_NUM7:  handleDigit(7); break;
                case KEY_NUM8:  handleDigit(8); break;
                case KEY_NUM9:  handleDigit(9); break;
            }
        } else {
            switch (getGameAction(keyCode)) {
                case UP:       selectPrevious();     break;
                case LEFT:     navigateLeft();       break;
                case RIGHT:    navigateRight();      break;
                case DOWN:     selectNext();         break;
                // -1 marks the fire key, as distinct from soft-key activation 0.
                case FIRE:     handleSelect(-1);         break;
            }
        }
    }

    /**
     * Left key: moves backwards, or forwards when the layout is mirrored.
     */
    private void navigateLeft() {
        // The check that mirrors drawing in paintContent also swaps left and right here.
        if (Strings.isRightToLeft()) {
            navigateForward();
        } else {
            navigateBack();
        }
    }

    /**
     * Action 1 removes, 2 relabels, 4 sets checked, 5 sets active and 6 sets dimmed. Every item
     * with the id, in this menu and in sub-menus, is changed.
     */
    public final void updateItem(int target, String label, Image image, boolean value, int action, int depth) {
        for (int i = 0; i < this.items.size(); i++) {
            MenuCommand item = (MenuCommand) this.items.elementAt(i);
            if (item.type == target) {
                switch (action) {
                    case 1:
                        this.items.removeElementAt(i);
                        this.itemsValid = false;
                        // The items after the removed one move up one place, the selected one too.
                        if (i < this.selectedIndex) {
                            this.selectedIndex--;
                        } else {
                            resetSelectionAt(i);
                        }
                        break;
                    case 2:
                        item.label = label;
                        break;
                    case 4: {
                        item.checked = value;
                        break;
                    }
                    case 5: {
                        item.active = value;
                        this.itemsValid = false;
                        if (!value) {
                            resetSelectionAt(i);
                        }
                        break;
                    }
                    case 6: {
                        item.dimmed = value;
                        this.itemsValid = false;
                        if (value) {
                            resetSelectionAt(i);
                        }
                        break;
                    }
                }
                if (isShown()) {
                    this.needsRepaint = true;
                    repaint();
                }
            }
            // The depth cap of 8 ends recursion even if sub-menus refer back to each other.
            if (item.submenu != null && depth < 8) {
                item.submenu.updateItem(target, label, image, value, action, depth + 1);
            }
        }
    }

    /**
     * Slide the caret by {@code delta} characters — negative for left.
     */
    protected final void moveCaret(int delta) {
        if ((this.flags & 0x20) == 0) {
            return; // no text-input mode
        }
        int newPos = this.caretPos + delta;
        int len = this.typedText.length();
        if (newPos > len) {
            newPos = len;
        }
        if (newPos < 0) {
            newPos = 0;
        }
        // Moving the caret also ends a pending multi-tap, so a call with no movement still matters
        // while pendingKey is set.
        if (newPos == this.caretPos && this.pendingKey < 0) {
            return;
        }
        this.caretPos = newPos;
        this.pendingKey = -1;
        this.needsRepaint = true;
        refresh();
    }

    /**
     * Move selection to the next active item.
     */
    private void selectNext() {
        boolean wrapped = false;
        // Any negative index starts the scan at item 0.
        if (this.selectedIndex < 0) {
            this.selectedIndex = -1;
        }
        Menu target = this;

        // Forward scan
        while (true) {
            target.selectedIndex++;
            if (target.selectedIndex >= this.items.size()
                    || itemAt(this.selectedIndex).isActive()) {
                break;
            }
            target = this;
        }

        // Wrap-around scan
        if (this.selectedIndex >= this.items.size()) {
            target = this;
            target.selectedIndex = 0;
            while (target.selectedIndex < this.items.size()
                    && !itemAt(this.selectedIndex).isActive()) {
                target = this;
                target.selectedIndex++;
            }
            wrapped = true;
        }

        // With no active item at all, the key scrolls the list one step instead.
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = -1;
            advanceScroll();
        } else {
            ensureVisible(wrapped);
        }
        repaint();
    }

    /**
     * Move the caret right while text is typed, otherwise activate the
     * selected item.
     */
    private void navigateForward() {
        if ((this.flags & 0x20) != 0 && this.typedText.length() > 0) {
            moveCaret(1);
            return;
        }
        activateSelected();
    }

    /**
     * Used only when nothing is selectable; wraps from the last page back to 0. A repaint is
     * needed only when the list is longer than the window.
     */
    private void advanceScroll() {
        this.topIndex++;
        if (this.topIndex > computeScrollRange()) {
            this.topIndex = 0;
        }
        this.needsRepaint = this.visibleRows < this.items.size();
    }

    /**
     * Items with a sub-menu open it directly, so flags 0x40 and 0x8 do not replace it with a
     * synthetic command.
     */
    private void activateSelected() {
        if (this.selectedIndex < 0) {
            return;
        }
        MenuCommand item = itemAt(this.selectedIndex);
        if (item.submenu == null) {
            handleSelect(0);
        } else {
            item.submenu.attachParent(this);
        }
    }

    protected final void paintContent(Graphics g) {
        int fieldLeft = 0;
        int fieldTop = 0;
        boolean refreshText = false;

        updateSoftKeys();
        paintScreen(g);

        Font headerFont, labelFont, caretFont;
        if (Settings.isSymbian) {
            headerFont = BitmapFont.getMediumPlainFont();
            labelFont  = BitmapFont.getMediumBoldFont();
            caretFont  = BitmapFont.getMediumPlainFont();
        } else {
            headerFont = BitmapFont.getSmallBoldFont();
            labelFont  = BitmapFont.getSmallBoldFont();
            caretFont  = BitmapFont.getSmallBoldFont();
            if ((this.flags & 0x20000) != 0) {
                caretFont = BitmapFont.getMediumBoldFont();
            }
        }

        int align;
        int xDelta;
        int xStart;
        // Mirrored layout: x runs from the right edge with xDelta -1, and text is anchored RIGHT
        // (8) instead of LEFT (4); 16 is TOP.
        if (Strings.isRightToLeft()) {
            align = Graphics.RIGHT;
            xDelta = -1;
            xStart = getWidth();
        } else {
            align = Graphics.LEFT;
            xDelta = 1;
            xStart = 0;
        }

        int rowHeight = headerFont.getHeight() + 2;
        int top = contentY;
        int height = contentHeight;

        if ((this.flags & 0x20) != 0) {
            // With 0x4000, an empty list and no header or footer, the field is moved down one row.
            if ((this.flags & 0x4000) != 0 && this.items.size() == 0
                    && this.footer == null && this.header == null) {
                top += rowHeight;
            }

            // Field height is the caret font height plus 3; the field sits above the rows unless
            // 0x100 moves it to the bottom.
            int fieldH = caretFont.getHeight() + 2 + 1;
            int fieldW = contentWidth - 2;

            if ((this.flags & 0x100) == 0) {
                fieldTop = top;
                top += fieldH;
            } else {
                fieldTop = top + height - fieldH;
            }
            height -= fieldH;

            String text = this.typedText.toString();

            fieldLeft = xStart + xDelta * contentX;
            g.setColor(0xFFFFFF);
            g.fillRect(fieldLeft, fieldTop, fieldW - 1, fieldH - 1);
            g.setColor(0x000000);
            g.drawRect(fieldLeft, fieldTop, fieldW - 1, fieldH - 1);
            g.setFont(caretFont);
            g.drawString(text, fieldLeft + 3, fieldTop + 2, Graphics.TOP | align);

            int caretX = fieldLeft + 3 + caretFont.substringWidth(text, 0, this.caretPos);
            // blinkPhase cycles 0, 1, 2 on blink timer ticks, and the caret shows in phases 0 and
            // 1, two ticks out of three. It is never drawn while RecordStorage.fastMode is set.
            if (this.blinkPhase < 2 && !RecordStorage.fastMode) {
                g.drawLine(caretX, fieldTop + 1, caretX, fieldTop + fieldH - 1);
            }
        }

        // A blink tick alone only needs the input field redrawn
        if (!this.blinkTick || this.needsRepaint) {
            if (this.header != null) {
                g.setColor(12582912);      // 0xc0 << 16
                g.setFont(headerFont);
                int lines = BitmapFont.wrapText(this.header, g, headerFont,
                        xStart + xDelta * contentX, top + 1,
                        contentWidth, rowHeight * 2, 0, null, Graphics.TOP | align, false);
                top    += lines * rowHeight;
                height -= lines * rowHeight;
            }

            if (this.icons != null && rowHeight < this.icons.height + 4) {
                rowHeight = this.icons.height + 4;
            }

            // With 0x40000 the selected row is two rows high, so one fewer row fits; at least one
            // row is always laid out.
            int rows = height / rowHeight;
            if ((this.flags & 0x40000) != 0) {
                rows--;
            }
            if (rows < 1) {
                rows = 1;
            }

            if (this.visibleRows != rows) {
                this.visibleRows = rows;
                // One extra entry because onPointer reads row i as spanning rowTops[i] to
                // rowTops[i + 1].
                this.rowTops = new int[this.visibleRows + 1];
                this.rowItemIndexes = new int[this.visibleRows];
                trimItems();
                if (this.scrollReset) {
                    ensureVisible(false);
                    this.scrollReset = false;
                }
            }

            // Centres the rows in the leftover pixels. Example: height 100 and rowHeight 14 give 7
            // rows and 2 spare pixels, so rows start 1 pixel lower.
            int rowY = top + (height - height / rowHeight * rowHeight + 1) / 2;
            int scrollMax = computeScrollRange();
            // scrollPositions - 1 is handed to paintScrollBar; in the 10-item, 4-row example it is 6.
            if (scrollMax > 0) {
                scrollMax = this.scrollPositions - 1;
            }
            if (scrollMax > 0) {
                contentWidth -= 4;
            }

            int rowW = contentWidth + 4;
            int textW;
            int textX;
            if ((this.flags & 0x400) != 0) {
                textW = rowW - 10 - 20;
                textX = 20;
            } else if ((this.flags & 0x5000) != 0 && (this.flags & 0x10) == 0) {
                textW = rowW - 2;
                textX = 4;
            } else {
                textW = rowW - 10 - 12;
                textX = 12;
            }
            int labelX = textX;
            int iconX = textX;

            if (this.icons != null) {
                textW  -= this.icons.width + 4;
                labelX += this.icons.width + 4;
            }

            int rowX  = contentX - 2;
            int baseX = xStart + xDelta * rowX;
            int size  = this.items.size();
            int itemsAbove = 0;
            int row = 0;
            for (int i = 0; i < this.topIndex; i++) {
                if (itemAt(i).isEnabled()) {
                    itemsAbove++;
                }
            }

            for (int i = this.topIndex; i < size; i++) {
                MenuCommand item = itemAt(i);
                if (!item.isEnabled()) {
                    continue;
                }

                this.rowItemIndexes[row] = i;
                this.rowTops[row] = rowY;

                int itemH;
                int color;
                if (i == this.selectedIndex) {
                    itemH = (this.flags & 0x40000) != 0 ? rowHeight * 2 : rowHeight;
                    // Row backgrounds are redrawn only where the selection changed since the last
                    // paint or on a full repaint; other rows keep what was drawn before.
                    if (i != this.prevSelected || this.needsRepaint) {
                        g.setColor(0x6060FF);
                        g.fillRect(rowX, rowY, rowW, itemH);
                        g.setColor(this.outlineColor);
                        g.drawLine(baseX + xDelta * 4, rowY + itemH - 1,
                                baseX + xDelta * (rowW - 1), rowY + itemH - 1);
                        g.drawLine(baseX + xDelta * (rowW - 1), rowY + itemH - 1,
                                baseX + xDelta * (rowW - 1), rowY + 4);
                    }
                    color = item.active ? 0xFFFFFF : 0xC0C0C0;
                    g.setFont(!Settings.isNokia6230 || item.type == this.highlightId ? labelFont : headerFont);
                } else {
                    itemH = rowHeight;
                    if (i == this.prevSelected || this.needsRepaint) {
                        g.setColor(this.fillColor);
                        g.fillRect(rowX, rowY, contentWidth + 4, itemH);
                    }
                    color = item.active ? this.outlineColor : 0xC0C0C0;
                    g.setFont(item.type == this.highlightId ? labelFont : headerFont);
                }

                g.setColor(color);
                if (item.label != null) {
                    String label = item.label;
                    // With 0x80000, unselected rows show the hint inline, in brackets with
                    // 0x100000 or after a comma otherwise; the selected row shows the bare label.
                    if (item.hint != null && (this.flags & 0x80000) != 0) {
                        if (i == this.selectedIndex) {
                            label = item.label;
                            refreshText = i != this.prevSelected;
                        } else {
                            label = (this.flags & 0x100000) != 0
                                    ? item.label + " (" + item.hint + ")"
                                    : item.label + ", " + item.hint;
                            refreshText = i == this.prevSelected;
                        }
                    }

                    // fittedLabel caches the truncated text for the width stored in fittedWidth. It is
                    // rebuilt when that width changes or when the item's hint display has just
                    // changed.
                    if (item.fittedLabel == null || item.fittedWidth != textW || refreshText) {
                        int tabPos = label.indexOf('\t');
                        String caption;
                        int captionW;

                        // Text after a tab is a right-aligned caption. If the part before the tab
                        // fits untruncated, the caption is appended and drawn as one string.
                        if (tabPos >= 0) {
                            item.caption = " " + label.substring(tabPos + 1);
                            captionW      = headerFont.stringWidth(item.caption);
                            caption       = label.substring(0, tabPos);
                        } else {
                            item.caption = null;
                            captionW      = 0;
                            caption       = label;
                        }

                        item.fittedLabel = BitmapFont.truncate(caption, headerFont, textW - captionW, false);
                        if (captionW > 0 && item.fittedLabel.equals(caption)) {
                            item.fittedLabel = item.fittedLabel + item.caption;
                            item.caption      = null;
                        }
                        item.fittedWidth = textW;
                    }

                    g.drawString(item.fittedLabel, baseX + xDelta * labelX, rowY + 1, Graphics.TOP | align);
                    if (item.caption != null) {
                        g.drawString(item.caption, baseX + xDelta * textW, rowY + 1, Graphics.RIGHT | Graphics.TOP);
                    }

                    // Only the double-height selected row (0x40000) has room for the hint line.
                    if (itemH != rowHeight && item.hint != null) {
                        g.setFont(BitmapFont.getHintFont());
                        g.drawString(item.hint, baseX + xDelta * labelX, rowY + rowHeight + 1,
                                Graphics.TOP | align);
                        if ((item.flags & 0x800) != 0) {
                            g.drawImage(BitmapFont.getPhoneImage(), baseX + xDelta * textW,
                                    rowY + 1, Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                }

                if (this.icons != null) {
                    int iconLeft = baseX + xDelta * iconX;
                    int iconTop  = rowY + (rowHeight - this.icons.height) / 2;
                    this.icons.draw(g, iconLeft, iconTop, item.icon);
                    g.setColor(color);
                }

                if ((item.flags & 3) != 0) {
                    // The tick box is 17 pixels on rows over 20 pixels, otherwise three less than
                    // the row height. It is forced odd so boxW / 2 is a centre pixel. Example:
                    // rowHeight 15 gives 12, made 13, centred in the 20-pixel column at offset 3.
                    int boxW = rowHeight > 20 ? 17 : rowHeight - 3;
                    boxW     = boxW + (1 - (boxW & 1));
                    int boxX = baseX + xDelta * (20 - boxW) / 2;
                    int boxY = rowY + (rowHeight - boxW) / 2;
                    g.setColor(this.outlineColor);
                    if ((item.flags & 2) != 0) {
                        g.drawArc(boxX, boxY, boxW, boxW, 0, 360);
                        if (item.checked) {
                            g.fillArc(boxX + 2, boxY + 2, boxW - 3, boxW - 3, 0, 360);
                        }
                    } else {
                        g.drawRect(boxX, boxY, boxW, boxW);
                        if (item.checked) {
                            g.drawLine(boxX + 2, boxY + boxW / 2, boxX + boxW / 2, boxY + boxW - 2);
                            g.drawLine(boxX + boxW - 2, boxY + 2, boxX + boxW / 2, boxY + boxW - 2);
                        }
                    }
                    g.setColor(color);
                } else if ((this.flags & 0x10) != 0) {
                    BitmapFont numFont = BitmapFont.getInstance(i == this.selectedIndex ? 4 : 3);
                    // Numbers count only enabled items, so the count includes enabled items above
                    // the window.
                    String num = "" + (row + itemsAbove + 1);
                    numFont.drawString(g, num, baseX + xDelta,
                            rowY + (rowHeight - numFont.getCellHeight()) / 2 + 1, 0);
                }

                // The arrow marks rows that open a sub-menu or that carry 0x40.
                if (item.submenu != null || (item.flags & 0x40) != 0) {
                    g.fillTriangle(baseX + xDelta * (rowW - 3), rowY + rowHeight / 2,
                            baseX + xDelta * (rowW - 9), rowY + rowHeight / 2 - 4,
                            baseX + xDelta * (rowW - 9), rowY + rowHeight / 2 + 4);
                }

                // Bits 0x30 draw a separator under the row and push later rows down a pixel.
                if ((item.flags & 0x30) != 0) {
                    g.setColor(12632192);    // 0xC0C080
                    g.drawLine(baseX, rowY + rowHeight,
                            rowX + rowW, rowY + rowHeight);
                    rowY += 1;
                }

                rowY += itemH;
                this.rowTops[++row] = rowY;

                if (row >= rows) {
                    break;
                }
            }

            if (this.footer != null) {
                int footerH = BitmapFont.countLines(this.footer, headerFont, contentWidth) * rowHeight;
                int footerY = rowY + (contentY + contentHeight - rowY - footerH) / 2;
                if (footerY < rowY) {
                    footerY = rowY;
                }
                g.setColor(this.outlineColor);
                g.setFont(labelFont);
                BitmapFont.wrapText(this.footer, g, headerFont,
                        xStart + xDelta * contentX, footerY,
                        contentWidth, contentHeight, 0, null, Graphics.TOP | align, false);
            }

            paintScrollBar(g, itemsAbove, scrollMax);
            paintScrollArrows(g, this.selectedIndex, size - 1);
        }

        // Drawn last so the balloon overlays the list; the current multi-tap choice (tapCount) is
        // shown inverted.
        if ((this.flags & 0x20) != 0 && this.pendingKey >= 0) {
            String letterRun = (((this.flags & 0x80) != 0)
                    ? digitLabels : keyLetters)[this.pendingKey];

            int balloonW = headerFont.stringWidth(letterRun) + 8;
            int balloonH = rowHeight + 1;
            int balloonX = xStart + xDelta * (fieldLeft + contentWidth - balloonW - 2);
            int balloonY = fieldTop - 2 - 4;
            g.setColor(14737663);    // 0xE0E0FF
            g.fillRect(balloonX, balloonY, balloonW - 1, balloonH - 1);
            g.setColor(0x000000);
            g.drawRect(balloonX, balloonY, balloonW - 1, balloonH - 1);
            g.setFont(headerFont);
            balloonX += 4;
            balloonY += 2;
            for (int i = 0; i < letterRun.length(); i++) {
                char curChar = letterRun.charAt(i);
                if (i == this.tapCount) {
                    g.setColor(0x000000);
                    g.fillRect(balloonX, balloonY - 2, headerFont.charWidth(curChar) + 1, balloonH - 1);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }
                g.drawChar(curChar, balloonX, balloonY, Graphics.TOP | align);
                balloonX += headerFont.charWidth(curChar);
            }
        }

        // prevSelected records what this paint showed, for the partial repaint of the next one.
        this.blinkTick = false;
        this.prevSelected = this.selectedIndex;
    }

    private void selectPrevious() {
        boolean wrapped = false;
        if (this.selectedIndex < 0) {
            // With no selection, the first step back lands on the last item.
            this.selectedIndex = this.items.size();
        }
        Menu target = this;

        // Backward scan
        while (true) {
            target.selectedIndex--;
            if (this.selectedIndex < 0
                    || itemAt(this.selectedIndex).isActive()) {
                break;
            }
            target = this;
        }

        // Wrap-around scan
        if (this.selectedIndex < 0) {
            target = this;
            target.selectedIndex = this.items.size() - 1;
            while (target.selectedIndex >= 0
                    && !itemAt(this.selectedIndex).isActive()) {
                target = this;
                target.selectedIndex--;
            }
            wrapped = true;
        }

        if (this.selectedIndex < 0) {
            this.selectedIndex = -1;
            retreatScroll();
        } else {
            ensureVisible(wrapped);
        }
        repaint();
    }

    private void navigateBack() {
        if ((this.flags & 0x20) != 0 && this.typedText.length() > 0) {
            moveCaret(-1);
            return;
        }
        goBack();
    }

    /**
     * Counterpart of advanceScroll: from 0 it wraps to the last page.
     */
    private void retreatScroll() {
        this.topIndex--;
        if (this.topIndex < 0) {
            this.topIndex = computeScrollRange();
        }
        this.needsRepaint = this.visibleRows < this.items.size();
    }

    private void goBack() {
        handleSelect(1);
    }

    /**
     * Invoke the action associated with the selected item based on its
     * kind flags.
     */
    private boolean applyItemAction(MenuCommand item) {
        // An item toggles on activation only with 0x8000 set and the low four bits exactly 1
        // (checkbox) or 2 (radio).
        switch (item.flags & 0x800f) {
            case 32769: // checkbox
                item.checked = !item.checked;
                this.needsRepaint = true;
                repaint();
                return true;
            case 32770: { // radio button
                selectItem(item.type, false);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Digit pressed in text/numeric mode.
     */
    private void handleDigit(int digit) {
        if ((this.flags & 0x20) != 0) {
            typeLetter(digit);
            return;
        }
        // The numbered list (0x10) takes digits as positions when text input is off.
        if ((this.flags & 0x10) != 0) {
            selectByNumber(digit);
        }
    }

    private void typeLetter(int key) {
        // Re-arms commitPendingKey for the letter typed now.
        this.multiTapPending = false;
        // Input stops at 17 characters; at that length even cycling the current letter is ignored.
        if (this.typedText.length() > 16) {
            return;
        }
        String letters = (((this.flags & 0x80) != 0)
                ? digitLabels
                : keyLetters)[key];

        // In digit-only mode (0x80) every tap inserts a new character.
        if (this.pendingKey == key && (this.flags & 0x80) == 0) {
            this.tapCount++;
            if (this.tapCount >= letters.length()) {
                this.tapCount = 0;
            }
            // Repeated taps of the same key replace the letter left of the caret, cycling through
            // the key's run and wrapping. With key 2 ("abc2") taps give a, b, c, 2, then a again.
            this.typedText.setCharAt(this.caretPos - 1, letters.charAt(this.tapCount));
        } else {
            this.tapCount = 0;
            this.typedText.insert(this.caretPos, letters.charAt(0));
            this.caretPos++;
        }
        this.pendingKey = key;
        // Each tap stores a new timer. onTimer only clears pendingKey for the timer held here, so
        // one replaced by a later tap has no effect when it fires.
        this.typeTimer = TimerJob.scheduleOnce(this, 1000);
        onTextChanged();
    }

    private void trimItems() {
        if ((this.flags & 0x200000) != 0 && this.visibleRows > 0
                && this.items.size() > this.visibleRows) {
            // Items beyond the visible rows are removed from the Vector, not just hidden.
            this.items.setSize(this.visibleRows);
        }
    }

    /**
     * Tap-handler — convert pen touch coordinates into menu selection.
     */
    protected final void onPointer(int penY) {
        // The last row whose span contains penY supplies the new selection, otherwise -1.
        int newSel = -1;
        for (int i = 0; i < this.visibleRows; i++) {
            if (penY >= this.rowTops[i] && penY <= this.rowTops[i + 1]) {
                newSel = this.rowItemIndexes[i];
            }
        }
        if (this.selectedIndex == newSel) {
            return;
        }
        this.selectedIndex = newSel;
        // Clearing refilters. With an empty query, ensureSelection replaces a -1 selection with
        // the first active item, so a tap outside every row lands there.
        clearText();
        repaint();
    }

    protected final void onTap() {
        if (this.selectedIndex < 0) {
            return;
        }
        handleSelect(0);
    }

    /**
     * Remove all items from the menu.
     */
    public final void removeAll() {
        this.items.removeAllElements();
        this.itemsValid = false;
        this.selectedIndex = -1;
        refresh();
    }

    private void navigateRight() {
        if (Strings.isRightToLeft()) {
            navigateBack();
        } else {
            navigateForward();
        }
    }

    public final void selectById(int itemId) {
        setSelectedIndex(indexOfId(itemId));
    }

    /**
     * Indexes past the end clamp to the last item. A negative index, such as indexOfId's -1, falls
     * back to the first active item.
     */
    public final void setSelectedIndex(int idx) {
        if (idx >= this.items.size()) {
            idx = this.items.size() - 1;
        }
        this.selectedIndex = idx;
        ensureSelection();
        ensureVisible(false);
        refresh();
    }

    public final void selectText(String label) {
        if (label != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (label.equals(itemAt(i).label)) {
                    setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    public final void markText(String secondary) {
        if (secondary != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (secondary.equals(itemAt(i).hint)) {
                    setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    private void selectByNumber(int digit) {
        int number = digit;
        // In numbered mode, two digits in quick succession pick a two-digit position. For example,
        // 1 then 2, while lastKeyTime + 2000 is still ahead of Utils.timeStamp(), aims at the 12th
        // non-dimmed item. A leading 0 never combines.
        if (this.pendingKey > 0 && this.pendingKey < 10
                && this.lastKeyTime + 2000 > Utils.timeStamp()) {
            number = this.pendingKey * 10 + digit;
        }

        int first = -1;
        int exact = -1;
        int rank  = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (itemAt(i).dimmed) {
                continue;
            }
            rank++;
            if (number == rank) {
                exact = i;
                break;
            }
            if (digit == rank) {
                first = i;
            }
        }
        // If the two-digit position does not exist, the single digit is used instead; with 8
        // non-dimmed items, 1 then 2 selects the 2nd.
        if (exact < 0 && first >= 0) {
            exact = first;
            number = digit;
        }
        // pendingKey holds the number just picked, so after a two-digit pick the next digit starts
        // fresh.
        this.pendingKey = number;
        this.lastKeyTime = Utils.timeStamp();
        // Inactive items are counted but never selected.
        if (exact >= 0 && itemAt(exact).isActive()) {
            setSelectedIndex(exact);
        }
    }

    public final void selectValue(int value) {
        for (int i = 0; i < this.items.size(); i++) {
            if (itemAt(i).value == value) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Draw the item with the given id in the highlight font.
     */
    public final void setDefaultCommand(int itemId) {
        this.highlightId = itemId;
        refresh();
    }

    /**
     * Set the icon-strip image ribbon.
     */
    public final void setImages(LazyImage icons) {
        this.icons = icons;
    }

    /**
     * Wire the menu-level command listener.
     */
    public final void setCommandHandler(CommandHandler listener) {
        this.listener = listener;
    }

    /**
     * Configure the menu opened by the middle soft-key.
     */
    public final void setSubmenu(Menu next) {
        this.nextMenu = next;
    }

    /**
     * Flip individual flag bits and invalidate the enabled-item cache.
     */
    public final void setFlag(int flag, boolean enabled) {
        // Flags change how many items show and scroll, so the cached range is dropped.
        if (enabled) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
        this.itemsValid = false;
    }

    /**
     * Set (or replace) the menu title together with {@code subtitleColor}.
     */
    public final void setHeader(String title, int colour) {
        this.subtitle      = title;
        this.subtitleColor = colour;
        refresh();
    }

    /* ------------------------------------------------------------------
     *  Inner helpers
     * ------------------------------------------------------------------ */

    private void showItemHelp() {
        if (this.selectedIndex >= 0) {
            Dialog.showHelp(itemAt(this.selectedIndex).helpId);
        }
    }

    /**
     * Remember the current screen and show this menu without a parent.
     */
    public final void show() {
        // The screen current now is where this menu returns on leaving.
        this.previousDisplayable = ScreenManager.getCurrent();
        attachParent(null);
    }

    private void openNextMenu() {
        // Makes a later restoreDisplay on this menu bring it back instead of its previous screen.
        // Command 11 is only placed on the middle key when nextMenu is set.
        this.returningToParent = true;
        this.nextMenu.show();
    }

    /**
     * Wire this menu as a child of {@code parent}.  Inherits the
     * listener, optionally clears the typed text, fires event 16002 and
     * shows the menu.
     */
    public final void attachParent(Menu parent) {
        this.parentMenu = parent;
        if (this.parentMenu != null) {
            // The child returns wherever the parent would return, takes over the parent's listener
            // and inherits bits 1 and 2.
            this.previousDisplayable = this.parentMenu.previousDisplayable;
            this.listener      = this.parentMenu.listener;
            this.flags |= this.parentMenu.flags & 3;
        }
        // Flag 0x200 starts each opening with an empty query.
        if ((this.flags & 0x200) != 0) {
            clearText();
        }
        // Sent before the menu is shown.
        dispatchEvent(new MenuCommand(16002));
        ScreenManager.show(this);
    }

    /**
     * Open the sub-menu attached to the item with the given id.
     */
    public final void openSubmenu(int itemId) {
        int idx = indexOfId(itemId);
        if (idx < 0) {
            return;
        }
        // The sub-menu copies this value in attachParent, so leaving it returns to the screen that
        // was current here.
        this.previousDisplayable = ScreenManager.getCurrent();
        Menu sub = itemAt(idx).submenu;
        if (sub != null) {
            sub.attachParent(this);
        }
    }

    private void sendHelp() {
        dispatchEvent(new MenuCommand(16004));
    }

    protected final void startBlinkTimer() {
        if (this.blinkTimer == null) {
            // Only one blink timer per menu, however often this is called.
            this.blinkTimer = TimerJob.scheduleRepeating(this, 500, 500);
        }
    }

    /**
     * Timer callback — ends the current multi-tap cycle after inactivity,
     * and drives the cursor blink.
     */
    public final void onTimer(Timer t) {
        // Both timers call back here; each is recognised by identity.
        if (t == this.typeTimer) {
            this.pendingKey = -1;
            this.needsRepaint = true;
            refresh();
        }
        if (t == this.blinkTimer) {
            this.blinkPhase++;
            if (this.blinkPhase > 2) {
                this.blinkPhase = 0;
            }
            this.blinkTick = true;
            refresh();
        }
    }

    public String toString() {
        return this.subtitle;
    }

    /**
     * Soft-key assignment, using the command numbers handled in buttonPressed. Later checks
     * override earlier ones, and flag 0x8 overrides all of them before the mirror swap.
     */
    private void updateSoftKeys() {
        // clearKey is also compared with key codes in handleKey to delete. When it
        // equals -99999, the left soft key takes delete command 5 while text is present.
        if (this.typedText.length() > 0 && Settings.clearKey == -99999) {
            this.leftCmd = 5;
        } else if (this.parentMenu != null || (this.flags & 4) != 0) {
            this.leftCmd = 3;
        } else if ((this.flags & 2) == 0) {
            this.leftCmd = 21;
        } else {
            this.leftCmd = 0;
        }

        this.extraAction = 6;
        this.rightCmd    = 6;

        if ((this.flags & 0x4000) != 0 && this.items.size() == 0) {
            this.extraAction = 4;
            this.rightCmd    = 4;
        }
        if ((this.flags & 0x800) != 0) {
            this.extraAction = 4;
            this.rightCmd    = 4;
        }
        if ((this.flags & 0x8000) != 0) {
            this.extraAction = 15;
            this.rightCmd = 15;
        }
        if ((this.flags & 8) != 0) {
            this.leftCmd = 21;
            this.rightCmd = 15;
            this.extraAction = 0;
        }

        if (this.nextMenu != null) {
            this.middleCmd = 11;
        } else {
            this.middleCmd = 0;
        }
        if ((this.flags & 0x10000) != 0 && Settings.clearKey == -99999) {
            this.middleCmd = 3;
        }

        // Swap the soft keys for mirrored layouts
        if (Strings.isRightToLeft()) {
            int tmp      = this.leftCmd;
            this.leftCmd = this.rightCmd;
            this.rightCmd = tmp;
        }
    }

    /**
     * Scrolls so the selected item is on screen. When it lies below the window, topIndex advances
     * one item at a time until fewer than visibleRows enabled items lie between it and the
     * selection, never past computeScrollRange(). Example: with 5 rows, top 0 and selection 7, all
     * enabled, top becomes 3 and the selection sits on the last row.
     */
    private void ensureVisible(boolean scrollDown) {
        if (this.selectedIndex < 0) {
            return;
        }
        if (this.selectedIndex >= this.topIndex) {
            // Before the first layout the row count is unknown; paintContent repeats this call
            // once it has measured.
            if (this.visibleRows == 0) {
                this.scrollReset = true;
            }
            int count = 0;
            for (int i = this.topIndex; i < this.items.size() && i < this.selectedIndex; i++) {
                if (itemAt(i).isEnabled()) {
                    count++;
                }
            }
            if (count >= this.visibleRows && this.visibleRows > 0) {
                int range = computeScrollRange();
                while (count >= this.visibleRows && this.topIndex < range) {
                    if (itemAt(this.topIndex).isEnabled()) {
                        count--;
                    }
                    this.topIndex++;
                }
                this.needsRepaint = true;
            }
        } else {
            this.topIndex     = this.selectedIndex;
            this.needsRepaint = true;
        }

        // After wrapping, pulls enabled but inactive rows just above the selection into view, so
        // non-selectable rows there stay visible.
        if (scrollDown) {
            while (this.topIndex > 0 && itemAt(this.topIndex - 1).isEnabled()) {
                if (itemAt(this.topIndex - 1).isActive()) {
                    break;
                }
                this.needsRepaint = true;
                this.topIndex--;
            }
        }
    }

    protected final void applyTextFilter() {
        int boundaryMatch    = -1;
        int prefix       = -1;
        int wordMatch    = -1;
        int idx;
        MenuCommand item;

        int count = this.items.size();

        if (this.typedText.length() > 0) {
            String query = this.typedText.toString().toLowerCase();

            idx = 0;
            for (int i = 0; i < count; i++) {
                item = itemAt(i);
                item.matchIndex = indexOfMatch(item, query);
                if (item.matchIndex >= 0) {
                    idx++;
                }
            }

            // A one-character query that matches nothing treats every item whose text from matchStart
            // onward sorts at or after the query as a prefix match. The first such non-dimmed item
            // is then selected; in a list ordered by label this is the first entry at or after
            // that letter.
            if (idx == 0 && query.length() == 1) {
                for (int i = 0; i < count; i++) {
                    item = itemAt(i);
                    String word = item.label.substring(item.matchStart).toLowerCase();
                    if (word.compareTo(query) >= 0) {
                        item.matchIndex = item.matchStart;
                    }
                }
            }

            // Ranking: the first non-dimmed match at matchStart wins outright. Otherwise the first
            // match after a space wins, then the first match after any other boundary character.
            // Dimmed items are never selected here.
            for (int i = 0; i < count; i++) {
                item = itemAt(i);
                if (item.dimmed) {
                    continue;
                }
                idx = item.matchIndex;
                if (idx == item.matchStart) {
                    prefix = i;
                    break;
                }
                if (idx > item.matchStart) {
                    if (item.label.charAt(idx - 1) == ' ') {
                        if (wordMatch < 0) {
                            wordMatch = i;
                        }
                    } else if (boundaryMatch < 0) {
                        boundaryMatch = i;
                    }
                }
            }

            if (prefix < 0) {
                prefix = wordMatch;
            }
            if (prefix < 0) {
                prefix = boundaryMatch;
            }
            // May become -1 when nothing matches. The choice is not limited to active items, so
            // getSelectedItem can still return null afterwards.
            this.selectedIndex = prefix;

            for (int i = 0; i < count; i++) {
                item = itemAt(i);
                // Items without a match are locked, except checked ones, which stay unlocked while
                // filtering.
                item.locked = item.matchIndex < 0 && !item.checked;
            }
        } else {
            for (int i = 0; i < count; i++) {
                itemAt(i).locked = false;
            }
            ensureSelection();
        }

        this.itemsValid = false;
        ensureVisible(false);
        this.needsRepaint = true;
        refresh();
    }
}
