/*
 * Builds a dialog that puts a set editor panel above a row of OK and Cancel buttons. Each button
 * stores the user's decision in okResult and disposes the dialog. Subclasses pass the editor to
 * this constructor and load its data afterwards. They then call setVisible and read okResult to
 * decide whether to return the editor's chosen list.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AbstractEquipmentOverviewData;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.TCDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Dialog that offers equipment (keys/cells) of an Ecos device
 * to be chosen, confirmed with OK or discarded with Cancel.
 */
public abstract class AbstractEquipmentChooser<T extends AbstractEquipmentOverviewData & Comparable<T>> extends  TCDialog{

  /**
   * The same size is used as both minimum and preferred size, so GridBagLayout keeps the two
   * buttons equally wide.
   */
  private static final Dimension confirmButtonSize = new Dimension(120,25);

  protected final AbstractEquipmentSetEditor<T> setEditor;
  protected EcosDeviceOverviewData ecosDevice;
  /**
   * This holds false unless OK was pressed, so closing the window any other way reads as a cancel.
   */
  protected boolean okResult;

  protected AbstractEquipmentChooser(String title, EcosDeviceOverviewData ecosDevice, AbstractEquipmentSetEditor<T> setEditor) {
    super(title);
    this.ecosDevice = ecosDevice;
    this.setEditor = setEditor;

    setSize(770,625);
    center();
    setLayout(new GridBagLayout());

    JPanel setEditorPanel = new JPanel(new GridBagLayout());
    setEditorPanel.add(setEditor,          new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

    JButton okButton = new JButton(Common.getStr("Common.ok"));
    okButton.setMinimumSize(confirmButtonSize);
    okButton.setPreferredSize(confirmButtonSize);
    okButton.addActionListener(e -> {
      okResult=true;
      dispose();
    });

    JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
    cancelButton.setMinimumSize(confirmButtonSize);
    cancelButton.setPreferredSize(confirmButtonSize);
    cancelButton.addActionListener(e -> {
      okResult=false;
      dispose();
    });

    JPanel confirmButtonsPanel = new JPanel(new GridBagLayout());
    confirmButtonsPanel.add(okButton,       new GridBagConstraints(0,0,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
    // Only Cancel has a horizontal weight, so it takes up the spare width and both buttons stay
    // packed together at the left of their panel.
    confirmButtonsPanel.add(cancelButton,   new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));

    add(setEditorPanel,           new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
    // The button row has zero vertical weight, so all extra height goes to the editor panel.
    add(confirmButtonsPanel,      new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));

  }

}
