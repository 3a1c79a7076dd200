/*
 * Shows details of a record from the PERSONAL table in a titled panel: an employee, a car, or a
 * guest. Each setEmp cancels the previous load, hides the data, and starts loadInformation on the
 * I/O executor, which runs the SQL queries and optionally resolves guest details. The result is
 * applied on the UI executor by filling up to ten pre-built label/field rows through deleteFields
 * and addField, chosen by record type. updateLayout then places the rows and the description area
 * below them. All positioning is absolute, so updateLayout also runs on every resize and uses
 * fieldsCount to place the description.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.GuestInfoResolver;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

//информация о сотруднике в журнале мониторинга
public class EmpPanel extends JPanel {
    /**
     * addField returns -1 beyond this count. The largest branch in setEmp adds eight rows, so it
     * fits.
     */
    static final int MAX_FIELDS_COUNT = 10;//максимальное кол-во полей

    static final int LAYOUT_LABEL_WIDTH = 105;
    /**
     * Used as an upper clamp for field width in updateLayout, not as a real width, and as the
     * description label's width.
     */
    static final int LAYOUT_FIELD_WIDTH = 65535;
    static final int LAYOUT_ROW_HEIGHT = 20;
    static final int LAYOUT_ROW_SPACING = 5;
    /**
     * Upper clamp for the description height. getMaxHeight also adds it into the maximum panel
     * height.
     */
    static final int LAYOUT_DESC_HEIGHT = 65535;
    //отступы панели данных
    static final int LAYOUT_TOP_SPACING = 20;
    static final int LAYOUT_LEFT_SPACING = 10;
    static final int LAYOUT_BOTTOM_SPACING = 20;
    static final int LAYOUT_RIGHT_SPACING = 10;

    /**
     * The load for the employee last passed to setEmp. It stays unchanged when that id is 0 or
     * negative.
     */
    private CompletableFuture<EmpInfoDto> loadInfoFuture;
    private final JPanel dataPanel;//панель отображения данных
    private final JLabel[] labels;
    private final JTextField[] fields;
    /**
     * Rows filled so far. It is the next index addField hands out, and in updateLayout it sets how
     * far down the description starts.
     */
    private int fieldsCount;
    private final JLabel descLabel;
    private final JScrollPane descScroll;
    private final JTextArea descArea;

    /**
     * Whether data has arrived for the current employee. It stops updateLayout from re-showing
     * dataPanel while a load is pending or after a non-positive id.
     */
    private boolean showPanel;

    public EmpPanel() {
        super();

        labels = new JLabel[MAX_FIELDS_COUNT];
        fields = new JTextField[MAX_FIELDS_COUNT];
        fieldsCount = 0;

        setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Monitoring.EmpPanel.Title")));
        // With a null layout nothing is positioned automatically. Every child gets its bounds from
        // the constructor or from updateLayout.
        setLayout(null);

        dataPanel = new JPanel();
        showPanel = false;
        dataPanel.setVisible(false);
        dataPanel.setLayout(null);
        add(dataPanel);

        //делаем поля фиксированного размера
        for (int i = 0; i < MAX_FIELDS_COUNT; i++) {
            int x = 0;
            // Rows are 25 px apart (20 height plus 5 spacing), so row 3 starts at y = 75.
            int y = (LAYOUT_ROW_HEIGHT + LAYOUT_ROW_SPACING) * i;

            labels[i] = new JLabel();
            dataPanel.add(labels[i]);
            labels[i].setBounds(x, y, LAYOUT_LABEL_WIDTH, LAYOUT_ROW_HEIGHT);
            labels[i].setVisible(false);

            fields[i] = new JTextField();
            dataPanel.add(fields[i]);
            fields[i].setEditable(false);
            fields[i].setBounds(x + LAYOUT_LABEL_WIDTH, y, LAYOUT_FIELD_WIDTH, LAYOUT_ROW_HEIGHT);
            fields[i].setVisible(false);
        }

        //описание
        descLabel = new JLabel(Common.getStr("Monitoring.EmpPanel.Desc"));
        dataPanel.add(descLabel);

        descArea = new RestrictedArea(0, 0, 29990);
        // Takes the default JLabel font so the description matches the labels instead of the
        // text-area font.
        descArea.setFont(new JLabel().getFont());
        descArea.setEditable(false);
        descArea.setBackground(this.getBackground());
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);

        descScroll = new JScrollPane(descArea);
        dataPanel.add(descScroll);

        // Bounds depend on the panel's own size, so they are recomputed whenever it is resized.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateLayout();
            }
        });
    }

    public void setEmp(int iEmp, Date xLogTime) {
        // Hidden right away, so the old record is never shown while the new one loads.
        showPanel = false;
        dataPanel.setVisible(false);

        // Cancels the previous load so a slow earlier lookup cannot overwrite a newer employee or
        // fill the empty panel.
        if (loadInfoFuture != null) {
            loadInfoFuture.cancel(true);
        }

        //пустая панель
        if (iEmp <= 0) {
            return;
        }

        //загружаем информацию асинхронно
        loadInfoFuture = loadInformation(iEmp, xLogTime);

        // Cancellation is expected whenever a newer employee is selected, so only other failures
        // are logged. CompletableFuture.cancel does not interrupt the worker; loadInformation
        // checks isCancelled itself.
        loadInfoFuture.exceptionally(throwable -> {
            if (throwable instanceof CancellationException) {
                return null;
            }

            Common.logException(throwable);
            return null;
        });

        // Runs only on normal completion. The Swing changes are moved to the UI executor because
        // the worker thread completes the future.
        loadInfoFuture.thenAccept(empInfoDto -> {
            ExecutorProvider.uiAsync().execute(() -> {
                deleteFields();

                // The four employee rows and the four car rows fill the same DTO fields, differing
                // only in the label keys, for example "Car" gives Emp.Name's slot the Car.Name
                // label. A type matching no branch ends with no rows shown.
                if (empInfoDto.empType == PersonalDataItem.EmpType.EMP) {
                    int iDepField = addField("Emp", "Dep");
                    int iNameField = addField("Emp", "Name");
                    int iTabNumField = addField("Emp", "Number");
                    int iPosField = addField("Emp", "Position");

                    fields[iDepField].setText(empInfoDto.parentName);
                    fields[iNameField].setText(empInfoDto.name);
                    fields[iTabNumField].setText(empInfoDto.tabId);
                    fields[iPosField].setText(empInfoDto.position);

                    descArea.setText(empInfoDto.description);
                } else if ((empInfoDto.empType == PersonalDataItem.EmpType.AUTO_OFFICIAL) || (empInfoDto.empType == PersonalDataItem.EmpType.AUTO_PERSONAL)) {
                    int iDepField = addField("Car", "Dep");
                    int iGosNumField = addField("Car", "Name");
                    int iTabNumField = addField("Car", "Number");
                    int iModelField = addField("Car", "Position");

                    fields[iDepField].setText(empInfoDto.parentName);
                    fields[iGosNumField].setText(empInfoDto.name);
                    fields[iTabNumField].setText(empInfoDto.tabId);
                    fields[iModelField].setText(empInfoDto.position);

                    descArea.setText(empInfoDto.description);
                } else if (empInfoDto.empType == PersonalDataItem.EmpType.GUEST && empInfoDto.guestInfo == null) {
                    //транзакция гостя
                    int iDepField = addField("Guest", "Dep");
                    int iNameField = addField("Guest", "CardName");

                    fields[iDepField].setText(empInfoDto.parentName);
                    fields[iNameField].setText(empInfoDto.name);

                    descArea.setText(empInfoDto.description);
                } else if (empInfoDto.empType == PersonalDataItem.EmpType.GUEST) {
                    //гость
                    int iDepField = addField("GuestInfo", "Dep");
                    int iFioField = addField("GuestInfo", "Fio");
                    int iBirthField = addField("GuestInfo", "BirthDate");
                    int iDocTypeField = addField("GuestInfo", "DocType");
                    int iDocNumField = addField("GuestInfo", "DocNum");
                    int iIssuedField = addField("GuestInfo", "IssuedWhen");
                    int iIssuedByField = addField("GuestInfo", "IssuedBy");
                    int iAddressField = addField("GuestInfo", "Address");

                    fields[iDepField].setText(empInfoDto.parentName);
                    fields[iFioField].setText(empInfoDto.guestInfo.guestName);
                    fields[iBirthField].setText(empInfoDto.guestInfo.guestBirthDate);
                    fields[iDocTypeField].setText(empInfoDto.guestInfo.guestDocType);
                    fields[iDocNumField].setText(empInfoDto.guestInfo.guestDocNum);
                    fields[iIssuedField].setText(empInfoDto.guestInfo.guestWhenIssued);
                    fields[iIssuedByField].setText(empInfoDto.guestInfo.guestWhoIssued);
                    fields[iAddressField].setText(empInfoDto.guestInfo.guestAddress);

                    descArea.setText(empInfoDto.guestInfo.desc);
                }

                // Runs after the rows are added, so the description starts below the last row, for
                // example at y = 100 after four rows.
                updateLayout();
                showPanel = true;
                dataPanel.setVisible(true);
            });
        });
    }

    private CompletableFuture<EmpInfoDto> loadInformation(int iEmp, Date xLogTime) {
        // Completed only by the worker. A cancelled future is left as is, and the worker simply
        // returns.
        var future = new CompletableFuture<EmpInfoDto>();

        ExecutorProvider.ioBound().execute(() -> {
            // The connection is taken on the worker thread and released in finally on every exit,
            // including the early returns after cancellation.
            SqlConnection connection = SqlPool.alloc();
            try {
                if (future.isCancelled()) {
                    return;
                }

                ResultSet xSqlRes = connection.query("SELECT PARENT_ID,EMP_TYPE,NAME,DESCRIPTION,POS,TABID FROM PERSONAL WHERE ID=" + iEmp);
                // The result of next() is not checked. If no row has this id, reading columns
                // throws, the future completes exceptionally, and setEmp's handler logs it.
                xSqlRes.next();
                var dto = new EmpInfoDto(xSqlRes);

                // Cancellation is checked between queries, so a superseded load stops at the next
                // step instead of running every query.
                if (future.isCancelled()) {
                    return;
                }

                dto.parentName = "";
                if (dto.parentId > 0) {
                    xSqlRes = connection.query("SELECT NAME FROM PERSONAL WHERE ID=" + dto.parentId);
                    if (xSqlRes.next()) {
                        dto.parentName = xSqlRes.getString(1);
                    }
                }

                if (future.isCancelled()) {
                    return;
                }

                // Guest lookup runs only when a log time is given. Without one, a guest goes to
                // the two-row branch in setEmp.
                if (dto.empType == PersonalDataItem.EmpType.GUEST && xLogTime != null) {
                    GuestInfoResolver xGuestInfoResolver = new GuestInfoResolver();
                    var guestInfo = xGuestInfoResolver.resolve(iEmp, xLogTime);

                    // A guest resolved to a positive employee id is shown as that record entirely.
                    // Its own type, for example EMP, picks the branch in setEmp.
                    if (guestInfo != null && guestInfo.empId > 0) {
                        xSqlRes = connection.query("SELECT PARENT_ID,EMP_TYPE,NAME,DESCRIPTION,POS,TABID FROM PERSONAL WHERE ID=" + guestInfo.empId);
                        xSqlRes.next();
                        dto = new EmpInfoDto(xSqlRes);

                        if (future.isCancelled()) {
                            return;
                        }

                        dto.parentName = "";
                        if (dto.parentId > 0) {
                            xSqlRes = connection.query("SELECT NAME FROM PERSONAL WHERE ID=" + dto.parentId);
                            if (xSqlRes.next()) {
                                dto.parentName = xSqlRes.getString(1);
                            }
                        }
                    } else if (guestInfo != null) {
                        // Argument order follows GuestInfoResolver's result (whoIssued before
                        // whenIssued), matching the record's component order.
                        var info = new GuestInfo(guestInfo.name, guestInfo.birthDate, guestInfo.docType, guestInfo.docNum, guestInfo.whoIssued, guestInfo.whenIssued, guestInfo.address, guestInfo.comment);
                        dto.guestInfo = info;
                    }
                }

                future.complete(dto);
            } catch (Exception e) {
                future.completeExceptionally(e);
            } finally {
                SqlPool.release(connection);
            }
        });

        return future;
    }

    //удаляем все поля
    private void deleteFields() {
        // Only hides rows and resets the count. Old texts remain in the hidden fields until
        // addField reuses them and setEmp overwrites them.
        fieldsCount = 0;

        for (int i = 0; i < MAX_FIELDS_COUNT; i++) {
            labels[i].setVisible(false);
            fields[i].setVisible(false);
        }
    }

    //добавляем поле, возвращаем его номер
    private int addField(String sObjectType, String sFieldType) {
        if (fieldsCount >= MAX_FIELDS_COUNT) {
            return -1;
        }

        // Keys are built as Monitoring.EmpPanelHelpers.<type>.<field>.Label, for example
        // Monitoring.EmpPanelHelpers.Emp.Dep.Label, with a matching .Tooltip key for the field.
        labels[fieldsCount].setText(Common.getStr("Monitoring.EmpPanelHelpers." + sObjectType + "." + sFieldType + ".Label"));
        labels[fieldsCount].setVisible(true);

        fields[fieldsCount].setToolTipText(Common.getStr("Monitoring.EmpPanelHelpers." + sObjectType + "." + sFieldType + ".Tooltip"));
        fields[fieldsCount].setVisible(true);

        // Returns the index before incrementing, so the first row after deleteFields is 0, the
        // next 1, and so on.
        return fieldsCount++;
    }


    //обновляем разметку компонентов с учетом размеров панели и числа полей
    private void updateLayout() {
        int iPanelWidth = getWidth();
        int iPanelHeight = getHeight();

        int xPWidth = 0;
        int xPHeight = 0;

        // The data area is the panel minus the 10 px side margins and 20 px top/bottom margins. A
        // 300×200 panel gives 280×160. Anything smaller hides the data and leaves both sizes 0.
        if ((iPanelWidth > (LAYOUT_LEFT_SPACING + LAYOUT_RIGHT_SPACING)) &&
                (iPanelHeight > (LAYOUT_TOP_SPACING + LAYOUT_BOTTOM_SPACING))) {
            xPWidth = iPanelWidth - LAYOUT_LEFT_SPACING - LAYOUT_RIGHT_SPACING;
            xPHeight = iPanelHeight - LAYOUT_TOP_SPACING - LAYOUT_BOTTOM_SPACING;
            dataPanel.setBounds(LAYOUT_LEFT_SPACING, LAYOUT_TOP_SPACING, xPWidth, xPHeight);
            if (showPanel) {
                dataPanel.setVisible(true);
            }
        } else {
            dataPanel.setVisible(false);
        }

        //ширина полей
        int iFieldsWidth = xPWidth - LAYOUT_LABEL_WIDTH;
        if (iFieldsWidth < 20) {
            iFieldsWidth = 20;
        }
        if (iFieldsWidth > LAYOUT_FIELD_WIDTH) {
            iFieldsWidth = LAYOUT_FIELD_WIDTH;
        }

        //размер полей
        for (JTextField xField : fields) {
            xField.setSize(iFieldsWidth, LAYOUT_ROW_HEIGHT);
        }

        //размеры и позиция окна описания
        int iDescY = (LAYOUT_ROW_HEIGHT + LAYOUT_ROW_SPACING) * fieldsCount;
        // Example: with four rows in a 160 px data area, the description starts at 100 with height
        // 60. It is never less than 20, even past the panel's bottom.
        int iDescHeight = xPHeight - iDescY;
        if (iDescHeight < 20) {
            iDescHeight = 20;
        }
        if (iDescHeight > LAYOUT_DESC_HEIGHT) {
            iDescHeight = LAYOUT_DESC_HEIGHT;
        }

        // The description label sits in the label column, with the scroll pane to its right at x =
        // 105 on the same row.
        descLabel.setBounds(0, iDescY, LAYOUT_FIELD_WIDTH, LAYOUT_ROW_HEIGHT);
        descScroll.setBounds(LAYOUT_LABEL_WIDTH, iDescY, iFieldsWidth, iDescHeight);
        descScroll.revalidate();
        descScroll.repaint();
    }

    //максимальная высота панели
    public static int getMaxHeight() {
        // Returns 20 + 10 * 20 + 20 + 65535 = 65775.
        return LAYOUT_TOP_SPACING + MAX_FIELDS_COUNT * LAYOUT_ROW_HEIGHT + LAYOUT_BOTTOM_SPACING + LAYOUT_DESC_HEIGHT;//максимальная высота
    }

    /**
     * DTO to store information used by view.
     */
    static class EmpInfoDto {
        /**
         * -1 until filled from a row. loadInformation looks up a parent name only when this is
         * positive.
         */
        int parentId = -1;
        PersonalDataItem.EmpType empType;
        String name;
        String description;
        String position;
        String tabId;

        /**
         * Set by loadInformation, not by the constructor. It is an empty string when there is no
         * parent or no parent row is found.
         */
        String parentName;

        /**
         * Set only for a guest whose resolved details do not point to another record. setEmp uses
         * it to pick the eight-row guest branch.
         */
        GuestInfo guestInfo;

        public EmpInfoDto() {
        }

        /**
         * Reads columns by position, so every query feeding it must select PARENT_ID, EMP_TYPE,
         * NAME, DESCRIPTION, POS, TABID in this order. The type column is read as bytes and
         * converted before parsing.
         */
        public EmpInfoDto(ResultSet resultSet) throws SQLException {
            this.parentId = resultSet.getInt(1);
            this.empType = PersonalDataItem.EmpType.fromString(Common.bytesToStr(resultSet.getBytes(2)));
            this.name = resultSet.getString(3);
            this.description = resultSet.getString(4);
            this.position = resultSet.getString(5);
            this.tabId = resultSet.getString(6);
        }
    }

    /**
     * DTO for guest additional information displayed in UI.
     */
    record GuestInfo(String guestName, String guestBirthDate, String guestDocType, String guestDocNum, String guestWhoIssued, String guestWhenIssued, String guestAddress, String desc) {
    }
}
