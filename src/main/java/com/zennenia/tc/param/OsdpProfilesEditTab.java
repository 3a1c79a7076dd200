/*
 * Edits the OSDP encryption profiles stored in table OSDP_ENCPROFILE, each holding a name, an AES
 * on/off flag and a key. cfgToPanel loads every row into an in-memory list that the JList reads
 * directly. Selecting one or more rows fills the right-hand editor, and its edits stay pending
 * until Apply copies them into the selected EncProfile objects or Discard reloads the fields. Add
 * and delete change only the in-memory list and a queue of IDs. panelToCfg later writes new and
 * changed profiles with INSERT or UPDATE and runs one DELETE for the queued IDs, while the shared
 * flag m_isBlockListener lets code fill the editor fields without marking them as edited.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBoxStateListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1KeyType;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OsdpProfilesEditTab extends ParamEditTab
{
  public static String NAME = Common.getStr("OSDP.ProfilesEditTab.Title");

  /**
   * In-memory copy of one profile row. Rows loaded from the database start NOT_MODIFIED, profiles
   * added in the UI start NEW with ID 0 and no key, and Apply marks a profile MODIFIED only when
   * its ID is positive, so a NEW profile stays NEW until panelToCfg inserts it.
   */
  public static class EncProfile
  {
    private static enum State
    {
      NOT_MODIFIED,
      MODIFIED,
      NEW
    }

    private State m_eState;
    private int m_iID;
    private String m_sName;
    private boolean m_isAesEnabled;
    private byte[] m_xAesKey;

    public EncProfile(int iID, String sName, boolean isAesEnabled, byte[] xAesKey)
    {
      m_eState = State.NOT_MODIFIED;
      m_iID = iID;
      m_sName = sName;
      m_isAesEnabled = isAesEnabled;
      m_xAesKey = xAesKey;
    }

    /**
     * ID stays 0, which onDelProfiles and onCurrrentApply read as "not yet stored".
     */
    public EncProfile(String sAutoName)
    {
      m_eState = State.NEW;
      m_sName = sAutoName;
    }

    @Override
    public String toString() {
      return(m_sName);
    }

    public int getID() {
      return(m_iID);
    }

    public boolean isAesEnabled() {
      return(m_isAesEnabled);
    }

    public byte[] getAesKey() {
      return(m_xAesKey);
    }

    public String getName() {
      return(m_sName);
    }
  }

  /**
   * Set by any edit in the editor fields and cleared by Apply, Discard, delete or a selection
   * change; isModified reports only this flag.
   */
  private boolean m_isCurrentProfilesChanged = false;
  /**
   * While true, the document and action listeners ignore events, so programmatic setText or
   * setSelected calls do not count as user edits.
   */
  private boolean m_isBlockListener = false;
  /**
   * Snapshot of the profiles selected when the selection last changed; Apply writes the editor
   * values into exactly these objects.
   */
  private ArrayList<EncProfile> m_xEncProfilesSelected = new ArrayList<EncProfile>();
  private ToolButton m_xAddEncProfileButton;
  private ToolButton m_xDelEncProfileButton;
  private JPanel m_xParamsPanel;
  private JLabel m_xNameLabel;
  private JTextField m_xNameField;
  private JTristateCheckBox m_xUseAesCheck;
  private JTextField m_xKeyField;
  private JButton m_xKeyGenButton;
  private JButton m_xCurrentApplyButton;
  private JButton m_xCurrentCancelButton;
  private JList<EncProfile> m_xEncProfilesList;
  private AbstractListModel<EncProfile> m_xEncProfilesListModel;
  private ArrayList<EncProfile> m_xEncProfilesData = new ArrayList<EncProfile>();
  /**
   * IDs of stored profiles removed in the UI, held until panelToCfg issues one DELETE for them.
   */
  private ArrayList<Integer> m_xEncProfilesIDsForDelete = new ArrayList<Integer>();

  public OsdpProfilesEditTab()
  {
    // Both listeners below check the block flag, so all editor fields share one path into
    // onCurrentChange.
    ActionListener xActionListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if(!m_isBlockListener)
          onCurrentChange();
      }
    };
    DocumentListener xDocumentListener = new DocumentListener()
    {
      @Override
      public void changedUpdate(DocumentEvent e) {}
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        if(!m_isBlockListener)
          onCurrentChange();
      }
      @Override
      public void removeUpdate(DocumentEvent e)
      {
        if(!m_isBlockListener)
          onCurrentChange();
      }
    };

    setLayout(new BorderLayout());

    JPanel xListPanel = new JPanel(new BorderLayout());
    add(xListPanel, BorderLayout.CENTER);
    {
      JPanel xListButtonsPanel = new JPanel(null);
      xListButtonsPanel.setPreferredSize(new Dimension(10, 50));
      xListPanel.add(xListButtonsPanel, BorderLayout.NORTH);
      {
        // The model reads straight from m_xEncProfilesData and fires no change events of its own,
        // which is why every change to that list is followed by updateUI on the JList.
        m_xEncProfilesListModel = new DefaultListModel<EncProfile>()
        {
          @Override
          public int getSize() {return(m_xEncProfilesData.size());}
          @Override
          public EncProfile getElementAt(int index) {return(m_xEncProfilesData.get(index));}
        };
        m_xEncProfilesList = new JList<EncProfile>(m_xEncProfilesListModel);
        m_xEncProfilesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_xEncProfilesList.addListSelectionListener(e -> {onEncProfilesSelectionChanged();});
        JScrollPane xEncProfilesListSP = new JScrollPane(m_xEncProfilesList);
        xListPanel.add(xEncProfilesListSP, BorderLayout.CENTER);
        xEncProfilesListSP.getVerticalScrollBar().setUnitIncrement(16);

        m_xAddEncProfileButton = new ToolButton("add-item");
        m_xAddEncProfileButton.setBounds(5, 5, 40, 40);
        xListButtonsPanel.add(m_xAddEncProfileButton);
        m_xAddEncProfileButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e) {onAddProfile();}
        });

        m_xDelEncProfileButton = new ToolButton("del-item");
        m_xDelEncProfileButton.setBounds(55, 5, 40, 40);
        xListButtonsPanel.add(m_xDelEncProfileButton);
        m_xDelEncProfileButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e) {onDelProfiles();}
        });
      }
    }

    m_xParamsPanel = new JPanel(null);
    m_xParamsPanel.setPreferredSize(new Dimension(500, 10));
    add(m_xParamsPanel, BorderLayout.EAST);
    {
      m_xNameLabel = new JLabel(Common.getStr("Common.Name"));
      m_xNameLabel.setBounds(5, 55, 70, 20);
      m_xNameLabel.setBackground(Color.red);
      m_xNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      m_xParamsPanel.add(m_xNameLabel);
      m_xNameField = new JTextField();
      m_xNameField.setBounds(75, 55,  240, 20);
      m_xParamsPanel.add(m_xNameField);
      m_xNameField.getDocument().addDocumentListener(xDocumentListener);
      m_xUseAesCheck = new JTristateCheckBox(Common.getStr("OSDP.ProfilesEditTab.UseAes"));
      m_xUseAesCheck.setBounds(17, 80,  240, 20);
      m_xParamsPanel.add(m_xUseAesCheck);
      m_xUseAesCheck.addStateListener(new JTristateCheckBoxStateListener()
      {
        @Override
        public void onStateChanged(JTristateCheckBox.State eNewState)
        {
          // Routed through the shared action listener so a state change made while listeners are
          // blocked is not counted as an edit; the key field and generate button are still enabled
          // to match the box.
          xActionListener.actionPerformed(null);
          m_xKeyField.setEnabled(m_xUseAesCheck.isSelected());
          m_xKeyGenButton.setEnabled(m_xUseAesCheck.isSelected());
        }
      });
      JLabel xKeyLabel = new JLabel(Common.getStr("OSDP.ProfilesEditTab.AesKey"));
      xKeyLabel.setBounds(5, 105,  70, 20);
      xKeyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      m_xParamsPanel.add(xKeyLabel);
      m_xKeyField = new JTextField();
      m_xKeyField.setBounds(75, 105, 240, 20);
      m_xParamsPanel.add(m_xKeyField);
      m_xKeyField.getDocument().addDocumentListener(xDocumentListener);
      m_xKeyGenButton = new JButton(Common.getStr("OSDP.ProfilesEditTab.AesKeyAutoGen"));
      m_xKeyGenButton.setFocusPainted(false);
      m_xKeyGenButton.setBounds(315, 105, 140, 20);
      m_xParamsPanel.add(m_xKeyGenButton);
      m_xKeyGenButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e) {generateKey();}
      });

      m_xCurrentApplyButton = new JButton(Common.getStr("Common.apply"));
      m_xCurrentApplyButton.setBounds(10, 145, 100, 30);
      m_xParamsPanel.add(m_xCurrentApplyButton);
      m_xCurrentApplyButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e) {onCurrrentApply();}
      });
      m_xCurrentApplyButton.setEnabled(false);
      m_xCurrentCancelButton = new JButton(Common.getStr("Common.discard"));
      m_xCurrentCancelButton.setBounds(120, 145, 100, 30);
      m_xParamsPanel.add(m_xCurrentCancelButton);
      m_xCurrentCancelButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e) {onCurrentCancel();}
      });
      m_xCurrentCancelButton.setEnabled(false);
    }
  }

  /**
   * Reloading replaces all in-memory profiles, then the selection handler re-syncs the editor with
   * whatever rows remain selected.
   */
  @Override
  public void cfgToPanel()
  {
    loadEncProfiles();
    m_xEncProfilesList.updateUI();
    onEncProfilesSelectionChanged();
  }

  @Override
  public void panelToCfg()
  {
    // Pending editor edits are applied first so they are included in what gets written.
    if(m_isCurrentProfilesChanged)
      onCurrrentApply();
    try
    {
      for(EncProfile xEncProfile: m_xEncProfilesData)
      {
        // Unchanged profiles are skipped, and a profile whose name matches another profile's name
        // is skipped too, after validateEncProfile shows a notice.
        if((xEncProfile != null) &&
           !EncProfile.State.NOT_MODIFIED.equals(xEncProfile.m_eState) &&
           validateEncProfile(xEncProfile))
        {
          StringBuilder xSB = new StringBuilder();
          if(EncProfile.State.MODIFIED.equals(xEncProfile.m_eState))
          {
            xSB.append("UPDATE OSDP_ENCPROFILE SET NAME=?,AES_ENABLED=");
            xSB.append(xEncProfile.m_isAesEnabled ? 1 : 0);
            xSB.append(",AES_KEY=? WHERE ID=");
            xSB.append(xEncProfile.m_iID);
            SqlConnection.staticUpdate(
              xSB.toString(),
              Common.strToBytes(xEncProfile.m_sName),
              Common.bytesToHexString(xEncProfile.m_xAesKey));
          }
          else
          {
            xSB.append("INSERT INTO OSDP_ENCPROFILE (NAME,AES_ENABLED,AES_KEY) VALUES (?,");
            xSB.append(xEncProfile.m_isAesEnabled ? 1 : 0);
            xSB.append(",?)");
            // The ID returned by the insert is stored so that later edits to this profile become
            // UPDATEs and a delete can queue it.
            xEncProfile.m_iID = SqlConnection.staticInsert(
              "OSDP_ENCPROFILE", xSB.toString(),
              Common.strToBytes(xEncProfile.m_sName),
              Common.bytesToHexString(xEncProfile.m_xAesKey));
            xEncProfile.m_eState = EncProfile.State.NOT_MODIFIED;
          }
        }
      }
    }
    catch(SQLException xSQLE)
    {
      Common.logException(xSQLE);
      Common.error(this, Common.getStr("Common.errorAccessingDb"));
    }

    if(m_xEncProfilesIDsForDelete.size() > 0)
    {
      try
      {
        StringBuilder xSB = new StringBuilder();
        xSB.append("DELETE FROM OSDP_ENCPROFILE WHERE ID IN (");
        // "[1,2,3]" -> "1,2,3"
        String sIDs = m_xEncProfilesIDsForDelete.toString().replace(" ", "");
        xSB.append(sIDs.substring(1, sIDs.length() - 1));
        xSB.append(")");
        SqlConnection.staticUpdate(xSB.toString());
      }
      catch(SQLException xSQLE)
      {
        Common.logException(xSQLE);
        Common.error(this, Common.getStr("Common.errorAccessingDb"));
      }
      m_xEncProfilesIDsForDelete.clear();
    }
  }

  private void loadEncProfiles()
  {
    m_xEncProfilesData.clear();
    try
    {
      ResultSet xSqlRes = SqlConnection.staticQuery("SELECT * FROM OSDP_ENCPROFILE");
      while(xSqlRes.next())
      {
        m_xEncProfilesData.add(
          new EncProfile(
            xSqlRes.getInt("ID"),
            Common.bytesToStr(xSqlRes.getBytes("NAME")),
            xSqlRes.getBoolean("AES_ENABLED"),
            Common.hexStringToBytes(xSqlRes.getString("AES_KEY"))));
      }
    }
    catch(SQLException xSQLE)
    {
      Common.logException(xSQLE);
      Common.error(this, Common.getStr("Common.errorAccessingDb"));
    }
  }

  /**
   * Runs on every list selection event, including those caused by Add, delete and Apply. A pending
   * edit is offered for applying before the editor switches to the new selection.
   */
  private void onEncProfilesSelectionChanged()
  {
    if(m_isCurrentProfilesChanged &&
       Common.askConfirm(this, Common.getStr("Common.askToApplyModifications.Text")))
      onCurrrentApply();
    m_isCurrentProfilesChanged = false;
    m_xCurrentApplyButton.setEnabled(false);
    m_xCurrentCancelButton.setEnabled(false);
    m_xAddEncProfileButton.setEnabled(true);

    m_xEncProfilesSelected.clear();
    // Indices at or beyond the data size are dropped, since the list may still report a selection
    // that refers to rows already removed from m_xEncProfilesData.
    for(int index: m_xEncProfilesList.getSelectedIndices())
    {
      if((index < m_xEncProfilesData.size()) &&
         (m_xEncProfilesData.get(index) != null))
        m_xEncProfilesSelected.add(m_xEncProfilesData.get(index));
    }

    m_xDelEncProfileButton.setEnabled(m_xEncProfilesSelected.size() > 0);
    m_xParamsPanel.setVisible(m_xEncProfilesSelected.size() > 0);
    // The name row is shown only for a single profile because names must stay unique and cannot be
    // set for several profiles at once.
    m_xNameLabel.setVisible(m_xEncProfilesSelected.size() == 1);
    m_xNameField.setVisible(m_xEncProfilesSelected.size() == 1);
    // Listeners stay blocked while the fields are filled so loading a profile does not enable
    // Apply or Discard.
    m_isBlockListener = true;
    if(m_xEncProfilesSelected.size() == 1)
    {
      m_xUseAesCheck.setThirdStateEnabled(false);
      m_xNameField.setText(m_xEncProfilesSelected.get(0).m_sName);
      m_xUseAesCheck.setSelected(m_xEncProfilesSelected.get(0).m_isAesEnabled);
      m_xKeyField.setText(
        Common.bytesToHexString(m_xEncProfilesSelected.get(0).m_xAesKey).toUpperCase());
      m_xKeyField.setEnabled(m_xUseAesCheck.isSelected());
      m_xKeyGenButton.setEnabled(m_xUseAesCheck.isSelected());
    }
    else if(m_xEncProfilesSelected.size() > 1)
    {
      // With several profiles selected, the box starts in its third state and both text fields are
      // cleared, meaning "leave as is" unless the user changes them.
      m_xUseAesCheck.setThirdStateEnabled(true);
      m_xUseAesCheck.setThirdState();
      m_xNameField.setText("");
      m_xKeyField.setText("");
      m_xKeyField.setEnabled(m_xUseAesCheck.isSelected());
      m_xKeyGenButton.setEnabled(m_xUseAesCheck.isSelected());
    }
    m_isBlockListener = false;
  }

  /**
   * Builds a 128-bit AES key as 32 uppercase hex digits, two per random byte; masking with 0xFF
   * keeps negative bytes such as -1 from printing as more than two digits.
   */
  private void generateKey()
  {
    SecureRandom xRnd = new SecureRandom();
    byte[] bytes = new byte[16];
    xRnd.nextBytes(bytes);

    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
      sb.append(String.format("%02X", b & 0xFF));
    String sKey = sb.toString().toUpperCase();

    // Clear silently so that only setting the new key reports a change
    m_isBlockListener = true;
    m_xKeyField.setText("");
    m_isBlockListener = false;
    m_xKeyField.setText(sKey);
  }

  @Override
  public boolean validateTab()
  {
    return(true);
  }

  /**
   * The new name is the base name plus the list size plus one, so with three profiles the new one
   * gets suffix 4. Selecting the new last row fires the selection handler, which loads the profile
   * into the editor.
   */
  private void onAddProfile()
  {
    EncProfile xEncProfile = new EncProfile(
      Common.getStr("OSDP.ProfilesEditTab.DefaultProfileBaseName") + " " +
      (m_xEncProfilesData.size() + 1));
    m_xEncProfilesData.add(xEncProfile);
    m_xEncProfilesList.updateUI();
    m_xEncProfilesList.setSelectedIndex(m_xEncProfilesData.size() - 1);
    notifyChangeListener();
  }

  /**
   * Pending editor edits are dropped first, so the selection handler called at the end does not
   * offer to apply them to profiles that are gone.
   */
  private void onDelProfiles()
  {
    m_isCurrentProfilesChanged = false;

    ArrayList<EncProfile> xEncProfilesForDelete = new ArrayList<EncProfile>();
    for(int index: m_xEncProfilesList.getSelectedIndices())
    {
      EncProfile xEncProfileSelected =
        (index < m_xEncProfilesData.size()) ? m_xEncProfilesData.get(index) : null;
      if(xEncProfileSelected != null)
      {
        // Only stored profiles can be referenced by devices, so only they are checked in
        // OSDP_DEVICES.
        if(xEncProfileSelected.m_iID > 0)
        {
          String sQuery = "SELECT COUNT(ID) AS R FROM OSDP_DEVICES WHERE ENCPROFILE_ID=" +
            xEncProfileSelected.m_iID;
          try
          {
            ResultSet xSqlRes = SqlConnection.staticQuery(sQuery);
            if(xSqlRes.next() && (xSqlRes.getInt("R") > 0))
            {
              Common.info(this, Common.getStr(
                "OSDP.ProfilesEditTab.Notification.EncProfileAssigned"));
              // A profile still used by a device is kept and left out of the delete set; the
              // notice is shown once for each such profile.
              continue;
            }
          }
          catch(SQLException xSQLE)
          {
            // If the count query fails, the error is only logged and the profile goes on to be
            // removed.
            Common.logException(xSQLE);
          }
        }
        xEncProfilesForDelete.add(xEncProfileSelected);
        // Unsaved profiles just disappear from the list, while stored ones are also queued for the
        // DELETE in panelToCfg.
        if(xEncProfileSelected.m_iID > 0)
          m_xEncProfilesIDsForDelete.add(xEncProfileSelected.m_iID);
      }
    }
    if(xEncProfilesForDelete.size() > 0)
    {
      m_xEncProfilesData.removeAll(xEncProfilesForDelete);
      m_xEncProfilesList.updateUI();
      notifyChangeListener();
      onEncProfilesSelectionChanged();
    }
  }

  /**
   * Disabling Add while an edit is pending keeps a new profile's selection change from starting
   * until the user applies or discards.
   */
  private void onCurrentChange()
  {
    m_isCurrentProfilesChanged = true;
    m_xCurrentApplyButton.setEnabled(true);
    m_xCurrentCancelButton.setEnabled(true);
    m_xAddEncProfileButton.setEnabled(false);
  }

  /**
   * EncProfile does not override equals, so the profile is skipped by identity and its name is
   * compared against every other profile. Profiles with a null name are ignored.
   */
  private boolean validateEncProfile(EncProfile xEncProfile)
  {
    for(EncProfile eXEncProfileFromData: m_xEncProfilesData)
    {
      if((eXEncProfileFromData != null) &&
         !eXEncProfileFromData.equals(xEncProfile))
      {
        if(eXEncProfileFromData.m_sName != null &&
           eXEncProfileFromData.m_sName.equals(xEncProfile.m_sName))
        {
          Common.info(
            this, Common.getStr("OSDP.ProfilesEditTab.Notification.NotUniqueName"));
          return(false);
        }
      }
    }
    return(true);
  }

  /**
   * Copies the editor fields into every selected profile. The key is checked first, with a single
   * selection only when AES is on and with several only when the key field is non-empty; a bad key
   * stops the whole apply with nothing changed.
   */
  private void onCurrrentApply()
  {
    if(m_xEncProfilesSelected.size() > 0)
    {
      if((m_xEncProfilesSelected.size() == 1 &&
          m_xUseAesCheck.isSelected()) ||
         (m_xEncProfilesSelected.size() > 1 &&
          !m_xKeyField.getText().isEmpty()))
      {
        if(!MifareDesfireEv1KeyType.AES.validateKeyHexString(m_xKeyField.getText()))
        {
          Common.error(this, Common.getStr("OSDP.ProfilesEditTab.Error.Key"));
          return;
        }
      }
      for(EncProfile xEncProfileSelected: m_xEncProfilesSelected)
      {
        // The name check and name copy apply only to a single selection. A duplicate name returns
        // before any field of that profile is changed.
        if(m_xEncProfilesSelected.size() == 1)
        {
          for(EncProfile eXEncProfileFromData: m_xEncProfilesData)
          {
            if((eXEncProfileFromData != null) &&
               !eXEncProfileFromData.equals(xEncProfileSelected))
            {
              if(eXEncProfileFromData.m_sName != null &&
                 eXEncProfileFromData.m_sName.equals(m_xNameField.getText()))
              {
                Common.info(this,
                  Common.getStr("OSDP.ProfilesEditTab.Notification.NotUniqueName"));
                return;
              }
            }
          }
          xEncProfileSelected.m_sName = m_xNameField.getText();
        }
        // With several profiles selected, the third state leaves AES untouched
        if(m_xEncProfilesSelected.size() == 1 ||
           !m_xUseAesCheck.isThirdState())
          xEncProfileSelected.m_isAesEnabled = m_xUseAesCheck.isSelected();
        // An empty key field with several profiles selected keeps each profile's own key, while
        // with one profile selected the key is only replaced when AES is on.
        if((m_xEncProfilesSelected.size() == 1 &&
            m_xUseAesCheck.isSelected()) ||
           (m_xEncProfilesSelected.size() > 1 &&
            !m_xKeyField.getText().isEmpty()))
          xEncProfileSelected.m_xAesKey = Common.hexStringToBytes(m_xKeyField.getText());
        if(xEncProfileSelected.m_iID > 0)
          xEncProfileSelected.m_eState = EncProfile.State.MODIFIED;
      }
    }
    else
      onEncProfilesSelectionChanged();

    m_isCurrentProfilesChanged = false;
    m_xCurrentApplyButton.setEnabled(false);
    m_xCurrentCancelButton.setEnabled(false);
    m_xEncProfilesList.updateUI();
    notifyChangeListener();
    m_xAddEncProfileButton.setEnabled(true);
    // Asks SyncDb to run a sync after every apply, even though the database rows are only written
    // later by panelToCfg.
    SyncDb.get().requestSync();
  }

  /**
   * The flag is cleared first so the selection handler does not ask to apply, and it then reloads
   * the fields from the selected profiles.
   */
  private void onCurrentCancel()
  {
    m_isCurrentProfilesChanged = false;
    onEncProfilesSelectionChanged();
  }

  @Override
  public boolean isModified()
  {
    return(m_isCurrentProfilesChanged);
  }
}
