/*
 * Shows a dialog canvas with wrapped text, an optional icon, a progress bar and masked digit
 * entry, with soft keys chosen by the low bits of flags. The static open method replaces the
 * single current dialog and the static listener. show records the non-dialog screen underneath in
 * previous so close can return to it. Key presses become result codes through closeWithResult,
 * which notifies the listener and then closes unless flag 0x100 is set. A 500 ms repeating timer
 * bounces an indeterminate progress block, and setProgress switches to a segmented bar instead.
 */
package app.device.UI;

import app.device.BacklightController;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Strings;
import app.device.TimerJob;
import app.device.TimerListener;
import app.device.Utils;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog extends ScreenCanvas implements TimerListener {

    protected String text;

    /**
     * Laid-out text, rebuilt in paintContent only when the content width differs from layoutWidth.
     */
    protected BitmapFont layout;

    protected int layoutWidth;

    protected int flags;

    /**
     * Only this dialog's close and closeWithResult have any effect; the others return at once.
     */
    private static Dialog current;

    private static DialogListener listener;

    /**
     * The screen shown before the first of a chain of dialogs, where close returns.
     */
    private static Displayable previous;

    /**
     * While non-null, digit keys build input and a match with this string closes the dialog with
     * result 20.
     */
    protected String expected;

    protected String input;

    protected int progressMax;

    protected int progressValue;

    /**
     * Sweep position from 0 to 100, moved by progressStep (+2 or -2) on each timer tick.
     */
    protected int progress;

    protected int progressStep = 2;

    protected Timer timer;

    private static Image icon;

    /**
     * In flags, the low nibble picks the soft keys and 0xF0 picks the icon and kind. 0x100 keeps
     * the dialog open after a result, and 0x1000 runs the sweeping progress bar. 0x200 or 0x400
     * select the large or small font sets, and 0x800 or 0x2000 show the subtitle (0x2000 also colours it
     * red).
     */
    public Dialog(String text, String subtitle, int flags) {
        // The subtitle is kept only when 0x800 or 0x2000 is set.
        this.subtitle = (flags & 0x2800) != 0 ? subtitle : null;
        this.text = text;
        this.flags = flags;

        if ((flags & 0x2000) != 0) {
            this.subtitleColor = 0xFF0000;
        }

        // The low nibble maps to soft-key commands. For example, 1 gives left 23 and right 22,
        // while 4 and 12 also set a middle command. Values 14 and 15 fall to the default, which
        // matches 0.
        switch (flags & 0x0F) {
            case 0:
                this.leftCmd = 0;
                this.rightCmd = 20;
                break;
            case 1:
                this.leftCmd = 23;
                this.rightCmd = 22;
                break;
            case 2:
                this.leftCmd = 21;
                this.rightCmd = 0;
                break;
            case 3:
                this.leftCmd = 0;
                this.rightCmd = 0;
                break;
            case 4:
                this.leftCmd = 23;
                this.middleCmd = 13;
                this.rightCmd = 22;
                break;
            case 5:
                this.leftCmd = 0;
                this.rightCmd = 4;
                break;
            case 6:
                this.leftCmd = 3;
                this.rightCmd = 4;
                break;
            case 7:
                this.leftCmd = 0;
                this.rightCmd = 3;
                break;
            case 8:
                this.leftCmd = 3;
                this.rightCmd = 22;
                break;
            case 9:
                this.leftCmd = 20;
                this.rightCmd = 16;
                break;
            case 10:
                this.leftCmd = 21;
                this.rightCmd = 4;
                break;
            case 11:
                this.leftCmd = 3;
                this.rightCmd = 19;
                break;
            case 12:
                this.leftCmd = 23;
                this.middleCmd = 21;
                this.rightCmd = 22;
                break;
            case 13:
                this.leftCmd = 21;
                this.rightCmd = 8;
                break;
            default:
                this.leftCmd = 0;
                this.rightCmd = 20;
                break;
        }

        // When no extra action has been set, it defaults to the right soft key's command.
        if (this.extraAction == 0) {
            this.extraAction = this.rightCmd;
        }

        if ((this.flags & 0x1000) != 0) {
            setTimerRunning(true);
        }
        setCommandListener(null);
    }

    /**
     * Leaves every field at its default, so flags is 0 and no timer runs.
     */
    public Dialog() {
    }

    /**
     * Starting twice keeps the single existing timer; the first tick arrives after 500 ms.
     */
    public final void setTimerRunning(boolean running) {
        if (running) {
            if (timer != null) {
                return;
            }
            timer = TimerJob.scheduleRepeating(this, 500, 500);
        } else {
            if (timer == null) {
                return;
            }
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The soft-key command number itself becomes the result code.
     */
    protected final void buttonPressed(int cmd) {
        closeWithResult(cmd);
    }

    /**
     * Screens switch only when this dialog is on display. A dialog covered by another screen just
     * clears current, and the display is left alone. A Menu underneath is brought back through
     * restoreDisplay instead of ScreenManager.show.
     */
    public final void close() {
        if (current != this) {
            return;
        }
        if (ScreenManager.getCurrent() == this) {
            if (previous instanceof Menu) {
                ((Menu) previous).restoreDisplay();
            } else {
                ScreenManager.show(previous);
            }
        }
        current = null;
    }

    public static boolean drawIcon(Graphics g, int flags, int x, int y, int anchor) {
        // The icon strip loads lazily once. If loading fails, each later call tries again and
        // returns false.
        if (icon == null) {
            icon = Utils.loadResource("icons.png");
        }
        if (icon == null) {
            return false;
        }
        int frame;
        // Picks a 24×24 frame from a horizontal strip; for example 0x30 gives frame 1, read from
        // source x = 24. Kinds 0x70 and 0 draw no icon.
        switch (flags & 0xF0) {
            case 0x10:
                frame = 0;
                break;
            case 0x20:
                frame = 3;
                break;
            case 0x30:
                frame = 1;
                break;
            case 0x40:
            case 0x80:
                frame = 2;
                break;
            case 0x50:
            case 0x60:
                frame = 4;
                break;
            default:
                return false;
        }
        Utils.drawClipped(
                g,
                icon,
                x, y,
                24, 24,
                frame * 24, 0,
                anchor);
        return true;
    }

    protected void closeWithResult(int resultCode) {
        if (current != this) {
            return;
        }
        // Input is disabled and the timer stopped before the listener runs. If the listener opens
        // a new dialog, current no longer equals this and the close below does nothing, leaving
        // the new dialog shown.
        setDisabled(true);
        setTimerRunning(false);
        if (listener != null) {
            listener.onResult(this, resultCode);
        }
        if ((flags & 0x100) == 0) {
            close();
        }
    }

    protected final void onHide() {
        // Only kind 0x60 adjusts the backlight, matching onShow.
        if ((flags & 0xF0) == 0x60) {
            BacklightController.applyLevel(4, 0);
        }
    }

    protected final void handleKey(int keyCode, boolean repeat) {
        // While a code is expected the digit keys type it, also where the phone gives them game
        // actions (2 up, 4 left, 8 down).
        boolean digit = expected != null && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
        // A digit key maps to 0 here so it cannot act as UP or DOWN while a code is being typed.
        switch (digit ? 0 : getGameAction(keyCode)) {
            case Canvas.UP:
                scroll(-1);
                return;
            case Canvas.DOWN:
                scroll(1);
                return;
            default:
                break;
        }

        // With soft-key mode 3 there are no soft keys, so any key that did not scroll closes with
        // result 0, even a repeat.
        if ((flags & 0x0F) == 3) {
            closeWithResult(0);
            return;
        }

        // Held keys stop here, so each digit is typed only once per press.
        if (repeat) {
            return;
        }

        if (expected != null) {
            // LEFT deletes the last typed digit. Input is capped at 8 digits, and (char) keyCode
            // works because MIDP's KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9'.
            if (!digit && getGameAction(keyCode) == Canvas.LEFT && input.length() > 0) {
                input = input.substring(0, input.length() - 1);
                refresh();
                return;
            }
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && input.length() < 8) {
                input += (char) keyCode;
                refresh();
                if (input.equals(expected)) {
                    closeWithResult(20);
                }
            }
        }
    }

    protected void paintContent(Graphics g) {
        Font bodyF;
        Font boldF;

        paintScreen(g);

        // Adds 3 pixels to the content area that paintScreen set up before the text is laid out.
        contentWidth += 3;
        contentHeight += 3;

        // Body text uses the bold face when bannerEnabled is on, unless the kind is 0x70 or flag
        // 0x4000 is set.
        boolean boldBody = RecordStorage.bannerEnabled
                && (flags & 0xF0) != 0x70
                && (flags & 0x4000) == 0;

        if ((flags & 0x200) != 0) {
            bodyF = BitmapFont.getLargePlainFont();
            boldF = BitmapFont.getLargeBoldFont();
            if (boldBody) {
                bodyF = BitmapFont.getLargeBoldFont();
            }
        } else if ((flags & 0x400) != 0) {
            bodyF = BitmapFont.getSmallPlainFont();
            boldF = BitmapFont.getSmallBoldFont();
            if (boldBody) {
                bodyF = BitmapFont.getSmallBoldFont();
            }
        } else {
            bodyF = BitmapFont.getMediumPlainFont();
            boldF = BitmapFont.getMediumBoldFont();
            if (boldBody) {
                bodyF = BitmapFont.getMediumBoldFont();
            }
        }

        int baseHeight = bodyF.getHeight();

        // The icon is anchored at the top right of the content area. The remaining area is then
        // narrowed or pushed down by 28 pixels, the icon size plus a 4-pixel gap.
        if (drawIcon(g, flags, contentWidth, contentY, Graphics.TOP | Graphics.RIGHT)) {
            // Text beside the icon when it is too tall to fit below it, otherwise below the icon
            if ((BitmapFont.countLines(text, bodyF, contentWidth) * baseHeight >= contentHeight - 28)
                    && (flags & 0x200) == 0
                    && (getWidth() + 10 >= getHeight())) {
                contentWidth -= 28;
            } else {
                contentY += 28;
                contentHeight -= 28;
            }
        }

        // The icon decision can change the width, so the layout is rebuilt only when that width
        // differs from the last one.
        if (layout == null || this.layoutWidth != contentWidth) {
            // A layout 4 pixels narrower is tried first. When it reports no overflow, the full
            // width is used, so the narrower width stays only when text overflows and a scroll bar
            // will be drawn.
            layout = new BitmapFont(bodyF, boldF, contentX, contentY, contentWidth - 4, contentHeight, text, (subtitle == null));
            if (!layout.hasOverflow()) {
                layout = new BitmapFont(bodyF, boldF, contentX, contentY, contentWidth, contentHeight, text, (subtitle == null));
            }
            this.layoutWidth = contentWidth;
        }

        g.setColor(outlineColor);
        layout.paint(g);

        // The scroll position passed to the bar is clamped to the overflow count.
        if (layout.overflow > 0) {
            paintScrollBar(g,
                    layout.topLine < layout.overflow ? layout.topLine : layout.overflow,
                    layout.overflow);
        }

        if ((flags & 0xF0) == 0x60 || (flags & 0x1000) != 0) {
            // The bar is 20 equal segments; a content width of 200 gives segments of 9 and a bar
            // of 180. Subtracting barX - 4 makes the bottom margin match the side margin.
            int segWidth = (contentWidth - 4) / 20;
            int barWidth = segWidth * 20;
            int barX = (getWidth() - barWidth) / 2;
            int barY = contentY + contentHeight - 12 - (barX - 4);
            g.setColor(0xC0C0C0);
            g.fillRect(barX, barY, barWidth, 12);
            g.setColor(0x0000FF);

            // Without a timer the bar is determinate: for example, 3 of 8 fills 20·3/8 = 7
            // segments, and progressMax 0 leaves it empty.
            if (timer == null) {
                int filled = progressMax > 0 ? 20 * progressValue / progressMax : 0;
                for (int i = 0; i < filled; i++) {
                    g.fillRect(barX + 1 + i * segWidth, barY + 1, segWidth - 2, 10);
                }
            } else {
                int blockWidth = barWidth / 4;
                // The block is a quarter of the bar wide and travels from the left edge at
                // progress 0 to the right edge at 100.
                int drawX = barX + 1 + progress * (barWidth - blockWidth) / 100;
                g.fillRect(drawX, barY + 1, blockWidth - 2, 10);
            }
        }

        // Kind 0x80 draws a half-screen-wide input box one line below the text, showing one star
        // per typed digit.
        if ((flags & 0xF0) == 0x80) {
            int fieldX = getWidth() / 2;
            int fieldY = contentY + layout.lineCount * baseHeight + baseHeight;
            int fieldW = getWidth() / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(fieldX - fieldW / 2, fieldY, fieldW, baseHeight);
            g.setColor(0xC0C0C0);
            g.drawRect(fieldX - fieldW / 2, fieldY, fieldW, baseHeight);

            if (input != null) {
                g.setColor(0x0000FF);
                String stars = "";
                for (int i = 0; i < input.length(); i++) {
                    stars += "*";
                }

                g.drawString(stars, fieldX, fieldY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected final void onTap() {
    }

    private void scroll(int direction) {
        // Repaints only when moveCursor reports that the view actually moved.
        if (layout.moveCursor(direction)) {
            needsRepaint = true;
            refresh();
        }
    }

    /**
     * Must be called before digits are typed, because handleKey reads input.length() whenever
     * expected is set.
     */
    public final void setExpected(String expected) {
        this.expected = expected;
        this.input = "";
        refresh();
    }

    /**
     * Setting a value stops the sweep timer, which switches painting to the determinate segments.
     */
    public final void setProgress(int current, int total) {
        this.progressValue = current;
        this.progressMax = total;
        setTimerRunning(false);
        refresh();
    }

    /**
     * The block bounces between 0 and 100 in steps of 2 every 500 ms, so each one-way sweep takes
     * 50 ticks, or 25 seconds.
     */
    public final void onTimer(Timer t) {
        progress += progressStep;
        if (progress >= 100) {
            progressStep = -2;
            progress = 100;
        }
        if (progress <= 0) {
            progressStep = 2;
            progress = 0;
        }
        refresh();
    }

    protected final void onShow() {
        if ((flags & 0xF0) == 0x60) {
            BacklightController.applyLevel(3, 0);
        }
    }

    public static Dialog showDialog(String message, DialogListener callback) {
        // Flags 16 (0x10) mean soft-key mode 0 and icon frame 0.
        return open(message, Strings.getLabel(202), 16, callback);
    }

    public static Dialog showInfo(String message) {
        return open(message, Strings.getLabel(202), 16, null);
    }

    public static Dialog showError(String message) {
        // 1139 is 0x473: soft-key mode 3 so any key closes with 0, kind 0x70 so no icon and no
        // bold body, and 0x400 for the small fonts.
        return open(message, Strings.getLabel(14), 1139, null);
    }

    public static Dialog showHelp(int helpId) {
        // Returns null without showing anything when no help text exists for the id.
        String text = Strings.getHelpText(helpId);
        if (text == null) {
            return null;
        }
        return showError(text);
    }

    public final void show() {
        // previous changes only when a non-dialog is showing, so a chain of dialogs still returns
        // to the screen under the first.
        if (!(ScreenManager.getCurrent() instanceof Dialog)) {
            previous = ScreenManager.getCurrent();
        }
        ScreenManager.show(this);
    }

    /**
     * Replaces the current dialog and listener. An earlier dialog's listener stops receiving
     * results, its close() does nothing and its sweep timer stops.
     */
    public static synchronized Dialog open(String text, String subtitle, int flags, DialogListener callback) {
        // Stopping the old dialog's timer keeps it from ticking after it has been replaced.
        if (current != null) {
            current.setTimerRunning(false);
        }
        listener = callback;
        current = new Dialog(text, subtitle, flags);
        current.show();
        return current;
    }

    public static Dialog showMessage(String message) {
        // Flags 0 mean right soft key 20, no icon, medium fonts and no subtitle.
        return open(message, null, 0, null);
    }
}
