/*
 * Tracks each employee's lock key through the SALTO_USERS table and keeps it in step with the
 * server. Each database method borrows a pooled SqlConnection and returns it in a finally block,
 * so a failed query still releases it. When an emp_key_update_event carries a UID that differs
 * from the one derived from the stored ROM code, onLockKeyEvent first cancels the old key on the
 * server through resetEmpKey and then fires a personal_key_status_change_event for that employee.
 * The encoding work itself is handed to the SaltoKeyUpdateTask instances that getEmpKeyUpdateTask
 * builds.
 */
package com.zennenia.tc.personal.lockkey.saltokeymanager;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractManager;
import com.zennenia.tc.personal.lockkey.LockKeyAbstractUpdateTask;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyStatus;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.DebugTrace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SaltoKeyManager extends LockKeyAbstractManager{
    
    // Message.putInt() value for User Key Encoding Operations
    static public final int SALTO_SHIP_KEY_ENC_CANCEL = 2;
    
    
    @Override
    public LockKeyStatus getEmpKeyStatus(int emp) {
        
        // This default is returned when emp has no row or the query throws, so either case reads
        // as no update needed.
        LockKeyStatus status = LockKeyStatus.UPDATE_NOT_REQUIRED;
        
        SqlConnection connection = SqlPool.alloc(); 
        
            try {
                ResultSet r = connection.query("SELECT CURRENT_KEY_STATUS FROM SALTO_USERS WHERE ID="+emp);
                
                // isEmpKeySet below allocates a second pooled connection while this one is still
                // held.
                if (r.next()){
                    
                    // Only status 1 gives UPDATE_NOT_REQUIRED; every other value, including 0 or
                    // negatives, gives UPDATE_REQUIRED. For example, 3 gives UPDATE_REQUIRED, and
                    // 1 gives UPDATE_NOT_REQUIRED unless the key check below overrides it.
                    int intStatus = r.getInt("CURRENT_KEY_STATUS");
                    if (intStatus == 1){
                        status = LockKeyStatus.UPDATE_NOT_REQUIRED;
                    } else if (1<intStatus && intStatus <=5){
                        status = LockKeyStatus.UPDATE_REQUIRED;
                    } else {
                        status = LockKeyStatus.UPDATE_REQUIRED;
                    }
                                        
                    // an update is also required if no key is set in the Salto Manager
                    if (isEmpKeySet(emp) != true){                        
                        status = LockKeyStatus.UPDATE_REQUIRED;
                    }                
                }
                
            } catch (SQLException ex) {
                
                DebugTrace.trace(ex);
                Common.logException(ex);
                
            } finally {
 
                SqlPool.release(connection);
                connection = null;
            }
                     
        return status;
    }

    @Override
    public LockKeyAbstractUpdateTask getEmpKeyUpdateTask(int emp) {
        // Builds a new task bound to emp; nothing is queried until the task runs.
        return new SaltoKeyUpdateTask(emp);
    }

    @Override
    public void resetEmpKey(int emp) {
        SqlConnection xSqlConnection = null;
        try{

            // set key status as "removed" in Salto Ship Manager
            Message xMessage = new Message();
            // Request body, in order: header, operation code CANCEL (2), then the employee's
            // EXT_USER_ID.
            xMessage.putRequestHeader(ServerProtocol.GATE_SALTO_SHIP_KEYENC_REQUEST);
            xMessage.putInt(SaltoKeyUpdateTask.SALTO_SHIP_KEY_ENC_CANCEL);

            xSqlConnection = SqlPool.alloc();

            ResultSet xSqlRes = xSqlConnection.query("SELECT EXT_USER_ID FROM SALTO_USERS WHERE ID="+ emp);

            // If emp has no row, nothing is sent; the finally block still returns the connection.
            if (!(xSqlRes != null && xSqlRes.next())) {
                return;
            }

            String extUserID = xSqlRes.getString("EXT_USER_ID");

            xMessage.putStr(extUserID);

            // The timeout argument is 1, and both callbacks are empty, so the cancel is
            // fire-and-forget and its outcome is never seen here.
            Server.get().sendRequest(xMessage, 1, new ServerReplyListener(){

                @Override
                public void onReplyReceived(Message xMessage) {
                }

                @Override
                public void onReplyTimedout() {
                }
            });

        } catch (Exception x) {
            // A failure in either the query or the send is logged and shown as a database-access
            // error dialog on the main window.
            Common.logException(x);
            Common.error(MainWindow.get(),"SaltoKeyManager: resetEmpKey(): " + Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    
    @Override
    public boolean isEmpKeySet(int emp) {
        
        // Stays false when emp has no row or the query fails, so a lookup error reads as no key
        // set.
        boolean isKeySet = false;;
        
        SqlConnection connection = SqlPool.alloc();

            try {
                ResultSet r = connection.query("SELECT CURRENT_KEY_EXISTS FROM SALTO_USERS WHERE ID="+emp);
                
                if (r.next()){
                    
                    isKeySet = r.getBoolean("CURRENT_KEY_EXISTS");
                }
                
            } catch (SQLException ex) {
                
                DebugTrace.trace(ex);
                Common.logException(ex);
                
            } finally {
 
                SqlPool.release(connection);
                connection = null;
            }
        
        return isKeySet;
        
    }
    
    @Override
    public boolean isEnabled(){
        // True only when the global SALTO_SHIP_ENABLED setting is exactly 1.
        return Globals.get().getInt("SALTO_SHIP_ENABLED") == 1;
    }
    
    @Override
    public void onLockKeyEvent(LockKeyEvent event) {
        
        DebugTrace.trace("called");
        
        String code = event.getCode();
                
        // Only emp_key_update_event is handled; any other code is dropped.
        if ("emp_key_update_event".equals(code)){
            
            DebugTrace.trace("got EMP_KEY_UPDATE_EVENT");
            
            DebugTrace.trace("called. event=["+event.toString()+"]");
            
            DebugTrace.trace("going to extract EMP_ID, UID from event");   

            Integer empId = (Integer) event.getParameter("emp_key_update_event_emp_id");
            String uid = (String) event.getParameter("emp_key_update_event_uid");
            
            // Both payload values are required; if either is missing, handling ends before any
            // database access.
            if (empId == null || uid == null){
                DebugTrace.trace("going to exit due to corrupted event payload");
                return;
            }
            
            DebugTrace.trace("EMP_ID=" + empId + ". UID=["+uid+"]");

            // obtain previous key rom code from the database
            String oldKeyRomCode = new String();
            
            SqlConnection connection = SqlPool.alloc();

            try {
                ResultSet r = connection.query("SELECT CURRENT_ROM_CODE FROM SALTO_USERS WHERE ID="+empId);
                
                if (r.next()){
                    
                    oldKeyRomCode = r.getString("CURRENT_ROM_CODE");
                }
                
                // If there is no row, or the ROM code is null or shorter than 8 characters, the
                // method returns here after finally releases the connection, and no event fires.
                if (oldKeyRomCode == null || oldKeyRomCode.length() < 8){
                    return;
                }
                
            } catch (SQLException ex) {
                
                DebugTrace.trace(ex);
                Common.logException(ex);
                Common.error(MainWindow.get(), "SaltoKeyManager: onLockKeyEvent(): " + Common.getStr("Common.errorAccessingDb"));
                        
            } finally {
 
                SqlPool.release(connection);
                connection = null;
            }
            
            // calculate an UID from the retrieved ROM code
            StringBuilder oldKeyUid = new StringBuilder();
            
            // The length guard matters only after a query exception, when oldKeyRomCode is still
            // empty; the empty UID it gives then differs from any non-empty uid.
            if (oldKeyRomCode.length() >= 8){
                
                // Reads the first 8 characters as four 2-character pairs in reverse order, so
                // "A1B2C3D4" becomes "D4C3B2A1". SaltoKeyUpdateTask derives the new UID the same
                // way, which makes the two strings comparable.
                for(int i=3;i>=0;i--){
                    
                    oldKeyUid.append( oldKeyRomCode.charAt(i*2) );
                    oldKeyUid.append( oldKeyRomCode.charAt(i*2+1) );
                }
            }
            
            // Matching UIDs mean the recorded key is unchanged, so nothing is reset and nothing is
            // fired.
            if (uid.equals(oldKeyUid.toString()) != true){
                
                // key has been replaced, fire PERSONAL_KEY_STATUS_CHANGE_EVENT event to the listener
                // in order to init screen update
                
                // drop previous key status in Salto Ship Manager
                resetEmpKey(empId);

                DebugTrace.trace("going to dispatch PERSONAL_KEY_STATUS_CHANGE_EVENT to listener");                

                List<Integer> empIds = new ArrayList<Integer>();
                empIds.add(empId);

                LockKeyEvent e = new LockKeyEvent("personal_key_status_change_event");
                e.setParameter("personal_key_status_change_event_emp_ids", empIds);

                fireEvent(e);                
                            
            } 
        }
    }
}
