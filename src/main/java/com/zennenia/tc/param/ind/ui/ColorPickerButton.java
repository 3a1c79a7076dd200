/*
 * A button that paints its current color as its background, opens a color chooser on click and
 * reports each real color change to its entity listeners. The constructor and the dialog both set
 * the color through setColor, which does the repaint and the notification.
 */
package com.zennenia.tc.param.ind.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JColorChooser;

public class ColorPickerButton extends JButton
		implements EntityNotifier<Color> {

	private Color mColor;

	/**
	 * Listener of the older panels; it is registered as an entity listener.
	 */
	public interface ColorChangeListener {
		void onColorChanged(Color color);
	}

	/**
	 * A button whose chooser has no owner window.
	 */
	public ColorPickerButton(Color color) {
		this(null, color);
	}

	public void addColorChangeListener(ColorChangeListener listener) {
		addEntityListener(listener::onColorChanged);
	}

	public ColorPickerButton(final Component owner, Color color) {
		super();
		setColor(color);

		addActionListener(e -> {
			Color color1 = JColorChooser.showDialog(owner,
					Common.getStr("IndEditTab.ActionsTab.Led.ColorChooserTitle"), mColor);
			if (color1 != null) {
				setColor(color1);
			}
		});

		setMinimumSize(new Dimension(16, 16));
	}

	public Color getColor() {
		return mColor;
	}

	/**
	 * Null is rejected, and a color equal to the current one returns early, so listeners are told
	 * nothing when the same color is chosen again.
	 */
	public void setColor(Color newColor) {
		Objects.requireNonNull(newColor);
		if (newColor.equals(mColor)) {
			return;
		}
		mColor = newColor;
		setBackground(mColor);
		repaint();
		notifyEntityListeners(mColor);
	}
}
