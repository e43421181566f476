/*
 * Splits an 8-connected pixel path into consecutive digital straight segments. A segmentLine call
 * resets the DeltaIterator on the point iterator, and then segmentation loops. In each pass
 * movingFrame consumes the first run of identical steps and picks an integer frame (rotation,
 * adjustAxis) in which the path moves right and up. recogniseSegment then extends the segment
 * while each new point keeps the remainder within mu-1..mu+b for slope a/b. Each segment starts
 * where the previous one ended, and the results replace segmentList; all working state is in
 * instance fields, so calls on one instance must not overlap.
 */
package nz.weldavia.imagej.traceroi;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LineSegmentation {

    /**
     * Lets a caller stop segmentation early; it is asked after each segment is added, with that
     * segment's end point.
     */
    public interface EndPointCheck {
        /**
         * @return true if point px,py is acceptable as the final point of the segmentation
         */
        boolean isEndPointAcceptable(int px, int py);
    }

    DeltaIterator deltaIterator;

    List<LineSegment> segmentList;

    public LineSegmentation() {
        deltaIterator = new DeltaIterator();
        segmentList = new ArrayList<LineSegment>();
    }

    /**
     * Turns the points into unit steps with one step of look-ahead: getDelta pulls and caches a
     * step, and repeated calls return that same step until useLastPoint marks it consumed. A jump
     * of more than one pixel or a repeated point throws.
     */
    static class DeltaIterator {
        Point startPoint;
        Point lastPoint;
        Point deltaPoint;
        Iterator<? extends Point> pointIterator;
        private DeltaIterator() {}

        private void reset(Iterator<? extends Point> pointIterator) {
            this.pointIterator = pointIterator;
            // Takes the first point as the start, so the iterator must yield at least one point.
            startPoint = pointIterator.next();
            lastPoint = startPoint;
            deltaPoint = new Point();
            index = 0;
            lastUsedIndex = 0;
            deltaUnused = false;
        }

        boolean deltaUnused;

        /**
         * A fetched but unconsumed step still counts, so hasNext stays true after the source is
         * exhausted.
         */
        public boolean hasNext() {
            return deltaUnused || pointIterator.hasNext();
        }

        int lastUsedIndex;

        int index;

        public int getLastUsedIndex() {
            return lastUsedIndex;
        }

        /**
         * Returns one shared Point that the next fetch overwrites, so callers read its coordinates
         * at once rather than keeping it.
         */
        public final Point getDelta() {
            if(deltaUnused) return deltaPoint;
            final Point nextPoint = pointIterator.next();
            deltaPoint.x = nextPoint.x - lastPoint.x;
            deltaPoint.y = nextPoint.y - lastPoint.y;
            if(deltaPoint.x < -1 || deltaPoint.x > 1 || deltaPoint.y < -1 || deltaPoint.y > 1
               || (deltaPoint.x == 0 && deltaPoint.y == 0) ) {
                throw new RuntimeException("Line must be a sequence of connected points!");
            }
            lastPoint = nextPoint;
            index++;
            deltaUnused = true;
            return deltaPoint;
        }

        public final int getIndex() {
            return index;
        }

        public final Point getP0() {
            return startPoint;
        }

        final void useLastPoint() {
            deltaUnused = false;
            lastUsedIndex = index;
        }
    }

    /**
     * One recognised segment: its end points in image coordinates, slope a/b and offset mu from
     * the local frame, and Euclidean length, e.g. 3.16 for (0,0) to (3,1).
     */
    static class LineSegment {
        double length;
        Point start;
        Point end;
        int mu;
        int a;
        int b;
        LineSegment(int sx, int sy, int ex, int ey, int mu, int a, int b) {
            start = new Point(sx, sy);
            end = new Point(ex, ey);
            this.mu = mu;
            this.a = a;
            this.b = b;
            length = start.distance(end);
        }
    }

    public void segmentLine(Iterator<? extends Point> pointIterator) {
        deltaIterator.reset(pointIterator);
        segmentation();
    }

    /**
     * Limits only the segmentLine(Iterator, int) call that sets it. Every other call segments the
     * whole path.
     */
    int maxSegments = Integer.MAX_VALUE;

    public void segmentLine(Iterator<? extends Point> pointIterator, int maxSegments) {
        this.maxSegments = maxSegments;
        // The finally restores the unlimited cap even when a disconnected path throws, so later
        // calls are not capped.
        try {
            segmentLine(pointIterator);
        } finally {
            this.maxSegments = Integer.MAX_VALUE;
        }
    }

    public LineSegment getFirstSegment(Iterator<? extends Point> pointIterator) {
        segmentLine(pointIterator, 1);
        // Null results when the iterator holds a single point, since no step exists to form a
        // segment.
        if(segmentList.size() < 1) return null;
        return segmentList.get(0);
    }

    public void segmentLine(Iterator<? extends Point> pointIterator, EndPointCheck endPointCheck) {
        deltaIterator.reset(pointIterator);
        segmentation(endPointCheck);
    }

    private int xk;
    private int yk;
    private int xh;
    private int yh;

    private int dx;
    private int dy;
    private int ddx;
    private int ddy;

    // line parameters
    private int a;
    private int b;
    private int Ux;
    private int Uy;
    private int Lx;
    private int Ly;
    private int mu;

    // transformation parameters
    private int alpha;
    private int beta;
    private int delta;
    private int gamma;

    private int psi;
    private int phi;

    private void segmentation(EndPointCheck endPointCheck) {
        segmentList.clear();
        xh =  deltaIterator.getP0().x;
        yh =  deltaIterator.getP0().y;
        while (deltaIterator.hasNext() && segmentList.size() < maxSegments) {
            movingFrame();
            recogniseSegment();
            segmentList.add(new LineSegment(xh, yh, xk, yk, mu, a, b));
            // The check runs after the segment is added, so an accepted point ends the last
            // segment; maxSegments still applies.
            if(endPointCheck.isEndPointAcceptable(xk, yk))
                break; // found a reasonable end point
            xh = xk;
            yh = yk;
        }
    }

    private void segmentation() {
        segmentList.clear();
        xh =  deltaIterator.getP0().x;
        yh =  deltaIterator.getP0().y;
        while (deltaIterator.hasNext() && segmentList.size() < maxSegments) {
            movingFrame();
            recogniseSegment();
            segmentList.add(new LineSegment(xh, yh, xk, yk, mu, a, b));
            xh = xk;
            yh = yk;
        }
    }

    /**
     * Starts a segment at (xh, yh). The do-while always consumes at least one step, so every pass
     * advances, and hasNext is tested before getDelta, which would otherwise pull past the end.
     * Example: path (0,0),(1,0),(2,0),(3,1) gives dx=1, dy=0 and two equal steps, so Lx=2 and (xk,
     * yk)=(2,0); rotation picks the identity frame, and the start is a=1, b=3, mu=0.
     */
    private void movingFrame() {
        xk = xh;
        yk = yh;
        Lx = 0;
        dx = deltaIterator.getDelta().x;
        dy = deltaIterator.getDelta().y;
        do {
            xk += deltaIterator.getDelta().x;
            yk += deltaIterator.getDelta().y;
            Lx++;
            deltaIterator.useLastPoint();
        } while (deltaIterator.hasNext() && deltaIterator.getDelta().x == dx && deltaIterator.getDelta().y == dy);
        rotation();
        if(deltaIterator.hasNext()) {
            ddx = deltaIterator.getDelta().x;
            ddy = deltaIterator.getDelta().y;
            adjustAxis();
        }
        // A diagonal first run gives b=1, slope 1/1; otherwise Lx, the run length, also serves as
        // the lower bound point (Lx, Ly=0) that recogniseSegment updates.
        if(dx != 0 && dy != 0) Lx = 0;
        a = 1;
        b = Lx + 1;
        mu = 0;
        Ly = 0;
        Ux = 0;
        Uy = 0;
    }

    /**
     * Extends the segment point by point. A step is rejected if it is not forward in local x, goes
     * down in local y, or puts r=a*x-b*y outside mu-1..mu+b. A rejected step is left unconsumed,
     * so the next movingFrame begins with it. Continuing the example, step (1,1) gives local (3,1)
     * and r=3-3=0, inside -1..3, so (3,1) joins.
     */
    private void recogniseSegment() {
        int ddxLocal, ddyLocal;
        int xx, yy;
        int xLocal, yLocal;
        while (deltaIterator.hasNext()) {
            ddx = deltaIterator.getDelta().x;
            ddy = deltaIterator.getDelta().y;
            ddxLocal = alpha * ddx + beta * ddy;
            ddyLocal = gamma * ddx + delta * ddy;
            if(ddxLocal <= 0) break;
            if(ddyLocal < 0) break;
            xx = xk + ddx;
            yy = yk + ddy;
            xLocal = alpha * xx + beta * yy + phi;
            yLocal = gamma * xx + delta * yy + psi;
            int r = a * xLocal - b * yLocal;
            if(r < mu - 1 || r > mu + b) break;
            xk = xx;
            yk = yy;
            // A point exactly on either edge widens the segment: a and b are recomputed from the
            // new point and the opposite bound point, and mu from the kept bound point.
            if (r == mu + b) {
                Ux = xLocal - b;
                Uy = yLocal + 1 - a;
                a = yLocal - Ly;
                b = xLocal - Lx;
                mu = a * Lx - b * Ly - b + 1;
            } else if (r == mu - 1) {
                Lx = xLocal - b;
                Ly = yLocal - 1 - a;
                a = yLocal - Uy;
                b = xLocal - Ux;
                mu = a * Ux - b * Uy;
            }
            deltaIterator.useLastPoint();
        }
    }

    /**
     * Maps the first step onto local (1,0) or (1,1) by an integer rotation translated so (xh, yh)
     * becomes the origin. Each of the eight step directions matches exactly one branch; e.g. (0,1)
     * uses x'=y-yh, y'=xh-x.
     */
    private void rotation() {
        if(dx == 1 && dy >=0) {
            alpha = 1;
            beta = 0;
            phi = -xh;
            gamma = 0;
            delta = 1;
            psi = -yh;
        } else if(dx <=0 && dy == 1) {
            alpha = 0;
            beta =  1;
            phi = -yh;
            gamma =-1;
            delta = 0;
            psi = xh;
        } else if(dx == -1 && dy <= 0) {
            alpha = -1;
            beta = 0;
            phi = xh;
            gamma = 0;
            delta = -1;
            psi = yh;
        } else if(dx >= 0 && dy == -1) {
            alpha = 0;
            beta = -1;
            phi = yh;
            gamma =1;
            delta = 0;
            psi = -xh;
        }
    }

    /**
     * Looks at the step after the first run and may mirror or swap the local axes; e.g. a run of
     * (1,0) followed by (1,-1) flips local y, so that step becomes local (1,1).
     */
    private void adjustAxis() {
        if(dy == 0 && ddx == dx && ddy == -dx)
            changeVerticalAxis();
        else if(dx == 0 && ddx == dy && ddy == dy)
            changeHorizontalAxis();
        else if((dx == dy && ddx == 0 && ddy == dy) || (dx == -dy && ddx == dx && ddy == 0))
            exchangeAxis();
    }

    /**
     * The offset is negated with its coefficient so the start point still maps to local zero.
     */
    private void changeVerticalAxis() {
        if(delta != 0) {
            delta = - delta;
            psi = - psi;
        } else if(beta != 0) {
            beta = - beta;
            phi = - phi;
        }
    }

    private void changeHorizontalAxis() {
        if(alpha != 0) {
            alpha = - alpha;
            phi = - phi;
        } else if(gamma != 0 ) {
            gamma = - gamma;
            psi = - psi;
        }
    }

    /**
     * Swaps the local x and y formulas, offsets included.
     */
    private void exchangeAxis() {
        int tmp = alpha;
        alpha = gamma;
        gamma = tmp;
        tmp = beta;
        beta = delta;
        delta = tmp;
        tmp = phi;
        phi = psi;
        psi = tmp;
    }

}
