package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.base.PhotoBadgeItem;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * "My own parameters" tab in the settings window
 */
public class PersonalParamEditTab extends ParamEditTab {
    private JPanel m_xPersonalParamPanel;
    private JLabel xPhotoAspectLabel;
    private JComboBox<PhotoBadgeItem.AspectRatio> m_xPhotoAspectSelector;
    private JButton m_xAddSideParamBtn;
    private JButton m_xDelSideParamBtn;
    private JButton m_xUpButton;
    private JButton m_xDownButton;
    private JList m_xPersonalSideParamList;
    private SideParamsListModel dataModel;

    private SideParamsManager m_xSideParamsManager;
    private PersonalSideParamsEditor m_xSideParamsEditor;
    private JButton m_xApplyButton;
    private JButton m_xCancelButton;
    private JCheckBox m_xShowSideParamOnCommonPanel;

    @Override
    public boolean isModified() {
        return m_bIsTabModified;
    }


    /**
     * This class implements ListModel and exposes the side params
     * held by the side params manager
     */
    private class SideParamsListModel extends AbstractListModel {

        public SideParamsListModel() {
            super();
        }

        public int getSize() {
            return m_xSideParamsManager.getSideParams().size();
        }

        public Object getElementAt(int id) {
            return m_xSideParamsManager.getSideParams().get(id);
        }

        public void interchange(int idx1, int idx2) {
            m_xSideParamsManager.interchangeParam(idx1, idx2);
        }

        public void fireGlobalUpdate() {
            /** Notifies the list that all entries may have changed */
            fireContentsChanged(this, 0, this.getSize()-1);
        }
    }

    /** This field is true if the side param editor contains unapplied changes */
    private boolean m_bModified=false;
    /** This listener is linked to the controls of the personal param editor */
    private ActionListener m_xEditorListener;
    /** Index of the currently selected param */
    private int m_iCurrentParam=0;
    /** This flag is needed to supress user interface events
     * taking control under cfgToPanel() */
    private boolean m_bSuppressSpuriousChange = true;

    /**
     * This flag is set to true if any of the gui elements
     * of this dialog was modified
     */
    private boolean m_bIsTabModified=false;

    public PersonalParamEditTab() {
        super(Common.getStr("PersonalParamEditTab.Title"));
        initComponents();
    }

    /**
     * Create gui widgets and add them to this.
     */
    private void initComponents() {
        this.setLayout(null);
        int x = 5;
        int y = 0;

        /** Photo aspect editor */
        m_xPersonalParamPanel = new JPanel();
        m_xPersonalParamPanel.setBounds(x, y, 585, 60);
        m_xPersonalParamPanel.setLayout(null);
        m_xPersonalParamPanel.setBorder(
                new CompoundBorder(new EmptyBorder(0, 0, 10, 0),
                        new TitledBorder(new EtchedBorder(),
                                Common.getStr("PersonalParamEditTab.EditPhotoParams.Title"))));
        m_xPersonalParamPanel.setPreferredSize(new Dimension(585, 60));
        this.add(m_xPersonalParamPanel);

        x += 5;
        y += 20;
        xPhotoAspectLabel = new JLabel(Common.getStr("PersonalParamEditTab.EditPhotoParams.PhotoAspect"));
        xPhotoAspectLabel.setBounds(x, y, 150, 20);
        m_xPersonalParamPanel.add(xPhotoAspectLabel);

        x += 150;
        m_xPhotoAspectSelector = new JComboBox<PhotoBadgeItem.AspectRatio>();
        m_xPhotoAspectSelector.setBounds(x, y, 150, 20);
        m_xPersonalParamPanel.add(m_xPhotoAspectSelector);

        for(PhotoBadgeItem.AspectRatio eAR : PhotoBadgeItem.AspectRatio.values()) {
            m_xPhotoAspectSelector.addItem(eAR);
        }

        // Only users with this flag may change the photo aspect ratio; for others the selector
        // shows the stored value read-only.
        boolean bEditBadgesAllowed = ActiveUser.getFlag("FLAG_T_PERSONAL_BADGES");
        m_xPhotoAspectSelector.setEnabled(bEditBadgesAllowed);

        m_xPhotoAspectSelector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Skips the action events fired while cfgToPanel loads the stored ratio, so only a
                // user choice marks the tab modified.
                if(!m_bSuppressSpuriousChange) {
                    m_bIsTabModified = true;
                    notifyChangeListener();
                }
            }
        });


        x=5;
        y=55;
        JPanel sideparamsPanel = new JPanel();
        sideparamsPanel.setBounds(x, y, 585, 420);
        sideparamsPanel.setLayout(null);
        sideparamsPanel.setBorder(
                new CompoundBorder(new EmptyBorder(0, 0, 10, 0),
                        new TitledBorder(new EtchedBorder(),
                                Common.getStr("PersonalParamEditTab.EditSideParams.Title"))));
        sideparamsPanel.setPreferredSize(new Dimension(585, 420));
        this.add(sideparamsPanel);

        x=10; y=20;
        m_xAddSideParamBtn = new JButton();
        m_xAddSideParamBtn.setBounds(x, y, 40, 40);
        m_xAddSideParamBtn.setToolTipText(Common.getStr("PersonalParamEditTab.EditSideParams.addParam"));
        m_xAddSideParamBtn.setIcon(Common.createImageIcon("icon-common-add-doc.gif"));
        m_xAddSideParamBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAddParamBtnClick();
            }
        });
        sideparamsPanel.add(m_xAddSideParamBtn);

        x+=45;
        m_xDelSideParamBtn = new JButton();
        m_xDelSideParamBtn.setBounds(x, y, 40, 40);
        m_xDelSideParamBtn.setToolTipText(Common.getStr("PersonalParamEditTab.EditSideParams.delParam"));
        m_xDelSideParamBtn.setIcon(Common.createImageIcon("icon-common-del-doc.gif"));
        m_xDelSideParamBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelParamBtnClick();
            }
        });
        sideparamsPanel.add(m_xDelSideParamBtn);

        x+=45;
        m_xUpButton = new JButton(Common.createImageIcon("icon-common-up.gif"));
        m_xUpButton.setToolTipText(Common.getStr("PersonalParamEditTab.EditSideParams.moveUp"));
        sideparamsPanel.add(m_xUpButton);
        m_xUpButton.setBounds(x, y, 40, 40);
        m_xUpButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                onUpClick();
            }
        });

        x+=45;
        m_xDownButton = new JButton(Common.createImageIcon("icon-common-down.gif"));
        m_xDownButton.setToolTipText(Common.getStr("PersonalParamEditTab.EditSideParams.moveDown"));
        sideparamsPanel.add(m_xDownButton);
        m_xDownButton.setBounds(x, y, 40, 40);
        m_xDownButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                onDownClick();
            }
        });


        x=10; y+=45;

        m_xSideParamsManager=new SideParamsManager();

        dataModel = new SideParamsListModel();
        m_xPersonalSideParamList = new JList(dataModel);
        m_xPersonalSideParamList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        m_xPersonalSideParamList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if(!e.getValueIsAdjusting()) {
                    onParamListSelectionChanged();
                }
            }
        });

        JScrollPane m_xPersonalSideParamListScroller = new JScrollPane(m_xPersonalSideParamList);
        m_xPersonalSideParamListScroller.setBounds(x, y, 200, 310);
        sideparamsPanel.add(m_xPersonalSideParamListScroller);

        x+=205;
        m_xSideParamsEditor = new PersonalSideParamsEditor();
        m_xSideParamsEditor.setLayout(null);
        m_xSideParamsEditor.setBorder(
                new CompoundBorder(new EmptyBorder(0, 0, 10, 0),
                        new TitledBorder(new EtchedBorder(),
                                Common.getStr("PersonalParamEditTab.SideParamsEditor.Title"))));
        m_xSideParamsEditor.setPreferredSize(new Dimension(350, 270));
        m_xSideParamsEditor.setLocation(x, y);
        sideparamsPanel.add(m_xSideParamsEditor);

        /** Apply button and cancel button are enabled only if something
         *  was really changed in the above panel */
        y+=379;
        x+=30;
        m_xApplyButton=new JButton(Common.getStr("Common.apply"));
        m_xApplyButton.setIcon(Common.createImageIcon("icon-common-ok.gif"));
        m_xApplyButton.setBounds(x, y, 150, 30);
        m_xApplyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onApplyButtonClick();
            }
        });
        sideparamsPanel.add(m_xApplyButton);
        x+=160;
        m_xCancelButton=new JButton(Common.getStr("Common.discard"));
        m_xCancelButton.setIcon(Common.createImageIcon("icon-common-cancel.gif"));
        m_xCancelButton.setBounds(x, y, 150, 30);
        m_xCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancelButtonClick();
            }
        });
        sideparamsPanel.add(m_xCancelButton);

        // y is set back to 380 on the panel so the checkbox lies under the 310-pixel-high list,
        // which starts at y=65.
        x = 5; y = 380;
        m_xShowSideParamOnCommonPanel = new JCheckBox(Common.getStr("PersonalParamEditTab.ShowOnCommonPanel"));
        m_xShowSideParamOnCommonPanel.setBounds(x, y, 500, 20);
        sideparamsPanel.add(m_xShowSideParamOnCommonPanel);
        m_xShowSideParamOnCommonPanel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Same guard as the aspect selector: loading the stored value must not count as a
                // user change.
                if(!m_bSuppressSpuriousChange) {
                    m_bIsTabModified = true;
                    notifyChangeListener();
                }
            }
        });


        m_xEditorListener=new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                /** At this moment the editor is attached to the selected personal param
                 *  the notification is fired when something inside of this editor changes.
                 *
                 * Selected value is the edited data
                 */
                m_bModified=true;
                // Any change inside the editor enables Apply and Cancel and puts them 5 pixels
                // below the editor's current bottom edge; they move along with the editor's
                // height.
                m_xCancelButton.setEnabled(m_bModified);
                m_xApplyButton.setEnabled(m_bModified);

                m_xCancelButton.setVisible(true);
                m_xApplyButton.setVisible(true);
                m_xCancelButton.setLocation(m_xCancelButton.getX(),
                        m_xSideParamsEditor.getY()+m_xSideParamsEditor.getHeight()+5
                );
                m_xApplyButton.setLocation(m_xApplyButton.getX(),
                        m_xSideParamsEditor.getY()+m_xSideParamsEditor.getHeight()+5
                );
            }
        };

        // Run once here so the move, delete, apply and cancel controls start out hidden or
        // disabled while nothing is selected.
        this.updateControlState();
    }

    /**
     * Must check if the current value of this tab was set OK
     *
     * @return true if the current value is OK
     */
    public boolean validateTab(){
        return true;
    }

    /**
     * cfgToPanel method is used to display current parameter value on
     * this panel
     */
    public void cfgToPanel() {
        // valueOf throws if the stored string is not exactly the name of an AspectRatio constant,
        // which panelToCfg guarantees by storing eAR.name().
        PhotoBadgeItem.AspectRatio eAR = PhotoBadgeItem.AspectRatio.valueOf(
                Globals.get().getString("PHOTO_ASPECT_RATIO")
        );
        m_xPhotoAspectSelector.setSelectedItem(eAR);

        // The flag is kept as an integer: 1 means shown, any other value means not shown.
        m_xShowSideParamOnCommonPanel.setSelected(Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON")==1);

        /** Actualizar la lista de parametros & el editor */
        m_xSideParamsManager.reload();
        refresh(null);
        // Cleared only after the stored values are loaded, so the setSelectedItem and setSelected
        // calls above do not mark the tab modified; until the first cfgToPanel call, the combo box
        // and checkbox listeners ignore every event.
        this.m_bSuppressSpuriousChange=false;
    }

    /**
     * panelToCfg method shall let to gather the settings set in the panel
     * into the database.
     */
    public void panelToCfg() {
        PhotoBadgeItem.AspectRatio eAR = (PhotoBadgeItem.AspectRatio)m_xPhotoAspectSelector.getSelectedItem();
        // Stored by enum name so that cfgToPanel can read it back with valueOf; renaming a
        // constant would make older stored values unreadable.
        Globals.get().setString("PHOTO_ASPECT_RATIO", eAR.name());

        m_xSideParamsManager.saveToSql();
        
        Globals.get().setInt(
            "PERSONALTAB_SIDEPRM_ON_COMMON",
            m_xShowSideParamOnCommonPanel.isSelected()?1:0
        );
        
        UserLog.log(Common.getStr("UserLog.badges.globalsChanged"));
    }


    /**
     * This method shall cause the UI to refresh itself,
     * reloading the represented parameter list & selecting the
     * given parameter, if given
     *
     * @param selectedItem Item to select after refresh, can be null
     */
    public void refresh(Object selectedItem) {
        if(selectedItem!=null) {
            /** Here we say "totally select the specified PersonalParam */
            this.m_xPersonalSideParamList.setSelectedValue(selectedItem, true);
        }

        /** Notify the Data Set has totally changed*/
        ((SideParamsListModel)this.m_xPersonalSideParamList.getModel()).fireGlobalUpdate();
        this.updateControlState();
    }


    /** Add a complete new SideParams set */
    private void onAddParamBtnClick() {
        /** Ask if data changed */
        if(m_bModified && !Common.askConfirm(this, Common.getStr("PersonalParamEditTab.DataChanged"))) {
            /** Cancelled */
            return;
        }
        /** Get ancestor to use as parent for dialogs */
        JDialog parent = (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this);
        // The name prompt needs a dialog as parent; outside a JDialog the click does nothing.
        if(parent==null) return;

        String paramName = Common.askForString(parent, Common.getStr("AddSideParamsDialog.Name"));
        if(paramName==null) {
            /** User cancelled dialog */
            return;
        }

        // Names must be 1 to 200 characters long; an empty name, for example, is rejected with a
        // message and nothing is added.
        if(paramName.length()<1 || paramName.length()>200) {
            Common.info(parent, Common.getStr("AddSideParamsDialog.BadName"));
            return;
        }

        SideParam p = m_xSideParamsManager.addParam(paramName);
        // Cleared before the refresh, so the selection change caused by selecting the new param
        // does not ask for confirmation a second time.
        this.m_bModified=false;

        this.refresh(p);
        /** Manually refresh selection */
        this.onParamListSelectionChanged();

        m_bIsTabModified=true;
        this.notifyChangeListener();
        this.updateControlState();
    }


    /**
     * Deletes the currently selected param after a confirmation is shown to the
     * user. Nothing is deleted if no parameter is selected.
     */
    private void onDelParamBtnClick() {
        /** Ask confirm */
        if(!Common.askConfirm(this, Common.getStr("PersonalParamEditTab.SureToDelete"))) {
            return;
        }

        // Cleared before the selection is cleared, so the selection change does not bring up the
        // "data changed" prompt after the user has already confirmed the delete.
        this.m_bModified=false;

        /** Delete the current personal param */
        SideParam delParam=(SideParam)this.m_xPersonalSideParamList.getSelectedValue();
        // Since the button is disabled without a selection, this is reached only in an unusual
        // state; the confirmation has already been shown by then.
        if(delParam==null) return;
        // The selection is cleared before deleting, so the list never holds a selection that
        // points at a removed entry.
        this.m_xPersonalSideParamList.clearSelection();
        this.m_xSideParamsManager.delParam(delParam);

        /** Reload controls */
        this.refresh(null);

        /** Manualy refresh selection */
        this.onParamListSelectionChanged();

        this.m_bIsTabModified=true;
        this.notifyChangeListener();
        this.updateControlState();
    }


    /**
     * Called when the selection changes. This occur when the user selects another
     * value or when a refresh clears the selection of this list
     */
    private void onParamListSelectionChanged() {
        if(this.m_bModified  ) {
            /** If the selection has not changed there is nothing to do */
            if(m_iCurrentParam==m_xPersonalSideParamList.getSelectedIndex()) return;

            /** Ask if data changed */
            if(!Common.askConfirm(this, Common.getStr("PersonalParamEditTab.DataChanged"))) {
                /** Cancelled */
                m_xPersonalSideParamList.setSelectedIndex(m_iCurrentParam);
                return;
            }
        }

        /** Update control state */
        this.updateControlState();
    }


    /**
     * Handles clicking on the Up button
     */
    private void onUpClick() {
        /** Remember the selected param before swapping so it can be reselected */
        int selectedIndex=this.m_xPersonalSideParamList.getSelectedIndex();
        SideParam param=(SideParam)this.m_xPersonalSideParamList.getSelectedValue();
        // Only reachable with a selection that is not the top one, since updateControlState
        // disables the button otherwise; with index 0 this would ask for a swap with -1.
        this.dataModel.interchange(selectedIndex,selectedIndex-1);
        // Passing the moved param makes the refresh select it at its new index, so the selection
        // follows the param instead of staying at the old position.
        this.refresh(param);

        this.m_bIsTabModified=true;
        this.notifyChangeListener();
    }


    /**
     * Handles clicking on the Down button
     */
    private void onDownClick() {
        /** Remember the selected param before swapping so it can be reselected */

        int selectedIndex=this.m_xPersonalSideParamList.getSelectedIndex();
        SideParam param=(SideParam)this.m_xPersonalSideParamList.getSelectedValue();
        // Only reachable when the selection is not the last entry, for the same reason as
        // onUpClick.
        this.dataModel.interchange(selectedIndex,selectedIndex+1);
        this.refresh(param);

        this.m_bIsTabModified=true;
        this.notifyChangeListener();
    }


    /** Called when apply is fired */
    private void onApplyButtonClick() {
        if(!this.m_xSideParamsEditor.validateTab()) return;
        // Detached so that writing the editor values and refreshing the list do not mark the
        // editor as modified again right after applying.
        this.m_xSideParamsEditor.removeActionListener(this.m_xEditorListener);
        this.m_xSideParamsEditor.panelToCfg();
        this.refresh(null);
        this.m_xSideParamsEditor.addActionListener(this.m_xEditorListener);

        this.m_bModified=false;
        // Applying only updates the side param in memory through the editor; the tab stays
        // modified until panelToCfg saves the manager to the database.
        this.m_bIsTabModified=true;
        this.notifyChangeListener();
        this.updateControlState();
    }


    /** Called when cancel is fired; restores the editor from the selected param without applying */
    private void onCancelButtonClick() {
        // Detached while the editor is reloaded from the selected param, so restoring the old
        // values does not count as a new edit.
        this.m_xSideParamsEditor.removeActionListener(this.m_xEditorListener);
        this.m_xSideParamsEditor.setParam((SideParam)this.m_xPersonalSideParamList.getSelectedValue());
        this.m_xSideParamsEditor.cfgToPanel();
        this.m_xSideParamsEditor.addActionListener(this.m_xEditorListener);

        this.m_bModified=false;
        this.updateControlState();
    }

    /** Refresh the state of the controls */
    private void updateControlState() {
        boolean paramSelected=
                this.m_xPersonalSideParamList.getSelectedValue()!=null;
        boolean topParamSelected=false, bottomParamSelected=false;


        // The listener is detached while the editor is refilled, because setParam and cfgToPanel
        // may fire action events that would otherwise set m_bModified and enable Apply/Cancel for
        // a change the user never made; it is attached again at the end of this method.
        this.m_xSideParamsEditor.removeActionListener(this.m_xEditorListener);
        if(paramSelected) {
            topParamSelected=
                    this.m_xPersonalSideParamList.getSelectedIndex()==0;
            // Compared with the manager's count, so with one param it is both top and bottom and
            // both move buttons end up disabled.
            bottomParamSelected=
                    this.m_xPersonalSideParamList.getSelectedIndex()==m_xSideParamsManager.getSideParamsCount()-1;


            this.m_xSideParamsEditor.setParam((SideParam)this.m_xPersonalSideParamList.getSelectedValue());
            this.m_xSideParamsEditor.cfgToPanel();

            // Remembers the index now shown in the editor so a later selection change can be
            // reverted to it if the user refuses to lose unapplied edits.
            this.m_iCurrentParam=this.m_xPersonalSideParamList.getSelectedIndex();
            // The editor now matches the selected param, so nothing is pending; when nothing is
            // selected the flag is left as it was.
            this.m_bModified=false;
        }

        this.m_xSideParamsEditor.setVisible(paramSelected);
        this.m_xUpButton.setEnabled(paramSelected && !topParamSelected);
        this.m_xDownButton.setEnabled(paramSelected && !bottomParamSelected);
        this.m_xDelSideParamBtn.setEnabled(paramSelected);

        m_xAddSideParamBtn.setEnabled(m_xSideParamsManager.canAddParams());

        /** Apply and cancel are enabled only after the editor reports a change */
        m_xCancelButton.setEnabled(m_bModified);
        m_xApplyButton.setEnabled(m_bModified);
        m_xCancelButton.setVisible(paramSelected);
        m_xApplyButton.setVisible(paramSelected);
        m_xCancelButton.setLocation(m_xCancelButton.getX(),
                m_xSideParamsEditor.getY()+m_xSideParamsEditor.getHeight()+5
        );
        m_xApplyButton.setLocation(m_xApplyButton.getX(),
                m_xSideParamsEditor.getY()+m_xSideParamsEditor.getHeight()+5
        );

        this.m_xSideParamsEditor.addActionListener(this.m_xEditorListener);
    }


    /** Discards any user change by reloading the side params. */
    public void discardChanges() {
        // Only the side params are reloaded; the aspect ratio and checkbox are restored by the
        // next cfgToPanel call.
        this.m_xSideParamsManager.reload();
    }
}
