/*
 * Holds a guest car's plate number, model and colour on top of the common guest data that the
 * superclass reads, and supplies a Swing column model with one renderer per field. Every column is
 * built on model index 0, so all cells take the value of that model column, which the renderers
 * cast to GuestApplCar before picking one field to show. Validity needs only a plate number, while
 * hashing and equality use all three fields.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

// специализированные данные машины для заявки
public class GuestApplCar extends GuestApplGuest
{
    public static class GuestApplCarTableColumnModel extends DefaultTableColumnModel
    {
        /**
         * Always adds the plate column. If onlyLpNumberColumn is true it stops there; otherwise
         * the model and colour columns follow, giving three columns, each with width 100.
         */
        public GuestApplCarTableColumnModel(boolean onlyLpNumberColumn)
        {
            TableColumn vColumn;

            vColumn = new TableColumn(0, 100, new GuestApplCarTableLpNumberRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.CarTable.LpNumber"));
            addColumn(vColumn);

            if (onlyLpNumberColumn == true)
            {
                return;
            }

            vColumn = new TableColumn(0, 100, new GuestApplCarTableModelRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.CarTable.Model"));
            addColumn(vColumn);

            vColumn = new TableColumn(0, 100, new GuestApplCarTableColorRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.CarTable.Color"));
            addColumn(vColumn);
        }
    }

    public static class GuestApplCarTableLpNumberRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            // The cell value must be a GuestApplCar; any other type makes the cast throw
            // ClassCastException.
            GuestApplCar vGuestApplCar = (GuestApplCar)value;
            setText(vGuestApplCar.getLpNumber());
        }
    }

    public static class GuestApplCarTableModelRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            GuestApplCar vGuestApplCar = (GuestApplCar)value;
            setText(vGuestApplCar.getModel());
        }
    }

    public static class GuestApplCarTableColorRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            GuestApplCar vGuestApplCar = (GuestApplCar)value;
            setText(vGuestApplCar.getColor());
        }
    }

    private String lpNumber;
    private String model;
    private String color;


 // конструктор из БД
    public GuestApplCar(ResultSet xRS, boolean isIncludingID) throws SQLException
    {
        // The superclass reads the shared guest columns first. The three car columns are fetched
        // as bytes and turned into strings with Common.bytesToStr.
        super(xRS, isIncludingID);
        lpNumber = Common.bytesToStr(xRS.getBytes("LPNUMBER"));
        model = Common.bytesToStr(xRS.getBytes("MODEL"));
        color = Common.bytesToStr(xRS.getBytes("COLOR"));
    }


 // конструктор пустышки
    public GuestApplCar()
    {
        // Empty strings let isValid, hashCode and equals call String methods on these fields. An
        // empty car is invalid until a plate number is set.
        lpNumber = "";
        model = "";
        color = "";
    }


    public String getLpNumber()
    {
        return lpNumber;
    }


    public void setLpNumber(String lpNumberArg)
    {
        lpNumber = lpNumberArg;
    }

    public String getModel()
    {
        return model;
    }


    public void setModel(String vModel)
    {
        model = vModel;
    }


    public String getColor()
    {
        return color;
    }


    public void setColor(String vColor)
    {
        color = vColor;
    }


    @Override
    public boolean isValid()
    {
        // Only the plate number is required; an empty model or colour still passes.
        if (lpNumber.isEmpty())
        {
            return false;
        }

        return true;
    }


 // хэш по наполнению
    @Override
    public int hashCode()
    {
        // Sums the hashes of the three strings that equals compares; inherited fields take part in
        // neither.
        return lpNumber.hashCode() + model.hashCode() + color.hashCode();
    }


 // равенство или нет по наполнению
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == null)
        {
            return false;
        }

        if (!(otherObj instanceof GuestApplCar))
        {
            return false;
        }

        GuestApplCar thatObj = (GuestApplCar)otherObj;

        return  (lpNumber.equals(thatObj.lpNumber)) &&
                (model.equals(thatObj.model)) &&
                (color.equals(thatObj.color));
    }
}
