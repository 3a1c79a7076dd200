/*
 * Provides a Swing tab for editing quarantine rules. Each rule has a name, a source access-point
 * mask, a destination mask and a penalty in seconds. On construction, rows of MISC_QUAR_RULES load
 * into the in-memory list ruleData, which the one-column table shows directly. Clicking a row
 * copies that rule into the right-hand fields. Apply writes the fields back to the in-memory rule
 * only. Deleted or replaced stored rules collect in rulesToRemove. panelToCfg then runs a progress
 * dialog that deletes, updates and inserts rows, renames linked ACCESSRULES entries and notifies
 * the server. An Excel import replaces the whole list at once.
 */
package com.zennenia.tc.param.quarantine;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;

/**
 * Tab shared state: ruleData backs the table model, lastSelectedRow indexes into it (-1 when
 * nothing is selected), and isModified marks right-panel edits that are not yet copied into the
 * selected rule; every selection change goes through askToSaveChanges first so those edits land on
 * the rule they were made for.
 */
public class QuarantineEditTab extends ParamEditTab {
    public static final String NAME = Common.getStr("QuarantineEditTab.Title");
    /**
     * Point size passed to deriveFont(float) for the four field labels.
     */
    public static final float FONT_SIZE = 11;

    // Префикс названий правил ПВО.
    private static final String rulePrefix = Common.getStr("QuarantineEditTab.RulePrefix");

    /**
     * Single-selection table whose model reads ruleData directly; selection is tracked by hand in
     * lastSelectedRow rather than read back from the table.
     */
    private final JTable ruleTable;

    // Панель правой части.
    private final JPanel rightPanel;

    // Название правила (прав. часть).
    private final JTextField ruleName;
    // "От точек" текстовое поле.
    private final JTextField ruleSrcAps;
    // "К точкам" текстовое поле.
    private final JTextField ruleDstAps;
    // Время штрафного интервала.
    private final TimeField penaltyTimeField;

    // Кнопка применить изменения.
    private final JButton apply;
    // Кнопка отменить изменения.
    private final JButton discard;

    // Данные таблицы правил ПВО.
    private final List<QuarantineRuleData> ruleData = new ArrayList<>();
    // Правила ПВО, удаленные пользователем (при НЕсохранении данные еще остаются в БД).
    private final List<QuarantineRuleData> rulesToRemove = new ArrayList<>();

    // Выбранная строка таблицы.
    private int lastSelectedRow = -1;

    // Были ли изменены настройки выбранного правила ПВО.
    private boolean isModified = false;

    // Валидация пустоты поля имени правила.
    private final AbstractTextFieldValidator nameValidator;

    /* Модель таблицы правил ПВО. */
    private static class QuarantineRuleTableModel extends AbstractTableModel {
        /**
         * Holds the very list passed in (the tab's ruleData), so edits to that list appear here
         * after fireTableDataChanged.
         */
        private final List<QuarantineRuleData> list;

        public QuarantineRuleTableModel(List<QuarantineRuleData> list) {
            this.list = list;
        }

        @Override
        public int getRowCount() {
            return this.list.size();
        }

        @Override
        public int getColumnCount() {
            // One column only: the rule name; masks and penalty are shown in the right panel.
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range rows return null instead of throwing, which covers a repaint racing a
            // list change.
            if(rowIndex < 0 || rowIndex >= list.size()) return null;

            if(columnIndex == 0) {
                return list.get(rowIndex).name;
            }

            return null;
        }

        @Override
        public String getColumnName(int column) {
            // Header text comes from a resource key with the column index appended, e.g.
            // "...Column.0" for the only column.
            return Common.getStr("QuarantineEditTab.QuarantineRuleTableModel.Column." + column);
        }
    }

    /**
     * Builds the left side (add/delete/import buttons over the rule table) and the right side
     * (rule fields over Apply/Cancel), then loads rules from the database; since nothing is
     * selected yet, updateControlsState hides the right panel and disables both buttons.
     */
    public QuarantineEditTab() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        /* Панель левой части. */
        JPanel leftPanel = new JPanel();
        GuiHelper.setComponentSize(leftPanel, 140, 400, true, false);
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        /* Кнопки для создания/удаления правил ПВО. */
        JPanel ruleTableButtonsPanel = new JPanel();
        ruleTableButtonsPanel.setLayout(new BoxLayout(ruleTableButtonsPanel, BoxLayout.X_AXIS));

        /* Таблица правил ПВО. */
        ruleTable = new JTable();

        /* Кнопка создания правила ПВО. */
        ToolButton addRule = new ToolButton("add-item");
        addRule.setText("...");
        GuiHelper.setComponentSize(addRule, 30, 30, true, true);
        // Pending edits are resolved first so they are applied to or discarded from the rule that
        // is still selected, before the selection moves to the new rule.
        addRule.addActionListener(e -> {
            if(isModified) {
                askToSaveChanges();
            }

            String name = Common.askForString(MainWindow.get(), Common.getStr("QuarantineEditTab.AddNewQuarantineRuleDialog.lName.Text"));

            // Cancelling the prompt or entering an empty name leaves the list unchanged.
            if(name == null || name.isEmpty()) return;

            QuarantineRuleData newRule = new QuarantineRuleData();
            newRule.name = name;
            ruleData.add(newRule);
            updateTable();

            // The new rule is appended, so it is the last row; with 3 rules already present it
            // becomes row 3 and is selected.
            lastSelectedRow = ruleData.size() - 1;
            ruleTable.changeSelection(lastSelectedRow, 0, false, false);

            // Loads the new rule into the right panel; updateSettings also clears isModified and,
            // through setDataModified, makes the right panel visible.
            updateSettings();
            notifyChangeListeners();
        });

        /* Кнопка удаления правила ПВО. */
        ToolButton deleteRule = new ToolButton("del-item");
        deleteRule.setText("...");
        GuiHelper.setComponentSize(deleteRule, 30, 30, true, true);
        deleteRule.addActionListener(e -> {
            // Deletion needs both a selected rule and a confirmed dialog; either missing leaves
            // everything as is.
            if (!isRuleSelected() || !Common.askConfirm(this, Common.getStr("QuarantineEditTab.RemoveConfirmation"))) {
                return;
            }

            QuarantineRuleData data = getSelectedRule();
            // Only rules already stored are queued for a DELETE at save time; a rule created in
            // this session is simply dropped from the list.
            if(data != null && data.isInDb()) {
                rulesToRemove.add(data);
            }
            ruleData.remove(data);

            // Resets the selection so getSelectedRule returns null and never indexes past the
            // shortened list.
            lastSelectedRow = -1;

            updateTable();

            notifyChangeListeners();
        });

        /* Кнопка импорта из Excel. */
        ToolButton importButton = new ToolButton("xls");
        GuiHelper.setComponentSize(importButton, 30, 30, true, true);
        importButton.setToolTipText(Common.getStr("QuarantineEditTab.import"));
        importButton.setFocusPainted(false);
        // The import replaces all rules; see onImportClick.
        importButton.addActionListener(e -> onImportClick());

        ruleTableButtonsPanel.add(Box.createHorizontalStrut(10));
        ruleTableButtonsPanel.add(addRule);
        ruleTableButtonsPanel.add(Box.createHorizontalStrut(15));
        ruleTableButtonsPanel.add(deleteRule);
        ruleTableButtonsPanel.add(Box.createHorizontalStrut(15));
        ruleTableButtonsPanel.add(importButton);
        ruleTableButtonsPanel.add(Box.createHorizontalGlue());

        leftPanel.add(ruleTableButtonsPanel);

        JPanel ruleTablePanel = new JPanel();
        ruleTablePanel.setLayout(new BorderLayout());

        ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ruleTable.setRowSelectionAllowed(true);
        ruleTable.setModel(new QuarantineRuleTableModel(ruleData));
        // Selection follows mouse presses rather than a selection listener, so the save question
        // can be asked before lastSelectedRow changes.
        ruleTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);

                // Получить индекс выбранной строки.
                int selectedRow = ruleTable.rowAtPoint(e.getPoint());
                // A press below the last row gives -1 and is ignored, keeping the current
                // selection.
                if(selectedRow == -1) return;

                // Проверка данных на изменения.
                if(isModified) {
                    // Must run while lastSelectedRow still points at the old row, because
                    // applySettings writes into getSelectedRule().
                    askToSaveChanges();
                }
                
                // Запомнить и выделить выбранную строку.
                lastSelectedRow = selectedRow;
                ruleTable.changeSelection(lastSelectedRow, 0, false, false);

                // Refills the fields from the newly selected rule and clears the modified flag.
                updateSettings();
                updateControlsState();
            }
        });

        JScrollPane ruleTableScrollPane = new JScrollPane(ruleTable);
        ruleTableScrollPane.getVerticalScrollBar().setUnitIncrement(16); //speed up scrolling
        ruleTablePanel.add(ruleTableScrollPane, BorderLayout.CENTER);
        leftPanel.add(ruleTablePanel);

        /* Панель правой части. */
        rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

        /* Панель с настройками правила. */
        JPanel ruleSettingsPanel = new JPanel();
        GuiHelper.setComponentSize(ruleSettingsPanel, 600, 130, true, true);
        ruleSettingsPanel.setLayout(new BoxLayout(ruleSettingsPanel, BoxLayout.Y_AXIS));
        ruleSettingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("QuarantineEditTab.ruleSettingsPanel.Title")));

        JLabel nameLabel = new JLabel(Common.getStr("QuarantineEditTab.lName"));
        nameLabel.setFont(nameLabel.getFont().deriveFont(FONT_SIZE));
        JLabel srcApsLabel = new JLabel(Common.getStr("QuarantineEditTab.lSrcAps"));
        srcApsLabel.setFont(srcApsLabel.getFont().deriveFont(FONT_SIZE));
        JLabel dstApsLabel = new JLabel(Common.getStr("QuarantineEditTab.lDstAps"));
        dstApsLabel.setFont(dstApsLabel.getFont().deriveFont(FONT_SIZE));
        JLabel penaltyLabel = new JLabel(Common.getStr("QuarantineEditTab.lPenalty"));
        penaltyLabel.setFont(penaltyLabel.getFont().deriveFont(FONT_SIZE));

        ruleName = new TextFieldWithContextMenu();
        // Every text change marks the rule modified, including programmatic setText calls; that is
        // why updateSettings and cfgToPanel end by clearing the flag.
        ruleName.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> setDataModified(true)));

        nameValidator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                // Reads the field directly and ignores the passed value; trimming makes a name of
                // only spaces invalid, which keeps Apply disabled through validateData.
                return !ruleName.getText().trim().isEmpty();
            }
        };
        nameValidator.bindTo(ruleName);

        // "От точек" текстовое поле.
        ruleSrcAps = new TextFieldWithContextMenu();
        // Read-only; its text changes only through the chooser button next to it.
        ruleSrcAps.setEditable(false);

        // Кнопка задания точек доступа для поля "От точек".
        JButton setSrcAps = new JButton("...");
        GuiHelper.setComponentSize(setSrcAps, 30, 20, true, true);
        // The chooser starts from the rule's stored source mask, not from the field text, so an
        // earlier unapplied pick is not its starting point.
        setSrcAps.addActionListener(e -> {
            QuarantineRuleData rule = getSelectedRule();
            if(rule == null) return;

            Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("UserTab.chaAp.title"), Database.getHwDataHolder().getTreeData(), rule.srcAps.toHwDataSet());

            // Group nodes of the tree are dropped so the mask holds only individual items.
            set.removeIf(HwDataItem::isGroup);
            ApMask newApMask = new ApMask(set);

            // An unchanged pick leaves the field and the modified flag as they are.
            if (newApMask.equals(rule.srcAps)) return;

            String srcString = newApMask.getString();
            // Only the field text changes here, with an empty mask shown as the placeholder text;
            // the rule's own mask is updated later when applySettings parses this text.
            ruleSrcAps.setText(srcString == null || srcString.isEmpty() ? Common.getStr("common.noInBrackets") : srcString);

            setDataModified(true);
        });

        Box srcBox = new Box(BoxLayout.X_AXIS);
        srcBox.add(srcApsLabel);
        srcBox.add(Box.createHorizontalGlue());
        srcBox.add(Box.createHorizontalStrut(2));
        srcBox.add(ruleSrcAps);
        srcBox.add(setSrcAps);

        // "К точкам" текстовое поле.
        ruleDstAps = new TextFieldWithContextMenu();
        ruleDstAps.setEditable(false);

        // Кнопка задания точек доступа для поля "К точкам".
        JButton setDstAps = new JButton("...");
        GuiHelper.setComponentSize(setDstAps, 30, 20, true, true);
        // Same flow as the source chooser, but for the destination mask and field.
        setDstAps.addActionListener(e -> {
            QuarantineRuleData rule = getSelectedRule();
            if(rule == null) return;

            Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("QuarantineEditTab.ApChooserFrame.Title"), Database.getHwDataHolder().getTreeData(), rule.dstAps.toHwDataSet());

            set.removeIf(HwDataItem::isGroup);
            ApMask newApMask = new ApMask(set);

            if (newApMask.equals(rule.dstAps)) return;

            String dstString = newApMask.getString();
            ruleDstAps.setText(dstString == null || dstString.isEmpty() ? Common.getStr("common.noInBrackets") : dstString);

            setDataModified(true);
        });

        Box dstBox = new Box(BoxLayout.X_AXIS);
        dstBox.add(dstApsLabel);
        dstBox.add(Box.createHorizontalGlue());
        dstBox.add(Box.createHorizontalStrut(2));
        dstBox.add(ruleDstAps);
        dstBox.add(setDstAps);

        // Время штрафного интервала.
        penaltyTimeField = new TimeField(121, 80);
        penaltyTimeField.setAlignmentX(1f);
        penaltyTimeField.setAlignmentY(0.5f);

        // Any change of the penalty time marks the rule modified.
        penaltyTimeField.addEntityListener(e -> setDataModified(true));

        Box nameBox = new Box(BoxLayout.X_AXIS);
        nameBox.add(nameLabel);
        nameBox.add(Box.createHorizontalGlue());
        nameBox.add(ruleName);

        Box penaltyBox = new Box(BoxLayout.X_AXIS);
        penaltyBox.add(penaltyLabel);
        penaltyBox.add(Box.createHorizontalGlue());
        penaltyBox.add(Box.createHorizontalStrut(30));
        penaltyBox.add(penaltyTimeField);

        ruleSettingsPanel.add(Box.createVerticalStrut(5));
        ruleSettingsPanel.add(nameBox);
        ruleSettingsPanel.add(Box.createVerticalStrut(3));
        ruleSettingsPanel.add(srcBox);
        ruleSettingsPanel.add(dstBox);
        ruleSettingsPanel.add(Box.createVerticalStrut(3));
        ruleSettingsPanel.add(penaltyBox);

        GuiHelper.setComponentSize(ruleName, 205, 20, true, true);
        GuiHelper.setComponentSize(ruleSrcAps, 175, 20, true, true);
        GuiHelper.setComponentSize(ruleDstAps, 175, 20, true, true);

        /* Панель с кнопками "Применить" и "Отмена". */
        JPanel ruleSettingsButtonsPanel = new JPanel();
        ruleSettingsButtonsPanel.setMaximumSize(new Dimension(999, 50));
        ruleSettingsButtonsPanel.setLayout(new BoxLayout(ruleSettingsButtonsPanel, BoxLayout.X_AXIS));

        // Кнопка "Применить".
        apply = new JButton(Common.getStr("Common.apply"));
        GuiHelper.setComponentSize(apply, 150, 30, true, true);
        // Applying updates the in-memory rule and tells listeners the tab has changed; nothing
        // reaches the database until panelToCfg.
        apply.addActionListener(e -> {
            applySettings();
            notifyChangeListeners();
        });

        // Кнопка "Отмена".
        discard = new JButton(Common.getStr("Common.discard"));
        GuiHelper.setComponentSize(discard, 150, 30, true, true);
        // Reloads the fields from the selected rule; the explicit flag reset also covers the case
        // with no selection, where updateSettings returns at once.
        discard.addActionListener(e -> {
            updateSettings();
            setDataModified(false);
        });

        ruleSettingsButtonsPanel.add(Box.createHorizontalGlue());
        ruleSettingsButtonsPanel.add(apply);
        ruleSettingsButtonsPanel.add(Box.createHorizontalStrut(5));
        ruleSettingsButtonsPanel.add(discard);
        ruleSettingsButtonsPanel.add(Box.createHorizontalStrut(5));

        rightPanel.add(Box.createVerticalStrut(30));
        rightPanel.add(ruleSettingsPanel);
        rightPanel.add(Box.createVerticalGlue());
        rightPanel.add(ruleSettingsButtonsPanel);
        rightPanel.add(Box.createVerticalStrut(10));

        mainPanel.add(leftPanel);
        mainPanel.add(rightPanel);
        mainPanel.add(Box.createHorizontalGlue());

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        // Loads stored rules before the first updateControlsState, so the table is filled and the
        // right panel hidden from the start.
        updateRuleTableDataFromDB();
        updateControlsState();
    }

    /**
     * Диалог с вопросом о сохранении изменений.
     * Если пользователь хочет сохранить, то сработает нажатие на кнопку apply,
     * иначе - нажатие на кнопку discard.
     */
    private void askToSaveChanges() {
        // doClick runs the button's action listener at once, so by the time this returns the edits
        // are already applied or discarded and the caller may change the selection.
        if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"))) {
            apply.doClick();
        } else {
            discard.doClick();
        }
    }

    /**
     * Обработчик нажатия кнопки Импорта Excel.
     */
    private void onImportClick() {
        // Диалог открытия файла.
        KeepPathFileChooser chooser = new KeepPathFileChooser("QuarantineImportFile.LastDir");
        FileNameExtensionFilter filter = new FileNameExtensionFilter(Common.getStr("QuarantineEditTab.Import.ExcelFilesDesc"), "xls", "xlsx");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(this);
        // Closing or cancelling the file dialog aborts the import with no change.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Загружает файл. Если возникнут ошибки, вернется пустой список и покажет об этом пользователю.
        List<QuarantineRuleData> data;
        try {
            // loadFile reports its own read errors and returns what it gathered; this catch covers
            // anything that escapes it.
            data = loadFile(chooser.getSelectedFile());
        } catch (Exception _e) {
            Common.error(this, Common.getStr("QuarantineEditTab.Import.ErrorOpeningXls") + " " + _e);
            return;
        }
        // An empty result, from errors or from no valid cells, keeps the current rules untouched.
        if (data.isEmpty()) {
            return;
        }

        // Помечает на удаление из БД все прежние правила ПВО.
        for(QuarantineRuleData rd : ruleData) {
            if (rd.isInDb()) {
                rulesToRemove.add(rd);
            }
        }

        ruleData.clear();
        ruleData.addAll(data);
        // Selects the first imported rule so the right panel shows it.
        lastSelectedRow = 0;

        updateTable();
        updateSettings();
        // Imported rules are already in ruleData, so no right-panel edit is pending; change
        // listeners still hear that the list changed.
        setDataModified(false);
        notifyChangeListeners();
    }

    /**
     * Загружает из файла Excel правила ПВО.
     * Читается только первый лист книги. Шаблон листа:
     * - строка #1: названия точек назначения (по столбцам);
     * - строка #2: идентификаторы точек назначения (по столбцам);
     * - столбец #1: название точки источника (по строкам);
     * - столбец #2: идентификатор точки источника (по строкам);
     * - остальные ячейки: значение штрафного интервала в часах для соответствующих
     *   точек источника и назначения.
     *
     * Пустые ячейки пропускаются. Если значение не больше 0 или идентификатор источника/назначения
     * не является доступным пользователю устройством, то ячейка не добавляется в список
     * и попадает в перечень игнорированных ячеек, который показывается пользователю.
     *
     * @param file              файл.
     * @return                  список с данными правил ПВО или пустой список с выводом соответствующих сообщений.
     */
    private List<QuarantineRuleData> loadFile(File file) {
        List<QuarantineRuleData> ruleDataList = new ArrayList<>();

        // The stream is closed by try-with-resources whether reading succeeds or fails.
        try (FileInputStream fileStream = new FileInputStream(file)) {
            // Загрузка книги Excel.
            Workbook workbook = WorkbookFactory.create(fileStream);

            // Первый лист книги Excel.
            Sheet sheet = workbook.getSheetAt(0);

            // Вычислитель формул.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            // Форматирование из ячейки в строку.
            DataFormatter formatter = new DataFormatter();

            // Filled from row 2; convertToAp stores 0 for an id that is not a usable device, which
            // later makes that whole column's values be ignored.
            Map<Integer, Integer> dstAps = new HashMap<>(); // ключ - индекс столбца, значение - ап который там записан.
            Map<Integer, String> dstNames = new HashMap<>(); // ключ - индекс столбца, значение - название столбца (нужно для названия правила).

            List<Cell> ignoredCells = new ArrayList<>();

            // Основной метод чтения листа Excel.
            for (Row row : sheet) {
                // Reset for every row; if the id cell in column 2 is missing, srcAp stays 0 and
                // every value in that row is listed as ignored.
                int srcAp = 0;
                String srcName = "";

                for (Cell cell : row) {
                    int rowIndex = cell.getRowIndex();
                    int columnIndex = cell.getColumnIndex();

                    if(rowIndex == 0) { // строка #1 - DST.
                        // The formatter with the evaluator gives the text shown in Excel,
                        // including the results of formulas.
                        String value = formatter.formatCellValue(cell, evaluator);
                        dstNames.put(columnIndex, value);
                    } else if (rowIndex == 1) { // строка #2 - DST.
                        // A text cell here makes getNumericCellValue throw IllegalStateException,
                        // which is not caught locally; the outer catch shows an error and the
                        // rules gathered so far are returned.
                        double value = cell.getNumericCellValue();
                        dstAps.put(columnIndex, convertToAp(value));
                    } else if (columnIndex == 0) { // стобец #1 - SRC.
                        srcName = formatter.formatCellValue(cell, evaluator);
                    } else if (columnIndex == 1) { // столбец #2 - SRC.
                        double value = cell.getNumericCellValue();
                        srcAp = convertToAp(value);
                    } else {
                        // Blank cells are skipped silently and are not reported as ignored.
                        if (cell.getCellType() == CellType.BLANK) continue;

                        double value;
                        try {
                            value = cell.getNumericCellValue();
                        } catch (IllegalStateException _e) {
                            // Non-numeric content in a value cell is reported by address instead
                            // of stopping the import.
                            ignoredCells.add(cell);
                            continue;
                        }

                        // A cell becomes a rule only if its hours are positive and both its row's
                        // source id and its column's destination id are valid (above 0); a column
                        // with no id in row 2 falls to the default of 0.
                        if (value <= 0 || srcAp <= 0 || dstAps.getOrDefault(columnIndex, 0) <= 0) {
                            ignoredCells.add(cell);
                            continue;
                        }

                        // Время указаны в часах, переводит в секунды.
                        int penalty = (int) Math.round(value * 60 * 60);

                        // A row without a source name uses the id instead; id 17 gives "17".
                        if (srcName.isEmpty()) {
                            srcName = Integer.toString(srcAp);
                        }
                        // A column with no header cell is named by its destination id; a header
                        // cell that exists but is empty keeps its empty text.
                        dstNames.putIfAbsent(columnIndex, Integer.toString(dstAps.get(columnIndex)));

                        // Имя новой записи QuarantineRuleData.
                        String name = srcName + " - " + dstNames.get(columnIndex);

                        // Each valid cell yields one rule with one source and one destination, so
                        // a grid of 3 sources by 4 destinations can produce up to 12 rules.
                        QuarantineRuleData data = new QuarantineRuleData();
                        data.name = name;
                        data.srcAps.set(srcAp);
                        data.dstAps.set(dstAps.get(columnIndex));
                        data.penalty = penalty;

                        ruleDataList.add(data);
                    }
                }
            }

            // Игнорированные ячейки (здесь - те значения, которые нельзя преобразовать в данные QuarantineRuleData).
            if(!ignoredCells.isEmpty()) {
                // Ignored cells are listed in A1 style, e.g. "C3, D5".
                String cellNames = ignoredCells.stream()
                        .map(ignoredCell -> new CellAddress(ignoredCell).toString())
                        .collect(Collectors.joining(", "));

                String msg  = Common.getStr("QuarantineEditTab.Import.WarningReadingXls") + " " + cellNames + "\n\n"
                            + Common.getStr("QuarantineEditTab.Import.WarningReadingXls.HelpText");

                InfoTextDialog.execute(MainWindow.get(),"Информация", msg);
            }

            // With nothing to add, an info message is shown; the caller then returns because the
            // list is empty.
            if (ruleDataList.isEmpty()) {
                Common.info(this, Common.getStr("QuarantineEditTab.Import.WarningNoRulesToAdd"));
            }
        } catch (Exception _e) {
            // Any other failure shows the error and still returns the rules collected before it.
            Common.error(this, Common.getStr("QuarantineEditTab.Import.ErrorReadingXls") + " " + _e);
        }

        return ruleDataList;
    }

    /**
     * Turns a cell number into a device id, or 0 when it cannot be used; callers treat 0 as
     * invalid.
     */
    private int convertToAp(double value) {
        int ap = (int) value;
        // Only whole numbers pass: 12.0 gives 12, while 12.5 casts to 12, differs from 12.5, and
        // yields 0.
        if (ap != value) return 0; // значение должно быть целым числом.

        // уточняет, что значение из ячейки является действ. идентификатором точки.
        HwDataItem item = Database.getHwDataHolder().getById(ap);
        // The id must exist in the hardware data and be a device, not a group or other node.
        if (item == null || !item.isDevice()) return 0;

        // уточняет, чтобы создаваемые правила ПВО относились к доступным обьектам.
        if (ActiveUser.getUser().isApRestriction() && !ActiveUser.getUser().getApMask().get(ap)) return 0;

        return ap;
    }

    // Обновляет состояние ui кнопок/полей в зависимости от состояния isModified.
    private void updateControlsState() {
        apply.setEnabled(isModified && validateData());
        discard.setEnabled(isModified);
        rightPanel.setVisible(isRuleSelected());
    }

    /**
     * The single place that changes isModified, so the buttons and panel always follow the flag.
     */
    private void setDataModified(boolean isModified) {
        this.isModified = isModified;
        updateControlsState();
    }

    /**
     * Вернуть данные выбранного правила ПВО.
     * @return Данные выбранного правила ПВО или значение null если правило ПВО не выбрано.
     */
    private QuarantineRuleData getSelectedRule() {
        // Relies on lastSelectedRow staying within ruleData, which delete and import keep by
        // resetting it to -1 or 0.
        return lastSelectedRow >= 0 ? ruleData.get(lastSelectedRow) : null;
    }

    /**
     * Выбрано ли правило ПВО.
     * @return true, если выбрано.
     */
    private boolean isRuleSelected() {
        return lastSelectedRow >= 0;
    }

    // Обновляет данные списка из БД.
    private void updateRuleTableDataFromDB() {
        // Clears first, so a failed query leaves only the rows read before the error; the
        // SQLException is logged, not shown.
        ruleData.clear();

        SqlConnection connection = SqlPool.alloc();
        try (ResultSet resultSet = connection.query("SELECT * FROM MISC_QUAR_RULES")) {
            while (resultSet.next()) {
                ruleData.add(new QuarantineRuleData(resultSet));
            }
        } catch (SQLException ex) {
            Common.logException(ex);
        } finally {
            // The pooled connection is always returned, also after an error.
            SqlPool.release(connection);
        }

        // The model wraps ruleData itself, so only a refresh event is needed.
        updateTable();
    }

    // Применить изменения к текущему правилу.
    private void applySettings() {
        // Without pending edits or a selection there is nothing to copy.
        if(!isModified || !isRuleSelected()) return;

        QuarantineRuleData data = getSelectedRule();
        assert data != null;

        // The name is trimmed, matching the check in the validator.
        data.name = ruleName.getText().trim();
        // The mask fields are the only place chooser picks are kept, so the rule's masks are
        // rebuilt by parsing their text.
        data.srcAps.parseString(ruleSrcAps.getText().trim());
        data.dstAps.parseString(ruleDstAps.getText().trim());
        data.penalty = penaltyTimeField.getSeconds();

        // Refreshes the table so a renamed rule shows its new name.
        updateTable();
        setDataModified(false);
    }

    // Отобразить данные выбранного правила в правой части.
    private void updateSettings() {
        if(!isRuleSelected()) return;

        QuarantineRuleData data = getSelectedRule();
        assert data != null;

        ruleName.setText(data.name);

        ApMask srcAps = data.srcAps;
        ApMask dstAps = data.dstAps;

        // Если у пользователя ограничение по точкам доступа, то показывает только доступные ему точки.
        if(ActiveUser.getUser().isApRestriction()) {
            srcAps = srcAps.andWith(ActiveUser.getUser().getApMask());
            dstAps = dstAps.andWith(ActiveUser.getUser().getApMask());
        }

        String srcApsString = srcAps.getString();
        String dstApsString = dstAps.getString();

        // An empty mask is shown as the placeholder text instead of an empty field.
        if (srcApsString.isEmpty()) {
            srcApsString = Common.getStr("common.noInBrackets");
        }
        if (dstApsString.isEmpty()) {
            dstApsString = Common.getStr("common.noInBrackets");
        }

        ruleSrcAps.setText(srcApsString);
        ruleDstAps.setText(dstApsString);
        penaltyTimeField.setSeconds(data.penalty);

        // Clears the flag that the setText calls above set through the document listener.
        setDataModified(false);
    }

    /**
     * Обновить данные таблицы и выделение строки.
     */
    private void updateTable() {
        ((QuarantineRuleTableModel)ruleTable.getModel()).fireTableDataChanged();
        // fireTableDataChanged clears the JTable selection, so the tracked row is selected again.
        ruleTable.changeSelection(lastSelectedRow, 0, false, false);
    }

    @Override
    public boolean validateData() {
        // Only the rule name is checked; masks and penalty are not validated.
        return nameValidator.validate();
    }

    // Загружает данные выбранного правила из БД в правую часть.
    @Override
    public void cfgToPanel() {
        // Rereads the selected rule from the database and overwrites the fields, dropping
        // unapplied edits.
        if(!isRuleSelected()) return;

        QuarantineRuleData rule = getSelectedRule();
        assert rule != null;

        int selectedRuleId = rule.id;
        // A rule with a negative id is skipped without a query.
        if(selectedRuleId < 0) return;

        SqlConnection connection = SqlPool.alloc();

        try (ResultSet resultSet = connection.query("SELECT * FROM MISC_QUAR_RULES WHERE ID=" + selectedRuleId)) {
            // If the row is not found, the fields are left as they were.
            if (resultSet.next()) {
                ruleName.setText(resultSet.getString("NAME"));
                penaltyTimeField.setSeconds(resultSet.getInt("PENALTY"));

                String srcApsString = resultSet.getString("SRC_APS");
                String dstApsString = resultSet.getString("DST_APS");

                // Stored mask strings are parsed into the rule's own mask objects, so the
                // in-memory masks follow the database; name and penalty go only to the fields.
                ApMask srcApMask = rule.srcAps;
                if(srcApsString != null && !srcApsString.isEmpty()) {
                    srcApMask.parseString(srcApsString);
                }
                else srcApsString = Common.getStr("common.noInBrackets");

                ApMask dstApMask = rule.dstAps;
                if(dstApsString != null && !dstApsString.isEmpty()) {
                    dstApMask.parseString(dstApsString);
                }
                else dstApsString = Common.getStr("common.noInBrackets");

                ruleSrcAps.setText(srcApsString);
                ruleDstAps.setText(dstApsString);
            }
        } catch (SQLException ex) {
            Common.logException(ex);
        }
        finally {
            SqlPool.release(connection);
        }

        // Clears the flag that the setText calls above set.
        setDataModified(false);
    }

    // Сохраняет правила ПВО в БД.
    @Override
    public void panelToCfg() {
        // The question is asked only when the right panel holds unapplied edits; a yes clicks
        // Apply and a no clicks Cancel.
        boolean saveChanges = true;
        if(containsUnsavedChanges()) {
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
        }

        if(saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }

        // The save runs whatever the answer was, writing the whole ruleData list and every queued
        // deletion.
        QuarantineSaveProgressDialog saveDialog = new QuarantineSaveProgressDialog(MainWindow.get());
        saveDialog.start();
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Reflects only right-panel edits; rules added, deleted or imported do not set this flag.
        return isModified;
    }

    // Отмена изменений.
    @Override
    public void discardChanges() {
        // Goes through the button so the same listener code runs as for a user click.
        discard.doClick();
    }

    // Применение изменений.
    @Override
    public void applyChanges() {
        // Clicking through the button also notifies change listeners, as the Apply listener does.
        apply.doClick();
    }

    public static boolean isTabEnabled() {
        // The tab depends on the quarantine licence flag read through ModuleManager.
        return ModuleManager.get().getBool(LicenceField.EXTENSION_QUARANTINE);
    }

    /*************************************************
     *  Диалоговое окно сохранения правил ПВО        *
     *************************************************/
    private class QuarantineSaveProgressDialog extends ProgressDialog {
        /**
         * The save cannot be cancelled, the dialog closes when done, and only the progress bar is
         * shown.
         */
        public QuarantineSaveProgressDialog(JFrame ownerFrame) {
            super(ownerFrame, Common.getStr("QuarantineEditTab.Saving"));
            setCancelable(false, null);
            setCloseAfterCompletion(true);
            setTextFieldVisible(false);
        }

        @Override
        protected void progressProcess() {
            // Progress runs 10 to 30 for matching and deletes, 30 to 95 for rule writes, and 100
            // when done.
            setProgressValue(0);

            setProgressValue(10);

            SqlConnection connection = null;

            try {
                // One pooled connection serves the lookups and per-rule updates; deletes and
                // inserts go through SyncTransaction.
                connection = SqlPool.alloc();

                // Исключает из списка удаления те правила ПВО, у которых в общем листе есть правило
                // с такими же устройствами-источниками/назначения; его ID переходит к правилу из листа.
                rulesToRemove.removeIf(item -> {
                    for(QuarantineRuleData data : ruleData) {
                        if(item.srcAps.equals(data.srcAps) && item.dstAps.equals(data.dstAps)) {
                            // Правила без точек доступа не сопоставляются.
                            if(item.srcAps.getCount() == data.srcAps.getCount() && item.srcAps.getCount() == 0
                                    && item.dstAps.getCount() == data.dstAps.getCount() && item.dstAps.getCount() == 0) {
                                return false;
                            }

                            // The first matching list rule takes the id.
                            data.id = item.id;
                            return true;
                        }
                    }

                    return false;
                });

                setProgressValue(20);

                // Удаляет правила ПВО в БД (например они удалены пользователем или применен новый импорт).
                if(!rulesToRemove.isEmpty()) {
                    // Ids are split into parts with BATCH_SIZE 1000 by PersonalTab.batches, one
                    // DELETE per part, and all parts are committed together.
                    final int BATCH_SIZE = 1000;

                    try(SyncTransaction transaction = new SyncTransaction()) {
                        List<List<QuarantineRuleData>> parts = PersonalTab.batches(new ArrayList<>(rulesToRemove), BATCH_SIZE).toList();
                        for (List<QuarantineRuleData> part : parts) {
                            String ids = SqlUtils.toIdString(part, rule -> rule.id);
                            String query = String.format("DELETE FROM MISC_QUAR_RULES WHERE ID IN %s", ids);
                            transaction.update(query);
                        }
                        transaction.commit();
                        // The queue is cleared only after the commit; if an exception is thrown
                        // first, it is kept for the next save.
                        rulesToRemove.clear();
                    }
                }

                setProgressValue(30);

                // With an empty list, no updates, inserts or renames are made.
                if(!ruleData.isEmpty()) {
                    // Сопоставление EXTID правила доступа с его именем.
                    Map<Integer, String> accessRulesNamesMap = new HashMap<>();

                    // Maps each matching access rule's EXTID, read as a quarantine rule id, to its
                    // current name, so renamed rules can update their linked access rule; the
                    // filter values are fixed.
                    try (ResultSet resultSet = connection.query("SELECT EXTID, NAME FROM ACCESSRULES"
                            + " WHERE EXTID IS NOT NULL AND STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND POWERIDX=12 AND STARTDATE='2000-01-01' AND ENDDATE='2100-01-01'")) {
                        while (resultSet.next()) {
                            try {
                                // EXTID is a string column and is parsed here to match rule ids.
                                accessRulesNamesMap.put(Integer.parseInt(resultSet.getString("EXTID")), resultSet.getString("NAME"));
                            } catch (Exception _e) {
                                // Записи с нечисловым EXTID пропускаются.
                            }
                        }
                    }

                    // Разделение добавляемых и изменяемых правил.
                    List<QuarantineRuleData> rulesToInsert = new ArrayList<>();

                    int processed = 0;
                    String titleBase = Common.getStr("QuarantineEditTab.Saving") + ": %d/%d";

                    // Rules not yet stored are collected for batch inserts; stored ones are
                    // updated one by one.
                    for (QuarantineRuleData rd : ruleData) {
                        if(!rd.isInDb()) {
                            rulesToInsert.add(rd);
                            continue;
                        }

                        // Если правило из БД, то мы его можем изменить на наш вариант.
                        String query = String.format("UPDATE MISC_QUAR_RULES SET NAME=?,SRC_APS=?,DST_APS=?,PENALTY=%d WHERE ID=%d", rd.penalty, rd.id);
                        connection.update(query, rd.name.trim(), rd.srcAps.getString(), rd.dstAps.getString());

                        // Если правило доступа существует, то его название тоже меняем.
                        String oldRuleName = accessRulesNamesMap.get(rd.id);
                        // The expected access-rule name is the prefix, a space and the trimmed
                        // rule name; it is written only if a linked rule exists and its name
                        // differs.
                        String newRuleName = String.format("%s %s", rulePrefix, rd.name.trim());
                        if(oldRuleName != null && !newRuleName.equals(oldRuleName)) {
                            query = String.format("UPDATE ACCESSRULES SET NAME=? WHERE EXTID='%s' AND STATUS='AVAILABLE'"
                                    + " AND RULETYPE='NORMAL' AND POWERIDX=12 AND STARTDATE='2000-01-01' AND ENDDATE='2100-01-01'", rd.id);
                            connection.update(query, newRuleName);
                        }

                        // processed is read before it is incremented: with 100 rules, the 50th
                        // gives 30 + 65 * 49 / 100 = 61.85, while the title then shows 50/100.
                        setProgressValue(30 + 65 * (processed++) / (double) ruleData.size());
                        setTitle(String.format(titleBase, processed, ruleData.size()));
                    }

                    if (!rulesToInsert.isEmpty()) {
                        final int BATCH_SIZE = 1000;

                        try(SyncTransaction transaction = new SyncTransaction()) {
                            List<List<QuarantineRuleData>> parts = PersonalTab.batches(new ArrayList<>(rulesToInsert), BATCH_SIZE).toList();
                            for (List<QuarantineRuleData> batch : parts) {
                                // One multi-row INSERT per batch; a batch of 2 gives "VALUES
                                // (?,?,?,?),(?,?,?,?)" with 8 parameters in row order.
                                StringBuilder sb = new StringBuilder("INSERT INTO MISC_QUAR_RULES (NAME,SRC_APS,DST_APS,PENALTY) VALUES ");
                                List<Object> params = new ArrayList<>(batch.size() * 4);
                                for (QuarantineRuleData rd : batch) {
                                    sb.append("(?,?,?,?),");
                                    params.add(rd.name);
                                    params.add(rd.srcAps.getString());
                                    params.add(rd.dstAps.getString());
                                    params.add(rd.penalty);
                                }
                                // Removes the trailing comma left by the last "(?,?,?,?),".
                                sb.deleteCharAt(sb.length() - 1);
                                transaction.update(sb.toString(), params.toArray());

                                // Continues the count from the updates, so with 40 updates and 60
                                // inserts out of 100 the bar ends at 30 + 65 * 1.0 = 95.
                                processed += batch.size();
                                setProgressValue(30 + 65 * (processed / (double) ruleData.size()));
                                setTitle(String.format(titleBase, processed, ruleData.size()));
                            }

                            // All insert batches commit together.
                            transaction.commit();
                        }
                    }
                }

                // Уведомляет сервер об изменении правил ПВО.
                try {
                    Message message = new Message();
                    // An async message tells the server the quarantine rules changed; if sending
                    // fails, the failure is only logged and the save still counts as done.
                    message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISC_QUAR_UPD);
                    Server.get().sendAsync(message);
                } catch(Exception e){
                    Common.logException(e);
                }

                setProgressValue(100);
            } catch (SQLException e) {
                // A database error is logged and shown, and progress stops where it was.
                Common.logException(e);
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
            } finally {
                SqlPool.release(connection);
            }
        }
    }
}
