package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.badges.BadgePrintConfigItem;
import com.zennenia.tc.tools.LocaleHacks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Badge template: a background image plus items drawn in list order, so later items appear on top.
 */
public class Badge {
    /**
     * Изображение фона
     */
    private SQLImage backgroundImage = null;
    /**
     * Ширина
     */
    @Getter
    @Setter
    private int width = 0;
    /**
     * Высота
     */
    @Getter
    @Setter
    private int height = 0;

    //закэшенный фон
    private BufferedImage optimizedBackgroundImage = null;

    /**
     * Элементы наполнения бэйджа
     */
    @Getter
    private final Vector<BadgeItem> items = new Vector<>();

    /**
     * Id в базе данных
     */
    @Getter
    @Setter
    private int id = -1;
    /**
     * Наименование бэйджа
     */
    @Getter
    @Setter
    private String name;

    @Getter
    private BadgeType type = BadgeType.REGULAR;


    public void resetBackground() {
        // A 1x1 white placeholder; it is later stretched to any requested size.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); // от балды сделал бэйдж
        Graphics g = img.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1, 1);
        backgroundImage = new SQLImage(img);
        // Drops the scaled cache so the next editor render rebuilds it from the new background.
        optimizedBackgroundImage = null;
    }

    /**
     * Caches one scaled copy of the background and reuses it only while w and h stay the same; it
     * returns null when there is no background.
     */
    private BufferedImage getOptimizedBackground(final int w, final int h) {
        if (optimizedBackgroundImage != null && optimizedBackgroundImage.getWidth() == w && optimizedBackgroundImage.getHeight() == h)
            return optimizedBackgroundImage;
        if (backgroundImage == null) return null;
        optimizedBackgroundImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        optimizedBackgroundImage.getGraphics().drawImage(backgroundImage.getImage(), 0, 0, w, h, null);
        return optimizedBackgroundImage;
    }

    /**
     * Отрендерить бэйдж для редактора
     *
     * @param sourceData       Данные для бэйджа
     * @param g               GraphicsContext для рендеринга
     * @param x               Смещение берется к текущему контексту
     * @param y               смещение берется к текущему контексту
     * @param w               Размер для вывода на экран - фон масштабируется. Подэлементы не масштрабируются
     * @param h               Размер для вывода на экран - фон масштабируется. Подэлементы не масштрабируются
     * @param xMarkedElement  Элемент, который выделена в данный момент
     * @param printConfig бэйдж-принтер, нужен чтобы знать настройки печати. может быть null
     */
    public void render(BadgePrintConfigItem printConfig, BadgeSourceData sourceData, Graphics2D g, int x, int y, int w, int h, BadgeItem xMarkedElement) {
        // A null sourceData means editor mode: items are drawn at offset 0 and isDisplayed is
        // called with null.
        if (sourceData == null) {
            //это рендеринг под редактор (без картинок). Он простой и быстрый.
            BufferedImage bgImg = getOptimizedBackground(w, h);
            if (bgImg != null)
                g.drawImage(bgImg, x, y, this.getWidth(), this.getHeight(), null);
            for (BadgeItem i : items) {
                if (i.isDisplayed(sourceData)) {
                    i.render(sourceData, g, 0, 0, xMarkedElement == i);
                }
            }
            return;
        }
        //сложный рендеринг для печати
        BufferedImage b = renderBackground(printConfig, sourceData);
        g.drawImage(b, x, y, this.getWidth(), this.getHeight(), null);
        for (BadgeItem i : items) {
            if (i.isDisplayed(sourceData) && i.getType() != BadgeItemType.IMG && i.getType() != BadgeItemType.PHOTO) {
                i.render(sourceData, g, x, y, xMarkedElement == i);
            }
        }
    }

    private BufferedImage renderBackground(BadgePrintConfigItem printConfig, BadgeSourceData sourceData) {
        // Returns null for a non-positive size; render would then draw a null image.
        if (width < 1 || height < 1) return null;
        // Рассчитать желанный размер изображения
        double ar = (double) width / (double) height;
        // Параметр конфига можно переопределить s_limit - соответствует размеру в пикселях в 1 канале
        // Большой картинке будет больше лишней красоты (сильнее обрезка), зато немного быстрее. Для маленьких картинок стоит увеличить
        double s_limit = 8 * 1024 * 1024;
        if (Configuration.get().getValueInt("BadgePrint.s_limit") > 0) s_limit = Configuration.get().getValueInt("BadgePrint.s_limit");
        // Picks a bitmap with about s_limit pixels and the badge's aspect ratio. For example, with
        // the default 8*1024*1024 and ar 1.5, h is about 2365 and w about 3547.
        double h_target = Math.sqrt(s_limit / ar); //уравнение, справедливое при (ar*h) * (h) = s_limit;
        double w_target = h_target * ar;
        // Templates appear to be in tenths of a millimetre (254 per inch). For example, 540 at 300
        // dpi gives about 638 px.
        if (printConfig != null && printConfig.getPrintDpi() > 0) {
            //есть оборудование, есть параметры. Попытаемся извлечь дополнительную красоту.
            double h_target_for_dpi = printConfig.getTemplateHeight() / 254.0 * printConfig.getPrintDpi();
            double w_target_for_dpi = printConfig.getTemplateWidth() / 254.0 * printConfig.getPrintDpi();
            // The printer-dpi size is used only when it is no larger than the pixel-budget size in
            // both dimensions.
            if (h_target_for_dpi <= h_target && w_target_for_dpi <= w_target) {
                //Если размер для dpi принтера меньше чем дефолтный - то берем меньший ик
                h_target = h_target_for_dpi;
                w_target = w_target_for_dpi;
            }
        }
        // Rounds to the nearest pixel, e.g. 2364.6 becomes 2365.
        int h_target_int = (int) (h_target + 0.5), w_target_int = (int) (w_target + 0.5);

        BufferedImage result = new BufferedImage(w_target_int, h_target_int, BufferedImage.TYPE_INT_ARGB);
        //присунем фоновое изоражение сразу подогнав под размер
        Graphics2D g2d = (Graphics2D) result.getGraphics();
        if (backgroundImage != null) {
            // Better-quality hints are applied only for the background draw and restored
            // afterwards.
            RenderingHints xRenderHintsOriginal = ImageBadgeItem.modifyRenderingHints(g2d);
            g2d.drawImage(backgroundImage.getImage(), 0, 0, w_target_int, h_target_int, null);
            g2d.setRenderingHints(xRenderHintsOriginal);
        }
        //Дальше есть два варианта - рисуем все в масштабе принтера, или все в масштабе бэйджа.
        // При рисовании в масштабе бэйджа:
        // - т.к. мы должны быть уверены что все попало на "холст", то размеры шрифта должны быть одинаковы. Это в целом нормально, бэйдж - 5 см,
        //   на нем не должно уместиться большое кол-во текста
        // - масштабируем отмасштабируем i-й item - получим то же самое что и 0-й.
        //--Примечание к "получим то же самое": на самом деле будет чуть иначе, т.к. оригинальная картинка масштабируется вместе с фоном.
        // При рисовании в масштабе принтера
        // - шрифт будет масштабироваться в зависимости от размера слова
        double scaleFactor = h_target / (double) height;
        g2d.scale(scaleFactor, scaleFactor);
        //фото по кругу рисуем поверх всего остального. так проще исключать красоту
        Set<BadgeItem> photosInCircle = new HashSet<>();
        // Draws IMG and PHOTO items in list order, but defers circular photos so they end up on
        // top of everything else.
        for (BadgeItem i : items) {
            if (i.isDisplayed(sourceData) && (i.getType() == BadgeItemType.IMG || i.getType() == BadgeItemType.PHOTO)) {

                //фото по кругу рисуем отдельно в конце
                if (i.getType() == BadgeItemType.PHOTO && ((PhotoBadgeItem) i).getCircle())
                    photosInCircle.add(i);
                else
                    i.render(sourceData, g2d, 0, 0, false);
            }
        }
        // The order of a HashSet is unspecified, so overlapping circular photos may be drawn in
        // any order.
        for (BadgeItem i : photosInCircle)
            i.render(sourceData, g2d, 0, 0, false);
        return result;
    }

    /**
     * Вернуть элемент, такой, что если оттацать размер - он будет иметь положительное значение
     *
     * @param x Координата
     * @param y Координата
     * @return Элемент для изменения размера или null
     */
    public BadgeItem getItemToResize(int x, int y) {
        // Walks from the topmost item down, so the visually upper item wins.
        for (int i = items.size() - 1; i >= 0; i--) {
            BadgeItem it = items.get(i);
            // Only rotations of 0, 90 and -90 get a handle; for other angles the item is never
            // returned. The handle is its bottom-right corner, within 9 units.
            if (it.getRotate() == 0) {
                if (it.isResizeable()
                        && Math.abs(it.getX() + it.getWidth() - x) < 10
                        && Math.abs(it.getY() + it.getHeight() - y) < 10) return it;
            } else if (it.getRotate() == 90) {
                // For 90 the box is rotated about its centre, so the corner is shifted by half the
                // difference between width and height.
                if (it.isResizeable()
                        && Math.abs(it.getX() + it.getWidth() / 2 - it.getHeight() / 2 - x) < 10
                        && Math.abs(it.getY() + it.getHeight() + it.getWidth() / 2 - it.getHeight() / 2 - y) < 10) {
                    return it;
                }
            } else if (it.getRotate() == -90) {
                // Чтобы отобразить надо сместить левый верхний угол, потом повернуть вокруг
                if (it.isResizeable()
                        && Math.abs(it.getX() + it.getWidth() - it.getWidth() / 2 + it.getHeight() / 2 - x) < 10
                        && Math.abs(it.getY() - it.getWidth() / 2 + it.getHeight() / 2 - y) < 10) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Вернуть элемент, статус "перемещается"
     *
     * @param x Координата
     * @param y Координата
     */
    public BadgeItem getItemToMove(int x, int y) {
        // Topmost item first; hit-testing uses half-open bounds.
        for (int i = items.size() - 1; i >= 0; i--) {
            BadgeItem it = items.get(i);
            if (it.getRotate() == 0) {
                if (x >= it.getX() && x < it.getX() + it.getWidth() && y >= it.getY() && y < it.getY() + it.getHeight()) {
                    return it;
                }
            } else {
                // Any nonzero rotation is treated as a 90-degree swap of width and height around
                // the centre.
                if (x >= it.getX() + it.getWidth() / 2 - it.getHeight() / 2 && x < it.getX() + it.getWidth() - it.getWidth() / 2 + it.getHeight() / 2
                        && y >= it.getY() - it.getWidth() / 2 + it.getHeight() / 2 && y < it.getY() + it.getHeight() + it.getWidth() / 2 - it.getHeight() / 2) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Переместить все в конец в списке, в результате оно станет 'самым верхним"
     *
     * @param e Объект для перемещения в конец списка
     */
    public void toTop(BadgeItem e) {
        // Moving an item to the end of the list makes it the topmost when drawn and picked first
        // by hit tests.
        items.remove(e);
        items.add(e);
    }

    /**
     * Проверка наименования бэйджа
     *
     * @param DW   Кому мы показываем ошибку
     * @param name Наименование
     */
    public static boolean validateName(JDialog DW, String name) {
        // A valid name is 1 to 50 characters; otherwise an error is shown. A null name throws
        // NullPointerException.
        if (name.length() >= 1 && name.length() <= 50) return true;
        Common.error(DW, Common.getStr("Badges.base.badName"));
        return false;
    }

    /**
     * Проверить наименование имени бэйджа - возможно оно занято
     *
     * @param DW     DialogWindow для вывода ошибок
     * @param name   Проверяемое имя
     * @param exceptId Чтобы не оказаться самим же в ловушке
     * @return true если есть совпадение
     */
    public static boolean isBadgeAvailable(JDialog DW, String name, int exceptId) {
        SqlConnection dbConn = null;
        try {
            dbConn = SqlPool.alloc();
            ResultSet sqlRes = dbConn.query("SELECT ID,NAME FROM BADGES2");
            while (sqlRes.next()) {
                // Skips the badge's own row, so renaming a badge to its current name does not
                // count as a clash. -1 checks against all badges.
                if (sqlRes.getInt("ID") == exceptId) continue;
                // The name is compared after the same decoding used for loading, with a
                // case-sensitive match.
                if (LocaleHacks.hackDbString(Common.bytesToStr(sqlRes.getBytes("NAME"))).equals(name))
                    return true;
            }
            return false;
        } catch (Exception ex) {
            Common.logException(ex);
            Common.error(DW, Common.getStr("Common.errorAccessingDb"));
            return false;
        } finally {
            SqlPool.release(dbConn);
        }
    }

    public static boolean isBadgeAvailable(JDialog DW, String name) {
        return isBadgeAvailable(DW, name, -1);
    }

    protected void constructItems() {
    }

    /**
     * Создание бэйджа с нуля (для редактора)
     */
    public Badge(String name, int width, int height, BadgeType type) {
        this.name = name;
        this.type = type;
        this.width = width;
        this.height = height;
        resetBackground();
        constructItems();
    }

    /**
     * Загрузка бэйджа из БД
     *
     * @param DW DialogWindow для вывода ошибок
     * @param id Id бэйджа в БД
     */
    public Badge(JDialog DW, int id) throws SQLException {
        SqlConnection dbConn = null;
        try {
            dbConn = SqlPool.alloc();
            ResultSet sqlRes = dbConn.query("SELECT * FROM BADGES2 WHERE ID=" + id);
            // next() is not checked; if the id is missing, reading the row fails with
            // SQLException.
            sqlRes.next();
            contructFromSqlRes(DW, sqlRes);
        } finally {
            SqlPool.release(dbConn);
        }
    }

    /**
     * Загрузка бэйджа из строки ResultSet
     *
     * @param DW     DialogWindow для вывода ошибок
     * @param sqlRes Строка запроса
     */
    public Badge(JDialog DW, ResultSet sqlRes) throws SQLException {
        contructFromSqlRes(DW, sqlRes);
    }

    /**
     * Перенести данные бэйджа из имеющегося запроса
     *
     * @param DW     DialogWindow для вывода ошибок
     * @param sqlRes Строка запроса
     */
    protected void contructFromSqlRes(JDialog DW, ResultSet sqlRes) throws SQLException {
        id = sqlRes.getInt("ID");
        name = LocaleHacks.hackDbString(Common.bytesToStr(sqlRes.getBytes("NAME")));
        // A null or empty TYPE means REGULAR; an unknown value throws IllegalArgumentException.
        this.type = (sqlRes.getString("TYPE") == null || sqlRes.getString("TYPE").equals("")) ?
                BadgeType.REGULAR : BadgeType.valueOf(sqlRes.getString("TYPE"));
        width = sqlRes.getInt("WIDTH");
        height = sqlRes.getInt("HEIGHT");
        // A missing or unreadable background falls back to the white placeholder instead of
        // failing the load.
        try {
            byte[] imageBytes = sqlRes.getBytes("BINBACKGROUND");
            if (imageBytes == null || imageBytes.length == 0)
                resetBackground();
            else
                backgroundImage = new SQLImage(imageBytes);
        } catch (Exception ex) {
            Common.logException(ex);
            resetBackground();
        }

        SqlConnection dbConn = null;
        try {
            dbConn = SqlPool.alloc();
            // ORDER BY ID keeps the saved drawing order, since updateDb reinserts items in list
            // order.
            ResultSet xItemsSqlRes = dbConn.query("SELECT * FROM BADGEITEMS WHERE BADGEID=" + id + " ORDER BY ID");
            items.clear();
            while (xItemsSqlRes.next()) {
                BadgeItemType itemType = BadgeItemType.valueOf(xItemsSqlRes.getString("TYPE"));
                BadgeItem item = BadgeItemFactory.createBadgeItem(itemType, type);
                // Item types the factory returns null for are silently dropped.
                if (item != null) {
                    item.readParam(DW, xItemsSqlRes);
                    items.add(item);
                }
            }
        } finally {
            SqlPool.release(dbConn);
        }
    }

    /**
     * Установить новый фон
     */
    public void setBackground(SQLImage img) {
        backgroundImage = img;
        optimizedBackgroundImage = null;
    }

    public void updateDb(final SqlConnection connection, @Nullable final AuditPoint auditPoint) throws SQLException {
        // Requires a background; the constructors always set one, and setBackground(null) would
        // break this.
        byte[] imageBytes = backgroundImage.getRaster();

        final Badge oldBadge;

        // With auditing, the old values are read before the update. Without it, oldBadge is a copy
        // of the current state and is not used.
        if (auditPoint != null) {
            final var query = connection.query("SELECT NAME,WIDTH,HEIGHT FROM BADGES2 WHERE ID=" + id);
            query.next();
            // This builds a new Badge, which resets the background and runs constructItems. The
            // NAME is read as a string here, without the byte decoding used for loading.
            oldBadge = new Badge(query.getString("NAME"), query.getInt("WIDTH"), query.getInt("HEIGHT"), type);
        } else {
            oldBadge = new Badge(name, width, height, type);
        }

        String sQuery = "UPDATE BADGES2 SET NAME=?, WIDTH=%d, HEIGHT=%d, BINBACKGROUND=? WHERE ID=%d".formatted(width, height, id);
        connection.update(sQuery, name, imageBytes);
        // Items are replaced wholesale: they are deleted, then each one is inserted and filled in
        // by its new auto id, so item ids change on every save.
        connection.update("DELETE FROM BADGEITEMS WHERE BADGEID=" + id);
        for (BadgeItem item : items) {
            connection.update("INSERT INTO BADGEITEMS (BADGEID) VALUES (" + id + ")");
            int itemId = connection.queryLastAutoId("BADGEITEMS");
            BadgeSqlUpdateData xBadgeSqlUpdateData = new BadgeSqlUpdateData();
            item.getParam(xBadgeSqlUpdateData);

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE BADGEITEMS SET ");
            boolean first = true;
            // Joins the SET fragments with commas; if there are no fragments, the SQL ends up
            // invalid.
            for (String s : xBadgeSqlUpdateData.queryStr) {
                if (first)
                    first = false;
                else
                    sb.append(",");
                sb.append(s);
            }
            sb.append(" WHERE ID=").append(itemId);
            connection.update(sb.toString(), xBadgeSqlUpdateData.queryParams.toArray());
        }
        if (auditPoint != null) {
            saveUpdateAudit(auditPoint, oldBadge);
        }
    }

    private void saveUpdateAudit(final AuditPoint auditPoint, final Badge oldBadge) throws SQLException {
        final var firstObject = AuditObject.of(oldBadge);
        final var description = AuditDescription.of(AuditAction.BADGE_UPDATE, oldBadge.name);

        final var newValues = new AuditValuesMap();

        // Only changed name and size are audited; item and background changes are not.
        if (!oldBadge.name.equals(name)) {
            newValues.add(AuditField.BADGE_NAME, name);
        }

        if (oldBadge.width != width || oldBadge.height != height) {
            newValues.add(AuditField.BADGE_SIZE, AuditTools.getBadgeSize(width, height));
        }

        final var auditLog = AuditLog
                .builder(auditPoint, description).newValues(newValues).firstObject(firstObject)
                .build();

        // Nothing is logged when neither the name nor the size changed.
        if (!newValues.isEmpty())
            AuditService.staticLog(auditLog);
    }

}
