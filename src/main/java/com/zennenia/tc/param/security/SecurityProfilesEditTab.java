/*
 * Builds a Swing tab for editing security profiles, with a profile list on the left and a detail
 * panel on the right showing name, type, CA and server certificate text, description and, for
 * external profiles only, a table of key/certificate pairs. cfgToPanel must run before any list
 * handler, because it creates profilesModel from the SEC_PROFILE table and fills each profile's
 * pairs from the CERTIFICATES table. User edits change the SecurityProfile objects in place and
 * call notifyChangeListeners. panelToCfg writes the insertions, removals and updates that the
 * models collect back to the database, then sends an asynchronous server message if profiles or
 * certificates changed. The suppressOnChange flag is shared between onProfileSelected and the
 * document listeners.
 */
package com.zennenia.tc.param.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hwtab.SecurityDataHolder;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.EmptyValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class SecurityProfilesEditTab extends ParamEditTab
{
    public final static String NAME = Common.getStr("param.security.SecurityProfilesEditTab");

    /**
     * Holds the profiles shown in profilesList and collects the items to insert, remove and update
     * that panelToCfg reads. It stays null until cfgToPanel runs, and every handler except
     * onProfileRemoveClick uses it without a null check.
     */
    private DynamicListModel<SecurityProfile> profilesModel;
    private JList<SecurityProfile> profilesList = new JList<>();
    /**
     * Index last accepted by onProfileSelected, or -1 before any selection. It lets repeated
     * selection events for the same row be ignored, and it is the row restored when the name of
     * the profile being left fails validation.
     */
    private int   laseSelectedProfileIndex = -1;

    private JPanel infoPanel = new JPanel(new GridBagLayout());
    private JTextField nameField = new TextFieldWithContextMenu();
    private JTextPane caCertInfo = new JTextPane();
    private JTextPane serverCertInfo = new JTextPane();
    private JTextArea descriptionTextArea =  new TextAreaWithContextMenu(5,1);
    private JButton servCertResetButton = new JButton(Common.getStr("param.security.SecurityProfilesEditTab.ResetServerCertButton"));

    private JTable certificatesTable = new JTable();

    /**
     * Bound to nameField, so it checks the name of the profile currently shown. It is used both
     * when switching profiles and in validateData.
     */
    EmptyValidator nameFieldValidator = new EmptyValidator();

    JPanel profileButtonsPanel = new JPanel();
    private final ToolButton profileAddButton = new ToolButton("add-item");
    private final ToolButton profileRemoveButton = new ToolButton("del-item");

    JPanel certsButtonsPanel = new JPanel();
    private ToolButton certsAddButton = new ToolButton("add-item");
    private ToolButton certRemoveButton = new ToolButton("del-item");

    private JLabel profileTypeLabel = new JLabel("");
    private JPanel certificatesTablePanel = new JPanel(new BorderLayout());
    private JPanel profilesPanel = new JPanel(new GridBagLayout());

    /**
     * Set by onProfileSelected while it fills the fields from a profile. The document listeners
     * still copy the text into the profile, but they report no change while it is true, so merely
     * showing a profile does not mark the tab as modified.
     */
    private boolean suppressOnChange = false;

    /**
     * initComponents must run first, because it sets the sizes, borders and listeners of the
     * components that are then placed here. The tab is a grid with the profile list in column 0
     * and the detail panel in column 1, plus a filler panel across both columns in row 1.
     * updateControls hides the certificates panel until an external profile is selected.
     */
    public SecurityProfilesEditTab()
    {
        initComponents();
        setLayout(new GridBagLayout());

        profilesPanel.add(profileButtonsPanel, new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,5,0,0), 0,0));
        profilesPanel.add(new JScrollPane(profilesList), new GridBagConstraints(0,1, 1,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,0,0), 0,0));
        add(profilesPanel, new GridBagConstraints(0,0, 1,1, 0.0,1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.VERTICAL, new Insets(5,5,5,5), 0,0));
        infoPanel.add(new JLabel(Common.getStr("param.security.ProfileCreateDialog.ProfileName")+":"), new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
        infoPanel.add(nameField,                                                                       new GridBagConstraints(1,0, 1,1, 1.0,0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        infoPanel.add(new JLabel(Common.getStr("param.security.SecurityProfilesEditTab.ProfileType")+":"), new GridBagConstraints(0,1, 1,1, 0.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
        infoPanel.add(profileTypeLabel,                                                                      new GridBagConstraints(1,1, 1,1, 1.0,0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));

        infoPanel.add(new JLabel(Common.getStr("param.security.SecurityProfilesEditTab.CACertLabel") + ":"), new GridBagConstraints(0,2, 1,1, 0.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
        infoPanel.add(caCertInfo,                                                                             new GridBagConstraints(1,2, 1,1, 1.0,0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5), 0,0));
        infoPanel.add(new JLabel(Common.getStr("param.security.SecurityProfilesEditTab.ServerCertLabel") + ":"), new GridBagConstraints(0,3, 1,1, 0.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
        infoPanel.add(serverCertInfo,                                                                          new GridBagConstraints(1,3, 1,1, 1.0,0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        infoPanel.add(servCertResetButton,                                                                          new GridBagConstraints(1,4, 1,1, 1.0,0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        infoPanel.add(new JLabel(Common.getStr("param.security.SecurityProfilesEditTab.Description")),          new GridBagConstraints(0,5, 1,1, 0.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
        JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
        scrollPane.setMinimumSize(new Dimension(86,86));
        infoPanel.add(scrollPane,                                                                                 new GridBagConstraints(1,5, 1,1, 1.0,0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        infoPanel.add(certificatesTablePanel,                                                                       new GridBagConstraints(0,6, 2,1, 1.0,1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0));
        add(infoPanel,                                                                                              new GridBagConstraints(1,0, 1,1, 1.0,1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 5,5));
        add(new JPanel(),                                                 new GridBagConstraints(0,1, 2,1, 1.0,0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0));
        updateControls();
    }

    /**
     * Sets sizes and listeners only. Component placement is done by the constructor, which calls
     * this method before building the layout.
     */
    void initComponents()
    {

        profilesPanel.setPreferredSize(new Dimension(200, 500));
        profilesPanel.setMinimumSize(new Dimension(200, 500));

        profileAddButton.setPreferredSize(new Dimension(30,30));
        profileAddButton.setMinimumSize(new Dimension(30,30));
        profileAddButton.addActionListener((e) -> onProfileAddClick());
        profileRemoveButton.setEnabled(false);
        profileRemoveButton.setPreferredSize(new Dimension(30,30));
        profileRemoveButton.setMinimumSize(new Dimension(30,30));
        profileRemoveButton.addActionListener((e) -> onProfileRemoveClick());
        profileButtonsPanel.add(profileAddButton);
        profileButtonsPanel.add(profileRemoveButton);


        profilesList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events fired during a mouse drag are skipped, so onProfileSelected runs once
        // per final selection.
        profilesList.addListSelectionListener((e)->{
            if (!e.getValueIsAdjusting())
                onProfileSelected(profilesList.getSelectedIndex());
        });
        // The tooltip follows the row under the pointer and shows that profile's description. An
        // empty or null description clears it. Below the last row, locationToIndex returns the
        // nearest row, so the last profile's description is shown. On an empty list it returns -1,
        // and the tooltip is left as it was.
        profilesList.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                JList l = (JList)e.getSource();
                ListModel m = l.getModel();
                int index = l.locationToIndex(e.getPoint());
                if( index>-1 )
                {
                    SecurityProfile profile = (SecurityProfile) m.getElementAt(index);
                    if(profile.getDescription()!=null && !profile.getDescription().isEmpty())
                        l.setToolTipText(profile.getDescription());
                    else
                        l.setToolTipText(null);
                }
            }
        });

        infoPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()),
                Common.getStr("param.security.SecurityProfilesEditTab.ProfileSettings")
        ));
        // The detail panel stays hidden until onProfileSelected receives a valid index.
        infoPanel.setVisible(false);

        // Each edit of the name text is copied into the selected profile immediately, one
        // keystroke at a time, rather than when the field loses focus.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { UpdateProfileName(); }
            @Override public void removeUpdate(DocumentEvent e)  { UpdateProfileName(); }
            @Override public void changedUpdate(DocumentEvent e) { UpdateProfileName(); }
        });
        nameFieldValidator.bindTo(nameField);

        // The certificate panes are read-only and only display the toString text set in
        // onProfileSelected or onServerCertResetClick.
        caCertInfo.setEditable(false);
        serverCertInfo.setEditable(false);
        servCertResetButton.addActionListener((e)->onServerCertResetClick());
        servCertResetButton.setToolTipText(Common.getStr("param.security.SecurityProfilesEditTab.ResetServerCertButton.Tooltip"));

        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { UpdateProfileDescription(); }
            @Override public void removeUpdate(DocumentEvent e)  { UpdateProfileDescription(); }
            @Override public void changedUpdate(DocumentEvent e) { UpdateProfileDescription(); }
        });

        certsAddButton = new ToolButton("add-item");
        certsAddButton.setToolTipText(Common.getStr("param.security.SecurityProfilesEditTab.AddPEM"));
        certsAddButton.setEnabled(true);
        certsAddButton.setPreferredSize(new Dimension(30,30));
        certsAddButton.addActionListener((e)-> onCertsAddClick());
        certRemoveButton.setEnabled(false);
        certRemoveButton.setPreferredSize(new Dimension(30,30));
        certRemoveButton.addActionListener((e)-> onCertsRemoveClick());
        certsButtonsPanel.add(certsAddButton);
        certsButtonsPanel.add(certRemoveButton);
        certificatesTablePanel.add(certsButtonsPanel, BorderLayout.NORTH);

        certificatesTable.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        // Multiple selection lets onCertsRemoveClick delete several pairs at once. getSelectedRow
        // returns -1 when the selection is empty, which disables the remove button through
        // onCertSelected.
        certificatesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        certificatesTable.setRowSelectionAllowed(true);
        certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        certificatesTable.getSelectionModel().addListSelectionListener((e)->onCertSelected(certificatesTable.getSelectedRow()));
        certificatesTable.getTableHeader().setResizingAllowed(true);
        // With the row sorter, view rows no longer match model rows after a header click, so
        // onCertsRemoveClick converts indexes before removing.
        certificatesTable.setAutoCreateRowSorter(true);
        certificatesTablePanel.add(new JScrollPane(certificatesTable), BorderLayout.CENTER);
        certificatesTablePanel.setPreferredSize(new Dimension(300, 300));
        certificatesTablePanel.setMinimumSize(new Dimension(300, 300));
    }

    /**
     * Moves the stored server certificate of the selected profile into its certificate list, then
     * clears the profile's server certificate. The stored cert and key are read from SEC_PROFILE
     * and added as an ordinary KeyCertPair. If no row is found, or the PEM text cannot be parsed,
     * only the reset happens, and the failure is logged rather than shown. The reset button is
     * visible only for external profiles with a server certificate, so a selected profile is
     * assumed here.
     */
    private void onServerCertResetClick()
    {
        SecurityProfile profile = profilesList.getSelectedValue();
        SqlConnection connection  = SqlPool.alloc();
        try
        {
            ResultSet res = connection.query("SELECT SERVER_CERT, SERVER_KEY FROM SEC_PROFILE WHERE ID="+profilesList.getSelectedValue().getId());
            if( res.next() )
                try {
                    profile.addCert(new KeyCertPair(
                            new DTLSCertificate(res.getString("SERVER_CERT")),
                            new DTLSPrivateRSAKey(res.getString("SERVER_KEY"))));
                } catch (CertificateException | NoSuchAlgorithmException | InvalidKeySpecException e) {
                    Common.logException(e);
                }
        }
        catch(SQLException e) { Common.logException(e); }
        finally { SqlPool.release(connection); }

        profile.resetServerCert();
        // The list row is refreshed, the server pane shows the AutoSelected text and the reset
        // button is hidden. panelToCfg later clears the stored columns, because the profile now
        // has no server certificate and is flagged as reset.
        profilesModel.UpdateItem(profilesList.getSelectedIndex());
        serverCertInfo.setText(Common.getStr("param.security.SecurityProfilesEditTab.AutoSelected"));
        servCertResetButton.setVisible(false);
        notifyChangeListeners();
    }

    /**
     * Only the certificates panel is affected. onProfileSelected shows it again when an external
     * profile is chosen.
     */
    void updateControls()
    {
        certificatesTablePanel.setVisible(false);
    }

    /**
     * Writes the name text into the profile at the selected index and refreshes that list row.
     * This also runs while onProfileSelected loads a profile, where it writes the profile's own
     * name back, but only a user edit, with suppressOnChange false, notifies the change listeners.
     */
    private void UpdateProfileName()
    {
        int index = profilesList.getSelectedIndex();
        SecurityProfile profile = profilesModel.getElementAt(index);

        profile.setName(nameField.getText());
        profilesModel.UpdateItem(index);
        if( !suppressOnChange )
            notifyChangeListeners();
    }
    /**
     * Same pattern as UpdateProfileName, applied to the description text area.
     */
    private void UpdateProfileDescription()
    {
        int index = profilesList.getSelectedIndex();
        SecurityProfile profile = profilesModel.getElementAt(index);

        profile.setDescription(descriptionTextArea.getText());
        profilesModel.UpdateItem(index);
        if( !suppressOnChange )
            notifyChangeListeners();
    }

    /**
     * Presents a profile's DynamicListModel of key/certificate pairs as a read-only four-column
     * JTable model. SecurityProfile.getCertificates returns this adaptor, and code elsewhere in
     * this file reaches the underlying list through its listModel field. add and remove change the
     * list first, then fire the matching row event, so the table and its sorter stay in step with
     * the list.
     */
    static class JTableModelAdaptor extends AbstractTableModel
    {
        private DynamicListModel<KeyCertPair> listModel;
        JTableModelAdaptor(DynamicListModel<KeyCertPair> listModel) { this.listModel = listModel; }

        @Override public int getRowCount() { return listModel.getSize(); }
        @Override public int getColumnCount() { return 4; }
        @Override public String getColumnName(int columnIndex)
        {
            switch(columnIndex)
            {
                case 0:  return Common.getStr("param.security.SecurityProfilesEditTab.TableSubject");
                case 1:  return Common.getStr("param.security.SecurityProfilesEditTab.TableValidBefore");
                case 2:  return Common.getStr("param.security.SecurityProfilesEditTab.TableSignature");
                case 3:  return Common.getStr("param.security.SecurityProfilesEditTab.TableAlgorithm");
            }
            return null;
        }
        /**
         * Date is Comparable, so the row sorter orders the expiry column by date and JTable
         * renders it as a date. Principal is not Comparable, so the subject column sorts by its
         * string form.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            switch(columnIndex)
            {
                case 0: return Principal.class;
                case 1: return Date.class;
                default: return String.class;
            }
        }
        @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
        /**
         * Every column is read live from the pair's X509 certificate: subject DN, notAfter expiry,
         * signature algorithm name and public key algorithm.
         */
        @Override public Object getValueAt(int rowIndex, int columnIndex)
        {
            KeyCertPair pair = listModel.getElementAt(rowIndex);
            DTLSCertificate dtlsCertificate = pair.getCertificate();
            switch(columnIndex)
            {
                case 0: return dtlsCertificate.x509Certificate.getSubjectDN();
                case 1: return dtlsCertificate.x509Certificate.getNotAfter();
                case 2: return dtlsCertificate.x509Certificate.getSigAlgName();
                case 3: return dtlsCertificate.x509Certificate.getPublicKey().getAlgorithm();
            }
            return null;
        }

        int getSize() { return listModel.getSize(); }
        KeyCertPair getElementAt(int index) { return listModel.getElementAt(index); }
        /**
         * The index is taken before the insert, so it is the new row's position. With 3 pairs, for
         * example, the new pair becomes row 3, and rows 3..3 are reported as inserted.
         */
        void add(KeyCertPair e) { int index = listModel.getSize(); listModel.add(e); fireTableRowsInserted(index, index);}
        void remove(int index) { listModel.remove(index); fireTableRowsDeleted(index, index);  }
    }

    /**
     * Opens the certificate dialog in the directory last used for this profile. The configuration
     * key includes the profile id, so profile 5, for example, uses
     * "CertificatesAddDialog.LastDir.5". The profile's CA certificate is passed to retrieveCerts.
     * A null result ends the method without saving the directory or changing the profile.
     * Otherwise the directory is stored and flushed, listeners are notified and each returned pair
     * is appended to the profile.
     */
    private void onCertsAddClick()
    {
        SecurityProfile profile = profilesModel.getElementAt(profilesList.getSelectedIndex());
        CertificatesAddDialog dialog = new CertificatesAddDialog(MainWindow.get(), Common.getStr("param.security.SecurityProfilesEditTab.AddCertsDialogName"));
        String lastDirParam = "CertificatesAddDialog.LastDir."+profile.getId();
        String lastDir = Configuration.get().getValue(lastDirParam);
        if( lastDir!=null && !lastDir.isEmpty() )
            dialog.setCurrentDirectory(new File(lastDir));
        List<KeyCertPair> pairs = dialog.retrieveCerts(profile.getCaCert());
        if( pairs==null )
            return;
        Configuration.get().setValue(lastDirParam, dialog.getCurrentDirectory().getAbsolutePath());
        Configuration.get().flush();

        notifyChangeListeners();
        for (KeyCertPair pair : pairs)
            profile.addCert(pair);

    }

    /**
     * Asks for confirmation, then removes every selected certificate row of the selected profile.
     * For example, selected view rows {4, 1} that map to model rows {2, 0} are sorted to {0, 2},
     * so row 2 is removed first and then row 0. Nothing is removed when the confirmation is
     * declined.
     */
    private void onCertsRemoveClick()
    {
        SecurityProfile profile = profilesModel.getElementAt(profilesList.getSelectedIndex());
        if( profile==null )
            return;
        if( !Common.askConfirm(this, Common.getStr("param.security.SecurityProfilesEditTab.RemoveConfirmMessagePEM")) )
            return;

        int[] indexes = certificatesTable.getSelectedRows();
        for(int i=0; i<indexes.length; i++)
            indexes[i] = certificatesTable.convertRowIndexToModel(indexes[i]);
        Arrays.sort(indexes);
        // Rows are removed from the highest selected index down, so earlier removals do not shift
        // the rows still to be removed. The view indexes of the sortable table are converted to
        // model indexes before they are passed to the profile.
        for(int i=indexes.length-1; i>=0; i--)
            profile.removeCert(indexes[i]);

        notifyChangeListeners();
    }
    /**
     * Called with getSelectedRow, so any non-negative value means at least one row is selected and
     * removal is allowed.
     */
    private void onCertSelected(int i)
    {
        if( i<0 )
            certRemoveButton.setEnabled(false);
        else
            certRemoveButton.setEnabled(true);
    }

    /**
     * Reads the new profile from the dialog once setVisible returns. null means nothing was
     * created. The name is compared with String.equals against every existing profile, so the
     * match is case-sensitive, and a duplicate shows an error without adding anything. An accepted
     * profile gets an empty certificate list before it is appended and selected.
     */
    private void onProfileAddClick()
    {
        ProfileCreateDialog dialog = new ProfileCreateDialog(MainWindow.get(), Common.getStr("param.security.SecurityProfilesEditTab.ProfileCreateDialogName"));
        dialog.setVisible(true);
        SecurityProfile profile = dialog.getProfile();
        if( profile==null )
            return;
        for (int i = 0; i < profilesModel.getSize(); i++) {
            if (profile.getName().equals(profilesModel.getElementAt(i).getName())) {
                Common.error(this, Common.getStr("param.security.SecurityProfilesEditTab.DuplicatedNameError"));
                return;
            }
        }
        profile.InitCerts(new Vector<>());
        profilesModel.add(profile);
        notifyChangeListeners();
        profilesList.setSelectedIndex(profilesList.getLastVisibleIndex());
    }

    /**
     * Removes the selected profile after a confirmation and two checks by SecurityDataHolder. If
     * the call with false returns any device names, the removal is refused and those names are
     * listed. If the call with true returns names, a second confirmation listing them is required.
     * Only after both checks is the profile's certificate list cleared and the profile removed
     * from the model.
     */
    private void onProfileRemoveClick()
    {
        if( profilesModel!=null )
        {
            if( !Common.askConfirm(this, Common.getStr("param.security.SecurityProfilesEditTab.RemoveConfirmMessage")) )
                return;
            SecurityProfile profile = profilesModel.getElementAt(profilesList.getSelectedIndex());
            List<String> deviceList = SecurityDataHolder.get().linkSecurityProfileWithControllers(profile.getId(), false);
            if( !deviceList.isEmpty() ) {
                Common.error(this, Common.getStr("param.security.SecurityProfilesEditTab.RemoveConfirmMessage.LinkControllers.Setting", String.join(", ", deviceList)));
                return;
            }
            deviceList = SecurityDataHolder.get().linkSecurityProfileWithControllers(profile.getId(), true);
            if( !deviceList.isEmpty() )
                if( !Common.askConfirm(this, Common.getStr("param.security.SecurityProfilesEditTab.RemoveConfirmMessage.LinkControllers", String.join(", ", deviceList))) )
                    return;
            profile.getCertificates().listModel.clear();
            profilesModel.remove(profilesList.getSelectedIndex());
            notifyChangeListeners();
        }
    }

    /**
     * Copies the profile at index into the detail panel. Re-entry for the index already shown is
     * ignored. If the profile being left has an invalid name, the error is shown and the old row
     * is reselected. That reselection fires this method again with the old index, where the
     * equality check returns at once, so the panel keeps the old profile. A negative index hides
     * the panel and disables profile removal.
     */
    private void onProfileSelected(int index)
    {
        if( laseSelectedProfileIndex==index )
            return;
        if( laseSelectedProfileIndex!=-1 && !nameFieldValidator.validate() )
        {
            Common.error(this, Common.getStr("param.security.SecurityProfilesEditTab.EmptyNameError"));
            profilesList.setSelectedIndex(laseSelectedProfileIndex);
            return;
        }
        suppressOnChange = true;
        laseSelectedProfileIndex = index;

        infoPanel.setVisible(true);
        certRemoveButton.setEnabled(false);
        if( index<0 )
        {
            profileRemoveButton.setEnabled(false);
            infoPanel.setVisible(false);
            return;
        }
        infoPanel.setVisible(true);
        profileRemoveButton.setEnabled(true);
        SecurityProfile profile = profilesModel.getElementAt(index);
        // External profiles show the certificate table, and show the reset button only when they
        // hold a server certificate. Internal profiles show neither.
        boolean isExternalProfile = profile.getType() == SecurityProfile.SecurityProfileType.EXTERNAL;
        certificatesTablePanel.setVisible(isExternalProfile);
        profileTypeLabel.setText(isExternalProfile ? Common.getStr("param.security.SecurityProfilesEditTab.ExternalProfile") : Common.getStr("param.security.SecurityProfilesEditTab.InternalProfile"));
        nameField.setText(profile.getName());
        descriptionTextArea.setText(profile.getDescription());
        // The table model is replaced with the new profile's adaptor, so the certificate rows,
        // sorting and selection of the previous profile are discarded.
        certificatesTable.setModel(profile.getCertificates());
        certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        servCertResetButton.setVisible(isExternalProfile && profile.getServerCert()!=null);

        if( profile.getCaCert()!=null )
            caCertInfo.setText(profile.getCaCert().toString());
        else
            caCertInfo.setText(Common.getStr("param.security.SecurityProfilesEditTab.AutoGenerated"));

        if( profile.getServerCert()!=null )
            serverCertInfo.setText(profile.getServerCert().toString());
        else if( profile.getType() == SecurityProfile.SecurityProfileType.EXTERNAL )
            serverCertInfo.setText(Common.getStr("param.security.SecurityProfilesEditTab.AutoSelected"));
        else
            serverCertInfo.setText(Common.getStr("param.security.SecurityProfilesEditTab.AutoGenerated"));

        suppressOnChange = false;
    }

    /**
     * A certificate paired with its RSA private key. id holds the CERT_ID of a row read from
     * CERTIFICATES. Pairs created in the editor keep -1, and addCertsToCfg skips them when
     * deleting.
     */
    static class KeyCertPair
    {
        private final DTLSCertificate dtlsCertificate;
        private final DTLSPrivateRSAKey key;
        int id = -1;
        KeyCertPair(DTLSCertificate dtlsCertificate, DTLSPrivateRSAKey key)
        {
            this.key = key;
            this.dtlsCertificate = dtlsCertificate;
        }
        /**
         * Reads the current row of a CERTIFICATES result set, so the caller must already have
         * advanced it with next(). Any parse failure of the PEM text propagates as an exception.
         */
        KeyCertPair(ResultSet res) throws Exception
        {
            this.dtlsCertificate = new DTLSCertificate(res.getString("CERTIFICATE"));
            this.key = new DTLSPrivateRSAKey(res.getString("PRIVATE_KEY"));
            this.id = res.getInt("CERT_ID");
        }
        public DTLSCertificate getCertificate(){ return dtlsCertificate; }
        public DTLSPrivateRSAKey getKey(){ return key; }
        @Override public String toString()
        {
            return dtlsCertificate.toString();
        }
    }

    /**
     * Checks only the name of the profile currently shown. The names of other profiles are checked
     * when the user switches away from them in onProfileSelected.
     */
    @Override
    public boolean validateData()
    {
        if( !nameFieldValidator.validate() )
        {
            Common.error(this, Common.getStr("param.security.SecurityProfilesEditTab.EmptyNameError"));
            return false;
        }
        return true;
    }

    /**
     * Reads every SEC_PROFILE row, then loads the pairs of each profile. An exception stops
     * reading, shows its message and skips loading certificates for all profiles. The list model
     * is still rebuilt from the profiles read up to that point, replacing any previous model.
     */
    @Override
    public void cfgToPanel()
    {
        Vector<SecurityProfile> profiles = new Vector<>();
        try
        {
            ResultSet res = SqlConnection.staticQuery("SELECT * FROM SEC_PROFILE");
            while( res.next() )
                profiles.add(new SecurityProfile(res));
            profiles.forEach(this::addCertsToPanel);
        }
        catch(Exception ex)
        {
            Common.error(this, ex.getMessage());
        }

        profilesModel = new DynamicListModel<>(profiles);
        profilesList.setModel(profilesModel);
    }

    /**
     * Runs one CERTIFICATES query per profile, filtered by profile id. A row that fails to parse
     * is reported and skipped while the remaining rows are kept. If the query itself fails, the
     * error is shown and the profile's certificate list is not initialised.
     */
    private void addCertsToPanel(SecurityProfile profile)
    {
        try
        {
            ResultSet res = SqlConnection.staticQuery("SELECT * FROM CERTIFICATES WHERE SEC_PROFILE_ID=" + profile.getId().toString());
            java.util.Vector<KeyCertPair> result = new java.util.Vector<>();
            while( res.next() )
            {
                try {
                    KeyCertPair pair = new KeyCertPair(res);
                    result.add(pair);
                }
                catch (Exception ex)
                {
                    Common.error(this, ex.getMessage());
                }
            }
            profile.InitCerts(result);
        }
        catch (SQLException e)
        {
            Common.error(this, e.getMessage());
        }
    }

    /**
     * Writes pending profile changes in a fixed order. New profiles are inserted first so that
     * they receive database ids, because addCertsToCfg needs an id and throws without one. Removed
     * profiles are deleted next, then updated profiles are rewritten, then pending certificate
     * changes are saved for every profile still in the list. Any exception from these steps skips
     * the remaining ones and shows the message.
     */
    @Override
    public void panelToCfg()
    {
        SqlConnection connection = SqlPool.alloc();
        boolean needToUpdateCert = false;
        try
        {
            for (SecurityProfile profile : profilesModel.getItemsToInsert())
            {
                // The type's enum name is written into the SQL text. The CA key, server
                // certificate and server key start as empty strings, and the CA certificate column
                // gets its full source, or an empty string when there is none.
                String query = "INSERT INTO SEC_PROFILE (NAME,DESCRIPTION,TYPE,CA_KEY,CA_CERT,SERVER_CERT,SERVER_KEY) "+
                               "VALUES (?,?,'"+ profile.getType().name() +"','',?,'','')";
                connection.update(query, profile.getName(), profile.getDescription(),
                        (profile.getCaCert()==null?"":profile.getCaCert().getFullSource()));
                try {
                    // If fetching the new auto id fails, the error is shown and insertion
                    // continues with the next profile.
                    profile.setId(connection.queryLastAutoId("SEC_PROFILE"));
                } catch (Exception e) { Common.error(this, e.getMessage()); }
            }
            for (SecurityProfile profile : profilesModel.getItemsToRemove())
            {
                // A profile with a negative id was never saved, so it has no row to delete.
                if( profile.getId()<0 )
                    continue;
                String query = "DELETE FROM SEC_PROFILE WHERE ID = "+ profile.getId();
                connection.update(query);
                // Every pair is removed from last to first through the table adaptor before
                // addCertsToCfg applies the profile's pending certificate changes to the database.
                for(int i = profile.getCertificates().getSize()-1; i>=0; i--)
                    profile.getCertificates().remove(i);
                addCertsToCfg(connection, profile);
            }
            for (SecurityProfile profile : profilesModel.getItemsToUpdate())
            {
                String query = "UPDATE SEC_PROFILE SET NAME = ?, DESCRIPTION = ? WHERE ID = "+ profile.getId() +";";
                connection.update(query, profile.getName(), profile.getDescription());
                // The stored server certificate columns are blanked only for profiles whose
                // certificate was reset in onServerCertResetClick and is now null. This also
                // forces the server notification.
                if( profile.getServerCert() == null && profile.isServerCertWasReseted() ) {
                    query = "UPDATE SEC_PROFILE SET SERVER_CERT ='', SERVER_KEY ='' WHERE ID = " + profile.getId() + ";";
                    connection.update(query);
                    needToUpdateCert = true;
                }
            }
            // Saves pending certificate insertions and deletions for every profile still in the
            // list. Any pending change also sets needToUpdateCert.
            for (int i = 0; i < profilesModel.getSize(); i++)
            {
                SecurityProfile profile = profilesModel.getElementAt(i);
                addCertsToCfg(connection, profile);
                DynamicListModel<KeyCertPair> certModel = profile.getCertificates().listModel;
                if( certModel.getItemsToRemove().size()>0 || certModel.getItemsToInsert().size()>0 )
                    needToUpdateCert = true;
            }
            // tell the server that the security settings have changed
            if( profilesModel.getItemsToRemove().size()>0 || profilesModel.getItemsToInsert().size()>0 || needToUpdateCert )
            {
                // A failure to send the message is only logged. The database changes written above
                // remain in place.
                try
                {
                    Message message = new Message();
                    message.putAsyncHeader(342);
                    Server.get().sendAsync(message);
                }
                catch (Exception xE) { Common.logException(xE); }
            }
        }
        catch(Exception e)
        {
            Common.error(this, e.getMessage());
        }
        // The release comes after the catch, so it also runs when a step failed and its error was
        // shown.
        SqlPool.release(connection);
    }

    /**
     * Applies one profile's pending certificate list changes to CERTIFICATES. A negative profile
     * id throws an Exception without a message, which aborts panelToCfg. New pairs are inserted
     * with the profile id in the SQL text and with the key source and full certificate source as
     * parameters. Removed pairs are deleted by CERT_ID, except those with id -1, which were never
     * read from the table.
     */
    private void addCertsToCfg(SqlConnection connection, SecurityProfile profile) throws Exception
    {
        if( profile.getId()<0 )
            throw new Exception();
        DynamicListModel<KeyCertPair> model = profile.getCertificates().listModel;
        for (KeyCertPair pair : model.getItemsToInsert())
        {
            String query = "INSERT INTO CERTIFICATES (SEC_PROFILE_ID,PRIVATE_KEY,CERTIFICATE) "+
                           "VALUES ("+ profile.getId()+",?,?)";
            connection.update(query, pair.key.sourceString, pair.dtlsCertificate.getFullSource());
        }
        for (KeyCertPair pair : model.getItemsToRemove())
        {
            if( pair.id<0 )
                continue;
            String query = "DELETE FROM CERTIFICATES WHERE CERT_ID = "+ pair.id;
            connection.update(query);
        }
    }
}
