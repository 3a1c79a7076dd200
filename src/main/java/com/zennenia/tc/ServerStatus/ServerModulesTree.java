/*
 * Shows server status data from a ServerStatusDataHolder as a single-selection Swing tree, and
 * passes selection changes to its own listeners as the selected StatusTreeNode or null. The inner
 * TreeModel reads nodes straight from the data holder. Change events from the holder are replayed
 * on the Swing event thread as structure or node updates. Expanded nodes are stored in a Session
 * parameter as "typeId,id" keys joined by semicolons; they are saved on every expand or collapse
 * and reapplied after each global update. During a global refresh the expansion listener is
 * detached and selection notification is suppressed, so restoring state neither overwrites the
 * saved keys nor notifies listeners midway.
 */
package com.zennenia.tc.ServerStatus;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.hw.ServerStatusDataHolder;
import com.zennenia.tc.hw.ServerStatusDataHolder.StatusEntity;
import com.zennenia.tc.hw.ServerStatusDataHolder.StatusTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ServerModulesTree extends JPanel {
    
    private ServerStatusDataHolder xDataHolder;
    private ServerStatusTreeModel xModel;
    private JTree xTree;
    private TreePath lastPath;
    /**
     * When false, onSelectionChange drops events; it is set false only while a global refresh
     * rebuilds the tree and reselects a node.
     */
    private boolean isTreeSelectionNotifyEnabled = true;
    /**
     * Session key for the expanded-node list; both saving and restoring read this field, so
     * changing it through setSessionExpandedNodesParamName moves both to the new key.
     */
    String sessionExpandedNodesParamName = "StatusTab.TreeExpand";
    private Vector<ServerModulesTreeSelectionListener> selectionListeners = new Vector<>();

    /**
     * Saves the full expanded set on every expand or collapse, so the session value reflects the
     * whole tree rather than only the node that changed.
     */
    private class ExpansionListener implements TreeExpansionListener {
        @Override
        public void treeExpanded(TreeExpansionEvent tee) {
            saveExpandedRowsToSession(sessionExpandedNodesParamName);
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent tee) {
            saveExpandedRowsToSession(sessionExpandedNodesParamName);
        }

    }
    /**
     * Kept in a field so the same instance can be removed and re-added around a global refresh.
     */
    ExpansionListener xTreeExpansionListener = new ExpansionListener();

    public ServerModulesTree(ServerStatusDataHolder dataHolder)  {
        
        this.xDataHolder = dataHolder;

        setLayout(new BorderLayout());
        // The model is assigned inline so that xModel and the tree share one instance.
        xTree = new JTree(xModel = new ServerStatusTreeModel());
        xTree.setCellRenderer(new ServerStatusCellRenderer());
        xTree.setShowsRootHandles(true);
        TreeSelectionModel treeSM = xTree.getSelectionModel();
        treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // onSelectionChange checks the selection count as well as the event path, so a cleared
        // selection is reported as null.
        treeSM.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                onSelectionChange(e.getPath());
            }
        });
        // The holder's root is hidden; its children show as top-level rows with handles.
        xTree.setRootVisible(false);
        xTree.addTreeExpansionListener(xTreeExpansionListener);
        

        JScrollPane xTreeScroll = new JScrollPane(xTree);
        add(xTreeScroll,BorderLayout.CENTER);

        // Both callbacks may be called from any thread, so each hands its work to invokeLater.
        xDataHolder.addChangeListener(new ServerStatusChangeListener() {
            @Override
            public void onGlobalDataChange() {
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run() 
                    {
                        // Only the name is kept rather than the path, because the structure change
                        // below rebuilds the tree's rows.
                        String lastSelectedNodeName = (xTree.getLastSelectedPathComponent() == null)?null:((StatusTreeNode)xTree.getLastSelectedPathComponent()).data.name;
                        
                        // Selection events and expansion saves are switched off during the
                        // rebuild, so the collapse it causes does not overwrite the saved
                        // expansion list.
                        isTreeSelectionNotifyEnabled = false;
                        xTree.removeTreeExpansionListener(xTreeExpansionListener);
                        xModel.fireGlobalUpdate();
                        // Must run after fireGlobalUpdate, since the structure change resets which
                        // rows are expanded.
                        expandRowsBySessionParam(sessionExpandedNodesParamName);
                        xTree.addTreeExpansionListener(xTreeExpansionListener);

                        if (lastSelectedNodeName != null) {
                            // getNextMatch matches row text by prefix from the given start row, so
                            // each hit is checked for an exact name match; for example, looking
                            // for "db" may first hit "db-backup", and the loop then tries the next
                            // start row.
                            for (int i=0; i<xTree.getRowCount(); i++) {
                                TreePath path = xTree.getNextMatch(lastSelectedNodeName, i, Position.Bias.Forward);
                                if (path != null) {
                                    if (((StatusTreeNode)path.getPathComponent(path.getPathCount()-1)).data.name.equals(lastSelectedNodeName)) {
                                        xTree.getSelectionModel().setSelectionPath(path);
                                        break;
                                    }
                                }
                            }
                        }
                        // Notification is turned back on before this check, so when no node was
                        // reselected the listeners get a single null selection.
                        isTreeSelectionNotifyEnabled = true;
                        if (xTree.getSelectionCount() == 0) {
                             fireSelectionChanged(null);
                        }                        
                    }
                });
            }

            // Only the matching node is refreshed; structure and expansion stay as they are.
            @Override
            public void onModuleStateChanged(StatusEntity se) {
                // Events can come in different threads
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run() 
                    {
                        xModel.fireItemUpdate(se);
                    }
                });
            }
                
        });
    }

    // Expands all non-leaf nodes and returns the row index following the last visited node
    public int expandAll() {
        // Starts at row -1 when the root is hidden, so the root's first child lands on row 0 after
        // the first increment.
        return findPos(getTree().getModel().getRoot(), getTree().isRootVisible() ? 0 : -1);
    }
    
    /**
     * Expands the node at row, then advances row once per child and recurses into non-leaf
     * children after expanding them, so their descendants count too. For example, with a hidden
     * root (-1) whose children are leaf A and node B with two leaf children: A is row 0, B is row
     * 1 and gets expanded, B's children are rows 2 and 3, and the call returns 3.
     */
    public int findPos(Object node, int row) {
        boolean bIsLeaf = getTree().getModel().isLeaf(node);

        if (!bIsLeaf) {
            getTree().expandRow(row);
            int childCount = getTree().getModel().getChildCount(node);
            for (int indexChild = 0; indexChild < childCount; indexChild++) {
                row++;
                Object child = getTree().getModel().getChild(node,indexChild);
                if (!getTree().getModel().isLeaf(child)) {
                   row = findPos(child, row);
                }
            }
        } else {
            // Reached only when the node passed in is itself a leaf, since children are recursed
            // into only when they are not leaves; it returns row+1.
            row++;
        }
        return row;
    }    

    /**
     * A thin adapter in which every query is passed to the data holder, so the view changes only
     * when fireGlobalUpdate or fireItemUpdate tells the listeners.
     */
    protected class ServerStatusTreeModel implements TreeModel{
        
        Vector<TreeModelListener> xModelListeners = new Vector<>();

        public ServerStatusTreeModel() {
        }
        
        @Override
        public void addTreeModelListener(TreeModelListener l) {
            xModelListeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            xModelListeners.remove(l);
        }

        /**
         * Edits made through the tree are ignored.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            //NOP
        }

        @Override
        public Object getChild(Object parent, int index) {
            StatusTreeNode xItem = (StatusTreeNode)parent;
            return xDataHolder.getChild(xItem, index);
        }

        @Override
        public int getChildCount(Object parent) {
            StatusTreeNode xItem = (StatusTreeNode)parent;
            return xDataHolder.getChildCount(xItem);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            StatusTreeNode xParent = (StatusTreeNode)parent;
            StatusTreeNode xChild = (StatusTreeNode)child;
            return xDataHolder.getChildIndex(xParent, xChild);
        }

        @Override
        public boolean isLeaf(Object node) {
            StatusTreeNode xItem = (StatusTreeNode)node;
            return xItem.isLeaf();
        }

        @Override
        public Object getRoot() {
            return xDataHolder.getRoot();
        }

        /**
         * Each listener gets a structure change at the root, so JTree rebuilds every row;
         * expansion must be reapplied afterwards, as the global-change handler does.
         */
        public void fireGlobalUpdate() {
            for (int i=0; i < xModelListeners.size(); i++)
            {
                Object [] xTmp = new Object[1];
                xTmp[0] = xDataHolder.getRoot();                
                xModelListeners.get(i).treeStructureChanged(new TreeModelEvent(this,xTmp));
            }
        }
        
        /**
         * Searches depth-first below startNode, not startNode itself, for the node whose typeId
         * and id both equal the entity's, and returns the first match in child order; null
         * children or nodes without data are skipped.
         */
        private StatusTreeNode findNode(StatusTreeNode startNode, StatusEntity se) {
            
            if (startNode == null || se == null || startNode.childs == null) {
                return null;
            }
          
            for (StatusTreeNode n : startNode.childs) {
                if (n != null && n.data != null) {
                    if (n.data.typeId.equals(se.typeId) && n.data.id.equals(se.id)) {
                        return n;
                    } else {
                        StatusTreeNode node = findNode(n, se);
                        if (node != null) {
                            return node;
                        }
                    }
                }
            }
            return null;
        }
        
        /**
         * A null entity, or one with no matching node, fires nothing.
         */
        public void fireItemUpdate(StatusEntity se) {
            if (se == null) {
                return;
            }
            
            StatusTreeNode [] nodes = new StatusTreeNode[1];
            nodes[0] = findNode((StatusTreeNode)getRoot(), se);
            if (nodes[0] != null) {
                for (int i=0; i < xModelListeners.size(); i++) {
                    // The one-node array is passed as the event path, with no child indices.
                    xModelListeners.get(i).treeNodesChanged(new TreeModelEvent(this,nodes));
                }
            }           
        }
    }
    
    /**
     * Keeps the default text and colours and swaps in the node's own icon for every node except
     * the root.
     */
    class ServerStatusCellRenderer extends DefaultTreeCellRenderer {
        public ServerStatusCellRenderer() {

        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,boolean expanded,boolean leaf, int row, boolean hasFocus) {
            JLabel xComponent = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            StatusTreeNode xItem = (StatusTreeNode)value;
            if (!xItem.isRoot())
            {
                xComponent.setIcon(xItem.getIcon());
            }
            return xComponent;
        }
    }
    
    public void addTreeModelListener(TreeModelListener l) {
        xModel.addTreeModelListener(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        xModel.removeTreeModelListener(l);
    }    
    
    
    /**
     * Listeners are called on the caller's thread in the order they were registered; null means
     * nothing is selected.
     */
    protected void fireSelectionChanged(StatusTreeNode xSelection) {
        for (ServerModulesTreeSelectionListener xListener: selectionListeners) {
            xListener.selectionChanged(xSelection);
        }
    }
     
    /**
     * Sends null when nothing is selected or the path is null.
     */
    protected void onSelectionChange(TreePath xPath) {
        if (!isTreeSelectionNotifyEnabled) {
            return;
        }        
        if (xTree.getSelectionCount() > 0 && xPath != null) {
            fireSelectionChanged((StatusTreeNode)xPath.getPathComponent(xPath.getPathCount()-1));
        } else {
            fireSelectionChanged(null);
        }
    }
    
    public JTree getTree() {
        return xTree;
    }    
    
    /**
     * Returns null for negative rows and for rows that have no visible path.
     */
    public StatusTreeNode getItemByRow(int row) {
        if (row < 0) {
            return null;
        }
        TreePath treePath = xTree.getPathForRow(row);
        if (treePath == null) {
            return null;
        }
        return (StatusTreeNode)treePath.getLastPathComponent();
    }
    
    /**
     * Only visible rows are scanned, so expanded nodes under a collapsed ancestor are not
     * included; the set drops duplicate "typeId,id" keys.
     */
    public HashSet<String> getExpandedRows() {
        HashSet<String> xExpanded = new HashSet<String>();
        for (int i=0; i<xTree.getRowCount(); i++) {
            if (xTree.isExpanded(i)) {
                StatusTreeNode xItem = getItemByRow(i);
                if (xItem != null) {
                    xExpanded.add(xItem.data.typeId+","+xItem.data.id);
                }
            }
        }
        return xExpanded;
    }
    
    /**
     * The keys must use the same format as getExpandedRows; any exception is logged and ends the
     * pass, leaving rows already expanded as they are.
     */
    public void expandRowsBySessionParam(String paramName) {
        String expanded = Session.getParam(paramName);
        if (expanded != null && expanded.length() > 0) {
            try {
                String [] expandedArr = expanded.split(";");
                HashSet<String> xExpanded = new HashSet<String>();
                for (String s: expandedArr) {
                    xExpanded.add(s);
                }
                // getRowCount is read again on each pass, so rows revealed by expandRow are
                // checked later in the same loop.
                for (int i=0; i<xTree.getRowCount(); i++) {
                    StatusTreeNode xItem = getItemByRow(i);
                    if (xExpanded.contains(xItem.data.typeId+","+xItem.data.id)) {
                        xTree.expandRow(i);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                e.printStackTrace();
            } 
        }
    }
    
    /**
     * HashSet order is arbitrary, so keys are written in any order, and restoring does not depend
     * on it; for example, {"1,a","2,b"} is saved as "1,a;2,b;" and an empty set as ";", which
     * split() turns back into the same keys or none.
     */
    public void saveExpandedRowsToSession(String paramName) {
        String xSessionExpanded = "";
        StringBuffer sb = new StringBuffer();
        HashSet<String> xExpanded = getExpandedRows();
        for (String id: xExpanded) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(id);
        }
        sb.append(";"); //for empty string
        xSessionExpanded = sb.toString();
        Session.setParam(paramName, xSessionExpanded);        
    }
    
    public void setSessionExpandedNodesParamName(String paramName) {
        sessionExpandedNodesParamName = paramName;
    }
    
    /**
     * The argument is ignored.
     */
    public String getSessionExpandedNodesParamName(String paramName) {
        return sessionExpandedNodesParamName;
    }
    
    public void addSelectionListener(ServerModulesTreeSelectionListener xListener) {
        selectionListeners.add(xListener);
    }
    
    public void removeSelectionListener(ServerModulesTreeSelectionListener xListener) {
        selectionListeners.remove(xListener);
    }
    
    /**
     * Receives the selected node, or null when the selection is cleared or is not restored after a
     * refresh.
     */
    public interface ServerModulesTreeSelectionListener {
        public void selectionChanged(StatusTreeNode xSelection);
    }
}
