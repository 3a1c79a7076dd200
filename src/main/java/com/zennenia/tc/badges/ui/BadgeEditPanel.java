/*
 * Shows one badge scaled to fit the panel and lets the user select, move and resize its items with
 * the mouse. Mouse coordinates are divided by the scale factor into badge units before hit-testing
 * through the badge's getItemToResize and getItemToMove. A press picks a resize target or a drag
 * target, drags change that item's size or position, and a release or leaving the panel ends the
 * gesture. Selection changes and item edits go to registered BadgeListeners, and each panel resize
 * recomputes the scale factor.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.badges.base.BadgeItem;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class BadgeEditPanel extends JPanel implements MouseListener, MouseMotionListener {

	protected Badge badge=null;
	protected BadgeItem selectedItem=null;
	
	/**
	 * Item being moved, plus the press point's offset from its origin in badge units, so the item
	 * keeps its grip point under the cursor while dragging.
	 */
	protected BadgeItem dragItem=null;
	protected int dragXOffset=0;
	protected int dragYOffset=0;
	
	/**
	 * Item being resized; for rotated items, xFixed and yFixed hold the corner that stays put, set
	 * on press and read on drag.
	 */
	protected BadgeItem resizeItem=null;
	int xFixed=0, yFixed=0;

	protected Cursor defaultCursor=new Cursor(Cursor.DEFAULT_CURSOR);
	protected Cursor moveCursor=new Cursor(Cursor.MOVE_CURSOR);
	protected Cursor resizeCursor=new Cursor(Cursor.SE_RESIZE_CURSOR);
	protected Cursor resizeSWCursor=new Cursor(Cursor.SW_RESIZE_CURSOR);
	protected Cursor resizeNECursor=new Cursor(Cursor.NE_RESIZE_CURSOR);
	
	Vector<BadgeListener> listeners=new Vector<>();
	/**
	 * Panel pixels per badge unit; it stays 1.0 until updateScaleFactor runs with a badge set.
	 */
	protected double CaleFactor=1.0;

	public BadgeEditPanel() {
		super();
		setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		addMouseListener(this);
		addMouseMotionListener(this);
		// ComponentListener is needed to update scale factor each time the panel component is resized
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// calculate scale factor to make the whole badge fits component
				updateScaleFactor();
			}
		});
	}

	/**
	 * Replacing the badge drops the selection without notifying listeners, and the scale factor is
	 * not recomputed here.
	 */
	public void setTarget(Badge target) {
		this.badge=target;
		this.selectedItem=null;
	}
	
	/**
	 * Listeners hear only real changes; reselecting the same item fires nothing.
	 */
	protected void setSelectedAndFire(BadgeItem value) {
		if (selectedItem!=value) {
			selectedItem=value;
			for (BadgeListener x:listeners) {
				x.onSelectionChanged(value);
			}
		}
	}
	
	protected void fireItemChanged(BadgeItem item) {
		for (BadgeListener x:listeners) {
			x.onChanged(item);
		}
	}
	
	public void addListener(BadgeListener x) {
		listeners.add(x);
	}
	
	public BadgeItem getSelection() {
		return selectedItem;
	}
	
	/**
	 * External setter: it fires no selection event, passes the item to badge.toTop and queues a
	 * repaint on the event thread.
	 */
	public void setSelection(BadgeItem item) {
		if (badge==null) return;
		selectedItem=item;
		badge.toTop(item);
		SwingUtilities.invokeLater(this::repaint);
	}
	
	/**
	 * Mouse-driven selection path: it notifies listeners first, then passes the item to
	 * badge.toTop.
	 */
	protected void setSelectionImpl(BadgeItem item) {
		if (badge==null) return;
		setSelectedAndFire(item);
		badge.toTop(item);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Only a Graphics2D can take the transforms applied below.
		if (!(graphics instanceof Graphics2D)) return;
		if (badge==null) {
			super.paintComponent(graphics);
			return;
		}
		// Works on a copy so the transform changes stay out of the caller's Graphics.
		Graphics2D xGraphics2D=(Graphics2D)graphics.create();

		int pictureWidth=(int)(badge.getWidth()*CaleFactor);
		int pictureHeight=(int)(badge.getHeight()*CaleFactor);
		int panelWidth= getWidth();
		int panelHeight= getHeight();
		
		// Panel area outside the scaled badge, to the right and below it, is filled gray.
		if (panelWidth>pictureWidth) {
			xGraphics2D.setColor(Color.GRAY);
			xGraphics2D.fillRect(pictureWidth, 0, panelWidth-pictureWidth, panelHeight);
		}
		if (panelHeight>pictureHeight) {
			xGraphics2D.setColor(Color.GRAY);
			xGraphics2D.fillRect(0, pictureHeight, panelWidth, panelHeight-pictureHeight);
		}
		
		
		// correct transform translate to keep it scale independent
		AffineTransform at=AffineTransform.getTranslateInstance(
				xGraphics2D.getTransform().getTranslateX()/CaleFactor-xGraphics2D.getTransform().getTranslateX(), 
				xGraphics2D.getTransform().getTranslateY()/CaleFactor-xGraphics2D.getTransform().getTranslateY());
		// An existing translation t becomes t/scale here, and the scale step below turns it back
		// into t device pixels; for example, t=10 at scale 2 becomes 5, which scales back to 10,
		// so only the badge content grows.
		at.concatenate(xGraphics2D.getTransform());
		xGraphics2D.setTransform(at);

		// apply scale transformation
		at=AffineTransform.getScaleInstance(CaleFactor, CaleFactor);
		at.concatenate(xGraphics2D.getTransform());
		xGraphics2D.setTransform(at);

		// Drawing happens in badge units under the scaled transform, and the current selection is
		// passed along.
		badge.render(null, null, xGraphics2D, 1, 1, getWidth()-1, getHeight()-1, selectedItem);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the panel ends any drag or resize, the same as a release.
		resizeItem=null;
		dragItem=null;
		setCursor(defaultCursor);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (badge==null) return;
		
		int xm=e.getX();
		int ym=e.getY();
		
		// Converts panel pixels to badge units; at scale 2, pixel 100 becomes 50.
		xm = (int) (xm / CaleFactor);
		ym = (int) (ym / CaleFactor);
		
		BadgeItem xItem=null;
		// Resize handles are tested before move areas, so a point on both starts a resize.
		if ((xItem=badge.getItemToResize(xm, ym))!=null) {
			resizeItem=xItem;
			if (resizeItem.getRotate()==0) {
				setCursor(resizeCursor);
			} else if (resizeItem.getRotate()==90) {
				// For a 90-degree item, the fixed point is a corner of the box rotated about its
				// centre. For example, x=0, y=0, w=40, h=20 gives centre (20,10) and fixed corner
				// (30,-10), the top right, opposite the SW handle.
				xFixed=resizeItem.getX()+resizeItem.getWidth()/2+resizeItem.getHeight()/2;
				yFixed=resizeItem.getY()+resizeItem.getHeight()/2- resizeItem.getWidth()/2;
				setCursor(resizeSWCursor);
			} else if (resizeItem.getRotate()==-90) {
				// For -90 degrees, the fixed corner is the bottom left of the rotated box: centre
				// x minus half the height, centre y plus half the width.
				xFixed=resizeItem.getX()+resizeItem.getWidth()/2-resizeItem.getHeight()/2;
				yFixed=resizeItem.getY()+resizeItem.getHeight()/2+ resizeItem.getWidth()/2;
				setCursor(resizeNECursor);
			}
			// Other rotation values set no cursor and no fixed point, but they still select the
			// item.
			setSelectionImpl(xItem);
			repaint();
		} else if ((xItem=badge.getItemToMove(xm, ym))!=null) {
			dragItem=xItem;
			// Offset of the press point inside the item, subtracted again on each drag.
			dragXOffset=xm-xItem.getX();
			dragYOffset=ym-xItem.getY();
			setCursor(moveCursor);
			setSelectionImpl(xItem);
			repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		resizeItem=null;
		dragItem=null;
		setCursor(defaultCursor);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (badge==null) return;
		
		int xm=e.getX();
		int ym=e.getY();
		
		xm = (int) (xm / CaleFactor);
		ym = (int) (ym / CaleFactor);
		
		if (resizeItem!=null) {
			// Unrotated items grow from their top-left corner. Rotated items take width and height
			// from the distance to the fixed corner, and x and y are recomputed to keep the box
			// centred. At 90 degrees with fixed corner (30,-10) and the mouse at (0,40), this
			// gives w=50, h=30, x=30-15-25=-10 and y=-10+25-15=0.
			int w=0, h=0;
			if (resizeItem.getRotate()==0) {
				w=xm-resizeItem.getX();
				h=ym-resizeItem.getY();
			} else if (resizeItem.getRotate()==90) {
				w=ym-yFixed;
				h=xFixed-xm;
				resizeItem.setX(xFixed-h/2-w/2);
				resizeItem.setY(yFixed+w/2-h/2);
			} else if (resizeItem.getRotate()==-90) {
				w=yFixed-ym;
				h=xm-xFixed;
				resizeItem.setX(xFixed+h/2-w/2);
				resizeItem.setY(yFixed-w/2-h/2);
			}
			// Width and height are applied only when both exceed 4.
			if (w>4 && h>4) {
				int wOld=resizeItem.getWidth();
				int hOld=resizeItem.getHeight();
				resizeItem.setWidth(w);
				resizeItem.setHeight(h);
				// Compares the stored values after the setters, so an unchanged size neither
				// repaints nor fires.
				if (wOld!=resizeItem.getWidth() || hOld!=resizeItem.getHeight()) {
					repaint();
					fireItemChanged(resizeItem);
				}
			}
		} else if (dragItem!=null) {			
			int x=xm-dragXOffset;
			int y=ym-dragYOffset;
			
			// cut item's coord limited by badge bounds
			if (dragItem.getRotate()==0) {
				if (x < 0)
					x = 0;
				if (y < 0)
					y = 0;
			} else {
				// A rotated item's visible left edge is x + w/2 - h/2 and its top is y + h/2 -
				// w/2, because the box swaps width and height about its centre; these checks keep
				// that rotated box inside the top and left bounds.
				if (x+dragItem.getWidth()/2-dragItem.getHeight()/2<0) {
					x=dragItem.getHeight()/2-dragItem.getWidth()/2;
				}
				if (y-dragItem.getWidth()/2+dragItem.getHeight()/2<0) {
					y=dragItem.getWidth()/2-dragItem.getHeight()/2;
				}
			}
			
			// The same clamp at the right and bottom edges runs after the left and top clamp, so
			// for an item larger than the badge this one wins.
			if (dragItem.getRotate()==0) {
				if (x+dragItem.getWidth()>badge.getWidth()) {
					x=badge.getWidth()-dragItem.getWidth();
				}
				if (y+dragItem.getHeight()>badge.getHeight()) {
					y=badge.getHeight()-dragItem.getHeight();
				}
			} else {
				if (x+dragItem.getWidth()/2+dragItem.getHeight()/2>badge.getWidth()) {
					x=badge.getWidth()-dragItem.getWidth()/2-dragItem.getHeight()/2;
				}
				if (y+dragItem.getHeight()/2+dragItem.getWidth()/2>badge.getHeight()) {
					y=badge.getHeight()-dragItem.getWidth()/2-dragItem.getHeight()/2;
				}
			}

			int xOld=dragItem.getX();
			int yOld=dragItem.getY();
			
			dragItem.setX(x);
			dragItem.setY(y);
			
			// Only a real move repaints and notifies listeners.
			if (xOld!=dragItem.getX() || yOld!=dragItem.getY()) {
				repaint();
				fireItemChanged(dragItem);
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (badge==null) return;
		
		int xm=e.getX();
		int ym=e.getY();
		
		xm = (int) (xm / CaleFactor);
		ym = (int) (ym / CaleFactor);
		
		// Hover feedback applies only while no gesture is active; the cursor choice mirrors the
		// press logic.
		if (dragItem==null && resizeItem==null) {
			BadgeItem xTempUnderCursorItem;
			if ((xTempUnderCursorItem=badge.getItemToResize(xm, ym))!=null) {
				if (xTempUnderCursorItem.getRotate()==0) {
					setCursor(resizeCursor);			
				} else if (xTempUnderCursorItem.getRotate()==90) {
					setCursor(resizeSWCursor);
				} else if (xTempUnderCursorItem.getRotate()==-90) {
					setCursor(resizeNECursor);
				}
			} else if (badge.getItemToMove(xm, ym)!=null) {
				setCursor(moveCursor);
			} else {
				setCursor(defaultCursor);
			}
		}
	}
	
	
	/**
	 * Takes the smaller of the two ratios so the whole badge fits; a 400x300 panel and a 200x100
	 * badge give 2.0 and 3.0, so the factor is 2.0.
	 */
	public void updateScaleFactor() {
		if (badge==null) return;
		int panelWidth=getWidth();
		int panelHeight=getHeight();
		int badgeWidth=badge.getWidth();
		int badgeHeight=badge.getHeight();
		double widthScaleFactor=(double)panelWidth/(double)badgeWidth;
		double heightScaleFactor=(double)panelHeight/(double)badgeHeight;
		CaleFactor=widthScaleFactor<heightScaleFactor ? widthScaleFactor : heightScaleFactor;
		int w=(int) (badge.getWidth()*CaleFactor+0.5);
		int h=(int) (badge.getHeight()*CaleFactor+0.5);
		repaint();
	}
}
