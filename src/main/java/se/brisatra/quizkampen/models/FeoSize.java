package se.brisatra.quizkampen.models;

/**
 * A width and height in pixels; 0 x 0 means not measured yet.
 */
public class FeoSize {
    private final int width;
    private final int height;

    public FeoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmptySize() {
        return width == 0 && height == 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
