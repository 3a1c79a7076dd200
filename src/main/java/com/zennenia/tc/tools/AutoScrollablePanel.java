package com.zennenia.tc.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Panel for a scroll pane: it takes the width of the viewport (so only vertical scrolling
 * happens), fills the viewport height when its content is shorter, and scrolls a component into
 * view when that component gets the keyboard focus (e.g. when tabbing through the fields).
 */
public class AutoScrollablePanel extends JPanel implements Scrollable {
    private static final int UNIT_INCREMENT = 16;

    /**
     * Reacts only to components inside this panel. Their bounds are converted from the parent's
     * coordinates into this panel's, because scrollRectToVisible expects this panel's coordinates.
     */
    private final PropertyChangeListener focusListener = event -> {
        if (event.getNewValue() instanceof JComponent component && SwingUtilities.isDescendingFrom(component, this)) {
            Rectangle bounds = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), this);
            scrollRectToVisible(bounds);
        }
    };

    public AutoScrollablePanel() {
        super();
    }

    public AutoScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The focus manager is global. The listener is registered only while the panel is
        // displayable, so it does not outlive the panel.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusListener);
    }

    @Override
    public void removeNotify() {
        // Mirrors addNotify. Without this, the global focus manager would keep a reference to the
        // panel after removal.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusListener);
        super.removeNotify();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return UNIT_INCREMENT;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves one visible page, e.g. a 300 px high view scrolls 300. It never
        // moves less than UNIT_INCREMENT.
        return Math.max(UNIT_INCREMENT, orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        Component parent = getParent();
        // Stretches to the viewport height only when the viewport is taller than the content.
        // Otherwise it keeps its preferred height and scrolls vertically.
        return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
    }
}
