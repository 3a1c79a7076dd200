/*
 * Dialog that shows a tree of personal data items with per-node states and lets the user attach a
 * numeric limit to the selected department node. Limits live in a working copy keyed by item id.
 * Typing in the limit field updates that copy through a document listener, and the tree's cell
 * text shows each node's current limit in brackets. The selection listener loads the stored limit
 * into the field and makes it editable only where the active user may edit. Pressing OK captures
 * the tree's states and copies the working limits back into the map the caller passed in; execute
 * shows the dialog and then returns the captured states, or empty.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.jspecify.annotations.Nullable;

/**
 * Специализированное дерево выбора (StatefulTree) с функцией установки ограничений для выбранного подразделения
 * @param <S> Тип состояния
 */
public final class StatefulTreeChooserWithDepLimitations<S> extends TCDialog {
    /**
     * Shared cursors for the glass pane: the wait cursor is shown while the tree loads, and the
     * default one once loading ends.
     */
    private static final Cursor defaultCursor = Cursor.getDefaultCursor();
    private static final Cursor loadingCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    //Базовое дерево
    private final StatefulTree<PersonalDataItem, S> tree;
    //Сообщение о нажатии кнопки ОК
    private Map<PersonalDataItem, S> result = null;

    //Поле установки ограничений
    private final RestrictedField limField;
    //Загруженные ограничения
    private final Map<Integer, Integer> loadedLimitOD;
    //Текущие ограничения
    private final Map<Integer, Integer> changedLimitOD;
    //Кнопка дропа ограничений на текущем слое
    private final JButton resetLimit;

    /**
     * Builds the whole dialog. limitOD is kept as the caller's own map and is written only from
     * onOkClick, while all edits go to a copy.
     */
    private StatefulTreeChooserWithDepLimitations(
            String title,
            TreeBuilder<PersonalDataItem> treeBuilder,
            StateModel<PersonalDataItem, S> stateModel,
            StateView<PersonalDataItem, S> stateView,
            boolean showRoot,
            Map<Integer, Integer> limitOD,
            @Nullable Window owner
    ) {
        // With no owner the main window is used, so getOwner() is not null later when the dialog
        // is centred.
        super(owner == null ? MainWindow.get() : owner, title);

        // The caller's map is kept by reference so that onOkClick can hand the confirmed limits
        // back through it.
        loadedLimitOD = limitOD;
        // Working copy: every edit lands here, so closing without OK leaves the caller's map
        // untouched.
        changedLimitOD = new HashMap<>(limitOD);

        setMinimumSize(new Dimension(600, 600));
        setLayout(new BorderLayout());

        //Настраиваем внешний вид ячейки свойствами
        Function<PersonalDataItem, String> mapper = item -> {
            String result;
            // A node with a stored limit is drawn as its text plus the limit in brackets, e.g. an
            // item with limit 5 shows as its toString followed by " [5]"; other nodes use plain
            // toString.
            if (changedLimitOD.containsKey(item.id) && changedLimitOD.get(item.id) != null)
                result = item + " [" + changedLimitOD.get(item.id) + "]";
            else
                result = item.toString();

            return result;
        };
        // The mapper reads changedLimitOD on each render, which is why updateLimitInTreeSuffixes
        // only has to repaint to show new limits.
        var decoratedView = new StateViewLimDecorator<>(stateView);
        decoratedView.setCellRendererMapper(mapper);
        //Создаем дерево
        this.tree = new StatefulTree<>(
                treeBuilder,
                stateModel,
                decoratedView
        );
        this.tree.setRootVisible(showRoot);
        //Интеграция стеклянной панели против спама кнопок
        this.tree.addLoadingListener(isLoading -> {
            // While loading, the visible glass pane covers the content and takes the mouse events
            // under a wait cursor; it is hidden again when loading ends.
            if (isLoading) {
                this.getGlassPane().setCursor(loadingCursor);
                this.getGlassPane().setVisible(true);
            } else {
                this.getGlassPane().setCursor(defaultCursor);
                this.getGlassPane().setVisible(false);
            }
        });

        //Рисование верхней границы
        JPanel topPanel = new JPanel(new BorderLayout());
        //Поле фильтрации
        JLabel filterLabel = new JLabel(Common.getStr("Common.Filter"));
        JTextField filterField = new TextFieldWithContextMenu();
        // The filter is applied only on Enter, not on every keystroke; an empty field removes it
        // (see filter).
        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    filter(filterField.getText());
            }
        });

        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(filterLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        filterPanel.add(filterField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        topPanel.add(filterPanel, BorderLayout.NORTH);

        //Панель установки ограничений
        JPanel limitEmpsPanel = new JPanel(new GridBagLayout());
        //Заголовок
        JLabel limLabel = new JLabel(Common.getStr("PersonalChooserDialogWithCheckboxes.LimitsPanel.TitleLabel"));
        limLabel.setPreferredSize(new Dimension(170, 20));
        limitEmpsPanel.add(limLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                        new Insets(0, 5, 0, 0), 0, 0));
        HelpButton helpLimit = new HelpButton(Common.getStr("PersonalChooserDialogWithCheckboxes.LimitsPanel.Help"));
        helpLimit.setPreferredSize(new Dimension(20, 20));
        limitEmpsPanel.add(helpLimit,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        //Фактическое поле задания ограничений
        limField = new RestrictedField(10);
        limField.setPreferredSize(new Dimension(0, 20));
        // Read-only until a node the user may edit is selected (see the selection listener).
        limField.setEditable(false);
        ((AbstractDocument) limField.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Only runs of digits are accepted and the whole text may not exceed 10
                // characters; with 8 characters present, inserting "123" would give 11 and is
                // dropped silently.
                int newLength = fb.getDocument().getLength() + string.length();
                if (string.matches("\\d*") && newLength <= 10) super.insertString(fb, offset, string, attr);
            }
            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // The replaced span is subtracted first: with 10 characters present, replacing 2
                // of them with "5" gives 9 and is accepted.
                int newLength = (fb.getDocument().getLength() - length) + text.length();
                if (text.matches("\\d*") && newLength <= 10) super.replace(fb, offset, length, text, attrs);
            }
        });
        // Every text change, including setText from the selection listener and the reset button,
        // goes through updateLimitInTreeSuffixes.
        limField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateLimitInTreeSuffixes();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateLimitInTreeSuffixes();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateLimitInTreeSuffixes();
            }
        });
        tree.addSelectionChangedListener(() -> {
            //Нет выбранного узла: блокируем и очищаем поле ограничения
            if (tree.getSelectedObject() == null) {
                updateLimitationControls(false);
                limField.setText("");
            } else {
                // Editing is enabled when the user has no department restriction at all, or may
                // edit this particular item.
                int currentId = tree.getSelectedObject().id;

                updateLimitationControls(
                        !ActiveUser.getUser().isDepRestriction() ||
                                ActiveUser.getUser().canEditPersonalDataItem(currentId)
                );

                // A missing or null limit is shown as an empty field, and an empty field means no
                // limit. setText may drop the stored limit, so it is put back.
                Integer storedLimit = changedLimitOD.get(currentId);
                limField.setText(storedLimit == null ? "" : String.valueOf(storedLimit));
                if (storedLimit != null)
                    changedLimitOD.put(currentId, storedLimit);
            }
        });
        //Кнопка сброса ограничения
        resetLimit = new JButton("X");
        resetLimit.setToolTipText(Common.getStr("PersonalChooserDialogWithCheckboxes.LimitsPanel.ResetButton"));
        resetLimit.setPreferredSize(new Dimension(50, 20));
        // Clearing the field fires removeUpdate, which removes the selected node's limit from the
        // working map.
        resetLimit.addActionListener(e -> limField.setText(""));
        // Stays disabled until selecting an editable node enables it through
        // updateLimitationControls.
        resetLimit.setEnabled(false);
        limitEmpsPanel.add(
                limField, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0)
        );
        limitEmpsPanel.add(
                resetLimit, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0)
        );

        //Добавляем в окно панель ограничений
        topPanel.add(limitEmpsPanel, BorderLayout.CENTER);
        //Добавляем в окно верхнюю панель
        add(topPanel, BorderLayout.NORTH);

        // Centres the dialog on its owner, using the dialog's size at this point.
        setLocation(
                getOwner().getX() + (getOwner().getWidth() - getWidth()) / 2,
                getOwner().getY() + (getOwner().getHeight() - getHeight()) / 2
        );
        setResizable(true);

        //Добавляем в окно дерево с автоматически появляющимися полосами прокрутки
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        //Строим нижнюю границу
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayout(1, 2, 0, 0));
        JPanel rightButtonPanel = new JPanel();
        rightButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        //Адаптируем кнопку ОК
        JButton okButton = new JButton(Common.getStr("CheckBoxTreeDialog.Ok"));
        okButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(okButton);
        // OK is the only path that sets result; Cancel just disposes, so execute then returns
        // empty.
        okButton.addActionListener((event) -> onOkClick());
        //Адаптируем кнопку Отмена
        JButton cancelButton = new JButton(Common.getStr("CheckBoxTreeDialog.Cancel"));
        cancelButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(cancelButton);
        cancelButton.addActionListener((event) -> dispose());
        bottomPanel.add(rightButtonPanel);
        add(bottomPanel, BorderLayout.SOUTH);

        // Nothing is selected yet, so this only repaints, showing the bracketed limits loaded from
        // limitOD.
        this.updateLimitInTreeSuffixes();
    }

    private void filter(String text) {
        // An empty string clears the filter instead of filtering by empty text.
        if (text.isEmpty())
            tree.dropFilter();
        else
            tree.setFilter(text);
    }


    /** Функция проверки корректности введенного числа
     * @return является ли число целым, не больше заданного на уровне
     */
    private boolean validateLimitOD() {
        // Only called with a node selected, since it reads the selected item's id below.
        String text = limField.getText();
        if (text.isEmpty())
            return true;

        if (!text.matches("^\\d+$"))
            return false;

        try {
            // Up to 10 digits can exceed the int range; for example "9999999999" makes parseInt
            // throw, and the catch reports it as invalid.
            int lim = Integer.parseInt(text);

            // The active user's own limit for this node caps the value: with a user limit of 50,
            // "40" passes and "60" fails; no entry means no cap.
            Integer userLimit = ActiveUser.getUser().getLimitsDepMap().get(tree.getSelectedObject().id);
            if (userLimit == null)
                return true;
            return lim <= userLimit;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Обновляет суффиксы всех узлов в дереве
     */
    private void updateLimitInTreeSuffixes() {
        // Invalid text leaves the working map unchanged, so the node keeps showing its last valid
        // limit; an empty field removes the entry instead.
        if (tree.getSelectedObject() != null && validateLimitOD()) {
            if (!limField.getText().isEmpty())
                changedLimitOD.put(tree.getSelectedObject().id, Integer.parseInt(limField.getText()));
            else
                changedLimitOD.remove(tree.getSelectedObject().id);
        }

        // Repaints in every case so the cell mapper re-reads changedLimitOD.
        tree.repaint();
    }

    private void onOkClick() {
        // States are read from the tree, then the caller's map is replaced wholesale by the
        // working limits, so removed limits disappear from it too.
        result = tree.getData();
        loadedLimitOD.clear();
        loadedLimitOD.putAll(changedLimitOD);
        dispose();
    }

    private void updateLimitationControls(boolean isEnabled) {
        // The field is made read-only rather than disabled, and the reset button follows the same
        // flag.
        limField.setEditable(isEnabled);
        resetLimit.setEnabled(isEnabled);
    }

    /**
     * Функция интерактивного выбора свойств
     * @param <S> Тип состояния
     * @param title Заголовок окна
     * @param treeBuilder Построитель дерева
     * @param stateModel Моделью работы состояния
     * @param stateView Отображение дерева
     * @param showRoot Нужно ли показывать корень
     * @param owner Окно, над которым необходимо показать
     * @return Опционально дерево со свойствами (пустое, если окно закрыли без подтверждения)
     */
    public static <S> Optional<Map<PersonalDataItem, S>> execute(
            String title,
            TreeBuilder<PersonalDataItem> treeBuilder,
            StateModel<PersonalDataItem, S> stateModel,
            StateView<PersonalDataItem, S> stateView,
            boolean showRoot,
            Map<Integer, Integer> limitOD,
            @Nullable Window owner
    ) {
        // result is read straight after setVisible returns; it is non-null only if OK was pressed
        // by then.
        var instance = new StatefulTreeChooserWithDepLimitations<S>(title, treeBuilder, stateModel, stateView, showRoot, limitOD, owner);

        instance.setVisible(true);
        return Optional.ofNullable(instance.result);
    }

    /**
     * Same as the other overload with no owner, so the main window is used as owner.
     */
    public static <S> Optional<Map<PersonalDataItem, S>> execute(
            String title,
            TreeBuilder<PersonalDataItem> treeBuilder,
            StateModel<PersonalDataItem, S> stateModel,
            StateView<PersonalDataItem, S> stateView,
            boolean showRoot,
            Map<Integer, Integer> limitOD
    ) {
        var instance = new StatefulTreeChooserWithDepLimitations<>(title, treeBuilder, stateModel, stateView, showRoot, limitOD, null);

        instance.setVisible(true);
        return Optional.ofNullable(instance.result);
    }
}
