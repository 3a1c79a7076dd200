/*
 * Table model for a query's result columns: a single-column list of SyncParam rows plus three
 * editor models (type combo, name document, side-param index document) that an editor form binds
 * to. updateSelectedParam and updateSelectedParamType copy the editor's current values into a
 * chosen row and then fire the callback. Adding, removing or replacing rows fires a full table
 * refresh.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * 
 * Results table model for extDbSync
 */
public class ParamTableModel extends AbstractTableModel
{
    /**
     * setData stores the caller's vector itself rather than a copy.
     */
    protected Vector<SyncParam> data = new Vector<>();

    protected DefaultComboBoxModel<ColumnParamType> ParamType;
    protected PlainDocument ParamName = new PlainDocument();
    protected PlainDocument SideparamId = new PlainDocument();
    
    protected ActionCallback callback;

    public ParamTableModel(ActionCallback cb) 
    {
        super();

        // Keeps the side-param index to at most three digits: non-digits are stripped, and an
        // insertion that would exceed three characters is rejected whole. For example, with "12"
        // present, pasting "a34" becomes "34", 2 + 2 = 4 > 3, and the document stays "12".
        SideparamId.setDocumentFilter(new DocumentFilter() 
        {
            @Override
            public void insertString(FilterBypass filterBypass, int offset, String text, AttributeSet attributeSet) throws BadLocationException 
            {
                text = text.replaceAll("[^0-9]", ""); 
                if ((SideparamId.getLength() + text.length()) <= 3) 
                    super.insertString(filterBypass, offset, text, attributeSet);
            }

            @Override
            public void replace(FilterBypass filterBypass, int offset, int length, String text, AttributeSet attributeSet) throws BadLocationException 
            {
                // A null text is a pure deletion and passes through unchecked. Otherwise the
                // resulting length is the current length minus the replaced span plus the new
                // text.
                if (text != null)
                {
                    text = text.replaceAll("[^0-9]", "");
                    if (SideparamId.getLength() - length + text.length() > 3)
                        return;
                }
                
                super.replace(filterBypass, offset, length, text, attributeSet);
            }
        });
        
        ParamType = new DefaultComboBoxModel<>(getParamTypes());
        // Nothing is selected at first, so getSelectedItem returns null until a type is picked.
        ParamType.setSelectedItem(null);
        callback = cb;
    }

    public void setData(Vector<SyncParam> data)
    {
        this.data = data;
        this.fireTableDataChanged();
    }
    
    public SyncParam getAt(int index)
    {
        return data.get(index);
    }
    
    public PlainDocument getParamNameModel()
    {
        return ParamName;
    }
    
    public PlainDocument getSideparamIdModel()
    {
        return SideparamId;
    }
    
    public DefaultComboBoxModel<ColumnParamType> getParamTypeModel()
    {
        return ParamType;
    }
    
    public void addParam(SyncParam param)
    {
        if (data.add(param))
            fireTableDataChanged();
    }
    
    /**
     * An out-of-range index is ignored without firing any event.
     */
    public void removeParam(int index)
    {
        try 
        {
            data.remove(index);
            fireTableDataChanged();
        } 
        catch (IndexOutOfBoundsException ex){}
    }
    
    public void removeParam(SyncParam param)
    {
        if(data.remove(param))
            fireTableDataChanged();
    }
    
    /**
     * An invalid row index returns without calling the callback. A BadLocationException from
     * reading the document blanks the row's name instead.
     */
    public void updateSelectedParam(int selected)
    {
        try
        {
            getAt(selected).setName(ParamName.getText(0, ParamName.getLength()));
        } 
        catch (IndexOutOfBoundsException ex)
        {
            return;
        }
        catch (BadLocationException ex)
        {
            getAt(selected).setName("");
        }
        if (callback != null)
            callback.onAction();
    }
    
    /**
     * A null selection leaves the row's type untouched but still fires the callback. For
     * SIDEPARAM, the filtered digits (0 to 999) are parsed into the constant before it is
     * assigned.
     */
    public void updateSelectedParamType(int selected)
    {
        try
        {
            ColumnParamType type = (ColumnParamType)ParamType.getSelectedItem();
            if (type != null) 
            {
                if (type.name().equals(ColumnParamType.SIDEPARAM.name()))
                    type.m_iSideParamIdx = Integer.parseInt(SideparamId.getText(0, SideparamId.getLength()));
                
                getAt(selected).setType(type);
                System.out.println("type != null");
            } 
            else 
            {
                System.out.println("type == null");
            }
        } 
        catch (IndexOutOfBoundsException ex)
        {
            return;
        }
        catch (BadLocationException ex)
        {
            // If reading the index document fails, the row falls back to SIDEPARAM.
            getAt(selected).setType(ColumnParamType.SIDEPARAM);
        }
        if (callback != null)
            callback.onAction();
    }

    @Override
    public int getColumnCount() 
    {
        // One column only; getValueAt returns the whole SyncParam for any column, so how it is
        // displayed depends on the table's renderer.
        return 1;
    }
    
    @Override
    public int getRowCount() 
    {
        return data.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
        return data.get(rowIndex);
    }
    
    /**
     * The choices offered in the type combo, in this order, as a new array on each call.
     */
    protected static ColumnParamType[] getParamTypes()
    {
        ColumnParamType[] types
        = {  ColumnParamType.ID
           , ColumnParamType.NAME
           , ColumnParamType.DESCRIPTION
           , ColumnParamType.POSITION
           , ColumnParamType.TABID
           , ColumnParamType.KEY_W26
           , ColumnParamType.KEY_DEC
           , ColumnParamType.KEY_HEX
           , ColumnParamType.EXPTIME
           , ColumnParamType.PHOTO
           , ColumnParamType.PHOTO_BASE64
           , ColumnParamType.PHOTO_VERSION
           , ColumnParamType.MAINRULE
           , ColumnParamType.RULES
           , ColumnParamType.BADGEA
           , ColumnParamType.BADGEB        };
        return types;
    }
}
