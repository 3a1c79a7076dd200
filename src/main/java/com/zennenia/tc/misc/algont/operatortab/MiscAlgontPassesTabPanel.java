package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.docrecog.DocType;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPass.PASS_STATE;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import javax.swing.InputMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import java.awt.Component;
import java.awt.Font;
import javax.swing.table.DefaultTableCellRenderer;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.tools.Base64;
import com.zennenia.tc.users.ActiveUser;
import java.awt.GridLayout;
import java.util.concurrent.TimeoutException;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import java.awt.CardLayout;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.DefaultComboBoxModel;
import com.zennenia.tc.guestmngtab.GuestData;
import java.awt.Graphics;
import java.awt.Image;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Dialog;
import java.text.ParseException;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.toedter.calendar.JDateChooser;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

/**
 * Top-level tab panel. As a ServerAsyncListener it handles server notices in onAsyncReceived, as a
 * ServerConnectionStateListener it drops the current pass and reloads on connection changes, and
 * as a GlobalsListener it retargets the client when this checkpoint's URL global changes. The
 * inner panels reach each other and the shared pass through this object's fields rather than
 * through references passed to them.
 */
public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
    
    /**
     * Client for the service that stores etalons and compares images, built from the URL chosen by
     * checkpointID. It is retargeted in onChangeGlobals and called from plain threads and workers
     * for etalon uploads, icon lists, full images, best-etalon lookup and suspect-area comparison.
     */
    private AlgontClient ac=null;            
    
    /**
     * Child panels, all created in the constructor; relatedEmpsTable, relatedEmpsTableButtons and
     * relatedEmpInfoPanel exist only at checkpoint 1, guestCameraImagePanel only at checkpoint 2,
     * and the rest at both.
     */
    private MiscAlgontPassesFilterPanel filterPanel;
    private MiscAlgontPassesTablePanel passesTablePanel;
    private MiscAlgontPassesTableButtons passesTableButtons;
    private MiscAlgontMediaPanel mediaPanel;
    private MiscAlgontPassActionsPanel passActionsPanel;
    private MiscAlgontRelatedEmpsTable relatedEmpsTable;
    private MiscAlgontRelatedEmpsTableButtons relatedEmpsTableButtons;
    private MiscAlgontRelatedEmpInfoPanel relatedEmpInfoPanel;
    private MiscAlgontStatesTablePanel statesTablePanel;
    private MiscAlgontGuestCameraImagePanel guestCameraImagePanel = null;
    private MiscAlgontPassCommentariesPanel commentariesPanel;

    /**
     * Pass shown in the detail panels; replaced by updatePassData and set to null by resetPassData
     * and onConnectionStateChanged. Background threads and workers read it too, and several copy
     * it into a local (p, cur) first so that a later assignment cannot swap the object under a
     * running upload.
     */
    private MiscAlgontPass pass = null;


    /**
     * Checkpoint served by this tab, 1 or 2 once the constructor has run; it selects the service
     * URL global, the SQL column lists and state names, the filter combo entries, the action
     * buttons and which optional panels exist.
     */
    private int checkpointID = 0;

    /**
     * Busy flag for etalon uploads, volatile because the event thread and plain worker threads
     * both write it. The add-etalon button refuses to start while it is set, and the upload
     * started after a confirmed check polls it every 100 ms before taking it.
     */
    private volatile boolean etalonBeingAdded = false;
 
    
    /**
     * A single worker thread, so PassEtalonsLoader jobs run one at a time in the order
     * updatePassData submits them; a SwingWorker submitted as a Runnable runs doInBackground on
     * this thread and still delivers done() on the event thread.
     */
    private ExecutorService passEtalonsLoadersPool = Executors.newFixedThreadPool(1);

    /**
     * Kinds of person a pass can be tied to; in MiscAlgontRelatedEmpsTable.updateData EMPLOYEE
     * rows come from personnel records matched through a plate side parameter, APPLICATION rows
     * from GSTAPPL_PEOPLE and GUEST rows from GUESTBINDINGS.
     */
    public enum EMP_TYPE {
        EMPLOYEE,
        GUEST,
        APPLICATION;

        @Override
        public String toString() {
            // Localized label keyed by the constant name, e.g. GUEST looks up
            // MiscAlgontRelatedEmp.EMP_TYPE.GUEST; this is the text a table cell shows when it
            // renders the type.
            return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + name());
        }
    }

    /**
     * Reads the checkpoint, creates the client, then assembles the columns left to right: west
     * (filter, passes table, register button), center (media panel above the actions and, at
     * checkpoint 1, the related-people table and info panel), east (states, commentaries and, at
     * checkpoint 2, the camera image).
     */
    public MiscAlgontPassesTabPanel() {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        checkpointID = Configuration.get().getValueInt("MISC_ALGONT_CHECKPOINT_ID");
        //1-staff, 2-guest
        if(checkpointID!=1 && checkpointID!=2){
            Configuration c = Configuration.get();
            checkpointID = 1;
            c.setValueInt("MISC_ALGONT_CHECKPOINT_ID", checkpointID);
            Common.log("Configuration value MISC_ALGONT_CHECKPOINT_ID is set to "+checkpointID+".");
        }
        // Checkpoint 1 reads MISC_ALGONT_STAFF_URL and checkpoint 2 MISC_ALGONT_GUEST_URL;
        // onChangeGlobals watches the same key for each checkpoint.
        String targetUrl = (checkpointID==1)?(Globals.get().getString("MISC_ALGONT_STAFF_URL")):(Globals.get().getString("MISC_ALGONT_GUEST_URL"));
        this.ac = new AlgontClient(targetUrl);        
        filterPanel = new MiscAlgontPassesFilterPanel();
        filterPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        passesTablePanel = new MiscAlgontPassesTablePanel();
        passesTableButtons = new MiscAlgontPassesTableButtons();
        // Prefers 10% of the parent's current width and its full height, e.g. 160 x 900 in a 1600
        // x 900 tab; before the panel has a parent it reports 0 x 0 so early layout calls do not
        // dereference null. The other anonymous panels in this constructor use the same pattern
        // with other fractions.
        JPanel westPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Container c=getParent();
                if (c==null) {
                    return new Dimension(0,0);
                }
                return new Dimension((int)(0.1*c.getWidth()), c.getHeight());
            }
        };        
        westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
        westPanel.add(filterPanel);
        westPanel.add(passesTablePanel);
        westPanel.add(passesTableButtons);
        westPanel.add(Box.createVerticalGlue());
        mediaPanel = new MiscAlgontMediaPanel();        
        mediaPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.mediaPanel.TitledBorder.Text")));
        passActionsPanel = new MiscAlgontPassActionsPanel();
        // Full parent width and 10% of its height; the minimum size set further down keeps it at
        // least 300 high so the actions and related-people panels stay usable.
        JPanel midBottomPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Container c=getParent();
                if (c==null) {
                    return new Dimension(0,0);
                }
                return new Dimension(c.getWidth(), (int)(0.1*c.getHeight()));
            }
        };   
        midBottomPanel.setLayout(new BoxLayout(midBottomPanel, BoxLayout.X_AXIS));
        midBottomPanel.add(passActionsPanel);        
        // The related-people table, its buttons and the info panel are built only here; at
        // checkpoint 2 their fields stay null.
        if(checkpointID==1){
            relatedEmpsTable = new MiscAlgontRelatedEmpsTable();            
            relatedEmpsTableButtons = new MiscAlgontRelatedEmpsTableButtons();
            // The info panel asks for 40% of midBottomPanel's width and the table column beside it
            // for 20%.
            relatedEmpInfoPanel = new MiscAlgontRelatedEmpInfoPanel() {
                @Override
                public Dimension getPreferredSize() {
                    Container c=getParent();
                    if (c==null) {
                        return new Dimension(0,0);
                    }
                    return new Dimension((int)(0.4*c.getWidth()), c.getHeight());
                }
            };  
            JPanel relatedEmpsTableWithButtons = new JPanel(){                
                @Override
                public Dimension getPreferredSize() {
                    Container c=getParent();
                    if (c==null) {
                        return new Dimension(0,0);
                    }
                    return new Dimension((int)(0.2*c.getWidth()), c.getHeight());
                }
            };
            relatedEmpsTableWithButtons.setLayout(new BoxLayout(relatedEmpsTableWithButtons, BoxLayout.Y_AXIS)); 
            relatedEmpsTableWithButtons.add(relatedEmpsTable);
            relatedEmpsTableWithButtons.add(relatedEmpsTableButtons);
            relatedEmpsTableWithButtons.add(Box.createVerticalGlue());
            // BoxLayout never grows a child past its maximum, so the table column stays at most
            // 200 pixels wide however much spare width there is.
            relatedEmpsTableWithButtons.setMaximumSize(new Dimension(200,Integer.MAX_VALUE));  
            midBottomPanel.add(relatedEmpsTableWithButtons);
            midBottomPanel.add(Box.createRigidArea(new Dimension(1,0)));
            midBottomPanel.add(relatedEmpInfoPanel);
            relatedEmpInfoPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.relatedEmpInfoPanel.TitledBorder.Text")));
        }
        passActionsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.passActionsPanel.TitledBorder.Text")));
        midBottomPanel.setMinimumSize(new Dimension(-1,300));
        // Asks for 50% of the tab's width; with the two 10% side columns the preferred widths add
        // up to 70% of the tab.
        JPanel centerPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Container c=getParent();
                if (c==null) {
                    return new Dimension(0,0);
                }
                return new Dimension((int)(0.5*c.getWidth()), c.getHeight());
            }
        }; 
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.add(mediaPanel);
        centerPanel.add(midBottomPanel);        
        add(westPanel);               
        add(centerPanel);
        JPanel eastPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Container c=getParent();
                if (c==null) {
                    return new Dimension(0,0);
                }
                return new Dimension((int)(0.1*c.getWidth()), c.getHeight());
            }
        }; 
        eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));        
        statesTablePanel = new MiscAlgontStatesTablePanel();        
        statesTablePanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.statesTablePanel.TitledBorder.Text")));   
        // Commentaries take 40% of the east column's height, leaving the rest to the states table
        // and, at checkpoint 2, the camera panel.
        commentariesPanel = new MiscAlgontPassCommentariesPanel() {
            @Override
            public Dimension getPreferredSize() {
                Container c=getParent();
                if (c==null) {
                    return new Dimension(0,0);
                }
                return new Dimension(c.getWidth(), (int)(0.4*c.getHeight()));
            }
        };         
        eastPanel.add(statesTablePanel);
        eastPanel.add(commentariesPanel);
        // Camera image only at checkpoint 2, preferring 20% of the column height but capped at 400
        // x 300 by its maximum size.
        if(checkpointID==2){
            guestCameraImagePanel = new MiscAlgontGuestCameraImagePanel(){
                @Override
                public Dimension getPreferredSize() {
                    Container c=getParent();
                    if (c==null) {
                        return new Dimension(0,0);
                    }
                    return new Dimension(c.getWidth(), (int)(0.2*c.getHeight()));
                }
            };
            guestCameraImagePanel.setMaximumSize(new Dimension(400,300));
            eastPanel.add(guestCameraImagePanel);                        
        }
        add(eastPanel);                
        setVisible(true);
    }

    /**
     * Stores the filter's committed values and the selected row index through Session; loadSession
     * reads them back in the same order.
     */
    public void saveSession() {
        filterPanel.saveSession();
        passesTablePanel.saveSession();
    }

    /**
     * Restores the filter first because updateDataFromDB builds its query from the filter fields,
     * then reloads the table, restores the saved row and, if a pass ends up selected, loads its
     * details. Without a server connection only the filter is restored and the table keeps
     * whatever it held.
     */
    public void loadSession() {
        filterPanel.loadSession();
        if (Server.get().isConnected()) {
            // Checkpoint 1 sends notice 12 to the server before the table is loaded; checkpoint 2
            // sends nothing here.
            if(this.checkpointID == 1){
                try {
                    Message m = new Message();
                    m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
                    m.putInt(12);
                    Server.get().sendAsync(m);   
                } catch (Message.EndOfBufferException e) {
                    Common.logException(e);
                }
            }    
            passesTablePanel.updateDataFromDB();
            passesTablePanel.loadSession();
            // passesTablePanel.loadSession may clear the selection and reset the pass, in which
            // case -1 comes back and nothing more happens; otherwise reloadAll(false) queries the
            // table again, loads the selected pass and queues its etalon icons.
            int selectedPassId = passesTablePanel.getSelectedPassId();
            if(selectedPassId!=-1){
                reloadAll(false);
            }
        }
    }  

    
    
    /**
     * Puts a red line border on a text component while its trimmed text is empty and restores the
     * border it had when bound otherwise; the dialogs below also call validate from their own
     * document listeners to enable their OK buttons.
     */
    private class EditorValidator implements DocumentListener, KeyListener {
        private JTextComponent field;
        /**
         * validFieldBorder is overwritten in bindTo with the field's own border, so the black
         * default only applies until a field is bound.
         */
        private Border validFieldBorder = BorderFactory.createLineBorder(Color.BLACK), invalidBorder = BorderFactory.createLineBorder(Color.RED);
        
        public EditorValidator() {}
        
        /**
         * Moves the document listener from the previous field, if any, to the new one, records the
         * new field's current border as the valid look and validates once, so an empty field is
         * red from the start. Bind before anything else changes the border, or that change becomes
         * the valid look; passing null only detaches.
         */
        public void bindTo(JTextComponent field) {
            if (this.field != null) {
                this.field.getDocument().removeDocumentListener(this);
            }
            this.field = field;
            if (this.field!=null) {
                this.field.getDocument().addDocumentListener(this);
                this.validFieldBorder = this.field.getBorder();
                validate();
            }            
        }
        
        //Field is invalid, if its value is an empty string
        public boolean validate() {
            // Needs a bound field; with none, this.field is null and getText throws.
            // Whitespace-only text such as "   " trims to empty and counts as invalid.
            String fieldText = this.field.getText().trim();
            if (fieldText.isEmpty()){
                this.field.setBorder(this.invalidBorder);
                return false;
            }
            this.field.setBorder(this.validFieldBorder);
            return true;
        }

        @Override
        public void keyTyped(KeyEvent e) {}
        
        @Override
        public void keyPressed(KeyEvent e) {}
        
        @Override
        public void keyReleased(KeyEvent e) {
            validate();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            validate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            validate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            validate();
        }
        
    }
    
    
    
    /**
     * Panel under the passes table with the register-new-pass button; the connection is checked on
     * each click, not when the panel is built.
     */
    @SuppressWarnings("serial")
    private class MiscAlgontPassesTableButtons extends JPanel {       
        public static final float FONT_SIZE = 16f;
        private JButton regNewPassButton;
        
        public MiscAlgontPassesTableButtons() {
            super(); 
            setLayout(new FlowLayout());
            regNewPassButton = new JButton(Common.getStr("MiscAlgontPasses.TabPanel.regNewPassButton.Text"));
            regNewPassButton.setPreferredSize(new Dimension(250, 30));
            regNewPassButton.addActionListener(e -> onRegNewPassButtonClicked());
            regNewPassButton.setFont(regNewPassButton.getFont().deriveFont(FONT_SIZE));
            add(regNewPassButton);            
        }
        
        /**
         * Without a connection it clears the detail panels and shows the not-connected notice
         * instead of opening the dialog.
         */
        private void onRegNewPassButtonClicked() {
            if (!Server.get().isConnected()) {
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                resetPassData();
                return;
            }    
            RegNewPassDialog rnpd = new RegNewPassDialog();
            rnpd.setVisible(true);
        }      

        
        
        /**
         * Dialog for entering the plate of a new pass; OK stays disabled until the field holds
         * non-blank text, and the request carries this tab's checkpoint.
         */
        @SuppressWarnings("serial")
        private class RegNewPassDialog extends TCDialog {
            public final float FONT_SIZE = 14f;
            
            /**
             * Assigned near the end of the constructor; the document listener below dereferences
             * it, which works because that listener only fires on edits made after construction.
             */
            EditorValidator validator;
            
            private JLabel licensePlateLabel;
            private JTextField licensePlateTextField;
            private JButton okButton, cancelButton;
            
            public RegNewPassDialog() {
                super(MainWindow.get(), Common.getStr("MiscAlgontPasses.RegNewPassDialog.Title")); 
                setResizable(false);
                licensePlateLabel = new JLabel(Common.getStr("MiscAlgontPasses.RegNewPassDialog.LicensePlateLabel.Text"));       
                okButton = new JButton(Common.getStr("MiscAlgontPasses.RegNewPassDialog.OkButton"));
                okButton.setPreferredSize(new Dimension(140, 30));
                cancelButton = new JButton(Common.getStr("MiscAlgontPasses.RegNewPassDialog.CancelButton"));
                cancelButton.setPreferredSize(new Dimension(140, 30));
                licensePlateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                licensePlateLabel.setPreferredSize(new Dimension(150,30));
                licensePlateLabel.setVerticalAlignment(SwingConstants.CENTER);
                ActionListener okButtonListener = e -> onOkButtonClicked();
                okButton.addActionListener(okButtonListener);
                // Enter anywhere in the dialog window runs the same listener as clicking OK.
                okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                okButton.setEnabled(false);
                cancelButton.addActionListener(e -> onCancelButtonClicked());
                licensePlateTextField = new JTextField();
                licensePlateTextField.setPreferredSize(new Dimension(150,30));
                licensePlateTextField.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        // A keystroke that arrives while the text is already 17 characters long is
                        // consumed, so typing stops at 17 characters.
                        if(licensePlateTextField.getText().length()==17){
                            e.consume();
                        }
                    }
                    @Override
                    public void keyPressed(KeyEvent e) {}
                    @Override
                    public void keyReleased(KeyEvent e) {}
                });
                // Re-validates on every document change and mirrors the result into the OK button,
                // so OK is enabled only while the trimmed text is non-empty.
                licensePlateTextField.getDocument().addDocumentListener(new DocumentListener(){
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }
                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }
                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }
                    
                });
                setLayout(new GridBagLayout());
                GridBagConstraints gbc = new GridBagConstraints();                
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.insets.bottom = 5;
                gbc.insets.right = 5;
                add(licensePlateLabel, gbc);
                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets.bottom = 5;
                gbc.insets.right = 0;
                add(licensePlateTextField, gbc);
                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.anchor = GridBagConstraints.CENTER;
                gbc.insets.bottom = 1;
                gbc.insets.right = 1;
                gbc.insets.left = 1;
                gbc.insets.top = 1;
                add(okButton, gbc);
                gbc.gridx = 1;
                gbc.gridy = 1;
                gbc.gridwidth = 1;
                gbc.gridheight = 1;
                gbc.anchor = GridBagConstraints.CENTER;
                gbc.insets.bottom = 1;
                gbc.insets.right = 1;
                gbc.insets.left = 1;
                gbc.insets.top = 1;
                add(cancelButton, gbc);
                // Bound after the layout is built and before the fonts change; the single validate
                // in bindTo paints the still empty field red.
                validator = new EditorValidator();
                validator.bindTo(licensePlateTextField);
                // pack sizes the dialog from the preferred sizes before center positions it; the
                // font changes that follow do not pack again.
                pack();
                center();
                okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
                cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
                licensePlateLabel.setFont(licensePlateLabel.getFont().deriveFont(FONT_SIZE));
                licensePlateTextField.setFont(licensePlateTextField.getFont().deriveFont(FONT_SIZE));
            }
            
            /**
             * Sends subcommand 1 with the checkpoint and plate; the dialog stays open until a
             * reply echoing 1 arrives, and a timeout only reloads the tab.
             */
            private void onOkButtonClicked() {
                // Trims and doubles every single quote, e.g. " AB'12 " becomes "AB''12", before
                // the text goes into the request.
                String lpr = licensePlateTextField.getText().trim().replaceAll("'", "''");
                try {
                    Message request = new Message();                    
                    request.putRequestHeader(ServerProtocol.GATE_MISCALGONT_REQUEST);
                    request.putInt(1);                    
                    request.putInt(MiscAlgontPassesTabPanel.this.checkpointID);//1-staff, 2-guest
                    request.putStr(lpr);
                    // The listener receives either the reply or the timeout; the 1000 passed here
                    // is sendRequest's timeout argument.
                    Server.get().sendRequest(request, 1000, new ServerReplyListener(){
                        @Override
                        public void onReplyReceived(Message xMessage) {
                            try {
                                // Replies whose first int is not 1 return at once and leave the
                                // dialog open.
                                int code = xMessage.extractInt();
                                if(code!=1){
                                    return;
                                }
                                // Type 1 posts a reload to the event thread and shows the success
                                // notice; types 2, 3 and 4 each show their own error text; any
                                // other type shows nothing.
                                int type = xMessage.extractInt();
                                if(type==1){
                                    SwingUtilities.invokeLater(() ->  {reloadAll(false);});
                                    Common.info(MainWindow.get(), Common.getStr("MiscAlgontPasses.RegNewPassDialog.Success.Text")); 
                                }else{
                                    if(type==2){
                                        Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.RegNewPassDialog.Warning1.Text"));                                       
                                    }else{
                                        if(type==3){
                                            Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.RegNewPassDialog.Warning2.Text"));
                                        }else{
                                            if(type==4){
                                                Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.RegNewPassDialog.Warning3.Text"));
                                            }
                                        }
                                    }
                                }
                            }catch (Message.EndOfBufferException e) {
                                Common.logException(e);
                            }       
                            // Reached after every handled type and after EndOfBufferException, so
                            // even a truncated reply closes the dialog; only a readable code other
                            // than 1 skips it.
                            dispose();
                        }
                        @Override
                        public void onReplyTimedout() {
                            // On timeout the dialog stays open and the tab reloads from the
                            // database, which shows the new pass if the server did create it.
                            SwingUtilities.invokeLater(() ->  {reloadAll(false);});
                        }                                
                    }); 
                } catch (Message.EndOfBufferException e) {
                    Common.logException(e);
                }
            }
            
            private void onCancelButtonClicked() {
                dispose();
            } 

        }
        
    }
    
	/**
	 * Panel under the related-people table with the bind button; built only at checkpoint 1.
	 */
	private class MiscAlgontRelatedEmpsTableButtons extends JPanel {
		public static final float FONT_SIZE = 15f;
		private JButton bindNewEmpButton;

		public MiscAlgontRelatedEmpsTableButtons() {
	        setLayout(new FlowLayout());
	        
	        bindNewEmpButton = new JButton(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text"));
	        bindNewEmpButton.setPreferredSize(new Dimension(150, 30));
	        bindNewEmpButton.addActionListener((ActionEvent e) -> {
	        	onBindNewEmpButtonClicked();
	        });
	        bindNewEmpButton.setFont(bindNewEmpButton.getFont().deriveFont(FONT_SIZE));
	        add(bindNewEmpButton);
		}

		/**
		 * Offline it clears the pass data and shows the not-connected notice; online it opens the
		 * search dialog.
		 */
		private void onBindNewEmpButtonClicked() {
			if (!Server.get().isConnected()) {
		        //удалим данные о пропуске
		        resetPassData();
		        Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
		        return;
			}

			
			BindNewEmpDialog d = new BindNewEmpDialog();
			d.setVisible(true);
		}

		// Buttons are shown only while the pass is in a state where a new binding is allowed
		public void updateData(MiscAlgontPass pass) {
			// Visible for S_BEFORE_INSPECTION_AREA, the three underside-scanner states and
			// S_CHECK_BAD; hidden for a null pass or any other state, e.g. S_CHECK_GOOD.
			if (pass != null && (pass.getState() == MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_CHECK_BAD)) {
				// relatedEmpsTableButtons is the outer field that holds this very panel, so this
				// toggles the panel's own visibility.
				relatedEmpsTableButtons.setVisible(true);
				// The caption switches to the alternative text when the hand-bound person carries
				// the id of the pass selected now, i.e. it was bound for this pass.
				if (relatedEmpsTable.getManuallyAddedItem() != null
						&& relatedEmpsTable.getManuallyAddedItem().getAssociatedPassId() == passesTablePanel.getSelectedPassId())
					bindNewEmpButton.setText(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text2"));
				else
					bindNewEmpButton.setText(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text"));
			} else {
				relatedEmpsTableButtons.setVisible(false);
			}
		}

		/**
		 * Search-and-bind dialog: each edit of the input restarts the background search, which
		 * fills applTableModel, and selecting a result shows it in personInfoPanel. A person is
		 * then bound either as a new guest by typed name (onNewClick) or from the results
		 * (onUseClick or a double-click); the New, Use, Cancel, Escape and double-click paths all
		 * stop the search thread before disposing.
		 */
		private class BindNewEmpDialog extends TCDialog {
	        private static final int BUTTONS_WIDTH = 300;
	        
		    JPanel topPanel;
		    JLabel inputLabel;
		    JPanel inputLinePanel;
		    RestrictedField inputField;
		    JButton inputDoneButton;
		    
		    JPanel centerPanel;
		    JPanel applPanel;
		    JScrollPane applScroll;
		    RelatedEmpDialogTableModel applTableModel;
		    JTable applTable;
		    
		    JPanel rightPanel;
		    RelatedEmpDialogInfoPanel personInfoPanel;
		    JButton useButton;

		    JPanel bottomPanel;
		    JPanel cancelPanel;
		    JButton cancelButton;
		    
		    /**
		     * Owned by this dialog; setApplTableModel gives it the model it fills, and requestStop
		     * is called before each dispose in the handlers below.
		     */
		    AddRelatedEmpDialogSearchThread searchThread;
		    
		    /**
		     * Read by updateControlsState and onNewClick; both start true.
		     */
		    private boolean newEnabled = true, applEnabled = true;

			public BindNewEmpDialog() {
				super(MainWindow.get(), Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Title"));

				/* GUI */		        
				setLayout(new BorderLayout());
		        setResizable(true);
		        setSize(1000, 600);
		        setMinimumSize(new Dimension(800, 600));
		        
		        /* top */
		        topPanel = new JPanel();
		        topPanel.setPreferredSize(new Dimension(200, 40));
		        topPanel.setLayout(new BorderLayout());
		        add(topPanel, BorderLayout.NORTH);
		        inputLabel = new JLabel(Common.getStr("GuestSearchDialog.InputPrompt"));
		        inputLabel.setPreferredSize(new Dimension(200, 20));
		        topPanel.add(inputLabel, BorderLayout.NORTH);
		        inputLinePanel = new JPanel();
		        inputLinePanel.setPreferredSize(new Dimension(200, 20));
		        inputLinePanel.setLayout(new BorderLayout());
		        topPanel.add(inputLinePanel, BorderLayout.CENTER);
				inputField = new RestrictedField(100);
				inputLinePanel.add(inputField, BorderLayout.CENTER);
				inputDoneButton = new JButton(Common.getStr("GuestSearchDialog.Button.New"));
				inputDoneButton.setPreferredSize(new Dimension(BUTTONS_WIDTH, 20));
				inputLinePanel.add(inputDoneButton, BorderLayout.EAST);

				/* center */
			    centerPanel = new JPanel();
			    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
			    add(centerPanel, BorderLayout.CENTER);
			    /* applicants */
			    applPanel = new JPanel();
			    applPanel.setLayout(new BorderLayout());
			    centerPanel.add(applPanel);
				applTableModel = new RelatedEmpDialogTableModel();
				applTable = new JTable(applTableModel);
				applScroll = new JScrollPane(applTable);
				applScroll.setPreferredSize(new Dimension(200, 200));
				applPanel.add(applScroll, BorderLayout.CENTER);

				/* right */
			    rightPanel = new JPanel();
			    rightPanel.setPreferredSize(new Dimension(420, 200));
			    // Null layout: children keep the bounds set on them, so personInfoPanel's size
			    // must already be set by its own constructor for the button placement below to
			    // work.
			    rightPanel.setLayout(null);
			    add(rightPanel, BorderLayout.EAST);
			    /* person info */
				personInfoPanel = new RelatedEmpDialogInfoPanel();
				personInfoPanel.setLocation(10, 20);
			    rightPanel.add(personInfoPanel);
			    /* select buttons */
				useButton = new JButton(Common.getStr("GuestSearchDialog.Button.UseSelected"));
				// Right-aligns the use button under the info panel: x = 10 + width - 300 - 10 and
				// y = 20 + height + 10, so a 400 x 300 info panel gives bounds (100, 330, 300,
				// 20).
				useButton.setBounds(10 + personInfoPanel.getWidth() - BUTTONS_WIDTH - 10, 20 + personInfoPanel.getHeight() + 10, BUTTONS_WIDTH, 20);
				useButton.setVisible(false);
				rightPanel.add(useButton);
				
				/* bottom */
			    bottomPanel = new JPanel();
			    bottomPanel.setPreferredSize(new Dimension(200, 30));
			    bottomPanel.setLayout(new BorderLayout());
			    add(bottomPanel, BorderLayout.SOUTH);
			    /* dialog buttons */
				cancelPanel = new JPanel();
				cancelPanel.setPreferredSize(new Dimension(BUTTONS_WIDTH, 30));
				cancelPanel.setLayout(null);
				bottomPanel.add(cancelPanel, BorderLayout.EAST);
				cancelButton = new JButton(Common.getStr("GuestSearchDialog.Button.Cancel"));
				cancelButton.setBounds(0, 5, BUTTONS_WIDTH, 20);
				cancelPanel.add(cancelButton);

		        /* search thread */
		        searchThread = new AddRelatedEmpDialogSearchThread();
		        searchThread.setApplTableModel(applTableModel);
		        		        
		        /* event handlers */				
		        ActionListener cancelActionListener = new ActionListener() { public void actionPerformed(ActionEvent e) { onCancelClick(); } };
				// Escape anywhere inside the content pane runs the same handler as Cancel.
				KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
				((JComponent)getContentPane()).registerKeyboardAction(cancelActionListener, escapeKey, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				// Enter in the input adds the typed name as a new guest, the same as the New
				// button.
				inputField.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER)
						onNewClick();
					}
				});
				// Inserts and removals both restart the search; attribute-only changes are
				// ignored.
				inputField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
				    public void changedUpdate(DocumentEvent e) { }

					@Override
			        public void insertUpdate(DocumentEvent e) {
						onInputFieldEdited();
			        }
			        @Override
			        public void removeUpdate(DocumentEvent e) {
						onInputFieldEdited();
			        }
				});
				inputDoneButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onNewClick();
					}
				});
				applTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				applTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						onApplTableSelectionChanged();
					}
				});
				applTable.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2))
							onApplTableDoubleClick();
					}
				});
				useButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onUseClick();
					}
				});
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onCancelClick();
					}
				});
				
		        /* final actions */
		        updateControlsState();
		        // Fills the results as soon as the dialog appears, searching with the current,
		        // initially empty, input.
		        addComponentListener(new ComponentAdapter() {
					@Override
					public void componentShown(ComponentEvent e) {
						refreshTablesContent();
					}
				});
		        center();
			}// ctor 

		    /**
		     * The New button is visible while newEnabled and clickable only when the trimmed input
		     * is non-empty; the results panel follows applEnabled.
		     */
		    private void updateControlsState()  {		    	
		    	inputDoneButton.setVisible(newEnabled);
		    	inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
		    	
		    	applPanel.setVisible(applEnabled);
			}// updateControlsState    
		    
			/**
			 * Binds a free-typed name as a guest; blank input or a disabled New action returns
			 * without doing anything.
			 */
			private void onNewClick() {
				if (!newEnabled || inputField.getText().trim().length() < 1)
					return;
				
				String name = inputField.getText().trim();
				// Becomes row 0 of the related table, stamped with the selected pass id; the
				// selection this causes fires the table's listener, which sends its own notice 10
				// before the one built below.
				relatedEmpsTable.setManuallyAddedItem(new RelatedEmpDialogTableModelItem(name, EMP_TYPE.GUEST));
				relatedEmpsTable.relatedEmpsTable.changeSelection(0, 0, false, false);
				searchThread.requestStop();

		        try {
					Message m = new Message();
					m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
					m.putInt(10);
					m.putInt(passesTablePanel.getSelectedPassId()); // pass_id
					m.putInt(0);
					m.putInt(0);
					m.putInt(0);
					m.putInt(1);
					
					// Same field layout as the non-employee branch of onUseClick and the
					// accept-changes handler: document type name, empty string, name, then series,
					// number and comment, here all empty with PASSPORT as the type.
					m.putStr(DocType.PASSPORT.name());
					m.putStr("");
					m.putStr(name);
					m.putStr("");
					m.putStr("");
					m.putStr("");
					Server.get().sendAsync(m);
		        } catch (Message.EndOfBufferException ex) { Common.logException(ex); }

		        // Now that the manual item carries the selected pass id, the bind button switches
		        // to its alternative caption.
		        relatedEmpsTableButtons.updateData(pass);
				dispose();
			}

			/**
			 * Binds the selected search result; an employee already present in the related table
			 * is refused with a warning, while other types are not checked for duplicates.
			 */
			private void onUseClick() {
				RelatedEmpDialogTableModelItem appl = getSelectedAppl();
				if (appl == null)
					return;
				
				if ((appl.getEmpType() == EMP_TYPE.EMPLOYEE) &&
						relatedEmpsTable.contains(appl.getId(), appl.getEmpType())) {
					Common.info(MainWindow.get(), 
							Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Warning1.Text"));
					return;
				}
				
				relatedEmpsTable.setManuallyAddedItem(appl);
				relatedEmpsTable.relatedEmpsTable.changeSelection(0, 0, false, false);
				searchThread.requestStop();

		        // Notice 10 with the pass id and a 0; employees then add 1 and their id, while
		        // guests and applicants add 0, 0, 1 and six strings.
		        try {
					Message m = new Message();
					m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
					m.putInt(10);
					m.putInt(passesTablePanel.getSelectedPassId()); // pass_id
					m.putInt(0);
					if (appl.getEmpType() == EMP_TYPE.EMPLOYEE) {
						m.putInt(1);
						m.putInt(appl.getId());
					} else {
						m.putInt(0);
						m.putInt(0);
						m.putInt(1);
						
						m.putStr(appl.getAdditionalInfo1());
						m.putStr("");
						m.putStr(appl.getName());
						// The second additional-info field is split on single spaces into series
						// and number, e.g. "4510 123456" gives "4510" and "123456", "4510" gives
						// "4510" and "", and any third piece is dropped.
						String[] split = appl.getAdditionalInfo2().split(" ");
						m.putStr(split.length > 0 ? split[0] : "");
						m.putStr(split.length > 1 ? split[1] : "");
						m.putStr(appl.getComment());
					}
					Server.get().sendAsync(m);
		        } catch (Message.EndOfBufferException ex) { Common.logException(ex); }

		        relatedEmpsTableButtons.updateData(pass);
				dispose();
			}

			private void onCancelClick()  {
				searchThread.requestStop();
				dispose();				
			}
			
		    private void onApplTableSelectionChanged() {
		    	RelatedEmpDialogTableModelItem data = getSelectedAppl();
		    	if (data == null) {
					personInfoPanel.displayNone();
					useButton.setVisible(false);
		    	} else {
					personInfoPanel.displayAppl(data);
					useButton.setVisible(true);
		    	}
		    }
		    
		    /**
		     * Same duplicate check and the same local binding as onUseClick, but no notice 10 with
		     * the person's details is sent and the bind button caption is not refreshed; only the
		     * row-selection notice from the table listener goes out.
		     */
		    private void onApplTableDoubleClick() {
				RelatedEmpDialogTableModelItem appl = getSelectedAppl();
				if (appl == null)
					return;
				
				if ((appl.getEmpType() == EMP_TYPE.EMPLOYEE) && 
						relatedEmpsTable.contains(appl.getId(), appl.getEmpType())) {
					Common.info(MainWindow.get(), 
							Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Warning1.Text"));
					return;
				}
				
				relatedEmpsTable.setManuallyAddedItem(appl);
				searchThread.requestStop();
				dispose();
		    }
		    
		    /**
		     * Keeps the New button in step with the text and restarts the search with the trimmed
		     * input.
		     */
		    private void onInputFieldEdited() {
		    	inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
				refreshTablesContent();
		    }

			private void refreshTablesContent() {
				searchThread.search(inputField.getText().trim());
			}
		    
			/**
			 * No sorter is set on applTable, so the view row index is used directly as the model
			 * index; with no selection (-1) the result is null.
			 */
			private RelatedEmpDialogTableModelItem getSelectedAppl() {
				int row = applTable.getSelectedRow();
				if (row < 0)
					return null;
				else
					return applTableModel.getItemAt(row);
			}
	        
		}//~~BindNewEmpDialog
				
	}
	/**
	 * Table of passes in the west column; its model wraps passesOverviewList directly, so every
	 * change to the list must be followed by fireTableDataChanged before the table reads it again.
	 */
	private class MiscAlgontPassesTablePanel extends JPanel
	{
		private JScrollPane passesScrollPane;
		private JPanel passesScrollPaneContent;
		private JTable passesTable;
		private ArrayList<MiscAlgontPassOverviewData> passesOverviewList;
		private MiscAlgontPassesTableModel passesTableModel;

		public MiscAlgontPassesTablePanel()
		{
			super();

			setLayout(new BorderLayout());

			passesOverviewList = new ArrayList<MiscAlgontPassOverviewData>();
			passesTableModel = new MiscAlgontPassesTableModel(passesOverviewList);
			passesTable = new JTable(passesTableModel);
			passesTable.getTableHeader().setReorderingAllowed(false);
			// Loads pass details on mouse release over a row; the press has already moved the
			// selection, so getSelectedPassId returns the clicked pass. A release outside any row
			// (rowAtPoint gives -1) is ignored.
			passesTable.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) 
				{
					super.mouseReleased(e);
					
					int selectedRow = passesTable.rowAtPoint(e.getPoint());
					if (selectedRow != -1)
					{
						if (!Server.get().isConnected())
						{
							resetPassData();
							Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
							return;
						}
						// The etalon image of the previous pass is cleared first so it is not
						// shown next to the newly loaded underside image.
						mediaPanel.scanResultAreaPanel.updateEtalonData(null);	
						updatePassData(getSelectedPassId(), false);
					}
				}
			});
			passesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			passesTable.setRowSelectionAllowed(true);
			// Up and Down are unbound because details load only in the mouse handler; arrow keys
			// would otherwise move the selection without loading the pass it points to.
			InputMap im = passesTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			im.put(KeyStroke.getKeyStroke("DOWN"), "none");
			im.put(KeyStroke.getKeyStroke("UP"), "none");
			
			// The table sits in a plain panel rather than directly in the scroll pane, so its
			// header has to be added by hand; the glue keeps the rows at the top.
			passesScrollPaneContent = new JPanel();
			passesScrollPaneContent.setLayout(new BoxLayout(passesScrollPaneContent, BoxLayout.Y_AXIS));
			passesScrollPaneContent.add(passesTable.getTableHeader());
			passesScrollPaneContent.add(passesTable);
			passesScrollPaneContent.add(Box.createVerticalGlue());
			passesScrollPane = new JScrollPane(passesScrollPaneContent);
			add(passesScrollPane, BorderLayout.CENTER);

		}

		public void saveSession() 
		{
			// Stores the row index, not the pass id, so loadSession restores the same position
			// even if another pass now occupies it.
			Session.setParam("MiscAlgontPassesTab.PassesTable.Selection", passesTable.getSelectedRow());
		}

		public void loadSession() 
		{
			int selection = Session.getParamI("MiscAlgontPassesTab.PassesTable.Selection");			
			// A saved index outside the current row count, including -1 for no selection, clears
			// the selection and the detail panels.
			if (selection >= 0 && selection < passesTableModel.getRowCount())
				passesTable.changeSelection(selection, 0, false, false);
			else
			{
				passesTable.clearSelection();
				resetPassData();
			}
		}
		
		/**
		 * Empties the table; the detail panels are cleared separately by the caller.
		 */
		public void clearData()
		{
			passesOverviewList.clear();
			passesTableModel.fireTableDataChanged();
		}

		/**
		 * Rebuilds the passes list from the database using the filter's committed values, keeps
		 * unfinished passes on top and reselects the previously selected pass by id when it is
		 * still listed.
		 */
		public void updateDataFromDB() 
		{
			
			// Same pattern the filter uses for its session values, producing yyyy-MM-dd HH:mm:ss
			// literals that the query compares with BETWEEN.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fromDateStr = (filterPanel.getFromDateFilter() == null) ? null : sdf.format(filterPanel.getFromDateFilter());
			String tillDateStr = (filterPanel.getTillDateFilter() == null) ? null : sdf.format(filterPanel.getTillDateFilter());
			String lprFilter = filterPanel.getLprFilter();
			PASS_STATE stateFilter = filterPanel.getPassStateFilter();
			boolean skipFinishedFilter = filterPanel.isSkipFinishedFilter();
			
			// Reads the selected pass id before the list is cleared, since getSelectedPassId goes
			// through the model and the model reads the list.
			int selectedRow = passesTable.getSelectedRow();
			int selectedPassId = -1;
			if (selectedRow >= 0 && selectedRow < passesTableModel.getRowCount())
				selectedPassId = getSelectedPassId();
			
			passesOverviewList.clear();
			StringBuilder query = null;
			
			// Checkpoint 1 reads both the S_ and the G_ time columns, checkpoint 2 only the G_
			// ones, and both keep only rows of this checkpoint; as checkpointID is always 1 or 2,
			// query is never left null.
			if(checkpointID == 1)
			{
				query = new StringBuilder("SELECT ID, CHECKPOINT_ID, LICENSE_PLATE, CURRENT_STATE, S_BEFORE_INSPECTION_AREA_TIME, S_BEFORE_UNDERSIDE_SCANNER_TIME, S_ON_UNDERSIDE_SCANNER_TIME, S_EXIT_UNDERSIDE_SCANNER_TIME, S_CHECK_GOOD_TIME, S_CHECK_BAD_TIME, S_EXIT_INSPECTION_AREA_TIME, S_ENTERED_MAIN_AREA_TIME, S_EXITING_MAIN_AREA_TIME, S_FINISHED_TIME, G_ON_UNDERSIDE_SCANNER_TIME, G_EXIT_UNDERSIDE_SCANNER_TIME, G_ENTERED_MAIN_AREA_TIME, G_FINISHED_TIME FROM MISC_ALGONT_PASSES WHERE CHECKPOINT_ID="+checkpointID);
			}
			else if(checkpointID == 2)
			{
				query = new StringBuilder("SELECT ID, CHECKPOINT_ID, LICENSE_PLATE, CURRENT_STATE, G_ON_UNDERSIDE_SCANNER_TIME, G_EXIT_UNDERSIDE_SCANNER_TIME, G_ENTERED_MAIN_AREA_TIME, G_FINISHED_TIME FROM MISC_ALGONT_PASSES WHERE CHECKPOINT_ID="+checkpointID);
			}
			// LPR filter (single quotes doubled so the value stays inside the literal)
			if (lprFilter != null && !lprFilter.isEmpty())
			{
				// Substring match, e.g. the filter AB'1 produces LICENSE_PLATE LIKE '%AB''1%'.
				query.append(" AND LICENSE_PLATE LIKE '%");
				query.append(lprFilter.replace("'", "''"));
				query.append("%'");
			}

			// Skip finished filter
			if (skipFinishedFilter)
			{
				// Hides only the finished state of this checkpoint: S_FINISHED at 1, G_FINISHED at
				// 2.
				if(checkpointID == 1)
				{
					query.append(" AND (CURRENT_STATE!='" + PASS_STATE.S_FINISHED.name() + "')");
				}
				else if(checkpointID == 2)
				{
					query.append(" AND (CURRENT_STATE!='" + PASS_STATE.G_FINISHED.name() + "')");
				}
			}
			
			// State filter (if it is set)
			if (stateFilter != null)
			{
				// Exact match on the enum name, ANDed with the skip-finished clause above.
				query.append(" AND CURRENT_STATE='");
				query.append(stateFilter.name());
				query.append("'");
			}

			// Date filter
			if (fromDateStr != null && !fromDateStr.isEmpty() && tillDateStr != null && !tillDateStr.isEmpty())
			{
				// With no state filter a pass matches when the time column for its current state
				// lies in the range, e.g. a pass now in S_CHECK_BAD matches 09:00 to 12:00 only if
				// S_CHECK_BAD_TIME falls inside; the first alternative opens one outer parenthesis
				// that the append after the chain closes.
				if (stateFilter == null)
				{
					// match states whose own timestamp lies in the date range
					if(checkpointID == 1)
					{
						query.append(" AND (((CURRENT_STATE='S_BEFORE_INSPECTION_AREA" +
												  "') AND (S_BEFORE_INSPECTION_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_BEFORE_UNDERSIDE_SCANNER" +
												  "') AND (S_BEFORE_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_ON_UNDERSIDE_SCANNER" +
												  "') AND (S_ON_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXIT_UNDERSIDE_SCANNER" +
												  "') AND (S_EXIT_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_CHECK_GOOD" +
												  "') AND (S_CHECK_GOOD_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_CHECK_BAD" +
												  "') AND (S_CHECK_BAD_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXIT_INSPECTION_AREA" +
												  "') AND (S_EXIT_INSPECTION_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_ENTERED_MAIN_AREA" +
												  "') AND (S_ENTERED_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXITING_MAIN_AREA" +
												  "') AND (S_EXITING_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
					}
					else if(checkpointID == 2)
					{
						query.append(" AND (((CURRENT_STATE='G_ON_UNDERSIDE_SCANNER" +
												  "') AND (G_ON_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='G_EXIT_UNDERSIDE_SCANNER" +
												  "') AND (G_EXIT_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='G_ENTERED_MAIN_AREA" +
												  "') AND (G_ENTERED_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
					}
					// Finished rows are only worth matching when the skip-finished clause has not
					// already excluded them.
					if (!skipFinishedFilter)
					{
						if(checkpointID == 1)
						{
							query.append(" OR ((CURRENT_STATE='" + PASS_STATE.S_FINISHED.name() +
												  "') AND (S_FINISHED_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						}
						else if(checkpointID == 2)
						{
							query.append(" OR ((CURRENT_STATE='" + PASS_STATE.G_FINISHED.name() +
												  "') AND (G_FINISHED_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						}
					}
					// Closes the outer parenthesis opened by the first alternative, so the whole
					// OR chain is ANDed with the earlier conditions as one group.
					query.append(')');
				}
				else
				{
					// With a state filter only that state's own time column is compared, named by
					// toTimeColumnName.
					query.append(" AND (");
					query.append(stateFilter.toTimeColumnName());
					query.append(" BETWEEN '");
					query.append(fromDateStr);
					query.append("' AND '");
					query.append(tillDateStr);
					query.append("')");
				}
			}
				
			// Pooled connection, released in finally even when the query throws; in that case the
			// list keeps the rows read so far.
			SqlConnection connection = SqlPool.alloc();
			try
			{
				ResultSet resultSet = connection.query(query.toString());
				while(resultSet.next())
				{
					MiscAlgontPassOverviewData mapod = new MiscAlgontPassOverviewData(resultSet);
					// Finished passes are appended and the others inserted at index 0, which also
					// reverses the query order among unfinished ones: rows A and B (unfinished)
					// and C (finished) end up as B, A, C.
					if (mapod.getState() == MiscAlgontPass.PASS_STATE.S_FINISHED || mapod.getState() == MiscAlgontPass.PASS_STATE.G_FINISHED)
						passesOverviewList.add(mapod);
					else
						passesOverviewList.add(0, mapod);
				}
				// Looks up the old pass id in the new list; if it is gone, selectedRow keeps the
				// old index, so whichever pass now sits there is selected, or nothing if the list
				// got shorter.
				if (selectedPassId >= 0)
				{
					int i = 0;
					for (MiscAlgontPassOverviewData od : passesOverviewList)
					{
						if (od.getPassID() == selectedPassId)
						{
							selectedRow = i;
							break;
						}
						i++;
					}
					
				}
			} 
			catch (SQLException e)
			{
				Common.logException(e);
			}										
			finally
			{
				SqlPool.release(connection);
				connection = null;
			}

			// Fired first so the table knows the new row count before changeSelection; an index
			// outside the list clears the selection and the detail panels.
			passesTableModel.fireTableDataChanged();
            if (selectedRow < passesOverviewList.size() && selectedRow >= 0)
                passesTable.changeSelection(selectedRow, 0, false, false);
            else
            {
    			passesTable.clearSelection();
    			resetPassData();
            }
		}

		public int getSelectedPassId()
		{
			int selectedRow = passesTable.getSelectedRow();
			// Column 4 of the model carries the pass id as an Integer; -1 means nothing is
			// selected.
			if (selectedRow != -1)
				return ((Integer)passesTableModel.getValueAt(selectedRow, 4)).intValue();
			else
				return -1;
		}

		/**
		 * Checkpoint of the selected row as the model reports it; the query only loads rows of
		 * this tab's checkpoint.
		 */
		public int getSelectedPassCheckpointId()
		{
			int selectedRow = passesTable.getSelectedRow();
			if (selectedRow != -1)
				return passesTableModel.getRowCheckpointId(selectedRow);
			else
				return -1;
		}

		/**
		 * Column 1 holds the plate and column 2 the state, both cast directly from the model
		 * value.
		 */
		public String getSelectedPassLpr()
		{
			int selectedRow = passesTable.getSelectedRow();
			if (selectedRow != -1)
				return (String)passesTableModel.getValueAt(selectedRow, 1);
			else
				return null;
		}

		public MiscAlgontPass.PASS_STATE getSelectedPassState()
		{
			int selectedRow = passesTable.getSelectedRow();
			if (selectedRow != -1)
				return (MiscAlgontPass.PASS_STATE)passesTableModel.getValueAt(selectedRow, 2);
			else
				return null;
		}

		/**
		 * Returns the live list that backs the model, not a copy.
		 */
		public ArrayList<MiscAlgontPassOverviewData> getPassesOverviewList() 
		{
			return passesOverviewList;
		}
	}

	
	/**
	 * East-column table listing each reached state with its time, plus the operator ids for the
	 * good and bad checks and the main-area entry, which are handed to the model.
	 */
	private class MiscAlgontStatesTablePanel extends JPanel
	{
		private JScrollPane statesScrollPane;
		private JPanel statesScrollPaneContent;
		private JTable statesTable;
		private ArrayList<MiscAlgontStatesTableModelItem>statesTableModelItemList;
		private MiscAlgontStatesTableModel statesTableModel;

		public MiscAlgontStatesTablePanel()
		{
			super();

			setLayout(new BorderLayout());

			statesTableModelItemList = new ArrayList<MiscAlgontStatesTableModelItem>();
			statesTableModel = new MiscAlgontStatesTableModel(statesTableModelItemList);
			statesTable = new JTable(statesTableModel);
			statesTable.getTableHeader().setReorderingAllowed(false);
			statesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			statesTable.setRowSelectionAllowed(true);
			
			statesScrollPaneContent = new JPanel();
			statesScrollPaneContent.setLayout(new BoxLayout(statesScrollPaneContent, BoxLayout.Y_AXIS));
			statesScrollPaneContent.add(statesTable.getTableHeader());
			statesScrollPaneContent.add(statesTable);
			statesScrollPaneContent.add(Box.createVerticalGlue());
			statesScrollPane = new JScrollPane(statesScrollPaneContent);
			add(statesScrollPane, BorderLayout.CENTER);

		}

		/**
		 * Rebuilds the rows from the map in its iteration order, with null giving an empty table;
		 * the previous row index is reselected when it is still in range.
		 */
		public void updateData(Map<MiscAlgontPass.PASS_STATE, Date> states)
		{
			int selectedRow = statesTable.getSelectedRow();
			statesTableModelItemList.clear();
			if (states != null)
				for (Entry<PASS_STATE, Date> e : states.entrySet())
					statesTableModelItemList.add(new MiscAlgontStatesTableModelItem(e.getKey(), e.getValue()));
			statesTableModel.fireTableDataChanged();
			if (selectedRow != -1 && selectedRow<statesTableModelItemList.size())
				statesTable.changeSelection(selectedRow, 0, false, false);
		}

    	/**
    	 * Called from updatePassData at checkpoint 1 for the good and bad checks; the main-area
    	 * setter below is used at checkpoint 2.
    	 */
    	public void setCheckGoodOpId(int checkGoodOpId) 
    	{
    		statesTableModel.setCheckGoodOpId(checkGoodOpId);
    	}

    	public void setCheckBadOpId(int checkBadOpId) 
    	{
    		statesTableModel.setCheckBadOpId(checkBadOpId);
		}

		public void setEnteredMainAreaOpId(int gEnteredMainAreaOpId) 
		{
    		statesTableModel.setEnteredMainAreaOpId(gEnteredMainAreaOpId);
		}
	}
	
	/**
	 * People who may be bound to the selected pass, rebuilt in updateData from several tables; row
	 * 0 is reserved for manuallyAddedItem whenever that is set.
	 */
	private class MiscAlgontRelatedEmpsTable extends JPanel {
		private JScrollPane relatedEmpsScrollPane;
		private JPanel relatedEmpsScrollPaneContent;
		private JTable relatedEmpsTable;
		private ArrayList<MiscAlgontRelatedEmpsTableModelItem> relatedEmpsTableModelItemList;
		private MiscAlgontRelatedEmpsTableModel relatedEmpsTableModel;

		/**
		 * Person bound by hand for the current pass; while it is non-null, index 0 of
		 * relatedEmpsTableModelItemList holds its row copy, which setManuallyAddedItem relies on
		 * when it removes index 0.
		 */
		private RelatedEmpDialogTableModelItem manuallyAddedItem = null;

		public MiscAlgontRelatedEmpsTable() {
			setLayout(new BorderLayout());

			relatedEmpsTableModelItemList = new ArrayList<>();
			relatedEmpsTableModel = new MiscAlgontRelatedEmpsTableModel(relatedEmpsTableModelItemList);
			relatedEmpsTable = new JTable(relatedEmpsTableModel);

			// Bold font on row 0 while a manual item exists, so the hand-bound person stands out;
			// the renderer is installed on columns 0 and 1.
			DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (manuallyAddedItem != null && row == 0)  {
						this.setFont(this.getFont().deriveFont(Font.BOLD));
					}
					return this;
				}
			};
			relatedEmpsTable.getColumnModel().getColumn(0).setCellRenderer(dtcr);
			relatedEmpsTable.getColumnModel().getColumn(1).setCellRenderer(dtcr);
			relatedEmpsTable.getTableHeader().setReorderingAllowed(false);
			relatedEmpsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Skips intermediate adjusting events, refreshes the info panel and, for any selected
			// row, sends notice 10 with the pass id, the row index (not the person id) and three
			// zeros.
			relatedEmpsTable.getSelectionModel().addListSelectionListener(e -> {
				if (!e.getValueIsAdjusting()) {
					relatedEmpInfoPanel.updateDataFromRelatedEmpsTable();
					
					int selectedRow = relatedEmpsTable.getSelectedRow();
					if (selectedRow > -1) {
						try {
							Message m = new Message();
							m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
							m.putInt(10);
							m.putInt(passesTablePanel.getSelectedPassId());
							m.putInt(selectedRow);
							m.putInt(0);
							m.putInt(0);
							m.putInt(0);
							Server.get().sendAsync(m);
						} catch (Message.EndOfBufferException e1) {
							Common.logException(e1);
						}
					}
				}
			});
			relatedEmpsTable.setRowSelectionAllowed(true);

			relatedEmpsScrollPaneContent = new JPanel();
			relatedEmpsScrollPaneContent.setLayout(new BoxLayout(relatedEmpsScrollPaneContent, BoxLayout.Y_AXIS));
			relatedEmpsScrollPaneContent.add(relatedEmpsTable.getTableHeader());
			relatedEmpsScrollPaneContent.add(relatedEmpsTable);
			relatedEmpsScrollPaneContent.add(Box.createVerticalGlue());

			relatedEmpsScrollPane = new JScrollPane(relatedEmpsScrollPaneContent);
			add(relatedEmpsScrollPane, BorderLayout.CENTER);
		}

		/**
		 * Linear scan matching id and type together, since ids from the personnel, application and
		 * guest tables can share the same number.
		 */
		public boolean contains(int id, EMP_TYPE type) {
			for (MiscAlgontRelatedEmpsTableModelItem item : relatedEmpsTableModelItemList)
				if (item.getId() == id && item.getEmpType() == type)
					return true;
	
			return false;
		}

		/**
		 * True only when row 0 is selected and row 0 really is the manual row.
		 */
		public boolean isManuallyAddedItemSelected() {
			return (relatedEmpsTable.getSelectedRow() == 0 && manuallyAddedItem != null);
		}

		public RelatedEmpDialogTableModelItem getManuallyAddedItem() {
			return manuallyAddedItem;
		}

		/**
		 * Removes the old manual row at index 0 if there is one, then inserts the new item at 0
		 * stamped with the selected pass id and selects it; null just clears the selection. Call
		 * it while row 0 is still the previous manual row, which is why updateData calls it with
		 * null before clearing the list.
		 */
		public void setManuallyAddedItem(RelatedEmpDialogTableModelItem manuallyAddedItem) {
			if (this.manuallyAddedItem != null)
				relatedEmpsTableModelItemList.remove(0);

			if (manuallyAddedItem != null) {
				this.manuallyAddedItem = manuallyAddedItem;
				this.manuallyAddedItem.setAssociatedPassId(passesTablePanel.getSelectedPassId());
				relatedEmpsTableModelItemList.add(
					0,
					new MiscAlgontRelatedEmpsTableModelItem(
						manuallyAddedItem.getId(),
						manuallyAddedItem.getName(),
						manuallyAddedItem.getEmpType()
					)
				);
				relatedEmpsTableModel.fireTableDataChanged();
				relatedEmpsTable.changeSelection(0, 0, false, false);
			} else {
				this.manuallyAddedItem = null;
				relatedEmpsTableModel.fireTableDataChanged();
				relatedEmpsTable.clearSelection();
			}
		}

		/**
		 * Updates only row 0's name cell (column 0), so typing in the info panel shows in the
		 * table at once.
		 */
		public void setManuallyAddedItemNameColumnText(String name) {
			if (manuallyAddedItem != null) {
				relatedEmpsTableModelItemList.get(0).setName(name);
				relatedEmpsTableModel.fireTableCellUpdated(0, 0);
			}
		}

		/**
		 * Column 2 holds the person id and column 1 the EMP_TYPE; both getters return a sentinel
		 * (-1 or null) when nothing is selected.
		 */
		public int getSelectedEmpId() {
			int selectedRow = relatedEmpsTable.getSelectedRow();
			if (selectedRow != -1)
				return (int)relatedEmpsTableModel.getValueAt(selectedRow, 2);
			else
				return -1;
		}

		public EMP_TYPE getSelectedEmpType() {
			int selectedRow = relatedEmpsTable.getSelectedRow();
			if (selectedRow != -1)
				return (EMP_TYPE)relatedEmpsTableModel.getValueAt(selectedRow, 1);
			else
				return null;
		}

		/**
		 * Rebuilds the table in a fixed order: the manual person restored from the pass row (only
		 * while the pass has not entered the main area), employees whose plate side parameter
		 * equals lpr, applicants from guest applications that list the plate, and NORMAL guest
		 * bindings with that plate. The old row index is reselected if it still exists, otherwise
		 * row 0.
		 */
		public void updateData(String lpr) {
			int selectedRow = relatedEmpsTable.getSelectedRow();
			// Clearing first makes the later changeSelection a real change that fires the
			// listener, even when the same index is selected again.
			this.relatedEmpsTable.clearSelection();
			// Quotes are doubled so the plate number stays inside the SQL string literal
			String escapedLpr = lpr != null ? lpr.replace("'", "''") : null;
			SqlConnection connection = SqlPool.alloc();
			try {
				// Restores a hand-bound person from the pass row: a non-empty NAME makes a guest
				// with document type, "series number" and comment; otherwise a non-null OBJ_ID
				// makes an employee with department, position and personnel description.
				if (pass != null && !pass.getState().hasEnteredMainArea()) {
					RelatedEmpDialogTableModelItem manuallyAdded = null;
					String query = "SELECT DOCTYPE, DOCNAME, NAME, SERIES, NUMBER, COMMENT FROM MISC_ALGONT_PASSES WHERE ID=" + passesTablePanel.getSelectedPassId();
					ResultSet resultSet = connection.query(query);

					String name;
					if (resultSet.next() && (name = resultSet.getString("NAME")) != null && !name.isEmpty()) {
						manuallyAdded = new RelatedEmpDialogTableModelItem(name, EMP_TYPE.GUEST);
						manuallyAdded.setAdditionalInfo1(resultSet.getString("DOCTYPE"));
						String series = resultSet.getString("SERIES");
						String number = resultSet.getString("NUMBER");
						// Joins series and number with a space and trims, e.g. "4510" and "123456"
						// give "4510 123456", and a null series gives "123456".
						String documentData = ((series != null ? series + " " : "") + (number != null ? number : "")).trim();
						manuallyAdded.setAdditionalInfo2(documentData);
						manuallyAdded.setComment(resultSet.getString("COMMENT"));
					} else {
						query = "SELECT OBJ_ID FROM MISC_ALGONT_PASSES WHERE ID=" + pass.getPassID() + " AND OBJ_ID IS NOT NULL";
						resultSet = connection.query(query);
						if (resultSet.next()) {
							int objId = resultSet.getInt("OBJ_ID");
							PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
							manuallyAdded = new RelatedEmpDialogTableModelItem(item.getName(), EMP_TYPE.EMPLOYEE);
							manuallyAdded.setId(objId);
							PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(item.parentId);
							manuallyAdded.setAdditionalInfo1(empDepartment.getName());
							manuallyAdded.setAdditionalInfo2(item.position);
							query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + objId;
							resultSet = connection.query(query);
							if (resultSet.next()) {
								manuallyAdded.setComment(resultSet.getString("DESCRIPTION"));
							}
						}
					}

					// Clears through the setter first so the old manual row at index 0 is removed
					// correctly, then empties the list and inserts the restored person, or none,
					// as the new row 0.
					setManuallyAddedItem(null);
					relatedEmpsTableModelItemList.clear();
					setManuallyAddedItem(manuallyAdded);
				}

				// Index of the personnel side parameter named by this literal; the next query
				// matches its VALUE exactly against the plate.
				int paramIdx = SideParamTypesHolder.get().getParamIdxByName(
					SideParamType.TableId.PERSONAL, 
					"Гос. номер"
				);
				String query = 
					"SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE PARAM_IDX=" 
					+ paramIdx 
					+ " AND VALUE='" 
					+ escapedLpr 
					+ "'"
				;
				ResultSet resultSet = connection.query(query);
				while (resultSet.next()) {
					int objId = resultSet.getInt("OBJ_ID");
					PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
					relatedEmpsTableModelItemList.add(
						new MiscAlgontRelatedEmpsTableModelItem(
							item.id,
							item.getName(),
							EMP_TYPE.EMPLOYEE
						)
					);
				}

				// Applicants are found in three steps: application ids from GSTAPPL_CAR by plate,
				// those ids kept only if present in GSTAPPL, then the people of the kept
				// applications.
				query = 
					"SELECT APPL_ID FROM GSTAPPL_CAR WHERE LPNUMBER='"
					+ escapedLpr
					+ "'"
				;
				resultSet = connection.query(query);
				ArrayList<String> applIds = new ArrayList<>();
				while (resultSet.next()) {
					applIds.add(String.valueOf(resultSet.getInt("APPL_ID")));
				}

				if (!applIds.isEmpty()) {
					StringBuilder sb = new StringBuilder(
						"SELECT ID FROM GSTAPPL WHERE ("
					);
					for (String applId : applIds)
						sb.append("ID=")
							.append(applId)
							.append(" OR ");
					// Removes the trailing " OR ", e.g. ids 7 and 9 give SELECT ID FROM GSTAPPL
					// WHERE (ID=7 OR ID=9).
					sb.delete(sb.length() - 4, sb.length());
					sb.append(")");
					query = sb.toString();
					resultSet = connection.query(query);

					applIds.clear();
					while (resultSet.next())
						applIds.add(String.valueOf(resultSet.getInt("ID")));
					if (!applIds.isEmpty()) {
						sb = new StringBuilder(
							"SELECT ID, NAME FROM GSTAPPL_PEOPLE WHERE ("
						);
						for (String applId : applIds)
							sb.append("APPL_ID=")
								.append(applId)
								.append(" OR ");
						sb.delete(sb.length() - 4, sb.length());
						sb.append(")");

						query = sb.toString();
						resultSet = connection.query(query);
						while (resultSet.next()) {
							relatedEmpsTableModelItemList.add(
								new MiscAlgontRelatedEmpsTableModelItem(
									resultSet.getInt("ID"),
									resultSet.getString("NAME"),
									EMP_TYPE.APPLICATION
								)
							);
						}
					}
				}

				// Grouping by NAME and ID collapses bindings repeated with the same name and id
				// into one row.
				query =
					String.format(
						"SELECT * FROM (SELECT ID, NAME FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND LPRNUMBER='%s') AS A GROUP BY NAME, ID",
						escapedLpr
					);
				resultSet = connection.query(query);
				
				while (resultSet.next()) {
					relatedEmpsTableModelItemList.add(
						new MiscAlgontRelatedEmpsTableModelItem(
							resultSet.getInt("ID"),
							resultSet.getString("NAME"),
							EMP_TYPE.GUEST
						)
					);
				}

			} catch (SQLException e) {
				Common.logException(e);
			} finally {
				SqlPool.release(connection);
				connection = null;
			}
	
			// Runs after the connection is released; selecting a row here fires the selection
			// listener, which refreshes the info panel and sends notice 10.
			relatedEmpsTableModel.fireTableDataChanged();
			if (selectedRow >= 0 && selectedRow < relatedEmpsTableModel.getRowCount())
				relatedEmpsTable.changeSelection(selectedRow, 0, false, false);
			else if (relatedEmpsTableModel.getRowCount() > 0)
				relatedEmpsTable.changeSelection(0, 0, false, false);
		}
	}
	
	/**
	 * Shows the selected pass's plate and state and the operator buttons, whose enabled state
	 * follows the pass state; detainPassButton exists only at checkpoint 1, and confirmCheckButton
	 * gets another text and handler at checkpoint 2.
	 */
	private class MiscAlgontPassActionsPanel extends JPanel {
		public final static float FONT_SIZE = 15f;
	
		private JLabel lprLabel, passStateLabel;
		private JTextField tfLpr, tfPassState;
		private JButton changeLprButton, setCommentaryButton, detainPassButton,	confirmCheckButton, manualFinishButton;

		public MiscAlgontPassActionsPanel() {
			setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();

			lprLabel = new JLabel(Common.getStr("MiscAlgontPasses.PassActionsPanel.lprLabel.Text"));
			passStateLabel = new JLabel(Common.getStr("MiscAlgontPasses.PassActionsPanel.passStateLabel.Text"));

			tfLpr = new JTextField();
			tfLpr.setEditable(false);
			tfLpr.setHorizontalAlignment(JTextField.CENTER);

			tfPassState = new JTextField();
			tfPassState.setMaximumSize(new Dimension(160, 30));
			tfPassState.setEditable(false);
			tfPassState.setHorizontalAlignment(JTextField.CENTER);


			changeLprButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.changeLprButton.Text"));
			setCommentaryButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.setCommentaryButton.Text"));
			if (checkpointID == 1) {
				detainPassButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.detainPassButton.Text"));
				confirmCheckButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.confirmCheckButton.Text"));
			} else {
				confirmCheckButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.guestPassConfirmCheckButton.Text"));
			}
			manualFinishButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.manualFinishButton.Text"));
			
			Dimension prefSize = new Dimension(160, 40);
			changeLprButton.setPreferredSize(new Dimension(160, 30));
			setCommentaryButton.setPreferredSize(prefSize);
			if (checkpointID == 1) {
				detainPassButton.setPreferredSize(prefSize);
			}
			confirmCheckButton.setPreferredSize(prefSize);
			manualFinishButton.setPreferredSize(prefSize);

			changeLprButton.addActionListener(e -> onChangeLprButtonClicked());
			setCommentaryButton.addActionListener(e -> onSetCommentaryButtonClicked());
			if (checkpointID == 1) {
				detainPassButton.addActionListener(e -> onDetainPassButtonClicked());
				confirmCheckButton.addActionListener(e -> onConfirmCheckButtonClicked());
			} else {
				confirmCheckButton.addActionListener(e -> onGuestPassConfirmCheckButtonClicked());
			}
			manualFinishButton.addActionListener(e -> onManualFinishButtonClicked());


			// Grid rows: 0 plate, 1 change-plate button, 2 state, 3 confirm (and detain at
			// checkpoint 1), 4 commentary and manual finish; at checkpoint 2 confirm sits alone in
			// column 1.
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets.bottom = 0;
			add(lprLabel, gbc);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			add(tfLpr, gbc);

			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.insets.bottom = 5;
			add(changeLprButton, gbc);
			

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets.bottom = 10;
			add(passStateLabel, gbc);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.insets.bottom = 10;
			add(tfPassState, gbc);

			gbc.fill = GridBagConstraints.BOTH;

			if (checkpointID == 1) {
				gbc.gridx = 0;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				gbc.insets.top = 0;
				gbc.insets.bottom = 0;
				add(confirmCheckButton, gbc);
	
				gbc.gridx = 1;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				add(detainPassButton, gbc);
			} else {
				gbc.gridx = 1;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				gbc.insets.top = 0;
				gbc.insets.bottom = 0;
				add(confirmCheckButton, gbc);
			}

			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			add(setCommentaryButton, gbc);

			gbc.gridx = 1;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			add(manualFinishButton, gbc);

			lprLabel.setFont(lprLabel.getFont().deriveFont(FONT_SIZE));
			tfLpr.setFont(tfLpr.getFont().deriveFont(Font.BOLD, FONT_SIZE));
			passStateLabel.setFont(passStateLabel.getFont().deriveFont(FONT_SIZE));
			tfPassState.setFont(tfPassState.getFont().deriveFont(Font.BOLD, FONT_SIZE));
			changeLprButton.setFont(changeLprButton.getFont().deriveFont((float)12));
			confirmCheckButton.setFont(confirmCheckButton.getFont().deriveFont(FONT_SIZE));
			if (checkpointID == 1) {
				detainPassButton.setFont(detainPassButton.getFont().deriveFont(FONT_SIZE));
			}
			setCommentaryButton.setFont(setCommentaryButton.getFont().deriveFont(FONT_SIZE));
			manualFinishButton.setFont(manualFinishButton.getFont().deriveFont(FONT_SIZE));
		}
        /**
         * Enables buttons by pass state; detainPassButton is touched only at checkpoint 1 because
         * it is null otherwise.
         */
        public void updateData(MiscAlgontPass pass) {
            if (pass != null) {
                tfLpr.setText(pass.getLpr());
                tfPassState.setText(pass.getState() == null
                        ? ""
                        : pass.getState().toString());
                tfPassState.setCaretPosition(0);

                MiscAlgontPass.PASS_STATE state = pass.getState();
                // Null or finished state: every button is disabled.
                if (state == null
                        || state == MiscAlgontPass.PASS_STATE.S_FINISHED
                        || state == MiscAlgontPass.PASS_STATE.G_FINISHED) {
                    changeLprButton.setEnabled(false);
                    setCommentaryButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                    confirmCheckButton.setEnabled(false);
                    manualFinishButton.setEnabled(false);
                } else if (state == MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.G_ON_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER) {
                    // Underside-scanner states: everything is on except confirm, which is on only
                    // once the vehicle has left the scanner (S_ or G_EXIT_UNDERSIDE_SCANNER); e.g.
                    // S_ON_UNDERSIDE_SCANNER leaves confirm off.
                    if (state == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
                            || state == MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER) {
                        confirmCheckButton.setEnabled(true);
                    } else {
                        confirmCheckButton.setEnabled(false);
                    }
                    changeLprButton.setEnabled(true);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(true);
                    }
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                } else if (state == MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA) {
                    // Before the inspection area: plate change, commentary and finish are allowed,
                    // confirm and detain are not.
                    changeLprButton.setEnabled(true);
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                    confirmCheckButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                } else if (state == MiscAlgontPass.PASS_STATE.S_CHECK_BAD) {
                    // After a failed check confirm is offered again while detain stays off.
                    changeLprButton.setEnabled(true);
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                    confirmCheckButton.setEnabled(true);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                } else {
                    // Remaining states such as S_CHECK_GOOD, S_EXIT_INSPECTION_AREA and the
                    // main-area states allow only commentary and manual finish.
                    changeLprButton.setEnabled(false);
                    confirmCheckButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                }
            } else {
                // No pass: both fields are emptied and all buttons disabled.
                tfLpr.setText(null);
                tfPassState.setText(null);
                changeLprButton.setEnabled(false);
                setCommentaryButton.setEnabled(false);
                if (checkpointID == 1) {
                    detainPassButton.setEnabled(false);
                }
                confirmCheckButton.setEnabled(false);
                manualFinishButton.setEnabled(false);
            }
        }

        private void onChangeLprButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            ChangeLprDialog cld = new ChangeLprDialog();
            cld.setVisible(true);
        }

        /**
         * Two-by-two grid dialog that sends a new plate for the selected pass; OK is enabled only
         * while the field has non-blank text, with the same 17-character typing stop as the
         * register dialog.
         */
        private class ChangeLprDialog extends TCDialog {

            public final float FONT_SIZE = 14.0f;

            EditorValidator validator;

            private JLabel licensePlateLabel;
            private JTextField licensePlateTextField;
            private JButton okButton;
            private JButton cancelButton;

            public ChangeLprDialog() {
                super(MainWindow.get(), Common.getStr("MiscAlgontPasses.ChangeLprDialog.Title"));

                GridLayout layout = new GridLayout(2, 2);
                setLayout(layout);
                setResizable(false);

                licensePlateLabel = new JLabel(Common.getStr("MiscAlgontPasses.ChangeLprDialog.LicensePlateLabel.Text"));
                okButton = new JButton(Common.getStr("MiscAlgontPasses.ChangeLprDialog.OkButton"));
                cancelButton = new JButton(Common.getStr("MiscAlgontPasses.ChangeLprDialog.CancelButton"));

                licensePlateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                licensePlateLabel.setVerticalAlignment(SwingConstants.CENTER);

                ActionListener okButtonListener = (ActionEvent e) -> {
                    onOkButtonClicked();
                };
                okButton.addActionListener(okButtonListener);
                // Enter presses OK from anywhere in the dialog.
                okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                okButton.setEnabled(false);
                cancelButton.addActionListener((ActionEvent e) -> {
                    onCancelButtonClicked();
                });

                licensePlateTextField = new JTextField();
                licensePlateTextField.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        if (licensePlateTextField.getText().length() == 17) {
                            e.consume();
                        }
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                    }
                });

                licensePlateTextField.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }
                });

                add(licensePlateLabel);
                add(licensePlateTextField);
                add(okButton);
                add(cancelButton);

                validator = new EditorValidator();
                validator.bindTo(licensePlateTextField);

                setSize(400, 100);
                center();

                licensePlateLabel.setFont(licensePlateLabel.getFont().deriveFont(FONT_SIZE));
                licensePlateTextField.setFont(licensePlateTextField.getFont().deriveFont(FONT_SIZE));
                okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
                cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
            }

            private void onOkButtonClicked() {
                // Quotes are doubled as in the register dialog, but the text is not trimmed, so
                // surrounding spaces are sent as typed.
                String lpr = licensePlateTextField.getText().replaceAll("'", "''");

                try {
                    Message request = new Message();
                    request.putRequestHeader(ServerProtocol.GATE_MISCALGONT_REQUEST);
                    // Subcommand 4 with the selected pass id and plate; the reply must echo 4, and
                    // its type selects success (1: reload and notice) or one of three error texts
                    // (2 to 4).
                    request.putInt(4);
                    request.putInt(passesTablePanel.getSelectedPassId());
                    request.putStr(lpr);

                    Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                        @Override
                        public void onReplyReceived(Message xMessage) {
                            try {
                                int code = xMessage.extractInt();
                                if (code != 4) {
                                    return;
                                }
                                int type = xMessage.extractInt();
                                if (type == 1) {
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(false);
                                    });
                                    Common.info(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Success.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning1.Text"));
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning2.Text"));
                                } else if (type == 4) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning3.Text"));
                                }
                            } catch (Message.EndOfBufferException ex) {
                                Common.logException(ex);
                            }
                            // Reached for any reply echoing 4 and after a truncated one; a
                            // different code returns early and leaves the dialog open.
                            ChangeLprDialog.this.dispose();
                        }

                        @Override
                        public void onReplyTimedout() {
                            SwingUtilities.invokeLater(() -> {
                                MiscAlgontPassesTabPanel.this.reloadAll(false);
                            });
                        }
                    });
                } catch (Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }

            private void onCancelButtonClicked() {
                this.dispose();
            }

        }

        private void onSetCommentaryButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            SetCommentaryDialog scd = new SetCommentaryDialog();
            scd.setVisible(true);
        }

        /**
         * Detains the selected pass with notice 6 carrying the pass id and operator id; with no
         * row selected (id -1) nothing is sent. No reply is awaited and the tab is not reloaded
         * here.
         */
        private void onDetainPassButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }

            int passId = passesTablePanel.getSelectedPassId();
            if (passId >= 0) {
                try {
                    Message message = new Message();
                    message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
                    message.putInt(6);
                    message.putInt(passId);
                    int operatorId = ActiveUser.getId();
                    message.putInt(operatorId);
                    Server.get().sendAsync(message);
                    // Logged right after sending, not after any confirmation from the server.
                    UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassDetained", passId));
                } catch (Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }
        }

        /**
         * Confirms a staff-checkpoint inspection; refuses with an error when the related table is
         * empty, since the request carries the chosen person.
         */
        private void onConfirmCheckButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }

            if (relatedEmpsTable.relatedEmpsTableModel.getRowCount() == 0) {
                Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.Error.NoRelatedEmpSet.Text"));
                return;
            }

            try {
                Message request = new Message();
                request.putRequestHeader(ServerProtocol.GATE_MISCALGONT_REQUEST);
                // Subcommand 2, pass id and operator id, then the person: non-employees send -1
                // and the details shown in the info panel, employees send their id, and finally
                // the selected id goes out again unless the type is APPLICATION, which sends 0. An
                // employee with id 15 ends with 15, 15; with no selection the type is null, so -1,
                // the typed details and -1 again are sent.
                request.putInt(2);
                request.putInt(pass.getPassID());
                request.putInt(ActiveUser.getId());
                if (relatedEmpsTable.getSelectedEmpType() != MiscAlgontPassesTabPanel.EMP_TYPE.EMPLOYEE) {
                    request.putInt(-1);
                    String docTypeName = ((DocType) relatedEmpInfoPanel.docTypesComboBox.getSelectedItem()).name();
                    DocType.valueOf(docTypeName);
                    request.putStr(docTypeName);
                    request.putStr("");
                    String name = relatedEmpInfoPanel.tfName.getText().trim();
                    request.putStr(name);
                    String[] split;
                    String additionalInfo = relatedEmpInfoPanel.tfAdditionalInfo2.getText().trim();
                    // Everything after the first space becomes the number with its spaces removed:
                    // "45 10 123456" gives series "45" and number "10123456", while "123456" alone
                    // gives an empty series and number "123456".
                    split = additionalInfo.split(" ");
                    if (split.length >= 2) {
                        request.putStr(split[0]);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < split.length; i++) {
                            sb.append(split[i]);
                        }
                        request.putStr(sb.toString());
                    } else if (split.length == 1) {
                        request.putStr("");
                        request.putStr(split[0]);
                    } else {
                        request.putStr("");
                        request.putStr("");
                    }
                    String comment = relatedEmpInfoPanel.taCommentary.getText().trim();
                    request.putStr(comment);
                } else {
                    request.putInt(relatedEmpsTable.getSelectedEmpId());
                }
                if (relatedEmpsTable.getSelectedEmpType() != MiscAlgontPassesTabPanel.EMP_TYPE.APPLICATION) {
                    request.putInt(relatedEmpsTable.getSelectedEmpId());
                } else {
                    request.putInt(0);
                }
                Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                    @Override
                    public void onReplyReceived(Message xMessage) {
                        try {
                            int code = xMessage.extractInt();
                            if (code == 2) {
                                int type = xMessage.extractInt();
                                if (type == 1) {
                                    // On success, a pass with no etalon icons yet has its
                                    // underside image uploaded as the first etalon on a separate
                                    // thread; the pass id is captured so the result is shown only
                                    // if the same pass is still loaded.
                                    if (mediaPanel.etalonsListPanel.isEmpty() && pass.getUndersideImage() != null) {
                                        final int passId = pass.getPassID();
                                        Thread thread = new Thread(() -> {
                                            // Waits until no other upload holds the flag, polling
                                            // every 100 ms; an interrupt just continues the loop.
                                            while (etalonBeingAdded) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException ex) {
                                                    //не обрабатывается
                                                }
                                            }
                                            etalonBeingAdded = true;
                                            // Reads pass again here rather than trusting the
                                            // captured id, so a reset in the meantime (pass now
                                            // null) skips the upload.
                                            MiscAlgontPass p = pass;
                                            byte[] undersideImage = (p == null) ? null : p.getUndersideImage();
                                            if (undersideImage != null) {
                                                undersideImage = Base64.encodeToByte(undersideImage, false);
                                                try {
                                                    ac.addNewEtalonForLpr(p.getLpr(), undersideImage);
                                                    MiscAlgontPass cur = pass;
                                                    // Icons are fetched and shown only when the loaded
                                                    // pass still has the captured id; if the operator
                                                    // switched passes, the upload still happens but the
                                                    // display is left alone.
                                                    if (cur != null && passId == cur.getPassID()) {

                                                        ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons
                                                                = ac.getEtalonsIconsForLpr(cur.getLpr());
                                                        SwingUtilities.invokeLater(() -> {

                                                            cur.setEtalonsIconsList(etalonsIcons);

                                                            mediaPanel.updateEtalonsList(etalonsIcons);
                                                            mediaPanel.updateImageLabels(null, cur.getUndersideImage());
                                                            Common.info(MainWindow.get(), Common.getStr(
                                                                    "MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Info.Text"));

                                                        });
                                                    }
                                                } catch (TimeoutException ex) {
                                                    //не обрабатывается
                                                }
                                            }
                                            // Cleared whether the upload succeeded, timed out or
                                            // there was no image, so later uploads are not
                                            // blocked.
                                            etalonBeingAdded = false;
                                        });
                                        thread.start();
                                    }
                                } else if (type == 0) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error1.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error0.Text"));
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error2.Text"));
                                    // Type 3 returns without the reload that types 0, 1, 2 and any
                                    // unlisted type get.
                                    return;
                                }
                                SwingUtilities.invokeLater(() -> {
                                    MiscAlgontPassesTabPanel.this.reloadAll(true);
                                });
                            }
                        } catch (Message.EndOfBufferException ex) {
                            Common.logException(ex);
                        }
                    }

                    @Override
                    public void onReplyTimedout() {
                        SwingUtilities.invokeLater(() -> {
                            MiscAlgontPassesTabPanel.this.reloadAll(true);
                        });
                    }
                });
                // Logged when the request is sent, independently of the reply.
                UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.StaffPassConfirmed", pass.getPassID()));
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
            }
        }

        private void onManualFinishButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            ManualFinishDialog mfd = new ManualFinishDialog();
            mfd.setVisible(true);
        }

        /**
         * Guest-checkpoint confirmation with subcommand 3, pass id and operator id; for a reply
         * echoing 3, type 1 reloads, 0 and 3 show warnings, 2 shows an error and reloads, and a
         * timeout reloads.
         */
        private void onGuestPassConfirmCheckButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            try {
                Message request = new Message();
                request.putRequestHeader(ServerProtocol.GATE_MISCALGONT_REQUEST);
                request.putInt(3);
                request.putInt(pass.getPassID());
                request.putInt(ActiveUser.getId());
                Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                    @Override
                    public void onReplyReceived(Message xMessage) {
                        try {
                            int code = xMessage.extractInt();
                            if (code == 3) {
                                int type = xMessage.extractInt();
                                if (type == 1) {
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(true);
                                    });

                                } else if (type == 0) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.GuestPassConfirm.Warning1.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error0.Text"));
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(true);
                                    });
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.GuestPassConfirm.Warning2.Text"));
                                }
                            }
                        } catch (Message.EndOfBufferException ex) {
                            Common.logException(ex);
                        }
                    }

                    @Override
                    public void onReplyTimedout() {
                        SwingUtilities.invokeLater(() -> {
                            MiscAlgontPassesTabPanel.this.reloadAll(true);
                        });
                    }
                });
                UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.GuestPassConfirmed", pass.getPassID()));
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
            }
        }

      /**
       * Collects a required commentary of at most 255 characters and sends notice 8 to finish the
       * selected pass by hand.
       */
      private class ManualFinishDialog extends TCDialog {

         public final float FONT_SIZE = 14f;

         EditorValidator validator;

         private JLabel manualFinishCommentaryLabel;
         private JTextArea taManualFinishCommentary;
         private JButton okButton;
         private JButton cancelButton;

         public ManualFinishDialog() {
            super(MainWindow.get(), Common.getStr("MiscAlgontPasses.ManualFinishDialog.Title"));
            setResizable(false);

            validator = new EditorValidator();

            manualFinishCommentaryLabel = new JLabel(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.manualFinishCommentaryLabel.Text"));
            manualFinishCommentaryLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            manualFinishCommentaryLabel.setVerticalAlignment(SwingConstants.CENTER);

            taManualFinishCommentary = new JTextArea();
            taManualFinishCommentary.setPreferredSize(new Dimension(300, 150));
            taManualFinishCommentary.setLineWrap(true);
            // Limit the commentary to 255 characters
            ((AbstractDocument) taManualFinishCommentary.getDocument()).setDocumentFilter(new DocumentFilter() {
               @Override
               public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                  // Accepts the edit when the document would stay within 255 characters, otherwise
                  // inserts only what fits, e.g. with 250 present a 10-character paste keeps its
                  // first 5; once the document is full nothing more is inserted.
                  if (fb.getDocument().getLength() + text.length() <= 255) {
                     super.replace(fb, offset, length, text, attrs);
                  } else {
                     int spaceLeft = 255 - fb.getDocument().getLength();
                     if (spaceLeft > 0) {
                        super.replace(fb, offset, length, text.substring(0, spaceLeft), attrs);
                     }
                  }
               }
            });
            taManualFinishCommentary.getDocument().addDocumentListener(new DocumentListener() {
               @Override
               public void insertUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void removeUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void changedUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }
            });
            // Bound after the document listener is added; the validate in bindTo paints the empty
            // area red.
            validator.bindTo(taManualFinishCommentary);

            okButton = new JButton(Common.getStr("MiscAlgontPasses.ManualFinishDialog.OkButton"));
            // Starts disabled; the document listener turns it on as soon as non-blank text exists.
            okButton.setEnabled(false);
            okButton.setPreferredSize(new Dimension(140, 30));
            okButton.addActionListener(e -> {
               try {
                  int operatorId = ActiveUser.getId();
                  // Trimmed and with quotes doubled; the same escaped text goes into the user log.
                  String commentary = taManualFinishCommentary.getText().trim().replaceAll("'", "''");
                  Message m = new Message();
                  m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
                  m.putInt(8);
                  m.putInt(passesTablePanel.getSelectedPassId());
                  // Sends the selected row's checkpoint as the model reports it, while the
                  // commentary dialog sends the tab's checkpointID; rows are only loaded for this
                  // tab's checkpoint, so the two agree.
                  m.putInt(passesTablePanel.getSelectedPassCheckpointId());
                  m.putInt(operatorId);
                  m.putStr(commentary);
                  Server.get().sendAsync(m);
                  UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassManuallyFinished", passesTablePanel.getSelectedPassId(), commentary));
               } catch (Message.EndOfBufferException ex) {
                  Common.logException(ex);
               }
               dispose();
            });

            cancelButton = new JButton(Common.getStr("MiscAlgontPasses.ManualFinishDialog.CancelButton"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener(e -> dispose());

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.top = 5;
            gbc.insets.left = 5;
            gbc.insets.bottom = 1;
            add(manualFinishCommentaryLabel, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets.top = 1;
            gbc.insets.left = 1;
            gbc.insets.right = 1;
            gbc.insets.bottom = 5;
            gbc.anchor = GridBagConstraints.CENTER;
            add(taManualFinishCommentary, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.top = 0;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.EAST;
            add(cancelButton, gbc);

            pack();
            center();

            okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
            cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
         }

      }

      /**
       * Same shape as ManualFinishDialog, but sends notice 7 and has no label above the text area.
       */
      private class SetCommentaryDialog extends TCDialog {

         public final float FONT_SIZE = 14f;

         EditorValidator validator;

         private JTextArea taCommentary;
         private JButton okButton;
         private JButton cancelButton;

         public SetCommentaryDialog() {
            super(MainWindow.get(), Common.getStr("MiscAlgontPasses.SetCommentaryDialog.Title"));
            setResizable(false);

            validator = new EditorValidator();

            taCommentary = new JTextArea();
            taCommentary.setPreferredSize(new Dimension(300, 150));
            taCommentary.setLineWrap(true);
            // Limit the commentary to 255 characters
            ((AbstractDocument) taCommentary.getDocument()).setDocumentFilter(new DocumentFilter() {
               @Override
               public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                  // The strict < sends an edit that lands exactly on 255 to the else branch, which
                  // inserts the whole text anyway: 250 present plus 5 typed gives spaceLeft 5 and
                  // a 255-character document.
                  if (fb.getDocument().getLength() + text.length() < 255) {
                     super.replace(fb, offset, length, text, attrs);
                  } else {
                     int spaceLeft = 255 - fb.getDocument().getLength();
                     if (spaceLeft > 0) {
                        super.replace(fb, offset, length, text.substring(0, spaceLeft), attrs);
                     }
                  }
               }
            });
            taCommentary.getDocument().addDocumentListener(new DocumentListener() {
               @Override
               public void insertUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void removeUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void changedUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }
            });
            validator.bindTo(taCommentary);

            okButton = new JButton(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.OkButton"));
            okButton.setPreferredSize(new Dimension(140, 30));
            okButton.setEnabled(false);
            okButton.addActionListener(e -> {
               try {
                  int operatorId = ActiveUser.getId();
                  String commentary = taCommentary.getText().trim().replaceAll("'", "''");
                  Message m = new Message();
                  m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
                  m.putInt(7);
                  m.putInt(passesTablePanel.getSelectedPassId());
                  m.putInt(checkpointID);
                  m.putInt(operatorId);
                  m.putStr(commentary);
                  Server.get().sendAsync(m);
                  UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassCommentarySet", passesTablePanel.getSelectedPassId(), commentary));
               } catch (Message.EndOfBufferException ex) {
                  Common.logException(ex);
               }
               dispose();
            });

            cancelButton = new JButton(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.CancelButton"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener(e -> {
               dispose();
            });

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets.top = 1;
            gbc.insets.left = 1;
            gbc.insets.right = 1;
            gbc.insets.bottom = 5;
            gbc.anchor = GridBagConstraints.CENTER;
            add(taCommentary, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.top = 0;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.EAST;
            add(cancelButton, gbc);

            pack();
            center();

            okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
            cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
         }

      }
	}

   /**
    * Details of the selected related person, or of the person stored on the pass when the related
    * table is hidden. Only a hand-bound non-employee can be edited; edits go into the manual item
    * and its table row at once and reach the server when Accept sends notice 10.
    */
   private class MiscAlgontRelatedEmpInfoPanel extends JPanel {

      public static final float FONT_SIZE = 14f;
      public static final float LABELS_FONT_SIZE = FONT_SIZE;

      private JLabel nameLabel;
      private JTextField tfName;
      private JLabel additionalInfo1Label;
      private JTextField tfDepartment;
      private JComboBox docTypesComboBox;
      private JLabel additionalInfo2Label;
      private JTextField tfAdditionalInfo2;
      private PhotoPanel photo;
      private JTextArea taCommentary;

      private JPanel cardPanel;
      private CardLayout cl;
      private JButton acceptChangesButton;
      private JButton removeManuallyAddedEmpButton;

			
		public MiscAlgontRelatedEmpInfoPanel() {
			//вне раскладки getSize отдаёт ширину не меньше предпочтительной, чтобы выпадающий список не был уже своего содержимого
			docTypesComboBox = new JComboBox <DocType> (new DefaultComboBoxModel<DocType> (DocType.values())) {
				// Set only inside doLayout, in try/finally so an exception cannot leave it stuck
				// on.
				private boolean layingOut = false;
				@Override
				public void doLayout() {
					try {
						layingOut = true;
						super.doLayout();
					} finally {
						layingOut = false;
					}
				}
				@Override
				public Dimension getSize() {
					Dimension dim = super.getSize();
					if(!layingOut) {dim.width = Math.max(dim.width, getPreferredSize().width);}
					return dim;
				}
			};
			
			nameLabel = new JLabel(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.NameLabel.Text"));
			tfName = new JTextField();
			tfName.setEditable(false);
			tfName.addKeyListener(new KeyListener() {
		
				public void keyTyped(KeyEvent e) {}
		
				public void keyPressed(KeyEvent e) {}
		
				// Copies the typed name into the manual item and its table row and enables Accept;
				// the field is editable only while a hand-bound non-employee is shown.
				public void keyReleased(KeyEvent e) {
					String name = tfName.getText();
					relatedEmpsTable.getManuallyAddedItem().setName(name);
					relatedEmpsTable.setManuallyAddedItemNameColumnText(name);
					acceptChangesButton.setEnabled(true);
				}							
			});
			additionalInfo1Label = new JLabel();
			tfDepartment = new JTextField();
			tfDepartment.setEditable(false);
			additionalInfo2Label = new JLabel();
			// A fixed preferred size keeps the document field from resizing with its text; the
			// card panel below uses the same size so the rows line up.
			tfAdditionalInfo2 = new JTextField() {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(150, 30);
				}
				
			};
			tfAdditionalInfo2.setEditable(false);
			tfAdditionalInfo2.addKeyListener(new KeyListener() {
				
				public void keyTyped(KeyEvent e) {}
		
				public void keyPressed(KeyEvent e) {}
		
				public void keyReleased(KeyEvent e) {
					relatedEmpsTable.getManuallyAddedItem().setAdditionalInfo2(tfAdditionalInfo2.getText());
					acceptChangesButton.setEnabled(true);
				}			
			});
			photo = new PhotoPanel();
			taCommentary = new JTextArea();
			taCommentary.setLineWrap(true);
			taCommentary.setEditable(false);
			taCommentary.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.commentaryLabel.Title")));
			taCommentary.addKeyListener(new KeyListener() {
			
				public void keyTyped(KeyEvent e) {}
			
				public void keyPressed(KeyEvent e) {}
			
				public void keyReleased(KeyEvent e) {}
			});
			
			// The department text field and the document-type combo share one grid cell; the
			// "department" card is shown for employees and blanks, "docType" for guests and
			// applicants.
			cl = new CardLayout();
			cardPanel = new JPanel(cl) {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(150, 30);
				}		
			};
			cardPanel.add(tfDepartment, "department");
			cardPanel.add(docTypesComboBox, "docType");		
			docTypesComboBox.setEditable(false);
			docTypesComboBox.addItemListener (e -> {
				RelatedEmpDialogTableModelItem item = relatedEmpsTable.getManuallyAddedItem();
				// Acts only in edit mode (combo enabled) and while the manual non-employee item is
				// the selected row; a type different from the stored one enables Accept, and the
				// new type name is stored either way.
				if (docTypesComboBox.isEnabled() && 
						item != null && item.getId() == relatedEmpsTable.getSelectedEmpId() &&
							item.getEmpType() != EMP_TYPE.EMPLOYEE) {
					DocType type = (DocType) docTypesComboBox.getSelectedItem();
					if (!type.name().equals(item.getAdditionalInfo1()))
						acceptChangesButton.setEnabled(true);
					item.setAdditionalInfo1(type.name());
				}
			});
						
			GridBagConstraints gbc = new GridBagConstraints();
			
			JPanel textFieldsPanel = new JPanel();
			textFieldsPanel.setLayout(new GridBagLayout());
			
			nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo1Label.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo2Label.setHorizontalAlignment(SwingConstants.RIGHT);

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 5;
			textFieldsPanel.add(nameLabel, gbc);
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 0;
			textFieldsPanel.add(tfName, gbc);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 5;
			textFieldsPanel.add(additionalInfo1Label, gbc);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 0;
			textFieldsPanel.add(cardPanel, gbc);
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 5;
			textFieldsPanel.add(additionalInfo2Label, gbc);
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 0;
			textFieldsPanel.add(tfAdditionalInfo2, gbc);

			acceptChangesButton = new JButton(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.acceptChangesButton.Text"));			
			// Sends the edited manual person as notice 10 in the same layout as onNewClick, using
			// the combo's type, the trimmed name, series and number split at the first space (a
			// third piece is dropped) and the commentary, then disables Accept until the next
			// edit.
			acceptChangesButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					try {
						Message m = new Message();
						m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
						m.putInt(10);
						m.putInt(passesTablePanel.getSelectedPassId());
						m.putInt(0);
						m.putInt(0);
						m.putInt(0);
						m.putInt(1);
						DocType dt = (DocType) docTypesComboBox.getSelectedItem();
						m.putStr(dt.name()); //dt
						m.putStr("");
						m.putStr(tfName.getText().trim());
						String[] split = tfAdditionalInfo2.getText().split(" ");
						m.putStr(split.length > 0 ? split[0] : ""); //серия документа - до пробела
						m.putStr(split.length > 1 ? split[1] : ""); //номер документа - после пробела
						m.putStr(taCommentary.getText().trim()); //commentary
						Server.get().sendAsync(m);
						acceptChangesButton.setEnabled(false);
					} catch (Message.EndOfBufferException e1) {
						Common.logException(e1);
					}					
				}
					
			});
			acceptChangesButton.setEnabled(false);
			acceptChangesButton.setVisible(false);
			removeManuallyAddedEmpButton = new JButton(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.removeManuallyAddedEmpButton.Text"));
			// Notice 14 with the pass id, after which the manual row is removed locally without
			// waiting for a reply.
			removeManuallyAddedEmpButton.addActionListener(new ActionListener() {

				
				public void actionPerformed(ActionEvent e) {
					try {
						Message m = new Message();
						m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
						m.putInt(14);
						m.putInt(passesTablePanel.getSelectedPassId());
						Server.get().sendAsync(m);
						relatedEmpsTable.setManuallyAddedItem(null);
					} catch (Message.EndOfBufferException ex) {
						Common.logException(ex);
					}					
				}
				
			});
			
			JPanel manualAddedEmpButtonsPanel = new JPanel();
			manualAddedEmpButtonsPanel.setLayout(new BoxLayout(manualAddedEmpButtonsPanel, BoxLayout.X_AXIS));
			manualAddedEmpButtonsPanel.add(acceptChangesButton);
			manualAddedEmpButtonsPanel.add(Box.createRigidArea(new Dimension(0, 1)));
			manualAddedEmpButtonsPanel.add(removeManuallyAddedEmpButton);
			gbc.gridx = 1;
			gbc.gridy = 3;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 0;
			gbc.insets.top = 5;
			textFieldsPanel.add(manualAddedEmpButtonsPanel, gbc);
						
			// Fixed 120-pixel height across the parent's width; the glue on both sides centers the
			// fields and the photo.
			JPanel northPanel = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					if (getParent() == null)
						return new Dimension(0, 0);
					return new Dimension(getParent().getWidth(), 120);
				}  
			};
			northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));
			northPanel.add(Box.createHorizontalGlue());
			northPanel.add(textFieldsPanel);
			northPanel.add(photo);
			northPanel.add(Box.createHorizontalGlue());

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			JPanel scrollPaneContent = new JPanel(new BorderLayout());
			scrollPaneContent.add(northPanel, BorderLayout.CENTER); 
			JScrollPane scrollPane = new JScrollPane(scrollPaneContent);

			JPanel scrollPane2Content = new JPanel(new BorderLayout());
			scrollPane2Content.add(taCommentary, BorderLayout.CENTER);
			JScrollPane scrollPane2 = new JScrollPane(scrollPane2Content);
			photo.setMinimumSize(new Dimension(120, 120));
			photo.setPreferredSize(new Dimension(120, 120));
			photo.setEmp(-1, null);
			
			nameLabel.setFont(nameLabel.getFont().deriveFont(14f));
			tfName.setFont(tfName.getFont().deriveFont(14f));
			additionalInfo1Label.setFont(additionalInfo1Label.getFont().deriveFont(14f));
			additionalInfo2Label.setFont(additionalInfo2Label.getFont().deriveFont(14f));
			tfAdditionalInfo2.setFont(tfAdditionalInfo2.getFont().deriveFont(14f));
			docTypesComboBox.setFont(docTypesComboBox.getFont().deriveFont(12f));
			
			add(scrollPane);
			add(scrollPane2);
		}
		
		/**
		 * Two paths: if the selection is not the manual row the person is loaded from the database
		 * by type; otherwise the manual item's stored fields are shown and become editable unless
		 * it is an employee. Fields start read-only and both buttons hidden.
		 */
		public void updateDataFromRelatedEmpsTable() {
			setElementsEditable(false);
			acceptChangesButton.setVisible(false);
			removeManuallyAddedEmpButton.setVisible(false);
			
			RelatedEmpDialogTableModelItem manuallyAddedItem = relatedEmpsTable.getManuallyAddedItem();			
			if ((manuallyAddedItem == null) 
					|| !relatedEmpsTable.isManuallyAddedItemSelected() 
						|| (manuallyAddedItem.getId() != relatedEmpsTable.getSelectedEmpId())) {
				
				tfName.setText(null);
				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);		
				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);
				taCommentary.setText(null);
				photo.setEmp(-1, null);
				acceptChangesButton.setVisible(false);
				
				int selectedEmpId = relatedEmpsTable.getSelectedEmpId();
				EMP_TYPE selectedEmpType = relatedEmpsTable.getSelectedEmpType();
				// No selection or no type: blank fields with the department card.
				if (selectedEmpId == -1 || selectedEmpType == null) {
					cl.show(cardPanel, "department");
					return;
				}

				// Employees: photo, name, department looked up by the employee's department id,
				// position in the second field and the personnel description as commentary.
				if (selectedEmpType == EMP_TYPE.EMPLOYEE) {
					photo.setEmp(selectedEmpId, new Date());
					cl.show(cardPanel, "department");
					PersonalDataItem emp = Database.getPersonalDataHolder().getById(selectedEmpId);
					PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());
					tfName.setText(emp.getName());
					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));		
					tfDepartment.setText(empDepartment.getName());
					tfAdditionalInfo2.setText(emp.position);
					
					String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + selectedEmpId;
					
					SqlConnection connection = SqlPool.alloc();
					try {
						ResultSet resultSet = connection.query(query);
						if (resultSet.next())
							taCommentary.setText(resultSet.getString("DESCRIPTION"));
					} catch (SQLException e) {
						Common.logException(e);
					} finally {
						SqlPool.release(connection);
						connection = null;
					}
					return;
				} 
				
				// Guests and applicants share the labels and the document-type card; only the
				// source table differs.
				cl.show(cardPanel, "docType");
				additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
				additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));
				
				SqlConnection connection = SqlPool.alloc();
				try {
					if (selectedEmpType == EMP_TYPE.GUEST) {
						//гость занесён в базу гостей
						String query = "SELECT COMMENT, NAME, DOCTYPE, DOCNAME, SERIES, NUMBER FROM GUESTBINDINGS WHERE ID=" + selectedEmpId;
						ResultSet resultSet = connection.query(query);
						if (resultSet.next()) {
							photo.displayGuest(selectedEmpId);
							tfName.setText(resultSet.getString("NAME"));
							DocType docType = DocType.valueOf(resultSet.getString("DOCTYPE"));					
							docTypesComboBox.setSelectedItem(docType);
							String series = resultSet.getString("SERIES");
							String number = resultSet.getString("NUMBER");
							// e.g. a null series and number "123456" give " 123456", which trims
							// to "123456".
							String text = ((series == null) ? "" : series) + " " + ((number == null) ? "" : number);
							tfAdditionalInfo2.setText(text.trim());
							taCommentary.setText(resultSet.getString("COMMENT"));
						}
					} else {						
						//гость занесён в заявку на пропуск в базу
						String query = "SELECT NAME, DOCTYPE, DOCNAME, DOCNUMBER, COMMENT FROM GSTAPPL_PEOPLE WHERE ID=" + selectedEmpId;					
						ResultSet resultSet = connection.query(query);
						if (resultSet.next()) {
							tfName.setText(resultSet.getString("NAME"));
							DocType docType = DocType.valueOf(resultSet.getString("DOCTYPE"));					
							docTypesComboBox.setSelectedItem(docType);
							// Applicants have a single DOCNUMBER column, shown as is.
							tfAdditionalInfo2.setText(resultSet.getString("DOCNUMBER"));
							taCommentary.setText(resultSet.getString("COMMENT"));
						}
					}
				} catch (SQLException e) {
					Common.logException(e);
				} finally {
					SqlPool.release(connection);
					connection = null;
				}
			} else {
				removeManuallyAddedEmpButton.setVisible(true);

				// A hand-bound employee can only be removed, not edited, so its fields stay
				// read-only and Accept stays hidden.
				if (manuallyAddedItem.getEmpType() != EMP_TYPE.EMPLOYEE) {
					setElementsEditable(true);				
					acceptChangesButton.setVisible(true);
				}
				tfName.setText(manuallyAddedItem.getName());
				if (manuallyAddedItem.getEmpType() == null) {
					additionalInfo1Label.setText(null);
					additionalInfo2Label.setText(null);
				} else if (manuallyAddedItem.getEmpType() == EMP_TYPE.EMPLOYEE) {
						additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
						additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));
						cl.show(cardPanel, "department");
						tfDepartment.setText(manuallyAddedItem.getAdditionalInfo1());
						photo.setEmp(manuallyAddedItem.getId(), new Date());
				} else {
					if (manuallyAddedItem.getEmpType() == EMP_TYPE.GUEST)
						photo.displayGuest(manuallyAddedItem.getId());
					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));
					cl.show(cardPanel, "docType");
					// A missing or empty stored type falls back to PASSPORT; otherwise the stored
					// text must be a DocType constant name.
					if (manuallyAddedItem.getAdditionalInfo1() != null) {
						String ai1 = manuallyAddedItem.getAdditionalInfo1();
						docTypesComboBox.setSelectedItem(ai1.isEmpty() ? DocType.PASSPORT : DocType.valueOf(manuallyAddedItem.getAdditionalInfo1()));
					} else {
						docTypesComboBox.setSelectedItem(DocType.PASSPORT);
					}
				}
				tfAdditionalInfo2.setText(manuallyAddedItem.getAdditionalInfo2());
				taCommentary.setText(manuallyAddedItem.getComment());
			}
		}

		/**
		 * Shows the person stored on the pass itself, read-only: the guest data when its name is
		 * non-empty, else the employee when getEmp() is positive, else blanks. Called when the
		 * related table is hidden and when the pass is reset.
		 */
		public void updateDataFromPass(MiscAlgontPass pass){
			removeManuallyAddedEmpButton.setVisible(false);
			setElementsEditable(false);

			photo.setEmp(-1, null);
			if (pass == null){
				tfName.setText(null);

				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);

				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);

				taCommentary.setText(null);

				cl.show(cardPanel, "department");
			}
			else{
				if (pass.getGuestData() != null && !pass.getGuestData().getName().isEmpty()){
					cl.show(cardPanel, "docType");

					GuestData gd = pass.getGuestData();
					tfName.setText(gd.getName());

					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));

					docTypesComboBox.setSelectedItem(gd.getDocType());
					// e.g. series "4510" and number "123456" give "4510 123456".
					tfAdditionalInfo2.setText((gd.getSeries() + " " + gd.getNumber()).trim());

					taCommentary.setText(gd.getComment());

					// The guest photo appears only when the pass records a positive used-guest id.
					if (pass.getUsedGuestId() > 0){
						photo.displayGuest(pass.getUsedGuestId());
					}
				}
				else if (pass.getEmp() > 0){
					cl.show(cardPanel, "department");

					PersonalDataItem emp = Database.getPersonalDataHolder().getById(pass.getEmp());
					PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());
					tfName.setText(emp.getName());

					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));

					tfDepartment.setText(String.valueOf(empDepartment.getName()));
					tfAdditionalInfo2.setText(emp.position);

					String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + pass.getEmp();
					SqlConnection connection = SqlPool.alloc();
					try{
						ResultSet resultSet = connection.query(query);

						if (resultSet.next()){
							taCommentary.setText(resultSet.getString("DESCRIPTION"));
						}
					}
					catch (SQLException e){
						Common.logException(e);
					}
					finally{
						SqlPool.release(connection);
						connection = null;
					}

					photo.setEmp(pass.getEmp(), new Date());
				}
				else{
					tfName.setText(null);

					additionalInfo1Label.setText(null);
					additionalInfo2Label.setText(null);

					tfDepartment.setText(null);
					tfAdditionalInfo2.setText(null);

					taCommentary.setText(null);

					cl.show(cardPanel, "department");
				}
			}
		}

		/**
		 * The combo is switched with setEnabled rather than setEditable; the item listener checks
		 * isEnabled, so selections made by code while read-only never mark changes.
		 */
		private void setElementsEditable(boolean isEnabled){
			tfName.setEditable(isEnabled);
			tfDepartment.setEditable(isEnabled);
			docTypesComboBox.setEnabled(isEnabled);
			tfAdditionalInfo2.setEditable(isEnabled);
			taCommentary.setEditable(isEnabled);
		}
   }

	/**
	 * Center-column media: a strip of etalon icons, the etalon/underside comparison area and the
	 * add-etalon button.
	 */
	private class MiscAlgontMediaPanel extends JPanel{
		private MiscAlgontEtalonsListPanel etalonsListPanel;
		private MiscAlgontScanResultAreaPanel scanResultAreaPanel;

		private JButton addNewEtalonButton;

		public static final float FONT_SIZE = 14.0f;

		public MiscAlgontMediaPanel(){
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			// Height pinned to 160 while the width may follow the column.
			etalonsListPanel = new MiscAlgontEtalonsListPanel(){
				@Override
				public Dimension getMaximumSize(){
					Dimension d = super.getMaximumSize();

					d.height = 160;
					return d;
				}
			};
			etalonsListPanel.setMinimumSize(new Dimension(500, 160));
			etalonsListPanel.setPreferredSize(new Dimension(500, 160));

			// Half of the media panel's height, with the strip above taking its fixed 160.
			scanResultAreaPanel = new MiscAlgontScanResultAreaPanel(){
				@Override
				public Dimension getPreferredSize(){
					Container parent = getParent();

					if (parent == null){
						return new Dimension(0, 0);
					}

					return new Dimension(parent.getWidth(), (int) (0.5 * parent.getHeight()));
				}
			};

			addNewEtalonButton = new JButton(Common.getStr("MiscAlgontPasses.MiscAlgontMediaPanel.addNewEtalonButton.Text"));
			addNewEtalonButton.setPreferredSize(new Dimension(150, 40));
			addNewEtalonButton.addActionListener(e -> onAddNewEtalonButtonClicked());

			scanResultAreaPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			addNewEtalonButton.setAlignmentX(Component.CENTER_ALIGNMENT);

			add(etalonsListPanel);
			add(scanResultAreaPanel);
			add(addNewEtalonButton);

			addNewEtalonButton.setFont(addNewEtalonButton.getFont().deriveFont(FONT_SIZE));
		}

		/**
		 * Adding an etalon is allowed only from a good check onward: S_CHECK_GOOD,
		 * S_EXIT_INSPECTION_AREA, S_ENTERED_MAIN_AREA, S_EXITING_MAIN_AREA and
		 * G_ENTERED_MAIN_AREA; a null pass and every other state disable the button.
		 */
		public void updateButtons(MiscAlgontPass pass){
			if(pass != null){
				MiscAlgontPass.PASS_STATE state = pass.getState();

				if (
					state == MiscAlgontPass.PASS_STATE.S_CHECK_GOOD
					|| state == MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA
					|| state == MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA
					|| state == MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA
					|| state == MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA
				){
					addNewEtalonButton.setEnabled(true);
					return;
				}
			}

			addNewEtalonButton.setEnabled(false);
		}

		public void updateImageLabels(byte[] etalonImage, byte[] undersideImage){
			scanResultAreaPanel.updateData(etalonImage, undersideImage);
		}

		public void updateEtalonsList(ArrayList<MiscAlgontPass.EtalonIcon> etalons){
			etalonsListPanel.updateData(etalons);
			// updateUI reinstalls the panel's look-and-feel delegate, which revalidates and
			// repaints it so the replaced labels appear.
			etalonsListPanel.updateUI();
		}

		/**
		 * The flag is taken here on the event thread before the thread starts, so a click while an
		 * upload is running only gets the busy notice; the upload started after a confirmed check
		 * waits on the same flag.
		 */
		private void onAddNewEtalonButtonClicked(){
			if (!etalonBeingAdded){
				etalonBeingAdded = true;

				// Upload the current underside image as a new etalon off the EDT, then refresh the list
				new Thread(() -> {
					// Snapshot of pass, so the whole upload works on one object even if the
					// selection changes meanwhile.
					MiscAlgontPass p = pass;
					byte[] undersideImage = (p == null) ? null : p.getUndersideImage();

					if (undersideImage != null){
						// The image goes to the service Base64-encoded; the stored bytes on the
						// pass stay unchanged.
						undersideImage = Base64.encodeToByte(undersideImage, false);
						try{
							ac.addNewEtalonForLpr(p.getLpr(), undersideImage);
							ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons = ac.getEtalonsIconsForLpr(p.getLpr());

							SwingUtilities.invokeLater(() -> {
								p.setEtalonsIconsList(etalonsIcons);
								mediaPanel.updateEtalonsList(etalonsIcons);
								mediaPanel.updateImageLabels(null, p.getUndersideImage());

								Common.info(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Info.Text"));
							});
						}
						catch (TimeoutException e){
							Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Warning2.Text"));
						}
					}
					else{
						Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Warning1.Text"));
					}

					// Cleared after every handled outcome so the button works again.
					etalonBeingAdded = false;
				}).start();
			}
			else{
				Common.info(MainWindow.get(), Common.getStr("MiscAlgontPasses.MiscAlgontMediaPanel.addNewEtalonButton.Warning1"));
			}
		}

		/**
		 * Horizontal strip of etalon icons; vertical scrolling is off and the horizontal scroll
		 * step is 16 pixels.
		 */
		private class MiscAlgontEtalonsListPanel extends JPanel{
			private JScrollPane etalonsScrollPane;
			private JPanel etalonsPanel;
			private JLabel lastSelected = null;
			private JLabel newSelected = null;
			private EtalonListMouseAdapter etalonListMouseAdapter;
			private EtalonOptionsMenu eom;

			public MiscAlgontEtalonsListPanel(){
				setLayout(new BorderLayout(5, 0));

				etalonsPanel = new JPanel();
				etalonsPanel.setLayout(new FlowLayout());
				etalonsScrollPane = new JScrollPane(etalonsPanel);

				etalonsScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				etalonsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

				etalonListMouseAdapter = new EtalonListMouseAdapter();

				eom = new EtalonOptionsMenu();

				add(etalonsScrollPane, BorderLayout.CENTER);
			}

			/**
			 * Rebuilds from the icon list stored on pass; unlike the list overload below it
			 * attaches no delete menu.
			 */
			public void updateData(){
				etalonsPanel.removeAll();

				if(pass != null){
					ArrayList<MiscAlgontPass.EtalonIcon> etalons = pass.getEtalonsIconsList();
					if (etalons != null){
						for (MiscAlgontPass.EtalonIcon e : etalons){
							JLabel l = new JLabel();

							l.setIcon(new ImageIcon(e.iconData));
							l.setBorder(BorderFactory.createLineBorder(Color.BLACK));
							// Each label carries its etalon id under carUndersideId, read back by
							// the click handler and the delete menu.
							l.putClientProperty("carUndersideId", e.carUndersideId);
							l.addMouseListener(etalonListMouseAdapter);

							etalonsPanel.add(l);
						}
					}
				}
			}

			public void updateData(ArrayList<MiscAlgontPass.EtalonIcon> etalons){
				etalonsPanel.removeAll();

				if (etalons != null){
					for (MiscAlgontPass.EtalonIcon e : etalons){
						JLabel l = new JLabel();

						l.setIcon(new ImageIcon(e.iconData));
						l.setBorder(BorderFactory.createLineBorder(Color.BLACK));
						l.putClientProperty("carUndersideId", e.carUndersideId);
						l.addMouseListener(etalonListMouseAdapter);
						// Right-click on an icon opens the delete menu, which finds the icon again
						// through getInvoker.
						l.setComponentPopupMenu(eom);

						etalonsPanel.add(l);
					}
				}
			}

			/**
			 * Restores the black border of the last clicked icon; lastSelected keeps pointing to
			 * it.
			 */
			public void deselect(){
				if (lastSelected != null){
					lastSelected.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				}
			}

			/**
			 * Empty means there are no icon labels at all.
			 */
			public boolean isEmpty(){
				return etalonsPanel.getComponents().length == 0;
			}

			private class EtalonOptionsMenu extends JPopupMenu{
				JMenuItem deleteEtalonItem = new JMenuItem(Common.getStr("MiscAlgontPasses.EtalonsListPanel.EtalonOptionsMenu.deleteEtalonItem.Text"));

				public EtalonOptionsMenu(){
					deleteEtalonItem.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e){
							// The invoker is the icon label the menu opened on; after deletion
							// reloadAll(false) reloads the table and queues a fresh icon list.
							String carUndersideId = (String)((JLabel)getInvoker()).getClientProperty("carUndersideId");
							ac.deleteCarUnderside(carUndersideId);
							reloadAll(false);
						}
					});
					add(deleteEtalonItem);
				}
			}

			/**
			 * A left click loads the clicked etalon and its comparison with the underside image,
			 * then moves the orange highlight to the clicked icon.
			 */
			private class EtalonListMouseAdapter extends MouseAdapter{
				@Override
				public void mouseClicked(MouseEvent e){
					super.mouseClicked(e);

					if (e.getButton() == MouseEvent.BUTTON1){
						MiscAlgontMediaPanel.MiscAlgontScanResultAreaPanel scrap = MiscAlgontMediaPanel.this.scanResultAreaPanel;
						scrap.updateEtalonData(null);

						MiscAlgontPassesTabPanel.DataLoadingInfoDialog edlif = new MiscAlgontPassesTabPanel.DataLoadingInfoDialog();
						edlif.setEtalonLoadingText();

						newSelected = (JLabel)e.getSource();

						// Started before the dialog is shown because setVisible on the
						// application-modal dialog blocks until the loader's done() disposes it;
						// started afterwards, the load would never begin.
						MiscAlgontPassesTabPanel.EtalonDataLoader loader = new MiscAlgontPassesTabPanel.EtalonDataLoader(edlif, (String)newSelected.getClientProperty("carUndersideId"));
						loader.execute();

						edlif.setVisible(true);

						// These border changes run after the dialog has closed, i.e. after the
						// load finished or failed.
						if (newSelected != null){
							newSelected.setBorder(BorderFactory.createLineBorder(Color.ORANGE));
						}

						if (lastSelected != null){
							lastSelected.setBorder(BorderFactory.createLineBorder(Color.BLACK));
						}

						lastSelected = newSelected;
						newSelected = null;
					}
				}
			}
		}

		/**
		 * Etalon above, underside image below, each label 49% of the panel height with a 5-pixel
		 * gap; the full-size images are kept so every resize scales from the original.
		 */
		private class MiscAlgontScanResultAreaPanel extends JPanel{
			private JLabel etalonImageLabel;
			private JLabel undersideImageLabel;

			/**
			 * Rectangles in underside-image pixel coordinates; they are drawn scaled over the
			 * label here and unscaled in ImageViewDialog.
			 */
			private ArrayList<SuspectArea> suspectAreas = null;

			private Image fullsizeEtalon = null;
			private Image fullsizeUnderside = null;

			public MiscAlgontScanResultAreaPanel(){
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

				etalonImageLabel = new JLabel(){
					@Override
					public Dimension getPreferredSize(){
						Container parent = getParent();

						if (parent == null){
							return new Dimension(0, 0);
						}

						return new Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
					}
				};

				etalonImageLabel.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseClicked(MouseEvent e){
						if (fullsizeEtalon != null && e.getClickCount() == 2){
							MiscAlgontPassesTabPanel.ImageViewDialog ivd = new MiscAlgontPassesTabPanel.ImageViewDialog(fullsizeEtalon);
							ivd.setVisible(true);
						}
					}
				});

				etalonImageLabel.addComponentListener(new ComponentAdapter(){
					@Override
					public void componentResized(ComponentEvent e){
						if (fullsizeEtalon != null){
							etalonImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeEtalon, etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
						}
					}
				});

				etalonImageLabel.setBackground(Color.DARK_GRAY);
				etalonImageLabel.setOpaque(true);
				etalonImageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

				undersideImageLabel = new JLabel(){
					@Override
					protected void paintComponent(Graphics g){
						super.paintComponent(g);
						if (suspectAreas != null && fullsizeUnderside != null){
							g.setColor(Color.RED);
							ImageIcon fsicon = new ImageIcon(fullsizeUnderside);

							// The icon is stretched to the label, so each axis gets its own
							// factor: a 2000 x 1000 image in a 500 x 500 label gives 0.25 and 0.5,
							// and an area at (400, 200, 100, 80) is drawn at (100, 100, 25, 40).
							double diffX = (double) (undersideImageLabel.getWidth()) / fsicon.getIconWidth();
							double diffY = (double) (undersideImageLabel.getHeight()) / fsicon.getIconHeight();

							for (SuspectArea sa : suspectAreas){
								int drawX = (int) (sa.x * diffX);
								int drawY = (int) (sa.y * diffY);

								int drawWidth = (int) (sa.width * diffX);
								int drawHeight = (int) (sa.height * diffY);

								g.drawRect(drawX, drawY, drawWidth, drawHeight);
							}
						}
					}

					@Override
					public Dimension getPreferredSize(){
						Container parent = getParent();

						if (parent == null){
							return new Dimension(0, 0);
						}

						return new Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
					}
				};

				undersideImageLabel.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseClicked(MouseEvent e){
						// A double click opens the full-size image with the suspect areas, but
						// only while a pass and its image are loaded.
						if (e.getClickCount() == 2 && pass != null){
							if (fullsizeUnderside != null){
								MiscAlgontPassesTabPanel.ImageViewDialog ivd = new MiscAlgontPassesTabPanel.ImageViewDialog(fullsizeUnderside, suspectAreas);
								ivd.setVisible(true);
							}
						}
					}
				});

				// Rescales from the full-size image on each resize, so repeated resizes do not
				// lose quality.
				undersideImageLabel.addComponentListener(new ComponentAdapter(){
					@Override
					public void componentResized(ComponentEvent e){
						super.componentResized(e);

						if (pass != null){
							if (fullsizeUnderside != null){
								undersideImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeUnderside, undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
							}
						}
					}
				});

				undersideImageLabel.setBackground(Color.DARK_GRAY);
				undersideImageLabel.setOpaque(true);
				undersideImageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

				add(etalonImageLabel);
				add(Box.createRigidArea(new Dimension(0, 5)));
				add(undersideImageLabel);
			}

			public ArrayList<SuspectArea> getSuspectAreas(){
				return suspectAreas;
			}

			public void setSuspectAreas(ArrayList<SuspectArea> suspectAreas){
				this.suspectAreas = suspectAreas;
				undersideImageLabel.repaint();
			}

			/**
			 * Null clears both the stored image and the icon; otherwise the image is scaled to the
			 * label's current size, and a label still 0 x 0 gets it unscaled.
			 */
			public void updateEtalonData(byte[] etalonImage){
				if (etalonImage != null){
					fullsizeEtalon = new ImageIcon(etalonImage).getImage();
					etalonImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeEtalon, etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
				}
				else{
					fullsizeEtalon = null;
					etalonImageLabel.setIcon(null);
				}
			}

			/**
			 * Same scheme for the underside image.
			 */
			public void updateUndersideImageData(byte[] undersideImage){
				if (undersideImage != null){
					fullsizeUnderside = new ImageIcon(undersideImage).getImage();
					undersideImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeUnderside, undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
				}
				else{
					fullsizeUnderside = null;
					undersideImageLabel.setIcon(null);
				}
			}

			public void updateData(byte[] etalonImage, byte[] undersideImage){
				updateEtalonData(etalonImage);
				updateUndersideImageData(undersideImage);
			}

			/**
			 * Used by the type-4 notice handler so a best etalon is fetched only when none is
			 * showing.
			 */
			public boolean isEtalonLoaded(){
				return fullsizeEtalon != null;
			}
		}
	}
	
	
	// Класс для загрузки эталона и подозрительных областей (в фоновом потоке)
	private class EtalonDataLoader extends SwingWorker<Void, EtalonDataLoader.EventPair> {
		public static final int ETALON_LOAD_TIMEOUT_MS = 20000;
		public static final int COMPARISON_RESULT_TIMEOUT_MS = 30000; // 30 секунд
		/**
		 * Dialog shown by the caller while this worker runs; done() disposes it.
		 */
		private DataLoadingInfoDialog dlid;
		private String carUndersideId = null;
		
		public EtalonDataLoader(DataLoadingInfoDialog dlid, String carUndersideId) {
			super();
			this.dlid = dlid;
			this.carUndersideId = carUndersideId;
		}

		/**
		 * Runs off the event thread: fetches the etalon and publishes it, then asks the service to
		 * compare it with the pass's underside image, publishes the areas and reports them to the
		 * server as notice 9. Either timeout shows an error and ends early; done() still closes
		 * the dialog.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			byte fullsizeEtalonImage[];
			// Здесь обращение к методу синхронное. Ожидаем таймаут, удерживая текущий поток
			try {
				fullsizeEtalonImage = ac.getEtalonImage(carUndersideId, ETALON_LOAD_TIMEOUT_MS);
			} catch (TimeoutException e) {
				Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.GetEtalonImageTimeoutDialog.Text"));
				return null;
			}
			if ( fullsizeEtalonImage != null ) {
				fullsizeEtalonImage = Base64.decode(fullsizeEtalonImage); // распакуем 
			}

			// Published even when null, which clears the etalon image.
			publish(new EventPair(false, fullsizeEtalonImage));
			
			// Сделаем запрос на подсвечивание областей
			if ( pass.getUndersideImage()!=null ) {
				try {
					// Both images go out Base64-encoded; this branch runs only when the pass has
					// an underside image.
					ArrayList<SuspectArea> suspectAreas = ac.getSuspectAreas(
							Base64.encodeToByte(fullsizeEtalonImage, false), 
							Base64.encodeToByte(pass.getUndersideImage(), false), 
							COMPARISON_RESULT_TIMEOUT_MS);
					
					publish(new EventPair(true, suspectAreas));

					// Теперь всю структуру данных конвертируем в строку вида x,y,w,h;x,y,w,h...
					StringBuilder sb = new StringBuilder();
					// Serialized as x,y,w,h; per area, e.g. (10,20,30,40) and (5,5,8,8) give
					// "10,20,30,40;5,5,8,8;", and null areas give an empty string.
					if ( suspectAreas!=null ) {
						for(SuspectArea sa:suspectAreas) {
							sb.append(sa.x).append(",").append(sa.y).append(",").append(sa.width).append(",").append(sa.height).append(";");
						}
					}
					
					// Отправляем результат на сервер
					Message m = new Message();
					m.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY);
					m.putInt(9);
					// Uses the pass id of the row selected now and the etalon id this loader was
					// created with.
					m.putInt(passesTablePanel.getSelectedPassId());
					m.putStr(sb.toString());
					m.putStr(this.carUndersideId);
					Server.get().sendAsync(m);
				} catch (TimeoutException e) {
					Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.SuspectAreasTimeoutDialog.Text"));
					return null;
				}
			} else {
				// Обнулим области для подсвечивания
				publish(new EventPair(true, null));
			}
			return null;
		}

		/**
		 * Runs on the event thread after doInBackground returns or throws, closing the modal
		 * dialog and releasing the code waiting in its setVisible.
		 */
		@Override
		protected void done() {
			super.done();
			dlid.dispose();
		}

		/**
		 * Receives published events in publish order, possibly batched; an etalon event also
		 * switches the dialog text to waiting for the comparison.
		 */
		@Override
		protected void process(List<EventPair> chunks) {
			super.process(chunks);
			
			for(EventPair ep:chunks) {
				if ( ep.isSuspectAreas ) {
					mediaPanel.scanResultAreaPanel.setSuspectAreas( ep.data==null ? null:(ArrayList<SuspectArea>)ep.data );
				} else {
					mediaPanel.scanResultAreaPanel.updateEtalonData( ep.data==null ? null:(byte[])ep.data );
					// Эталон загружен, теперь ждем результата сравнения
					dlid.setWaitingForComparisonResultText();
				}
				
			}
		}
		
		/**
		 * Tags a published payload: the etalon image as byte[] when isSuspectAreas is false, an
		 * ArrayList<SuspectArea> or null when true.
		 */
		protected class EventPair {
			public final boolean isSuspectAreas;
			public final Object data;
			
			public EventPair(boolean isSuspectAreas, Object data) {
				this.isSuspectAreas = isSuspectAreas;
				this.data = data;
			}
		}
	}
	
	// Диалог, отображаемый на время загрузки данных
	private class DataLoadingInfoDialog extends TCDialog {
		public static final float FONT_SIZE=16f;
		private JLabel messageLabel;
		
		/**
		 * Application-modal and undecorated with closing disabled, so only the loader's done()
		 * removes it and setVisible(true) blocks its caller until then.
		 */
		public DataLoadingInfoDialog() {
			super(MainWindow.get(), null);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setUndecorated(true);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			messageLabel = new JLabel();
			messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			setLayout(new BorderLayout());
			add(messageLabel, BorderLayout.CENTER);

			setSize(275,100);

			messageLabel.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 3));
			messageLabel.setFont(messageLabel.getFont().deriveFont(FONT_SIZE));
			
			center();
		}
		
		/**
		 * The loading texts are set before setVisible; the comparison text is set later from the
		 * loader's process.
		 */
		public void setEtalonLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.EtalonLoading.Text"));
		}
		
		public void setBestEtalonLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.BestEtalonLoading.Text"));
		}

		public void setWaitingForComparisonResultText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.WaitingForComparisonResult.Text"));
		}
		
		public void setPassDataLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.TabPanel.PassDataLoadingInfoDialog.Text"));
		}
	}
	

	
	// Панель отображения снимков камеры
	private class MiscAlgontGuestCameraImagePanel extends JPanel {
		private JLabel imageLabel;
		/**
		 * Full-size camera image, kept for rescaling on resize and for the double-click viewer.
		 */
		private Image anpr1image;
		
		public MiscAlgontGuestCameraImagePanel() {
			setLayout(new BorderLayout());
			
			imageLabel = new JLabel();
			imageLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Opens the viewer only on a double click and only when the pass has a camera
					// image.
					if (e.getClickCount() == 2 && pass!=null && pass.getAnpr1Image()!=null) {
						super.mouseClicked(e);
						ImageViewDialog ivd = new ImageViewDialog(anpr1image);
						ivd.setVisible(true);
					}
				}
			});
			
			imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			
			add(imageLabel, BorderLayout.CENTER);
			setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.CameraImagePanel.Title")));
			
			// Rescales from the stored full-size image whenever the panel is resized.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					if ( anpr1image!=null ) {
						super.componentResized(e);
						// Для масштабируемости - масштабируем по размерам imageLabel
						imageLabel.setIcon(new ImageIcon(getScaledImage(anpr1image, imageLabel.getWidth(), imageLabel.getHeight())));
					}
				}
			});
		}
		
		/**
		 * Null clears both; otherwise the bytes are decoded into an Image and scaled to the
		 * label's current size.
		 */
		public void updateData(byte[] imageData) {
			if ( imageData!=null ) {
				anpr1image = new ImageIcon(imageData).getImage();
				imageLabel.setIcon(new ImageIcon(getScaledImage(anpr1image, imageLabel.getWidth(), imageLabel.getHeight())));
			} else {
				anpr1image = null;
				imageLabel.setIcon(null);
			}
		}
	}

	
	// Панель управления установки параметров фильтра
	private class MiscAlgontPassesFilterPanel extends JPanel {
		private JLabel dateRangeLabel;
		private DateRangePanel dateRangePanel;
		private JLabel stateLabel;
		private JComboBox stateComboBox;
		private JLabel lprLabel;
		private JTextField lprField;
		private JButton refreshButton;
		private JCheckBox skipFinishedCheckBox;
		
		/**
		 * Committed filter values read by updateDataFromDB; they change only on refresh,
		 * loadSession or reset, not while the operator edits the controls.
		 */
		private Date fromDateFilter = null;
		private Date tillDateFilter = null;
		private MiscAlgontPass.PASS_STATE passStateFilter = null; // null, если "все"
		private String lprFilter = null;
		private boolean skipFinishedFilter = false;
		
		public MiscAlgontPassesFilterPanel() {
			setLayout(new GridBagLayout());
			
			setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.FilterPanel.Title")));

			GridBagConstraints gbc = new GridBagConstraints();

			dateRangeLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.DateRangeLabel.Text"));
			dateRangePanel = new DateRangePanel();
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 0;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			dateRangeLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			dateRangeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			add(dateRangeLabel, gbc);

			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets.left = 5;
			gbc.insets.top = 0;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(dateRangePanel, gbc);  
			
			stateLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.StateLabel.Text"));
			stateComboBox = new JComboBox();
			// Index 0 means any state, and the entries after it must stay in the order
			// getStateObject maps them; checkpoint 2 reuses the S_ labels, but getStateObject maps
			// its indices 1 to 4 to the G_ states.
			stateComboBox.addItem(Common.getStr("MiscAlgontPasses.FilterPanel.stateComboBox.Any"));
			
			// Ветвление по checkpointID
			if ( checkpointID==1 ) {
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_CHECK_GOOD"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_CHECK_BAD"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_FINISHED"));
			} else if ( checkpointID==2 ) {
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_FINISHED"));
			}
			stateComboBox.setPreferredSize(new Dimension(120, 20));
			
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(stateLabel, gbc);
			
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(stateComboBox, gbc); 
			
			skipFinishedCheckBox = new JCheckBox(Common.getStr("MiscAlgontPasses.FilterPanel.skipFinishedCheckBox.Text"));
			skipFinishedCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
			skipFinishedCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
			
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 0;
			gbc.insets.top = 5;
			gbc.insets.right = 10;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.EAST;
			add(skipFinishedCheckBox, gbc);
			
			lprLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.LprLabel.Text"));
			lprField = new JTextField();
			
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 5;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(lprLabel, gbc);
			
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 5;
			gbc.insets.bottom = 5;
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(lprField, gbc);
			
			refreshButton = new JButton("", Common.createImageIcon("icon-common-refresh.gif"));
			refreshButton.setFocusPainted(false);
			refreshButton.addActionListener( (e)->{
				Date begin = dateRangePanel.getFromDate();
				Date end = dateRangePanel.getTillDate();
				// Both bounds are required and the start must be strictly before the end; equal
				// from and till values are rejected with the period notice.
				if ( begin==null || end==null || begin.compareTo(end)>=0 ) {
					Common.info(MainWindow.get(), Common.getStr("GuestAppl.Tab.FilterPanel.Info.Period"));
					return;
				}
				onPassesTableFilterApplied();
			});
			
			gbc.gridx = 2;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 2;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 5;
			gbc.insets.bottom = 5;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(refreshButton, gbc);
			
			resetFilterToDefault();
		}
		
		/**
		 * Saves the committed dates, not the pickers' contents; the constructor and
		 * resetPeriodToDefault set them, and refresh commits only bounds it has checked for null.
		 * The plate is saved only when set, so a null filter leaves the previously saved value in
		 * the session.
		 */
		public void saveSession() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Session.setParam("MiscAlgontPassesTab.Filter.From", sdf.format(fromDateFilter));
			Session.setParam("MiscAlgontPassesTab.Filter.Till", sdf.format(tillDateFilter));
			Session.setParam("MiscAlgontPassesTab.Filter.stateCbIndex", stateComboBox.getSelectedIndex());
			
			if ( lprFilter!=null ) {
				Session.setParam("MiscAlgontPassesTab.Filter.Lpr", lprFilter);
			}
			Session.setParam("MiscAlgontPassesTab.Filter.skipFinished", skipFinishedCheckBox.isSelected() ? 1:0);
		}
		
		/**
		 * Restores the dates, falling back to the default period when one is missing or fails to
		 * parse, then the state index if in range, the plate (null empties the field) and the
		 * skip-finished flag stored as 1 or 0.
		 */
		public void loadSession() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String from = Session.getParam("MiscAlgontPassesTab.Filter.From");
			String till = Session.getParam("MiscAlgontPassesTab.Filter.Till");
			if ( from!=null && till!=null ) {
				try {
					dateRangePanel.setFromDate( sdf.parse(from) );
					fromDateFilter = dateRangePanel.getFromDate();

					dateRangePanel.setTillDate( sdf.parse(till) );
					tillDateFilter = dateRangePanel.getTillDate();
				} catch (ParseException ex) {
					Common.logException(ex);
					resetPeriodToDefault();
				}
			} else {
				resetPeriodToDefault();
			}
			int stateIndex = Session.getParamI("MiscAlgontPassesTab.Filter.stateCbIndex");
			if ( stateIndex>=0 && stateIndex<stateComboBox.getItemCount() ) {
				stateComboBox.setSelectedIndex(stateIndex);
				
				passStateFilter = getStateObject(checkpointID);
			}
			
			String lprNumber = Session.getParam("MiscAlgontPassesTab.Filter.Lpr");
			lprField.setText(lprNumber);
			lprFilter = lprNumber;
			
			skipFinishedFilter = ( Session.getParamI("MiscAlgontPassesTab.Filter.skipFinished") == 1 ) ? true:false;
			skipFinishedCheckBox.setSelected(skipFinishedFilter);
		}
		
		/**
		 * Called from the constructor; the skip-finished checkbox itself is not touched here and
		 * starts unchecked.
		 */
		public void resetFilterToDefault() {
			resetPeriodToDefault();

			lprField.setText("");
			lprFilter = null;
			
			stateComboBox.setSelectedIndex(0);
			passStateFilter = null;
			
			skipFinishedFilter = false;
		}
		
		/**
		 * The start is Common.truncDate(now); the end is Common.truncDate of now plus 86,400,000
		 * ms, minus 60,000 ms, i.e. one minute before the truncated next day.
		 */
		private void resetPeriodToDefault() {
			Date now = new Date();
			Date defaultPeriodBegin = Common.truncDate(now);
			// 23:59:00
			Date defaultPeriodEnd = new Date(Common.truncDate( new Date(now.getTime()+1000*60*60*24) ).getTime()-60000); // следующий день - минута - 23:59

			fromDateFilter = defaultPeriodBegin;
			tillDateFilter = defaultPeriodEnd;
			
			dateRangePanel.setFromDate(defaultPeriodBegin);
			dateRangePanel.setTillDate(defaultPeriodEnd);
		}
		
		public Date getFromDateFilter() {
			return fromDateFilter;
		}
		
		public Date getTillDateFilter() {
			return tillDateFilter;
		}
		
		public MiscAlgontPass.PASS_STATE getPassStateFilter() {
			return passStateFilter;
		}
		
		public String getLprFilter() {
			return lprFilter;
		}

		// 0 - Все (null)
		// Остальные индексы списка зависят от checkpointID:
		// для 2-го КПП
		//		1 - G_ON_UNDERSIDE_SCANNER
		//		2 - G_EXIT_UNDERSIDE_SCANNER
		//		3 - G_ENTERED_MAIN_AREA
		//		4 - G_FINISHED
		private MiscAlgontPass.PASS_STATE getStateObject(int checkpointID) {
			// Maps a combo index to a state: at checkpoint 1 indices 1 to 10 follow the order the
			// items were added, from S_BEFORE_INSPECTION_AREA to S_FINISHED; index 0 or any
			// unmapped index gives null, meaning no state filter.
			int selected = stateComboBox.getSelectedIndex();
			
			if ( selected==0 ) {
				return null;
			}
			
			if ( checkpointID==1 ) {
				if ( selected==1 ) {
					return MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA;
				} else if ( selected==2 ) {
					return MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER;
				} else if ( selected==3 ) {
					return MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER;
				} else if ( selected==4 ) {
					return MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER;
				} else if ( selected==5 ) {
					return MiscAlgontPass.PASS_STATE.S_CHECK_GOOD;
				} else if ( selected==6 ) {
					return MiscAlgontPass.PASS_STATE.S_CHECK_BAD;
				} else if ( selected==7 ) {
					return MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA;
				} else if ( selected==8 ) {
					return MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA;
				} else if ( selected==9 ) {
					return MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA;
				} else if ( selected==10 ) {
					return MiscAlgontPass.PASS_STATE.S_FINISHED;
				}
			} else if ( checkpointID==2 ) {
				if ( selected==1 ) {
					return MiscAlgontPass.PASS_STATE.G_ON_UNDERSIDE_SCANNER;
				} else if ( selected==2 ) {
					return MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER;
				} else if ( selected==3 ) {
					return MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA;
				} else if ( selected==4 ) {
					return MiscAlgontPass.PASS_STATE.G_FINISHED;
				}
			}
			
			return null;
		}
		
		public boolean isSkipFinishedFilter() {
			return skipFinishedFilter;
		}
    /**
     * Offline it empties the table and detail panels; online it commits the controls into the
     * filter fields and posts reloadAll so the query uses them. An empty plate text becomes "",
     * which the query treats as no plate filter.
     */
    private void onPassesTableFilterApplied() {
      if (!Server.get().isConnected()) {
        MiscAlgontPassesTabPanel.this.passesTablePanel.clearData();
        MiscAlgontPassesTabPanel.this.resetPassData();
        Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
        return;
      }

      fromDateFilter = dateRangePanel.getFromDate();
      tillDateFilter = dateRangePanel.getTillDate();
      passStateFilter = getStateObject(checkpointID);
      lprFilter = lprField.getText().trim();
      skipFinishedFilter = skipFinishedCheckBox.isSelected();

      SwingUtilities.invokeLater(() -> MiscAlgontPassesTabPanel.this.reloadAll(false));
    }

    /**
     * Two rows of date picker plus HH:mm field; the getters merge each pair into one Date.
     */
    private class DateRangePanel extends JPanel {
      private JLabel fromLabel;
      private JDateChooser fromDate;
      private FlexibleTextField fromTime;
      private JLabel tillLabel;
      private JDateChooser tillDate;
      private FlexibleTextField tillTime;

      public DateRangePanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        MaskFormatter timeFormatter = null;

        try {
          // Mask "##:##" with '0' as the placeholder, so digits not typed read as zeros.
          timeFormatter = new MaskFormatter("##:##");
          timeFormatter.setPlaceholderCharacter('0');
        } catch (ParseException e) {
          Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + e);
        }

        fromLabel = new JLabel(Common.getStr("MiscAlgontPasses.DateRangePanel.fromLabel.Text"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 20;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromLabel, gbc);

        fromDate = SpnxDateChooser.create();
        // refresh the panel when the date changes
        fromDate.addPropertyChangeListener(evt -> {
          if (evt.getPropertyName().equals("date")) {
            updateUI();
          }
        });
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromDate, gbc);

        // Minimum size equals preferred size so GridBagLayout does not collapse the time field
        // when the row is tight.
        fromTime = new FlexibleTextField(timeFormatter) {
          @Override
          public Dimension getMinimumSize() {
            return getPreferredSize();
          }
        };
        fromTime.setCycleSelectionMode(true);
        fromTime.setGainedFocusSelectionMode(true);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromTime, gbc);

        tillLabel = new JLabel(Common.getStr("MiscAlgontPasses.DateRangePanel.tillLabel.Text"));
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 20;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillLabel, gbc);

        tillDate = SpnxDateChooser.create();
        // refresh the panel when the date changes
        tillDate.addPropertyChangeListener(evt -> {
          if (evt.getPropertyName().equals("date")) {
            updateUI();
          }
        });
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillDate, gbc);

        tillTime = new FlexibleTextField(timeFormatter) {
          @Override
          public Dimension getMinimumSize() {
            return getPreferredSize();
          }
        };
        tillTime.setCycleSelectionMode(true);
        tillTime.setGainedFocusSelectionMode(true);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillTime, gbc);

        fromDate.setMinimumSize(new Dimension(100, 20));
        tillDate.setMinimumSize(new Dimension(100, 20));
      }

      /**
       * Common.createDate merges the picker's date with the typed HH:mm text.
       */
      public Date getFromDate() {
        return Common.createDate(fromDate.getDate(), fromTime.getText(), false);
      }

      public Date getTillDate() {
        return Common.createDate(tillDate.getDate(), tillTime.getText(), false);
      }

      /**
       * Splits a Date into the picker value and an HH:mm string, e.g. 23:59 for the default period
       * end.
       */
      public void setFromDate(Date date) {
        fromDate.setDate(date);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        fromTime.setValue(sdf.format(date));
      }

      public void setTillDate(Date date) {
        tillDate.setDate(date);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        tillTime.setValue(sdf.format(date));
      }
    }
	}

  /**
   * Two read-only, word-wrapped areas for the pass's commentary and its manual-finish commentary,
   * each capped at 300 pixels high.
   */
  private class MiscAlgontPassCommentariesPanel extends JPanel {
    public static final float BORDER_TITLE_FONT_SIZE = 12f;
    public static final float FONT_SIZE = 14f;

    private JTextArea taCommentary = new JTextArea();
    private JTextArea taManualFinishCommentary;

    public MiscAlgontPassCommentariesPanel() {
      taCommentary.setEditable(false);
      taCommentary.setLineWrap(true);
      taCommentary.setWrapStyleWord(true);

      taManualFinishCommentary = new JTextArea();
      taManualFinishCommentary.setEditable(false);
      taManualFinishCommentary.setLineWrap(true);
      taManualFinishCommentary.setWrapStyleWord(true);

      TitledBorder tb = BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taCommentary.Title"));
      tb.setTitleFont(tb.getTitleFont().deriveFont(Font.BOLD, BORDER_TITLE_FONT_SIZE));
      taCommentary.setBorder(tb);

      TitledBorder tb2 = BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taManualFinishCommentary.Title"));
      tb2.setTitleFont(tb2.getTitleFont().deriveFont(Font.BOLD, BORDER_TITLE_FONT_SIZE));
      taManualFinishCommentary.setBorder(tb2);

      taCommentary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));
      taManualFinishCommentary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(taCommentary);
      add(Box.createRigidArea(new Dimension(0, 5)));
      add(taManualFinishCommentary);

      taCommentary.setFont(taCommentary.getFont().deriveFont(FONT_SIZE));
      taManualFinishCommentary.setFont(taManualFinishCommentary.getFont().deriveFont(FONT_SIZE));
    }

    public void updateData(String commentary, String manualFinishCommentary, int commentaryOpId, int manualFinishOpId) {
      taCommentary.setText(commentary);
      taManualFinishCommentary.setText(manualFinishCommentary);
      repaint();
    }

    /**
     * Besides the texts, resets both border titles to their default strings.
     */
    public void updateData(String commentary, String manualFinishCommentary) {
      taCommentary.setText(commentary);
      ((TitledBorder) taCommentary.getBorder())
          .setTitle(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taCommentary.Title"));
      taManualFinishCommentary.setText(manualFinishCommentary);
      ((TitledBorder) taManualFinishCommentary.getBorder())
          .setTitle(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taManualFinishCommentary.Title"));
    }
  }

  /**
   * Viewer sized to the usable screen area; the image label shows the image at original size, so
   * suspect areas are drawn with their raw pixel coordinates.
   */
  private class ImageViewDialog extends TCDialog {
    private JScrollPane scrollPane;
    private JPanel scrollPaneContent;
    private ArrayList<SuspectArea> suspectAreas = null;

    public ImageViewDialog(Image image) {
      super(MainWindow.get(), null);
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setResizable(true);
      setLayout(new BorderLayout());

      scrollPaneContent = new JPanel();
      scrollPaneContent.setLayout(new BorderLayout());
      scrollPaneContent.add(new JLabel(new ImageIcon(image)) {
        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          if (suspectAreas != null) {
            g.setColor(Color.RED);
            for (SuspectArea sa : suspectAreas) {
              g.drawRect(sa.x, sa.y, sa.width, sa.height);
            }
          }
        }
      });

      scrollPane = new JScrollPane(scrollPaneContent);
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      add(scrollPane, BorderLayout.CENTER);

      // getMaximumWindowBounds excludes taskbars and similar screen insets, so the dialog fills
      // the usable desktop.
      setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
      scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(20, 0));
      scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 20));

      center();
    }

    /**
     * The areas are set after the label is built; paintComponent reads the field on every paint,
     * so they appear from the first paint on.
     */
    public ImageViewDialog(Image image, ArrayList<SuspectArea> suspectAreas) {
      this(image);
      this.suspectAreas = suspectAreas;
    }
  }

  /**
   * Fetches etalon icons for one pass off the event thread and applies them only if that pass is
   * still the loaded one, checked before the network call and again in done().
   */
  private class PassEtalonsLoader extends SwingWorker<Void, Void> {
    public final int passID;
    private final String lpr;
    private ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons;
    /**
     * Set when the connection is down or another pass is loaded before the fetch, so done() skips
     * the update.
     */
    private boolean ignore = false;

    public PassEtalonsLoader(int passID, String lpr) {
      this.passID = passID;
      this.lpr = lpr;
    }

    @Override
    protected Void doInBackground() throws Exception {
      if (Server.get().isConnected() && passID == pass.getPassID()) {
        etalonsIcons = ac.getEtalonsIconsForLpr(lpr);
      } else {
        ignore = true;
      }

      return null;
    }

    @Override
    protected void done() {
      super.done();

      // done() runs on the event thread; the id check again covers a pass change during the fetch,
      // and the etalon image is cleared because the icon list has just been replaced.
      if (!ignore && passID == pass.getPassID()) {
        pass.setEtalonsIconsList(etalonsIcons);
        mediaPanel.updateEtalonsList(etalonsIcons);
        mediaPanel.scanResultAreaPanel.updateEtalonData(null);
      }
    }
  }  // class PassEtalonsLoader

  /**
   * Stretches src to exactly w x h with bilinear interpolation, ignoring the aspect ratio, e.g.
   * 2000 x 1000 into 500 x 500 scales the width by 0.25 and the height by 0.5; a 0 x 0 target
   * returns src unchanged.
   */
  public static Image getScaledImage(Image src, int w, int h) {
    if (w == 0 && h == 0)
      return src;
    int finalw = w;
    int finalh = h;
    BufferedImage resizedImg = new BufferedImage(finalw, finalh, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = resizedImg.createGraphics();

    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(src, 0, 0, finalw, finalh, null);
    g2.dispose();

    return resizedImg;
  }

  /**
   * Table first, so the selection is settled by pass id, then details for whatever row ended up
   * selected; -1 after an empty or cleared table does nothing. skipAlgontUpdates true skips
   * queuing the etalon icon fetch.
   */
  private void reloadAll(boolean skipAlgontUpdates) {
    passesTablePanel.updateDataFromDB();
    updatePassData(passesTablePanel.getSelectedPassId(), skipAlgontUpdates);
  }

  /**
   * Loads one pass row into a fresh MiscAlgontPass and fans it out to the panels; a negative id
   * does nothing.
   */
  private void updatePassData(int passID, boolean skipAlgontUpdates) {
    if (passID >= 0) {
      // Old suspect areas are cleared first so they are not drawn over the next underside image.
      mediaPanel.scanResultAreaPanel.setSuspectAreas(null);
      String query = "SELECT * FROM MISC_ALGONT_PASSES WHERE ID=" + passID;
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query(query);
        if (resultSet.next()) {
          // Assigned before the panels update because MiscAlgontRelatedEmpsTable.updateData and
          // the handlers it triggers read the field pass.
          pass = new MiscAlgontPass(passID);
          pass.load(resultSet);
          passActionsPanel.updateData(pass);
          commentariesPanel.updateData(pass.getCommentary(), pass.getManualFinishCommentary(),
                                       pass.getCommentaryOpId(), pass.getManualFinishOpId());
          statesTablePanel.updateData(pass.getStates());
          if (checkpointID == 1) {
            statesTablePanel.setCheckGoodOpId(pass.getCheckGoodOpId());
            statesTablePanel.setCheckBadOpId(pass.getCheckBadOpId());
            MiscAlgontPass.PASS_STATE state = pass.getState();
            // The related table is hidden once the check has passed or the pass has entered the
            // main area; the info panel then shows the person stored on the pass instead of
            // candidates.
            if (state == null || state == MiscAlgontPass.PASS_STATE.S_CHECK_GOOD || state.hasEnteredMainArea()) {
              relatedEmpsTable.setVisible(false);
              relatedEmpInfoPanel.updateDataFromPass(pass);
            } else {
              relatedEmpsTable.updateData(pass.getLpr());
              relatedEmpsTable.setVisible(true);
              relatedEmpInfoPanel.updateDataFromRelatedEmpsTable();
            }
            relatedEmpsTableButtons.updateData(pass);
          } else {
            statesTablePanel.setEnteredMainAreaOpId(pass.getEnteredMainAreaOpId());
            guestCameraImagePanel.updateData(pass == null ? null : pass.getAnpr1Image());
          }
          mediaPanel.scanResultAreaPanel.updateUndersideImageData(pass.getUndersideImage());
          mediaPanel.scanResultAreaPanel.setSuspectAreas(pass.getSuspectAreas());
          mediaPanel.updateButtons(pass);
        }
      } catch (SQLException ex) {
        Common.logException(ex);
      } finally {
        SqlPool.release(connection);
        connection = null;
      }

      // Runs after the connection is released; if the row was not found, pass still holds the
      // previous object, so the loader gets that pass's plate and its id check in doInBackground
      // makes it skip.
      if (!skipAlgontUpdates && pass != null) {
        PassEtalonsLoader pel = new PassEtalonsLoader(passID, pass.getLpr());
        passEtalonsLoadersPool.submit(pel); // pass the work into thread pool
      }
    }
  }

  /**
   * Clears the shared pass and blanks every detail panel; panels that exist at only one checkpoint
   * are touched only there.
   */
  private void resetPassData() {
    pass = null;
    mediaPanel.updateEtalonsList(null);
    mediaPanel.scanResultAreaPanel.setSuspectAreas(null);
    mediaPanel.updateImageLabels(null, null);
    passActionsPanel.updateData(null);
    statesTablePanel.updateData(null);
    commentariesPanel.updateData(null, null, 0, 0);
    if (checkpointID == 1) {
      relatedEmpInfoPanel.updateDataFromPass(null);
      relatedEmpsTable.updateData(null);
      relatedEmpsTable.setVisible(false);
      relatedEmpsTableButtons.updateData(null);
    } else {
      guestCameraImagePanel.updateData(null);
    }
    mediaPanel.updateButtons(null);
  }
    
    @Override
    public void onAsyncReceived(Message xMessage) {
        try {
            // The first int selects the notice kind; kinds other than 1, 2, 4 and 5 are ignored.
            int type = xMessage.extractInt();

            if (type == 1) {
                // checkpoint data changed: reload everything
                int targetCheckpointID = xMessage.extractInt();
                
                // Only notices for this tab's checkpoint reload it, and the reload skips etalon
                // fetches.
                if (targetCheckpointID == checkpointID) {
                    SwingUtilities.invokeLater(() -> reloadAll(true));
                }
            } else if (type == 2) {
                // pass state changed: inform the operator
                int targetCheckpointID = xMessage.extractInt();
                if (targetCheckpointID == checkpointID) {
                    int passID = xMessage.extractInt();
                    SqlConnection conn;
                    ResultSet res;
                    conn = SqlPool.alloc();
                    String lpr = null;
                    String passStateName = null;

                    try {
                        // Reads the pass's plate and state for the message; if the row is missing
                        // both stay null and String.format prints "null".
                        res = conn.query("SELECT LICENSE_PLATE, CURRENT_STATE FROM MISC_ALGONT_PASSES WHERE ID=" + passID);

                        if (res.next()) {
                            lpr = res.getString("LICENSE_PLATE");
                            passStateName = MiscAlgontPass.PASS_STATE.valueOf(
                                    res.getString("CURRENT_STATE")).toString();
                        }

                    } catch (SQLException ex) {
                        Common.logException(ex);
                    } finally {
                        SqlPool.release(conn);
                        conn = null;
                    }

                    String message = String.format(
                            Common.getStr("MiscAlgontPasses.onAsyncReceived.Info1.Text"), lpr, passStateName);
                    Common.info(MainWindow.get(), message);
                }
            } else if (type == 4) {
                // new media data of a pass is ready
                int passId = xMessage.extractInt();

                // Applies only to the pass currently loaded; the work is posted to the event
                // thread.
                if ((pass != null) && (pass.getPassID() == passId)) {
                    SwingUtilities.invokeLater(() -> {
                        SqlConnection conn;
                        ResultSet res;
                        
                        // Loads the underside image from the database only when the pass does not
                        // hold one yet, decoding the stored Base64 string.
                        if (pass.getUndersideImage() == null) {
                            conn = SqlPool.alloc();

                            try {                    
                                res = conn.query("SELECT UNDERSIDE_IMAGE FROM MISC_ALGONT_PASSES WHERE ID=" + passId);

                                if (res.next()) {
                                    String strImage = res.getString("UNDERSIDE_IMAGE");

                                    if (strImage != null) {
                                        pass.setUndersideImage(Base64.decode(strImage.getBytes()));
                                        mediaPanel.scanResultAreaPanel.updateUndersideImageData(pass.getUndersideImage());
                                        mediaPanel.scanResultAreaPanel.updateUI();
                                    }
                                }

                            } catch (SQLException ex) {
                                Common.logException(ex);
                            } finally {
                                SqlPool.release(conn);
                                conn = null;
                            }
                        }

                        // Looks for a best etalon only when an underside image exists, no etalon
                        // is displayed and the strip has at least one icon.
                        if ((pass.getUndersideImage() != null) && 
                                (!mediaPanel.scanResultAreaPanel.isEtalonLoaded()) && 
                                (!mediaPanel.etalonsListPanel.isEmpty())) {
                            String etalonId = ac.getBestEtalonIdForLpr(pass.getLpr(), 
                                    Base64.encodeToByte(pass.getUndersideImage(), false));

                            if (etalonId != null) {
                                DataLoadingInfoDialog dlid = new DataLoadingInfoDialog();
                                
                                dlid.setBestEtalonLoadingText();
                                
                                EtalonDataLoader loader = new EtalonDataLoader(dlid, etalonId);
                                loader.execute();
                                
                                // Blocks this posted task until the loader's done() disposes the
                                // dialog; the strip highlight is cleared afterwards.
                                dlid.setVisible(true);
                            }
                            
                            mediaPanel.etalonsListPanel.deselect();
                        }
                    });
                }
            } else if (type == 5) {
                // pass denied
                if (checkpointID == 1) {
                    // Handled only at checkpoint 1; carries a reason code, an employee id and a
                    // hardware id (apID), whose names are looked up for the message.
                    int code = xMessage.extractInt();
                    int emp = xMessage.extractInt();
                    int apID = xMessage.extractInt();

                    String empName = Database.getPersonalDataHolder().getById(emp).getName();
                    String apName = Database.getHwDataHolder().getById(apID).getName();

                    String tail;

                    // Codes 0 to 8 each have their own text; anything else falls back to the
                    // unknown-reason text.
                    if (code == 0) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error0.Text");
                    } else if (code == 1) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error1.Text");
                    } else if (code == 2) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error2.Text");
                    } else if (code == 3) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error3.Text");
                    } else if (code == 4) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error4.Text");
                    } else if (code == 5) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error5.Text");
                    } else if (code == 6) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error6.Text");
                    } else if (code == 7) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error7.Text");
                    } else if (code == 8) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error8.Text");
                    } else {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.ErrorUnknown.Text");
                    }

                    Common.info(MainWindow.get(), String.format(
                            Common.getStr("MiscAlgontPasses.PassDeniedMessage.Common.Text"), apName, empName, tail));
                }
            }
        } catch (Message.EndOfBufferException ex) {
            Common.logException(ex);
        }
    }
    
    /**
     * Retargets the client only for the URL global of this tab's checkpoint; other keys are
     * ignored.
     */
    @Override
    public void onChangeGlobals(String sParam) {
        if (sParam.equals("MISC_ALGONT_STAFF_URL") && (checkpointID == 1)) {
            ac.changeTargetUrl(Globals.get().getString("MISC_ALGONT_STAFF_URL"));
        } else if (sParam.equals("MISC_ALGONT_GUEST_URL") && (checkpointID == 2)) {
            ac.changeTargetUrl(Globals.get().getString("MISC_ALGONT_GUEST_URL"));
        }
    }
    
    /**
     * Drops the loaded pass and posts a reload that skips etalon fetches; the pass row is loaded
     * again from the database if a row is still selected.
     */
    @Override
    public void onConnectionStateChanged() {
        pass = null;
        SwingUtilities.invokeLater(() -> reloadAll(true));
    }
}
