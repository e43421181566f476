package imagescience.image;

import ij.ImagePlus;
import ij.process.FloatProcessor;

/**
 * Stand-in for ImageScience's FloatImage, which no registry here serves: a 2-D image of floats
 * held in an ImageJ FloatProcessor.
 */
public class FloatImage extends Image {
    private final FloatProcessor processor;

    private FloatImage(FloatProcessor processor) {
        this.processor = processor;
    }

    /**
     * Copies the pixels of the image's current processor as floats.
     */
    public FloatImage(ImagePlus imp) {
        this((FloatProcessor) imp.getProcessor().convertToFloat().duplicate());
    }

    /**
     * Zero-filled image of the given size.
     */
    public FloatImage(Dimensions dims) {
        this(new FloatProcessor(dims.x, dims.y));
    }

    public Dimensions dimensions() {
        return new Dimensions(processor.getWidth(), processor.getHeight());
    }

    public double get(Coordinates coords) {
        return processor.getf(coords.x, coords.y);
    }

    public void set(Coordinates coords, double value) {
        processor.setf(coords.x, coords.y, (float) value);
    }

    public Image duplicate() {
        return new FloatImage((FloatProcessor) processor.duplicate());
    }
}
