/*
 * Editor for a ColumnSet: a list of its Columns with add and delete buttons beside a single
 * ColumnEditor that shows the selected Column. Selecting a row loads that Column into the editor.
 * Each editor change replaces the selected Column in data with a freshly built one and repaints
 * that row. setValue works on a clone, and getValue returns that internal set itself. The
 * delimiter accessors pass straight through to the ColumnEditor.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class ColumnSetEditor extends JPanel implements Notifier
{
  private JPanel toolPanel;
  private ToolButton addButton;
  private ToolButton delButton;
  private JScrollPane scrollPane;
  private JList<Column> list;
  private DataListModel listModel;
  private JPanel rightPanel;
  private ColumnEditor columnEditor;

  private ColumnSet data= new ColumnSet();
  private boolean modified= false;
  /**
   * Set while a selected column is loaded; the editor then fires its listener without an edit.
   */
  private boolean loadingColumn= false;

  /**
   * Reads data.data directly, so every change to that list must be followed by one of the fire
   * methods before the JList repaints it. On an empty list fireGlobalUpdate passes the range 0 to
   * -1.
   */
  class DataListModel extends AbstractListModel<Column>
  {
    @Override
    public int getSize()
    {
      return data.data.size();
    }
    @Override
    public Column getElementAt( int index )
    {
      return data.data.get( index );
    }
    public void fireGlobalUpdate()
    {
      fireContentsChanged( this, 0, getSize()-1 );
    }
    public void fireContentsChanged( int idx )
    {
      fireContentsChanged( this, idx, idx );
    }
  }
  
  public ColumnSetEditor()
  {
    this.setLayout( new BorderLayout() );

    toolPanel= new JPanel();
    toolPanel.setPreferredSize( new Dimension( 100,50 ) );
    // Null layout, so the two 40x40 buttons sit at fixed bounds, at x 5 and x 55.
    toolPanel.setLayout( null );
    add( toolPanel, BorderLayout.NORTH );
    addButton= new ToolButton( "add-item" );
    addButton.setToolTipText( Common.getStr("onec.ColumnEditor.Add") );
    toolPanel.add( addButton );
    addButton.setBounds( 5, 5, 40, 40 );
    delButton= new ToolButton( "del-item" );
    delButton.setToolTipText( Common.getStr("onec.ColumnEditor.Del") );
    toolPanel.add( delButton );
    delButton.setBounds( 55, 5, 40, 40 );

    listModel= new DataListModel();
    list = new JList<Column>( listModel );
    list.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    scrollPane= new JScrollPane( list );
    add( scrollPane, BorderLayout.CENTER );

    rightPanel= new JPanel();
    rightPanel.setPreferredSize( new Dimension( 500,1000 ) );
    rightPanel.setLayout( new BorderLayout() );
    add( rightPanel, BorderLayout.EAST );
    columnEditor= new ColumnEditor();
    columnEditor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    rightPanel.add( columnEditor, BorderLayout.CENTER );

    updateControlsState();
    
    addButton.addActionListener( (e) -> onAddClicked() );
    delButton.addActionListener( (e) -> onDelClicked() );
    // Only the final event of a selection gesture reloads the editor.
    list.getSelectionModel().addListSelectionListener( e ->
    {
      if ( !e.getValueIsAdjusting() )
        onListSelectionChanged();
    });
    // Edits replace the selected Column in data. These edits, but not loading a selected column,
    // set this panel's modified flag and notify its own listeners.
    columnEditor.addNotifierListener( this::onColumnChanged );
  }

  /**
   * The delete button and the column editor are usable only while a row is selected.
   */
  private void updateControlsState()
  {
    boolean someSelected= !list.isSelectionEmpty();
    delButton.setEnabled( someSelected );
    columnEditor.setVisible( someSelected );
  }

  /**
   * Clears the selection, which keeps the editor hidden until a row is picked, and resets
   * modified.
   */
  public void setValue( ColumnSet value )
  {
    data= value.clone();
    listModel.fireGlobalUpdate();
    list.clearSelection();
    updateControlsState();
    modified=false;
  }

  public ColumnSet getValue()
  {
    return data;
  }

  public boolean isModified()
  {
    return modified;
  }

  /**
   * Appends an empty Column and selects it; the resulting selection event loads it into the
   * editor.
   */
  public void onAddClicked()
  {
    data.data.add( new Column() );
    listModel.fireGlobalUpdate();
    list.setSelectedIndex( data.data.size()-1 );
    updateControlsState();
    onModified();
  }
  /**
   * After a removal the selected index stays the same, so no selection event fires and the column
   * that moved up is loaded here directly. Example: with three columns, deleting index 1 moves the
   * old third column to index 1, and it is then shown. Deleting the last row clears the selection
   * instead, which hides the editor.
   */
  private void onDelClicked()
  {
    int idx= list.getSelectedIndex();
    if ( idx<0 || idx>=data.data.size() ) return;
    data.data.remove( idx );
    listModel.fireGlobalUpdate();
    if ( idx<data.data.size() ) onListSelectionChanged(); else list.clearSelection();
    updateControlsState();
    onModified();
  }

  private void onListSelectionChanged()
  {
    int idx= list.getSelectedIndex();
    if ( idx>=0 && idx<data.data.size() )
    {
      loadingColumn= true;
      columnEditor.setValue( data.data.get( idx ) );
      loadingColumn= false;
    }
    updateControlsState();
  }

  /**
   * The write-back and row repaint also run while loadingColumn is set; only onModified is skipped
   * in that case.
   */
  private void onColumnChanged()
  {
    int idx= list.getSelectedIndex();
    if ( idx>=0 && idx<data.data.size() )
    {
      data.data.set( idx, columnEditor.getValue() );
      listModel.fireContentsChanged( idx );
      if ( !loadingColumn )
        onModified();
    }
  }

  private void onModified()
  {
    modified=true;
    notifyNotifierListeners();
  }

  public void setDepDelim( String value )
  {
    columnEditor.setDepDelim( value );
  }

  public String getDepDelim()
  {
    return columnEditor.getDepDelim();
  }

  public void setRuleDelim( String value )
  {
    columnEditor.setRuleDelim( value );
  }

  public String getRuleDelim()
  {
    return columnEditor.getRuleDelim();
  }

}
