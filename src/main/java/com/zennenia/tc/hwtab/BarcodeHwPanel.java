/*
 * Edits the barcode readers bound to one access point for one passage direction and writes them
 * back to BARCODE_READERS. setDataByApId loads the rows for that point and direction, drops types
 * not currently supported, and rebuilds one row panel per reader plus a trailing empty row.
 * saveToDB then walks the same row list to delete, update or insert records. Each row pairs a type
 * combo with an optional type-specific data panel, whose edits flag it as modified and reach this
 * panel's notifier listeners through onChanges. setDataByApId has to run first: before it the row
 * list is empty, so saving writes nothing.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель ввода данных для внешнего считывателя штрихкодов в HWF
 */
public class BarcodeHwPanel extends JScrollPane implements Notifier {

    private final JPanel mainPanel; //панель со списком ридеров BarcodeScannerPanel
    private final Direction direction; //вход или выход
    /**
     * Rows in display order, matching the components in mainPanel; after setDataByApId the last
     * entry is always the empty row used to add a reader.
     */
    private final List<BarcodeScannerPanel> scannerPanelList = new ArrayList<>();

    public BarcodeHwPanel(Direction direction) {
        // No horizontal scrollbar, so rows are laid out to the viewport width and only grow
        // downward.
        super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel = new JPanel(new GridBagLayout());
        setViewportView(mainPanel);
        this.direction = direction;
    }

    /**
     * A row with no data panel (type UNUSED) counts as valid; the first failing data panel ends
     * the check with false.
     */
    public boolean validatePanel() {
        for (BarcodeScannerPanel scannerPanel : scannerPanelList) {
            if (scannerPanel.scannerDataPanel != null && !scannerPanel.scannerDataPanel.validatePanel()) return false;
        }
        return true;
    }

    public void saveToDB(int apId, DeviceLinkDataHolder.LinkType linkType) throws SQLException {
        // Validation happens before a connection is taken, so invalid data throws without touching
        // the database.
        if (!validatePanel()) throw new IllegalStateException("Wrong data at panel!");
        // getSupported builds a fresh Vector on each call, so removing UNUSED here affects only
        // this copy and keeps the no-reader choice from being written as a row.
        final Vector<BarcodeScannerType> supportedNow = BarcodeScannerType.getSupported();
        supportedNow.remove(BarcodeScannerType.UNUSED);
        SqlConnection sqlConnection = null;
        try {
            // The same pooled connection serves every statement in the loop and is handed back in
            // finally even when an update throws midway.
            sqlConnection = SqlPool.alloc();

            for (BarcodeScannerPanel scannerPanel : scannerPanelList) {
                final BarcodeScannerDataPanel scannerDataPanel = scannerPanel.scannerDataPanel;
                // Read once per row, because for an edited data panel getScannerData builds a new
                // object on each call.
                final BarcodeScannerData scannerData = scannerDataPanel != null ? scannerDataPanel.getScannerData() : null;

                //если был ридер, но изменена панель на пустую, то удаляем данный ридер из БД;
                //если был ридер, а добавили в список ещё один, то удаляем старый (пока варианта больше одного ридера нет)
                //если был ридер, но выбрали другой интерфейс подключения, то ридеры потребуется удалить
                boolean needToDelete = (scannerDataPanel == null && scannerPanel.lastScannerDataId >= 0)
                        || (scannerDataPanel != null && scannerPanel.lastScannerDataId >= 0 && scannerDataPanel.getScannerData().id != scannerPanel.lastScannerDataId)
                        || (linkType != DeviceLinkDataHolder.LinkType.FT && linkType != DeviceLinkDataHolder.LinkType.ETH && linkType != DeviceLinkDataHolder.LinkType.ETHACTIVE && linkType != DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL);
                // Example: under link type FT, a row loaded with id 7 that still shows MOXA with
                // id 7 is not deleted. Switching it to UNUSED, or to UNUSED and back to MOXA (new
                // id -1), deletes record 7. Any link type outside FT, ETH, ETHACTIVE and
                // ETHACTIVE_SERIAL flags every row.
                if (needToDelete) {
                    sqlConnection.update("DELETE FROM BARCODE_READERS WHERE ID=" + scannerPanel.lastScannerDataId);
                }

                //если ридер задан, поддерживается данным ПО и были изменения (тип или данные),
                //то обновляем существующую запись или добавляем новую в БД
                if (scannerDataPanel != null && supportedNow.contains(scannerData.type)
                        && (scannerPanel.isSelectionChanged || scannerDataPanel.isModified)) {
                    String query;
                    // A data panel created by a type change carries id -1 and is inserted with
                    // apId and this panel's direction code. A loaded one keeps its id, and only IP
                    // and PORT are updated while the stored TYPE is left as is; e.g. id 7 and port
                    // 4001 give UPDATE ... SET IP='...',PORT=4001 WHERE ID=7.
                    if (scannerData.id >= 0) {
                        query = String.format("UPDATE BARCODE_READERS SET IP='%1$s',PORT=%2$d WHERE ID=%3$d",
                                quoteSqlText(scannerData.ip), scannerData.port, scannerData.id);
                    } else {
                        query = String.format("INSERT INTO BARCODE_READERS (AP_ID,DIRECTION,TYPE,IP,PORT) VALUES (%1$d,%2$d,'%3$s','%4$s',%5$d)",
                                apId, direction.code, quoteSqlText(scannerData.type.name()), quoteSqlText(scannerData.ip), scannerData.port);
                    }
                    sqlConnection.update(query);
                }
            }
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Doubles single quotes so the value fits inside a quoted SQL literal, e.g. a'b becomes a''b;
     * null is written as an empty string.
     */
    private static String quoteSqlText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /*Загружает ридеры точки доступа из БД и заново собирает панели*/
    public void setDataByApId(SqlConnection sqlConnection, int apId) throws SQLException {
        // Filtering by direction code as well keeps the entry and exit readers of one access point
        // in separate panels.
        String query = String.format("SELECT ID,AP_ID,TYPE,IP,PORT FROM BARCODE_READERS WHERE AP_ID=%1$d AND DIRECTION=%2$d", apId, direction.code);
        ResultSet res = sqlConnection.query(query);
        List<BarcodeScannerData> scannerDataList = new ArrayList<>();
        Vector<BarcodeScannerType> supportedNow = BarcodeScannerType.getSupported();

        while (res.next()) {
            // TYPE holds the enum name written by saveToDB, and valueOf throws
            // IllegalArgumentException on text that matches no constant. Rows of an unsupported
            // type, such as MOXA while MISC_MOXA_ENABLED is 0, get no row panel, so they are not
            // shown and saveToDB leaves them alone.
            BarcodeScannerType type = BarcodeScannerType.valueOf(res.getString("TYPE"));
            if (!supportedNow.contains(type)) continue; //пропускаем неподдерживаемые типы
            BarcodeScannerData barcodeScannerData = new BarcodeScannerData(res.getInt("ID"), res.getInt("AP_ID"), type, res.getString("IP"), res.getInt("PORT"));
            scannerDataList.add(barcodeScannerData);
        }

        //очищаем
        scannerPanelList.forEach(mainPanel::remove);
        // Components are removed from mainPanel before the list is cleared, since the list is what
        // names the children to remove; revalidate and repaint then refresh the emptied view.
        scannerPanelList.clear();
        mainPanel.revalidate();
        mainPanel.repaint();

        //устанавливаем
        for (BarcodeScannerData scannerData : scannerDataList) {
            BarcodeScannerType type = scannerData.type;
            switch (type) {
                case MOXA:
                    // Loaded rows only forward changes to the notifier listeners, while the
                    // trailing row below also re-lays out mainPanel.
                    scannerPanelList.add(new BarcodeScannerPanel(new MOXADataPanel(scannerData)) {
                        @Override
                        void onChanges() {
                            BarcodeHwPanel.this.notifyNotifierListeners();
                        }
                    });
                    break;
                // MOXA is the only type with a row class, so any other type that passed the
                // filter, UNUSED included, ends here with an exception.
                default:
                    throw new IllegalStateException("Unknown BarcodeScannerType: " + type.name());
            }
        }
        //в любом случае добавляем последнюю пустую панель
        scannerPanelList.add(new BarcodeScannerPanel() {
            @Override
            void onChanges() {
                BarcodeHwPanel.this.mainPanel.revalidate();
                BarcodeHwPanel.this.mainPanel.repaint();
                BarcodeHwPanel.this.notifyNotifierListeners();
            }
        });

        //добавка в единую панель
        GridBagConstraints gbc = new GridBagConstraints();
        // One column: every row spans the full width, is pinned to the top-left and shares
        // horizontal stretch.
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weighty = 0;
        gbc.weightx = 1;
        gbc.gridy = 0;
        gbc.gridx = 0;
        //добавляем панели
        int panelSize = scannerPanelList.size();
        for (int i = 0; i < panelSize; i++) {
            gbc.gridy = i;
            // Only the first row gets a 15-pixel top gap; every row gets 25 on the left and 15
            // below.
            gbc.insets = new Insets(i == 0 ? 15 : 0, 25, 15, 0);
            // The last row takes REMAINDER height and all extra vertical space (weighty 1), which
            // keeps the rows packed at the top. Example: one loaded reader gives panelSize 2, so
            // row 0 is RELATIVE and row 1 is the last; with no readers, the lone empty row is both
            // first and last.
            if (i == panelSize - 2) {
                gbc.gridheight = GridBagConstraints.RELATIVE;
            } else if (i == panelSize - 1) {
                gbc.gridheight = GridBagConstraints.REMAINDER;
                gbc.weighty = 1;
            } else {
                gbc.gridheight = 1;
            }
            mainPanel.add(scannerPanelList.get(i), gbc);
        }
    }

    /**
     * One editor row: a type combo above an optional data panel, stacked vertically.
     * lastScannerDataId is fixed at construction to the database id the row was loaded with, or
     * -1. saveToDB compares the current data id against it to decide on deletion.
     */
    private static abstract class BarcodeScannerPanel extends JPanel {

        private final FilterableComboBox scannerTypeCombo; //выбор типа сканера
        private BarcodeScannerDataPanel scannerDataPanel; //данные сканера (если выбран)
        final int lastScannerDataId; //ID последнего записанного сканера
        /**
         * Becomes true on the first type change and stays true, so saveToDB writes the row even if
         * its data fields were never edited.
         */
        boolean isSelectionChanged = false; //выбор тип сканера изменён

        BarcodeScannerPanel() {
            this(null);
        }

        BarcodeScannerPanel(BarcodeScannerDataPanel scannerDataPanel) {
            // Offers MOXA only while MISC_MOXA_ENABLED is above 0.
            this.scannerTypeCombo = new FilterableComboBox(BarcodeScannerType.getSupported()); //поддерживаемые типы сканеров
            this.scannerDataPanel = scannerDataPanel;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(scannerTypeCombo);
            if (scannerDataPanel != null) {
                add(scannerDataPanel);
                lastScannerDataId = scannerDataPanel.getScannerData().id;
                // The listener is a method reference held by the data panel, which this panel
                // owns, so both become unreachable together.
                scannerDataPanel.addListener(this::onChanges);
                scannerTypeCombo.setSelectedItem(scannerDataPanel.getScannerData().type); //уже связанный
            } else {
                scannerTypeCombo.setSelectedItem(BarcodeScannerType.UNUSED);
                lastScannerDataId = -1;
            }
            // The listener is attached after the initial setSelectedItem, so loading a row does
            // not run onSelectionChanged or mark it as changed.
            scannerTypeCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent itemEvent) {
                    // A selection change reports DESELECTED for the old item and SELECTED for the
                    // new one; reacting only to SELECTED runs the handler once per change.
                    if (itemEvent.getStateChange() != ItemEvent.SELECTED) return;
                    final BarcodeScannerType scannerType = (BarcodeScannerType) scannerTypeCombo.getSelectedItem();
                    onSelectionChanged(scannerType);
                }
            });
        }

        /**
         * Replaces the data panel with a fresh one for the chosen type and drops whatever was
         * typed before. The new MOXA panel has id -1, an empty IP and port 0, so for a loaded row
         * saveToDB sees a different id, deletes the old record and inserts a new one.
         */
        private void onSelectionChanged(BarcodeScannerType scannerType) {
            this.isSelectionChanged = true;
            if (scannerDataPanel != null) remove(scannerDataPanel);
            // установка дефолтных данных на панель сканера (если нужно хоть какие-то данные ему установить)
            if (scannerType == BarcodeScannerType.MOXA) {
                scannerDataPanel = new MOXADataPanel(new BarcodeScannerData(-1, -1, scannerType, "", 0));
            } else {
                scannerDataPanel = null;
            }
            if (scannerDataPanel != null) {
                scannerDataPanel.addListener(this::onChanges);
                add(scannerDataPanel);
            }
            // Called even when the new type needs no data panel, so listeners learn that the row
            // was cleared.
            onChanges();
        }

        abstract void onChanges();
    }

    /**
     * Base for type-specific editors: subclasses set isModified when the user edits and call
     * notifyListeners. saveToDB reads isModified to decide whether to write.
     */
    private static abstract class BarcodeScannerDataPanel extends JPanel {

        /**
         * Listeners are held strongly for the lifetime of the data panel.
         */
        private final List<Runnable> listeners = new ArrayList<>();
        boolean isModified = false; //данные на панели изменены пользователем

        BarcodeScannerDataPanel() {
            super();
        }

        BarcodeScannerDataPanel(LayoutManager layout) {
            super(layout);
        }

        /**
         * A null listener is ignored; the same listener added twice runs twice.
         */
        void addListener(Runnable runnable) {
            if (runnable == null) return;
            listeners.add(runnable);
        }

        /**
         * Listeners run synchronously, in the order they were added, on whichever thread raised
         * the change.
         */
        protected void notifyListeners() {
            for (Runnable runnable : listeners) {
                runnable.run();
            }
        }

        abstract boolean validatePanel();
        abstract BarcodeScannerData getScannerData();
    }

    /**
     * Editor for a MOXA reader's IP and port. scannerData keeps the values the panel was built
     * with, and edits live only in the text fields until getScannerData copies them out.
     */
    private static final class MOXADataPanel extends BarcodeScannerDataPanel {

        private final BarcodeScannerData scannerData;
        private final IpV4TextField ipTextField;
        private final NumberTextField portTextField;

        MOXADataPanel(BarcodeScannerData scannerData) {
            super(new GridBagLayout());
            if (scannerData == null) throw new IllegalStateException("scannerData is NULL!");
            this.scannerData = scannerData;
            this.ipTextField = new IpV4TextField();
            ipTextField.setColumns(15);
            ipTextField.setText(scannerData.ip);
            this.portTextField = NumberTextField.getPortTextField();
            portTextField.setColumns(15);
            // Both fields are filled before the document listeners are attached below, so the
            // initial text does not mark the panel modified; a new reader shows port 0.
            portTextField.setText(String.valueOf(scannerData.port));
            // One listener serves both fields: any insert, removal or attribute change marks the
            // panel modified and notifies the row.
            DocumentListener documentListener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent documentEvent) { onChanges(); }
                @Override
                public void removeUpdate(DocumentEvent documentEvent) { onChanges(); }
                @Override
                public void changedUpdate(DocumentEvent documentEvent) { onChanges(); }
                private void onChanges() {
                    MOXADataPanel.this.isModified = true;
                    MOXADataPanel.this.notifyListeners();
                }
            };
            ipTextField.getDocument().addDocumentListener(documentListener);
            portTextField.getDocument().addDocumentListener(documentListener);

            //заполняем панель назначенными элементами
            JLabel ipLabel = new JLabel(Common.getStr("BarcodeHwPanel.IP"));
            JLabel portLabel = new JLabel(Common.getStr("BarcodeHwPanel.Port"));

            GridBagConstraints gbc = new GridBagConstraints();
            // Two-row grid with labels in column 0 at weight 0 and fields in column 1 at weight 1,
            // so only the fields widen with the panel.
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridheight = 1;

            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(10, 10, 5, 5);
            add(ipLabel, gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(10, 5, 5, 10);
            add(ipTextField, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 0;
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(5, 10, 5, 5);
            add(portLabel, gbc);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(5, 5, 5, 10);
            add(portTextField, gbc);
        }

        @Override
        boolean validatePanel() {
            //TODO: проверка корректности данных - вдруг передали кривой IP или невнятный порт - по нему искать нельзя,
            // проблемы могут начаться позже, <0, >65535, >32767!
            return true;
        }

        @Override
        public BarcodeScannerData getScannerData() {
            // While the panel is untouched, the original object is returned, so its id still
            // equals lastScannerDataId and saveToDB skips the row unless the type changed. After
            // an edit, a new object keeps id, apId and type and takes the current IP text and
            // port.
            if (!isModified) return scannerData;

            if (!validatePanel()) throw new IllegalStateException("Wrong data on MOXADataPanel");

            // A port that fails to parse, such as an empty field, is returned as 0.
            int port = 0;
            try {
                port = Integer.parseInt(portTextField.getText());
            } catch (Exception e) {
                //NumberTextField так что эксепнов быть не должно, но если вдруг - оставляем нулевой порт
            }

            return new BarcodeScannerData(scannerData.id, scannerData.apId, scannerData.type, ipTextField.getText(), port);
        }
    }

    /**
     * Immutable reader record; id -1 marks one not yet stored. New records also carry apId -1,
     * since saveToDB takes the access point from its own argument.
     */
    private static class BarcodeScannerData {

        final int id;
        final int apId;
        final BarcodeScannerType type;
        final String ip;
        final int port;

        BarcodeScannerData(int id, int apId, BarcodeScannerType type, String ip, int port) {
            this.id = id;
            this.apId = apId;
            this.type = type;
            this.ip = ip;
            this.port = port;
        }
    }

    /*Направление прохода*/
    public enum Direction {
        /**
         * These codes are what the DIRECTION column stores: EXIT is 1, ENTRY is 2.
         */
        EXIT(1), ENTRY(2);
        public final int code;
        Direction(int code) {
            this.code = code;
        }
    }

    public enum BarcodeScannerType {
        /**
         * UNUSED stands for no reader on a row; the name() of each constant is what the TYPE
         * column stores.
         */
        UNUSED, MOXA;

        /**
         * Returns a new Vector each time, with UNUSED always first and MOXA added only while the
         * global MISC_MOXA_ENABLED is above 0; callers may change their copy.
         */
        public static Vector<BarcodeScannerType> getSupported() {
            Vector<BarcodeScannerType> supported = new Vector<>();
            supported.add(UNUSED);
            if (Globals.get().getInt("MISC_MOXA_ENABLED") > 0) supported.add(MOXA);
            return supported;
        }

        @Override
        public String toString() {
            // Display text comes from the resource key with the constant name appended, e.g.
            // BarcodeHwPanel.BarcodeScannerType.MOXA.
            return Common.getStr("BarcodeHwPanel.BarcodeScannerType." + this.name());
        }
    }
}
