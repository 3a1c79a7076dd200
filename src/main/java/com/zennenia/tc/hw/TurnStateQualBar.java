/*
 * Progress bar that shows connection quality as a rounded percentage from 0 to 100, coloured dark
 * red up to 35, olive up to 80 and dark green above.
 */
package com.zennenia.tc.hw;

import java.awt.Color;

import javax.swing.JProgressBar;

public class TurnStateQualBar extends JProgressBar
{
	Color qualColor0;
	Color qualColor1;
	Color qualColor2;

	public void setValue(double fVal)
	{
		// Rounds half up; for example, 35.4 gives 35 and 35.5 gives 36.
		int iVal = (int)(fVal + 0.5);
		
		super.setValue(iVal);
		super.setString(iVal + "%");

		if(iVal <= 35)
			setForeground(qualColor0);
		else if(iVal <= 80)
			setForeground(qualColor1);
		else
			setForeground(qualColor2);
	}
	
	public TurnStateQualBar()
	{
		super(0, 100);
		super.setStringPainted(true);

		qualColor0 = new Color(100, 0, 0);
		qualColor1 = new Color(150, 150, 0);
		qualColor2 = new Color(0, 100, 0);
	}
}
