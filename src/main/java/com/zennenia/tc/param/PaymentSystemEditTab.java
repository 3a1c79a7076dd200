/*
 * Builds and runs a Swing settings tab for the pay desk. The tab loads values from the Globals and
 * Configuration stores into its fields, lets the user edit them, and writes them back.
 * initComponents lays out every component with absolute coordinates in three groups: a printer
 * panel, an FR_RETAIL_01K panel, and a scrolling panel of settings shared by all print methods.
 * Two combo handlers move these groups around. The print-method handler attaches at most one
 * device panel and resizes the scroll pane, and the withdraw-mode handler shows or hides the
 * restriction boxes. The intended order is cfgToPanel, then edits, then validateData, then
 * panelToCfg, because panelToCfg calls Integer.parseInt on field text and throws on anything that
 * is not an integer.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.pay.PayCheck;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundConditionEffectEditor;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.printer.PrinterChooser;
import com.zennenia.tc.tools.printer.PrintersManager;
import com.zennenia.tc.tools.validation.ComPortValueTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

public class PaymentSystemEditTab extends ParamEditTab {

    /**
     * Localized tab title, looked up once when the class is initialized.
     */
    public static String NAME = Common.getStr("PaymentSystemParamEditTab.Title");

    /**
     * Holds every PayCheck.PrintMethod constant; the selected one decides which device panel is
     * attached and where the common scroll pane sits.
     */
    private FilterableComboBox printMethodCombo;
    /**
     * Printer-only fields (printer name, check width and four margins); attached to the tab only
     * while PRINTER is selected.
     */
    private JPanel paramsPanel;
    /**
     * COM port and password fields, attached only while FR_RETAIL_01K is selected.
     */
    private JPanel frParamsPanel;
    /**
     * Content of the scroll pane; holds the settings that apply whatever print method is chosen.
     */
    private JPanel commonParamsPanel;
    /**
     * Wraps the restriction check boxes; it is a child of commonParamsPanel only while the
     * withdraw mode is ALL.
     */
    private JPanel commonRestrictionsParamsPanel;
    /**
     * Each restrictionCheckN is saved as PAYDESK_LITE_REJECT_REASONN; box 2 sits above the titled
     * border and the other five inside it.
     */
    private JCheckBox restrictionCheck1;
    private JCheckBox restrictionCheck2;
    private JCheckBox restrictionCheck3;
    private JCheckBox restrictionCheck4;
    private JCheckBox restrictionCheck5;
    private JCheckBox restrictionCheck6;
    /**
     * Holds the refill text and the two sound editors; its vertical position is set by
     * onPaydeskLiteModeChanged.
     */
    private JPanel commonBottomParamsPanel;
    private JScrollPane commonParamsSP;
    /**
     * Top of the scroll pane when the printer panel is shown, computed from the printer rows in
     * initComponents (185 with the current rows).
     */
    private int yCommonForParams = 0;
    /**
     * Top of the scroll pane when the FR panel is shown: panel top 35 plus its height 45 plus a 5
     * pixel gap.
     */
    private int yCommonForFr = 0;

    /**
     * Y positions of commonBottomParamsPanel inside commonParamsPanel; ONE_SELECTED puts it where
     * the restriction panel would be, ALL puts it 125 pixels lower, below that panel.
     */
    private int commonYForOneSelected;
    private int commonYForAll;

    // COMMON
    private JSpinner fontSpinner; // COMMON
    private PrinterChooser printerChooser; // PRINTER
    private JTextField checkWidth; // PRINTER
    private IntValueTextFieldValidator checkWidthValidator; // PRINTER
    private JTextField checkTopMargin; // PRINTER
    private IntValueTextFieldValidator checkTMarginValidator; // PRINTER
    private JTextField checkLeftMargin; // PRINTER
    private IntValueTextFieldValidator checkLMarginValidator; // PRINTER
    private JTextField checkRightMargin; // PRINTER
    private IntValueTextFieldValidator checkRMarginValidator; // PRINTER
    private JTextField checkBottomMargin; // PRINTER
    private IntValueTextFieldValidator checkBMarginValidator; // PRINTER
    private JTextArea empInfoTextArea; // COMMON
    private JCheckBox useHtmlCheckBox; // COMMON
    private JTextField gridCellSizeField; // COMMON
    private IntValueTextFieldValidator cellSizeValidator; // COMMON
    private JSpinner gridCellFontSizeSpinner; // COMMON
    private JCheckBox showAvailableNowOnlyItemsCheck; // COMMON
    private FilterableComboBox menusItemsDisplayMode; // COMMON
    private JCheckBox payDeskTabLiteShowEmpInfoCheckBox; // COMMON
    private FilterableComboBox withdrawFromPaydeskLiteMode; // COMMON
    private JLabel payCheckRefillTextLabel; // COMMON, shown only for PRINTER and FR_RETAIL_01K
    private JTextField payCheckRefillTextField; // COMMON, shown only for PRINTER and FR_RETAIL_01K
    private JTextField frRetail01KComPortField; // FrRetail01K
    private ComPortValueTextFieldValidator frRetail01KComPortValidator; // FrRetail01K
    private JTextField frRetail01KPasswordField; // FrRetail01K
    private IntValueTextFieldValidator frRetail01KPasswordValidator; // FrRetail01K

    private SoundConditionEffectEditor successSoundEditor; // COMMON
    private SoundConditionEffectEditor failSoundEditor; // COMMON
    /**
     * Loading calls setText and setSelected on listened components, which fire the listeners;
     * without this flag a freshly loaded tab would report itself as changed.
     */
    private boolean suppressSpuriousChange = true; // no change notifications until cfgToPanel has run

    /**
     * Builds the components only; no stored values are shown until cfgToPanel runs.
     */
    public PaymentSystemEditTab() {
        super();
        initComponents();
    }

    /**
     * Every container uses a null layout, so each bound is hand-placed; y accumulates row tops in
     * 25 pixel steps and is reset to 0 whenever a new container starts.
     */
    private void initComponents() {
        setLayout(null);
        paramsPanel = new JPanel(null);
        paramsPanel.setLocation(0, 35);
        frParamsPanel = new JPanel(null);
        frParamsPanel.setLocation(0, 35);

        // All three listener kinds funnel into onChange so the suppression flag applies to every
        // edit the same way.
        ActionListener actionListener = e -> onChange();
        ChangeListener changeListener = e -> onChange();
        DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> onChange());

        printMethodCombo = new FilterableComboBox();
        printMethodCombo.setBounds(20, 10, 450, 20);
        add(printMethodCombo);
        for (PayCheck.PrintMethod printMethod: PayCheck.PrintMethod.values()) {
            printMethodCombo.addItem(printMethod);
        }
        // Attached after the items are added; the handler uses components created further down,
        // such as commonParamsSP and payCheckRefillTextLabel, which are still null at this point.
        printMethodCombo.addActionListener(e -> onPrinterTypeChanged());

        int y = 0;
        JLabel printerName = new JLabel(Common.getStr("BadgePrinterParamEditTab.PrinterName"));
        printerName.setBounds(20, y, 150, 20);
        printerName.setEnabled(false);
        paramsPanel.add(printerName);
        // Uses the same "CheckActivePrinter" key that panelToCfg writes the chosen printer name
        // under.
        printerChooser = new PrinterChooser("CheckActivePrinter", PrintersManager.get());
        printerChooser.fillPrinters();
        printerChooser.setBounds(170, y, 380, 20);
        paramsPanel.add(printerChooser);
        printerChooser.setState(true);
        printerChooser.addActionListener(actionListener);

        // checkWidth
        y += 25;
        JLabel checkWidthLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.CheckWidth"));
        checkWidthLabel.setBounds(20, y, 150, 20);
        paramsPanel.add(checkWidthLabel);
        checkWidth = new TextFieldWithContextMenu();
        checkWidth.setBounds(170, y, 50, 20);
        paramsPanel.add(checkWidth);
        checkWidth.getDocument().addDocumentListener(documentListener);
        // Margin and width validators only set a minimum of 0; validateData reports all five with
        // one shared message.
        checkWidthValidator = new IntValueTextFieldValidator();
        checkWidthValidator.setMin(0L);
        checkWidthValidator.bindTo(checkWidth);
        // checkTopMargin
        y += 25;
        JLabel checkTopMarginLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.CheckTopMargin"));
        checkTopMarginLabel.setBounds(20, y, 150, 20);
        paramsPanel.add(checkTopMarginLabel);
        checkTopMargin = new TextFieldWithContextMenu();
        checkTopMargin.setBounds(170, y, 50, 20);
        paramsPanel.add(checkTopMargin);
        checkTopMargin.getDocument().addDocumentListener(documentListener);
        checkTMarginValidator = new IntValueTextFieldValidator();
        checkTMarginValidator.setMin(0L);
        checkTMarginValidator.bindTo(checkTopMargin);
        // checkLeftMargin
        y += 25;
        JLabel checkLeftMarginLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.CheckLeftMargin"));
        checkLeftMarginLabel.setBounds(20, y, 150, 20);
        paramsPanel.add(checkLeftMarginLabel);
        checkLeftMargin = new TextFieldWithContextMenu();
        checkLeftMargin.setBounds(170, y, 50, 20);
        paramsPanel.add(checkLeftMargin);
        checkLeftMargin.getDocument().addDocumentListener(documentListener);
        checkLMarginValidator = new IntValueTextFieldValidator();
        checkLMarginValidator.setMin(0L);
        checkLMarginValidator.bindTo(checkLeftMargin);
        // checkRightMargin
        y += 25;
        JLabel checkRightMarginLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.CheckRightMargin"));
        checkRightMarginLabel.setBounds(20, y, 150, 20);
        paramsPanel.add(checkRightMarginLabel);
        checkRightMargin = new TextFieldWithContextMenu();
        checkRightMargin.setBounds(170, y, 50, 20);
        paramsPanel.add(checkRightMargin);
        checkRightMargin.getDocument().addDocumentListener(documentListener);
        checkRMarginValidator = new IntValueTextFieldValidator();
        checkRMarginValidator.setMin(0L);
        checkRMarginValidator.bindTo(checkRightMargin);
        // checkBottomMargin
        y += 25;
        JLabel checkBottomMarginLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.CheckBottomMargin"));
        checkBottomMarginLabel.setBounds(20, y, 150, 20);
        paramsPanel.add(checkBottomMarginLabel);
        checkBottomMargin = new TextFieldWithContextMenu();
        checkBottomMargin.setBounds(170, y, 50, 20);
        paramsPanel.add(checkBottomMargin);
        checkBottomMargin.getDocument().addDocumentListener(documentListener);
        checkBMarginValidator = new IntValueTextFieldValidator();
        checkBMarginValidator.setMin(0L);
        checkBMarginValidator.bindTo(checkBottomMargin);
        // Adds the last row's height: rows start at 0, 25, 50, 75, 100 and 125, so the panel is
        // 125 + 20 = 145 pixels tall.
        y += 20;
        paramsPanel.setSize(570, y);

        // The panel starts at 35 and is 145 tall, so it ends at 180; the common pane then starts
        // at 180 + 5 = 185.
        y += 35;
        yCommonForParams = y + 5;

        // FrRetail01K parameters
        JLabel frRetail01KComPortLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.FrRetail01K.ComPort"));
        frRetail01KComPortLabel.setBounds(20, 0, 150, 20);
        frParamsPanel.add(frRetail01KComPortLabel);
        // Default text matches the fallback cfgToPanel uses when no COM port is stored.
        frRetail01KComPortField = new TextFieldWithContextMenu("COM1");
        frRetail01KComPortField.setBounds(170, 0, 300, 20);
        frParamsPanel.add(frRetail01KComPortField);
        frRetail01KComPortField.getDocument().addDocumentListener(documentListener);
        frRetail01KComPortValidator = new ComPortValueTextFieldValidator();
        frRetail01KComPortValidator.bindTo(frRetail01KComPortField);
        JLabel frRetail01KPasswordLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.FrRetail01K.Password"));
        frRetail01KPasswordLabel.setBounds(20, 25, 150, 20);
        frParamsPanel.add(frRetail01KPasswordLabel);
        frRetail01KPasswordField = new TextFieldWithContextMenu("1");
        frRetail01KPasswordField.setBounds(170, 25, 300, 20);
        frParamsPanel.add(frRetail01KPasswordField);
        frRetail01KPasswordField.getDocument().addDocumentListener(documentListener);
        frRetail01KPasswordValidator = new IntValueTextFieldValidator();
        // Minimum of 1 agrees with cfgToPanel, which raises any stored password below 1 to 1.
        frRetail01KPasswordValidator.setMin(1L);
        frRetail01KPasswordValidator.bindTo(frRetail01KPasswordField);
        frParamsPanel.setSize(570, 45);

        yCommonForFr = 85;

        // Coordinates from here on are relative to commonParamsPanel, not the tab.
        y = 0;
        commonParamsPanel = new JPanel(null);

        {
            JPanel empInfoPanel = new JPanel(null);
            empInfoPanel.setBorder(new TitledBorder(Common.getStr("PaymentSystemParamEditTab.EmpInfoText")));
            empInfoPanel.setBounds(10, y, 550, 155);
            commonParamsPanel.add(empInfoPanel);

            empInfoTextArea = new RestrictedArea(0, 0, 1000);
            empInfoTextArea.setLineWrap(true);
            empInfoTextArea.getDocument().addDocumentListener(documentListener);
            JScrollPane messageSP = new JScrollPane(empInfoTextArea);
            messageSP.setBounds(10, 20, 405, 100);
            empInfoPanel.add(messageSP);

            JButton empVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
            empInfoPanel.add(empVarButton);
            empVarButton.setBounds(420, 20, 120, 20);
            // Lets the user pick a variable and inserts it as a %name% placeholder into the
            // employee info text.
            empVarButton.addActionListener(e -> onParamsVarClick());

            useHtmlCheckBox = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.UseHtml"));
            useHtmlCheckBox.addActionListener(actionListener);
            useHtmlCheckBox.setBounds(7, 125, 300, 20);
            empInfoPanel.add(useHtmlCheckBox);
        }
        // Skips the 155 pixel titled panel plus a 10 pixel gap, so the font row sits at y = 165.
        y += 165;

        {
            JLabel fontSize = new JLabel(Common.getStr("PaymentSystemParamEditTab.FontSize"));
            fontSize.setBounds(10, y, 320, 20);
            commonParamsPanel.add(fontSize);
            // Its model is replaced on every cfgToPanel with a range of 8 to 72.
            fontSpinner = new JSpinner();
            commonParamsPanel.add(fontSpinner);
            fontSpinner.setBounds(367, y, 50, 20);
            fontSpinner.addChangeListener(changeListener);
        }
        y += 25;
        showAvailableNowOnlyItemsCheck = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.PaydeskShowAvailableMenuItemsOnly"));
        showAvailableNowOnlyItemsCheck.setBounds(7, y, 600, 20);
        commonParamsPanel.add(showAvailableNowOnlyItemsCheck);
        showAvailableNowOnlyItemsCheck.addActionListener(actionListener);
        y += 25;
        JLabel xGridCellSizeLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.GridCellSize"));
        xGridCellSizeLabel.setBounds(10, y, 200, 20);
        commonParamsPanel.add(xGridCellSizeLabel);
        gridCellSizeField = new TextFieldWithContextMenu();
        gridCellSizeField.setBounds(220, y, 70, 20);
        commonParamsPanel.add(gridCellSizeField);
        // Cell size must be an integer from 8 to 1000; validateData checks this before saving.
        cellSizeValidator = new IntValueTextFieldValidator();
        cellSizeValidator.bindTo(gridCellSizeField);
        cellSizeValidator.setMin(8L);
        cellSizeValidator.setMax(1000L);
        gridCellSizeField.getDocument().addDocumentListener(documentListener);
        y += 25;
        JLabel xGridCellFontSizeLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.GridCellFontSize"));
        xGridCellFontSizeLabel.setBounds(10, y, 200, 20);
        commonParamsPanel.add(xGridCellFontSizeLabel);
        gridCellFontSizeSpinner = new JSpinner();
        gridCellFontSizeSpinner.setBounds(220, y, 70, 20);
        commonParamsPanel.add(gridCellFontSizeSpinner);
        gridCellFontSizeSpinner.addChangeListener(e -> onChange());

        y += 25;
        JLabel payDeskTabSettings = new JLabel(Common.getStr("PaymentSystemParamEditTab.PayDeskTabParams"));
        payDeskTabSettings.setBounds(10, y, 160, 20);
        commonParamsPanel.add(payDeskTabSettings);
        // menus items display mode
        y += 25;
        JLabel xMenuItemsDisplayMode = new JLabel(Common.getStr("PaymentSystemParamEditTab.MenusItemsDisplayMode"));
        xMenuItemsDisplayMode.setBounds(30, y, 280, 20);
        commonParamsPanel.add(xMenuItemsDisplayMode);
        menusItemsDisplayMode = new FilterableComboBox();
        menusItemsDisplayMode.setBounds(310, y, 160, 20);
        menusItemsDisplayMode.addItem(MenusItemsDisplayMode.LIST);
        menusItemsDisplayMode.addItem(MenusItemsDisplayMode.GRID);

        menusItemsDisplayMode.addActionListener(actionListener);
        commonParamsPanel.add(menusItemsDisplayMode);

        y += 30;
        JLabel xPayDeskLiteTabSettings = new JLabel(Common.getStr("PaymentSystemParamEditTab.PayDeskTabLiteParams"));
        xPayDeskLiteTabSettings.setBounds(10, y, 160, 20);
        commonParamsPanel.add(xPayDeskLiteTabSettings);
        // Show employee info in paydesk lite tab
        y += 25;
        payDeskTabLiteShowEmpInfoCheckBox = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.PayDeskTabLiteShowEmpInfo"));
        payDeskTabLiteShowEmpInfoCheckBox.addActionListener(actionListener);
        payDeskTabLiteShowEmpInfoCheckBox.setBounds(30, y, 450, 20);
        commonParamsPanel.add(payDeskTabLiteShowEmpInfoCheckBox);
        // Withdraw From Paydesk Lite Mode
        y += 25;
        JLabel xWithdrawFromPaydeskLiteMode = new JLabel(Common.getStr("PaymentSystemParamEditTab.WithdrawFromPaydeskLiteMode"));
        xWithdrawFromPaydeskLiteMode.setBounds(30, y, 280, 20);
        commonParamsPanel.add(xWithdrawFromPaydeskLiteMode);
        withdrawFromPaydeskLiteMode = new FilterableComboBox();
        withdrawFromPaydeskLiteMode.setBounds(310, y, 160, 20);
        // The handler only changes layout; its items are added further down, after the panels it
        // moves exist.
        withdrawFromPaydeskLiteMode.addActionListener(e -> onPaydeskLiteModeChanged());
        commonParamsPanel.add(withdrawFromPaydeskLiteMode);


        // Row tops so far are 165, 190, 215, 240, 265, 290, 320, 345 and 370, so y is 395 here.
        y += 25;

        // Common Reasons Restriction Params Panel
        commonRestrictionsParamsPanel = new JPanel(null);
        // 125 pixels tall: the restriction 2 box on row 0, then the titled box from 25 with height
        // 100.
        commonRestrictionsParamsPanel.setBounds(30, y, 565, 125);

        commonBottomParamsPanel = new JPanel(null);
        // Items are added only once both panels the mode handler touches exist; whatever layout
        // applies now is redone by cfgToPanel, which calls onPaydeskLiteModeChanged after loading
        // the saved mode.
        withdrawFromPaydeskLiteMode.addItem(WithdrawFromPaydeskLiteMode.ALL);
        withdrawFromPaydeskLiteMode.addItem(WithdrawFromPaydeskLiteMode.ONE_SELECTED);
        restrictionCheck2 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason2"));
        restrictionCheck2.setBounds(10, 0, 545, 20);
        restrictionCheck2.addActionListener(actionListener);
        commonRestrictionsParamsPanel.add(restrictionCheck2);
        JPanel commonRestrsParamsPanel = new JPanel(null);
        commonRestrsParamsPanel.setBounds(0, 25, 565, 100);
        commonRestrsParamsPanel.setBorder(new TitledBorder(Common.getStr("PaymentSystemParamEditTab.NotSale")));
        commonRestrictionsParamsPanel.add(commonRestrsParamsPanel);

        restrictionCheck1 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason1"));
        restrictionCheck3 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason3"));
        restrictionCheck4 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason4"));
        restrictionCheck5 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason5"));
        restrictionCheck6 = new JCheckBox(Common.getStr("PaymentSystemParamEditTab.NotSale.Reason6"));

        // repositioning
        restrictionCheck1.setBounds(10, 20, 260, 20);
        restrictionCheck3.setBounds(295, 20, 260, 20);
        restrictionCheck4.setBounds(10, 45, 260, 20);
        restrictionCheck5.setBounds(295, 45, 260, 20);
        restrictionCheck6.setBounds(10, 70, 260, 20);

        restrictionCheck1.addActionListener(actionListener);
        restrictionCheck3.addActionListener(actionListener);
        restrictionCheck4.addActionListener(actionListener);
        restrictionCheck5.addActionListener(actionListener);
        restrictionCheck6.addActionListener(actionListener);

        commonRestrsParamsPanel.add(restrictionCheck1);
        commonRestrsParamsPanel.add(restrictionCheck3);
        commonRestrsParamsPanel.add(restrictionCheck4);
        commonRestrsParamsPanel.add(restrictionCheck5);
        commonRestrsParamsPanel.add(restrictionCheck6);

        // With y at 395 this gives 395 for ONE_SELECTED and 520 for ALL, where the bottom panel
        // starts just under the 125 pixel restriction panel.
        commonYForOneSelected = y;
        commonYForAll = y + 125;


        // Has no bounds until onPaydeskLiteModeChanged sets them, so it stays invisible under the
        // null layout until then.
        commonParamsPanel.add(commonBottomParamsPanel);
        // Coordinates below are relative to commonBottomParamsPanel; the rows end up at 0, 25, 50
        // and 100, with 150 as the final height.
        y = 0;
        payCheckRefillTextLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.PayCheckRefillText"));
        payCheckRefillTextLabel.setBounds(10, y, 160, 20);
        commonBottomParamsPanel.add(payCheckRefillTextLabel);
        payCheckRefillTextField = new TextFieldWithContextMenu();
        payCheckRefillTextField.setBounds(170, y, 380, 20);
        payCheckRefillTextField.getDocument().addDocumentListener(documentListener);
        commonBottomParamsPanel.add(payCheckRefillTextField);
        y += 25;

        JLabel soundLabel = new JLabel(Common.getStr("PaymentSystemParamEditTab.SoundTitle"));
        commonBottomParamsPanel.add(soundLabel);
        soundLabel.setBounds(10, y, 400, 20);
        y += 25;
        successSoundEditor = new SoundConditionEffectEditor(SoundCondition.PAYDESK_SUCC);
        successSoundEditor.addNotifierListener(this::onChange);
        commonBottomParamsPanel.add(successSoundEditor);
        successSoundEditor.setBounds(30, y, 560, 40);
        y += 50;
        failSoundEditor = new SoundConditionEffectEditor(SoundCondition.PAYDESK_FAIL);
        failSoundEditor.addNotifierListener(this::onChange);
        commonBottomParamsPanel.add(failSoundEditor);
        failSoundEditor.setBounds(30, y, 560, 40);
        y += 50;

        // Always sized for the ALL layout: 520 + 150 + 5 = 675 pixels, so ONE_SELECTED leaves 125
        // spare pixels at the bottom.
        commonParamsPanel.setPreferredSize(new Dimension(590, commonYForAll + y + 5));
        commonParamsSP = new JScrollPane(commonParamsPanel);
        // A larger step than the default makes wheel scrolling move about one row at a time.
        commonParamsSP.getVerticalScrollBar().setUnitIncrement(16);
        // Under the null layout the scroll pane has no size until onPrinterTypeChanged gives it
        // bounds.
        add(commonParamsSP);
    }

    /**
     * Both device panels are removed first, so at most one is attached after the switch. The
     * scroll pane is sized to end at y = 675 in every case: 185 + 490, 85 + 590 and 35 + 640. The
     * refill text row is visible only for PRINTER and FR_RETAIL_01K. A null selection leaves the
     * layout untouched.
     */
    private void onPrinterTypeChanged() {
        PayCheck.PrintMethod printMethod = (PayCheck.PrintMethod) printMethodCombo.getSelectedItem();
        if (printMethod != null) {
            remove(paramsPanel);
            remove(frParamsPanel);
            payCheckRefillTextLabel.setVisible(true);
            payCheckRefillTextField.setVisible(true);
            switch (printMethod) {
                case PRINTER:
                    add(paramsPanel);
                    commonParamsSP.setLocation(10, yCommonForParams);
                    commonParamsSP.setSize(new Dimension(620, 490));
                    break;
                case FR_RETAIL_01K:
                    add(frParamsPanel);
                    commonParamsSP.setLocation(10, yCommonForFr);
                    commonParamsSP.setSize(new Dimension(620, 590));
                    break;
                default:
                    commonParamsSP.setLocation(10, 35);
                    commonParamsSP.setSize(new Dimension(620, 640));
                    payCheckRefillTextLabel.setVisible(false);
                    payCheckRefillTextField.setVisible(false);
            }
            // Refreshes the tab after components were added and removed, then reports the change
            // unless loading is in progress.
            updateUI();
            onChange();
        }
    }

    /**
     * Only the two known modes change the layout; a null selection does nothing. Container.add
     * detaches a component from its current parent first, so choosing ALL repeatedly never adds
     * the restriction panel twice, and removing it when it is already absent has no effect.
     */
    private void onPaydeskLiteModeChanged() {
        WithdrawFromPaydeskLiteMode paydeskLiteMode = (WithdrawFromPaydeskLiteMode) withdrawFromPaydeskLiteMode.getSelectedItem();
        if (WithdrawFromPaydeskLiteMode.ONE_SELECTED.equals(paydeskLiteMode) || WithdrawFromPaydeskLiteMode.ALL.equals(paydeskLiteMode)) {
            if (WithdrawFromPaydeskLiteMode.ONE_SELECTED.equals(paydeskLiteMode)) {
                commonParamsPanel.remove(commonRestrictionsParamsPanel);
                commonBottomParamsPanel.setBounds(0, commonYForOneSelected, 620, 300);
            } else {
                commonParamsPanel.add(commonRestrictionsParamsPanel);
                commonBottomParamsPanel.setBounds(0, commonYForAll, 620, 300);
            }
            onChange();
            updateUI();
        }
    }

    /**
     * Gate for every edit notification; it stays closed from construction until the end of the
     * first cfgToPanel.
     */
    private void onChange() {
        if (! suppressSpuriousChange)
            notifyChangeListeners();
    }

    /**
     * toString gives the localized label the combo shows, while name() is what gets stored and
     * valueOf parses it back; renaming a constant changes the stored value and breaks loading of
     * older values.
     */
    private enum MenusItemsDisplayMode {
        LIST, GRID;

        @Override
        public String toString() {
            return Common.getStr("PaymentSystemParamEditTab.MenusItemsDisplayMode." + name());
        }
    }

    /**
     * Same split as MenusItemsDisplayMode: the localized label for display, name() for the stored
     * PAYDESK_LITE_SELL_MODE value.
     */
    private enum WithdrawFromPaydeskLiteMode {
        ALL, ONE_SELECTED;

        @Override
        public String toString() {
            return Common.getStr("PaymentSystemParamEditTab.WithdrawFromPaydeskLiteMode." + name());
        }
    }

    /**
     * The dialog owner is the nearest enclosing JDialog, or null when the tab is not inside one. A
     * null result means the user chose nothing. The variable is inserted at the caret as %var%,
     * and the insert goes through the document listener, so it counts as a change.
     */
    private void onParamsVarClick() {
        String var = CondVarDialog.execute((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), EmpVarsSet.getVars());
        if (var == null)
            return;
        int offset = empInfoTextArea.getCaretPosition();
        try {
            empInfoTextArea.getDocument().insertString(offset, "%" + var + "%", null);
        } catch (Exception e) {
            // Fallback when the document rejects the offset: the placeholder is appended at the
            // end instead.
            empInfoTextArea.setText(empInfoTextArea.getText() + "%" + var + "%");
        }
    }

    /**
     * Loads every field from Globals and Configuration, then lays out the panels for the loaded
     * selections, and only at the end opens the change notification gate.
     */
    @Override
    public void cfgToPanel() {

        int currentFontSize = Globals.get().getInt("PAYDESK_FONT_SIZE");
        // A stored size outside 8 to 72 falls back to 12; for example, a stored 100 shows as 12,
        // and it is saved as 12 unless the user changes it.
        if (currentFontSize < 8 || currentFontSize > 72) {
            currentFontSize = 12;
        }
        SpinnerModel spinner = new SpinnerNumberModel(currentFontSize, 8, 72, 1);
        fontSpinner.setModel(spinner);

        String template = Globals.get().getString("PAYDESK_EMPINFOTEXT");
        // The stored value "$PayDeskTab.EmpInfoText" is a marker: the leading $ is stripped and
        // the key "PayDeskTab.EmpInfoText" is looked up as localized text.
        if ("$PayDeskTab.EmpInfoText".equals(template)) {
            template = Common.getStr(template.substring(1));
        }
        empInfoTextArea.setText(template);

        PayCheck.PrintMethod printMethod = PayCheck.PrintMethod.fromConfiguration();
        printMethodCombo.setSelectedItem(printMethod);

        checkWidth.setText(String.valueOf(Configuration.get().getValueInt("CheckWidth")));
        checkTopMargin.setText(String.valueOf(Configuration.get().getValueInt("CheckTopMargin")));
        checkLeftMargin.setText(String.valueOf(Configuration.get().getValueInt("CheckLeftMargin")));
        checkRightMargin.setText(String.valueOf(Configuration.get().getValueInt("CheckRightMargin")));
        checkBottomMargin.setText(String.valueOf(Configuration.get().getValueInt("CheckBottomMargin")));

        String frRetail01KComPort = Configuration.get().getValue("PayCheckFrRetail01KComPort");
        if (frRetail01KComPort == null || frRetail01KComPort.isEmpty()) {
            frRetail01KComPort = "COM1";
        }
        int frRetail01KPassword = Configuration.get().getValueInt("PayCheckFrRetail01KPassword");
        // Zero or a negative stored password is shown as 1, matching the validator's minimum.
        if (frRetail01KPassword < 1) {
            frRetail01KPassword = 1;
        }
        String payCheckRefillText = Configuration.get().getValue("PayCheckRefillText");
        // An absent or empty refill text is replaced by the localized default, so saving writes
        // that default back.
        if (payCheckRefillText == null || payCheckRefillText.isEmpty()) {
            payCheckRefillText = Common.getStr("PayCheck.DefaultRefillText");
        }

        frRetail01KComPortField.setText(frRetail01KComPort);
        frRetail01KPasswordField.setText(Integer.toString(frRetail01KPassword));
        payCheckRefillTextField.setText(payCheckRefillText);
        useHtmlCheckBox.setSelected(Globals.get().getInt("PAYDESK_USEHTML") == 1);
        payDeskTabLiteShowEmpInfoCheckBox.setSelected(Globals.get().getInt("PAYDESK_LITE_SHOWEMPINFO") == 1);

        // Enum.valueOf throws on a stored string that is not a constant name, so these two keys
        // must hold LIST/GRID and ALL/ONE_SELECTED.
        menusItemsDisplayMode.setSelectedItem(MenusItemsDisplayMode.valueOf(Globals.get().getString("PAYDESK_MENUS_ITEMS_DISP_MODE")));
        withdrawFromPaydeskLiteMode.setSelectedItem(WithdrawFromPaydeskLiteMode.valueOf(Globals.get().getString("PAYDESK_LITE_SELL_MODE")));

        // Restriction flags count any positive value as set, while the other flags below need
        // exactly 1; a stored 2 ticks a restriction box but leaves PAYDESK_USEHTML unticked.
        restrictionCheck1.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON1") > 0);
        restrictionCheck2.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON2") > 0);
        restrictionCheck3.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON3") > 0);
        restrictionCheck4.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON4") > 0);
        restrictionCheck5.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON5") > 0);
        restrictionCheck6.setSelected(Globals.get().getInt("PAYDESK_LITE_REJECT_REASON6") > 0);

        showAvailableNowOnlyItemsCheck.setSelected(Globals.get().getInt("PAYDESK_SHOW_AVAIL_ITEMS_ONLY") == 1);
        gridCellSizeField.setText(Integer.toString(Globals.get().getInt("PAY_GRID_CELL_SIZE")));

        {
            int currentCellFontSize = Globals.get().getInt("PAY_GRID_CELL_FONT_SIZE");
            // Same clamp pattern with range 8 to 200 and fallback 16; the grid cell size above is
            // shown as stored, without clamping.
            if (currentCellFontSize < 8 || currentCellFontSize > 200) {
                currentCellFontSize = 16;
            }
            SpinnerModel cellSpinnerModel = new SpinnerNumberModel(currentCellFontSize, 8, 200, 1);
            gridCellFontSizeSpinner.setModel(cellSpinnerModel);
        }

        // Called explicitly so the layout matches the loaded selections whether or not
        // setSelectedItem fired the combo listeners.
        onPrinterTypeChanged();
        onPaydeskLiteModeChanged();

        successSoundEditor.cfgToPanel();
        failSoundEditor.cfgToPanel();

        // Cleared last so none of the setText and setSelected calls above are reported as user
        // edits.
        suppressSpuriousChange = false;
    }

    @Override
    public void panelToCfg() {
        // The spinner model holds integers, so parsing toString gives the value back; an
        // out-of-range value is silently not saved and the old setting stays.
        int fontSize = Integer.parseInt(fontSpinner.getValue().toString().trim());
        if (fontSize >= 8 && fontSize <= 72) {
            Globals.get().setInt("PAYDESK_FONT_SIZE", fontSize);
        }
        Globals.get().setString("PAYDESK_EMPINFOTEXT", empInfoTextArea.getText());

        // The cast value is used without a null check, so a print method must be selected before
        // saving.
        PayCheck.PrintMethod printMethod = (PayCheck.PrintMethod) printMethodCombo.getSelectedItem();
        printMethod.toConfiguration();
        // Printer and FR fields are saved whatever print method is selected, so switching methods
        // later keeps the other method's settings.
        Configuration.get().setValue("CheckActivePrinter", printerChooser.getSelectedPrinterName());
        Configuration.get().setValueInt("CheckWidth",
                Integer.parseInt(checkWidth.getText().trim()));
        Configuration.get().setValueInt("CheckTopMargin",
                Integer.parseInt(checkTopMargin.getText().trim()));
        Configuration.get().setValueInt("CheckLeftMargin",
                Integer.parseInt(checkLeftMargin.getText().trim()));
        Configuration.get().setValueInt("CheckRightMargin",
                Integer.parseInt(checkRightMargin.getText().trim()));
        Configuration.get().setValueInt("CheckBottomMargin",
                Integer.parseInt(checkBottomMargin.getText().trim()));

        Configuration.get().setValue("PayCheckFrRetail01KComPort",
                frRetail01KComPortField.getText().trim());
        Configuration.get().setValueInt("PayCheckFrRetail01KPassword",
                Integer.parseInt(frRetail01KPasswordField.getText().trim()));

        Configuration.get().setValue("PayCheckRefillText",
                payCheckRefillTextField.getText());
        // Check boxes are stored as 1 or 0, which cfgToPanel reads back with == 1 or > 0.
        Globals.get().setInt("PAYDESK_USEHTML", useHtmlCheckBox.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_SHOWEMPINFO", payDeskTabLiteShowEmpInfoCheckBox.isSelected() ? 1 : 0);

        // Stores the enum constant name, not the localized label, so stored values do not depend
        // on the interface language.
        Globals.get().setString("PAYDESK_MENUS_ITEMS_DISP_MODE", ((MenusItemsDisplayMode) menusItemsDisplayMode.getSelectedItem()).name());
        Globals.get().setString("PAYDESK_LITE_SELL_MODE", ((WithdrawFromPaydeskLiteMode) withdrawFromPaydeskLiteMode.getSelectedItem()).name());

        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON1", restrictionCheck1.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON2", restrictionCheck2.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON3", restrictionCheck3.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON4", restrictionCheck4.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON5", restrictionCheck5.isSelected() ? 1 : 0);
        Globals.get().setInt("PAYDESK_LITE_REJECT_REASON6", restrictionCheck6.isSelected() ? 1 : 0);

        Globals.get().setInt("PAYDESK_SHOW_AVAIL_ITEMS_ONLY", showAvailableNowOnlyItemsCheck.isSelected() ? 1 : 0);
        // Parses the raw field text; validateData checks this field first, and panelToCfg throws
        // NumberFormatException if it is not an integer.
        Globals.get().setInt("PAY_GRID_CELL_SIZE", Integer.parseInt(gridCellSizeField.getText()));
        {
            int cellFontSize = Integer.parseInt(gridCellFontSizeSpinner.getValue().toString().trim());
            // Same range check as loading: a value outside 8 to 200 is not written.
            if (cellFontSize >= 8 && cellFontSize <= 200) {
                Globals.get().setInt("PAY_GRID_CELL_FONT_SIZE", cellFontSize);
            }
        }
        successSoundEditor.panelToCfg();
        failSoundEditor.panelToCfg();
    }

    /**
     * Checks run in a fixed order and the first failure shows one message and returns false; &&
     * stops at the first failing margin validator, so later ones are not run. The FR port and
     * password are checked even when another print method is selected, so a bad value there blocks
     * saving in any mode. The font spinners and the refill text are not validated here.
     */
    @Override
    public boolean validateData() {
        if (! (checkWidthValidator.validate()
                && checkTMarginValidator.validate()
                && checkLMarginValidator.validate()
                && checkRMarginValidator.validate()
                && checkBMarginValidator.validate())) {

            Common.info(this,
                    Common.getStr("PaymentSystemParamEditTab.CheckIncorrectSizeValue"));
            return false;
        }
        if (! cellSizeValidator.validate()) {
            Common.info(this,
                    Common.getStr("PaymentSystemParamEditTab.GridCellIncorrectSize"));
            return false;
        }
        if (! frRetail01KComPortValidator.validate()) {
            Common.info(this,
                    Common.getStr("PaymentSystemParamEditTab.FrRetail01K.InvalidComPort"));
            return false;
        }
        if (! frRetail01KPasswordValidator.validate()) {
            Common.info(this,
                    Common.getStr("PaymentSystemParamEditTab.FrRetail01K.InvalidPassword"));
            return false;
        }
        return true;
    }

}
