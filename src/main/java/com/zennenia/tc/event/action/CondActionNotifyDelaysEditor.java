/*
 * Swing form that edits a delay-notification action. The constructor builds a recipient/delivery
 * panel and a delay-control panel, then wires every widget's change event to onDataChanged.
 * setData copies the action into the widgets while suppressDataChanged is raised, so those events
 * cannot write half-loaded values back. Afterwards each user edit rewrites the delivery type,
 * target, subject, start time, employee/department IDs and access-point mask into data, then calls
 * notifyListeners. The type combo also switches a CardLayout card, chosen by the enum constant's
 * name, so only the widgets for the current delivery type are visible.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.event.condhelpers.EmpsAndDepsChooser;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.MaxChatIdEditor;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.TelegramChatIdEditor;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.EMailsValidator;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class CondActionNotifyDelaysEditor extends CondActionEditor<CondActionNotifyDelays> {

    private final RecipientDeliveryPanel recipientDeliveryPanel;
    private final DelayControlPanel delayControlPanel;

    /**
     * Raised only for the duration of setData. Programmatic setText and setSelectedItem calls fire
     * the same listeners as user edits, and this flag turns onDataChanged into a no-op for them.
     */
    private boolean suppressDataChanged = false;

    /**
     * Панель настроек получателя уведомления и способа доставки.
     * Содержит:
     * <ul>
     *   <li>combo-box выбора способа доставки (EMAIL, TELEGRAM, MAX);</li>
     *   <li>CardLayout-панель с контентом, зависящим от выбранного типа:
     *       поле email + тема + кнопка {@code Vars} (EMAIL),
     *       {@link TelegramChatIdEditor} (TELEGRAM),
     *       {@link MaxChatIdEditor} (MAX).</li>
     * </ul>
     * Наследник {@link JPanel} — разметка через MigLayout.
     *
     * @see CondActionNotifyDelaysEditor
     */
    private static class RecipientDeliveryPanel extends JPanel {
        /**
         * Holds exactly the EMAIL, TELEGRAM and MAX constants. The selected constant's name() is
         * also the key of the card shown in cardsPanel.
         */
        private FilterableComboBox typeCombo;

        private JPanel cardsPanel;
        /**
         * Cards are registered under EmpNotifications.Type names. A new delivery type needs a
         * combo item, a card and a case in both switch statements below.
         */
        private CardLayout cardLayout;

        private TextFieldWithContextMenu emailField;
        private TextFieldWithContextMenu subjectField;
        private JButton subjectVarButton;

        private TelegramChatIdEditor telegramEditor;
        private MaxChatIdEditor maxEditor;

        private RecipientDeliveryPanel() {
            super(new MigLayout("fillx, insets 2, wrap 1", "[grow, fill]", ""));
            add(createTypePanel());
            createCardsPanel();
            add(cardsPanel);
        }

        private JPanel createTypePanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 2", "[right][grow, fill]", ""));
            typeCombo = new FilterableComboBox();
            typeCombo.addItem(EmpNotifications.Type.EMAIL);
            typeCombo.addItem(EmpNotifications.Type.TELEGRAM);
            typeCombo.addItem(EmpNotifications.Type.MAX);

            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.ShippingMethod")));
            panel.add(typeCombo);
            return panel;
        }

        private void createCardsPanel() {
            cardLayout = new CardLayout();
            cardsPanel = new JPanel(cardLayout);
            cardsPanel.add(createEmailPanel(), EmpNotifications.Type.EMAIL.name());
            cardsPanel.add(createTelegramPanel(), EmpNotifications.Type.TELEGRAM.name());
            cardsPanel.add(createMaxPanel(), EmpNotifications.Type.MAX.name());
        }

        private JPanel createEmailPanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 4", "[right][grow, fill, sg fields][pref]", ""));
            emailField = new TextFieldWithContextMenu();
            // The validator is bound to emailField only. The subject field and the chat-ID editors
            // get no validator here.
            EMailsValidator validator = new EMailsValidator(false);
            validator.bindTo(emailField);

            subjectField = new TextFieldWithContextMenu();
            subjectVarButton = new JButton(Common.getStr("ActionEditor.NotifyDelays.Vars"));

            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.Email")));
            panel.add(emailField, "wrap");
            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.Subject")));
            panel.add(subjectField);
            panel.add(subjectVarButton);
            return panel;
        }

        private JPanel createTelegramPanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 4", "[right][grow, fill, sg fields]", ""));
            telegramEditor = new TelegramChatIdEditor();
            // Both chat-ID editors get the same 300 px field width and share the "sg fields" size
            // group with the email card, so switching cards keeps the field columns aligned.
            telegramEditor.setFieldWidth(300);
            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.ChatID")));
            panel.add(telegramEditor, "h 20");
            return panel;
        }

        private JPanel createMaxPanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 4", "[right][grow, fill, sg fields]", ""));
            maxEditor = new MaxChatIdEditor();
            maxEditor.setFieldWidth(300);
            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.ChatID")));
            panel.add(maxEditor, "h 20");
            return panel;
        }
    }

    /**
     * Панель настроек контроля доставки уведомлений.
     * Содержит:
     * <ul>
     *   <li>выбор времени начала рабочего дня ({@link SpnxTimePicker});</li>
     *   <li>выбор ответственных сотрудников и подразделений
     *       ({@link EmpsAndDepsChooser});</li>
     *   <li>поле отображения точек доступа с кнопкой редактирования
     *       ({@link ApMask}).</li>
     * </ul>
     * Наследник {@link JPanel} — разметка через MigLayout.
     *
     * @see CondActionNotifyDelaysEditor
     */
    private static class DelayControlPanel extends JPanel {
        private SpnxTimePicker startWorkTime;
        private EmpsAndDepsChooser empsAndDepsChooser;
        private TextFieldWithContextMenu apField;
        private JButton apButton;
        /**
         * Holds the current access-point selection. onApClick replaces the whole object rather
         * than mutating it. apField is read-only and only displays getString(), so the button is
         * the only way to change the mask.
         */
        private ApMask apMask;

        private DelayControlPanel() {
            super(new MigLayout("fillx, wrap 1", "[grow, fill]", ""));
            add(createNotificationTimePanel(), "gapbottom 5");
            add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.WhoControl")));
            add(createChooserPanel(), "gapbottom 5");
            add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.WhereMonitor")));
            add(createAccessPointsPanel());
        }

        private JPanel createNotificationTimePanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[pref][pref][pref][grow]", ""));
            startWorkTime = new SpnxTimePicker(true, false);
            // Starts at 00:00 until setData loads the action's start time.
            startWorkTime.setSelectedTime(0, 0);

            panel.add(new HelpButton(Common.getStr("ActionEditor.NotifyDelays.HelpTime")));
            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.BeginWorkDay")));
            panel.add(startWorkTime);
            return panel;
        }

        private JPanel createChooserPanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 2", "[grow, fill]", ""));
            empsAndDepsChooser = new EmpsAndDepsChooser();
            empsAndDepsChooser.setEmpsButtonToolTipText(Common.getStr("ActionEditor.NotifyDelays.EmpsToolTip"));
            empsAndDepsChooser.setDepsButtonToolTipText(Common.getStr("ActionEditor.NotifyDelays.DepsToolTip"));
            panel.add(empsAndDepsChooser);
            return panel;
        }

        private JPanel createAccessPointsPanel() {
            JPanel panel = new JPanel(new MigLayout("fillx, insets 2", "[right][grow, fill][pref]", ""));
            apField = new TextFieldWithContextMenu();
            apField.setEditable(false);
            apButton = new JButton("...");
            apButton.setToolTipText(Common.getStr("ActionEditor.NotifyDelays.ApsToolTip"));
            apMask = new ApMask();

            panel.add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.AccessPoints")));
            panel.add(apField);
            panel.add(apButton, "w 38");
            return panel;
        }
    }

    public CondActionNotifyDelaysEditor(){
        super();
        // Clears any children present after super() and swaps in a single-column MigLayout, so the
        // form holds only the labels and two panels added below.
        removeAll();
        setLayout(new MigLayout("fillx, wrap 1", "[grow, fill]", ""));

        recipientDeliveryPanel = new RecipientDeliveryPanel();
        delayControlPanel = new DelayControlPanel();

        add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.ToWhom")));
        add(recipientDeliveryPanel);
        add(new JLabel(Common.getStr("ActionEditor.NotifyDelays.NotificationSettings")));
        add(delayControlPanel);
        // The width is 100 px wider than the preferred size. The height is exactly the preferred
        // height.
        setSize(new Dimension(this.getPreferredSize().width + 100, this.getPreferredSize().height));

        // Runs last because the listeners dereference the widget fields of both panels, which
        // exist only after their constructors finish.
        initListeners();
    }

    private void initListeners() {
        // All four listener types funnel into the same onDataChanged, which always rewrites the
        // whole model rather than the single changed field.
        DocumentListener docListener = new Common.DocumentListenerAdapter(e -> onDataChanged());
        ItemListener itemListener = e -> onDataChanged();
        Notifier.Callback notifierListener = this::onDataChanged;
        PropertyChangeListener pcListener = e -> onDataChanged();

        recipientDeliveryPanel.typeCombo.addItemListener(itemListener);
        // A second item listener on the same combo swaps the visible card. The first one syncs
        // data.
        recipientDeliveryPanel.typeCombo.addItemListener(e -> updateVisiblePanels());

        recipientDeliveryPanel.emailField.getDocument().addDocumentListener(docListener);
        recipientDeliveryPanel.subjectField.getDocument().addDocumentListener(docListener);
        recipientDeliveryPanel.subjectVarButton.addActionListener(e -> onSubjectVarClick());

        recipientDeliveryPanel.telegramEditor.addNotifierListener(notifierListener);
        recipientDeliveryPanel.maxEditor.addNotifierListener(notifierListener);

        // Only the "value" property is observed. Other property changes of the picker do not reach
        // the model.
        delayControlPanel.startWorkTime.addPropertyChangeListener("value", pcListener);
        delayControlPanel.empsAndDepsChooser.addNotifierListener(notifierListener);
        delayControlPanel.apButton.addActionListener(e -> onApClick());
    }

    private void updateVisiblePanels() {
        // requireNonNull throws a NullPointerException if the combo has no selection, rather than
        // showing an unnamed card.
        var notifyType = (EmpNotifications.Type) recipientDeliveryPanel.typeCombo.getSelectedItem();
        recipientDeliveryPanel.cardLayout.show(recipientDeliveryPanel.cardsPanel,
                Objects.requireNonNull(notifyType).name());
    }

    private void onSubjectVarClick() {
        // A null result means no variable was chosen, and the subject is left untouched.
        String var = CondVarDialog.execute((JFrame) SwingUtilities.getWindowAncestor(this), getCondVars());
        if (var == null) return;
        int offset = recipientDeliveryPanel.subjectField.getCaretPosition();
        try {
            // Inserts the variable wrapped in percent signs at the caret. For example, choosing X
            // with the caret at 3 in "Delay" gives "Del%X%ay". If the insert throws, the token is
            // appended to the end instead. Either path fires the document listener and updates
            // data.
            recipientDeliveryPanel.subjectField.getDocument().insertString(offset, "%" + var + "%", null);
        } catch (Exception ignore) {
            recipientDeliveryPanel.subjectField.setText(recipientDeliveryPanel.subjectField.getText() + "%" + var + "%");
        }
    }

    private void onApClick() {
        // The chooser opens with the current mask preselected. Group nodes are stripped from the
        // result, so the new mask contains only leaf items.
        Set<HwDataItem> set = ObjectsChooser.execute(
                Common.getStr("CondEditor.SelectApSet.Title"),
                Database.getHwDataHolder().getTreeData(),
                delayControlPanel.apMask.toHwDataSet());
        set.removeIf(HwDataItem::isGroup);
        delayControlPanel.apMask = new ApMask((Collection) set);
        // When the new mask equals the stored one, the field and the model are not touched. The
        // panel field has already been replaced at this point, though.
        if (delayControlPanel.apMask.equals(data.getApMask())) return;
        delayControlPanel.apField.setText(delayControlPanel.apMask.getString());
        onDataChanged();
    }

    /**
     * Начальное заполнение формы из модели
     *
     * @param data Редактируемое действие
     */
    @Override
    public void setData(Object data) {
        // Everything below reads this.data, so the base call must run first.
        super.setData(data);
        suppressDataChanged = true;
        /* cond params */
        recipientDeliveryPanel.typeCombo.setSelectedItem(this.data.getNotificationType());
        // Only the widgets of the stored type are filled. The other cards keep whatever text they
        // held before. An unknown type throws.
        switch(this.data.getNotificationType()){
            case EMAIL -> {
                recipientDeliveryPanel.emailField.setText(this.data.getTarget());
                recipientDeliveryPanel.subjectField.setText(this.data.getText());
            }
            case TELEGRAM -> recipientDeliveryPanel.telegramEditor.setText(this.data.getTarget());
            case MAX -> recipientDeliveryPanel.maxEditor.setText(this.data.getTarget());
            default -> throw new IllegalStateException("Unexpected value: " + this.data.getNotificationType());
        }
        // Both chat editors are bound to this action's ID under the "ACTION" entity, whichever
        // type is selected.
        recipientDeliveryPanel.telegramEditor.setEntity("ACTION", this.data.getId());
        recipientDeliveryPanel.maxEditor.setEntity("ACTION", this.data.getId());
        // Called explicitly because setSelectedItem fires no item event when the stored type is
        // already selected, and the card would then stay stale.
        updateVisiblePanels();

        /* control params */
        delayControlPanel.startWorkTime.setValue(this.data.getStartTime());
        delayControlPanel.empsAndDepsChooser.setEmpsDepsIDs(this.data.getEmpDepIDs());
        delayControlPanel.apMask = this.data.getApMask();
        delayControlPanel.apField.setText(delayControlPanel.apMask.getString());

        suppressDataChanged = false;
    }

    /**
     * Ignored while setData is loading.
     */
    private void onDataChanged() {
        if(suppressDataChanged) return;

        EmpNotifications.Type type = (EmpNotifications.Type)recipientDeliveryPanel.typeCombo.getSelectedItem();
        data.setNotificationType(Objects.requireNonNull(type));
        // EMAIL writes both target and subject text. TELEGRAM and MAX write only the target and
        // leave the stored text as it was.
        switch (type) {
            case EMAIL -> {
                data.setTarget(recipientDeliveryPanel.emailField.getText());
                data.setText(recipientDeliveryPanel.subjectField.getText());
            }
            case TELEGRAM -> data.setTarget(recipientDeliveryPanel.telegramEditor.getText());
            case MAX -> data.setTarget(recipientDeliveryPanel.maxEditor.getText());
            default -> throw new IllegalStateException("Unexpected value: " + type);
        }

        data.setStartTime(delayControlPanel.startWorkTime.getSelectedTime());
        data.setEmpDepIDs(delayControlPanel.empsAndDepsChooser.getEmpsDepsIDs());
        data.setApMask(delayControlPanel.apMask);

        // Listeners are notified only after every field of data has been rewritten.
        notifyListeners();
    }
}
