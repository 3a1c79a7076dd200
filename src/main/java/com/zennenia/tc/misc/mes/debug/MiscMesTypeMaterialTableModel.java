/*
 * Exposes a list of MiscMesTypeMaterial objects as a three-column table of type, weight and
 * pieces, reading and writing the objects in place so edits go straight into the list the caller
 * passed in.
 */
package com.zennenia.tc.misc.mes.debug;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class MiscMesTypeMaterialTableModel extends AbstractTableModel
{
  private ArrayList<MiscMesTypeMaterial> materials;

  public MiscMesTypeMaterialTableModel(ArrayList<MiscMesTypeMaterial> _materials)
  {
    // Keeps the given list reference, so rows added or removed there change the row count.
    materials = _materials;
  }

  @Override
  public boolean isCellEditable(int col, int row)
  {
    // Every cell is editable.
    return true;
  }

  @Override
  public int getRowCount()
  {
    return materials.size();
  }

  @Override
  public int getColumnCount()
  {
    return 3;
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    switch (columnIndex) {
      case 0:
        return "TYPE";
      case 1:
        return "WEIGHT";
      case 2:
        return "PIECES";
      default:
        return "";
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    MiscMesTypeMaterial material = materials.get(rowIndex);
    switch (columnIndex) {
      case 0:
        return material.getType();
      case 1:
        return material.getWeight();
      case 2:
        return material.getPieces();
      default:
        return null;
    }
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex)
  {
    // Values are expected as Strings; weight and pieces go through Integer.parseInt, which throws
    // NumberFormatException on non-numeric text, and any other column is ignored.
    MiscMesTypeMaterial material = materials.get(rowIndex);
    int v;
    switch (columnIndex) {
      case 0:
        material.setType((String) value);
        break;
      case 1:
        v = Integer.parseInt((String) value);
        material.setWeight(v);
        break;
      case 2:
        v = Integer.parseInt((String) value);
        material.setPieces(v);
        break;
    }
  }
}
