/*
 * Reads device configurations from a .uconf file and lets the user choose which ones to store.
 * execute() opens the file, reads the count header and then that many configs, and builds one
 * checkbox per config. While building, it compares each config with the saved ones, disabling
 * exact duplicates and proposing a free name when a name clashes. It then shows the dialog, whose
 * OK and Cancel handlers set result and dispose it. After OK, each enabled, ticked config is
 * stored through saveConfigToSql under its proposed or original name.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImportDeviceConfDialog extends TCDialog implements ComponentListener {
	private static final int dy = 5;
	private static final int checkBoxHeight = 20;
	private JPanel centerPanel;
	private JPanel mainPanel;
	private JScrollPane scroll;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * True only after OK. Here OK accepts even an empty selection, in which case nothing is saved
     * and execute() still returns true.
     */
    private boolean result;
	private Vector<DeviceConfCheckBox> checkBoxes;

    public ImportDeviceConfDialog(JFrame xOwner, String windowName) {
    	super(xOwner, windowName);
    	initialize();
    }

    public ImportDeviceConfDialog(JDialog xOwner, String windowName) {
    	super(xOwner, windowName);
    	initialize();
    }

    private void initialize() {
        setLayout(new BorderLayout());

        setResizable(true);
        setMinimumSize(new Dimension(420, 300));
        setPreferredSize(new Dimension(640, 480));
        
        checkBoxes = new Vector<DeviceConfCheckBox>();

        centerPanel = new JPanel();
        centerPanel.setLayout(null);
		add(centerPanel, BorderLayout.CENTER);

		mainPanel = new JPanel();
		mainPanel.setLayout(null);
		scroll = new JScrollPane(mainPanel);
		scroll.setLocation(10, 30);

		JLabel mainLabel = new JLabel(Common.getStr("DeviceConfEditor.SelectConfigsForImportLabel"));
		mainLabel.setBounds(10, dy, 400, checkBoxHeight);
        centerPanel.add(mainLabel);
		centerPanel.add(scroll, BorderLayout.CENTER);
		mainPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());

        JPanel southPanel = new JPanel();
        southPanel.setLayout(null);
        southPanel.setPreferredSize(new Dimension(400, 35));
        add(southPanel, BorderLayout.SOUTH);

        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setSize(100,25);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkButtonPressed();
            }
        });
        southPanel.add(okButton);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setSize(100, 25);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelButtonPressed();
            }
        });
        southPanel.add(cancelButton);

        setSize(640, 480);
        center();
        addComponentListener(this);

        result = false;
    }

    private void onOkButtonPressed() {
        result = true;
        dispose();
    }

    private void onCancelButtonPressed() {
        result = false;
        dispose();
    }

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
		updateComponentsLocation();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		updateComponentsLocation();
	}
	
	/**
	 * Same geometry as the export dialog: the buttons are right-aligned 20 and 5 pixels apart, and
	 * the scroll pane fills the center panel less 20 by 40 pixels.
	 */
	private void updateComponentsLocation() {
		cancelButton.setLocation(getWidth() - cancelButton.getWidth() - 20, 0);
		okButton.setLocation(cancelButton.getX() - okButton.getWidth() - 5, 0);
		scroll.setSize(centerPanel.getWidth() - 20, centerPanel.getHeight() - 40);
		scroll.revalidate();
	}
	
	public boolean execute() {
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("DeviceConfEditor.uconfFilesDesc"));
        xFilter.addExtension("uconf");
		KeepPathFileChooser xFileChooser =  new KeepPathFileChooser("ImportDeviceConfDialog.execute.LastDir");
		xFileChooser.setFileFilter(xFilter);
		int r = xFileChooser.showOpenDialog(this);
		if (r != JFileChooser.APPROVE_OPTION) return false;

		File xFile = xFileChooser.getSelectedFile();
		// A chosen name without the uconf extension gets it appended, so picking "setup" opens
		// "setup.uconf".
		if (!"uconf".equals(ExtFileFilter.getExtension(xFile))) {
			xFile = new File(xFile.toString() + ".uconf");
		}
		try (FileInputStream stream = new FileInputStream(xFile)) {
			// The header gives how many configs follow; each new DeviceConf reads from the same
			// stream, so the loop depends on that count to know when to stop.
			int count = DeviceConf.readHeaderFromStream(stream);
			// Clearing the list here, and the panel below, lets execute() run again on the same
			// dialog without leaving stale rows.
			checkBoxes.clear();
			for (int i = 0; i < count; i++) {
				checkBoxes.add(new DeviceConfCheckBox(new DeviceConf(stream)));
			}
			mainPanel.removeAll();
			int y = dy;
			for (DeviceConfCheckBox checkBox : checkBoxes) {
				checkBox.setBounds(5, y, 500, checkBoxHeight);
				checkBox.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
				y += checkBoxHeight + dy;
				mainPanel.add(checkBox);
				// After the scan, each variable holds the last saved config that matches by data
				// (equals) or by name (toString), or null if none matched.
				DeviceConf dataEquals = null;
				DeviceConf nameEquals = null;
				for (DeviceConf conf : DeviceConf.getSavedDeviceConfs()) {
					if (checkBox.getDeviceConf().equals(conf)) {
						dataEquals = conf;						
					}
					if (checkBox.getDeviceConf().toString().equals(conf.toString())) {
						nameEquals = conf;
					}
				}
				if (dataEquals != null) {
					// Exact data duplicates are shown disabled and unticked, and the save loop
					// skips disabled boxes.
					checkBox.setEnabled(false);
					checkBox.setSelected(false);
					String text;
					// The same object means the matching config also has the imported name, so no
					// name is shown; otherwise the tip names the saved copy.
					if (dataEquals == nameEquals) {
						text = Common.getStr("DeviceConfEditor.CurrentlyInSystem");
					} else {
						text = String.format(Common.getStr("DeviceConfEditor.CurrentlyInSystemWithName"), dataEquals.toString());
					}
					checkBox.setRightTip(text);
					checkBox.setToolTipText(text);
				} else {
					checkBox.setEnabled(true);
					// A name taken by a saved config, or equal to DeviceConf.customName, starts
					// unticked with a proposed rename; the user may still tick it.
					if ((nameEquals != null) || checkBox.getDeviceConf().toString().equals(DeviceConf.customName)) {	
						checkBox.setSelected(false);
						// look for a "_<n>" suffix not used by saved or imported configs
						for (int n = 2; ; n++) {
							// Example: importing "Foo" while "Foo" and "Foo_2" are saved rejects
							// Foo_2 and settles on Foo_3.
							String newName = checkBox.getDeviceConf().toString() + "_" + n;
							boolean finish = true;
				    		for (DeviceConf conf : DeviceConf.getSavedDeviceConfs()) {
				    			if (newName.equals(conf.toString())) {
				    				finish = false;
				    				break;
				    			}
				    		}	
				    		if (finish) {
				    			// Other imported rows block a candidate by their original name or
				    			// by a rename already given to an earlier row, so two clashing
				    			// imports get distinct suffixes.
				    			for (DeviceConfCheckBox conf : checkBoxes) {
				    				if (conf == checkBox) {
				    					continue;
				    				}
				    				if (conf.getDeviceConf().toString().equals(newName)) {
				    					finish = false;
				    					break;
				    				}
				    				if (conf.getRenamed().equals(newName)) {
				    					finish = false;
				    					break;
				    				}
				    			}
				    		}
				    		if (finish) {
				    			checkBox.setRenamed(newName);
				    			checkBox.setRightTip(String.format(Common.getStr("DeviceConfEditor.WillBeRenamed"), newName));
				    			break;
				    		}							
						}
					} else {
						// No conflict of any kind, so the config is ticked by default.
						checkBox.setSelected(true);
					}
				}
			}
			mainPanel.setSize(410, y);
			mainPanel.setPreferredSize(new Dimension(380, y));
		} catch (Exception xE) {
			// Any read failure ends execute() with false and no message, and the dialog is never
			// shown.
			return false;
		}
		
		// execute() reads result right after this call, so the flag set by the OK or Cancel
		// handler decides whether anything is saved.
		setVisible(true);
		
        if (result) {
    		try {
    			for (DeviceConfCheckBox checkBox : checkBoxes) {
    				if (checkBox.isEnabled() && checkBox.isSelected()) {
    					// A non-empty rename becomes the stored name; otherwise the config keeps
    					// its imported name.
    					if (checkBox.getRenamed().length() != 0) {
    						checkBox.getDeviceConf().saveConfigToSql(checkBox.getRenamed());
    					} else {
    						checkBox.getDeviceConf().saveConfigToSql(checkBox.getDeviceConf().toString());
    					}
    				}
    			}
    		} catch (Exception xE) {
    			return false;
    		}
        }
        return result;
	}
}
