/*
 * Maps monitoring settings to and from two stores: the four notification sound names are kept as
 * Configuration values under "SoundEffect.*" keys, and the evacuation report setting is kept as
 * the single integer EVACREP_ACTTIME in Globals. save and load are inverses of each other, except
 * that the evacuation flag is not stored on its own and is rebuilt from the seconds value.
 */
package com.zennenia.tc.db.orm.entityhandlers;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.monitoringparam.model.EvacuationReportSettings;
import com.zennenia.tc.param.monitoringparam.model.MonitoringSettings;
import com.zennenia.tc.param.monitoringparam.model.NotifySettings;

public class MonitoringSettingsEntityHandler implements Database.EntityHandler<MonitoringSettings> {


    @Override
    public void save(MonitoringSettings data) {

        Configuration.get().setValue("SoundEffect.MONITORING_ALERT", data.notifySettings.alertSoundName);
        Configuration.get().setValue("SoundEffect.OPR_PANEL_REQUEST", data.notifySettings.oprSoundName);
        Configuration.get().setValue("SoundEffect.WAITING_ESCORT", data.notifySettings.escortSoundName);
        Configuration.get().setValue("SoundEffect.USER_NTFY", data.notifySettings.userNotifySoundName);

        // The flag is folded into the stored number: when doNotShowEmployee is false, 0 is written
        // and the seconds value is dropped.
        Globals.get().setInt("EVACREP_ACTTIME", data.evacuationReportSettings.doNotShowEmployee ? data.evacuationReportSettings.seconds : 0);


    }

    @Override
    public MonitoringSettings load(Integer... id) {


        String alertSoundName = Configuration.get().getValue("SoundEffect.MONITORING_ALERT");
        String oprSoundName = Configuration.get().getValue("SoundEffect.OPR_PANEL_REQUEST");
        String escortSoundName = Configuration.get().getValue("SoundEffect.WAITING_ESCORT");
        String userNotifySoundName = Configuration.get().getValue("SoundEffect.USER_NTFY");

        NotifySettings notifySettings = new NotifySettings(alertSoundName, oprSoundName, escortSoundName, userNotifySoundName);


        // The id arguments are ignored, because the settings are global.
        int seconds = Globals.get().getInt("EVACREP_ACTTIME");
        // A stored value of 0 or less reads back as false. For example, saving doNotShowEmployee
        // true with seconds 0 stores 0, which loads back as doNotShowEmployee false with seconds
        // 0.
        boolean doNotShowEmployee = seconds > 0;
        EvacuationReportSettings evacuationReportSettings = new EvacuationReportSettings(doNotShowEmployee, seconds);

        return new MonitoringSettings(notifySettings, evacuationReportSettings);
    }
}
