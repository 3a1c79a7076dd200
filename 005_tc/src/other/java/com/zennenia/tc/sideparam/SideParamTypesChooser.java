/*
 * Shows the names of the side parameter types chosen for one table in a read-only field and lets
 * the user change the choice through a chooser dialog opened by the button. The choice is kept as
 * a set of param indices: onSelect replaces it and notifies listeners, while setParamsIdxSet loads
 * it from stored indices without notifying.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jspecify.annotations.NonNull;

public class SideParamTypesChooser extends JPanel implements Notifier {
    private final SideParamType.TableId tableId;
    private JButton selectButton;
    private JTextField sideParamsNamesField;
    /**
     * Param indices of the chosen types, ordered by each type's order index after onSelect.
     */
    private @NonNull LinkedHashSet<Integer> paramsIdxSet = new LinkedHashSet<>();
    private boolean isEditable = true;
    /**
     * Maximum number of chosen types; 0 or less means no limit.
     */
    private int limit = 0;

    public SideParamTypesChooser(SideParamType.TableId id) {
        tableId = id;
        setLayout(new BorderLayout());
        selectButton = new JButton("...");
        selectButton.setSize(20, 20);
        add(selectButton, BorderLayout.EAST);
        selectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onSelect();
            }
        });
        sideParamsNamesField = new TextFieldWithContextMenu();
        add(sideParamsNamesField, BorderLayout.CENTER);
        sideParamsNamesField.setEditable(false);
    }

    private void onSelect() {
        SideParamTypesManager xMng = new SideParamTypesManager(tableId);
        Set<SideParamType> selected = xMng.getSideParams().stream()
                .filter(p -> paramsIdxSet.contains(p.getParamIdx()))
                .collect(Collectors.toSet());
        LinkedHashSet<SideParamType> result;

        // Reopens the chooser until the user returns an unchanged set or one within the limit;
        // each round passes the same earlier selection, not the rejected one.
        do {
            result = ObjectsChooser.<SideParamType>execute(xMng.getSideParams(), selected)
                    .stream() // collect sorted
                    .sorted(Comparator.comparing(SideParamType::getOrderIdx))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Set equality ignores order, so only adding or removing types counts as a change.
            if (!result.equals(selected)) { // change made
                // With a limit of 3, picking four types shows the message and loops again.
                if (limit > 0 && result.size() > limit) { // not valid
                    Common.info(MainWindow.get(),
                            String.format(Common.getStr("SideParamTypesChooser.SideParams.LimitReached"), limit));
                    continue;
                }

                // store result
                paramsIdxSet.clear();
                paramsIdxSet.addAll(result.stream()
                        .sorted(Comparator.comparing(SideParamType::getOrderIdx))
                        .map(SideParamType::getParamIdx) // to idx array
                        .collect(Collectors.toList()));
                printSelectedSideParams(result);
                notifyNotifierListeners();
            }
            break;
        } while (true);
    }

    /**
     * Joins the names with commas, giving A, B for types A and B, and repeats the text as the
     * tooltip.
     */
    private void printSelectedSideParams(LinkedHashSet<SideParamType> xParamsSet) {
        StringBuilder sParams = new StringBuilder();
        for (SideParamType xSP: xParamsSet) {
            if (!sParams.toString().isEmpty()) {
                sParams.append(", ");
            }
            if (xSP != null) {
                sParams.append(xSP.getName());
            }
        }

        sideParamsNamesField.setText(sParams.toString());
        sideParamsNamesField.setToolTipText(sParams.toString());
    }

    /**
     * Indices with no matching type in the manager are dropped; this replaces the set object and
     * raises no notification.
     */
    public void setParamsIdxSet(LinkedHashSet<Integer> xParamsIdxSet) {
        paramsIdxSet = new LinkedHashSet<>();
        SideParamTypesManager xMng = new SideParamTypesManager(tableId);
        LinkedHashSet<SideParamType> xParamsSet = new LinkedHashSet<>();

        for (int iParamIdx: xParamsIdxSet) {
            SideParamType xSP = xMng.getSideParam(iParamIdx);
            if (xSP == null) {
                continue;
            }
            paramsIdxSet.add(iParamIdx);
            xParamsSet.add(xSP);
        }

        printSelectedSideParams(xParamsSet);
    }

    public @NonNull LinkedHashSet<Integer> getSideParamsIdx() {
        return paramsIdxSet;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        // Only the button is toggled; the text field stays read-only either way.
        selectButton.setEnabled(this.isEditable);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
