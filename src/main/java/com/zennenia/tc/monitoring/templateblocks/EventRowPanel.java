/*
 * Shows one event as a single label line: the date and time, the access point id in parentheses,
 * then the event text. Separators are added only between parts that are present, and the line is
 * drawn in the error color when getAtt() is true.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EventRowPanel extends JPanel
{
    JLabel field;

    public EventRowPanel()
    {
        setLayout(new BorderLayout());
        field = new JLabel();
        add(field, BorderLayout.CENTER);
        setSize(10, 20);
    }

    public void setEvent(EventItem xEvent)
    {
        // For example, a date, access point 5 and text "X" give "date (5): X". Without a date this
        // becomes "(5): X", and with only the text it is just "X".
        StringBuffer sb = new StringBuffer();
        Date xLogTime = xEvent.getDate();
        if(xLogTime != null)
        {
            sb.append(Common.formatDatetime(xLogTime));
        }
        int iAp = xEvent.getAp();
        if(iAp > 0)
        {
            if(sb.length() > 0) sb.append(" ");
            sb.append("(");
            sb.append(Integer.toString(iAp));
            sb.append(")");
        }
        String sText = xEvent.getMonEventStr();
        if(sText != null && sText.length() > 0)
        {
            if(sb.length() > 0) sb.append(": ");
            sb.append(sText);
        }
        field.setText(sb.toString());
        field.setForeground(xEvent.getAtt() ? ColorHandler.ForegroundColor.ERROR.getColor() : ColorHandler.ForegroundColor.THEME_FONT.getColor());
    }
}
