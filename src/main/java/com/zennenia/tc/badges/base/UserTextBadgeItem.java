/*
 * Draws user-entered text on a badge, splitting it into lines, and stores that text as bytes in
 * the BINDATA column. When source data is given, render first resolves variables in the text. It
 * resolves them against a variable set for the source's employee and a static variable source,
 * combined in that order.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.VarDataSourceComposite;
import com.zennenia.tc.tools.VarDataSourceStatic;

import java.awt.Graphics2D;
import java.sql.ResultSet;

import javax.swing.JDialog;

public class UserTextBadgeItem extends TextBadgeItem {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    /**
     * With null source data the stored text is drawn as is, with no variable resolution.
     */
    @Override
    public void render(BadgeSourceData sourceData, Graphics2D graphics, int centerX, int centerY, boolean selected) {
        String renderText = text;
        if (sourceData != null) {
            EmpVarsSet empVarsSet = new EmpVarsSet();
            empVarsSet.setEmp(sourceData.getEmpId());
            VarDataSourceComposite varDataSource = new VarDataSourceComposite();
            varDataSource.add(empVarsSet);        
            varDataSource.add(new VarDataSourceStatic());
            StringVarResolver stringVarResolver = new StringVarResolver(varDataSource);
            renderText = stringVarResolver.resolve(renderText);
        }
        // The pattern matches a newline character, so each line of the resolved text goes to
        // renderText as a separate entry.
        String[] lines = renderText.split("\\\n");
        renderText(lines, graphics, centerX, centerY);
        // The selection outline takes precedence; the default outline is drawn only when the item
        // is unselected and has no source data.
        if (selected) {
            renderSelectionBounds(graphics, centerX, centerY);
        } else if (sourceData == null) {
            renderDefaultBounds(graphics, centerX, centerY);
        }
    }

    @Override
    public void readParam(JDialog owner, ResultSet sqlRes) {
        super.readParam(owner, sqlRes);
        try {
            text = Common.bytesToStr(sqlRes.getBytes("BINDATA"));
        } catch (Exception exc) {
        }
    }

    @Override
    public void getParam(BadgeSqlUpdateData updateData) {        
        super.getParam(updateData);
        // The column clause and its parameter are appended together so their positions in the two
        // lists stay aligned.
        updateData.queryStr.add("BINDATA=?");
        updateData.queryParams.add(Common.strToBytes(text));
    }
}
