/*
 * Swing form that edits one Column: its name, a post-processing rule with a method or
 * global-function argument, and the sync parameter it feeds, plus separate depDelim and ruleDelim
 * fields. setValue loads a Column into the controls and getValue builds a new Column from them,
 * while the two delimiters are read and written through their own accessors. Every text edit or
 * combo action runs onChanged, which re-hides the controls that do not apply, sets the modified
 * flag and notifies the Notifier listeners.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.extdbsyncV2.ColumnParam;
import com.zennenia.tc.param.extdbsyncV2.ColumnParamType;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ColumnEditor extends JPanel implements Notifier
{
  private JLabel nameLabel;
  private JTextField nameField;
  private JLabel postProcLabel;
  private FilterableComboBox postProcCombo;
  private JLabel postProcMethodLabel;
  private JTextField postProcMethodField;
  private JLabel postProcFuncLabel;
  private JTextField postProcFuncField;
  private JLabel syncParamLabel;
  private FilterableComboBox syncParamCombo;
  private JLabel depDelimLabel;
  private JTextField depDelimField;
  private JLabel ruleDelimLabel;
  private JTextField ruleDelimField;

  /**
   * Reset to false at the end of setValue. Any edit after that, including one in a delimiter
   * field, sets it again through onChanged.
   */
  private boolean modified=false;

  public ColumnEditor()
  {
    setLayout(new GridBagLayout());
    GridBagConstraints c;

    c= new GridBagConstraints();
    c.anchor= GridBagConstraints.FIRST_LINE_START;
    c.insets= new Insets(2,2,2,2);

    nameLabel= new JLabel(Common.getStr("onec.ColumnEditor.Name"));
    nameLabel.setPreferredSize(new Dimension(250,20));
    c.gridx=0; c.gridy=0;
    add(nameLabel, c);
    nameField= new TextFieldWithContextMenu();
    nameField.setPreferredSize(new Dimension(200,20));
    c.gridx=1; c.gridy=0;
    add(nameField, c);
    
    postProcLabel= new JLabel(Common.getStr("onec.ColumnEditor.PostProc"));
    c.gridx=0; c.gridy=1;
    add(postProcLabel, c);
    postProcCombo= new FilterableComboBox();
    postProcCombo.setPreferredSize(new Dimension(200,20));
    c.gridx=1; c.gridy=1;
    add(postProcCombo, c);

    postProcMethodLabel= new JLabel(Common.getStr("onec.ColumnEditor.PostProc.Method"));
    c.gridx=0; c.gridy=2;
    add(postProcMethodLabel, c);
    postProcMethodField= new TextFieldWithContextMenu();
    postProcMethodField.setPreferredSize(new Dimension(200,20));
    c.gridx=1; c.gridy=2;
    add(postProcMethodField, c);
    
    postProcFuncLabel= new JLabel(Common.getStr("onec.ColumnEditor.PostProc.Func"));
    c.gridx=0; c.gridy=3;
    add(postProcFuncLabel, c);
    postProcFuncField= new TextFieldWithContextMenu();
    postProcFuncField.setPreferredSize(new Dimension(200,20));
    c.gridx=1; c.gridy=3;
    add(postProcFuncField, c);
    
    syncParamLabel= new JLabel(Common.getStr("onec.ColumnEditor.SyncParam"));
    c.gridx=0; c.gridy=4;
    add(syncParamLabel, c);
    syncParamCombo= new FilterableComboBox();
    syncParamCombo.setPreferredSize(new Dimension(200,20));
    c.gridx=1; c.gridy=4;
    add(syncParamCombo, c);

    depDelimLabel= new JLabel(Common.getStr("onec.ColumnEditor.DepDelim"));
    c.gridx=0; c.gridy=5;
    add(depDelimLabel, c);
    depDelimField= new TextFieldWithContextMenu();
    depDelimField.setPreferredSize(new Dimension(50,20));
    c.gridx=1; c.gridy=5;
    add(depDelimField, c);

    ruleDelimLabel= new JLabel(Common.getStr("onec.ColumnEditor.RuleDelim"));
    c.gridx=0; c.gridy=6;
    add(ruleDelimLabel, c);
    ruleDelimField= new TextFieldWithContextMenu();
    ruleDelimField.setPreferredSize(new Dimension(50,20));
    c.gridx=1; c.gridy=6;
    add(ruleDelimField, c);

    // Filler in the row below the last field with weighty 1.0, so the spare height goes there and
    // the field rows stay packed at the top.
    JPanel emptyPanel=new JPanel();
    c.gridx=1; c.gridy=7;
    c.gridwidth=2; 
    c.weighty = 1.0;
    add(emptyPanel, c);

    // Both combos are filled before updateControlsState runs, so it reads its selections from
    // populated lists.
    for ( PostProcRule x : PostProcRule.values() )
    {
      postProcCombo.addItem(x);
    }
    // Fixed parameter types come first. CODEKEY_DESC is offered only when the global setting
    // USE_CODEKEY_DESC is 1.
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.ID ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.DEPARTMENT ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.NAME ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.DESCRIPTION ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.POSITION ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.TABID ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.KEY_W26 ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.KEY_DEC ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.KEY_HEX ) );
    if ( Globals.get().getInt("USE_CODEKEY_DESC")==1 )
      syncParamCombo.addItem( new ColumnParam( ColumnParamType.CODEKEY_DESC ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.EXPTIME ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.PHOTO ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.PHOTO_BASE64 ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.PHOTO_VERSION ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.MAINRULE ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.RULES ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.BADGEA ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.BADGEB ) );
    syncParamCombo.addItem( new ColumnParam( ColumnParamType.SALTO_AUTOKEY ) );
    // After them comes one entry for each PERSONAL side parameter, taken in order index and built
    // from its parameter index.
    for ( int i=0; i<SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL); i++ )
    {
      SideParamType t=SideParamTypesHolder.get().getParamByOrderIdx(SideParamType.TableId.PERSONAL, i);
      syncParamCombo.addItem( new ColumnParam( t.getParamIdx() ) );
    }

    updateControlsState();

    // Listeners are attached only after the combos are filled and the initial state is set.
    // Otherwise the addItem calls above would run onChanged and mark a freshly built form as
    // modified.
    DocumentListener dl= new DocumentListener()
    {
      @Override public void insertUpdate( DocumentEvent e )
      {
        onChanged();
      }
      @Override public void removeUpdate( DocumentEvent e )
      {
        onChanged();
      }
      @Override public void changedUpdate( DocumentEvent e )
      {
        onChanged();
      }
    };

    nameField.getDocument().addDocumentListener( dl );
    postProcCombo.addActionListener( (e) -> onChanged() );
    postProcMethodField.getDocument().addDocumentListener( dl );
    postProcFuncField.getDocument().addDocumentListener( dl );
    syncParamCombo.addActionListener( (e) -> onChanged() );
    depDelimField.getDocument().addDocumentListener( dl );
    ruleDelimField.getDocument().addDocumentListener( dl );
  }

  /**
   * Runs for every text change and combo action, so the setText and selection calls inside
   * setValue also pass through here. For that reason setValue clears modified afterwards.
   */
  private void onChanged()
  {
    updateControlsState();
    modified= true;
    notifyNotifierListeners();
  }

  /**
   * Shows the method row only for METHOD and the function row only for GLOBAL_FUNC. The depDelim
   * row appears only when the sync parameter type is DEPARTMENT, and the ruleDelim row only for
   * RULES. Example: GLOBAL_FUNC with DEPARTMENT shows the function and depDelim rows and hides the
   * method and ruleDelim rows.
   */
  private void updateControlsState()
  {
    PostProcRule postProcRule= (PostProcRule)postProcCombo.getSelectedItem();
    ColumnParam columnParam= (ColumnParam)syncParamCombo.getSelectedItem();
    postProcMethodLabel.setVisible( postProcRule==PostProcRule.METHOD );
    postProcMethodField.setVisible( postProcRule==PostProcRule.METHOD );
    postProcFuncLabel.setVisible( postProcRule==PostProcRule.GLOBAL_FUNC );
    postProcFuncField.setVisible( postProcRule==PostProcRule.GLOBAL_FUNC );

    depDelimLabel.setVisible( columnParam.type==ColumnParamType.DEPARTMENT );
    depDelimField.setVisible( columnParam.type==ColumnParamType.DEPARTMENT );
    ruleDelimLabel.setVisible( columnParam.type==ColumnParamType.RULES );
    ruleDelimField.setVisible( columnParam.type==ColumnParamType.RULES );
  }

  /**
   * The check compares the selection to value with ColumnParam equals. A stored parameter that no
   * listed entry equals is still appended and ends up selected.
   */
  private void setSyncParamCombo( ColumnParam value )
  {
    syncParamCombo.setSelectedItem( value );
    // value not among the listed params: append it and select it
    if ( !syncParamCombo.getSelectedItem().equals( value ) )
    {
      syncParamCombo.addItem( value );
      syncParamCombo.setSelectedIndex( syncParamCombo.getItemCount()-1 );
    }
  }

  /**
   * Puts the argument only into the field that matches the rule and clears the other field, so
   * text from a previously loaded column does not linger. Modified is reset last because the calls
   * above fire onChanged. The delimiters are not touched here.
   */
  public void setValue( Column value )
  {
    nameField.setText( value.name );
    postProcCombo.setSelectedItem( value.postProcRule );
    postProcMethodField.setText( value.postProcRule==PostProcRule.METHOD ? value.postProcRuleParam1 : "" );
    postProcFuncField.setText( value.postProcRule==PostProcRule.GLOBAL_FUNC ? value.postProcRuleParam1 : "" );
    setSyncParamCombo( value.type );
    updateControlsState();
    modified=false;
  }

  /**
   * Returns a new Column each call. postProcRuleParam1 takes the text of the field for the
   * selected rule and is empty for any other rule. Example: with rule GLOBAL_FUNC, function field
   * "f" and method field "m", the param is "f".
   */
  public Column getValue()
  {
    Column value= new Column();
    value.name= nameField.getText();
    value.postProcRule= (PostProcRule)postProcCombo.getSelectedItem();
    value.type= (ColumnParam)syncParamCombo.getSelectedItem();
    value.postProcRuleParam1= "";
    if ( value.postProcRule==PostProcRule.METHOD )
      value.postProcRuleParam1= postProcMethodField.getText();
    if ( value.postProcRule==PostProcRule.GLOBAL_FUNC )
      value.postProcRuleParam1= postProcFuncField.getText();
    return value;
  }

  public boolean isModified()
  {
    return modified;
  }

  /**
   * The delimiters are kept outside Column because one value serves the whole source, so they
   * bypass setValue and getValue.
   */
  public void setDepDelim( String value )
  {
    depDelimField.setText( value );
  }

  public String getDepDelim()
  {
    return depDelimField.getText();
  }

  public void setRuleDelim( String value )
  {
    ruleDelimField.setText( value );
  }

  public String getRuleDelim()
  {
    return ruleDelimField.getText();
  }

}
