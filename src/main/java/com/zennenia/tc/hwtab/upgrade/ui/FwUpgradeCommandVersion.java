/*
 * Runs firmware-version upgrades for groups of devices and shows per-device progress in a tracker
 * window. execute registers the listener, turns each group into an upgrade request, adds one
 * tracker row per device and stores its controller in the shared map keyed by device id. It then
 * waits for that group's upgrade before starting the next. The nested dispatcher reads the same
 * map to route service progress, completion and error events to the matching row. The listener is
 * removed in a finally block, so it is detached whether the loop finishes or throws.
 */
package com.zennenia.tc.hwtab.upgrade.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.upgrade.UpgradeListener;
import com.zennenia.tc.hwtab.upgrade.UpgradeService;
import com.zennenia.tc.hwtab.upgrade.UpgradeServiceImpl;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestVersion;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;
import com.zennenia.tc.hwtab.upgrade.model.resultcode.UpgradeResultCode;
import com.zennenia.tc.ui.progresstracker.ProgressController;
import com.zennenia.tc.ui.progresstracker.ProgressTracker;

import java.awt.Window;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

/**
 * FwUpgradeCommand: Upgrade from version
 */
final class FwUpgradeCommandVersion extends FwUpgradeCommand {
    private final Window owner;
    private final List<DevicesFwVersionGroup> devicesGroups;
    /**
     * Filled by execute just before each group's upgrade starts; a device id that appears in
     * several groups keeps only the controller of the last group reached.
     */
    private final Map<Integer, ProgressController> deviceControllerMap;
    private final UpgradeListener upgradeListener;
    private final UpgradeService upgradeService;

    /**
     * Progress values from the device above this threshold are ignored.
     */
    private static final int DEVICE_PROGRESS_THRESHOLD = 99;

    /**
     * Redirects the progress event from the UpgradeService to appropriate ProgressController.
     */
    private final class UpgradeListenerDispatcher implements UpgradeListener {
        @Override
        public void onProgress(final UpgradeProgress progress) {
            final int device = progress.deviceId();
            final int value = progress.progress();
            // UpgradeProgress only allows 0 to 100, so only a value of 100 is dropped here, and a
            // device never pushes its row to 100 through a progress event.
            if (value > DEVICE_PROGRESS_THRESHOLD) {
                return;
            }
            // Events for a device with no controller in the map, such as one whose group has not
            // been reached yet, are ignored.
            getController(device).ifPresent(controller -> {
                controller.onProgress(value);
            });
        }

        @Override
        public void onComplete(final UpgradeResult result) {
            final int device = result.deviceId();
            final UpgradeResultCode code = result.resultCode();
            // Only OK goes to onComplete; every other code goes to onError. Both pass the
            // localized text, which for failures has the hex code appended.
            if (code.isOk()) {
                getController(device).ifPresent(controller -> {
                    controller.onComplete(code.toResultCodeString());
                });
            } else {
                getController(device).ifPresent(controller -> {
                    controller.onError(code.toResultCodeString());
                });
            }
        }

        @Override
        public void onError(final Exception exception) {
            final String message = exception.getMessage();
            // An exception is not tied to one device, so every row registered so far gets the
            // message, including rows from earlier groups.
            getControllers().forEach(controller -> {
                controller.onError(message);
            });
        }

        Optional<ProgressController> getController(final int deviceId) {
            return Optional.ofNullable(deviceControllerMap.get(deviceId));
        }

        Collection<ProgressController> getControllers() {
            return deviceControllerMap.values();
        }
    }

    /**
     * Upgrade command for the specified group of devices. Functioning of the upgrade service is
     * linked to the progress tracker.
     *
     * @param owner        parent window of the progress tracker
     * @param deviceGroups group of devices to apply the upgrade for
     */
    FwUpgradeCommandVersion(final Window owner, final List<DevicesFwVersionGroup> deviceGroups) {
        this.owner = owner;
        this.devicesGroups = deviceGroups;
        this.deviceControllerMap = new HashMap<>();
        this.upgradeListener = new UpgradeListenerDispatcher();
        this.upgradeService = new UpgradeServiceImpl();
    }

    @Override
    public void execute() {
        // Empty input is logged and returns before a tracker is created or the listener is added.
        if (devicesGroups.isEmpty()) {
            Common.logMethod("devicesGroups is empty");
            return;
        }

        Function<DevicesFwVersionGroup, UpgradeRequestVersion> requestMapper =
            group -> new UpgradeRequestVersion(group.devices(),
                group.version());

        ProgressTracker tracker =
            new ProgressTracker(owner, Common.getStr("Unit1.UpdateCodeOperationDialog.Title"));
        // Registered before any upgrade is requested, so events from the first group can reach the
        // dispatcher.
        upgradeService.addUpgradeListener(upgradeListener);
        try {
            for (DevicesFwVersionGroup devicesGroup : devicesGroups) {
                UpgradeRequestVersion request = requestMapper.apply(devicesGroup);
                for (int deviceId : request.deviceIds()) {
                    // The result of getById is used without a null check, so every device id must
                    // exist in the hardware data holder.
                    HwDataItem item = Database.getHwDataHolder().getById(deviceId);
                    ProgressController controller = tracker.addTrack(item.getName());
                    // Stored before this group's upgrade is started, so the dispatcher can route
                    // that device's events.
                    deviceControllerMap.put(deviceId, controller);
                }
                // groups are upgraded one after another
                upgradeService.upgrade(request).join();
            }
            // Made visible only after every join has returned. If a join throws, the remaining
            // groups are not requested and the tracker is not shown.
            tracker.setVisible(true);
        } catch (CompletionException ex) {
            // join wraps a failed upgrade future in CompletionException; it is logged and a
            // generic error is shown to the owner window.
            Common.logException(ex);
            Common.error(owner, Common.getStr("Unit1.UpdateCodeOperationDialog.ErrorInitiatingUpgrade"));
        } finally {
            upgradeService.removeUpgradeListener(upgradeListener);
        }
    }
}
