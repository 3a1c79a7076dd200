/*
 * A Swing panel for editing the set of access keys (cards, QR codes, PINs, legacy PINs) that
 * belongs to one person. It builds MAX_KEYS_COUNT row editors once and shows only as many as there
 * are items; a row counts as in use exactly when it is visible, and hidden rows are reused when a
 * key is added. Data comes in through setValue, then dataToControls, then ItemEditor.setData, and
 * goes out through getValue, which builds a KeySet from the visible rows. Edits pass through
 * onChanged, which sets the modified flag and notifies change listeners. Layout passes notify size
 * listeners when the panel height changes, and updateTypeBoxModels keeps QR, PIN and legacy PIN to
 * at most one row each.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Isbc.IsbcIssue;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;
import com.zennenia.tc.mr.BleCardholderType;
import com.zennenia.tc.mr.BleIssueDialog;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.KeySet.Item;
import com.zennenia.tc.personaltab.pincode.PinCodeGenerator;
import com.zennenia.tc.personaltab.pincode.PinGenerationException;
import com.zennenia.tc.qr.QrCodeFrame;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;

import static com.zennenia.tc.Common.error;
import static com.zennenia.tc.Common.getOrDefaultSafe;
import static com.zennenia.tc.Common.getStr;
import static com.zennenia.tc.Common.hexStringToBytes;
import static com.zennenia.tc.Common.logException;
import static com.zennenia.tc.personaltab.pincode.PinCodeGenerator.pinToBytes;

/**
 * Uses a null layout, so every row and every child control is placed by hand in
 * recalculateEditorsCoordinates.
 */
public class KeySetEditor extends JPanel {

    /**
     * Sets how many row editors the constructor creates, and so the upper bound checked by canAdd
     * and by the add buttons.
     */
    public static final int MAX_KEYS_COUNT = 5;

    /**
     * Types that may still be offered in the add menu and the type boxes. It is rebuilt by
     * updateAvailableKeyTypeSet before each use and is never kept up to date between calls.
     */
    private final Set<KeyType> availableKeyTypeSet = new HashSet<>();

    @Getter
    private boolean editable = true;
    /**
     * Separate gate for the expiry checkbox and the validity period editor; both also require
     * editable to be true.
     */
    private boolean timeEditorsEditable = true;

    /** employee ID that this key set belongs to (may be -1 for new employies) */
    private int empId = -1;

    /**
     * Always holds MAX_KEYS_COUNT editors in a fixed order. getEnabledEditors and
     * getDisabledEditors split the list by visibility, and that order is the order of items in
     * getValue.
     */
    private final java.util.List<ItemEditor> editors = new ArrayList<>();

    /**
     * Re-entrancy guard: setModel and setSelectedItem on a type box fire action events, and each
     * row routes those events back into updateTypeBoxModels.
     */
    private boolean isTypeBoxesUpdating = false;

    /**
     * Also becomes true during construction, because setValue(null) ends in onChanged, so callers
     * reset it through the setter after loading.
     */
    @Getter
    @Setter
    private boolean modified = false;
    /**
     * Listeners are copied under the lock before notification, so a listener can add or remove
     * itself during its own callback.
     */
    private final Set<ChangeListener> listeners = new HashSet<>();
    private final Set<ChangeListener> sizeListeners = new HashSet<>();

    /**
     * Parent for the audit points of the Show QR and Add buttons, and passed to the KeySet built
     * in getValue.
     */
    private final @NonNull AuditPoint auditPoint;

    /**
     * Wires every row to shared handlers. Each handler finds its row by comparing the event
     * source, which is why one handler can serve all rows.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    public KeySetEditor(@NonNull AuditPoint parentPanelAuditPoint) {

        auditPoint = Objects.requireNonNull(parentPanelAuditPoint);

        this.setLayout(null);

        for (int i = 0; i < MAX_KEYS_COUNT; i++) {

            var itemEditor = new ItemEditor(null);

            itemEditor.addButton.addActionListener(this::onAddClick);
            itemEditor.keyEditor.addChangeListener(this::onKeyChanged);
            itemEditor.keyEditor.addKeyResetListener(this::onKeyResetClicked);
            itemEditor.expCheck.addActionListener(this::onExpTimeCheckChanged);
            // The lambda captures this row's key editor, so the QR frame always shows the key of
            // the row whose button was pressed.
            itemEditor.showQrButton.addActionListener(e -> onShowQrClick(itemEditor.keyEditor));
            itemEditor.keyValidityPeriod.addEntityListener(dateTimePeriod -> onChanged());
            itemEditor.descEditor.getDocument().addDocumentListener(
                new Common.DocumentListenerAdapter(e -> onChanged()));
            // Any type change in one row rebuilds the type box models of all rows. A single-use
            // type picked here then disappears from the other rows.
            itemEditor.typeBox.addActionListener(e -> updateTypeBoxModels());

            editors.add(itemEditor);
            this.add(itemEditor);
        }

        // Leaves exactly one empty, visible row.
        setValue(null);
    }

    public void setEditableTimeEditors(boolean value) {

        if (timeEditorsEditable == value)
            return;

        timeEditorsEditable = value;
        updateControlsEditableState();
    }

    /**
     * Returns the key editor of the first visible row whose displayed code contains the given text
     * as a substring, or null when no row matches.
     */
    protected KeyEditor getEditorByCodekey(String codekey) {

        KeyEditor result = null;

        for (ItemEditor ie : getEnabledEditors()) {

            if (ie.keyEditor.getCodeKeyTextField().getText().contains(codekey)) {

                result = ie.keyEditor;
                break;
            }
        }

        return result;
    }

    public void setValue(KeySet value) {

        // -1 marks a person who has not been saved yet; it is also what updateAvailableKeyTypeSet
        // and the add dialogs receive.
        empId = value != null ? value.empId : -1;
        dataToControls(value);
    }

    public void addListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void delListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void addSizeListener(ChangeListener l) {
        synchronized (sizeListeners) {
            sizeListeners.add(l);
        }
    }

    public void delSizeListener(ChangeListener l) {
        synchronized (sizeListeners) {
            sizeListeners.remove(l);
        }
    }

    private void onSizeChanged() {
        Set<ChangeListener> listenersCopy;
        synchronized (sizeListeners) {
            listenersCopy = new HashSet<>(sizeListeners);
        }

        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenersCopy) {
            l.stateChanged(e);
        }
    }

    public void setEditable(boolean value) {

        if (editable == value)
            return;

        editable = value;
        updateControlsEditableState();
    }

    /**
     * Hides every row and resets its type to CARD, so hidden rows cannot block QR or PIN in
     * updateAvailableKeyTypeSet. It then shows one row per item. The incoming item list must hold
     * at most MAX_KEYS_COUNT entries, because each item is placed in the editor with the same
     * index.
     */
    private void dataToControls(KeySet data) {

        editors.forEach(e -> {
            e.setVisible(false);
            e.typeBox.setSelectedItem(KeyType.CARD);
        });

        //ensure that the list of items is not empty
        // to create the first item in case it is empty.
        var itemsExt = new ArrayList<Item>();
        if (data != null)
            itemsExt.addAll(data.items);

        if (itemsExt.isEmpty()) {

            var item = new Item();
            itemsExt.add(item);
        }

        for (int i = 0; i < itemsExt.size(); i++) {

            var editor = editors.get(i);
            editor.setData(itemsExt.get(i));
            editor.setVisible(true);
        }

        updateControlsEditableState();
        recalculateEditorsCoordinates();
        onChanged();
    }

    public void updateCheckBoxToolTip(boolean showTip) {

        for (var editor : editors) {

            if (showTip)
                editor.expCheck.setToolTipText(getStr("KeySetEditor.ToolTip"));
            else
                editor.expCheck.setToolTipText(null);
        }
    }

    /**
     * Runs over hidden rows as well, so a reused row is already in the right state. The format
     * selector is locked for PIN and QR rows, because the type decides their format. The add
     * button stays enabled only while visible rows number fewer than MAX_KEYS_COUNT.
     */
    private void updateControlsEditableState() {

        for (var itemEditor : editors) {

            KeyType keyType = (KeyType) itemEditor.typeBox.getSelectedItem();
            boolean isKeyPIN =  keyType == KeyType.PIN_LEGACY || keyType == KeyType.PIN;
            boolean isKeyQR = keyType == KeyType.QR;

            itemEditor.keyEditor.setFormatEditable(editable && !isKeyPIN && !isKeyQR);
            itemEditor.keyEditor.setCodeEditable(editable);
            itemEditor.keyEditor.setResetEnabled(editable);
            itemEditor.descEditor.setEnabled(editable);
            itemEditor.expCheck.setEnabled(editable && timeEditorsEditable);
            itemEditor.keyValidityPeriod.setEnabled(editable && timeEditorsEditable);
            itemEditor.addButton.setEnabled(editable && getEnabledEditors().size() < MAX_KEYS_COUNT);
        }
    }

    /**
     * Finds the row whose checkbox fired and resets its period on both check and uncheck. The row
     * then grows from 55 to 100 pixels, or shrinks back, so the layout is redone.
     */
    private void onExpTimeCheckChanged(ActionEvent e) {

        for (var itemEditor : getEnabledEditors()) {

            if (itemEditor.expCheck == e.getSource()) {

                itemEditor.keyValidityPeriod.setInitialPeriod();
                itemEditor.updateKeyValidityPeriodVisibility();
                recalculateEditorsCoordinates();
            }
        }

        onChanged();
    }

    /**
     * If the key cannot be parsed, the error is logged and the QR frame still opens, receiving
     * null. Runtime failures while opening the frame are logged instead of reaching the Swing
     * event thread.
     */
    private void onShowQrClick(KeyEditor keyEditor) {

        byte[] key = null;
        try {
            key = keyEditor.getAsBytes();
        } catch (IncompleteEntityException ex) {
            logException(ex);
        }
        try {
            var ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "KeySetEditor.ShowQr", auditPoint);
            var qrFrame = new QrCodeFrame(ap, empId, key);
            qrFrame.setVisible(true);
        }catch (RuntimeException ex){
            logException(ex);
        }
    }

    private void onChanged() {

        modified = true;

        HashSet<ChangeListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new HashSet<>(listeners);
        }
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenersCopy) {
            l.stateChanged(e);
        }
    }

    /**
     * A uid describes a key that was read from a physical card. Once the user edits that row's
     * code, the uid no longer applies, so it is dropped.
     */
    private void onKeyChanged(ChangeEvent e) {

        for (var itemEditor : getEnabledEditors()) {

            if (itemEditor.keyEditor == e.getSource())
                itemEditor.uid = null;
        }
        onChanged();
    }

    /**
     * The available type set must be refreshed first, because AddMenu reads it only in its
     * constructor. The menu opens 10 pixels inside the + button that was clicked.
     */
    private void onAddClick(ActionEvent e) {

        var ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "KeySetEditor.Add", auditPoint);

        updateAvailableKeyTypeSet();

        var menu = new AddMenu(ap);

        menu.show((Component) e.getSource(), 10, 10);
    }

    /**
     * When only one row is visible, that row is cleared to an empty Item instead of hidden, so at
     * least one row always stays shown. With two or more rows, the row whose reset fired is
     * hidden, and its type is set back to CARD so it frees its single-use type.
     */
    private void onKeyResetClicked(ChangeEvent e) {

        var enabledEditors = getEnabledEditors();

        if (enabledEditors.size() < 2) {

            if (!enabledEditors.isEmpty()) {
                enabledEditors.get(0).setData(new Item());
            }

            recalculateEditorsCoordinates();
            updateTypeBoxModels();
            return;
        }

        for (var itemEditor : enabledEditors) {

            if (itemEditor.keyEditor == e.getSource()) {

                itemEditor.setVisible(false);
                itemEditor.typeBox.setSelectedItem(KeyType.CARD);
                recalculateEditorsCoordinates();
                onChanged();
                updateControlsEditableState();
                updateTypeBoxModels();
                break;
            }
        }
    }

    /**
     * Lays out each visible row in its own coordinates and stacks the rows from top to bottom.
     * Type label and type box share one spot, since only one of them is visible. For example,
     * three rows where only the middle one shows a period give 55 + 100 + 55 = 210, so the panel
     * becomes 540 by 210.
     */
    private void recalculateEditorsCoordinates() {

        int newHeight = 0;

        for (var itemEditor : getEnabledEditors()) {

            int x = 0;
            int y = 5;

            itemEditor.typeLabel.setBounds(x, y, 115, 20);
            itemEditor.typeBox.setBounds(x, y, 115, 20);

            // The label is right-aligned, so its text is centred at 115 minus half its preferred
            // width. Subtracting 10 more centres the 20-pixel button under the text.
            int showQrX = itemEditor.typeLabel.getBounds().width - itemEditor.typeLabel.getPreferredSize().width/2 - 10;
            int showQrY = y + itemEditor.typeLabel.getBounds().height + 5;
            itemEditor.showQrButton.setBounds(showQrX, showQrY, 20, 20);

            x += itemEditor.typeLabel.getBounds().width + 5;
            itemEditor.keyEditor.setBounds(x, y, itemEditor.keyEditor.getWidth(), 20);
            itemEditor.descEditor.setBounds(x + itemEditor.keyEditor.getWidth() + 30, y, 240, 20);

            itemEditor.expCheck.setBounds(x, y + 25, itemEditor.expCheck.getPreferredSize().width, 20);
            itemEditor.keyValidityPeriod.setBounds(x, y + 50, 400, 40);
            itemEditor.addButton.setLocation(x + 200, y);
            // While there is room, the + button appears on every visible row, not only the last.
            itemEditor.addButton.setVisible(canAdd());

            int editorSize = itemEditor.keyValidityPeriod.isVisible() ? 100 : 55;

            itemEditor.setSize(x + 470, editorSize);
            itemEditor.setLocation(0, newHeight);

            newHeight += editorSize;
        }

        // Size listeners hear only about real height changes. Revalidate and repaint run on every
        // pass because positions inside rows may still have moved.
        if (this.getHeight() != newHeight) {

            this.setSize(540, newHeight);
            onSizeChanged();
        }
        this.revalidate();
        this.repaint();
    }

    /**
     * Throws IncompleteEntityException on the first row whose key cannot be parsed or whose
     * validity period is incomplete; the caller shows the errors.
     */
    public KeySet getValue() throws IncompleteEntityException {

        // Builds items in the order of the visible rows. The first row whose key will not parse
        // makes getAsBytes throw, and no partial result is returned.
        var r = new KeySet(auditPoint);
        r.empId = empId;

        for (var itemEditor : getEnabledEditors()) {

            byte[] key = itemEditor.keyEditor.getAsBytes();

            var item =  new Item();
            item.id = itemEditor.id;

            // A visible type box marks a new item (setData shows it only for isNewItem). For
            // stored items the type is parsed back from the label text, with CARD as the fallback
            // if parsing fails.
            if (itemEditor.typeBox.isVisible()) {

                item.type = (KeyType) itemEditor.typeBox.getSelectedItem();
                item.isNewItem = true;
            }else {
                item.type = getOrDefaultSafe(() ->
                                KeyType.parseFromLocalizedStringForLabel(itemEditor.typeLabel.getText()),
                        KeyType.CARD);
                item.isNewItem = false;
            }
            item.dispFormat = itemEditor.keyEditor.getKeyFormat();
            item.codekey = key;
            item.codekeyDesc = itemEditor.descEditor.getText();

            if (itemEditor.expCheck.isSelected()) {

                // The start time has its seconds set to zero. The end time is taken from the
                // period editor unchanged.
                Calendar cal = Calendar.getInstance();
                cal.setTime(itemEditor.keyValidityPeriod.getData().beginDateTime.getTime());
                cal.set(Calendar.SECOND, 0);
                item.startTime = cal.getTime();

                item.expTime = itemEditor.keyValidityPeriod.getData().endDateTime.getTime();
            } else {
                item.startTime = null;
                item.expTime = null;
            }

            item.uid = itemEditor.uid;
            item.codekeyTime = itemEditor.codekeyTime;
            r.items.add(item);
        }

        return r;
    }

    /**
     * Replaces the whole set with a single CARD item built from a read key. The call is skipped
     * when the set already holds exactly that one key with the same format and uid, or when the
     * current rows cannot be parsed. With no format given, it is detected from the bytes.
     */
    public void set(byte[] codekey, CodeKeyDispFormat type, byte[] uid) {

        if (type == null)
            type = CodeKeyDispFormat.detect(codekey);

        KeySet oldValue;
        try {
            oldValue = getValue();
        } catch (IncompleteEntityException ex) {

            logException(ex);
            return;
        }

        if (oldValue.items.size() == 1 &&
            Arrays.equals(oldValue.items.get(0).codekey, codekey) &&
            (oldValue.items.get(0).dispFormat == type) &&
            Arrays.equals(oldValue.items.get(0).uid, uid))
            return;

        var newItem = new Item();
        newItem.type = KeyType.CARD;
        newItem.codekey = codekey;
        newItem.dispFormat = type;
        newItem.codekeyTime = new Date();
        newItem.uid = uid;

        /*if just code key has been edited and only 1 code key item exists
         * thereafter preserve expiration time */
        if (oldValue.items.size() == 1) {
            newItem.expTime = oldValue.items.get(0).expTime;
            newItem.startTime = oldValue.items.get(0).startTime;
        }

        var newValue = new KeySet();
        newValue.empId = oldValue.empId;
        newValue.items.add(newItem);

        // setValue rebuilds all rows and fires onChanged.
        setValue(newValue);
    }

    public boolean canAdd() {
        return getEnabledEditors().size() < KeySetEditor.MAX_KEYS_COUNT;
    }

    /**
     * Appends a key in the first hidden row, and does nothing when all rows are in use. When a
     * visible row already holds the same key bytes, only its uid is refreshed, with onChanged
     * fired just if the uid differs, and no second row is created.
     */
    public void add(byte[] codekey, CodeKeyDispFormat type, byte[] uid) {

        if (!canAdd())
            return;

        if (type == null)
            type = CodeKeyDispFormat.detect(codekey);

        for (var itemEditor : getEnabledEditors()) {
            byte[] itemKey = new byte[8];
            try {
                itemKey = itemEditor.keyEditor.getAsBytes();
            } catch (IncompleteEntityException e) {
                logException(e);
            }
            if (Arrays.equals(itemKey, codekey)) {
                if (!Arrays.equals(itemEditor.uid, uid)) {
                    itemEditor.uid = uid;
                    onChanged();
                }
                return;
            }
        }

        var newItem = new Item(true);
        newItem.type = KeyType.CARD;
        newItem.codekey = codekey;
        newItem.dispFormat = type;
        newItem.codekeyTime = new Date();
        newItem.uid = uid;

        getDisabledEditors().stream().findFirst()
                .ifPresent(e -> {
                    e.setData(newItem);
                    e.setVisible(true);
                    updateControlsEditableState();
                    recalculateEditorsCoordinates();
                    onChanged();
                });
    }

    /**
     * BLE is on only when the mode setting is not DISABLED, the key setting decodes from hex to
     * exactly 16 bytes, and at least one of those bytes is non-zero.
     */
    private boolean isBleEnabled() {

        // Mode != DISABLED
        if (Mobile.Mode.DISABLED.name().equals(
                com.zennenia.tc.db.Globals.get().getString("MF_BLE_TAG_MODE")))
            return false;

        // Valid Key
        String keyStr = com.zennenia.tc.db.Globals.get().getString("MF_BLE_TAG_KEY");
        byte[] key = hexStringToBytes(keyStr);
        if (key == null || key.length != 16)
            return false;

        // Non-zero
        for (byte keyByte : key) {
            if (keyByte != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the exact setting value 1 enables ISBC issuing.
     */
    private boolean isIsbcEnabled() {
        return com.zennenia.tc.db.Globals.get().getInt("ISBC_ENABLED") == 1;
    }

    /**
     * Opens a blank card row in W26 format, with an 8-byte zero code for the user to type over.
     * AddMenu then refreshes the type boxes.
     */
    private void onAddWiegand() {

        byte[] code = new byte[8];

        var newItem = new Item(true);
        newItem.type = KeyType.CARD;
        newItem.codekey = code;
        newItem.dispFormat = CodeKeyDispFormat.W26;
        newItem.codekeyTime = new Date();

        /*setup first avalaible key item*/
        getDisabledEditors().stream().findFirst()
                .ifPresent(e -> {
                    e.setData(newItem);
                    e.setVisible(true);
                    updateControlsEditableState();
                    recalculateEditorsCoordinates();
                });
    }

    /**
     * The QR code is generated right away, and its display format is detected from the generated
     * bytes.
     */
    private void onAddQr() {

        byte[] code = QrCodeGenerator.generateCodeForQr();

        var newItem = new Item(true);
        newItem.type = KeyType.QR;
        newItem.codekey = code;
        newItem.dispFormat = CodeKeyDispFormat.detect(code);
        newItem.codekeyTime = new Date();

        /*setup first avalaible key item*/
        getDisabledEditors().stream().findFirst()
                .ifPresent(e -> {
                    e.setData(newItem);
                    e.setVisible(true);
                    updateControlsEditableState();
                    recalculateEditorsCoordinates();
                });
    }

    /**
     * If PIN generation fails, the user sees an error and the row is still added, holding the PIN
     * 0 so it can be edited.
     */
    private void onAddPin() {

        byte[] code;
        try {
            code = PinCodeGenerator.generatePinCode();
        } catch (PinGenerationException e) {
            error(this, getStr("PersonalTab.Edit.Pin.GenerationError"));
            logException(e);
            code = pinToBytes(0);
        }

        var newItem = new Item(true);
        newItem.type = KeyType.PIN;
        newItem.codekey = code;
        newItem.dispFormat = CodeKeyDispFormat.PIN;
        newItem.codekeyTime = new Date();

        getDisabledEditors().stream().findFirst()
                .ifPresent(e -> {
                    e.setData(newItem);
                    e.setVisible(true);
                    updateControlsEditableState();
                    recalculateEditorsCoordinates();
                });
    }

    /**
     * A legacy PIN row starts with an 8-byte zero code for the user to type over.
     */
    private void onAddPinLegacy() {

        byte[] code = new byte[8];

        var newItem = new Item(true);
        newItem.type = KeyType.PIN_LEGACY;
        newItem.codekey = code;
        newItem.dispFormat = CodeKeyDispFormat.PIN_LEGACY;
        newItem.codekeyTime = new Date();

        getDisabledEditors().stream().findFirst()
                .ifPresent(e -> {
                    e.setData(newItem);
                    e.setVisible(true);
                    updateControlsEditableState();
                    recalculateEditorsCoordinates();
                });
    }

    /**
     * The BLE dialog issues the mobile credential itself, and no row is added here. When the
     * dialog parameters are invalid, nothing opens.
     */
    private void onAddBle(@NonNull AuditPoint addBleAuditPoint) {

        if (!BleIssueDialog.areParamsValid(MainWindow.get()))
            return;

        BleIssueDialog d = new BleIssueDialog(MainWindow.get(), addBleAuditPoint,
                 BleCardholderType.EMP, empId);
        d.setVisible(true);
    }

    /**
     * A null code from the ISBC issuing call leaves the set unchanged. Otherwise the code goes
     * through add(), which also handles duplicates and fires onChanged.
     */
    private void onAddIsbc() {

        byte[] codekey = IsbcIssue.execute(MainWindow.get(), empId);
        if (codekey == null)
            return;

        add(codekey, CodeKeyDispFormat.detect(codekey), null);
    }

    /**
     * Returns a new list on each call, in the fixed editor order.
     */
    public List<ItemEditor> getEnabledEditors() {
        return editors.stream().filter(Component::isVisible).collect(Collectors.toList());
    }

    public List<ItemEditor> getDisabledEditors() {
        return editors.stream().filter(e->!e.isVisible()).collect(Collectors.toList());
    }

    /**
     * Makes every row show the read-only type label instead of the combo box. A later setData with
     * a new item shows the box again for that row.
     */
    public void blockTypeSelection() {
        editors.forEach(editor -> editor.updateTypeSelectorVisibility(false));
    }

    /**
     * Each box gets the types still available plus its own current choice, so the choice is never
     * dropped. For example, with row one on QR, QR is missing from the shared set but added back
     * for row one only. The models are built from a HashSet, so the order of entries is not fixed.
     */
    private void updateTypeBoxModels() {

        if (isTypeBoxesUpdating)
            return;

        updateAvailableKeyTypeSet();

        isTypeBoxesUpdating = true;

        editors.forEach(editor -> {
            var lastSelected = (KeyType) editor.typeBox.getSelectedItem();
            Set<KeyType> typesModel = new HashSet<>(availableKeyTypeSet);
            typesModel.add(lastSelected);
            editor.typeBox.setModel(new DefaultComboBoxModel(typesModel.toArray()));
            editor.typeBox.setSelectedItem(lastSelected);
        });

        isTypeBoxesUpdating = false;
    }

    /**
     * Always offers CARD. QR is offered when no row holds it and the person is not a guest. PIN is
     * offered when no row holds it, and legacy PIN when no row holds it and its setting is above
     * zero. MOBILE_ID is offered whenever BLE is enabled, with no limit per row. Hidden rows count
     * too, which is why they are reset to CARD.
     */
    private void updateAvailableKeyTypeSet() {

        availableKeyTypeSet.clear();
        availableKeyTypeSet.add(KeyType.CARD);

        boolean qrFound = false;
        boolean pinFound = false;
        boolean pinLegacyFound = false;

        var selectedTypes = new HashSet<KeyType>();
        editors.forEach(editor -> selectedTypes.add((KeyType)editor.typeBox.getSelectedItem()));

        for (var selectedType : selectedTypes)
            switch (selectedType) {
                case QR:
                    qrFound = true;
                    break;
                case PIN:
                    pinFound = true;
                    break;
                case PIN_LEGACY:
                    pinLegacyFound = true;
            }

        // Looks the person up by empId, which is -1 for someone not yet saved.
        if (!qrFound && !PersonalDataHolder.getInstance().getById(empId).isGuest())
            availableKeyTypeSet.add(KeyType.QR);

        if (!pinFound)
            availableKeyTypeSet.add(KeyType.PIN);

        if (!pinLegacyFound &&
            com.zennenia.tc.db.Globals.get().getInt("PIN_LEGACY_AVAILABLE") > 0)
            availableKeyTypeSet.add(KeyType.PIN_LEGACY);

        if (isBleEnabled())
            availableKeyTypeSet.add(KeyType.MOBILE_ID);
    }

    /**
     * Builds its entries from the available type set as it stands at construction. Wiegand is
     * always offered and ISBC follows its setting. Entries that are not created stay null; because
     * an event source is never null, they can never match in actionPerformed.
     */
    private class AddMenu extends JPopupMenu implements ActionListener {

        public static final String LOCALE_BLE = "KeySetEditor.AddMenu.Ble";

        //region Fields
        private final JMenuItem wiegandMenuItem;
        private JMenuItem qrMenuItem;
        private JMenuItem pinMenuItem;
        private JMenuItem pinLegacyMenuItem;
        private JMenuItem bleMenuItem;
        private JMenuItem isbcMenuItem;

        private final @NonNull AuditPoint auditPoint;
        //endregion

        public AddMenu(@NonNull AuditPoint addAuditPoint) {

            this.auditPoint = addAuditPoint;

            wiegandMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.Wiegand"));
            wiegandMenuItem.addActionListener(this);
            add(wiegandMenuItem);

            if (availableKeyTypeSet.contains(KeyType.QR)) {
                qrMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.QR"));
                qrMenuItem.addActionListener(this);
                add(qrMenuItem);
            }

            if (availableKeyTypeSet.contains(KeyType.PIN)) {
                pinMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.Pin"));
                pinMenuItem.addActionListener(this);
                add(pinMenuItem);
            }

            if (availableKeyTypeSet.contains(KeyType.PIN_LEGACY)) {
                pinLegacyMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.PinLegacy"));
                pinLegacyMenuItem.addActionListener(this);
                add(pinLegacyMenuItem);
            }

            if (availableKeyTypeSet.contains(KeyType.MOBILE_ID)) {
                bleMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.Ble"));
                bleMenuItem.addActionListener(this);
                add(bleMenuItem);
            }

            if (isIsbcEnabled()) {
                isbcMenuItem = new JMenuItem(getStr("KeySetEditor.AddMenu.Isbc"));
                isbcMenuItem.addActionListener(this);
                add(isbcMenuItem);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            var obj = e.getSource();

            if (obj == wiegandMenuItem) {
                onAddWiegand();
            } else if (obj == qrMenuItem) {
                onAddQr();
            } else if (obj == pinMenuItem) {
                onAddPin();
            } else if (obj == pinLegacyMenuItem) {
                onAddPinLegacy();
            } else if (obj == bleMenuItem) {

                // The BLE audit point uses the menu text key as its name.
                var ap = AuditPoint.createNullable(
                        AuditPointType.BUTTON, LOCALE_BLE, auditPoint);
                onAddBle(ap);
            } else if (obj == isbcMenuItem) {
                onAddIsbc();
            }

            // BLE adds no row, so only the other actions refresh the type boxes. That removes a
            // newly used single-use type from the other rows.
            if (obj != bleMenuItem)
                updateTypeBoxModels();
        }
    }

    //---------------------------------------------------------------------------------------------
    public static class ItemEditor extends JPanel {

        public static final String LOCALE_ADD = "KeySetEditor.Add";
        public static final String LOCALE_SHOW_QR = "KeySetEditor.ShowQr";

        /**
         * -1 until an item with a stored id is loaded through setData; the value is copied back
         * into Item.id by getValue.
         */
        public int id = -1;

        public JLabel typeLabel;
        public FilterableComboBox typeBox;
        public JButton showQrButton;
        public KeyEditor keyEditor;
        public LimitedTextField descEditor;
        public JCheckBox expCheck;
        public DateTimePeriodEditor keyValidityPeriod;
        /**
         * codekeyTime and uid are carried from the item to getValue unchanged, except that uid is
         * cleared on key edits and replaced by add().
         */
        public Date codekeyTime;
        public byte[] uid;
        public JButton addButton;

        private void updateKeyValidityPeriodVisibility() {

            boolean b = expCheck.isSelected();
            keyValidityPeriod.setVisible(b);
        }

        private void updateDescEditorVisibility() {

            // The description field is shown only when the USE_CODEKEY_DESC setting equals 1.
            descEditor.setVisible(com.zennenia.tc.db.Globals.get().getInt("USE_CODEKEY_DESC") == 1);
        }

        private void updateShowQrButtonVisibility(boolean isQrCode) {
            showQrButton.setVisible(isQrCode);
        }

        /**
         * Exactly one of the type box and the type label is visible at a time.
         */
        private void updateTypeSelectorVisibility(boolean shouldBeVisible) {
            typeBox.setVisible(shouldBeVisible);
            typeLabel.setVisible(!shouldBeVisible);
        }

        /**
         * Builds the controls in a fixed order. setData runs before the add button is created,
         * which works because setData never touches that button.
         */
        @SuppressWarnings({"ThisEscapedInObjectConstruction", "OverridableMethodCallInConstructor"})
        ItemEditor(Item initialValue) {

            super(null);

            setDoubleBuffered(true);

            // Starts with every key type; updateTypeBoxModels later narrows the list.
            typeBox = new FilterableComboBox(KeyType.values());
            Component editorComponent = typeBox.getEditor().getEditorComponent();
            if (editorComponent instanceof JTextField textField)
                textField.setHorizontalAlignment(JTextField.RIGHT);

            if (initialValue != null) {
                typeLabel = new JLabel(initialValue.type.toLocalizedStringForLabel());
                typeBox.setSelectedItem(initialValue.type);
            } else {
                typeLabel = new JLabel("");
                typeBox.setSelectedItem(KeyType.CARD);
            }
            // On a new type, the row keeps the current key bytes and switches the list of
            // available formats. QR takes its format from the GUEST_QR_CODES_WG_FORMAT setting,
            // and Enum.valueOf throws if that setting names no format. Other types keep the old
            // format if it is still offered, or else take what the key editor now reports.
            typeBox.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED)
                    return;

                KeyType selectedType = (KeyType)typeBox.getSelectedItem();
                assert selectedType != null;

                boolean isKeyQR = selectedType == KeyType.QR;

                // Read before updateVisibleKeyFormat, which may change the format of the key
                // editor.
                CodeKeyDispFormat targetFormat = keyEditor.getKeyFormat();

                byte[] oldKey;
                try {
                    oldKey = keyEditor.getAsBytes();
                } catch(Exception ex) {
                    // A key that cannot be read is carried over as 8 zero bytes.
                    oldKey = new byte[8];
                }

                keyEditor.updateVisibleKeyFormat(selectedType);

                if (isKeyQR)
                    targetFormat = CodeKeyDispFormat.valueOf(
                            Globals.get().getString("GUEST_QR_CODES_WG_FORMAT"));
                else if (!keyEditor.isFormatAvailable(targetFormat))
                    targetFormat = keyEditor.getKeyFormat();

                keyEditor.set(oldKey, targetFormat);

                typeLabel.setText(selectedType.toLocalizedStringForLabel());

                updateShowQrButtonVisibility(isKeyQR);

                boolean isKeyPIN =  selectedType == KeyType.PIN_LEGACY || selectedType == KeyType.PIN;

                keyEditor.setFormatEditable(!isKeyPIN && !isKeyQR);
            });

            typeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            typeLabel.setSize(115, 20);
            add(typeLabel);

            // Hidden by default; setData shows it only for new items.
            typeBox.setVisible(false);
            typeBox.setSize(115, 20);
            add(typeBox);

            showQrButton = new JButton(Common.createFlatSVGIcon("toolicon-qr-hover-small.svg", Common.IconType.NORMAL));
            showQrButton.setSize(20, 20);
            showQrButton.setToolTipText(getStr(LOCALE_SHOW_QR));
            showQrButton.setFocusPainted(false);
            showQrButton.setVisible(false);
            showQrButton.setBorder(BorderFactory.createEmptyBorder());
            showQrButton.setContentAreaFilled(false);
            add(showQrButton);

            keyEditor = new KeyEditor();
            descEditor = new LimitedTextField(200);
            expCheck = new JCheckBox(getStr("KeySetEditor.ExpTime"));
            keyValidityPeriod =  new DateTimePeriodEditor(false, false);
            add(keyEditor);
            add(descEditor);
            add(expCheck);
            add(keyValidityPeriod);

            setData(initialValue);

            addButton = new JButton("+");
            addButton.setSize(20, 20);
            addButton.setToolTipText(getStr(LOCALE_ADD));
            addButton.setVisible(false);
            add(addButton);

            setVisible(true);
        }

        /**
         * A null item leaves the key, description, id, uid and type as they were; it only clears
         * the expiry checkbox and hides the period.
         */
        public void setData(Item item) {

            if (item != null) {
                typeLabel.setText(item.type.toLocalizedStringForLabel());
                typeBox.setSelectedItem(item.type);
                updateTypeSelectorVisibility(item.isNewItem);
                keyEditor.updateVisibleKeyFormat(item.type);
                keyEditor.set(item.codekey, item.dispFormat);
                keyEditor.setNewItemMode(item.isNewItem);
                descEditor.setText(item.codekeyDesc);
                id = item.id;
                uid = item.uid;
                codekeyTime = item.codekeyTime;
                updateDescEditorVisibility();
                updateShowQrButtonVisibility(item.type == KeyType.QR);
            }

            // The expiry controls are turned on only when expTime is set; startTime is passed as
            // it is, even when null.
            if (item != null && item.expTime != null) {

                expCheck.setSelected(true);
                keyValidityPeriod.setData(new DateTimePeriod(item.startTime, item.expTime));
            }
            else
                expCheck.setSelected(false);

            updateKeyValidityPeriodVisibility();
        }

        public boolean isDatePeriodValid() {
            return keyValidityPeriod.isDatePeriodValid();
        }
    }
}
