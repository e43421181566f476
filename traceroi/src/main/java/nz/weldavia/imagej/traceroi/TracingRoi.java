/*
 * Represents one traced segment as an ImageJ polyline ROI whose segment and subsegment indexes,
 * plus a manual flag, are kept in its name as segment<N>-<M> with an optional m. One factory
 * builds it from a point list and indexes; another wraps an existing PolygonRoi and parses its
 * name through matchRoiName. update refreshes name and polygon. compareTo orders by segment then
 * subsegment, and handle dragging on non-manual segments is limited to the end points.
 */
package nz.weldavia.imagej.traceroi;

import ij.IJ;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Point;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracingRoi extends PolygonRoi implements Comparable<TracingRoi> {
    private TracingRoi(int[] pointsX, int[] pointsY, TraceROI.SegmentIndexes segmentIndexes) {
        super(pointsX, pointsY, pointsX.length, Roi.POLYLINE);
        indexSegment = segmentIndexes.indexSegment;
        indexSubsegment = segmentIndexes.indexSubsegment;
    }

    private TracingRoi(Polygon polygon) {
        super(polygon, Roi.POLYLINE);
    }

    /**
     * Copies the points into parallel arrays in list order, then calls update so name and polygon
     * are set before return.
     */
    static TracingRoi createTracingRoiFromPoints(List<? extends Point> pointList, TraceROI.SegmentIndexes segmentIndexes) {
        final int nPoints = pointList.size();
        final int[] pointsX = new int[nPoints];
        final int[] pointsY = new int[nPoints];
        int i = 0;
        for(Point point : pointList) {
            pointsX[i] = point.x;
            pointsY[i] = point.y;
            i++;
        }
        final TracingRoi tracingRoi = new TracingRoi(pointsX, pointsY, segmentIndexes);
        tracingRoi.update();
        return tracingRoi;
    }

    /**
     * Only PolygonRoi instances are accepted, and the whole name must match: "segment3-2m" gives
     * indexes 3 and 2 with manual true, "segment3-2" gives manual false, and any other name
     * throws.
     */
    static TracingRoi createTracingRoiFromRoi(Roi roi, String roiName) {
        if(!(roi instanceof PolygonRoi) )
                throw new RuntimeException(String.format("Cannot convert roi %s to tracing ROI, invalid type", roiName));
        final TracingRoi tracingRoi = new TracingRoi(roi.getPolygon());
        final Matcher matcher = matchRoiName(roiName);
        if(matcher.matches()) {
            tracingRoi.indexSegment = Integer.parseInt(matcher.group(1));
            tracingRoi.indexSubsegment = Integer.parseInt(matcher.group(2));
            tracingRoi.isManualSegment = "m".equals(matcher.group(3));
            tracingRoi.update();
            return tracingRoi;
        }
        throw new RuntimeException(String.format("Could not parse roi name %s", roiName));
    }

    int indexSegment;
    int indexSubsegment;

    boolean isManualSegment = false;

    /**
     * Rebuilds the name from the current fields on each call, so changed indexes show at once.
     */
    @Override
    public String getName() {
        setName();
        return super.getName();
    }

    void setName() {
        setName(String.format("segment%d-%d%s", indexSegment, indexSubsegment, isManualSegment?"m":""));
    }

    void update() {
        setName();
        updatePolygon();
    }

    static boolean isTracingRoiByName(String roiName) {
        return matchRoiName(roiName).matches();
    }

    static Matcher matchRoiName(String roiName) {
        // matches() needs the whole string, so "segment1-2x" is not a tracing name.
        final Pattern patternSegment = Pattern.compile("segment([0-9]+)-([0-9]+)([m]{0,1})");
        return patternSegment.matcher(roiName);
    }

    @Override
    protected void mouseDownInHandle(int handle, int sx, int sy) {
        boolean isTerminalHandle = isHandleTerminal(handle);
        // On a non-manual segment an interior handle shows a message and is ignored; manual
        // segments allow any handle.
        if(!isManualSegment && !isTerminalHandle) {
            IJ.showMessage("Select a terminal handle to continue the segment.");
            return;
        }
        super.mouseDownInHandle(handle, sx, sy);
    }

    public boolean isHandleTerminal(int handle) {
        // With one vertex, its handle is both first and last.
        return handle == 0 || handle == nPoints - 1;
    }

    public boolean isHandleFirst(int handle) {
        return handle == 0;
    }

    public boolean isHandleLast(int handle) {
        return handle == nPoints - 1;
    }

    public Point getHandlePoint(int handle) {
        Polygon polygon = getPolygon();
        return new Point(polygon.xpoints[handle], polygon.ypoints[handle]);
    }

    /**
     * isManualSegment is not compared, so "segment1-2" and "segment1-2m" compare equal.
     */
    public int compareTo(TracingRoi tracingRoi) {
        if(indexSegment < tracingRoi.indexSegment) return -1;
        if(indexSegment > tracingRoi.indexSegment) return 1;
        if(indexSubsegment < tracingRoi.indexSubsegment) return -1;
        if(indexSubsegment > tracingRoi.indexSubsegment) return 1;
        return 0;
    }

    /**
     * Builds new Point objects in polygon vertex order.
     */
    List<Point> getPointList() {
        Polygon polygon = getPolygon();
        List<Point> pointList = new ArrayList<Point>(polygon.npoints);
        for (int i = 0; i < polygon.npoints; i++) {
            pointList.add(new Point(polygon.xpoints[i], polygon.ypoints[i]));
        }
        return pointList;
    }
}
