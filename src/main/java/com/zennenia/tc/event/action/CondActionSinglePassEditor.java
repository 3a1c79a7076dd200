/*
 * Swing panel for editing a CondActionSinglePass. It shows the chosen device in a read-only field
 * and holds a DirSetEditor in one-direction mode. A device picked in HwSelectionFrame, or one
 * loaded by setData, is kept in apIdSet. onDataChanged runs from the picker or from the direction
 * editor's notifier. It writes the first id of that set and the direction value into data, then
 * calls notifyListeners.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.event.condhelpers.DirSetEditor;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.tools.editor.Notifier;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CondActionSinglePassEditor extends CondActionEditor<CondActionSinglePass>
{
  /**
   * Only the element that toArray returns first is ever written to data.
   */
  private Set<Integer> apIdSet = new HashSet<Integer>(); //device ids
  private JTextField selectedAPTextField;
  
  private DirSetEditor dirSetEditor;
 
  private Notifier.Callback editorListener = ()->{
    onDataChanged();
  };

  public CondActionSinglePassEditor()
  {
    // Place UI component.
    int y = 10;
    
    JLabel apLabel = new JLabel(Common.getStr("DevTab.addDevice.defaultName")+":");
    apLabel.setBounds(0, y, 100, 20);
    add(apLabel);

    selectedAPTextField = new JTextField();
    selectedAPTextField.setEditable(false);
    selectedAPTextField.setBounds(100, y, 250, 20);
    add(selectedAPTextField);
    selectedAPTextField.setText(Common.getStr("common.no"));

    JButton apButton = new JButton(Common.getStr("Common.select"));
    apButton.setBounds(350, y, 120, 20);
    add(apButton);
    apButton.addActionListener((ev)->{
      HwSelectionFrame xHwSelector = new HwSelectionFrame(MainWindow.get());
      if (xHwSelector.execute())
      {
        Set<Integer> xTempSet = xHwSelector.getResult();
        // An empty or null result changes nothing.
        if (xTempSet != null && !xTempSet.isEmpty())
        {
          // The first id in the set's iteration order is checked. The whole result set replaces
          // apIdSet only if that id is an existing device.
          int iAP = (Integer)xTempSet.toArray()[0];
          HwDataItem xAP = Database.getHwDataHolder().getById(iAP);
          if (xAP != null && xAP.isDevice())
          {
            apIdSet = xTempSet;
            selectedAPTextField.setText(xAP.toString());
            onDataChanged();
          }
        }
      }
    });
    
    // The direction editor starts at y=10+20+5=35.
    y += apLabel.getHeight() + 5;
    dirSetEditor = new DirSetEditor();
    dirSetEditor.setOneDirMode(true);
    add(dirSetEditor);
    dirSetEditor.setLocation(0, y);
    
    y += dirSetEditor.getHeight() + 10;
    
    setSize(580, y);
    
    dirSetEditor.addNotifierListener(editorListener);
  }

  @Override
  public void setData(Object data)
  {
    super.setData(data);

    HwDataItem ap = Database.getHwDataHolder().getById(this.data.getApID());
    if (ap != null && ap.isDevice())
    {
      selectedAPTextField.setText(ap.toString());
      // setData adds to the set rather than replacing it.
      apIdSet.add(this.data.getApID());
    }
    
    dirSetEditor.setValue(this.data.getDir());
  }

  private void onDataChanged()
  {
    // Notifier callbacks can arrive before setData has bound an action.
    if (data == null) return;
    
    // An empty set means no device has been picked, so data keeps its stored apID.
    if (apIdSet.size() > 0)
      data.setApID((Integer)apIdSet.toArray()[0]);
    
    data.setDir(this.dirSetEditor.getValue());
    
    notifyListeners();
  }

}
