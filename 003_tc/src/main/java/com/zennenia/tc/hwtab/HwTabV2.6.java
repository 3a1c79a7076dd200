package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.Session;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwDataItemAction;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.systemlog.SystemLogDialog;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;
import com.zennenia.tc.users.ActiveUser;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab
{
    public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, "HwTab.IconText");

    SystemLogDialog logDialog = new SystemLogDialog();

    private HwTree hwTree;
    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;
    private LinkTypeSelector linkTypeSelector;
    private RegexTextFieldValidator snValidator;
    private IntValueTextFieldValidator soaaLockIdFieldValidator;
    private AbstractTextFieldValidator nfcTerminalIdFieldValidator;
    private JButton applyButton;
    private JButton discardButton;
    private JPanel readonlyParamPanel;
    private JTextField hwConfValLabel;
    private JTextField fireValLabel;
    private JTextField opdValLabel;
    private JTextField logValLabel;
    private JTextField vccValLabel;

    boolean isModified = false;
    boolean isTimeZoneModified = false;
    boolean modificationAffectsServer = false;
    protected HwDataHolder hwDataHolder = null;

    public enum SelectionKind
    {
        NOTHING,
        SINGLE_GROUP,
        SINGLE_DEV,
        MULT_GROUPS,
        MULT_DEVS,
        OTHER
    }

    /**
     * Collects the ids of visited items into separate sets for devices and groups; duplicates are
     * merged by the sets.
     */
    public static class CollectIdAction implements HwDataItemAction
    {
        public Set<Integer> devIds = new HashSet<>();
        public Set<Integer> groupIds = new HashSet<>();

        @Override
        public void doAction(HwDataItem item)
        {
            if (item.isDevice()) {
                devIds.add(item.getId());
            } else {
                groupIds.add(item.getId());
            }
        }
    }

    private void onSystemLogClick()
    {
        logDialog.setVisible(true);
    }

    /**
     * Метод используется для получения формы settings вкладки
     *
     * @return settings вкладки
     */
    @Override
    public JPanel getTabPanel()
    {
        return this;
    }

    /**
     * Метод используется для обработки получения вкладкой фокуса
     */
    @Override
    public void onFocusGet()
    {
        String selection = Session.getParam("HwTab.Selection");
        String expanded = Session.getParam("HwTab.Expanded");

        // The tree must be rebuilt before the saved ids can be expanded or selected.
        refreshImpl();
        
        // The expanded and selected rows are stored as comma separated ids, e.g. "3,7,12"; a bad
        // number is logged and ends the restore for that list.
        if (expanded != null && expanded.length() > 0)
        {
            try {
            String[] expandedArr = expanded.split(",");
            HashSet<Integer> xExpanded = new HashSet<Integer>();

            for (int idx = 0; idx < expandedArr.length; idx++)
            {
                xExpanded.add(Integer.parseInt(expandedArr[idx]));
            }

            hwTree.setExpandRows(xExpanded);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }                
        }
        
        if (selection != null && selection.length() > 0)
        {
            try {
                String[] selectionArr = selection.split(",");
                int[] selectionIntArr = new int[selectionArr.length];

                for (int idx = 0; idx < selectionArr.length; idx++)
                {
                    selectionIntArr[idx] = Integer.parseInt(selectionArr[idx]);
                }

                selectObjects(selectionIntArr);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
        
        updateControlsState();

        // Если видимые объекты не обнаружены, показываем диалоговое сообщение
        if (!hasVisibleEntities()) {
            SwingUtilities.invokeLater(this::showNoEntitiesInfo);
        }
    }

    /**
     * An id that no longer exists is passed on as a null item.
     */
    private void selectObjects(int[] aIdList)
    {
        HwDataItem[] items = new HwDataItem[aIdList.length];
        
        for (int idx=0; idx<aIdList.length; idx++)
        {
            items[idx] = hwDataHolder.getById(aIdList[idx]);
        }
        
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Метод используется для обработки потери вкладкой фокуса
     */
    @Override
    public void onFocusLost()
    {
        // An empty selection is stored as an empty string, so the next focus restores nothing.
        String sSessionSelection = "";

        // Если выбранные объекты в списке, сохраняем выбранные объекты в сессию
        if (currentItems!=null && currentItems.length>0) {
            StringBuilder sb = new StringBuilder();
            
            sb.append(Integer.toString(currentItems[0].getId()));
            
            for (int i = 1; i < currentItems.length; i++)
            {
                sb.append(",");
                sb.append(Integer.toString(currentItems[i].getId()));
            }
            
            sSessionSelection = sb.toString();
        }
        
        Session.setParam("HwTab.Selection", sSessionSelection);
                
        String xSessionExpanded = "";
        
        StringBuilder sb = new StringBuilder();
        HashSet<Integer> xExpanded = hwTree.getExpandedRows();
        
        for (Integer id : xExpanded) {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(Integer.toString(id));
        }
        
        xSessionExpanded = sb.toString();
        
        Session.setParam("HwTab.Expanded", xSessionExpanded);
        
        // Sending 0 ends monitoring while the tab is not shown.
        sendSetMonAp(0);
    }

    /**
     * Метод используется для обновления содержимого панели только для чтения
     */
    private void updateReadonlyParamPanel()
    {
        // The panel is refreshed only for a single selected device; in every other case it keeps
        // its current visibility and contents.
        if(selectionKind != SelectionKind.SINGLE_DEV || currentItems==null || currentItems.length<1)
            return;
        //Пытаемся получить Id выбранного объекта    
        int iDev = currentItems[0].getId();
        //Узнаём, подключены ли мы к серверу
        boolean bConnected = Server.get().isConnected();
        //Выбран ли один из контроллеров, а не группа
        boolean bSelectedOne = iDev != -1;
        //Доступен ли данный объект для редактирования
        boolean bSelectedEditable = true;
        // Under an AP restriction the mask decides whether this device may be shown; without a
        // restriction every device counts as editable.
        if(ActiveUser.getUser().isApRestriction() && bSelectedOne) {
            bSelectedEditable = ActiveUser.getUser().getApMask().get(iDev);
        }
        //Проверяем все условия для отображения панели только для чтения (в ситуациях, когда оно не нужно, оно просто скрывается)
        if ( bConnected && bSelectedOne 
                && TurnStateData.get().isApOnline(iDev) 
                && bSelectedEditable 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.SOAA 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.NFC_TERMINAL 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.BASIP
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.TRUEIP
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.MATRIX_DOOR
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL )
        {
            readonlyParamPanel.setVisible(true);
            // Var 13 is a flags word: bit 0 is fire, bit 1 is OPD, bits 2 to 4 are supply faults.
            // -1 means no value is known, so every field shows the unknown text.
            int iFlags = TurnStateData.get().getApVar(iDev, 13);
            if(iFlags == -1)
            {
                hwConfValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                fireValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                fireValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                opdValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                opdValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());                   
                vccValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                vccValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.na"));
            }
            else
            {
                hwConfValLabel.setText(TurnStateData.get().getApHwConf(iDev).toString());
                boolean bFireState = (iFlags & 1) != 0;
                fireValLabel.setText(bFireState?Common.getStr("HwTab.ReadOnlyParamPanel.Fire.1"):Common.getStr("HwTab.ReadOnlyParamPanel.Fire.0"));
                fireValLabel.setForeground(bFireState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());  
                boolean bOpdState = (iFlags & 2) != 0;
                opdValLabel.setText(bOpdState?Common.getStr("HwTab.ReadOnlyParamPanel.Opd.1"):Common.getStr("HwTab.ReadOnlyParamPanel.Opd.0"));
                opdValLabel.setForeground(bOpdState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());            
                // Bits 2 to 4 of the flags word (mask 0b11100) mark a supply fault and only colour
                // the voltage field red; bit 4 on its own also picks the voltage source text
                // below.
                boolean bVccWrongState = (iFlags & 0b11100) != 0;
                vccValLabel.setForeground(bVccWrongState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());
                int iVccVar = TurnStateData.get().getApVar(iDev, 12);
                if(iVccVar==-1 || (iVccVar & 0xffff) == 0)
                {
                    vccValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                }
                else
                {
                    // The low 16 bits of var 12 hold the voltage in hundredths of a volt, e.g.
                    // 0x04B0 = 1200 gives 12.0; a low half of zero is shown as unknown, as is -1
                    // when the variable is not available.
                    double dVcc = (iVccVar & 0xffff)/100.0;
                    // The high 16 bits hold the deviation; dividing the masked value by 6.5536E06
                    // equals dividing the upper half by 100, e.g. 0x00320000 gives 50 / 100 = 0.5.
                    // A set sign bit makes this value negative.
                    double dVccd = (iVccVar & ~0xffff)/6.5536E06;
                    String sVccPostfix = (iFlags & 0b10000)!=0?
                                            Common.getStr("HwTab.ReadOnlyParamPanel.VoltageSource.1"):
                                            Common.getStr("HwTab.ReadOnlyParamPanel.VoltageSource.0");
                    vccValLabel.setText(String.format("%4.1f \u00B1 %4.1f %s (%s)", 
                            dVcc, 
                            dVccd, 
                            Common.getStr("HwTab.ReadOnlyParamPanel.Vcc.Volt"),
                            sVccPostfix));
                }
                int iLogLen = TurnStateData.get().getApVar(iDev, 14);
                if(iLogLen==-1)
                    logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.na"));
                else if (iLogLen==0)
                    logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.none"));
                else
                    logValLabel.setText(String.format("%d %s", iLogLen, Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.Postfix")));
            }
        }
        else
        {
            readonlyParamPanel.setVisible(false);
        }
    }
    
    //----------------------------------ХЕНДЛЕРЫ
    /**
     * Метод используется для обработки нажатий на кнопки управления режимом устройства
     *
     * @param eMode - устанавливаемый режим
     */
    private synchronized void onSetDevModeClick(MngState eMode) {

        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        if (ModuleManager.get().isDemo()) {
            Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
            return;
        }

        if (currentItems != null && currentItems.length >= 1 && selectionKind != SelectionKind.NOTHING)
        {
            HashSet<Integer> xDevList = new HashSet<>();

            // Each selected item is expanded through the holder, so choosing a group collects the
            // ids of the devices under it.
            for (HwDataItem xItem : currentItems)
            {
                CollectIdAction action = new CollectIdAction();
                hwDataHolder.doActionForItem(xItem, action);
                xDevList.addAll(action.devIds);
            }

            // Parent entries are removed so the mode command reaches only the devices themselves.
            HwSetTools.removeAllParents(xDevList);

            ApMask xMask = new ApMask();
            ApMask xSaltoDoorsMask = new ApMask();
            boolean isDoorMaskNotEmpty = false;
            boolean isSaltoDoorMaskNotEmpty = false;

            // Devices the user may not edit are skipped without notice, so the command can cover
            // fewer devices than were selected.
            for (Integer i : xDevList) {
                if (!ActiveUser.getUser().canEditAp(i))
                {
                    continue;
                }

                // SALTO online doors go into a separate mask and message 201; every other device
                // goes into message 87.
                if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR)
                {
                    xSaltoDoorsMask.set(i);
                    isSaltoDoorMaskNotEmpty = true;
                    continue;
                }

                xMask.set(i);
                isDoorMaskNotEmpty = true;
            }
            
            try {
                // The SALTO message is sent only while SALTO_SHIP_ENABLED is 1, but those doors
                // are still audited below even when it is not.
                if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1 && isSaltoDoorMaskNotEmpty) {
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(201);
                    xMessage.putInt(eMode.getCode());
                    xSaltoDoorsMask.write(xMessage);
                    Server.get().sendAsync(xMessage);
                }
        
                if (isDoorMaskNotEmpty) {
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(87);
                    xMessage.putInt(eMode.getCode());
                    xMask.write(xMessage);
                    Server.get().sendAsync(xMessage);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: "+xE.toString());
            }

            String s;

            // Only NORMAL, UNLOCKED and LOCKED are handled; any other mode throws after the
            // messages have already been sent and before any audit is written.
            switch (eMode) {
                case NORMAL: 
                    s = "HwTab.SetMode.Normal";
                    break;
                case UNLOCKED:
                    s = "HwTab.SetMode.Unlocked";
                    break;
                case LOCKED:
                    s = "HwTab.SetMode.Locked";
                    break;
                default: {
                    throw new IllegalStateException("setDevModeClick with UNKNOWN state");
                }
            }

            String modeLocale = s;
            AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, modeLocale, auditPoint);
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(AuditField.AP_MODE, eMode.toString());
            // All audit records share one transaction, so one failed write leaves none of them
            // committed.
            try(SyncTransaction transaction = new SyncTransaction()) {
                for (int id:xDevList) {
                    HwDataItem item = hwDataHolder.getById(id);
                    if (item != null) {
                        writeAuditForAPModeUpdate(item, transaction, ap, newValues, eMode);
                    }
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    private void writeAuditForAPModeUpdate(HwDataItem item,
                                           SyncTransaction transaction,
                                           AuditPoint ap,
                                           AuditValuesMap newValues,
                                           MngState eMode) throws SQLException {
        AuditDescription description = AuditDescription.of(AuditAction.AP_MODE_UPDATE,
                item.getName(),
                eMode.toString());
        AuditObject object = AuditObject.of(item);
        AuditLog auditLog = AuditLog.builder(ap, description)
                .newValues(newValues)
                .firstObject(object)
                .apLink(item.getId())
                .build();
        transaction.audit(auditLog);
    }
    
    /**
     * Метод используется для обработки нажатия на кнопку перезагрузки контроллера
     */
    private void onRebootControllerClick() {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        // A selection of only groups still passes this check, and the first item's id is the one
        // sent.
        if (currentItems == null || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        if (!askToRebootController()) {
            return;
        }

        int id = currentItems[0].getId();

        Common.log("Restart button of the controller with the id=" + id + " has been pressed");
        
        try {
            // Ids below 1 raise an exception here, so no reboot message is sent for them.
            RangeAssertions.assertInRangeInclusive(id, 1, Integer.MAX_VALUE, "controller id reboot");
            
            Message xMessage = new Message();
            
            xMessage.putAsyncHeader(440);
            xMessage.putInt(id);
            
            ServerResult result = Server.get().sendAsync(xMessage);
            
            if (result == ServerResult.OK) {
                Common.info(MainWindow.get(), Common.getStr("HwTab.Button.ReloadController.Info"));
                Common.log("Request has been sent to restart the controller with the id=" + id);
            }
        }
        catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), "exception in onRebootControllerClick: "+ e);
        }
    }

    private boolean askToRebootController() {

        // The confirmation lists every device sharing the first item's serial number, because they
        // all restart along with it; a null serial number gives an empty list.
        String serialNumber = Database.getDeviceLinkDataHolder().getLinkParam1(currentItems[0].getId());
        String ids = Database.getHwDataHolder().getData()
                .stream()
                .map(HwDataItem::getId)
                .filter(id -> serialNumber != null && serialNumber.equals(Database.getDeviceLinkDataHolder().getLinkParam1(id)))
                .sorted()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        return Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Button.ReloadController.askToReboot").formatted(serialNumber, ids));
    }

    /**
     *  Метод используется для включения кнопок Apply и Discard и выставления флагов isModified и modificationAffectsServer
     *
     * @param bModificationAffectsServer - влияет ли изменение на данные на сервере
     */
    private void updateApplyButtonOnModification(boolean bModificationAffectsServer)
    {
        isModified = true;
        // The server flag is only ever OR-ed in, so once set it stays set until setModified(false)
        // clears it.
        modificationAffectsServer |= bModificationAffectsServer;
                
        applyButton.setEnabled(true);
        discardButton.setEnabled(true);
    }
    
    private void setModified(boolean bValue, boolean bModificationAffectsServer)
    {
        isModified = bValue;
        
        if (bValue)
        {
            modificationAffectsServer |= bModificationAffectsServer;
        }
        else
        {
            // Clearing the modified state also clears the time zone flag, so the time zone warning
            // is asked only once per edit.
            modificationAffectsServer = false;
            isTimeZoneModified = false;    
        }                     
        
        updateControlsState();
    }

    private void setModified(boolean bValue) {
        setModified(bValue, false);
    }    
    
    private void askToSaveModification() throws SQLException
    {
        if (!isModified || selectionKind==SelectionKind.NOTHING) {
            setModified(false);
            return;
        }
        
        // The selection is saved first and restored after saving, since the save may rebuild the
        // tree.
        HwDataItem[] items = hwTree.getSelectionMultiply();             
                    
        if (Common.askConfirm(this, Common.getStr("HwTab.saveChanges"), Common.getStr("HwTab.currentItemModified")))
        {
            // Refusing the time zone warning reloads the fields from the database but marks the
            // tab modified, so the change can still be saved later.
            if (isTimeZoneModified && !Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Timezone.FtWarning")))
            {
                dbToPanel();
                setModified(true);
                return;
            }

            DeviceLinkDataHolder.LinkType eLinkType = linkTypeSelector.getSelectedItem();
            
            // A failed validation returns before setModified(false), leaving the edits and the
            // modified state in place.
            if (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)
            {
                if (!snValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongSN"));
                    return;
                }
            }
            
            if (eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
            {
                if (!soaaLockIdFieldValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongSoaaLockId"));
                    return;
                }
            }
            
            if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL)
            {
                if (!nfcTerminalIdFieldValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongNfcTerminalId"));
                    return;
                }
            }
            
            panelToDb(modificationAffectsServer);
        }

        // A "no" in the save dialog also reaches this line, so the edits are dropped without being
        // written.
        setModified(false);
        hwTree.setSelectionMultiply(items);
    }
}
