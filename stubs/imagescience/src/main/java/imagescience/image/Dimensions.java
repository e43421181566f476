package imagescience.image;

/**
 * Stand-in for ImageScience's Dimensions, which no registry here serves: the size of a 2-D image.
 */
public class Dimensions {
    public int x;
    public int y;

    public Dimensions(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
