/*
 * Shows a horizontal strip holding one SearchPanel. When the panel fires an action, its search
 * text goes to the owning HwTree's data holder, and the search starts from the current selection.
 * The last element of the returned path becomes the new selection. If nothing is found, an info
 * message is shown.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.SearchPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;

public class HwTreeSearchPanel extends JRootPane {


	protected SearchPanel	searchPanel;
	protected HwTree		owner;
	
    protected HwTreeSearchPanel(HwTree xOwner) {
    	
		owner = xOwner;
    	
		initComponents();
    }

    
    protected void initComponents() {

    	
    	// Height stays 20 while width may shrink to 230, and the search field's preferred width
    	// matches the strip's.
    	this.setMinimumSize(new Dimension(230, 20));
    	this.setPreferredSize(new Dimension(300, 20));
    	this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		searchPanel = new SearchPanel();
		searchPanel.setPreferredSize(new Dimension(300, 20));

		searchPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSearchClick();
			}});
		
		add(searchPanel);

    }
    
    
    public void onSearchClick() {
	    String sNameSubstr = searchPanel.getSearchRequest();
	    if (owner == null) return;
	    if (owner instanceof HwTree) {
	    	HwTree xOwner = owner;
	    	HwDataItem[] path = xOwner.getDataHolder().search(xOwner.getSelection(), sNameSubstr);
	    	// A null or empty path counts as no match.
	    	if (path != null && path.length >= 1) {
	    		xOwner.setSelection(path[path.length-1]);
	    	} else { // Not found
	    		Common.info(MainWindow.get(), Common.getStr("RulesTab.Tree.Search.NoResults"));
	    	}
	    	
	    }
    }

    

	    
}
