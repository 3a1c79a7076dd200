/*
 * Runs a progress dialog that asks the server to sync indication profiles for the chosen reader
 * ports of one device, and tracks how far each port has got from asynchronous replies. startSync
 * records the device and seeds progressMap, then starts the dialog. progressProcess registers this
 * object as a listener, sends a start request listing the ports, waits until termination is
 * requested, then sends a stop request and removes the listener. onAsyncReceived updates
 * progressMap from each reply and shows the average of all ports. Once every port has either
 * finished or failed, it requests termination, which ends the wait in progressProcess.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class OsdpEditPanelIndicationProgressDialog extends ProgressDialog implements ServerAsyncListener {

    /**
     * Holds each port being synced with its percent, from 0 to 100. A value of 100 marks the port
     * as finished, whether it succeeded or reported an error.
     */
    Map<Integer,Integer> progressMap = new HashMap<>();

    int deviceId;

    enum InfoType {
        PROGRESS_INFO, ERROR_INFO
    }

    enum ErrorCode {
        NO_TARGET_PROFILE_EXISTS,
        UNSUPPORTED_PROFILE_TYPE,
        LS_COMMAND_FAIL,
        DELETE_SOUND_FAIL,
        UPLOAD_SOUND_FAIL,
        DELETE_TEMP_FILE_FAIL,
        UPLOAD_PROFILE_FAIL,
        MOVE_PROFILE_FAIL,
        LOCK_FS_FAIL;

        @Override
        public String toString() {
            return Common.getStr("OsdpEditPanel.IndProfile.Sync.ErrorCode." + name());
        }
    }

    /**
     * A non-positive device id or an empty port set returns before start(), so no dialog runs and
     * no request is sent.
     */
    public void startSync( int deviceId, Set<Integer> ports ) {
        if( deviceId <= 0 )
            return;
        if( ports.isEmpty() )
            return;
        this.deviceId = deviceId;
        // Every port starts at 0. Keys come from a Set, so toMap never meets a duplicate key.
        progressMap = ports.stream().collect(Collectors.toMap(Function.identity(), v->0));
        start();
    }

    public OsdpEditPanelIndicationProgressDialog() {
        super(MainWindow.get(), Common.getStr("OsdpEditPanel.IndProfile.Sync.Title"));
        setTextFieldVisible(true);
    }

    @Override
    protected void progressProcess() {

        try {
            // The listener is registered before the start request is sent, so replies are handled
            // from the first one on.
            Server.get().addAsyncListener(349, this);

            Message async = new Message();
            async.putAsyncHeader(341);
            async.putInt(2); // start loading
            async.putInt(deviceId);
            // The port count is written before the port numbers so the receiver knows how many
            // ints follow.
            async.putInt(progressMap.keySet().size());
            for( int key : progressMap.keySet() )
                async.putInt(key);

            Server.get().sendAsync(async);
            // This loop checks every 100 ms and ends once termination is requested, for example by
            // onAsyncReceived when all ports reach 100.
            while( !toBeTerminated() )
            {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The stop request is sent after the wait, whether all ports finished or the dialog
            // was ended some other way.
            Message message = new Message();
            message.putAsyncHeader(341);
            message.putInt(1); // stop loading
            message.putInt(deviceId);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        } finally {
            // Runs even when building a message throws, so the listener never stays registered
            // after this method.
            Server.get().delAsyncListener(349, this);
        }

    }

    @Override
    public void onAsyncReceived(Message message) {
        try {
            // The first and fourth ints are read only to move past them in the buffer.
            message.extractInt();
            int portNumber = message.extractInt();
            int ap = message.extractInt();
            message.extractInt();
            if( ap != deviceId )
                return;
            // A port outside this sync defaults to 100 and is skipped, as is a port already at
            // 100. Late replies therefore cannot change a finished port.
            if( progressMap.getOrDefault(portNumber, 100)  == 100 )
                return;
            // The int is used as an enum ordinal. A value outside the enum throws
            // ArrayIndexOutOfBoundsException, which the catch below logs.
            InfoType type = InfoType.values()[message.extractInt()];
            if( type == InfoType.PROGRESS_INFO )
            {
                int progress = message.extractInt();
                if( progress == 100 ) {
                    addLogLine(
                            Common.getStr("OsdpEditPanel.Reader.Port") + portNumber + ", " +
                            Common.getStr("OsdpEditPanel.IndProfile.Sync.DoneMessage")
                    );
                }

                progressMap.put(portNumber, progress);
                // Example: with three ports at 100, 50 and 0, the sum is 150 and the bar shows 150
                // / 3 = 50.
                double sumProgress = progressMap.values().stream().mapToInt(Integer::intValue).sum();
                setProgressValue(sumProgress / progressMap.size());
            }

            if( type == InfoType.ERROR_INFO )
            {
                ErrorCode error = ErrorCode.values()[message.extractInt()];
                addErrorLogLine( Common.getStr("Common.error") + ": " + Common.getStr("OsdpEditPanel.Reader.Port") + portNumber + ", " + error.toString());
                // A failed port is counted as finished so that it does not hold back completion.
                progressMap.put(portNumber, 100);
            }

            // Checked after either kind of reply, so the dialog ends on the last success or the
            // last error alike.
            if( progressMap.values().stream().allMatch( v -> v == 100 ) ) {
                setProgressValue(100);
                requestTermination();
            }

        } catch (Message.EndOfBufferException | ArrayIndexOutOfBoundsException e) {
            Common.logException(e);
        }

    }
}
