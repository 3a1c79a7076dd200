package com.zennenia.tc.glasspanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Transparent glass pane that sees the mouse events over a content pane and passes each one on to
 * the component below it, so the content keeps working. Subclasses override the listener methods
 * (calling super) to watch the events, e.g. for double or middle clicks.
 */
public class EvGlassPane extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {
    private final Container contentPane;
    /**
     * The component that got the last press. Drags and the release go to it even after the pointer
     * leaves it, and the release clears it again.
     */
    private Component pressedTarget;

    public EvGlassPane(Container contentPane) {
        this.contentPane = contentPane;
        setOpaque(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    /**
     * Sends the event to the deepest visible component of the content pane under the pointer.
     */
    protected void redispatch(MouseEvent event) {
        Point point = SwingUtilities.convertPoint(this, event.getPoint(), contentPane);
        int id = event.getID();
        boolean grabbed = pressedTarget != null
                && (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED);
        // Points left of or above the content pane are dropped unless a press is being followed,
        // so drags that leave the pane still reach the pressed component.
        if (!grabbed && (point.y < 0 || point.x < 0)) {
            return;
        }
        Component target = grabbed ? pressedTarget
                : SwingUtilities.getDeepestComponentAt(contentPane, point.x, point.y);
        // A press over no component stores null, so later drags are looked up under the pointer
        // again.
        if (id == MouseEvent.MOUSE_PRESSED) {
            pressedTarget = target;
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            pressedTarget = null;
        }
        if (target == null) {
            return;
        }
        Point targetPoint = SwingUtilities.convertPoint(contentPane, point, target);
        // The copy uses the target as its source and target-relative coordinates. Screen position,
        // modifiers and click count are kept, and wheel events are rebuilt as wheel events so
        // scroll panes still get their amounts.
        MouseEvent copy = event instanceof MouseWheelEvent wheel
                ? new MouseWheelEvent(target, wheel.getID(), wheel.getWhen(), wheel.getModifiersEx(),
                        targetPoint.x, targetPoint.y, wheel.getXOnScreen(), wheel.getYOnScreen(), wheel.getClickCount(),
                        wheel.isPopupTrigger(), wheel.getScrollType(), wheel.getScrollAmount(), wheel.getWheelRotation(),
                        wheel.getPreciseWheelRotation())
                : new MouseEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(),
                        targetPoint.x, targetPoint.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(),
                        event.isPopupTrigger(), event.getButton());
        target.dispatchEvent(copy);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        redispatch(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        redispatch(e);
    }
}
