/*
 * Shows a vertical strip of tab-switch buttons for the main window, which can be scrolled with
 * arrow buttons and the mouse wheel when the buttons do not fit. Three parallel vectors, buttons,
 * classes and tabs, share the same index for the same tab. addTab appends to all three, and tab
 * objects are created by reflection on demand in ensureTabCreated. selectTab asks before
 * discarding unsaved changes, calls the focus-lost and focus-get hooks, updates the toggle states
 * and notifies entity listeners. Buttons are placed by hand on a centerPanel with no layout
 * manager, offset by currentTopIdx.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.TabArrowButton;
import com.zennenia.tc.ui.TabSwitchButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class TabChoosePanel extends JPanel
    implements MouseWheelListener, EntityNotifier<MainWindowTab>
{
    //***********************************************************************************************************
    // Static vars
    //***********************************************************************************************************
    private final static int BUTTON_HEIGHT = 50; 
    private final static int BUTTON_WIDTH = 200; 
    /**
     * Height of each arrow button; both are subtracted from the panel height to get the scroll
     * area.
     */
    private final static int SCROLLBUTTON_HEIGHT = 49;
    public final static Color lineColor = Consts.LINE_COLOR;
    
    private TabArrowButton upButton;
    private JPanel centerPanel;
    private TabArrowButton downButton;
    
    /**
     * Index of the first visible button. Buttons above it get negative y positions and are clipped
     * off.
     */
    private int currentTopIdx = 0;
    private Vector<TabSwitchButton> buttons = new Vector<TabSwitchButton>();
    /**
     * Parallel to buttons and tabs; the slot in tabs stays null until ensureTabCreated
     * instantiates the class.
     */
    private Vector<Class> classes = new Vector<Class>();
    private ActionListener buttonActionListener;
    
    private Vector<MainWindowTab> tabs = new Vector<MainWindowTab>();
    private MainWindowTab currentTab = null; 

    /**
     * Replaces %EN_RU% in icon names; it is "ru" only when the language is Russian, and "en"
     * otherwise.
     */
    private String enru_Value;
    
    //***********************************************************************************************************
    // Constructor
    //***********************************************************************************************************
    public TabChoosePanel()
    {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, lineColor));
                
        // top panel
        upButton = new TabArrowButton(TabArrowButton.Type.UP);
        // BorderLayout stretches the NORTH component to the full width, so only the height here
        // matters.
        upButton.setPreferredSize(new Dimension(1, SCROLLBUTTON_HEIGHT));        
        add(upButton, BorderLayout.NORTH);
        
        upButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                onUpClick();                
            }
        });
        
        // center panel
        centerPanel = new JPanel();
        add(centerPanel, BorderLayout.CENTER);        
        // With no layout manager, the bounds set in updateButtonsPos are kept.
        centerPanel.setLayout(null);
        
        // bottom panel     
        downButton = new TabArrowButton(TabArrowButton.Type.DOWN);
        downButton.setPreferredSize(new Dimension(1, SCROLLBUTTON_HEIGHT));      
        add(downButton, BorderLayout.SOUTH);
        downButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                onDownClick();                
            }
        });
        
        // At this point the panel has no size yet (height 0) and no buttons, so 0 <= 0 hides both
        // arrows.
        onPanelSizeUpdated();
        addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e)
            {
                onPanelSizeUpdated();
            }            
        });
     
        buttonActionListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                onButtonClicked((JToggleButton)e.getSource());
            }
        };
        
        addMouseWheelListener(this);
        
        enru_Value = "en";
        if ("ru".equals(Common.getLanguage()))
            enru_Value = "ru";
    }
  
    //***********************************************************************************************************
    // Public methods
    //***********************************************************************************************************
    public void addTab(Class clazz)
    {
        String iconName = "icon-tab-default.gif";
        String iconText = "";
        String toolTipText = "";
        
        try
        {
             // The tab class must expose public static fields; get(null) reads a static value. The
             // fields are read in order, so if ICON_TEXT is missing, the exception leaves both the
             // text and the tooltip at their defaults.
             iconName = clazz.getField("ICON_NAME").get(null).toString();
             iconText = clazz.getField("ICON_TEXT").get(null).toString();
             toolTipText = clazz.getField("TOOLTIP_TEXT").get(null).toString();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // For example, "tab-%EN_RU%.gif" becomes "tab-ru.gif" when the language is Russian.
        iconName = iconName.replace("%EN_RU%", enru_Value);        
        
        TabSwitchButton xButton  = new TabSwitchButton(iconText, Common.createImageIcon(iconName));
        xButton.setToolTipText(toolTipText);
        xButton.setFocusPainted(false);
        xButton.addActionListener(buttonActionListener);
        centerPanel.add(xButton);
        buttons.add(xButton);
        classes.add(clazz);
        // The null placeholder keeps tabs aligned index for index with buttons and classes.
        tabs.add(null);
        
        onPanelSizeUpdated();
        // Each tab is instantiated as soon as it is added.
        ensureTabCreated(buttons.size()-1);
    }

    public MainWindowTab getSelectedTab()
    { return currentTab; }
     
    private void ensureTabCreated(int index)
    {
        // Indexes outside the range are ignored without any effect.
        if ((index<0)||(index>=classes.size()))
            return;
        
        if (tabs.get(index)==null)
        {
            try
            {
                // This needs a public no-argument constructor. If it fails, the slot stays null
                // and the next call tries again.
                MainWindowTab tab = (MainWindowTab)classes.get(index).newInstance();
                tabs.set(index, tab);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
       
        }
    }
    
    /**
     * tabId is compared with each class's canonical name; an unknown id does nothing.
     */
    public void selectTab(String tabId)
    {
        int targetIndex = -1;
        for (int i=0; i<classes.size(); i++)
        {
            if (classes.get(i).getCanonicalName().equals(tabId))
            {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex<0)
            return;

        // If the user declines, updateButtonsSelected turns the just-clicked toggle back off,
        // leaving the current tab unchanged.
        if ((currentTab!=null) && currentTab.isTabDataModified())
        {
			if (Common.askConfirm(MainWindow.get(), Common.getStr("Main.TabDataModified.SwitchConfirm.Text"),
                Common.getStr("Main.TabDataModified.SwitchConfirm.Title")) == false)
            {
                updateButtonsSelected();
                return;
            }           	
        	// Changes are discarded before onFocusLost runs on the tab being left.
        	currentTab.discardChanges();        	
        }
        
        if (currentTab!=null)
            currentTab.onFocusLost();   
        
        ensureTabCreated(targetIndex);
        currentTab = tabs.get(targetIndex);
        if (currentTab!=null)
            currentTab.onFocusGet();
        updateButtonsSelected();     
        // Listeners receive the new tab, which can be null if instantiation failed.
        notifyEntityListeners(currentTab);
    }

    public void selectDefaultTab()
    {
        if (classes.size()>0)
            selectTab(classes.get(0).getCanonicalName());
    }

    public MainWindowTab findTabById(String tabId)
    {
        int targetIndex = -1;
        for (int i=0; i<classes.size(); i++)
        {
            if (classes.get(i).getCanonicalName().equals(tabId))
            {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex<0)
            return null;      
        
        ensureTabCreated(targetIndex);
        return tabs.get(targetIndex);       
    }
    
    public int getTabsCount()
    {
    	return tabs.size();
    }
    
    /**
     * The index must be in range: for an index outside it, ensureTabCreated returns early and
     * Vector.get throws.
     */
    public MainWindowTab getTabByIndex(int targetIndex)
    {
    	ensureTabCreated(targetIndex);
    	return tabs.get(targetIndex);        	
    }
    
    //***********************************************************************************************************
    // Private methods
    //***********************************************************************************************************
    private void onUpClick()
    {
        if (currentTopIdx>0)
        {
            currentTopIdx--;
            updateButtonsPos();
            this.revalidate();
            this.repaint();
        }
    }
    
    private void onDownClick()
    {
        // With height 400, the scroll area is 302, so 6 buttons fit. With 8 buttons, scrolling
        // goes from top 0 up to top 2; at that point 2+6 is no longer less than 8 and scrolling
        // stops.
        int scrollAreaHeight = getHeight()-2*SCROLLBUTTON_HEIGHT;
        int buttonsFit = scrollAreaHeight / BUTTON_HEIGHT;
        int restSpace = scrollAreaHeight - buttonsFit*BUTTON_HEIGHT;
        if (restSpace>=BUTTON_HEIGHT)
            buttonsFit++;
        
        if (currentTopIdx+buttonsFit < buttons.size())
        {
            currentTopIdx++;
            updateButtonsPos();
            this.revalidate();
            this.repaint();
        }        
    }
    
    private void updateButtonsPos()
    {
        for (int i=0; i<buttons.size(); i++)
        {
            // With currentTopIdx 2, button 0 goes to y=-100 and button 2 to y=0.
            int y = (i-currentTopIdx)*BUTTON_HEIGHT;            
            buttons.get(i).setBounds(0, y, BUTTON_WIDTH, BUTTON_HEIGHT);            
        }
    }
    
    private void onPanelSizeUpdated()
    {
        int panelWidth = getWidth();
        int panelHeight = getHeight();
        
        int totalButtonsHeight = buttons.size()*BUTTON_HEIGHT;
        // When every button fits, the arrows are hidden and the strip is reset to the top.
        if (totalButtonsHeight<=panelHeight)
        {
        	upButton.setVisible(false);
        	downButton.setVisible(false);
        	currentTopIdx = 0;
        	updateButtonsPos();
            this.revalidate();
            this.repaint();			
        }
        else
        {
            upButton.setVisible(true);
            downButton.setVisible(true);
            
            int scrollAreaHeight = panelHeight-2*SCROLLBUTTON_HEIGHT;
            int buttonsFit = scrollAreaHeight / BUTTON_HEIGHT;
            int restSpace = scrollAreaHeight - buttonsFit*BUTTON_HEIGHT;
            if (restSpace>=BUTTON_HEIGHT)
                buttonsFit++;
            
            // With 8 buttons, 6 fitting and top 3, only 5 are shown. The shift of 1 moves top to
            // 2, filling the gap that appears after the panel grows.
            int curButtonsDisplayed = buttons.size()-currentTopIdx;
            if (curButtonsDisplayed>buttonsFit)
                curButtonsDisplayed = buttonsFit;

            if (currentTopIdx>0)
            {
            	if (curButtonsDisplayed<buttonsFit)
            	{
            		int shift = buttonsFit-curButtonsDisplayed;
            		if (shift>currentTopIdx)
            			shift = currentTopIdx;
            		currentTopIdx -= shift;
            	}
            }
            	
            updateButtonsPos();
            this.revalidate();
            this.repaint();
        }   	
    }
 
    private void updateButtonsSelected()
    {
    	for (int i=0; i<buttons.size(); i++)            
    	{
    		// Tabs are compared by identity, so exactly the button of the current tab is selected.
    		buttons.get(i).setSelected(tabs.get(i) == currentTab);
    	}
    }
    
    private void onButtonClicked(JToggleButton b)
    {	
        int targetIndex = -1;
        for (int i=0; i<buttons.size(); i++)
        {
            if (buttons.get(i)==b)
            {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex<0)
            return;
        // Clicking the current tab's button toggled it off, so it is selected again and nothing
        // else happens.
        if (currentTab == tabs.get(targetIndex))
        {
        	b.setSelected(true);
        	return;
        }
        
        selectTab(classes.get(targetIndex).getCanonicalName());
    }
    
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) 
    {
        int wheelRotation = e.getWheelRotation();
        if (wheelRotation>0)
        {
            for (int i=0; i<wheelRotation; i++)
                onDownClick();
        }
        else
        if (wheelRotation<0)
        {
            // A negative rotation runs once per notch; for example, -2 calls onUpClick twice.
            for (int i=0; wheelRotation<i; i--)
                onUpClick();           
        }        
    }
    
    /**
     * Creates a tab without selecting it. A null or unknown id falls back to the first tab, and no
     * focus hooks or listeners are called.
     */
    public void preCreateTab(String tabId)
    {
    	int targetIndex = -1;
    	if (tabId!=null)
    	{
	        for (int i=0; i<classes.size(); i++)
	        {
	            if (classes.get(i).getCanonicalName().equals(tabId))
	            {
	                targetIndex = i;
	                break;
	            }
	        }
    	}
        if ((targetIndex<0) && (classes.size()>0))
            targetIndex = 0;
        if (targetIndex<0)
            return;
        
        ensureTabCreated(targetIndex);    	
    }
    
    //***********************************************************************************************************
    // Overriden methods
    //***********************************************************************************************************
    @Override
    public void updateUI()	
    {
    	// The JPanel constructor calls updateUI before centerPanel is assigned, which is why the
    	// null check below is needed.
    	Color backgroundColor = UIManager.getColor("TabbedPane.background");
    	setBackground(backgroundColor);
    	
    	if (centerPanel != null)
    		centerPanel.setBackground(backgroundColor);
    }
    
}
