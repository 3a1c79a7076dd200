/*
 * A dialog that lets the user pick one object from a SelectSingleElementTree built from a map of
 * objects. OK stores the tree's current selection, Cancel stores null, and each then disposes the
 * dialog. execute reads the stored result right after setVisible(true), so it returns the choice
 * only if that call blocks until the dialog closes. The static choose helpers build a new dialog
 * each time and wrap plain collections into a map under the default root.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;

public class ObjectChooser<T> extends TCDialog {
    
    private final SelectSingleElementTree<T> objectTree;
    
    private T selectedObject = null;
    
    public ObjectChooser(Map<Object, Collection<Object>> allObjects) {
        super(Common.getStr("Common.Select"));
        setSize(520, 405);
        center();
        
        // With a null layout, each child is placed by its setBounds call within the 520 by 405
        // dialog.
        setLayout(null);
        
        objectTree = new SelectSingleElementTree<>(allObjects);
        JScrollPane scroll = new JScrollPane(objectTree);
        scroll.setBounds(8, 15, 495, 300);
        add(scroll);
        
        JButton okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setBounds(290, 330, 100, 30);
        add(okButton);
        okButton.addActionListener(e -> onOkClick());
        // OK is enabled only while the tree has a selected object, checked again each time the
        // tree notifies.
        objectTree.addNotifierListener(() -> okButton.setEnabled(objectTree.getSelectedObject() != null));
        
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setBounds(400, 330, 100, 30);
        add(cancelButton);
        cancelButton.addActionListener(e -> onCancelClick());
        
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
    }
    
    /**
     * A null object leaves the dialog open; otherwise that object becomes the result and the
     * dialog closes.
     */
    private void onDoubleClickOnListItem(T object) {
        if (object == null) {
            return;
        }
        selectedObject = object;
        
        dispose();
    }
    
    private void onOkClick() {
        selectedObject = objectTree.getSelectedObject();
        
        dispose();
    }
    
    private void onCancelClick() {
        selectedObject = null;
        dispose();
    }
    
    
    public static <T> T choose(Map<Object, Collection<Object>> allObjects) {
        return new ObjectChooser<T>(allObjects).execute();
    }

    public static <T> T choose(Collection<T> allObjects) {
        return choose(collectionToMapDefault(allObjects));
    }
    
    public T execute() {
        // Cleared first so a reused dialog never returns a previous choice.
        selectedObject = null;
        setVisible(true);
        return selectedObject;
    }

    
    public static <T> T chooseWithDefaultChoice(Map<Object, Collection<Object>> allObjects, T defaultChoice) {
        return new ObjectChooser<T>(allObjects).executeWithDefaultChoice(defaultChoice);
    }

    public static <T> T chooseWithDefaultChoice(Collection<T> allObjects, T defaultChoice) {
        return chooseWithDefaultChoice(collectionToMapDefault(allObjects), defaultChoice);
    }
    
    /**
     * Preselects the default in the tree before showing it; Cancel still yields null, not the
     * default.
     */
    public T executeWithDefaultChoice(T defaultChoice) {
        objectTree.setSelectedObject(defaultChoice);
        return execute();
    }

    /**
     * Copies the collection into a new list stored under FilterableTreeModel.defaultRoot, the
     * map's only key.
     */
    private static <T> Map<Object, Collection<Object>> collectionToMapDefault(Collection<T> allObjects){
        Map<Object, Collection<Object>> objectMap = new HashMap<>();
        objectMap.put(FilterableTreeModel.defaultRoot, new ArrayList<>(allObjects));
        return objectMap;
    }
}
