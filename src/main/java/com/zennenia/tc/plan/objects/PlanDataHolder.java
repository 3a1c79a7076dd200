/*
 * Holds the plan editor's data in memory. Plan floors and catalogs sit in one flat list and form a
 * tree under a synthetic root catalog through parent ids. Objects for all floors share a second
 * list, which the code assumes is sorted by ascending floor id. updateFromDb loads both lists and
 * filters them for the active user. Painting, hit testing, clicks that open live camera video or
 * switch floors, selection and z-order changes all work on these lists. Object deletions are
 * queued until saveChangesToDb writes them in one transaction, while floor adds and deletes go to
 * the database at once.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Axxon.AxxonPlayer;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.Devline.DevlinePlayer;
import com.zennenia.tc.Integration.Dssl.TrassirPlayer;
import com.zennenia.tc.Integration.Exacq.ExacqVideoPanel;
import com.zennenia.tc.Integration.ISS.videodialog.presenter.IssVideoDialogPresenter;
import com.zennenia.tc.Integration.Intellect.IidkVideoPanel;
import com.zennenia.tc.Integration.Intellect.IntellectPlayer;
import com.zennenia.tc.Integration.Macroscop.MacroscopPlayer;
import com.zennenia.tc.Integration.Milestone.MilestonePlayer;
import com.zennenia.tc.Integration.Onvif.OnvifManager;
import com.zennenia.tc.Integration.Panasonic.PanasonicVideoPanel;
import com.zennenia.tc.Integration.Panasonic.VideoFramePanasonic;
import com.zennenia.tc.Integration.PanasonicInsight.PanasonicInsightPlayer;
import com.zennenia.tc.Integration.Revisor.RevisorVideoPanel;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoPanel.HikCentralImpl;
import com.zennenia.tc.Integration.Vipaks.DominationChannelsManager;
import com.zennenia.tc.Integration.Vipaks.DominationRequestListener;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.PlanFloorRepository;
import com.zennenia.tc.db.orm.repository.PlanObjectRepository;
import com.zennenia.tc.db.orm.service.PlanFloorEntityInheritanceService;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.param.cctv.CCTVAxxonEditor;
import com.zennenia.tc.param.cctv.CCTVBewardEditor;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.actions.PlanAction;
import com.zennenia.tc.plan.actions.PlanPopupMenu;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.tools.ArrayTools;
import com.zennenia.tc.tools.SpnxMjpegFrame;
import com.zennenia.tc.tools.SpnxMjpegFrameV2;
import com.zennenia.tc.tools.video.RtspVideoPanel;
import com.zennenia.tc.tools.video.VideoFrame;
import com.zennenia.tc.tools.video.rtsp.videodialog.presenter.RtspVideoDialogPresenter;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Owns the objects it holds: objects added or loaded here get setOwner(this), and removed ones get
 * setOwner(null), which checkSelection uses to drop cached entries.
 */
public class PlanDataHolder {

    /**
     * Flat list of catalogs and plans; the tree comes only from parentId links, and after
     * updateFromDb the root (id 0) is part of it. Reordered by planFloorComparator in
     * sortDataItems.
     */
    private List<PlanFloor> floors = new ArrayList<>(); //будем хранить все планы и каталоги планов
    /**
     * Many loops below walk this list and stop once the floor id passes the one asked for, so it
     * must stay sorted; the methods here that add objects or change a zPos re-sort it.
     */
    private Vector<PlanObject> objects = new Vector<>(); //будем хранить все объекты планов для всех типов 

    /**
     * These comparators fix the order that paint and the hit-test loops depend on.
     */
    private PlanFloorComparator planFloorComparator = new PlanFloorComparator();
    private PlanObjectComparator planObjectComparator = new PlanObjectComparator();

    /**
     * Listeners are called synchronously, in registration order, from the fire methods and
     * checkSelection.
     */
    private Vector<PlanDataHolderListener> listeners = new Vector<>();

    /**
     * Selected objects as of the last checkSelection; getSelection hands out this array itself. It
     * starts empty and is only ever replaced by a new array, never by null.
     */
    private PlanObject[] selectedArrCache = new PlanObject[0];
    /**
     * Objects removed by deleteObject or waiting for their rows to be deleted by saveChangesToDb;
     * cleared only after that commit succeeds.
     */
    private final List<PlanObject> objectsToDelete = new ArrayList<>();
    /**
     * Synthetic catalog built in the constructor rather than loaded: id 0 makes rows with parent
     * id 0 its children, and parent id -1 keeps it out of other catalogs' child lists.
     */
    private final PlanFloor root;
    private final PlanFloorRepository planFloorRepository;
    private final PlanObjectRepository planObjectRepository;
    private final PlanFloorEntityInheritanceService inheritanceService;

    /**
     * Only wires the repositories and builds root; floors and objects stay empty until
     * updateFromDb or fillWithTestData fills them.
     */
    public PlanDataHolder(PlanFloorRepository planFloorRepository, PlanObjectRepository planObjectRepository, PlanFloorEntityInheritanceService inheritanceService) {
        this.planFloorRepository = planFloorRepository;
        this.planObjectRepository = planObjectRepository;
        this.inheritanceService = inheritanceService;
        root = new PlanFloor();
        root.setId(0);
        root.setParentId(-1);
        root.setType(PlanFloor.PlanFloorType.CATALOG);
        root.setName(Common.getStr("PlanTab.RootCatalog"));
    }

    /**
     * Returns the live list, so changes made through it skip setOwner and the re-sort that
     * addObject and deleteObject do.
     */
    public Vector<PlanObject> getObjects() {
        return objects;
    }

    /**
     * Linear scan by id; returns null when no object matches.
     */
    public PlanObject getObjectById(int id) {
        for (PlanObject o : objects) {
            if (o.getId() == id) {
                return o;
            }
        }
        return null;
    }

    public int getFloorsCount() {
        return floors.size();
    }

    /**
     * The index is a position in floors, which sortDataItems, addFloor and the delete methods
     * change, so an index is valid only until the next such call.
     */
    public PlanFloor getFloor(int idx) {
        return floors.get(idx);
    }

    /**
     * Throws NoSuchElementException from orElseThrow when no floor has the id; findFloorById gives
     * null instead.
     */
    public PlanFloor getFloorById(int id) {
        Optional<PlanFloor> optional = floors.stream()
                .filter(plan -> plan.getId() == id)
                .findFirst();
        return optional.orElseThrow();
    }

    public List<PlanFloor> getFloors() {
        return floors;
    }

    /**
     * First floor with the id, or null; paint and the findFloorBy searches rely on the null to
     * skip unknown floors.
     */
    public PlanFloor findFloorById(int id) {
        for (PlanFloor x : floors) {
            if (x.getId() == id) {
                return x;
            }
        }
        return null;
    }

    /**
     * Compares by identity, not equals, so a separately built PlanFloor with the same id gives -1.
     */
    public int getFloorIndex(PlanFloor floor) {
        for (int i = 0; i < floors.size(); i++) {
            if (floors.get(i) == floor) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both lists are sorted together; the early-exit loops need objects grouped by ascending floor
     * id, and the z-order methods read above/below from list position within a floor.
     */
    private void sortDataItems() {
        floors.sort(planFloorComparator);
        objects.sort(planObjectComparator);
    }

    /**
     * Replaces all data with one floor (id 1) holding a text box, four line or polygon objects and
     * an access point, with fixed ids and no database. zPos is not set here, so the final sort
     * orders them by whatever values the objects were built with.
     */
    public void fillWithTestData() {
        floors.clear();
        objects.clear();

        PlanFloor f = new PlanFloor();
        f.setId(1);
        floors.add(f);

        // Text object selected on start, with word wrap so the long sample string spans several
        // lines inside its 10 by 2 box.
        TextPlanObject text = new TextPlanObject();
        objects.add(text);
        text.setOwner(this);
        text.setId(1);
        text.setFloorId(1);
        text.setXPos(4);
        text.setYPos(15);
        text.setWidth(10);
        text.setHeight(2);
        text.setLineWidth(1);
        text.setLineColor(Color.GREEN);
        text.setFontSize(12);
        text.setFontColor(Color.BLUE);
        text.setText("hello1 hello2 hello3 hello4 hello5 hello6 hello7 hello8");
        text.setTextHAlign(Align.LEFT);
        text.setTextVAlign(Align.LEFT);
        text.setTextWordWrap(true);
        text.setSelected(true);

        PolyPlanObject poly = new PolyPlanObject();
        objects.add(poly);
        poly.setOwner(this);
        poly.setId(2);
        poly.setFloorId(1);
        // Two points only: an open segment.
        poly.getPoints().add(new Point2D.Double(1, 1));
        poly.getPoints().add(new Point2D.Double(3, 1));
        poly.setLineWidth(1);
        poly.setLineColor(Color.BLACK);
        poly.setSelected(true);

        poly = new PolyPlanObject();
        objects.add(poly);
        poly.setOwner(this);
        poly.setId(3);
        poly.setFloorId(1);
        // Four points that do not return to the start: an open zigzag.
        poly.getPoints().add(new Point2D.Double(4, 1));
        poly.getPoints().add(new Point2D.Double(5, 2));
        poly.getPoints().add(new Point2D.Double(6, 1));
        poly.getPoints().add(new Point2D.Double(8, 2));
        poly.setLineWidth(1);
        poly.setLineColor(Color.BLACK);
        poly.setSelected(true);

        poly = new PolyPlanObject();
        objects.add(poly);
        poly.setOwner(this);
        poly.setId(4);
        poly.setFloorId(1);
        // Five points ending where they began: a closed square outline with no fill.
        poly.getPoints().add(new Point2D.Double(9, 1));
        poly.getPoints().add(new Point2D.Double(10, 1));
        poly.getPoints().add(new Point2D.Double(10, 2));
        poly.getPoints().add(new Point2D.Double(9, 2));
        poly.getPoints().add(new Point2D.Double(9, 1));
        poly.setLineWidth(1);
        poly.setLineColor(Color.BLACK);
        poly.setFillColor(null);
        poly.setSelected(true);

        poly = new PolyPlanObject();
        objects.add(poly);
        poly.setOwner(this);
        poly.setId(5);
        poly.setFloorId(1);
        // Closed outline with yellow fill; the only polygon here left unselected.
        poly.getPoints().add(new Point2D.Double(11, 1));
        poly.getPoints().add(new Point2D.Double(13, 1));
        poly.getPoints().add(new Point2D.Double(13, 2));
        poly.getPoints().add(new Point2D.Double(12, 2));
        poly.getPoints().add(new Point2D.Double(12, 3));
        poly.getPoints().add(new Point2D.Double(13, 3));
        poly.getPoints().add(new Point2D.Double(13, 4));
        poly.getPoints().add(new Point2D.Double(11, 4));
        poly.getPoints().add(new Point2D.Double(11, 1));
        poly.setLineWidth(1);
        poly.setLineColor(Color.BLACK);
        poly.setFillColor(Color.YELLOW);
        poly.setSelected(false);

        // Access point 1 on floor 1, a 2 by 2 box at (4, 6); unlike the others it gets its apId
        // before its owner.
        AccessPointPlanObject ap = new AccessPointPlanObject();
        objects.add(ap);
        ap.setApId(1);
        ap.setOwner(this);
        ap.setId(6);
        ap.setFloorId(1);
        ap.setXPos(4);
        ap.setYPos(6);
        ap.setWidth(2);
        ap.setHeight(2);

        // One sort after all additions puts the objects in the order the floor loops expect.
        sortDataItems();
    }

    /**
     * Draws the floor first so objects appear over it, then that floor's objects in list order, so
     * later objects cover earlier ones. An unknown floor id draws nothing at all.
     */
    public void paint(RenderingContext rc, int floorId) {
        PlanFloor planFloor = findFloorById(floorId);
        if (planFloor == null) {
            return;
        }

        planFloor.paint(rc);

        //try to draw all elements for the given floor
        for (int i = 0; i < objects.size(); i++) {
            // Objects of lower floors are skipped; the first object of a higher floor ends the
            // loop, since no later object can match.
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                objects.get(i).paint(rc);
            } else if (objFloorId > floorId) {
                //stop because of plan objects are sorted
                return;
            }
        }
    }
    
    /**
     * Only detaches in memory: the row stays in the database until saveChangesToDb deletes what
     * was queued here. With the owner cleared and the object gone from the list, the next
     * checkSelection drops it from the selection cache.
     */
    public void deleteObject(PlanObject object) {
        objectsToDelete.add(object);
        object.setOwner(null);
        objects.remove(object);
    }

    /**
     * Moves the object just above the lowest overlapping object that lies above it, not to the
     * very top. Example: overlapping objects at zPos 1 (this one), 2 and 5 give it zPos 3. Nothing
     * happens if it is already alone on top or if nothing overlapping lies above it.
     */
    public void zPosUpObject(PlanObject object) {
        //на вершине? если да - ничего не делаем - дальше некуда
        if (isOnTop(object)) {
            return;
        }

        //сформируем список объектов на текущем этаже, пересекающихся с текущим и лежащих выше него
        Vector<PlanObject> xObjects = new Vector<>();
        for (PlanObject o : objects) {
            if (o.getFloorId() == object.getFloorId()
                    && o.getId() != object.getId()
                    && o.isIntersectByRect(object.getBounds())
                    && (objects.indexOf(o) > objects.indexOf(object))) {
                xObjects.add(o);
            }
        }
        if (xObjects.size() == 0) {
            return;
        }

        //Поднимем текущий выше минимального, более высокого, чем текущий
        object.setZPos(getMinUsedZPos(xObjects) + 1);
        // The duplicate pass compares list neighbours only, so it needs equal values next to each
        // other after sorting.
        sortDataItems(); //need it!
        //Проверим на совпадение с другими объектами и если что делаем следующий выше на единицу
        for (int i = 0; i < objects.size() - 1; i++) {
            if (objects.get(i).getZPos() == objects.get(i + 1).getZPos()) {
                objects.get(i + 1).setZPos(objects.get(i + 1).getZPos() + 1);
            }
        }
        // Bumped values can break the sorted order, so the list is sorted again.
        sortDataItems(); //need it!
    }

    /**
     * Mirror of zPosUpObject: takes one below the highest overlapping object that lies earlier in
     * the list. Example: this object at 3 with overlapping objects below at 1 and 2 gets 1; the
     * duplicate pass then turns 1, 1, 2 into 1, 2, 3, so ties are settled by pushing values up,
     * never down.
     */
    public void zPosDownObject(PlanObject object) {
        //под низом? если да - ничего не делаем - дальше некуда
        if (isOnBottom(object)) {
            return;
        }

        //сформируем список объектов на текущем этаже, пересекающихся с текущим и лежащих ниже него
        Vector<PlanObject> xObjects = new Vector<>();
        for (PlanObject o : objects) {
            if (o.getFloorId() == object.getFloorId()
                    && o.getId() != object.getId()
                    && o.isIntersectByRect(object.getBounds())
                    && (objects.indexOf(o) < objects.indexOf(object))) {
                xObjects.add(o);
            }
        }
        if (xObjects.size() == 0) {
            return;
        }

        //Опустим текущий ниже максимального из объектов, лежащих ниже него
        object.setZPos(getMaxUsedZPos(xObjects) - 1);
        sortDataItems(); //need it!
        //Проверим на совпадение с другими объектами и если что делаем следующий выше на единицу
        for (int i = 0; i < objects.size() - 1; i++) {
            if (objects.get(i).getZPos() == objects.get(i + 1).getZPos()) {
                objects.get(i + 1).setZPos(objects.get(i + 1).getZPos() + 1);
            }
        }
        sortDataItems(); //need it!
    }

    /**
     * Puts the object one above the value getMaxUsedZPos returns for its floor, ignoring overlap;
     * no duplicate pass is needed because that value is not below any zPos on the floor.
     */
    public void zPosTopObject(PlanObject object) {
        //на вершине? если да - ничего не делаем - дальше некуда
        if (!isOnTop(object)) {
            object.setZPos(getMaxUsedZPos(object.getFloorId()) + 1);
            sortDataItems(); //need it!
        }
    }

    /**
     * Puts the object one below the floor's lowest zPos, ignoring overlap. isOnBottom is false for
     * an object alone on its floor, so such an object still drops by one.
     */
    public void zPosBottomObject(PlanObject object) {
        //под низом? если да - ничего не делаем - дальше некуда
        if (!isOnBottom(object)) {
            object.setZPos(getMinUsedZPos(object.floorId) - 1);
            sortDataItems(); //need it!
        }
    }

    /**
     * Returns 0 only when there are no objects at all. The running maximum starts from the first
     * object in the whole list, whatever its floor, and is raised by larger values on floorId, so
     * a floor with no objects yields that first object's zPos.
     */
    public int getMaxUsedZPos(int floorId) {
        if (objects.isEmpty()) {
            return 0;
        }

        int maxUsedZPos = objects.get(0).getZPos();
        for (PlanObject o : objects) {
            if (o.getFloorId() == floorId && o.getZPos() > maxUsedZPos) {
                maxUsedZPos = o.getZPos();
            }
        }
        return maxUsedZPos;
    }

    /**
     * Plain maximum over the given objects; 0 for an empty list.
     */
    public int getMaxUsedZPos(Vector<PlanObject> xObjects) {
        if (xObjects.isEmpty()) {
            return 0;
        }
        int maxUsedZPos = xObjects.get(0).getZPos();
        for (PlanObject o : xObjects) {
            if (o.getZPos() > maxUsedZPos) {
                maxUsedZPos = o.getZPos();
            }
        }
        return maxUsedZPos;
    }

    /**
     * Starts from the floor maximum given by the overload above and lowers it by any smaller zPos
     * on the floor; for a floor without objects both methods return the same value.
     */
    public int getMinUsedZPos(int floorId) {
        int minUsedZPos = getMaxUsedZPos(floorId);
        for (PlanObject o : objects) {
            if (o.getFloorId() == floorId && o.getZPos() < minUsedZPos) {
                minUsedZPos = o.getZPos();
            }
        }
        return minUsedZPos;
    }

    /**
     * Plain minimum over the given objects; 0 for an empty list.
     */
    public int getMinUsedZPos(Vector<PlanObject> xObjects) {
        if (xObjects.isEmpty()) {
            return 0;
        }
        int minUsedZPos = xObjects.get(0).getZPos();
        for (PlanObject o : xObjects) {
            if (o.getZPos() < minUsedZPos) {
                minUsedZPos = o.getZPos();
            }
        }
        return minUsedZPos;
    }

    /**
     * True only when the object has the floor's highest zPos and no other object on the floor,
     * told apart by id, shares it. Example: two objects both at 4 means neither is on top, so
     * zPosTopObject will still lift one of them.
     */
    public boolean isOnTop(PlanObject object) {
        int topZPos = getMaxUsedZPos(object.getFloorId());
        boolean isSingleOnTop = true;
        for (PlanObject o : objects) {
            if (o.getFloorId() == object.getFloorId()
                    && o.getId() != object.getId()
                    && o.getZPos() == object.getZPos()) {
                isSingleOnTop = false;
            }
        }
        return object.getZPos() == topZPos && isSingleOnTop;
    }

    /**
     * Finds the floor's lowest zPos in one pass, starting from the maximum, with a flag for
     * whether exactly one object holds it: a smaller value resets the minimum and sets the flag,
     * an equal one clears it. Example: 5, 2, 2 ends at minimum 2 with the flag false. A lone
     * object equals the starting value, so the flag stays false.
     */
    public boolean isOnBottom(PlanObject object) {
        int bottomZPos = getMaxUsedZPos(object.getFloorId());
        boolean isSingleOnBottom = false;
        for (PlanObject o : objects) {
            if (o.getFloorId() == object.getFloorId()) {
                if (o.getZPos() < bottomZPos) {
                    bottomZPos = o.getZPos();
                    isSingleOnBottom = true;
                } else if (o.getZPos() == bottomZPos) {
                    isSingleOnBottom = false;
                }
            }
        }
        return object.getZPos() == bottomZPos && isSingleOnBottom;
    }

    /**
     * Puts the new object one above everything on its floor, so its floorId must be set before the
     * call. It takes ownership and re-sorts so the early-exit loops keep working; nothing is
     * written to the database here.
     */
    public void addObject(PlanObject object) {
        int maxUsedZPos = getMaxUsedZPos(object.floorId);
        object.setZPos(maxUsedZPos + 1);
        object.setOwner(this);
        objects.add(object);
        sortDataItems(); //need it!!
    }

    /**
     * Saves the floor in one transaction, and for a catalog also its inheritance bindings. floors
     * and the listeners change only after the commit, so a failed save leaves them untouched and
     * the logged SQLException is rethrown.
     */
    public void addFloor(PlanFloor floor) throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.execute(connection -> planFloorRepository.savePlanFloor(connection, floor));
            if (floor.isCatalog()) {
                transaction.execute(connection -> inheritanceService.addBindings(connection, floor));
                // Updates the active user's accessible floors in memory right away, before the
                // commit below.
                ActiveUser.getUser().addAccessiblePlanFloorOnTheFly(floor.getId());
            }
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }
        // Appended without sorting, so the new floor sits at the end of floors until the next sort
        // or reload.
        floors.add(floor);
        firePlanFloorListDataChanged();
    }

    /**
     * Rejects null up front, then deletes a catalog with everything under it, or a single plan, in
     * one transaction, and notifies listeners only after commit. The helpers change the in-memory
     * lists as each step runs, before the commit; floors the active user may not edit are skipped
     * without error.
     */
    public void delFloor(PlanFloor floor) throws SQLException {
        Objects.requireNonNull(floor);
        try (SyncTransaction transaction = new SyncTransaction()) {
            if (floor.isCatalog()) {
                delFloorCatalog(transaction, floor);
            } else {
                delSingleFloor(transaction, floor);
            }
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }
        firePlanFloorListDataChanged();
    }

    /**
     * Returns silently when the active user may not edit the floor's catalog. For a plan it
     * deletes the floor row, then the plan's objects from memory and the database; for a catalog
     * it deletes its bindings and drops it from the user's accessible floors. Either way the floor
     * leaves the floors list.
     */
    private void delSingleFloor(SyncTransaction transaction, PlanFloor floor) throws SQLException {
        if (!ActiveUser.getUser().canEditPlanFloor(floor.getCatalogId())) {
            return;
        }
        transaction.execute(connection -> planFloorRepository.deleteFloorsFromDb(connection, List.of(floor)));
        if (!floor.isCatalog()) {
            List<PlanObject> planObjects = new ArrayList<>();
            // Walks backwards so removing the current element does not shift the ones still to
            // visit.
            for (int i = objects.size() - 1; i >= 0; i--) {
                PlanObject o = objects.get(i);
                if (o.getFloorId() == floor.getId()) {
                    planObjects.add(o);
                    // Detached and removed at once, not queued in objectsToDelete, because their
                    // rows are deleted in this same transaction.
                    o.setOwner(null);
                    objects.removeElement(o);
                }
            }
            // One batch delete for all collected objects, sharing the transaction with the floor
            // row.
            transaction.execute(connection -> planObjectRepository.deletePlanObjectsFromDB(connection, planObjects));
        } else {
            transaction.execute(connection -> inheritanceService.deleteBindings(connection, List.of(floor)));
            ActiveUser.getUser().deletePlanFloorOnTheFly(floor.getId());
        }
        floors.remove(floor);
    }

    /**
     * Collects every node TreeUtils.forEach visits from floor, with getChildren as the child
     * source, before deleting any, since delSingleFloor removes entries from floors and
     * getChildren reads floors. Each node then passes its own permission check, so nodes the user
     * may not edit are left in place.
     */
    private void delFloorCatalog(SyncTransaction transaction, PlanFloor floor) throws SQLException {
        List<PlanFloor> children = new ArrayList<>();
        TreeUtils.forEach(floor, this::getChildren, children::add);
        for (PlanFloor child : children) {
            delSingleFloor(transaction, child);
        }
    }

    /**
     * Keeps only the floors in the tree that TreeUtils.filterTree returns from root, testing
     * canSeePlanFloor on each floor's catalog id; the kept ids go into a set so removeIf needs
     * only one lookup per floor.
     */
    private void prefilterHolder() {
        Predicate<PlanFloor> userCanSeePredicate = plan -> ActiveUser.getUser().canSeePlanFloor(plan.getCatalogId());
        Function<PlanFloor, List<PlanFloor>> childrenProvider = this::getChildren;

        Set<Integer> filteredSet = TreeUtils.filterTree(root, childrenProvider, userCanSeePredicate).stream()
                .map(PlanFloor::getId)
                .collect(Collectors.toSet());

        floors.removeIf(planFloor -> !filteredSet.contains(planFloor.getId()));
    }

    /**
     * Returns the cursor of the topmost object on the floor that offers one at (x, y), or null.
     * Walking from the end visits the floor's objects top to bottom, and the loop ends at the
     * first object of a lower floor.
     */
    public Cursor getMoveOverCursor(RenderingContext rc, int floorId, double x, double y, boolean isGroupSelected) {
        //try to find the first element for the given floor
        for (int i = objects.size() - 1; i >= 0; i--) { //sorted from bottom to up because of painting to find selected from up to bottom
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                Cursor c = objects.get(i).getMoveOverCursor(rc, x, y, isGroupSelected);
                if (c != null) {
                    return c;
                }
            } else if (objFloorId < floorId) {
                //stop because of plan objects are sorted
                return null;
            }
        }
        return null;
    }

    /**
     * Same search as getMoveOverCursor but returns the object: an object counts as under the point
     * when it offers a non-null cursor there.
     */
    public PlanObject getObjectUnderCursor(RenderingContext rc, int floorId, double x, double y, boolean isGroupSelected) {
        //try to find the first element for the given floor
        for (int i = objects.size() - 1; i >= 0; i--) { //sorted from bottom to up because of painting to find selected from up to bottom
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                Cursor c = objects.get(i).getMoveOverCursor(rc, x, y, isGroupSelected);
                if (c != null) {
                    return objects.get(i); //it is object under cursor
                }
            } else if (objFloorId < floorId) {
                //stop because of plan objects are sorted
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike the searches above, every object on the floor receives the press, topmost first, and
     * each decides for itself whether it was hit.
     */
    public void onMousePressed(RenderingContext rc, int floorId, double x, double y, int modifiers, boolean isGroupMove, InputHandlerActions actions) {
        //try to find the first element for the given floor
        for (int i = objects.size() - 1; i >= 0; i--) { //sorted from bottom to up because of painting to find selected from up to bottom
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                objects.get(i).onMousePressed(rc, x, y, modifiers, isGroupMove, actions);
            } else if (objFloorId < floorId) {
                //stop because of plan objects are sorted
                return;
            }
        }
    }

    /**
     * Finds the topmost object whose isSelectedByPoint accepts (x, y), then acts by button and
     * click count. Empty space clears the floor's selection. A single left click in edit mode
     * selects only that object. A double left click in edit mode, or a single one in read-only
     * mode, opens live video for a camera or switches floor for a polygon with a target. A right
     * click shows the context menu.
     */
    public void onMouseClick(RenderingContext rc, int floorId, double x, double y, int modifiers, int button, int clickCount, InputHandlerActions actions) {
        PlanObject object = null;

        for (int i = objects.size() - 1; i >= 0; i--) {
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                if (objects.get(i).isSelectedByPoint(rc, x, y)) {
                    object = objects.get(i);
                    break;
                }
            } else if (objFloorId < floorId) {
                break;
            }
        }
        //если не попали ни на один объект, то очистим выделение
        if (object == null) {
            // Repaints only when something was actually deselected.
            if (clearSelection(floorId)) {
                actions.requestRepaint();
            }
            return;
        }

        //если не в режиме readonly, то клик просто выделяет объект
        if (button == MouseEvent.BUTTON1
                && clickCount == 1
                && object != null
                && !rc.isReadOnly()) {
            clearSelection(floorId); //почистим на всякий случай все выделение 
            object.setSelected(true);
            actions.requestRepaint();
            return;
        }

        //если два клика или один, но в режиме readonly, то это двойной клик, если на камере, то запускаем видео
        if (button == MouseEvent.BUTTON1
                && ((clickCount == 2 && !rc.isReadOnly())
                || (clickCount == 1 && rc.isReadOnly()))
                && object != null
                && object.getType() == PlanObjectType.CAMERA) {
            final VideoChannel channel = object.getVideoChannel();
            // The server type decides how live video is shown; a type with no branch below opens
            // nothing.
            CCTVServerType channelType = channel.getServer().getServerType();
            // Channels whose server type is not set open no window.
            if (channelType == CCTVServerType.NOT_CHANGED || channelType == CCTVServerType.NOT_SELECTED) {
                return;
            }
            if (channelType == CCTVServerType.IPCAMERA) {
                // IP cameras are opened only outside Linux; on Linux the click is just logged.
                if (Common.getOsType() == OsType.LINUX) {
                    Common.log("IP-camera is not supported on Linux (plans)");
                    return;
                }
            }
            
            if (channel.getServer().getServerType() == CCTVServerType.INTELLECT) { //invoke IIDK
                // The OldIntellectPlayer setting, when false, selects the MJPEG player frame; when
                // true, the older IIDK video panel.
                if (!Configuration.get().getValueBoolean("OldIntellectPlayer")) {
                    final IntellectPlayer xIntellectPlayer = new IntellectPlayer();
                    final SpnxMjpegFrame xIntellectPlayerFrame = new SpnxMjpegFrame(xIntellectPlayer);
                    xIntellectPlayer.setIntellectChannel(channel);
                    // Live playback starts from windowOpened, so it begins only after the frame is
                    // on screen; the MJPEG players below follow the same sequence.
                    xIntellectPlayerFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowOpened(WindowEvent e) {
                            super.windowOpened(e);
                            xIntellectPlayer.playLive();
                        }
                    });
                    xIntellectPlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
                } else {
                    VideoFrame frame = new VideoFrame();
                    IidkVideoPanel panel = new IidkVideoPanel(channel, null);
                    frame.setVideoPanel(panel);
                    frame.display();
                }
            } else if (channelType == CCTVServerType.TRASSIR) {
                // Trassir uses the second MJPEG frame variant with the same open-then-play
                // sequence.
                final TrassirPlayer xMacroscopPlayer = new TrassirPlayer();
                final SpnxMjpegFrameV2 xMacroscopPlayerFrame = new SpnxMjpegFrameV2(xMacroscopPlayer);
                xMacroscopPlayer.setTrassirChannel(channel);
                xMacroscopPlayerFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        super.windowOpened(e);
                        xMacroscopPlayer.playLive();
                    }
                });
                xMacroscopPlayerFrame.execute(SpnxMjpegFrameV2.PlayMode.LIVE);
            } else if (channelType == CCTVServerType.MACROSCOP) {
                final MacroscopPlayer xMacroscopPlayer = new MacroscopPlayer();
                final SpnxMjpegFrame xMacroscopPlayerFrame = new SpnxMjpegFrame(xMacroscopPlayer);
                xMacroscopPlayer.setMacroscopChannel(channel);
                xMacroscopPlayerFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        super.windowOpened(e);
                        xMacroscopPlayer.playLive();
                    }
                });
                xMacroscopPlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
            } else if (channelType == CCTVServerType.MILESTONE) {
                final MilestonePlayer xMilestonePlayer = new MilestonePlayer();
                final SpnxMjpegFrame xMilestonePlayerFrame = new SpnxMjpegFrame(xMilestonePlayer);
                xMilestonePlayer.setMilestoneChannel(channel);
                xMilestonePlayerFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        super.windowOpened(e);
                        xMilestonePlayer.playLive();
                    }
                });
                xMilestonePlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
            } else if (channelType == CCTVServerType.DEVLINE) {
                // An empty server param2 selects the MJPEG player; otherwise param2 serves as the
                // port of an HTTP mp4 stream.
                if (channel.getServer().getParam2().isEmpty()) {
                    final DevlinePlayer xDevlinePlayer = new DevlinePlayer();
                    final SpnxMjpegFrame xDevlinePlayerFrame = new SpnxMjpegFrame(xDevlinePlayer);
                    xDevlinePlayer.setDevlineChannel(channel);
                    xDevlinePlayerFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowOpened(WindowEvent e) {
                            super.windowOpened(e);
                            xDevlinePlayer.playLive();
                        }
                    });
                    xDevlinePlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
                } else {
                    VideoChannel vc = new VideoChannel();
                    // The URL holds the server's user info and IP, param2 as port, the channel's
                    // param1 as path prefix, then /streaming/main.mp4 when channel param3 is "0"
                    // and /streaming/sub.mp4 for any other value.
                    vc.setParam1("http://" + channel.getServer().getUrlUserInfo() + "@" + channel.getServer().getIP() + ":" + channel.getServer().getParam2() + channel.getParam1() + "/streaming/" + (channel.getParam3().equals("0") ? "main" : "sub") + ".mp4");
                    RtspVideoPanel rtspPanel = new RtspVideoPanel(vc, null);
                    VideoFrame frame = new VideoFrame();
                    frame.setTakeSnapshotVisible(true);
                    frame.setVideoPanel(rtspPanel);
                    frame.display();
                }
            } else if (channelType == CCTVServerType.ONVIF) {
                CCTVServer server = channel.getServer();
                // Asks the ONVIF manager for the stream URI using the server's address and
                // credentials; a null answer opens no window.
                String url = OnvifManager.get().getStreamUri(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd(), channel);
                if (url == null) {
                    return;
                }
                VideoChannel vc = new VideoChannel();
                vc.setParam1(url);
                VideoFrame frame = new VideoFrame();
                RtspVideoPanel panel = new RtspVideoPanel(vc, null);
                frame.setTakeSnapshotVisible(true);
                frame.setVideoPanel(panel);
                frame.display();
            } else if (channelType == CCTVServerType.BEWARD) {
                CCTVServer server = channel.getServer();
                StringBuilder sb = new StringBuilder();
                sb.append("rtsp://");
                // Credentials go into the URL unless the server's param2 names the NONE HTTP auth
                // type; server param1 gives the port, and the channel's param1 follows "/av0_" in
                // the path.
                if (!server.getParam2().equals(CCTVBewardEditor.HttpAuthTypes.NONE.name())) {
                    sb.append(server.getUrlUserInfo()).append("@");
                }
                sb.append(server.getIP()).append(":").append(server.getParam1());
                sb.append("/av0_").append(channel.getParam1());

                VideoChannel vc = new VideoChannel();
                vc.setParam1(sb.toString());
                VideoFrame frame = new VideoFrame();
                RtspVideoPanel panel = new RtspVideoPanel(vc, null);
                frame.setTakeSnapshotVisible(true);
                frame.setVideoPanel(panel);
                frame.display();
            } else if (channelType == CCTVServerType.IPCAMERA) {
                RtspVideoDialogPresenter.initRtspVideoDialogLive(channel);
            } else if (channelType == CCTVServerType.AXXON_NEXT) {
                // The server's param2 picks HTTP, which opens the MJPEG player, or RTSP; for any
                // other protocol value nothing opens.
                CCTVAxxonEditor.Protocol protocol = CCTVAxxonEditor.Protocol.fromString(channel.getServer().getParam2());
                if (protocol == CCTVAxxonEditor.Protocol.HTTP) {
                    final AxxonPlayer xAxxonPlayer = new AxxonPlayer();
                    final SpnxMjpegFrame xAxxonPlayerFrame = new SpnxMjpegFrame(xAxxonPlayer);
                    xAxxonPlayer.setAxxonChannel(channel);
                    xAxxonPlayerFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowOpened(WindowEvent e) {
                            super.windowOpened(e);
                            xAxxonPlayer.playLive();
                        }
                    });
                    xAxxonPlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
                } else if (protocol == CCTVAxxonEditor.Protocol.RTSP) {
                    VideoChannel vc = new VideoChannel();
                    vc.setServerId(channel.getServerId());
                    // For RTSP the port comes from server param3, and the path is /hosts/ followed
                    // by the channel's param1.
                    vc.setParam1("rtsp://" + channel.getServer().getUrlUserInfo() + "@" + channel.getServer().getIP() + ":" + channel.getServer().getParam3() + "/hosts/" + channel.getParam1());
                    RtspVideoPanel rtspPanel = new RtspVideoPanel(vc, null);
                    VideoFrame frame = new VideoFrame();
                    frame.setTakeSnapshotVisible(true);
                    frame.setVideoPanel(rtspPanel);
                    frame.display();
                }
            } else if (channelType == CCTVServerType.EXACQ) {
                VideoFrame frame = new VideoFrame();
                ExacqVideoPanel panel = new ExacqVideoPanel(channel, null);
                frame.setVideoPanel(panel);
                frame.display();
            } else if (channelType == CCTVServerType.PANASONIC) {
                VideoFramePanasonic frame = new VideoFramePanasonic();
                // Live view only: archive buttons are disabled, and playLive starts when the
                // window opens.
                frame.enableArchiveButtons(false);
                PanasonicVideoPanel panel = new PanasonicVideoPanel();
                frame.setVideoPanel(panel);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        super.windowOpened(e);
                        panel.playLive(channel);
                    }
                });
                frame.display();
            } else if (channelType == CCTVServerType.ISS) {
                IssVideoDialogPresenter.initIssVideoDialogLive(channel);
            } else if (channelType == CCTVServerType.PANASONIC_INSIGHT) {
                final PanasonicInsightPlayer xPiPlayer = new PanasonicInsightPlayer();
                final SpnxMjpegFrame xPlayerFrame = new SpnxMjpegFrame(xPiPlayer);
                xPiPlayer.setPanasonicInsightChannel(channel);
                xPlayerFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        super.windowOpened(e);
                        xPiPlayer.playLive();
                    }
                });
                xPlayerFrame.execute(SpnxMjpegFrame.PlayMode.LIVE);
            } else if (channelType == CCTVServerType.DOMINATION) {
                // Without a server URL nothing opens; otherwise the camera number from param1 is
                // requested, and the window opens later in the listener, only on success.
                String url = channel.getServer().getUrl();
                if (url == null) {
                    return;
                }
                VideoChannel vc = new VideoChannel();
                vc.setServerId(channel.getServerId());
                try {
                    // A param1 that is not an integer makes parseInt throw NumberFormatException,
                    // which is caught and logged below, and no window opens.
                    DominationChannelsManager.get(channel.getServer()).getRtspUrlForCamera(
                            Integer.parseInt(channel.getParam1()),
                            new DominationRequestListener() {
                                @Override
                                public void onOk(String dataOfInterest) {
                                    // Rebuilds the returned URL on the configured server: the
                                    // server's credentials and IP come first, followed by the
                                    // reply's port-and-path part. Example: a reply whose host is
                                    // followed by ":554/live" yields the credentials and server IP
                                    // followed by ":554/live". A reply without an explicit port
                                    // does not match, so only credentials and IP remain.
                                    String rtspAuthUrl = String.format("rtsp://%s@%s", vc.getServer().getUrlUserInfo(), vc.getServer().getIP());
                                    // Group 1 is the scheme, the host is any run without ':' or
                                    // '/', and group 2 is the colon, the port digits and
                                    // everything after.
                                    Pattern pattern = Pattern.compile("(rtsp://)[^:/]*(:\\d+.*)");
                                    Matcher matcher = pattern.matcher(dataOfInterest);
                                    if (matcher.find()) {
                                        rtspAuthUrl = rtspAuthUrl + matcher.group(2);
                                    }

                                    vc.setParam1(rtspAuthUrl);
                                    VideoFrame frame = new VideoFrame();
                                    frame.setTakeSnapshotVisible(true);
                                    RtspVideoPanel panel = new RtspVideoPanel(vc, null);
                                    frame.setVideoPanel(panel);
                                    frame.display();
                                }

                                @Override
                                public void onFail() {
                                    // A failed request shows an error dialog over the main window
                                    // instead of a video frame.
                                    Common.error(MainWindow.get(), Common.getStr("Domination.RtspRequestError"));
                                }
                            });
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    Common.logException(ex);
                }
            } else if (channelType == CCTVServerType.REVISOR) {
                CCTVServer server = channel.getServer();
                // The Revisor panel gets the server address, port, credentials and the channel's
                // param1 directly.
                RevisorVideoPanel panel = RevisorVideoPanel.live(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd(), channel.getParam1());
                VideoFrame frame = new VideoFrame();
                frame.setVideoPanel(panel);
                frame.display();
            } else if (channelType == CCTVServerType.HIK_CENTRAL) {
                VideoFrame videoFrame = new VideoFrame();
                VideoChannel ch = new VideoChannel();
                // HikCentralImpl builds the RTSP URL from the channel, and it then plays like the
                // other RTSP channels, with snapshots enabled.
                ch.setParam1(HikCentralImpl.getRtspUrl(channel, null));
                ch.setServerId(channel.getServerId());
                RtspVideoPanel videoPanel = new RtspVideoPanel(ch, null);
                videoFrame.setTakeSnapshotVisible(true);
                videoFrame.setVideoPanel(videoPanel);
                videoFrame.display();
            }
        }

        //если два клика или один, но в режиме readonly, то это двойной клик, если на полигоне, что может быть ребром, то пытаемся переключиться на целевой этаж
        if (button == MouseEvent.BUTTON1
                && ((clickCount == 2 && !rc.isReadOnly())
                || (clickCount == 1 && rc.isReadOnly()))
                && object != null
                && (object.getType() == PlanObjectType.POLY)
                && object.getTargetFloorId() > 0) {
            // Only polygons with a positive target floor id act as links; the switch itself is
            // left to the caller through actions.
            actions.requestFloorSwitch(object.getTargetFloorId());
        }

        //правая кнопка, если объект под указателем, то покажем действия над выделенными объектами включая и находящийся под указателем
        if (button == MouseEvent.BUTTON3 && object != null) {
            // The menu acts on the cached selection plus the clicked object, added if missing,
            // while its actions come from the clicked object alone.
            PlanObject[] actionObjects = getSelection();
            actionObjects = ArrayTools.ensurePlanObjectElementInArray(actionObjects, object);
            PlanAction[] planActions = object.createActions();
            PlanPopupMenu menu = new PlanPopupMenu(!rc.isReadOnly(), planActions, actionObjects, rc);
            // Converts plan coordinates to screen pixels and adds the page rectangle's offset so
            // the menu opens at the click. Example: page x 40 and a point mapping to 100 pixels
            // gives 140.
            int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
            int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));
            menu.show(rc.getPlanRenderPanel(), xs, ys);
            //при показе контекстного меню может быть внесены изменения в структуру плана, код ниже это отобразит
            actions.requestRepaint();
            return;
        }
    }

    /**
     * Returns the first vertex found by a polygon on the floor, searching topmost first; other
     * object types are passed over. movingVertex is handed on to each polygon's own search.
     */
    public PolyPlanObjectVertex findPolyJunctionPoint(RenderingContext rc, int floorId, double x, double y, PolyPlanObjectVertex movingVertex) {
        //try to find the first element for the given floor
        for (int i = objects.size() - 1; i >= 0; i--) { //sorted from bottom to up because of painting to find selected from up to bottom
            PlanObject object = objects.get(i);
            int objFloorId = object.getFloorId();
            if (objFloorId == floorId && object.getType() == PlanObjectType.POLY) {
                PolyPlanObject objectImpl = (PolyPlanObject) object;
                PolyPlanObjectVertex r = objectImpl.findPolyJunctionPoint(rc, x, y, movingVertex);
                if (r != null) {
                    return r;
                }
            } else if (objFloorId < floorId) {
                //stop because of plan objects are sorted
                return null;
            }
        }
        return null;
    }

    /**
     * Counts selected objects of one floor by reading the objects themselves, not the cached
     * selection array.
     */
    public int getSelectedObjectsCount(int floorId) {
        int r = 0;
        for (int i = objects.size() - 1; i >= 0; i--) {
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                if (objects.get(i).getSelected()) {
                    r++;
                }
            } else if (objFloorId < floorId) {
                break;
            }
        }
        return r;
    }

    /**
     * Deselects the floor's objects and reports whether any had been selected. checkSelection is
     * not called here, so getSelection keeps its old array until something calls it.
     */
    public boolean clearSelection(int floorId) {
        boolean r = false;
        for (int i = objects.size() - 1; i >= 0; i--) {
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                if (objects.get(i).getSelected()) {
                    objects.get(i).setSelected(false);
                    r = true;
                }
            } else if (objFloorId < floorId) {
                break;
            }
        }
        return r;
    }

    /**
     * Deselects objects on every floor, then refreshes the selection cache, which notifies
     * listeners only if the cache changes.
     */
    public boolean clearSelection() {
        boolean r = false;
        for (PlanObject o : objects) {
            if (o.getSelected()) {
                o.setSelected(false);
                r = true;
            }
        }
        checkSelection();
        return r;
    }

    /**
     * Hands each of the floor's objects to the consumer, topmost first, by index into the live
     * list.
     */
    public void doForAllObjectOnTheFloor(int floorId, PlanObjectConsumer consumer) {
        for (int i = objects.size() - 1; i >= 0; i--) {
            int objFloorId = objects.get(i).getFloorId();
            if (objFloorId == floorId) {
                consumer.onPlanObject(objects.get(i));
            } else if (objFloorId < floorId) {
                return;
            }
        }
    }

    public void addListener(PlanDataHolderListener l) {
        listeners.add(l);
    }

    public void removeListener(PlanDataHolderListener l) {
        listeners.remove(l);
    }

    /**
     * Returns the cached array itself, as of the last checkSelection; that method may later
     * overwrite its contents in place.
     */
    public PlanObject[] getSelection() {
        return selectedArrCache;
    }

    /**
     * Rebuilds the cached selection only when it no longer matches. The cache is kept if its
     * length equals the number of selected objects and each entry is still selected and owned
     * here. Otherwise it is refilled in list order and listeners are told, so an unchanged
     * selection produces no notification.
     */
    public void checkSelection() {
        int selectedCount = 0;
        for (PlanObject o : objects) {
            if (o.getSelected()) {
                selectedCount++;
            }
        }

        // Example: cache [A, B] after A is deselected and C selected still has the right length,
        // but A fails the check, so the cache becomes B and C in list order.
        boolean selectedArrCacheIsOk = true;
        if (selectedArrCache.length == selectedCount) {
            for (int i = 0; selectedArrCacheIsOk && i < selectedArrCache.length; i++) {
                if (!selectedArrCache[i].getSelected()
                        || selectedArrCache[i].getOwner() != this) {
                    selectedArrCacheIsOk = false;
                }
            }
        } else {
            selectedArrCacheIsOk = false;
        }

        if (selectedArrCacheIsOk) {
            return;
        }

        // The array is reused when the count is unchanged, so anyone holding an earlier
        // getSelection result sees its contents replaced.
        if (selectedArrCache.length != selectedCount) {
            selectedArrCache = new PlanObject[selectedCount];
        }

        int pos = 0;
        for (PlanObject o : objects) {
            if (o.getSelected()) {
                selectedArrCache[pos++] = o;
            }
        }

        for (PlanDataHolderListener l : listeners) {
            l.onPlanSelectionChanged();
        }
    }

    /**
     * Only relays to listeners; nothing here checks whether data really changed.
     */
    public void fireDataPossiblyChanged() {
        for (PlanDataHolderListener l : listeners) {
            l.onPlanDataPossiblyChanged();
        }
    }

    public void firePlanFloorListDataChanged() {
        for (PlanDataHolderListener l : listeners) {
            l.onPlanFloorListDataChanged();
        }
    }

    /**
     * Reloads everything for the active user: floors with root first, then visibility filtering,
     * then the objects of the remaining plans that the user may see. Database errors are logged
     * and rethrown unchecked, leaving the lists partly filled. Synchronized with saveChangesToDb,
     * so a reload and a save on this holder do not overlap.
     */
    public synchronized void updateFromDb() {
        floors.clear();
        objects.clear();

        try {
            // Root is part of the list, so the filter below treats it like a loaded floor.
            floors.add(root);
            List<PlanFloor> allFloors = planFloorRepository.getAllPlanFloors();
            floors.addAll(allFloors);
        } catch (SQLException e) {
            Common.logException(e);
            throw new RuntimeException(e);
        }
        prefilterHolder();
        // Only plans carry objects, so catalog ids stay out of the query; if no plan survives
        // filtering, no object query runs.
        List<Integer> planIds = floors.stream()
                .filter(plan -> !plan.isCatalog())
                .map(PlanFloor::getId)
                .toList();

        if (!planIds.isEmpty()) {
            try {
                List<PlanObject> allObjects = planObjectRepository.getAllPlanObjectsForFloors(planIds);
                //filtering
                allObjects.stream()
                        .filter(PlanObject::isVisibleForActiveUser)
                        .forEach(object -> {
                            // Objects the user may not see never enter the list, so later
                            // searches, painting and saving do not reach them.
                            object.setOwner(this);
                            objects.add(object);
                        });
            } catch (SQLException e) {
                Common.logException(e);
                throw new RuntimeException(e);
            }
        }

        for (PlanObject object : objects) {
            object.persistNotifyInSync();
        }

        // Sorted before notifying, so listeners that repaint see the order the loops expect.
        sortDataItems();
        firePlanFloorListDataChanged();
    }

    /**
     * Writes only the floor's row; the in-memory list and the listeners are not touched. Errors
     * are logged and rethrown.
     */
    public void updatePlanFloor(PlanFloor planFloor) throws SQLException {
        try {
            planFloorRepository.updatePlanFloor(planFloor);
        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }
    }

    /**
     * Saves every held object and deletes the queued ones in one transaction. The delete queue is
     * cleared only after commit, so after a failure the same deletions are tried again on the next
     * save; the floors' modified flags are likewise reset only on success.
     */
    public synchronized void saveChangesToDb() throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            for (PlanObject object : objects) {
                object.saveChangesToDb(transaction);
            }
            transaction.execute(connection -> planObjectRepository.deletePlanObjectsFromDB(connection, objectsToDelete));
            transaction.commit();
            objectsToDelete.clear();
        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }
        floors.forEach(plan -> plan.setModified(false));
    }

    /**
     * Finds a floor holding an access point object with this id. A preferredFloor below 1 takes
     * the first match in list order; otherwise a match on that floor wins, with the first match
     * anywhere as fallback. A non-positive apId gives null, and matches whose floor is absent from
     * floors are skipped.
     */
    public PlanFloor findFloorByAp(int apId, int preferredFloor) {
        if (apId <= 0) {
            return null;
        }
        PlanFloor condidate = null;
        //find all even non-visible
        for (PlanObject o : objects) {
            if (o.getType() == PlanObjectType.ACCESS_POINT
                    && o.getApId() == apId) {
                PlanFloor f = findFloorById(o.getFloorId());
                if (f != null) {
                    if (preferredFloor < 1) {
                        return f;
                    }
                    if (f.getId() == preferredFloor) {
                        return f;
                    }
                    if (condidate == null) {
                        condidate = f; //just remember the first
                    }
                }
            }
        }
        return condidate;
    }

    /**
     * Same selection rules as findFloorByAp, for polygon and alarm line objects bound to lineId or
     * to one of its ancestor lines.
     */
    public PlanFloor findFloorByLine(int lineId, int preferredFloor) {
        if (lineId <= 0) {
            return null;
        }
        PlanFloor condidate = null;
        //find all even non-visible
        AlarmHolder alarmHolder = Database.getAlarmDataHolder();

        for (PlanObject o : objects) {
            // True when the object's alarm id names an ancestor of lineId, so an object bound to a
            // parent line also counts as showing lineId.
            boolean isIncludeAlarmLine = isIncludeAlarmLine(alarmHolder, o.getAlarmId(), lineId);
            if ((o.getType() == PlanObjectType.POLY || o.getType() == PlanObjectType.ALARM_LINE)
                    && (o.getAlarmId() == lineId || isIncludeAlarmLine)) {
                PlanFloor f = findFloorById(o.getFloorId());
                if (f != null) {
                    if (preferredFloor < 1) {
                        return f;
                    }
                    if (f.getId() == preferredFloor) {
                        return f;
                    }
                    if (condidate == null) {
                        condidate = f; //just remember the first
                    }
                }
            }
        }
        //сюда попадем ничего не найдя на предпочтительном - вернем то, что нашли
        return condidate;
    }

    //checkAlarmId - искомая линия; проверяем, является ли firstAlarmId одним из её предков
    private boolean isIncludeAlarmLine(AlarmHolder holder, int firstAlarmId, int checkAlarmId) {
        // Negative ids or a missing holder mean no match.
        if (holder == null || firstAlarmId < 0 || checkAlarmId < 0) {
            return false;
        }
        // A searched line that is missing, or has parent id 0 (top level), has no ancestors to
        // match.
        Alarm checkAlarmLine = holder.getById(checkAlarmId);
        int parent_id;
        if (checkAlarmLine == null || (parent_id = checkAlarmLine.getParentId()) == 0) {
            return false;
        }
        if (firstAlarmId == parent_id)
            return true;
        // A line without child lines cannot be an ancestor, which ends the search before walking
        // the chain.
        Alarm firstAlarm = holder.getById(firstAlarmId);
        if (firstAlarm == null || holder.getChildCount(firstAlarm) == 0) {
             return false; //эта линия не имеет дочерних линий
        }
        // проверка на нахождение линии в дочерней
        Alarm parent;
        do {
            parent = holder.getById(parent_id);
            if (parent == null) {
                break;
            }
            if (parent.getId() == firstAlarmId)
                return true;
            parent_id = parent.getParentId();
        } while (parent_id != 0);
        return false;
    }

    public PlanFloor getRoot() {
        return root;
    }

    /**
     * Only catalogs have children; a plan yields an empty list. Children are floors whose parent
     * id equals this floor's id, sorted by orderIdx. Each iteration calls getChildCount and
     * getChild, and each of those rescans floors.
     */
    public List<PlanFloor> getChildren(PlanFloor parent) {
        List<PlanFloor> children = new ArrayList<>();
        if (parent.isCatalog()) {
            for (int i = 0; i < getChildCount(parent); i++) {
                PlanFloor child = getChild(parent, i);
                if (child != null) {
                    children.add(child);
                }
            }
            children.sort(Comparator.comparingInt(PlanFloor::getOrderIdx));
        }
        return children;
    }


    /**
     * Counts by parent id over the in-memory list, so floors removed by visibility filtering are
     * not counted.
     */
    public int getChildCount(PlanFloor parent) {
        int id = parent.getId();
        int r = 0;
        for (PlanFloor planFloor : floors) {
            if (planFloor.getParentId() == id)
                r++;
        }
        return r;
    }

    /**
     * Returns the child-th floor with this parent in list order, not the orderIdx order
     * getChildren returns; null when out of range.
     */
    public PlanFloor getChild(PlanFloor parent, int child) {
        int id = parent.getId();
        int r = 0;
        for (PlanFloor datum : floors) {
            if (datum.getParentId() == id) {
                if (r == child) {
                    return datum;
                }
                r++;
            }
        }
        return null;
    }

    /**
     * Position among the parent's children in list order, compared with equals, or -1 when not a
     * child; like getChild, it can differ from the position in getChildren.
     */
    public int getIndexOfChild(PlanFloor parent, PlanFloor child) {
        int id = parent.getId();
        int r = 0;
        for (PlanFloor datum : floors) {
            if (datum.getParentId() == id) {
                if (datum.equals(child)) {
                    return r;
                }
                r++;
            }
        }

        return -1;
    }

    /**
     * Reads the database, not the in-memory list, so floors hidden from this user also count.
     */
    public int getLastChildOrderIndex(int parentId) throws SQLException {
        return getLastChildOrderIndexFromDatabase(parentId);
    }

    /**
     * Tree rooted at root with getChildren as the child source, so it shows only the filtered
     * in-memory floors.
     */
    public TreeBuilder<PlanFloor> getTreeBuilder() {
        return new DefaultTreeBuilder<>(root, this::getChildren);
    }

    /**
     * Queries the table directly, so the result includes catalogs the visibility filter removed
     * from floors; each row becomes a new PlanFloor, separate from the objects in floors.
     */
    public List<PlanFloor> getChildCatalogsByParentId(int parentId) throws SQLException {
        List<PlanFloor> result = new ArrayList<>();
        String query = " SELECT * FROM planfloors\n" +
                " WHERE\n" +
                " parent_id=? AND type='CATALOG';\n";

        try (ResultSet rs = SqlConnection.staticQuery(query, parentId)) {
            while (rs.next()) {
                PlanFloor catalog = new PlanFloor(rs);
                result.add(catalog);
            }
        }
        return result;
    }

    /**
     * One query per catalog, direct children first, then each child's descendants in turn.
     * Example: parent P with children A and B, and C under A, gives [A, B, C]. A plan returns an
     * empty list.
     */
    public List<PlanFloor> getAllChildCatalogs(PlanFloor parent) throws SQLException {
        List<PlanFloor> result = new ArrayList<>();
        if (!parent.isCatalog()) {
            return result;
        }
        List<PlanFloor> children = getChildCatalogsByParentId(parent.getId());
        result.addAll(children);
        for (PlanFloor child : children) {
            result.addAll(getAllChildCatalogs(child));
        }
        return result;
    }

    private int getLastChildOrderIndexFromDatabase(int parentId) throws SQLException {
        // MAX over no rows still returns one row holding SQL NULL, which getInt reads as 0, so a
        // parent without children gives 0.
        try (ResultSet rs = SqlConnection.staticQuery("SELECT MAX(orderidx) as order_idx FROM planfloors WHERE parent_id=?", parentId)) {
            if (rs.next()) {
                return rs.getInt("order_idx");
            }
            return 0;
        }
    }

    /**
     * In-memory variant: throws if the parent id is not in floors (getFloorById) or if the parent
     * has no children (orElseThrow), instead of returning 0.
     */
    private int getLastChildOrderIndexFromCache(int parentId) {
        return getChildren(getFloorById(parentId)).stream()
                .max(Comparator.comparing(PlanFloor::getOrderIdx))
                .orElseThrow()
                .getOrderIdx();
    }

}
