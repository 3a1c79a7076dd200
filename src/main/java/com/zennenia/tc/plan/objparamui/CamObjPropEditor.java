/*
 * Binds a plan object's video channel parameter to a table cell. The stored value passes through
 * the base getter and setter as a VideoChannel with no conversion. Renderer and Editor draw into
 * one shared ChannelPanel. When the user picks a channel, the panel calls setVideoChannel on the
 * Editor, which stops editing so the table reads the new channel back through getCellEditorValue.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.plan.objects.PlanObject;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * Редактор параметра видеоканала для объектов видеокамер
 */
public class CamObjPropEditor extends ObjPropEditor
{
    /**
     * Конструктор
     * @param object Объект плана, свойства которого редактируются
     * @param paramField Поле параметра, который реадктируется
     */
    public CamObjPropEditor(PlanObject object, String paramField)
    {
        super(object, paramField);
        rendererDelegate = new Renderer();
        // Field initializers run right after super returns, so channelPanel already exists when
        // the Editor constructor registers itself as its listener.
        editorDelegate = new Editor();
    }
    
    /**
     * Возвращает значение параметра
     */
    @Override
    public Object getParamValue()
    {
        try
        {
            return (VideoChannel) super.getParamValue();
        }
        catch(Exception e)
        {
            // On a failed cast, only the message is printed and the cell gets null instead of a
            // channel.
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Устанавливает значение параметра
     */
    @Override
    public void setParamValue(Object value)
    {
        // The value is passed on unchanged with VideoChannel.class as its declared type, unlike
        // the editors that wrap or convert values.
        super.setParamValue(value, VideoChannel.class);
    }
    
    private class Renderer extends DefaultTableCellRenderer
    {
        public Renderer()
        {
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if(isSelected)
                channelPanel.setBackground(Color.LIGHT_GRAY);
            else
                channelPanel.setBackground(Color.WHITE);
            CCTVServer.CCTVServerType type = ((VideoChannel) value).getServer().getServerType();
            // A channel whose server type is NOT_SELECTED shows that enum's text rather than the
            // channel's own toString.
            if(type == CCTVServer.CCTVServerType.NOT_SELECTED)
                channelPanel.setChannelName(CCTVServer.CCTVServerType.NOT_SELECTED.toString());
            else
                channelPanel.setChannelName(((VideoChannel) value).toString());
            return channelPanel;
        }
    }
  
    private class Editor extends AbstractCellEditor implements TableCellEditor, SetVideoChannelListener
    {
        public Editor()
        {
            channelPanel.addListener(this);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            channelPanel.setBackground(Color.LIGHT_GRAY);
            // Seeding the panel with the current channel opens the selection dialog on it, and
            // getCellEditorValue returns it unchanged if editing ends without a new pick.
            channelPanel.setChannel((VideoChannel) value);
            CCTVServer.CCTVServerType type = ((VideoChannel) value).getServer().getServerType();
            if(type == CCTVServer.CCTVServerType.NOT_SELECTED)
                channelPanel.setChannelName(CCTVServer.CCTVServerType.NOT_SELECTED.toString());
            else
                channelPanel.setChannelName(((VideoChannel) value).toString());
            return channelPanel;
        }

        @Override
        public Object getCellEditorValue()
        {
            return channelPanel.getChannel();
        }

        @Override
        public void setVideoChannel()
        {
            // AbstractCellEditor.stopCellEditing notifies the table's editor listeners, which then
            // take getCellEditorValue as the cell's new value.
            stopCellEditing();
        }
    }
    
    // Панель с элементом выбора видеоканала в ячейке таблицы
    private ChannelPanel channelPanel = new ChannelPanel();
}
