package com.zennenia.tc.Integration;

import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Компонент выбора канала видеонаблюдения. Это JComboBox, который содержит в себе список каналов
 * видеонаблюдения (VideoChannel). Так же он содержит в себе ссылку на VideoChannelsManager.
 * При изменении каналов в текущем манагере этот комбобокс так же меняется.
 */
public class VideoChannelCombo extends FilterableComboBox implements Notifier,Notifier.Callback {
    /**
     * Kept so that setting a new manager can first unsubscribe from the previous one.
     */
    VideoChannelsManager currentChannelsManager;
    ActionListener xComboBoxActionListener=(ActionEvent xAE)->{
        notifyNotifierListeners();
    };

    /**
     * Устанавливает менеджер каналов видеонаблюдения.
     * @param channelManager менеджер каналов видеонаблюдения.
     */
    public void setVideoChannelsManager(VideoChannelsManager channelManager) {
        if(this.currentChannelsManager!=null) {
            this.currentChannelsManager.removeNotifierListener(this);
            this.removeActionListener(xComboBoxActionListener);
        }
        this.currentChannelsManager=channelManager;
        if(this.currentChannelsManager!=null) {
            this.addActionListener(xComboBoxActionListener);
            this.currentChannelsManager.addNotifierListener(this);
            this.call();
        }
    }

    public VideoChannelsManager getCurrentChannelsManager() {
        return this.currentChannelsManager;
    }

    @Override
    public void call() {
        // The selection is read before the items are cleared so that it can be restored
        // afterwards.
        VideoChannel selection=getSelection();
        Vector<VideoChannel> data;
        if(this.currentChannelsManager==null || this.currentChannelsManager.getData()==null) {
            data=new Vector<VideoChannel>();
        } else {
            data=this.currentChannelsManager.getData();
        }

        // The action listener is detached during the rebuild so that clearing and refilling the
        // items does not notify listeners; it is attached again at the end.
        this.removeActionListener(xComboBoxActionListener);
        this.removeAllItems();
        for(VideoChannel channel: data) {
            this.addItem(channel);
        }
        if(selection!=null && selection.getParam1()!=null) {
            setSelection(selection);
        }
        this.addActionListener(xComboBoxActionListener);
    }

    public void setSelection(VideoChannel value) {
        if(value==null)
        {
            this.setSelectedIndex(-1);
            return;
        }
        /*
         * Нужно выбрать конкретный канал. Это нужно сделать по следующей логике: результатом выбора
         * является канал с совпадением param1 или для серверов TRASSIR и DOMINATION
         * совпадение param1 и param3.
         */
        VideoChannel c;
        for(int i=0;i<this.getItemCount();i++)
        {
            c=(VideoChannel)this.getItemAt(i);
            // Throws NullPointerException if an item's param1 is null. call() checks only the
            // param1 of the value passed in.
            if(c.getParam1().equals(value.getParam1()))
            {
                if(c.getServer()!=null &&
                        (c.getServer().getServerType()==CCTVServer.CCTVServerType.TRASSIR
                        || c.getServer().getServerType()==CCTVServer.CCTVServerType.DOMINATION)
                   )
                {
                    //Если TRASSIR или DOMINATION, то должен совпадать еще и param3
                    if(c.getParam3().equals(value.getParam3()))
                    {
                        this.setSelectedIndex(i);
                        return;
                    }
                } else
                {
                    this.setSelectedIndex(i);
                    return;
                }
            }
        }
        //В комбо-боксе не найден нужный канал - надо добавить и выбрать
        this.addItem(value);
        this.setSelectedItem(value);
    }

    public VideoChannel getSelection() {
        return (VideoChannel)this.getSelectedItem();
    }
}
