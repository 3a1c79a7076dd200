/*
 * Swing panel with a start row and an end row, each holding a date picker optionally followed by a
 * time field, placed by absolute coordinates either in a column or side by side. The constructors
 * set the style, gaps and time visibility, then initComponents builds both sub-panels and
 * rebuildComponents sizes this panel and positions them. The layout setters rerun only that second
 * step. Every date value change and every text insert or removal in a time field calls
 * notifyNotifierListeners, so listeners hear of edits from any of the four inputs.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Dimension;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DateRangePanel extends JPanel implements Notifier{
    /**
     * Height of one row; V_PREF_WIDTH is the width of one row with its time field shown, and
     * hiding the time field takes 80 off it.
     */
    public static final int H_PREF_HEIGHT = 30;
    public static final int V_PREF_WIDTH = 250;
    public static final int TIME_FIELD_WIDTH = 70;
    public static final int DAY_TIME_GAP = 2;
    public static final int TEXT_TIME_GAP = 10;

    
    public enum DateRangeStyle {HORIZONTAL, VERTICAL};


    //---------------------Global components
    protected JPanel startDatePanel;
    protected JLabel startDateLabel;
    protected SpnxDatePicker startDate;
    protected SpnxTimePicker startTime;
    
    protected JPanel endDatePanel;
    protected JLabel endDateLabel;
    protected SpnxDatePicker endDate;
    protected SpnxTimePicker endTime;


    protected DateRangeStyle eStyle = DateRangeStyle.VERTICAL;  //Arrangement of the start and end panels
    /**
     * Pixel gaps: verticalGap separates the rows in VERTICAL style, horizontalGap separates the
     * two sub-panels in HORIZONTAL style.
     */
    protected int verticalGap = 0; 
    protected int horizontalGap = 0;
    protected boolean timeVisible = true;

    
    public DateRangePanel(){
        super();
        initComponents();
    }
    
    public DateRangePanel(boolean visibleTimeFields){
        super();
        timeVisible = visibleTimeFields;
        initComponents();
    }
    
    public DateRangePanel(DateRangeStyle style, int hGap, int vGap){
        super();
        eStyle = style;
        horizontalGap = hGap;
        verticalGap = vGap;
        initComponents();
    }
    
    public DateRangePanel(DateRangeStyle style, int hGap, int vGap, boolean visibleTimeFields){
        super();
        eStyle = style;
        horizontalGap = hGap;
        verticalGap = vGap;
        timeVisible = visibleTimeFields;
        initComponents();
    }
    
    /**
     * Both sub-panels are created anew each call, so a later call replaces the pickers and their
     * listeners rather than reusing them.
     */
    private void initComponents(){
        setLayout(null);
        startDatePanel = createStartPanel();
        endDatePanel = createEndPanel();
        rebuildComponents();
    }
    
    private void rebuildComponents(){
        removeAll();
        int width, height;
        int startX, startY;
        int horizontalEndX, horizontalEndY;
        int verticalEndX, verticalEndY;
        
        // Vertical default: one column 250 wide (170 without time fields) holding two rows plus
        // the gap, e.g. verticalGap 5 gives height 65 with the end row at y 35.
        width = timeVisible ? V_PREF_WIDTH : V_PREF_WIDTH - 80 ;
        height = 2 * H_PREF_HEIGHT + verticalGap;
        
        startX = 0;
        startY = 0;

        // Side by side the end panel starts one sub-panel width plus the gap to the right, e.g.
        // 250 + 10 = 260.
        horizontalEndX = timeVisible ? V_PREF_WIDTH + horizontalGap : V_PREF_WIDTH - 80 + horizontalGap ;
        horizontalEndY = 0;

        verticalEndX = 0;
        verticalEndY = H_PREF_HEIGHT + verticalGap;          
      
        if(eStyle == DateRangeStyle.HORIZONTAL){
            // Both sub-panels in a row, e.g. 2 * 250 + 10 = 510, or 510 - 160 = 350 when the time
            // fields are hidden, 80 per sub-panel.
            width = 2 * V_PREF_WIDTH + horizontalGap;
            width = timeVisible ? width : width - 160;
            height = H_PREF_HEIGHT;
        }
        
        // With no layout manager the size set here is what the size getters at the end report to
        // the enclosing container.
        setSize(width, height);
        
        startDatePanel.setLocation(startX, startY);
        endDatePanel.setLocation(eStyle == DateRangeStyle.VERTICAL ? verticalEndX : horizontalEndX, eStyle == DateRangeStyle.VERTICAL ? verticalEndY : horizontalEndY);
        
        this.add(startDatePanel);
        this.add(endDatePanel);
    }
    
    protected JPanel createStartPanel(){
        JPanel panel = new JPanel();
        panel.setLayout(null);
        // Inner layout: label at x 0 to 40, date picker at 50 to 170, time field at 172 to 242
        // when shown, so 250 leaves room for all three and 170 fits exactly without the time
        // field.
        panel.setSize(new Dimension(timeVisible ? V_PREF_WIDTH : V_PREF_WIDTH - 80, H_PREF_HEIGHT));
        
        startDateLabel = new JLabel();
        startDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        startDateLabel.setText(Common.getStr("RulesTab.DateRangeFilter.Start"));
        startDateLabel.setBounds(0, 5, 40, 20);

        startDate = new SpnxDatePicker(true, false);
        startDate.setBounds(50, 5, 120, H_PREF_HEIGHT - 5);
        startDate.addPropertyChangeListener("value", evt -> {
            notifyNotifierListeners();
        });


        startTime = new SpnxTimePicker(true, false);
        // The time field is always created and listened to, but added to the panel only when
        // timeVisible is set.
        startTime.setBounds(50 + 120 + DAY_TIME_GAP, 5, TIME_FIELD_WIDTH, H_PREF_HEIGHT - 5);
        startTime.getDocument().addDocumentListener(xModificationListener);

        panel.add(startDateLabel);
        panel.add(startDate);
        if(timeVisible) panel.add(startTime);

        return panel;
    }
    
    protected JPanel createEndPanel(){
        JPanel panel = new JPanel();
        panel.setLayout(null);
        panel.setSize(new Dimension(timeVisible ? V_PREF_WIDTH : V_PREF_WIDTH - 80, H_PREF_HEIGHT));
        
        endDateLabel = new JLabel();
        endDateLabel.setText(Common.getStr("RulesTab.DateRangeFilter.End"));
        endDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        endDateLabel.setBounds(0, 5, 40, 20);

        endDate = new SpnxDatePicker(true, false);
        endDate.setBounds(50, 5, 120, H_PREF_HEIGHT - 5);
        endDate.addPropertyChangeListener("value", evt -> {
            notifyNotifierListeners();
        });


        endTime = new SpnxTimePicker(true, false);
        endTime.setBounds(50 + 120 + DAY_TIME_GAP, 5, TIME_FIELD_WIDTH, H_PREF_HEIGHT - 5);
        endTime.getDocument().addDocumentListener(xModificationListener);

        panel.add(endDateLabel);
        panel.add(endDate);
        if(timeVisible) panel.add(endTime);
        
        return panel;
    }
    
    /**
     * Turns typing in a time field into notifications; changedUpdate concerns attribute changes
     * only, so plain text edits arrive through the other two methods.
     */
    class TextFieldListener implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            notifyNotifierListeners(); 
        }
        public void removeUpdate(DocumentEvent e)
        {
            notifyNotifierListeners();
        }

        public void changedUpdate(DocumentEvent e) {
            ;
        }
    }
    /**
     * Initialized as a field, so it is set before any constructor body runs initComponents and
     * createStartPanel and createEndPanel can register it.
     */
    TextFieldListener xModificationListener = new TextFieldListener();
    
    
    public void setStartText(String name){
        startDateLabel.setText(name);
    }
    
    public void setEndText(String name){
        endDateLabel.setText(name);
    }
    
    public Date getStartDate(){
        return startDate.getSelectedDate();
    }
    
    public void setStartDate(Date date){
        startDate.setSelectedDate(date);
    }

    public Date getEndDate(){
        return endDate.getSelectedDate();
    }

    public void setEndDate(Date date){
        endDate.setSelectedDate(date);
    }
    
    /**
     * With hidden time fields the start time reads as "00:00" whatever the field holds.
     */
    public String getStartTime(){
        return timeVisible ? startTime.getSelectedTimeAsString() : "00:00" ;
    }
    
    /**
     * Writes the field's text directly, whether or not the field is shown.
     */
    public void setStartTime(String time){
        startTime.setText(time);
    }
    
    public String getEndTime(){
        return timeVisible ? endTime.getSelectedTimeAsString() : "00:00" ;
    }
    
    public void setEndTime(String time){
        endTime.setText(time);
    }
    
    /**
     * Each layout setter stores its value and reruns rebuildComponents, which removes and re-adds
     * the existing sub-panels at new positions without recreating them.
     */
    public void setShowStyle(DateRangeStyle style){
        this.eStyle = style;
        rebuildComponents();
    }
    
    public void setVerticalGap(int gap){
        this.verticalGap = gap;
        rebuildComponents();
    }
    
    public void setHorizontalGap(int gap){
        this.horizontalGap = gap;
        rebuildComponents();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        startDate.setEnabled(enabled);
        endDate.setEnabled(enabled);
        startTime.setEnabled(enabled);
        endTime.setEnabled(enabled);
    }
    
    /**
     * Hides the current time fields, then initComponents builds new sub-panels sized for the new
     * setting, so the earlier pickers and whatever they held are replaced.
     */
    public void setVisibleTimeFields(boolean visible){
        this.timeVisible = visible;
        startTime.setVisible(visible);
        endTime.setVisible(visible);
        initComponents();
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(getBounds().width, getBounds().height);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(getBounds().width, getBounds().height);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(getBounds().width, getBounds().height);
    }
}
