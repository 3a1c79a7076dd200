/*
 * Shows the access-point panel and decides which access points a monitoring item reacts to. init
 * builds a display mask from the item's restricted AP list and the user's AP restriction. It then
 * narrows the item's saved selection to that mask and subscribes to device events for the
 * selection. When the panel signals a change, the block subscribes again with the selection mask
 * and saves it to the item. An incoming event passes only if its AP is in that mask.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.view.MonitoringApPanel;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;

/**
 * CLASS Access Point List Selector.<br><br>
 */
public class AccessPointListBlock extends MonItemBlock implements TurnStateDataChangeListener {
	
	private MonitoringApPanel xMonitoringApPanel;
	private ApMask currentApMask;
	
    protected AccessPointListBlock() {
        super(false);
    }
    
	@Override
	protected void init() {
		// The block registers as a turn-state listener here and release removes it, although all
		// three callbacks are empty.
		TurnStateData.get().addDataChangeListener(this, null);
		xMonitoringApPanel = new MonitoringApPanel();
		add(xMonitoringApPanel, BorderLayout.CENTER);
		
		ApMask showApMask = null;
		// When both the item and the user restrict APs, the display mask is their intersection.
		// For example, item APs {1,2,3} and user mask {2,3,4} give {2,3}, and a saved selection
		// {3,5} becomes {3}. With neither restriction the mask stays null and the selection is not
		// narrowed.
		if (item.getApRestricted()) {
			showApMask = new ApMask();
			for (int i = 0; i < item.monItemAPs.size(); i++) {
				showApMask.set(item.monItemAPs.get(i).intValue());
			}
		}
		if (ActiveUser.getUser().isApRestriction()) {
			if (showApMask == null) {
				showApMask = ActiveUser.getUser().getApMask();
			} else {
				showApMask.andWith(ActiveUser.getUser().getApMask());
			}
		}
		
		currentApMask= new ApMask();
		for (Integer ap : item.getSelectedAP()) {
			currentApMask.set(ap.intValue());
		}
		
		if(showApMask != null) {
			currentApMask.andWith(showApMask);			
		}
		
		DevEventManager.get().subscribe(this, currentApMask);
		xMonitoringApPanel.setShowApStatus(true);
		xMonitoringApPanel.setShowApMask(showApMask);
		// The panel gets the same mask object that onSelectionChanged later subscribes with and
		// saves.
		xMonitoringApPanel.setApMask(currentApMask);
		xMonitoringApPanel.addNotifierListener(this::onSelectionChanged);
	}
	
	private void onSelectionChanged() {
		DevEventManager.get().subscribe(this, currentApMask);
		item.safeSelectedAP(currentApMask);
	}
	
	@Override
	protected boolean onEventItemReceived(EventItem eItem) {
        if (eItem == null) {
        	return false;
        }
        
        // AP numbers below 1 are rejected before the mask lookup.
        if (eItem.getAp() < 1) {
        	return false;
        }
        return currentApMask.get(eItem.getAp());
    }

    @Override
    protected String getBlockBorderName() {
        return MonItem.ItemType.ACCESS_POINT_LIST.getToolTip();
    }
	
    /**
     * Releases all resources.
     */
    @Override
    public void release() {
        super.release();
		xMonitoringApPanel.setShowApStatus(false);
		TurnStateData.get().delDataChangeListener(this);
    }
    
    @Override
    public void refresh() {
    	xMonitoringApPanel.refresh();
    }
    
	@Override
	public void onApStateChanged(ApMask apMask) {
	}
	
	@Override
	public void onApHwConfChanged(ApMask apMask) {
	}
	
	@Override
	public void onApVarsUpdated(int ap) {
	}

}
