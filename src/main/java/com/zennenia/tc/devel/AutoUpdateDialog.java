/*
 * Developer dialog for fetching binary data from the server through ServerBinData and showing the
 * results in a log area. The user picks a FILELIST or FILE type and an id, chooses whether the
 * result goes to a buffer or a named file, and presses go. gdbGo then sets up the download, runs
 * it and logs the byte count. For FILELIST it hands the bytes to decodeFileList, which logs one
 * line per entry. Every exception in that chain becomes a log line instead of propagating.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.ServerBinData;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AutoUpdateDialog extends TCDialog
{
    FilterableComboBox gbdTypeCombo;
    JTextField gbdIdField;

    JRadioButton jdbDstBufferButton;
    JRadioButton jdbDstFileButton;
    JTextField gbdDstFileNameField;

    JScrollPane logScroll;
    JTextArea logArea;

    protected AutoUpdateDialog( JDialog xOwner )
    {
        super( xOwner, "AutoUpdateDialog" );
        
        setSize(1024, 800);
        center();
        
        // Null layout: every component here and in the panel is placed by explicit setBounds pixel
        // coordinates, with the GetBinData panel above the log scroll pane at y=170.
        setLayout(null);
        
        {
            JPanel getBinDataPanel = new JPanel();
            add(getBinDataPanel);
            getBinDataPanel.setBorder( new TitledBorder( "GetBinData" ));
            getBinDataPanel.setBounds(10, 20, 520, 140);
            getBinDataPanel.setLayout(null);
            
            JLabel gbdTypeLabel = new JLabel("Type:");
            getBinDataPanel.add(gbdTypeLabel);
            gbdTypeLabel.setBounds(10, 20, 50, 20);
            gbdTypeCombo = new FilterableComboBox();
            getBinDataPanel.add(gbdTypeCombo);
            gbdTypeCombo.setBounds(60, 20, 300, 20);
            // Only these two enum constants are offered, and gdbGo casts the selected item back to
            // ServerProtocol.BinDataType, so any other item type would throw ClassCastException
            // there, which gdbGo catches and logs.
            gbdTypeCombo.addItem(ServerProtocol.BinDataType.FILELIST);
            gbdTypeCombo.addItem(ServerProtocol.BinDataType.FILE);
            
            JLabel gbdIdLabel = new JLabel("Id:");
            getBinDataPanel.add(gbdIdLabel);
            gbdIdLabel.setBounds(10, 45, 50, 20);
            // The initial text is used as the id unless the user edits it.
            gbdIdField = new TextFieldWithContextMenu("server\\sphinxd\\sphinxd.cfg");
            getBinDataPanel.add(gbdIdField);
            gbdIdField.setBounds(60, 45, 300, 20);

            
            jdbDstBufferButton = new JRadioButton("destination = buffer");
            getBinDataPanel.add(jdbDstBufferButton);
            jdbDstBufferButton.setBounds(10, 70, 350, 20);
            jdbDstFileButton = new JRadioButton("destination = file");
            getBinDataPanel.add(jdbDstFileButton);
            jdbDstFileButton.setBounds(10, 90, 350, 20);
            gbdDstFileNameField = new TextFieldWithContextMenu("test.bin");
            getBinDataPanel.add(gbdDstFileNameField);
            gbdDstFileNameField.setBounds(30, 110, 330, 20);
            JButton gbdGoBuffer = new JButton("go!");
            getBinDataPanel.add(gbdGoBuffer);
            gbdGoBuffer.setBounds(400, 110, 100, 20);
            
            gbdGoBuffer.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent xEvent )
                {
                    gdbGo();
                }
            });
            
            // Grouping makes the two destination buttons exclusive, and preselecting buffer means
            // exactly one is selected when gdbGo checks jdbDstBufferButton; the file name is used
            // whenever buffer is not selected.
            ButtonGroup bg = new ButtonGroup();
            bg.add(jdbDstBufferButton);
            bg.add(jdbDstFileButton);
            jdbDstBufferButton.setSelected(true);
        }
        
        logArea = new TextAreaWithContextMenu();
        logScroll = new JScrollPane(logArea);
        add(logScroll);
        logScroll.setBounds(10, 170, 1000, 550);
    }
    
    /**
     * Rebuilds the whole text on each call by appending the line and a newline to the current
     * contents, so each call costs time in proportion to the log size.
     */
    private void log( String s )
    {
        logArea.setText( logArea.getText() + s + "\n" );
    }
    
    /**
     * Reads the combo, id field and destination choice at click time, so edits take effect on the
     * next press. Any exception from setup, download, getBuffer or decoding is caught and written
     * to the log as its toString, leaving the dialog open.
     */
    private void gdbGo()
    {
        try {
            ServerBinData x = new ServerBinData();
            x.setSource( (ServerProtocol.BinDataType)gbdTypeCombo.getSelectedItem(), gbdIdField.getText() );
            if( jdbDstBufferButton.isSelected() ) {
                x.setDestinationToBuffer();
            }
            else {
                x.setDestinationToFile( gbdDstFileNameField.getText() );
            }
            x.download();
            log("download done");
            byte[] b = x.getBuffer();
            log("data length: " + b.length);
            
            // Identity comparison works because the combo holds the enum constants themselves; for
            // FILE the method ends after the length is logged.
            if( gbdTypeCombo.getSelectedItem() == ServerProtocol.BinDataType.FILELIST ) {
                decodeFileList( b );
            }
            
        } catch(Exception e) {
            log( e.toString() );
        }
    }
    
    /**
     * Parses the downloaded list as consecutive entries of a name string, an int size, a 16-byte
     * block that is read and discarded, and an int flags value, logging one line per entry.
     */
    private void decodeFileList( byte[] b ) throws Exception
    {
        Message buffer = new Message(b.length + 4 + 1);
        buffer.putBin(b);
        // Reading starts at position 4, so the first four bytes are not read as part of an entry.
        buffer.setPosition(4);
        // Stops once the read position reaches the message length; a trailing partial entry makes
        // an extract call throw, which gdbGo catches and logs after the complete entries are
        // already in the log.
        while( buffer.getPosition() < buffer.getMsgLen() ) {
            String name = buffer.extractStr();
            int size = buffer.extractInt();
            buffer.extractBin(16);
            int flags = buffer.extractInt();
            log(name+", size="+size+", flags="+flags);
        }
    }
    
    /**
     * Creates a fresh dialog on every call and shows it; no instance is reused.
     */
    public static void execute( JDialog xOwner )
    {
        AutoUpdateDialog xInstance = new AutoUpdateDialog( xOwner );
        xInstance.setVisible(true);
    }        
}
