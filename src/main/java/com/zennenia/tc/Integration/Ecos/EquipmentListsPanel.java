/*
 * Manages the equipment lists of the selected device. The left side shows the lists with add and
 * delete buttons, and the right side shows the equipment in the selected list with an Edit button
 * that opens a chooser. Selecting a device reloads the lists, selecting a list reloads its
 * equipment, and any edit in either editor enables Apply and Discard. Apply writes list names and
 * the current list's contents through the data holders and logs renames, while Discard reloads
 * both sides from the holders. The suppressMod flag is set around loads the panel makes itself, so
 * those loads never enable the confirm buttons.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentListDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.Ecos.tools.editor.EquipmentsChooser;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.bridj.util.Pair;

public class EquipmentListsPanel extends AbstractEquipmentPanel {
  /**
   * Both holders come from getInstance; the list holder saves, creates and deletes lists and their
   * contents, and the equipment holder reads equipment by list.
   */
  private final EcosEquipmentListDataHolderOperatorRightsAware ecosEquipmentListDataHolder =
      EcosEquipmentListDataHolderOperatorRightsAware.getInstance();
  private final EcosEquipmentDataHolderOperatorRightsAware ecosEquipmentDataHolder =
      EcosEquipmentDataHolderOperatorRightsAware.getInstance();

  private final ToolButton addListButton;
  private final ToolButton deleteListButton;
  private final JButton editListButton;
  private final EquipmentListsEditor equipmentListsEditor;
  private final EquipmentsInListEditor equipmentsInListEditor;
  private final JButton applyButton;
  private final JButton discardButton;

  /**
   * The selected list, or null when none is selected; Apply, Delete and the right-hand reload all
   * depend on it.
   */
  private EquipmentList currentEquipmentList = null;
  /**
   * Maps list id to its name as last loaded or applied, so Apply can tell which lists were
   * renamed; each reload of the lists replaces it.
   */
  private Map<Integer, String> initialEquipmentListsNames = new HashMap<>();

  public EquipmentListsPanel() {
    setLayout(new GridBagLayout());
    addListButton = new ToolButton("add-item");
    addListButton.setPreferredSize(toolButtonSize);
    addListButton.setMinimumSize(toolButtonSize);
    addListButton.addActionListener(e -> onAddListButtonClicked());
    deleteListButton = new ToolButton("del-item");
    deleteListButton.setPreferredSize(toolButtonSize);
    deleteListButton.setMinimumSize(toolButtonSize);
    deleteListButton.addActionListener(e -> onDeleteListButtonClicked());
    // Add and Delete stay off until a device is selected.
    setEquipmentListsToolButtonsEnabled(false);
    editListButton = new JButton(Common.getStr("Common.Edit"));
    editListButton.setPreferredSize(confirmButtonSize);
    editListButton.setMinimumSize(confirmButtonSize);
    editListButton.addActionListener(e -> onEditListButtonClicked());
    // Edit stays off until a list is selected.
    setEquipmentListEditButtonEnabled(false);

    equipmentListsEditor = new EquipmentListsEditor();
    equipmentsInListEditor = new EquipmentsInListEditor();
    // List names can't be edited until a list is selected.
    setEquipmentListEditorEditable(false);
    equipmentListsEditor.addSelectionListener(this::onEquipmentListSelectionUpdate);
    equipmentListsEditor.addNotifierListener(
        () -> {
          // Loads made by this panel set suppressMod, so their model events do not count as user
          // edits.
          if (suppressMod) {
            return;
          }
          setConfirmButtonsEnabled(true);
        });
    equipmentsInListEditor.addNotifierListener(
        () -> {
          if (suppressMod) {
            return;
          }
          setConfirmButtonsEnabled(true);
        });

    applyButton = new JButton(Common.getStr("Common.apply"));
    applyButton.setPreferredSize(confirmButtonSize);
    applyButton.setMinimumSize(confirmButtonSize);
    applyButton.addActionListener(e -> onApplyButtonClicked());
    discardButton = new JButton(Common.getStr("Common.discard"));
    discardButton.setPreferredSize(confirmButtonSize);
    discardButton.setMinimumSize(confirmButtonSize);
    discardButton.addActionListener(e -> onDiscardButtonClicked());
    // Nothing has been edited yet, so Apply and Discard start disabled.
    setConfirmButtonsEnabled(false);

    JPanel toolButtonPanel = new JPanel(new GridBagLayout());
    toolButtonPanel.add(
        addListButton,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            0,
            0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5),
            0,
            0));
    toolButtonPanel.add(
        deleteListButton,
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            1,
            0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5),
            0,
            0));

    JPanel listsPanel = new JPanel(new GridBagLayout());
    listsPanel.add(
        toolButtonPanel,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1,
            0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 0),
            0,
            0));
    listsPanel.add(
        equipmentListsEditor,
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5),
            0,
            0));

    JPanel equipmentsEditorPanel = new JPanel(new GridBagLayout());
    equipmentsEditorPanel.add(
        editListButton,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            0,
            0,
            GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5),
            0,
            0));
    equipmentsEditorPanel.add(
        equipmentsInListEditor,
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5),
            0,
            0));

    JPanel editorsPanel = new JPanel(new GridBagLayout());
    editorsPanel.add(
        listsPanel,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    editorsPanel.add(
        equipmentsEditorPanel,
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));

    JPanel confirmButtonPanel = new JPanel(new GridBagLayout());
    confirmButtonPanel.add(
        applyButton,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            0,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    confirmButtonPanel.add(
        discardButton,
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE,
            new Insets(0, 5, 0, 0),
            0,
            0));

    add(
        editorsPanel,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1,
            1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    add(
        confirmButtonPanel,
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            0,
            0,
            GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5),
            0,
            0));
  }

  public void setCurrentEquipmentList(EquipmentList currentEquipmentList) {
    this.currentEquipmentList = currentEquipmentList;
  }

  private void setEquipmentListsToolButtonsEnabled(boolean isEnabled) {
    // Each enable is ANDed with the active user's right, so a user without that right never gets
    // the button, whatever the selection.
    addListButton.setEnabled(isEnabled && ActiveUser.getFlag("USER_T_ECOS_ADD_ELEMENT"));
    deleteListButton.setEnabled(isEnabled && ActiveUser.getFlag("USER_T_ECOS_DELETE_ELEMENT"));
  }

  private void setEquipmentListEditButtonEnabled(boolean isEnabled) {
    editListButton.setEnabled(isEnabled && ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"));
  }

  private void setEquipmentListEditorEditable(boolean isEditable) {
    equipmentListsEditor.setEditable(isEditable && ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"));
  }

  private void setConfirmButtonsEnabled(boolean isEnabled) {
    applyButton.setEnabled(isEnabled);
    discardButton.setEnabled(isEnabled);
  }

  @Override
  public void setEquipmentType(EquipmentType equipmentType) {
    equipmentsInListEditor.setEquipmentType(equipmentType);
  }

  @Override
  protected void onApplyButtonClicked() {
    try {
      // A pending cell edit must reach the model first, or isChanged and getData would miss the
      // value being typed.
      equipmentListsEditor.stopEditing();
      if (equipmentListsEditor.isChanged()) {
        List<EquipmentList> data = equipmentListsEditor.getData();
        // Every list of the device is written, not only the renamed ones.
        ecosEquipmentListDataHolder.updateAll(data);
        for (EquipmentList equipmentList : data) {
          // Example: list 7 was loaded as "Tools" and is now "Hand tools". The map gives "Tools",
          // which differs, so the rename is logged and 7 now maps to "Hand tools", and a second
          // Apply logs nothing. Lists with no entry give null and are skipped.
          String initialEquipmentListName = initialEquipmentListsNames.get(equipmentList.getId());
          if (initialEquipmentListName != null
              && !initialEquipmentListName.equals(equipmentList.getName())) {
            UserLog.log(
                Common.getStr(
                    "UserLog.EcosTab.EquipmentListsPanel.EquipmentList.Name.Changed",
                    initialEquipmentListName,
                    equipmentList.getName()));
            initialEquipmentListsNames.put(equipmentList.getId(), equipmentList.getName());
          }
        }
        // Reloads the editor with the rows just saved.
        equipmentListsEditor.setData(data);
      }
      // Contents are saved only when a list is selected and its editor reports a change.
      if (currentEquipmentList != null && equipmentsInListEditor.isChanged()) {
        List<Equipment> data = equipmentsInListEditor.getData();
        ecosEquipmentListDataHolder.updateEquipmentsInList(currentEquipmentList, data);
        equipmentsInListEditor.setData(data);
      }
      setConfirmButtonsEnabled(false);
    } catch (IncompleteEntityException ex) {
      Common.logException(ex);
    }
  }

  @Override
  public void stopEditing() {
    equipmentListsEditor.stopEditing();
  }

  @Override
  protected void onDiscardButtonClicked() {
    // Lists are reloaded before equipment; the reload of equipment uses currentEquipmentList,
    // which a list reload does not change.
    updateEquipmentListsForCurrentEcosDevice();
    updateEquipmentsForCurrentEquipmentList();
    setConfirmButtonsEnabled(false);
  }

  @Override
  protected boolean isModified() {
    // Both a user edit, shown by an enabled Apply, and a reported change are needed, so loads made
    // under suppressMod never count.
    return applyButton.isEnabled()
        && (equipmentListsEditor.isChanged() || equipmentsInListEditor.isChanged());
  }

  @Override
  public void onEcosDeviceSelectionUpdate(EcosDeviceOverviewData ecosDevice) {
    setCurrentEcosDevice(ecosDevice);
    updateEquipmentListsForCurrentEcosDevice();
    setEquipmentListsToolButtonsEnabled(ecosDevice != null);
    // Passing null asks to save pending edits, clears the current list and its equipment, and
    // turns Edit off for the new device.
    onEquipmentListSelectionUpdate(null);
  }

  private void updateEquipmentListsForCurrentEcosDevice() {
    // No device gives an empty list. The copy into a new ArrayList means the sort below works on a
    // list this panel owns.
    List<EquipmentList> equipmentLists =
        Optional.ofNullable(currentEcosDevice)
            .map(OverviewData::getId)
            .map(ecosEquipmentListDataHolder::findByDeviceId)
            .map(ArrayList::new)
            .orElseGet(ArrayList::new);
    suppressMod = true;
    equipmentLists.sort(Comparator.naturalOrder());
    equipmentListsEditor.setData(equipmentLists);
    // Collectors.toMap throws IllegalStateException if two lists share an id.
    initialEquipmentListsNames =
        equipmentLists.stream()
            .collect(Collectors.toMap(OverviewData::getId, NamedOverviewData::getName));
    suppressMod = false;
  }

  private void onEquipmentListSelectionUpdate(EquipmentList equipmentList) {
    // The save prompt must come before currentEquipmentList is replaced, so pending edits are
    // saved against the list they were made for.
    askToSaveChanges();
    setCurrentEquipmentList(equipmentList);
    updateEquipmentsForCurrentEquipmentList();
    setEquipmentListEditButtonEnabled(equipmentList != null);
    setEquipmentListEditorEditable(equipmentList != null);
  }

  private void updateEquipmentsForCurrentEquipmentList() {
    // With no list selected, the right side is loaded with an empty list.
    List<Equipment> equipments =
        Optional.ofNullable(currentEquipmentList)
            .map(OverviewData::getId)
            .map(ecosEquipmentDataHolder::findAllByByEquipmentListId)
            .map(ArrayList::new)
            .orElseGet(ArrayList::new);
    suppressMod = true;
    equipments.sort(Comparator.naturalOrder());
    equipmentsInListEditor.setData(equipments);
    suppressMod = false;
  }

  private void onAddListButtonClicked() {
    if (currentEcosDevice == null) {
      return;
    }
    // Pending edits are offered for saving before the dialog, because the reload at the end
    // replaces the editor contents.
    askToSaveChanges();
    Pair<EquipmentList, List<Equipment>> newEquipmentList =
        AddEquipmentListDialog.execute(currentEcosDevice);
    // A null result from the dialog ends here and nothing is created.
    if (newEquipmentList == null) {
      return;
    }
    EquipmentList savedEquipmentList =
        ecosEquipmentListDataHolder.create(newEquipmentList.getFirst(), newEquipmentList.getSecond());
    // The log uses the name returned by create.
    UserLog.log(
        Common.getStr(
            "UserLog.EcosTab.EquipmentListsPanel.EquipmentList.Created",
            currentEcosDevice.getName(),
            savedEquipmentList.getName()));
    updateEquipmentListsForCurrentEcosDevice();
  }

  private void onDeleteListButtonClicked() {
    if (currentEquipmentList == null) {
      return;
    }
    askToSaveChanges();
    // Declining the confirmation leaves everything unchanged.
    if (!Common.askConfirm(
        this, Common.getStr("Ecos.StorageSystemsTab.EquipmentLists.ConfirmDelete"))) {
      return;
    }
    ecosEquipmentListDataHolder.delete(currentEquipmentList);
    // Logged before the current list is cleared, since the message reads its name.
    UserLog.log(
        Common.getStr(
            "UserLog.EcosTab.EquipmentListsPanel.EquipmentList.Deleted",
            currentEquipmentList.getName(),
            currentEcosDevice.getName()));
    setCurrentEquipmentList(null);
    setEquipmentListEditButtonEnabled(false);
    suppressMod = true;
    // Clears the right side directly; suppressMod keeps this from enabling Apply.
    equipmentsInListEditor.setDataImplementation(new LinkedList<>());
    suppressMod = false;
    updateEquipmentListsForCurrentEcosDevice();
  }

  private void onEditListButtonClicked() {
    // The chooser gets the saved contents from the holder, not the unsaved rows shown in the
    // editor, copied into a new list.
    List<Equipment> oldEquipmentsInList =
        new ArrayList<>(
            ecosEquipmentDataHolder.findAllByByEquipmentListId(currentEquipmentList.getId()));
    List<Equipment> newEquipmentsInList =
        EquipmentsChooser.execute(currentEcosDevice, oldEquipmentsInList);
    // A null result from the chooser leaves the editor as it was.
    if (newEquipmentsInList == null) {
      return;
    }
    // The chosen equipment is only shown here; nothing is written to the holder until Apply.
    equipmentsInListEditor.setDataImplementation(newEquipmentsInList);
  }

  @Override
  public void askToSaveChanges() {
    // Commits a pending cell edit first, so the base prompt sees it as a change.
    equipmentListsEditor.stopEditing();
    super.askToSaveChanges();
  }
}
