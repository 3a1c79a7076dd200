/*
 * Builds a sounds tab with a list of sounds above an edit panel, and guards unsaved edits. The
 * list panel asks its ListPanelCallback before it changes selection, adds or removes. The callback
 * offers to apply the edit panel's pending changes first. A selection change loads the chosen
 * index into the edit panel. Change notices from the edit panel arrive through call and are passed
 * on to this tab's own listeners.
 */
package com.zennenia.tc.param.ind.ui.sounds;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.ui.IndicationTab;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SoundsTab   extends IndicationTab implements Notifier, Notifier.Callback {

  private final SoundsListPanel listPanel;

  private final SoundEditPanel editPanel;

  public SoundsTab() {
    super(new BorderLayout());
    setBorder(new EmptyBorder(5,5,5,5));

    editPanel = new SoundEditPanel();
    editPanel.setVisible(false);
    // Registers this tab as the callback, so notices from the edit panel reach call and are
    // rebroadcast.
    editPanel.addNotifierListener(this);

    listPanel = new SoundsListPanel();
    ListPanelCallback callback = new ListPanelCallback() {
      @Override
      public boolean confirmSelectionChange(int current, int selected) {
        // With nothing selected there is nothing to save. In every branch the change goes ahead;
        // the user's answer only decides whether pending edits are applied first.
        if(current == -1 )
          return true;
        if(!editPanel.isModified())
          return true;
        if (Common.askConfirm(SoundsTab.this, Common.getStr("Common.askToSaveModifications.Text")))
          editPanel.onApplyClicked();
        return true;
      }

      @Override
      public boolean confirmAdd() {
        if(listPanel.getSelectedIndex() == -1)
          return true;
        if(!editPanel.isModified())
          return true;
        if (Common.askConfirm(SoundsTab.this, Common.getStr("Common.askToSaveModifications.Text")))
          editPanel.onApplyClicked();
        return true;
      }

      @Override
      public boolean confirmRemove(int index) {
        // Collects every action whose sound memory id equals the selected sound's memory id, with
        // both widened to long before they are compared.
        IndicationSound sound = listPanel.getSelectedItem();
        List<IndicationAction> actions = IndContext.getActions();
        List<IndicationAction> conflictedActions = new ArrayList<>();
        for(IndicationAction action : actions){
          if(Objects.equals(Long.valueOf(action.getSndWavMemId()), Long.valueOf(sound.memoryId())))
            conflictedActions.add(action);
        }
        if(conflictedActions.isEmpty()) {
          return Common.askConfirm(SoundsTab.this, Common.getStr("IndEditTab.SoundsTab.AreYouSureToDelete"));
        }
        // Each conflicting action's text is followed by a semicolon and a newline, so two actions
        // appear on separate lines. The result is passed as the format argument of the localized
        // warning.
        StringBuilder builder = new StringBuilder();
        for(IndicationAction action : conflictedActions)
          builder.append(action).append(";"+"\n");
        return Common.askConfirm(SoundsTab.this, String.format(Common.getStr("IndEditTab.SoundsTab.AreYouSureToDeleteConflicts"), builder));
      }

      @Override
      public void onSelectionChanged() {
        editPanel.setContent(listPanel.getSelectedIndex());
      }
    };
    listPanel.setListPanelCallback(callback);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    Insets insets = new Insets(2, 2, 2, 2);
    // Row 0 holds the list with weight 1 in both directions, so the list takes all spare space.
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0);
    mainPanel.add(listPanel, gbc);
    gbc.gridy = 1;
    // The edit panel in row 1 has vertical weight 0, so it stays at its preferred height.
    gbc.weighty = 0;
    mainPanel.add(editPanel, gbc);
    add(mainPanel, BorderLayout.CENTER);
  }

  @Override
  public boolean validateData() {
    // Passes when no sound is selected; otherwise the edit panel's own value checks decide.
    return listPanel.getSelectedIndex() == -1 || editPanel.checkValues();
  }

  @Override
  public void cfgToPanel() {

  }

  @Override
  public void panelToCfg() {
    // Without unsaved edits no question is asked and applyChanges still runs. If edits exist and
    // the user declines, they are discarded instead.
    boolean applyChanges = true;
    if (containsUnsavedChanges())
      applyChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
    if (applyChanges)
      applyChanges();
    else
      discardChanges();
  }

  @Override
  public boolean containsUnsavedChanges() {
    return editPanel.isModified();
  }

  @Override
  public void discardChanges() {
    editPanel.onDiscardClicked();
  }

  @Override
  public void applyChanges() {
    editPanel.onApplyClicked();
  }

  @Override
  public void call() {
    notifyNotifierListeners();
  }
}
