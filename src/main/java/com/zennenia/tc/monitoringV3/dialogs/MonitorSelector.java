/*
 * Draws a scaled-down map of the monitor layout, lets a left click select one monitor's rectangle
 * and reports that choice to Notifier listeners. Each paint first rebuilds a shared bounding box
 * (minX..maxX, minY..maxY) over the monitors, the current view's other frames and the current
 * selection. The scale and centering offsets come from that box and the panel bounds. Click
 * handling reuses the box left by the last paint to map panel pixels back to monitor coordinates,
 * so it relies on a paint having run first. setViewFrame supplies the view and the frame being
 * edited, and checkIntersects tests the selection against the view's other frames.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;

import javax.swing.JPanel;

public class MonitorSelector extends JPanel implements Notifier {
	private static final Color monitorBackgroundColor = new Color(130, 120, 255);
	private static final Color monitorContourColor = Color.BLACK;
	private static final Color otherFramesBackgroundColor = new Color(180, 180, 255, 210);
	private static final Color otherFramesContourColor = new Color(150, 150, 255);
	private static final Color selectionBackgroundColor = new Color(180, 180, 255, 210);
	public static final Color selectedContourColor = new Color(50, 255, 50);
	public static final Color monitorNumberColor = Color.WHITE;
	public static final Color monitorNumberAreaColor = new Color(50, 50, 255);		
	/**
	 * The monitor list is read once when the panel is created and is not reassigned afterwards.
	 */
	private DisplayMonitors.Monitor[] monitors = DisplayMonitors.get().getMonitors();
	/**
	 * Bounding box in monitor coordinates, rebuilt by calculateSize on every paint.
	 */
	private int maxX, maxY, minX, minY;
	private MonView view;
	private MonFrame frame;
	
	/**
	 * Null until a monitor is clicked or setSelection is called; it holds monitor coordinates, not
	 * panel pixels.
	 */
	private Rectangle currentSelection = null;
	
	public MonitorSelector() throws NativeWin32Exception {
		calculateSize();
		addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// Only left-button events with a click count of 1 select, so the second event of a
				// double click (count 2) is skipped.
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
					onMouseClicked(e);
				}
			}
		});
	}
	
	private void calculateSize() {
		// The box starts at the origin rather than at the first monitor, so (0,0) always lies
		// inside it even when no monitor covers it.
		maxX = 0; maxY = 0; minX = 0; minY = 0;
		for(DisplayMonitors.Monitor mon : monitors) {
			if(maxX < mon.getX() + mon.getWidth()) {
				maxX = mon.getX() + mon.getWidth();
			}
			if(minX > mon.getX()) {
				minX = mon.getX();
			}
			if(maxY < mon.getY() + mon.getHeight()) {
				maxY = mon.getY() + mon.getHeight();
			}
			if(minY > mon.getY()) {
				minY = mon.getY();
			}
		}
		
		// Frames other than the edited one widen the box so that frames lying partly off the
		// monitors still fit in the drawing; main frames are counted here even though paint does
		// not draw them.
		if(view != null) {
			for(int i = 0; i < view.getFrameCount(); i++) {
				if(frame == view.getFrame(i)) {
					continue;
				}
				Rectangle borders = view.getFrame(i).getBorders();
				if(maxX < borders.getX() + borders.getWidth()) {
					maxX = (int)(borders.getX() + borders.getWidth());
				}
				if(minX > borders.getX()) {
					minX = (int)borders.getX();
				}
				if(maxY < borders.getY() + borders.getHeight()) {
					maxY = (int)(borders.getY() + borders.getHeight());
				}
				if(minY > borders.getY()) {
					minY = (int)borders.getY();
				}
			}
		}
		
		// The selection widens the box too, so a selection passed to setSelection that lies
		// outside all monitors is still drawn inside the panel.
		if(currentSelection != null) {
			if(maxX < currentSelection.x + currentSelection.width) {
				maxX = currentSelection.x + currentSelection.width;
			}
			if(minX > currentSelection.x) {
				minX = currentSelection.x;
			}
			if(maxY < currentSelection.y + currentSelection.height) {
				maxY = currentSelection.y + currentSelection.height;
			}
			if(minY > currentSelection.y) {
				minY = currentSelection.y;
			}
		}
	}
	
	private void onMouseClicked(MouseEvent e) {
		if(!isEnabled()) {
			return;
		}
		
		// Uses the same scale and centering as paint, inverted: subtract the centering offset,
		// divide by the scale, then add the box origin.
		Rectangle bounds = getBounds();
		double scale = getScale();
		int seekX = 0, seekY = 0;
		if((double)(maxX - minX) * scale < bounds.getWidth()) {
			seekX = (int)((bounds.getWidth() - (double)(maxX - minX) * scale) / 2.0);
		}
		if((double)(maxY - minY) * scale < bounds.getHeight()) {
			seekY = (int)((bounds.getHeight() - (double)(maxY - minY) * scale) / 2.0);
		}
		
		// Example: with scale 0.1, seekX 10 and minX -1920, a click at x=110 maps to
		// (110-10)/0.1-1920 = -920.
		int mouseX = (int)((double)(e.getX() - seekX) / scale) + minX; 
		int mouseY = (int)((double)(e.getY() - seekY) / scale) + minY; 
		// The edges are exclusive, so a click exactly on a monitor border selects nothing; when no
		// monitor is hit the old selection stays, but the panel still repaints and notifies
		// listeners.
		for(DisplayMonitors.Monitor mon : monitors) {
			if(mouseX > mon.getX() && mouseX < mon.getX() + mon.getWidth() &&
					mouseY > mon.getY() && mouseY < mon.getY() + mon.getHeight()) {
				currentSelection = new Rectangle(mon.getX(), mon.getY(), mon.getWidth(), mon.getHeight());
				break;
			}
		}
		repaint();
		notifyNotifierListeners();
	}
	
	private double getScale() {
		Rectangle bounds = getBounds();
		// Takes the smaller of the two ratios so the whole box fits on both axes with its aspect
		// ratio kept. Example: a 400x200 panel over a 3840x1080 box gives scaleX 0.104 and scaleY
		// 0.185, so 0.104 wins; the drawing is 400x112, centred vertically with seekY =
		// (200-112.5)/2 = 43.
		double scaleX = bounds.getWidth() / (maxX - minX);
		double scaleY = bounds.getHeight() / (maxY - minY);
		return (scaleX > scaleY ? scaleY : scaleX);
	}
	
	// Luminance-weighted grey used when the component is disabled
	private static Color getDisableColor(Color enableColor) {
		// The weights sum to 255, so grey stays within 0..255; for example (130,120,255) gives
		// (10010+18000+7140)/255 = 137. Alpha is dropped, so translucent colours become opaque
		// when disabled.
		int grey = (77 * enableColor.getRed() + 150 * enableColor.getGreen() + 28 * enableColor.getBlue()) / 255;
		return new Color(grey, grey, grey);
	}
	
	@Override public void paint(Graphics g) {
		if(g == null) {
			return;
		}
		
		// Recomputed here because the view, frame or selection may have changed since the last
		// paint.
		calculateSize();
		
		Rectangle bounds = getBounds();
		g.setColor(getBackground());
		g.fillRect(0, 0, bounds.width, bounds.height);
		double scale = getScale();
		int seekX = 0, seekY = 0;
		// Centering offset for an axis with spare room; the axis that limits the scale gets 0.
		if((double)(maxX - minX) * scale < bounds.getWidth()) {
			seekX = (int)((bounds.getWidth() - (double)(maxX - minX) * scale) / 2.0);
		}
		if((double)(maxY - minY) * scale < bounds.getHeight()) {
			seekY = (int)((bounds.getHeight() - (double)(maxY - minY) * scale) / 2.0);
		}
		
		if(g instanceof Graphics2D) {
			((Graphics2D)g).setStroke(new BasicStroke(3.0f));
		}
		
		int numMonitor = 1;
		Font font = getFont();				
		for(DisplayMonitors.Monitor mon : monitors) {
			g.setColor(isEnabled() ? monitorBackgroundColor : getDisableColor(monitorBackgroundColor));
			// The +1 and -3 pull each rectangle inward so the thick stroke does not run into
			// neighbouring monitors; the corners use a 7-pixel arc.
			g.fillRoundRect((int)((mon.getX()-minX) * scale) + seekX + 1,
					(int)((mon.getY()-minY) * scale) + seekY + 1,
					(int)(mon.getWidth() * scale) - 3,
					(int)(mon.getHeight() * scale) - 3,
					7, 7);
			g.setColor(isEnabled() ? monitorContourColor : getDisableColor(monitorContourColor));
			g.drawRoundRect((int)((mon.getX()-minX) * scale) + seekX + 1,
					(int)((mon.getY()-minY) * scale) + seekY + 1,
					(int)(mon.getWidth() * scale) - 3,
					(int)(mon.getHeight() * scale) - 3,
					7, 7);
			
			g.setColor(isEnabled() ? monitorNumberColor : getDisableColor(monitorNumberColor));
			
			// The badge radius is a quarter of the monitor's smaller scaled side, so the circle
			// spans half that side; the same value is used as the font size.
			int radius = (int)(Math.min((double) mon.getHeight() * scale, (double) mon.getWidth() * scale) / 4.0);
			
			if(g instanceof Graphics2D) {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
											RenderingHints.VALUE_ANTIALIAS_ON);
				
				font = this.getFont().deriveFont(Font.BOLD, radius);
				((Graphics2D)g).setFont(font);
				
				((Graphics2D)g).setStroke(new BasicStroke((float)(3 + 10.0 * scale)));
			}
			
			// Top-left corner of the badge circle: the monitor's centre minus the radius on each
			// axis.
			int xOval = (int)((mon.getX()-minX) * scale) + seekX + 1 + (int)((double)mon.getWidth() / 2.0 * scale) - radius;
			int yOval = (int)((mon.getY()-minY) * scale) + seekY + 1 + (int)((double)mon.getHeight() / 2.0 * scale) - radius;
			
			// Numbers follow the order of the monitors array, starting at 1.
			String sNumber = Integer.toString(numMonitor++);
			
			GlyphVector glyphVector = font.createGlyphVector(((Graphics2D)g).getFontRenderContext(), sNumber);
			int xNumber = (int)glyphVector.getLogicalBounds().getWidth();
			int yNumber = (int)glyphVector.getLogicalBounds().getHeight();

			g.setColor(isEnabled() ? monitorNumberAreaColor : getDisableColor(monitorNumberAreaColor));
			g.fillOval(xOval, yOval, 2 * radius, 2 * radius);

			g.setColor(isEnabled() ? monitorNumberColor : getDisableColor(monitorNumberColor));
			g.drawOval(xOval, yOval, 2 * radius, 2 * radius);
			
			// The text is centred horizontally by half its width, and the baseline sits a quarter
			// of the text height below the centre, which roughly centres the digits vertically.
			g.drawString(sNumber, xOval + radius - xNumber / 2, yOval + radius + yNumber / 4);
			
			// Antialiasing is switched off after each badge, so the outlines that follow are drawn
			// without it.
			if(g instanceof Graphics2D) {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
		}
		
		if(g instanceof Graphics2D) {
			((Graphics2D)g).setStroke(new BasicStroke(2.0f));
		}
		
		if(view != null) {
			for(int i = 0; i < view.getFrameCount(); i++) {
				// Main frames and the frame being edited are skipped; only the view's other frames
				// are drawn as occupied areas.
				if(view.getFrame(i) == frame || view.getFrame(i).isMainFrame()) {
					continue;
				}
				g.setColor(isEnabled() ? otherFramesBackgroundColor : getDisableColor(otherFramesBackgroundColor));
				Rectangle borders = view.getFrame(i).getBorders();
				g.fillRoundRect((int)((borders.getX() - minX) * scale) + seekX + 1,
						(int)((borders.getY() - minY) * scale) + seekY + 1,
						(int)(borders.getWidth() * scale) - 3,
						(int)(borders.getHeight() * scale) - 3,
						7, 7);
				g.setColor(isEnabled() ? otherFramesContourColor : getDisableColor(otherFramesContourColor));
				g.drawRoundRect((int)((borders.getX() - minX) * scale) + seekX + 1,
						(int)((borders.getY()-minY) * scale) + seekY + 1,
						(int)(borders.getWidth() * scale) - 3,
						(int)(borders.getHeight() * scale) - 3,
						7, 7);
			}
		}
		
		if(g instanceof Graphics2D) {
			((Graphics2D)g).setStroke(new BasicStroke(2.0f));
		}
		// Drawn last so it sits on top, with the dashed green stroke laid over the solid outline;
		// the selection is not drawn at all while the panel is disabled.
		if(currentSelection != null && isEnabled()) {
			g.setColor(isEnabled() ? selectionBackgroundColor : getDisableColor(selectionBackgroundColor));
			g.fillRoundRect((int)((currentSelection.x-minX) * scale) + seekX + 1,
					(int)((currentSelection.y-minY) * scale) + seekY + 1,
					(int)(currentSelection.width * scale) - 3,
					(int)(currentSelection.height * scale) - 3,
					7, 7);
			g.setColor(isEnabled() ? otherFramesContourColor : getDisableColor(otherFramesContourColor));
			g.drawRoundRect((int)((currentSelection.x-minX) * scale) + seekX + 1,
					(int)((currentSelection.y-minY) * scale) + seekY + 1,
					(int)(currentSelection.width * scale) - 3,
					(int)(currentSelection.height * scale) - 3,
					7, 7);
			
			if(g instanceof Graphics2D) {
				((Graphics2D)g).setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, new float[]{4, 6, 4, 6}, 0));
			}
			
			g.setColor(isEnabled() ? selectedContourColor : getDisableColor(selectedContourColor));
			g.drawRoundRect((int)((currentSelection.x-minX) * scale) + seekX + 1,
					(int)((currentSelection.y-minY) * scale) + seekY + 1,
					(int)(currentSelection.width * scale) - 3,
					(int)(currentSelection.height * scale) - 3,
					7, 7);
		}

		if(g instanceof Graphics2D) {
			((Graphics2D)g).setStroke(new BasicStroke(1.0f));
		}
		
		g.setColor(Color.BLACK);
		// Border drawn one pixel inside the panel bounds with a 1-pixel stroke.
		g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
	}
	
	
	
	// Double-buffered repaint of the clip area
	@Override public void update(Graphics g) {
		// Paints into an image the size of the clip area, translated so that paint's panel
		// coordinates land at the clip origin, then copies the image to the screen in one step.
		Image offscreen = null;
        Rectangle box = g.getClipBounds(); 
        
        offscreen = createImage(box.width, box.height);
      	Graphics offgc = offscreen.getGraphics();

        offgc.translate (-box.x, -box.y);
        paint(offgc);

        g.drawImage (offscreen, box.x, box.y, this);      
    }
	
	/**
	 * Only repaints; unlike a click, it does not notify listeners.
	 */
	public void setSelection(Rectangle selection) {
		currentSelection = selection;
		repaint();
	}
	
	public Rectangle getSelection() {
		return currentSelection;
	}
	
	/**
	 * Does not repaint; the next paint rebuilds the box using the new view and frame.
	 */
	public void setViewFrame(MonView view, MonFrame frame) {
		this.view = view;
		this.frame = frame;
	}
	
	/**
	 * Returns true when there is no view, and false as soon as the selection overlaps any frame of
	 * the view other than the edited one, main frames included.
	 */
	public boolean checkIntersects() {
		if(view == null) {
			return true;
		}
		for(int i=0; i< view.getFrameCount(); i++){
			if(view.getFrame(i) == frame) {
				continue;
			}
			if(view.getFrame(i).getBorders().intersects(currentSelection)) {
				return false;
			}
		}
		return true;
	}

}
