/*
 * Offers three exclusive radio choices for how employees are ordered and maps the selection to an
 * OrderedEmpsProvider order type. Department nesting is selected at start.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.nu2.OrderedEmpsProvider;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class OrderEmpsPanel extends JPanel
{

  private JRadioButton byDepNest;
  private JRadioButton byDepAbc;
  private JRadioButton byEmp;
  
  public OrderEmpsPanel()
  {
    super();
    // y tracks the next free row. The title and each of the three buttons add 20, so y ends at 80
    // and the panel is 90 pixels high.
    int y = 0;
    setLayout(null);
    JLabel xOrderLabel = new JLabel(
        Common.getStr("report.absence.SortOptions.Title"));
    xOrderLabel.setBounds(0, y, 300, 20);
    add(xOrderLabel);
    y += 20;
    byDepNest = new JRadioButton(
        Common.getStr("report.absence.SortOptions.DepNest"));
    byDepNest.setBounds(10, y, 250, 20);
    add(byDepNest);
    byDepNest.setSelected(true);
    y += 20;
    byDepAbc = new JRadioButton(
        Common.getStr("report.absence.SortOptions.DepAbc"));
    byDepAbc.setBounds(10, y, 250, 20);
    add(byDepAbc);
    y += 20;
    byEmp = new JRadioButton(Common.getStr("report.absence.SortOptions.Emp"));
    byEmp.setBounds(10, y, 250, 20);
    add(byEmp);
    y += 20;
    {
      ButtonGroup xGroup = new ButtonGroup();
      xGroup.add(byDepNest);
      xGroup.add(byDepAbc);
      xGroup.add(byEmp);
    }
    setSize(450, y+10);
  }

  public OrderedEmpsProvider.OrderType getOrderType()
  {
    // Checked in order; when neither department option is selected, the result is EMP.
    if (byDepNest.isSelected())
      return OrderedEmpsProvider.OrderType.DEP_NEST;
    else if (byDepAbc.isSelected())
      return OrderedEmpsProvider.OrderType.DEP_ABC;
    else
      return OrderedEmpsProvider.OrderType.EMP;
  }
  
}
