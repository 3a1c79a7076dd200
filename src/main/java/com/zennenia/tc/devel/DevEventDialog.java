/*
 * Developer dialog with one button that builds a device event message locally and passes it
 * straight to DevEventManager's onAsyncReceived, bypassing the server, so event handling can be
 * exercised. The dialog is a lazily created singleton owned by MainWindow.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.server.Message;

import java.util.Date;

import javax.swing.JButton;

public class DevEventDialog extends TCDialog
{
    private static DevEventDialog instance = null;
    
    private DevEventDialog()
    {
        super( MainWindow.get(), "Device event dialog");
        
        setSize(500, 400);
        setResizable( true );
        setLayout(null);
                
        JButton xEventSend = new JButton("send event");
        xEventSend.setBounds( 10, 10, 40, 20 );
        add(xEventSend);
        xEventSend.addActionListener( e -> sendEvent() );
    }
    
    /**
     * Creates the dialog on the first call and reuses it afterwards, showing it and requesting
     * focus each time.
     */
    public static void execute()
    {
        if( instance == null ) {
            instance = new DevEventDialog();
        }

        if( instance != null ) {
            instance.setVisible( true );
            instance.requestFocus();
        }
    }
    
    private void sendEvent()
    {
        // Writes a byte 0, the current date-time, three ints and an 18-byte block, in that order.
        Message xMessage = new Message( 43 );
        try
        {
            xMessage.putByte( (byte)0 );
            xMessage.putDatetime( new Date() );
            xMessage.putInt( 2 );
            xMessage.putInt( 1878 );
            xMessage.putInt( 4 );
            
            byte[] data = new byte[] {(byte)0xFE, 0x06, 0x00, 0x02, 0x02, 0x00, 0x00, 0x00, 0x00, 0x0D, 0x18, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00 };
            xMessage.putBin( data );
            
            // Moves the read position to 4 so extraction begins at that offset instead of after
            // the last written byte.
            xMessage.setPosition(4);
            System.out.println( "before send" );
            
            DevEventManager.get().onAsyncReceived( xMessage );
        }
        catch( Message.EndOfBufferException xMEOBE )
        {
            xMEOBE.printStackTrace();
        }
        
    }
}
