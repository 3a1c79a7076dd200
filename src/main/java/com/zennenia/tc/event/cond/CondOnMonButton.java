/*
 * Holds an ON_MONBUTTON condition tied to one MonButtonItem, which is saved in PARAM1 as the
 * item's button ID in decimal. updateFromDb parses that ID and looks the item up through
 * MonButtonCombo. updateDb writes the ID back. getCondVars lists the variable names this condition
 * offers, followed by the PERSONAL side-parameter variables.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.condhelpers.MonButtonCombo;
import com.zennenia.tc.event.condhelpers.MonButtonItem;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondOnMonButton extends Cond {

    /**
     * Stays null until it is loaded or set; updateDb saves a null button as ID 0.
     */
    private MonButtonItem m_xMonButton;

    public CondOnMonButton() {
        super(CondType.ON_MONBUTTON, false, false);
    }

    @Override
    public void updateFromDb(ResultSet xSqlRes) throws SQLException{
        super.updateFromDb(xSqlRes);
        String param1 = Common.bytesToStr(xSqlRes.getBytes("PARAM1"));
        // If PARAM1 is not an integer, or the lookup throws, the exception is swallowed and
        // m_xMonButton keeps the value it already had.
        try{
            int iButtonItemID = Integer.parseInt(param1);
            m_xMonButton = MonButtonCombo.getMonButtonItemByIDs(iButtonItemID);
        } catch (Exception e) {}
    }

    @Override
    public void updateDb() throws SQLException  {
        // When no button is set, 0 is written, so a later load parses "0" and passes 0 to the
        // lookup.
        int monItemId = m_xMonButton == null ? 0 : m_xMonButton.getButtonItemID();
        super.updateDb("PARAM1=?", new Object[] { Common.strToBytes(Integer.toString(monItemId)) });
    }

    @Override
    public Vector<CondVar> getCondVars() {
        // The fixed names are added first and the PERSONAL side-parameter variables are appended
        // last, so the side parameters always end the list.
        Vector<CondVar> r = new Vector<CondVar>();

        r.add(new CondVar("NOTIFYDATE"));
        r.add(new CondVar("NOTIFYTIME"));
        r.add(new CondVar("DATE"));
        r.add(new CondVar("TIME"));
        r.add(new CondVar("APID"));
        r.add(new CondVar("APNAME"));
        r.add(new CondVar("LINEID"));
        r.add(new CondVar("LINENAME"));
        r.add(new CondVar("OBJID"));
        r.add(new CondVar("OBJNAME"));
        r.add(new CondVar("OBJNAME1"));
        r.add(new CondVar("OBJNAME2"));
        r.add(new CondVar("OBJNAME3"));
        r.add(new CondVar("OBJTABNUM"));
        r.add(new CondVar("OBJDEP"));
        r.add(new CondVar("OBJPHONENUMBER"));
        r.add(new CondVar("SMSTILLDATE"));

        r.add(new CondVar("DIRECTION"));

        r.add(new CondVar("ALKOVALUE"));
        r.add(new CondVar("KEY_W26"));
        r.add(new CondVar("KEY_DEC"));
        r.add(new CondVar("KEY_HEX"));

        // add side params
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
        return r;
    }

    public MonButtonItem getMonButton()
    {
        return m_xMonButton;
    }

    public void setMonButton(MonButtonItem value)
    {
        m_xMonButton = value;
    }

}
