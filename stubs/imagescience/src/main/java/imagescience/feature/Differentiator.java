package imagescience.feature;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;

/**
 * Stand-in for ImageScience's Differentiator, which no registry here serves: Gaussian derivatives
 * of a 2-D image by separable convolution, with the image edges clamped.
 */
public class Differentiator {
    /**
     * Replaces the image by its Gaussian derivative of the given orders (0, 1 or 2 along x and y)
     * at scale sigma, in pixels, and returns it. zorder is ignored, as the images are 2-D.
     */
    public Image run(Image image, double scale, int xorder, int yorder, int zorder) {
        Dimensions dims = image.dimensions();
        FloatProcessor processor = new FloatProcessor(dims.x, dims.y);
        Coordinates coords = new Coordinates();
        for (coords.y = 0; coords.y < dims.y; ++coords.y)
            for (coords.x = 0; coords.x < dims.x; ++coords.x)
                processor.setf(coords.x, coords.y, (float) image.get(coords));

        Convolver convolver = new Convolver();
        convolver.setNormalize(false);
        float[] kernelX = kernel(scale, xorder);
        float[] kernelY = kernel(scale, yorder);
        convolver.convolve(processor, kernelX, kernelX.length, 1);
        convolver.convolve(processor, kernelY, 1, kernelY.length);

        for (coords.y = 0; coords.y < dims.y; ++coords.y)
            for (coords.x = 0; coords.x < dims.x; ++coords.x)
                image.set(coords, processor.getf(coords.x, coords.y));
        return image;
    }

    /**
     * Sampled Gaussian derivative of the given order over 4 sigma either side. Convolver
     * correlates, so entry i holds the derivative at r - i, which makes it a true convolution.
     */
    static float[] kernel(double sigma, int order) {
        int radius = (int) Math.ceil(4 * sigma);
        float[] kernel = new float[2 * radius + 1];
        double s2 = sigma * sigma;
        for (int i = 0; i < kernel.length; i++) {
            double x = radius - i;
            double gauss = Math.exp(-x * x / (2 * s2)) / (Math.sqrt(2 * Math.PI) * sigma);
            if (order == 1)
                gauss *= -x / s2;
            else if (order == 2)
                gauss *= (x * x - s2) / (s2 * s2);
            kernel[i] = (float) gauss;
        }
        return kernel;
    }
}
