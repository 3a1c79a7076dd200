/*
 * Asks the server to refresh biometric data for each enabled subsystem. BioSmart, Anviz, EyeLock
 * and Vzor are checked in turn, and each enabled one triggers its own asynchronous request. The
 * checks are independent, so a failure to build one message is logged and the remaining checks
 * still run.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

public class BiometricUpdater {

    public static void sendBiometricsUpdateRequestToServer() {
        // BioSmart needs its licence module plus BS_FP_ENABLED or BS_PV_ENABLED equal to exactly
        // 1; other non-zero values count as off.
        if (ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART) && (Globals.get().getInt("BS_FP_ENABLED") == 1 || Globals.get().getInt("BS_PV_ENABLED") == 1)) {
            try {
                final Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSUPDATE);
                Server.get().sendAsync(message);
            } catch (Message.EndOfBufferException e) {
                Common.logException(e);
            }
        }

        if (ModuleManager.get().getBool(LicenceField.MODULE_ANVIZ) && Globals.get().getInt("ANVIZ_ENABLED") == 1) {
            try {
                final Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ANVIZUPDATE);
                Server.get().sendAsync(message);
            } catch (Message.EndOfBufferException e) {
                Common.logException(e);
            }
        }

        // EyeLock goes through its own helper and runs only on Windows.
        if (Common.getOsType() == OsType.WINDOWS && Globals.get().getInt("EL_ENABLED") == 1) {
            EyeLockEnroll.sendEyeLockUpdateRequestToServer();
        }

        if (Globals.get().getInt("VZOR_ENABLED") == 1) {
            try {
                final Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORUPDATE);
                Server.get().sendAsync(message);
            } catch (Message.EndOfBufferException e) {
                Common.logException(e);
            }
        }
    }

}
