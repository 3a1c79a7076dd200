/*
 * Settings tab for printing badges. It lists each distinct badge width and height found in the
 * BADGES2 table and lets the user edit, per size, the printer, page size, margins, page layout,
 * cut lines and an optional print DPI. Each list row wraps one BadgePrintConfigItem, taken from
 * BadgePrintConfig when one exists for that size or built with defaults otherwise. Selecting a row
 * copies its item into the editors; editing marks the tab modified; Apply writes the editors back
 * into the item; panelToCfg saves all items through BadgePrintConfig. The suppressSpuriousChange
 * flag keeps values written by code from counting as user edits.
 */
package com.zennenia.tc.param.badges;

import com.zennenia.tc.Common;
import com.zennenia.tc.badges.base.Db267port;
import com.zennenia.tc.badges.generator.OptimizedPageLayout;
import com.zennenia.tc.badges.generator.PageLayout;
import com.zennenia.tc.badges.generator.SimplePageLayout;
import com.zennenia.tc.badges.ui.CordEditor;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.printer.PrinterChooser;
import com.zennenia.tc.tools.printer.PrintersManager;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Left side holds the one-column list of badge sizes. Right side holds the editors for the
 * selected size and is hidden while no row is selected.
 */
public class BadgeParamEditTab extends ParamEditTab {

    /**
     * Tab title, resolved once from the string resources when the class loads.
     */
    public static String NAME = Common.getStr("BadgePrinterParamEditTab.Title");

    protected JTable badgeSizesTable;
    /**
     * Reads straight from badgeSizesOverviewData. The list is shared rather than copied, so
     * refilling it and firing a data change redraws the table.
     */
    private final BadgeSizesTableModel badgeSizesTableModel;
    protected JPanel badgeSizesScrollPaneContent;
    protected JScrollPane badgeSizesScrollPane;

    private final JPanel rightPanel;

    protected JPanel printModePanel;

    protected JLabel printerName;
    protected PrinterChooser printerChooser;

    protected JPanel pageSizesPanel;

    protected JLabel pageWidth;
    protected JLabel lPageHeight;
    protected CordEditor wEditor;
    protected CordEditor hEditor;

    protected JPanel pageMarginsPanel;
    protected JLabel leftMargin;
    protected JLabel rightMargin;
    protected JLabel topMargin;
    protected JLabel bottomMargin;
    protected CordEditor leftMarginEditor;
    protected CordEditor rightMarginEditor;
    protected CordEditor topMarginEditor;
    protected CordEditor bottomMarginEditor;

    protected JPanel pageLayoutPanel;

    protected ButtonGroup pageLayoutButtonsGroup;
    protected JRadioButton layout1Button;
    protected JRadioButton layout2Button;
    protected JRadioButton layout3Button;

    /**
     * These layouts are not used to print here. updateLayoutButtons feeds them the current sizes
     * only to get an items-per-page count for each radio button label.
     */
    protected SimplePageLayout layout1 = new SimplePageLayout(PageLayout.BadgeOrientation.NOTROTATED);
    protected SimplePageLayout layout2 = new SimplePageLayout(PageLayout.BadgeOrientation.ROTATED);
    protected OptimizedPageLayout layout3 = new OptimizedPageLayout();

    protected JCheckBox linesCheck;

    protected JCheckBox chbDpi;
    protected JTextField dpiField;

    protected JPanel settingsButtonsPanel;
    protected JButton applyButton;
    protected JButton discardButton;

    /**
     * While true, setModified ignores every call, so values written into the editors by code do
     * not enable Apply and Discard. It starts true and stays so until a load finishes or
     * cfgToPanel clears it.
     */
    private boolean suppressSpuriousChange = true;

    /**
     * Table rows, one per distinct badge size in query order. This same list is shared with the
     * table model.
     */
    private final List<BadgeSizesTableOverviewData> badgeSizesOverviewData;

    /**
     * Index of the row whose item the editors show, or -1 for none. Every lookup into
     * badgeSizesOverviewData uses it directly as a list index.
     */
    private int lastSelectedRow = -1;
    /**
     * True once the user has changed an editor since the last load, apply or discard. It always
     * matches the enabled state of both buttons.
     */
    private boolean modified = false;

    /**
     * Rule for the DPI field: it must hold an integer of at least 1 and may not be empty.
     */
    private final IntValueTextFieldValidator dpiValidator;

    public BadgeParamEditTab() {
        Db267port.execute();

        setLayout(new BorderLayout());

        badgeSizesOverviewData = new ArrayList<>();

        dpiValidator = new IntValueTextFieldValidator();
        dpiValidator.allowEmptyValue(false);
        dpiValidator.setMin(1L);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

        printModePanel = new JPanel();
        printModePanel.setLayout(new BoxLayout(printModePanel, BoxLayout.Y_AXIS));
        printModePanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(),
                Common.getStr("BadgePrinterParamEditTab.printModePanel.Title")));

        pageSizesPanel = new JPanel();
        pageSizesPanel.setLayout(new BoxLayout(pageSizesPanel, BoxLayout.Y_AXIS));
        pageSizesPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(),
                Common.getStr("Badges.Generator.Page.Title")));

        pageMarginsPanel = new JPanel();
        pageMarginsPanel.setLayout(new BoxLayout(pageMarginsPanel, BoxLayout.Y_AXIS));
        pageMarginsPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(),
                Common.getStr("Badges.Generator.Print.MarginTitle")));

        pageLayoutPanel = new JPanel();
        pageLayoutPanel.setLayout(new BoxLayout(pageLayoutPanel, BoxLayout.Y_AXIS));
        pageLayoutPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(),
                Common.getStr("Badges.Generator.Layout.Title")));

        settingsButtonsPanel = new JPanel();
        settingsButtonsPanel.setLayout(new BoxLayout(settingsButtonsPanel, BoxLayout.X_AXIS));

        badgeSizesTableModel = new BadgeSizesTableModel(badgeSizesOverviewData);
        badgeSizesTable = new JTable(badgeSizesTableModel);
        badgeSizesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Runs on each selection change. If there are unsaved edits, the user picks apply or
        // discard; both act on the previous row, because lastSelectedRow is only updated
        // afterwards. Then the new row is loaded and the modified flag is cleared.
        badgeSizesTable.getSelectionModel().addListSelectionListener(e -> {
            if (modified) {
                if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    applyButton.doClick();
                } else {
                    discardButton.doClick();
                }
            }

            // Becomes -1 when the selection is cleared, which makes updateSettings hide the
            // settings panel.
            lastSelectedRow = badgeSizesTable.getSelectedRow();

            updateSettings();

            setModified(false);
        });

        badgeSizesScrollPaneContent = new JPanel(new BorderLayout());
        badgeSizesScrollPaneContent.add(badgeSizesTable, BorderLayout.CENTER);

        badgeSizesScrollPane = new JScrollPane(badgeSizesScrollPaneContent);
        badgeSizesScrollPane.setColumnHeaderView(null);

        leftPanel.add(badgeSizesScrollPane);

        printerName = new JLabel(Common.getStr("BadgePrinterParamEditTab.PrinterName"));
        printerChooser = new PrinterChooser("BadgeActivePrinter", PrintersManager.get());
        // Fills the chooser with the printers from PrintersManager. Any later pick marks the tab
        // modified.
        printerChooser.fillPrinters();
        printerChooser.setState(true);
        printerChooser.addActionListener((e) -> setModified(true));

        pageWidth = new JLabel(Common.getStr("Badges.Generator.Page.Width"));
        wEditor = new CordEditor();
        // The page size and margin editors all react alike: they recompute the layout estimates
        // from the new values, then mark the tab modified.
        wEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        lPageHeight = new JLabel(Common.getStr("Badges.Generator.Page.Height"));
        hEditor = new CordEditor();
        hEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        leftMargin = new JLabel(Common.getStr("Badges.Generator.Print.LeftMargin"));
        leftMarginEditor = new CordEditor();
        leftMarginEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        rightMargin = new JLabel(Common.getStr("Badges.Generator.Print.RightMargin"));
        rightMarginEditor = new CordEditor();
        rightMarginEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        topMargin = new JLabel(Common.getStr("Badges.Generator.Print.TopMargin"));
        topMarginEditor = new CordEditor();
        topMarginEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        bottomMargin = new JLabel(Common.getStr("Badges.Generator.Print.BottomMargin"));
        bottomMarginEditor = new CordEditor();
        bottomMarginEditor.addChangeListener((source, newValue) -> {
            updateLayoutButtons();
            setModified(true);
        });

        pageLayoutButtonsGroup = new ButtonGroup();
        layout1Button = new JRadioButton();
        // Any item change marks the tab modified. This includes the deselect event that the
        // ButtonGroup fires on the previously selected button.
        layout1Button.addItemListener(e -> setModified(true));

        layout2Button = new JRadioButton();
        layout2Button.addItemListener(e -> setModified(true));

        layout3Button = new JRadioButton();
        layout3Button.addItemListener(e -> setModified(true));

        pageLayoutButtonsGroup.add(layout1Button);
        pageLayoutButtonsGroup.add(layout2Button);
        pageLayoutButtonsGroup.add(layout3Button);

        linesCheck = new JCheckBox(Common.getStr("Badges.Generator.Layout.addLines"));
        // Cut lines add 2 to each badge dimension in the estimates, so the estimates are refreshed
        // when this box toggles.
        linesCheck.addItemListener(e -> {
            updateLayoutButtons();
            setModified(true);
        });

        chbDpi = new JCheckBox(Common.getStr("Badges.Generator.chbDpi.Text"));
        // The DPI field is shown only while the box is ticked. Revalidate lets the right panel lay
        // out again for the shown or hidden field.
        chbDpi.addItemListener(e -> {
            dpiField.setVisible(chbDpi.isSelected());
            rightPanel.revalidate();
            setModified(true);
        });

        dpiField = new TextFieldWithContextMenu();
        dpiField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> setModified(true)));
        dpiField.setVisible(false);

        applyButton = new JButton(Common.getStr("Common.apply"));
        // Copies every editor into the selected row's item in memory; nothing reaches storage
        // until panelToCfg. Nothing happens when no row is selected or when the DPI text fails
        // validation.
        applyButton.addActionListener(e -> {
            BadgeSizesTableOverviewData od = getSelectedBadgeSize();
            if (od == null || !dpiValidator.validate()) {
                return;
            }

            BadgePrintConfigItem item = od.getItem();
            // The print mode is always set to PRINTER, whatever the item held before.
            item.setPrintMode(BadgePrintConfigItem.PRINT_MODE.PRINTER);
            item.setPrinterName(printerChooser.getSelectedPrinterName());
            item.setLeftMargins(leftMarginEditor.getValue());
            item.setRightMargins(rightMarginEditor.getValue());
            item.setTopMargins(topMarginEditor.getValue());
            item.setBottomMargins(bottomMarginEditor.getValue());

            // With no radio button selected, the item keeps its previous layout id.
            if (layout1Button.isSelected()) {
                item.setLayoutId(1);
            } else if (layout2Button.isSelected()) {
                item.setLayoutId(2);
            } else if (layout3Button.isSelected()) {
                item.setLayoutId(3);
            }

            // Cut lines are stored as 1 and no lines as 0; updateSettings reads back only the
            // value 1 as ticked.
            item.setLineSeparation(linesCheck.isSelected() ? 1 : 0);
            item.setPageWidth(wEditor.getValue());
            item.setPageHeight(hEditor.getValue());
            // A value of 0 means no DPI override. When the box is ticked, the text has already
            // passed the validator above, so it parses to an integer of at least 1.
            item.setPrintDpi(chbDpi.isSelected() ? Integer.parseInt(dpiField.getText()) : 0);

            notifyChangeListeners();

            setModified(false);
        });

        discardButton = new JButton(Common.getStr("Common.cancel"));
        // Reloads the editors from the selected item, dropping every edit made since the last
        // apply.
        discardButton.addActionListener(e -> {
            updateSettings();
            setModified(false);
        });

        GuiHelper.setComponentSize(leftPanel, 200, 400, true, false);
        GuiHelper.setComponentSize(printerChooser, 200, 20, false, true);
        GuiHelper.setComponentSize(pageWidth, 75, 20, false, true);
        GuiHelper.setComponentSize(lPageHeight, 75, 20, false, true);
        GuiHelper.setComponentSize(wEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(hEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(chbDpi, 200, 20, true, true);
        GuiHelper.setComponentSize(dpiField, 50, 20, false, true);
        GuiHelper.setComponentSize(leftMargin, 75, 20, false, true);
        GuiHelper.setComponentSize(rightMargin, 75, 20, false, true);
        GuiHelper.setComponentSize(topMargin, 75, 20, false, true);
        GuiHelper.setComponentSize(bottomMargin, 75, 20, false, true);
        GuiHelper.setComponentSize(leftMarginEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(rightMarginEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(topMarginEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(bottomMarginEditor, 150, 20, false, true);
        GuiHelper.setComponentSize(applyButton, 100, 30, true, true);
        GuiHelper.setComponentSize(discardButton, 100, 30, true, true);

        GuiHelper.setComponentSize(printModePanel, 250, 60, false, true);
        GuiHelper.setComponentSize(pageSizesPanel, 250, 80, false, true);
        GuiHelper.setComponentSize(pageLayoutPanel, 250, 140, false, true);
        GuiHelper.setComponentSize(pageMarginsPanel, 250, 130, false, true);
        GuiHelper.setComponentSize(settingsButtonsPanel, 250, 30, false, true);

        Box fileBox = new Box(BoxLayout.X_AXIS);
        fileBox.add(Box.createHorizontalStrut(5));
        fileBox.add(Box.createHorizontalGlue());
        fileBox.add(Box.createHorizontalStrut(5));

        Box printerBox = new Box(BoxLayout.X_AXIS);
        printerBox.add(Box.createHorizontalStrut(5));
        printerBox.add(Box.createHorizontalGlue());
        printerBox.add(Box.createHorizontalStrut(5));

        Box printerSelectorBox = new Box(BoxLayout.X_AXIS);
        printerSelectorBox.add(Box.createHorizontalStrut(15));
        printerSelectorBox.add(printerChooser);
        printerSelectorBox.add(Box.createHorizontalGlue());
        printerSelectorBox.add(Box.createHorizontalStrut(5));

        printModePanel.add(Box.createVerticalGlue());
        printModePanel.add(printerBox);
        printModePanel.add(printerSelectorBox);
        printModePanel.add(Box.createVerticalGlue());

        Box widthSettingsBox = new Box(BoxLayout.X_AXIS);
        widthSettingsBox.add(Box.createHorizontalStrut(5));
        widthSettingsBox.add(pageWidth);
        widthSettingsBox.add(Box.createHorizontalStrut(2));
        widthSettingsBox.add(Box.createHorizontalGlue());
        widthSettingsBox.add(wEditor);
        widthSettingsBox.add(Box.createHorizontalStrut(5));

        Box heightSettingsBox = new Box(BoxLayout.X_AXIS);
        heightSettingsBox.add(Box.createHorizontalStrut(5));
        heightSettingsBox.add(lPageHeight);
        heightSettingsBox.add(Box.createHorizontalStrut(2));
        heightSettingsBox.add(Box.createHorizontalGlue());
        heightSettingsBox.add(hEditor);
        heightSettingsBox.add(Box.createHorizontalStrut(5));

        pageSizesPanel.add(Box.createVerticalGlue());
        pageSizesPanel.add(widthSettingsBox);
        pageSizesPanel.add(heightSettingsBox);
        pageSizesPanel.add(Box.createVerticalGlue());

        Box leftMarginBox = new Box(BoxLayout.X_AXIS);
        leftMarginBox.add(Box.createHorizontalStrut(5));
        leftMarginBox.add(leftMargin);
        leftMarginBox.add(Box.createHorizontalGlue());
        leftMarginBox.add(leftMarginEditor);
        leftMarginBox.add(Box.createHorizontalStrut(5));

        Box rightMarginBox = new Box(BoxLayout.X_AXIS);
        rightMarginBox.add(Box.createHorizontalStrut(5));
        rightMarginBox.add(rightMargin);
        rightMarginBox.add(Box.createHorizontalGlue());
        rightMarginBox.add(rightMarginEditor);
        rightMarginBox.add(Box.createHorizontalStrut(5));

        Box topMarginBox = new Box(BoxLayout.X_AXIS);
        topMarginBox.add(Box.createHorizontalStrut(5));
        topMarginBox.add(topMargin);
        topMarginBox.add(Box.createHorizontalGlue());
        topMarginBox.add(topMarginEditor);
        topMarginBox.add(Box.createHorizontalStrut(5));

        Box bottomMarginBox = new Box(BoxLayout.X_AXIS);
        bottomMarginBox.add(Box.createHorizontalStrut(5));
        bottomMarginBox.add(bottomMargin);
        bottomMarginBox.add(Box.createHorizontalGlue());
        bottomMarginBox.add(bottomMarginEditor);
        bottomMarginBox.add(Box.createHorizontalStrut(5));

        pageMarginsPanel.add(Box.createVerticalGlue());
        pageMarginsPanel.add(leftMarginBox);
        pageMarginsPanel.add(rightMarginBox);
        pageMarginsPanel.add(topMarginBox);
        pageMarginsPanel.add(bottomMarginBox);
        pageMarginsPanel.add(Box.createVerticalGlue());

        Box layout1Box = new Box(BoxLayout.X_AXIS);
        layout1Box.add(layout1Button);
        layout1Box.add(Box.createHorizontalGlue());

        Box layout2Box = new Box(BoxLayout.X_AXIS);
        layout2Box.add(layout2Button);
        layout2Box.add(Box.createHorizontalGlue());

        Box layout3Box = new Box(BoxLayout.X_AXIS);
        layout3Box.add(layout3Button);
        layout3Box.add(Box.createHorizontalGlue());

        Box linesBox = new Box(BoxLayout.X_AXIS);
        linesBox.add(linesCheck);
        linesBox.add(Box.createHorizontalGlue());

        pageLayoutPanel.add(layout1Box);
        pageLayoutPanel.add(Box.createVerticalStrut(5));
        pageLayoutPanel.add(layout2Box);
        pageLayoutPanel.add(Box.createVerticalStrut(5));
        pageLayoutPanel.add(layout3Box);
        pageLayoutPanel.add(Box.createVerticalStrut(10));
        pageLayoutPanel.add(linesBox);
        pageLayoutPanel.add(Box.createVerticalGlue());

        settingsButtonsPanel.add(Box.createHorizontalGlue());
        settingsButtonsPanel.add(applyButton);
        settingsButtonsPanel.add(Box.createHorizontalStrut(5));
        settingsButtonsPanel.add(discardButton);
        settingsButtonsPanel.add(Box.createHorizontalStrut(5));

        Box subSettingsBox1 = new Box(BoxLayout.X_AXIS);
        subSettingsBox1.add(printModePanel);
        subSettingsBox1.add(Box.createHorizontalGlue());

        Box subSettingsBox2 = new Box(BoxLayout.X_AXIS);
        subSettingsBox2.add(pageLayoutPanel);
        subSettingsBox2.add(Box.createHorizontalGlue());

        Box subSettingsBox3 = new Box(BoxLayout.X_AXIS);

        Box pageSizesBox = new Box(BoxLayout.Y_AXIS);
        pageSizesBox.add(pageSizesPanel);
        pageSizesBox.add(Box.createVerticalGlue());

        Box pageMarginsBox = new Box(BoxLayout.Y_AXIS);
        pageMarginsBox.add(pageMarginsPanel);
        pageMarginsBox.add(Box.createVerticalGlue());

        subSettingsBox3.add(pageSizesBox);
        subSettingsBox3.add(Box.createHorizontalStrut(5));
        subSettingsBox3.add(pageMarginsBox);
        subSettingsBox3.add(Box.createHorizontalGlue());

        Box subSettingsBox4 = new Box(BoxLayout.X_AXIS);
        subSettingsBox4.add(Box.createHorizontalStrut(5));
        subSettingsBox4.add(chbDpi);
        subSettingsBox4.add(Box.createHorizontalStrut(2));
        subSettingsBox4.add(dpiField);
        subSettingsBox4.add(Box.createHorizontalStrut(5));

        Box settingsBox = new Box(BoxLayout.Y_AXIS);
        settingsBox.add(subSettingsBox1);
        settingsBox.add(Box.createVerticalStrut(5));
        settingsBox.add(subSettingsBox2);
        settingsBox.add(Box.createVerticalStrut(5));
        settingsBox.add(subSettingsBox3);
        settingsBox.add(GuiHelper.createGlueBox(BoxLayout.X_AXIS, subSettingsBox4, true, 0, 0));
        settingsBox.add(Box.createVerticalStrut(5));
        settingsBox.add(settingsButtonsPanel);
        settingsBox.add(Box.createVerticalGlue());

        GuiHelper.setComponentSize(settingsBox, 505, 450, true, true);

        rightPanel.add(settingsBox);
        rightPanel.add(Box.createVerticalGlue());

        leftPanel.add(badgeSizesScrollPane);

        mainPanel.add(leftPanel);
        mainPanel.add(Box.createHorizontalStrut(20));
        mainPanel.add(rightPanel);
        mainPanel.add(Box.createHorizontalGlue());

        add(mainPanel, BorderLayout.CENTER);

        // Both buttons start disabled; setModified is the only place that enables them.
        applyButton.setEnabled(false);
        discardButton.setEnabled(false);

        // The config must be loaded before the table is filled, since tryLoadItemFromConfig looks
        // up each size in it.
        BadgePrintConfig.load();

        // The database query and the first settings load run later on the Swing event thread,
        // after the constructor returns. With no row selected yet, updateSettings just hides the
        // right panel.
        SwingUtilities.invokeLater(() -> {
            updateBadgeSizesTableFromDb();
            updateSettings();
        });

        dpiValidator.bindTo(dpiField);
    }

    @Override
    public void cfgToPanel() {
        // Ends the suppression that has been in force since construction, so edits made from here
        // on mark the tab modified.
        suppressSpuriousChange = false;
    }

    @Override
    public void panelToCfg() {
        // The user is asked only when there are unsaved edits. Otherwise the apply path is taken,
        // which has no effect while Apply is disabled.
        boolean saveChanges = true;
        if (containsUnsavedChanges()) {
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
        }

        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }
        // Saves the item of every row, not only the selected one, whatever the user answered.
        BadgePrintConfig.save(getItems());
        Db267port.suppressGlobal();
    }

    @Override
    public boolean validateData() {
        // Only the DPI field is checked; the other editors have no validation here.
        return dpiValidator.validate();
    }

    @Override
    public boolean containsUnsavedChanges() {
        return modified;
    }

    /**
     * Routed through the button so the same listener code runs. Swing's doClick fires no action
     * while the button is disabled, so this works only while modified is true.
     */
    @Override
    public void discardChanges() {
        discardButton.doClick();
    }

    /**
     * Like discardChanges, this goes through the button and acts only while Apply is enabled, that
     * is, while modified is true.
     */
    @Override
    public void applyChanges() {
        applyButton.doClick();
    }

    /**
     * Copies the selected row's item into every editor, or hides the right panel when no row is
     * selected. Suppression is on during the copy, so the editors' own change listeners do not
     * mark the tab modified.
     */
    protected void updateSettings() {
        if (!isBadgeSizeSelected()) {
            rightPanel.setVisible(false);
        } else {
            suppressSpuriousChange = true;

            BadgePrintConfigItem selectedItem = badgeSizesOverviewData.get(lastSelectedRow).getItem();

            printerChooser.selectPrinterWithName(selectedItem.getPrinterName());
            wEditor.setValue(selectedItem.getPageWidth());
            hEditor.setValue(selectedItem.getPageHeight());
            leftMarginEditor.setValue(selectedItem.getLeftMargins());
            rightMarginEditor.setValue(selectedItem.getRightMargins());
            topMarginEditor.setValue(selectedItem.getTopMargins());
            bottomMarginEditor.setValue(selectedItem.getBottomMargins());
            linesCheck.setSelected(selectedItem.getLineSeparation() == 1);

            // A DPI of 0 or less means none is set. The field is then prefilled with 300, so it
            // holds a number the validator accepts if the box is ticked later.
            if (selectedItem.getPrintDpi() > 0) {
                chbDpi.setSelected(true);
                dpiField.setText(String.valueOf(selectedItem.getPrintDpi()));
            } else {
                chbDpi.setSelected(false);
                dpiField.setText("300");
            }

            // The estimates are refreshed for this item's sizes first, because updateLayoutButtons
            // picks a radio button itself. The stored layout id below then replaces that pick when
            // it is 1, 2 or 3.
            updateLayoutButtons();

            if (selectedItem.getLayoutId() == 1) {
                layout1Button.setSelected(true);
            } else if (selectedItem.getLayoutId() == 2) {
                layout2Button.setSelected(true);
            } else if (selectedItem.getLayoutId() == 3) {
                layout3Button.setSelected(true);
            }

            rightPanel.setVisible(true);

            suppressSpuriousChange = false;
        }
    }

    /**
     * Rebuilds the row list from the distinct WIDTH and HEIGHT pairs in BADGES2, ordered by width.
     * A query failure is logged and keeps the rows read before it. The selected row index is not
     * reset here.
     */
    protected void updateBadgeSizesTableFromDb() {
        suppressSpuriousChange = true;
        badgeSizesOverviewData.clear();

        boolean haveItemsNotInConfig = false;

        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet resultSet = connection.query("SELECT WIDTH,HEIGHT FROM BADGES2 GROUP BY WIDTH,HEIGHT ORDER BY WIDTH ASC");
            while (resultSet.next()) {
                BadgeSizesTableOverviewData od = new BadgeSizesTableOverviewData(resultSet);
                // Sizes with no stored config keep the defaults set by
                // BadgeSizesTableOverviewData.
                if (!od.tryLoadItemFromConfig()) {
                    haveItemsNotInConfig = true;
                }
                badgeSizesOverviewData.add(od);
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            // The connection goes back to the pool whether or not the query fails.
            SqlPool.release(connection);
        }

        badgeSizesTableModel.fireTableDataChanged();

        suppressSpuriousChange = false;

        // When any size is new, panelToCfg saves the whole list at once, so the defaults for those
        // sizes are stored.
        if (haveItemsNotInConfig) {
            panelToCfg();
        }
    }

    /**
     * Ignored during suppression or when the flag already has the requested value. Otherwise it
     * stores the flag and enables or disables Apply and Discard to match.
     */
    protected void setModified(boolean modified) {
        if (suppressSpuriousChange || this.modified == modified) {
            return;
        }

        this.modified = modified;
        applyButton.setEnabled(modified);
        discardButton.setEnabled(modified);
    }

    /**
     * Returns null when no row is selected, which makes Apply return early.
     */
    private BadgeSizesTableOverviewData getSelectedBadgeSize() {
        return lastSelectedRow > -1 ? badgeSizesOverviewData.get(lastSelectedRow) : null;
    }

    protected boolean isBadgeSizeSelected() {
        return lastSelectedRow > -1;
    }

    /**
     * Collects each row's item in table order for BadgePrintConfig.save. These are the live item
     * objects held by the rows.
     */
    protected Vector<BadgePrintConfigItem> getItems() {
        Vector<BadgePrintConfigItem> result = new Vector<>();
        for (BadgeSizesTableOverviewData od : badgeSizesOverviewData) {
            result.add(od.getItem());
        }
        return result;
    }

    /**
     * Pushes the current margins, page size and badge size into all three layouts and writes each
     * layout's items-per-page count into its radio button label. It needs a selected row, since
     * lastSelectedRow indexes the list directly.
     */
    protected void updateLayoutButtons() {
        layout1.setPageMargins(leftMarginEditor.getValue(), rightMarginEditor.getValue(), topMarginEditor.getValue(), bottomMarginEditor.getValue());
        layout2.setPageMargins(leftMarginEditor.getValue(), rightMarginEditor.getValue(), topMarginEditor.getValue(), bottomMarginEditor.getValue());
        layout3.setPageMargins(leftMarginEditor.getValue(), rightMarginEditor.getValue(), topMarginEditor.getValue(), bottomMarginEditor.getValue());

        BadgePrintConfigItem selectedItem = badgeSizesOverviewData.get(lastSelectedRow).getItem();

        int badgeWidth = selectedItem.getTemplateWidth();
        int badgeHeight = selectedItem.getTemplateHeight();
        // With cut lines, each badge dimension grows by 2 for the estimate; for example, 850×540
        // becomes 852×542.
        if (linesCheck.isSelected()) {
            badgeWidth += 2;
            badgeHeight += 2;
        }

        int pageWidth = wEditor.getValue();
        int pageHeight = hEditor.getValue();

        layout1.setBadgeWidth(badgeWidth);
        layout1.setBadgeHeight(badgeHeight);
        layout1.setPageWidth(pageWidth);
        layout1.setPageHeight(pageHeight);

        layout2.setBadgeWidth(badgeWidth);
        layout2.setBadgeHeight(badgeHeight);
        layout2.setPageWidth(pageWidth);
        layout2.setPageHeight(pageHeight);

        layout3.setBadgeWidth(badgeWidth);
        layout3.setBadgeHeight(badgeHeight);
        layout3.setPageWidth(pageWidth);
        layout3.setPageHeight(pageHeight);

        int est1 = layout1.getItemsPerPage();
        int est2 = layout2.getItemsPerPage();
        int est3 = layout3.getItemsPerPage();

        layout1Button.setText(Common.getStr("Badges.Generator.Layout.1")
                + " (" + Common.getStr("Badges.Generator.Layout.estPrefix") + " " + est1 + " " + Common.getStr("Badges.Generator.Layout.estPostfix") + ")");
        layout2Button.setText(Common.getStr("Badges.Generator.Layout.2")
                + " (" + Common.getStr("Badges.Generator.Layout.estPrefix") + " " + est2 + " " + Common.getStr("Badges.Generator.Layout.estPostfix") + ")");
        layout3Button.setText(Common.getStr("Badges.Generator.Layout.3")
                + " (" + Common.getStr("Badges.Generator.Layout.estPrefix") + " " + est3 + " " + Common.getStr("Badges.Generator.Layout.estPostfix") + ")");

        // The optimized layout is offered only when it fits strictly more badges than both simple
        // ones. With counts 4, 6 and 6 it stays hidden, because it does not beat layout 2.
        layout3Button.setVisible(est3 > est1 && est3 > est2);

        // If the optimized layout is hidden but still selected, it is replaced by whichever simple
        // layout fits more, with layout 1 winning a tie.
        if (!layout3Button.isVisible() && layout3Button.isSelected()) {
            if (est1 >= est2) {
                layout1Button.setSelected(true);
            } else {
                layout2Button.setSelected(true);
            }
        }

        // Final pick: layout 1 when it fits at least one badge, or when layout 2 fits none and the
        // optimized layout is hidden. Otherwise layout 2 when it fits any, then the optimized
        // layout if shown. For example, counts 0, 3 and 5 show layout 3, fail the first test and
        // select layout 2.
        if (est1 > 0 || (est2 == 0 && !layout3Button.isVisible())) {
            layout1Button.setSelected(true);
        } else {
            if (est2 > 0 || (est1 == 0 && !layout3Button.isVisible())) {
                layout2Button.setSelected(true);
            } else {
                if (layout3Button.isVisible()) {
                    if (est3 > 0) {
                        layout3Button.setSelected(true);
                    } else {
                        if (est1 != 0) {
                            layout1Button.setSelected(true);
                        } else {
                            if (est2 != 0) {
                                layout2Button.setSelected(true);
                            } else {
                                layout1Button.setSelected(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One table row: a badge size plus the print settings item used for it. The item is replaced
     * wholesale when a stored config exists, so getItem can return a different object after
     * tryLoadItemFromConfig.
     */
    private static class BadgeSizesTableOverviewData {

        private BadgePrintConfigItem item = new BadgePrintConfigItem();

        /**
         * Builds a row from the result set's current row. Each column is read separately, so a
         * failure on one is logged and leaves that template dimension as the new item had it. The
         * page starts the same size as the badge.
         */
        public BadgeSizesTableOverviewData(ResultSet resultSet) {
            // Applies the default print settings before the sizes are read.
            this();
            try {
                item.setTemplateWidth(resultSet.getInt("WIDTH"));
            } catch (SQLException e) {
                Common.logException(e);
            }
            try {
                item.setTemplateHeight(resultSet.getInt("HEIGHT"));
            } catch (SQLException e) {
                Common.logException(e);
            }

            item.setPageWidth(item.getTemplateWidth());
            item.setPageHeight(item.getTemplateHeight());
        }

        public BadgeSizesTableOverviewData() {
            // Defaults for a size with no stored config: printer mode, zero margins, layout 1, no
            // cut lines and no DPI override.
            item.setPrintMode(BadgePrintConfigItem.PRINT_MODE.PRINTER);
            item.setLeftMargins(0);
            item.setRightMargins(0);
            item.setTopMargins(0);
            item.setBottomMargins(0);
            item.setLayoutId(1);
            item.setLineSeparation(0);
            item.setPrintDpi(0);
        }

        /**
         * Looks up a stored item for this exact template width and height. On a match the stored
         * object takes over this row and true is returned; otherwise the default item stays.
         */
        public boolean tryLoadItemFromConfig() {
            BadgePrintConfigItem configItem = BadgePrintConfig.getForSize(item.getTemplateWidth(), item.getTemplateHeight());
            if (configItem != null) {
                item = configItem;
                return true;
            }
            return false;
        }

        /**
         * Converts template units to centimetres as value / 254 × 2.54, which equals value / 100.
         * For example, 850×540 shows as 8.50×5.40 followed by the centimetre unit string, using
         * the default locale's decimal separator.
         */
        public String getDisplayableString() {
            double dpi = 254.0;
            return String.format("%.2f×%.2f %s",
                    item.getTemplateWidth() / dpi * 2.54f,
                    item.getTemplateHeight() / dpi * 2.54f,
                    Common.getStr("Common.unit.Cm"));
        }

        public BadgePrintConfigItem getItem() {
            return item;
        }
    }

    /**
     * Single-column view over the shared row list. Cells stay read-only because AbstractTableModel
     * reports no cell as editable by default.
     */
    private static class BadgeSizesTableModel extends AbstractTableModel {

        private final List<BadgeSizesTableOverviewData> list;

        public BadgeSizesTableModel(List<BadgeSizesTableOverviewData> list) {
            this.list = list;
        }

        @Override
        public int getRowCount() {
            return list.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range requests return null rather than throwing.
            if (columnIndex != 0 || rowIndex >= list.size() || rowIndex < 0) {
                return null;
            }

            return list.get(rowIndex).getDisplayableString();
        }
    }
}
