/*
 * Settings panel for the ONEC_QUERY sync source type. It holds a server choice, one query shown as
 * read-only text, and depDelim and ruleDelim values. cfgToPanel copies a source snapshot into the
 * panel, and panelToCfg writes the panel back by rebuilding the source's query and result lists.
 * The query, its columns and both delimiters change only through QueryEditDialog. Server choice
 * changes and accepted dialog edits notify the Notifier listeners.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.zennenia.tc.param.extdbsyncV2.ColumnParam;
import com.zennenia.tc.param.extdbsyncV2.ColumnParamType;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncTypePanel;
import com.zennenia.tc.param.extdbsyncV2.ExtDbType;
import com.zennenia.tc.param.extdbsyncV2.SqlPanel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.ui.Consts;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ConfPanel extends ExtDbSyncTypePanel
{
  /**
   * Combo item for one server. Equality and hash use the id alone, so a probe built from a stored
   * id with an empty name selects the listed entry that has that id.
   */
  @SuppressWarnings("FieldMayBeFinal")
  private static class OnecServer
  {
    public int id;
    public String name;

    public OnecServer( int _id, String _name )
    {
      id= _id;
      name= _name;
    }
    @Override
    public String toString()
    {
      return name;
    }
    @Override
    public int hashCode()
    {
      return id;
    }
    @Override
    public boolean equals( Object obj )
    {
      if ( obj==null ) return false;
      if ( !(obj instanceof OnecServer) ) return false;
      final OnecServer objImpl= (OnecServer)obj;
      return id==objImpl.id;
    }
  }
  
  private JLabel serverLabel;
  private FilterableComboBox serverCombo;
  private JLabel queryLabel;
  /**
   * This is a label with a line border, so the query text can only be changed through the edit
   * button.
   */
  private JLabel queryTextField;
  private JButton queryEditButton;

  /**
   * Set by cfgToPanel and read by panelToCfg and the edit button, so cfgToPanel has to run before
   * either of them.
   */
  private Query query;
  String depDelim;
  String ruleDelim;

  public ConfPanel() { init(); }

  @Override
  protected void init()
  {
    setLayout( new GridBagLayout() );
    GridBagConstraints c;

    c= new GridBagConstraints();
    c.anchor= GridBagConstraints.FIRST_LINE_START;
    c.insets= new Insets(2,2,2,2);

    serverLabel= new JLabel(Common.getStr("onec.ExtDbSyncPanel.Server"));
    c.gridx=0; c.gridy=0;
    add(serverLabel, c);
    serverCombo= new FilterableComboBox();
    serverCombo.setPreferredSize(new Dimension(400,20));
    c.gridx=1; c.gridy=0;
    add(serverCombo, c);
    queryLabel= new JLabel(Common.getStr("onec.ExtDbSyncPanel.Query"));
    c.gridx=0; c.gridy=1;
    add(queryLabel, c);
    queryTextField= new JLabel("");
    queryTextField.setPreferredSize(new Dimension(400,20));
    queryTextField.setBorder( BorderFactory.createLineBorder( Consts.LINE_COLOR ) );
    c.gridx=1; c.gridy=1;
    add(queryTextField, c);
    queryEditButton= new JButton("...");
    queryEditButton.setPreferredSize(new Dimension(50,20));
    queryEditButton.setToolTipText(Common.getStr("onec.ExtDbSyncPanel.QueryEdit"));
    c.gridx=2; c.gridy=1;
    add(queryEditButton, c);

    JPanel emptyPanel=new JPanel();
    c.gridx=3; c.gridy=3;
    c.gridwidth=3; 
    c.weightx = 1.0;
    c.weighty = 1.0;
    add(emptyPanel, c);

    serverCombo.addActionListener( (e) -> notifyNotifierListeners() );
    queryEditButton.addActionListener( (e) -> onQueryEditClick() );
  }

  @Override
  public void removeHints()
  {
  }
  @Override
  public ExtDbType getType()
  {
    return ExtDbType.ONEC_QUERY;
  }
  @Override
  public boolean validateContent()
  {
    return true;
  }
  @Override
  public void cfgToPanel( ExtDbSyncSourcesSnapshot.ExtDbSyncSource currentSource )
  {
    serverCombo.removeAllItems();
    // Placeholder entry with id -1, listed first. The servers from the provider follow, sorted by
    // name.
    serverCombo.addItem(new OnecServer( -1, Common.getStr("onec.ExtDbSyncPanel.Server.NotSelected") ) );
    OneC8ServersProvider.getInstance().getAll().stream()
      .sorted( Comparator.comparing((e) -> e.name ) )
      .forEachOrdered( (e) -> serverCombo.addItem(new OnecServer( e.id, e.name ) ) );

    serverCombo.setSelectedItem( new OnecServer( currentSource.ONEC_server_id, "" ) );

    query= new Query();
    // Only the first stored query is loaded, together with the result rows whose queryId equals
    // that query's id.
    if ( currentSource.sqlQueries.size()>0 )
    {
      ExtDbSyncSourcesSnapshot.ExtQuery extQuery= currentSource.sqlQueries.get(0);
      query.text= extQuery.text;
      for ( ExtDbSyncSourcesSnapshot.ExtQueryResult sqlResult : currentSource.sqlResults )
        if ( sqlResult.queryId==extQuery.id )
        {
          // A row whose postProcType or type is not a constant name of its enum makes valueOf
          // throw. That row is dropped and the remaining rows still load.
          try
          {
            Column column= new Column();
            column.name= sqlResult.colname;
            column.postProcRule= PostProcRule.valueOf(sqlResult.postProcType);
            column.postProcRuleParam1= sqlResult.postProcParam1;
            column.type= new ColumnParam(ColumnParamType.valueOf( sqlResult.type ), sqlResult.typeParam);
            query.resultColumns.data.add( column );
          } catch( Exception e )
          {
          }
        }
    }
    depDelim= currentSource.depts_Delimiter;
    ruleDelim= currentSource.rules_Delimiter;

    updatequeryTextField();
  }

  /**
   * Replaces the source's queries and results with exactly one GET_PERSONAL_DATA query and one
   * result row per column. Every result row gets queryId -1, the same value as the new query's id.
   * If the placeholder is selected, server id -1 is stored.
   */
  @Override
  public void panelToCfg( ExtDbSyncSourcesSnapshot.ExtDbSyncSource currentSource )
  {
    OnecServer onecServer= (OnecServer)serverCombo.getSelectedItem();
    currentSource.depts_Delimiter= depDelim;
    currentSource.rules_Delimiter= ruleDelim;
    currentSource.ONEC_server_id= onecServer.id;
    currentSource.sqlQueries.clear();
    currentSource.sqlResults.clear();
    ExtDbSyncSourcesSnapshot.ExtQuery extQuery= new ExtDbSyncSourcesSnapshot.ExtQuery();
    extQuery.id= -1;
    extQuery.sourceId= currentSource.id;
    extQuery.type= SqlPanel.SqlQueryType.GET_PERSONAL_DATA.name();
    extQuery.text= query.text;
    currentSource.sqlQueries.add( extQuery );

    for ( Column column : query.resultColumns.data )
    {
      ExtDbSyncSourcesSnapshot.ExtQueryResult extQueryResult= new ExtDbSyncSourcesSnapshot.ExtQueryResult();
      extQueryResult.queryId= -1;
      extQueryResult.queryType= SqlPanel.SqlQueryType.GET_PERSONAL_DATA.name();
      extQueryResult.type= column.type.type.name();
      extQueryResult.colname= column.name;
      extQueryResult.typeParam= column.type.sideParamIdx;
      extQueryResult.postProcType= column.postProcRule.name();
      extQueryResult.postProcParam1= column.postProcRuleParam1;
      currentSource.sqlResults.add( extQueryResult );
    }
  }

  private void updatequeryTextField()
  {
    queryTextField.setText( query.text );
  }

  /**
   * Editing needs a real server: with no selection or the -1 placeholder, an info message is shown
   * and no dialog opens. The cast requires this panel's window ancestor to be a JDialog. If
   * execute returns false, the query and delimiters are kept. Otherwise all three are taken from
   * the dialog, the text is refreshed and listeners are notified.
   */
  private void onQueryEditClick()
  {
    OnecServer onecServer= (OnecServer)serverCombo.getSelectedItem();
    if ( onecServer==null || onecServer.id<0 )
    {
      Common.info(
        this,
        Common.getStr("onec.ExtDbSyncPanel.SelectServerToEditTheQuery")
      );
      return;
    }
    QueryEditDialog queryEditDialog= new QueryEditDialog(
      (JDialog)SwingUtilities.getWindowAncestor(this),
      onecServer.id
    );
    queryEditDialog.setQuery( query );
    queryEditDialog.setDepDelim( depDelim );
    queryEditDialog.setRuleDelim( ruleDelim );
    if ( !queryEditDialog.execute() ) return;
    query= queryEditDialog.getQuery();
    depDelim= queryEditDialog.getDepDelim();
    ruleDelim= queryEditDialog.getRuleDelim();
    updatequeryTextField();
    notifyNotifierListeners();
  }


  
}
