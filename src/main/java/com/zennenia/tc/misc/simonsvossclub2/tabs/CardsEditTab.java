/*
 * Implements a Swing tab for browsing and editing card records. A CardsList on the left drives
 * selection, and the selected DataItem is copied into a fixed-layout form, edited there, and
 * written back through DataItem.commit on Apply. The isModified flag is set by listeners on every
 * editor and cleared after each load or save, and it gates navigation: adding, refreshing,
 * changing the filter or picking another card first calls isClearToNavigateAway, and a declined
 * prompt puts the list back on the current card. Photos bypass the item and go straight to the
 * PHOTO table through a pooled SQL connection, with the high-resolution and preview rasters also
 * stored in the local cache. Toolbar toggles persist their state in Configuration, and one of them
 * lets card-reader events fill the key field.
 */
package com.zennenia.tc.misc.simonsvossclub2.tabs;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.badges.base.PhotoBadgeItem;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevel;
import com.zennenia.tc.misc.simonsvossclub2.base.CardsList;
import com.zennenia.tc.misc.simonsvossclub2.base.DataHolder;
import com.zennenia.tc.misc.simonsvossclub2.base.DataItem;
import com.zennenia.tc.misc.simonsvossclub2.ui.AccessLevelPenaltyEditor;
import com.zennenia.tc.personaltab.CardNumberInputDialog;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.ImageCropDialog;
import com.zennenia.tc.tools.ImageCropPanel;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.MaskFormatter;

//-----------------------------------------------------------------------------
// МОДУЛЬ: Вкладка обработки карт
//-----------------------------------------------------------------------------

public class CardsEditTab
        extends MainWindowTab
{
    /**
     * Public static tab metadata; the tooltip text is resolved from the localized strings once,
     * when the class is initialised.
     */
    public static String ICON_NAME = "icon-badge.png";
    public static String ICON_TEXT = "";
    public static String TOOLTIP_TEXT = Common.getStr("SimonsVossClub2.CardsTab.Title");

    private JPanel topPanel;
    private JButton addButton;
    private JButton delButton;
    private JButton refreshButton;
    private JButton xlsButton;
    private JToggleButton displayOccupationButton;
    private JToggleButton keyGrabKeyButton;
    private CardFilterPanel cardFilterPanel;
    private JPanel centerPanel;

    private CardsList list;
    private JPanel centerRightPanel;
    private JPanel itemEditPanel;

    private JLabel nameLabel;
    private JTextField nameField;

    private JLabel surnameLabel;
    private JTextField surnameField;

    private JLabel occupationLabel;
    private JTextField occupationField;

    private JLabel recommendationLabel;
    private JTextField recommendationField;

    private JLabel accessLevelLabel;
    private FilterableComboBox accessLevelField;

    private JLabel accessLevelPenaltyLabel;
    private AccessLevelPenaltyEditor accessLevelPenaltyField;

    private JLabel phoneLabel;
    private JTextField phoneField;

    private JLabel pinLabel;
    private FlexibleTextField pinField;

    private JLabel commentLabel;
    private RestrictedArea commentField;
    private JScrollPane commentScroll;

    private JLabel keyLabel;
    private FlexibleTextField keyField;
    private JButton keyPasteNumButton;

    private JLabel photoField;
    private JButton delPhotoButton;
    private JButton chaPhotoButton;

    private JButton applyButton;
    private JButton discardButton;

    private CardSearchPanel searchPanel;

    /**
     * The card shown in the form, or null when nothing is selected; every load, save, delete and
     * photo action works on it and returns early while it is null.
     */
    private DataItem currentItem;

    /**
     * True once any editor reports a change after the last load or save; only setModified writes
     * it, which keeps it in step with the enabled state of Apply and Discard.
     */
    private boolean isModified;

    /**
     * Opaque fallback image built by loadDefaultPhoto and handed to SQLImage.getPreviewPhoto as
     * its default image.
     */
    protected BufferedImage defaultPhoto;

    protected File lastPhotoDir = null;

    /**
     * Marks the form modified on every document change; programmatic setText calls fire it as
     * well, which is why each load resets the flag afterwards.
     */
    class TextFieldListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            CardsEditTab.this.setModified(true);
        }

        public void removeUpdate(DocumentEvent e) {
            CardsEditTab.this.setModified(true);
        }

        public void changedUpdate(DocumentEvent e) {
            CardsEditTab.this.setModified(true);
        }
    }

//-----------------------------------------------------------------------------

    private void setModified(boolean bVal)
    {
        isModified = bVal;
        // Apply and Discard are usable only while there are unsaved edits.
        applyButton.setEnabled(bVal);
        discardButton.setEnabled(bVal);
    }

//-----------------------------------------------------------------------------

    private void dbPhotoToPanel() {
        if (currentItem == null)
            return;

        // The preview is requested at the photo label's current size, 130x130 from the constructor
        // bounds, so the label must be laid out before this runs.
        SQLImage dstImg = SQLImage.getPreviewPhoto(currentItem.getId(), photoField.getSize(), defaultPhoto);
        ImageIcon xImageIcon = new ImageIcon(dstImg.getImage());
        photoField.setIcon(xImageIcon);
    }

    private void dbToPanel()
    {
        if (currentItem == null)
            return;

        // Each setText here fires the document listeners and marks the form modified; callers
        // reset the flag with setModified(false) after this method returns.
        nameField.setText(currentItem.getName());
        surnameField.setText(currentItem.getSurname());
        occupationField.setText(currentItem.getOccupation());
        recommendationField.setText(currentItem.getRecommendation());
        // Selecting the item also fires the combo box's action listener, another source of the
        // modified flag during a load.
        accessLevelField.setSelectedItem(currentItem.getAccessLevel());
        // The editor receives the result of copy() rather than the item's own penalty object, and
        // panelToDb later stores whatever getData returns.
        accessLevelPenaltyField.setData(currentItem.getAccessLevelPenalty().copy());
        phoneField.setText(currentItem.getPhone());
        pinField.setText(currentItem.getPin());

        commentField.setText(currentItem.getComment());
        keyField.setText(currentItem.getKeyStr());

        // The photo is fetched by card id through SQLImage rather than read from the item, so it
        // is loaded separately from the text fields.
        dbPhotoToPanel();
    }

    private void panelToDb() {
        if (currentItem == null)
            return;

        currentItem.setName(nameField.getText());
        currentItem.setSurname(surnameField.getText());
        currentItem.setOccupation(occupationField.getText());
        currentItem.setRecommendation(recommendationField.getText());
        // The cast relies on the combo box holding only the AccessLevel values added in the
        // constructor.
        currentItem.setAccessLevel((AccessLevel)accessLevelField.getSelectedItem());
        currentItem.setAccessLevelPenalty(accessLevelPenaltyField.getData());
        currentItem.setPhone(phoneField.getText());
        // The PIN is trimmed before storing, matching the trimmed value that onApplyClick checked
        // for uniqueness.
        currentItem.setPin(pinField.getText().trim());

        currentItem.setComment(commentField.getText());
        currentItem.setKeyStr(keyField.getText());

        // Persists the edited fields; everything above only changed the in-memory item.
        currentItem.commit();

        // The item is captured first because the refresh below can clear the list selection, and
        // onSelectionChanged(null) would then set currentItem to null.
        DataItem savedItem = currentItem;

        // Clearing the flag before the refresh means a selection reset during updateFromDb passes
        // isClearToNavigateAway without prompting about the changes just saved.
        setModified(false);

        // Reloads all cards so the list shows the committed values; if DataHolder reports changed
        // contents, the listener from the constructor clears the selection.
        DataHolder.get().updateFromDb();

        // Re-selects the saved card after the reload so the form stays on it.
        list.setSelection(savedItem);
    }

//-----------------------------------------------------------------------------

    private void onAddClick()
    {
        // A true result from showErrorIfNotConnected ends the action, so nothing is created
        // without a server connection.
        if (Server.get().showErrorIfNotConnected())
            return;

        // Lets the user abandon unsaved edits of the current card before a new one is created;
        // declining cancels the add.
        if (!isClearToNavigateAway())
            return;

        DataItem newCard = DataHolder.get().addNewCard();
        // The new card comes from DataHolder and is selected at once, which loads it into the form
        // through the list's entity listener.
        list.setSelection(newCard);
    }

//-----------------------------------------------------------------------------

    private void onDelClick()
    {
        if (Server.get().showErrorIfNotConnected())
            return;

        if (currentItem == null)
            return;

        boolean b = Common.askConfirm(this, Common.getStr("SimonsVossClub2.confirmDelete"));
        if (!b)
            return;

        // The position is taken before the delete so that a neighbour can be selected afterwards.
        int index = DataHolder.get().getItemIndex(currentItem);

        currentItem.delete();
        DataHolder.get().updateFromDb();

        // An index of -1 means the card was not found in the holder; the clamp then starts from
        // the first card.
        if (index < 0)
            index = 0;

        // Clamps to the new last card: deleting the last of five cards (index 4) leaves four, so
        // the card now at index 3 is selected; deleting the only card leaves a count of 0 and
        // index -1.
        if (index >= DataHolder.get().getCount())
            index = DataHolder.get().getCount()-1;

        // A negative index means the list is empty, so the selection is cleared, which hides the
        // edit panel.
        if (index >= 0) {
            DataItem item = DataHolder.get().getItem(index);
            list.setSelection(item);
        }
        else {
            list.setSelection(null);
        }
    }

//-----------------------------------------------------------------------------

    private void onRefreshClick()
    {
        // A declined prompt keeps the current edits and skips the reload.
        if (!isClearToNavigateAway())
            return;

        // The selection is restored after the reload, which may otherwise leave the list with
        // nothing selected.
        DataItem savedItem = currentItem;
        DataHolder.get().updateFromDb();
        list.setSelection(savedItem);
    }

//-----------------------------------------------------------------------------

    private void onDisplayOccupationClick()
    {
        // Stores the toggle state and flushes at once; the constructor reads the same key to
        // initialise the button.
        Configuration.get().setValueBoolean("Misc_SimonsVossDisplayOccupation", displayOccupationButton.isSelected());
        Configuration.get().flush();
    }

    private void onKeyGrabClick()
    {
        // Same persistence as the occupation toggle; onTabCardRead consults the button's live
        // state, not this stored value.
        Configuration.get().setValueBoolean("Misc_SimonsVossGrabKeys", keyGrabKeyButton.isSelected());
        Configuration.get().flush();
    }

//-----------------------------------------------------------------------------

    public void onSelectionChanged(DataItem selection)
    {
        // A repeated notification for the current card, such as one caused by the reset in the
        // else branch, changes nothing.
        if (selection == currentItem)
            return;

        // On approval the new card (or null) replaces the current one; the modified flag is reset
        // last because dbToPanel itself fires the change listeners.
        if (isClearToNavigateAway()) {
            currentItem = selection;
            dbToPanel();
            updateControlsState();
            setModified(false);
        }
        else {
            // Declined: the list is pointed back at the card whose edits are still pending.
            list.setSelection(currentItem);
        }
    }

    private void updateControlsState()
    {
        // With no card selected the whole edit panel is hidden and deleting is disabled, while
        // add, refresh and export stay available.
        delButton.setEnabled(currentItem != null);
        itemEditPanel.setVisible(currentItem != null);
    }

//-----------------------------------------------------------------------------

    private void onApplyClick()
    {
        // Nothing is saved unless a card is loaded and has been edited.
        if (currentItem == null)
            return;

        if (!isModified)
            return;

        // The key must be unique among cards other than this one; the check uses the field text as
        // shown, before anything is stored.
        if (!DataHolder.get().isKeyUnique(keyField.getText(), currentItem.getId())) {
            Common.info(MainWindow.get(), Common.getStr("SimonsVossClub2.CardsTab.Apply.KeyIsNotUnique"));
            return;
        }

        {
            // A blank PIN after trimming skips the uniqueness check, so several cards may have no
            // PIN.
            String pinStr = pinField.getText().trim();
            if (!"".equals(pinStr) && !DataHolder.get().isPinUnique(pinStr, currentItem.getId())) {
                Common.info(MainWindow.get(), Common.getStr("SimonsVossClub2.CardsTab.Apply.PinIsNotUnique"));
                return;
            }
        }

        // Validation passed: the form is written back to the card and committed.
        panelToDb();
        setModified(false);
    }

    private void onDiscardClick()
    {
        // Reloads the stored values over the edits; the flag is cleared afterwards, since
        // reloading sets it.
        dbToPanel();
        setModified(false);
    }

//-----------------------------------------------------------------------------

    private void onDelPhotoClick()
    {
        if (currentItem == null)
            return;

        if (Server.get().showErrorIfNotConnected())
            return;

        // Deletion needs explicit confirmation before any database work.
        if (!Common.askConfirm(this, Common.getStr("PersonalTab.DeletePhoto"), Common.getStr("PersonalTab.DeletePhotoTitle")))
            return;

        // Rechecked after the modal dialog, during which the connection state may have changed.
        if (Server.get().showErrorIfNotConnected())
            return;

        SqlConnection xSqlConnection = null;
        boolean bOk = false;

        // The row is removed directly from the PHOTO table by card id; the card's own fields and
        // the modified flag are untouched.
        try {

            // Открываем соединение с базой данных
            xSqlConnection = SqlPool.alloc();
            // Удаляем фотку
            xSqlConnection.update("DELETE FROM PHOTO WHERE ID=" + currentItem.getId());
            bOk = true;
            // Обновляем фото на панели
            dbPhotoToPanel();
        }
        catch (Exception xE) {
            // Записываем в лог информацию об ошибке
            Common.logException(xE);
            // Any failure, including one during allocation, is logged and reported as a generic
            // database error; the finally block runs the release in every case.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        finally {
            // Освобождаем соединение с базой данных
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private void onChaPhotoClick() {

        if (currentItem == null)
            return;

        if (Server.get().showErrorIfNotConnected())
            return;

        Image xSourceImage = null;

        try {
            // Opens the crop dialog with the aspect ratio used by ImageCropPanel; a null result
            // ends the action below.
            xSourceImage = ImageCropDialog.execute(MainWindow.get(), ImageCropPanel.getCropImageAspectRatio());
        }
        catch (NativeWin32Exception xE) {
            // A native error is shown to the user; the image stays null, so the method returns
            // just below.
            Common.error(this, Common.getStr("CardsEditTab.NativeError", xE.getMessage()));
        }

        if (xSourceImage == null)
            return;

        // Checked again after the dialog, before any database work starts.
        if (Server.get().showErrorIfNotConnected())
            return;

        // Image.getWidth and getHeight return -1 while the size is not yet known, which the check
        // below rejects along with zero sizes.
        double fxl = xSourceImage.getWidth(null);
        double fyl = xSourceImage.getHeight(null);

        if (fxl < 1.0 || fyl < 1.0) {
            Common.error(MainWindow.get(), Common.getStr("PersonalTab.BadPhotoSize"));
            return;
        }

        byte[] raster;
        // The source size is truncated to whole pixels.
        Dimension srcDim = new Dimension((int)fxl, (int)fyl);
        // arDim is the photo aspect ratio scaled to 300; the second argument below rescales the
        // source width by it, e.g. a 600-pixel-wide source with an arDim width of 240 gives 600 /
        // 0.8 = 750.
        Dimension arDim = PhotoBadgeItem.getAspectRatio().getSize(300.0);
        // Two raster sizes are derived from the same source, one for the hi-res image and one for
        // the preview; the calls differ only in their last two arguments.
        Dimension dstDim = SQLImage.getRecommendedRasterSize(srcDim, srcDim.getWidth() / (arDim.getWidth() / 300.0), 300, 200, 250000);
        Dimension previewDim = SQLImage.getRecommendedRasterSize(srcDim, srcDim.getWidth() / (arDim.getWidth() / 300.0), 300, 1, 16384);

        // Either size may come back null, in which case nothing is stored.
        if (dstDim == null || previewDim == null) {
            Common.error(MainWindow.get(), "getRecommendedRasterSize() failed");
            return;
        }

        // Sizes are rounded to the nearest pixel, e.g. 299.6 becomes 300; the source is stretched
        // to fill the buffer exactly, and TYPE_3BYTE_BGR carries no alpha channel.
        BufferedImage xHiresBuff = new BufferedImage((int)(dstDim.getWidth() + 0.5), (int)(dstDim.getHeight() + 0.5), BufferedImage.TYPE_3BYTE_BGR);
        Graphics xGraphics = xHiresBuff.getGraphics();
        xGraphics.drawImage(xSourceImage, 0, 0, xHiresBuff.getWidth(), xHiresBuff.getHeight(), null);

        // The preview is drawn from the original source, not scaled down from the hi-res buffer.
        BufferedImage xPreviewBuff = new BufferedImage((int)(previewDim.getWidth() + 0.5), (int)(previewDim.getHeight() + 0.5), BufferedImage.TYPE_3BYTE_BGR);
        xGraphics = xPreviewBuff.getGraphics();
        xGraphics.drawImage(xSourceImage, 0, 0, xPreviewBuff.getWidth(), xPreviewBuff.getHeight(), null);

        // SQLImage turns the hi-res buffer into the byte raster that is inserted below.
        SQLImage xHiresImage = new SQLImage(xHiresBuff);

        int w = xHiresImage.getWidth();
        int h = xHiresImage.getHeight();
        raster = xHiresImage.getRaster();

        // One timestamp serves both rasters, so the two cache entries and the finished database
        // row carry the same TS value.
        int iPhotoTs = Cache.genTs();

        SqlConnection xSqlConnection = null;

        try {

            // Открываем соединение с базой данных
            xSqlConnection = SqlPool.alloc();

            // Удаляем старую фотку, если она была
            xSqlConnection.update("DELETE FROM PHOTO WHERE ID=" + currentItem.getId());

            // Добавляем фотку в базу
            String sQuery = "INSERT INTO PHOTO (ID,HIRES_RASTER,TS) VALUES (" + currentItem.getId() + ",?,0)";
            // Any old row is deleted first, then a fresh row is inserted with the hi-res raster
            // bound as the only parameter and TS 0; the real timestamp is written only with the
            // preview below.
            xSqlConnection.update(sQuery, raster);

            // Кэшируем фотку
            Cache.get().store(Cache.DataType.OBJPHOTO_HR, currentItem.getId(), iPhotoTs, raster);

            // The preview is converted only after the hi-res row exists, then stored by an update
            // on that same row.
            SQLImage xPreviewImage = new SQLImage(xPreviewBuff);

            w = xPreviewImage.getWidth();
            h = xPreviewImage.getHeight();
            raster = xPreviewImage.getRaster();

            // This update sets both the preview raster and the generated timestamp, which
            // completes the row.
            sQuery = "UPDATE PHOTO SET PREVIEW_RASTER=?,TS=" + iPhotoTs + " WHERE ID=" + currentItem.getId();
            xSqlConnection.update(sQuery, raster);

            // Both cache entries are keyed by card id and iPhotoTs, with OBJPHOTO_HR for the
            // hi-res bytes and OBJPHOTO_TH for the preview.
            Cache.get().store(Cache.DataType.OBJPHOTO_TH, currentItem.getId(), iPhotoTs, raster);

            // Обновляем фото на панели
            dbPhotoToPanel();
        }
        catch (Exception xE) {
            // Записываем в лог информацию об ошибке
            Common.logException(xE);
            // Failures in any step are logged and reported the same way as in onDelPhotoClick.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        finally {
            // Освобождаем соединение с базой данных
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private void loadDefaultPhoto() {
        // Converts the default photo icon into an opaque BGR buffer; drawing with a black
        // background turns any transparent pixels black, since the target type has no alpha.
        ImageIcon xIcon = DefaultPhotoIcons.getDefaultEmpPhotoIcon();
        Image xImage = xIcon.getImage();
        defaultPhoto = new BufferedImage(xImage.getWidth(null), xImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        Graphics xGraphics = defaultPhoto.getGraphics();
        xGraphics.drawImage(xImage, 0, 0, xImage.getWidth(null), xImage.getHeight(null), Color.BLACK, null);
    }

//-----------------------------------------------------------------------------

    public CardsEditTab()
    {
        // Builds the tab with the toolbar and filter in the north, the list and form in the centre
        // and the search panel in the south; children of the null-layout panels are placed with
        // setBounds.
        setLayout(new BorderLayout());

        // Must run before any photo is shown, since dbPhotoToPanel passes defaultPhoto.
        loadDefaultPhoto();

        // Создаём панель управления
        topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(1000, 80));
        // Null layout: each toolbar button is placed by hand, 50 pixels apart starting at x=10,
        // with the filter panel below them at y=50.
        topPanel.setLayout(null);
        add(topPanel, BorderLayout.NORTH);

        {
            addButton = new JButton(Common.createImageIcon("icon-common-add-doc.gif"));
            topPanel.add(addButton);
            addButton.setBounds(10, 5, 40, 40);
            addButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.Add"));
            addButton.setFocusPainted(false);
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onAddClick();
                }
            });

            delButton = new JButton(Common.createImageIcon("icon-common-del-doc.gif"));
            topPanel.add(delButton);
            delButton.setBounds(60, 5, 40, 40);
            delButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.Del"));
            delButton.setFocusPainted(false);
            delButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onDelClick();
                }
            });

            refreshButton = new JButton(Common.createImageIcon("icon-common-refresh.gif"));
            topPanel.add(refreshButton);
            refreshButton.setBounds(110, 5, 40, 40);
            refreshButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.Refresh"));
            refreshButton.setFocusPainted(false);
            refreshButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onRefreshClick();
                }
            });

            xlsButton = new JButton(Common.createImageIcon("icon-common-to-xls.gif"));
            topPanel.add(xlsButton);
            xlsButton.setBounds(160, 5, 40, 40);
            xlsButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.Xls"));
            xlsButton.setFocusPainted(false);
            xlsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onXlsClick();
                }
            });

            displayOccupationButton = new JToggleButton(Common.createImageIcon("misc-simonsvoss-occupation.gif"));
            topPanel.add(displayOccupationButton);
            displayOccupationButton.setBounds(210, 5, 40, 40);
            displayOccupationButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.DisplayOccupation"));
            displayOccupationButton.setFocusPainted(false);
            // The initial state comes from the same configuration key that
            // onDisplayOccupationClick writes.
            displayOccupationButton.setSelected(Configuration.get().getValueBoolean("Misc_SimonsVossDisplayOccupation"));
            displayOccupationButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onDisplayOccupationClick();
                }
            });

            keyGrabKeyButton = new JToggleButton(Common.createImageIcon("misc-simonsvoss-grabcode.gif"));
            topPanel.add(keyGrabKeyButton);
            keyGrabKeyButton.setBounds(260, 5, 40, 40);
            keyGrabKeyButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.Toolbar.GrabKeyFromReader"));
            keyGrabKeyButton.setFocusPainted(false);
            keyGrabKeyButton.setSelected(Configuration.get().getValueBoolean("Misc_SimonsVossGrabKeys"));
            keyGrabKeyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onKeyGrabClick();
                }
            });

        }

        // Создаём панель фильтра
        cardFilterPanel = new CardFilterPanel();
        topPanel.add(cardFilterPanel);
        cardFilterPanel.setBounds(0, 50, 1000, 25);
        // The filter panel asks this callback before changing, and a false result from
        // isClearToNavigateAway is handed straight back to it.
        cardFilterPanel.addPreChangeListener(new CardFilterPanel.PreFilterChangeListener() {
            public boolean canFilterBeChangedNow() {
                return isClearToNavigateAway();
            }
        });

        // Создаём рабочую панель
        centerPanel = new JPanel();
        add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());

        // Создаём список карт
        list = new CardsList();
        list.setPreferredSize(new Dimension(310, 1000));
        centerPanel.add(list, BorderLayout.WEST);
        // Every selection change in the list goes through onSelectionChanged, which may veto it.
        list.addEntityListener(this::onSelectionChanged);

        centerRightPanel = new JPanel();
        centerPanel.add(centerRightPanel, BorderLayout.CENTER);
        centerRightPanel.setLayout(null);

        itemEditPanel = new JPanel();
        centerRightPanel.add(itemEditPanel);
        itemEditPanel.setBorder(new TitledBorder(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Title")));
        itemEditPanel.setLayout(null);

        // Running vertical position of the form rows: each row is 20 high on a 25-pixel pitch
        // starting at 20, the comment area takes 135, so the key row lands at 355 and the buttons
        // at 385.
        int y = 20;

        // Создаём поля ввода
        {
            nameLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Name"));
            nameLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(nameLabel);
            nameLabel.setBounds(15, y, 130, 20);

            nameField = new TextFieldWithContextMenu();
            itemEditPanel.add(nameField);
            nameField.setBounds(150, y, 270, 20);

            y += 25;

            surnameLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Surname"));
            surnameLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(surnameLabel);
            surnameLabel.setBounds(15, y, 130, 20);

            surnameField = new TextFieldWithContextMenu();
            itemEditPanel.add(surnameField);
            surnameField.setBounds(150, y, 270, 20);

            y += 25;

            occupationLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Occupation"));
            occupationLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(occupationLabel);
            occupationLabel.setBounds(15, y, 130, 20);

            occupationField = new TextFieldWithContextMenu();
            itemEditPanel.add(occupationField);
            occupationField.setBounds(150, y, 270, 20);

            y += 25;

            recommendationLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Recommendation"));
            recommendationLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(recommendationLabel);
            recommendationLabel.setBounds(15, y, 130, 20);

            recommendationField = new TextFieldWithContextMenu();
            itemEditPanel.add(recommendationField);
            recommendationField.setBounds(150, y, 270, 20);

            y += 25;

            accessLevelLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.AccessLevel"));
            accessLevelLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(accessLevelLabel);
            accessLevelLabel.setBounds(15, y, 130, 20);

            accessLevelField = new FilterableComboBox();
            itemEditPanel.add(accessLevelField);
            accessLevelField.setBounds(150, y, 270, 20);

            // The combo box is filled with every AccessLevel value, which panelToDb relies on when
            // it casts the selection.
            for (AccessLevel x : AccessLevel.values())
                accessLevelField.addItem(x);

            y += 25;

            accessLevelPenaltyLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.AccessLevelPenalty"));
            accessLevelPenaltyLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(accessLevelPenaltyLabel);
            accessLevelPenaltyLabel.setBounds(15, y, 130, 20);

            accessLevelPenaltyField = new AccessLevelPenaltyEditor();
            itemEditPanel.add(accessLevelPenaltyField);
            accessLevelPenaltyField.setBounds(150, y, 270, 20);

            y += 25;

            phoneLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Phone"));
            phoneLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(phoneLabel);
            phoneLabel.setBounds(15, y, 130, 20);

            phoneField = new TextFieldWithContextMenu();
            itemEditPanel.add(phoneField);
            phoneField.setBounds(150, y, 270, 20);

            y += 25;

            pinLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Pin"));
            pinLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(pinLabel);
            pinLabel.setBounds(15, y, 130, 20);

            MaskFormatter xPinFormatter = null;

            try {
                // Four digit positions padded with '0'; a formatter creation failure is treated as
                // fatal.
                xPinFormatter = new MaskFormatter("####");
                xPinFormatter.setPlaceholderCharacter('0');
            }
            catch (Exception xE) {
                Common.fatalError(MainWindow.get(), "During MaskFormatter creation: "+xE);
            }

            pinField = new FlexibleTextField(xPinFormatter);
            itemEditPanel.add(pinField);
            pinField.setBounds(150, y, 270, 20);

            y += 25;

            commentLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Comment"));
            commentLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(commentLabel);
            commentLabel.setBounds(15, y, 130, 20);

            // The area is added with its own etched border and a 130-pixel-high box, which is why
            // this row advances y by 135.
            commentField = new RestrictedArea(0, 0, 127);
            commentScroll = new JScrollPane(commentField);
            itemEditPanel.add(commentField);
            commentField.setBounds(150, y, 270, 130);
            commentField.setBorder(new EtchedBorder());

            y += 135;

            keyLabel = new JLabel(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Key"));
            keyLabel.setHorizontalAlignment(JLabel.RIGHT);
            itemEditPanel.add(keyLabel);
            keyLabel.setBounds(15, y, 130, 20);

            MaskFormatter xKeyFormatter = null;

            try {
                // Eight hex-digit positions padded with '0', matching the eight characters taken
                // by onEnterKeyClick and onTabCardRead.
                xKeyFormatter = new MaskFormatter("HHHHHHHH");
                xKeyFormatter.setPlaceholderCharacter('0');
            }
            catch (Exception xE) {
                Common.fatalError(MainWindow.get(), "During MaskFormatter creation: "+xE);
            }

            keyField = new FlexibleTextField(xKeyFormatter);
            itemEditPanel.add(keyField);
            // Narrower than the other fields to leave room for the 20-pixel button at x=395.
            keyField.setBounds(150, y, 245, 20);
            keyField.setFont(new Font("Monospaced", Font.PLAIN, 12));

            keyPasteNumButton = new JButton(Common.createImageIcon("icon-tab-personal-keypaste-num.gif"));
            itemEditPanel.add(keyPasteNumButton);
            keyPasteNumButton.setBounds(395, y, 20, 20);
            keyPasteNumButton.setToolTipText(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Key.EnterAsDecNumber"));
            keyPasteNumButton.setFocusPainted(false);
            keyPasteNumButton.setBorder(null);
            keyPasteNumButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onEnterKeyClick();
                }
            });

            y += 25;

        }

        // The photo label sits to the right of the form at 130x130, and dbPhotoToPanel sizes its
        // preview request from these bounds.
        photoField = new JLabel(new ImageIcon());
        itemEditPanel.add(photoField);
        photoField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        photoField.setBounds(425, 20, 130, 130);

        chaPhotoButton = new JButton(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.ChaPhoto"));
        itemEditPanel.add(chaPhotoButton);
        chaPhotoButton.setBounds(425, 155, 130, 15);
        chaPhotoButton.setFocusPainted(false);
        chaPhotoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onChaPhotoClick();
            }
        });

        delPhotoButton = new JButton(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.DelPhoto"));
        itemEditPanel.add(delPhotoButton);
        delPhotoButton.setBounds(425, 172, 130, 15);
        delPhotoButton.setFocusPainted(false);
        delPhotoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onDelPhotoClick();
            }
        });

        y += 5;

        {
            applyButton = new JButton(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Apply"));
            itemEditPanel.add(applyButton);
            applyButton.setBounds(10, y, 120, 30);
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onApplyClick();
                }
            });

            discardButton = new JButton(Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Discard"));
            itemEditPanel.add(discardButton);
            discardButton.setBounds(140, y, 120, 30);
            discardButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onDiscardClick();
                }
            });

            y += 35;
        }

        // The panel height follows the final y: 420 plus a 10-pixel margin gives 430.
        itemEditPanel.setBounds(10, 0, 570, y+10);

        // Создаём панель поиска
        searchPanel = new CardSearchPanel();
        searchPanel.setPreferredSize(new Dimension(1000, 30));
        // The search panel is bound to the list it searches.
        searchPanel.bindTo(list);
        add(searchPanel, BorderLayout.SOUTH);

        TextFieldListener xTextFieldListener = new TextFieldListener();
        // The masked PIN and key fields report edits through their entity callbacks instead of
        // document listeners.
        EntityNotifier.Callback<String> xQuietMaskFieldListener = (e) -> setModified(true);
        ActionListener xActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                setModified(true);
            }
        };

        nameField.getDocument().addDocumentListener(xTextFieldListener);
        surnameField.getDocument().addDocumentListener(xTextFieldListener);
        occupationField.getDocument().addDocumentListener(xTextFieldListener);
        recommendationField.getDocument().addDocumentListener(xTextFieldListener);
        // Combo box edits are caught by its action listener, and the penalty editor reports
        // through its notifier.
        accessLevelField.addActionListener(xActionListener);
        accessLevelPenaltyField.addNotifierListener(() -> setModified(true));
        phoneField.getDocument().addDocumentListener(xTextFieldListener);
        commentField.getDocument().addDocumentListener(xTextFieldListener);

        pinField.addEntityListener(xQuietMaskFieldListener);
        keyField.addEntityListener(xQuietMaskFieldListener);

        // The tab starts with nothing selected, so the edit panel is hidden and delete is
        // disabled.
        updateControlsState();

        // Only contentsChanged is acted on: it clears the list selection, which reaches
        // onSelectionChanged and may prompt about unsaved edits.
        DataHolder.get().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {}
            public void intervalRemoved(ListDataEvent e) {}
            public void contentsChanged(ListDataEvent e) {
                list.setSelection(null);
            }
        });

    }

//-----------------------------------------------------------------------------

    public JPanel getTabPanel()
    {
        return this;
    }

//-----------------------------------------------------------------------------

    public void onFocusGet()
    {
        // Each time the tab gains focus the data is reloaded and the selection cleared; with
        // unsaved edits, the clearing goes through the usual prompt.
        DataHolder.get().updateFromDb();
        list.setSelection(null);
    }

//-----------------------------------------------------------------------------

    public void onFocusLost()
    {
        // Ничего не делаем
    }

//-----------------------------------------------------------------------------

    public boolean isTabDataModified()
    {
        // Reports the same flag that gates navigation inside the tab.
        return isModified;
    }

//-----------------------------------------------------------------------------

    public void discardChanges()
    {
        // Discarding from outside reuses the Discard button's reload and flag reset.
        onDiscardClick();
    }

//-----------------------------------------------------------------------------

    private void onEnterKeyClick()
    {
        // The current key is padded with eight zeros so the dialog gets at least eight characters;
        // only the first eight of the result are kept, matching the eight-position key mask.
        String s = CardNumberInputDialog.execute(MainWindow.get(), keyField.getText() + "00000000");

        if (s != null)
            keyField.setText(s.substring(0, 8));
    }

//-----------------------------------------------------------------------------

    private boolean isClearToNavigateAway()
    {
        // No prompt is needed when nothing has been edited or no card is loaded.
        if (!isModified)
            return true;

        if (currentItem == null)
            return true;

        // Confirmation returns true without saving anything; a caller that then loads another card
        // replaces the edited values.
        if (Common.askConfirm(this, Common.getStr("SimonsVossClub2.saveChanges"), Common.getStr("SimonsVossClub2.currentItemModified")))
            return true;

        return false;
    }

//-----------------------------------------------------------------------------

    private void onXlsClick() {
        // The export is started with the main window as its parent and does not read the form.
        XlsExporter xlsExporter = new XlsExporter(MainWindow.get());
        xlsExporter.start();
    }

//-----------------------------------------------------------------------------

    public void onTabCardRead(String sKey, String sUid)
    {
        // Reader events are ignored unless the grab toggle is currently pressed.
        if (!keyGrabKeyButton.isSelected())
            return;

        if (sKey == null)
            return;

        // Only 16-character keys are accepted; the first eight characters go into the key field,
        // e.g. 0123456789ABCDEF becomes 01234567.
        if (sKey.length() != 16)
            return;

        keyField.setText(sKey.substring(0, 8));
    }

//-----------------------------------------------------------------------------

}
//-----------------------------------------------------------------------------
