/*
 * Encodes a key for one employee by sending a key-encoding request to the server, then blocks the
 * thread running executeImpl until a reply or timeout callback arrives. executeImpl reads the
 * encoder ID from configuration and the employee's key flag and EXT_USER_ID from SALTO_USERS; it
 * chooses ASSIGN when no key exists and UPDATE otherwise. Each callback sets isWaitOver under
 * replyMutex and notifies, which releases executeImpl. A successful reply is converted to a UID
 * and passed on through fireKeyUpdated.
 */
package com.zennenia.tc.personal.lockkey.saltokeymanager;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractUpdateTask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.DebugTrace;

import java.sql.ResultSet;

public class SaltoKeyUpdateTask 
extends LockKeyAbstractUpdateTask 
implements ServerReplyListener{
    
    // flag set when remote server responses
    private boolean isReplyReceived = false;

    // set when a reply or timeout has ended the wait in executeImpl()
    private boolean isWaitOver = false;
        
    private int emp; // personal - a user to whom a new Key should be encoded
    /**
     * Guards isWaitOver: executeImpl waits on it and both server callbacks notify it.
     */
    private Object replyMutex;         
                       
    // Message.putInt() value for User Key Encoding Operations
    static public final int SALTO_SHIP_KEY_ENC_ASSIGN = 0;
    static public final int SALTO_SHIP_KEY_ENC_UPDATE = 1;
    /**
     * SaltoKeyManager.resetEmpKey also sends this value to cancel a key.
     */
    static public final int SALTO_SHIP_KEY_ENC_CANCEL = 2;

    // Message.extractInt() Results for User Key Encoding Operations
    static public final int SALTO_SHIP_KEY_ENC_OK = 3;
    static public final int SALTO_SHIP_KEY_ENC_ERROR = 4;
    static public final int SALTO_SHIP_KEY_ENC_ERROR_TIME_OUT = 5;    
    
    SaltoKeyUpdateTask(int emp){
        
        DebugTrace.trace("called. emp=" + emp);
        
        this.emp = emp;
        replyMutex = new Object();
    }
            
    @Override
    protected void executeImpl(){
        
        DebugTrace.trace("called");
        
        SqlConnection xSqlConnection = null;
        try{

            Message xMessage = new Message();

            xMessage.putRequestHeader(ServerProtocol.GATE_SALTO_SHIP_KEYENC_REQUEST);

            boolean isCurrentKeyExists = false;
            
            String encID = Configuration.get().getValue("SaltoShipEncoder");
            
            // Without an encoder ID nothing is sent, and the method returns without waiting.
            if (encID == null || encID.length() == 0){
                                
                fireErrorMessage(Common.getStr("SaltoShip.KeyEncodingDialog.EncoderNotSet"));
                
                return;
            }

            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT CURRENT_KEY_EXISTS, EXT_USER_ID FROM SALTO_USERS WHERE ID="+ emp);
            
            // If emp has no row, the method returns with no message and no wait.
            if (!(xSqlRes != null && xSqlRes.next())) {
                return;
            }

            // Only the value 1 counts as an existing key, which selects UPDATE; any other value
            // selects ASSIGN.
            if(xSqlRes.getInt("CURRENT_KEY_EXISTS")==1) isCurrentKeyExists=true;
            
            String extUserID = xSqlRes.getString("EXT_USER_ID");

            if (!isCurrentKeyExists){
                
                xMessage.putInt(SaltoKeyUpdateTask.SALTO_SHIP_KEY_ENC_ASSIGN);
                                
            } else{
                
                xMessage.putInt(SaltoKeyUpdateTask.SALTO_SHIP_KEY_ENC_UPDATE);
            }
            
            // Request body, in order: header, operation code, EXT_USER_ID, encoder ID.
            xMessage.putStr(extUserID);
            xMessage.putStr(encID);

            // The timeout argument is 10000, and this task is the listener, so one of the
            // callbacks below ends the wait.
            Server.get().sendRequest(xMessage, 10000, this);


        } catch (Exception x) {
            // A failure before or during the send returns here, ahead of the wait, so the thread
            // is not blocked.
            Common.logException(x);
            fireErrorMessage(" SaltoUpdateTas: executeImpl(): " + Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        
        // fire message when a key it about to be encoded
        fireRegularMessage(Common.getStr("Personal.SaltoKeyUpdateTask.InsertKey"));
        
        // wait for Server Reply
        DebugTrace.trace("going to wait");
        
        // A reply that comes before this wait starts is recorded in isWaitOver, so it is not lost.
        synchronized (replyMutex){
                
            // The loop re-checks isWaitOver after each wakeup. On InterruptedException the
            // exception is logged and executeImpl returns, even if the wait is not over.
            try {
                while (!isWaitOver) replyMutex.wait();
            } catch (InterruptedException ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * LockKeyUpdateProcess.interrupt calls this on the running task, but it only traces, so
     * executeImpl keeps waiting until a reply or timeout arrives.
     */
    @Override
    public void interrupt() {
        
        // can't interrupt Salto Encoding Operations
        DebugTrace.trace("called");
    }

    @Override
    public void onReplyReceived(Message xMessage) {        
        
        boolean result = false;
        String userCardRomCode=new String();

        DebugTrace.trace("called");
                
        try {
            
            // Expected reply layout: a result code; on OK, a status int and, when the status is 1,
            // the card ROM code; on ERROR, an error code int.
            int encodingOperationResult = xMessage.extractInt();
            
            if (encodingOperationResult == SaltoKeyUpdateTask.SALTO_SHIP_KEY_ENC_OK){
                // key encoding task successfully completed
                
                fireRegularMessage(Common.getStr("Personal.SaltoKeyUpdateTask.TaskSucceeded"));

                int status = xMessage.extractInt();

                // Any status other than 1 leaves result false, so no key update is fired, although
                // the success message has already been sent.
                if (status == 1){
                    // user has a valid card
                    userCardRomCode=xMessage.extractStr();
                    result=true;
                }
                
            } else
            if (encodingOperationResult == SaltoKeyUpdateTask.SALTO_SHIP_KEY_ENC_ERROR){
            // Key Encoding task finished with an error
                int errorCode=xMessage.extractInt();
                
                // Error code 403 gets the timeout text and every other code gets the generic error
                // text; both append the code.
                if (errorCode==403){
                    
                    // Tells that Key Encoding timed-out                    
                    fireErrorMessage(Common.getStr("Personal.SaltoKeyUpdateTask.KeyEncodingErrorTimeOut") + " " + Common.getStr("Personal.SaltoKeyUpdateTask.ErrorCode") +  " " + errorCode);
                }else{               
                    fireErrorMessage(Common.getStr("Personal.SaltoKeyUpdateTask.KeyEncodingError") + " " + Common.getStr("Personal.SaltoKeyUpdateTask.ErrorCode") +  " " + errorCode);
                }
                                    
            } else{
                // unknown error
                fireErrorMessage(Common.getStr("Personal.SaltoKeyUpdateTask.KeyEncodingError."));
            }
            
        } catch (Message.EndOfBufferException ex) {
            // A reply too short for its layout ends up here; result stays false because it is set
            // only after the last extraction.
            fireErrorMessage(Common.getStr("Personal.SaltoKeyUpdateTask.KeyEncodingError."));
        } 
                
        if (result){
            
            StringBuilder userCardUid = new StringBuilder();
            
            // Applies the same pair reversal as SaltoKeyManager, so "A1B2C3D4" gives "D4C3B2A1". A
            // ROM code under 8 characters gives an empty UID, which is still passed on.
            if (userCardRomCode.length() >= 8){
            
                for(int i=3;i>=0;i--){

                    userCardUid.append( userCardRomCode.charAt(i*2) );
                    userCardUid.append( userCardRomCode.charAt(i*2+1) );
                }
            }
                        
            // set a new UID as the Employee's Key UID
            fireKeyUpdated(emp, userCardUid.toString());        
        }
        
        // finish executeImpl()
        synchronized (replyMutex){
            
            // The flag is set under the lock before notify, so a wait that has not yet started
            // sees it and is skipped.
            isWaitOver = true;
            replyMutex.notify();
        }
        
    }

    @Override
    public void onReplyTimedout() {
        
        DebugTrace.trace("called");
        
        // The timeout message is sent only while isReplyReceived is false; the wait is released in
        // either case.
        if (isReplyReceived != true){
            
            fireErrorMessage(Common.getStr("Personal.SaltoKeyUpdateTask.KeyEncodingErrorTimeOut"));
        }

        synchronized (replyMutex){
            
            isWaitOver = true;
            replyMutex.notify();
        }        
    }
}
