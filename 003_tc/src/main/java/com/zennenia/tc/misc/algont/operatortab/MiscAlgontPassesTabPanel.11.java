package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.Base64;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Operator tab for passes at one checkpoint; checkpointID picks which server events it acts on and
 * which Globals URL feeds the client (1 uses the staff URL, 2 the guest URL).
 */
public class MiscAlgontPassesTabPanel
        extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
    
    private MiscAlgontMediaPanel mediaPanel;
    private MiscAlgontPass pass = null;
    private AlgontClient ac = null;
    private int checkpointID = 0;
    
    /**
     * Reads fields from the message in a fixed order after the type; a short message throws
     * EndOfBufferException, which is only logged, so the event is dropped.
     */
    @Override
    public void onAsyncReceived(Message xMessage) {
        try {
            int type = xMessage.extractInt();

            if (type == 1) {
                // checkpoint data changed: reload everything
                int targetCheckpointID = xMessage.extractInt();
                
                // Events for other checkpoints are ignored; the reload is posted to the Swing
                // thread because this callback arrives off it.
                if (targetCheckpointID == checkpointID) {
                    SwingUtilities.invokeLater(() -> reloadAll(true));
                }
            } else if (type == 2) {
                // pass state changed: inform the operator
                int targetCheckpointID = xMessage.extractInt();
                if (targetCheckpointID == checkpointID) {
                    // The pass ID is read only after the checkpoint matches, so for other
                    // checkpoints the rest of the message is never consumed.
                    int passID = xMessage.extractInt();
                    SqlConnection conn;
                    ResultSet res;
                    conn = SqlPool.alloc();
                    String lpr = null;
                    String passStateName = null;

                    try {
                        res = conn.query("SELECT LICENSE_PLATE, CURRENT_STATE FROM MISC_ALGONT_PASSES WHERE ID=" + passID);

                        if (res.next()) {
                            lpr = res.getString("LICENSE_PLATE");
                            // valueOf throws IllegalArgumentException on an unknown state name and
                            // NullPointerException on a null one; neither is caught here.
                            passStateName = MiscAlgontPass.PASS_STATE.valueOf(
                                    res.getString("CURRENT_STATE")).toString();
                        }

                    } catch (SQLException ex) {
                        Common.logException(ex);
                    } finally {
                        SqlPool.release(conn);
                        conn = null;
                    }

                    // If no row matches, both lpr and passStateName stay null and the message is
                    // formatted with them as null.
                    String message = String.format(
                            Common.getStr("MiscAlgontPasses.onAsyncReceived.Info1.Text"), lpr, passStateName);
                    Common.info(MainWindow.get(), message);
                }
            } else if (type == 4) {
                // new media data of a pass is ready
                int passId = xMessage.extractInt();

                // Only the pass currently shown reacts; the check is repeated implicitly by using
                // the pass field again inside the later Swing task, where it may have been reset
                // to null by a connection change.
                if ((pass != null) && (pass.getPassID() == passId)) {
                    SwingUtilities.invokeLater(() -> {
                        SqlConnection conn;
                        ResultSet res;
                        
                        // The image is fetched once; if it is already set, the database query is
                        // skipped and only the etalon matching below runs.
                        if (pass.getUndersideImage() == null) {
                            conn = SqlPool.alloc();

                            try {                    
                                res = conn.query("SELECT UNDERSIDE_IMAGE FROM MISC_ALGONT_PASSES WHERE ID=" + passId);

                                if (res.next()) {
                                    String strImage = res.getString("UNDERSIDE_IMAGE");

                                    if (strImage != null) {
                                        // The column holds Base64 text, decoded to raw bytes
                                        // before it is stored on the pass.
                                        pass.setUndersideImage(Base64.decode(strImage.getBytes()));
                                        mediaPanel.scanResultAreaPanel.updateUndersideImageData(pass.getUndersideImage());
                                        mediaPanel.scanResultAreaPanel.updateUI();
                                    }
                                }

                            } catch (SQLException ex) {
                                Common.logException(ex);
                            } finally {
                                SqlPool.release(conn);
                                conn = null;
                            }
                        }

                        // Best-etalon lookup runs only when an image exists, no etalon is loaded
                        // yet and the list has entries, so a second media event does not replace a
                        // chosen etalon.
                        if ((pass.getUndersideImage() != null) && 
                                (!mediaPanel.scanResultAreaPanel.isEtalonLoaded()) && 
                                (!mediaPanel.etalonsListPanel.isEmpty())) {
                            // The image is re-encoded to Base64 for the client call; a null result
                            // means no match and no loading dialog.
                            String etalonId = ac.getBestEtalonIdForLpr(pass.getLpr(), 
                                    Base64.encodeToByte(pass.getUndersideImage(), false));

                            if (etalonId != null) {
                                DataLoadingInfoDialog dlid = new DataLoadingInfoDialog();
                                
                                dlid.setBestEtalonLoadingText();
                                
                                EtalonDataLoader loader = new EtalonDataLoader(dlid, etalonId);
                                loader.execute();
                                
                                // The loader is started before the dialog is shown, so the worker
                                // is already running if setVisible blocks as a modal dialog would.
                                dlid.setVisible(true);
                            }
                            
                            mediaPanel.etalonsListPanel.deselect();
                        }
                    });
                }
            } else if (type == 5) {
                // pass denied
                if (checkpointID == 1) {
                    int code = xMessage.extractInt();
                    int emp = xMessage.extractInt();
                    int apID = xMessage.extractInt();

                    // getById results are used directly; a missing employee or access point would
                    // throw here.
                    String empName = Database.getPersonalDataHolder().getById(emp).getName();
                    String apName = Database.getHwDataHolder().getById(apID).getName();

                    String tail;

                    // Codes 0 to 8 have their own text; any other value falls back to the
                    // unknown-error text.
                    if (code == 0) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error0.Text");
                    } else if (code == 1) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error1.Text");
                    } else if (code == 2) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error2.Text");
                    } else if (code == 3) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error3.Text");
                    } else if (code == 4) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error4.Text");
                    } else if (code == 5) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error5.Text");
                    } else if (code == 6) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error6.Text");
                    } else if (code == 7) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error7.Text");
                    } else if (code == 8) {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.Error8.Text");
                    } else {
                        tail = Common.getStr("MiscAlgontPasses.PassDeniedMessage.ErrorUnknown.Text");
                    }

                    Common.info(MainWindow.get(), String.format(
                            Common.getStr("MiscAlgontPasses.PassDeniedMessage.Common.Text"), apName, empName, tail));
                }
            }
        } catch (Message.EndOfBufferException ex) {
            Common.logException(ex);
        }
    }
    
    @Override
    public void onChangeGlobals(String sParam) {
        // Each checkpoint follows only its own URL setting; changes to the other are ignored.
        if (sParam.equals("MISC_ALGONT_STAFF_URL") && (checkpointID == 1)) {
            ac.changeTargetUrl(Globals.get().getString("MISC_ALGONT_STAFF_URL"));
        } else if (sParam.equals("MISC_ALGONT_GUEST_URL") && (checkpointID == 2)) {
            ac.changeTargetUrl(Globals.get().getString("MISC_ALGONT_GUEST_URL"));
        }
    }
    
    @Override
    public void onConnectionStateChanged() {
        // The shown pass is dropped before the reload so media events for it no longer match.
        pass = null;
        SwingUtilities.invokeLater(() -> reloadAll(true));
    }
    
}
