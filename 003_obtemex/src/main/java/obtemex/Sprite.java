package obtemex;

class Sprite {
    byte[] imageBytes;
    short[] imageShorts;
    int pixelCount;
    int w;
    int h;
    int x, y;
    boolean visible = true;

    /**
     * Takes Game's current image array references without copying, so this sprite shares those
     * arrays.
     */
    public final void loadImage() {
        imageBytes = Game.imageBytes;
        imageShorts = Game.imageShorts;
        pixelCount = Game.imagePixelCount;
        w = Game.imageWidth;
        h = Game.imageHeight;
    }

}
