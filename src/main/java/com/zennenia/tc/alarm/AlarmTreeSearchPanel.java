/*
 * Wraps a SearchPanel whose action searches the owner tree's alarm names, moving from the current
 * selection to the next match on each click and wrapping to the first. The alarm list is first
 * reordered so each group is followed by its children, roughly the tree's row order. The chosen
 * alarm is selected again through AlarmTree.selectWithPrefix using its text.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.SearchPanel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;

public class AlarmTreeSearchPanel extends JRootPane {

    protected SearchPanel searchPanel;
    protected AlarmTree owner;

    protected AlarmTreeSearchPanel(AlarmTree owner) {

        this.owner = owner;
        initComponents();
    }

    protected void initComponents() {

        setMinimumSize(new Dimension(230, 20));
        setPreferredSize(new Dimension(300, 20));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        searchPanel = new SearchPanel();
        searchPanel.setPreferredSize(new Dimension(300, 20));

        searchPanel.addActionListener(e -> onSearchClick());

        add(searchPanel);
    }

    public void onSearchClick(){

        if (owner == null) {
            return;
        }

        // The query is trimmed and lower-cased, and matching below is a lower-cased substring test
        // on each alarm's toString().
        String nameSubstr = searchPanel.getSearchRequest().trim().toLowerCase();

        if(nameSubstr.isEmpty()){
            Common.info(MainWindow.get(), Common.getStr("RulesTab.Tree.Search.NoResults"));
            return;
        }

        if (owner instanceof AlarmTree) {
            Vector<Alarm> data = owner.getDataHolder().getData();
            // List.sort is stable, so siblings keep their relative order while being grouped by
            // parent id.
            data.sort(Comparator.comparingInt(Alarm::getParentId));

            // Move children of each group right after the group
            for (int i=1; i< data.size(); ++i){

                Alarm parent = data.get(i);
                if(!parent.isLine()){

                    int e = data.size()-1;
                    int currentIndex = i;
                    while (e > currentIndex) {
                        Alarm candidate = data.get(e);
                        // Matching children found scanning from the end are each inserted at i+1,
                        // so they keep their original order; e stays on the element that shifted
                        // down, and currentIndex marks the moved block so the scan stops before
                        // it.
                        if (data.get(i+1).getId() != candidate.getId() && candidate.getParentId() == parent.getId()) {
                            data.remove(e);
                            data.insertElementAt(candidate, i+1);

                            currentIndex++;
                            e++;
                        }
                        e--;
                    }
                }
            }


            Alarm selectedAlarm = null;
            if(!owner.getTree().isSelectionEmpty()){
                selectedAlarm = owner.getSelectionMultiply()[0];
            }
            ArrayList<Alarm> searchResult = new ArrayList<>();

            boolean skipSelectedElementCheck = selectedAlarm == null;
            // The selected alarm is always added to the results as the anchor, but it counts as a
            // hit only if its own name matches.
            boolean foundSomething = selectedAlarm != null && selectedAlarm.toString().toLowerCase().contains(nameSubstr);
            for (Alarm alarm : data){
                if(skipSelectedElementCheck || !selectedAlarm.equals(alarm)){
                    if(alarm.toString().toLowerCase().contains(nameSubstr)){
                        searchResult.add(alarm);
                        foundSomething = true;
                    }
                }else {
                    searchResult.add(alarm);
                    skipSelectedElementCheck = true;
                }
            }

            if(searchResult.isEmpty() || !foundSomething){
                Common.info(MainWindow.get(), Common.getStr("RulesTab.Tree.Search.NoResults"));
            }else if(selectedAlarm == null){
                owner.selectWithPrefix(searchResult.get(0).toString());
            }else {
                // Picks the result after the selected alarm, wrapping to the first: [A, sel, B]
                // selects B, [A, B, sel] selects A.
                int index = searchResult.indexOf(selectedAlarm);
                if (index+1>=searchResult.size()){
                    owner.selectWithPrefix(searchResult.get(0).toString());
                }else{
                    owner.selectWithPrefix(searchResult.get(index+1).toString());
                }
            }
        }
    }

}
