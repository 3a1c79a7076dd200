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

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
    
    private AlgontClient ac=null;            
    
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

    private MiscAlgontPass pass = null;


    private int checkpointID = 0;

    /**
     * This flag is volatile so that a write on one thread is seen by another.
     */
    private volatile boolean etalonBeingAdded = false;
 
    
    /**
     * A single worker thread, so tasks submitted to this pool run one at a time in submission
     * order.
     */
    private ExecutorService passEtalonsLoadersPool = Executors.newFixedThreadPool(1);

    public enum EMP_TYPE {
        EMPLOYEE,
        GUEST,
        APPLICATION;

        @Override
        public String toString() {
            // Display text comes from the string table under a key built from the constant name.
            // Renaming a constant therefore needs a matching string entry.
            return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + name());
        }
    }

    public MiscAlgontPassesTabPanel() {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Only 1 (staff) and 2 (guest) are accepted. Any other stored value, including a missing
        // one read as 0, is replaced by 1 and written back to the configuration.
        checkpointID = Configuration.get().getValueInt("MISC_ALGONT_CHECKPOINT_ID");
        //1-staff, 2-guest
        if(checkpointID!=1 && checkpointID!=2){
            Configuration c = Configuration.get();
            checkpointID = 1;
            c.setValueInt("MISC_ALGONT_CHECKPOINT_ID", checkpointID);
            Common.log("Configuration value MISC_ALGONT_CHECKPOINT_ID is set to "+checkpointID+".");
        }
        // The client URL is chosen once here. Changing the checkpoint takes effect only when the
        // panel is rebuilt.
        String targetUrl = (checkpointID==1)?(Globals.get().getString("MISC_ALGONT_STAFF_URL")):(Globals.get().getString("MISC_ALGONT_GUEST_URL"));
        this.ac = new AlgontClient(targetUrl);        
        filterPanel = new MiscAlgontPassesFilterPanel();
        filterPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        passesTablePanel = new MiscAlgontPassesTablePanel();
        passesTableButtons = new MiscAlgontPassesTableButtons();
        // Each custom panel sizes itself as a fraction of its parent's current size and returns
        // 0x0 before it has a parent. For example, in a 1000 px wide tab this west panel prefers
        // 100 px.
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
        // The related-employee widgets exist only for checkpoint 1. For checkpoint 2 these fields
        // stay null, so any code using them must check the checkpoint first.
        if(checkpointID==1){
            relatedEmpsTable = new MiscAlgontRelatedEmpsTable();            
            relatedEmpsTableButtons = new MiscAlgontRelatedEmpsTableButtons();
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
            relatedEmpsTableWithButtons.setMaximumSize(new Dimension(200,Integer.MAX_VALUE));  
            midBottomPanel.add(relatedEmpsTableWithButtons);
            midBottomPanel.add(Box.createRigidArea(new Dimension(1,0)));
            midBottomPanel.add(relatedEmpInfoPanel);
            relatedEmpInfoPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.relatedEmpInfoPanel.TitledBorder.Text")));
        }
        passActionsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.passActionsPanel.TitledBorder.Text")));
        // A width of -1 is set here and only the 300 px minimum height is intended to count.
        midBottomPanel.setMinimumSize(new Dimension(-1,300));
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
        // The guest camera panel exists only for checkpoint 2 and is null otherwise.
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

    public void saveSession() {
        filterPanel.saveSession();
        passesTablePanel.saveSession();
    }

    /**
     * Only the filter is restored while offline. Table data, the table session and the reload need
     * a live server connection.
     */
    public void loadSession() {
        filterPanel.loadSession();
        if (Server.get().isConnected()) {
            if(this.checkpointID == 1){
                try {
                    Message m = new Message();
                    // This async request is sent only for the staff checkpoint and only when
                    // connected. An incomplete message is logged and the table load still goes
                    // ahead.
                    m.putAsyncHeader(256);
                    m.putInt(12);
                    Server.get().sendAsync(m);   
                } catch (Message.EndOfBufferException e) {
                    Common.logException(e);
                }
            }    
            // Data is fetched before the table session is restored, so the saved selection can be
            // matched against loaded rows.
            passesTablePanel.updateDataFromDB();
            passesTablePanel.loadSession();
            int selectedPassId = passesTablePanel.getSelectedPassId();
            // A selected pass id of -1 means no row is selected, and nothing more is reloaded.
            if(selectedPassId!=-1){
                reloadAll(false);
            }
        }
    }  

    
    
    private class EditorValidator implements DocumentListener, KeyListener {
        private JTextComponent field;
        private Border validFieldBorder = BorderFactory.createLineBorder(Color.BLACK), invalidBorder = BorderFactory.createLineBorder(Color.RED);
        
        public EditorValidator() {}
        
        /**
         * Rebinding detaches this listener from the previous field's document first, so one
         * validator never reacts to two fields. Binding to null only detaches.
         */
        public void bindTo(JTextComponent field) {
            if (this.field != null) {
                this.field.getDocument().removeDocumentListener(this);
            }
            this.field = field;
            if (this.field!=null) {
                this.field.getDocument().addDocumentListener(this);
                // The field's own border is remembered as the valid look, so clearing the error
                // restores it rather than drawing a black line.
                this.validFieldBorder = this.field.getBorder();
                validate();
            }            
        }
        
        //Field is invalid, if its value is an empty string
        public boolean validate() {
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
    
    
    
    @SuppressWarnings("serial")
    private class MiscAlgontPassesTableButtons extends JPanel {       
        /**
         * This size applies to the register button font. The dialog uses its own size of 14.
         */
        public static final float FONT_SIZE = 16f;
        private JButton regNewPassButton;
        
        public MiscAlgontPassesTableButtons() {
            super(); 
            setLayout(new FlowLayout());
            regNewPassButton = new JButton(Common.getStr("MiscAlgontPasses.TabPanel.regNewPassButton.Text"));
            regNewPassButton.setPreferredSize(new Dimension(250, 30));
            regNewPassButton.addActionListener(e -> onRegNewPassButttonClicked());
            regNewPassButton.setFont(regNewPassButton.getFont().deriveFont(FONT_SIZE));
            add(regNewPassButton);            
        }
        
        /**
         * When offline, the user is told and the pass data is reset instead of opening the dialog.
         */
        private void onRegNewPassButttonClicked() {
            if (!Server.get().isConnected()) {
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                resetPassData();
                return;
            }    
            RegNewPassDialog rnpd = new RegNewPassDialog();
            rnpd.setVisible(true);
        }      

        
        
        @SuppressWarnings("serial")
        private class RegNewPassDialog extends TCDialog {
            public final float FONT_SIZE = 14f;
            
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
                // Enter anywhere in the focused dialog fires the same listener as the OK button.
                // Swing ignores the keyboard action while the button is disabled, so an empty
                // plate cannot be submitted this way.
                okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
                // OK starts disabled and is re-enabled only by the document listener below, once
                // the validator sees non-blank text.
                okButton.setEnabled(false);
                cancelButton.addActionListener(e -> onCancelButtonClicked());
                licensePlateTextField = new JTextField();
                licensePlateTextField.setPreferredSize(new Dimension(150,30));
                licensePlateTextField.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        // Typing stops once the field holds 17 characters. This only filters typed
                        // keys, so pasted text can still exceed 17.
                        if(licensePlateTextField.getText().length()==17){
                            e.consume();
                        }
                    }
                    @Override
                    public void keyPressed(KeyEvent e) {}
                    @Override
                    public void keyReleased(KeyEvent e) {}
                });
                // This listener reads the validator field, which is assigned near the end of the
                // constructor. No document events fire before that assignment, because the field
                // starts empty.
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
                // The validator is bound after the text field is laid out and before pack(). This
                // keeps the field's current border as its "valid" border, and the initial
                // validate() marks the empty field red.
                validator = new EditorValidator();
                validator.bindTo(licensePlateTextField);
                pack();
                center();
                okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
                cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
                licensePlateLabel.setFont(licensePlateLabel.getFont().deriveFont(FONT_SIZE));
                licensePlateTextField.setFont(licensePlateTextField.getFont().deriveFont(FONT_SIZE));
            }
            
            private void onOkButtonClicked() {
                // Single quotes are doubled before the plate is sent, so a plate containing '
                // reaches the server as ''. For example, "AB'12" becomes "AB''12". Trimming
                // happens first, so surrounding spaces are never sent.
                String lpr = licensePlateTextField.getText().trim().replaceAll("'", "''");
                try {
                    Message request = new Message();                    
                    request.putRequestHeader(257);
                    request.putInt(1);                    
                    request.putInt(MiscAlgontPassesTabPanel.this.checkpointID);//1-staff, 2-guest
                    request.putStr(lpr);
                    // The reply is awaited for 1000 ms. On timeout the dialog stays open and only
                    // the tab is reloaded, so the user can press OK again.
                    Server.get().sendRequest(request, 1000, new ServerReplyListener(){
                        @Override
                        public void onReplyReceived(Message xMessage) {
                            try {
                                // A reply code other than 1 returns before dispose(), which leaves
                                // the dialog open with no message shown.
                                int code = xMessage.extractInt();
                                if(code!=1){
                                    return;
                                }
                                // Type 1 means success and reloads the tab. Types 2, 3 and 4 each
                                // show their own error text. Any other type shows nothing, but the
                                // dialog is still disposed.
                                int type = xMessage.extractInt();
                                if(type==1){
                                    // The reload is queued on the Swing event thread because this
                                    // listener may run elsewhere. The info dialog below can
                                    // therefore show before the reload runs.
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
                                // A reply that ends early is only logged, and the dialog is still
                                // disposed below.
                                Common.logException(e);
                            }       
                            dispose();
                        }
                        @Override
                        public void onReplyTimedout() {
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
    
}
