/*
 * Builds the configuration screen's object graph for a given view. One localization is shared by
 * every part. The personnel repository, session settings and clock feed the model, and the
 * choosers and dialog service go to the presenter with the model. The presenter is initialized
 * before it is returned, so the caller gets a view that already has its defaults and listeners.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportClock;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportLocalization;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportSessionSettings;

import java.util.Objects;

public class AccessReportConfigurationAdapter {

    public AccessReportConfigurationPresenter create(AccessReportConfigurationView view) {
        Objects.requireNonNull(view);

        AccessReportLocalization localization = new AccessReportLocalization();
        AccessObjectRepository accessObjectRepository =
                new AccessObjectRepository(Objects.requireNonNull(PersonalDataHolder.getInstance()));
        AccessPointRepository accessPointRepository = new AccessPointRepository();
        AccessReportSessionSettings sessionSettings = new AccessReportSessionSettings();
        AccessReportClock clock = new AccessReportClock();
        AccessReportConfigurationModel model = new AccessReportConfigurationModel(
                accessObjectRepository,
                sessionSettings,
                clock,
                localization);

        AccessObjectChooser accessObjectChooser = new AccessObjectChooser(localization);
        AccessPointChooser accessPointChooser = new AccessPointChooser(accessPointRepository, localization);
        AccessReportDialogService dialogService = new AccessReportDialogService(localization);
        AccessReportConfigurationPresenter presenter =
                new AccessReportConfigurationPresenter(view, model, accessObjectChooser, accessPointChooser, dialogService);

        presenter.initialize();

        return presenter;
    }
}
