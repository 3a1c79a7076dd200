/*
 * Process-wide holder of the in-memory data caches (devices, hardware, personnel, alarms, plans,
 * payment types, zones, guest applications, equipment, locks, badges). It is created on the first
 * call to get(), which runs the constructor and then init(), where most holders are built and
 * loaded with updateFromDb. Every static getter goes through get(), so any of them can trigger
 * that first load. It also routes generic setData/getData calls to per-class EntityHandler objects
 * registered in the constructor.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosAccessScheduleDataHolder;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolder;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentListBindingDataHolder;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentListDataHolder;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosStorageDeviceDataHolder;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.db.orm.entityhandlers.MonitoringSettingsEntityHandler;
import com.zennenia.tc.db.orm.repository.PersonalLockRepo;
import com.zennenia.tc.db.orm.repository.PlanFloorRepository;
import com.zennenia.tc.db.orm.repository.PlanObjectRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.service.PlanFloorEntityInheritanceService;
import com.zennenia.tc.event.cond.CondHolder;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.param.monitoringparam.model.MonitoringSettings;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.PayMenuTitleHolder;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.lock.PersonalLockHolder;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.server.ZoneDataHolder;

import java.util.HashMap;

public class Database {

    /**
     * Stays null until the first get(); nothing here resets it.
     */
    static private Database instance = null;

    private DeviceLinkDataHolder deviceLinkDataHolder;
    private PersonalDataHolder personalDataHolder;
    private CondHolder condHolder;
    private PlanDataHolder planDataHolder;
    private AlarmHolder alarmDataHolder;
    private AccTypesDataHolder accTypesDataHolder;
    private PayMenuTitleHolder payMenuTitleHolder;
    private HwDataHolder hwDataHolder;
    private ZoneDataHolder zoneDataHolder;
    private GuestApplDataHolder guestApplDataHolder;
    //ecos equipment
    private EcosEquipmentDataHolder ecosEquipmentDataHolder;
    //ecos user equipment list 
    private EcosEquipmentListDataHolder ecosEquipmentListDataHolder;  
    //ecos user equipment list binding
    private EcosEquipmentListBindingDataHolder ecosEquipmentListBindingDataHolder;      
    //ecos access schedule
    private EcosAccessScheduleDataHolder ecosAccessScheduleDataHolder;
    //ecos storage device
    private EcosStorageDeviceDataHolder ecosStorageDeviceDataHolder;
    //personal lock
    private PersonalLockHolder personalLockHolder;
    //badges
    private BadgesOverviewData badgeDataHolder;

    /**
     * The entitiesHandlers initializer runs before this body even though it is declared further
     * down, so the map already exists when the handler is put.
     */
    protected Database() {
    	entitiesHandlers.put(MonitoringSettings.class, new MonitoringSettingsEntityHandler());
    }

    /**
     * Holders are created in a fixed order. condHolder, payMenuTitleHolder and badgeDataHolder are
     * only constructed, not loaded, and personalDataHolder comes from its own getInstance rather
     * than being made here.
     */
    protected void init() {

        deviceLinkDataHolder = new DeviceLinkDataHolder();
        deviceLinkDataHolder.updateFromDb();

        hwDataHolder = new HwDataHolder();
        hwDataHolder.updateFromDb();

        personalDataHolder = PersonalDataHolder.getInstance();

        condHolder = new CondHolder();
        alarmDataHolder = new AlarmHolder();
        alarmDataHolder.init();

        // For the CLIENT_EMAIL app type the plan holder is never created, so getPlanDataHolder
        // returns null there.
        if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT_EMAIL) {
            PlanFloorRepository planFloorRepository = RepositoryProvider.getInstance()
                    .getRepository(PlanFloorRepository.class);
            PlanObjectRepository planObjectRepository = RepositoryProvider.getInstance()
                    .getRepository(PlanObjectRepository.class);
            PlanFloorEntityInheritanceService inheritanceService = new PlanFloorEntityInheritanceService();
            // The plan holder needs the floor and object repositories plus the inheritance
            // service, all resolved before it loads.
            planDataHolder = new PlanDataHolder(planFloorRepository, planObjectRepository, inheritanceService);
            planDataHolder.updateFromDb();
        }

        accTypesDataHolder = new AccTypesDataHolder();
        accTypesDataHolder.updateFromDb();

        payMenuTitleHolder = new PayMenuTitleHolder();

        zoneDataHolder = new ZoneDataHolder();
        zoneDataHolder.updateFromDb();

        guestApplDataHolder = new GuestApplDataHolder();
        guestApplDataHolder.updateFromDb();

        ecosEquipmentDataHolder = new EcosEquipmentDataHolder();
        ecosEquipmentDataHolder.updateFromDb();

        ecosEquipmentListDataHolder = new EcosEquipmentListDataHolder();
        ecosEquipmentListDataHolder.updateFromDb();

        ecosEquipmentListBindingDataHolder = new EcosEquipmentListBindingDataHolder();
        ecosEquipmentListBindingDataHolder.updateFromDb();

        ecosAccessScheduleDataHolder = new EcosAccessScheduleDataHolder();
        ecosAccessScheduleDataHolder.updateFromDb();        
        
        ecosStorageDeviceDataHolder = new EcosStorageDeviceDataHolder();
        ecosStorageDeviceDataHolder.updateFromDb();     
        
        // The lock holder reads through a repository from the shared provider before its first
        // load.
        PersonalLockRepo personalLockRepo = RepositoryProvider.getInstance().getRepository(PersonalLockRepo.class);
        personalLockHolder =  new PersonalLockHolder(personalLockRepo);
        personalLockHolder.updateFromDb();
        
        badgeDataHolder = new BadgesOverviewData();
    }

    public static Database get() {

        if (instance == null) {
            instance = new Database();
            // instance is assigned before init runs, so a get() reached from inside init on the
            // same thread gets this partly built object, whose later holders are still null.
            instance.init();
        }

        return instance;
    }

    /**
     * Not built in init; created lazily, and only by the synchronized getter below.
     */
    private com.zennenia.tc.StatusManager.StatusManagerDataHolder serverStatusDataHolder = null;

    public static PersonalDataHolder getPersonalDataHolder() {
        return get().personalDataHolder;
    }
    
    public static BadgesOverviewData getBadgeDataHolder() {
        return get().badgeDataHolder;
    }

    public static DeviceLinkDataHolder getDeviceLinkDataHolder() {
        return get().deviceLinkDataHolder;
    }

    public static CondHolder getCondHolder() {
        return get().condHolder;
    }

    public static PlanDataHolder getPlanDataHolder() {
        return get().planDataHolder;
    }

    public static AlarmHolder getAlarmDataHolder() {
        return get().alarmDataHolder;
    }

    public static AccTypesDataHolder getAccTypesDataHolder() {
        return get().accTypesDataHolder;
    }

    public static PayMenuTitleHolder getPayMenuTitleHolder() {
        return get().payMenuTitleHolder;
    }

    public static HwDataHolder getHwDataHolder() {
        return get().hwDataHolder;
    }

    /** Server module states for the status panels; made on first use. */
    public static synchronized com.zennenia.tc.StatusManager.StatusManagerDataHolder getServerStatusDataHolder() {
        // The method locks on the Database class, so only one caller creates the holder and later
        // calls return the same one.
        if (get().serverStatusDataHolder == null) {
            get().serverStatusDataHolder = new com.zennenia.tc.StatusManager.StatusManagerDataHolder();
        }
        return get().serverStatusDataHolder;
    }

    public static ZoneDataHolder getZoneDataHolder() {
        return get().zoneDataHolder;
    }

    public static GuestApplDataHolder getGuestApplDataHolder() {
        return get().guestApplDataHolder;
    }

    public static EcosEquipmentDataHolder getEcosEquipmentDataHolder() {
        return get().ecosEquipmentDataHolder;
    }

    public static EcosEquipmentListDataHolder getEcosEquipmentListDataHolder() {
        return get().ecosEquipmentListDataHolder;
    }

    public static EcosEquipmentListBindingDataHolder getEcosEquipmentListBindingDataHolder() {
        return get().ecosEquipmentListBindingDataHolder;
    }

    public static EcosAccessScheduleDataHolder getEcosAccessScheduleDataHolder() {
        return get().ecosAccessScheduleDataHolder;      
    }

    public static EcosStorageDeviceDataHolder getEcosStorageDeviceDataHolder() {
        return get().ecosStorageDeviceDataHolder;      
    }

    public static PersonalLockHolder getPersonalLockHolder() {
        return get().personalLockHolder;
    }
    
    /**
     * Keys are exact classes. The constructor registers MonitoringSettings as the only entry.
     */
    private final HashMap<Class<?>, EntityHandler> entitiesHandlers = new HashMap<>();

    public static <T> void setData(T data) {
        // The lookup uses the runtime class, so a subclass of a registered type finds no handler,
        // and a null argument throws at getClass.
        EntityHandler<T> handler = get().entitiesHandlers.get(data.getClass());
        // With no handler the data is dropped silently.
        if (handler != null)
            handler.save(data);
    }

    /**
     * N is chosen by the caller and is not checked, so a wrong type shows up as ClassCastException
     * where the result is assigned. The result is null when clazz has no handler.
     */
    public static <T,N> N getData(Class<T> clazz, Integer... ids) {
        EntityHandler<T> handler = get().entitiesHandlers.get(clazz);
        if (handler != null) {
            return handler.load(ids);
        }
        return null;
    }

    /**
     * save receives what setData is given. load receives the ids passed to getData and returns
     * whatever type that call site expects.
     */
    public interface EntityHandler<T> {
        void save(T data);
        <N> N load(Integer... ids);
    }

}
