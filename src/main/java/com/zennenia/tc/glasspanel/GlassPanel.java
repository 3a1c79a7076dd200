/*
 * Stacks a glass pane over a content pane with OverlayLayout, where index 0 paints on top. While
 * toSuper is false, components added to or removed from this panel go to the content pane instead.
 * The constructor and setGlassPane set toSuper for a moment so they can change the panel's own two
 * children.
 */
package com.zennenia.tc.glasspanel;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class GlassPanel extends JPanel {

	private JPanel contentPane;
	private JPanel glassPane;

	private OverlayLayout layout = new OverlayLayout(this);

	/**
	 * When true, addImpl and remove act on this panel's own children rather than on contentPane.
	 */
	private boolean toSuper;

	public GlassPanel() {
		super();
		super.setLayout(layout);

		glassPane = new JPanel();
		glassPane.setVisible(false);

		contentPane = new JPanel();

		toSuper = true;
		add(glassPane, 0);
		add(contentPane, 1);
		toSuper = false;
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		synchronized (this) {
			if (!toSuper) {
				contentPane.add(comp, constraints, index);
			} else {
				super.addImpl(comp, constraints, index);
			}
		}
	}

	@Override
	public void remove(Component comp) {
		synchronized (this) {
			if (!toSuper) {
				contentPane.remove(comp);
			} else {
				super.remove(comp);
			}
		}
	}

	/**
	 * The children overlap, so returning false makes Swing paint both layers correctly.
	 */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	@Override
	public void setLayout(LayoutManager manager) {
		synchronized (this) {
			// contentPane is still null while the JPanel constructor runs
			if (contentPane != null) {
				contentPane.setLayout(manager);
			}
		}
	}

	public void setGlassPane(JPanel glassPane) {
		synchronized (this) {
			toSuper = true;
			// toSuper is set, so this removes the old glass pane from this panel itself.
			remove(this.glassPane);
			if (glassPane != null) {
				this.glassPane = glassPane;
				this.glassPane.setVisible(true);
			} else{
				this.glassPane = new JPanel();
				this.glassPane.setVisible(false);
			}
			add(this.glassPane, 0);
			toSuper = false;
		}
	}

	public JPanel getContentPane() {
		return contentPane;
	}

	public JPanel getGlassPane() {
		return glassPane;
	}
}
