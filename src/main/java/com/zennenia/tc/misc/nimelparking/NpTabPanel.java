/*
 * Lets a parking operator open the gate, send manual entry or exit recognitions for a typed plate,
 * register a new car and take payment. The add and pay forms below the top panel are shown one at
 * a time. onFocusGet has to run first: it resolves four personnel side parameters into static
 * fields that the forms, onEntranceLpr and price read. onEntranceLpr and onCarExitDenied react to
 * gate events and open a form only while the modified flag shows no edit in progress. Cars are
 * available EMP rows in PERSONAL, found by plate. price bills day hours and nights from stored
 * entry and exit times, and a confirmed payment updates the matching MISC_NP row.
 */
package com.zennenia.tc.misc.nimelparking;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tab panel for parking management
 */
public class NpTabPanel extends JPanel {
    /**
     * Point size applied through deriveFont to every label, field, button and border title, so the
     * whole tab shares one text size.
     */
    private static final float FONT_SIZE = 14f;
    
    // Side parameters
    private static SideParamType mode; // Payment mode
    /**
     * Static like mode, so all instances share the value resolved by the latest onFocusGet, and it
     * stays null until that method finds it; its enum values fill the come-to combo and its stored
     * value is printed on entry and shown on the pay form.
     */
    private static SideParamType comeTo; // "Come to" variants
    /**
     * Read by getTimeSp as text in yyyy-MM-dd HH:mm:ss form; onFocusGet only checks that this
     * parameter and the exit one exist, not their type.
     */
    private static SideParamType lastEntryTime; // For calculations
    private static SideParamType lastExitTime;  // For calculations
    
    // Possible values of the mode side parameter
    private static String modeFull = Common.getStr("Misc.Np.Mode.FULL");
    /**
     * Localized mode names read once at class load; onFocusGet requires the mode parameter's enum
     * list to consist of exactly these four, and price branches on them with equals.
     */
    private static String modeDay = Common.getStr("Misc.Np.Mode.DAY");
    private static String modeNight = Common.getStr("Misc.Np.Mode.NIGHT");
    private static String modeHour = Common.getStr("Misc.Np.Mode.HOUR");
    
    // Top panel
    private JPanel topPanel;
    private JButton openButton;
    private JLabel lpLabel;
    private JTextField lpField;
    private JButton inButton;
    private JButton outButton;
    private JButton payButton;
    private JButton addButton;
    
    // Payment panel
    private JPanel payPanel;
    private JLabel payLpLabel;
    /**
     * The pay form's value labels carry data to the next step: onPayDoneButtonClicked reads the
     * plate, price and last-entry text back from them instead of keeping separate fields.
     */
    private JLabel payLpValueLabel;
    private JLabel payModeLabel;
    private JLabel payModeValueLabel;
    private JLabel payComeToLabel;
    private JLabel payComeToValueLabel;
    private JLabel payLastInTimeLabel;
    private JLabel payLastInTimeValueLabel;
    private JLabel payCurrTimeLabel;
    private JLabel payCurrTimeValueLabel;
    private JLabel payPriceLabel;
    private JLabel payPriceValueLabel;
    private JButton payDoneButton;
    private JButton payCancelButton;
    
    // Panel for adding new rulebinding and emp
    private JPanel addPanel;
    private JLabel addLpLabel;
    /**
     * Holds the plate for the add form; onAddOkButtonClicked takes the plate from this label,
     * because lpField has already been cleared by then.
     */
    private JLabel addLpValueLabel;
    private JLabel addModeLabel;
    private JComboBox<String> addModeCombo;
    private JLabel addComeToLabel;
    private JComboBox<String> addComeToCombo;
    private JLabel addCommentLabel;
    private JTextArea addCommentArea;
    private JScrollPane addCommentScroll;
    private JButton addOkButton;
    private JButton addCancelButton;

    // Whether the form is modified: panel is visible or lpField is not empty
    private boolean modified;
    /**
     * These flags record which form should be visible apart from the components themselves,
     * because onFocusGet hides every panel and then uses them to restore one; each show method
     * clears the other flag before setting its own, so both are never true together.
     */
    private boolean addPanelVisible;
    private boolean payPanelVisible;
    
    /**
     * Stacks the top, add and pay panels in rows 0 to 2 of a single column, each stretched
     * horizontally with weighty 0.
     */
    public NpTabPanel() {
        super();
        
        this.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // Each build method assigns its panel field, so it has to run before that field is added
        // to the grid.
        buildTopPanel();
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        this.add(topPanel, c);
        
        buildAddPanel();
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        this.add(addPanel, c);
        
        buildPayPanel();
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        this.add(payPanel, c);
        
        // Row 3 gets an empty panel with weighty 1 that takes all spare height, keeping the three
        // real panels packed at the top.
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 5;
        c.anchor = GridBagConstraints.CENTER;
        add(new JPanel(), c);
        
        // Both forms start hidden with their flags false, so the first onFocusGet shows only the
        // top panel.
        addPanelVisible = false;
        payPanelVisible = false;
        addPanel.setVisible(addPanelVisible);
        payPanel.setVisible(payPanelVisible);
        
        modified = false;
    }
    
    /**
     * Lays out a five-column grid: the open button across row 0, the plate label and a field
     * spanning columns 1 to 4 in row 1, and in row 2 a GridLayout strip that gives the four action
     * buttons equal widths with 5-pixel gaps.
     */
    private void buildTopPanel() {
        topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // "Open" button
        openButton = new JButton(Common.getStr("Misc.Np.Open"));
        openButton.setFont(openButton.getFont().deriveFont(FONT_SIZE));
        openButton.setFocusPainted(false);
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds an async GATE_ASYNC_REMOTEKD2 message holding, in order, a fixed integer,
                // the access point ID from the MISC_NP_AP global, a fixed byte and a fixed
                // integer, sends it without waiting for a reply, then writes a user-log entry for
                // that access point with employee 0.
                try {
                    final Message message = new Message();
                    message.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
                    message.putInt(2);
                    message.putInt(Globals.get().getInt("MISC_NP_AP"));
                    message.putByte((byte) 3);
                    message.putInt(0);
                    Server.get().sendAsync(message);
                    
                    UserLog.log(Globals.get().getInt("MISC_NP_AP"), 0, Common.getStr("Misc.Np.Action.Open"));
                } catch (Message.EndOfBufferException ex) {
                    Common.fatalErrorNoOwner(ex.toString());
                }
            }
        });
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 5;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        
        topPanel.add(openButton, c);
        
        // "Lp" label
        lpLabel = new JLabel(Common.getStr("Misc.Np.Lp"));
        lpLabel.setFont(lpLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        topPanel.add(lpLabel, c);
        
        // LP text field
        lpField = new JTextField();
        lpField.setFont(lpField.getFont().deriveFont(FONT_SIZE));
        // Recomputes modified on every insert or remove: it becomes false only when the trimmed
        // text is empty and neither form is visible. Typing "a" sets it true; deleting back to
        // blank with no form open resets it, while with the pay form open it stays true.
        lpField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if (lpField.getText().trim().isEmpty() && !addPanelVisible && !payPanelVisible) {
                    modified = false;
                } else {
                    modified = true;
                }
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                if (lpField.getText().trim().isEmpty() && !addPanelVisible && !payPanelVisible) {
                    modified = false;
                } else {
                    modified = true;
                }
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Nothing to do
            }
        });
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 4;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        topPanel.add(lpField, c);
        
        final JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 4, 5, 0));
        
        // "In" button
        inButton = new JButton(Common.getStr("Misc.Np.In"));
        inButton.setFont(inButton.getFont().deriveFont(FONT_SIZE));
        inButton.setFocusPainted(false);
        inButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // setText("") below fires removeUpdate when the field holds text, and that
                // listener re-derives modified from the emptied field and the panel flags; with a
                // form open the flag therefore ends up true again.
                modified = false; // To pass the check for modification
                
                String lp = processUserInput(lpField.getText());
                
                // The field is cleared before the emptiness check, so even blank or whitespace
                // input is wiped.
                lpField.setText("");
                
                // Normalization turns blank input into an empty string; then only an info dialog
                // appears and no message is sent.
                if (lp.isEmpty()) {
                    Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Lp"));
                    return;
                }

                sendManualLpr(lp, LogEventDispatcher.Direction2.IN);
            }
        });
        
        panel.add(inButton);
        
        // "Out" button
        outButton = new JButton(Common.getStr("Misc.Np.Out"));
        outButton.setFont(outButton.getFont().deriveFont(FONT_SIZE));
        outButton.setFocusPainted(false);
        outButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                modified = false; // To pass the check for modification
                
                String lp = processUserInput(lpField.getText());
                
                lpField.setText("");
                
                if (lp.isEmpty()) {
                    Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Lp"));
                    return;
                }

                // Same sequence as the In button, except that the direction sent is OUT.
                sendManualLpr(lp, LogEventDispatcher.Direction2.OUT);
            }
        });
        
        panel.add(outButton);
        
        // "Pay" button
        payButton = new JButton(Common.getStr("Misc.Np.Pay"));
        payButton.setFont(payButton.getFont().deriveFont(FONT_SIZE));
        payButton.setFocusPainted(false);
        payButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPayButtonClicked();
            }
        });
        
        panel.add(payButton);
        
        // "Add" button
        addButton = new JButton(Common.getStr("Misc.Np.Add"));
        addButton.setFont(addButton.getFont().deriveFont(FONT_SIZE));
        addButton.setFocusPainted(false);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddButtonClicked();
            }
        });
        
        panel.add(addButton);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 5;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        
        topPanel.add(panel, c);
    }
    
    /**
     * Builds a two-column form: caption labels in column 0 with weightx 0 and value widgets in
     * column 1 taking the spare width, then the comment area and the button strip spanning both
     * columns in rows 4 and 5.
     */
    private void buildAddPanel() {
        addPanel = new JPanel();
        addPanel.setLayout(new GridBagLayout());
        
        TitledBorder border = new TitledBorder(Common.getStr("Misc.Np.Add"));
        border.setTitleFont(border.getTitleFont().deriveFont(FONT_SIZE));
        addPanel.setBorder(border);
        
        GridBagConstraints c = new GridBagConstraints();
        
        // "Lp" label and value label
        addLpLabel = new JLabel(Common.getStr("Misc.Np.Lp"));
        addLpLabel.setFont(addLpLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addLpLabel, c);
        
        addLpValueLabel = new JLabel();
        addLpValueLabel.setFont(addLpValueLabel.getFont().deriveFont(FONT_SIZE));
        addLpValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addLpValueLabel, c);
        
        // "Mode" label and combo
        addModeLabel = new JLabel(Common.getStr("Misc.Np.Mode"));
        addModeLabel.setFont(addModeLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addModeLabel, c);
        
        addModeCombo = new JComboBox<>();
        // Placeholder entry that showAddPanel puts back first each time; because it is not one of
        // mode's enum values, onAddOkButtonClicked refuses to save while it is selected.
        addModeCombo.addItem(Common.getStr("Misc.Np.Mode.NotSpecified"));
        addModeCombo.setFont(addModeCombo.getFont().deriveFont(FONT_SIZE));
        // Any selection change marks the form modified. The repopulation in showAddPanel also
        // changes the selection, so opening the form sets the flag before the operator touches
        // anything.
        addModeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                modified = true;
            }
        });
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addModeCombo, c);
        
        // "Come to" label and combo
        addComeToLabel = new JLabel(Common.getStr("Misc.Np.ComeTo"));
        addComeToLabel.setFont(addComeToLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addComeToLabel, c);
        
        addComeToCombo = new JComboBox<>();
        addComeToCombo.addItem(Common.getStr("Misc.Np.ComeTo.NotSpecified"));
        addComeToCombo.setFont(addComeToCombo.getFont().deriveFont(FONT_SIZE));
        addComeToCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                modified = true;
            }
        });
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addComeToCombo, c);
        
        // "Comment" label and text area
        addCommentLabel = new JLabel(Common.getStr("Misc.Np.Comment"));
        addCommentLabel.setFont(addComeToLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        addPanel.add(addCommentLabel, c);
        
        addCommentArea = new JTextArea();
        addCommentArea.setFont(addCommentArea.getFont().deriveFont(FONT_SIZE));
        addCommentArea.setLineWrap(true);
        // Any edit of the comment marks the form modified; showAddPanel clearing old text with
        // setText("") also fires removeUpdate.
        addCommentArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                modified = true;
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                modified = true;
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Nothing to do
            }
        });
        
        // Fixes the scroll pane's preferred and minimum height at 100 pixels while keeping the
        // computed width, so the comment box keeps one height however much text the wrapping area
        // holds.
        addCommentScroll = new JScrollPane(addCommentArea) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(super.getPreferredSize().width, 100);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(super.getMinimumSize().width, 100);
            }
        };
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        
        addPanel.add(addCommentScroll, c);
        
        // "Ok" and "Cancel" buttons
        addOkButton = new JButton(Common.getStr("Misc.Np.Ok"));
        addOkButton.setFont(addOkButton.getFont().deriveFont(FONT_SIZE));
        addOkButton.setFocusPainted(false);
        // Both buttons get the same fixed 200 by 30 size; the horizontal glue before them in the
        // BoxLayout strip pushes them to the right edge, and the rigid area keeps 5 pixels between
        // them.
        addOkButton.setMinimumSize(new Dimension(200, 30));
        addOkButton.setPreferredSize(new Dimension(200, 30));
        addOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddOkButtonClicked();
            }
        });
        
        addCancelButton = new JButton(Common.getStr("Misc.Np.Cancel"));
        addCancelButton.setFont(addCancelButton.getFont().deriveFont(FONT_SIZE));
        addCancelButton.setFocusPainted(false);
        addCancelButton.setMinimumSize(new Dimension(200, 30));
        addCancelButton.setPreferredSize(new Dimension(200, 30));
        // Cancel only hides the form and clears modified; the entered values stay in the widgets
        // until showAddPanel resets them on the next opening.
        addCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                modified = false;
                addPanelVisible = false;
                addPanel.setVisible(addPanelVisible);
            }
        });
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(addOkButton);
        panel.add(Box.createRigidArea(new Dimension(5, 30)));
        panel.add(addCancelButton);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        
        addPanel.add(panel, c);
    }
    
    /**
     * Same two-column scheme as the add form, but every value is a bordered read-only label filled
     * by showPayPanel, in rows 0 to 5, with Done and Cancel in row 6.
     */
    private void buildPayPanel() {
        payPanel = new JPanel();
        payPanel.setLayout(new GridBagLayout());
        
        TitledBorder border = new TitledBorder(Common.getStr("Misc.Np.Pay"));
        border.setTitleFont(border.getTitleFont().deriveFont(FONT_SIZE));
        payPanel.setBorder(border);
        
        GridBagConstraints c = new GridBagConstraints();
        
        // "Lp" label and value label
        payLpLabel = new JLabel(Common.getStr("Misc.Np.Lp"));
        payLpLabel.setFont(payLpLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payLpLabel, c);
        
        payLpValueLabel = new JLabel();
        payLpValueLabel.setFont(payLpValueLabel.getFont().deriveFont(FONT_SIZE));
        payLpValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payLpValueLabel, c);
        
        // "Mode" label and value label
        payModeLabel = new JLabel(Common.getStr("Misc.Np.Mode"));
        payModeLabel.setFont(payModeLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payModeLabel, c);
        
        payModeValueLabel = new JLabel();
        payModeValueLabel.setFont(payModeValueLabel.getFont().deriveFont(FONT_SIZE));
        payModeValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payModeValueLabel, c);
        
        // "Come to" label and value label
        payComeToLabel = new JLabel(Common.getStr("Misc.Np.ComeTo"));
        payComeToLabel.setFont(payComeToLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payComeToLabel, c);
        
        payComeToValueLabel = new JLabel();
        payComeToValueLabel.setFont(payComeToValueLabel.getFont().deriveFont(FONT_SIZE));
        payComeToValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payComeToValueLabel, c);
        
        // "Last in-time" label and value label
        payLastInTimeLabel = new JLabel(Common.getStr("Misc.Np.LastInTime"));
        payLastInTimeLabel.setFont(payLastInTimeLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payLastInTimeLabel, c);
        
        payLastInTimeValueLabel = new JLabel();
        payLastInTimeValueLabel.setFont(payLastInTimeValueLabel.getFont().deriveFont(FONT_SIZE));
        payLastInTimeValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payLastInTimeValueLabel, c);
        
        // "Curr time" label and value label
        payCurrTimeLabel = new JLabel(Common.getStr("Misc.Np.CurrTime"));
        payCurrTimeLabel.setFont(payCurrTimeLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payCurrTimeLabel, c);
        
        payCurrTimeValueLabel = new JLabel();
        payCurrTimeValueLabel.setFont(payCurrTimeValueLabel.getFont().deriveFont(FONT_SIZE));
        payCurrTimeValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payCurrTimeValueLabel, c);
        
        // "Price" label and value label
        payPriceLabel = new JLabel(Common.getStr("Misc.Np.Price"));
        payPriceLabel.setFont(payPriceLabel.getFont().deriveFont(FONT_SIZE));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payPriceLabel, c);
        
        payPriceValueLabel = new JLabel();
        payPriceValueLabel.setFont(payPriceValueLabel.getFont().deriveFont(FONT_SIZE));
        payPriceValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 5;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        
        payPanel.add(payPriceValueLabel, c);
        
        // "Done" and "Cancel" buttons
        payDoneButton = new JButton(Common.getStr("Misc.Np.PayDone"));
        payDoneButton.setFont(payDoneButton.getFont().deriveFont(FONT_SIZE));
        payDoneButton.setFocusPainted(false);
        payDoneButton.setMinimumSize(new Dimension(200, 30));
        payDoneButton.setPreferredSize(new Dimension(200, 30));
        payDoneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPayDoneButtonClicked();
            }
        });
        
        payCancelButton = new JButton(Common.getStr("Misc.Np.Cancel"));
        payCancelButton.setFont(payCancelButton.getFont().deriveFont(FONT_SIZE));
        payCancelButton.setFocusPainted(false);
        payCancelButton.setMinimumSize(new Dimension(200, 30));
        payCancelButton.setPreferredSize(new Dimension(200, 30));
        // Hides the pay form without writing anything; the shown values stay until showPayPanel
        // overwrites them.
        payCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                modified = false;
                payPanelVisible = false;
                payPanel.setVisible(payPanelVisible);
            }
        });
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(payDoneButton);
        panel.add(Box.createRigidArea(new Dimension(5, 30)));
        panel.add(payCancelButton);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 5;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        
        payPanel.add(panel, c);
    }
    
    /**
     * Is called when the tab has just got focus
     */
    public void onFocusGet() {
        // Hide all panels until the side parameters are checked
        addPanel.setVisible(false);
        // With the line above and the one below, every panel is hidden first, so any check that
        // returns early leaves the tab blank apart from its error dialog; the top panel comes back
        // only after all four parameters resolve.
        payPanel.setVisible(false);
        topPanel.setVisible(false);
        
        // Check Mode sideparam
        int idx = SideParamTypesHolder.get().getParamIdxByName(
                SideParamType.TableId.PERSONAL, Common.getStr("Misc.Np.Sideparam.Mode"));
        // A negative index from getParamIdxByName means no PERSONAL side parameter has the
        // localized name.
        if (idx < 0) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.NotFound",
                    Common.getStr("Misc.Np.Sideparam.Mode")));
            return;
        }
        // Stored in the static field, where showAddPanel, showPayPanel and price later read its
        // index and enum values.
        mode = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, idx);
        if (mode.getType() != SideParamType.Type.ENUM) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.Incorrect",
                    Common.getStr("Misc.Np.Sideparam.Mode"),
                    Common.getStr("Misc.Np.Error.Sideparam.Incorrect.Mode")));
        }
        // The list must hold all four mode names and have size 4, so an extra value fails: full,
        // day, night and hour plus a fifth entry gives size 5 and keeps the tab closed.
        ArrayList<String> list = mode.getParams();
        if (!(list.contains(modeFull) && list.contains(modeDay)
                && list.contains(modeNight) && list.contains(modeHour)
                && list.size() == 4)) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.Incorrect",
                    Common.getStr("Misc.Np.Sideparam.Mode"),
                    Common.getStr("Misc.Np.Error.Sideparam.Incorrect.Mode")));
            return;
        }
        
        // Check ComeTo sideparam
        idx = SideParamTypesHolder.get().getParamIdxByName(
                SideParamType.TableId.PERSONAL, Common.getStr("Misc.Np.Sideparam.ComeTo"));
        if (idx < 0) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.NotFound",
                    Common.getStr("Misc.Np.Sideparam.ComeTo")));
            return;
        }
        // Come-to only has to be an enumeration; its values are not restricted and are offered as
        // they stand in the add form.
        comeTo = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, idx);
        if (comeTo.getType() != SideParamType.Type.ENUM) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.Incorrect",
                    Common.getStr("Misc.Np.Sideparam.ComeTo"),
                    Common.getStr("Misc.Np.Error.Sideparam.Incorrect.ComeTo")));
            return;
        }
        
        // Check LastEntryTime sideparam
        idx = SideParamTypesHolder.get().getParamIdxByName(
                SideParamType.TableId.PERSONAL, Common.getStr("Misc.Np.Sideparam.LastEntryTime"));
        if (idx < 0) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.NotFound",
                    Common.getStr("Misc.Np.Sideparam.LastEntryTime")));
            return;
        }
        // getTimeSp later parses this parameter's stored text and returns null for text it cannot
        // parse, which callers treat as absent.
        lastEntryTime = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, idx);
        
        // Check LastExitTime sideparam
        idx = SideParamTypesHolder.get().getParamIdxByName(
                SideParamType.TableId.PERSONAL, Common.getStr("Misc.Np.Sideparam.LastExitTime"));
        if (idx < 0) {
            Common.error(MainWindow.get(), Common.getStr("Misc.Np.Error.Sideparam.NotFound",
                    Common.getStr("Misc.Np.Sideparam.LastExitTime")));
            return;
        }
        lastExitTime = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, idx);

        // Setup panels
        topPanel.setVisible(true);
        // Restores the form that was open before the tab lost focus; the add form is checked
        // first, though the show methods keep the two flags exclusive.
        if (addPanelVisible) {
            addPanel.setVisible(true);
        } else if (payPanelVisible) {
            payPanel.setVisible(true);
        }
    }
    
    /**
     * Is called when the car intending to leave the parking has been denied to exit
     * 
     * @param empId The car ID
     */
    public void onCarExitDenied(int empId) {
        // While the operator is editing, an exit denial is ignored so it cannot replace the open
        // form.
        if (modified) {
            return;
        }
        
        // A negative ID means the gate had no known car for this denial.
        if (empId < 0) {
            return;
        }
        
        // Open payment panel
        SqlConnection connection = SqlPool.alloc();
        try {
            // Fetches the plate stored as bytes in NAME. showPayPanel looks the car up again by
            // plate, so a row that is not an available EMP ends with the car-not-found message.
            ResultSet result = connection.query("SELECT NAME FROM PERSONAL WHERE ID = " + empId);
            // No row for this ID: return silently; the finally block still releases the
            // connection.
            if (!result.next()) {
                return;
            }
            
            String lp = Common.bytesToStr(result.getBytes("NAME"));
        
            // Hidden first so that, if showPayPanel stops early with an info message, no earlier
            // payment data stays on screen.
            payPanelVisible = false;
            payPanel.setVisible(payPanelVisible);
            
            showPayPanel(lp);
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs on every exit path, early returns included, so each SqlPool.alloc is matched by
            // one release.
            SqlPool.release(connection);
            connection = null;
        }
    }
    
    /**
     * Is called when entrance license plate is recognized
     * 
     * @param lp Recognized license plate
     */
    public void onEntranceLpr(String lp) {
        // A '?' in the recognized plate marks uncertain characters; such reads neither open a form
        // nor print.
        if (lp.contains("?")) {
            // Do not process low-quality data
            return;
        }
        
        SqlConnection connection = SqlPool.alloc();
        try {
            // Check if Lp is already in the database
            int id = findCarByLp(lp, connection);
            // A negative ID means no available EMP row has this plate. Known plates print even
            // while a form is being edited, since only the add branch checks modified.
            if (id < 0) {
                if (modified) {
                    // If the form is already being edited then do nothing
                    return;
                }

                // Open add panel for adding car
                showAddPanel(lp);
            } else {
                // Print on POS printer
                String comeToStr = SideParamTypesHolder.get().getSideparamValue(
                        connection, SideParamType.TableId.PERSONAL, id, comeTo.getParamIdx());
                
                // The printer gets the current time, the plate as recognized and the car's come-to
                // value, read with the comeTo index resolved by onFocusGet, and is started with
                // execute().
                NpPrinter pos = new NpPrinter(new Date(), lp, comeToStr);
                pos.execute();
            }
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }
    
    /**
     * Retrieves a car (employee in fact) ID by license plate from the database.
     * 
     * @param lp License plate
     * @param connection Connection to the database
     * @return ID of corresponding car, negative number if a car with such license plate does not exist in the database
     * @throws SQLException If database request fails
     */
    private int findCarByLp(String lp, SqlConnection connection) throws SQLException {
        // Stays -1 when no row matches, which every caller reads as not found.
        int id = -1;
        
        // Only rows of type EMP with status AVAILABLE count. The plate is a bound parameter
        // converted by Common.strToBytes, the same encoding onAddOkButtonClicked uses when it
        // inserts NAME. LIMIT 1 returns a single ID even if several rows share a plate.
        String query = "SELECT ID FROM PERSONAL WHERE TYPE = 'EMP' AND STATUS = 'AVAILABLE' AND NAME = ? LIMIT 1";
        ResultSet result = connection.query(query, new Object[] {Common.strToBytes(lp)});
        if (result.next()) {
            id = result.getInt("ID");
        }
        
        return id;
    }
    
    /**
     * Calculates price
     * 
     * @param empId ID of the car the payment is calculated for
     * @param modeStr Calculation mode
     * @param lastEntryTimeCal Date of last car entry
     * @param lastExitTimeCal Date of last car exit
     * @return Amount of money the car has to pay
     */
    private int price(int empId, String modeStr, Calendar lastEntryTimeCal, Calendar lastExitTimeCal) {
        // Every guard returns 0 rather than throwing, and showPayPanel disables Done for a zero
        // price, so each of these cases means nothing can be charged.
        if (empId < 0) {
            return 0; // Car not found
        }

        if (!mode.getParams().contains(modeStr)) {
            return 0; // Incorrect mode sideparam
        }

        // FULL mode never pays, whatever the times.
        if (modeFull.equals(modeStr)) {
            return 0; // No need to pay
        }

        if (lastEntryTimeCal == null) {
            return 0; // No entry time sideparam
        }

        // An exit later than the entry means the car left after its last entry, so there is no
        // open stay to charge.
        if (lastExitTimeCal != null && lastExitTimeCal.compareTo(lastEntryTimeCal) > 0) {
            return 0; // Car has already exited
        }
        
        // Set current time
        Calendar now = new GregorianCalendar();
        debugTrace("NOW is " + now.getTime());
        
        debugTrace("LAST_ENTRY_TIME is " + lastEntryTimeCal.getTime());
        
        // Set time range
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // MISC_NP_MIN and MISC_NP_MAX are daily times in HH:mm that bound the day-rate window; a
        // value not in that form shows an error and yields 0.
        Calendar min = new GregorianCalendar();
        Calendar max = new GregorianCalendar();
        try {
            min.setTime(format.parse(Globals.get().getString("MISC_NP_MIN")));
            max.setTime(format.parse(Globals.get().getString("MISC_NP_MAX")));
        } catch (ParseException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), ex.getMessage());
            return 0;
        }
        debugTrace("TIME_RANGE is from " + min.getTime() + " till " + max.getTime());
        
        // Set price variables
        int paymentDay = Globals.get().getInt("MISC_NP_DAY");
        // Rates per billed day hour and per night come from Globals as integers, and the result is
        // in the same units.
        int paymentNight = Globals.get().getInt("MISC_NP_NIGHT");
        
        // Check "hour" mode
        if (modeHour.equals(modeStr) && (lastExitTimeCal == null || lastExitTimeCal.getTime().compareTo(Common.truncDate(now.getTime())) < 0) &&
                ((now.getTimeInMillis() - lastEntryTimeCal.getTimeInMillis()) / 1000) < 3600L) {
            // Reached only in HOUR mode with no exit since the start of today, as given by
            // Common.truncDate, and under 3600 seconds since entry: an entry at 10:15 checked at
            // 11:00 gives 2700 seconds and a price of 0.
            return 0; // Less than an hour has passed
        }
        
        // Convert timestamps
        Calendar minC = new GregorianCalendar();
        Calendar maxC = new GregorianCalendar();
        // The parsed HH:mm is a time on the epoch's first day in local time, so its millisecond
        // value plus the zone offset is the offset from local midnight. In a UTC+3 zone "08:00"
        // parses to 18,000,000 ms, and adding 10,800,000 gives 28,800,000, eight hours. Added to
        // the truncated entry date, this gives the window start and end on the entry day.
        minC.setTimeInMillis(Common.truncDate(lastEntryTimeCal.getTime()).getTime() +
                min.getTime().getTime() + min.get(Calendar.ZONE_OFFSET));
        maxC.setTimeInMillis(Common.truncDate(lastEntryTimeCal.getTime()).getTime() +
                max.getTime().getTime() + max.get(Calendar.ZONE_OFFSET));
        // Do not let CURRENT_MAX go past NOW
        if (maxC.compareTo(now) > 0) {
            maxC.setTime(now.getTime());
        }
        debugTrace("ZONE_OFFSET is: " + min.get(Calendar.ZONE_OFFSET));
        
        // Calculate amount
        Calendar c = new GregorianCalendar();
        // c is a separate Calendar set from the entry time, so advancing it leaves the caller's
        // lastEntryTimeCal unchanged.
        c.setTime(lastEntryTimeCal.getTime());
        
        debugTrace("CURRENT_TIME: " + c.getTime());
        debugTrace("CURRENT_MIN: " + minC.getTime());
        debugTrace("CURRENT_MAX: " + maxC.getTime());
        
        // In "hour" mode, if there has been no exit today then add an hour to the current time
        if (modeHour.equals(modeStr) && (lastExitTimeCal == null || lastExitTimeCal.getTime().compareTo(Common.truncDate(now.getTime())) < 0)) {
            // The same HOUR condition as above moves the start of billing one hour later, so the
            // first hour after entry is not charged: an entry at 10:15 starts counting at 11:15.
            c.add(Calendar.HOUR_OF_DAY, 1);
            debugTrace("Mode is HOUR and there was no exit today. Add a hour to CURRENT_TIME: " + c.getTime());
        }
        
        int hours = 0;
        int nights = 0;
        // Walks from c to now in alternating segments. Inside [minC, maxC) it bills every started
        // hour up to maxC and jumps there. Outside, it counts one night, shifts the window a day
        // once c has passed maxC, and jumps to minC. Example with an 08:00–20:00 window, HOUR
        // mode, entry at 10:15 on day 1 and now 10:00 on day 2: c starts at 11:15, 31,500 s bill
        // as 9 hours, one night is counted, the day-2 window is cut to 08:00–10:00 and adds 2
        // hours.
        while (c.compareTo(now) < 0) {
            if (c.compareTo(minC) >= 0 && c.compareTo(maxC) < 0) {
                // Day hours are billed in every mode except DAY.
                if (!modeDay.equals(modeStr)) {
                    // DAY payment
                    long l = (maxC.getTimeInMillis() - c.getTimeInMillis()) / 1000;
                    hours += l / 3600;
                    if ((l % 3600) > 0) {
                        hours++; // Part of hour counts also as one hour
                    }
                    debugTrace("hours: " + hours);
                }
                
                // Jumping to maxC makes the next pass fall into the else branch, which counts the
                // following night.
                c.setTime(maxC.getTime());
                debugTrace("CURRENT_TIME is " + c.getTime());
            } else {
                // Nights are billed in every mode except NIGHT; any time outside the window,
                // including a morning before minC on the entry day, counts as one night each time
                // this branch runs.
                if (!modeNight.equals(modeStr)) {
                    // NIGHT payment
                    nights++;
                    debugTrace("nights: " + nights);
                }
                
                // The window moves on only after c has passed its end; a c before minC just jumps
                // forward to minC of the same day.
                if (c.compareTo(maxC) >= 0) {
                    minC.add(Calendar.HOUR_OF_DAY, 24);
                    maxC.add(Calendar.HOUR_OF_DAY, 24);
                    debugTrace("Go to next day. CURRENT_MIN is " + minC.getTime() + " CURRENT_MAX is " + maxC.getTime());
                    
                    // Do not let CURRENT_MAX go past NOW
                    if (maxC.compareTo(now) > 0) {
                        // If now falls before the new day's minC, maxC ends up below minC, c jumps
                        // past now and the loop ends without billing that morning.
                        maxC.setTime(now.getTime());
                        debugTrace("Setting NOW to CURRENT_MAX: " + maxC.getTime());
                    }
                }
                
                c.setTime(minC.getTime());
                debugTrace("CURRENT_TIME is " + c.getTime());
            }
        }
        
        // With a day rate of 50 and a night rate of 300, the 11 hours and 1 night of the example
        // above come to 850.
        return hours * paymentDay + nights * paymentNight;
    }
    
    /**
     * Is called when "Add" button is pressed
     */
    private void onAddButtonClicked() {
        // Unlike In and Out, the field is cleared only after the plate passes the empty check, so
        // blank input leaves the field as typed.
        String lp = processUserInput(lpField.getText());
        if (lp.isEmpty()) {
            Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Lp"));
            return;
        }
        
        lpField.setText("");
        
        // Open add panel for adding car
        showAddPanel(lp);
    }
 
    /**
     * Opens "Add" panel
     * 
     * @param lp License plate displayed in panel
     */
    private void showAddPanel(String lp) {
        // Opening the add form always closes the pay form, keeping the two forms exclusive.
        payPanelVisible = false;
        payPanel.setVisible(payPanelVisible);
        
        addLpValueLabel.setText(lp);
        
        // Both combos are rebuilt from the side parameters on each opening, so they show the
        // values found by the last onFocusGet; the placeholder goes in first and becomes the
        // selection.
        addModeCombo.removeAllItems();
        addModeCombo.addItem(Common.getStr("Misc.Np.Mode.NotSpecified"));
        for (String s: mode.getParams()) {
            addModeCombo.addItem(s);
        }
        
        addComeToCombo.removeAllItems();
        addComeToCombo.addItem(Common.getStr("Misc.Np.ComeTo.NotSpecified"));
        for (String s: comeTo.getParams()) {
            addComeToCombo.addItem(s);
        }

        addCommentArea.setText("");

        addPanelVisible = true;
        addPanel.setVisible(addPanelVisible);
    }
    
    /**
     * Is called when "Ok" button in Add Panel is pressed
     */
    private void onAddOkButtonClicked() {
        // The plate comes from the label: normalized by processUserInput when the form was opened
        // from the Add button, or as recognized when it was opened by onEntranceLpr.
        String lp = addLpValueLabel.getText();
        
        // Check Mode combo
        String modeStr = (String) addModeCombo.getSelectedItem();
        // The placeholder or any value outside mode's enum list stops the save with an info dialog
        // and leaves the form open.
        if (!mode.getParams().contains(modeStr)) {
            Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Mode"));
            return;
        }
        
        // Check ComeTo combo
        String comeToStr = (String) addComeToCombo.getSelectedItem();
        if (!comeTo.getParams().contains(comeToStr)) {
            Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.ComeTo"));
            return;
        }

        String comment = addCommentArea.getText().trim();

        SqlConnection connection = SqlPool.alloc();
        try {
            // Check if a car with provided license plate already exists
            if (findCarByLp(lp, connection) > 0) {
                // Reached when a matching car exists: nothing is inserted and the form stays open.
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.CarExist", lp));
                return;
            }

            // Add new entity to Personal
            String query = "INSERT INTO PERSONAL (NAME,TYPE,STATUS,DESCRIPTION,CREATEDTIME) VALUES (?,'EMP','AVAILABLE',?,?)";
            // The new car is a PERSONAL row of type EMP with status AVAILABLE, so findCarByLp
            // finds it afterwards; the comment goes to DESCRIPTION and the current time to
            // CREATEDTIME.
            connection.update(query, new Object[] {Common.strToBytes(lp), Common.strToBytes(comment), new java.util.Date()});
            // The new row's ID is read on the same connection that ran the insert, and is then
            // used for the side parameters and both binding rows.
            int id = connection.queryLastAutoId("PERSONAL");

            // Update side params
            SideParamTypesHolder.get().storeSideparamValue(connection, SideParamType.TableId.PERSONAL, id, mode.getParamIdx(), modeStr);
            // Mode and come-to are stored under the indexes resolved by onFocusGet, as the exact
            // strings chosen in the combos.
            SideParamTypesHolder.get().storeSideparamValue(connection, SideParamType.TableId.PERSONAL, id, comeTo.getParamIdx(), comeToStr);
            
            // Assign the car to the parking AP
            query = "INSERT INTO DEVBINDINGS (EMP_ID,DEV_ID) VALUES (" + id + "," + Globals.get().getInt("MISC_NP_AP") + ")";
            
            // Log AP permission
            if (Globals.get().getInt("MISC_LOGEMPAPCHANGES") > 0) {
                // A user-log entry for the access-point grant is written only when the
                // MISC_LOGEMPAPCHANGES global is positive.
                UserLog.log(Globals.get().getInt("MISC_NP_AP"), id, Common.getStr("UserLog.personaltab.ap.granted"));
            }
            
            // Runs the binding built above, which links the new ID to the access point from
            // MISC_NP_AP.
            connection.update(query);
            
            // Assign rule 1
            query = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + id + "," + 1 + ")";
            // Binds the new car to the rule with ID 1.
            connection.update(query);
            
            // The form closes and modified resets only after every statement has succeeded; an
            // SQLException leaves the form open with an error dialog.
            modified = false;
            addPanelVisible = false;
            addPanel.setVisible(addPanelVisible);
            
            UserLog.log(Globals.get().getInt("MISC_NP_AP"), id, Common.getStr("Misc.Np.Action.Add", addLpValueLabel.getText()));
            
            // Let in
            sendManualLpr(lp, LogEventDispatcher.Direction2.IN);
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Is called when "Pay" button is pressed
     */
    private void onPayButtonClicked() {
        String lp = processUserInput(lpField.getText());
        
        if (lp.isEmpty()) {
            Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Lp"));
            return;
        }
        
        lpField.setText("");
        
        // Hidden before the lookup, so a failing showPayPanel leaves no earlier payment on screen;
        // the add form stays as it was unless showPayPanel succeeds.
        payPanelVisible = false;
        payPanel.setVisible(payPanelVisible);
        
        showPayPanel(lp);
    }
    
    /**
     * Opens "Payment" panel
     * 
     * @param lp License plate displayed in this panel
     */
    private void showPayPanel(String lp) {
        // Each failed lookup below shows an info dialog and returns, leaving the pay form hidden
        // with some labels already overwritten; only a full pass shows the form and hides the add
        // form.
        SqlConnection connection = SqlPool.alloc();
        try {
            // Find car
            int id = findCarByLp(lp, connection);
            if (id < 0) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.CarDoesNotExist", lp));
                return;
            }
            
            payLpValueLabel.setText(lp);
            
            // Get Mode
            String modeStr = SideParamTypesHolder.get().getSideparamValue(connection, SideParamType.TableId.PERSONAL, id, mode.getParamIdx());
            // The stored mode must be one of mode's enum values, while come-to below only has to
            // be non-empty.
            if (!mode.getParams().contains(modeStr)) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Payment.Mode", lp));
                return;
            }
            payModeValueLabel.setText(modeStr);
            
            // Get ComeTo
            String comeToStr = SideParamTypesHolder.get().getSideparamValue(connection, SideParamType.TableId.PERSONAL, id, comeTo.getParamIdx());
            if (comeToStr.isEmpty()) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Payment.ComeTo", lp));
                return;
            }
            payComeToValueLabel.setText(comeToStr);
            
            // Get Last Entry Time
            Calendar lastEntryTimeCal = getTimeSp(connection, id, lastEntryTime);
            if (lastEntryTimeCal == null) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Payment.LastEntryTime", lp));
                return;
            }
            // onPayDoneButtonClicked parses payLastInTimeValueLabel back with this same pattern
            // and locale, so both must change together. The stored value has second precision, so
            // the round trip keeps the exact entry time used to find the MISC_NP row.
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss", new Locale("ru", "RU"));
            payLastInTimeValueLabel.setText(format.format(lastEntryTimeCal.getTime()));
            
            // Get Current Time
            payCurrTimeValueLabel.setText(format.format(new java.util.Date()));
            
            // Get Last Exit Time
            Calendar lastExitTimeCal = getTimeSp(connection, id, lastExitTime);
            // A later exit means no open stay; price makes the same check, but returning here
            // gives the operator a specific message.
            if (lastExitTimeCal != null && lastExitTimeCal.compareTo(lastEntryTimeCal) > 0) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.Payment.NoEntryAfterLastExit", lp));
                return;
            }
            
            // Calculate price and show panel
            int price = price(id, modeStr, lastEntryTimeCal, lastExitTimeCal);
            // Written as plain digits, so onPayDoneButtonClicked can read the price back with
            // Integer.parseInt.
            payPriceValueLabel.setText(Integer.toString(price));
            
            addPanelVisible = false;
            addPanel.setVisible(addPanelVisible);
            payPanelVisible = true;
            payPanel.setVisible(payPanelVisible);

            // Done is enabled only for a positive price; a zero price still shows the form for
            // information.
            payDoneButton.setEnabled(price > 0);
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }
    
    /**
     * Sends a manual license plate recognition event to the server and logs it
     *
     * @param lp License plate
     * @param dir Direction
     */
    private void sendManualLpr(String lp, final LogEventDispatcher.Direction2 dir) {
        try {
            final Message message = new Message();
            // Fields in order: access point ID from MISC_NP_AP, the direction's ordinal, then the
            // plate, so reordering the Direction2 constants would change the number sent.
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCNP_MANUALLPR);
            message.putInt(Globals.get().getInt("MISC_NP_AP"));
            message.putInt(dir.ordinal());
            message.putStr(lp);
            Server.get().sendAsync(message);

            // The lookup only supplies the employee ID for the user log; a database error shows a
            // dialog, but the log entry is still written, with employee 0.
            SqlConnection connection = SqlPool.alloc();
            int emp = -1;
            
            try {
                emp = findCarByLp(lp, connection);
            } catch (SQLException ex) {
                Common.logException(ex);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
            
            // Unknown plates are logged against employee 0.
            UserLog.log(Globals.get().getInt("MISC_NP_AP"), (emp < 0 ? 0 : emp), Common.getStr("Misc.Np.Action.Manual", dir.toReportStr(), lp));
        } catch (Message.EndOfBufferException ex) {
            Common.logException(ex);
            // A buffer overrun while building the message is fatal, reported with the main window
            // as owner.
            Common.fatalError(MainWindow.get(), ex.getMessage());
        }
    }

    /**
     * Is called when "Done" button in Pay Panel is pressed
     */
    private void onPayDoneButtonClicked() {
        // Everything the update needs is read back from the pay form: the car is found again by
        // the plate label, and price and entry time are parsed from their labels rather than
        // reused from showPayPanel.
        SqlConnection connection = SqlPool.alloc();
        try {
            // Find car
            int id = findCarByLp(payLpValueLabel.getText(), connection);
            if (id < 0) {
                Common.info(MainWindow.get(), Common.getStr("Misc.Np.Info.CarDoesNotExist", payLpValueLabel.getText()));
                return;
            }
            
            // Get price
            int price = 0;
            try {
                // A price that does not parse is only logged; the form stays open and no dialog
                // appears.
                price = Integer.parseInt(payPriceValueLabel.getText());
            } catch (NumberFormatException ex) {
                Common.logException(ex);
                return;
            }
            // A zero price writes nothing; Done is disabled in that case whenever showPayPanel
            // filled the form.
            if (price == 0) {
                return;
            }
            
            // Get Entry Time
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss", new Locale("ru", "RU"));
            java.util.Date entryTime = null;
            try {
                // Uses the pattern and Russian locale that showPayPanel formatted the label with;
                // a mismatch would fail here and return after logging.
                entryTime = format.parse(payLastInTimeValueLabel.getText());
            } catch (ParseException ex) {
                Common.logException(ex);
                return;
            }
            
            // Update Misc_NP
            String query = "UPDATE MISC_NP SET PAYMENT_TIME = ?, PAYMENT = " + price +
                " WHERE EMP_ID = " + id + " AND ENTRY_TIME = ?";
            // The MISC_NP row is matched by car ID and the exact entry time, and gets the current
            // time as PAYMENT_TIME and the price as PAYMENT.
            connection.update(query, new Object[] {new java.util.Date(), entryTime});
            
            // The form closes and the user-log entry is written only after the update returns
            // without an exception.
            modified = false;
            payPanelVisible = false;
            payPanel.setVisible(payPanelVisible);
            
            UserLog.log(Globals.get().getInt("MISC_NP_AP"), id, Common.getStr("Misc.Np.Action.Pay", payLpValueLabel.getText()));
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Reads one PERSONAL side parameter of the car as text and parses it as yyyy-MM-dd HH:mm:ss in
     * the default time zone. Empty or unparsable text returns null, which showPayPanel reports as
     * a missing entry time and price treats as no exit.
     */
    private Calendar getTimeSp(SqlConnection connection, int empId, SideParamType param) throws SQLException {
        String r = SideParamTypesHolder.get().getSideparamValue(connection, SideParamType.TableId.PERSONAL, empId, param.getParamIdx());
        if (r.isEmpty()) {
            return null;
        }

        Calendar c = new GregorianCalendar();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            c.setTime(format.parse(r));
            return c;
        } catch (ParseException ex) {
            Common.logException(ex);
            return null;
        }
    }

    private void debugTrace(String s) {
        // Output goes to standard output only while the MiscNpDebug configuration value is true;
        // the setting is queried on every call.
        if (!Configuration.get().getValueBoolean("MiscNpDebug")) {
            return;
        }

        System.out.println(s);
    }

    /**
     * Normalizes a license plate entered by the user: trims it, converts it
     * to lower case and replaces Cyrillic letters with similar-looking Latin ones
     *
     * @param input License plate as entered by the user
     * @return Normalized license plate
     */
    private String processUserInput(String input) {
        // Trim string
        input = input.trim();

        // Lower-casing comes before the replacements, so capital forms of the mapped letters are
        // covered by the lower-case patterns below.
        input = input.toLowerCase();

        // Replace Cyrillic letters with Latin lookalikes
        input = input.replaceAll("\u0441", "c");
        // Each call maps a single letter to a single Latin letter. replaceAll takes a regex, but a
        // lone letter matches only itself. No output letter is the input of another call, so the
        // order of these calls does not matter.
        input = input.replaceAll("\u043c", "m");
        input = input.replaceAll("\u0442", "t");
        input = input.replaceAll("\u0432", "b");
        input = input.replaceAll("\u0430", "a");
        input = input.replaceAll("\u0440", "p");
        input = input.replaceAll("\u043e", "o");
        input = input.replaceAll("\u0443", "y");
        input = input.replaceAll("\u043a", "k");
        input = input.replaceAll("\u0435", "e");
        input = input.replaceAll("\u043d", "h");
        input = input.replaceAll("\u0445", "x");

        // Blank input yields an empty string, which every caller checks. Plates typed by the
        // operator are searched and stored in this form, while onEntranceLpr uses the recognized
        // plate as received.
        return input;
    }
}
