/*
 * Models one widget placed on a monitoring view frame, such as a clock, events list, map, video,
 * button or matrix, and moves its settings between memory and the MONITEMS table and its side
 * tables. An item is built either empty from an ItemType, with defaults chosen by type, or from a
 * MONITEMS row; the row constructor leaves the access point, employee, zone, tab and plan-catalog
 * collections empty, so readSubDataFromSql must run after it. saveToSql updates or inserts the
 * main row and then rewrites the side tables. saveLinkToSql, saveAlarmMatrixToSql and
 * saveStorageDeviceObjectsMatrixToSql are separate calls that use the current monItemId, so they
 * only reach stored rows after saveToSql has assigned one. Image bytes for some types arrive
 * asynchronously through the Cache and are announced to registered listeners on new threads, and
 * static helpers delete a frame's items and detach ON_MONBUTTON event conditions from deleted
 * buttons.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosStorageDeviceDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.SqlQueryHelper;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.MonViewsRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.event.cond.CondType;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.EventTypeFilterPanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

public class MonItem {

    /**
     * Event-type repository used to fill, decode and encode the event filter. It is assigned in
     * the instance initializer, which Java runs before either constructor body, so both
     * constructors can already call it.
     */
    EventsTypeRepo repo;

    {
        repo = RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class);
    }

    /**
     * Auto-hide timer given to items built by the ItemType constructor; items read from a row keep
     * the stored AUTOHIDE_TIMER instead.
     */
    public static final int AUTOHIDE_DEFAULT_TIMER = 60;

    /**
     * Kinds of monitoring item. Each constant supplies an icon file, two capability flags and a
     * localized tooltip. The constant name is what saveToSql writes to the TYPE column and what
     * the row constructor turns back with valueOf, so renaming a constant makes stored rows of
     * that type unreadable.
     */
    public enum ItemType {

        /**
         * Neither exports nor imports events.
         */
        CLOCK("monitoringV3-clock.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }


            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Clock");
            }
        },
        PHOTO("monitoringV3-photo-emp.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }


            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Photo");
            }
        },
        EVENTS_LIST("monitoringV3-events-list.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.EvList");
            }
        },
        MAP("icon-tab-plan.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Map");
            }
        },
        VIDEO("monitoringV3-video.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Video");
            }
        },
        EMP_INFO("monitoringV3-emp-info.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.EmpInfo");
            }
        },
        TEXT_PANEL("monitoringV3-text-panel.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.TextPanel");
            }
        },
        /**
         * Exports events but cannot import them; new items of this type start with ACCESS_POINT as
         * their event source.
         */
        ACCESS_POINT_LIST("monitoringV3-access-point-list.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.APList");
            }
        },
        WAYBILL("monitoringV3-waybill.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Waybill");
            }
        },
        IMAGE("monitoringV3-image.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Image");
            }
        },
        EMPLOCATION_TABLE("monitoringV3-emplocation-table.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.EmpLocation");
            }
        },
        ALARM_MATRIX("monitoringV3-alarm-matrix.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.AlarmMatrix");
            }
        },
        /**
         * Imports events but exports none.
         */
        BUTTON("monitoringV3-button.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Button");
            }
        },
        MAGNETIC_BOARD("monitoringV3-magnetic-board.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.MagneticBoard");
            }
        },
        /**
         * Uses the same icon file as VIDEO, so both kinds show the same picture.
         */
        FG_PHOTO("monitoringV3-video.gif") {
            @Override
            public boolean canExportEvents() {
                return true;
            }

            @Override
            public boolean canImportEvents() {
                return true;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.FgPhoto");
            }
        },
        COUNT_EMPS_ZONE("monitoringV3-count-emps-zone.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.CountEmpsZone");
            }
        },
        LOCATION_EMPS_ZONE("monitoringV3-location-emps-zone.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.LocationEmpsZone");
            }
        },
        KEY_LOCKER("monitoringV3-keylocker.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.KeyLocker");
            }
        },
        /**
         * The only constant whose icon path ends in .svg, so the enum constructor loads it through
         * the flat-SVG loader.
         */
        PASS_COUNTER("toolicon-allowpass.svg") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.PassCounter");
            }
        },
        /**
         * Its tooltip text also names the item in the user log entries written when such items are
         * added, updated or deleted.
         */
        ECOS_EQUIPMENT("monitoringV3-ecos.gif") {
            @Override
            public boolean canExportEvents() {
                return false;
            }

            @Override
            public boolean canImportEvents() {
                return false;
            }

            @Override
            public String getToolTip() {
                return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.StorageDevices");
            }
        };

        /**
         * Colour icon loaded once per constant when the enum class initializes.
         */
        private ImageIcon icon;
        /**
         * Greyscale copy of icon that keeps the original alpha; getColorIcon tints this copy
         * rather than the colour icon.
         */
        private BufferedImage bandwIcon;
        /**
         * Set only at the end of the constructor, so it stays false when the path is empty and
         * getColorIcon then returns null.
         */
        private boolean bandwIconLoaded = false;

        /**
         * Loads the icon and bakes its greyscale copy once, pixel by pixel, so that later tinting
         * only has to scale one grey value per pixel.
         */
        private ItemType(String iconPath) {
            if (iconPath.isEmpty()) {
                return;
            }

            // Paths ending in .svg go through the flat-SVG loader, all other paths through the
            // plain image loader.
            icon = iconPath.endsWith(".svg") ? Common.createFlatSVGIcon(iconPath, Common.IconType.NORMAL) : Common.createImageIcon(iconPath);
            // An ARGB buffer of the icon's size is needed so each pixel can be read and rewritten
            // with getRGB and setRGB.
            bandwIcon = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            // Draws the icon at the origin; the lambda is only the ImageObserver that drawImage
            // requires.
            bandwIcon.createGraphics().drawImage(icon.getImage(), 0, 0, (img, infoflags, x, y, width, height) -> true);
            for (int i = 0; i < bandwIcon.getWidth(); i++) {
                for (int j = 0; j < bandwIcon.getHeight(); j++) {
                    int pixel = bandwIcon.getRGB(i, j);
                    // The alpha byte is kept in place, still in bits 24 to 31, so transparency
                    // survives the conversion.
                    int a = pixel & 0xFF000000;
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    // The three weights add up to 255, so white (255, 255, 255) stays 255, while
                    // pure red gives 77 * 255 / 255 = 77 and pure green gives 150.
                    int grey = (77 * r + 150 * g + 28 * b) / 255;
                    // The same grey goes into all three colour channels. The alpha field and the
                    // shifted greys occupy disjoint bits, so adding them gives the same result as
                    // or-ing them.
                    pixel = a + (grey << 16) + (grey << 8) + grey;
                    bandwIcon.setRGB(i, j, pixel);
                }
            }
            bandwIconLoaded = true;
        }

        public ImageIcon getIcon() {
            return icon;
        }

        /**
         * Tints the greyscale icon with c by scaling each pixel: the alpha by c's alpha and each
         * colour channel by the pixel's grey level. For a grey of 128 and c = (255, 0, 0, 255) the
         * result pixel is (alpha, 128, 0, 0). A new image is built on every call and nothing is
         * cached, so callers that redraw often pay for a full pass each time.
         */
        public BufferedImage getColorIcon(Color c) {
            if (!bandwIconLoaded) {
                return null;
            }

            BufferedImage result = new BufferedImage(bandwIcon.getWidth(), bandwIcon.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < bandwIcon.getWidth(); i++) {
                for (int j = 0; j < bandwIcon.getHeight(); j++) {
                    int pixel = bandwIcon.getRGB(i, j);
                    // Unsigned source alpha scaled by the tint's alpha; a fully opaque pixel under
                    // a tint alpha of 128 gives 255 * 128 / 255 = 128.
                    int a = ((pixel >> 24) & 0xff) * c.getAlpha() / 255;
                    // All three colour channels of the greyscale copy hold the same value, so the
                    // blue byte serves as the grey level.
                    int grey = pixel & 0xff;
                    int r = grey * c.getRed() / 255;
                    int g = grey * c.getGreen() / 255;
                    int b = grey * c.getBlue() / 255;
                    pixel = (a << 24) + (r << 16) + (g << 8) + b;
                    result.setRGB(i, j, pixel);
                }
            }
            return result;
        }

        /**
         * Every constant overrides all three abstract methods, so a new constant must supply its
         * own answers.
         */
        public abstract boolean canExportEvents();

        public abstract boolean canImportEvents();

        public abstract String getToolTip();

    }

    /**
     * Where an item takes its events from: nowhere, its access points in monItemAPs, or the item
     * linked through evSourceItem. Stored by name in EVSOURCE_TYPE.
     */
    public enum EvSourceType {
        NONE, ACCESS_POINT, OTHER_ITEM
    }

    /**
     * How a VIDEO item chooses its camera. isCorrectEvSource rejects NONE, requires a selected
     * server for FIXED, and applies the event-source rules only for EVENTS.
     */
    public enum VideoSource {
        NONE, EVENTS, FIXED
    }

    public enum PlanCatalogAccess {
        ALL, SELECTED
    }

    /**
     * Stored by name in IMAGE_TYPE; a stored name not in this enum reads back as FIXED, and
     * isCorrectImage requires binData only for FIXED.
     */
    public enum ImageType {
        FIXED,
        PERSONALIMG
    }

    /**
     * Database id of the MONITEMS row, or -1 while unsaved; saveToSql inserts a new row when it is
     * -1. equals and hashCode use only this id, so an item's hash changes when a save assigns it.
     */
    private int monItemId;
    private final ItemType type;
    /**
     * Position and size on the frame, read and written together as a Rectangle through getBorders
     * and setBorders.
     */
    private int x, y, width, height;

    private EvSourceType evSourceType;
    /**
     * Id of the source item, -1 for none. This is the value kept in the database, while
     * evSourceItem is the resolved object set by setEvSourceItem or fillEvSourceItemByID.
     */
    private int evSourceItemId;
    /**
     * Resolved source item; null after loading from a row until fillEvSourceItemByID finds the
     * matching item.
     */
    private MonItem evSourceItem;
    /**
     * Event types the item accepts. Stored as a bitset mask produced by the repository.
     */
    private Set<EventType> evSourceFilter;
    private VideoSource videoSource;
    private VideoChannel channel;
    /**
     * Access point ids. A list, so the order of the default device query is kept and the save
     * writes them in that order, each row with the same monItemAPsDir.
     */
    public List<Integer> monItemAPs;
    /**
     * Single direction written with every access point row. readSubDataFromSql sets 14 when there
     * are no rows or the rows disagree, otherwise the shared stored value.
     */
    public int monItemAPsDir;
    /**
     * Employee and zone ids; public and replaced wholesale by their setters, so holders of the old
     * set no longer see the item's set.
     */
    public Set<Integer> monItemEmps;
    public Set<Integer> monItemZones;
    /**
     * Text for text panels and the column spec for events lists. When read from a row, a value
     * starting with $ is replaced by the resource text named after the $.
     */
    private String tpFormat;
    private boolean oprPanel;
    private boolean redWarning;
    private boolean associatedEmp;
    private boolean apRestricted;
    private int fontSize;
    private boolean processHtml;
    private boolean autoHideEnabled;
    private int autoHideTimer;

    // ImageItem-specific settings
    private byte[] binData;
    /**
     * binDataLoaded tells addBinDataLoadListener whether to call a new listener at once;
     * binDataChanged marks edits that saveToSql must write and that a late cache result must not
     * overwrite.
     */
    private boolean binDataLoaded;
    private boolean binDataChanged;
    /**
     * Registered load listeners; every access is synchronized on the list itself.
     */
    private final List<ActionListener> binDataLoadListeners = new ArrayList<>();
    private DisplayCond displayCond;
    private int delay;
    /**
     * Bit field stored and read as FLAGS; no bit is interpreted in this class.
     */
    private int flags;
    /**
     * Cells per row for both alarm matrices and storage-device matrices; both types persist it in
     * ALARM_MATRIX_WIDTH.
     */
    private int horizontalCellNumber;
    /**
     * Stays null for non-button items built by the ItemType constructor; saveToSql then stores
     * NONE.
     */
    ButtonAction buttonAction;
    private String buttonCmd;

    /**
     * Actions a BUTTON item can run. TRIGGER_EVENT is not taken from ACTION_TYPE on load but
     * derived from an EVCOND row of type ON_MONBUTTON whose PARAM1 holds the item's id.
     */
    public static enum ButtonAction {
        NONE, EXEC_CMD, EVAC_REPORT, RESET_LOCATION, TRIGGER_EVENT, CUSTOM0;

        /**
         * CUSTOM0's label comes from the MISC_MONBUTTON_CUSACTION0 global setting, every other
         * label from a string resource keyed by the constant name.
         */
        @Override
        public String toString() {
            if (this == CUSTOM0) {
                return Globals.get().getString("MISC_MONBUTTON_CUSACTION0");
            } else {
                return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.Button.Action." + name());
            }
        }

        /**
         * Returns the actions in a LinkedHashSet so iteration follows insertion order. CUSTOM0 is
         * included only when its global label is non-empty, so an unlabelled custom action is left
         * out.
         */
        public static Set<ButtonAction> getAllSupported() {
            Set<ButtonAction> r = new LinkedHashSet<>();
            r.add(NONE);
            r.add(EXEC_CMD);
            r.add(EVAC_REPORT);
            r.add(RESET_LOCATION);
            r.add(TRIGGER_EVENT);
            if (!Globals.get().getString("MISC_MONBUTTON_CUSACTION0").isEmpty()) {
                r.add(CUSTOM0);
            }
            return r;
        }
    };
    /**
     * Id of the EVCOND row bound to this button, 0 for none; pushCondData binds it when the item
     * is saved with TRIGGER_EVENT.
     */
    private int iCondId = 0;

    private ImageType imageType = ImageType.FIXED;
    private String empImageName = "";

    /**
     * The tab lists are final and only changed in place. Deleted storage tabs are kept in their
     * own list so saveStorageDeviceObjectsMatrixToSql can delete their rows by id.
     */
    private final List<AlarmMatrixTab> alarmMatrixTabs;
    private final List<StorageDeviceObjectsMatrixTab> storageDeviceObjectsMatrixTabs;
    private final List<StorageDeviceObjectsMatrixTab> deletedStorageDeviceObjectsMatrixTabs;

    /**
     * Plan catalogs of a MAP item. The getter hands out a read-only view and the setter copies
     * into this same set, so the field object never changes.
     */
    private Set<Integer> planCatalogsIds;

    /**
     * Free parameters stored in PARAM1 and PARAM2; a NULL column reads back as null, not as an
     * empty string.
     */
    private String param1;
    private String param2;

    /**
     * Authorisation filter for PASS_COUNTER items, stored as comma-separated constant names in
     * PASS_AUTH.
     */
    public enum PassAuth {
        AUTH,
        NOT_AUTH;

        public String toString() {
            return Common.getStr("MonitoringV3.SqlObjects.MonItem.PassAuth." + name());
        }
    }

    /**
     * Both values by default; the row constructor resets this to empty and adds only names found
     * in the column.
     */
    public EnumSet<PassAuth> passesAuth = EnumSet.allOf(PassAuth.class);

    /**
     * Direction filter for PASS_COUNTER items, stored the same way in PASS_DIRECTION.
     */
    public enum PassDirection {
        IN,
        OUT,
        X;

        public String toString() {
            return Common.getStr("MonitoringV3.SqlObjects.MonItem.PassDirection." + name());
        }
    }

    public EnumSet<PassDirection> passesDirection = EnumSet.allOf(PassDirection.class);

    /**
     * Counting period of a PASS_COUNTER item, stored by name in PERIOD_TYPE; a NULL or unknown
     * name reads back as TODAY.
     */
    public static enum Period {

        TODAY,
        YESTERDAY,
        CURRENT_WEEK,
        LAST_WEEK,
        CURRENT_MONTH,
        LAST_MONTH,
        ALL_TIME,
        FIXED_PERIOD,
        FLOATING_PERIOD;

        @Override
        public String toString() {
            return Common.getStr("PeriodType." + name());
        }
    }

    /**
     * startDay and endDay bound FIXED_PERIOD, and isCorrectDateRange requires startDay not to be
     * after endDay. fromDays and untilDays are stored in PERIOD_DAYS_FROM and PERIOD_DAYS_UNTIL.
     */
    public Date startDay, endDay;
    public int fromDays, untilDays;
    public Period selectedPeriod;

    // creates a new empty monitoring view item
    /**
     * Columns of a new events list: time, access point and event text.
     */
    public static final String DEFAULT_EVENTS_LIST_FORMAT = "{\"d\":["
                    + " {\"n\":\"$Monitoring.EventTable.Header.LogTime\",\"w\":20,\"v\":\"%DATE% %TIME%\"},"
                    + "{\"n\":\"$Monitoring.EventTable.Header.Ap\",\"w\":6,\"v\":\"%APNAME%\"},"
                    + "{\"n\":\"$Monitoring.EventTable.Header.Text\",\"w\":100,\"v\":\"%EVENT%\"}"
                    + "]}";

    /**
     * Builds an unsaved item (id -1) with defaults chosen by type. It queries DEVICES, so it needs
     * a reachable database and shows a fatal error on SQLException. binDataLoaded and
     * binDataChanged both start true, so a listener added later runs at once and the first save
     * writes BINDATA.
     */
    public MonItem(ItemType itemType) {
        monItemId = -1;
        type = itemType;
        x = 0;
        y = 0;
        width = 0;
        height = 0;

        // Access point lists and pass counters start listening to access points, text panels to
        // another item; every other type starts with no source.
        if (type == ItemType.ACCESS_POINT_LIST || type == ItemType.PASS_COUNTER) {
            evSourceType = EvSourceType.ACCESS_POINT;
        } else if (type == ItemType.TEXT_PANEL) {
            evSourceType = EvSourceType.OTHER_ITEM;
        } else {
            evSourceType = EvSourceType.NONE;
        }
        evSourceItemId = -1;
        evSourceItem = null;
        evSourceFilter = new HashSet<>();
        // A new item accepts every event type the repository knows.
        evSourceFilter.addAll(repo.getAllEventsTypes());
        videoSource = VideoSource.NONE;
        channel = new VideoChannel();

        // default for new item - all access points
        monItemAPs = new ArrayList<>();
        // The default selection is every DEVICES row of type DEVICE, in query order.
        try (ResultSet resultSet = SqlConnection.staticQuery("SELECT ID FROM DEVICES WHERE TYPE='DEVICE'")) {
            while (resultSet.next()) {
                monItemAPs.add(resultSet.getInt("ID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        monItemEmps = new HashSet<>();
        monItemZones = new HashSet<>();
        tpFormat = "";

        // fontSize stays 0 unless one of the type checks below sets it; each type matches at most
        // one of them.
        fontSize = 0;
        processHtml = false;
        if (itemType == ItemType.TEXT_PANEL) {
            tpFormat = Common.getStr("Monitoring.EmpTextPanel.DefaultText");
            fontSize = 16;
        }

        if (itemType == ItemType.EVENTS_LIST) {
            // An events list starts with three columns: time, access point name and event text.
            tpFormat = DEFAULT_EVENTS_LIST_FORMAT;
            fontSize = 12;
        }

        // Only EMP_INFO items start with the operator panel enabled.
        oprPanel = itemType == ItemType.EMP_INFO;

        if (itemType == ItemType.EMPLOCATION_TABLE) {
            fontSize = 12;
        }

        if (itemType == ItemType.COUNT_EMPS_ZONE) {
            fontSize = 12;
        }

        // A pass counter starts on TODAY with both dates set to the current moment, so
        // isCorrectDateRange passes even after a switch to FIXED_PERIOD.
        if (itemType == ItemType.PASS_COUNTER) {
            fontSize = 16;
            selectedPeriod = Period.TODAY;
            startDay = new Date();
            endDay = new Date();
        }

        autoHideEnabled = false;
        autoHideTimer = AUTOHIDE_DEFAULT_TIMER;

        redWarning = false;
        associatedEmp = false;
        apRestricted = false;

        displayCond = new DisplayCond();

        // No image yet, but marked loaded and changed, so listeners fire immediately instead of
        // waiting for a cache result that is never requested for new items.
        binData = null;
        binDataLoaded = true;
        binDataChanged = true;

        delay = 0;
        imageType = ImageType.FIXED;
        empImageName = "";

        flags = 0;

        alarmMatrixTabs = new LinkedList<>();
        storageDeviceObjectsMatrixTabs = new LinkedList<>();
        deletedStorageDeviceObjectsMatrixTabs = new LinkedList<>();
        // An alarm matrix starts with one cell per row and a storage-device matrix with five; for
        // every other type horizontalCellNumber stays 0 and is still saved.
        if (type == ItemType.ALARM_MATRIX) {
            horizontalCellNumber = 1;
            fontSize = 12;
        }
        if (type == ItemType.ECOS_EQUIPMENT) {
            horizontalCellNumber = 5;
            fontSize = 12;
        }
        // Only buttons get a non-null action and command here; iCondId 0 means no event condition
        // is bound yet.
        if (type == ItemType.BUTTON) {
            buttonAction = ButtonAction.NONE;
            buttonCmd = "";
            fontSize = 16;
            iCondId = 0;
        }
        if (ItemType.KEY_LOCKER.equals(type)) {
            fontSize = 20;
        }

        planCatalogsIds = new HashSet<>();
    }

    /**
     * Rebuilds an item from the current row of a MONITEMS query; the row must hold every column
     * read here, and an unknown TYPE, EVSOURCE_TYPE, VIDEO_SOURCE, COND_TYPE or vendor-free
     * ACTION_TYPE name makes valueOf throw IllegalArgumentException. For BUTTON items it also
     * queries EVCOND, and for IMAGE and LOCATION_EMPS_ZONE items it starts an asynchronous cache
     * load. Side tables are left empty for readSubDataFromSql.
     */
    public MonItem(ResultSet data) throws SQLException {
        monItemId = data.getInt("ID");
        type = ItemType.valueOf(data.getString("TYPE"));
        x = data.getInt("X");
        y = data.getInt("Y");
        width = data.getInt("WIDTH");
        height = data.getInt("HEIGHT");
        evSourceType = EvSourceType.valueOf(data.getString("EVSOURCE_TYPE"));
        evSourceItemId = data.getInt("EVSOURCE_ITEM_ID");
        evSourceItem = null;
        evSourceFilter = new HashSet<>();
        // EVSOURCE_FILTER holds bitset bytes, which the repository maps back to event types; this
        // is the inverse of the encoding in saveToSql.
        evSourceFilter.addAll(repo.getEventsTypes(BitSet.valueOf(data.getBytes("EVSOURCE_FILTER"))));
        videoSource = VideoSource.valueOf(data.getString("VIDEO_SOURCE"));
        channel = new VideoChannel();
        // Reads the channel from the columns that start with VIDEOCHANNEL_, the prefix saveToSql
        // writes them under.
        channel.setFromSqlRow(data, "VIDEOCHANNEL_", false, false);

        // should be loaded separately
        monItemAPs = new ArrayList<>();
        monItemEmps = new HashSet<>();
        monItemZones = new HashSet<>();

        tpFormat = Common.bytesToStr(data.getBytes("TP_FORMAT"));
        // A stored "$Key" becomes the localized text for Key. isCorrectTPFormat treats a text
        // panel whose format still starts with $ as invalid.
        if (tpFormat.startsWith("$")) {
            tpFormat = Common.getStr(tpFormat.substring(1));
        }
        oprPanel = data.getBoolean("OPR_PANEL");

        // Any AUTOHIDE_ENABLED value other than 1 reads as disabled.
        autoHideEnabled = data.getInt("AUTOHIDE_ENABLED") == 1;
        autoHideTimer = data.getInt("AUTOHIDE_TIMER");
        redWarning = data.getBoolean("RED_WARNING_EVENTS");
        associatedEmp = data.getBoolean("ASSOCIATED_EMP");
        fontSize = data.getInt("FONT_SIZE");
        processHtml = data.getBoolean("PROCESS_HTML");
        apRestricted = data.getBoolean("AP_RESTRICTED");

        displayCond = new DisplayCond();
        displayCond.setDisplayCondType(DisplayCond.DisplayCondType.valueOf(
                data.getString("COND_TYPE")));
        displayCond.setCondSearchFor(Common.bytesToStr(data.getBytes("COND_SEARCH_FOR")));
        displayCond.setCondSearchWhere(Common.bytesToStr(data.getBytes("COND_SEARCH_WHERE")));

        delay = data.getInt("DELAY");
        flags = data.getInt("FLAGS");

        // The image bytes are not part of the row; they stay null, unloaded and unchanged until
        // the cache delivers them or setBinData is called.
        binDataChanged = false;
        binDataLoaded = false;
        binData = null;
        alarmMatrixTabs = new LinkedList<>();
        storageDeviceObjectsMatrixTabs = new LinkedList<>();
        deletedStorageDeviceObjectsMatrixTabs = new LinkedList<>();
        // bin data is fetched asynchronously through the cache
        if (type == ItemType.IMAGE || type == ItemType.LOCATION_EMPS_ZONE) {
            // The callback ignores WILL_FETCH. Any other result is stored only when it is for this
            // item's id and the user has not set new bytes in the meantime, but listeners are told
            // in both cases. For every other item type binDataLoaded stays false, so a listener
            // added to such an item is never called.
            Cache.get().getData(Cache.DataType.MONITEMSBINDATA_HR, monItemId,
                    Cache.UpdateRule.QUERY_LOAD, (dataType, dataId, loadedData) -> {
                        if (loadedData != Cache.WILL_FETCH) {
                            if ((dataType == Cache.DataType.MONITEMSBINDATA_HR)
                                    && (dataId == monItemId) && !binDataChanged) {
                                binData = loadedData;
                            }

                            fireBinDataLoadEvent();
                        }
                    });
        }
        try {
            // A name that is not an ImageType falls back to FIXED instead of aborting the load.
            imageType = ImageType.valueOf(data.getString("IMAGE_TYPE"));
        } catch (IllegalArgumentException xIAE) {
            imageType = ImageType.FIXED;
        }
        empImageName = Common.bytesToStr(data.getBytes("IMAGE_PERSONALIMG_NAME"));
        // Both matrix types read their row width from the same ALARM_MATRIX_WIDTH column.
        if (type == ItemType.ALARM_MATRIX) {
            horizontalCellNumber = data.getInt("ALARM_MATRIX_WIDTH");
        }
        if (type == ItemType.ECOS_EQUIPMENT) {
            horizontalCellNumber = data.getInt("ALARM_MATRIX_WIDTH");
        }
        if (type == ItemType.BUTTON) {
            // A bound ON_MONBUTTON condition overrides the stored ACTION_TYPE: when EVCOND holds
            // one for this id, the action becomes TRIGGER_EVENT whatever the column says.
            iCondId = extractCondData();
            if (iCondId > 0) {
                buttonAction = ButtonAction.TRIGGER_EVENT;
            } else {
                buttonAction = ButtonAction.valueOf(data.getString("ACTION_TYPE"));
            }
            buttonCmd = Common.bytesToStr(data.getBytes("CMD"));
        }

        byte[] bytes;
        bytes = data.getBytes("PARAM1");
        // A NULL column stays null instead of being turned into an empty string.
        param1 = bytes == null ? null : Common.bytesToStr(bytes);
        bytes = data.getBytes("PARAM2");
        param2 = bytes == null ? null : Common.bytesToStr(bytes);

        // Matches the stored name against each Period. "LAST_WEEK" selects LAST_WEEK, while NULL
        // or an unmatched name leaves selectedPeriod null and the check below sets TODAY.
        String periodType = data.getString("PERIOD_TYPE");
        if (periodType != null) {
            Arrays.stream(Period.values())
                    .forEach(item -> {
                        if (periodType.equals(item.name())) {
                            selectedPeriod = item;
                        }
                    });
        }
        if (selectedPeriod == null) {
            selectedPeriod = Period.TODAY;
        }

        startDay = data.getDate("PERIOD_START_DATE");
        endDay = data.getDate("PERIOD_END_DATE");
        fromDays = data.getInt("PERIOD_DAYS_FROM");
        untilDays = data.getInt("PERIOD_DAYS_UNTIL");

        // Starts empty so only names present in the column are set. The text is split on runs of
        // non-word characters; underscore counts as a word character, so "AUTH, NOT_AUTH" yields
        // AUTH and NOT_AUTH.
        passesAuth = EnumSet.noneOf(PassAuth.class);
        String passAuth = data.getString("PASS_AUTH");
        if (passAuth != null) {
            String[] passAuths = passAuth.split("\\W+");
            for (String passA : passAuths) {
                Arrays.stream(PassAuth.values())
                        .forEach(item -> {
                            if (passA.equals(item.name())) {
                                passesAuth.add(item);
                            }
                        });
            }
        }
        // Parsed like the auth column; a NULL column leaves an empty set, which isCorrectPassType
        // rejects for pass counters.
        passesDirection = EnumSet.noneOf(PassDirection.class);
        String passDirection = data.getString("PASS_DIRECTION");
        if (passDirection != null) {
            String[] passDirections = data.getString("PASS_DIRECTION").split("\\W+");
            for (String passDir : passDirections) {
                Arrays.stream(PassDirection.values())
                        .forEach(item -> {
                            if (passDir.equals(item.name())) {
                                passesDirection.add(item);
                            }
                        });
            }
        }
        // Filled for MAP items by readSubDataFromSql.
        planCatalogsIds = new HashSet<>();
    }

    /**
     * Reloads a button's action and command from its MONITEMS row, again letting a bound EVCOND
     * condition force TRIGGER_EVENT. A missing row changes nothing, and any exception, including
     * an unknown ACTION_TYPE, is only logged.
     */
    public void updateButtonAction() {
        try (ResultSet resultSet = SqlConnection.staticQuery("SELECT ACTION_TYPE,CMD FROM MONITEMS WHERE ID=?", getId())) {
            if (resultSet.next()) {
                iCondId = extractCondData();
                if (iCondId > 0) {
                    buttonAction = ButtonAction.TRIGGER_EVENT;
                } else {
                    buttonAction = ButtonAction.valueOf(resultSet.getString("ACTION_TYPE"));
                }
                buttonCmd = Common.bytesToStr(resultSet.getBytes("CMD"));
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Fills the side collections through the given connection. It adds to the existing collections
     * without clearing them, so it is meant to run once, right after the row constructor; a second
     * call would repeat entries in monItemAPs and the tab lists.
     */
    public void readSubDataFromSql(SqlConnection sqlConnection) throws SQLException {
        List<Integer> monItemAPDirs = new LinkedList<>();
        try (ResultSet resultSet = sqlConnection.query(
                "SELECT AP_ID, AP_DIR FROM MONITEMAPS WHERE MONITEM_ID = ?", monItemId)) {
            while (resultSet.next()) {
                monItemAPs.add(resultSet.getInt("AP_ID"));
                monItemAPDirs.add(resultSet.getInt("AP_DIR"));
            }
        }
        // no direction or mixed directions
        if (monItemAPDirs.isEmpty()) {
            monItemAPsDir = 14;
        } else if (new HashSet<>(monItemAPDirs).size() > 1) {
            monItemAPsDir = 14;
        } else {
            // All rows share one direction here: rows [2, 2, 2] give 2, whereas [2, 3] took the
            // branch above and became 14.
            monItemAPsDir = monItemAPDirs.get(0);
        }
        try (ResultSet resultSet = sqlConnection.query(
                "SELECT EMP_ID FROM MONITEMEMPS WHERE MONITEM_ID = ?",
                monItemId)) {
            while (resultSet.next()) {
                monItemEmps.add(resultSet.getInt("EMP_ID"));
            }
        }
        try (ResultSet resultSet = sqlConnection.query(
                "SELECT ZONE_ID FROM MONITEMZONES WHERE MONITEM_ID = ?",
                monItemId)) {
            while (resultSet.next()) {
                monItemZones.add(resultSet.getInt("ZONE_ID"));
            }
        }
        // Tabs are read first and their alarm lines afterwards with one query per tab, so the tab
        // result set is closed before the nested queries run.
        if (type == ItemType.ALARM_MATRIX) {
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT ID, NAME FROM MONITEMALMTABS WHERE MONITEM_ID = ?",
                    monItemId)) {
                while (resultSet.next()) {
                    alarmMatrixTabs.add(new AlarmMatrixTab(resultSet.getInt("ID"), resultSet.getString("NAME"),
                            new ArrayList<>()));
                }
            }
            for (AlarmMatrixTab tab : alarmMatrixTabs) {
                try (ResultSet resultSet = sqlConnection.query(
                        "SELECT ALARMLINE_ID FROM MONITEMALMS WHERE MATRIXTAB_ID = ?",
                        tab.getId())) {
                    while (resultSet.next()) {
                        tab.getAlarms().add(resultSet.getInt("ALARMLINE_ID"));
                    }
                }
            }
        } else if (type.equals(ItemType.MAP)) {
            // A MAP item's selected plan catalogs, read by column position.
            try (ResultSet rs = sqlConnection.query("SELECT catalog_id FROM monitem_planfloors WHERE item_id=?", monItemId)) {
                while (rs.next()) {
                    planCatalogsIds.add(rs.getInt(1));
                }
            }
        }
        // Rows with a negative device id and no vendor become placeholder tabs without a device.
        // Other rows are kept only when the vendor is ECOS and the holder returns the device;
        // dropped rows are not in either list, so saveStorageDeviceObjectsMatrixToSql leaves them
        // in the table untouched.
        if (type == ItemType.ECOS_EQUIPMENT) {
            try (ResultSet resultSet = sqlConnection.query(
                    "SELECT ID, STORAGE_DEVICE_ID, SYSTEM_TYPE FROM MONITEMSTORAGESTABS WHERE MONITEM_ID = ?",
                    monItemId)) {
                while (resultSet.next()) {
                    int tabId = resultSet.getInt("ID");
                    int storageDeviceId = resultSet.getInt("STORAGE_DEVICE_ID");
                    String storageDeviceVendorString = resultSet.getString("SYSTEM_TYPE");

                    if (storageDeviceId < 0 && storageDeviceVendorString == null) {
                        // create an abandoned tab for empty vendor and not filled
                        storageDeviceObjectsMatrixTabs.add(new StorageDeviceObjectsMatrixTab(tabId, null));
                    } else {
                        // A vendor string that is not a Vendor name makes valueOf throw, which
                        // ends the whole sub-data read.
                        StorageDeviceOverviewData.Vendor storageDeviceVendor =
                                StorageDeviceOverviewData.Vendor.valueOf(storageDeviceVendorString);

                        if (storageDeviceVendor == StorageDeviceOverviewData.Vendor.ECOS) {
                            Optional<EcosDeviceOverviewData> deviceOpt =
                                    EcosStorageDeviceDataHolderOperatorRightsAware
                                            .getInstance().findById(storageDeviceId);

                            // A device the holder does not return is skipped, so its tab does not
                            // appear in the item.
                            if (deviceOpt.isPresent()) {
                                EcosDeviceOverviewData device = deviceOpt.get();
                                storageDeviceObjectsMatrixTabs.add(new StorageDeviceObjectsMatrixTab(tabId, device));
                            } // nonexistent device -> skip
                        }
                    }
                }
            }
        }
    }

    /**
     * Type plus bounds, e.g. "CLOCK at {10, 20, 100, 50}" for a clock at (10, 20) sized 100 by 50.
     */
    public String toString() {
        return type + " at {" + x + ", " + y + ", " + width + ", " + height + "}";
    }

    /**
     * Copies settings from source while keeping this item's id, type and event-source link. Id
     * collections are copied element by element, but channel, evSourceFilter and binData are
     * shared references, so a later setFilterValue on one item changes the other too. Tabs,
     * horizontalCellNumber, iCondId, passes and period fields are not copied.
     */
    public void copyFromItemExceptLink(MonItem source) {
        channel = source.channel;
        evSourceFilter = source.evSourceFilter;
        evSourceType = source.evSourceType;
        videoSource = source.videoSource;
        fontSize = source.fontSize;
        processHtml = source.processHtml;
        associatedEmp = source.associatedEmp;
        redWarning = source.redWarning;
        oprPanel = source.oprPanel;
        autoHideTimer = source.autoHideTimer;
        autoHideEnabled = source.autoHideEnabled;
        tpFormat = source.tpFormat;
        apRestricted = source.apRestricted;
        // The display condition is copied field by field into this item's own object rather than
        // shared.
        getDisplayCond().setDisplayCondType(source.getDisplayCond().getDisplayCondType());
        getDisplayCond().setCondSearchFor(source.getDisplayCond().getCondSearchFor());
        getDisplayCond().setCondSearchWhere(source.getDisplayCond().getCondSearchWhere());
        binData = source.binData;
        imageType = source.imageType;
        empImageName = source.empImageName;
        delay = source.delay;
        flags = source.flags;
        buttonAction = source.getButtonAction();
        buttonCmd = source.getButtonCmd();

        param1 = source.getParam1();
        param2 = source.getParam2();

        // Position and size are copied as well, so the target ends up at the source's place on the
        // frame.
        setBorders(source.getBorders());
        monItemAPs.clear();
        monItemAPs.addAll(source.monItemAPs);
        monItemEmps.clear();
        monItemEmps.addAll(source.monItemEmps);
        monItemZones.clear();
        monItemZones.addAll(source.monItemZones);
        planCatalogsIds.clear();
        planCatalogsIds.addAll(source.planCatalogsIds);
    }

    /**
     * Marks the item as unsaved so the next saveToSql inserts a new row; rows stored under the old
     * id are not touched here.
     */
    public void resetId() {
        monItemId = -1;
    }

    public int getId() {
        return monItemId;
    }

    public ItemType getItemType() {
        return type;
    }

    /**
     * Returns a fresh Rectangle, so changing it does not move the item; setBorders must be called.
     */
    public Rectangle getBorders() {
        return new Rectangle(x, y, width, height);
    }

    public void setBorders(Rectangle borders) {
        x = borders.x;
        y = borders.y;
        width = borders.width;
        height = borders.height;
    }

    public EvSourceType getEvSourceType() {
        return evSourceType;
    }

    public void setEvSourceType(EvSourceType eventSourceType) {
        evSourceType = eventSourceType;
    }

    public MonItem getEvSourceItem() {
        return evSourceItem;
    }

    /**
     * Keeps the id in step with the object; an unsaved source still gives -1, which is why
     * saveLinkToSql recomputes the id at save time.
     */
    public void setEvSourceItem(MonItem item) {
        evSourceItem = item;
        if (item == null) {
            evSourceItemId = -1;
        } else {
            evSourceItemId = item.monItemId;
        }
    }

    /**
     * Resolves evSourceItemId against the given items; the first item with an equal id wins, and
     * when none matches evSourceItem keeps its current value.
     */
    public void fillEvSourceItemByID(List<MonItem> items) {
        for (MonItem item : items) {
            if (item.monItemId == evSourceItemId) {
                evSourceItem = item;
                break;
            }
        }
    }

    public boolean getFilterValue(EventType type) {
        return evSourceFilter.contains(type);
    }

    public void setFilterValue(EventType type, boolean value) {
        if (value) {
            evSourceFilter.add(type);
        } else {
            evSourceFilter.remove(type);
        }
    }

    /**
     * Returns the live set, so changes by the caller change this item's filter; setFilterMask
     * likewise keeps the given set itself.
     */
    public Set<EventType> getFilterMask() {
        return evSourceFilter;
    }

    public void setFilterMask(Set<EventType> value) {
        evSourceFilter = value;
    }
    
    /**
     * Builds a LogFilter from the current filter set at call time; later filter changes need a new
     * call.
     */
    public LogFilter createLogFilter() {
        return EventTypeFilterPanel.createLogFilter(evSourceFilter);
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSource source) {
        videoSource = source;
    }

    public VideoChannel getVideoChannel() {
        return channel;
    }

    public void setVideoChannel(VideoChannel vChannel) {
        channel = vChannel;
    }

    /**
     * Live set; edits through it change what saveToSql writes.
     */
    public Set<Integer> getMonItemEmps() {
        return monItemEmps;
    }

    public void setMonItemEmps(Set<Integer> empSet) {
        monItemEmps = empSet;
    }

    public Set<Integer> getMonItemZones() {
        return monItemZones;
    }

    public void setMonItemZones(Set<Integer> zonesSet) {
        monItemZones = zonesSet;
    }

    public String getTPFormat() {
        return tpFormat;
    }

    public boolean getOPRPanel() {
        return oprPanel;
    }

    public int getAutoHideTimer() {
        return autoHideTimer;
    }

    public boolean getAutoHideEnabled() {
        return autoHideEnabled;
    }

    public boolean getRedWarning() {
        return redWarning;
    }

    public boolean getAssociatedEmp() {
        return associatedEmp;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean getProcessHtml() {
        return processHtml;
    }

    public boolean getApRestricted() {
        return apRestricted;
    }

    // These properties are for ImageItem
    public byte[] getBinData() {
        // Null both before the cache has delivered the bytes and when the item has no image, so
        // callers that need the bytes should wait for a bin-data load listener.
        return binData;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public String getEmpImageName() {
        return empImageName;
    }

    public int getDelay() {
        return delay;
    }

    public int getFlags() {
        return flags;
    }

    //These properties are for Alarm Matrix and storage device matrix
    public int getHorizontalCellNumber() {
        return horizontalCellNumber;
    }

    public void setHorizontalCellNumber(int horizontalCellNumber) {
        this.horizontalCellNumber = horizontalCellNumber;
    }

    public List<AlarmMatrixTab> getAlarmMatrixTabs() {
        return alarmMatrixTabs;
    }

    public List<StorageDeviceObjectsMatrixTab> getStorageDeviceObjectsMatrixTabs() {
        return storageDeviceObjectsMatrixTabs;
    }

    public List<StorageDeviceObjectsMatrixTab> getDeletedStorageDeviceObjectsMatrixTabs() {
        return deletedStorageDeviceObjectsMatrixTabs;
    }


    public ButtonAction getButtonAction() {
        return buttonAction;
    }

    public void setButtonAction(ButtonAction action) {
        buttonAction = action;
    }

    public String getButtonCmd() {
        return buttonCmd;
    }

    public void setButtonCmd(String cmd) {
        buttonCmd = cmd;
    }

    /**
     * Chooses the condition that pushCondData binds on the next save; nothing reaches EVCOND until
     * saveToSql runs with TRIGGER_EVENT.
     */
    public void setCondIdTemp(int iCondIdTempArg) {
        iCondId = iCondIdTempArg;
    }

    public int getCondId() {
        return iCondId;
    }

    /**
     * Marking the bytes as changed makes saveToSql write BINDATA on update and stops a late cache
     * result from replacing them.
     */
    public void setBinData(byte[] binData) {
        this.binData = binData;
        binDataChanged = true;
    }

    public void setImageType(ImageType imageTypeArg) {
        imageType = imageTypeArg;
    }

    public void setEmpImageName(String name) {
        empImageName = name;
    }

    public void setTPFormat(String format) {
        tpFormat = format;
    }

    public void setOPRPanel(boolean enabled) {
        oprPanel = enabled;
    }

    public void setRedWarning(boolean enabled) {
        redWarning = enabled;
    }

    public void setAssociatedEmp(boolean enabled) {
        associatedEmp = enabled;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setProcessHtml(boolean processHtml) {
        this.processHtml = processHtml;
    }

    public void setAutoHideTimer(int value) {
        autoHideTimer = value;
    }

    public void setAutoHideEnabled(boolean enabled) {
        autoHideEnabled = enabled;
    }

    public void setApRestricted(boolean value) {
        apRestricted = value;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public DisplayCond getDisplayCond() {
        return displayCond;
    }

    public void setDisplayCond(DisplayCond displayCond) {
        this.displayCond = displayCond;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getParam2() {
        return param2;
    }

    /**
     * The unmodifiable view reflects later calls to setPlanCatalogsIds, because it wraps the same
     * set.
     */
    public Set<Integer> getPlanCatalogsIds() {
        return Collections.unmodifiableSet(planCatalogsIds);
    }

    /**
     * Copies the given ids into the existing set. Passing this item's own getPlanCatalogsIds view
     * would leave it empty, since the view shows the clear before addAll reads it.
     */
    public void setPlanCatalogsIds(Set<Integer> planCatalogsIds) {
        this.planCatalogsIds.clear();
        this.planCatalogsIds.addAll(planCatalogsIds);
    }

    /**
     * Writes the item under frame monFrameId. It builds the column list, checks that a stored id
     * still exists, updates or inserts the row, fixes the button's EVCOND binding, then deletes
     * and rewrites the access point, employee and zone rows and, for maps, the plan-catalog rows.
     * Tabs and the event-source link need their own save calls.
     */
    public void saveToSql(SqlConnection sqlConnection, int monFrameId) throws SQLException {
        SqlQueryHelper helper = new SqlQueryHelper();
        helper.addString("TYPE", type.name());
        helper.add("X", x);
        helper.add("Y", y);
        helper.add("WIDTH", width);
        helper.add("HEIGHT", height);
        helper.addString("EVSOURCE_TYPE", evSourceType.name());
        // The filter is encoded as bitset bytes, which the row constructor decodes with the same
        // repository.
        helper.addBinary("EVSOURCE_FILTER", repo.getBitsetMask(evSourceFilter).toByteArray());
        helper.addString("VIDEO_SOURCE", videoSource.name());
        // The channel's server id is read here, so the channel and its server must be non-null
        // when saving.
        helper.add("VIDEOCHANNEL_SERVER_ID", channel.getServer().getId());
        helper.addBinary("VIDEOCHANNEL_PARAM1", Common.strToBytes(channel.getParam1()));
        helper.addBinary("VIDEOCHANNEL_PARAM2", Common.strToBytes(channel.getParam2()));
        helper.addBinary("VIDEOCHANNEL_PARAM3", Common.strToBytes(channel.getParam3()));
        helper.add("MONFRAMEID", monFrameId);
        helper.addBinary("TP_FORMAT", Common.strToBytes(tpFormat));
        helper.add("OPR_PANEL", oprPanel ? 1 : 0);
        helper.add("AUTOHIDE_ENABLED", autoHideEnabled ? 1 : 0);
        helper.add("AUTOHIDE_TIMER", autoHideTimer);
        helper.add("RED_WARNING_EVENTS", redWarning ? 1 : 0);
        helper.add("ASSOCIATED_EMP", associatedEmp ? 1 : 0);
        helper.add("FONT_SIZE", fontSize);
        helper.add("PROCESS_HTML", processHtml ? 1 : 0);
        helper.add("AP_RESTRICTED", apRestricted ? 1 : 0);
        helper.addString("COND_TYPE", displayCond.getDisplayCondType().name());
        helper.addString("COND_SEARCH_FOR", displayCond.getCondSearchFor());
        helper.addString("COND_SEARCH_WHERE", displayCond.getCondSearchWhere());
        helper.add("DELAY", delay);
        helper.add("FLAGS", flags);
        // Saved for every type, as 0 when the type does not use it.
        helper.add("ALARM_MATRIX_WIDTH", horizontalCellNumber);

        // A null action is stored as NONE and a null command as an empty string, so non-button
        // items still fill both columns.
        helper.addString("ACTION_TYPE", buttonAction != null ? buttonAction.name() : ButtonAction.NONE.name());
        helper.addString("CMD", buttonCmd == null ? "" : buttonCmd);

        helper.addString("PARAM1", param1 == null ? null : param1);
        helper.addString("PARAM2", param2 == null ? null : param2);

        // These values carry their own single quotes, or the bare word NULL when absent. For
        // example passesAuth {AUTH, NOT_AUTH} becomes 'AUTH, NOT_AUTH', the comma-separated form
        // the row constructor splits back.
        helper.add("IMAGE_TYPE", "'" + imageType.name() + "'");
        helper.addString("IMAGE_PERSONALIMG_NAME", empImageName);
        helper.add("PASS_AUTH", passesAuth.stream().map(Enum::name)
                .collect(Collectors.joining(", ", "'", "'")));
        helper.add("PASS_DIRECTION", passesDirection.stream().map(Enum::name)
                .collect(Collectors.joining(", ", "'", "'")));
        helper.add("PERIOD_TYPE", selectedPeriod != null ? "'" + selectedPeriod.name() + "'" : "NULL");
        helper.add("PERIOD_START_DATE", startDay != null ? "'" + Common.formatDate(startDay) + "'" : "NULL");
        helper.add("PERIOD_END_DATE", endDay != null ? "'" + Common.formatDate(endDay) + "'" : "NULL");
        helper.add("PERIOD_DAYS_FROM", fromDays);
        helper.add("PERIOD_DAYS_UNTIL", untilDays);

        // View name for user log entries, "?" when the frame has none.
        String viewName = RepositoryProvider.getInstance().getRepository(MonViewsRepository.class).getNameByFrameId(monFrameId).orElse("?");

        String query;
        // An id whose row has disappeared is reset to -1, so the item is inserted afresh instead
        // of updating nothing.
        if (monItemId != -1) {
            try (ResultSet resultSet = sqlConnection.query("SELECT ID FROM MONITEMS WHERE ID = ?", monItemId)) {
                if (!resultSet.next()) {
                    monItemId = -1;
                }
            }
        }
        if (monItemId != -1) {
            // On update, image bytes are written only when changed, together with a new timestamp
            // from Cache.genTs.
            if (binDataChanged) {
                helper.addBinary("BINDATA", binData);
                helper.add("BINDATA_TS", Cache.genTs());
            }

            boolean needUpdate = true;
            // For storage-device items the stored state is loaded into a temporary item and
            // compared with fullEquals; when nothing differs the UPDATE and its user log entry are
            // skipped. The temporary item's deleted-tab list is always empty, so a pending tab
            // deletion makes the two differ.
            if (type == ItemType.ECOS_EQUIPMENT) {
                try (ResultSet resultSet = sqlConnection.query("SELECT * FROM MONITEMS WHERE ID=" + monItemId)) { // it's ok, so as monItemId is int
                    if (resultSet.next()) { // correct update of the item requires the current old state
                        MonItem monItem = new MonItem(resultSet);
                        monItem.readSubDataFromSql(sqlConnection);
                        if (fullEquals(monItem)) {
                            needUpdate = false;
                        }
                    }
                }
            }
            if (needUpdate) {
                // The column list is used as name = value pairs with the id placed in the WHERE
                // clause.
                query = String.format("UPDATE MONITEMS SET %s WHERE ID = %d", helper.getNameValuePairs(), monItemId);
                sqlConnection.update(query, helper.getParams());
                if (type == ItemType.ECOS_EQUIPMENT) {
                    UserLog.log(Common.getStr("UserLog.MonItem.Updated", type.getToolTip(), viewName));
                }
            }
        }

        // An insert always writes the image bytes and a timestamp, then reads back the new auto id
        // that the side-table rows below need.
        if (monItemId == -1) {
            helper.addBinary("BINDATA", binData);
            helper.add("BINDATA_TS", Cache.genTs());

            query = String.format("INSERT INTO MONITEMS (%s) VALUES (%s)",
                    helper.getNames(),
                    helper.getValues());
            sqlConnection.update(query, helper.getParams());
            if (type == ItemType.ECOS_EQUIPMENT) {
                UserLog.log(Common.getStr("UserLog.MonItem.Added", type.getToolTip(), viewName));
            }

            monItemId = sqlConnection.queryLastAutoId("MONITEMS");
        }

        // Only items with a real id touch EVCOND: a TRIGGER_EVENT button binds its condition,
        // every other item clears any ON_MONBUTTON condition pointing at its id. Both helpers use
        // their own connections, separate from sqlConnection.
        if (monItemId > 0) {
            if (ButtonAction.TRIGGER_EVENT.equals(buttonAction)) {
                pushCondData();
            } else { // unbind any trigger condition when the button action is not an event trigger
                removeMonButtonCondBinding();
            }
        }

        // Access point rows are rewritten from scratch, split by PersonalTab.batches with a size
        // of 1000 into multi-row INSERT statements, each row carrying monItemAPsDir.
        query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = " + monItemId;
        sqlConnection.update(query);
        final String startQueryMonItem = "INSERT INTO MONITEMAPS (MONITEM_ID, AP_ID, AP_DIR) VALUES ";
        if (!monItemAPs.isEmpty()) {
            int batchSize = 1000;
            List<List<Integer>> batchesList = PersonalTab.batches(monItemAPs, batchSize).toList();
            for (List<Integer> idsList : batchesList) {
                StringBuilder queryBuilder = new StringBuilder(startQueryMonItem);
                idsList.forEach(apId -> {
                    queryBuilder.append("(").append(monItemId).append(", ").append(apId).append(", ").append(monItemAPsDir).append(")").append(",");
                });
                // Drops the comma after the last tuple, so "(5, 7, 2),(5, 8, 2)," becomes "(5, 7,
                // 2),(5, 8, 2)".
                queryBuilder.deleteCharAt(queryBuilder.length() - 1);
                sqlConnection.update(queryBuilder.toString());
            }
        }

        // Employees and zones are rewritten with one INSERT per id.
        query = "DELETE FROM MONITEMEMPS WHERE MONITEM_ID = " + monItemId;
        sqlConnection.update(query);
        for (Integer monItemEmp : monItemEmps) {
            helper = new SqlQueryHelper();
            helper.add("MONITEM_ID", monItemId);
            helper.add("EMP_ID", monItemEmp);
            query = String.format("INSERT INTO MONITEMEMPS (%s) VALUES (%s)",
                    helper.getNames(),
                    helper.getValues());
            sqlConnection.update(query, helper.getParams());
        }

        query = "DELETE FROM MONITEMZONES WHERE MONITEM_ID = " + monItemId;
        sqlConnection.update(query);
        for (Integer monItemZone : monItemZones) {
            helper = new SqlQueryHelper();
            helper.add("MONITEM_ID", monItemId);
            helper.add("ZONE_ID", monItemZone);
            query = String.format("INSERT INTO MONITEMZONES (%s) VALUES (%s)",
                    helper.getNames(),
                    helper.getValues());
            sqlConnection.update(query, helper.getParams());
        }
        // Map catalogs are deleted and reinserted in one statement. Duplicate keys are skipped
        // with INSERT IGNORE, or on Postgres with ON CONFLICT DO NOTHING, which is appended only
        // after the trailing comma has been removed.
        if (type.equals(ItemType.MAP)) {
            query = "DELETE FROM monitem_planfloors WHERE item_id=?";
            sqlConnection.update(query, monItemId);
            if (!planCatalogsIds.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                if (SqlConnectionFactory.getDbmsType().isPostgres()) {
                    sb.append("INSERT INTO monitem_planfloors (item_id, catalog_id) VALUES ");
                } else {
                    sb.append("INSERT IGNORE INTO monitem_planfloors (item_id, catalog_id) VALUES ");
                }
                planCatalogsIds.forEach(id -> {
                    sb.append("(").append(monItemId).append(",").append(id).append("),");
                });
                sb.deleteCharAt(sb.length() - 1);
                if (SqlConnectionFactory.getDbmsType().isPostgres()) {
                    sb.append(" ON CONFLICT DO NOTHING");
                }
                sqlConnection.update(sb.toString());
            }
        }
    }

    /**
     * Binds the condition iCondId to this button on a pooled connection. First every other
     * ON_MONBUTTON condition pointing at this button is reset to PARAM1 '0', then the chosen one
     * gets this id; if conditions 4 and 9 both point here and iCondId is 9, condition 4 is reset
     * and 9 keeps the link. Errors are shown in a dialog, not thrown.
     */
    private void pushCondData() {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            StringBuilder sb = new StringBuilder(); // 1st step: unbind other trigger conditions from this button
            sb.append("UPDATE EVCOND SET PARAM1='0'").
                    append(" WHERE PARAM1='").append(monItemId).append("' AND TYPE='").append(CondType.ON_MONBUTTON.name()).
                    append("' AND ID<>").append(iCondId);
            sqlConnection.update(sb.toString());
            sb.setLength(0);
            // 2nd step: bind the selected trigger condition to this button
            sb.append("UPDATE EVCOND SET PARAM1='").append(monItemId).append("' WHERE ID=").append(iCondId).
                    append(" AND TYPE='").append(CondType.ON_MONBUTTON.name()).append("'");
            sqlConnection.update(sb.toString());
        } catch (Exception e) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Returns the id of the first ON_MONBUTTON condition whose PARAM1 holds this item's id, or 0
     * for an unsaved item (id below 1), no match, or a failed query, which also shows an error
     * dialog.
     */
    private int extractCondData() {
        if (monItemId < 1) {
            return 0;
        }
        int condID = 0;
        try (ResultSet resultSet = SqlConnection.staticQuery("SELECT ID FROM EVCOND WHERE PARAM1='" + monItemId + "' AND TYPE='" + CondType.ON_MONBUTTON.name() + "'")) {
            if (resultSet.next()) {
                condID = resultSet.getInt("ID");
            }
        } catch (Exception e) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        }
        return condID;
    }

    /**
     * Detaches every ON_MONBUTTON condition from this item; unsaved items have nothing to detach
     * and return at once.
     */
    private void removeMonButtonCondBinding() {
        if (monItemId < 1) {
            return;
        }
        try {
            SqlConnection.staticUpdate("UPDATE EVCOND SET PARAM1='0' WHERE PARAM1='" + monItemId + "' AND TYPE='" + CondType.ON_MONBUTTON.name() + "'");
        } catch (Exception e) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        }
    }

    /**
     * Recomputes the source id from the linked object at save time, since the source may only have
     * received its id during this save round. It therefore has to run after saveToSql of both
     * items.
     */
    public void saveLinkToSql(SqlConnection sqlConnection) throws SQLException {
        if (evSourceItem == null) {
            evSourceItemId = -1;
        } else {
            evSourceItemId = evSourceItem.monItemId;
        }

        String query = "UPDATE MONITEMS SET EVSOURCE_ITEM_ID = " + evSourceItemId + " WHERE ID = " + monItemId;
        sqlConnection.update(query);
    }

    /**
     * Rebuilds the tabs: every tab and alarm row of the item is deleted, then each tab is inserted
     * and gets its new auto id before its alarm rows are inserted under that id. Tab ids therefore
     * change on every save.
     */
    public void saveAlarmMatrixToSql(SqlConnection sqlConnection) throws SQLException {
        if (type != ItemType.ALARM_MATRIX) {
            return;
        }

        //remove all old records
        removeFromSqlAllAlarmMatrixItemTabs(monItemId, sqlConnection);

        //add all new records
        for (AlarmMatrixTab tab : alarmMatrixTabs) {
            sqlConnection.update("INSERT INTO MONITEMALMTABS (MONITEM_ID,NAME) VALUES (?, ?)",
                    monItemId, tab.getName());
            tab.setId(sqlConnection.queryLastAutoId("MONITEMALMTABS"));

            for (int alarmId : tab.getAlarms()) {
                sqlConnection.update("INSERT INTO MONITEMALMS (ALARMLINE_ID,MATRIXTAB_ID) VALUES (?, ?)",
                        alarmId, tab.getId());
            }
        }
    }

    /**
     * Deletes the rows of removed tabs by id, then deletes and re-inserts each remaining tab,
     * giving it a new id. Placeholder tabs are written with -1 and NULL, which readSubDataFromSql
     * turns back into placeholders.
     */
    public void saveStorageDeviceObjectsMatrixToSql(SqlConnection sqlConnection) throws SQLException {
        if (type != ItemType.ECOS_EQUIPMENT) {
            return;
        }

        // remove all records with deleted objects
        for (StorageDeviceObjectsMatrixTab tab : deletedStorageDeviceObjectsMatrixTabs) {
            sqlConnection.update("DELETE FROM MONITEMSTORAGESTABS WHERE ID = ?", tab.getId());
        }

        // re-insert all remaining tabs; abandoned tabs (device == null) are stored with -1 and NULL
        for (StorageDeviceObjectsMatrixTab tab : storageDeviceObjectsMatrixTabs) {
            StorageDeviceOverviewData device = tab.getStorageDevice();

            // A null device gives -1 and NULL; a device with id 12 and vendor ECOS gives 12 and
            // 'ECOS', already quoted for the INSERT text.
            int deviceId = Optional.ofNullable(device)
                    .map(OverviewData::getId).orElse(-1);

            String deviceVendor = Optional.ofNullable(device)
                    .map(StorageDeviceOverviewData::getVendor).map(Enum::name)
                    .map(s -> "'" + s + "'").orElse("NULL");


            sqlConnection.update("DELETE FROM MONITEMSTORAGESTABS WHERE ID = ?", tab.getId());
            sqlConnection.update(
                    String.format("INSERT INTO MONITEMSTORAGESTABS (MONITEM_ID, STORAGE_DEVICE_ID, SYSTEM_TYPE) VALUES (%d, %d, %s)",
                            monItemId, deviceId, deviceVendor));

            tab.setId(sqlConnection.queryLastAutoId("MONITEMSTORAGESTABS"));
        }
    }

    /**
     * Deletes the item's dependent rows and then the row itself. Items that used this one as their
     * source are reset, and a TRIGGER_EVENT button's conditions are set to NEVER. For an unsaved
     * item only the access point list is cleared.
     */
    public void removeFromSql(SqlConnection sqlConnection) throws SQLException {
        // Remove from SQL all references to this item, and then the item itself
        if (monItemId != -1) {
            if (type == ItemType.ACCESS_POINT_LIST) {
                sqlConnection.update("DELETE FROM MONAPSELECTION WHERE MONITEM_ID = ?", monItemId);
            }
            sqlConnection.update("DELETE FROM MONITEMAPS WHERE MONITEM_ID = ?", monItemId);
            sqlConnection.update("DELETE FROM MONITEMEMPS WHERE MONITEM_ID = ?", monItemId);
            // Other items linked to this one fall back to no source, source id -1 and an empty
            // filter, so they no longer point at a deleted row.
            sqlConnection.update("UPDATE MONITEMS SET EVSOURCE_TYPE = 'NONE', EVSOURCE_ITEM_ID = -1, EVSOURCE_FILTER = 0 WHERE EVSOURCE_ITEM_ID = ?", monItemId);
            if (type == ItemType.ACCESS_POINT_LIST) {
                sqlConnection.update("DELETE FROM MONAPSELECTION WHERE MONITEM_ID = ?", monItemId);
            }
            // The condition is switched to NEVER and detached, so it stays stored but no longer
            // belongs to a button.
            if (ItemType.BUTTON.equals(type) && ButtonAction.TRIGGER_EVENT.equals(buttonAction)) {
                sqlConnection.update("UPDATE EVCOND SET TYPE='" + CondType.NEVER.name()
                        + "',PARAM1='0' WHERE TYPE='" + CondType.ON_MONBUTTON.name()
                        + "' AND PARAM1='" + monItemId + "'");
            }
            sqlConnection.update("DELETE FROM MONITEMS WHERE ID = ?", monItemId);
        }

        monItemAPs.clear();
    }

    //removes all existing monitoring items connected with the selected monframe
    public static void removeItemsByFrameIdFromSql(int frameId, SqlConnection sqlConnection) throws SQLException {
        List<Integer> removedItems = new LinkedList<>();
        List<ItemType> removedTypes = new LinkedList<>();
        List<ButtonAction> removedActions = new LinkedList<>();

        //first step - save IDs of all items
        try (ResultSet resultSet = sqlConnection.query(
                "SELECT ID,TYPE,ACTION_TYPE FROM MONITEMS WHERE MONFRAMEID = ?", frameId)) {
            while (resultSet.next()) {
                int itemId = resultSet.getInt("ID");
                removedItems.add(itemId);

                ItemType itemType = null;
                ButtonAction action = null;
                // An unknown TYPE leaves both values null; a known TYPE with an unknown
                // ACTION_TYPE keeps the type but a null action. Either way the condition step
                // below is skipped for that item.
                try {
                    itemType = ItemType.valueOf(resultSet.getString("TYPE"));
                    action = ButtonAction.valueOf(resultSet.getString("ACTION_TYPE"));
                } catch (IllegalArgumentException xIAE) {
                    Common.logException(xIAE);
                }
                removedTypes.add(itemType);
                removedActions.add(action);
            }
        }

        //second step - remove items with all dependencies
        int index = 0;
        for (int itemId : removedItems) {
            sqlConnection.update("DELETE FROM MONAPSELECTION WHERE MONITEM_ID = ?", itemId);
            sqlConnection.update("DELETE FROM MONITEMAPS WHERE MONITEM_ID = ?", itemId);

            if ((removedTypes.get(index) != null) && (removedActions.get(index) != null)
                    && ItemType.BUTTON.equals(removedTypes.get(index))
                    && ButtonAction.TRIGGER_EVENT.equals(removedActions.get(index))) {
                sqlConnection.update("UPDATE EVCOND SET TYPE='" + CondType.NEVER.name()
                        + "',PARAM1='0' WHERE TYPE='" + CondType.ON_MONBUTTON.name()
                        + "' AND PARAM1='" + itemId + "'");
            }
            index++;
        }
        sqlConnection.update("DELETE FROM MONITEMS WHERE MONFRAMEID = ?", frameId);
    }

    //helper for AlarmMatrixItem
    public static void removeFromSqlAllAlarmMatrixItemTabs(int itemId, SqlConnection sqlConnection) throws SQLException {
        sqlConnection.update("DELETE FROM MONITEMALMS WHERE MATRIXTAB_ID IN "
                + "(SELECT ID FROM MONITEMALMTABS WHERE MONITEM_ID = ?)", itemId);
        sqlConnection.update("DELETE FROM MONITEMALMTABS WHERE MONITEM_ID = ?", itemId);
    }

    //helper for EcosEquipmentItem
    public static void removeFromSqlAllStorageDeviceObjectsMatrixItemTabs(int itemId, SqlConnection sqlConnection) throws SQLException {
        sqlConnection.update("DELETE FROM MONITEMSTORAGESTABS WHERE MONITEM_ID = ?", itemId);
    }

    /**
     * Deletes every stored item of the frame whose id matches none of the given items, with its
     * tabs, access points, employees and row. Removed storage-device items are written to the user
     * log, and TRIGGER_EVENT buttons get their conditions set to NEVER. Unsaved items in the list
     * (id -1) match no stored row.
     */
    public static void removeFromSqlUnusedItems(int monFrameId, List<MonItem> items, SqlConnection sqlConnection) throws SQLException {
        List<Integer> removedItems = new LinkedList<>();
        List<ItemType> removedTypes = new LinkedList<>();
        List<ButtonAction> removedActions = new LinkedList<>();

        //first step - save IDs of all items to delete
        try (ResultSet resultSet = sqlConnection.query(
                "SELECT ID,TYPE,ACTION_TYPE FROM MONITEMS WHERE MONFRAMEID = ?", monFrameId)) {
            while (resultSet.next()) {
                int itemId = resultSet.getInt("ID");
                boolean removeItem = true;
                for (MonItem item : items) {
                    if (item.monItemId == itemId) {
                        removeItem = false;
                        break;
                    }
                }
                if (removeItem) {
                    removedItems.add(itemId);

                    ItemType itemType = null;
                    ButtonAction action = null;
                    try {
                        itemType = ItemType.valueOf(resultSet.getString("TYPE"));
                        action = ButtonAction.valueOf(resultSet.getString("ACTION_TYPE"));
                    } catch (IllegalArgumentException xIAE) {
                        Common.logException(xIAE);
                    }
                    removedTypes.add(itemType);
                    removedActions.add(action);
                }
            }
        }

        //second step - remove items with all dependencies
        int index = 0;
        for (int itemId : removedItems) {
            //remove alarm matrix tabs
            removeFromSqlAllAlarmMatrixItemTabs(itemId, sqlConnection);
            //remove storage device matrix tabs
            removeFromSqlAllStorageDeviceObjectsMatrixItemTabs(itemId, sqlConnection);

            sqlConnection.update("DELETE FROM MONITEMAPS WHERE MONITEM_ID = ?", itemId);
            sqlConnection.update("DELETE FROM MONITEMEMPS WHERE MONITEM_ID = ?", itemId);
            sqlConnection.update("DELETE FROM MONITEMS WHERE ID = ?", itemId);

            if (removedTypes.get(index) != null) {
                // The view name is looked up again for each removed item.
                String viewName = RepositoryProvider.getInstance().getRepository(MonViewsRepository.class).getNameByFrameId(monFrameId).orElse("?");
                if (removedTypes.get(index) == ItemType.ECOS_EQUIPMENT) {
                    UserLog.log(Common.getStr("UserLog.MonItem.Deleted", removedTypes.get(index).getToolTip(), viewName));
                }
            }

            if ((removedTypes.get(index) != null) && (removedActions.get(index) != null)
                    && ItemType.BUTTON.equals(removedTypes.get(index))
                    && ButtonAction.TRIGGER_EVENT.equals(removedActions.get(index))) {
                sqlConnection.update("UPDATE EVCOND SET TYPE='" + CondType.NEVER.name()
                        + "',PARAM1='0' WHERE TYPE='" + CondType.ON_MONBUTTON.name()
                        + "' AND PARAM1='" + itemId + "'");
            }
            index++;
        }
    }

    /**
     * Follows the OTHER_ITEM source chain and returns false only if it leads back to this item.
     * For A→B→A, B is recorded and then A is reached, giving false. A loop further on, as in
     * A→B→C→B, returns true at the repeat, which also stops the walk; a null link or a
     * non-OTHER_ITEM source ends it with true.
     */
    public boolean checkArrow() {
        MonItem prevItem = this;
        List<MonItem> items = new LinkedList<>();

        while (prevItem != null && prevItem.getEvSourceType() == EvSourceType.OTHER_ITEM) {
            prevItem = prevItem.getEvSourceItem();
            if (prevItem == this) {
                return false;
            }
            for (MonItem itemInVector : items) {
                if (prevItem == itemInVector) {
                    return true;
                }
            }
            items.add(prevItem);
        }
        return true;
    }

    /**
     * Reads the current user's access point selection for this item; returns an empty list when
     * none is stored and shows a fatal error on SQL failure.
     */
    public List<Integer> getSelectedAP() {
        List<Integer> result = new LinkedList<>();

        try (ResultSet resultSet = SqlConnection.staticQuery(
                "SELECT AP_ID FROM MONAPSELECTION WHERE USER_ID = ? AND MONITEM_ID = ?",
                MonViewsManager.get().getUserID(), monItemId)) {
            while (resultSet.next()) {
                result.add(resultSet.getInt("AP_ID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        return result;
    }

    /**
     * Replaces the current user's selection for this item inside one transaction: delete,
     * parameterized inserts of at most 1000 rows, then commit. 2500 access points give ranges
     * [0,1000), [1000,2000) and [2000,2500), i.e. three statements with 3000, 3000 and 1500
     * parameters. An empty mask only deletes.
     */
    public void safeSelectedAP(ApMask currentApMask) {
        int userId = MonViewsManager.get().getUserID();
        
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.update("DELETE FROM MONAPSELECTION WHERE USER_ID = ? AND MONITEM_ID = ?", userId, monItemId);
            
            int[] apArray = currentApMask.toIntArray();
            final int BATCH_SIZE = 1000;
            
            for (int start = 0; start < apArray.length; start += BATCH_SIZE) {
                int end = Math.min(start + BATCH_SIZE, apArray.length);
                int batchSize = end - start;
                
                StringBuilder sb = new StringBuilder("INSERT INTO MONAPSELECTION (USER_ID, MONITEM_ID, AP_ID) VALUES ");
                Object[] parameters = new Object[batchSize * 3];
                int paramIndex = 0;
                
                for (int i = start; i < end; i++) {
                    // A comma goes before every tuple except the first of its batch, so no
                    // trailing comma has to be removed.
                    if (i > start) {
                        sb.append(",");
                    }
                    sb.append("(?,?,?)");
                    parameters[paramIndex++] = userId;
                    parameters[paramIndex++] = monItemId;
                    parameters[paramIndex++] = apArray[i];
                }
                transaction.update(sb.toString(), parameters);
            }
            
            transaction.commit();
            
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Registers the listener; if the bytes are already loaded it is also called once, with a null
     * event, on a new thread. The thread is created inside the lock but started after it, so
     * listener code never runs while holding the list's monitor. Listeners always run off the
     * Swing event thread.
     */
    public void addBinDataLoadListener(ActionListener l) {
        Thread executeNewListener = null;
        synchronized (binDataLoadListeners) {
            binDataLoadListeners.add(l);
            if (binDataLoaded) {
                executeNewListener = new Thread(() -> l.actionPerformed(null));
            }
        }
        if (executeNewListener != null) {
            executeNewListener.start();
        }
    }

    public void removeBinDataLoadListener(ActionListener l) {
        synchronized (binDataLoadListeners) {
            binDataLoadListeners.remove(l);
        }
    }

    /**
     * Snapshots the listeners and sets binDataLoaded under the lock, then calls them in
     * registration order on one new thread. A listener added after the snapshot is run by
     * addBinDataLoadListener itself, since loaded is already true. An exception in one listener
     * ends that thread before the rest are called.
     */
    private void fireBinDataLoadEvent() {
        Thread executeNewListener;
        synchronized (binDataLoadListeners) {
            // The copy is taken inside the lock so later add or remove calls do not affect this
            // round.
            ActionListener[] listeners = new ActionListener[binDataLoadListeners.size()];
            System.arraycopy(binDataLoadListeners.toArray(), 0, listeners, 0, binDataLoadListeners.size());
            binDataLoaded = true;
            executeNewListener = new Thread(() -> {
                for (ActionListener l : listeners) {
                    l.actionPerformed(null);
                }
            });
        }
        executeNewListener.start();
    }

    /**
     * Checks that the item has a usable source. Videos need a source, and FIXED videos a channel
     * with a selected server; FIXED videos skip the event rules. For other items and EVENTS
     * videos, NONE is allowed only for the listed types, ACCESS_POINT with apRestricted needs at
     * least one access point, and OTHER_ITEM needs a resolved item. An EVENTS_LIST with NONE
     * fails, a CLOCK with NONE passes.
     */
    public boolean isCorrectEvSource() {
        Set<MonItem.ItemType> itemTypesWithoutEventSource = Set.of(ItemType.TEXT_PANEL, ItemType.IMAGE,
                ItemType.CLOCK, ItemType.EMPLOCATION_TABLE, ItemType.ALARM_MATRIX, ItemType.MAGNETIC_BOARD,
                ItemType.COUNT_EMPS_ZONE, ItemType.LOCATION_EMPS_ZONE, ItemType.KEY_LOCKER,
                ItemType.ECOS_EQUIPMENT);

        if (type == ItemType.VIDEO) {
            if (videoSource == VideoSource.NONE) {
                return false;
            }
            if (videoSource == VideoSource.FIXED
                    && (channel == null
                    || channel.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED)) {
                return false;
            }
        }

        if (type != ItemType.VIDEO || videoSource == VideoSource.EVENTS) {
            if (evSourceType == EvSourceType.NONE && !itemTypesWithoutEventSource.contains(getItemType())) {
                return false;
            }

            if (evSourceType == EvSourceType.ACCESS_POINT && getApRestricted() && monItemAPs.isEmpty()) {
                return false;
            }
            if (evSourceType == EvSourceType.OTHER_ITEM && evSourceItem == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A text panel whose format still starts with $ fails.
     */
    public boolean isCorrectTPFormat() {
        return (type != ItemType.TEXT_PANEL || !tpFormat.startsWith("$"));
    }

    /**
     * Only IMAGE items of type FIXED need bytes. For items loaded from a row the bytes arrive
     * asynchronously, so this check can fail before the cache has delivered them.
     */
    public boolean isCorrectImage() {
        return (type != ItemType.IMAGE || imageType != ImageType.FIXED || binData != null);
    }

    /**
     * A pass counter needs at least one authorisation and one direction selected.
     */
    public boolean isCorrectPassType() {
        return (type != ItemType.PASS_COUNTER
                || (!passesAuth.isEmpty()
                && !passesDirection.isEmpty()));
    }

    /**
     * Only fixed-period pass counters are checked, and both dates must be set then; equal start
     * and end pass because after returns false.
     */
    public boolean isCorrectDateRange() {
        return (type != ItemType.PASS_COUNTER
                || selectedPeriod != Period.FIXED_PERIOD
                || !startDay.after(endDay));
    }
    
    /**
     * For access-point sources, true when the filter holds at least one event type the repository
     * lists; other source types always pass. Filter entries unknown to the repository do not
     * count.
     */
    public boolean isHaveSomeEventsType() {
        if (evSourceType == EvSourceType.ACCESS_POINT) {
            ArrayList<EventType> events = repo.getAllEventsTypes();
            for(EventType f : events) {
                if (getFilterValue(f)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Identity is the stored id plus the exact class, so two unsaved items (both -1) compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MonItem other = (MonItem) obj;
        return monItemId == other.monItemId;
    }

    /**
     * Consistent with equals: the id itself is the hash.
     */
    @Override
    public int hashCode() {
        return monItemId;
    }

    // compares all stored properties of the item, not only the id
    public boolean fullEquals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MonItem other = (MonItem) obj;
        if (this.monItemId != other.monItemId) {
            return false;
        }
        if (!this.type.equals(other.type)) {
            return false;
        }
        if (this.x != other.x) {
            return false;
        }
        if (this.y != other.y) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (!Objects.equals(this.evSourceType, other.evSourceType)) {
            return false;
        }
        if (this.evSourceItemId != other.evSourceItemId) {
            return false;
        }
        if (!Objects.equals(this.evSourceFilter, other.evSourceFilter)) {
            return false;
        }
        if (!Objects.equals(this.videoSource, other.videoSource)) {
            return false;
        }
        if (!Objects.equals(this.channel, other.channel)) {
            return false;
        }
        if (!Objects.equals(this.monItemAPs, other.monItemAPs)) {
            return false;
        }
        if (!Objects.equals(this.monItemEmps, other.monItemEmps)) {
            return false;
        }
        if (!Objects.equals(this.monItemZones, other.monItemZones)) {
            return false;
        }
        if (!Objects.equals(this.tpFormat, other.tpFormat)) {
            return false;
        }
        if (this.oprPanel != other.oprPanel) {
            return false;
        }
        if (this.autoHideEnabled != other.autoHideEnabled) {
            return false;
        }
        if (this.autoHideTimer != other.autoHideTimer) {
            return false;
        }
        if (this.redWarning != other.redWarning) {
            return false;
        }
        if (this.associatedEmp != other.associatedEmp) {
            return false;
        }
        if (this.fontSize != other.fontSize) {
            return false;
        }
        if (this.processHtml != other.processHtml) {
            return false;
        }
        if (this.apRestricted != other.apRestricted) {
            return false;
        }
        if (!Objects.equals(this.displayCond, other.displayCond)) {
            return false;
        }
        if (this.delay != other.delay) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        if (!Objects.equals(this.alarmMatrixTabs, other.alarmMatrixTabs)) {
            return false;
        }
        if (!Objects.equals(this.storageDeviceObjectsMatrixTabs, other.storageDeviceObjectsMatrixTabs)) {
            return false;
        }
        // Pending deletions count as a difference, so an item with removed tabs never equals a
        // freshly loaded copy.
        if (!Objects.equals(this.deletedStorageDeviceObjectsMatrixTabs, other.deletedStorageDeviceObjectsMatrixTabs)) {
            return false;
        }
        if (!Objects.equals(this.imageType, other.imageType)) {
            return false;
        }
        if (!Objects.equals(this.empImageName, other.empImageName)) {
            return false;
        }
        if (this.horizontalCellNumber != other.horizontalCellNumber) {
            return false;
        }
        if (this.iCondId != other.iCondId) {
            return false;
        }
        if (!Objects.equals(this.buttonAction, other.buttonAction)) {
            return false;
        }
        if (!Objects.equals(this.param1, other.param1)) {
            return false;
        }
        if (!Objects.equals(this.param2, other.param2)) {
            return false;
        }
        if (!Objects.equals(this.selectedPeriod, other.selectedPeriod)) {
            return false;
        }
        if (!Objects.equals(this.startDay, other.startDay)) {
            return false;
        }
        if (!Objects.equals(this.endDay, other.endDay)) {
            return false;
        }
        if (!Objects.equals(this.fromDays, other.fromDays)) {
            return false;
        }
        if (!Objects.equals(this.untilDays, other.untilDays)) {
            return false;
        }
        if (!Objects.equals(this.passesAuth, other.passesAuth)) {
            return false;
        }
        if (!Objects.equals(this.passesDirection, other.passesDirection)) {
            return false;
        }
        if (!Objects.equals(this.planCatalogsIds, other.planCatalogsIds)) {
            return false;
        }
        return true;
    }
}
