/*
 * Identifies one vertex by its shape and index, and reads its coordinates live from that shape's
 * point list, so it follows later edits. Equality and hashing use the shape's id and the index.
 * The position helpers and the neighbour test feed the snapping rules in
 * PolyPlanObject.findPolyJunctionPoint.
 */
package com.zennenia.tc.plan.objects;

import java.awt.geom.Point2D;

//точка полилинии
public class PolyPlanObjectVertex {
    
    private PolyPlanObject poly;
    private int index;

    public PolyPlanObjectVertex(PolyPlanObject poly, int index) {
        this.poly = poly;
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PolyPlanObjectVertex)) {
            return false;
        }
        PolyPlanObjectVertex objImpl = (PolyPlanObjectVertex) obj;
        // Shapes are compared by id, not by reference, so vertices of two objects sharing an id
        // are equal.
        return (objImpl.poly.getId() == poly.getId()) && (objImpl.index == index);
    }

    @Override
    public int hashCode() {
        // Matches equals: id 3 with index 2 gives 3 << 16 plus 2, which is 196610.
        return (poly.getId() << 16) + index;
    }

    public PolyPlanObject getPoly() {
        return poly;
    }

    public int getIndex() {
        return index;
    }

    public double getX() {
        return poly.getPoints().get(index).x;
    }

    public double getY() {
        return poly.getPoints().get(index).y;
    }

    public boolean isFirst() {
        return index == 0;
    }

    public boolean isPrevFirst() {
        return index == 1;
    }

    public boolean isLast() {
        return index == poly.getPoints().size() - 1;
    }

    public boolean isPrevLast() {
        return index == poly.getPoints().size() - 2;
    }

    public boolean isEnd() {
        return isFirst() || isLast();
    }

    public static boolean isFirst(PolyPlanObject poly, int index) {
        return index == 0;
    }

    public static boolean isLast(PolyPlanObject poly, int index) {
        return index == poly.getPoints().size() - 1;
    }

    public static boolean isEnd(PolyPlanObject poly, int index) {
        return (isFirst(poly, index) || isLast(poly, index));
    }

    public Point2D.Double getPoint() {
        return poly.getPoints().get(index);
    }

    public boolean isNeighbourWith(PolyPlanObjectVertex vertex) {
        return isNeighbourWith(vertex.getPoly(), vertex.getIndex());
    }

    /**
     * Vertices of different shapes are never neighbours, while adjacent indices always are. In a
     * closed shape, index 0 and index size-1 are the same spot, so 0 also neighbours size-2, and 1
     * neighbours size-1. For A,B,C,A, index 0 neighbours index 2.
     */
    public boolean isNeighbourWith(PolyPlanObject otherPoly, int otherIndex) {
        if (poly != otherPoly) {
            return false;
        }
        if (Math.abs(otherIndex - index) == 1) {
            return true;
        }
        if (poly.isClosed()) {
            if ((index == 0) && (otherIndex == poly.getPoints().size() - 2)) {
                return true;
            }
            if ((index == poly.getPoints().size() - 2) && (otherIndex == 0)) {
                return true;
            }
            if ((index == 1) && (otherIndex == poly.getPoints().size() - 1)) {
                return true;
            }
            if ((index == poly.getPoints().size() - 1) && (otherIndex == 1)) {
                return true;
            }
        }
        return false;
    }
}
