/*
 * A Swing panel that edits the set of ids bound to a key, where the ids are devices, employees or
 * zones as chosen by the binding type. It works in one of two modes fixed at construction.
 * Multi-edit keeps separate pending add and remove sets that are applied as deltas. Single-edit
 * keeps one full replacement set, which updateData loads from BindingsHolder. Button handlers open
 * a chooser for the type, store the result in the field for the current mode, refresh the
 * read-only summary text and notify listeners; apply or applyForAP then writes those fields
 * through BindingsHolder.
 */
package com.zennenia.tc.tools.bindings;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.Setter;

import static com.zennenia.tc.tools.bindings.BindingsHolder.Type.RULE_DEVS;
import static com.zennenia.tc.tools.bindings.BindingsHolder.Type.RULE_EMPS;
import static com.zennenia.tc.tools.bindings.BindingsHolder.Type.RULE_ZONES;

public class BindingsEditor extends JPanel implements Notifier
{
    /**
     * Pending ids to bind in multi-edit mode. The add and remove handlers keep it disjoint from
     * removeItems.
     */
    private final HashSet<Integer> addItems = new HashSet<>();
    /**
     * Pending ids to unbind in multi-edit mode. It is written only by the remove handler and
     * trimmed by the add handler.
     */
    private final HashSet<Integer> removeItems = new HashSet<>();
    /**
     * Full replacement set for single-edit mode. updateData loads it from storage, and the select
     * handler overwrites it.
     */
    private final HashSet<Integer> setItems = new HashSet<>();

    private final boolean isMultiEdit;
    private final boolean isReadOnlyTreeNodesEditable;

    /**
     * Passed to the device chooser only, so it affects RULE_DEVS editing alone.
     */
    @Setter
    private boolean isChooserEditable = true;

    /**
     * Shows a summary of the pending or selected ids. It is disabled in the constructor and never
     * re-enabled, because setEnabled below touches only the buttons.
     */
    JTextField info = new TextFieldWithContextMenu();

    JButton addButton = new JButton(Common.getStr("Common.add"));
    JButton delButton = new JButton(Common.getStr("Common.remove"));
    JButton setButton = new JButton(Common.getStr("Common.Select"));

    BindingsHolder.Type type;

    public BindingsEditor(BindingsHolder.Type type)
    {
        this(type, false);
    }

    public BindingsEditor(BindingsHolder.Type type, boolean isMultiEdit)
    {
        this(type, isMultiEdit, true);
    }

    /**
     * Multi-edit places the add and remove buttons in columns 1 and 2. Single-edit places only the
     * select button in column 2. The text field takes all spare width through weightx 1.
     */
    public BindingsEditor(BindingsHolder.Type type, boolean isMultiEdit, boolean isReadOnlyTreeNodesEditable)
    {
        super(new GridBagLayout());

        this.type = type;
        this.isMultiEdit = isMultiEdit;
        this.isReadOnlyTreeNodesEditable = isReadOnlyTreeNodesEditable;

        add(info, new GridBagConstraints(0, 0, 1, 1, 1d, 0d,
                                         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 0, 0, 0), 0, 0));

        if(isMultiEdit)
        {
            add(addButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
            add(delButton, new GridBagConstraints(2, 0, 1, 1, 0d, 0d,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
            addButton.addActionListener(e -> onAddButtonClick());
            delButton.addActionListener(e -> onDelButtonClick());
        }
        else
        {
            add(setButton, new GridBagConstraints(2, 0, 1, 1, 0d, 0d,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
            setButton.addActionListener(e -> onSetButtonClick());
        }

        info.setEnabled(false);
    }

    /**
     * Replaces setItems with the stored bindings for the key. The pending add and remove sets are
     * left untouched, so multi-edit callers that reuse the panel may want clear() as well.
     */
    public void updateData(int key) throws SQLException
    {
        setItems.clear();
        setItems.addAll(BindingsHolder.get(type, key));

        updateInfoField();
    }

    /**
     * In multi-edit both calls always run, add first and then remove, and the result is true if
     * either reports a change. Single-edit hands the whole setItems to set(), so any id not in it
     * loses its binding.
     */
    public boolean apply(int id) throws SQLException
    {
        boolean isChanged = false;

        if(isMultiEdit)
        {
            if(BindingsHolder.add(type, id, addItems))
            {
                isChanged = true;
            }

            if(BindingsHolder.remove(type, id, removeItems))
            {
                isChanged = true;
            }
        }
        else
        {
            isChanged = BindingsHolder.set(type, id, setItems);
        }

        return isChanged;
    }

    /**
     * Works like apply, except that in single-edit mode with an active device restriction it first
     * merges in the stored bindings the user cannot see, so set() does not drop them.
     */
    public boolean applyForAP(int id) throws SQLException
    {
        boolean isChanged = false;

        if(isMultiEdit)
        {
            if(BindingsHolder.add(type, id, addItems))
            {
                isChanged = true;
            }

            if(BindingsHolder.remove(type, id, removeItems))
            {
                isChanged = true;
            }
        }
        else
        {
            // keep bindings to devices the user is not allowed to see
            if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
            {
                // The connection is released in finally so that a failing query does not leak it
                // from the pool. A query error is logged and rethrown, so set() is never reached
                // without the hidden bindings.
                SqlConnection connection = SqlPool.alloc();
                // The id is an int, so the concatenated query holds only a number.
                String sQuery = "SELECT DEV_ID FROM DEVRULEBINDINGS WHERE RULE_ID="+id;

                Set<Integer> itemsWithNotAvailable = new HashSet<>();

                try
                {
                    ResultSet resultSet = connection.query(sQuery);

                    while(resultSet.next())
                    {
                        itemsWithNotAvailable.add(resultSet.getInt("DEV_ID"));
                    }
                }
                catch(Exception e)
                {
                    Common.logException(e);
                    throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
                }
                finally
                {
                    SqlPool.release(connection);
                }

                ApMask xApMask = ActiveUser.getUser().getApMask();
                // Drops every id for which the user's mask returns true. Only ids outside the mask
                // stay and are merged into setItems. For example, stored {1,2,3} with 2 visible
                // adds {1,3}.
                itemsWithNotAvailable.removeIf(devId -> xApMask.get(devId));
                setItems.addAll(itemsWithNotAvailable);
            }

            isChanged = BindingsHolder.set(type, id, setItems);
        }

        return isChanged;
    }

    /**
     * For any type other than the three handled, result stays null and nothing changes. A null
     * result from a chooser means cancel or no change, and it likewise leaves the state and
     * listeners alone.
     */
    void onAddButtonClick()
    {
        Set<Integer> result = null;

        if(type == RULE_DEVS)
        {
            result = chooseApMask(Mode.ADD);
        }
        else if(type == RULE_EMPS)
        {
            result = choosePersonal(Mode.ADD);
        }
        else if(type == RULE_ZONES)
        {
            result = chooseZones(Mode.ADD);
        }

        // The choice replaces addItems rather than merging with it. Any chosen id is then taken
        // out of removeItems. For example, removeItems {3,5} with a choice of {5,7} gives addItems
        // {5,7} and removeItems {3}.
        if(result != null)
        {
            addItems.clear();  // Очищаем список добавления
            addItems.addAll(result);  // Добавляем новые данные
            removeItems.removeIf(item -> addItems.stream()
                .anyMatch(item::equals));  // Очищаем список удаления для новых элементов

            updateInfoField();
            notifyNotifierListeners();
        }
    }

    /**
     * Mirror of the add handler. The chosen set replaces removeItems and its ids are taken out of
     * addItems, so no id is ever pending in both.
     */
    void onDelButtonClick()
    {
        Set<Integer> result = null;

        if(type == RULE_DEVS)
        {
            result = chooseApMask(Mode.REMOVE);
        }
        else if(type == RULE_EMPS)
        {
            result = choosePersonal(Mode.REMOVE);
        }
        else if(type == RULE_ZONES)
        {
            result = chooseZones(Mode.REMOVE);
        }

        if(result != null)
        {
            removeItems.clear();  // Очищаем список удаления
            removeItems.addAll(result);  // Добавляем новые данные
            addItems.removeIf(item -> removeItems.stream().anyMatch(item::equals));  // Очищаем список добавления для удалённых элементов

            updateInfoField();
            notifyNotifierListeners();
        }
    }

    /**
     * Single-edit handler. The chooser result fully replaces setItems before the summary is
     * refreshed and listeners are notified.
     */
    void onSetButtonClick()
    {
        Set<Integer> result = null;

        if(type == RULE_DEVS)
        {
            result = chooseApMask(Mode.SET);
        }
        else if(type == RULE_EMPS)
        {
            result = choosePersonal(Mode.SET);
        }
        else if(type == RULE_ZONES)
        {
            result = chooseZones(Mode.SET);
        }

        if(result != null)
        {
            setItems.clear();
            setItems.addAll(result);

            updateInfoField();
            notifyNotifierListeners();
        }
    }

    /**
     * The chooser starts from a copy of the field for the mode, so cancelling it cannot alter the
     * field. Group nodes are stripped from the result before it is compared with the starting
     * mask. It returns null when the selection is unchanged.
     */
    private Set<Integer> chooseApMask(Mode mode)
    {
        Set<Integer> sourceSet = new HashSet<>(mode == Mode.SET ? setItems : mode == Mode.ADD ? addItems : removeItems);

        ApMask selected = new ApMask(sourceSet);

        Set<HwDataItem> resultSet = ObjectsChooser.execute(
            Common.getStr(mode == Mode.SET ? "Common.Select" : mode == Mode.ADD ? "Common.add" : "Common.remove"),
            Database.getHwDataHolder().getTreeData(), selected.toHwDataSet(),
            isChooserEditable);

        // Only leaf device items reach the new mask. This keeps a chosen group from counting as a
        // change by itself.
        resultSet.removeIf(HwDataItem::isGroup);
        ApMask newApMask = new ApMask((Collection<HwDataItem>) resultSet);

        if(newApMask.equals(selected))
        {
            return null;
        }

        return newApMask.toSet();
    }

    /**
     * The chooser works on sets that include parent nodes. The starting set gets its parents
     * added, and the returned set has them removed again, so only leaf employee ids are stored. It
     * returns null unless the dialog ended with OK.
     */
    private Set<Integer> choosePersonal(Mode mode)
    {
        var chooser = new PersonalChooserFrame2(MainWindow.get());
        chooser.setReadOnlyTreeNodesEditable(isReadOnlyTreeNodesEditable);

        Set<Integer> sourceSet = new HashSet<>(mode == Mode.SET ? setItems : mode == Mode.ADD ? addItems : removeItems);
        EmpSetTools.addParents(sourceSet);

        chooser.setSet(sourceSet);
        chooser.execute();

        return chooser.isOkResult() ? EmpSetTools.removeAllParents(chooser.getSet()) : null;
    }

    /**
     * Unlike the other choosers, this one takes the field itself rather than a copy. On a change
     * it rewrites the field here, and the caller then clears it and refills it from the separate
     * result set. It returns null when the chosen ids equal the current ones.
     */
    private Set<Integer> chooseZones(Mode mode)
    {
        HashSet<Integer> zones = (mode == Mode.SET ? setItems : mode == Mode.ADD ? addItems : removeItems);

        Set<Integer> result = ObjectsChooser.execute(ZonesProvider.getInstance().getAll(),
                                                     ZonesProvider.getInstance().get(zones)).stream()
            .map(e -> e.id).collect(Collectors.toSet());
        if(!zones.equals(result))
        {
            zones.clear();
            zones.addAll(result);

            return result;
        }

        return null;
    }

    /**
     * In multi-edit with nothing pending, the field is blanked. Otherwise the text lists the
     * pending additions, then the removals, then the replacement set.
     */
    private void updateInfoField()
    {
        if(isMultiEdit && addItems.isEmpty() && removeItems.isEmpty())
        {
            info.setText("");

            return;
        }

        // For devices, each non-empty set is first filtered to the user's mask when a restriction
        // is active. This filter changes addItems, removeItems and setItems themselves, not just
        // the text, so a later apply writes only visible device ids.
        if(type == RULE_DEVS)
        {
            StringBuilder sb = new StringBuilder();

            if(addItems.size() > 0)
            {
                if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
                {
                    ApMask xApMask = ActiveUser.getUser().getApMask();
                    addItems.removeIf(devId -> !xApMask.get(devId));
                }

                Set<Integer> addSet = new HashSet<>(addItems);

                sb.append(Common.getStr("Common.add"));
                sb.append(": ");
                sb.append(Common.getApList(new ApMask(addSet), false, false));
                // A semicolon separates the add part from a following remove part. Otherwise the
                // add part ends with a full stop.
                sb.append(removeItems.size() > 0 ? "; " : ".");
            }

            if(removeItems.size() > 0)
            {
                if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
                {
                    ApMask xApMask = ActiveUser.getUser().getApMask();
                    removeItems.removeIf(devId -> !xApMask.get(devId));
                }

                Set<Integer> removeSet = new HashSet<>(removeItems);

                sb.append(Common.getStr("Common.remove"));
                sb.append(": ");
                sb.append(Common.getApList(new ApMask(removeSet), false, false));
                sb.append(".");
            }

            if(setItems.size() > 0)
            {
                if(ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
                {
                    ApMask xApMask = ActiveUser.getUser().getApMask();
                    setItems.removeIf(devId -> !xApMask.get(devId));
                }

                sb.append(Common.getApList(new ApMask(setItems), false, true));
            }

            info.setText(sb.toString());
            info.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        }
        else if(type == RULE_EMPS || type == RULE_ZONES)
        {
            StringBuilder sb = new StringBuilder();

            // At most three names are shown. Ids with no name are skipped and do not count toward
            // the limit. For example, with five named ids the text is "A, B, C" followed by "... "
            // on the fourth pass, then "; " or ".".
            if(!addItems.isEmpty())
            {
                sb.append(Common.getStr("Common.add")).append(": ");

                int addedCount = 0;

                for(Integer id : addItems)
                {
                    if(addedCount > 2)
                    {
                        sb.append("... ");

                        break;
                    }

                    if(type == RULE_EMPS)
                    {
                        String name = EmpTools.getNameEmpById(id);

                        if(name != null && !name.isEmpty())
                        {
                            sb.append(name);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else if(type == RULE_ZONES)
                    {
                        String name = Database.getZoneDataHolder().getZoneName(id);

                        if(name == null || name.isEmpty())
                        {
                            continue;
                        }

                        sb.append(name);
                    }

                    addedCount++;

                    // The comma is added only while fewer than three names are shown and more ids
                    // remain by count. Skipped ids are not deducted here.
                    if(addedCount < 3 && addItems.size() > addedCount)
                    {
                        sb.append(", ");
                    }
                }

                sb.append(!removeItems.isEmpty() ? "; " : ".");
            }

            if(!removeItems.isEmpty())
            {
                sb.append(Common.getStr("Common.remove")).append(": ");

                int removeCount = 0;

                // Same three-name limit and skipping rule as the add list above.
                for(Integer id : removeItems)
                {
                    if(removeCount > 2)
                    {
                        sb.append("... ");

                        break;
                    }

                    if(type == RULE_EMPS)
                    {
                        String name = EmpTools.getNameEmpById(id);

                        if(name == null || name.isEmpty())
                        {
                            continue;
                        }

                        sb.append(name);
                    }
                    else if(type == RULE_ZONES)
                    {
                        String name = Database.getZoneDataHolder().getZoneName(id);

                        if(name == null || name.isEmpty())
                        {
                            continue;
                        }

                        sb.append(name);
                    }

                    removeCount++;

                    if(removeCount < 3 && removeItems.size() > removeCount)
                    {
                        sb.append(", ");
                    }
                }

                sb.append(".");
            }

            if(!setItems.isEmpty())
            {
                // The iterator advances exactly once per value of i, including when an id is
                // skipped, so each element is read once and the loop never runs past the end.
                Iterator<Integer> iterator = setItems.iterator();

                int n = 0;

                for(int i = 0; i < setItems.size(); i++)
                {
                    // The ellipsis appears only once six names are shown and the set holds more
                    // than seven ids. A set of exactly seven ids can therefore show all seven
                    // names.
                    if(n == 6 && setItems.size() > 7)
                    {
                        sb.append("... ");
                        break;
                    }

                    if(type == RULE_EMPS)
                    {
                        String name = EmpTools.getNameEmpById(iterator.next().intValue());
                        if(name != null && !name.isEmpty())
                        {
                            sb.append(name);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else if(type == RULE_ZONES)
                    {
                        // Zones in the set are resolved through getItem(...).name, while the add
                        // and remove lists use getZoneName.
                        String name = Database.getZoneDataHolder().getItem(iterator.next().intValue()).name;

                        if(name == null || name.isEmpty())
                        {
                            continue;
                        }

                        sb.append(name);
                    }

                    n++;

                    if(n < 6 && i < setItems.size() - 1)
                    {
                        sb.append(", ");
                    }
                }
            }

            info.setText(sb.toString());
            info.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        }
    }

    /**
     * Discards only the pending multi-edit changes. setItems is kept, so in single-edit mode the
     * summary still shows the loaded set.
     */
    public void clear()
    {
        addItems.clear();
        removeItems.clear();
        updateInfoField();
    }

    /**
     * The panel's own enabled state and the text field are left as they are. Only the three
     * buttons are toggled, including the button that is not on screen.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        addButton.setEnabled(enabled);
        delButton.setEnabled(enabled);
        setButton.setEnabled(enabled);
    }

    // возможные режимы изменения данных
    private enum Mode
    {
        ADD,    // добавить набор объектов к текущему перечню
        REMOVE, // удалить заданный набор объектов из текущего перечня
        SET     // заменить текущий набор объектов новым
    }
}
