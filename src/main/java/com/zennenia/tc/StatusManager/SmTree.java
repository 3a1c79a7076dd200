/*
 * Displays the status-manager hierarchy held by SmTreeData as a Swing tree, rooted either at the
 * global root or at the item for a given entity id. SmTreeModel adapts SmTreeData.Item nodes to
 * TreeModel and treats entity items as leaves. The constructor subscribes to SmTreeData and
 * reposts its structure and node events onto the event thread as model events. Selection changes
 * go to entity listeners, and expandWithErrorStatus opens the chains of ERROR-status nodes below
 * the root.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Компонента дерева sm
 * Может быть или полным путем по узлам sm, или поддеревом с некоторого узла
 * В последнем случае дерево отображается с экзотическим графикой по рисованию "+"
 */
public class SmTree extends JPanel implements EntityNotifier<SmTreeData.Item> {
  private final SmTreeModel model;
  private final JTree tree;

  /**
   * Keeps the default look for selection and focus but replaces the icon with the item's status
   * swatch and the text with the item's name.
   */
  private static class CellRenderer extends DefaultTreeCellRenderer {
    public CellRenderer() {
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {

      JLabel component = (JLabel) super
        .getTreeCellRendererComponent(tree, value, sel,
          expanded, leaf, row, hasFocus);
      SmTreeData.Item item = (SmTreeData.Item) value;
      component.setIcon(item.getStatus().getIcon());
      component.setText(item.getName());
      return component;
    }
  }

  /**
   * The listener list is guarded by its own lock. Each fire method copies the list under the lock
   * and notifies outside it, so a listener may add or remove listeners during dispatch.
   */
  private static class SmTreeModel implements TreeModel {
    private final SmEntityId rootId;
    private final List<TreeModelListener> modelListeners = new ArrayList<>();

    public SmTreeModel(SmEntityId rootId) {
      this.rootId = rootId;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
      synchronized (modelListeners) {
        modelListeners.add(l);
      }
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
      synchronized (modelListeners) {
        modelListeners.remove(l);
      }
    }

    @Override
    public Object getChild(Object parent, int index) {
      SmTreeData.Item item = (SmTreeData.Item) parent;
      if (item.isEntity()) return null;
      else return item.getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
      SmTreeData.Item item = (SmTreeData.Item) parent;
      if (item.isEntity()) return 0;
      else return item.getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
      SmTreeData.Item item = (SmTreeData.Item) parent;
      if (item.isEntity()) return -1;
      else return item.getIndexOfChild((SmTreeData.Item) child);
    }

    @Override
    public SmTreeData.Item getRoot() {
      // Resolved on every call: a null id or an id not found in SmTreeData falls back to the
      // global root.
      if (rootId == null) return SmTreeData.get().getRoot();
      else {
        SmTreeData.Item item = SmTreeData.get().getItem(rootId);
        if (item == null) return SmTreeData.get().getRoot();
        else return item;
      }
    }

    @Override
    public boolean isLeaf(Object node) {
      SmTreeData.Item item = (SmTreeData.Item) node;
      return item.isEntity();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
      List<TreeModelListener> modelListenersCopy;
      synchronized (modelListeners) {
        modelListenersCopy = new ArrayList<>(modelListeners);
      }

      modelListenersCopy.forEach(l -> l.treeNodesChanged(new TreeModelEvent(newValue, path)));
    }

    public void fireGlobalUpdate() {
      List<TreeModelListener> modelListenersCopy;
      synchronized (modelListeners) {
        modelListenersCopy = new ArrayList<>(modelListeners);
      }
      for (TreeModelListener l : modelListenersCopy) {
        l.treeStructureChanged(new TreeModelEvent(this, new Object[]{this.getRoot()}));
      }
    }

    private SmTreeData.Item[] getPathToItem(SmTreeData.Item item) {
      List<SmTreeData.Item> itemPathList = new ArrayList<>();
      itemPathList.add(item);
      SmTreeData.Item root = getRoot();
      SmTreeData.Item parent = item;
      // Walks parent links by identity until it reaches this model's root or a null parent, then
      // reverses the list. Example: C under B under root A gives [A,B,C].
      while (parent != root && (parent = parent.getParent()) != null) {
        itemPathList.add(parent);
      }
      Collections.reverse(itemPathList);
      return itemPathList.toArray(new SmTreeData.Item[0]);
    }

    public void fireItemUpdate(SmTreeData.Item item) {
      SmTreeData.Item[] path = getPathToItem(item);
      TreeModelEvent event = new TreeModelEvent(this, path);

      List<TreeModelListener> modelListenersCopy;
      synchronized (modelListeners) {
        modelListenersCopy = new ArrayList<>(modelListeners);
      }
      for (TreeModelListener l : modelListenersCopy) {
        l.treeNodesChanged(event);
      }
    }
  }

  private void onSelectionChange(TreePath path) {
    // The last component of the new lead path is the selected item; a cleared selection notifies
    // null.
    if (path == null) notifyEntityListeners(null);
    else notifyEntityListeners((SmTreeData.Item) path.getPathComponent(path.getPathCount() - 1));
  }

  public SmTreeData.Item getSelection() {
    SmTreeData.Item selectedItem = null;
    TreePath selectedPath = tree.getSelectionModel().getSelectionPath();
    if (selectedPath != null) {
      selectedPath.getPathCount();
      selectedItem = (SmTreeData.Item) selectedPath.getPathComponent(selectedPath.getPathCount() - 1);
    }
    return selectedItem;
  }

  public SmTree() {
    this(null);
  }

  public SmTree(SmEntityId rootId) {
    super();
    setLayout(new BorderLayout());
    tree = new JTree(model = new SmTreeModel(rootId));
    tree.setCellRenderer(new CellRenderer());
    // Root handles are shown only when the tree starts at a subtree.
    tree.setShowsRootHandles(rootId != null);
    TreeSelectionModel treeSM = tree.getSelectionModel();
    treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    treeSM.addTreeSelectionListener(e -> onSelectionChange(e.getNewLeadSelectionPath()));
    JScrollPane scroll = new JScrollPane(tree);
    add(scroll, BorderLayout.CENTER);

    // Both callbacks repost their work with invokeLater, so the JTree receives model events on the
    // event thread.
    SmTreeData.get().addListener(new SmTreeListener() {
      @Override
      public void onTreeStructureChanged() {
        SwingUtilities.invokeLater(model::fireGlobalUpdate);
      }

      @Override
      public void onTreeNodeChanged(SmTreeData.Item item) {
        SwingUtilities.invokeLater(() -> model.fireItemUpdate(item));
      }
    });

    // Queues an initial structure refresh so the tree picks up data already present.
    SwingUtilities.invokeLater(model::fireGlobalUpdate);
  }

  public void expandWithErrorStatus() {
    SwingUtilities.invokeLater(() -> {
      SmTreeData.Item root = model.getRoot();
      // Nothing is expanded unless the root itself has ERROR status.
      if (root.getStatus() != SmStatus.ERROR) return;
      // Yields one path per entity reached through ERROR children. Each path holds the entity's
      // non-entity ancestors but not the entity itself, so expanding it makes that entity visible.
      // Example: root R, folder F and entity E, all ERROR, give the chain [R,F].
      List<List<SmTreeData.Item>> chains = concatStreamWithChildren(root, Stream::empty).map(s->s.collect(Collectors.toList())).collect(Collectors.toList());
      chains.forEach(chain-> tree.expandPath(new TreePath(chain.toArray(new SmTreeData.Item[0]))));
    });
  }

  /**
   * The parent path is passed as a Supplier because a stream can be consumed only once, so each
   * leaf builds its own fresh concatenation.
   */
  private Stream<Stream<SmTreeData.Item>> concatStreamWithChildren(SmTreeData.Item item, Supplier<Stream<SmTreeData.Item>> parentStream) {
    if (item.isEntity()) return Stream.of(parentStream.get());
    Supplier<Stream<SmTreeData.Item>> newParentStream = () -> Stream.concat(parentStream.get(), Stream.of(item));
    Stream<SmTreeData.Item> childrenWithErrors = getChildrenWithErrors(item);
    return childrenWithErrors.flatMap(child -> concatStreamWithChildren(child, newParentStream));
  }
  private Stream<SmTreeData.Item> getChildrenWithErrors(SmTreeData.Item parent) {
    // Only direct children with ERROR status are followed, so the descent stops at any non-error
    // node.
    return parent.getChildren().stream().filter(child->child.getStatus()==SmStatus.ERROR);
  }
}
