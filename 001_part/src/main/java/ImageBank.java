import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Shared image store indexed by image number. images, palettes, imageInfo, imageDepths and
 * imagePaths all use the same index.
 */
public class ImageBank {

	public static Object[] images = new Object[38];//Array that hold all images: byte[] for palette images and short[] for 16-bit images
	public static short[][] palettes = new short[38][];//Array that hold all palettes
	/**
	 * Three ints per image: i*3 is width, i*3+1 is height and i*3+2 is depth. For example, image 5
	 * uses entries 15, 16 and 17.
	 */
	public static int[] imageInfo = new int[3*38];//Array that hold all images information (width, height, depth)
	/**
	 * The palette draw path fills srcWidth*srcHeight entries, or (2*srcWidth+image_x)*srcHeight
	 * when mirrored. A clipped region larger than 5500 entries overruns this buffer.
	 */
	public static short[] pixelBuffer = new short[55*100];//Buffer for using direct draw
	byte[] imageDepths = {4,4,4,4,4,16,8,16,16,8,16,4,4,8,4,8,4,4,4,4,4,8,4,4,4,4,4,4,4,4,4,4,8,4,4,8,8,16};//Depth of each images
	/**
	 * An empty path means the slot has no file and stays null.
	 */
	String [] imagePaths = {"/en1_0","/en1_1","/en1_2","/en1_3","/en1_4","/villes","/newfont","","","/interface","","","","","/number","/tete","/turbobarre","/circuit1","/circuit2","/circuit3","/circuit4","","","/missile","/explo6","/explo5","/explo4","/explo3","/explo2","/explo1","/gun","/intro","/ingame","/typo_kill","/flame","","",""};//path of each images (without extension)
	private Game game;
	
	static byte paletteShift=0;
	static boolean mirrored=false;
	static int transform = 0;
	
	ImageBank(Game g){
		game=g;
	}
	
	final void loadImageByIndex(int i){
		// Indices past the table and depth-2 entries are skipped without loading.
		if(i > imageDepths.length-1) return;
		if(imageDepths[i]==2) return;

		loadImage(i,imagePaths[i],imageDepths[i]);
		System.gc();
		try{
			Thread.sleep(1);
		}catch(Exception e){System.out.println("exception");}
	}
	
	//Load an image, store it in the array and its informations
	final void loadImage(int i,String path, int depth){
		System.gc();
		// The old image is dropped first, so a slot with an empty path ends up null and drawImage
		// skips it.
		if(images[i]!=null) images[i]=null;
		if(path == "") return;
		String filename = path + ".img";
		InputStream fs = null;
		try{
			
			int width,height,paletteSize;
			int x = 0,y = 0, pixelColor, gameColorShift = 0;
			
			short[] gameImage = null;
			byte[] gamePixels = null;
			
			fs = this.getClass().getResourceAsStream(filename);
			
			// The header holds three 16-bit little-endian values. For example, the bytes 0x80,0x00
			// give a width of 128.
			width = fs.read() + (fs.read() << 8);
			height = fs.read() + (fs.read() << 8);
			paletteSize = fs.read() + (fs.read() << 8);
			
			palettes[i] = new short[paletteSize];
			// Palette entries are 16-bit little-endian colors, later drawn as 4444 ARGB.
			for(x = 0; x < paletteSize; x++){
				pixelColor = fs.read();															//first part of pixel
				pixelColor = pixelColor + (fs.read() << 8);										//second part of pixel
				palettes[i][x] = (short) pixelColor;
				// Masking with 0xfff clears the alpha nibble, so 0xff0f becomes 0x0f0f and is
				// fully transparent.
				if((palettes[i][x] & 0xfff) == 0xf0f)											//0xf0f is the transparent color, force alpha channel to 0x0
					palettes[i][x] = (short) (palettes[i][x] & 0xfff);
			}
			
			if(depth != 16) 
				gamePixels = new byte[width*height];
			else {
				gameImage = new short[width*height];
			}

			for(y = 0; y < height; y++)															//lines
			{
				for(x = 0; x < width; x++)														//columns
				{
					pixelColor = fs.read();
					gameColorShift = 0;
					if(game.paletteSet == 1){
						// With palette set 1, indices above 21 in image 8 move 12 entries along.
						// This matches the shift of 12 that drawImage uses for image 8.
						if(pixelColor > 21 && i == 8){
							gameColorShift = 12;
						}
					}

					if(depth == 16)
						gameImage[x + (y * width)] = palettes[i][pixelColor + gameColorShift];									//get pixels color index
					else
						gamePixels[x + (y * width)] = (byte) pixelColor;
				}
			}


			// 16-bit images already hold final colors, so their palette is freed. Byte images keep
			// theirs for lookup and palette shifting at draw time.
			if(depth == 16){
				palettes[i] = null;
				images[i] = gameImage;
			}
			else
				images[i] = gamePixels;

			// This is only reached when reading succeeds. On an exception the slot stays null.
			imageInfo[i*3] = width;
			imageInfo[i*3+1] = height;
			imageInfo[i*3+2] = depth;
		}
		catch(Exception e){
			System.out.println("Exception"+filename);
		}
		finally{
			try{
				if(fs != null) fs.close();
			}catch(Exception e){}
		}
	}

	/**
	 * The offset inside the image is dstXPos - srcXPos. After clipping, srcXPos and srcYPos hold
	 * the screen position on the fixed 128x128 screen.
	 */
	final static void drawImage(Graphics g,int imageIndex,int srcXPos,int srcYPos,int dstXPos,int dstYPos,int srcWidth,int srcHeight){
		//Check if there's anything to draw
		int imageWidth, imageHeight,depth;
		int thresholdColor=0;
		int shift=0;
		if(images[imageIndex]==null) return;
		if(imageIndex < 0 || imageIndex >= images.length) System.out.println("drawImage: wrong index bitmap");

		imageWidth = imageInfo[imageIndex*3];
		imageHeight = imageInfo[imageIndex*3+1];
		depth = imageInfo[imageIndex*3+2];

		
		//Final position in case the image is out of bound
		int image_x,image_y;
		int x,y;

		//Bounding checks
		image_x = dstXPos - srcXPos;
		image_y = dstYPos - srcYPos;
		g.setClip(0,0,128,128);
		// A negative offset shortens the width and starts at image column 0. For example, dst 10
		// and src 15 give image_x -5, so a width of 20 becomes 15.
		if(image_x < 0){ //i.e.: out of left bound
			srcWidth += image_x;
			image_x = 0; 
		}
		else{
			srcXPos += image_x;
		}

		if(image_y < 0){//i.e.: out of top bound
			srcHeight += image_y;
			image_y = 0;
		}
		else{
			srcYPos += image_y;
		}
	
		if(image_x + srcWidth > imageWidth) srcWidth = imageWidth - image_x;//i.e.: out of right bound
		if(image_y + srcHeight > imageHeight) srcHeight = imageHeight - image_y;//i.e.: out of bottom bound

		if(image_x + srcWidth > 128) srcWidth = 128 - image_x;
		if(image_y + srcHeight > 128)
			srcHeight = 128 - image_y;
		
		if(srcWidth <= 0 || srcHeight <= 0) return;//Nothing to draw here

		// Coarse rejection using the whole image size before any pixels are built.
		if(srcXPos + imageWidth > 0 && srcXPos < 128 && srcYPos + imageHeight > 0 && srcYPos < 128){//Check right/left/top/bottom out of bound?
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);

			// 16-bit images are drawn straight from the stored array, so paletteShift and
			// mirroring do not apply to them.
			if(depth != 16){
				int j = 0,k=0;
				int initialImagebuffer = 0;

				byte[] gameImageData = (byte[])images[imageIndex];

				for(y = 0; y < srcHeight; y++){
					initialImagebuffer = y+image_y;
					initialImagebuffer *= imageWidth;
					initialImagebuffer += image_x;

					// Indices above the threshold move paletteShift*shift entries along. For
					// example, paletteShift 2 turns index 20 into 30, or into 44 for image 8.
					thresholdColor=12;
					shift=5;
					if(imageIndex==8){
						thresholdColor=21;
						shift=12;
					}
					for(x = 0; x < srcWidth; x++){
						if(!mirrored){
							if(paletteShift!=0 && gameImageData[initialImagebuffer] > thresholdColor){
								pixelBuffer[j] = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)+((paletteShift) * shift)];
							}
		
							else {
								pixelBuffer[j] = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)];
							}
							j++;
						} else {
							// mirrored mode: each pixel is written to the line and to its reflection
							short b;
							if(paletteShift!=0 && gameImageData[initialImagebuffer] > thresholdColor)
								b = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)+((paletteShift) * shift)];
							else
								b = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)];
							// Each mirrored row is 2*srcWidth+image_x wide, and k adds image_x per
							// row. With srcWidth 10, pixel 0 goes to slots 0 and 19.
							pixelBuffer[(y*2)*srcWidth+x+k] = b;
							pixelBuffer[(y*2)*srcWidth+srcWidth*2-1-x+k] = b;
						}
						initialImagebuffer++;
					}
					// Columns clipped off the left are appended in reverse after the mirrored
					// half, filling the extra image_x slots of the row.
					if(mirrored && image_x!=0){
						initialImagebuffer = (y+image_y) * imageWidth;
						for(int i=0;i<image_x;i++){
							short b;
							if(paletteShift!=0 && gameImageData[initialImagebuffer] > 12)
								b = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)+((paletteShift) * 5)];
							else
								b = palettes[imageIndex][(gameImageData[initialImagebuffer] & 0xFF)];
							pixelBuffer[(y*2)*srcWidth+srcWidth*2+image_x-1-i+k] = b;
							initialImagebuffer++;
						}
					}
					k+=image_x;
				}
				if(!mirrored)
					dg.drawPixels(pixelBuffer, true, 0, srcWidth, srcXPos, srcYPos, srcWidth, srcHeight, transform,DirectGraphics.TYPE_USHORT_4444_ARGB);
				else
					dg.drawPixels(pixelBuffer, true, 0, 2*srcWidth+image_x, srcXPos, srcYPos, 2*srcWidth+image_x, srcHeight, transform,DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			else 
				dg.drawPixels((short [])images[imageIndex], true, image_x + (image_y * imageWidth), imageWidth, srcXPos, srcYPos, srcWidth, srcHeight, transform,DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else return;
	}
}
