/*
 * Keeps an in-memory tree of alarm groups and lines loaded from the database, keeps their states
 * current from server messages, and notifies listeners and derived holders of changes.
 * updateFromDb builds a new list and two caches: one maps id to item, the other maps a group id to
 * all lines below it. It carries over the states of items already known, swaps the new contents
 * into the shared fields under the data lock, sorts them, and prunes them to what the active user
 * may see. init must be called after construction to load the data, subscribe to server updates
 * and request current states. The filter applies to the tree-navigation methods such as getChild
 * and getChildCount, but not to getChildren or getById.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.AlarmRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.users.ActiveUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class AlarmHolder implements ServerAsyncListener, ServerConnectionStateListener {
	/**
	 * Flat list of root, groups and lines, also used as the lock for most reads and updates;
	 * derived holders share this same object, so reloads replace its contents rather than the
	 * reference.
	 */
	private Vector<Alarm> data = new Vector<>();
	// кэш для получения элементов по идентификатору - для ускорения работы
	private HashMap<Integer, Alarm> idToData = new HashMap<>();
	// кэш дочерних следков групп
	private HashMap<Integer, ArrayList<Alarm>> idToChildLines = new HashMap<>();
	private Vector<AlarmChangeListener> changeListeners = new Vector<>();
	/**
	 * Synthetic group with id 0 and parent -1 that does not come from the repository; the
	 * comparator sorts id 0 first, so it heads the list after a reload.
	 */
	private Alarm root;
	// по умолчанию тривиальный фильтр - принимающий всех
	public AlarmFilter filter = new AlarmDefaultFilter();

	/**
	 * Puts id 0 first, then orders by ascending orderIdx; for example orderIdx 3 against 1 gives
	 * 1, and equal indexes give 0, so the stable sort keeps such items in their loaded order.
	 */
	class DataItemComparator implements Comparator<Alarm> {
		@Override
		public int compare(Alarm obj1, Alarm obj2) {
			if (obj1.getId() == 0)
				return -1;
			if (obj2.getId() == 0)
				return 1;
			int orderIdx1 = obj1.getOrderIdx();
			int orderIdx2 = obj2.getOrderIdx();
			if (orderIdx1 == orderIdx2)
				return 0;
			return (orderIdx1 > orderIdx2) ? 1 : -1;
		}
	}

	public AlarmHolder() {
		// корень дерева
		root = new Alarm(0, -1, Type.GROUP, Common.getStr("AlarmTab.AllLines"), LineType.NOT_SET, 1, "",
			LineMode.ALARM, 0, Alarm.RubezhType.ALARM, 0);
	}

	// инициализация объекта
	public void init() {
		// читаем из БД / восстанавливаем состояние линий
		updateFromDb();
		// подписываемся на изменения состояний
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_ALM_STATEUPDATE, this);
		// отправляем серверу команду выдать текующие состояния
		sendAlmSendStates();
		// подписываемся на отслеживание состояния соединения с сервером
		Server.get().addConnectionStateListener(this);
	}

	private void sendAlmSendStates() {
		try {
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SENDSTATES);
			Server.get().sendAsync(message);
		} catch (Exception ignored) {
		}
	}

	/**
	 * On a repository failure it logs, shows an error and returns, leaving the current list and
	 * caches as they were.
	 */
	public void updateFromDb() {
		Vector<Alarm> newData = new Vector<>();

		// ROOT, Group or Line
		newData.add(root);

		try {
			// загружаем данные
			Set<LineType> typeFilter = new HashSet<>();
			typeFilter.add(LineType.NOT_SET);
			typeFilter.add(LineType.ER300);
			if (isBolidEnabled()) {
				typeFilter.add(LineType.BOLID);
			}
			if (isRubezhEnabled()) {
				typeFilter.add(LineType.RUBEZH);
			}

			List<Alarm> data = RepositoryProvider.getInstance().getRepository(AlarmRepository.class)
					.getAllFilteredByLineTypeOrderById(typeFilter);
			newData.addAll(data);

		} catch (Exception e) {
			Common.logException(e);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
			newData.clear();
			return;
		}

		// задействуем кэш
		HashMap<Integer, Alarm> newIdToData = new HashMap<>();
		for (Alarm alarm : newData)
			newIdToData.put(alarm.getId(), alarm);

		// изначально заполняем кэш дочерних лайн
		HashMap<Integer, ArrayList<Alarm>> newIdToChildLines = new HashMap<>();
		// Each line is added to the list of every ancestor group, so a group's entry holds all
		// lines below it, not only direct ones; for line L in group 5 in group 2, both 5 and 2 get
		// L. The walk stops at parent id 0 or below, so the root never gets an entry, and it also
		// stops at a parent that was not loaded.
		for (Alarm alarm : newData) {
			if (!alarm.isLine()) 
				continue;

			int parentId = alarm.getParentId();
			Alarm group = parentId > 0 ? newIdToData.get(parentId) : null;

			// добавляем лайну ко всем родительским группам
			while (group != null) {
				ArrayList<Alarm> l = newIdToChildLines.get(group.getId());
				if (l == null) {
					l = new ArrayList<>();
					newIdToChildLines.put(group.getId(), l);
				}
				l.add(alarm);
				parentId = group.getParentId();
				group = parentId > 0 ? newIdToData.get(parentId) : null;
			}
		}

		ArrayList<Alarm> changed = new ArrayList<>();
		// Freshly loaded items get the old state code combined with the new mode; this runs before
		// the caches are swapped because getById still has to return the old items. Only lines
		// whose state changed are queued for notification, while groups just inherit their code.
		synchronized (data) {
			// перемещаем состояния линий
			for (Alarm newItem : newData) {
				if (newItem.isLine()) {
					Alarm oldItem = getById(newItem.getId());
					if (oldItem != null) {
						AlarmLineState newState =
							new AlarmLineState(oldItem.getState().getCode(), newItem.getMode());
						newItem.setState(newState);
						if (!oldItem.getState().equals(newState))
							changed.add(newItem);
					}
				} else if (!newItem.isLine()) {   
					Alarm oldItem = getById(newItem.getId());
					if (oldItem != null) {
						AlarmLineState newState =
								new AlarmLineState(oldItem.getState().getCode(), newItem.getMode());
						newItem.setState(newState);
					}
				}
			}
			// Contents are replaced in place so derived holders, which share these objects, see
			// the reload.
			data.clear();
			data.addAll(newData);
			idToData.clear();
			idToData.putAll(newIdToData);         // подменяем кэш
			idToChildLines.clear();
			idToChildLines.putAll(newIdToChildLines);  // подменяем и его
		}
		// после синхронизации с БД оставляем только соответствующие элементы
		sortDataItems();
		// The email client keeps the unpruned tree; elsewhere, items the active user cannot see
		// are dropped after sorting.
		if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL)
			prefilterHolder();
		// извещаем об изменении состояний линий
		for (Alarm dataItem : changed) {
			// Skips lines that the prefilter has just removed.
			if (idToData.containsKey(dataItem.getId())) {
				fireAlarmLineStateChanged(dataItem);
			}
		}
	}

	/**
	 * Weak keys let derived holders disappear once nothing else references them, without explicit
	 * removal.
	 */
	private final Set<AlarmHolder> derivedAlarmHolders = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * The new holder shares the list, root and caches, but has its own accept-all filter and
	 * listeners. It is not subscribed to the server, so it only receives events this holder
	 * forwards.
	 */
	public AlarmHolder derive() {
		AlarmHolder obj = new AlarmHolder();
		obj.data = data;
		obj.root = root;
		obj.idToData = idToData;
		obj.idToChildLines = idToChildLines;
		derivedAlarmHolders.add(obj);
		return obj;
	}

	public void addChangeListener(AlarmChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(AlarmChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Извещаем всех слушателей об изменении дерева
	 */
	public void fireGlobalChange() {
		for (AlarmChangeListener changeListener : changeListeners)
			changeListener.onGlobalDataChange();

		// Recurses, so holders derived from derived holders are reached as well.
		derivedAlarmHolders.forEach(AlarmHolder::fireGlobalChange);
	}

	/**
	 * Извещаем всех слушателей об изменении состояния линии
	 *
	 * @param line линия, состояние которой изменилось
	 */
	private void fireAlarmLineStateChanged(Alarm line) {
		for (AlarmChangeListener l : changeListeners)
			l.onAlarmLineStateChanged(line);

		// Forwarded only to derived holders whose filter accepts the line.
		derivedAlarmHolders.forEach(alarmHolder -> {
			if (alarmHolder.filter.isFiltered(line)) {
				alarmHolder.fireAlarmLineStateChanged(line);
			}
		});
	}

	private void prefilterHolder() {
		// A line is visible if the user may see its parent group, and a group if the user may see
		// the group itself.
		Predicate<Alarm> userCanSeePredicate = e -> ActiveUser.getUser().canSeeAlmGroup(e.isLine() ? e.getParentId() : e.getId());
		Function<Alarm, List<Alarm>> childrenProvider = this::getChildren;

		Set<Integer> filteredSet = TreeUtils.filterTree(root, childrenProvider, userCanSeePredicate)
				.stream()
				.map(Alarm::getId)
				.collect(Collectors.toSet());

		// Removes pruned items from the list, both caches and every remaining group's line list.
		data.removeIf(alarm -> !filteredSet.contains(alarm.getId()));
		idToData.entrySet().removeIf(entry -> !filteredSet.contains(entry.getValue().getId()));
		idToChildLines.entrySet().removeIf(entry -> !filteredSet.contains(entry.getKey()));
		idToChildLines.values().forEach(lines -> lines.removeIf(alarm -> !filteredSet.contains(alarm.getId())));
	}

	public Alarm getRoot() {
		// Null before the first successful load, or when pruning removed everything.
		if (data.size() == 0)
			return null;
		return root;
	}

	public int getCount() {
		synchronized (data) {
			return data.size();
		}
	}

	public int getLinesCount() {
		synchronized (data) {
			int count = 0;
			for (Alarm datum : data) {
				if (datum.isLine())
					count++;
			}
			return count;
		}
	}

	public int getGroupsCount() {
		synchronized (data) {
			int count = 0;
			for (Alarm datum : data) {
				if (!datum.isLine())
					count++;
			}
			return count;
		}
	}

	/**
	 * Linear scan over lines only; an unknown id gives placeholder text such as "??? (id=42)".
	 */
	public String getLineNameById(int id) {
		synchronized (data) {
			for (Alarm item : data) {
				if (item.isLine() && item.getId() == id)
					return item.getName();
			}
			return String.format("??? (id=%d)", id);
		}
	}

	public Alarm getItem(int idx) {
		synchronized (data) {
			return data.get(idx);
		}
	}

	public final Type getItemType(Alarm item) {
		synchronized (data) {
			return item.isLine() ? Type.LINE : Type.GROUP;
		}
	}

	public Vector<Alarm> getData() {
		return data;
	}

	/**
	 * Counts only the children the filter accepts, in sorted list order; with children A
	 * (rejected), B and C, index 0 is B. getChildCount and getChildIndex count the same way, so
	 * their results agree.
	 */
	public Alarm getChild(Alarm parent, int child) {
		synchronized (data) {
			int id = parent.getId();
			int r = 0;
			for (Alarm datum : data)
				if (datum.getParentId() == id && filter.isFiltered(datum)) {
					if (r == child)
						return datum;
					r++;
				}
			return null;
		}
	}

	public int getChildCount(Alarm parent) {
		synchronized (data) {
			int id = parent.getId();
			int r = 0;
			for (Alarm datum : data)
				if (datum.getParentId() == id && filter.isFiltered(datum))
					r++;
			return r;
		}
	}

	public int getChildIndex(Alarm parent, Alarm child) {
		synchronized (data) {
			int id = parent.getId();
			int r = 0;
			for (Alarm datum : data) {
				if (datum.getParentId() == id && filter.isFiltered(datum)) {
					if (datum == child)
						return r;
					r++;
				}
			}
			return -1;
		}
	}

	/**
	 * Returns the position in the full list, not among siblings; it returns -1 when the id is
	 * absent or the filter rejects the item.
	 */
	public int getIdxById(int id) {
		synchronized (data) {
			for (int i = 0; i < data.size(); i++)
				if (data.get(i).getId() == id) {
					if (filter.isFiltered(data.get(i))) {
						return i;
					}
				}
			return -1;
		}
	}

	/**
	 * Returns the first item whose getAPId equals ap and whose getType equals lineType, or null.
	 */
	public Alarm getByAp(int ap, LineType lineType) {
		synchronized (data) {
			for (Alarm alarm : data)
				if (alarm.getAPId() == ap && alarm.getType() == lineType)
					return alarm;
			return null;
		}
	}

	/**
	 * Not filtered; it locks idToData rather than data.
	 */
	public Alarm getById(int id) {
		synchronized (idToData) {
			return idToData.get(id);
		}
	}

	/**
	 * Получить дочерние лайны
	 * @param id - идентификатор родителя
	 * @return список лайн данной ветки
	 */
	public ArrayList<Alarm> getChildLinesById(int id) {
		// Returns the live cached list of all lines below the group, not a copy, or null for the
		// root and for groups without lines.
		synchronized (idToData) {
			return idToChildLines.get(id);
		}
	}

	/**
	 * Applies the action depth-first to the item and then to every filtered descendant, in list
	 * order.
	 */
	public void doActionForItem(Alarm item, AlarmAction action) {
		synchronized (data) {
			action.doAction(item);
			if (!item.isLine()) {
				for (Alarm datum : data)
					if (datum.getParentId() == item.getId() && filter.isFiltered(datum))
						doActionForItem(datum, action);
			}
		}
	}

	/**
	 * Climbs through parent ids by linear search, recording list indexes, then reverses them so
	 * the path runs from the topmost found ancestor down to idx. For example, root at 0, a group
	 * at 3 and a line at 7 give [0,3,7]. The climb stops when a parent id is not in the list, such
	 * as the root's -1.
	 */
	public int[] getIdxPathToItem(int idx) {
		synchronized (data) {
			int[] tmp = new int[100];
			int l = 0;
			while (idx != -1) {
				// Returns null once 99 entries are recorded.
				if (l == tmp.length - 1)
					return null; // too deep
				tmp[l++] = idx;
				int pId = data.get(idx).getParentId();
				idx = -1;
				for (int i = 0; i < data.size(); i++)
					if (data.get(i).getId() == pId)
						idx = i;
			}
			int[] res = new int[l];
			for (int i = 0; i < l; i++)
				res[l - i - 1] = tmp[i];
			return res;
		}
	}

	public Alarm[] getPathToItem(int idx) {
		synchronized (data) {
			int[] path = getIdxPathToItem(idx);
			if (path == null)
				return null;
			Alarm[] res = new Alarm[path.length];
			for (int i = 0; i < path.length; i++)
				res[i] = data.get(path[i]);
			return res;
		}
	}

	public void setFilter(AlarmFilter filter) {
		this.filter = filter == null ? new AlarmDefaultFilter() : filter;
	}

	@Override
	public void onAsyncReceived(Message message) {
		// Handling is moved to the Swing event thread.
		SwingUtilities.invokeLater(() -> onAsyncReceivedImpl(message));
	}

	/**
	 * The body is a sequence of (line id, state code) ints ended by -1; each matching item whose
	 * code differs gets a new state that keeps its mode. A parse error is logged and ends reading,
	 * but pairs already applied stay applied.
	 */
	public void onAsyncReceivedImpl(Message message) {
		ArrayList<Alarm> changed = new ArrayList<Alarm>();
		synchronized (data) {
			try {
				int lineId;
				do {
					lineId = message.extractInt();
					if (lineId == -1)
						break;
					int stateCode = message.extractInt();
					for (Alarm dataItem : data)
						if (dataItem.getId() == lineId
							&& dataItem.getState().getCode() != stateCode) {
							dataItem.setState(new AlarmLineState(stateCode, dataItem.getMode()));
							changed.add(dataItem);
						}
				} while (lineId != -1);
			} catch (Exception e) {
				Common.log("Got corrupted AlarmLinesStateUpdate");
			}
			// обновляем состояния групп
			for (Alarm datum : data) {
				if (!datum.isLine()) {
					int currentState = datum.getState().getCode();
					datum.getState().determineGroupState(datum);
					if (currentState != datum.getState().getCode())
						changed.add(datum);
				}
			}
		}
		if (changed.size() > 0) {
			// Notifications are queued again so they run after the lock is released.
			SwingUtilities.invokeLater(() -> {
				for (Alarm dataItem : changed)
					fireAlarmLineStateChanged(dataItem);
			});
		}
	}

	@Override
	public void onConnectionStateChanged() {
		// The connection flag is read when the callback fires; on connect it requests states, and
		// on disconnect it resets them.
		boolean isConnected = Server.get().isConnected();
		SwingUtilities.invokeLater(() -> {
			if (isConnected)
				sendAlmSendStates();
			else
				clearStates();
		});
	}

	public static boolean isBolidEnabled()
	{
		return true;
	}

	public static boolean isRubezhEnabled()
	{
		return true;
	}

	// обнуляет состояния всех лайн
	public void clearStates() {
		// Replaces each nonzero state with a new code-0 state, then notifies on the caller's
		// thread outside the lock.
		ArrayList<Alarm> changed = new ArrayList<Alarm>();
		synchronized (data) {
			for (Alarm item : data)
				if (item.getState().getCode() != 0) {
					item.setState(new AlarmLineState(0));
					changed.add(item);
				}
		}
		for (Alarm dataItem : changed)
			fireAlarmLineStateChanged(dataItem);
	}

	public int getChildrenMaxOrderIdx(Alarm parent) {
		// Largest orderIdx among all direct children, ignoring the filter; it is -1 for a null
		// parent or a parent with no children. For example, children 0, 2 and 5 give 5.
		int orderIdx = -1;
		if (parent != null) {
			ArrayList<Alarm> children = getChildren(parent);
			int oidx;
			for (Alarm a : children) {
				oidx = a.getOrderIdx();
				if (oidx > orderIdx)
					orderIdx = oidx;
			}
		}

		return orderIdx;
	}
	
	private void sortDataItems() {
		data.sort(new DataItemComparator());
	}

	/**
	 * Direct children by parent id in list order, without the filter.
	 */
	public ArrayList<Alarm> getChildren(Alarm parent) {
		if (parent != null) {
			ArrayList<Alarm> children = new ArrayList<Alarm>();
			for (Alarm a : data) {
				if (a.getParentId() == parent.getId())
					children.add(a);
			}
			return children;
		}
		return null;
	}

	/**
	 * True only if the indexes are exactly 0..n-1 with no duplicates: [1,0,2] passes, while [0,2]
	 * and [0,0] fail.
	 */
	private boolean checkOrderIdxs(List<Alarm> alarms) {
		if (alarms == null)
			return false;

		int orderIdx;
		boolean[] flags = new boolean[alarms.size()];
		for (Alarm a : alarms) {
			orderIdx = a.getOrderIdx();
			if (orderIdx < 0 || orderIdx >= flags.length || flags[orderIdx])
				return false;
			flags[orderIdx] = true;
		}
		for (boolean b : flags) {
			if (!b)
				return false;
		}
		return true;
	}

	// присваиваем соответствующие новые orderIdx'ы
	private void validateOrderIdxs(List<Alarm> alarms){
		// Renumbers 0..n-1 in current sort order, changing the shared item objects.
		alarms.sort(new DataItemComparator());
		for (int i = 0; i < alarms.size(); i++)
			alarms.get(i).setOrderIdx(i);
	}

	// переносит объект child в группе parent вверх или вниз по списку, в зависимости от up
	public void move(Alarm parent, Alarm child, boolean up) {
		// Ignores a child that is not a direct child of parent.
		if (parent == null || child == null || child.getParentId() != parent.getId())
			return;
		ArrayList<Alarm> children = getChildren(parent);
		if (children == null)
			return;
		children.sort(new DataItemComparator());
		// children is not empty here because it contains child, and an item already at the edge
		// cannot move.
		if (up && children.get(0) == child || !up && children.get(children.size() - 1) == child)
				return;
		Alarm neighbour = null;
		int shift = up ? -1 : 1;
		boolean updateAll = false;
		// Sparse or duplicated indexes are first made dense, and then every sibling row is written
		// instead of just two.
		if (!checkOrderIdxs(children)) {
			validateOrderIdxs(children);
			updateAll = true;
		}
		neighbour = children.get(children.indexOf(child) + shift);
		if (neighbour == null)
			return;
		
		// With dense indexes, plus or minus 1 exactly swaps the pair; moving the item at 2 up
		// gives it 1 and gives its neighbour 2.
		child.setOrderIdx(child.getOrderIdx() + shift);
		neighbour.setOrderIdx(neighbour.getOrderIdx() - shift);
		String query = null;
		if (updateAll) {
			StringBuilder sb = new StringBuilder("");
			StringBuilder sb2 = new StringBuilder("");
			// A single CASE update maps each id to its new index; children is not empty, so there
			// is a trailing comma to drop.
			sb.append("UPDATE ALARMLINES SET ORDER_IDX = CASE ID");
			for (Alarm a : children) {
				sb.append(" WHEN ").append(a.getId()).append(" THEN ").append(a.getOrderIdx());
				sb2.append(a.getId()).append(",");
			}
			sb2.deleteCharAt(sb2.length() - 1);
			sb.append(" END WHERE ID IN(").append(sb2).append(")");
			query = sb.toString();
		}
		else {
			// Arguments 1 and 2 are the ids, and arguments 3 and 4 are their new indexes.
			query = String.format("UPDATE ALARMLINES SET ORDER_IDX = CASE ID WHEN %1$d THEN %3$d WHEN %2$d THEN %4$d END WHERE ID IN(%1$d, %2$d)", 
				child.getId(), neighbour.getId(), child.getOrderIdx(), neighbour.getOrderIdx());
		}
		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();
			sqlConnection.update(query);
		} catch (Exception e) {
			Common.logException(e);
			return;
		} finally {
			// Returns the pooled connection even when the update throws.
			SqlPool.release(sqlConnection);
		}
	}

	public TreeBuilder<Alarm> getTreeBuilder() {
		// Builds the tree over the root and the unfiltered getChildren.
		return new DefaultTreeBuilder<>(root, this::getChildren);
	}
}
