/*
 * Main-window tab that shows two large figures from the VVManager singleton: the total count, and
 * the entered count with its share of the total. The constructor refreshes the manager, builds
 * labels from its current counts, and registers a listener that rewrites the two value labels
 * whenever the manager notifies. The tab holds no editable data, so its focus and change hooks do
 * nothing.
 */
package com.zennenia.tc.misc.vvmanager;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class VVTab extends MainWindowTab
{
	static public String ICON_NAME="icon-people.png";
	static public String ICON_TEXT=Common.getStr("Misc.VVManager.VVTab.IconText");
	static public String TOOLTIP_TEXT=Common.getStr("Misc.VVManager.VVTab.Title");

	JLabel specVVTotalLabel;
	JLabel specVVEnteredLabel;

	@Override
	public JPanel getTabPanel()
	{
		return this;
	}

	public VVTab()
	{
    	this.setLayout(new BorderLayout());

		Font iFont = getFont().deriveFont(36.0f);
		
		// Refreshes the manager before the counts for the initial labels are read.
		VVManager.get().updateNow();
		int iTotal = VVManager.get().getTotalCount();
		int iEntered = VVManager.get().getEnteredCount();


		JPanel xBoxPanel = new JPanel(); this.add(xBoxPanel, BorderLayout.CENTER);
		xBoxPanel.setLayout(new BoxLayout(xBoxPanel, BoxLayout.Y_AXIS));

        xBoxPanel.add(Box.createVerticalGlue());

		// This panel uses absolute positioning. The four labels form a 2x2 grid with fixed bounds:
		// 500 px titles on the left and 350 px values on the right, each 80 px tall. The vertical
		// glue above and below centers the row in the tab.
		JPanel panel = new JPanel();
    	panel.setLayout(null);  
    	
		Box box = Box.createHorizontalBox();
	    box.add(Box.createHorizontalStrut(40));
	    box.add(panel);
	    box.add(Box.createHorizontalStrut(30));

        xBoxPanel.add(box);

        xBoxPanel.add(Box.createVerticalGlue());
        
        
        JLabel specVVTotalTitleLabel = new JLabel( " " + Common.getStr("Misc.VV.ArchiveTab.TotalCount"));        
        specVVTotalTitleLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        specVVTotalTitleLabel.setBounds(0, 0, 500, 80);
    	panel.add(specVVTotalTitleLabel);
    	specVVTotalTitleLabel.setFont(iFont);
    	
        specVVTotalLabel = new JLabel( " " + Integer.toString(iTotal));        
        specVVTotalLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        specVVTotalLabel.setBounds(500, 0, 350, 80);
    	panel.add(specVVTotalLabel);
    	specVVTotalLabel.setFont(iFont);

    	JLabel specVVEnteredTitleLabel = new JLabel( " " + Common.getStr("Misc.VV.ArchiveTab.EnteredCount"));        
    	specVVEnteredTitleLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    	specVVEnteredTitleLabel.setBounds(0, 80, 500, 80);
        panel.add(specVVEnteredTitleLabel);
    	specVVEnteredTitleLabel.setFont(iFont);
    	
    	// Shown as count plus share, e.g. 12 of 40 gives " 12 (30.0%)". The percent sign is
    	// appended outside String.format so it needs no escaping, and a zero total shows only the
    	// count.
    	if (iTotal!=0)
    		specVVEnteredLabel = new JLabel(String.format( " %d (%.1f", iEntered, (double)iEntered/iTotal*100)+"%)");
    	else
    		specVVEnteredLabel = new JLabel( " " + Integer.toString(iEntered));
	
    	
    	specVVEnteredLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    	specVVEnteredLabel.setBounds(500, 80, 350, 80);
        panel.add(specVVEnteredLabel);
    	specVVEnteredLabel.setFont(iFont); 
        
    	// The listener re-reads both counts and repeats the constructor's formatting; the title
    	// labels are left unchanged.
    	VVManager.get().addNotifierListener( () ->
		{
    		int iTotal1 = VVManager.get().getTotalCount();
    		int iEntered1 = VVManager.get().getEnteredCount();
                   
            specVVTotalLabel.setText(" "+Integer.toString(iTotal1));
            
            if (iTotal1!=0)
            	specVVEnteredLabel.setText(String.format(" %d (%.1f", iEntered1, (double)iEntered1/iTotal1*100)+"%)");
        	else
        		specVVEnteredLabel.setText(" "+Integer.toString(iEntered1));
           
		});//addNotifierListener		
	}//VVTab
	
    @Override
    public void onFocusGet(){}

    @Override
    public void onFocusLost(){}

    @Override
    public boolean isTabDataModified(){return false;}

    @Override
    public void discardChanges(){}	
}
