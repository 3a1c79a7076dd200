/*
 * Developer dialog that drives a policy delegation exchange with the server over async messages.
 * Two buttons send async code 152 with 0 or 1. The constructor registers the dialog for incoming
 * code 153, and onAsyncReceived decodes each such message, shows its fields in the log area and
 * copies its ticket and type into the reply form. The form then builds an async 154 reply in a
 * NORMAL or ESCORT layout from the field values. The ticket field links a received request to the
 * reply sent for it.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class DelegationUi extends TCDialog implements ServerAsyncListener
{
    /**
     * Replaced wholesale by each received message, so it shows only the latest one.
     */
    JTextArea logArea;
    
    /**
     * Filled from every received message and parsed as an int when a reply is sent.
     */
    JTextField ticketField;
    JRadioButton normalTypeButton;
    JTextField normalResultCodeField;
    JTextField normalRuleFlag2Field;
    JTextField normalRuleFlag3Field;
    JTextField normalRuleFlag4Field;
    JTextField normalEscortRuleField;
    JRadioButton escortTypeButton;
    JCheckBox escortResultCheck;
    
    private DelegationUi( JDialog xOwner )
    {
        super( xOwner, "DelegationUi" );
        
        setSize(645, 540);
        center();
        setResizable(false);
        // All components use absolute bounds within this fixed-size, non-resizable window.
        setLayout(null);
        
        logArea = new TextAreaWithContextMenu();
        JScrollPane scroll = new JScrollPane(logArea);
        add(scroll);
        scroll.setBounds(10, 10, 800, 250);
        
        
        JButton stopButton = new JButton("Send SetPolicyDelegation(0)");
        add(stopButton);
        stopButton.setBounds(10, 270, 200, 20);
        stopButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent )
            {
                onStopButtonClick();
            }            
        });
        
        JButton startButton = new JButton("Send SetPolicyDelegation(1)");
        add(startButton);
        startButton.setBounds(220, 270, 200, 20);
        startButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent )
            {
                onStartButtonClick();
            }            
        });
        
        JPanel sendResultPanel = new JPanel();
        add(sendResultPanel);
        sendResultPanel.setBounds(10, 300, 610, 200);
        sendResultPanel.setBorder( new TitledBorder( "Send PolicyReply" ));
        sendResultPanel.setLayout(null);
        
        JLabel ticketLabel = new JLabel("ticket:");
        sendResultPanel.add(ticketLabel);
        ticketLabel.setBounds( 20, 20, 70, 20 );
        ticketField = new TextFieldWithContextMenu();
        sendResultPanel.add(ticketField);
        ticketField.setBounds( 90, 20, 100, 20 );

        normalTypeButton = new JRadioButton("NORMAL");
        sendResultPanel.add(normalTypeButton);
        normalTypeButton.setBounds(20, 50, 100, 20);
        JLabel normalResultCodeLabel = new JLabel("Result code:");
        sendResultPanel.add(normalResultCodeLabel);
        normalResultCodeLabel.setBounds(200, 50, 100, 20);
        // Starts at the value the allow button sets, so a fresh dialog defaults to the allow
        // result code.
        normalResultCodeField = new TextFieldWithContextMenu("255");
        sendResultPanel.add(normalResultCodeField);
        normalResultCodeField.setBounds(300, 50, 50, 20);
        JButton normalAllowResultButton = new JButton("allow");
        sendResultPanel.add(normalAllowResultButton);
        normalAllowResultButton.setBounds(350, 50, 100, 20);
        normalAllowResultButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent )
            {
                onNormalAllowButtonClick();
            }
        });
        JButton normalDenyResultButton = new JButton("deny");
        sendResultPanel.add(normalDenyResultButton);
        normalDenyResultButton.setBounds(450, 50, 100, 20);
        normalDenyResultButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent )
            {
                onNormalDenyButtonClick();
            }
        });
        
        JLabel normalRuleFlag2Label = new JLabel("flags2:");
        sendResultPanel.add(normalRuleFlag2Label);
        normalRuleFlag2Label.setBounds(200, 80, 50, 20);
        normalRuleFlag2Field = new TextFieldWithContextMenu("0");
        sendResultPanel.add(normalRuleFlag2Field);
        normalRuleFlag2Field.setBounds(250, 80, 50, 20);
        JLabel normalRuleFlag3Label = new JLabel("flags3:");
        sendResultPanel.add(normalRuleFlag3Label);
        normalRuleFlag3Label.setBounds(350, 80, 50, 20);
        normalRuleFlag3Field = new TextFieldWithContextMenu("0");
        sendResultPanel.add(normalRuleFlag3Field);
        normalRuleFlag3Field.setBounds(400, 80, 50, 20);
        JLabel normalRuleFlag4Label = new JLabel("flags4:");
        sendResultPanel.add(normalRuleFlag4Label);
        normalRuleFlag4Label.setBounds(500, 80, 50, 20);
        normalRuleFlag4Field = new TextFieldWithContextMenu("0");
        sendResultPanel.add(normalRuleFlag4Field);
        normalRuleFlag4Field.setBounds(550, 80, 50, 20);
        
        JLabel normalEscortRuleLabel = new JLabel("escort rule id:");
        sendResultPanel.add(normalEscortRuleLabel);
        normalEscortRuleLabel.setBounds(200, 110, 100, 20);
        normalEscortRuleField = new TextFieldWithContextMenu("0");
        sendResultPanel.add(normalEscortRuleField);
        normalEscortRuleField.setBounds(300, 110, 100, 20);
        
        escortTypeButton = new JRadioButton("ESCORT");
        sendResultPanel.add(escortTypeButton);
        escortTypeButton.setBounds(20, 140, 100, 20);
        escortResultCheck = new JCheckBox("canEscort");
        sendResultPanel.add(escortResultCheck);
        escortResultCheck.setBounds(200, 140, 100, 20);
        // canEscort starts checked, so an ESCORT reply sends 1 unless the user clears it.
        escortResultCheck.setSelected(true);
        
        JButton sendResultButton = new JButton("Send");
        sendResultPanel.add(sendResultButton);
        sendResultButton.setBounds(400, 170, 200, 20);
        sendResultButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent )
            {
                onSendResultButtonClick();
            }
        });
        
        // Only one reply type can be selected at a time; NORMAL stays selected until a received
        // message or the user changes it.
        ButtonGroup bg = new ButtonGroup();
        bg.add(normalTypeButton);
        bg.add(escortTypeButton);
        normalTypeButton.setSelected(true);
        
        // Registers this dialog for async code 153 on the shared Server instance; from then on
        // each such message is passed to onAsyncReceived.
        Server.get().addAsyncListener(153, this);
    }
    
    public static void execute( JDialog xOwner )
    {
        DelegationUi dialog = new DelegationUi( xOwner );
        dialog.setVisible(true);
    }
    
    /**
     * Sends async code 152 carrying a single int 0; onStartButtonClick differs only in sending 1.
     * A send failure only prints a stack trace and is not shown in the dialog.
     */
    private void onStopButtonClick()
    {
        try {
            Message m = new Message();
            m.putAsyncHeader( 152 );
            m.putInt(0);
            Server.get().sendAsync( m );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void onStartButtonClick()
    {
        try {
            Message m = new Message();
            m.putAsyncHeader( 152 );
            m.putInt(1);
            Server.get().sendAsync( m );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only changes the result code field; nothing is sent until Send is pressed.
     */
    public void onNormalAllowButtonClick()
    {
        normalResultCodeField.setText("255");
    }
    
    /**
     * Puts 4 in the result code field, the value used for a deny reply.
     */
    public void onNormalDenyButtonClick()
    {
        normalResultCodeField.setText("4");
    }
    
    /**
     * Builds the async 154 reply from the form. The NORMAL layout is a ticket int, type 1, a
     * result code int, three flag bytes and an escort rule id int. The ESCORT layout is a ticket
     * int, type 2 and one byte. A field that does not parse as an integer throws
     * NumberFormatException before sendAsync, so nothing is sent and the trace is printed.
     */
    public void onSendResultButtonClick()
    {
        try {
            Message m = new Message();
            m.putAsyncHeader( 154 );
            if( normalTypeButton.isSelected() ) {
                m.putInt( Integer.parseInt(ticketField.getText().trim()) );
                m.putInt(1);    // type
                m.putInt( Integer.parseInt(normalResultCodeField.getText().trim()) );
                // The cast keeps only the low eight bits, so 300 in flags2 goes out as 44 and -1
                // goes out as 0xFF.
                m.putByte( (byte)Integer.parseInt(normalRuleFlag2Field.getText().trim()) );
                m.putByte( (byte)Integer.parseInt(normalRuleFlag3Field.getText().trim()) );
                m.putByte( (byte)Integer.parseInt(normalRuleFlag4Field.getText().trim()) );
                m.putInt( Integer.parseInt(normalEscortRuleField.getText().trim()) );
            }
            else if( escortTypeButton.isSelected() ) {
                m.putInt( Integer.parseInt(ticketField.getText().trim()) );
                m.putInt(2);    // type
                // canEscort is encoded as byte 1 when checked and 0 when not.
                m.putByte( (byte)(escortResultCheck.isSelected()? 1 : 0) );
            }
            else {
                // With neither type selected, nothing is sent.
                return;
            }
            Server.get().sendAsync( m );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a code 153 message: ticket and type ints come first. Type 1 follows with an 8-byte
     * key, empId int, dir byte, ap int and extraReader byte. Type 2 follows with an 8-byte key and
     * an expRuleId int. For types 1 and 2 the matching radio button is selected, so pressing Send
     * answers this request in the same layout. Any other type logs only ticket, type and an
     * unknown-type line.
     */
    @Override
    public void onAsyncReceived( Message xMessage )
    {
        try {
            int ticket = xMessage.extractInt();
            int type = xMessage.extractInt();
            
            // Set before the type is examined, so even an unknown type updates the ticket used by
            // the next reply.
            ticketField.setText( Integer.toString(ticket) );
            
            StringBuffer sb = new StringBuffer();
            sb.append("ticket=").append(ticket).append("\n");
            sb.append("type=").append(type).append("\n");
            
            if( type == 1 ) {
                sb.append("NORMAL type").append("\n");
                normalTypeButton.setSelected(true);
                
                byte[] key = xMessage.extractBin(8);
                sb.append("key=").append(Common.keyToStr(key)).append("\n");
                
                int empId = xMessage.extractInt();
                sb.append("empId=").append(empId).append("\n");
                
                int dir = xMessage.extractByte();
                sb.append("dir=").append(dir).append("\n");
                
                int ap = xMessage.extractInt();
                sb.append("ap=").append(ap).append("\n");
                
                int extraReader = xMessage.extractByte();
                sb.append("extraReader=").append(extraReader).append("\n");
            }
            else if( type == 2 ) {
                sb.append("ESCORT type").append("\n");
                escortTypeButton.setSelected(true);
                
                byte[] key = xMessage.extractBin(8);
                sb.append("key=").append(Common.keyToStr(key)).append("\n");
                
                int expRuleId = xMessage.extractInt();
                sb.append("expRuleId=").append(expRuleId).append("\n");
            }
            else {
                sb.append("Unknown type").append("\n");
            }
            
            // Replaces the log instead of appending to it. If the message is cut short, an extract
            // call throws and the log is left unchanged while the trace is printed. The ticket
            // field and radio button may already have changed by then.
            logArea.setText( sb.toString() );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
