/*
 * Models a plan shape made of an ordered list of real-coordinate points. The points are stored in
 * the PARAM1 column as one flat comma-separated x,y list, read by loadFromDb and written by both
 * save paths. The shape counts as closed when it has at least four points and its last point
 * equals its first. Only closed shapes are filled, hit-tested by their interior and offered the
 * zone and alarm editors. paint, the cursor and mouse handlers and isSelectedByPoint all project
 * points through getScreenPolygon and share a 4-pixel tolerance converted to real units.
 * findPolyJunctionPoint decides which of this shape's vertices a dragged vertex may snap onto.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.actions.AlarmPlanAction;
import com.zennenia.tc.plan.actions.EmpsInZonePlanAction;
import com.zennenia.tc.plan.actions.PlanAction;
import com.zennenia.tc.plan.objparamui.AlarmIdObjPropEditor;
import com.zennenia.tc.plan.objparamui.AlignObjPropEditor;
import com.zennenia.tc.plan.objparamui.AutoTextObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorIndicationObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorObjPropEditor;
import com.zennenia.tc.plan.objparamui.FloorIdObjPropEditor;
import com.zennenia.tc.plan.objparamui.FontSizeObjPropEditor;
import com.zennenia.tc.plan.objparamui.IntObjPropEditor;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.objparamui.PercentObjPropEditor;
import com.zennenia.tc.plan.objparamui.WrapObjPropEditor;
import com.zennenia.tc.plan.objparamui.ZoneIdObjPropEditor;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class PolyPlanObject extends PlanObject {

    /**
     * Vertices in real (page) units; a closed shape repeats its first point as its last. setPoints
     * stores the given vector and getPoints returns this same vector, so a caller that edits it
     * changes the shape directly.
     */
    private Vector<Point2D.Double> points = new Vector<>();
    private LineStrokeCache lineStrokeCache = new LineStrokeCache();
    private AlarmLineState m_eAlarmState = new AlarmLineState(0);
    /**
     * One text object reused by paint, which moves it over the shape's bounding box on each call
     * to draw the alarm label.
     */
    private TextPlanObject m_xAlarmNumerText = new TextPlanObject();

    @Override
    public PlanObjectType getType() {
        return PlanObjectType.POLY;
    }

    @Override
    public void loadFromDb(ResultSet row) throws SQLException, NumberFormatException {
        super.loadFromDb(row);
        // A malformed list throws NumberFormatException out of loadFromDb.
        points = parsePntList(row.getString("PARAM1"));
    }

    @Override
    protected void saveAsNew(String extraFields, String extraValues) {
        String pntList = createPntList(points);
        // The point list is sent as the only extra column, wrapped as an SQL string literal; the
        // extraFields and extraValues received here are not forwarded.
        super.saveAsNew("PARAM1", "'" + pntList + "'");
    }

    @Override
    protected void saveAsModified(String extraPairs) {
        String pntList = createPntList(points);
        // As in saveAsNew, the received extraPairs are replaced by the PARAM1 assignment.
        super.saveAsModified("PARAM1='" + pntList + "'");
    }

    /**
     * Writes each point as x then y with commas between all values, so (1.5,2) and (3,4) become
     * "1.5,2.0,3.0,4.0"; no vector gives an empty string.
     */
    private static String createPntList(Vector<Point2D.Double> pnts) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Point2D.Double p : pnts) {
            if (!first) {
                sb.append(",");
            }
            sb.append(Double.toString(p.x));
            sb.append(",");
            sb.append(Double.toString(p.y));
            first = false;
        }
        return sb.toString();
    }

    /**
     * Reverses createPntList by pairing consecutive values, so "1,2,3,4" gives (1,2) and (3,4). An
     * odd value count such as "1,2,3" throws, and any non-numeric item makes parseDouble throw.
     */
    private static Vector<Point2D.Double> parsePntList(String s) throws NumberFormatException {
        String[] sa = s.split(",");
        if ((sa == null) || (sa.length == 0) || ((sa.length & 1) != 0)) {
            throw new NumberFormatException("wrong pntlist format");
        }
        Vector<Point2D.Double> r = new Vector<>();
        for (int i = 0; i < (sa.length / 2); i++) {
            Point2D.Double p = new Point2D.Double();
            p.x = Double.parseDouble(sa[(2 * i) + 0]);
            p.y = Double.parseDouble(sa[(2 * i) + 1]);
            r.add(p);
        }
        return r;
    }

    public Vector<Point2D.Double> getPoints() {
        return points;
    }

    public void setPoints(Vector<Point2D.Double> value) {
        points = value;
    }

    /**
     * Four points is the minimum so that a closed shape has three distinct corners plus the
     * repeated closing point, as in A,B,C,A. Point2D.equals compares coordinates exactly, so a
     * near miss leaves the shape open.
     */
    public boolean isClosed() {
        if (points.size() < 4) {
            return false;
        }
        return (points.get(0).equals(points.get(points.size() - 1)));
    }

    /**
     * Each point is shifted by the page origin and scaled by realToScreen, then truncated toward
     * zero rather than rounded. With page x 10 and a scaled value of 25.7 the screen x is 35.
     */
    private Polygon getScreenPolygon(RenderingContext rc) {
        Polygon r = new Polygon();
        r.npoints = points.size();
        r.xpoints = new int[r.npoints];
        r.ypoints = new int[r.npoints];
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double point = points.get(i);
            double xs = rc.getPageRectX() + rc.realToScreen(point.x);
            double ys = rc.getPageRectY() + rc.realToScreen(point.y);
            r.xpoints[i] = (int) xs;
            r.ypoints[i] = (int) ys;
        }
        return r;
    }

    @Override
    public Rectangle2D.Double getBounds() {
        if (points.size() < 1) {
            return null;
        }
        Point2D.Double point = points.get(0);
        double x1 = point.x;
        double y1 = point.y;
        double x2 = x1;
        double y2 = y1;
        for (int i = 1; i < points.size(); i++) {
            point = points.get(i);
            if (point.x < x1) {
                x1 = point.x;
            }
            if (point.x > x2) {
                x2 = point.x;
            }
            if (point.y < y1) {
                y1 = point.y;
            }
            if (point.y > y2) {
                y2 = point.y;
            }
        }
        Rectangle2D.Double r = new Rectangle2D.Double();
        r.x = x1;
        r.y = y1;
        r.width = x2 - x1;
        r.height = y2 - y1;
        return r;
    }

    @Override
    public void paint(RenderingContext rc) {
        if (points.size() < 1) {
            return;
        }
        Graphics2D g = rc.getGraphics();
 
        //draw area (the closing point repeats the first one, so it is left out of the fill)
        Polygon screenPoly = getScreenPolygon(rc);
        // Plain fill applies when the shape is closed, has a fill colour, and either has colour
        // indication off or no alarm. The transparency value becomes the alpha, so the Color
        // constructor throws if it falls outside 0 to 255. The fill omits the last point because
        // it duplicates the first.
        if ((isClosed()) && (fillColor != null) && (!getColorIndication()||(getAlarmId()==-1)) ) {
            Color fillColorA = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), (int) transparency);
            g.setColor(fillColorA);
            g.fillPolygon(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints - 1);
        } 
        else if ((isClosed()) && (getColorIndication()) && (Database.getAlarmDataHolder().getById(getAlarmId())==null) ) {
            g.setColor(Color.WHITE);
            g.fillPolygon(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints - 1);
        }
        else if ((isClosed()) && (getColorIndication()) && (getAlarmId()!=-1)) {

            // This lookup cannot be null here, because the previous branch already took the case
            // where the holder has no such alarm.
            AlarmLineState xAlarmLineState=Database.getAlarmDataHolder().getById(getAlarmId()).getState();
            Color fillColorA;
            
            if (xAlarmLineState.isColorBlinks()) {
                //blinking: alternate the two state colors every second
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(new Date());
                // The colour is chosen from the clock at paint time, so it changes only when paint
                // runs again.
                if ((cal.get(Calendar.SECOND) % 2) == 0) fillColorA=xAlarmLineState.getColor(); else fillColorA=xAlarmLineState.getSecondColor();
            }
            else {
                fillColorA=xAlarmLineState.getColor();
            }
            
            // The object's own transparency replaces whatever alpha the state colour carried.
            fillColorA = new Color(fillColorA.getRed(), fillColorA.getGreen(), fillColorA.getBlue(), (int) transparency);
            g.setColor(fillColorA);
            g.fillPolygon(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints - 1);
        }

        //draw border
        if (lineColor == null) {
            // A missing line colour is written back into the field as black, so it stays black
            // after this paint.
            lineColor = Color.BLACK;
        }
        Color lineColorA = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), (int) transparency);
        // Stroke width scales with zoom: lineWidth 2 at zoom 1.5 gives a 3.0-pixel stroke.
        g.setStroke(lineStrokeCache.getStroke(lineWidth * rc.getZoom()));
       
        g.setColor(lineColorA);
        // The outline uses all points, including the closing one, so a closed shape's border joins
        // up.
        g.drawPolyline(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints);
       
        
        //draw selection
        if (getSelected()) {
            // The selection stroke redraws the outline and puts a handle on every vertex; a closed
            // shape gets two handles at the same spot.
            PlanObjectTools.setSelectionStrokeAndColor(g);
            g.drawPolyline(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints);
            for (int i = 0; i < screenPoly.npoints; i++) {
                PlanObjectTools.paintSelectionPoint(g, screenPoly.xpoints[i], screenPoly.ypoints[i]);
            }
        }
        // The label box is the points' min/max box, recomputed here. For (0,0),(4,0),(4,3),(0,0)
        // the text gets x 0, y 0, width 4, height 3.
        if (autoText && alarmId != -1) {
            Point2D.Double maxPoint = (Point2D.Double) points.get(0).clone();
            Point2D.Double minPoint = (Point2D.Double) points.get(0).clone();
            for (int i = 1; i < points.size(); i++) {
                Point2D.Double point = points.get(i);
                if (minPoint.x > point.x) {
                    minPoint.x = point.x;
                }
                if (minPoint.y > point.y) {
                    minPoint.y = point.y;
                }
                if (maxPoint.x < point.x) {
                    maxPoint.x = point.x;
                }
                if (maxPoint.y < point.y) {
                    maxPoint.y = point.y;
                }
            }
            m_xAlarmNumerText.setXPos(minPoint.x);
            m_xAlarmNumerText.setYPos(minPoint.y);
            m_xAlarmNumerText.setWidth(maxPoint.x - minPoint.x);
            m_xAlarmNumerText.setHeight(maxPoint.y - minPoint.y);
            // The label is drawn only when the alarm exists. It reads "number: name", or just the
            // name when the number is empty.
            if (Database.getAlarmDataHolder().getById(alarmId) != null) {
                if (Database.getAlarmDataHolder().getById(alarmId).getNumber().isEmpty()) {
                    m_xAlarmNumerText.setText(Database.getAlarmDataHolder().getById(alarmId).getName());
                } else {
                    m_xAlarmNumerText.setText(Database.getAlarmDataHolder().getById(alarmId).getNumber()
                            + ": " + Database.getAlarmDataHolder().getById(alarmId).getName());
                }
                // Font settings are copied from this object on every paint, so edits show on the
                // next repaint.
                m_xAlarmNumerText.setFontColor(fontColor);
                m_xAlarmNumerText.setFontSize(fontSize);
                m_xAlarmNumerText.setTextHAlign(textHAlign);
                m_xAlarmNumerText.setTextVAlign(textVAlign);
                m_xAlarmNumerText.setTextWordWrap(textWordWrap);
                m_xAlarmNumerText.paint(rc);
            }
        }
    }

    @Override
    public String getToolTipText() {
        // The tooltip uses the same text as the auto label, and is null when no alarm is set or
        // none is found.
        if (alarmId == -1) {
            return null;
        }
        Alarm alarm = Database.getAlarmDataHolder().getById(alarmId);
        if (alarm == null) {
            return null;
        }

        if (alarm.getNumber().isEmpty()) {
            return alarm.getName();
        } else {
            return alarm.getNumber() + ": " + alarm.getName();
        }
    }

    /**
     * Returns the index i of the first segment (points i to i+1) lying within 4 screen pixels of
     * (x,y), measured in real units. It returns -1 when none is that close; with one point there
     * are no segments.
     */
    private int getNearSegment(RenderingContext rc, double x, double y) {
        double nearPxM = rc.screenToReal(4.);

        for (int i = 0; i < points.size() - 1; i++) {
            Point2D.Double point = points.get(i);
            double x1 = point.x;
            double y1 = point.y;
            point = points.get(i + 1);
            double x2 = point.x;
            double y2 = point.y;
            double distance = Line2D.ptSegDist(x1, y1, x2, y2, x, y);
            if (distance <= nearPxM) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the alarm tree recursively: a non-line alarm is a group whose children, found by
     * parentId, are searched in turn. Line alarms are collected, each id at most once, and a null
     * alarm adds nothing.
     */
    private void findIds(Alarm alarm, Vector<Integer> xAlarmsIds) {
        if (alarm != null) {
            Vector<Alarm> alarmLines = Database.getAlarmDataHolder().getData();
            if (!alarm.isLine()) {
                for (int i = 0; i < alarmLines.size(); i++) {
                    if (alarmLines.get(i).getParentId() == alarm.getId()) {
                        findIds(alarmLines.get(i), xAlarmsIds);
                    }
                }
            } else {
                if (!xAlarmsIds.contains(alarm.getId())) {
                    xAlarmsIds.add(alarm.getId());
                }
            }
        }
    }

    @Override
    public PlanAction[] createActions() {

        // Without this user flag the alarm is ignored, and only the zone can yield an action.
        boolean canCntlAlm = ActiveUser.getFlag("USER_T_MON_CNTLALM");

        int effectiveAlarmId = (canCntlAlm) ? getAlarmId() : -1;

        // With no effective alarm, a zone gives a single employees-in-zone action and no zone
        // gives an empty array.
        if ((effectiveAlarmId == -1) && (zoneId != -1)) {
            return new PlanAction[]{new EmpsInZonePlanAction()};
        }

        if (effectiveAlarmId == -1) {
            return new PlanAction[0];
        }

        Vector<Integer> xAlarmsIds = new Vector<>();

        // An alarm id missing from the holder passes null, so findIds adds nothing and
        // createActions receives an empty vector.
        findIds(Database.getAlarmDataHolder().getById(effectiveAlarmId), xAlarmsIds);

        AlarmLineState.AlarmActionGroup[] alarmActions = AlarmLineState.createActions(xAlarmsIds);

        // The result holds one AlarmPlanAction per group, with the zone action appended last. Two
        // groups plus a zone give a three-element array with the zone action at index 2.
        int rSize = alarmActions.length;

        if (zoneId != -1) {
            rSize++;
        }

        PlanAction[] r = new PlanAction[rSize];
        for (int i = 0; i < alarmActions.length; i++) {
            r[i] = new AlarmPlanAction(alarmActions[i]);
        }

        if (zoneId != -1) {
            r[alarmActions.length] = new EmpsInZonePlanAction();
        }

        return r;

    }

    @Override
    public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected) {
        if (points.size() < 1) {
            return null;
        }
        Rectangle2D.Double bounds = getBounds();
        double nearPxM = rc.screenToReal(4.);
        if (x < bounds.x - nearPxM) {
            return null;
        }
        if (x > bounds.x + bounds.width + nearPxM) {
            return null;
        }
        if (y < bounds.y - nearPxM) {
            return null;
        }
        if (y > bounds.y + bounds.height + nearPxM) {
            return null;
        }
        Polygon screenPoly = getScreenPolygon(rc);
        // The pointer is projected exactly as getScreenPolygon projects the points, so the integer
        // comparisons line up.
        int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
        int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));

        if (isSelected && !isGroupSelected) {
            for (int i = 0; i < screenPoly.npoints; i++) {
                if (PlanObjectTools.isPointNearPx(screenPoly.xpoints[i], screenPoly.ypoints[i], xs, ys)) {
                    return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                }
            }
            if (getNearSegment(rc, x, y) != -1) {
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            }
            if (isClosed() && screenPoly.contains(xs, ys)) {
                return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            }
            return null;
        } else {
            if (getNearSegment(rc, x, y) != -1) {
                return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            }
            if (isClosed() && screenPoly.contains(xs, ys)) {
                return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            }
            return null;
        }
    }

    @Override
    public boolean onMousePressed(RenderingContext rc, double x, double y, int modifiers, boolean isGroupMove, InputHandlerActions actions) {
        if (points.size() < 1) {
            return false;
        }
        Polygon screenPoly = null;
        int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
        int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));

        // During a group move each selected shape adds its own whole-shape move mark, then returns
        // false even though a mark was added.
        if (isGroupMove && isSelected) {
            if (screenPoly == null) {
                screenPoly = getScreenPolygon(rc);
            }
            PolyMoveXorMark xorMark = new PolyMoveXorMark(this, screenPoly, xs, ys);
            actions.addXorMark(xorMark);
            return false;
        }

        if (isSelected) {
            if (screenPoly == null) {
                screenPoly = getScreenPolygon(rc);
            }
            // Pressing near a vertex of a selected shape starts a single-point drag that is told
            // the vertex index and whether the shape is closed.
            for (int i = 0; i < screenPoly.npoints; i++) {
                if (PlanObjectTools.isPointNearPx(screenPoly.xpoints[i], screenPoly.ypoints[i], xs, ys)) {
                    PolyPointMoveXorMark xorMark = new PolyPointMoveXorMark(this, screenPoly, isClosed(), i, xs, ys);

                    actions.addXorMark(xorMark);
                    return true;
                }
            }
        }
        Rectangle2D.Double bounds = getBounds();
        double nearPxM = rc.screenToReal(4.);
        if (x < bounds.x - nearPxM) {
            return false;
        }
        if (x > bounds.x + bounds.width + nearPxM) {
            return false;
        }
        if (y < bounds.y - nearPxM) {
            return false;
        }
        if (y > bounds.y + bounds.height + nearPxM) {
            return false;
        }

        // A press on a segment or inside a closed area selects the shape, requesting a repaint
        // only when it was not already selected, and starts a whole-shape drag.
        boolean bSelectedAndMove = false;
        if (getNearSegment(rc, x, y) != -1) {
            bSelectedAndMove = true;
        } else {
            if (screenPoly == null) {
                screenPoly = getScreenPolygon(rc);
            }
            if (isClosed() && screenPoly.contains(xs, ys)) {
                bSelectedAndMove = true;
            }
        }

        if (!bSelectedAndMove) {
            return false;
        }

        if (!isSelected) {
            isSelected = true;
            actions.requestRepaint();
        }

        if (screenPoly == null) {
            screenPoly = getScreenPolygon(rc);
        }

        PolyMoveXorMark xorMark = new PolyMoveXorMark(this, screenPoly, xs, ys);
        actions.addXorMark(xorMark);
        return true;
    }

    /**
     * Only the first vertex near (x,y) is considered, skipping the moving vertex itself. The rules
     * apply in order. A selected open shape with nothing moving offers its own end. Its own first
     * vertex may drop on its last, or last on first. An open shape's end may take another open
     * shape's moving end. Otherwise only a neighbour of the moving vertex qualifies, and failing
     * all, null.
     */
    public PolyPlanObjectVertex findPolyJunctionPoint(RenderingContext rc, double x, double y, PolyPlanObjectVertex movingVertex) {
        int n = -1;
        for (int i = 0; (n == -1) && (i < points.size()); i++) {
            Point2D.Double p = points.get(i);
            if (!PlanObjectTools.isPointNear(rc, p.x, p.y, x, y)) {
                continue;
            }
            if ((movingVertex != null) && (movingVertex.getPoly() == this) && (movingVertex.getIndex() == i)) {
                continue;
            }
            n = i;
        }
        if (n == -1) {
            return null;
        }

        if ((movingVertex == null) && !isClosed() && isSelected && ((n == 0) || (n == (points.size() - 1)))) {
            return new PolyPlanObjectVertex(this, n);
        }

        if ((movingVertex != null) && (movingVertex.getPoly() == this) && !isClosed()) {
            // With fewer than four points, dropping one end on the other would not satisfy
            // isClosed: A,B,C closed onto A gives A,B,A.
            if (points.size() < 4) {
                //nop
            } else {
                boolean firstOntoLast = ((movingVertex.getIndex() == 0) && (n == (points.size() - 1)));
                boolean lastOntoFirst = ((movingVertex.getIndex() == (points.size() - 1)) && (n == 0));
                if (firstOntoLast || lastOntoFirst) {
                    return new PolyPlanObjectVertex(this, n);
                }
            }
        }

        if ((movingVertex != null) && (movingVertex.getPoly() != this) && !movingVertex.getPoly().isClosed() && movingVertex.isEnd()) {
            if (isClosed()) {
                //nop
            } else if (PolyPlanObjectVertex.isEnd(this, n)) {
                return new PolyPlanObjectVertex(this, n);
            }
        }

        if (movingVertex != null) {
            if (movingVertex.isNeighbourWith(this, n)) {
                return new PolyPlanObjectVertex(this, n);
            }
        }

        return null;
    }

    @Override
    public boolean isSelectedByRect(double x, double y, double w, double h) {
        for (Point2D.Double p : points) {
            if (p.x < x) {
                return false;
            }
            if (p.y < y) {
                return false;
            }
            if (p.x > x + w) {
                return false;
            }
            if (p.y > y + h) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isIntersectByRect(Rectangle2D.Double value) {
        if (points.isEmpty()) {
            return false;
        }
        double minX = points.get(0).x;
        double maxX = points.get(0).x;
        double minY = points.get(0).y;
        double maxY = points.get(0).y;
        for (Point2D.Double p : points) {
            if (p.x < minX) {
                minX = p.x;
            }
            if (p.x > maxX) {
                maxX = p.x;
            }
            if (p.y < minY) {
                minY = p.y;
            }
            if (p.y > maxY) {
                maxY = p.y;
            }
        }
        if (value.x > maxX) {
            return false;
        }
        if (value.y > maxY) {
            return false;
        }
        if (value.x + value.width <= minX) {
            return false;
        }
        if (value.y + value.height <= minY) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSelectedByPoint(RenderingContext rc, double x, double y) {
        Rectangle2D.Double bounds = getBounds();
        double nearPxM = rc.screenToReal(4.);
        if (x < bounds.x - nearPxM) {
            return false;
        }
        if (x > bounds.x + bounds.width + nearPxM) {
            return false;
        }
        if (y < bounds.y - nearPxM) {
            return false;
        }
        if (y > bounds.y + bounds.height + nearPxM) {
            return false;
        }
        Polygon screenPoly = getScreenPolygon(rc);
        int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
        int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));
        if (getNearSegment(rc, x, y) != -1) {
            return true;
        }
        if (isClosed() && screenPoly.contains(xs, ys)) {
            return true;
        }
        return false;

    }

    @Override
    public ObjPropEditors createPropEditors() {
        ObjPropEditors r = new ObjPropEditors();

        r.add(new IntObjPropEditor(this, "lineWidth"));
        r.add(new ColorObjPropEditor(this, "lineColor", false));
        if (isClosed()) {
            r.add(new ColorObjPropEditor(this, "fillColor", true));
        }
        r.add(new PercentObjPropEditor(this, "transparency"));
        if (isClosed()) {
            r.add(new ZoneIdObjPropEditor(this, "zoneId"));
            r.add(new AlarmIdObjPropEditor(this, "alarmId"));
            r.add(new ColorIndicationObjPropEditor(this, "colorIndication"));
            r.add(new FloorIdObjPropEditor(this, "targetFloorId"));
            if (alarmId != -1) {
                r.add(new AutoTextObjPropEditor(this, "autoText"));
            }
        }
        if ((alarmId != -1) && autoText) {
            r.add(new FontSizeObjPropEditor(this, "fontSize"));
            r.add(new ColorObjPropEditor(this, "fontColor", false));
            r.add(new AlignObjPropEditor(this, "textHAlign"));
            r.add(new AlignObjPropEditor(this, "textVAlign"));
            r.add(new WrapObjPropEditor(this, "textWordWrap"));
        }
        return r;
    }

    /**
     * Returns this object's own state field, not the state paint reads from the alarm holder.
     */
    public AlarmLineState getAlarmState() {
        return m_eAlarmState;
    }
}
