/*
 * Lets the user pick saved device configurations and write them to one .uconf file. execute()
 * first asks for the target file, then shows this dialog with one checkbox per saved config. The
 * OK and Cancel handlers set result and dispose the dialog, and execute() reads result right after
 * setVisible returns. When OK was accepted, it writes a header with the selection count, followed
 * by each selected config in list order. Both panels use null layouts, so the component listener
 * repositions the buttons and the scroll pane whenever the dialog is shown or resized.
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
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExportDeviceConfDialog extends TCDialog implements ComponentListener {
	/**
	 * Vertical gap in pixels above the label and between checkbox rows; each row advances
	 * checkBoxHeight + dy = 25 pixels.
	 */
	private static final int dy = 5;
	private static final int checkBoxHeight = 20;
	private JPanel centerPanel;
	private JPanel mainPanel;
	private JScrollPane scroll;
    private JButton okButton;
    private JButton cancelButton;
	/**
	 * Number of ticked boxes, recounted on each OK press; it is only used to block an empty
	 * selection.
	 */
	private int count = 0;
    /**
     * Becomes true only through an accepted OK press; execute() returns it once the dialog has
     * closed.
     */
    private boolean result;
	private Vector<DeviceConfCheckBox> checkBoxes;

    public ExportDeviceConfDialog(JFrame xOwner, String windowName) {
    	super(xOwner, windowName);
    	initialize();
    }

    public ExportDeviceConfDialog(JDialog xOwner, String windowName) {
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
		// Only the position is fixed here; updateComponentsLocation sets the size, keeping a 10
		// pixel margin to the right and below (30 + height - 40).
		scroll.setLocation(10, 30);

		JLabel mainLabel = new JLabel(Common.getStr("DeviceConfEditor.SelectConfigsForExportLabel"));
		mainLabel.setBounds(10, dy, 400, checkBoxHeight);
        centerPanel.add(mainLabel);
		centerPanel.add(scroll, BorderLayout.CENTER);
		for (DeviceConf conf : DeviceConf.getSavedDeviceConfs()) {
			checkBoxes.add(new DeviceConfCheckBox(conf));			
		}
		// Rows stack from y = 5 in 25 pixel steps: three configs sit at 5, 30 and 55 and leave y
		// at 80, which becomes the panel height that the scroll pane scrolls over.
		int y = dy;
		for (DeviceConfCheckBox checkBox : checkBoxes) {
			checkBox.setBounds(5, y, 500, checkBoxHeight);
			checkBox.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
			y += checkBoxHeight + dy;
			mainPanel.add(checkBox);
		}
		mainPanel.setSize(410, y);
		mainPanel.setPreferredSize(new Dimension(380, y));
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
    	// Reset before counting so repeated presses don't add up; with nothing ticked the dialog
    	// stays open and result stays false.
    	count = 0;
        for (DeviceConfCheckBox checkBox : checkBoxes) {
			if (checkBox.isSelected()) {
				count++;
			}
		}
    	if (count == 0) {
    		Common.info(this, Common.getStr("DeviceConfEditor.ConfigsNotSelected"));
    		return;
    	}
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
	
	private void updateComponentsLocation() {
		// Right-aligns the buttons from the current width: at 640 pixels Cancel goes to x = 520
		// and OK, 5 pixels to its left, to x = 415.
		cancelButton.setLocation(getWidth() - cancelButton.getWidth() - 20, 0);
		okButton.setLocation(cancelButton.getX() - okButton.getWidth() - 5, 0);
		scroll.setSize(centerPanel.getWidth() - 20, centerPanel.getHeight() - 40);
		scroll.revalidate();
	}
	
	public boolean execute() {
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("DeviceConfEditor.uconfFilesDesc"));
        xFilter.addExtension("uconf");
		KeepPathFileChooser xFileChooser =  new KeepPathFileChooser("ExportDeviceConfDialog.LastDir");
		xFileChooser.setFileFilter(xFilter);
		int r = xFileChooser.showSaveDialog(this);
		if (r != JFileChooser.APPROVE_OPTION) return false;

		File xFile = xFileChooser.getSelectedFile();
		// A name without the uconf extension gets ".uconf" appended, so the written file always
		// carries it.
		if (!"uconf".equals(ExtFileFilter.getExtension(xFile))) {
			xFile = new File(xFile.toString() + ".uconf");
		}
		// The file is chosen before the selection dialog appears; the result flag then decides
		// whether anything is written.
		setVisible(true);
        if (result) {
            int countToSave = 0;
            for (DeviceConfCheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    countToSave++;
                }
            }
            // Recounted because the header must state exactly how many configs follow; the OK
            // handler already rejects an empty selection.
            if (countToSave == 0) return false;
            try {
                FileOutputStream stream = new FileOutputStream(xFile);
                // The header with the count goes first, then the selected configs in checkbox
                // order, matching the import side, which reads the count and then that many
                // configs.
                DeviceConf.writeHeaderToStream(stream, countToSave);
                for (DeviceConfCheckBox checkBox : checkBoxes) {
                    if (checkBox.isSelected()) {
                        checkBox.getDeviceConf().saveConfigToStream(stream);
                    }
                }
                stream.close();
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(this, Common.getStr("DeviceConfEditor.IncorrectFileForExport"));
                return false;
            }
        }
        return result;
	}
}
