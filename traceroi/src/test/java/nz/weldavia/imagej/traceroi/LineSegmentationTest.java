/*
 * Feeds LineSegmentation paths of 8-connected points and checks the straight segments it leaves in
 * segmentList, which each call replaces rather than extends. Straight lines in all octants give
 * one segment, a right-angled corner two, an end-point predicate stops the split early, a gap
 * throws and a single point yields no segment.
 */
package nz.weldavia.imagej.traceroi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LineSegmentationTest {

    /** Digital straight line from (0,0) to (dx,dy), each point rounded from the exact line. */
    static List<Point> line(int dx, int dy) {
        // Stepping over the longer axis keeps neighbouring points within one pixel in x and y; for
        // 40,17, t = 1 gives 1 and round(0.425) = 0, that is 1,0.
        int n = Math.max(Math.abs(dx), Math.abs(dy));
        List<Point> points = new ArrayList<Point>();
        for (int t = 0; t <= n; t++)
            points.add(new Point(Math.round((float) t * dx / n), Math.round((float) t * dy / n)));
        return points;
    }

    /** 10 steps right, then 10 steps down: a corner at (10,0). */
    static List<Point> corner() {
        List<Point> points = line(10, 0);
        // The first point of the vertical run is dropped, as it would repeat 10,0.
        for (Point p : line(0, 10).subList(1, 11))
            points.add(new Point(10, p.y));
        return points;
    }

    static void assertSegment(LineSegmentation.LineSegment segment, int sx, int sy, int ex, int ey) {
        assertEquals(new Point(sx, sy), segment.start);
        assertEquals(new Point(ex, ey), segment.end);
    }

    @Test
    public void straightLinesInEveryOctantGiveOneSegment() {
        int[][] ends = { { 40, 17 }, { 17, 40 }, { -17, 40 }, { -37, 11 }, { -40, -17 }, { -17, -40 },
                { 23, -100 }, { 40, -17 }, { 30, 0 }, { 0, -30 }, { 25, 25 }, { -25, 25 } };
        LineSegmentation segmentation = new LineSegmentation();
        for (int[] end : ends) {
            segmentation.segmentLine(line(end[0], end[1]).iterator());
            // The same instance serves every end, so a size of 1 also shows that each call clears
            // the previous result.
            assertEquals(Arrays.toString(end), 1, segmentation.segmentList.size());
            assertSegment(segmentation.segmentList.get(0), 0, 0, end[0], end[1]);
        }
    }

    @Test
    public void cornerGivesTwoSegmentsAndFirstSegmentLimitsOnlyItsCall() {
        LineSegmentation segmentation = new LineSegmentation();
        assertSegment(segmentation.getFirstSegment(corner().iterator()), 0, 0, 10, 0);
        assertEquals(1, segmentation.segmentList.size());

        segmentation.segmentLine(corner().iterator());
        assertEquals(2, segmentation.segmentList.size());
        assertSegment(segmentation.segmentList.get(0), 0, 0, 10, 0);
        assertSegment(segmentation.segmentList.get(1), 10, 0, 10, 10);
    }

    @Test
    public void endPointCheckStopsAtFirstAcceptedEndPoint() {
        List<Point> path = corner();
        // 10,0 fails y > 0, so splitting goes on; 10,10 passes, so it stops there and the two
        // trailing points make no third segment.
        path.addAll(Arrays.asList(new Point(9, 10), new Point(8, 10)));
        LineSegmentation segmentation = new LineSegmentation();
        segmentation.segmentLine(path.iterator(), (x, y) -> y > 0);
        assertEquals(2, segmentation.segmentList.size());
        assertSegment(segmentation.segmentList.get(1), 10, 0, 10, 10);
    }

    @Test(expected = RuntimeException.class)
    public void pathWithGapThrows() {
        // 1,0 is skipped, so the two points are not neighbours.
        new LineSegmentation().segmentLine(Arrays.asList(new Point(0, 0), new Point(2, 0)).iterator());
    }

    @Test
    public void singlePointGivesNoSegment() {
        assertNull(new LineSegmentation().getFirstSegment(Arrays.asList(new Point(0, 0)).iterator()));
    }
}
