/*
 * Test panel that draws a striped test pattern in a scrollable view, plus a circle cursor that
 * follows mouse drags. The cursor is drawn in XOR mode, so drawing it again at the same spot
 * erases it. The cursorOn flag records whether the circle is on screen, and show, hide, move and
 * paint all keep that flag in step with what is drawn. Changes to the scroll viewport trigger full
 * repaints.
 */
package com.zennenia.tc.plan.test;

import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CursorPanel extends JPanel {

  public class RenderPanel extends JPanel implements MouseListener, MouseWheelListener, MouseMotionListener {

    /**
     * Must match the screen exactly: an extra XOR draw would erase a visible circle instead of
     * showing one.
     */
    boolean cursorOn = false;
    int cursorX = 0;
    int cursorY = 0;

    public RenderPanel() {
      this.addMouseListener(this);
      this.addMouseWheelListener(this);
      this.addMouseMotionListener(this);
      // TestOnly
      this.setBackground(Color.BLUE);
      // TestOnly
    }

    /**
     * XOR drawing with these colors restores the original pixels when repeated. The circle is 8 px
     * across and centred on (x, y); for x = 20 its bounding box spans 16 to 24.
     */
    private void paintCursor(Graphics2D g2d, int x, int y) {
      g2d.setColor(Color.BLACK);
      g2d.setXORMode(Color.RED);
      g2d.drawOval(x - 4, y - 4, 8, 8);
    }

    private void showCursor(Graphics2D g2d) {
      if (!cursorOn) {
        paintCursor(g2d, cursorX, cursorY);
        cursorOn = true;
      }
    }

    private void showCursor() {
      // Uses the component's own Graphics outside paint, so the cursor appears at once without
      // waiting for a repaint.
      showCursor((Graphics2D) getGraphics());
    }

    private void hideCursor(Graphics2D g2d) {
      if (cursorOn) {
        paintCursor(g2d, cursorX, cursorY);
        cursorOn = false;
      }
    }

    private void hideCursor() {
      hideCursor((Graphics2D) getGraphics());
    }

    /**
     * The circle is erased at the old coordinates before they change and then drawn at the new
     * ones; the other way round, the old circle would stay on screen.
     */
    private void moveCursorTo(int x, int y) {
      if (cursorOn) {
        paintCursor((Graphics2D) getGraphics(), cursorX, cursorY);
      }
      cursorX = x;
      cursorY = y;
      if (cursorOn) {
        paintCursor((Graphics2D) getGraphics(), cursorX, cursorY);
      }
    }

    @Override
    public void paint(Graphics g) {
      System.out.println("paint()");
      Graphics2D g2d = (Graphics2D) g;
      // Saved because hideCursor clears the flag. The cursor is drawn again over the new
      // background only if it was visible before.
      boolean cursorWasOn = cursorOn;
      hideCursor(g2d);

      g2d.setPaintMode();
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
      // TestOnly
      int w = (int) RenderingContext.realToScreen(planWidthM, planScale, zoom);
      // Both sizes come from planWidthM, so the pattern is square.
      int h = (int) RenderingContext.realToScreen(planWidthM, planScale, zoom);
      for (int i = 0; i < h; i += 3) {
        // The color depends on bit 2 of the offset: lines at 0 and 3 are red, and the line at 6 is
        // green.
        g2d.setColor(((i & 4) == 0) ? Color.RED : Color.GREEN);
        g2d.drawLine(0, i, w, i);
      }
      for (int i = 0; i < w; i += 3) {
        g2d.setColor(((i & 4) == 0) ? Color.BLUE : Color.GRAY);
        g2d.drawLine(i, 0, i, h);
      }
      // TestOnly

      if (cursorWasOn) {
        showCursor(g2d);
      }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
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
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      moveCursorTo(x, y);
      // If the cursor was hidden, moveCursorTo only stored the coordinates and this call draws it.
      // If it was shown, moveCursorTo already redrew it and this call does nothing.
      showCursor();
      // A drag with Shift held also requests a full repaint, which redraws the pattern and
      // restores the cursor through paint().
      if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
        repaint();
      }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

  }

  JPanel centerPanel;
  JScrollPane planScrollPane;
  RenderPanel planRenderPanel;

  final double planWidthM = 1.5;
  final double planWidthH = 1.5;
  final double planScale = 10.0;

  double zoom = 1.0;

  public CursorPanel() {
    this.setLayout(new BorderLayout());

      centerPanel = new JPanel();
      this.add(centerPanel, BorderLayout.CENTER);
      centerPanel.setLayout(new BorderLayout());

        planRenderPanel = new RenderPanel();
        planScrollPane = new JScrollPane(planRenderPanel);
        centerPanel.add(planScrollPane, BorderLayout.CENTER);
        // TestOnly
        planScrollPane.getViewport().addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            planRenderPanel.repaint();
          }
        });
        // TestOnly
  }
}
