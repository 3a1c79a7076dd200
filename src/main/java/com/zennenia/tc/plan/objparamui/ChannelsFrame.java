/*
 * Dialog for choosing a video channel of any live server type or none. setVideoChannel seeds both
 * the stored result and the selector. OK copies the selector's choice into the result and closes,
 * while Cancel only closes. getVideoChannel therefore returns the seeded channel after a cancel.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Диалог выбора канала без привязки к типу сервера
 */
public class ChannelsFrame extends TCDialog
{
    protected ChannelsFrame(JFrame xOwner)
    {
        super(xOwner, Common.getStr("ChannelsFrame.Title"));
        setSize(450, 133);
        center();
        // With no layout manager, every child is placed by explicit coordinates. The selector
        // spans x 5 to 440 and the buttons end at 345 + 90 = 435, inside the 450-wide dialog.
        setLayout(null);
        
        Vector<CCTVServer.CCTVServerType> setVSTypes = new Vector<CCTVServer.CCTVServerType>();
        // Putting NOT_SELECTED ahead of the live types lets the user clear the channel's server.
        setVSTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
        setVSTypes.addAll(CCTVServersManager.get().getAllLiveTypes());

        m_xVCEditor = new VChannelSelector();
        m_xVCEditor.setEnabledTypes(setVSTypes);
        m_xVCEditor.setShowLpr(false);
        m_xVCEditor.setLocation(5, 5);
        m_xVCEditor.setSize(435, 55);
        add(m_xVCEditor);
 
        JButton okButton = new JButton(Common.getStr("ChannelsFrame.OK"));
        okButton.setBounds(250, 65, 90, 30);
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                onApply();
            }
        });
        add(okButton);
        
        JButton cancelButton = new JButton(Common.getStr("ChannelsFrame.Cancel"));
        cancelButton.setBounds(345, 65, 90, 30);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                dispose();
            }
        });
        add(cancelButton);
    }
    
    private void onApply()
    {
        // The selector's choice replaces the stored channel only on OK.
        m_xVideoChannel = m_xVCEditor.getSelectedChannel();
        dispose();
    }
    
    /**
     * Call this before showing the dialog so both the selector and the cancel result start from
     * the given channel.
     */
    public void setVideoChannel(VideoChannel videoChannel)
    {
        m_xVideoChannel = videoChannel;
        m_xVCEditor.setSelectedChannel(videoChannel);
    }

    public VideoChannel getVideoChannel()
    {
        return m_xVideoChannel;
    }
    
    VChannelSelector m_xVCEditor;
    
    VideoChannel m_xVideoChannel;
}
