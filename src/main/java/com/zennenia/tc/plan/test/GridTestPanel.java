/*
 * Test panel for grid drawing. A zoom slider sets the zoom, and a scrollable render panel paints a
 * grid inside an adjustable rectangle, together with a marker snapped to the grid under the mouse.
 * A text area reports the plan sizes and the grid step. The zoom, the grid-area corners and the
 * marker position live in fields of the outer panel in real plan units, and each paint converts
 * them to pixels through RenderingContext. Clicks move the grid corners, the wheel steps the
 * slider, and each slider change runs updateAll.
 */
package com.zennenia.tc.plan.test;

import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GridTestPanel extends JPanel {

  public static final boolean AUTOALIGN_GRIDAREA_TO_VIEWPORT = false;

  public class RenderPanel extends JPanel implements MouseListener, MouseWheelListener, MouseMotionListener {

    Stroke normalStroke = new BasicStroke();

    public RenderPanel() {
      this.addMouseListener(this);
      this.addMouseWheelListener(this);
      this.addMouseMotionListener(this);
      // TestOnly
      this.setBackground(Color.BLUE);
      // TestOnly
    }

    @Override
    public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      // A new context is built on every paint with the shared scale and zoom; getAutoGridStep
      // reads the step from it.
      RenderingContext rc = new RenderingContext();
      rc.setGraphics(g2d);
      rc.setScale(planScale);
      rc.setZoom(zoom);
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
      // TestOnly
      Rectangle viewportBounds = planScrollPane.getViewport().getViewRect();
      final boolean showViewportBorderVariant2 = true;
      if (showViewportBorderVariant2) {
        g2d.setColor(Color.GREEN);
        g2d.setStroke(normalStroke);
        // top left corner:
        g2d.drawLine((int) viewportBounds.getX(), (int) viewportBounds.getY() + 10, (int) viewportBounds.getX() + 10,
            (int) viewportBounds.getY());
        // bottom right corner:
        g2d.drawLine((int) viewportBounds.getX() + (int) viewportBounds.getWidth() - 10,
            (int) viewportBounds.getY() + (int) viewportBounds.getHeight(), (int) viewportBounds.getX()
                + (int) viewportBounds.getWidth(),
            (int) viewportBounds.getY() + (int) viewportBounds.getHeight() - 10);
      }
      // TestOnly
      double gridStepM = GridTools.getAutoGridStep(rc);
      // The step is chosen in real units and then converted to pixels, so paintGrid works only in
      // screen space.
      double gridStepP = RenderingContext.realToScreen(gridStepM, planScale, zoom);
      double gridAreaX1P = RenderingContext.realToScreen(gridAreaX1, planScale, zoom);
      double gridAreaY1P = RenderingContext.realToScreen(gridAreaY1, planScale, zoom);
      double gridAreaX2P = RenderingContext.realToScreen(gridAreaX2, planScale, zoom);
      double gridAreaY2P = RenderingContext.realToScreen(gridAreaY2, planScale, zoom);
      g2d.setColor(Color.GREEN);
      g2d.setStroke(normalStroke);
      // mouseClicked keeps corner 1 above and to the left of corner 2, so the width and height
      // passed here stay positive.
      g2d.drawRect((int) gridAreaX1P, (int) gridAreaY1P, (int) (gridAreaX2P - gridAreaX1P), (int) (gridAreaY2P - gridAreaY1P));
      GridTools.paintGrid(g2d, gridStepP, new Rectangle((int) gridAreaX1P, (int) gridAreaY1P, (int) (gridAreaX2P - gridAreaX1P),
          (int) (gridAreaY2P - gridAreaY1P)));
      double markerPosXP = RenderingContext.realToScreen(markerPosX, planScale, zoom);
      double markerPosYP = RenderingContext.realToScreen(markerPosY, planScale, zoom);
      g2d.setColor(Color.RED);
      g2d.setStroke(normalStroke);
      // The marker is an 8 px circle centred on the snapped position.
      g2d.drawOval((int) markerPosXP - 4, (int) markerPosYP - 4, 8, 8);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // changing grid area boundaries:
      double xm = RenderingContext.screenToReal(e.getX(), planScale, zoom);
      double ym = RenderingContext.screenToReal(e.getY(), planScale, zoom);
      // A left click moves the top-left corner, and a right click moves the bottom-right corner,
      // but only while it stays strictly on its own side of the other corner. With the defaults
      // (0,0)-(1,1), a left click at real (1.2, 0.5) is ignored, because 1.2 is not below 1.0.
      if (e.getButton() == MouseEvent.BUTTON1 && xm < gridAreaX2 && ym < gridAreaY2) {
        gridAreaX1 = xm;
        gridAreaY1 = ym;
      }
      if (e.getButton() == MouseEvent.BUTTON3 && xm > gridAreaX1 && ym > gridAreaY1) {
        gridAreaX2 = xm;
        gridAreaY2 = ym;
      }
      repaint();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      // Each wheel notch moves the slider by one and is clamped to its range of 0 to 100. setValue
      // fires the change listener, which runs updateAll.
      int x = zoomSlider.getValue() + e.getWheelRotation();
      if (x < zoomSlider.getMinimum()) {
        x = zoomSlider.getMinimum();
      }
      if (x > zoomSlider.getMaximum()) {
        x = zoomSlider.getMaximum();
      }
      zoomSlider.setValue(x);
      // we will move grid marker exactly under the cursor during zoom:
      mouseMoved(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      RenderingContext rc = new RenderingContext();
      // This context is only used to compute the grid step, so it needs no Graphics.
      rc.setGraphics(null);
      rc.setScale(planScale);
      rc.setZoom(zoom);
      double xm = RenderingContext.screenToReal(e.getX(), planScale, zoom);
      double ym = RenderingContext.screenToReal(e.getY(), planScale, zoom);
      // Each real coordinate is snapped with the step for the current zoom, obtained the same way
      // paint obtains it.
      markerPosX = GridTools.alignToGrid(xm, GridTools.getAutoGridStep(rc));
      markerPosY = GridTools.alignToGrid(ym, GridTools.getAutoGridStep(rc));
      repaint();
    }

  }

  JPanel topPanel;
  JSlider zoomSlider;
  JPanel centerPanel;
  JScrollPane planScrollPane;
  RenderPanel planRenderPanel;
  JPanel bottomPanel;
  JTextArea infoTextArea;

  final double planWidthM = 1.5;
  final double planWidthH = 1.5;
  final double planScale = 10.0;

  double zoom = 1.0;

  double gridAreaX1 = 0.0;
  double gridAreaY1 = 0.0;
  double gridAreaX2 = 1.0;
  double gridAreaY2 = 1.0;

  double markerPosX = 0.0;
  double markerPosY = 0.0;

  public GridTestPanel() {
    this.setLayout(new BorderLayout());

    topPanel = new JPanel();
    this.add(topPanel, BorderLayout.NORTH);
    topPanel.setPreferredSize(new Dimension(1000, 30));
    topPanel.setLayout(new BorderLayout());

      zoomSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
      topPanel.add(zoomSlider, BorderLayout.CENTER);
      zoomSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          updateAll();
        }
      });

    centerPanel = new JPanel();
    this.add(centerPanel, BorderLayout.CENTER);
    centerPanel.setLayout(new BorderLayout());
    
      planRenderPanel = new RenderPanel();
      planScrollPane = new JScrollPane(planRenderPanel);
      centerPanel.add(planScrollPane, BorderLayout.CENTER);
      // Repainting is needed on scroll because paint marks the corners of the current visible
      // rectangle.
      planScrollPane.getViewport().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          planRenderPanel.repaint();
        }
      });

    bottomPanel = new JPanel();
    this.add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.setPreferredSize(new Dimension(1000, 200));
    bottomPanel.setLayout(new BorderLayout());

      infoTextArea = new JTextArea();
      bottomPanel.add(infoTextArea, BorderLayout.CENTER);

    // Runs last because it resizes planRenderPanel and writes into infoTextArea, and both must
    // already exist.
    updateAll();
  }

  /**
   * Calling this method updates:<br>
   * - actual scale<br>
   * - scroll pane<br>
   * - info text<br>
   */
  private void updateAll() {
    // choosing zooming value:
    double sliderMin = zoomSlider.getMinimum();
    double sliderCur = zoomSlider.getValue();
    double sliderMax = zoomSlider.getMaximum();
    // note: sliderRelValue must be taken from range [-1:1]
    double sliderRelValue = 2.0 * ((sliderCur / (sliderMax - sliderMin)) - 0.5);
    double zoom = Math.pow(100.0, sliderRelValue);
    // The local variable shadows the field, so the field is assigned explicitly for paint and
    // mouse handling to read.
    this.zoom = zoom;
    // changing scrollpane canvas size:
    RenderingContext rc = new RenderingContext();
    rc.setGraphics(null);
    rc.setScale(planScale);
    rc.setZoom(zoom);
    double screenPlanW = rc.realToScreen(planWidthM);
    double screenPlanH = rc.realToScreen(planWidthH);
    // Setting both the size and the preferred size, then revalidating, makes the scroll pane
    // recompute its scrollbars for the new canvas size.
    planRenderPanel.setSize((int) screenPlanW, (int) screenPlanH);
    planRenderPanel.setPreferredSize(new Dimension((int) screenPlanW, (int) screenPlanH));
    planRenderPanel.revalidate();
    // updating info text:
    StringBuffer sb = new StringBuffer();
    sb.append("real plan size: (" + planWidthM + "m," + planWidthH + "m), plan scale: " + planScale + " => picture size before zoom: ("
        + planWidthM / planScale + "m," + planWidthH / planScale + "m)\n");
    sb.append("zoom: " + zoom + " (" + (int) (zoom * 100) + "%)\n");
    sb.append("plan size on the screen: (" + (int) screenPlanW + "px," + (int) screenPlanH + "px)\n");
    // The same context as above supplies the step shown in the info text, so it follows the
    // current zoom.
    double gridStepM = GridTools.getAutoGridStep(rc);
    double gridStepP = rc.realToScreen(gridStepM);
    sb.append("autogrid step: " + gridStepM + "m = " + gridStepP + "px\n");
    infoTextArea.setText(sb.toString());
  }

}
