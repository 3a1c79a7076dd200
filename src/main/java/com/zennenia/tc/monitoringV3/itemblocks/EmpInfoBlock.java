/*
 * Shows the employee of the latest event in an employee panel, with no event meaning employee -1.
 * If the item asks for the associated employee, getEmpByCar looks up the ID asynchronously and the
 * panel is updated on the UI executor. That path falls back to the event's own employee when the
 * lookup gives 0 or less. Otherwise the panel is set directly.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

public class EmpInfoBlock extends MonItemBlock {
	
	private EmpPanel xEmpPanel;
	private CompletableFuture<Integer> loadAssociatedEmpIdFuture;

	@Override
	protected void init() {
		xEmpPanel = new EmpPanel();
		add(xEmpPanel, BorderLayout.CENTER); 
	}
	
	@Override
	protected boolean onEventItemReceived(EventItem eItem) {
		// Cancelling the previous lookup stops its thenAccept step from running, unless it had
		// already finished, so an older result does not overwrite a newer one.
		if (loadAssociatedEmpIdFuture != null) {
			loadAssociatedEmpIdFuture.cancel(true);
		}
		
		int empId = -1;
		if (eItem != null) {
			empId = eItem.getEmp();
		}
		if(item.getAssociatedEmp()) {
			loadAssociatedEmpIdFuture = getEmpByCar(empId);
			
			loadAssociatedEmpIdFuture.thenAccept(result -> {
				ExecutorProvider.uiAsync().execute(() -> {
					int id = (eItem != null ? eItem.getEmp() : -1);
					Date date = (eItem != null ? eItem.getDate() : null);
					
					xEmpPanel.setEmp((result > 0 ? result : id), date);
				});
			});
		} else {
			loadAssociatedEmpIdFuture = null;
			Date date = (eItem != null ? eItem.getDate() : null);
			xEmpPanel.setEmp(empId, date);
		}
		return true;
	} 

	@Override
	protected String getBlockBorderName() {
		return null;
	} 
		 
}
