/*
 * Wraps a PlanRenderPanel in a scroll pane and passes zoom, data, listener, scroll and mode calls
 * on to it. An inner manager polls the alarm data once a second on its own thread. It repaints
 * when a closed, color-indicating polygon on the current floor has an alarm state that needs
 * redrawing. An alarm change listener runs the same check at once. The polling thread keeps
 * running until release sets the shared flag, so release must be called when the panel is
 * discarded.
 */
package com.zennenia.tc.plan.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChangeListener;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectType;
import com.zennenia.tc.plan.objects.PolyPlanObject;
import com.zennenia.tc.plan.xormark.XorMark;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PlanPanel extends JPanel
{
    private JScrollPane scrollPane;
    
    private PlanRenderPanel renderPanel;
    
    AlarmLinesManager alarmManager;
    
    /**
     * Compares plan objects with their alarms; its color flips between orange and red on each
     * check that reaches a shown floor.
     */
    private class AlarmLinesManager 
    {
        private Color currentAlarmColor = Color.ORANGE;
        
        private void execute()
        {
            // The thread sleeps one second and then checks; an interrupt is only logged, so the
            // loop goes on. SReleased is read before each sleep, so after release at most one more
            // check runs.
            Thread xThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while(!SReleased)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        } 
                        catch (InterruptedException xIE)
                        {
                            Common.logException(xIE);
                        }
                        checkAlarms();                                                                    
                    }
                }
            });
            xThread.start();
        }
        
        private void checkAlarms()
        {
            // With no floor shown nothing is checked and the color does not flip.
            if(getRenderingContext().getFloor() == null) 
                return;
            
            boolean isStateChanged = false;
            currentAlarmColor = currentAlarmColor == Color.ORANGE ? Color.RED : Color.ORANGE;
            
            for(PlanObject planObj: Database.getPlanDataHolder().getObjects())
            {
                // An object whose alarm is missing is unlinked and skipped; the pass goes on with
                // the objects after it.
                if(Database.getAlarmDataHolder().getById(planObj.getAlarmId()) == null)
                {
                    planObj.setAlarmId(-1);
                    continue;
                }
                // Objects on other floors are skipped, and the first object whose floor id is
                // above the current one ends the pass, so the pass relies on objects being ordered
                // by ascending floor id.
                if(planObj.getFloorId() != getRenderingContext().getFloor().getId())
                {
                    if(planObj.getFloorId() > getRenderingContext().getFloor().getId())
                        break;
                    continue;
                }
                // Only closed polygons with a linked alarm (id not 0) and color indication enabled
                // take part; the casts below run only after the type check has passed.
                if (planObj.getType() != PlanObjectType.POLY || planObj.getAlarmId() == 0 || !planObj.getColorIndication() || !((PolyPlanObject)planObj).isClosed())
                    continue;
                
                // Compares the alarm's live state code with the polygon's stored one. Code 2
                // counts as a change only when the polygon is not already at 2, codes 3 and 4
                // count on every pass, and any other code counts only while the polygon still
                // holds 2, 3 or 4. For example, alarm 2 with polygon 2 gives no repaint, while
                // alarm 3 repaints every second.
                switch (Database.getAlarmDataHolder().getById(planObj.getAlarmId()).getState().getCode())
                {
                    case 2:
                        if (((PolyPlanObject)planObj).getAlarmState().getCode() != 2)
                            isStateChanged = true;
                        break;
                    case 3:
                        isStateChanged = true;
                        break;
                    case 4:
                        isStateChanged = true;
                        break;
                    default:
                        if (((PolyPlanObject)planObj).getAlarmState().getCode() == 2 || ((PolyPlanObject)planObj).getAlarmState().getCode() == 3 || ((PolyPlanObject)planObj).getAlarmState().getCode() == 4)
                            isStateChanged = true;
                        break;
                    
                }

            }
            // A single repaint of the whole panel covers every change found in the pass.
            if(isStateChanged)
                repaint();  
        }        
    }
    /**
     * Set only by release; the polling thread reads it before each sleep to know when to stop.
     */
    boolean SReleased = false;
                    
    public PlanPanel()
    {
        initComponents();
    }
    
    private void initComponents()
    {
        this.setLayout(new BorderLayout());
        
        renderPanel = new PlanRenderPanel();                       
        scrollPane = new JScrollPane(this.renderPanel);
        this.add(scrollPane, BorderLayout.CENTER);
        // The manager's thread starts here, so building a panel starts the one-second polling
        // right away.
        alarmManager = new AlarmLinesManager();
        alarmManager.execute();
        Database.getAlarmDataHolder().addChangeListener(new AlarmChangeListener(){
            @Override
            public void onGlobalDataChange()
            {
            
            }

            @Override
            public void onAlarmLineStateChanged(Alarm line)
            {
                alarmManager.checkAlarms();
                PlanPanel.this.renderPanel.repaint();
            }                  
        });
        startRepaintTimer(); 
    }
    
    public void setData(PlanDataHolder dataHolder, int floorId)
    {
        this.renderPanel.setData(dataHolder, floorId);
    }
    
    public void updateRc()
    {
        this.renderPanel.updateRc();
    }
    
    public void addPlanPanelListener(PlanPanelListener listener)
    {
        this.renderPanel.addPlanPanelListener(listener);
    }
    
    public void removePlanPanelListener(PlanPanelListener listener)
    {
        this.renderPanel.removePlanPanelListener(listener);
    }
    
    public RenderingContext getRenderingContext()
    {
        return this.renderPanel.getRenderingContext();
    }
    
    public void setZoom(double value)
    {
        this.renderPanel.setZoom(value);
    }
    
    public double getZoom()
    {
        return this.renderPanel.getZoom();
    }
    
    public void setHighlightedAp(int ap,boolean bAtt)
    {
        this.renderPanel.setHighlightedAp(ap, bAtt);
    }
    
    public void scrollToApObject(int floorId, int ap)
    {
        // Passes the scroll pane so the render panel can move its viewport to the object.
        this.renderPanel.scrollToApObject(this.scrollPane, floorId, ap);
    }
    
    public void scrollToLineObject(int floorId, int line)
    {
        this.renderPanel.scrollToLineObject(this.scrollPane, floorId, line);
    }
    
    public void setReadOnly(boolean value)
    {
        this.renderPanel.setReadOnly(value);
    }
    
    public void setAllowApMngStateControl(boolean value)
    {
        this.renderPanel.setAllowApMngStateControl(value);
    }
    
    public void setToolXorMark(XorMark value)
    {
        renderPanel.setToolXorMark(value);
    }
    
    public int getVerticalScrollValue()
    {
        return this.scrollPane.getVerticalScrollBar().getValue();
    }
    
    public int getHorizontalScrollValue()
    {
        return this.scrollPane.getHorizontalScrollBar().getValue();
    }
    
    public void setVerticalScrollValue(int iValue)
    {
        this.scrollPane.getVerticalScrollBar().setValue(iValue);
    }
    
    public void setHorizontalScrollValue(int iValue)
    {
        this.scrollPane.getHorizontalScrollBar().setValue(iValue);
    }
    /**
     * Releases the render panel first, then raises the flag that ends the polling thread after its
     * current sleep and check.
     */
    public void release()
    {
        renderPanel.release();
        SReleased = true;
    }
    public void startRepaintTimer()
    {
        renderPanel.startRepaintTimer();
    }
}
