/*
 * Dialog for picking storage devices from a table in which some devices are shown but cannot be
 * chosen. The dialog copies both input lists, turning null into an empty list, and hands the same
 * copies to the nested table panel. That panel paints preselected rows as disabled and ignores
 * selection changes on them. Each selection change is pushed through SelectionNotifier to the
 * dialog, which enables OK only for a non-empty selection. execute shows the dialog and returns
 * the selected devices when OK closed it, otherwise null.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDevicesTableModel;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AddStorageDeviceDialog extends TCDialog {
    private final StorageDevicesTablePanel storageDevicesTablePanel;
    /**
     * Set only by onOkButtonClicked; a window closed any other way leaves it false.
     */
    private boolean okResult = false;
    private final List<StorageDeviceOverviewData> preSelectedDevices;
    private final List<StorageDeviceOverviewData> allDevices;

    /**
     * Lets the user choose personal storage devices (keys) or racks from a table.
     *
     * @param ownerFrame The owner window of this dialog.
     * @param listSelectionMode Selection mode of the table. Can be used to allow only a single selection, or to allow unions
     *                          of several ranges of row indexes.
     * @param allDevices Holder of all storage devices to display data from in the table; may be null.
     * @param preSelectedDevices Devices that are already selected and cannot be selected again; may be null.
     * @see javax.swing.ListSelectionModel
     */
    public AddStorageDeviceDialog(final Window ownerFrame,
                                  final int listSelectionMode,
                                  final List<StorageDeviceOverviewData> allDevices,
                                  final List<StorageDeviceOverviewData> preSelectedDevices
    ) {
        super(ownerFrame, Common.getStr("StorageDevices.Personal.AddKeyRackDialog.Title"));
        // The copies keep later changes to the caller's lists out of the table. The dialog and the
        // panel share these two copies.
        this.allDevices = allDevices != null ? new ArrayList<>(allDevices) : new ArrayList<>();
        this.preSelectedDevices = preSelectedDevices != null ? new ArrayList<>(preSelectedDevices) : new ArrayList<>();

        final JButton okButton = new JButton(Common.getStr("StorageDevices.OkButton.Text"));
        okButton.setPreferredSize(new Dimension(140, 30));
        final ActionListener okButtonListener = e -> onOkButtonClicked();
        okButton.addActionListener(okButtonListener);
        // Pressing Enter anywhere in the focused window runs the same listener as a click.
        okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Starts disabled; the selection listener below enables it once at least one row is
        // selected.
        okButton.setEnabled(false);

        final JButton cancelButton = new JButton(Common.getStr("StorageDevices.CancelButton.Text"));
        cancelButton.setPreferredSize(new Dimension(140, 30));
        cancelButton.addActionListener(e -> onCancelButtonClicked());

        setLayout(new BorderLayout());
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // Minimum, maximum and preferred sizes are all 400 by 600, which fixes the content size
        // that pack uses.
        mainPanel.setMinimumSize(new Dimension(400, 600));
        mainPanel.setMaximumSize(new Dimension(400, 600));
        mainPanel.setPreferredSize(new Dimension(400, 600));

        storageDevicesTablePanel = new StorageDevicesTablePanel(listSelectionMode, this.allDevices, this.preSelectedDevices);
        // A null or empty selection disables OK again, so the button's state follows every
        // selection change.
        storageDevicesTablePanel.addSelectionListener(storageDevices -> okButton.setEnabled(storageDevices != null && !storageDevices.isEmpty()));
        storageDevicesTablePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        mainPanel.add(storageDevicesTablePanel);
        mainPanel.add(Box.createVerticalStrut(10));

        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        // Glue on both sides centers the two buttons horizontally.
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(Box.createHorizontalStrut(1));
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createHorizontalStrut(5));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(Box.createHorizontalStrut(1));
        buttonsPanel.add(Box.createHorizontalGlue());
        mainPanel.add(buttonsPanel);

        add(mainPanel, BorderLayout.CENTER);
        // pack runs before center so the dialog already has its final size when it is positioned.
        pack();
        center();
    }

    private void onOkButtonClicked() {
        okResult = true;
        dispose();
    }

    private void onCancelButtonClicked() {
        okResult = false;
        dispose();
    }

    public static List<StorageDeviceOverviewData> execute(final Window ownerFrame, final int listSelectionMode,
                                                          final List<StorageDeviceOverviewData> allDevices,
                                                          final List<StorageDeviceOverviewData> preSelectedDevices) {
        final AddStorageDeviceDialog dialog = new AddStorageDeviceDialog(ownerFrame, listSelectionMode,
                allDevices, preSelectedDevices);
        dialog.setVisible(true);
        if (dialog.okResult) {
            // Reads the selection after the dialog has been disposed; the table still holds it.
            return dialog.storageDevicesTablePanel.getSelectedStorageDevices();
        } else {
            return null;
        }
    }

    /**
     * Table view of all devices that refuses selection of preselected devices and reports each
     * selection change to its listeners.
     */
    private static class StorageDevicesTablePanel extends JPanel implements SelectionNotifier<List<StorageDeviceOverviewData>> {
        private final List<StorageDeviceOverviewData> storageDeviceOverviewList;
        private final List<StorageDeviceOverviewData> preSelectedDevices;
        private final JTable storageDevicesTable;
        private final StorageDevicesTableModel storageDevicesTableModel;

        public StorageDevicesTablePanel(final int listSelectionMode,
                                        final List<StorageDeviceOverviewData> allDevices,
                                        final List<StorageDeviceOverviewData> preSelectedDevices) {
            super();
            setLayout(new BorderLayout());

            this.preSelectedDevices = preSelectedDevices;
            storageDeviceOverviewList = allDevices;
            storageDevicesTableModel = new StorageDevicesTableModel(storageDeviceOverviewList);
            // These overrides use view row indexes directly as list indexes. That works because no
            // row sorter is installed on this table.
            storageDevicesTable = new JTable(storageDevicesTableModel) {
                @Override
                public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                    // The cast assumes every cell renderer is a JLabel. Swing reuses the renderer
                    // component across cells, so the icon, alignment, enabled state and foreground
                    // are reset on each call.
                    final JLabel c = (JLabel) super.prepareRenderer(renderer, row, column);
                    final StorageDeviceOverviewData device = storageDeviceOverviewList.get(row);
                    final Object value = getValueAt(row, column);
                    final boolean isPreSelected = preSelectedDevices.contains(device);
                    // The selected-row coloring applies only while the table has focus.
                    final boolean isSelectedRow = isRowSelected(row) && hasFocus();
                    c.setEnabled(!isPreSelected);
                    // Icon cells are centered. They are tinted gray for preselected rows, or
                    // colored by selection state otherwise. Other cells are left-aligned and use
                    // the theme's selection foreground or normal foreground.
                    if (value instanceof FlatSVGIcon icon) {
                        if (isPreSelected) {
                            Common.setCustomColorFilterForFlatSVGIcon(icon, ColorHandler.ForegroundColor.THEME_GRAY.getColor());
                        } else {
                            Common.changeColorOfFlatSVGIconInTable(icon, isSelectedRow);
                        }
                        c.setIcon(icon);
                        c.setHorizontalAlignment(SwingConstants.CENTER);
                    } else {
                        c.setIcon(null);
                        c.setHorizontalAlignment(SwingConstants.LEFT);
                        c.setForeground(isSelectedRow ? UIManager.getColor("Table.selectionForeground") : UIManager.getColor("Table.foreground"));
                    }
                    return c;
                }

                @Override
                public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                    final StorageDeviceOverviewData device = storageDeviceOverviewList.get(rowIndex);
                    // A mouse or keyboard selection on a preselected row is dropped entirely, and
                    // the current selection stays as it is.
                    if (!preSelectedDevices.contains(device)) {
                        super.changeSelection(rowIndex, columnIndex, toggle, extend);
                    }
                }

                // Select-all (Ctrl+A) leaves the pre-selected rows out by the same rule.
                @Override
                public void selectAll() {
                    super.selectAll();
                    // Selects every row first, then removes each preselected row one single-row
                    // interval at a time.
                    for (int row = 0; row < storageDeviceOverviewList.size(); row++) {
                        if (preSelectedDevices.contains(storageDeviceOverviewList.get(row))) {
                            removeRowSelectionInterval(row, row);
                        }
                    }
                }
            };
            storageDevicesTable.setSelectionMode(listSelectionMode);
            storageDevicesTable.setRowSelectionAllowed(true);
            // Every change in the selection model, including intermediate ones, sends the current
            // selected devices to the listeners.
            storageDevicesTable.getSelectionModel().addListSelectionListener(e -> notifySelectionListeners(getSelectedStorageDevices()));
            // Column 0 is treated as the icon column and is fixed at 40 pixels.
            final TableColumn iconColumn = storageDevicesTable.getColumnModel().getColumn(0);
            iconColumn.setMinWidth(40);
            iconColumn.setMaxWidth(40);

            final JPanel storageDevicesTablePanel = new JPanel();
            storageDevicesTablePanel.setLayout(new BoxLayout(storageDevicesTablePanel, BoxLayout.Y_AXIS));
            // The scroll pane's view is this wrapper panel rather than the table, so the header is
            // added by hand. The glue below takes up any leftover height.
            storageDevicesTablePanel.add(storageDevicesTable.getTableHeader());
            storageDevicesTablePanel.add(storageDevicesTable);
            storageDevicesTablePanel.add(Box.createVerticalGlue());

            add(new JScrollPane(storageDevicesTablePanel), BorderLayout.CENTER);
        }

        public List<StorageDeviceOverviewData> getSelectedStorageDevices() {
            // Maps the selected view rows to list entries in ascending row order; with no
            // selection the result is an empty list.
            return Arrays.stream(storageDevicesTable.getSelectedRows())
                    .mapToObj(storageDeviceOverviewList::get)
                    .collect(Collectors.toList());
        }
    }
}
