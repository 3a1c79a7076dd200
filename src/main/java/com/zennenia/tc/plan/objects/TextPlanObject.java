/*
 * Draws a plan object as a rectangle holding aligned, multi-line text, and handles picking, cursor
 * feedback and the start of moves or resizes for it. Positions and sizes are kept in real units
 * and converted to screen pixels through the RenderingContext, offset by the page rectangle.
 * getMoveOverCursor and isSelectedByPoint share a 4-pixel tolerance converted to real units.
 * onMousePressed selects the object, then turns the cursor chosen for the press point into either
 * a resize or a move XOR mark.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.objparamui.AlignObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorObjPropEditor;
import com.zennenia.tc.plan.objparamui.DimObjPropEditor;
import com.zennenia.tc.plan.objparamui.FontSizeObjPropEditor;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.objparamui.StringObjPropEditor;
import com.zennenia.tc.plan.objparamui.WrapObjPropEditor;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

/**
 * Plan object. Prostokat z tekstem
 */
public class TextPlanObject extends PlanObject {

  public TextPlanObject() {
  }

  @Override
  public PlanObjectType getType() {
    return PlanObjectType.TEXT;
  }

  @Override
  public void paint(RenderingContext rc) {

    Graphics2D g = rc.getGraphics();

    // Empty text skips all text drawing but still lets the selection frame be drawn.
    boolean paintText = text.length() > 0;
    // getTextLines may return an empty array, for example after wrapping, so the line count is
    // checked again before drawing.
    String[] textLines = paintText ? getTextLines(rc) : null;
    if (textLines != null && textLines.length < 1)
      paintText = false;

    double xs = rc.getPageRectX() + rc.realToScreen(xPos);
    double ys = rc.getPageRectY() + rc.realToScreen(yPos);
    double ws = rc.realToScreen(width);
    double hs = rc.realToScreen(height);
    // Kreslime prostokat z tekstom
    if (paintText) {
      // The font size is scaled by the zoom so text grows with the plan. The font comes from
      // fontCache rather than being built on every paint.
      double dispFontSize = fontSize * rc.getZoom();
      Font font = fontCache.getFont(dispFontSize);
      double y0s = ys;
      // The first line's tight layout bounds are used for all lines, both as the height of the
      // first line and as the baseline offset of every line drawn below.
      TextLayout textLayout = new TextLayout(textLines[0], font, g.getFontRenderContext());
      // Vertical alignment reuses the Align enum: CENTER means middle and RIGHT means bottom,
      // matching the LEFT/TOP and RIGHT/BOTTOM mapping in AlignObjPropEditor. Any other value
      // keeps the text at the top edge.
      if (textVAlign == Align.CENTER || textVAlign == Align.RIGHT) {
        Rectangle2D lineBounds = font.getStringBounds(textLines[0], g.getFontRenderContext());
        // Block height is the first line's tight height plus one full string-bounds height per
        // extra line. For example, 3 lines with a tight height of 10 and a line height of 14 give
        // 10 + 28 = 38. With a box 100 high and CENTER, the block starts 31 pixels below the top.
        int totalTextHeight = (int) textLayout.getBounds().getHeight()
            + (int) lineBounds.getHeight() * (textLines.length - 1);
        if (textVAlign == Align.CENTER) {
          y0s = ys + (hs - totalTextHeight) / 2;
        } else {
          y0s = ys + hs - totalTextHeight;
        }
      }

      g.setColor(fontColor);
      g.setFont(font);
      double y = y0s;
      for (int i = 0; i < textLines.length; i++) {
        String line = textLines[i];
        Rectangle2D lineBounds = font.getStringBounds(line, g.getFontRenderContext());
        // Kreslimy wycentrowanie dookola tekstu
        double x = xs;
        // Each line is aligned on its own. Centering adds half the spare width, so a 40-pixel line
        // in a 100-pixel box starts 30 pixels in. RIGHT puts its end on the right edge, and LEFT
        // keeps it at xs.
        if (textHAlign == Align.CENTER) {
          x = xs + (ws - lineBounds.getWidth()) / 2;
        } else if (textHAlign == Align.RIGHT) {
          x = xs + ws - lineBounds.getWidth();
        }
        // Kreslimy tekst i zwiekszamy wysokosc
        g.drawString(line, (int) x, (int) (y + textLayout.getBounds().getHeight()));
        // Each line moves down by its own string-bounds height, which includes leading.
        y += lineBounds.getHeight();
      }
    }

    // The frame and four corner handles are drawn after the text, so they stay visible on top of
    // it.
    if (getSelected()) {
      PlanObjectTools.setSelectionStrokeAndColor(g);
      // Rysuje ramke
      g.drawRect((int) xs, (int) ys, (int) ws, (int) hs);
      PlanObjectTools.paintSelectionPoint(g, (int) xs, (int) ys);
      PlanObjectTools.paintSelectionPoint(g, (int) (xs + ws), (int) ys);
      PlanObjectTools.paintSelectionPoint(g, (int) xs, (int) (ys + hs));
      PlanObjectTools.paintSelectionPoint(g, (int) (xs + ws), (int) (ys + hs));
    }
  }

  @Override
  public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected) {

    // When the object is selected alone, it gets a border band 4 screen pixels wide, converted to
    // real units, inside which resize cursors are offered. In a group selection only move applies.
    if (isSelected && !isGroupSelected) {
      // Mozliwa zmiana ksztaltu
      double nearPxM = rc.screenToReal(4);
      // Points outside the rectangle grown by the band get no cursor, so another object can supply
      // one.
      if (x < xPos - nearPxM || y < yPos - nearPxM
          || x >= xPos + width + nearPxM || y >= yPos + height + nearPxM) {
        return null;
      }

      // Zmiana w okolicach rogow
      if (x < xPos + nearPxM && y < yPos + nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      }
      if (x > xPos + width - nearPxM && y < yPos + nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      }
      if (x < xPos + nearPxM && y > yPos + height - nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      }
      if (x > xPos + width - nearPxM && y > yPos + height - nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      }

      // Zmiana w okolych bokow
      if (x < xPos + nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      }
      if (y < yPos + nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      }
      if (x > xPos + width - nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      }
      if (y > yPos + height - nearPxM) {
        return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      }

      // Inside the rectangle but away from every edge band, the cursor is move.
      return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    // Unselected or group-selected objects test containment with a half-open rectangle: the left
    // and top edges are inside, the right and bottom edges are not.
    if (x < xPos || y < yPos || x >= xPos + width || y >= yPos + height)
      return null;
    else
      return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  }

  @Override
  public boolean isSelectedByRect(double x, double y, double w, double h) {

    // Selection by rubber band needs the whole rectangle inside the band. Touching edges count as
    // inside.
    if (x <= xPos && y <= yPos &&
        x + w >= xPos + width && y + h >= yPos + height)
      return true;
    else
      return false;
  }

  @Override
  public boolean isSelectedByPoint(RenderingContext rc, double x, double y) {

    double nearPxM = rc.screenToReal(4);

    // A hit test against the rectangle grown by 4 screen pixels on every side, with all bounds
    // inclusive.
    return x >= xPos - nearPxM && y >= yPos - nearPxM &&
        x <= xPos + width + nearPxM && y <= yPos + height + nearPxM;
  }

  @Override
  public ObjPropEditors createPropEditors() {

    // Each editor is bound to this object and one named parameter. The names must match the
    // parameters the editors read and write.
    ObjPropEditors r = new ObjPropEditors();
    r.add(new DimObjPropEditor(this, "xPos"));
    r.add(new DimObjPropEditor(this, "yPos"));
    r.add(new DimObjPropEditor(this, "width"));
    r.add(new DimObjPropEditor(this, "height"));
    r.add(new StringObjPropEditor(this, "text"));
    r.add(new FontSizeObjPropEditor(this, "fontSize"));
    r.add(new ColorObjPropEditor(this, "fontColor", false));
    r.add(new AlignObjPropEditor(this, "textHAlign"));
    r.add(new AlignObjPropEditor(this, "textVAlign"));
    r.add(new WrapObjPropEditor(this, "textWordWrap"));
    return r;
  }

  @Override
  public boolean onMousePressed(RenderingContext rc, double x, double y, int modifiers, boolean isGroupMove, InputHandlerActions actions) {

    // The press point is converted to integer screen pixels, because the XOR marks work in screen
    // coordinates.
    int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
    int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));

    // Jezli ruch grupowy i selected to nie badamy kursory tylko przesuwamy
    if (isGroupMove && isSelected) {
      RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);

      actions.addXorMark(xorMark);
      return false;
    }

    // Nie trafiono w obiekt, nie zmieniamy niczego
    if (!isSelectedByPoint(rc, x, y)) {
      return false;
    }

    // The cursor is asked of the data holder for the current floor, not of this object directly.
    // Its type decides between resize and move.
    Cursor cursor = rc.getDataHolder().getMoveOverCursor(rc, rc.getFloor().getId(), x, y, isGroupMove);

    // Repaint is requested only when the selection state actually changes.
    if (!isSelected) {
      isSelected = true;
      actions.requestRepaint();
    }

    // Any of the eight resize cursor types starts a resize mark. Every other cursor starts a move,
    // and both cases return true.
    if (cursor.getType() == Cursor.SE_RESIZE_CURSOR ||
        cursor.getType() == Cursor.SW_RESIZE_CURSOR ||
        cursor.getType() == Cursor.NW_RESIZE_CURSOR ||
        cursor.getType() == Cursor.NE_RESIZE_CURSOR ||
        cursor.getType() == Cursor.W_RESIZE_CURSOR ||
        cursor.getType() == Cursor.N_RESIZE_CURSOR ||
        cursor.getType() == Cursor.E_RESIZE_CURSOR ||
        cursor.getType() == Cursor.S_RESIZE_CURSOR) {
      RectResizeXorMark xorMarkResize = new RectResizeXorMark(rc, this, xs, ys, cursor, false);

      actions.addXorMark(xorMarkResize);
      return true;
    } else {
      RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);

      actions.addXorMark(xorMark);
      return true;
    }

  }

}
