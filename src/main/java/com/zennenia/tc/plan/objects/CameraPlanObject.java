/*
 * Draws a camera device on a floor plan as an SVG icon picked by rendering style, scaled into the
 * object's rectangle and rotated by its angle, and lets the user select, move, resize and rotate
 * it. Real plan coordinates become screen pixels through the RenderingContext plus the page
 * rectangle offset, and hit tests widen the rectangle by four screen pixels converted to real
 * units. getMoveOverCursor decides which handle lies under the mouse, and onMousePressed reads
 * that cursor back through the data holder to choose a rotate, resize or move xor mark. When
 * autoText is on and the channel's first parameter is non-empty, the channel name is painted,
 * hit-tested and dragged together with the rectangle.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objparamui.AngleObjPropEditor;
import com.zennenia.tc.plan.objparamui.AutoTextObjPropEditor;
import com.zennenia.tc.plan.objparamui.CamObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorObjPropEditor;
import com.zennenia.tc.plan.objparamui.DimObjPropEditor;
import com.zennenia.tc.plan.objparamui.FontSizeObjPropEditor;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.objparamui.RenderingStylePropEditor;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.tools.image.AnyImage;
import com.zennenia.tc.tools.image.SvgImage;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;

public class CameraPlanObject extends PlanObject
{
	public PlanObjectType getType()
	{
		return PlanObjectType.CAMERA;
	}
	
	/**
	 * One icon per rendering style, shared by every camera object and loaded the first time that
	 * style is painted.
	 */
	private static HashMap<PlanObject.RenderingStyle, AnyImage> mapCamDeviceIcons = new HashMap<PlanObject.RenderingStyle, AnyImage>();
	
	private AnyImage getDeviceImage()
	{
		// A null style is written back to the object as BLACK_WHITE, so the field stays set after
		// the first icon lookup.
		if(renderingStyle==null)
			renderingStyle = RenderingStyle.BLACK_WHITE;
		try
		{
			if(mapCamDeviceIcons.get(renderingStyle)==null)
			{
				String format = "/resources/images/plan-cam(%s).svg";
				// The enum name fills the placeholder, e.g. BLACK_WHITE loads
				// /resources/images/plan-cam(BLACK_WHITE).svg, resolved relative to the
				// PlanDataHolder class.
				mapCamDeviceIcons.put(renderingStyle, SvgImage.load(PlanDataHolder.class.getResource(String.format(format, renderingStyle.name()))));
			}
			return mapCamDeviceIcons.get(renderingStyle);
		}
		catch(Exception xE)
		{
			xE.printStackTrace();
			// Any load failure is reported as a generic internal error and the method returns
			// null.
			Common.fatalErrorNoOwner(Common.getStr("Common.genericInternalError"));
			return null;
		}
	}

	@Override
	public void paint(RenderingContext rc)
	{
		Graphics2D g = rc.getGraphics();
		
		// Paint device rectangle
		int xs = (int)(rc.realToScreen(xPos)+rc.getPageRectX());
		int ys = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
		int ws = (int)(rc.realToScreen(width));
		int hs = (int)(rc.realToScreen(height));
		
		// The hints are saved so the smoother settings used for the icon do not carry over into
		// later drawing on the same Graphics2D; a missing interpolation hint is restored as
		// nearest neighbour.
		Object savedRhAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Object savedRhInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		if(savedRhInterpolation==null)
		{
			savedRhInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		}
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The angle is the same value fed to Math.cos and Math.sin below, so it is in radians.
		getDeviceImage().render(g, xs, ys, ws, hs, getAngle());

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedRhAntialiasing);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedRhInterpolation);
		
		if(getSelected())
		{
			PlanObjectTools.setSelectionStrokeAndColor(g);
			g.drawRect(xs, ys, ws, hs);
			
			// Places the rotate circle inside the box, touching its edge in the direction of the
			// angle. Example: xs=100, ys=50, ws=40, hs=20, angle 0 gives x = 100+(20-5-5)+20 = 130
			// and y = 50+(10-5-0)+0 = 55, so the circle spans 130..140 and touches the right edge
			// at 140. Integer division of ws/2 and hs/2 drops odd pixels.
			int x = (int)(xs + (ws/2-ROTATE_CIRCLE_DIAMETER/2-(ROTATE_CIRCLE_DIAMETER/2)*Math.cos(getAngle()))+ws/2*Math.cos(getAngle()));
			int y = (int)(ys + (hs/2-ROTATE_CIRCLE_DIAMETER/2-(ROTATE_CIRCLE_DIAMETER/2)*Math.sin(getAngle()))+hs/2*Math.sin(getAngle()));
			
			PlanObjectTools.setDefaultStroke(g);
			g.drawOval(x, y, ROTATE_CIRCLE_DIAMETER, ROTATE_CIRCLE_DIAMETER);
			
			// Selection points mark the four corners of the screen rectangle.
			PlanObjectTools.paintSelectionPoint(g, xs, ys);
			PlanObjectTools.paintSelectionPoint(g, xs+ws, ys);
			PlanObjectTools.paintSelectionPoint(g, xs, ys+hs);
			PlanObjectTools.paintSelectionPoint(g, xs+ws, ys+hs);
		}
		
		// Paint text
		if(autoText && !camChannel.getParam1().equals(""))
		{
			String sName = camChannel.toString();
			paintName(rc, sName);
		}
	}

	@Override
	public boolean isSelectedByRect(double x, double y, double w, double h)
	{
		// Rubber-band selection needs the whole object inside the band; partial overlap does not
		// select it.
		return x<=xPos && y<=yPos && x+w>=xPos+width && y+h>=yPos+height;
	}

	@Override
	public boolean isSelectedByPoint(RenderingContext rc, double x, double y)
	{
		// Converting a fixed pixel count keeps the tolerance the same on screen at every zoom
		// level.
		double nearPxM = rc.screenToReal(4); // Near means 4 pixels
		
		// All four bounds are inclusive and widened by the tolerance, so points slightly outside
		// the rectangle still hit.
		if(x>=xPos-nearPxM && y>=yPos-nearPxM && x<=xPos+width+nearPxM && y<=yPos+height+nearPxM)
			return true;
		
		// The point may also hit the name text
		if(autoText && !camChannel.getParam1().equals(""))
		{
			String sName = camChannel.toString();
			// A click on the name label selects the object even when it lies outside the
			// rectangle.
			if(isNameSelectedByPoint(rc, sName, x, y))
				return true;
		}
		return false;
	}

	@Override
	public ObjPropEditors createPropEditors()
	{
		// Text editors appear only when the channel has a first parameter, and font size and
		// colour only when autoText is also on.
		ObjPropEditors editors = new ObjPropEditors();
		editors.add(new DimObjPropEditor(this, "xPos"));
		editors.add(new DimObjPropEditor(this, "yPos"));
		editors.add(new DimObjPropEditor(this, "width"));
		editors.add(new DimObjPropEditor(this, "height"));
		editors.add(new AngleObjPropEditor(this, "angle"));
		editors.add(new CamObjPropEditor(this, "videoChannel"));
		
		editors.add(new RenderingStylePropEditor(this, "renderingStyle"));
		
		// Text
		if(!camChannel.getParam1().equals(""))
			editors.add(new AutoTextObjPropEditor(this, "autoText"));
		if(!camChannel.getParam1().equals("") && autoText)
		{
			editors.add(new FontSizeObjPropEditor(this, "fontSize"));
			editors.add(new ColorObjPropEditor(this, "fontColor", false));
		}
		
		return editors;
	}

	
	@Override
	public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected)
	{
		// Handles are offered only when this object is selected on its own; otherwise only a move
		// cursor inside the rectangle or over the name is possible.
		if(isSelected && !isGroupSelected)
		{
			double nearPxM = rc.screenToReal(4); // Near means 4 pixels
			
			// Unlike isSelectedByPoint, the far edges use >=, so the widened box is half-open
			// here; outside it the cursor is null unless the mouse is over the name.
			if(x<xPos-nearPxM || y<yPos-nearPxM
					|| x>=xPos+width+nearPxM
					|| y>=yPos+height+nearPxM)
			{
				if(!autoText || camChannel.getParam1().equals("")
						|| !isNameSelectedByPoint(rc, camChannel.toString(), x, y))
					return null;
			}
			
			int xs = (int)(rc.realToScreen(xPos)+rc.getPageRectX());
			int ys = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
			int ws = (int)(rc.realToScreen(width));
			int hs = (int)(rc.realToScreen(height));
			
			// The mouse is converted to screen pixels because the rotate circle is tested in
			// pixels, not real units.
			int xMousePosScreen = (int)rc.realToScreen(x)+rc.getPageRectX();
			int yMousePosScreen = (int)rc.realToScreen(y)+rc.getPageRectY();
			
			int xRotate = (int)(xs + (ws/2-ROTATE_CIRCLE_DIAMETER/2-(ROTATE_CIRCLE_DIAMETER/2)*Math.cos(getAngle()))+ws/2*Math.cos(getAngle()));
			int yRotate = (int)(ys + (hs/2-ROTATE_CIRCLE_DIAMETER/2-(ROTATE_CIRCLE_DIAMETER/2)*Math.sin(getAngle()))+hs/2*Math.sin(getAngle()));
			
			// Order matters: the rotate circle is tested first because it overlaps the east and
			// other edge zones, and corners come before edges. The north test checks only y and
			// relies on the earlier tests having filtered out other positions; anything left falls
			// through to MOVE.
			if(xMousePosScreen>=xRotate && xMousePosScreen<xRotate+ROTATE_CIRCLE_DIAMETER && yMousePosScreen>=yRotate && yMousePosScreen<yRotate+ROTATE_CIRCLE_DIAMETER)
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			else if(x<xPos+nearPxM && y<yPos+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			else if(x>xPos+width-nearPxM && y<yPos+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			else if(x<xPos+nearPxM && x>xPos-nearPxM && y>yPos+height-nearPxM && y<yPos+height+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			else if(x>xPos+width-nearPxM && x<xPos+width+nearPxM && y>yPos+height-nearPxM && y<yPos+height+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			else if(x<xPos+nearPxM && x>xPos-nearPxM && y>yPos-nearPxM && y<yPos+height+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			else if(y<yPos+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			else if(x>xPos+width-nearPxM && x<xPos+width+nearPxM && y>yPos-nearPxM && y<yPos+height+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			else if(y>yPos+height-nearPxM && y<yPos+height+nearPxM && x>xPos-nearPxM && x<xPos+width+nearPxM)
				return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			else
				return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		}
		else if(x>=xPos && y>=yPos
			&&	x<xPos+width
			&&  y<yPos+height
		|| autoText && !camChannel.getParam1().equals("")
			&& isNameSelectedByPoint(rc, camChannel.toString(), x, y) )
			return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		else
			return null;
	}

	/**
	 * Measured in screen pixels, so the rotate handle keeps its size at every zoom.
	 */
	public static final int ROTATE_CIRCLE_DIAMETER = 10;
	
	@Override
	public boolean onMousePressed(RenderingContext rc, double x, double y, int modifiers, boolean isGroupMove, InputHandlerActions actions)
	{
		// The press position in screen pixels becomes the drag origin of whichever xor mark is
		// created.
		int xs = (int)(rc.getPageRectX()+rc.realToScreen(x));
		int ys = (int)(rc.getPageRectY()+rc.realToScreen(y));
		
		if(isGroupMove && isSelected)
		{
			// In a group move each selected object adds its own move mark.
			RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);
			actions.addXorMark(xorMark);
			return false; // Don't abort group move
		}
		else if(!isSelectedByPoint(rc, x, y))
		{
			return false;
		}

		// The cursor is read before this object is marked selected below.
		Cursor cursor = rc.getDataHolder().getMoveOverCursor(rc, rc.getFloor().getId(), x, y, isGroupMove);
		
		if(!isSelected)
		{
			isSelected = true;
			actions.requestRepaint();
		}
		
		// HAND starts rotation, any of the eight resize cursors starts a resize with that cursor
		// telling which edge or corner moves, and every other cursor starts a move.
		if(cursor.getType()==Cursor.HAND_CURSOR)
		{
			RectRotateXorMark xorMarkRotate = new RectRotateXorMark(rc, this, xs, ys);
			actions.addXorMark(xorMarkRotate);
			return true;
		}
		else if(cursor.getType()==Cursor.E_RESIZE_CURSOR
			||  cursor.getType()==Cursor.SE_RESIZE_CURSOR
			||  cursor.getType()==Cursor.S_RESIZE_CURSOR
			||  cursor.getType()==Cursor.SW_RESIZE_CURSOR
			||  cursor.getType()==Cursor.W_RESIZE_CURSOR
			||  cursor.getType()==Cursor.NW_RESIZE_CURSOR
			||  cursor.getType()==Cursor.N_RESIZE_CURSOR
			||  cursor.getType()==Cursor.NE_RESIZE_CURSOR )
		{
			RectResizeXorMark xorMarkResize = new RectResizeXorMark(rc, this, xs, ys, cursor, true);
			actions.addXorMark(xorMarkResize);
			return true;
		}
		else
		{
			RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);
			if(autoText && !camChannel.getParam1().equals(""))
			{
				Rectangle xRect = getNameRectangle(rc, camChannel.toString());
				int objXs = (int)(rc.realToScreen(xPos)+rc.getPageRectX());
				int objYs = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
				// The label rectangle is stored relative to the object's screen top-left so the
				// mark can drag it with the box. Example: object at (100,50) and label at (95,75)
				// give an offset rectangle at (-5,25).
				xorMark.addSlaveRect(new Rectangle(xRect.x-objXs, xRect.y-objYs, xRect.width, xRect.height));
			}
			actions.addXorMark(xorMark);
			return true;
		}
	}
}
