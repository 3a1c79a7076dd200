package com.zennenia.tc.tools.validation;

import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for text validation of components. Implement the
 * {@link AbstractTextFieldValidator#validate(String)} to add own checking.
 */
public abstract class AbstractTextFieldValidator implements DocumentListener, KeyListener {

	/**
	 * At most one of these three targets is non-null at any time, because each bindTo clears the
	 * other two.
	 */
	protected JTextField targetField = null;
	protected FilterableComboBox targetCombo = null;
	protected JTextArea targetArea = null;

	/**
	 * Start validation on given component and mark its outline.
	 *
	 * @param targetField component for validation
	 */
	public void bindTo(JTextField targetField) {
		// Rebinding the same component is a no-op, which avoids registering the listener twice.
		if (this.targetField == targetField) return;
		// stop listen
		if (this.targetField != null) this.targetField.getDocument().removeDocumentListener(this);
		// Combo boxes are watched through key events on the editor component, not through a
		// document listener.
		if (targetCombo != null) targetCombo.getEditor().getEditorComponent().removeKeyListener(this);
		if (targetArea != null) targetArea.getDocument().removeDocumentListener(this);
		// new target
		this.targetField = targetField;
		targetCombo = null;
		targetArea = null;
		// start listen
		if (this.targetField != null) {
			this.targetField.getDocument().addDocumentListener(this);
			// Marks the new target at once, so an invalid initial value shows before any edit.
			updateTargetBorder();
		}
	}

	/**
	 * Start validation on given component and mark its outline.
	 *
	 * @param targetCombo component for validation
	 */
	public void bindTo(FilterableComboBox targetCombo) {
		// Rebinding the same component is a no-op, which avoids registering the listener twice.
		if (this.targetCombo == targetCombo) return;
		// stop listen
		if (targetField != null) targetField.getDocument().removeDocumentListener(this);
		if (this.targetCombo != null) this.targetCombo.getEditor().getEditorComponent().removeKeyListener(this);
		if (targetArea != null) targetArea.getDocument().removeDocumentListener(this);
		// new target
		this.targetCombo = targetCombo;
		targetField = null;
		targetArea = null;
		// start listen
		if (this.targetCombo != null) {
			// Only typed keys trigger validation here. A selection made with the mouse does not
			// update the outline until the next key event.
			this.targetCombo.getEditor().getEditorComponent().addKeyListener(this);
			updateTargetBorder();
		}
	}

	/**
	 * Start validation on given component and mark its outline.
	 *
	 * @param targetArea component for validation
	 */
	@Deprecated
	public void bindTo(JTextArea targetArea) {
		// Rebinding the same component is a no-op, which avoids registering the listener twice.
		if (this.targetArea == targetArea) return;
		// stop listen
		if (targetField != null) targetField.getDocument().removeDocumentListener(this);
		if (targetCombo != null) targetCombo.getEditor().getEditorComponent().removeKeyListener(this);
		if (this.targetArea != null) this.targetArea.getDocument().removeDocumentListener(this);
		// new target
		this.targetArea = targetArea;
		targetCombo = null;
		targetField = null;
		// start listen
		if (this.targetArea != null) {
			this.targetArea.getDocument().addDocumentListener(this);
			updateTargetBorder();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateTargetBorder();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		updateTargetBorder();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateTargetBorder();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		updateTargetBorder();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		updateTargetBorder();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		updateTargetBorder();
	}

	/**
	 * Update border according to {@link AbstractTextFieldValidator#validate(String)} result.
	 */
	protected void updateTargetBorder() {

		// A null value clears the "JComponent.outline" client property, and "error" sets it to the
		// error outline.
		Object validationProperty = (validate() ? null: "error");
		
		if (targetField != null) {
			targetField.putClientProperty("JComponent.outline", validationProperty);
			return;
		}
		
		if (targetCombo != null) {
			targetCombo.putClientProperty("JComponent.outline", validationProperty);
			return;
		}
		
		if (targetArea != null) {
			targetArea.putClientProperty("JComponent.outline", validationProperty);
		}
	}

	/**
	 * Just check the bound component for correctness.
	 *
	 * @return true when valid
	 */
	public boolean validate() {
		if (targetField != null) return validate(targetField.getText());
		if (targetArea != null) return validate(targetArea.getText());
		if (targetCombo != null) {
			// typed text
			if (!targetCombo.getEditor().getItem().toString().equals("")) {
				return validate(targetCombo.getEditor().getItem().toString());
			}
			// selected item
			if (targetCombo.getSelectedItem() != null) {
				return validate(targetCombo.getSelectedItem().toString());
			}
		}
		// With no bound component, or a combo box with no text and no selection, the input counts
		// as invalid.
		return false;
	}

	/**
	 * Check the string for correctness.
	 *
	 * @param value to check
	 * @return true when valid
	 */
	public abstract boolean validate(String value);

	/**
	 * Should be called only when you don't want to use this validator.
	 */
	public void unbind() {
		if (targetField != null) targetField.getDocument().removeDocumentListener(this);
		if (targetCombo != null) targetCombo.getEditor().getEditorComponent().removeKeyListener(this);
		if (targetArea != null) targetArea.getDocument().removeDocumentListener(this);
		if (targetField != null) {
			targetField.putClientProperty("JComponent.outline", null);
		} else if (targetCombo != null) {
			targetCombo.putClientProperty("JComponent.outline", null);
		} else if (targetArea != null) {
			targetArea.putClientProperty("JComponent.outline", null);
		}
		targetField = null;
		targetCombo = null;
		targetArea = null;
	}

}
