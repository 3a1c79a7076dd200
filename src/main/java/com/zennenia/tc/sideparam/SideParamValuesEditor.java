/*
 * Shows a scrollable form with one label and one editor row for each side-parameter type of a
 * table, loads the stored values of one object into it, and writes edited values back for one or
 * many objects. load takes the ordered types from SideParamTypesHolder, keeps only those matching
 * personalMask for the PERSONAL table, and wraps each in a Control that owns a type-specific
 * Editor converting between the stored string and its widget; updateLayout then places the rows in
 * the content grid. Edits travel from editor widgets through Control.notifyListener to the shared
 * listener and on to every registered ChangeListener. Height changes of string editors travel
 * through heightListener to resizeHeight and the Resizable callback. Across all editors a null
 * value means an indeterminate state, for example several objects selected at once, and save never
 * writes a null read back from an editor.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.sideparam.SideParamType.TableId;
import com.zennenia.tc.sideparam.SideParamType.Type;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.ui.Consts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

import org.jspecify.annotations.Nullable;

public class SideParamValuesEditor extends AbstractLazyEditor {
    /**
     * Bit flags combined into personalMask. A mask of 3 (employee and car) keeps only types
     * related to both employees and cars.
     */
    public static final int PERSONAL_MASK_EMP_RELATED = 1;
    public static final int PERSONAL_MASK_CAR_RELATED = 2;
    public static final int PERSONAL_MASK_GUEST_RELATED = 4;

    /**
     * Fixed at construction; it picks both the ordered type list and the table the values are read
     * from and stored to.
     */
    private final TableId tableId;
    /**
     * Used only for the PERSONAL table. It stays 0 until set, and because 0 & anything is 0, the
     * filter in load then keeps every type.
     */
    private int personalMask;
    private final JPanel content;

    public JScrollPane getScroll() {
        return scroll;
    }

    /**
     * Created by setScrollableByOwn(true), which the constructor always calls. Switching own
     * scrolling off later leaves this reference set, and dbToPanelImpl reads its scroll bar
     * directly.
     */
    private JScrollPane scroll;
    /**
     * Kept in display order: the index of a control is its grid row in updateLayout and the
     * order_idx logged by save.
     */
    private final List<Control> controls;
    /**
     * Guarded by synchronizing on the list itself in add, remove and notifyListeners, so
     * registration from another thread does not overlap a notification loop.
     */
    private final List<ChangeListener> listeners;

    /**
     * Each constant supplies the label alignment and the GridBag anchor for the label cell, so
     * labels hug the left or right edge of column 0.
     */
    public enum LabelsAlignment {
        LEFT {
            @Override
            public int getAlignment() {
                return SwingConstants.LEFT;
            }

            @Override
            public int getAnchor() {
                return GridBagConstraints.NORTHWEST;
            }
        },
        RIGHT {
            @Override
            public int getAlignment() {
                return SwingConstants.RIGHT;
            }

            @Override
            public int getAnchor() {
                return GridBagConstraints.NORTHEAST;
            }
        };

        protected abstract int getAlignment();

        protected abstract int getAnchor();
    }

    /**
     * Called from resizeHeight after the rows change height. The argument carries the y position
     * of the caret line in content coordinates when a string editor grew while typing; otherwise
     * it is empty.
     */
    public interface Resizable {
        void onResize(final Optional<Integer> cursorPosition);
    }

    public JPanel getContent() {
        return content;
    }

    private LabelsAlignment labelsAlignment = LabelsAlignment.LEFT;
    /**
     * Left inset of the editor column, i.e. the horizontal space between a label and its editor.
     */
    private int gap = 5;
    /**
     * Fallback editor height, also used when a string editor has not been measured yet.
     */
    private final int baseHeight = 20;
    private final int baseLabelWidth = 20;
    private final int baseEditorWidth = 100;
    /**
     * -1 means unset for both widths; any value of 0 or less makes layoutEditor and resizeHeight
     * use baseLabelWidth or baseEditorWidth instead.
     */
    private int labelsWidth = -1;
    private int editorsWidth = -1;
    private boolean editable = true;
    /**
     * Starts false so that the constructor's setScrollableByOwn(true) passes the equality guard
     * and actually builds the scroll pane.
     */
    private boolean scrollableByOwnImpl = false;
    /**
     * One instance is given to every Control as its size listener and is also called directly by
     * load with a null event.
     */
    private final ChangeListener heightListener;
    private SideParamValuesEditor.Resizable callback;
    // Подавляет уведомление листнеров, пока строковые значения обрезаются
    boolean suppressSpuriousChange = false;
    /**
     * When true, updateLayout adds a filler row with weighty 1 below the last control, taking the
     * spare height so the rows stay at the top.
     */
    private boolean isVerticalAlignment = false;

    /**
     * Passed unchanged to storeSideParamValues on every save; null when the one-argument
     * constructor is used.
     */
    private final @Nullable AuditPoint auditPoint;

    public SideParamValuesEditor(final TableId id) {
        this(null, id);
    }

    /**
     * The own scroll pane has to exist before load, because load ends in resizeHeight and
     * updateLayout and dbToPanelImpl reads the scroll bar. The first load(-1) builds a row for
     * every type with no object values; for PERSONAL, personalMask is still 0 at that point, so
     * all personal types are shown.
     */
    public SideParamValuesEditor(final @Nullable AuditPoint auditPoint, final TableId id) {
        this.auditPoint = auditPoint;
        setLayout(new BorderLayout());
        tableId = id;
        content = new JPanel(new GridBagLayout());
        controls = new LinkedList<>();
        listeners = new LinkedList<>();
        heightListener = this::resizeHeight;
        setScrollableByOwn(true);
        load(-1);
    }

    /**
     * Moves content between two parents: inside a scroll pane with an always-visible vertical bar,
     * or directly into this panel with a line border. Removing content while it sits inside the
     * scroll pane does nothing, because Container.remove only removes its own direct children.
     */
    public void setScrollableByOwn(final boolean b) {
        if (scrollableByOwnImpl == b) {
            return;
        }
        scrollableByOwnImpl = b;
        if (scroll != null) {
            remove(scroll);
        }
        remove(content);
        if (scrollableByOwnImpl) {
            scroll = new JScrollPane(content);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // Makes each wheel or arrow step move 16 pixels.
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            add(scroll);
        } else {
            add(content);
            setBorder(BorderFactory.createLineBorder(Consts.LINE_COLOR));
        }
    }

    /**
     * Listeners are later called with a null event, so they must not read the event source.
     */
    public void addChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setResizeCallback(SideParamValuesEditor.Resizable callback) {
        this.callback = callback;
    }

    /**
     * Null is rejected before the field changes, and the grid is rebuilt at once so the new anchor
     * applies to every existing label.
     */
    public void setLabelsAlignment(final LabelsAlignment alignment) {
        if (alignment == null) {
            throw new IllegalArgumentException();
        }

        labelsAlignment = alignment;
        updateLayout();
    }

    public void setIsVerticalAlignment(boolean isVAlign) {
        isVerticalAlignment = isVAlign;
        updateLayout();
    }

    public void setGap(final int gap) {
        this.gap = gap;
        updateLayout();
    }

    public void setLabelsWidth(final int width) {
        labelsWidth = width;
        updateLayout();
    }

    public void setEditorsWidth(final int width) {
        editorsWidth = width;
        updateLayout();
    }

    /**
     * Returns early when nothing changes. Read-only controls ignore the call, and updateLayout
     * reapplies this flag to every control on each rebuild.
     */
    public void setEditable(final boolean editable) {
        if (this.editable == editable) {
            return;
        }

        this.editable = editable;

        for (final Control control : controls) {
            control.setEditable(editable);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only valid for the PERSONAL table, and at least one of the three low bits must be set: 8
     * gives 8 & 0b111 = 0 and is rejected. No reload happens here; the new mask filters types on
     * the next load with redraw.
     */
    public void setPersonalMask(final int personalMask) {
        if (tableId != TableId.PERSONAL) {
            throw new IllegalStateException();
        }
        if ((personalMask & 0b111) == 0) {
            throw new IllegalArgumentException();
        }
        this.personalMask = personalMask;
    }

    /**
     * Derives personalMask from what is selected in the tree, rebuilds the rows, then fills them
     * either with the first selected item's values or with null. For example, a selection holding
     * an employee and a car gives mask 1 | 2 = 3, so only types related to both employees and cars
     * are listed. Selecting the root, or a selection that matches none of the three groups, sets
     * all three bits.
     */
    @Override
    protected void dbToPanelImpl(final PersonalDataItem[] currentItems, final MainPersonalTree.SelectionKind selectionKind) {
        int mask = 0;
        // A root selection must also be valid, otherwise this throws IllegalStateException before
        // anything is reloaded.
        if (selectionKind.isRootPresent()) { // Корень в выборке
            if (!selectionKind.isValid()) {
                throw new IllegalStateException(); // Совсем не ожидаем такого поворота
            }

            // TODO Если это единственный выделенный узел? Больше ничего не должно быть - проверка?
            // Для этого кейса есть ещё вариант - для всех параметров, включая пустые названия, показывать названия, но некоторые делать недоступными для редактирования - ?
            mask |= PERSONAL_MASK_EMP_RELATED;
            mask |= PERSONAL_MASK_CAR_RELATED;
            mask |= PERSONAL_MASK_GUEST_RELATED;
        }

        if (selectionKind.isEmpTypesPresent()) { // В выборке есть узел - либо тип должности, либо сотрудник
            mask |= PERSONAL_MASK_EMP_RELATED;
        }
        if (selectionKind.isAutoTypesPresent()) { // В выборке есть узел - либо тип ТС, либо тачка
            mask |= PERSONAL_MASK_CAR_RELATED;
        }
        if (selectionKind.isGuestTypesPresent()) { // В выборке есть узел - либо тип гостя, либо гость
            mask |= PERSONAL_MASK_GUEST_RELATED;
        }
        if (mask == 0) {
            mask |= PERSONAL_MASK_EMP_RELATED;
            mask |= PERSONAL_MASK_CAR_RELATED;
            mask |= PERSONAL_MASK_GUEST_RELATED;
        }
        // То есть всегда получаем ненулевую маску

        personalMask = mask; // Это может как сузить, так и расширить множество видимых параметров доп. св-ва

        // The scroll offset is read before load removes and re-adds every row, so it can be
        // restored afterwards.
        final int currentValue = scroll.getVerticalScrollBar().getValue();
        // In these cases no single object supplies values, so load(-1) gives every editor a null
        // value (except on the two guest application tables) and the rows show their indeterminate
        // state. Only the remaining case, a single ordinary item, reads values from the database.
        if (selectionKind.isMultSelection() ||
                selectionKind.isRootPresent() ||
                selectionKind.isSingleEmpDep() ||
                selectionKind.isSingleAutoDep() ||
                selectionKind.isSingleGuestDep()) {
            load(-1, true);
        } else {
            load(currentItems[0].id, true); // Грузим значения выбранного элемента
        }

        // Restoring is deferred with invokeLater so it runs after the events the reload has
        // already queued. It is skipped when this global setting equals 1.
        if (Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") != 1) {
            SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(currentValue));
        }
    }

    // Загрузить значения доп. св-в (также всё ОБНОВИТЬ!)
    public void load(final int objId) {
        load(objId, true);
    }

    /**
     * With redraw, the old controls are detached and replaced by new ones built from the (possibly
     * filtered) types. Without redraw, the existing controls stay and the type list is not
     * filtered, so the query covers every type of the table but only the existing controls receive
     * values.
     */
    public void load(final int objId, final boolean redraw) {
        List<SideParamType> types = SideParamTypesHolder.get().getParamsInOrder(tableId);

        if (redraw) { // Всё ПЕРЕСОЗДАТЬ
            // Detaching first means discarded editors no longer reach the shared listener or
            // heightListener once they are dropped from the list.
            controls.forEach(Control::removeListeners);
            controls.clear();

            // A type is kept only if its own relation mask contains every bit of personalMask. For
            // example, personalMask 3 against an employee-only type: 3 & 1 = 1, not 3, so it is
            // dropped; against a type related to all three groups: 3 & 7 = 3, so it is kept.
            if (tableId == TableId.PERSONAL) {
                types = types.stream().filter(type -> {
                    int mask = 0;
                    if (type.isEmpRelated()) {
                        mask |= PERSONAL_MASK_EMP_RELATED;
                    }
                    if (type.isCarRelated()) {
                        mask |= PERSONAL_MASK_CAR_RELATED;
                    }
                    if (type.isGuestRelated()) {
                        mask |= PERSONAL_MASK_GUEST_RELATED;
                    }
                    return (personalMask & mask) == personalMask;
                }).collect(Collectors.toList());
            }

            for (final SideParamType type : types) {
                final Control control = new Control(type);
                // The listener field is declared further down but is already set here, because
                // instance field initializers run before any constructor body, including the load
                // call made from the constructor.
                control.setChangeListener(listener);
                control.setSizeListener(heightListener);
                controls.add(control);
            }

        }

        List<SideParamType> finalTypes = types;
        // Zero and negative ids mean there is no object to read. On a database error the error is
        // logged, a dialog is shown, and the map is left empty, so every control gets null and
        // shows the indeterminate state.
        if (objId > 0) { // только если objId > 0 - тогда берём значения из бд
            SqlConnection connection = SqlPool.alloc();
            Map<Integer, String> sideParamsMap;
            try {
                sideParamsMap = SideParamTypesHolder.get().getSideparamValues(connection, tableId, finalTypes.stream().map(SideParamType::getParamIdx).collect(Collectors.toSet()), objId);
            } catch (SQLException sqlException) {
                Common.logException(sqlException);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                sideParamsMap = Collections.emptyMap();
            } finally {
                SqlPool.release(connection);
            }

            for (final Control control : controls) {
                // A parameter with no stored row comes back as null and so shows the indeterminate
                // state, and its baseline is null as well.
                String value = sideParamsMap.get(control.getParamId());
                control.setValue(value);
            }

            // A null event means resizeHeight reports no caret position, so the callback gets
            // Optional.empty().
            heightListener.stateChanged(null);
            updateLayout();
        } else if (!tableId.equals(TableId.GUEST_APPLPEOPLE) && !tableId.equals(TableId.GUEST_APPLCARS)) {
            for (final Control control : controls) {
                control.setValue(null);
            }

            heightListener.stateChanged(null);
            updateLayout();
        } else { // tableId == GUEST_APPLCARS || tableId == GUEST_APPLPEOPLE
            heightListener.stateChanged(null);
            updateLayout();
        }
    }

    /**
     * Сохранение доп. св-в
     *
     * @param objIds              - массив ID строк в соотв. таблице, для которых записываются доп. св-ва
     * @param shouldExcludeEmpty  - удалить свойство (установить NULL), если значение пустое и тип св-ва DATE, DATETIME, REF
     * @param checkValuesUnchange - будем записывать значения только для изменённых
     */
    private void save(final Collection<Integer> objIds, final boolean shouldExcludeEmpty, final boolean checkValuesUnchange) {
        // An empty id collection returns before the strings are trimmed and before a connection is
        // taken.
        if (objIds.isEmpty()) {
            return;
        }

        // Trimming first makes the text on screen match what getValue returns and stores. The
        // setText calls it makes fire document events, which suppressSpuriousChange keeps from
        // reaching the registered listeners.
        trimStringValues();

        SqlConnection connection = null;
        try {
            // These types read back as "" when explicitly cleared. With shouldExcludeEmpty, which
            // only the collection overload passes, that "" becomes a null entry in the map given
            // to storeSideParamValues; the single-object overloads store "" as it is.
            final Set<Type> excludeEmptyValues = Set.of(Type.DATE, Type.DATETIME, Type.REF_TO_DEP, Type.REF_TO_EMP);

            connection = SqlPool.alloc();

            Map<Integer, String> idexesValuesMap = new HashMap<>();
            Map<Integer, String> indexPrettyValueMap = new HashMap<>();
            Map<Control, String> readValues = new HashMap<>();

            // Controls are skipped in this order: no type, the issue-time rule, read-only,
            // unchanged when checking, then a null read. So an indeterminate field is never
            // written and keeps each object's own value during multi-object edits.
            for (int i = 0; i < controls.size(); i++) {
                if (controls.get(i).spType == null) {
                    Common.log(this.getClass().getName() + ". save(). order_idx=" + i + ". type is null");
                    continue;
                }

                // Костыль для магической настройки, не сохраняем время Выдачи пропуска
                if (Globals.get().getInt("MISC_SP_ISSUETIME") == 1 &&
                        controls.get(i).spType.getName().equals(Common.getStr("PersonalParamEditTab.Misc.IssueTime")) &&
                        tableId == TableId.PERSONAL) {
                    Common.log(this.getClass().getName() + ". save(). order_idx=" + i + ". MISC_SP_ISSUETIME magic");
                    continue;
                }

                if (controls.get(i).readonly) {
                    continue;
                }
                if (checkValuesUnchange && !controls.get(i).isChanged()) {
                    continue;
                }

                String value = controls.get(i).getValue();
                // Recorded before the null check, so a null read also becomes the new baseline
                // after a successful store.
                readValues.put(controls.get(i), value);
                if (value == null) {
                    continue;
                }

                final Type type = controls.get(i).spType.getType();
                if (shouldExcludeEmpty && excludeEmptyValues.contains(type)) {
                    // Считаем, что в редакторах строк нет пробелов вначале и вконце - иначе будет не OK
                    value = value.isEmpty() ? null : value;
                }

                int paramIdx = controls.get(i).spType.getParamIdx();
                idexesValuesMap.put(paramIdx, value);

                // For reference types, the referenced item's name is looked up so it can be stored
                // alongside the numeric id. A value that is not a number gets no display name but
                // its id entry is still stored.
                try {
                    if (value != null && (type == Type.REF_TO_EMP || type == Type.REF_TO_DEP)) {
                        PersonalDataItem item = PersonalDataHolder.getInstance().getById(Integer.parseInt(value));
                        indexPrettyValueMap.put(paramIdx, item.name);
                    }
                } catch (NumberFormatException ign) {
                }
            }
            SideParamTypesHolder.get().storeSideParamValues(connection, auditPoint, tableId, objIds, idexesValuesMap, indexPrettyValueMap);
            // Baselines move only after storeSideParamValues returns. If it throws, the old
            // baselines stay, and a later save with change checking tries the same values again.
            readValues.forEach((control, readValue) -> control.valueTmp = readValue);

        } catch (Exception ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Multi-object save: cleared dates and references are sent as null, and only values that
     * differ from their baseline are written.
     */
    public void save(final Collection<Integer> objIds) {
        save(objIds, true, true);
    }

    public void save(final int objId) {
        save(Collections.singletonList(objId), false, true);
    }

    /**
     * Passing false writes every non-null value of every writable control, whether edited or not.
     */
    public void save(final int objId, boolean checkUnchanged) {
        save(Collections.singletonList(objId), false, checkUnchanged);
    }

    /**
     * Only time and date-time editors are checked, using exact class equality rather than
     * instanceof. The first failing control makes the result false and the rest are not checked.
     */
    public boolean validateEditor() {
        for (Control control : controls) {
            if (control.editor.getClass() == TimeEditor.class) {
                if (!((TimeEditor) control.editor).validateValue()) {
                    return false;
                }
            }
            if (control.editor.getClass() == DateTimeEditor.class) {
                if (!((DateTimeEditor) control.editor).validateTimeValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the whole grid from controls: row i holds label i in column 0 and editor i in
     * column 1. The editable flag is reapplied to each control before it is placed.
     */
    private void updateLayout() {
        content.removeAll();

        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);

            control.setEditable(editable);
            layoutLabel(control.getLabel(), i);
            layoutEditor(control.getEditor(), i);
        }
        if (isVerticalAlignment) {
            final GridBagConstraints xGBC = new GridBagConstraints();
            xGBC.weighty = 1.0;
            xGBC.gridy = controls.size();
            content.add(new JLabel(" "), xGBC);
        }

        revalidate();
        repaint();
    }

    /**
     * Labels fill their cell and take a small share (0.05) of extra width. Only the first row gets
     * a 5-pixel top inset, and each row has 5 pixels below it.
     */
    private void layoutLabel(final JTextArea label, final int y) {
        label.setAlignmentY(labelsAlignment.getAlignment());
        content.add(label, new GridBagConstraints(
                0,
                y,
                1,
                1,
                0.05,
                0.0,
                labelsAlignment.getAnchor(),
                GridBagConstraints.BOTH,
                new Insets(y == 0 ? 5 : 0, 5, 5, 0),
                0,
                0
        ));
    }

    /**
     * String editors keep their measured text-area height, or 20 before they have been measured;
     * with editorsWidth unset that gives 100 x 20. Other editors get a fixed 20-pixel height only
     * when editorsWidth is set; otherwise their sizes are reset to null so the component computes
     * its own.
     */
    private void layoutEditor(final JComponent editor, final int y) {
        if (editor instanceof StringEditor) {
            final int h = ((StringEditor) editor).area.getHeight();
            editor.setPreferredSize(new Dimension(editorsWidth > 0 ? editorsWidth : baseEditorWidth, h > 0 ? h : baseHeight));
            editor.setMinimumSize(new Dimension(editorsWidth > 0 ? editorsWidth : baseEditorWidth, h > 0 ? h : baseHeight));
        } else {
            editor.setPreferredSize(editorsWidth > 0 ? new Dimension(editorsWidth, baseHeight) : null);
            editor.setMinimumSize(editorsWidth > 0 ? new Dimension(editorsWidth, baseHeight) : null);
        }
        // Editors do not stretch; they sit at the west edge of column 1, with gap pixels to their
        // left.
        content.add(editor, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(y == 0 ? 5 : 0, gap, 5, 5), 0, 0));
    }

    /**
     * One instance shared by every Control, so an edit in any row results in a single notification
     * pass over the registered listeners.
     */
    private final ChangeListener listener = e -> notifyListeners();

    /**
     * Each listener gets a null event. Nothing is sent while trimStringValues is rewriting text.
     */
    private void notifyListeners() {
        if (suppressSpuriousChange) {
            return;
        }
        synchronized (listeners) {
            for (final ChangeListener listener : listeners) {
                listener.stateChanged(null);
            }
        }
    }

    /**
     * Pairs a label with its editor and implements every callback interface the different editors
     * use, so the Control itself is handed to any editor as its listener. valueTmp holds the value
     * last loaded or saved, which isChanged compares with the editor's current value.
     */
    private static class Control implements DocumentListener, EntityNotifier.Callback<JTristateCheckBox.State>, ItemListener, ChangeListener, Notifier.Callback {
        private final JTextArea label;
        private final Editor editor;

        private ChangeListener listener;
        private ChangeListener extSizeListener;
        /**
         * Default false, and set to true only at the end of setValue, so editor events before the
         * first setValue, and during each setValue, are not passed on.
         */
        private boolean notifyListener;
        private boolean readonly;
        private boolean editable;
        private SideParamType spType;

        private String valueTmp;

        /**
         * The label shows the type name followed by a colon in an 11-point, wrapping, non-editable
         * text area. The editor class follows the value type, and any other type throws
         * IllegalArgumentException. A read-only type leaves its editor disabled for good, since
         * setEditable ignores it.
         */
        public Control(final SideParamType type) {
            this.spType = type;

            label = new TextAreaWithContextMenu(type.getName() + ':');
            label.setBorder(null);
            label.setLineWrap(true);
            label.setWrapStyleWord(true);
            label.setEditable(false);
            label.setFont(label.getFont().deriveFont(11.0f));

            final Type t = type.getType();
            if (t == Type.STRING) {
                // extSizeListener is read when the event fires, not captured here, so after
                // removeListeners clears it, size events from this editor are dropped.
                editor = new StringEditor(this, e -> {
                    if (extSizeListener != null) {
                        extSizeListener.stateChanged(e);
                    }
                });
            } else if (t == Type.BOOL) {
                editor = new BoolEditor(this);
            } else if (t == Type.ENUM) {
                editor = new EnumEditor(this, type.getParams());
            } else if (t == Type.TIME_HHMM) {
                editor = new TimeEditor(this);
            } else if (t == Type.DATE) {
                editor = new DateEditor(this);
            } else if (t == Type.DATETIME) {
                editor = new DateTimeEditor(this);
            } else if (t == Type.REF_TO_DEP) {
                editor = new DepRefEditor(this);
            } else if (t == Type.REF_TO_EMP) {
                editor = new EmpRefEditor(this);
            } else {
                throw new IllegalArgumentException();
            }

            readonly = type.isReadOnly();
            editable = true;
            editor.setEditable(!readonly);
        }

        void removeListeners() {
            editor.removeListeners();
            listener = null;
            extSizeListener = null;
        }

        void setChangeListener(ChangeListener listener) {
            this.listener = listener;
        }

        void setSizeListener(ChangeListener sizeListener) {
            extSizeListener = sizeListener;
        }

        public JTextArea getLabel() {
            return label;
        }

        public JComponent getEditor() {
            return (JComponent) editor;
        }

        /**
         * The baseline is the raw loaded value, not the editor's read-back. For example, a stored
         * " a " gives valueTmp " a " while getValue returns "a", so isChanged is true until the
         * next save.
         */
        public void setValue(final String value) {
            notifyListener = false;
            editor.setValue(value);
            valueTmp = value;
            notifyListener = true;
        }

        public @Nullable String getValue() {
            // Reading the value leaves the baseline alone. save moves it only after the values
            // are stored, and isChanged then returns false until the user edits again.
            return editor.getValue();
        }

        /**
         * A null baseline always counts as changed; otherwise the current editor value is compared
         * with the baseline using equals.
         */
        public boolean isChanged() {
            return valueTmp == null || !valueTmp.equals(editor.getValue());
        }

        /**
         * Read-only controls stay disabled whatever is requested.
         */
        public void setEditable(final boolean isEditable) {
            if (readonly) {
                return;
            }
            editable = isEditable;
            editor.setEditable(isEditable);
        }

        private void notifyListener() {
            if (!notifyListener) {
                return;
            }

            if (listener == null) {
                return;
            }

            listener.stateChanged(null);
        }

        // --- DocumentListener
        @Override
        public void removeUpdate(DocumentEvent e) {
            notifyListener();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            notifyListener();
        }

        /**
         * Attribute changes of the plain text document are not edits, so they are not passed on.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        // --- EntityNotifier.Callback<JTristateCheckBox.State>
        @Override
        public void call(JTristateCheckBox.State newState) {
            notifyListener();
        }

        // --- ChangeListener
        @Override
        public void stateChanged(ChangeEvent e) {
            notifyListener();
        }

        // --- ItemListener
        @Override
        public void itemStateChanged(ItemEvent e) {
            notifyListener();
        }

        public int getParamId() {
            return spType.getParamIdx();
        }

        @Override
        public void call() {
            notifyListener();
        }
    }

    private interface Editor {
        void setEditable(final boolean editable);

        void setValue(String value);

        boolean validateContent();

        @Nullable String getValue();

        void removeListeners();
    }

    /**
     * A wrapping text area inside a scroll pane with no vertical bar. The panel height is
     * recalculated from an estimated line count, so the row grows and shrinks with its text and
     * reports each change through sizeListener.
     */
    private static class StringEditor extends JPanel implements Editor {
        /**
         * Read from the global setting once, when the class is initialized, with 65535 as the
         * default.
         */
        private static final int LIMIT = Globals.get().computeIfAbsentInt("SIDEPARAM_VALUE_LENGTH_LIMIT", () -> 65535);
        JTextArea area;
        JScrollPane scroll;
        private boolean mult = false;
        private final ChangeListener sizeListener;
        private int areaHeight;
        private int defaultWidth = 0;

        private StringEditor(final DocumentListener listener, final ChangeListener sListener) {
            super(new BorderLayout());

            sizeListener = sListener;

            setBorder(BorderFactory.createEmptyBorder());

            area = new TextAreaWithContextMenu();
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setFont(area.getFont().deriveFont(11.0f));
            area.setBorder(BorderFactory.createEmptyBorder(2, 2, 1, 2));
            // On insert, the length limit is checked before the Control is told about the edit.
            area.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    validateLimitEditor();
                    listener.insertUpdate(e);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    listener.removeUpdate(e);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    listener.changedUpdate(e);
                }
            });
            // A second document listener resizes after every text change with onEdit true, so
            // resizeHeight receives this editor as the event source and can report the caret line.
            area.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> resize(true)));
            scroll = new JScrollPane(area);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // A horizontal scroll bar appearing or disappearing changes the room left for text, so
            // the height is recalculated without a caret report.
            scroll.getHorizontalScrollBar().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    super.componentShown(e);
                    resize(false);
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    super.componentHidden(e);
                    resize(false);
                }
            });
            add(scroll, BorderLayout.CENTER);
        }

        /**
         * The width is taken from the first call where the panel already has one. Then h moves one
         * pixel at a time until h minus lines times line height lies between 6 and 20. For
         * example, with line height 14 and 3 lines (42 pixels), a starting h of 100 stops at 62
         * and a starting h of 30 stops at 48. Sizes are set, and the listener notified, only when
         * the height differs.
         */
        void resize(final boolean onEdit) {
            if (defaultWidth == 0) {
                defaultWidth = getWidth();
            }
            int h = area.getHeight();
            if (defaultWidth != 0) {
                int strs = howManyStrings();
                while (h - strs * area.getFontMetrics((area.getFont())).getHeight() > 20) {
                    h--;
                }
                while (h - strs * area.getFontMetrics((area.getFont())).getHeight() < 6) {
                    h++;
                }
            }

            if (areaHeight != h || scroll.getHeight() != h) {
                setPreferredSize(new Dimension(defaultWidth, h));
                setMinimumSize(new Dimension(defaultWidth, h));
                scroll.setPreferredSize(new Dimension(defaultWidth, h));
                scroll.setMinimumSize(new Dimension(defaultWidth, h));
                areaHeight = h;
                if (sizeListener != null) {
                    sizeListener.stateChanged(onEdit ? new ChangeEvent(this) : null);
                }
            }
        }

        /**
         * Counts visual lines: an empty segment counts as one line when the text is not empty;
         * otherwise the pixel width is scaled by 1.027 and divided by the area width. For example,
         * 250 px in a 100 px area gives 2.5675, so 3 lines; 97 px gives 0.99619, whose fraction is
         * above 0.99, so 2 lines. split drops trailing empty strings, so trailing newlines add no
         * lines.
         */
        private int howManyStrings() {
            int result = 0;
            for (String s : area.getText().split("\\n")) {
                if (area.getFontMetrics(area.getFont()).stringWidth(s) == 0 && !area.getText().isEmpty()) {
                    result++;
                } else {
                    double d = (1.027 * area.getFontMetrics(area.getFont()).stringWidth(s)) / area.getWidth();
                    result += d % 1 > 0.99 ? (int) d + 2 : (int) d + 1;
                }
            }
            return result;
        }

        /**
         * A null value shows empty text and sets mult, so the field reads back as null until
         * something non-blank is typed. Resizing is deferred because the new text has not been
         * laid out yet.
         */
        @Override
        public void setValue(final String value) {
            area.setText(value != null ? value : "");
            area.setCaretPosition(0);
            mult = value == null;
            SwingUtilities.invokeLater(() -> {
                resize(false); // пересчитаем размер под новый текст
            });
        }

        @Override
        public void setEditable(final boolean editable) {
            area.setEditable(editable);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        /**
         * Surrounding whitespace never reaches the result. Empty text gives null only in the mult
         * state; otherwise it gives "".
         */
        @Override
        public String getValue() {
            final String value = area.getText().trim();
            if (value.isEmpty() && mult) {
                return null;
            }
            return value;
        }

        @Override
        public void removeListeners() {
        }

        private void trimValue() {
            area.setText(area.getText().trim());
        }

        /**
         * Called from inside the insert notification, where the document cannot be changed, so the
         * cut is deferred with invokeLater. For example, with the default limit, pasting up to
         * 70000 characters shows the warning and then keeps the first 65535. The cut goes through
         * setValue, so the caret returns to the start.
         */
        void validateLimitEditor() {
            if (area.getText().length() > LIMIT) {
                Common.warning(MainWindow.get(), Common.getStr("SideParamValuesEditor.OverOfLimit", LIMIT));
                SwingUtilities.invokeLater(() -> {
                    setValue(area.getText().substring(0, LIMIT));
                });
            }
        }
    }

    /**
     * Stores "1" for checked and "0" for unchecked. A null value turns on the third state and
     * shows it; any other non-null string shows the box unchecked. The third state is turned off
     * again whenever a concrete value is loaded.
     */
    private static class BoolEditor extends JTristateCheckBox implements Editor {
        private final EntityNotifier.Callback<State> listener;

        BoolEditor(final EntityNotifier.Callback<State> listener) {
            this.listener = listener;

            addEntityListener(listener);

            setSelected(false); // По дефолту так
            setThirdStateEnabled(false);
        }

        @Override
        public void setValue(final String value) {
            if (value == null) {
                setThirdStateEnabled(true);
                setThirdState();
            } else {
                setThirdStateEnabled(false);
                setSelected("1".equals(value));
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            setEnabled(editable);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        @Override
        public String getValue() {
            if (isThirdState()) {
                return null;
            }
            return isSelected() ? "1" : "0";
        }

        @Override
        public void removeListeners() {
            removeEntityListener(listener);
        }
    }

    /**
     * An editable combo box over the fixed option list. Focusing its text field opens the popup
     * and losing focus closes it. A null value adds a blank item at the top and selects it, and a
     * blank or missing selection reads back as null.
     */
    private static class EnumEditor extends FilterableComboBox implements Editor {
        EnumEditor(final ItemListener listener, final List<String> items) {
            for (final String item : items) {
                addItem(item);
            }
            super.setEditable(true);
            addItemListener(listener);
            getEditor().getEditorComponent().addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    showPopup();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    hidePopup();
                }
            });
        }

        @Override
        public void setValue(final String value) {
            if (value == null) {
                insertItemAt("", 0);
                setSelectedItem("");
            } else {
                setSelectedItem(value);
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            setEnabled(editable);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        @Override
        public String getValue() {
            final String value = (String)getSelectedItem();
            if (value == null || value.isEmpty()) {
                return null;
            }
            return value;
        }

        @Override
        public void removeListeners() {
        }
    }

    /**
     * A null value puts the field into its mult state. getValue returns the field text unchanged,
     * and validateContent uses the same check that validateEditor calls directly.
     */
    private static class TimeEditor extends FlexFieldWithCheckBox implements Editor {
        private final ChangeListener changeListener;

        TimeEditor(ChangeListener listener) {
            changeListener = listener;
            addChangeListener(changeListener);
            setText(null);
        }

        @Override
        public void setValue(final String value) {
            if (value == null) {
                setMult();
            } else {
                setText(value);
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            super.setEditable(editable);
        }

        @Override
        public boolean validateContent() {
            return validateValue();
        }

        @Override
        public String getValue() {
            return getText();
        }

        @Override
        public void removeListeners() {
            super.removeListeners();
            removeChangeListener(changeListener);
        }
    }

    /**
     * A tristate checkbox plus a date chooser. DONT_CARE stands for null, NOT_SELECTED for ""
     * (date cleared), and SELECTED for the formatted chooser date. The chooser is visible only
     * while the box is checked.
     */
    private static class DateEditor extends JPanel implements Editor {
        private final JTristateCheckBox checkbox;
        private final FlexDateChooser chooser;
        private final Notifier.Callback notifierListener;
        private final EntityNotifier.Callback<JTristateCheckBox.State> entityListener;

        DateEditor(final Notifier.Callback listener) {
            super(new GridBagLayout());
            notifierListener = listener;

            checkbox = new JTristateCheckBox();
            checkbox.setSelected(false);
            checkbox.setThirdStateEnabled(false); //FIXME, если задача дата не обязательна, но важно, чтобы заполнено была -- тогда для масс редакта мы не сможем снять/набрать дату

            chooser = new FlexDateChooser();
            chooser.setVisible(false);

            // Toggling the box shows or hides the chooser and then reports an edit through the
            // same callback the chooser uses.
            entityListener = (state) -> {
                chooser.setVisible(state == JTristateCheckBox.State.SELECTED);
                notifierListener.call();
            };
            checkbox.addEntityListener(entityListener);
            chooser.addNotifierListener(notifierListener);

            Dimension dataChooserSize = new Dimension(90, 20);
            chooser.setPreferredSize(dataChooserSize);
            chooser.setMinimumSize(dataChooserSize);
            chooser.setMaximumSize(dataChooserSize);

            add(checkbox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(chooser, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        public void setEditable(final boolean editable) {
            checkbox.setEnabled(editable);
            chooser.setEditable(editable);
        }

        /**
         * When parsing gives null, the box is unchecked. The chooser is reset to today so that
         * checking the box later starts from the current date. The third state is allowed only for
         * a null value, so after a real value is loaded the user cannot return to DONT_CARE.
         */
        @Override
        public void setValue(final String value) {
            final Date d = value == null ? null : Common.strToDateNoTime2(value);
            final JTristateCheckBox.State s = value == null ? JTristateCheckBox.State.DONT_CARE :
                    (d == null ? JTristateCheckBox.State.NOT_SELECTED : JTristateCheckBox.State.SELECTED);
            checkbox.setThirdStateEnabled(value == null);
            checkbox.setState(s);
            chooser.setDate(d == null ? new Date() : d);
            chooser.setVisible(s == JTristateCheckBox.State.SELECTED);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        @Override
        public String getValue() {
            final JTristateCheckBox.State s = checkbox.getState();
            if (s == JTristateCheckBox.State.DONT_CARE) {
                return null;
            }
            if (s == JTristateCheckBox.State.NOT_SELECTED) {
                return "";
            }
            if (s == JTristateCheckBox.State.SELECTED) {
                return Common.formatDate(chooser.getDate());
            }
            throw new IllegalStateException();
        }

        @Override
        public void removeListeners() {
            checkbox.removeEntityListener(entityListener);
            chooser.removeNotifierListener(notifierListener);
            chooser.removeListeners();
        }
    }

    private static class DateTimeEditor extends JPanel implements Editor {
        /**
         * One mask formatter for the "HH:MM:SS" pattern with zero placeholders, created once and
         * passed to the time field of every DateTimeEditor. A ParseException while setting it up
         * ends in fatalError.
         */
        private static final MaskFormatter formatter;

        static {
            formatter = new MaskFormatter();
            try {
                formatter.setMask("##:##:##");
                formatter.setPlaceholderCharacter('0');
            } catch (ParseException ex) {
                Common.fatalError(MainWindow.get(), ex.toString());
            }
        }

        private final JTristateCheckBox checkbox;
        private final FlexDateChooser chooser;
        private final FlexibleTextField field;
        private DayTimeFieldValidator validator;

        private final Notifier.Callback notifierListener;
        private final EntityNotifier.Callback<JTristateCheckBox.State> checkBoxEntityListener;
        private final EntityNotifier.Callback<String> fieldEntityListener;

        /**
         * Like DateEditor, with a masked time field after the chooser. Both are shown only while
         * the box is checked. Every change in the box, the chooser or the field reports through
         * one callback, and a DayTimeFieldValidator is bound to the field for validateTimeValue.
         */
        DateTimeEditor(final Notifier.Callback listener) {
            super(new GridBagLayout());

            checkbox = new JTristateCheckBox();
            checkbox.setSelected(false);
            checkbox.setThirdStateEnabled(false); //FIXME, если задача дата не обязательна, но важно, чтобы заполнено была -- тогда для масс редакта мы не сможем снять/набрать дату

            chooser = new FlexDateChooser();
            chooser.setVisible(false);

            field = new FlexibleTextField(formatter);
            field.setVisible(false);

            checkBoxEntityListener = (state) -> {
                chooser.setVisible(state == JTristateCheckBox.State.SELECTED);
                field.setVisible(state == JTristateCheckBox.State.SELECTED);
                listener.call();
            };
            notifierListener = listener;
            fieldEntityListener = (e) -> notifierListener.call();

            checkbox.addEntityListener(checkBoxEntityListener);
            chooser.addNotifierListener(notifierListener);
            field.addEntityListener(fieldEntityListener);
            field.setCycleSelectionMode(true);
            field.setGainedFocusSelectionMode(true);

            Dimension dataChooserSize = new Dimension(90, 20);
            Dimension timeChooserSize = new Dimension(58, 20);
            chooser.setPreferredSize(dataChooserSize);
            chooser.setMinimumSize(dataChooserSize);
            chooser.setMaximumSize(dataChooserSize);
            field.setPreferredSize(timeChooserSize);
            field.setMinimumSize(timeChooserSize);
            field.setMaximumSize(timeChooserSize);

            add(checkbox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(chooser, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            add(field, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            add(new JPanel(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            validator = new DayTimeFieldValidator();
            validator.bindTo(field);
        }

        @Override
        public void setEditable(final boolean editable) {
            checkbox.setEnabled(editable);
            chooser.setEditable(editable);
            field.setEditable(editable);
        }

        /**
         * With no parsed value, the time field shows 00:00:00 and the chooser shows today, ready
         * for when the box is checked.
         */
        @Override
        public void setValue(final String value) {
            final Date d = value == null ? null : Common.parseDateTime(value);
            final JTristateCheckBox.State s = value == null ? JTristateCheckBox.State.DONT_CARE :
                    (d == null ? JTristateCheckBox.State.NOT_SELECTED : JTristateCheckBox.State.SELECTED);
            checkbox.setThirdStateEnabled(value == null);
            checkbox.setState(s);
            chooser.setDate(d == null ? new Date() : d);
            chooser.setVisible(s == JTristateCheckBox.State.SELECTED);
            field.setText(d == null ? "00:00:00" : Common.timeToStr(d));
            field.setVisible(s == JTristateCheckBox.State.SELECTED);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        /**
         * In the checked state the date from the chooser and the text of the time field are
         * combined into one full date-time before formatting.
         */
        @Override
        public String getValue() {
            final JTristateCheckBox.State s = checkbox.getState();
            if (s == JTristateCheckBox.State.DONT_CARE) {
                return null;
            }
            if (s == JTristateCheckBox.State.NOT_SELECTED) {
                return "";
            }
            if (s == JTristateCheckBox.State.SELECTED) {
                return Common.formatDatetime(Common.createDateFull(chooser.getDate(), field.getText()));
            }
            throw new IllegalStateException();
        }

        @Override
        public void removeListeners() {
            checkbox.removeEntityListener(checkBoxEntityListener);
            field.removeEntityListener(fieldEntityListener);
            chooser.removeNotifierListener(notifierListener);
            chooser.removeListeners();
        }

        /**
         * Called from validateEditor; a false result there stops the check at this control.
         */
        public boolean validateTimeValue() {
           return validator.validate();
        }
    }

    /**
     * Stores department ids as decimal strings. A non-numeric value sets -1; null sets the mult
     * state and reads back as null. A positive id reads back as its string, for example "17" from
     * setDep(17), and any other id reads back as "".
     */
    private static class DepRefEditor extends DepChooser implements Editor {
        private final Notifier.Callback listener;

        DepRefEditor(final Notifier.Callback listener) {
            addNotifierListener(listener);
            this.listener = listener;
        }

        @Override
        public void setValue(final String value) {
            if (value == null) {
                setMult();
            } else {
                try {
                    setDep(Integer.parseInt(value));
                } catch (final NumberFormatException ex) {
                    setDep(-1);
                }
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            super.setEditable(editable);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        @Override
        public String getValue() {
            final Integer dep = getDep();
            if (dep == null) {
                return null;
            }
            if (dep > 0) {
                return Integer.toString(dep);
            }
            return "";
        }

        @Override
        public void removeListeners() {
            removeNotifierListener(listener);
        }
    }

    /**
     * Same conversion as DepRefEditor, but for employee ids: null gives the mult state, a
     * non-numeric value sets -1, and only positive ids read back as digits.
     */
    private static class EmpRefEditor extends EmpChooser implements Editor {
        private final Notifier.Callback listener;

        EmpRefEditor(final Notifier.Callback listener) {
            addNotifierListener(listener);
            this.listener = listener;
        }

        @Override
        public void setValue(final String value) {
            if (value == null) {
                setMult();
            } else {
                try {
                    setEmp(Integer.parseInt(value));
                } catch (final NumberFormatException ex) {
                    setEmp(-1);
                }
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            super.setEditable(editable);
        }

        @Override
        public boolean validateContent() {
            return true;
        }

        @Override
        public String getValue() {
            final Integer emp = getEmp();
            if (emp == null) {
                return null;
            }
            if (emp > 0) {
                return Integer.toString(emp);
            }
            return "";
        }

        @Override
        public void removeListeners() {
            removeNotifierListener(listener);
        }
    }

    /**
     * With no rows at all, the whole panel is hidden. Without own scrolling, this panel and
     * content are sized to label width plus editor width plus 10, so 20 + 100 + 10 = 130 when both
     * widths are unset, and to their preferred height plus 1.
     */
    private void resizeHeight(ChangeEvent event) {
        if (controls.isEmpty()) {
            setVisible(false);
            return;
        }
        setVisible(true);
        if (!scrollableByOwnImpl) {
            setSize((labelsWidth > 0 ? labelsWidth : baseLabelWidth) + (editorsWidth > 0 ? editorsWidth : baseEditorWidth) + 10, getPreferredSize().height + 1);
        }
        if (!scrollableByOwnImpl) {
            content.setSize((labelsWidth > 0 ? labelsWidth : baseLabelWidth) + (editorsWidth > 0 ? editorsWidth : baseEditorWidth) + 10, content.getPreferredSize().height + 1);
        }
        content.revalidate();
        content.repaint();
        int cursorPosition = -1;
        // The caret line is counted from the text before the caret; limit -1 keeps trailing empty
        // parts, so a caret right after a newline counts the new line. For example, "a\nb\n" gives
        // 3 lines; with line height 14 and editor y 40, the reported position is 82.
        if (event != null && event.getSource() instanceof StringEditor) {
            StringEditor stringEditor = (StringEditor) event.getSource();
            int lineHeight = stringEditor.area.getFontMetrics(stringEditor.area.getFont()).getHeight();
            String text = stringEditor.area.getText();
            String substring = text.substring(0, Integer.min(stringEditor.area.getCaretPosition(), text.length()));
            int linesCount = substring.split("\r\n|\r|\n", -1).length;
            cursorPosition = stringEditor.getY() + linesCount * lineHeight;
        }

        if (callback != null) {
            callback.onResize(cursorPosition >= 0 ? Optional.of(cursorPosition) : Optional.empty());
        }
    }

    /**
     * The flag is raised around the loop so that the setText events from trimming do not reach the
     * registered listeners. save calls this before reading values.
     */
    public void trimStringValues() {
        suppressSpuriousChange = true;
        for (Control control : controls) {
            if (control.getEditor() instanceof StringEditor) {
                ((StringEditor) control.getEditor()).trimValue();
            }
        }
        suppressSpuriousChange = false;
    }
}
