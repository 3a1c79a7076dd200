/*
 * A 0 to 100 progress bar that prints the rounded percentage and colours it dark red up to 35,
 * olive up to 80 and dark green above; e.g. 35.4 rounds to 35 (red), 35.5 to 36 (olive).
 */
package com.zennenia.tc.hwtab;

import java.awt.Color;

import javax.swing.JProgressBar;

public class ConnQualBar extends JProgressBar {

    public void setValue(double fVal) {
        int iVal = (int) (fVal + 0.5);
        super.setValue(iVal);
        super.setString(iVal + "%");
        if (iVal <= 35) setForeground(qualColor0);
        else if (iVal <= 80) setForeground(qualColor1);
        else setForeground(qualColor2);

    }

    Color qualColor0;
    Color qualColor1;
    Color qualColor2;

    public ConnQualBar() {
        super(0, 100);
        super.setStringPainted(true);
        qualColor0 = new Color(100, 0, 0);
        qualColor1 = new Color(150, 150, 0);
        qualColor2 = new Color(0, 100, 0);
    }
}
