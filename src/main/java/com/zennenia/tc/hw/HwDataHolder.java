/*
 * Keeps an in-memory copy of the DEVICES table as a flat list of hierarchy items in ORDER_IDX
 * order, with maps from id to item and from id to list index. It answers tree queries such as
 * child count, child at a position and position of a child. Each of these scans that list for
 * items with a matching parent id that either pass the current filter or sit under a group in the
 * parents set. updateFromDb rebuilds all of this state, and an asynchronous server message about
 * door synchronization also triggers it. derive hands out holders that share the same list, maps
 * and sets but keep their own filter and listeners; the fire methods notify this holder's
 * listeners and then recurse into derived holders. move reorders siblings, swaps their order
 * indices and writes the changed rows plus an audit record in one transaction.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;

public class HwDataHolder {
  /**
   * Id of the synthetic root group. DataItemComparator places an item with this id ahead of every
   * other item, and fillParentsSet removes it from parents.
   */
  public static final int ROOT_ID = 0;
  /**
   * Separator placed between ancestor names by the three-argument getPathStr when the caller gives
   * no delimiter.
   */
  public static final String DELIMITER = " / ";
  /**
   * элементы иерархии AP. Отсортированы в соотв. с ORDER_IDX
   */
  @Getter
  private List<HwDataItem> data = new ArrayList<>();
  /**
   * множество id-шников AP, имеющих хотя бы одного потомка, проходящего через {@see filter}. Это множество используется когда нужно вернуть число или список потомков для
   * элемента AP
   */
  private Set<Integer> parents = new HashSet<>();
  /**
   * список зарегистрированных слушателей Может быть несколько слушателей. Данный объект HwDataHolder является менеджером состояния AP и рассылает извещения слушателям о событиях
   */
  private final List<HwDataChangeListener> changeListeners = new ArrayList<>();
  /**
   * текущий фильтр на {@see data}, определяющий, какие потомки видны у {@see HwDataItem}
   */
  private HwDataFilter filter = new HwDataDefaultFilter();
  /**
   * корневой элемент иерархии AP
   */
  private HwDataItem root;
  /**
   * множество номеров элементов, имеющих тип DEVICE, имена которых удовлетворяют шаблону имени AP по умолчанию (имя по умолчанию и номер)
   */
  private Set<Integer> devNameIdx = new HashSet<>();

  /**
   * таблица-словарь, ставящая в соответствие id-шнику AP представляющий его {@see HwDataItem}
   */
  private Map<Integer, HwDataItem> idToItemMap = new HashMap<>();
  /**
   * таблица-словарь, ставящая в соответствие id-шнику AP его индекс на {@see data}
   */
  private Map<Integer, Integer> idToIdxMap = new HashMap<>();
  /**
   * список производных HwDataHolder
   */
  private final List<HwDataHolder> children = new ArrayList<>();
  /**
   * длина префикса имени AP по умолчанию (имя по умолчанию и пробел)
   */
  private final int devNameOffset = (Common.getStr("DevTab.addDevice.defaultName") + " ").length();

  public HwDataHolder() {
    // The root is a GROUP with parent id -1, which getTreeData and getTreeDataFiltered treat as
    // having no parent. Every construction, derived holders included, registers its own server
    // listener below.
    this.root = new HwDataItem(ROOT_ID, -1, 0, Common.getStr("HwTab.Tree.RootNode"), HwItemType.GROUP);

    //если поступило оповещение об обновлении дверей
    Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_SALTO_SHIP_SYNC_STATUS, message -> {
      // The message is read byte by byte. A message shorter than expected raises
      // EndOfBufferException, which is shown to the user instead of escaping the listener.
      try {
        //получить статус синхронизации. если не 1 - ничего не делать
        int syncStatus = message.extractByte();
         if (syncStatus == 1) {
          //получить статус обновления - обновлены ли двери
          boolean isDoorsUpdated = message.extractByte() == 1;
          if (isDoorsUpdated) {
            //если обновлены - перечитать данные из БД
            updateFromDb();
          }
         }
      } catch (Message.EndOfBufferException e) {
        //показать ошибку
        Common.error(MainWindow.get(),"Exception in HwDataHolder:onAsyncReceived: " + e);
      }
    });

  }

  /**
   * возвращает корневой элемент
   */
  public HwDataItem getRoot() {
    // The root is hidden when the user has AP restrictions and the mask bit for the root id is
    // clear. It is also hidden while data is empty, as before the first successful updateFromDb.
    boolean canSeeRoot = !ActiveUser.getUser().isApRestriction() || ActiveUser.getUser().getApMask().get(root.getId());
    return (data.isEmpty() || !canSeeRoot) ? null : root;
  }

  /**
   * возвращает число видимых потомков AP {@param parent}
   */
  public int getChildCount(HwDataItem parent) {
    //не группа AP не имеет потомков
    if (!parent.isGroup()) {
      return 0;
    }
    int id = parent.getId();
    int r = 0;
    //если есть у него среди отфильтрованных
    boolean showAll = parents.contains(id);
    // Full linear scan of data per call. A child is counted when its parent is in parents, which
    // shows every child, or when the filter accepts the child itself.
    for (HwDataItem hwDataItem : data) {
      if (hwDataItem.getParentId() == id) {
        if (showAll || filter.isFiltered(hwDataItem)) {
          ++r;
        }
      }
    }
    return r;
  }

  /**
   * возвращает {@param child}-ый потомок AP {@param parent}
   */
  public HwDataItem getChild(HwDataItem parent, int child) {
    //проверка на ошибки
    if (!parent.isGroup() || child < 0) {
      // Non-groups and negative positions give null; a position at or past the visible count falls
      // through to the null at the end.
      return null;
    }
    int id = parent.getId();
    int r = 0;
    //если есть у него среди отфильтрованных
    boolean showAll = parents.contains(id);
    // Uses the same visibility rule as getChildCount, so positions agree with that count. r
    // advances only over visible children, so child = 2 returns the third visible child in data
    // order.
    for (HwDataItem datum : data) {
      if (datum.getParentId() == id) {
        if (showAll || filter.isFiltered(datum)) {
          if (r == child) {
            return datum;
          }
          ++r;
        }
      }
    }
    return null;
  }

  /**
   * возвращает номер {@param childItem} в списке потомков {@param parent}
   */
  public int getChildIndex(HwDataItem parent, HwDataItem childItem) {
    int id = parent.getId();
    //если есть у него среди отфильтрованных
    boolean showAll = parents.contains(id);
    int childId = childItem.getId();
    int r = 0;

    // Returns the position among visible children, consistent with getChild. The result is -1 when
    // childItem is hidden or belongs to another parent.
    for (HwDataItem hwDataItem : data) {
      if (hwDataItem.getParentId() == id) {
        if (showAll || filter.isFiltered(hwDataItem)) {
          if (hwDataItem.getId() == childId) {
            return r;
          } else {
            ++r;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Turns the index path from getIdxPathToItem into items, root first. A null path, which means
   * the chain was too long, gives null.
   */
  public HwDataItem[] getPathToItem(int idx) {
    int[] path = getIdxPathToItem(idx);
    if (path == null)
      return null;
    HwDataItem[] result = new HwDataItem[path.length];
    for (int i = 0; i < path.length; i++) {
      result[i] = data.get(path[i]);
    }
    return result;
  }

  public int[] getIdxPathToItem(int idx) {
    // Fixed buffer of 100. The check stops once 99 indexes are stored and returns null, which also
    // ends the walk on a parent chain that loops back on itself.
    int[] tmp = new int[100];
    int l = 0;
    int parentId;
    // Walks upward, recording idx and then looking up the index of that item's parent id. The walk
    // stops when getIdxById returns -1. Example: a device at index 5 whose parent group is at
    // index 2 under the root at 0 gives tmp = [5, 2, 0], reversed below to [0, 2, 5]. A negative
    // start index returns an empty array.
    while (idx >= 0) {
      if (l == tmp.length - 1)
        return null;
      tmp[l++] = idx;
      parentId = this.data.get(idx).getParentId();
      idx = getIdxById(parentId);
    }
    int[] res = new int[l];
    for (int i = 0; i < l; i++) {
      res[l - i - 1] = tmp[i];
    }
    return res;
  }

  /**
   * Returns null for an id not loaded by the last updateFromDb.
   */
  public HwDataItem getById(int id) {
    return idToItemMap.get(id);
  }

  public int getIdxById(int id) {
    Integer value = idToIdxMap.get(id);
    // A missing id maps to -1, which getIdxPathToItem uses as its stop condition.
    return value == null ? -1 : value;
  }

  public void addChangeListener(HwDataChangeListener listener) {
    // No duplicate check is made: a listener added twice is notified twice.
    changeListeners.add( listener);
  }

  public void setFilter(HwDataFilter filter) {
    // A null filter falls back to the default filter. The parents set is computed only in
    // updateFromDb, so it reflects whatever filter was set at the last reload.
    this.filter = (filter == null) ? new HwDataDefaultFilter() : filter;
  }

  public void fireGlobalChange() {
    // Notifies this holder's listeners first, then each derived holder, which in turn notifies its
    // own listeners and derived holders.
    for (HwDataChangeListener changeListener : changeListeners) {
      changeListener.onGlobalDataChange();
    }
    for (HwDataHolder child : children) {
      child.fireGlobalChange();
    }
  }

  public void fireItemChange(HwDataItem newItem, String oldName) {
    for (HwDataChangeListener changeListener : changeListeners) {
      changeListener.onItemChange(newItem);
    }
    for (HwDataHolder child : children) {
      child.fireItemChange(newItem, oldName);
    }

    // Keeps devNameIdx in step with a rename: the number taken from the old default-style name is
    // dropped and the new one is added when positive. A null oldName, as passed by
    // firePartialUpdate, gives -1 and so removes nothing.
    if (newItem.isDevice()) {
      int idx = getDevNameIdx(oldName);
      devNameIdx.remove(idx);

      idx = getDevNameIdx(newItem.getName());
      if (idx > 0)
        devNameIdx.add(idx);
    }
  }

  public void firePartialUpdate(int[] devs) {
    // Only ids the user may see are counted. An id unknown to this holder, or known but not
    // available in TurnStateData, counts as new or deleted; a known and available id counts as
    // just modified.
    int newOrDeleteCount = 0;
    int justModifyCount = 0;
    TurnStateData stateData = TurnStateData.get();

    for (int dev : devs) {
      if (ActiveUser.getUser().isApRestriction() && !ActiveUser.getUser().getApMask().get(dev)) {
        continue;
      }
      if (getById(dev) != null) {
        if (stateData.isApAvailable(dev)) {
          justModifyCount++;
        } else {
          newOrDeleteCount++;
        }
      } else {
        newOrDeleteCount++;
      }
    }
    // Any new or deleted id forces a full refresh. Only when every visible id is a plain
    // modification does each known item get an item change. Example: devs {3, 7}, with 3 known and
    // available and 7 unknown, gives one global change.
    if (newOrDeleteCount != 0) {
      fireGlobalChange();
    } else if (justModifyCount != 0) {
      for (int i = 0; i < devs.length; i++) {
        if (ActiveUser.getUser().isApRestriction() && !ActiveUser.getUser().getApMask().get(devs[i])) {
          continue;
        }
        HwDataItem item = getById(devs[i]);
        if (item != null) {
          fireItemChange(item, null);
        }
      }
    }
  }

  /**
   * создаёт производный HwDataHolder, разделяющий с этим data, idToItemMap, idToIdxMap, devNameIdx, parents и root,
   * и регистрирует его для получения извещений
   */
  public HwDataHolder derive() {
    // The new holder is built normally and then has its collections and root replaced by
    // references to this holder's. A later updateFromDb on either holder clears and refills the
    // same objects, while filter and listeners stay per holder.
    HwDataHolder dataHolder = new HwDataHolder();
    dataHolder.data = this.data;
    dataHolder.idToItemMap = this.idToItemMap;
    dataHolder.idToIdxMap = this.idToIdxMap;
    dataHolder.devNameIdx = this.devNameIdx;
    dataHolder.parents = this.parents;
    dataHolder.root = this.root;

    // Registration lets fireGlobalChange, fireItemChange and firePartialUpdate reach the derived
    // holder; underive undoes it.
    children.add(dataHolder);
    return dataHolder;
  }

  public final void underive(HwDataHolder dataHolder) {
    children.remove(dataHolder);
  }

  /**
   * Runs the action on the item first, then recurses depth-first into children in data order.
   * Unlike getChildren, only the filter is checked here, not the parents set.
   */
  public void doActionForItem(HwDataItem item, HwDataItemAction action) {
    action.doAction(item);

    if (!item.isGroup()) {
      return;
    }

    for (HwDataItem hwDataItem : this.data) {
      if (hwDataItem.getParentId() == item.getId() && filter.isFiltered(hwDataItem)) {
        doActionForItem(hwDataItem, action);
      }
    }
  }

  public String getPathStr(HwDataItem item, boolean includeItem) {
    return getPathStr(item, includeItem, DELIMITER);
  }

  public String getPathStr(HwDataItem item, boolean includeItem, String delimiter) {
    StringBuilder res = new StringBuilder();
    if (item == null) {
      return res.toString();
    }
    // An id not in the index map gives index -1, then an empty path, and so an empty string.
    HwDataItem[] path = getPathToItem(getIdxById(item.getId()));
    if (path == null) {
      return res.toString();
    }
    // Starting at 1 skips the root, and includeItem false drops the last element. Example: the
    // path Root, Floor 1, Door A gives "Floor 1 / Door A" with the item, or "Floor 1" without it.
    int l = includeItem ? path.length : path.length - 1;
    for (int i = 1; i < l; i++) {// root excluded
      String s = path[i].getName();
      if (i != 1)
        res.append(delimiter);
      res.append(s);
    }
    return res.toString();
  }

  public int size() {
    return data.size();
  }

  /**
   * перечитывает {@see data} и прочие поля из БД, после того, как произошли изменения
   */
  public synchronized void updateFromDb() {
    //очищение и инициализация полей
    data.clear();
    idToItemMap.clear();
    idToIdxMap.clear();
    devNameIdx.clear();
    parents.clear();

    // The root is reinserted at index 0 and in both maps before the rows are read, so after a
    // successful reload data is never empty and getRoot can return it.
    data.add(root);
    idToItemMap.put(Integer.valueOf(root.getId()), root);
    idToIdxMap.put(Integer.valueOf(root.getId()), Integer.valueOf(0));
    SqlConnection sqlConnection = null;
    SqlConnection auxSqlConnection = null;
    try {
      //alloc в 2 соединения
      sqlConnection = SqlPool.alloc();
      auxSqlConnection = SqlPool.alloc();
    //читаем БД по ID, PARENT_ID, ORDER_IDX, TYPE, NAME
      try (ResultSet resultSet = sqlConnection.query("SELECT ID,PARENT_ID,ORDER_IDX,TYPE,NAME FROM DEVICES ORDER BY ORDER_IDX")) {
        // A null result set shows an error and returns early with only the root loaded; the
        // finally block still releases both connections.
        if (resultSet == null) {
          Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
          return;
        }
        //наполняем data, idToItemMap, idToIdxMap и devNameIdx относительно полученных из БД данных
        while (resultSet.next()) {
          int id = resultSet.getInt("ID");
          int parentId = resultSet.getInt("PARENT_ID");
          int orderIdx = resultSet.getInt("ORDER_IDX");
          // HwItemType.valueOf throws for an unrecognized TYPE string, which lands in the catch
          // below and clears data.
          HwItemType type = HwItemType.valueOf(resultSet.getString("TYPE"));
          String name = Common.bytesToStr(resultSet.getBytes("NAME"));
          HwDataItem hwDataItem = new HwDataItem(id, parentId, orderIdx, name, type);
          data.add(hwDataItem);
          idToItemMap.put(id, hwDataItem);
          idToIdxMap.put(id, data.size() - 1);

          if (type == HwItemType.DEVICE) {
            // Only devices whose name is the default prefix followed by a positive number record
            // that number, for getMinFreeDeviceNameIdx.
            int idx = getDevNameIdx(name);
            if (idx > 0) {
              devNameIdx.add(idx);
            }
          }
        }
        //сформировать множество id-шников AP, имеющих хотя бы одного потомка, проходящего через filter
        fillParentsSet();
        //сортируем массив иерархии по ORDER_IDX
        sortDataItems();
        // Takes whatever item is now mapped to ROOT_ID. That is the root inserted above unless a
        // row with that id replaced it in the map.
        root = getById(ROOT_ID);
      }
    } catch (Exception e) {
      // Any failure, SQL or parsing, is logged and shown, then data is cleared and root is nulled,
      // so getRoot returns null until the next successful reload.
      Common.logException("HwDataHolder." + "updateFromDb(): ", e);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
      data.clear();
      root = null;
    } finally {
      // Both connections go back to the pool on every path, including the early return for a null
      // result set.
      SqlPool.release(sqlConnection);
      SqlPool.release(auxSqlConnection);
      sqlConnection = null;
      auxSqlConnection = null;
    }
  }

  private void fillParentsSet() {
    parents.clear();

    // parents is filled only when the application type is not CLIENT_EMAIL and the user has AP
    // restrictions. Otherwise it stays empty, and child visibility rests on the filter alone.
    if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL && ActiveUser.getUser().isApRestriction()) {
      Set<Integer> xFilteredSet = new HashSet<>();

      for (HwDataItem hwDataItem : data) {
        if (filter.isFiltered(hwDataItem)) {
          xFilteredSet.add(hwDataItem.getId());
        }
      }

      // Starts from the ids that HwSetTools.getParents returns for the accepted items, then
      // removes ids the filter accepts itself and the root id. Every child of each remaining group
      // is shown by getChildCount, getChild and getChildren, whatever the filter says.
      parents.addAll(HwSetTools.getParents(xFilteredSet));
      parents.removeAll(xFilteredSet);
      parents.remove(0);
    }
  }

  public int getMinFreeDeviceNameIdx() {
    // Returns the smallest number from 1 to 65535 not used by a default-named device, or -1 when
    // all are taken. Example: used {1, 2, 4} gives 3.
    for (int i = 1; i < 65536; i++) {
      if (!devNameIdx.contains(i)) {
        return i;
      }
    }
    return -1;
  }

  protected int getDevNameIdx(String name) {
    // Null names and names without the default prefix and a space give -1. Otherwise the rest of
    // the name is parsed: the prefix followed by "12" gives 12, and "12a" gives -1 because the
    // parse failure is swallowed. Zero or negative results are ignored by callers, which keep only
    // idx > 0.
    if (name == null || !name.startsWith(Common.getStr("DevTab.addDevice.defaultName") + " ")) {
      return -1;
    }
    String substring = name.substring(devNameOffset);
    int nameIdx = -1;
    try {
      nameIdx = Integer.parseInt(substring);
    } catch (Exception e) {
      // не число - номер остаётся -1
    }
    return nameIdx;
  }

  public void sortDataItems() {
    // Orders the root first, then by ascending orderIdx. Ties compare equal, so List.sort, being
    // stable, keeps their current relative order.
    data.sort(new DataItemComparator());
  }

  public HwDataItem[] search(HwDataItem startWithItem, String nameSubString) {
    nameSubString = nameSubString.trim().toLowerCase();

    // idx0 is the last position where startWithItem is found by identity, or 0 when it is null or
    // absent.
    int idx0 = 0;
    if (startWithItem != null) {
      for (int i = 0; i < data.size(); i++) {
        if (data.get(i) == startWithItem) {
          idx0 = i;
        }
      }
    }

    // Searches forward from just after idx0 and wraps around, testing only items the filter
    // accepts. idx0 itself is tested last, without the filter check. Example: size 5 and idx0 = 3
    // give the order 4, 0, 1, 2, then 3.
    int idx = idx0 + 1;
    if (idx >= data.size()) {
      idx = 0;
    }

    while (idx != idx0) {
      if ((idx < data.size()) && filter.isFiltered(data.get(idx)) && testItem(idx, nameSubString)) {
        return getPathToItem(idx);
      }
      idx++;
      if (idx >= data.size()) {
        idx = 0;
      }
    }

    if (testItem(idx0, nameSubString)) {
      return getPathToItem(idx0);
    }
    return null;
  }

  /**
   * An item matches on its display text, which includes the id for devices. For ETHACTIVE link
   * types it can also match on link parameter 1, and for NFC terminals on link parameter 2.
   */
  public boolean testItem(int idx, String nameSubStrLow) {
    HwDataItem item = data.get(idx);

    return matchName(item.toString().toLowerCase(), nameSubStrLow) || findByLinkParam1(item.id, nameSubStrLow) || findByNfcUid(item.id,
        nameSubStrLow);
  }

  private boolean findByLinkParam1(int apId, String text) {
    DeviceLinkDataHolder.LinkType type = Database.getDeviceLinkDataHolder().getLinkType(apId);
    if (type == DeviceLinkDataHolder.LinkType.ETHACTIVE || type == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) {
      String linkParam1 = Database.getDeviceLinkDataHolder().getLinkParam1(apId);
      return matchName(linkParam1.toLowerCase(), text);
    }
    return false;
  }

  private boolean findByNfcUid(int apId, String text) {
    DeviceLinkDataHolder.LinkType type = Database.getDeviceLinkDataHolder().getLinkType(apId);
    if (type == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
      String linkParam2 = Database.getDeviceLinkDataHolder().getLinkParam2(apId);
      return matchName(linkParam2.toLowerCase(), text);
    }
    return false;
  }

  private boolean matchName(String name, String searchRequest) {
    // An empty query matches only names that are blank after trimming; any other query is a plain
    // substring test on the already-lowercased text.
    if (searchRequest.isEmpty()) {
      if (name.trim().isEmpty()) {
        return true;
      } else {
        return false;
      }
    } else {
      if (name.length() - searchRequest.length() < 0) {
        return false;
      }
      return name.contains(searchRequest);
    }
  }

  /**
   * аналог метода {@link #getChildCount(HwDataItem)}
   */
  private List<HwDataItem> getChildren(HwDataItem parent) {
    // This local list shadows the field holding derived holders. Visibility follows the same rule
    // as getChildCount, and the result is in data order.
    List<HwDataItem> children = new ArrayList<>();
    //проверки
    if (!parent.isGroup()) {
      return children;
    }
    int id = parent.getId();
    boolean showAll = parents.contains(id);

    for (HwDataItem datum : data) {
      if (datum.getParentId() == id) {
        if (showAll || filter.isFiltered(datum)){
          children.add(datum);
        }
      }
    }
    return children;
  }

  /**
   * Returns one past the orderIdx of the last visible child, or 0 when none are visible. Hidden
   * children are not considered. Example: visible children with orderIdx 0, 1 and 4 give 5.
   */
  public int getMinFreeLastOrderIdx(HwDataItem parent) {
    List<HwDataItem> children = getChildren(parent);

    if (children.isEmpty()) {
      return 0;
    }

    return children.get(children.size() - 1).getOrderIdx() + 1;
  }

  /**
   * An empty array yields true.
   */
  public boolean areChildren(HwDataItem parent, HwDataItem[] children) {
    int parentId = parent.getId();
    for (HwDataItem child : children) {
      if (child.getParentId() != parentId) {
        return false;
      }
    }
    return true;
  }

  /**
   * Moves the selected siblings one step up or down among the visible children. Up processes them
   * in ascending order and down in descending order, so a contiguous block shifts as a unit. When
   * the neighbour is itself selected, as when the block is already at an edge, only the local list
   * changes and no order indices are swapped or written.
   */
  public void move(AuditPoint ap, HwDataItem parentItem, HwDataItem[] subChildren, boolean up) {
     if (!areChildren(parentItem, subChildren)) {
      return;
    }

     List<HwDataItem> children = getChildren(parentItem);

    if (children.isEmpty()) {
      return;
    }

    // Sorts the caller's array in place by orderIdx.
    Arrays.sort(subChildren, new DataItemComparator());

    Set<Integer> selected = new HashSet<>();

    for (HwDataItem hwDataItem : subChildren) {
      selected.add(hwDataItem.getId());
    }

    Set<Integer> modified = new HashSet<>();

    if (up) {
      for (HwDataItem hwDataItem : subChildren) {
        int i = children.indexOf(hwDataItem);

        // Skips an item already first (0) or not among the visible children (-1).
        if (i <= 0) {
          continue;
        }

        HwDataItem cur = children.get(i);
        HwDataItem lower = children.get(i - 1);

        // Removing the item above and reinserting it at i swaps the two neighbours in the local
        // list.
        children.remove(i - 1);
        children.add(i, lower);

        if (!selected.contains(lower.getId())) {
          int orderIdx1 = cur.getOrderIdx();
          int orderIdx2 = lower.getOrderIdx();

          cur.setOrderIdx(orderIdx2);
          lower.setOrderIdx(orderIdx1);

          modified.add(cur.getId());
          modified.add(lower.getId());
        }
      }
    } else {
      for (int idx = subChildren.length - 1; idx >= 0; idx--) {
        HwDataItem hwDataItem = subChildren[idx];
        int i = children.indexOf(hwDataItem);

        // Skips an item not found or already last.
        if (i < 0 || i >= children.size() - 1) {
          continue;
        }

        HwDataItem cur = children.get(i);
        HwDataItem higher = children.get(i + 1);

        children.remove(i);
        children.add(i + 1, cur);

        if (!selected.contains(higher.getId())) {
          int orderIdx1 = cur.getOrderIdx();
          int orderIdx2 = higher.getOrderIdx();

          cur.setOrderIdx(orderIdx2);
          higher.setOrderIdx(orderIdx1);

          modified.add(cur.getId());
          modified.add(higher.getId());
        }
      }
    }

    // Only the ids in modified are written, all in one SyncTransaction together with the audit
    // record. Any exception is logged and reported to the user.
    AuditDescription description = AuditDescription.of(AuditAction.AP_FOLDER_ORDER_UPDATE, parentItem.getName());
    AuditObject object = AuditObject.of(parentItem);
    AuditValuesMap newValues = new AuditValuesMap();

    try (SyncTransaction tc = new SyncTransaction()) {
      for (HwDataItem childItem : children) {
        if (!modified.contains(childItem.getId())) {
          continue;
        }

        String query = "UPDATE DEVICES SET ORDER_IDX=" + childItem.getOrderIdx() + " WHERE ID=" + childItem
            .getId();

        tc.update(query);

        // The audit shows order indices one-based.
        newValues.add(childItem.getName(), String.valueOf(childItem.getOrderIdx() + 1));
      }

      AuditLog auditLog = AuditLog
          .builder(ap, description)
          .firstObject(object)
          .newValues(newValues)
          .apLink(parentItem.getId())
          .build();

      tc.audit(auditLog);
      tc.commit();
    } catch (Exception e) {
      Common.logException(e);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    }
  }

  /**
   * Возвращает иерархию доступных пользователю элементов,
   * где значением объекта-ключа является список его объектов-потомков
   */
  public Map<Object, Collection<Object>> getTreeData() {
    // Keeps all items when the user has no restriction or no mask; otherwise only items whose mask
    // bit is set. LinkedHashMap keeps data order, and duplicate ids keep the first item.
    Map<Integer, HwDataItem> filteredData = data.stream()
      .filter(e -> !ActiveUser.getUser().isApRestriction() || ActiveUser.getUser().getApMask() == null
          || ActiveUser.getUser().getApMask().get(e.getId()))
      .collect(Collectors.toMap(HwDataItem::getId, e -> e, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    Map<Object, Collection<Object>> result = new LinkedHashMap<>();

    filteredData.values().forEach(v -> {
      // Each item with a non-negative parent id is appended to its parent's list. Parents appear
      // as keys, but items without visible children never do.
      if (v.getParentId() >= 0) {
        result.computeIfAbsent(filteredData.get(v.getParentId()), s -> new ArrayList<>()).add(v);
      }
    });

    return result;
  }

  /**
   * Возвращает объекты, подпадающие под условия фильтра, вместе с их предками в виде направленной иерархии
   */
  public Map<Object, Collection<Object>> getTreeDataFiltered(Predicate<HwDataItem> predicate) {
    // Unlike getTreeData, this ignores the user's AP mask and builds the tree from the predicate
    // alone.
    Map<Integer, HwDataItem> allItemsById = data.stream()
        .collect(Collectors.toMap(HwDataItem::getId, e -> e, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

    Set<HwDataItem> filteredItems = data
        .stream()
        .filter(predicate)
        .collect(Collectors.toSet());

    Set<Integer> requiredIds = new HashSet<>();
    for (HwDataItem item: filteredItems) {
      int currentId = item.getId();

      // Climbs from each matching item toward the root, adding ids. The climb stops at a negative
      // id, an unknown id, or an id already added, so shared ancestors are walked once. Example:
      // device 7 in group 3 under root 0 adds 7, 3, 0.
      while (currentId >= 0 && requiredIds.add(currentId)) {
        HwDataItem currentItem = allItemsById.get(currentId);
        if (currentItem != null) {
          currentId = currentItem.getParentId();
        } else {
          break;
        }
      }
    }

    Map<Integer, HwDataItem> requiredItemsById = allItemsById.entrySet().stream()
        .filter(entry -> requiredIds.contains(entry.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

    Map<Object, Collection<Object>> result = new LinkedHashMap<>();

    // Every required item is given an entry first, so leaves map to an empty list. The second pass
    // appends each item to its parent's list in data order.
    requiredItemsById.values().forEach(item -> result.put(item, new ArrayList<>()));
    requiredItemsById.values().forEach(item -> {
      int parentId = item.getParentId();

      if (parentId >= 0) {
        HwDataItem parent = requiredItemsById.get(parentId);

        if (parent != null) {
          result.get(parent).add(item);
        }
      }
    });

    return result;
  }

  public int getDeviceCount() {
    int count = 0;
    for (HwDataItem x : data) {
      if (x.isDevice()) {
        ++count;
      }
    }
    return count;
  }

  public TreeBuilder<HwDataItem> getTreeBuilder() {
    // The builder walks from root through getChildren, so it sees the same children as the tree
    // queries.
    return new DefaultTreeBuilder<>(root, this::getChildren);
  }

  /**
   * Sorts the root first and the rest by ascending orderIdx, returning 0 for equal indices.
   */
  private static class DataItemComparator implements Comparator<HwDataItem> {
    @Override
    public int compare(HwDataItem obj1, HwDataItem obj2) {
      if (obj1.getId() == ROOT_ID) {
        return -1;
      }
      if (obj2.getId() == ROOT_ID) {
        return 1;
      }
      int orderIdx1 = obj1.getOrderIdx();
      int orderIdx2 = obj2.getOrderIdx();
      if (orderIdx1 == orderIdx2) {
        return 0;
      } else if (orderIdx1 >= orderIdx2) {
        return 1;
      } else {
        return -1;
      }
    }
  }
}
