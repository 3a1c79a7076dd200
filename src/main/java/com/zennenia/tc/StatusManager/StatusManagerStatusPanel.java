/*
 * Displays one status entity as a row: a colored square and caption on the left, the current
 * status message in the middle, and a button on the right that opens the extended status dialog.
 * setModule chooses the entity and refreshes the row. A change listener registered in the
 * constructor refreshes it again on global changes, or when the notified entity is the same object
 * as the current one. The square's color is read at paint time, so updateStatus only needs to
 * repaint it.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusManagerStatusPanel extends JPanel
{
	protected Icon statusIcon;
	protected JLabel statusIconLabel;
	protected JLabel statusLabel;
	protected JLabel statusField;
	protected JButton extendedStatusButton;

	protected StatusManagerDataHolder m_xDataHolder;
	protected StatusManagerDataHolder.StatusEntity module;

	public StatusManagerStatusPanel()
	{
		setLayout(new BorderLayout());
		JPanel leftPanel = new JPanel();
		// With a null layout, the icon and caption are placed by the absolute bounds set below,
		// inside the 80x20 area.
		leftPanel.setLayout(null);
		leftPanel.setPreferredSize(new Dimension(80, 20));

		statusIcon = new Icon() {
			private int width = 16;
			private int height = 16;
			private BasicStroke stroke = new BasicStroke(4);

			// Fills a 14x14 square inset by one pixel with the module's color, or white when no
			// module is set, then outlines it in black. Drawing on a copy of the Graphics keeps
			// the color change out of other painting.
			public void paintIcon( Component c, Graphics g, int x, int y ) {
				Color color;
				if (module!=null)
					color = module.getColor();
				else
					color = Color.white;
				Graphics2D g2d = (Graphics2D)g.create();
				g2d.setColor(color);
				g2d.fillRect(x+1, y+1, width-2, height-2);
				g2d.setColor(Color.black);
				g2d.drawRect(x+1, y+1, width-2, height-2);
				g2d.dispose();
			}

			public int getIconWidth() { return width; }
			public int getIconHeight() { return height; }
		};

		statusIconLabel = new JLabel();
		statusIconLabel.setBounds(5,0,20,20);
		statusIconLabel.setIcon(statusIcon);

		statusLabel = new JLabel(Common.getStr("ServerModuleStatusPanel.Label"));
		statusLabel.setBounds(30,0,60,20);
		leftPanel.add(statusLabel);
		leftPanel.add(statusIconLabel);

		statusField = new JLabel();
		statusField.setBorder(BorderFactory.createLineBorder(new Color(0,0,0), 1));
		statusField.setHorizontalAlignment(SwingConstants.CENTER);

		extendedStatusButton = new JButton("...");
		extendedStatusButton.setPreferredSize(new Dimension(30, 20));
		extendedStatusButton.setToolTipText(Common.getStr("ServerModuleStatusPanel.ExtendedInfo.ToolTip"));
		extendedStatusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { onExtendedStatusButtonClick(); }
		});

		add(leftPanel, BorderLayout.LINE_START);
		add(statusField, BorderLayout.CENTER);
		add(extendedStatusButton, BorderLayout.LINE_END);

		Database.getServerStatusDataHolder().addChangeListener(new StatusManagerChangeListener() {
			public void onGlobalDataChange() { updateStatus(); }
			// Runs on whichever thread sends the notification, and entities are compared by
			// identity rather than by typeId and id.
			public void onModuleStateChanged(StatusManagerDataHolder.StatusEntity se) { if (se == module) updateStatus(); }
			} );

	}

	public void setModule(StatusManagerDataHolder.StatusEntity newModule)
	{
		module = newModule;
		updateStatus();
	}

	private void updateStatus()
	{
		if( module == null )
			statusField.setText(Common.getStr("ServerModuleStatus.Status.Unknown"));
		else
			statusField.setText(module.getCurrentStatusMsg());
		statusIconLabel.repaint();
	}

	private void onExtendedStatusButtonClick()
	{
		// A fresh dialog is made on each click; with no module set, execute disposes it at once.
		StatusManagerExtendedStatusDialog dialog = new StatusManagerExtendedStatusDialog(MainWindow.get(), Common.getStr("ServerModuleExtendedStatusDialog.Title"));
		dialog.execute(module);
	}

}
