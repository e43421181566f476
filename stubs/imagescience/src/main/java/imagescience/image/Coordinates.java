package imagescience.image;

/**
 * Stand-in for ImageScience's Coordinates, which no registry here serves: a 2-D pixel position.
 */
public class Coordinates {
    public int x;
    public int y;
}
