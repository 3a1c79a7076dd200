package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * Shows the photo of the event's employee, or of the employee associated with the event when the
 * item asks for it.
 */
public class PhotoBlock extends MonItemBlock{
    private PhotoPanel xPhotoPanel;
    private CompletableFuture<Integer> loadAssociatedEmpIdFuture;

    /**Simply initializes the main UI element of photo block.
     */
    @Override
    protected void init() {
        xPhotoPanel=new PhotoPanel();
        add(xPhotoPanel,BorderLayout.CENTER);
    }

    /**If associated emp is requested, gets emp associated with event's car number and asynchronously displays it on UI,
     * otherwise simply sets photo according to an event's employee.
     * @param eItem an event data, contains employee id and date of this event.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        //Cancels any previously scheduled loading:
        if(loadAssociatedEmpIdFuture!=null)loadAssociatedEmpIdFuture.cancel(true);

        // -1 is passed on when no event is given.
        int empId=-1;
        if(eItem!=null)empId=eItem.getEmp();
        //If associated emp is requested:
        if(item.getAssociatedEmp()){
            // getEmpByCar gets the event's employee id.
            loadAssociatedEmpIdFuture=getEmpByCar(empId);
            // The panel is updated on the UI executor; a result of 0 or less falls back to the
            // event's own employee.
            loadAssociatedEmpIdFuture.thenAccept(result->ExecutorProvider.uiAsync().execute(()-> {
                int id = eItem != null ? eItem.getEmp(): -1;
                Date date1 = eItem != null ? eItem.getDate(): null;
                xPhotoPanel.setEmp(result > 0 ? result : id, date1);
            }));
            //If associated emp is not requested, just passes employee id to photoPanel:
        }else {
            // Cleared so a later event cancels nothing left from the asynchronous path.
            loadAssociatedEmpIdFuture = null;
            Date date= eItem!=null?eItem.getDate():null;
            xPhotoPanel.setEmp(empId, date);
        }
        // Always reports the event as handled, including a null event.
        return true;
    }
    /**Compatibility with MonItemBlock.*/
    @Override
    protected String getBlockBorderName(){return null;}
}
