/*
 * Titled panel holding a combo box of six card-reader actions, with SEARCH preselected, and a help
 * button beside it. Callers read or set the choice through typed accessors and can listen for
 * selection changes on the combo box.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class CardReadActionPanel extends JPanel
{
  /**
   * Holds only CardReaderAction items, which the cast in getSelectedAction relies on.
   */
  protected FilterableComboBox cardReadActionSelector;

  public CardReadActionPanel()
  {
    setBorder(new TitledBorder(new EmptyBorder(3, 3, 3, 3),
      Common.getStr("PersonalTab.CardReader.Title")));
    setSize(320, 48);
    setLayout(null);

    // Card read action selector
    cardReadActionSelector = new FilterableComboBox();
    cardReadActionSelector.addItem(CardReaderAction.SEARCH);
    cardReadActionSelector.addItem(CardReaderAction.COPY_TO_CLIPBOARD);
    cardReadActionSelector.addItem(CardReaderAction.COPY_TO_FILE);
    cardReadActionSelector.addItem(CardReaderAction.SET_FOR_CURRENT);
    cardReadActionSelector.addItem(CardReaderAction.ADD_TO_CURRENT);
    cardReadActionSelector.addItem(CardReaderAction.DO_NOTHING);
    // SEARCH stays the choice until a caller or the user selects another.
    cardReadActionSelector.setSelectedItem(CardReaderAction.SEARCH);
    cardReadActionSelector.setBounds(15, 18, 270, 20);
    add(cardReadActionSelector);

    // Card read help button
    HelpButton cardReadHelpButton = new HelpButton(Common.getStr("PersonalTab.CardReader.Help"));
    cardReadHelpButton.setBounds(290, 18, 20, 20);
    add(cardReadHelpButton);
  }

  public CardReaderAction getSelectedAction()
  {
    // The cast holds because only CardReaderAction values are ever added to the selector.
    return (CardReaderAction) cardReadActionSelector.getSelectedItem();
  }

  public void setSelectedAction(CardReaderAction action)
  {
    cardReadActionSelector.setSelectedItem(action);
  }

  public void addActionListener(Object o)
  {}

  /**
   * The listener is attached to the combo box itself, so it receives the combo box's own action
   * events.
   */
  public void addActionListener(ActionListener listener) {
    cardReadActionSelector.addActionListener(listener);
  }
}
