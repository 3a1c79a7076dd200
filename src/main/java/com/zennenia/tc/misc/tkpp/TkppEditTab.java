/*
 * Builds a Swing parameter tab that edits settings for two directions, entry (keys under
 * Misc.Tkpp.B) and exit (keys under Misc.Tkpp.A), plus a shared block of database settings kept in
 * Globals under MISC_TKPP_LPR_* keys. The constructor places every control at absolute pixel
 * positions and wires each editable one so that an edit calls paramsChanged, which forwards to the
 * inherited change notification. cfgToPanel copies stored values into the controls, and panelToCfg
 * writes them back, turning numeric text into integers with a lenient parser that falls back to 0.
 * The two background-image buttons fill their path fields from a file dialog and then report the
 * change themselves, because those fields have no document listener.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.ApSelectorPanel;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.OpenImageDialog;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

/**
 * The entry and exit halves use identical layouts and mirrored key sets (B for entry, A for exit).
 * A change to one half usually needs the same change in the other half, in the constructor, in
 * cfgToPanel and in panelToCfg.
 */
public class TkppEditTab extends ParamEditTab
{
    /**
     * Localized tab title, looked up once when the class loads. The field is static and not final,
     * so any assignment changes the title for every instance.
     */
    public static String NAME = Common.getStr("misc.tkpp.TkppEditTab.Title");

    // MISC_TKPP_LPR_*
    private final JTextField odbcField;
    /**
     * Table and column names are stored exactly as typed. Nothing in this class checks them
     * against the database that the ODBC string points to.
     */
    private final JTextField tableLogsField;
    private final JTextField colIDField;
    private final JTextField colDatetimeField;
    private final JTextField colCameraIDField;
    private final JTextField colLprField;
    // Misc.Tkpp.B.*
    private final JCheckBox entryUseCheck;
    /**
     * The position and size fields hold integer text. panelToCfg stores 0 for any text that does
     * not parse, for example "12px".
     */
    private final JTextField entryXField;
    private final JTextField entryYField;
    private final JTextField entryWField;
    private final JTextField entryHField;
    /**
     * Shows the ID saved under Misc.Tkpp.B.AP. A negative ID is clamped to 0, both when it is
     * loaded and when it is saved.
     */
    private final ApSelectorPanel entryApSelectorPanel;
    /**
     * Background image path for entry. Typing into this field raises no change notification,
     * because no document listener is attached; only the browse button reports a change.
     */
    private final JTextField entryBgField;
    /**
     * These two radios share a ButtonGroup, and their state is saved as a CarEmpOrder name. When
     * neither radio is selected, panelToCfg saves CAR_EMP.
     */
    private final JRadioButton entryCardOrderCarEmpRadio;
    private final JRadioButton entryCardOrderEmpCarRadio;
    /**
     * The three message texts are passed to Configuration exactly as getText returns them, line
     * breaks included.
     */
    private final JTextArea entryCarDenyArea;
    private final JTextArea entryCarBlackListArea;
    private final JTextArea entryEmpBlackListArea;
    // Misc.Tkpp.A.*
    private final JCheckBox exitUseCheck;
    private final JTextField exitXField;
    private final JTextField exitYField;
    private final JTextField exitWField;
    private final JTextField exitHField;
    /**
     * Mirrors entryApSelectorPanel for the exit side, using the Misc.Tkpp.A.AP key and the same
     * clamping to 0.
     */
    private final ApSelectorPanel exitApSelectorPanel;
    /**
     * Background image path for exit. Like the entry field, it reports a change only through its
     * browse button.
     */
    private final JTextField exitBgField;
    /**
     * These radios mirror the entry radios. If neither is selected, the saved exit order is also
     * CAR_EMP.
     */
    private final JRadioButton exitCardOrderCarEmpRadio;
    private final JRadioButton exitCardOrderEmpCarRadio;
    private final JTextArea exitCarDenyArea;
    private final JTextArea exitCarBlackListArea;
    private final JTextArea exitEmpBlackListArea;

    /**
     * The constant names are the strings written to and read from the CardOrder keys, through
     * name() and valueOf. Renaming a constant makes values that are already stored fail to load.
     */
    private enum CarEmpOrder
    {
        CAR_EMP,
        EMP_CAR
    }

    /**
     * Builds the whole form. A shared y cursor, advanced 25 pixels per row, positions the controls
     * inside each absolutely laid out panel. The outer panel heights are then computed from the
     * final cursor value.
     */
    public TkppEditTab()
    {
        // With a null layout, each child appears only at the bounds set on it. A child added
        // without bounds keeps size zero and stays invisible.
        this.setLayout(null);

        // Every control reports its changes through paramsChanged().
        final DocumentListener documentListener =
                new Common.DocumentListenerAdapter(e -> paramsChanged());
        // Check boxes and radio buttons use this action listener, so they report user clicks.
        // Programmatic setSelected calls fire no ActionEvent, so they do not report.
        final ActionListener actionListener = e -> paramsChanged();
        // Passed to both AP selectors, so that a change of selection there also reaches
        // paramsChanged.
        final Notifier.Callback callback = this::paramsChanged;


        // The vertical cursor for the database block. In this block the rows land at y = 20, 45,
        // 70, 95, 120, 145, 170 and 195.
        int y = 20;


        // A null-layout panel with a titled border. Its own bounds are set at the end of this
        // block, because its height depends on the final y.
        final JPanel wholeSystemPanel = new JPanel(null);
        wholeSystemPanel.setBorder(new TitledBorder(Common.getStr("misc.tkpp.TkppEditTab.WholeSystemParameters")));
        this.add(wholeSystemPanel);
        {
            final JLabel lprLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Lpr"));
            lprLabel.setBounds(15, y, 500, 20);
            wholeSystemPanel.add(lprLabel);

            final JLabel odbcLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Odbc"));
            // y += 25 inside the call moves the cursor down one row before the label is placed.
            // The field on the next line reuses that y, so the label and field share a row.
            odbcLabel.setBounds(25, y += 25, 245, 20);
            odbcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(odbcLabel);

            // Each field gets the shared document listener, so every typed or deleted character
            // triggers paramsChanged.
            this.odbcField = new TextFieldWithContextMenu();
            this.odbcField.setBounds(270, y, 300, 20);
            this.odbcField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.odbcField);

            final JLabel dbLogsLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.DbLogs"));
            dbLogsLabel.setBounds(25, y += 25, 245, 20);
            dbLogsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(dbLogsLabel);

            this.tableLogsField = new TextFieldWithContextMenu();
            this.tableLogsField.setBounds(270, y, 300, 20);
            this.tableLogsField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.tableLogsField);

            final JLabel colsLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Cols"));
            // This heading spans the full width. The column rows below it are indented 10 pixels
            // further (x 35 rather than 25) and narrowed by the same amount, so their right edges
            // still end at 270.
            colsLabel.setBounds(25, y += 25, 490, 20);
            wholeSystemPanel.add(colsLabel);

            final JLabel colIDLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Cols.ID"));
            colIDLabel.setBounds(35, y += 25, 235, 20);
            colIDLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(colIDLabel);

            this.colIDField = new TextFieldWithContextMenu();
            this.colIDField.setBounds(270, y, 300, 20);
            this.colIDField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.colIDField);

            final JLabel colDatetimeLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Cols.Datetime"));
            colDatetimeLabel.setBounds(35, y += 25, 235, 20);
            colDatetimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(colDatetimeLabel);

            this.colDatetimeField = new TextFieldWithContextMenu();
            this.colDatetimeField.setBounds(270, y, 300, 20);
            this.colDatetimeField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.colDatetimeField);

            final JLabel colCameraIDLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Cols.CameraID"));
            colCameraIDLabel.setBounds(35, y += 25, 235, 20);
            colCameraIDLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(colCameraIDLabel);

            this.colCameraIDField = new TextFieldWithContextMenu();
            this.colCameraIDField.setBounds(270, y, 300, 20);
            this.colCameraIDField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.colCameraIDField);

            final JLabel colLprLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Cols.Lpr"));
            colLprLabel.setBounds(35, y += 25, 235, 20);
            colLprLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            wholeSystemPanel.add(colLprLabel);

            this.colLprField = new TextFieldWithContextMenu();
            this.colLprField.setBounds(270, y, 300, 20);
            this.colLprField.getDocument().addDocumentListener(documentListener);
            wholeSystemPanel.add(this.colLprField);


            // The last row sits at y = 195, so the panel is 195 + 30 = 225 pixels high. It covers
            // y 5 to 230 of the tab.
            wholeSystemPanel.setBounds(5, 5, 590, y + 30);
        }

        // Resets the cursor for the entry tab, whose coordinates are relative to its own panel.
        y = 5;

        // Uses BorderLayout so that the tabbed pane added at the end fills the titled panel. Only
        // this outer panel needs explicit bounds.
        final JPanel localAllAwsPanel = new JPanel(new BorderLayout());
        localAllAwsPanel.setBorder(new TitledBorder(Common.getStr("misc.tkpp.TkppEditTab.LocalAwsParameters")));
        this.add(localAllAwsPanel);
        {
            // No bounds are set here, because the tabbed pane sizes and positions its tab
            // components.
            final JPanel localAwsEntryPanel = new JPanel(null);
            {
                // The check box fires an action on click, so toggling it marks the tab as changed.
                this.entryUseCheck = new JCheckBox(Common.getStr("misc.tkpp.TkppEditTab.Use"));
                this.entryUseCheck.setBounds(15, y, 255, 20);
                this.entryUseCheck.addActionListener(actionListener);
                localAwsEntryPanel.add(this.entryUseCheck);

                final JLabel entryPosition = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Position"));
                entryPosition.setBounds(15, y += 25, 255, 20);
                localAwsEntryPanel.add(entryPosition);

                final JLabel entryX = new JLabel("X");
                // Lays out a two-column grid: X and Width share one row, and Y and Height share
                // the next. Each label is 70 pixels wide, followed by a 50-pixel field.
                entryX.setBounds(15, y += 25, 70, 20);
                entryX.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryX);

                this.entryXField = new TextFieldWithContextMenu();
                this.entryXField.setBounds(85, y, 50, 20);
                this.entryXField.getDocument().addDocumentListener(documentListener);
                localAwsEntryPanel.add(this.entryXField);

                final JLabel entryW = new JLabel(Common.getStr("Common.Width"));
                entryW.setBounds(135, y, 70, 20);
                entryW.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryW);

                this.entryWField = new TextFieldWithContextMenu();
                this.entryWField.setBounds(205, y, 50, 20);
                this.entryWField.getDocument().addDocumentListener(documentListener);
                localAwsEntryPanel.add(this.entryWField);

                final JLabel entryY = new JLabel("Y");
                entryY.setBounds(15, y += 25, 70, 20);
                entryY.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryY);

                this.entryYField = new TextFieldWithContextMenu();
                this.entryYField.setBounds(85, y, 50, 20);
                this.entryYField.getDocument().addDocumentListener(documentListener);
                localAwsEntryPanel.add(this.entryYField);

                final JLabel entryH = new JLabel(Common.getStr("Common.Height"));
                entryH.setBounds(135, y, 70, 20);
                entryH.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryH);

                this.entryHField = new TextFieldWithContextMenu();
                this.entryHField.setBounds(205, y, 50, 20);
                this.entryHField.getDocument().addDocumentListener(documentListener);
                localAwsEntryPanel.add(this.entryHField);

                final JLabel entryApSelectorLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.ApSelector"));
                entryApSelectorLabel.setBounds(15, y += 25, 255, 20);
                entryApSelectorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryApSelectorLabel);

                // The cast fixes which constructor overload a bare null binds to. Only a location
                // is set, so under the null layout the panel shows at whatever size it already
                // has.
                this.entryApSelectorPanel = new ApSelectorPanel((JDialog)null, null, false);
                this.entryApSelectorPanel.setLocation(270, y);
                this.entryApSelectorPanel.addNotifierListener(callback);
                localAwsEntryPanel.add(this.entryApSelectorPanel);

                final JLabel entryBgLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Bg"));
                entryBgLabel.setBounds(35, y += 25, 235, 20);
                entryBgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryBgLabel);

                // This field is 270 pixels wide instead of 300, which leaves room for the 30-pixel
                // browse button at x 540.
                this.entryBgField = new TextFieldWithContextMenu();
                this.entryBgField.setBounds(270, y, 270, 20);
                localAwsEntryPanel.add(this.entryBgField);

                final JButton bgEntryButton = new JButton("...");
                bgEntryButton.setBounds(540, y, 30, 20);
                // The button fills the path field from a file dialog and reports the change
                // itself.
                bgEntryButton.addActionListener(e -> onEntryBgButtonClicked());
                localAwsEntryPanel.add(bgEntryButton);

                final JLabel entryCardOrderLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CardOrder"));
                entryCardOrderLabel.setBounds(15, y += 25, 500, 20);
                localAwsEntryPanel.add(entryCardOrderLabel);

                this.entryCardOrderCarEmpRadio = new JRadioButton(Common.getStr("misc.tkpp.TkppEditTab.CardOrder.CarEmp"));
                // The radios sit on their own row, below the heading row placed just above.
                this.entryCardOrderCarEmpRadio.setBounds(25, y += 25, 250, 20);
                this.entryCardOrderCarEmpRadio.addActionListener(actionListener);
                localAwsEntryPanel.add(this.entryCardOrderCarEmpRadio);

                entryCardOrderEmpCarRadio = new JRadioButton(Common.getStr("misc.tkpp.TkppEditTab.CardOrder.EmpCar"));
                entryCardOrderEmpCarRadio.setBounds(300, y, 250, 20);
                entryCardOrderEmpCarRadio.addActionListener(actionListener);
                localAwsEntryPanel.add(entryCardOrderEmpCarRadio);

                // The group lets only one radio be selected at a time. It starts with neither
                // selected, and cfgToPanel may leave it that way.
                final ButtonGroup entryBG = new ButtonGroup();
                entryBG.add(this.entryCardOrderCarEmpRadio);
                entryBG.add(entryCardOrderEmpCarRadio);

                final JLabel entryCarDenyLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CarDeny"));
                // The label is as tall as the 60-pixel scroll pane beside it, so the two line up.
                // Each following text area row advances y by 65, leaving a 5-pixel gap.
                entryCarDenyLabel.setBounds(15, y += 25, 255, 60);
                localAwsEntryPanel.add(entryCarDenyLabel);

                this.entryCarDenyArea = new TextAreaWithContextMenu();
                // With word-wise line wrapping, long messages wrap at word boundaries instead of
                // scrolling sideways. Only the vertical scroll bar is then ever needed.
                this.entryCarDenyArea.setLineWrap(true);
                this.entryCarDenyArea.setWrapStyleWord(true);
                this.entryCarDenyArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane entryCarDenyScrollPanel = new JScrollPane(this.entryCarDenyArea);
                entryCarDenyScrollPanel.setBounds(270, y, 300, 60);
                // Sets the scroll step to 16 pixels per arrow click or wheel notch.
                entryCarDenyScrollPanel
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsEntryPanel.add(entryCarDenyScrollPanel);

                final JLabel entryCarBlackListLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CarBlackList"));
                // The CarDeny label has no right alignment, but this label and the next one are
                // right-aligned.
                entryCarBlackListLabel.setBounds(15, y += 65, 255, 60);
                entryCarBlackListLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryCarBlackListLabel);

                this.entryCarBlackListArea = new TextAreaWithContextMenu();
                this.entryCarBlackListArea.setLineWrap(true);
                this.entryCarBlackListArea.setWrapStyleWord(true);
                this.entryCarBlackListArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane entryCarBlackListScrollPane = new JScrollPane(this.entryCarBlackListArea);
                entryCarBlackListScrollPane.setBounds(270, y, 300, 60);
                entryCarBlackListScrollPane
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsEntryPanel.add(entryCarBlackListScrollPane);

                final JLabel entryEmpBlackListLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.EmpBlackList"));
                entryEmpBlackListLabel.setBounds(15, y += 65, 255, 60);
                entryEmpBlackListLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsEntryPanel.add(entryEmpBlackListLabel);

                this.entryEmpBlackListArea = new TextAreaWithContextMenu();
                this.entryEmpBlackListArea.setLineWrap(true);
                this.entryEmpBlackListArea.setWrapStyleWord(true);
                this.entryEmpBlackListArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane entryEmpBlackListScrollPane = new JScrollPane(this.entryEmpBlackListArea);
                entryEmpBlackListScrollPane.setBounds(270, y, 300, 60);
                entryEmpBlackListScrollPane
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsEntryPanel.add(entryEmpBlackListScrollPane);
            }

            // The last entry row sits at y = 335, so y becomes 405 after this step.
            y += 70;
            // The panel starts at 5 + 225 + 5 = 235, just below the database block. Its height is
            // 405 + 45 = 450, where the extra 45 pixels leave space for the tab strip and the
            // titled border. The exit panel is not measured, because its rows end at the same y.
            localAllAwsPanel.setBounds(5, wholeSystemPanel.getBounds().y + wholeSystemPanel.getBounds().height + 5, 590, y + 25 + 20);

            // Resets the cursor so that the exit tab's rows land at the same positions as the
            // entry tab's rows.
            y = 5;

            final JPanel localAwsExitPanel = new JPanel(null);
            {
                // Mirrors entryUseCheck, with the same action listener.
                this.exitUseCheck = new JCheckBox(Common.getStr("misc.tkpp.TkppEditTab.Use"));
                this.exitUseCheck.setBounds(15, y, 255, 20);
                this.exitUseCheck.addActionListener(actionListener);
                localAwsExitPanel.add(this.exitUseCheck);

                final JLabel exitPosition = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Position"));
                exitPosition.setBounds(15, y += 25, 255, 20);
                localAwsExitPanel.add(exitPosition);

                final JLabel exitX = new JLabel("X");
                exitX.setBounds(15, y += 25, 70, 20);
                exitX.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitX);

                this.exitXField = new TextFieldWithContextMenu();
                this.exitXField.setBounds(85, y, 50, 20);
                this.exitXField.getDocument().addDocumentListener(documentListener);
                localAwsExitPanel.add(this.exitXField);

                final JLabel exitW = new JLabel(Common.getStr("Common.Width"));
                exitW.setBounds(135, y, 70, 20);
                exitW.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitW);

                this.exitWField = new TextFieldWithContextMenu();
                this.exitWField.setBounds(205, y, 50, 20);
                this.exitWField.getDocument().addDocumentListener(documentListener);
                localAwsExitPanel.add(this.exitWField);

                final JLabel exitY = new JLabel("Y");
                exitY.setBounds(15, y += 25, 70, 20);
                exitY.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitY);

                this.exitYField = new TextFieldWithContextMenu();
                this.exitYField.setBounds(85, y, 50, 20);
                this.exitYField.getDocument().addDocumentListener(documentListener);
                localAwsExitPanel.add(this.exitYField);

                final JLabel exitH = new JLabel(Common.getStr("Common.Height"));
                exitH.setBounds(135, y, 70, 20);
                exitH.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitH);

                this.exitHField = new TextFieldWithContextMenu();
                this.exitHField.setBounds(205, y, 50, 20);
                this.exitHField.getDocument().addDocumentListener(documentListener);
                localAwsExitPanel.add(this.exitHField);

                final JLabel exitApSelectorLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.ApSelector"));
                exitApSelectorLabel.setBounds(15, y += 25, 255, 20);
                exitApSelectorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitApSelectorLabel);

                // Mirrors the entry AP selector, and shares the same callback.
                this.exitApSelectorPanel = new ApSelectorPanel((JDialog)null, null, false);
                this.exitApSelectorPanel.setLocation(270, y);
                this.exitApSelectorPanel.addNotifierListener(callback);
                localAwsExitPanel.add(this.exitApSelectorPanel);

                final JLabel exitBgLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.Bg"));
                exitBgLabel.setBounds(35, y += 25, 235, 20);
                exitBgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitBgLabel);

                // As on the entry side, this path field has no document listener.
                this.exitBgField = new TextFieldWithContextMenu();
                this.exitBgField.setBounds(270, y, 270, 20);
                localAwsExitPanel.add(this.exitBgField);

                final JButton bgExitButton = new JButton("...");
                bgExitButton.setBounds(540, y, 30, 20);
                // Runs the exit variant, which writes exitBgField.
                bgExitButton.addActionListener(e -> onExitBgButtonClicked());
                localAwsExitPanel.add(bgExitButton);

                final JLabel exitCardOrderLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CardOrder"));
                exitCardOrderLabel.setBounds(15, y += 25, 500, 20);
                localAwsExitPanel.add(exitCardOrderLabel);

                this.exitCardOrderCarEmpRadio = new JRadioButton(Common.getStr("misc.tkpp.TkppEditTab.CardOrder.CarEmp"));
                this.exitCardOrderCarEmpRadio.setBounds(25, y += 25, 250, 20);
                this.exitCardOrderCarEmpRadio.addActionListener(actionListener);
                localAwsExitPanel.add(this.exitCardOrderCarEmpRadio);

                exitCardOrderEmpCarRadio = new JRadioButton(Common.getStr("misc.tkpp.TkppEditTab.CardOrder.EmpCar"));
                exitCardOrderEmpCarRadio.setBounds(300, y, 250, 20);
                exitCardOrderEmpCarRadio.addActionListener(actionListener);
                localAwsExitPanel.add(exitCardOrderEmpCarRadio);

                // This group is separate from the entry group, so the entry and exit orders are
                // chosen independently.
                final ButtonGroup exitBG = new ButtonGroup();
                exitBG.add(this.exitCardOrderCarEmpRadio);
                exitBG.add(exitCardOrderEmpCarRadio);

                final JLabel exitCarDenyLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CarDeny"));
                // As on the entry side, the next two message labels are right-aligned but this one
                // is not.
                exitCarDenyLabel.setBounds(15, y += 25, 255, 60);
                localAwsExitPanel.add(exitCarDenyLabel);

                this.exitCarDenyArea = new TextAreaWithContextMenu();
                this.exitCarDenyArea.setLineWrap(true);
                this.exitCarDenyArea.setWrapStyleWord(true);
                this.exitCarDenyArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane exitCarDenyScrollPane = new JScrollPane(this.exitCarDenyArea);
                exitCarDenyScrollPane.setBounds(270, y, 300, 60);
                exitCarDenyScrollPane
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsExitPanel.add(exitCarDenyScrollPane);

                final JLabel exitCarBlackListLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.CarBlackList"));
                exitCarBlackListLabel.setBounds(15, y += 65, 255, 60);
                exitCarBlackListLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitCarBlackListLabel);

                this.exitCarBlackListArea = new TextAreaWithContextMenu();
                this.exitCarBlackListArea.setLineWrap(true);
                this.exitCarBlackListArea.setWrapStyleWord(true);
                this.exitCarBlackListArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane exitCarBlackListScrollPane = new JScrollPane(this.exitCarBlackListArea);
                exitCarBlackListScrollPane.setBounds(270, y, 300, 60);
                exitCarBlackListScrollPane
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsExitPanel.add(exitCarBlackListScrollPane);

                final JLabel exitEmpBlackListLabel = new JLabel(Common.getStr("misc.tkpp.TkppEditTab.EmpBlackList"));
                exitEmpBlackListLabel.setBounds(15, y += 65, 255, 60);
                exitEmpBlackListLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                localAwsExitPanel.add(exitEmpBlackListLabel);

                this.exitEmpBlackListArea = new TextAreaWithContextMenu();
                this.exitEmpBlackListArea.setLineWrap(true);
                this.exitEmpBlackListArea.setWrapStyleWord(true);
                this.exitEmpBlackListArea.getDocument().addDocumentListener(documentListener);
                final JScrollPane exitEmpBlackListScrollPane = new JScrollPane(this.exitEmpBlackListArea);
                exitEmpBlackListScrollPane.setBounds(270, y, 300, 60);
                exitEmpBlackListScrollPane
                        .getVerticalScrollBar()
                        .setUnitIncrement(16);
                localAwsExitPanel.add(exitEmpBlackListScrollPane);
            }

            // The entry and exit panels become two tabs, in that order, each labelled with a
            // localized string.
            final JTabbedPane localSettingsPane = new JTabbedPane(SwingConstants.TOP);
            localAllAwsPanel.add(localSettingsPane, BorderLayout.CENTER);

            localSettingsPane.add(localAwsEntryPanel, Common.getStr("misc.tkpp.TkppEditTab.Entry"));
            localSettingsPane.add(localAwsExitPanel, Common.getStr("misc.tkpp.TkppEditTab.Exit"));
        }
    }

    /**
     * This is the single funnel for every edit in the tab. Any extra reaction to an edit belongs
     * here so that all controls get it.
     */
    private void paramsChanged()
    {
        this.notifyChangeListeners();
    }

    /**
     * Loads every control from storage. Each setText on a field with a listener fires document
     * events, so paramsChanged runs during the load. setSelected calls do not fire ActionEvents.
     */
    @Override
    public void cfgToPanel()
    {
        // The shared database settings come from Globals, while the per-direction settings below
        // come from Configuration.
        this.odbcField.setText(Globals.get().getString("MISC_TKPP_LPR_ODBCSTRING"));
        this.tableLogsField.setText(Globals.get().getString("MISC_TKPP_LPR_TABLE"));
        this.colIDField.setText(Globals.get().getString("MISC_TKPP_LPR_COL_ID"));
        this.colDatetimeField.setText(Globals.get().getString("MISC_TKPP_LPR_COL_TIME"));
        this.colCameraIDField.setText(Globals.get().getString("MISC_TKPP_LPR_COL_CAMERAID"));
        this.colLprField.setText(Globals.get().getString("MISC_TKPP_LPR_COL_NUMBER"));

        // The check box is read as a boolean, although panelToCfg writes it back as the integer 1
        // or 0.
        this.entryUseCheck.setSelected(Configuration.get().getValueBoolean("Misc.Tkpp.B.Enabled"));
        // Integers are shown as decimal text, for example 120 becomes "120". panelToCfg parses
        // that text back.
        this.entryXField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.B.X")));
        this.entryYField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.B.Y")));
        this.entryWField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.B.W")));
        this.entryHField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.B.H")));
        // Clamps negative stored IDs to 0, so -1 shows as 0.
        this.entryApSelectorPanel.setApID(Math.max(Configuration.get().getValueInt("Misc.Tkpp.B.AP"), 0));
        this.entryBgField.setText(Configuration.get().getValue("Misc.Tkpp.B.Bg"));
        // A null or empty value leaves both radios as they were.
        final String entryCardOrder = Configuration.get().getValue("Misc.Tkpp.B.CardOrder");
        if (entryCardOrder != null && !entryCardOrder.isEmpty()) {
            CarEmpOrder carEmpOrder = null;
            try {
                // valueOf needs an exact, case-sensitive match. "CAR_EMP" loads, but "car_emp"
                // throws and is logged, and the radios stay unchanged.
                carEmpOrder = CarEmpOrder.valueOf(entryCardOrder);
            } catch (IllegalArgumentException xIAE) {
                Common.logException(xIAE);
            }
            if (carEmpOrder != null) {
                // Selecting one radio in a ButtonGroup deselects the other, so only the matching
                // radio needs setSelected.
                if (CarEmpOrder.CAR_EMP.equals(carEmpOrder)) {
                    this.entryCardOrderCarEmpRadio.setSelected(true);
                } else {
                    this.entryCardOrderEmpCarRadio.setSelected(true);
                }
            }
        }
        // The three message areas are filled last. Each setText replaces the whole text of its
        // area.
        this.entryCarDenyArea.setText(Configuration.get().getValue("Misc.Tkpp.B.Msg.CarDeny"));
        this.entryCarBlackListArea.setText(Configuration.get().getValue("Misc.Tkpp.B.Msg.CarBlackList"));
        this.entryEmpBlackListArea.setText(Configuration.get().getValue("Misc.Tkpp.B.Msg.EmpBlackList"));

        // The exit side repeats the entry loading steps, using the A keys.
        this.exitUseCheck.setSelected(Configuration.get().getValueBoolean("Misc.Tkpp.A.Enabled"));
        this.exitXField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.A.X")));
        this.exitYField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.A.Y")));
        this.exitWField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.A.W")));
        this.exitHField.setText(String.valueOf(Configuration.get().getValueInt("Misc.Tkpp.A.H")));
        // Uses the same clamp as the entry side: a negative stored ID shows as 0.
        this.exitApSelectorPanel.setApID(Math.max(Configuration.get().getValueInt("Misc.Tkpp.A.AP"), 0));
        this.exitBgField.setText(Configuration.get().getValue("Misc.Tkpp.A.Bg"));
        // Follows the same rules as the entry order. Null, empty or unknown values leave the exit
        // radios unchanged, and unknown values are logged.
        final String exitCardOrder = Configuration.get().getValue("Misc.Tkpp.A.CardOrder");
        if (exitCardOrder != null && !exitCardOrder.isEmpty()) {
            CarEmpOrder carEmpOrder = null;
            try {
                carEmpOrder = CarEmpOrder.valueOf(exitCardOrder);
            } catch (IllegalArgumentException xIAE) {
                Common.logException(xIAE);
            }
            if (carEmpOrder != null) {
                if (CarEmpOrder.CAR_EMP.equals(carEmpOrder)) {
                    this.exitCardOrderCarEmpRadio.setSelected(true);
                } else {
                    this.exitCardOrderEmpCarRadio.setSelected(true);
                }
            }
        }
        this.exitCarDenyArea.setText(Configuration.get().getValue("Misc.Tkpp.A.Msg.CarDeny"));
        this.exitCarBlackListArea.setText(Configuration.get().getValue("Misc.Tkpp.A.Msg.CarBlackList"));
        this.exitEmpBlackListArea.setText(Configuration.get().getValue("Misc.Tkpp.A.Msg.EmpBlackList"));
    }

    /**
     * Parses trimmed text, so " 42 " gives 42. Any exception gives 0: a null argument, "", "abc",
     * or a value outside the int range such as "3000000000".
     */
    private int parseInt(final String numberString) {
        try {
            return Integer.parseInt(numberString.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes every control back to storage. Numbers pass through parseInt, so bad input is stored
     * as 0 rather than rejected.
     */
    @Override
    public void panelToCfg()
    {
        // The database settings go back into Globals under the same keys cfgToPanel read them
        // from.
        Globals.get().setString("MISC_TKPP_LPR_ODBCSTRING", this.odbcField.getText());
        Globals.get().setString("MISC_TKPP_LPR_TABLE", this.tableLogsField.getText());
        Globals.get().setString("MISC_TKPP_LPR_COL_ID", this.colIDField.getText());
        Globals.get().setString("MISC_TKPP_LPR_COL_TIME", this.colDatetimeField.getText());
        Globals.get().setString("MISC_TKPP_LPR_COL_CAMERAID", this.colCameraIDField.getText());
        Globals.get().setString("MISC_TKPP_LPR_COL_NUMBER", this.colLprField.getText());

        // The check box is stored as an integer, 1 when checked and 0 otherwise.
        Configuration.get().setValueInt("Misc.Tkpp.B.Enabled", this.entryUseCheck.isSelected() ? 1 : 0);
        // If the X field holds "abc", the key is set to 0, with no message shown.
        Configuration.get().setValueInt("Misc.Tkpp.B.X", parseInt(this.entryXField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.B.Y", parseInt(this.entryYField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.B.W", parseInt(this.entryWField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.B.H", parseInt(this.entryHField.getText()));
        // The clamp keeps the stored ID at 0 or above, whatever the selector returns.
        Configuration.get().setValueInt("Misc.Tkpp.B.AP", Math.max(this.entryApSelectorPanel.getApID(), 0));
        Configuration.get().setValue("Misc.Tkpp.B.Bg", this.entryBgField.getText());
        // Only the EmpCar radio is tested. So when neither radio is selected, for example after a
        // failed load, CAR_EMP is saved.
        Configuration.get().setValue(
                "Misc.Tkpp.B.CardOrder",
                this.entryCardOrderEmpCarRadio.isSelected() ? CarEmpOrder.EMP_CAR.name() : CarEmpOrder.CAR_EMP.name());
        Configuration.get().setValue("Misc.Tkpp.B.Msg.CarDeny", this.entryCarDenyArea.getText());
        Configuration.get().setValue("Misc.Tkpp.B.Msg.CarBlackList", this.entryCarBlackListArea.getText());
        Configuration.get().setValue("Misc.Tkpp.B.Msg.EmpBlackList", this.entryEmpBlackListArea.getText());

        // The exit side repeats the entry saving steps, using the A keys.
        Configuration.get().setValueInt("Misc.Tkpp.A.Enabled", this.exitUseCheck.isSelected() ? 1 : 0);
        Configuration.get().setValueInt("Misc.Tkpp.A.X", parseInt(this.exitXField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.A.Y", parseInt(this.exitYField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.A.W", parseInt(this.exitWField.getText()));
        Configuration.get().setValueInt("Misc.Tkpp.A.H", parseInt(this.exitHField.getText()));
        // Applies the same clamp to 0 as the entry AP ID.
        Configuration.get().setValueInt("Misc.Tkpp.A.AP", Math.max(this.exitApSelectorPanel.getApID(), 0));
        Configuration.get().setValue("Misc.Tkpp.A.Bg", this.exitBgField.getText());
        // As on the entry side, anything other than the EmpCar radio being selected stores
        // CAR_EMP.
        Configuration.get().setValue("Misc.Tkpp.A.CardOrder",
                             this.exitCardOrderEmpCarRadio.isSelected() ? CarEmpOrder.EMP_CAR.name() : CarEmpOrder.CAR_EMP.name());
        Configuration.get().setValue("Misc.Tkpp.A.Msg.CarDeny", this.exitCarDenyArea.getText());
        Configuration.get().setValue("Misc.Tkpp.A.Msg.CarBlackList", this.exitCarBlackListArea.getText());
        Configuration.get().setValue("Misc.Tkpp.A.Msg.EmpBlackList", this.exitEmpBlackListArea.getText());
    }

    /**
     * Always accepts the input, because panelToCfg already turns any unparseable number into 0.
     */
    @Override
    public boolean validateData()
    {
        return true;
    }

    /**
     * Opens an image picker owned by the window that contains this tab. If a file is picked, its
     * absolute path goes into entryBgField.
     */
    private void onEntryBgButtonClicked() {
        try {

            final File f = OpenImageDialog.execute(SwingUtilities.windowForComponent(this));
            // A null result means no file was chosen, so the field keeps its old text and no
            // change is reported.
            if (f == null) {
                return;
            }
            entryBgField.setText(f.getAbsolutePath());
            // This call is needed because entryBgField has no document listener. Without it, the
            // new path would not mark the tab as changed.
            paramsChanged();

        } catch (Exception xE) {
        }

    }

    /**
     * Works like onEntryBgButtonClicked, but fills exitBgField. Any exception is caught and
     * dropped, leaving the field as it was.
     */
    private void onExitBgButtonClicked() {
        try {

            final File f = OpenImageDialog.execute(SwingUtilities.windowForComponent(this));
            if (f == null) {
                return;
            }
            exitBgField.setText(f.getAbsolutePath());
            // As on the entry side, this is the only change notification for exitBgField.
            paramsChanged();

        } catch (Exception xE) {
        }

    }

}
