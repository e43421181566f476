package nz.weldavia.imagej.traceroi;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilterRunner;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Shared set-up of the tests that need ImageJ: one ImageJ instance, images of bright blurred lines,
 * the plug-in run as ImageJ runs it, and mouse events sent to the image canvas.
 */
abstract class ImageJTestBase {

    /** A dialog that waits for a user fails its test instead of stopping the run. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startImageJ() {
        if (IJ.getInstance() == null)
            new ImageJ(ImageJ.NO_SHOW);
        // The join and remove tests run without their confirmation dialogs.
        Prefs.set("TraceROI.silent", true);
    }

    @After
    public void closeAll() {
        if (TraceROI.theInstance != null)
            TraceROI.theInstance.uninstall();
        if (RoiManager.getInstance() != null)
            RoiManager.getInstance().reset();
        int[] ids = WindowManager.getIDList();
        for (int i = 0; ids != null && i < ids.length; i++) {
            ImagePlus imp = WindowManager.getImage(ids[i]);
            imp.changes = false;
            imp.close();
        }
    }

    /** A shown 8-bit image with a bright line, 3 pixels wide and blurred, between each pair of points. */
    static ImagePlus ridges(int width, int height, int... lines) {
        ImagePlus imp = IJ.createImage("ridges.tif", "8-bit black", width, height, 1);
        ImageProcessor ip = imp.getProcessor();
        ip.setColor(255);
        ip.setLineWidth(3);
        for (int i = 0; i < lines.length; i += 4)
            ip.drawLine(lines[i], lines[i + 1], lines[i + 2], lines[i + 3]);
        ip.blurGaussian(2);
        imp.show();
        return imp;
    }

    /** Runs a command of the plug-in the way ImageJ runs a filter, on the current image. */
    static TraceROI run(String command) {
        TraceROI traceROI = new TraceROI();
        new PlugInFilterRunner(traceROI, "TraceROI", command);
        return traceROI;
    }

    /** Adds a plain polyline named like a subsegment, as a saved ROI set holds it. */
    static void addPolyline(String name, int... xy) {
        int n = xy.length / 2;
        int[] x = new int[n], y = new int[n];
        for (int i = 0; i < n; i++) {
            x[i] = xy[2 * i];
            y[i] = xy[2 * i + 1];
        }
        Roi roi = new PolygonRoi(x, y, n, Roi.POLYLINE);
        roi.setName(name);
        manager().addRoi(roi);
    }

    static RoiManager manager() {
        return RoiManager.getInstance() != null ? RoiManager.getInstance() : new RoiManager();
    }

    static String names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < manager().getCount(); i++)
            names.add(manager().getName(i));
        return String.join(" ", names);
    }

    static TracingRoi tracingRoi(String name) {
        return (TracingRoi) manager().getRoi(manager().getIndex(name));
    }

    /** Sends a mouse event at image position x,y to the canvas, on the event dispatch thread. */
    static void mouse(int id, int x, int y, int modifiers, int clickCount) throws Exception {
        ImageCanvas canvas = WindowManager.getCurrentImage().getCanvas();
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                modifiers, canvas.screenX(x), canvas.screenY(y), clickCount, false, MouseEvent.BUTTON1)));
    }

    /** Moves to x,y and clicks there. */
    static void click(int x, int y, int modifiers, int clickCount) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x, y, modifiers, 0);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers, clickCount);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers, clickCount);
    }

    /**
     * Waits until the condition holds, checked on the event dispatch thread, where the plug-in
     * stores the subsegments of clicks.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        boolean[] met = { false };
        for (long end = System.currentTimeMillis() + 20000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(20))
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
    }
}
