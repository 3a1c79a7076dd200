package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Панель с элементом выбора видеоканала
 */
public class ChannelPanel extends JPanel
{
    /**
     * Конструктор
     */
    public ChannelPanel()
    {
        setLayout(new BorderLayout());
        // 150x20 pixels overall, with a 20 pixel square button on the east side.
        setPreferredSize(new Dimension(150, 20));
        // Кнопка выбора видеоканала
        channelButton = new JButton("...");
        add(channelButton, BorderLayout.EAST);
        channelButton.setPreferredSize(new Dimension(20, 20));
        channelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onChannelButtonClick();
            }
        });
        
        // Надпись с именем видеоканала
        label = new JLabel();
        add(label, BorderLayout.CENTER);
        
        addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click on the panel body opens the same dialog as the button.
                if(e.getClickCount()>=2)
                    onChannelButtonClick();
            }
            @Override
            public void mousePressed(MouseEvent e)
            {
            }
            @Override
            public void mouseReleased(MouseEvent e)
            {
            }
            @Override
            public void mouseEntered(MouseEvent e)
            {
            }
            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        });        
    }
           
    /**
     * Событие нажатия на кнопку выбора видеоканала
     */
    public void onChannelButtonClick()
    {
        // If none of these server types is activated, the dialog is not opened; the check may tell
        // the user which types can still be added.
        if(!testServerTypesAvailability(CCTVServer.CCTVServerType.INTELLECT, CCTVServer.CCTVServerType.TRASSIR, 
                CCTVServer.CCTVServerType.MACROSCOP, CCTVServer.CCTVServerType.MILESTONE, CCTVServer.CCTVServerType.DEVLINE, 
                CCTVServer.CCTVServerType.ONVIF, CCTVServer.CCTVServerType.IPCAMERA, CCTVServer.CCTVServerType.AXXON_NEXT,
                CCTVServer.CCTVServerType.EXACQ, CCTVServer.CCTVServerType.PANASONIC, CCTVServer.CCTVServerType.ISS, 
                CCTVServer.CCTVServerType.PANASONIC_INSIGHT))
            return;
        ChannelsFrame channelFrame = new ChannelsFrame(MainWindow.get());
        channelFrame.setVideoChannel(m_xVideoChannel);
        // The result is read right after setVisible, which relies on the dialog being modal so the
        // call blocks until it closes.
        channelFrame.setVisible(true);
        m_xVideoChannel = channelFrame.getVideoChannel();
        updateVideoChannel();
    }
    
    /**
     * Устанавливает имя видеоканала
     * @param name Имя видеоканала
     */
    public void setChannelName(String name)
    {
        label.setText(name);
    }
    
    /**
     * Возвращает текущее значение видеоканала
     * @return Текущее значение видеоканала
     */
    public VideoChannel getChannel()
    {
        return m_xVideoChannel;
    }
    
    /**
     * Устанавливает текущее значение видеоканала
     * @param videoChannel Видеоканал
     */
    public void setChannel(VideoChannel videoChannel)
    {
        m_xVideoChannel = videoChannel;
    }
    
    /**
     * Добавляет слушателя события выбора видеоканала
     * @param l Слушатель события выбора видеоканала
     */
    public void addListener(SetVideoChannelListener l)
    {
        listeners.add(l);
    }
    
    /**
     * Удаляет слушателя события выбора видеоканала
     * @param l Слушатель события выбора видеоканала
     */
    public void removeListener(SetVideoChannelListener l)
    {
        listeners.remove(l);
    }
    
    /**
     * Оповещает слушателей о событии выбора видеоканала в ячейке таблицы
     */
    private void updateVideoChannel()
    {
        for(SetVideoChannelListener l : listeners)
            l.setVideoChannel();
    }
    
    /** 
     * Проверяет, активирован ли хотя бы один из типов серверов; если нет,
     * сообщает пользователю о типах, которые можно добавить
     * @param types Перечень возможных серверов
     * @return true, если сервер доступен, иначе false
     */
    private boolean testServerTypesAvailability(CCTVServer.CCTVServerType... types)
    {
        Vector<String> strTypes = new Vector<String>();
        for (CCTVServer.CCTVServerType type : types)
        {
            // Returns on the first activated type, so later types are neither checked nor
            // collected.
            if(CCTVServersManager.get().isServerTypeActivated(type))
                return true;
            if(CCTVServersManager.get().canAddServer(type))
                strTypes.add(type.toString());
        }
        StringBuffer sb = new StringBuffer();
        for (String str : strTypes)
        {
            sb.append(str);
            sb.append(",");
        }
        // Drops the trailing comma, e.g. "A,B," becomes "A,B"; an empty buffer is left as is.
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1); 
        // The message appears only when at least one type can be added; otherwise the method
        // returns false silently.
        if(strTypes.size() >= 1)
            Common.info(this, Common.getStr("ChannelPanel.VideoSystemNotSelected", sb.toString()));
        return false;
    }
    
    // Надпись с именем видеоканала
    private JLabel label;
    // Кнопка выбора видеоканала
    private JButton channelButton;
    // Видеоканал
    private VideoChannel m_xVideoChannel;
    // Лист слушателей события выбора видеоканала
    private Vector<SetVideoChannelListener> listeners = new Vector<SetVideoChannelListener>();
}
