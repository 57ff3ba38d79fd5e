/*
 * Static helpers used across the app: image decoding and resource loading that return null on
 * failure, lazily cached icons, and clipped drawing of one frame from a larger image. They also
 * cover fixed-point formatting and parsing, plus byte and string utilities that return a fallback
 * instead of throwing.
 */
package app.device;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils {
	public static Image createImage(byte[] source, int off, int len) {
		// An empty length returns null before calling Image.createImage.
		if (len == 0) return null;
		try {
			return Image.createImage(source, off, len);
			
		} catch (Throwable e) {
		}
		return null;
	}
	
	public static Image createImage(byte[] source) {
		try {
			return Image.createImage(source, 0, source.length);
			
		} catch (Throwable e) {
		}
		return null;
	}
	
	public static void drawClipped(Graphics g, Image image, int x, int y, int srcWidth, int srcHeight, int clipX, int clipY, int anchor) {
		// Saves the clip, shifts x and y by the anchor and clips to the target rectangle. It then
		// draws the whole image offset by clipX and clipY so only that sub-rectangle shows, and
		// restores the old clip.
		int cx = g.getClipX();
		int cy = g.getClipY(), cw  = g.getClipWidth(), ch = g.getClipHeight();
		if ((anchor & Graphics.RIGHT)  != 0) x -= srcWidth;
		if ((anchor & Graphics.BOTTOM) != 0) y -= srcHeight;
		if ((anchor & Graphics.HCENTER) != 0) x -= srcWidth  / 2;
		if ((anchor & Graphics.VCENTER) != 0) y -= srcHeight / 2;
		g.setClip(x, y, srcWidth, srcHeight);
		g.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
	
	public static String formatRatio(int x, int divisor, int wholeWidth, int fractionWidth) {
		// Example: 1234 with divisor 100 and fractionWidth 2 gives 12.34; 1205 gives 12.05.
		return formatPadded(x / divisor, wholeWidth, 0) + "." + formatPadded(x % divisor, fractionWidth, 0);  
	}
	// leadWidth adds zeros before the number, trailWidth adds zeros after it
	public static String formatPadded(int x, int leadWidth, int trailWidth) {
		// Each loop adds one zero per remaining width while the shrinking value is below 10: x 7
		// with leadWidth 3 gives 007, x 45 gives 045, and x 5 with trailWidth 3 gives 500.
		String result = "";
		for (int rest = x; leadWidth > 1; rest /= 10, leadWidth--) if (rest < 10) result += "0";
		result += x;
		for (int rest = x; trailWidth > 1; rest /= 10, trailWidth--) if (rest < 10) result += "0";
		return result;
	}

	public static String formatMeters(int x) {
		// Whole kilometres are truncated: 1999 gives 1 km.
		return (x < 1000) ? x + " m" : x/1000 + " km";  
	}

	public static String formatKilometers(int x) {
		// Rounds to the nearest kilometre: 1499 gives 1 and 1500 gives 2; anything under 500 gives
		// a fixed text.
		if (x < 500) return "< 1 km";  
		return "" + (x + 500) / 1000;
	}

	public static String formatDecimal(int x, int den, int places) {
		// The fraction is truncated, not rounded: 12345 with den 1000 and places 2 gives 12.34.
		// The remainder times ten to the power of places must fit in an int.
		int divisor = x / den;
		int remainder = x % den;
		for (int i = 0; i < places; i++) remainder *= 10;
		remainder /= den;
		
		if (places > 0) {
			return ""+ divisor + "." 
					+ formatPadded(remainder, places, 0);
		}
		
		return divisor + "";
	}
	
	private static Image icon;
	public static Image getIcon() {
		// A failed load leaves the field null, so the next call tries again.
		if (icon == null) {
			try {
				icon = Image.createImage("/icons/icon.png");
			} catch (Throwable e) {
			}
		}
		return icon;
	}
	
	private static Image arrowIcon;
	public static Image getArrowIcon() {
		if (arrowIcon == null) {
			arrowIcon = loadResource("c_arrow.png");
		}
		return arrowIcon;
	}
	
	public static Image loadResource(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Throwable e) {
		}
		return null;
	}
	
	public static int timeStamp() {
		// Keeps only the low 32 bits of the clock, so values wrap. Differences between two stamps
		// stay right under int subtraction while the stamps are less than about 24 days apart.
		return (int) System.currentTimeMillis();
	}
	
	private static Image waitIcon;
	public static Image getWaitIcon() {
		if (waitIcon == null) waitIcon = loadResource("c_waits.png");
		return waitIcon;
	}
	
	public static String toHex(int x) {
		return Integer.toString(x, 16);
	}

	public static boolean isNotEmpty(String s) {
		if (s == null || s.length() <= 0) return false;
		return true;
	}

	public static long currentMillis() {
		return  System.currentTimeMillis();
	}

	public static boolean regionEquals(byte[] b1, byte[] b2, int offset, int len) {
		// Compares the same offsets in both arrays; a len of zero or less gives true.
		for (; len > 0; --len,++offset) 
			if (b1[offset] != b2[offset])
				return false;
		
		return true;
	}

	
	public static byte[] copyBytes(byte[] src, int offset, int length) {
		byte[] subArray = new byte[length];
		System.arraycopy(src, offset, subArray, 0, length);
		return subArray;
	}

	public static String readString(byte[] buffer, int offset, int count) {
		String result = "";
		// Scans back from the end for the last non-zero byte and builds the String up to it, so
		// trailing zero padding is dropped. For example, ab followed by two zero bytes with count
		// 4 gives ab, and all zeros give an empty string. Bytes are decoded with the platform
		// default encoding.
		for (int limit = count; limit > 0; limit--) {
			if (buffer[offset + limit - 1] != 0) {
				result = new String(buffer, offset, limit);
				break;
			}
		}
		return result;
	}

	public static int parseScaled(String s, int scale) {
		// Example with scale 1000: 12.34 gives 12340. Fraction digits beyond the scale, and any
		// digits after a non-digit, are dropped. The fraction takes the sign of the text, so -1.5
		// with scale 10 gives -15 and -0.5 gives -5; an unparsable whole part counts as 0.
		int position = s.indexOf('.');
		int result = 0;
		if (position >= 0) {
			String afterDot = s.substring(position + 1);
			s = s.substring(0, position);
			for (int factor = scale, index = 0; index < afterDot.length() && factor >= 10; ++index, factor /= 10) {
				char digit = afterDot.charAt(index);
				if (digit < '0' || digit > '9') break;
				result += (digit - '0') * (factor / 10);
			}
			
		}
		return (s.startsWith("-") ? -result : result) + (parseInt(s) * scale);
	}

	public static int parseIntOr(String s, int defaultValue) {
		// A null string or unparsable text gives defaultValue.
		if (s == null) 
            return defaultValue;
		
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			
		} return defaultValue;
	}

	public static int parseInt(String s) {
		return parseIntOr(s, 0);
	}
	
	public static String filterAlphaNum(String s) {
		char[] chars = s.toCharArray();
		int writeIndex = 0;
		// Keeps only ASCII capitals and digits, compacting in place: ab-12C gives 12C.
		for (int i = 0; i < chars.length; i++) {
			if (((chars[i] >= 'A' && chars[i] <= 'Z')) || 
					((chars[i] >= '0' && chars[i] <= '9'))) {
				chars[writeIndex++] = chars[i];
			}
		}
		return new String (chars, 0, writeIndex);
	}

	public static boolean sleep(int millis) {
		// Returns false when the sleep was interrupted.
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	public static String substringSafe(String s, int begin, int count) {
		try {
			// Out-of-range bounds or a null string give null.
			return s.substring(begin, begin + count);
		} catch (Throwable ex) {
		}
		return null;
	}

	public static String prefixSafe(String s, int count) {
		try {
			// count is clamped to the length; a null string or a negative count gives null.
			if (count > s.length()) count = s.length();
			return s.substring(0, count);
		} catch (Throwable e) {
		}
		return null;
	}
}
