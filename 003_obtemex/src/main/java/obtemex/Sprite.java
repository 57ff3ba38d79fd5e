/*
 * Holds one image with its size and position; loadImage takes whatever image references and
 * dimensions Game holds at that moment.
 */
package obtemex;

class Sprite {
    byte[] imageBytes;
    short[] imageShorts;
    int pixelCount;
    int w;
    int h;
    int x, y;
    boolean visible = true;

    public final void loadImage() {
        imageBytes = Game.byteTable;
        imageShorts = Game.shortData;
        pixelCount = Game.dataLength;
        w = Game.chunkWidth;
        h = Game.chunkHeight;
    }

}
