package com.zennenia.tc.tools;

import com.zennenia.tc.badges.base.PhotoBadgeItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

import javax.swing.JPanel;

/**
 * Swing panel that displays a source image and a crop image area.
 * User has the option to move the crop area and change the crop size.
 */
public class ImageCropPanel extends JPanel implements MouseListener, MouseWheelListener, MouseMotionListener {
	/**
	 * Used on mouse wheel event: minimum change of the crop size,
	 * in screen pixels, applied for each scroll step
	 * (too short scroll movements are enlarged to this value).
	 */
	private static final double MIN_SIZE_SHIFT_IN_SCREEN_PIX = 16;

	/**
	 * Used internally to handle current mouse state.
	 */
	private static enum MouseState {
		DEFAULT,
		MOVING
	}
	
	/**
	 * Filling color
	 */
	private Color m_xFillColor = Color.GRAY;
	/**
	 * Image to crop
	 */
	private Image m_xSourceImage = null;
	/**
	 * Crop area AR. This component assumes that we are always interested in a rectangular crop area. 
	 */
	private double m_dCropAr = 1.0;
	/**
	 * Crop area center X in image coordinates. 
	 */
	private double m_dCropCenterX = 0.0;
	/**
	 * Crop area center Y in image coordinates. 
	 */
	private double m_dCropCenterY = 0.0;
	/**
	 * Crop area half diag in image coordinates. 
	 */
	private double m_dCropHalfDiag = 0.0;
	/**
	 * Mouse current state, used internally. 
	 */
	private MouseState m_eMouseState = MouseState.DEFAULT;
	/**
	 * Mouse pin X in image coordinates. 
	 */
	private double m_dMouseMovePinX = 0.0;
	/**
	 * Mouse pin Y in image coordinates. 
	 */
	private double m_dMouseMovePinY = 0.0;
	/**
	 * Mouse current X.
	 */
	private int m_iMouseX;
	/**
	 * Mouse current Y.
	 */
	private int m_iMouseY;
	/**
	 * Stroke object to draw crop area border.
	 */
	private BasicStroke m_xSelectionStroke = null;
	/**
	 * Cursor to be used when on default state.
	 */
	private Cursor m_xDefaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Cursor to be used when moving the crop area.
	 */
	private Cursor m_xMoveCursor = new Cursor(Cursor.MOVE_CURSOR);
	
	/**
	 * Main constructor
	 */
	public ImageCropPanel() {
		// The dash pattern {0, 6} with square caps draws a dotted line of 3-pixel dots every 6
		// pixels.
		m_xSelectionStroke = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[] { 0, 6, 0, 6 }, 0);
		// Filling with the background color makes the panel look empty until an image is set.
		setFillColor(getBackground());
		addMouseListener(this);
		addMouseWheelListener(this);
		addMouseMotionListener(this);
	}
	
	/**
	 * Sets the filling color.
	 * @param  xValue  Filling color to set
	 */
	public void setFillColor(Color xValue) {
		m_xFillColor = xValue;
	}
	
	/**
	 * Sets the source image to crop.
	 * @param  xImage  Source image to set
	 */
	public void setImage(Image xImage) {
		m_xSourceImage = xImage;
		initializeCropPosAndSize();
		repaint();
	}
	
	/**
	 * Sets the source image to crop.
	 * @param  xImage  Source image to set
	 * @param bInitializeCropPosAndSize  If true, we will re-position
	 *    the crop area to the maximum area allowed.
	 */
	public void setImage(Image xImage, boolean bInitializeCropPosAndSize) {
		m_xSourceImage = xImage;
		if(bInitializeCropPosAndSize)
			initializeCropPosAndSize();
		repaint();
	}
	
	/**
	 * Sets the crop area AR (Aspect Ratio).
	 * @param value  Aspect Ratio of the crop area
	 */
	public void setCropImageAspectRatio(double value) {
		m_dCropAr = value;
		initializeCropPosAndSize();
		repaint();
	}
	
	/**
	 * Sets the crop area AR (Aspect Ratio).
	 * @param value  Aspect Ratio of the crop area
	 * @param bInitializeCropPosAndSize  If true, we will re-position
	 *    the crop area to the maximum area allowed.
	 */
	public void setCropImageAspectRatio(double value, boolean bInitializeCropPosAndSize) {
		m_dCropAr = value;
		if(bInitializeCropPosAndSize)
			initializeCropPosAndSize();
		repaint();
	}
	
	/**
	 * Computes the object photo aspect ratio.
	 */
	public static double getCropImageAspectRatio() {
		// Only the ratio is used, so the value passed to getSize only needs to be large enough to
		// keep rounding small.
		Dimension xAspectRatioDim = PhotoBadgeItem.getAspectRatio().getSize(1000.0); // Use an arbitrary size (we are only interested in the final AR)
		return xAspectRatioDim.getWidth() / xAspectRatioDim.getHeight();
	}
	
	/**
	 * Sets the crop area AR (Aspect Ratio) to the object photo aspect ratio
	 */
	public void setCropImageAspectRatioToObjPhoto() {
		setCropImageAspectRatio(getCropImageAspectRatio());
	}
	
	/**
	 * Maximize crop image to the source image.
	 */
	private void initializeCropPosAndSize() {
		// An aspect ratio below 0.001 is treated as unset; the same guard appears wherever a size
		// is derived from the ratio.
		if(m_xSourceImage == null || m_dCropAr < 0.001)
			return;
		int iSourceWidth = m_xSourceImage.getWidth(null);
		int iSourceHeight = m_xSourceImage.getHeight(null);
		// The source dimensions come from getWidth(null); for an image not yet loaded they are -1
		// and the resulting geometry is meaningless until it is set again.
		double dSourceAr = (double)iSourceWidth/(double)iSourceHeight;
		m_dCropCenterX = iSourceWidth/2;
		m_dCropCenterY = iSourceHeight/2;
		// When the source is narrower than the crop ratio, the width limits the crop; the crop
		// spans the full width and is centered.
		if(dSourceAr < m_dCropAr) {
			// Crop height will be smaller than image height. SIMILE TRIANGLES.
			double w = iSourceWidth/2;
			double h = w/m_dCropAr;
			m_dCropHalfDiag = Math.sqrt(w*w + h*h);
		}
		else {
			// Crop width will be smaller than image width. SIMILE TRIANGLES.
			double h = iSourceHeight/2;
			double w = h*m_dCropAr;
			m_dCropHalfDiag = Math.sqrt(w*w + h*h);
		}
	}
	
	/**
	 * Gets current rectangle used to show source image.
	 * @return Rectangle with the source image coordinates. Null if we cannot do it (eg. no image is set, strange panel size, etc).
	 */
	private Rectangle getImgRectangle() {
		int iPanelHeight = getHeight();
		int iPanelWidth  = getWidth();
		if(iPanelWidth < 1 || iPanelHeight < 1)
			return null;
		int iImgSrcWidth = -1;
		int iImgSrcHeight = -1;
		if(m_xSourceImage != null) {
			iImgSrcWidth = m_xSourceImage.getWidth(null);
			iImgSrcHeight = m_xSourceImage.getHeight(null);
		}
		if(iImgSrcWidth < 1 || iImgSrcHeight < 1)
			return null;
		double dImgAr = (double)iImgSrcWidth/(double)iImgSrcHeight;
		double dPanelAr = (double)iPanelWidth/(double)iPanelHeight;
		int iImgDstWidth = -1, iImgDstHeight = -1;
		// A panel wider than the image is letterboxed left and right; otherwise top and bottom.
		// The image rectangle is centered in the panel.
		if(dPanelAr>dImgAr) {
			iImgDstHeight = iPanelHeight;
			iImgDstWidth = (int)(iImgDstHeight*dImgAr);
		}
		else {
			iImgDstWidth = iPanelWidth;
			iImgDstHeight = (int)(iImgDstWidth/dImgAr);
		}
		int iImgDstX1 = (iPanelWidth-iImgDstWidth)/2;
		int iImgDstY1 = (iPanelHeight-iImgDstHeight)/2;
		return new Rectangle(iImgDstX1, iImgDstY1, iImgDstWidth, iImgDstHeight);
	}
	
	/**
	 * Paints the panel into the Graphics object given.
	 * @param  g Graphics object to paint the panel into
	 */
	@Override
	public void paint(java.awt.Graphics g) {
		int iPanelWidth  = getWidth();
		int iPanelHeight = getHeight();
		int iImgSrcWidth = -1;
		int iImgSrcHeight = -1;
		if(m_xSourceImage != null) {
			iImgSrcWidth = m_xSourceImage.getWidth(null);
			iImgSrcHeight = m_xSourceImage.getHeight(null);
		}
		if(iPanelWidth < 1 || iPanelHeight < 1)
			return;
		if(iImgSrcWidth < 1 || iImgSrcHeight < 1) {
			g.setColor(m_xFillColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		Rectangle xImgRect = getImgRectangle();
		int iImgDstX1 = (int)xImgRect.getX();
		int iImgDstY1 = (int)xImgRect.getY();
		int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
		int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
		
		// First fill the panel with the specified color.
		g.setColor(m_xFillColor);
		g.fillRect(0, 0, iPanelWidth, iPanelHeight);
		
		// Draw image into empty space.
		if(iImgDstX1 < iImgDstX2 && iImgDstY1 < iImgDstY2)
			g.drawImage(m_xSourceImage, iImgDstX1, iImgDstY1, iImgDstX2-iImgDstX1, iImgDstY2-iImgDstY1, null);
		if(m_dCropHalfDiag < 1 || m_dCropAr < 0.001)
			return;
		// The crop area is stored as center plus half diagonal. With diagonal d and aspect ratio
		// r, height is d/sqrt(r*r+1), because d*d = h*h*(r*r+1). Example: half diagonal 250 and r
		// 0.75 give d 500, h 400, w 300.
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		double dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		// One factor serves both axes because getImgRectangle keeps the image aspect ratio; width
		// is used because it is the side that was measured.
		double dScaleFactor = (double)(iImgDstX2-iImgDstX1)/(double)iImgSrcWidth;
		double dCropXInPanelCoords = iImgDstX1+dCropXInImgCoords*dScaleFactor;
		double dCropYInPanelCoords = iImgDstY1+dCropYInImgCoords*dScaleFactor;
		double dCropWInPanelCoords = dCropWInImgCoords*dScaleFactor;
		double dCropHInPanelCoords = dCropHInImgCoords*dScaleFactor;
		
		Graphics2D g2d = (Graphics2D)g;
		g2d.setStroke(m_xSelectionStroke);
		// XOR mode makes the border visible over any image colors; XOR is its own inverse, so
		// drawing the same rectangle twice restores the pixels underneath.
		g2d.setXORMode(Color.RED);
		g.drawRect((int)Math.round(dCropXInPanelCoords), (int)Math.round(dCropYInPanelCoords), (int)Math.round(dCropWInPanelCoords), (int)Math.round(dCropHInPanelCoords));
	}
	
	/**
	 * Based on current mouse state, it sets the cursor we should use.
	 */
	private void syncMouseCursor() {
		// Basic set-up.
		Rectangle xImgRect = getImgRectangle();
		// A null rectangle means no image or zero panel size; the cursor is left as it is.
		if(xImgRect == null)
			return; // Nothing to set-up because image, or panel size, is not valid.
		int iImgDstX1 = (int)xImgRect.getX();
		int iImgDstY1 = (int)xImgRect.getY();
		int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
		int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
		if(m_dCropHalfDiag < 1 || m_dCropAr < 0.001)
			return;
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		double dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		double dScaleFactor = (double)(iImgDstX2-iImgDstX1)/(double)m_xSourceImage.getWidth(null);
		double dCropXInPanelCoords = iImgDstX1+dCropXInImgCoords*dScaleFactor;
		double dCropYInPanelCoords = iImgDstY1+dCropYInImgCoords*dScaleFactor;
		double dCropWInPanelCoords = dCropWInImgCoords*dScaleFactor;
		double dCropHInPanelCoords = dCropHInImgCoords*dScaleFactor;
		
		if(m_eMouseState == MouseState.DEFAULT) {
			// The same inside test as mousePressed, so the move cursor is shown exactly where a
			// press would start a move.
			if(m_iMouseX >= dCropXInPanelCoords && m_iMouseY >= dCropYInPanelCoords && m_iMouseX < (dCropXInPanelCoords+dCropWInPanelCoords) && m_iMouseY < (dCropYInPanelCoords+dCropHInPanelCoords)) {
				// We have to show an indicator that we are on the "movable" area.
				setCursor(m_xMoveCursor);
			}
			else {
				// To the default cursor.
				setCursor(m_xDefaultCursor);
			}
		}
		else if(m_eMouseState == MouseState.MOVING) {
			// To the moving cursor.
			setCursor(m_xMoveCursor);
		}
		else {
			// To the default cursor.
			setCursor(m_xDefaultCursor);
		}
	}

	/**
	 * Stores current mouse position.
	 */
	@Override public void mouseClicked(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
	}
	/**
	 * Update cursor based on current position
	 */
	@Override public void mouseEntered(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		// Leaving or entering the panel ends any move, so a button released outside the panel
		// cannot leave the panel stuck in MOVING.
		m_eMouseState = MouseState.DEFAULT;
		syncMouseCursor();
	}
	/**
	 * Sync cursor to default
	 */
	@Override public void mouseExited(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		m_eMouseState = MouseState.DEFAULT;
		syncMouseCursor();
	}
	
	/**
	 * Resolve if we should start a moving operation
	 */
	@Override public void mousePressed(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		// Basic set-up.
		Rectangle xImgRect = getImgRectangle();
		if(xImgRect == null)
			return; // Nothing to do because image, or panel size, is not valid.
		int iImgDstX1 = (int)xImgRect.getX();
		int iImgDstY1 = (int)xImgRect.getY();
		int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
		int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
		if(m_dCropHalfDiag < 1 || m_dCropAr < 0.001)
			return;
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		double dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		double dScaleFactor = (double)(iImgDstX2-iImgDstX1)/(double)m_xSourceImage.getWidth(null);
		double dCropXInPanelCoords = iImgDstX1+dCropXInImgCoords*dScaleFactor;
		double dCropYInPanelCoords = iImgDstY1+dCropYInImgCoords*dScaleFactor;
		double dCropWInPanelCoords = dCropWInImgCoords*dScaleFactor;
		double dCropHInPanelCoords = dCropHInImgCoords*dScaleFactor;
		
		if(m_iMouseX >= dCropXInPanelCoords && m_iMouseY >= dCropYInPanelCoords && m_iMouseX < (dCropXInPanelCoords+dCropWInPanelCoords) && m_iMouseY < (dCropYInPanelCoords+dCropHInPanelCoords)) {
			// Start a move operation!
			m_dMouseMovePinX = (m_iMouseX - dCropXInPanelCoords - dCropWInPanelCoords/2)/dScaleFactor;
			m_dMouseMovePinY = (m_iMouseY - dCropYInPanelCoords - dCropHInPanelCoords/2)/dScaleFactor;
			m_eMouseState = MouseState.MOVING;
			syncMouseCursor();
		}
	}
	/**
	 * Stops any move operation.
	 */
	@Override public void mouseReleased(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		m_eMouseState = MouseState.DEFAULT;
		syncMouseCursor();
	}
	
	/**
	 * Updates current crop area size.
	 */
	@Override public void mouseWheelMoved(MouseWheelEvent e) {
		// A negative rotation (wheel away from the user) gives a positive delta and grows the crop
		// area.
		double dDiagDelta = -e.getWheelRotation();
		if(dDiagDelta == 0)
			return; // No scroll !!!!!!!!
		// Basic set-up.
		Rectangle xImgRect = getImgRectangle();
		if(xImgRect == null)
			return; // Nothing to do because image, or panel size, is not valid.
		int iImgDstX1 = (int)xImgRect.getX();
		int iImgDstY1 = (int)xImgRect.getY();
		int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
		int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
		if(m_dCropHalfDiag < 1 || m_dCropAr < 0.001)
			return;
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		double dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		double dScaleFactor = (double)(iImgDstX2-iImgDstX1)/(double)m_xSourceImage.getWidth(null);
		double dCropXInPanelCoords = iImgDstX1+dCropXInImgCoords*dScaleFactor;
		double dCropYInPanelCoords = iImgDstY1+dCropYInImgCoords*dScaleFactor;
		double dCropWInPanelCoords = dCropWInImgCoords*dScaleFactor;
		double dCropHInPanelCoords = dCropHInImgCoords*dScaleFactor;
		
		// One wheel notch changes the half diagonal by one image pixel, which may be under a
		// screen pixel on large images. Example: scale 0.1 makes one notch 0.1 screen pixels, so
		// it is raised to 16 screen pixels, which is 160 image pixels.
		double dDiagDeltaInPanelCoords = dScaleFactor*dDiagDelta;
		if(Math.abs(dDiagDeltaInPanelCoords) < MIN_SIZE_SHIFT_IN_SCREEN_PIX)
			// Too low resolution!
			dDiagDelta = (Math.signum(dDiagDelta)*MIN_SIZE_SHIFT_IN_SCREEN_PIX)/dScaleFactor;
		
		// The half diagonal is kept between 1 and the largest crop of this aspect ratio that fits
		// in the image; below 1 the drawing and hit tests stop.
		m_dCropHalfDiag += dDiagDelta;
		if(m_dCropHalfDiag < 1)
			m_dCropHalfDiag = 1;
		double dImgAr = (double)m_xSourceImage.getWidth(null)/(double)m_xSourceImage.getHeight(null);
		double dMaxCropHeight = -1, dMaxCropWidth = -1;
		// Same fit as initializeCropPosAndSize, but here the crop is limited by the full image
		// side, not by the half side.
		if(dImgAr>m_dCropAr) {
			// image is wider: crop height will be image height !!!
			dMaxCropHeight = m_xSourceImage.getHeight(null);
			dMaxCropWidth = dMaxCropHeight*m_dCropAr;
		}
		else {
			// image is higher: crop width will be image width !!!
			dMaxCropWidth = m_xSourceImage.getWidth(null);
			dMaxCropHeight = dMaxCropWidth/m_dCropAr;
		}
		double dMaxCropHalfDiag = Math.sqrt(dMaxCropWidth*dMaxCropWidth+dMaxCropHeight*dMaxCropHeight)/2.0;
		if(m_dCropHalfDiag > dMaxCropHalfDiag)
			m_dCropHalfDiag = dMaxCropHalfDiag;
		dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		// After resizing around a fixed center, the area is shifted back inside the image. The low
		// edges are tested first, then the high edges; since the size never exceeds the image,
		// both cannot be violated at once.
		if(dCropXInImgCoords < 0)
			m_dCropCenterX += -dCropXInImgCoords;
		if(dCropYInImgCoords < 0)
			m_dCropCenterY += -dCropYInImgCoords;
		if(dCropXInImgCoords+dCropWInImgCoords > m_xSourceImage.getWidth(null))
			m_dCropCenterX = m_xSourceImage.getWidth(null) - dCropWInImgCoords/2.0;
		if(dCropYInImgCoords+dCropHInImgCoords > m_xSourceImage.getHeight(null))
			m_dCropCenterY = m_xSourceImage.getHeight(null) - dCropHInImgCoords/2.0;
		syncMouseCursor(); // May be we no longer have to show we are on a moving area.
		repaint(); // Refresh image!

	}

	/**
	 * Updates current crop area position.
	 */
	@Override public void mouseDragged(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		// Basic set-up.
		Rectangle xImgRect = getImgRectangle();
		if(xImgRect == null)
			return; // Nothing to do because image, or panel size, is not valid.
		int iImgDstX1 = (int)xImgRect.getX();
		int iImgDstY1 = (int)xImgRect.getY();
		int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
		int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dScaleFactor = (double)(iImgDstX2-iImgDstX1)/(double)m_xSourceImage.getWidth(null);
		
		if(m_eMouseState == MouseState.MOVING) {
			// The mouse is clamped to the image before the pin is applied, and the resulting
			// corner is clamped again, so the crop area always stays fully inside the image.
			double dMousePosInImgX = (m_iMouseX - iImgDstX1)/dScaleFactor;
			double dMousePosInImgY = (m_iMouseY - iImgDstY1)/dScaleFactor;
			if(dMousePosInImgX < 0)
				dMousePosInImgX = 0;
			if(dMousePosInImgX > m_xSourceImage.getWidth(null))
				dMousePosInImgX = m_xSourceImage.getWidth(null);
			if(dMousePosInImgY < 0)
				dMousePosInImgY = 0;
			if(dMousePosInImgY > m_xSourceImage.getHeight(null))
				dMousePosInImgY = m_xSourceImage.getHeight(null);
			double dNewCropX1 = dMousePosInImgX - m_dMouseMovePinX - dCropWInImgCoords/2;
			double dNewCropY1 = dMousePosInImgY - m_dMouseMovePinY - dCropHInImgCoords/2;
			// The right and bottom checks run after the left and top ones, so if the crop is wider
			// than the image the far edge takes priority.
			if(dNewCropX1 < 0)
				dNewCropX1 = 0;
			if(dNewCropX1+dCropWInImgCoords > m_xSourceImage.getWidth(null))
				dNewCropX1 = m_xSourceImage.getWidth(null) - dCropWInImgCoords;
			if(dNewCropY1 < 0)
				dNewCropY1 = 0;
			if(dNewCropY1+dCropHInImgCoords > m_xSourceImage.getHeight(null))
				dNewCropY1 = m_xSourceImage.getHeight(null) - dCropHInImgCoords;
			m_dCropCenterX = dNewCropX1 + dCropWInImgCoords/2.0;
			m_dCropCenterY = dNewCropY1 + dCropHInImgCoords/2.0;
			repaint();
		}
	}

	/**
	 * Updates cursor based on current mouse position.
	 */
	@Override public void mouseMoved(MouseEvent e) {
		m_iMouseX = e.getX();
		m_iMouseY = e.getY();
		syncMouseCursor();
	}
	
	/**
	 * Gets cropped image based on current selection.
	 */
	public Image getCropImage() {
		double dCropHInImgCoords = (2*m_dCropHalfDiag)/Math.sqrt(m_dCropAr*m_dCropAr+1);
		double dCropWInImgCoords = dCropHInImgCoords*m_dCropAr;
		double dCropXInImgCoords = m_dCropCenterX-dCropWInImgCoords/2.0;
		double dCropYInImgCoords = m_dCropCenterY-dCropHInImgCoords/2.0;
		// Coordinates are truncated to whole pixels, so the result can be up to one pixel smaller
		// than the drawn selection.
		CropImageFilter xCropImageFilter = new CropImageFilter((int)dCropXInImgCoords, (int)dCropYInImgCoords, (int)dCropWInImgCoords, (int)dCropHInImgCoords);
		FilteredImageSource xFilteredImageSource = new FilteredImageSource(m_xSourceImage.getSource(), xCropImageFilter);
		Image xCropImage = createImage(xFilteredImageSource);
		// Filtered images load asynchronously; waiting makes sure the returned image has its
		// pixels and size when the caller uses it. An interruption returns null.
		MediaTracker xMediaTracker = new MediaTracker(this);
		xMediaTracker.addImage(xCropImage, 0);
		try {
			xMediaTracker.waitForAll();
			return xCropImage;
		}
		catch (Exception xE) {
			return null;
		}
	}

}
