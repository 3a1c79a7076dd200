/*
 * Connects an ArchiveRolesTabView to a RolesModel. It builds a table data model over the model's
 * archive templates, a three-column column model with localized headers, and a renderer that shows
 * epoch-millisecond values as local date-time text. The static factory of() runs the setup steps
 * in a fixed order and registers the presenter as the model's archive-roles listener. Model events
 * refresh the table, and load success or failure is passed on to every registered LoadListener.
 * Errors are shown in a dialog owned by the window that contains the view's parent.
 */
package com.zennenia.tc.param.operatorrights.ui.archive;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.model.ArchiveRolesModelListener;
import com.zennenia.tc.param.operatorrights.model.RolesModel;
import com.zennenia.tc.param.operatorrights.ui.LoadListener;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Presenter for {@link ArchiveRolesTabView}.
 */
public class ArchiveRolesTabPresenter implements ArchiveRolesModelListener {
    /**
     * Resource keys resolved through Common.getStr. The three header keys are resolved twice, once
     * for the data model's column names and once for the column model's header values, so both
     * show the same text.
     */
    private static final String LOCALE_ARCHIVE_ROLES_LOAD_DATA_ERROR = "OperatorRightsEditTab.ArchiveRoles.LoadDataError";
    private static final String LOCALE_TABLE_ROLE_NAME = "OperatorRightsEditTab.ArchiveRolesTab.Table.RoleName";
    private static final String LOCALE_TABLE_LAST_MODIFIED_DATE =
            "OperatorRightsEditTab.ArchiveRolesTab.Table.LastModifiedDate";
    private static final String LOCALE_TABLE_CREATION_DATE =
            "OperatorRightsEditTab.ArchiveRolesTab.Table.CreationDate";
    private static final String LOCALE_CLEAR_ARCHIVE = "OperatorRightsEditTab.ClearArchiveToolText";
    private static final String LOCALE_CLEAR_ARCHIVE_ASK = "OperatorRightsEditTab.AskToClearArchiveRoles";

    /**
     * The pattern is day, month and four-digit year, then 24-hour time with seconds.
     * DateTimeFormatter is immutable, so one static instance serves every rendered cell.
     */
    private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Listeners are notified in the order they were added, on each load result or load error.
     * Nothing here removes them.
     */
    private final List<LoadListener> loadListeners = new ArrayList<>();
    /**
     * Rows are read live from the RolesModel on each call, so firing a change event is enough to
     * refresh the table.
     */
    private final ArchiveRolesDataModel dataTableModel;
    private final DefaultTableColumnModel columnTableModel;
    private final ArchiveRolesTabView view;
    private final RolesModel model;

    /**
     * The constructor is private, so the only way to get a presenter is of(), which guarantees
     * that all setup steps run. The column-name order matches the column indices handled in
     * ArchiveRolesDataModel.getValueAt.
     */
    private ArchiveRolesTabPresenter(ArchiveRolesTabView view, RolesModel model) {
        this.dataTableModel = new ArchiveRolesDataModel(model, new String[]{
                Common.getStr(LOCALE_TABLE_ROLE_NAME),
                Common.getStr(LOCALE_TABLE_LAST_MODIFIED_DATE),
                Common.getStr(LOCALE_TABLE_CREATION_DATE)});
        this.columnTableModel = new DefaultTableColumnModel();
        this.view = view;
        this.model = model;
    }

    /**
     * Adds load listener.
     *
     * @param listener is load listener.
     */
    public void addLoadListener(LoadListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        loadListeners.add(listener);
    }

    private void initLocale() {
        view.setToolTipTextClearArchiveButton(Common.getStr(LOCALE_CLEAR_ARCHIVE));
    }

    private void addListeners() {
        view.addActionListenerClearArchiveButton(clearArchiveButtonClick());
    }

    /**
     * If the user declines, the model is left untouched. If the user confirms, the table is not
     * refreshed here; the refresh arrives through the onClearArchiveRoles callback.
     */
    private ActionListener clearArchiveButtonClick() {
        return e -> {
            if (!Common.askConfirm(view.getParent(), Common.getStr(LOCALE_CLEAR_ARCHIVE_ASK))) {
                return;
            }
            model.clearArchiveRoles();
        };
    }

    /**
     * Header order must stay name, last modified, creation date, because setDateTimeCellRender
     * targets positions 1 and 2 by index.
     */
    private void fillColumnModel() {
        TableColumn nameColumn = new TableColumn();
        nameColumn.setHeaderValue(Common.getStr(LOCALE_TABLE_ROLE_NAME));
        columnTableModel.addColumn(nameColumn);

        TableColumn lastModifiedColumn = new TableColumn();
        lastModifiedColumn.setHeaderValue(Common.getStr(LOCALE_TABLE_LAST_MODIFIED_DATE));
        columnTableModel.addColumn(lastModifiedColumn);

        TableColumn creationDateColumn = new TableColumn();
        creationDateColumn.setHeaderValue(Common.getStr(LOCALE_TABLE_CREATION_DATE));
        columnTableModel.addColumn(creationDateColumn);
    }

    private void addRolesListener() {
        model.addArchiveRolesListener(this);
    }

    /**
     * The renderer is installed last because setDateTimeCellRender looks up columns 1 and 2, which
     * must already exist in the table's column model.
     */
    private void setUpView() {
        view.setColumnModelToRolesTable(columnTableModel);
        view.setDataModelToRolesTable(dataTableModel);
        view.setDateTimeCellRender(dateTimeRender());
    }

    /**
     * A Long is treated as epoch milliseconds and formatted in the JVM's default time zone. Any
     * other value, including null, goes to the default rendering.
     */
    private DefaultTableCellRenderer dateTimeRender() {
        return new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                if (value instanceof Long l) {
                    String formatted = Instant.ofEpochMilli(l)
                            .atZone(ZoneId.systemDefault())
                            .format(DATE_TIME_FMT);
                    setText(formatted);
                } else {
                    super.setValue(value);
                }
            }
        };
    }

    /**
     * Creates ArchiveRolesTabPresenter which is ready to work.
     * @param view is view.
     * @param model is model which contains roles.
     * @return ArchiveRolesTabPresenter which is ready to work.
     */
    public static ArchiveRolesTabPresenter of(ArchiveRolesTabView view, RolesModel model) {
        // The setup order matters: fillColumnModel must run before setUpView, or the renderer
        // lookup of columns 1 and 2 fails.
        ArchiveRolesTabPresenter presenter = new ArchiveRolesTabPresenter(view, model);

        presenter.initLocale();
        presenter.addListeners();
        presenter.fillColumnModel();
        presenter.addRolesListener();

        presenter.setUpView();

        return presenter;
    }

    /**
     * A full data-changed event makes the table re-read the row count and every cell before
     * listeners receive onResult.
     */
    @Override
    public void onLoadData() {
        dataTableModel.fireTableDataChanged();

        loadListeners.forEach(LoadListener::onResult);
    }

    /**
     * The error dialog is shown first, and listeners receive onError only after it returns.
     */
    @Override
    public void onLoadDataError() {
        Common.error(
                SwingUtilities.getWindowAncestor(view.getParent()),
                Common.getStr(LOCALE_ARCHIVE_ROLES_LOAD_DATA_ERROR)
        );

        loadListeners.forEach(LoadListener::onError);
    }

    /**
     * Archiving a role changes the set of rows, so the whole table is refreshed.
     */
    @Override
    public void onArchiveRole() {
        dataTableModel.fireTableDataChanged();
    }

    @Override
    public void onClearArchiveRoles() {
        dataTableModel.fireTableDataChanged();
    }

    @Override
    public void onError(String errorText) {
        Window owner = SwingUtilities.getWindowAncestor(view.getParent());
        Common.error(owner, errorText);
    }
}
