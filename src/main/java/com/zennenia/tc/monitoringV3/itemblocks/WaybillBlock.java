/*
 * Shows, inside a monitoring block, the number and comment of the waybill row that was open at an
 * event's date for the id carried by that event. When an event arrives, the inner panel hides
 * itself, cancels any lookup still pending and starts a new one on the I/O executor. The lookup
 * result is applied through the UI executor, which also makes the panel visible again. A failed
 * query and a missing row both give empty texts, so the panel is shown either way. The panel
 * places its children by hand on every resize and drops the labels when the width is short.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class WaybillBlock extends MonItemBlock {

    private WaybillPanel waybill;

    @Override
    protected void init() {
        waybill = new WaybillPanel();
        add(waybill, BorderLayout.CENTER);
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        waybill.setEvent(eItem);
        return true;
    }

    @Override
    protected String getBlockBorderName() {
        return MonItem.ItemType.WAYBILL.getToolTip();
    }

    /**
     * Runs the query on an I/O thread and completes the returned future with the first row whose
     * range covers logDate: DATECRE at or before it and DATEFIN either null or at or after it. No
     * matching row, or any exception inside the try, completes the future with two empty strings
     * rather than exceptionally.
     */
    private CompletableFuture<WaybillInfoDto> loadInformation(int empId, Date logDate) {
        CompletableFuture<WaybillInfoDto> future = new CompletableFuture<>();
        ExecutorProvider.ioBound().execute(() -> {
            // A lookup cancelled before the task starts skips the query and never takes a pooled
            // connection.
            if (future.isCancelled()) return;
            SqlConnection connection = SqlPool.alloc();
            try {
                ResultSet xSqlRes = connection.query("SELECT NUM, COMMENT FROM WAYBILLS WHERE AUTO_ID=" + empId
                        + " AND DATECRE<='" + logDate + "' AND (DATEFIN IS NULL OR DATEFIN>='" + logDate + "')");
                if (xSqlRes.next()) {
                    WaybillInfoDto dto = new WaybillInfoDto(xSqlRes);
                    // A cancel that arrives while the query runs drops the result; the finally
                    // block still returns the connection.
                    if (future.isCancelled()) return;
                    future.complete(dto);
                } else {
                    future.complete(new WaybillInfoDto("", ""));
                }
            } catch (Exception e) {
                Common.logException(e);
                future.complete(new WaybillInfoDto("", ""));
            } finally {
                SqlPool.release(connection);
            }
        });
        return future;
    }

    /**
     * Uses a null layout, so the number field and scroll pane get bounds only from the resize
     * listener and have no size before the first resize.
     */
    private class WaybillPanel extends JPanel {
        private JLabel numberLabel;
        private JTextField numberField;
        private JLabel deskLabel;
        private JScrollPane deskScroll;
        private JTextArea deskArea;
        /**
         * The lookup started by the latest setEvent, kept so the next call can cancel it.
         */
        private CompletableFuture<WaybillInfoDto> loadWaybillInfoFuture;

        public WaybillPanel() {
            this.setLayout(null);

            numberLabel = new JLabel(Common.getStr("Monitoring.FixedWbOprPanel.WbNumber.Tooltip") + ":");
            numberLabel.setBounds(0, 0, 200, 20);
            add(numberLabel);

            numberField = new JTextField("");
            numberField.setEditable(false);
            numberField.setToolTipText(Common.getStr("Monitoring.FixedWbOprPanel.WbNumber.Tooltip"));
            add(numberField);

            deskLabel = new JLabel(Common.getStr("Monitoring.FixedWbOprPanel.WbDesc.Tooltip") + ":");
            deskLabel.setBounds(0, 25, 200, 20);
            add(deskLabel);

            deskArea = new RestrictedArea(0, 0, 127);
            deskArea.setFont(numberField.getFont());
            deskArea.setToolTipText(Common.getStr("Monitoring.FixedWbOprPanel.WbDesc.Tooltip"));
            deskArea.setEditable(false);
            deskArea.setBackground(getBackground());

            deskScroll = new JScrollPane(deskArea);
            add(deskScroll);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Labels stay only when more than 300 pixels remain beside the 200-pixel label
                    // column; a 450-wide panel leaves 250, so both fields take the full width and
                    // the labels hide.
                    if (WaybillPanel.this.getWidth() - 200 > 300) {
                        numberLabel.setVisible(true);
                        deskLabel.setVisible(true);
                        numberField.setBounds(200, 0, WaybillPanel.this.getWidth() - 200, 20);
                        deskScroll.setBounds(200, 25, WaybillPanel.this.getWidth() - 200, WaybillPanel.this.getHeight() - 25);
                    } else {
                        numberLabel.setVisible(false);
                        deskLabel.setVisible(false);
                        numberField.setBounds(0, 0, WaybillPanel.this.getWidth(), 20);
                        deskScroll.setBounds(0, 25, WaybillPanel.this.getWidth(), WaybillPanel.this.getHeight() - 25);
                    }
                    validate();
                }
            });

            // Stays hidden until a lookup result is applied.
            setVisible(false);
        }

        public void setEvent(EventItem eItem) {
            // Hiding first keeps the previous event's texts out of sight while the new lookup
            // runs.
            setVisible(false);
            if (loadWaybillInfoFuture != null) {
                // If the old lookup has not finished, cancelling it means its thenAccept stage is
                // skipped and its texts are never applied.
                loadWaybillInfoFuture.cancel(true);
            }
            // A null event or an id of zero or less clears both fields and leaves the panel
            // hidden.
            if ((eItem != null) && (eItem.getEmp() > 0)) {
                loadWaybillInfoFuture = loadInformation(eItem.getEmp(), eItem.getDate());
                loadWaybillInfoFuture.thenAccept(waybillInfoDto ->
                        ExecutorProvider.uiAsync().execute(() -> {
                            numberField.setText(waybillInfoDto.number);
                            deskArea.setText(waybillInfoDto.description);
                            setVisible(true);
                        })
                );
            } else {
                numberField.setText("");
                deskArea.setText("");
            }
        }
    }

    /**
     * The ResultSet constructor reads columns by position, so it relies on the NUM, COMMENT order
     * of the SELECT in loadInformation.
     */
    static class WaybillInfoDto {
        String number;
        String description;

        public WaybillInfoDto(String number, String description) {
            this.number = number;
            this.description = description;
        }

        public WaybillInfoDto(ResultSet resultSet) throws SQLException {
            this.number = resultSet.getString(1);
            this.description = resultSet.getString(2);
        }
    }
}
