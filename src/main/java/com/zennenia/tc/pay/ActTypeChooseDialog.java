/*
 * Shows a dialog in which the user picks one or more account types from a list. The caller fills
 * the list with fillWithAll, then can drop types with either remove method, and calls execute to
 * show the dialog and receive the chosen types. The list model reads the shared data vector
 * directly, so every change to data is followed by fireGlobalUpdate to repaint the list. The OK
 * button and a double click on an item fill the result list before the dialog is disposed, while
 * Cancel leaves it empty.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class ActTypeChooseDialog extends TCDialog
{
  /**
   * Inner class so it can read the enclosing dialog's data vector without a copy.
   */
  public class MyListModel extends AbstractListModel<AccType>
  {
    @Override
    public int getSize()
    {
      return data.size();
    }

    @Override
    public AccType getElementAt(int index)
    {
      return data.get(index);
    }

    public void fireGlobalUpdate()
    {
      // Reports the whole range as changed; with no items the range is 0 to -1.
      fireContentsChanged(this,0,getSize() - 1);
    }
  }

  private Vector<AccType> data = new Vector<AccType>();
  private MyListModel listModel;
  private JList<AccType> list;

  /**
   * One list instance is reused, so the caller of execute gets the same object that the click
   * handlers fill.
   */
  private ArrayList<AccType> result = new ArrayList<AccType>();

  public ActTypeChooseDialog(JFrame owner)
  {
    super(owner, Common.getStr("AccTypeSelectDialog.Title"));

    initComponents();
  }

  private void initComponents()
  {
    setSize(520,405);
    center();

    setLayout(null);

    listModel = new MyListModel();

    list = new JList<>(listModel);
    list.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          int index = list.locationToIndex(e.getPoint());
          onDoubleClickOnListItem(index);
        }
      }
    });

    JScrollPane xDevScroll = new JScrollPane(list);
    xDevScroll.setBounds(8,15,495,300);
    add(xDevScroll);

    JButton xOkButton = new JButton(Common.getStr("Common.ok"));
    xOkButton.setBounds(290,330,100,30);
    add(xOkButton);
    xOkButton.addActionListener(xEvent -> onOkClick());

    JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
    xCancelButton.setBounds(400,330,100,30);
    add(xCancelButton);
    xCancelButton.addActionListener(xEvent -> onCancelClick());

    getRootPane().setDefaultButton(xOkButton);
  }

  /**
   * Clears any earlier choice before the dialog is shown, so closing it through Cancel yields an
   * empty list.
   */
  public ArrayList<AccType> execute()
  {
    result.clear();
    setVisible(true);
    return result;
  }

  private void onDoubleClickOnListItem(int rowIdx)
  {
    // locationToIndex can return -1, for example on an empty list, so indexes outside the data are
    // ignored.
    if ((rowIdx < 0) || (rowIdx >= data.size()))
      return;

    result.clear();
    result.add(data.get(rowIdx));
    dispose();
  }

  private void onOkClick()
  {
    result.clear();
    // Takes every selected item, so with nothing selected OK returns an empty list, just as Cancel
    // does.
    result.addAll(list.getSelectedValuesList());
    dispose();
  }

  private void onCancelClick()
  {
    dispose();
  }

  /**
   * Copies every account type held by the database holder into the list, replacing what was there.
   */
  public void fillWithAll()
  {
    data.clear();
    Database.get();
    AccTypesDataHolder dh = Database.getAccTypesDataHolder();

    for(int i = 0; i < dh.getCount(); i++)
      data.add(dh.getItem(i));

    listModel.fireGlobalUpdate();
  }

  public void remove(AccType actType)
  {
    if(data.remove(actType))
      listModel.fireGlobalUpdate();
  }

  /**
   * The argument is an account type id; every item with that id is removed, walking backward so
   * each removal by index doesn't shift items not yet checked.
   */
  @Override
  public void remove(int actTypeId)
  {
    boolean modified = false;

    for(int i = data.size() - 1; i >= 0; i--)
    {
      if(data.get(i).getId() == actTypeId)
      {
        data.remove(i);
        modified = true;
      }
    }

    if(modified)
      listModel.fireGlobalUpdate();
  }

  public int getCount()
  {
    return data.size();
  }
}
