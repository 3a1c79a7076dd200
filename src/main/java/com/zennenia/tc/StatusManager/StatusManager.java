package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.OsdpEditPanel;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Класс, ответственный за хранение серверной модели Status Manager.
 * Также позволяет получить доступ к данным из этой модели с помощью методов синглтона {@link #get()}
 */
public class StatusManager implements ServerAsyncListener {

    /**
     * Единственный экземпляр данного класса.
     */
    private static final StatusManager instance = new StatusManager();
    
    /**
     * Список всех менеджеров состояния.
     */
    private final Map<SmEntityId, SmEntity> data = new HashMap<>();
    
    /**
     * Список слушателей, для которых доступно только оглавление (информация о менеджерах состояния).
     */
    private final List<SmListener> overviewListeners = new ArrayList<>();
    
    /**
     * Список слушателей, которые следят за конкретными менеджерами состояния.
     */
    private final Map<SmEntityId, List<SmListener>> fullListeners = new HashMap<>();

    /**
     * Конструктор.
     */
    private StatusManager() {
        //подписаться на сообщение data sync от сервера
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_STATUSMNGR_REPORT, this);
        // Overview subscription is requested during construction, so creating the singleton sends
        // to the server at once.
        sendOverviewSubscribe();
        Server.get().addConnectionStateListener(this::onServerConnectionStateChanged);
    }

    /**
     * Получение единственного экземпляра данного класса.
     *
     * @return единственный экземпляр данного класса
     */
    public static StatusManager get() {
        return instance;
    }

    /**
     * Подписка на оглавление.
     */
    private void sendOverviewSubscribe() {
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
            m.putByte((byte)1);
            // Send failures are silently ignored, in the same way as in the other subscribe
            // senders.
            Server.get().sendAsync(m);
        } catch (Exception ex) {}
    }

    /**
     * Подписка на изменения состояния данного объекта и параметров данного объекта.
     *
     * @param type тип объекта
     * @param id   идентификатор объекта
     */
    private void sendFullSubscribe(String type, String id) {
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
            m.putByte((byte)2);
            m.putStr(type);
            m.putStr(id);
            Server.get().sendAsync(m);
        } catch (Exception ex) {}
    }

    /**
     * Отмена подписки на изменения состояния данного объекта и параметров данного объекта.
     *
     * @param type тип объекта
     * @param id   идентификатор объекта
     */
    private void sendFullUnsubscribe(String type, String id) {
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
            m.putByte((byte)3);
            m.putStr(type);
            m.putStr(id);
            Server.get().sendAsync(m);
        } catch (Exception ex) {}
    }

    /**
     * Обработчик изменения состояния соединения с сервером.
     * При разрыве соединения очищаются данные, и посылается сигнал об удалении всех объектов
     * всем слушателям, чтобы с помощью общего алгоритма удаления удалить все загруженные с данного сервера данные.
     * При восстановлении соединения, все данные загружаются заново.
     */
    private void onServerConnectionStateChanged() {
        if (Server.get().isConnected()) {
            //заново подписываемся на полную информацию
            List<SmEntityId> fullEntities = null;
            // Ids are copied under the lock so that the network sends run without holding the
            // monitor.
            synchronized (this) {
                for (SmEntityId id : fullListeners.keySet()) {
                    if (fullEntities == null) {
                        fullEntities = new ArrayList<>();
                    }
                    fullEntities.add(id);
                }
            }
            if (fullEntities != null) {
                for (SmEntityId id : fullEntities) {
                    sendFullSubscribe(id.getType(), id.getId());
                }
            }
            //заново подписываемся на оглавление, что является сигналом для сервера отсылать данные
            sendOverviewSubscribe();
        } else {
            //очистка всех данных
            Map<SmEntityId, List<SmListener>> fullListenersCopy = new HashMap<>();
            List<SmListener> overviewListenersCopy;
            synchronized (this) {
                data.clear();
                // Listener lists are copied under the lock, and the event runs after the lock is
                // released. This lets callbacks add or remove listeners without deadlock or
                // concurrent modification.
                overviewListenersCopy = new ArrayList<>(overviewListeners);
                for (SmEntityId id : fullListeners.keySet()) {
                    fullListenersCopy.put(id, new ArrayList<>(fullListeners.get(id)));
                }
            }
            //создание пустого события
            StatusManagerEvent event = new StatusManagerEvent();
            event.addOverviewFullUpdate(); //"все известные оглавлению объекты изменились, но детали об этих изменениях неизвестны"
            event.setOverviewListeners(overviewListenersCopy);
            for (SmEntityId id : fullListenersCopy.keySet()) {
                // A placeholder entity carries only type and id; the other fields are blank, with
                // UNKNOWN status.
                SmEntity entity = new SmEntity(id.getType(), id.getId(), "", "", "", SmStatus.UNKNOWN, null);
                event.addFullDeleted(fullListenersCopy.get(id), entity);
            }
            //запуск
            event.run();
        }
    }

    /**
     * Добавление слушателя, которому доступно только оглавление.
     *
     * @param l слушатель
     */
    public synchronized void addOverviewDataListener(SmListener l) {
        overviewListeners.add(l);
    }

    /**
     * Удаление слушателя, которому доступно только оглавление.
     * Если данный слушатель не являлся слушателем, то ничего не происходит.
     *
     * @param l слушатель
     */
    public synchronized void delOverviewDataListener(SmListener l) {
        overviewListeners.remove(l);
    }

    /**
     * Добавление слушателя ко всем состояниям всех OSDP устройств с данного контроллера.
     *
     * @param controllerId id контроллера
     * @param l            слушатель
     */
    public void addFullOsdpDataListener(int controllerId, SmListener l) {
        // Devices are numbered from 1 up to and including OSDP_DEVICE_MAX_NUMBER, with ids of the
        // form controller.device; for example, controller 3 device 2 gives "3.2".
        for (int i = 1; i <= OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER; ++i) {
            addFullDataListener("OSDP", ""+controllerId+"."+i, l);
        }
    }
    
    /**
     * Добавление слушателя, которому доступна полная информация об объекте (состояние + параметры).
     *
     * @param type тип объекта
     * @param id   идентификатор объекта
     * @param l    слушатель
     */
    public void addFullDataListener(String type, String id, SmListener l) {
        SmEntityId entityId = new SmEntityId(type, id);
        boolean sendSubscribe = false;
        synchronized (this) {
            List<SmListener> la = fullListeners.get(entityId);
            // This flag is computed but never read, so a subscribe is sent on every add, including
            // repeated ones.
            sendSubscribe = la == null || la.size() < 1;
            if (la == null) {
                la = new ArrayList<>();
                fullListeners.put(entityId, la);
            }
            la.add(l);
        }
        sendFullSubscribe(type, id);
    }

    /**
     * Удаление слушателя, отключенное от состояний всех OSDP устройств с данного контроллера.
     *
     * @param controllerId id контроллера
     * @param l слушатель
     */
    public void delFullOsdpDataListener(int controllerId, SmListener l) {
        for (int i = 1; i <= OsdpEditPanel.OSDP_DEVICE_MAX_NUMBER; ++i) {
            delFullDataListener("OSDP", ""+controllerId+"."+i, l);
        }
    }

    /**
     * Удаление слушателя, отключенного от полной информации об объекте (состояние + параметры).
     * Если данный слушатель не являлся слушателем полной информации, то ничего не происходит.
     *
     * @param type тип объекта
     * @param id   идентификатор объекта
     * @param l    слушатель
     */
    public void delFullDataListener(String type, String id, SmListener l) {
        SmEntityId entityId = new SmEntityId(type, id);
        boolean sendUnsubscribe = false;
        synchronized (this) {
            List<SmListener> la = fullListeners.get(entityId);
            if (la != null && la.remove(l)) {
                // Unsubscribe is sent only when the last listener for this entity is removed. The
                // empty list stays in the map, so a reconnect still resubscribes to it.
                sendUnsubscribe = la.size() < 1;
            }
        }
        if (sendUnsubscribe) {
            sendFullUnsubscribe(type, id);
        }
    }

    /**
     * Обработчик входящего сообщения с сервера об изменении состояния Status Manager.
     *
     * @param message сообщение от сервера
     */
    @Override
    public void onAsyncReceived(Message message) {
        try {
            int msgType = message.extractByte();
            if (msgType == 1) {
                onAsyncReceived_EntityUpdated(message);
            } else if (msgType == 2) {
                onAsyncReceived_EntityDeleted(message);
            }
        } catch (Exception ex) {}
    }

    /**
     * Обработчик входящего сообщения от сервера о добавлении/изменении объекта.
     *
     * @param xMessage Сообщение от сервера.
     */
    private void onAsyncReceived_EntityUpdated(Message xMessage) throws Message.EndOfBufferException {
        //получение информации об объектах (включая информация о параметров и журналах)
        List<SmEntity> entities = new ArrayList<>();
        String type;
        // An empty type string ends the list of entities in the message.
        for (type = xMessage.extractStr(); !"".equals(type); type = xMessage.extractStr()) {
            String id = xMessage.extractStr();
            String parentType = xMessage.extractStr();
            String parentId = xMessage.extractStr();
            String name = xMessage.extractStr();
            SmStatus status = SmStatus.fromCode(xMessage.extractByte());
            //пустое имя заменяем значением по умолчанию для данного типа
            if (name.length() < 1) {
                // An empty name falls back to the localized default for the type, taken from the
                // key SM.Types.<type>.Name.
                name = Common.getStr("SM.Types."+type+".Name");
            }
            //получение информации о параметрах
            int paramCount = xMessage.extractInt();
            List<SmParam> params = null;
            // params stays null when the count is zero or negative, which keeps equality with
            // overview versions working.
            if (paramCount > 0) {
                params = new ArrayList<>();
            }
            for (int i = 0; i < paramCount; ++i) {
                String paramType = xMessage.extractStr();
                //получение информации о журналах
                int logCount = xMessage.extractInt();
                List<SmParamLog> logs = null;
                if (logCount > 0) {
                    logs = new ArrayList<>();
                }
                for (int j = 0; j < logCount; ++j) {
                    Date time = xMessage.extractDatetime();
                    SmStatus logStatus = SmStatus.fromCode(xMessage.extractByte());
                    // The text is expanded using the entity type, not the parameter type.
                    String text = SmTools.expandString(xMessage.extractStr(), type);
                    String extText = xMessage.extractStr();
                    logs.add(new SmParamLog(time, logStatus, text, extText));
                }
                // The SmParam receives the entity type together with the parameter's own type.
                params.add(new SmParam(type, paramType, logs));
            }
            SmEntity e = new SmEntity(type, id, parentType, parentId, name, status, params);
            entities.add(e);
        }
        //collect changes
        StatusManagerEvent event = new StatusManagerEvent();
        synchronized (this) {
            for (SmEntity newEntityRaw : entities) {
                SmEntityId newEntityId = new SmEntityId(newEntityRaw.getType(), newEntityRaw.getId());
                SmEntity oldEntity = data.get(newEntityId);
                //замена данных + отслеживание изменений в overview
                if (oldEntity == null || !oldEntity.equals(newEntityRaw)) {
                    data.put(newEntityId, newEntityRaw);
                    //отслеживание изменений в overview
                    if (oldEntity == null || !oldEntity.equals(newEntityRaw.getOverviewVersion())) {
                        event.addOverviewChanged(newEntityRaw.getOverviewVersion());
                    }
                }
                //отслеживание изменений в full
                if (newEntityRaw.getParamCount() > 0) {
                    List<SmListener> la = fullListeners.get(newEntityId);
                    if (la != null && la.size() > 0) {
                        event.addFullChanged(la, newEntityRaw);
                    }
                }
            }
            if (event.areOverviewChangesAvail()) {
                event.setOverviewListeners(new ArrayList<>(overviewListeners));
            }
        }
        //notify
        event.run();
    }

    /**
     * Обработчик входящего сообщения от сервера об удалении объекта.
     *
     * @param xMessage сообщение от сервера
     */
    private void onAsyncReceived_EntityDeleted(Message xMessage) throws Message.EndOfBufferException {
        String type = xMessage.extractStr();
        String id = xMessage.extractStr();
        SmEntityId entityId = new SmEntityId(type, id);
        //collect changes
        StatusManagerEvent event = new StatusManagerEvent();
        synchronized (this) {
            SmEntity oldEntity = data.get(entityId);
            if (oldEntity == null) {
                // A delete for an unknown entity is ignored and produces no event.
                return;
            }
            data.remove(entityId);
            //отслеживание изменений в overview
            event.addOverviewDeleted(oldEntity.getOverviewVersion());
            event.setOverviewListeners(new ArrayList<>(overviewListeners));
            //отслеживание изменений в full
            List<SmListener> la = fullListeners.get(entityId);
            if (la != null && la.size() > 0) {
                event.addFullDeleted(la, oldEntity);
            }
        }
        //notify
        event.run();
    }

    /**
     * Получение оглавления всех менеджеров состояния.
     *
     * @return оглавление всех менеджеров состояния
     */
    public synchronized List<SmEntity> getAllData() {
        return data.values().stream().
                //конвертация в overview-подобный вид
                map(SmEntity::getOverviewVersion).
                //сборка в коллекцию
                        collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Функция, предзначенная для короткого и удобного доступа к данным по типу OSDP.
     *
     * @param controllerNumber номер контроллера
     * @param deviceNumber     номер считывателя СКУД на контроллер (нумеруются начиная с 1)
     * @return запрашиваемый объект, если он обнаружен; пустой Optional иначе
     */
    public synchronized Optional<SmEntity> getOsdpEntity(int controllerNumber, int deviceNumber) {
        SmEntityId id = new SmEntityId("OSDP", ""+controllerNumber+"."+deviceNumber);
        return Optional.ofNullable(data.get(id));
    }

    /**
     * Получение состояния всех OSDP менеджеров состояния с данного контроллера.
     *
     * @param controllerId id контроллера
     * @return состояния всех OSDP менеджеров состояния с данного контроллера
     */
    public synchronized Map<Integer, SmStatus> getOsdpReadersState(int controllerId) {
        Map<Integer, SmStatus> result = new HashMap<>();
        data.values()
                .stream()
                .filter(item -> item.getId().matches(controllerId + "\\.[\\d]") && "OSDP".equals(item.getType()))
                .forEach(
                        item -> result.put(
                                Common.parseIntFromStringOrZero(item.getId().split("\\.")[1]),
                                item.getStatus()));

        return result;
    }
}
