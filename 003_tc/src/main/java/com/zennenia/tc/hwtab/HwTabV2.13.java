package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwDataItemAction;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPresenter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.AllowSinglePass;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab {
  public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, "HwTab.IconText");

  private ToolButton addGroupButton;
  private ToolButton addButton;
  private ToolButton delButton;
  private ToolButton upButton;
  private ToolButton downButton;

  private ToolButton collisionButton;
  private ToolButton systemLogButton;
  private ToolButton refreshButton;

  private ToolButton modeNormalButton;
  private ToolButton modeLockButton;
  private ToolButton modeUnlockButton;
  private ToolButton allowSinglePassButton;
  private ToolButton allowSinglePassAButton;
  private ToolButton allowSinglePassBButton;
  private ToolButton rebootControllerButton;

  private HwTree hwTree;

  // Current items set
  private HwDataItem[] currentItems = null;
  // Selection type
  private SelectionKind selectionKind = SelectionKind.NOTHING;

  private final AlarmLineTabPresenter alarmLineTabPresenter;

  protected HwDataHolder hwDataHolder = null;

  public enum SelectionKind {
    NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER
  }

  /**
   * Turn state and device links are synced before the hardware data, then a global change is fired
   * so that listeners redraw from fresh data.
   */
  private void refreshImpl() {
    TurnStateData.get().sync();
    Database.getDeviceLinkDataHolder().updateFromDb();
    Database.getHwDataHolder().updateFromDb();
    Database.getHwDataHolder().fireGlobalChange();
    refreshBewardChannels();
    alarmLineTabPresenter.refresh();
  }

  private void updateSelectionKind() {
    if (currentItems == null) {
      selectionKind = SelectionKind.NOTHING;
      return;
    }

    // Root items count toward the total but toward neither groups nor devices. A selection that
    // includes the root therefore ends up as OTHER.
    int iGroupsCount = 0, iDevsCount = 0, iTotalCount = 0;
    for (HwDataItem xItem : currentItems) {
      if (xItem.isDevice()) {
        iDevsCount++;
      } else if (!xItem.isRoot()) {
        iGroupsCount++;
      }
      iTotalCount++;
    }
    // SINGLE_* means exactly one item. MULT_* means more than one item, all of the same kind. Any
    // mix, or the root, gives OTHER.
    if (iTotalCount == 0) {
      selectionKind = SelectionKind.NOTHING;
    } else if (iTotalCount == 1 && iGroupsCount == 1) {
      selectionKind = SelectionKind.SINGLE_GROUP;
    } else if (iTotalCount == 1 && iDevsCount == 1) {
      selectionKind = SelectionKind.SINGLE_DEV;
    } else if (iTotalCount > 1 && iGroupsCount == iTotalCount) {
      selectionKind = SelectionKind.MULT_GROUPS;
    } else if (iTotalCount > 1 && iDevsCount == iTotalCount) {
      selectionKind = SelectionKind.MULT_DEVS;
    } else {
      selectionKind = SelectionKind.OTHER;
    }
  }

  private void onChangeParentClick(AuditPoint parentAuditPoint) {
    AuditPoint changeParentAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON,
        "HwTab.ParamPanel.Acs.ChaParent", parentAuditPoint);
    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    for (HwDataItem dep1Item : currentItems) {
      // The root cannot be moved
      if (dep1Item == hwDataHolder.getRoot()) {
        Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.ParentCha.cantMoveRoot"));
        return;
      }

      // An element cannot be moved together with one of its ancestors
      HwDataItem[] pathToItem = hwDataHolder.getPathToItem(hwDataHolder.getIdxById(dep1Item.getId()));
      // For all other elements in selection search them on the path to dep1Item
      for (HwDataItem dep2Item : currentItems) {
        if (dep2Item == dep1Item) {
          continue;
        }
        for (HwDataItem pathItem : pathToItem) {
          if (pathItem == dep2Item) {
            Common.info(MainWindow.get(),
                String.format(Common.getStr("HwTab.Edit.ParentCha.cantMoveSuccessors"), pathItem.getName(),
                    dep1Item.getName()));
            return;
          }
        }
      }
    }

    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    // choose of destination element
    HwSelectionFrame xDialog = new HwSelectionFrame(MainWindow.get());
    xDialog.setTitle(Common.getStr("HwTab.Edit.ParentCha.Title"));
    xDialog.setAllowDevs(false);
    if (!xDialog.execute()) {
      return;
    }
    int iId = xDialog.getSingleResult();
    if (iId < 0) {
      return;
    }
    HwDataItem xNewParent = hwDataHolder.getById(iId);

    if (xNewParent == null) {
      return;
    }
    // Verify of rights on new parent
    if (!ActiveUser.getUser().canEditAp(iId)) {
      Common.info(MainWindow.get(),
          String.format(Common.getStr("HwTab.Edit.ParentCha.noAccessToTargetDep"), xNewParent.getName()));
      return;
    }

    // The connection is checked again because the destination dialog is modal and the link can
    // drop while it is open.
    if (Server.get().showErrorIfNotConnected()) {
      return;
    }

    // Ensure that new parent is not a selected element or a descendant of one
    HwDataItem[] xPathToRoot = hwDataHolder.getPathToItem(hwDataHolder.getIdxById(iId));
    for (HwDataItem hwDataItem : xPathToRoot) {
      for (HwDataItem currentDataItem : currentItems) {
        if (currentDataItem == hwDataItem) {
          Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.ParentCha.badTargetDep"),
              currentDataItem.getName(), xNewParent.getName()));
          return;
        }
      }
    }

    // Pending edits are offered for saving before the move, because the tree is reloaded from the
    // database afterwards. A database error here aborts the move.
    try {
      askToSaveModification();
    } catch (SQLException ex) {
      Common.logException(ex);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    }

    // All parent updates and their audit records share one transaction and are committed together.
    // Any exception, including one from commit, is only logged and reported; the tree reload below
    // still runs.
    try (SyncTransaction transaction = new SyncTransaction()) {
      // Moved items get consecutive order indexes starting at the first free slot after the new
      // parent's last child. For example, if that slot is 7, three moved items get 7, 8 and 9 in
      // selection order.
      int iNewIdx = Database.getHwDataHolder().getMinFreeLastOrderIdx(xNewParent);

      for (HwDataItem hwDataItem : currentItems) {
        String sUpdateQuery = "UPDATE DEVICES SET PARENT_ID=" + iId + ", ORDER_IDX=" + iNewIdx + " WHERE ID="
            + hwDataItem.getId();

        transaction.update(sUpdateQuery);

        // add to log
        AuditAction moveAuditAction;
        AuditField parentAuditField;
        if (hwDataItem.isDevice()) {
          moveAuditAction = AuditAction.AP_PARENT_UPDATE;
          parentAuditField = AuditField.AP_PARENT;
        } else {
          moveAuditAction = AuditAction.AP_FOLDER_PARENT_UPDATE;
          parentAuditField = AuditField.AP_FOLDER_PARENT;
        }

        String sNewParentName = Database.getHwDataHolder().getById(iId).getName();

        AuditDescription description = AuditDescription.of(moveAuditAction, hwDataItem.getName(), sNewParentName);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(parentAuditField, sNewParentName);
        AuditObject object = AuditObject.of(hwDataItem);

        AuditLog auditLog = AuditLog.builder(changeParentAuditPoint, description).newValues(newValues)
            .firstObject(object).apLink(hwDataItem.getId()).build();

        transaction.audit(auditLog);

        iNewIdx++;
      }
      transaction.commit();
    } catch (Exception ex) {
      Common.logException(ex);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    }

    // save current expanded rows
    HashSet<Integer> iExpanded = hwTree.getExpandedRows();
    // save current selection
    int[] iSelection = new int[currentItems.length];
    for (int i = 0; i < currentItems.length; ++i) {
      iSelection[i] = currentItems[i].getId();
    }

    Database.getHwDataHolder().updateFromDb();
    Database.getHwDataHolder().fireGlobalChange();
    hwTree.setExpandRows(iExpanded);
    selectObjects(iSelection);
  }

  private void onMoveUpClick() {
    AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "HwTab.Tree.Move.Up", auditPoint);
    moveImpl(ap, true);
  }

  private void onMoveDownClick() {
    AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "HwTab.Tree.Move.Down", auditPoint);
    moveImpl(ap, false);
  }

  /**
   * Relies on currentItems being non-null and non-empty, and uses only the first item's parent as
   * the parent passed to move. If that parent id is not found, nothing is moved and the tree is
   * left untouched.
   */
  private void moveImpl(AuditPoint ap, boolean up) {
    int parentId = currentItems[0].getParentId();
    HwDataItem parent = hwDataHolder.getById(parentId);
    if (parent != null) {
      // save current expanded rows
      HashSet<Integer> iExpanded = hwTree.getExpandedRows();
      // save current selection
      int[] iSelection = new int[currentItems.length];
      for (int i = 0; i < currentItems.length; ++i) {
        iSelection[i] = currentItems[i].getId();
      }

      hwDataHolder.move(ap, parent, currentItems, up);
      Database.getHwDataHolder().updateFromDb();
      Database.getHwDataHolder().fireGlobalChange();
      hwTree.setExpandRows(iExpanded);
      selectObjects(iSelection);
    }
  }

  /**
   * Splits the visited items into device ids and non-device ids.
   */
  public static class CollectIdAction implements HwDataItemAction {
    public Set<Integer> devIds = new HashSet<>();
    public Set<Integer> groupIds = new HashSet<>();

    @Override
    public void doAction(HwDataItem xItem) {
      if (xItem.isDevice()) {
        devIds.add(xItem.getId());
      } else {
        groupIds.add(xItem.getId());
      }
    }
  }

  public static class SetIdAction implements HwDataItemAction {
    public Set<Integer> set = new HashSet<>();

    @Override
    public void doAction(HwDataItem xItem) {
      set.add(xItem.getId());
    }
  }

  private void onAllowSinglePassClick(int dirCode) {
    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    if (ModuleManager.get().isDemo()) {
      Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
      return;
    }

    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    // Each selected item is expanded to every device beneath it. The set removes duplicates when
    // selected groups overlap.
    HashSet<Integer> xDevList = new HashSet<>();
    for (HwDataItem xItem : currentItems) {
      CollectIdAction action = new CollectIdAction();
      hwDataHolder.doActionForItem(xItem, action);
      xDevList.addAll(action.devIds);
    }

    // Parent entries are stripped from the collected id set, so only devices themselves are sent
    // to the single-pass command.
    HwSetTools.removeAllParents(xDevList);

    AllowSinglePass.execute(MainWindow.get(), xDevList, 0, LogEventDispatcher.Direction2.getByCode(dirCode));
  }

  private void onSinglePassClick() {
    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    if (ModuleManager.get().isDemo()) {
      Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
      return;
    }

    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    // The link type of the first selected item picks the protocol branch. Inside each branch only
    // devices of that same link type end up in the mask, so devices of other types in a mixed
    // selection are skipped.
    if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xSaltoDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
          xSaltoDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        // The async header code selects the target subsystem, and the int that follows is the
        // command. Both must match what the server expects for that subsystem.
        xMessage.putAsyncHeader(201);
        xMessage.putInt(4); // single pass
        xSaltoDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);

      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    } else if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.APERIOHUB) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.APERIOHUB) {
          xDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        xMessage.putAsyncHeader(206);
        xMessage.putInt(4); // single pass
        xDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);
      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    } else if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SV) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SV) {
          xDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        xMessage.putAsyncHeader(221);
        xMessage.putInt(4); // single pass
        xDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);
      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    }
  }

  /**
   * Buttons are laid out left to right in 40-pixel slots at 50-pixel steps, with an extra 25
   * pixels between groups. For example, the first three buttons sit at x = 10, 60 and 110, then
   * the up button sits at 185.
   */
  private void updateToolbar() {
    boolean isOneAp = false;

    addGroupButton.setVisible(!isOneAp);
    addButton.setVisible(!isOneAp);
    delButton.setVisible(!isOneAp);
    upButton.setVisible(!isOneAp);
    downButton.setVisible(!isOneAp);
    collisionButton.setVisible(!isOneAp);

    int xb = 10;
    if (!isOneAp) {
      addGroupButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      addButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      delButton.setBounds(xb, 5, 40, 40);
      xb += 50;

      xb += 25;
      upButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      downButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }

    // The gap is added only when buttons were already placed before refresh, so the row never
    // starts with a gap.
    if (xb > 10) {
      xb += 25;
    }
    refreshButton.setBounds(xb, 5, 40, 40);
    xb += 50;

    xb += 25;
    modeNormalButton.setBounds(xb, 5, 40, 40);
    xb += 50;
    modeLockButton.setBounds(xb, 5, 40, 40);
    xb += 50;
    modeUnlockButton.setBounds(xb, 5, 40, 40);
    xb += 50;

    // The reboot button gets a slot only for the Administrator login. Later buttons shift left
    // when it is absent.
    if (ActiveUser.getUser().getLogin().equals("Administrator")) {
      rebootControllerButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    // The single-pass buttons are optional and take space only when they were created. The A/B
    // pair is placed only when both exist.
    if (allowSinglePassButton != null) {
      allowSinglePassButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    if (allowSinglePassBButton != null && allowSinglePassAButton != null) {
      xb += 25;
      allowSinglePassBButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      allowSinglePassAButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }

    if (!isOneAp) {
      xb += 25;
      collisionButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    systemLogButton.setBounds(xb, 5, 40, 40);
    xb += 50;

  }

  private void onLicenceUpdated() {
    // The license callback may arrive off the event thread, so the button update is posted to the
    // Swing thread.
    SwingUtilities.invokeLater(() -> updateAddButtonEnable(ActiveUser.getFlag("USER_T_HW_ADD")));
  }

  /**
   * Returns true if the user can see at least one entity in the hardware tree.
   */
  private boolean hasVisibleEntities() {
    TreeBuilder<HwDataItem> treeBuilder = hwDataHolder.getTreeBuilder();
    var available = TreeUtils.filterTree(treeBuilder.getRoot(), treeBuilder::getChildren,
        ActiveUser.getUser()::canSeeEntity);
    return !available.isEmpty();
  }

  private void showNoEntitiesInfo() {
    Common.info(this, Common.getStr("HwTab.Info.NoAvailableEntities"));
  }

  /**
   * Collects every device at or below each selected item, leaving groups out. Returns an empty set
   * when nothing is selected.
   */
  private Set<HwDataItem> getSelectedItemsRecursive() {
    Set<HwDataItem> result = new HashSet<>();
    if (currentItems == null) {
      return result;
    }

    HwDataItemAction collectItems = dataItem -> {
      if (dataItem.isDevice()) {
        result.add(dataItem);
      }
    };

    for (HwDataItem item : currentItems) {
      Database.getHwDataHolder().doActionForItem(item, collectItems);
    }

    return result;
  }
}
