/*
 * Shows personnel records as a Swing tree and turns tree events into selection and action
 * notifications for registered listeners. Selection changes go into a bounded queue, and a single
 * background worker passes them one by one to onSelectionChange on the event thread. An optional
 * filter field narrows the model by name, number or position after typing pauses, running the
 * filtering off the event thread and then refreshing the tree. The panel subscribes to the shared
 * PersonalDataHolder and forwards its changes to the model, so deleteListenersAndSearchPanel must
 * be called to stop the worker and unsubscribe.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTree;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public class PersonalTree extends JPanel implements PersonalSearchTree {
    protected PersonalDataFiltered model;
    protected JTree tree;
    /**
     * Vectors are synchronized, so listeners may be added from another thread while the fire
     * methods iterate.
     */
    protected Vector<PersonalSelectionListener> selectionListeners = new Vector<>();
    protected Vector<PersonalActionListener> actionListeners = new Vector<>();
    /**
     * Told true when filtering starts and false when the tree has been refreshed.
     */
    private final List<StatefulTree.LoadingListener> loadingListeners = new LinkedList<>();
    /**
     * The current filter, which starts by accepting every item and is replaced by setFilter or
     * dropFilter.
     */
    @Getter
    private @NonNull
    Predicate<PersonalDataItem> filterPredicate = personalDataItem -> true;
    private JPanel filterPanel;
    private JLabel countFilteredLabel;
    /**
     * Stays null unless the constructor was asked to attach a search panel, so each caller that
     * uses it outside the constructor must allow for that.
     */
    public PersonalTreeSearchPanel searchPanel = null;
    /**
     * Passed to the cell renderer, which uses it when drawing each row.
     */
    private final PersonalLockService personalLockService = new PersonalLockServiceImpl(Database.getPersonalLockHolder(), RepositoryProvider.getInstance().getRepository(RulebindingRepo.class), Globals.get());
    /**
     * Registered with the global data holder in the constructor and removed in
     * deleteListenersAndSearchPanel; sort-mode changes are ignored here.
     */
    private final PersonalDataChangeListener personalDataChangeListener = new PersonalDataChangeListener() {
        @Override
        public void onGlobalDataChange() {
            PersonalTree.this.onPersonalModelChange();
        }

        @Override
        public void onItemChange(PersonalDataItem xItem) {
            PersonalTree.this.onPersonalModelItemChange(xItem);
        }

        @Override
        public void onSortModeChanged() {
        }
    };
    /**
     * Runs on the event thread and only enqueues, so the listeners are called later by the worker
     * thread rather than inside this callback.
     */
    private final TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
        public void valueChanged(final TreeSelectionEvent e) {
            final boolean success = PersonalTree.this.selectionEventsQueue.offer(e);
            // queue is full: drop pending events and keep only the latest one
            if (!success) {
                PersonalTree.this.selectionEventsQueue.clear();
                PersonalTree.this.selectionEventsQueue.add(e);
            }
        }
    };
    /**
     * Capacity 100 bounds the backlog; on overflow the listener above replaces the whole backlog
     * with the newest event.
     */
    private final BlockingQueue<TreeSelectionEvent> selectionEventsQueue = new LinkedBlockingQueue<TreeSelectionEvent>(100);
    /**
     * One thread, so events are handled strictly in queue order; the unconfigurable wrapper stops
     * callers from reconfiguring the pool.
     */
    private final ScheduledExecutorService future = Executors.unconfigurableScheduledExecutorService(Executors
      .newSingleThreadScheduledExecutor());
    /**
     * Loop-control flag, set true by initFuture and false by closeFuture; it is written and read
     * on different threads.
     */
    private boolean queueFlag = false;

    public JTree getTree() {
        return tree;
    }

    public void fireGlobalUpdate() {
        model.fireGlobalUpdate();
    }

    public void fireItemUpdate(final PersonalDataItem xItem) {
        model.fireItemUpdate(xItem);
    }

    public void onPersonalModelChange() {
        fireGlobalUpdate();
    }

    public void onPersonalModelItemChange(final PersonalDataItem xItem) {
        fireItemUpdate(xItem);
    }

    public void addSelectionListener(final PersonalSelectionListener xListener) {
        selectionListeners.add(xListener);
    }

    /**
     * Listeners receive null when the selection was cleared.
     */
    protected void fireSelectionChanged(final PersonalDataItem xSelection) {
        for (final PersonalSelectionListener xListener : selectionListeners)
            xListener.selectionChanged(xSelection);
    }

    public void addActionListener(final PersonalActionListener xListener) {
        actionListeners.add(xListener);
    }

    protected void fireAction(final PersonalDataItem xItem) {
        for (final PersonalActionListener xListener : actionListeners)
            xListener.onPersonalAction(xItem);
    }

    /**
     * Stops any running search before notifying, then passes on the last component of the path,
     * which is the selected item itself.
     */
    protected void onSelectionChange(final TreePath xPath) {
        if (searchPanel != null)
            searchPanel.stopSearch();
        if (xPath == null)
            fireSelectionChanged(null);
        else
            fireSelectionChanged((PersonalDataItem) xPath.getPathComponent(xPath.getPathCount() - 1));
    }

    /**
     * Returns the leaf of the lead selection path, or null when nothing is selected.
     */
    public PersonalDataItem getSelection() {
        PersonalDataItem xSelectedItem = null;
        final TreePath xSelectedPath = tree.getSelectionModel().getSelectionPath();
        if (xSelectedPath != null) {
            final int count = xSelectedPath.getPathCount();
            xSelectedItem = (PersonalDataItem) xSelectedPath.getPathComponent(xSelectedPath.getPathCount() - 1);
        }
        return xSelectedItem;
    }

    /**
     * Returns null rather than an empty array when nothing is selected; the order follows the
     * selection model's path array.
     */
    public PersonalDataItem[] getSelectionMultiply() {
        final TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
        if (paths == null || paths.length == 0)
            return null;
        final PersonalDataItem[] res = new PersonalDataItem[paths.length];
        for (int i = 0; i < paths.length; i++) {
            final TreePath xSelectedPath = paths[i];
            final PersonalDataItem xSelectedItem = (PersonalDataItem) xSelectedPath.getPathComponent(xSelectedPath
              .getPathCount() - 1);
            res[i] = xSelectedItem;
        }
        return res;
    }

    /**
     * Passing no items, or only items the model cannot place, clears the selection.
     */
    public void setSelection(final PersonalDataItem... items) {
        if (items == null || items.length == 0) {
            tree.clearSelection();
            return;
        }

        TreePath[] paths = new TreePath[items.length];
        int pathsUsed = 0;
        for (final PersonalDataItem item : items) {
            // Items whose path the model cannot resolve are skipped, so the result may hold fewer
            // paths than the items given.
            Object[] path = model.getTreePath(item);
            if (path == null || path.length < 1)
                continue;
            paths[pathsUsed++] = new TreePath(path);
        }
        if (pathsUsed == 0) {
            tree.clearSelection();
            return;
        }
        // Trims the array to the resolved paths; for example, 3 items with 1 unresolved gives a
        // 2-element array, so no null path reaches the tree.
        if (pathsUsed < paths.length) {
            final TreePath[] paths2 = new TreePath[pathsUsed];
            System.arraycopy(paths, 0, paths2, 0, pathsUsed);
            paths = paths2;
        }
        tree.setSelectionPaths(paths);
        // Only the last resolved path is scrolled into view and expanded.
        final int iRow = tree.getRowForPath(paths[paths.length - 1]);
        tree.scrollRowToVisible(iRow);
        tree.expandRow(iRow);
    }

    /**
     * Leaves model and tree unset and starts no selection worker.
     */
    public PersonalTree() {
    }

    public PersonalTree(final PersonalDataFiltered xDataHolder,
                        boolean bAttachSearchPanel,
                        boolean attachFilterPanel) {
        this(xDataHolder, bAttachSearchPanel, false, attachFilterPanel);
    }

    /**
     * Builds the tree over the given model, adds the optional filter panel above and the search
     * panel below, then subscribes to global data changes.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public PersonalTree(final PersonalDataFiltered xDataHolder,
                        boolean bAttachSearchPanel,
                        final boolean expandSearchPanel,
                        boolean attachFilterPanel) {
        // Starts the selection worker before the tree and its selection listener exist.
        initFuture();
        model = xDataHolder;
        setLayout(new BorderLayout());
        tree = new JTree(model);
        tree.setCellRenderer(new PersonalCellRenderer(personalLockService));
        tree.setShowsRootHandles(true);
        // With the root hidden, the top-level nodes appear as the first rows, and root handles let
        // them be collapsed.
        tree.setRootVisible(false);

        final TreeSelectionModel treeSM = tree.getSelectionModel();
        // Single selection is the default; setMultiplySelectionAllowed can switch it to
        // discontiguous.
        treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSM.addTreeSelectionListener(treeSelectionListener);

        // A double press fires an action for the item under the pointer, found from the click
        // position, even if it is not the selected item.
        final MouseAdapter ml = new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                if (e.getClickCount() == 2) {
                    final TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                    if (selPath != null)
                        fireAction((PersonalDataItem) selPath.getPathComponent(selPath.getPathCount() - 1));
                }

            }
        };
        tree.addMouseListener(ml);

        final JScrollPane xTreeScroll = new JScrollPane(tree);
        // The filter panel goes in NORTH and the tree in CENTER, so the tree takes all remaining
        // space.
        if (attachFilterPanel) {
            add(createFilterPanel(), BorderLayout.NORTH);
        }
        add(xTreeScroll, BorderLayout.CENTER);

        if (bAttachSearchPanel) {
            searchPanel = new PersonalTreeSearchPanel(this, this);
            add(searchPanel, BorderLayout.SOUTH);
        }

        PersonalDataHolder.getInstance().addChangeListener(personalDataChangeListener);
        // The right-click menu is only attached when the popup menu reports itself enabled, and a
        // fresh menu is built for each click.
        if (PersonalTreePopupMenu.isMenuEnabled()) {
          tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
              if (SwingUtilities.isRightMouseButton(e)) {
                final PersonalTreePopupMenu popupMenu = new PersonalTreePopupMenu(PersonalTree.this);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
              }
            }
          });
        }
    }

    private void initFuture() {
        queueFlag = true;
        // worker that delivers queued selection events to the UI thread
        future.scheduleWithFixedDelay(() -> {
            // This loop normally never returns, so the 350 ms fixed delay only applies after it
            // ends; the 500 ms initial delay postpones the first delivery.
            while (queueFlag) {
                try {
                    // Blocks until an event arrives; closeFuture's placeholder event or the
                    // interrupt from shutdownNow end the wait.
                    final TreeSelectionEvent treeSelectionEvent = selectionEventsQueue.take();
                    // Checked again after take, so the placeholder event queued by closeFuture is
                    // dropped once the flag is false.
                    if(queueFlag){
                        TreeSelectionEvent fEvent = treeSelectionEvent;
                        // invokeAndWait makes the worker wait until listeners finish on the event
                        // thread, so an exception they throw comes back as
                        // InvocationTargetException, is logged, and the loop goes on.
                        SwingUtilities.invokeAndWait(() -> onSelectionChange(fEvent.getNewLeadSelectionPath()));}
                } catch (InterruptedException | InvocationTargetException e) {
                    Common.logException(e);
                }
            }

        }, 500, 350, TimeUnit.MILLISECONDS);
    }

    public void closeFuture() {
        queueFlag = false;
        // Clearing first frees space in the bounded queue so the placeholder can be added.
        selectionEventsQueue.clear();
        // wakes the worker blocked in take()
        selectionEventsQueue.add(new TreeSelectionEvent(this, null, false, null, null));
        future.shutdownNow();
    }

    /**
     * True allows any set of rows to be selected; false limits the tree to one row.
     */
    public void setMultiplySelectionAllowed(final boolean value) {
        tree.getSelectionModel().setSelectionMode(
          value ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
            : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public boolean isMultiplySelectionAllowed() {
        return tree.getSelectionModel().getSelectionMode() == TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
    }

    /**
     * Collects the ids of the expanded nodes under the hidden root, so expandDeps can restore them
     * later; with nothing expanded the result is empty.
     */
    public int[] getExpandedDeps() {
        final TreePath rootPath = new TreePath(model.getRoot());
        final Enumeration<TreePath> paths = tree.getExpandedDescendants(rootPath);
        if (paths == null)
            return new int[0];
        final Vector<Integer> r = new Vector<Integer>(100);
        while (paths.hasMoreElements()) {
            final TreePath path = paths.nextElement();
            final PersonalDataItem item = (PersonalDataItem) path.getPathComponent(path.getPathCount() - 1);
            r.add(Integer.valueOf(item.id));
        }
        final int[] ra = new int[r.size()];
        for (int i = 0; i < ra.length; i++)
            ra[i] = r.get(i);
        return ra;
    }

    /**
     * Ids whose path the model cannot resolve are skipped, so a stale saved list restores only the
     * nodes that still exist.
     */
    public void expandDeps(final int[] deps) {
        if (deps == null)
            return;
        for (final int dep : deps) {
            final Object[] path = model.getTreePath(dep);
            if (path == null || path.length <= 0)
                continue;
            tree.expandPath(new TreePath(path));
        }
    }

    /**
     * The search panel's session key is the given id with ".SearchPanel" appended, for example
     * "main" becomes "main.SearchPanel".
     */
    public void setSession(final String sessionId) {
        searchPanel.setSession(sessionId + ".SearchPanel");
    }

    /**
     * Stops any running panel search, then resets the model's search state.
     */
    public void reset() {
        if (searchPanel != null)
            searchPanel.stopSearch();
        model.getPersonalSearchData().reset();
    }

    public int findNext(final PersonalSearchHow how, final String text,
                        final int selectedItemId) {
        return model.findNext(how, text, selectedItemId);
    }

    @Override
    public PersonalDataItem getById(int id) {
        return model.getById(id);
    }

    /**
     * Delegates to the model, restricted by the given filter id.
     */
    public List<Integer> findAll(final PersonalSearchHow how, final String text,
                                 final PersonalDataFilterId filter) {
        return model.findAll(how, text, filter);
    }

    /**
     * Execute a search for key through the search panel.
     *
     * @param key search key
     * @return result of the search panel's search
     */
    public boolean searchForKey(String key) {
        return searchPanel.searchForKey(key);
    }

    /**
     * Stops the worker first so no queued selection is delivered while the listeners are being
     * detached.
     */
    public void deleteListenersAndSearchPanel() {
        closeFuture();
        PersonalDataHolder.getInstance().removeChangeListener(personalDataChangeListener);
        tree.getSelectionModel().removeTreeSelectionListener(treeSelectionListener);
        if (searchPanel != null)
            searchPanel.removeListeners();
        reset();
    }

    /**
     * Cancels the model's search through its search data.
     */
    @Override
    public void cancel() {
        model.getPersonalSearchData().cancel();
    }

    /**
     * Builds the filter row: a label and a stretching text field on row 0, with row 1 kept for the
     * count label that setFilter adds.
     */
    private JPanel createFilterPanel() {
        final JLabel filterLabel = new JLabel(Common.getStr("Common.Filter"));
        final JTextField filterField = new TextFieldWithContextMenu();
        final String placeholder = String.format("%s, %s, %s, %s",
                Common.getStr("PersonalTab.Filter.NameEmp"),
                Common.getStr("PersonalTab.Filter.NumberAuto"),
                Common.getStr("PersonalTab.Filter.Number"),
                Common.getStr("PersonalTab.Filter.Position"));
        // These client properties are hints for a look and feel that supports them; otherwise they
        // have no effect.
        filterField.putClientProperty("JTextField.placeholderText", placeholder);
        filterField.putClientProperty("JTextField.showClearButton", true);

        // Every document change, including a clear, pushes the field's full current text into the
        // stream.
        final Consumer<FluxSink<String>> sinkConsumer = sink -> filterField.getDocument()
                .addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(final DocumentEvent e) {
                        sink.next(filterField.getText());
                    }

                    @Override
                    public void removeUpdate(final DocumentEvent e) {
                        sink.next(filterField.getText());
                    }

                    @Override
                    public void changedUpdate(final DocumentEvent e) {
                        sink.next(filterField.getText());
                    }
                });
        // apply the filter only after typing pauses for a second
        Flux.push(sinkConsumer)
                .sampleTimeout(e -> Mono.empty()
                        .delaySubscription(Duration.ofSeconds(1)))
                .subscribe(text -> SwingUtilities.invokeLater(() -> filter(text)));

        // Created here but only added to the panel once a non-empty filter has been applied.
        countFilteredLabel = new JLabel();
        filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(filterLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 0), 0, 0));
        filterPanel.add(filterField,
                new GridBagConstraints(1, 0, 1, 1, 1, 0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));
        return filterPanel;
    }

    /**
     * Runs on the event thread; empty text removes the filter and any other text applies it.
     */
    private void filter(final String text) {
        if (text.isEmpty()) {
            dropFilter();
        } else {
            setFilter(text);
        }
    }

    /**
     * Resets the predicate at once, rebuilds the model's item list on the CPU-bound executor, then
     * refreshes the tree on the event thread.
     */
    private void dropFilter() {
        notifyLoadingListeners(true);
        filterPredicate = personalDataItem -> true;
        // The selection is saved before filtering and restored after the refresh, so a selected
        // row stays selected when the filter is cleared.
        final TreePath[] paths = tree.getSelectionPaths();
        CompletableFuture.runAsync(() -> {
            model.setFilter(null);
            model.filterItems();
        }, ExecutorProvider.cpuBound()).thenAccept(model -> SwingUtilities.invokeLater(() -> {
            // Removes the count row that setFilter added; removing a label that is not on the
            // panel does nothing.
            filterPanel.remove(countFilteredLabel);
            fireGlobalUpdate();
            tree.revalidate();
            tree.repaint();
            tree.setSelectionPaths(paths);
            notifyLoadingListeners(false);
        }));
    }

    /**
     * Applies a filter that matches an item when its name, number or position contains the text,
     * ignoring case.
     */
    private void setFilter(final String filter) {
        Objects.requireNonNull(filter);
        // For example, "ann" matches an item named "Anna" or at position "Planner"; the filter
        // text is lowercased again for every item checked.
        filterPredicate = item -> item.name.toLowerCase().contains(filter.toLowerCase())
                || item.number.toLowerCase().contains(filter.toLowerCase())
                || item.position.toLowerCase().contains(filter.toLowerCase());

        notifyLoadingListeners(true);
        // The predicate is passed to the model on the CPU-bound executor, so the event thread
        // stays responsive during filtering.
        CompletableFuture.supplyAsync(() -> {
                    model.setFilter(filterPredicate::test);
                    // The count is the number of filtered items for which isEmp is true, not the
                    // total number of nodes.
                    return model.getData().stream().filter(PersonalDataItem::isEmp).count();
                }, ExecutorProvider.cpuBound())
                .thenAccept(count -> ExecutorProvider.uiAsync().execute(() -> {
                    countFilteredLabel.setText(String.format(Common.getStr("PersonalTab.Filter.Count"), count));
                    // Places the count under the label and field, spanning both columns of row 1.
                    filterPanel.add(countFilteredLabel,
                            new GridBagConstraints(0, 1, 2, 1,
                                    1, 0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(5, 5, 5, 5),
                                    0, 0));
                    fireGlobalUpdate();
                    tree.revalidate();
                    tree.repaint();
                    expandTree();
                    notifyLoadingListeners(false);
                }));
    }

    /**
     * Called on both edges of a filter change so listeners can show and hide a loading state.
     */
    private void notifyLoadingListeners(boolean isLoading) {
        loadingListeners.forEach(listener -> listener.notifyLoading(isLoading));
    }

    /**
     * getRowCount is read again on each pass, so rows revealed by expanding earlier rows are
     * expanded too, and the whole filtered tree ends up open.
     */
    private void expandTree() {
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Null listeners are rejected here, so notifyLoadingListeners never meets one.
     */
    public void addLoadingListener(final StatefulTree.LoadingListener loadingListener) {
        Objects.requireNonNull(loadingListener);
        loadingListeners.add(loadingListener);
    }
}
