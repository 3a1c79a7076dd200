package com.zennenia.tc.param.activedirectory;

import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.AD.DomainEditor;
import com.zennenia.tc.AD.DomainsListEditor;
import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Settings tab for the domain list and three flags. The domain list is saved only through
 * panelToCfg; editor changes are first committed through the apply button logic.
 */
public class ActiveDirectoryParamEditTab extends ParamEditTab {

    // Имя вкладки настроечной панели
    public static String NAME = Common.getStr("ActiveDirectoryParamEditTab.Title");

    // Элементы формы, не входящие в списки
    private final JCheckBox checkAdFuncActivate;
    /**
     * Shown only when the PARAMI table has an AD_SYNC_PHOTO row, but its state is still read and
     * written in cfgToPanel and panelToCfg.
     */
    private final JCheckBox checkAdPhotoSync;
    /**
     * Never added to the tab in this constructor, so it is not shown here, yet its value is still
     * loaded and saved.
     */
    private final JCheckBox checkAdLoginActivate;

    // Элементы списка доменов
    private final DomainsListEditor dcListEditor;

    private final JPanel domainsListEditorPanel;
    private final DomainEditor dcEditor;
    private final JButton applyButton;
    private final JButton discardButton;

    // Список всех доменных контроллеров
    private Vector<DomainDataItem> data;

    // Текущее положение
    private int currentIndex = -1;

    // Признак модификации
    private boolean adCheckChanged = false ;
    /**
     * These flags let panelToCfg write AD_ENABLED and AD_LOGIN_ENABLED only after a user click,
     * and are cleared after the write.
     */
    private boolean adLoginChanged = false ;

    // Признак того, что нужно подавить действие свойства Listener и связанных с ним рассылок
    private boolean suppressChangeEvents = false ;

    // Признак задержки сохранения
    private boolean isElementModified = false ;
    /**
     * isElementModified drives the apply and discard buttons; isListModified decides whether the
     * list is saved to the database and is never reset here.
     */
    private boolean isListModified = false ;

    // Конструктор
    public ActiveDirectoryParamEditTab () {
        // Absolute layout: every child below is placed with setBounds.
        setLayout (null);

        // Главная форма
        JPanel viewPanel = new JPanel ();
        viewPanel.setBounds (10, 5, 595, 230);
        viewPanel.setLayout (null);
        add (viewPanel);

        // Список доменов
        dcListEditor = new DomainsListEditor ();
        dcListEditor.setBorder (new TitledBorder (
                BorderFactory.createEtchedBorder (EtchedBorder.LOWERED), Common.getStr("ActiveDirectoryParamEditTab.DCList.Title")));
        dcListEditor.setBounds (0, 5, 305, 220);
        dcListEditor.addEntityListener (this::onDcListSelectionChanged);
        dcListEditor.addNotifierListener(this::onListDataChanged);
        viewPanel.add (dcListEditor);

        // Панель редактора домена
        domainsListEditorPanel = new JPanel ();
        domainsListEditorPanel.setLayout (null);
        domainsListEditorPanel.setBounds (305, 5, 285, 220);
        domainsListEditorPanel.setBorder (new TitledBorder (BorderFactory.createEtchedBorder (EtchedBorder.LOWERED),
                Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Title")));
        viewPanel.add (domainsListEditorPanel);
        domainsListEditorPanel.setVisible (false);

        // Редактор домена
        dcEditor = new DomainEditor ();
        dcEditor.setBounds (5, 15, 275, 160);
        dcEditor.addNotifierListener(this::onDcItemChanged);
        domainsListEditorPanel.add (dcEditor);

        // Кнопки применения и отмены изменений домена
        applyButton = new JButton (Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Apply"));
        applyButton.setBounds (8, 180, 132, 30);
        // Apply copies editor fields into the current item, then fires onDcItemChanged through the
        // editor notifier, which sets modified to true. The setModified(false) after it clears
        // that again.
        applyButton.addActionListener(e -> {
            dcEditor.panelToData();
            dcEditor.notifyNotifierListeners();
            setModified(false);
            notifyChangeListeners();
        });
        domainsListEditorPanel.add (applyButton);

        discardButton = new JButton (Common.getStr("ActiveDirectoryParamEditTab.DCEdit.Discard"));
        discardButton.setBounds (145, 180, 132, 30);
        discardButton.addActionListener(e -> {
            // With no domain selected there is nothing to restore.
            if (currentIndex == -1) return;
            dcEditor.dataToPanel();
            dcListEditor.dataToPanel();
            setModified(false);
        });
        domainsListEditorPanel.add (discardButton);

        // Чекбокс активации функции
        checkAdFuncActivate = new JCheckBox (Common.getStr("ActiveDirectoryParamEditTab.CheckActivate"));
        checkAdFuncActivate.setBounds (10, 245, 595, 20);
        checkAdFuncActivate.addActionListener(e -> {
            if ( ! suppressChangeEvents ) {
                adCheckChanged = true ;
                notifyChangeListeners();
            }
        });
        add (checkAdFuncActivate);

        // Чекбокс разешения синхронизации фотографий
        checkAdPhotoSync = new JCheckBox (Common.getStr("ActiveDirectoryParamEditTab.CheckSyncPhoto"));
        checkAdPhotoSync.setBounds (10, 265, 595, 20);
        checkAdPhotoSync.addActionListener(e -> {
            if ( ! suppressChangeEvents ) notifyChangeListeners();
        });
        try (
                ResultSet rs = SqlConnection.staticQuery ("SELECT * FROM PARAMI WHERE NAME = 'AD_SYNC_PHOTO'")
        ) {
            // Only a present row matters; the row's value is not read here.
            if (rs.next())
                add (checkAdPhotoSync);
        } catch (SQLException e) {
            Common.logException(e);
        }

        // Чекбокс активации функции входа в приложение по учетной записи домена
        checkAdLoginActivate = new JCheckBox (Common.getStr("ActiveDirectoryParamEditTab.EnableLogin"));
        checkAdLoginActivate.setBounds (10, 285, 595, 20);
        checkAdLoginActivate.addActionListener(e -> {
            if ( ! suppressChangeEvents ) {
                adLoginChanged = true ;
                notifyChangeListeners();
            }
        });
        add (checkAdLoginActivate);

        // Сброс задержек
        setModified(false);
    }

    // Кнопки не активны, когда нет модифицированных элементов
    protected void setModified (boolean isModified) {
        // Runs from the constructor, so both buttons start disabled.
        isElementModified = isModified;
        applyButton.setEnabled(isModified);
        discardButton.setEnabled(isModified);
    }

    // Единый диалог запроса на сохранение настроек
    void askToApplyModification () {
        // With no pending edit the answer defaults to save, and apply still runs its click
        // handler.
        boolean saveChanges = true;
        if ( containsUnsavedChanges() ) saveChanges = Common.askConfirm
                (this, Common.getStr("ActiveDirectoryParamEditTab.DCList.ApplyChanges"), Common.getStr("ActiveDirectoryParamEditTab.DCList.ListModified"));
        if (saveChanges) applyChanges();
        else discardChanges();
    }

    // Обновление редактора при смене текущего домена
    protected void onDcListSelectionChanged (int selectedIndex) {
        // Перед сменой очередного объекта нужно предложить сохранить или отказаться от изменений
        askToApplyModification ();

        // The prompt above runs before currentIndex changes, so apply or discard acts on the
        // previously selected item.
        currentIndex = selectedIndex;
        if ( selectedIndex == -1 ) {
            domainsListEditorPanel.setVisible(false);
        } else {
            // Indexes into data as set by cfgToPanel, so selectedIndex must be within that list.
            dcEditor.setDcItem (data.get(selectedIndex));
            dcEditor.dataToPanel ();
            // The password section is shown only when the item has both a login and a decrypted
            // password.
            dcEditor.displayPass ( data.get(selectedIndex).getLogin() != null &&
                    data.get(selectedIndex).getDecryptPassword() != null );
            domainsListEditorPanel.setVisible(true);
        }
    }

    // Событие "нужно сохранить данные при переходе на другой объект списка"; для dcEditor это изменения любого элемента
    public void onDcItemChanged () {
        // Editor events with no selection, e.g. before the first pick, are ignored.
        if ( currentIndex == -1 ) return;
        dcListEditor.fireItemChanged(currentIndex);
        dcListEditor.addToChangedData(data.get(currentIndex));
        setModified(true);

        // Any item edit also marks the list for saving in panelToCfg.
        isListModified = true ;
    }

    // Событие "нужно сохранить данные при изменении данных списка"; для DomainsListEditor это факт любой модификации списка
    public void onListDataChanged () {
        isListModified = true ;
        // A list change may also mean leaving the current item, so pending editor edits are
        // settled here.
        askToApplyModification (); // т.к. точный момент перехода на другой объект списка неоднозначен, в этот момент запрашиваем модификацию
        notifyChangeListeners();
    }

    // Используется для проверки правильности выбора настроек перед отправкой в объект конфигурации
    @Override
    public boolean validateData () {
        return true ;
    }

    // Перенос данных конфигурации в панель
    @Override
    public void cfgToPanel () {
        try {
            // Suppression is lifted before the domain list loads. If getInt throws, it stays true
            // and later checkbox clicks go unreported.
            suppressChangeEvents = true ;
            // Настройки
            checkAdFuncActivate.setSelected(Globals.get().getInt ("AD_ENABLED") == 1);
            checkAdLoginActivate.setSelected( Globals.get().getInt ("AD_LOGIN_ENABLED") == 1 );
            checkAdPhotoSync.setSelected( Globals.get().getInt ("AD_SYNC_PHOTO") == 1 );
            suppressChangeEvents = false ;

            // Список доменных контроллеров

            // Получение текущих данных
            DomainDataHolder.get().updateFromDb();
            // The editor and list share this list object, so edits to items change the holder's
            // data directly.
            data = DomainDataHolder.get().getData ();

            // Обновление состояния списка в панели
            dcListEditor.setData (data);

        } catch (Exception x) {
            Common.error(MainWindow.get(), Common.getStr ("Common.errorAccessingDb") + ": " + x);
        }
    }

    // Перенос данных панели в конфигурацию
    @Override
    public void panelToCfg () {
        // Настройки
        if ( checkAdPhotoSync.isSelected() != (Globals.get().getInt ("AD_SYNC_PHOTO") == 1) )
            Globals.get().setInt("AD_SYNC_PHOTO", checkAdPhotoSync.isSelected() ? 1 : 0 );

        // Сохранение изменений текущего домена
        askToApplyModification ();

        // Список доменных контроллеров
        if ( isListModified ) {
            dcListEditor.saveToDb();
            isListModified = false ;
        }

        // Активация функции поддержки AD
        if (adCheckChanged) {
            // Requires a user click since the last save; the loaded value alone is never written
            // back.
            Globals.get().setInt("AD_ENABLED", checkAdFuncActivate.isSelected() ? 1 : 0);
            // Отправка серверу обновления признака синхронизации AD
            try {
                // The message body is the tail of an update built elsewhere: enabling bumps a
                // pending counter for matching employees, and disabling sets it to 0.
                String s = "";
                if (checkAdFuncActivate.isSelected()) {
                    s += "AD_SYNC_PENDING+1 WHERE " +
                            "AD_ENABLED=1 AND " +
                                "AD_DOMAIN_ID>0 AND " +
                                "TYPE='EMP' AND " +
                                "STATUS='AVAILABLE'";
                } else {
                    s += "0 WHERE AD_ENABLED=1";
                }
                Message m = new Message();
                // 145 is the message type expected by the server.
                m.putAsyncHeader(ServerProtocol.GATE_ASYNC_ADFORCECHECK); // начало сообщения - тип сообщения
                m.putStr(s);
                Server.get().sendAsync(m);
            } catch (Exception e) {
                Common.logException(e);
            }
            // Reset even if sending failed, so the notice is not retried on the next save.
            adCheckChanged = false ;
        }

        // Активация функции входа в приложение по учетной записи домена
        if (adLoginChanged) {
            Globals.get().setInt("AD_LOGIN_ENABLED", checkAdLoginActivate.isSelected() ? 1 : 0);
            adLoginChanged = false ;
        }

        // Обновление объекта DomainDataHolder
        DomainDataHolder.get().updateFromDb();
    }

    // Публичный интерфейс для отложенного сохранения при переходе на другую вкладку
    // Проверка переданной таблицы на факт модификации
    @Override
    public boolean containsUnsavedChanges () {
        // Reflects only the open domain edit, not list or checkbox changes.
        return isElementModified;
    }

    // Отмена редактирования
    @Override
    public void discardChanges() {
        // Going through the buttons keeps a single code path, including the currentIndex check on
        // discard.
        discardButton.doClick();
    }

    // Сохранение изменений
    @Override
    public void applyChanges() {
        applyButton.doClick();
    }

}
