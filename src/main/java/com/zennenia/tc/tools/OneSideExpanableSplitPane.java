package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Represents a {@link JSplitPane} that has an expandable divider on one side
 */
@SuppressWarnings("serial")
public class OneSideExpanableSplitPane extends JSplitPane {
	
	/**
	 * Represents the (only) expandable divider 
	 */
	private class OneSideExpandableSplitPaneDivider extends BasicSplitPaneDivider {
		/**
		 * Button, which hides or shows the component under the divider
		 */
		private JButton showHideButton;
		/** 
		 * The divider pane can be in two states. The state corresponds to {@link #expanded} field 
		 * on the top level (of the {@link OneSideExpanableSplitPane}). Graphical representation of 
		 * this state is the {@link #downIcon} icon of the {@link #showHideButton} button (true state) 
		 * and the {@link #upIcon} icon of the {@link #showHideButton} button (false state)
		 */
		private FlatSVGIcon upIcon = Common.createFlatSVGIcon("icon-common-panel-up.svg", com.zennenia.tc.Common.IconType.NORMAL);
		private FlatSVGIcon downIcon = Common.createFlatSVGIcon("icon-common-panel-down.svg", com.zennenia.tc.Common.IconType.NORMAL);
		
		public OneSideExpandableSplitPaneDivider(BasicSplitPaneUI ui) {
			super(ui);
			showHideButton = new JButton(upIcon);
			showHideButton.setCursor(Cursor.getDefaultCursor());
			showHideButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setExpanded(!expanded);
				}
			});
		    add(showHideButton);
			addComponentListener(new ComponentAdapter() {
		        public void componentResized(ComponentEvent e) {
		            resizeShowHideButton();
		            relocateShowHideButton();
		        }
		    });
		}
		
		public void onExpandedChanged() {
			if(expanded) {
				currentProportionalLocation = lastProportionalLocation;
				if(currentProportionalLocation == 1.0)
					currentProportionalLocation = 0.2;
				
				showHideButton.setIcon(downIcon);
			} else {
				lastProportionalLocation = currentProportionalLocation;
				currentProportionalLocation = 1.0;

				showHideButton.setIcon(upIcon);
			}
			
		    setDividerLocation(currentProportionalLocation);
		}
		
		@Override protected void dragDividerTo(int location) {
			location = calcLocationToDragTo(location);

			super.dragDividerTo(location);

			// at that state {@link #currentProportionalLocation} isn't changed yet
			if(!expanded) {
				expanded = true;
				
				showHideButton.setIcon(downIcon);
			}
		}
		
		@Override protected void finishDraggingTo(int location) {
			location = calcLocationToDragTo(location);

			super.finishDraggingTo(location);
			
			currentProportionalLocation = (double)splitPane.getDividerLocation() / (double)splitPane.getHeight();
			
			if(currentProportionalLocation == 1.0) {
				expanded = false;
				
				showHideButton.setIcon(upIcon);
			}
		}
		
		@Override protected void oneTouchExpandableChanged() {
			// override to disallow oneTouch button to appear
		}
		
		@Override public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D)g;
            paintDots(g2);
		}
		
		private void resizeShowHideButton() {
			showHideButton.setSize(splitPane.getWidth() / 5, dividerSize - 4);
		}
		
		private void relocateShowHideButton() {
			showHideButton.setLocation(splitPane.getWidth() / 2 - showHideButton.getWidth() / 2, dividerSize / 2 - showHideButton.getHeight() / 2);
		}
		
		private void paintDots(Graphics2D g2) {
			float[] dash = { 1.0f };
			
			BasicStroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f);
			
			g2.setStroke(dashed);
			
			int halfOfDividerSize = getDividerSize() / 2;
			int halfOfSplitPaneWidth = splitPane.getWidth() / 2;
			int halfOfShowHideButtonWidth = showHideButton.getWidth() / 2;
			
			g2.drawLine(0, halfOfDividerSize, halfOfSplitPaneWidth - halfOfShowHideButtonWidth - 1, halfOfDividerSize);
			g2.drawLine(halfOfSplitPaneWidth + halfOfShowHideButtonWidth + 1, halfOfDividerSize, halfOfSplitPaneWidth * 2, halfOfDividerSize);
			
			for(int i = 2; halfOfDividerSize - i > 2; i = i + 2) {
				g2.drawLine(0, halfOfDividerSize - i, halfOfSplitPaneWidth - halfOfShowHideButtonWidth - 1, halfOfDividerSize - i);
				g2.drawLine(halfOfSplitPaneWidth + halfOfShowHideButtonWidth + 1, halfOfDividerSize - i, halfOfSplitPaneWidth * 2, halfOfDividerSize - i);
				
				g2.drawLine(0, halfOfDividerSize + i, halfOfSplitPaneWidth - halfOfShowHideButtonWidth - 1, halfOfDividerSize + i);
				g2.drawLine(halfOfSplitPaneWidth + halfOfShowHideButtonWidth + 1, halfOfDividerSize + i, halfOfSplitPaneWidth * 2, halfOfDividerSize + i);
			}
		}
		
		/**
		 * Keeps the divider from being dragged above 20% of the pane height
		 */
		private int calcLocationToDragTo(int location) {
			int maxLocation = (int)(0.2 * splitPane.getHeight());
			
			if(location < maxLocation)
				return maxLocation;
			
			return location;
		}
	}
	
	private class OneSideExpandableSplitPaneUI extends BasicSplitPaneUI {
	    @Override public BasicSplitPaneDivider createDefaultDivider() {
	        return new OneSideExpandableSplitPaneDivider(this);
	    }
	}
	
	/**
	 * Corresponding to the divider location in case of JSplitPane total height == 1.0f 
	 */
	private double currentProportionalLocation = 1.0;
	/** 
	 * used to restore proportional location after "collapse" operation to the previous value
	 */
	private double lastProportionalLocation = 1.0;
	/**
	 * true means that the component under the divider is visible
	 */
    private boolean expanded = false;
    
    public OneSideExpanableSplitPane() {
    	super(JSplitPane.VERTICAL_SPLIT);
    	
    	init();
	}
	
    public OneSideExpanableSplitPane(Component topComponent, Component bottomComponent) {
		super(JSplitPane.VERTICAL_SPLIT, topComponent, bottomComponent);
		
		init();
	}
	
	public OneSideExpanableSplitPane(boolean continuousLayout, Component topComponent, Component bottomComponent) {
		super(JSplitPane.VERTICAL_SPLIT, continuousLayout, topComponent, bottomComponent);
		
		init();
	}
	
	private void init() {
		setBorder(null);
		
		oneTouchExpandable = true;
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setDividerLocation(currentProportionalLocation);
			}
		});
	}
	
	public void setExpanded(boolean expanded) {
		if(this.expanded == expanded)
			return;
		
		this.expanded = expanded;
		
		BasicSplitPaneUI ui = (BasicSplitPaneUI)getUI();
		OneSideExpandableSplitPaneDivider divider = (OneSideExpandableSplitPaneDivider)ui.getDivider();
		divider.onExpandedChanged();
	}
	
	@Override public void updateUI() {
		setUI(new OneSideExpandableSplitPaneUI());

		revalidate();
	}
	
	@Override
	@Deprecated
	public void setOneTouchExpandable(boolean b) {
		throw new UnsupportedOperationException("You've tried to call JSplitPaneWithOneSideExpandableDivider.setOneTouchExpandable(boolean b).\nThis subclass of JSplitPane has always shown divider.");
	}
}
