/*
 * A read-only text field with a Select button for picking one object. Clicking the button opens
 * ObjectChooser over the map returned by the supplier; a non-null choice is stored, shown through
 * toString and announced to notifier listeners, while a cancelled choice leaves everything
 * unchanged.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JTextField;

public class ObjectChoosePanel<T> extends SwingPanelDataEditor<T> {
    private final JTextField textField;
    private final JButton selectButton;

    /**
     * Supplies the object map that ObjectChooser shows; it is called again on each click, so each
     * dialog gets the map as it is at that moment.
     */
    public interface MapSupplier extends Supplier<Map<Object, Collection<Object>>>{
        @Override
        Map<Object, Collection<Object>> get();
    }

    private final MapSupplier mapSupplier;

    private T newData;

    public ObjectChoosePanel(Supplier<Collection<Object>> allObjectsSupplier){
        // Places the flat collection under FilterableTreeModel.defaultRoot, the same shape
        // ObjectChooser builds for plain collections; the cast selects the MapSupplier
        // constructor.
        this((MapSupplier) () -> {
            HashMap<Object, Collection<Object>> result = new HashMap<>();
            result.put(FilterableTreeModel.defaultRoot, allObjectsSupplier.get());
            return result;
        });
    }

    public ObjectChoosePanel(MapSupplier allObjectsSupplier){
        mapSupplier = allObjectsSupplier;
        setLayout(new BorderLayout());

        textField = new JTextField();
        textField.setEditable(false);
        textField.setPreferredSize(new Dimension(375, 20));

        add(textField, BorderLayout.CENTER);

        selectButton = new JButton(Common.getStr("Common.Select"));
        selectButton.setPreferredSize(new Dimension(55, 20));
        selectButton.addActionListener((e) -> onSelect());
        add(selectButton, BorderLayout.EAST);
    }

    public void onSelect(){
        T selected = ObjectChooser.choose(mapSupplier.get());
        // A null result keeps the current data and text and fires no listener.
        if(selected == null){
            return;
        }
        newData = selected;

        updateText();

        notifyNotifierListeners();
    }

    private void updateText(){
        textField.setText(newData != null ? newData.toString() : "");
    }

    @Override
    public void setDataImplementation(T data) {
        // Setting data from code does not notify listeners; only a choice made through onSelect
        // does.
        newData = data;
        updateText();
    }

    @Override
    public T getData() {
        return newData;
    }

    @Override
    public void setEditable(boolean editable) {
        selectButton.setEnabled(editable);
        super.setEditable(editable);
    }

    /**
     * Only the button carries the enabled state, and isEnabled reports the button's state, since
     * the text field is never editable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        selectButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return selectButton.isEnabled();
    }

}
