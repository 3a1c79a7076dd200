/*
 * Swing panel that shows one photo for an employee, vehicle or guest and lets the user replace it
 * from a file or webcam, clear it, export it, and write the change to the database. Images picked
 * or captured go through changePhoto, which builds a high-resolution buffer and a preview and
 * marks the panel modified. The owner must first be bound with updatePhotoFromDb (or the setters),
 * since every action returns silently without one. Nothing reaches the database until
 * savePhotoToDb runs; it uses the pending buffers and the modified and in-database flags to decide
 * whether to insert, delete or do nothing.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import java.awt.event.ActionListener;

/**
 * Панель для загрузки фотографии с последующим сохранением в БД(selected)
 */
public class PhotoEditPanel extends JPanel implements Notifier {
    /**
     * Whose photo is shown; UNKNOWN makes every edit, export and save action a no-op.
     */
    public enum PhotoTarget {
        PERSONAL, GUEST, UNKNOWN
    }

    /**
     * Fixed 130x130 label; its size is what previews from the database and defaults are scaled to.
     */
    protected JLabel photoLabel;

    protected JPanel toolbarPanel;
    protected ToolButton chaPhotoButton;
    protected ToolButton webcamPhotoButton;
    protected ToolButton savePhotoButton;
    protected ToolButton delPhotoButton;

    //владелец фотографии
    protected @Nullable PersonalDataItem personalItem = null;
    /**
     * Only needed for GUEST, which also requires personalItem to be set.
     */
    protected GuestRecord guestRecord = null;
    //для cохранения(selected)
    protected BufferedImage hires = null;
    /**
     * Pending preview of at most 128x128, set together with hires; savePhotoToDb inserts only when
     * both are present.
     */
    protected BufferedImage preview = null;
    //иконки по умолчанию
    protected BufferedImage defaultPhotoEmp;
    protected BufferedImage defaultPhotoCar;
    //флаги состояния
    protected boolean photoAvailable = false; //тру если фотка для отображения выбрана
    protected boolean availableInDb = false; //тру если фотка есть в БД
    protected boolean photoEditable = false; //если тру то кнопки "удалить" и "загрузить из файла" активны
    /**
     * True after any change or clear not yet written; savePhotoToDb needs it to delete a stored
     * photo.
     */
    protected boolean photoModified = false;
    //для кого будем показывать фото - на экране с сотрудником или на экране с гостем
    protected PhotoTarget photoTarget = PhotoTarget.UNKNOWN;
    /**
     * When null, photo saves and deletes for employees write no audit records.
     */
    private final @Nullable AuditPoint auditPoint;

    /**
     * Конструктор
     */
    public PhotoEditPanel() {
        // No audit point, so no audit records are written.
        this(null);
    }

    /**
     * Конструктор с точкой аудита родительской панели
     */
    public PhotoEditPanel(@Nullable AuditPoint parentPanelAuditPoint) {
        super();
        auditPoint = parentPanelAuditPoint;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Consts.LINE_COLOR));

        //панель с меткой фотографии
        JPanel labelPanel = new JPanel();
        // Absolute layout so the label keeps the exact bounds set below.
        labelPanel.setLayout(null);
        labelPanel.setMinimumSize(new Dimension(130, 130));
        labelPanel.setPreferredSize(new Dimension(130, 130));
        add(labelPanel, BorderLayout.CENTER);
        //метка
        photoLabel = new JLabel(new ImageIcon());
        photoLabel.setBounds(0, 0, 130, 130);
        labelPanel.add(photoLabel);
        // A double-click exports the stored photo to a temporary file and opens it, without a file
        // dialog.
        photoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() > 1) {
                    onSavePhotoClick(true);
                }
            }
        });

        //панелька с кнопочками
        toolbarPanel = new JPanel();
        toolbarPanel.setMinimumSize(new Dimension(130, 25));
        toolbarPanel.setPreferredSize(new Dimension(130, 25));
        toolbarPanel.setLayout(null);
        this.add(toolbarPanel, BorderLayout.SOUTH);

        // Replaces the null layout set above, so the four buttons share one row evenly.
        toolbarPanel.setLayout(new java.awt.GridLayout(1, 4));
        //кнопка выбора фото и файла
        chaPhotoButton = new ToolButton("smallopen");
        // Top and right edges only, drawing separators between buttons; the last button gets no
        // right edge.
        chaPhotoButton.setCustomBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Consts.LINE_COLOR));
        chaPhotoButton.setFocusPainted(false);
        chaPhotoButton.setToolTipText(Common.getStr("PersonalTab.Edit.ChaPhoto"));
        chaPhotoButton.addActionListener((ActionEvent e) -> {
            onChaPhotoClick();
        });
        toolbarPanel.add(chaPhotoButton);
        //кнопка выбора фото с вебкамеры
        webcamPhotoButton = new ToolButton("smallwebcam");
        webcamPhotoButton.setCustomBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Consts.LINE_COLOR));
        webcamPhotoButton.setFocusPainted(false);
        webcamPhotoButton.setToolTipText(Common.getStr("PersonalTab.Edit.WebcamPhoto"));
        webcamPhotoButton.addActionListener((ActionEvent e) -> {
            onCapturePhotoClick();
        });
        toolbarPanel.add(webcamPhotoButton);
        //кнопка сохранения фото в файл
        savePhotoButton = new ToolButton("smallexport");
        savePhotoButton.setCustomBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Consts.LINE_COLOR));
        savePhotoButton.setToolTipText(Common.getStr("PersonalTab.Edit.SavePhoto"));
        savePhotoButton.setFocusPainted(false);
        savePhotoButton.addActionListener((ActionEvent e) -> {
            onSavePhotoClick(false);
        });
        toolbarPanel.add(savePhotoButton);
        //кнопка удаления фото
        delPhotoButton = new ToolButton("smallclose2");
        delPhotoButton.setCustomBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Consts.LINE_COLOR));
        delPhotoButton.setToolTipText(Common.getStr("PersonalTab.Edit.DelPhoto"));
        delPhotoButton.setFocusPainted(false);
        delPhotoButton.addActionListener((ActionEvent e) -> {
            onDelPhotoClick();
        });
        toolbarPanel.add(delPhotoButton);

        setSize(130, 155);
        // Called last so the default buffers exist before any method that falls back to them.
        loadDefaultPhoto();
    } //ctor

    /**
     * Удаляет фото (после подтверждения)
     */
    private void onDelPhotoClick() {
        // Same owner guard as the other actions: target must be PERSONAL or GUEST, PERSONAL needs
        // personalItem, GUEST needs both personalItem and guestRecord.
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;
        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;
        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;
        //подтверждение
        if (!Common.askConfirm(this, Common.getStr("PersonalTab.DeletePhoto"),
                Common.getStr("PersonalTab.DeletePhotoTitle"))) {
            return;
        }
        //если в базе фотки нет но она загружена то загрузка фотографии отменяется
        hires = null;
        preview = null;
        // With preview null this shows the car or employee default.
        setPreviewToPanel();
        setModified(true);
        // Set after the redraw so the delete button disables in updateButtonsState.
        photoAvailable = false;
        updateButtonsState();
        //нотифайим всех
        notifyNotifierListeners();
    }

    /**
     * Загрузит фото из файла
     */
    private void onChaPhotoClick() {
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;
        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;
        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;
        //выбор и кадрирование фотки в диалоге
        Image xSourceImage = null;
        try {
            // The crop dialog is passed the crop aspect ratio; a native dialog error is reported
            // and leaves the image null, which ends the method below.
            xSourceImage = ImageCropDialog.execute(MainWindow.get(), ImageCropPanel.getCropImageAspectRatio());
        } catch (NativeWin32Exception xE) {
            Common.error(this, Common.getStr("PersonalTab.NativeError", xE.getMessage()));
        }
        if (xSourceImage == null) {
            return; //пользователь отменил или произошла ошибка
        }
        changePhoto(xSourceImage);
    }

    /**
     * Установка фото(например, по умолчанию)
     */
    public void setPhoto(Image image) {
        changePhoto(image);
    }

    /**
     * Откроет окно вебкамеры для попытки сделать фотографию
     */
    private void onCapturePhotoClick() {
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;
        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;
        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;
        Image xSourceImage = null;
        try {
            // The older dialog is used only on Windows with UseWebcamCaptureDialog2 at zero or
            // below; any other OS or a positive value uses the second dialog.
            if (Configuration.get().getValueInt("UseWebcamCaptureDialog2") <= 0 && Common.getOsType() == OsType.WINDOWS) {
                xSourceImage = WebcamCaptureDialog.execute(MainWindow.get());
            } else {
                xSourceImage = WebcamCaptureDialog2.execute();
            }
        } catch (Exception x) {
            // Capture failures are logged but not shown to the user; the current photo is left
            // unchanged.
            Common.logException(x);
            x.printStackTrace();
            return;
        }
        if (xSourceImage == null)
            return; //пользователь отменил ввод
        //показываем картинку
        changePhoto(xSourceImage);
    }

    /**
     * Сделает рисайз до нужных размеров
     */
    public void changePhoto(Image xSourceImage) {
        // Silently ignores the image when no owner is bound, so callers must bind one first.
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;
        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;
        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;

        double fxl = xSourceImage.getWidth(null); //исходный размер
        double fyl = xSourceImage.getHeight(null); //исходный размер
        // Image.getWidth returns -1 while the size is still unknown, so this also rejects images
        // not yet loaded; a zero or negative size would make the BufferedImage constructor throw.
        if (fxl < 1 || fyl < 1) { //ни одна сторона у картинки не может быть нулевой или у нас креш
            Common.error(MainWindow.get(), Common.getStr("PersonalTab.BadPhotoSize"));
            return;
        }

        Dimension srcDim = new Dimension((int) fxl, (int) fyl);
        // Two targets from one source: the stored copy must fit 1920x1080, the preview 128x128.
        Dimension dstDim = SQLImage.getSizeToFit(srcDim, new Dimension(1920, 1080), false);
        Dimension previewDim = SQLImage.getSizeToFit(srcDim, new Dimension(128, 128), false);
        if (dstDim == null || previewDim == null) {
            Common.error(MainWindow.get(), "getRecommendedRasterSize() failed");
            return;
        }
        // TYPE_3BYTE_BGR has no alpha channel, so transparent source pixels are not kept. Adding
        // 0.5 before the cast rounds the size, e.g. 640.0 gives 640.
        BufferedImage xHiresBuff = new BufferedImage((int) (dstDim.getWidth() + 0.5),
                (int) (dstDim.getHeight() + 0.5), BufferedImage.TYPE_3BYTE_BGR);

        Graphics xGraphics = xHiresBuff.getGraphics();
        xGraphics.drawImage(xSourceImage, 0, 0, xHiresBuff.getWidth(), xHiresBuff.getHeight(), null);
        hires = xHiresBuff;
        int previewWidth = (int) (previewDim.getWidth() + 0.5);
        int previewHeight = (int) (previewDim.getHeight() + 0.5);
        // The preview is smooth-scaled from the source and not from the hires buffer, then copied
        // into its own opaque buffer.
        Image scaledImage = xSourceImage.getScaledInstance(previewWidth, previewHeight, java.awt.Image.SCALE_SMOOTH);
        BufferedImage xPreviewBuff = new BufferedImage(previewWidth, previewHeight,
                BufferedImage.TYPE_3BYTE_BGR);
        xGraphics = xPreviewBuff.getGraphics();
        xGraphics.drawImage(scaledImage, 0, 0, xPreviewBuff.getWidth(), xPreviewBuff.getHeight(), null);
        preview = xPreviewBuff;
        // Show the new preview at once; the database is untouched until savePhotoToDb.
        setPreviewToPanel();
        //фото изменено, надо сохранить
        setModified(true);
        photoAvailable = true;
        updateButtonsState();
        //нотифайим всех
        notifyNotifierListeners();
    }

    /**
     * Сохранить фото в файл
     */
    public void onSavePhotoClick(boolean auto) {
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;
        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;
        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;
        File xFile;
        if (!auto) {
            ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.Edit.SavePhoto.Extension"));
            xFilter.addExtension("jpg");
            xFilter.addExtension("gif");
            xFilter.addExtension("png");
            xFilter.addExtension("bmp");
            xFile = null;
            // The chooser key lets it reopen in the directory used last time.
            KeepPathFileChooser xFileChooser = new KeepPathFileChooser("PhotoEditPanel.importPhoto.LastDir");
            xFileChooser.setFileFilter(xFilter);
            // Suggested name is today's date, a dash and the owner's name with special characters
            // replaced.
            String suggestFileName = Common.replaceSpecialCharacters(
                    photoTarget == PhotoTarget.PERSONAL ? personalItem.name : guestRecord.getGuestName());
            xFileChooser.setSelectedFile(new File(Common.dateToStrNoTime(new java.util.Date())
                    + "-" + suggestFileName));

            int r = xFileChooser.showSaveDialog(this);
            // Re-shows the dialog until the chosen name has no special characters or the user
            // cancels; the rejected name is kept as the preselection.
            while (r == KeepPathFileChooser.APPROVE_OPTION) {
                if (!Common.isContainSpecialCharacters((xFile = xFileChooser.getSelectedFile()).getName()))
                    break;
                Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.SavePhoto.SaveFileError.InvalidSymbols"));
                xFileChooser.setSelectedFile(xFile);
                r = xFileChooser.showSaveDialog(this);
            }
            if (r != KeepPathFileChooser.APPROVE_OPTION)
                return;
            // A name the filter does not accept gets .jpg appended, e.g. "photo" becomes
            // "photo.jpg"; the bytes themselves are written as stored.
            if (!xFilter.accept(xFile))
                xFile = new File(xFile + ".jpg");
        } else {
            // if auto - create temporary
            try {
                xFile = File.createTempFile("photo-tmp", ".jpg");
            } catch (IOException xEx) {
                Common.logException(xEx);
                Common.error(this, "Failed to create file (IOException):" + xEx.getMessage());
                return;
            }
            // Removed when the JVM exits, leaving it in place while the viewer reads it.
            xFile.deleteOnExit(); // delete temp file on exit
        }
        byte[] b = null;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // The target picks the table and key: PHOTO by employee id or GUESTPHOTO by guest id.
            String table = (photoTarget == PhotoTarget.PERSONAL ? "PHOTO" : "GUESTPHOTO");
            int id = (photoTarget == PhotoTarget.PERSONAL ? personalItem.id : guestRecord.getId());
            //читаем фотку из БД
            ResultSet xRes = xSqlConnection.query("SELECT HIRES_RASTER FROM " + table + " WHERE ID=" + id);
            if (xRes != null && xRes.next()) {
                b = xRes.getBytes("HIRES_RASTER");
            }
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Returned to the pool on every path, including query failure.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // No stored row or a read error ends here; in the auto case the empty temporary file stays
        // until exit.
        if (b == null) {
            //фотки почему то нет, такого быть не должно
            return;
        }
        //сохраняем в файл
        try {
            FileOutputStream fo = new FileOutputStream(xFile);
            fo.write(b);
            fo.flush();
            fo.close();
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.SavePhoto.SaveFileError"));
        }
        if (auto) {
            // Opens the temporary file with the external viewer only after it has been written.
            FileViewerProcess.processStart(xFile);
        }
    }

    /**
     * Сохранит фотку в БД
     */
    public void savePhotoToDb() {
        if (photoTarget != PhotoTarget.PERSONAL && photoTarget != PhotoTarget.GUEST)
            return;

        if (photoTarget == PhotoTarget.PERSONAL && personalItem == null)
            return;

        if (photoTarget == PhotoTarget.GUEST && (personalItem == null || guestRecord == null))
            return;

        // No database work is tried without a server connection; the helper reports the error
        // itself.
        if (Server.get().showErrorIfNotConnected())
            return;

        if (hires != null && preview != null) { //наша картинка
            // Locals shadow the fields; from here this.hires and this.preview refer to the pending
            // images.
            byte[] hires = new SQLImage(this.hires).getRaster();
            byte[] preview = new SQLImage(this.preview).getRaster();
            // One timestamp is written to the row and to both cache entries so they match.
            int iPhotoTs = Cache.genTs();

            try (var transaction = new SyncTransaction()) {
                // Everything below runs in one transaction, so the delete and insert are committed
                // together.
                if (photoTarget == PhotoTarget.PERSONAL) {
                    //проверяем, была ли фотка раньше, и удаляем прошлые
                    var result = transaction.compute(connection -> connection.query("SELECT COUNT(*) " +
                            "FROM PHOTO WHERE ID=?", personalItem.id));

                    // COUNT(*) always returns one row; zero means no earlier photo, which selects
                    // the add audit over the update audit.
                    result.next();
                    boolean isAdd = result.getInt(1) == 0;
                    // Delete-then-insert keeps at most one photo row per id.
                    transaction.update("DELETE FROM PHOTO WHERE ID=" + personalItem.id);
                    transaction.update(
                            String.format("INSERT INTO PHOTO (ID,TS,PREVIEW_RASTER,HIRES_RASTER) VALUES (%d,%d,?,?)",
                                    personalItem.id, iPhotoTs),
                            preview, hires);
                    if (auditPoint != null) {
                        if (isAdd) {
                            savePersonalAddAudit(transaction, auditPoint, personalItem);
                        } else {
                            savePersonalUpdateAudit(transaction, auditPoint, personalItem);
                        }
                    }
                    // Cache and ORM entries are refreshed inside the try, so a failure skips them
                    // along with the flag resets.
                    Cache.get().store(Cache.DataType.OBJPHOTO_TH, personalItem.id, iPhotoTs, preview);
                    Cache.get().store(Cache.DataType.OBJPHOTO_HR, personalItem.id, iPhotoTs, hires);
                    // The cached entity is evicted so the reload returns the item with its new
                    // photo state.
                    EntityCache.remove(PersonalDataItem.class, personalItem.id);
                    personalItem = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                            .get(personalItem.id);
                } else if (photoTarget == PhotoTarget.GUEST) {
                    transaction.update("DELETE FROM GUESTPHOTO WHERE ID=" + guestRecord.getId());
                    transaction.update(
                            String.format(
                                    "INSERT INTO GUESTPHOTO (ID,TS,PREVIEW_RASTER,HIRES_RASTER) VALUES (%d,%d,?,?)",
                                    guestRecord.getId(), iPhotoTs),
                            preview, hires);
                    //кэшируем
                    Cache.get().store(Cache.DataType.GUESTPHOTO_TH, guestRecord.getId(), iPhotoTs, preview);
                    Cache.get().store(Cache.DataType.GUESTPHOTO_HR, guestRecord.getId(), iPhotoTs, hires);
                }
                availableInDb = true;
                transaction.commit();
                //картинка в бд соответствует картинке в диалоге
                setModified(false);
                // Pending buffers are cleared only after commit; on failure they stay and a later
                // call can retry.
                this.hires = null;
                this.preview = null;
            } catch (Exception xE) {
                Common.logException(xE);
                xE.printStackTrace();
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
            if (photoTarget == PhotoTarget.GUEST) {
                // Guest photo changes are also logged in the user log against the employee record.
                UserLog.logEmp(personalItem.id, Common.getStr("UserLog.guestmngtab.guestPhotoSet"));
            }
        } else {
            //фотки как бы нет
            if (photoModified && availableInDb) {
                try (var transaction = new SyncTransaction()) {
                    if (photoTarget == PhotoTarget.PERSONAL) {
                        transaction.update("DELETE FROM PHOTO WHERE ID=" + personalItem.id);
                        if (auditPoint != null) {
                            savePersonalDeleteAudit(transaction, auditPoint, personalItem);
                        }
                        EntityCache.remove(PersonalDataItem.class, personalItem.id);
                        personalItem = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                                .get(personalItem.id);
                    } else if (photoTarget == PhotoTarget.GUEST) {
                        transaction.update("DELETE FROM GUESTPHOTO WHERE ID=" + guestRecord.getId());
                    }
                    availableInDb = false;
                    transaction.commit();
                } catch (Exception xE) {
                    Common.logException(xE);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                }
                if (photoTarget == PhotoTarget.GUEST) {
                    UserLog.logEmp(personalItem.id, Common.getStr("UserLog.guestmngtab.guestPhotoDel"));
                }
            }
        }
        updateButtonsState();
    }

    /**
     * Прочтет фотку из БД и запомнит владельца фото
     */
    public void updatePhotoFromDb(PersonalDataItem xCurrentItem, GuestRecord xGuestRecord,
                                  PhotoTarget target) {
        // Binds the owner and shows the stored preview or a default; invalid arguments leave the
        // panel untouched.
        if (target != PhotoTarget.PERSONAL && target != PhotoTarget.GUEST)
            return;

        if (target == PhotoTarget.PERSONAL && xCurrentItem == null)
            return;

        if (target == PhotoTarget.GUEST && (xGuestRecord == null || xCurrentItem == null))
            return;

        this.personalItem = xCurrentItem;
        guestRecord = xGuestRecord;
        this.photoTarget = target;
        SQLImage dstImg = null;

        // The preview is requested at the label's current size.
        Dimension dim = photoLabel.getSize();
        if (target == PhotoTarget.GUEST) {
            // For GUEST the photo is shown only when the item is a guest or QR-code entry; other
            // items leave dstImg null.
            if (xCurrentItem.isGuest() || xCurrentItem.isQrCode()) {
                dstImg = SQLImage.getPreviewGuestPhoto(xGuestRecord.getId(), dim);
                if (dstImg == null) {
                    photoAvailable = false;
                    dstImg = SQLImage.getPreviewDefaultPhoto(dim, defaultPhotoEmp);
                } else {
                    photoAvailable = true;
                }
            }
        } else if (target == PhotoTarget.PERSONAL) {
            // Vehicles fall back to the car default, other non-guest items to the employee
            // default; a guest item with target PERSONAL shows nothing.
            if (xCurrentItem.isAuto()) {
                dstImg = SQLImage.getPreviewPhoto(xCurrentItem.id, dim, null);
                if (dstImg == null) {
                    dstImg = SQLImage.getPreviewDefaultPhoto(dim, defaultPhotoCar);
                    photoAvailable = false;
                } else {
                    photoAvailable = true;
                }
            } else if (!xCurrentItem.isGuest()) {
                dstImg = SQLImage.getPreviewPhoto(xCurrentItem.id, dim, null);
                if (dstImg == null) {
                    dstImg = SQLImage.getPreviewDefaultPhoto(dim, defaultPhotoEmp);
                    photoAvailable = false;
                } else {
                    photoAvailable = true;
                }
            }
        }

        // Only the owner binding changed; flags, buttons and the icon keep their old values.
        if (dstImg == null)
            return;

        photoLabel.setIcon(new ImageIcon(dstImg.getImage()));
        // A photo loaded from the database is by definition stored, and the pending state is
        // reset.
        availableInDb = photoAvailable;
        updateButtonsState();
        setModified(false);
        hires = null;
        preview = null;
    }

    /**
     * Resets owner, pending images and flags to their initial state; the icon and button
     * enablement are not changed here.
     */
    public void clear() {
        personalItem = null;
        guestRecord = null;
        hires = null;//для сохранения
        preview = null;//для сохранения
        photoAvailable = false;
        availableInDb = false;
        setModified(false);
        photoTarget = PhotoTarget.UNKNOWN;
    }

    /**
     * Показывает на панели превью или фото по умолчанию
     */
    private void setPreviewToPanel() {
        SQLImage dstImg = null;
        // Pending preview first, then the car or employee default, all scaled to fit the label.
        if (preview != null) {
            dstImg = new SQLImage(preview);
        } else if (personalItem.isAuto()) {
            dstImg = new SQLImage(defaultPhotoCar);
        } else {
            dstImg = new SQLImage(defaultPhotoEmp);
        }

        Dimension dim = SQLImage.getSizeToFit(dstImg.getDimension(), photoLabel.getSize());
        SQLImage tempImg = dstImg.getScaledInstance(dim);
        photoLabel.setIcon(new ImageIcon(tempImg.getImage()));
    }

    /**
     * Converts both default icons into opaque BGR buffers; drawing with a black background fills
     * any transparent pixels.
     */
    private void loadDefaultPhoto() {
        //defaultPhotoEmp
        Image xImage = DefaultPhotoIcons.getDefaultEmpPhotoIcon().getImage();
        defaultPhotoEmp = new BufferedImage(xImage.getWidth(null), xImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        Graphics xGraphics = defaultPhotoEmp.getGraphics();
        xGraphics.drawImage(xImage, 0, 0, xImage.getWidth(null), xImage.getHeight(null), Color.BLACK, null);
        //defaultPhotoCar
        xImage = DefaultPhotoIcons.getDefaultCarPhotoIcon().getImage();
        defaultPhotoCar = new BufferedImage(xImage.getWidth(null), xImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        xGraphics = defaultPhotoCar.getGraphics();
        xGraphics.drawImage(xImage, 0, 0, xImage.getWidth(null), xImage.getHeight(null), Color.BLACK, null);
    }

    /**
     * Export needs a stored photo, delete needs a shown photo and edit rights, file and webcam
     * need only edit rights.
     */
    public void updateButtonsState() {
        savePhotoButton.setEnabled(availableInDb); //можно сохранить на HDD только если фотка есть в БД
        delPhotoButton.setEnabled(photoAvailable && photoEditable); //если фотки для отображения нет то воопще неактив
        chaPhotoButton.setEnabled(photoEditable);
        webcamPhotoButton.setEnabled(photoEditable);
    }

    /**
     * Buttons are refreshed at once so they match the new mode.
     */
    public void setEditable(boolean editable) {
        photoEditable = editable;
        updateButtonsState();
    }

    public boolean isEditable() {
        return photoEditable;
    }

    //diallog flags
    private void setModified(boolean b) {
        photoModified = b;
    }

    /**
     * Sets the owner without the checks or photo loading done by updatePhotoFromDb.
     */
    public void setPersonalItem(PersonalDataItem item) {
        this.personalItem = item;
    }

    //установка дефолтного фото сотрудника
    public void setDefaultPhoto() {
        // Goes through changePhoto, so the default becomes a pending photo that savePhotoToDb
        // stores like any other, and only with an owner bound.
        changePhoto(defaultPhotoEmp);
    }

    //установка владельца фото (сотрудник/посетитель)
    public void setPhotoTarget(PhotoTarget photoTarget) {
        this.photoTarget = photoTarget;
    }

    public boolean isPhotoModified() {
        return photoModified;
    }

    public boolean isPhotoAvailable() {
        return photoAvailable;
    }

    /**
     * The add, update and delete audit helpers build the same record, differing only in the
     * action; each is written through the caller's transaction, so it commits or rolls back with
     * the photo change.
     */
    @NullMarked
    private void savePersonalAddAudit(SyncTransaction transaction, AuditPoint point, PersonalDataItem item)
            throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_PHOTO_SET, item.name);
        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(object)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    @NullMarked
    private void savePersonalUpdateAudit(SyncTransaction transaction, AuditPoint point, PersonalDataItem item)
            throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_PHOTO_UPDATE, item.name);
        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(object)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    @NullMarked
    private void savePersonalDeleteAudit(SyncTransaction transaction, AuditPoint point, PersonalDataItem item)
            throws SQLException {
        AuditObject object = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_PHOTO_DELETE, item.name);
        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(object)
                .objLink(item.id)
                .build();

        transaction.audit(auditLog);
    }

    /**
     * The listener hears every photo change that notifier listeners hear.
     */
    public void addActionListener(ActionListener listener) {
        // Each change notification becomes an ActionEvent with this panel as source and a null
        // command.
        addNotifierListener(() -> listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
    }
}
