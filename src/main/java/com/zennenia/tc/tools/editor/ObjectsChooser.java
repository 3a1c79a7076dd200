package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for selecting from Objects organized in a tree, objects are a collection of "T",
 * which will be put into a "FilterableTreeModel", organized by the given map data.
 * After calling the static execute method,
 * and the execution actually finished (data is obtained via the static execute method!)
 * the resulting selection is accessible via the "getSelectedObjects" method
 */
public class ObjectsChooser extends TCDialog {

    public enum CloseAction{
        OK, CANCEL
    }

    protected CheckBoxTree checkBoxTree;
    private Set<Object> selectedObjects;
    private final JTextField filterField;
    @Getter
    private CloseAction closeAction = CloseAction.CANCEL;
    public ObjectsChooser(String title, Map<Object, Collection<Object>> data, Collection<Object> selection){
        this(null, title, data, selection, null);
    }

    public ObjectsChooser(Window ownerWindow, String title, Map<Object, Collection<Object>> data, Collection<Object> selection)
    {
        this(ownerWindow, title, data, selection, null);
    }


    public ObjectsChooser(Window ownerWindow, String title, Map<Object, Collection<Object>> data, Collection<Object> selection, String additionalInfo)
    {
        this(ownerWindow, title, data, selection, additionalInfo, true);
    }

    public ObjectsChooser(Window ownerWindow, String title, Map<Object, Collection<Object>> data, Collection<Object> selection, String additionalInfo, boolean isEditable)
    {
        // Without an owner the dialog is tied to the main window, which also drives the sizing and
        // centering below.
        super(ownerWindow == null ? MainWindow.get() : ownerWindow, title);

        // Copied so the caller's collection is never changed; cancelling leaves this copy as the
        // result.
        selectedObjects = new HashSet<>(selection);

        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();

        topPanel.setLayout(new MigLayout("fill, hidemode 2, insets 0, gapy 0", "[grow]", "[][]"));

        if(additionalInfo != null && !additionalInfo.isBlank()) {
            JPanel infoPanel = new JPanel(new MigLayout("fill, insets 0 11 0 11", "[30!][grow]", "[]"));

            JLabel infoIcon = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));
            infoPanel.add(infoIcon, "center");

            JTextArea infoTextArea = new JTextArea(additionalInfo);
            infoTextArea.setEditable(false);
            infoTextArea.setLineWrap(true);
            infoTextArea.setWrapStyleWord(true);
            infoTextArea.setBackground(infoPanel.getBackground());
            infoTextArea.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());

            infoPanel.add(infoTextArea, "growx");

            topPanel.add(infoPanel, "growx, wrap");
        }

        JPanel filterPanel = new JPanel(new MigLayout("fill", "[][grow]", "[]"));
        JLabel filterLabel = new JLabel(Common.getStr("Common.Filter"));
        filterField = new TextFieldWithContextMenu();
        // The tree is created later in this constructor; the listener only reads it once text is
        // typed, by which time it exists.
        filterField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> checkBoxTree.getModel().filter(filterField.getText())));

        filterPanel.add(filterLabel);
        filterPanel.add(filterField, "growx");

        topPanel.add(filterPanel, "growx, wrap");

        add(topPanel, BorderLayout.NORTH);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BorderLayout());

        checkBoxTree = new CheckBoxTree(data, isEditable);
        listPanel.add(checkBoxTree);

        // If all rows plus 30 pixels would be taller than the owner, the height is capped at the
        // owner's height; otherwise rows plus 90 is used, but at least 500. Example: 20 rows of 20
        // pixels give 490, raised to 500.
        if(checkBoxTree.getRowHeight() * checkBoxTree.getRowCount() + 30 > getOwner().getHeight()) {
            setMinimumSize(new Dimension(750, getOwner().getHeight()));
        } else {
            setMinimumSize(new Dimension(750, Math.max(checkBoxTree.getRowHeight() * checkBoxTree.getRowCount() + 90, 500)));
        }

        // Centers on the owner using the current size of the dialog.
        setLocation(
                getOwner().getX() + (getOwner().getWidth() - getWidth()) / 2,
                getOwner().getY() + (getOwner().getHeight() - getHeight()) / 2);

        setResizable(true);

        JScrollPane scrollPane = new JScrollPane(listPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayout(1, 2, 0, 0));
        JPanel rightButtonPanel = new JPanel();
        rightButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton(Common.getStr("CheckBoxTreeDialog.Ok"));
        okButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(okButton);
        okButton.addActionListener(event -> onOkClick());
        JButton cancelButton  = new JButton(Common.getStr("CheckBoxTreeDialog.Cancel"));
        cancelButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(cancelButton);
        cancelButton.addActionListener(event -> dispose());

        JPanel leftButtonPanel = new JPanel();
        leftButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton allButton = new JButton(Common.getStr("CheckBoxTreeDialog.All"));
        allButton.setPreferredSize(new Dimension(160, 30));
        leftButtonPanel.add(allButton);
        // Checking only the root object checks everything below it.
        allButton.addActionListener(event -> checkBoxTree.setCheckedObjects(Collections.singleton(checkBoxTree.getModel().getRoot().getUserObject()),false));
        JButton clearButton  = new JButton(Common.getStr("CheckBoxTreeDialog.Clear"));
        clearButton.setPreferredSize(new Dimension(160, 30));
        leftButtonPanel.add(clearButton);
        clearButton.addActionListener(event -> checkBoxTree.setCheckedObjects(Collections.emptyList(), false));

        bottomPanel.add(leftButtonPanel);
        bottomPanel.add(rightButtonPanel);
        add(bottomPanel, BorderLayout.SOUTH);

        // In read-only mode OK stays visible but disabled, so only Cancel closes the dialog and
        // the initial selection is returned.
        allButton.setVisible(isEditable);
        clearButton.setVisible(isEditable);
        okButton.setEnabled(isEditable);

        // Applied last so the tree already holds all data when the initial checks are set.
        checkBoxTree.setCheckedObjects(selectedObjects, true);
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param allObjects the given Collection of data objects, will be transformed to a Map with the default Root as single key and the given Set<T> as Values
     * @param selected the selected
     * @return A set with the chosen objects, the given selection if the dialog was cancelled
     */
    public static <T> Set<T> execute(Collection<T> allObjects, Collection<T> selected) {
        var objectsHashMap = new HashMap<Object, Collection<Object>>();
        // All objects hang under the default root as one flat level.
        objectsHashMap.put(FilterableTreeModel.defaultRoot, new ArrayList<>(allObjects));

        //Cast is needed. The compiler cant figure out the generic at this point
        return execute(Common.getStr("Common.Select"), objectsHashMap, (Collection<Object>) selected);
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param <T> the type parameter
     * @param title the title
     * @param data the data
     * @param selection the selection
     * @return A set with the chosen objects, the given selection if the dialog was cancelled
     */
    public static <T> Set<T> execute(String title, Map<Object, Collection<Object>> data, Collection<Object> selection) {
        ObjectsChooser instance = new ObjectsChooser(title, data, selection);
        // The dialog is modal here, so this returns only after it closes and selectedObjects holds
        // the final result.
        instance.setVisible(true);

        //Cast is needed. The compiler cant figure out the generic at this point
        return (Set<T>) instance.selectedObjects;
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param <T>        the type parameter
     * @param title      the title
     * @param data       the data
     * @param selection  the selection
     * @param isEditable true if the data should be editable
     * @return A set with the chosen objects, the given selection if the dialog was cancelled
     */
    public static <T> Set<T> execute(String title, Map<Object, Collection<Object>> data, Collection<Object> selection, boolean isEditable) {
        ObjectsChooser instance = new ObjectsChooser(null, title, data, selection, null, isEditable);
        instance.setVisible(true);

        //Cast is needed. The compiler cant figure out the generic at this point
        return (Set<T>) instance.selectedObjects;
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window at the centre of the given owner window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param ownerWindow the owner
     * @param allObjects the given Collection of data objects, will be transformed to a Map with the default Root as single key and the given Set<T> as Values
     * @param selected the selected
     * @return A set with the chosen objects, the given selection if the dialog was cancelled
     */
    public static <T> Set<T> execute(Window ownerWindow, Collection<T> allObjects, Collection<T> selected) {
        var objectsHashMap = new HashMap<Object, Collection<Object>>();
        objectsHashMap.put(FilterableTreeModel.defaultRoot, new ArrayList<>(allObjects));

        //Cast is needed. The compiler cant figure out the generic at this point
        return execute(ownerWindow, Common.getStr("Common.Select"), objectsHashMap, (Collection<Object>) selected);
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window at the centre of the given owner window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param ownerWindow the owner
     * @param title the title
     * @param data the data, gets transformed to a JTree
     * @param selection the selection
     * @return A set with the chosen objects, the given selection if the dialog was cancelled
     */
    public static <T> Set<T> execute(Window ownerWindow, String title, Map<Object, Collection<Object>> data, Collection<Object> selection) {
        ObjectsChooser instance = new ObjectsChooser(ownerWindow, title, data, selection);
        instance.setVisible(true);

        //Cast is needed. The compiler cant figure out the generic at this point
        return (Set<T>) instance.selectedObjects;
    }

    /**
     * Executes the dialog.
     * Opens the Dialog Window.
     * After the Dialog closes, the selected objects will be returned.
     *
     * @param title The Title.
     * @param data The data, gets transformed to a JTree.
     * @param selection The selection.
     * @param additionalInfo Text that gets displayed additionally.
     * @return A set with the chosen objects, the given selection if the dialog was cancelled.
     */
    public static <T> Set<T> execute(String title, Map<Object, Collection<Object>> data, Collection<Object> selection, String additionalInfo) {
        // Blank info text falls back to the variant without an info panel.
        if(additionalInfo == null || additionalInfo.isBlank()) return execute(title, data, selection);

        ObjectsChooser instance = new ObjectsChooser(null, title, data, selection, additionalInfo);
        instance.setVisible(true);

        //Cast is needed. The compiler cant figure out the generic at this point
        return (Set<T>) instance.selectedObjects;
    }

    /**
     * Gets selected objects.
     *
     * @return the selected objects, the initial selection if a cancel option was selected
     */
    public <T> Set<T> getSelectedObjects() {
        //Cast is needed. The compiler cant figure out the generic at this point
        return (Set<T>) selectedObjects;
    }

    /**
     * If the ok button was clicked.
     * Sets the selectedObjects with the checked objects of the checkboxtree
     */
    protected void onOkClick() {
        // Only OK replaces the initial selection; Cancel and closing the window keep it.
        selectedObjects = checkBoxTree.getCheckedObjects();
        closeAction = CloseAction.OK;
        dispose();
    }
}
