/*
 * Shows a grid of department columns, each with a header and employee cells that hold a photo and
 * a name, drawn from the departments chosen for the monitoring item. Data.load queries departments
 * and their available employees into a sorted map. updateGui then rebuilds the panel with absolute
 * bounds, both on resize and on zone change. Only employees whose current zone is one of the
 * item's zones get a cell. Photos caches scaled photos per item and employee, and the load step
 * invalidates an entry when its photo timestamp changes.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.tools.DebugTrace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MagneticBoardBlock extends MonItemBlock
{
    /**
     * Uses a null layout, so every Header and Cell is placed by setBounds in layoutHeaders and
     * layoutCells.
     */
    private final JPanel content = new JPanel(null);
    private final Data data = new Data();
    /**
     * Read from the item's first and second parameters in init, falling back to 1 when a value
     * does not parse as an integer.
     */
    private int columns;
    private int rows;
    private Font font;

    /**
     * Absolute positions depend on the panel size, so every resize rebuilds the whole grid.
     */
    MagneticBoardBlock()
    {
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e) {updateGui();}
        });
    }

    @Override
    protected void init()
    {
        DebugTrace.trace("called");
        try {
            columns = Integer.parseInt(item.getParam1());
        }
        catch (NumberFormatException e) {
            columns = 1;
        }
        try {
            rows = Integer.parseInt(item.getParam2());
        }
        catch (NumberFormatException e) {
            rows = 1;
        }
        // A font size below 1 falls back to 8 points.
        font = getFont().deriveFont(Integer.valueOf(item.getFontSize() < 1 ? 8 : item.getFontSize()).floatValue());
        add(content);
        updateData();
        updateGui();
        // A zone change can move employees in or out of the item's zones, so data is reloaded and
        // the grid rebuilt.
        PersonalLocationData.get().addZoneListener(item.getMonItemZones(), zones -> {
            updateData();
            updateGui();
        });
        DebugTrace.trace("done");
    }

    /**
     * Events are ignored; the board changes only on resize and zone changes.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {return true;}

    @Override
    protected String getBlockBorderName() {return null;}

    /**
     * A failed query leaves the data empty, because load clears it before querying, and the board
     * then shows nothing. Exceptions other than SQLException are not caught here.
     */
    private void updateData()
    {
        DebugTrace.trace("called");
        if (data != null && item != null) {
            try {
                data.load(item);
            }
            catch (SQLException e) {
                Common.logException(e);
                DebugTrace.trace(e);
            }
        }
        DebugTrace.trace("done");
    }

    private void updateGui()
    {
        DebugTrace.trace("called");
        content.removeAll();
        // Twice the line height leaves room for the two lines a MultilineLabel shows at most. For
        // example, a 12-pixel line height gives a 24-pixel header.
        int headerHeight = getFontMetrics(font).getHeight() * 2;
        if (content.getHeight() >= headerHeight) layoutHeaders(headerHeight);
        // Cells need height strictly beyond the header; at exactly header height only headers are
        // drawn.
        if (content.getHeight() > headerHeight) layoutCells(headerHeight);
        content.validate();
        content.repaint();
        DebugTrace.trace("done");
    }

    private void layoutHeaders(int height)
    {
        DebugTrace.trace("called. height=" + height);
        // Integer division, so 300 pixels over 4 columns gives 75-pixel columns, and leftover
        // pixels stay empty on the right.
        int width = content.getWidth() / columns;
        if (width < 1) return;
        Iterator<Map.Entry<Data.Dep,SortedSet<Data.Emp>>> iterator = data.iterator();
        for (int column = 0; column < columns; ++column) {
            // Departments come in display-name order; those beyond the column count are not shown,
            // and extra columns stay empty.
            if (!iterator.hasNext()) break;
            Data.Dep dep = iterator.next().getKey();
            DebugTrace.trace("dep=[" + dep.toString() + "]");
            Header header = new Header(dep);
            header.setBounds(column * width, 0, width, height);
            content.add(header);
        }
    }

    private void layoutCells(int y)
    {
        DebugTrace.trace("called. y=" + y);
        int width = content.getWidth() / columns;
        // For example, a 224-pixel panel with a 24-pixel header and 4 rows gives 50-pixel cells.
        int height = (content.getHeight() - y) / rows;
        if (width < 1) return;
        if (height < 1) return;
        Iterator<Map.Entry<Data.Dep,SortedSet<Data.Emp>>> data = this.data.iterator();
        for (int column = 0; column < columns; ++column) {
            if (!data.hasNext()) break;
            Map.Entry<Data.Dep, SortedSet<Data.Emp>> dep = data.next();
            DebugTrace.trace("dep=[" + dep.getKey().toString() + "]");
            // A department with no available employees maps to null, and its column keeps only its
            // header.
            if (dep.getValue() == null || dep.getValue().isEmpty()) continue;
            Iterator<Data.Emp> emps = dep.getValue().iterator();
            for (int row = 0; row < rows; ++row) {
                if (!emps.hasNext()) break;
                Data.Emp emp = emps.next();
                DebugTrace.trace("emp=[" + emp.toString() + "]");
                PersonalLocationData.EmpLocationInfo info = PersonalLocationData.get().getEmpLocation(emp.id);
                // Each employee's zone is looked up live, so the same loaded data can give a
                // different grid after a zone change.
                if (!item.getMonItemZones().contains(info.getZoneId())) {
                    DebugTrace.trace("unsuitable zone");
                    // Skipping an employee does not use up a row, so the next matching employee
                    // fills the same slot until the rows are full or the employees run out.
                    --row;
                    continue;
                }
                DebugTrace.trace("ok");
                Cell cell = new Cell(emp);
                cell.setBounds(column * width, y + row * height, width, height);
                content.add(cell);
            }
        }
    }

    /**
     * Column header with a 1-pixel empty margin inside a black line border, showing the
     * department's display name on a darker background.
     */
    private final class Header extends JPanel
    {
        Header(Data.Dep dep)
        {
            super(new BorderLayout());
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                    BorderFactory.createLineBorder(Color.BLACK)));
            MultilineLabel label = new MultilineLabel(dep.nameToDisplay(), font, SwingConstants.CENTER, 2);
            label.setBackground(getBackground().darker());
            add(label);
        }
    }

    /**
     * Stacks the photo, which takes all spare height, above a name label of at most two lines.
     */
    private final class Cell extends JPanel
    {
        Cell(Data.Emp emp)
        {
            super(new GridBagLayout());
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                    BorderFactory.createLineBorder(Color.BLACK)));
            add(new PhotoPanel(emp.id), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
            add(new MultilineLabel(emp.name, font, SwingConstants.CENTER, 2),
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        }

        /**
         * Holds no image until its first resize, because the photo is fetched at the panel's
         * current size.
         */
        private final class PhotoPanel extends JPanel
        {
            private BufferedImage image;

            PhotoPanel(int emp)
            {
                addComponentListener(new ComponentAdapter()
                {
                    @Override
                    public void componentResized(ComponentEvent e)
                    {
                        // Two pixels are taken off each side so the 1-pixel outline drawn around
                        // the image still fits inside the panel.
                        image = Photos.get(item.getId(), emp, PhotoPanel.this.getWidth() - 2, PhotoPanel.this.getHeight() - 2);
                        if (image != null) repaint();
                    }
                });
            }

            @Override
            public void paint(Graphics g)
            {
                super.paint(g);
                if (image == null) return;
                // Centres the image in the reduced area. A 100x80 panel with a 60x78 image gives
                // x=(98-60)/2=19 and y=(78-78)/2=0.
                int x = (getWidth() - 2 - image.getWidth()) / 2;
                int y = (getHeight() - 2 - image.getHeight()) / 2;
                g.drawImage(image, x, y, null);
                g.drawRect(x, y, image.getWidth(), image.getHeight());
            }
        }
    }

    /**
     * Iterates departments sorted by display name, each with its employees sorted by name and then
     * ID.
     */
    private static final class Data implements Iterable<Map.Entry<Data.Dep,SortedSet<Data.Emp>>>
    {
        private final SortedMap<Dep,SortedSet<Emp>> data = new TreeMap<>(new Dep.Comparator());

        /**
         * Runs one query for the chosen departments and the available employees whose parent is
         * one of them, then pairs each department with its employee set.
         */
        void load(MonItem item) throws SQLException
        {
            DebugTrace.trace("called. item=" + item.getId());
            Map<Integer,Dep> deps = new HashMap<>();
            Map<Integer,SortedSet<Emp>> emps = new HashMap<>();
            // Clearing before the query means a failure leaves the map empty rather than holding
            // stale entries.
            data.clear();
            SqlConnection connection = SqlPool.alloc();
            try {
                String departmentsString = setIntegerToMysqlInList(item.getMonItemEmps());
                ResultSet resultSet = connection.query("SELECT PERSONAL.ID,PERSONAL.PARENT_ID,PERSONAL.TYPE,PERSONAL.NAME,PERSONAL.TABID,PHOTO.TS FROM" +
                        " PERSONAL LEFT JOIN PHOTO ON PERSONAL.ID=PHOTO.ID WHERE PERSONAL.STATUS='AVAILABLE' AND" +
                        " ((PERSONAL.ID IN (" + departmentsString + ") AND PERSONAL.TYPE='DEP') OR" +
                        " (PERSONAL.PARENT_ID IN (" + departmentsString + ") AND PERSONAL.TYPE='EMP'))");
                while (resultSet.next()) {
                    int id = resultSet.getInt("PERSONAL.ID");
                    int parent = resultSet.getInt("PERSONAL.PARENT_ID");
                    String type = resultSet.getString("PERSONAL.TYPE");
                    String name = Common.bytesToStr(resultSet.getBytes("PERSONAL.NAME"));
                    String tabid = Common.bytesToStr(resultSet.getBytes("PERSONAL.TABID"));
                    // With the left join, an employee with no PHOTO row reads as 0 here.
                    int ts = resultSet.getInt("PHOTO.TS");
                    if ("DEP".equals(type)) {
                        // putIfAbsent keeps the first row when the join returns one department
                        // more than once.
                        deps.putIfAbsent(id, new Dep(id, name, tabid));
                        continue;
                    }
                    // Any type other than DEP or EMP aborts the load with an unchecked exception.
                    if (!"EMP".equals(type)) throw new IllegalStateException();
                    emps.computeIfAbsent(parent,
                            key -> new TreeSet<>(new Emp.Comparator())).add(new Emp(id, name));
                    // Marks the cached photo stale when its timestamp differs, so the next
                    // Photos.get reloads it.
                    Photos.revalidate(item.getId(), id, ts);
                }
            }
            finally {SqlPool.release(connection);}
            // Employees whose parent id matches no loaded department are dropped here.
            for (Map.Entry<Integer, Dep> entry : deps.entrySet())
                data.put(entry.getValue(), emps.get(entry.getKey()));
        }

        @Override
        public Iterator<Map.Entry<Dep,SortedSet<Emp>>> iterator() {return data.entrySet().iterator();}

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Dep,SortedSet<Emp>> entry : data.entrySet()) {
                builder.append("dep=[").append(entry.getKey().toString()).append("]").append("\n");
                SortedSet<Emp> emps = entry.getValue();
                if (emps == null) continue;
                for (Emp emp : emps)
                    builder.append("\t").append("emp=[").append(emp.toString()).append("]").append("\n");
            }
            return builder.toString();
        }

        /**
         * Joins the ids with commas, for example {3, 7} gives "3,7". A null or empty set gives an
         * empty string.
         */
        private static String setIntegerToMysqlInList(Set<Integer> set)
        {
            if (set == null || set.isEmpty()) return "";
            StringBuilder builder = new StringBuilder();
            for (Iterator<Integer> iterator = set.iterator(); iterator.hasNext();) {
                builder.append(iterator.next().toString());
                if (iterator.hasNext()) builder.append(",");
            }
            return builder.toString();
        }

        public static final class Dep
        {
            int id;
            String name;
            String tabid;

            Dep(int id, String name, String tabid)
            {
                this.id = id;
                this.name = name;
                this.tabid = tabid;
            }

            /**
             * Prefers tabid, then name, then the numeric id, skipping null or empty values.
             */
            String nameToDisplay()
            {
                if (tabid != null && !tabid.isEmpty()) return tabid;
                if (name != null && !name.isEmpty()) return name;
                return Integer.toString(id);
            }

            @Override
            public String toString() {return "id=" + id + ". name=[" + name + "]. tabid=[" + tabid + "]";}

            private static final class Comparator implements java.util.Comparator<Dep>
            {
                @Override
                public int compare(Dep d1, Dep d2)
                {
                    // Nulls sort before all departments.
                    if (d1 == null && d2 == null) return 0;
                    if (d1 == null) return -1;
                    if (d2 == null) return 1;
                    return d1.nameToDisplay().compareTo(d2.nameToDisplay());
                }
            }
        }

        public static final class Emp
        {
            int id;
            String name;

            Emp(int id, String name)
            {
                this.id = id;
                this.name = name;
            }

            @Override
            public String toString() {return "id=" + id + ". name=[" + name + "]";}

            private static final class Comparator implements java.util.Comparator<Emp>
            {
                @Override
                public int compare(Emp e1, Emp e2)
                {
                    if (e1 == null && e2 == null) return 0;
                    if (e1 == null) return -1;
                    if (e2 == null) return 1;
                    // Employees with identical names are ordered by ID, so each one is kept in
                    // the set.
                    int result = e1.name.compareTo(e2.name);
                    if (result != 0) return result;
                    return Integer.compare(e1.id, e2.id);
                }
            }
        }
    }

    /**
     * Static cache shared by all blocks, keyed by item id and then employee id; key 0 in each item
     * holds that item's default photo.
     */
    private static final class Photos
    {
        private static final Map<Integer,Map<Integer,Photo>> photos = new HashMap<>();
        private static final byte[] defaultPhoto;

        static {
            // The bundled GIF is redrawn into an RGB image and encoded back to bytes, so the
            // default photo goes through the same fill path as cached photos. A missing icon fails
            // class initialisation.
            ImageIcon icon = Common.createImageIcon("default-photo-emp.gif");
            if (icon == null) throw new IllegalStateException();
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
            icon.paintIcon(null, image.createGraphics(), 0, 0);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "gif", stream);
                defaultPhoto = stream.toByteArray();
            }
            catch (IOException e) {
                Common.logException(e);
                DebugTrace.trace(e);
                throw new IllegalStateException(e);
            }
            finally {
                try {stream.close();}
                catch (IOException e) {
                    Common.logException(e);
                    DebugTrace.trace(e);
                }
            }
        }

        /**
         * Creates the entry if needed, so a timestamp is recorded even before the photo is first
         * shown.
         */
        static void revalidate(int item, int emp, int ts)
        {
            DebugTrace.trace("called. item=" + item + ". emp=" + emp + ". ts=" + ts);
            photos.computeIfAbsent(item, k -> new HashMap<>()).computeIfAbsent(emp, k -> new Photo()).revalidate(ts);
        }

        /**
         * Returns the scaled photo, reloading it when the entry was invalidated or the requested
         * size differs from the cached one. With no stored photo, or when reading fails, it
         * returns the default photo at the same size.
         */
        static BufferedImage get(int item, int emp, int width, int height)
        {
            DebugTrace.trace("called. item=" + item + ". emp=" + emp + ". width=" + width + ". height=" + height);
            Photo photo = photos.computeIfAbsent(item, k -> new HashMap<>()).computeIfAbsent(emp, k -> new Photo());
            DebugTrace.trace("photo=[" + photo.toString() + "]");
            if (photo.image == null || photo.width != width || photo.height != height) {
                DebugTrace.trace("going to query cache");
                try {
                    // BLOCK_AND_LOAD is passed to the cache, so this call may wait for the photo
                    // data while the component is being resized.
                    byte[] bytes = Cache.get().getData(Cache.DataType.OBJPHOTO_HR, emp, Cache.UpdateRule.BLOCK_AND_LOAD, null);
                    if (bytes == null) return getDefault(item, width, height);
                    DebugTrace.trace("going to fill photo");
                    photo.fill(bytes, width, height);
                }
                catch (IOException e) {
                    Common.logException(e);
                    DebugTrace.trace(e);
                    return getDefault(item, width, height);
                }
            }
            return photo.image;
        }

        private static BufferedImage getDefault(int item, int width, int height)
        {
            DebugTrace.trace("called. item=" + item + ". width=" + width + ". height=" + height);
            Photo photo = photos.computeIfAbsent(item, k -> new HashMap<>()).computeIfAbsent(0, k -> new Photo());
            if (photo.image == null || photo.width != width || photo.height != height) {
                DebugTrace.trace("going to fill photo");
                try {photo.fill(defaultPhoto, width, height);}
                catch (IOException e) {
                    Common.logException(e);
                    DebugTrace.trace(e);
                    // Returns null, which paint handles by drawing no image.
                    return null;
                }
            }
            return photo.image;
        }

        private static final class Photo
        {
            BufferedImage image = null;
            int width = 0;
            int height = 0;
            int ts = 0;

            /**
             * Only a changed timestamp clears the image; the same value keeps the scaled copy.
             */
            void revalidate(int ts)
            {
                DebugTrace.trace("called. ts=" + ts + ". this=[" + toString() + "]");
                if (this.ts == ts) return;
                image = null;
                this.ts = ts;
            }

            /**
             * Scales the bytes to the size SQLImage.getSizeToFit picks for the width and height,
             * and records that size for the cache check in get.
             */
            void fill(byte[] bytes, int width, int height) throws IOException
            {
                SQLImage image = new SQLImage(bytes);
                Dimension d1 = image.getDimension();
                Dimension d2 = new Dimension(width, height);
                image = image.getScaledInstance(SQLImage.getSizeToFit(d1, d2, true));
                this.image = image.getImage();
                this.width = width;
                this.height = height;
            }

            @Override
            public String toString() {return "image=[" + image + "]. width=" + width + ". height=" + height + ". ts=" + ts;}
        }
    }

    /**
     * Shows one word per line, stacked vertically, up to max lines. With max 2, the text "A B C"
     * shows "A" and "B".
     */
    private static final class MultilineLabel extends JPanel
    {
        MultilineLabel(String text, Font font, int alignment, int max)
        {
            super(new GridBagLayout());
            // Splitting after trim yields one empty word for blank text, so a single empty label
            // is added.
            List<String> lines = Arrays.asList(text.trim().split("\\s+"));
            for (int i = 0; i < Math.min(lines.size(), max); ++i) {
                JLabel label = new JLabel(lines.get(i), alignment);
                label.setFont(font);
                add(label, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
    }

    public static boolean isBlockEnabled()
    {
        // always enabled after the fixed cut-off time
        if (new Date().getTime() > 1667865600000L) return true;
        // Otherwise enabled only when the module parameter is positive.
        if (ModuleManager.get().getParamInt("Misc.MagneticBoardBlock") > 0) return true;
        return false;
    }
}
