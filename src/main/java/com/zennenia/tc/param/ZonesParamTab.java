/*
 * Settings tab that lists zones in a table beside an editor for the selected zone. Edits stay in
 * the table until panelToCfg, which diffs the table against the list loaded by cfgToPanel, pairing
 * zones by id. It then saves added and changed zones, deletes removed ones and sends an async
 * zones-changed message to the server. The editor's notifier drives isModified and the
 * Apply/Discard buttons, and adding a zone, leaving a modified selection or saving first resolves
 * pending editor changes through askToSaveChanges. cfgToPanel must run before panelToCfg so
 * oldZones is set.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZoneEditorData;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.Changes;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;
import com.zennenia.tc.tools.editor.SwingPanelEntityTable;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ZonesParamTab extends ParamEditTab {
	public static String NAME = Common.getStr("ZonesParamTab.Name");

	private final ToolButton addButton;
	private final ToolButton removeButton;
	private final JPanel rightPanel;
	private final JButton applyButton;
	private final JButton discardButton;
	private final SwingPanelDataEditor<ZoneEditorData> editPanel;
	private final SwingPanelEntityTable<Zone> zoneTable = new SwingPanelEntityTable<>(Zone.class);

	/**
	 * Last non-null selection; it is not cleared when the selection becomes empty, and the remove,
	 * apply and discard handlers read it.
	 */
	private Zone currentSelectedZone;
	/**
	 * Mirrors editPanel.isChanged from the notifier, and is reset by apply, discard, remove and
	 * selection changes.
	 */
	private boolean isModified = false;

	private final ZonesProvider zonesProvider = ZonesProvider.getInstance();

	/**
	 * Snapshot taken in cfgToPanel that serves as the baseline for the diff in panelToCfg.
	 */
	private List<Zone> oldZones;

	/*-----------------------------------------------------*/

	public ZonesParamTab() {
		setLayout(new GridBagLayout());

		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setEnabled(false);
		applyButton.addActionListener((e) -> onApplyClicked());

		discardButton = new JButton(Common.getStr("Common.discard"));
		discardButton.setEnabled(false);
		discardButton.addActionListener((e) -> onDiscardClicked());

		addButton = new ToolButton("add-item");
		addButton.addActionListener((ae) -> onAddClicked());
		addButton.setPreferredSize(new Dimension(40, 40));

		removeButton = new ToolButton("del-item");
		removeButton.addActionListener(ae -> onRemoveClicked());
		removeButton.setPreferredSize(new Dimension(40, 40));
		removeButton.setEnabled(false);

		editPanel = SwingPanelDateEditorGenerator.getInstance().generateEditPanel(ZoneEditorData.class);
		// Apply and Discard stay enabled only while the editor reports unsaved changes.
		editPanel.addNotifierListener(() -> {
			isModified = editPanel.isChanged();
			applyButton.setEnabled(isModified);
			discardButton.setEnabled(isModified);
		});
		editPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("ZonesParamTab.Zone")));

		zoneTable.setSelectionListener(this::onTableSelectionChanged);
		zoneTable.setPreferredSize(new Dimension(100, 100));

		var leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setPreferredSize(new Dimension(100, 140));
		leftPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel.add(removeButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		leftPanel.add(zoneTable, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setPreferredSize(new Dimension(100, 100));
		rightPanel.add(editPanel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		rightPanel.add(applyButton, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_END,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		rightPanel.add(discardButton, new GridBagConstraints(1, 1, 1, 1, 0, 1, GridBagConstraints.FIRST_LINE_END,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(rightPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// The editor side stays hidden until onTableSelectionChanged receives a non-null
		// selection.
		rightPanel.setVisible(false);
	}// ZonesParamTab

	/*-----------------------------------------------------*/

	@Override
	public boolean validateData() {
		return true;
	}// validateData

	/*-----------------------------------------------------*/

	@Override
	public void cfgToPanel() {
		oldZones = ZonesProvider.getInstance().getAll();
		zoneTable.setData(oldZones);
		sort();
	}// cfgToPanel

	/*-----------------------------------------------------*/

	@Override
	public void panelToCfg() {
		// Pending editor changes are applied or discarded first, so the diff sees the table's
		// final state.
		askToSaveChanges();

		Changes<Zone> changes = Changes.getChanges(oldZones, zoneTable.getData(), (z1, z2) -> z1.id == z2.id);

		changes.toAdd.forEach(zonesProvider::save);
		changes.toChange.forEach(zonesProvider::save);
		changes.toRemove.forEach(zonesProvider::delete);

		// A failure while building the message is only logged; the saves and deletes above have
		// already run.
		try {
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ZONES_CHANGED);
			Server.get().sendAsync(message);
		} catch (Message.EndOfBufferException x) {
			Common.logException(x);
		}
	}// panelToCfg

	/*-----------------------------------------------------*/

	private void onAddClicked() {
		// Settles editor changes before the new zone is selected and loaded into the editor.
		askToSaveChanges();
		final SwingPanelDataEditor<ZoneEditorData> zoneCreationEditor = SwingPanelDateEditorGenerator.getInstance()
				.generateEditPanel(ZoneEditorData.class);

		ZoneEditorData newData;
		// Reopens the dialog until the user cancels (null, which returns with no change) or enters
		// a non-blank, unique name; for example, a name of only spaces shows EmptyName and asks
		// again.
		while (true) {
			newData = CreateEntityDialog.getEntity(Common.getStr("ZonesParamTab.NewZone"), zoneCreationEditor);
			if (newData == null) {
				return;
			} else if (newData.name.trim().isEmpty()) {
				Common.error(this, Common.getStr("ZonesParamTab.EmptyName"));
			} else if (!validateName(newData.name.trim())) {
				Common.error(this, Common.getStr("ZonesParamTab.InvalidName"));
			} else {
				break;
			}
		}
		Zone newEntity = newData.toZone();

		zoneTable.addEntity(newEntity);
		zoneTable.setCurrentSelection(newEntity);
		sort();
		notifyChangeListeners();
	}// onAddClicked

	/*-----------------------------------------------------*/

	private void onRemoveClicked() {
		if (!Common.askConfirm(this, Common.getStr("ZonesParamTab.Delete.Confirm"))) {
			return;
		}
		// Cleared so the removed zone's pending edits do not trigger a save prompt.
		isModified = false;

		Zone zone = currentSelectedZone;
		zoneTable.removeEntity(zone);
		notifyChangeListeners();
	}// onRemoveClicked

	/*-----------------------------------------------------*/

	private void onApplyClicked() {
		// Flags are reset up front, and each failure path below restores them so the user can
		// correct the input and retry.
		isModified = false;
		applyButton.setEnabled(false);
		discardButton.setEnabled(false);
		// validate
		Zone zone;
		Zone newZone;
		try {
			zone = zoneTable.getCurrentSelection();
			// getData throws IncompleteEntityException when the editor input is incomplete;
			// showErrors reports it and the edit stays pending.
			newZone = editPanel.getData().toZone();

			// The duplicate check runs only on a rename, since validateName would otherwise match
			// the zone's own name.
			if (!zone.name.equals(newZone.name)) {
				if (!validateName(newZone.name)) {
					Common.error(this, Common.getStr("ZonesParamTab.InvalidName"));
					isModified = true;
					applyButton.setEnabled(true);
					discardButton.setEnabled(true);
					return;
				}
			}
		} catch (IncompleteEntityException e) {
			e.showErrors();
			isModified = true;
			applyButton.setEnabled(true);
			discardButton.setEnabled(true);
			return;
		}

		// When the table selection is still currentSelectedZone, it is updated in place; otherwise
		// the old entry is removed and the new one added.
		if (currentSelectedZone.equals(zone)) {
			zoneTable.updateSelectedEntity(newZone);
		} else {
			zoneTable.removeEntity(zone);
			zoneTable.addEntity(newZone);
		}
		sort();
		// Listeners are notified only when the applied zone differs from the table entry.
		if (!zone.equals(newZone)) {
			notifyChangeListeners();
		}
		// Reloads the editor from the zone now stored in the table.
		editPanel.setData(newZone.toZoneEditorData());
	}// onApplyClicked

	/*-----------------------------------------------------*/

	private void onDiscardClicked() {
		editPanel.setData(currentSelectedZone.toZoneEditorData());
		isModified = false;
		applyButton.setEnabled(false);
		discardButton.setEnabled(false);
	}// onDiscardClicked

	/*-----------------------------------------------------*/

	private void onTableSelectionChanged(Zone previous, Zone current) {
		rightPanel.setVisible(current != null);
		if (current != null) {
			// Set before the save prompt, and onApplyClicked and onDiscardClicked read this field.
			currentSelectedZone = current;
			if (isModified) {
				askToSaveChanges();
				isModified = false;
			}
			editPanel.setData(current.toZoneEditorData());
		}
		applyButton.setEnabled(false);
		discardButton.setEnabled(false);
		addButton.setEnabled(true);
		// Remove is allowed only for a selected zone whose id is nonzero.
		removeButton.setEnabled(current != null && current.id != 0);
	}// onTableSelectionChanged

	/*-----------------------------------------------------*/

	private void askToSaveChanges() {
		boolean saveChanges = true;
		if (containsUnsavedChanges()) {
			saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
		}
		if (saveChanges) {
			applyChanges();
		} else {
			discardChanges();
		}
	}// askToSaveChanges

	/*-----------------------------------------------------*/

	@Override
	public boolean containsUnsavedChanges() {
		return editPanel.isChanged();
	}// containsUnsavedChanges

	/*-----------------------------------------------------*/

	@Override
	public void discardChanges() {
		// Goes through the button so the same handler and the enabled-state gating apply.
		discardButton.doClick();
	}// discardChanges

	/*-----------------------------------------------------*/

	@Override
	public void applyChanges() {
		applyButton.doClick();
	}// applyChanges

	/*-----------------------------------------------------*/

	private boolean validateName(final String name) {
		// True only when no zone in the table has exactly this name; the comparison is
		// case-sensitive.
		return zoneTable.getData().stream().noneMatch((z) -> z.name.equals(name));
	}// validateName

	/*-----------------------------------------------------*/

	private void sort() {
		zoneTable.sort(1, zoneTable.getData().size());
	}// sort

	/*-----------------------------------------------------*/
}// ZonesParamTab
