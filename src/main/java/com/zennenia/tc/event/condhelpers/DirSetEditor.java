/*
 * Edits an int whose bits 2, 4 and 8 mirror three check boxes labelled A, B and X, and converts
 * that int to and from a set of direction strings. A user click goes through one shared listener,
 * which may adjust the other boxes, and then onDataChanged rebuilds the bits and notifies
 * listeners. setValue goes the other way and pushes the bits into the boxes without notifying
 * anyone. In one-direction mode the boxes act like a radio group, and X is checked whenever
 * nothing else is.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DirSetEditor extends JPanel implements Notifier
{
  // main data
  private int value;

  // GUI
  private final JLabel prefixLabel;
  private final JCheckBox aCheckBox;
  private final JCheckBox bCheckBox;
  private final JCheckBox xCheckBox;

  // state
  private boolean oneDirMode;


  public DirSetEditor()
  {
    // With a null layout every child is placed by the setBounds calls below, and the panel's size
    // is fixed by setSize.
    setLayout(null);

    prefixLabel = new JLabel(Common.getStr("DirSetEditor.Dirs"));
    add(prefixLabel);
    prefixLabel.setBounds(0,0,100,20);

    ActionListener actionListener=new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // in one-direction mode the check boxes behave like radio buttons
        if(oneDirMode==true)
        {
          if(e.getSource().equals(bCheckBox))
          {
            if(bCheckBox.isSelected()==true)
            {
              aCheckBox.setSelected(false);
              xCheckBox.setSelected(false);
            }
          }
          else if(e.getSource().equals(aCheckBox))
          {
            if(aCheckBox.isSelected()==true)
            {
              bCheckBox.setSelected(false);
              xCheckBox.setSelected(false);
            }
          }
          else if(e.getSource().equals(xCheckBox))
          {
            if(xCheckBox.isSelected()==true)
            {
              bCheckBox.setSelected(false);
              aCheckBox.setSelected(false);
            }
          }
          // Unchecking the only checked box would leave no direction, so X is forced back on; for
          // example, clicking a checked A clears it and checks X.
          if(aCheckBox.isSelected()==false &&
              bCheckBox.isSelected()==false &&
              xCheckBox.isSelected()==false)
          {
            xCheckBox.setSelected(true);
          }
        }
        // This runs in both modes, so every click updates value and notifies listeners.
        onDataChanged();
      }
    };

    bCheckBox = new JCheckBox(Common.getStr("DirSetEditor.DirB"));
    add(bCheckBox);
    bCheckBox.setBounds(0,20,130,20);
    bCheckBox.addActionListener(actionListener);

    aCheckBox = new JCheckBox(Common.getStr("DirSetEditor.DirA"));
    add(aCheckBox);
    aCheckBox.setBounds(0,40,130,20);
    aCheckBox.addActionListener(actionListener);

    xCheckBox = new JCheckBox(Common.getStr("DirSetEditor.DirX"));
    add(xCheckBox);
    xCheckBox.setBounds(0,60,130,20);
    xCheckBox.addActionListener(actionListener);

    setSize(150,90);

    setAllowX(true);
    setOneDirMode(false);
    setValue(0);
  }

  /**
   * Masks off the low four bits, then ORs in one bit per checked box; with A and X checked those
   * bits read 2|8 = 10.
   */
  protected void onDataChanged()
  {
    // clear the direction bits (2 = A, 4 = B, 8 = X) before setting them again
    value&=0xffffff0;
    if(aCheckBox.isSelected()==true)
      value|=2;
    if(bCheckBox.isSelected()==true)
      value|=4;
    if(xCheckBox.isSelected()==true)
      value|=8;
    notifyNotifierListeners();
  }

  /**
   * Copies the given bits into the boxes and notifies no listeners; in one-direction mode a value
   * with none of bits 2, 4 or 8 still shows X checked, while value itself is left as given.
   */
  public void setValue(int value)
  {
    this.value=value;

    aCheckBox.setSelected((this.value&2)!=0);
    bCheckBox.setSelected((this.value&4)!=0);
    xCheckBox.setSelected((this.value&8)!=0);

    if(oneDirMode==true)
    {
      if(aCheckBox.isSelected()==false &&
          bCheckBox.isSelected()==false &&
          xCheckBox.isSelected()==false)
      {
        xCheckBox.setSelected(true);
      }
    }
  }

  public void addListener(EditorListener listener)
  {
    addNotifierListener(listener);
  }

  public void removeListener(EditorListener listener)
  {
    removeNotifierListener(listener);
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Only hides or shows X; its checked state and bit 8 stay as they were.
   */
  public void setAllowX(boolean allowX)
  {
    xCheckBox.setVisible(allowX);
  }

  /**
   * Switching modes applies the same X fallback at once and swaps the label between its singular
   * and plural text.
   */
  public void setOneDirMode(boolean oneDirectionMode)
  {
    this.oneDirMode=oneDirectionMode;

    if(oneDirMode==true)
    {
      if(aCheckBox.isSelected()==false &&
          bCheckBox.isSelected()==false &&
          xCheckBox.isSelected()==false)
      {
        xCheckBox.setSelected(true);
      }
    }

    prefixLabel.setText((oneDirMode==true)?Common.getStr("DirSetEditor.Dir"):Common.getStr("DirSetEditor.Dirs"));
  }

  /**
   * Disabling the panel does not reach its children, so the label and each box are switched as
   * well.
   */
  @Override
  public void setEnabled(boolean flag)
  {
    super.setEnabled(flag);
    prefixLabel.setEnabled(flag);
    aCheckBox.setEnabled(flag);
    bCheckBox.setEnabled(flag);
    xCheckBox.setEnabled(flag);
  }

  private static final String N="N";
  private static final String OUT="OUT";
  private static final String IN="IN";
  private static final String X="X";

  /**
   * Maps bit 2 to OUT, 4 to IN and 8 to X in that order, and returns just N when none is set; for
   * example, 6 gives [OUT, IN] and 0 gives [N].
   */
  public static Set<String> valueToDirectionStrings(int value)
  {
    Set<String> directions=new LinkedHashSet<>();
    if((value&2)!=0)
      directions.add(OUT);
    if((value&4)!=0)
      directions.add(IN);
    if((value&8)!=0)
      directions.add(X);
    if(directions.isEmpty()==true)
      directions.add(N);
    return directions;
  }

  /**
   * Reverses valueToDirectionStrings: OUT, IN and X set bits 2, 4 and 8 on top of the start value,
   * while N and any other string set nothing; for example, {IN, X} adds 4 and 8.
   */
  public static int directionStringsToValue(Set<String> directions)
  {
    int value=0xffffff0;
    for(String direction:directions)
    {
      switch(direction)
      {
        case OUT -> value|=2;
        case IN -> value|=4;
        case X -> value|=8;
      }
    }
    return value;
  }
}
