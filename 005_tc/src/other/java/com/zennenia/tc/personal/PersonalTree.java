/*
 * Shows personal data items in a Swing JTree backed by a PersonalDataFiltered model, with an
 * optional filter panel above and a search panel below. Tree selection events are queued on the
 * event thread and drained by one background thread, which hands each event back to the event
 * thread with invokeAndWait and on to the registered selection listeners. Double-clicks go to the
 * action listeners instead. Changes reported by the shared PersonalDataHolder are forwarded to the
 * model as global or per-item updates. deleteListenersAndSearchPanel must be called when the tree
 * is discarded, to stop the drain loop and unhook the listeners.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.PositionRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.filter.FilterPanel;
import com.zennenia.tc.filter.FilterPanelPresenter;
import com.zennenia.tc.filter.FilterPanelState;
import com.zennenia.tc.filter.actions.personal.PersonalAdditionalFilterAction;
import com.zennenia.tc.filter.actions.personal.PersonalCacheLoader;
import com.zennenia.tc.filter.additionalfilter.creator.PersonalAdditionalFilterStateCreator;
import com.zennenia.tc.filter.cache.personal.PersonalFilterCache;
import com.zennenia.tc.filter.config.PersonalFilterConfig;
import com.zennenia.tc.filter.config.SessionFilterService;
import com.zennenia.tc.filter.coordinator.PersonalFilterCoordinator;
import com.zennenia.tc.filter.filtermodel.PersonalFilterModel;
import com.zennenia.tc.filter.filtermodel.listeners.FilterTreeListener;
import com.zennenia.tc.filter.filtermodel.listeners.PersonalFilterResultListener;
import com.zennenia.tc.filter.filtermodel.listeners.PersonalFilterTreeListener;
import com.zennenia.tc.filter.filtermodel.predicate.PersonalPredicateBuilder;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.ui.Consts;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PersonalTree extends JPanel
		implements PersonalSearchTree
{
    /**
     * Serves both as the JTree's data model and as the source for path lookups and searches; it
     * stays null if the no-argument constructor is used.
     */
    protected PersonalDataFiltered   model;
	protected JTree         tree;
	/**
	 * Listeners are notified in the order they were added, and a listener added twice is notified
	 * twice.
	 */
	protected Vector <PersonalSelectionListener> selectionListeners = new Vector<PersonalSelectionListener>();
	protected Vector <PersonalActionListener> actionListeners = new Vector<PersonalActionListener>();

	/**
	 * Starts out accepting every item. It is replaced only through the private setter, which the
	 * filter result listener wired in createFilterPanel calls, so without a filter panel it keeps
	 * accepting everything.
	 */
	@Getter
	@Setter(AccessLevel.PRIVATE)
	@NonNull
	private Predicate<PersonalDataItem> filterPredicate = personalDataItem -> true;

	private PersonalFilterModel filterModel;

	private PersonalCacheLoader loadCacheCoordinator;

	/**
	 * After the four-argument constructor this is never null, because the panel is created even
	 * when it is not added to the layout.
	 */
	public @Nullable PersonalTreeSearchPanel searchPanel = null;
	/**
	 * Handed to the cell renderer. As a field initializer it is built before the constructor body
	 * runs.
	 */
	private final PersonalLockService personalLockService = new PersonalLockServiceImpl(
			Database.getPersonalLockHolder(),
			RepositoryProvider.getInstance().getRepository(RulebindingRepo.class),
			Globals.get()
	);

	public JTree getTree()
	{
		return tree;
	}

	public void fireGlobalUpdate()
	{
		model.fireGlobalUpdate();
	}

	public void fireItemUpdate(PersonalDataItem xItem)
	{
		model.fireItemUpdate(xItem);
	}

	/**
	 * Когда модель перечитана, основной источник данных дерева.
	 */
	public void onPersonalModelChange()
	{
		fireGlobalUpdate();
	}

	/**
	 * Когда обновился элемент, основной источник данных дерева.
	 */
	public void onPersonalModelItemChange(PersonalDataItem xItem)
	{
		fireItemUpdate(xItem);
	}

	/**
	 * Когда меняется выбор в дереве
	 */
	public void addSelectionListener(PersonalSelectionListener xListener)
	{
		selectionListeners.add(xListener);
	}
	/**
	 * Reached from the drain loop on the event thread; a null selection means the selection was
	 * cleared.
	 */
	protected void fireSelectionChanged(PersonalDataItem xSelection)
	{
		for (PersonalSelectionListener xListener : selectionListeners)
			xListener.selectionChanged(xSelection);
	}

	/**
	 * Когда нажатие на элемент в дереве
	 */
	public void addActionListener(PersonalActionListener xListener)
	{
		actionListeners.add(xListener);
	}
	protected void fireAction(PersonalDataItem xItem)
	{
		for (PersonalActionListener xListener : actionListeners)
			xListener.onPersonalAction(xItem);
	}

	/**
	 * Any running search is stopped first. The selected node is the last path component: for root,
	 * department, person the count is 3, so index 2 is the person.
	 */
	protected void onSelectionChange(TreePath xPath)
	{
		//если поиск запущен, но не успел закончиться
		if (searchPanel!=null)
		{
			searchPanel.stopSearch();
		}

		// The new lead path is null when the selection has been cleared.
		if (xPath == null)
		        fireSelectionChanged(null);
		else
			fireSelectionChanged((PersonalDataItem)xPath.getPathComponent(xPath.getPathCount() - 1));
	}

	/**
	 * Returns null when nothing is selected, otherwise the last node of the selection model's
	 * selection path.
	 */
	public PersonalDataItem getSelection()
	{
		PersonalDataItem xSelectedItem = null;
		// Получаем текущий путь в дереве (если пользователь выбрал элемент
		TreePath xSelectedPath = tree.getSelectionModel().getSelectionPath();
		if (xSelectedPath != null)
		{
			// Последний электон пути это выбранный пользователем информ. элемент
			int xPathCount = xSelectedPath.getPathCount();
			xSelectedItem = (PersonalDataItem) xSelectedPath.getPathComponent(xSelectedPath.getPathCount() - 1);
		}
		return xSelectedItem;
	}

	/**
	 * Returns null rather than an empty array when nothing is selected; otherwise the array has
	 * one entry per selected path, in the selection model's order.
	 */
	public PersonalDataItem[] getSelectionMultiply()
	{
		TreePath xSelectedPath;
		TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
		if (paths == null || paths.length == 0) return null;
		PersonalDataItem[] res = new PersonalDataItem[paths.length];
		PersonalDataItem xSelectedItem;
		for(int i=0; i<paths.length; i++)
		{
			xSelectedPath = paths[i];
			xSelectedItem = (PersonalDataItem) xSelectedPath.getPathComponent(xSelectedPath.getPathCount() - 1);
			res[i] = xSelectedItem;
		}
		return res;
	}

	/**
	 * Items the model cannot place in the tree are skipped. Example: given three items where one
	 * has no path, pathsUsed ends at 2, the array is trimmed to two paths, and the row of the last
	 * of those is scrolled into view and expanded.
	 */
	public void setSelection(PersonalDataItem... items)
	{
		if (items == null || items.length == 0)
		{
			tree.clearSelection();
			return;
		}

		PersonalDataItem[] path;
		TreePath[] paths = new TreePath[items.length];

		int pathsUsed = 0;

		for (PersonalDataItem item : items)
		{
			path = model.getTreePath(item);
			if (path != null && path.length >= 1)
				paths[pathsUsed++] = new TreePath(path);
		}

		if (pathsUsed == 0)
		{
			tree.clearSelection();
			return;
		}

		// Trimming keeps trailing null slots out of the array passed to setSelectionPaths.
		if (pathsUsed < paths.length) {
			TreePath[] paths2 = new TreePath[pathsUsed];
			System.arraycopy(paths, 0, paths2, 0, pathsUsed);
			paths = paths2;
		}

		tree.setSelectionPaths(paths);
		int iRow = tree.getRowForPath(paths[paths.length-1]);
		tree.scrollRowToVisible(iRow);
		tree.expandRow(iRow);
	}

	/**
	 * Leaves the model, tree and search panel unset and does not start the selection drain loop.
	 */
	public PersonalTree()
	{
	}

	public PersonalTree(PersonalDataFiltered xDataHolder, boolean bAttachSearchPanel, boolean attachFilterPanel)
	{
		this(xDataHolder, bAttachSearchPanel, false, attachFilterPanel);
	}

	/**
	 * initFuture runs first, so the drain loop exists before the selection listener can queue
	 * anything. Selection starts in single-path mode.
	 */
	public PersonalTree(PersonalDataFiltered xDataHolder, boolean bAttachSearchPanel, boolean expandSearchPanel, boolean attachFilterPanel)
	{
		initFuture();
		model = xDataHolder;
		setLayout(new BorderLayout());

		tree = new JTree(model);
		PersonalCellRenderer renderer = new PersonalCellRenderer(personalLockService);
		tree.setCellRenderer(renderer);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		TreeSelectionModel treeSM = tree.getSelectionModel();
		treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeSM.addTreeSelectionListener(treeSelectionListener);
		// A double-click acts on the node under the pointer, not on the current selection, and
		// does nothing over empty space.
		MouseAdapter ml = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.getClickCount()==2)
				{
					TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
					if (selPath != null)
						fireAction((PersonalDataItem)selPath.getPathComponent(selPath.getPathCount()-1));
				}
			}
		};
		tree.addMouseListener(ml);
		JScrollPane xTreeScroll = new JScrollPane(tree);
		if (attachFilterPanel)
			add(createFilterPanel(), BorderLayout.NORTH);
		add(xTreeScroll, BorderLayout.CENTER);

		searchPanel = new PersonalTreeSearchPanel(this, this);
		if (bAttachSearchPanel)
			add(searchPanel, BorderLayout.SOUTH);

		// Registers with the shared holder; deleteListenersAndSearchPanel removes this
		// registration again.
		PersonalDataHolder.getInstance().addChangeListener(personalDataChangeListener);
		// Whether the popup menu exists is decided once, at construction. A new menu is built for
		// each right click.
		if (PersonalTreePopupMenu.isMenuEnabled())
			tree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						PersonalTreePopupMenu popupMenu = new PersonalTreePopupMenu(PersonalTree.this);
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		}

/**
 * Bridges holder notifications to the model updates; sort mode changes are ignored here.
 */
private final PersonalDataChangeListener personalDataChangeListener = new PersonalDataChangeListener()
{
	public void onGlobalDataChange()
	{
		onPersonalModelChange();
	}
	public void onItemChange(PersonalDataItem xItem)
	{
		onPersonalModelItemChange(xItem);
	}
	public void onSortModeChanged()
	{
	}
};

	/**
	 * Runs on the event thread and never blocks. If the bounded queue is full, every pending event
	 * is dropped and only the newest one is kept.
	 */
	private final TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
	{
		public void valueChanged(TreeSelectionEvent e)
		{
			boolean success = selectionEventsQueue.offer(e);
			if (!success)
			{
				selectionEventsQueue.clear();
				selectionEventsQueue.add(e);
			}
		}
	};
	private final BlockingQueue<TreeSelectionEvent> selectionEventsQueue = new LinkedBlockingQueue<>(100);
	/**
	 * A single worker thread processes events one at a time. The unconfigurable wrapper stops
	 * callers from retuning the executor.
	 */
	private final ScheduledExecutorService future = Executors.unconfigurableScheduledExecutorService(Executors.newSingleThreadScheduledExecutor());
	private boolean queueFlag = false;
	/**
	 * The scheduled task starts after 500 ms and loops until queueFlag is cleared, so it does not
	 * return between events. take() blocks while the queue is empty, and invokeAndWait holds the
	 * worker until the event thread has handled each selection.
	 */
	private void initFuture()
	{
		queueFlag = true;
		future.scheduleWithFixedDelay(() ->
		{
			while(queueFlag)
			{
				try
				{
					TreeSelectionEvent treeSelectionEvent = selectionEventsQueue.take();
					// Rechecked after take() so that the wake-up event queued by closeFuture is
					// not dispatched as a selection.
					if (queueFlag)
					{
						TreeSelectionEvent fEvent = treeSelectionEvent;
						SwingUtilities.invokeAndWait(() -> onSelectionChange(fEvent.getNewLeadSelectionPath()));
					}
				}
				catch (InterruptedException | InvocationTargetException e)
				{
					Common.logException(e);
				}
			}

		}, 500, 350, TimeUnit.MILLISECONDS);
	}
	/**
	 * The flag is cleared first and the queue then gets one dummy event. This wakes a blocked
	 * take() so the loop sees the cleared flag and exits; shutdownNow then interrupts the worker
	 * and stops further runs.
	 */
	public void closeFuture()
	{
		queueFlag = false;
		selectionEventsQueue.clear();
		selectionEventsQueue.add(new TreeSelectionEvent(this, null, false, null, null));
		future.shutdownNow();
	}


	/**
	 * true allows any set of paths to be selected; false limits selection to a single path.
	 */
	public void setMultiplySelectionAllowed(boolean value)
	{
		tree.getSelectionModel().setSelectionMode(
				value?TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION:TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	public boolean isMultiplySelectionAllowed()
	{
		return tree.getSelectionModel().getSelectionMode()==TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
	}

	/**
	 * Collects the ids of all expanded nodes below the root, in a form expandDeps can take to
	 * restore the expansion. An empty array is returned when getExpandedDescendants yields null
	 * because the root path is not expanded.
	 */
	public int[] getExpandedDeps()
	{
		TreePath rootPath = new TreePath(model.getRoot());
		Enumeration<TreePath> paths = tree.getExpandedDescendants(rootPath);
		if (paths == null) return new int[]{};
		Vector<Integer> r = new Vector<Integer>(100);
		while(paths.hasMoreElements())
		{
			TreePath path = paths.nextElement();
			PersonalDataItem item = (PersonalDataItem)path.getPathComponent(path.getPathCount()-1);
			r.add(item.id);
		}
		int[] ra = new int[r.size()];
		for(int i=0; i<ra.length; i++)
			ra[i] = r.get(i);
		return ra;
	}

	/**
	 * Ids the model cannot resolve to a non-empty path are skipped; a null array does nothing.
	 */
	public void expandDeps(int[] deps)
	{
		if (deps == null) return;
		Object[] tmp;
		for(int dep : deps)
		{
			tmp = model.getTreePath(dep);
			if (tmp != null && tmp.length > 0)
				tree.expandPath(new TreePath(tmp));
		}
	}

	/**
	 * Stops any running search before clearing the model's search state.
	 */
	@Override
	public void reset()
	{
		//если поиск запущен, но не успел закончиться
		if (searchPanel!=null)
		{
			searchPanel.stopSearch();
		}

		model.getPersonalSearchData().reset();
	}

	@Override
	public int findNext(PersonalSearchHow how, String text, int selectedItemId)
	{
		return model.findNext(how, text, selectedItemId);
	}

	@Override
	public PersonalDataItem getById(int id)
	{
		return model.getById(id);
	}

	@Override
	public List<Integer> findAll(PersonalSearchHow how, String text, PersonalDataFilterId filter)
	{
		return model.findAll(how, text, filter);
	}

	@Override
	public boolean searchForKey(String key)
	{
		if (searchPanel != null)
			return searchPanel.searchForKey(key);
		return false;
	}

	/**
	 * Teardown: the drain loop is stopped, then the holder and selection listeners are unhooked,
	 * the search panel drops its own listeners, and the search state is reset.
	 */
	public void deleteListenersAndSearchPanel()
	{
		closeFuture();
		PersonalDataHolder.getInstance().removeChangeListener(personalDataChangeListener);
		tree.getSelectionModel().removeTreeSelectionListener(treeSelectionListener);
		if(searchPanel != null)
			 searchPanel.removeListeners();
		reset();
	}

	@Override
	public void cancel()
	{
		model.getPersonalSearchData().cancel();
	}

	/**
	 * Wires the filter components together. The cache feeds both the predicate builder and the
	 * coordinator, and the filter model is passed to the presenter twice. Results come back
	 * through the result listener, which replaces filterPredicate and updates the counts shown in
	 * the panel.
	 */
	private JPanel createFilterPanel()
	{
		String placeholder = Common.getStr("PersonalTab.Filter.Placeholder");
		FilterPanel filterPanel = new FilterPanel();
		FilterPanelState state = new FilterPanelState(
				placeholder,
				false,
				false,
				true,
				true,
				true,
				true,
				true
		);

		PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
		SideParamValuesRepository sideParamValuesRepo = RepositoryProvider.getInstance().getRepository(SideParamValuesRepository.class);
		PositionRepo positionRepo = RepositoryProvider.getInstance().getRepository(PositionRepo.class);

		PersonalFilterCache personalFilterCache = new PersonalFilterCache(personalRepo, sideParamValuesRepo, positionRepo);
		PersonalPredicateBuilder predicateBuilder = new PersonalPredicateBuilder(personalFilterCache);
		PersonalFilterResultListener filterUiStateListener = new PersonalFilterResultListener(this::setFilterPredicate);
		FilterTreeListener treeListener = new PersonalFilterTreeListener(model, tree);

		filterModel = new PersonalFilterModel(model,
				null, predicateBuilder,
				filterUiStateListener,
				treeListener
		);
		PersonalFilterConfig filterConfig = new PersonalFilterConfig(new SessionFilterService());
		PersonalFilterCoordinator personalFilterCoordinator = new PersonalFilterCoordinator(personalFilterCache, filterConfig, new PersonalAdditionalFilterStateCreator(personalFilterCache, filterConfig));
		// The owner window is looked up through a supplier, because the panel is not yet inside a
		// window while it is being built.
		PersonalAdditionalFilterAction additionalFilterAction = new PersonalAdditionalFilterAction(personalFilterCoordinator, filterModel, () -> SwingUtilities.getWindowAncestor(this));
		FilterPanelPresenter filterPanelPresenter = FilterPanelPresenter.of(
				filterPanel,
				state,
				filterModel,
				null,
				filterModel,
				filterConfig,
				null,
				null,
				additionalFilterAction
		);
		// Also stored in a field, so the refresh, apply and focus handlers can reach it later.
		loadCacheCoordinator = new PersonalCacheLoader(
				personalFilterCoordinator,
				filterModel,
				additionalFilterAction,
				() -> SwingUtilities.getWindowAncestor(this)
		);
		loadCacheCoordinator.setControlsEnabledProvider(filterPanelPresenter::setFilterControlsEnabled);
		loadCacheCoordinator.setFilterTextProvider(filterPanelPresenter::getFilterText);
		// While loading, the glass pane is shown with the loading cursor; afterwards it is hidden
		// and the default cursor is restored. This relies on the panel being inside a root pane
		// when loading starts or stops.
		filterUiStateListener.setLoadingListener(isLoading -> {
				if (isLoading)
				{
					SwingUtilities.getRootPane(this).getGlassPane().setCursor(Consts.LOADING_CURSOR);
					SwingUtilities.getRootPane(this).getGlassPane().setVisible(true);
				}
				else
				{
					SwingUtilities.getRootPane(this).getGlassPane().setCursor(Consts.DEFAULT_CURSOR);
					SwingUtilities.getRootPane(this).getGlassPane().setVisible(false);
				}
		});
		filterUiStateListener.setAddCountProvider(filterPanelPresenter::addCount);
		filterUiStateListener.setRemoveCountProvider(filterPanelPresenter::removeCount);
		additionalFilterAction.setAdditionalFilterControlsEnabledProvider(filterPanelPresenter::setAdditionalFilterControlsEnabled);
		additionalFilterAction.setSetActiveAdditionalFiltersCountProvider(filterPanelPresenter::setActiveAdditionalFiltersCount);
		additionalFilterAction.setActiveAdditionalFiltersCountProvider(filterPanelPresenter::getActiveFiltersCount);
		return filterPanel;
	}

	/**
	 * Does nothing when no filter panel was built. Otherwise the id is marked to stay visible in
	 * the filtered tree.
	 */
	public void onAddItemToTree(int id)
	{
		if (filterModel == null)
			return;
		filterModel.markForceVisible(id);
	}

	/**
	 * Forced-visible marks are cleared before the full reload, so items added earlier are filtered
	 * normally again.
	 */
	public void onRefreshTree()
	{
		if (filterModel != null && loadCacheCoordinator != null)
		{
			filterModel.clearForceVisible();
			loadCacheCoordinator.reloadAllCache();
		}
	}

	public void onApplyChanges()
	{
		if (loadCacheCoordinator == null) return;
		loadCacheCoordinator.reloadAllCache();
	}

	/**
	 * Does nothing without a filter panel; otherwise it asks the loader to load the cache rather
	 * than reload all of it.
	 */
	public void onFocusGet()
	{
		if (loadCacheCoordinator == null) return;
		loadCacheCoordinator.loadCache();
	}
}
