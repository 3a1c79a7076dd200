/*
 * Editable combo box that narrows its drop-down to items whose text contains the typed text,
 * ignoring case. The full list lives in model. Typing swaps a separate filtered model into the
 * Swing combo and opens the popup. Closing the popup restores the full model and reselects the
 * chosen item, or falls back to the last remembered index. The nested validator flags the combo
 * while the editor text differs from the selected item.
 */
package com.zennenia.tc.tools;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FilterableComboBox extends JComboBox {
    /**
     * bindTo registers only the key and popup listeners. focusGained and focusLost fire only if
     * the caller also adds it as a focus listener.
     */
    public static class FilterableComboBoxValidator implements PopupMenuListener, FocusListener, KeyListener {
        private FilterableComboBox targetCombo;

        private void updateTargetBorder() {
            // Sets the "JComponent.outline" client property to "error" while invalid and clears it
            // to null while valid.
            if (targetCombo != null)
                targetCombo.putClientProperty("JComponent.outline", validate() ? null : "error");
        }

        /**
         * Detaches from the previous combo first, so one validator serves one combo at a time.
         * Passing null just unbinds.
         */
        public void bindTo(FilterableComboBox targetCombo) {
            if (this.targetCombo != null) {
                this.targetCombo.getEditor().getEditorComponent().removeKeyListener(this);
                this.targetCombo.removePopupMenuListener(this);
            }
            this.targetCombo = targetCombo;
            if (this.targetCombo != null) {
                this.targetCombo.getEditor().getEditorComponent().addKeyListener(this);
                this.targetCombo.addPopupMenuListener(this);
                updateTargetBorder();
            }
        }

        /**
         * Valid only when bound, an item is selected, and the editor text exactly equals the
         * item's String.valueOf. Example: selected "Arial" with typed "arial" is invalid.
         */
        public boolean validate() {
            if (targetCombo != null) {
                FilterableComboBox combo = targetCombo;
                if (combo.getSelectedItem() == null)
                    return false;
                String selected = String.valueOf(combo.getSelectedItem());
                String editor = ((JTextField) combo.getEditor().getEditorComponent()).getText();
                return selected.equals(editor);
            }
            return false;
        }
//     popup listener impl
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            updateTargetBorder();
        }
        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {

        }
//      focus and key listener impl
        @Override
        public void focusGained(FocusEvent e) {
            updateTargetBorder();
        }

        @Override
        public void focusLost(FocusEvent e) {
            updateTargetBorder();
        }

        @Override
        public void keyTyped(KeyEvent e) {

        }

        @Override
        public void keyPressed(KeyEvent e) {

        }

        @Override
        public void keyReleased(KeyEvent e) {
            updateTargetBorder();
        }
    }

    /**
     * Full, unfiltered item list. The DefaultComboBoxModel setModel keeps it in step, while filter
     * bypasses it through super.setModel.
     */
    private DefaultComboBoxModel model;

    /**
     * Renderer that sets fixed insets for list items
     */
    public static class InListInsetsRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JComponent comp = (JComponent) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            // Override the right/left insets to match the regular state
            comp.setBorder(new EmptyBorder(1, 2, 1, 1));
            return comp;
        }
    }

    /**
     * Last editor text that was filtered on, so key events that leave the text unchanged skip
     * refiltering.
     */
    private String text = "";
    /**
     * Match count of the previous filter. A change hides the popup so it reopens sized to the new
     * list.
     */
    private int matchesCount = 0;
    private DefaultComboBoxModel filtered = new DefaultComboBoxModel<>();

    /**
     * Index of the last selection made through setSelectedItem or setSelectedIndex, used to
     * recover when the shown model has no selection.
     */
    private int lastSelectedItemIndex = 0;

    public FilterableComboBox() {
        this(new DefaultComboBoxModel());
    }

    public FilterableComboBox(Object[] items) {
        this(new DefaultComboBoxModel(items));
    }

    @SuppressWarnings("unchecked")
    public FilterableComboBox(Vector items) {
        this(new DefaultComboBoxModel(items));
    }

    /**
     * Overloads JComboBox.setModel rather than overriding it. A call with a plain ComboBoxModel
     * goes to the JComboBox version and leaves model unchanged.
     */
    public void setModel(DefaultComboBoxModel model) {
        this.model = model;
        super.setModel(model);
    }

    public FilterableComboBox(DefaultComboBoxModel aModel) {
        super();
        setEditable(true);
        setModel(aModel);
        setRenderer(new InListInsetsRenderer());

        this.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Read from the filtered view before the full model is swapped back in.
                // getItemAt(-1) yields null when nothing is selected.
                Object selectedObject = getItemAt(getSelectedIndex());
                setModel(model);
                if (selectedObject != null) {
                    setSelectedItem(selectedObject);
                } else {
                    setSelectedIndex(lastSelectedItemIndex);
                }
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Deferred so the editor text already includes the typed character. Enter is
                // ignored. After filtering, the editor is rewritten with the typed text because
                // the model swap can change what it shows.
                SwingUtilities.invokeLater(() -> {
                    char keyChar = e.getKeyChar();
                    JTextField tf = (JTextField) getEditor().getEditorComponent();
                    if (keyChar == KeyEvent.VK_ENTER) {

                    } else if (!text.equals(tf.getText())) {
                        text = tf.getText();
                        filter(text);
                        tf.setText(text);
                    }
                });
            }
        });
    }

    /**
     * Objects absent from the full model are ignored. The remembered index is the object's
     * position in the full model, even while the filtered view is shown.
     */
    public void setSelectedItem(Object anObject) {
        if (model.getIndexOf(anObject) == -1)
            return;
        super.setSelectedItem(anObject);
        this.lastSelectedItemIndex = model.getIndexOf(anObject);
    }

    @Override
    public void setSelectedIndex(int anIndex) {
        // Does nothing while the full list is empty.
        if (model.getSize() == 0) {
            return;
        }
        super.setSelectedIndex(anIndex);
        this.lastSelectedItemIndex = anIndex;
    }

    @Override
    public Object getSelectedItem() {
        // If the shown model has no selection, restores the full model and reselects the
        // remembered index. Example: remembered 3 with nothing selected in the filtered view
        // returns item 3 of the full list. Calling this getter can therefore swap models.
        Object result = getItemAt(getSelectedIndex());
        if (result == null && lastSelectedItemIndex >= 0) {
            if (model != null) {
                setModel(model);
                result = getItemAt(lastSelectedItemIndex);
                setSelectedItem(result);
            }
        }
        return (result != null) ? (result) : (getItemAt(-1));
    }

    @Override
    public void addItem(Object anObject) {
        // Adds to the full list only, not to the filtered view on screen.
        model.addElement(anObject);
    }

    /**
     * Example: items "Arial", "Serif", "Sans" with pattern "s" match "Serif" and "Sans". With zero
     * matches the current model stays in place and no popup is shown.
     */
    private void filter(String pattern) {
        filtered.removeAllElements();

        for (int i = 0; i < model.getSize(); i++) {
            String s = String.valueOf(model.getElementAt(i));
            if (s.toLowerCase().contains(pattern.toLowerCase())) {
                filtered.addElement(model.getElementAt(i));
            }
        }

        if (filtered.getSize() != matchesCount) {
            hidePopup();
        }

        matchesCount = filtered.getSize();

        if (matchesCount == 0) {
            return;
        }

        super.setModel(matchesCount > 0 ? filtered : new DefaultComboBoxModel<>());

        showPopup();
    }
}
