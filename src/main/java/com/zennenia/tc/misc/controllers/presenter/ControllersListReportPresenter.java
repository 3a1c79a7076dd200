/*
 * Builds the controllers-list report settings from its form view. The constructor creates one
 * chooser presenter per filter panel of the view, and each presenter keeps the items picked for
 * its filter. getDTO then reads the on/off flags, text fields and column checkboxes straight from
 * the view, takes the picked items from those presenters, and packs everything into a
 * ControllersListReportDTO. Instances are created only through init, and getDTO may be called any
 * number of times, each call reading the form afresh.
 */
package com.zennenia.tc.misc.controllers.presenter;

import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.misc.controllers.presenter.choosers.FilterAccessPointsPresenter;
import com.zennenia.tc.misc.controllers.presenter.choosers.FilterModelsPresenter;
import com.zennenia.tc.misc.controllers.presenter.choosers.FilterSecurityProfilesPresenter;
import com.zennenia.tc.misc.controllers.presenter.choosers.FilterSwVersionsPresenter;
import com.zennenia.tc.misc.controllers.presenter.choosers.FilterTimeZonePresenter;
import com.zennenia.tc.misc.controllers.view.ControllersListReportView;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.unit1.fw.ControllerModel;

import java.util.Objects;
import java.util.Set;

import lombok.Setter;

public class ControllersListReportPresenter {
    private final ControllersListReportView view;
    /**
     * Lombok generates package-private setters for the five chooser presenters, so code in this
     * package can replace the ones created by initPresenters; getDTO reads whatever presenter each
     * field holds at call time.
     */
    @Setter(lombok.AccessLevel.PACKAGE)
    private FilterTimeZonePresenter timeZonePresenter;
    @Setter(lombok.AccessLevel.PACKAGE)
    private FilterAccessPointsPresenter accessPointPresenter;
    @Setter(lombok.AccessLevel.PACKAGE)
    private FilterModelsPresenter modelsPresenter;
    @Setter(lombok.AccessLevel.PACKAGE)
    private FilterSecurityProfilesPresenter securityProfilesPresenter;
    @Setter(lombok.AccessLevel.PACKAGE)
    private FilterSwVersionsPresenter swVersionsPresenter;

    /**
     * The view is checked for null before initialize, because initPresenters asks it for its
     * filter panels.
     */
    private ControllersListReportPresenter(ControllersListReportView view) {
        this.view = Objects.requireNonNull(view);
        initialize();
    }

    private void initialize() {
        initPresenters();
    }

    /**
     * Each presenter, on construction, hooks its listeners to the given panel and starts it
     * switched off with its select button disabled.
     */
    private void initPresenters() {
        timeZonePresenter = new FilterTimeZonePresenter(view.getTimeZoneFilterPanel());
        accessPointPresenter = new FilterAccessPointsPresenter(view.getAccessPointsFilterPanel());
        modelsPresenter = new FilterModelsPresenter(view.getModelsFilterPanel());
        securityProfilesPresenter = new FilterSecurityProfilesPresenter(view.getSecurityProfilesFilterPanel());
        swVersionsPresenter = new FilterSwVersionsPresenter(view.getSwVerFilterPanel());
    }

    /**
     * Each on flag and its item set are read independently, so a filter switched off still carries
     * whatever items were last picked; the DTO's set components wrap the presenters' own sets
     * rather than copies.
     */
    public ControllersListReportDTO getDTO() {
        boolean isFilterTimeZonesOn = view.isFilterTimeZonesOn();
        Set<SpnxTimezone> selectedTimeZones = timeZonePresenter.getSetItems();
        boolean isFilterApOn = view.isFilterAccessPointsOn();
        Set<HwDataItem> hwDataItemSet = accessPointPresenter.getSetItems();
        String ipFilter = "0.0.0.0/0".equals(view.getFilterFieldIPValue()) ? null : view.getFilterFieldIPValue();
        // Empty MAC and serial-number fields become null, the DTO's marker for an unset text
        // filter; nonempty text, even whitespace only, is kept.
        String macFilter = view.getFilterFieldMACValue().isEmpty() ? null : view.getFilterFieldMACValue();
        String snFilter = view.getFilterFieldSNValue().isEmpty() ? null : view.getFilterFieldSNValue();
        boolean isFilterModelsOn = view.isFilterModelsOn();
        Set<ControllerModel> selectedModels = modelsPresenter.getSetItems();
        boolean isFilterSecurityProfilesOn = view.isFilterSecurityProfilesOn();
        Set<String> selectedSecurityProfiles = securityProfilesPresenter.getSetItems();
        boolean isFilterSwVersionsOn = view.isFilterSwVerFilterOn();
        Set<String> selectedSwVersions = swVersionsPresenter.getSetItems();
        boolean isApNameColumnInclude = view.isApNameCheckBoxSelected();
        boolean isHostNameColumnInclude = view.isHostNameCheckBoxSelected();
        boolean isVendorClassIdentifierColumnInclude = view.isVendorClassIdentifierCheckBoxSelected();
        boolean isUserInformationAboutClassColumnInclude = view.isUserInformationAboutClassCheckBoxSelected();
        boolean isTimeZoneColumnInclude = view.isTimeZoneCheckBoxSelected();
        boolean isCurrentSecurityProfileColumnInclude = view.isCurrentSecurityProfileCheckBoxSelected();
        boolean isCertificateSerialNumberColumnInclude = view.isCertificateSerialNumberCheckBoxSelected();
        boolean isCertificateValidityPeriodColumnInclude = view.isCertificateValidityPeriodCheckBoxSelected();
        boolean isCertificateIssuerColumnInclude = view.isCertificateIssuerCheckBoxSelected();

        return new ControllersListReportDTO(
                isFilterTimeZonesOn, selectedTimeZones,
                isFilterApOn, hwDataItemSet,
                ipFilter, macFilter, snFilter,
                isFilterModelsOn, selectedModels,
                isFilterSecurityProfilesOn, selectedSecurityProfiles,
                isFilterSwVersionsOn, selectedSwVersions,
                isApNameColumnInclude, isHostNameColumnInclude,
                isVendorClassIdentifierColumnInclude, isUserInformationAboutClassColumnInclude,
                isTimeZoneColumnInclude, isCurrentSecurityProfileColumnInclude,
                isCertificateSerialNumberColumnInclude, isCertificateValidityPeriodColumnInclude,
                isCertificateIssuerColumnInclude
        );
    }

    /**
     * Sole way to create the presenter; the returned instance has already built its chooser
     * presenters.
     */
    public static ControllersListReportPresenter init(ControllersListReportView view) {
        return new ControllersListReportPresenter(view);
    }
}
