/*
 * Draws one floor of a plan from a PlanDataHolder and turns mouse input on it into edits, hover
 * marks and zoom changes. A shared RenderingContext (rc) holds the floor, its size, scale and
 * zoom, the centred page rectangle and the visible rectangle, and every conversion between panel
 * pixels and real plan coordinates goes through it. Clicks, presses and releases are passed to the
 * data holder or to XOR marks, which report their requests through an InputHandlerActionsAdapter
 * that the panel then acts on. Zoom is stored per floor in Session params and restored by setData,
 * and the panel listens to TurnStateData for access point changes only while it is showing and the
 * floor holds access points.
 */
package com.zennenia.tc.plan.ui;

import com.zennenia.tc.Session;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.plan.objects.InputHandlerActionsAdapter;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectType;
import com.zennenia.tc.plan.objects.PolyPlanObject;
import com.zennenia.tc.plan.xormark.XorMark;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.AwtTools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Scrollable plan view; it is its own mouse, wheel, motion and key listener, and it repaints in
 * response to access point events, ancestor changes and an optional timer.
 */
public class PlanRenderPanel
      extends JPanel
      implements MouseListener, MouseWheelListener, MouseMotionListener, KeyListener {

   /**
    * Listeners told about zoom changes and about floor change requests raised by clicks on plan
    * objects.
    */
   private Vector<PlanPanelListener> planPanelListeners = new Vector<PlanPanelListener>();
   /**
    * Shared with the data holder's paint and hit testing and with every XOR mark, so zoom, page
    * offset and graphics set here are what those see.
    */
   private RenderingContext rc = new RenderingContext();

   /**
    * DRAGGING begins on a left press that leaves at least one XOR mark and ends on the left
    * release; while dragging, Ctrl and Alt wheel zoom and tooltips are ignored and setToolXorMark
    * keeps the current marks.
    */
   enum State {
      IDLE,
      DRAGGING
   }

   private State state = State.IDLE;
   /**
    * Marks currently drawn over the plan; each is drawn in XOR, so drawing the same list twice
    * erases it, and every erase must happen before the list is replaced or cleared.
    */
   private Vector<XorMark> xorMarks = new Vector<XorMark>();
   /**
    * Mark of the active tool; it is put into xorMarks on hover when no marks are shown and neither
    * the left nor the middle button is held.
    */
   private XorMark toolXorMark = null;

   /**
    * Stays null until startRepaintTimer is called.
    */
   private Timer repaintTimer;

   public PlanRenderPanel () {
      // The context needs this panel before any paint or input handler uses it.
      rc.setPlanRenderPanel(this);
      this.setBackground(Color.RED);
      this.addMouseListener(this);
      this.addMouseWheelListener(this);
      this.addMouseMotionListener(this);
      this.addKeyListener(this);
      this.setFocusable(true); // to receive key events
      // Re-evaluates the TurnStateData subscription whenever the panel is added to or removed from
      // a showing hierarchy.
      this.addAncestorListener(m_xAncestorListener);
      // Any non-null tooltip text registers the panel with the Swing tooltip manager, so
      // getToolTipText(MouseEvent) below is asked for the real text.
      this.setToolTipText("toolTip");
   }

   /**
    * Set data objects and activate particular plan (by floor id)
    *
    * @param dataHolder
    * @param floorId
    */
   public void setData (PlanDataHolder dataHolder, int floorId) {
      cancelInteractiveEditing();
      rc.setDataHolder(dataHolder);
      // A null holder leaves the floor null, so paint fills gray and every input handler returns
      // at once.
      rc.setFloor(dataHolder == null ? null : dataHolder.findFloorById(floorId));

      // check and update rc
      if (rc.getFloor() != null) {
         // The panel is only resized when width, height or scale differ from what rc already
         // holds, which avoids a needless revalidate when the same floor is set again.
         double oldWidth = rc.getWidth();
         double oldHeight = rc.getHeight();
         double oldScale = rc.getScale();
         if (oldWidth != rc.getFloor().getWidth() || oldHeight != rc.getFloor().getHeight() || oldScale != rc.getFloor().getScale()) {
            rc.setWidth(rc.getFloor().getWidth());
            rc.setHeight(rc.getFloor().getHeight());
            rc.setScale(rc.getFloor().getScale());
            updatePanelSize();
         }

         // check saved (stored in user params) values for current floor
         try {
            // Restores the zoom saved by setZoomImpl for this floor; any exception while reading
            // or parsing the value leaves the current zoom as it is.
            double zoom = Double.parseDouble(Session.getParam("PlanRenderPanel.Zoom." + floorId));
            // setZoom centres on rc's view rectangle, so it is refreshed from the visible
            // rectangle before zooming.
            Rectangle viewRect = this.getVisibleRect();
            rc.setViewRect(viewRect);
            setZoom(zoom);
         }
         catch (Exception e) {
            // ignore
         }
      }

      // The new floor may hold a different set of access points, so the subscription and its mask
      // are rebuilt.
      checkDisplayable();

      repaint();
   }

   /**
    * Handle when ap state changes
    */
   TurnStateDataChangeListener m_xPassListener = new TurnStateDataChangeListener() {
      public void onApStateChanged (ApMask apMask) {
         if (PlanRenderPanel.this.isShowing() && isContainsAnyAP())
            repaint();
      }
      public void onApVarsUpdated (int nAP) {
      }
      public void onApHwConfChanged (ApMask apMask) {
         if (PlanRenderPanel.this.isShowing() && isContainsAnyAP())
            repaint();
      }

      public void onApStateAlarmChanged () {
         if (PlanRenderPanel.this.isShowing() && isContainsAnyAP())
            repaint();
      }
   };

   AncestorListener m_xAncestorListener = new AncestorListener() {
      public void ancestorAdded (AncestorEvent event) {
         PlanRenderPanel.this.checkDisplayable();
      }
      public void ancestorRemoved (AncestorEvent event) {
         PlanRenderPanel.this.checkDisplayable();
      }
      public void ancestorMoved (AncestorEvent event) {
      }
   };

   /**
    * Subscribe to ap state changes while the panel is showing access points, unsubscribe otherwise
    */
   private void checkDisplayable () {
      // Subscribes with a mask built from the current floor, so the subscription follows whichever
      // floor setData last chose.
      if (this.isShowing() && isContainsAnyAP()) {
         TurnStateData.get().addDataChangeListener(m_xPassListener, getApMask());
      }
      else {
         TurnStateData.get().delDataChangeListener(m_xPassListener);
      }
   }

   /**
    * @return true if the current floor holds at least one access point
    */
   private boolean isContainsAnyAP () {
      // A non-null floor implies a non-null data holder, because setData sets the floor to null
      // when the holder is null.
      if (rc.getFloor() != null) {
         int floorId = rc.getFloor().getId();
         Vector<PlanObject> objects = rc.getDataHolder().getObjects();
         for (PlanObject o : objects)
            if (o.getFloorId() == floorId && o.getType() == PlanObjectType.ACCESS_POINT)
               return true;
      }

      return false;
   }

   /**
    * @return mask of the access points placed on the current floor
    */
   private ApMask getApMask () {
         // Each access point on the current floor sets the bit of its ap id; with no floor the
         // mask is returned empty.
         ApMask xApMask = new ApMask();
         if (rc.getFloor() != null) {
            int floorId = rc.getFloor().getId();
            Vector<PlanObject> objects = rc.getDataHolder().getObjects();
            for (PlanObject o : objects)
               if (o.getFloorId() == floorId && o.getType() == PlanObjectType.ACCESS_POINT)
                  xApMask.set(o.getApId());
         }
         return xApMask;
   }

   /**
    * Called by OTHER code, mean something changed in Data. This method handles
    * some changed data values, for example plan dimensions, scale etc...
    * Editing is canceled
    */
   public void updateRc () {
      // Without a floor this does nothing; with one, it copies size and scale even when unchanged,
      // and the view rectangle is read after the resize so a later setZoom centres on the new
      // visible area.
      if (rc.getFloor() != null) {
         cancelInteractiveEditing();
         rc.setWidth(rc.getFloor().getWidth());
         rc.setHeight(rc.getFloor().getHeight());
         rc.setScale(rc.getFloor().getScale());
         updatePanelSize();
         repaint();
         Rectangle viewRect = this.getVisibleRect();
         rc.setViewRect(viewRect);
      }
   }

   /**
    * Smart zoom-in/zoom-out centered at current viewport center
    *
    * @param value
    */
   public void setZoom (double value) {
      // Anchors on the centre of the last recorded view rectangle, e.g. x=100 and width 400 give
      // centerX 300.
      Rectangle viewRect = rc.getViewRect();
      int centerX = viewRect.x + viewRect.width / 2;
      int centerY = viewRect.y + viewRect.height / 2;
      setZoomImpl(value, centerX, centerY);
   }

   public double getZoom () {
      return this.rc.getZoom();
   }

   public void setHighlightedAp (int apId, boolean flag) {
      rc.setHighlightedAp(apId, flag);
   }

   /**
    * Every access point on the floor with this ap id is scrolled to in turn, so with duplicates
    * the last one decides the final position.
    */
   public void scrollToApObject (JScrollPane scrollPane, int floorId, int apId) {
      Vector<PlanObject> objects = rc.getDataHolder().getObjects();
      for (PlanObject obj : objects) {
         if (obj.getFloorId() == floorId && obj.getType() == PlanObjectType.ACCESS_POINT && obj.getApId() == apId) {
            scrollToObjectImpl(scrollPane, obj);
         }
      }
   }

   public void scrollToLineObject (JScrollPane scrollPane, int floorId, int lineId) {
      Vector<PlanObject> objects = rc.getDataHolder().getObjects();
      for (PlanObject obj : objects) {
         if (obj.getFloorId() == floorId &&
             (obj.getType() == PlanObjectType.POLY || obj.getType() == PlanObjectType.ALARM_LINE) &&
             obj.getAlarmId() == lineId) {
            scrollToObjectImpl(scrollPane, obj);
         }
      }
   }

   /**
    * Converts the object's real bounds to panel pixels, adding the page offset, and scrolls only
    * when the object is not wholly inside the viewport; e.g. a 400 px wide viewport and an object
    * at xs 1000 with ws 40 give a left edge of 1000 + 20 - 200 = 820, centring the object.
    */
   private void scrollToObjectImpl (JScrollPane scrollPane, PlanObject obj) {
      Rectangle rect = scrollPane.getViewport().getViewRect();
      int rectX = (int) rect.getX();
      int rectY = (int) rect.getY();
      int rectWidth = (int) rect.getWidth();
      int rectHeight = (int) rect.getHeight();

      double xPos, yPos, width, height;
      // POLY objects are measured by their bounding rectangle instead of their position and size.
      if (obj.getType() == PlanObjectType.POLY) {
         PolyPlanObject objImpl = (PolyPlanObject) obj;
         Rectangle2D.Double bounds = objImpl.getBounds();
         xPos = bounds.x;
         yPos = bounds.y;
         width = bounds.width;
         height = bounds.height;
      }
      else {
         xPos = obj.getXPos();
         yPos = obj.getYPos();
         width = obj.getWidth();
         height = obj.getHeight();
      }
      int xs = (int) (rc.realToScreen(xPos) + rc.getPageRectX());
      int ys = (int) (rc.realToScreen(yPos) + rc.getPageRectY());
      int ws = (int) rc.realToScreen(width);
      int hs = (int) rc.realToScreen(height);
      boolean isApInsideRect = (xs >= rectX) &&
                               (ys >= rectY) &&
                               (xs + ws <= rectX + rectWidth) &&
                               (ys + hs <= rectY + rectHeight);
      if (!isApInsideRect) {
         int leftTopCornerX = xs + ws / 2 - rectWidth / 2;
         int leftTopCornerY = ys + hs / 2 - rectHeight / 2;
         AwtTools.scrollToView(PlanRenderPanel.this, leftTopCornerX, leftTopCornerY);
      }
   }

   public void setReadOnly (boolean value) {
      rc.setReadOnly(value);
   }

   public void setAllowApMngStateControl (boolean value) {
      rc.setAllowApMngStateControl(value);
   }

   /**
    * Set XorMark corresponding to active tool
    *
    * @param value
    */
   public void setToolXorMark (XorMark value) {
      // Marks are only cleared when idle, so a drag in progress keeps its marks; the new tool mark
      // appears on the next mouse move.
      cancelInteractiveEditing();
      toolXorMark = value;
      if (this.state == State.IDLE) {
         this.xorMarks.clear();
      }
      this.repaint();
   }

   /**
    * Cancel interactive editing
    */
   private void cancelInteractiveEditing () {

   }

   public void addPlanPanelListener (PlanPanelListener listener) {
      planPanelListeners.add(listener);
   }

   public void removePlanPanelListener (PlanPanelListener listener) {
      planPanelListeners.remove(listener);
   }

   /**
    * Called only from setZoomImpl, so onZoomChanged means the zoom has just changed.
    */
   private void firePlanPanelChanged () {
      for (PlanPanelListener l : planPanelListeners) {
         l.onZoomChanged();
      }
   }

   private void fireFloorChangeRequested (int targetFloor) {
      for (PlanPanelListener l : planPanelListeners) {
         l.onFloorChangeRequested(targetFloor);
      }
   }

   /**
    * Resize panel exactly by current plan dimensions, revalidate()
    */
   private void updatePanelSize () {
      // Without a floor the panel shrinks to 1x1, leaving an enclosing scroll pane nothing to
      // scroll.
      if (rc.getFloor() == null) {
         this.setSize(1, 1);
         this.setPreferredSize(new Dimension(1, 1));
         this.revalidate();
         return;
      }
      // The pixel size is the floor size through realToScreen at the current zoom; setSize is
      // applied at once so getWidth and getHeight already hold the new size when setZoomImpl
      // clamps the scroll position.
      double widthPx = rc.realToScreen(rc.getFloor().getWidth());
      double heightPx = rc.realToScreen(rc.getFloor().getHeight());
      this.setSize((int) widthPx, (int) heightPx);
      this.setPreferredSize(new Dimension((int) widthPx, (int) heightPx));
      this.revalidate();
   }

   /**
    * Recalculate rc.pageRect relative panel pixels
    */
   private void updateRcPageRect () {
      // Centres the page when the panel is larger than the plan on an axis, e.g. a panel 800 wide
      // and a page 600 wide give x 100 and width 600; on an axis where the panel is not larger,
      // the page fills the panel.
      int panelWidthP = this.getWidth();
      int panelHeightP = this.getHeight();
      int pageWidthP = (int) this.getPreferredSize().getWidth();
      int pageHeightP = (int) this.getPreferredSize().getHeight();
      Rectangle pageRect = new Rectangle(0, 0, panelWidthP, panelHeightP);
      if (panelWidthP > pageWidthP) {
         pageRect.x = (panelWidthP - pageWidthP) / 2;
         pageRect.width = pageWidthP;
      }
      if (panelHeightP > pageHeightP) {
         pageRect.y = (panelHeightP - pageHeightP) / 2;
         pageRect.height = pageHeightP;
      }
      rc.setPageRect(pageRect);
   }

   /**
    * All drawing happens here in order: gray bands, shadow, plan objects, then XOR marks on top
    * with the same graphics.
    */
   public void paint (Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      if (rc.getFloor() == null) {
         Rectangle viewRect = this.getVisibleRect();
         g2d.setColor(Color.GRAY);
         g2d.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
         return;
      }

      // The data holder paints through rc, so it must carry this call's graphics.
      rc.setGraphics(g2d);
      int panelWidthP = getWidth();
      int panelHeightP = getHeight();
      rc.setPanelRect(new Rectangle(0, 0, panelWidthP, panelHeightP));
      updateRcPageRect();
      Rectangle pageRect = rc.getPageRect();

      Rectangle viewRect = this.getVisibleRect();
      rc.setViewRect(viewRect);

      // draw gray border around pageRect
      g2d.setColor(Color.GRAY);
      // Four gray bands fill whatever part of the panel lies outside the centred page: above,
      // below, left and right.
      if (pageRect.y > 0) {
         g2d.fillRect(0, 0, panelWidthP, pageRect.y);
      }
      if (pageRect.y + pageRect.height < panelHeightP) {
         g2d.fillRect(0, pageRect.y + pageRect.height, panelWidthP, panelHeightP - pageRect.y - pageRect.height);
      }
      if (pageRect.x > 0) {
         g2d.fillRect(0, pageRect.y, pageRect.x, pageRect.height);
      }
      if (pageRect.x + pageRect.width < panelWidthP) {
         g2d.fillRect(pageRect.x + pageRect.width, pageRect.y, panelWidthP - pageRect.x - pageRect.width, pageRect.height);
      }

      // draw shadow
      final int shadowShift = 4;
      // The shadow is a 4 px dark gray strip at the right and bottom edges; a page thinner than 4
      // px on either axis gets a whole offset rectangle instead.
      g2d.setColor(Color.DARK_GRAY);
      if (Math.min(pageRect.width, pageRect.height) < shadowShift) {
         g2d.fillRect(pageRect.x + shadowShift, pageRect.y + shadowShift, pageRect.width, pageRect.height);
      }
      else {
         if (pageRect.width < panelWidthP) {
            g2d.fillRect(pageRect.x + pageRect.width, pageRect.y + shadowShift, shadowShift, pageRect.height);
         }
         if (pageRect.height < panelHeightP) {
            g2d.fillRect(pageRect.x + shadowShift, pageRect.y + pageRect.height, pageRect.width - shadowShift, shadowShift);
         }
      }

      // Marks are painted after the objects because a full repaint wipes their earlier XOR drawing
      // and they must show again.
      rc.getDataHolder().paint(rc, rc.getFloor().getId());
      paintXorMarks(g2d);
   }

   public RenderingContext getRenderingContext () {
      return rc;
   }

   /**
    * MouseListener
    */
   public void mouseClicked (MouseEvent e) {
      // Click points become real coordinates by removing the page offset and then calling
      // screenToReal, e.g. a page at x 100 and a click at x 150 give screenToReal(50); clicks are
      // handled even in read-only mode.
      if (rc.getFloor() == null) return;
      int xs = e.getX();
      int ys = e.getY();
      double xr = rc.screenToReal(xs - rc.getPageRectX());
      double yr = rc.screenToReal(ys - rc.getPageRectY());
      InputHandlerActionsAdapter actionsAdapter = new InputHandlerActionsAdapter();
      rc.getDataHolder().onMouseClick(rc, rc.getFloor().getId(), xr, yr, e.getModifiers(), e.getButton(), e.getClickCount(), actionsAdapter);
      // Selection is checked before the adapter's requests are acted on, so a repaint, data change
      // event or floor change sees the updated selection.
      rc.getDataHolder().checkSelection();
      if (actionsAdapter.isRepaintRequested())
         this.repaint();
      if (actionsAdapter.isDataChanged())
         rc.getDataHolder().fireDataPossiblyChanged();
      if (actionsAdapter.isFloorChangeRequested())
         fireFloorChangeRequested(actionsAdapter.getTargetFloor());
   }

   /**
    * MouseListener
    */
   public void mouseEntered (MouseEvent e) {
      if (rc.getFloor() == null) return;
   }

   /**
    * MouseListener
    */
   public void mouseExited (MouseEvent e) {
      if (rc.getFloor() == null) return;
   }

   /**
    * MouseListener
    */
   public void mousePressed (MouseEvent e) {
      // Presses are ignored in read-only mode, so no drag can start.
      if (rc.getFloor() == null) return;
      if (this.rc.isReadOnly())
         return;

      int xs = e.getX();
      int ys = e.getY();
      if (this.state == State.IDLE && e.getButton() == MouseEvent.BUTTON1) {
         InputHandlerActionsAdapter actionsAdapter = new InputHandlerActionsAdapter();
         // Applying the hover marks lets them start an action and hand back the marks to drag; the
         // old marks are then erased by drawing them once more before the list is replaced.
         for (XorMark obj : this.xorMarks)
            obj.apply(rc, actionsAdapter);
         this.paintXorMarks();
         this.xorMarks = actionsAdapter.getXorMarks();

         // Modifiers are passed as 0, so the new marks are placed at the press point without
         // modifier effects.
         moveXorMarks(xs, ys, 0);

         // A requested repaint draws the new marks through paint; otherwise they are drawn
         // directly, and doing both would erase them again.
         if (actionsAdapter.isRepaintRequested())
            this.repaint();
         else
            this.paintXorMarks();
         if (this.xorMarks.size() > 0)
            this.state = State.DRAGGING;
         rc.getDataHolder().checkSelection();
         if (actionsAdapter.isDataChanged())
            rc.getDataHolder().fireDataPossiblyChanged();
      }
      else if (e.getButton() == MouseEvent.BUTTON3) {
      }
   }

   /**
    * MouseListener
    */
   public void mouseReleased (MouseEvent e) {
      if (rc.getFloor() == null) return;
      if (this.rc.isReadOnly())
         return;

      // Only a left release that ends a drag is handled; the marks apply their final action, are
      // erased and cleared before any object changes are made.
      if (this.state == State.DRAGGING && e.getButton() == MouseEvent.BUTTON1) {
         InputHandlerActionsAdapter actionsAdapter = new InputHandlerActionsAdapter();
         for (XorMark obj : this.xorMarks)
            obj.apply(rc, actionsAdapter);

         // erase marks
         this.paintXorMarks();
         this.xorMarks.clear();

         // Deletions run before additions, so an object replaced by the drag is removed before its
         // replacement is added.
         for (PlanObject objectToDelete : actionsAdapter.getObjectsToDelete()) {
            rc.getDataHolder().deleteObject(objectToDelete);
         }
         for (PlanObject objectToAdd : actionsAdapter.getObjectsToAdd()) {
            rc.getDataHolder().addObject(objectToAdd);
         }
         if (actionsAdapter.isRepaintRequested()) {
            this.repaint(); // repaint body
         }

         // Going back to IDLE before the move handler lets the empty mark list take the tool mark
         // again at the release point and resets the cursor.
         this.state = State.IDLE;
         mouseMovedOrDragged(e);
         rc.getDataHolder().checkSelection();
         if (actionsAdapter.isDataChanged())
            rc.getDataHolder().fireDataPossiblyChanged();
      }
   }

   /**
    * MouseWheelListener
    */
   public void mouseWheelMoved (MouseWheelEvent e) {
      if (rc.getFloor() == null) return;
      int wheelRotation = e.getWheelRotation();
      // Ctrl plus wheel steps through ZoomCombo's zoom values, a positive rotation stepping down
      // and a negative one stepping up, keeping the point under the pointer fixed.
      if ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0 && this.state == State.IDLE) {
         double newZoomValue;
         if (wheelRotation > 0) {
            // dezoom
            newZoomValue = ZoomCombo.getPrevZoomValue(rc, rc.getZoom());
         }
         else {
            // zoom
            newZoomValue = ZoomCombo.getNextZoomValue(rc, rc.getZoom());
         }
         setZoomImpl(newZoomValue, e.getX(), e.getY());
      }
      // Alt plus wheel picks the zoom that fits the whole floor into the view, taking the smaller
      // of the width and height ratios; e.g. view 800 by 600 against floor terms of 1600 and 900
      // gives 0.5 and 0.667, so 0.5 is used.
      if ((e.getModifiers() & KeyEvent.ALT_MASK) != 0 && this.state == State.IDLE) {
         PlanFloor floor = rc.getFloor();
         if (floor == null) {
            return;
         }

         // calculate "fit best"
         double newZoomX = rc.getViewRect().getWidth() / (floor.getWidth() / floor.getScale() * 2834.6456692913384);
         double newZoomY = rc.getViewRect().getHeight() / (floor.getHeight() / floor.getScale() * 2834.6456692913384);
         double newZoom = Math.min(newZoomX, newZoomY);
         setZoom(newZoom);
      }
   }

   /**
    * MouseMotionListener
    */
   public void mouseDragged (MouseEvent e) {
      if (rc.getFloor() == null) return;
      mouseMovedOrDragged(e);
   }

   /**
    * MouseMotionListener
    */
   public void mouseMoved (MouseEvent e) {
      if (rc.getFloor() == null) return;
      mouseMovedOrDragged(e);
   }

   /**
    * Move XOR marks to the mouse position and update the cursor
    *
    * @param e
    */
   private void mouseMovedOrDragged (MouseEvent e) {
      if (rc.getFloor() == null) return;
      int xs = e.getX();
      int ys = e.getY();

      if (this.xorMarks.size() == 0) {
         if (toolXorMark != null && (e.getModifiersEx() & (KeyEvent.BUTTON1_DOWN_MASK | KeyEvent.BUTTON2_DOWN_MASK)) == 0) {
            this.xorMarks.add(this.toolXorMark);
         }
      }
      else {
         this.paintXorMarks(); // remove previous marks
      }

      moveXorMarks(xs, ys, e.getModifiers());

      // paint new (moved) marks
      this.paintXorMarks();

      // The cursor comes from the marks when they agree on one, otherwise the default cursor is
      // used.
      Cursor c = getXorMarksCursor();
      if (c == null)
         c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
      this.setCursor(c);
   }

   /**
    * KeyListener
    */
   public void keyPressed (KeyEvent e) {
      if (rc.getFloor() == null) return;
   }

   /**
    * KeyListener
    */
   public void keyReleased (KeyEvent e) {
      if (rc.getFloor() == null) return;
   }

   /**
    * KeyListener
    */
   public void keyTyped (KeyEvent e) {
      if (rc.getFloor() == null) return;
   }

   /**
    * Tool tip of the plan object under the cursor, if any
    */
   public String getToolTipText (MouseEvent e) {
      // Tooltips are only computed while idle; the object under the pointer in real coordinates
      // supplies the text, and null shows no tooltip.
      if (this.state == State.IDLE && this.rc != null && this.rc.getFloor() != null) {
         int xs = e.getX();
         int ys = e.getY();
         double xr = rc.screenToReal(xs - rc.getPageRectX());
         double yr = rc.screenToReal(ys - rc.getPageRectY());
         PlanObject obj = this.rc.getDataHolder().getObjectUnderCursor(this.rc, this.rc.getFloor().getId(), xr, yr, false);
         if (obj == null) {
            return null;
         }
         return obj.getToolTipText();
      }
      return null;
   }

   // ==== XOR MARKS ==================================================================

   /**
    * Paint XOR marks
    */
   private void paintXorMarks () {
      // Draws outside the paint cycle with the component's own graphics, which is null when the
      // panel is not displayable; setPaintMode restores normal drawing after the marks' XOR
      // drawing.
      if (this.getGraphics() == null) return;
      rc.setGraphics((Graphics2D) this.getGraphics());
      for (XorMark obj : this.xorMarks) {
         obj.paint(rc.getGraphics());
      }

      rc.getGraphics().setPaintMode();
   }

   /**
    * Paint XOR marks
    */
   private void paintXorMarks (Graphics2D g) {
      // Variant used from paint with the graphics of that paint call.
      if (g == null) return;
      for (XorMark obj : this.xorMarks) {
         obj.paint(g);
      }
      g.setPaintMode();
   }

   /**
    * Move all XorMarks to x, y
    *
    * @param x
    * @param y
    * @param modifiers
    */
   private void moveXorMarks (int x, int y, int modifiers) {
      // Each mark is given rc, so it can convert the panel point itself.
      for (XorMark obj : xorMarks)
         obj.move(rc, x, y, modifiers);
   }

   /**
    * Returns the single cursor shared by all marks that have one; null when none has a cursor or
    * when two differ, e.g. a move cursor and a crosshair cursor.
    */
   private Cursor getXorMarksCursor () {
      Cursor result = null;
      for (XorMark obj : xorMarks) {
         Cursor markCursor = obj.getCursor(rc);
         if (markCursor != null) {
            if (result != null && !result.equals(markCursor)) {
               return null;
            }
            result = markCursor;
         }
      }
      return result;
   }

   // ==== PRIVATE ====================================================================

   /**
    * Set new zoom, keep x, y mouse point at local location, calculated by rc at new zoom
    *
    * @param value
    * @param anchorXS
    * @param anchorYS
    */
   private void setZoomImpl (double value, int anchorXS, int anchorYS) {
      // An unchanged zoom returns at once, with no scroll, listener call or saved parameter.
      if (rc.getZoom() == value)
         return;
      cancelInteractiveEditing();

      // Records the real point under the anchor and its offset inside the viewport, so that after
      // zooming the view can be scrolled to put that same real point at the same offset.
      double anchorXR = rc.screenToReal(anchorXS - rc.getPageRectX());
      double anchorYR = rc.screenToReal(anchorYS - rc.getPageRectY());
      int anchorViewXOff = anchorXS - rc.getViewRect().x;
      int anchorViewYOff = anchorYS - rc.getViewRect().y;

      rc.setZoom(value);
      updatePanelSize();
      // The page rectangle must be recomputed from the new size before the anchor is mapped back
      // to pixels, or the old page offset would be used.
      updateRcPageRect();

      // calculate new XS, new YS, such that anchorXR, anchorYR have the same offset relative viewport
      int anchorNewXS = (int) (rc.getPageRectX() + rc.realToScreen(anchorXR));
      int anchorNewYS = (int) (rc.getPageRectY() + rc.realToScreen(anchorYR));
      // E.g. an anchor 200 px into the view that maps to 1000 px at the new zoom asks for a view x
      // of 800, which is then clamped to 0 and to panel width minus view width.
      int reqViewRectX = anchorNewXS - anchorViewXOff;
      int reqViewRectY = anchorNewYS - anchorViewYOff;
      if (reqViewRectX < 0)
         reqViewRectX = 0;
      if (reqViewRectY < 0)
         reqViewRectY = 0;

      if (rc.getViewRect().width <= this.getWidth()) { // viewport not exceed panel width
         if (reqViewRectX > this.getWidth() - rc.getViewRect().width)
            reqViewRectX = this.getWidth() - rc.getViewRect().width;
      }
      if (rc.getViewRect().height <= this.getHeight()) { // viewport not exceed panel height
         if (reqViewRectY > this.getHeight() - rc.getViewRect().height)
            reqViewRectY = this.getHeight() - rc.getViewRect().height;
      }
      AwtTools.scrollToView(this, reqViewRectX, reqViewRectY);
      this.repaint();

      firePlanPanelChanged(); // notify listeners about the new zoom
      // Saved per floor id so setData restores it the next time this floor is shown.
      if (rc.getFloor() != null)
         Session.setParam("PlanRenderPanel.Zoom." + rc.getFloor().getId(), Double.toString(value));
   }

   public void onApVarsUpdated (int nAP) {
   }

   /**
    * The ancestor listener is removed first so a later hierarchy change cannot subscribe the panel
    * again after it has unsubscribed.
    */
   public void release () {
      this.removeAncestorListener(m_xAncestorListener);
      TurnStateData.get().delDataChangeListener(m_xPassListener);
      if (repaintTimer != null)
         repaintTimer.stop();
   }

   /**
    * Shared by every timer that startRepaintTimer creates; it repaints the whole panel.
    */
   ActionListener repaintByTimerListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         PlanRenderPanel.this.repaint();
      }
   };
   public void startRepaintTimer() {
      // Each call creates and starts a new one-second timer. An earlier timer started this way is
      // stopped first, so release() stops the only one running.
      if (repaintTimer != null)
         repaintTimer.stop();
      // A Swing Timer repeats by default and fires on the event dispatch thread, so it repaints
      // once per second until stopped.
      repaintTimer = new Timer(1000, repaintByTimerListener);
      repaintTimer.start();
   }
}
