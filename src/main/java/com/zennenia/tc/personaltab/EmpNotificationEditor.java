/*
 * Edits the notification settings stored on PERSONAL rows for one or several selected employees.
 * These are the delivery type and its contact addresses, an optional active period, and on/off
 * flags with message templates for pass, payment, balance-reduction and guest-application events.
 * dbToPanelImpl either loads one row into the controls or clears them into a mixed tristate view
 * for group selections. Every edit goes through notifyNotifierListeners, which marks the panel
 * modified. apply validates the input, builds one UPDATE from only the determined settings, runs
 * it in a SyncTransaction over the given ids and writes audit logs.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.MaxChatIdEditor;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.TelegramChatIdEditor;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;
import com.zennenia.tc.tools.validation.EMailsValidator;
import com.zennenia.tc.tools.validation.ListValueFieldValidator;
import com.zennenia.tc.tools.validation.MobileNumberFieldValidator;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.Builder;
import lombok.Setter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Controls sit on absolutely positioned panels. The payment, reducing and guest groups exist only
 * when their licence modules are enabled, so every use of their fields is null-guarded.
 */
public class EmpNotificationEditor extends AbstractLazyEditor {
    private JLabel typeLabel;
    private FilterableComboBox typeCombo;
    private RestrictedField phoneNumberField;
    private RestrictedField emailField;
    private RestrictedField emailSubjectField;
    private TelegramChatIdEditor telegramChatIdEditor;
    private MaxChatIdEditor maxChatIdEditor;
    /**
     * Selected means the period dates apply. Cleared means both period columns are written as
     * NULL. The third state, used only for group selections, leaves the period untouched on apply.
     * The box is created in createPeriodPanel rather than directly in initComponents.
     */
    private JTristateCheckBox restrictCheck;
    /**
     * Assigned in createPeriodPanel and null before that, so any code that dereferences the
     * pickers must run after it, including the restrictCheck listener.
     */
    protected SpnxDatePicker dateStart = null;
    protected SpnxDatePicker dateEnd = null;
    private JTristateCheckBox passOnOffCheck;
    private JLabel passMessage;
    private RestrictedArea passMessageArea;
    private JButton passVarButton;
    /**
     * Null unless the payment licence module is enabled; the same holds for the pay and
     * balance-reduction fields down to reducingVarButton.
     */
    private @Nullable JTristateCheckBox payOnOffCheck;
    private @Nullable JLabel payMessage;
    private @Nullable RestrictedArea payMessageArea = null;
    private @Nullable JButton payVarButton;
    private @Nullable JTristateCheckBox reducingCheck;
    private @Nullable JLabel levelLabel;
    /**
     * The same instance that is bound to levelField; apply asks it to validate before parsing the
     * threshold, and skips the threshold when validation fails.
     */
    private @Nullable DoubleValueTextFieldValidator doubleValidator;
    private @Nullable TextFieldWithContextMenu levelField;
    private @Nullable JLabel reducingMessage;
    private @Nullable RestrictedArea reducingMessageArea = null;
    private @Nullable JButton reducingVarButton;
    /**
     * Null unless the guest licence module is enabled, like the other guest-application fields
     * that follow.
     */
    private @Nullable JTristateCheckBox guestApplOnOffCheck;
    private @Nullable JLabel guestApplMessageLabel;
    private @Nullable RestrictedArea guestApplMessageArea = null;
    private @Nullable JButton guestApplVarButton;
    private JPanel mainPanel;
    /**
     * Set by the constructor and recomputed by dbToPanelImpl from the user's rights. Combined with
     * the checkbox states, it decides which controls accept input.
     */
    private boolean editable;
    /**
     * When false, updateControlState disables the type combo. Each contact field's editability
     * also requires the combo to be enabled, so every contact field then becomes read-only as
     * well.
     */
    private boolean contactDateEditable = true;
    /**
     * The selection last passed to dbToPanelImpl. It is null before the first load, and
     * updateControlState then treats the item as local.
     */
    @Setter
    private MainPersonalTree.SelectionKind selectionKind;
    /**
     * During apply it becomes true once any assignment has been appended to the UPDATE, so each
     * later assignment is prefixed with a comma. If it stays false, no statement or audit runs.
     */
    private boolean bSomethingSet;
    /**
     * Set by every change notification and reset to false at the very end of each load, after the
     * load's own setText calls have fired their listeners.
     */
    @Setter
    private boolean isModified;
    /**
     * Sub-tab audit point created under the personal tab's point; every log written by apply is
     * attached to it.
     */
    private final @NonNull AuditPoint empNotificationSubTabAuditPoint;

    /**
     * editable must be assigned before initComponents, which reads it to set the initial enabled
     * and editable state of every control it creates.
     */
    public EmpNotificationEditor(@NonNull AuditPoint personalTabAuditPoint, boolean isEditable) {
        empNotificationSubTabAuditPoint = AuditPoint.createNonNull(
            AuditPointType.SUB_TAB, "PersonalTab.Edit.Notification", personalTabAuditPoint);
        editable = isEditable;
        initComponents();
    }

    /**
     * Stacks two absolutely positioned panels in a vertical box: the contact and period rows, then
     * the event notification groups. createPeriodPanel must run before the final
     * updateControlState, because that call dereferences restrictCheck, which createPeriodPanel
     * assigns.
     */
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBounds(0, 0, 560, 330);

        JPanel xSMSPanel = new JPanel();
        xSMSPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // With a null layout each child needs explicit bounds. y advances by 25 per row: a
        // 20-pixel row plus a 5-pixel gap.
        xSMSPanel.setLayout(null);
        int y = 5;

        /////////////////////////////////////////
        // Тип нотификации (SMS/E-Mail)
        typeLabel = new JLabel(Common.getStr("EmpNotificationEditor.Type"));
        typeLabel.setBounds(0, y, 120, 20);
        xSMSPanel.add(typeLabel);
        typeCombo = new FilterableComboBox();
        typeCombo.setEditable(false);
        typeCombo.setEnabled(editable);
        typeCombo.setBounds(130, y, 287, 20);
        // Every enum constant is added and PUSH is then removed, so the list holds every type
        // except PUSH.
        for (EmpNotifications.Type xT : EmpNotifications.Type.values()) {
            typeCombo.addItem(xT);
        }
        // Push уведомление убрано из списка
        typeCombo.removeItem(EmpNotifications.Type.PUSH);
        // SMS is the starting choice; the updateControlState call at the end of initComponents
        // applies it to the contact fields.
        typeCombo.setSelectedItem(EmpNotifications.Type.SMS);
        typeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change of selection fires a DESELECTED event for the old item and a SELECTED
                // event for the new one. Returning on the first handles each change exactly once.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                updateControlState();
                notifyNotifierListeners();
            }
        });
        xSMSPanel.add(typeCombo);

        /////////////////////////////////////////
        // Номер телефона (SMS/PUSH)
        y += 25;
        JLabel xPhoneNumber = new JLabel(Common.getStr("EmpNotificationEditor.PhoneNumber"));
        xPhoneNumber.setBounds(0, y, 120, 20);
        xSMSPanel.add(xPhoneNumber);
        phoneNumberField = new RestrictedField(1000);
        phoneNumberField.setBounds(130, y, 287, 20);
        // changedUpdate only reports attribute changes, which plain text fields do not produce, so
        // only insertions and removals count as edits here and in the other single-line fields.
        phoneNumberField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent xEvent) {
            }

            @Override
            public void insertUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });
        phoneNumberField.addBackgroundStateRenderer();
        ListValueFieldValidator phoneValidator = new ListValueFieldValidator(",",
            new MobileNumberFieldValidator());
        phoneValidator.bindTo(phoneNumberField);
        xSMSPanel.add(phoneNumberField);
        phoneNumberField.setEditable(editable);

        HelpButton xPhoneNumberHB = new HelpButton(Common.getStr("HelpButton.PhoneNumber"));
        xPhoneNumberHB.setLocation(417, y);
        xSMSPanel.add(xPhoneNumberHB);

        /////////////////////////////////////////
        // E-Mail (E-Mail)
        y += 25;
        JLabel xEmailLabel = new JLabel(Common.getStr("EmpNotificationEditor.Email"));
        xEmailLabel.setBounds(0, y, 120, 20);
        xSMSPanel.add(xEmailLabel);
        emailField = new RestrictedField(1000);
        emailField.setBounds(130, y, 287, 20);
        emailField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent xEvent) {
            }

            @Override
            public void insertUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });
        emailField.addBackgroundStateRenderer();
        EMailsValidator emailValidator = new EMailsValidator(true);
        // Empty text passes validation, so an employee without an address is not flagged.
        emailValidator.setAllowEmpty(true);
        emailValidator.bindTo(emailField);
        xSMSPanel.add(emailField);
        emailField.setEditable(editable);

        /////////////////////////////////////////
        // E-Mail Subject (E-Mail)
        y += 25;
        JLabel xEmailSubjectLabel = new JLabel(Common.getStr("EmpNotificationEditor.EmailSubject"));
        xEmailSubjectLabel.setBounds(0, y, 120, 20);
        xSMSPanel.add(xEmailSubjectLabel);
        emailSubjectField = new RestrictedField(1000);
        emailSubjectField.setBounds(130, y, 287, 20);
        emailSubjectField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent xEvent) {
            }

            @Override
            public void insertUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });
        emailSubjectField.addBackgroundStateRenderer();
        xSMSPanel.add(emailSubjectField);
        emailSubjectField.setEditable(editable);

        /////////////////////////////////////////
        // Telegram Chat id (Telegram)
        y += 25;
        JLabel xTelegramChatIdLabel = new JLabel(Common.getStr("EmpNotificationEditor.TelegramChatId"));
        xTelegramChatIdLabel.setBounds(0, y, 120, 20);
        xSMSPanel.add(xTelegramChatIdLabel);
        telegramChatIdEditor = new TelegramChatIdEditor();
        telegramChatIdEditor.setFieldWidth(287);
        telegramChatIdEditor.setEditable(editable);
        telegramChatIdEditor.setBounds(130, y, 330, 20);
        // The chat id editors report their own edits through this callback, which also marks the
        // panel modified.
        telegramChatIdEditor.addNotifierListener(EmpNotificationEditor.this::notifyNotifierListeners);
        xSMSPanel.add(telegramChatIdEditor);

        /////////////////////////////////////////
        // Max Chat id (Max)
        y += 25;
        JLabel xMaxChatIdLabel = new JLabel(Common.getStr("EmpNotificationEditor.MaxChatId"));
        xMaxChatIdLabel.setBounds(0, y, 120, 20);
        xSMSPanel.add(xMaxChatIdLabel);
        maxChatIdEditor = new MaxChatIdEditor();
        maxChatIdEditor.setFieldWidth(287);
        maxChatIdEditor.setEditable(editable);
        maxChatIdEditor.setBounds(130, y, 330, 20);
        maxChatIdEditor.addNotifierListener(EmpNotificationEditor.this::notifyNotifierListeners);
        xSMSPanel.add(maxChatIdEditor);

        /////////////////////////////////////////
        // Период действия уведомлений
        y += 25;
        // Here y is 155: the rows started at 5 and advanced six times by 25. createPeriodPanel
        // places its 75-pixel-high box at y + 5 = 160, so the box ends at 235.
        createPeriodPanel(y, xSMSPanel);

        // y becomes 240, so the preferred height covers the period box's bottom edge at 235 with 5
        // pixels to spare.
        y += 85;
        xSMSPanel.setPreferredSize(new Dimension(560, y));
        mainPanel.add(xSMSPanel);

        // Параметры псевдо-уведомлений
        JPanel xPseudoNPanel = new JPanel(null);
        // The fixed 490-pixel height reaches the bottom of the lowest group: the guest message box
        // at 430 plus its 60 pixels. The height stays the same when the optional groups are not
        // created.
        xPseudoNPanel.setPreferredSize(new Dimension(550, 490));
        xPseudoNPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        ////////////////////////
        // Уведолмение о проходе
        passOnOffCheck = new JTristateCheckBox(Common.getStr("EmpNotificationEditor.On.Pass"));
        // The third state starts disabled. Only the group load in setParamsToPanel() turns it on.
        passOnOffCheck.setThirdStateEnabled(false);
        passOnOffCheck.setBounds(0, 10, 500, 20);
        passOnOffCheck.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent xEvent) {
                // The message controls are editable while the event is on or mixed, so a group
                // edit can still set a shared text. apply writes the flag itself only when it is
                // not mixed.
                setPassNotifyParamEnabled(editable && (passOnOffCheck.isSelected() || passOnOffCheck.isThirdState()));
                notifyNotifierListeners();
            }
        });
        xPseudoNPanel.add(passOnOffCheck);

        passMessage = new JLabel(Common.getStr("EmpNotificationEditor.MessageText"));
        passMessage.setBounds(0, 30, 300, 20);
        xPseudoNPanel.add(passMessage);

        JPanel xMessagePanel = new JPanel();
        xMessagePanel.setBounds(0, 50, 420, 60);
        xMessagePanel.setLayout(new BorderLayout());
        passMessageArea = new RestrictedArea(0, 0, 1000);
        passMessageArea.setLineWrap(true);
        // Unlike the single-line fields, the message areas also count changedUpdate as an edit,
        // together with insertions and removals.
        passMessageArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void insertUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });

        JScrollPane messageSP = new JScrollPane(passMessageArea);
        xMessagePanel.add(messageSP, BorderLayout.CENTER);
        xPseudoNPanel.add(xMessagePanel);
        passMessageArea.setEditable(editable);

        passVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
        xPseudoNPanel.add(passVarButton);
        passVarButton.setBounds(425, 50, 120, 20);
        passVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                // Pass templates offer the ON_PASS condition variables. The other groups use the
                // fixed list built in onParamsVarClick.
                onPassParamsVarClick();
            }
        });
        passVarButton.setEnabled(editable);

        // The payment and balance-reduction groups are built only with the payment module.
        // Otherwise their fields stay null, and apply, the loaders and getDataFromPanel skip or
        // default them.
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY)) {

            ////////////////////////
            // Уведолмение о списании
            payOnOffCheck = new JTristateCheckBox(Common.getStr("EmpNotificationEditor.On.Pay"));
            payOnOffCheck.setThirdStateEnabled(false);
            payOnOffCheck.setBounds(0, 120, 500, 20);
            payOnOffCheck.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent xEvent) {
                    setPayNotifyParamEnabled(editable && (payOnOffCheck.isSelected() || payOnOffCheck.isThirdState()));
                    notifyNotifierListeners();
                }
            });
            xPseudoNPanel.add(payOnOffCheck);

            payMessage = new JLabel(Common.getStr("EmpNotificationEditor.MessageText"));
            payMessage.setBounds(0, 140, 300, 20);
            xPseudoNPanel.add(payMessage);

            JPanel xPayMessagePanel = new JPanel();
            xPayMessagePanel.setBounds(0, 160, 420, 60);
            xPayMessagePanel.setLayout(new BorderLayout());
            payMessageArea = new RestrictedArea(0, 0, 1000);
            payMessageArea.setLineWrap(true);
            payMessageArea.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void insertUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void removeUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }
            });

            JScrollPane messageSP1 = new JScrollPane(payMessageArea);
            xPayMessagePanel.add(messageSP1, BorderLayout.CENTER);
            xPseudoNPanel.add(xPayMessagePanel);
            payMessageArea.setEditable(editable);

            payVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
            xPseudoNPanel.add(payVarButton);
            payVarButton.setBounds(425, 160, 120, 20);
            payVarButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    // Each variable button passes its own area, so the chosen variable lands in
                    // the matching template.
                    onParamsVarClick(payMessageArea);
                }
            });
            payVarButton.setEnabled(editable);

            ////////////////////////
            // Уведолмение об уменьшении остатка
            reducingCheck = new JTristateCheckBox(Common.getStr("EmpNotificationEditor.On.Reducing"));
            reducingCheck.setThirdStateEnabled(false);
            reducingCheck.setBounds(0, 230, 500, 20);
            reducingCheck.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent xEvent) {
                    // The reducing group's threshold and text follow the checkbox just as the pass
                    // group does: editable while on or mixed.
                    setReducingNotifyParamEnabled(editable && (reducingCheck.isSelected() || reducingCheck.isThirdState()));
                    notifyNotifierListeners();
                }
            });
            xPseudoNPanel.add(reducingCheck);

            levelLabel = new JLabel(Common.getStr("EmpNotificationEditor.On.Reducing.Level"));
            levelLabel.setBounds(5, 255, 200, 20);
            xPseudoNPanel.add(levelLabel);

            // Holds the balance threshold as text. apply parses it with Double.parseDouble, and
            // the loader fills it from the stored number.
            levelField = new TextFieldWithContextMenu();
            levelField.addBackgroundStateRenderer();
            levelField.setBounds(205, 255, 215, 20);
            xPseudoNPanel.add(levelField);

            levelField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    notifyNotifierListeners();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    notifyNotifierListeners();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });

            // Bound to the same field that apply later parses, so text this validator rejects is
            // never written as a threshold.
            doubleValidator = new DoubleValueTextFieldValidator();
            doubleValidator.bindTo(levelField);

            reducingMessage = new JLabel(Common.getStr("EmpNotificationEditor.MessageText"));
            reducingMessage.setBounds(0, 280, 300, 20);
            xPseudoNPanel.add(reducingMessage);

            JPanel xReducingMessagePanel = new JPanel();
            xReducingMessagePanel.setBounds(0, 300, 420, 60);
            xReducingMessagePanel.setLayout(new BorderLayout());
            reducingMessageArea = new RestrictedArea(0, 0, 1000);
            reducingMessageArea.setLineWrap(true);
            reducingMessageArea.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void insertUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void removeUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }
            });

            JScrollPane messageSP2 = new JScrollPane(reducingMessageArea);
            xReducingMessagePanel.add(messageSP2, BorderLayout.CENTER);
            xPseudoNPanel.add(xReducingMessagePanel);
            reducingMessageArea.setEditable(editable);

            reducingVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
            xPseudoNPanel.add(reducingVarButton);
            reducingVarButton.setBounds(425, 300, 120, 20);
            reducingVarButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onParamsVarClick(reducingMessageArea);
                }
            });
            reducingVarButton.setEnabled(editable);
        }

        // The guest-application group is built only with the guest module; without it, its fields
        // stay null and every path skips them.
        if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST)) {
            ////////////////////////
            // Уведомление о заказе гостевого пропуска
            guestApplOnOffCheck = new JTristateCheckBox(Common.getStr("EmpNotificationEditor.On.GuestAppl"));
            guestApplOnOffCheck.setThirdStateEnabled(false);
            guestApplOnOffCheck.setBounds(0, 390, 500, 20);
            guestApplOnOffCheck.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent xEvent) {
                    setGuestApplNotifyParamEnabled(editable && (guestApplOnOffCheck.isSelected() || guestApplOnOffCheck.isThirdState()));
                    notifyNotifierListeners();
                }
            });
            xPseudoNPanel.add(guestApplOnOffCheck);

            guestApplMessageLabel = new JLabel(Common.getStr("EmpNotificationEditor.MessageText"));
            guestApplMessageLabel.setBounds(0, 410, 300, 20);
            xPseudoNPanel.add(guestApplMessageLabel);

            JPanel xGuestApplMessagePanel = new JPanel();
            xGuestApplMessagePanel.setBounds(0, 430, 420, 60);
            xGuestApplMessagePanel.setLayout(new BorderLayout());
            guestApplMessageArea = new RestrictedArea(0, 0, 1000);
            guestApplMessageArea.setLineWrap(true);
            guestApplMessageArea.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void insertUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }

                @Override
                public void removeUpdate(DocumentEvent xEvent) {
                    notifyNotifierListeners();
                }
            });

            JScrollPane messageSP_GA = new JScrollPane(guestApplMessageArea);
            xGuestApplMessagePanel.add(messageSP_GA, BorderLayout.CENTER);
            xPseudoNPanel.add(xGuestApplMessagePanel);
            guestApplMessageArea.setEditable(editable);

            guestApplVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
            xPseudoNPanel.add(guestApplVarButton);
            guestApplVarButton.setBounds(425, 430, 120, 20);
            guestApplVarButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onParamsVarClick(guestApplMessageArea);
                }
            });
            guestApplVarButton.setEnabled(editable);
        }

        mainPanel.add(xPseudoNPanel);

        // mainPanel is first placed in the scroll pane, then re-parented into a left-aligned flow
        // panel that becomes the viewport view. The content therefore keeps its preferred size at
        // the top left instead of stretching to the viewport.
        JScrollPane sp = new JScrollPane(mainPanel);
        add(sp);
        sp.getVerticalScrollBar().setUnitIncrement(16); // speed up scrolling
        sp.setBorder(BorderFactory.createEmptyBorder());

        JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flowPanel.add(mainPanel);
        sp.setViewportView(flowPanel);

        // The checkboxes follow editable only. Their dependent message controls are switched by
        // the checkbox listeners and by the loader through the set*NotifyParamEnabled methods.
        passOnOffCheck.setEnabled(editable);
        if (payOnOffCheck != null) {
            payOnOffCheck.setEnabled(editable);
        }
        if (reducingCheck != null) {
            reducingCheck.setEnabled(editable);
        }
        if (guestApplOnOffCheck != null) {
            guestApplOnOffCheck.setEnabled(editable);
        }

        // Applies the starting SMS selection to the contact fields. It needs restrictCheck, which
        // createPeriodPanel created earlier in this method.
        updateControlState();
    }

    /**
     * Derives contact-field editability from editable, contactDateEditable, the chosen type and
     * whether a global personal item is selected. With no type chosen, as after a group load,
     * every contact field stays read-only until one is picked. Example: type EMAIL on a local item
     * makes the address and subject editable, while the phone, Telegram and Max fields stay
     * read-only.
     */
    private void updateControlState() {
        boolean isLocalItem = true;
        if (selectionKind != null) {
            isLocalItem = !selectionKind.isGlobalPersonalSelected();
        }
        typeCombo.setEnabled(editable && contactDateEditable);
        // Null when nothing is selected, which matches none of the comparisons below.
        EmpNotifications.Type t = (EmpNotifications.Type) typeCombo.getSelectedItem();
        phoneNumberField.setEditable(
            typeCombo.isEnabled() && (t == EmpNotifications.Type.SMS || t == EmpNotifications.Type.PUSH || t == EmpNotifications.Type.VIBER) && isLocalItem);
        emailField.setEditable(typeCombo.isEnabled() && t == EmpNotifications.Type.EMAIL && isLocalItem);
        // The subject does not depend on isLocalItem, so for a global item it stays editable
        // whenever the type is EMAIL.
        emailSubjectField.setEditable(typeCombo.isEnabled() && t == EmpNotifications.Type.EMAIL);
        telegramChatIdEditor.setEditable(typeCombo.isEnabled() && t == EmpNotifications.Type.TELEGRAM && isLocalItem);
        maxChatIdEditor.setEditable(typeCombo.isEnabled() && t == EmpNotifications.Type.MAX && isLocalItem);
        // Also refreshes the checkboxes, because editable may have changed since initComponents
        // when dbToPanelImpl reran with a new selection.
        restrictCheck.setEnabled(editable);
        passOnOffCheck.setEnabled(editable);
        if (payOnOffCheck != null) {
            payOnOffCheck.setEnabled(editable);
        }
        if (reducingCheck != null) {
            reducingCheck.setEnabled(editable);
        }
        if (guestApplOnOffCheck != null) {
            guestApplOnOffCheck.setEnabled(editable);
        }
    }

    /**
     * Switches the pass message text, its label and its variable button together.
     */
    private void setPassNotifyParamEnabled(boolean bEnabled) {
        passMessageArea.setEditable(bEnabled);
        passMessage.setEnabled(bEnabled);
        passVarButton.setEnabled(bEnabled);
    }

    /**
     * Each member is null-checked because the group exists only with the payment module.
     */
    private void setPayNotifyParamEnabled(boolean bEnabled) {
        if (payMessageArea != null) {
            payMessageArea.setEditable(bEnabled);
        }
        if (payMessage != null) {
            payMessage.setEnabled(bEnabled);
        }
        if (payVarButton != null) {
            payVarButton.setEnabled(bEnabled);
        }
    }

    /**
     * Covers the threshold label and field as well as the message text, label and button, each
     * null-checked for the same licence reason.
     */
    private void setReducingNotifyParamEnabled(boolean bEnabled) {
        if (levelLabel != null) {
            levelLabel.setEnabled(bEnabled);
        }
        if (levelField != null) {
            levelField.setEditable(bEnabled);
        }
        if (reducingMessageArea != null) {
            reducingMessageArea.setEditable(bEnabled);
        }
        if (reducingMessage != null) {
            reducingMessage.setEnabled(bEnabled);
        }
        if (reducingVarButton != null) {
            reducingVarButton.setEnabled(bEnabled);
        }
    }

    /**
     * Same pattern for the guest-application text, label and button, which exist only with the
     * guest module.
     */
    private void setGuestApplNotifyParamEnabled(boolean bEnabled) {
        if (guestApplMessageArea != null) {
            guestApplMessageArea.setEditable(bEnabled);
        }
        if (guestApplMessageLabel != null) {
            guestApplMessageLabel.setEnabled(bEnabled);
        }
        if (guestApplVarButton != null) {
            guestApplVarButton.setEnabled(bEnabled);
        }
    }

    /**
     * Builds the titled period box at y + 5 inside xPanel and assigns restrictCheck, dateStart and
     * dateEnd. initComponents depends on these three being set afterwards.
     */
    protected void createPeriodPanel(int y, JPanel xPanel) {
        JPanel xPeriodPanel = new JPanel();
        xPeriodPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("EmpNotificationEditor.Period")));
        xPeriodPanel.setLayout(null);
        xPeriodPanel.setBounds(0, y + 5, 420, 75);
        xPanel.add(xPeriodPanel);
        restrictCheck = new JTristateCheckBox(Common.getStr("EmpNotificationEditor.Period.Restrict"));
        restrictCheck.setBounds(10, 15, 350, 20);
        // The initial state is set before the change listener is attached. The listener
        // dereferences dateStart and dateEnd, which are only created further down this method.
        restrictCheck.setSelected(true);
        restrictCheck.setThirdStateEnabled(false);
        restrictCheck.setEnabled(editable);
        xPeriodPanel.add(restrictCheck);
        restrictCheck.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent xEvent) {
                // The pickers are enabled only when the box is determinately selected. A cleared
                // or mixed state disables both.
                if (!restrictCheck.isThirdState()) {
                    if (restrictCheck.isSelected()) {
                        dateStart.setEnabled(true);
                        dateEnd.setEnabled(true);
                    } else {
                        dateStart.setEnabled(false);
                        dateEnd.setEnabled(false);
                    }
                } else {
                    dateStart.setEnabled(false);
                    dateEnd.setEnabled(false);
                }
                notifyNotifierListeners();
            }
        });

        JLabel xDate1Label = new JLabel(Common.getStr("EmpNotificationEditor.Period.From"));
        xDate1Label.setBounds(10, 40, 40, 20);
        xPeriodPanel.add(xDate1Label);
        dateStart = new SpnxDatePicker(true, false);
        dateStart.setBounds(50, 40, 150, 25);
        xPeriodPanel.add(dateStart);
        // Date edits are picked up through the picker's value property and reported as panel
        // changes.
        dateStart.addPropertyChangeListener("value",
            evt -> notifyNotifierListeners());
        dateStart.setEnabled(editable);

        JLabel xDate2Label = new JLabel(Common.getStr("EmpNotificationEditor.Period.Before"));
        xDate2Label.setBounds(220, 40, 40, 20);
        xPeriodPanel.add(xDate2Label);
        dateEnd = new SpnxDatePicker(true, false);
        dateEnd.setBounds(260, 40, 150, 25);
        xPeriodPanel.add(dateEnd);
        dateEnd.addPropertyChangeListener("value",
            evt -> notifyNotifierListeners());
        dateEnd.setEnabled(editable);
    }

    /**
     * Returns the picker's date whether or not the restriction is on. apply and getDataFromPanel
     * consult restrictCheck themselves.
     */
    public Date getDateStart() {
        return dateStart.getSelectedDate();
    }

    public Date getDateEnd() {
        return dateEnd.getSelectedDate();
    }

    /**
     * Sets the picker directly. The value property listener then reports a change, which marks the
     * panel modified.
     */
    public void setDateStart(Date date) {
        dateStart.setSelectedDate(date);
    }

    public void setDateEnd(Date date) {
        dateEnd.setSelectedDate(date);
    }

    /**
     * Asks for one of the ON_PASS condition variables and inserts it at the caret wrapped in
     * percent signs. For example, a variable named DATE is inserted as %DATE%. A null result from
     * the dialog inserts nothing.
     */
    private void onPassParamsVarClick() {
        String sVar = CondVarDialog.execute(MainWindow.get(), CondType.ON_PASS.getCondVars());
        if (sVar == null) {
            return;
        }
        int offset = passMessageArea.getCaretPosition();
        try {
            passMessageArea.getDocument().insertString(offset, "%" + sVar + "%", null);
        } catch (Exception xE) {
            passMessageArea.setText(passMessageArea.getText() + "%" + sVar + "%");
        }
    }

    /**
     * Offers a fixed list of 16 variables shared by the pay, reducing and guest templates. It then
     * inserts the chosen one exactly as onPassParamsVarClick does, falling back to appending at
     * the end.
     */
    private void onParamsVarClick(RestrictedArea xArea) {
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("DATE"));
        r.add(new CondVar("TIME"));
        r.add(new CondVar("OBJID"));
        r.add(new CondVar("OBJNAME"));
        r.add(new CondVar("OBJNAME1"));
        r.add(new CondVar("OBJNAME2"));
        r.add(new CondVar("OBJNAME3"));
        r.add(new CondVar("OBJTABNUM"));
        r.add(new CondVar("OBJDEP"));
        r.add(new CondVar("PAYACCTYPE"));
        r.add(new CondVar("PAYACCVALUE"));
        r.add(new CondVar("PAYAMOUNT"));
        r.add(new CondVar("SMSTILLDATE"));
        r.add(new CondVar("ROUTE"));
        r.add(new CondVar("ROUTESTAGE"));
        r.add(new CondVar("NUMBER"));

        String sVar = CondVarDialog.execute(MainWindow.get(), r);
        if (sVar == null) {
            return;
        }
        int offset = xArea.getCaretPosition();
        try {
            xArea.getDocument().insertString(offset, "%" + sVar + "%", null);
        } catch (Exception xE) {
            xArea.append("%" + sVar + "%");
        }
    }

    /**
     * Persists the panel to the PERSONAL rows with the given ids in one transaction. A setting
     * joins the UPDATE only when it is determined: a checkbox that is not in its third state, or a
     * text that is non-empty or belongs to a single-object selection. Example: two employees, only
     * an email typed, everything else mixed and no type chosen gives UPDATE PERSONAL SET EMAIL=?
     * WHERE ID IN (3,7). A validation error is shown and returns before anything is written.
     */
    public void apply(List<Integer> personalItemIds, MainPersonalTree.SelectionKind eSelectionKind) throws SQLException {
        // The range check runs only for a determinate, selected restriction with both dates set.
        // An end one day before the start is rejected.
        if (!restrictCheck.isThirdState()) {
            if (restrictCheck.isSelected() && dateStart.getSelectedDate() != null && dateEnd.getSelectedDate() != null
                && dateEnd.getSelectedDate().before(dateStart.getSelectedDate())) {
                Common.error(MainWindow.get(), Common.getStr("EmpNotificationEditor.WrongDateRange"));
                return;
            }
        }
        // Проверка Max chat id выполняется при не пустом Max chat id или выбранном типе Max.
        if (!(maxChatIdEditor.getText().isEmpty()
            && typeCombo.getSelectedItem() != EmpNotifications.Type.MAX)) {
            // Reached when the Max field has text or MAX is the chosen type. So choosing MAX with
            // an empty field is checked too, while an empty field under another type is not.
            ValidationResult validationResult = ValidationTools.validateMaxChatId(maxChatIdEditor.getText());
            if (!validationResult.isValid()) {
                Common.error(MainWindow.get(), validationResult.toString());
                return;
            }
        }
        // Text values are bound as parameters, in the same order as their placeholders are
        // appended. Flags, dates and the type are written into the SQL text directly.
        Vector<Object> xQueryParams = new Vector<>();
        try (SyncTransaction transaction = new SyncTransaction()) {
            // Three maps group the written values by audit action: contact method, period and
            // notification parameters. They are used only for the per-id audit of group
            // selections.
            AuditValuesMap newMethodUpdateValues = new AuditValuesMap();
            AuditValuesMap newPeriodUpdateValues = new AuditValuesMap();
            AuditValuesMap newParamUpdateValues = new AuditValuesMap();
            // Reset on each call, because the field outlives a single apply.
            bSomethingSet = false;
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE PERSONAL SET");

            if (!passOnOffCheck.isThirdState()) {
                sb.append(" NTFY_PASS_ENABLED=").append(passOnOffCheck.isSelected() ? 1 : 0);
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_PASS_ENABLED, passOnOffCheck.isSelected());
            }

            // When the selection includes QR types, the contact fields and the pass text are never
            // written, whatever they contain.
            boolean qrTypesPresent = eSelectionKind.isQrTypesPresent();
            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || phoneNumberField.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" SMS_TARGETNUMBER=?");
                // Contact values are trimmed before being stored and audited. The Max chat id
                // below is stored exactly as typed.
                xQueryParams.add(phoneNumberField.getText().trim());
                bSomethingSet = true;
                newMethodUpdateValues.add(AuditField.CONTACT_PHONE_NUMBER, phoneNumberField.getText().trim());
            }
            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || emailField.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" EMAIL=?");
                xQueryParams.add(emailField.getText().trim());
                bSomethingSet = true;
                newMethodUpdateValues.add(AuditField.CONTACT_EMAIL, emailField.getText().trim());
            }
            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || emailSubjectField.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" EMAIL_SUBJECT=?");
                xQueryParams.add(emailSubjectField.getText().trim());
                bSomethingSet = true;
                newMethodUpdateValues.add(AuditField.NOTIFICATION_EMAIL_SUBJECT, emailSubjectField.getText().trim());
            }
            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || telegramChatIdEditor.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" TELEGRAM_CHATID=?");
                xQueryParams.add(telegramChatIdEditor.getText().trim());
                bSomethingSet = true;
                newMethodUpdateValues.add(AuditField.CONTACT_TELEGRAM, telegramChatIdEditor.getText().trim());
            }
            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || maxChatIdEditor.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" MAX_CHATID=?");
                xQueryParams.add(maxChatIdEditor.getText());
                bSomethingSet = true;
                newMethodUpdateValues.add(AuditField.CONTACT_MAX, maxChatIdEditor.getText());
            }
            // Both period columns are written together. Selected writes each picker's date, or
            // NULL if that picker is empty. Cleared writes NULL to both and audits them as
            // NOT_SET.
            if (!restrictCheck.isThirdState()) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_STARTDATE=");
                if (restrictCheck.isSelected()) {
                    // Dates are inserted as quoted literals formatted by Common.formatDate, not as
                    // bound parameters.
                    sb.append(dateStart.getSelectedDate() == null ? "NULL" : ("'" + Common.formatDate(dateStart.getSelectedDate()) + "'"));
                    newPeriodUpdateValues.add(AuditField.NOTIFICATION_START_DATE, dateStart.getSelectedDate());
                } else {
                    sb.append("NULL");
                    newPeriodUpdateValues.add(AuditField.NOTIFICATION_START_DATE, SystemAuditValue.NOT_SET);
                }
                sb.append(",NTFY_ENDDATE=");
                if (restrictCheck.isSelected()) {
                    sb.append(dateEnd.getSelectedDate() == null ? "NULL" : ("'" + Common.formatDate(dateEnd.getSelectedDate()) + "'"));
                    newPeriodUpdateValues.add(AuditField.NOTIFICATION_EXP_DATE, dateEnd.getSelectedDate());
                } else {
                    sb.append("NULL");
                    newPeriodUpdateValues.add(AuditField.NOTIFICATION_EXP_DATE, SystemAuditValue.NOT_SET);
                }
                bSomethingSet = true;
            }

            if (!qrTypesPresent && (eSelectionKind.isSingleObj()
                || passMessageArea.getText().length() != 0)) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_PASS_TEXT=?");
                xQueryParams.add(passMessageArea.getText());
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_PASS_TEXT, passMessageArea.getText());
            }

            // Unlike the contact fields, the pay, reducing and guest settings are not excluded for
            // QR selections.
            if (payOnOffCheck != null && !payOnOffCheck.isThirdState()) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_PAY_ENABLED=").append(payOnOffCheck.isSelected() ? 1 : 0);
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_PAY_ENABLED, payOnOffCheck.isSelected());
            }
            if (reducingCheck != null && !reducingCheck.isThirdState()) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_PAY_DEC_ENABLED=").append(reducingCheck.isSelected() ? 1 : 0);
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_PAY_DEC_ENABLED, reducingCheck.isSelected());
            }
            if (payMessageArea != null
                && (eSelectionKind.isSingleObj() || !payMessageArea.getText().isEmpty())) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_PAY_TEXT=?");
                xQueryParams.add(payMessageArea.getText());
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_PAY_TEXT, payMessageArea.getText());
            }
            if (reducingMessageArea != null
                && (eSelectionKind.isSingleObj() || !reducingMessageArea.getText().isEmpty())) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_PAY_DEC_TEXT=?");
                xQueryParams.add(reducingMessageArea.getText());
                newParamUpdateValues.add(AuditField.NOTIFICATION_PAY_DEC_TEXT, reducingMessageArea.getText());
                // The threshold is written only inside the reducing-text branch and only when the
                // level field validates. If parsing still fails, the exception is logged and the
                // threshold left out, while the text is still written.
                if (doubleValidator != null && levelField != null && doubleValidator.validate()) {
                    try {
                        double level = Double.parseDouble(levelField.getText());
                        // The leading comma is unconditional here, because NTFY_PAY_DEC_TEXT has
                        // just been appended.
                        sb.append(", NTFY_PAY_DEC_THR=").append(level);
                        newParamUpdateValues.add(AuditField.NOTIFICATION_PAY_DEC_THR, level);
                    } catch (NumberFormatException xNFE) {
                        Common.logException(xNFE);
                    }
                }
                bSomethingSet = true;
            }
            if (guestApplOnOffCheck != null && !guestApplOnOffCheck.isThirdState()) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_GSTAPPL_ENABLED=").append(guestApplOnOffCheck.isSelected() ? 1 : 0);
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_GUEST_ENABLED, guestApplOnOffCheck.isSelected());
            }
            if (guestApplMessageArea != null
                && (eSelectionKind.isSingleObj() || !guestApplMessageArea.getText().isEmpty())) {
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_GSTAPPL_TEXT=?");
                xQueryParams.add(guestApplMessageArea.getText());
                bSomethingSet = true;
                newParamUpdateValues.add(AuditField.NOTIFICATION_GUEST_TEXT, guestApplMessageArea.getText());
            }

            EmpNotifications.Type xType = (EmpNotifications.Type) typeCombo.getSelectedItem();
            // The type is written whenever one is chosen. For a single object with none chosen it
            // defaults to SMS. For a group with no type chosen, the stored types are kept.
            if (xType != null || eSelectionKind.isSingleObj()) {
                if (xType == null) {
                    xType = EmpNotifications.Type.SMS;
                }
                if (bSomethingSet) {
                    sb.append(",");
                }
                sb.append(" NTFY_TYPE='").append(xType.name()).append("'");
                if (!bSomethingSet) {
                    bSomethingSet = true;
                }
                newMethodUpdateValues.add(AuditField.NOTIFICATION_TYPE, xType.toString());
            }

            // Builds the IN list. With ids 3 and 7 the builder becomes (3,7, and the trailing
            // comma is replaced by the closing parenthesis, giving (3,7). At least one id is
            // expected.
            StringBuilder ids = new StringBuilder("(");
            for (int i : personalItemIds) {
                ids.append(i).append(",");
            }
            ids.deleteCharAt(ids.length() - 1).append(")");
            sb.append(" WHERE ID IN ").append(ids);

            // When nothing was set, both the update and the audit are skipped, but the transaction
            // is still committed below.
            if (bSomethingSet) {
                EmpNotificationData oldAuditData;
                EmpNotificationData newAuditData;
                if (eSelectionKind.isSingleObj()) {
                    // The old values are read inside the transaction before the update runs.
                    // Reading them afterwards would return the new values and hide every change
                    // from the audit.
                    oldAuditData = transaction.compute(connection -> getDataFromDB(connection, personalItemIds.get(0)));
                    newAuditData = getDataFromPanel();
                } else {
                    oldAuditData = null;
                    newAuditData = null;
                }

                transaction.update(sb.toString(), xQueryParams.toArray());

                // A single object gets audit logs built from the difference between old and new
                // values. A group gets each non-empty map logged once per id, so two ids with
                // contact and period changes produce four logs.
                if (eSelectionKind.isSingleObj()) {
                    saveAudit(transaction, empNotificationSubTabAuditPoint,
                        personalItemIds.get(0), oldAuditData, newAuditData);
                } else {
                    // audit multi changes
                    if (!newMethodUpdateValues.isEmpty()) {
                        for (int id : personalItemIds) {
                            saveMultiAudit(transaction, empNotificationSubTabAuditPoint,
                                id, AuditAction.EMP_CONTACT_UPDATE, newMethodUpdateValues);
                        }
                    }
                    if (!newPeriodUpdateValues.isEmpty()) {
                        for (int id : personalItemIds) {
                            saveMultiAudit(transaction, empNotificationSubTabAuditPoint,
                                id, AuditAction.EMP_NOTIFICATION_PERIOD_UPDATE, newPeriodUpdateValues);
                        }
                    }
                    if (!newParamUpdateValues.isEmpty()) {
                        for (int id : personalItemIds) {
                            saveMultiAudit(transaction, empNotificationSubTabAuditPoint,
                                id, AuditAction.EMP_NOTIFICATION_UPDATE, newParamUpdateValues);
                        }
                    }
                }
            }
            // Reached only when nothing above threw; the try-with-resources block then closes the
            // transaction.
            transaction.commit();
        }
    }

    /**
     * Writes one log for one employee with the shared map of values set by a group apply. The
     * employee's name and id come from the personal data holder.
     */
    private void saveMultiAudit(SyncTransaction transaction, @NonNull AuditPoint point, int empId,
                                AuditAction action, AuditValuesMap newValues) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(
            action,
            item.name
        );
        AuditLog auditLog = AuditLog
            .builder(point, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(item.id)
            .build();

        transaction.audit(auditLog);
    }

    /**
     * Writes up to three logs for a single employee, one per action: contact method, period and
     * parameters. Each is written only when its comparison finds a difference.
     */
    private void saveAudit(SyncTransaction transaction, @NonNull AuditPoint point, int empId,
                           EmpNotificationData oldData, EmpNotificationData newData) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        saveMethodUpdateAudit(transaction, point, item, oldData, newData);
        savePeriodUpdateAudit(transaction, point, item, oldData, newData);
        saveParamUpdateAudit(transaction, point, item, oldData, newData);
    }

    /**
     * Compares the stored contact method with the panel's values and records only the new values
     * of fields that differ.
     */
    private void saveMethodUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, PersonalDataItem item,
                                       EmpNotificationData oldData, EmpNotificationData newData) throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(
            AuditAction.EMP_CONTACT_UPDATE,
            item.name
        );
        AuditValuesMap newValues = new AuditValuesMap();
        // Compared by identity, which works for enum constants.
        if (oldData.type != newData.type) {
            newValues.add(AuditField.NOTIFICATION_TYPE, newData.type.toString());
        }
        if (!oldData.number.equals(newData.number)) {
            newValues.add(AuditField.CONTACT_PHONE_NUMBER, newData.number);
        }
        if (!oldData.email.equals(newData.email)) {
            newValues.add(AuditField.CONTACT_EMAIL, newData.email);
        }
        if (!oldData.emailSubject.equals(newData.emailSubject)) {
            newValues.add(AuditField.NOTIFICATION_EMAIL_SUBJECT, newData.emailSubject);
        }
        if (!oldData.telegram.equals(newData.telegram)) {
            newValues.add(AuditField.CONTACT_TELEGRAM, newData.telegram);
        }
        if (!oldData.max.equals(newData.max)) {
            newValues.add(AuditField.CONTACT_MAX, newData.max);
        }

        AuditLog auditLog = AuditLog
            .builder(point, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(item.id)
            .build();
        // The log is built before this check, but it is written only when at least one value
        // differs.
        if (!newValues.isEmpty()) {
            transaction.audit(auditLog);
        }
    }

    /**
     * Records new start and end dates when they differ from the stored ones. isTimeChanged handles
     * null on either side.
     */
    private void savePeriodUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, PersonalDataItem item,
                                       EmpNotificationData oldData, EmpNotificationData newData) throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(
            AuditAction.EMP_NOTIFICATION_PERIOD_UPDATE,
            item.name
        );
        AuditValuesMap newValues = new AuditValuesMap();
        if (isTimeChanged(oldData.startDate, newData.startDate)) {
            newValues.add(AuditField.NOTIFICATION_START_DATE, newData.startDate);
        }
        if (isTimeChanged(oldData.endDate, newData.endDate)) {
            newValues.add(AuditField.NOTIFICATION_EXP_DATE, newData.endDate);
        }

        AuditLog auditLog = AuditLog
            .builder(point, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(item.id)
            .build();
        if (!newValues.isEmpty()) {
            transaction.audit(auditLog);
        }
    }

    /**
     * Records the new value of each event flag, template and threshold that differs from the
     * stored row.
     */
    private void saveParamUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, PersonalDataItem item,
                                      EmpNotificationData oldData, EmpNotificationData newData) throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(
            AuditAction.EMP_NOTIFICATION_UPDATE,
            item.name
        );
        AuditValuesMap newValues = new AuditValuesMap();
        if (oldData.passEnabled != newData.passEnabled) {
            newValues.add(AuditField.NOTIFICATION_PASS_ENABLED, newData.passEnabled);
        }
        if (!oldData.passText.equals(newData.passText)) {
            newValues.add(AuditField.NOTIFICATION_PASS_TEXT, newData.passText);
        }
        if (oldData.payEnabled != newData.payEnabled) {
            newValues.add(AuditField.NOTIFICATION_PAY_ENABLED, newData.payEnabled);
        }
        if (!oldData.payText.equals(newData.payText)) {
            newValues.add(AuditField.NOTIFICATION_PAY_TEXT, newData.payText);
        }
        if (oldData.payDecEnabled != newData.payDecEnabled) {
            newValues.add(AuditField.NOTIFICATION_PAY_DEC_ENABLED, newData.payDecEnabled);
        }
        // A null new threshold, which comes from unparsable level text, is not audited. The old
        // threshold comes from getDouble, is boxed, and is never null.
        if (newData.payDecTHR != null && !oldData.payDecTHR.equals(newData.payDecTHR)) {
            newValues.add(AuditField.NOTIFICATION_PAY_DEC_THR, newData.payDecTHR.doubleValue());
        }
        if (!oldData.payDecText.equals(newData.payDecText)) {
            newValues.add(AuditField.NOTIFICATION_PAY_DEC_TEXT, newData.payDecText);
        }
        if (oldData.guestEnabled != newData.guestEnabled) {
            newValues.add(AuditField.NOTIFICATION_GUEST_ENABLED, newData.guestEnabled);
        }
        if (!oldData.guestText.equals(newData.guestText)) {
            newValues.add(AuditField.NOTIFICATION_GUEST_TEXT, newData.guestText);
        }

        AuditLog auditLog = AuditLog
            .builder(point, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(item.id)
            .build();
        if (!newValues.isEmpty()) {
            transaction.audit(auditLog);
        }
    }

    /**
     * Compares two dates by their millisecond value, treating null as a distinct value.
     */
    private boolean isTimeChanged(Date oldTime, Date newTime) {
        // Example: old null and new set gives true, and both holding the same instant gives false.
        // The third clause only runs with newTime non-null, because an old value paired with a
        // null new value is caught by the second clause.
        return (oldTime == null && newTime != null)
            || (oldTime != null && newTime == null)
            || (oldTime != null && oldTime.getTime() != newTime.getTime());
    }

    /**
     * Reads the same columns as setParamsToPanel(int) through the transaction's connection and
     * takes the first row returned by next(). Each flag is true only for the value 1. JDBC
     * getDouble yields 0 for a NULL threshold.
     */
    private EmpNotificationData getDataFromDB(SqlConnection connection, int empId) throws SQLException {
        String query = "SELECT SMS_TARGETNUMBER,EMAIL,EMAIL_SUBJECT,TELEGRAM_CHATID,MAX_CHATID,"
            + "NTFY_PASS_ENABLED,NTFY_STARTDATE,NTFY_ENDDATE,NTFY_PASS_TEXT,NTFY_PAY_ENABLED,"
            + "NTFY_PAY_TEXT,NTFY_PAY_DEC_ENABLED,NTFY_PAY_DEC_TEXT,NTFY_PAY_DEC_THR,NTFY_TYPE,"
            + "NTFY_GSTAPPL_ENABLED,NTFY_GSTAPPL_TEXT FROM PERSONAL WHERE ID=" + empId;
        ResultSet result = connection.query(query);
        result.next();
        return EmpNotificationData.builder()
            .type(EmpNotifications.Type.fromName(result.getString("NTFY_TYPE")))
            .number(Common.bytesToStr(result.getBytes("SMS_TARGETNUMBER")))
            .email(Common.bytesToStr(result.getBytes("EMAIL")))
            .emailSubject(Common.bytesToStr(result.getBytes("EMAIL_SUBJECT")))
            .telegram(Common.bytesToStr(result.getBytes("TELEGRAM_CHATID")))
            .max(Common.bytesToStr(result.getBytes("MAX_CHATID")))
            .startDate(result.getDate("NTFY_STARTDATE"))
            .endDate(result.getDate("NTFY_ENDDATE"))
            .passEnabled(result.getInt("NTFY_PASS_ENABLED") == 1)
            .passText(Common.bytesToStr(result.getBytes("NTFY_PASS_TEXT")))
            .payEnabled(result.getInt("NTFY_PAY_ENABLED") == 1)
            .payText(Common.bytesToStr(result.getBytes("NTFY_PAY_TEXT")))
            .payDecEnabled(result.getInt("NTFY_PAY_DEC_ENABLED") == 1)
            .payDecText(Common.bytesToStr(result.getBytes("NTFY_PAY_DEC_TEXT")))
            .payDecTHR(result.getDouble("NTFY_PAY_DEC_THR"))
            .guestEnabled(result.getInt("NTFY_GSTAPPL_ENABLED") == 1)
            .guestText(Common.bytesToStr(result.getBytes("NTFY_GSTAPPL_TEXT"))).build();
    }

    /**
     * Produces a snapshot comparable with getDataFromDB. Contacts are trimmed, dates are null
     * unless the restriction is selected, and absent module groups are reported as off with empty
     * texts.
     */
    private EmpNotificationData getDataFromPanel() {
        return EmpNotificationData.builder()
            .type((EmpNotifications.Type) typeCombo.getSelectedItem())
            .number(phoneNumberField.getText().trim())
            .email(emailField.getText().trim())
            .emailSubject(emailSubjectField.getText().trim())
            .telegram(telegramChatIdEditor.getText().trim())
            .max(maxChatIdEditor.getText().trim())
            .startDate(restrictCheck.isSelected() ? dateStart.getSelectedDate() : null)
            .endDate(restrictCheck.isSelected() ? dateEnd.getSelectedDate() : null)
            .passEnabled(passOnOffCheck.isSelected())
            .passText(passMessageArea.getText())
            .payEnabled(payOnOffCheck != null && payOnOffCheck.isSelected())
            .payText(payMessageArea != null ? payMessageArea.getText() : "")
            .payDecEnabled(reducingCheck != null && reducingCheck.isSelected())
            .payDecText(reducingMessageArea != null ? reducingMessageArea.getText() : "")
            .payDecTHR(getPanelLevel())
            .guestEnabled(guestApplOnOffCheck != null && guestApplOnOffCheck.isSelected())
            .guestText(guestApplMessageArea != null ? guestApplMessageArea.getText() : "")
            .build();
    }

    /**
     * Returns 0 when the threshold field is empty or absent, and null when its text is not a
     * number.
     */
    private @Nullable Double getPanelLevel() {
        // Returning 0.0 matches getDataFromDB, where a NULL threshold reads as 0, so an empty
        // field does not register as a change.
        if (levelField == null || levelField.getText().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(levelField.getText());
        } catch (NumberFormatException xNFE) {
            return null;
        }
    }

    /**
     * Recomputes editable from the selection and then fills the panel. A database error is logged
     * and reported to the user instead of propagating.
     */
    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        this.selectionKind = selectionKind;
        // Editing needs the USER_T_PERSONAL_SMS flag and edit rights on the department of every
        // selected item. A single item outside the user's departments makes the whole panel
        // read-only.
        this.editable = ActiveUser.getFlag("USER_T_PERSONAL_SMS")
            && selectionKind.getSelectionSet().stream().allMatch(
            item -> ActiveUser.getUser().canEditPersonalDataItem(item.getDepId()));
        try {
            // Multiple items, the root, or a single emp, auto or guest department use the cleared
            // group view. Only a single employee loads its stored values.
            if (selectionKind.isMultSelection() || selectionKind.isRootPresent()
                || selectionKind.isSingleEmpDep()
                || selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep()) {
                setParamsToPanel();
            } else {
                setParamsToPanel(currentItems[0].id);
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Loads one row into the controls through a pooled connection that is released in finally.
     * After an error has been logged and shown, the enable-state updates and modified reset below
     * still run.
     */
    public void setParamsToPanel(int personalItemId) throws SQLException {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT SMS_TARGETNUMBER,EMAIL,EMAIL_SUBJECT,TELEGRAM_CHATID,MAX_CHATID,"
                + "NTFY_PASS_ENABLED,NTFY_STARTDATE,NTFY_ENDDATE,NTFY_PASS_TEXT,NTFY_PAY_ENABLED,"
                + "NTFY_PAY_TEXT,NTFY_PAY_DEC_ENABLED,NTFY_PAY_DEC_TEXT,NTFY_PAY_DEC_THR,NTFY_TYPE,"
                + "NTFY_GSTAPPL_ENABLED,NTFY_GSTAPPL_TEXT FROM PERSONAL WHERE ID=" + personalItemId;

            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            // A null result leaves the controls as they were, while the code after the finally
            // block still runs.
            if (xSqlRes != null) {
                xSqlRes.next();
                phoneNumberField.setText(xSqlRes.getString("SMS_TARGETNUMBER") == null ? ""
                    : xSqlRes.getString("SMS_TARGETNUMBER"));
                emailField.setText(Common.bytesToStr(xSqlRes.getBytes("EMAIL")));
                emailSubjectField.setText(Common.bytesToStr(xSqlRes.getBytes("EMAIL_SUBJECT")));
                telegramChatIdEditor.setText(Common.bytesToStr(xSqlRes.getBytes("TELEGRAM_CHATID")));
                // Binds both chat id editors to this employee. The group view unbinds them with a
                // null entity and -1.
                telegramChatIdEditor.setEntity("EMP", personalItemId);
                telegramChatIdEditor.setEditable(editable);
                maxChatIdEditor.setText(Common.bytesToStr(xSqlRes.getBytes("MAX_CHATID")));
                maxChatIdEditor.setEntity("EMP", personalItemId);
                maxChatIdEditor.setEditable(editable);
                restrictCheck.setThirdStateEnabled(false);
                // The period counts as restricted only when both dates are stored. A row with a
                // single stored date is shown as unrestricted.
                if (xSqlRes.getDate("NTFY_STARTDATE") != null && xSqlRes.getDate("NTFY_ENDDATE") != null) {
                    restrictCheck.setSelected(true);
                    restrictCheck.setEnabled(editable);
                    dateStart.setEnabled(editable);
                    dateEnd.setEnabled(editable);
                    dateStart.setSelectedDate(xSqlRes.getDate("NTFY_STARTDATE") == null ? new Date() : xSqlRes.getDate("NTFY_STARTDATE"));
                    dateEnd.setSelectedDate(xSqlRes.getDate("NTFY_ENDDATE") == null ? new Date() : xSqlRes.getDate("NTFY_ENDDATE"));
                } else {
                    restrictCheck.setSelected(false);
                    dateStart.setEnabled(false);
                    dateEnd.setEnabled(false);
                }
                passOnOffCheck.setThirdStateEnabled(false);
                passOnOffCheck.setSelected(xSqlRes.getInt("NTFY_PASS_ENABLED") == 1);
                passMessageArea.setText(xSqlRes.getBytes("NTFY_PASS_TEXT") == null ? ""
                    : Common.bytesToStr(xSqlRes.getBytes("NTFY_PASS_TEXT")));

                if (payOnOffCheck != null) {
                    payOnOffCheck.setThirdStateEnabled(false);
                    payOnOffCheck.setSelected(xSqlRes.getInt("NTFY_PAY_ENABLED") == 1);
                }
                if (payMessageArea != null) {
                    payMessageArea.setText(xSqlRes.getBytes("NTFY_PAY_TEXT") == null ? ""
                        : Common.bytesToStr(xSqlRes.getBytes("NTFY_PAY_TEXT")));
                }
                if (reducingCheck != null) {
                    reducingCheck.setThirdStateEnabled(false);
                    reducingCheck.setSelected(xSqlRes.getInt("NTFY_PAY_DEC_ENABLED") == 1);
                }
                if (levelField != null) {
                    // Shown through Double.toString, so a stored 50 appears as 50.0 and a NULL
                    // threshold as 0.0.
                    levelField.setText(Double.toString(xSqlRes.getDouble("NTFY_PAY_DEC_THR")));
                }
                if (reducingMessageArea != null) {
                    reducingMessageArea.setText(xSqlRes.getBytes("NTFY_PAY_DEC_TEXT") == null ? "" :
                        Common.bytesToStr(xSqlRes.getBytes("NTFY_PAY_DEC_TEXT")));
                }
                if (guestApplOnOffCheck != null) {
                    guestApplOnOffCheck.setThirdStateEnabled(false);
                    guestApplOnOffCheck.setSelected(xSqlRes.getInt("NTFY_GSTAPPL_ENABLED") == 1);
                }
                if (guestApplMessageArea != null) {
                    guestApplMessageArea.setText(xSqlRes.getBytes("NTFY_GSTAPPL_TEXT") == null ? "" :
                        Common.bytesToStr(xSqlRes.getBytes("NTFY_GSTAPPL_TEXT")));
                }
                // A null or unrecognised stored type falls back to SMS.
                EmpNotifications.Type xType = EmpNotifications.Type.fromName(xSqlRes.getString("NTFY_TYPE"));
                if (xType == null) {
                    xType = EmpNotifications.Type.SMS;
                }
                typeCombo.setSelectedItem(xType);
                updateControlState();
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // The message controls follow the loaded checkboxes. Only the selected state matters here,
        // because checkboxes loaded for a single employee are determinate.
        setPassNotifyParamEnabled(editable && passOnOffCheck.isSelected());
        if (payOnOffCheck != null) {
            setPayNotifyParamEnabled(editable && payOnOffCheck.isSelected());
        }
        if (reducingCheck != null) {
            setReducingNotifyParamEnabled(editable && reducingCheck.isSelected());
        }
        if (guestApplOnOffCheck != null) {
            setGuestApplNotifyParamEnabled(editable && guestApplOnOffCheck.isSelected());
        }
        // Re-enables contact editing and reruns updateControlState with the newly loaded type.
        setContactDateEditable(true);
        // Reset last: the setText calls above fire document listeners that set isModified to true.
        isModified = false;
    }

    /**
     * Prepares the group view. Texts are cleared and every checkbox is put into its third state,
     * so apply leaves those settings unchanged unless the user decides them. Empty texts are
     * likewise skipped for groups.
     */
    public void setParamsToPanel() {
        phoneNumberField.setText("");
        emailField.setText("");
        emailSubjectField.setText("");
        telegramChatIdEditor.setText("");
        telegramChatIdEditor.setEntity(null, -1);
        maxChatIdEditor.setText("");
        maxChatIdEditor.setEntity(null, -1);
        restrictCheck.setThirdStateEnabled(true);
        restrictCheck.setThirdState();
        dateStart.setEnabled(false);
        dateEnd.setEnabled(false);
        passOnOffCheck.setThirdStateEnabled(true);
        passOnOffCheck.setThirdState();
        passMessageArea.setText("");
        if (payOnOffCheck != null) {
            payOnOffCheck.setThirdStateEnabled(true);
            payOnOffCheck.setThirdState();
        }
        if (payMessageArea != null) {
            payMessageArea.setText("");
        }
        if (reducingCheck != null) {
            reducingCheck.setThirdStateEnabled(true);
            reducingCheck.setThirdState();
        }
        if (levelField != null) {
            levelField.setText("");
        }
        if (reducingMessageArea != null) {
            reducingMessageArea.setText("");
        }
        if (guestApplOnOffCheck != null) {
            guestApplOnOffCheck.setThirdStateEnabled(true);
            guestApplOnOffCheck.setThirdState();
        }
        if (guestApplMessageArea != null) {
            guestApplMessageArea.setText("");
        }
        // With no type selected, updateControlState makes every contact field read-only, and a
        // group apply writes no type.
        typeCombo.setSelectedIndex(-1);
        updateControlState();
        // Cleared last, because the setText calls above fire document listeners that set the flag
        // to true.
        isModified = false;
    }

    /**
     * Passing false makes the type combo and, through it, every contact field read-only. Each load
     * passes true.
     */
    public void setContactDateEditable(boolean contactDateEditable) {
        this.contactDateEditable = contactDateEditable;
        updateControlState();
    }

    public boolean isModified() {
        return isModified;
    }

    /**
     * Every edit path ends here, which is why both loaders reset isModified only after they finish
     * filling the controls.
     */
    @Override
    public void notifyNotifierListeners() {
        super.notifyNotifierListeners();
        isModified = true;
    }

    @Override
    protected boolean canEditGlobalPersonalDataItem() {
        // Editability is already decided by the user's rights in dbToPanelImpl,
        // so global items are allowed here.
        return true;
    }

    /**
     * Immutable snapshot of one employee's notification settings. getDataFromDB and
     * getDataFromPanel build it through Lombok's builder, and the save*Audit methods compare it
     * field by field.
     */
    @Builder
    private record EmpNotificationData(
        EmpNotifications.Type type,
        String number,
        String email,
        String emailSubject,
        String telegram,
        String max,
        Date startDate,
        Date endDate,
        boolean passEnabled,
        String passText,
        boolean payEnabled,
        String payText,
        boolean payDecEnabled,
        String payDecText,
        Double payDecTHR,
        boolean guestEnabled,
        String guestText
    ) {
    }
}
