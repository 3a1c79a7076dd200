/*
 * Lets the user build a set of personal-data item ids by moving items between two trees: the left
 * tree draws on holder1, filtered by Filter1, and the right tree shows only the left tree's items
 * whose id is in the working set. The select and deselect buttons, double-clicks on employee nodes
 * and card-reader keys all change that set, after which holder2 is refiltered and tree2 refreshed.
 * Callers seed the set with setSet, then call execute, which shows the dialog and returns whether
 * OK was pressed. Cancel puts back the set given to setSet. The reader subscriber is registered in
 * initComponents and removed once the window is closed.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reports.nu.PersonalReporter;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class PersonalChooserFrame2 extends TCDialog {

    /**
     * holder1 backs the left tree and holder2 the right; holder2's filter is tied to holder1 in
     * initComponents, so the right tree can only show items the left one accepts.
     */
    private PersonalDataFiltered holder1 = new PersonalDataFiltered();
    private PersonalDataFiltered holder2 = new PersonalDataFiltered();
    private final PersonalDataFilter filter1;

    private boolean removeRemoteObjects = true;

    private PersonalTree tree1;
    private PersonalTree tree2;
    private TreeCellRenderer treeOriginalRenderer1, treeOriginalRenderer2;

    protected ToolButton selectButton;
    protected ToolButton deselectButton;

    /**
     * set is the working selection that the dialog edits and getSet returns; set0 keeps the
     * collection passed to setSet so Cancel can restore it.
     */
    private Set<Integer> set = new HashSet<>();
    private Set<Integer> set0 = new HashSet<>();
    private boolean enableUserDepFilter = true;

    private PersonalDataFilter userPrefilter = null;

    public void setRemoveRemoteObjects(boolean removeRemoteObjects) {
        this.removeRemoteObjects = removeRemoteObjects;
        holder1.filterItems();
        holder2.filterItems();
    }

    /**
     * Keys are dropped while isCodekeyFromReaderProcessing is true, which onCardReadImpl sets for
     * the length of its work; errors are shown on the Swing event thread, and only while the
     * dialog is showing.
     */
    private final ReaderSubscriber readerSubscriber = new ReaderSubscriber() {
        @Override
        public void desktopReaderProcessKey(String sKey, String sUid) {
            if (!isCodekeyFromReaderProcessing) {
                onCardReaded(sKey, sUid);
            }
        }

        @Override
        public void desktopReaderProcessError(ReaderError error) {
            SwingUtilities.invokeLater(() -> {
                if (isShowing()) {
                    Common.error(PersonalChooserFrame2.this, error.toString());
                }
            });
        }
    };
    private boolean isCodekeyFromReaderProcessing = false;

    private boolean okResult = false;

    private Runnable personalExportCallback = null;

    /**
     * When false, selecting and removing follow the user's department rights and the gray renderer
     * may be installed; the default true lets every node be moved.
     */
    private boolean isReadOnlyTreeNodesEditable = true;

    /**
     * Left-tree filter: QR-code items and the item whose id equals the QR_CODE_PERSONAL_ID global
     * are always rejected; otherwise a user prefilter, if set, decides alone, and without one
     * global items are rejected and all others pass.
     */
    private class Filter1 implements PersonalDataFilter {

        @Override
        public boolean isFiltered(PersonalDataItem xItem) {
            if (xItem.isQrCode() || xItem.id == Globals.get().getInt("QR_CODE_PERSONAL_ID")) {
                return false;
            }
            if (userPrefilter != null) {
                return userPrefilter.isFiltered(xItem);
            }
            if (xItem.isGlobal) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds a null-layout dialog with absolute bounds: in the 770 by 625 window the left panel
     * spans x 10 to 345, the arrow buttons 355 to 405, and the right panel starts at 415.
     */
    private void initComponents() {

        setSize(770, 625);
        center();
        setLayout(null);

        holder1.setFilter(filter1);
        // The lambda reads the holder1 field on each call and keeps only ids in set, so any change
        // to set needs holder2.filterItems before it shows.
        holder2.setFilter((e) -> holder1.isFiltered(e) && set.contains(e.id));
        JPanel xPanel1 = new JPanel();

        xPanel1.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("PersonalChooserFrame2.LeftTreeTitle")));
        xPanel1.setBounds(10, 10, 335, 530);
        xPanel1.setLayout(null);
        add(xPanel1);

        tree1 = new PersonalTree(holder1, true, false);
        tree1.setBounds(10, 20, 315, 500);
        tree1.setMultiplySelectionAllowed(true);
        xPanel1.add(tree1);
        tree1.addActionListener(this::onTree1ItemDoubleClick);

        // Button enabling follows the selection only when read-only nodes are not editable;
        // otherwise the buttons stay as created.
        tree1.getTree().getSelectionModel()
                .addTreeSelectionListener(e -> {
                    if (!isReadOnlyTreeNodesEditable) {
                        updateButtonState(tree1, selectButton);
                    }
                });
        // The original renderers are captured once, so setReadOnlyTreeNodesEditable can swap the
        // decorator in and out without wrapping a decorator again.
        treeOriginalRenderer1 = tree1.getTree().getCellRenderer();

        JPanel xPanel2 = new JPanel();
        xPanel2.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("PersonalChooserFrame2.RightTreeTitle")));
        xPanel2.setBounds(415, 10, 335, 530);
        xPanel2.setLayout(null);
        add(xPanel2);

        tree2 = new PersonalTree(holder2, true, false);
        tree2.setBounds(10, 20, 315, 500);
        tree2.setMultiplySelectionAllowed(true);
        xPanel2.add(tree2);
        tree2.addActionListener(this::onTree2ItemDoubleClick);

        tree2.getTree().getSelectionModel()
                .addTreeSelectionListener(e -> {
                    if (!isReadOnlyTreeNodesEditable) {
                        updateButtonState(tree2, deselectButton);
                    }
                });
        treeOriginalRenderer2 = tree2.getTree().getCellRenderer();

        selectButton = new ToolButton("move-right-double");
        selectButton.setBounds(355, 200, 50, 30);
        add(selectButton);
        selectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onSelectClick();
            }
        });

        deselectButton = new ToolButton("move-left-double");
        deselectButton.setBounds(355, 240, 50, 30);
        add(deselectButton);
        deselectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDeselectClick();
            }
        });

        JButton xToXlsButton = new JButton(Common.getStr("PersonalChooserFrame2.ToXls.Text"),
                Common.createFlatSVGIcon("toolicon-xls.svg", Common.IconType.NORMAL));
        xToXlsButton.setBounds(360, 550, 120, 30);
        xToXlsButton.setToolTipText(Common.getStr("PersonalChooserFrame2.ToXls.Hint"));
        add(xToXlsButton);
        xToXlsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onToXlsClick();
            }
        });

        JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        xOkButton.setBounds(490, 550, 120, 30);
        add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });

        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        xCancelButton.setBounds(620, 550, 120, 30);
        add(xCancelButton);

        xCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });

        // Paired with removeSubscriber in closeImpl, which runs from windowClosed after dispose.
        DesktopReadersManager.get().addSubscriber(readerSubscriber);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                closeImpl();
            }
        });
    }

    /**
     * The callback runs after each export started by the XLS button.
     */
    public PersonalChooserFrame2(JFrame xOwner, Runnable personalExportCallback) {
        this(xOwner);
        this.personalExportCallback = personalExportCallback;

    }

    public PersonalChooserFrame2(JFrame xOwner) {
        super(xOwner, Common.getStr("PersonalChooserFrame2.DefaultTitle"));
        filter1 = new Filter1();
        initComponents();
    }

    public PersonalChooserFrame2(JDialog xOwner) {
        super(xOwner, Common.getStr("PersonalChooserFrame2.DefaultTitle"));
        filter1 = new Filter1();
        initComponents();
    }

    /**
     * Replaces the left-side holder and gives it Filter1; holder2's filter lambda reads this
     * field, so it uses the new holder too.
     */
    public void setHolder(PersonalDataFiltered holder) {
        this.holder1 = holder;
        holder1.setFilter(filter1);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Keeps the caller's set in set0 and edits a copy, so the caller's collection is never
     * changed; e.g. after passing {3, 7} and cancelling, getSet returns that same {3, 7} object.
     */
    public void setSet(Set<Integer> set) {
        set0 = set;
        this.set = new HashSet<>(set);
        holder2.filterItems();
        tree2.fireGlobalUpdate();
    }

    public Set<Integer> getSet() {
        return set;
    }

    public void setEnableUserDepFilter(boolean enableUserDepFilter) {
        this.enableUserDepFilter = enableUserDepFilter;
    }

    /**
     * Filter that applied to tree1 AND is ANDed with tree2 filter
     */
    public void setPrefilter(PersonalDataFilter filter) {
        this.userPrefilter = filter;
        holder1.filterItems();
        holder2.filterItems();
    }

    /**
     * Adds the ids of the item's targets from holder1, then the ids of its ancestors so the right
     * tree can show the path, then refreshes tree2 and selects and reveals the item there.
     */
    private void selectItem(PersonalDataItem xItem) { // Selected on tree1

        holder1.doActionForItem(xItem, xTarget -> {
            if (!isReadOnlyTreeNodesEditable && ActiveUser.getUser().isDepRestriction()) {
                // Employees are checked by their parentId, other nodes by their own id; ids the
                // user cannot edit are skipped.
                if (ActiveUser.getUser().canEditPersonalDataItem(xTarget.isEmp() ? xTarget.parentId : xTarget.id)) {
                    set.add(xTarget.id);
                }
            } else {
                set.add(xTarget.id);
            }
        });

        // Every element of the path but the last is added; e.g. a path of three items adds the ids
        // of the first two.
        PersonalDataItem[] xPath0 = holder1.getTreePath(xItem);

        for (int i = 0; i < xPath0.length - 1; i++) {
            set.add(xPath0[i].id);
        }

        // Refiltering comes before the selection step, so the path is in tree2's model when
        // getRowForPath looks it up.
        holder2.filterItems();
        tree2.fireGlobalUpdate();

        PersonalDataItem[] xPath = holder1.getTreePath(xItem);
        // An empty path gives no location in tree2, so selecting and scrolling are skipped.
        if (xPath.length == 0) {
            return;
        }
        TreePath xTreePath = new TreePath(xPath);
        tree2.getTree().setSelectionPath(xTreePath);

        int iRow = tree2.getTree().getRowForPath(xTreePath);
        tree2.getTree().scrollRowToVisible(iRow);
        tree2.getTree().expandRow(iRow);
    }

    /**
     * A null selection means nothing to move; each selected item is moved in turn, and tree2 is
     * refreshed after each one.
     */
    private void onSelectClick() { // Selected on tree1
        PersonalDataItem[] items = tree1.getSelectionMultiply();
        if (items == null) {
            return;
        }

        for (PersonalDataItem item : items) {
            selectItem(item);
        }
    }

    /**
     * Removes the ids of the targets under the same rights check as selectItem; ancestor ids that
     * selectItem added stay in set.
     */
    private void deselectItem(PersonalDataItem xItem) { // Deselected on tree2
        holder2.doActionForItem(xItem, xTarget -> {
            if (!isReadOnlyTreeNodesEditable && ActiveUser.getUser().isDepRestriction()) {
                if (ActiveUser.getUser().canEditPersonalDataItem(xTarget.isEmp() ? xTarget.parentId : xTarget.id)) {
                    set.remove(xTarget.id);
                }
            } else{
                set.remove(xTarget.id);
            }
        });
        holder2.filterItems();
        tree2.fireGlobalUpdate();
    }

    private void onDeselectClick() { // Deselected on tree2
        PersonalDataItem[] items = tree2.getSelectionMultiply();
        if (items == null) {
            return;
        }

        for (PersonalDataItem item : items) {
            deselectItem(item);
        }
    }

    private void onOkClick() {
        // okResult is the only thing that tells execute's caller that OK was pressed.
        okResult = true;
        dispose();
    }

    private void onCancelClick() {
        // Restores the collection given to setSet, or the initial empty set if setSet was never
        // called.
        set = set0;
        dispose();
    }

    private void closeImpl() {
        DesktopReadersManager.get().removeSubscriber(readerSubscriber);
    }

    /**
     * Refreshes both trees' UI before showing, then returns okResult once setVisible returns.
     */
    public boolean execute() {
        tree1.getTree().updateUI();
        tree2.getTree().updateUI();

        setVisible(true);

        return isOkResult();
    }

    public boolean isOkResult() {
        return okResult;
    }

    private void onToXlsClick() {
        PersonalReporter xReporter = new PersonalReporter();
        // The reporter gets a copy, so later edits to set do not reach it.
        xReporter.setPersonalSelection(new HashSet<>(set));
        xReporter.setShortFIO(false);
        xReporter.start();

        if (personalExportCallback != null) {
            personalExportCallback.run();
        }
    }

    /**
     * Double-click moves only employee nodes; null and other nodes are ignored.
     */
    private void onTree1ItemDoubleClick(PersonalDataItem xItem) {
        if (xItem == null) {
            return;
        }

        if (xItem.isEmp()) {
            selectItem(xItem);
        }
    }

    private void onTree2ItemDoubleClick(PersonalDataItem xItem) {
        if (xItem == null) {
            return;
        }

        if (xItem.isEmp()) {
            deselectItem(xItem);
        }
    }

    /**
     * The work is posted to the Swing event thread through invokeLater, carrying key and uid in a
     * small Runnable.
     */
    private void onCardReaded(String key, String uid) {
        class CardReadHandler implements Runnable {

            private final String key;
            private final String uid;

            private CardReadHandler(String key, String uid) {
                this.key = key;
                this.uid = uid;
            }

            @Override
            public void run() {
                onCardReadImpl(key, uid);
            }
        }

        SwingUtilities.invokeLater(new CardReadHandler(key, uid));
    }

    /**
     * If the left tree finds the key and has a selection, that item is moved exactly as a manual
     * select would move it.
     */
    private void onCardReadImpl(String key, String uid) {
        isCodekeyFromReaderProcessing = true;
        if (tree1.searchForKey(key)) {
            PersonalDataItem xPDI = tree1.getSelection();
            if (xPDI != null) {
                selectItem(xPDI);
            }
        }
        isCodekeyFromReaderProcessing = false;
    }

    /**
     * The trees' listeners and search panels are removed before the window is disposed; closing
     * then fires windowClosed and closeImpl.
     */
    @Override
    public void dispose() {
        tree1.deleteListenersAndSearchPanel();
        tree2.deleteListenersAndSearchPanel();
        super.dispose();
    }

    /**
     * Disables the button when nothing is selected, or, for a restricted user, when any selected
     * item is view-only (employees judged by parentId).
     */
    private void updateButtonState(PersonalTree tree, JButton button) {
        final PersonalDataItem[] selectedItems = tree.getSelectionMultiply();
        if (selectedItems == null || selectedItems.length == 0) {
            button.setEnabled(false);
            return;
        }

        if (ActiveUser.getUser().isDepRestriction()) {
            boolean hasReadOnlySelected = false;
            for (PersonalDataItem item : selectedItems) {
                if (ActiveUser.getUser().canOnlySeePersonalDataItem(item.isEmp() ? item.parentId : item.id)) {
                    hasReadOnlySelected = true;
                    break;
                }
            }
            button.setEnabled(!hasReadOnlySelected);
        } else {
            button.setEnabled(true);
        }
    }

    public void setReadOnlyTreeNodesEditable(boolean isReadOnlyTreeNodesEditable) {
        this.isReadOnlyTreeNodesEditable = isReadOnlyTreeNodesEditable;
        // The gray renderer goes in only when read-only nodes are not editable and the user is
        // restricted; otherwise the original renderers come back.
        if (!isReadOnlyTreeNodesEditable && ActiveUser.getUser().isDepRestriction()) {
            tree1.getTree().setCellRenderer(new ReadOnlyPersonalDataItemCellRendererDecorator(treeOriginalRenderer1));
            tree2.getTree().setCellRenderer(new ReadOnlyPersonalDataItemCellRendererDecorator(treeOriginalRenderer2));
        } else {
            tree1.getTree().setCellRenderer(treeOriginalRenderer1);
            tree2.getTree().setCellRenderer(treeOriginalRenderer2);
        }

    }

    /**
     * Wraps a renderer and sets the text color of unselected nodes: disabled-label gray for items
     * a restricted user can only see, and the theme font color for the rest, so gray does not
     * carry over if the wrapped renderer reuses its component.
     */
    private record ReadOnlyPersonalDataItemCellRendererDecorator(
            TreeCellRenderer originalRenderer) implements TreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {

            // Every node value must be a PersonalDataItem; any other type throws
            // ClassCastException.
            final PersonalDataItem item = (PersonalDataItem) value;
            final Component component = originalRenderer.getTreeCellRendererComponent(
                    tree, item, selected, expanded, leaf, row, hasFocus);

            applyColoring(component, item, selected);
            return component;
        }

        private void applyColoring(Component component, PersonalDataItem item, boolean selected) {
            // Selected rows keep the colors the wrapped renderer gave them.
            if (component instanceof JComponent jc && !selected) {
                if (shouldColorGray(item)) {
                    jc.setForeground(UIManager.getColor("Label.disabledForeground"));
                } else {
                    jc.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                }
            }
        }

        private boolean shouldColorGray(PersonalDataItem item) {
            return ActiveUser.getUser().isDepRestriction() &&
                    ActiveUser.getUser().canOnlySeePersonalDataItem(
                            item.isEmp() ? item.parentId : item.id);
        }
    }
}
