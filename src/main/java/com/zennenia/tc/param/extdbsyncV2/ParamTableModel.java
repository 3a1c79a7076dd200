/*
 * Backs a single-column Swing table of SyncParam rows and the editor controls for the selected
 * row: a combo box model of column types, a document for the name and a document for a side
 * parameter id that is limited to three digits. The table holds the rows; the editor models hold
 * input that is not yet applied. The updateSelected methods copy editor content onto the row at
 * the given index and then run the callback, so the editor must be filled before they are called.
 * Row changes fire a full table refresh.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class ParamTableModel extends AbstractTableModel{

    /**
     * Rows shown in the table; setData can replace it with the caller's own vector.
     */
    protected Vector<SyncParam> data = new Vector<>();
    
    /**
     * Choices come from getParamTypes; no item is selected at start.
     */
    protected DefaultComboBoxModel<ColumnParamType> ParamType;
    protected PlainDocument                         ParamName = new PlainDocument();
    protected PlainDocument                         SideparamId = new PlainDocument();
    
    protected ActionCallback callback;
    
    public ParamTableModel( ActionCallback cb ) {
        // side parameter id accepts only digits, at most three of them
        SideparamId.setDocumentFilter( new DocumentFilter() {
                @Override
                public void insertString( FilterBypass filterBypass, int i, String string, AttributeSet attributeSet ) throws BadLocationException{
                    string = string.replaceAll("[^0-9]", "");
                    // The whole insertion is dropped if it would go past three digits, not cut
                    // short: with "12" present, typing "a3b4" filters to "34", 2 + 2 = 4 > 3, so
                    // nothing is inserted.
                    if( (ParamTableModel.this.SideparamId.getLength() + string.length()) <= 3 )
                        super.insertString(filterBypass, i, string, attributeSet);
                }
                @Override
                public void replace( FilterBypass filterBypass, int i, int i1, String string, AttributeSet attributeSet ) throws BadLocationException{
                    // A null replacement is a pure deletion and is passed through unchecked.
                    if( string != null )
                    {
                        string = string.replaceAll("[^0-9]", "");
                        // Counts the i1 characters being replaced as removed: with three digits
                        // present, replacing one with "9" gives 3 - 1 + 1 = 3, which is allowed.
                        if( ParamTableModel.this.SideparamId.getLength() - i1 + string.length() > 3 )
                            return;
                    }
                    super.replace(filterBypass, i, i1, string, attributeSet );
                }
            } );
        ParamType = new DefaultComboBoxModel<>( getParamTypes() );
        // With no selection, updateSelectedParamType changes nothing until a type is picked.
        ParamType.setSelectedItem( null );
        callback = cb;
    }
    
    public void setData( Vector<SyncParam> vec )
    {
        // The vector is stored, not copied, so later add and remove calls change the caller's
        // vector too.
        data = vec;
        fireTableDataChanged();
    }
    
    public SyncParam getAt( int index )
    {
        return data.get( index );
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
    
    public void addParam( SyncParam param )
    {
        if( data.add( param ) )
            fireTableDataChanged();
    }
    
    public void removeParam( int index )
    {
        // An index outside the rows is ignored, and no table event is fired.
        try{
            data.remove( index );
            fireTableDataChanged();
        } catch(   IndexOutOfBoundsException ex ){

        }
    }
    
    public void removeParam( SyncParam param )
    {
        // The match uses equals on the parameters, and a refresh fires only if an element was
        // removed.
        if( data.remove( param ) )
            fireTableDataChanged();
    }
    
    /**
     * Copies the full text of the name document onto the row at selected. An invalid row index
     * returns at once without running the callback.
     */
    public void updateSelectedParam( int selected )
    {
        try{
            getAt( selected ).setName( ParamName.getText( 0, ParamName.getLength() ) );
        }catch( IndexOutOfBoundsException ex ){
            return;
        }catch( BadLocationException ex  ){
            // The name is cleared if the document text cannot be read.
            getAt( selected ).setName( "" );
        }
        
        if( callback != null )
            callback.onAction();
    }

    public void updateSelectedParamType( int selected )
    {
        try{
            // A null selection skips the update but still runs the callback.
            ColumnParamType type = (ColumnParamType)ParamType.getSelectedItem();
            if( type != null )
            {
                // For the side parameter type, the digits typed in the side id document are parsed
                // and written onto the type object before it is given to the row.
                if( type.name().equals( ColumnParamType.SIDEPARAM.name() ) )
                    type.m_iSideParamIdx = Integer.parseInt( SideparamId.getText(0, SideparamId.getLength()) );
          
                getAt( selected ).setType( type );
            }
        }catch( IndexOutOfBoundsException ex ){
            return;
        }catch( BadLocationException ex  ){
            // If the side id text cannot be read, the row gets SIDEPARAM.
            getAt( selected ).setType( ColumnParamType.SIDEPARAM );
        }
        
        if( callback != null )
            callback.onAction();
    }
    
    @Override
    public int getColumnCount(){
        return 1;
    }

    @Override
    public int getRowCount(){
        return data.size();
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ){
        // Every cell is the whole SyncParam; columnIndex is not used.
        return data.get( rowIndex );
    }

    /**
     * Gives the fixed order of choices for the type combo box, as a new array on each call.
     */
    protected static ColumnParamType[] getParamTypes()
    {
        ColumnParamType types[] = {
            ColumnParamType.ID,
            ColumnParamType.NAME,
            ColumnParamType.DEPARTMENT,
            ColumnParamType.DESCRIPTION,
            ColumnParamType.POSITION,
            ColumnParamType.TABID,
            ColumnParamType.KEY_W26,
            ColumnParamType.KEY_DEC,
            ColumnParamType.KEY_HEX,
            ColumnParamType.EXPTIME,
            ColumnParamType.PHOTO,
            ColumnParamType.PHOTO_BASE64,
            ColumnParamType.PHOTO_VERSION,
            ColumnParamType.MAINRULE,
            ColumnParamType.RULES,
            ColumnParamType.BADGEA,
            ColumnParamType.BADGEB
        };
        return types;
    }
    
}
