/*
 * Lets the user choose between an always-true rule condition and a custom condition built in an
 * embedded CustomConditionEditor. The static execute method picks the constructor from the owner's
 * window type and stores the variables and the current value. It then runs init, which reads both,
 * before calling setEnabled and setVisible. The radio buttons decide whether the condition editor
 * is enabled. Apply replaces result with a new record, while Cancel leaves it as passed in. Both
 * buttons dispose the dialog, and execute returns result once setVisible returns.
 */
package com.zennenia.tc.tools.rulecondition;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.tools.customcondition.editor.CustomConditionEditor;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("java:S6548")
public class CustomRuleConditionEditor extends TCDialog
{
  private List<CondVar> condVars;
  /**
   * Starts as the value passed to execute and is what execute returns. Only a successful Apply
   * replaces it.
   */
  private CustomRuleCondition result;

  private JPanel radioButtonsPanel;
  private ButtonGroup radioButtonsGroup;
  private JRadioButton alwaysRadioButton;
  private JRadioButton conditionRadioButton;
  private CustomConditionEditor editor;
  private JPanel applyCancelPanel;
  private JButton applyButton;
  private JButton cancelButton;

  private CustomRuleConditionEditor(JDialog owner)
  {
    super(owner, Common.getStr("CustomRuleConditionEditor.title"));
  }

  private CustomRuleConditionEditor(JFrame owner)
  {
    super(owner, Common.getStr("CustomRuleConditionEditor.title"));
  }

  private void init()
  {
    setResizable(true);
    setMinimumSize(new Dimension(690, 400));
    center();
    
    setLayout(new GridBagLayout());
    
    radioButtonsPanel = new JPanel(new GridBagLayout());
    
    radioButtonsGroup = new ButtonGroup();
    alwaysRadioButton = new JRadioButton(Common.getStr("CustomRuleConditionEditor.always"));
    radioButtonsGroup.add(alwaysRadioButton);
    conditionRadioButton = new JRadioButton(Common.getStr("CustomRuleConditionEditor.condition"));
    radioButtonsGroup.add(conditionRadioButton);
    // A NEVER value has no radio button of its own, so it opens with the condition button
    // selected.
    var selectedRadioButton = switch (result.type())
    {
      case NEVER, CUSTOM -> conditionRadioButton;
      case ALWAYS -> alwaysRadioButton;
    };
    radioButtonsGroup.setSelected(selectedRadioButton.getModel(), true);
    conditionRadioButton.addActionListener(event->updateControlsState());
    alwaysRadioButton.addActionListener(event->updateControlsState());
    
    editor = new CustomConditionEditor(condVars);
    
    applyCancelPanel = new JPanel(new GridBagLayout());
    applyButton = new JButton(Common.getStr("Common.apply"));
    applyButton.setMinimumSize(new Dimension(150, 30));
    applyButton.setPreferredSize(new Dimension(150, 30));
    applyButton.addActionListener(event->onApplyButtonClick());
    cancelButton = new JButton(Common.getStr("Common.discard"));
    cancelButton.setMinimumSize(new Dimension(150, 30));
    cancelButton.setPreferredSize(new Dimension(150, 30));
    cancelButton.addActionListener(event->onCancelButtonClick());
    
    layoutComponents();
    
    // The editor is loaded with the stored custom condition even when the type is ALWAYS, so
    // switching to the condition button shows it.
    editor.setData(result.customCondition());
  }
  
  private void layoutComponents()
  {
    // Inside the radio panel the condition button takes the spare width, which keeps both buttons
    // packed at the left.
    radioButtonsPanel.add(alwaysRadioButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                                    GridBagConstraints.FIRST_LINE_START,
                                                                    GridBagConstraints.NONE,
                                                                    new Insets(0, 0, 0, 0), 0, 0));
    radioButtonsPanel.add(conditionRadioButton, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                                                                       GridBagConstraints.FIRST_LINE_START,
                                                                       GridBagConstraints.NONE,
                                                                       new Insets(0, 5, 0, 0), 0, 0));
    
    // Apply takes the spare width and both buttons anchor at the line end, so the two sit together
    // on the right.
    applyCancelPanel.add(applyButton, new GridBagConstraints(0,0, 1, 1, 1, 0,
                                                             GridBagConstraints.FIRST_LINE_END,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 0), 0, 0));
    applyCancelPanel.add(cancelButton, new GridBagConstraints(1,0, 1, 1, 0, 0,
                                                              GridBagConstraints.FIRST_LINE_END,
                                                              GridBagConstraints.NONE,
                                                              new Insets(0, 5, 0, 0), 0, 0));

    add(radioButtonsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                                                    GridBagConstraints.FIRST_LINE_START,
                                                                    GridBagConstraints.NONE,
                                                                    new Insets(0, 0, 5, 0), 0, 0));
    // Only the editor row has vertical weight and fills in both directions, so resizing the dialog
    // grows the condition editor.
    add(editor, new GridBagConstraints(0,1, 1, 1, 1, 1,
                                                             GridBagConstraints.FIRST_LINE_START,
                                                             GridBagConstraints.BOTH,
                                                             new Insets(0, 0, 0, 0), 0, 0));
    add(applyCancelPanel, new GridBagConstraints(0,2, 1, 1, 1, 0,
                                                             GridBagConstraints.FIRST_LINE_END,
                                                             GridBagConstraints.NONE,
                                                             new Insets(5, 0, 5, 5), 0, 0));
  }

  private void updateControlsState()
  {
    // Runs on each radio click and from setEnabled(true). Init does not call it, so the setEnabled
    // call in execute sets the editor's first state.
    boolean enabled = radioButtonsGroup.getSelection().equals(conditionRadioButton.getModel());
    editor.setEnabled(enabled);
  }

  public static CustomRuleCondition execute(Window owner,
					    Vector<CondVar> condVars,
					    CustomRuleCondition current,
					    boolean readOnly)
  {
    CustomRuleConditionEditor instance;

    // Any owner other than a JFrame or JDialog, including null, is logged and yields null without
    // showing a dialog.
    if(owner instanceof JFrame frame)
    {
      instance = new CustomRuleConditionEditor(frame);
    }
    else
    {
      if(owner instanceof JDialog dialog)
      {
        instance = new CustomRuleConditionEditor(dialog);
      }
      else
      {
        Common.log("CustomRuleConditionDialog::execute() neither JFrame nor JDialog is the owner");
        return null;
      }
    }

    instance.condVars = condVars;
    // These fields must be set before init, which calls result.type() and therefore needs a
    // non-null current value.
    instance.result = current;

    instance.init();
    // setEnabled must follow init because it uses the controls that init creates. With readOnly,
    // every control, Cancel included, is disabled and the editor state is not re-derived.
    instance.setEnabled(!readOnly);
    instance.setVisible(true);

    return instance.result;
  }
  @SuppressWarnings("java:S1181")
  private void onApplyButtonClick()
  {
    try
    {
      // Apply produces only ALWAYS or CUSTOM, so a NEVER value that was passed in becomes CUSTOM
      // once applied.
      var type = radioButtonsGroup.getSelection().equals(alwaysRadioButton.getModel())
              ? CustomRuleCondition.Type.ALWAYS
              : CustomRuleCondition.Type.CUSTOM;
      // getData is read for both types. If it throws IncompleteEntityException, the exception is
      // logged, result keeps its previous value and the dialog still closes.
      CustomCondition customCondition = editor.getData();
      result = new CustomRuleCondition(type, customCondition);
    }
    catch (IncompleteEntityException ex)
    {
      Common.logException(ex);
    }
    dispose();
  }

  private void onCancelButtonClick()
  {
    dispose();
  }

  /**
   * Overrides the dialog's setEnabled to switch each control individually. After enabling, it
   * re-derives the editor state from the radio buttons.
   */
  @Override
  public void setEnabled(boolean isEnabled)
  {
    alwaysRadioButton.setEnabled(isEnabled);
    conditionRadioButton.setEnabled(isEnabled);
    editor.setEnabled(isEnabled);
    applyButton.setEnabled(isEnabled);
    cancelButton.setEnabled(isEnabled);
    if(isEnabled)
      updateControlsState();
  }

} // ~class
