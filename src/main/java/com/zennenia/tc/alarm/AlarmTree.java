/*
 * Shows the alarm rules held by an AlarmHolder in a JTree, with an optional search panel below it.
 * The inner tree model keeps no copy of the data: it asks the holder for the root, children and
 * indices on every call, so the JTree re-reads the holder only after a structure-changed event.
 * The holder's change listener fires that event on global changes and passes single-line state
 * changes to AlarmBlink. Selection changes become entity notifications that carry the selected
 * Alarm or null.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.AlarmBlink;
import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.Getter;

/**
 * Панель дерева правил алармов
 */
public class AlarmTree extends JPanel implements EntityNotifier<Alarm> {
    /**
     * Single source of tree content: the model delegates every structural query to it, and the
     * renderer asks it for item types.
     */
    AlarmHolder dataHolder;

    AlarmTreeModel model;

    JTree tree;

    TreePath lastPath;

    protected AlarmTreeSearchPanel searchPanel;
    /**
     * Always holds the search panel, but it is added to this panel only when the constructor's
     * flag is set.
     */
    protected JPanel searchRootPanel;

    @Getter
    private final AlarmBlink alarmBlink;
    /**
     * Kept in a field so the exact instance registered on the holder can be removed later.
     */
    private final AlarmChangeListener changeListener;

    /**
     * Конструктор
     */
    public AlarmTree(AlarmHolder xDataHolder, boolean isAttachSearchPanel) {

        dataHolder = xDataHolder;

        // The search panel is built even when it will not be attached, so getSearchPanel never
        // returns null.
        searchRootPanel = new JPanel();
        searchRootPanel.setBorder(new TitledBorder(""));
        searchRootPanel.setMinimumSize(new Dimension(100, 30));
        searchRootPanel.setPreferredSize(new Dimension(300, 30));
        searchRootPanel.setLayout(new BorderLayout());
        searchPanel = new AlarmTreeSearchPanel(this);
        setLayout(new BorderLayout());

        tree = new JTree(model = new AlarmTreeModel());
        tree.setCellRenderer(new AlarmCellRenderer());
        tree.setShowsRootHandles(true);

        TreeSelectionModel treeSM = tree.getSelectionModel();
        // Starts in single selection, so the new lead path passed to the listener is the selected
        // path; setMultiplySelectionAllowed can widen this later.
        treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        treeSM.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The lead path is null when the selection is cleared; onSelectionChange turns
                // that into a null notification.
                onSelectionChange(e.getNewLeadSelectionPath());
            }
        });

        JScrollPane treeScroll = new JScrollPane(tree);
        add(treeScroll, BorderLayout.CENTER);

        searchRootPanel.add(searchPanel, BorderLayout.SOUTH);

        if (isAttachSearchPanel) {
             add(searchRootPanel, BorderLayout.SOUTH);
        }

        // alarmBlink is assigned before the listener is registered because both listener callbacks
        // use it.
        alarmBlink = new AlarmBlink(tree);
        changeListener = alarmChangeListener();
        dataHolder.addChangeListener(changeListener);
        alarmBlink.repaintAlarm();

    }
    /**
     * Removes the listener added in the constructor; until this is called, holder changes keep
     * updating this tree.
     */
    public void removeChangeListenerDataHolder(){
        dataHolder.removeChangeListener(changeListener);
    }

    private AlarmChangeListener alarmChangeListener() {
        return new AlarmChangeListener() {

            @Override
            public void onGlobalDataChange() {
                // Deleted alarms are dropped from the blink set before the structure event
                // rebuilds the rows.
                alarmBlink.removeDeletedAlarms();
                AlarmTree.this.onAlarmModeChange();
            }

            @Override
            public void onAlarmLineStateChanged(Alarm line) {
                // A single line's state change only schedules a repaint through AlarmBlink; the
                // tree structure is not reloaded.
                alarmBlink.addAllRemoveAlarmToRepaint(line);
            }
        };
    }

    public TreePath getLastPath() {
        return lastPath;
    }


    public void setLastPath(TreePath path) {
        lastPath = path;
    }
    /**
     * Модель дерева
     */
    protected class AlarmTreeModel implements javax.swing.tree.TreeModel {

        /**
         * Конструктор
         */
        public AlarmTreeModel() {
        }

        /**
         * Подписчики на обновления
         */
        Vector<TreeModelListener> modelListeners = new Vector<TreeModelListener>();

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event
         * .TreeModelListener)
         */
        public void addTreeModelListener(TreeModelListener l) {
            modelListeners.add(l);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event
         * .TreeModelListener)
         */
        public void removeTreeModelListener(TreeModelListener l) {
            modelListeners.remove(l);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.
         * TreePath, java.lang.Object)
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
         */
        public Object getChild(Object parent, int index) {
            // Every node is cast to Alarm, so the holder must return Alarm instances for the root
            // and all children.
            Alarm item = (Alarm) parent;
            return dataHolder.getChild(item, index);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
         */
        public int getChildCount(Object parent) {
            Alarm item = (Alarm) parent;
            return dataHolder.getChildCount(item);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object,
         * java.lang.Object)
         */
        public int getIndexOfChild(Object parent, Object child) {
            return dataHolder.getChildIndex((Alarm) parent, (Alarm) child);
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
         */
        public boolean isLeaf(Object node) {
            Alarm item = (Alarm) node;
            // Only lines are leaves, so a group with no children still shows as an expandable
            // folder.
            return item.isLine();
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeModel#getRoot()
         */
        public Object getRoot() {
            return dataHolder.getRoot();
        }

        /**
         * Глобальное обновление данных моделью
         */
        public void fireGlobalUpdate() {
            // The root is read again for each listener; if it is null, no listener is notified and
            // the tree keeps its old rows.
            for (int i = 0; i < modelListeners.size(); i++) {
                Object root = dataHolder.getRoot();
                if (root != null)
                    modelListeners.get(i).treeStructureChanged(
                            new TreeModelEvent(this, new Object[]{root}));
            }
        }

    }

    /**
     * Вызывается при переключении режима
     */
    public void onAlarmModeChange() {
        fireGlobalUpdate();
    }

    /**
     * Глобальное обновление данных
     */
    public void fireGlobalUpdate() {
        model.fireGlobalUpdate();
    }


    /**
     * Starts the recursive expansion at row 0, which assumes the root occupies the first visible
     * row.
     */
    public void expandAll(){
        Object root = this.getTree().getModel().getRoot();

        if (root == null) {
            return;
        }
        findPos(root, 0);
    }
    /**
     * Разворачивает дочерние элементы указанного узла
     *
     * @param node узел у которого нужно развернуть детей
     * @return номер строки, следующей за веткой
     */
    public int findPos(Object node, int row) {
        // Determine whether the current node is a leaf
        boolean bIsLeaf = this.getTree().getModel().isLeaf(node);


        // Expands by row number, which works because an expanded node's children take the rows
        // directly below it, in model order. Example: root with group A (two lines) and line B
        // gives A row 1, A's lines rows 2 and 3, B row 4, and the call returns 4, the last row of
        // the branch.
        if (bIsLeaf == false) {

            this.getTree().expandRow(row);

            int childCount = this.getTree().getModel().getChildCount(node);

            for (int indexChild = 0; indexChild < childCount; indexChild++) {
                // Every child, leaf or not, takes one row below its parent.
                row++;

                Object child = this.getTree().getModel().getChild(node, indexChild);
                if (this.getTree().getModel().isLeaf(child) == false) {
                    // The recursion returns the last row used by the child's own subtree, so the
                    // next sibling's row is counted from there.
                    row = findPos(child, row);
                }
            }
        } else {
            // Only reached when findPos is called directly on a leaf; the loop above never
            // recurses into leaves.
            ++row;
        }

        return row;
    }

    /**
     * Обрабатывает смену выделения
     *
     * @param path путь к выбранному элементу
     */
    protected void onSelectionChange(TreePath path) {
        if (path == null) {
            notifyEntityListeners(null);
            return;
        }
        // An empty path is treated like a cleared selection.
        if (path.getPathCount() == 0) {
            notifyEntityListeners(null);
            return;
        }
        // The last path component is the selected node itself.
        notifyEntityListeners((Alarm) path.getPathComponent(path.getPathCount() - 1));
    }

    /**
     * Возвращает дерево
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * Возвращает хранилище данных
     */
    public AlarmHolder getDataHolder() {
        return dataHolder;
    }

    /**
     * Включает или выключает режим множественного выделения
     *
     * @param value новое состояние
     */
    public void setMultiplySelectionAllowed(boolean value) {
        tree.getSelectionModel().setSelectionMode(
                value ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Возвращает выделенные элементы
     */
    public Alarm[] getSelectionMultiply() {
        TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
        // Returns null rather than an empty array when nothing is selected, so callers must check
        // first.
        if (paths == null || paths.length == 0) {
            return null;
        }
        Alarm[] res = new Alarm[paths.length];
        // Results follow the order of the selection model's paths, not the visual row order.
        for (int i = 0; i < paths.length; i++) {
            TreePath selectionPath = paths[i];
            Alarm selectedItem = (Alarm) selectionPath.getPathComponent(selectionPath.getPathCount() - 1);
            res[i] = selectedItem;
        }
        return res;
    }

    public void selectWithPrefix(String prefix) {
        // getNextMatch compares the start of each visible row's text case-insensitively from row
        // 0, so the first visible row with this prefix wins; a missing match is passed on as null.
        TreePath tp = tree.getNextMatch(prefix, 0, Position.Bias.Forward);
        tree.setSelectionPath(tp);
        tree.scrollPathToVisible(tp);
    }

    public AlarmTreeSearchPanel getSearchPanel() {
        return searchPanel;
    }

    /**
     * Отрисока ячейки дерева
     */
    class AlarmCellRenderer extends DefaultTreeCellRenderer {
        protected Icon groupIcon = Common.createImageIcon("icon-tab-alarm-group.gif");
        protected Icon itemIcon = Common.createImageIcon("icon-tab-alarm-item.gif");

        protected Font plainFont;
        protected Font boldFont;

        protected Color foregroundColor;
        protected Color selectionForegroundColor;

        /**
         * Конструктор
         */
        public AlarmCellRenderer() {
            // Font and colours are read once here, so later look-and-feel changes do not reach
            // this renderer.
            plainFont = AlarmTree.this.getFont();
            boldFont = plainFont.deriveFont(Font.BOLD);
            foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
            selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
         * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int,
         * boolean)
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel component = (JLabel) super.getTreeCellRendererComponent(tree,
                    value, sel, expanded, leaf, row, hasFocus);
            Alarm item = (Alarm) value;
            // The holder decides the item type; types other than GROUP and LINE keep the default
            // folder or leaf icon.
            Type type = dataHolder.getItemType(item);
            switch (type) {
                case GROUP:
                case LINE: {
                    // The state icon replaces the default icon, so both groups and lines show
                    // their current alarm state.
                    component.setIcon(item.getState().getIcon());
                    break;
                }
                default: {
                    break;
                }
            }
            if(item.isLine()) {
                // The foreground is set again for lines only, choosing the selection colour when
                // the row is selected.
                component.setForeground(sel ? selectionForegroundColor : foregroundColor);
            }

            return component;

        }

    }
}
