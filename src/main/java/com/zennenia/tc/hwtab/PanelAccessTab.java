package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.repository.AccessPointProfileRepo;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.hwtab.approfiles.APProfilesEditDialog;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.Generated;

import org.jspecify.annotations.NonNull;

public class PanelAccessTab extends JPanel {

    public static final String LOCALE_PERSONAL_CHOOSER = "PersonalChooserFrame2.DefaultTitle";
    
    public static final @NonNull AuditPoint auditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "HwTab.ParamPanel.Access",
            HwTabV2.auditPoint);
    
    private final JLabel accessPolicyLabel;
    private final JComboBox<DeviceLinkDataHolder.AccessPolicy> accessPolicySelector;
    private final HelpButton accessPolicyHelp;

    private final JLabel accessProfileLabel;
    private final ComboBoxWithEmptyValue<AccessPointProfile> accessProfileSelector;
    private final JButton editProfilesButton;
    
    private boolean suppressMod = false;
    private boolean isModified = false;
    private final JButton accessButton;

    private final List<ActionListener> actionListeners = new LinkedList<>();

    private HwDataItem[] items;
    private HwTabV2.SelectionKind selectionKind;
    private final HwDataHolder hwDataHolder;

    public PanelAccessTab(HwDataHolder hwDataHolder) {
        this.hwDataHolder = hwDataHolder;
        setLayout(new GridBagLayout());
        // Access Policy label:
        accessPolicyLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.AccessPolicy"));
        add(
                accessPolicyLabel,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0),
                        0,
                        0));
        // Access Policy panel:
        JPanel accessPolicyPanel = new JPanel();
        accessPolicyPanel.setLayout(new GridBagLayout());
        // Access Policy combobox:
        accessPolicySelector = new JComboBox<>();
        accessPolicySelector.setPreferredSize(new Dimension(0, 20));
        accessPolicyPanel.add(
                accessPolicySelector,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        // Access Policy Help button:
        accessPolicyHelp = new HelpButton("");
        accessPolicyHelp.setPreferredSize(new Dimension(20, 20));
        accessPolicyPanel.add(
                accessPolicyHelp,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0),
                        0,
                        0));
        add(
                accessPolicyPanel,
                new GridBagConstraints(
                        1,
                        0,
                        2,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5,5,0, 5),
                        0,
                        0));

        // Access Profile label:
        accessProfileLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.AccessProfile"));
        add(
                accessProfileLabel,
                new GridBagConstraints(
                        0,
                        1,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0),
                        0,
                        0));
        // Access Profile panel:
        JPanel accessProfilePanel = new JPanel();
        accessProfilePanel.setLayout(new GridBagLayout());
        // Access Profile combobox:
        accessProfileSelector = new ComboBoxWithEmptyValue<>(new AccessPointProfile[0]);
        accessProfileSelector.setPreferredSize(new Dimension(0, 20));
        accessProfilePanel.add(
                accessProfileSelector,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        // Edit profiles button:
        editProfilesButton = new JButton("...");
        editProfilesButton.setPreferredSize(new Dimension(20, 20));
        accessProfilePanel.add(
                editProfilesButton,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0),
                        0,
                        0));
        add(
                accessProfilePanel,
                new GridBagConstraints(
                        1,
                        1,
                        2,
                        1,
                        1.0,
                        1.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5,5,0,5),
                        0,
                        0));
        
        accessButton = new JButton(Common.getStr(LOCALE_PERSONAL_CHOOSER));
        accessButton.setFocusPainted(false);
        updateAccessButtonState();
        accessButton.addActionListener(e -> onAccessButtonClick());
        add(
                accessButton,
                new GridBagConstraints(
                        2,
                        2,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.SOUTHEAST,
                        GridBagConstraints.NONE,
                        new Insets(5, 0, 5, 5),
                        0,
                        0));
        
        
        fillAccessPolicySelector();
        fillAccessPolicyHelpMessage();
        fillAccessProfileSelector();
        // Access policy combobox listeners
        accessPolicySelector.addActionListener(this::notifyActionListeners);
        accessPolicySelector.addItemListener(e -> fillAccessPolicyHelpMessage());
        accessPolicySelector.addItemListener(e -> updateAccessProfileState());
        // Access profile combobox listeners:
        accessProfileSelector.addActionListener(this::notifyActionListeners);
        // Edit profiles button listener:
        editProfilesButton.addActionListener(e -> editProfiles());
    }

    public void setEditable(boolean isEditable) {
        setAccessPolicyEnabled(isEditable);
        setAccessProfileEnabled(isEditable);
        setAccessEnabled(isEditable && ActiveUser.getFlag("USER_T_PERSONAL") && ActiveUser.getFlag("USER_T_PERSONAL_ACCESS"));
    }

    public void addActionListener(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void notifyActionListeners(ActionEvent e) {
        if (suppressMod) {
            return;
        }
        isModified = true;
        actionListeners.forEach(l -> l.actionPerformed(e));
    }

    private void fillAccessPolicySelector() {
        suppressMod = true;
        accessPolicySelector.removeAllItems();
        accessPolicySelector.addItem(DeviceLinkDataHolder.AccessPolicy.DENY_ACCESS);
        accessPolicySelector.addItem(DeviceLinkDataHolder.AccessPolicy.ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE);
        accessPolicySelector.addItem(DeviceLinkDataHolder.AccessPolicy.ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE_AND_AP_RULES);
        suppressMod = false;
    }
    
    private void fillAccessPolicyHelpMessage() {
        DeviceLinkDataHolder.AccessPolicy accessPolicy = (DeviceLinkDataHolder.AccessPolicy) accessPolicySelector.getSelectedItem();
        if (accessPolicy != null) {
            accessPolicyHelp.setVisible(true);
            accessPolicyHelp.setHelpMessage(Common.getStr("Hw.AccessPolicy." + accessPolicy.name() + ".help"));
        } else {
            accessPolicyHelp.setVisible(false);
        }
    }

    private void fillAccessProfileSelector() {
        suppressMod = true;
        AccessPointProfile oldSelectedProfile = accessProfileSelector.getSelectedItem();
        // The model is replaced only when the profiles list has changed
        List<AccessPointProfile> profiles = RepositoryProvider.getInstance().getRepository(AccessPointProfileRepo.class).getAll();
        boolean profilesListChanged = false;
        if (profiles.size() + 1 == accessProfileSelector.getModel().getSize()) {
            for (int i = 1; i < accessProfileSelector.getModel().getSize(); i++) {
                if (profiles.get(i - 1).getId() != accessProfileSelector.getModel().getElementAt(i).getId()) {
                    profilesListChanged = true;
                    break;
                }
            }
        } else {
            profilesListChanged = true;
        }
        if (profilesListChanged) {
            accessProfileSelector.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>(profiles.toArray(new AccessPointProfile[0])));
            if (oldSelectedProfile != null) {
                final int oldSelectedProfileId = oldSelectedProfile.getId();
                Optional<AccessPointProfile> profile = profiles.stream()
                        .filter(accessPointProfile -> accessPointProfile.getId() == oldSelectedProfileId)
                        .findFirst();
                if (profile.isPresent()) {
                    accessProfileSelector.setSelectedItem(oldSelectedProfile);
                }
            }
        }
        suppressMod = false;
    }

    private boolean accessPolicyIsEmpSchAndApRules() {
        return getAccessPolicySelection() == DeviceLinkDataHolder.AccessPolicy.ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE_AND_AP_RULES;
    }

    private void setAccessPolicyEnabled(boolean isEnabled) {
        accessPolicySelector.setEnabled(isEnabled);
    }

    public void setAccessPolicySelection(String accessPolicyStr) {
        suppressMod = true;
        isModified = false;
        DeviceLinkDataHolder.AccessPolicy accessPolicy = Common.getOrDefaultSafeSilent(
                () -> DeviceLinkDataHolder.AccessPolicy.valueOf(accessPolicyStr), null);
        accessPolicySelector.setSelectedItem(accessPolicy);
        suppressMod = false;
    }

    public DeviceLinkDataHolder.AccessPolicy getAccessPolicySelection() {
        return (DeviceLinkDataHolder.AccessPolicy) accessPolicySelector.getSelectedItem();
    }

    public void setAccessPolicyVisible(boolean isVisible) {
        accessPolicyLabel.setVisible(isVisible);
        accessPolicySelector.setVisible(isVisible);
        accessPolicyHelp.setVisible(isVisible);
    }

    private void updateAccessProfileState() {
        setAccessProfileVisible(accessPolicyIsEmpSchAndApRules());
    }

    private void setAccessProfileEnabled(boolean isEnabled) {
        accessProfileSelector.setEnabled(isEnabled);
        editProfilesButton.setEnabled(isEnabled);
    }

    public void setAccessProfileSelection(int accessProfileId) {
        suppressMod = true;
        isModified = false;
        // Reload the model with the current profiles list:
        accessProfileSelector.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>(RepositoryProvider.getInstance().getRepository(AccessPointProfileRepo.class).getAll().toArray(new AccessPointProfile[0])));
        if (accessProfileId > 0) {
            Optional<AccessPointProfile> profileOpt = RepositoryProvider.getInstance().getRepository(AccessPointProfileRepo.class).findById(accessProfileId);
            if (profileOpt.isPresent()) {
                accessProfileSelector.setSelectedItem(profileOpt.get());
            } else {
                accessProfileSelector.setSelectedIndex(-1);
            }
        } else {
            accessProfileSelector.setSelectedIndex(-1);
        }
        suppressMod = false;
    }

    public AccessPointProfile getAccessProfileSelection() {
        return accessProfileSelector.getSelectedItem();
    }

    public void setAccessProfileVisible(boolean isVisible) {
        accessProfileLabel.setVisible(isVisible);
        accessProfileSelector.setVisible(isVisible);
        editProfilesButton.setVisible(isVisible);
    }

    private void editProfiles() {
        boolean isChanged = APProfilesEditDialog.execute(MainWindow.get());
        if (isChanged) {
            // Send an async notification to the server that the profiles were changed.
            if (Server.get().isConnected()) {
                try {
                    Message message = new Message();
                    message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
                    Server.get().sendAsync(message);
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        }
        // Refresh the selection of profiles inside the selector:
        fillAccessProfileSelector();
    }

    private void onAccessButtonClick() {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        if (selectionKind == HwTabV2.SelectionKind.NOTHING || items == null || items.length == 0) {
            return;
        }
        //Собираем идентификаторы оконечников и их родителей
        Set<Integer> devSet = new HashSet<>();
        for (HwDataItem item : items) {
            HwTabV2.CollectIdAction action = new HwTabV2.CollectIdAction();
            hwDataHolder.doActionForItem(item, action);
            devSet.addAll(action.devIds);
        }

        //используем только идентификаторы оконечников.
        HwSetTools.removeAllParents(devSet);

        int[] devices = new int[devSet.size()];
        Iterator<Integer> it = devSet.iterator();
        for (int i = 0; i < devices.length; i++)
            devices[i] = it.next();

        //мы показываем состояние множества доступа лишь для одного оконечника
        boolean singleApMode = (selectionKind == HwTabV2.SelectionKind.SINGLE_DEV);
        PersonalChooserFrame2 dialog = new PersonalChooserFrame2(MainWindow.get());
        dialog.setReadOnlyTreeNodesEditable(false);
        if (singleApMode) {
            //Заполняем диалог
            try {
                DevbindingsRepo repository = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
                Set<Integer> set = repository.getAllBindingsForDev(devices[0]);
                EmpSetTools.addParents(set);
                dialog.setSet(set);
            } catch (Exception e) {
                Common.logException(e);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            }
        }
        dialog.execute();
        if (!dialog.isOkResult()) {
            return;
        }
        //выбор сделан, можно запускать Thread, но предварительно убираем из множества лишних
        Set<Integer> set = dialog.getSet();

        //используем только личные идентификаторы
        set = EmpSetTools.removeAllParents(set);
        if (singleApMode) {
            new HwTabProgressDialog(MainWindow.get(), auditPoint, Common.getStr("ProgressDialog.Log.Title"), devSet, set, null).start();
            //Теперь нужно получить выбор режима работы
        } else {
            EmpSetTools.SetCounts setCounts = EmpSetTools.getSetCounts(set);
            boolean emptySet = (setCounts.empCount == 0);
            //Определяем какой режим работы выбрал пользователь
            MultSelActionDialog.Result multiAction = MultSelActionDialog.execute(MainWindow.get(), devices, emptySet);
            if (multiAction == MultSelActionDialog.Result.CANCEL) {
                return; //Пользователь закрыл диалог
            }
            new HwTabProgressDialog(MainWindow.get(), auditPoint, Common.getStr("ProgressDialog.Log.Title"), devSet, set, multiAction).start();
        }


    }

    public void setSelectedItems(HwDataItem[] items, HwTabV2.SelectionKind selectionKind) {
        this.items = items;
        this.selectionKind = selectionKind;
    }
    
    private void setAccessEnabled(boolean isEnabled) {
        accessButton.setEnabled(isEnabled);
    }

    public void updateAccessButtonState() {
        accessButton.setEnabled(ActiveUser.getFlag("USER_T_PERSONAL") && ActiveUser.getFlag("USER_T_PERSONAL_ACCESS"));
    }
    
    public @Generated boolean isModified() {
        return isModified;
    }
}
