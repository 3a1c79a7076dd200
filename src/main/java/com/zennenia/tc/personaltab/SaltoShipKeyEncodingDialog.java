/*
 * Asks the server to assign or update a key for one employee on the configured encoder, and
 * reports progress or errors in a single label. execute reads the encoder id from configuration
 * and the user's key flag and external id from SALTO_USERS, sends the request, then shows the
 * dialog. The reply arrives on another thread and is passed to the GUI thread, where OK closes the
 * dialog and any other result shows an error next to the button. The constructor must build label
 * and cancelButton before execute writes to them.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class SaltoShipKeyEncodingDialog extends TCDialog implements ServerReplyListener {

    private JButton cancelButton;
    private JLabel label;
    private boolean isReplyReceived = false;
    private boolean isEncoderSet = true;
    
    /**
     * ASSIGN and UPDATE are written into the request as the operation code; OK and ERROR are
     * compared against the first int of the reply.
     */
    public static final int SALTO_SHIP_KEY_ENC_ASSIGN = 0;
    public static final int SALTO_SHIP_KEY_ENC_UPDATE = 1;
    public static final int SALTO_SHIP_KEY_ENC_CANCEL = 2;
    public static final int SALTO_SHIP_KEY_ENC_OK = 3;
    public static final int SALTO_SHIP_KEY_ENC_ERROR = 4;
    public static final int SALTO_SHIP_KEY_ENC_ERROR_TIME_OUT = 5;

    public void execute(int empID) {
        SqlConnection xSqlConnection = null;
        try {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_SALTO_SHIP_KEYENC_REQUEST);
            
            boolean isCurrentKeyExists = false;
            String encID = Configuration.get().getValue("SaltoShipEncoder");
            // Without an encoder the error is shown at once and the server is not contacted;
            // isEncoderSet = false also makes both reply handlers ignore anything that arrives
            // later.
            if (encID == null || encID.length() == 0) {
                isEncoderSet = false;
                label.setText(Common.getStr("SaltoShip.KeyEncodingDialog.EncoderNotSet"));
                label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                cancelButton.setVisible(true);
                setVisible(true);
                return;
            }
            
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT CURRENT_KEY_EXISTS, EXT_USER_ID FROM SALTO_USERS WHERE ID="+empID);
            // If no row matches the employee, the method returns before setVisible, so no dialog
            // appears; the finally block still releases the connection.
            if (xSqlRes == null || !xSqlRes.next()) return;

            if (xSqlRes.getInt("CURRENT_KEY_EXISTS") == 1) {
                isCurrentKeyExists = true;
            }
            String extUserID = xSqlRes.getString("EXT_USER_ID");

            // A CURRENT_KEY_EXISTS value of 1 selects UPDATE; any other value selects ASSIGN.
            if (!isCurrentKeyExists) {
                xMessage.putInt(SALTO_SHIP_KEY_ENC_ASSIGN);
            } else {
                xMessage.putInt(SALTO_SHIP_KEY_ENC_UPDATE);
            }

            // The request body is the operation code, then the external user id, then the encoder
            // id, in that order.
            xMessage.putStr(extUserID);
            xMessage.putStr(encID);
  
            // The reply, or the timeout after the 10000 passed here, comes back to this dialog
            // through onReplyReceived or onReplyTimedout.
            Server.get().sendRequest(xMessage, 10000, this);
            
        } catch (Exception x) {
            Common.logException(x);
            Common.error(MainWindow.get(), "onSaltoAssignUpdateKeyButtonClick: " + Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs on every path after the connection is taken, including the early return and
            // exceptions.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        setVisible(true);
    }

    public SaltoShipKeyEncodingDialog(JFrame xOwner) {
        super(xOwner, Common.getStr("SaltoShip.KeyEncodingDialog.Title"));
        setSize(600, 100);
        setResizable(false); 
        center();

        // Absolute layout: each component's bounds are set by hand to fit the fixed 600 by 100
        // size.
        setLayout(null);;

        // The button only closes the dialog; it stays hidden until an error is shown.
        cancelButton = new JButton(Common.getStr("SaltoShip.KeyEncodingDialog.Ok"));
        cancelButton.setBounds(255, 37, 90, 25);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
            }
        });
        add(cancelButton);
        cancelButton.setVisible(false);
        
        label = new JLabel(Common.getStr("SaltoShip.InserKey"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBounds(10, 10, 580, 25);
        add(label);
    }
    
    @Override //Volá se iz jiného vlákna, musíme tedy předat zpracování do hl. vlákna GUI
    public void onReplyReceived(final Message xMessage) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                onReplyReceivedImpl(xMessage);
            }
        });
    }
    
    /**
     * Reads the first int of the reply as the result. For ERROR a second int holds the error code,
     * and code 403 gets the time-out text plus the code. If the reply ends before an expected int,
     * the dialog simply closes.
     */
    private void onReplyReceivedImpl(Message xMessage) {
        if (!isEncoderSet) return;
        try {
            int encodingOperationResult = xMessage.extractInt();
            if (encodingOperationResult == SALTO_SHIP_KEY_ENC_OK) {
                dispose();
            } else if (encodingOperationResult == SALTO_SHIP_KEY_ENC_ERROR) {
                int errorCode = xMessage.extractInt();
                if (errorCode == 403) {
                    label.setText(Common.getStr("SaltoShip.KeyEncodingErrorTimeOut") + " " + Common.getStr("SaltoShip.KeyEncodingDialog.ErrorCode") + " " + errorCode);
                } else {
                    label.setText(Common.getStr("SaltoShip.KeyEncodingError") + " " + Common.getStr("SaltoShip.KeyEncodingDialog.ErrorCode") + " " + errorCode);
                }
                label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                cancelButton.setVisible(true);
            } else {
                label.setText(Common.getStr("SaltoShip.KeyEncodingError"));
                label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                cancelButton.setVisible(true);
            }
        } catch (Message.EndOfBufferException ex) {
            dispose();
        }
    }
    
    @Override
    public void onReplyTimedout() {
        // Shows the time-out message on the GUI thread unless the encoder was missing, in which
        // case the not-set error already on screen stays.
        if (!isReplyReceived && isEncoderSet) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    label.setText(Common.getStr("SaltoShip.KeyEncodingErrorTimeOut"));
                    label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                    cancelButton.setVisible(true);
                }
            });
        }
    }
    
}
