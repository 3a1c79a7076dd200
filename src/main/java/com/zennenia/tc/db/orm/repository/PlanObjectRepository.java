/*
 * Loads, inserts, updates and deletes plan objects in the PLANOBJECTS table. Each public operation
 * has an overload that borrows a pooled connection and releases it in finally, and another that
 * runs on the caller's connection. Rows are turned into typed objects by PlanObjectFactory, after
 * which image objects get references to their PLANOBJECTSBIN rows. Inserts and updates build their
 * SQL with String.format for numeric and enum columns and bind text and camera fields as
 * parameters. They also accept caller-supplied extra column text, which is spliced in after the
 * camera columns.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.cacheddata.CachedData;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.plan.objects.ImagePlanObject;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectFactory;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.image.RasterImage;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class PlanObjectRepository extends Repository {
    @Override
    public Class<?> getType() {
        return PlanObjectRepository.class;
    }

    public List<PlanObject> getAllPlanObjectsForFloors(final Collection<Integer> planFloorIds) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            return getAllPlanObjectsForFloors(connection, planFloorIds);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * An empty id collection skips the query and yields an empty list, and addBinDataToObject then
     * returns at once. Each row becomes whatever PlanObject subtype the factory picks for it.
     */
    public List<PlanObject> getAllPlanObjectsForFloors(final SqlConnection connection,
                                                       final Collection<Integer> planFloorIds
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloorIds);

        final List<PlanObject> planObjects = new ArrayList<>();
        if (!planFloorIds.isEmpty()) {
            final String idsString = SqlUtils.toIdString(planFloorIds);
            final String query = "SELECT * FROM PLANOBJECTS WHERE FLOORID IN " + idsString;
            try (final ResultSet rs = connection.query(query)) {
                while (rs.next()) {
                    PlanObject obj = PlanObjectFactory.get().create(rs);
                    planObjects.add(obj);
                }
            }
        }

        addBinDataToObject(connection, planObjects);
        return planObjects;
    }

    public void deletePlanObjectsFromDB(final Collection<PlanObject> planObjectsToDelete) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            deletePlanObjectsFromDB(connection, planObjectsToDelete);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Removes only the PLANOBJECTS rows whose id is in the collection; an empty collection issues
     * no statement.
     */
    public void deletePlanObjectsFromDB(final SqlConnection connection,
                                        final Collection<PlanObject> planObjectsToDelete
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planObjectsToDelete);

        if (!planObjectsToDelete.isEmpty()) {
            final String floorIdsStr = SqlUtils.toIdString(planObjectsToDelete.stream().map(PlanObject::getId).toList());
            final String deleteFloorsQuery = "DELETE FROM planobjects WHERE id IN " + floorIdsStr;
            connection.update(deleteFloorsQuery);
        }
    }

    public PlanObject savePlanObject(final PlanObject planObject,
                                     @Nullable final String extraFields,
                                     @Nullable final String extraValues
    ) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            return savePlanObject(connection, planObject, extraFields, extraValues);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Inserts one row, stores the generated id on the passed object and returns that object.
     * extraFields and extraValues are each appended with a leading comma only when non-null and
     * longer than one character, so "A,B" becomes ",A,B" after CAM_PARAM3, while "" or "X" add
     * nothing. The caller must keep the column count and the value count equal.
     */
    public PlanObject savePlanObject(final SqlConnection connection,
                                     final PlanObject planObject,
                                     @Nullable final String extraFields,
                                     @Nullable final String extraValues
    ) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planObject);

        final String extraFieldsPostfix = (extraFields != null && extraFields.length() > 1) ? ("," + extraFields) : "";
        final String extraValuesPostfix = (extraValues != null && extraValues.length() > 1) ? ("," + extraValues) : "";
        // Used unquoted in the SQL, so a returned "NULL" sets the column to SQL NULL rather than
        // to a string.
        final String lineColorStr = getLineColorStr(planObject);
        final Color fillColor = planObject.getFillColor();
        // Null fill or font colours are written as 0.
        final Color fontColor = planObject.getFontColor();

        // A null Locale turns off localization, so %f always prints a dot as the decimal
        // separator; doubles print with six decimals, for example 12.5 as 12.500000. All of them
        // except ANGLE are quoted. The first argument fills the %s in the column list, so the
        // arguments must follow the template's order exactly.
        final String query = String.format((Locale) null, """
                        INSERT INTO PLANOBJECTS
                            (TYPE,FLOORID,
                            APID,ZONEID,ALARMID,
                            TARGET_FLOOR,XPOS,YPOS,
                            WIDTH,HEIGHT,ZPOS,
                            LINE_COLOR,LINE_WIDTH,FILL_COLOR,
                            TEXT,TEXT_FONTSIZE,TEXT_FONTCOLOR,
                            TEXT_HALIGN,TEXT_VALIGN,TEXT_WORDWRAP,
                            ANGLE,CAM_SERVER_ID,CAM_PARAM1,
                            CAM_PARAM2,CAM_PARAM3%s,RENDERING_STYLE,
                            ALARM_COLORIND,AUTOTEXT,ALARM_ICON)
                        VALUES (
                            '%s',%d,
                            %d,%d,%d,
                            %d,'%f','%f',
                            '%f','%f',%d,
                            %s,'%f',%d,
                            ?,'%f',%d,
                            '%s','%s',%d,
                            %f,?,?,
                            ?,?%s,'%s',
                            %d,%d,'%s')
                        """, extraFieldsPostfix,
                planObject.getType().name(), planObject.getFloorId(),
                planObject.getApId(), planObject.getZoneId(), planObject.getAlarmId(),
                planObject.getTargetFloorId(), planObject.getXPos(), planObject.getYPos(),
                planObject.getWidth(), planObject.getHeight(), planObject.getZPos(),
                lineColorStr, planObject.getLineWidth(), (fillColor == null ? 0 : fillColor.getRGB()),
                planObject.getFontSize(), (fontColor == null ? 0 : fontColor.getRGB()),
                planObject.getTextHAlign().name(), planObject.getTextVAlign().name(), (planObject.getTextWordWrap() ? 1 : 0),
                planObject.getAngle(), extraValuesPostfix,
                planObject.getRenderingStyle().name(), (planObject.getColorIndication() ? 1 : 0),
                (planObject.getAutoText() ? 1 : 0), planObject.getAlarmIcon().name());

        // Binds the five ? placeholders in order: TEXT, then CAM_SERVER_ID as a string, then the
        // three camera params as bytes from Common.strToBytes.
        connection.update(query,
                planObject.getText(),
                String.valueOf(planObject.getVideoChannel().getServerId()),
                Common.strToBytes(planObject.getVideoChannel().getParam1()),
                Common.strToBytes(planObject.getVideoChannel().getParam2()),
                Common.strToBytes(planObject.getVideoChannel().getParam3()));
        // Reads the id generated by the INSERT above, so it must run on the same connection right
        // after it.
        final int id = connection.queryLastAutoId("PLANOBJECTS");
        planObject.setId(id);

        return planObject;
    }

    public PlanObject updatePlanObject(final PlanObject planObject,
                                       @Nullable final String extraPairs) throws SQLException {
        final SqlConnection connection = SqlPool.alloc();
        try {
            return updatePlanObject(connection, planObject, extraPairs);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Overwrites every listed column of the row whose ID matches, using the same formatting as the
     * insert. extraPairs such as "A=1" is appended as ",A=1" after CAM_PARAM3=?, under the same
     * longer-than-one-character rule. The same five values are bound to the ? placeholders, and
     * the object is returned unchanged.
     */
    public PlanObject updatePlanObject(final SqlConnection connection,
                                       final PlanObject planObject,
                                       @Nullable final String extraPairs) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planObject);

        final String extraPairsPostfix = (extraPairs != null && extraPairs.length() > 1) ? ("," + extraPairs) : "";
        final String lineColorStr = getLineColorStr(planObject);

        final String query = String.format((Locale) null, """
                        UPDATE PLANOBJECTS SET
                            TYPE='%s',FLOORID=%d,APID=%d,
                            ZONEID=%d,ALARMID=%d,TARGET_FLOOR=%d,
                            XPOS='%f',YPOS='%f',WIDTH='%f',
                            HEIGHT='%f',ZPOS=%d,LINE_COLOR=%s,
                            LINE_WIDTH='%f',FILL_COLOR=%d,
                            TEXT=?,TEXT_FONTSIZE='%f',TEXT_FONTCOLOR=%d,TEXT_HALIGN='%s',
                            TEXT_VALIGN='%s',TEXT_WORDWRAP=%d,ANGLE=%f,
                            CAM_SERVER_ID=?,CAM_PARAM1=?,CAM_PARAM2=?,
                            CAM_PARAM3=?%s,RENDERING_STYLE='%s',ALARM_COLORIND=%d,
                            AUTOTEXT=%d,ALARM_ICON='%s'
                        WHERE ID=%d
                        """,
                planObject.getType().name(), planObject.getFloorId(), planObject.getApId(),
                planObject.getZoneId(), planObject.getAlarmId(), planObject.getTargetFloorId(),
                planObject.getXPos(), planObject.getYPos(), planObject.getWidth(),
                planObject.getHeight(), planObject.getZPos(),
                lineColorStr, planObject.getLineWidth(),
                (planObject.getFillColor() == null ? 0 : planObject.getFillColor().getRGB()),
                planObject.getFontSize(),
                (planObject.getFontColor() == null ? 0 : planObject.getFontColor().getRGB()),
                planObject.getTextHAlign().name(), planObject.getTextVAlign().name(),
                (planObject.getTextWordWrap() ? 1 : 0), planObject.getAngle(),
                extraPairsPostfix,
                planObject.getRenderingStyle().name(), (planObject.getColorIndication() ? 1 : 0),
                (planObject.getAutoText() ? 1 : 0), planObject.getAlarmIcon().name(), planObject.getId());

        connection.update(query,
                planObject.getText(),
                String.valueOf(planObject.getVideoChannel().getServerId()),
                Common.strToBytes(planObject.getVideoChannel().getParam1()),
                Common.strToBytes(planObject.getVideoChannel().getParam2()),
                Common.strToBytes(planObject.getVideoChannel().getParam3()));

        return planObject;
    }

    /**
     * Packs red, green and blue into the top three bytes and the transparency, truncated to int by
     * the cast, into the low byte. Example: red 255, green 0, blue 0 and transparency 128 give
     * 0xFF000080, which as a signed int is -16777088.
     */
    private static String getLineColorStr(final PlanObject planObject) {
        int lineColorA = 0;
        final Color color = planObject.getLineColor();
        if (color != null) {
            lineColorA = color.getRed();
            lineColorA <<= 8;
            lineColorA |= color.getGreen();
            lineColorA <<= 8;
            lineColorA |= color.getBlue();
            lineColorA <<= 8;
            lineColorA |= (int) planObject.getTransparency();
        }
        return (color == null) ? "NULL" : Integer.toString(lineColorA);
    }

    /**
     * Looks up PLANOBJECTSBIN rows whose objid matches a loaded object's id and attaches a
     * CachedData reference of type PLANOBJECTSBIN_HR that holds the row id. Only the id and objid
     * columns are read, not the bytes, and empty input returns before querying.
     */
    private void addBinDataToObject(final SqlConnection connection, final Collection<PlanObject> planObjects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planObjects);

        if (planObjects.isEmpty()) {
            return;
        }
        final String idsString = SqlUtils.toIdString(planObjects.stream().map(PlanObject::getId).toList());
        final String query = "SELECT id, objid FROM planobjectsbin WHERE objid IN " + idsString;
        final Map<Integer, Integer> objectToImageMap = new HashMap<>(planObjects.size());
        try (final ResultSet resultSet = connection.query(query)) {
            while (resultSet.next()) {
                final int id = resultSet.getInt("id");
                final int objId = resultSet.getInt("objid");
                // A later row for the same objid overwrites an earlier one.
                objectToImageMap.put(objId, id);
            }

            planObjects.forEach(object -> {
                final Integer imageId = objectToImageMap.get(object.getId());
                // Only ImagePlanObject instances take the image; a matching row for any other type
                // is ignored.
                if (imageId != null && object instanceof ImagePlanObject imageObject) {
                    imageObject.setImage(new CachedData<>(RasterImage.class, Cache.DataType.PLANOBJECTSBIN_HR, imageId));
                }
            });
        }
    }
}
