/*
 * Shows the current time as hours and minutes in a label that fills the block. A single-thread
 * scheduler runs timeUpdater once a second. Each run formats the time and hands the label update
 * to the Swing thread. If the run fell off a whole second, it reschedules the timer so later ticks
 * realign. Resizing the label reruns a search for the largest font that fits, and release shuts
 * down the scheduler and removes the listener and label.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ClockBlock extends MonItemBlock {
	
	private JLabel timeLabel;
	
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> updateHandler = null;
	
	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			setTimeLabelText();
		}
	};
	
	/**
	 * Cancels the current periodic task and starts a new one whose first tick comes 1000 − delay
	 * ms later. For example, a tick at .250 s gives delay 250, so the next tick comes 750 ms
	 * later, on the whole second. The swap is submitted to the single scheduler thread, so it runs
	 * after the current tick finishes.
	 */
	private void adjustment (int delay) {
		int d = delay;
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				updateHandler.cancel(true);
				updateHandler = scheduler.scheduleAtFixedRate(timeUpdater, 1000-d, 1000, TimeUnit.MILLISECONDS);
			}
		}, 0, TimeUnit.MILLISECONDS);
	}
	 
	 @Override
	protected boolean onEventItemReceived(EventItem eItem) {
	     return true;
	 } 

	 @Override
	 protected String getBlockBorderName() {
	     return null; 
	 } 
	 
	 @Override
	 public void release() {
		 scheduler.shutdown();
		 // Removes only the first component listener, which is the resize listener added in init.
		 timeLabel.removeComponentListener(timeLabel.getComponentListeners()[0]);
		 remove(timeLabel);
	     super.release();
	 }
	 
	 private void setTimeLabelText() {
		 Calendar cal = new GregorianCalendar();
		 cal.setTimeInMillis(System.currentTimeMillis());
		 Formatter f = new Formatter();
		 f.format("%tH:%tM", cal, cal);
		 final String text = f.toString();
		 SwingUtilities.invokeLater(new Runnable() {
			 @Override
			 public void run() {
				 // The text changes only once a minute, so most ticks skip the setText call.
				 if (!text.equals(timeLabel.getText())) {
					 timeLabel.setText(text);
				 }
			 }
		 });
		 f.close();
		 // realign the ticks to the start of the next second
		 if (cal.get(Calendar.MILLISECOND) != 0) {
			 adjustment(cal.get(Calendar.MILLISECOND));
		 }
	 }
	 
	 // binary search for the largest font size that fits the block
	 private void updateFontSize() {
		 // Starts at twice the highest power of two in the height, with a step of half that size.
		 // For example, a height of 100 gives size 128 and step 64. Each round grows the size by
		 // the step if the text fits the width and height, otherwise shrinks it (never below 1),
		 // then halves the step until it reaches 0.
		 int fontSize = 2 * Integer.highestOneBit(getHeight());
		 int searchRate = fontSize/2;
		 while (searchRate != 0) {
			Font fn = getFont().deriveFont((float)fontSize);
			FontMetrics fm = getFontMetrics(fn);
			if (fm.stringWidth(timeLabel.getText()) <= getWidth() && fm.getHeight() <= getHeight()) {
				fontSize += searchRate;
				searchRate/=2;
			}
			if (fm.stringWidth(timeLabel.getText()) <= getWidth() && fm.getHeight() <= getHeight()) {
				continue;
			}
			fontSize = (fontSize-searchRate > 0) ? fontSize-searchRate : 1;
			searchRate/=2;
		}
		Font font = getFont();
		fontSize--;
		Font fn = font.deriveFont((float)fontSize);
		timeLabel.setFont(fn);
	 }
	
	 /**
	  * Initialize the component.
	  */
	@Override
	public void init() {
		timeLabel = new JLabel();
		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		timeLabel.setVerticalAlignment(SwingConstants.CENTER);
		add(timeLabel);
		// The first tick runs with no delay, so the label gets its text right away.
		updateHandler = scheduler.scheduleAtFixedRate(timeUpdater, 0, 1000, TimeUnit.MILLISECONDS);
		 timeLabel.addComponentListener(new ComponentAdapter() {
			 	@Override
			 	public void componentResized(ComponentEvent e) {
			 		updateFontSize();
			 	}
		 });
	}
	 
}
