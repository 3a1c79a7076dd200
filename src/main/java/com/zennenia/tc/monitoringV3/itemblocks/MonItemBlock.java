package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.event.condhelpers.DirSetEditor;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatterInPlace;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventItemVarDataSource;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoringV3.frame.MonitoringFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundEffectManager;
import com.zennenia.tc.tools.SelfClosedList;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Блок элемента монитора.
 */
public abstract class MonItemBlock extends JPanel implements DevEventListener {
    /**
     * Значение параметра конфигурации Monitoring.DoNotCallShortFio
     */
    static boolean misc_DoNotCallShortFio = Configuration.get().getValueBoolean("Monitoring.DoNotCallShortFio");

    /**
     * Привязанное значение элемента БД
     */
    protected MonItem item;
    /**
     * Автоматическая подписка на устройства.
     */
    protected boolean autoEventSubscribe;
    /**
     * Панель процесса операции
     */
    protected OprPanel oprPanel;
    /**
     * Владелец над которой создаётся блок
     */
    private MonitoringFrame xOwner;
    /**
     * Слушатель изменений размеров владельца блока
     */
    private ComponentAdapter componentAdapter;
    /**
     * Слушатель события от блока
     */
    private EventListener eventReceivedListener;
    /**
     * Список слушателей события блока
     */
    private final List<EventListener> eventSendListeners = new ArrayList<>();
    /**
     * Фильтр событий
     */
    private LogFilter logFilter;
    /**
     * Парсер лога
     */
    private DbLogParser logParser;
    /**
     * Объект конвертации событий лога в события интерфейса
     */
    private LogFormatterInPlace logFormatter;
    /**
     * Признак паузы (для деморежима)
     */
    private boolean paused;
    /**
     * Точка прохода текущей операции отображаемой на OPRPanel
     */
    private int oprAp;
    /**
     * Счётчик секунд до автоматического скрытия вывода блока.
     * Уменьшается каждую секунду таймером {@link Common#getTimer()}; при достижении нуля вывод скрывается.
     * При получении нового события устанавливается в {@link MonItem#getAutoHideTimer()},
     * если {@link MonItem#getAutoHideEnabled()} возвращает true.
     */
    private Integer countdownValue = 0;
    /**
     * Guards countdownValue, which is read and written from the application timer thread and from
     * event handlers.
     */
    private final Object countDownValueMutex = new Object();
    /**
     * Задача таймера автоматического скрытия, запланированная на общем таймере приложения
     */
    private TimerTask autoHideTimerTask;
    /**
     * Инициализирует максимальное количество хранимых объектов {@link #lastEvents}
     */
    private final int maxLastEvents = 1000;
    /**
     * Список недавних событий полученных панелью.
     *
     * Обрабатывается события из {@link #onLog(Date, int, int, byte[], String)},
     * {@link #onOprBegin(Date, int, int, LogEventDispatcher.Direction2, boolean)} и {@link #onAlarmLog(Date, int, int, int, int, int)}.
     * События обрабатываются по условиям {@link MonItem#getDisplayCond()} и определяют возврат в {@link #onEventReceived(SelfClosedList.Seeker)}.
     */
    private SelfClosedList<EventItem> lastEvents = new SelfClosedList<EventItem>(maxLastEvents);

    /**
     * Метод обрабатывает вставленную карту СКУД
     *
     * @param cardKey идентификатор карты СКУД
     * @return если ключ обработан методом и соответсвующие панели, то возвращаем true, иначе false.
     */
    public boolean onCardRead(String cardKey) {
        //Если обработчик проинициализирован
        if (oprPanel != null) {
            //Если панель не скрыта
            if (oprPanel.isVisible()) {
                //Если обработчик панели выбрал данный ключ, то возвращаем true
                if (oprPanel.onCardRead(cardKey))
                    return true;
            }
        }
        //Иначе возвращаем false
        return false;
    }

    /**
     * Конструктор базового класса блоков с параметрами по умолчанию.
     * Значение {@link #autoEventSubscribe} устанавливается по умолчанию. При значении - true.
     *
     */
    protected MonItemBlock() {
        // By default a block subscribes to device events itself.
        this(true);
    }

    /**
     * Конструктор базового класса блоков.
     *
     * @param inheritedAutoEventSubscribe значение автоматической подписки на события
     */
    protected MonItemBlock(boolean inheritedAutoEventSubscribe) {
        // A subclass passing false gets no device subscription from baseInit but still gets a log
        // filter for access-point sources.
        autoEventSubscribe = inheritedAutoEventSubscribe;
    }

    /**
     * Инициализирует окружение блока
     *
     * @param xOwner Владелец над которой создаётся блок
     * @param item   наследуемое значение конфигурации блока
     */
    private void baseInit(MonitoringFrame xOwner, MonItem item) {
        //Если не пришёл владелец блока либо конфигурация блока
        if (xOwner == null || item == null) return;
        //Переводим полученный ссылки в ссылки класса
        this.item = item;
        this.xOwner = xOwner;
        //Если блоку задано имя
        if (getBlockBorderName() != null) {
            //Устанавливаем границы блока
            setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), getBlockBorderName() + ":"));
        }
        //Тип расположения дочерних эл-тов по границам
        setLayout(new BorderLayout());
        //Если блок нужно включить в процесс операций
        if (item.getOPRPanel()) {
            //Создаём панель процесса операций и добавляем её через Layout
            oprPanel = new OprPanel();
            // The operation panel sits at the bottom of the block layout.
            add(oprPanel, BorderLayout.SOUTH);
        }
        //Создаём слушатель события
        eventReceivedListener = new EventListener() {
            // Called when a source block forwards its event list; this block handles it as its own
            // event.
            @Override
            public void eventReceive(SelfClosedList.Seeker<EventItem> eItems) {
                //Обрабатываем событие
                onEventReceived(eItems);
            }

            // An operation end from the source block is applied here and passed on down the chain.
            @Override
            public void oprEnd(int ap) {
                //Завершаем операцию отображения в блоке
                endOpr(ap);
                //Отображаем завершение операции во всех блоках
                notifyEndOprListeners(ap);
            }
        };

        //Создаём слушатель изменения размеров владельца над которым закреплён блок
        componentAdapter = new ComponentAdapter() {
            // The block keeps its position relative to the owner, then the operation panel is
            // resized from the new block size.
            @Override
            public void componentResized(ComponentEvent e) {
                //Меняем размеры блока
                onOwnerResized();
                //Если инициализирована панель процесса выполнения операции
                if (oprPanel != null) {
                    //Присваиваем ей новые границы на базе параметров блока
                    oprPanel.setPreferredSize(new Dimension(
                            MonItemBlock.this.getWidth(),
                            MonItemBlock.this.getHeight() < 90 ? MonItemBlock.this.getHeight() : 90));

                    // Blocks shorter than 90 px get a panel as tall as the block and a font of
                    // half its height; for example 60 px gives a 30 pt font, which is also the
                    // cap.
                    oprPanel.setFontSize(MonItemBlock.this.getHeight() < 90 ? (float) MonItemBlock.this.getHeight() / 2 : 30);
                }
            }
        };

        //Присоединяем слушатель к владельцу
        xOwner.addComponentListener(componentAdapter);
        //Подгоняем размеры блока под размеры владельца
        onOwnerResized();

        //Если была инициализирована панель процесса выполнения операции
        if (oprPanel != null) {
            //Устанавливаем её новые размеры на основе размеров блока
            oprPanel.setPreferredSize(new Dimension(
                    getWidth(),
                    getHeight() < 90 ? getHeight() : 90));
            // Same sizing as in the resize handler, applied once after the first layout so the
            // panel is correct before any resize.
            oprPanel.setFontSize(getHeight() < 90 ? (float) getHeight() / 2 : 30);
        }

        //Если уровень событий блока является 'на уровне точки прохода'
        if (item != null && item.getEvSourceType() == MonItem.EvSourceType.ACCESS_POINT) {
            //Если назначена автоматическая подписка на устройства
            if (autoEventSubscribe) {
                //Создаём маску точек прохода
                ApMask mask = new ApMask();
                //Очищаем её
                mask.clear();
                //Если блок ограничен информацией о некоторых точках прохода (подписке на них)
                if (item.getApRestricted()) {
                    //Переносим список точек прохода на блок
                    for (int i = 0; i < item.monItemAPs.size(); i++)
                        mask.set(item.monItemAPs.get(i));
                } else
                    //Иначе устанавливаем все точки
                    mask.setAll();
                //Если у пользователя имеются ограничения по точкам прохода
                if (ActiveUser.getUser().isApRestriction())
                    //Теперь в mask мы оставляем только эл-ты, которые разрешены и для блока и для пользователя
                    mask.andWith(ActiveUser.getUser().getApMask());
                //Подписываем текущий блок на события устройств по маске точек прохода
                DevEventManager.get().subscribe(this, mask);
            }
            //Создаём фильтр лога для блока
            logFilter = item.createLogFilter();
            //Создаём парсер лога для блока
            logParser = new DbLogParser();
            //Передаём события парсера в фильтр лога
            logParser.setEventDispatcher2(logFilter);
            //Создаём конвертер событий лога
            logFormatter = new LogFormatterInPlace();
            //Подписываем конвертер на фильтр лога
            logFilter.setLogEventDispatcher(logFormatter);
        }

        //Устанавливаем зависимые значения
        //Снимаем паузу
        paused = false;
        // сбрасываем точку прохода для панели операции блока
        oprAp = -1;

        //Если включено автоматическое скрытие
        if (item.getAutoHideEnabled()) {
            //Создаём событие-таймер
            autoHideTimerTask = new TimerTask() {
                // Ticks once a second on the shared application timer and drives the auto-hide
                // countdown.
                @Override
                public void run() {
                    //Выполняем таймер
                    onTimer();
                }
            };
            //Подключаем таймер блока к общему таймеру приложения
            Common.getTimer().scheduleAtFixedRate(autoHideTimerTask, 1000, 1000);
        }
        //Добавляем блок на владельца
        xOwner.add(this);
    }

    /**
     * Инициализация класса
     */
    protected abstract void init();

    /**
     * Метод обрабатывает события, полученные блоком
     *
     * @param eItems список недавних событий
     **/
    private void onEventReceived(SelfClosedList.Seeker<EventItem> eItems) {
        //Сдвигаем на несколько позиций назад от заданной точки
        eItems.moveBack(item.getDelay());
        //берём значение события
        EventItem eItem = eItems.get();
        //Если оно отсутствует
        if (eItem == null) {
            //Событие идёт без параметров
            onEventItemReceived(null);
            //Обрабатываем событие
            notifyListeners(eItems);
            // An empty position still reaches listeners so linked blocks clear too.
            return;
        }
        //Если включено автоматическое скрытие
        if (item.getAutoHideEnabled())
            resetTimer();
        //Если есть панель операции
        if (oprPanel != null
                //и точка прохода события не является NFC-терминалом
                && Database.getDeviceLinkDataHolder().getLinkType(eItem.getAp()) != DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
            //Если текущее событие панели операций
            if (eItem.isOprActive()) {
                //Говорим ей об этом
                oprPanel.beginOpr(eItem);
                //Перестраиваем компоновку
                revalidate();
                // Remembers the access point so endOpr only ends an operation started there.
                oprAp = eItem.getAp();
            }
            //Иначе
            else {
                // An event with no active operation clears any operation still on the panel.
                oprPanel.endOpr();
                // Relayout after the panel content changes.
                revalidate();
                // -1 marks that no operation is in progress.
                oprAp = -1;
            }
        }
        //Обёртка для условий
        EventItemVarDataSource ds = new EventItemVarDataSource(eItem);
        //Передаём событие, если оно проходит условие отображения блока, и при обработке оповещаем слушателей
        if (onEventItemReceived(item.getDisplayCond().testCondition(ds) ? eItem : null))
            //Обрабатываем событие как нужное
            notifyListeners(eItems);
        //Если включено автоматическое скрытие
        if (item.getAutoHideEnabled())
            //Запускаем таймер
            setTimer(item.getAutoHideTimer());
    }

    /**
     * Метод возвращает привязанный к блоку объект БД
     */
    public MonItem getItem() {
        // Null until baseInit runs with a non-null item.
        return item;
    }

    /**
     * Метод устанавливает в качестве источника событий другой блок
     *
     * @param xEventSource Источник событий
     */
    public void bindEventSourceBlock(MonItemBlock xEventSource) {
        //Если источник событий отсутствует
        if (xEventSource == null) return;
        //Иначе создаём к нему слушатель
        xEventSource.addActionListener(eventReceivedListener);
    }

    /**
     * Метод ликвидирует источник событий в пользу другого блока
     *
     * @param xEventSource Источник событий
     */
    public void unbindEventSourceBlock(MonItemBlock xEventSource) {
        //Если источник событий отсутствует
        if (xEventSource == null)
            return;
        //Иначе удаляем слушатель
        xEventSource.removeActionListener(eventReceivedListener);
    }

    /**
     * Метод находит и привязывает источник событий в списоке блоков
     *
     * @param items список блоков
     */
    public void findAndBindEventSourceBlock(List<MonItemBlock> items) {
        //Если элемент отсутствует или источником событий блока является не другой блок
        if (item == null || item.getEvSourceType() != MonItem.EvSourceType.OTHER_ITEM)
            return;
        //Перебираем эл-ты
        for (MonItemBlock monItemBlock : items)
            //Если блок - источник событий текущего блока
            if (monItemBlock.getItem() == item.getEvSourceItem()) {
                //Подключаем его в качестве источника событий
                bindEventSourceBlock(monItemBlock);
                //Выходим
                return;
            }
    }

    /**
     * Метод находит и отвязывает источник событий в списоке блоков
     *
     * @param items список блоков
     */
    public void findAndUnbindEventSourceBlock(List<MonItemBlock> items) {
        //Если элемент отсутствует или источником событий блока является не другой блок
        if ((item == null) || (item.getEvSourceType() != MonItem.EvSourceType.OTHER_ITEM))
            return;
        //Перебираем эл-ты
        for (MonItemBlock elem : items)
            //Если источник событий текущего блока
            if (elem.getItem() == item.getEvSourceItem()) {
                //Отключаем блок в качестве источника событий
                unbindEventSourceBlock(elem);
                // Only the first block holding the source item is unbound, matching the single
                // bind in findAndBindEventSourceBlock.
                break;
            }
    }

    /**
     * Метод добавляет слушатель событий
     *
     * @param xListener слушатель событий
     */
    private void addActionListener(EventListener xListener) {
        // The listener list is shared between threads, so every access locks on the list.
        synchronized (eventSendListeners) {
            // Adding the same listener twice makes it receive each event twice.
            eventSendListeners.add(xListener);
        }
    }

    /**
     * Метод убирает слушатель событий
     *
     * @param xListener слушатель событий
     */
    private void removeActionListener(EventListener xListener) {
        // Removes one occurrence only.
        synchronized (eventSendListeners) {
            // Same lock as add, so removal never races with the copy in notifyListeners.
            eventSendListeners.remove(xListener);
        }
    }

    /**
     * Метод обрабатывает воспринятое событие, отправляет сигнал для всех слушателей
     */
    protected void notifyListeners(SelfClosedList.Seeker<EventItem> eItems) {
        //Массив слушателей событий блока
        Object[] listenersToNotify;

        // Listeners are copied under the lock and called outside it, so a listener can bind or
        // unbind blocks without deadlock or concurrent modification.
        synchronized (eventSendListeners) {
            //Устанавливаем размерность массива
            listenersToNotify = new EventListener[eventSendListeners.size()];
            //Копируем слушателей блока
            System.arraycopy(eventSendListeners.toArray(), 0, listenersToNotify, 0, eventSendListeners.size());
        }

        //Если массив событий инициализирован
        if (listenersToNotify != null) {
            //Перебираем слушателей
            for (Object dataObject : listenersToNotify) {
                ((EventListener) dataObject).eventReceive(eItems == null ? null : eItems.getSeeker());
            }
        }
    }

    /**
     * Метод оповещает всех слушателей о завершении операции
     *
     * @param ap точка прохода
     */
    protected void notifyEndOprListeners(int ap) {
        //Массив слушателей событий блока
        Object[] listenersToNotify;

        // Copied under the lock for the same reason as in notifyListeners.
        synchronized (eventSendListeners) {
            //Устанавливаем размерность массива
            listenersToNotify = new EventListener[eventSendListeners.size()];
            //Копируем слушателей блока
            System.arraycopy(eventSendListeners.toArray(), 0, listenersToNotify, 0, eventSendListeners.size());
        }

        //Если массив событий инициализирован
        if (listenersToNotify != null) {
            //Перебираем слушателей
            for (Object dataObject : listenersToNotify) {
                ((EventListener) dataObject).oprEnd(ap);
            }
        }
    }

    /**
     * Метод меняет размеры блока относительно владельца
     */
    private void onOwnerResized() {
        //Если владелец либо конфигурация блока отсутствуют
        if ((xOwner == null) || (item == null))
            return;
        //Получаем границы относительно блока
        Rectangle itemBounds = item.getBorders();
        //Получаем относительное значение границы
        double xScale = ((double) xOwner.getWidth()) / 100.0;
        // Item borders are percentages of the owner size; for example x=25 on an 800 px wide owner
        // gives 200 px.
        double yScale = ((double) xOwner.getHeight()) / 100.0;
        //Устанавливаем границы
        setBounds((int) (xScale * itemBounds.x), (int) (yScale * itemBounds.y), (int) (xScale * itemBounds.width), (int) (yScale * itemBounds.height));
        //Перекомпоновываем блок
        validate();
    }

    /**
     * Метод обрабатывает события, полученные через лог
     *
     * @param xLogTime   дата лога
     * @param iApHint    точка прохода
     * @param iEmpHint   работник
     * @param logData    данные лога
     * @param customData дополнительные данные лога
     */
    @Override
    public void onLog(Date xLogTime, int iApHint, int iEmpHint, byte[] logData, final String customData) {
        // The configuration value is read on every call, so changing DebugMilestone takes effect
        // without a restart.
        if (Configuration.get().getValueBoolean("DebugMilestone"))
            Common.log("MonItemBlock.onLog(): this: " + this + ", xLogTime: " + Common.dateToStr(xLogTime)
                    + "; iEmpHint: " + iEmpHint + "; iApHint: " + iApHint);
        //Если на паузе, то возвращаемся
        if (paused)
            return;
        //Если у блока установлен таймер скрытия, тип с которым позволяет его использовать в корректной конфигурации
        if ((item.getItemType() == MonItem.ItemType.EMP_INFO || item.getItemType() == MonItem.ItemType.MAP ||
                item.getItemType() == MonItem.ItemType.PHOTO || item.getItemType() == MonItem.ItemType.TEXT_PANEL ||
                item.getItemType() == MonItem.ItemType.VIDEO || item.getItemType() == MonItem.ItemType.WAYBILL)
                && item.getAutoHideEnabled())
            //Полностью очищаем таймер
            resetTimer();
        //Очищаем конвертер событий лога
        logFormatter.clear();
        // A parse failure is logged and the record is dropped; no event is shown and the timers
        // stay as reset above.
        try {
            //Парсим запись лога
            logParser.parseRecord(xLogTime, iApHint, iEmpHint, 0, logData, customData);
        } //Иначе ловим исключения, записываем их в лог
        catch (Exception xE) {
            Common.logException(xE);
            //Выходим
            return;
        }
        //Если конвертер не подготовил данные
        if (!logFormatter.isDataAvail())
            //Вываливаемся
            return;
        //Создаём событие
        EventItem event;
        // The event code is taken from logData[1], so logData must hold at least two bytes.
        event = new EventItem();
        //Устанавливаем ему значение кода
        event.setEventCode(logData[1]);
        //Датау
        event.setDate(xLogTime);
        //Точку прохода
        event.setAp(iApHint);
        //Работника
        event.setEmp(iEmpHint);
        //Подключаем конечное значение прохода
        event.setDir(logFormatter.getLogItem().getDir());
        //Сам текст
        event.setText(logFormatter.getLogItem().getText());
        //Флаг тревоги
        event.setAtt(logFormatter.getLogItem().getAtt());
        //Данные этилометра
        event.setAlkoValue(logFormatter.getLogItem().getAlkoValue());
        //Подсказку
        event.setHint(logFormatter.getLogItem().getHint());
        //Ключ
        event.setKey(logFormatter.getLogItem().getKey());

        // Direction names from the item settings are mapped to enum constants; a name with no
        // matching constant makes valueOf throw.
        Set<LogEventDispatcher.Direction2> allowedDirections =
                DirSetEditor.valueToDirectionStrings(getMonItem().monItemAPsDir)
                        .stream()
                        .map(LogEventDispatcher.Direction2::valueOf)
                        .collect(Collectors.toSet());

        // Если разрешённые направления монитора не содержат направление события и направление не N
        if (!allowedDirections.contains(event.getDir()) && event.getDir() != LogEventDispatcher.Direction2.N) {
            // Events whose direction is outside the allowed set are dropped, except direction N,
            // which always passes.
            return;
        }
        //Если есть панель операции, завершаем на ней операцию
        if (oprPanel != null) {
            oprPanel.endOpr();
            revalidate();
        }
        // Any accepted log event ends the operation shown on the panel, whatever access point it
        // came from.
        oprAp = -1;

        //Добавляем событие
        lastEvents.add(event);
        //Вызываем событие
        onEventReceived(lastEvents.getSeeker());
        //Если тревога, оповещаем
        if (event.getAtt())
            SoundEffectManager.onConditionTriggered(SoundCondition.MONITORING_ALERT);

        //Если это ожидание эскорта, оповещаем
        if (Common.getStr("logdb.formatter.waitingRuleStage0").equals(event.getText()))
            SoundEffectManager.onConditionTriggered(SoundCondition.WAITING_ESCORT);

        //Если у блока установлен таймер скрытия, тип с которым позволяет его использовать в корректной конфигурации
        if ((item.getItemType() == MonItem.ItemType.EMP_INFO || item.getItemType() == MonItem.ItemType.MAP ||
                item.getItemType() == MonItem.ItemType.PHOTO || item.getItemType() == MonItem.ItemType.TEXT_PANEL ||
                item.getItemType() == MonItem.ItemType.VIDEO || item.getItemType() == MonItem.ItemType.WAYBILL)
                && item.getAutoHideEnabled())
            //Запускаем таймер
            setTimer(item.getAutoHideTimer());
    }

    /**
     * Метод обрабатывает начало процесса операции
     *
     * @param xLogTime     дата лога
     * @param iApHint      точка прохода
     * @param iEmpHint     работник
     * @param iDirection   направление
     * @param policyAllows разрешение политики
     */
    @Override
    public void onOprBegin(Date xLogTime, int iApHint, int iEmpHint, LogEventDispatcher.Direction2 iDirection, boolean policyAllows) {
        //Если на паузе, то возвращаемся
        if (paused)
            return;
        // Если работник не указан, то возвращаемся
        if (iEmpHint <= 0)
            return;

        // Если блок не отображает данный тип событий, возвращаемся
        if (!item.getFilterValue(
                RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getTypeByName("WAITING_RULESTAGE")
                        .orElseThrow(NullPointerException::new)))
            return;

        //Создаём событие
        EventItem xEvent = new EventItem();
        // Date of the log record.
        xEvent.setDate(xLogTime);//датау
        // Access point of the operation.
        xEvent.setAp(iApHint);//тчку прохода
        // Only positive employee ids reach this point.
        xEvent.setEmp(iEmpHint);//работника
        // Direction of the pass.
        xEvent.setDir(iDirection);//направление
        // The text depends on whether the policy allowed the pass.
        xEvent.setText(Common.getStr(
                policyAllows ? "logdb.formatter.waitingRuleStage3" : "logdb.formatter.waitingRuleStage4"));
        // An operation start is never an alarm.
        xEvent.setAtt(false);//Флаг тревоги
        // The event is flagged as an active operation, which onEventReceived then uses to start
        // the operation on the panel.
        xEvent.beginOpr(policyAllows);//Начинаем операцию с разрешением политики
        //Если настроено использование операции
        if (item.getOPRPanel() &&
                Database.getDeviceLinkDataHolder().getLinkType(iApHint) != DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
            // oprPanel exists only when getOPRPanel is true, so the same flag guards this call.
            oprPanel.beginOpr(xEvent);
            revalidate();
            oprAp = iApHint;
        }
        // Добавление в список последних событий
        lastEvents.add(xEvent);
        //Вызываем событие
        onEventReceived(lastEvents.getSeeker());
    }

    /**
     * Метод обрабатывает конец процесса операции
     *
     * @param xLogTime   дата лога
     * @param iApHint    точка прохода
     * @param iEmpHint   работник
     * @param iDirection направление прохода
     */
    @Override
    public void onOprEnd(Date xLogTime, int iApHint, int iEmpHint, LogEventDispatcher.Direction2 iDirection) {
        // Listeners are notified even when this block had no matching operation, so linked blocks
        // can end theirs.
        endOpr(iApHint);
        //Оповещаем о завершении операции
        notifyEndOprListeners(iApHint);
    }

    /**
     * Метод обрабатывает состояние оповестительной линии
     *
     * @param xLogTime  дата лога
     * @param iApHint   точка прохода
     * @param iEmpHint  работник
     * @param iLineId   идентификатор оповестительной линии
     * @param iOldState старое состояние оповестительной линии
     * @param iNewState новое состояние оповестительной линии
     */
    @Override
    public void onAlarmLog(Date xLogTime, int iApHint, int iEmpHint, int iLineId, int iOldState, int iNewState) {
        //Если на паузе, то возвращаемся
        if (paused)
            return;

        // The state object is built from the new state code only; the old state is not used.
        AlarmLineState state = new AlarmLineState(iNewState);
        // Event type name checked against the block's log filter.
        String filterName;

        // Rubezh and Bolid state codes are checked before the generic codes, so they win even if
        // getCode would also match 1 to 4.
        if (state.isRubezhStateCode(iNewState)) {
            filterName = "OS_RUBEZH";
        } else if (state.isBolidStateCode(iNewState)) {
            filterName = "OPS_BOLID";
        } else {
            switch (state.getCode()) {
                case 1:
                    filterName = "AREA_DISARMED";
                    break;
                case 2:
                    filterName = "AREA_SECURED";
                    break;
                case 3:
                    filterName = "ALARM_OF_SECURITY_TRAIN";
                    break;
                case 4:
                    filterName = "AREA_BEING_SECURED";
                    break;
                default:
                    // Unknown states are logged and dropped, so no event is added and no sound is
                    // played.
                    Common.logMethod("An unknown event {" + iNewState + "} came to method.");
                    return;
            }
        }
        // The type name must exist in the repository, otherwise a NullPointerException is thrown.
        if (isEventNotAvailable(filterName))
            return;

        //Устанавливаем имя линии
        String alarmLine = Database.getAlarmDataHolder().getLineNameById(iLineId);
        //Получаем имя состояния
        String alarmLineState = state.getStateName();
        //Получаем признак тревоги
        boolean showAttention = state.isAttention();
        //Создаём строку события
        String eventText = Common.getStr("logdb.formatter.alarm", new Object[]{alarmLine, alarmLineState});

        //Создаём событие интерфейса
        EventItem event = new EventItem();
        //Устанавливаем дату
        event.setDate(xLogTime);
        //Точку прохода
        event.setAp(iApHint);
        //Идентификатор линии
        event.setLine(iLineId);
        //Сотрудник
        event.setEmp(iEmpHint > 0 ? iEmpHint : -1);
        //Направление
        event.setDir(LogEventDispatcher.Direction2.N);
        //Сформированный текст
        event.setText(eventText);
        //Флаг тревоги
        event.setAtt(showAttention);
        //Если есть панель операции
        if (oprPanel != null) {
            //Сбрасываем её
            oprPanel.endOpr();
            // Relayout after the operation panel is cleared.
            revalidate();
        }
        // An alarm event always clears the remembered operation access point.
        oprAp = -1;

        //Добавляем событие
        lastEvents.add(event);
        //Вызываем событие
        onEventReceived(lastEvents.getSeeker());
        //Если тревога, оповещаем об этом
        if (event.getAtt())
            SoundEffectManager.onConditionTriggered(SoundCondition.MONITORING_ALERT);
    }

    /**
     * Проверяет доступность события.
     *
     * @param name обязательное имя события
     * @return {@code false} когда событие доступно иначе {@code true}
     */
    private boolean isEventNotAvailable(String name) {
        // Throws NullPointerException when no event type with this name exists; logFilter is set
        // only for access-point blocks.
        return !logFilter.getFilterValue(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class)
                .getTypeByName(name)
                .orElseThrow(NullPointerException::new));
    }

    /**
     * Метод завершает процесс операции
     *
     * @param nAp точка прохода
     */
    protected void endOpr(int nAp) {
        //Завершаем операции только в случае,
        // если точка прохода совпадает с той, на которой была начата текущая операция
        if (nAp == oprAp) {
            // The access point is compared first, so an end for another access point leaves the
            // current operation on screen.
            if (oprPanel != null) {
                oprPanel.endOpr();
                revalidate();
            }
            // -1 marks that no operation is shown; real access points are expected to be
            // non-negative.
            oprAp = -1;
        }
    }

    /**
     * Метод включает-отключает паузу над объектом (при режиме демонстрации)
     *
     * @param state состояние паузы
     */
    public void setPause(boolean state) {
        // While paused, log, operation-start and alarm events are ignored; operation ends are
        // still handled.
        paused = state;
    }

    /**
     * Пустой метод для дополнительного обновления потомков
     */
    public void refresh() {
    }

    /**
     * Метод очистки ресурсов объекта
     */
    public void release() {
        //Отключаем таймер автоматического скрытия от общего таймера приложения
        if (autoHideTimerTask != null) {
            autoHideTimerTask.cancel();
            autoHideTimerTask = null;
        }

        //Если уровень событий блока является 'на уровне точки прохода'
        if (item != null && item.getEvSourceType() == MonItem.EvSourceType.ACCESS_POINT)
            //Отключаемся от получения сообщений по логу
            DevEventManager.get().unsubscribe(this);
        //Убираем прослушивание размеров владельца
        xOwner.removeComponentListener(componentAdapter);
        //Отвязываемся от владельца
        xOwner.remove(this);
    }

    /**
     * Метод обработки событий, полученных блоком
     *
     * @param event событие блока
     * @return true, если событие нужно передать слушателям
     */
    protected abstract boolean onEventItemReceived(final EventItem event);

    /**
     * Вызывается в {@link #baseInit(MonitoringFrame, MonItem)} для получения заголовка границы блока
     *
     * @return возвращает заданное имя границы
     */
    protected abstract String getBlockBorderName();

    /**
     * Метод создаёт блок из полученного параметра
     *
     * @param xOwner Владелец над которой создаётся блок
     * @param item   наследуемое значение конфигурации блока
     */
    public static MonItemBlock createBlock(MonitoringFrame xOwner, MonItem item) {
        //Создаём эл-т результата
        MonItemBlock result = null;
        // This if is not chained to the else-if below, so a CLOCK item falls through the other
        // checks without matching any of them.
        if (item.getItemType() == MonItem.ItemType.CLOCK) {
            result = new ClockBlock();
        }
        //Если блок - список точек прохода
        if (item.getItemType() == MonItem.ItemType.ACCESS_POINT_LIST) {
            //Создаём список точек прохода
            result = new AccessPointListBlock();
        } else
            //Если блок - информция о сотруднике
            if (item.getItemType() == MonItem.ItemType.EMP_INFO) {
                //Создаём блок информации о сотруднике
                result = new EmpInfoBlock();
            } else
                //Если блок является списком событий
                if (item.getItemType() == MonItem.ItemType.EVENTS_LIST) {
                    //Создаём список событий
                    result = new EventsListBlock();
                } else
                    //Если блок является картой
                    if (item.getItemType() == MonItem.ItemType.MAP) {
                        //Создаём блок отображения графики
                        result = new MapBlock();
                    } else
                        //Если блок - фотография
                        if (item.getItemType() == MonItem.ItemType.PHOTO) {
                            //Инициализируем фото
                            result = new PhotoBlock();
                        } else
                            //Если блок является текстовой панелью
                            if (item.getItemType() == MonItem.ItemType.TEXT_PANEL) {
                                //Создаём текстовую панель
                                result = new TextPanelBlock();
                            } else
                                //Если блок является видео
                                if (item.getItemType() == MonItem.ItemType.VIDEO) {
                                    //Создаём блок вывода видео
                                    result = new VideoBlock();
                                } else
                                    //Если блок является путевым листом
                                    if (item.getItemType() == MonItem.ItemType.WAYBILL) {
                                        //Создаём блок вывода путевого листа
                                        result = new WaybillBlock();
                                    }
                                    //Если блок является статическим изображением
                                    else if (item.getItemType() == MonItem.ItemType.IMAGE) {
                                        //Создаём блок вывода статического изображения
                                        result = new ImageBlock();
                                    }
                                    //Если блок является таблица местоположения сотрудников
                                    else if (item.getItemType() == MonItem.ItemType.EMPLOCATION_TABLE) {
                                        //Создаём блок вывода таблицы сотрудников
                                        result = new EmpLocationTableBlock();
                                    }
                                    //Если блок является таблицей оповестительных линий
                                    else if (item.getItemType() == MonItem.ItemType.ALARM_MATRIX) {
                                        //Создаём блок вывода матрицы оповестительных линий
                                        result = new AlarmMatrixBlock();
                                    }
                                    //Блок является кнопкой
                                    else if (item.getItemType() == MonItem.ItemType.BUTTON) {
                                        //Создаём блок вывода кнопки
                                        result = new ButtonBlock();
                                    }
                                    //Блок является магнитной доской
                                    else if (item.getItemType() == MonItem.ItemType.MAGNETIC_BOARD) {
                                        //Создаём блок вывода магнитной доски
                                        result = new MagneticBoardBlock();
                                    }
                                    //Если блок является фото с фоторегистратора
                                    else if (item.getItemType() == MonItem.ItemType.FG_PHOTO) {
                                        //Создаём блок вывода фото
                                        result = new FgPhotoBlock();
                                    }
                                    // Блок с информацией о количестве сотрудников в зоне
                                    else if (MonItem.ItemType.COUNT_EMPS_ZONE.equals(item.getItemType())) {
                                        //Создаём блок вывода количество сотрудников в зоне
                                        result = new CountEmpsZoneBlock();
                                    }
                                    // Блок с информацией о местоположении определенных сотрудников
                                    else if (MonItem.ItemType.LOCATION_EMPS_ZONE.equals(item.getItemType())) {
                                        //Создаём блок вывода местоположения сотрудниов из выбранного списка
                                        result = new LocationEmpsZoneBlock();
                                    }
                                    //Блок является ключницей
                                    else if (MonItem.ItemType.KEY_LOCKER.equals(item.getItemType())) {
                                        //Создаём блок вывода ключницы
                                        result = new KeyLockerBlock();
                                    }
                                    //Блок является счетчиком проходов
                                    else if (MonItem.ItemType.PASS_COUNTER.equals(item.getItemType())) {
                                        //Создаём блок вывода счетчика проходов
                                        result = new PassCounterBlock();
                                    } else if (item.getItemType() == MonItem.ItemType.ECOS_EQUIPMENT) {
                                        //Создаём матрицу объектов устройств хранения
                                        result = new StorageDeviceObjectsMatrixBlock();
                                    }
        //Если блок проинициализирован
        if (result != null) {
            //Инициализируем базовый класс
            result.baseInit(xOwner, item);
            //Инициализируем расширенный класс
            result.init();
        }
        // Returns null for an item type with no block here; baseInit and init then run only for a
        // created block.
        return result;
    }

    /**
     * Метод работы таймера
     */
    private void onTimer() {
        // All countdown changes share one mutex because the timer thread and event handlers both
        // write countdownValue.
        synchronized (countDownValueMutex) {
            //Если значение таймера задано
            if (countdownValue >= 0) {
                //Вычитаем единицу
                countdownValue--;
                //Если счётчик нулевой
                if (countdownValue == 0)
                    //Скрываем вывод блока
                    autoHideIt();
            }
        }
    }

    /**
     * Метод устанавливает таймер
     *
     * @param xValue значение таймера
     */
    private void setTimer(int xValue) {
        // A non-positive value hides the output at once instead of waiting for the timer; onTimer
        // then does nothing until a positive value is set.
        synchronized (countDownValueMutex) {
            //Устанавливаем таймер
            countdownValue = xValue;
            //Если таймер пустой
            if (countdownValue <= 0)
                //Сразу скрываем вывод блока
                autoHideIt();
        }
    }

    /**
     * Метод полностью сбрасывает таймер
     */
    private void resetTimer() {
        // Setting zero stops the countdown: onTimer decrements it to -1 without hiding again, and
        // later ticks skip while it stays negative.
        synchronized (countDownValueMutex) {
            //Обнуляем таймер
            countdownValue = 0;
            //Скрываем вывод блока
            autoHideIt();
        }
    }

    /**
     * Метод скрывает вывод блока
     */
    private void autoHideIt() {
        //Обработка, как если бы пришло пустое событие
        onEventItemReceived(null);
    }

    /**
     * Метод возвращает привязанное значение блока
     */
    public MonItem getMonItem() {
        //Отдаём эл-т
        return item;
    }

    /**
     * Выбирает сотрудника, закреплённого за автомобилем по путевому листу
     *
     * @param carId идентификатор автомобиля
     * @return идентификатор сотрудника из путевого листа либо -1
     */
    protected CompletableFuture<Integer> getEmpByCar(int carId) {
        // The future is completed exactly once: -1 for a bad id, the person id, or -1 on error or
        // no match.
        CompletableFuture<Integer> future = new CompletableFuture<>();

        // A non-positive car id completes at once with -1 and never touches the database.
        if (carId <= 0) {
            future.complete(-1);
            return future;
        }

        // The lookup runs on the I/O executor so callers never block on the database; cancellation
        // is checked before each query and skips the result.
        ExecutorProvider.ioBound().execute(() -> {
            if (future.isCancelled()) {
                return;
            }

            int ret;
            // The connection is always returned in the finally block, including when a query
            // throws or cancellation returns early.
            SqlConnection xSqlConnection = SqlPool.alloc();

            try {
                //Создаём запрос для выборки числа автоперсонала с проверкой на тип и код
                ResultSet xSqlRes = xSqlConnection.query(
                        "SELECT COUNT(*) AS R FROM PERSONAL" +
                                " WHERE TYPE='EMP'" +
                                " AND (EMP_TYPE='AUTO_PERSONAL' OR EMP_TYPE='AUTO_OFFICIAL')" +
                                " AND ID=" + carId);
                //Переходим на следующую запись в запросе
                xSqlRes.next();

                // A cancelled future returns here without completing; the connection is still
                // released by the finally block.
                if (future.isCancelled()) {
                    return;
                }
                //Если число записей подходящих под условие больше нуля
                if (xSqlRes.getInt("R") > 0) {
                    //Получаем сотрудника из путевого листа
                    xSqlRes = xSqlConnection.query("SELECT PERSON_ID FROM WAYBILLS WHERE AUTO_ID = " + carId);

                    if (future.isCancelled()) {
                        return;
                    }

                    // Only the first waybill row for the car is used; with no row the result is
                    // -1.
                    if (xSqlRes.next()) {
                        //результатом будет сотрудник из путевого листа
                        ret = xSqlRes.getInt("PERSON_ID");
                    } else {
                        //иначе метод вернёт отрицательное значение
                        ret = -1;
                    }
                } else {
                    //если записей подходящих под условие нет возвращаем отрицательное значение
                    ret = -1;
                }
            } catch (Exception xE) {
                //при ошибке возвращаем отрицательное значение
                ret = -1;
            } finally {
                SqlPool.release(xSqlConnection);
            }

            // Any exception inside the query block is turned into -1, so the future is always
            // completed unless it was cancelled.
            future.complete(ret);
        });

        return future;
    }

    /**
     * Слушатель события для отображения блока
     */
    private static abstract class EventListener {
        /**
         * Receives a position in the source block's recent events; null means no event.
         */
        public abstract void eventReceive(SelfClosedList.Seeker<EventItem> eItems);

        /**
         * Receives the access point whose operation ended.
         */
        public abstract void oprEnd(int ap);
    }
}
