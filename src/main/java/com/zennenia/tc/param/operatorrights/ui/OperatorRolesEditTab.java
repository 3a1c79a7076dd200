/*
 * A parameter-dialog tab that edits the password policy and shows the active roles, plus archived
 * roles for administrators, switching between a spinner, the content and an error message through
 * a CardLayout. cfgToPanel starts background role loads through a shared RolesModel, and the
 * presenters report back through LoadListener. An AtomicInteger counts the outstanding loads, so
 * the content card appears only once every load has reported a result. Password-policy values are
 * read from and written to ParamService as integers, and checkbox, field and presenter edits raise
 * the modified flag that panelToCfg checks before writing. Role-template work is delegated to the
 * active-roles presenter, so cfgToPanel must run before panelToCfg, containsUnsavedChanges,
 * discardChanges or applyChanges, all of which dereference that presenter.
 */
package com.zennenia.tc.param.operatorrights.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.ParamService;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.param.operatorrights.model.AuditRolesService;
import com.zennenia.tc.param.operatorrights.model.RoleValidator;
import com.zennenia.tc.param.operatorrights.model.RolesModel;
import com.zennenia.tc.param.operatorrights.model.RolesTransactionService;
import com.zennenia.tc.param.operatorrights.ui.active.ActiveRolesTabPresenter;
import com.zennenia.tc.param.operatorrights.ui.active.ActiveRolesTabView;
import com.zennenia.tc.param.operatorrights.ui.active.ModifiedListener;
import com.zennenia.tc.param.operatorrights.ui.archive.ArchiveRolesTabPresenter;
import com.zennenia.tc.param.operatorrights.ui.archive.ArchiveRolesTabView;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui_tools.CircularProgressBar;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.ActiveUserService;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Вкладка редактирования ролей операторов и политики паролей
 */
public class OperatorRolesEditTab extends ParamEditTab implements ModifiedListener, LoadListener {

    /**
     * Locale keys resolved through Common.getStr; LOCALE_TITLE also names the audit point that
     * role transactions are recorded under.
     */
    private static final String LOCALE_TITLE = "OperatorRightsEditTab.Title";
    private static final String LOCALE_ERROR_LOAD_DATA_LABEL = "OperatorRightsEditTab.ErrorLoadData";

    /**
     * One instance serves the role-model info, cfgToPanel and panelToCfg, and is also passed into
     * RolesModel; the field initializer runs before the constructor body, so it exists when the
     * model is built.
     */
    private final ParamService paramService = new ParamService();

    // Описание вкладки
    public static String NAME = Common.getStr(LOCALE_TITLE);

    // Параметры
    private static final String LOCALE_PARAM_TITLE = "OperatorRightsEditTab.ParamTitle";
    private static final String LOCALE_REQ_DIGIT = "OperatorRightsEditTab.Policy.REQDIGIT";
    private static final String LOCALE_REQ_LETTER = "OperatorRightsEditTab.Policy.REQLETTER";
    private static final String LOCALE_REQ_DIFF_CASES = "OperatorRightsEditTab.Policy.REQDIFFCASES";
    private static final String LOCALE_REQ_SPEC_CHARS = "OperatorRightsEditTab.Policy.REQSPECCHARS";
    private static final String LOCALE_MIN_LENGTH = "OperatorRightsEditTab.Policy.MINLENGTH";
    private static final String LOCALE_WARNING = "OperatorRightsEditTab.Warning";

    // Таблица ролей
    private static final String LOCALE_ACTIVE_ROLE_TITLE = "OperatorRightsEditTab.ActiveRolesTab.Title";
    private static final String LOCALE_ARCHIVE_ROLE_TITLE = "OperatorRightsEditTab.ArchiveRolesTab.Title";

    // Информация о версии модели ролей
    private static final String LOCALE_ROLES = "OperatorRightsEditTab.Roles";
    private static final String LOCALE_USER_TAB_VERSION = "UserTab.version";
    private static final String LOCALE_USER_TAB_UPLOAD_DATE = "UserTab.uploadDate";
    private static final String LOCALE_USER_TAB_LAST_MODIFIED_DATE = "UserTab.lastModifiedDate";
    private static final String LOCALE_ROLE_MODEL_DATE_UNKNOWN = "OperatorRightsEditTab.RoleModelDate.Unknown";

    // Идентификаторы параметров в БД
    private static final String GLOBALS_ROLE_MODEL_UPLOAD_DATETIME = "ROLE_MODEL_UPLOAD_DATETIME";
    /**
     * These date keys hold epoch milliseconds as strings; getRoleModelInfo shows the unknown-date
     * text when one fails to parse.
     */
    private static final String GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME = "ROLE_MODEL_LAST_MODIFIED_DATETIME";
    private static final String GLOBALS_ROLE_MODEL_VERSION = "ROLE_MODEL_VERSION";
    /**
     * Password-policy keys stored as integers: the four requirement flags are written as 1 or 0
     * and read as enabled when greater than zero, and the minimum length is stored as the number
     * itself.
     */
    private static final String GLOBALS_PASS_POLICY_REQ_DIGIT = "PASSPOLICY_REQDIGIT";
    private static final String GLOBALS_PASS_POLICY_REQ_LETTER = "PASSPOLICY_REQLETTER";
    private static final String GLOBALS_PASS_POLICY_REQ_DIFF_CASES = "PASSPOLICY_REQDIFFCASES";
    private static final String GLOBALS_PASS_POLICY_REQ_SPEC_CHARS = "PASSPOLICY_REQSPECCHARS";
    private static final String GLOBALS_PASS_POLICY_MIN_LENGTH = "PASSPOLICY_MINLENGTH";
    /**
     * Checked once through ActiveUserService.getFlag in the constructor; the result fixes canEdit,
     * which is handed to every active-roles presenter.
     */
    private static final String FLAG_USER_LOCAL_SETTINGS_ROLES_EDIT = "USER_LOCALSETTINGS_ROLES_EDIT";

    // Модифицировалась ли вкладка?
    private boolean isModified = false;

    // Может ли редактировать эту вкладку текущий пользователь
    private final boolean canEdit;

    // Флаг прав администратора. Вкладка архивных ролей доступна только администраторам
    private final boolean isAdmin;

    // Чекбокс, пароль обязательно должен содержать цифру
    private final JCheckBox reqDigitCheck;
    // Чекбокс, пароль обязательно должен содержать букву
    private final JCheckBox reqLetterCheck;
    // Чекбокс, пароль обязательно должен содержать буквы разного регистра
    private final JCheckBox reqDiffCasesCheck;
    // Чекбокс, пароль обязательно должен содержать спец.символ
    private final JCheckBox reqSpecCharCheck;
    // Строка (ввод)минимальной длины пароля
    private final NumberTextField minLengthField;
    // Обработчик изменения текста минимальной длины пароля
    private final DocumentListener minLengthFieldListener = new Common.DocumentListenerAdapter(e -> setModified(true));
    // Информация о модели ролей
    private final JLabel roleModelInfoLabel;

    /**
     * One model serves both presenters; cfgToPanel triggers its loads on I/O threads.
     */
    private final RolesModel model;

    private final ArchiveRolesTabView archiveRolesTabView;
    /**
     * Not final because cfgToPanel builds a new presenter on each call; the save, discard and
     * unsaved-check methods use whichever presenter was built last.
     */
    private ActiveRolesTabPresenter activeRolesTabPresenter;
    private final ActiveRolesTabView activeRolesTabView;

    // Карточки: ожидание загрузки, результат, ошибка
    private static final String PROGRESS_CARD = "PROGRESS";
    /**
     * Names under which the constructor adds the result, error and progress panels.
     */
    private static final String RESULT_CARD = "RESULT";
    private static final String ERROR_CARD = "ERROR";

    private final JPanel progressPanel;
    private final JPanel errorPanel;
    private final JLabel errorLabel;
    private static final Color ERROR_COLOR = ColorHandler.ForegroundColor.ERROR.getColor();

    /**
     * Loads still pending in the current cfgToPanel run; it is set there and decremented by
     * onResult, so onResult relies on cfgToPanel having run first.
     */
    private AtomicInteger loadCount;

    /**
     * Конструктор класса.
     */
    public OperatorRolesEditTab() {
        // The tab itself is the CardLayout container, so cards are switched by name with
        // show(this, ...).
        setLayout(new CardLayout());

        JPanel resultPanel = new JPanel();
        progressPanel = new JPanel();
        errorPanel = new JPanel();
        // CardLayout shows the first card added, so the result panel is visible until the deferred
        // switch to the progress card at the end of the constructor.
        add(resultPanel, RESULT_CARD);
        add(errorPanel, ERROR_CARD);
        add(progressPanel, PROGRESS_CARD);

        // One column; the rows hold the policy block, the role-model info row and the role tabs,
        // and the last row takes the remaining height.
        resultPanel.setLayout(new MigLayout("fill, insets 0", "[grow]", "[]10[]10[grow]"));

        var activeUserService = new ActiveUserService();
        // Both rights are final and read only here, so later cfgToPanel runs reuse these values.
        canEdit = activeUserService.getFlag(FLAG_USER_LOCAL_SETTINGS_ROLES_EDIT);
        isAdmin = activeUserService.isAdministrator();

        var repository = RepositoryProvider
                .getInstance()
                .getRepository(RolesRepository.class);
        // A single model for both presenters; its transaction service audits through a point built
        // from this tab's title key and the dialog's paramEditAuditPoint.
        model = new RolesModel(activeUserService, paramService, repository, new RolesTransactionService(repository, new AuditRolesService(
                AuditPoint.createNonNull(AuditPointType.TAB, LOCALE_TITLE, ParamEditDialog.paramEditAuditPoint)
        ), activeUserService),
                new RoleValidator(),
                RolesUtils.resolveFullRights(ActiveUser.getUser()));

        // Блок с полями политики паролей
        JPanel passPanel = new JPanel(new MigLayout("insets 10", "[grow]", "[]5[]5[]5[]5[]5[]"));
        passPanel.setBorder(new TitledBorder(Common.getStr(LOCALE_PARAM_TITLE)));
        reqDigitCheck = new JCheckBox(Common.getStr(LOCALE_REQ_DIGIT));
        passPanel.add(reqDigitCheck, "wrap");
        // Any user toggle marks the tab modified; setSelected in cfgToPanel fires no ActionEvent,
        // so loading stored values does not.
        reqDigitCheck.addActionListener(e -> setModified(true));
        reqLetterCheck = new JCheckBox(Common.getStr(LOCALE_REQ_LETTER));
        passPanel.add(reqLetterCheck, "wrap");
        reqLetterCheck.addActionListener(e -> setModified(true));
        reqDiffCasesCheck = new JCheckBox(Common.getStr(LOCALE_REQ_DIFF_CASES));
        passPanel.add(reqDiffCasesCheck, "wrap");
        reqDiffCasesCheck.addActionListener(e -> setModified(true));
        reqSpecCharCheck = new JCheckBox(Common.getStr(LOCALE_REQ_SPEC_CHARS));
        passPanel.add(reqSpecCharCheck, "wrap");
        reqSpecCharCheck.addActionListener(e -> setModified(true));
        JPanel minLengthPanel = new JPanel(new MigLayout("insets 0", "[][grow]", "[]"));
        minLengthPanel.add(new JLabel(Common.getStr(LOCALE_MIN_LENGTH)));
        // Constructed with the range 0 to Integer.MAX_VALUE; its value is stored directly as the
        // minimum length.
        minLengthField = new NumberTextField(0, Integer.MAX_VALUE);
        minLengthPanel.add(minLengthField, "w 50!, h 20!");
        // Document edits fire this listener, programmatic ones included, which is why cfgToPanel
        // detaches it while setting the value.
        minLengthField.getDocument().addDocumentListener(minLengthFieldListener);
        passPanel.add(minLengthPanel, "wrap");
        passPanel.add(new JLabel(Common.getStr(LOCALE_WARNING)), "wrap");
        resultPanel.add(passPanel, "growx, wrap");

        // Блок информации о модели ролей
        JPanel modelPanel = new JPanel(new MigLayout("insets 0", "[]5[]", "[]"));
        modelPanel.add(new JLabel(Common.getStr(LOCALE_ROLES)));
        // The label shows only an icon; its tooltip carries the role-model version and dates set
        // by updateControls.
        modelPanel.add(roleModelInfoLabel = new JLabel(Common.createFlatSVGIcon("toolicon-send-ntfy.svg", Common.IconType.HOVER).derive(25, 25)));
        resultPanel.add(modelPanel, "gapleft 10, wrap");

        // Блок таблиц ролей
        JTabbedPane tabbedRolesPanel = new JTabbedPane();
        activeRolesTabView = new ActiveRolesTabView();
        archiveRolesTabView = new ArchiveRolesTabView();
        tabbedRolesPanel.addTab(Common.getStr(LOCALE_ACTIVE_ROLE_TITLE), activeRolesTabView);
        // The archive view is always built but is added as a tab only for administrators, and
        // cfgToPanel loads archive data only for them.
        if (isAdmin) {
            tabbedRolesPanel.addTab(Common.getStr(LOCALE_ARCHIVE_ROLE_TITLE), archiveRolesTabView);
        }
        resultPanel.add(tabbedRolesPanel, "grow, push");

        // Fills the tooltip from the stored values at construction time; updateControls is not
        // called again in this class.
        updateControls();

        // Created before layoutErrorPanel, which colours it and adds it to the error card.
        errorLabel = new JLabel();
        layoutProgressPanel();
        layoutErrorPanel();

        // Deferred to the event thread, so the progress card replaces the initially visible result
        // card once the current event finishes.
        SwingUtilities.invokeLater(() -> {
            CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, PROGRESS_CARD);
        });
    }

    private void layoutProgressPanel() {
        progressPanel.setLayout(new MigLayout("fill"));
        CircularProgressBar circularProgressBar = CircularProgressBar.builder().size(50).strokeWidth(5).build();
        progressPanel.add(circularProgressBar, "center");
    }

    private void layoutErrorPanel() {
        errorPanel.setLayout(new MigLayout("fill, wrap 2", "[][fill, grow]", "[fill, grow][fill, grow][]"));

        errorLabel.setForeground(ERROR_COLOR);

        errorPanel.add(errorLabel, "top left");
    }

    /**
     * Обновление контролов (информация о версии модели ролей).
     */
    private void updateControls() {
        roleModelInfoLabel.setToolTipText(getRoleModelInfo());
    }

    /**
     * Получение информации о текущей модели ролей.
     *
     * @return информация о модели ролей
     */
    private String getRoleModelInfo() {
        String uploadDateString;
        try {
            // The stored value is read as epoch milliseconds; a non-numeric value or null makes
            // parseLong throw NumberFormatException, and the text falls back to the unknown-date
            // string.
            long time = Long.parseLong(paramService.getString(GLOBALS_ROLE_MODEL_UPLOAD_DATETIME));
            Date date = new Date(time);
            uploadDateString = Common.formatDatetime(date);
        } catch (NumberFormatException ex) {
            uploadDateString = Common.getStr(LOCALE_ROLE_MODEL_DATE_UNKNOWN);
        }

        String modifiedDateString;
        try {
            long time = Long.parseLong(paramService.getString(GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME));
            Date date = new Date(time);
            modifiedDateString = Common.formatDatetime(date);
        } catch (NumberFormatException ex) {
            modifiedDateString = Common.getStr(LOCALE_ROLE_MODEL_DATE_UNKNOWN);
        }

        // Swing renders the html-prefixed tooltip as three lines: version, upload date and
        // last-modified date; the version is shown as stored, with no fallback.
        return String.format("<html>\n"
                        + "%s %s<br>\n"
                        + "%s %s<br>\n"
                        + "%s %s\n"
                        + "</html>\n",
                Common.getStr(LOCALE_USER_TAB_VERSION), paramService.getString(GLOBALS_ROLE_MODEL_VERSION),
                Common.getStr(LOCALE_USER_TAB_UPLOAD_DATE), uploadDateString,
                Common.getStr(LOCALE_USER_TAB_LAST_MODIFIED_DATE), modifiedDateString);
    }

    /**
     * Проверка валидности данных во вкладке.
     *
     * @return true, если данные правильные
     */
    @Override
    public boolean validateData() {
        // Always passes, so nothing on this tab is checked before saving.
        return true;
    }

    /**
     * Загрузка данных во вкладку.
     */
    @Override
    public void cfgToPanel() {
        // Число ожидаемых загрузок: активные роли и, для администратора, архивные
        if (isAdmin)
            loadCount = new AtomicInteger(2);
        else
            loadCount = new AtomicInteger(1);

        // Shows the spinner again on every reload until the pending loads report back.
        onProgress();

        // A fresh presenter is created per call and registers this tab for both modification and
        // load callbacks.
        activeRolesTabPresenter = ActiveRolesTabPresenter.of(activeRolesTabView, model, canEdit);
        activeRolesTabPresenter.addModifiedListener(this);
        activeRolesTabPresenter.addLoadListener(this);
        // The load runs on the I/O-bound executor, so results arrive later and possibly off the
        // event thread; onResult and onError post their card changes with invokeLater.
        ExecutorProvider.ioBound().execute(model::loadActiveRolesFromDB);

        if (isAdmin) {
            ArchiveRolesTabPresenter archiveRolesTabPresenter = ArchiveRolesTabPresenter.of(archiveRolesTabView, model);
            archiveRolesTabPresenter.addLoadListener(this);
            // Counted only for administrators, which matches the initial count of 2 set above.
            ExecutorProvider.ioBound().execute(model::loadArchiveRolesFromDB);
        }

        // Read on the calling thread, unlike the role loads; any positive stored value ticks the
        // box.
        reqDigitCheck.setSelected(paramService.getInt(GLOBALS_PASS_POLICY_REQ_DIGIT) > 0);
        reqLetterCheck.setSelected(paramService.getInt(GLOBALS_PASS_POLICY_REQ_LETTER) > 0);
        reqDiffCasesCheck.setSelected(paramService.getInt(GLOBALS_PASS_POLICY_REQ_DIFF_CASES) > 0);
        reqSpecCharCheck.setSelected(paramService.getInt(GLOBALS_PASS_POLICY_REQ_SPEC_CHARS) > 0);
        // Detaching the listener keeps this programmatic setValue from raising the modified flag
        // and notifying change listeners.
        minLengthField.getDocument().removeDocumentListener(minLengthFieldListener);
        minLengthField.setValue(paramService.getInt(GLOBALS_PASS_POLICY_MIN_LENGTH));
        minLengthField.getDocument().addDocumentListener(minLengthFieldListener);

        // Resets after loading so the tab starts unmodified; setModified notifies only on a change
        // to true, so this reset is silent.
        setModified(false);
    }

    /**
     * Сохранение данных.
     */
    @Override
    public void panelToCfg() {
        // Runs before the modified check, so role-template changes are handled even when the
        // policy fields are unchanged; it needs the presenter built by cfgToPanel.
        activeRolesTabPresenter.askToSaveTemplateChanges();
        if (!isModified)
            return;

        // Booleans are stored as 1 or 0, matching the greater-than-zero test used when loading.
        paramService.setInt(GLOBALS_PASS_POLICY_REQ_DIGIT, reqDigitCheck.isSelected() ? 1 : 0);
        paramService.setInt(GLOBALS_PASS_POLICY_REQ_LETTER, reqLetterCheck.isSelected() ? 1 : 0);
        paramService.setInt(GLOBALS_PASS_POLICY_REQ_DIFF_CASES, reqDiffCasesCheck.isSelected() ? 1 : 0);
        paramService.setInt(GLOBALS_PASS_POLICY_REQ_SPEC_CHARS, reqSpecCharCheck.isSelected() ? 1 : 0);
        paramService.setInt(GLOBALS_PASS_POLICY_MIN_LENGTH, minLengthField.getValue());
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Only role-template edits count here; password-policy edits are tracked separately by
        // isModified.
        return activeRolesTabPresenter.isTemplateModified();
    }

    @Override
    public void discardChanges() {
        // Delegates to the presenter from the latest cfgToPanel; this method does not touch the
        // policy fields.
        activeRolesTabPresenter.discardChanges();
    }

    @Override
    public void applyChanges() {
        activeRolesTabPresenter.applyChanges();
    }

    /**
     * Установка модифицированности вкладки.
     *
     * @param modified true, если вкладка модифицирована
     */
    private void setModified(boolean modified) {
        // Repeated values are ignored, so listeners hear only the first change after a reset:
        // after a load, three checkbox clicks notify once, on the first click, when isModified
        // goes from false to true.
        if (isModified == modified)
            return;

        isModified = modified;
        if (modified)
            notifyChangeListeners();
    }

    /**
     * Вызов при модификации данных во вкладке.
     */
    @Override
    public void modifiedPanel() {
        // Called by the active-roles presenter, which registers this tab as its ModifiedListener
        // in cfgToPanel.
        setModified(true);
    }

    @Override
    public void onProgress() {
        // Posted to the event thread like the other card switches.
        SwingUtilities.invokeLater(() -> {
            CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, PROGRESS_CARD);
        });
    }

    @Override
    public void onResult() {
        // Counts down once per finished load; for an administrator the count starts at 2, so the
        // first result leaves 1 and only the second shows the content. Results beyond the count
        // drive it negative, and it never reaches zero again.
        if (loadCount.decrementAndGet() == 0)
            showResultPanel();
    }

    private void showResultPanel() {
        SwingUtilities.invokeLater(() -> {
            CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, RESULT_CARD);
        });
    }

    @Override
    public void onError() {
        // Shows the error card at once, whatever loadCount is, so one failed load hides the
        // content even if the other load succeeds; a later onResult that brings the count to zero
        // still switches to the result card.
        SwingUtilities.invokeLater(() -> {
            errorLabel.setText(Common.getStr(LOCALE_ERROR_LOAD_DATA_LABEL));
            CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, ERROR_CARD);
        });
    }
}
