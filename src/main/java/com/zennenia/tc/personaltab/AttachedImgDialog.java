/*
 * Lets a user manage the images attached to one record in PERSONALIMG: listing, adding from a file
 * or a TWAIN scanner, renaming, reordering, removing, previewing, exporting as JPEG and opening in
 * an outside viewer. The record is the row whose column named by idField equals employeeID.
 * imgArrayList holds the rows sorted by ORDER_IDX and backs the JList through ImgListModel, so a
 * list index is also an index into imgArrayList. Every change writes to the database and then
 * rebuilds that list with updateImgListFromDb. Image bytes live in IMGDATA and are fetched through
 * IMGDATA_ID whenever a preview, export or open needs them. Adding, renaming and removing run in
 * one SyncTransaction together with an audit record, while reordering swaps ORDER_IDX values
 * directly.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.platform.win32.JTwain;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.tools.ImagePreviewLabel;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.OpenImageDialog;
import com.zennenia.tc.tools.image.ImageHelper;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jspecify.annotations.Nullable;

public class AttachedImgDialog extends TCDialog {

    /**
     * These keys serve both as resource keys for the visible text and as the names of the audit
     * points, so renaming a key changes both the label and the audit trail.
     */
    public static final String LOCALE_TITLE = "PersonalTab.Edit.AttachedImgDialog.Title";
    public static final String LOCALE_LOAD = "PersonalTab.Edit.AttachedImgDialog.LoadImg";
    public static final String LOCALE_SCAN = "PersonalTab.Edit.AttachedImgDialog.ImgScan";
    public static final String LOCALE_REMOVE = "PersonalTab.Edit.AttachedImgDialog.ImgRemove";

    private JList imageList;
    private JPanel imgListButtonPanel;
    private ToolButton loadImgButton, scanImgButton, removeImgButton, selectScanner,
            moveImgUpButton, moveImgDownButton;
    private JPanel previewButtonPanel;
    private ToolButton saveImgButton, openImgButton;
    private JLabel imgNameLabel;
    private RestrictedField imgNameField;
    private JPanel okCancelPanel;
    private JButton okButton, cancelButton;
    private JButton closeButton;

    /**
     * Value matched against the idField column in every query and insert, and the key used to look
     * up the owner record for audit descriptions.
     */
    private int employeeID;
    /**
     * Set by moveImg just before it changes the selection, so the selection handler that follows
     * skips reloading the preview. The handler clears it again, so it affects only one selection
     * change.
     */
    private boolean isImgMoved;
    private ImagePreviewLabel previewLabel;
    /**
     * Column name spliced into the SQL text for the owner column of PERSONALIMG. It lets the same
     * dialog serve any table column that links images to a record.
     */
    private String idField;
    private ImgListModel imgListModel;
    /**
     * Rows of PERSONALIMG for the current record, in ascending ORDER_IDX. It is replaced wholesale
     * by updateImgListFromDb, and its indices match the JList rows one to one.
     */
    private ArrayList<AttachedImage> imgArrayList;
    /**
     * Parent of the per-button audit points. When it is null, the save*Audit methods return
     * without writing anything.
     */
    private final @Nullable AuditPoint auditPoint;

    /**
     * Any typing or deletion in the name field enables OK and Cancel. Code that sets the field
     * text programmatically must therefore disable both buttons afterwards, as
     * onMenuSelectionChange and onCancelClicked do.
     */
    class DocumentModificationListener implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            okButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }

        public void removeUpdate(DocumentEvent e) {
            okButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }

        /**
         * A plain text field fires only insert and remove events for text edits, so attribute
         * changes need no handling here.
         */
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * ListModel for the ImgList.
     */
    private class ImgListModel extends AbstractListModel {

        public ImgListModel() {
        }

        /**
         * Called after imgArrayList is rebuilt so the JList repaints every row from the shared
         * list.
         */
        public void updateContent() {
            // Notify the GUI about a change
            fireContentsChanged(this, 0, imgArrayList.size() - 1);
        }

        public int getSize() {
            return imgArrayList.size();
        }

        /**
         * Row text is the image name. Indices outside the list give null instead of throwing,
         * which covers repaints that run during a list rebuild.
         */
        public Object getElementAt(int index) {
            if (index < 0 || index >= getSize()) {
                return null;
            }
            return imgArrayList.get(index).name;
        }
    }

    /**
     * One PERSONALIMG row: id is its primary key, used in UPDATE and DELETE, and order_idx is its
     * sort position, used for ordering and swapping.
     */
    public static class AttachedImage {
        int order_idx, id;
        String name;
    }


    /**
     * The dialog's audit point is created as a modal child of the caller's button audit point.
     * idField and employeeID are stored before the UI is built because building it already queries
     * the image list.
     */
    public AttachedImgDialog(AuditPoint dialogButtonAuditPoint, JFrame xOwner,
                             int xEmployeeID, String idField) {
        super(xOwner, Common.getStr(LOCALE_TITLE));
        this.auditPoint =
                AuditPoint.createNullable(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);
        this.idField = idField;
        employeeID = xEmployeeID;
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        initFrame();
        initFrame();

    }

    /**
     * Builds a left pane with the image list and its toolbar, and a right pane with the preview,
     * its toolbar, the name field and OK/Cancel. It then fills the list from the database.
     */
    protected void initFrame() {
        setSize(770, 625);
        setMinimumSize(new Dimension(770, 625));
        setResizable(true);
        center();

        setLayout(new BorderLayout(5, 5));

        imgArrayList = new ArrayList<>();
        JPanel xCentralPanel = new JPanel();
        xCentralPanel.setLayout(new BorderLayout());
        this.add(xCentralPanel, BorderLayout.CENTER);

        JPanel xPanelLeft = new JPanel();
        xPanelLeft.setBorder(new TitledBorder(new EtchedBorder(this.getBackground(), this.getBackground())));
        xPanelLeft.setLayout(new BorderLayout(5, 5));
        // BorderLayout honours only the preferred width of a LINE_START component and stretches
        // its height, so the large height has no effect beyond letting the pane fill the dialog.
        xPanelLeft.setPreferredSize(new Dimension(350, 10000));
        xCentralPanel.add(xPanelLeft, BorderLayout.LINE_START);

        JPanel xPanelRight = new JPanel();
        xPanelRight.setLayout(new BorderLayout(5, 5));
        xPanelRight.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("PersonalTab.Edit.AttachedImgDialog.ImagePreview")));
        xCentralPanel.add(xPanelRight, BorderLayout.CENTER);

        JPanel xPanelBottom = new JPanel();
        xPanelBottom.setLayout(new BorderLayout(0, 0));
        xPanelBottom.setBorder(new EmptyBorder(3, 3, 3, 3));
        xCentralPanel.add(xPanelBottom, BorderLayout.PAGE_END);
        closeButton = new JButton(Common.getStr("personal.Chooser.Ok"));
        closeButton.setPreferredSize(new Dimension(200, 30));
        closeButton.setMaximumSize(closeButton.getPreferredSize());
        xPanelBottom.add(closeButton, BorderLayout.LINE_END);
        // Closing through this button first commits any pending rename via onOkClicked.
        // onOkClicked returns early when nothing is selected, so closing always proceeds to
        // dispose.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOkClicked();
                dispose();
            }
        });

        imgListModel = new ImgListModel();

        imageList = new JList(imgListModel);
        imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        xPanelLeft.add(new JScrollPane(imageList), BorderLayout.CENTER);
        // Adjusting events arrive while a mouse drag is still changing the selection. Reacting
        // only to the final event avoids loading the preview from the database more than once per
        // click.
        imageList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    onMenuSelectionChange();
                }
            }
        });
        // A double click on a selected row opens the image outside the dialog, the same as the
        // full-screen button.
        imageList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() > 1) {
                    if (imageList.getSelectedIndex() >= 0) onOpenImgClicked();
                }
            }
        });

        imgListButtonPanel = new JPanel();
        imgListButtonPanel.setLayout(new BoxLayout(imgListButtonPanel, BoxLayout.X_AXIS));
        xPanelLeft.add(imgListButtonPanel, BorderLayout.PAGE_START);
        // The invisible rigid area fixes the toolbar row at 45 pixels high, whatever the buttons
        // report.
        imgListButtonPanel.add(Box.createRigidArea(new Dimension(0, 45)));

        loadImgButton = new ToolButton("add-item");
        loadImgButton.setToolTipText(Common.getStr(LOCALE_LOAD));
        loadImgButton.setPreferredSize(new Dimension(40, 40));
        loadImgButton.setMaximumSize(loadImgButton.getPreferredSize());
        imgListButtonPanel.add(loadImgButton);
        loadImgButton.addActionListener(e -> {
            onLoadImgClick();
        });

        imgListButtonPanel.add(Box.createHorizontalStrut(5));

        scanImgButton = new ToolButton("docrec");
        scanImgButton.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.ImgScan"));
        scanImgButton.setPreferredSize(new Dimension(40, 40));
        scanImgButton.setMaximumSize(scanImgButton.getPreferredSize());
        imgListButtonPanel.add(scanImgButton);
        scanImgButton.addActionListener(e -> {
            onScanImgClick();
        });
        imgListButtonPanel.add(Box.createHorizontalStrut(5));

        removeImgButton = new ToolButton("del-item");
        removeImgButton.setToolTipText(Common.getStr(LOCALE_REMOVE));
        removeImgButton.setPreferredSize(new Dimension(40, 40));
        removeImgButton.setMaximumSize(removeImgButton.getPreferredSize());
        imgListButtonPanel.add(removeImgButton);
        removeImgButton.addActionListener(e -> {
            onRemoveImgClick();
        });
        // Removal, moving, saving and opening all need a selected row, so they start disabled and
        // are enabled by onMenuSelectionChange.
        removeImgButton.setEnabled(false);
        imgListButtonPanel.add(Box.createHorizontalStrut(5));

        selectScanner = new ToolButton("scanners");
        selectScanner.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.SelectScanner"));
        selectScanner.setPreferredSize(new Dimension(40, 40));
        selectScanner.setMaximumSize(selectScanner.getPreferredSize());
        imgListButtonPanel.add(selectScanner);
        // Lets the user pick which TWAIN source later scans use. A failure is logged and reported,
        // and the previous default stays in effect.
        selectScanner.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                try {
                    JTwain.selectSourceAsDefault();
                } catch (JTwain.JTwainException e2) {
                    Common.logException(e2);
                    Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.AttachedImgDialog.SelectScannerError"));
                }
            }
        });


        // The wider gap separates the add/scan/remove/scanner group from the reorder buttons.
        imgListButtonPanel.add(Box.createHorizontalStrut(40));
        moveImgUpButton = new ToolButton("up");
        moveImgUpButton.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.MoveImgUp"));
        moveImgUpButton.setPreferredSize(new Dimension(40, 40));
        moveImgUpButton.setMaximumSize(moveImgUpButton.getPreferredSize());
        imgListButtonPanel.add(moveImgUpButton);
        moveImgUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                moveImg(-1);
            }
        });
        // The reorder buttons are enabled per selection by onMenuSelectionChange. moveImg depends
        // on them being disabled at the ends of the list, so the neighbour index stays in range.
        moveImgUpButton.setEnabled(false);

        imgListButtonPanel.add(Box.createHorizontalStrut(5));
        moveImgDownButton = new ToolButton("down");
        moveImgDownButton.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.MoveImgDown"));
        moveImgDownButton.setPreferredSize(new Dimension(40, 40));
        moveImgDownButton.setMaximumSize(moveImgDownButton.getPreferredSize());
        imgListButtonPanel.add(moveImgDownButton);
        moveImgDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                moveImg(1);
            }
        });
        moveImgDownButton.setEnabled(false);

        previewButtonPanel = new JPanel();
        previewButtonPanel.setLayout(new BoxLayout(previewButtonPanel, BoxLayout.X_AXIS));
        xPanelRight.add(previewButtonPanel, BorderLayout.PAGE_START);
        previewButtonPanel.add(Box.createRigidArea(new Dimension(0, 45)));

        saveImgButton = new ToolButton("savepicture");
        saveImgButton.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.SaveImg"));
        saveImgButton.setPreferredSize(new Dimension(40, 40));
        saveImgButton.setMaximumSize(saveImgButton.getPreferredSize());
        previewButtonPanel.add(saveImgButton);
        saveImgButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onImgSaveClicked();
            }
        });
        saveImgButton.setEnabled(false);
        previewButtonPanel.add(Box.createHorizontalStrut(5));

        openImgButton = new ToolButton("fullscreen");
        openImgButton.setToolTipText(Common.getStr("PersonalTab.Edit.AttachedImgDialog.ImgOpen"));
        openImgButton.setPreferredSize(new Dimension(40, 40));
        openImgButton.setMaximumSize(openImgButton.getPreferredSize());
        previewButtonPanel.add(openImgButton);
        openImgButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOpenImgClicked();
            }
        });
        openImgButton.setEnabled(false);

        previewLabel = new ImagePreviewLabel();
        previewLabel.setBorder(new TitledBorder(new EtchedBorder()));
        xPanelRight.add(previewLabel, BorderLayout.CENTER);

        // Double clicking the preview opens the currently selected image outside the dialog.
        previewLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() > 1) {
                    onOpenImgClicked();
                }
            }
        });
        JPanel xRightBottomPanel = new JPanel();
        xRightBottomPanel.setLayout(new BorderLayout(5, 5));
        xPanelRight.add(xRightBottomPanel, BorderLayout.PAGE_END);

        JPanel xImgNamePanel = new JPanel();
        xImgNamePanel.setLayout(new BorderLayout(5, 0));

        imgNameLabel = new JLabel(Common.getStr("PersonalTab.Edit.AttachedImgDialog.ImgName"));
        imgNameLabel.setHorizontalAlignment(JLabel.RIGHT);
        xImgNamePanel.add(imgNameLabel, BorderLayout.LINE_START);

        imgNameField = new RestrictedField(100);
        // Attaching the listener before any text is set means the first selection's setText will
        // also fire it. onMenuSelectionChange disables OK/Cancel after setting the text for this
        // reason.
        imgNameField.getDocument().addDocumentListener(new DocumentModificationListener());
        imgNameField.setEnabled(false); // Имя можно редактировать только у выбранного изображения
        xImgNamePanel.add(imgNameField, BorderLayout.CENTER);
        xRightBottomPanel.add(xImgNamePanel, BorderLayout.PAGE_START);

        okCancelPanel = new JPanel();
        okCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        okButton = new JButton(Common.getStr("personal.Chooser.Ok"));
        okButton.setPreferredSize(new Dimension(120, 30));
        okCancelPanel.add(okButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOkClicked();
            }
        });
        // OK and Cancel stay disabled until the name is edited, so a rename is saved only after a
        // real edit.
        okButton.setEnabled(false);

        cancelButton = new JButton(Common.getStr("personal.Chooser.Cancel"));
        cancelButton.setPreferredSize(new Dimension(120, 30));
        okCancelPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClicked();
            }
        });
        cancelButton.setEnabled(false);

        // Selecting the first row when the dialog becomes visible triggers onMenuSelectionChange,
        // which fills the name field and loads that image's preview.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                if (imgArrayList.size() > 0) imageList.setSelectedIndex(0);
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
        isImgMoved = false;
        xRightBottomPanel.add(okCancelPanel, BorderLayout.PAGE_END);

        // Fills imgArrayList from the database. The component listener above selects its first row
        // when the dialog is shown.
        updateImgListFromDb();
    }


    /**
     * Shows the dialog; hides the editing controls when editing is disabled.
     */
    public boolean execute(boolean isEditEnabled) {
        // In read-only mode every control that edits, saves or opens is hidden, leaving only the
        // list, the preview and the close button. The method returns true in every case.
        if (!isEditEnabled) {
            loadImgButton.setVisible(false);
            scanImgButton.setVisible(false);
            removeImgButton.setVisible(false);
            selectScanner.setVisible(false);
            moveImgUpButton.setVisible(false);
            moveImgDownButton.setVisible(false);
            imgNameField.setVisible(false);
            imgNameLabel.setVisible(false);
            okButton.setVisible(false);
            cancelButton.setVisible(false);
            saveImgButton.setVisible(false);
            openImgButton.setVisible(false);
        }
        setVisible(true);
        return true;
    }

    private void onOkClicked() {

        // Nothing to rename in an empty list. The selection check below covers lists whose rows
        // are all unselected.
        if (imgArrayList.size() == 0) {
            return;
        }

        // The rename targets the selected row; with no selection nothing is renamed.
        int selectedIndex = imageList.getSelectedIndex();
        if (selectedIndex < 0) {
            return;
        }
        // The update and its audit record share one transaction, so neither is committed without
        // the other.
        try (SyncTransaction transaction = new SyncTransaction()) {
            // The format string has no conversion specifiers and no arguments, so String.format
            // returns the text unchanged. Only the NAME value goes in as a bound parameter, while
            // the row id is concatenated from the selected AttachedImage.
            String sQuery = String.format((Locale) null
                    , "UPDATE PERSONALIMG SET"
                            + " NAME=?"
                            + " WHERE"
                            + " ID=" + imgArrayList.get(imageList.getSelectedIndex()).id
                    , new Object[0]);
            transaction.update(sQuery, imgNameField.getText());
            // Must run before the list is reloaded: saveRenameAudit compares the old name, still
            // held in imgArrayList, with the field text. After the reload both would match and no
            // audit would be written.
            saveRenameAudit(transaction, auditPoint);
            transaction.commit();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), "onOkClicked: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        }
        // The list is reloaded even after a failed update, so the displayed names always come from
        // the database. The previous row is then reselected.
        updateImgListFromDb();
        imageList.setSelectedIndex(selectedIndex);
        removeImgButton.setEnabled(true);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }


    private void onCancelClicked() {
        // Restores the stored name of the selected row and disables OK/Cancel afterwards, because
        // setText itself fires the document listener that enables them.
        imgNameField.setText(imgArrayList.get(imageList.getSelectedIndex()).name);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    /**
     * Syncs the controls and preview with the current selection. With a selection, it enables the
     * per-image controls, loads the name and, unless a move just happened, decodes the image bytes
     * for the preview. It then sets the reorder buttons from the selection's position.
     */
    private void onMenuSelectionChange() {
        if (imageList.getSelectedIndices().length > 0) {
            imgNameField.setEnabled(true);
            saveImgButton.setEnabled(true);
            removeImgButton.setEnabled(true);
            openImgButton.setEnabled(true);
            imgNameField.setText(imgArrayList.get(imageList.getSelectedIndex()).name);
            // These calls must follow setText, which enables OK/Cancel through the document
            // listener.
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);

            // После перемещения превью не перезагружается
            if (!isImgMoved) {

                byte[] b = null;
                SqlConnection xSqlConnection = null;
                try {
                    xSqlConnection = SqlPool.alloc();

                    ResultSet xRes = xSqlConnection.query("SELECT DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) " +
                            "WHERE P.ID=" + imgArrayList.get(imageList.getSelectedIndex()).id);

                    if ((xRes != null) && xRes.next()) {
                        b = xRes.getBytes("DATA");
                    }
                } catch (SQLException xE) {
                    Common.logException(xE);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
                } finally {
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }

                if (b != null) {
                    try {
                        // Decoding goes through the first reader registered for the "jpg" suffix
                        // rather than ImageIO.read, so the stored bytes are read as JPEG. Any
                        // decoding failure is reported with the exception message.
                        ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
                        MemoryCacheImageInputStream imageInputStream = new MemoryCacheImageInputStream(inputStream);
                        reader.setInput(imageInputStream);

                        previewLabel.setImage(reader.read(0));
                    } catch (Exception xE) {
                        Common.error(MainWindow.get(), xE.getMessage());
                    }
                }
            }
            previewLabel.repaint();
        }
        // Cleared on every call so a later ordinary selection change reloads the preview again.
        isImgMoved = false;
        moveImgDownButton.setEnabled(true);
        moveImgUpButton.setEnabled(true);
        // Example with three images: index 0 disables only Up, index 2 disables only Down, and
        // index 1 leaves both enabled. With a single image, both are disabled.
        if (imageList.getSelectedIndex() == 0 && imgArrayList.size() == 1) {
            moveImgUpButton.setEnabled(false);
            moveImgDownButton.setEnabled(false);
        } else if (imageList.getSelectedIndex() == 0) {
            moveImgUpButton.setEnabled(false);
        } else if (imageList.getSelectedIndex() == imgArrayList.size() - 1) {
            moveImgDownButton.setEnabled(false);
        }
    }

    /**
     * Scanner output may be any AWT Image. A BufferedImage is passed through as is; anything else
     * is drawn onto a new RGB image of the same size, which drops any alpha channel. A null input
     * returns null, so callers can treat it as a cancelled scan.
     */
    private static BufferedImage toBufferedImage(Image img) {
        if (img == null) {
            return null;
        }
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }

        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);

        // Рисуем картинку на образе
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        return bimage;
    }

    /**
     * Adds an image chosen from disk. It checks the size limit, decodes the file into the preview,
     * converts it to bytes with SQLImage, and then inserts IMGDATA and PERSONALIMG rows plus an
     * audit record in one transaction. Afterwards it reloads the list and selects the new last
     * row.
     */
    private void onLoadImgClick() {
        AuditPoint loadButtonAuditPoint =
                AuditPoint.createNullable(AuditPointType.BUTTON, LOCALE_LOAD, auditPoint);
        try {
            File xFile = selectFile(MainWindow.get());
            if (xFile == null) {
                return;
            }

            try {
                // Files over the limit checked by ImageHelper.canLoad4KImage are refused with a
                // warning before any decoding.
                if (!ImageHelper.canLoad4KImage(xFile)) {
                    Common.warning(SwingUtilities.getWindowAncestor(this), Common.getStr("PersonalTab.Edit.AttachedImgDialog.ImageSizeExceed.Warning"));
                    return;
                }
                // A read failure returns silently. ImageIO.read gives null for formats it has no
                // reader for, which the check below turns into a silent return as well.
                previewLabel.setImage(ImageIO.read(xFile));
            } catch (IOException xE) {
                return;
            }

            if (previewLabel.getImage() == null) {
                return;
            }

            previewLabel.repaint();
            // The preview image is the source of the stored bytes, so whatever the label holds at
            // this moment is what gets saved.
            byte[] imgData = (new SQLImage(previewLabel.getImage())).getRaster();

            // Имя изображения: имя файла без расширения
            String[] fns = xFile.getName().split("\\.");
            // Dots split the file name and the last part is dropped. "scan.page.1.png" gives
            // "scan.page.1", "photo" with no dot stays "photo", and ".png" gives an empty name.
            // Names made only of dots split into no parts and stop the load here.
            if (fns.length == 0) {
                return;
            }
            StringBuffer fileNameBuffer = new StringBuffer(fns[0]);
            for (int i = 1; i < fns.length - 1; i++) {
                fileNameBuffer.append("." + fns[i]);
            }

            try (SyncTransaction transaction = new SyncTransaction()) {

                // The IMGDATA row is inserted first because PERSONALIMG needs its generated id.
                // Both inserts are in one transaction, so a failure leaves neither.
                transaction.update("INSERT INTO IMGDATA (DATA) VALUES (?) ", new Object[]{imgData});
                int imgDataId = transaction.compute(connection -> connection.queryLastAutoId("IMGDATA"));

                // The new row gets one more than the largest ORDER_IDX, which is the last entry
                // because the list is kept sorted ascending. For indices 1, 2 and 5 it gets 6; in
                // an empty list it gets 1. The owner column name and employeeID are formatted into
                // the SQL text, while the name and the data id are bound.
                transaction.update(String.format("INSERT INTO" +
                                " PERSONALIMG (ORDER_IDX,%s,NAME,IMGDATA_ID) VALUES (%d,%d,?,?)"
                        , idField
                        , imgArrayList.size() > 0 ? imgArrayList.get(imgArrayList.size() - 1).order_idx + 1: 1
                        , employeeID)
                    , fileNameBuffer.toString(), imgDataId);

                saveAddAudit(transaction, loadButtonAuditPoint, fileNameBuffer.toString());

                transaction.commit();
            } catch (SQLException xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), "loadImg: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
            }

            // The new image has the highest order index, so after the reload it is the last row.
            // Selecting it shows its name and preview.
            updateImgListFromDb();
            imageList.setSelectedIndex(imgArrayList.size() - 1);
            // When the new image is the only one, the selection handler is also called directly,
            // so the name field, the preview and the button states are refreshed.
            if (imgArrayList.size() == 1) {
                onMenuSelectionChange();
            }

        } catch (NativeWin32Exception ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), "loadImg: " + ex);
            return;
        }

    }

    /**
     * Adds an image from the default TWAIN source. It follows the same steps as onLoadImgClick,
     * but takes its name from a localized default instead of a file name. A null scan result or a
     * scanner error ends the method before anything is stored.
     */
    private void onScanImgClick() {
        AuditPoint scanButtonAuditPoint =
                AuditPoint.createNullable(AuditPointType.BUTTON, LOCALE_SCAN, auditPoint);
        BufferedImage image = null;

        try {
            image = toBufferedImage(JTwain.acquire());
            if (image == null) {
                return;
            }
        } catch (JTwain.JTwainException e2) {
            Common.logException(e2);
            Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.AttachedImgDialog.ScanningError"));
            return;
        }

        previewLabel.setImage(image);
        previewLabel.repaint();
        byte[] imgData = (new SQLImage(previewLabel.getImage())).getRaster();

        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.update("INSERT INTO IMGDATA (DATA) VALUES (?) ", new Object[]{imgData});
            int imgDataId = transaction.compute(connection -> connection.queryLastAutoId("IMGDATA"));

            // Scanned images have no file name, so each one starts with the same localized name.
            // The user can change it afterwards through the name field.
            String imageName = Common.getStr("PersonalTab.Edit.AttachedImgDialog.Image");

            transaction.update(String.format("INSERT INTO" +
                            " PERSONALIMG (ORDER_IDX,%s,NAME,IMGDATA_ID) VALUES (%d,%d,?,?)"
                    , idField
                    , imgArrayList.size() > 0 ? imgArrayList.get(imgArrayList.size() - 1).order_idx + 1: 1
                    , employeeID)
                , imageName, imgDataId);

            saveAddAudit(transaction, scanButtonAuditPoint, imageName);

            transaction.commit();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), "getScan: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        }

        updateImgListFromDb();
        // The scanned image sorts last because it received the highest order index.
        imageList.setSelectedIndex(imgArrayList.size() - 1);
    }

    /**
     * Replaces imgArrayList with the current PERSONALIMG rows for this record and notifies the
     * JList. On a database error the list stays as far as it was filled and the error is shown.
     */
    private void updateImgListFromDb() {
        imgArrayList.clear();

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // The query has no ORDER BY, so the order comes only from the sort that follows.
            ResultSet xSqlRes = xSqlConnection.query(
                "SELECT ID,NAME,ORDER_IDX FROM PERSONALIMG" +
                    " WHERE " + idField + "=" + employeeID);

            while (xSqlRes.next()) {
                AttachedImage img = new AttachedImage();
                img.name = xSqlRes.getString("NAME");
                img.id = xSqlRes.getInt("ID");
                img.order_idx = xSqlRes.getInt("ORDER_IDX");
                imgArrayList.add(img);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), "updateImgListFromDb: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
//сортировки по порядковым номерам
        Collections.sort(imgArrayList, new Comparator<AttachedImage>() {
            @Override
            public int compare(AttachedImage i1, AttachedImage i2) {
                // The comparison returns -1, 0 or 1 directly instead of subtracting, which keeps
                // it correct for any pair of int order indices. Example: orders 5, 1, 3 come out
                // as 1, 3, 5.
                if (i1.order_idx == i2.order_idx) return 0;
                else return i1.order_idx < i2.order_idx ? -1 : 1;
            }
        });
        imgListModel.updateContent();
        // The Remove button follows whatever selection the JList still holds after the rebuild.
        removeImgButton.setEnabled(imageList.getSelectedIndices().length > 0);
    }

    /**
     * Удаляет картинку из БД
     *
     * @param id ID картинки
     */

    private void deleteImgByID(AuditPoint removeButtonAuditPoint, int id) {
        // The delete and its audit record commit together or not at all.
        try (SyncTransaction transaction = new SyncTransaction()) {
            String sQuery = "DELETE FROM PERSONALIMG WHERE ID = " + id;
            transaction.update(sQuery);
            // Must run before updateImgListFromDb, because saveDeleteAudit reads the removed
            // image's name from imgArrayList at the selected index.
            saveDeleteAudit(transaction, removeButtonAuditPoint);
            transaction.commit();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), "deleteImgByEmpID: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        }
        // The reload runs even after a failed delete, so the list shows what the database now
        // holds.
        updateImgListFromDb();
    }


    /**
     * Exports the selected image as a JPEG file. The file name defaults to the image name, and the
     * last used folder is remembered under the given key.
     */
    private void onImgSaveClicked() {
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.Edit.AttachedImgDialog.Extension"));
        xFilter.addExtension("jpg");
        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("PhotoEditPanel.EmpImages.LastDir");
        xFileChooser.setFileFilter(xFilter);
        String suggestFileName = imgArrayList.get(imageList.getSelectedIndex()).name;
        xFileChooser.setSelectedFile(new File(suggestFileName));
        int r = xFileChooser.showSaveDialog(this);
        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File xFile = xFileChooser.getSelectedFile();
        // A name not accepted by the jpg filter gets ".jpg" appended: "passport" becomes
        // "passport.jpg".
        if (!xFilter.accept(xFile)) {
            xFile = new File(xFile.toString() + ".jpg");
        }


        byte[] b = null;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xRes = xSqlConnection.query("SELECT DATA FROM PERSONALIMG P " +
                    "INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) " +
                    "WHERE P.ID=" + imgArrayList.get(imageList.getSelectedIndex()).id);
            if (xRes.next() && xRes != null) {
                b = xRes.getBytes("DATA");
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
                // Redrawing onto a three-byte BGR image gives the JPEG writer an opaque image
                // without an alpha channel, whatever the stored image type.
                BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null),
                        BufferedImage.TYPE_3BYTE_BGR);

                // Рисуем картинку на образе
                Graphics2D gr = bimage.createGraphics();
                gr.drawImage(img, 0, 0, null);
                gr.dispose();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(bimage, "jpg", baos);
                b = baos.toByteArray();
                baos.close();
            }
        } catch (Exception x) {
            Common.logException(x);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));

        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // b stays null when no data row was found or reading failed, and then no file is created.
        if (b == null) {
            return;
        }
        try {
            FileOutputStream fo = new FileOutputStream(xFile);
            fo.write(b);
            fo.flush();
            fo.close();
        } catch (IOException x) {
            Common.logException(x);
            Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.AttachedImgDialog.SaveImgError"));
        }
    }


    /**
     * Removes the selected image, clears the preview and per-image controls, and then moves the
     * selection to the image that took its place, or to the new last row.
     */
    private void onRemoveImgClick() {
        final AuditPoint removeButtonAuditPoint =
                AuditPoint.createNullable(AuditPointType.BUTTON, LOCALE_REMOVE, auditPoint);
        // The index is captured before the deletion because the reload changes which image sits at
        // each index.
        int selectedIndex = imageList.getSelectedIndex();
        if (!imageList.isSelectionEmpty()) {
            deleteImgByID(removeButtonAuditPoint, imgArrayList.get(imageList.getSelectedIndex()).id);
            imgNameField.setEnabled(false);
            saveImgButton.setEnabled(false);
            removeImgButton.setEnabled(false);
            openImgButton.setEnabled(false);
            moveImgDownButton.setEnabled(false);
            moveImgUpButton.setEnabled(false);
            imgNameField.setText("");
            previewLabel.setImage(null);
            previewLabel.repaint();
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            previewLabel.setImage(null);
            // Example with three images: removing index 2 leaves two, so the new last row, index
            // 1, is selected. Removing index 0 keeps index 0 valid but now pointing at the former
            // second image. The index is unchanged, so no selection event fires, and the handler
            // is called directly.
            if (imgArrayList.size() < selectedIndex + 1) {
                imageList.setSelectedIndex(imgArrayList.size() - 1);
            } else {
                onMenuSelectionChange();
            }
        }
    }

    /**
     * Returns the file picked in the image open dialog, or null when none was chosen. Native
     * dialog errors propagate to the caller.
     */
    private File selectFile(JFrame xOwner) throws NativeWin32Exception {
        File xFile = OpenImageDialog.execute(xOwner);

        if (xFile == null) {
            return null;
        }
        return xFile;
    }

    /**
     * Moves the selected image one place up (-1) or down (+1) by swapping ORDER_IDX with its
     * neighbour in the sorted list. Any other step value returns without change.
     */
    private void moveImg(int i) {

        if (i != 1 && i != -1) return;
        int MenuIdx = imageList.getSelectedIndex(); // Индекс выбранного элемента в списке
        int orderIdx = imgArrayList.get(MenuIdx).order_idx;
        int id = imgArrayList.get(MenuIdx).id;

        // The neighbour must exist. The reorder buttons are disabled at the list ends, so this
        // index stays within imgArrayList.
        int anotherMenuIdx = imageList.getSelectedIndex() + i; // Индекс другого элемента, с которым нужно произвести обмен
        int anotherOrderIdx = imgArrayList.get(anotherMenuIdx).order_idx;
        int anotherId = imgArrayList.get(anotherMenuIdx).id;

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // Two separate updates on a pooled connection perform the swap. Example: selected row
            // at index 1 with order 4, neighbour above it with order 2; after the swap the
            // selected row has 2 and sorts to index 0.
            String sQuery = "UPDATE PERSONALIMG SET ORDER_IDX=" + anotherOrderIdx + " WHERE ID = " + id;
            xSqlConnection.update(sQuery);

            sQuery = "UPDATE PERSONALIMG SET ORDER_IDX=" + orderIdx + " WHERE ID = " + anotherId;
            xSqlConnection.update(sQuery);

        } catch (SQLException xE) {
            Common.error(MainWindow.get(), "onMoveUpClick: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        updateImgListFromDb();
        // The flag is set before the selection changes, so the selection handler that follows
        // keeps the current preview, which already shows the moved image.
        isImgMoved = true;
        imageList.setSelectedIndex(anotherMenuIdx);
    }


    /**
     * Loads the selected image's bytes, decodes them, and hands the image to ImageHelper to write
     * out and open. Any failure is logged and reported as a database access error.
     */
    private void onOpenImgClicked() {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            ResultSet xRes = xSqlConnection.query("SELECT DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) " +
                    "WHERE P.ID=" + imgArrayList.get(imageList.getSelectedIndex()).id);
            if ((xRes != null) && xRes.next()) {
                byte[] b = xRes.getBytes("DATA");
                BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(b));
                ImageHelper.imgToFileAndOpen(image);
                xRes.close();
            }
        } catch (Exception x) {
            Common.logException(x);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Records the addition of imgName under the given button audit point. The audit is written
     * through the caller's transaction, so it commits with the inserts; a null audit point writes
     * nothing.
     */
    private void saveAddAudit(SyncTransaction transaction, @Nullable AuditPoint addAuditPoint, String imgName)
        throws SQLException {
        if (addAuditPoint == null) {
            return;
        }

        // The owner record is looked up by employeeID to name it in the description and to link
        // the audit entry to it.
        PersonalDataItem item = Database.getPersonalDataHolder().getById(employeeID);
        AuditObject object = AuditObject.of(item);

        AuditDescription description =
            AuditDescription.of(AuditAction.EMP_ATTACHMENT_ADD, item.name, imgName);

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.EMP_ATTACHMENT, imgName);

        AuditLog auditLog = AuditLog.builder(addAuditPoint, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(employeeID)
            .build();

        transaction.audit(auditLog);
    }


    /**
     * Records a rename when the field text differs from the stored name. The description carries
     * the old name and the new values the new one.
     */
    private void saveRenameAudit(SyncTransaction transaction, @Nullable AuditPoint renameAuditPoint)
        throws SQLException {
        if (renameAuditPoint == null) {
            return;
        }

        // The old name still comes from imgArrayList because the caller writes this audit before
        // reloading the list.
        String imageName = imgArrayList.get(imageList.getSelectedIndex()).name;
        if (imageName.equals(imgNameField.getText())) {
            return;
        }

        PersonalDataItem item = Database.getPersonalDataHolder().getById(employeeID);
        AuditObject object = AuditObject.of(item);

        AuditDescription description =
            AuditDescription.of(AuditAction.EMP_ATTACHMENT_NAME_UPDATE, item.name, imageName);

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.ATTACHMENT_NAME, imgNameField.getText());

        AuditLog auditLog = AuditLog.builder(renameAuditPoint, description)
            .newValues(newValues)
            .firstObject(object)
            .objLink(employeeID)
            .build();

        transaction.audit(auditLog);
    }

    /**
     * Records the removal of the selected image. No values map is added, only the description and
     * the link to the owner.
     */
    private void saveDeleteAudit(SyncTransaction transaction, @Nullable AuditPoint deleteAuditPoint)
        throws SQLException {
        if (deleteAuditPoint == null) {
            return;
        }

        PersonalDataItem item = Database.getPersonalDataHolder().getById(employeeID);
        AuditObject object = AuditObject.of(item);
        // The removed image's name is taken from the selection, which still points at it because
        // the list is reloaded only after this audit.
        String imageName = imgArrayList.get(imageList.getSelectedIndex()).name;

        AuditDescription description =
            AuditDescription.of(AuditAction.EMP_ATTACHMENT_REMOVE, item.name, imageName);

        AuditLog auditLog = AuditLog.builder(deleteAuditPoint, description)
            .firstObject(object)
            .objLink(employeeID)
            .build();

        transaction.audit(auditLog);
    }
}
