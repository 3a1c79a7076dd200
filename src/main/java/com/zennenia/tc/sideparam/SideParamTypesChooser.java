/*
 * A panel that shows the names of chosen side-parameter types for one table id in a read-only text
 * field and lets the user change the choice through a dialog opened by the "..." button. The
 * choice is kept as an ordered set of param indexes, resolved against a new SideParamTypesManager
 * on each onSelect or setParamsIdxSet call. Only a change made through the dialog informs the
 * Notifier listeners.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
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

public class SideParamTypesChooser extends JPanel implements Notifier {

    private final SideParamType.TableId tableId;
    private JButton selectButton;
    private JTextField sideParamsNamesField;
    /**
     * Order here is display order; after onSelect it follows the types' order index.
     * getSideParamsIdx returns this live set.
     */
    private LinkedHashSet<Integer> paramsIdxSet = new LinkedHashSet<>();
    private boolean isEditable = true;
    /**
     * 0 or less means no limit on how many types can be chosen.
     */
    private int limit = 0;

    public SideParamTypesChooser(SideParamType.TableId xTableId) {
        tableId = xTableId;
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

    /**
     * Pre-selects the types whose index is in the set, opens the chooser and sorts its result by
     * order index. Set equality ignores order, so reopening and confirming the same types changes
     * nothing. Over the limit, a message is shown and the old choice stays: with limit 3, picking
     * 4 types is refused.
     */
    private void onSelect() {
        SideParamTypesManager xMng = new SideParamTypesManager(tableId);
        Set<SideParamType> selected = xMng.getSideParams().stream()
                .filter(p -> paramsIdxSet.contains(p.getParamIdx()))
                .collect(Collectors.toSet());
        LinkedHashSet<SideParamType> result = ObjectsChooser.execute(xMng.getSideParams(), selected)
                .stream().sorted(Comparator.comparing(SideParamType::getOrderIdx))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!result.equals(selected)) {
            if (limit > 0 && result.size() > limit) {
                Common.info(this, Common.getStr("report.universalWorkTime.SideParams.LimitReached", limit));
                return;
            }
            paramsIdxSet.clear();
            paramsIdxSet.addAll(result.stream()
                    .sorted(Comparator.comparing(SideParamType::getOrderIdx))
                    .map(SideParamType::getParamIdx).collect(Collectors.toList()));
            printSelectedSideParams(result);
            notifyNotifierListeners();
        }
    }

    /**
     * Joins the names with ", ", e.g. "A, B"; a null entry adds an empty name.
     */
    private void printSelectedSideParams(LinkedHashSet<SideParamType> xParamsSet) {
        StringBuilder sParams = new StringBuilder();
        for (SideParamType xSP : xParamsSet) {
            if (!sParams.toString().isEmpty()) {
                sParams.append(", ");
            }
            sParams.append(xSP == null ? "" : xSP.getName());
        }
        sideParamsNamesField.setText(sParams.toString());
        sideParamsNamesField.setToolTipText(sParams.toString());
    }

    /**
     * Replaces the set with a new one in the caller's order, dropping indexes the manager cannot
     * resolve. It does not notify listeners.
     */
    public void setParamsIdxSet(LinkedHashSet<Integer> xParamsIdxSet) {
        paramsIdxSet = new LinkedHashSet<>();
        SideParamTypesManager xMng = new SideParamTypesManager(tableId);
        LinkedHashSet<SideParamType> xParamsSet = new LinkedHashSet<>();
        for (int iParamIdx : xParamsIdxSet) {
            SideParamType xSP = xMng.getSideParam(iParamIdx);
            if (xSP != null) {
                paramsIdxSet.add(iParamIdx);
                xParamsSet.add(xSP);
            }
        }
        printSelectedSideParams(xParamsSet);
    }

    public LinkedHashSet<Integer> getSideParamsIdx() {
        return paramsIdxSet;
    }

    /**
     * Only the button is toggled; the text field is always read-only.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        selectButton.setEnabled(this.isEditable);
    }

    public void setLimit(int iLimit) {
        limit = iLimit;
    }
}
