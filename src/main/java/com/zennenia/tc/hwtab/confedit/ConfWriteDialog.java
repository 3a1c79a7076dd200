/*
 * Progress dialog that maps one DeviceConf to a ControllerConfig and serializes it to JSON once.
 * It then writes that same payload to each device in turn through ControllerConfigAsyncClient,
 * holding a per-device GlobalLock. Any failure is logged and keeps the dialog open after
 * completion. Each successful write records a user log entry for that device.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfigError;
import com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper.DeviceConfToControllerConfigMapper;
import com.zennenia.tc.server.GlobalLock;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.swing.JFrame;

public class ConfWriteDialog extends ProgressDialog {
    int[] devices;
    DeviceConf deviceConf;

    protected ConfWriteDialog(JFrame xOwner, int[] aDevs,
                              DeviceConf deviceConf) {
        super(xOwner, Common.getStr("ConfWriteDialog.Title"));

        setCancelable(true, null);
        setTextFieldVisible(true);

        // Stays true only while nothing fails; every error path clears it so the log remains on
        // screen.
        setCloseAfterCompletion(true);

        devices = aDevs;
        this.deviceConf = deviceConf;
    }

    protected static void execute(JFrame xOwner, int[] aDevs, DeviceConf deviceConf) {
        ConfWriteDialog xInstance = new ConfWriteDialog(xOwner, aDevs, deviceConf);
        xInstance.start();
    }

    @Override
    protected void progressProcess() {
        // Serialize controller config to json
        double progressStep = 100.0 / devices.length;
        double progress = 0;

        String jsonPayload;
        // If serialization fails, no device is written at all.
        try {
            ControllerConfig controllerConfig = DeviceConfToControllerConfigMapper.map(deviceConf);
            jsonPayload = new ObjectMapper().writeValueAsString(controllerConfig);
        } catch (Exception e) {
            addLogLine(Common.getStr("ConfWriteDialog.Log.InternalError") + " " + e);
            setCloseAfterCompletion(false);
            return;
        }

        // Write config to devices
        for (int devId : devices) {
            // Cancellation is checked only between devices; a write already started runs to its
            // end.
            if (toBeTerminated()) {
                Common.info(this, Common.getStr("ConfWriteDialog.Canceled"));
                return;
            }

            // The lock id is offset by the device id, giving one lock per device. If locking
            // fails, that device is skipped and the loop continues.
            GlobalLock glock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + devId, this);
            if (glock.lock()) {
                try {
                    writeDevice(devId, jsonPayload);
                } finally {
                    glock.unlock();
                }
            } else {
                addErrorLogLine(Common.getStr("ConfWriteDialog.Log.FailedToLockAp") + " " + devId);
                setCloseAfterCompletion(false);
            }

            progress += progressStep;
            setProgressValue(progress);
        }

        // Завершающе действия
        setProgressValue(100.0);
        addLogLine(Common.getStr("ConfWriteDialog.Log.Done"));
        try {
            // Holds the finished dialog for two seconds before the process returns.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            Common.logException(e);
        }
    }

    private void writeDevice(int devId, String jsonPayload) {
        long lTime = System.nanoTime();

        var configAsyncClient = new ControllerConfigAsyncClient();
        ControllerConfigAsyncClient.Reply reply = configAsyncClient.write(devId, jsonPayload);
        if (!reply.isSuccess()) {
            addWriteFailureLogLines(reply);
            setCloseAfterCompletion(false);
            return;
        }

        // Elapsed nanoseconds are divided by one billion to give seconds for the success message.
        double dTime = (System.nanoTime() - lTime) / 1000000000.0;
        addLogLine(String.format(Common.getStr("ConfWriteDialog.Log.Ok"), dTime));

        UserLog.logAp(devId, Common.getStr("UserLog.hwtab.devConfParamChanged"));
    }

    private void addWriteFailureLogLines(ControllerConfigAsyncClient.Reply reply) {
        addErrorLogLine(Common.getStr("ConfWriteDialog.Log.WriteFailed"));
        try {
            // Error replies carry a JSON error body that is parsed and logged. Other failures log
            // only the reply's message.
            if (reply.isError()) {
                var errorResponse = new ObjectMapper().readValue(reply.getJsonPayload(), ControllerConfigError.class);
                addErrorLogLine(errorResponse.toString());
            } else {
                addErrorLogLine(reply.getErrorMessage());
            }
        } catch (Exception e) {
            addLogLine(Common.getStr("ConfWriteDialog.Log.InternalError") + " " + e);
        }
    }

}
