/*
 * Configures the shared ranges set editor for Ecos week time intervals. Its value setter writes
 * column 0 into the range start and any other column into the range end. Item editing is enabled
 * only when the active user holds the USER_T_ECOS_EDIT_ELEMENT flag.
 */
package com.zennenia.tc.Integration.Ecos.tools.editor;

import com.zennenia.tc.Integration.Ecos.WeekTimeIntervalsTable;
import com.zennenia.tc.rules.AbstractRangesSetEditor;
import com.zennenia.tc.rules.RangeValueSetter;
import com.zennenia.tc.rules.RangesTable;
import com.zennenia.tc.rules.RangesTableModel;
import com.zennenia.tc.users.ActiveUser;

public class EcosRangesSetEditor extends AbstractRangesSetEditor {

  // an end time of 00:00 is stored as 23:59
  private static final RangeValueSetter VALUE_SETTER = (range,aValue,columnIndex) -> {
    if(columnIndex==0) {
      range.get1().setStr(aValue.toString());
    } else {
      String valueStr = aValue.toString();
      // Only the end column is adjusted. An entered start of 00:00 is stored unchanged.
      if("00:00".equals(valueStr)) {
        range.get2().setStr("23:59");
      } else {
        range.get2().setStr(valueStr);
      }
    }
  };

  public EcosRangesSetEditor(String title, WeekTimeIntervalsTable weekTable) {
    super(title,new RangesTable(new RangesTableModel(VALUE_SETTER,true),createColumnModel(),editItem -> editItem.setEnabled(ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"))),weekTable);
  }

}
