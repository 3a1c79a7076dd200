/*
 * Lets the user edit one badge: its name, size and background, and the items placed on it, then
 * save it to the database. The constructor loads the badge by id and builds a drawing panel
 * (BadgeEditPanel) and a right-hand panel of property controls. It attaches the control listeners
 * only after every control exists. Selecting an item, on the canvas or in the item combo, runs
 * itemToPanel, which shows the controls that fit the item's class and loads its values while
 * inItemToPanel is set. Each control's handler skips work while that flag is set; otherwise it
 * writes the new value straight into the selected item and repaints the canvas. Edits live only in
 * the in-memory Badge until OK calls updateDb; Cancel just disposes the dialog.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.badges.base.BadgeItem;
import com.zennenia.tc.badges.base.BadgeItemFactory;
import com.zennenia.tc.badges.base.BadgeItemType;
import com.zennenia.tc.badges.base.BadgeType;
import com.zennenia.tc.badges.base.DateTimeTextBadgeItem;
import com.zennenia.tc.badges.base.Db267port;
import com.zennenia.tc.badges.base.FIOTextBadgeItem;
import com.zennenia.tc.badges.base.ImageBadgeItem;
import com.zennenia.tc.badges.base.PhotoBadgeItem;
import com.zennenia.tc.badges.base.TextBadgeItem;
import com.zennenia.tc.badges.base.TextBarcodeBadgeItem;
import com.zennenia.tc.badges.base.UserTextBadgeItem;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.DisplayCondEditor;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FontNameCombo;
import com.zennenia.tc.tools.OpenImageDialog;
import com.zennenia.tc.tools.VarDataSourceStatic;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.jspecify.annotations.NonNull;

/**
 * Dialog for editing badges
 */
public class BadgeEditFrame extends TCDialog {
    /**
     * Badge loaded by id in the constructor. Every handler changes this object in memory, and it
     * is written to the database only by onOkClick.
     */
    private Badge badge;
    private JPanel topPanel;
    private RestrictedField nameField;
    /**
     * Badge size editors. Besides resizing the badge, their values place new items in
     * onAddItemClick and are compared with a new background's aspect ratio.
     */
    private CordEditor badgeWidthEditor;
    private CordEditor badgeHeightEditor;
    private JPanel mainPanel;
    /**
     * Canvas that draws the badge and owns the current item selection. Handlers read
     * getSelection() from it rather than from itemSelector.
     */
    private BadgeEditPanel editorPanel;
    private JPanel rightPanel;
    private JPanel itemEditPanel;
    /**
     * Holds the same BadgeItem objects as badge.getItems(). The add and delete handlers update
     * both together so they stay in step.
     */
    private FilterableComboBox itemSelector;
    private JButton renameItemButton;
    private JButton addItemButton;
    private JButton delItemButton;
    private JLabel condLabel;
    private JLabel condStatusLabel;
    private JButton condChangeButton;
    private JLabel xLabel;
    private JLabel yLabel;
    private JLabel wLabel;
    private JLabel hLabel;
    private CordEditor xEditor;
    private CordEditor yEditor;
    private CordEditor wEditor;
    private CordEditor hEditor;

    private JLabel rotateLabel;
    /**
     * Parallel vectors: rotateButtons.get(i) stands for the angle rotateValues.get(i). The
     * constructor fills them with 0, 90 and -90 in that order, and itemToPanel and
     * onRotationChanded both rely on the indexes matching.
     */
    private Vector<JRadioButton> rotateButtons = new Vector<>();
    private Vector<Integer> rotateValues = new Vector<>();

    private JPanel imgPanel;
    private ButtonGroup imgButtonGroup;
    private JRadioButton imgNotSelectedRadioButton;
    private JRadioButton imgStaticRadioButton;
    private JButton imgSelectionButton;
    private JRadioButton imgEmpRadioButton;
    private JLabel imgEmpLabel;
    private JTextField imgEmpField;
    private JButton imgEmpDescButton;

    private JCheckBox circlePhotoCheck;

    private FontNameCombo fontNameCombo;
    private JLabel fontLabel;
    private JLabel fontDefLabel;
    private JLabel fontMinLabel;
    private JSpinner fontDefSelector;
    private JSpinner fontMinSelector;
    private JButton fontColorButton;
    private JCheckBox fontBoldCheckBox;
    private JCheckBox fontItalicCheckBox;

    private JCheckBox showBarCodeTextCheck;

    private JLabel alignLabel;
    /**
     * Parallel to alignValues by index, one button per TextBadgeItem.Alignment constant in
     * declaration order.
     */
    private Vector<JRadioButton> alignButtons = new Vector<>();
    private Vector<TextBadgeItem.Alignment> alignValues = new Vector<>();

    private JCheckBox extraBreaksCheck;

    private JLabel fIOStyleLabel;
    /**
     * Parallel to fIOStyleValues by index, one button per FIOTextBadgeItem.Style constant.
     */
    private Vector<JRadioButton> fIOStyleButtons = new Vector<JRadioButton>();
    private Vector<FIOTextBadgeItem.Style> fIOStyleValues = new Vector<FIOTextBadgeItem.Style>();

    private JLabel dateTimeStyleLabel;
    private FilterableComboBox dateTimeStyleCombo;

    private JLabel textLabel;
    private JTextArea textArea;
    private JScrollPane textScroll;
    private JButton textVarButton;

    private JLabel barcodeFontLabel;
    private FilterableComboBox barcodeTypeCombo;

    private JPanel buttonsPanel;

    public static final String LOCALE_TITLE = "Badges.Editor.Title";
    /**
     * True only while itemToPanel is copying an item into the controls. setValue, setSelectedItem
     * and setText on spinners, combos and documents fire listeners, and without this guard those
     * listeners would write the values straight back into the item, or into a different item.
     */
    private boolean inItemToPanel = false;

    /**
     * Shows the controls that fit the item's class, hides the rest, and loads the item's values
     * into them. Passing null hides every item control except the selector row. Several controls
     * share the same spot in the null layout, for example image settings, photo checkbox and font
     * row at y=135, and the visibility rules here keep them from showing at the same time.
     */
    private void itemToPanel(BadgeItem selectedItem) {

        inItemToPanel = true;

        // One flag per item kind. They all stay false for null, which hides everything
        // item-specific below.
        boolean badgeItem = false;
        boolean textBadgeItem = false;
        boolean fIOTextBadgeItem = false;
        boolean dateTimeTextBadgeItem = false;
        boolean imgBadgeItem = false;
        boolean userTextBadgeItem = false;
        boolean barcodeBadgeItem = false;
        boolean photoBadgeItem = false;
        ImageBadgeItem.ImageType imgType = null;

        // Stays empty unless the item is a DateTimeTextBadgeItem of type EXPTIME or ISSUETIME, so
        // the date label shows no text for any other type.
        String sDateTimeName = "";

        if (selectedItem != null) {

            badgeItem = true;

            // Text subclasses are tested inside the TextBadgeItem branch. The image flag is set
            // only for items that are not text items, and the photo flag only for items that are
            // neither text nor ImageBadgeItem.
            if (selectedItem instanceof TextBadgeItem) {
                textBadgeItem = true;
                if (selectedItem instanceof FIOTextBadgeItem) {
                    fIOTextBadgeItem = true;
                } else if (selectedItem instanceof DateTimeTextBadgeItem) {
                    dateTimeTextBadgeItem = true;
                    if (selectedItem.getType() == BadgeItemType.EXPTIME)
                        sDateTimeName = Common.getStr("Badges.Editor.Item.expTimeStyle");
                    else if (selectedItem.getType() == BadgeItemType.ISSUETIME)
                        sDateTimeName = Common.getStr("Badges.Editor.Item.issueTimeStyle");
                } else if (selectedItem instanceof UserTextBadgeItem) {
                    userTextBadgeItem = true;
                } else if (selectedItem instanceof TextBarcodeBadgeItem) {
                    barcodeBadgeItem = true;
                }
            } else if (selectedItem instanceof ImageBadgeItem) {
                imgBadgeItem = true;
                imgType = ((ImageBadgeItem) selectedItem).getImageType();
            } else if (selectedItem instanceof PhotoBadgeItem) {
                photoBadgeItem = true;
            }

        }

        // Condition, position, size and rotation controls apply to every item kind.
        condLabel.setVisible(badgeItem);
        condStatusLabel.setVisible(badgeItem);
        condChangeButton.setVisible(badgeItem);
        xLabel.setVisible(badgeItem);
        yLabel.setVisible(badgeItem);
        wLabel.setVisible(badgeItem);
        hLabel.setVisible(badgeItem);
        xEditor.setVisible(badgeItem);
        yEditor.setVisible(badgeItem);
        wEditor.setVisible(badgeItem);
        hEditor.setVisible(badgeItem);

        rotateLabel.setVisible(badgeItem);
        for (JRadioButton b : rotateButtons) b.setVisible(badgeItem);

        if (badgeItem) {
            // The label only tells ALWAYS apart from any other condition type. The condition
            // itself is edited in onCondChangeClick.
            condStatusLabel.setText(Common.getStr(selectedItem.getDisplayCond().getDisplayCondType() == DisplayCond.DisplayCondType.ALWAYS ? "Badges2.badgeEditor.cond.always" : "Badges2.badgeEditor.cond.conditionally"));
            xEditor.setValue(selectedItem.getX());
            yEditor.setValue(selectedItem.getY());
            wEditor.setValue(selectedItem.getWidth());
            hEditor.setValue(selectedItem.getHeight());
            // Marks the radio button whose angle equals the item's rotation.
            for (int i = 0; i < rotateButtons.size(); ++i) rotateButtons.get(i).setSelected(rotateValues.get(i) == selectedItem.getRotate());
        }

        // Besides setting the radio buttons, this writes to the item: for NOT_SET and EMP it
        // clears the item's fixed image. Only FIXED keeps a loaded picture.
        if (imgBadgeItem) {
            imgPanel.setVisible(true);
            // A null image type is shown the same way as NOT_SET.
            if ((imgType == null) || (imgType == ImageBadgeItem.ImageType.NOT_SET)) {
                imgNotSelectedRadioButton.setSelected(true);
                ((ImageBadgeItem) selectedItem).setFixedImage(null);
                imgEmpField.setText(null);
            } else if (imgType == ImageBadgeItem.ImageType.FIXED) {
                imgStaticRadioButton.setSelected(true);
                imgEmpField.setText(null);
            } else if (imgType == ImageBadgeItem.ImageType.EMP) {
                imgEmpRadioButton.setSelected(true);
                ((ImageBadgeItem) selectedItem).setFixedImage(null);
                imgEmpField.setText(((ImageBadgeItem) selectedItem).getEmpImageName());
            }
        } else {
            imgPanel.setVisible(false);
        }

        // Barcode items get the size, colour, bold and italic controls but not the font name,
        // alignment or extra-breaks controls.
        circlePhotoCheck.setVisible(photoBadgeItem);

        fontLabel.setVisible(textBadgeItem);
        fontNameCombo.setVisible(textBadgeItem && (!(selectedItem instanceof TextBarcodeBadgeItem)));
        fontDefLabel.setVisible(textBadgeItem);
        fontMinLabel.setVisible(textBadgeItem);
        fontDefSelector.setVisible(textBadgeItem);
        fontMinSelector.setVisible(textBadgeItem);
        fontColorButton.setVisible(textBadgeItem);
        fontBoldCheckBox.setVisible(textBadgeItem);
        fontItalicCheckBox.setVisible(textBadgeItem);

        // Shown only for barcode items, in the same row (y=210) as the alignment radios that
        // barcodes hide.
        showBarCodeTextCheck.setVisible(textBadgeItem && (selectedItem instanceof TextBarcodeBadgeItem));

        alignLabel.setVisible(textBadgeItem && (!(selectedItem instanceof TextBarcodeBadgeItem)));
        for (JRadioButton b : alignButtons) b.setVisible(textBadgeItem && (!(selectedItem instanceof TextBarcodeBadgeItem)));

        extraBreaksCheck.setVisible(textBadgeItem && (!(selectedItem instanceof TextBarcodeBadgeItem)));

        if (photoBadgeItem) {
            PhotoBadgeItem item = (PhotoBadgeItem) selectedItem;
            circlePhotoCheck.setSelected(item.getCircle());
        }

        if (textBadgeItem) {
            TextBadgeItem item = (TextBadgeItem) selectedItem;
            // The font name is loaded only for non-barcode text items, matching the combo's
            // visibility above.
            if (!(selectedItem instanceof TextBarcodeBadgeItem))  fontNameCombo.setValue(item.getFontName());
            fontDefSelector.setValue(item.getDefaultFontSize());
            fontMinSelector.setValue(item.getMinFontSize());
            fontBoldCheckBox.setSelected(item.getFontBold());
            fontItalicCheckBox.setSelected(item.getFontItalic());
            if (!(selectedItem instanceof TextBarcodeBadgeItem)) {
                TextBadgeItem.Alignment a = item.getAlignment();
                for (int i = 0; i < alignButtons.size(); ++i) {
                    JRadioButton b = alignButtons.get(i);
                    b.setSelected(alignValues.get(i) == a);
                }
                extraBreaksCheck.setSelected(item.getAllowExtraBreaks());
            }

            // Barcode-only flag. The checkbox is filled here, inside the text branch, because
            // TextBarcodeBadgeItem is handled as a TextBadgeItem.
            if (selectedItem instanceof TextBarcodeBadgeItem)
                showBarCodeTextCheck.setSelected(((TextBarcodeBadgeItem) selectedItem).getShowBarcodeTextValue());
        }

        // FIO style radios are visible only for FIOTextBadgeItem, and the one matching the item's
        // style is selected.
        fIOStyleLabel.setVisible(fIOTextBadgeItem);
        for (JRadioButton b : fIOStyleButtons) b.setVisible(fIOTextBadgeItem);
        if (fIOTextBadgeItem) {
            FIOTextBadgeItem item = (FIOTextBadgeItem) selectedItem;
            FIOTextBadgeItem.Style s = item.getStyle();
            for (int i = 0; i < fIOStyleButtons.size(); ++i) {
                JRadioButton b = fIOStyleButtons.get(i);
                b.setSelected(fIOStyleValues.get(i) == s);
            }
        }

        // The label text chosen above names which time the style applies to. The combo is set to
        // the item's style while the guard is on, so onExpTimeStyleChanded ignores the resulting
        // action event.
        dateTimeStyleLabel.setVisible(dateTimeTextBadgeItem);
        dateTimeStyleLabel.setText(sDateTimeName);
        dateTimeStyleCombo.setVisible(dateTimeTextBadgeItem);
        if (dateTimeTextBadgeItem) {
            DateTimeTextBadgeItem item = (DateTimeTextBadgeItem) selectedItem;
            dateTimeStyleCombo.setSelectedItem(item.getStyle());
        }

        // One text area serves both user-text and barcode items. onFieldAreaChanged decides which
        // setter receives its content.
        textLabel.setVisible(userTextBadgeItem || barcodeBadgeItem);
        textScroll.setVisible(userTextBadgeItem || barcodeBadgeItem);
        textVarButton.setVisible(userTextBadgeItem || barcodeBadgeItem);

        barcodeFontLabel.setVisible(barcodeBadgeItem);
        barcodeTypeCombo.setVisible(barcodeBadgeItem);

        // setText replaces the document and fires remove and insert events. onFieldAreaChanged
        // ignores them because the flag is still set.
        if (userTextBadgeItem) {
            UserTextBadgeItem item = (UserTextBadgeItem) selectedItem;
            textArea.setText(item.getText());
        } else  if (barcodeBadgeItem) {
            TextBarcodeBadgeItem item = (TextBarcodeBadgeItem) selectedItem;
            textArea.setText(item.getText());
            barcodeTypeCombo.setSelectedItem(item.getBarcodeType());
        }

        // Cleared only after all controls are loaded, so listeners fired by any of the updates
        // above return early.
        inItemToPanel = false;
    }

    /**
     * Called by the canvas listener. A null selection is ignored, which leaves the combo and
     * controls showing the previous item. Setting the combo fires onSelectorValueChanged, which
     * returns early when the canvas already reports this item as its selection.
     */
    private void onItemSelectionChanged(BadgeItem selectedItem) {
        if (selectedItem == null) return;
        itemSelector.setSelectedItem(selectedItem);
        itemToPanel(selectedItem);
    }

    /**
     * The canvas reports a change to an item, for example after a drag, and the controls are
     * reloaded from it so the coordinate editors show the new values.
     */
    private void onItemChanged(BadgeItem item) {
        itemToPanel(item);
    }

    /**
     * Handles a change of the item combo and also runs once at the end of the constructor to load
     * the initial state. An empty combo yields null and hides the item controls.
     */
    private void onSelectorValueChanged() {
        BadgeItem item = null;
        Object itemObj = itemSelector.getSelectedItem();
        if (itemObj != null) item = (BadgeItem) itemObj;

        if (item == null) {
            itemToPanel(null);
            return;
        }

        // Stops the loop combo to canvas to combo when the selection already matches.
        if (item == editorPanel.getSelection()) return;

        // The controls are filled first, then the canvas is told to select the item.
        itemToPanel(item);
        editorPanel.setSelection(item);
    }

    /**
     * One listener is shared by all four coordinate editors. The source tells which single
     * coordinate to write, and nothing is written while itemToPanel is loading values.
     */
    private void onCoordParamChanged(CordEditor source) {
        if (inItemToPanel) return;
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (source == xEditor) item.setX(xEditor.getValue());
        if (source == yEditor) item.setY(yEditor.getValue());
        if (source == wEditor) item.setWidth(wEditor.getValue());
        if (source == hEditor) item.setHeight(hEditor.getValue());

        editorPanel.repaint();

        // After one side of the size is set, the other side is read back from the item, so if the
        // item changed it, the opposite editor shows the value the item now holds. If setValue
        // fires the listener, this handler runs for that editor and only writes back the value the
        // item already has.
        if (source == wEditor) hEditor.setValue(item.getHeight());
        if (source == hEditor) wEditor.setValue(item.getWidth());
    }

    /**
     * Writes the circle-crop flag of a photo item. Any other kind of selection is ignored.
     */
    private void onPhotoCircleChanged() {

        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof PhotoBadgeItem)) return;
        PhotoBadgeItem item1 = (PhotoBadgeItem) item;

        item1.setCircle(circlePhotoCheck.isSelected());
        editorPanel.repaint();
    }

    /**
     * Barcode items are excluded because their font name combo is hidden; only other text items
     * get the chosen font name.
     */
    private void onFontNameValueChanged() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;
        if (item instanceof TextBarcodeBadgeItem) return;
        TextBadgeItem item1 = (TextBadgeItem) item;

        item1.setFontName(fontNameCombo.getValue());
        editorPanel.repaint();

    }

    /**
     * Reads the spinner value through its text form. The spinner model allows 1 to 500, so value
     * stays 0 only when parsing fails, and the 0 check then leaves the item unchanged. Example:
     * spinner at 14 with the item already at 14 returns without a repaint; moving to 15 stores 15
     * and repaints.
     */
    private void onFontDefValueChanged() {

        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;

        TextBadgeItem item1 = (TextBadgeItem) item;
        int value = 0;

        try {
            value = Integer.parseInt(fontDefSelector.getValue().toString());
        } catch (NumberFormatException xE) {
            Common.logException(xE);
        }

        if ((item1.getDefaultFontSize() == value) || (value == 0)) return;

        item1.setDefaultFontSize(value);
        editorPanel.repaint();
    }

    /**
     * Same steps as onFontDefValueChanged but for the minimum size. This handler sets no ordering
     * between minimum and default size.
     */
    private void onFontMinValueChanged() {

        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;

        TextBadgeItem item1 = (TextBadgeItem) item;
        int value = 0;

        try {
            value = Integer.parseInt(fontMinSelector.getValue().toString());
        } catch (NumberFormatException e) {
            Common.logException(e);
        }


        if ((item1.getMinFontSize() == value) || (value == 0)) return;

        item1.setMinFontSize(value);
        editorPanel.repaint();

    }

    /**
     * Opens a colour chooser seeded with the item's current colour. It runs only from a button
     * click, never during itemToPanel, so it does not check the guard.
     */
    private void onFontColorClick() {
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;
        TextBadgeItem item1 = (TextBadgeItem) item;

        Color value = JColorChooser.showDialog(this, Common.getStr("Badges.Editor.Item.fontColor.ChooserTitle"), item1.getColor());
        // showDialog returns null when the user cancels, and picking the same colour is also
        // ignored, so neither case changes the item or repaints.
        if ((value == null) || (item1.getColor().equals(value))) return;

        item1.setColor(value);
        editorPanel.repaint();
    }

    /**
     * Finds the alignment of the selected radio button; the ButtonGroup allows at most one. With
     * no button selected, value stays null and nothing changes.
     */
    private void onAlignChanded() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;
        TextBadgeItem item1 = (TextBadgeItem) item;

        TextBadgeItem.Alignment value = null;
        for (int i = 0; i < alignButtons.size(); ++i) {
            if (alignButtons.get(i).isSelected()) value = alignValues.get(i);
        }
        if (value == null) return;

        if (item1.getAlignment() == value) return;

        item1.setAlignment(value);
        editorPanel.repaint();
    }

    /**
     * Copies the extra-line-breaks checkbox into the text item, repainting only when the value
     * actually differs.
     */
    private void onExtraBreaksChanded() {

        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBadgeItem)) return;
        TextBadgeItem item1 = (TextBadgeItem) item;

        boolean value = extraBreaksCheck.isSelected();

        if (item1.getAllowExtraBreaks() == value) return;

        item1.setAllowExtraBreaks(value);
        editorPanel.repaint();

    }

    /**
     * Copies the checkbox into a barcode item's flag for showing its text. Any other selection is
     * ignored.
     */
    private void onShowBarCodeTextChanged() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof TextBarcodeBadgeItem)) return;
        TextBarcodeBadgeItem item1 = (TextBarcodeBadgeItem) item;

        boolean value = showBarCodeTextCheck.isSelected();
        if (item1.getShowBarcodeTextValue() == value) return;

        item1.setShowBarcodeTextValue(value);
        editorPanel.repaint();

    }

    /**
     * Same scan as onAlignChanded, over the FIO style radios. Only FIOTextBadgeItem selections are
     * updated.
     */
    private void onFIOStyleChanded() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof FIOTextBadgeItem)) return;
        FIOTextBadgeItem item1 = (FIOTextBadgeItem) item;

        FIOTextBadgeItem.Style value = null;
        for (int i = 0; i < fIOStyleButtons.size(); ++i) {
            if (fIOStyleButtons.get(i).isSelected()) value = fIOStyleValues.get(i);
        }
        if (value == null) return;

        if (item1.getStyle() == value) return;

        item1.setStyle(value);
        editorPanel.repaint();

    }

    /**
     * The combo holds only DateTimeTextBadgeItem.Style values, added in the constructor, so the
     * cast matches what getSelectedItem returns.
     */
    private void onExpTimeStyleChanded() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (!(item instanceof DateTimeTextBadgeItem)) return;
        DateTimeTextBadgeItem item1 = (DateTimeTextBadgeItem) item;

        DateTimeTextBadgeItem.Style value = (DateTimeTextBadgeItem.Style) dateTimeStyleCombo.getSelectedItem();
        if (value == null) return;

        if (item1.getStyle() == value) return;

        item1.setStyle(value);
        editorPanel.repaint();
    }

    /**
     * Applies the first selected radio whose angle differs from the item's. If the selected angle
     * already matches, nothing is written or repainted.
     */
    private void onRotationChanded() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        for (int i = 0; i < rotateButtons.size(); ++i) {
            if (rotateButtons.get(i).isSelected() && (item.getRotate() != rotateValues.get(i))) {
                item.setRotate(rotateValues.get(i));
                editorPanel.repaint();
                break;
            }
        }
    }

    /**
     * Copies the whole text area into whichever text-bearing item is selected, on every insert or
     * remove. A selection that is neither user text nor barcode is left alone.
     */
    private void onFieldAreaChanged() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (item instanceof UserTextBadgeItem) {
            UserTextBadgeItem item1 = (UserTextBadgeItem) item;
            item1.setText(textArea.getText());
            editorPanel.repaint();
        } else if (item instanceof TextBarcodeBadgeItem) {
            TextBarcodeBadgeItem item1 = (TextBarcodeBadgeItem) item;
            item1.setText(textArea.getText());
            editorPanel.repaint();
        }
    }

    /**
     * Stores the combo's BarcodeType on a barcode item. The combo is filled only with BarcodeType
     * values, which the cast relies on.
     */
    private void onBarcodeTypeChanged() {
        if (inItemToPanel) return;

        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        if (item instanceof TextBarcodeBadgeItem) {
            TextBarcodeBadgeItem item1 = (TextBarcodeBadgeItem) item;
            item1.setBarcodeType((BadgeItem.BarcodeType) barcodeTypeCombo.getSelectedItem());
            editorPanel.repaint();
        }
    }

    /**
     * Validates the badge name before saving. An empty name or one that isBadgeAvailable reports
     * as taken, given this badge's own id, shows an error and asks for a new name. Cancelling that
     * prompt returns with the dialog still open and nothing saved.
     */
    private void onOkClick() {

        String s = nameField.getText();
        boolean b;

        // Repeats until the name passes both checks. Example: an empty field shows the bad-name
        // error and the prompt; if the user then types a name that is taken, the already-available
        // error and the prompt come again; a free name ends the loop.
        do {
            b = false;

            if (s.length() == 0) {
                b = true;
                Common.error(this, Common.getStr("Badges.Editor.badName"));
            } else if (Badge.isBadgeAvailable(this, s, badge.getId())) {
                b = true;
                Common.error(this, Common.getStr("Badges.Editor.AlreadyAvail"));
            }

            if (b) {
                String x = Common.askForString(this, Common.getStr("Badges.Editor.enterName"));
                if (x == null) return;
                s = x;
            }
        } while (b);

        // The accepted name is put on the badge only after validation, so a cancelled prompt
        // leaves the badge's previous name.
        badge.setName(s);


        // The pooled connection is released in the finally block whether updateDb succeeds or
        // throws.
        SqlConnection connection = null;

        try {
            connection = SqlPool.alloc();
            // Writes the whole badge, items included, under this dialog's audit point.
            badge.updateDb(connection, auditPoint);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            // After a failed save the dialog stays open and the in-memory edits are kept, so the
            // user can try OK again.
            return;
        } finally {
            SqlPool.release(connection);
        }

        // Runs only after a successful save and before the dialog closes.
        Db267port.suppressGlobal();

        dispose();
    }

    /**
     * No database call is made on this path, so all edits to the loaded badge are dropped with the
     * dialog.
     */
    private void onCancelClick() {
        dispose();
    }

    /**
     * Audit point for this dialog, created in the constructor as a child of the caller's button
     * audit point and passed to updateDb on save.
     */
    private final @NonNull AuditPoint auditPoint;

    /**
     * Private; callers go through execute. Builds the whole UI with absolute layouts inside
     * BorderLayout regions, then attaches listeners, then loads the name and size, then selects
     * the first item.
     */
    private BadgeEditFrame(JDialog owner, @NonNull AuditPoint dialogButtonAuditPoint, int badgeId) {
        super(owner, Common.getStr(LOCALE_TITLE));

        // MODAL audit point keyed by the title resource and linked to the point of the button that
        // opened the dialog.
        this.auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);

        // The window is at least 900x600, resizable, and sized and centred with a factor of 0.9.
        setMinimumSize(new Dimension(900,600));
        setResizable(true);
        centerAndResize(0.9);
        setLayout(new BorderLayout());

        // A load failure is logged and reported through Common.fatalError with the database error
        // text.
        try {
            badge = new Badge(this, badgeId);
        } catch (Exception e) {
            Common.logException(e);
            Common.fatalError(owner, Common.getStr("Common.errorAccessingDb"));
        }

        { // Top panel for bg and size
            // The top strip uses a null layout. Each control is placed at the running x and x is
            // advanced past it.
            topPanel = new JPanel();
            topPanel.setPreferredSize(new Dimension(600, 40));
            topPanel.setLayout(null);
            add(topPanel, BorderLayout.NORTH);

            // Running horizontal position. Traced: name field at 10, background label at 270,
            // "..." button at 310, "X" button at 360, size label at 420, width editor at 480, "x"
            // label at 640, height editor at 660.
            int x = 10;

            nameField = new RestrictedField(50);
            nameField.setBounds(x, 10, 250, 20);
            topPanel.add(nameField);

            x += 260;

            {
                JLabel bGLabel = new JLabel(Common.getStr("Badges2.Editor.BG"));
                bGLabel.setBounds(x, 10, 40, 20);
                topPanel.add(bGLabel);
                x += 40;
            }

            {
                JButton backgroundButton = new JButton("...");
                backgroundButton.setBounds(x, 10, 50, 20);
                topPanel.add(backgroundButton);
                // Lets the user pick a background image file; see onBackgroundButtonClick.
                backgroundButton.addActionListener(e1 -> onBackgroundButtonClick());
                x += 50;
            }

            {
                JButton backgroundRemoveButton = new JButton("X");
                backgroundRemoveButton.setBounds(x, 10, 50, 20);
                topPanel.add(backgroundRemoveButton);
                backgroundRemoveButton.addActionListener(e1 -> onBackgroundRemoveButtonClick());
                x += 60;
            }

            {
                JLabel sizeLabel = new JLabel(Common.getStr("Badges2.Editor.Size"));
                sizeLabel.setBounds(x, 10, 60, 20);
                topPanel.add(sizeLabel);
                x += 60;
            }

            {
                badgeWidthEditor = new CordEditor();
                badgeWidthEditor.setBounds(x, 10, 150, 20);
                topPanel.add(badgeWidthEditor);
                // A change of the badge width goes straight into the badge and rescales the
                // canvas.
                badgeWidthEditor.addChangeListener((source, newValue) -> onBadgeWidthChanged());
                x += 150;
            }

            {
                JLabel sizeByLabel = new JLabel("x");
                // Drawn 10 px into its 30 px slot, so the "x" sits between the two size editors.
                sizeByLabel.setBounds(x + 10, 10, 20, 20);
                topPanel.add(sizeByLabel);
                x += 30;
            }

            {
                badgeHeightEditor = new CordEditor();
                badgeHeightEditor.setBounds(x, 10, 150, 20);
                topPanel.add(badgeHeightEditor);
                badgeHeightEditor.addChangeListener((source, newValue) -> onBadgeHeightChanged());
                x += 150;
            }
        }

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        {
            JPanel wrkAreaPanel = new JPanel();
            wrkAreaPanel.setLayout(new BorderLayout());
            mainPanel.add(wrkAreaPanel, BorderLayout.CENTER);

            // The canvas draws this badge object, so changes to the badge and its items appear on
            // the next repaint.
            editorPanel = new BadgeEditPanel();
            editorPanel.setTarget(badge);
            wrkAreaPanel.add(editorPanel);

            // Bridges canvas events into this dialog: selection changes update the combo and
            // controls, and item changes reload the controls.
            editorPanel.addListener(new BadgeListener() {
                @Override
                public void onSelectionChanged(BadgeItem selection) {
                    onItemSelectionChanged(selection);
                }

                @Override
                public void onChanged(BadgeItem oBadgeItem) {
                    onItemChanged(oBadgeItem);
                }
            });
        }

        { // Right panel for item params
            // Right column, 500 px wide, holding the item editor on top and the OK/Cancel buttons
            // at the bottom.
            rightPanel = new JPanel();
            rightPanel.setPreferredSize(new Dimension(500, 1000));
            rightPanel.setLayout(new BorderLayout());

            mainPanel.add(rightPanel, BorderLayout.EAST);

            itemEditPanel = new JPanel();
            // Null layout: every child below is placed with setBounds, and controls for different
            // item kinds share positions.
            itemEditPanel.setLayout(null);
            rightPanel.add(itemEditPanel, BorderLayout.CENTER);

            {
                JPanel elementPanel = new JPanel();
                elementPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Badges.Editor.Item.Title")));
                // Fixed 470x350 titled box that holds all item controls.
                elementPanel.setBounds(10, 10, 470, 350);
                elementPanel.setLayout(null);
                itemEditPanel.add(elementPanel);

                {// item selector
                    JLabel itemLabel = new JLabel(Common.getStr("Badges.Editor.Item.Item"));
                    itemLabel.setBounds(10, 20, 70, 20);
                    elementPanel.add(itemLabel);

                    itemSelector = new FilterableComboBox();
                    itemSelector.setBounds(80, 20, 200, 20);
                    elementPanel.add(itemSelector);

                    // The combo gets the very same objects as the badge's item list, so selecting
                    // one in the combo identifies the item to the canvas by reference.
                    for (BadgeItem tmp : badge.getItems()) {
                        itemSelector.addItem(tmp);
                    }

                    renameItemButton = new JButton("...");
                    renameItemButton.setFocusPainted(false);
                    renameItemButton.setToolTipText(Common.getStr("Badges2.badgeEditor.renameToolTip"));
                    renameItemButton.setBounds(290, 20, 50, 20);
                    elementPanel.add(renameItemButton);
                    // Rename, add and delete act on the canvas selection or the badge item list;
                    // see their handlers.
                    renameItemButton.addActionListener(event -> onRenameItemClick());

                    addItemButton = new JButton("+");
                    addItemButton.setFocusPainted(false);
                    addItemButton.setToolTipText(Common.getStr("Badges2.badgeEditor.addToolTip"));
                    addItemButton.setBounds(350, 20, 50, 20);
                    elementPanel.add(addItemButton);
                    addItemButton.addActionListener(event -> onAddItemClick());

                    delItemButton = new JButton("-");
                    delItemButton.setFocusPainted(false);
                    delItemButton.setToolTipText(Common.getStr("Badges2.badgeEditor.delToolTip"));
                    delItemButton.setBounds(410, 20, 50, 20);
                    elementPanel.add(delItemButton);
                    delItemButton.addActionListener(event -> onDelItemClick());
                }

                { // Condition

                    condLabel = new JLabel(Common.getStr("Badges2.badgeEditor.cond"));
                    condLabel.setBounds(10, 45, 100, 20);
                    elementPanel.add(condLabel);

                    condStatusLabel = new JLabel();
                    condStatusLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
                    condStatusLabel.setBounds(110, 45, 100, 20);
                    elementPanel.add(condStatusLabel);

                    condChangeButton = new JButton("...");
                    condChangeButton.setFocusPainted(false);
                    condChangeButton.setBounds(210, 45, 30, 20);
                    elementPanel.add(condChangeButton);

                    // Opens the display-condition editor for the selected item.
                    condChangeButton.addActionListener(xEvent -> onCondChangeClick());


                }

                { // x y w h
                    // Coordinate editors are laid out in two rows: x and w on the first, y and h
                    // on the second. Their shared listener is attached later in the constructor.
                    xLabel = new JLabel(Common.getStr("Badges.Editor.Item.x"));
                    xLabel.setBounds(10, 70, 20, 20);
                    elementPanel.add(xLabel);

                    xEditor = new CordEditor();
                    xEditor.setBounds(30, 70, 150, 20);
                    elementPanel.add(xEditor);

                    wLabel = new JLabel(Common.getStr("Badges.Editor.Item.w"));
                    wLabel.setBounds(190, 70, 70, 20);
                    elementPanel.add(wLabel);

                    wEditor = new CordEditor();
                    wEditor.setBounds(260, 70, 150, 20);
                    elementPanel.add(wEditor);

                    yLabel = new JLabel(Common.getStr("Badges.Editor.Item.y"));
                    yLabel.setBounds(10, 90, 20, 20);
                    elementPanel.add(yLabel);

                    yEditor = new CordEditor();
                    yEditor.setBounds(30, 90, 150, 20);
                    elementPanel.add(yEditor);

                    hLabel = new JLabel(Common.getStr("Badges.Editor.Item.h"));
                    hLabel.setBounds(190, 90, 70, 20);
                    elementPanel.add(hLabel);

                    hEditor = new CordEditor();
                    hEditor.setBounds(260, 90, 150, 20);
                    elementPanel.add(hEditor);
                }

                { // img options
                    // Image settings group at y=135, the same place as the photo checkbox and the
                    // font row. itemToPanel shows it only for ImageBadgeItem.
                    imgPanel = new JPanel();
                    imgPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                            Common.getStr("Badges.Editor.ImageSettings.Title")));
                    imgPanel.setLayout(new BoxLayout(imgPanel,BoxLayout.Y_AXIS));
                    imgPanel.setBounds(10, 135, 400, 125);
                    elementPanel.add(imgPanel);

                    imgSelectionButton = new JButton(Common.getStr("Badges2.badgeEditor.selectImage"));
                    imgSelectionButton.setFocusPainted(false);
                    // Loads a fixed picture into the selected image item; see onImgSelectClick.
                    imgSelectionButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent xEvent) {
                            onImgSelectClick();
                        }
                    });

                    imgNotSelectedRadioButton = new JRadioButton(Common.getStr("Badges.Editor.Item.m_xImgSelectionButton"));
                    imgStaticRadioButton = new JRadioButton (Common.getStr("Badges.Editor.Item.m_xImgStaticRadioButton"));
                    imgEmpRadioButton = new JRadioButton (Common.getStr("Badges.Editor.Item.m_xImgEmpRadioButton"));

                    // Makes the three image-source radios mutually exclusive: none, a fixed
                    // picture, or an employee image given by name.
                    imgButtonGroup = new ButtonGroup();
                    imgButtonGroup.add(imgNotSelectedRadioButton);
                    imgButtonGroup.add(imgStaticRadioButton);
                    imgButtonGroup.add(imgEmpRadioButton);

                    imgEmpLabel= new JLabel(Common.getStr("Badges.Editor.Item.m_xImgEmpLabel"));
                    imgEmpField = new TextFieldWithContextMenu();
                    // Every edit of the employee image field stores the trimmed text as the item's
                    // image name, except while itemToPanel is filling the field. The radio
                    // handlers also set this field outside the guard, so clearing it there writes
                    // an empty name to the item.
                    imgEmpField.getDocument().addDocumentListener(new DocumentListener() {
                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            if (inItemToPanel) return;

                            BadgeItem item = editorPanel.getSelection();
                            ((ImageBadgeItem) item).setEmpImageName(imgEmpField.getText().trim());
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            if (inItemToPanel) return;

                            BadgeItem item = editorPanel.getSelection();
                            ((ImageBadgeItem) item).setEmpImageName(imgEmpField.getText().trim());
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            if (inItemToPanel) return;

                            BadgeItem item = editorPanel.getSelection();
                            ((ImageBadgeItem) item).setEmpImageName(imgEmpField.getText().trim());
                        }
                    });

                    // Shows a help text for the employee image field.
                    imgEmpDescButton = new JButton("?");
                    imgEmpDescButton.addActionListener(e1 -> {
                        Common.info(this, Common.getStr("Badges.Editor.Item.m_xImgEmpDescButton.DialogText"));

                    });

                    {
                        // Each image option is one horizontal Box row, stacked by the panel's
                        // vertical BoxLayout.
                        Box b = new Box(BoxLayout.X_AXIS);
                        b.add(imgNotSelectedRadioButton);
                        b.add(Box.createHorizontalGlue());
                        imgPanel.add(b);
                    }

                    {
                        Box b = new Box(BoxLayout.X_AXIS);
                        b.add(imgStaticRadioButton);
                        b.add(Box.createHorizontalStrut(10));
                        b.add(imgSelectionButton);
                        b.add(Box.createHorizontalGlue());
                        b.setMinimumSize(new Dimension(100, 20));
                        // The very wide preferred and maximum sizes let this row stretch across
                        // the panel while its height stays 20 px.
                        b.setPreferredSize(new Dimension(9999, 20));
                        b.setMaximumSize(new Dimension(9999, 20));
                        imgPanel.add(b);
                    }

                    {
                        Box b = new Box(BoxLayout.X_AXIS);
                        b.add(imgEmpRadioButton);
                        b.add(Box.createHorizontalGlue());
                        imgPanel.add(b);
                    }

                    {
                        Box b = new Box(BoxLayout.X_AXIS);
                        b.add(Box.createHorizontalStrut(5));
                        b.add(imgEmpLabel);
                        b.add(Box.createHorizontalStrut(2));
                        b.add(imgEmpField);
                        b.add(Box.createHorizontalStrut(1));
                        b.add(imgEmpDescButton);
                        b.add(Box.createHorizontalGlue());
                        b.setMinimumSize(new Dimension(100, 20));
                        b.setPreferredSize(new Dimension(300, 20));
                        b.setMaximumSize(new Dimension(300, 20));
                        imgPanel.add(b);
                    }
                    imgPanel.add(Box.createVerticalGlue());

                    // An ItemListener fires on deselection as well as selection, and this one does
                    // not check which. When another radio is chosen, the deselected button's
                    // handler runs first and the chosen one's runs after it, so the chosen
                    // option's control states and image type are the ones left. The enable/disable
                    // part runs even during itemToPanel, so the controls always match the radio
                    // shown.
                    imgNotSelectedRadioButton.addItemListener(e1 -> {
                        imgSelectionButton.setEnabled(false);
                        imgEmpField.setEditable(false);
                        imgEmpField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
                        imgEmpDescButton.setEnabled(false);

                        BadgeItem item = editorPanel.getSelection();
                        if (inItemToPanel) return;
                        if (!(item instanceof ImageBadgeItem)) return;
                        ((ImageBadgeItem) item).setImageType(ImageBadgeItem.ImageType.NOT_SET);
                        ((ImageBadgeItem) item).setFixedImage(null);
                        imgEmpField.setText(null);
                        editorPanel.repaint();
                    });

                    // Switching to a fixed image enables the file button but keeps any picture
                    // already on the item. Only the employee name field is cleared.
                    imgStaticRadioButton.addItemListener(e1 -> {


                                imgSelectionButton.setEnabled(true);
                                imgEmpField.setEditable(false);
                                imgEmpField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
                                imgEmpDescButton.setEnabled(false);

                                BadgeItem item = editorPanel.getSelection();
                                if (inItemToPanel) return;
                                if (!(item instanceof ImageBadgeItem)) return;
                                ((ImageBadgeItem) item).setImageType(ImageBadgeItem.ImageType.FIXED);
                                imgEmpField.setText(null);
                            }
                    );

                    // Switching to an employee image clears the fixed picture and puts the item's
                    // stored image name into the now-editable field.
                    imgEmpRadioButton.addItemListener(e1 -> {


                                imgSelectionButton.setEnabled(false);
                                imgEmpField.setEditable(true);
                                imgEmpField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
                                imgEmpDescButton.setEnabled(true);

                                BadgeItem item = editorPanel.getSelection();
                                if (inItemToPanel) return;
                                if (!(item instanceof ImageBadgeItem)) return;
                                ((ImageBadgeItem) item).setImageType(ImageBadgeItem.ImageType.EMP);
                                ((ImageBadgeItem) item).setFixedImage(null);
                                imgEmpField.setText(((ImageBadgeItem) item).getEmpImageName());
                                editorPanel.repaint();
                            }
                    );

                }

                { // photo options
                    // Photo-only option, placed at y=135 where the image and font controls also
                    // sit.
                    circlePhotoCheck = new JCheckBox(Common.getStr("Badges.Editor.Item.circlePhoto"));
                    circlePhotoCheck.setBounds(10, 135, 450, 20);
                    elementPanel.add(circlePhotoCheck);
                }

                { // Font selection

                    fontLabel = new JLabel(Common.getStr("Badges.Editor.Item.font"));
                    fontLabel.setBounds(10, 135, 55, 20);
                    elementPanel.add(fontLabel);

                    // Font name chooser, hidden for barcode items. Its action listener is attached
                    // later in the constructor.
                    fontNameCombo = new FontNameCombo(true);
                    fontNameCombo.setBounds(65, 135, 390, 20);
                    elementPanel.add(fontNameCombo);

                    fontDefLabel = new JLabel(Common.getStr("Badges.Editor.Item.fontDef"));
                    fontDefLabel.setBounds(65, 160, 75, 20);
                    elementPanel.add(fontDefLabel);

                    // Both size spinners accept whole numbers from 1 to 500 in steps of 1,
                    // starting at 1. The handlers treat a parsed 0 as "no value".
                    fontDefSelector = new JSpinner(new SpinnerNumberModel(1, 1, 500, 1));
                    fontDefSelector.setBounds(140, 160, 50, 20);
                    elementPanel.add(fontDefSelector);

                    fontMinLabel = new JLabel(Common.getStr("Badges.Editor.Item.fontMin"));
                    fontMinLabel.setBounds(200, 160, 70, 20);
                    elementPanel.add(fontMinLabel);

                    fontMinSelector = new JSpinner(new SpinnerNumberModel(1, 1, 500, 1));
                    fontMinSelector.setBounds(270, 160, 50, 20);
                    elementPanel.add(fontMinSelector);

                    fontColorButton = new JButton(Common.getStr("Badges.Editor.Item.fontColor"));
                    fontColorButton.setFocusPainted(false);
                    fontColorButton.setBounds(330, 160, 70, 20);
                    elementPanel.add(fontColorButton);

                    fontBoldCheckBox = new JCheckBox(Common.getStr("Badges.Editor.Item.fontBold"));
                    fontBoldCheckBox.setToolTipText(Common.getStr("Badges.Editor.Item.fontBold.Tooltip"));
                    fontBoldCheckBox.setFocusPainted(false);
                    // Action events come from user clicks, not from setSelected in itemToPanel, so
                    // this handler writes the bold flag without checking the guard.
                    fontBoldCheckBox.addActionListener(e1 -> {
                        BadgeItem item = editorPanel.getSelection();
                        if (!(item instanceof TextBadgeItem)) return;
                        TextBadgeItem item1 = (TextBadgeItem) item;
                        item1.setFontBold(fontBoldCheckBox.isSelected());
                        editorPanel.repaint();
                    });
                    fontBoldCheckBox.setBounds(60, 185, 100, 20);

                    fontItalicCheckBox = new JCheckBox(Common.getStr("Badges.Editor.Item.fontItalic"));
                    fontItalicCheckBox.setToolTipText(Common.getStr("Badges.Editor.Item.fontItalic.Tooltip"));
                    fontItalicCheckBox.setFocusPainted(false);
                    fontItalicCheckBox.addActionListener(e1 -> {
                        BadgeItem item = editorPanel.getSelection();
                        if (!(item instanceof TextBadgeItem)) return;
                        TextBadgeItem item1 = (TextBadgeItem) item;
                        item1.setFontItalic(fontItalicCheckBox.isSelected());
                        editorPanel.repaint();
                    });
                    fontItalicCheckBox.setBounds(165, 185, 100, 20);

                    elementPanel.add(fontBoldCheckBox);
                    elementPanel.add(fontItalicCheckBox);


                }

                { // Show barcode text
                    // Barcode-only checkbox in the y=210 row, which non-barcode text items use for
                    // alignment.
                    showBarCodeTextCheck = new JCheckBox(Common.getStr("Badges.Editor.Item.showBarcodeText"));
                    showBarCodeTextCheck.setBounds(10, 210, 450, 20);
                    elementPanel.add(showBarCodeTextCheck);
                }

                { // Allignment
                    alignLabel = new JLabel(Common.getStr("Badges.Editor.Item.align"));
                    alignLabel.setBounds(10, 210, 216, 20);
                    elementPanel.add(alignLabel);

                    {
                        int i = 0;
                        ButtonGroup alignGroup = new ButtonGroup();
                        // One radio per Alignment constant, 80 px apart from x=226; for example
                        // the third constant (i=2) sits at x=386.
                        for (TextBadgeItem.Alignment v : TextBadgeItem.Alignment.values()) {
                            JRadioButton button = new JRadioButton(v.toString());
                            button.setBounds(226 + 80 * i, 210, 80, 20);
                            elementPanel.add(button);
                            alignGroup.add(button);
                            alignButtons.add(button);
                            alignValues.add(v);
                            ++i;
                        }
                    }
                }

                { // Extra breaks
                    extraBreaksCheck = new JCheckBox(Common.getStr("Badges.Editor.Item.extraLineBreaks"));
                    extraBreaksCheck.setBounds(10, 235, 450, 20);
                    elementPanel.add(extraBreaksCheck);
                }

                { // Fio style
                    fIOStyleLabel = new JLabel(Common.getStr("Badges.Editor.Item.fioStyle"));
                    fIOStyleLabel.setBounds(10, 260, 80, 20);
                    elementPanel.add(fIOStyleLabel);

                    {
                        int i = 0;
                        ButtonGroup g = new ButtonGroup();
                        // FIO style radios are stacked 20 px apart from y=260, one per Style
                        // constant.
                        for (FIOTextBadgeItem.Style v : FIOTextBadgeItem.Style.values()) {
                            JRadioButton button = new JRadioButton(v.toString());
                            button.setBounds(90, 260 + 20 * i, 200, 20);
                            elementPanel.add(button);
                            g.add(button);
                            fIOStyleButtons.add(button);
                            fIOStyleValues.add(v);
                            ++i;
                        }
                    }
                }

                { // DateTime style

                    dateTimeStyleCombo = new FilterableComboBox();
                    dateTimeStyleCombo.setBounds(180, 260, 150, 20);
                    elementPanel.add(dateTimeStyleCombo);

                    dateTimeStyleLabel = new JLabel();
                    dateTimeStyleLabel.setBounds(10, 260, 170, 20);
                    elementPanel.add(dateTimeStyleLabel);

                    {
                        // The combo offers every DateTimeTextBadgeItem.Style constant, and
                        // onExpTimeStyleChanded casts its selection back to that type.
                        int i = 0;
                        for (DateTimeTextBadgeItem.Style v : DateTimeTextBadgeItem.Style.values()) {
                            dateTimeStyleCombo.addItem(v);
                            ++i;
                        }
                    }
                }

                { // Rotation

                    rotateLabel = new JLabel(Common.getStr("Badges.Editor.Item.rotate"));
                    rotateLabel.setBounds(10, 110, 120, 20);
                    elementPanel.add(rotateLabel);

                    {
                        // The three rotation radios share one group, and each pushes its angle
                        // into rotateValues at the same index as the button.
                        ButtonGroup g = new ButtonGroup();

                        {
                            JRadioButton button = new JRadioButton("0");
                            button.setBounds(130, 110, 50, 20);
                            elementPanel.add(button);
                            g.add(button);
                            rotateButtons.add(button);
                            rotateValues.add(0);
                        }

                        {
                            JRadioButton button = new JRadioButton("90");
                            button.setBounds(180, 110, 50, 20);
                            elementPanel.add(button);
                            g.add(button);
                            rotateButtons.add(button);
                            rotateValues.add(90);
                        }

                        {
                            JRadioButton button = new JRadioButton("-90");
                            button.setBounds(230, 110, 50, 20);
                            elementPanel.add(button);
                            g.add(button);
                            rotateButtons.add(button);
                            rotateValues.add(-90);
                        }
                    }

                }

                { // Text

                    textLabel = new JLabel(Common.getStr("Badges.Editor.Item.text"));
                    textLabel.setBounds(10, 260, 60, 20);
                    elementPanel.add(textLabel);

                    // Text source for user-text and barcode items. Its document listener is
                    // attached after all controls exist.
                    textArea = new TextAreaWithContextMenu();

                    textScroll = new JScrollPane(textArea);
                    textScroll.setBounds(70, 260, 320, 80);
                    elementPanel.add(textScroll);

                    textVarButton = new JButton("...");
                    textVarButton.setFocusPainted(false);
                    textVarButton.setBounds(390, 260, 50, 20);
                    elementPanel.add(textVarButton);

                    // Inserts a chosen variable into the text area; see onTextVarButtonClick.
                    textVarButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent xEvent) {
                            onTextVarButtonClick();
                        }
                    });
                }

                { // Barcode params
                    barcodeFontLabel = new JLabel(Common.getStr("Badges.Editor.Item.BarcodeType"));
                    barcodeFontLabel.setBounds(10, 235, 100, 20);
                    elementPanel.add(barcodeFontLabel);

                    barcodeTypeCombo = new FilterableComboBox();
                    barcodeTypeCombo.setBounds(110, 235, 150, 20);
                    elementPanel.add(barcodeTypeCombo);

                    // The combo lists every BarcodeType constant, and onBarcodeTypeChanged casts
                    // the selection back to BarcodeType.
                    for (BadgeItem.BarcodeType t : BadgeItem.BarcodeType.values())
                        barcodeTypeCombo.addItem(t);
                }


            }

            // Bottom strip of the right column with the OK and Cancel buttons at fixed positions.
            buttonsPanel = new JPanel();
            buttonsPanel.setPreferredSize(new Dimension(500, 50));
            buttonsPanel.setLayout(null);
            rightPanel.add(buttonsPanel, BorderLayout.SOUTH);

            {
                JButton okButton = new JButton(Common.getStr("Badges.Editor.Ok"));
                buttonsPanel.add(okButton);
                okButton.setBounds(70, 10, 200, 30);
                okButton.addActionListener(event -> onOkClick());
            }

            {
                JButton xCancelButton = new JButton(Common.getStr("Badges.Editor.Cancel"));
                buttonsPanel.add(xCancelButton);
                xCancelButton.setBounds(280, 10, 200, 30);
                xCancelButton.addActionListener(event -> onCancelClick());
            }


        }

        // Attached only after the combo is filled. Adding the first item to a JComboBox selects it
        // and fires an action event, which would otherwise reach this handler before every control
        // exists.
        itemSelector.addActionListener(event -> onSelectorValueChanged());

        {
            // One lambda for all four editors. The source argument lets onCoordParamChanged tell
            // which coordinate changed.
            CordValueChangeListener xl = (source, iNewValue) -> onCoordParamChanged(source);
            xEditor.addChangeListener(xl);
            yEditor.addChangeListener(xl);
            wEditor.addChangeListener(xl);
            hEditor.addChangeListener(xl);
        }

        circlePhotoCheck.addActionListener(e1 -> onPhotoCircleChanged());

        fontNameCombo.addActionListener(event -> onFontNameValueChanged());
        // JSpinner change events also fire on setValue, which is why the font size handlers check
        // inItemToPanel.
        fontDefSelector.addChangeListener(e1 -> onFontDefValueChanged());
        fontMinSelector.addChangeListener(e1 -> onFontMinValueChanged());
        fontColorButton.addActionListener(event -> onFontColorClick());

        showBarCodeTextCheck.addActionListener(e1 -> onShowBarCodeTextChanged());

        {
            ActionListener l = e1 -> onAlignChanded();
            for (JRadioButton b : alignButtons) b.addActionListener(l);
        }

        extraBreaksCheck.addActionListener(e1 -> onExtraBreaksChanded());

        {
            ActionListener l = e1 -> onFIOStyleChanded();
            for (JRadioButton b : fIOStyleButtons) b.addActionListener(l);
        }

        {
            ActionListener l = e1 -> onExpTimeStyleChanded();
            dateTimeStyleCombo.addActionListener(l);
        }

        {
            ActionListener l = e1 -> onRotationChanded();
            for (JRadioButton b : rotateButtons) b.addActionListener(l);
        }

        // Insert and remove events carry the typed text into the item. changedUpdate reports
        // attribute changes, which carry no text, so it does nothing.
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onFieldAreaChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFieldAreaChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        barcodeTypeCombo.addActionListener(e1 -> onBarcodeTypeChanged());

        // Loads the badge's own name and size into the top strip. The size editors already have
        // listeners at this point, so if setValue fires them they write the same value back and
        // rescale the canvas.
        nameField.setText(badge.getName());
        badgeWidthEditor.setValue(badge.getWidth());
        badgeHeightEditor.setValue(badge.getHeight());

        // Selects and shows whatever item the combo currently holds, which is the first item when
        // the badge has any. With an empty badge it hides all item controls.
        onSelectorValueChanged();
    }

    /**
     * Execute dialog
     * @param owner owner frame
     */
    public static void execute(JDialog owner, @NonNull AuditPoint dialogButtonAuditPoint, int badgeId) {
        // Builds the dialog for the given badge id and makes it visible; all further work happens
        // in its event handlers.
        BadgeEditFrame xInstance = new BadgeEditFrame(owner, dialogButtonAuditPoint, badgeId);
        xInstance.setVisible(true);
    }

    /**
     * Reads an image file chosen by the user and sets it as the badge background. A failed file
     * dialog or unreadable file is logged and the background stays as it was.
     */
    private void onBackgroundButtonClick() {
        File file;
        try {
            file = OpenImageDialog.execute(this);
        } catch (Exception e) {
            Common.logException(e);
            return;
        }

        if (file == null) return;

        SQLImage sqlImage;
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
            sqlImage = new SQLImage(stream);
        } catch (Exception e) {
            Common.logException(e);
            return;
        }

        // Size of the loaded picture, checked before the aspect-ratio comparison so an image with
        // no pixels is refused with an error.
        double fxl = sqlImage.getImage().getWidth();
        double fyl = sqlImage.getImage().getHeight();

        if ((fxl < 1) || (fyl < 1)) {
            Common.error(this, Common.getStr("Badges.Editor.badImageSize"));
            return;
        }

        Dimension srcDim = new Dimension((int) fxl, (int) fyl);
        Dimension badgeDim = new Dimension(badgeWidthEditor.getValue(), badgeHeightEditor.getValue());

        // When compareAspectRatio, called with 0.02 as its last argument, reports that the picture
        // fits the badge size, the background is set without asking. Otherwise the user must
        // confirm using the picture anyway; declining leaves the background unchanged.
        if (SQLImage.compareAspectRatio(srcDim, badgeDim, 0.02) || Common.askConfirm(this, Common.getStr("Badges.Editor.ImageIsNotSq"), Common.getStr("Badges.Editor.ImageIsNotSqTitle"))) {
            badge.setBackground(sqlImage);
            editorPanel.repaint();
        }

    }

    /**
     * Removes the badge background and repaints the canvas.
     */
    private void onBackgroundRemoveButtonClick() {
        badge.resetBackground();
        editorPanel.repaint();
    }

    /**
     * Renames the canvas-selected item. '$' in the new name becomes '_', so "Name$2" is stored as
     * "Name_2". The combo holds the item object itself, so it is repainted to show the new name.
     */
    private void onRenameItemClick() {
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        String name = Common.askForString(this, Common.getStr("Badges2.badgeEditor.newItemName"));
        if (name == null) return;
        name = name.replace('$', '_');

        item.setName(name);
        itemSelector.repaint();
    }

    /**
     * Opens a menu of item types next to the + button, passing whether the badge is REGULAR. The
     * chosen type is created for this badge's type and placed as follows.
     */
    private void onAddItemClick() {
        AddItemPopupMenu menu = new AddItemPopupMenu(badge.getType().equals(BadgeType.REGULAR), new AddItemPopupMenu.AddItemListener() {
            @Override
            public void onItemAddClicked(BadgeItemType t) {
                int badgeWidth = badgeWidthEditor.getValue();
                int badgeHeight = badgeHeightEditor.getValue();

                BadgeItem item = BadgeItemFactory.createBadgeItem(t, badge.getType());
                // New items start one sixteenth of the badge size from the top-left corner and,
                // unless the item has its own default size, are a quarter of the badge in each
                // direction. Example: a 640x400 badge gives x=40, y=25, w=160, h=100, using
                // integer division.
                item.setX(badgeWidth / 16);
                item.setY(badgeHeight / 16);
                if (!item.isCustomDefaultBadgeSize()) {
                    item.setWidth(badgeWidth / 4);
                    item.setHeight(badgeHeight / 4);
                }
                // The item goes into both the badge list and the combo. Selecting it in the combo
                // fires onSelectorValueChanged, which loads its controls and selects it on the
                // canvas.
                badge.getItems().add(item);
                itemSelector.addItem(item);
                itemSelector.setSelectedItem(item);
                editorPanel.repaint();
            }
        });
        menu.show(addItemButton, 10, 10);
    }

    /**
     * Removes the canvas-selected item from the badge and the combo. When items remain, the
     * combo's own selection change loads the next one; when none remain, the item controls are
     * hidden explicitly.
     */
    private void onDelItemClick() {
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        badge.getItems().remove(item);
        itemSelector.removeItem(item);
        if (itemSelector.getItemCount() == 0) itemToPanel(null);
        editorPanel.repaint();
    }

    /**
     * Loads an image file and stores it as the selected image item's fixed picture. The pattern
     * match also gives the typed variable used below.
     */
    private void onImgSelectClick() {
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;
        if (!(item instanceof ImageBadgeItem imageBadgeItem)) return;

        File file;
        try {
            file = OpenImageDialog.execute(this);
        } catch (Exception e) {
            Common.fatalError(this, e.getMessage());
            return;
        }

        if (file == null) return;

        BufferedImage image = null;

        SQLImage sqlImage;
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
            sqlImage = new SQLImage(stream);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Badges2.badgeEditor.selectImage.failedToLoad"));
            return;
        }

        // Draws the loaded picture into a new ARGB image of the same width and height, so the item
        // holds a BufferedImage with an alpha channel.
        BufferedImage bimage = new BufferedImage(sqlImage.getImage().getWidth(null), sqlImage.getImage().getHeight(null),  BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = bimage.createGraphics();
        gr.drawImage(sqlImage.getImage(), 0, 0, null);
        gr.dispose();

        imageBadgeItem.setFixedImage(bimage);
        editorPanel.repaint();
    }

    /**
     * Offers employee variables plus static variables to the condition editor for the selected
     * item's DisplayCond, then reloads the controls so the status label reflects the result.
     */
    private void onCondChangeClick() {
        BadgeItem item = editorPanel.getSelection();
        if (item == null) return;

        Vector<CondVar> vars = EmpVarsSet.getVars();
        vars.addAll(VarDataSourceStatic.getVars());

        DisplayCondEditor.execute(this, item.getDisplayCond(), vars);
        itemToPanel(item);
    }

    /**
     * Lets the user pick a variable and inserts it at the caret wrapped in percent signs. Guest
     * badges also offer the guest-binding side parameters. Example: picking NAME with the caret at
     * 5 inserts "%NAME%" at offset 5, and the document listener then copies the new text into the
     * item.
     */
    private void onTextVarButtonClick() {
        Vector<CondVar> vars = EmpVarsSet.getVars();
        if (badge.getType() == BadgeType.GUEST) vars.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.GUEST_BINDING));
        vars.addAll(VarDataSourceStatic.getVars());
        String sVar = CondVarDialog.execute(this, vars);
        if (sVar == null) return;

        int offset = textArea.getCaretPosition();

        try {
            textArea.getDocument().insertString(offset, "%" + sVar + "%", null);
        } catch (BadLocationException xE) {
            textArea.setText(textArea.getText() + "%" + sVar + "%");
        }

    }

    /**
     * Writes the new width into the badge, then lets the canvas recompute its scale before
     * repainting so the drawing fits the new size.
     */
    private void onBadgeWidthChanged() {
        badge.setWidth(badgeWidthEditor.getValue());
        editorPanel.updateScaleFactor();
        editorPanel.repaint();
    }

    /**
     * Same steps as onBadgeWidthChanged, for the badge height.
     */
    private void onBadgeHeightChanged() {
        badge.setHeight(badgeHeightEditor.getValue());
        editorPanel.updateScaleFactor();
        editorPanel.repaint();
    }

}
