/*
 * Groups five sub-tabs (agreement rules, roles, routes, visit purposes, visit places) into one
 * tabbed settings panel and forwards each sub-tab's notifications to this tab's own change
 * listeners. Roles and routes are linked: discarding route edits reloads the roles tab, role
 * changes push the role list into routes, and validation checks routes against the current roles.
 * When the user switches sub-tab, the tab being left is asked to apply or discard its unsaved
 * edits. Loading reloads the shared guest-application data holder before the sub-tabs read it, and
 * saving settles pending edits before each sub-tab writes its configuration.
 */
package com.zennenia.tc.param.appl;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.param.ParamEditPanel;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.appl.agreementrules.AgreementRulesEditTab;
import com.zennenia.tc.param.appl.roles.RolesEditTab;
import com.zennenia.tc.param.appl.routes.RoutesEditTab;
import com.zennenia.tc.param.appl.visitplaces.VisitPlacesEditTab;
import com.zennenia.tc.param.appl.visitpurposes.VisitPurposeEditTab;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JTabbedPane;

public class ApplEditTab extends ParamEditTab {

    // Имя вкладки настроечной панели
    public static String NAME = Common.getStr("ApplEditTab.Title");

    // Компоненты вкладки
    private final JTabbedPane paramTabbedPane;
    /**
     * Sub-tab treated as current by the switch listener; it is compared with the newly selected
     * one to tell a real switch from a repeat event.
     */
    private ApplicationTab activeTab;

    // Вкладка "Правила согласия"
    private final AgreementRulesEditTab agreementRulesEditTab;

    // Вкладка "Распределение ролей"
    private final RolesEditTab rolesEditTab;

    // Вкладка "Маршруты"
    private final RoutesEditTab routesEditTab;

    // Вкладка "Цель посещения"
    private final VisitPurposeEditTab visitPurposeEditTab;

    // Вкладка "Места посещения"
    private final VisitPlacesEditTab visitPlacesEditTab;

    // Признак модификации
    private boolean isModified = false ;

    // Конструктор
    public ApplEditTab () {
        // Подготовка вкладок параметров
        agreementRulesEditTab = new AgreementRulesEditTab ();
        agreementRulesEditTab.addNotifierListener(this::notifyChangeListeners);

        rolesEditTab = new RolesEditTab();
        rolesEditTab.addNotifierListener(this::notifyChangeListeners);

        routesEditTab = new RoutesEditTab();
        routesEditTab.addNotifierListener(this::notifyChangeListeners);
        // When routes discards its edits, the roles tab is reset from the roles held by the routes
        // tab's data holder, so both views show the same roles.
        routesEditTab.addDiscardCallback(() -> rolesEditTab.setData(routesEditTab.getDataHolder().getRoles()));
        // This is a second notifier listener on the roles tab, so each role change both marks this
        // panel changed and gives routes the current role list.
        rolesEditTab.addNotifierListener(() -> routesEditTab.onRolesUpdate(rolesEditTab.getData()));

        visitPurposeEditTab = new VisitPurposeEditTab();
        visitPurposeEditTab.addNotifierListener(this::notifyChangeListeners);

        visitPlacesEditTab = new VisitPlacesEditTab ();
        visitPlacesEditTab.addNotifierListener(this::notifyChangeListeners);

        // Подготовка tab-панели
        paramTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT );
        paramTabbedPane.addTab(Common.getStr("ApplEditTab.AgreementRules"), agreementRulesEditTab);
        paramTabbedPane.addTab(Common.getStr("ApplEditTab.Roles"), rolesEditTab);
        paramTabbedPane.addTab(Common.getStr("ApplEditTab.Routes"), routesEditTab);
        paramTabbedPane.addTab(Common.getStr("ApplEditTab.VisitPurpose"), visitPurposeEditTab);
        paramTabbedPane.addTab(Common.getStr("ApplEditTab.VisitPlaces"), visitPlacesEditTab);

        // Диалог подтверждения сохранения изменений при переходе на другую вкладку
        if (activeTab == null) activeTab = (ApplicationTab)paramTabbedPane.getSelectedComponent();
        // activeTab starts as the sub-tab selected when the first tab was added, so the very first
        // switch can already check it for unsaved edits.
        paramTabbedPane.addChangeListener(e -> {
            ApplicationTab selectedTab = (ApplicationTab) paramTabbedPane.getSelectedComponent();
            // Read from the tab being left, before activeTab is reassigned below.
            if (activeTab != null) isModified = activeTab.containsUnsavedChanges();
            if (activeTab != selectedTab) {
                if (isModified) {
                    // Confirming applies the left tab's edits and declining discards them, so no
                    // pending edits remain after a switch.
                    if (Common.askConfirm (this, Common.getStr ("Common.askToSaveModifications.Text")))
                        activeTab.applyChanges();
                    else
                        activeTab.discardChanges();
                    isModified = false ;
                }
                activeTab = selectedTab;
            }
        });

        // Сборка
        setLayout (new BorderLayout());
        add (paramTabbedPane, BorderLayout.CENTER);
    }

    // Используется для проверки правильности выбора настроек перед отправкой в объект конфигурации
    @Override
    public boolean validateData () {
        // Routes are validated against the role list the roles tab returns right now.
        List<GuestApplDataHolder.Role> roles = rolesEditTab.getData();
        return routesEditTab.validateTab (roles);
    }

    // Перенос данных конфигурации в панель
    @Override
    public void cfgToPanel () {
        // The shared holder is refreshed first so every sub-tab's cfgToPanel reads current
        // database data.
        Database.getGuestApplDataHolder().updateFromDb();
        agreementRulesEditTab.cfgToPanel();
        routesEditTab.cfgToPanel();
        rolesEditTab.cfgToPanel();
        visitPurposeEditTab.cfgToPanel();
        visitPlacesEditTab.cfgToPanel();
        // Принудительная перерисовка вкладки
        updateUI();
    }

    // Перенос данных панели в конфигурацию
    @Override
    public void panelToCfg () {
        // Запрос пользователю на сохранение несохранённых изменений вкладок
        boolean saveChanges = true;
        // One question covers all sub-tabs: the answer applies or discards pending edits in every
        // modified sub-tab before any of them writes configuration.
        if ( containsUnsavedChanges() ) saveChanges = Common.askConfirm
                (this, Common.getStr("Common.askToSaveModifications.Text"));
        if (saveChanges) applyChanges();
        else discardChanges();

        agreementRulesEditTab.panelToCfg();
        routesEditTab.panelToCfg();
        rolesEditTab.panelToCfg();
        visitPurposeEditTab.panelToCfg();
        visitPlacesEditTab.panelToCfg();

    }

    // Публичный интерфейс для сохранения при переходе на другую вкладку
    // Проверка таблицы вкладок на факт модификации
    @Override
    public boolean containsUnsavedChanges () {
        // Every sub-tab is queried, with no early exit; only the map's values are used, so the
        // result is true when at least one sub-tab reports unsaved changes.
        Map<ApplicationTab, Boolean> modifiedTabMap = new LinkedHashMap<>();
        modifiedTabMap.put (agreementRulesEditTab, agreementRulesEditTab.containsUnsavedChanges());
        modifiedTabMap.put (rolesEditTab, rolesEditTab.containsUnsavedChanges());
        modifiedTabMap.put (routesEditTab, routesEditTab.containsUnsavedChanges());
        modifiedTabMap.put (visitPurposeEditTab, visitPurposeEditTab.containsUnsavedChanges());
        modifiedTabMap.put (visitPlacesEditTab, visitPlacesEditTab.containsUnsavedChanges());
        return modifiedTabMap.values().stream().anyMatch(modified -> modified);
    }

    @Override
    public void applyChanges () {
        // Only sub-tabs that report unsaved changes are applied, in tab order; if just routes is
        // modified, only routesEditTab.applyChanges runs.
        Stream.of(new ApplicationTab[]{agreementRulesEditTab, rolesEditTab, routesEditTab, visitPurposeEditTab, visitPlacesEditTab})
                .filter(ParamEditPanel::containsUnsavedChanges).forEach(ParamEditPanel::applyChanges);
    }

    @Override
    public void discardChanges () {
        // Same filter as applyChanges, so unmodified sub-tabs are left untouched.
        Stream.of(new ApplicationTab[]{agreementRulesEditTab, rolesEditTab, routesEditTab, visitPurposeEditTab, visitPlacesEditTab})
                .filter(ParamEditPanel::containsUnsavedChanges).forEach(ParamEditPanel::discardChanges);
    }

}
