/*
 * Shows ridge images, runs trace to compute the cost images and sends mouse events to the canvas,
 * checking the subsegments the plug-in adds to the ROI manager. Clicks go through the event
 * dispatch thread and stored subsegments are awaited with waitFor, which gives up quietly after 20
 * seconds so that a following assertion reports the failure. Other tests call the search and
 * snapping members of the returned TraceROI directly.
 */
package nz.weldavia.imagej.traceroi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.Prefs;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.Test;

/**
 * Tracing with the mouse on the canvas, after "Trace ROI" has computed the cost images.
 */
public class TracingTest extends ImageJTestBase {

    /**
     * The button mask goes with each modifier, as a pressed left button sets it in the event.
     */
    static final int SHIFT = InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
    static final int CTRL = InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;

    /**
     * Every point of the subsegment must lie within one row of y.
     */
    static void assertOnRidge(TracingRoi roi, int y) {
        for (Point point : roi.getPointList())
            assertEquals(roi.getName() + " " + point, y, point.y, 1);
    }

    @Test
    public void costIsLowOnTheRidge() {
        ridges(128, 64, 10, 30, 118, 30);
        TraceROI traceROI = run("trace");
        assertTrue(traceROI.procCostLambda.getf(64, 30) < 0.2);
        assertEquals(1, traceROI.procCostLambda.getf(64, 50), 0.01);
    }

    @Test
    public void clicksWhileTheCostsAreComputedThrowNothing() throws Exception {
        // The canvas is listened to only once the costs exist, so no click meets a missing cost.
        ridges(1000, 1000, 10, 500, 990, 500);
        // A 1000 by 1000 image keeps the computation running long enough for several clicks;
        // invokeAndWait rethrows a listener's exception, wrapped, to this thread.
        Thread trace = new Thread(() -> run("trace"));
        trace.start();
        while (trace.isAlive())
            click(500, 500, 0, 1);
    }

    @Test
    public void clicksAlongARidgeStoreSubsegments() throws Exception {
        ridges(256, 128, 20, 40, 230, 40);
        TraceROI traceROI = run("trace");
        click(41, 41, 0, 1);
        mouse(MouseEvent.MOUSE_MOVED, 100, 38, 0, 0);
        click(118, 38, 0, 1);
        waitFor(() -> manager().getCount() == 1);
        click(200, 42, 0, 1);
        waitFor(() -> manager().getCount() == 2);
        // The double click at the last point ends the trace, clearing startPoint.
        click(200, 42, 0, 2);
        assertNull(traceROI.startPoint);
        assertEquals("segment1-1 segment1-2", names());
        List<Point> first = tracingRoi("segment1-1").getPointList();
        List<Point> second = tracingRoi("segment1-2").getPointList();
        assertEquals(40, first.get(0).x, 4);
        assertEquals(first.get(first.size() - 1), second.get(0));
        assertEquals(200, second.get(second.size() - 1).x, 4);
        assertOnRidge(tracingRoi("segment1-1"), 40);
        assertOnRidge(tracingRoi("segment1-2"), 40);
        // About 80 pixels of path must be kept as fewer than 6 points.
        assertTrue(second.size() < 6);
    }

    @Test
    public void clickBeyondTheSearchFrontStoresTheWholePath() throws Exception {
        // A 700 by 700 image lets the far click at 680 come while the search is still spreading.
        ridges(700, 700, 10, 350, 690, 350);
        run("trace");
        click(20, 350, 0, 1);
        click(680, 350, 0, 1);
        waitFor(() -> manager().getCount() == 1);
        assertOnRidge(tracingRoi("segment1-1"), 350);
        List<Point> path = tracingRoi("segment1-1").getPointList();
        assertEquals(680, path.get(path.size() - 1).x, 8);
        click(600, 350, 0, 1);
        waitFor(() -> manager().getCount() == 2);
        assertEquals("segment1-1 segment1-2", names());
        // A move before the search reaches a click leaves the click's request in place.
        click(680, 650, CTRL, 1);
        mouse(MouseEvent.MOUSE_MOVED, 590, 350, 0, 0);
        waitFor(() -> manager().getCount() == 3);
        path = tracingRoi("segment1-3").getPointList();
        assertEquals(new Point(680, 650), path.get(path.size() - 1));
    }

    @Test
    public void shiftClicksExtendAManualSubsegment() throws Exception {
        ImagePlus imp = ridges(256, 128, 20, 40, 230, 40);
        run("trace");
        // Shift clicks add points to one subsegment marked m, three clicks giving three points.
        click(40, 40, SHIFT, 1);
        click(80, 40, SHIFT, 1);
        click(120, 40, SHIFT, 1);
        assertEquals("segment1-1m", names());
        assertEquals(3, tracingRoi("segment1-1m").getPointList().size());
        assertNotNull(imp.getCanvas().getShowAllList());
    }

    @Test
    public void clickOnFirstHandleTracesInReverse() throws Exception {
        ridges(256, 128, 20, 40, 230, 40);
        addPolyline("segment1-1", 120, 40, 160, 40);
        addPolyline("segment1-2", 160, 40, 220, 40);
        run("trace");
        // Selecting the first subsegment and clicking its first handle at 120,40 makes the next
        // click trace backwards from there.
        manager().select(0);
        mouse(MouseEvent.MOUSE_MOVED, 120, 40, 0, 0);
        click(120, 40, 0, 1);
        click(40, 40, 0, 1);
        waitFor(() -> manager().getCount() == 3);
        List<Point> added = tracingRoi("segment1-1").getPointList();
        assertEquals(40, added.get(0).x, 4);
        // The earlier subsegments are renumbered by one: old segment1-2, ending at 220,40, is now
        // segment1-3, and old segment1-1 is segment1-2.
        assertEquals(new Point(220, 40), tracingRoi("segment1-3").getPointList().get(1));
        assertEquals(new Point(120, 40), added.get(added.size() - 1));
        assertEquals(new Point(160, 40), tracingRoi("segment1-2").getPointList().get(1));
    }

    @Test
    public void searchSettlesEveryPixel() {
        // At this scale a few costs come out just below 0, so a relaxed neighbour can take the
        // head of the queue from the vertex being settled.
        Prefs.set("TraceROI.sigma", 3.0);
        ridges(256, 128, 20, 40, 230, 40);
        TraceROI traceROI = run("trace");
        // Sigma goes back to 2 once trace has read it, so later tests keep the usual scale.
        Prefs.set("TraceROI.sigma", 2.0);
        traceROI.dijkstraRunnable.initDijkstra(40, 40);
        // run is called on this thread, so the search has finished before the vertices are
        // checked.
        traceROI.dijkstraRunnable.run();
        for (TraceROI.DijkstraRunnable.Vertex vertex : traceROI.dijkstraRunnable.vertexArray)
            assertTrue(vertex != null && vertex.visited);
    }

    @Test
    public void snapWindowReachesTheRadiusOnBothSides() {
        ridges(128, 64, 10, 30, 118, 30);
        TraceROI traceROI = run("trace");
        // Points 4 rows above and below the ridge must both snap onto row 30.
        assertEquals(30, traceROI.findLowestLambdaCost(new Point(64, 26)).y);
        assertEquals(30, traceROI.findLowestLambdaCost(new Point(64, 34)).y);
    }

    @Test
    public void directionFollowsAVerticalRidge() {
        ridges(64, 64, 32, 0, 32, 63);
        TraceROI traceROI = run("trace");
        // Along a vertical ridge the direction must be a unit vector in y; either sign passes.
        assertEquals(1, Math.abs(traceROI.procVy.getf(32, 20)), 1e-6);
    }

    @Test
    public void firstTraceMayStartAtTheOrigin() throws Exception {
        ridges(64, 64);
        run("trace");
        // No ridges are drawn; Ctrl clicks place the ends exactly, so the path must begin at 0,0.
        click(0, 0, CTRL, 1);
        click(20, 10, CTRL, 1);
        waitFor(() -> manager().getCount() == 1);
        List<Point> path = tracingRoi("segment1-1").getPointList();
        assertEquals(new Point(0, 0), path.get(0));
        assertEquals(new Point(20, 10), path.get(path.size() - 1));
    }
}
