/*
 * Shows one module's status in a row: a painted square colored by module.getColor(), or white when
 * there is no module, a caption, a bordered field with the current status message, and a "..."
 * button that opens ServerModuleExtendedStatusDialog for the module. setModule stores the entity
 * and refreshes the row. A listener added in the constructor also refreshes it on any global
 * change, or when the changed entity is the same object as module.
 */
package com.zennenia.tc.ServerStatus;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.ServerStatusDataHolder;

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

public class ServerModuleStatusPanel extends JPanel {
	
	protected Icon statusIcon;
	protected JLabel statusLabel;
	protected JLabel statusField;
	protected JButton extendedStatusButton;
	protected ServerStatusDataHolder m_xDataHolder;
	protected ServerStatusDataHolder.StatusEntity module;
	
	public ServerModuleStatusPanel() {	
		setLayout(new BorderLayout());
		
		JPanel leftPanel = new JPanel();
		// With a null layout, the icon label and caption are placed by setBounds inside the 80x20
		// preferred area.
		leftPanel.setLayout(null);
		leftPanel.setPreferredSize(new Dimension(80,20));
		
		// module is read on every paint, so the repaint in updateStatus is enough to recolor the
		// square.
		statusIcon = new Icon() {   
			private int width = 16;
			private int height = 16;
			private BasicStroke stroke = new BasicStroke(4.0f);
			
		    public void paintIcon(Component c, Graphics g, int x, int y) {
		    	Color color;
		    	if(module != null)
		    		color = module.getColor();
		    	else color = Color.WHITE;
		        
		    	// Draws on a copy of the Graphics, so the color changes do not carry over to the
		    	// caller; the copy is disposed afterwards.
		    	Graphics2D g2d = (Graphics2D)g.create();
		    	g2d.setColor(color);
		    	// Both the fill and the outline are inset by 1 pixel, giving a 14x14 square inside
		    	// the 16x16 icon.
		    	g2d.fillRect(x+1, y+1, width-2, height-2);
		        g2d.setColor(Color.BLACK);
		        g2d.drawRect(x+1, y+1, width-2, height-2);
		        g2d.dispose();
		    }
		    
		    public int getIconWidth() { return width; }   
		    public int getIconHeight() { return height; }
		};
		
		JLabel statusIconLabel = new JLabel();
		statusIconLabel.setBounds(5, 0, 20, 20);
		statusIconLabel.setIcon(statusIcon);
		
		statusLabel = new JLabel(Common.getStr("ServerModuleStatusPanel.Label"));
		statusLabel.setBounds(30, 0, 60, 20);
		
		leftPanel.add(statusLabel);
		leftPanel.add(statusIconLabel);
				
		statusField = new JLabel();
		statusField.setBorder(BorderFactory.createLineBorder(new Color(0,0,0), 1));
		statusField.setHorizontalAlignment(SwingConstants.CENTER);
		
		extendedStatusButton = new JButton("...");
		extendedStatusButton.setPreferredSize(new Dimension(30,20));
		extendedStatusButton.setToolTipText(Common.getStr("ServerModuleStatusPanel.ExtendedInfo.ToolTip"));		
		extendedStatusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onExtendedStatusButtonClick();
			}
		});
		
		add(leftPanel, BorderLayout.LINE_START);
		add(statusField, BorderLayout.CENTER);	
		add(extendedStatusButton, BorderLayout.LINE_END);	
	
		// Unlike the dialog, these callbacks call updateStatus directly without invokeLater. A
		// module change is matched by object reference, not by typeId and id.
		Database.getServerStatusDataHolder().addChangeListener(new ServerStatusChangeListener() {
			public void onGlobalDataChange() {
				updateStatus();
			}

			public void onModuleStateChanged(ServerStatusDataHolder.StatusEntity se) {
				if(se == module)
					updateStatus();
			}
			
		});
	}
	
	public void setModule(ServerStatusDataHolder.StatusEntity m) {
        module = m;
        updateStatus();
	}

	/**
	 * Uses the same word splitting and '$' translation as the dialog. For example, "$Ready now"
	 * becomes getStr("Ready") followed by " now".
	 */
	private String buildMsgString(String str) {
                
        StringBuffer strBuf = new StringBuffer();
        String[] subStrings = str.split(" ");
     
        if(subStrings.length > 0) {
        	for(String s : subStrings) {
        		if(s.length() > 0 && s.charAt(0) == '$') {
        			StringBuffer sb = new StringBuffer();
        			sb.append(s);
        			sb.deleteCharAt(0);
        			String ss = Common.getStr(sb.toString());
        			strBuf.append(ss);
        		} else strBuf.append(s);
        		strBuf.append(" ");
        	}
        	strBuf.setLength(strBuf.length()-1);
        } else {
        	if(str.charAt(0) == '$') {
        		strBuf.append(str);
        		strBuf.deleteCharAt(0);
        		String s = Common.getStr(strBuf.toString());
                strBuf.setLength(0);
        		strBuf.append(s);
        	} else return str;
        }
        return strBuf.toString();
	}
	
	/**
	 * Repaints first so the icon color follows the module. When there is no module, the localized
	 * "unknown" text is shown instead of a message.
	 */
	private void updateStatus() {
		repaint();
		if(module == null)
			statusField.setText(Common.getStr("ServerModuleStatus.Status.Unknown"));
		else statusField.setText(buildMsgString(module.getCurrentStatusMsg()));
	}
	
	private void onExtendedStatusButtonClick() {
        // A new dialog is created on each click. If module is null, execute returns without
        // sending a message or showing the dialog.
        ServerModuleExtendedStatusDialog dialog = new ServerModuleExtendedStatusDialog(MainWindow.get(), Common.getStr("ServerModuleExtendedStatusDialog.Title") );
        dialog.execute( module );
	}

}
