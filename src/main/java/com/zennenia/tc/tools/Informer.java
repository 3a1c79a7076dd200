/*
 * Shows short messages as a stack of rows in an undecorated window at the lower-right corner of a
 * screen, kept clear of the screen insets. The single instance is built in a static initializer on
 * the default screen; setParent can move its sizing to another window's screen. addMessage appends
 * a row, resizes and shows the window, and plays a notification sound. Each row's close button
 * calls removeMessage, which shrinks the window or hides it once no rows remain. m_iItemCounter is
 * the row count that resolveSize uses for the height.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundEffectManager;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>"Informer" class is used to display non-critical information
 * </p>
 * <p>
 * Class is singleton
 * </p>
 */
public class Informer
{
    /**
     * Fixed height of each row in pixels; the window height is derived from it.
     */
    private static final int ITEM_HEIGHT = 60;
    
    private class Item extends JPanel
    {                
        private Item(String sMessage)
        {
            setLayout(new BorderLayout());
            
            setPreferredSize(new Dimension(5, ITEM_HEIGHT));
            
            // Blank 20-pixel strip below each message.
            add(Box.createVerticalStrut(20), BorderLayout.SOUTH);
            
            JTextArea xArea = new JTextArea(sMessage);
            xArea.setLineWrap(true);
            xArea.setWrapStyleWord(true);
            xArea.setBorder(null);
            xArea.setEditable(false);
            JScrollPane xSP = new JScrollPane(xArea);
            xSP.getVerticalScrollBar().setUnitIncrement(16);
            xSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            xSP.setBorder(null);
            
            add(xSP, BorderLayout.CENTER);
            
            // Closes just this row; the listener reaches the shared instance through get().
            ToolButton xButton = new ToolButton("action2");
            xButton.setPreferredSize(new Dimension(40, 5));
            add(xButton, BorderLayout.EAST);
            
            xButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    Informer.get().removeMessage(Item.this);
                }                
            });
        }
    }
        
    private int m_iItemCounter = 0;
    
    private JFrame m_xFrame;
    private int m_iWidth = 0;
    /**
     * Window height cap, a quarter of the screen height; beyond it the scroll pane scrolls.
     */
    private int m_iHeightMax = 0;
    private int m_iDisplayWidth = 0;
    private int m_iDisplayHeight = 0;
    private GraphicsConfiguration m_xConfig = null;
    private JPanel m_xContentPanel = null;
    private JScrollPane m_xScPane = null;
    
    private Informer()
    {
        m_xFrame = new JFrame(); 
        m_xFrame.setIconImage(Common.createImageIcon("icon-main.gif").getImage());
        
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        m_xConfig = gd.getDefaultConfiguration();
        Rectangle xBounds = m_xConfig.getBounds();
        
        m_iWidth = xBounds.width / 4;
        m_iHeightMax = xBounds.height / 4;
        
        m_xFrame.setLayout(new BorderLayout());
        
        m_iDisplayWidth = xBounds.width;
        m_iDisplayHeight = xBounds.height;
        
        m_xFrame.setUndecorated(true);
        
        m_xFrame.setResizable(false);
        
        m_xContentPanel = new JPanel();
        m_xContentPanel.setLayout(new BoxLayout(m_xContentPanel, BoxLayout.Y_AXIS));
        m_xScPane = new JScrollPane(m_xContentPanel);
        m_xScPane.getVerticalScrollBar().setUnitIncrement(16);
        
        m_xFrame.add(m_xScPane, BorderLayout.CENTER);
    }
    
    private void resolveSize()
    {
        // Height grows by 60 per row plus 4 until it reaches the cap. E.g. a 1920x1080 screen
        // gives width 480 and cap 270: four rows give 244, while five rows (300) are held at 270.
        if (ITEM_HEIGHT * m_iItemCounter < m_iHeightMax)
        {
            m_xFrame.setSize(m_iWidth, ITEM_HEIGHT * m_iItemCounter + 4);
        }
        else
        {
            m_xFrame.setSize(m_iWidth, m_iHeightMax);
        }
        
        Rectangle xBounds = m_xConfig.getBounds();
        Insets xInsets = Toolkit.getDefaultToolkit().getScreenInsets(m_xConfig);

        // Anchors the bottom-right corner to the screen bounds minus the right and bottom insets,
        // so with zero insets on that 1920-wide screen x is bounds.x + 1440.
        m_xFrame.setLocation(xBounds.x + m_iDisplayWidth - m_xFrame.getWidth() - xInsets.right, 
                    xBounds.y + m_iDisplayHeight - m_xFrame.getHeight() - xInsets.bottom);
    }        
    
    public void addMessage(String sMessage)
    {
        Item xItem = new Item(sMessage);
        
        m_xContentPanel.add(xItem);
        
        m_iItemCounter++;
        
        resolveSize();
        
        m_xFrame.setVisible(true);
        
        // Restores the window if it had been iconified.
        m_xFrame.setState(JFrame.NORMAL);
        
        // Scrolls to the end so the newest row is in view.
        m_xScPane.getVerticalScrollBar().setValue(m_xScPane.getVerticalScrollBar().getMaximum());
        
        SoundEffectManager.onConditionTriggered(SoundCondition.USER_NTFY);
    }
    
    private void removeMessage(Item xItem)
    {
        m_xContentPanel.remove(xItem);
        
        // The counter never goes below zero.
        if (m_iItemCounter > 0)
        {
            m_iItemCounter--;
        }
        
        if (m_iItemCounter > 0)
        {
            resolveSize();
            // Re-lays out the panel after a row is removed; when the last row goes, the window is
            // hidden instead.
            m_xContentPanel.updateUI();
        }
        else
        {
            m_xFrame.setVisible(false);
        }
    }
    
    /**
     * Sizes the informer for the screen the given window (the main window) is on; until then the
     * default screen is used.
     */
    public static void setParent(Window parent)
    {
        // Only stores the new screen and sizes; the window moves and resizes on the next
        // addMessage, or on a removeMessage that leaves rows.
        m_xInstance.m_xConfig = parent.getGraphicsConfiguration();
        Rectangle xBounds = m_xInstance.m_xConfig.getBounds();
        m_xInstance.m_iWidth = xBounds.width / 4;
        m_xInstance.m_iHeightMax = xBounds.height / 4;
        m_xInstance.m_iDisplayWidth = xBounds.width;
        m_xInstance.m_iDisplayHeight = xBounds.height;
    }

    /**
     * Singleton reference
     */
    private static Informer m_xInstance = null;
    
    /**
     * Return singleton instance of Informer
     */
    public static Informer get()
    {
        return m_xInstance;
    }

    /**
     * Must stay below the m_xInstance declaration: static initializers run in source order, so
     * placed above it the later "= null" would erase the instance.
     */
    static 
    { 
        m_xInstance = new Informer();
    }
}
