/*
 * Serves as the base Canvas for the app's screens. It draws the framed content panel, title bars,
 * soft-key labels, scroll indicators and an overlay list of messages or hints. Key and pointer
 * events become soft-key command ids passed to buttonPressed, or else go to handleKey; subclasses
 * fill in paintContent, onCommand, onShow, onHide, onPointer and beforeCommit. Each key callback
 * first asks BacklightController.queryState, and a nonzero answer swallows the key. The static
 * release field ties a press to the canvas that received it. paintScreen runs updateBarHeights
 * before computeContentArea, which depends on it.
 */
package app.device.UI;

import app.device.BacklightController;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends javax.microedition.lcdui.Canvas implements CommandHandler 
{
	/**
	 * When set, soft-key labels are drawn grey and updateColors switches to the panel palette.
	 */
	protected boolean disabled;
	/**
	 * Hints belong to one screen, while messages are shared by every screen.
	 */
	private Vector hints;
    public Menu menu;

    /**
     * Static and private; nothing in this class empties it, so once it has an entry every canvas
     * paints it.
     */
    private static Vector messages;
    protected int bottomBarHeight;
    protected int subtitleHeight;
    /**
     * Never reassigned here, so whenever messages exist paint skips paintContent and paintMessages
     * erases the screen.
     */
    private boolean clearBackground = true;
    /**
     * Command id of the soft key under the pointer, or 0 for none.
     */
    protected int pressedButton;
    
    protected int fillColor, outlineColor, backgroundColor;
    
    protected String subtitle;
    public boolean needsRepaint = true, shown = false;
    protected int contentX, contentY, contentWidth, contentHeight, scrollBarX;
    /**
     * Command ids of the soft keys, where 0 means no key; labels come from MenuCommand.labelForId.
     */
    protected int leftCmd, middleCmd, rightCmd;
    protected int subtitleColor = 0;
    
    // static settings
    static public boolean exitOnHold;
    
    static public boolean debugMode;
    
    public static int panelColor = 0xf0f0f0;
    public static int dimColor = 0x808080;
    public static int lightBgColor = 0xf8f8ff;
    
    private boolean longPressFired;
    /**
     * Fallback command sent for the middle soft key when middleCmd is 0.
     */
    protected int extraAction;

	public ScreenCanvas()
    {
        // Removes any command listener, so input arrives only through the raw key and pointer
        // callbacks below.
        setCommandListener(null);
    }

    public final void addMessage(String s)
    {
        if(messages == null)
            messages = new Vector();
        
        messages.addElement(s);
        refresh();
    }
    
    public final void addHint(String s)
    {
        if(hints == null)
            hints = new Vector();
        
        hints.addElement(s);
        refresh();
    }
    
    protected final boolean handleBackKey(int c) {
    	// Key codes of 0 or below are also checked through their game action, and LEFT or RIGHT
    	// counts as back.
    	if (c == Settings.leftSoftKey || c == Settings.rightSoftKey
    		|| (c <= 0 && (getGameAction(c) == LEFT || getGameAction(c) == RIGHT)))
    	{
    		ScreenManager.restoreLast();
    		return true;
    	}
    	return false;
    }
    
    /**
     * Receives the command id of the activated soft key.
     */
    protected void buttonPressed(int c) { } // button pressed

    public final void updateBarHeights()
    {
        Font font = BitmapFont.getMediumBoldFont();
        // Only a left or right command reserves bar height; a middle command alone does not.
        bottomBarHeight = (this.leftCmd != 0 || this.rightCmd != 0) ? font.getHeight() : 0;
        subtitleHeight = (this.subtitle != null) ? font.getHeight() : 0;
    }

    /**
     * Call updateBarHeights first. Example for 240x320, bar 16, subtitle 16, no wideScreen flag:
     * content 224x272, grown to 227x275, origin (6,22), scrollBarX 237.
     */
    public final void computeContentArea()
    {
        // computes content dimensions informed by bottom bar height and subtitle height.
        int w = getWidth();
        int h = getHeight();
        contentHeight = h - 16;
        contentWidth = w - 16;
        // With the wideScreen flag the soft keys sit at the side, so the width is halved and the
        // height keeps the bar space.
        if (Settings.wideScreen)
        	contentWidth = w / 2;
        else
        	contentHeight -= bottomBarHeight + subtitleHeight;
        
        contentX = 8;
        contentY = 8 + subtitleHeight;
        
        // outer rectangle for border display
        contentWidth += 3;
        contentHeight += 3;
        contentX -= 2;
        contentY -= 2;

        scrollBarX = contentX + contentWidth + 4;
    }

    public final void invokeCommand(int cmd) {
    	onCommand(new MenuCommand(cmd));
    }
    
    public void onCommand(MenuCommand c) {
	}

	protected final void paintMessages(Graphics g)
    {
        if (messages == null && hints == null)
            return; // nothing to show.

        int w = getWidth();
        int h = getHeight();
        
        // Messages take priority; hints are shown only when there are no messages.
        final Vector q = (messages != null) ? messages : hints;
        
        // only erase the screen if alert message is not being shown.
        if (clearBackground || messages == null)
        {	
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, h);
        }

        // count starting at message end; show only last items.
        int y = 0;
        // Only the last 10 entries are drawn, so with 13 entries drawing starts at index 3.
        int first = (q.size() > 10) ? q.size() - 10 : 0;
        final Font f = BitmapFont.getSmallPlainFont();
        int height = f.getHeight();
        g.setFont(f);
        g.setColor(0x404040);
        
        for (int i = first; i < q.size(); ++i)
        {
        	int n = BitmapFont.wrapText((String) q.elementAt(i), g, f, 0, y, w, 0, 0, null, Graphics.TOP | Graphics.LEFT, false);
        	// Each entry is placed below the previous one by the number wrapText returns times the
        	// line height.
        	y += n * height;
        }
    }

    public final void paintScrollArrows(Graphics g, int scrollOffset, int maxLength)
    {
        // draw up and down arrows to indicate availability of scrolling up and/or down
    	int h = getHeight();
    	int w = getWidth();
        // Arrows share the bottom centre with the middle label, so they are drawn only when there
        // is no middle command.
        if (middleCmd == 0) {
            // With a 16-pixel bar: arrows are 6 high and 5 wide on each side, the up tip is at
            // h-15 and the down tip at h-1.
            int arrowHeight = bottomBarHeight / 2 - 2;
            int arrowHalfWidth = bottomBarHeight / 3;
            int y = h - bottomBarHeight + 1;

            int upColor = 0xc0c0c0; /* up arrow */
            int downColor = 0xc0c0c0; /* down arrow */
            // Both arrows stay grey when maxLength is 0 or less; each turns black only when
            // scrolling that way is possible.
            if (maxLength > 0) {
				if (scrollOffset > 0)
					upColor = 0;
				if (scrollOffset < maxLength)
					downColor = 0;
            }

            int cx = w / 2;
            g.setColor(upColor);
            g.fillTriangle(cx, y, cx + arrowHalfWidth, y + arrowHeight, cx - arrowHalfWidth, y + arrowHeight);
            y += bottomBarHeight - 2;
            g.setColor(downColor);
            g.fillTriangle(cx, y, cx + arrowHalfWidth, y - arrowHeight, cx - arrowHalfWidth, y - arrowHeight);
        }
    }
	
    public final void paintScrollBar(Graphics g, int scrollOffset, int maxLength)
    {
        if (maxLength <= 0)
        	return; // nothing to scroll, no scroll bar.

        int length = contentHeight + 4;
    	if (subtitle != null)
    		length += 4;
    	
        // maxLength+1 scroll positions share the track. Length 283 with maxLength 4 gives a thumb
        // of 56, and offset 2 places it at 113.
        int h = length / (maxLength + 1);
        int y = ((scrollOffset) * (length)) / (maxLength + 1);
        
        int x = scrollBarX - 4;
        // Border rectangle
        g.setColor(outlineColor);
        g.drawRoundRect(x, contentY - 4, 4, length, 8, 8);
        // Inner rectangle
        g.setColor(dimColor);
        g.fillRoundRect(x, contentY - 4 + y, 5, h + 1, 8, 8);
        // Border rectangle
        g.setColor(outlineColor);
        g.drawRoundRect(x, contentY - 4 + y, 4, h, 8, 8);
    }
    
    public final void drawTitleBar(Graphics g, String title, String detail, int bgColor, int fgColor, int fontType, boolean wrap, boolean bottomText) {
    	Font f;
    	// Font 1 is mediumBold and 2 is largeBold; 0 and any other value use smallBold.
    	switch (fontType) {
		    case 1: f = BitmapFont.getMediumBoldFont(); break;
		    case 2: f = BitmapFont.getLargeBoldFont(); break;
		    default:
		    case 0: f = BitmapFont.getSmallBoldFont(); break;
	    }
        // One pixel of padding. Wrap mode doubles the height for two lines.
        int h = f.getHeight() + 1;
        int w = getWidth();
        
        if (wrap)
        	h += h;
        
        int y = 0;
		if (bottomText)
			y = getHeight() - h;

        g.setColor(bgColor);
        g.fillRect(0, y, w, h);
        
        // Settings.cornerWidth is used as the left and right inset of the bar text.
        int x0 = Settings.cornerWidth;
        int x = x0;
        int x1 = w - Settings.cornerWidth;
        int detailX = x0;
        int maxWidth = x1 - 2;

        g.setColor(fgColor);
        g.setFont(f);
        
        if (wrap) {
			// In wrap mode the detail argument is ignored; the lines come from splitting title at its
			// first newline.
			int i = title.indexOf('\n');
			if (i >= 0) {
				detail = title.substring(i + 1);
				title = title.substring(0, i);
			} else
				detail = "";

			int titleWidth = f.stringWidth(title);
			int detailWidth = f.stringWidth(detail);
			// When either line is too wide, both are refilled from the joined text. The second
			// line takes the characters after the first title.length() characters.
			boolean cantFit = titleWidth > maxWidth || detailWidth > maxWidth;
			if (cantFit) {
				String merged = title + " " + detail;
				title = BitmapFont.truncate(merged, f, maxWidth, true);
				detail = BitmapFont.truncate(merged.substring(title.length()), f, maxWidth, false);
				titleWidth = f.stringWidth(title);
				detailWidth = f.stringWidth(detail);
			}
			if (titleWidth + x < x1) {
				// Centres the line between x and x1. x=2, x1=238 and titleWidth=100 give 70.
				x = (x + x1 - titleWidth) / 2;
			}
			if (detailWidth + detailX < x1) {
				detailX = (detailX + x1 - detailWidth) / 2;
			}
			// Both lines start at the smaller x, so they share a left edge.
			x = x < detailX ? x : detailX;
			g.drawString(title, x, y + 1, Graphics.TOP | Graphics.LEFT);
			// The second line starts at half of the doubled height.
			g.drawString(detail, x, y + 1 + h / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			String text = BitmapFont.truncate(title, f, maxWidth, false);
			// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT; detail is drawn right-aligned and is not
			// truncated.
			if (detail != null) {
				g.drawString(text, x0, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(detail, x1 - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
			} else {
				int width = f.stringWidth(text);
				// Text is centred only when it fits; otherwise it starts at the corner inset.
				if (width + x < x1) {
					x = (x1 + x - width) / 2;
				}
				g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
    }
	
    public final void drawTitleBar(Graphics g, String title, int bgColor, int fgColor) {
    	drawTitleBar(g, title, null, bgColor, fgColor, 0, false, false);
    };

    public final void drawTitleBar(Graphics g, String title, String detail, int fontType, boolean wrap) {
    	drawTitleBar(g, title, detail, 0xa0, 0xffffff, fontType, wrap, false);
    };
    
    public final void drawTitleBar(Graphics g, String title, int fontType) {
    	drawTitleBar(g, title, null, 0xa0, 0xffffff, fontType, false, false);
    };
    
    public final void drawTitleBar(Graphics g, String title) {
    	drawTitleBar(g, title, 0);
    };

    /** Bottom bar can be in bottom line, as usual, or overlayed at right.
     */
    public final void paintSoftKeys(Graphics g)
    {
    	if (Settings.wideScreen)
    		paintSideSoftKeys(g);
    	else
    		paintBottomSoftKeys(g);
    }
    
    public final void paintBottomSoftKeys(Graphics g)
    {
    	Font bold = BitmapFont.getMediumBoldFont();
        int w = getWidth();
        int h = getHeight();
        g.setFont(bold);
        
		if (subtitle != null)
		{
			g.setColor(subtitleColor);
			String output = BitmapFont.truncate(subtitle, bold, w - 4 - Settings.cornerWidth, false);
			// Right-aligned when there is a corner inset, and left-aligned at 4 otherwise.
			if (Settings.cornerWidth > 0)
				g.drawString(output, w - 4, 1, Graphics.TOP | Graphics.RIGHT);
			else
				g.drawString(output, 4, 1, Graphics.TOP | Graphics.LEFT);
		}
        if (leftCmd != 0) {
            // Grey when disabled, blue (0xff) while pressed by pointer, black otherwise.
            g.setColor(disabled ? 0xc0c0c0 : (pressedButton == leftCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(leftCmd), 4, h - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightCmd != 0) {
            g.setColor(disabled ? 0xc0c0c0 : (pressedButton == rightCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(rightCmd), w - 4, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (middleCmd != 0) {
            g.setFont(BitmapFont.getMediumPlainFont());
            g.setColor(disabled ? 0xC0C0C0 : (pressedButton == middleCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(middleCmd), w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    public final void paintSideSoftKeys(Graphics g)
    {
    	Font bold = BitmapFont.getMediumBoldFont();
        int w = getWidth();
        int h = getHeight();
        g.setFont(bold);
        
		if (subtitle != null)
		{
			g.setColor(subtitleColor);
			String output = BitmapFont.truncate(subtitle, bold, w - 4 - Settings.cornerWidth, false);
			if (Settings.cornerWidth > 0)
				g.drawString(output, w - 4, 1, Graphics.TOP | Graphics.RIGHT);
			else
				g.drawString(output, 4, 1, Graphics.TOP | Graphics.LEFT);
		}
		// Splits the height into quarters: left in the first, middle in the second, right in the
		// third, each centred. With h=320 and a 16-pixel font, they sit at y 32, 112 and 192.
		int q = h / 4;
		int y = (q - bold.getHeight()) / 2;
        if (leftCmd != 0) {
            g.setColor(disabled ? 0xc0c0c0 : (pressedButton == leftCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(leftCmd), w - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (rightCmd != 0) {
            g.setColor(disabled ? 0xc0c0c0 : (pressedButton == rightCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(rightCmd), w - 4, y + 2 * q, Graphics.TOP | Graphics.RIGHT);
        }
        if (middleCmd != 0) {
            g.setFont(BitmapFont.getMediumPlainFont());
            g.setColor(disabled ? 0xC0C0C0 : (pressedButton == middleCmd) ? 0xff : 0x0);
            g.drawString(MenuCommand.labelForId(middleCmd), w - 4, y + q, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void paintScreen(Graphics g) {
        updateBarHeights();
        computeContentArea();
        // The panel extends 4 pixels beyond the content area. needsRepaint decides whether the
        // whole screen is erased first.
        paintPanel(g, needsRepaint, contentX - 4, contentY - 4, contentWidth + 8, contentHeight + 8, -1);
        paintSoftKeys(g);
    }
    
    public final void paintPanel(Graphics g, boolean clear, int x, int y, int w, int h, int fillColor) {
        if (clear) {
            // A negative colour means the current theme fill.
            if (fillColor < 0)
            	fillColor = this.fillColor;
	        g.setColor(backgroundColor);
	        g.fillRect(0, 0, getWidth(), getHeight());
	        g.setColor(fillColor);
	        g.fillRoundRect(x, y, w, h, 8, 8);
        }
        // Border rectangle
        g.setColor(outlineColor);
        g.drawRoundRect(x, y, w, h, 8, 8);
    }

    public final void paintFrame(Graphics g, boolean clear, int highlightColor) {
    	// Inset 2 on the left and top with width w-5: at 240 wide the frame spans x 2 to 237.
    	paintPanel(g, clear, 2, 2, getWidth() - 8 + 4 - 1, getHeight() - 8 + 4 - 1, highlightColor);
    }
    
    protected final int buttonAt(int x, int y) {
		int buttonWidth = 0;
		// Only the bottom bar strip counts. With a middle command, at width 240 middle is
		// 80<x<160, left x<80, right x>160; x of exactly 80 or 160 hits nothing.
		if (y > getHeight() - bottomBarHeight) {
			if (middleCmd != 0) {
				buttonWidth = getWidth() / 3;
				if (x > buttonWidth && x < 2*buttonWidth)
					return middleCmd;
			}
			else
				buttonWidth = getWidth() / 2; 
			if (x < buttonWidth)
				return leftCmd;
			if (x > getWidth() - buttonWidth)
				return rightCmd;
		}
		return 0;
	}
    
    /**
     * Uses the same font choice as drawTitleBar plus one pixel, which matches its bar height.
     */
    public static int getFontLineHeight(int fontType) {
	    switch (fontType) {
		    case 1: return 1 + BitmapFont.getMediumBoldFont().getHeight();
		    case 2: return 1 + BitmapFont.getLargeBoldFont().getHeight();
		    default:
		    case 0: return 1 + BitmapFont.getSmallBoldFont().getHeight();
	    }
    }
    
    protected void onHide() {
	}
    
    protected void hideNotify() {
		try {
            shown = false;
            // Forces a full redraw when the screen is next painted.
            needsRepaint = true;
            onHide();
		} catch (Throwable t) {} // fail safe
	}
    
    protected void onKeyIntercepted() {
    }
    
    protected void handleKey(int c, boolean repeat) {
		// Repeats do nothing here. Without a menu, any key returns to the previous screen; with a
		// menu, only the left soft key opens it.
		if (!repeat) {
			if (menu != null) {
				handleMenuKey(c);
			} else {
				ScreenManager.restoreLast();
			}
		}
	}

	protected void keyPressed(int c) {
		if (debugMode) {
			// In debug mode a key only shows its code as a message.
			addMessage("" + c);
			return;
		}
		try {
			lastKeyCode = c;
			keyDownTime = Utils.timeStamp();
			longPressFired = false;
			// Remembers which canvas took the press; keyReleased and keyRepeated act only for this
			// canvas and the same key.
			release = this;
			int wake = BacklightController.queryState(0);
			// A nonzero answer swallows the press, and a positive one also calls onKeyIntercepted.
			if (wake != 0) {
				// The release of a consumed key is consumed too.
				release = null;
				if (wake > 0)
					onKeyIntercepted();
				return;
			}
			if (c == Settings.middleSoftKey) { // handled on release
				return; 
			}

			// The back key is never dispatched; with exitOnHold it calls updateOverview.
			if (c == Settings.backKey) {
				if (exitOnHold) {
					ScreenManager.updateOverview();
				}
				return;
			}
			dispatchKey(c);
		} catch (Throwable t) {
		} // fail safe
	}

    private int keyDownTime, lastKeyCode;
	/**
	 * Static, so a press on one screen whose release arrives on another is ignored.
	 */
	private static Canvas release;

	protected void keyReleased(int c) {
		try {
			// Called for every release, before the ownership check.
			BacklightController.queryState(2);
			if (this != release || c != lastKeyCode)
				return;
			release = null;
			// A completed long press suppresses the release action.
			if (longPressFired)
				return;

			// Only the middle soft key acts on release; other keys were dispatched on press.
			if (c == Settings.middleSoftKey) {
				dispatchKey(c);
			}
		} catch (Throwable t) {} // fail safe
	}

	protected void keyRepeated(int c) {
		try {
			int wake = BacklightController.queryState(1);
			if (wake != 0)
				return;
			if (this != release || c != lastKeyCode)
				return;
			// Repeats within the first 500 ms are ignored.
			if (Utils.timeStamp() - keyDownTime < 500)
				return;

			if (c == Settings.middleSoftKey) {
				// long press
				if (!longPressFired && Utils.timeStamp() - keyDownTime > 2000) {
					// After 2000 ms this fires once; longPressFired blocks further firing and the
					// release action.
					if (exitOnHold)
						ScreenManager.updateOverview();
					longPressFired = true;
				}
				return;
			}

			// Other keys go to handleKey as repeats, which the base version ignores.
			handleKey(c, true);
		} catch (Throwable t) {}
	}

	protected void paint(Graphics g) {
		try {
			if (Settings.supportsFullScreen) {
				// In full-screen mode every paint redraws the whole screen.
				needsRepaint = true;
			}
			updateColors();
			if (messages == null || !clearBackground)
				paintContent(g);
			paintMessages(g);
			needsRepaint = false;
		} catch (Throwable t) {
		} // fail safe
	}
	
    protected void paintContent(Graphics g) {
	}
    
	protected void pointerDragged(int x, int y) {
		// A drag is handled as a press, so the highlight follows the pointer between buttons.
		pointerPressed(x, y);
	}
	
	protected void pointerPressed(int x, int y) {
		int button = buttonAt(x, y);
		// Repaints only on change, so the pressed colour updates without extra paints.
		if (button != pressedButton) {
			pressedButton = button;
			repaint();
		}
		// Touches outside the soft keys go to onPointer with the y position.
		if (pressedButton == 0)
			onPointer(y);
	}

	protected void pointerReleased(int x, int y) {
		// Fires the button last under the pointer; a release elsewhere counts as a tap.
		if (pressedButton > 0) {
			buttonPressed(pressedButton);
			pressedButton = 0;
		} else {
			onTap();
		}
	}

	public final boolean handleMenuKey(int c) {
		if (c != Settings.leftSoftKey)
			return false;
		return commitMenu();
	}

    protected void onPointer(int y) {
	}
    
	protected void onTap() {
		if (menu != null)
			commitMenu();
		else {
			ScreenManager.restoreLast();
		}
	}

	public final void refresh() {
		if (isShown())
			repaint();
	}
	
    protected void dispatchKey(int c) {
		// Checked in order: left, right, middle command, then extraAction for the middle key.
		if (c == Settings.leftSoftKey && leftCmd != 0) {
			buttonPressed(leftCmd);
		} else if (c == Settings.rightSoftKey && rightCmd != 0) {
			buttonPressed(rightCmd);
		} else if (c == Settings.middleSoftKey && middleCmd != 0) {
			buttonPressed(middleCmd);
		} else if (c == Settings.middleSoftKey && extraAction != 0) {
			buttonPressed(extraAction);
		} else {
			handleKey(c, false);
		}

		// Called after every dispatched key, whatever branch ran.
		BacklightController.queryState(-1);
	}
    
    public final void setDisabled(boolean disabled) {
    	if (this.disabled != disabled) {
    		this.disabled = disabled;
    		needsRepaint = true;
			if (isShown()) {
				repaint();
				// serviceRepaints makes the greyed or restored state show at once.
				serviceRepaints();
			}
    	}
    }
    
    protected void onShow() {
	}
    
    protected void showNotify() {
        try {
	        // Repeated show notifications are ignored until hideNotify clears shown.
	        if (shown)
	            return;
	        shown = true;

	        // Clears a pressed state left over from the last time the screen was shown.
	        pressedButton = 0;
	    	BacklightController.queryState(-1);
	        onShow();
        } catch (Throwable t) {
        } // fail safe
	}

	public final boolean commitMenu() {
		if (menu == null)
			return false;
    	// beforeCommit runs before the menu is shown, so subclasses can prepare it.
    	beforeCommit();
    	menu.show();
		return true;
	}
    
	public static void enableDebug() {
		debugMode = true;
	}

	public final void updateColors() {
		if (disabled) {
			backgroundColor = 0xf0f0f0;
			fillColor = panelColor;
		} else {
			backgroundColor = 0xffffff;
			fillColor = lightBgColor;
		}
		outlineColor = 0;
	}

	protected void beforeCommit() {
    }
	
    public static void updateTheme()
    {
        // Only the static palette changes; each screen applies it when updateColors runs on its
        // next paint.
        if (RecordStorage.strictMode)
        {
            lightBgColor = 0xffffa0;
            panelColor = 0xf0f090;
            dimColor = 0x808000;
        }
        else
        {
            lightBgColor = 0xf8f8ff;
            panelColor = 0xf0f0f0;
            dimColor = 0x808080;
        }
    }
}
