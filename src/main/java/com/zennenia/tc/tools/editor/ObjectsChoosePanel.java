package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * ComposedPanel for choosing from Collection<T> objects.
 * The list is obtained via allObjectsSupplier.
 * <p>
 * This implementation extends SwingPanelDataEditor.
 * That means the setData() and the getData() are accessible for setting the selection from the outside, and for getting the result
 */
public class ObjectsChoosePanel<T> extends SwingPanelDataEditor<Collection<T>> {
    private final JTextField textField;
    private final Supplier<Collection<T>> allObjectsSupplier;
    private Collection<T> newData;
    private Function<T,String> toStringFunction = Object::toString;
    private int maxTextLength = 300;

    private int minLimit = 0;

    /**
     * Instantiates a new ObjectsChoosePanel.
     *
     * @param allObjectsSupplier Supplier of all Objects
     */
    public ObjectsChoosePanel(Supplier<Collection<T>> allObjectsSupplier) {
        // A minLimit of 0 means an empty selection is accepted.
        this(allObjectsSupplier, 0);
    }

    /**
     * Instantiates a new ObjectsChoosePanel.
     *
     * @param allObjectsSupplier Supplier of all Objects
     * @param minLimit minimum selected Objects count
     */
    public ObjectsChoosePanel(Supplier<Collection<T>> allObjectsSupplier, int minLimit) {
        this.allObjectsSupplier = allObjectsSupplier;
        this.minLimit = minLimit;
        setLayout(new BorderLayout());

        textField = new JTextField();
        textField.setEditable(false);
        add(textField, BorderLayout.CENTER);

        JButton selectButton = new JButton(Common.getStr("Common.Select"));
        selectButton.addActionListener(e -> onSelect());
        add(selectButton, BorderLayout.EAST);
    }

    /**
     * Opens the choose gui, result will be set as current selection for the newData.
     * The dialog is reopened until at least minLimit objects are selected.
     */
    public void onSelect() {
        // The current newData is passed as the preselection, so reopening keeps the user's last
        // choices. The result is copied into an ArrayList so later edits never touch the set the
        // dialog returned.
        newData = new ArrayList<>(ObjectsChooser.execute(allObjectsSupplier.get(), newData));
        // A cancelled dialog returns the previous selection, so with minLimit above the current
        // count this loop keeps reopening until enough objects are checked; there is no way out
        // below minLimit.
        while (newData.size() < minLimit){
            Common.error(this,Common.getStr("Tools.ObjectsChooser.Error", minLimit));
            newData = new ArrayList<>(ObjectsChooser.execute(allObjectsSupplier.get(), newData));
        }
        updateText();
        notifyNotifierListeners();
    }

    /**
     * Updates the textfield
     */
    private void updateText(){
        // All objects counts as selected only by size, so the supplier is asked again here and any
        // change in its result since selection shifts the text.
        if (allObjectsSupplier.get().size() == newData.size()) {
            textField.setText(Common.getStr("MonitoringViewParamPanel.KeepAllTypes"));
        }
        else {
            textField.setText(Common.getStr("MonitoringViewParamPanel.KeepSomeTypes", newData.size(), allObjectsSupplier.get().size()));
        }
    }

    /**
     * Sets the current selection. This will be shown in the checkboxtree.
     * Will also be used setting the current selection/data for the ObjectsChoosePanel.
     * getData() will return this value, if the user didn't change the set via button.
     * @param data the current selection
     */
    @Override
    public void setDataImplementation(Collection<T> data) {
        // Both copies start equal; getData() returns newData, which only onSelect() replaces.
        this.data = new ArrayList<>(data);
        newData = new ArrayList<>(data);
        updateText();
    }

    /**
     * Will get the current selection, this can be different to the value set via {@link ObjectsChoosePanel#setDataImplementation(Collection)} if the user changed the set via the button gui.
     */
    @Override
    public Collection<T> getData() {
        return newData;
    }

}
