/*
 * Builds the toolbar row above the personnel tree and keeps its buttons in step with the tree
 * selection. The constructor decides which buttons exist and which are placed on the panel, based
 * on user flags, licence modules, the OS, and configuration or global settings. Optional buttons
 * that are not created stay null, so every caller must null-check them. updateControls receives
 * each new selection, stores the selected items for the custom-action and stop-list handlers, and
 * enables, disables or swaps buttons and the card-read panel. updateKeyActionPanelState separately
 * shows the card-read panel when a reader is connected or key capture is on.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.misc.persautoid.MiscEditNextIdDialog;
import com.zennenia.tc.misc.stoplist.MiscStoplistGpnPersonalActions;
import com.zennenia.tc.misc.vvmanager.VVManager;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui.ToolToggleButton;
import com.zennenia.tc.unit1.ui.WriteDbOperationDialog;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jspecify.annotations.NonNull;

/**
 * Панель кнопок над деревом.
 */
public class TopPanel extends JPanel {
    /**
     * Кнопка "Добавить подразделение".
     */
    private final ToolButton addDepButton;
    /**
     * Locale keys are resolved through Common.getStr when tooltips are set; the key for adding
     * employees is also used as the fallback tooltip in updateControls.
     */
    public static final String LOCALE_ADD_DEP = "PersonalTab.addDep";

    /**
     * Кнопка "Добавить сотрудника".
     */
    private final ToolButton addEmpButton;
    public static final String LOCALE_ADD_EMP_DEFAULT = "PersonalTab.addObject";
    /**
     * Кнопка "Удалить объект".
     */
    private final ToolButton delButton;
    public static final String LOCALE_DEL = "PersonalTab.del";
    /**
     * Кнопка "Обновить дерево".
     */
    private final ToolButton refreshButton;
    public static final String LOCALE_REFRESH = "PersonalTab.refresh";

    /**
     * Кнопка "Заблокировать объект".
     */
    private final ToolButton lockButton;
    public static final String LOCALE_LOCK = "PersonalTab.PersonalLockDialog.LockButton.Hint";

    /**
     * Кнопка "Разблокировать объект".
     */
    private final ToolButton unlockButton;
    public static final String LOCALE_UNLOCK = "PersonalTab.PersonalLockDialog.UnlockButton.Hint";
    /**
     * Кнопка "Сформировать карточки".
     */
    private ToolButton generateEmpCardButton;
    /**
     * Кнопка "Редактировать данные автопечати на бейдже".
     */
    private ToolButton xBadgesEditButton;
    public static final String LOCALE_BADGES_EDIT = "PersonalTab.badgesEdit";
    /**
     * Кнопка "Напечатать бейджи".
     */
    private ToolButton xBadgesPrintButton;
    public static final String LOCALE_BADGES_PRINT = "PersonalTab.badgesPrint";
    /**
     * Кнопка "Импорт сотрудников".
     */
    private ToolButton xImportButton;
    /**
     * Кнопка "Уведомления".
     */
    private ToolButton notificationButton;

    /**
     * Кнопка распознавания документов.
     */
    private ToolButton recognButton;
    public static final String LOCALE_RECOGN = "GuestMngTab.Buttons.scanFromFile";
    /**
     * Кнопка пользовательского действия для сотрудника.
     */
    private ToolButton customActionButton;
    /**
     * Дополнительная кнопка PersonalTabFire.
     */
    private ToolButton miscFireButton;
    /**
     * Кнопка включения захвата кейстрока с считывателя.
     */
    private ToolToggleButton captureKeysButton;
    /**
     * Панель выбора действия при считывании карты.
     */
    private CardReadActionPanel cardReadActionPanel;
    /**
     * Кнопка VCARD-эмиссии.
     */
    private ToolButton vCardEmissionButton;
    /**
     * Текущие выделенные элементы в дереве.
     */
    private PersonalDataItem[] currentItems;

    /**
     * Конструктор класса.
     */
    public TopPanel() {
        super();
        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
        // One constraints object is reused for every add. GRIDX RELATIVE places each component to
        // the right of the previous one in row 0, with 40 by 45 internal padding and a 5-pixel
        // left gap. GridBagLayout clones the constraints on add, so later edits to insets,
        // weightx, gridwidth or ipadx affect only components added after the edit.
        GridBagConstraints gbcMain = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 40, 45);
        // The button is always created, even when the user flag keeps it off the panel, so
        // updateControls can call setEnabled on it without a null check.
        this.addDepButton = new ToolButton("add-dep");
        if (ActiveUser.getFlag("USER_T_PERSONAL_ADD_DEP")) {
            this.add(this.addDepButton, gbcMain);
        }
        this.addDepButton.setToolTipText(Common.getStr(LOCALE_ADD_DEP));
        this.addDepButton.setFocusPainted(false);
        this.addEmpButton = new ToolButton("add-item");
        if (ActiveUser.getFlag("USER_T_PERSONAL_ADD_OD")) {
            this.add(this.addEmpButton, gbcMain);
        }
        this.addEmpButton.setToolTipText(Common.getStr(LOCALE_ADD_EMP_DEFAULT));
        this.addEmpButton.setFocusPainted(false);
        this.delButton = new ToolButton("del-item");
        if (ActiveUser.getFlag("USER_T_PERSONAL_DEL")) {
            this.add(this.delButton, gbcMain);
        }
        this.delButton.setToolTipText(Common.getStr(LOCALE_DEL));
        this.delButton.setFocusPainted(false);
        this.refreshButton = new ToolButton("refresh");
        this.add(this.refreshButton, gbcMain);
        this.refreshButton.setToolTipText(Common.getStr(LOCALE_REFRESH));
        this.refreshButton.setFocusPainted(false);
        // After a click the refresh button stays disabled until this 1000 ms timer fires and
        // re-enables it, which limits how fast the tree can be refreshed by repeated clicks.
        Timer reenableTimer = new Timer(1000, (evt) -> this.refreshButton.setEnabled(true));
        this.refreshButton.addActionListener(xEvent -> {
            this.refreshButton.setEnabled(false);
            // The timer start is queued on the event thread after the current event, so the
            // disable on the line above takes effect first.
            SwingUtilities.invokeLater(reenableTimer::start);
        });

        // Lock and unlock share one flag and sit side by side. Lock starts visible and unlock
        // starts hidden; updateLockUnlockButton later swaps which of the two is shown.
        lockButton = new ToolButton("personal-lock");
        if (ActiveUser.getFlag("USER_T_PERSONAL_LOCK")) {
            this.add(this.lockButton, gbcMain);
        }
        this.lockButton.setToolTipText(Common.getStr(LOCALE_LOCK));
        this.lockButton.setFocusPainted(false);
        this.lockButton.setEnabled(false);
        this.lockButton.setVisible(true);
        unlockButton = new ToolButton("personal-unlock");
        if (ActiveUser.getFlag("USER_T_PERSONAL_LOCK")) {
            this.add(this.unlockButton, gbcMain);
        }
        this.unlockButton.setToolTipText(Common.getStr(LOCALE_UNLOCK));
        this.unlockButton.setFocusPainted(false);
        this.unlockButton.setEnabled(false);
        this.unlockButton.setVisible(false);
        // Badge buttons exist only with the badge licence module. Each of them also needs its own
        // user flag, so any subset of the three may be null.
        if (ModuleManager.get().getBool(LicenceField.MODULE_BADGE)) {
            if (ActiveUser.getFlag("USER_T_PERSONAL_EXPORT_CARDS")) {
                this.generateEmpCardButton = new ToolButton("export-cards");
                // A 25-pixel gap separates the badge group from the tree buttons. The edit button
                // reuses whatever gap is current: 25 if the export button was added, otherwise the
                // 5 left from the constructor start.
                gbcMain.insets.left = 25;
                this.add(this.generateEmpCardButton, gbcMain);
                this.generateEmpCardButton.setToolTipText(Common.getStr("PersonalTab.generateEmpCard"));
                this.generateEmpCardButton.setFocusPainted(false);
            }
            if (ActiveUser.getFlag("USER_T_PERSONAL_BADGES_EDIT")) {
                this.xBadgesEditButton = new ToolButton("badges-edit");
                this.add(this.xBadgesEditButton, gbcMain);
                this.xBadgesEditButton.setToolTipText(Common.getStr(LOCALE_BADGES_EDIT));
                this.xBadgesEditButton.setFocusPainted(false);
            }
            if (ActiveUser.getFlag("USER_T_PERSONAL_BADGES_PRINT")) {
                this.xBadgesPrintButton = new ToolButton("badges-print");
                // The gap is set back to 5 so the print button sits close to the previous badge
                // button.
                gbcMain.insets.left = 5;
                this.add(this.xBadgesPrintButton, gbcMain);
                this.xBadgesPrintButton.setToolTipText(Common.getStr(LOCALE_BADGES_PRINT));
                this.xBadgesPrintButton.setFocusPainted(false);
            }
        }
        if (ActiveUser.getFlag("USER_T_PERSONAL_IMPORT")) {
            this.xImportButton = new ToolButton("xls");
            // The import button starts a new visual group with a 25-pixel gap, and the
            // notification button below sets it back to 5.
            gbcMain.insets.left = 25;
            this.add(this.xImportButton, gbcMain);
            this.xImportButton.setToolTipText(Common.getStr("PersonalTab.import"));
            this.xImportButton.setFocusPainted(false);
        }
        // Any one of the three licence modules is enough to show the notification button.
        if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
            this.notificationButton = new ToolButton("send-ntfy");
            gbcMain.insets.left = 5;
            this.add(this.notificationButton, gbcMain);
            this.notificationButton.setToolTipText(Common.getStr("PersonalTab.sendSms"));
            this.notificationButton.setFocusPainted(false);
        }

        // Document recognition requires Windows, the DOCREC module, and either the personnel edit
        // flag or the side-parameter edit flag.
        if (Common.getOsType() == OsType.WINDOWS && ModuleManager.get().getBool(LicenceField.MODULE_DOCREC)
                && (ActiveUser.getFlag("USER_T_PERSONAL_EDIT") || ActiveUser.getFlag("USER_T_PERSONAL_SIDE_PARAM_EDIT"))) {
            this.recognButton = new ToolButton("docrec");
            this.add(this.recognButton, gbcMain);
            this.recognButton.setToolTipText(Common.getStr(LOCALE_RECOGN));
            this.recognButton.setFocusPainted(false);
        }
        // The button appears only when the global command setting is non-empty. Its tooltip comes
        // directly from a global text setting, not from the locale.
        if (Globals.get().getString("PERSONALTAB_CUSACTION_CMD").length() > 0) {
            this.customActionButton = new ToolButton("action");
            this.add(this.customActionButton, gbcMain);
            this.customActionButton.setToolTipText(Globals.get().getString("PERSONALTAB_CUSACTION_TEXT"));
            this.customActionButton.setFocusPainted(false);
            this.customActionButton.addActionListener(xEvent -> {
                // currentItems is the array last stored by updateControls; before the first call
                // it is null.
                new PersonalTabCustomAction().execute(currentItems);
            });
        }
        // The fire button is created for any positive setting value; no listener is attached here.
        if (Globals.get().getInt("MISC_PERSONALTAB_FIREBUTTON") > 0) {
            this.miscFireButton = new ToolButton("del-card");
            this.add(this.miscFireButton, gbcMain);
            this.miscFireButton.setToolTipText(Common.getStr("misc.PersonalTabFire.ButtonTooltip"));
            this.miscFireButton.setFocusPainted(false);
        }
        // The capture toggle is always created. Its 0.01 weightx is the first non-zero weight, and
        // because gbcMain is shared, every later component starts from at least this weight.
        this.captureKeysButton = new ToolToggleButton("keycap");
        gbcMain.weightx = 0.01;
        this.add(this.captureKeysButton, gbcMain);
        this.captureKeysButton.setToolTipText(Common.getStr("PersonalTab.captureKeys"));
        this.captureKeysButton.setFocusPainted(false);
        cardReadActionPanel = new CardReadActionPanel();
        // The card-read panel spans four grid cells with 320 px of extra width. Its weight becomes
        // 0.01 + 0.4 = 0.41, and it has no left gap.
        gbcMain.gridwidth = 4;
        gbcMain.ipadx = 320;
        gbcMain.weightx += 0.4;
        gbcMain.insets.left = 0;
        this.add(cardReadActionPanel, gbcMain);
        // This branch is the only place that returns gridwidth, ipadx and the gap to button values
        // (1, 40, 5). Later optional buttons inherit whatever values are current at that point,
        // and weightx grows with each addition: 0.41 → 0.51 here.
        if (Configuration.get().getValueBoolean("PersonalTab.VCardEmission")) {
            this.vCardEmissionButton = new ToolButton("export-cards");
            gbcMain.weightx += 0.1;
            gbcMain.gridwidth = 1;
            gbcMain.ipadx = 40;
            gbcMain.insets.left = 5;
            this.add(this.vCardEmissionButton, gbcMain);
            this.vCardEmissionButton.setToolTipText("VCARD");
            this.vCardEmissionButton.setFocusPainted(false);
        }
        // When VV reporting is configured, this unnamed button adds 0.3 to the shared weight and
        // runs specVVonStartClick on each click.
        if (Configuration.get().getValueBoolean("Misc_VVReport")) {
            ToolButton xStartButton = new ToolButton("action");
            gbcMain.weightx += 0.3;
            this.add(xStartButton, gbcMain);
            xStartButton.setToolTipText(Common.getStr("Misc.VV.PersonalTab.start"));
            xStartButton.setFocusPainted(false);
            xStartButton.addActionListener(xEvent -> {
                specVVonStartClick();
            });
        }
        // The button has no tooltip, and each click creates and shows a new next-id dialog owned
        // by the main window.
        if (Globals.get().getInt("MISC_PERSAUTOID_ON") == 1)
        {
            //кнопка должна выглядеть так же как customActionButton
            ToolButton editNextIdButton = new ToolButton("action");
            gbcMain.weightx += 0.1;
            this.add(editNextIdButton, gbcMain);
            editNextIdButton.setFocusPainted(false);
            editNextIdButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    MiscEditNextIdDialog d = new MiscEditNextIdDialog(MainWindow.get());
                    d.setVisible(true);
                }
            });

        }

        // When the stop list is enabled, two buttons are added. The first passes the current tree
        // selection to the stop-list action; the second calls the delete-data action with no
        // selection.
        if (Globals.get().getInt("MISC_STOPLIST_GPNPD_ENABLED") == 1)
        {
            //кнопки работы со стоп-листом
            ToolButton miscButton = new ToolButton("action3");
            gbcMain.weightx += 0.1;
            this.add(miscButton, gbcMain);
            miscButton.setToolTipText(Common.getStr("Misc.StoplistGpn.ToStopListButtonToolip"));
            miscButton.setFocusPainted(false);
            miscButton.addActionListener(xEvent -> {
                new MiscStoplistGpnPersonalActions().onToStopListClick(currentItems);
            });

            miscButton = new ToolButton("action2");
            gbcMain.weightx += 0.1;
            this.add(miscButton, gbcMain);
            miscButton.setToolTipText(Common.getStr("Misc.StoplistGpn.DelDataButtonToolip"));
            miscButton.setFocusPainted(false);
            miscButton.addActionListener(xEvent -> {
                new MiscStoplistGpnPersonalActions().onDeleteDataClick();
            });

        }
        String sApToWriteDbFromPersonalTab = Configuration.get().getValue("Misc_ApToWriteDbFromPersonalTab");
        // A null or empty access-point setting means no button. The click handler reads the
        // setting again at click time.
        if (sApToWriteDbFromPersonalTab != null && sApToWriteDbFromPersonalTab.length() > 0) {
            ToolButton writeDbToApSubsetButton = new ToolButton("action");
            gbcMain.weightx += 0.1;
            this.add(writeDbToApSubsetButton, gbcMain);
            writeDbToApSubsetButton.setToolTipText(Common.getStr("GuestMngTab.Buttons.writeDbToApSubset"));
            writeDbToApSubsetButton.setFocusPainted(false);
            writeDbToApSubsetButton.addActionListener(xEvent -> {
                onWriteDbToApSubsetClick();
            });
        }

    }

    /**
     * Обновление состояния панели управления для захвата кодов карт с ридеров.
     */
    public void updateKeyActionPanelState() {
        // The panel is visible when either a reader is connected or capture is switched on, and
        // hidden only when both are false.
        boolean bReaderConnected = DesktopReadersManager.get().isConnected();
        boolean bCaptureIsOn = this.captureKeysButton.isSelected();

        cardReadActionPanel.setVisible(bReaderConnected || bCaptureIsOn);
    }

    /**
     * Получение кнопки "Добавить подразделение".
     *
     * @return кнопка "Добавить подразделение"
     */
    public ToolButton getAddDepButton() {
        // This getter and the next five always return non-null, because those buttons are created
        // unconditionally in the constructor whether or not they were added to the panel.
        return this.addDepButton;
    }

    /**
     * Получение кнопки "Добавить сотрудника".
     *
     * @return кнопка "Добавить сотрудника"
     */
    public ToolButton getAddEmpButton() {
        return this.addEmpButton;
    }

    /**
     * Получение кнопки "Удалить объект".
     *
     * @return кнопка "Удалить объект"
     */
    public ToolButton getDelButton() {
        return this.delButton;
    }

    /**
     * Получение кнопки "Обновить дерево".
     *
     * @return кнопка "Обновить дерево"
     */
    public ToolButton getRefreshButton() {
        return this.refreshButton;
    }

    /**
     * Получение кнопки "Заблокировать объект".
     *
     * @return кнопка "Заблокировать объект".
     */
    public ToolButton getLockButton() {
        return lockButton;
    }

    /**
     * Получение кнопки "Разблокировать объект".
     *
     * @return кнопка "Разблокировать объект".
     */
    public ToolButton getUnlockButton() {
        return unlockButton;
    }

    /**
     * Получение кнопки "Сформировать карточки".
     *
     * @return кнопка "Сформировать карточки".
     */
    public ToolButton getGenerateEmpCardButton() {
        // Returns null without the badge module or the export-cards flag.
        return this.generateEmpCardButton;
    }

    /**
     * Получение кнопки "Редактировать данные автопечати на бейдже".
     *
     * @return кнопка "Редактировать данные автопечати на бейдже".
     */
    public ToolButton getxBadgesEditButton() {
        // Returns null without the badge module or the badge-edit flag.
        return this.xBadgesEditButton;
    }

    /**
     * Получение кнопки "Напечатать бейджи".
     *
     * @return кнопка "Напечатать бейджи".
     */
    public ToolButton getxBadgesPrintButton() {
        // Returns null without the badge module or the badge-print flag.
        return this.xBadgesPrintButton;
    }

    /**
     * Получение кнопки "Импорт сотрудников".
     *
     * @return кнопка "Импорт сотрудников".
     */
    public ToolButton getxImportButton() {
        // Returns null without the import flag.
        return this.xImportButton;
    }

    /**
     * Получение кнопки "Уведомления"
     *
     * @return кнопка "Уведомления"
     */
    public ToolButton getNotificationButton() {
        // Returns null unless one of the notification, event or school modules is licensed.
        return this.notificationButton;
    }

    /**
     * Получение кнопки распознавания документов.
     *
     * @return кнопка распознавания документов.
     */
    public ToolButton getRecognButton() {
        // Returns null unless the Windows, DOCREC and edit-flag conditions in the constructor all
        // hold.
        return recognButton;
    }

    /**
     * Возвращает кнопку пользовательского действия для сотрудника.
     *
     * @return кнопка
     */
    public ToolButton getCustomActionButton() {
        // Returns null when the custom-action command setting is empty.
        return customActionButton;
    }

    /**
     * Возвращает дополнительную кнопку PersonalTabFire.
     *
     * @return кнопка
     */
    public ToolButton getMiscFireButton() {
        // Returns null when the fire-button setting is zero or negative.
        return miscFireButton;
    }

    /**
     * Получение переключателя захвата кейстроков с ридеров.
     *
     * @return переключатель возможности захвата кейстроков с ридеров.
     */
    public ToolToggleButton getCaptureKeysButton() {
        // Always non-null; created unconditionally in the constructor.
        return captureKeysButton;
    }

    /**
     * Получение панели выбора действия при считывании карты.
     *
     * @return панель выбора действия при считывании карты.
     */
    public CardReadActionPanel getCardReadActionPanel() {
        return cardReadActionPanel;
    }


    /**
     * Получение кнопки VCARD-эмиссии.
     */
    public ToolButton getvCardEmissionButton() {
        // Returns null unless VCard emission is enabled in the configuration.
        return this.vCardEmissionButton;
    }


    /**
     * Обновление состояния кнопок дерева в зависимости от текущих условий.
     *
     * @param currentItems Текущие выделенные элементы в дереве.
     * @param selectionKind Тип выбора в дереве.
     * @param parent Родительский элемент.
     * @param isLocked заблокирован ли выбранный объект.
     */
    public void updateControls(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind, PersonalDataItem parent, boolean isLocked) {
        // The array is stored before any checks, so the custom-action and stop-list handlers see
        // this selection even when the else branch disables everything.
        this.currentItems = currentItems;
        boolean isUserCanSeePersonalData;
        Profile currentUser = ActiveUser.getUser();
        // A null selection kind gives false. Otherwise the user must be able to see every item in
        // the selection set; an empty set gives true.
        isUserCanSeePersonalData = selectionKind != null && isCanSeePersonalDataItem(currentUser, selectionKind);
        // Enabling happens only for a real selection outside the QR-codes tab and outside the
        // global personnel node, and only when every item is visible to the user; any other case
        // goes to the else branch.
        if (currentItems != null && selectionKind != null && !selectionKind.isNothing() && !selectionKind.isQrCodesTab()
            && !selectionKind.isGlobalPersonalSelected() && isUserCanSeePersonalData) {
            // Editing is allowed only if the user may edit the department of every selected item.
            // One read-only department disables all edit buttons for the whole selection.
            boolean canEdit = selectionKind.getSelectionSet().stream().allMatch(personalDataItem -> {
                return currentUser.canEditPersonalDataItem(personalDataItem.getDepId());
            });
            // Adding a department needs exactly one department, object or root selected; a
            // multi-selection disables it.
            this.addDepButton.setEnabled(canEdit && !selectionKind.isQrCodesTabChild()
                && (selectionKind.isSingleDep() || selectionKind.isSingleObj() || selectionKind.isSingleRoot()));
            // The tooltip is set here first. The over-limit check further down may replace it.
            this.addEmpButton.setToolTipText(com.zennenia.tc.Common.getStr(getEmpButtonToolTipTextLocale(selectionKind, parent)));
            this.addEmpButton.setEnabled(canEdit && !selectionKind.isQrCodesTabChild());
            updateLockUnlockButton(selectionKind, isLocked);
            if (this.generateEmpCardButton != null)
                this.generateEmpCardButton.setEnabled(!selectionKind.isQrCodesTabChild());

            if (this.recognButton != null) // paper docs
                this.recognButton.setEnabled(canEdit && !selectionKind.isQrCodesTabChild() && (selectionKind.isSingleEmpObj() || selectionKind.isSingleEmpDep() || selectionKind.isSingleRoot()));

            if (this.customActionButton != null) {
                this.customActionButton.setEnabled(selectionKind.isSingleEmpObj());
            }

            if (this.miscFireButton != null) {
                // Inside this branch isNothing() is already false, so this line leaves the button
                // enabled.
                this.miscFireButton.setEnabled(!selectionKind.isNothing());
            }

            if (this.addDepButton != null) {
                this.addDepButton.setEnabled(this.addDepButton.isEnabled());
            }

            if (this.addEmpButton != null) {
                this.addEmpButton.setEnabled(this.addEmpButton.isEnabled());
            }

            if (this.delButton != null) {
                // Deletion is disabled whenever the tree root is part of the selection.
                this.delButton.setEnabled(canEdit && !selectionKind.isQrCodesTabChild() && !selectionKind.isRootPresent());
            }
            if (this.captureKeysButton != null) {
                this.captureKeysButton.setEnabled(canEdit && !selectionKind.isQrCodesTabChild());
            }
            // Selecting a QR-codes child switches capture off, resets the read action to
            // DO_NOTHING and hides the panel. Otherwise the panel is reshown only if it is hidden
            // and a reader is connected, again starting from DO_NOTHING so that no earlier action
            // carries over.
            if (this.captureKeysButton != null && selectionKind.isQrCodesTabChild()) {
                this.captureKeysButton.setSelected(false);

                this.cardReadActionPanel.setSelectedAction(CardReaderAction.DO_NOTHING);
                this.cardReadActionPanel.setVisible(false);
            } else if (this.captureKeysButton != null
                && !selectionKind.isQrCodesTab()
                && !this.cardReadActionPanel.isVisible()
                && DesktopReadersManager.get().isConnected()) {
                this.cardReadActionPanel.setSelectedAction(CardReaderAction.DO_NOTHING);
                this.cardReadActionPanel.setVisible(true);
            }
            if (this.xBadgesPrintButton != null) {
                // In this branch badge printing is enabled for any selection.
                this.xBadgesPrintButton.setEnabled(true);
            }
            if (this.notificationButton != null) {
                this.notificationButton.setEnabled(!selectionKind.isQrCodesTabChild());
            }

            // The first item that fails OLCAOValidator stops the loop. For example, with three
            // items where the second fails, the third is not checked and isOverLimit becomes true.
            boolean isOverLimit = false;
            for (PersonalDataItem currentItem : currentItems) {
                if (!OLCAOValidator.validate(currentItem)) {
                    isOverLimit = true;
                    break; //нашли лимит
                }
            }
            // The limit tooltip replaces the one set by getEmpButtonToolTipTextLocale, because
            // this step runs after it.
            if (isOverLimit) {
                this.addEmpButton.setToolTipText(Common.getStr("PersonalTab.LimitsAccessObject.UnableToDo.ToolTip"));
            }
            // The limit can only turn the button off; it never enables a button that the edit
            // rules above disabled.
            this.addEmpButton.setEnabled(this.addEmpButton.isEnabled() && !isOverLimit);
        } else {
            // For no usable selection, every edit action is disabled, the default add tooltip is
            // restored, and the lock/unlock pair goes back to the lock-visible layout.
            this.addDepButton.setEnabled(false);
            this.addEmpButton.setEnabled(false);
            this.addEmpButton.setToolTipText(com.zennenia.tc.Common.getStr(LOCALE_ADD_EMP_DEFAULT));
            this.delButton.setEnabled(false);
            this.lockButton.setEnabled(false);
            this.lockButton.setVisible(true);
            this.unlockButton.setEnabled(false);
            this.unlockButton.setVisible(false);
            // For the global personnel node the lock/unlock state is recomputed after the reset
            // above, so those two buttons follow the same rules as in the main branch.
            if (selectionKind != null && selectionKind.isGlobalPersonalSelected()) {
                updateLockUnlockButton(selectionKind, isLocked);
            }
            if (this.generateEmpCardButton != null)
                this.generateEmpCardButton.setEnabled(false);
            if (this.recognButton != null) // paper docs
                this.recognButton.setEnabled(false);
            if (this.customActionButton != null)
                this.customActionButton.setEnabled(false);
            if (this.miscFireButton != null)
                this.miscFireButton.setEnabled(false);

            // Capture is switched off and the panel hidden when there is no selection kind, on the
            // QR-codes tab, on the global node, or when an item is not visible. If selectionKind
            // is null the first condition is true, so the else-if only runs with a non-null
            // selectionKind.
            if (this.captureKeysButton != null && (selectionKind == null || selectionKind.isQrCodesTab() || selectionKind.isGlobalPersonalSelected() || !isUserCanSeePersonalData)) {
                this.captureKeysButton.setEnabled(false);
                this.captureKeysButton.setSelected(false);
                this.cardReadActionPanel.setSelectedAction(CardReaderAction.DO_NOTHING);
                this.cardReadActionPanel.setVisible(false);
            } else if (this.captureKeysButton != null
                && !selectionKind.isQrCodesTab()
                && !this.cardReadActionPanel.isVisible()
                && DesktopReadersManager.get().isConnected()) {
                // Here the selection is empty but visible, so with a connected reader, capture is
                // re-enabled and the panel shown with DO_NOTHING.
                this.captureKeysButton.setEnabled(true);
                this.cardReadActionPanel.setSelectedAction(CardReaderAction.DO_NOTHING);
                this.cardReadActionPanel.setVisible(true);
            }

            if (this.xBadgesPrintButton != null) {
                // In this branch badge printing is allowed only when there is no selection kind at
                // all.
                this.xBadgesPrintButton.setEnabled(selectionKind == null);
            }
            if (this.notificationButton != null) {
                // Notifications stay available on an empty selection and are disabled only on the
                // QR-codes tab.
                this.notificationButton.setEnabled(selectionKind == null || !selectionKind.isQrCodesTab());
            }
        }
    }

    /**
     * Проверяет, имеет ли пользователь права на просмотр элементов из выбранного множества.
     *
     * @param currentUser Текущий пользователь.
     * @param selectionKind Выбранный элемент.
     * @return {@code true}, если пользователь может видеть все элементы из выбранного множества, иначе {@code false}.
     */
    private boolean isCanSeePersonalDataItem(Profile currentUser, MainPersonalTree.SelectionKind selectionKind) {
        // allMatch returns true for an empty selection set, so an empty selection counts as
        // visible.
        return selectionKind.getSelectionSet().stream()
            .allMatch(personalDataItem -> currentUser.canSeePersonalDataItem(personalDataItem.getDepId()));
    }

    /**
     * Обновление состояния кнопок блокировки и разблокировки объекта.
     *
     * @param selectionKind Тип выбора в дереве.
     * @param isLocked заблокирован ли выбранный объект.
     */
    private void updateLockUnlockButton(MainPersonalTree.SelectionKind selectionKind, boolean isLocked) {
        // Only a single-object selection can enable either button, and only when
        // isAllDepCanEditSelected is true. A locked object shows unlock in place of lock; an
        // unlocked one shows lock. Every other selection gets a disabled lock button and a hidden
        // unlock button.
        if (selectionKind.isSingleObj() && isLocked) {
            this.lockButton.setEnabled(false);
            this.lockButton.setVisible(false);
            this.unlockButton.setEnabled(selectionKind.isAllDepCanEditSelected());
            this.unlockButton.setVisible(true);
        } else if (selectionKind.isSingleObj() && !isLocked) {
            this.lockButton.setEnabled(selectionKind.isAllDepCanEditSelected());
            this.lockButton.setVisible(true);
            this.unlockButton.setEnabled(false);
            this.unlockButton.setVisible(false);
        } else {
            this.lockButton.setEnabled(false);
            this.lockButton.setVisible(true);
            this.unlockButton.setEnabled(false);
            this.unlockButton.setVisible(false);
        }
    }

    /**
     * Логика обработки нажатия на кнопку выполнения спецпроцедуры для ВВ
     */
    private void specVVonStartClick() {
        // Nothing changes if the user declines. On confirmation the current time is written into
        // the global SIDEPARAM0 value before the VV manager update is triggered.
        if (Common.askConfirm(MainWindow.get(), Common.getStr("Misc.VVManager.SetStartTimeConfirm"))) {
            Globals.get().setString("SIDEPARAM0", Common.formatDatetime(new Date()));
            // The update runs after the global value is set, so it sees the new start time.
            VVManager.get().updateNow();
        }
    }

    /**
     * Обработчик события нажатия на кнопку записи базы на подмножество точек доступа с вкладки "Персонал".
     */
    private void onWriteDbToApSubsetClick() {
        //проверяем настройку Misc_ApToWriteDbFromPersonalTab
        String sApToWriteDbFromTab = Configuration.get().getValue("Misc_ApToWriteDbFromPersonalTab");
        // The setting is read again at click time, so an emptied setting makes the click do
        // nothing.
        if (sApToWriteDbFromTab == null || sApToWriteDbFromTab.length() == 0) {
            return;
        }
        //получаем все доступные точки и отрезаем все которые не попадают в Misc_ApToWriteDbFromPersonalTab
        ApMask apMask = new ApMask();
        try {
            // Filling the mask may throw. The exception is logged and the user gets a
            // database-access error instead of a write dialog.
            apMask.setAllAvailable(false);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }
        ApMask subsetApMask = new ApMask();
        // The configured string is parsed into a second mask, which reduces the full mask through
        // andWith.
        subsetApMask.parseString(sApToWriteDbFromTab);
        apMask.andWith(subsetApMask);
        //если в точках пусто -- ничего не делаем
        if (apMask.getCount() == 0) {
            return;
        }
        //дальше запускаем окно с командой записи
        WriteDbOperationDialog.executeWriteSubset(MainWindow.get(), apMask);
    }

    /**
     * возвращает имя локали для кнопки "добавить_сотрудника" в зависимости от выбранного узла:
     * сотрудник, автомобиль, гостевой бейдж или обычный объект
     */
    @NonNull
    protected static String getEmpButtonToolTipTextLocale(MainPersonalTree.SelectionKind selectionKind, PersonalDataItem parent) {
        // The checks run in a fixed order: employee, then car, then guest badge, then the generic
        // object key. A QR-codes child fails the first test but can still match the car or guest
        // tests; for example, a QR child whose selection is a single auto department returns the
        // add-car key. A single object with a null parent can only match the single-department
        // tests, and otherwise gets the generic key.
        if (
            !selectionKind.isQrCodesTabChild() &&
                (selectionKind.isSingleRoot() ||
                    selectionKind.isSingleEmpDep() ||
                    (selectionKind.isSingleObj() &&
                        parent != null &&
                        parent.getEmpType() == PersonalDataItem.EmpType.EMP
                    )
                )
        ) {
            return "PersonalTab.addEmp";
        } else {
            if (
                selectionKind.isSingleAutoDep() ||
                    (selectionKind.isSingleObj() && parent != null && parent.isAutoDep())
            ) {
                return "PersonalTab.addCar";
            } else {
                if (
                    selectionKind.isSingleGuestDep() ||
                        (selectionKind.isSingleObj() && parent != null && parent.isGuestDep())
                ) {
                    return "PersonalTab.addGuestBadge";
                }
            }
        }
        return "PersonalTab.addObject";
    }
}
