/*
 * Holds encoded image bytes and decodes them into an Image on the first draw, then draws a grey
 * frame and one frame of a horizontal strip, taking the source x as index times width.
 */
package app.device;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LazyImage {
	
	public int width, height;
	public byte[] data;
	public int length;
	public Image image;
	public boolean loading;
	
	public LazyImage(int width, int height, byte[] data, int length) {
		this.width = width;
		this.height = height;
		this.data = data;
		this.length = length;
	}
	
	public final boolean draw(Graphics g, int x0, int y0, int index) {
		if (image == null) {
			// loading is set before decoding and never cleared, so decoding is tried at most once;
			// an empty or failed image keeps returning false.
			if (length == 0 || loading) return false;
			loading = true;
			
			image = Utils.createImage(data, 0, length);
			if (image == null) return false; 
		}
	
		g.setColor(0xc0c0c0);
		g.drawRect(x0 - 1, y0 - 1, width + 1, height + 1);
		
		if (index >= 0) {
			
			
			// Example: width 16 and index 3 show source columns 48 to 63; a negative index draws
			// only the frame.
			Utils.drawClipped(g, image, x0, y0, width, height, index * width, 0, Graphics.LEFT | Graphics.TOP);
		}
		return true;
	}
}
