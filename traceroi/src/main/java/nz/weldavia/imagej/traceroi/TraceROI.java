package nz.weldavia.imagej.traceroi;

import ij.IJ;
import ij.IJEventListener;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.measure.Calibration;
import ij.plugin.Straightener;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import imagescience.feature.Differentiator;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.FloatImage;
import imagescience.image.Image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import nz.weldavia.imagej.common.AbstractParameter;
import nz.weldavia.imagej.common.BooleanParameter;
import nz.weldavia.imagej.common.DoubleParameter;
import nz.weldavia.imagej.common.Parameter;

/**
 * ImageJ PlugInFilter for interactive ridge tracing of segments, stored as
 * TracingRoi objects in the ROI manager.
 */
public class TraceROI implements PlugInFilter, MouseListener, MouseMotionListener, KeyListener, IJEventListener,
        ImageListener {
    /**
     * Constructor called by ImageJ
     */
    public TraceROI() {
        parameterList = new ArrayList<Parameter>();
        parameterList.add(sigmaParameter);
        parameterList.add(gammaParameter);
        parameterList.add(snapParameter);
        parameterList.add(widthParameter);
        parameterList.add(silentParameter);
    }

    /**
     * setup method, called by ImageJ, deals with case where only a menu item is
     * invoked and no image is running.
     * 
     * @param command
     *            command section following the first colon in the
     *            {@code @plugin} header, e.g. {@code "uninstall"},
     *            {@code "remove"}, {@code "sort"}, {@code "join"},
     *            {@code "straighten"} or {@code "setup"}
     * @param imgPlus
     *            reference to the image to be processed
     * @return DONE for the commands that finish here, otherwise a bitwise-OR'd combination of
     *         DOES_XXX constants
     */
    public int setup(String command, ImagePlus imgPlus) {
        imgInvoked = imgPlus;
        if (null != imgInvoked)
            canvasInvoked = imgInvoked.getCanvas();
        AbstractParameter.loadParameters(parameterList);

        if (command.equalsIgnoreCase("uninstall")) {
            uninstall();
            return DONE;
        } else if (command.equalsIgnoreCase("remove")) {
            removeIcon();
            return DONE;
        } else if (command.equalsIgnoreCase("sort")) {
            // A running instance holds the live manager and roi list, so it does the work.
            // Otherwise this instance initialises its own manager first.
            if (theInstance != null) {
                theInstance.sortAllRois();
            } else {
                initializeRoiManager();
                sortAllRois();
            }
            return DONE;
        } else if (command.equalsIgnoreCase("join")) {
            if (silentParameter.value
                    || IJ.showMessageWithCancel("TraceROI", "Join all subsegments (irreversible)?")) {
                if (theInstance != null) {
                    theInstance.joinAllSubSegments();
                } else {
                    initializeRoiManager();
                    joinAllSubSegments();
                }
            }
            return DONE;
        } else if (command.equalsIgnoreCase("straighten"))
            pluginMode = PluginMode.STRAIGHTEN;
        else
            pluginMode = PluginMode.TRACING;

        if (command.equalsIgnoreCase("setup")) {
            AbstractParameter.showOptionsDialog(parameterList, "TraceROI parameters");
            return DONE;
        }
        // Straightening accepts any type. Tracing excludes RGB, and neither mode changes pixels.
        if (pluginMode == PluginMode.STRAIGHTEN)
            return DOES_ALL + NO_CHANGES;
        else
            return DOES_8G + DOES_16 + DOES_32 + NO_CHANGES;
    }

    /**
     * run method called by ImageJ. In straighten mode straightens all segments,
     * otherwise performs the preprocessing for tracing, internally calling
     * {@code TraceROI.install()}
     * 
     * @param imgProc
     *            pointer to the image processor for the image to be traced
     */
    public void run(ImageProcessor imgProc) {
        procInvoked = imgProc;
        if (pluginMode == PluginMode.STRAIGHTEN) {
            initializeRoiManager();
            straightenAll();
            return;
        }
        // **** Cost function ****
        // Compute the geometric part of the cost from the Hessian at every
        // point to derive the cost_lambda image as well as the direction
        // field (vx,vy per point)
        // ***********************

        // Parameters
        double scale = sigmaParameter.value;

        // Auxiliaries
        ImageProcessor imgProcessor = imgProc.convertToFloatProcessor();
        // FloatImage is built from an ImagePlus, so the float copy is wrapped in a temporary one.
        ImagePlus img = new ImagePlus("temp", imgProcessor);
        FloatImage floatImage = new FloatImage(img);
        Differentiator differentiator = new Differentiator();
        Coordinates coords = new Coordinates();
        Dimensions dims = floatImage.dimensions();

        // Compute the second order derivates (Hessian)
        Image imgHxx = differentiator.run(floatImage.duplicate(), scale, 2, 0, 0);
        Image imgHxy = differentiator.run(floatImage.duplicate(), scale, 1, 1, 0);
        Image imgHyy = differentiator.run(floatImage.duplicate(), scale, 0, 2, 0);

        // Track the smallest projected eigenvalue min_lambda_p to normalize
        // the cost
        double min_lambda_p = Double.MAX_VALUE;
        // The per-pixel values are kept because the normalising minimum is known only after the
        // whole first pass.
        Image i_lambdaph = new FloatImage(dims);
        procCostLambda = new FloatProcessor(dims.x, dims.y);
        procVx = new FloatProcessor(dims.x, dims.y);
        procVy = new FloatProcessor(dims.x, dims.y);

        // For each pixel
        for (coords.y = 0; coords.y < dims.y; ++coords.y)
            for (coords.x = 0; coords.x < dims.x; ++coords.x) {
                // Get the local Hessian values
                double hxx = imgHxx.get(coords);
                double hxy = imgHxy.get(coords);
                double hyy = imgHyy.get(coords);

                // Compute the eigenvalues of the Hessian
                double trace = hxx + hyy;
                double det = hxx * hyy - hxy * hxy;
                // Mathematically trace^2/4 - det equals (hxx-hyy)^2/4 + hxy^2, which is never
                // negative. Example: hxx=2, hyy=0, hxy=0 gives discr 1, lambda1 2, lambda2 0.
                double discr = Math.sqrt(trace * trace / 4 - det);
                double lambda1 = trace / 2 + discr;
                double lambda2 = trace / 2 - discr;

                // Compute the associated eigenvectors (not of unit length
                // here, normalized later)
                double v1x, v1y, v2x, v2y;
                // With hxy exactly 0 the general form would give the zero vector for the
                // eigenvalue equal to hyy, so the axis vectors are used instead: lambda1 belongs
                // to x when hxx >= hyy, otherwise to y.
                if (hxy == 0) {
                    v1x = hxx >= hyy ? 1 : 0;
                    v1y = 1 - v1x;
                    v2x = v1y;
                    v2y = v1x;
                }else {
                    // For a symmetric 2x2 Hessian, (lambda - hyy, hxy) satisfies H v = lambda v,
                    // because (lambda-hxx)(lambda-hyy) = hxy^2. A nonzero hxy keeps both vectors
                    // nonzero, so the division by norm below is defined.
                    v1x = lambda1 - hyy;
                    v1y = hxy;
                    v2x = lambda2 - hyy;
                    v2y = hxy;
                }

                // Project the lambdas using alpha = -1/3
                double lambda_p1 = lambda1 + alpha * lambda2;
                double lambda_p2 = lambda2 + alpha * lambda1;

                // Take the one of larger magnitude, with the direction of the
                // other eigenvector
                double lambda_ph, vx, vy;
                // The larger-magnitude eigenvalue sets the ridge strength. The direction stored is
                // the eigenvector of the other eigenvalue, the direction of least curvature.
                if (Math.abs(lambda1) > Math.abs(lambda2)) {
                    lambda_ph = lambda_p1;
                    vx = v2x;
                    vy = v2y;
                }else {
                    lambda_ph = lambda_p2;
                    vx = v1x;
                    vy = v1y;
                }
                double norm = Math.sqrt(vx * vx + vy * vy);
                // Keep the smallest projected eigenvalue
                if (lambda_ph < min_lambda_p)
                    min_lambda_p = lambda_ph;

                // Set the local images
                i_lambdaph.set(coords, lambda_ph);
                procVx.setf(coords.x, coords.y, (float) (vx / norm));
                procVy.setf(coords.x, coords.y, (float) (vy / norm));
            }

        // Compute the cost of the geometry term associated to each pixel
        for (coords.y = 0; coords.y < dims.y; ++coords.y)
            for (coords.x = 0; coords.x < dims.x; ++coords.x) {

                // Get the previously computed lambda_ph value
                double neuriteness = i_lambdaph.get(coords);

                // Normalize
                if (neuriteness >= 0)
                    // non-negative values are not considered neuriteness, so
                    // they are put to 0
                    neuriteness = 0;
                else
                    neuriteness = neuriteness / min_lambda_p;
                // Set the geometry cost associated to the computed local image
                // values
                double cost_lambda = 1. - neuriteness;

                // set the local corresponding value for this image
                procCostLambda.setf(coords.x, coords.y, (float) cost_lambda);
            }

        // The canvas is listened to only once the cost images are complete, so no click reaches
        // them before. Uninstalling first drops the listeners of any earlier instance.
        uninstall();
        install();
    }

    /**
     * uninstall method, removes all instances of TraceROI from the main window and
     * image window
     */
    void uninstall() {
        // Safety
        if (theInstance != null && theInstance != this)
            theInstance.uninstall();
        IJ.removeEventListener(this);
        ImagePlus.removeImageListener(this);

        theInstance = null;

        // No canvas exists when setup ran without an image.
        if (null == canvasInvoked)
            return;

        // Every TraceROI listener on the canvas is removed, not only this instance's.
        for (MouseListener ml : canvasInvoked.getMouseListeners())
            if (ml instanceof TraceROI)
                canvasInvoked.removeMouseListener(ml);
        for (MouseMotionListener mml : canvasInvoked.getMouseMotionListeners())
            if (mml instanceof TraceROI)
                canvasInvoked.removeMouseMotionListener(mml);
        for (KeyListener kl : canvasInvoked.getKeyListeners())
            if (kl instanceof TraceROI)
                canvasInvoked.removeKeyListener(kl);
    }

    /**
     * removeIcon method, uninstalls the current instance and restores the default
     * set of tools.
     */
    static void removeIcon() {
        if (!silentParameter.value
                && !IJ.showMessageWithCancel("TraceROI", "Reset toolbar (all custom tools and macros will be uninstalled)?"))
            return;

        if (theInstance != null)
            theInstance.uninstall();

        Toolbar.restoreTools();
    }

    /**
     * install method, places TraceROI into the main window toolbar, and starts
     * listening to the canvas from the image(s).
     */
    void install() {
        // Listen to the canvas
        canvasInvoked.addMouseListener(this);
        canvasInvoked.addMouseMotionListener(this);
        canvasInvoked.addKeyListener(this);
        IJ.addEventListener(this);
        ImagePlus.addImageListener(this);

        // Add the tool to the Toolbar
        thisToolID = Toolbar.getInstance().addTool("TraceROI - C0a0L18f8L818f");
        // -1 means the toolbar refused the tool. Install then fails before any auxiliaries are
        // computed.
        if (thisToolID == -1) {
            throw new RuntimeException("Could not add tool");
        }

        // Auxiliaries
        calcNeighbourUnitVectors();
        widthImg = procInvoked.getWidth();
        heightImg = procInvoked.getHeight();
        totalPixelsImg = procInvoked.getPixelCount();
        initializeRoiManager();

        // Done with init, set itself as currently in use and select our tool
        theInstance = this;
        Toolbar.getInstance().setTool(thisToolID);
    }

    // IJEventListener##################################################################

    /**
     * eventOccurred method, on a tool change refreshes the roi list if our tool
     * is selected, otherwise stops any active tracing
     * 
     * @param eventID
     *            the IJ event type
     */
    public void eventOccurred(int eventID) {
        if (eventID == IJEventListener.TOOL_CHANGED) {
            if (Toolbar.getToolId() == thisToolID)
                updateRoiList();
            else if (startPoint != null)
                stopTracing();
        }
    }

    // ImageListener##########################################################################

    /**
     * image opened event, ignored
     * @param imp - the image opened
     */
    @Override
    public void imageOpened(ImagePlus imp) {}

    /**
     * Calls uninstall method when the traced image is closed
     * 
     * @param imp - the image closed
     */
    @Override
    public void imageClosed(ImagePlus imp) {
        // Closing any other image leaves the tool installed.
        if (imp == imgInvoked)
            uninstall();
    }

    /**
     * image updated event, ignored
     * @param imp - the image updated
     */
    @Override
    public void imageUpdated(ImagePlus imp) {}

    // MouseMotionListener##############################################################

    /**
     * mouseMoved method. When not tracing, looks for a roi handle under the cursor
     * (unless alt is held); while tracing, draws the path to the cursor.
     * 
     * @param e the mouse movement event (a single movement, not a dragging motion)
     */
    public void mouseMoved(MouseEvent e) {
        int sx = e.getX();
        int sy = e.getY();

        // The state is reset on every move so a handle from an earlier position never stays
        // selectable.
        roiUnderCursor = null;
        roiHandleUnderCursor = -1;
        editMode = EditMode.NORMAL;

        boolean disableSelect = e.isAltDown();

        // Tracing never survives a switch to another tool.
        if (Toolbar.getToolId() != thisToolID) {
            if (startPoint != null) {
                assert (false);
                stopTracing();
            }
            return;
        }

        // if not currently tracing..
        if (startPoint == null) {
            // check segments
            Roi roi = imgInvoked.getRoi();
            int handle;
            // isHandle takes the screen coordinates of the event. The selected roi is checked
            // before the other tracing rois.
            if (!disableSelect && roi != null && roi instanceof TracingRoi && (handle = roi.isHandle(sx, sy)) >= 0) {
                roiUnderCursor = (TracingRoi) roi;
                roiHandleUnderCursor = handle;
                canvasInvoked.setCursor(handCursor);
                editMode = EditMode.HANDLE_SELECTABLE;
            }
            else {
                // check other segments
                if (!disableSelect) {
                    for (TracingRoi nextRoi : tracingRois) {
                        if (nextRoi instanceof TracingRoi && (handle = nextRoi.isHandle(sx, sy)) >= 0) {
                            roiUnderCursor = nextRoi;
                            roiHandleUnderCursor = handle;
                            canvasInvoked.setCursor(handCursor);
                            editMode = EditMode.ROI_SELECTABLE;
                            break;
                        }
                    }
                }
                else {
                    // reset
                    canvasInvoked.setCursor(crosshairCursor);
                }
            }
        }
        else {
            processMouseEvent(e, MouseEventType.MOUSE_MOVED);
        }
    }

    // MouseListener#
    // ###########################################################################################

    /**
     * mouseClicked method
     * 
     * @param e the MouseEvent
     * a middle button click is consumed
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON2) {
            e.consume();
            return;
        }
    }

    /**
     * mousePressed method
     * @param e the MouseEvent
     * a middle button press is consumed
     */
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON2) {
            e.consume();
            return;
        }
    }

    /**
     * mouseEntered method
     * @param e the MouseEvent, ignored
     */
    public void mouseEntered(MouseEvent e) { }

    /**
    * mouseExited method
    * @param e the MouseEvent, ignored
    */
    public void mouseExited(MouseEvent e) { }

    /**
     * mouseDragged method, ignored
     * @param e the MouseEvent, ignored
     */
    public void mouseDragged(MouseEvent e) { }

    /**
     * mouseReleased method. A middle release clears the start point and is consumed.
     * A left release selects a roi or handle, stops tracing on double click, or
     * otherwise calls processMouseEvent( , MOUSE_CLICKED).
     * @param e the MouseEvent
     */
    public void mouseReleased(MouseEvent e) {
        int sx = e.getX();
        int sy = e.getY();

        if (Toolbar.getToolId() != thisToolID)
            return;

        if (e.getButton() == MouseEvent.BUTTON2) {
            startPoint = null;
            e.consume();
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        // With the space bar held, the click belongs to panning, not tracing.
        if (IJ.spaceBarDown())
            return;

        // The first click of a double click has already been handled as a single click. The second
        // one only ends the trace.
        if (e.getClickCount() >= 2) {
            // stop tracing on double click
            stopTracing();
            return;
        }

        // No active tracing
        if (startPoint == null) {
            if (editMode == EditMode.HANDLE_SELECTABLE) {
                // A terminal handle resumes tracing from that end. The first handle means new
                // points go in front of the segment.
                if (roiUnderCursor.isHandleTerminal(roiHandleUnderCursor)) {
                    previousSubsegment = roiUnderCursor;
                    reverseTrace = roiUnderCursor.isHandleFirst(roiHandleUnderCursor);
                    beginTrace((Graphics2D) canvasInvoked.getGraphics(), roiUnderCursor.getHandlePoint(roiHandleUnderCursor));
                }
                else {
                    // start dragging handle
                    roiUnderCursor.mouseDownInHandle(roiHandleUnderCursor, sx, sy);
                }
                return;
            }
            else if (editMode == EditMode.ROI_SELECTABLE) {
                // After selection the roi's own handles become active on the next move.
                roiManager.select(roiManager.getRoiIndex(roiUnderCursor));
                editMode = EditMode.HANDLE_SELECTABLE;
                return;
            }
        }
        processMouseEvent(e, MouseEventType.MOUSE_CLICKED);
    }

    /**
     * processMouseEvent method, handles a mouse event. Shift gives a manual straight segment instead of an
     * automatic Dijkstra trace, ctrl disables snapping to the lowest cost point near the cursor.
     * The Dijkstra search runs in another thread and reports paths through a callback.
     * @param e the MouseEvent, used to determine if shift or ctrl are held
     * @param type the MouseEventType (CLICKED or MOVED) used to determine if a new point is set or the path is only drawn
     */
    void processMouseEvent(MouseEvent e, MouseEventType type) {
        // getCursorLoc gives image coordinates, as used by the cost images.
        Point cursorPoint = canvasInvoked.getCursorLoc();
        boolean manualTrace = e.isShiftDown();
        boolean disableSnap = e.isControlDown();

        Point targetPoint;
        if (disableSnap)
            targetPoint = cursorPoint;
        else
            targetPoint = findLowestLambdaCost(cursorPoint);

        Graphics2D g2d = (Graphics2D) canvasInvoked.getGraphics();

        // Delete last traces
        canvasInvoked.paint(g2d); // Refresh screen

        if (type == MouseEventType.MOUSE_CLICKED) {

            if (null == startPoint) {
                previousSubsegment = null;
                reverseTrace = false;
                beginTrace(g2d, targetPoint);
            }
            else {

                // double check point is not the same as previous clicked one
                if (targetPoint.x == startPoint.x && targetPoint.y == startPoint.y)
                    return;

                if (manualTrace) {
                    // draw a line from the start point to targetPoint,
                    // extending the previous manual subsegment if there is one
                    List<Point> pointList = new ArrayList<Point>();
                    Polygon segmentPolygon;
                    boolean replaceLast;
                    SegmentIndexes segmentIndexes;

                    // A manual click after a manual subsegment extends and replaces that
                    // subsegment under the same indexes, instead of adding a new one.
                    if (null != previousSubsegment && previousSubsegment.isManualSegment) {
                        segmentPolygon = previousSubsegment.getPolygon();
                        replaceLast = true;
                        segmentIndexes = new SegmentIndexes();
                        segmentIndexes.copyFrom(previousSubsegment);
                    }
                    else {
                        segmentPolygon = new Polygon();
                        segmentPolygon.addPoint(startPoint.x, startPoint.y);
                        replaceLast = false;
                        segmentIndexes = getNextSegmentIndexes();
                    }

                    // In a reverse trace the new point goes in front so the polygon still runs
                    // toward the segment's start.
                    if (reverseTrace) {
                        pointList.add(targetPoint);
                        addPolygonToPointList(pointList, segmentPolygon);
                    }
                    else {
                        addPolygonToPointList(pointList, segmentPolygon);
                        pointList.add(targetPoint);
                    }

                    TracingRoi roi = TracingRoi.createTracingRoiFromPoints(pointList, segmentIndexes);
                    roi.isManualSegment = true;
                    if (replaceLast)
                        replaceInRoiManager(previousSubsegment, roi);
                    else
                        addRoi(roi);

                    // The manager's own instance is looked up again by segment and subsegment
                    // index, so later getRoiIndex lookups in replaceInRoiManager find it.
                    previousSubsegment = regetRoi(roi);
                    beginTrace(g2d, targetPoint);

                }
                else {

                    dijkstraRunnable.dijkstraFindPath(targetPoint.x, targetPoint.y, true, new FoundPathCallBack() {
                        @Override
                        public void foundPath(final DijkstraRunnable.Vertex vertexEnd) {
                            // The search is stopped before the subsegment is stored. Tracing then
                            // restarts from targetPoint, so the next subsegment begins where this
                            // one ends. The restart joins the search thread, which may be the one
                            // calling here, so the rest runs on the event dispatch thread.
                            dijkstraRunnable.signalStop();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    List<DijkstraRunnable.Vertex> pointListPath = createPathPoints(vertexEnd);
                                    TracingRoi roi = createPathRoi(pointListPath, true);
                                    addRoi(roi);

                                    previousSubsegment = regetRoi(roi);

                                    // Continue tracing from end of last path
                                    beginTrace(g2d, targetPoint);
                                }
                            });
                        }

                    });
                }
            }
        }

        else if (type == MouseEventType.MOUSE_MOVED) {
            if (manualTrace) {
                drawLine(g2d, startPoint, targetPoint);
            }
            else {
                // Only the most recent target is drawn, because each move replaces the pending
                // request of an earlier move.
                dijkstraRunnable.dijkstraFindPath(targetPoint.x, targetPoint.y, false, new FoundPathCallBack() {
                    @Override
                    public void foundPath(DijkstraRunnable.Vertex vertexEnd) {
                        drawPath(g2d, vertexEnd);
                    }
                });
            }
        }
    }
    
    // KeyListener#######################################################################################
    public void keyTyped(KeyEvent e) {}
    public void keyPressed(KeyEvent e) {}

    /**
     * keyReleased method, simply looks for the escape key being released and calls stopTracing if necessary
     * @param e the KeyEvent
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            stopTracing();
            e.consume();
        }
    }

    // #################################################################

    /**
     * drawPoint method, draws a point marker at the specified location
     * @param g2d the current graphics object to draw on
     * @param point the point location to draw the marker at
     * Draws a 3 pixel radius box, coloured with colorDraw (red)
     */
    void drawPoint(Graphics2D g2d, Point point) {
        int screenX = canvasInvoked.screenX(point.x);
        int screenY = canvasInvoked.screenY(point.y);

        g2d.setColor(colorDraw);
        // With pointSize 7 and pointRadius 3, the box spans x-3 to x+4.
        g2d.drawRect(screenX - pointRadius, screenY - pointRadius, pointSize, pointSize);
    }

    /**
     * drawLine method, draws a line of one pixel's width coloured by colorDraw (red) from point a to point b
     * @param g2d the current Graphics2D object to draw on
     * @param a the start point
     * @param b the end point
     */
    void drawLine(Graphics2D g2d, Point a, Point b) {
        g2d.setColor(colorDraw);
        g2d.setStroke(strokeOnePxWide);

        int screenX1 = canvasInvoked.screenX(a.x);
        int screenY1 = canvasInvoked.screenY(a.y);

        int screenX2 = canvasInvoked.screenX(b.x);
        int screenY2 = canvasInvoked.screenY(b.y);

        g2d.drawLine(screenX1, screenY1, screenX2, screenY2);

        g2d.drawRect(screenX1 - pointRadius, screenY1 - pointRadius, pointSize, pointSize);
        g2d.drawRect(screenX2 - pointRadius, screenY2 - pointRadius, pointSize, pointSize);
    }

    /**
     * drawPath method, follows a back-linked Dijkstra path from its end vertex and draws it on the canvas
     * (including marker boxes at start and end)
     * @param g2d the current Graphics2D object to draw on
     * @param vertexEnd the end vertex of the path
     */
    void drawPath(Graphics2D g2d, DijkstraRunnable.Vertex vertexEnd) {
        g2d.setColor(colorDraw);
        g2d.setStroke(strokeOnePxWide);

        // -1 marks that no previous vertex exists yet, so the end vertex gets a box instead of a
        // line. The start vertex gets its box after the loop.
        int screenX1 = -1, screenY1 = -1;
        int screenX2, screenY2;

        DijkstraRunnable.Vertex vertexNext = vertexEnd;

        while (vertexNext != null) {
            screenX2 = screenX1;
            screenY2 = screenY1;

            screenX1 = canvasInvoked.screenX(vertexNext.x);
            screenY1 = canvasInvoked.screenY(vertexNext.y);

            if (screenX2 == -1)
                g2d.drawRect(screenX1 - pointRadius, screenY1 - pointRadius, pointSize, pointSize);
            else
                g2d.drawLine(screenX1, screenY1, screenX2, screenY2);

            vertexNext = vertexNext.previous;
        }

        g2d.drawRect(screenX1 - pointRadius, screenY1 - pointRadius, pointSize, pointSize);
    }

    /**
     * createPathPoints method, inverts the order in which the vertices appear
     * @param vertexEnd the end vertex of the path
     * @return the list of path points, starting at the start vertex and ending on the end vertex of the drawn Path, including these vertices
     */
    List<DijkstraRunnable.Vertex> createPathPoints(DijkstraRunnable.Vertex vertexEnd) {
        List<DijkstraRunnable.Vertex> pointListPath = new ArrayList<DijkstraRunnable.Vertex>();

        DijkstraRunnable.Vertex vertexNext = vertexEnd;
        while (vertexNext != null) {
            pointListPath.add(vertexNext);
            vertexNext = vertexNext.previous;
        }

        // The vertices are linked from the end back to the start, so reversing gives start-to-end
        // order.
        Collections.reverse(pointListPath);
        return pointListPath;
    }

    /**
     * createPathRoi method, Constructs a TracingRoi instance from a series of points, possibly simplifying the path to line segments.
     * @param points the series of points
     * @param simplified whether to simplify the path with LineSegmentation, keeping only the segment end points, or use all points
     * @return a TracingRoi instance drawn from the points as a single subsegment
     */
    TracingRoi createPathRoi(List<? extends Point> points, boolean simplified) {
        List<? extends Point> pointsToUse;
        if (simplified) {
            LineSegmentation lineSegmenter = new LineSegmentation();
            lineSegmenter.segmentLine(points.iterator());

            List<Point> simplifiedPoints = new ArrayList<Point>();
            // The simplified path is the start of the first line segment followed by the end of
            // every line segment.
            simplifiedPoints.add(lineSegmenter.segmentList.get(0).start);
            for (LineSegmentation.LineSegment lineSegment : lineSegmenter.segmentList) {
                simplifiedPoints.add(lineSegment.end);
            }
            pointsToUse = simplifiedPoints;
        }
        else {
            pointsToUse = points;
        }
        // In a reverse trace the path starts at the first handle of the segment being extended.
        // Reversing makes the new subsegment end where the segment begins, matching its index 1.
        // When simplified is false, this reverses the caller's list in place.
        if (reverseTrace)
            Collections.reverse(pointsToUse);
        // getNextSegmentIndexes renames existing rois in a reverse trace, so it is called once per
        // new subsegment.
        return TracingRoi.createTracingRoiFromPoints(pointsToUse, getNextSegmentIndexes());
    }

    /**
     * beginTrace method, draws a point marker at the specified location and starts the dijkstra thread
     * @param targetPoint the location to draw the marker on, and from which to trace a Dijkstra path
     * @param g2d the current graphics 2d object
     */
    void beginTrace(Graphics2D g2d, Point targetPoint) {
        drawPoint(g2d, targetPoint);
        startPoint = targetPoint;
        startDijkstraThread();
    }

    /**
     * stopTracing method, ends a trace operation, resets the start point and previous subsegment and repaints the canvas
     */
    void stopTracing() {
        // The pending callback is dropped first so a path found after stopping is not added.
        dijkstraRunnable.resetEndIndex();
        dijkstraRunnable.signalStop();

        startPoint = null;
        previousSubsegment = null;

        canvasInvoked.paint(canvasInvoked.getGraphics());
    }

    /**
     * startDijkstraThread method, ends any existing dijkstra thread and starts a new one
     */
    void startDijkstraThread() {
        // The old thread must have ended before initDijkstra clears vertexArray and the queue,
        // because both are shared with it. An interrupt while joining is ignored and the restart
        // goes ahead.
        dijkstraRunnable.signalStop();
        try {
            if (null != dijkstraThread)
                dijkstraThread.join();
        }
        catch (InterruptedException e) {}

        dijkstraRunnable.initDijkstra(startPoint.x, startPoint.y);
        dijkstraThread = new Thread(dijkstraRunnable);
        dijkstraThread.start();
    }

    // Runnable to run Dijkstra in a separate thread, so paths can be
    // requested while the search is still going on
    class DijkstraRunnable implements Runnable {
        // No start is current before the first trace.
        int indexStart = -1;
        volatile int indexEnd;

        // Reused between each findPath call
        PriorityQueue<Vertex> dijkstraQueue;
        Vertex[] vertexArray;

        volatile boolean continueRunning;
        volatile FoundPathCallBack callback;
        // Set while a click waits for its path.
        volatile boolean clickPending;

        @Override
        public void run() {
            // run sets the flag itself, so a restarted thread resumes even after an earlier
            // signalStop.
            continueRunning = true;
            dijkstraRun();
        }

        // Resets the search to start from the given pixel, unless it is
        // already the start pixel
        void initDijkstra(int x, int y) {
            int index = xyToIndex(x, y);
            // When the start pixel is unchanged, the visited vertices and the queue frontier are
            // kept. The new thread in startDijkstraThread then resumes the paused search instead
            // of starting again from cost 0.
            if (index == indexStart)
                return;
            indexStart = index;

            // One array for the whole process, to avoid allocating memory for
            // each run
            if (vertexArray == null)
                vertexArray = new Vertex[totalPixelsImg];
            else
                Arrays.fill(vertexArray, null);

            if (dijkstraQueue == null)
                dijkstraQueue = new PriorityQueue<Vertex>(1024);
            else
                dijkstraQueue.clear();

            Vertex vertex = createVertex(x, y, index);
            vertex.cost = 0;
            dijkstraQueue.add(vertex);

            resetEndIndex();
        }

        void signalStop() {
            continueRunning = false;
        }

        void resetEndIndex() {
            indexEnd = -1;
            callback = null;
            clickPending = false;
        }

        /**
         * Each request replaces indexEnd and callback, so a vertex settled for an older request
         * must not trigger the newer callback. Resetting afterwards makes each request answer at
         * most once.
         */
        synchronized void callCallback(Vertex vertex) {
            // An older request may have been replaced in the meantime, so
            // double check the end index before calling, then reset
            if (vertex.index == indexEnd && callback != null)
                callback.foundPath(vertex);
            resetEndIndex();
        }

        /**
         * A target that is already settled is answered at once. Otherwise the running search
         * answers when it settles that pixel. If the search stops first, no answer comes. The
         * request is made under the lock of callCallback, so an answer in progress cannot reset it.
         * A move does not replace a click that still waits, so the click's subsegment is added.
         */
        synchronized void dijkstraFindPath(int xend, int yend, boolean click, FoundPathCallBack callback) {
            if (clickPending && !click)
                return;
            clickPending = click;
            indexEnd = xyToIndex(xend, yend);
            Vertex vertex = vertexArray[indexEnd];
            this.callback = callback;
            if (vertex != null && vertex.visited) {
                callCallback(vertex);
                return;
            }
        }

        void dijkstraRun() {
            double gamma = gammaParameter.value;
            double cmpl_gamma = 1.0 - gamma;

            Vertex vertexCur;
            // The head vertex is taken off the queue before its neighbours are relaxed, since a
            // neighbour relaxed through float rounding to a slightly lower cost would take the head.
            // continueRunning is checked only at the top of the loop, so a stop request always
            // lets the current vertex finish relaxing its neighbours. An emptied queue ends the
            // run with every reachable pixel visited.
            while (continueRunning && (vertexCur = dijkstraQueue.poll()) != null) {

                vertexCur.visited = true;

                if (indexEnd == vertexCur.index)
                    callCallback(vertexCur);

                double vXCur = procVx.getf(vertexCur.index);
                double vYCur = procVy.getf(vertexCur.index);

                // For each neighbour
                for (int i = 0; i < neighboursDx.length; i++) {

                    // Get the position of the neighbor
                    int neighbourX = vertexCur.x + neighboursDx[i];
                    int neighbourY = vertexCur.y + neighboursDy[i];

                    // Check if the neighbour is not outside image
                    if (neighbourX < 0 || neighbourY < 0 || neighbourX >= widthImg || neighbourY >= heightImg)
                        continue;

                    // Check if we have not already visited this neighbour
                    int neighbourIndex = xyToIndex(neighbourX, neighbourY);

                    Vertex neighbourVertex = vertexArray[neighbourIndex];
                    if (neighbourVertex == null) {
                        neighbourVertex = createVertex(neighbourX, neighbourY, neighbourIndex);
                    }
                    else if (neighbourVertex.visited)
                        continue;

                    // Get the pixel geometrical cost
                    double lambdaCost = procCostLambda.getf(neighbourIndex);

                    // Get the cost due to the direction of move
                    double vXNeighbour = procVx.getf(neighbourIndex);
                    double vYNeighbour = procVy.getf(neighbourIndex);
                    double dotProductTo = vXCur * neighboursHatDx[i] + vYCur * neighboursHatDy[i];
                    double dotProductFrom = vXNeighbour * neighboursHatDx[i] + vYNeighbour * neighboursHatDy[i];
                    // vCost is in [0,1]. It is 0 when both direction vectors lie along the step,
                    // in either sense because of abs, and 1 when they are perpendicular to it.
                    // Example: vCur = (1,0) on a diagonal step (0.707,-0.707) gives sqrt(1-0.707)
                    // = 0.541 for that half.
                    double vCost = (Math.sqrt(1.0 - Math.abs(dotProductTo)) + Math
                            .sqrt(1.0 - Math.abs(dotProductFrom))) / 2.0;

                    // Compute the weighted sum of 2 costs associated to the
                    // neighbor
                    double totalCost = vertexCur.cost + gamma * lambdaCost + cmpl_gamma * vCost;

                    // Check if we have reached a better cost for this neighbor
                    if (totalCost < neighbourVertex.cost) {

                        // Re-insert so the queue picks up the new cost
                        dijkstraQueue.remove(neighbourVertex);
                        neighbourVertex.cost = totalCost;
                        neighbourVertex.previous = vertexCur;
                        dijkstraQueue.add(neighbourVertex);

                    }
                }

            }

        }

        Vertex createVertex(int x, int y, int index) {
            Vertex vertex = new Vertex(x, y, index);
            vertexArray[index] = vertex;
            return vertex;
        }

        /**
         * Vertex extends Point so path lists can be passed where List<? extends Point> is
         * expected.
         */
        class Vertex extends Point implements Comparable<Vertex> {
            int index;
            Vertex previous;
            boolean visited;
            double cost;

            Vertex(int x, int y, int index) {
                visited = false;
                // An infinite start cost lets the first relaxation always succeed.
                cost = java.lang.Double.POSITIVE_INFINITY;
                this.x = x;
                this.y = y;
                this.index = index;
            }

            @Override
            public int compareTo(Vertex o) {
                if (cost < o.cost)
                    return -1;
                else if (cost == o.cost)
                    return 0;
                else
                    return 1;
            }
        }

    }

    /**
     * calcNeighbourUnitVectors method, (re)calculates the unit vectors pointing to neighbours in indices 0-7 accounting for the pixel calibration
     * Called by install()
     */
    void calcNeighbourUnitVectors() {
        Calibration cal = imgInvoked.getCalibration();
        double xPerPix = cal.getX(1);
        double yPerPix = cal.getY(1);

        for (int i = 0; i < neighboursDx.length; i++) {
            // neighbour deltas in calibrated units
            double raw_dx = neighboursDx[i] * xPerPix;
            double raw_dy = neighboursDy[i] * yPerPix;
            // length of the neighbour vector in calibrated units
            double neighbourLength = Math.sqrt(raw_dx * raw_dx + raw_dy * raw_dy);
            neighboursHatDx[i] = raw_dx / neighbourLength;
            neighboursHatDy[i] = raw_dy / neighbourLength;
        }
    }

    /**
     * findLowestLambdaCost method, locates the point with the lowest cost within nearby pixels to the given point
     * @param point the pixel around which to search for a nearby low-cost point
     * @return the nearby pixel with the lowest cost
     */
    Point findLowestLambdaCost(Point point) {
        // The window is closed: with radius 4 and x=10, columns 6 to 14 are searched. Ties keep
        // the first pixel in x-major order.
        int snapRadius = (int) snapParameter.value;
        int minx = Math.max(point.x - snapRadius, 0);
        int miny = Math.max(point.y - snapRadius, 0);
        // The upper bounds are inclusive, so clamping keeps the largest x at width-1.
        int maxx = Math.min(point.x + snapRadius, procInvoked.getWidth() - 1);
        int maxy = Math.min(point.y + snapRadius, procInvoked.getHeight() - 1);

        float mincost = Float.MAX_VALUE;
        Point minpoint = new Point();
        for (int x = minx; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                float cost = procCostLambda.getf(x, y);
                if (cost < mincost) {
                    mincost = cost;
                    minpoint.setLocation(x, y);
                }
            }
        }
        return minpoint;

    }

    /**
     * xyToIndex method, converts xy pixel coordinates to a pixel index
     * @param x the x pixel coordinate measured from 0
     * @param y the y pixel coordinate measured from 0
     * @return the 1D index of the pixel with 0 being the top left and indices increasing in raster scan order (row by row, downwards)
     */
    int xyToIndex(int x, int y) {
        // Row-major order, matching FloatProcessor.getf(index). Example: width 512, (3,2) gives
        // 1027.
        return x + y * widthImg;
    }

    // index 0 is right (positive dx), and as the index increases, the neighbour
    // is moved in a counter-clockwise direction
    final static int[] neighboursDx = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 };
    final static int[] neighboursDy = new int[] { 0, -1, -1, -1, 0, 1, 1, 1 };
    double[] neighboursHatDx = new double[8];
    double[] neighboursHatDy = new double[8];

    // ## Used to store the tracing rois found in the roiManager
    RoiManager roiManager;
    List<TracingRoi> tracingRois = new ArrayList<TracingRoi>();

    /**
     * initializeRoiManager method, retrieves the active ROI manager, or creates a new one if necessary, and converts any tracing rois stored as plain rois into TracingRoi objects
     */
    void initializeRoiManager() {
        // Get RoiManager
        roiManager = RoiManager.getInstance();
        if (null == roiManager)
            roiManager = new RoiManager();
        // Names carry the segment labels read by isTracingRoiByName.
        roiManager.runCommand("usenames", "true");
        convertRois();
    }

    /**
     * pauseRoiManager method, disables recording of ROI manager operations and hides the rois on the image canvas
     */
    void pauseRoiManager() {
        // Recording is off and display hidden while the manager is changed programmatically. Every
        // call must be paired with unpauseRoiManager.
        roiManager.allowRecording(false);
        roiManager.runCommand("show none");
    }

    /**
     * unpauseRoiManager method, reverses pauseRoiManager and brings the rois back to display
     */
    void unpauseRoiManager() {
        roiManager.runCommand("show all with labels");
        roiManager.allowRecording(true);
    }

    /**
     * selectRoi method, selects an ROI object in the roi manager
     * @param index the index of an ROI object in the roiManager
     */
    void selectROI(int index) {
        roiManager.setSelectedIndexes(new int[] { index });
        // On the event dispatch thread the selection is already handled here, and invokeAndWait
        // would throw.
        if (SwingUtilities.isEventDispatchThread())
            return;
        try {
            // The empty task waits for the event queue to handle the selection before the
            // following runCommand acts on it.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                        //Do nothing, just wait for event handler to finish
            }
        });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * convertRois method, converts all regular ROI objects whose names mark them as segments into TracingRoi object equivalents
     */
    void convertRois() {
        pauseRoiManager();
        tracingRois.clear();

        // Every tracing roi found is deleted after the scan, and all are then re-added and sorted,
        // so each is in the manager once.
        List<Roi> foundRois = new ArrayList<Roi>();
        for (Roi nextRoi : roiManager.getRoisAsArray()) {
            int index = roiManager.getRoiIndex(nextRoi);
            assert (index != -1) : "Invalid roi index";

            String nameRoi = roiManager.getName(index);
            if (!TracingRoi.isTracingRoiByName(nameRoi))
                continue;

            if (nextRoi instanceof TracingRoi) {
                tracingRois.add((TracingRoi) nextRoi);
            }
            else {
                tracingRois.add(TracingRoi.createTracingRoiFromRoi(nextRoi, nameRoi));
            }
            foundRois.add(nextRoi);
        }

        // Indexes shift after every Delete, so each roi is looked up again rather than by a stored
        // index.
        for (Roi nextRoi : foundRois) {
            int index = roiManager.getRoiIndex(nextRoi);
            if (index == -1)
                continue;
            selectROI(index);
            roiManager.runCommand("Delete");
        }
        for (TracingRoi nextRoi : tracingRois) {
            roiManager.addRoi(nextRoi);
        }
        sortAllRois();

        unpauseRoiManager();
    }

    /**
     * updateRoiList method, rebuilds the tracingRois list from the TracingRoi objects in the roi manager
     */
    void updateRoiList() {
        tracingRois.clear();
        for (Roi nextRoi : roiManager.getRoisAsArray()) {
            if (nextRoi instanceof TracingRoi)
                tracingRois.add((TracingRoi) nextRoi);
        }
    }

    /**
     * regetRoi method, after roi changes are made, returns the instance held by the roi manager with the same indexes
     * @param roi a TracingROI instance to look up
     * @return the matching TracingROI from the roi manager
     */
    TracingRoi regetRoi(TracingRoi roi) {
        // Find the new copy of the roi - safer to redo after adding to
        // roiManager
        updateRoiList();
        for (TracingRoi nextTracingRoi : tracingRois) {
            if (nextTracingRoi.indexSegment == roi.indexSegment
                    && nextTracingRoi.indexSubsegment == roi.indexSubsegment) {
                return nextTracingRoi;
            }
        }
        // The roi was just added, so failing to find it is treated as an error.
        throw new RuntimeException("Could not reget roi!");
    }

    /**
     * addRoi method, adds a ROI to the ROI manager and updates the tracingROI array
     * @param roi the ROI object to add
     */
    void addRoi(TracingRoi roi) {
        pauseRoiManager();
        roi.update();
        roiManager.addRoi(roi);
        unpauseRoiManager();
        updateRoiList();
    }

    /**
     * replaceInRoiManager method, scans the roi manager using getRoiIndex for the roi to be replaced and replaces it
     * Also sets the {@code replaceWith} ROI instance on the image
     * @param toReplace the reference to the ROI to be replaced
     * @param replaceWith the reference to the ROI to replace {@code toReplace} with
     */
    void replaceInRoiManager(TracingRoi toReplace, TracingRoi replaceWith) {
        pauseRoiManager();
        replaceWith.update();

        // ## Find the index of the roi; if it is not in the manager, add the
        // replacement instead
        int index = roiManager.getRoiIndex(toReplace);
        if (index == -1) {
            assert false;
            roiManager.addRoi(replaceWith);
        }
        else {
            selectROI(index);
            if (!toReplace.getName().equals(replaceWith.getName()))
                roiManager.runCommand("rename", replaceWith.getName());
            imgInvoked.setRoi(replaceWith);
            // The update takes the image's current roi into the selected entry, so setRoi must
            // come first.
            roiManager.runCommand("update2");
        }
        unpauseRoiManager();
        updateRoiList();
    }

    /**
     * renameInRoiManager method, like replaceInRoiManager but does not change the contents of the roi, just its name
     * @param roi a reference to the ROI instance to rename in the roi manager
     */
    void renameInRoiManager(TracingRoi roi) {
        pauseRoiManager();
        int index = roiManager.getRoiIndex(roi);
        if (index == -1) {
            assert false;
            return;
        }
        selectROI(index);
        roiManager.runCommand("rename", roi.getName());
        unpauseRoiManager();
    }

    /***
     * removeRoi method, removes a roi from the tracingRois array and the ROI manager
     * 
     * @param roi a reference to the ROI instance to remove
     * @return {@code true} if removed, or {@code false} if not found
     */
    boolean removeRoi(TracingRoi roi) {
        pauseRoiManager();
        int index = roiManager.getRoiIndex(roi);
        if (index == -1) {
            return false;
        }
        selectROI(index);
        roiManager.runCommand("Delete");
        // The roi must be gone from the manager after Delete.
        assert roiManager.getRoiIndex(roi) == -1;
        updateRoiList();
        unpauseRoiManager();
        return true;
    }

    static class SegmentIndexes {

        public SegmentIndexes() {}

        void copyFrom(TracingRoi copyFrom) {
            indexSegment = copyFrom.indexSegment;
            indexSubsegment = copyFrom.indexSubsegment;
        }

        void nextSubsegment() {
            indexSubsegment++;
        }

        void nextSegment() {
            indexSegment++;
            indexSubsegment = 1;
        }

        /**
         * Subsegments are numbered from 1, and -1 marks indexes not yet assigned.
         */
        int indexSegment = -1;
        int indexSubsegment = -1;

    }

    /**
     * getNextSegmentIndexes method, determines the indexes for the next subsegment: continuing the previous
     * subsegment (renumbering the segment when tracing in reverse), or starting a new segment after the highest existing one
     * @return the segmentIndexes
     */
    SegmentIndexes getNextSegmentIndexes() {
        SegmentIndexes segmentIndexes = new SegmentIndexes();
        if (null != previousSubsegment) {
            // A reverse trace only extends the front of a segment. The new subsegment takes index
            // 1, and every existing subsegment of that segment moves up one and is renamed.
            // Example: subsegments 1,2 of segment 3 become 2,3.
            if (reverseTrace) {
                segmentIndexes.copyFrom(previousSubsegment);
                // a segment is only continued in reverse by adding points at
                // the beginning of the segment, so the existing subsegments
                // of this segment are re-labelled one further
                assert segmentIndexes.indexSubsegment == 1 : "Unexpected reverse trace with subsegment>1";
                updateRoiList();

                for (TracingRoi nextTracingRoi : tracingRois) {
                    if (nextTracingRoi.indexSegment == previousSubsegment.indexSegment) {
                        nextTracingRoi.indexSubsegment++;
                        renameInRoiManager(nextTracingRoi);
                    }
                }

            }
            else {
                segmentIndexes.copyFrom(previousSubsegment);
                segmentIndexes.nextSubsegment();
            }
        }
        else {
            assert !reverseTrace : "Unexpected reverse trace when adding new segment";

            updateRoiList();
            // Starting at 0 means an empty manager yields segment 1. Example: existing segments 2
            // and 5 give segment 6. copyFrom also copies the subsegment index, but nextSegment
            // resets it to 1.
            segmentIndexes.indexSegment = 0;
            for (TracingRoi nextTracingRoi : tracingRois) {
                if (nextTracingRoi.indexSegment > segmentIndexes.indexSegment) {
                    segmentIndexes.copyFrom(nextTracingRoi);
                }
            }
            segmentIndexes.nextSegment();
        }
        return segmentIndexes;
    }

    /**
     * addPolygonToPointList method, appends all points of a polygon to a list
     * @param pointList the List< Point> object to append the points to. Does not need to be empty
     * @param polygon the polygon object to extract points from
     */
    static void addPolygonToPointList(List<Point> pointList, Polygon polygon) {

        for (int i = 0; i < polygon.npoints; i++)
            pointList.add(new Point(polygon.xpoints[i], polygon.ypoints[i]));
    }

    /**
     * sortAllRois method, sorts all TracingRoi objects and re-adds them to the roi manager in that order
    */
    void sortAllRois() {
        pauseRoiManager();
        updateRoiList();
        // createJoinedSegments relies on this order putting each segment's subsegments together in
        // ascending order, and throws otherwise.
        Collections.sort(tracingRois);
        // Each roi is removed and all are re-added so the manager's list follows the sorted order.
        // The index is looked up each time because deletions shift it.
        for (TracingRoi nextRoi : tracingRois) {
            int index = roiManager.getRoiIndex(nextRoi);
            if (index == -1)
                continue;
            selectROI(index);
            roiManager.runCommand("Delete");
        }
        for (TracingRoi nextRoi : tracingRois) {
            roiManager.addRoi(nextRoi);
        }
        unpauseRoiManager();
        updateRoiList();
    }

    /**
     * createJoinedSegments method, constructs polyline Roi objects per segment from the TracingRoi subsegments, omitting duplicate path points between adjacent subsegments
     * @return the List< Roi> containing all of the newly created ROI objects
     */
    List<Roi> createJoinedSegments() {
        sortAllRois();

        List<List<Point>> segmentList = new ArrayList<List<Point>>();
        List<Point> curSegment = null;
        TracingRoi prevTracingRoi = null;

        for (TracingRoi nextTracingRoi : tracingRois) {

            if (null != prevTracingRoi && nextTracingRoi.indexSegment == prevTracingRoi.indexSegment) {
                // subsegment
                if (nextTracingRoi.indexSubsegment != prevTracingRoi.indexSubsegment + 1)
                    throw new RuntimeException(String.format(
                            "Segment %d has non-continuously labelled subsegments (%d,%d)", nextTracingRoi.indexSegment,
                            prevTracingRoi.indexSubsegment, nextTracingRoi.indexSubsegment));
                List<Point> nextPointList = nextTracingRoi.getPointList();
                // Adjacent subsegments share an end point, which is added only once. Example:
                // [A,B,C] followed by [C,D] gives [A,B,C,D].
                if (!curSegment.get(curSegment.size() - 1).equals(nextPointList.get(0)))
                    throw new RuntimeException(String.format("Segment %d has non-continuous subsegments (%d,%d)",
                            nextTracingRoi.indexSegment, prevTracingRoi.indexSubsegment,
                            nextTracingRoi.indexSubsegment));
                boolean firstPoint = true;
                for (Point nextPoint : nextPointList) {
                    if (!firstPoint)
                        curSegment.add(nextPoint);
                    else
                        firstPoint = false;
                }
            }
            else {
                if (nextTracingRoi.indexSubsegment != 1)
                    throw new RuntimeException(String.format("Segment %d does not start with subsegment 1",
                            nextTracingRoi.indexSegment));
                curSegment = new ArrayList<Point>();
                segmentList.add(curSegment);
                curSegment.addAll(nextTracingRoi.getPointList());
            }

            prevTracingRoi = nextTracingRoi;
        }

        List<Roi> segmentRois = new ArrayList<Roi>();

        // Output names number the segments by position, not by indexSegment. Example: segments 2
        // and 5 become segment1 and segment2.
        int segmentNumber = 1;
        for (List<Point> segment : segmentList) {
            Roi joinedRoi = createPolyLineRoiFromPoints(segment);
            joinedRoi.setName(String.format("segment%d", segmentNumber));
            segmentRois.add(joinedRoi);
            segmentNumber++;
        }

        return segmentRois;
    }

    /**
     * joinAllSubSegments method, replaces all tracingRoi subsegments in the roi manager with one joined polyline roi per segment
     */
    void joinAllSubSegments() {
        // The joined rois are added before the subsegments are deleted. tracingRois holds the
        // order sorted by createJoinedSegments.
        pauseRoiManager();

        List<Roi> segmentRois = createJoinedSegments();
        for (Roi nextRoi : segmentRois) {
            roiManager.addRoi(nextRoi);
        }

        for (TracingRoi nextTracingRoi : tracingRois) {
            int index = roiManager.getRoiIndex(nextTracingRoi);
            if (index == -1)
                continue;
            selectROI(index);
            roiManager.runCommand("Delete");
        }
        unpauseRoiManager();
    }

    /**
     * createPolyLineRoiFromPoints method, converts a list of coordinates into an ImageJ PolyLine roi object using a PolygonRoi of type PolygonRoi.POLYLINE
     * @param pointList the List<Point> object containing all points comprising the polyline
     * @return an instance of a PolygonRoi cast upwards to an ROI instance
     */
    static Roi createPolyLineRoiFromPoints(List<? extends Point> pointList) {
        int nPoints = pointList.size();
        int[] pointsX = new int[nPoints];
        int[] pointsY = new int[nPoints];
        int i = 0;
        for (Point nextPoint : pointList) {
            pointsX[i] = nextPoint.x;
            pointsY[i] = nextPoint.y;
            i++;
        }
        // POLYLINE keeps the path open.
        return new PolygonRoi(pointsX, pointsY, pointsX.length, Roi.POLYLINE);
    }

    /**
     * straightenAll method, straightens the joined traced segments and any "segment#" rois in the ROI manager using ImageJ's built-in straightener
     */
    void straightenAll() {
        List<Roi> segmentRois = createJoinedSegments();
        // Rois joined earlier and named segmentN are straightened along with the current
        // subsegments.
        Pattern patternSegment = Pattern.compile("segment([0-9]+)");
        for (Roi nextRoi : roiManager.getRoisAsArray()) {
            if (patternSegment.matcher(nextRoi.getName()).matches())
                segmentRois.add(nextRoi);
        }

        Straightener straightener = new Straightener();
        int width = (int) widthParameter.value;

        String title = imgInvoked.getTitle();
        int index = title.lastIndexOf('.');
        // A leading dot at index 0 is kept. Example: "cells.tif" gives output "cells_segment1".
        if (index > 0)
            title = title.substring(0, index);

        for (Roi nextRoi : segmentRois) {
            imgInvoked.setRoi(nextRoi);
            ImageStack straightened = straightener.straightenStack(imgInvoked, nextRoi, width);
            ImagePlus img = new ImagePlus(title + "_" + nextRoi.getName(), straightened);
            img.show();
        }
        // The selection is cleared so no straightening roi stays on the image.
        imgInvoked.setRoi((Roi) null);
    }

    /**
     * Enumeration to store the mode of the plugin, interactive tracing or straightening
     *
     */
    enum PluginMode {
        TRACING, STRAIGHTEN
    }
    /**
     * an enumeration to store the type of mouse event being processed.
     *
     */
    enum MouseEventType {
        MOUSE_CLICKED, MOUSE_MOVED
    }
    /**
     * enumeration to store the editMode, whether a handle of the selected roi
     * or a handle of another tracing roi is under the cursor
     */
    enum EditMode {
        NORMAL, HANDLE_SELECTABLE, ROI_SELECTABLE
    }

    PluginMode pluginMode = PluginMode.TRACING;
    TracingRoi roiUnderCursor;
    int roiHandleUnderCursor;
    EditMode editMode;

    TracingRoi previousSubsegment;

    /* ImageJ additional objects/values */
    ImageCanvas canvasInvoked;
    ImagePlus imgInvoked;
    ImageProcessor procInvoked;

    // Auxiliaries
    int heightImg, widthImg;
    int totalPixelsImg;

    // Constants
    int thisToolID;
    /**
     * Factor of the eigenvalue projection in run.
     */
    final double alpha = -1.0 / 3.0;

    /************************ Initial Parameters Values ** Plugin Params */
    static DoubleParameter sigmaParameter = new DoubleParameter("TraceROI.sigma", "Gaussian smoothing scale", 2.0, 2);
    static DoubleParameter gammaParameter = new DoubleParameter("TraceROI.gamma",
            "cost components weight factor", 0.7, 2);
    static DoubleParameter snapParameter = new DoubleParameter("TraceROI.snap",
            "snapping window size (radius)", 4.0, 0);
    static DoubleParameter widthParameter = new DoubleParameter("TraceROI.width",
            "straigtened image width", 30.0, 2);
    static BooleanParameter silentParameter = new BooleanParameter("TraceROI.silent",
            "suppress all warning dialogs", false);

    List<Parameter> parameterList;
    /************************ Plugin Params ***************************/
    Point startPoint;
    boolean reverseTrace;

    /* Costs images */
    ImageProcessor procCostLambda;

    /* Direction fields */
    ImageProcessor procVx;
    ImageProcessor procVy;

    Thread dijkstraThread;
    DijkstraRunnable dijkstraRunnable = new DijkstraRunnable();
    interface FoundPathCallBack {
        void foundPath(DijkstraRunnable.Vertex vertexEnd); // As found by
                                        // DijkstraRunnable.dijkstraRun()
    }

    // Constant colors and strokes
    final static BasicStroke strokeOnePxWide = new BasicStroke(1f);
    final static Color colorDraw = Color.red; // Color to display paths and
                                              // ROIs
    final static int pointSize = 7;
    /**
     * Integer division: 7/2 is 3.
     */
    final static int pointRadius = pointSize / 2;

    final static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    final static Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * At most one instance listens at a time. setup and uninstall go through this reference.
     */
    static TraceROI theInstance;
}
