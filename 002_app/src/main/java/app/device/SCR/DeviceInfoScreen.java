/*
 * Builds a list of label and value lines about the device, the runtime and the app's detected
 * capabilities, then paints them as a scrollable page under a header with the app name, version
 * and icon. The constructor fills the list once through buildLines, so the values reflect the
 * moment the screen is created. Labels are stored as plain text and values with a leading space,
 * and paintContent uses that first character to pick the font and indent. handleKey moves
 * scrollIndex through scroll, which wraps around and asks for a repaint starting at that index.
 */
package app.device.SCR;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import app.device.BacklightController;
import app.device.Settings;
import app.device.RecordStorage;
import app.device.Utils;
import app.device.IO.SmsMessenger;
import app.device.UI.BitmapFont;
import app.device.UI.ScreenCanvas;

public final class DeviceInfoScreen extends ScreenCanvas {

    /**
     * Index of the first line painted; scroll keeps it within 0..lineCount-1.
     */
    private int scrollIndex;
    private String[] lines = new String[128];
    private int lineCount = 0;

    public DeviceInfoScreen() {
        this.scrollIndex = 0;
        buildLines();
        setCommandListener(null);
    }

    private void buildLines() {
        // The local counter shadows the field, which is only set after every line is written.
        int lineCount = 0;
        String[] lines = this.lines;
        lines[lineCount++] = "Model:";
        lines[lineCount++] = " " + System.getProperty("microedition.platform");
        lines[lineCount++] = "TypeCode:";
        lines[lineCount++] = " " + Settings.deviceCode;
        lines[lineCount++] = "Display:";
        lines[lineCount++] = " " + Settings.screenWidth + "x" + Settings.screenHeight + " ("
                + Settings.screenDpi + " DPI)";
        // Index 5 is the display value line because five lines precede it, so a 240x320 screen at
        // 180 DPI with full-screen support reads " 240x320 (180 DPI) (dbl)".
        lines[5] = Settings.supportsFullScreen ? lines[5] + " (dbl)"
                : lines[5] + " (nob)";
        lines[lineCount++] = "LightAPI:";
        lines[lineCount++] = " " + BacklightController.backlightMode;
        // The collector is asked to run before the heap is read, so the free figure leaves out
        // garbage the VM could reclaim, as far as it honours the request.
        Runtime.getRuntime().gc();
        lines[lineCount++] = "Memory:";
        lines[lineCount++] = " " + Runtime.getRuntime().totalMemory() + " "
                + Runtime.getRuntime().freeMemory();
        Runtime.getRuntime().gc();
        lines[lineCount++] = "Server:";
        lines[lineCount++] = " " + RecordStorage.lastServer;
        if (Settings.imei != null) {
            lines[lineCount++] = "IMEI:";
            lines[lineCount++] = " " + Settings.imei;
        }

        lines[lineCount++] = "API:";
        // The API line is built in place at lines[lineCount], and the counter only advances after
        // the last flag, e.g. MIDP-2 with media and file support gives " MIDP-2 MMAPI FILE ".
        lines[lineCount] = " ";
        lines[lineCount] = Settings.supportsMidp2 ? lines[lineCount] + "MIDP-2 " : lines[lineCount]
                + "MIDP-1 ";
        if (Settings.hasGpsApi) {
            lines[lineCount] = lines[lineCount] + "BTAPI ";
        }

        if (Settings.hasMediaVersion) {
            lines[lineCount] = lines[lineCount] + "MMAPI ";
        }

        if (Settings.hasLocationApi) {
            lines[lineCount] = lines[lineCount] + "LAPI ";
        }

        if (Settings.hasPimApi) {
            lines[lineCount] = lines[lineCount] + "PIM ";
        }

        if (Settings.hasFileConnection) {
            lines[lineCount] = lines[lineCount] + "FILE ";
        }

        if (Settings.hasSmsApi) {
            lines[lineCount] = lines[lineCount] + "WMA ";
            // SMSRX is only checked inside the WMA branch, so it never appears without WMA.
            if (SmsMessenger.isReceiving()) {
                lines[lineCount] = lines[lineCount] + "SMSRX ";
            }
        }
        lineCount++;

        String commPorts = System.getProperty("microedition.commports");
        lines[lineCount++] = "CommPorts: ";
        lines[lineCount++] = " " + (commPorts != null ? commPorts : "no");
        if (Settings.hasFileConnection) {
            lines[lineCount++] = "FILE roots:";

            try {
                // Any failure while listing roots, whether an exception or an error from the file
                // API, becomes one value line holding its text, and the rest of the list is still
                // built.
                Enumeration roots = FileSystemRegistry.listRoots();
                int rootIndex = 0;
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    lines[lineCount++] = " [" + rootIndex++ + "] " + root + " (" + -1L + ")";
                }
            } catch (Throwable e) {
                lines[lineCount++] = " " + e;
            }
        }

        lines[lineCount++] = "Audio: ";
        lines[lineCount] = " ";
        // Each set bit adds a name in the order WAVE, MIDI, TONE, MP3, AMR, e.g. a mask of 5 (bits
        // 1 and 4) gives " WAVE MIDI ", and a zero mask gives " no".
        if (Settings.mediaCapabilities != 0) {
            if ((Settings.mediaCapabilities & 1) != 0) {
                lines[lineCount] = lines[lineCount] + "WAVE ";
            }

            if ((Settings.mediaCapabilities & 4) != 0) {
                lines[lineCount] = lines[lineCount] + "MIDI ";
            }

            if ((Settings.mediaCapabilities & 2) != 0) {
                lines[lineCount] = lines[lineCount] + "TONE ";
            }

            if ((Settings.mediaCapabilities & 8) != 0) {
                lines[lineCount] = lines[lineCount] + "MP3 ";
            }

            if ((Settings.mediaCapabilities & 64) != 0) {
                lines[lineCount] = lines[lineCount] + "AMR ";
            }
        } else {
            lines[lineCount] = lines[lineCount] + "no";
        }

        lineCount++;
        if (Settings.hasMediaVersion) {
            lines[lineCount++] = "MMAPI version:";
            lines[lineCount++] = " "
                    + System.getProperty("microedition.media.version");
            lines[lineCount++] = "ContentTypes:";
            // A null protocol asks the media manager for the content types of all protocols; each
            // type gets its own indexed value line.
            String[] contentTypes = Manager.getSupportedContentTypes(null);

            for (int typeIndex = 0; typeIndex < contentTypes.length; typeIndex++) {
                lines[lineCount++] = " [" + typeIndex + "] " + contentTypes[typeIndex];
            }
        }

        this.lineCount = lineCount;
    }

    /**
     * Only key codes of zero or below are handled. UP and DOWN scroll by one line, and any other
     * game action goes to handleBackKey unless it is a repeat, so holding a key triggers it once.
     */
    protected final void handleKey(int keyCode, boolean isRepeat) {
        if (keyCode <= 0) {
            switch (this.getGameAction(keyCode)) {
            case UP:
                this.scroll(-1);
                break;
            case DOWN:
                this.scroll(1);
                break;
            default:
                if (isRepeat) {
                    break;
                }

                this.handleBackKey(keyCode);
            }
        }

    }

    protected final void paintContent(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        Font plainFont = BitmapFont.getSmallPlainFont();
        Font boldFont = BitmapFont.getSmallBoldFont();
        int lineHeight = plainFont.getHeight() + 1;
        Image infoIcon = Utils.getIcon();
        int contentY;
        this.paintFrame(graphics, this.needsRepaint, -1);
        int indentX;
        int textColor = 0;
        graphics.setFont(plainFont);
        graphics.setColor(textColor);
        // Header layout: the title at y 8, the icon 4 pixels below the title row, a divider 4
        // pixels below the icon, and the list 4 pixels below that.
        graphics.drawString(Settings.appName + " " + Settings.appVersion, width / 2, 8, Graphics.TOP | Graphics.HCENTER);
        contentY = 8 + lineHeight + 4;
        graphics.drawImage(infoIcon, width / 2, contentY, Graphics.TOP | Graphics.HCENTER);
        contentY += infoIcon.getHeight() + 4;
        graphics.setColor(textColor);
        graphics.drawLine(4, contentY, width - 8, contentY);
        contentY += 4;

        for (int lineIndex = this.scrollIndex; lineIndex < this.lineCount; ++lineIndex) {
            // value lines start with a space and are indented further
            Font font;
            if (this.lines[lineIndex].charAt(0) == 32) {
                font = plainFont;
            } else {
                font = boldFont;
            }

            indentX = this.lines[lineIndex].charAt(0) == 32 ? 10 : 6;
            graphics.setFont(font);
            // The result of wrapText is multiplied by lineHeight, so it is used as the number of
            // rows the line took; a value that wraps onto two rows moves contentY down by two
            // rows.
            contentY += lineHeight
                    * BitmapFont.wrapText(this.lines[lineIndex], graphics, font, indentX, contentY,
                            width - indentX - 4, height - contentY - 4, 0, null, Graphics.TOP | Graphics.LEFT, false);
            // Stops once another row would cross the bottom edge, so later lines are reached only
            // by scrolling.
            if (contentY + lineHeight > height) {
                break;
            }
        }

    }

    /**
     * Scrolling wraps both ways: with 20 lines, going down from 19 returns to 0, and going up from
     * 0 goes to 19. needsRepaint is handed to paintFrame on the next paint.
     */
    private void scroll(int delta) {
        this.scrollIndex += delta;
        if (this.scrollIndex >= this.lineCount) {
            this.scrollIndex = 0;
        }

        if (this.scrollIndex < 0) {
            this.scrollIndex = this.lineCount - 1;
        }

        this.needsRepaint = true;
        this.repaint();
    }

}
