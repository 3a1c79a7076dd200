/*
 * Draws a plan element linked to an alarm as a box whose color follows the alarm's current state
 * and whose inner shape is set by an icon choice, and handles its hit testing, cursors, dragging
 * and resizing. Every method that needs the alarm looks it up again by id in the database alarm
 * holder, and an id of -1 or an alarm not found is handled as having no alarm. A mouse press takes
 * its cursor from the data holder at the press point and starts a resize mark for any resize
 * cursor, or otherwise a move mark that also carries the name label. Plan actions are built from
 * the ids of the line alarms collected under the linked alarm.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.AlarmBlink;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.actions.AlarmPlanAction;
import com.zennenia.tc.plan.actions.PlanAction;
import com.zennenia.tc.plan.objparamui.AlarmIconObjPropEditor;
import com.zennenia.tc.plan.objparamui.AlarmIdObjPropEditor;
import com.zennenia.tc.plan.objparamui.AutoTextObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorObjPropEditor;
import com.zennenia.tc.plan.objparamui.DimObjPropEditor;
import com.zennenia.tc.plan.objparamui.FontSizeObjPropEditor;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.objparamui.PercentObjPropEditor;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Vector;

public class AlarmLinePlanObject extends PlanObject{

	/**
	 * Kept on the object so paint can ask it for the stroke at the current zoom on each call.
	 */
	private LineStrokeCache lineStrokeCache = new LineStrokeCache();
	
	public AlarmLinePlanObject() { }

	/**
	 * Always true here; the ICON4 and ICON12 to ICON14 shapes take their vertical offsets from the
	 * width, so they only fit a square box.
	 */
	public boolean isForceAspectRatio() {
		return true;
	}

	@Override
	public PlanObjectType getType() {
		return PlanObjectType.ALARM_LINE;
	}

	@Override
	public void paint(RenderingContext rc) {

		Graphics2D g = rc.getGraphics();
		
		// Real-world position and size become screen pixels shifted by the page rectangle origin,
		// truncated to int.
		int xs = (int)(rc.realToScreen(xPos)+rc.getPageRectX()); 
		int ys = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
		int ws = (int)rc.realToScreen(width);
		int hs = (int)rc.realToScreen(height);

		Alarm xAlarm = Database.getAlarmDataHolder().getById(getAlarmId());
		
		// Chosen below from the alarm state, then rebuilt with the transparency field as its
		// alpha, which java.awt.Color accepts only in the range 0 to 255.
		Color xFillColor;
		
		// A blinking state gets its current blink color, any other state its fixed color, and no
		// alarm found for the id gives white.
		if(xAlarm!=null) {
			AlarmLineState xAlarmLineState = xAlarm.getState();
			if(xAlarmLineState.isColorBlinks())
				xFillColor = AlarmBlink.getBlinkColorFromAlarmLineState(xAlarmLineState);
			else 
				xFillColor = xAlarmLineState.getColor();
		} else {
			xFillColor = Color.WHITE;
		}
		
		//modify xFillColor transparency
		xFillColor = new Color(xFillColor.getRed(), xFillColor.getGreen(), xFillColor.getBlue(), (int)transparency);
		
		// Stroke width scales with zoom: at zoom 2 the cache is asked for width 10.
		g.setStroke(lineStrokeCache.getStroke(5*rc.getZoom(), 0));
		// The object's own fillColor paints the background first, and the icon is then drawn over
		// it in the alarm color; the box is inset one pixel per side, so xs 100 and ws 20 fill x
		// 101 to 118.
		g.setColor(fillColor);
		g.fillRect(xs+1, ys+1, ws-2, hs-2);
		
		g.setColor(xFillColor);
		
		AlarmIcon eAlarmIcon = getAlarmIcon();
		
		// Every case draws inside the same inset box, with origin (xs+1, ys+1) and size (ws-2,
		// hs-2).
		switch(eAlarmIcon) {
			case ICON1:
				g.fillRect(xs+1,ys+1,ws-2,hs-2);
				break;
			case ICON2:
				// One diagonal, from the bottom-left corner to the top-right corner.
				g.drawLine(xs+1,ys+1+hs-2,xs+1+ws-2,ys+1);
				break;
			case ICON3:
				// Two triangles meet at the center point, one with its base on the left edge and
				// one with its base on the right edge.
				g.fillPolygon(new int[]{xs+1, xs+1, xs+1+(ws-2)/2},
						new int[]{ys+1, ys+1+hs-2, ys+1+(hs-2)/2}, 3);
				g.fillPolygon(new int[]{xs+1+(ws-2)/2, xs+1+ws-2, xs+1+ws-2, },
						new int[]{ys+1+(hs-2)/2, ys+1, ys+1+hs-2}, 3);
				break;
			case ICON4:
				// Width is cut into sixths, used on both axes: with ws 62 a sixth is 10, the bars
				// stand 20 and 40 px from the inner left edge, running from y 10 to 50, and their
				// short stubs sit at y 30.
				int iOneSixth = (ws-2)/6;
				g.drawLine(xs+1+2*iOneSixth,ys+1+1*iOneSixth,xs+1+2*iOneSixth,ys+1+5*iOneSixth);
				g.drawLine(xs+1+4*iOneSixth,ys+1+1*iOneSixth,xs+1+4*iOneSixth,ys+1+5*iOneSixth);
				g.drawLine(xs+1+1*iOneSixth,ys+1+3*iOneSixth,xs+1+2*iOneSixth,ys+1+3*iOneSixth);
				g.drawLine(xs+1+4*iOneSixth,ys+1+3*iOneSixth,xs+1+5*iOneSixth,ys+1+3*iOneSixth);
				break;
			case ICON5:
				// Fills the upper-left half, with corners at bottom-left, top-left and top-right.
				g.fillPolygon(new int[]{xs+1,xs+1,xs+1+ws-2},new int[]{ys+1+hs-2,ys+1,ys+1},3);
				break;
			case ICON6:
				// Both triangles start at the midpoint of the left edge; one reaches across the
				// top edge and the other across the bottom edge, and a center line is drawn
				// between them.
				g.fillPolygon(new int[]{xs+1,xs+1,xs+1+ws-2},
						new int[]{ys+1+(hs-2)/2,ys+1,ys+1},3);
				g.fillPolygon(new int[]{xs+1,xs+1,xs+1+ws-2},
						new int[]{ys+1+(hs-2)/2,ys+1+hs-2,ys+1+hs-2},3);
				g.drawLine(xs+1,ys+1+(hs-2)/2,xs+1+ws-2,ys+1+(hs-2)/2);							
				break;
			case ICON7:
				// Fills the whole box except a V notch cut in from the right edge, with its tip at
				// the center.
				g.fillPolygon(
					new int[]{xs+1, xs+1+ws-2, xs+1+(ws-2)/2, xs+1+ws-2, xs+1},
					new int[]{ys+1, ys+1, ys+1+(hs-2)/2, ys+1+hs-2, ys+1+hs-2}, 5
				);
				break;
			case ICON8:
				// A triangle with its tip at the center and its base on the right edge; ICON9
				// draws the same outline unfilled, and ICON10 adds a line from the left-edge
				// midpoint to the tip.
				g.fillPolygon(
					new int[]{xs+1+(ws-2)/2, xs+1+ws-2, xs+1+ws-2, },
					new int[]{ys+1+(hs-2)/2, ys+1, ys+1+hs-2}, 3
				);
				break;
			case ICON9:
				g.drawPolygon(
					new int[]{xs+1+(ws-2)/2, xs+1+ws-2, xs+1+ws-2, },
					new int[]{ys+1+(hs-2)/2, ys+1, ys+1+hs-2}, 3
				);
				break;
			case ICON10:
				g.fillPolygon(
					new int[]{xs+1+(ws-2)/2, xs+1+ws-2, xs+1+ws-2, },
					new int[]{ys+1+(hs-2)/2, ys+1, ys+1+hs-2}, 3
				);
				g.drawLine(xs+1, ys+1+(hs-2)/2, xs+1+(ws-2)/2, ys+1+(hs-2)/2);
				break;
			case ICON11:
				// Three lines fan out from the left-edge midpoint to the top-right corner, the
				// bottom-right corner and the right-edge midpoint.
				g.drawLine(xs+1,ys+1+(hs-2)/2,xs+1+ws-2,ys+1);
				g.drawLine(xs+1,ys+1+(hs-2)/2,xs+1+ws-2,ys+1+hs-2);
				g.drawLine(xs+1,ys+1+(hs-2)/2,xs+1+ws-2,ys+1+(hs-2)/2);
				break;
			case ICON12:
				// Eighths of the width: with ws 82 an eighth is 10, so the disc sits 10 px inside
				// the oval outline.
				int iOneEighth = (ws-2)/8;
				g.drawOval(xs+1,ys+1,ws-2,hs-2);
				g.fillOval(xs+1+iOneEighth,ys+1+iOneEighth,ws-2-2*iOneEighth,hs-2-2*iOneEighth);
				break;
			case ICON13:
				// One centered disc with a diameter of two eighths of the width.
				iOneEighth = (ws-2)/8;
				g.fillOval(xs+1+3*iOneEighth,ys+1+3*iOneEighth,2*iOneEighth,2*iOneEighth);
				break;
			case ICON14:
				// Two discs of the same size, one in the lower-left area and one in the
				// upper-right area.
				iOneEighth = (ws-2)/8;
				g.fillOval(xs+1+iOneEighth,ys+1+5*iOneEighth,2*iOneEighth,2*iOneEighth);
				g.fillOval(xs+1+5*iOneEighth,ys+1+iOneEighth,2*iOneEighth,2*iOneEighth);
				break;
		}
		
		// ICON1 fills the whole box with the alarm color, so its border is black to stay visible;
		// other icons get a border in the alarm color.
		if(eAlarmIcon == AlarmIcon.ICON1) {
			g.setColor(Color.BLACK);
		} else {
			g.setColor(xFillColor);
		}
		// ICON12 gets no rectangular border, because its oval outline is the edge.
		if(eAlarmIcon!=AlarmIcon.ICON12) 
			g.drawRect(xs+1, ys+1, ws-2, hs-2);
		
		// The selection frame uses the full box, without the inset, with a handle at each corner.
		if(getSelected()) {
			PlanObjectTools.setSelectionStrokeAndColor(g);
			g.drawRect(xs, ys, ws, hs);
			PlanObjectTools.paintSelectionPoint(g, xs, ys);
			PlanObjectTools.paintSelectionPoint(g, xs+ws, ys);
			PlanObjectTools.paintSelectionPoint(g, xs, ys+hs);
			PlanObjectTools.paintSelectionPoint(g, xs+ws, ys+hs);			
		}
		
		// The name label is shown only when auto text is on and an alarm id is set; an alarm not
		// found gives an empty name.
		if(autoText && getAlarmId()!=-1) {

			Alarm alarmLine = Database.getAlarmDataHolder().getById(getAlarmId());
			String sName = (alarmLine==null)?"":alarmLine.getName();

			paintName(rc, sName);
		}
		
	}

	@Override
	public String getToolTipText() {
		// Gives no tooltip when no alarm is linked or found; a number is put before the name only
		// when it is non-empty, so number 7 and name X give "7: X".
		if(alarmId==-1)
			return null;
		Alarm alarm = Database.getAlarmDataHolder().getById(getAlarmId());
		if(alarm==null)
			return null;
		if(alarm.getNumber().isEmpty())
			return alarm.getName();
		else
			return alarm.getNumber()+": "+alarm.getName();
	}

	@Override
	public boolean isSelectedByRect(double x, double y, double w, double h) {
		// The whole box must lie inside the selection rectangle, so partial overlap does not
		// select, and the name label is ignored.
		return (x<=xPos && y<=yPos && x+w>=xPos+width && y+h>=yPos+height);
	}

	@Override
	public boolean isSelectedByPoint(RenderingContext rc, double x, double y) {
		// The box is widened on every side by the real length of 4 screen pixels so edges and
		// handles can be grabbed; otherwise the name label is tested.
		double nearPxM = rc.screenToReal(4);
		if(x>=xPos-nearPxM && y>=yPos-nearPxM && x<=xPos+width+nearPxM && y<=yPos+height+nearPxM)
			return true;
		else if(autoText && getAlarmId()!=-1) {
			Alarm alarmLine = Database.getAlarmDataHolder().getById(getAlarmId());
			String sName = (alarmLine==null)?"":alarmLine.getName();
			if(isNameSelectedByPoint(rc, sName, x, y))
				return true;
		}
		return false;
	}

	@Override
	public ObjPropEditors createPropEditors() {
		// The auto text editor is offered only when an alarm is linked, and the font editors only
		// when auto text is also on.
		ObjPropEditors r = new ObjPropEditors();
		
		r.add(new DimObjPropEditor(this, "xPos"));
		r.add(new DimObjPropEditor(this, "yPos"));
		r.add(new DimObjPropEditor(this, "width"));
		r.add(new DimObjPropEditor(this, "height"));

		r.add(new AlarmIdObjPropEditor(this, "alarmId"));
		r.add(new PercentObjPropEditor(this,"transparency"));
		
		if(getAlarmId()!=-1)
			r.add(new AutoTextObjPropEditor(this, "autoText"));

		if(getAlarmId()!=-1 && autoText) {		
			r.add(new FontSizeObjPropEditor(this, "fontSize"));
			r.add(new ColorObjPropEditor(this, "fontColor", false));
		}

		r.add(new ColorObjPropEditor(this, "fillColor", false));
		r.add(new AlarmIconObjPropEditor(this, "alarmIcon"));
		return r;
	}
	
	/**
	 * Walks down from the given alarm: a non-line alarm recurses into every alarm in the holder
	 * whose parent id equals its id, and a line alarm adds its own id once, so a group with no
	 * children adds nothing.
	 */
	private void findIds(Alarm alarm, Vector<Integer> xAlarmsIds) {

		if(alarm!=null) {		
			Vector<Alarm> alarmLines = Database.getAlarmDataHolder().getData();
			if(!alarm.isLine()) {
				for(int i=0; i<alarmLines.size(); i++) {				
					if(alarmLines.get(i).getParentId()==alarm.getId())  {
						findIds(alarmLines.get(i), xAlarmsIds);					
					}
				}
			} else {
				if(!xAlarmsIds.contains(alarm.getId())) {
					xAlarmsIds.add(alarm.getId());
				}
			}
		}
		
	}

	@Override
	public PlanAction[] createActions() {
		// Actions are offered only when the active user has this flag and an alarm is linked; an
		// alarm not found passes an empty id list on.
		boolean canCntl = ActiveUser.getFlag("USER_T_MON_CNTLALM");
		if(canCntl && getAlarmId()!=-1) {
			Vector<Integer> xAlarmsIds = new Vector<Integer>();
			Alarm alarmLine = Database.getAlarmDataHolder().getById(getAlarmId());
			if(alarmLine!=null)
				findIds(alarmLine, xAlarmsIds);
			AlarmLineState.AlarmActionGroup[] alarmActions = AlarmLineState.createActions(xAlarmsIds);
			PlanAction[] r = new PlanAction[alarmActions.length];
			for(int i=0; i<alarmActions.length; i++) {
				r[i] = new AlarmPlanAction(alarmActions[i]);
			}
			return r;
		} else {
			return new PlanAction[0];
		}
	}
	
	@Override
	public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected) {

		// The name is looked up before branching, because both branches may hit-test the name
		// label.
		Alarm alarmLine = Database.getAlarmDataHolder().getById(getAlarmId());
		String sName = (alarmLine==null)?"":alarmLine.getName();
		
		// Resize cursors are given only for an object selected on its own; otherwise the move
		// cursor shows strictly inside the box, with no margin, or on the name label.
		if(isSelected && !isGroupSelected) {

			double nearPxM = rc.screenToReal(4);
			// A point outside the widened box and off the name label gets no cursor.
			if((x<xPos-nearPxM || y<yPos-nearPxM || x>=xPos+width+nearPxM || y>=yPos+height+nearPxM) && 
					!(autoText && getAlarmId()!=-1 && isNameSelectedByPoint(rc, sName, x, y))) 
			{
				return null;
			}

			// Corners are tested before edges, so a point near a corner gets the diagonal cursor:
			// with margin 0.1 and the box at (2, 3), the point (2.05, 3.05) gives NW. The early
			// return already keeps the point inside the widened box, so some branches leave out
			// the outer bounds.
			if(x < xPos+nearPxM &&
				y < yPos+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			} else if(x > xPos+width-nearPxM &&
				y < yPos+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			} else if(x < xPos+nearPxM &&
					x > xPos-nearPxM &&
					y > yPos+height-nearPxM &&
					y < yPos+height+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			} else if(x > xPos+width-nearPxM &&
					x < xPos+width+nearPxM &&
					y > yPos+height-nearPxM &&
					y < yPos+height+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			} else if(x < xPos+nearPxM &&
					x > xPos-nearPxM &&
					y > yPos-nearPxM &&
					y < yPos+height+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			} else if(y < yPos+nearPxM)
			{
				// Only the top strip is left at this point, since the top corners and the left
				// edge were handled above.
				return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			} else if(x > xPos+width-nearPxM &&
					x < xPos+width+nearPxM &&
					y > yPos-nearPxM &&
					y < yPos+height+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			} else if(y > yPos+height-nearPxM &&
					y < yPos+height+nearPxM &&
					x > xPos-nearPxM &&
					x < xPos+width+nearPxM)
			{
				return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			} else {
				// The inner part of the box, and label points away from the edges, give the move
				// cursor.
				return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);		
			}

		} else {
			if( (x>=xPos && y>=yPos && x<xPos+width && y<yPos+height) ||
					(autoText && getAlarmId()!=-1 && isNameSelectedByPoint(rc, sName, x, y)) ) {
				return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			} else return null;
		}
		
	}
	

	@Override
	public boolean onMousePressed(RenderingContext rc, double x, double y, int modifiers, boolean isGroupMove,InputHandlerActions actions) {

		// The press point is turned into screen pixels for the XOR marks.
		int xs = (int)(rc.getPageRectX()+rc.realToScreen(x));
		int ys = (int)(rc.getPageRectY()+rc.realToScreen(y));
		
		// In a group move a selected object only adds its move mark and returns false, leaving its
		// selection state as it is.
		if(isGroupMove && isSelected) {
			//current object is selected and is moved together with the group
			RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);
			actions.addXorMark(xorMark);
			return false; 
		} else {

			if(!isSelectedByPoint(rc, x, y)) return false;
			
			// The cursor at the press point for the current floor decides between resizing and
			// moving.
			Cursor cursor = rc.getDataHolder().getMoveOverCursor(rc, rc.getFloor().getId(), x, y, isGroupMove);
			
			// Pressing selects the object, and a repaint is asked for only when the state changes.
			if(!isSelected) {
				isSelected = true;
				actions.requestRepaint();
			}
			
			// Any of the eight resize cursors starts a resize mark, and any other cursor starts a
			// move.
			if(cursor.getType()!=Cursor.E_RESIZE_CURSOR && cursor.getType()!=Cursor.S_RESIZE_CURSOR && cursor.getType()!=Cursor.SE_RESIZE_CURSOR
					&& cursor.getType()!=Cursor.NW_RESIZE_CURSOR && cursor.getType()!=Cursor.N_RESIZE_CURSOR
					&& cursor.getType()!=Cursor.NE_RESIZE_CURSOR && cursor.getType()!=Cursor.W_RESIZE_CURSOR
					&& cursor.getType()!=Cursor.SW_RESIZE_CURSOR) {
				
				RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);

				if(autoText && getAlarmId()!=-1) {
				
					Alarm alarmLine = Database.getAlarmDataHolder().getById(getAlarmId());
					String sName = (alarmLine==null)?"":alarmLine.getName();

					if(sName!=null && !"".equals(sName)) {
						// The label rectangle is stored relative to the object's screen origin, so
						// a label at (150, 220) on an object at (100, 200) becomes offset (50, 20)
						// and moves with the box.
						Rectangle xRect = getNameRectangle(rc, sName);
						int objXs = (int)(rc.realToScreen(xPos)+rc.getPageRectX()); 
						int objYs = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
						xorMark.addSlaveRect(new Rectangle(xRect.x-objXs,xRect.y-objYs,xRect.width,xRect.height));
					}
					
				}
				actions.addXorMark(xorMark);
			} else {
				RectResizeXorMark xorMarkResize = new RectResizeXorMark(rc, this, xs, ys, cursor, true);
				actions.addXorMark(xorMarkResize);
			}
			
			return true;
		}
	}

	@Override
	public boolean isVisibleForActiveUser() {
		// Visible when no alarm is linked or when the linked alarm is found in the holder.
		return alarmId==-1 || Database.getAlarmDataHolder().getById(alarmId)!=null;
	}
	
}
