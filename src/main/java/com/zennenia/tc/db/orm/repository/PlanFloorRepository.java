/*
 * Reads and writes plan floors in the PLANFLOORS table, with each floor's background image stored
 * as a PLANOBJECTSBIN row whose OBJID is 0. Most public operations come in pairs: one borrows a
 * connection from SqlPool and releases it in a finally block, the other runs on a connection the
 * caller owns and leaves it open, so several calls can share one connection. Loading first builds
 * PlanFloor objects from rows, then attaches background-image references with a second query keyed
 * by floor id. Saving inserts the floor row first, because the generated id is needed before the
 * image row can be written.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.cacheddata.CachedData;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.image.RasterImage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class PlanFloorRepository extends Repository {
    @Override
    public Class<?> getType() {
        return PlanFloorRepository.class;
    }

    /**
     * Reads every floor's ID and PARENT_ID, builds a parent-to-children index in memory, walks it
     * from the root's id, and then loads full rows for the collected ids through get.
     */
    public List<PlanFloor> getSubTree(PlanFloor root) throws SQLException {
        Objects.requireNonNull(root);
        final String query = "SELECT ID, PARENT_ID FROM PLANFLOORS";
        try (final ResultSet resultSet = SqlConnection.staticQuery(query)) {
            final Map<Integer, Set<Integer>> idToChildrenMap = new HashMap<>();
            while (resultSet.next()) {
                final int id = resultSet.getInt("ID");
                // getInt returns 0 for a SQL NULL, so floors without a parent are grouped under
                // key 0.
                final int parentId = resultSet.getInt("PARENT_ID");
                idToChildrenMap.computeIfAbsent(parentId, v -> new HashSet<>()).add(id);
            }
            final Set<Integer> filtered = new HashSet<>();
            // The child lookup falls back to an empty set for leaf ids, so the walk never receives
            // null; every id handed to the consumer lands in the set, which also drops duplicates.
            TreeUtils.forEach(root.getId(), item -> idToChildrenMap.getOrDefault(item, new HashSet<>()), filtered::add);
            // The list comes back in the order the ID IN query returns rows, not in tree order,
            // and without background images.
            return get(filtered);
        }
    }

    /**
     * An empty collection returns an empty list without querying, since an empty IN list is not
     * valid SQL.
     */
    private List<PlanFloor> get(final Collection<Integer> ids) throws SQLException {
        Objects.requireNonNull(ids);
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Ids 3 and 7 become the literal "(3,7)".
        final String idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        final String query = "SELECT * FROM PLANFLOORS WHERE ID IN " + idString;
        final List<PlanFloor> result = new ArrayList<>();
        try (final ResultSet resultSet = SqlConnection.staticQuery(query)) {
            while (resultSet.next()) {
                final PlanFloor floor = new PlanFloor(resultSet);
                result.add(floor);
            }
        }
        return result;
    }

    /**
     * Loads all floors from db including background image
     *
     * @return list of loaded floors
     */
    public List<PlanFloor> getAllPlanFloors() throws SQLException {
        // The connection is released in finally, so it goes back to the pool even when loading
        // throws.
        final SqlConnection connection = SqlPool.alloc();
        try {
            return getAllPlanFloors(connection);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Loads every floor row, then attaches background-image references; the caller's connection is
     * not released here.
     */
    public List<PlanFloor> getAllPlanFloors(final SqlConnection connection) throws SQLException {
        Objects.requireNonNull(connection);

        final String query = "SELECT * FROM planfloors";
        final List<PlanFloor> planFloors = new ArrayList<>();
        try (final ResultSet rs = connection.query(query)) {
            while (rs.next()) {
                planFloors.add(new PlanFloor(rs));
            }
        }

        addBinDataToFloor(connection, planFloors);
        return planFloors;
    }

    public void deleteFloorsFromDb(final Collection<PlanFloor> floorsToDelete) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            deleteFloorsFromDb(connection, floorsToDelete);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * An empty collection issues no statements. Floor rows are removed first; then, for floors
     * flagged as catalogs, their MONITEM_PLANFLOORS rows are removed by catalog_id. Example:
     * deleting floors 4 and 9, where only 9 is a catalog, runs one floor delete for both ids and a
     * link delete for id 9 only.
     */
    public void deleteFloorsFromDb(SqlConnection connection, Collection<PlanFloor> floorsToDelete) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(floorsToDelete);

        if (!floorsToDelete.isEmpty()) {
            String floorIdsStr = SqlUtils.toIdString(floorsToDelete.stream().map(PlanFloor::getId).toList());
            final String deleteFloorsQuery = "DELETE FROM PLANFLOORS WHERE ID IN " + floorIdsStr;
            connection.update(deleteFloorsQuery);

            final List<Integer> catalogsIds = floorsToDelete.stream()
                    .filter(PlanFloor::isCatalog)
                    .map(PlanFloor::getId)
                    .toList();

            if (!catalogsIds.isEmpty()) {
                final String floorCatalogsIdsStr = SqlUtils.toIdString(catalogsIds);
                final String deleteMonItemPlanQuery = "DELETE FROM MONITEM_PLANFLOORS WHERE catalog_id IN "
                        + floorCatalogsIdsStr;
                connection.update(deleteMonItemPlanQuery);
            }
        }
    }

    public PlanFloor savePlanFloor(PlanFloor planFloor) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            return savePlanFloor(connection, planFloor);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Inserts the floor row, reads back the generated id, optionally writes the background image,
     * then stores the id on the passed object and returns that same object.
     */
    public PlanFloor savePlanFloor(final SqlConnection connection, PlanFloor planFloor) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloor);

        String query = """
                INSERT INTO PLANFLOORS
                    (NAME,ORDERIDX,WIDTH,HEIGHT,SCALE,COLOR,KEEPBGAR,PARENT_ID,TYPE)
                    VALUES (?,?,?,?,?,?,?,?,?)
                """;
        connection.update(query,
                planFloor.getName(),
                planFloor.getOrderIdx(),
                planFloor.getWidth(),
                planFloor.getHeight(),
                planFloor.getScale(),
                planFloor.getColor().getRGB(),
                (planFloor.isKeepBgImageAr() ? 1 : 0),
                planFloor.getParentId(),
                planFloor.getType().name()
        );
        // Must follow the INSERT on this same connection, because it reads the id that insert
        // generated; the image row below needs it.
        int id = connection.queryLastAutoId("PLANFLOORS");

        if(planFloor.getBgImage() != null) {
            // OBJID 0 marks the row as the floor background rather than an object image; the id
            // and the timestamp from Cache.genTs() are formatted in, and only the bytes are bound.
            query = String.format("INSERT INTO PLANOBJECTSBIN (FLOORID,OBJID,BINDATA,BINDATA_TS) VALUES (%d,0,?,%d)",
                    id, Cache.genTs());
            connection.update(query, planFloor.getBgImage().getBytes());
        }
        planFloor.setId(id);

        return planFloor;
    }

    public PlanFloor updatePlanFloor(final PlanFloor planFloor) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            return updatePlanFloor(connection, planFloor);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Rewrites the floor's columns by id; TYPE is set only on insert and is left unchanged here.
     * The background image is then synced in three cases: with no image, its row is deleted; with
     * an UNDEFINED image, the old row is deleted and the new bytes are inserted; with any other
     * type, the stored image is left untouched.
     */
    public PlanFloor updatePlanFloor(final SqlConnection connection, final PlanFloor planFloor) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloor);

        String query = """
                UPDATE PLANFLOORS
                SET
                    NAME=?,ORDERIDX=?,WIDTH=?,HEIGHT=?,SCALE=?,COLOR=?,KEEPBGAR=?,PARENT_ID=?
                WHERE ID=?
                """;
        connection.update(query,
                planFloor.getName(),
                planFloor.getOrderIdx(),
                planFloor.getWidth(),
                planFloor.getHeight(),
                planFloor.getScale(),
                planFloor.getColor().getRGB(),
                (planFloor.isKeepBgImageAr() ? 1 : 0),
                planFloor.getParentId(),
                planFloor.getId()
        );

        //remove floor bg image if not exist or of datatype undefined
        if (planFloor.getBgImage() == null || planFloor.getBgImage().getDataType() == Cache.DataType.UNDEFINED) {
            query = "DELETE FROM PLANOBJECTSBIN WHERE FLOORID=? AND OBJID=0";
            connection.update(query, planFloor.getId());

            //If bg image exist and is of datatype undefined - upload it to db
            if(planFloor.getBgImage() != null && planFloor.getBgImage().getDataType() == Cache.DataType.UNDEFINED) {
                query = String.format("INSERT INTO PLANOBJECTSBIN (FLOORID,OBJID,BINDATA,BINDATA_TS) VALUES (%d,0,?,%d)",
                        planFloor.getId(), Cache.genTs());
                connection.update(query, planFloor.getBgImage().getBytes());
                // Runs only after the insert succeeded; if the insert throws, the image keeps its
                // UNDEFINED type.
                planFloor.getBgImage().markSaved(Cache.DataType.PLANOBJECTSBIN_HR, planFloor.getId());
            }
        }
        return planFloor;
    }

    /**
     * Finds PLANOBJECTSBIN rows with non-null data for the given floors and gives each matching
     * floor a CachedData reference of type PLANOBJECTSBIN_HR that holds the row's ID. Floors
     * without such a row keep their current image, and only ID and FLOORID are selected, so no
     * image bytes are read here.
     */
    private void addBinDataToFloor(final SqlConnection connection, final Collection<PlanFloor> planFloors) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloors);

        // Empty input returns early, which avoids an empty IN list.
        if (planFloors.isEmpty()) {
            return;
        }
        final String idsString = SqlUtils.toIdString(planFloors.stream().map(PlanFloor::getId).toList());
        final String query = "SELECT ID, FLOORID FROM PLANOBJECTSBIN WHERE floorid IN " + idsString +
                " AND BINDATA IS NOT NULL";
        final Map<Integer, Integer> floorToImageMap = new HashMap<>();
        try (final ResultSet resultSet = connection.query(query)) {
            while (resultSet.next()) {
                final int id = resultSet.getInt("ID");
                final int floorId = resultSet.getInt("FLOORID");
                // If a floor has several rows, the one read last overwrites the others in the map.
                floorToImageMap.put(floorId, id);
            }

            planFloors.forEach(plan -> {
                Integer imageId = floorToImageMap.get(plan.getId());
                if (imageId != null) {
                    plan.setBgImage(new CachedData<>(RasterImage.class, Cache.DataType.PLANOBJECTSBIN_HR, imageId));
                }
            });
        }
    }
}
