/*
 * Drags one vertex of a polyline or polygon on the plan and commits the result. The constructor
 * registers the dragged vertex's neighbours as fixed ray ends. move() turns each mouse position
 * into screen x/y and real xr/yr, snapping to a junction vertex, to an alignment line with Shift,
 * or to the grid. apply() repeats the junction search at the final xr/yr. Depending on what it
 * finds, it moves the vertex, joins the line's two ends, absorbs the line into another one, or
 * removes a vertex.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.GeomTools;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.RaysXorMark;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.util.Vector;

public class PolyPointMoveXorMark extends RaysXorMark {
	private PolyPlanObject obj;
	private int pointIndex;
	/**
	 * Last snapped position in real plan units, relative to the page origin; apply() uses whatever
	 * the last move() left here.
	 */
	private double xr,yr;
	
	public PolyPointMoveXorMark(PolyPlanObject obj, Polygon screenPoly, boolean isClosed, int pointIndex, int x0, int y0) {
		super();
		this.obj = obj;
		this.pointIndex = pointIndex;
		
		int curPointX = screenPoly.xpoints[pointIndex];
		int curPointY = screenPoly.ypoints[pointIndex];
		// move() adds this delta back to the cursor, so the mark follows the vertex itself rather
		// than the point where the mouse grabbed it.
		setMouseDelta(curPointX - x0, curPointY - y0);

		int leftPointIndex = -1;
		int rightPointIndex = -1;
		
		if(pointIndex > 0) {
			leftPointIndex = pointIndex - 1;
		} else if(isClosed) {
			// A closed polygon stores its first point again as its last, so the neighbour before
			// index 0 is npoints - 2, not the duplicate; e.g. with 5 stored points (4 corners) it
			// is index 3.
			leftPointIndex = screenPoly.npoints - 2;
		}
		
		if(pointIndex < screenPoly.npoints - 1) {
			rightPointIndex = pointIndex + 1;
		} else if(isClosed) {
			// Likewise, the neighbour after the closing duplicate is index 1, not index 0.
			rightPointIndex = 1;
		}
		
		// An end vertex of an open line has only one neighbour, so only one fixed end is
		// registered.
		if(leftPointIndex != -1) {
			addFixedEndPoint(screenPoly.xpoints[leftPointIndex], screenPoly.ypoints[leftPointIndex]);
		}
		if(rightPointIndex != -1) {
			addFixedEndPoint(screenPoly.xpoints[rightPointIndex], screenPoly.ypoints[rightPointIndex]);
		}
	}

	@Override
	public void move(RenderingContext rc, int xm, int ym, int modifiers) {
		// The spot mark is cleared on every call and turned back on only when a junction is found.
		setShowSpotMark(false);
		boolean pointIsEnd = points.size() == 1;
		
		x = xm + dx;
		y = ym + dy;
		
		xr = rc.screenToReal(x - rc.getPageRectX());
		yr = rc.screenToReal(y - rc.getPageRectY());
		
		PolyPlanObjectVertex movingVertex = new PolyPlanObjectVertex(obj, pointIndex);
		// Junction snapping takes priority over Shift alignment and grid snapping: when a vertex
		// is found, its exact real coordinates are used and the method returns.
		PolyPlanObjectVertex junctionVertex = obj.getOwner().findPolyJunctionPoint(rc, obj.getFloorId(), xr, yr, movingVertex);
		 
		if(junctionVertex != null) {
			xr = junctionVertex.getX();
			yr = junctionVertex.getY();
			x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
			y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
			setShowSpotMark(true);
			return;
		}

		// Выравнивание по векторам под углом
		if((modifiers & 1) != 0) {
			// Bit 1 is AWT's InputEvent.SHIFT_MASK. The point is projected onto the nearest
			// alignment line through each entry of the inherited points list, and the projection
			// closest to the cursor wins.
			Point p0 = points.get(0);
			Point2D.Double resultPos = GeomTools.projectPointToNearestAlignLine(x, y, p0.x, p0.y);
			for(int i = 1; i < points.size(); i++) {
				Point p = points.get(i);
				Point2D.Double resultPosVariant = GeomTools.projectPointToNearestAlignLine(x, y, p.x, p.y);
				if(resultPosVariant.distanceSq(x, y) < resultPos.distanceSq(x, y)) {
					resultPos = resultPosVariant;
				}
			}
			// The projection is truncated to whole pixels before xr/yr are recomputed, so the
			// stored real position matches the drawn mark.
			x = (int)resultPos.x;
			y = (int)resultPos.y;
			xr = rc.screenToReal(x - rc.getPageRectX());
			yr = rc.screenToReal(y - rc.getPageRectY());
			return;
		} else if(rc.getGridAutoAlign()) {
			// Grid snapping happens in real units and is then mapped back to screen pixels with
			// the same page origin.
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
			x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
			y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
			return;
		}		
	}

	@Override
	public void apply(RenderingContext rc, InputHandlerActions actions) {
		actions.requestRepaint();
		// The junction search is run again at the final xr/yr instead of reusing move()'s result.
		PolyPlanObjectVertex movingVertex = new PolyPlanObjectVertex(obj, pointIndex);
		PolyPlanObjectVertex junctionVertex = obj.getOwner().findPolyJunctionPoint(rc, obj.getFloorId(), xr, yr, movingVertex);
		 
		if(junctionVertex == null) { // Нет совпадений с другими объектами
			// In a closed polygon, moving index 0 or the last index also moves its duplicate,
			// which keeps first and last equal; e.g. with 5 stored points, index 0 pairs with 4
			// and 4 pairs with 0.
			int pointsCount = obj.getPoints().size();
			int pointIndex2 = -1;
			
			if(obj.isClosed()) {
				if(pointIndex == 0) {
					pointIndex2 = pointsCount - 1;
				} else if(pointIndex == pointsCount - 1) {
					pointIndex2 = 0;
				}
			}
			
			obj.getPoints().get(pointIndex).x = xr;
			obj.getPoints().get(pointIndex).y = yr;
			
			if(pointIndex2 != -1) {
				obj.getPoints().get(pointIndex2).x = xr;
				obj.getPoints().get(pointIndex2).y = yr;
			}
			obj.persistNotifyModified();
			return;
		}

		// Слияние двух концов контура
		if(movingVertex.getPoly() == junctionVertex.getPoly() && !movingVertex.getPoly().isClosed() 
				&& movingVertex.getPoly().getPoints().size() >= 4 && movingVertex.isEnd() && junctionVertex.isEnd()
				&& !movingVertex.equals(junctionVertex)) {
			// Copying the other end's coordinates makes first and last coincide. The 4-point
			// minimum leaves at least 3 distinct vertices.
			movingVertex.getPoint().x = junctionVertex.getPoint().x;
			movingVertex.getPoint().y = junctionVertex.getPoint().y;
			obj.persistNotifyModified();
		}
		// Подключение конца нового кабельного канала к концу существующего
		else if(movingVertex.getPoly() != junctionVertex.getPoly() && !movingVertex.getPoly().isClosed() && movingVertex.isEnd() && !junctionVertex.getPoly().isClosed() && junctionVertex.isEnd()) {
			// The moving line is absorbed into the junction line. Its points, minus the dragged
			// end (which the junction point replaces), are inserted at the junction's end of this
			// vector, and the moving line is then deleted.
			Vector<Point2D.Double> points = junctionVertex.getPoly().getPoints();
			
			// Together with a count of size - 1, this start skips exactly the dragged end: it
			// begins at 1 when that end is first and at 0 when it is last.
			int keepPointsFromIndex = movingVertex.isFirst() ? 1 : 0;
			int keepPointsCount = movingVertex.getPoly().getPoints().size() - 1;
			// Kept points are added starting from the one next to the junction, which is the
			// backward order when the line is dragged by its last point.
			boolean reverseKeptPoints = movingVertex.isLast();
			// Captured before the loop, because inserting at index 0 changes which point sits
			// first.
			boolean junctionVertexWasFirst = junctionVertex.isFirst();
			
			// E.g. moving [a0,a1,a2], dragged by a2, onto the first point of [b0,b1]: a1 and then
			// a0 are inserted at index 0, giving [a0,a1,b0,b1]. Had b1 been the junction, they
			// would be appended, giving [b0,b1,a1,a0].
			for(int i = 0; i < keepPointsCount; i++) {
				Point2D.Double keptPoint = reverseKeptPoints
						? movingVertex.getPoly().getPoints().get(keepPointsFromIndex + keepPointsCount - 1 - i)
						: movingVertex.getPoly().getPoints().get(keepPointsFromIndex + i);
				if(junctionVertexWasFirst) {
					points.add(0, keptPoint);
				} else {
					points.add(keptPoint);
				}
			}
			junctionVertex.getPoly().setSelected(true);
			junctionVertex.getPoly().persistNotifyModified();
			
			actions.deleteObject(movingVertex.getPoly());
		}
		// Возможно удаление вершины контура
		else if(movingVertex.isNeighbourWith(junctionVertex)) {
			// Определяем, какую вершину требуется удалить из контура
			int indexToRemove = -1;
			// moveFtoL copies the last point's coordinates into the first, and moveLtoF copies the
			// first into the last. This keeps a closed polygon's duplicated end point in step
			// after the removal.
			boolean moveFtoL = false; // true: F -> L
			boolean moveLtoF = false; // true: L -> F
			
			
			
			// Определяем связность элементов
			if(movingVertex.getPoly().isClosed()) {
				// For closed polygons, each isFirst/isLast/isPrevFirst/isPrevLast pairing of the
				// two vertices chooses the stored index to delete (0 or the last) and the copy
				// direction. Any other case falls back to the moving vertex's own index.
				if(movingVertex.isFirst() && junctionVertex.isPrevFirst()) {
					indexToRemove = 0;
					moveLtoF = true;
				} else if(movingVertex.isFirst() && junctionVertex.isPrevLast()) {
					indexToRemove = movingVertex.getPoly().getPoints().size() - 1;
					moveFtoL = true;
				} else if(movingVertex.isPrevFirst() && junctionVertex.isFirst()) {
					indexToRemove = 0;
					moveFtoL = true;
				} else if(movingVertex.isPrevFirst() && junctionVertex.isLast()) {
					indexToRemove = 0;
					moveFtoL = true;
				} else if(movingVertex.isLast() && junctionVertex.isPrevLast()) {
					indexToRemove = movingVertex.getPoly().getPoints().size() - 1;
					moveFtoL = true;
				} else if(movingVertex.isLast() && junctionVertex.isPrevFirst()) {
					indexToRemove = 0;
					moveLtoF = true;
				} else if(movingVertex.isPrevLast() && junctionVertex.isLast()) {
					indexToRemove = movingVertex.getPoly().getPoints().size() - 1;
					moveLtoF = true;
				} else if(movingVertex.isPrevLast() && junctionVertex.isFirst()) {
					indexToRemove = movingVertex.getPoly().getPoints().size() - 1;
					moveLtoF = true;
				}
			}
			if(indexToRemove == -1) {
				indexToRemove = movingVertex.getIndex();
			}
			movingVertex.getPoly().getPoints().remove(indexToRemove);

			
			// The ends are read after the removal, so the copy acts on the new first and last
			// points.
			Point2D.Double firstPoint = movingVertex.getPoly().getPoints().get(0);
			Point2D.Double lastPoint = movingVertex.getPoly().getPoints().get(movingVertex.getPoly().getPoints().size() - 1);
			
			if(moveLtoF) { 
				lastPoint.x = firstPoint.x;
				lastPoint.y = firstPoint.y;
			} else if(moveFtoL) {
				firstPoint.x = lastPoint.x;
				firstPoint.y = lastPoint.y;
			}
			
			// Удаляем лишнюю точку, если объект закрыт
			if(movingVertex.getPoly().getPoints().size() == 3 && firstPoint.equals(lastPoint)) {
				// Three stored points with equal ends mean only two distinct points remain, so the
				// duplicate at index 2 is dropped, leaving a two-point line.
				movingVertex.getPoly().getPoints().remove(2);
			}
			
			// Ищем точки, чтобы удалить. Если удалили все вершины (любые, хоть все первые), то удаляем контур
			boolean allCoordsAreEqual = true;
			// Points are compared by value through Point2D.equals. The loop stops at the first
			// point that differs; if none differs, the outline has shrunk to a single spot and is
			// deleted instead of saved.
			for(int i = 1; allCoordsAreEqual && i < movingVertex.getPoly().getPoints().size(); i++) {
				allCoordsAreEqual &= firstPoint.equals(movingVertex.getPoly().getPoints().get(i));
			}
			
			if(allCoordsAreEqual) {
				actions.deleteObject(movingVertex.getPoly());
			} else {
				obj.persistNotifyModified();
			}
		}
	}
}
