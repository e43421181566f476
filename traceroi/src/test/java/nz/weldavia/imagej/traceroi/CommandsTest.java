/*
 * Runs the menu commands through run from the base class, on an image with ridges at y 40 and y 90
 * and three polylines named like subsegments, added out of order. The tests check the order and
 * type sort leaves, the points join merges, the size and content of straightened images, the
 * stored setup values, the tool leaving on uninstall and remove, and refusal of a straight line.
 */
package nz.weldavia.imagej.traceroi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Roi;

import java.awt.event.MouseListener;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu commands, each run as ImageJ runs it, on three subsegments stored as plain polylines.
 */
public class CommandsTest extends ImageJTestBase {

    ImagePlus imp;

    @Before
    public void addSubsegments() {
        imp = ridges(256, 128, 20, 40, 230, 40, 40, 90, 190, 90);
        // segment1-2 goes in before segment1-1 so that sorting has something to reorder; the two
        // share the point 120,40.
        addPolyline("segment1-2", 120, 40, 230, 40);
        addPolyline("segment2-1", 40, 90, 190, 90);
        addPolyline("segment1-1", 20, 40, 120, 40);
    }

    @Test
    public void sortConvertsAndOrdersSubsegments() {
        run("sort");
        assertEquals("segment1-1 segment1-2 segment2-1", names());
        for (Roi roi : manager().getRoisAsArray())
            assertTrue(roi instanceof TracingRoi);
    }

    @Test
    public void joinMergesSubsegmentsWithoutAskingWhenSilentIsStored() {
        // The field is cleared while Prefs holds silent as true, so the test passes only if join
        // reads the stored value; a dialog waiting for an answer would end in the timeout.
        TraceROI.silentParameter.value = false;
        run("join");
        assertEquals("segment1 segment2", names());
        Roi segment1 = manager().getRoi(0);
        // The shared point 120 appears once in the merged polyline.
        assertArrayEquals(new int[] { 20, 120, 230 }, segment1.getPolygon().xpoints);
        assertFalse(segment1 instanceof TracingRoi);
    }

    @Test
    public void straightenAfterTracingMakesOneImagePerSegment() {
        run("trace");
        run("straighten");
        assertEquals("segment1-1 segment1-2 segment2-1", names());
        ImagePlus straightened = WindowManager.getImage("ridges_segment1");
        // Height 30 is the straighten width that setupStoresTheDialogValues puts back; the width
        // is the ridge length, 230 - 20 = 210.
        assertEquals(30, straightened.getHeight());
        assertEquals(210, straightened.getWidth(), 2);
        // Row 15 is the middle of the 30 rows, where the ridge should run; row 2 lies 13 rows away
        // and should be dark.
        straightened.setRoi(new Roi(0, 15, straightened.getWidth(), 1));
        double ridge = straightened.getStatistics().mean;
        straightened.setRoi(new Roi(0, 2, straightened.getWidth(), 1));
        assertTrue(ridge > 100 && straightened.getStatistics().mean < 10);
        assertEquals(150, WindowManager.getImage("ridges_segment2").getWidth(), 2);
    }

    /** Runs setup with its dialog answered by macro options, as a macro runs it. */
    static void setup(String options) {
        // ImageJ hands macro options only to a thread whose name starts with Run$_.
        Thread.currentThread().setName("Run$_setup");
        Macro.setOptions(options);
        run("setup");
        Macro.setOptions(null);
    }

    @Test
    public void setupStoresTheDialogValues() {
        setup("traceroi.sigma=3 traceroi.gamma=0.5 traceroi.snap=6 traceroi.width=40 traceroi.silent");
        assertEquals(40, Prefs.get("TraceROI.width", 0), 0);
        assertEquals(3, TraceROI.sigmaParameter.value, 0);
        assertNull(TraceROI.theInstance);
        // Puts back sigma 2, gamma 0.7, snap 4 and width 30, which later tests in the same run
        // then read.
        setup("traceroi.sigma=2 traceroi.gamma=0.7 traceroi.snap=4 traceroi.width=30 traceroi.silent");
    }

    @Test
    public void removeAndUninstallTakeTheToolAway() {
        ImageCanvas canvas = imp.getCanvas();
        run("trace");
        assertEquals("TraceROI", IJ.getToolName());
        run("uninstall");
        assertNull(TraceROI.theInstance);
        for (MouseListener listener : canvas.getMouseListeners())
            assertFalse(listener instanceof TraceROI);
        run("trace");
        run("remove");
        assertNull(TraceROI.theInstance);
        assertFalse("TraceROI".equals(IJ.getToolName()));
    }

    @Test
    public void subsegmentOfAnotherTypeIsRefused() {
        Line line = new Line(0, 0, 10, 10);
        line.setName("segment3-1");
        manager().addRoi(line);
        try {
            run("sort");
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("accepted a straight line");
        } catch (RuntimeException e) {
            assertEquals("Cannot convert roi segment3-1 to tracing ROI, invalid type", e.getMessage());
        }
    }
}
