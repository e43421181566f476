package imagescience.image;

/**
 * Stand-in for ImageScience's Image, which no registry here serves: a 2-D image of real values.
 */
public abstract class Image {
    public abstract Dimensions dimensions();

    public abstract double get(Coordinates coords);

    public abstract void set(Coordinates coords, double value);

    public abstract Image duplicate();
}
