/*
 * Edits Active Directory settings: two checkboxes enable the feature and AD login, and a list of
 * domain entries has a side editor for the selected entry. cfgToPanel loads the checkbox values
 * from Globals and the entries from DomainDataHolder. Selecting a row loads that entry into
 * DomainEditor. Edits there enable Apply and Discard until the user resolves them.
 * askToApplyModification settles pending editor edits before a selection change, a list change or
 * a save. panelToCfg writes only what the change flags mark: the list to the DB, the flags to
 * Globals, and, when the feature checkbox changed, an async message to the server.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.AD.DomainEditor;
import com.zennenia.tc.AD.DomainItemChangeListener;
import com.zennenia.tc.AD.DomainListChangeListener;
import com.zennenia.tc.AD.DomainListSelectionListener;
import com.zennenia.tc.AD.DomainsListEditor;
import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ActiveDirectoryParamEditTab extends ParamEditTab
{
    /**
     * Resolved once, when the class loads, from the string table.
     */
    public static String NAME = Common.getStr("ActiveDirectoryParamEditTab.Title");

    protected JPanel m_xViewPanel;
    protected JCheckBox m_xCheckAdFuncActivate; //Function enabled
    protected JCheckBox m_xCheckAdLoginActivate; //Login enabled
    protected DomainsListEditor m_xDcListEditor;
    protected JPanel m_xDomainsListEditorPanel; //parent panel for DCs list editor
    protected DomainEditor m_xDcEditor; //Editor for selected DC
    protected JButton m_xApplyButton;
    protected JButton m_xDiscardButton;

    protected Vector<DomainDataItem> m_xData; //Domains data

    /**
     * Index into m_xData of the entry shown in the side editor. It is -1 when nothing is selected,
     * and the editor panel is then hidden.
     */
    protected int m_xCurrentIndex = -1;
    protected boolean m_bADCheckChanged = false; //User checked checkbox
    protected boolean m_bADLoginChanged = false; //User checked checkbox
    protected boolean m_bSuppresChangeEvents = false; //Don't notify of changes - used before program changes controls
    /**
     * Tracks unapplied edits in the side editor only and drives the Apply and Discard buttons.
     * m_bListIsModified instead marks that the list must be saved to the DB in panelToCfg.
     */
    protected boolean m_bIsModified = false;
    protected boolean m_bListIsModified = false;

    public ActiveDirectoryParamEditTab()
    {
        super();
        initComponents();
    }

    private void initComponents()
    {
        // With a null layout every child is placed by absolute setBounds, so resizing means
        // editing the coordinates.
        setLayout(null);

        m_xViewPanel = new JPanel();
        m_xViewPanel.setBounds(10, 5, 595, 230);
        m_xViewPanel.setLayout(null);
        add(m_xViewPanel);
        
        m_xDcListEditor = new DomainsListEditor();
        m_xDcListEditor.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Common.getStr("ActiveDirectoryParamEditTab.DCList.Title")));
        m_xDcListEditor.setBounds(0, 5, 305, 220);
        m_xDcListEditor.addEntityListener(this::onDcListSelectionChanged);
        m_xDcListEditor.addNotifierListener(this::onListDataChanged);
        m_xViewPanel.add(m_xDcListEditor);

        m_xDomainsListEditorPanel = new JPanel();
        m_xDomainsListEditorPanel.setLayout(null);
        m_xDomainsListEditorPanel.setBounds(305, 5, 285, 220);
        m_xDomainsListEditorPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Title")));
        m_xViewPanel.add(m_xDomainsListEditorPanel);
        // Stays hidden until a row is selected in onDcListSelectionChanged.
        m_xDomainsListEditorPanel.setVisible(false);

        m_xDcEditor = new DomainEditor();
        m_xDcEditor.setBounds(5, 15, 275, 160);
        m_xDcEditor.addNotifierListener(this::onDcItemChanged);
        m_xDomainsListEditorPanel.add(m_xDcEditor);

        m_xApplyButton = new JButton(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Apply"));
        m_xApplyButton.setBounds(8, 180, 132, 30);
        m_xApplyButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onApplyClick();
                }
            }
        );
        m_xDomainsListEditorPanel.add(m_xApplyButton);

        m_xDiscardButton = new JButton(Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Discard"));
        m_xDiscardButton.setBounds(145, 180, 132, 30);
        m_xDiscardButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onDiscardClick();
                }
            }
        );
        m_xDomainsListEditorPanel.add(m_xDiscardButton);

        m_xCheckAdFuncActivate = new JCheckBox(Common.getStr("ActiveDirectoryParamEditTab.CheckActivate"));
        m_xCheckAdFuncActivate.setBounds(10, 245, 595, 20);
        m_xCheckAdFuncActivate.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Events raised while cfgToPanel sets the boxes are ignored, so loading the
                    // config does not mark the tab as changed.
                    if (!m_bSuppresChangeEvents)
                    {
                        m_bADCheckChanged = true;
                        notifyChangeListener();
                    }
                }
            }
        );
        this.add(m_xCheckAdFuncActivate);

        m_xCheckAdLoginActivate = new JCheckBox(Common.getStr("ActiveDirectoryParamEditTab.EnableLogin"));
        m_xCheckAdLoginActivate.setBounds(10, 265, 595, 20);
        m_xCheckAdLoginActivate.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!m_bSuppresChangeEvents)
                    {
                        m_bADLoginChanged = true;
                        notifyChangeListener();
                    }
                }
            }
        );
        this.add(m_xCheckAdLoginActivate);

        // Must run after both buttons exist, since setModified enables or disables them; the tab
        // starts clean with both buttons disabled.
        setModified(false);
    }

    protected void setModified(boolean bVal)
    {
        m_bIsModified = bVal;
        m_xApplyButton.setEnabled(bVal);
        m_xDiscardButton.setEnabled(bVal);
    }

    /**
     * If the editor has unapplied edits, asks whether to keep them. Yes writes the fields into the
     * item and notifies listeners. No reloads the editor and list from the stored item. Either way
     * the editor ends unmodified.
     */
    void askToApplyModification()
    {
        if (m_bIsModified)
        {
            if (Common.askConfirm(this, Common.getStr("ActiveDirectoryParamEditTab.DCList.ApplyChanges"), Common.getStr("ActiveDirectoryParamEditTab.DCList.ListModified")))
            { //Apply
                m_xDcEditor.panelToData();
                // Reaches onDcItemChanged, which refreshes the list row and flags the list for
                // saving but also sets modified true; the setModified(false) below clears that
                // again.
                m_xDcEditor.notifyNotifierListeners();
                notifyChangeListener();
            }
            else
            { //Discard
                if (m_xCurrentIndex == -1)
                    return;
                m_xDcEditor.setDcItem(m_xData.get(m_xCurrentIndex));
                m_xDcEditor.dataToPanel();
                m_xDcListEditor.dataToPanel();
            }
            
            setModified(false);
        }
    }

    protected void onApplyClick()
    {
        m_xDcEditor.panelToData();
        m_xDcEditor.notifyNotifierListeners();
        // Placed after the notification so it overrides the modified state that onDcItemChanged
        // sets.
        setModified(false);
        notifyChangeListener();
    }

    protected void onDiscardClick()
    {
        if (m_xCurrentIndex == -1)
            return;
        // Reloads the editor from its current item and redraws the list, dropping the unapplied
        // field edits.
        m_xDcEditor.dataToPanel();
        m_xDcListEditor.dataToPanel();
        setModified(false);
    }

    protected void onDcListSelectionChanged(int iSelection)
    {
        // Runs before m_xCurrentIndex changes, so Apply or Discard act on the entry that was
        // shown, not the new one.
        askToApplyModification();
        m_xCurrentIndex = iSelection;
        if (iSelection == -1) //Unselected
        {
            m_xDomainsListEditorPanel.setVisible(false);
            return;
        }

        m_xDcEditor.setDcItem(m_xData.get(iSelection));
        m_xDcEditor.dataToPanel();
        // The password display is turned on only when the entry has both a login and a password
        // that decrypts to non-null.
        m_xDcEditor.displayPass(m_xData.get(iSelection).getLogin() != null && m_xData.get(iSelection).getDecryptPassword() != null);
        m_xDomainsListEditorPanel.setVisible(true);
    }

    public void onDcItemChanged()
    {
        if (m_xCurrentIndex == -1)
            return;
        // Each editor notification redraws the row, records the item for the next saveToDb and
        // marks both the editor and the list as modified.
        m_xDcListEditor.fireItemChanged(m_xCurrentIndex);
        m_xDcListEditor.addToChangedData(m_xData.get(m_xCurrentIndex));
        setModified(true);
        m_bListIsModified = true;
    }

    public void onListDataChanged()
    {
        // Any change the list editor reports marks the list for saving. Pending editor edits are
        // then settled before the container is told.
        m_bListIsModified = true;
        askToApplyModification();
        notifyChangeListener();
    }

    @Override
    public boolean validateTab()
    {
        // No field checks are made, so the tab always passes validation.
        return true;
    }

    @Override
    public void cfgToPanel()
    {
        try
        {
            m_bSuppresChangeEvents = true;
            m_xCheckAdFuncActivate.setSelected(Globals.get().getInt("AD_ENABLED") == 1);
            m_xCheckAdLoginActivate.setSelected(Globals.get().getInt("AD_LOGIN_ENABLED") == 1);
            m_bSuppresChangeEvents = false;

            // The holder is refreshed first. m_xData is then taken from it and handed to the list
            // editor, and the list's selection indexes are used against m_xData.
            DomainDataHolder.get().updateFromDb();
            m_xData = DomainDataHolder.get().getData();
            m_xDcListEditor.setData(m_xData);
        }
        catch (Exception x)
        {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + x);
        }
    }

    @Override
    public void panelToCfg()
    {
        // If nothing changed, it returns at once, so an untouched tab causes no DB writes or
        // server traffic.
        if ((!m_bADCheckChanged) && (!m_bListIsModified) && (!m_bADLoginChanged))
            return;

        //Sync editor with data
        askToApplyModification();

        if (m_bListIsModified)
        {
            //no need to sync with form config, save simply to DB after user's approval
            m_xDcListEditor.saveToDb();
            m_bListIsModified = false;
        }

        if (m_bADCheckChanged)
        {
            Globals.get().setInt("AD_ENABLED", m_xCheckAdFuncActivate.isSelected()?1:0);

            try
            {
                // Builds a SQL fragment of a value and a condition. When enabled, it increments
                // AD_SYNC_PENDING for available EMP rows that have AD enabled and a positive
                // domain id. When disabled, it resets the counter to 0 for rows with AD_ENABLED=1.
                String sSQL = "";
                if (m_xCheckAdFuncActivate.isSelected())
                    sSQL += "AD_SYNC_PENDING+1 WHERE AD_ENABLED=1 AND AD_DOMAIN_ID>0 AND TYPE='EMP' AND STATUS='AVAILABLE'";
                else
                    sSQL += "0 WHERE AD_ENABLED=1";

                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ADFORCECHECK);
                xMessage.putStr(sSQL);
                Server.get().sendAsync(xMessage);
            }
            catch (Exception x)
            {
                x.printStackTrace();
                Common.logException(x);
            }

            m_bADCheckChanged = false;
        }

        if (m_bADLoginChanged)
        {
            Globals.get().setInt("AD_LOGIN_ENABLED", m_xCheckAdLoginActivate.isSelected()?1:0);
            m_bADLoginChanged = false;
        }

        // Reloads the holder after saving so later reads reflect what is now in the DB.
        DomainDataHolder.get().updateFromDb();
    }

    @Override
    public boolean isModified()
    {
        // Unapplied edits in the side editor (m_bIsModified) do not count here on their own; only
        // the three save flags do.
        return ((m_bADCheckChanged) || (m_bListIsModified) || (m_bADLoginChanged));
    }
}
