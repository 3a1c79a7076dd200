/*
 * Lets a plan object's integer zone-id parameter be picked from the zones loaded from the
 * database, with -1 meaning that no zone is set. Value pairs an id with its display text. The
 * combo box lists the not-set entry first and then each loaded zone. getParamValue maps the stored
 * id to a Value, and setParamValue writes a Value's id back as an int.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.server.ZoneDataHolder;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

public class ZoneIdObjPropEditor extends ObjPropEditor {

  /**
   * Equality and hash code use only the id. A Value built in getParamValue therefore equals the
   * combo-box entry with the same id, even when their display texts differ.
   */
  public static class Value {
    private int id;
    private String dispName;

    public Value(int id, String name) {
      this.id = id;
      // For -1 the name is ignored, which is why callers pass null. Other ids show as the name
      // followed by the id, e.g. "Hall (7)".
      if (id == -1) {
        dispName = Common.getStr("PlanObject.param.apIdNotSet");
      } else {
        dispName = name + " (" + id + ")";
      }
    }

    public int getId() {
      return id;
    }

    public String toString() {
      return dispName;
    }

    @Override
    public int hashCode() {
      return id;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof Value)) {
        return false;
      }
      Value objImpl = (Value) obj;
      return (id == objImpl.id);
    }
  }

  public ZoneIdObjPropEditor(PlanObject planObject, String paramName) {
    super(planObject, paramName);
    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(createComboBox());
  }

  private JComboBox<Object> createComboBox() {
    JComboBox<Object> comboBox = new JComboBox<Object>();
    comboBox.addItem(new Value(-1, null));
    ZoneDataHolder zoneData = Database.getZoneDataHolder();
    // Zones are reloaded before listing, so the choices reflect the database at the moment the
    // editor is built.
    zoneData.updateFromDb();
    for (int i = 0; i < zoneData.getCount(); i++) {
      Zone zone = zoneData.getItem(i);
      comboBox.addItem(new Value(zone.getId(), zone.getName()));
    }
    return comboBox;
  }

  @Override
  public Object getParamValue() {
    try {
      Integer zoneId = (Integer) super.getParamValue();
      // If the stored value is null, unboxing it here throws, and the catch returns null.
      if (zoneId == -1) {
        return new Value(zoneId, null);
      }
      ZoneDataHolder zoneData = Database.getZoneDataHolder();
      zoneData.updateFromDb();
      for (int i = 0; i < zoneData.getCount(); i++) {
        if (zoneData.getItem(i).getId() == zoneId) {
          return new Value(zoneData.getItem(i).getId(), zoneData.getItem(i).getName());
        }
      }
      // An id that is not among the loaded zones still gets a Value. Its display text then uses a
      // null name, e.g. "null (12)".
      return new Value(zoneId, null);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // Any input that is not a Value falls back to -1, the not-set id.
    Integer actualValue = -1;
    try {
      if (value instanceof Value) {
        Value valueImpl = (Value) value;
        actualValue = valueImpl.id;
      }
    } catch (Exception e) {
      // nothing to do...
    }
    super.setParamValue(actualValue, int.class);
  }

}
